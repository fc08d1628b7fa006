/*
 * Rewrites queries whose only ordering is an ascending single-variable index-order function call,
 * removing the Order node when the stable-order planner can satisfy that order from the index. The
 * optimizer first collects every Order node, then checks each one's shape. If the triple source
 * reported pending statement changes when the optimizer was built, any such request fails instead
 * of being planned.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.LmdbIndexOrder;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.sail.base.SailDatasetTripleTermSource;

class LmdbOrderByOptimizer implements QueryOptimizer {

	private static final String DIRTY_TRANSACTION_ERROR = "STABLE_INDEX(...) is unavailable after the current "
			+ "transaction has pending changes";

	private final LmdbStableOrderPlanner stableOrderPlanner;
	/**
	 * Captured once at construction, so later changes in the same transaction are not seen by this
	 * instance.
	 */
	private final boolean pendingTransactionChanges;

	LmdbOrderByOptimizer(TripleSource tripleSource) {
		this(tripleSource, hasPendingStatementChanges(tripleSource));
	}

	LmdbOrderByOptimizer(TripleSource tripleSource, boolean pendingTransactionChanges) {
		this.stableOrderPlanner = new LmdbStableOrderPlanner(tripleSource);
		this.pendingTransactionChanges = pendingTransactionChanges;
	}

	private static boolean hasPendingStatementChanges(TripleSource tripleSource) {
		return tripleSource instanceof SailDatasetTripleTermSource
				&& ((SailDatasetTripleTermSource) tripleSource).hasPendingStatementChanges();
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		List<Order> orders = new ArrayList<>();

		// Orders are collected before any rewriting so the tree is not modified during the visit;
		// calling super.meet first lists inner Orders before the Orders that enclose them.
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Order node) {
				super.meet(node);
				orders.add(node);
			}
		});

		for (Order order : orders) {
			Var requestedVar = extractRequestedVar(order);
			// Orders of any other shape are left untouched.
			if (requestedVar == null) {
				continue;
			}

			// With pending changes the index order cannot be used, so the query is rejected.
			if (pendingTransactionChanges) {
				throw new QueryEvaluationException(DIRTY_TRANSACTION_ERROR);
			}

			// When the planner returns a resolution, it applies it, and the sort is removed by
			// splicing the Order's argument into its place; with no resolution the Order stays.
			stableOrderPlanner.plan(order.getArg(), requestedVar.getName()).ifPresent(resolution -> {
				resolution.apply();
				order.replaceWith(order.getArg());
			});
		}
	}

	/**
	 * Returns the variable only for exactly one ascending element that is the recognised function
	 * call with a single named Var argument; every other case yields null.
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

		FunctionCall functionCall = (FunctionCall) expr;
		if (functionCall.getArgs().size() != 1 || !(functionCall.getArgs().get(0) instanceof Var)) {
			return null;
		}

		Var var = (Var) functionCall.getArgs().get(0);
		if (var.getName() == null) {
			return null;
		}
		return var;
	}
}
