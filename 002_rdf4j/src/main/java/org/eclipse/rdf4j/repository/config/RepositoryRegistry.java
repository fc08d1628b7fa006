package org.eclipse.rdf4j.repository.config;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * The {@link RepositoryFactory}s of the program, by repository type, as listed in {@code META-INF/services}.
 */
public final class RepositoryRegistry {

	private static final RepositoryRegistry INSTANCE = new RepositoryRegistry();

	private final Map<String, RepositoryFactory> factories = new ConcurrentHashMap<>();

	private RepositoryRegistry() {
		for (RepositoryFactory factory : ServiceLoader.load(RepositoryFactory.class,
				RepositoryRegistry.class.getClassLoader())) {
			factories.putIfAbsent(factory.getRepositoryType(), factory);
		}
	}

	public static RepositoryRegistry getInstance() {
		return INSTANCE;
	}

	public Optional<RepositoryFactory> get(String repositoryType) {
		return Optional.ofNullable(repositoryType).map(factories::get);
	}

	/**
	 * Reads the configuration of the repository implementation that a node of the model describes, by the factory
	 * of its type.
	 */
	public RepositoryImplConfig parse(Model model, Resource implNode) throws RepositoryConfigException {
		String type = AbstractRepositoryImplConfig.typeOf(model, implNode);
		RepositoryFactory factory = get(type)
				.orElseThrow(() -> new RepositoryConfigException("Unsupported repository type: " + type));
		RepositoryImplConfig config = factory.getConfig();
		config.parse(model, implNode);
		return config;
	}
}
