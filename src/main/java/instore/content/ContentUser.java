package instore.content;

/**
 * A user of the repository.
 */
public interface ContentUser {
}
