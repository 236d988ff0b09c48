package instore.content;

import java.net.URI;

/**
 * A stored file: its URI and its mime type.
 */
public interface FileHandle {

	URI getUri();

	String getMimeType();
}
