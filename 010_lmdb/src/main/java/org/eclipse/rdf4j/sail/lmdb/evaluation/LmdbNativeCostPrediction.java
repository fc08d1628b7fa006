package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * The estimator's shared output type: cost intervals for a variant's execution, together with the price basis and
 * the evidence behind them.
 *
 * @param fullRuntimeEvidence the measured mean and variance-of-mean backing the prediction, or null when there is
 *                               none
 */
record LmdbNativeCostPrediction(
		double low95Nanos,
		double expectedNanos,
		double high95Nanos,
		double low99Nanos,
		double high99Nanos,
		double latentLow99Nanos,
		double latentHigh99Nanos,
		PriceBasis priceBasis,
		boolean learnedDominanceAllowed,
		boolean quarantined,
		double nEff,
		long exactCompletedCount,
		long latestObservedNanos,
		EvidenceSource evidenceSource,
		Components components,
		String reason,
		LmdbNativeLatestObservedLedger.Evidence fullRuntimeEvidence) {

	/**
	 * This is the 0.995 standard normal quantile, the z value for a two-sided 99% interval.
	 */
	private static final double Z99 = 2.5758293035489004d;

	/**
	 * Creates a prediction without full-runtime evidence.
	 */
	LmdbNativeCostPrediction(double low95Nanos, double expectedNanos, double high95Nanos,
			double low99Nanos, double high99Nanos, double latentLow99Nanos, double latentHigh99Nanos,
			PriceBasis priceBasis, boolean learnedDominanceAllowed, boolean quarantined, double nEff,
			long exactCompletedCount, long latestObservedNanos, EvidenceSource evidenceSource,
			Components components, String reason) {
		this(low95Nanos, expectedNanos, high95Nanos, low99Nanos, high99Nanos, latentLow99Nanos,
				latentHigh99Nanos, priceBasis, learnedDominanceAllowed, quarantined, nEff,
				exactCompletedCount, latestObservedNanos, evidenceSource, components, reason, null);
	}

	enum PriceBasis {

		FEATURE_POSTERIOR,

		DIRECT_POSTERIOR,

		/**
		 * No numerical price; such a prediction carries no components.
		 */
		ORDINAL_ONLY
	}

	/**
	 * Source of the evidence behind a prediction.
	 */
	enum EvidenceSource {
		STATIC_PRIOR, GLOBAL_MACHINE, STORE_GLOBAL, STRATEGY_FAMILY, EXACT_VARIANT, QUARANTINED, STRUCTURAL_ONLY
	}

	/**
	 * Log-space decomposition of a numerical prediction; present exactly for the numerical price bases.
	 */
	record Components(LmdbNativeRegimeKey regime, LmdbNativeCostPosteriorStore.Lane lane,
			LmdbNativeFamilyShapeKey familyShape, double logBase, double meanLog,
			double varGlobal, double varFamily, double varExact, double noiseVar) {

		Components {
			if (regime == null ||
					lane == null ||
					familyShape == null ||
					!Double.isFinite(logBase) ||
					!Double.isFinite(meanLog) ||
					!Double.isFinite(logBase + meanLog) ||
					!valid(varGlobal) ||
					!valid(varFamily) ||
					!valid(varExact) ||
					!valid(noiseVar)) {
				throw new IllegalArgumentException("invalid prediction components");
			}
		}
	}

	LmdbNativeCostPrediction {
		if (!valid(low95Nanos) ||
				!valid(expectedNanos) ||
				!valid(high95Nanos) ||
				!valid(low99Nanos) ||
				!valid(high99Nanos) ||
				!valid(latentLow99Nanos) ||
				!valid(latentHigh99Nanos) ||
				low99Nanos > low95Nanos ||
				low95Nanos > expectedNanos ||
				expectedNanos > high95Nanos ||
				high95Nanos > high99Nanos ||
				latentLow99Nanos > expectedNanos ||
				expectedNanos > latentHigh99Nanos ||
				!Double.isFinite(nEff) ||
				nEff < 0.0d ||
				exactCompletedCount < 0L ||
				latestObservedNanos < 0L) {
			throw new IllegalArgumentException("invalid prediction interval");
		}
		if (priceBasis == null ||
				evidenceSource == null) {
			throw new IllegalArgumentException("missing prediction basis or evidence source");
		}
		// Components are present exactly when the basis is numerical. logLocation and
		// pairwiseDeltaVariance rely on this.
		if ((priceBasis == PriceBasis.ORDINAL_ONLY) != (components == null)) {
			throw new IllegalArgumentException("components accompany exactly the numerical price bases");
		}
		// A null reason is stored as the empty string.
		reason = reason == null ? "" : reason;
	}

	/**
	 * A prediction with no numerical price: an unbounded interval, no components and no learned dominance.
	 */
	static LmdbNativeCostPrediction ordinalOnly(String reason) {
		// Double.MAX_VALUE stands for unbounded, because infinities fail valid().
		return new LmdbNativeCostPrediction(0.0d, 0.0d, Double.MAX_VALUE, 0.0d, Double.MAX_VALUE,
				0.0d, Double.MAX_VALUE, PriceBasis.ORDINAL_ONLY, false, false, 0.0d, 0L, 0L,
				EvidenceSource.STRUCTURAL_ONLY, null, reason);
	}

	static LmdbNativeCostPrediction structuralOnly(String reason) {
		return ordinalOnly(reason);
	}

	boolean uniformlyPriceable() {
		return priceBasis != PriceBasis.ORDINAL_ONLY;
	}

	long evidenceCount() {
		// nEff is finite and nonnegative, so rounding cannot misbehave on NaN or negatives.
		return Math.round(nEff);
	}

	/**
	 * Whether the challenger displaces the incumbent. Both must be numerically priced, and the challenger must allow
	 * learned dominance and not be quarantined; it must then be faster by more than the multiplicative margin
	 * exp(logGamma), with the log-space difference bounded at 99% confidence.
	 */
	static boolean displaces(LmdbNativeCostPrediction challenger, LmdbNativeCostPrediction incumbent,
			double logGamma) {
		return displaces(challenger, incumbent, logGamma, true);
	}

	/**
	 * When both sides have a latest observed runtime, those observations are compared directly. If the challenger is
	 * faster but within the margin, allowMeasuredMean lets same-regime, same-epoch full-runtime evidence decide at
	 * 99% confidence.
	 */
	static boolean displaces(LmdbNativeCostPrediction challenger, LmdbNativeCostPrediction incumbent,
			double logGamma, boolean allowMeasuredMean) {
		if (!Double.isFinite(logGamma) || logGamma < 0.0d) {
			throw new IllegalArgumentException("finite nonnegative displacement margin required");
		}
		if (challenger.priceBasis == PriceBasis.ORDINAL_ONLY ||
				incumbent.priceBasis == PriceBasis.ORDINAL_ONLY ||
				!challenger.learnedDominanceAllowed ||
				challenger.quarantined) {
			return false;
		}
		// Zero means no observation, since negatives are rejected at construction. The direct
		// comparison applies only when both sides have observed runtimes.
		if (challenger.latestObservedNanos > 0L && incumbent.latestObservedNanos > 0L) {
			double latestDelta = pairwiseDeltaMean(challenger, incumbent);
			if (latestDelta < -logGamma) {
				return true;
			}
			// A tie or a slower challenger stops here, as does any challenger when measured-mean
			// evidence is disallowed.
			if (!allowMeasuredMean || !(latestDelta < 0.0d)) {
				return false;
			}
			LmdbNativeLatestObservedLedger.Evidence challengerEvidence = challenger.fullRuntimeEvidence;
			LmdbNativeLatestObservedLedger.Evidence incumbentEvidence = incumbent.fullRuntimeEvidence;
			// This test works on raw nanosecond means, not logs, and uses no margin. It requires
			// the upper 99% bound of the mean difference to be below zero.
			return challengerEvidence != null &&
					incumbentEvidence != null &&
					challengerEvidence.regime().equals(incumbentEvidence.regime()) &&
					challengerEvidence.epoch() == incumbentEvidence.epoch() &&
					challengerEvidence.meanNanos() - incumbentEvidence.meanNanos() +
					Z99 * StrictMath.sqrt(challengerEvidence.varianceOfMean() +
							incumbentEvidence.varianceOfMean()) < 0.0d;
		}
		// The upper 99% bound of the log-cost difference must clear the margin. With logGamma = ln
		// 1.1, that bound must be at most about 0.909 times the incumbent.
		return pairwiseDeltaMean(challenger, incumbent) +
				Z99 * StrictMath.sqrt(pairwiseDeltaVariance(challenger, incumbent)) < -logGamma;
	}

	static double pairwiseDeltaMean(LmdbNativeCostPrediction challenger,
			LmdbNativeCostPrediction incumbent) {
		return logLocation(challenger) - logLocation(incumbent);
	}

	private static double logLocation(LmdbNativeCostPrediction prediction) {
		// An observed runtime takes precedence over the modelled log cost. Components are present
		// here because ordinal-only predictions were excluded earlier.
		return prediction.latestObservedNanos > 0L ?
				StrictMath.log(prediction.latestObservedNanos) :
				prediction.components.logBase + prediction.components.meanLog;
	}

	/**
	 * Variance of the log-cost difference, where the terms of levels both predictions share cancel: the same regime,
	 * lane and family shape leave only the exact terms; the same regime and lane add the family terms; otherwise all
	 * levels count.
	 */
	static double pairwiseDeltaVariance(LmdbNativeCostPrediction challenger,
			LmdbNativeCostPrediction incumbent) {
		// Both predictions must carry components. Ordinal-only predictions have none.
		Components challengerComponents = challenger.components;
		Components incumbentComponents = incumbent.components;
		if (!challengerComponents.regime.equals(incumbentComponents.regime) ||
				challengerComponents.lane != incumbentComponents.lane) {
			return challengerComponents.varExact + challengerComponents.varFamily +
					challengerComponents.varGlobal + incumbentComponents.varExact +
					incumbentComponents.varFamily + incumbentComponents.varGlobal;
		}
		// With the same regime, lane and shape, the global and family terms are shared, so only
		// the exact variances remain.
		if (challengerComponents.familyShape.equals(incumbentComponents.familyShape)) {
			return challengerComponents.varExact + incumbentComponents.varExact;
		}
		return challengerComponents.varExact + challengerComponents.varFamily +
				incumbentComponents.varExact + incumbentComponents.varFamily;
	}

	private static boolean valid(double value) {
		return Double.isFinite(value) && value >= 0.0d;
	}
}
