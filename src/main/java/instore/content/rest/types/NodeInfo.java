/*
 * Adds to the creation definition where the node sits: its URI, path, position, parent, ancestors
 * and descendant count. It also holds a map of property infos keyed by type name. It serves as a
 * Reference through getPath. The map is read through properties() and changed by addProperties and
 * removeProperties, which key each info by its own type name.
 */
package instore.content.rest.types;

import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A snapshot of a node: its definition, its place in the tree, and the properties of the types
 * that came with it.
 */
public class NodeInfo extends NodeDefinitionInfo implements Reference {

	private URI uri;

	private NodePath path;

	private String position;

	private NodeRef parent;

	/**
	 * Starts empty rather than null, so ancestors can be added without a setter call.
	 */
	private List<NodeRef> ancestors = new ArrayList<NodeRef>();

	/**
	 * Stays 0 unless it is set.
	 */
	private int descendants;

	/**
	 * The annotation makes Jackson write the field itself, since its accessor is properties() and
	 * not a bean getter.
	 */
	@JsonProperty
	private Map<NodeTypeName, AbstractPropertiesInfo> properties = new HashMap<NodeTypeName, AbstractPropertiesInfo>();

	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	@Override
	public NodePath getPath() {
		return path;
	}

	public void setPath(NodePath path) {
		this.path = path;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public NodeRef getParent() {
		return parent;
	}

	public void setParent(NodeRef parent) {
		this.parent = parent;
	}

	public List<NodeRef> getAncestors() {
		return ancestors;
	}

	public void setAncestors(List<NodeRef> ancestors) {
		this.ancestors = ancestors;
	}

	public int getDescendants() {
		return descendants;
	}

	public void setDescendants(int descendants) {
		this.descendants = descendants;
	}

	/**
	 * The properties that came with the node, by type name.
	 */
	public Map<NodeTypeName, AbstractPropertiesInfo> properties() {
		// Returns the live map, so changes made through it change this snapshot.
		return properties;
	}

	public void addProperties(AbstractPropertiesInfo info) {
		// Adding an info of a type already present replaces the earlier one, since both share the
		// key.
		properties.put(info.getTypeName(), info);
	}

	public void removeProperties(NodeTypeName typeName) {
		// Removing a type that is absent leaves the map unchanged.
		properties.remove(typeName);
	}
}
