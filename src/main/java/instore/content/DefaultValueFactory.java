package instore.content;

/**
 * The ValueFactory that the client binds.
 */
public class DefaultValueFactory implements ValueFactory {
}
