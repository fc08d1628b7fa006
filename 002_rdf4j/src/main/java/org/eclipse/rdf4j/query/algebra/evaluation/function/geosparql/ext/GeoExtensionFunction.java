package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base class for the RDF4J custom {@code geof:} extension functions. They carry no computational logic themselves —
 * the shared machinery lives in {@link GeoSupport}. Extensions are {@link Determinism#DETERMINISTIC}: results are a
 * pure function of their arguments.
 */
@Experimental
public abstract class GeoExtensionFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

	protected void arity(Value[] args, int expected) {
		// Delegates so every subclass reports arity errors in the same form.
		FunctionArgs.arity(this, args, expected);
	}

	protected void arity(Value[] args, int min, int max) {
		FunctionArgs.arity(this, args, min, max);
	}
}
