package org.eclipse.rdf4j.query.algebra.evaluation.function;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * A SPARQL extension function, called by its IRI. Implementations are listed in
 * {@code META-INF/services/org.eclipse.rdf4j.query.algebra.evaluation.function.Function} and found through
 * {@link FunctionRegistry}.
 */
public interface Function {

	/**
	 * Whether a call may be treated as a pure function of its arguments (and so be folded or reused).
	 */
	enum Determinism {
		/** The same arguments always give the same result. */
		DETERMINISTIC,
		/** The result may differ between calls with the same arguments. */
		VOLATILE
	}

	/** The IRI under which the function is called. */
	String getURI();

	/**
	 * Computes the function's value.
	 *
	 * @throws ValueExprEvaluationException on a wrong number or type of arguments
	 */
	Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException;

	/**
	 * Functions that don't declare otherwise are volatile, so they are never folded or reused.
	 */
	default Determinism getDeterminism() {
		return Determinism.VOLATILE;
	}
}
