package org.eclipse.rdf4j.query.algebra.evaluation.function;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

/**
 * The extension functions of the program, by IRI. Filled once from the {@link Function} implementations that
 * {@link ServiceLoader} finds.
 */
public class FunctionRegistry {

	private static final class Holder {
		private static final FunctionRegistry INSTANCE = new FunctionRegistry();
	}

	private final Map<String, Function> functions = new HashMap<>();

	private FunctionRegistry() {
		for (Function function : ServiceLoader.load(Function.class, Function.class.getClassLoader())) {
			functions.put(function.getURI(), function);
		}
	}

	public static FunctionRegistry getInstance() {
		return Holder.INSTANCE;
	}

	/** The function registered under {@code uri}, if any. */
	public Optional<Function> get(String uri) {
		return Optional.ofNullable(functions.get(uri));
	}
}
