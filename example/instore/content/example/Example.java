/*
 * Builds a Guice injector from the REST client module plus three named constants, then drives a
 * Repository in order. It logs in, makes a uniquely named Folder under the root with three Article
 * children, and sets and saves each child's title in the working locale. It then lists the
 * children and queries two of them back by title. Last, it uploads a small text file and reads it
 * back, then counts the root's children. The listing and the query read nodes that the earlier
 * saves created.
 */
package instore.content.example;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import instore.content.FileHandle;
import instore.content.FileRepository;
import instore.content.Node;
import instore.content.PropertyMap;
import instore.content.Repository;
import instore.content.Value;
import instore.content.client.ClientRestModule;
import instore.content.name.NodeName;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;
import instore.content.query.GroupCondition;
import instore.content.query.NodeResults;
import instore.content.query.PropertyCondition;
import instore.content.query.PropertyOrder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Uses the client against a running server: logs in, creates typed nodes, saves and lists them,
 * queries them and stores a file. The base URI is the first argument.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// With no argument the client targets a server on the local loopback address at port 8080.
		final String baseUri = args.length > 0 ? args[0] : "http://127.0.0.1:8080/";
		Injector injector = Guice.createInjector(new ClientRestModule(), new AbstractModule() {
			@Override
			protected void configure() {
				// The base URI has to be bound inside this anonymous module because it depends on
				// the command-line argument.
				bindConstant().annotatedWith(Names.named("base.uri")).to(baseUri);
				bindConstant().annotatedWith(Names.named("default.locale")).to("en");
				bindConstant().annotatedWith(Names.named("default.uri.authority")).to("example");
			}
		});
		Repository repository = injector.getInstance(Repository.class);
		// Login happens before any node is touched, and the returned session string is only
		// printed.
		System.out.println("Session: " + repository.login("editor", "secret"));

		NodeTypeName article = new NodeTypeName("Article");
		PropertyName title = new PropertyName("title");
		// The millisecond suffix gives the folder a different name on each run, so createNode does
		// not meet a name already under the root; null passes no secondary types.
		Node folder = repository.getRootNode().createNode(new NodeName("example-" + System.currentTimeMillis()), new NodeTypeName("Folder"), null);
		String[] titles = { "Pears", "Apples", "Plums" };
		for (String text : titles) {
			// Each child's name is its lower-cased title, so "Pears" becomes "pears".
			Node node = folder.createNode(new NodeName(text.toLowerCase()), article, null);
			// Properties are held per type and locale, so the title is written to the map for the
			// working locale, and save is called on that map once its value is set.
			PropertyMap properties = node.getContent(repository.getWorkingLocale());
			properties.setValue(title, new Value(text));
			properties.save();
		}
		for (Node child : folder.getNodes()) {
			System.out.println("Child " + child.getPath() + " (" + child.getTreeNumber() + ") titled "
					+ child.getContent(repository.getWorkingLocale()).getValue(title).getElements());
		}

		// The query runs below the folder under alias "a". The Any group is met when the Article
		// title is Pears or Plums, and rows are sorted by that title, so the rows sought are
		// Pears, then Plums.
		NodeResults<Node> results = repository.createQuery(folder.getPath(), "a")
			.addCondition(new GroupCondition.Any()
				.add(new PropertyCondition("a", article, title, "Pears"))
				.add(new PropertyCondition("a", article, title, "Plums")))
			.addOrder(new PropertyOrder("a", article, title))
			.executeNodes();
		System.out.println("Query rows: " + results.getRowCount());
		// Each row is fetched as a page of one starting at row index start, so get(0) is that row.
		for (int start = 0; start < results.getRowCount(); start++) {
			System.out.println("Page " + start + ": " + results.getRows(start, 1).get(0).getPath());
		}

		FileRepository files = injector.getInstance(FileRepository.class);
		byte[] bytes = "Hello, repository".getBytes(StandardCharsets.UTF_8);
		// The size passed is the byte length of the UTF-8 text, not its character count, and no
		// access modes are given.
		FileHandle handle = files.create(new ByteArrayInputStream(bytes), "hello.txt", "text/plain", bytes.length);
		// try-with-resources closes the stream returned for the handle after it has been read to
		// the end.
		try (InputStream in = files.get(handle)) {
			System.out.println("File " + handle.getUri() + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		System.out.println("Nodes under " + new NodePath("/") + ": " + repository.getRootNode().getNumberOfNodes());
	}
}
