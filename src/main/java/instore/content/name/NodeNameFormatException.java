package instore.content.name;

import instore.content.RepositoryException;

/**
 * A string that cannot be a node name.
 */
public class NodeNameFormatException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public NodeNameFormatException(String message) {
		super(message);
	}
}
