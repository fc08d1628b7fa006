package org.eclipse.rdf4j.query.algebra.evaluation.function;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The set-returning extension functions of the program, by IRI. Filled once from the {@link TupleFunction}
 * implementations that {@link ServiceLoader} finds.
 */
public class TupleFunctionRegistry {

	private static final class Holder {
		private static final TupleFunctionRegistry INSTANCE = new TupleFunctionRegistry();
	}

	private final Map<String, TupleFunction> functions = new HashMap<>();

	private TupleFunctionRegistry() {
		for (TupleFunction function : ServiceLoader.load(TupleFunction.class,
				TupleFunction.class.getClassLoader())) {
			functions.put(function.getURI(), function);
		}
	}

	public static TupleFunctionRegistry getInstance() {
		return Holder.INSTANCE;
	}

	/** The tuple function registered under {@code uri}, if any. */
	public Optional<TupleFunction> get(String uri) {
		return Optional.ofNullable(functions.get(uri));
	}
}
