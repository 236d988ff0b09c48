package instore.content;

import java.net.URI;

/**
 * Turns an id into the URI that stands for it, and such a URI back into its id.
 */
public interface URIResolver {

	URI resolve(String id);

	String decode(URI uri);
}
