/*
 * Reads eighteen tuning values for the posterior cost model from JVM system properties. Each value
 * falls back to a built-in default when its property is absent, blank, unparsable or out of range.
 * defaults() returns the same numbers without reading any property. varianceFloor and
 * priorVariance pick the exact, family or global value according to the store level passed in.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * System-property configuration for the native posterior model. All keys are under
 * {@code rdf4j.lmdb.costModel.}.
 */
record LmdbNativePosteriorConfig(double noiseFloorLog, double noiseInitialLog, double varianceFloorExact,
		double varianceFloorFamily, double varianceFloorGlobal, double priorVarianceExact, double priorVarianceFamily,
		double priorVarianceGlobal, double huberSigmas, long decayHalfLifeMillis, double displacementLogGamma,
		double displacementLogGammaOrderLosing, long cooldownTtlMillis, double changeDetectorDelta,
		double changeDetectorLambda, long persistStaleHalfLifeMillis, double persistKappa,
		double persistPrecisionCap) {
	private static final String PREFIX = "rdf4j.lmdb.costModel.";

	/**
	 * Reads the properties again on every call, so a changed property affects only configurations
	 * created afterwards.
	 */
	static LmdbNativePosteriorConfig system() {
		return new LmdbNativePosteriorConfig(
				positive(PREFIX + "noiseFloorLog", 0.05),
				positive(PREFIX + "noiseInitialLog", 0.09),
				positive(PREFIX + "varianceFloor.exact", 0.02),
				positive(PREFIX + "varianceFloor.family", 0.01),
				positive(PREFIX + "varianceFloor.global", 0.005),
				positive(PREFIX + "priorVariance.exact", 1.0),
				positive(PREFIX + "priorVariance.family", 0.5),
				positive(PREFIX + "priorVariance.global", 0.25),
				positive(PREFIX + "huberSigmas", 3.0),
				positiveLong(PREFIX + "decayHalfLifeMillis", 600_000L),
				positive(PREFIX + "displacementLogGamma", 0.10),
				positive(PREFIX + "displacementLogGammaOrderLosing", 0.35),
				positiveLong(PREFIX + "cooldownTtlMillis", 300_000L),
				positive(PREFIX + "changeDetector.delta", 0.25),
				positive(PREFIX + "changeDetector.lambda", 25.0),
				positiveLong(PREFIX + "persist.staleHalfLifeMillis", 86_400_000L),
				unitInterval(PREFIX + "persist.kappa", 0.8),
				positive(PREFIX + "persist.precisionCap", 400.0));
	}

	/** Fixed defaults, independent of system properties. */
	static LmdbNativePosteriorConfig defaults() {
		// These literals match the fallbacks in system() one for one and must be changed together
		// with them.
		return new LmdbNativePosteriorConfig(
				0.05, 0.09,
				0.02, 0.01, 0.005,
				1.0, 0.5, 0.25,
				3.0,
				600_000L, 0.10, 0.35, 300_000L,
				0.25, 25.0,
				86_400_000L, 0.8, 400.0);
	}

	/**
	 * Any level other than EXACT or FAMILY gets the global value. A null level throws
	 * NullPointerException from the switch.
	 */
	double varianceFloor(LmdbNativeCostPosteriorStore.Level level) {
		switch (level) {
		case EXACT:
			return varianceFloorExact;
		case FAMILY:
			return varianceFloorFamily;
		default:
			return varianceFloorGlobal;
		}
	}

	double priorVariance(LmdbNativeCostPosteriorStore.Level level) {
		switch (level) {
		case EXACT:
			return priorVarianceExact;
		case FAMILY:
			return priorVarianceFamily;
		default:
			return priorVarianceGlobal;
		}
	}

	/**
	 * Accepts only finite values greater than zero, so "0", "-1", "NaN" and "Infinity" all yield
	 * the fallback, while " 0.2 " parses as 0.2.
	 */
	private static double positive(String property, double fallback) {
		String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			double parsed = Double.parseDouble(raw.strip());
			return (parsed > 0d && Double.isFinite(parsed)) ? parsed : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}

	/**
	 * Narrows the positive check to (0,1], so "1.5" falls back to the default instead of being
	 * clamped.
	 */
	private static double unitInterval(String property, double fallback) {
		double parsed = positive(property, fallback);
		return parsed <= 1d ? parsed : fallback;
	}

	/**
	 * Accepts decimal integers only, so "1.5e3" and values past the long range both fail to parse
	 * and return the fallback.
	 */
	private static long positiveLong(String property, long fallback) {
		String raw = System.getProperty(property);
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		try {
			long parsed = Long.parseLong(raw.strip());
			return parsed > 0L ? parsed : fallback;
		} catch (NumberFormatException invalid) {
			return fallback;
		}
	}
}
