package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Orders the arguments of joins by the estimated cost of evaluating each one after those before it: a greedy choice
 * of the cheapest next argument, where an argument costs its estimated cardinality, lowered for the share of its
 * variables that earlier arguments already bind. Only arguments whose results do not depend on the join order
 * (statement patterns, VALUES blocks, property paths, and filters on them that read only what they bind) are
 * reordered; any other argument keeps its place, and the arguments on either side of it stay on their side.
 */
public class QueryJoinOptimizer implements QueryOptimizer {

	protected final EvaluationStatistics statistics;
	protected final boolean trackResultSize;
	protected final TripleSource tripleSource;
	protected final QueryExecutionPolicy executionPolicy;

	public QueryJoinOptimizer(EvaluationStatistics statistics, TripleSource tripleSource) {
		this(statistics, false, tripleSource, QueryExecutionPolicy.DEFAULT);
	}

	/**
	 * @param trackResultSize whether the reordered joins get the estimated sizes of their results, for explanations
	 */
	public QueryJoinOptimizer(EvaluationStatistics statistics, boolean trackResultSize, TripleSource tripleSource,
			QueryExecutionPolicy executionPolicy) {
		this.statistics = statistics;
		this.trackResultSize = trackResultSize;
		this.tripleSource = tripleSource;
		this.executionPolicy = executionPolicy;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(createJoinVisitor());
	}

	protected JoinVisitor createJoinVisitor() {
		return new JoinVisitor();
	}

	protected class JoinVisitor extends AbstractSimpleQueryModelVisitor<RuntimeException> {

		/** The names that the arguments evaluated so far bind. */
		protected Set<String> boundVars = new HashSet<>();

		protected JoinVisitor() {
			super(false);
		}

		@Override
		public void meet(LeftJoin leftJoin) {
			leftJoin.getLeftArg().visit(this);
			Set<String> saved = boundVars;
			boundVars = new HashSet<>(saved);
			boundVars.addAll(leftJoin.getLeftArg().getBindingNames());
			leftJoin.getRightArg().visit(this);
			if (leftJoin.hasCondition()) {
				leftJoin.getCondition().visit(this);
			}
			boundVars = saved;
		}

		@Override
		public void meet(Join join) {
			Set<String> saved = boundVars;
			if (TupleExprs.isVariableScopeChange(join)) {
				boundVars = new HashSet<>();
			}
			List<TupleExpr> args = new ArrayList<>();
			flatten(join, args);
			for (int i = 0; i < args.size(); i++) {
				TupleExpr arg = args.get(i);
				Join argParent = (Join) arg.getParentNode();
				boolean left = argParent.getLeftArg() == arg;
				arg.visit(this);
				args.set(i, left ? argParent.getLeftArg() : argParent.getRightArg());
			}
			List<TupleExpr> ordered = new ArrayList<>(args.size());
			Set<String> outerBound = boundVars;
			boundVars = new HashSet<>(outerBound);
			int start = 0;
			while (start < args.size()) {
				int end = start;
				while (end < args.size() && isReorderable(args.get(end))) {
					end++;
				}
				if (end > start) {
					ordered.addAll(order(args.subList(start, end)));
				}
				if (end < args.size()) {
					TupleExpr barrier = args.get(end);
					ordered.add(barrier);
					boundVars.addAll(barrier.getBindingNames());
				}
				start = end + 1;
			}
			boundVars = saved;
			if (!ordered.equals(args)) {
				replaceJoin(join, ordered);
			}
		}

		private void flatten(TupleExpr expr, List<TupleExpr> args) {
			if (expr instanceof Join join && (args.isEmpty() || !TupleExprs.isVariableScopeChange(join))
					&& !join.isMergeJoin()) {
				flatten(join.getLeftArg(), args);
				flatten(join.getRightArg(), args);
			} else {
				args.add(expr);
			}
		}

		/**
		 * Whether the argument gives the same rows wherever it stands in a join: also a filter on such an argument
		 * that reads only what the argument binds.
		 */
		protected boolean isReorderable(TupleExpr arg) {
			if (TupleExprs.isVariableScopeChange(arg)) {
				return false;
			}
			if (arg instanceof Filter filter) {
				return arg.getAssuredBindingNames().containsAll(VarNameCollector.process(filter.getCondition()))
						&& isReorderable(filter.getArg());
			}
			return arg instanceof StatementPattern || arg instanceof ArbitraryLengthPath
					|| arg instanceof BindingSetAssignment && ((BindingSetAssignment) arg).hasRepeatableBindingSets();
		}

		private List<TupleExpr> order(List<TupleExpr> args) {
			Map<TupleExpr, Double> cardinalityMap = new HashMap<>();
			Map<TupleExpr, List<Var>> varsMap = new HashMap<>();
			Map<Var, Integer> varFreqMap = new HashMap<>();
			for (TupleExpr arg : args) {
				cardinalityMap.put(arg, statistics.getCardinality(arg));
				List<Var> vars = getVars(arg);
				varsMap.put(arg, vars);
				for (Var var : new LinkedHashSet<>(vars)) {
					varFreqMap.merge(var, 1, Integer::sum);
				}
			}
			List<TupleExpr> remaining = new ArrayList<>(args);
			List<TupleExpr> ordered = new ArrayList<>(args.size());
			while (!remaining.isEmpty()) {
				TupleExpr best = null;
				double bestCost = Double.POSITIVE_INFINITY;
				for (TupleExpr arg : remaining) {
					double cost = getTupleExprCost(arg, cardinalityMap, varsMap, varFreqMap);
					if (best == null || cost < bestCost) {
						best = arg;
						bestCost = cost;
					}
				}
				best.setCostEstimate(bestCost);
				remaining.remove(best);
				ordered.add(best);
				boundVars.addAll(best.getBindingNames());
			}
			return ordered;
		}

		/**
		 * The variables of an argument, constants included: the four of a statement pattern, the variables anywhere
		 * below any other argument.
		 */
		protected List<Var> getVars(TupleExpr tupleExpr) {
			if (tupleExpr instanceof StatementPattern sp) {
				return sp.getVarList();
			}
			List<Var> vars = new ArrayList<>();
			tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(Var var) {
					vars.add(var);
				}
			});
			if (tupleExpr instanceof BindingSetAssignment assignment) {
				for (String name : assignment.getBindingNames()) {
					vars.add(new Var(name));
				}
			}
			return vars;
		}

		/** The variables without a value whose names no earlier argument binds. */
		protected List<Var> getUnboundVars(List<Var> vars) {
			List<Var> unbound = new ArrayList<>();
			for (Var var : vars) {
				if (!var.hasValue() && var.getName() != null && !boundVars.contains(var.getName())) {
					unbound.add(var);
				}
			}
			return unbound;
		}

		/**
		 * The cost of evaluating {@code tupleExpr} next: its cardinality raised to the share of its variables that
		 * are still unbound, so 1 when everything is bound and the full cardinality when nothing is. Of two equal
		 * costs, the argument whose unbound variables more other arguments share is cheaper, as it binds more of
		 * what follows.
		 */
		protected double getTupleExprCost(TupleExpr tupleExpr, Map<TupleExpr, Double> cardinalityMap,
				Map<TupleExpr, List<Var>> varsMap, Map<Var, Integer> varFreqMap) {
			double cardinality = cardinalityMap.get(tupleExpr);
			List<Var> vars = varsMap.get(tupleExpr);
			int variables = 0;
			for (Var var : vars) {
				if (!var.hasValue()) {
					variables++;
				}
			}
			if (variables == 0) {
				return cardinality;
			}
			List<Var> unbound = getUnboundVars(vars);
			double cost = Math.pow(cardinality, (double) unbound.size() / variables);
			int shared = 0;
			for (Var var : unbound) {
				shared += varFreqMap.getOrDefault(var, 1) - 1;
			}
			return cost / (1.0d + shared * 1e-6d);
		}

		private void replaceJoin(Join join, List<TupleExpr> ordered) {
			TupleExpr tree = ordered.get(0);
			for (int i = 1; i < ordered.size(); i++) {
				Join step = new Join(tree, ordered.get(i));
				if (trackResultSize) {
					step.setResultSizeEstimate(statistics.getCardinality(step));
				}
				tree = step;
			}
			Join rebuilt = (Join) tree;
			rebuilt.setVariableScopeChange(join.isVariableScopeChange());
			QueryModelNode parent = join.getParentNode();
			if (parent != null) {
				parent.replaceChildNode(join, rebuilt);
			} else {
				// the root join keeps its identity: its arguments change instead
				join.setLeftArg(rebuilt.getLeftArg());
				join.setRightArg(rebuilt.getRightArg());
			}
		}
	}
}
