package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Online calibration of native work estimates into wall-clock estimates.
 *
 * <p>
 * Paired samples of (predicted work units, measured elapsed nanoseconds) are recorded per plan-shape key, and a
 * per-shape nanoseconds-per-work-unit ratio is learned from them. Work intervals can then be converted into time
 * intervals whose width shrinks as more samples back the ratio.
 *
 * <ul>
 * <li>Learning is a damped moving average of the per-sample ratio (alpha = {@value #SMOOTHING}); each new sample
 * is first clamped to within a factor of {@value #OUTLIER_CLAMP} of the current ratio.</li>
 * <li>Samples with too little predicted work, non-positive elapsed time, or implausible ratios are ignored.</li>
 * <li>Exploration ({@link #shouldExplore}) returns {@code true} with probability 1/(n+1) for a shape with n
 * samples, until {@value #OBSERVATION_CAP} samples have been seen.</li>
 * </ul>
 *
 * <p>
 * State is process-local.
 */
@Experimental
final class LmdbNativeCostCalibration {

    /**
     * Normal observed-cost consumers turn calibration off with {@code -Drdf4j.lmdb.costCalibration.enabled=false}.
     */
    static final String ENABLED_PROPERTY = "rdf4j.lmdb.costCalibration.enabled";

    /**
     * Observed-cost research runs turn exploration on with {@code -Drdf4j.lmdb.costCalibration.explore=true}.
     */
    static final String EXPLORATION_PROPERTY = "rdf4j.lmdb.costCalibration.explore";

    /** Exponential-moving-average weight of the newest per-work-unit sample. */
    private static final double SMOOTHING = 0.1;

    /**
     * Minimum predicted work before a sample is accepted: below this the elapsed time is dominated by fixed
     * per-execution overhead rather than per-unit work.
     */
    private static final double MIN_WORK = 64.0;

    /**
     * Upper bound on a plausible nanoseconds-per-work-unit sample: anything slower is treated as a mis-measurement
     * and dropped.
     */
    private static final double MAX_PLAUSIBLE_NANOS_PER_UNIT = 1_000_000d;

    /**
     * Observation count at which the reported uncertainty stops narrowing and exploration stops.
     */
    private static final long OBSERVATION_CAP = 100L;

    /**
     * Learned state per plan-shape {@code key}: the damped EMA of nanoseconds per work unit plus how many samples
     * have landed. Unknown shape means no observed measurement yet.
     */
    private static final Map<String, Factor> FACTORS = new ConcurrentHashMap<>();

    /**
     * Largest factor by which one sample may pull away from the current ratio. With a ratio of 10
     * ns/unit, a sample of 100 counts as 40 and a sample of 1 counts as 2.5.
     */
    private static final double OUTLIER_CLAMP = 4d;

    private LmdbNativeCostCalibration() {
	// static state holder
    }

    /** @return {@code true} unless ordinary observed-cost calibration is disabled (on by default). */
    static boolean enabled() {
	// Anything other than "false" (ignoring case) leaves calibration on, including an unset
	// property.
	return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
    }

    /**
     * @return {@code true} unless the benchmark-style measure recorder is disabled for this run.
     */
    static boolean recording() {
	return !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.costCalibration.record"));
    }

    /** Learned ratio and its sample count for one plan shape. */
    private record Factor(double nanosPerUnit, long observations) {

	/** Clamp the sample to within {@link #OUTLIER_CLAMP} of the current ratio, then blend it in. */
	Factor merge(double nanosPerUnitSample) {
	    // The first sample has no prior ratio to clamp against, so it is taken as-is.
	    if (observations == 0) {
		return new Factor(nanosPerUnitSample, 1);
	    }
	    double clamped = Math.max(nanosPerUnit / OUTLIER_CLAMP,
		    Math.min(nanosPerUnit * OUTLIER_CLAMP, nanosPerUnitSample));
	    // Worked example: ratio 10, sample 30 gives 10 + 0.1 * (30 - 10) = 12.
	    double next = nanosPerUnit + SMOOTHING * (clamped - nanosPerUnit);
	    // The count saturates at Long.MAX_VALUE instead of wrapping to a negative value.
	    long seen = observations == Long.MAX_VALUE ? observations : observations + 1;
	    return new Factor(next, seen);
	}
    }

    /**
     * Record one observed consumption: the predicted work units the plan charged and the wall-clock nanoseconds it
     * took. Ignores samples with no meaningful predicted work or implausible ratios, and everything while recording
     * is disabled for this run.
     */
    static synchronized void record(String key, double predictedWorkUnits, long elapsedNanos) {
	if (!recording()) {
	    return;
	}
	// NaN fails the MIN_WORK comparison without being rejected, so the isFinite check is what
	// drops NaN and infinite work.
	if (key == null || elapsedNanos <= 0 || predictedWorkUnits < MIN_WORK
		|| !Double.isFinite(predictedWorkUnits)) {
	    return;
	}
	// For example, 6400 ns over 64 units gives 100 ns/unit.
	double nanosPerUnit = elapsedNanos / predictedWorkUnits;
	if (!Double.isFinite(nanosPerUnit) || nanosPerUnit <= 0 || nanosPerUnit > MAX_PLAUSIBLE_NANOS_PER_UNIT) {
	    return;
	}
	// A new key stores the sample with a count of 1. For an existing key only the sample's ratio
	// is used, and its count of 1 is ignored.
	FACTORS.merge(key, new Factor(nanosPerUnit, 1), (prev, sample) -> prev.merge(sample.nanosPerUnit()));
    }

    /**
     * Convert a work-unit interval into a calibrated wall-clock interval. Returns {@code work} unchanged while the
     * plan shape has fewer than two samples, when the work is unknown, or when calibration is disabled.
     */
    static LmdbNativeWork toTime(String key, LmdbNativeWork work) {
	if (!enabled() || key == null || !work.known()) {
	    return work;
	}
	Factor f = FACTORS.get(key);
	return applyFactor(work, f);
    }

    /**
     * Convert every known cost-vector column with its own tag's factor, keeping column order.
     *
     * <p>The whole vector participates or none does: if any known column lacks a factor backed by at least two
     * samples, a copy of the uncalibrated columns is returned.
     *
     * @throws IllegalArgumentException if the columns and tags differ in length
     */
    static synchronized LmdbNativeWork[] toTimes(String[] keys, LmdbNativeWork[] work) {
	if (keys.length != work.length) {
	    throw new IllegalArgumentException("mismatched cost columns");
	}
	if (!enabled()) {
	    return work.clone();
	}
	Factor[] factors = new Factor[work.length];
	for (int i = 0; i < work.length; i++) {
	    if (!work[i].known()) {
		continue;
	    }
	    // A null tag counts as a missing factor, so the whole vector stays uncalibrated.
	    Factor f = keys[i] == null ? null : FACTORS.get(keys[i]);
	    // Columns with unknown work need no factor and pass through unchanged.
	    if (f == null || f.observations() < 2L) {
		return work.clone();
	    }
	    factors[i] = f;
	}
	LmdbNativeWork[] result = new LmdbNativeWork[work.length];
	for (int i = 0; i < work.length; i++) {
	    result[i] = work[i].known() ? applyFactor(work[i], factors[i]) : work[i];
	}
	return result;
    }

    private static LmdbNativeWork applyFactor(LmdbNativeWork work, Factor f) {
	if (f == null || f.observations() < 2L) {
	    return work;
	}
	// The interval narrows with 1/sqrt(n) until OBSERVATION_CAP. At n=4 the spread is 0.5, so the
	// result is [0.5, 1.5] x work x ratio. At n=100 or more it is [0.9, 1.1].
	double spread = 1d / Math.sqrt(Math.min(f.observations(), OBSERVATION_CAP));
	double lowFactor = 1d - Math.min(0.9d, spread);
	double low = work.low() * f.nanosPerUnit() * lowFactor;
	double high = work.high() * f.nanosPerUnit() * (1d + spread);
	// The lower bound is clamped so the time interval never starts below zero.
	return LmdbNativeWork.between(Math.max(0d, low), high);
    }

    /**
     * @return {@code true} if, with a probability that decays as the shape is learned, the optimizer should
     *         <em>explore</em> (deliberately run) this shape now, rather than only run what the static order prefers.
     *         Explicit research runs only ({@value #EXPLORATION_PROPERTY}).
     */
    static boolean shouldExplore(String key) {
	if (!explorationEnabled() || key == null) {
	    return false;
	}
	long n = observations(key);
	// Once a shape reaches the cap it is never explored again.
	if (n >= OBSERVATION_CAP) {
	    return false;
	}
	// With n=0 this always explores, with n=1 half the time, and with n=9 one time in ten.
	double probability = 1d / (1d + n);
	return ThreadLocalRandom.current().nextDouble() < probability;
    }

    /** @return whether observed-cost exploration is explicitly enabled for a research run. */
    static boolean explorationEnabled() {
	// Exploration needs calibration enabled and the property set to "true". If either is missing,
	// exploration stays off.
	return enabled() && Boolean.getBoolean(EXPLORATION_PROPERTY);
    }

    /** @return the learned nanoseconds-per-work-unit for {@code key}, or {@code NaN} if never measured. */
    static double nanosPerWorkUnit(String key) {
	Factor f = key == null ? null : FACTORS.get(key);
	return f == null ? Double.NaN : f.nanosPerUnit();
    }

    /** @return how many measured samples back the factor for {@code key}. */
    static long observations(String key) {
	Factor f = key == null ? null : FACTORS.get(key);
	return f == null ? 0L : f.observations();
    }

    /**
     * Learned per-shape calibration factors as a human-readable line, sorted by key. Each entry is the learned
     * nanoseconds-per-work-unit for a plan shape and how many measured samples established it.
     */
    static String describe() {
	if (FACTORS.isEmpty()) {
	    return "(nothing calibrated yet)";
	}
	StringBuilder sb = new StringBuilder();
	// Sorting by key keeps the output order stable across runs. The separator goes only between
	// entries.
	FACTORS.entrySet().stream().sorted(Map.Entry.comparingByKey())
		.forEach(e -> sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=')
			.append(String.format("%.3fns/unit(n=%d)", e.getValue().nanosPerUnit(),
				e.getValue().observations())));
	return sb.toString();
    }

    /** Forget every learned factor and machine samples. For tests only. */
    static synchronized void reset() {
	FACTORS.clear();
	// This also clears the JVM-wide machine cost samples, so tests start from a fully empty state.
	LmdbNativeMachineCostModel.jvmWide().resetForTests();
    }

}
