/*
 * Keeps one query request id per thread: activate trims, validates and installs an id, and closing
 * its activation puts back whichever id was active before, so nested activations should close
 * innermost first.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;

/**
 * Thread-local HTTP request context for client-side query tracking.
 */
public final class QueryRequestContext {

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();

	private QueryRequestContext() {
	}

	public static Activation activate(String queryRequestId) {
		// A null id throws, and an id of only whitespace trims to empty and is rejected below.
		String normalizedQueryRequestId = Objects.requireNonNull(queryRequestId, "Query request id was null").trim();
		if (normalizedQueryRequestId.isEmpty()) {
			throw new IllegalArgumentException("Query request id was blank");
		}
		State previous = CURRENT.get();
		State next = new State(normalizedQueryRequestId);
		CURRENT.set(next);
		return () -> {
			State current = CURRENT.get();
			// A repeated close, or one made while a nested activation is still installed, changes
			// nothing.
			if (current != next) {
				return;
			}
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		};
	}

	public static String getQueryRequestId() {
		State state = CURRENT.get();
		// Returns null when no activation is open on this thread.
		return state == null ? null : state.queryRequestId;
	}

	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	private static final class State {
		private final String queryRequestId;

		private State(String queryRequestId) {
			this.queryRequestId = queryRequestId;
		}
	}
}
