package instore.content.query;

/**
 * How the rows of a query are sorted.
 */
public interface Order<T> {
}
