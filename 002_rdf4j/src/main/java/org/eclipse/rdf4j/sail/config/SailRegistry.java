package org.eclipse.rdf4j.sail.config;

import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Resource;

/**
 * The {@link SailFactory}s of the program, by store type, as listed in {@code META-INF/services}.
 */
public final class SailRegistry {

	private static final SailRegistry INSTANCE = new SailRegistry();

	private final Map<String, SailFactory> factories = new ConcurrentHashMap<>();

	private SailRegistry() {
		for (SailFactory factory : ServiceLoader.load(SailFactory.class, SailRegistry.class.getClassLoader())) {
			factories.putIfAbsent(factory.getSailType(), factory);
		}
	}

	public static SailRegistry getInstance() {
		return INSTANCE;
	}

	public Optional<SailFactory> get(String sailType) {
		return Optional.ofNullable(sailType).map(factories::get);
	}

	/**
	 * Reads the configuration of the store that a node of the model describes, by the factory of its type.
	 */
	public SailImplConfig parse(Model model, Resource implNode) throws SailConfigException {
		String type = AbstractSailImplConfig.typeOf(model, implNode);
		SailFactory factory = get(type)
				.orElseThrow(() -> new SailConfigException("Unsupported Sail type: " + type));
		SailImplConfig config = factory.getConfig();
		config.parse(model, implNode);
		return config;
	}
}
