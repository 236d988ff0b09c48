package instore.content.rest.types;

import instore.content.name.NodeName;
import instore.content.name.NodeTypeName;

/**
 * A node's name and types: what creates a node, and what renames it or changes its types.
 */
public class NodeDefinitionInfo {

	private NodeName name;

	private NodeTypeName primaryType;

	private NodeTypeName[] secondaryTypes = new NodeTypeName[0];

	public NodeName getName() {
		return name;
	}

	public void setName(NodeName name) {
		this.name = name;
	}

	public NodeTypeName getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(NodeTypeName primaryType) {
		this.primaryType = primaryType;
	}

	public NodeTypeName[] getSecondaryTypes() {
		return secondaryTypes;
	}

	public void setSecondaryTypes(NodeTypeName[] secondaryTypes) {
		this.secondaryTypes = secondaryTypes;
	}
}
