/*
 * Client filter that fills in missing Accept and Content-Type headers with one fixed media type
 * before passing the request on.
 */
package instore.content.client;

import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class DefaultMediaTypeFilter extends ClientFilter {

	private final MediaType mediaType;

	public DefaultMediaTypeFilter(MediaType mediaType) {
		this.mediaType = mediaType;
	}

	/* (non-Javadoc)
	 * @see com.sun.jersey.api.client.filter.ClientFilter#handle(com.sun.jersey.api.client.ClientRequest)
	 */
	@Override
	public ClientResponse handle(ClientRequest cr) throws ClientHandlerException {
		MultivaluedMap<String,Object> headers = cr.getHeaders();
		// Headers the caller set, such as through accept() or type(), are left as they are; only
		// absent ones get the default.
		if (!headers.containsKey("Accept")) {
			headers.putSingle("Accept", mediaType);
		}
		if (!headers.containsKey("Content-Type")) {
			headers.putSingle("Content-Type", mediaType);
		}
		return this.getNext().handle(cr);
	}

}
