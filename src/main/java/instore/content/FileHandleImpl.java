package instore.content;

import java.net.URI;

/**
 * A FileHandle as a JSON bean, as the server answers an upload.
 */
public class FileHandleImpl implements FileHandle {

	private URI uri;

	private String mimeType;

	public FileHandleImpl() {
	}

	public FileHandleImpl(URI uri, String mimeType) {
		this.uri = uri;
		this.mimeType = mimeType;
	}

	@Override
	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
}
