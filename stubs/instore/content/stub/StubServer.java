/*
 * Stand-in for the content repository's REST server, which cannot be had here. It serves the
 * REST API that the client library calls, keeps its content in memory, and listens on 127.0.0.1.
 */
package instore.content.stub;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Properties;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;

/**
 * Starts the stand-in server on a port (0 for a free one), with the users of users.properties.
 */
public class StubServer {

	private final HttpServer server;

	public StubServer(int port) throws IOException {
		Properties users = new Properties();
		try (InputStream in = StubServer.class.getResourceAsStream("users.properties")) {
			users.load(in);
		}
		StubResource resource = new StubResource(users);
		ResourceConfig config = new DefaultResourceConfig();
		// Without this, Jersey 1 reaches for JAXB, which Java 17 lacks.
		config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
		config.getSingletons().add(resource);
		config.getSingletons().add(new JacksonJsonProvider());
		config.getContainerRequestFilters().add(resource);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ContainerFactory.createContainer(HttpHandler.class, config));
		server.start();
	}

	public URI getBaseUri() {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Stand-in REST server at " + server.getBaseUri());
	}
}
