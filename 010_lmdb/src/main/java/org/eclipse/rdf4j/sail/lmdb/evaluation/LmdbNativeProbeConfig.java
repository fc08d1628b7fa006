/*
 * Reads the adaptive-probe settings from system properties under a common prefix, validating each
 * one with a helper that falls back to the built-in value when the property is missing, blank,
 * unparsable, non-finite or out of range. defaults() returns the same values without reading any
 * property. Durations given in milliseconds or microseconds are scaled to nanoseconds by
 * scaledPositive. For example, the default maxDeadlineMillis of 500 becomes 500 × 1,000,000 =
 * 500,000,000 ns, the value that defaults() also holds.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Cost-estimator parameters for adaptive native probing, read from system properties.
 */
record LmdbNativeProbeConfig(
		boolean enabled,
		double alpha,
		double gamma,
		double maxSlowdownFraction,
		double lambdaInfo,
		long maxDeadlineNanos,
		long minDeadlineNanos,
		long cancelBoundNanos,
		int bufferRows,
		int maxPerQuery,
		int minSpacingDecisions,
		long minSpacingNanos,
		long cooldownBaseMillis,
		long coldStartCooldownMillis,
		double minimumProbeWinProbability) {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.adaptiveProbe.enabled";
	private static final String PREFIX = "rdf4j.lmdb.adaptiveProbe.";

	static LmdbNativeProbeConfig system() {
		// Probing stays enabled unless the property equals "false" ignoring case; if it is absent
		// or has any other value, probing is enabled.
		return new LmdbNativeProbeConfig(
				!"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY)),
				unitFraction(PREFIX + "alpha", 0.05d),
				atLeastOne(PREFIX + "gamma", 1.25d),
				unitFraction(PREFIX + "maxSlowdownFraction", 0.80d),
				nonNegative(PREFIX + "lambdaInfo", 0.10d),
				scaledPositive(PREFIX + "maxDeadlineMillis", 500L, 1_000_000L),
				scaledPositive(PREFIX + "minDeadlineMicros", 500L, 1_000L),
				scaledPositive(PREFIX + "cancelBoundMillis", 10L, 1_000_000L),
				positiveInt(PREFIX + "bufferRows", 4096),
				positiveInt(PREFIX + "maxPerQuery", 1),
				positiveInt(PREFIX + "minSpacingDecisions", 4),
				scaledPositive(PREFIX + "minSpacingMillis", 10L, 1_000_000L),
				positiveLong(PREFIX + "cooldownBaseMillis", 30_000L),
				positiveLong(PREFIX + "coldStartCooldownMillis", 100L),
				unitFraction(PREFIX + "minWinProbability", 0.02d));
	}

	/**
	 * Built-in defaults, without reading any system property.
	 */
	static LmdbNativeProbeConfig defaults() {
		return new LmdbNativeProbeConfig(true, 0.05d, 1.25d, 0.80d, 0.10d,
				500_000_000L, 500_000L, 10_000_000L, 4096, 1, 4, 10_000_000L,
				30_000L, 100L, 0.02d);
	}

	/** eta = alpha / (1 - alpha). */
	double eta() {
		// With alpha 0.05 this gives 0.05 / 0.95 ≈ 0.0526; unitFraction keeps alpha strictly below
		// 1, so the denominator stays positive.
		return alpha / (1d - alpha);
	}

	private static double unitFraction(String property, double fallback) {
		double parsed = parse(property, fallback);
		return parsed > 0d && parsed < 1d ? parsed : fallback;
	}

	private static double atLeastOne(String property, double fallback) {
		double parsed = parse(property, fallback);
		return parsed >= 1d ? parsed : fallback;
	}

	private static double nonNegative(String property, double fallback) {
		double parsed = parse(property, fallback);
		return parsed >= 0d ? parsed : fallback;
	}

	private static double parse(String property, double fallback) {
		String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			double value = Double.parseDouble(raw.strip());
			// NaN and infinite values fall back, like unparsable text.
			return Double.isFinite(value) ? value : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}

	private static long scaledPositive(String property, long fallback, long scale) {
		long value = positiveLong(property, fallback);
		// When value × scale would exceed Long.MAX_VALUE, the scaled fallback is used instead of
		// letting the product overflow.
		return value > Long.MAX_VALUE / scale ? fallback * scale : value * scale;
	}

	private static int positiveInt(String property, int fallback) {
		long value = positiveLong(property, fallback);
		// Values above Integer.MAX_VALUE fall back rather than being truncated by the cast.
		return value > Integer.MAX_VALUE ? fallback : (int) value;
	}

	private static long positiveLong(String property, long fallback) {
		String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			long value = Long.parseLong(raw.strip());
			// Zero and negative values are rejected, so every setting read through this helper is
			// at least 1.
			return value > 0L ? value : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}
}
