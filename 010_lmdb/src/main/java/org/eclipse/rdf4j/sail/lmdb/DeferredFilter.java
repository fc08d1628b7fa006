/*
 * Holds one filter condition that planning has set aside, along with the variables it needs, its
 * estimated cost, its position, an optional pattern base, the patterns it came from and a pass
 * estimate, plus a mutable applied flag. The two shorter constructors chain into the full one. The
 * first derives the condition variables from the expression, and the second sets the binding scope
 * to AUTO. Variable sets are stored as unmodifiable copies and origin patterns as an
 * identity-based copy, so later changes to the caller's collections do not reach this object.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * A filter condition held back for placement during planning, together with its cost and origin metadata.
 */
final class DeferredFilter {
	final ValueExpr condition;
	final Set<String> requiredVars;
	/**
	 * Names the condition itself mentions; when derived, null names and names starting with
	 * "_const_" are excluded, so it can differ from the caller-supplied requiredVars.
	 */
	final Set<String> conditionVars;
	/** Estimated evaluation cost. */
	final int conditionCost;
	final int originalIndex;
	final StatementPattern patternLocalBase;
	/**
	 * The patterns this filter originates from; compared by identity.
	 */
	final Set<StatementPattern> originPatterns;
	final EvaluationStatistics.FilterPassEstimate passEstimate;
	final Filter.ConditionBindingScope bindingScope;
	/**
	 * The only non-final field; it starts false and no constructor sets it.
	 */
	boolean applied;

	DeferredFilter(final ValueExpr condition, final Set<String> requiredVars,
			final int conditionCost, final int originalIndex, final StatementPattern patternLocalBase,
			final Set<StatementPattern> originPatterns,
			final EvaluationStatistics.FilterPassEstimate passEstimate) {
		// conditionBindingNames is evaluated before the chained call, so a null condition yields
		// an empty variable set rather than an exception.
		this(condition, requiredVars, conditionBindingNames(condition), conditionCost, originalIndex,
				patternLocalBase, originPatterns, passEstimate);
	}

	DeferredFilter(final ValueExpr condition, final Set<String> requiredVars,
			final Set<String> conditionVars, final int conditionCost, final int originalIndex,
			final StatementPattern patternLocalBase, final Set<StatementPattern> originPatterns,
			final EvaluationStatistics.FilterPassEstimate passEstimate) {
		this(condition, requiredVars, conditionVars, conditionCost, originalIndex, patternLocalBase,
				originPatterns, passEstimate, Filter.ConditionBindingScope.AUTO);
	}

	DeferredFilter(final ValueExpr condition, final Set<String> requiredVars,
			final Set<String> conditionVars, final int conditionCost, final int originalIndex,
			final StatementPattern patternLocalBase, final Set<StatementPattern> originPatterns,
			final EvaluationStatistics.FilterPassEstimate passEstimate,
			final Filter.ConditionBindingScope bindingScope) {
		this.condition = condition;
		// Set.copyOf makes unmodifiable copies and throws NullPointerException if the set or any
		// element is null.
		this.requiredVars = Set.copyOf(requiredVars);
		this.conditionVars = Set.copyOf(conditionVars);
		this.conditionCost = conditionCost;
		this.originalIndex = originalIndex;
		this.patternLocalBase = patternLocalBase;
		// With identity membership, two distinct patterns that are equal by equals() are both
		// kept.
		this.originPatterns = identityCopy(originPatterns);
		this.passEstimate = passEstimate;
		this.bindingScope = bindingScope;
	}

	static Set<String> conditionBindingNames(final ValueExpr condition) {
		if (condition == null) {
			return Set.of();
		}
		// Copied into a HashSet because removeIf on the next line needs a mutable set.
		final Set<String> bindingNames = new HashSet<>(VarNameCollector.process(condition));
		// For example, {x, _const_1, null} becomes {x}.
		bindingNames.removeIf(name -> name == null || name.startsWith("_const_"));
		return bindingNames;
	}

	static Set<StatementPattern> identityCopy(final Set<StatementPattern> patterns) {
		// Membership uses == rather than equals(); the returned set is mutable.
		final Set<StatementPattern> copy = Collections.newSetFromMap(new IdentityHashMap<>());
		copy.addAll(patterns);
		return copy;
	}
}
