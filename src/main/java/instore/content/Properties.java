package instore.content;

import instore.content.name.NodeTypeName;

/**
 * Base of the typed views of one type's properties of a node. A subclass has a public
 * (Node, PropertyMap, ValueFactory) constructor and reads its values through the map.
 */
public abstract class Properties {

	protected final Node node;

	protected final PropertyMap properties;

	protected final ValueFactory valueFactory;

	public Properties(Node node, PropertyMap properties, ValueFactory valueFactory) {
		this.node = node;
		this.properties = properties;
		this.valueFactory = valueFactory;
	}

	public static NodeTypeName typeName(Class<? extends Properties> cls) {
		return NodeTypeName.fromNodeType(cls);
	}
}
