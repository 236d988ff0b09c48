package instore.content.name;

import instore.content.RepositoryException;

/**
 * A string that cannot be a node type name.
 */
public class NodeTypeNameFormatException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public NodeTypeNameFormatException(String message) {
		super(message);
	}
}
