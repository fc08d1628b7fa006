/*
 * Tracks one record cursor's owner generation and status in a single atomic long, so other threads
 * can cancel the cursor safely. The low two bits hold the status (0 closed, 1 active, 2
 * cancelled), and the higher bits hold the generation. open() moves to a fresh generation and sets
 * it active, and close() clears the status. A cancellation request only applies to the generation
 * it names, so a request left over from an earlier open() cannot cancel a later one.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Thread-safe owner-generation capability that allows external code to cancel a record cursor.
 */
@InternalUseOnly
public final class RecordCursorCancellation {
	static final long ACTIVE = 1L;
	static final long CANCELLED = 2L;
	static final long STATE_MASK = 3L;

	private static final VarHandle STATE;

	static {
		try {
			STATE = MethodHandles.lookup().findVarHandle(RecordCursorCancellation.class, "state", long.class);
		} catch (ReflectiveOperationException failure) {
			throw new ExceptionInInitializerError(failure);
		}
	}

	private volatile long state;

	/**
	 * A new request starts active at generation 0.
	 */
	public static RecordCursorCancellation active() {
		RecordCursorCancellation request = new RecordCursorCancellation();
		request.state = ACTIVE;
		return request;
	}

	/**
	 * For example, state 6 (generation 4, cancelled) becomes 9: generation 8, active.
	 */
	public void open() {
		// Generations advance in four-state strides so a reopened request never reuses a previous generation.
		state = ((state & ~STATE_MASK) + STATE_MASK + 1L) | ACTIVE;
	}

	/**
	 * Keeps the generation and clears the status, so later requests for it return false.
	 */
	public void close() {
		state &= ~STATE_MASK;
	}

	/**
	 * The compare-and-set uses the observed value, so a cancellation landing between the read and
	 * the write wins and stays cancelled.
	 */
	public void sealExhaustion() {
		long observed = state;
		if ((observed & STATE_MASK) == ACTIVE) {
			STATE.compareAndSet(this, observed, observed & ~STATE_MASK);
		}
	}

	public boolean isClosed() {
		return (state & STATE_MASK) == 0L;
	}

	public boolean isCancelled() {
		return (state & STATE_MASK) == CANCELLED;
	}

	public long generation() {
		return state & ~STATE_MASK;
	}

	boolean isActive(long generation) {
		return state == (generation | ACTIVE);
	}

	public boolean request() {
		return request(generation());
	}

	/**
	 * Requests cancellation only while {@code generation} is the current owner generation.
	 */
	public boolean request(long generation) {
		return request(this, STATE, state, generation);
	}

	/**
	 * For example, observed 9 with generation 8 moves to 10. If that compare-and-set loses, the
	 * result is still true when another thread has already cancelled the same generation. A closed
	 * status or a different generation gives false.
	 */
	static boolean request(Object owner, VarHandle stateHandle, long observed, long generation) {
		if ((observed & ~STATE_MASK) != generation) {
			return false;
		}
		return switch ((int) (observed & STATE_MASK)) {
		case (int) ACTIVE ->
				stateHandle.compareAndSet(owner, observed, generation | CANCELLED)
						|| ((long) stateHandle.getVolatile(owner)) == (generation | CANCELLED);
		case (int) CANCELLED -> true;
		default -> false;
		};
	}

	/**
	 * A cancelled request goes to the query source first; any nested cursor is checkpointed
	 * afterwards either way.
	 */
	public void checkpoint(NativeLmdbQuerySource.CursorCancellation nestedCursor) {
		if (isCancelled()) {
			NativeLmdbQuerySource.checkpointRecordCancellation(nestedCursor);
		}
		if (nestedCursor != null) {
			nestedCursor.checkpoint();
		}
	}
}
