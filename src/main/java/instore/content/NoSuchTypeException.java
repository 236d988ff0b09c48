package instore.content;

/**
 * The repository knows no node type of that name.
 */
public class NoSuchTypeException extends RepositoryException {

	private static final long serialVersionUID = 1L;

	public NoSuchTypeException(String message) {
		super(message);
	}
}
