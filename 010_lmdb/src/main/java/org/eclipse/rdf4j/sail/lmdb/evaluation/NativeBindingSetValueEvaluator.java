package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.BindingSet;

/** Evaluates a scalar expression against a binding set. */
@FunctionalInterface
interface NativeBindingSetValueEvaluator {

	NativeValueOutcome evaluate(BindingSet bindings);

	/**
	 * The default ignores the context. Evaluators that need the evaluation source override this.
	 */
	default NativeValueOutcome evaluate(BindingSet bindings, NativeExecutionContext executionContext) {
		return evaluate(bindings);
	}
}
