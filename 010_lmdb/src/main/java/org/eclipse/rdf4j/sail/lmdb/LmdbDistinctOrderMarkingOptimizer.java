package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Marks the stable index order that the argument of each DISTINCT can be read in: the leading statement pattern gets
 * the order that the stable-order planner resolves, so that the strategy can partition DISTINCT by that binding
 * ({@link LmdbPlannedOrder#partitionBindingName()}).
 */
final class LmdbDistinctOrderMarkingOptimizer implements QueryOptimizer {

	private final TripleSource tripleSource;

	LmdbDistinctOrderMarkingOptimizer(TripleSource tripleSource) {
		this.tripleSource = tripleSource;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		List<Distinct> distincts = new ArrayList<>();
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Distinct node) {
				super.meet(node);
				distincts.add(node);
			}
		});
		LmdbStableOrderPlanner planner = new LmdbStableOrderPlanner(tripleSource, dataset);
		for (Distinct distinct : distincts) {
			planner.plan(distinct.getArg()).ifPresent(LmdbStableOrderPlanner.Resolution::apply);
		}
	}
}
