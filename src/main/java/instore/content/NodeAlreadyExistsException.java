package instore.content;

/**
 * A node of that name already stands under the same parent.
 */
public class NodeAlreadyExistsException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public NodeAlreadyExistsException(String message) {
		super(message);
	}
}
