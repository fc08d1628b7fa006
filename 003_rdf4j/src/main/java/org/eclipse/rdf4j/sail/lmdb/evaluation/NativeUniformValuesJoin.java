/*
 * Substitutes constants into a copy of a join's left side when its right side is made only of
 * VALUES rows and a variable has the same value in every row. prepare runs a chain of checks and
 * returns null as soon as one fails. On success it returns a Hint holding the untouched left
 * argument, the rewritten copy, the copy's value positions and the names that were substituted.
 * guard then wraps the evaluation steps built for both forms. It sends plain incoming bindings to
 * the rewritten step and all other bindings to the original.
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
	private NativeUniformValuesJoin() {
	}

	/**
	 * Pairs the original left argument with its constant-substituted copy. constrainedNames are
	 * the injected variables, and graphSelectors are the selectors guarded by graph fusion.
	 */
	record Hint(
			TupleExpr original,
			TupleExpr restricted,
			NativeValuePositionAnalysis positions,
			Set<String> constrainedNames,
			Set<String> graphSelectors) {
	}

	static Hint prepare(Join join, QueryEvaluationContext qctx, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		// Merge joins are refused, and so is any right side that is not a pure
		// BindingSetAssignment/SingletonSet join tree.
		if (join.isMergeJoin() || !valuesOnly(join.getRightArg())) {
			return null;
		}
		if (!QueryEvaluationUtility.isRepeatableWithinPreparation(join.getRightArg())
				|| !hasUnorderedRepeatableQueryRoot(join, strategy)) {
			return null;
		}
		// Analysing the right side with no incoming bindings yields the values it fixes for every
		// output row, independent of any caller.
		QueryAlgebraBindingAnalysis valuesAnalysis = QueryAlgebraBindingAnalysis.withBindingValues(join.getRightArg(),
				EmptyBindingSet.getInstance());
		QueryAlgebraBindingAnalysis.OutputFacts valueFacts = valuesAnalysis.outputFacts(join.getRightArg());
		if (!valueFacts.guaranteedOutputsKnown() || valueFacts.fixedValues().isEmpty()) {
			return null;
		}
		NativeGraphFusion.Prepared prepared = NativeGraphFusion.prepare(join.getLeftArg(), qctx, strategy);
		TupleExpr restricted = prepared.expression();
		NativeValuePositionAnalysis positions = prepared.positions();
		// Graph fusion may hand back the live left argument; cloning it keeps the substitutions
		// below from mutating the tree that the original step still evaluates.
		if (restricted == join.getLeftArg()) {
			restricted = restricted.clone();
			NativeGraphFusion.linkLogicalOrigins(join.getLeftArg(), restricted);
			positions = strategy.copyValuePositions(join.getLeftArg(), restricted);
		}
		if (!positivePatternTree(restricted)) {
			return null;
		}
		// A name with no recorded position gets mask 0 when its store id is looked up.
		Map<String, Integer> masks = strategy.valuePositionMasks(join.getLeftArg());
		Map<String, Value> constants = new HashMap<>();
		for (Map.Entry<String, Value> entry : valueFacts.fixedValues().entrySet()) {
			String name = entry.getKey();
			Value value = entry.getValue();
			// A name is skipped unless it is guaranteed bound, is not a guarded graph selector,
			// carries no remote blank-node identity and has one value in every row of some
			// assignment.
			if (!valueFacts.guaranteedOutputs().contains(name)
					|| prepared.guardedSelectors().contains(name)
					|| RemoteBNode.containsRemoteIdentity(value)
					|| !uniformInOccurrence(join.getRightArg(), name, value)) {
				continue;
			}
			// Only values whose store id passes termProbeSafeId become constants.
			long id = source.idOf(value, masks.getOrDefault(name, 0));
			if (LmdbNativeAggregatePlannerBase.termProbeSafeId(id, value)) {
				constants.put(name, value);
			}
		}
		if (constants.isEmpty()) {
			return null;
		}
		// Context variables and variables hidden by a scoped union are not injected.
		restricted.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern node) {
				Var context = node.getContextVar();
				if (context != null) {
					constants.remove(context.getName());
				}
			}

			@Override
			public void meet(Union node) {
				if (TupleExprs.isVariableScopeChange(node)) {
					Set<String> arms = VarNameCollector.process(node);
					constants.keySet()
							.removeIf(name -> arms.contains(name) && !node.getBindingNames().contains(name));
				}
				super.meet(node);
			}
		});
		if (constants.isEmpty()) {
			return null;
		}
		QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility
				.querySafetySnapshot(restricted, strategy.getQueryExecutionPolicy());
		TupleExpr checkedRestricted = restricted;
		// Each name is first tested alone so a single blocked name drops only itself, then the
		// remaining set is tested together and the whole hint is abandoned if it fails.
		constants.keySet().removeIf(name -> !safety.permitsBindingInjection(checkedRestricted, Set.of(name)));
		if (constants.isEmpty() || !safety.permitsBindingInjection(restricted, constants.keySet())
				|| !safety.isRepeatable(restricted) || safety.mayRaiseQueryFatalError(restricted)) {
			return null;
		}
		// An array slot lets the anonymous visitor record that at least one variable was replaced.
		boolean[] replaced = new boolean[1];
		restricted.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern node) {
				for (Var var : node.getVarList()) {
					Value value = constants.get(var.getName());
					// Variables that already carry a value, are constants, or are anonymous are
					// left as they are.
					if (value == null || var.hasValue() || var.isConstant() || var.isAnonymous()) {
						continue;
					}
					// The replacement keeps the name, blank-node flag, graph depth and scope flag,
					// so only the bound value changes.
					Var replacement = Var.of(var.getName(), value, false, false, var.isBNode());
					replacement.setGraphContextDepth(var.getGraphContextDepth());
					replacement.setVariableScopeChange(var.isVariableScopeChange());
					var.replaceWith(replacement);
					replaced[0] = true;
				}
			}
		});
		// If no statement pattern mentioned an injected name, nothing was rewritten and no hint is
		// produced.
		return replaced[0]
				? new Hint(join.getLeftArg(), restricted, positions, Set.copyOf(constants.keySet()),
						prepared.guardedSelectors())
				: null;
	}

	/**
	 * Uses exact class checks, so subclasses of these node types are rejected, as is any node that
	 * changes variable scope.
	 */
	private static boolean valuesOnly(TupleExpr expression) {
		if (TupleExprs.isVariableScopeChange(expression)) {
			return false;
		}
		if (expression.getClass() == BindingSetAssignment.class) {
			return ((BindingSetAssignment) expression).hasRepeatableBindingSets();
		}
		if (expression.getClass() == SingletonSet.class) {
			return true;
		}
		return expression.getClass() == Join.class
				&& valuesOnly(((Join) expression).getLeftArg())
				&& valuesOnly(((Join) expression).getRightArg());
	}

	/**
	 * Returns true when some BindingSetAssignment in the join tree binds the name to this value in
	 * every row; for rows {x=a},{x=a} it is true, {x=a},{x=b} is false, and an assignment with no
	 * rows is false.
	 */
	private static boolean uniformInOccurrence(TupleExpr expression, String name, Value value) {
		if (expression instanceof BindingSetAssignment) {
			boolean present = false;
			for (BindingSet row : ((BindingSetAssignment) expression).getBindingSets()) {
				Value boundValue = row.getValue(name);
				if (boundValue == null || !value.equals(boundValue)) {
					return false;
				}
				present = true;
			}
			return present;
		}
		if (expression instanceof Join) {
			return uniformInOccurrence(((Join) expression).getLeftArg(), name, value)
					|| uniformInOccurrence(((Join) expression).getRightArg(), name, value);
		}
		return false;
	}

	/**
	 * Accepts only unordered statement patterns, non-merge joins, unions, extensions, filters and
	 * singleton sets, matched by exact class. Scope-changing nodes pass only if they are unions or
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
	 * Walks parents up to the QueryRoot, refusing when a Group or Order sits above the join. The
	 * whole query must then be repeatable and unable to raise a fatal error.
	 */
	private static boolean hasUnorderedRepeatableQueryRoot(Join join, LmdbNativeEvaluationStrategy strategy) {
		QueryModelNode current = join;
		while (current != null && !(current instanceof QueryRoot)) {
			if (current instanceof Group || current instanceof Order) {
				return false;
			}
			current = current.getParentNode();
		}
		if (!(current instanceof QueryRoot)) {
			return false;
		}
		QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility
				.querySafetySnapshot(current, strategy.getQueryExecutionPolicy());
		return safety.isRepeatable(current) && !safety.mayRaiseQueryFatalError(current);
	}

	static org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep guard(
			Hint hint,
			org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep original,
			org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep restricted) {
		org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep downstream = restricted;
		// With guarded graph selectors, the rewritten step is wrapped so it can fall back to the
		// original step supplied lazily.
		if (!hint.graphSelectors().isEmpty()) {
			downstream = new NativeGraphAliasGuardStep(restricted, hint.graphSelectors(), () -> original);
		}
		org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep fast = downstream;
		return bindings -> {
			// Native row views, projected or entry bindings, and bindings carrying a graph frame
			// always take the original step.
			if (bindings instanceof RowBindingSetView || bindings instanceof NativeProjectedBindingSet
					|| bindings instanceof NativeEntryBindings
					|| GraphFrameBindings.from(bindings) != GraphFrameBindings.EMPTY) {
				return original.evaluate(bindings);
			}
			// If the caller already binds an injected name, the original step evaluates against
			// that value rather than the substituted constant.
			for (String name : hint.constrainedNames()) {
				if (bindings.hasBinding(name)) {
					return original.evaluate(bindings);
				}
			}
			return fast.evaluate(bindings);
		};
	}
}
