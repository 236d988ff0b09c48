package instore.content;

/**
 * One element of a value.
 */
public interface ValueElement {
}
