/*
 * Prepares filter conditions and VALUES-style anchors for the LMDB join planner.
 * buildDeferredFilters splits each Filter into its AND conjuncts and records, for each one, its
 * variables, a cost, its origin pattern and a pass estimate from statistics. sortDeferredFilters
 * and toPlannerFilterConstraints then order those entries and turn them into JoinOrderPlanner
 * constraints. A second path rewrites an equality, IN or OR-of-equality condition on one unbound
 * variable into a one-column BindingSetAssignment, gated by a selectivity check and per-pattern
 * checks. The remaining helpers walk tuple expressions to compare statement patterns by identity
 * or by content, find EXISTS filters a required join already implies, and spot expressions that
 * split join-order segments.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.FilterSelectivityKeys;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.JoinOrderPlanner;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.ListBindingSet;

/**
 * Internal helpers for LMDB join planning: deferred filters, small literal filter anchors and join order separators.
 */
final class LmdbJoinPlanSupport {
	/**
	 * Upper bound on the number of distinct anchor values; a set of 33 values yields no anchor,
	 * while 32 still does.
	 */
	private static final int SMALL_LITERAL_FILTER_ANCHOR_LIMIT = 32;
	/**
	 * An anchor needs a pass ratio at or below this value, so an estimate of 0.5 qualifies and 0.8
	 * does not.
	 */
	private static final double SMALL_LITERAL_FILTER_ANCHOR_MAX_PASS_RATIO = 0.75d;

	private LmdbJoinPlanSupport() {
	}

	/**
	 * Produces one DeferredFilter per conjunct, not per Filter. For Filter(?a > 1 && ?b = ?c) with
	 * scope {a, b}, it yields two entries with indices 0 and 1, and the second has requiredVars
	 * {b} but conditionVars {b, c}. originalIndex keeps counting across all filters, so it records
	 * the global conjunct order that sortDeferredFilters uses as its last tie-breaker.
	 */
	static List<DeferredFilter> buildDeferredFilters(List<Filter> filters, Set<String> scopeBindingNames,
			EvaluationStatistics statistics) {
		if (filters.isEmpty()) {
			return List.of();
		}
		List<DeferredFilter> deferredFilters = new ArrayList<>(filters.size());
		int originalIndex = 0;
		for (Filter filter : filters) {
			for (ValueExpr condition : splitConjuncts(filter.getCondition())) {
				Set<String> conditionVars = DeferredFilter.conditionBindingNames(condition);
				Set<String> requiredVars = new HashSet<>(conditionVars);
				// Only variables bound inside the scope count as prerequisites, so a variable that
				// comes from outside never holds a filter back.
				requiredVars.retainAll(scopeBindingNames);
				deferredFilters
						.add(new DeferredFilter(condition, requiredVars, conditionVars,
								filterConditionCost(condition),
								originalIndex++,
								patternLocalBaseForFilterCondition(filter, condition),
								FilterSelectivityKeys.originPatternsForFilter(filter),
								estimateFilterPass(statistics, filter, condition),
								FilterBindingScope.resolve(filter)));
			}
		}
		return deferredFilters;
	}

	/**
	 * Marks a positive EXISTS over a single statement pattern as already applied when a required
	 * join argument must contain the same pattern, because every solution of that argument already
	 * satisfies the EXISTS. Entries that are already applied are left as they are.
	 */
	static void markRedundantRequiredExistsFilters(List<TupleExpr> requiredArgs, List<DeferredFilter> filters) {
		if (requiredArgs.isEmpty() || filters.isEmpty()) {
			return;
		}
		for (DeferredFilter filter : filters) {
			if (!filter.applied && isRedundantRequiredExistsFilter(requiredArgs, filter)) {
				filter.applied = true;
			}
		}
	}

	private static boolean isRedundantRequiredExistsFilter(List<TupleExpr> requiredArgs, DeferredFilter filter) {
		// Only a bare EXISTS whose subquery is directly a StatementPattern qualifies; NOT EXISTS
		// or a compound subquery returns null, so such a filter is never marked.
		StatementPattern pattern = positiveExistsStatementPattern(filter.condition);
		if (pattern == null) {
			return false;
		}
		for (TupleExpr arg : requiredArgs) {
			if (containsEquivalentRequiredPattern(arg, pattern)) {
				return true;
			}
		}
		return false;
	}

	private static StatementPattern positiveExistsStatementPattern(ValueExpr condition) {
		if (!(condition instanceof Exists)) {
			return null;
		}
		TupleExpr subQuery = ((Exists) condition).getSubQuery();
		return subQuery instanceof StatementPattern ? (StatementPattern) subQuery : null;
	}

	/**
	 * Descends only into branches whose every solution must contain the pattern: both sides of a
	 * Join, the left side of a LeftJoin or Difference, both arms of a Union (hence the &&), and
	 * the argument of the listed unary operators. Any other node, such as a projection or
	 * extension, answers false.
	 */
	static boolean containsEquivalentRequiredPattern(TupleExpr tupleExpr, StatementPattern expectedPattern) {
		if (tupleExpr instanceof StatementPattern) {
			return sameStatementPattern((StatementPattern) tupleExpr, expectedPattern);
		}
		if (tupleExpr instanceof Join) {
			Join join = (Join) tupleExpr;
			return containsEquivalentRequiredPattern(join.getLeftArg(), expectedPattern)
					|| containsEquivalentRequiredPattern(join.getRightArg(), expectedPattern);
		}
		if (tupleExpr instanceof LeftJoin) {
			return containsEquivalentRequiredPattern(((LeftJoin) tupleExpr).getLeftArg(), expectedPattern);
		}
		if (tupleExpr instanceof Difference) {
			return containsEquivalentRequiredPattern(((Difference) tupleExpr).getLeftArg(), expectedPattern);
		}
		if (tupleExpr instanceof Union) {
			Union union = (Union) tupleExpr;
			return containsEquivalentRequiredPattern(union.getLeftArg(), expectedPattern)
					&& containsEquivalentRequiredPattern(union.getRightArg(), expectedPattern);
		}
		if (tupleExpr instanceof Filter || tupleExpr instanceof Distinct || tupleExpr instanceof Reduced
				|| tupleExpr instanceof Order || tupleExpr instanceof Slice
				|| tupleExpr instanceof QueryRoot) {
			return containsEquivalentRequiredPattern(((UnaryTupleOperator) tupleExpr).getArg(), expectedPattern);
		}
		return false;
	}

	private static boolean sameStatementPattern(StatementPattern left, StatementPattern right) {
		return left.getScope() == right.getScope()
				&& samePatternVar(left.getSubjectVar(), right.getSubjectVar())
				&& samePatternVar(left.getPredicateVar(), right.getPredicateVar())
				&& samePatternVar(left.getObjectVar(), right.getObjectVar())
				&& samePatternVar(left.getContextVar(), right.getContextVar());
	}

	/**
	 * Two nulls are equal. If either var is a constant, both must be constants with equal values,
	 * so <x> never matches ?s. Otherwise the names must match and must not be null.
	 */
	private static boolean samePatternVar(Var left, Var right) {
		if (left == null || right == null) {
			return left == right;
		}
		if (left.hasValue() || right.hasValue()) {
			return left.hasValue() && right.hasValue() && left.getValue().equals(right.getValue());
		}
		return left.getName() != null && left.getName().equals(right.getName());
	}

	/**
	 * Flattens nested And nodes in left-to-right order, so And(And(a,b),c) becomes [a,b,c]. A
	 * non-And condition comes back as an immutable one-element list.
	 */
	static List<ValueExpr> splitConjuncts(ValueExpr condition) {
		if (condition instanceof And) {
			List<ValueExpr> conjuncts = new ArrayList<>();
			conjuncts.addAll(splitConjuncts(((And) condition).getLeftArg()));
			conjuncts.addAll(splitConjuncts(((And) condition).getRightArg()));
			return conjuncts;
		}
		return List.of(condition);
	}

	/**
	 * Rebuilds a left-deep And from clones, so [a,b,c] becomes And(And(a,b),c) and the input nodes
	 * are never reparented. An empty list throws from getFirst.
	 */
	static ValueExpr combinedCondition(List<ValueExpr> conditions) {
		ValueExpr result = conditions.getFirst().clone();
		for (int i = 1; i < conditions.size(); i++) {
			result = new And(result, conditions.get(i).clone());
		}
		return result;
	}

	static List<JoinOrderPlanner.FilterConstraint> toPlannerFilterConstraints(List<DeferredFilter> deferredFilters) {
		return toPlannerFilterConstraints(deferredFilters, false);
	}

	/**
	 * Each constraint carries clones of the condition and of any nested EXISTS subquery, so the
	 * planner works on copies rather than the deferred filter's own nodes. The estimate source is
	 * passed as its lower-cased enum name, for example HEURISTIC becomes "heuristic". The
	 * notExists flag is true only for a top-level NOT EXISTS.
	 */
	static List<JoinOrderPlanner.FilterConstraint> toPlannerFilterConstraints(List<DeferredFilter> deferredFilters,
			boolean costOnly) {
		if (deferredFilters.isEmpty()) {
			return List.of();
		}
		List<JoinOrderPlanner.FilterConstraint> constraints = new ArrayList<>(deferredFilters.size());
		for (DeferredFilter deferredFilter : deferredFilters) {
			NestedTupleExpression nestedTupleExpression = nestedTupleExpression(deferredFilter.condition);
			constraints.add(new JoinOrderPlanner.FilterConstraint(
					deferredFilter.requiredVars,
					deferredFilter.passEstimate.getPassRatio(),
					deferredFilter.conditionCost,
					deferredFilter.condition.toString(),
					deferredFilter.passEstimate.getSource().name().toLowerCase(),
					deferredFilter.passEstimate.getEvidenceCount(),
					deferredFilter.condition.clone(),
					nestedTupleExpression == null ? null : nestedTupleExpression.tupleExpr().clone(),
					nestedTupleExpression != null && nestedTupleExpression.notExists(),
					isLookupCompatibleFilter(deferredFilter.condition),
					costOnly));
		}
		return constraints;
	}

	/**
	 * Recognizes EXISTS and NOT EXISTS only at the top of the condition; an EXISTS nested under
	 * And or Or gives null.
	 */
	private static NestedTupleExpression nestedTupleExpression(ValueExpr condition) {
		if (condition instanceof Exists) {
			return new NestedTupleExpression(((Exists) condition).getSubQuery(), false);
		}
		if (condition instanceof Not && ((Not) condition).getArg() instanceof Exists) {
			return new NestedTupleExpression(((Exists) ((Not) condition).getArg()).getSubQuery(), true);
		}
		return null;
	}

	/**
	 * Accepts equalities made of vars and constants with at least one var, IN lists whose
	 * arguments are all vars or constants, and OR trees built only from these. For example, ?x =
	 * "a" || ?x IN (<p>, <q>) is accepted, while ?x < 3 and ?x = STR(?y) are not.
	 */
	private static boolean isLookupCompatibleFilter(ValueExpr condition) {
		if (condition instanceof Or) {
			Or or = (Or) condition;
			return isLookupCompatibleFilter(or.getLeftArg()) && isLookupCompatibleFilter(or.getRightArg());
		}
		if (condition instanceof ListMemberOperator) {
			List<ValueExpr> arguments = ((ListMemberOperator) condition).getArguments();
			for (int i = 0; i < arguments.size(); i++) {
				ValueExpr argument = arguments.get(i);
				if (!(argument instanceof Var) && !(argument instanceof ValueConstant)) {
					return false;
				}
			}
			return true;
		}
		if (condition instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) condition;
			return isLookupCompatibleEquality(sameTerm.getLeftArg(), sameTerm.getRightArg());
		}
		if (condition instanceof Compare) {
			Compare compare = (Compare) condition;
			return compare.getOperator() == Compare.CompareOp.EQ
					&& isLookupCompatibleEquality(compare.getLeftArg(), compare.getRightArg());
		}
		return false;
	}

	/**
	 * Both ?a = ?b and ?a = <c> qualify; an equality between two constants does not.
	 */
	private static boolean isLookupCompatibleEquality(ValueExpr left, ValueExpr right) {
		return isLookupOperand(left) && isLookupOperand(right)
				&& (left instanceof Var || right instanceof Var);
	}

	private static boolean isLookupOperand(ValueExpr valueExpr) {
		return valueExpr instanceof Var || valueExpr instanceof ValueConstant;
	}

	/**
	 * Returns a new sorted list and leaves the input unchanged. Cost-0 conditions come before
	 * cost-1 conditions. Among equal costs, conditions with no Exists anywhere come first, and the
	 * original index settles any remaining tie. An Or holding an EXISTS has cost 0 but still sorts
	 * after the other cost-0 conditions.
	 */
	static List<DeferredFilter> sortDeferredFilters(List<DeferredFilter> deferredFilters) {
		ArrayList<DeferredFilter> sorted = new ArrayList<>(deferredFilters);
		sorted.sort((left, right) -> {
			int byCost = Integer.compare(left.conditionCost, right.conditionCost);
			if (byCost != 0) {
				return byCost;
			}
			boolean leftContainsExists = containsExists(left.condition);
			boolean rightContainsExists = containsExists(right.condition);
			if (leftContainsExists != rightContainsExists) {
				return leftContainsExists ? 1 : -1;
			}
			return Integer.compare(left.originalIndex, right.originalIndex);
		});
		return sorted;
	}

	/**
	 * Walks the args backwards, so position i receives the patterns of args i+1 and later. For
	 * args [A,B,C] holding patterns a, b and c, the result is [{b,c},{c},{}]. Each entry is a
	 * fresh copy, so patterns added later do not leak into earlier entries.
	 */
	static List<Set<StatementPattern>> remainingPatternsAfterFactors(List<TupleExpr> orderedJoinArgs) {
		List<Set<StatementPattern>> remainingPatterns = new ArrayList<>(orderedJoinArgs.size());
		Set<StatementPattern> suffixPatterns = identityPatternSet();
		for (int i = orderedJoinArgs.size() - 1; i >= 0; i--) {
			Set<StatementPattern> after = identityPatternSet();
			after.addAll(suffixPatterns);
			remainingPatterns.addFirst(after);
			suffixPatterns.addAll(collectPatternIdentities(orderedJoinArgs.get(i)));
		}
		return remainingPatterns;
	}

	/**
	 * Uses an identity set, so two structurally equal patterns at different nodes are both kept.
	 */
	static Set<StatementPattern> collectPatternIdentities(TupleExpr tupleExpr) {
		Set<StatementPattern> patterns = identityPatternSet();
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern statementPattern) {
				patterns.add(statementPattern);
			}
		});
		return patterns;
	}

	/**
	 * Gives the binding names only for a repeatable expression that is a BindingSetAssignment, or
	 * one wrapped only in Filter, Distinct, Reduced or Slice, and only if every variable the
	 * expression references comes from that assignment. Filter(?x != <a>) over VALUES ?x gives
	 * {x}; a filter that references ?y gives empty.
	 */
	static Optional<Set<String>> positionableBindingSetAssignmentNames(TupleExpr tupleExpr) {
		if (!QueryEvaluationUtility.isRepeatable(tupleExpr)) {
			return Optional.empty();
		}
		if (tupleExpr instanceof BindingSetAssignment) {
			return Optional.of(tupleExpr.getAssuredBindingNames());
		}
		BindingSetAssignment leaf = bindingSetAssignmentLeaf(tupleExpr);
		if (leaf == null) {
			return Optional.empty();
		}
		Set<String> bindingNames = leaf.getAssuredBindingNames();
		Set<String> referencedNames = VarNameCollector.process(tupleExpr);
		if (!bindingNames.containsAll(referencedNames)) {
			return Optional.empty();
		}
		return Optional.of(bindingNames);
	}

	/**
	 * The IN case needs an unbound named var as its first argument and only constants after it. A
	 * single non-constant or unsafe value rejects the whole anchor. Duplicate values collapse in
	 * first-seen order, and ?x IN () ends with no values, which is rejected later.
	 */
	static BindingSetAssignment smallLiteralFilterAnchor(ValueExpr condition) {
		if (condition instanceof ListMemberOperator) {
			List<ValueExpr> arguments = ((ListMemberOperator) condition).getArguments();
			if (arguments.isEmpty() || !(arguments.getFirst() instanceof Var)) {
				return null;
			}
			Var filterVar = (Var) arguments.getFirst();
			String bindingName = filterVar.getName();
			if (bindingName == null || filterVar.hasValue()) {
				return null;
			}
			LinkedHashSet<Value> values = new LinkedHashSet<>();
			for (int i = 1; i < arguments.size(); i++) {
				ValueExpr argument = arguments.get(i);
				if (!(argument instanceof ValueConstant)) {
					return null;
				}
				Value value = ((ValueConstant) argument).getValue();
				if (!isSafeValuesAnchorValue(value)) {
					return null;
				}
				values.add(value);
			}
			return smallLiteralFilterAnchor(bindingName, values);
		}
		if (condition instanceof Or) {
			return smallLiteralOrEqualityFilterAnchor((Or) condition);
		}
		if (condition instanceof Compare && ((Compare) condition).getOperator() == Compare.CompareOp.EQ) {
			Compare compare = (Compare) condition;
			return smallLiteralFilterAnchor(compare.getLeftArg(), compare.getRightArg());
		}
		if (condition instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) condition;
			return smallLiteralFilterAnchor(sameTerm.getLeftArg(), sameTerm.getRightArg());
		}
		return null;
	}

	/**
	 * Without statistics the check passes, so anchoring then depends only on the shape checks.
	 */
	static boolean isSelectiveSmallLiteralFilterAnchor(EvaluationStatistics statistics, Filter filter,
			ValueExpr condition) {
		if (statistics == null) {
			return true;
		}
		return isSelectiveSmallLiteralFilterAnchor(estimateFilterPass(statistics, filter, condition));
	}

	/**
	 * The ratio must be finite and within [0,1], its source must not be HEURISTIC or UNKNOWN, and
	 * it must not exceed 0.75. The -1 estimate produced when statistics are null already fails the
	 * range check.
	 */
	static boolean isSelectiveSmallLiteralFilterAnchor(EvaluationStatistics.FilterPassEstimate estimate) {
		if (estimate == null || !isValidPassRatio(estimate.getPassRatio())) {
			return false;
		}
		if (estimate.getSource() == EvaluationStatistics.FilterPassEstimate.Source.HEURISTIC
				|| estimate.getSource() == EvaluationStatistics.FilterPassEstimate.Source.UNKNOWN) {
			// do not anchor on small filters unless we have an actual estimate
			return false;
		}
		return estimate.getPassRatio() <= SMALL_LITERAL_FILTER_ANCHOR_MAX_PASS_RATIO;
	}

	/**
	 * Only single-column anchors can be checked against an origin pattern; any other width is
	 * rejected.
	 */
	static boolean canMaterializeSmallLiteralFilterAnchor(Filter filter, ValueExpr condition,
			BindingSetAssignment anchor) {
		if (anchor == null || anchor.getAssuredBindingNames().size() != 1) {
			return false;
		}
		String bindingName = anchor.getAssuredBindingNames().iterator().next();
		return canMaterializeSmallLiteralFilterAnchor(patternLocalBaseForFilterCondition(filter, condition),
				bindingName);
	}

	/**
	 * Blocks only one case: the anchor variable is the origin pattern's unbound object and the
	 * predicate test fails. With ?s <…/age> ?o, binding o is refused, binding s is allowed, and ?s
	 * <…/title> ?o allows o. A missing pattern or name allows it.
	 */
	static boolean canMaterializeSmallLiteralFilterAnchor(StatementPattern pattern, String bindingName) {
		if (pattern == null || bindingName == null) {
			return true;
		}
		return !bindingName.equals(unboundName(pattern.getObjectVar())) || canDriveLiteralObjectFilterAnchor(pattern);
	}

	/**
	 * A one-element array lets the anonymous visitor set the flag. The ArbitraryLengthPath
	 * override calls super so nested paths are still visited, while the ZeroLengthPath override
	 * does not descend further.
	 */
	static boolean containsPathContextBinding(TupleExpr tupleExpr, String bindingName) {
		if (tupleExpr == null || bindingName == null) {
			return false;
		}
		boolean[] contains = { false };
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ArbitraryLengthPath node) {
				if (isNamedVar(node.getContextVar(), bindingName)) {
					contains[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(ZeroLengthPath node) {
				if (isNamedVar(node.getContextVar(), bindingName)) {
					contains[0] = true;
				}
			}
		});
		return contains[0];
	}

	/**
	 * The predicate must be a constant IRI whose string ends with one of the three listed
	 * suffixes, for example any IRI ending in /title.
	 */
	static boolean canDriveLiteralObjectFilterAnchor(StatementPattern pattern) {
		Var predicate = pattern.getPredicateVar();
		if (predicate == null || !predicate.hasValue() || !(predicate.getValue() instanceof IRI)) {
			return false;
		}
		String iri = predicate.getValue().stringValue();
		return iri.endsWith("/name") || iri.endsWith("/measuredValue") || iri.endsWith("/title");
	}

	/**
	 * Any one of these conditions makes the expression a separator: a Lateral, a variable scope
	 * change, a contained extension, a contained subquery, or a non-repeatable expression.
	 */
	static boolean isJoinOrderSeparator(TupleExpr tupleExpr) {
		return tupleExpr instanceof Lateral
				|| TupleExprs.isVariableScopeChange(tupleExpr)
				|| TupleExprs.containsExtension(tupleExpr)
				|| TupleExprs.containsSubquery(tupleExpr)
				|| !QueryEvaluationUtility.isRepeatable(tupleExpr);
	}

	/**
	 * Rejects NaN, infinities, negative values and values above 1, including the -1 used for
	 * unknown estimates.
	 */
	static boolean isValidPassRatio(double passRatio) {
		return Double.isFinite(passRatio) && passRatio >= 0.0d && passRatio <= 1.0d;
	}

	static boolean isFiniteNonNegative(double value) {
		return Double.isFinite(value) && value >= 0.0d;
	}

	/**
	 * Sorts the names before joining them, so {b,a} always prints as "a,b" whatever the set's
	 * iteration order.
	 */
	static String describeBindingNames(Set<String> bindingNames) {
		return String.join(",", new TreeSet<>(bindingNames));
	}

	/**
	 * Finds an Exists at any depth, including under Not or Or.
	 */
	static boolean containsExists(ValueExpr condition) {
		boolean[] contains = { false };
		condition.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Exists node) {
				contains[0] = true;
			}
		});
		return contains[0];
	}

	/**
	 * A binding-only factor holds binding names but no statement patterns.
	 */
	static boolean isBindingOnlyFactor(SegmentFactor factor) {
		return factor.containedPatterns.isEmpty() && !factor.bindingNames.isEmpty();
	}

	/**
	 * Membership is by reference, not by StatementPattern.equals.
	 */
	static Set<StatementPattern> identityPatternSet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/**
	 * Returns a pattern only when exactly one origin pattern of the filter intersects this
	 * conjunct. When none does, or a second match appears, the result is null.
	 */
	private static StatementPattern patternLocalBaseForFilterCondition(Filter filter, ValueExpr condition) {
		Set<StatementPattern> patterns = FilterSelectivityKeys.originPatternsForFilter(filter);
		StatementPattern match = null;
		for (StatementPattern pattern : patterns) {
			if (!FilterSelectivityKeys.conditionIntersectsPattern(condition, pattern)) {
				continue;
			}
			if (match != null) {
				return null;
			}
			match = pattern;
		}
		return match != null ? match : null;
	}

	/**
	 * Without statistics, returns an UNKNOWN estimate of -1. A conjunct that is the filter's whole
	 * condition, by reference, is estimated on the filter itself. Otherwise a cloned filter
	 * carrying a clone of the conjunct is estimated, so the query tree is never changed.
	 */
	static EvaluationStatistics.FilterPassEstimate estimateFilterPass(EvaluationStatistics statistics, Filter filter,
			ValueExpr condition) {
		if (statistics == null) {
			return new EvaluationStatistics.FilterPassEstimate(-1.0d,
					EvaluationStatistics.FilterPassEstimate.Source.UNKNOWN);
		}
		if (condition == filter.getCondition()) {
			return statistics.estimateFilterPass(filter);
		}
		Filter splitFilter = filter.clone();
		splitFilter.setCondition(condition.clone());
		return statistics.estimateFilterPass(splitFilter);
	}

	/**
	 * EXISTS, NOT EXISTS, ANY and ALL comparisons cost 1, and an And costs the maximum of its
	 * sides. Everything else, including an Or that holds an EXISTS, costs 0.
	 */
	private static int filterConditionCost(ValueExpr condition) {
		if (condition instanceof Exists || condition instanceof CompareAny || condition instanceof CompareAll) {
			return 1;
		}
		if (condition instanceof Not && ((Not) condition).getArg() instanceof Exists) {
			return 1;
		}
		if (condition instanceof And) {
			return Math.max(filterConditionCost(((And) condition).getLeftArg()),
					filterConditionCost(((And) condition).getRightArg()));
		}
		return 0;
	}

	/**
	 * The shared collector makes every disjunct bind the same variable.
	 */
	private static BindingSetAssignment smallLiteralOrEqualityFilterAnchor(Or condition) {
		OrEqualityAnchorCollector collector = new OrEqualityAnchorCollector();
		if (!collectOrEqualityAnchorValues(condition, collector)) {
			return null;
		}
		return smallLiteralFilterAnchor(collector.bindingName, collector.values);
	}

	/**
	 * Any unsupported leaf fails the whole Or. ?x = <a> || ?x IN (<b>, <c>) collects x with {a, b,
	 * c}; ?x = <a> || ?y = <b> fails because the names differ.
	 */
	private static boolean collectOrEqualityAnchorValues(ValueExpr condition, OrEqualityAnchorCollector collector) {
		if (condition instanceof Or) {
			Or or = (Or) condition;
			return collectOrEqualityAnchorValues(or.getLeftArg(), collector)
					&& collectOrEqualityAnchorValues(or.getRightArg(), collector);
		}
		if (condition instanceof Compare && ((Compare) condition).getOperator() == Compare.CompareOp.EQ) {
			Compare compare = (Compare) condition;
			return collectOrEqualityAnchorValue(compare.getLeftArg(), compare.getRightArg(), collector);
		}
		if (condition instanceof SameTerm) {
			SameTerm sameTerm = (SameTerm) condition;
			return collectOrEqualityAnchorValue(sameTerm.getLeftArg(), sameTerm.getRightArg(), collector);
		}
		if (condition instanceof ListMemberOperator) {
			return collectListMemberAnchorValues((ListMemberOperator) condition, collector);
		}
		return false;
	}

	/**
	 * Needs the var plus at least one constant, so a bare ?x IN () fails here and does not add an
	 * empty branch.
	 */
	private static boolean collectListMemberAnchorValues(ListMemberOperator condition,
			OrEqualityAnchorCollector collector) {
		List<ValueExpr> arguments = condition.getArguments();
		if (arguments.size() < 2) {
			return false;
		}

		ValueExpr filterArgument = arguments.getFirst();
		if (!(filterArgument instanceof Var)) {
			return false;
		}

		Var filterVar = (Var) filterArgument;
		String bindingName = filterVar.getName();
		if (bindingName == null || filterVar.hasValue()) {
			return false;
		}

		for (int i = 1; i < arguments.size(); i++) {
			ValueExpr argument = arguments.get(i);
			if (!(argument instanceof ValueConstant)) {
				return false;
			}
			if (!collectOrEqualityAnchorValue(filterVar, ((ValueConstant) argument).getValue(), collector)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts the constant on either side of the equality.
	 */
	private static boolean collectOrEqualityAnchorValue(ValueExpr leftArg, ValueExpr rightArg,
			OrEqualityAnchorCollector collector) {
		if (leftArg instanceof Var && rightArg instanceof ValueConstant) {
			return collectOrEqualityAnchorValue((Var) leftArg, ((ValueConstant) rightArg).getValue(), collector);
		}
		if (rightArg instanceof Var && leftArg instanceof ValueConstant) {
			return collectOrEqualityAnchorValue((Var) rightArg, ((ValueConstant) leftArg).getValue(), collector);
		}
		return false;
	}

	/**
	 * The first accepted var fixes the binding name, and any later var with another name fails the
	 * whole collection.
	 */
	private static boolean collectOrEqualityAnchorValue(Var filterVar, Value value,
			OrEqualityAnchorCollector collector) {
		String bindingName = filterVar.getName();
		if (bindingName == null || filterVar.hasValue() || !isSafeValuesAnchorValue(value)) {
			return false;
		}
		if (collector.bindingName == null) {
			collector.bindingName = bindingName;
		} else if (!collector.bindingName.equals(bindingName)) {
			return false;
		}
		collector.values.add(value);
		return true;
	}

	private static String unboundName(Var var) {
		if (var == null || var.hasValue()) {
			return null;
		}
		return var.getName();
	}

	private static boolean isNamedVar(Var var, String bindingName) {
		return var != null && bindingName.equals(var.getName());
	}

	private static BindingSetAssignment smallLiteralFilterAnchor(ValueExpr leftArg, ValueExpr rightArg) {
		if (leftArg instanceof Var && rightArg instanceof ValueConstant) {
			return smallLiteralFilterAnchor((Var) leftArg, (ValueConstant) rightArg);
		}
		if (rightArg instanceof Var && leftArg instanceof ValueConstant) {
			return smallLiteralFilterAnchor((Var) rightArg, (ValueConstant) leftArg);
		}
		return null;
	}

	/**
	 * Builds a one-row anchor from an equality such as ?x = <a>.
	 */
	private static BindingSetAssignment smallLiteralFilterAnchor(Var filterVar, ValueConstant valueConstant) {
		String bindingName = filterVar.getName();
		if (bindingName == null || filterVar.hasValue()) {
			return null;
		}

		Value value = valueConstant.getValue();
		if (!isSafeValuesAnchorValue(value)) {
			return null;
		}

		LinkedHashSet<Value> values = new LinkedHashSet<>();
		values.add(value);

		return smallLiteralFilterAnchor(bindingName, values);
	}

	/**
	 * Builds a one-column VALUES table with one row per value, in insertion order. An empty set,
	 * or one with more than 32 values, gives null.
	 */
	static BindingSetAssignment smallLiteralFilterAnchor(String bindingName, LinkedHashSet<Value> values) {
		if (values.isEmpty() || values.size() > SMALL_LITERAL_FILTER_ANCHOR_LIMIT) {
			return null;
		}

		BindingSetAssignment assignment = new BindingSetAssignment();
		assignment.setBindingNames(Set.of(bindingName));

		List<String> bindingNames = List.of(bindingName);
		List<BindingSet> bindingSets = new ArrayList<>(values.size());
		for (Value value : values) {
			bindingSets.add(new ListBindingSet(bindingNames, List.of(value)));
		}
		assignment.setBindingSets(List.copyOf(bindingSets));
		return assignment;
	}

	/**
	 * Only IRIs and literals qualify, so blank nodes, triples and null fail; literals are further
	 * filtered by datatype.
	 */
	static boolean isSafeValuesAnchorValue(Value value) {
		return value != null && isValuesExpressible(value) && !isUnsafeCoreInEqualityValue(value);
	}

	private static boolean isValuesExpressible(Value value) {
		return value instanceof IRI || value instanceof Literal;
	}

	/**
	 * Literals whose datatype is not an XSD type, such as language-tagged strings, pass this
	 * check.
	 */
	private static boolean isUnsafeCoreInEqualityValue(Value value) {
		if (!(value instanceof Literal)) {
			return false;
		}
		CoreDatatype coreDatatype = ((Literal) value).getCoreDatatype();
		if (coreDatatype.isXSDDatatype()) {
			CoreDatatype.XSD xsdDatatype = coreDatatype.asXSDDatatypeOrNull();
			// numeric, calendar, duration and boolean literals are never used as anchor values
			return xsdDatatype.isNumericDatatype() || xsdDatatype.isCalendarDatatype()
					|| xsdDatatype.isDurationDatatype() || xsdDatatype == CoreDatatype.XSD.BOOLEAN;
		}
		return false;
	}

	/**
	 * Strips the listed wrappers until it reaches a non-wrapper node, which counts only if it is a
	 * BindingSetAssignment.
	 */
	private static BindingSetAssignment bindingSetAssignmentLeaf(TupleExpr tupleExpr) {
		TupleExpr current = tupleExpr;
		while (isPositionableBindingSetAssignmentWrapper(current)) {
			current = ((UnaryTupleOperator) current).getArg();
		}
		if (current instanceof BindingSetAssignment) {
			return (BindingSetAssignment) current;
		}
		return null;
	}

	private static boolean isPositionableBindingSetAssignmentWrapper(TupleExpr tupleExpr) {
		return tupleExpr instanceof Filter || tupleExpr instanceof Distinct
				|| tupleExpr instanceof Reduced || tupleExpr instanceof Slice;
	}

	private record NestedTupleExpression(TupleExpr tupleExpr, boolean notExists) {
	}

	/**
	 * Accumulates state across one recursive OR walk: the first var name seen and the distinct
	 * values in order.
	 */
	private static final class OrEqualityAnchorCollector {
		private String bindingName;
		private final LinkedHashSet<Value> values = new LinkedHashSet<>();
	}
}
