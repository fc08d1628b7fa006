/*
 * Rewrites ORDER BY clauses that sort by the LMDB index-order function. optimize first collects
 * every Order node, then handles each one that extractRequestedVar accepts. An eligible clause is
 * either removed, when a planned clone of its argument provably yields rows ordered by the
 * variable, or it falls back to sorting by a clone of the plain variable. The pending-changes flag
 * is computed once per optimizer instance. The stable-order planner is built once per optimize
 * call and shared by all the clauses.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.LmdbIndexOrder;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.function.lmdb.LmdbIndexOrderFunction;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;

/**
 * Handles single ascending {@code ORDER BY} clauses on the LMDB index-order function of a variable. When the planned
 * argument yields rows ordered by that variable, the Order node is replaced by the argument; when pending transaction
 * changes, a pushed filter or the planned argument prevent that, the clause orders by the variable itself.
 */
class LmdbOrderByOptimizer implements QueryOptimizer {

	private final TripleSource tripleSource;
	/**
	 * Read once in the constructor, so changes made after construction do not affect this
	 * instance.
	 */
	private final boolean pendingTransactionChanges;

	LmdbOrderByOptimizer(TripleSource tripleSource) {
		this(tripleSource, hasPendingStatementChanges(tripleSource));
	}

	LmdbOrderByOptimizer(TripleSource tripleSource, boolean pendingTransactionChanges) {
		this.tripleSource = tripleSource;
		this.pendingTransactionChanges = pendingTransactionChanges;
	}

	private static boolean hasPendingStatementChanges(TripleSource tripleSource) {
		return tripleSource instanceof SailDatasetTripleTermSource
				&& ((SailDatasetTripleTermSource) tripleSource).hasPendingStatementChanges();
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		LmdbStableOrderPlanner stableOrderPlanner = new LmdbStableOrderPlanner(tripleSource, dataset);
		List<Order> orders = new ArrayList<>();
		// Orders are collected first and rewritten afterwards, so the tree is not changed by
		// replaceWith while it is being visited.
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {

			@Override
			public void meet(Order node) {
				// The children are visited before the node is added, so a nested Order appears in
				// the list before its enclosing Order.
				super.meet(node);
				orders.add(node);
			}
		});

		for (Order order : orders) {
			Var requestedVar = extractRequestedVar(order);
			if (requestedVar == null) {
				continue;
			}

			if (pendingTransactionChanges) {
				((OrderElem) order.getElements().get(0)).setExpr(requestedVar.clone());
				continue;
			}

			if (stableOrderPlanner.isBlockedByPushedFilter(order.getArg(), requestedVar.getName())) {
				((OrderElem) order.getElements().get(0)).setExpr(requestedVar.clone());
				continue;
			}

			TupleExpr originalArgument = order.getArg();
			// Planning works on a clone whose parent is the Order. This leaves the original
			// argument intact when the plan is rejected, and it gives crossesResultSlice its
			// stopping point.
			TupleExpr orderedArgument = originalArgument.clone();
			orderedArgument.setParentNode(order);

			stableOrderPlanner.plan(orderedArgument, requestedVar.getName())
					.ifPresentOrElse(resolution -> {
						TupleExpr candidate;
						// When the reordered pattern sits below a Slice with a limit or offset,
						// the resolution is not applied, since reordering could change which rows
						// the slice keeps. The original argument is then checked as it stands.
						if (crossesResultSlice(resolution.getStatementPattern(), orderedArgument)) {
							candidate = originalArgument;
						} else {
							resolution.apply();
							candidate = orderedArgument;
						}
						LmdbPlannedOrder plannedOrder = new LmdbPlannedOrder(candidate, dataset);
						// The Order node is dropped only after the planned order is confirmed.
						// requireOrder then ties the leading pattern's order to this clause.
						if (plannedOrder.isOrderedBy(requestedVar.getName())) {
							LmdbStableOrderPlanner.requireOrder(plannedOrder.leadingStatementPattern(), candidate,
									order);
							order.replaceWith(candidate);
						} else {
							((OrderElem) order.getElements().get(0)).setExpr(requestedVar.clone());
						}
					}, () -> ((OrderElem) order.getElements().get(0)).setExpr(requestedVar.clone()));
		}
	}

	/**
	 * Walks parent links from the anchor's parent up to the argument's parent and reports the
	 * first Slice that has a limit or offset. The walk assumes the anchor lies inside the
	 * argument.
	 */
	private static boolean crossesResultSlice(TupleExpr anchor, TupleExpr argument) {
		QueryModelNode boundary = argument.getParentNode();
		QueryModelNode node = anchor.getParentNode();
		while (node != boundary) {
			if (node instanceof Slice) {
				Slice slice = (Slice) node;
				if (slice.hasLimit() || slice.hasOffset()) {
					return true;
				}
			}
			node = node.getParentNode();
		}
		return false;
	}

	/**
	 * Returns null, leaving the clause untouched, unless there is exactly one ascending element
	 * whose expression resolves to LmdbIndexOrderFunction and whose one argument is a named
	 * variable. For example, a descending ORDER BY of the function returns null.
	 */
	private Var extractRequestedVar(Order order) {
		if (order.getElements().size() != 1) {
			return null;
		}

		OrderElem orderElem = order.getElements().get(0);
		if (!orderElem.isAscending()) {
			return null;
		}

		ValueExpr expr = orderElem.getExpr();
		if (!LmdbIndexOrder.isFunctionCall(expr)) {
			return null;
		}

		FunctionCall fc = (FunctionCall) expr;
		if (QueryEvaluationUtility.resolveFunction(fc)
				.filter(f -> f.getClass() == LmdbIndexOrderFunction.class)
				.isEmpty()) {
			return null;
		}

		if (fc.getArgs().size() != 1 || !(fc.getArgs().get(0) instanceof Var)) {
			return null;
		}

		Var var = (Var) fc.getArgs().get(0);
		if (var.getName() == null) {
			return null;
		}
		return var;
	}

}
