/*
 * Builds a DefaultEvaluationStrategy that runs in QueryEvaluationMode.STRICT. The two shorter
 * constructors fill in defaults and hand over to the full one, so every instance passes through
 * the mode setting.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;

/**
 * An evaluation strategy that keeps to what the SPARQL specification defines: comparisons and operations on values
 * of unknown datatypes are errors.
 */
public class StrictEvaluationStrategy extends DefaultEvaluationStrategy {

	public StrictEvaluationStrategy(TripleSource tripleSource, FederatedServiceResolver serviceResolver) {
		// No dataset is given, so the dataset argument is null.
		this(tripleSource, null, serviceResolver);
	}

	public StrictEvaluationStrategy(TripleSource tripleSource, Dataset dataset,
			FederatedServiceResolver serviceResolver) {
		// Defaults: cache sync threshold 0, fresh statistics, and result sizes not tracked.
		this(tripleSource, dataset, serviceResolver, 0, new EvaluationStatistics(), false);
	}

	public StrictEvaluationStrategy(TripleSource tripleSource, Dataset dataset,
			FederatedServiceResolver serviceResolver, long iterationCacheSyncThreshold,
			EvaluationStatistics evaluationStatistics, boolean trackResultSize) {
		super(tripleSource, dataset, serviceResolver, iterationCacheSyncThreshold, evaluationStatistics,
				trackResultSize);
		// This runs after the parent constructor, and every constructor ends here through
		// this(...), so each instance ends up strict.
		setQueryEvaluationMode(QueryEvaluationMode.STRICT);
	}
}
