/*
 * Pushes values that a pure VALUES right side fixes in every row into the left side's statement
 * patterns as constants, then chooses per evaluation between that restricted plan and the
 * unchanged one. prepare declines with null at each failed screen: join placement and
 * repeatability, guaranteed fixed outputs, left-side shape, graph-context and scope conflicts, and
 * binding-injection safety. Otherwise it substitutes into a tree other than the left argument and
 * returns a Hint. guard wraps both compiled steps and falls back to the original whenever incoming
 * bindings could clash with the substitution.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

final class NativeUniformValuesJoin {
	/**
	 * constrainedNames are the variables that were replaced by constants. graphSelectors are the
	 * guarded selectors that guard must protect.
	 */
	record Hint(TupleExpr original, TupleExpr restricted, NativeValuePositionAnalysis positions,
			Set<String> constrainedNames, Set<String> graphSelectors) {
	}

	private NativeUniformValuesJoin() {
	}

	static Hint prepare(Join join, QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		// Merge joins, right sides that aren't repeatable pure VALUES, and joins under grouping,
		// ordering or a non-repeatable query are left alone.
		if (join.isMergeJoin() || !valuesOnly(join.getRightArg())
				|| !QueryEvaluationUtility.isRepeatableWithinPreparation(join.getRightArg())
				|| !hasUnorderedRepeatableQueryRoot(join, strategy)) {
			return null;
		}
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(
				join.getRightArg(), EmptyBindingSet.getInstance());
		QueryAlgebraBindingAnalysis.OutputFacts facts = analysis.outputFacts(join.getRightArg());
		if (!facts.guaranteedOutputsKnown() || facts.fixedValues().isEmpty()) {
			return null;
		}
		NativeGraphFusion.Prepared prepared = NativeGraphFusion.prepare(
				join.getLeftArg(), context.getDataset(), strategy);
		TupleExpr physical = prepared.expression();
		NativeValuePositionAnalysis positions = prepared.positions();
		// If graph fusion handed back the left argument itself, it is cloned together with its
		// value positions. This way substitution never edits the tree that the fallback step
		// evaluates.
		if (physical == join.getLeftArg()) {
			physical = physical.clone();
			NativeGraphFusion.linkLogicalOrigins(join.getLeftArg(), physical);
			positions = strategy.copyValuePositions(join.getLeftArg(), physical);
		}
		if (!positivePatternTree(physical)) {
			return null;
		}
		Map<String, Integer> masks = strategy.valuePositionMasks(join.getLeftArg());
		Map<String, Value> constants = new HashMap<>();
		for (Map.Entry<String, Value> entry : facts.fixedValues().entrySet()) {
			String name = entry.getKey();
			Value value = entry.getValue();
			// A candidate must be a guaranteed output, not a guarded selector and free of remote
			// identity, and must be the same in every row of some VALUES block. For example,
			// VALUES ?x {:a :a} keeps ?x while VALUES ?x {:a :b} drops it. Its id, looked up with
			// the variable's position mask (0 if absent), must also pass termProbeSafeId.
			if (!facts.guaranteedOutputs().contains(name) || prepared.guardedSelectors().contains(name)
					|| RemoteBNode.containsRemoteIdentity(value)
					|| !uniformInOccurrence(join.getRightArg(), name, value)) {
				continue;
			}
			long id = source.idOf(value, masks.getOrDefault(name, 0));
			if (LmdbNativeAggregatePlannerBase.termProbeSafeId(id, value)) {
				constants.put(name, value);
			}
		}
		if (constants.isEmpty()) {
			return null;
		}
		// Graph context variables are dropped. So are names that a scope-changing union uses
		// inside without exposing them, since those inner occurrences are scoped apart from the
		// join's variable.
		physical.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern statement) {
				Var contextVar = statement.getContextVar();
				if (contextVar != null) {
					constants.remove(contextVar.getName());
				}
			}

			@Override
			public void meet(Union union) {
				if (TupleExprs.isVariableScopeChange(union)) {
					Set<String> names = VarNameCollector.process(union);
					constants.keySet().removeIf(name -> names.contains(name)
							&& !union.getBindingNames().contains(name));
				}
				super.meet(union);
			}
		});
		if (constants.isEmpty()) {
			return null;
		}
		QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility.querySafetySnapshot(
				physical, strategy.getQueryExecutionPolicy());
		// Each name is checked alone first so an unsafe one removes only itself, then the
		// survivors are checked together. checkedPhysical exists because the lambda needs an
		// effectively final reference and physical was reassigned.
		TupleExpr checkedPhysical = physical;
		constants.keySet().removeIf(name -> !safety.permitsBindingInjection(
				checkedPhysical, Set.of(name)));
		if (constants.isEmpty()
				|| !safety.permitsBindingInjection(physical, constants.keySet())
				|| !safety.isRepeatable(physical)
				|| safety.mayRaiseQueryFatalError(physical)) {
			return null;
		}

		// The one-element array lets the anonymous visitor report whether anything was
		// substituted.
		boolean[] changed = {false};
		physical.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern statement) {
				for (Var variable : statement.getVarList()) {
					Value constant = constants.get(variable.getName());
					// Only free, named variables are replaced. The replacement keeps the name,
					// blank-node flag, graph context depth and scope-change flag, so the rest of
					// the plan sees the same variable, now fixed.
					if (constant != null && !variable.hasValue() && !variable.isConstant()
							&& !variable.isAnonymous()) {
						Var replacement = Var.of(variable.getName(), constant, false, false, variable.isBNode());
						replacement.setGraphContextDepth(variable.getGraphContextDepth());
						replacement.setVariableScopeChange(variable.isVariableScopeChange());
						variable.replaceWith(replacement);
						changed[0] = true;
					}
				}
			}
		});
		return changed[0]
				? new Hint(join.getLeftArg(), physical, positions, Set.copyOf(constants.keySet()),
						prepared.guardedSelectors())
				: null;
	}

	/**
	 * Classes are compared exactly, so only a BindingSetAssignment with repeatable rows, a
	 * SingletonSet and plain joins of those pass. For example, Join(VALUES, SingletonSet) passes,
	 * while any scope change fails.
	 */
	private static boolean valuesOnly(TupleExpr expr) {
		if (TupleExprs.isVariableScopeChange(expr)) {
			return false;
		}
		if (expr.getClass() == BindingSetAssignment.class) {
			return ((BindingSetAssignment) expr).hasRepeatableBindingSets();
		}
		if (expr.getClass() == SingletonSet.class) {
			return true;
		}
		return expr.getClass() == Join.class
				&& valuesOnly(((Join) expr).getLeftArg())
				&& valuesOnly(((Join) expr).getRightArg());
	}

	/**
	 * An empty VALUES block proves nothing and yields false. In a join one proving side suffices,
	 * because every joined row carries that side's binding.
	 */
	private static boolean uniformInOccurrence(TupleExpr expr, String name, Value value) {
		if (expr instanceof BindingSetAssignment) {
			boolean any = false;
			for (BindingSet row : ((BindingSetAssignment) expr).getBindingSets()) {
				Value actual = row.getValue(name);
				if (actual == null || !value.equals(actual)) {
					return false;
				}
				any = true;
			}
			return any;
		}
		if (expr instanceof Join) {
			return uniformInOccurrence(((Join) expr).getLeftArg(), name, value)
					|| uniformInOccurrence(((Join) expr).getRightArg(), name, value);
		}
		return false;
	}

	/**
	 * Only unordered statement patterns, non-merge joins, unions, extensions, filters and
	 * singleton sets are allowed, and a scope change is tolerated only on unions and statement
	 * patterns.
	 */
	private static boolean positivePatternTree(TupleExpr expr) {
		if (TupleExprs.isVariableScopeChange(expr)
				&& expr.getClass() != Union.class
				&& expr.getClass() != StatementPattern.class) {
			return false;
		}
		if (expr.getClass() == StatementPattern.class) {
			return ((StatementPattern) expr).getStatementOrder() == null;
		}
		if (expr.getClass() == Join.class) {
			Join join = (Join) expr;
			return !join.isMergeJoin() && positivePatternTree(join.getLeftArg())
					&& positivePatternTree(join.getRightArg());
		}
		if (expr.getClass() == Union.class) {
			Union union = (Union) expr;
			return positivePatternTree(union.getLeftArg()) && positivePatternTree(union.getRightArg());
		}
		if (expr.getClass() == Extension.class) {
			return positivePatternTree(((Extension) expr).getArg());
		}
		if (expr.getClass() == Filter.class) {
			return positivePatternTree(((Filter) expr).getArg());
		}
		return expr.getClass() == SingletonSet.class;
	}

	/**
	 * A Group or Order above the join, or no QueryRoot at all, declines. The whole query must also
	 * be repeatable and unable to raise a fatal error.
	 */
	private static boolean hasUnorderedRepeatableQueryRoot(Join join, LmdbNativeEvaluationStrategy strategy) {
		QueryModelNode node = join;
		while (node != null && !(node instanceof QueryRoot)) {
			if (node instanceof Group || node instanceof Order) {
				return false;
			}
			node = node.getParentNode();
		}
		if (!(node instanceof QueryRoot)) {
			return false;
		}
		QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility
				.querySafetySnapshot(node, strategy.getQueryExecutionPolicy());
		return safety.isRepeatable(node) && !safety.mayRaiseQueryFatalError(node);
	}

	static QueryEvaluationStep guard(Hint hint, QueryEvaluationStep original, QueryEvaluationStep restricted) {
		if (!hint.graphSelectors().isEmpty()) {
			restricted = new NativeGraphAliasGuardStep(
					restricted, hint.graphSelectors(), () -> original);
		}
		QueryEvaluationStep fast = restricted;
		return bindings -> {
			// Native row binding types and graph-framed bindings take the original plan, as does
			// any incoming binding for a constrained name. For example, a caller binding ?x would
			// otherwise meet patterns where ?x is already fixed to the VALUES constant.
			if (bindings instanceof RowBindingSetView || bindings instanceof NativeProjectedBindingSet
					|| bindings instanceof NativeEntryBindings
					|| GraphFrameBindings.from(bindings) != GraphFrameBindings.EMPTY) {
				return original.evaluate(bindings);
			}
			for (String name : hint.constrainedNames()) {
				if (bindings.hasBinding(name)) {
					return original.evaluate(bindings);
				}
			}
			return fast.evaluate(bindings);
		};
	}
}
