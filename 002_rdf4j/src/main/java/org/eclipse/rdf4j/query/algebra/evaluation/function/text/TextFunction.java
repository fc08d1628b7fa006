package org.eclipse.rdf4j.query.algebra.evaluation.function.text;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

/**
 * Base class of the deterministic text functions, which take string literal arguments.
 */
@Experimental
public abstract class TextFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		// None of the subclasses keep state, so results depend only on the arguments.
		return Determinism.DETERMINISTIC;
	}

	/** The code points of the lexical form of a string literal argument (string-arg type checking applies). */
	protected int[] codePoints(final Value arg) {
		// Non-string literals and non-literals are type errors. Each call returns a new array,
		// which ILike then folds in place.
		return FunctionArgs.string(this, arg).codePoints().toArray();
	}
}
