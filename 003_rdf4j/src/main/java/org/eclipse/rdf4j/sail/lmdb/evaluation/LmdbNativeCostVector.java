/*
 * Keeps an immutable set of low, expected and high work counts for each Feature, indexed by
 * ordinal and checked on construction so that 0 ≤ low ≤ expected ≤ high, with low and expected
 * finite and high allowed to be positive infinity for an unbounded ceiling. Vectors are built
 * through Builder, point or bounds, combined with plus, scale and consumed, then priced with dot
 * products against per-feature coefficient arrays or with structuralWork. Low and expected
 * arithmetic saturates at Double.MAX_VALUE, while high arithmetic is plain, so an infinite ceiling
 * stays infinite. build returns the shared ZERO instance whenever every high count is zero, and
 * scale(0) returns it too.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * Fixed set of algorithm-executed work, each feature carrying low, expected and high counts.
 */
final class LmdbNativeCostVector {

	/**
	 * Ordinals index every count array, so coefficient arrays passed to the dot methods must
	 * follow this declaration order.
	 */
	enum Feature {
		OPEN, WORKER_START, INDEX_SEEK, BRANCH_OPEN, SCANNED_ROW, DECODED_ROW, INTERPRETED_ROW, BATCH_ROW,
		GENERATED_ROW, MEMBERSHIP_TEST, HASH_BUILD_ROW, HASH_PROBE, GROUP_UPDATE, DISTINCT_UPDATE, SORT_N_LOG2_N,
		OUTPUT_MATERIALIZATION, GENERATED_SOURCE_BYTE_CACHE_MISS
	}

	/**
	 * Cached once so loops and sizes share one order; hasUnsupportedFeatures turns each ordinal
	 * into a bit of a long, which needs every ordinal below 64.
	 */
	private static final Feature[] FEATURES = Feature.values();
	/**
	 * Owns fresh all-zero arrays, so no copy is needed.
	 */
	private static final LmdbNativeCostVector ZERO = new LmdbNativeCostVector(new double[FEATURES.length], new double[FEATURES.length], new double[FEATURES.length], false);

	private final double[] low;
	private final double[] expected;
	private final double[] high;
	/**
	 * Precomputed because the arrays never change after construction: they are either cloned here
	 * or freshly allocated by the caller.
	 */
	private final int hashCode;

	/**
	 * Builder passes copy=true because it keeps its arrays and may add to them later; internal
	 * operations pass false for arrays they just allocated.
	 */
	private LmdbNativeCostVector(final double[] low, final double[] expected, final double[] high, final boolean copy) {
		this.low = copy ? low.clone() : low;
		this.expected = copy ? expected.clone() : expected;
		this.high = copy ? high.clone() : high;
		validate(this.low, this.expected, this.high);
		this.hashCode = 31 * (31 * Arrays.hashCode(this.low) + Arrays.hashCode(this.expected)) + Arrays.hashCode(this.high);
	}

	static LmdbNativeCostVector zero() {
		return ZERO;
	}

	static Builder builder() {
		return new Builder();
	}

	static LmdbNativeCostVector point(final Feature feature, final double count) {
		return builder().add(feature, count).build();
	}

	static LmdbNativeCostVector bounds(final Feature feature, final double low, final double expected,
			final double high) {
		return builder().add(feature, low, expected, high).build();
	}

	double low(final Feature feature) {
		return low[feature.ordinal()];
	}

	double expected(final Feature feature) {
		return expected[feature.ordinal()];
	}

	double high(final Feature feature) {
		return high[feature.ordinal()];
	}

	/**
	 * Checking only high is enough: the bounds rule forces low and expected to be zero whenever
	 * high is zero.
	 */
	boolean isZero() {
		for (final double value : high) {
			if (value != 0.0d) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: expected counts of MAX_VALUE and MAX_VALUE saturate to MAX_VALUE, while the same
	 * high counts overflow to infinity and stay unbounded.
	 */
	LmdbNativeCostVector plus(final LmdbNativeCostVector other) {
		Objects.requireNonNull(other, "other");
		final double[] resultLow = new double[FEATURES.length];
		final double[] resultExpected = new double[FEATURES.length];
		final double[] resultHigh = new double[FEATURES.length];
		for (int i = 0; i < FEATURES.length; i++) {
			resultLow[i] = saturatedAdd(low[i], other.low[i]);
			resultExpected[i] = saturatedAdd(expected[i], other.expected[i]);
			resultHigh[i] = upperAdd(high[i], other.high[i]);
		}
		return new LmdbNativeCostVector(resultLow, resultExpected, resultHigh, false);
	}

	LmdbNativeCostVector scale(final double factor) {
		if (!Double.isFinite(factor) || factor < 0.0d) {
			throw new IllegalArgumentException("factor must be finite and non-negative: " + factor);
		}
		// Short-circuits before multiplying, so an infinite high scaled by zero yields ZERO rather
		// than NaN.
		if (factor == 0.0d) {
			return ZERO;
		}
		// Returning the same instance needs no copy because a vector's arrays are never changed.
		if (factor == 1.0d) {
			return this;
		}
		final double[] resultLow = new double[FEATURES.length];
		final double[] resultExpected = new double[FEATURES.length];
		final double[] resultHigh = new double[FEATURES.length];
		for (int i = 0; i < FEATURES.length; i++) {
			resultLow[i] = saturatedMultiply(low[i], factor);
			resultExpected[i] = saturatedMultiply(expected[i], factor);
			resultHigh[i] = upperMultiply(high[i], factor);
		}
		return new LmdbNativeCostVector(resultLow, resultExpected, resultHigh, false);
	}

	/**
	 * The result takes low from startup, high from total and interpolates expected. Example:
	 * startup expected 10, total expected 50, fraction 0.25 gives 10 + 40 × 0.25 = 20.
	 */
	static LmdbNativeCostVector consumed(final LmdbNativeCostVector startup, final LmdbNativeCostVector total,
			final double consumptionFraction) {
		Objects.requireNonNull(startup, "startup");
		Objects.requireNonNull(total, "total");
		if (!Double.isFinite(consumptionFraction) || consumptionFraction < 0.0d || consumptionFraction > 1.0d) {
			throw new IllegalArgumentException("consumptionFraction must be in [0,1]: " + consumptionFraction);
		}
		final double[] resultLow = new double[FEATURES.length];
		final double[] resultExpected = new double[FEATURES.length];
		final double[] resultHigh = new double[FEATURES.length];
		for (int i = 0; i < FEATURES.length; i++) {
			resultLow[i] = startup.low[i];
			resultExpected[i] = interpolate(startup.expected[i], total.expected[i], consumptionFraction);
			resultHigh[i] = total.high[i];
		}
		return new LmdbNativeCostVector(resultLow, resultExpected, resultHigh, false);
	}

	double dotExpected(final double[] coefficients) {
		return dot(expected, coefficients, false);
	}

	double dotLow(final double[] coefficients) {
		return dot(low, coefficients, false);
	}

	/**
	 * Uses the unbounded arithmetic, so any infinite high with a positive coefficient makes the
	 * result infinite; a zero coefficient still contributes 0.
	 */
	double dotHigh(final double[] coefficients) {
		return dot(high, coefficients, true);
	}

	/**
	 * Weights only the expected counts; each weight is validated as it is fetched, so a bad weight
	 * fails after earlier features were already summed.
	 */
	double structuralWork(final ToDoubleFunction<Feature> weights) {
		Objects.requireNonNull(weights, "weights");
		double result = 0.0d;
		for (final Feature feature : FEATURES) {
			final double weight = weights.applyAsDouble(feature);
			if (!Double.isFinite(weight) || weight < 0.0d) {
				throw new IllegalArgumentException("invalid structural weight for " + feature + ": " + weight);
			}
			result = saturatedAdd(result, saturatedMultiply(expected[feature.ordinal()], weight));
		}
		return result;
	}

	/**
	 * A feature counts as used when its high is non-zero; bit n of the mask allows the feature
	 * with ordinal n.
	 */
	boolean hasUnsupportedFeatures(final long supportedMask) {
		for (final Feature feature : FEATURES) {
			if (high[feature.ordinal()] != 0.0d && (supportedMask & (1L << feature.ordinal())) == 0L) {
				return true;
			}
		}
		return false;
	}

	double[] expectedArray() {
		return expected.clone();
	}

	double[] lowArray() {
		return low.clone();
	}

	double[] highArray() {
		return high.clone();
	}

	int size() {
		return FEATURES.length;
	}

	/**
	 * The upper flag picks plain arithmetic for high bounds and saturating arithmetic for low and
	 * expected.
	 */
	private static double dot(final double[] counts, final double[] coefficients, final boolean upper) {
		Objects.requireNonNull(coefficients, "coefficients");
		if (coefficients.length != FEATURES.length) {
			throw new IllegalArgumentException(
					"expected " + FEATURES.length + " coefficients, got " + coefficients.length);
		}
		double result = 0.0d;
		for (int i = 0; i < FEATURES.length; i++) {
			final double coefficient = coefficients[i];
			if (!Double.isFinite(coefficient) || coefficient < 0.0d) {
				throw new IllegalArgumentException("coefficient must be finite and non-negative at " + i);
			}
			result = upper
					? upperAdd(result, upperMultiply(counts[i], coefficient))
					: saturatedAdd(result, saturatedMultiply(counts[i], coefficient));
		}
		return result;
	}

	/**
	 * When total does not exceed startup, total is returned unchanged, so the fraction has no
	 * effect.
	 */
	private static double interpolate(final double startup, final double total, final double fraction) {
		if (total <= startup) {
			return total;
		}
		return saturatedAdd(startup, saturatedMultiply(total - startup, fraction));
	}

	/**
	 * The NaN check on high is separate because high may be infinite while low and expected must
	 * be finite.
	 */
	private static void validate(final double[] low, final double[] expected, final double[] high) {
		if (low.length != FEATURES.length || expected.length != FEATURES.length || high.length != FEATURES.length) {
			throw new IllegalArgumentException("invalid feature-vector length");
		}
		for (int i = 0; i < FEATURES.length; i++) {
			if (!Double.isFinite(low[i]) || !Double.isFinite(expected[i]) || Double.isNaN(high[i])
					|| low[i] < 0.0d || expected[i] < low[i] || high[i] < expected[i]) {
				throw new IllegalArgumentException("invalid bounds for " + FEATURES[i] + ": "
						+ low[i] + "/" + expected[i] + "/" + high[i]);
			}
		}
	}

	static double upperAdd(final double left, final double right) {
		// Unbounded sticks through later finite additions.
		return left + right;
	}

	static double upperMultiply(final double left, final double right) {
		if (left == 0.0d || right == 0.0d) {
			return 0.0d;
		}
		// Zero is handled above so that zero times an unbounded end is zero rather than NaN.
		return left * right;
	}

	/**
	 * Only overflow of finite non-negative inputs reaches the clamp, turning it into MAX_VALUE
	 * instead of infinity.
	 */
	private static double saturatedAdd(final double left, final double right) {
		final double result = left + right;
		return Double.isFinite(result) ? result : Double.MAX_VALUE;
	}

	private static double saturatedMultiply(final double left, final double right) {
		final double result = left * right;
		return Double.isFinite(result) ? result : Double.MAX_VALUE;
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof LmdbNativeCostVector)) {
			return false;
		}
		final LmdbNativeCostVector that = (LmdbNativeCostVector) object;
		return Arrays.equals(low, that.low) && Arrays.equals(expected, that.expected)
				&& Arrays.equals(high, that.high);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder("LmdbNativeCostVector{");
		boolean first = true;
		for (final Feature feature : FEATURES) {
			final int index = feature.ordinal();
			// Skipping zero-high features also drops their low and expected, which the bounds rule
			// forces to zero.
			if (high[index] == 0.0d) {
				continue;
			}
			if (!first) {
				builder.append(',');
			}
			first = false;
			builder.append(feature).append('=').append(low[index]).append('/').append(expected[index]).append('/')
					.append(high[index]);
		}
		return builder.append('}').toString();
	}

	/**
	 * Repeated adds for one feature accumulate. Example: add(SCANNED_ROW, 5) then add(SCANNED_ROW,
	 * 1, 2, 3) leaves 6/7/8.
	 */
	static final class Builder {

		private final double[] low = new double[FEATURES.length];
		private final double[] expected = new double[FEATURES.length];
		private final double[] high = new double[FEATURES.length];

		Builder add(final Feature feature, final double count) {
			return add(feature, count, count, count);
		}

		/**
		 * Applies the same bounds rule as validate to each increment, so the running totals stay
		 * valid.
		 */
		Builder add(final Feature feature, final double low, final double expected, final double high) {
			Objects.requireNonNull(feature, "feature");
			if (!Double.isFinite(low) || !Double.isFinite(expected) || Double.isNaN(high) || low < 0.0d
					|| expected < low || high < expected) {
				throw new IllegalArgumentException("invalid bounds " + low + "/" + expected + "/" + high);
			}
			final int index = feature.ordinal();
			this.low[index] = saturatedAdd(this.low[index], low);
			this.expected[index] = saturatedAdd(this.expected[index], expected);
			this.high[index] = upperAdd(this.high[index], high);
			return this;
		}

		Builder add(final LmdbNativeCostVector vector) {
			Objects.requireNonNull(vector, "vector");
			for (final Feature feature : FEATURES) {
				final int index = feature.ordinal();
				low[index] = saturatedAdd(low[index], vector.low[index]);
				expected[index] = saturatedAdd(expected[index], vector.expected[index]);
				high[index] = upperAdd(high[index], vector.high[index]);
			}
			return this;
		}

		/**
		 * Copies the arrays so that later adds on this builder leave already built vectors
		 * unchanged.
		 */
		LmdbNativeCostVector build() {
			boolean zero = true;
			for (final double value : high) {
				zero &= value == 0.0d;
			}
			return zero ? ZERO : new LmdbNativeCostVector(low, expected, high, true);
		}
	}
}
