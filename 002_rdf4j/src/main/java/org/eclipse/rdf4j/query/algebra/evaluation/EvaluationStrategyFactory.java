package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.Optional;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * Makes the evaluation strategy of one query: a store hands it its dataset, triple source and statistics.
 */
public interface EvaluationStrategyFactory {

	EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics statistics);

	/**
	 * The threshold of solutions above which a query's intermediate results are kept off the heap.
	 */
	void setQuerySolutionCacheThreshold(long threshold);

	long getQuerySolutionCacheThreshold();

	void setOptimizerPipeline(QueryOptimizerPipeline pipeline);

	Optional<QueryOptimizerPipeline> getOptimizerPipeline();

	void setTrackResultSize(boolean trackResultSize);

	boolean isTrackResultSize();
}
