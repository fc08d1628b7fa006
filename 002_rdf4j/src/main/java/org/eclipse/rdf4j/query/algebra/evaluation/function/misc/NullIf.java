/*
 * Takes exactly two values and signals "no value" by throwing ValueExprEvaluationException when
 * they compare equal, otherwise hands back the first argument unchanged.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.misc;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.MISCF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;

/**
 * miscf:nullIf - returns unbound if the arguments are equal, otherwise returns the first argument.
 */
@Experimental
public class NullIf implements Function {

	@Override
	public String getURI() {
		return MISCF.nullIf.stringValue();
	}

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

	@Override
	public Value evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		FunctionArgs.arity(this, args, 2);
		// Null inputs are rejected before any comparison, so an unbound argument never lets the
		// first argument through.
		if (args[0] == null || args[1] == null) {
			throw new ValueExprEvaluationException("Unbound argument for " + getURI());
		}
		boolean equal;
		// compareEQ throws for values it cannot compare; the fallback uses Value.equals, so such a
		// pair counts as equal only when both are the same term.
		try {
			// compare as RDF values
			equal = QueryEvaluationUtil.compareEQ(args[0], args[1]);
		} catch (ValueExprEvaluationException e) {
			// incomparable values (e.g. unrelated datatypes): fall back to term equality
			equal = args[0].equals(args[1]);
		}
		// Equality is reported by throwing rather than returning null.
		if (equal) {
			throw new ValueExprEvaluationException("nullIf arguments are equal");
		}
		return args[0];
	}
}
