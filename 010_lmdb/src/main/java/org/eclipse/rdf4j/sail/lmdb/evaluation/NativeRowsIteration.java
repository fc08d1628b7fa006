/*
 * Pulls rows from a storage-backed input and turns each one into a BindingSet for RDF4J callers.
 * Rows come either one at a time from a row cursor or in batches from a batch cursor, and the code
 * applies DISTINCT, OFFSET and LIMIT and expands factorized row multiplicities along the way.
 * hasNext prefetches one element into `next`, and next() hands it out. The first fetch lazily
 * opens the unordered input and chooses how duplicates are tracked. Exhaustion, failure and close
 * all end in finish, which closes the input, commits metrics and drops references.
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

/** Bridge from the internal row producer to the RDF4J {@link CloseableIteration} contract. */
@Experimental
final class NativeRowsIteration implements CloseableIteration<BindingSet>, CooperativeCancellation {
	NativeRowsStep step;
	BindingSet base;

	NativeOrderedDistinctTracker distinctRows;
	NativeTupleDistinctPlan distinctPlan;
	/**
	 * Rows still to skip before anything is emitted; factorized rows consume several of these at
	 * once.
	 */
	long remainingOffset;
	/**
	 * Rows still allowed out; Long.MAX_VALUE stands for no limit, e.g. limit -1 becomes
	 * Long.MAX_VALUE.
	 */
	long remainingLimit;
	/**
	 * Extra copies of `repeated` still owed from the last factorized row; each copy also consumes
	 * a limit slot.
	 */
	long remainingMultiplicity;
	volatile boolean closed;
	volatile boolean ownerCloseRequested;
	volatile boolean explicitCancellationRequested;
	boolean initialized;
	/**
	 * True when the input deduplicates on its own, so distinctRows is bypassed even for DISTINCT.
	 */
	boolean distinctHandledByCursor;
	RowState row;
	AggContext values;
	NativeUnorderedInput unorderedInput;
	RowCursor cursor;
	BatchCursor batchCursor;
	NativeBatch batch;
	int batchIndex;
	/**
	 * Element prefetched by hasNext and not yet returned by next(); null when none is pending.
	 */
	BindingSet next;
	BindingSet repeated;
	final NativeLmdbQuerySource source;
	final NativeCancellationToken cancellation;
	final NativeExecutionPhaseEvent.InputOwner inputPhases;

	NativeRowsIteration(NativeRowsStep step, NativeLmdbQuerySource source, BindingSet base) {
		this.step = step;
		this.source = source;
		this.base = base;
		cancellation = NativeCancellationToken.forSource(source);
		inputPhases = NativeExecutionPhaseEvent.inputOwner(cancellation);
		remainingOffset = Math.max(0L, step.offset);
		remainingLimit = step.limit < 0L ? Long.MAX_VALUE : step.limit;
	}

	@Override
	public synchronized boolean hasNext() {
		if (closed) {
			return false;
		}
		// A prefetched element is still delivered, but a pending cancellation failure is first
		// recorded against the scalar filter attempt.
		if (next != null) {
			Throwable cancellation = cancellationFailure();
			if (cancellation != null) {
				failScalarFilterAttempt(cancellation);
			}
			return true;
		}
		try (NativeExecutionPhaseEvent.InputScope inputScope = inputPhases.enter()) {
			next = getNextElement();
			if (next == null) {
				Throwable cancellation = cancellationFailure();
				if (cancellation != null) {
					failScalarFilterAttempt(cancellation);
				}
				// Counts as completed only if the input ran dry before the limit was used up and
				// nobody cancelled or closed; reaching the limit is not a full drain, so runtime
				// plan and phase completion are skipped then.
				boolean completed = remainingLimit != 0L && cancellation == null && !ownerCloseRequested
						&& !closed;
				finish(completed, cancellation);
			}
			return next != null;
		} catch (KernelQueryCancelledException cancelled) {
			// A cancellation counts as a failure when cancellationShouldFail holds, when another
			// owner raised it, or when it carries suppressed cleanup failures. Otherwise, for
			// example an owner close after the limit is reached, it ends the iteration quietly
			// with false.
			boolean unownedCancellation = this.cancellation.unownedCancellation(cancelled);
			boolean hasCleanupFailure = cancelled.getSuppressed().length != 0;
			Throwable primary = cancellationShouldFail() || unownedCancellation || hasCleanupFailure
					? cancelled
					: null;
			// The shared engine sentinel is kept as is; any other owned cancellation is replaced
			// by the owner's recorded cancellation failure, if there is one.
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
			// Cancellations raised by another owner or carrying cleanup failures are rethrown.
			if (this.cancellation.unownedCancellation(cancelled) || cancelled.getSuppressed().length != 0) {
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
		// The probe-deadline sentinel is recorded on the attempt but not propagated; any other
		// failure is.
		boolean propagate = failure != LmdbNativeProbeDeadlineExceeded.INSTANCE;
		// Once the input is open it records the failure; before that, only the row state can.
		NativeUnorderedInput activeInput = unorderedInput;
		if (activeInput != null) {
			activeInput.failScalarFilterAttempt(failure, propagate);
		} else if (propagate && row != null) {
			row.failScalarFilterAttempt(failure, true);
		}
	}

	private boolean cancellationShouldFail() {
		// Explicit and upstream cancellations always fail. Otherwise a cancellation is only a
		// failure while the limit is not yet reached and the owner has not closed the iteration.
		return explicitCancellationRequested || cancellation.isUpstreamCancellationRequested()
				|| remainingLimit != 0L && !ownerCloseRequested;
	}

	private Throwable cancellationFailure() {
		// Prefer the upstream cause over the plain cancellation signal.
		KernelQueryCancelledException signal = cancellation.pollCancellation();
		if (signal == null || !cancellationShouldFail()) {
			return null;
		}
		KernelQueryCancelledException upstream = cancellation.pollUpstreamCancellation();
		return upstream != null ? upstream : signal;
	}

	private BindingSet getNextElement() throws IOException {
		// A used-up limit stops before touching storage; "limitZero" is recorded only for LIMIT 0
		// on the first call, before initialization.
		if (remainingLimit == 0L) {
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
		// Replays the previous row until its multiplicity is spent, without advancing the input.
		if (remainingMultiplicity > 0L) {
			remainingMultiplicity--;
			consumeLimitSlot();
			return repeated;
		}
		if (!initialized && !initialize()) {
			return null;
		}
		// A batch cursor from initialization switches to the batch path for the rest of the
		// iteration.
		if (batchCursor != null) {
			return getNextBatchElement();
		}
		while (!closed) {
			// Poll before the storage/native boundary, not only after a successful advance.
			cancellation.check();
			boolean advanced = unorderedInput.advance();
			cancellation.check();
			if (unorderedInput != null) unorderedInput.commitFactorizedAttemptIfEngaged();
			if (advanced) {
				if (unorderedInput != null) {
					unorderedInput.firstOutput();
				}
				if (closed) {
					return null;
				}
				// A factorized cursor position stands for several identical rows; other cursors
				// yield exactly one.
				long multiplicity = cursor instanceof FactorizedRowCursor factorized
						? factorized.multiplicity()
						: 1L;
				row.recordExactValuesMatched(multiplicity);
				// Under DISTINCT, a row already seen is skipped, and a new row is emitted once
				// whatever its multiplicity.
				if (step.distinct && !distinctHandledByCursor) {
					if (!distinctRows.add(row.slots)) {
						continue;
					}
					multiplicity = 1L;
				}
				// The offset is consumed across copies. E.g. offset 5 with multiplicity 3 skips
				// all 3 and leaves offset 2; a next row of multiplicity 4 skips 2, returns one
				// copy and leaves remainingMultiplicity 1.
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
			}
			cancellation.check();
			return null;
		}
		return null;
	}

	private BindingSet getNextBatchElement() throws IOException {
		while (!closed) {
			cancellation.check();
			// When the selection of the current batch is used up, a refill is requested; a fill of
			// 0 means the input is exhausted.
			if (batchIndex >= batch.selectedCount) {
				int filled = unorderedInput.fill();
				cancellation.check();
				if (filled == 0) {
					cancellation.check();
					return null;
				}
				if (unorderedInput != null) {
					unorderedInput.firstOutput();
				}
				row.recordExactValuesMatched(batch.selectedCount);
				if (step.distinct && !distinctHandledByCursor) {
					// DISTINCT compacts the selection vector and returns the surviving count; an
					// all-duplicate batch yields 0 and loops to refill.
					batch.selectedCount = distinctRows.selectBatch(
							batch,
							batch.selection,
							batch.selectedCount);
				}
				batchIndex = 0;
				if (batch.selectedCount == 0) {
					continue;
				}
			}
			int physicalRow = batch.selection[batchIndex++];
			batch.copyToRow(physicalRow, row.slots);
			row.recomputeBoundMask();
			// Batch rows carry no multiplicity, so the offset is taken one row at a time.
			if (remainingOffset > 0L) {
				remainingOffset--;
				continue;
			}
			consumeLimitSlot();
			return step.emit(row.slots, values, base);
		}
		return null;
	}

	private void consumeLimitSlot() {
		// When the limit reaches zero, the input is told it will be closed early after step.limit
		// rows.
		if (--remainingLimit == 0L && unorderedInput != null) {
			unorderedInput.expectedEarlyCloseAfterRows(step.limit);
		}
	}

	private boolean initialize() throws IOException {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter()) {
			cancellation.check();
			return initializeWithinScope();
		}
	}

	private boolean initializeWithinScope() throws IOException {
		// Set first so that an empty seed or a constant-false filter is not retried; later calls
		// return null through the limit or closed checks.
		initialized = true;
		row = new RowState(source, step.layout, base, step.originalExpr, cancellation);
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, source, step.layout)) {
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
			return false;
		}
		values = new AggContext(source, step.strictCompare);
		// The order planner is consulted only for DISTINCT; otherwise a global plan feeds the
		// runtime plan record.
		distinctPlan = step.distinct ? LmdbNativeOrderPlanner.tuple(step.arg, step.sourceSlots, row)
				: NativeTupleDistinctPlan.global(step.arg, step.sourceSlots);
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(
				step.originalExpr, distinctPlan.arg, step.layout, row.boundMask());
		row.enableScalarFilterTelemetry();
		// Turn a pending cancellation into a failure before a scalar filter accepts a row.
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
			LmdbNativeAttemptMetrics.recordDecline(step.originalExpr, "orderedDistinct", "global-hash");
		}
		unorderedInput = step.openUnorderedInput(row, step.distinct ? distinctPlan : null);
		// HANDLED means the cursor deduplicates itself. ORDERED lets the tracker use the planned
		// ordered plan, and any other mode falls back to a global plan for the tracker.
		distinctHandledByCursor = unorderedInput.dedupMode == NativeUnorderedInput.DedupMode.HANDLED;
		if (step.distinct) {
			distinctRows = unorderedInput.dedupMode == NativeUnorderedInput.DedupMode.ORDERED
					? new NativeOrderedDistinctTracker(distinctPlan, row.keyAuthority())
					: new NativeOrderedDistinctTracker(
							NativeTupleDistinctPlan.global(step.arg, step.sourceSlots), row.keyAuthority());
		}
		cursor = unorderedInput.cursor;
		batchCursor = unorderedInput.batchCursor;
		batch = unorderedInput.batch;
		return true;
	}

	@Override
	public synchronized BindingSet next() {
		// hasNext fills `next` or returns false, so next() only moves the prefetched element out.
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
		// The flags are set before taking the lock so that a thread inside hasNext sees them and
		// the native work is signalled to stop. Because ownerCloseRequested is set, a plain close
		// reports no cancellation failure unless cancellation was explicit or upstream.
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
		// After close this returns false; otherwise the explicit flag makes the resulting
		// cancellation a reported failure.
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

	private void finish(boolean completed, Throwable primary) {
		closed = true;
		Throwable failure = closeResources(completed, primary);
		// The close failure is rethrown only when it differs from the primary, which the caller
		// raises itself.
		KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	private Throwable closeResources(boolean completed, Throwable primary) {
		// Fields are cleared before closing, so a second finish, such as close() after exhaustion,
		// finds nothing left to close.
		NativeUnorderedInput activeInput = unorderedInput;
		unorderedInput = null;
		RowCursor activeCursor = cursor;
		cursor = null;
		BatchCursor activeBatchCursor = batchCursor;
		RowState activeRow = row;
		batchCursor = null;
		Throwable failure = primary;
		Throwable cancellation = cancellationFailure();
		// A pending cancellation is recorded on the attempt only when no primary failure is
		// already in hand.
		if (failure == null && cancellation != null) {
			if (activeInput != null) {
				activeInput.failScalarFilterAttempt(cancellation, true);
			} else if (activeRow != null) {
				activeRow.failScalarFilterAttempt(cancellation, true);
			}
		}
		// The unordered input owns the cursors; without it, close the cursors directly.
		if (activeInput != null) {
			failure = KernelRuntime.closeResource(
					() -> activeInput.close(completed), failure);
		} else {
			failure = KernelRuntime.closeResource(activeBatchCursor, failure);
			failure = KernelRuntime.closeResource(activeCursor, failure);
		}
		if (failure != null && activeInput == null && activeRow != null) {
			activeRow.failScalarFilterAttempt(failure, true);
		}
		// Each finalization step after this folds its failure into `failure` through closeResource
		// instead of aborting the remaining steps.
		if (distinctRows != null) {
			try {
				distinctRows.commitMetrics();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// The runtime plan and the input phases are completed only on a clean full drain.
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
		// Input phases are closed on every path, whether or not they were completed.
		failure = KernelRuntime.closeResource(inputPhases, failure);
		if (failure != null) {
			failScalarFilterAttempt(failure);
		}
		// Release references; the final source and cancellation fields stay.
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
