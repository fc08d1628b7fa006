package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.ToDoubleFunction;

/**
 * Non-negative feature work for one native LMDB plan branch.
 * <p>
 * Vectors are composed by addition within a dimension. Low/expected/high components are combined independently; this
 * makes them conservative interval bounds rather than a claim of exact execution-time correlation.
 */
@SuppressWarnings("unused")
final class LmdbNativeCostVector {

    /**
     * Operations of the LMDB native engine that carry modeled work.
     */
    enum Feature {
        /** Read transaction, iterator, and mutable native-plan state opened for one branch. */
        OPEN,

        /** Query worker setup, launch scheduling, and thread/context switching. */
        WORKER_START,

        /** Initial positioning of an index cursor. */
        INDEX_SEEK,

        /** Opening an additional bounded scan in a union, join, or fallback branch. */
        BRANCH_OPEN,

        /** Reading and positioning across one LMDB index entry. */
        SCANNED_ROW,

        /** Decoding one term ID and cloning it into the shared binding set. */
        DECODED_ROW,

        /** Evaluating one residual value, numeric, string, type, or expression predicate. */
        INTERPRETED_ROW,

        /** Marginal cost within a provider batch. */
        BATCH_ROW,

        /** Emitting a bounded generated value, such as a constant or index endpoint. */
        GENERATED_ROW,

        MEMBERSHIP_TEST,

        /** Building an intermediate join state from one input row. */
        HASH_BUILD_ROW,

        HASH_PROBE,

        GROUP_UPDATE,

        DISTINCT_UPDATE,

        /** Sort work expressed as n log n for the active comparator and key shape. */
        SORT_N_LOG2_N,

        OUTPUT_MATERIALIZATION,

        /** One variable-length source-term byte visited before its decode-result cache exists. */
        GENERATED_SOURCE_BYTE_CACHE_MISS
    }

    /**
     * Ordinal order is the layout of every bound array, coefficient array and supported-feature
     * mask. Reordering or inserting constants silently changes the meaning of all of them.
     */
    private static final Feature[] FEATURES = Feature.values();

    private static final LmdbNativeCostVector ZERO = new LmdbNativeCostVector(new double[FEATURES.length],
            new double[FEATURES.length], new double[FEATURES.length], false);

    private final double[] low;

    private final double[] expected;

    private final double[] high;

    private final int hashCode;

    /**
     * Internal arithmetic passes freshly allocated arrays with copy false to skip a second clone.
     * The Builder passes true because it keeps mutating its own arrays after build.
     */
    private LmdbNativeCostVector(final double[] low, final double[] expected, final double[] high,
            final boolean copy) {
        this.low = copy ? low.clone() : low;
        this.expected = copy ? expected.clone() : expected;
        this.high = copy ? high.clone() : high;
        validate(this.low, this.expected, this.high);
        // Arrays are never written after construction, so the hash can be computed once here. It
        // combines the same three arrays that equals compares.
        int hash = Arrays.hashCode(this.low);
        hash = 31 * hash + Arrays.hashCode(this.expected);
        this.hashCode = 31 * hash + Arrays.hashCode(this.high);
    }

    /**
     * Returns the immutable identity for branches that perform no work.
     *
     * @return a shared zero-work vector
     */
    static LmdbNativeCostVector zero() {
        return ZERO;
    }

    /**
     * Creates a mutable additive accumulator.
     *
     * @return a low/expected/high accumulator
     */
    static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a vector with identical lower, expected, and upper work.
     *
     * @param feature LMDB execution feature
     * @param count   exact feature count
     * @return a collapsed-bound vector
     */
    static LmdbNativeCostVector point(final Feature feature, final double count) {
        return builder().add(feature, count).build();
    }

    /**
     * Creates a vector with explicit interval bounds for one feature.
     *
     * @param feature  LMDB execution feature
     * @param low      conservative lower work bound
     * @param expected point-work estimate
     * @param high     conservative upper work bound
     * @return an interval work vector
     */
    static LmdbNativeCostVector bounds(final Feature feature, final double low, final double expected,
            final double high) {
        return builder().add(feature, low, expected, high).build();
    }

    /**
     * Returns the lower work bound for one feature.
     *
     * @param feature LMDB execution feature
     * @return the lower work count
     */
    double low(final Feature feature) {
        return low[feature.ordinal()];
    }

    /**
     * Returns the point-work estimate for one feature.
     *
     * @param feature LMDB execution feature
     * @return the expected work count
     */
    double expected(final Feature feature) {
        return expected[feature.ordinal()];
    }

    /**
     * Returns the conservative upper work bound for one feature.
     *
     * @param feature LMDB execution feature
     * @return the upper work count
     */
    double high(final Feature feature) {
        return high[feature.ordinal()];
    }

    /**
     * Reports whether every upper bound is zero.
     *
     * @return {@code true} when this branch performs no modeled work
     */
    boolean isZero() {
        // Checking only the upper bounds is enough. Validation keeps 0 <= low <= expected <= high,
        // so a zero high forces the other two bounds to zero.
        for (final double v : high) {
            if (v != 0.0d) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds work for another operation in the same execution branch.
     * <p>
     * Bounds are summed independently. The result therefore preserves all lower, expected, and upper bounds, but it is
     * not labeled perfectly correlated across those dimensions.
     *
     * @param other additional work in the same branch
     * @return a new vector containing the sum
     */
    LmdbNativeCostVector plus(final LmdbNativeCostVector other) {
        Objects.requireNonNull(other, "other");
        final double[] nextLow = new double[FEATURES.length];
        final double[] nextExpected = new double[FEATURES.length];
        final double[] nextHigh = new double[FEATURES.length];
        // Summing each bound separately keeps low <= expected <= high, so the constructor's
        // validation holds for any two valid vectors.
        for (int i = 0; i < FEATURES.length; i++) {
            nextLow[i] = saturatedAdd(low[i], other.low[i]);
            nextExpected[i] = saturatedAdd(expected[i], other.expected[i]);
            nextHigh[i] = saturatedAdd(high[i], other.high[i]);
        }
        return new LmdbNativeCostVector(nextLow, nextExpected, nextHigh, false);
    }

    /**
     * Scales a structural work interval.
     *
     * @param factor finite, non-negative multiplier
     * @return a new scaled vector
     */
    LmdbNativeCostVector scale(final double factor) {
        if (!Double.isFinite(factor) || factor < 0.0d) {
            throw new IllegalArgumentException("factor must be finite and non-negative: " + factor);
        }
        // Zero work is always represented by the shared ZERO instance. A factor of one can return
        // this unchanged because vectors are immutable.
        if (factor == 0.0d) {
            return ZERO;
        }
        if (factor == 1.0d) {
            return this;
        }
        final double[] nextLow = new double[FEATURES.length];
        final double[] nextExpected = new double[FEATURES.length];
        final double[] nextHigh = new double[FEATURES.length];
        for (int i = 0; i < FEATURES.length; i++) {
            nextLow[i] = saturatedMultiply(low[i], factor);
            nextExpected[i] = saturatedMultiply(expected[i], factor);
            nextHigh[i] = saturatedMultiply(high[i], factor);
        }
        return new LmdbNativeCostVector(nextLow, nextExpected, nextHigh, false);
    }

    /**
     * Creates the cost bound for a requested prefix: lower bounds come from the startup work, upper bounds from the
     * total work, and expected work is interpolated between them by the consumption fraction.
     *
     * @param startup             work prepared before the first produced row
     * @param total               work prepared to exhaust the branch
     * @param consumptionFraction conservative request progress in {@code [0, 1]}
     * @return pessimistic partial-setup and partial-scan work bounds
     */
    static LmdbNativeCostVector consumed(final LmdbNativeCostVector startup, final LmdbNativeCostVector total,
            final double consumptionFraction) {
        Objects.requireNonNull(startup, "startup");
        Objects.requireNonNull(total, "total");
        // NaN fails the isFinite check, so it is rejected here along with values outside [0, 1].
        if (!Double.isFinite(consumptionFraction) || consumptionFraction < 0.0d || consumptionFraction > 1.0d) {
            throw new IllegalArgumentException("consumptionFraction must be in [0,1]: " + consumptionFraction);
        }
        final double[] nextLow = new double[FEATURES.length];
        final double[] nextExpected = new double[FEATURES.length];
        final double[] nextHigh = new double[FEATURES.length];
        // Lower bounds come only from startup and upper bounds only from total, whatever the
        // fraction.
        for (int i = 0; i < FEATURES.length; i++) {
            nextLow[i] = startup.low[i];
            nextExpected[i] = interpolate(startup.expected[i], total.expected[i], consumptionFraction);
            nextHigh[i] = total.high[i];
        }
        // The constructor checks the combined bounds, so this throws IllegalArgumentException when
        // startup.low exceeds the interpolated expected value or total.high falls below it.
        return new LmdbNativeCostVector(nextLow, nextExpected, nextHigh, false);
    }

    /**
     * Applies non-negative coefficients to the expected work vector.
     *
     * @param coefficients one coefficient for each {@link Feature}, in ordinal order
     * @return additive expected-cost contribution
     */
    double dotExpected(final double[] coefficients) {
        return dot(expected, coefficients);
    }

    /**
     * Same as dotExpected, but applied to the lower bounds.
     */
    double dotLow(final double[] coefficients) {
        return dot(low, coefficients);
    }

    /**
     * Same as dotExpected, but applied to the upper bounds.
     */
    double dotHigh(final double[] coefficients) {
        return dot(high, coefficients);
    }

    /**
     * Adds expected work under a reproducible environment-independent structural scale.
     *
     * @param weights complete non-negative feature weights
     * @return additive structural work
     */
    double structuralWork(final ToDoubleFunction<Feature> weights) {
        Objects.requireNonNull(weights, "weights");
        double result = 0.0d;
        for (final Feature feature : FEATURES) {
            final double weight = weights.applyAsDouble(feature);
            // Weights are checked as they are read, so an invalid weight throws even for a feature
            // whose expected work is zero.
            if (!Double.isFinite(weight) || weight < 0.0d) {
                throw new IllegalArgumentException("invalid structural weight for " + feature + ": " + weight);
            }
            result = saturatedAdd(result, saturatedMultiply(expected[feature.ordinal()], weight));
        }
        return result;
    }

    /**
     * Reports whether this vector contains work outside a named supported-feature mask.
     *
     * @param supportedMask bit for each supported {@link Feature}
     * @return {@code true} when some feature with non-zero upper work is not in the mask
     */
    boolean hasUnsupportedFeatures(final long supportedMask) {
        for (final Feature feature : FEATURES) {
            // Bit i of the mask stands for the feature with ordinal i. Java masks long shift
            // distances to six bits, so this only works while there are at most 64 features.
            if (high[feature.ordinal()] != 0.0d && (supportedMask & (1L << feature.ordinal())) == 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a copy of the expected work in {@link Feature} ordinal order.
     *
     * @return new expected-work array
     */
    double[] expectedArray() {
        return expected.clone();
    }

    /**
     * Returns a copy so callers cannot change the vector's bounds.
     */
    double[] lowArray() {
        return low.clone();
    }

    double[] highArray() {
        return high.clone();
    }

    int size() {
        return FEATURES.length;
    }

    private static double dot(final double[] counts, final double[] coefficients) {
        Objects.requireNonNull(coefficients, "coefficients");
        // Coefficients must cover every feature in ordinal order. A negative or non-finite
        // coefficient is rejected even where the count is zero.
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
            // Each term stays finite because counts and coefficients are both finite, and
            // saturation caps the running total at MAX_VALUE.
            result = saturatedAdd(result, saturatedMultiply(counts[i], coefficient));
        }
        return result;
    }

    /**
     * Returns total when it does not exceed startup, so the expected value never rises above
     * total.expected. Otherwise startup 2, total 10 and fraction 0.25 give 2 + 8 * 0.25 = 4, with
     * fraction 0 giving startup and fraction 1 giving total.
     */
    private static double interpolate(final double startup, final double total, final double fraction) {
        if (total <= startup) {
            return total;
        }
        return saturatedAdd(startup, saturatedMultiply(total - startup, fraction));
    }

    /**
     * Enforces the class invariant: every component is finite, low is non-negative and low <=
     * expected <= high for each feature.
     */
    private static void validate(final double[] low, final double[] expected, final double[] high) {
        if (low.length != FEATURES.length || expected.length != FEATURES.length || high.length != FEATURES.length) {
            throw new IllegalArgumentException("invalid feature-vector length");
        }
        for (int i = 0; i < FEATURES.length; i++) {
            if (!Double.isFinite(low[i]) || !Double.isFinite(expected[i]) || !Double.isFinite(high[i])
                    || low[i] < 0.0d || expected[i] < low[i] || high[i] < expected[i]) {
                throw new IllegalArgumentException("invalid bounds for " + FEATURES[i] + ": "
                        + low[i] + "/" + expected[i] + "/" + high[i]);
            }
        }
    }

    /**
     * Inputs are finite and non-negative, so a sum can only overflow toward positive infinity.
     * Clamping to MAX_VALUE keeps every stored value finite, which validate requires.
     */
    private static double saturatedAdd(final double left, final double right) {
        final double result = left + right;
        return Double.isFinite(result) ? result : Double.MAX_VALUE;
    }

    /**
     * Clamping keeps products finite. Because low, expected and high are scaled by the same
     * non-negative factor, their order survives the clamp.
     */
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
        // Arrays.equals on doubles compares bit patterns, which matches the Arrays.hashCode values
        // cached in the constructor.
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
            // A feature with a zero upper bound has all three bounds zero, so it is left out, and
            // ZERO prints as an empty pair of braces.
            if (high[index] == 0.0d) {
                continue;
            }
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(feature)
                    .append('=')
                    .append(low[index])
                    .append('/')
                    .append(expected[index])
                    .append('/')
                    .append(high[index]);
        }
        return builder.append('}').toString();
    }

    /**
     * Mutable additive accumulator used while a branch enumerates its native operations.
     */
    static final class Builder {

        private final double[] low = new double[FEATURES.length];

        private final double[] expected = new double[FEATURES.length];

        private final double[] high = new double[FEATURES.length];

        /**
         * Adds exactly {@code count} uses of one feature.
         *
         * @param feature LMDB execution feature
         * @param count   additional exact count
         * @return this accumulator
         */
        Builder add(final Feature feature, final double count) {
            return add(feature, count, count, count);
        }

        /**
         * Adds uses of one feature whose count has independent lower, expected, and upper bounds.
         *
         * @param feature LMDB execution feature
         * @param low     lower additional count
         * @param expected point-use estimate
         * @param high    upper additional count
         * @return this accumulator
         */
        Builder add(final Feature feature, final double low, final double expected, final double high) {
            Objects.requireNonNull(feature, "feature");
            // Checks the bounds before touching any accumulator, so a rejected call leaves the
            // builder unchanged.
            if (!Double.isFinite(low) || !Double.isFinite(expected) || !Double.isFinite(high) || low < 0.0d
                    || expected < low || high < expected) {
                throw new IllegalArgumentException("invalid bounds " + low + "/" + expected + "/" + high);
            }
            final int index = feature.ordinal();
            // Adding valid non-negative bounds keeps the accumulated low <= expected <= high.
            this.low[index] = saturatedAdd(this.low[index], low);
            this.expected[index] = saturatedAdd(this.expected[index], expected);
            this.high[index] = saturatedAdd(this.high[index], high);
            return this;
        }

        /**
         * Adds all work from a completed vector.
         *
         * @param vector work for another operation in the same branch
         * @return this accumulator
         */
        Builder add(final LmdbNativeCostVector vector) {
            Objects.requireNonNull(vector, "vector");
            for (final Feature feature : FEATURES) {
                final int index = feature.ordinal();
                low[index] = saturatedAdd(low[index], vector.low[index]);
                expected[index] = saturatedAdd(expected[index], vector.expected[index]);
                high[index] = saturatedAdd(high[index], vector.high[index]);
            }
            return this;
        }

        /**
         * Builds a vector, retaining defensive copies to support accumulator reuse.
         *
         * @return the accumulated work vector
         */
        LmdbNativeCostVector build() {
            // Zero upper bounds imply zero work in every dimension, so the shared ZERO instance is
            // returned instead of a new vector.
            boolean zero = true;
            for (final double v : high) {
                zero &= v == 0.0d;
            }
            // The arrays are copied so later add calls on this builder do not change vectors it
            // has already built.
            return zero ? ZERO : new LmdbNativeCostVector(low, expected, high, true);
        }
    }
}
