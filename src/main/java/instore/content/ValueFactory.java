package instore.content;

/**
 * Makes values for typed properties.
 */
public interface ValueFactory {
}
