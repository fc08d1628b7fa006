/*
 * Tries to compile a wide join query natively by marking some of its join operands as demoted
 * islands, each limited to the variables it shares with other operands or that the query outputs
 * or orders by. tryCompile peels result modifiers down to a projection, flattens the joins below
 * it, and ranks operands by how many variables stay private to them. It then asks a fresh
 * LmdbNativeAggregatePlanner to compile the whole query after each extra demotion, and falls back
 * to one attempt with every candidate demoted; null means no plan was found.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

@Experimental
final class LmdbNativeWideQueryDemotion {

	/**
	 * Incremental attempts made before jumping straight to demoting every candidate.
	 */
	private static final int MAX_ATTEMPTS = 4;

	private LmdbNativeWideQueryDemotion() {
	}

	static boolean islandsOn() {
		// Islands are on unless rdf4j.lmdb.islands.enabled is "false" in any case; the force flag
		// turns them on even then.
		return !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.islands.enabled"))
				|| Boolean.getBoolean("rdf4j.lmdb.nativeQueryEngine.forceInteriorIslands");
	}

	static QueryEvaluationStep tryCompile(TupleExpr expr,
			QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		if (!islandsOn()) {
			return null;
		}
		TupleExpr node = expr;
		if (node instanceof QueryRoot) {
			node = ((QueryRoot) node).getArg();
		}
		Set<String> requiredOutside = new HashSet<>();
		// Variables needed by the enclosing modifiers or the projection must stay visible from
		// every operand.
		while (node instanceof Slice || node instanceof Order || node instanceof Distinct
				|| node instanceof Reduced) {
			if (node instanceof Order) {
				for (OrderElem elem : ((Order) node).getElements()) {
					requiredOutside.addAll(VarNameCollector.process(elem.getExpr()));
				}
			}
			node = ((UnaryTupleOperator) node).getArg();
		}
		// Only a projection under these modifiers is handled; anything else yields null.
		if (!(node instanceof Projection projection)) {
			return null;
		}
		projection.getProjectionElemList().getElements()
				.forEach(projectionElem -> requiredOutside.add(projectionElem.getName()));
		TupleExpr where = projection.getArg();
		// An Order directly under the projection is also stepped over, with its sort variables
		// kept visible.
		if (where instanceof Order) {
			for (OrderElem elem : ((Order) where).getElements()) {
				requiredOutside.addAll(VarNameCollector.process(elem.getExpr()));
			}
			where = ((Order) where).getArg();
		}
		List<TupleExpr> operands = new ArrayList<>();
		flattenJoins(where, operands);
		// With fewer than two join operands there is nothing to demote.
		if (operands.size() < 2) {
			return null;
		}
		List<Set<String>> operandVars = new ArrayList<>(operands.size());
		for (TupleExpr operand : operands) {
			operandVars.add(new HashSet<>(VarNameCollector.process(operand)));
		}
		List<Integer> byRelief = new ArrayList<>();
		int[] relief = new int[operands.size()];
		for (int i = 0; i < operands.size(); i++) {
			Set<String> visible = visibleNames(i, operandVars, requiredOutside);
			// Relief counts an operand's private variables: with operands A{s,p,o} and B{s,q}
			// projecting q, A sees {s} for relief 2 and B sees {s,q} for relief 0, so only A is a
			// candidate.
			relief[i] = operandVars.get(i).size() - visible.size();
			if (relief[i] > 0) {
				byRelief.add(i);
			}
		}
		if (byRelief.isEmpty()) {
			return null;
		}
		// Largest relief first; List.sort is stable, so ties keep join order.
		byRelief.sort((left, right) -> Integer.compare(relief[right], relief[left]));
		// Keyed by identity, so each operand object gets its own entry even if two compare equal.
		Map<TupleExpr, Set<String>> demoted = new IdentityHashMap<>();
		int attempts = 0;
		for (int index : byRelief) {
			demoted.put(operands.get(index), visibleNames(index, operandVars, requiredOutside));
			attempts++;
			LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
			planner.rootEvaluationScoped = true;
			planner.demotedIslands = demoted;
			// Each attempt compiles the original root with every demotion so far, using a fresh
			// planner.
			QueryEvaluationStep step = planner.compileRowRoot(expr);
			if (step != null) {
				LmdbNativeAggregateCompiler.WIDE_QUERY_DEMOTIONS.incrementAndGet();
				return step;
			}
			// After four failures with candidates still left, the loop stops and the step below
			// demotes all of them at once.
			if (attempts >= MAX_ATTEMPTS && attempts < byRelief.size()) {
				break;
			}
		}
		for (int index : byRelief) {
			demoted.put(operands.get(index), visibleNames(index, operandVars, requiredOutside));
		}
		LmdbNativeAggregatePlanner planner = new LmdbNativeAggregatePlanner(context, strategy, source);
		planner.rootEvaluationScoped = true;
		planner.demotedIslands = demoted;
		QueryEvaluationStep step = planner.compileRowRoot(expr);
		if (step != null) {
			LmdbNativeAggregateCompiler.WIDE_QUERY_DEMOTIONS.incrementAndGet();
		}
		return step;
	}

	/**
	 * A name stays visible if the query needs it outside the join or another operand also uses it.
	 */
	private static Set<String> visibleNames(int index, List<Set<String>> operandVars, Set<String> requiredOutside) {
		Set<String> visible = new HashSet<>();
		for (String name : operandVars.get(index)) {
			if (requiredOutside.contains(name)) {
				visible.add(name);
				continue;
			}
			for (int j = 0; j < operandVars.size(); j++) {
				if (j != index && operandVars.get(j).contains(name)) {
					visible.add(name);
					break;
				}
			}
		}
		return visible;
	}

	/**
	 * Left-then-right recursion keeps operands in join order; any node that is not a Join is a
	 * leaf.
	 */
	private static void flattenJoins(TupleExpr node, List<TupleExpr> operands) {
		if (node instanceof Join) {
			flattenJoins(((Join) node).getLeftArg(), operands);
			flattenJoins(((Join) node).getRightArg(), operands);
		} else {
			operands.add(node);
		}
	}
}
