package instore.content.client.file;

import instore.content.URIResolver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URIResolver for files maintained within a repository.
 */
public class ClientFileURIResolver implements URIResolver {
    public ClientFileURIResolver() throws URISyntaxException {
        String uriPattern = FILE_URI_PATTERN;
        uriPattern = uriPattern.replace(AUTHORITY, "");
        BASE_FILE_URI = new URI(uriPattern);
    }
    
    public ClientFileURIResolver(String authority) throws URISyntaxException {
        String uriPattern = FILE_URI_PATTERN;
        uriPattern = uriPattern.replace(AUTHORITY, authority);
        BASE_FILE_URI = new URI(uriPattern);
    }
    
    @Override
    public URI resolve(String fileId) {
        return BASE_FILE_URI.resolve(PATH_PREFIX + fileId);
    }

    @Override
    public String decode(URI uri) {
        String path = uri.getPath();
        // Takes everything after "/file/", so "/file/abc" gives "abc". A path shorter than the
        // prefix throws.
        String fileId = path.substring(PATH_PREFIX.length(),path.length() );
        return fileId;
    }
    
    private static final String AUTHORITY = "[authority]";
    private static final String FILEID = "fileId";
    private static final String PATH_PREFIX = "/file/";
    private static final String FILE_URI_PATTERN = "qcms://" + AUTHORITY + PATH_PREFIX + FILEID;
    private final URI BASE_FILE_URI;
    
}
