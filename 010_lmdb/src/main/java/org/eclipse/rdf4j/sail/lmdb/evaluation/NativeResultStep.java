package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * Internal contract for evaluation steps which can expose their rows in the native physical representation.
 */
interface NativeResultStep extends QueryEvaluationStep {
	NativeResultCursor evaluateNative(BindingSet bindings);

	/**
	 * By default no physical result or plan is offered.
	 */
	default boolean requiresPhysicalResults() {
		return false;
	}

	default NativePhysicalResultPlan physicalPlan(BindingSet bindings) {
		return null;
	}
}
