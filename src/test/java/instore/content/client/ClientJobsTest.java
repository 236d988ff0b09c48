/*
 * JUnit tests that drive the client Repository, FileRepository, reference wrapper and request
 * filters over HTTP against a StubServer created once for the class. The server, its injector and
 * a repository logged in as editor are shared by all tests, so most tests work under their own
 * top-level folder with a distinct name: sibling names must differ, and a duplicate is refused
 * with 409. Tests that need a client without that session, or with other settings, build a fresh
 * injector, which gives a separate Repository. The helpers folder and article create the nodes,
 * and article saves an English title and an optional author in one save.
 */
package instore.content.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import instore.content.FileHandle;
import instore.content.FileHandleImpl;
import instore.content.FileRepository;
import instore.content.Node;
import instore.content.NodeAlreadyExistsException;
import instore.content.Properties;
import instore.content.PropertyMap;
import instore.content.Repository;
import instore.content.RepositoryException;
import instore.content.Value;
import instore.content.ValueFactory;
import instore.content.collections.Wrapper;
import instore.content.name.NodeName;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;
import instore.content.query.GroupCondition;
import instore.content.query.NodeResults;
import instore.content.query.PropertyCondition;
import instore.content.query.PropertyOrder;
import instore.content.rest.FetchControl;
import instore.content.rest.types.NodeInfo;
import instore.content.rest.types.NodeQueryInfo;
import instore.content.rest.types.NodeRef;
import instore.content.rest.types.Reference;
import instore.content.stub.StubServer;
import instore.content.types.ContentType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.MediaType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the client, through the injector that ClientRestModule builds, against the stand-in
 * server.
 */
public class ClientJobsTest {

	/**
	 * Tests expect a view class to stand for the type of its simple name (ContentType.class gives
	 * ContentType), so the Article class below stands for the ARTICLE type.
	 */
	static final NodeTypeName FOLDER = new NodeTypeName("Folder");
	static final NodeTypeName ARTICLE = new NodeTypeName("Article");
	static final PropertyName TITLE = new PropertyName("title");
	static final PropertyName AUTHOR = new PropertyName("author");

	/** A typed view of the Article type. */
	public static class Article extends Properties {
		/**
		 * Same constructor shape as ContentType; the tests get instances only from the client,
		 * through addType, as and getProperties.
		 */
		public Article(Node node, PropertyMap properties, ValueFactory valueFactory) {
			super(node, properties, valueFactory);
		}

		/**
		 * Exposes the inherited properties map so tests can check its definition and raw values.
		 */
		PropertyMap map() {
			return properties;
		}

		/**
		 * Throws NullPointerException when no title is stored in the view's locale, because
		 * getValue then returns null, as the German view in the properties test shows.
		 */
		String title() {
			return properties.getValue(TITLE).getElements().get(0);
		}
	}

	/**
	 * Created in start and used by every test; tests that must not use the shared session call
	 * injector() instead.
	 */
	static StubServer server;
	static Injector injector;
	static Repository repository;

	@BeforeClass
	public static void start() throws Exception {
		// The order matters: the injector needs the server's base URI, and the repository comes
		// from the injector.
		server = new StubServer(0);
		injector = injector();
		repository = injector.getInstance(Repository.class);
		// A single login lets the shared repository change nodes in every test that uses it.
		repository.login("editor", "secret");
	}

	@AfterClass
	public static void stop() {
		server.stop();
	}

	/**
	 * A new client bound to this server with English as the default locale; loginLogout shows it
	 * starts without a session.
	 */
	static Injector injector() {
		return ClientRulesTest.injector(server.getBaseUri().toString(), "en");
	}

	/**
	 * A Folder directly under the root with no secondary types; reusing a name there would fail
	 * with 409.
	 */
	static Node folder(String name) {
		return repository.getRootNode().createNode(new NodeName(name), FOLDER, null);
	}

	/**
	 * The title and the optional author are saved in English in one save; author holds another
	 * node's path, which the query test joins through.
	 */
	static Node article(Node parent, String name, String title, String author) {
		Node node = parent.createNode(new NodeName(name), ARTICLE, null);
		PropertyMap properties = node.getContent(Locale.ENGLISH);
		properties.setValue(TITLE, new Value(title));
		if (author != null) {
			properties.setValue(AUTHOR, new Value(author));
		}
		properties.save();
		return node;
	}

	/**
	 * Node names in list order, so assertions compare whole sequences as strings such as "[a, b,
	 * c]".
	 */
	static List<String> names(List<Node> nodes) {
		List<String> names = new ArrayList<String>();
		for (Node node : nodes) {
			names.add(node.getName().toString());
		}
		return names;
	}

	@Test
	public void loginLogoutAndTheSessionId() throws Exception {
		// Without a session, creating a node is refused with 401.
		Repository other = injector().getInstance(Repository.class);
		try {
			other.getRootNode().createNode(new NodeName("refused"), FOLDER, null);
			fail();
		} catch (UniformInterfaceException e) {
			assertEquals(401, e.getResponse().getStatus());
		}
		String sessionId = other.login("editor", "secret");
		assertEquals(sessionId, other.getSessionId());
		// A failed login returns null and keeps the earlier session id instead of clearing it.
		assertNull(other.login("editor", "wrong"));
		assertEquals(sessionId, other.getSessionId());
		other.logout();
		assertNull(other.getSessionId());
		// Setting a saved id restores the session without a new login, so the create below
		// succeeds.
		other.setSessionId(sessionId);
		assertEquals("session", other.getRootNode().createNode(new NodeName("session"), FOLDER, null).getName().toString());
	}

	@Test
	public void theWorkingLocaleChoosesTheLanguageOfProperties() {
		// English title through article, French title through the ARTICLE type in French on the
		// same node.
		Node node = article(folder("locale"), "a", "English", null);
		PropertyMap french = node.getProperties(ARTICLE, Locale.FRENCH);
		french.setValue(TITLE, new Value("Français"));
		french.save();
		Repository other = injector().getInstance(Repository.class);
		// The working locale alone picks the French values for the plain as(Article.class) below;
		// that call names no locale.
		other.setWorkingLocale(Locale.FRENCH);
		assertEquals(Locale.FRENCH, other.getWorkingLocale());
		assertEquals("Français", other.getNode(node.getPath()).as(Article.class).title());
	}

	@Test
	public void theRootAndANodeByPath() {
		Node parent = folder("paths");
		parent.createNode(new NodeName("child"), ARTICLE, new NodeTypeName[] { FOLDER });
		Node node = repository.getNode(new NodePath("/paths/child"));
		assertEquals("child", node.getName().toString());
		assertEquals("/paths/child", node.getPath().toString());
		// A tree number appends the child's 1-based position to its parent's number, so the first
		// child of a parent numbered N is N.1.
		assertEquals(parent.getTreeNumber() + ".1", node.getTreeNumber());
		assertEquals(ARTICLE, node.getPrimaryType());
		assertArrayEquals(new NodeTypeName[] { FOLDER }, node.getSecondaryTypes());
		// Depth counts steps from the root: the root is 0 and /paths/child is 2.
		assertEquals(2, node.getDepth());
		assertEquals(parent.getPath(), node.getParent().getPath());
		assertEquals("/", node.getRootNode().getPath().toString());
		assertEquals(0, repository.getRootNode().getDepth());
		// A missing path gives null, not an exception.
		assertNull(repository.getNode(new NodePath("/paths/none")));
	}

	@Test
	public void childrenAllAPageTheirNumberAndByRelativePath() {
		Node parent = folder("children");
		for (String name : new String[] { "a", "b", "c" }) {
			// Each child gets its own leaf, so the count below shows direct children only: 3, not
			// 6.
			parent.createNode(new NodeName(name), FOLDER, null).createNode(new NodeName("leaf"), FOLDER, null);
		}
		assertEquals("[a, b, c]", names(new ArrayList<Node>(parent.getNodes())).toString());
		// Starting at index 1 and taking one node gives the middle child b.
		assertEquals("[b]", names(parent.getNodes(1, 1)).toString());
		assertEquals(3, parent.getNumberOfNodes());
		// getNode takes a path relative to the parent and can go several levels down; an unknown
		// name gives null.
		assertEquals("/children/b/leaf", parent.getNode("b/leaf").getPath().toString());
		assertNull(parent.getNode("d"));
	}

	@Test
	public void createAChildByTypeNamesAndByClasses() {
		Node parent = folder("create");
		Node byName = parent.createNode(new NodeName("byName"), ARTICLE, new NodeTypeName[] { FOLDER });
		assertEquals("/create/byName", byName.getPath().toString());
		assertTrue(byName.hasType(FOLDER));
		// Creating by classes names the primary and secondary types after the classes' simple
		// names, as the next two assertions check.
		Node byClass = parent.createNode(new NodeName("byClass"), ContentType.class, Article.class);
		assertEquals(new NodeTypeName("ContentType"), byClass.getPrimaryType());
		assertTrue(repository.getNode(byClass.getPath()).hasType(Article.class));
		// A sibling's name is a conflict whatever the type: the server answers 409 and the client
		// raises UniformInterfaceException.
		try {
			parent.createNode(new NodeName("byName"), FOLDER, null);
			fail();
		} catch (UniformInterfaceException e) {
			assertEquals(409, e.getResponse().getStatus());
		}
	}

	@Test
	public void addRemovePromoteAndTestTypes() {
		Node node = folder("types");
		NodeTypeName zeta = new NodeTypeName("Zeta");
		assertEquals(zeta, node.addType(zeta).getDefinition());
		Article article = node.addType(Article.class);
		assertEquals(ARTICLE, article.map().getDefinition());
		// Secondary types come back in name order, not in the order they were added: Article
		// precedes Zeta although it was added after it.
		assertArrayEquals(new NodeTypeName[] { ARTICLE, zeta }, node.getSecondaryTypes());
		// Promoting Zeta swaps it with the primary, so Folder becomes secondary and the sorted
		// secondaries are Article, Folder.
		assertTrue(node.promoteType(zeta));
		assertEquals(zeta, node.getPrimaryType());
		assertArrayEquals(new NodeTypeName[] { ARTICLE, FOLDER }, node.getSecondaryTypes());
		// Removal succeeds once; removing again by type name returns false because the type is
		// gone.
		assertTrue(node.removeType(Article.class));
		assertFalse(node.removeType(ARTICLE));
		assertFalse(node.hasType(Article.class));
		// After Folder is promoted back, a fresh fetch shows the server kept Folder as primary and
		// Zeta as the one remaining secondary.
		assertTrue(node.promoteType(FOLDER));
		Node fetched = repository.getNode(node.getPath());
		assertEquals(FOLDER, fetched.getPrimaryType());
		assertArrayEquals(new NodeTypeName[] { zeta }, fetched.getSecondaryTypes());
		// Promoting a type the node lacks returns false instead of adding the type.
		assertFalse(fetched.promoteType(ARTICLE));
	}

	@Test
	public void propertiesSavedInALocaleReadBackTypedOrNot() {
		Node node = article(folder("properties"), "a", "Title", null);
		PropertyMap english = repository.getNode(node.getPath()).getContent(Locale.ENGLISH);
		assertEquals(ARTICLE, english.getDefinition());
		assertEquals(Locale.ENGLISH, english.getLocale());
		assertTrue(english.hasValues(TITLE));
		assertEquals("[Title]", english.getValue(TITLE).getElements().toString());
		// A locale never saved gives a map with no names, while the typed view's getValue gives
		// null for the missing title.
		assertFalse(node.getProperties(ARTICLE, Locale.GERMAN).getNames().hasNext());
		assertEquals("Title", node.as(Article.class).title());
		assertNull(node.getProperties(Article.class, Locale.GERMAN).map().getValue(TITLE));

		// A client without a session can read the node, but its save fails; the message gives
		// path, type and locale in the form path.Type@locale.
		PropertyMap refused = injector().getInstance(Repository.class).getNode(node.getPath()).getContent(Locale.ENGLISH);
		refused.setValue(TITLE, new Value("Refused"));
		try {
			refused.save();
			fail();
		} catch (RepositoryException e) {
			assertEquals("Exception saving /properties/a.Article@en", e.getMessage());
		}
	}

	@Test
	public void renameAndDelete() throws Exception {
		Node parent = folder("rename");
		Node node = parent.createNode(new NodeName("old"), FOLDER, null);
		parent.createNode(new NodeName("taken"), FOLDER, null);
		node.rename(new NodeName("new"));
		assertEquals("/rename/new", node.getPath().toString());
		assertNull(repository.getNode(new NodePath("/rename/old")));
		try {
			// Renaming to a sibling's name throws NodeAlreadyExistsException, and the node keeps
			// the name it had, as the next assertion checks.
			node.rename(new NodeName("taken"));
			fail();
		} catch (NodeAlreadyExistsException e) {
			assertEquals("Node already exists taken", e.getMessage());
		}
		assertEquals("new", repository.getNode(node.getPath()).getName().toString());
		node.delete();
		assertNull(repository.getNode(node.getPath()));
		try {
			// A second delete finds no node and reports the path in the RepositoryException.
			node.delete();
			fail();
		} catch (RepositoryException e) {
			assertEquals("Node not found /rename/new", e.getMessage());
		}
	}

	@Test
	public void moveBeforeANamedChildAndToTheEnd() {
		Node parent = folder("move");
		Node x = parent.createNode(new NodeName("x"), FOLDER, null);
		parent.createNode(new NodeName("y"), FOLDER, null);
		Node z = folder("elsewhere").createNode(new NodeName("z"), FOLDER, null);
		// Moves z from another folder into /move ahead of x; its path changes and it still has no
		// children.
		z.moveBefore(parent.getPath(), new NodeName("x"));
		assertEquals("/move/z", z.getPath().toString());
		assertEquals(0, z.getNumberOfNodes());
		// A null before-name moves x to the end, giving z, y, x.
		x.moveBefore(parent.getPath(), null);
		assertEquals("[z, y, x]", names(parent.getNodes(0, 10)).toString());
		try {
			// Moving under a missing parent fails, and the message gives the node's current path.
			x.moveBefore(new NodePath("/nowhere"), null);
			fail();
		} catch (RepositoryException e) {
			assertEquals("Exception moving node at /move/x", e.getMessage());
		}
	}

	/** Books under /query name their authors' paths; each query keeps some and sorts them by title. */
	@Test
	public void queriesFromANodeTheRepositoryAndTheBuilder() {
		Node parent = folder("query");
		article(parent, "ann", "Ann", null);
		article(parent, "bob", "Bob", null);
		article(parent, "b1", "Zeta", "/query/ann");
		article(parent, "b2", "Alpha", "/query/bob");
		article(parent, "b3", "Mid", "/query/ann");
		article(parent.getNode("b3"), "deep", "Deep", "/query/ann");

		// Depth 1 keeps b to the direct children, so deep is out. The join drops ann and bob,
		// which have no author, and binds b1, b2 and b3 to their authors as a. All three pass the
		// Any group: b1 and b3 through author Ann, b2 through title Alpha. Sorted by title they
		// are b2 (Alpha), b3 (Mid), b1 (Zeta), so the rows from index 1, two of them, are b3 and
		// b1.
		NodeResults<Node> results = parent.createQuery("b")
			.setDepth(1)
			.addJoin(ClientQuery.property("b", ARTICLE, AUTHOR).joinAs("a"))
			.addCondition(new GroupCondition.Any()
				.add(new PropertyCondition("a", ARTICLE, TITLE, "Ann"))
				.add(new PropertyCondition("b", ARTICLE, TITLE, "Alpha")))
			.addOrder(new PropertyOrder("b", ARTICLE, TITLE))
			.executeNodes();
		assertEquals(3, results.getRowCount());
		assertEquals("[b3, b1]", names(results.getRows(1, 2)).toString());

		// Without a depth, deep below b3 counts too; with no order the rows come in tree order:
		// b1, b3, deep.
		results = repository.createQuery(parent.getPath(), "b")
			.addCondition(new PropertyCondition("b", ARTICLE, AUTHOR, "/query/ann"))
			.executeNodes();
		assertEquals("[b1, b3, deep]", names(results.getRows(0, 10)).toString());

		// where and and must both hold, and only deep has title Deep and author Ann. Here property
		// takes plain strings, where the first query passed name objects.
		results = ClientQuery.fetch(ARTICLE).under("/query").as("b")
			.join(ClientQuery.property("b", "Article", "author")).as("a")
			.where(new PropertyCondition("a", ARTICLE, TITLE, "Ann"))
			.and(new PropertyCondition("b", ARTICLE, TITLE, "Deep"))
			.orderBy(new PropertyOrder("a", ARTICLE, TITLE)).then(new PropertyOrder("b", ARTICLE, TITLE))
			.build((ClientRepository) repository)
			.executeNodes();
		List<Node> rows = results.getRows(0, 10);
		assertEquals("[deep]", names(rows).toString());
		assertEquals(1, results.getRowCount());

		// The inverse join works the other way round: for each a it finds every b whose author
		// names a's path, so the b titled Alpha leads back to bob.
		results = ClientQuery.under("/query").as("a")
			.inverseJoin(ClientQuery.property("b", "Article", "author")).to("a")
			.where(new PropertyCondition("b", ARTICLE, TITLE, "Alpha"))
			.build((ClientRepository) repository)
			.executeNodes();
		assertEquals("[bob]", names(results.getRows(0, 10)).toString());

		// A condition on an alias that nothing binds fails, and the server's message reaches the
		// caller in a RepositoryException.
		try {
			parent.createQuery("b").addCondition(new PropertyCondition("nobody", ARTICLE, TITLE, "x")).executeNodes();
			fail();
		} catch (RepositoryException e) {
			assertEquals("No node is bound to the alias nobody", e.getMessage());
		}

		final List<Object> posted = new ArrayList<Object>();
		Injector capturing = injector();
		// The filter goes on the Client of a fresh injector; the assertions expect the repository
		// from that injector to send its queries through it and to record the fetch controls of
		// each posted query.
		capturing.getInstance(Client.class).addFilter(new ClientFilter() {
			@Override
			public ClientResponse handle(ClientRequest request) {
				if (request.getEntity() instanceof NodeQueryInfo) {
					posted.add(((NodeQueryInfo) request.getEntity()).getFetchControls());
				}
				return getNext().handle(request);
			}
		});
		ClientRepository fetching = (ClientRepository) capturing.getInstance(Repository.class);
		fetching.login("editor", "secret");
		ClientQuery.fetch(new FetchControl(FOLDER)).fetch(ARTICLE).in(Locale.FRENCH).under("/query").build(fetching).executeNodes();
		ClientQuery.fetch(ARTICLE).fetch(new FetchControl(FOLDER)).under("/query").build(fetching).executeNodes();
		ClientQuery.fetch(ARTICLE).resolve(AUTHOR).under("/query").build(fetching).executeNodes();
		// The strings show each control's form: a type alone, Type@locale when in follows a fetch,
		// and Type.property after resolve. in and resolve change the control fetched just before
		// them rather than adding one, and the order of fetch calls is kept.
		assertEquals("[[Folder, Article@fr], [Article, Folder], [Article.author]]", posted.toString());
	}

	@Test
	public void fetchedTypesComeWithTheNode() {
		Node node = article(folder("fetch"), "a", "Before", null);
		Injector fetching = injector();
		// Configuring this injector's FetchControls to fetch Article makes getNode bring the
		// Article values along with the node.
		fetching.getInstance(FetchControls.class).configure().fetch(Article.class);
		Node snapshot = fetching.getInstance(Repository.class).getNode(node.getPath());
		PropertyMap changed = node.getContent(Locale.ENGLISH);
		changed.setValue(TITLE, new Value("After"));
		changed.save();
		// The snapshot still reads Before after the save, so as() used the values fetched with it,
		// while a fresh getNode on the shared client reads After.
		assertEquals("Before", snapshot.as(Article.class).title());
		assertEquals("After", repository.getNode(node.getPath()).as(Article.class).title());
	}

	@Test
	public void filesUploadDownloadDelete() throws Exception {
		FileRepository files = injector.getInstance(FileRepository.class);
		byte[] bytes = { 1, 2, 3 };
		FileHandle handle = files.create(new ByteArrayInputStream(bytes), "three.bin", "application/octet-stream", 3);
		// Resolving "." drops the id and leaves the file folder's URI, whose authority is that of
		// the server that stored the file.
		assertEquals(URI.create("qcms://" + server.getBaseUri().getAuthority() + "/file/"), handle.getUri().resolve("."));
		try (InputStream in = files.get(handle)) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		// This client does not support revoke; reaching the empty catch is the expected path.
		try {
			files.revoke(handle, FileRepository.FileAccess.READ);
			fail();
		} catch (UnsupportedOperationException e) {
		}
		// delete returns true once and false when the file is already gone, and get then returns
		// null instead of throwing.
		assertTrue(files.delete(handle));
		assertNull(files.get(handle));
		assertFalse(files.delete(handle));
		// A handle the server never issued also gives null.
		assertNull(files.get(new FileHandleImpl(files.getUriResolver().resolve("none"), "text/plain")));
	}

	@Test
	public void referencesWrapIntoNodes() {
		Node node = folder("references");
		// The TypeLiteral keeps the generic arguments, so Guice looks up the binding for
		// Wrapper<Reference, Node>.
		Wrapper<Reference, Node> wrapper = injector.getInstance(Key.get(new TypeLiteral<Wrapper<Reference, Node>>() {}));
		NodeInfo info = new NodeInfo();
		info.setName(new NodeName("unsaved"));
		info.setPath(new NodePath("/nowhere/unsaved"));
		// A NodeInfo wraps even though its path does not exist, while a NodeRef to a missing path
		// wraps to null and a NodeRef to an existing node yields its stored type.
		assertEquals("unsaved", wrapper.wrap(info).getName().toString());
		assertEquals(FOLDER, wrapper.wrap(new NodeRef(node.getPath())).getPrimaryType());
		assertNull(wrapper.wrap(new NodeRef(new NodePath("/nowhere"))));
	}

	@Test
	public void defaultMediaTypeFilterFillsOnlyMissingHeaders() {
		final List<Object> seen = new ArrayList<Object>();
		WebResource resource = injector.getInstance(Client.class).resource(server.getBaseUri());
		resource.addFilter(new ClientFilter() {
			@Override
			public ClientResponse handle(ClientRequest request) {
				seen.add(request.getHeaders().getFirst("Accept"));
				seen.add(request.getHeaders().getFirst("Content-Type"));
				return getNext().handle(request);
			}
		});
		// The assertions rely on this filter running before the recording one, which Jersey does
		// for the filter added last.
		resource.addFilter(new DefaultMediaTypeFilter(MediaType.APPLICATION_JSON_TYPE));
		// The GET sets neither header, so both recorded values are the default JSON type.
		assertEquals("/", resource.path("node").get(NodeInfo.class).getPath().toString());
		MultivaluedMapImpl form = new MultivaluedMapImpl();
		form.add("username", "editor");
		form.add("password", "secret");
		// The login post sets its own form Content-Type; the assertSame below shows the filter
		// kept that exact object and filled only Accept.
		assertEquals(200, resource.path("login").type(MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(ClientResponse.class, form).getStatus());
		assertEquals(MediaType.APPLICATION_JSON_TYPE, seen.get(0));
		assertEquals(MediaType.APPLICATION_JSON_TYPE, seen.get(1));
		assertEquals(MediaType.APPLICATION_JSON_TYPE, seen.get(2));
		assertSame(MediaType.APPLICATION_FORM_URLENCODED_TYPE, seen.get(3));
	}
}
