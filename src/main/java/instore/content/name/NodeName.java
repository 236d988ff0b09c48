/*
 * Checks a node name once, at construction, so every instance holds a non-empty string without
 * '/'. Equality, hashing and the JSON form all use that string.
 */
package instore.content.name;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The name of one node under its parent: not empty, and without '/'.
 */
public class NodeName {

	private final String name;

	public NodeName(String name) throws NodeNameFormatException {
		// For example, "a/b", "" and null each throw, while "pears" passes.
		if (name == null || name.isEmpty() || name.indexOf('/') >= 0) {
			throw new NodeNameFormatException("Not a node name: '" + name + "'");
		}
		this.name = name;
	}

	@JsonValue
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NodeName && name.equals(((NodeName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
