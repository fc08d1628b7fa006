/*
 * Decides whether a filter's condition may move past or into neighbouring operators while still
 * seeing the same bindings. A Condition wraps the filter, resolving its scope-change flag and
 * binding scope once and caching the condition's dependencies per analysis context. The
 * constructor builds the frame the condition sees at its original spot and records the
 * dependencies there. That frame is the gate argument's output facts, narrowed to the retained
 * names unless all bindings are kept. Each check computes the input context and visible output
 * facts at a candidate position. It then asks the analysis whether the stable names would keep
 * their values compared with that frame.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

final class FilterPlacementRules {
	private final Condition condition;
	private final TupleExpr gateArgument;
	private final QueryAlgebraBindingAnalysis analysis;
	private final Function<TupleExpr, Set<String>> bindingNames;
	/**
	 * Frame at the filter's original position, the reference every stability check compares
	 * against.
	 */
	private final QueryAlgebraBindingAnalysis.ReadOnlyContext filterContext;
	private final QueryAlgebraBindingAnalysis.Dependencies dependencies;

	static final class Condition {
		private final Filter filter;
		private final ValueExpr expression;
		private final boolean scopeChange;
		private final Filter.ConditionBindingScope bindingScope;
		/**
		 * Keyed by object identity, so a context that is equal but a different object is computed
		 * again.
		 */
		private final Map<QueryAlgebraBindingAnalysis.ReadOnlyContext, QueryAlgebraBindingAnalysis.Dependencies> dependencies = new IdentityHashMap<>();

		Condition(Filter filter) {
			this.filter = Objects.requireNonNull(filter);
			this.expression = filter.getCondition();
			this.scopeChange = TupleExprs.isVariableScopeChange(filter);
			this.bindingScope = FilterBindingScope.resolve(filter);
		}

		Filter filter() {
			return filter;
		}

		/**
		 * Computes the dependencies on the first request for a frame and reuses them afterwards.
		 */
		QueryAlgebraBindingAnalysis.Dependencies dependencies(QueryAlgebraBindingAnalysis analysis,
				QueryAlgebraBindingAnalysis.ReadOnlyContext frame) {
			QueryAlgebraBindingAnalysis.Dependencies cached = dependencies.get(frame);
			if (cached == null) {
				cached = analysis.dependencies(expression, frame);
				dependencies.put(frame, cached);
			}
			return cached;
		}

		/**
		 * The arguments are ignored; the answer depends only on the scope resolved at
		 * construction.
		 */
		boolean retainsAllBindings(TupleExpr gateArgument, TupleExpr candidate,
				Function<TupleExpr, Set<String>> bindingNames) {
			return bindingScope.retainsAllBindings();
		}

		Set<String> retainedBindingNames(TupleExpr candidate, Function<TupleExpr, Set<String>> bindingNames) {
			return bindingScope.bindingNames();
		}
	}

	/**
	 * Uses the filter's own argument as the gate and each node's declared binding names.
	 */
	FilterPlacementRules(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		this(new Condition(filter), filter.getArg(),
				conditionVisibility(filter, analysis).frame(), analysis, TupleExpr::getBindingNames);
	}

	FilterPlacementRules(Condition condition, TupleExpr gateArgument,
			QueryAlgebraBindingAnalysis.ReadOnlyContext conditionFrame, QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, Set<String>> bindingNames) {
		this.condition = condition;
		this.gateArgument = gateArgument;
		this.analysis = analysis;
		this.bindingNames = bindingNames;
		this.filterContext = conditionFrame;
		// Dependencies are fixed here against the original frame and reused by every later check.
		this.dependencies = condition.dependencies(analysis, conditionFrame);
	}

	/**
	 * Blocked when any evaluated element assigns a name the condition depends on, or when any
	 * evaluated element is not repeatable. For example, a condition on ?y cannot move below
	 * BIND(?x + 1 AS ?y). The condition's dependencies must also be known and stable below the
	 * extension.
	 */
	boolean canMoveThroughExtension(Extension node) {
		Set<String> names = stableNames();
		boolean overwritesDependency = node.getElements().stream()
				.filter(TupleExprs::isEvaluatedExtensionElement)
				.anyMatch(element -> names.contains(element.getName()));
		boolean repeatable = node.getElements().stream()
				.filter(TupleExprs::isEvaluatedExtensionElement)
				.allMatch(element -> AlgebraEvaluationSafety.isRepeatable(element.getExpr()));
		return !overwritesDependency && repeatable && candidateHasKnownDependencies(node.getArg());
	}

	/**
	 * Neither filter may change variable scope, and the crossed condition must be repeatable
	 * because swapping the filters changes which rows reach it.
	 */
	boolean canMoveThroughFilter(Filter crossed) {
		return !TupleExprs.isVariableScopeChange(crossed)
				&& !condition.scopeChange
				&& AlgebraEvaluationSafety.isRepeatable(crossed.getCondition())
				&& candidateHasStableBindings(crossed.getArg());
	}

	/**
	 * Only the sort keys are checked for repeatability; the moved condition itself is not examined
	 * here.
	 */
	boolean canMoveThroughOrder(Order order) {
		return order.getElements().stream().allMatch(element -> AlgebraEvaluationSafety.isRepeatable(element.getExpr()));
	}

	/**
	 * A scope-changing group that is the right child of a Join resolves to that Join; any other
	 * node is returned unchanged.
	 */
	TupleExpr scopeBoundaryTarget(TupleExpr scopedGroup) {
		if (TupleExprs.isVariableScopeChange(scopedGroup)
				&& scopedGroup.getParentNode() instanceof Join
				&& ((Join) scopedGroup.getParentNode()).getRightArg() == scopedGroup) {
			return (TupleExpr) scopedGroup.getParentNode();
		}
		return scopedGroup;
	}

	/**
	 * The sibling's facts are passed only when the sibling runs after the candidate, when the
	 * filter changes scope, or when the candidate receives its parent's input unchanged. Otherwise
	 * null is passed, and the analysis judges the candidate alone.
	 */
	boolean canMoveIntoJoinChild(TupleExpr candidate, TupleExpr sibling, boolean siblingRunsAfterCandidate) {
		QueryAlgebraBindingAnalysis.ReadOnlyContext candidateInput = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		QueryAlgebraBindingAnalysis.ReadOnlyContext siblingInput = analysis.contextAt(sibling);
		QueryAlgebraBindingAnalysis.OutputFacts candidateFacts =
				outputFactsVisibleToFilter(candidate, candidateInput);
		QueryAlgebraBindingAnalysis.OutputFacts siblingFacts = analysis.outputFacts(sibling, siblingInput);
		QueryAlgebraBindingAnalysis.OutputFacts crossedSiblingFacts =
				siblingRunsAfterCandidate || condition.scopeChange
						|| runsWithoutSiblingRow(candidate, candidateInput)
						? siblingFacts : null;
		return analysis.bindingsStableAt(stableNames(), filterContext, candidateInput,
				candidateFacts, crossedSiblingFacts);
	}

	private boolean runsWithoutSiblingRow(TupleExpr candidate,
			QueryAlgebraBindingAnalysis.ReadOnlyContext candidateInput) {
		return candidate.getParentNode() instanceof TupleExpr
				&& candidateInput.equals(analysis.contextAt((TupleExpr) candidate.getParentNode()));
	}

	/**
	 * Only the condition's repeatability matters, since each union branch evaluates its own copy.
	 */
	boolean canDistributeAcrossUnion(Union union) {
		return AlgebraEvaluationSafety.isRepeatable(condition.expression);
	}

	Filter.ConditionBindingScope conditionBindingScope() {
		return condition.bindingScope;
	}

	/**
	 * Like the join-child check but with no sibling facts.
	 */
	private boolean candidateHasStableBindings(TupleExpr candidate) {
		QueryAlgebraBindingAnalysis.ReadOnlyContext input = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		return analysis.bindingsStableAt(stableNames(), filterContext, input,
				outputFactsVisibleToFilter(candidate, input), null);
	}

	/**
	 * Both sides must have fully known outputs and must each guarantee every dependency name, so
	 * each copy of the condition sees those names bound.
	 */
	boolean canDistributeAcrossIntersection(Intersection intersection) {
		QueryAlgebraBindingAnalysis.ReadOnlyContext leftInput = analysis.contextAt(intersection.getLeftArg());
		QueryAlgebraBindingAnalysis.ReadOnlyContext rightInput = analysis.contextAt(intersection.getRightArg());
		QueryAlgebraBindingAnalysis.OutputFacts leftFacts =
				outputFactsVisibleToFilter(intersection.getLeftArg(), leftInput);
		QueryAlgebraBindingAnalysis.OutputFacts rightFacts =
				outputFactsVisibleToFilter(intersection.getRightArg(), rightInput);
		if (!leftFacts.possibleOutputsKnown() || !leftFacts.guaranteedOutputsKnown()
				|| !rightFacts.possibleOutputsKnown() || !rightFacts.guaranteedOutputsKnown()) {
			return false;
		}
		for (String name : dependencyNames()) {
			if (!guaranteedAfter(leftFacts, name) || !guaranteedAfter(rightFacts, name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Also requires every dependency name to be at least possibly bound after the candidate. For
	 * example, a condition on ?z fails at a candidate that never binds ?z.
	 */
	boolean candidateHasKnownDependencies(TupleExpr candidate) {
		QueryAlgebraBindingAnalysis.ReadOnlyContext input = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		QueryAlgebraBindingAnalysis.OutputFacts facts = outputFactsVisibleToFilter(candidate, input);
		if (!facts.possibleOutputsKnown() || !facts.guaranteedOutputsKnown()) {
			return false;
		}
		QueryAlgebraBindingAnalysis.ReadOnlyContext visible = input.withOutput(facts);
		for (String name : dependencyNames()) {
			if (!visible.maybeBoundNames().contains(name)) {
				return false;
			}
		}
		return analysis.bindingsStableAt(stableNames(), filterContext, input, facts, null);
	}

	/**
	 * A root candidate uses its own context. The right child of a Join gets the Join's input
	 * rather than the left side's output, and any other child gets what the parent passes it.
	 */
	private QueryAlgebraBindingAnalysis.ReadOnlyContext inputForScopedFilterCandidate(TupleExpr candidate) {
		QueryModelNode parent = candidate.getParentNode();
		if (parent == null) {
			return analysis.contextAt(candidate);
		}
		QueryAlgebraBindingAnalysis.ReadOnlyContext parentInput = analysis.contextAt(parent);
		if (parent instanceof Join && ((Join) parent).getRightArg() == candidate) {
			return parentInput;
		}
		return analysis.childInput(parent, candidate, parentInput);
	}

	/**
	 * Narrows the facts to the retained names unless the filter keeps every binding.
	 */
	private QueryAlgebraBindingAnalysis.OutputFacts outputFactsVisibleToFilter(TupleExpr candidate,
			QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
		QueryAlgebraBindingAnalysis.OutputFacts facts = analysis.outputFacts(candidate, input);
		return condition.retainsAllBindings(gateArgument, candidate, bindingNames)
				? facts
				: facts.only(condition.retainedBindingNames(candidate, bindingNames));
	}

	static ConditionVisibility conditionVisibility(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		return conditionVisibility(filter, analysis, TupleExpr::getBindingNames);
	}

	static ConditionVisibility conditionVisibility(Filter filter, QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, Set<String>> bindingNames) {
		return conditionVisibility(new Condition(filter), filter.getArg(), analysis.contextAt(filter), analysis,
				bindingNames);
	}

	/**
	 * The frame is the input extended by the gate argument's outputs, possibly narrowed; the
	 * record also returns the input and retained names for callers.
	 */
	static ConditionVisibility conditionVisibility(Condition condition, TupleExpr gateArgument,
			QueryAlgebraBindingAnalysis.ReadOnlyContext input,
			QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, Set<String>> bindingNames) {
		QueryAlgebraBindingAnalysis.OutputFacts facts = analysis.outputFacts(gateArgument, input);
		boolean retainAll = condition.retainsAllBindings(gateArgument, gateArgument, bindingNames);
		Set<String> retained = condition.retainedBindingNames(gateArgument, bindingNames);
		QueryAlgebraBindingAnalysis.ReadOnlyContext frame =
				input.withOutput(retainAll ? facts : facts.only(retained));
		return new ConditionVisibility(input, frame, retained, retainAll);
	}

	record ConditionVisibility(
			QueryAlgebraBindingAnalysis.ReadOnlyContext input,
			QueryAlgebraBindingAnalysis.ReadOnlyContext frame,
			Set<String> retainedBindingNames,
			boolean retainsAllBindings) {
	}

	/**
	 * The right side and any join condition must be repeatable.
	 */
	boolean leftJoinEvaluationIsRepeatable(LeftJoin leftJoin) {
		return AlgebraEvaluationSafety.isRepeatable(leftJoin.getRightArg())
				&& (!leftJoin.hasCondition()
						|| AlgebraEvaluationSafety.isRepeatable(leftJoin.getCondition()));
	}

	/**
	 * A name counts as guaranteed if the facts guarantee it as an output, or if it is retained
	 * from an input that already guaranteed it; `&&` binds tighter than `||`.
	 */
	private boolean guaranteedAfter(QueryAlgebraBindingAnalysis.OutputFacts facts, String name) {
		return facts.guaranteedOutputs().contains(name)
				|| facts.retainedInputNames().contains(name)
						&& facts.inheritedInput().guaranteedNames().contains(name);
	}

	/**
	 * Returns a fresh mutable set on each call so stableNames can add to it.
	 */
	private Set<String> dependencyNames() {
		Set<String> names = new HashSet<>(dependencies.directReferences());
		names.addAll(dependencies.correlatedInputs());
		return names;
	}

	/**
	 * Adds EXISTS locals, which must keep their values but are not required to be bound.
	 */
	Set<String> stableNames() {
		Set<String> names = dependencyNames();
		names.addAll(dependencies.existsLocals());
		return names;
	}
}
