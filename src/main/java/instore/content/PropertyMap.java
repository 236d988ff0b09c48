package instore.content;

import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

import java.util.Iterator;
import java.util.Locale;

/**
 * The properties of one type of a node in one locale.
 */
public interface PropertyMap {

	NodeTypeName getDefinition();

	Locale getLocale();

	Iterator<PropertyName> getNames();

	boolean hasValues(PropertyName name);

	Value getValue(PropertyName name);

	void setValue(PropertyName name, Value values);

	void save();

	void save(NodePath fromListener);

	void release();
}
