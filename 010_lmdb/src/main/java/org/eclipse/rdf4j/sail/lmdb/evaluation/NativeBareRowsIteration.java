/*
 * Streams binding sets from a direct row cursor over a bound basic graph pattern, building the row
 * state, fused runtime session and cursor lazily on the first hasNext call. Each hasNext advances
 * the cursor with the fused session attached and snapshots the row slots into the pending next
 * value, which next hands out and clears. Cancellation can come from the owner's close, from an
 * explicit requestCancellation or from upstream, and three flags decide whether it ends the
 * iteration quietly or as a failure. Every ending goes through finish, which releases resources in
 * a fixed order, settles the scalar filter attempt and rethrows cleanup failures.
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

	NativeBareRowsStep step;
	final NativeLmdbQuerySource source;
	BindingSet base;
	volatile boolean closed;
	/**
	 * Set only by close, so a cancellation caused by the owner closing can end the iteration
	 * without being reported as a failure.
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
	 * True only when no fused session was current at initialization, so this iteration created the
	 * session and must close it.
	 */
	boolean ownsFusedSession;
	long emittedRows;
	/**
	 * Stays 0 until a cursor is about to open, which tells closeResources that no timing metric is
	 * due.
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
		this.inputPhases = NativeExecutionPhaseEvent.inputOwner(this.cancellation);
	}

	@Override
	public synchronized boolean hasNext() {
		if (closed) {
			return false;
		}
		// A buffered row is still delivered after cancellation; the pending cancellation only
		// fails the scalar filter attempt.
		if (next != null) {
			Throwable cancelled = cancellationFailure();
			if (cancelled != null) {
				failScalarFilterAttempt(cancelled);
			}
			return true;
		}
		try (NativeExecutionPhaseEvent.InputScope inputScope = inputPhases.enter()) {
			// False here means an empty seed or a constant-false filter; the run counts as
			// complete only if neither an owner close nor a cancellation is pending.
			if (!initialized && !initialize()) {
				Throwable control = cancellationFailure();
				if (control != null) {
					failScalarFilterAttempt(control);
					finish(false, control);
				} else {
					finish(!ownerCloseRequested && !cancellation.isCancellationRequested());
				}
				return false;
			}
			boolean advanced;
			// The cursor advances with the fused session attached, so kernel code sees that
			// session as current.
			try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(fusedSession)) {
				advanced = row.advance(cursor);
			}
			if (cancellation.isCancellationRequested()) {
				// A row produced concurrently with cancellation is dropped.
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
			// At exhaustion a cancellation still pending makes this throw into the handler below,
			// so the run is not recorded as complete.
			cancellation.check();
			finish(true);
			return false;
		} catch (KernelQueryCancelledException cancelled) {
			// A cancellation becomes the primary failure when it should fail, was not raised by
			// this token, or carries suppressed cleanup failures; a plain owner close gives a null
			// primary and a quiet end.
			boolean unownedCancellation = cancellation.unownedCancellation(cancelled);
			boolean hasCleanupFailure = cancelled.getSuppressed().length != 0;
			Throwable primary = cancellationShouldFail() || unownedCancellation || hasCleanupFailure
					? cancelled
					: null;
			// For an owned cancellation that is not the shared instance and has no cleanup
			// failures, the polled cause, preferring the upstream one, replaces the caught
			// exception.
			if (primary != null
					&& cancelled != KernelQueryCancelledException.INSTANCE
					&& !unownedCancellation
					&& !hasCleanupFailure) {
				Throwable ownerCancellation = cancellationFailure();
				if (ownerCancellation != null) {
					primary = ownerCancellation;
				}
			}
			// Fail the scalar filter attempt before releasing resources.
			if (primary != null) {
				failScalarFilterAttempt(primary);
			}
			finish(false, primary);
			// Only after cleanup are an unowned cancellation or suppressed cleanup failures
			// rethrown; otherwise hasNext simply returns false.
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
			// Resources are released first, then the IOException leaves wrapped in a
			// QueryEvaluationException.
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
	 * Cancellation counts as a failure when it was requested explicitly, requested upstream, or not caused by an owner
	 * close.
	 */
	private boolean cancellationShouldFail() {
		return explicitCancellationRequested || cancellation.isUpstreamCancellationRequested()
				|| !ownerCloseRequested;
	}

	/**
	 * Polls a pending cancellation and returns it, preferring the upstream cause, when it should be reported as a
	 * failure; otherwise returns null.
	 */
	private Throwable cancellationFailure() {
		KernelQueryCancelledException signal = cancellation.pollCancellation();
		if (signal == null || !cancellationShouldFail()) {
			return null;
		}
		// The upstream cause is polled only once the local signal is known to be a failure, so it
		// wins over the local signal.
		KernelQueryCancelledException upstream = cancellation.pollUpstreamCancellation();
		return upstream != null ? upstream : signal;
	}

	private boolean initialize() throws IOException {
		try (NativeCancellationToken.Scope cancellationScope = cancellation.enter()) {
			// Stop before building the cursor if cancellation is already pending.
			cancellation.check();
			return initializeWithinScope();
		}
	}

	private boolean initializeWithinScope() throws IOException {
		// Set before any work, so an empty seed or a throw part-way never causes a second
		// initialization.
		initialized = true;
		row = new RowState(source, step.layout, base, step.originalExpr, cancellation);
		if (!LmdbNativeAggregateCompiler.initializeRow(row, base, source, step.layout)) {
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "emptySeed");
			return false;
		}
		row.runtimePlan = LmdbNativeExplain.recordRuntimeEntryPlan(step.originalExpr, step.arg, step.layout,
				row.boundMask());
		row.enableScalarFilterTelemetry();
		LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeInvocationsActual", 1L);
		LmdbFusedSipFactorizedRuntime.Session inherited = LmdbFusedSipFactorizedRuntime.currentOrNull();
		// An inherited session from the enclosing evaluation is reused, not replaced.
		ownsFusedSession = inherited == null;
		fusedSession = ownsFusedSession ? LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(step.arg),
				row.runtimePlan != null) : inherited;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(fusedSession)) {
			if (step.bulk.constantFalseFor(base)) {
				LmdbNativeExplain.recordExecutionPath(step.originalExpr, "constantFalseFilter");
				return false;
			}
			// The clock starts only past the constant-false check, so short-circuited runs record
			// no timing or row metrics.
			startedNanos = System.nanoTime();
			LmdbNativeStrategyArbiter.logDirect(step.originalExpr, "bound BGP dispatch", "bareDirect",
					"Direct cursor for a bound basic graph pattern");
			row.startScalarFilterAttempt();
			// Kept in a field so the attempt can still be failed or accepted after the row
			// reference is dropped.
			scalarFilterAttempt = row.scalarFilterAttempt;
			cursor = step.arg.open(row);
			LmdbNativeExplain.recordExecutionPath(step.originalExpr, "bareDirect");
			if (row.runtimePlan != null) {
				row.runtimePlan.activate("bareDirect", new SlotPlan[] { step.arg });
			}
			return true;
		}
	}

	@Override
	public synchronized BindingSet next() {
		// Delegating to hasNext means next alone also triggers lazy initialization and fetches the
		// row.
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
		// The flags and cancellation request are set before taking the monitor, so a hasNext that
		// holds it can observe them.
		ownerCloseRequested = true;
		closed = true;
		cancellation.requestCancellation();
		synchronized (this) {
			Throwable primary = cancellationFailure();
			if (primary != null) {
				failScalarFilterAttempt(primary);
			}
			// Ends as not completed; after a plain owner close cancellationFailure returns null,
			// so the attempt is not failed here.
			finish(false, primary);
		}
	}

	@Override
	public boolean requestCancellation() {
		// Once closed, further requests are refused and report false.
		if (closed) {
			return false;
		}
		// Tracked apart from owner close so that an explicit cancellation is still reported as a failure.
		explicitCancellationRequested = true;
		cancellation.requestCancellation();
		return true;
	}

	private void finish(boolean completed) {
		finish(completed, null);
	}

	private void finish(boolean completed, Throwable primary) {
		// evidenceRecorded keeps the timing and row metrics from being added twice when finish
		// runs again, as on close after exhaustion.
		closed = true;
		Throwable failure = closeResources(completed, primary);
		// A cleanup failure is rethrown unless it is the primary failure itself.
		KernelRuntime.rethrowCloseFailureIfNotPrimary(failure, primary);
	}

	private Throwable closeResources(boolean completed, Throwable primary) {
		if (!evidenceRecorded && startedNanos != 0L) {
			evidenceRecorded = true;
			LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeBareDirectNanosActual",
					System.nanoTime() - startedNanos);
			LmdbNativeExplain.addRuntimeMetric(step.originalExpr, "nativeBareDirectRowsActual", emittedRows);
		}
		// Locals are taken before the fields are cleared, and the cursor field is cleared at once
		// so no later path reuses the closed cursor.
		RowCursor activeCursor = cursor;
		RowState activeRow = row;
		LmdbFusedSipFactorizedRuntime.Session activeSession = fusedSession;
		NativeScalarFilterAttempt activeScalarAttempt = scalarFilterAttempt;
		cursor = null;

		Throwable failure = primary;
		Throwable cancellation = cancellationFailure();
		// Without another failure, a pending cancellation fails the scalar filter attempt.
		if (failure == null && cancellation != null && activeScalarAttempt != null) {
			activeScalarAttempt.fail(cancellation, true);
		}
		// Cleanup problems are collected into the failure instead of being thrown immediately.
		LmdbFusedSipFactorizedRuntime.Scope sessionScope = null;
		// If attaching fails, sessionScope stays null, so the session telemetry and scope close
		// below are skipped.
		if (activeSession != null) {
			try {
				sessionScope = LmdbFusedSipFactorizedRuntime.attach(activeSession);
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// Close the cursor before recording the session telemetry.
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
		// Only a complete iteration without failure completes the runtime plan.
		if (completed && failure == null && activeRow != null) {
			try {
				activeRow.completeRuntimePlan();
			} catch (RuntimeException | Error problem) {
				failure = KernelRuntime.closeResource(() -> {
					throw problem;
				}, failure);
			}
		}
		// Only a session created by this iteration is closed here.
		if (ownsFusedSession) {
			failure = KernelRuntime.closeResource(activeSession, failure);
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
		// The phase owner is closed in every case.
		failure = KernelRuntime.closeResource(inputPhases, failure);

		cancellation = cancellationFailure();
		// Re-check for a cancellation raised while cleaning up.
		if (failure == null && activeScalarAttempt != null && cancellation != null) {
			activeScalarAttempt.fail(cancellation, true);
		}
		if (failure != null && activeScalarAttempt != null) {
			activeScalarAttempt.fail(failure, true);
		} else if (activeScalarAttempt != null) {
			activeScalarAttempt.accept();
		}
		// The row's attempt is restored to its parent only while this attempt is still the current
		// one.
		if (activeRow != null && activeRow.scalarFilterAttempt == activeScalarAttempt
				&& activeScalarAttempt != null) {
			activeRow.scalarFilterAttempt = activeScalarAttempt.parent();
		}
		scalarFilterAttempt = null;
		fusedSession = null;
		// Dropping these references leaves an ended iteration holding no plan, bindings, row or
		// buffered result.
		step = null;
		base = null;
		row = null;
		next = null;
		return failure;
	}
}
