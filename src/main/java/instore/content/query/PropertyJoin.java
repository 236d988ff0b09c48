package instore.content.query;

import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

/**
 * Joins through a property that holds a node's path. The property belongs to alias's node. Not
 * inverse, the join binds otherAlias to the node that the property names; inverse, it binds alias
 * to the nodes whose property names otherAlias's node.
 */
public class PropertyJoin {

	private String alias;

	private NodeTypeName typeName;

	private PropertyName propertyName;

	private String otherAlias;

	private boolean inverse;

	public PropertyJoin() {
	}

	public PropertyJoin(String alias, NodeTypeName typeName, PropertyName propertyName, String otherAlias, boolean inverse) {
		this.alias = alias;
		this.typeName = typeName;
		this.propertyName = propertyName;
		this.otherAlias = otherAlias;
		this.inverse = inverse;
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

	public String getOtherAlias() {
		return otherAlias;
	}

	public void setOtherAlias(String otherAlias) {
		this.otherAlias = otherAlias;
	}

	public boolean isInverse() {
		return inverse;
	}

	public void setInverse(boolean inverse) {
		this.inverse = inverse;
	}
}
