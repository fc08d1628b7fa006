/*
 * Holds a strategy's admission result: a non-empty list of candidate variants, or an empty list
 * with the reason for declining, which the compact constructor enforces.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;
import java.util.Objects;

/**
 * The admission decision of a native strategy: its candidate variants, or the reason it declined.
 */
record LmdbNativeAdmission<T>(List<LmdbNativeCandidate<T>> candidates, String declineReason) {

	LmdbNativeAdmission {
		// A null list becomes empty, and the copy is unmodifiable and rejects null elements.
		candidates = candidates == null ? List.of() : List.copyOf(candidates);
		if (candidates.isEmpty() && declineReason == null) {
			throw new IllegalArgumentException("a declined strategy must state its reason");
		}
	}

	static <T> LmdbNativeAdmission<T> of(LmdbNativeCandidate<T> candidate) {
		return new LmdbNativeAdmission<>(List.of(Objects.requireNonNull(candidate, "candidate")), null);
	}

	static <T> LmdbNativeAdmission<T> of(List<LmdbNativeCandidate<T>> candidates) {
		// An empty list declines automatically with a fixed reason.
		return new LmdbNativeAdmission<>(candidates, candidates.isEmpty() ? "No variant applies" : null);
	}

	static <T> LmdbNativeAdmission<T> declined(String reason) {
		return new LmdbNativeAdmission<>(List.of(), Objects.requireNonNull(reason, "reason"));
	}

	boolean admitted() {
		return !candidates.isEmpty();
	}
}
