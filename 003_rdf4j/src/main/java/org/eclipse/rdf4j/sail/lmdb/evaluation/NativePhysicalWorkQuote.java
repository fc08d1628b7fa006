/*
 * Pairs a cost quote with the evidence behind it. The full factory checks that output rows are
 * finite and non-negative, and that startup does not exceed total at the low, expected and high
 * bound of every feature. It then builds the quote from startup plus total minus startup.
 * Replacing the evidence later keeps any missing proof already recorded.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

record NativePhysicalWorkQuote(LmdbNativeCostQuote quote, NativePhysicalWorkEvidence workEvidence) {
	NativePhysicalWorkQuote {
		Objects.requireNonNull(quote, "quote");
		Objects.requireNonNull(workEvidence, "workEvidence");
	}

	static NativePhysicalWorkQuote of(final LmdbNativeCostVector startup, final LmdbNativeCostVector total,
			final double outputRows, final NativePhysicalWorkEvidence evidence) {
		Objects.requireNonNull(startup, "startup");
		Objects.requireNonNull(total, "total");
		if (!Double.isFinite(outputRows) || outputRows < 0.0) {
			throw new IllegalArgumentException("outputRows must be finite and non-negative: " + outputRows);
		}
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			if (startup.low(feature) > total.low(feature)
					|| startup.expected(feature) > total.expected(feature)
					|| startup.high(feature) > total.high(feature)) {
				throw new IllegalArgumentException("startup exceeds total for " + feature);
			}
		}
		return new NativePhysicalWorkQuote(new LmdbNativeCostQuote(startup,
				LmdbNativeCostQuote.remainder(total, startup), outputRows, false, false), evidence);
	}

	/**
	 * Defaults the evidence to complete.
	 */
	static NativePhysicalWorkQuote of(final LmdbNativeCostVector startup, final LmdbNativeCostVector total,
			final double outputRows) {
		return of(startup, total, outputRows, NativePhysicalWorkEvidence.complete());
	}

	LmdbNativeCostVector startup() {
		return quote.startup();
	}

	LmdbNativeCostVector total() {
		return quote.total();
	}

	double outputRows() {
		return quote.outputRows();
	}

	/**
	 * Complete current evidence is simply replaced. Otherwise the new evidence takes on the
	 * current missing proof, so a gap is never dropped.
	 */
	NativePhysicalWorkQuote withWorkEvidence(final NativePhysicalWorkEvidence evidence) {
		Objects.requireNonNull(evidence);
		return new NativePhysicalWorkQuote(quote, workEvidence.isComplete() ? evidence
				: evidence.withMissingProof(workEvidence.missingProof()));
	}
}
