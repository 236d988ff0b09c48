package instore.content.query;

import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;

/**
 * A property of the node bound to an alias, from which joins are made.
 */
public class PropertyQueryElementBuilder {

	private final String alias;

	private final NodeTypeName typeName;

	private final PropertyName propertyName;

	public PropertyQueryElementBuilder(String alias, NodeTypeName typeName, PropertyName propertyName) {
		this.alias = alias;
		this.typeName = typeName;
		this.propertyName = propertyName;
	}

	/**
	 * Binds targetAlias to the node whose path is this property's value.
	 */
	public PropertyJoin joinAs(String targetAlias) {
		return new PropertyJoin(alias, typeName, propertyName, targetAlias, false);
	}

	/**
	 * Binds this alias to the nodes whose property's value is the path of sourceAlias's node.
	 */
	public PropertyJoin inverseJoinTo(String sourceAlias) {
		return new PropertyJoin(alias, typeName, propertyName, sourceAlias, true);
	}
}
