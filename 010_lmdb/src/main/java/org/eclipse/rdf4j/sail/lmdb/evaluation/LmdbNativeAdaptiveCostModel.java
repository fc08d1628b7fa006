/*
 * Prices native LMDB query variants and learns from their run times. Each store identity shares
 * one per-store model, while the machine feature model is JVM-wide. `quote` picks a lane: RESIDUAL
 * when the corrected feature vector can be priced by the machine model, otherwise DIRECT.
 * `predictFor` turns the lane's hierarchical posterior reading, or the latest observed time, into
 * log-normal bounds. The `record*` and `noteLatestObserved` paths first check the dispatch epoch
 * while holding the store and regime-tracker locks. They then update the posteriors, the change
 * detector and the quarantine state. Pricing takes those two locks in the same order, followed by
 * three more.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Prices native LMDB query variants by combining a JVM-wide machine feature model with per-store hierarchical timing
 * posteriors (global, strategy-family and exact variant), and learns from completed and censored executions.
 */
final class LmdbNativeAdaptiveCostModel {

	/**
	 * System property read by `Configuration.system()`; any value other than "false"
	 * (case-insensitive), including absence, leaves learned pricing enabled.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.costCalibration.enabled";
	/**
	 * System property read by `Configuration.system()`; recording defaults to true when absent.
	 */
	static final String RECORD_PROPERTY = "rdf4j.lmdb.costCalibration.record";

	/**
	 * Standard normal quantiles for two-sided 95% and 99% intervals, applied to the log-space
	 * sigma.
	 */
	private static final double Z95 = 1.959963984540054d;
	private static final double Z99 = 2.5758293035489004d;
	/**
	 * Minimum effective sample count before a miss above the 99% bound is treated as severe;
	 * thinner posteriors are expected to miss.
	 */
	private static final double SEVERE_MISS_EVIDENCE_FLOOR = 5.0d;
	/**
	 * Read once at class initialisation, so changing the property later has no effect.
	 */
	private static final boolean TRACE = Boolean.getBoolean("rdf4j.lmdb.costModel.trace");
	/**
	 * Weak keys let a store's model be collected once its identity object is unreachable; explicit
	 * blocks on this map guard the get-or-create and remove steps.
	 */
	private static final Map<Object, LmdbNativeStoreCostModel> STORE_MODELS = Collections.synchronizedMap(new WeakHashMap<>());

	private final LmdbNativeMachineCostModel machine;
	private final LmdbNativeStoreCostModel store;
	private final Configuration configuration;

	/**
	 * Uses the JVM-wide machine model and the system-property configuration.
	 */
	LmdbNativeAdaptiveCostModel(LmdbNativeStoreCostModel store) {
		this(LmdbNativeMachineCostModel.jvmWide(), store, Configuration.system());
	}

	/**
	 * Returns a fresh wrapper each call, but sources with equal identities share one store model
	 * and so share posteriors and learned state.
	 */
	static LmdbNativeAdaptiveCostModel forSource(NativeLmdbQuerySource source) {
		Objects.requireNonNull(source, "source");
		Object identity = source.costModelIdentity();
		if (identity == null) {
			// Without an explicit identity the source object itself is the key, so its model lives
			// only as long as that source.
			identity = source;
		}
		LmdbNativeStoreCostModel store;
		// Locking on the synchronized map makes lookup and creation one step, so two sources with
		// the same identity cannot build two models.
		synchronized (STORE_MODELS) {
			store = STORE_MODELS.computeIfAbsent(identity,
					ignored -> LmdbNativeStoreCostModel.create(source.costModelContext()));
		}
		return new LmdbNativeAdaptiveCostModel(LmdbNativeMachineCostModel.jvmWide(), store, Configuration.system());
	}

	/**
	 * Drops the store model for an identity and persists it; a null identity is a no-op.
	 */
	static void release(Object identity) {
		if (identity == null) {
			return;
		}
		LmdbNativeStoreCostModel store;
		synchronized (STORE_MODELS) {
			store = STORE_MODELS.remove(identity);
		}
		// Persistence is optional, and it runs after leaving the map lock.
		if (store != null && store.persistence() != null) {
			store.persistence().persistIfDue(true);
		}
	}

	LmdbNativeAdaptiveCostModel(LmdbNativeMachineCostModel machine, LmdbNativeStoreCostModel store,
			Configuration configuration) {
		this.machine = Objects.requireNonNull(machine, "machine");
		this.store = Objects.requireNonNull(store, "store");
		this.configuration = Objects.requireNonNull(configuration, "configuration");
	}

	LmdbNativeRegimeKey currentRegime() {
		return store.regimeTracker().current();
	}

	LmdbNativeStoreCostModel store() {
		return store;
	}

	void earnSafetyCredit(long elapsedNanos) {
		store.safetyLedger().earn(elapsedNanos);
	}

	/**
	 * Probe scoring: pWin is the chance the rival wins by the margin, expectedBenefitNanos is the
	 * saving if it does, and infoGainNanos is a cost-scaled measure of uncertainty.
	 */
	record ProbeValue(double pWin, double expectedBenefitNanos, double infoGainNanos) {
	}

	/**
	 * Scores trying a rival against the incumbent; the incumbent's expected time is floored at 1
	 * ns so benefit and gain stay positive.
	 */
	ProbeValue probeValue(LmdbNativeCostPrediction incumbent, LmdbNativeCostPrediction rival) {
		double incumbentExpected = Math.max(1.0d, incumbent.expectedNanos());
		// Without comparable components there is no pairwise distribution, so fixed fallbacks are
		// used. For example, an incumbent of 4 ms yields pWin 0.25, benefit 2 ms and info gain 4
		// ms.
		if (rival.priceBasis() == LmdbNativeCostPrediction.PriceBasis.ORDINAL_ONLY
				|| rival.components() == null || incumbent.components() == null) {
			return new ProbeValue(0.25d, incumbentExpected * 0.5d, incumbentExpected);
		}
		double delta = LmdbNativeCostPrediction.pairwiseDeltaMean(rival, incumbent);
		// The variance floor keeps sigma above zero, so the z-score below never divides by zero.
		double sigma = Math.sqrt(Math.max(1.0e-9d,
				LmdbNativeCostPrediction.pairwiseDeltaVariance(rival, incumbent)));
		double margin = store.posteriorConfig().displacementLogGamma();
		// Probability that the rival beats the incumbent by at least the configured log margin.
		double pWin = Math.exp(LmdbNativeGaussianMath.logSurvival((delta + margin) / sigma));
		// A rival priced slower than the incumbent gets zero benefit, never a negative one.
		double benefit = Math.max(0.0d, incumbentExpected - rival.expectedNanos());
		// Cost-scaled information gain from the rival's exact-variant uncertainty.
		double infoGain = incumbentExpected
				* Math.min(1.0d, rival.components().varExact());
		// Example: incumbent 10 ms, rival 6 ms, varExact 0.3 gives a 4 ms benefit and a 3 ms info
		// gain; varExact is capped at 1.
		return new ProbeValue(pWin, benefit, infoGain);
	}

	/**
	 * Predictions priced together against one regime, epoch and clock reading, so a caller can
	 * compare them fairly.
	 */
	record PricingBatch(
			LmdbNativeRegimeKey regime,
			long epoch,
			long nowMillis,
			List<LmdbNativeCostPrediction> predictions) {

		PricingBatch {
			// Makes the list immutable; `List.copyOf` rejects null elements.
			predictions = List.copyOf(predictions);
		}
	}

	/**
	 * All five monitors are taken in a fixed order. The record paths take the first two in the
	 * same order, so the two cannot deadlock.
	 */
	PricingBatch predictAll(List<LmdbNativeCostEstimate> estimates) {
		Objects.requireNonNull(estimates, "estimates");
		synchronized (store) { synchronized (store.regimeTracker()) { synchronized (store.posteriors()) {
		synchronized (store.latestObserved()) { synchronized (store.probeScheduler()) {
			// One snapshot per batch keeps regime and epoch consistent across every estimate, even
			// if the tracker is bumped mid-call by another path.
			LmdbNativeRegimeTracker.Snapshot state = store.regimeTracker().snapshot();
			PricingInputs inputs = new PricingInputs(state.epoch(), store.nowMillis(), machine.snapshot());
			List<LmdbNativeCostPrediction> predictions = new ArrayList<>(estimates.size());
			for (LmdbNativeCostEstimate estimate : estimates) {
				predictions.add(predictFor(Objects.requireNonNull(estimate), state.regime(), inputs));
			}
			return new PricingBatch(state.regime(), state.epoch(), inputs.nowMillis(), predictions);
		}}}}}
	}

	/**
	 * Single-estimate convenience wrapper that pays the full batch locking.
	 */
	LmdbNativeCostPrediction predict(LmdbNativeCostEstimate estimate) {
		return predictAll(List.of(estimate)).predictions().get(0);
	}

	private record PricingInputs(long epoch, long nowMillis, LmdbNativeMachineCostModel.Snapshot machine) {
	}

	/**
	 * Reads a fresh epoch, clock and machine snapshot; used by the record paths, which price
	 * outside `predictAll`.
	 */
	private PricingInputs pricingInputs() {
		return new PricingInputs(store.regimeTracker().epoch(), store.nowMillis(), machine.snapshot());
	}

	private LmdbNativeCostPrediction predictFor(LmdbNativeCostEstimate estimate, LmdbNativeRegimeKey regime) {
		return predictFor(estimate, regime, pricingInputs());
	}

	/**
	 * Builds one prediction from the quote. A latest observed run in this epoch replaces the
	 * posterior mean and collapses exact-variant variance to the configured floor.
	 */
	private LmdbNativeCostPrediction predictFor(LmdbNativeCostEstimate estimate, LmdbNativeRegimeKey regime,
			PricingInputs inputs) {
		Quote quote = predictionQuote(estimate, regime, inputs);
		LmdbNativeLatestObservedLedger.Snapshot runtime =
				store.latestObserved().snapshot(quote.exactKey, quote.epoch, quote.nowMillis, store.posteriorConfig());
		long latestObservedNanos = runtime.latestNanos();
		// With no priceable features and no observed time there is nothing to scale, so only an
		// ordinal ranking is returned.
		if (!quote.priceable && latestObservedNanos <= 0L) {
			return LmdbNativeCostPrediction.ordinalOnly("no comparable features and no timing evidence");
		}
		LmdbNativeCostPosteriorStore.Reading reading = quote.reading;
		boolean measured = latestObservedNanos > 0L;
		// Measured case: the residual is the observed log time minus the base. For example,
		// 2,000,000 ns observed over a 1,000,000 ns base gives meanLog ≈ 0.693.
		double meanLog = measured
				? Math.log(latestObservedNanos) - quote.logBase
				: reading.meanLog();
		double expected = measured ? latestObservedNanos : finite(Math.exp(quote.logBase + meanLog));
		// Structural uncertainty is a log-space standard deviation, so it is squared before
		// entering the exact-tier variance.
		double structuralVariance = estimate.structuralUncertainty() * estimate.structuralUncertainty();
		double varExact = measured
				? store.posteriorConfig().varianceFloorExact()
				: reading.exact().epistemicVariance + structuralVariance;
		double varFamily = reading.family().epistemicVariance;
		// Machine-model uncertainty is charged to the global tier.
		double varGlobal = reading.global().epistemicVariance + quote.machineLogVariance;
		double latentVariance = varExact + varFamily + varGlobal;
		// Predictive variance adds observation noise for bounds on a single run; latent variance
		// leaves noise out and describes the mean itself.
		double predictiveVariance = latentVariance + reading.noiseVariance();
		double predictiveSigma = Math.sqrt(predictiveVariance);
		double latentSigma = Math.sqrt(latentVariance);
		// Example: expected 1,000,000 ns with predictive sigma 0.5 gives low95 ≈ 375,000 and
		// high95 ≈ 2,660,000; overflow clamps to `Double.MAX_VALUE`.
		double low95 = finite(expected * Math.exp(-Z95 * predictiveSigma));
		double high95 = boundedHigh(expected, expected * Math.exp(Z95 * predictiveSigma));
		// min/max keep the 99% band enclosing the 95% band after clamping.
		double low99 = Math.min(low95, finite(expected * Math.exp(-Z99 * predictiveSigma)));
		double high99 = Math.max(high95, boundedHigh(expected, expected * Math.exp(Z99 * predictiveSigma)));
		double latentLow99 = Math.min(expected, finite(expected * Math.exp(-Z99 * latentSigma)));
		double latentHigh99 = boundedHigh(expected, expected * Math.exp(Z99 * latentSigma));
		LmdbNativeCostPrediction.EvidenceSource source = measured
				? LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT
				: evidenceSource(quote);
		// Quarantine is checked per variant, regime and epoch at the same clock as the quote.
		boolean quarantined = store.probeScheduler().quarantinedAt(estimate.variantKey(), regime,
				quote.epoch, quote.nowMillis);
		// Learned prices are allowed when enabled and not quarantined, and there is an
		// observation, a ready machine model on the RESIDUAL lane, or at least one effective
		// sample on DIRECT.
		boolean learnedAllowed = configuration.enabled && !quarantined
				&& (measured || (quote.lane == LmdbNativeCostPosteriorStore.Lane.RESIDUAL
						? quote.machinePrediction.adaptiveReady() : reading.nEff() >= 1.0d));
		String reason = measured
				? "latest completed execution for this query shape"
				: quote.lane == LmdbNativeCostPosteriorStore.Lane.RESIDUAL
						? "feature model with learned residual posterior"
						: "direct timing posterior";
		LmdbNativeCostPrediction.Components components = new LmdbNativeCostPrediction.Components(
				regime, quote.lane,
				LmdbNativeFamilyShapeKey.of(estimate.variantKey()), quote.logBase, meanLog,
				varGlobal, varFamily, varExact, reading.noiseVariance());
		// The basis follows the lane even for measured predictions.
		LmdbNativeCostPrediction.PriceBasis basis = quote.lane == LmdbNativeCostPosteriorStore.Lane.RESIDUAL
				? LmdbNativeCostPrediction.PriceBasis.FEATURE_POSTERIOR
				: LmdbNativeCostPrediction.PriceBasis.DIRECT_POSTERIOR;
		// The low bound is clamped to never exceed the expected value.
		return new LmdbNativeCostPrediction(
				Math.min(low95, expected), expected, high95,
				Math.min(low99, low95), high99,
				latentLow99, latentHigh99,
				basis,
				learnedAllowed, quarantined, reading.nEff(),
				store.posteriors().completedExecutions(quote.exactKey, reading.exact().completedCount),
				latestObservedNanos, source, components, reason, runtime.evidence());
	}

	/**
	 * Overloads pass -1 as the dispatch epoch, which skips the staleness check.
	 */
	TrainingResult recordCompleted(
			LmdbNativeCostEstimate estimate,
			LmdbNativeCostVector actualFeatures,
			double elapsedNanos,
			double weight,
			LmdbNativeRegimeKey regime) {
		return recordCompleted(estimate, actualFeatures, elapsedNanos, weight, regime, -1L);
	}

	TrainingResult recordCompleted(
			LmdbNativeCostEstimate estimate,
			LmdbNativeCostVector actualFeatures,
			double elapsedNanos,
			double weight,
			LmdbNativeRegimeKey regime,
			long dispatchEpoch) {
		return recordCompleted(estimate, actualFeatures, elapsedNanos, weight, regime, dispatchEpoch,
				NativePhysicalWorkEvidence.complete());
	}

	/**
	 * Rejects results dispatched under an older epoch while holding the locks.
	 * `noteEvidenceRecorded` runs outside them, for every valid elapsed time when recording is on.
	 */
	TrainingResult recordCompleted(
			LmdbNativeCostEstimate estimate,
			LmdbNativeCostVector actualFeatures,
			double elapsedNanos,
			double weight,
			LmdbNativeRegimeKey regime,
			long dispatchEpoch,
			NativePhysicalWorkEvidence actualWorkEvidence) {
		TrainingResult result;
		synchronized (store) { synchronized (store.regimeTracker()) {
			if (dispatchEpoch >= 0L && store.regimeTracker().snapshot().epoch() != dispatchEpoch) {
				return new TrainingResult(false, "stale dispatch epoch", false, false);
			}
			result = recordCompletedLocked(
					estimate, actualFeatures, elapsedNanos, weight, regime, actualWorkEvidence);
		}}
		if (configuration.record && Double.isFinite(elapsedNanos) && elapsedNanos >= 0.0d) {
			store.noteEvidenceRecorded();
		}
		return result;
	}

	/**
	 * The caller must hold the store and regime-tracker locks.
	 */
	private TrainingResult recordCompletedLocked(
			LmdbNativeCostEstimate estimate,
			LmdbNativeCostVector actualFeatures,
			double elapsedNanos,
			double weight,
			LmdbNativeRegimeKey regime,
			NativePhysicalWorkEvidence actualWorkEvidence) {
		Objects.requireNonNull(estimate, "estimate");
		Objects.requireNonNull(actualFeatures, "actualFeatures");
		Objects.requireNonNull(regime, "regime");
		Objects.requireNonNull(actualWorkEvidence, "actualWorkEvidence");
		// Missing proof is stamped onto the estimate before quoting, so the quote prices it with
		// incomplete work evidence.
		if (!actualWorkEvidence.isComplete()) {
			estimate = estimate.withWorkEvidence(
					estimate.workEvidence().withMissingProof(actualWorkEvidence.missingProof()));
		}
		if (!configuration.record) {
			return new TrainingResult(false, "recording disabled or observation ineligible", false, false);
		}
		if (!Double.isFinite(elapsedNanos) || elapsedNanos < 0.0d) {
			return new TrainingResult(false, "invalid elapsed time", false, false);
		}
		// Pricing before updating makes the severe-miss test judge the model that made the
		// prediction.
		LmdbNativeCostPrediction before = predictFor(estimate, regime);
		Quote quote = quote(estimate, regime);
		// A severe miss needs all of these: no direct observation, a uniformly priceable
		// prediction, at least five effective samples, and an elapsed time above high99.
		boolean severe = !directlyMeasured(quote) && before.uniformlyPriceable()
				&& before.nEff() >= SEVERE_MISS_EVIDENCE_FLOOR
				&& elapsedNanos > before.high99Nanos();
		if (TRACE) {
			System.err.printf(
					"[cost-trace] COMPLETED %s lane=%s regime=%s elapsedMs=%.3f weight=%.2f beforeExpMs=%.3f nEff=%.1f%n",
					estimate.variantKey().strategyFamily() + "/" + estimate.variantKey().executionMode(),
					quote.lane, regime,
					elapsedNanos / 1_000_000.0d, weight, before.expectedNanos() / 1_000_000.0d, before.nEff());
		}
		LmdbNativeMachineCostModel.Update machineUpdate = null;
		// Feature ratios and the machine model learn only from complete work evidence.
		if (actualWorkEvidence.isComplete()) {
			store.updateFeatureRatios(estimate.variantKey(), estimate.total(), actualFeatures);
			// The learned residual factor is divided out so the machine model trains on the
			// feature-explained part. For example, a residual of e^meanLog = 1.5 and 3 ms elapsed
			// feed 2 ms.
			double residualShape = quote.lane == LmdbNativeCostPosteriorStore.Lane.RESIDUAL
					? Math.exp(quote.reading.meanLog()) : 1.0d;
			machineUpdate = machine.update(actualFeatures,
					residualShape > 0.0d ? elapsedNanos / residualShape : elapsedNanos);
		}
		// Residual target in log space relative to the lane's base; the 1 ns floor avoids log(0).
		double y = Math.log(Math.max(1.0d, elapsedNanos)) - quote.logBase;
		// The posterior returns the clipped residual, which feeds the change detector.
		double clippedResidual = store.posteriors().updateCompleted(
				quote.exactKey, y, weight, quote.epoch, quote.nowMillis);
		if (store.changeDetector().offer(quote.exactKey.familyKey(), clippedResidual)) {
			// A detected change starts a new epoch, so observations dispatched under the old epoch are rejected.
			store.regimeTracker().forceEpochBump();
		}
		// Quarantine is keyed to the epoch the quote was priced in.
		if (severe) {
			store.probeScheduler().quarantine(estimate.variantKey(), regime, quote.epoch);
		}
		return new TrainingResult(
				machineUpdate != null && machineUpdate.accepted(),
				!actualWorkEvidence.isComplete()
						? "completed direct timing retained; partial feature evidence: "
								+ actualWorkEvidence.missingProof()
						: severe ? "accepted and flagged severe 99% miss" : "accepted",
				machineUpdate != null && machineUpdate.clipped(),
				severe);
	}

	/**
	 * Records a run cut off at its deadline, so its true time is at least the deadline.
	 */
	CensorResult recordCensored(
			LmdbNativeCostEstimate estimate,
			long deadlineNanos,
			LmdbNativeCostVector partialFeatures,
			LmdbNativeRegimeKey regime) {
		return recordCensored(estimate, deadlineNanos, partialFeatures, regime, -1L);
	}

	CensorResult recordCensored(
			LmdbNativeCostEstimate estimate,
			long deadlineNanos,
			LmdbNativeCostVector partialFeatures,
			LmdbNativeRegimeKey regime,
			long dispatchEpoch) {
		CensorResult result;
		synchronized (store) { synchronized (store.regimeTracker()) {
			if (dispatchEpoch >= 0L && store.regimeTracker().snapshot().epoch() != dispatchEpoch) {
				return new CensorResult(false, false, "stale dispatch epoch");
			}
			result = recordCensoredLocked(
					estimate, deadlineNanos, partialFeatures, regime);
		}}
		// Evidence is counted only when the censored bound was actually stored.
		if (result.recorded()) {
			store.noteEvidenceRecorded();
		}
		return result;
	}

	/**
	 * The caller must hold the store and regime-tracker locks.
	 */
	private CensorResult recordCensoredLocked(
			LmdbNativeCostEstimate estimate,
			long deadlineNanos,
			LmdbNativeCostVector partialFeatures,
			LmdbNativeRegimeKey regime) {
		Objects.requireNonNull(estimate, "estimate");
		Objects.requireNonNull(regime, "regime");
		if (!configuration.record) {
			return new CensorResult(false, false, "recording disabled");
		}
		if (deadlineNanos <= 0L) {
			return new CensorResult(false, false, "invalid deadline");
		}
		LmdbNativeCostPrediction before = predictFor(estimate, regime);
		Quote quote = quote(estimate, regime);
		// Hitting a deadline already above the prior high99 proves a severe miss, because the real
		// time is larger still.
		boolean severeMiss = !directlyMeasured(quote) && before.uniformlyPriceable()
				&& before.nEff() >= SEVERE_MISS_EVIDENCE_FLOOR
				&& deadlineNanos > before.high99Nanos();
		if (TRACE) {
			System.err.printf(
					"[cost-trace] CENSORED %s lane=%s regime=%s boundMs=%.3f beforeExpMs=%.3f nEff=%.1f%n",
					estimate.variantKey().strategyFamily() + "/" + estimate.variantKey().executionMode(),
					quote.lane, regime, deadlineNanos / 1_000_000.0d, before.expectedNanos() / 1_000_000.0d,
					before.nEff());
		}
		// The bound is stored in the same log-residual space as completed observations.
		double bound = Math.log(Math.max(1.0d, deadlineNanos)) - quote.logBase;
		store.posteriors().updateCensored(quote.exactKey, bound, quote.epoch, quote.nowMillis);
		// The deficit is a z-score of the deadline against the full predictive sigma. For example,
		// a 10 ms deadline against a 2 ms mean with sigma 0.5 gives ln5/0.5 ≈ 3.22 before Huber
		// clipping.
		if (severeMiss && before.components() != null) {
			LmdbNativeCostPrediction.Components components = before.components();
			double sigma = Math.sqrt(Math.max(1.0e-12d,
					components.varGlobal() + components.varFamily()
							+ components.varExact() + components.noiseVar()));
			double deficit = (Math.log(Math.max(1.0d, deadlineNanos))
					- (components.logBase() + components.meanLog())) / sigma;
			double clipped = LmdbNativeGaussianMath.huberClip(deficit,
					store.posteriorConfig().huberSigmas());
			// A detected change bumps the epoch, as on the completed path.
			if (store.changeDetector().offer(quote.exactKey.familyKey(), clipped)) {
				store.regimeTracker().forceEpochBump();
			}
		}
		return new CensorResult(true, severeMiss,
				severeMiss ? "censored above the previous 99% bound" : "censored at deadline");
	}

	/**
	 * Stores the newest completed execution for the exact query shape.
	 */
	void noteLatestObserved(
			LmdbNativeCostEstimate estimate,
			double elapsedNanos,
			LmdbNativeRegimeKey regime) {
		// Delegates with -1, so no epoch staleness check applies.
		noteLatestObserved(estimate, elapsedNanos, regime, -1L);
	}

	void noteLatestObserved(
			LmdbNativeCostEstimate estimate,
			double elapsedNanos,
			LmdbNativeRegimeKey regime,
			long dispatchEpoch) {
		synchronized (store) { synchronized (store.regimeTracker()) {
			if (dispatchEpoch >= 0L && store.regimeTracker().snapshot().epoch() != dispatchEpoch) {
				return;
			}
			noteLatestObservedLocked(estimate, elapsedNanos, regime);
		}}
	}

	private void noteLatestObservedLocked(
			LmdbNativeCostEstimate estimate,
			double elapsedNanos,
			LmdbNativeRegimeKey regime) {
		Objects.requireNonNull(estimate, "estimate");
		Objects.requireNonNull(regime, "regime");
		// Non-positive, NaN or infinite times are ignored, as is everything while recording is
		// off.
		if (!configuration.record || !Double.isFinite(elapsedNanos) || elapsedNanos <= 0.0d) {
			return;
		}
		Quote quote = quote(estimate, regime);
		// The cast to long drops fractional nanoseconds; the half-life governs how this
		// observation decays.
		store.latestObserved().observe(quote.exactKey, (long) elapsedNanos,
				quote.epoch, quote.nowMillis, store.posteriorConfig().decayHalfLifeMillis());
	}

	/**
	 * True when the exact key has a positive latest time in this epoch, meaning the prediction
	 * came from that time and not from the posterior.
	 */
	private boolean directlyMeasured(Quote quote) {
		return store.latestObserved().latestNanos(quote.exactKey, quote.epoch) > 0L;
	}

	/**
	 * Untargeted recording uses the current regime, unit weight and no epoch check.
	 */
	TrainingResult record(
			LmdbNativeCostEstimate estimate,
			LmdbNativeCostVector actualFeatures,
			double actualNanos,
			boolean eligible) {
		if (!configuration.record || !eligible) {
			return new TrainingResult(false, "recording disabled or observation ineligible", false, false);
		}
		return recordCompleted(estimate, actualFeatures, actualNanos, 1.0d, currentRegime());
	}

	Configuration configuration() {
		return configuration;
	}

	/**
	 * A RESIDUAL quote without exact-variant evidence falls back to the DIRECT lane when that lane
	 * has an exact posterior, with a zero base and no machine variance.
	 */
	private Quote predictionQuote(
			LmdbNativeCostEstimate estimate,
			LmdbNativeRegimeKey regime,
			PricingInputs inputs) {
		Quote selected = quote(estimate, regime, inputs);
		if (selected.lane != LmdbNativeCostPosteriorStore.Lane.RESIDUAL
				|| selected.reading.exactPresent()) {
			return selected;
		}
		LmdbNativeCostPosteriorStore.ExactKey directKey =
				new LmdbNativeCostPosteriorStore.ExactKey(selected.exactKey.regime(),
						LmdbNativeCostPosteriorStore.Lane.DIRECT, selected.exactKey.variant());
		LmdbNativeCostPosteriorStore.Reading direct =
				store.posteriors().read(directKey, selected.epoch, selected.nowMillis);
		if (!direct.exactPresent()) {
			return selected;
		}
		return new Quote(LmdbNativeCostPosteriorStore.Lane.DIRECT, 0.0d, 0.0d,
				directKey, direct, selected.epoch, selected.nowMillis, true,
				selected.machinePrediction);
	}

	private Quote quote(LmdbNativeCostEstimate estimate, LmdbNativeRegimeKey regime) {
		return quote(estimate, regime, pricingInputs());
	}

	/**
	 * Applies learned feature corrections, asks the machine model for a price, then chooses the
	 * lane and reads that lane's posterior.
	 */
	private Quote quote(
			LmdbNativeCostEstimate estimate,
			LmdbNativeRegimeKey regime,
			PricingInputs inputs) {
		LmdbNativeStoreCostModel.Correction correction = store.correction(estimate.variantKey());
		LmdbNativeCostVector corrected = applyFeatureCorrection(estimate.total(), correction);
		LmdbNativeMachineCostModel.Prediction machinePrediction = machine.predict(corrected, inputs.machine());
		// Features are comparable only with complete work evidence, a ready model, no unsupported
		// features and a positive finite price.
		boolean featuresComparable = estimate.workEvidence().isComplete() && machinePrediction.adaptiveReady()
				&& !corrected.hasUnsupportedFeatures(machinePrediction.supportedFeatureMask())
				&& machinePrediction.expectedNanos() > 0.0d
				&& Double.isFinite(machinePrediction.expectedNanos());
		LmdbNativeCostPosteriorStore.Lane lane = featuresComparable
				? LmdbNativeCostPosteriorStore.Lane.RESIDUAL
				: LmdbNativeCostPosteriorStore.Lane.DIRECT;
		double logBase = featuresComparable
				? Math.log(Math.max(1.0d, machinePrediction.expectedNanos()))
				: 0.0d;
		double machineLogVariance = 0.0d;
		if (featuresComparable) {
			// Squared relative deviation approximates log variance, capped at 4. For example, a
			// 500,000 ns deviation on 1,000,000 ns gives 0.25.
			double relative = machinePrediction.standardDeviation() / machinePrediction.expectedNanos();
			// Bound worst-case machine-model uncertainty.
			machineLogVariance = Math.min(4.0d, relative * relative);
		}
		long epoch = inputs.epoch();
		long nowMillis = inputs.nowMillis();
		LmdbNativeCostPosteriorStore.ExactKey exactKey =
				LmdbNativeCostPosteriorStore.ExactKey.of(regime, lane, estimate.variantKey());
		LmdbNativeCostPosteriorStore.Reading reading =
				store.posteriors().read(exactKey, epoch, nowMillis);
		// A DIRECT quote is still priceable when any posterior tier holds evidence.
		boolean priceable = featuresComparable || reading.anyEvidence();
		return new Quote(lane, logBase, machineLogVariance, exactKey, reading, epoch, nowMillis, priceable,
				machinePrediction);
	}

	/**
	 * Reports the most specific tier that holds evidence, checking exact, then family, then
	 * global, then falling back by lane.
	 */
	private static LmdbNativeCostPrediction.EvidenceSource evidenceSource(Quote quote) {
		if (quote.reading.exactPresent()) {
			return LmdbNativeCostPrediction.EvidenceSource.EXACT_VARIANT;
		}
		if (quote.reading.familyPresent()) {
			return LmdbNativeCostPrediction.EvidenceSource.STRATEGY_FAMILY;
		}
		if (quote.reading.globalPresent()) {
			return LmdbNativeCostPrediction.EvidenceSource.STORE_GLOBAL;
		}
		return quote.lane == LmdbNativeCostPosteriorStore.Lane.RESIDUAL
				? LmdbNativeCostPrediction.EvidenceSource.GLOBAL_MACHINE
				: LmdbNativeCostPrediction.EvidenceSource.STATIC_PRIOR;
	}

	/**
	 * Scales each feature's low, expected and high values by the store's learned ratio for this
	 * variant.
	 */
	private static LmdbNativeCostVector applyFeatureCorrection(
			LmdbNativeCostVector vector,
			LmdbNativeStoreCostModel.Correction correction) {
		LmdbNativeCostVector.Builder builder = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			double ratio = correction.featureRatio(feature);
			builder.add(feature,
					finite(vector.low(feature) * ratio),
					finite(vector.expected(feature) * ratio),
					finite(vector.high(feature) * ratio));
		}
		return builder.build();
	}

	/**
	 * Negative values become 0, and NaN or infinite values become `Double.MAX_VALUE`.
	 */
	private static double finite(double value) {
		return Double.isFinite(value) ? Math.max(0.0d, value) : Double.MAX_VALUE;
	}

	/**
	 * Keeps an upper bound from ever falling below the expected value.
	 */
	private static double boundedHigh(double expected, double candidate) {
		double bounded = finite(candidate);
		return Math.max(expected, bounded);
	}

	private record Quote(
			LmdbNativeCostPosteriorStore.Lane lane,
			double logBase,
			double machineLogVariance,
			LmdbNativeCostPosteriorStore.ExactKey exactKey,
			LmdbNativeCostPosteriorStore.Reading reading,
			long epoch,
			long nowMillis,
			boolean priceable,
			LmdbNativeMachineCostModel.Prediction machinePrediction) {
	}

	/**
	 * The outcome of a completed-run update: whether the machine model accepted it, a reason,
	 * whether its residual was clipped, and whether the variant was quarantined.
	 */
	record TrainingResult(boolean trained, String reason, boolean residualClipped, boolean quarantined) {
	}

	record CensorResult(boolean recorded, boolean severeMiss, String reason) {
	}

	record Configuration(boolean enabled, boolean record) {

		/**
		 * Enabled unless the property is exactly "false" in any case; record is on unless the
		 * property is set to anything other than "true" in any case.
		 */
		static Configuration system() {
			return new Configuration(
					!"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY)),
					Boolean.parseBoolean(System.getProperty(RECORD_PROPERTY, "true")));
		}
	}
}
