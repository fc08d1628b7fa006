package org.eclipse.rdf4j.query.algebra.evaluation.function;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A set-returning extension function: one call yields rows of values. Implementations are listed in
 * {@code META-INF/services/org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunction} and found through
 * {@link TupleFunctionRegistry}.
 */
public interface TupleFunction {

	/** The IRI under which the function is called. */
	String getURI();

	/** The rows computed from the arguments; each row holds one value per result variable. */
	CloseableIteration<? extends List<? extends Value>> evaluate(ValueFactory valueFactory, Value... args)
			throws QueryEvaluationException;
}
