/*
 * Wires the REST client into Guice. Repository, FileRepository and URIResolver are bound to client
 * implementations, with Repository and FileRepository bound to the keys of singletons so both
 * names give the same instance. Type converters turn bound strings into Locale and URI values,
 * such as the named base URI and default locale that ClientRepository takes when those are bound
 * as strings. The provided Client is a singleton whose Jersey components come from the injector
 * and which runs ClientFetchFilter on its requests.
 */
package instore.content.client;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matcher;
import com.google.inject.matcher.Matchers;
import com.google.inject.spi.TypeConverter;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;

import instore.content.DefaultValueFactory;
import instore.content.FileRepository;
import instore.content.Node;
import instore.content.Repository;
import instore.content.URIResolver;
import instore.content.ValueFactory;
import instore.content.client.file.ClientFileRepository;
import instore.content.client.file.ClientFileURIResolver;
import instore.content.collections.Wrapper;
import instore.content.rest.types.NodeInfo;
import instore.content.rest.types.Reference;
import instore.content.util.LocaleParser;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;

public class ClientRestModule extends AbstractModule {

	/* (non-Javadoc)
	 * @see com.google.inject.AbstractModule#configure()
	 */
	@Override
	protected void configure() {
		// The resolver returns the one injected ObjectMapper for every type, so JSON mapping goes
		// through that mapper.
		bind(ClientRestModule.ObjectMapperResolver.class);
		bind(JacksonJsonProvider.class).in(Singleton.class);

		// Turns a Reference into a Node through ClientReferenceResolver.
		bind(new TypeLiteral<Wrapper<Reference, Node>>(){})
			.to(ClientRestModule.ClientReferenceResolver.class);

		bind(ValueFactory.class).to(DefaultValueFactory.class);
		bind(FetchControls.class).in(Singleton.class);
		bind(ClientRepository.class).in(Singleton.class);
		// Bound to the key rather than the class so Repository and ClientRepository resolve to the
		// same singleton.
		bind(Repository.class).to(Key.get(ClientRepository.class));

		bind(ClientFileRepository.class).in(Singleton.class);
		bind(FileRepository.class).to(Key.get(ClientFileRepository.class));
		bind(URIResolver.class).to(Key.get(ClientFileURIResolver.class));

		this.convertToClass(Locale.class, new TypeConverter() {
			@Override
			public Object convert(String localeString, TypeLiteral<?> type) {
				return LocaleParser.parse(localeString, null);
			}}
		);

		this.convertToClass(URI.class, new TypeConverter() {
			@Override
			public Object convert(String value, TypeLiteral<?> toType) {
				try {
					return new URI(value);
				} catch (URISyntaxException e) {
					// Only the message is kept; the URISyntaxException itself is not attached as
					// the cause.
					throw new RuntimeException(e.getMessage());
				}
			}
		});
	}

	<T> void convertToClass(Class<T> cls, TypeConverter converter) {
		// Matches only the exact class, not subclasses.
		convertToClasses(Matchers.identicalTo(cls), converter);
	}

	// Applies the converter only to plain class types accepted by the matcher
	void convertToClasses(final Matcher<? super Class<?>> typeMatcher,
			TypeConverter converter) {
		convertToTypes(new AbstractMatcher<TypeLiteral<?>>() {
			@Override
			public boolean matches(TypeLiteral<?> tl) {
				Type t = tl.getType();
				// A parameterized type such as List<URI> is not a Class, so it is skipped without
				// asking the class matcher.
				if (!(t instanceof Class)) {
					return false;
				}
				return typeMatcher.matches((Class<?>) t);
			} }, converter);
	}

	@Provides
	@Singleton
	Client client(Injector injector) {
		ClientConfig config = new DefaultClientConfig();
		// Jersey asks this factory for components such as providers, so they come from the Guice
		// injector.
		IoCComponentProviderFactory factory = new ClientGuiceComponentProviderFactory(
				config, injector);
		Client client = Client.create(config, factory);
		// Added on the client, so the filter runs on requests from every resource this client
		// creates, ClientRepository's included.
		client.addFilter(injector.getInstance(ClientFetchFilter.class));
		return client;
	}

	/**
	 * Each get() builds a new Client with the same Guice-backed factory but without
	 * ClientFetchFilter.
	 */
	public static class ClientProvider implements com.google.inject.Provider<Client> {

		private final Injector injector;

		@Inject
		public ClientProvider(Injector injector) {
			this.injector = injector;
		}

		@Override
		public Client get() {
			ClientConfig config = new DefaultClientConfig();
			IoCComponentProviderFactory factory = new ClientGuiceComponentProviderFactory(config, injector);
			return Client.create(config, factory);
		}


	}

	@Provider
	@Singleton
	public static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {

		private final ObjectMapper mapper;

		@Inject
		public ObjectMapperResolver(ObjectMapper mapper) {
			this.mapper = mapper;
		}

		@Override
		public ObjectMapper getContext(Class<?> type) {
			return mapper;
		}
	}

	static class ClientReferenceResolver implements Wrapper<Reference, Node> {

		private final ClientRepository repository;

		@Inject
		public ClientReferenceResolver(ClientRepository repository) {
			this.repository = repository;
		}

		@Override
		public Node wrap(Reference ref) {
			// A NodeInfo already holds the node's data, so it is wrapped without a request; other
			// references are fetched by path, giving null when the server answers NOT_FOUND.
			if (ref instanceof NodeInfo) {
				return new ClientNode(repository, (NodeInfo)ref);
			}
			else {
				return repository.getNode(ref.getPath());
			}
		}

	}

}
