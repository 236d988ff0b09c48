package instore.content;

import java.io.InputStream;

/**
 * Stores files apart from the nodes, each reached through a FileHandle.
 */
public interface FileRepository {

	enum FileAccess { READ, WRITE }

	FileHandle create(InputStream in, String name, String mimeType, long size, FileAccess... access);

	InputStream get(FileHandle handle);

	boolean delete(FileHandle handle);

	void grant(FileHandle handle, FileAccess... access);

	void revoke(FileHandle handle, FileAccess... access);

	URIResolver getUriResolver();
}
