/*
 * Records, for each regime and physical-variant pair, the latest measured run time together with a
 * time-decayed weighted mean and variance for the current epoch. observe writes under a lock,
 * while latestNanos and snapshot read the concurrent map without locking and ignore entries from
 * any other epoch. snapshot decays the stored weights to the query time and turns them into
 * evidence: mean, variance of the mean and effective strength. Recording is on unless a system
 * property says "false", and no new keys are added past 4096 entries.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.ConcurrentHashMap;

final class LmdbNativeLatestObservedLedger {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.costModel.bestObserved";
	private static final int MAX_ENTRIES = 4096;

	/**
	 * Only the regime and variant of the exact key form the ledger key.
	 */
	private record ExecutionKey(LmdbNativeRegimeKey regime, LmdbNativePhysicalVariantKey variant) {
		static ExecutionKey of(final LmdbNativeCostPosteriorStore.ExactKey key) {
			return new ExecutionKey(key.regime(), key.variant());
		}
	}

	record Evidence(LmdbNativeRegimeKey regime, long epoch, double meanNanos,
			double varianceOfMean, double effectiveStrength) {}

	record Snapshot(long latestNanos, Evidence evidence) {
		private static final Snapshot EMPTY = new Snapshot(0L, null);
	}

	private record Latest(long nanos, long epoch, long observedMillis,
			double weight, double squaredWeight, double meanNanos,
			double squaredDeviation) {}

	/**
	 * Weight halves once per half-life; an age equal to the half-life gives 0.5, and a future
	 * observation time counts as age 0, giving 1.0.
	 */
	private static double decay(final long nowMillis, final long observedMillis,
			final long halfLifeMillis) {
		final double ageMillis = nowMillis > observedMillis
				? (double) nowMillis - (double) observedMillis
				: 0.0d;
		return Math.exp(-Math.log(2d) * ageMillis / halfLifeMillis);
	}

	private final boolean enabled;
	private final ConcurrentHashMap<ExecutionKey, Latest> latest = new ConcurrentHashMap<>();

	LmdbNativeLatestObservedLedger() {
		// Any value other than "false" in any letter case, including an absent property, enables
		// the ledger.
		this(!"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY)));
	}

	LmdbNativeLatestObservedLedger(final boolean enabled) {
		this.enabled = enabled;
	}

	boolean enabled() {
		return enabled;
	}

	long latestNanos(final LmdbNativeCostPosteriorStore.ExactKey key,
			final long epochSample) {
		if (!enabled) {
			return 0L;
		}
		final Latest current = latest.get(ExecutionKey.of(key));
		// Zero means no usable measurement for this epoch.
		return current != null && current.epoch == epochSample ? current.nanos : 0L;
	}

	Snapshot snapshot(final LmdbNativeCostPosteriorStore.ExactKey key,
			final long epochSample, final long nowMillis,
			final LmdbNativePosteriorConfig configuration) {
		final Latest current = enabled ? latest.get(ExecutionKey.of(key)) : null;
		if (current == null || current.epoch != epochSample) {
			return Snapshot.EMPTY;
		}
		final double decay = decay(nowMillis, current.observedMillis,
				configuration.decayHalfLifeMillis());
		final double weight = current.weight * decay;
		final double squaredWeight = current.squaredWeight * decay * decay;
		// This is W − W₂/W, the weighted-variance correction. Example: after two undecayed
		// observations W=2 and W₂=2, so the denominator is 1. A single observation gives 0, and
		// the snapshot then carries the nanos without evidence.
		final double denominator = weight > 0.0d ? weight - squaredWeight / weight : 0.0d;
		if (!(denominator > 0.0d) || !(squaredWeight > 0.0d)) {
			return new Snapshot(current.nanos, null);
		}
		// This is the effective sample size W²/W₂, capped at W; two equal weights give 2.
		final double strength = Math.min(weight, weight * weight / squaredWeight);
		// The floor is a relative noise level: if expm1 gave 0.01 and the mean were 1000 ns, the
		// variance could not fall below 10000 ns².
		final double varianceFloor = Math.expm1(configuration.noiseFloorLog())
				* current.meanNanos * current.meanNanos;
		final double variance = Math.max(varianceFloor,
				current.squaredDeviation * decay / denominator);
		final double varianceOfMean = variance / strength;
		// A non-finite variance of the mean drops the evidence but keeps the latest nanos.
		final Evidence evidence = strength > 0.0d && Double.isFinite(varianceOfMean)
				? new Evidence(key.regime(), epochSample, current.meanNanos, varianceOfMean,
						strength)
				: null;
		return new Snapshot(current.nanos, evidence);
	}

	/**
	 * Records a measurement at the current time, using the default decay half-life.
	 */
	synchronized void observe(final LmdbNativeCostPosteriorStore.ExactKey key,
			final long nanos, final long epochSample) {
		observe(key, nanos, epochSample, System.currentTimeMillis(),
				LmdbNativePosteriorConfig.defaults().decayHalfLifeMillis());
	}

	/**
	 * Records a measurement. Measurements from an older epoch are ignored, a newer epoch replaces the entry, and a
	 * same-epoch measurement is folded into a decayed running mean and variance.
	 */
	synchronized void observe(final LmdbNativeCostPosteriorStore.ExactKey key,
			final long nanos, final long epochSample, final long nowMillis,
			final long halfLifeMillis) {
		// Non-positive timings carry no information and are dropped.
		if (!enabled || nanos <= 0L) {
			return;
		}
		final ExecutionKey execution = ExecutionKey.of(key);
		final Latest previous = latest.get(execution);
		if (previous != null && previous.epoch > epochSample) {
			return;
		}
		// Existing keys still update at the cap; the check and the put are under the same lock, so
		// concurrent observe calls cannot push the size past the cap.
		if (previous == null && latest.size() >= MAX_ENTRIES) {
			return;
		}
		final double value = nanos;
		// A new key or a newer epoch starts over with weight 1 and zero deviation.
		if (previous == null || previous.epoch != epochSample) {
			latest.put(execution,
					new Latest(nanos, epochSample, nowMillis, 1.0d, 1.0d, value, 0.0d));
		} else {
			// This is a decayed running mean and variance update. Example: previous mean 100,
			// weight 1, no decay, value 200 gives weight 2, delta 100, mean 150 and squared
			// deviation 100×50=5000.
			final double decay = decay(nowMillis, previous.observedMillis, halfLifeMillis);
			final double priorWeight = previous.weight * decay;
			final double weight = priorWeight + 1.0d;
			final double delta = value - previous.meanNanos;
			final double mean = previous.meanNanos + delta / weight;
			final double squaredDeviation = previous.squaredDeviation * decay
					+ delta * (value - mean);
			// The observation time never moves backward, so a late caller with an older clock
			// cannot increase the decay of later reads.
			latest.put(execution, new Latest(nanos, epochSample,
					Math.max(nowMillis, previous.observedMillis),
					weight, previous.squaredWeight * decay * decay + 1.0d,
					mean,
					Math.max(0.0d, squaredDeviation)));
		}
	}

	int size() {
		return latest.size();
	}
}
