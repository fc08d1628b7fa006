package org.eclipse.rdf4j.query.parser.sparql.aggregate;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The custom aggregates of several arguments of the program, by IRI. Filled once from the
 * {@link AggregateNAryFunctionFactory} implementations that {@link ServiceLoader} finds.
 */
public class CustomAggregateNAryFunctionRegistry {

	private static final class Holder {
		private static final CustomAggregateNAryFunctionRegistry INSTANCE = new CustomAggregateNAryFunctionRegistry();
	}

	private final Map<String, AggregateNAryFunctionFactory> factories = new HashMap<>();

	private CustomAggregateNAryFunctionRegistry() {
		for (AggregateNAryFunctionFactory factory : ServiceLoader.load(AggregateNAryFunctionFactory.class,
				AggregateNAryFunctionFactory.class.getClassLoader())) {
			factories.put(factory.getIri(), factory);
		}
	}

	public static CustomAggregateNAryFunctionRegistry getInstance() {
		return Holder.INSTANCE;
	}

	/** The factory registered under {@code iri}, if any. */
	public Optional<AggregateNAryFunctionFactory> get(String iri) {
		return Optional.ofNullable(factories.get(iri));
	}
}
