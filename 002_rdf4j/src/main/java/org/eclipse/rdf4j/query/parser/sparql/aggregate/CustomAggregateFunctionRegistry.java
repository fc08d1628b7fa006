package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The one-argument custom aggregates of the program, by IRI. Filled once from the {@link AggregateFunctionFactory}
 * implementations that {@link ServiceLoader} finds.
 */
public class CustomAggregateFunctionRegistry {

	private static final class Holder {
		private static final CustomAggregateFunctionRegistry INSTANCE = new CustomAggregateFunctionRegistry();
	}

	private final Map<String, AggregateFunctionFactory> factories = new HashMap<>();

	private CustomAggregateFunctionRegistry() {
		for (AggregateFunctionFactory factory : ServiceLoader.load(AggregateFunctionFactory.class,
				AggregateFunctionFactory.class.getClassLoader())) {
			factories.put(factory.getIri(), factory);
		}
	}

	public static CustomAggregateFunctionRegistry getInstance() {
		return Holder.INSTANCE;
	}

	/** The factory registered under {@code iri}, if any. */
	public Optional<AggregateFunctionFactory> get(String iri) {
		return Optional.ofNullable(factories.get(iri));
	}
}
