package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Checks that every node of the tree names the node that holds it as its parent, and fails naming the optimizer that
 * ran before it (null when it runs before the first) if one does not. Pipelines run it between optimizers when
 * assertions are enabled.
 */
public class ParentReferenceChecker implements QueryOptimizer {

	private final QueryOptimizer previousOptimizer;

	public ParentReferenceChecker(QueryOptimizer previousOptimizer) {
		this.previousOptimizer = previousOptimizer;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
					@Override
					protected void meetNode(QueryModelNode child) {
						if (child.getParentNode() != node) {
							throw new AssertionError("After " + (previousOptimizer == null ? "no optimizer"
									: previousOptimizer.getClass().getSimpleName()) + ": the parent of "
									+ child.getSignature() + " is " + (child.getParentNode() == null ? "null"
											: child.getParentNode().getSignature())
									+ " instead of " + node.getSignature());
						}
					}
				});
				super.meetNode(node);
			}
		});
	}
}
