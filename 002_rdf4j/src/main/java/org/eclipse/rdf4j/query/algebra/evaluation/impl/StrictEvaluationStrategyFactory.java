/*
 * Creates a new strict strategy on each call to createEvaluationStrategy. It copies in the
 * factory's resolver, cache threshold, result-size tracking, optimizer pipeline and collection
 * factory, together with the dataset, triple source and statistics given for that query.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;

/**
 * Makes a {@link StrictEvaluationStrategy} for each query, with the settings of the store.
 */
public class StrictEvaluationStrategyFactory extends DefaultEvaluationStrategyFactory {

	public StrictEvaluationStrategyFactory() {
	}

	public StrictEvaluationStrategyFactory(FederatedServiceResolver serviceResolver) {
		super(serviceResolver);
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics statistics) {
		StrictEvaluationStrategy strategy = new StrictEvaluationStrategy(tripleSource, dataset,
				getFederatedServiceResolver(), getQuerySolutionCacheThreshold(), statistics, isTrackResultSize());
		// The pipeline is applied only when the factory holds one; otherwise the strategy keeps
		// its own.
		getOptimizerPipeline().ifPresent(strategy::setOptimizerPipeline);
		// The inherited supplier field is passed on as it is.
		strategy.setCollectionFactory(collectionFactorySupplier);
		return strategy;
	}
}
