/*
 * Records, for a query explanation preview, which native LMDB evaluation strategy each dispatch
 * point would pick and why every other catalogued strategy is declined, not needed or unavailable.
 * The inspect overloads walk an evaluation step, a slot plan tree and its boolean filters
 * recursively. Each node passes through QueryExplanationContext.inspectOnce first, so a node
 * reached again is not re-explained. Leaf plans and filters report through their own
 * explainStrategies. The empty, direct and runtime helpers build a StrategyDecision with one
 * candidate per catalog name and hand it to the context. unavailableReason supplies decline text.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.explanation.QueryExplanationContext;
import org.eclipse.rdf4j.query.explanation.StrategyDecision;

/**
 * Strategy explanation used while a query explanation preview is active.
 *
 * <p>
 * Walks captured plans and filters once each, and records the strategy decisions and the reasons why other strategies
 * were declined or are unavailable.
 */
final class LmdbNativeStrategyPreview {

	private LmdbNativeStrategyPreview() {
	}

	/**
	 * Preview mode is read from QueryExplanationContext on each call, so callers check it before
	 * building any explanation.
	 */
	static boolean active() {
		return QueryExplanationContext.isPreview();
	}

	/**
	 * A selected-result preview is keyed by its previewIdentity rather than by the step object, so
	 * repeated wrappers of the same selected result explain it only once.
	 */
	static void inspect(QueryEvaluationStep step) {
		if (step instanceof NativeSelectedResultPreview selected) {
			if (QueryExplanationContext.inspectOnce(selected.previewIdentity())) {
				selected.explainSelected();
			}
		} else if (step instanceof LmdbNativePhysicalPlan physical && QueryExplanationContext
				.inspectOnce(step instanceof NativeGroupStep group ? group.previewIdentity() : step)) {
			physical.explainStrategies();
		}
	}

	static void record(TupleExpr target, StrategyDecision decision) {
		QueryExplanationContext.record(decision);
	}

	/**
	 * Used when a dispatch point does nothing. Every catalog name becomes a candidate with no
	 * rank, the flag false, status "Not needed" and the caller's reason, and the decision names
	 * neither a selected nor a fallback strategy.
	 */
	static void empty(String point, String reason) {
		List<StrategyDecision.Candidate> candidates = LmdbNativeStrategyCatalog.names()
				.stream()
				.map(tag -> new StrategyDecision.Candidate(tag, null, false, "Not needed", reason, null))
				.toList();
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "no dispatch", null, null,
				reason, candidates));
	}

	/**
	 * The chosen tag is ranked 1 and marked "Would select now". A non-null fallback is ranked 2
	 * with a fixed explanation. Every remaining catalog name is declined.
	 */
	static void direct(String point, String tag, String reason, String fallback) {
		List<StrategyDecision.Candidate> candidates = new ArrayList<>();
		candidates.add(new StrategyDecision.Candidate(tag, 1, true, "Would select now", null, reason));
		if (fallback != null) {
			candidates.add(new StrategyDecision.Candidate(fallback, 2, true, "Fallback", null,
					"Used if the direct strategy cannot bind at execution time"));
		}
		// Both tag and fallback are skipped. With fallback null, equals(null) is false, so nothing
		// extra is skipped. A site-specific reason wins. Otherwise the text is built, for example
		// tag "wcoj" and reason "cyclic core" give "This direct dispatch requires wcoj: cyclic
		// core".
		for (String name : LmdbNativeStrategyCatalog.names()) {
			if (!name.equals(tag) && !name.equals(fallback)) {
				String requirement = LmdbNativeStrategyCatalog.otherSiteReason(name, point);
				candidates.add(new StrategyDecision.Candidate(name, null, false, "Declined",
						requirement != null ? requirement
								: "This direct dispatch requires " + tag + ": " + reason,
						null));
			}
		}
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "direct", tag, fallback,
				reason, candidates));
	}

	/**
	 * Each listed strategy gets a null flag instead of true or false, because the choice is
	 * settled only at execution time under the given condition. Every catalog name not listed is
	 * declined with the same fixed type-matrix message.
	 */
	static void runtime(String point, List<String> strategies, String condition) {
		List<StrategyDecision.Candidate> candidates = new ArrayList<>();
		for (String strategy : strategies) {
			candidates.add(new StrategyDecision.Candidate(strategy, null, null, "Runtime dependent", null,
					condition));
		}
		for (String name : LmdbNativeStrategyCatalog.names()) {
			if (!strategies.contains(name)) {
				candidates.add(new StrategyDecision.Candidate(name, null, false, "Declined",
						"This decision selects the type-matrix morsel traversal", null));
			}
		}
		record(null, new StrategyDecision(point, System.currentTimeMillis(), "runtime dependent", null, null,
				condition, candidates));
	}

	/**
	 * Nodes that have their own strategy choices call explainStrategies. Wrapper and composite
	 * nodes recurse into each child, and a multi-join also recurses into the filter of each masked
	 * filter. A plan type not matched here records nothing. A node already seen by inspectOnce
	 * returns at once, children included.
	 */
	static void inspect(SlotPlan plan) {
		if (!QueryExplanationContext.inspectOnce(plan)) {
			return;
		}
		if (plan instanceof NativeGraphPlan graph) {
			graph.explainStrategies();
		} else if (plan instanceof NativeLogicalResultTransferPlan transfer) {
			inspect(transfer.input);
		} else if (plan instanceof NativeSubqueryPlan subquery) {
			subquery.explainStrategies();
		} else if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				inspect(child);
			}
			for (MaskedFilter filter : join.filters) {
				inspect(filter.filter);
			}
		} else if (plan instanceof JoinPlan plainJoin) {
			inspect(plainJoin.left);
			inspect(plainJoin.right);
		} else if (plan instanceof LeftJoinPlan leftJoin) {
			inspect(leftJoin.left);
			inspect(leftJoin.right);
		} else if (plan instanceof LateralPlan lateral) {
			inspect(lateral.left);
			// The right side is inspected inside withRuntimeCondition because its evaluation
			// depends on the outer LATERAL row bindings. The left side is inspected first, without
			// that condition.
			QueryExplanationContext.withRuntimeCondition(
					"Outer LATERAL row bindings are required", () -> inspect(lateral.right));
		} else if (plan instanceof UnionPlan union) {
			inspect(union.left);
			inspect(union.right);
		} else if (plan instanceof OrderedUnionPlan orderedUnion) {
			inspect(orderedUnion.left);
			inspect(orderedUnion.right);
		} else if (plan instanceof MinusPlan minus) {
			inspect(minus.left);
			inspect(minus.right);
		} else if (plan instanceof FilterPlan filter) {
			inspect(filter.arg);
			inspect(filter.filter);
		} else if (plan instanceof ExtensionPlan extension) {
			inspect(extension.arg);
		} else if (plan instanceof EntryBindingCompatibilityPlan entry) {
			inspect(entry.arg);
		} else if (plan instanceof MergeOrderedJoinPlan merge) {
			inspect(merge.join);
		} else if (plan instanceof DrainGuardPlan guard) {
			inspect(guard.delegate);
			inspect(guard.drained);
		}
	}

	/**
	 * Wrapper filters are unwrapped down to their delegates, and an EXISTS filter goes back into
	 * the slot-plan walk through its subplan. Only a filter that matches none of these wrapper
	 * types reports through explainStrategies.
	 */
	static void inspect(NativeBooleanFilter filter) {
		if (!QueryExplanationContext.inspectOnce(filter)) {
			return;
		}
		if (filter instanceof ExistsFilter exists) {
			inspect(exists.subPlan);
		} else if (filter instanceof RecordingNativeBooleanFilter recording) {
			inspect(recording.delegate);
		} else if (filter instanceof NegatedNativeBooleanFilter negated) {
			inspect(negated.delegate);
		} else if (filter instanceof BooleanCombinationFilter combined) {
			inspect(combined.left);
			inspect(combined.right);
		} else if (filter instanceof NativeConstantFalseWhenUnboundFilter guarded) {
			inspect(guarded.fallback);
		} else {
			filter.explainStrategies();
		}
	}

	/**
	 * The checks run in a fixed order: first a reason specific to another dispatch site, then
	 * feature switches, and last a fixed shape reason per tag. A disabled switch therefore hides
	 * the shape reason.
	 */
	static String unavailableReason(String tag, String point) {
		String otherSite = LmdbNativeStrategyCatalog.otherSiteReason(tag, point);
		if (otherSite != null) {
			return otherSite;
		}
		// Tag names drive these tests. "irKernelInterpreted" fails the interpreter check.
		// "irAggregateParallel" starts with "ir" without "Interpreted", so it fails the compiled
		// check when code generation is off. "janinoAggregate" is matched by name.
		if (tag.contains("Interpreted") && !LmdbNativeKernelInterpreter.enabled()) {
			return "Interpreted kernels are disabled";
		}
		if (((tag.startsWith("ir") && !tag.contains("Interpreted")) || tag.equals("janinoAggregate"))
				&& !LmdbNativeJaninoCodegen.enabled()) {
			return "Compiled kernels are disabled";
		}
		if ((tag.equals("packedFtree") || tag.equals("packedFtreeAggregate")) && !LmdbNativePackedFtree.enabled()) {
			return "Packed f-tree execution is disabled";
		}
		if ((tag.equals("parallelPipelines") || tag.equals("parallelAggregation"))
				&& !LmdbNativeParallelPipelines.enabled()) {
			return "Parallel pipelines are disabled";
		}
		if (tag.equals("batch") && !NativeBatch.enabled()) {
			return "Batch execution is disabled";
		}
		// Reached only when no switch above disabled the tag. Any tag not listed falls to the
		// default, which names the dispatch point.
		return switch (tag) {
			case "janinoAggregate" -> "The compiled input is not a multi-pattern join supported by this strategy";
			case "prefixRun" -> "No prefix-run plan over an unbound leading pattern";
			case "prefixRunGroups" -> "No aggregate prefix-run plan over an unbound leading pattern";
			case "orderedDistinct" -> "No unsorted DISTINCT input with an ordered deduplication plan";
			case "orderedDistinctGroups" -> "No replay-safe aggregate with an ordered DISTINCT input";
			case "orderedSinglePatternGroups" -> "No replay-safe, ordered aggregate over a single pattern";
			// wcoj has no switch check above, so its switch is read here and decides between the
			// shape reason and the disabled reason.
			case "wcoj" -> LmdbNativeLeapfrogJoin.enabled()
					? "No compatible cyclic join with all existential patterns in its cyclic core"
					: "Worst-case-optimal joins are disabled";
			case "factorizedRows", "packedFtree", "packedFtreeAggregate" ->
				"The compiled input is not a multi-pattern join supported by this strategy";
			case "factorizedTail" -> "No separable aggregate tail retaining the group and aggregate variables";
			case "typeMatrix" ->
				"No type-matrix aggregate recognized, or incoming bindings prevent type-matrix execution";
			case "adjacencyAggregate" ->
				"No adjacency aggregate matching the group keys, aggregates and incoming bindings";
			case "existsIntersection" -> "No aggregate over a recognized EXISTS intersection";
			case "wildcardPredicateBatch", "wildcardPredicateReduced" -> "No supported wildcard-predicate batch shape";
			case "parallelAggregation" ->
				"The compiled input is not a multi-pattern join supported by this strategy";
			case "orderedFactorizedSort" ->
				"Requires an unbounded ORDER BY without DISTINCT or computed sort values";
			case "orderedFactorizedTopK" ->
				"Requires a bounded ORDER BY without DISTINCT or computed sort values";
			case "orderedTopK", "orderedFullSort" ->
				"General sorting is the fallback after ordered specialists decline";
			case "irKernel", "irKernelInterpreted" -> "The compiled row terminal uses a specialized wildcard route";
			case "irKernelParallel", "irKernelParallelInterpreted" ->
				"The compiled row terminal uses a specialized wildcard route";
			case "irKernelDistinct", "irKernelDistinctInterpreted", "irKernelDistinctParallel",
					"irKernelDistinctParallelInterpreted" ->
				"Requires a DISTINCT terminal with projected slots and a fusible input";
			case "irKernelWildcard", "irKernelWildcardInterpreted", "irAggregateWildcard",
					"irAggregateWildcardInterpreted" -> "Requires a supported wildcard-predicate terminal";
			case "irAggregateNodeDomainIntersection", "irAggregateNodeDomainIntersectionInterpreted" ->
				"Requires a recognized node-domain intersection aggregate";
			case "irAggregateTypeMatrix", "irAggregateTypeMatrixInterpreted", "irAggregateTypeMatrixParallel",
					"irAggregateTypeMatrixParallelInterpreted" ->
				"Requires a recognized type-matrix aggregate terminal";
			case "irAggregate", "irAggregateInterpreted", "irAggregateParallel", "irAggregateParallelInterpreted" ->
				"This aggregate dispatch uses a specialized terminal or an algorithmic specialist";
			default -> "This strategy is not offered at " + point;
		};
	}
}
