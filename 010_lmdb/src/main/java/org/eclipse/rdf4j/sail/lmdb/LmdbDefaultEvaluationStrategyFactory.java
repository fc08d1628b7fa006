/*
 * Builds the default evaluation strategy and then, unless this factory already has an optimizer
 * pipeline set, installs an LMDB pipeline chosen by whether the statistics support join
 * estimation.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;

@InternalUseOnly
final class LmdbDefaultEvaluationStrategyFactory extends DefaultEvaluationStrategyFactory {

	LmdbDefaultEvaluationStrategyFactory(FederatedServiceResolver federatedServiceResolver) {
		super(federatedServiceResolver);
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics stats) {
		if (stats == null) {
			// Null statistics are replaced with the base implementation, so both the parent call
			// and the join-estimation check get a non-null object.
			stats = new EvaluationStatistics();
		}
		EvaluationStrategy strategy = super.createEvaluationStrategy(dataset, tripleSource, stats);
		// A pipeline already set on the factory takes precedence over the LMDB defaults.
		if (getOptimizerPipeline().isEmpty()) {
			// Statistics that support join estimation get the join-aware LMDB pipeline; other
			// statistics get the standard one.
			QueryOptimizerPipeline pipeline = stats.supportsJoinEstimation() ?
					new LmdbQueryOptimizerPipeline(strategy, tripleSource, stats) :
					new LmdbStandardQueryOptimizerPipeline(strategy, tripleSource, stats);
			strategy.setOptimizerPipeline(pipeline);
		}
		return strategy;
	}
}
