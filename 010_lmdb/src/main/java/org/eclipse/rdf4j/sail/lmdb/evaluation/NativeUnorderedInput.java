/*
 * Wraps one single-use input for a native operator, either a row cursor or a batch cursor with its
 * buffer. Alongside it sits the bookkeeping that must be settled at close: a scalar-filter
 * attempt, a factorized-rows attempt, an adaptive strategy selection and a calibration sample.
 * Callers read through advance or fill, mark acceptance and exhaustion, then close. close releases
 * the cursors first, and it reports success, commits attempts or records calibration only when
 * every earlier step succeeded.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Order-insensitive input consumed once by a native operator. */
@Experimental
final class NativeUnorderedInput implements AutoCloseable {
	final RowState row;
	RowCursor cursor;
	BatchCursor batchCursor;
	NativeBatch batch;
	LmdbNativeFactorizedRows factorizedAttempt;
	LmdbNativeAttemptMetrics factorizedAttemptMetrics;
	NativeScalarFilterAttempt scalarFilterAttempt;
	boolean selectedInputAccepted;
	boolean materializedRowsClaimed;
	boolean closed;
	boolean exhausted;
	Runnable scalarFilterAcceptanceGuard;
	/**
	 * NaN means no early-close expectation was set, in which case close reports exhaustion
	 * instead.
	 */
	double expectedEarlyCloseRows = Double.NaN;

	enum DedupMode { HASH, HANDLED, ORDERED }

	DedupMode dedupMode = DedupMode.HASH;
	String calibrationTag;
	double calibrationWork = Double.NaN;
	long calibrationStartedNanos;
	LmdbNativeStrategySelection<NativeUnorderedInput> adaptiveSelection;

	/**
	 * The row's current scalar-filter attempt and guard are captured here so close can later
	 * restore the row's attempt to its parent.
	 */
	private NativeUnorderedInput(RowState row) {
		this.row = row;
		this.scalarFilterAttempt = row.scalarFilterAttempt;
		this.scalarFilterAcceptanceGuard = row.scalarFilterAcceptanceGuard;
	}

	static NativeUnorderedInput rows(RowState row, RowCursor cursor) {
		NativeUnorderedInput input = new NativeUnorderedInput(row);
		input.cursor = cursor;
		return input;
	}

	static NativeUnorderedInput batch(RowState row, BatchCursor cursor, int capacity) {
		NativeUnorderedInput input = new NativeUnorderedInput(row);
		input.batchCursor = cursor;
		// The batch has one column per row slot and the requested capacity.
		input.batch = new NativeBatch(row.slots.length, capacity);
		return input;
	}

	static NativeUnorderedInput factorized(RowState row, RowCursor cursor,
			LmdbNativeFactorizedRows factorized, LmdbNativeAttemptMetrics metrics) {
		NativeUnorderedInput input = rows(row, cursor);
		input.factorizedAttempt = factorized;
		input.factorizedAttemptMetrics = metrics;
		return input;
	}

	RowCursor materializedRows() {
		// Rows may be handed out only once, so a second call throws rather than letting the input
		// be consumed twice.
		if (materializedRowsClaimed) {
			throw new IllegalStateException("unordered input rows already claimed");
		}
		materializedRowsClaimed = true;
		return new MaterializedUnorderedRowCursor(this);
	}

	void calibrateOnClose(String tag, double predictedWork, long startedNanos) {
		calibrationTag = tag;
		calibrationWork = predictedWork;
		calibrationStartedNanos = startedNanos;
	}

	void observeOnClose(LmdbNativeStrategySelection<NativeUnorderedInput> selection) {
		if (adaptiveSelection != null) {
			throw new IllegalStateException("adaptive observation already attached");
		}
		adaptiveSelection = selection;
		// Attaching a selection also counts as accepting the input, which close requires before it
		// runs the acceptance guard or reports success.
		acceptScalarFilterAttempt();
	}

	void acceptScalarFilterAttempt() {
		selectedInputAccepted = true;
	}

	void guardScalarFilterAcceptance(Runnable guard) {
		scalarFilterAcceptanceGuard = guard;
	}

	void failScalarFilterAttempt(Throwable failure, boolean propagate) {
		if (scalarFilterAttempt != null) {
			scalarFilterAttempt.fail(failure, propagate);
		}
	}

	boolean advance() throws IOException {
		try {
			return row.advance(cursor);
		} catch (IOException | RuntimeException | Error failure) {
			failScalarFilterAttempt(failure, false);
			throw failure;
		}
	}

	int fill() throws IOException {
		try {
			return row.fill(batchCursor, batch);
		} catch (IOException | RuntimeException | Error failure) {
			failScalarFilterAttempt(failure, false);
			throw failure;
		}
	}

	void firstOutput() {
		LmdbNativeStrategySelection<NativeUnorderedInput> selection = adaptiveSelection;
		// Marks the first output and counts one produced row, but only when a selection with an
		// observation is attached.
		if (selection != null && selection.observation() != null) {
			LmdbNativeCostObservation observation = selection.observation();
			observation.firstOutput();
			observation.addProducedRow();
		}
	}

	void expectedEarlyCloseAfterRows(double rows) {
		expectedEarlyCloseRows = rows;
	}

	void markExhausted() {
		exhausted = true;
	}

	void commitFactorizedAttemptIfEngaged() {
		LmdbNativeFactorizedRows factorized = factorizedAttempt;
		// Nothing is committed unless the factorized rows recorded engagement. The fields are
		// cleared before commitToParent, so a repeated call finds no attempt and cannot commit
		// twice.
		if (factorized == null || !factorized.engagementRecorded) {
			return;
		}
		LmdbNativeAttemptMetrics metrics = factorizedAttemptMetrics;
		factorizedAttempt = null;
		factorizedAttemptMetrics = null;
		metrics.commitToParent();
	}

	@Override
	public void close() {
		close(exhausted);
	}

	void close(boolean completed) {
		// A second close returns at once. Cursor failures are threaded through closeResource,
		// batch cursor first, and producerCleanupSucceeded remembers whether cleanup itself
		// succeeded before later steps add failures.
		if (closed) {
			return;
		}
		closed = true;
		LmdbNativeStrategySelection<NativeUnorderedInput> selection = adaptiveSelection;
		adaptiveSelection = null;
		Throwable failure = KernelRuntime.closeResource(batchCursor, null);
		batchCursor = null;
		failure = KernelRuntime.closeResource(cursor, failure);
		cursor = null;
		boolean producerCleanupSucceeded = failure == null;
		// The acceptance guard runs only when cleanup succeeded and the input was accepted. A
		// throw is folded into the accumulated failure by closing a resource that rethrows it.
		if (failure == null && selectedInputAccepted && scalarFilterAcceptanceGuard != null) {
			try {
				scalarFilterAcceptanceGuard.run();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		if (failure == null) {
			try {
				commitFactorizedAttemptIfEngaged();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// Success is reported only for accepted input with no failure so far. An early-close
		// expectation takes precedence over exhaustion, so after expectedEarlyCloseAfterRows(10)
		// that is reported instead of exhausted() even on a completed run.
		if (selection != null && failure == null && producerCleanupSucceeded && selectedInputAccepted) {
			try {
				if (!Double.isNaN(expectedEarlyCloseRows)) {
					LmdbNativeCostObservation observation = selection.observation();
					if (observation != null) {
						observation.expectedEarlyCloseAfterRows(expectedEarlyCloseRows);
					}
				} else if (completed) {
					selection.exhausted();
				}
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// selection.failed is called once: before closing if a failure already exists, or after
		// closing only if the close itself introduced the failure.
		if (selection != null && failure != null) {
			selection.failed(failure);
		}
		boolean failedBeforeSelectionClose = failure != null;
		failure = KernelRuntime.closeResource(selection, failure);
		boolean selectionCloseSucceeded = failure == null;
		if (selection != null && !selectionCloseSucceeded && !failedBeforeSelectionClose) {
			selection.failed(failure);
		}
		batch = null;
		// Any failure fails the scalar-filter attempt with propagation, and otherwise an accepted
		// input accepts it.
		if (failure != null) {
			failScalarFilterAttempt(failure, true);
		} else if (selectedInputAccepted && scalarFilterAttempt != null) {
			scalarFilterAttempt.accept();
		}
		// The row's attempt is reset to the parent only if it still points at this input's
		// attempt, so a newer attempt installed on the row stays in place.
		if (scalarFilterAttempt != null && row.scalarFilterAttempt == scalarFilterAttempt) {
			row.scalarFilterAttempt = scalarFilterAttempt.parent();
		}
		if (calibrationTag != null) {
			// A calibration sample needs a completed close with no failure at any step, and the
			// tag is cleared either way.
			if (completed && failure == null && producerCleanupSucceeded && selectionCloseSucceeded) {
				LmdbNativeCostCalibration.record(
						calibrationTag, calibrationWork, System.nanoTime() - calibrationStartedNanos);
			}
			calibrationTag = null;
		}
		KernelRuntime.rethrowCloseFailure(failure);
	}
}
