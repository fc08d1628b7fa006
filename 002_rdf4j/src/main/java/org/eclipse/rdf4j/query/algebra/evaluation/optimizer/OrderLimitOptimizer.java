package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.OrderElem;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Merges an ORDER BY directly over another into one sort, by the outer keys first and the inner keys after them (the
 * order a stable re-sort would give), and a LIMIT/OFFSET directly over another into one slice.
 */
public class OrderLimitOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Order order) {
				super.meet(order);
				if (order.getArg() instanceof Order inner && !TupleExprs.isVariableScopeChange(inner)) {
					for (OrderElem element : inner.getElements()) {
						order.addElement(element.clone());
					}
					order.setArg(inner.getArg());
				}
			}

			@Override
			public void meet(Slice slice) {
				super.meet(slice);
				if (slice.getArg() instanceof Slice inner && !TupleExprs.isVariableScopeChange(inner)) {
					// the outer slice skips its offset within what the inner one lets through
					long offset = inner.getOffset() + slice.getOffset();
					long limit = slice.getLimit();
					if (inner.hasLimit()) {
						long remaining = Math.max(0L, inner.getLimit() - slice.getOffset());
						limit = slice.hasLimit() ? Math.min(limit, remaining) : remaining;
					}
					slice.setOffset(offset);
					slice.setLimit(limit);
					slice.setArg(inner.getArg());
				}
			}
		});
	}
}
