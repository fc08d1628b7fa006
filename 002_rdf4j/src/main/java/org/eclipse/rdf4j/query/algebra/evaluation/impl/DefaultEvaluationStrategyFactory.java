/*
 * Carries store-wide evaluation settings, set through the setters, into a new
 * DefaultEvaluationStrategy on each createEvaluationStrategy call, together with that call's
 * dataset, triple source and statistics. Each strategy receives the values current when it is
 * created, so a later setter call affects only strategies created afterwards.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Optional;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.collection.factory.impl.DefaultCollectionFactory;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategyFactory;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizerPipeline;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;

/**
 * Makes a {@link DefaultEvaluationStrategy} for each query, with the settings of the store.
 */
public class DefaultEvaluationStrategyFactory implements EvaluationStrategyFactory {

	private FederatedServiceResolver serviceResolver;
	/**
	 * Stays 0 until setQuerySolutionCacheThreshold is called, and is passed to the strategy's
	 * constructor as is.
	 */
	private long querySolutionCacheThreshold;
	private QueryOptimizerPipeline pipeline;
	private boolean trackResultSize;
	/**
	 * Protected so a subclass can swap the supplier; by default each call of the supplier makes a
	 * new DefaultCollectionFactory.
	 */
	protected Supplier<CollectionFactory> collectionFactorySupplier = DefaultCollectionFactory::new;

	/**
	 * Leaves the service resolver null until setFederatedServiceResolver is called.
	 */
	public DefaultEvaluationStrategyFactory() {
	}

	public DefaultEvaluationStrategyFactory(FederatedServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}

	@Override
	public EvaluationStrategy createEvaluationStrategy(Dataset dataset, TripleSource tripleSource,
			EvaluationStatistics statistics) {
		DefaultEvaluationStrategy strategy = new DefaultEvaluationStrategy(tripleSource, dataset, serviceResolver,
				querySolutionCacheThreshold, statistics, trackResultSize);
		// The setter is called only when a pipeline was set, so otherwise the strategy keeps the
		// pipeline it builds itself.
		getOptimizerPipeline().ifPresent(strategy::setOptimizerPipeline);
		// The supplier itself is handed over, not a factory made from it.
		strategy.setCollectionFactory(collectionFactorySupplier);
		return strategy;
	}

	public FederatedServiceResolver getFederatedServiceResolver() {
		return serviceResolver;
	}

	public void setFederatedServiceResolver(FederatedServiceResolver serviceResolver) {
		this.serviceResolver = serviceResolver;
	}

	@Override
	public void setQuerySolutionCacheThreshold(long threshold) {
		this.querySolutionCacheThreshold = threshold;
	}

	@Override
	public long getQuerySolutionCacheThreshold() {
		return querySolutionCacheThreshold;
	}

	@Override
	public void setOptimizerPipeline(QueryOptimizerPipeline pipeline) {
		this.pipeline = pipeline;
	}

	@Override
	public Optional<QueryOptimizerPipeline> getOptimizerPipeline() {
		// A pipeline never set, or set to null, becomes an empty Optional, which the check in
		// createEvaluationStrategy relies on.
		return Optional.ofNullable(pipeline);
	}

	@Override
	public void setTrackResultSize(boolean trackResultSize) {
		this.trackResultSize = trackResultSize;
	}

	@Override
	public boolean isTrackResultSize() {
		return trackResultSize;
	}

	public void setCollectionFactory(Supplier<CollectionFactory> collectionFactorySupplier) {
		this.collectionFactorySupplier = collectionFactorySupplier;
	}
}
