package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.QueryJoinOptimizer;

/**
 * Join ordering of the LMDB pipeline: the general join optimizer, driven by the store's statistics, whose
 * cardinalities come from the store's sketches and page estimates.
 */
class LmdbSketchJoinOptimizer extends QueryJoinOptimizer {

	LmdbSketchJoinOptimizer(EvaluationStatistics statistics, boolean trackResultSize) {
		super(statistics, trackResultSize, null, QueryExecutionPolicy.DEFAULT);
	}
}
