/*
 * Wraps a property name string, which serves as its JSON value and as the basis for equality and
 * hashing.
 */
package instore.content.name;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The name of a property within a node type.
 */
public class PropertyName {

	private final String name;

	/**
	 * Unlike NodeName and NodeTypeName, this constructor does not check the string.
	 */
	public PropertyName(String name) {
		this.name = name;
	}

	@JsonValue
	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PropertyName && name.equals(((PropertyName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
