/*
 * Holds the adaptive-hedge tuning values as one immutable record, built either from system
 * properties or from fixed built-in values. system() reads each value through a helper that parses
 * and range-checks it, replacing anything missing, unparseable or out of range with the same value
 * defaults() uses, so both factories agree when no property is set. Durations are read in
 * microseconds or milliseconds and stored in nanoseconds.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

/** Immutable hedge controls. */
record LmdbNativeHedgeConfig(
		boolean enabled,
		boolean normalGuardEnabled,
		long launchOverheadNanos,
		double interferenceFraction,
		double evidenceWeight,
		double contentionDiscount,
		int maxConcurrentHedges,
		int maxHedgesPerQuery,
		double overshootQuarantineFactor,
		int exchangePages,
		int exchangePageRows,
		long guardMinTriggerNanos,
		double guardTriggerMargin,
		double guardUnpricedTriggerFactor,
		double guardRemainingQuantile,
		double guardBackupQuantile,
		int guardMinBackupEvidence) {

	/** Enables hedging; on unless set to {@code false}. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.adaptiveHedge.enabled";
	/** Enables the normal guard; on unless set to {@code false}. */
	static final String NORMAL_GUARD_ENABLED_PROPERTY = "rdf4j.lmdb.adaptiveHedge.normalGuard.enabled";
	/**
	 * Guard properties share this prefix and extend it with "normalGuard.".
	 */
	private static final String PREFIX = "rdf4j.lmdb.adaptiveHedge.";
	/** Prefix of the normal-guard properties. */
	private static final String GUARD_PREFIX = "rdf4j.lmdb.adaptiveHedge.normalGuard.";

	/** Reads the configuration from system properties; invalid or missing values fall back to the defaults. */
	static LmdbNativeHedgeConfig system() {
		// Each enable flag stays true for any value except a case-insensitive "false", including
		// when the property is unset. The concurrency default is one hedge per four processors,
		// with a minimum of one: eight processors give 2, three give 1.
		return new LmdbNativeHedgeConfig(
				!"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY)),
				!"false".equalsIgnoreCase(System.getProperty(NORMAL_GUARD_ENABLED_PROPERTY)),
				positiveLong(PREFIX + "launchOverheadMicros", 200L) * 1_000L,
				unitFraction(PREFIX + "interferenceFraction", .25),
				unitFraction(PREFIX + "evidenceWeight", .5),
				unitFraction(PREFIX + "contentionDiscount", .5),
				(int) positiveLong(PREFIX + "maxConcurrentHedges",
						Math.max(1L, Runtime.getRuntime().availableProcessors() / 4L)),
				(int) positiveLong(PREFIX + "maxHedgesPerQuery", 1L),
				atLeastOne(PREFIX + "overshootQuarantineFactor", 4.),
				(int) positiveLong(PREFIX + "exchangePages", 4L),
				(int) positiveLong(PREFIX + "exchangePageRows", 1024L),
				positiveLong(GUARD_PREFIX + "minTriggerMillis", 10L) * 1_000_000L,
				atLeastOne(GUARD_PREFIX + "triggerMargin", 1.25),
				atLeastOne(GUARD_PREFIX + "unpricedTriggerFactor", 8.),
				unitFraction(GUARD_PREFIX + "remainingQuantile", .75),
				unitFraction(GUARD_PREFIX + "backupQuantile", .95),
				(int) positiveLong(GUARD_PREFIX + "minBackupEvidence", 5L));
	}

	/** Built-in defaults, ignoring system properties. */
	static LmdbNativeHedgeConfig defaults() {
		// Durations are already in nanoseconds here: 200 microseconds is 200_000 and 10
		// milliseconds is 10_000_000.
		return new LmdbNativeHedgeConfig(true, true, 200_000L, .25, .5, .5,
				Math.max(1, Runtime.getRuntime().availableProcessors() / 4), 1, 4., 4, 1024,
				10_000_000L, 1.25,
				8., .75, .95, 5);
	}

	/**
	 * Only values strictly between 0 and 1 are kept, so 0.0 or 1.0 return the fallback.
	 */
	private static double unitFraction(String property, double fallback) {
		final double parsed = parse(property, fallback);
		return parsed > 0. && parsed < 1. ? parsed : fallback;
	}

	/**
	 * Values below 1, including zero and negatives, return the fallback.
	 */
	private static double atLeastOne(String property, double fallback) {
		final double parsed = parse(property, fallback);
		return parsed >= 1. ? parsed : fallback;
	}

	/**
	 * Surrounding whitespace is stripped before parsing, and NaN or infinite results count as
	 * invalid.
	 */
	private static double parse(String property, double fallback) {
		final String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			final double value = Double.parseDouble(raw.strip());
			return Double.isFinite(value) ? value : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}

	/**
	 * Zero and negative values return the fallback, as do blank or unparseable strings.
	 */
	private static long positiveLong(String property, long fallback) {
		final String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			final long value = Long.parseLong(raw.strip());
			return value > 0 ? value : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}
}
