package instore.content.name;

import instore.content.Properties;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The name of a node type: not empty, and without '/'. Names order as their strings do, so arrays
 * of them can be sorted and binary-searched.
 */
public class NodeTypeName implements Comparable<NodeTypeName> {

	private final String name;

	public NodeTypeName(String name) throws NodeTypeNameFormatException {
		if (name == null || name.isEmpty() || name.indexOf('/') >= 0) {
			throw new NodeTypeNameFormatException("Not a node type name: '" + name + "'");
		}
		this.name = name;
	}

	/**
	 * A Properties class names its type by its simple name.
	 */
	public static NodeTypeName fromNodeType(Class<? extends Properties> cls) {
		return new NodeTypeName(cls.getSimpleName());
	}

	@SafeVarargs
	public static NodeTypeName[] fromNodeTypes(Class<? extends Properties>... classes) {
		NodeTypeName[] names = new NodeTypeName[classes.length];
		for (int i = 0; i < classes.length; i++) {
			names[i] = fromNodeType(classes[i]);
		}
		return names;
	}

	@Override
	public int compareTo(NodeTypeName other) {
		return name.compareTo(other.name);
	}

	@JsonValue
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NodeTypeName && name.equals(((NodeTypeName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
