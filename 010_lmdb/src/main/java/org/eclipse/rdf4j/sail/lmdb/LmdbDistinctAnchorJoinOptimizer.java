package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * Orders joins like {@link LmdbIndexAwareJoinOptimizer}, then lets the argument of each DISTINCT be driven by the
 * statement pattern that reads in a stable index order of one of its bindings (the anchor), so that DISTINCT sees its
 * rows grouped by that binding.
 */
final class LmdbDistinctAnchorJoinOptimizer extends LmdbIndexAwareJoinOptimizer {

	private final LmdbDistinctOrderMarkingOptimizer anchors;

	LmdbDistinctAnchorJoinOptimizer(EvaluationStatistics statistics, boolean trackResultSize,
			TripleSource tripleSource, QueryExecutionPolicy executionPolicy) {
		super(statistics, trackResultSize, new LmdbOrderBlindTripleSource(tripleSource), executionPolicy);
		this.anchors = new LmdbDistinctOrderMarkingOptimizer(tripleSource);
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		super.optimize(tupleExpr, dataset, bindings);
		anchors.optimize(tupleExpr, dataset, bindings);
	}
}
