/*
 * Builds LMDB evaluation strategies: createStrategy makes an LmdbEvaluationStrategy from the
 * factory's settings, and createEvaluationStrategy then installs an LMDB optimizer pipeline unless
 * the factory already has one configured.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

/**
 * LMDB integration of {@link DefaultEvaluationStrategyFactory}
 */
@InternalUseOnly
final class LmdbDefaultEvaluationStrategyFactory extends DefaultEvaluationStrategyFactory {

	LmdbDefaultEvaluationStrategyFactory(FederatedServiceResolver serviceResolver) {
		super(serviceResolver);
	}

	@Override
	@Deprecated(since = "6.2.0", forRemoval = true)
	public boolean supportsGraphAlgebra() {
		// Graph algebra is reported as supported only while no custom optimizer pipeline is set.
		return getOptimizerPipeline().isEmpty();
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics) {
		// A default statistics object stands in for null, because both the strategy and the
		// pipeline are built from it.
		if (evaluationStatistics == null) {
			evaluationStatistics = new EvaluationStatistics();
		}

		EvaluationStrategy strategy = super.createEvaluationStrategy(dataset, tripleSource, evaluationStatistics);

		QueryOptimizerPipeline pipeline;
		// A pipeline configured on the factory is left in place; only the default case gets an
		// LMDB pipeline.
		if (getOptimizerPipeline().isEmpty()) {
			// Statistics able to estimate joins get the LMDB pipeline; otherwise the standard LMDB
			// pipeline is used.
			if (evaluationStatistics.supportsJoinEstimation()) {
				pipeline = new LmdbQueryOptimizerPipeline(strategy, tripleSource, evaluationStatistics, false, true);
			} else {
				pipeline = new LmdbStandardQueryOptimizerPipeline(strategy, tripleSource, evaluationStatistics, false,
						true);
			}
			strategy.setOptimizerPipeline(pipeline);
		}

		return strategy;
	}

	@Override
	protected DefaultEvaluationStrategy createStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics evaluationStatistics) {
		// Passes on the factory's resolver, cache threshold and result-size tracking, so these
		// settings reach each strategy it builds.
		return new LmdbEvaluationStrategy(tripleSource, dataset, getFederatedServiceResolver(),
				getQuerySolutionCacheThreshold(), evaluationStatistics, isTrackResultSize());
	}
}
