/*
 * Decides whether a filter's condition may be moved past, into or across other algebra operators
 * (extensions, filters, orders, join children, unions, intersections, left joins) while it still
 * sees the same bindings. An instance is built for one filter: its condition is wrapped in a
 * Condition, the frame the condition sees is derived from the filter's argument, and the
 * condition's dependencies are resolved once in that frame. Each check then compares those
 * dependency names with QueryAlgebraBindingAnalysis output facts at the candidate position, cut
 * down to the names the filter's binding scope retains. Condition caches dependencies and derived
 * name sets, so repeated checks reuse them.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

final class FilterPlacementRules {

	/**
	 * Holds one filter's condition and lazily computed analysis results about it; caches are
	 * filled on first request and then reused.
	 */
	static final class Condition {

		private final Filter filter;
		private final ValueExpr expression;
		private final boolean scopeChange;
		private final Filter.ConditionBindingScope bindingScope;
		/**
		 * Keyed by object identity, so two distinct frames that are equal still get separate
		 * entries.
		 */
		private final Map<QueryAlgebraBindingAnalysis.ReadOnlyContext, QueryAlgebraBindingAnalysis.Dependencies> dependencies = new IdentityHashMap<>();
		/**
		 * Boxed so that null means the expression has not been scanned yet.
		 */
		private Boolean subqueryFree;
		private QueryAlgebraBindingAnalysis.Dependencies frameIndependent;
		/**
		 * Caches name sets for only the most recent Dependencies object, matched by reference.
		 */
		private DependencyNames names;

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
		 * Once a subquery-free result is stored in frameIndependent, every later call returns it
		 * whatever frame is passed.
		 */
		QueryAlgebraBindingAnalysis.Dependencies dependencies(QueryAlgebraBindingAnalysis analysis,
				QueryAlgebraBindingAnalysis.ReadOnlyContext frame) {
			if (frameIndependent != null) {
				return frameIndependent;
			}
			var cached = dependencies.get(frame);
			if (cached == null) {
				cached = analysis.dependencies(expression, frame);
				// without subqueries the result does not depend on the frame, so one cached value serves all
				if (subqueryFree()) {
					frameIndependent = cached;
				} else {
					dependencies.put(frame, cached);
				}
			}
			return cached;
		}

		/**
		 * Walks the expression once; after a SubQueryValueOperator is found it stops descending,
		 * and the answer is cached in subqueryFree.
		 */
		private boolean subqueryFree() {
			if (subqueryFree == null) {
				boolean[] found = { false };
				expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
					@Override
					protected void meetNode(org.eclipse.rdf4j.query.algebra.QueryModelNode node) {
						if (node instanceof SubQueryValueOperator) {
							found[0] = true;
						} else if (!found[0]) {
							super.meetNode(node);
						}
					}
				});
				subqueryFree = !found[0];
			}
			return subqueryFree;
		}

		/**
		 * Referenced names are direct references plus correlated inputs; stable names add EXISTS
		 * locals. For example direct {x}, correlated {y}, existsLocals {z} give referenced {x, y}
		 * and stable {x, y, z}; both are stored as unmodifiable copies.
		 */
		DependencyNames names(QueryAlgebraBindingAnalysis.Dependencies dependencies) {
			var known = names;
			if (known == null || known.source != dependencies) {
				java.util.Set<String> referenced = new java.util.HashSet<>(dependencies.directReferences());
				referenced.addAll(dependencies.correlatedInputs());
				java.util.Set<String> stable = new java.util.HashSet<>(referenced);
				stable.addAll(dependencies.existsLocals());
				known = new DependencyNames(dependencies, java.util.Set.copyOf(referenced), java.util.Set.copyOf(stable));
				names = known;
			}
			return known;
		}

		/**
		 * The answer comes only from the binding scope resolved in the constructor; the arguments
		 * are not read.
		 */
		boolean retainsAllBindings(TupleExpr gateArgument, TupleExpr candidate,
				Function<TupleExpr, java.util.Set<String>> bindingNames) {
			return bindingScope.retainsAllBindings();
		}

		java.util.Set<String> retainedBindingNames(TupleExpr candidate,
				Function<TupleExpr, java.util.Set<String>> bindingNames) {
			return bindingScope.bindingNames();
		}
	}

	private final Condition condition;
	private final TupleExpr gateArgument;
	private final QueryAlgebraBindingAnalysis analysis;
	private final Function<TupleExpr, java.util.Set<String>> bindingNames;
	/**
	 * Frame seen by the condition: the filter's input plus its argument's outputs, cut to the
	 * retained names.
	 */
	private final QueryAlgebraBindingAnalysis.ReadOnlyContext filterContext;
	private final QueryAlgebraBindingAnalysis.Dependencies dependencies;

	private record DependencyNames(QueryAlgebraBindingAnalysis.Dependencies source,
			java.util.Set<String> referenced,
			java.util.Set<String> stable) {
	}

	FilterPlacementRules(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		this(new Condition(filter), filter, analysis);
	}

	/**
	 * Derives the condition frame from the filter's own position, reading binding names with
	 * TupleExpr::getBindingNames.
	 */
	private FilterPlacementRules(Condition condition, Filter filter, QueryAlgebraBindingAnalysis analysis) {
		this(condition, filter.getArg(),
				conditionVisibility(condition, filter.getArg(), analysis.contextAt(filter), analysis,
						TupleExpr::getBindingNames).frame(),
				analysis, TupleExpr::getBindingNames);
	}

	FilterPlacementRules(Condition condition, TupleExpr gateArgument,
			QueryAlgebraBindingAnalysis.ReadOnlyContext conditionFrame,
			QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, java.util.Set<String>> bindingNames) {
		this.condition = condition;
		this.gateArgument = gateArgument;
		this.analysis = analysis;
		this.bindingNames = bindingNames;
		this.filterContext = conditionFrame;
		this.dependencies = condition.dependencies(analysis, conditionFrame);
	}

	/**
	 * Blocked when an evaluated extension element assigns a stable name, since the condition would
	 * then see a different value on the other side. For stable {x} and an element computing x, the
	 * result is false. Every evaluated element must also be repeatable, and the extension's
	 * argument must supply all dependencies.
	 */
	boolean canMoveThroughExtension(Extension node) {
		java.util.Set<String> names = stableNames();
		boolean overwritesDependency = node.getElements().stream()
				.filter(TupleExprs::isEvaluatedExtensionElement)
				.anyMatch(element -> names.contains(element.getName()));
		boolean repeatable = node.getElements().stream()
				.filter(TupleExprs::isEvaluatedExtensionElement)
				.allMatch(element -> AlgebraEvaluationSafety.isRepeatable(element.getExpr()));
		return !overwritesDependency
				&& repeatable
				&& candidateHasKnownDependencies(node.getArg());
	}

	/**
	 * Needs neither filter to change variable scope, the crossed condition to be repeatable, and
	 * the stable names to be bound the same way at the crossed filter's argument.
	 */
	boolean canMoveThroughFilter(Filter crossed) {
		return !TupleExprs.isVariableScopeChange(crossed)
				&& !condition.scopeChange
				&& AlgebraEvaluationSafety.isRepeatable(crossed.getCondition())
				&& candidateHasStableBindings(crossed.getArg());
	}

	/**
	 * Only the repeatability of the sort expressions is checked; the condition's dependencies are
	 * not consulted.
	 */
	boolean canMoveThroughOrder(Order order) {
		return order.getElements().stream()
				.allMatch(element -> AlgebraEvaluationSafety.isRepeatable(element.getExpr()));
	}

	/**
	 * A scope-changing group that is a join's right argument is anchored at the join itself; any
	 * other group is its own target.
	 */
	TupleExpr scopeBoundaryTarget(TupleExpr scopedGroup) {
		if (TupleExprs.isVariableScopeChange(scopedGroup)
				&& scopedGroup.getParentNode() instanceof Join join
				&& join.getRightArg() == scopedGroup) {
			return join;
		}
		return scopedGroup;
	}

	/**
	 * Scope-changing conditions take the candidate's input from its parent, as
	 * inputForScopedFilterCandidate defines.
	 */
	boolean canMoveIntoJoinChild(TupleExpr candidate, TupleExpr sibling,
			boolean siblingRunsAfterCandidate) {
		var candidateInput = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		var siblingInput = analysis.contextAt(sibling);
		var candidateFacts = outputFactsVisibleToFilter(candidate, candidateInput);
		var siblingFacts = analysis.outputFacts(sibling, siblingInput);
		// the sibling's outputs only matter when the candidate may see rows the sibling has not yet produced
		var crossedSiblingFacts = siblingRunsAfterCandidate || condition.scopeChange
				|| runsWithoutSiblingRow(candidate, candidateInput)
						? siblingFacts
						: null;
		return analysis.bindingsStableAt(stableNames(), filterContext, candidateInput,
				candidateFacts, crossedSiblingFacts);
	}

	/**
	 * True when the candidate's input context equals its parent's context.
	 */
	private boolean runsWithoutSiblingRow(TupleExpr candidate,
			QueryAlgebraBindingAnalysis.ReadOnlyContext candidateInput) {
		return candidate.getParentNode() instanceof TupleExpr parent
				&& candidateInput.equals(analysis.contextAt(parent));
	}

	/**
	 * Only the condition's repeatability decides; the union itself is not inspected.
	 */
	boolean canDistributeAcrossUnion(Union union) {
		return AlgebraEvaluationSafety.isRepeatable(condition.expression);
	}

	Filter.ConditionBindingScope conditionBindingScope() {
		return condition.bindingScope;
	}

	private boolean candidateHasStableBindings(TupleExpr candidate) {
		var input = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		return analysis.bindingsStableAt(stableNames(), filterContext, input,
				outputFactsVisibleToFilter(candidate, input), null);
	}

	boolean canDistributeAcrossIntersection(Intersection intersection) {
		var leftInput = analysis.contextAt(intersection.getLeftArg());
		var rightInput = analysis.contextAt(intersection.getRightArg());
		var leftFacts = outputFactsVisibleToFilter(intersection.getLeftArg(), leftInput);
		var rightFacts = outputFactsVisibleToFilter(intersection.getRightArg(), rightInput);
		// Distribution is refused whenever either side's possible or guaranteed outputs are
		// unknown.
		if (!leftFacts.possibleOutputsKnown() || !leftFacts.guaranteedOutputsKnown()
				|| !rightFacts.possibleOutputsKnown() || !rightFacts.guaranteedOutputsKnown()) {
			return false;
		}
		// Every referenced name must be guaranteed on both sides, otherwise a branch could
		// evaluate the condition with that name unbound.
		for (String name : dependencyNames()) {
			if (!guaranteedAfter(leftFacts, name) || !guaranteedAfter(rightFacts, name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Fails when the candidate's output facts are incomplete or a referenced name is not even
	 * possibly bound at the candidate's input plus its outputs; only then is stability of the
	 * stable names checked.
	 */
	boolean candidateHasKnownDependencies(TupleExpr candidate) {
		var input = condition.scopeChange
				? inputForScopedFilterCandidate(candidate)
				: analysis.contextAt(candidate);
		var facts = outputFactsVisibleToFilter(candidate, input);
		if (!facts.possibleOutputsKnown() || !facts.guaranteedOutputsKnown()) {
			return false;
		}
		var visible = input.withOutput(facts);
		for (String name : dependencyNames()) {
			if (!visible.maybeBoundNames().contains(name)) {
				return false;
			}
		}
		return analysis.bindingsStableAt(stableNames(), filterContext, input, facts, null);
	}

	/**
	 * Without a parent the candidate's own context is used. For a join's right argument the join's
	 * context is used, and for other children the input the analysis derives for that child of the
	 * parent.
	 */
	private QueryAlgebraBindingAnalysis.ReadOnlyContext inputForScopedFilterCandidate(TupleExpr candidate) {
		var parent = candidate.getParentNode();
		if (parent == null) {
			return analysis.contextAt(candidate);
		}
		var parentInput = analysis.contextAt(parent);
		if (parent instanceof Join join && join.getRightArg() == candidate) {
			return parentInput;
		}
		return analysis.childInput(parent, candidate, parentInput);
	}

	/**
	 * Unless the scope keeps every binding, facts are cut to the retained names so hidden outputs
	 * do not count as visible.
	 */
	private QueryAlgebraBindingAnalysis.OutputFacts outputFactsVisibleToFilter(TupleExpr candidate,
			QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
		var facts = analysis.outputFacts(candidate, input);
		return condition.retainsAllBindings(gateArgument, candidate, bindingNames)
				? facts
				: facts.only(condition.retainedBindingNames(candidate, bindingNames));
	}

	static ConditionVisibility conditionVisibility(Filter filter, QueryAlgebraBindingAnalysis analysis) {
		return conditionVisibility(filter, analysis, TupleExpr::getBindingNames);
	}

	static ConditionVisibility conditionVisibility(Filter filter, QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, java.util.Set<String>> bindingNames) {
		return conditionVisibility(new Condition(filter), filter.getArg(), analysis.contextAt(filter),
				analysis, bindingNames);
	}

	/**
	 * Builds the frame as the input extended with the gate argument's output facts, restricted to
	 * the retained names unless all are retained.
	 */
	static ConditionVisibility conditionVisibility(Condition condition, TupleExpr gateArgument,
			QueryAlgebraBindingAnalysis.ReadOnlyContext input,
			QueryAlgebraBindingAnalysis analysis,
			Function<TupleExpr, java.util.Set<String>> bindingNames) {
		var facts = analysis.outputFacts(gateArgument, input);
		boolean retainAll = condition.retainsAllBindings(gateArgument, gateArgument, bindingNames);
		java.util.Set<String> retained = condition.retainedBindingNames(gateArgument, bindingNames);
		var frame = input.withOutput(retainAll ? facts : facts.only(retained));
		return new ConditionVisibility(input, frame, retained, retainAll);
	}

	record ConditionVisibility(
			QueryAlgebraBindingAnalysis.ReadOnlyContext input,
			QueryAlgebraBindingAnalysis.ReadOnlyContext frame,
			java.util.Set<String> retainedBindingNames,
			boolean retainsAllBindings) {
	}

	/**
	 * Checks the right argument and the optional join condition for repeatability; the left
	 * argument is not checked.
	 */
	boolean leftJoinEvaluationIsRepeatable(LeftJoin leftJoin) {
		return AlgebraEvaluationSafety.isRepeatable(leftJoin.getRightArg())
				&& (!leftJoin.hasCondition()
						|| AlgebraEvaluationSafety.isRepeatable(leftJoin.getCondition()));
	}

	/**
	 * Because && binds tighter than ||, a name counts when it is a guaranteed output, or when it
	 * is retained from the input and guaranteed there.
	 */
	private boolean guaranteedAfter(QueryAlgebraBindingAnalysis.OutputFacts facts, String name) {
		return facts.guaranteedOutputs().contains(name)
				|| facts.retainedInputNames().contains(name)
						&& facts.inheritedInput().guaranteedNames().contains(name);
	}

	/**
	 * Names the condition reads, used for bound and guaranteed checks.
	 */
	private java.util.Set<String> dependencyNames() {
		return condition.names(dependencies).referenced();
	}

	/**
	 * Referenced names plus EXISTS locals, which must keep the same binding wherever the filter is
	 * placed.
	 */
	java.util.Set<String> stableNames() {
		return condition.names(dependencies).stable();
	}
}
