package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * Thread-safe, multi-resolution store of learned cost posteriors. Every level keeps each lane separate. A query's
 * evidence is the additive fusion of global, family, and exact means with variances; the predictive variance is
 * epistemic (decayable) plus the exact level's noise.
 */
final class LmdbNativeCostPosteriorStore {

	/**
	 * Maximum admitted physical variants per regime-lane sub-population, bounding exact-level memory; beyond the cap a
	 * new variant's evidence pools at the global and family levels only.
	 */
	static final int MAX_VARIANTS_PER_SUBPOPULATION = 4096;

	/**
	 * Each later completion moves the noise estimate 1/32 of the way toward the new squared excess
	 * innovation.
	 */
	private static final double NOISE_BETA = 0.03125d; // 2^-5
	private static final double MINIMUM_CENSOR_WEIGHT = 0.1d;

	enum Lane {
		RESIDUAL, DIRECT
	}

	enum Level {
		GLOBAL, FAMILY, EXACT
	}

	record SubPopulationKey(LmdbNativeRegimeKey regime, Lane lane) {
	}

	record GlobalKey(LmdbNativeRegimeKey regime, Lane lane) {
	}

	record FamilyKey(LmdbNativeRegimeKey regime, Lane lane, LmdbNativeFamilyShapeKey shape) {
	}

	record ExactKey(LmdbNativeRegimeKey regime, Lane lane, LmdbNativePhysicalVariantKey variant) {

		/**
		 * The exact level prices 10%-wide consumption-fraction bands; the variant is rounded down to its band's
		 * representative before the key is built.
		 */
		static ExactKey of(LmdbNativeRegimeKey regime, Lane lane, LmdbNativePhysicalVariantKey variant) {
			int fraction = variant.consumptionFractionBucket();
			// Integer division rounds down to the band's lower edge. For example, 37 becomes 30
			// and 40 stays 40.
			int quantized = (fraction / 10) * 10;
			// A variant already on a band edge is used as is, and only an off-band variant is
			// rebuilt.
			LmdbNativePhysicalVariantKey band = fraction == quantized ? variant
					: variant.toBuilder().consumptionFractionBucket(quantized).build();
			return new ExactKey(regime, lane, band);
		}

		FamilyKey familyKey() {
			return new FamilyKey(regime, lane, LmdbNativeFamilyShapeKey.of(variant));
		}

		GlobalKey globalKey() {
			return new GlobalKey(regime, lane);
		}

		SubPopulationKey subPopulation() {
			return new SubPopulationKey(regime, lane);
		}
	}

	private final ConcurrentHashMap<GlobalKey, LmdbNativePosteriorNode> global = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<FamilyKey, LmdbNativePosteriorNode> families = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<ExactKey, LmdbNativePosteriorNode> variants = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<SubPopulationKey, AtomicInteger> variantAdmissions = new ConcurrentHashMap<>();
	private final LmdbNativePosteriorConfig config;

	LmdbNativeCostPosteriorStore(LmdbNativePosteriorConfig config) {
		this.config = Objects.requireNonNull(config, "config");
	}

	LmdbNativePosteriorConfig config() {
		return config;
	}

	/**
	 * A fused, decayed view of all three levels for one physical variant at a query key, with flags telling which
	 * levels hold stored observations.
	 */
	record Reading(LmdbNativePosteriorNode global, LmdbNativePosteriorNode family, LmdbNativePosteriorNode exact,
			boolean globalPresent, boolean familyPresent, boolean exactPresent) {

		double meanLog() {
			return global.meanLog + family.meanLog + exact.meanLog;
		}

		double epistemicVariance() {
			return global.epistemicVariance + family.epistemicVariance + exact.epistemicVariance;
		}

		double noiseVariance() {
			return exact.noiseVariance;
		}

		double nEff() {
			return exact.nEff();
		}

		boolean anyEvidence() {
			return globalPresent || familyPresent || exactPresent;
		}
	}

	/**
	 * Reads the fused, decayed posterior for a variant at an execution epoch. Absent levels yield fresh priors. The
	 * exact level's variance additionally inflates when its evidence predates the current epoch.
	 */
	synchronized Reading read(ExactKey key, long epoch, long nowMillis) {
		LmdbNativePosteriorNode globalNode = global.get(key.globalKey());
		LmdbNativePosteriorNode familyNode = families.get(key.familyKey());
		LmdbNativePosteriorNode exactNode = variants.get(key);
		// A stored node with zero observations counts as absent, the same as a missing node.
		boolean globalPresent = globalNode != null && globalNode.observationCount() > 0L;
		boolean familyPresent = familyNode != null && familyNode.observationCount() > 0L;
		boolean exactPresent = exactNode != null && exactNode.observationCount() > 0L;
		return new Reading(decayedOrPrior(globalNode, Level.GLOBAL, epoch, nowMillis),
				decayedOrPrior(familyNode, Level.FAMILY, epoch, nowMillis),
				inflateForEpoch(decayedOrPrior(exactNode, Level.EXACT, epoch, nowMillis), epoch), globalPresent,
				familyPresent, exactPresent);
	}

	/**
	 * Applies a completed log-cost observation at every level. The first completion at the exact level moves the
	 * means by the raw innovation against the epistemic variance only; later completions use the Huber-clipped
	 * innovation against the total variance and also update the exact level's noise estimate. Returns the clipped
	 * standardized innovation, or zero for the first completion.
	 */
	synchronized double updateCompleted(ExactKey key, double y, double weight, long epoch,
			long nowMillis) {
		Reading reading = read(key, epoch, nowMillis);
		double mean = reading.meanLog();
		double epistemic = reading.epistemicVariance();
		double noise = reading.noiseVariance();
		double totalVariance = epistemic + noise;
		double standardized =
				LmdbNativeGaussianMath.huberClip((y - mean) / Math.sqrt(totalVariance), config.huberSigmas());
		double innovation = standardized * Math.sqrt(totalVariance);
		// The weight is held to [0.25, 1]. For example, 0.1 becomes 0.25 and 3 becomes 1.
		double clampedWeight = Math.max(0.25d, Math.min(1.0d, weight));
		// This tests the decayed, inflated exact node, so it is true whenever no completion has
		// been stored for this exact key and the key is stored or can still take a slot.
		if (reading.exact().completedCount == 0L && (variants.containsKey(key)
				|| admittedVariants(key.subPopulation()) < MAX_VARIANTS_PER_SUBPOPULATION)) {
			// First completion: the unclipped innovation drives the location at every level.
			double rawInnovation = y - mean;
			global.put(key.globalKey(),
					gainUpdate(reading.global(), epistemic, rawInnovation,
									config.varianceFloorGlobal(), reading.global().noiseVariance, clampedWeight,
									true, epoch, nowMillis));
			families.put(key.familyKey(),
					gainUpdate(reading.family(), epistemic, rawInnovation,
									config.varianceFloorFamily(), reading.family().noiseVariance, clampedWeight,
									true, epoch, nowMillis));
			// Global and family are already updated here. If the sub-population cap drops the
			// exact node, the evidence survives only at those two levels.
			storeExact(key,
					gainUpdate(reading.exact(), epistemic, rawInnovation,
									config.varianceFloorExact(), reading.exact().noiseVariance, clampedWeight,
									true, epoch, nowMillis));
			return 0.0d;
		}
		// Exponential average of the squared innovation in excess of the epistemic variance, floored.
		double newNoise = Math.max(config.noiseFloorLog(),
				(1.0d - NOISE_BETA) * noise
						+ NOISE_BETA * Math.max(0.0d, innovation * innovation - epistemic));
		// Global and family pass their own noise through unchanged. Only the exact level's noise
		// learns.
		global.put(key.globalKey(),
				gainUpdate(reading.global(), totalVariance, innovation, config.varianceFloorGlobal(),
						reading.global().noiseVariance, clampedWeight, true, epoch, nowMillis));
		families.put(key.familyKey(),
				gainUpdate(reading.family(), totalVariance, innovation, config.varianceFloorFamily(),
						reading.family().noiseVariance, clampedWeight, true, epoch, nowMillis));
		storeExact(key, gainUpdate(reading.exact(), totalVariance, innovation, config.varianceFloorExact(),
				newNoise, clampedWeight, true, epoch, nowMillis));
		return standardized;
	}

	/**
	 * Applies a censored observation: the deadline is a lower bound on the log cost. Only the location shift and
	 * variance shrinkage are applied, at every level, so censoring never changes the noise estimate; the weight is
	 * floored and the shift capped at huberSigmas standard deviations beyond the deadline.
	 */
	synchronized void updateCensored(ExactKey key, double logDeadline, long epoch,
			long nowMillis) {
		Reading reading = read(key, epoch, nowMillis);
		double mean = reading.meanLog();
		double epistemic = reading.epistemicVariance();
		double noise = reading.noiseVariance();
		double totalVariance = epistemic + noise;
		double totalStd = Math.sqrt(totalVariance);
		double standardDeadline = (logDeadline - mean) / totalStd;
		// The inverse Mills ratio at the deadline is the mean of a standard normal truncated to
		// values above the deadline.
		double lambda = LmdbNativeGaussianMath.millsRatioUpper(standardDeadline);
		// lambda * (lambda - z) is the fraction of variance removed by truncation. It is clamped
		// to [0, 1] so shrinkage never reverses or overshoots.
		double delta = Math.max(0.0d, Math.min(1.0d, lambda * (lambda - standardDeadline)));
		// The shift is capped at huberSigmas past the deadline, or past the mean when the deadline
		// is below it. With huberSigmas 3, z = -1 caps at 3 and z = 2 caps at 5.
		double boundedLambda =
				Math.min(lambda, config.huberSigmas() + Math.max(standardDeadline, 0.0d));
		double meanShift = totalStd * boundedLambda;
		// The weight is floored at 0.1, so even a barely informative censor adds some weight.
		double clampedWeight = Math.max(MINIMUM_CENSOR_WEIGHT, Math.min(1.0d, delta));
		global.put(key.globalKey(), censorUpdate(reading.global(), totalVariance, meanShift, delta,
				config.varianceFloorGlobal(), clampedWeight, epoch, nowMillis));
		families.put(key.familyKey(), censorUpdate(reading.family(), totalVariance, meanShift, delta,
				config.varianceFloorFamily(), clampedWeight, epoch, nowMillis));
		storeExact(key, censorUpdate(reading.exact(), totalVariance, meanShift, delta,
				config.varianceFloorExact(), clampedWeight, epoch, nowMillis));
	}

	/**
	 * Counts completed executions of a variant across both lanes: the caller's same-lane count plus the other lane's
	 * exact-level completions, saturating at Long.MAX_VALUE.
	 */
	synchronized long completedExecutions(ExactKey key, long sameLaneCompleted) {
		Lane otherLane = key.lane() == Lane.DIRECT ? Lane.RESIDUAL : Lane.DIRECT;
		// key.variant() is already banded, so the other lane's lookup hits the same band.
		LmdbNativePosteriorNode other =
				variants.get(new ExactKey(key.regime(), otherLane, key.variant()));
		long b = other == null ? 0L : other.completedCount;
		// This is saturating addition. It assumes b is nonnegative, which holds for counts
		// produced by increment.
		return sameLaneCompleted > Long.MAX_VALUE - b ? Long.MAX_VALUE : sameLaneCompleted + b;
	}

	/**
	 * Current exact-admitted variant count of one sub-population (regime, lane). Never decreases.
	 */
	synchronized int admittedVariants(SubPopulationKey subPopulation) {
		AtomicInteger count = variantAdmissions.get(subPopulation);
		return count == null ? 0 : count.get();
	}

	/**
	 * Export surface: each level's stored nodes without decay (decay is applied at read time).
	 */
	synchronized void forEachGlobal(BiConsumer<GlobalKey, LmdbNativePosteriorNode> consumer) {
		global.forEach(consumer);
	}

	synchronized void forEachFamily(BiConsumer<FamilyKey, LmdbNativePosteriorNode> consumer) {
		families.forEach(consumer);
	}

	synchronized void forEachExact(BiConsumer<ExactKey, LmdbNativePosteriorNode> consumer) {
		variants.forEach(consumer);
	}

	/**
	 * Restore surface: installs a persisted node, replacing any stored one. Exact records pass admission control and
	 * are dropped above the sub-population cap.
	 */
	synchronized void restoreGlobal(GlobalKey key, LmdbNativePosteriorNode node) {
		global.put(key, node);
	}

	synchronized void restoreFamily(FamilyKey key, LmdbNativePosteriorNode node) {
		families.put(key, node);
	}

	synchronized void restoreExact(ExactKey key, LmdbNativePosteriorNode node) {
		// An existing exact key is admitted without taking a slot, so repeated restores of one key
		// consume at most one slot.
		if (admit(key)) {
			variants.put(key, node);
		}
	}

	private LmdbNativePosteriorNode decayedOrPrior(LmdbNativePosteriorNode node, Level level, long epoch,
			long nowMillis) {
		if (node == null) {
			return LmdbNativePosteriorNode.prior(config.priorVariance(level), config.noiseInitialLog(), epoch, nowMillis);
		}
		// Decay is computed on each read and is not written back. Only an update stores the
		// decayed-then-updated node.
		return node.decayed(nowMillis, config.decayHalfLifeMillis(), config.priorVariance(level));
	}

	/**
	 * Inflates the exact level's variance when its epoch predates the current one, so older evidence cannot anchor
	 * the fused interval. No-op at an equal or newer epoch. The inflated variance is the larger of four times the
	 * stored variance and eight times the exact floor, capped at the config's prior exact-level variance.
	 */
	private LmdbNativePosteriorNode inflateForEpoch(LmdbNativePosteriorNode exact, long epoch) {
		if (exact.epoch >= epoch) {
			return exact;
		}
		double inflated =
				Math.max(exact.epistemicVariance * 4.0d, config.varianceFloorExact() * 8.0d);
		// With a stored variance of 0.01 and an exact floor of 0.005, the result is max(0.04,
		// 0.04) = 0.04, then capped at priorVarianceExact.
		return exact.withEpoch(epoch, Math.min(inflated, config.priorVarianceExact()));
	}

	private LmdbNativePosteriorNode gainUpdate(LmdbNativePosteriorNode node, double totalVariance,
			double innovation, double floor, double newNoise, double weight, boolean completed, long epoch,
			long nowMillis) {
		double v = node.epistemicVariance;
		// totalVariance must be positive. Callers pass the summed epistemic variance, plus the
		// noise after the first completion.
		double gain = v / totalVariance;
		double newMean = node.meanLog + gain * innovation;
		// The posterior variance v - v^2/S equals v * (1 - gain). It is floored so repeated
		// updates cannot collapse it to zero.
		double newVariance = Math.max(floor, v - v * v / totalVariance);
		return new LmdbNativePosteriorNode(newMean, newVariance, newNoise, node.weightSum + weight,
				node.squaredWeightSum + weight * weight, completed ? increment(node.completedCount) : node.completedCount,
				completed ? node.censoredCount : increment(node.censoredCount), epoch, nowMillis);
	}

	private LmdbNativePosteriorNode censorUpdate(LmdbNativePosteriorNode node, double totalVariance,
			double meanShift,
			double delta, double floor, double weight, long epoch, long nowMillis) {
		double v = node.epistemicVariance;
		double gain = v / totalVariance;
		double newMean = node.meanLog + gain * meanShift;
		double newVariance = Math.max(floor, v * (1.0d - gain * delta));
		return new LmdbNativePosteriorNode(newMean, newVariance, node.noiseVariance, node.weightSum + weight,
				node.squaredWeightSum + weight * weight, node.completedCount, increment(node.censoredCount), epoch,
				nowMillis);
	}

	private void storeExact(ExactKey key, LmdbNativePosteriorNode updated) {
		if (variants.containsKey(key) || admit(key)) {
			variants.put(key, updated);
		}
	}

	private static long increment(long count) {
		// Counters saturate at Long.MAX_VALUE instead of wrapping negative.
		return count == Long.MAX_VALUE ? count : count + 1L;
	}

	/**
	 * Admission control: a stored variant is always admitted; a new one takes one of its sub-population's slots, and
	 * once the cap is reached its evidence pools into the global and family levels alone. Slots are never released.
	 */
	private boolean admit(ExactKey key) {
		if (variants.containsKey(key)) {
			return true;
		}
		// The counter is created on a sub-population's first new variant. The compare-and-set loop
		// keeps it from ever passing the cap.
		AtomicInteger count = variantAdmissions.computeIfAbsent(key.subPopulation(), ignored -> new AtomicInteger());
		while (true) {
			int current = count.get();
			if (current >= MAX_VARIANTS_PER_SUBPOPULATION) {
				return false;
			}
			if (count.compareAndSet(current, current + 1)) {
				return true;
			}
		}
	}
}
