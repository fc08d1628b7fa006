package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.ListBindingSet;

/**
 * Turns {@code FILTER(sameTerm(?x, c))} over an argument that binds {@code ?x} in every row into a join with the one
 * row {@code ?x = c}: the rows that pass are the same, and the join order can start from the bound value instead of
 * scanning every value of {@code ?x}.
 */
public class SameTermFilterOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Filter filter) {
				super.meet(filter);
				if (!(filter.getCondition() instanceof SameTerm sameTerm) || filter.getParentNode() == null
						|| TupleExprs.isVariableScopeChange(filter)
						|| TupleExprs.isVariableScopeChange(filter.getArg())) {
					return;
				}
				Var var = variable(sameTerm.getLeftArg(), sameTerm.getRightArg());
				Value value = constant(sameTerm.getLeftArg(), sameTerm.getRightArg());
				if (var == null || value == null || !filter.getArg().getAssuredBindingNames().contains(var.getName())) {
					return;
				}
				BindingSetAssignment row = new BindingSetAssignment();
				row.setBindingNames(Set.of(var.getName()));
				row.setBindingSets(List.of(new ListBindingSet(List.of(var.getName()), value)));
				filter.replaceWith(new Join(row, filter.getArg()));
			}
		});
	}

	private static Var variable(ValueExpr left, ValueExpr right) {
		ValueExpr candidate = left instanceof Var ? left : right;
		return candidate instanceof Var var && !var.hasValue() && var.getName() != null ? var : null;
	}

	private static Value constant(ValueExpr left, ValueExpr right) {
		ValueExpr candidate = left instanceof ValueConstant ? left : right;
		return candidate instanceof ValueConstant constant ? constant.getValue() : null;
	}
}
