package instore.content.client;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scopes;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProvider;
import com.sun.jersey.core.spi.component.ioc.IoCComponentProviderFactory;
import com.sun.jersey.core.spi.component.ioc.IoCManagedComponentProvider;

import java.lang.reflect.Type;

import javax.ws.rs.ext.Provider;

/**
 * Lets Jersey's client take its components from a Guice injector. Each class bound in the
 * injector that carries @Provider is added to the client's configuration, and a class the injector
 * binds is handed to Jersey as the injector's instance. Jersey builds the rest itself.
 */
public class ClientGuiceComponentProviderFactory implements IoCComponentProviderFactory {

	private final Injector injector;

	public ClientGuiceComponentProviderFactory(ClientConfig config, Injector injector) {
		this.injector = injector;
		for (Key<?> key : injector.getBindings().keySet()) {
			Type type = key.getTypeLiteral().getType();
			if (type instanceof Class && ((Class<?>) type).isAnnotationPresent(Provider.class)) {
				config.getClasses().add((Class<?>) type);
			}
		}
	}

	@Override
	public IoCComponentProvider getComponentProvider(Class<?> c) {
		return getComponentProvider(null, c);
	}

	@Override
	public IoCComponentProvider getComponentProvider(ComponentContext cc, final Class<?> c) {
		final Binding<?> binding = injector.getExistingBinding(Key.get(c));
		if (binding == null) {
			return null;
		}
		return new IoCManagedComponentProvider() {
			@Override
			public Object getInstance() {
				return binding.getProvider().get();
			}

			@Override
			public ComponentScope getScope() {
				return Scopes.isSingleton(binding) ? ComponentScope.Singleton : ComponentScope.PerRequest;
			}

			@Override
			public Object getInjectableInstance(Object o) {
				return o;
			}
		};
	}
}
