/*
 * Parses a slash-separated string into checked NodeNames and writes them back in a canonical form,
 * which is also its JSON value. Equality compares the lists of names.
 */
package instore.content.name;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * The names from the root down to a node, written "/a/b". The root has no names and is "/".
 */
public class NodePath implements Iterable<NodeName> {

	private final List<NodeName> names = new ArrayList<NodeName>();

	public NodePath(String path) throws NodeNameFormatException {
		// Empty segments from leading, trailing or doubled slashes are skipped, so "/a//b/" gives
		// [a, b], and each other segment must pass NodeName's check.
		for (String name : path.split("/")) {
			if (!name.isEmpty()) {
				names.add(new NodeName(name));
			}
		}
	}

	public int length() {
		return names.size();
	}

	@Override
	public Iterator<NodeName> iterator() {
		return names.iterator();
	}

	@JsonValue
	@Override
	public String toString() {
		StringBuilder path = new StringBuilder();
		for (NodeName name : names) {
			path.append('/').append(name);
		}
		// With no names, the builder is empty and the root's "/" is returned.
		return path.length() == 0 ? "/" : path.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NodePath && names.equals(((NodePath) o).names);
	}

	@Override
	public int hashCode() {
		return names.hashCode();
	}
}
