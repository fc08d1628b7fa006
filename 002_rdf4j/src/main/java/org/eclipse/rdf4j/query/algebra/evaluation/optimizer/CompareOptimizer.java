package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Replaces {@code =} and {@code !=} with a comparison against an IRI or blank node by {@code sameTerm}: an IRI or
 * blank node equals only itself, so both give the same answer, and {@code sameTerm} needs no value comparison.
 */
public class CompareOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Compare compare) {
				super.meet(compare);
				Compare.CompareOp op = compare.getOperator();
				if (op != Compare.CompareOp.EQ && op != Compare.CompareOp.NE) {
					return;
				}
				if (!isResource(compare.getLeftArg()) && !isResource(compare.getRightArg())) {
					return;
				}
				ValueExpr sameTerm = new SameTerm(compare.getLeftArg().clone(), compare.getRightArg().clone());
				compare.replaceWith(op == Compare.CompareOp.EQ ? sameTerm : new Not(sameTerm));
			}
		});
	}

	private static boolean isResource(ValueExpr expr) {
		Value value = expr instanceof ValueConstant ? ((ValueConstant) expr).getValue()
				: expr instanceof Var ? ((Var) expr).getValue() : null;
		return value != null && (value.isIRI() || value.isBNode());
	}
}
