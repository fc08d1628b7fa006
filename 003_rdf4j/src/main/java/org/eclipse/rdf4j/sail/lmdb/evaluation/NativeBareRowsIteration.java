/*
 * Streams binding sets from a native row cursor over a bound basic graph pattern, building the row
 * state, fused session and cursor lazily on the first hasNext. Each hasNext advances the row
 * through the cursor inside an input-phase scope with the fused session attached, then snapshots
 * the row slots into a buffered binding that next() hands out. Exhaustion, cancellation, close and
 * errors all end in finish, which marks the iteration closed and tears down cursor, session and
 * input phases while folding later failures into the first. An owner's close ends quietly, but
 * explicit or upstream cancellation is reported as a failure.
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
final class NativeBareRowsIteration implements CloseableIteration<BindingSet>, CooperativeCancellation {

	/**
	 * Cleared by closeResources, so it is null once the iteration has finished.
	 */
	NativeBareRowsStep step;
	final NativeLmdbQuerySource source;
	BindingSet base;
	volatile boolean closed;
	/**
	 * Set only by close; on its own it makes cancellation end the iteration quietly instead of
	 * failing.
	 */
	volatile boolean ownerCloseRequested;
	volatile boolean explicitCancellationRequested;
	boolean initialized;
	RowState row;
	NativeScalarFilterAttempt scalarFilterAttempt;
	RowCursor cursor;
	BindingSet next;
	LmdbFusedSipFactorizedRuntime.Session fusedSession;
	/**
	 * True only when no fused session was current at initialization; only an owned session is
	 * closed during teardown.
	 */
	boolean ownsFusedSession;
	long emittedRows;
	/**
	 * Stays zero when initialization stops at an empty seed or a constant-false filter, and
	 * closeResources then records no timing or row metrics.
	 */
	long startedNanos;
	boolean evidenceRecorded;
	final NativeCancellationToken cancellation;
	final NativeExecutionPhaseEvent.InputOwner inputPhases;

	NativeBareRowsIteration(NativeBareRowsStep step, NativeLmdbQuerySource source, BindingSet base) {
		this.step = step;
		this.source = source;
		this.base = base;
		this.cancellation = NativeCancellationToken.forSource(source);
		this.inputPhases = NativeExecutionPhaseEvent.inputOwner(cancellation);
	}

	/**
	 * Advances the owned row state machine until one binding is ready or the cursor is exhausted.
	 */
	@Override
	public synchronized boolean hasNext() {
		if (closed) {
			return false;
		}
		// A buffered row is still reported after cancellation; the cancellation only fails the
		// scalar filter attempt, so the pending row can be consumed.
		if (next != null) {
			Throwable cancelled = cancellationFailure();
			if (cancelled != null) {
				failScalarFilterAttempt(cancelled);
			}
			return true;
		}
		try (NativeExecutionPhaseEvent.InputScope inputScope = inputPhases.enter()) {
			// Runs once, because initializeWithinScope sets initialized first; a false result
			// (empty seed or constant false) is final.
			if (!initialized && !initialize()) {
				Throwable control = cancellationFailure();
				if (control != null) {
					failScalarFilterAttempt(control);
					finish(false, control);
				} else {
					// Counts as completed only when no owner close or cancellation is pending, so
					// the runtime plan and input phases are completed only for a genuinely empty
					// result.
					finish(!ownerCloseRequested && !cancellation.isCancellationRequested());
				}
				return false;
			}
			boolean advanced;
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(fusedSession)) {
				advanced = row.advance(cursor);
			}
			// Checked after advancing, so a row produced while cancellation arrived is dropped
			// rather than emitted.
			if (cancellation.isCancellationRequested()) {
				Throwable cancelled = cancellationFailure();
				if (cancelled != null) {
					failScalarFilterAttempt(cancelled);
				}
				finish(false, cancelled);
				return false;
			}
			if (advanced) {
				emittedRows++;
				next = step.snapshot(source, row.slots, base);
				return true;
			}
			// Gives the token a last chance to raise cancellation before exhaustion is treated as
			// successful completion.
			cancellation.check();
			finish(true);
			return false;
		} catch (KernelQueryCancelledException cancelled) {
			// Example: close from another thread with no explicit or upstream request gives
			// cancellationShouldFail false, so primary stays null and hasNext returns false
			// quietly, unless the cancellation is unowned or carries suppressed cleanup failures.
			boolean unownedCancellation = cancellation.unownedCancellation(cancelled);
			boolean hasCleanupFailure = cancelled.getSuppressed().length != 0;
			Throwable primary = cancellationShouldFail() || unownedCancellation || hasCleanupFailure ? cancelled
					: null;
			// For a distinct exception instance, the token's own polled cancellation (upstream
			// first) replaces it as the reported cause.
			if (primary != null && cancelled != KernelQueryCancelledException.INSTANCE && !unownedCancellation
					&& !hasCleanupFailure) {
				Throwable ownerCancellation = cancellationFailure();
				if (ownerCancellation != null) {
					primary = ownerCancellation;
				}
			}
			if (primary != null) {
				failScalarFilterAttempt(primary);
			}
			finish(false, primary);
			if (unownedCancellation) {
				KernelRuntime.rethrowCloseFailure(cancelled);
			}
			if (primary != null && primary.getSuppressed().length != 0) {
				KernelRuntime.rethrowCloseFailure(primary);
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
		if (scalarFilterAttempt != null) {
			scalarFilterAttempt.fail(failure, true);
		}
	}

	/**
	 * Owner close alone is not a failure; an explicit request or upstream cancellation is, as is
	 * any cancellation while no owner close was requested.
	 */
	private boolean cancellationShouldFail() {
		return explicitCancellationRequested || cancellation.isUpstreamCancellationRequested()
				|| !ownerCloseRequested;
	}

	private Throwable cancellationFailure() {
		KernelQueryCancelledException signal = cancellation.pollCancellation();
		if (signal == null || !cancellationShouldFail()) {
			return null;
		}
		// An upstream signal is preferred over the local one so the caller sees the originating
		// cause.
		KernelQueryCancelledException upstream = cancellation.pollUpstreamCancellation();
		return upstream != null ? upstream : signal;
	}

	private boolean initialize() throws IOException {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter()) {
			// Checked before any state is built, so cancellation raised before start never opens a
			// cursor.
			cancellation.check();
			return initializeWithinScope();
		}
	}

	private boolean initializeWithinScope() throws IOException {
		initialized = true;
		row = new RowState(source, step.layout, base, step.originalExpr, cancellation);
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, source, step.layout)) {
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
			return false;
		}
		// The entry plan is recorded with the mask of slots already bound by the seed.
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(step.originalExpr, step.arg, step.layout, row.boundMask());
		row.enableScalarFilterTelemetry();
		LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeInvocationsActual", 1L);
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		ownsFusedSession = inherited == null;
		fusedSession = ownsFusedSession
				? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(step.arg), row.runtimePlan != null)
				: inherited;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(fusedSession)) {
			if (step.bulk.constantFalseFor(base)) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, "constantFalseFilter");
				return false;
			}
			startedNanos = System.nanoTime();
			LmdbNativeDispatchLoop.logDirect(step.originalExpr, "bound BGP dispatch", "bareDirect",
					"Direct cursor for a bound basic graph pattern");
			// The attempt is captured in a field so teardown can still settle it after row has
			// been cleared.
			row.startScalarFilterAttempt();
			scalarFilterAttempt = row.scalarFilterAttempt;
			cursor = step.arg.open(row);
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "bareDirect");
			if (row.runtimePlan != null) {
				row.runtimePlan.activate("bareDirect", new SlotPlan[] { step.arg });
			}
			return true;
		}
	}

	/**
	 * Returns the next resolved binding snapshot.
	 */
	@Override
	public synchronized BindingSet next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Clearing the buffer makes the following hasNext advance the cursor again.
		BindingSet result = next;
		next = null;
		return result;
	}

	/**
	 * Native bare-row iterations do not support removal.
	 */
	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Requests cancellation and releases the cursor, fused session and phase resources.
	 */
	@Override
	public void close() {
		// The flags and token request happen outside the monitor, so a hasNext blocked inside
		// row.advance can observe cancellation and return before teardown takes the lock.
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
		// Once closed this is a no-op returning false; otherwise the request is marked explicit so
		// it surfaces as a failure.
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
		// Set before teardown so a hasNext after finishing returns false immediately.
		closed = true;
		Throwable failure = closeResources(completed, primary);
		KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	private Throwable closeResources(boolean completed, Throwable primary) {
		// Guarded so timing and row-count metrics are recorded once even if finish runs again.
		if (!evidenceRecorded && startedNanos != 0L) {
			evidenceRecorded = true;
			LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeBareDirectNanosActual",
					System.nanoTime() - startedNanos);
			LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeBareDirectRowsActual", emittedRows);
		}
		// Fields are copied into locals because they are nulled at the end; the cursor is cleared
		// first.
		RowCursor activeCursor = cursor;
		RowState activeRow = row;
		LmdbFusedSipFactorizedRuntime.Session activeSession = fusedSession;
		NativeScalarFilterAttempt activeScalarAttempt = scalarFilterAttempt;
		cursor = null;
		Throwable failure = primary;
		Throwable cancellation = cancellationFailure();
		// Without a primary failure, a pending cancellation still fails the scalar filter attempt.
		if (failure == null && cancellation != null && activeScalarAttempt != null) {
			activeScalarAttempt.fail(cancellation, true);
		}
		LmdbFusedSipFactorizedRuntime.Scope sessionScope = null;
		// The session is attached while the cursor closes; an attach failure is folded into
		// failure rather than thrown, so cleanup continues.
		if (activeSession != null) {
			try {
				sessionScope = LmdbFusedSipFactorizedRuntime.attach(activeSession);
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		failure = KernelRuntime.closeResource(activeCursor, failure);
		if (activeSession != null && sessionScope != null) {
			try {
				activeSession.recordMaterializationBoundary(emittedRows);
				if (activeRow != null && activeRow.runtimePlan != null) {
					activeRow.runtimePlan.fusedTelemetry(activeSession.telemetry());
				}
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
			failure = KernelRuntime.closeResource(sessionScope, failure);
		}
		// The runtime plan is completed only after a clean, complete run.
		if (completed && failure == null && activeRow != null) {
			try {
				activeRow.completeRuntimePlan();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// An inherited session belongs to the enclosing owner and is left open.
		if (ownsFusedSession) {
			failure = KernelRuntime.closeResource(activeSession, failure);
		}
		// Input phases are completed only on clean completion but closed in every case.
		if (completed && failure == null) {
			try {
				inputPhases.complete();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		failure = KernelRuntime.closeResource(inputPhases, failure);
		// Polled again because cancellation can arrive during teardown.
		cancellation = cancellationFailure();
		if (failure == null && activeScalarAttempt != null && cancellation != null) {
			activeScalarAttempt.fail(cancellation, true);
		}
		if (failure != null && activeScalarAttempt != null) {
			activeScalarAttempt.fail(failure, true);
		} else if (activeScalarAttempt != null) {
			activeScalarAttempt.accept();
		}
		// The row's current attempt is restored to its parent only if this attempt is still the
		// current one.
		if (activeRow != null && activeRow.scalarFilterAttempt == activeScalarAttempt
				&& activeScalarAttempt != null) {
			activeRow.scalarFilterAttempt = activeScalarAttempt.parent();
		}
		scalarFilterAttempt = null;
		fusedSession = null;
		step = null;
		base = null;
		row = null;
		next = null;
		return failure;
	}
}
