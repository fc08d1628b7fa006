package org.eclipse.rdf4j.http.client;

import java.util.Objects;

/**
 * Thread-local id of the explain request that the current thread serves, for the query logging context.
 */
public final class QueryExplanationRequestContext {

	private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

	private QueryExplanationRequestContext() {
	}

	/**
	 * Sets the trimmed id until the returned activation is closed, which restores the previous id.
	 */
	public static QueryRequestContext.Activation activate(String explainRequestId) {
		String normalized = Objects.requireNonNull(explainRequestId, "Explain request id was null").trim();
		if (normalized.isEmpty()) {
			throw new IllegalArgumentException("Explain request id was blank");
		}
		String previous = CURRENT.get();
		CURRENT.set(normalized);
		return () -> {
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	public static String getExplainRequestId() {
		return CURRENT.get();
	}
}
