package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Writes the values of the given bindings into the unbound variables of the same name, so that later optimizers and
 * the evaluation see them as constants. Sub-selects are left alone: their variables are their own.
 */
public class BindingAssignerOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		if (bindings == null || bindings.isEmpty()) {
			return;
		}
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Projection node) {
				if (!node.isSubquery()) {
					super.meet(node);
				}
			}

			@Override
			public void meet(Var var) {
				if (!var.hasValue()) {
					Value value = bindings.getValue(var.getName());
					if (value != null) {
						var.setValue(value);
					}
				}
			}
		});
	}
}
