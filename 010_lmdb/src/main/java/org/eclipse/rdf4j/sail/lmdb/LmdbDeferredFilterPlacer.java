/*
 * Rebuilds one join segment from ordered join arguments, pushing each deferred filter down to the
 * lowest point where its variables are bound. buildSegmentRoot optimizes each factor against names
 * bound by earlier factors, attaching pattern-local and binding-assignment filters on the way. It
 * then merges contiguous windows of factors into single filtered factors, picking windows from
 * planner steps, binding set assignments, single patterns or covering spans. Windows made only of
 * repeatable binding set assignments under plain equality or IN tests are pre-joined into one
 * assignment of at most 64 rows. The factor list is edited in place, and filters that fit no
 * window wrap the final root.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.vocabulary.RDF;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * Holds only its three collaborators in final fields; all planning state lives in locals of each
 * buildSegmentRoot call.
 */
final class LmdbDeferredFilterPlacer {

	/**
	 * Upper bound on the rows a materialized binding window may hold. joinFiniteBindingRows gives
	 * up when a 65th joined row would be added, and exceedsMaterializedRowLimit rejects filtered
	 * results above 64.
	 */
	private static final int MAX_MATERIALIZED_BINDING_WINDOW_ROWS = 64;
	/**
	 * A non-EXISTS filter whose planned pass ratio is below this value counts as selective when a
	 * NOT EXISTS window is stretched forward. For example 0.3 qualifies, while 0.5 itself does
	 * not.
	 */
	private static final double CORRELATED_ANTI_PROBE_SELECTIVE_FILTER_MAX_PASS_RATIO = 0.5d;

	/**
	 * Re-optimizes each join argument given the binding names already produced by earlier factors
	 * in the segment.
	 */
	private final LmdbUnionFilterDistributor.BranchOptimizer factorOptimizer;
	/**
	 * Builds the binary join nodes used by buildJoinRoot.
	 */
	private final LmdbUnionFilterDistributor.JoinFactory joinFactory;
	/**
	 * Wraps a tuple expression in the given filters; the string argument labels where the filter
	 * was placed, such as "root" or "bindingWindow".
	 */
	private final LmdbUnionFilterDistributor.FilterWrapper filterWrapper;

	LmdbDeferredFilterPlacer(LmdbUnionFilterDistributor.BranchOptimizer factorOptimizer,
			LmdbUnionFilterDistributor.JoinFactory joinFactory, LmdbUnionFilterDistributor.FilterWrapper filterWrapper) {
		this.factorOptimizer = factorOptimizer;
		this.joinFactory = joinFactory;
		this.filterWrapper = filterWrapper;
	}

	/**
	 * Convenience form with no planner placement steps and a left-deep join tree.
	 */
	TupleExpr buildSegmentRoot(Deque<TupleExpr> orderedArgs, List<DeferredFilter> filters,
			Set<String> boundBeforeSegment) {
		return buildSegmentRoot(orderedArgs, filters, boundBeforeSegment, Map.of());
	}

	/**
	 * Same as the five-argument form, with a left-deep join tree.
	 */
	TupleExpr buildSegmentRoot(Deque<TupleExpr> orderedArgs, List<DeferredFilter> filters,
			Set<String> boundBeforeSegment, Map<Integer, Integer> filterPlacementSteps) {
		return buildSegmentRoot(orderedArgs, filters, boundBeforeSegment, filterPlacementSteps, false);
	}

	/**
	 * Returns null for an empty argument deque; otherwise the deque and the filter list are
	 * copied, so neither input is changed. filterPlacementSteps maps a filter's position in
	 * filters to a planner step. rightDeepJoinTree only affects how the top-level factors are
	 * joined, while grouped windows inside are always built left-deep.
	 */
	TupleExpr buildSegmentRoot(Deque<TupleExpr> orderedArgs, List<DeferredFilter> filters,
			Set<String> boundBeforeSegment, Map<Integer, Integer> filterPlacementSteps, boolean rightDeepJoinTree) {
		if (orderedArgs.isEmpty()) {
			return null;
		}

		List<TupleExpr> orderedJoinArgs = new ArrayList<>(orderedArgs);
		// Filters leave this list as soon as a per-factor step places them; what is left after the
		// loop goes to window grouping.
		List<DeferredFilter> pendingFilters = new ArrayList<>(filters);
		Map<DeferredFilter, Integer> plannerFilterPlacementSteps = plannerFilterPlacementSteps(filters,
				filterPlacementSteps);
		List<Set<StatementPattern>> remainingPatternsAfterFactor = LmdbJoinPlanSupport
				.remainingPatternsAfterFactors(orderedJoinArgs);
		List<SegmentFactor> factors = new ArrayList<>(orderedJoinArgs.size());
		// prefixBindingNames starts from what is bound outside the segment and grows with each
		// factor's assured names. finitePrefixBindingNames holds only names from the current
		// trailing run of binding set assignments.
		Set<String> prefixBindingNames = new HashSet<>(boundBeforeSegment);
		Set<String> finitePrefixBindingNames = new HashSet<>();

		for (int i = 0; i < orderedJoinArgs.size(); i++) {
			// The optimizer sees only names bound by earlier factors, so the order of orderedArgs
			// shapes each factor.
			TupleExpr optimized = factorOptimizer.optimize(orderedJoinArgs.get(i), prefixBindingNames);
			// Local pattern filters go first, so the prefix step below only considers filters they
			// did not take.
			optimized = applyCompatibleLocalDeferredFilters(optimized, pendingFilters);
			Set<StatementPattern> currentPatterns = LmdbJoinPlanSupport.collectPatternIdentities(optimized);
			// Passes the current factor's patterns and the remaining-pattern set computed for
			// position i, which decide whether a filter tied to origin patterns may sit on this
			// factor.
			optimized = applyPrefixBindingDeferredFilters(optimized, pendingFilters, prefixBindingNames,
					finitePrefixBindingNames, currentPatterns, remainingPatternsAfterFactor.get(i));
			// The factor records i as its original position, which the final sort and planner-step
			// lookups rely on.
			factors.add(new SegmentFactor(optimized, currentPatterns, i));
			// Runs before the current factor's names are added to prefixBindingNames, because the
			// grouping test needs to see variables split between earlier factors and the newest
			// assignment.
			groupSafePrefixBindingWindowFilters(factors, pendingFilters, boundBeforeSegment, prefixBindingNames);
			prefixBindingNames.addAll(optimized.getAssuredBindingNames());
			// Uses the possibly filter-wrapped factor, so an assignment wrapped by the prefix step
			// above no longer counts as finite and clears the run.
			updateFinitePrefixBindingNames(finitePrefixBindingNames, optimized);
		}

		// Puts runs of adjacent binding-only factors back in original order, so windows found
		// later by bindingAssignmentCoveringWindow follow the original argument order.
		sortBindingAssignmentRunsByOriginalOrder(factors);

		List<DeferredFilter> unresolvedFilters = new ArrayList<>();
		List<DeferredFilter> sortedFilters = LmdbJoinPlanSupport.sortDeferredFilters(pendingFilters);
		// Each pass removes one filter. Filters with a binding-assignment window are preferred
		// through nextDeferredFilterIndex; otherwise the order from sortDeferredFilters is kept. A
		// filter is first tried on its planner window, which only applies to filters with a
		// positive condition cost and a recorded step, and then on the smallest-window strategies.
		while (!sortedFilters.isEmpty()) {
			int filterIndex = nextDeferredFilterIndex(factors, sortedFilters, boundBeforeSegment);
			DeferredFilter filter = sortedFilters.remove(filterIndex);
			if (!groupDeferredFilterOnPlannerWindow(factors, filter,
					boundBeforeSegment,
					plannerFilterPlacementSteps.get(filter))
					&& !groupDeferredFilterOnSmallestWindow(factors, filter,
							boundBeforeSegment)) {
				unresolvedFilters.add(filter);
			}
		}

		Deque<TupleExpr> roots = new ArrayDeque<>(factors.size());
		// Grouped factors carry an original order taken from their window, so sorting by
		// firstFactorOrder puts the top-level factors back in original argument order before
		// joining.
		factors.sort((left, right) -> Integer.compare(left.firstFactorOrder, right.firstFactorOrder));
		for (SegmentFactor factor : factors) {
			roots.addLast(factor.tupleExpr);
		}
		TupleExpr root = buildJoinRoot(roots, rightDeepJoinTree);
		// Each leftover filter gets its own wrapper above the whole join, applied in the order the
		// loop gave up on them, so the last one ends outermost.
		for (DeferredFilter filter : unresolvedFilters) {
			root = filterWrapper.wrap(root, List.of(filter), "root");
		}
		return root;
	}

	/**
	 * Re-keys the index-based step map by filter identity so lookups match the exact instances
	 * taken from sortedFilters; for example {1 -> 3} with filters [a, b] becomes {b -> 3}.
	 * Out-of-range indexes and null steps are dropped, and an empty result becomes Map.of(), whose
	 * get returns null.
	 */
	private Map<DeferredFilter, Integer> plannerFilterPlacementSteps(List<DeferredFilter> filters,
			Map<Integer, Integer> filterPlacementSteps) {
		if (filterPlacementSteps == null || filterPlacementSteps.isEmpty()) {
			return Map.of();
		}
		Map<DeferredFilter, Integer> placements = new IdentityHashMap<>();
		for (Map.Entry<Integer, Integer> entry : filterPlacementSteps.entrySet()) {
			int filterIndex = entry.getKey();
			if (filterIndex >= 0 && filterIndex < filters.size() && entry.getValue() != null) {
				placements.put(filters.get(filterIndex), entry.getValue());
			}
		}
		return placements.isEmpty() ? Map.of() : placements;
	}

	/**
	 * Picks the filter whose binding-assignment window ranks best under
	 * compareBindingAssignmentWindow, skipping filters with no such window. When none has one,
	 * index 0 keeps the order from sortDeferredFilters.
	 */
	private int nextDeferredFilterIndex(List<SegmentFactor> factors, List<DeferredFilter> sortedFilters,
			Set<String> boundBeforeSegment) {
		int bestIndex = -1;
		BindingAssignmentWindow bestWindow = null;

		for (int i = 0; i < sortedFilters.size(); i++) {
			DeferredFilter filter = sortedFilters.get(i);
			BindingAssignmentWindow window = bindingAssignmentCoveringWindow(factors, filter, boundBeforeSegment);
			if (window == null) {
				continue;
			}
			if (bestWindow == null || compareBindingAssignmentWindow(factors, window, filter, bestWindow,
					sortedFilters.get(bestIndex)) < 0) {
				bestIndex = i;
				bestWindow = window;
			}
		}

		return bestIndex < 0 ? 0 : bestIndex;
	}

	/**
	 * Orders two candidate windows: a cheap bridge filter beats a single-factor EXISTS filter
	 * first, then an earlier end index wins, then a narrower span, then lower condition cost, then
	 * the lower original filter index. For example windows [0..2] and [1..2] tie on end, and the
	 * second wins with span 1 against 2.
	 */
	private int compareBindingAssignmentWindow(List<SegmentFactor> factors, BindingAssignmentWindow left,
			DeferredFilter leftFilter, BindingAssignmentWindow right, DeferredFilter rightFilter) {
		boolean leftBridge = isCheapBridgeBeforeSingleVarExists(factors, left, leftFilter, right, rightFilter);
		boolean rightBridge = isCheapBridgeBeforeSingleVarExists(factors, right, rightFilter, left, leftFilter);
		if (leftBridge != rightBridge) {
			return leftBridge ? -1 : 1;
		}

		int endComparison = Integer.compare(left.endIndex, right.endIndex);
		if (endComparison != 0) {
			return endComparison;
		}

		int spanComparison = Integer.compare(left.endIndex - left.startIndex, right.endIndex - right.startIndex);
		if (spanComparison != 0) {
			return spanComparison;
		}

		int costComparison = Integer.compare(leftFilter.conditionCost, rightFilter.conditionCost);
		if (costComparison != 0) {
			return costComparison;
		}

		return Integer.compare(leftFilter.originalIndex, rightFilter.originalIndex);
	}

	/**
	 * True when bridgeFilter should run before existsFilter even though its window ends later. The
	 * bridge must be free and have no EXISTS, while the other has EXISTS on one selected factor.
	 * Both windows start together, the bridge's variables include all of the EXISTS filter's, and
	 * that factor binds no more names than the EXISTS filter requires.
	 */
	private boolean isCheapBridgeBeforeSingleVarExists(List<SegmentFactor> factors, BindingAssignmentWindow bridgeWindow,
			DeferredFilter bridgeFilter, BindingAssignmentWindow existsWindow, DeferredFilter existsFilter) {
		if (bridgeFilter.conditionCost > 0 || LmdbJoinPlanSupport.containsExists(bridgeFilter.condition)
				|| !LmdbJoinPlanSupport.containsExists(existsFilter.condition)
				|| existsWindow.selectedIndexes.size() != 1
				|| bridgeWindow.startIndex != existsWindow.startIndex
				|| bridgeWindow.endIndex <= existsWindow.endIndex
				|| !bridgeFilter.requiredVars.containsAll(existsFilter.requiredVars)) {
			return false;
		}

		SegmentFactor existsFactor = factors.get(existsWindow.selectedIndexes.getFirst());
		return existsFactor.assuredBindingNames.size() <= existsFilter.requiredVars.size();
	}

	/**
	 * Only acts when the factor is a binding set assignment that LmdbJoinPlanSupport reports as
	 * positionable. Matching filters are removed from deferredFilters and wrapped together around
	 * the factor with the "bindingPrefix" label.
	 */
	private TupleExpr applyPrefixBindingDeferredFilters(TupleExpr tupleExpr, List<DeferredFilter> deferredFilters,
			Set<String> prefixBindingNames, Set<String> finitePrefixBindingNames,
			Set<StatementPattern> currentPatterns, Set<StatementPattern> remainingPatterns) {
		if (deferredFilters.isEmpty()) {
			return tupleExpr;
		}

		Optional<Set<String>> assignmentNames = LmdbJoinPlanSupport.positionableBindingSetAssignmentNames(tupleExpr);
		if (assignmentNames.isEmpty()) {
			return tupleExpr;
		}
		Set<String> assignmentBindingNames = assignmentNames.get();

		List<DeferredFilter> prefixFilters = new ArrayList<>();
		// Index i advances only when a filter stays; after a removal the same index already holds
		// the next filter.
		for (int i = 0; i < deferredFilters.size();) {
			DeferredFilter deferredFilter = deferredFilters.get(i);
			// leave filters that can later be materialized over the finite binding prefix
			if (tupleExpr instanceof BindingSetAssignment
					&& canMaterializeWithFinitePrefix(deferredFilter, finitePrefixBindingNames,
							assignmentBindingNames)) {
				i++;
				continue;
			}
			// First route: the condition has no EXISTS and its variables are split between earlier
			// names and this assignment, unless an EXISTS filter sharing its variables is still
			// pending.
			if (canApplyDeferredFilterToBindingPrefix(deferredFilter, prefixBindingNames, assignmentBindingNames)
					&& !hasPendingSplitExistsFilter(deferredFilters, deferredFilter, prefixBindingNames,
							assignmentBindingNames)) {
				prefixFilters.add(deferredFilter);
				deferredFilters.remove(i);
				continue;
			}
			// Second route, for filters tied to origin patterns. Every required variable comes
			// from this assignment but not all are bound earlier, all origin patterns sit in this
			// factor and none in the remaining patterns, and the filter is not local to a single
			// pattern.
			if (!prefixBindingNames.containsAll(deferredFilter.requiredVars)
					&& containsAllInUnion(prefixBindingNames, assignmentBindingNames, deferredFilter.requiredVars)
					&& assignmentBindingNames.containsAll(deferredFilter.requiredVars)
					&& deferredFilter.patternLocalBase == null
					&& !deferredFilter.originPatterns.isEmpty()
					&& currentPatterns.containsAll(deferredFilter.originPatterns)
					&& Collections.disjoint(remainingPatterns, deferredFilter.originPatterns)
					&& !hasPendingSplitExistsFilter(deferredFilters, deferredFilter, prefixBindingNames,
							assignmentBindingNames)
					&& (assignmentBindingNames.containsAll(deferredFilter.requiredVars)
							|| !LmdbJoinPlanSupport.containsExists(deferredFilter.condition))) {
				prefixFilters.add(deferredFilter);
				deferredFilters.remove(i);
				continue;
			}
			i++;
		}

		if (prefixFilters.isEmpty()) {
			return tupleExpr;
		}

		TupleExpr filtered = tupleExpr;
		return filterWrapper.wrap(filtered, prefixFilters, "bindingPrefix");
	}

	/**
	 * Any factor other than a bare binding set assignment, including a wrapped one, empties the
	 * set. For example assignments on ?a then ?b give {a, b}, and a following statement pattern
	 * clears both.
	 */
	private void updateFinitePrefixBindingNames(Set<String> finitePrefixBindingNames, TupleExpr tupleExpr) {
		if (tupleExpr instanceof BindingSetAssignment) {
			BindingSetAssignment assignment = (BindingSetAssignment) tupleExpr;
			finitePrefixBindingNames.addAll(assignment.getAssuredBindingNames());
			return;
		}
		finitePrefixBindingNames.clear();
	}

	/**
	 * True for a plain equality or IN condition whose variables are all covered by the finite run
	 * plus this assignment and touch both. A condition only on the new assignment, or only on the
	 * earlier run, does not qualify.
	 */
	private boolean canMaterializeWithFinitePrefix(DeferredFilter deferredFilter,
			Set<String> finitePrefixBindingNames, Set<String> assignmentBindingNames) {
		if (!isMaterializableFiniteCondition(deferredFilter.condition)) {
			return false;
		}
		Set<String> conditionBindingNames = conditionBindingNames(deferredFilter);
		return !conditionBindingNames.isEmpty()
				&& containsAllInUnion(finitePrefixBindingNames, assignmentBindingNames, conditionBindingNames)
				&& !Collections.disjoint(finitePrefixBindingNames, conditionBindingNames)
				&& !Collections.disjoint(assignmentBindingNames, conditionBindingNames);
	}

	/**
	 * Looks at the newest factor only. When it is a positionable assignment, cheap filters whose
	 * variables straddle earlier names and this assignment are pulled out and grouped on the
	 * shortest suffix of factors that binds them all. If no suffix covers them, or the suffix is
	 * all binding-only and does not start at the segment's first argument, the filters go back to
	 * the end of the pending list.
	 */
	private void groupSafePrefixBindingWindowFilters(List<SegmentFactor> factors,
			List<DeferredFilter> deferredFilters, Set<String> boundBeforeSegment, Set<String> prefixBindingNames) {
		if (factors.isEmpty() || deferredFilters.isEmpty()) {
			return;
		}

		SegmentFactor currentFactor = factors.getLast();
		Optional<Set<String>> assignmentNames = LmdbJoinPlanSupport
				.positionableBindingSetAssignmentNames(currentFactor.tupleExpr);
		if (assignmentNames.isEmpty()) {
			return;
		}
		Set<String> assignmentBindingNames = assignmentNames.get();

		List<DeferredFilter> windowFilters = new ArrayList<>();
		Set<String> requiredVars = new HashSet<>();
		for (int i = 0; i < deferredFilters.size(); i++) {
			DeferredFilter deferredFilter = deferredFilters.get(i);
			if (canGroupDeferredFilterOnCurrentBindingWindow(deferredFilter, prefixBindingNames,
					assignmentBindingNames)
					&& !hasPendingSplitExistsFilter(deferredFilters, deferredFilter, prefixBindingNames,
							assignmentBindingNames)) {
				windowFilters.add(deferredFilter);
				requiredVars.addAll(deferredFilter.requiredVars);
				deferredFilters.remove(i);
				// Steps back so the filter that moved into slot i is not skipped.
				i--;
			}
		}

		if (windowFilters.isEmpty()) {
			return;
		}

		// All collected filters share one window, built from the union of their required
		// variables.
		int startIndex = smallestSuffixStartForRequiredVars(factors, requiredVars, boundBeforeSegment);
		if (startIndex < 0) {
			deferredFilters.addAll(windowFilters);
			return;
		}
		if (bindingWindowStartsAfterOriginalSegmentStart(factors, startIndex, factors.size() - 1)) {
			deferredFilters.addAll(windowFilters);
			return;
		}

		groupDeferredFiltersOnWindow(factors, windowFilters, new int[] { startIndex, factors.size() - 1 },
				"bindingWindow");
	}

	/**
	 * Sorts each maximal run of adjacent binding-only factors by firstFactorOrder and leaves other
	 * factors in place; for example orders 4, 2, 3 in one run become 2, 3, 4. The loop runs to
	 * factors.size() inclusive so a run reaching the end of the list is still closed and sorted.
	 */
	private void sortBindingAssignmentRunsByOriginalOrder(List<SegmentFactor> factors) {
		int runStart = -1;
		for (int i = 0; i <= factors.size(); i++) {
			boolean bindingOnly = i < factors.size() && LmdbJoinPlanSupport.isBindingOnlyFactor(factors.get(i));
			if (bindingOnly) {
				if (runStart < 0) {
					runStart = i;
				}
				continue;
			}

			if (runStart >= 0 && i - runStart > 1) {
				factors.subList(runStart, i)
						.sort((left, right) -> Integer.compare(left.firstFactorOrder, right.firstFactorOrder));
			}
			runStart = -1;
		}
	}

	/**
	 * True when the whole span is binding-only and its first factor did not come from original
	 * position 0.
	 */
	private boolean bindingWindowStartsAfterOriginalSegmentStart(List<SegmentFactor> factors, int startIndex,
			int endIndex) {
		return isBindingOnlySpan(factors, startIndex, endIndex) && factors.get(startIndex).firstFactorOrder > 0;
	}

	/**
	 * Accepts only free, non-EXISTS filters not tied to any pattern whose required variables are
	 * neither all bound earlier nor all bound by the assignment, yet are covered by both together
	 * and touch each side. Example: earlier names {a}, assignment {b}, a filter on ?a = ?b
	 * qualifies, while a filter on ?b alone does not.
	 */
	private boolean canGroupDeferredFilterOnCurrentBindingWindow(DeferredFilter deferredFilter,
			Set<String> prefixBindingNames, Set<String> assignmentBindingNames) {
		return deferredFilter.conditionCost == 0
				&& !LmdbJoinPlanSupport.containsExists(deferredFilter.condition)
				&& deferredFilter.patternLocalBase == null
				&& deferredFilter.originPatterns.isEmpty()
				&& !deferredFilter.requiredVars.isEmpty()
				&& !prefixBindingNames.containsAll(deferredFilter.requiredVars)
				&& containsAllInUnion(prefixBindingNames, assignmentBindingNames, deferredFilter.requiredVars)
				&& !Collections.disjoint(prefixBindingNames, deferredFilter.requiredVars)
				&& !Collections.disjoint(assignmentBindingNames, deferredFilter.requiredVars)
				&& !assignmentBindingNames.containsAll(deferredFilter.requiredVars);
	}

	/**
	 * Walks backward adding each factor's assured names to the outer bindings and returns the
	 * first index from the end whose suffix covers requiredVars, or -1. Example: required {a, b},
	 * factors binding {a}, {c}, {b} give 0.
	 */
	private int smallestSuffixStartForRequiredVars(List<SegmentFactor> factors, Set<String> requiredVars,
			Set<String> boundBeforeSegment) {
		Set<String> availableNames = new HashSet<>(boundBeforeSegment);
		for (int i = factors.size() - 1; i >= 0; i--) {
			availableNames.addAll(factors.get(i).assuredBindingNames);
			if (availableNames.containsAll(requiredVars)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * EXISTS conditions are never attached to a binding prefix this way.
	 */
	private boolean canApplyDeferredFilterToBindingPrefix(DeferredFilter deferredFilter,
			Set<String> prefixBindingNames, Set<String> assignmentBindingNames) {
		if (LmdbJoinPlanSupport.containsExists(deferredFilter.condition)) {
			return false;
		}
		Set<String> conditionBindingNames = conditionBindingNames(deferredFilter);
		return canApplyDeferredFilterToBindingPrefix(deferredFilter, prefixBindingNames, assignmentBindingNames,
				conditionBindingNames);
	}

	/**
	 * A filter fits when its condition variables are not all bound earlier, are covered by earlier
	 * names plus the assignment, and include at least one assignment variable. A free filter must
	 * also touch an earlier name, while a costly one may draw all its variables from the
	 * assignment. A condition with != fits only if the assignment alone binds every variable.
	 */
	private boolean canApplyDeferredFilterToBindingPrefix(DeferredFilter deferredFilter,
			Set<String> prefixBindingNames, Set<String> assignmentBindingNames, Set<String> conditionBindingNames) {
		return !conditionBindingNames.isEmpty()
				&& (deferredFilter.conditionCost > 0
						|| !Collections.disjoint(prefixBindingNames, conditionBindingNames))
				&& !prefixBindingNames.containsAll(conditionBindingNames)
				&& containsAllInUnion(prefixBindingNames, assignmentBindingNames, conditionBindingNames)
				&& !Collections.disjoint(assignmentBindingNames, conditionBindingNames)
				&& canApplySplitPrefixFilter(deferredFilter, assignmentBindingNames, conditionBindingNames);
	}

	/**
	 * True when every required name is in either set; an empty requiredNames gives true.
	 */
	private boolean containsAllInUnion(Set<String> firstNames, Set<String> secondNames, Set<String> requiredNames) {
		for (String requiredName : requiredNames) {
			if (!firstNames.contains(requiredName) && !secondNames.contains(requiredName)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the filter's own conditionVars set, not a copy; callers in this class only read it.
	 */
	private Set<String> conditionBindingNames(DeferredFilter deferredFilter) {
		return deferredFilter.conditionVars;
	}

	/**
	 * A != comparison may only be placed on the assignment when the assignment alone binds every
	 * condition variable.
	 */
	private boolean canApplySplitPrefixFilter(DeferredFilter deferredFilter, Set<String> assignmentBindingNames,
			Set<String> conditionBindingNames) {
		return assignmentBindingNames.containsAll(conditionBindingNames)
				|| !containsNotEquals(deferredFilter.condition);
	}

	/**
	 * Visits the whole condition tree and reports whether any Compare uses the NE operator; the
	 * one-element array lets the anonymous visitor set the result.
	 */
	private boolean containsNotEquals(ValueExpr condition) {
		final boolean[] contains = new boolean[] { false };
		condition.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Compare node) {
				if (node.getOperator() == Compare.CompareOp.NE) {
					contains[0] = true;
				}
				super.meet(node);
			}
		});
		return contains[0];
	}

	/**
	 * Wraps the factor in every free filter that names this exact factor as its local pattern and
	 * uses only its bindings; taken filters are removed from the pending list.
	 */
	private TupleExpr applyCompatibleLocalDeferredFilters(TupleExpr tupleExpr, List<DeferredFilter> deferredFilters) {
		if (deferredFilters.isEmpty()) {
			return tupleExpr;
		}

		List<DeferredFilter> localFilters = new ArrayList<>();
		for (int i = 0; i < deferredFilters.size();) {
			DeferredFilter deferredFilter = deferredFilters.get(i);
			if (!canApplyDeferredFilterToTupleExpr(deferredFilter, tupleExpr)) {
				i++;
				continue;
			}
			localFilters.add(deferredFilter);
			deferredFilters.remove(i);
		}
		return localFilters.isEmpty() ? tupleExpr : filterWrapper.wrap(tupleExpr, localFilters, "localPattern");
	}

	/**
	 * The identity check means the filter matches only when the optimizer returned the same
	 * StatementPattern instance the filter was built against.
	 */
	private boolean canApplyDeferredFilterToTupleExpr(DeferredFilter deferredFilter, TupleExpr tupleExpr) {
		return tupleExpr instanceof StatementPattern
				&& deferredFilter.conditionCost == 0
				&& deferredFilter.patternLocalBase == tupleExpr
				&& tupleExpr.getBindingNames().containsAll(deferredFilter.requiredVars);
	}

	/**
	 * Holds back a non-EXISTS candidate while another pending EXISTS filter, whose variables are
	 * covered by earlier names plus the assignment, shares a variable with it and neither filter's
	 * variables fit wholly inside the assignment. Returns false straight away when the candidate
	 * itself contains EXISTS.
	 */
	private boolean hasPendingSplitExistsFilter(List<DeferredFilter> deferredFilters, DeferredFilter candidate,
			Set<String> prefixBindingNames, Set<String> assignmentBindingNames) {
		if (LmdbJoinPlanSupport.containsExists(candidate.condition)) {
			return false;
		}
		for (DeferredFilter deferredFilter : deferredFilters) {
			if (deferredFilter == candidate
					|| !LmdbJoinPlanSupport.containsExists(deferredFilter.condition)
					|| !containsAllInUnion(prefixBindingNames, assignmentBindingNames, deferredFilter.requiredVars)) {
				continue;
			}
			if (!Collections.disjoint(candidate.requiredVars, deferredFilter.requiredVars)
					&& !assignmentBindingNames.containsAll(deferredFilter.requiredVars)
					&& !assignmentBindingNames.containsAll(candidate.requiredVars)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries placements in a fixed order: a binding set assignment window; a binding prefix factor;
	 * for free filters, the first single-pattern factor that binds everything, then the cheapest
	 * covering window; for correlated NOT EXISTS, a covering window stretched over cheap guards;
	 * and last the shortest window holding the origin patterns, widened right until its variables
	 * are bound. Returns false when every route fails.
	 */
	private boolean groupDeferredFilterOnSmallestWindow(List<SegmentFactor> factors, DeferredFilter filter,
			Set<String> boundBeforeSegment) {
		int[] window = null;
		if (groupDeferredFilterOnBindingAssignments(factors, filter, boundBeforeSegment)) {
			return true;
		}
		if (groupDeferredFilterOnBindingPrefix(factors, filter, boundBeforeSegment)) {
			return true;
		}
		if (filter.conditionCost == 0) {
			window = smallestSinglePatternBindingCoveringWindow(factors, filter.requiredVars, boundBeforeSegment);
			if (window != null) {
				return groupDeferredFilterOnWindow(factors, filter, window);
			}
		}
		if (filter.conditionCost == 0) {
			window = smallestBindingCoveringWindow(factors, filter.requiredVars, boundBeforeSegment);
		}
		if (window == null && isCorrelatedNotExistsFilter(filter)) {
			window = smallestBindingCoveringWindow(factors, filter.requiredVars, boundBeforeSegment);
			if (window != null) {
				window = expandCorrelatedNotExistsWindowOverCheapGuards(factors, filter, window);
			}
		}
		if (window == null) {
			if (filter.originPatterns.isEmpty()) {
				return false;
			}
			window = smallestPatternCoveringWindow(factors, filter.originPatterns);
			if (window == null) {
				return false;
			}
			window = expandWindowToCoverRequiredVars(factors, window, filter.requiredVars, boundBeforeSegment);
			if (window == null) {
				return false;
			}
		}
		return groupDeferredFilterOnWindow(factors, filter, window);
	}

	/**
	 * Extends the window end over following factors that are cheap guards for the filter and stops
	 * at the first one that is not; the start never moves.
	 */
	private int[] expandCorrelatedNotExistsWindowOverCheapGuards(List<SegmentFactor> factors, DeferredFilter filter,
			int[] window) {
		int end = window[1];
		while (end + 1 < factors.size() && isCheapGuardForCorrelatedFilter(factors.get(end + 1), filter)) {
			end++;
		}
		return end == window[1] ? window : new int[] { window[0], end };
	}

	/**
	 * A guard is a factor with exactly one pattern whose non-synthetic assured names are non-empty
	 * and all required by the filter, and that pattern is either a type test on a required subject
	 * or a planned exact lookup.
	 */
	private boolean isCheapGuardForCorrelatedFilter(SegmentFactor factor, DeferredFilter filter) {
		Set<String> bindingNames = plannerBindingNames(factor.assuredBindingNames);
		if (bindingNames.isEmpty() || !filter.requiredVars.containsAll(bindingNames)
				|| factor.containedPatterns.size() != 1) {
			return false;
		}
		StatementPattern pattern = factor.containedPatterns.iterator().next();
		return isSubjectTypeGuardForRequiredBinding(pattern, filter.requiredVars)
				|| isExactDirectLookup(pattern);
	}

	/**
	 * Copies binding names without those beginning with "_const_"; null or empty input gives an
	 * immutable empty set.
	 */
	private Set<String> plannerBindingNames(Set<String> bindingNames) {
		if (bindingNames == null || bindingNames.isEmpty()) {
			return Set.of();
		}
		Set<String> plannerNames = new HashSet<>();
		addPlannerBindingNames(plannerNames, bindingNames);
		return plannerNames;
	}

	/**
	 * Matches a pattern of the form ?s rdf:type <C> where the subject is an unbound variable the
	 * filter requires and both predicate and object are constants.
	 */
	private boolean isSubjectTypeGuardForRequiredBinding(StatementPattern statementPattern, Set<String> requiredVars) {
		Var subject = statementPattern.getSubjectVar();
		Var predicate = statementPattern.getPredicateVar();
		Var object = statementPattern.getObjectVar();
		return subject != null
				&& !subject.hasValue()
				&& requiredVars.contains(subject.getName())
				&& predicate != null
				&& predicate.hasValue()
				&& RDF.TYPE.equals(predicate.getValue())
				&& object != null
				&& object.hasValue();
	}

	/**
	 * Relies on planner metrics attached to the pattern: the access mode must be "directLookup"
	 * and the lookup component string must contain each of S, P and O; a missing metric fails the
	 * test.
	 */
	private boolean isExactDirectLookup(StatementPattern statementPattern) {
		if (!"directLookup".equals(statementPattern.getStringMetricPlanned("plannedIndexAccessMode"))) {
			return false;
		}
		String lookupComponents = statementPattern.getStringMetricPlanned("plannedLookupComponents");
		return lookupComponents != null
				&& lookupComponents.contains("S")
				&& lookupComponents.contains("P")
				&& lookupComponents.contains("O");
	}

	/**
	 * Only used for filters with a positive condition cost and a known planner step. The window
	 * always starts at factor 0 and ends at the factor holding that step, possibly stretched by
	 * the correlated-filter rules, and is used only if everything the filter needs is bound by
	 * then. Example: step 2 inside a factor at index 1 covering orders 1..2 gives the window [0,
	 * 1].
	 */
	private boolean groupDeferredFilterOnPlannerWindow(List<SegmentFactor> factors, DeferredFilter filter,
			Set<String> boundBeforeSegment, Integer targetStep) {
		if (targetStep == null || filter.conditionCost == 0) {
			return false;
		}

		int targetIndex = factorIndexForPlannerStep(factors, targetStep);
		if (targetIndex < 0) {
			return false;
		}
		targetIndex = expandCorrelatedFilterWindowOverLocalFilters(factors, filter, targetIndex);

		Set<String> availableNames = new HashSet<>(boundBeforeSegment);
		for (int i = 0; i <= targetIndex; i++) {
			availableNames.addAll(factors.get(i).assuredBindingNames);
		}
		if (!availableNames.containsAll(filter.requiredVars)) {
			return false;
		}

		return groupDeferredFiltersOnWindow(factors, List.of(filter), new int[] { 0, targetIndex }, "plannerWindow");
	}

	/**
	 * Returns the first factor whose original order range contains the step, or -1; a grouped
	 * factor spanning orders 3..5 answers for step 4.
	 */
	private int factorIndexForPlannerStep(List<SegmentFactor> factors, int targetStep) {
		for (int i = 0; i < factors.size(); i++) {
			SegmentFactor factor = factors.get(i);
			if (factor.firstFactorOrder <= targetStep && factor.lastFactorOrder >= targetStep) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Correlated EXISTS and NOT EXISTS filters may extend past the planner step; any other filter
	 * keeps the target index.
	 */
	private int expandCorrelatedFilterWindowOverLocalFilters(List<SegmentFactor> factors, DeferredFilter filter,
			int targetIndex) {
		if (isCorrelatedExistsFilter(filter)) {
			return expandCorrelatedExistsWindowOverLocalFilters(factors, filter, targetIndex);
		}
		if (isCorrelatedNotExistsFilter(filter)) {
			return expandCorrelatedNotExistsWindowOverSelectiveLocalFilters(factors, filter, targetIndex);
		}
		return targetIndex;
	}

	/**
	 * Extends over each following factor that shares a variable with the filter and holds a filter
	 * without EXISTS, stopping at the first that does not.
	 */
	private int expandCorrelatedExistsWindowOverLocalFilters(List<SegmentFactor> factors, DeferredFilter filter,
			int targetIndex) {
		int end = targetIndex;
		while (end + 1 < factors.size()
				&& isCheapLocalFilterForCorrelatedFilter(factors.get(end + 1), filter)) {
			end++;
		}
		return end;
	}

	/**
	 * Scans forward and jumps to the first factor carrying a selective non-EXISTS filter, taking
	 * every factor before it into the window. The scan keeps the target instead when a factor
	 * binds a non-synthetic name the filter does not need, or when its top filter chain contains
	 * EXISTS.
	 */
	private int expandCorrelatedNotExistsWindowOverSelectiveLocalFilters(List<SegmentFactor> factors,
			DeferredFilter filter, int targetIndex) {
		for (int i = targetIndex + 1; i < factors.size(); i++) {
			Set<String> factorBindingNames = plannerBindingNames(factors.get(i).bindingNames);
			if (!factorBindingNames.isEmpty() && !filter.requiredVars.containsAll(factorBindingNames)) {
				return targetIndex;
			}
			TupleExpr tupleExpr = factors.get(i).tupleExpr;
			if (containsExistsFilter(tupleExpr)) {
				return targetIndex;
			}
			if (containsSelectiveNonExistsFilter(tupleExpr)) {
				return i;
			}
		}
		return targetIndex;
	}

	/**
	 * Only a top-level Exists counts, not one nested inside another expression.
	 */
	private boolean isCorrelatedExistsFilter(DeferredFilter filter) {
		return !filter.requiredVars.isEmpty() && filter.condition instanceof Exists;
	}

	/**
	 * Requires a shared variable and any filter in the factor's tree whose condition has no
	 * EXISTS.
	 */
	private boolean isCheapLocalFilterForCorrelatedFilter(SegmentFactor factor, DeferredFilter filter) {
		return !Collections.disjoint(factor.bindingNames, filter.requiredVars)
				&& containsNonExistsFilter(factor.tupleExpr);
	}

	/**
	 * Walks the whole tree and stops descending once a Filter without EXISTS in its condition is
	 * found; a Filter with EXISTS is searched further below.
	 */
	private boolean containsNonExistsFilter(TupleExpr tupleExpr) {
		final boolean[] contains = new boolean[] { false };
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Filter node) {
				if (!LmdbJoinPlanSupport.containsExists(node.getCondition())) {
					contains[0] = true;
					return;
				}
				super.meet(node);
			}
		});
		return contains[0];
	}

	/**
	 * Like containsNonExistsFilter, but the Filter must also carry a valid planned pass ratio
	 * under the selective threshold.
	 */
	private boolean containsSelectiveNonExistsFilter(TupleExpr tupleExpr) {
		final boolean[] contains = new boolean[] { false };
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Filter node) {
				if (!LmdbJoinPlanSupport.containsExists(node.getCondition())
						&& hasSelectivePlannedPassRatio(node)) {
					contains[0] = true;
					return;
				}
				super.meet(node);
			}
		});
		return contains[0];
	}

	/**
	 * For example a planned ratio of 0.3 is selective, while 0.5 or a value isValidPassRatio
	 * rejects is not.
	 */
	private boolean hasSelectivePlannedPassRatio(Filter filter) {
		double passRatio = filter.getDoubleMetricPlanned("plannedFilterPassRatio");
		return LmdbJoinPlanSupport.isValidPassRatio(passRatio)
				&& passRatio < CORRELATED_ANTI_PROBE_SELECTIVE_FILTER_MAX_PASS_RATIO;
	}

	/**
	 * Matches a top-level Not whose argument contains EXISTS, with at least one required variable.
	 */
	private boolean isCorrelatedNotExistsFilter(DeferredFilter filter) {
		return !filter.requiredVars.isEmpty()
				&& filter.condition instanceof Not
				&& LmdbJoinPlanSupport.containsExists(((Not) filter.condition).getArg());
	}

	/**
	 * Returns [i, i] for the first factor by position that holds exactly one pattern and, together
	 * with the outer bindings, binds every required variable; candidates are not compared. Null
	 * for no required variables or no match.
	 */
	private int[] smallestSinglePatternBindingCoveringWindow(List<SegmentFactor> factors, Set<String> requiredVars,
			Set<String> boundBeforeSegment) {
		if (requiredVars.isEmpty()) {
			return null;
		}
		for (int i = 0; i < factors.size(); i++) {
			SegmentFactor factor = factors.get(i);
			if (factor.containedPatterns.size() != 1) {
				continue;
			}
			Set<String> availableVars = new HashSet<>(boundBeforeSegment);
			availableVars.addAll(factor.assuredBindingNames);
			if (availableVars.containsAll(requiredVars)) {
				return new int[] { i, i };
			}
		}
		return null;
	}

	/**
	 * Groups the binding set assignments that supply the filter's missing variables into one
	 * factor at the window start. An EXISTS filter needs every selected factor to bind only
	 * variables it requires, a filter tied to patterns needs a span of only binding-only factors,
	 * and the selected indexes must be contiguous. The group is materialized when possible and
	 * otherwise joined and wrapped.
	 */
	private boolean groupDeferredFilterOnBindingAssignments(List<SegmentFactor> factors,
			DeferredFilter deferredFilter, Set<String> boundBeforeSegment) {
		BindingAssignmentWindow window = bindingAssignmentCoveringWindow(factors, deferredFilter, boundBeforeSegment);
		if (window == null) {
			return false;
		}
		boolean bindingOnlySpan = isBindingOnlySpan(factors, window.startIndex, window.endIndex);
		boolean containsExists = LmdbJoinPlanSupport.containsExists(deferredFilter.condition);
		if (containsExists && !bindingAssignmentWindowBindsOnlyRequiredVars(factors, window, deferredFilter)) {
			return false;
		}
		if (!deferredFilter.originPatterns.isEmpty() && !bindingOnlySpan) {
			return false;
		}
		if (!bindingOnlySpan && !canGroupAcrossGraphSpan(factors, window, deferredFilter)) {
			return false;
		}
		if (!selectedIndexesAreContiguous(window.selectedIndexes)) {
			return false;
		}

		Deque<TupleExpr> selectedRoots = new ArrayDeque<>(window.selectedIndexes.size());
		Set<StatementPattern> containedPatterns = LmdbJoinPlanSupport.identityPatternSet();
		// The grouped order range spans the smallest first order and the largest last order of the
		// selected factors.
		int firstFactorOrder = Integer.MAX_VALUE;
		int lastFactorOrder = Integer.MIN_VALUE;
		for (Integer selectedIndex : window.selectedIndexes) {
			SegmentFactor factor = factors.get(selectedIndex);
			selectedRoots.addLast(factor.tupleExpr);
			containedPatterns.addAll(factor.containedPatterns);
			firstFactorOrder = Math.min(firstFactorOrder, factor.firstFactorOrder);
			lastFactorOrder = Math.max(lastFactorOrder, factor.lastFactorOrder);
		}

		TupleExpr filteredRoot = materializeFiniteBindingWindow(selectedRoots, List.of(deferredFilter))
				.orElseGet(() -> filterWrapper.wrap(buildJoinRoot(selectedRoots),
						List.of(deferredFilter), "bindingAssignments"));
		SegmentFactor groupedFactor = new SegmentFactor(filteredRoot, containedPatterns, firstFactorOrder,
				lastFactorOrder);
		int insertionIndex = window.startIndex;
		// Removes from the highest index down so earlier indexes stay valid; intValue() selects
		// remove(int) rather than remove(Object).
		for (int i = window.selectedIndexes.size() - 1; i >= 0; i--) {
			factors.remove(window.selectedIndexes.get(i).intValue());
		}
		factors.add(insertionIndex, groupedFactor);
		return true;
	}

	/**
	 * Wraps the first binding-only factor on which the filter fits as a split prefix filter, with
	 * names visible before it counted as the prefix. EXISTS conditions and conditions without
	 * variables are never placed here.
	 */
	private boolean groupDeferredFilterOnBindingPrefix(List<SegmentFactor> factors, DeferredFilter deferredFilter,
			Set<String> boundBeforeSegment) {
		if (LmdbJoinPlanSupport.containsExists(deferredFilter.condition)) {
			return false;
		}
		Set<String> conditionBindingNames = conditionBindingNames(deferredFilter);
		if (conditionBindingNames.isEmpty()) {
			return false;
		}

		Set<String> prefixBindingNames = new HashSet<>(boundBeforeSegment);
		for (int i = 0; i < factors.size(); i++) {
			SegmentFactor factor = factors.get(i);
			if (LmdbJoinPlanSupport.isBindingOnlyFactor(factor)) {
				Set<String> assignmentBindingNames = factor.assuredBindingNames;
				if (canApplyDeferredFilterToBindingPrefix(deferredFilter, prefixBindingNames, assignmentBindingNames,
						conditionBindingNames)) {
					TupleExpr filteredRoot = filterWrapper.wrap(factor.tupleExpr, List.of(deferredFilter),
							"bindingPrefix");
					factors.set(i, new SegmentFactor(filteredRoot, factor.containedPatterns, factor.firstFactorOrder,
							factor.lastFactorOrder));
					return true;
				}
			}
			// Names are added after the check so a factor's own bindings never count as its
			// prefix.
			addPrefixVisibleBindingNames(prefixBindingNames, factor);
		}
		return false;
	}

	/**
	 * Adds the factor's assured names and each contained pattern's assured names, without
	 * synthetic constants.
	 */
	private void addPrefixVisibleBindingNames(Set<String> prefixBindingNames, SegmentFactor factor) {
		addPlannerBindingNames(prefixBindingNames, factor.assuredBindingNames);
		for (StatementPattern pattern : factor.containedPatterns) {
			addPlannerBindingNames(prefixBindingNames, pattern.getAssuredBindingNames());
		}
	}

	/**
	 * Null names and names starting with "_const_" are skipped.
	 */
	private void addPlannerBindingNames(Set<String> targetBindingNames, Set<String> bindingNames) {
		if (bindingNames == null || bindingNames.isEmpty()) {
			return;
		}
		for (String bindingName : bindingNames) {
			// skip synthetic constant variables
			if (bindingName != null && !bindingName.startsWith("_const_")) {
				targetBindingNames.add(bindingName);
			}
		}
	}

	/**
	 * True when each index is one more than the previous; [2, 3, 4] passes, [2, 4] fails, and
	 * lists of zero or one element pass.
	 */
	private boolean selectedIndexesAreContiguous(List<Integer> selectedIndexes) {
		for (int i = 1; i < selectedIndexes.size(); i++) {
			if (selectedIndexes.get(i).intValue() != selectedIndexes.get(i - 1).intValue() + 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every selected factor's binding names are a subset of the filter's required
	 * variables.
	 */
	private boolean bindingAssignmentWindowBindsOnlyRequiredVars(List<SegmentFactor> factors,
			BindingAssignmentWindow window, DeferredFilter deferredFilter) {
		for (Integer selectedIndex : window.selectedIndexes) {
			SegmentFactor factor = factors.get(selectedIndex);
			if (!deferredFilter.requiredVars.containsAll(factor.bindingNames)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Both ends are inclusive.
	 */
	private boolean isBindingOnlySpan(List<SegmentFactor> factors, int startIndex, int endIndex) {
		for (int i = startIndex; i <= endIndex; i++) {
			if (!LmdbJoinPlanSupport.isBindingOnlyFactor(factors.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Allows grouping across graph factors only for a two-variable filter covered by two
	 * binding-only factors of one name each, neither topped by an EXISTS filter, when no graph
	 * factor between them binds either variable.
	 */
	private boolean canGroupAcrossGraphSpan(List<SegmentFactor> factors, BindingAssignmentWindow window,
			DeferredFilter deferredFilter) {
		if (window.selectedIndexes.size() != 2
				|| deferredFilter.requiredVars.size() != 2) {
			return false;
		}

		Set<String> coveredVars = new HashSet<>();
		for (Integer selectedIndex : window.selectedIndexes) {
			SegmentFactor factor = factors.get(selectedIndex);
			if (factor.bindingNames.size() != 1 || !LmdbJoinPlanSupport.isBindingOnlyFactor(factor)) {
				return false;
			}
			if (containsExistsFilter(factor.tupleExpr)) {
				return false;
			}
			coveredVars.addAll(factor.assuredBindingNames);
		}
		if (!coveredVars.containsAll(deferredFilter.requiredVars)) {
			return false;
		}

		// graph factors between the selected assignments must not touch the covered variables
		for (int i = window.startIndex; i <= window.endIndex; i++) {
			if (window.selectedIndexes.contains(i)) {
				continue;
			}
			SegmentFactor factor = factors.get(i);
			if (!LmdbJoinPlanSupport.isBindingOnlyFactor(factor)
					&& !Collections.disjoint(factor.bindingNames, coveredVars)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Follows only the chain of Filter nodes at the top of the expression; the first non-Filter
	 * node ends the search with false.
	 */
	private boolean containsExistsFilter(TupleExpr tupleExpr) {
		if (tupleExpr instanceof Filter) {
			Filter filter = (Filter) tupleExpr;
			return LmdbJoinPlanSupport.containsExists(filter.getCondition())
					|| containsExistsFilter(filter.getArg());
		}
		return false;
	}

	/**
	 * Greedy left-to-right scan: each binding-only factor that supplies at least one still-missing
	 * variable is selected until nothing is missing. A filter bound entirely outside the segment
	 * gives null, as does one the assignments cannot cover. Example: required {a, b}, factors
	 * BSA{a}, pattern, BSA{a, b} select indexes [0, 2].
	 */
	private BindingAssignmentWindow bindingAssignmentCoveringWindow(List<SegmentFactor> factors,
			DeferredFilter deferredFilter, Set<String> boundBeforeSegment) {
		Set<String> missingVars = new HashSet<>(deferredFilter.requiredVars);
		missingVars.removeAll(boundBeforeSegment);
		if (missingVars.isEmpty()) {
			return null;
		}

		List<Integer> selectedIndexes = new ArrayList<>();
		for (int i = 0; i < factors.size(); i++) {
			SegmentFactor factor = factors.get(i);
			if (!LmdbJoinPlanSupport.isBindingOnlyFactor(factor)
					|| Collections.disjoint(factor.assuredBindingNames, missingVars)) {
				continue;
			}
			selectedIndexes.add(i);
			missingVars.removeAll(factor.assuredBindingNames);
			if (missingVars.isEmpty()) {
				return new BindingAssignmentWindow(selectedIndexes);
			}
		}
		return null;
	}

	/**
	 * Single-filter grouping with the "smallestWindow" label.
	 */
	private boolean groupDeferredFilterOnWindow(List<SegmentFactor> factors, DeferredFilter filter, int[] window) {
		return groupDeferredFiltersOnWindow(factors, List.of(filter), window, "smallestWindow");
	}

	/**
	 * Replaces the inclusive window with one factor built from its roots in order, materialized
	 * when possible and otherwise joined left-deep and wrapped with the label. The order range
	 * comes from the first factor's first order and the last factor's last order, and removal runs
	 * from the end so indexes stay valid. Always returns true.
	 */
	private boolean groupDeferredFiltersOnWindow(List<SegmentFactor> factors, List<DeferredFilter> filters,
			int[] window, String placement) {
		Deque<TupleExpr> windowRoots = new ArrayDeque<>(window[1] - window[0] + 1);
		Set<StatementPattern> containedPatterns = LmdbJoinPlanSupport.identityPatternSet();
		int firstFactorOrder = factors.get(window[0]).firstFactorOrder;
		int lastFactorOrder = factors.get(window[1]).lastFactorOrder;
		for (int i = window[0]; i <= window[1]; i++) {
			SegmentFactor factor = factors.get(i);
			windowRoots.addLast(factor.tupleExpr);
			containedPatterns.addAll(factor.containedPatterns);
		}

		TupleExpr filteredRoot = materializeFiniteBindingWindow(windowRoots, filters)
				.orElseGet(() -> filterWrapper.wrap(buildJoinRoot(windowRoots), filters, placement));
		for (int i = window[1]; i >= window[0]; i--) {
			factors.remove(i);
		}
		factors.add(window[0], new SegmentFactor(filteredRoot, containedPatterns, firstFactorOrder, lastFactorOrder));
		return true;
	}

	/**
	 * Joins a window made only of repeatable binding set assignments into a single pre-filtered assignment, as long as
	 * the result stays within the materialized row limit.
	 */
	private Optional<TupleExpr> materializeFiniteBindingWindow(Deque<TupleExpr> roots,
			List<DeferredFilter> filters) {
		// Empty roots or no filters give an empty result, which makes callers fall back to a join
		// with a filter.
		if (roots.isEmpty() || filters.isEmpty()) {
			return Optional.empty();
		}

		List<BindingSetAssignment> assignments = new ArrayList<>(roots.size());
		LinkedHashSet<String> bindingNames = new LinkedHashSet<>();
		// Any root that is not a repeatable binding set assignment makes the whole window
		// ineligible; names are gathered in first-seen order for the result.
		for (TupleExpr root : roots) {
			if (root instanceof BindingSetAssignment
					&& ((BindingSetAssignment) root).hasRepeatableBindingSets()) {
				BindingSetAssignment assignment = (BindingSetAssignment) root;
				assignments.add(assignment);
				bindingNames.addAll(assignment.getAssuredBindingNames());
				continue;
			}
			return Optional.empty();
		}

		Map<DeferredFilter, Set<String>> filterBindingNames = new IdentityHashMap<>();
		// Every filter must be a plain equality or IN test whose variables all come from the
		// window.
		for (DeferredFilter filter : filters) {
			if (!isMaterializableFiniteCondition(filter.condition)) {
				return Optional.empty();
			}
			Set<String> conditionNames = conditionBindingNames(filter);
			if (!bindingNames.containsAll(conditionNames)) {
				return Optional.empty();
			}
			filterBindingNames.put(filter, conditionNames);
		}
		if (!filtersCoverTouchedAssignmentBindings(assignments, filterBindingNames)) {
			return Optional.empty();
		}

		// Starts with a single empty row so the first assignment's rows pass through the join
		// unchanged.
		List<BindingSet> rows = new ArrayList<>(1);
		rows.add(new MapBindingSet(0));
		List<DeferredFilter> pendingFilters = new ArrayList<>(filters);
		Set<String> availableNames = new HashSet<>();
		for (BindingSetAssignment assignment : assignments) {
			List<BindingSet> assignmentRows = bindingRows(assignment);
			rows = joinFiniteBindingRows(rows, assignmentRows, bindingNames.size());
			if (rows == null) {
				return Optional.empty();
			}
			// Once the join is empty no later assignment can add rows. The result is then usable
			// only if every filter was already applied, since applyMaterializedFilters leaves
			// empty input untouched.
			if (rows.isEmpty()) {
				break;
			}
			availableNames.addAll(assignment.getAssuredBindingNames());
			// Filters run as soon as their variables are available, which keeps intermediate row
			// counts small before the next join.
			rows = applyMaterializedFilters(rows, pendingFilters, filterBindingNames, availableNames);
			if (rows == null) {
				return Optional.empty();
			}
			if (exceedsMaterializedRowLimit(rows)) {
				return Optional.empty();
			}
		}
		// Filters still pending are applied over all window names; any left after that, or an
		// overflow, rejects the materialization.
		if (!pendingFilters.isEmpty()) {
			rows = applyMaterializedFilters(rows, pendingFilters, filterBindingNames, bindingNames);
			if (rows == null || !pendingFilters.isEmpty() || exceedsMaterializedRowLimit(rows)) {
				return Optional.empty();
			}
		}

		BindingSetAssignment materialized = new BindingSetAssignment();
		materialized.setBindingNames(bindingNames);
		materialized.setBindingSets(rows);
		return Optional.of(materialized);
	}

	/**
	 * Each filter must either ignore an assignment entirely or use all of its names. Example: an
	 * assignment on {a, b} with a filter on ?a alone fails.
	 */
	private boolean filtersCoverTouchedAssignmentBindings(List<BindingSetAssignment> assignments,
			Map<DeferredFilter, Set<String>> filterBindingNames) {
		for (Set<String> conditionNames : filterBindingNames.values()) {
			for (BindingSetAssignment assignment : assignments) {
				Set<String> assignmentNames = assignment.getAssuredBindingNames();
				if (!Collections.disjoint(assignmentNames, conditionNames)
						&& !conditionNames.containsAll(assignmentNames)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Copies the assignment's rows into a list; no binding sets gives an empty list, which empties
	 * the join.
	 */
	private List<BindingSet> bindingRows(BindingSetAssignment assignment) {
		if (assignment.getBindingSets() == null) {
			return List.of();
		}
		List<BindingSet> rows = new ArrayList<>();
		for (BindingSet row : assignment.getBindingSets()) {
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Nested-loop join of every compatible pair; incompatible pairs are skipped. Returns null as
	 * soon as a 65th row would be added, so a returned list never exceeds the row limit.
	 */
	private List<BindingSet> joinFiniteBindingRows(List<BindingSet> leftRows, List<BindingSet> rightRows,
			int bindingNameCount) {
		List<BindingSet> joinedRows = new ArrayList<>();
		for (BindingSet left : leftRows) {
			for (BindingSet right : rightRows) {
				BindingSet joined = joinFiniteBindingRow(left, right, bindingNameCount);
				if (joined == null) {
					continue;
				}
				if (joinedRows.size() >= MAX_MATERIALIZED_BINDING_WINDOW_ROWS) {
					return null;
				}
				joinedRows.add(joined);
			}
		}
		return joinedRows;
	}

	private boolean exceedsMaterializedRowLimit(List<BindingSet> rows) {
		return rows.size() > MAX_MATERIALIZED_BINDING_WINDOW_ROWS;
	}

	/**
	 * Merges two rows; a name present in both with values that differ per Objects.equals makes the
	 * pair incompatible and returns null.
	 */
	private BindingSet joinFiniteBindingRow(BindingSet left, BindingSet right, int bindingNameCount) {
		MapBindingSet joined = new MapBindingSet(bindingNameCount);
		for (Binding binding : left) {
			joined.addBinding(binding);
		}
		for (Binding binding : right) {
			String bindingName = binding.getName();
			if (joined.hasBinding(bindingName)) {
				if (!Objects.equals(joined.getValue(bindingName), binding.getValue())) {
					return null;
				}
			} else {
				joined.addBinding(binding);
			}
		}
		return joined;
	}

	/**
	 * Applies, in list order, each pending filter whose variables are all available, and removes
	 * it from pendingFilters so the caller sees which are left. Returns null when any current row
	 * feeds a calendar or duration literal into the condition, and returns the rows untouched when
	 * there are none.
	 */
	private List<BindingSet> applyMaterializedFilters(List<BindingSet> rows, List<DeferredFilter> pendingFilters,
			Map<DeferredFilter, Set<String>> filterBindingNames, Set<String> availableNames) {
		if (rows.isEmpty() || pendingFilters.isEmpty()) {
			return rows;
		}
		// i only moves past filters not yet applicable; after a removal the next filter occupies
		// slot i.
		for (int i = 0; i < pendingFilters.size();) {
			DeferredFilter filter = pendingFilters.get(i);
			if (!availableNames.containsAll(filterBindingNames.get(filter))) {
				i++;
				continue;
			}
			if (containsModeSensitiveFiniteValue(filter.condition, rows)) {
				return null;
			}
			rows = filterFiniteBindingRows(rows, filter);
			pendingFilters.remove(i);
		}
		return rows;
	}

	/**
	 * Keeps whole rows but evaluates the condition on a copy trimmed to the filter's binding
	 * scope, unless the scope is automatic or keeps all bindings. Variables outside the scope then
	 * read as unbound and make comparisons fail.
	 */
	private List<BindingSet> filterFiniteBindingRows(List<BindingSet> rows, DeferredFilter filter) {
		List<BindingSet> filteredRows = new ArrayList<>(rows.size());
		for (BindingSet row : rows) {
			BindingSet conditionInput = row;
			if (!filter.bindingScope.isAuto() && !filter.bindingScope.retainsAllBindings()) {
				QueryBindingSet retained = new QueryBindingSet(row);
				retained.retainAll(filter.bindingScope.bindingNames());
				conditionInput = retained;
			}
			if (evaluateFiniteCondition(filter.condition, conditionInput)) {
				filteredRows.add(row);
			}
		}
		return filteredRows;
	}

	/**
	 * Accepts only EQ or NE comparisons of variables and constants, IN lists of such operands with
	 * at least one member, and AND of these; every other expression, including OR and NOT, is
	 * rejected.
	 */
	private boolean isMaterializableFiniteCondition(ValueExpr condition) {
		if (condition instanceof And) {
			And and = (And) condition;
			return isMaterializableFiniteCondition(and.getLeftArg())
					&& isMaterializableFiniteCondition(and.getRightArg());
		}
		if (condition instanceof Compare) {
			Compare compare = (Compare) condition;
			return (compare.getOperator() == Compare.CompareOp.EQ
					|| compare.getOperator() == Compare.CompareOp.NE)
					&& isFiniteConditionOperand(compare.getLeftArg())
					&& isFiniteConditionOperand(compare.getRightArg());
		}
		if (condition instanceof ListMemberOperator) {
			ListMemberOperator listMember = (ListMemberOperator) condition;
			// The first argument is the tested value, so more than one argument means at least one
			// member.
			return listMember.getArguments().size() > 1
					&& listMember.getArguments().stream().allMatch(this::isFiniteConditionOperand);
		}
		return false;
	}

	private boolean isFiniteConditionOperand(ValueExpr valueExpr) {
		return valueExpr instanceof Var || valueExpr instanceof ValueConstant;
	}

	/**
	 * True when any row feeds a calendar or duration literal into the condition.
	 */
	private boolean containsModeSensitiveFiniteValue(ValueExpr condition, List<BindingSet> rows) {
		for (BindingSet row : rows) {
			if (containsModeSensitiveFiniteValue(condition, row)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirrors isMaterializableFiniteCondition: AND checks both sides, Compare checks both
	 * operands, and an IN list checks every argument.
	 */
	private boolean containsModeSensitiveFiniteValue(ValueExpr condition, BindingSet row) {
		if (condition instanceof And) {
			And and = (And) condition;
			return containsModeSensitiveFiniteValue(and.getLeftArg(), row)
					|| containsModeSensitiveFiniteValue(and.getRightArg(), row);
		}
		if (condition instanceof Compare) {
			Compare compare = (Compare) condition;
			return isModeSensitiveFiniteValue(compare.getLeftArg(), row)
					|| isModeSensitiveFiniteValue(compare.getRightArg(), row);
		}
		if (condition instanceof ListMemberOperator) {
			ListMemberOperator listMember = (ListMemberOperator) condition;
			for (ValueExpr argument : listMember.getArguments()) {
				if (isModeSensitiveFiniteValue(argument, row)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isModeSensitiveFiniteValue(ValueExpr valueExpr, BindingSet row) {
		return isModeSensitiveFiniteValue(finiteConditionValue(valueExpr, row));
	}

	/**
	 * Only XSD calendar and duration literals count; IRIs, blank nodes, non-XSD literals and a
	 * null value return false.
	 */
	private boolean isModeSensitiveFiniteValue(Value value) {
		if (value instanceof Literal) {
			Literal literal = (Literal) value;
			CoreDatatype coreDatatype = literal.getCoreDatatype();
			if (!coreDatatype.isXSDDatatype()) {
				return false;
			}
			CoreDatatype.XSD xsdDatatype = coreDatatype.asXSDDatatypeOrNull();
			return xsdDatatype != null && (xsdDatatype.isCalendarDatatype() || xsdDatatype.isDurationDatatype());
		}
		return false;
	}

	/**
	 * Unknown expression kinds evaluate false; AND stops at the first false side.
	 */
	private boolean evaluateFiniteCondition(ValueExpr condition, BindingSet row) {
		if (condition instanceof And) {
			And and = (And) condition;
			return evaluateFiniteCondition(and.getLeftArg(), row)
					&& evaluateFiniteCondition(and.getRightArg(), row);
		}
		if (condition instanceof Compare) {
			return evaluateFiniteCompare((Compare) condition, row);
		}
		if (condition instanceof ListMemberOperator) {
			return evaluateFiniteListMember((ListMemberOperator) condition, row);
		}
		return false;
	}

	/**
	 * An unbound operand makes the row fail for both = and !=; otherwise only a _true result from
	 * QueryEvaluationUtility.compare keeps the row.
	 */
	private boolean evaluateFiniteCompare(Compare compare, BindingSet row) {
		Value leftValue = finiteConditionValue(compare.getLeftArg(), row);
		Value rightValue = finiteConditionValue(compare.getRightArg(), row);
		if (leftValue == null || rightValue == null) {
			return false;
		}
		return QueryEvaluationUtility.compare(leftValue, rightValue, compare.getOperator(),
				true) == QueryEvaluationUtility.Result._true;
	}

	/**
	 * The first argument is tested against the others in order; unbound members are skipped and an
	 * unbound tested value fails. Example: ?x IN (1, ?y, 3) with ?x bound to 3 and ?y unbound
	 * skips ?y and matches 3.
	 */
	private boolean evaluateFiniteListMember(ListMemberOperator listMember, BindingSet row) {
		List<ValueExpr> arguments = listMember.getArguments();
		if (arguments.size() <= 1) {
			return false;
		}
		Value leftValue = finiteConditionValue(arguments.get(0), row);
		if (leftValue == null) {
			return false;
		}
		for (int i = 1; i < arguments.size(); i++) {
			Value memberValue = finiteConditionValue(arguments.get(i), row);
			if (memberValue != null
					&& QueryEvaluationUtility.compare(leftValue, memberValue, Compare.CompareOp.EQ,
							true) == QueryEvaluationUtility.Result._true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Operands were already checked to be Var or ValueConstant, so the cast holds. A Var holding a
	 * constant value uses it directly; otherwise the row is read by name and may give null.
	 */
	private Value finiteConditionValue(ValueExpr valueExpr, BindingSet row) {
		if (valueExpr instanceof ValueConstant) {
			return ((ValueConstant) valueExpr).getValue();
		}
		Var var = (Var) valueExpr;
		if (var.hasValue()) {
			return var.getValue();
		}
		String bindingName = var.getName();
		return bindingName == null ? null : row.getValue(bindingName);
	}

	/**
	 * For each start, extends the end until the window plus outer bindings cover requiredVars,
	 * counting non-binding-only factors as cost. Lower cost wins, then smaller size, and an
	 * earlier start keeps ties. Example: factors pattern{a}, BSA{b}, BSA{a} with required {a, b}
	 * give [0, 1] at cost 1 and [1, 2] at cost 0, so [1, 2] wins.
	 */
	private int[] smallestBindingCoveringWindow(List<SegmentFactor> factors, Set<String> requiredVars,
			Set<String> boundBeforeSegment) {
		if (factors.isEmpty()) {
			return null;
		}

		int bestStart = -1;
		int bestEnd = -1;
		int bestCost = Integer.MAX_VALUE;
		int bestSize = Integer.MAX_VALUE;

		for (int start = 0; start < factors.size(); start++) {
			Set<String> availableVars = new HashSet<>(boundBeforeSegment);
			int cost = 0;
			for (int end = start; end < factors.size(); end++) {
				SegmentFactor factor = factors.get(end);
				availableVars.addAll(factor.assuredBindingNames);
				cost += LmdbJoinPlanSupport.isBindingOnlyFactor(factor) ? 0 : 1;
				if (!availableVars.containsAll(requiredVars)) {
					continue;
				}
				int size = end - start + 1;
				if (cost < bestCost || (cost == bestCost && size < bestSize)) {
					bestStart = start;
					bestEnd = end;
					bestCost = cost;
					bestSize = size;
				}
				break;
			}
		}

		return bestStart < 0 ? null : new int[] { bestStart, bestEnd };
	}

	/**
	 * Finds the shortest contiguous window whose patterns, compared by identity, include all
	 * origin patterns; an earlier start keeps ties and null means no window covers them.
	 */
	private int[] smallestPatternCoveringWindow(List<SegmentFactor> factors, Set<StatementPattern> originPatterns) {
		int bestStart = -1;
		int bestEnd = -1;
		int bestSize = Integer.MAX_VALUE;

		for (int start = 0; start < factors.size(); start++) {
			Set<StatementPattern> covered = LmdbJoinPlanSupport.identityPatternSet();
			for (int end = start; end < factors.size(); end++) {
				covered.addAll(factors.get(end).containedPatterns);
				if (!covered.containsAll(originPatterns)) {
					continue;
				}
				int size = end - start + 1;
				if (size < bestSize) {
					bestStart = start;
					bestEnd = end;
					bestSize = size;
				}
				break;
			}
		}

		return bestStart < 0 ? null : new int[] { bestStart, bestEnd };
	}

	/**
	 * Only the end moves right, until the outer bindings plus the window's assured names cover
	 * requiredVars; null when even the last factor does not suffice.
	 */
	private int[] expandWindowToCoverRequiredVars(List<SegmentFactor> factors, int[] window,
			Set<String> requiredVars, Set<String> boundBeforeSegment) {
		if (requiredVars.isEmpty()) {
			return window;
		}
		Set<String> availableVars = new HashSet<>(boundBeforeSegment);
		for (int i = window[0]; i <= window[1]; i++) {
			availableVars.addAll(factors.get(i).assuredBindingNames);
		}
		if (availableVars.containsAll(requiredVars)) {
			return window;
		}

		for (int end = window[1] + 1; end < factors.size(); end++) {
			availableVars.addAll(factors.get(end).assuredBindingNames);
			if (availableVars.containsAll(requiredVars)) {
				return new int[] { window[0], end };
			}
		}
		return null;
	}

	private TupleExpr buildJoinRoot(Deque<TupleExpr> orderedArgs) {
		return buildJoinRoot(orderedArgs, false);
	}

	/**
	 * Consumes the deque. Left-deep gives join(join(a, b), c) and right-deep gives join(a, join(b,
	 * c)); an empty deque gives null.
	 */
	private TupleExpr buildJoinRoot(Deque<TupleExpr> orderedArgs, boolean rightDeepJoinTree) {
		if (orderedArgs.isEmpty()) {
			return null;
		}
		if (rightDeepJoinTree) {
			TupleExpr root = orderedArgs.removeLast();
			while (!orderedArgs.isEmpty()) {
				root = joinFactory.create(orderedArgs.removeLast(), root);
			}
			return root;
		}

		TupleExpr root = orderedArgs.removeFirst();
		while (!orderedArgs.isEmpty()) {
			root = joinFactory.create(root, orderedArgs.removeFirst());
		}
		return root;
	}

	/**
	 * Selected binding-only factor indexes in ascending order, with startIndex and endIndex as the
	 * first and last; factors between them may be unselected. Constructed only from a non-empty
	 * list.
	 */
	private static final class BindingAssignmentWindow {
		private final List<Integer> selectedIndexes;
		private final int startIndex;
		private final int endIndex;

		private BindingAssignmentWindow(List<Integer> selectedIndexes) {
			this.selectedIndexes = selectedIndexes;
			this.startIndex = selectedIndexes.getFirst();
			this.endIndex = selectedIndexes.getLast();
		}
	}
}
