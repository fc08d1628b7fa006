package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;

	/**
	 * Node of the linked list of threads that are currently inside a read operation of this connection.
	 */
	private static final class ReadThreadRegistration {
		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;

		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;

	}

	private static final class ReplayCleanup {
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();

	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;

	private ReadThreadRegistration firstActiveReadThread;
	private volatile long readCancellationGeneration;

	private boolean replayRequested;

	private boolean replayInProgress;

	private ReplayCleanup replayCleanup;

	private volatile Throwable replayFailure;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;

	private volatile ValueResolutionScope valueResolutionScope;

	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews =
			Collections.newSetFromMap(new IdentityHashMap<>());
	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();

	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;

	private LmdbSailStore.MapGrowthToken pendingGrowthToken;

	/**
	 * Advances the cancellation generation, cancels a replay cleanup that has not started yet and interrupts every
	 * other thread registered as an active reader.
	 */
	private void cancelActiveReads() {
		assert Thread.holdsLock(readAttemptLock);
		// Incremented only under readAttemptLock, so each cancellation produces a new value; the
		// field is volatile so it can be read without the lock.
		readCancellationGeneration++;
		// Only a cleanup that has not started is cancelled; a started one runs to completion.
		// Clearing the field lets scheduleReplayCleanupIfIdleLocked create a new cleanup later.
		if (replayCleanup != null && !replayCleanup.started) {
			replayCleanup.cancelled = true;
			if (replayCleanup.future != null) {
				// cancel(false) leaves a running task uninterrupted.
				replayCleanup.future.cancel(false);
			}
			replayCleanup = null;
		}
		for (ReadThreadRegistration registration = firstActiveReadThread; registration != null; registration = registration.next) {
			Thread thread = registration.thread;
			// The calling thread is never interrupted, even when it is itself a registered reader.
			if (thread != Thread.currentThread()) {
				// The flag is set only when this call causes the interrupt, so an interrupt the
				// thread already had is not counted as coming from the connection.
				if (!thread.isInterrupted()) {
					registration.interruptedByConnection = true;
				}
				thread.interrupt();
			}
		}
	}

	private List<CloseableIteration<?>> endReadOperation() {
		synchronized (readAttemptLock) {
			return endReadOperationLocked();
		}
	}

	/**
	 * Ends one read operation and hands back the delegate closes that were deferred while read operations were active.
	 */
	private List<CloseableIteration<?>> endReadOperationLocked() {
		assert Thread.holdsLock(readAttemptLock);
		active:
		{
			// The counter is decremented before the check, so a release with no matching begin
			// drops it below zero and fails here.
			if (--activeReadOperations >= 0) {
				break active;
			}
			throw new IllegalStateException("LMDB read-operation scope released more than once");
		}
		endReadThread();
		// Deferred closes are handed back only when the last read operation ends. They are copied
		// so the caller can close them outside the lock.
		List<CloseableIteration<?>> deferred = activeReadOperations == 0 && !pendingDelegateCloses.isEmpty()
				? List.copyOf(pendingDelegateCloses) : List.of();
		if (!deferred.isEmpty()) {
			pendingDelegateCloses.clear();
		}
		readAttemptLock.notifyAll();
		return deferred;
	}

	/**
	 * Closes the delegate right away when no read operation is active, otherwise defers the close until the last
	 * active read operation ends.
	 */
	private void closeDelegateWhenIdle(CloseableIteration<?> delegate) {
		if (delegate == null) {
			return;
		}
		CloseableIteration<?> tracked;
		boolean closeNow;
		synchronized (readAttemptLock) {
			// The counter stays raised from registration until the close finishes, including while
			// the close is deferred. scheduleReplayCleanupIfIdleLocked schedules nothing while it
			// is non-zero.
			activeDelegateCloses++;
			tracked = new IterationWrapper<Object>(delegate) {
				@Override
				protected void handleClose() {
					try {
						super.handleClose();
					} finally {
						// Decremented in finally so a failing close still releases its count and
						// wakes waiters.
						synchronized (readAttemptLock) {
							activeDelegateCloses--;
							readAttemptLock.notifyAll();
						}
					}
				}
			};
			closeNow = activeReadOperations == 0;
			if (!closeNow) {
				pendingDelegateCloses.add(tracked);
			}
		}
		if (closeNow) {
			// An immediate close runs outside the lock.
			tracked.close();
		}
	}

	private static Throwable closeDeferredDelegates(List<CloseableIteration<?>> delegates, Throwable failure) {
		return closeDeferredDelegatesWithOutcome(delegates, failure).failure();
	}

	/**
	 * failed is true only when a delegate close threw, and false when the failure was only passed
	 * in.
	 */
	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	private static DeferredCloseOutcome closeDeferredDelegatesWithOutcome(List<CloseableIteration<?>> delegates,
			Throwable failure) {
		if (delegates.isEmpty() && failure == null) {
			return DeferredCloseOutcome.CLEAN;
		}
		boolean failed = false;
		for (CloseableIteration<?> delegate : delegates) {
			try {
				delegate.close();
			} catch (RuntimeException | Error cleanup) {
				failed = true;
				if (failure == null) {
					failure = cleanup;
				} else if (cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		return new DeferredCloseOutcome(failure, failed);
	}

	private LmdbSailStore.MapResizeKind resizeKind(Throwable failure) {
		// The first MapResizeConflictException in the cause chain decides the kind. Without one
		// the pending kind is used, which starts as TRIPLE_STORE.
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof LmdbSailStore.MapResizeConflictException conflict) {
				return conflict.kind();
			}
		}
		return pendingGrowthKind;
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt) {
		ReadExposureScope parent = activeReadExposureScope.get();
		// Value scope precedence is the observation owner, then the operation attempt, then the
		// enclosing scope, then the connection's scope.
		ValueResolutionScope captured = observationOwner != null ? observationOwner.valueScope
				: operationAttempt != null ? operationAttempt.valueScope
				: parent != null ? parent.valueScope : valueResolutionScope;
		return beginReadExposureScope(observationOwner, operationAttempt, captured, false);
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt, ValueResolutionScope valueScope, boolean workerTask) {
		ReadExposureScope parent = activeReadExposureScope.get();
		// A nested scope with neither owner nor attempt inherits the enclosing scope's operation
		// attempt.
		if (observationOwner == null && operationAttempt == null && parent != null) {
			operationAttempt = parent.operationAttempt;
		}
		LmdbSailStore.ReadAttemptLease admission = observationOwner != null ? observationOwner.admissionAttempt
				: operationAttempt != null ? operationAttempt.lease
				: parent != null ? parent.admissionAttempt
				: readAttemptLease;
		ReadExposureScope scope = new ReadExposureScope(parent, observationOwner, operationAttempt, admission);
		scope.valueScope = valueScope;
		scope.valueBinding = valueScope == null ? null
				: workerTask ? valueScope.activate() : valueScope.activateForeground();
		scope.externalValueBinding = QueryExecutionContext.activateExternalValueInitializer(LmdbStoreConnection::protectValueTree);
		// The scope becomes the thread's current scope before registration. If a later step fails,
		// the catch block restores the parent.
		activeReadExposureScope.set(scope);
		try {
			synchronized (readAttemptLock) {
				activeReadExposureScopes.add(scope);
			}
			if (observationOwner != null) {
				scope.captureAll(observationOwner.readViews());
			}
			scope.readResourceBinding = lmdbStore.getBackingStore().enterReadResourceContext(scope::readViews);
			scope.replaySafepoint =
					QueryExecutionContext.activateReplaySafepoint(scope, scope);
			return scope;
		} catch (RuntimeException | Error failure) {
			// Undo the partially opened scope in reverse order and rethrow the original failure.
			if (scope.replaySafepoint != null) {
				try {
					scope.replaySafepoint.close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			// The thread-local is restored only if it still points at this scope.
			if (activeReadExposureScope.get() == scope) {
				if (parent == null) {
					activeReadExposureScope.remove();
				} else {
					activeReadExposureScope.set(parent);
				}
			}
			synchronized (readAttemptLock) {
				activeReadExposureScopes.remove(scope);
			}
			// Bindings are closed in the reverse order of opening, and cleanup failures are added
			// to the original failure.
			closeResources(failure,
					() -> {
						if (scope.readResourceBinding != null) {
							scope.readResourceBinding.close();
						}
					},
					scope.externalValueBinding::close,
					() -> {
						if (scope.valueBinding != null) {
							scope.valueBinding.close();
						}
					});
			throw failure;
		}
	}

	/**
	 * Returns null when no isolation level is given. The attempt is added to operationReadAttempts
	 * only after its lease is registered.
	 */
	private OperationReadAttempt createOperationReadAttempt(IsolationLevel isolationLevel) throws SailException {
		if (isolationLevel == null) {
			return null;
		}
		OperationReadAttempt attempt = new OperationReadAttempt(isolationLevel);
		try {
			attempt.lease = lmdbStore.getBackingStore()
					.registerOperationReadAttempt(attempt, attempt.observer,
							isActive() ? transactionAdmissionLease : null);
		} catch (RuntimeException | Error failure) {
			if (attempt.ownsValueScope) {
				closeResources(failure, attempt.valueScope::close);
			}
			throw failure;
		}
		synchronized (readAttemptLock) {
			operationReadAttempts.add(attempt);
		}
		return attempt;
	}

	private OperationReadAttempt currentOrNewOperationReadAttempt() throws SailException {
		ReadExposureScope parent = activeReadExposureScope.get();
		if (parent != null) {
			return parent.operationAttempt;
		}
		// Inside an active transaction where isTransactionSnapshot holds, no per-operation attempt
		// is created.
		if (isActive() && isTransactionSnapshot()) {
			return null;
		}
		return createOperationReadAttempt(
				isActive()
						? getTransactionIsolation()
						: lmdbStore.getDefaultIsolationLevel());
	}

	private void closeOperationReadAttempt(OperationReadAttempt attempt) {
		if (attempt == null) {
			return;
		}
		LmdbSailStore.ReadAttemptLease lease;
		synchronized (readAttemptLock) {
			// Closing is idempotent. The closed flag is checked and set under the lock, so the
			// lease is released once.
			if (attempt.closed) {
				return;
			}
			attempt.closed = true;
			operationReadAttempts.remove(attempt);
			lease = attempt.lease;
			readAttemptLock.notifyAll();
		}
		// The resources are released outside the connection monitor.
		closeResources(null,
				() -> {
					if (lease != null) {
						lease.close();
					}
				},
				() -> {
					if (lease != null) {
						lease.completeTransaction();
					}
				},
				() -> {
					if (attempt.ownsValueScope) {
						attempt.valueScope.close();
					}
				});
	}

	/**
	 * Scopes must close innermost first. The thread-local is restored before the bindings are
	 * released.
	 */
	private void endReadExposureScope(ReadExposureScope scope) {
		if (activeReadExposureScope.get() != scope) {
			throw new IllegalStateException("LMDB read-exposure scopes must close in nesting order");
		}
		Throwable failure = null;
		try {
			if (scope.replaySafepoint != null) {
				scope.replaySafepoint.close();
			}
		} catch (RuntimeException | Error cleanup) {
			failure = cleanup;
		}
		if (scope.parent == null) {
			activeReadExposureScope.remove();
		} else {
			activeReadExposureScope.set(scope.parent);
		}
		synchronized (readAttemptLock) {
			activeReadExposureScopes.remove(scope);
		}
		Runnable closeReadResourceBinding = () -> {
			if (scope.readResourceBinding != null) {
				scope.readResourceBinding.close();
			}
		};
		Runnable closeExternalValueBinding = scope.externalValueBinding::close;
		// When closing the safepoint failed, the remaining bindings are still closed and that failure stays primary.
		Runnable closeValueBinding = () -> {
			if (scope.valueBinding != null) {
				scope.valueBinding.close();
			}
		};
		if (failure == null) {
			try {
				closeResources(null, closeReadResourceBinding, closeExternalValueBinding,
						closeValueBinding);
			} catch (RuntimeException | Error cleanup) {
				failure = cleanup;
			}
		} else {
			closeResources(failure, closeReadResourceBinding, closeExternalValueBinding,
					closeValueBinding);
		}
		// Only RuntimeException or Error can be captured above, so no checked exception is lost
		// here.
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	private void prepareForReadAttempt() throws SailException {
		prepareForReadAttempt(null);
	}

	/**
	 * Waits until no replay is requested or in progress before a new read attempt may start.
	 */
	private void prepareForReadAttempt(ReplayableIteration<?> existingResult) throws SailException {
		// Detached results, sealed operation attempts and calls made inside an internal read scope
		// on this thread return without waiting.
		if (isDetachedAttemptResult(existingResult)) {
			return;
		}
		if (existingResult != null && existingResult.operationAttempt != null && existingResult.operationAttempt.sealed) {
			return;
		}
		if (internalReadScopeDepth.get() > 0) {
			return;
		}
		while (true) {
			// Retiring and the failure check run outside the lock and are repeated after every
			// wakeup.
			retirePendingReplayIfIdle();
			throwReplayFailureIfPresent();
			synchronized (readAttemptLock) {
				if (transactionFinished && isActive()) {
					if (isDetachedAttemptResultLocked(existingResult)) {
						return;
					}
					throw new SailException("The LMDB connection is closed");
				}
				if (!replayRequested && !replayInProgress) {
					return;
				}
				try {
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					// The interrupt flag is restored before it is turned into a SailException.
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting to restart an LMDB read attempt", e);
				}
			}
		}
	}

	private boolean requestReplayForOperation(OperationReadAttempt operationAttempt,
			LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		// Only views that are still open and belong to this attempt's lease count as affected.
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(operationAttempt.lease))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		var reservedEpoch = lmdbStore.getBackingStore().reservedEpochLease(operationAttempt.lease);
		boolean reservedEpochAffected = reservedEpoch != null && affectedViews.contains(reservedEpoch);
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			// The attempt list is checked again under the lock before anything is marked.
			if (!attempts.contains(operationAttempt.lease) || !isOperationReplayAvailableLocked(operationAttempt, token)) {
				return false;
			}
			for (ReadExposureScope scope : activeReadExposureScopes) {
				// Scopes that are not exposed yet take the affected views, so the relevance checks
				// below see them.
				if (scope.operationAttempt == operationAttempt && !scope.exposed) {
					scope.readViews.addAll(affectedViews);
				}
			}

			// Relevance is decided before acceptGrowth, so the attempt accepts growth only when a
			// scope, plan or iteration will replay. An iteration past the retry limit still
			// qualifies when it already holds this growth token.
			boolean relevant = activeReadExposureScopes.stream()
					.anyMatch(scope -> scope.operationAttempt == operationAttempt && !scope.exposed
							&& !intersecting(scope.readViews(), affectedViews).isEmpty()) ||
					openReplayPlans.stream()
							.anyMatch(plan -> plan.operationAttempt == operationAttempt
									&& !intersecting(plan.readViews, affectedViews).isEmpty()) ||
					replayableIterations.stream()
							.anyMatch(iteration -> iteration.operationAttempt == operationAttempt && !iteration.isClosed()
									&& !iteration.attemptFinished && !iteration.observed
									&& iteration.factory != null
									&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
											|| iteration.growthToken == token)
									&& (!intersecting(iteration.readViews(), affectedViews).isEmpty() ||
											(reservedEpochAffected && iteration.delegate == null)));
			if (!relevant || !operationAttempt.acceptGrowth(kind, token)) {
				return false;
			}
			for (ReadExposureScope scope : activeReadExposureScopes) {
				if (scope.operationAttempt == operationAttempt && !scope.exposed
						&& !intersecting(scope.readViews(), affectedViews).isEmpty()) {
					scope.requestGrowth(kind, token);
				}
			}
			for (ReplayPlanIteration<?> plan : openReplayPlans) {
				if (plan.operationAttempt == operationAttempt && !intersecting(plan.readViews, affectedViews).isEmpty()) {
					plan.requestGrowth(kind, token);
					pendingPlanReplays.add(plan);
				}
			}
			for (ReplayableIteration<?> iteration : replayableIterations) {
				if (iteration.operationAttempt == operationAttempt && !iteration.isClosed() && !iteration.attemptFinished
						&& !iteration.observed
						&& iteration.factory != null
						&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
								|| iteration.growthToken == token)) {
					Set<LmdbSailStore.ReadViewLease> intersecting =
							intersecting(iteration.readViews(), affectedViews);
					// An iteration without a delegate is tied to the reserved epoch view when that
					// view is affected.
					if (reservedEpochAffected && iteration.delegate == null) {
						intersecting.add(reservedEpoch);
					}
					if (!intersecting.isEmpty()) {
						iteration.requestGrowth(kind, token, intersecting);
						pendingResultReplays.add(iteration);
					}
				}
			}
			scheduleCleanup = scheduleReplayCleanupIfIdleLocked();
			readAttemptLock.notifyAll();
		}
		// True when no cleanup had to be scheduled; otherwise true only if submission succeeded.
		return scheduleCleanup == null || submitReplayCleanup(scheduleCleanup);
	}

	private boolean requestReplayForMapGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		LmdbSailStore.ReadAttemptLease attempt = readAttemptLease;
		if (attempt == null) {
			return false;
		}
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(attempt))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			// readAttemptLease is volatile and may have changed since it was read above, so it is
			// compared again under the lock.
			if (attempt == null || attempt != readAttemptLease || !attempts.contains(attempt)
					|| !isResultReplayAvailableLocked()) {
				return false;
			}

			boolean transactionSnapshot = isTransactionSnapshot();
			boolean accepted = false;
			// In a snapshot transaction the growth is recorded for the whole connection through
			// pendingGrowthViews and replayRequested, not per iteration.
			if (transactionSnapshot && !isReplayEligibleLocked()) {
				return false;
			}
			pendingGrowthToken = token;
			pendingGrowthKind = kind;
			if (transactionSnapshot) {
				pendingGrowthViews.addAll(affectedViews);
				replayRequested = true;
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed && exposure.intersects(affectedViews)) {
						exposure.requestGrowth(kind, token);
					}
				}
				accepted = true;
			} else {
				for (ReplayableIteration<?> iteration : replayableIterations) {
					if (!iteration.isClosed() && !iteration.attemptFinished && !iteration.observed
							&& iteration.factory != null
							&& iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()) {
						Set<LmdbSailStore.ReadViewLease> intersecting =
								intersecting(iteration.readViews(), affectedViews);
						if (!intersecting.isEmpty()) {
							iteration.requestGrowth(kind, token, intersecting);
							pendingResultReplays.add(iteration);
							accepted = true;
						}
					}
				}
			}
			if (!transactionSnapshot) {
				for (ReplayPlanIteration<?> plan : openReplayPlans) {
					if (!plan.isClosed() && plan.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& !intersecting(plan.readViews, affectedViews).isEmpty()) {
						plan.requestGrowth(kind, token);
						pendingPlanReplays.add(plan);
						accepted = true;
					}
				}
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed && exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& (exposure.observationOwner == null
									|| (!exposure.observationOwner.attemptFinished
									&& !exposure.observationOwner.observed))
							&& (exposure.observationOwner == null || exposure.observationOwner.replayAttempts
									< lmdbStore.getReadOnlyReplayMaxRetries()) && !intersecting(
									exposure.readViews(),
									affectedViews).isEmpty()) {
						exposure.requestGrowth(kind, token);
						accepted = true;
					}
				}
			}
			if (!accepted) {
				// The token is cleared only if no later request has replaced it.
				if (pendingGrowthToken == token) {
					pendingGrowthToken = null;
				}
				return false;
			}
			scheduleCleanup = accepted ? scheduleReplayCleanupIfIdleLocked() : null;
			readAttemptLock.notifyAll();
		}
		if (scheduleCleanup != null && !submitReplayCleanup(scheduleCleanup)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the replay cleanup when a replay is pending and no read operation, read creation or delegate close is
	 * active; returns null otherwise.
	 */
	private ReplayCleanup scheduleReplayCleanupIfIdleLocked() {
		boolean pendingResult = pendingResultReplays.stream()
				.anyMatch(iteration -> !iteration.isClosed() && !iteration.attemptFinished
						&& !iteration.observed
						&& iteration.factory != null && iteration.growthToken != null
						&& !iteration.replayInProgress && iteration.replayFailure == null);
		// At most one cleanup exists at a time. Any recorded replay failure, or any active read,
		// creation or delegate close, postpones scheduling.
		if ((replayFailure != null) || (!replayRequested && !pendingResult) || activeReadOperations != 0
				|| activeReadCreations != 0 || activeDelegateCloses != 0 || replayInProgress || replayCleanup != null) {
			return null;
		}
		// While this field is set, no further cleanup is created.
		replayCleanup = new ReplayCleanup();
		return replayCleanup;
	}

}
