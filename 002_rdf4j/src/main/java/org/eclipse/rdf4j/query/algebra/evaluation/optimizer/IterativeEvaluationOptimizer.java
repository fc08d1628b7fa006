package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Rewrites a union of two joins with the same left argument, {@code (A ⋈ B) ∪ (A ⋈ C)}, into {@code A ⋈ (B ∪ C)}, so
 * that {@code A} is evaluated once and each of its rows iterates over both branches. A join distributes over a
 * union, so the solutions stay the same; only a repeatable {@code A} without its own scope is shared.
 */
public class IterativeEvaluationOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Union union) {
				super.meet(union);
				if (union.getParentNode() == null || TupleExprs.isVariableScopeChange(union)
						|| !(union.getLeftArg() instanceof Join left) || !(union.getRightArg() instanceof Join right)
						|| TupleExprs.isVariableScopeChange(left) || TupleExprs.isVariableScopeChange(right)
						|| TupleExprs.isVariableScopeChange(left.getLeftArg())
						|| !left.getLeftArg().equals(right.getLeftArg())
						|| !AlgebraEvaluationSafety.isRepeatable(left.getLeftArg())) {
					return;
				}
				union.replaceWith(new Join(left.getLeftArg(), new Union(left.getRightArg(), right.getRightArg())));
			}
		});
	}
}
