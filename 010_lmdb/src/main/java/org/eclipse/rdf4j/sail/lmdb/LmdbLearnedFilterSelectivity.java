/*
 * Keeps running counts of rows that passed or were removed by a filter in three concurrent maps,
 * keyed by exact filter, filter template and triple pattern, and turns those counts into
 * pass-ratio estimates. recordFilterOutcome adds each observation to the filter and template
 * tiers, and adds it to the pattern tier only when the caller marks it unqualified. estimate reads
 * the tiers in the same order and returns the first entry with enough evidence. Both methods do
 * nothing, or return null, when the enabling system property is "false". Each tier stops admitting
 * new keys at a fixed size but keeps updating keys it already holds.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.PatternKey;

/**
 * Observed pass ratios of filters, kept in memory in three bounded tiers. Lookup prefers the exact filter key, then the
 * filter template key, then the unqualified pattern observation.
 */
@Experimental
final class LmdbLearnedFilterSelectivity {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.learnedFilterSelectivity.enabled";
	private static final int MAX_ENTRIES_PER_TIER = 4096;
	/**
	 * Minimum combined passed plus filtered count before an entry yields an estimate; for example,
	 * 10 passed and 5 filtered (15) gives nothing, and one more observation reaching 16 does.
	 */
	private static final long MIN_EVIDENCE = 16L;

	private final Map<String, Outcome> byFilter = new ConcurrentHashMap<>();
	private final Map<String, Outcome> byTemplate = new ConcurrentHashMap<>();
	private final Map<PatternKey, Outcome> byPattern = new ConcurrentHashMap<>();

	static boolean enabled() {
		// Any value other than "false" (case-insensitive), including an unset property, leaves
		// learning on.
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	private record Outcome(long passed, long filtered) {

		Outcome plus(long morePassed, long moreFiltered) {
			return new Outcome(saturate(passed, morePassed), saturate(filtered, moreFiltered));
		}

		long total() {
			return saturate(passed, filtered);
		}

		double ratio() {
			long total = total();
			return total <= 0 ? -1.0 : (double) passed / total;
		}

		/**
		 * A negative sum means the long addition wrapped, so the count is capped at Long.MAX_VALUE
		 * instead of turning negative.
		 */
		private static long saturate(long left, long right) {
			long sum = left + right;
			return sum < 0 ? Long.MAX_VALUE : sum;
		}
	}

	void recordFilterOutcome(PatternKey key, String filterKey, String filterTemplateKey, long passedCount,
			long filteredCount, boolean unqualified) {
		// Negative counts and observations with both counts zero are dropped, so no entry ever
		// starts from an empty outcome.
		if (!enabled() || passedCount < 0 || filteredCount < 0 || (passedCount == 0 && filteredCount == 0)) {
			return;
		}
		accumulate(byFilter, filterKey, passedCount, filteredCount);
		accumulate(byTemplate, filterTemplateKey, passedCount, filteredCount);
		if (unqualified) {
			accumulate(byPattern, key, passedCount, filteredCount);
		}
	}

	private static <K> void accumulate(Map<K, Outcome> tier, K key, long passed, long filtered) {
		if (key == null) {
			return;
		}
		// Once a tier holds MAX_ENTRIES_PER_TIER keys, observations for unseen keys are discarded
		// while existing keys still accumulate.
		if (!tier.containsKey(key) && tier.size() >= MAX_ENTRIES_PER_TIER) {
			return;
		}
		// merge adds counts to any existing entry; for example, 30 passed and 10 filtered plus 5
		// and 5 becomes 35 and 15.
		tier.merge(key, new Outcome(passed, filtered),
				(existing, added) -> existing.plus(added.passed(), added.filtered()));
	}

	EvaluationStatistics.FilterPassEstimate estimate(PatternKey key, String filterKey, String filterTemplateKey) {
		if (!enabled()) {
			return null;
		}
		EvaluationStatistics.FilterPassEstimate estimate =
				lookup(byFilter, filterKey, EvaluationStatistics.FilterPassEstimate.Source.LEARNED_FILTER);
		if (estimate != null) {
			return estimate;
		}
		estimate = lookup(byTemplate, filterTemplateKey,
				EvaluationStatistics.FilterPassEstimate.Source.LEARNED_TEMPLATE);
		if (estimate != null) {
			return estimate;
		}
		return lookup(byPattern, key, EvaluationStatistics.FilterPassEstimate.Source.LEARNED_PATTERN);
	}

	private static <K> EvaluationStatistics.FilterPassEstimate lookup(Map<K, Outcome> tier, K key,
			EvaluationStatistics.FilterPassEstimate.Source source) {
		if (key == null) {
			return null;
		}
		Outcome outcome = tier.get(key);
		if (outcome == null || outcome.total() < MIN_EVIDENCE) {
			return null;
		}
		double ratio = outcome.ratio();
		// For example, 35 passed out of 50 gives a ratio of 0.7, returned with the tier's source
		// and the total of 50 as its evidence count.
		return ratio < 0 ? null
				: new EvaluationStatistics.FilterPassEstimate(ratio, source, outcome.total());
	}

	/**
	 * A key present in several tiers is counted once per tier.
	 */
	int size() {
		return byFilter.size() + byTemplate.size() + byPattern.size();
	}

	void clear() {
		byFilter.clear();
		byTemplate.clear();
		byPattern.clear();
	}
}
