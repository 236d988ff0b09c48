/*
 * Reference holding just a node path; the empty constructor and setter let the path be filled in
 * after construction.
 */
package instore.content.rest.types;

import instore.content.name.NodePath;

/**
 * A node's path, standing for the node.
 */
public class NodeRef implements Reference {

	private NodePath path;

	public NodeRef() {
	}

	public NodeRef(NodePath path) {
		this.path = path;
	}

	@Override
	public NodePath getPath() {
		return path;
	}

	public void setPath(NodePath path) {
		this.path = path;
	}
}
