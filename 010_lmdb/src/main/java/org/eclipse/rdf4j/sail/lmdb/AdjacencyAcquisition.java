/*
 * Wraps the outcome of acquiring adjacency data for one snapshot revision. The exact form holds a
 * retained state and the reader's pending entries, and the fallback form holds only a fallback
 * reason. Closing releases the retained state at most once.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A snapshot-bound acquisition: a retained index state plus the pending entries the reader adds, or a fallback (no
 * state) carrying the reason why exact adjacency could not be served.
 */
final class AdjacencyAcquisition<B, O> implements AutoCloseable {

	private final long snapshotRevision;
	private final AdjacencyState<B, O> state;
	private final List<Object> pending;
	private final LmdbAdjacencyMetrics.FallbackReason reason;

	/**
	 * Guards close so that repeated or concurrent calls release the state only once.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	private AdjacencyAcquisition(long snapshotRevision, AdjacencyState<B, O> state, List<Object> pending,
			LmdbAdjacencyMetrics.FallbackReason reason) {
		this.snapshotRevision = snapshotRevision;
		this.state = state;
		this.pending = pending;
		this.reason = reason;
	}

	static <B, O> AdjacencyAcquisition<B, O> exact(long snapshotRevision, AdjacencyState<B, O> state,
			List<Object> pending) {
		// List.copyOf makes an unmodifiable copy, so later changes to the caller's list are not
		// seen. It throws NullPointerException on a null list or null element.
		return new AdjacencyAcquisition<>(snapshotRevision, state, List.copyOf(pending), null);
	}

	static <B, O> AdjacencyAcquisition<B, O> fallback(long snapshotRevision,
			LmdbAdjacencyMetrics.FallbackReason reason) {
		// The state is null here, so exact() returns false and close() does nothing.
		return new AdjacencyAcquisition<>(snapshotRevision, null, List.of(), reason);
	}

	long snapshotRevision() {
		return snapshotRevision;
	}

	boolean exact() {
		return state != null;
	}

	AdjacencyState<B, O> state() {
		return state;
	}

	List<Object> pending() {
		return pending;
	}

	LmdbAdjacencyMetrics.FallbackReason reason() {
		return reason;
	}

	@Override
	public void close() {
		// Only the caller whose compareAndSet flips false to true reaches release().
		if (state != null && closed.compareAndSet(false, true)) {
			state.release();
		}
	}
}
