/*
 * Builds the native LMDB evaluation strategy for a query and equips it before returning it.
 * Missing statistics are replaced by a default instance, and a configured optimizer pipeline is
 * used when present; otherwise one is chosen from the statistics. The strategy is created first
 * because the automatic pipeline needs it.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.StrictEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.StrictEvaluationStrategyFactory;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryOptimizerPipeline;
import org.eclipse.rdf4j.sail.lmdb.LmdbStandardQueryOptimizerPipeline;

/**
 * Factory that creates the preview native LMDB evaluation strategy. When no optimizer pipeline is configured, an LMDB
 * pipeline is chosen depending on whether the statistics support join estimation.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeEvaluationStrategyFactory extends StrictEvaluationStrategyFactory {

	@InternalUseOnly
	public LmdbNativeEvaluationStrategyFactory(FederatedServiceResolver federatedServiceResolver) {
		super(federatedServiceResolver);
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics statistics) {
		// The strategy and the automatic pipeline share this one non-null statistics instance, so
		// the pipeline can query it without a null check.
		EvaluationStatistics effectiveStatistics = statistics == null ? new EvaluationStatistics() : statistics;
		StrictEvaluationStrategy strategy = new LmdbNativeEvaluationStrategy(tripleSource, dataset,
				getFederatedServiceResolver(), getQuerySolutionCacheThreshold(), effectiveStatistics,
				isTrackResultSize());
		// orElseGet builds the automatic pipeline lazily, so it is only built when no pipeline is
		// configured.
		QueryOptimizerPipeline pipeline = getOptimizerPipeline()
				.orElseGet(() -> automaticPipeline(strategy, tripleSource, effectiveStatistics));
		strategy.setOptimizerPipeline(pipeline);
		strategy.setCollectionFactory(collectionFactorySupplier);
		return strategy;
	}

	private QueryOptimizerPipeline automaticPipeline(StrictEvaluationStrategy strategy, TripleSource tripleSource,
			EvaluationStatistics statistics) {
		// The choice depends only on supportsJoinEstimation: true selects the LMDB pipeline, false
		// selects the standard LMDB pipeline.
		return statistics.supportsJoinEstimation()
				? new LmdbQueryOptimizerPipeline(strategy, tripleSource, statistics)
				: new LmdbStandardQueryOptimizerPipeline(strategy, tripleSource, statistics);
	}
}
