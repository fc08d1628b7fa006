/*
 * Wraps a precompiled generic step as a whole-query root. Each evaluate call logs the fallback
 * reason and then delegates unchanged. Explain and physical-plan output report the same reason.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * A whole-query root that evaluates a subplan via the generic path and logs a direct, visible reason for doing so.
 */
@Experimental
final class GenericRootPlan implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	private final QueryEvaluationStep generic;
	private final String reason;
	private final TupleExpr originalExpr;

	GenericRootPlan(QueryEvaluationStep generic, String reason) {
		// Without an expression, logging receives a null expression.
		this(generic, reason, null);
	}

	GenericRootPlan(QueryEvaluationStep generic, String reason, TupleExpr originalExpr) {
		this.originalExpr = originalExpr;
		this.generic = generic;
		this.reason = reason;
	}

	String reason() {
		return reason;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		LmdbNativeStrategyArbiter.logDirect(originalExpr, "generic dispatch", "genericFallback", reason);
		return generic.evaluate(bindings);
	}

	@Override
	public void explainStrategies() {
		// Previews the same reason without an expression.
		LmdbNativeStrategyPreview.direct("generic dispatch", "genericFallback", reason, null);
	}

	@Override
	public String nativePhysicalPlan() {
		return "GenericRootPlan(reason=" + reason + ")";
	}
}
