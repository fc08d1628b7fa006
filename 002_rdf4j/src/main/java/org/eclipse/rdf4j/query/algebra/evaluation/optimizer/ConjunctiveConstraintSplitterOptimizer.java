package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;

/**
 * Splits a filter on a conjunction into a stack of filters, one per conjunct, so that each can be placed on its own.
 * A row passes the stack exactly when every conjunct is true, as it passes the conjunction.
 */
public class ConjunctiveConstraintSplitterOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Filter filter) {
				super.meet(filter);
				if (!(filter.getCondition() instanceof And)) {
					return;
				}
				// every part keeps the bindings that the whole condition saw where the filter stands
				Filter.ConditionBindingScope scope = FilterBindingScope.resolve(filter);
				List<ValueExpr> conjuncts = new ArrayList<>();
				collect(filter.getCondition(), conjuncts);
				// the first conjunct stays on the outer filter, the others go on new filters below it
				TupleExpr arg = filter.getArg();
				for (int i = conjuncts.size() - 1; i > 0; i--) {
					Filter inner = new Filter(arg, conjuncts.get(i));
					inner.setConditionBindingScope(scope);
					arg = inner;
				}
				filter.setArg(arg);
				filter.setCondition(conjuncts.get(0));
				filter.setConditionBindingScope(scope);
			}
		});
	}

	private static void collect(ValueExpr condition, List<ValueExpr> conjuncts) {
		if (condition instanceof And) {
			collect(((And) condition).getLeftArg(), conjuncts);
			collect(((And) condition).getRightArg(), conjuncts);
		} else {
			conjuncts.add(condition);
		}
	}
}
