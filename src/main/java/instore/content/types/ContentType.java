/*
 * Typed property view for the node type named ContentType; it adds nothing to Properties and
 * passes its three arguments to the superclass constructor.
 */
package instore.content.types;

import instore.content.Node;
import instore.content.Properties;
import instore.content.PropertyMap;
import instore.content.ValueFactory;

/**
 * The properties of the ContentType type.
 */
public class ContentType extends Properties {

	public ContentType(Node node, PropertyMap properties, ValueFactory valueFactory) {
		super(node, properties, valueFactory);
	}
}
