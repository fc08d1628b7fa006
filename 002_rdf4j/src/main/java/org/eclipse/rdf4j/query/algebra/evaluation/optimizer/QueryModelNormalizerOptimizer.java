/*
 * Simplifies a query tree in one bottom-up pass. A single visitor handles joins, left joins,
 * unions and filters. It removes an empty argument, a singleton argument or a filter whose
 * condition is a constant. Each meet method calls super.meet first, so the children are already
 * simplified. An EmptySet made lower down can therefore collapse its ancestors in the same pass.
 * Every rewrite goes through replace, which leaves the root alone and carries a scope-change flag
 * over to the replacement.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Removes the parts of a tree that cannot change its results: joins with the one empty solution, branches that give
 * no solutions and filters whose condition is a constant.
 */
public class QueryModelNormalizerOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Join join) {
				super.meet(join);
				TupleExpr left = join.getLeftArg();
				TupleExpr right = join.getRightArg();
				if (left instanceof EmptySet || right instanceof EmptySet) {
					// A join with an empty side has no rows at all.
					replace(join, new EmptySet());
				} else if (left instanceof SingletonSet && !TupleExprs.isVariableScopeChange(left)) {
					replace(join, right);
				} else if (right instanceof SingletonSet && !TupleExprs.isVariableScopeChange(right)) {
					replace(join, left);
				}
			}

			@Override
			public void meet(LeftJoin leftJoin) {
				super.meet(leftJoin);
				// An empty left side gives no rows. An empty right side only means no row is
				// extended, so the left rows stand alone.
				if (leftJoin.getLeftArg() instanceof EmptySet) {
					replace(leftJoin, new EmptySet());
				} else if (leftJoin.getRightArg() instanceof EmptySet) {
					replace(leftJoin, leftJoin.getLeftArg());
				}
			}

			@Override
			public void meet(Union union) {
				super.meet(union);
				// A union with one empty side yields just the other side's rows.
				if (union.getLeftArg() instanceof EmptySet) {
					replace(union, union.getRightArg());
				} else if (union.getRightArg() instanceof EmptySet) {
					replace(union, union.getLeftArg());
				}
			}

			@Override
			public void meet(Filter filter) {
				super.meet(filter);
				if (filter.getArg() instanceof EmptySet) {
					replace(filter, new EmptySet());
				} else if (filter.getCondition() instanceof ValueConstant constant) {
					boolean passes;
					try {
						// A constant true keeps the argument in place of the filter, and a
						// constant false turns the filter into an EmptySet.
						passes = QueryEvaluationUtil.getEffectiveBooleanValue(constant.getValue());
					} catch (ValueExprEvaluationException e) {
						// a condition without a boolean value rejects every row
						passes = false;
					}
					replace(filter, passes ? filter.getArg() : new EmptySet());
				}
			}
		});
	}

	/** Replaces {@code node}, keeping its scope; a node without a parent (the root) stays. */
	private static void replace(TupleExpr node, TupleExpr replacement) {
		// The root has no parent to be replaced in, so the tree keeps that node.
		if (node.getParentNode() == null) {
			return;
		}
		// The flag is copied only when the replacement can hold it, so the replacement keeps the
		// scope boundary the removed node had.
		if (TupleExprs.isVariableScopeChange(node) && replacement instanceof VariableScopeChange scoped) {
			scoped.setVariableScopeChange(true);
		}
		node.replaceWith(replacement);
	}
}
