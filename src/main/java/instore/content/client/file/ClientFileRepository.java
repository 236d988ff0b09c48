/*
 * Implements the file repository over HTTP with a Jersey client, sending every request under the
 * "file" path of the injected base URI. create posts a stream, get downloads content and delete
 * removes it. A 404 becomes null or false, while any other error status is wrapped in
 * RepositoryException. Handle URIs are turned into path segments by a ClientFileURIResolver built
 * from the injected authority. getUriResolver exposes that same resolver, so URIs handed out and
 * URIs decoded follow one pattern.
 */
package instore.content.client.file;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import instore.content.FileHandle;
import instore.content.FileHandleImpl;
import instore.content.FileRepository;
import instore.content.RepositoryException;
import instore.content.URIResolver;

import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class ClientFileRepository implements FileRepository {
    @Inject
    public ClientFileRepository(
            Client client,
            @Named("base.uri") URI serverUri,
            @Named("default.uri.authority") String authority) throws URISyntaxException {
        baseResource = client.resource(serverUri);
        // A URISyntaxException propagates out of the constructor if the authority does not form a
        // valid URI.
        uriResolver = new ClientFileURIResolver(authority);
    }
    
    public WebResource getResource() {
        return baseResource;
    }

    @Override
    public FileHandle create(
            final InputStream in, 
            final String name,
            final String mimeType,
            final long size,
            final FileAccess... access) {
        WebResource fileResource = getFileResource();
        // The name query parameter is added only for a non-empty name; otherwise the POST goes to
        // the bare file path.
        if (name != null && !name.equals("")) {
            fileResource = fileResource.queryParam("name", name);
        }
        // Content-Length takes the size argument as given; the stream itself is not measured.
        // mimeType must be parseable by MediaType.valueOf.
        // The server's JSON reply is read into a FileHandleImpl.
        return fileResource.type(MediaType.valueOf(mimeType)).header(HttpHeaders.CONTENT_LENGTH, size)
            .accept(MediaType.APPLICATION_JSON_TYPE)
            .entity(in)
            .post(FileHandleImpl.class);
    }

    @Override
    public InputStream get(FileHandle handle) {
        WebResource fileResource = getFileResource(handle.getUri());
        try {
            // Accept is set from the handle's own MIME type, so that value must parse with
            // MediaType.valueOf.
            return fileResource.accept(MediaType.valueOf(handle.getMimeType())).get(InputStream.class);
        } catch (UniformInterfaceException uie) {
            ClientResponse response = uie.getResponse();
            switch(response.getClientResponseStatus()) {
                case NOT_FOUND:
                    // A missing file yields null rather than an exception, so callers can tell
                    // absence from failure.
                    return null;
                default:
                    throw new RepositoryException(uie);
            }
        }
    }

    @Override
    public boolean delete(FileHandle handle) {
        WebResource fileResource = getFileResource(handle.getUri());
        try {
            // The reply body is read as a boolean, and a 404 below maps to false in the same way
            // that get maps it to null.
            return fileResource.accept(MediaType.APPLICATION_JSON_TYPE).delete(Boolean.class);
        } catch (UniformInterfaceException uie) {
            ClientResponse response = uie.getResponse();
            switch(response.getClientResponseStatus()) {
                case NOT_FOUND:
                    return false;
                default:
                    throw new RepositoryException(uie);
            }
        }
    }
    
    @Override
    public void grant(FileHandle handle, FileAccess... access) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void revoke(FileHandle handle, FileAccess... access) {
        throw new UnsupportedOperationException();
    }


    @Override
    public URIResolver getUriResolver() {
        return uriResolver;
    }

    private WebResource getFileResource(URI fileUri) {
        WebResource fileResource = baseResource.path("file");
        String fileId = uriResolver.decode(fileUri);
	if ( ! (fileId.equals("") || fileId == null)) {
            fileResource = fileResource.path(fileId);
        }
        return fileResource;
    }

    private WebResource getFileResource() {
        return baseResource.path("file");
    }

    private final WebResource baseResource;
    private final URIResolver uriResolver;
}
