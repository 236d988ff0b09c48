/*
 * Gives access to nodes on a REST server rooted at the injected base URI. Node paths map to
 * resources under "node", one segment per name; getNode GETs a resource as JSON in the working
 * locale and wraps the result in a ClientNode, while createQuery hands the matching resource to a
 * ClientQuery. Login posts the credentials as a form and keeps the returned session id, which the
 * filter installed in the constructor adds to requests until logout() or setSessionId(null) clears
 * it. The working locale and session id are mutable fields read at request time.
 */
package instore.content.client;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import instore.content.ContentUser;
import instore.content.Node;
import instore.content.Properties;
import instore.content.Repository;
import instore.content.RepositoryException;
import instore.content.ValueFactory;
import instore.content.name.NodeName;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.NodeTypeNameFormatException;
import instore.content.query.NodeQuery;
import instore.content.rest.types.NodeInfo;
import instore.content.types.ContentType;

import java.net.URI;
import java.util.Locale;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public class ClientRepository implements Repository {

	private final WebResource baseResource;

	private final ValueFactory valueFactory;

	/**
	 * Read when each request is made, as Accept-Language in getNode and Content-Language in
	 * ClientQuery, so a change applies to the next request.
	 */
	private Locale workingLocale;

	private String sessionId;

	@Inject
	public ClientRepository(Client client, @Named("base.uri") URI serverUri, @Named("default.locale") Locale workingLocale, ValueFactory valueFactory) {
		this.baseResource = client.resource(serverUri);
		this.valueFactory = valueFactory;
		this.workingLocale = workingLocale;
		// Sends the current session id with every request once logged in
		this.baseResource.addFilter(new ClientFilter() {
			@Override
			public ClientResponse handle(ClientRequest cr)throws ClientHandlerException {
				// The field is read on each request, so logging in or out after construction takes
				// effect without changing the filter.
				if (ClientRepository.this.sessionId != null) {
					cr.getHeaders().putSingle("X-SSOID", ClientRepository.this.sessionId);
				}
				return this.getNext().handle(cr);
			}
		});
	}

	public WebResource getResource() {
		return baseResource;
	}

	ValueFactory getValueFactory() {
		return valueFactory;
	}

	/**
	 * Example: a path whose names are a and b gives node/a/b; an empty path gives node itself, the
	 * same resource getRootNode reads.
	 */
	WebResource getNodeResource(NodePath path) {
		WebResource nodeResource = baseResource.path("node");
		for (NodeName name: path) {
			nodeResource = nodeResource.path(name.toString());
		}
		return nodeResource;
	}

	/* (non-Javadoc)
	 * @see instore.content.Repository#getWorkingLocale()
	 */
	@Override
	public Locale getWorkingLocale() {
		return workingLocale;
	}

	/* (non-Javadoc)
	 * @see instore.content.Repository#setWorkingLocale(java.util.Locale)
	 */
	@Override
	public void setWorkingLocale(Locale workingLocale)
			throws RepositoryException {
		this.workingLocale = workingLocale;
	}

	/* (non-Javadoc)
	 * @see instore.content.Repository#getRootNode()
	 */
	@Override
	public Node getRootNode() {
		return getNode(baseResource.path("node"));
	}

	@Override
	public Node getNode(NodePath path) {
		WebResource nodeResource = getNodeResource(path);
		try {
			return getNode(nodeResource);
		} catch (UniformInterfaceException uie) {
			ClientResponse response = uie.getResponse();
			// A switch on a null status would throw NullPointerException, so a response without a
			// known status is wrapped first.
			if (response.getClientResponseStatus() == null) {
				throw new RepositoryException(uie);
			}
			switch (response.getClientResponseStatus()) {
			// A missing node is reported as null; every other status here becomes a
			// RepositoryException.
			case NOT_FOUND:
				return null;
			default:
				throw new RepositoryException(uie);
			}
		}
	}

	/**
	 * Jersey's get throws UniformInterfaceException for failure statuses; getRootNode calls this
	 * directly, so a failure there is not turned into null or RepositoryException.
	 */
	protected ClientNode getNode(WebResource nodeResource) {
		NodeInfo info = nodeResource
			.accept(MediaType.APPLICATION_JSON_TYPE)
			.acceptLanguage(workingLocale)
			.get(NodeInfo.class);
		return new ClientNode(this, nodeResource, info);
	}

	/* (non-Javadoc)
	 * @see instore.content.Repository#getNode(java.lang.Long)
	 */
	@Override
	public Node getNode(Long id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ContentType getContentType(NodeTypeName name) throws NodeTypeNameFormatException {
		return null;
	}

	@Override
	public NodeQuery createQuery(NodePath under, String mainAlias) {
		return new ClientQuery(this, getNodeResource(under), under, mainAlias);
	}

	@Override
	public ContentUser getContentUser(String username) {
		return null;
	}

	Class<? extends Properties> getNodeTypeClass(NodeTypeName nodeTypeName) {
		return null;
	}

	@Override
	public String login(String username, String password) {
		MultivaluedMap<String, String> formData = new MultivaluedMapImpl();
		formData.add("username", username);
		formData.add("password", password);
		WebResource webResource = baseResource.path("/login");
		ClientResponse clientResponse = webResource
			.type("application/x-www-form-urlencoded")
			.post(ClientResponse.class,formData);
		clientResponse.close();
		switch (clientResponse.getClientResponseStatus()) {
		case OK:
			// The header may be absent, in which case null is stored and returned.
			sessionId = clientResponse.getHeaders().getFirst("X-SSOID");
			return sessionId;

		case UNAUTHORIZED:
			// Wrong credentials return null and keep any earlier session id.
			return null;
		default:
			throw new RepositoryException("Login Failed");
		}
	}

	@Override
	public void logout() {
		// Only the local id is dropped; no request is sent to the server.
		sessionId = null;

	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;

	}

}
