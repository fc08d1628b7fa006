package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * Root-only generic adapter: the whole query body is evaluated through a generic {@link QueryEvaluationStep} instead
 * of a native plan, and the reason for the fallback is reported.
 */
@Experimental
final class GenericRootPlan implements QueryEvaluationStep, LmdbNativePhysicalPlan {

	private final QueryEvaluationStep generic;
	private final String reason;
	/**
	 * May be null; it is used only for the log line written on each evaluation.
	 */
	private final TupleExpr originalExpr;

	GenericRootPlan(QueryEvaluationStep generic, String reason) {
		this(generic, reason, null);
	}

	/**
	 * @param originalExpr the original body this root stands for, passed to the log line this plan emits; may be
	 *                     {@code null}
	 */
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
		// The fallback is logged on every evaluation, before control passes to the generic step.
		LmdbNativeDispatchLoop.logDirect(originalExpr, "generic dispatch", "genericFallback", reason);
		return generic.evaluate(bindings);
	}

	@Override
	public void explainStrategies() {
		// The preview has no expression to report, so it passes null.
		LmdbNativeStrategyPreview.direct("generic dispatch", "genericFallback", reason, null);
	}

	@Override
	public String nativePhysicalPlan() {
		// Backed by generic evaluation, so it reports the fallback reason rather than a native plan.
		return "GenericRootPlan(reason=" + reason + ")";
	}
}
