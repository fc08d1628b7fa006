/*
 * Builds LmdbNativeEvaluationStrategy instances and supplies default EvaluationStatistics when
 * none are passed. Each strategy gets the configured optimizer pipeline or, if none is configured,
 * an LMDB pipeline chosen by whether the statistics support join estimation. Graph algebra support
 * is reported only while no pipeline is configured.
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
 * Creates LMDB native evaluation strategies, installing an LMDB optimizer pipeline unless one is configured.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativeEvaluationStrategyFactory extends StrictEvaluationStrategyFactory {

	@InternalUseOnly
	public LmdbNativeEvaluationStrategyFactory(final FederatedServiceResolver serviceResolver) {
		super(serviceResolver);
	}

	@Override
	@Deprecated(since = "6.2.0", forRemoval = true)
	public boolean supportsGraphAlgebra() {
		// Graph algebra is reported as supported only when no pipeline is configured, which is the
		// case where createEvaluationStrategy installs an automatic one.
		return getOptimizerPipeline().isEmpty();
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(final Dataset dataset, final TripleSource tripleSource,
			final EvaluationStatistics evaluationStatistics) {
		// A null argument is replaced so that both the strategy and the automatic pipeline always
		// receive statistics.
		EvaluationStatistics statistics = evaluationStatistics == null
				? new EvaluationStatistics()
				: evaluationStatistics;
		StrictEvaluationStrategy strategy = new LmdbNativeEvaluationStrategy(tripleSource, dataset,
				getFederatedServiceResolver(), getQuerySolutionCacheThreshold(), statistics, isTrackResultSize());
		// orElseGet builds the automatic pipeline only when none is configured. That pipeline
		// takes the strategy, so the strategy has to exist first.
		QueryOptimizerPipeline pipeline = getOptimizerPipeline()
				.orElseGet(() -> automaticPipeline(strategy, tripleSource, statistics));
		strategy.setOptimizerPipeline(pipeline);
		strategy.setCollectionFactory(collectionFactorySupplier);
		return strategy;
	}

	private QueryOptimizerPipeline automaticPipeline(final StrictEvaluationStrategy strategy,
			final TripleSource tripleSource, final EvaluationStatistics evaluationStatistics) {
		// Statistics that support join estimation get the join-estimating LMDB pipeline; all
		// others get the standard LMDB pipeline.
		if (evaluationStatistics.supportsJoinEstimation()) {
			return new LmdbQueryOptimizerPipeline(strategy, tripleSource, evaluationStatistics, true);
		}
		return new LmdbStandardQueryOptimizerPipeline(strategy, tripleSource, evaluationStatistics, true);
	}
}
