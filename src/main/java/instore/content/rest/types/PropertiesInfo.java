/*
 * Bean pairing a node reference and a locale with the values of that node's properties, keyed by
 * property name.
 */
package instore.content.rest.types;

import instore.content.name.PropertyName;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The values of one type's properties of a node in one locale.
 */
public class PropertiesInfo extends AbstractPropertiesInfo {

	private Locale locale;

	private NodeRef node;

	/**
	 * Starts as an empty LinkedHashMap, so properties keep the order they were put in and callers
	 * can add to the returned map directly; setProperties replaces it outright, null included.
	 */
	private Map<PropertyName, PropertyInfo> properties = new LinkedHashMap<PropertyName, PropertyInfo>();

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public NodeRef getNode() {
		return node;
	}

	public void setNode(NodeRef node) {
		this.node = node;
	}

	public Map<PropertyName, PropertyInfo> getProperties() {
		return properties;
	}

	public void setProperties(Map<PropertyName, PropertyInfo> properties) {
		this.properties = properties;
	}
}
