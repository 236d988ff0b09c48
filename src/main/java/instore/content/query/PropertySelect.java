package instore.content.query;

/**
 * A property to select into the rows of a query.
 */
public class PropertySelect {
}
