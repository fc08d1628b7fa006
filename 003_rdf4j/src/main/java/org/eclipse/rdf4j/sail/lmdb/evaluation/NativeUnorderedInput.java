/*
 * Holds the state of one unordered native input, which is either a row cursor or a batch cursor
 * with its NativeBatch. It also tracks an optional factorized attempt and the scalar-filter
 * attempt taken from the RowState. advance and fill pull through the RowState and time each pull
 * when an observation is set. On any error they fail the scalar-filter attempt before rethrowing.
 * close runs once and releases the cursors, then runs the acceptance guard and commits an engaged
 * factorized attempt. Finally it accepts or fails the scalar-filter attempt and restores the row's
 * parent attempt.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Unordered native input state: its cursors, batch and speculative attempts. */
@Experimental
final class NativeUnorderedInput implements AutoCloseable {
	final RowState row;
	RowCursor cursor;
	BatchCursor batchCursor;
	NativeBatch batch;
	LmdbNativeFactorizedRows factorizedAttempt;
	LmdbNativeAttemptMetrics factorizedAttemptMetrics;
	NativeScalarFilterAttempt scalarFilterAttempt;
	/**
	 * Set by acceptScalarFilterAttempt; close runs the acceptance guard, accepts the attempt and
	 * reports completion only when this is true.
	 */
	boolean selectedInputAccepted;
	boolean materializedRowsClaimed;
	boolean closed;
	boolean exhausted;
	java.lang.Runnable scalarFilterAcceptanceGuard;

	enum DedupMode {HASH, HANDLED, ORDERED}

	DedupMode dedupMode = DedupMode.HASH;
	private LmdbNativeCostObservation observation;

	/**
	 * Captures the row's current attempt and guard so close can later tell whether this input's
	 * attempt is still the row's active one.
	 */
	private NativeUnorderedInput(RowState row) {
		this.row = row;
		scalarFilterAttempt = row.scalarFilterAttempt;
		scalarFilterAcceptanceGuard = row.scalarFilterAcceptanceGuard;
	}

	static NativeUnorderedInput rows(RowState row, RowCursor cursor) {
		NativeUnorderedInput input = new NativeUnorderedInput(row);
		input.cursor = cursor;
		return input;
	}

	static NativeUnorderedInput batch(RowState row, BatchCursor cursor, int batchSize) {
		NativeUnorderedInput input = new NativeUnorderedInput(row);
		input.batchCursor = cursor;
		// The batch width matches the row's slot count.
		input.batch = new NativeBatch(row.slots.length, batchSize);
		return input;
	}

	static NativeUnorderedInput factorized(
			RowState row,
			RowCursor cursor,
			LmdbNativeFactorizedRows factorizedAttempt,
			LmdbNativeAttemptMetrics attemptMetrics) {
		NativeUnorderedInput input = rows(row, cursor);
		input.factorizedAttempt = factorizedAttempt;
		input.factorizedAttemptMetrics = attemptMetrics;
		return input;
	}

	/**
	 * The rows can be claimed only once; a second call throws.
	 */
	RowCursor materializedRows() {
		if (materializedRowsClaimed) {
			throw new IllegalStateException("unordered input rows already claimed");
		}
		materializedRowsClaimed = true;
		return new MaterializedUnorderedRowCursor(this);
	}

	void acceptScalarFilterAttempt() {
		selectedInputAccepted = true;
	}

	void guardScalarFilterAcceptance(java.lang.Runnable guard) {
		scalarFilterAcceptanceGuard = guard;
	}

	void failScalarFilterAttempt(Throwable failure, boolean retainPrimaryFailure) {
		if (scalarFilterAttempt != null) {
			scalarFilterAttempt.fail(failure, retainPrimaryFailure);
		}
	}

	void observe(LmdbNativeCostObservation observation) {
		this.observation = observation;
	}

	boolean advance() throws java.io.IOException {
		LmdbNativeCostObservation active = observation;
		try {
			if (active == null) {
				return row.advance(cursor);
			}
			long start = active.beginPull();
			boolean advanced = row.advance(cursor);
			active.endPull(start);
			return advanced;
		} catch (java.io.IOException | RuntimeException | Error failure) {
			if (active != null) {
				active.failed();
			}
			failScalarFilterAttempt(failure, false);
			throw failure;
		}
	}

	int fill() throws java.io.IOException {
		LmdbNativeCostObservation active = observation;
		try {
			if (active == null) {
				return row.fill(batchCursor, batch);
			}
			long start = active.beginPull();
			int rows = row.fill(batchCursor, batch);
			active.endPull(start);
			return rows;
		} catch (java.io.IOException | RuntimeException | Error failure) {
			if (active != null) {
				active.failed();
			}
			failScalarFilterAttempt(failure, false);
			throw failure;
		}
	}

	void markExhausted() {
		exhausted = true;
	}

	/**
	 * Commits only once engagement was recorded; clearing the fields first makes any later call a
	 * no-op.
	 */
	void commitFactorizedAttemptIfEngaged() {
		LmdbNativeFactorizedRows attempt = factorizedAttempt;
		if (attempt == null || !attempt.engagementRecorded) {
			return;
		}
		LmdbNativeAttemptMetrics attemptMetrics = factorizedAttemptMetrics;
		factorizedAttempt = null;
		factorizedAttemptMetrics = null;
		attemptMetrics.commitToParent();
	}

	@Override
	public void close() {
		close(exhausted);
	}

	void close(boolean completed) {
		// The closed flag turns repeated calls into no-ops; failures from each cursor are chained
		// through closeResource instead of stopping the sequence.
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		failure = KernelRuntime.closeResource(batchCursor, failure);
		batchCursor = null;
		failure = KernelRuntime.closeResource(cursor, failure);
		cursor = null;
		boolean inputClosed = failure == null;
		// The acceptance guard runs only after both cursors closed cleanly, and its exception is
		// folded into the close failure.
		if (failure == null && selectedInputAccepted && scalarFilterAcceptanceGuard != null) {
			try {
				scalarFilterAcceptanceGuard.run();
			} catch (RuntimeException | Error acceptanceFailure) {
				failure = KernelRuntime.closeResource(() -> {
					throw acceptanceFailure;
				}, failure);
			}
		}
		if (failure == null) {
			try {
				commitFactorizedAttemptIfEngaged();
			} catch (RuntimeException | Error commitFailure) {
				failure = KernelRuntime.closeResource(() -> {
					throw commitFailure;
				}, failure);
			}
		}
		batch = null;
		// Any close failure fails the attempt while retaining an earlier primary failure;
		// otherwise an accepted input accepts its attempt.
		if (failure != null) {
			failScalarFilterAttempt(failure, true);
		} else if (selectedInputAccepted && scalarFilterAttempt != null) {
			scalarFilterAttempt.accept();
		}
		// Completion is reported only for a clean close of an exhausted or explicitly completed
		// input that was accepted.
		if (failure == null && completed && selectedInputAccepted && observation != null) {
			observation.completed();
		}
		// Restore the row's parent attempt if this input's attempt is still the active one.
		if (scalarFilterAttempt != null && row.scalarFilterAttempt == scalarFilterAttempt) {
			row.scalarFilterAttempt = scalarFilterAttempt.parent();
		}
		// Cleanup above always finishes before the collected failure is rethrown.
		KernelRuntime.rethrowCloseFailure(failure);
	}
}
