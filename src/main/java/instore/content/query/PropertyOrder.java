/*
 * Bean naming a sort key by alias, type and property. Being an Order<Node>, it can be passed to
 * NodeQuery.addOrder.
 */
package instore.content.query;

import instore.content.Node;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

/**
 * Sorts the rows by a property of the node bound to an alias, ascending.
 */
public class PropertyOrder implements Order<Node> {

	/**
	 * Must be an alias bound in the query, such as "a" when that is the main alias.
	 */
	private String alias;

	private NodeTypeName typeName;

	private PropertyName propertyName;

	/**
	 * The empty constructor leaves every field null, so the setters must fill all three before the
	 * order names a property.
	 */
	public PropertyOrder() {
	}

	public PropertyOrder(String alias, NodeTypeName typeName, PropertyName propertyName) {
		this.alias = alias;
		this.typeName = typeName;
		this.propertyName = propertyName;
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
}
