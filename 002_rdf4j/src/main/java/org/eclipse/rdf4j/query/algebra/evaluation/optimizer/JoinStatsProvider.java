package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

/**
 * Statistics that query planning learns while queries run, per statement pattern shape ({@link PatternKey}) and per
 * filter on it: how often a pattern was called, how many results it gave and what share of them a filter let pass.
 * Ratios and averages are -1 and counts are -1 where nothing was observed.
 */
public interface JoinStatsProvider {

	void reset();

	void recordCall(PatternKey key);

	void recordResults(PatternKey key, long resultCount);

	void recordFilterOutcome(PatternKey key, String filterKey, long passedCount, long filteredCount);

	void recordFilterOutcome(PatternKey key, String filterKey, String filterTemplateKey, long passedCount,
			long filteredCount);

	double getFilterPassRatio(PatternKey key, String filterKey);

	double getFilterTemplatePassRatio(PatternKey key, String filterTemplateKey);

	double getPatternPassRatio(PatternKey key);

	long getFilterObservationCount(PatternKey key, String filterKey);

	long getFilterTemplateObservationCount(PatternKey key, String filterTemplateKey);

	long getPatternObservationCount(PatternKey key);

	void seedIfAbsent(PatternKey key, double defaultCardinality, long priorCalls);

	double getAverageResults(PatternKey key);

	boolean hasStats(PatternKey key);

	long getTotalCalls();
}
