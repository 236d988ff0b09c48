package instore.content.client.file;

import instore.content.URIResolver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URIResolver for files maintained within a repository.
 */
public class ClientFileURIResolver implements URIResolver {
    public ClientFileURIResolver() throws URISyntaxException {
        baseFileUri = new URI(FILE_URI_PATTERN.replace(AUTHORITY, ""));
    }
    
    public ClientFileURIResolver(String authority) throws URISyntaxException {
        baseFileUri = new URI(FILE_URI_PATTERN.replace(AUTHORITY, authority));
    }
    
    @Override
    public URI resolve(String fileId) {
        return baseFileUri.resolve(PATH_PREFIX + fileId);
    }

    @Override
    public String decode(URI uri) {
        String path = uri.getPath();
        // The first six characters of the path are dropped unchecked, so the path must start with
        // /file/; for example, /file/abc gives abc.
        return path.substring(PATH_PREFIX.length());
    }
    
    private static final String AUTHORITY = "[authority]";
    private static final String FILEID = "fileId";
    private static final String PATH_PREFIX = "/file/";
    private static final String FILE_URI_PATTERN = "qcms://" + AUTHORITY + PATH_PREFIX + FILEID;
    private final URI baseFileUri;
    
}
