/*
 * Walks a native LMDB physical plan during an explanation preview and records strategy decisions
 * on QueryExplanationContext. The step-level inspect sends preview results and physical plans to
 * their own explain methods. The SlotPlan and NativeBooleanFilter overloads recurse through join,
 * union, filter and wrapper children until they reach nodes that explain themselves. Every inspect
 * overload checks inspectOnce before doing any work, so a node that is reached twice is explained
 * only once. The empty, direct and runtime helpers build three decision shapes: no dispatch,
 * direct with an optional fallback, and runtime dependent.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;

/**
 * Records native-strategy candidates of a physical plan for query explanation previews.
 */
final class LmdbNativeStrategyPreview {

	private LmdbNativeStrategyPreview() {
	}

	/**
	 * True only while QueryExplanationContext is in preview mode, so callers can skip building
	 * decisions outside a preview.
	 */
	static boolean active() {
		return QueryExplanationContext.isPreview();
	}

	static void inspect(QueryEvaluationStep step) {
		if (step instanceof NativeSelectedResultPreview) {
			NativeSelectedResultPreview preview = (NativeSelectedResultPreview) step;
			// A selected-result preview is deduplicated by its previewIdentity rather than by the
			// step object, so two steps that share one identity are explained only once.
			if (QueryExplanationContext.inspectOnce(preview.previewIdentity())) {
				preview.explainSelected();
			}
		} else if (step instanceof LmdbNativePhysicalPlan && QueryExplanationContext
				.inspectOnce(step instanceof NativeGroupStep ? ((NativeGroupStep) step).previewIdentity() : step)) {
			((LmdbNativePhysicalPlan) step).explainStrategies();
		}
	}

	/**
	 * The target argument is not passed on; only the decision reaches the context.
	 */
	static void record(TupleExpr target, StrategyDecision decision) {
		QueryExplanationContext.record(decision);
	}

	static void empty(String point, String reason) {
		// The decision has no candidates and no chosen or fallback strategy, and its timestamp is
		// the current wall-clock millisecond.
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "no dispatch", null, null, reason,
				List.of()));
	}

	static void direct(String point, String tag, String reason, String fallback) {
		List<StrategyDecision.Candidate> candidates = new ArrayList<>();
		// The chosen tag takes rank 1, and a non-null fallback joins it as rank 2 and is also
		// named as the decision's fallback.
		candidates.add(new StrategyDecision.Candidate(tag, 1, true, "Would select now", null, reason));
		if (fallback != null) {
			candidates.add(new StrategyDecision.Candidate(fallback, 2, true, "Fallback", null,
					"Used if the direct strategy cannot bind at execution time"));
		}
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "direct", tag, fallback, reason,
				candidates));
	}

	static void runtime(String point, List<String> strategies, String condition) {
		List<StrategyDecision.Candidate> candidates = new ArrayList<>();
		for (String strategy : strategies) {
			// Each strategy gets a null rank and a null selection flag, since which one runs is
			// known only at execution, and all candidates share the same condition text.
			candidates.add(new StrategyDecision.Candidate(strategy, null, null, "Runtime dependent", null, condition));
		}
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "runtime dependent", null, null,
				condition, candidates));
	}

	static void inspect(SlotPlan plan) {
		// If a plan is reached again, nothing more is done for it, so shared subplans are not
		// explained twice.
		if (!QueryExplanationContext.inspectOnce(plan)) {
			return;
		}
		if (plan instanceof NativeGraphPlan) {
			((NativeGraphPlan) plan).explainStrategies();
		} else if (plan instanceof NativeLogicalResultTransferPlan) {
			// Transfer plans report no strategy of their own; only their input is inspected.
			inspect(((NativeLogicalResultTransferPlan) plan).input);
		} else if (plan instanceof NativeSubqueryPlan) {
			((NativeSubqueryPlan) plan).explainStrategies();
		} else if (plan instanceof NativeKeyedSubqueryJoinPlan) {
			NativeKeyedSubqueryJoinPlan keyed = (NativeKeyedSubqueryJoinPlan) plan;
			inspect(keyed.probe);
			inspect(keyed.subPlan);
		} else if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) plan;
			for (SlotPlan child : join.children) {
				inspect(child);
			}
			// Filters attached to the multi-join are walked through the NativeBooleanFilter
			// overload after the children.
			for (MaskedFilter filter : join.filters) {
				inspect(filter.filter);
			}
		} else if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			inspect(join.left);
			inspect(join.right);
		} else if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan join = (LeftJoinPlan) plan;
			inspect(join.left);
			inspect(join.right);
		} else if (plan instanceof LateralPlan) {
			LateralPlan join = (LateralPlan) plan;
			inspect(join.left);
			// The right side is inspected inside a runtime condition, because its bindings exist
			// only per outer row.
			QueryExplanationContext.withRuntimeCondition("Outer LATERAL row bindings are required",
					() -> inspect(join.right));
		} else if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			inspect(union.left);
			inspect(union.right);
		} else if (plan instanceof OrderedUnionPlan) {
			OrderedUnionPlan union = (OrderedUnionPlan) plan;
			inspect(union.left);
			inspect(union.right);
		} else if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			inspect(minus.left);
			inspect(minus.right);
		} else if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			inspect(filter.arg);
			inspect(filter.filter);
		} else if (plan instanceof ExtensionPlan) {
			inspect(((ExtensionPlan) plan).arg);
		} else if (plan instanceof EntryBindingCompatibilityPlan) {
			inspect(((EntryBindingCompatibilityPlan) plan).arg);
		} else if (plan instanceof MergeOrderedJoinPlan) {
			inspect(((MergeOrderedJoinPlan) plan).join);
		} else if (plan instanceof DrainGuardPlan) {
			DrainGuardPlan guard = (DrainGuardPlan) plan;
			inspect(guard.delegate);
			// Both the delegate and the drained plan are inspected, since either may run.
			inspect(guard.drained);
		}
	}

	/**
	 * Mirrors the SlotPlan walk for boolean filters: wrappers forward to their delegates, and
	 * EXISTS reaches back into a SlotPlan.
	 */
	static void inspect(NativeBooleanFilter filter) {
		if (!QueryExplanationContext.inspectOnce(filter)) {
			return;
		}
		if (filter instanceof ExistsFilter) {
			inspect(((ExistsFilter) filter).subPlan);
		} else if (filter instanceof RecordingNativeBooleanFilter) {
			inspect(((RecordingNativeBooleanFilter) filter).delegate);
		} else if (filter instanceof NegatedNativeBooleanFilter) {
			inspect(((NegatedNativeBooleanFilter) filter).delegate);
		} else if (filter instanceof BooleanCombinationFilter) {
			BooleanCombinationFilter combined = (BooleanCombinationFilter) filter;
			inspect(combined.left);
			inspect(combined.right);
		} else if (filter instanceof NativeConstantFalseWhenUnboundFilter) {
			inspect(((NativeConstantFalseWhenUnboundFilter) filter).fallback);
		} else {
			// Filters of any type not matched above explain their own strategies directly.
			filter.explainStrategies();
		}
	}
}
