package org.eclipse.rdf4j.query.algebra.evaluation.function.window;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * Placeholder for window function URIs and for the markers that only appear <em>inside</em> a window function
 * call, such as the frame ({@code winf:rows}/{@code winf:range}), spec
 * ({@code winf:partitionBy}/{@code winf:orderBy}), or ordering ({@code winf:asc}/{@code winf:desc}) markers.
 * Evaluating one of these as an ordinary function always fails with an explanatory error.
 */
@Experimental
public abstract class WindowFunctionPlaceholder implements Function {

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		// The arguments are ignored. The subclass URI appears twice, so each placeholder names
		// itself in the error.
		throw new ValueExprEvaluationException(getURI()
				+ " is a window function (or window specification marker); it can only be used in SELECT expressions, e.g. SELECT ("
				+ getURI() + "(...) AS ?x), and markers only inside a window function call");
	}

	@Override
	public Determinism getDeterminism() {
		// Reported as volatile so the call is not treated as a repeatable, pure function of its
		// arguments.
		return Determinism.VOLATILE;
	}
}
