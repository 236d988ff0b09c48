/*
 * Tests of client behaviour that need no server: array splicing, file URI resolving, fetch control
 * lists, and how ClientRestModule reads its locale and base URI. The injector helper here is also
 * the one ClientJobsTest builds all its clients with.
 */
package instore.content.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.AbstractModule;
import com.google.inject.CreationException;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.name.Names;

import instore.content.FileRepository;
import instore.content.Repository;
import instore.content.URIResolver;
import instore.content.client.file.ClientFileURIResolver;
import instore.content.name.NodeTypeName;
import instore.content.rest.FetchControl;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;

/**
 * The client's own rules that need no server.
 */
public class ClientRulesTest {

	/**
	 * Combines ClientRestModule with three named constants: the base URI, the default locale and
	 * the default URI authority for files.
	 */
	static Injector injector(final String baseUri, final String locale) {
		return Guice.createInjector(new ClientRestModule(), new AbstractModule() {
			@Override
			protected void configure() {
				bindConstant().annotatedWith(Names.named("base.uri")).to(baseUri);
				bindConstant().annotatedWith(Names.named("default.locale")).to(locale);
				bindConstant().annotatedWith(Names.named("default.uri.authority")).to("files.test");
			}
		});
	}

	@Test
	public void spliceInsertsRemovesAndReplacesIntoANewArray() {
		String[] abc = { "a", "b", "c" };
		// Removes count elements at the index and inserts the items there: dropping b at 1 and
		// adding x, y gives a, x, y, c. An index equal to the length appends.
		assertArrayEquals(new String[] { "a", "x", "y", "c" }, ClientNode.splice(abc, 1, 1, "x", "y"));
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, ClientNode.splice(abc, 3, 0, "d"));
		assertArrayEquals(new String[] { "b", "c" }, ClientNode.splice(abc, 0, 1));
		// The input array is unchanged after all three calls, so each result is a new array.
		assertArrayEquals(new String[] { "a", "b", "c" }, abc);
	}

	@Test
	public void fileURIsResolveAndDecodeWithEachResolversOwnAuthority() throws Exception {
		ClientFileURIResolver resolver = new ClientFileURIResolver("files.test");
		assertEquals(URI.create("qcms://files.test/file/abc"), resolver.resolve("abc"));
		// decode takes the id from the path whatever the authority, so a URI with another
		// authority still decodes.
		assertEquals("abc", resolver.decode(URI.create("qcms://other/file/abc")));

		Injector injector = injector("http://127.0.0.1:1/", "en");
		URIResolver fileResolver = injector.getInstance(FileRepository.class).getUriResolver();
		URIResolver plainResolver = injector.getInstance(URIResolver.class);
		// The file repository's resolver uses the default.uri.authority constant, while the plain
		// URIResolver binding gives URIs with no authority.
		assertEquals(URI.create("qcms://files.test/file/x"), fileResolver.resolve("x"));
		assertEquals(null, plainResolver.resolve("x").getAuthority());
	}

	@Test
	public void fetchControlsKeepOrderAndConfigureStartsAnew() {
		FetchControls controls = injector("http://127.0.0.1:1/", "en").getInstance(FetchControls.class);
		assertEquals(0, controls.toArray().length);
		controls.configure().fetch(new NodeTypeName("A")).fetch(new NodeTypeName("B"), Locale.FRENCH);
		FetchControl[] fetched = controls.toArray();
		// configure starts a new list: the array taken before it still holds A and B@fr, while the
		// list now holds only C.
		controls.configure().fetch(new NodeTypeName("C"));
		assertEquals("[A, B@fr]", Arrays.toString(fetched));
		assertEquals("[C]", Arrays.toString(controls.toArray()));
	}

	@Test
	public void moduleTurnsTheLocaleAndRefusesABadBaseUri() {
		Repository repository = injector("http://127.0.0.1:1/", "en-GB").getInstance(Repository.class);
		// en-GB and en_GB both become Locale.UK through the default.locale constant.
		assertEquals(Locale.UK, repository.getWorkingLocale());
		assertEquals(Locale.UK, injector("http://127.0.0.1:1/", "en_GB").getInstance(Repository.class).getWorkingLocale());
		try {
			// The space in the host makes the base URI invalid, and this surfaces while the
			// injector is created, as a CreationException that carries the URI parser's message.
			injector("http://bad host/", "en");
			fail();
		} catch (CreationException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Illegal character in authority"));
		}
	}
}
