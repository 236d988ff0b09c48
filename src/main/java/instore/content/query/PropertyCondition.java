/*
 * Bean naming one equality test as an alias, a type, a property and a string value. Its
 * no-argument constructor and setters let it be filled field by field. Condition's class-naming
 * type info lets it read back as this class inside a GroupCondition's list.
 */
package instore.content.query;

import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

/**
 * Met when a property of the node bound to an alias equals a value.
 */
public class PropertyCondition extends Condition {

	/**
	 * Must be an alias bound in the query, such as the main alias given to createQuery.
	 */
	private String alias;

	private NodeTypeName typeName;

	private PropertyName propertyName;

	/**
	 * Held as a string, whatever the type of the property.
	 */
	private String value;

	/**
	 * Left with all fields null until the setters fill them, as when read back from JSON.
	 */
	public PropertyCondition() {
	}

	public PropertyCondition(String alias, NodeTypeName typeName, PropertyName propertyName, String value) {
		this.alias = alias;
		this.typeName = typeName;
		this.propertyName = propertyName;
		this.value = value;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public NodeTypeName getTypeName() {
		return typeName;
	}

	public void setTypeName(NodeTypeName typeName) {
		this.typeName = typeName;
	}

	public PropertyName getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(PropertyName propertyName) {
		this.propertyName = propertyName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
