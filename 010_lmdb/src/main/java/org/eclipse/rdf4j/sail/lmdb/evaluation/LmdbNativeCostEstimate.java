package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

/**
 * Immutable LMDB-native physical estimate.
 *
 * @param variantKey physical-shape key of this estimate
 * @param startup bounds consumed before the first meaningful output primitive
 * @param total bounds consumed before the commanded output scope is complete
 * @param estimatedOutputRows estimated produced result rows under the current bindings
 * @param structuralUncertainty multiplicative uncertainty imported from existing structural evidence
 * @param workEvidence evidence of the concrete work behind [startup,total]
 */
record LmdbNativeCostEstimate(LmdbNativePhysicalVariantKey variantKey, LmdbNativeCostVector startup,
		LmdbNativeCostVector total, double estimatedOutputRows, double structuralUncertainty,
		NativePhysicalWorkEvidence workEvidence) {

	/**
	 * Without explicit evidence, the estimate is treated as backed by complete work evidence.
	 */
	LmdbNativeCostEstimate(LmdbNativePhysicalVariantKey variantKey, LmdbNativeCostVector startup,
			LmdbNativeCostVector total, double estimatedOutputRows, double structuralUncertainty) {
		this(variantKey, startup, total, estimatedOutputRows, structuralUncertainty,
				NativePhysicalWorkEvidence.complete());
	}

	LmdbNativeCostEstimate {
		Objects.requireNonNull(variantKey, "variantKey");
		Objects.requireNonNull(startup, "startup");
		Objects.requireNonNull(total, "total");
		Objects.requireNonNull(workEvidence, "workEvidence");
		if (!Double.isFinite(estimatedOutputRows) || estimatedOutputRows < 0d) {
			throw new IllegalArgumentException(
					"estimatedOutputRows must be finite and non-negative: " + estimatedOutputRows);
		}
		if (!Double.isFinite(structuralUncertainty) || structuralUncertainty < 0d) {
			throw new IllegalArgumentException(
					"structuralUncertainty must be finite and non-negative: " + structuralUncertainty);
		}
		// Startup is part of total, so for every feature each of low, expected and high must not
		// exceed the matching total value.
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			if (startup.low(feature) > total.low(feature) || startup.expected(feature) > total.expected(feature)
					|| startup.high(feature) > total.high(feature)) {
				throw new IllegalArgumentException("startup exceeds total for " + feature);
			}
		}
	}

	/**
	 * Startup is kept whole because it is paid before any output. Only total, the output rows and
	 * the evidence scale with the fraction. For example, 0.25 of 1000 rows gives 250.
	 */
	LmdbNativeCostEstimate forConsumption(double consumedOutputFraction) {
		return new LmdbNativeCostEstimate(
				variantKey.withConsumptionFraction(consumedOutputFraction),
				startup, LmdbNativeCostVector.consumed(startup, total, consumedOutputFraction),
				estimatedOutputRows * consumedOutputFraction, structuralUncertainty,
				workEvidence.forConsumption());
	}

	LmdbNativeCostEstimate withWorkEvidence(NativePhysicalWorkEvidence evidence) {
		Objects.requireNonNull(evidence);
		// If the current evidence is incomplete, its missing proof is carried into the
		// replacement. A later call therefore cannot turn incomplete evidence back into complete
		// evidence.
		var conserved = workEvidence.isComplete() ?
				evidence :
				evidence.withMissingProof(workEvidence.missingProof());
		return new LmdbNativeCostEstimate(variantKey, startup, total, estimatedOutputRows, structuralUncertainty,
				conserved);
	}

	LmdbNativeCostEstimate withVariantKey(LmdbNativePhysicalVariantKey key) {
		return new LmdbNativeCostEstimate(key, startup, total, estimatedOutputRows, structuralUncertainty,
				workEvidence);
	}

	/**
	 * The feature whose expected total is largest, excluding the fixed OPEN and WORKER_START costs; {@code null} if
	 * no other feature has a positive expected total.
	 */
	LmdbNativeCostVector.Feature dominantRowFeature() {
		LmdbNativeCostVector.Feature dominant = null;
		// Because best starts at 0, only a positive total can win. On ties the feature earlier in
		// enum order is kept.
		double best = 0d;
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			if (feature == LmdbNativeCostVector.Feature.OPEN
					|| feature == LmdbNativeCostVector.Feature.WORKER_START) {
				continue;
			}
			double value = total.expected(feature);
			if (value > best) {
				best = value;
				dominant = feature;
			}
		}
		return dominant;
	}
}
