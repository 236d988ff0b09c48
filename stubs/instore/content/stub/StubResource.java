/*
 * Stand-in for the content repository's REST server, which cannot be had here: the resources the
 * client calls, over a node tree, files and query results kept in memory.
 */
package instore.content.stub;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import instore.content.FileHandleImpl;
import instore.content.Value;
import instore.content.name.NodeName;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;
import instore.content.query.Condition;
import instore.content.query.GroupCondition;
import instore.content.query.PropertyCondition;
import instore.content.query.PropertyJoin;
import instore.content.query.PropertyOrder;
import instore.content.rest.FetchControl;
import instore.content.rest.types.NodeDefinitionInfo;
import instore.content.rest.types.NodeInfo;
import instore.content.rest.types.NodeInfoList;
import instore.content.rest.types.NodeQueryInfo;
import instore.content.rest.types.NodeRef;
import instore.content.rest.types.PropertiesInfo;
import instore.content.rest.types.PropertyInfo;
import instore.content.util.LocaleParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Serves the repository's REST calls from a node tree, file bytes and query results held in this
 * object's maps, with the single-node endpoints reaching a node through find, which turns a
 * missing path or type into 404. The filter runs ahead of each request and lets a request other
 * than GET through only when it is the login call, its path starts with "file", or its X-SSOID
 * header is an id that login added to sessions. A query is evaluated at once by StubQuery, and its
 * rows, locale and fetch controls are kept under an id that getResults later pages through, adding
 * the fetch controls of its own request to the saved ones. Results and uploaded files draw their
 * ids from the same nextId counter, so no two of them get the same id.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class StubResource implements ContainerRequestFilter {

	/** The locale of a request that names none. */
	static final Locale DEFAULT_LOCALE = Locale.ENGLISH;

	private final Properties users;
	private final Set<String> sessions = new HashSet<String>();
	private final StubNode root = new StubNode(null, null);
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileTypes = new HashMap<String, String>();
	private final Map<String, Results> results = new HashMap<String, Results>();
	private int nextId = 1;

	@Context
	private UriInfo uriInfo;

	StubResource(Properties users) {
		this.users = users;
		root.setTypes(new NodeTypeName("ContentType"), null);
	}

	/**
	 * Every request that changes a node needs a session. Login does not, and neither do files: the
	 * client's file repository sends no session.
	 */
	@Override
	public ContainerRequest filter(ContainerRequest request) {
		if (!request.getMethod().equals("GET") && !request.getPath().equals("login") && !request.getPath().startsWith("file")
				&& !sessions.contains(request.getHeaderValue("X-SSOID"))) {
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		return request;
	}

	@POST
	@Path("login")
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	public Response login(@FormParam("username") String username, @FormParam("password") String password) {
		if (username == null || password == null || !password.equals(users.getProperty(username))) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		return Response.ok().header("X-SSOID", sessionId).build();
	}

	@GET
	@Path("node{path:.*}")
	public NodeInfo getNode(@PathParam("path") String path, @QueryParam("fetch") List<String> fetch,
			@HeaderParam("Accept-Language") String language) {
		return info(find(path), fetch, locale(language));
	}

	@GET
	@Path("node{path:.*}/.nodes")
	public NodeInfoList getChildren(@PathParam("path") String path, @QueryParam("start") Integer start,
			@QueryParam("max") Integer max, @QueryParam("fetch") List<String> fetch,
			@HeaderParam("Accept-Language") String language) {
		return page(find(path).children, start, max, fetch, locale(language));
	}

	/** Creates the child that the definition names or, given a node's path, moves that node here. */
	@POST
	@Path("node{path:.*}")
	@Consumes(MediaType.APPLICATION_JSON)
	public NodeInfo createOrMove(@PathParam("path") String path, @QueryParam("before") String before,
			@QueryParam("fetch") List<String> fetch, @HeaderParam("Accept-Language") String language,
			NodeInfo definition) {
		StubNode parent = find(path);
		StubNode existing = parent.child(definition.getName());
		StubNode node;
		if (definition.getPath() != null) {
			node = find(definition.getPath().toString());
			if (existing != null && existing != node) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}
			node.parent.children.remove(node);
			node.parent = parent;
		} else {
			if (existing != null) {
				throw new WebApplicationException(Response.Status.CONFLICT);
			}
			node = new StubNode(parent, definition.getName());
			node.setTypes(definition.getPrimaryType(), definition.getSecondaryTypes());
		}
		StubNode next = before == null ? null : parent.child(new NodeName(before));
		parent.children.add(next == null ? parent.children.size() : parent.children.indexOf(next), node);
		return info(node, fetch, locale(language));
	}

	/** Renames the node and sets its types; the answer carries the properties of each type. */
	@PUT
	@Path("node{path:.*}")
	@Consumes(MediaType.APPLICATION_JSON)
	public NodeInfo define(@PathParam("path") String path, @HeaderParam("Accept-Language") String language,
			NodeDefinitionInfo definition) {
		StubNode node = find(path);
		StubNode existing = node.parent == null ? null : node.parent.child(definition.getName());
		if (existing != null && existing != node) {
			throw new WebApplicationException(Response.Status.CONFLICT);
		}
		node.name = definition.getName();
		node.setTypes(definition.getPrimaryType(), definition.getSecondaryTypes());
		List<String> types = new ArrayList<String>();
		for (NodeTypeName type : node.types()) {
			types.add(type.toString());
		}
		return info(node, types, locale(language));
	}

	@DELETE
	@Path("node{path:.*}")
	public void delete(@PathParam("path") String path) {
		StubNode node = find(path);
		node.parent.children.remove(node);
	}

	@GET
	@Path("node{path:.*}/.{type}")
	public PropertiesInfo getProperties(@PathParam("path") String path, @PathParam("type") String type,
			@HeaderParam("Content-Language") String language) {
		return find(path, type).properties(new NodeTypeName(type), locale(language));
	}

	@PUT
	@Path("node{path:.*}/.{type}")
	@Consumes(MediaType.APPLICATION_JSON)
	public void saveProperties(@PathParam("path") String path, @PathParam("type") String type,
			@HeaderParam("Content-Language") String language, PropertiesInfo properties) {
		Map<PropertyName, Value> values = new LinkedHashMap<PropertyName, Value>();
		for (Map.Entry<PropertyName, PropertyInfo> property : properties.getProperties().entrySet()) {
			values.put(property.getKey(), property.getValue().getValue());
		}
		find(path, type).values(new NodeTypeName(type)).put(locale(language), values);
	}

	/** Runs the query and keeps its rows under a new results location. */
	@POST
	@Path("node{path:.*}/.descendants")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response query(@PathParam("path") String path, @HeaderParam("Content-Language") String language,
			NodeQueryInfo query) {
		Results found = new Results();
		found.locale = locale(language);
		try {
			found.rows = new StubQuery(root, query, found.locale).rows(find(path));
		} catch (IllegalArgumentException e) {
			return Response.serverError().type(MediaType.TEXT_PLAIN).entity(e.getMessage()).build();
		}
		for (FetchControl control : query.getFetchControls()) {
			found.fetch.add(control.toString());
		}
		String id = Integer.toString(nextId++);
		results.put(id, found);
		return Response.created(uriInfo.getBaseUriBuilder().path("results").path(id).build()).build();
	}

	@GET
	@Path("results/{id}")
	public NodeInfoList getResults(@PathParam("id") String id, @QueryParam("start") Integer start,
			@QueryParam("max") Integer max, @QueryParam("fetch") List<String> fetch) {
		Results found = results.get(id);
		if (found == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		List<String> controls = new ArrayList<String>(found.fetch);
		controls.addAll(fetch);
		return page(found.rows, start, max, controls, found.locale);
	}

	@POST
	@Path("file")
	public FileHandleImpl upload(@HeaderParam("Content-Type") String mimeType, byte[] bytes) {
		String id = Integer.toString(nextId++);
		files.put(id, bytes);
		fileTypes.put(id, mimeType);
		return new FileHandleImpl(URI.create("qcms://" + uriInfo.getBaseUri().getAuthority() + "/file/" + id), mimeType);
	}

	@GET
	@Path("file/{id}")
	@Produces(MediaType.WILDCARD)
	public Response download(@PathParam("id") String id) {
		if (!files.containsKey(id)) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return Response.ok(files.get(id), fileTypes.get(id)).build();
	}

	@DELETE
	@Path("file/{id}")
	public Boolean deleteFile(@PathParam("id") String id) {
		if (files.remove(id) == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		fileTypes.remove(id);
		return Boolean.TRUE;
	}

	/** The node at the path, or 404. */
	private StubNode find(String path) {
		StubNode node = root.find(path);
		if (node == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return node;
	}

	/** The node at the path that has the type, or 404. */
	private StubNode find(String path, String type) {
		StubNode node = find(path);
		if (!node.types().contains(new NodeTypeName(type))) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return node;
	}

	private static Locale locale(String language) {
		return LocaleParser.parse(language, DEFAULT_LOCALE);
	}

	private NodeInfoList page(List<StubNode> nodes, Integer start, Integer max, List<String> fetch, Locale locale) {
		int from = Math.min(start == null ? 0 : start, nodes.size());
		int to = max == null || max < 0 ? nodes.size() : Math.min(nodes.size(), from + max);
		NodeInfoList list = new NodeInfoList();
		list.setTotal(nodes.size());
		for (StubNode node : nodes.subList(from, to)) {
			list.getNodes().add(info(node, fetch, locale));
		}
		return list;
	}

	/**
	 * The node's snapshot, carrying the properties of each type that a fetch control names and the
	 * node has: Type, or Type@locale, followed by what the control resolves, which is left aside.
	 */
	private NodeInfo info(StubNode node, List<String> fetch, Locale locale) {
		NodeInfo info = new NodeInfo();
		NodePath path = node.path();
		info.setUri(uriInfo.getBaseUriBuilder().path("node" + path).build());
		info.setName(node.name);
		info.setPath(path);
		info.setPosition(node.position());
		info.setPrimaryType(node.primaryType);
		info.setSecondaryTypes(node.secondaryTypes.toArray(new NodeTypeName[0]));
		for (StubNode ancestor = node.parent; ancestor != null; ancestor = ancestor.parent) {
			info.getAncestors().add(0, new NodeRef(ancestor.path()));
		}
		info.setParent(node.parent == null ? null : new NodeRef(node.parent.path()));
		info.setDescendants(node.count() - 1);
		for (String control : fetch) {
			String[] typeAndLocale = control.split("[.(]", 2)[0].split("@", 2);
			NodeTypeName type = new NodeTypeName(typeAndLocale[0]);
			if (node.types().contains(type)) {
				info.addProperties(node.properties(type, typeAndLocale.length > 1 ? locale(typeAndLocale[1]) : locale));
			}
		}
		return info;
	}

	private static class Results {
		List<StubNode> rows;
		Locale locale;
		final List<String> fetch = new ArrayList<String>();
	}

	/** One node of the tree: its name, types, children in order, and values by type and locale. */
	static class StubNode {
		NodeName name;
		StubNode parent;
		NodeTypeName primaryType;
		final TreeSet<NodeTypeName> secondaryTypes = new TreeSet<NodeTypeName>();
		final List<StubNode> children = new ArrayList<StubNode>();
		final Map<NodeTypeName, Map<Locale, Map<PropertyName, Value>>> values = new HashMap<NodeTypeName, Map<Locale, Map<PropertyName, Value>>>();

		StubNode(StubNode parent, NodeName name) {
			this.parent = parent;
			this.name = name;
		}

		StubNode child(NodeName childName) {
			for (StubNode child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		/** The node at the path below this one, or null. */
		StubNode find(String path) {
			StubNode node = this;
			for (NodeName name : new NodePath(path)) {
				node = node == null ? null : node.child(name);
			}
			return node;
		}

		NodePath path() {
			return new NodePath(parent == null ? "/" : parent.path() + "/" + name);
		}

		String position() {
			return parent == null ? "1" : parent.position() + "." + (parent.children.indexOf(this) + 1);
		}

		int count() {
			int count = 1;
			for (StubNode child : children) {
				count += child.count();
			}
			return count;
		}

		/** Sets the types and drops the values of the types the node no longer has. */
		void setTypes(NodeTypeName primary, NodeTypeName[] secondary) {
			primaryType = primary;
			secondaryTypes.clear();
			if (secondary != null) {
				secondaryTypes.addAll(Arrays.asList(secondary));
			}
			values.keySet().retainAll(types());
		}

		Set<NodeTypeName> types() {
			Set<NodeTypeName> types = new LinkedHashSet<NodeTypeName>();
			types.add(primaryType);
			types.addAll(secondaryTypes);
			return types;
		}

		Map<Locale, Map<PropertyName, Value>> values(NodeTypeName type) {
			Map<Locale, Map<PropertyName, Value>> byLocale = values.get(type);
			if (byLocale == null) {
				byLocale = new HashMap<Locale, Map<PropertyName, Value>>();
				values.put(type, byLocale);
			}
			return byLocale;
		}

		/** The values of a type in a locale, or null when none were saved. */
		Map<PropertyName, Value> stored(NodeTypeName type, Locale locale) {
			Map<Locale, Map<PropertyName, Value>> byLocale = values.get(type);
			return byLocale == null ? null : byLocale.get(locale);
		}

		/** The elements of a property's value, empty when it has none. */
		List<String> elements(NodeTypeName type, PropertyName property, Locale locale) {
			Map<PropertyName, Value> stored = stored(type, locale);
			Value value = stored == null ? null : stored.get(property);
			return value == null ? new ArrayList<String>() : value.getElements();
		}

		/** The first element of a property's value, or null. */
		String first(NodeTypeName type, PropertyName property, Locale locale) {
			List<String> elements = elements(type, property, locale);
			return elements.isEmpty() ? null : elements.get(0);
		}

		PropertiesInfo properties(NodeTypeName type, Locale locale) {
			PropertiesInfo info = new PropertiesInfo();
			info.setTypeName(type);
			info.setLocale(locale);
			info.setNode(new NodeRef(path()));
			Map<PropertyName, Value> stored = stored(type, locale);
			if (stored != null) {
				for (Map.Entry<PropertyName, Value> entry : stored.entrySet()) {
					PropertyInfo property = new PropertyInfo(entry.getKey());
					property.setValue(entry.getValue());
					info.getProperties().put(entry.getKey(), property);
				}
			}
			return info;
		}

		/** The nodes below this one, in tree order, to depth levels (all when depth is null). */
		void below(Integer depth, List<StubNode> into) {
			if (depth == null || depth > 0) {
				for (StubNode child : children) {
					into.add(child);
					child.below(depth == null ? null : depth - 1, into);
				}
			}
		}
	}

	/**
	 * Evaluates a query: binds the main alias to each node below the start, extends each binding
	 * through the joins, keeps those that meet every condition, sorts them by the orders, and gives
	 * the distinct nodes of the main alias. An alias that nothing binds is an IllegalArgumentException.
	 */
	static class StubQuery {
		private final StubNode root;
		private final NodeQueryInfo query;
		private final Locale locale;

		StubQuery(StubNode root, NodeQueryInfo query, Locale locale) {
			this.root = root;
			this.query = query;
			this.locale = locale;
		}

		List<StubNode> rows(StubNode under) {
			checkAliases();
			List<StubNode> nodes = new ArrayList<StubNode>();
			under.below(query.getDepth(), nodes);
			List<Map<String, StubNode>> rows = new ArrayList<Map<String, StubNode>>();
			for (StubNode node : nodes) {
				rows.add(bind(new HashMap<String, StubNode>(), query.getMainAlias(), node));
			}
			for (PropertyJoin join : query.getJoins()) {
				rows = join(rows, join);
			}
			List<Map<String, StubNode>> kept = new ArrayList<Map<String, StubNode>>();
			for (Map<String, StubNode> row : rows) {
				if (meetsAll(query.getConditions(), row)) {
					kept.add(row);
				}
			}
			for (int i = query.getOrders().size() - 1; i >= 0; i--) {
				final PropertyOrder order = query.getOrders().get(i);
				kept.sort(Comparator.comparing((Map<String, StubNode> row) -> row.get(order.getAlias())
						.first(order.getTypeName(), order.getPropertyName(), locale),
						Comparator.nullsFirst(Comparator.<String>naturalOrder())));
			}
			Set<StubNode> distinct = new LinkedHashSet<StubNode>();
			for (Map<String, StubNode> row : kept) {
				distinct.add(row.get(query.getMainAlias()));
			}
			return new ArrayList<StubNode>(distinct);
		}

		private void checkAliases() {
			Set<String> aliases = new HashSet<String>();
			aliases.add(query.getMainAlias());
			for (PropertyJoin join : query.getJoins()) {
				require(aliases, join.isInverse() ? join.getOtherAlias() : join.getAlias());
				aliases.add(join.isInverse() ? join.getAlias() : join.getOtherAlias());
			}
			checkAliases(aliases, query.getConditions());
			for (PropertyOrder order : query.getOrders()) {
				require(aliases, order.getAlias());
			}
		}

		private void checkAliases(Set<String> aliases, List<Condition> conditions) {
			for (Condition condition : conditions) {
				if (condition instanceof GroupCondition) {
					checkAliases(aliases, ((GroupCondition) condition).getConditions());
				} else {
					require(aliases, ((PropertyCondition) condition).getAlias());
				}
			}
		}

		private static void require(Set<String> aliases, String alias) {
			if (!aliases.contains(alias)) {
				throw new IllegalArgumentException("No node is bound to the alias " + alias);
			}
		}

		private List<Map<String, StubNode>> join(List<Map<String, StubNode>> rows, PropertyJoin join) {
			List<Map<String, StubNode>> joined = new ArrayList<Map<String, StubNode>>();
			List<StubNode> all = new ArrayList<StubNode>();
			if (join.isInverse()) {
				root.below(null, all);
			}
			for (Map<String, StubNode> row : rows) {
				if (join.isInverse()) {
					String sourcePath = row.get(join.getOtherAlias()).path().toString();
					for (StubNode node : all) {
						if (sourcePath.equals(node.first(join.getTypeName(), join.getPropertyName(), locale))) {
							joined.add(bind(row, join.getAlias(), node));
						}
					}
				} else {
					String targetPath = row.get(join.getAlias()).first(join.getTypeName(), join.getPropertyName(), locale);
					StubNode target = targetPath == null ? null : root.find(targetPath);
					if (target != null) {
						joined.add(bind(row, join.getOtherAlias(), target));
					}
				}
			}
			return joined;
		}

		private static Map<String, StubNode> bind(Map<String, StubNode> row, String alias, StubNode node) {
			Map<String, StubNode> bound = new HashMap<String, StubNode>(row);
			bound.put(alias, node);
			return bound;
		}

		private boolean meetsAll(List<Condition> conditions, Map<String, StubNode> row) {
			for (Condition condition : conditions) {
				if (!meets(condition, row)) {
					return false;
				}
			}
			return true;
		}

		private boolean meets(Condition condition, Map<String, StubNode> row) {
			if (condition instanceof GroupCondition.Any) {
				for (Condition each : ((GroupCondition) condition).getConditions()) {
					if (meets(each, row)) {
						return true;
					}
				}
				return false;
			}
			PropertyCondition property = (PropertyCondition) condition;
			return row.get(property.getAlias()).elements(property.getTypeName(), property.getPropertyName(), locale)
					.contains(property.getValue());
		}
	}
}
