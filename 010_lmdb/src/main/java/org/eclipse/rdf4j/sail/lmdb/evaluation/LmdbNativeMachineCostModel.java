/*
 * Learns per-feature nanosecond cost coefficients online by recursive least squares with a
 * forgetting factor, starting from a fixed prior. Each `update` call folds one observed pair of
 * features and elapsed nanos into a brand-new Snapshot built from the previous one, then publishes
 * it through an AtomicReference. Writers (`update`, `resetForTests`) are synchronized with each
 * other, while `predict` reads whichever snapshot is current without locking. `predict` turns a
 * cost vector's low, expected and high counts into nanosecond estimates, a standard deviation, and
 * a mask of features with enough evidence. `jvmWide` hands out one shared instance.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adaptive RLS model for the native LMDB cost features.
 *
 * The complete immutable snapshot consists of the coefficient vector, covariance matrix, exact sample counters, and the
 * residual variance estimate. Each update publishes a whole new snapshot, so predictions never combine a covariance
 * matrix with a coefficient vector from different samples.
 */
final class LmdbNativeMachineCostModel {
	/**
	 * Equals 1 - 2^-7 = 0.9921875; every update divides the covariance by it, so older samples
	 * fade with an effective memory of roughly 1/(1-λ) = 128 samples.
	 */
	static final double FORGETTING_FACTOR = 1.0 - 0x1.0p-7;
	/**
	 * Once the sample count reaches this value, Prediction.adaptiveReady becomes true.
	 */
	static final int MINIMUM_ADAPTIVE_SAMPLES = 32;

	/**
	 * Residuals are clipped to ±3 standard deviations before they move the coefficients, which
	 * bounds the pull of any outlier.
	 */
	private static final double HUBER_SIGMAS = 3.0;
	/**
	 * Floor for the residual variance and for the predicted variance, so sigma is never below
	 * sqrt(1000) ≈ 31.6 ns.
	 */
	private static final double MIN_RESIDUAL_VARIANCE = 1_000.0;
	private static final double MAX_COVARIANCE = 1.0e18;
	/**
	 * Every array here is indexed by Feature ordinal. This field is declared before JVM_WIDE so it
	 * is already set when JVM_WIDE's constructor checks the prior length.
	 */
	private static final int FEATURE_COUNT = LmdbNativeCostVector.Feature.values().length;
	private static final LmdbNativeMachineCostModel JVM_WIDE = new LmdbNativeMachineCostModel(defaultPrior());

	private final AtomicReference<Snapshot> published;

	LmdbNativeMachineCostModel() {
		this(defaultPrior());
	}

	/**
	 * Builds a diagonal prior covariance of max(1,c)²·256, i.e. a standard deviation of 16× each
	 * coefficient; for example, 250 gives 250²·256 = 16,000,000. The starting residual variance is
	 * 1e6, a sigma of 1000 ns. Throws if the length is wrong or any coefficient is negative or
	 * non-finite.
	 */
	LmdbNativeMachineCostModel(final double[] priorCoefficients) {
		if (priorCoefficients.length != FEATURE_COUNT) {
			throw new IllegalArgumentException("wrong prior coefficient count");
		}
		// The prior is cloned so the caller cannot later mutate the published coefficients.
		final double[] coefficients = priorCoefficients.clone();
		final double[][] covariance = new double[FEATURE_COUNT][FEATURE_COUNT];
		for (int i = 0; i < FEATURE_COUNT; i++) {
			if (!Double.isFinite(coefficients[i]) || coefficients[i] < 0.0) {
				throw new IllegalArgumentException("invalid prior coefficient at " + i);
			}
			final double scale = Math.max(1.0, coefficients[i]);
			covariance[i][i] = Math.min(MAX_COVARIANCE, scale * scale * 256.0);
		}
		published = new AtomicReference<>(new Snapshot(coefficients, covariance, 0L,
				new long[FEATURE_COUNT], Math.max(MIN_RESIDUAL_VARIANCE, 1.0e6), 0.0));
	}

	static LmdbNativeMachineCostModel jvmWide() {
		return JVM_WIDE;
	}

	/**
	 * Replaces the snapshot with a fresh prior. It is synchronized so it cannot interleave with an
	 * update.
	 */
	synchronized void resetForTests() {
		published.set(new LmdbNativeMachineCostModel(defaultPrior()).snapshot());
	}

	Snapshot snapshot() {
		return published.get();
	}

	/**
	 * Rejected inputs return accepted=false and leave the snapshot untouched. Because every writer
	 * holds this lock, the snapshot read below stays current until it is replaced.
	 */
	synchronized Update update(final LmdbNativeCostVector actualFeatures, final double actualNanos) {
		if (actualFeatures == null || !Double.isFinite(actualNanos) || actualNanos < 0.0) {
			return new Update(false, false, 0.0, 0.0, snapshot().sampleCount);
		}
		final double[] x = actualFeatures.expectedArray();
		double magnitude = 0.0;
		for (final double value : x) {
			magnitude += value;
		}
		// An expected-count vector that sums to zero carries no signal; the whole actual time is
		// reported as the residual.
		if (magnitude == 0.0) {
			return new Update(false, false, 0.0, actualNanos, snapshot().sampleCount);
		}
		final Snapshot old = published.get();
		final double prediction = dot(old.coefficients, x);
		final double rawResidual = actualNanos - prediction;
		final double modelVariance = quadratic(old.covariance, x);
		// Sigma combines the learned noise with the model's own uncertainty x'Px. Example:
		// residualVariance 1e6 and modelVariance 0 give sigma 1000 and a limit of 3000, so an
		// actual of 10000 against a prediction of 2000 is clipped from 8000 to 3000.
		final double sigma = Math.sqrt(Math.max(MIN_RESIDUAL_VARIANCE,
				old.residualVariance + modelVariance));
		final double limit = HUBER_SIGMAS * sigma;
		final double clippedResidual = Math.max(-limit, Math.min(limit, rawResidual));
		final boolean clipped = clippedResidual != rawResidual;

		// Standard RLS step: px = P·x, denominator = λ + x'Px, and gain = px / denominator. An
		// unusable denominator skips the update.
		final double[] px = multiply(old.covariance, x);
		final double denominator = FORGETTING_FACTOR + dot(px, x);
		if (!Double.isFinite(denominator) || denominator <= 0.0) {
			return new Update(false, clipped, prediction, rawResidual, old.sampleCount);
		}
		final double[] gain = new double[FEATURE_COUNT];
		for (int i = 0; i < FEATURE_COUNT; i++) {
			gain[i] = px[i] / denominator;
		}

		final double[] coefficients = old.coefficients.clone();
		for (int i = 0; i < FEATURE_COUNT; i++) {
			// Uses the clipped residual; a non-finite candidate keeps the old coefficient.
			final double candidate = coefficients[i] + gain[i] * clippedResidual;
			// Cost coefficients are kept nonnegative.
			coefficients[i] = Double.isFinite(candidate) ? Math.max(0.0, candidate) : coefficients[i];
		}
		final double[][] covariance = new double[FEATURE_COUNT][FEATURE_COUNT];
		for (int row = 0; row < FEATURE_COUNT; row++) {
			for (int column = 0; column < FEATURE_COUNT; column++) {
				// Covariance update P' = (P - gain·pxᵀ)/λ. Non-finite entries keep their old value
				// and finite ones are clamped to ±MAX_COVARIANCE.
				final double candidate = (old.covariance[row][column] - gain[row] * px[column])
						/ FORGETTING_FACTOR;
				covariance[row][column] = Double.isFinite(candidate)
						? Math.max(-MAX_COVARIANCE, Math.min(MAX_COVARIANCE, candidate))
						: old.covariance[row][column];
			}
		}
		// Floors the diagonal at 1e-12 and averages mirrored entries to undo rounding asymmetry,
		// keeping the symmetric form that quadratic assumes.
		for (int row = 0; row < FEATURE_COUNT; row++) {
			covariance[row][row] = Math.max(1e-12, covariance[row][row]);
			for (int column = row + 1; column < FEATURE_COUNT; column++) {
				final double symmetric = 0.5 * (covariance[row][column] + covariance[column][row]);
				covariance[row][column] = symmetric;
				covariance[column][row] = symmetric;
			}
		}
		// Per-feature evidence counts only samples in which that feature appears (x > 0), and
		// saturates at Long.MAX_VALUE.
		final long[] evidence = old.featureEvidence.clone();
		for (int i = 0; i < FEATURE_COUNT; i++) {
			if (x[i] > 0.0 && evidence[i] != Long.MAX_VALUE) {
				evidence[i]++;
			}
		}
		final long count = old.sampleCount == Long.MAX_VALUE ? Long.MAX_VALUE : old.sampleCount + 1L;
		// Exponential moving average with alpha 1/32. Example: old variance 1e6 and a clipped
		// residual of 3000 give 968,750 + 281,250 = 1,250,000.
		final double varianceAlpha = 1.0 / 32.0;
		final double residualVariance = Math.max(MIN_RESIDUAL_VARIANCE,
				(1.0 - varianceAlpha) * old.residualVariance
						+ varianceAlpha * clippedResidual * clippedResidual);
		final double residualMean = (1.0 - varianceAlpha) * old.residualMean + varianceAlpha * clippedResidual;
		// Publishes the whole new snapshot in one step, so readers never mix old and new arrays.
		published.set(new Snapshot(coefficients, covariance, count, evidence, residualVariance, residualMean));
		return new Update(true, clipped, prediction, rawResidual, count);
	}

	Prediction predict(final LmdbNativeCostVector vector) {
		return predict(vector, published.get());
	}

	/**
	 * Taking an explicit snapshot lets a caller price several vectors against one consistent model
	 * state. Model variance uses only the expected counts. Bit i of the mask is set once feature i
	 * has at least 4 samples; this relies on there being at most 64 features.
	 */
	Prediction predict(final LmdbNativeCostVector vector, final Snapshot snapshot) {
		final double low = vector.dotLow(snapshot.coefficients);
		final double expected = vector.dotExpected(snapshot.coefficients);
		final double high = vector.dotHigh(snapshot.coefficients);
		final double covarianceVariance = quadratic(snapshot.covariance, vector.expectedArray());
		final double standardDeviation = Math.sqrt(Math.max(MIN_RESIDUAL_VARIANCE,
				covarianceVariance + snapshot.residualVariance));
		long supportedMask = 0L;
		for (int i = 0; i < FEATURE_COUNT; i++) {
			if (snapshot.featureEvidence[i] >= 4L) {
				supportedMask |= (1L << i);
			}
		}
		return new Prediction(low, expected, high, standardDeviation, supportedMask,
				snapshot.sampleCount >= MINIMUM_ADAPTIVE_SAMPLES, snapshot.sampleCount);
	}

	/**
	 * Prior nanoseconds per unit of each feature; any feature not listed stays 0.
	 */
	private static double[] defaultPrior() {
		final double[] result = new double[FEATURE_COUNT];
		set(result, LmdbNativeCostVector.Feature.OPEN, 5_000);
		set(result, LmdbNativeCostVector.Feature.WORKER_START, 50_000);
		set(result, LmdbNativeCostVector.Feature.INDEX_SEEK, 250);
		set(result, LmdbNativeCostVector.Feature.BRANCH_OPEN, 100);
		set(result, LmdbNativeCostVector.Feature.SCANNED_ROW, 6);
		set(result, LmdbNativeCostVector.Feature.DECODED_ROW, 18);
		set(result, LmdbNativeCostVector.Feature.INTERPRETED_ROW, 65);
		set(result, LmdbNativeCostVector.Feature.BATCH_ROW, 12);
		set(result, LmdbNativeCostVector.Feature.GENERATED_ROW, 4);
		set(result, LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, 14);
		set(result, LmdbNativeCostVector.Feature.HASH_BUILD_ROW, 45);
		set(result, LmdbNativeCostVector.Feature.HASH_PROBE, 18);
		set(result, LmdbNativeCostVector.Feature.GROUP_UPDATE, 40);
		set(result, LmdbNativeCostVector.Feature.DISTINCT_UPDATE, 35);
		set(result, LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 22);
		set(result, LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION, 25);
		set(result, LmdbNativeCostVector.Feature.GENERATED_SOURCE_BYTE_CACHE_MISS, 1.5);
		return result;
	}

	private static void set(final double[] target, final LmdbNativeCostVector.Feature feature, final double value) {
		target[feature.ordinal()] = value;
	}

	/**
	 * Iterates over left's length; every caller passes arrays of FEATURE_COUNT.
	 */
	private static double dot(final double[] left, final double[] right) {
		double result = 0.0;
		for (int i = 0; i < left.length; i++) {
			result += left[i] * right[i];
		}
		return result;
	}

	/**
	 * Assumes a square matrix whose size matches the vector length.
	 */
	private static double[] multiply(final double[][] matrix, final double[] vector) {
		final double[] result = new double[vector.length];
		for (int row = 0; row < vector.length; row++) {
			double sum = 0.0;
			for (int column = 0; column < vector.length; column++) {
				sum += matrix[row][column] * vector[column];
			}
			result[row] = sum;
		}
		return result;
	}

	/** Symmetric PSD form; clamp tiny floating-point negative roundoff to zero. */
	private static double quadratic(final double[][] matrix, final double[] vector) {
		return Math.max(0.0, dot(vector, multiply(matrix, vector)));
	}

	record Prediction(double lowCountNanos, double expectedNanos, double highCountNanos, double standardDeviation,
			long supportedFeatureMask, boolean adaptiveReady, long sampleCount) {
	}

	/**
	 * accepted=false means no new snapshot was published; sampleCount is the count after the call.
	 */
	record Update(boolean accepted, boolean clipped, double predictedNanos, double residualNanos, long sampleCount) {
	}

	/**
	 * Treated as immutable after construction. Only coefficients() exposes an array, and it
	 * returns a copy; covariance is never exposed.
	 */
	static final class Snapshot {
		private final double[] coefficients;
		private final double[][] covariance;
		private final long sampleCount;
		private final long[] featureEvidence;
		private final double residualVariance;
		private final double residualMean;

		private Snapshot(final double[] coefficients, final double[][] covariance, final long sampleCount,
				final long[] featureEvidence, final double residualVariance,
				final double residualMean) {
			this.coefficients = coefficients;
			this.covariance = covariance;
			this.sampleCount = sampleCount;
			this.featureEvidence = featureEvidence;
			this.residualVariance = residualVariance;
			this.residualMean = residualMean;
		}

		double coefficient(final LmdbNativeCostVector.Feature feature) {
			return coefficients[feature.ordinal()];
		}

		double[] coefficients() {
			return coefficients.clone();
		}

		long sampleCount() {
			return sampleCount;
		}

		long featureEvidence(final LmdbNativeCostVector.Feature feature) {
			return featureEvidence[feature.ordinal()];
		}

		double residualVariance() {
			return residualVariance;
		}

		@Override
		public String toString() {
			return "Snapshot{samples=" + sampleCount + ", coefficients=" + Arrays.toString(coefficients)
					+ '}';
		}
	}
}
