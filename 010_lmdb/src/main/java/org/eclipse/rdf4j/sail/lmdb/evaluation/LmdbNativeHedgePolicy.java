package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * The pure mathematical core of the parallel backup race: every formula the spawn decision, the hedge guard and the
 * budget accounting apply, as static functions of their inputs with no engine, clock or lock dependency. Keeping the
 * closed forms here lets them be tested against hand-computed expectations without building a plan or a source, and
 * keeps the arithmetic out of the spawn path's control flow.
 *
 * <p>
 * Sentinels are returned as values rather than thrown.
 */
final class LmdbNativeHedgePolicy {

	/**
	 * The "do not spawn" sentinel for launch delays, guard thresholds and observation bounds.
	 */
	static final long NONE = -1L;

	private LmdbNativeHedgePolicy() {
	}

	/**
	 * The observed-time delay after which a backup may still be launched for one trial of one key: the incumbent's
	 * SLO budget ({@code (1 + maxSlowdownFraction) * expected}) minus the incumbent's own 95% high, minus the launch
	 * overhead, capped at the deadline. The budget is recomputed from the current expected and high values at every
	 * call. When the trial is ordinal-only and there is spare capacity, the backup is launched immediately.
	 * @return the delay in nanoseconds, {@link #NONE} for "do not spawn", or {@code 0} for an immediate launch
	 */
	static long probeHedgeDelayNanos(double incumbentExpectedNanos, double incumbentHigh95Nanos, long deadlineNanos,
			boolean trialOrdinalOnly, boolean spareCapacity, LmdbNativeProbeConfig probeConfig,
			LmdbNativeHedgeConfig config) {
		// A non-positive deadline or expected time leaves no budget to price, so no backup is
		// spawned at all.
		if (deadlineNanos <= 0 || incumbentExpectedNanos <= 0) {
			return NONE;
		}
		double sloBudget = (1.0 + probeConfig.maxSlowdownFraction()) * incumbentExpectedNanos;
		// Slack left inside the incumbent's budget after its own 95% high and the launch overhead.
		// Example: expected 1000 ns and maxSlowdownFraction 0.5 give a budget of 1500; a high of
		// 1200 and an overhead of 100 leave 200.
		double hMax = sloBudget - incumbentHigh95Nanos - config.launchOverheadNanos();
		// This check runs before the ordinal-only shortcut, so slack that covers the whole
		// deadline suppresses even an immediate launch.
		if (hMax >= deadlineNanos) {
			return NONE;
		}
		if (trialOrdinalOnly && spareCapacity) {
			return 0L;
		}
		// Negative slack clamps to 0, which launches at once. With the example above and a
		// deadline of 500, the delay is 200 ns.
		return Math.max(0L, Math.min((long) hMax, deadlineNanos));
	}

	/**
	 * The hedge-guard trigger: the observed runtime past which a hedge is launched next to a committed winner.
	 * Uniformly priceable winners trigger at the winner's 99% high multiplied by {@code guardTriggerMargin}, but never
	 * below {@code guardMinTriggerNanos}; a winner whose 99% high is already below that minimum gets no guard.
	 * Unpriceable winners trigger at {@code guardUnpricedTriggerFactor} times the runner-up's expected (or at the
	 * minimum).
	 * @return the observation bound in nanoseconds, or {@link #NONE} for "no guard wait"
	 */
	static long guardTriggerNanos(LmdbNativeCostPrediction winner, LmdbNativeCostPrediction runnerUp,
			LmdbNativeHedgeConfig config) {
		// Without a runner-up there is no guard, even for a priceable winner.
		if (runnerUp == null) {
			return NONE;
		}
		if (winner.uniformlyPriceable()) {
			double high99 = winner.high99Nanos();
			if (high99 < config.guardMinTriggerNanos()) {
				return NONE;
			}
			// The margin may be below 1, so the outer max keeps the trigger at the minimum or
			// above. Example: high 2 ms and margin 1.5 give 3 ms.
			return (long) Math.max(high99 * config.guardTriggerMargin(), config.guardMinTriggerNanos());
		}
		// An unpriceable winner has no usable high, so the trigger is anchored on the runner-up's
		// expected time instead.
		double anchored = config.guardUnpricedTriggerFactor() * runnerUp.expectedNanos();
		return (long) Math.max(anchored, config.guardMinTriggerNanos());
	}

	/**
	 * Whether the still-running primary plausibly loses to an independent backup forecast. The decision is biased
	 * toward cancellation: only the small conditional tail of the primary completion distribution is allowed to defer
	 * cancellation.
	 * @return {@code true} when the grace should be skipped and the primary should lose immediately
	 */
	static boolean backupLikelyWins(LmdbNativeCostPrediction primary, long elapsedNanos,
			LmdbNativeCostPrediction backup, LmdbNativeHedgeConfig config) {
		// The log of a non-positive elapsed time is undefined, so the primary keeps running.
		if (elapsedNanos <= 0) {
			return false;
		}
		LmdbNativeCostPrediction.Components components = primary.components();
		if (components == null) {
			// With no distribution to test, the bias toward cancellation applies and the backup
			// wins.
			return true;
		}
		// Log-space location and spread of the primary's completion time, with the four variance
		// sources summed.
		double mu = components.logBase() + components.meanLog();
		double variance = components.varGlobal() + components.varFamily() + components.varExact()
				+ components.noiseVar();
		// The floor keeps s positive, so the division below never divides by zero.
		double s = Math.sqrt(Math.max(variance, 1e-12));
		double a = (Math.log(elapsedNanos) - mu) / s;
		double p = config.guardRemainingQuantile();
		// The tail probability is (1 - p) times the survival at the elapsed time, so its quantile
		// is the p-quantile conditioned on having run this long. The product is formed in log
		// space.
		double logTail = Math.log(1.0 - p) + LmdbNativeGaussianMath.logSurvival(a);
		double tailProbability = Math.exp(logTail);
		// The negated comparison also catches NaN. NaN, an underflow to 0 or a value of 1 or more
		// all cancel the primary at once.
		if (!(tailProbability > 0.0) || tailProbability >= 1.0) {
			return true;
		}
		// Negating the lower-tail point gives, by normal symmetry, the point with upper-tail
		// probability tailProbability.
		double z = -LmdbNativeGaussianMath.inversePhi(tailProbability);
		double conditionalQuantile = Math.exp(mu + s * z);
		double remaining = conditionalQuantile - elapsedNanos;
		// The primary loses when its remaining time exceeds what a fresh backup needs at its 95%
		// high, including launch.
		return remaining > backup.high95Nanos() + config.launchOverheadNanos();
	}

	/**
	 * Maps a completed arm's wall time to its observation bound. An arm that finished before the launch delay
	 * publishes its wall time verbatim. Otherwise the part of its wall time past the launch delay was measured under
	 * contention and is scaled by {@link LmdbNativeHedgeConfig#contentionDiscount()}.
	 * @param launchDelayNanos the launch delay of the overlapping arm
	 * @param elapsedNanos the arm's wall time
	 * @param config the hedge configuration
	 * @return the bound to publish
	 */
	static long censorBoundNanos(long launchDelayNanos, long elapsedNanos, LmdbNativeHedgeConfig config) {
		// Example: delay 100, elapsed 300 and discount 0.5 give an overlap of 200 scaled to 100,
		// so the bound is 200.
		if (elapsedNanos <= launchDelayNanos) {
			return elapsedNanos;
		}
		long overlap = elapsedNanos - launchDelayNanos;
		return launchDelayNanos + (long) (overlap * config.contentionDiscount());
	}

	/**
	 * The error bound for the elastic-probe deadline: the probe deadline plus the cancellation bound, plus the overlap
	 * past the launch delay inflated by twice the {@link LmdbNativeHedgeConfig#interferenceFraction() interference
	 * fraction}. Saturates at {@link Long#MAX_VALUE}.
	 * @param deadlineNanos the probe-mode deadline
	 * @param launchDelayNanos the hosting arm's launch offset from trial start
	 * @param probeConfig the probe configuration
	 * @param config the hedge configuration
	 * @return the probe's error bound in nanoseconds
	 */
	static long probeHedgeReservationNanos(long deadlineNanos, long launchDelayNanos, LmdbNativeProbeConfig probeConfig,
			LmdbNativeHedgeConfig config) {
		// A launch delay past the deadline means no overlap, not a negative one. Example: deadline
		// 1000, delay 400 and interference 0.25 give 600 × 1.5 = 900, plus the deadline and the
		// cancel bound.
		long overlap = Math.max(0L, deadlineNanos - launchDelayNanos);
		// A double-to-long cast clamps at Long.MAX_VALUE, so a huge product saturates here too.
		long interference = (long) (overlap * (1.0 + 2.0 * config.interferenceFraction()));
		return saturatingAdd(saturatingAdd(deadlineNanos, probeConfig.cancelBoundNanos()), interference);
	}

	/**
	 * The error bound for a hedge guard's backup: the backup's forecast upper bound inflated by twice the interference
	 * fraction, plus the cancellation bound and the launch overhead. Saturates at {@link Long#MAX_VALUE}.
	 * @param backupHigh95Nanos the backup forecast's 95% upper bound
	 * @param probeConfig the probe configuration
	 * @param config the hedge configuration
	 * @return the guard's error bound in nanoseconds
	 */
	static long guardReservationNanos(double backupHigh95Nanos, LmdbNativeProbeConfig probeConfig,
			LmdbNativeHedgeConfig config) {
		long backup = (long) (backupHigh95Nanos * (1.0 + 2.0 * config.interferenceFraction()));
		return saturatingAdd(saturatingAdd(backup, probeConfig.cancelBoundNanos()), config.launchOverheadNanos());
	}

	/**
	 * Both operands must be non-negative; a negative sum is treated as overflow.
	 */
	private static long saturatingAdd(long a, long b) {
		long sum = a + b;
		return sum < 0 ? Long.MAX_VALUE : sum;
	}
}
