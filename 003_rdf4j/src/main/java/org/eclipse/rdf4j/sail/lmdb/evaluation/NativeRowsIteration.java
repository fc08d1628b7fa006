/*
 * Streams binding sets from a native LMDB row step: the input is opened on the first `hasNext`,
 * then rows are pulled one at a time or from batches, with DISTINCT, OFFSET and LIMIT applied as
 * they arrive. `hasNext` fills a one-element lookahead in `next` and `next()` hands it out. When
 * input runs dry or fails, `finish` marks the iteration closed, closes the input, records metrics
 * and drops its references, so later calls return false. Cancellation is cooperative: `close` and
 * `requestCancellation` signal a shared token, and checks between steps decide whether a stop is
 * an error or a quiet end. Rows from a factorized cursor carry a multiplicity, replayed from
 * `repeated` without touching the input.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class NativeRowsIteration implements CloseableIteration<BindingSet>, CooperativeCancellation {
	NativeRowsStep step;
	final NativeLmdbQuerySource source;
	final NativeCancellationToken cancellation;
	final NativeExecutionPhaseEvent.InputOwner inputPhases;
	BindingSet base;
	NativeOrderedDistinctTracker distinctRows;
	NativeTupleDistinctPlan distinctPlan;
	/**
	 * Rows still to skip; a negative step offset is clamped to zero in the constructor.
	 */
	long remainingOffset;
	/**
	 * Rows still allowed; a negative step limit becomes Long.MAX_VALUE, meaning unbounded, and
	 * reaching zero ends the stream.
	 */
	long remainingLimit;
	/**
	 * Extra copies of `repeated` still owed from a factorized row; offset has already been applied
	 * to them.
	 */
	long remainingMultiplicity;

	/**
	 * These flags are volatile because `close` and `requestCancellation` write them without
	 * holding the iteration's lock.
	 */
	volatile boolean closed;
	volatile boolean ownerCloseRequested;
	volatile boolean explicitCancellationRequested;
	boolean initialized;
	boolean distinctHandledByCursor;
	RowState row;
	AggContext values;
	NativeUnorderedInput unorderedInput;
	RowCursor cursor;
	BatchCursor batchCursor;
	NativeBatch batch;
	int batchIndex;
	/**
	 * One-row lookahead filled by `hasNext` and cleared by `next()`.
	 */
	BindingSet next;
	BindingSet repeated;

	NativeRowsIteration(NativeRowsStep step, NativeLmdbQuerySource source, BindingSet base) {
		this.step = step;
		this.source = source;
		this.base = base;
		this.cancellation = NativeCancellationToken.forSource(source);
		this.inputPhases = NativeExecutionPhaseEvent.inputOwner(cancellation);
		this.remainingOffset = Math.max(0L, step.offset);
		this.remainingLimit = step.limit < 0L ? Long.MAX_VALUE : step.limit;

	}

	@Override
	public synchronized boolean hasNext() {
		if (closed) {
			return false;
		}
		// A row already buffered is still reported even if cancellation arrived meanwhile; the
		// cancellation only marks the scalar filter attempt as failed.
		if (next != null) {
			Throwable cancellation = cancellationFailure();
			if (cancellation != null) {
				failScalarFilterAttempt(cancellation);
			}
			return true;
		}
		// The pull runs inside an input-phase scope that try-with-resources closes on every exit
		// path, including the exceptions below.
		try (NativeExecutionPhaseEvent.InputScope inputScope = inputPhases.enter()) {
			next = getNextElement();
			if (next == null) {
				Throwable cancellation = cancellationFailure();
				if (cancellation != null) {
					failScalarFilterAttempt(cancellation);
				}
				// Completion is claimed only for natural exhaustion: running out the limit, a
				// failing cancellation or an owner close all mean the stream was cut short. With
				// LIMIT 5 and five rows delivered, remainingLimit is 0, so completed is false and
				// plan and phase completion are skipped.
				boolean completed = remainingLimit != 0L && cancellation == null
						&& !ownerCloseRequested && !closed;
				finish(completed, cancellation);
			}
			return next != null;
		} catch (KernelQueryCancelledException cancelled) {
			// The cancellation becomes a failure if `cancellationShouldFail` holds, the token does
			// not own it, or closing attached suppressed failures; otherwise the iteration ends
			// quietly with false.
			boolean unownedCancellation = cancellation.unownedCancellation(cancelled);
			boolean hasCleanupFailure = cancelled.getSuppressed().length != 0;
			Throwable primary = cancellationShouldFail() || unownedCancellation
					|| hasCleanupFailure ? cancelled : null;
			// For a specific exception rather than the shared INSTANCE, owned and without cleanup
			// failures, a pending cancellation polled from the token replaces it as the primary
			// failure.
			if (primary != null && cancelled != KernelQueryCancelledException.INSTANCE
					&& !unownedCancellation && !hasCleanupFailure) {
				Throwable ownerCancellation = cancellationFailure();
				if (ownerCancellation != null) {
					primary = ownerCancellation;
				}
			}
			if (primary != null) {
				failScalarFilterAttempt(primary);
			}
			finish(false, primary);
			// After cleanup, unowned or cleanup-laden cancellations are rethrown to the caller;
			// all others just end the iteration.
			if (cancellation.unownedCancellation(cancelled) || cancelled.getSuppressed().length != 0) {
				KernelRuntime.rethrowCloseFailure(cancelled);
			}
			return false;
		} catch (IOException e) {
			failScalarFilterAttempt(e);
			finish(false, e);
			throw new QueryEvaluationException(e);
		} catch (RuntimeException | Error e) {
			failScalarFilterAttempt(e);
			finish(false, e);
			throw e;
		}
	}

	private void failScalarFilterAttempt(Throwable failure) {
		// The probe-deadline singleton is passed to an open input with propagate false and is
		// never passed to the row.
		boolean propagate = failure != LmdbNativeProbeDeadlineExceeded.INSTANCE;
		NativeUnorderedInput activeInput = unorderedInput;
		if (activeInput != null) {
			activeInput.failScalarFilterAttempt(failure, propagate);
		} else if (propagate) {
			RowState activeRow = row;
			if (activeRow != null) {
				activeRow.failScalarFilterAttempt(failure, true);
			}
		}
	}

	/**
	 * A stop counts as a failure when it was explicitly requested, requested upstream, or when
	 * limit budget remained and the owner did not close the iteration; an owner close or an
	 * exhausted limit is a normal stop.
	 */
	private boolean cancellationShouldFail() {
		return explicitCancellationRequested || cancellation.isUpstreamCancellationRequested()
				|| remainingLimit != 0L && !ownerCloseRequested;
	}

	/**
	 * Polls the token and returns null when nothing is pending or the stop is benign; otherwise it
	 * prefers an upstream cancellation over the local signal.
	 */
	private Throwable cancellationFailure() {
		KernelQueryCancelledException signal = cancellation.pollCancellation();
		if (signal == null || !cancellationShouldFail()) {
			return null;
		}
		KernelQueryCancelledException upstream = cancellation.pollUpstreamCancellation();
		return upstream == null ? signal : upstream;
	}

	private BindingSet getNextElement() throws IOException {
		if (remainingLimit == 0L) {
			// "limitZero" is recorded only when LIMIT 0 stopped the step before any
			// initialization.
			if (!initialized && step.limit == 0L) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, "limitZero");
			}
			return null;
		}
		if (closed) {
			return null;
		}
		if (cancellation.isCancellationRequested()) {
			Throwable cancellation = cancellationFailure();
			if (cancellation != null) {
				failScalarFilterAttempt(cancellation);
			}
			return null;
		}

		// Replays the last emitted row for the remaining multiplicity; each copy still uses one
		// limit slot.
		if (remainingMultiplicity > 0L) {
			remainingMultiplicity--;
			consumeLimitSlot();
			return repeated;
		}
		if (!initialized && !initialize()) {
			return null;
		}

		if (batchCursor != null) {
			return getNextBatchElement();
		}

		while (!closed) {
			cancellation.check();
			boolean advanced = unorderedInput.advance();
			cancellation.check();
			if (unorderedInput != null) {
				unorderedInput.commitFactorizedAttemptIfEngaged();
			}
			if (advanced) {
				if (closed) {
					return null;
				}
				// A factorized cursor stands for several identical rows with one advance; other
				// cursors always count as one.
				long multiplicity = cursor instanceof FactorizedRowCursor
						? ((FactorizedRowCursor) cursor).multiplicity()
						: 1L;
				row.recordExactValuesMatched(multiplicity);
				// Under DISTINCT a duplicate is skipped, and a new row counts once whatever its
				// multiplicity.
				if (step.distinct && !distinctHandledByCursor) {
					if (!distinctRows.add(row.slots)) {
						continue;
					}
					multiplicity = 1L;
				}
				// Offset eats into the multiplicity as a whole: offset 3 and multiplicity 5 leave
				// offset 0 and multiplicity 2, so one row is emitted now and remainingMultiplicity
				// becomes 1.
				if (remainingOffset > 0L) {
					long skipped = Math.min(remainingOffset, multiplicity);
					remainingOffset -= skipped;
					multiplicity -= skipped;
					if (multiplicity == 0L) {
						continue;
					}
				}
				repeated = step.emit(row.slots, values, base);
				remainingMultiplicity = multiplicity - 1L;
				consumeLimitSlot();
				return repeated;
			} else {
				cancellation.check();
				break;
			}
		}
		return null;
	}

	private BindingSet getNextBatchElement() throws IOException {
		while (!closed) {
			cancellation.check();
			// When the selection is used up the batch is refilled; a fill of zero rows means the
			// input is exhausted.
			if (batchIndex >= batch.selectedCount) {
				int filled = unorderedInput.fill();
				cancellation.check();
				if (filled == 0) {
					cancellation.check();
					return null;
				}
				row.recordExactValuesMatched(batch.selectedCount);
				if (step.distinct && !distinctHandledByCursor) {
					// The tracker narrows the selection vector in place and returns the new count;
					// if every row was a duplicate, the loop refills.
					batch.selectedCount = distinctRows.selectBatch(batch, batch.selection, batch.selectedCount);
				}
				batchIndex = 0;
				if (batch.selectedCount == 0) {
					continue;
				}
			}

			// The selection holds physical row indexes; the row's slots are overwritten and the
			// bound mask recomputed before emitting.
			int physicalRow = batch.selection[batchIndex++];
			batch.copyToRow(physicalRow, row.slots);
			row.recomputeBoundMask();
			if (remainingOffset > 0L) {
				remainingOffset--;
			} else {
				consumeLimitSlot();
				return step.emit(row.slots, values, base);
			}
		}
		return null;
	}

	private void consumeLimitSlot() {
		remainingLimit--;
	}

	/**
	 * Marks the iteration initialized before anything can fail, so it runs once; returning false
	 * (empty seed or constant-false filter) makes `getNextElement` yield null and the stream end
	 * as completed.
	 */
	private boolean initialize() throws IOException {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter()) {
			cancellation.check();
			initialized = true;
			row = new RowState(source, step.layout, base, step.originalExpr, cancellation);
			if (!LmdbNativeAggregateCompiler.initializeRow(row, base, source, step.layout)) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
				return false;
			}
			row.terminalKernelOutput = step.rootEvaluationScoped;
			values = new AggContext(source, step.strictCompare);
			// DISTINCT asks the order planner for a tuple plan; otherwise a global plan is built,
			// whose `arg` still feeds the runtime entry plan.
			distinctPlan = step.distinct
					? LmdbNativeOrderPlanner.tuple(step.arg, step.sourceSlots, row)
					: NativeTupleDistinctPlan.global(step.arg, step.sourceSlots);
			row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(step.originalExpr, distinctPlan.arg,
					step.layout, row.boundMask());
			row.enableScalarFilterTelemetry();
			// On each scalar filter acceptance a failing cancellation marks the attempt failed and
			// is rethrown, stopping the kernel.
			row.guardScalarFilterAcceptance(() -> {
				Throwable cancellation = cancellationFailure();
				if (cancellation != null) {
					row.failScalarFilterAttempt(cancellation, true);
					KernelRuntime.rethrowCloseFailure(cancellation);
				}
			});
			LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeInvocationsActual", 1L);
			if (step.entryPath != null) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, step.entryPath);
			}
			if (step.constantFalseFor(base)) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, "constantFalseFilter");
				return false;
			}
			if (distinctPlan.strategy == NativeDistinctStrategy.GLOBAL_HASH) {
				LmdbNativeAttemptMetrics.recordDecline(step.originalExpr,
						"orderedDistinct", "global-hash");
			}
			unorderedInput = step.openUnorderedInput(row, step.distinct ? distinctPlan : null);
			// If the input deduplicates itself no tracker is built; in ORDERED mode the planned
			// tuple plan is used, otherwise the tracker partitions on the slot the opened cursor
			// reports.
			distinctHandledByCursor = unorderedInput.dedupMode == NativeUnorderedInput.DedupMode.HANDLED;
			if (step.distinct && !distinctHandledByCursor) {
				NativeTupleDistinctPlan selectedPlan = unorderedInput.dedupMode == NativeUnorderedInput.DedupMode.ORDERED
						? distinctPlan
						: NativeTupleDistinctPlan.forContiguousSlot(step.arg, step.sourceSlots,
								LmdbNativeKernelExecution.openedDistinctPartitionSlot(unorderedInput.cursor));
				distinctRows = new NativeOrderedDistinctTracker(selectedPlan, row.keyAuthority(),
						row.runtimePlan != null);
			}
			// A non-null batch cursor selects the batch path in `getNextElement`.
			cursor = unorderedInput.cursor;
			batchCursor = unorderedInput.batchCursor;
			batch = unorderedInput.batch;
			return true;
		}
	}

	@Override
	public synchronized BindingSet next() {
		// `hasNext` fills the lookahead; clearing it makes the following `hasNext` pull a new row.
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		BindingSet result = next;
		next = null;
		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() {
		// The flags and token signal are set before taking the lock, so a running `hasNext` sees
		// them and stops; `ownerCloseRequested` makes the resulting cancellation benign.
		ownerCloseRequested = true;
		closed = true;
		cancellation.requestCancellation();
		synchronized (this) {
			Throwable primary = cancellationFailure();
			if (primary != null) {
				failScalarFilterAttempt(primary);
			}
			finish(false, primary);
		}
	}

	@Override
	public boolean requestCancellation() {
		if (closed) {
			return false;
		}
		explicitCancellationRequested = true;
		cancellation.requestCancellation();
		return true;
	}

	private void finish(boolean completed) {
		finish(completed, null);
	}

	/**
	 * Marks the iteration closed, then passes the close outcome and the primary failure to
	 * `KernelRuntime.rethrowCloseFailureIfNotPrimary`.
	 */
	private void finish(boolean completed, Throwable primary) {
		closed = true;
		Throwable failure = closeResources(completed, primary);
		KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	private Throwable closeResources(boolean completed, Throwable primary) {
		// Each resource is read into a local and its field cleared before closing, so a later
		// `finish` (after `hasNext`, then `close`) finds the fields null.
		NativeUnorderedInput activeInput = unorderedInput;
		unorderedInput = null;
		RowCursor activeCursor = cursor;
		cursor = null;
		BatchCursor activeBatchCursor = batchCursor;
		RowState activeRow = row;
		batchCursor = null;
		Throwable failure = primary;
		Throwable cancellation = cancellationFailure();
		// With no primary failure, a pending failing cancellation still marks the scalar filter
		// attempt failed on the input if open, else on the row.
		if (failure == null && cancellation != null) {
			if (activeInput != null) {
				activeInput.failScalarFilterAttempt(cancellation, true);
			} else if (activeRow != null) {
				activeRow.failScalarFilterAttempt(cancellation, true);
			}
		}
		// When an input was opened, only it is closed, with the completed flag; otherwise the two
		// cursors are closed directly; `closeResource` folds each outcome into `failure`.
		if (activeInput != null) {
			failure = KernelRuntime.closeResource(() -> activeInput.close(completed), failure);
		} else {
			failure = KernelRuntime.closeResource(activeBatchCursor, failure);
			failure = KernelRuntime.closeResource(activeCursor, failure);
		}
		if (failure != null && activeInput == null && activeRow != null) {
			activeRow.failScalarFilterAttempt(failure, true);
		}
		// Metric errors are folded into `failure` instead of thrown, so the remaining cleanup
		// still runs.
		if (distinctRows != null) {
			try {
				distinctRows.commitMetrics();
				if (distinctRows.observe) {
					int[] partitions = distinctRows.plan.partitionSlots;
					LmdbNativeExplain.setRuntimeMetric(step.originalExpr, "nativeDistinctPartitionWidth",
							partitions.length);
					LmdbNativeExplain.setRuntimeMetric(step.originalExpr, "nativeDistinctPartitionSlots",
							LmdbNativeExplain.describeSlots(partitions, step.layout));
					LmdbNativeExplain.setRuntimeMetric(step.originalExpr, "nativeDistinctInputRows",
							distinctRows.inputRows);
					LmdbNativeExplain.setRuntimeMetric(step.originalExpr, "nativeDistinctPeakKeys",
							distinctRows.peakKeys());
				}
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// Plan completion and phase completion run only for a completed stream with no failure so
		// far.
		if (completed && failure == null && activeRow != null) {
			try {
				activeRow.completeRuntimePlan();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		if (completed && failure == null) {
			try {
				inputPhases.complete();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// The input-phase owner is closed on every path, after any completion.
		failure = KernelRuntime.closeResource(inputPhases, failure);
		if (failure != null) {
			failScalarFilterAttempt(failure);
		}
		// References are dropped and the replay counters reset, so nothing is emitted after close.
		step = null;
		base = null;
		distinctRows = null;
		distinctPlan = null;
		next = null;
		repeated = null;
		values = null;
		row = null;
		batch = null;
		batchIndex = 0;
		remainingMultiplicity = 0L;
		return failure;
	}
}
