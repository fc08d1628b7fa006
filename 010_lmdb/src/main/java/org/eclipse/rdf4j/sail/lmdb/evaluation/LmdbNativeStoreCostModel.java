/*
 * Learns per-variant correction factors for cost estimates. Each pair of estimated and actual cost
 * vectors moves an exponentially weighted mean and variance of the clipped per-feature log ratio,
 * and correction() turns that mean back into multiplicative ratios. Variants are admitted into a
 * concurrent map up to a fixed cap; keys arriving after the cap is reached are ignored and get the
 * identity correction. The constructor wires the posterior, regime, change-detection, safety and
 * probe components from the configs and clocks. When the context has a data directory, it loads
 * saved state before returning, and noteEvidenceRecorded marks that sidecar dirty and lets it
 * persist when due.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

final class LmdbNativeStoreCostModel {

	/**
	 * Cap on distinct variant keys; once the map holds this many, updates for new keys are
	 * dropped.
	 */
	static final int MAX_VARIANTS = 4096;

	/**
	 * Smoothing weight: each sample moves a feature's mean 1/32 of the way toward the new log
	 * ratio, so older evidence decays geometrically.
	 */
	private static final double ALPHA = 1.0d / 32.0d;
	/**
	 * Clip bound of about 4.159, which limits every learned ratio to between 1/64 and 64.
	 */
	private static final double LOG_RATIO_LIMIT = Math.log(64.0d);
	private static final int FEATURE_COUNT = LmdbNativeCostVector.Feature.values().length;

	private final ConcurrentHashMap<LmdbNativePhysicalVariantKey, FeatureStats> variants = new ConcurrentHashMap<>();
	/**
	 * Makes the size check and the insert of a new key one atomic step, so concurrent admissions
	 * cannot push the map past MAX_VARIANTS.
	 */
	private final Object admissionLock = new Object();
	private final LmdbNativeCostModelContext context;
	private final LmdbNativePosteriorConfig posteriorConfig;
	private final LmdbNativeCostPosteriorStore posteriors;
	private final LmdbNativeLatestObservedLedger latestObserved = new LmdbNativeLatestObservedLedger();
	private final LmdbNativeRegimeTracker regimeTracker;
	private final LmdbNativeChangeDetector changeDetector;
	private final LmdbNativeSafetyLedger safetyLedger;
	private final LmdbNativeProbeScheduler probeScheduler;
	private final LongSupplier wallMillis;
	private final LongSupplier monotonicNanos;
	private final LmdbNativeCostModelPersistence persistence;

	/**
	 * With no context there is no data directory, so this instance never loads or persists state.
	 */
	LmdbNativeStoreCostModel() {
		this(null, LmdbNativePosteriorConfig.system(), LmdbNativeProbeConfig.system(), System::currentTimeMillis,
				System::nanoTime);
	}

	static LmdbNativeStoreCostModel create(LmdbNativeCostModelContext context) {
		return new LmdbNativeStoreCostModel(context, LmdbNativePosteriorConfig.system(),
				LmdbNativeProbeConfig.system(), System::currentTimeMillis, System::nanoTime);
	}

	LmdbNativeStoreCostModel(LmdbNativeCostModelContext context,
			LmdbNativePosteriorConfig posteriorConfig,
			LongSupplier wallMillis) {
		this(context, posteriorConfig, LmdbNativeProbeConfig.system(), wallMillis, System::nanoTime);
	}

	LmdbNativeStoreCostModel(LmdbNativeCostModelContext context,
			LmdbNativePosteriorConfig posteriorConfig,
			LmdbNativeProbeConfig probeConfig,
			LongSupplier wallMillis,
			LongSupplier nanoTime) {
		this.context = context;
		this.posteriorConfig = Objects.requireNonNull(posteriorConfig, "posteriorConfig");
		this.posteriors = new LmdbNativeCostPosteriorStore(posteriorConfig);
		this.regimeTracker = new LmdbNativeRegimeTracker(context);
		this.changeDetector = new LmdbNativeChangeDetector(posteriorConfig);
		this.monotonicNanos = Objects.requireNonNull(nanoTime, "nanoTime");
		this.safetyLedger = new LmdbNativeSafetyLedger(probeConfig, monotonicNanos);
		this.probeScheduler = new LmdbNativeProbeScheduler(probeConfig, wallMillis);
		this.wallMillis = Objects.requireNonNull(wallMillis, "wallMillis");
		// Built after every other field is assigned, because the persistence object receives this
		// instance and loads into it right away.
		this.persistence = context != null && context.dataDir() != null
				? new LmdbNativeCostModelPersistence(context.dataDir(), this)
				: null;
		if (persistence != null) {
			persistence.loadIfPresent();
		}
	}

	/**
	 * Marks unsaved evidence first, then lets the sidecar decide whether enough time or change has
	 * passed to write; it does nothing without persistence.
	 */
	void noteEvidenceRecorded() {
		LmdbNativeCostModelPersistence sidecar = persistence;
		if (sidecar != null) {
			sidecar.markDirty();
			sidecar.persistIfDue(false);
		}
	}

	LmdbNativeCostModelPersistence persistence() {
		return persistence;
	}

	LmdbNativeCostModelContext context() {
		return context;
	}

	LmdbNativePosteriorConfig posteriorConfig() {
		return posteriorConfig;
	}

	LmdbNativeCostPosteriorStore posteriors() {
		return posteriors;
	}

	LmdbNativeLatestObservedLedger latestObserved() {
		return latestObserved;
	}

	LmdbNativeRegimeTracker regimeTracker() {
		return regimeTracker;
	}

	LmdbNativeChangeDetector changeDetector() {
		return changeDetector;
	}

	LmdbNativeSafetyLedger safetyLedger() {
		return safetyLedger;
	}

	LmdbNativeProbeScheduler probeScheduler() {
		return probeScheduler;
	}

	long nowMillis() {
		return wallMillis.getAsLong();
	}

	long nowNanos() {
		return monotonicNanos.getAsLong();
	}

	/**
	 * Returns learned ratios, flagged exact, only for a key with at least one accepted sample;
	 * unknown or still-empty keys get all-ones ratios.
	 */
	Correction correction(LmdbNativePhysicalVariantKey key) {
		Objects.requireNonNull(key, "key");
		FeatureStats exact = variants.get(key);
		if (exact != null && exact.acceptedSamples > 0L) {
			return exact.toCorrection();
		}
		return Correction.identity();
	}

	synchronized void updateFeatureRatios(LmdbNativePhysicalVariantKey key,
			LmdbNativeCostVector estimated, LmdbNativeCostVector actual) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(estimated, "estimated");
		Objects.requireNonNull(actual, "actual");

		// Fast path: a known key skips the admission lock and goes straight to the update.
		FeatureStats existing = variants.get(key);
		boolean admitted = existing != null;
		if (!admitted) {
			synchronized (admissionLock) {
				existing = variants.get(key);
				// Re-reads under the lock, because another thread may have admitted the key
				// between the first lookup and here.
				if (existing == null && variants.size() < MAX_VARIANTS) {
					variants.put(key, FeatureStats.empty());
					admitted = true;
				} else {
					admitted = existing != null;
				}
			}
		}
		// compute swaps in a freshly built FeatureStats for this key atomically; the null branch
		// falls back to empty stats if the entry is absent.
		if (admitted) {
			variants.compute(key, (ignored, old) -> updateStats(
					old == null ? FeatureStats.empty() : old, estimated, actual));
		}
	}

	int variantCount() {
		return variants.size();
	}

	long featureEvidenceCount(LmdbNativePhysicalVariantKey key) {
		FeatureStats stats = variants.get(key);
		return stats == null ? 0L : stats.acceptedSamples;
	}

	/**
	 * Copy-on-write: it builds new arrays rather than mutating old ones, so a reader in
	 * correction() never sees a half-updated snapshot. Example: mean 0, variance 0, actual twice
	 * the estimate gives logRatio ln 2 = 0.693, so the mean becomes 0.0217 (ratio about 1.022) and
	 * the variance becomes (31/32)(0.693²/32) = 0.0146.
	 */
	private static FeatureStats updateStats(FeatureStats old, LmdbNativeCostVector estimated,
			LmdbNativeCostVector actual) {
		double[] mean = old.logFeatureRatioMean.clone();
		double[] variance = old.logFeatureRatioVariance.clone();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			int index = feature.ordinal();
			double expectedCount = estimated.expected(feature);
			// Features with no positive estimate keep their previous mean and variance, yet the
			// sample count below still advances.
			if (expectedCount <= 0.0d) {
				continue;
			}
			double actualCount = actual.expected(feature);
			double logRatio = clippedLogRatio(actualCount, expectedCount);
			double delta = logRatio - mean[index];
			mean[index] += ALPHA * delta;
			variance[index] = Math.max(0.0d, (1.0d - ALPHA) * (variance[index] + ALPHA * delta * delta));
		}
		// Saturates instead of overflowing to a negative count.
		long samples = old.acceptedSamples == Long.MAX_VALUE ? Long.MAX_VALUE : old.acceptedSamples + 1L;
		return new FeatureStats(mean, variance, samples);
	}

	private static double clippedLogRatio(double actual, double expected) {
		// Smoothing is at least 1e-9, and relative for large estimates, so a zero actual never
		// takes log of 0. Example: actual 0 and expected 10 gives log(1e-9/10) ≈ -23, clipped to
		// -4.159, which is a ratio of 1/64.
		double smoothing = Math.max(1.0E-9d, expected * 1.0E-9d);
		double value = Math.log((Math.max(0.0d, actual) + smoothing) / (expected + smoothing));
		return Math.max(-LOG_RATIO_LIMIT, Math.min(LOG_RATIO_LIMIT, value));
	}

	/**
	 * Copies the array on construction and again on access, so callers cannot alter a correction
	 * that has been handed out.
	 */
	record Correction(double[] featureRatios, boolean exact) {

		Correction {
			featureRatios = featureRatios.clone();
		}

		/**
		 * All ratios are 1.0, so applying it leaves every feature estimate unchanged; exact is
		 * false.
		 */
		static Correction identity() {
			double[] ratios = new double[FEATURE_COUNT];
			Arrays.fill(ratios, 1.0d);
			return new Correction(ratios, false);
		}

		double featureRatio(LmdbNativeCostVector.Feature feature) {
			return featureRatios[feature.ordinal()];
		}

		@Override
		public double[] featureRatios() {
			return featureRatios.clone();
		}
	}

	private static final class FeatureStats {
		private final double[] logFeatureRatioMean;
		private final double[] logFeatureRatioVariance;
		private final long acceptedSamples;

		private FeatureStats(double[] logFeatureRatioMean, double[] logFeatureRatioVariance,
				long acceptedSamples) {
			this.logFeatureRatioMean = logFeatureRatioMean;
			this.logFeatureRatioVariance = logFeatureRatioVariance;
			this.acceptedSamples = acceptedSamples;
		}

		private static FeatureStats empty() {
			return new FeatureStats(new double[FEATURE_COUNT], new double[FEATURE_COUNT], 0L);
		}

		/**
		 * Exponentiates each mean log ratio, so a mean of 0 maps to 1.0 and the clipping keeps
		 * every result within [1/64, 64].
		 */
		private Correction toCorrection() {
			double[] ratios = new double[FEATURE_COUNT];
			for (int i = 0; i < FEATURE_COUNT; i++) {
				ratios[i] = Math.exp(logFeatureRatioMean[i]);
			}
			return new Correction(ratios, true);
		}
	}
}
