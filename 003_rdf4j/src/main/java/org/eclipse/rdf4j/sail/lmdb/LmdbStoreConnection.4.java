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

	private final Object readAttemptLock = new Object();
	/**
	 * Identity sets, so distinct but equal iterations or scopes are tracked separately.
	 */
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;

	/**
	 * Per-thread node of the doubly linked list of threads inside a read. depth counts nested
	 * entries on that thread.
	 */
	private static final class ReadThreadRegistration {
		private final Thread owner = Thread.currentThread();
		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;
		private int scopeDepth;
		private ReadExposureScope exposure;
		private ValueResolutionScope.Foreground foreground;

		private LmdbSailStore.ReadResourceSlot resources;
	}

	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);

	private ReadThreadRegistration firstActiveReadThread;

	private volatile long readCancellationGeneration;
	private int readAttemptWaiters;
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;
	private boolean transactionFinished;

	private static final class ReplayCleanup {
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	private ReplayCleanup replayCleanup;

	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private long readAttemptGeneration;

	/**
	 * Returns -1 without registering the thread while a replay is requested or running. Only a
	 * non-negative result is paired with endReadCreation, because an extra end drives
	 * activeReadCreations below zero and throws.
	 */
	private long beginReadCreation() throws SailException {
		synchronized (readAttemptLock) {
			if (transactionFinished && isActive()) {
				throw new SailException("The LMDB connection is closed");
			}
			if (replayRequested || replayInProgress) {
				return -1L;
			}
			beginReadThread();
			activeReadCreations++;
			return readAttemptGeneration;
		}
	}

	private void endReadCreation() {
		synchronized (readAttemptLock) {
			if (--activeReadCreations < 0) {
				throw new IllegalStateException("LMDB read-creation scope released more than once");
			}
			endReadThread();
			notifyReadAttemptWaiters();
		}
	}

	private ReadThreadRegistration beginReadThread() {
		return beginReadThread(readThreadRegistration.get());
	}

	/**
	 * The outermost entry on a thread snapshots the cancellation generation and links the
	 * registration at the head of the active-thread list. Nested entries only raise depth.
	 */
	private ReadThreadRegistration beginReadThread(ReadThreadRegistration registration) {
		assert Thread.holdsLock(readAttemptLock);
		assert registration.owner == Thread.currentThread();
		if (!isOpen()) {
			throw new SailException("The LMDB connection is closed");
		}
		if (registration.depth == 0) {
			registration.cancellationGeneration = readCancellationGeneration;
			registration.interruptedByConnection = false;
			registration.thread = Thread.currentThread();
			registration.next = firstActiveReadThread;
			if (firstActiveReadThread != null) {
				firstActiveReadThread.previous = registration;
			}
			firstActiveReadThread = registration;
		} else if (registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
		registration.depth++;
		return registration;
	}

	private void endReadThread() {
		endReadThread(readThreadRegistration.get());
	}

	/**
	 * The registration is unlinked only when its outermost entry ends. Each begin must be matched
	 * by exactly one end on the same thread.
	 */
	private void endReadThread(ReadThreadRegistration registration) {
		assert Thread.holdsLock(readAttemptLock);
		assert registration.owner == Thread.currentThread();
		if (--registration.depth == 0) {
			registration.interruptedByConnection = false;
			if (registration.previous == null) {
				firstActiveReadThread = registration.next;
			} else {
				registration.previous.next = registration.next;
			}
			if (registration.next != null) {
				registration.next.previous = registration.previous;
			}
			registration.thread = null;
			registration.previous = null;
			registration.next = null;
		}
	}

	@Override
	protected void onShutdownRequested() {
		synchronized (readAttemptLock) {
			cancelActiveReads();
			readAttemptLock.notifyAll();
		}
	}

	/**
	 * Bumping the generation makes every nested beginReadThread on an already registered thread
	 * fail. Every other registered thread is interrupted, and the calling thread is skipped so it
	 * is not interrupted by its own shutdown. interruptedByConnection is set only when the thread
	 * was not already interrupted, so a thread can tell a cancellation interrupt apart from one it
	 * already had. A replay cleanup that has not started is dropped, and its future is cancelled
	 * without interrupting.
	 */
	private void cancelActiveReads() {
		assert Thread.holdsLock(readAttemptLock);
		readCancellationGeneration += 1;
		if (replayCleanup != null && !replayCleanup.started) {
			replayCleanup.cancelled = true;
			if (replayCleanup.future != null) {
				replayCleanup.future.cancel(false);
			}
			replayCleanup = null;
		}
		for (ReadThreadRegistration registration = firstActiveReadThread; registration != null; registration = registration.next) {
			Thread thread = registration.thread;
			if (thread != Thread.currentThread()) {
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

	private List<CloseableIteration<?>> endReadOperationLocked() {
		return endReadOperationLocked(readThreadRegistration.get());
	}

	/**
	 * Delegate closes deferred while reads were running are handed back only when the last read
	 * operation ends. They are returned, not closed here, so they are closed without holding
	 * readAttemptLock.
	 */
	private List<CloseableIteration<?>> endReadOperationLocked(ReadThreadRegistration registration) {
		assert Thread.holdsLock(readAttemptLock);
		if (--activeReadOperations < 0) {
			throw new IllegalStateException("LMDB read-operation scope released more than once");
		}
		endReadThread(registration);
		List<CloseableIteration<?>> deferred = activeReadOperations == 0 && !pendingDelegateCloses.isEmpty()
				? List.copyOf(pendingDelegateCloses)
				: List.of();
		if (!deferred.isEmpty()) {
			pendingDelegateCloses.clear();
		}
		notifyReadAttemptWaiters();
		return deferred;
	}

	private void notifyReadAttemptWaiters() {
		assert Thread.holdsLock(readAttemptLock);
		if (readAttemptWaiters != 0) {
			readAttemptLock.notifyAll();
		}
	}

	/**
	 * Waiters are counted so that notifyReadAttemptWaiters can skip notifyAll when nobody waits.
	 * Callers recheck their condition after waking.
	 */
	private void awaitReadAttemptChange() throws InterruptedException {
		assert Thread.holdsLock(readAttemptLock);
		readAttemptWaiters++;
		try {
			readAttemptLock.wait();
		} finally {
			readAttemptWaiters--;
		}
	}

	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();

	/**
	 * While any read operation is active, the close is queued and runs when the last one ends.
	 * activeDelegateCloses rises before the wrapper exists, so waiters see the close as pending
	 * until the delegate has fully closed. An immediate close runs outside the lock.
	 */
	private void closeDelegateWhenIdle(CloseableIteration<?> delegate) {
		if (delegate == null) {
			return;
		}
		final CloseableIteration<?> tracked;
		boolean closeNow;
		synchronized (readAttemptLock) {
			activeDelegateCloses++;
			// The wrapper decrements the active count only after the delegate itself is fully closed.
			tracked = new IterationWrapper<Object>(delegate) {
				@Override
				protected void handleClose() {
					try {
						super.handleClose();
					} finally {
						synchronized (readAttemptLock) {
							activeDelegateCloses--;
							notifyReadAttemptWaiters();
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
			tracked.close();
		}
	}

	private static Throwable closeDeferredDelegates(List<CloseableIteration<?>> delegates, Throwable failure) {
		return closeDeferredDelegatesWithOutcome(delegates, failure).failure();
	}

	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	/**
	 * The first failure is kept and later ones are added as suppressed. The same instance is never
	 * added to itself, because Throwable.addSuppressed rejects that. failed is true only when a
	 * close threw, not when a failure was passed in. With nothing to close and no failure, the
	 * shared CLEAN outcome is returned.
	 */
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

	/**
	 * Walks the cause chain for a resize conflict. If there is none, the pending growth kind is
	 * used.
	 */
	private LmdbSailStore.MapResizeKind resizeKind(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof LmdbSailStore.MapResizeConflictException) {
				return ((LmdbSailStore.MapResizeConflictException) current).kind();
			}
		}
		return pendingGrowthKind;
	}

	/**
	 * The value scope is taken from the result, then the operation attempt, then the enclosing
	 * scope, and finally the connection.
	 */
	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt) {
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		ValueResolutionScope captured = observationOwner != null ? observationOwner.valueScope
				: operationAttempt != null ? operationAttempt.valueScope
						: parent != null ? parent.valueScope : valueResolutionScope;
		return beginReadExposureScope(observationOwner, operationAttempt, captured, false);
	}

	/**
	 * When neither owner nor attempt is given, a nested scope inherits its parent's operation
	 * attempt. The admission lease is taken from the owner, then the attempt, then the parent, and
	 * finally the connection lease.
	 */
	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt, ValueResolutionScope valueScope, boolean workerTask) {
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		if (observationOwner == null && operationAttempt == null && parent != null) {
			operationAttempt = parent.operationAttempt;
		}
		LmdbSailStore.ReadAttemptLease admission = observationOwner != null ? observationOwner.admissionAttempt
				: operationAttempt != null ? operationAttempt.lease
						: parent != null ? parent.admissionAttempt : readAttemptLease;
		ReadExposureScope scope = new ReadExposureScope(parent, observationOwner, operationAttempt, admission);
		scope.valueScope = valueScope;
		scope.valueBinding = valueScope == null ? null
				: workerTask ? valueScope.activate() : valueScope.activateForeground();
		scope.externalValueBinding = QueryExecutionContext
				.activateExternalValueInitializer(LmdbStoreConnection::protectValueTree);
		readThreadRegistration.get().exposure = scope;
		try {
			synchronized (readAttemptLock) {
				activeReadExposureScopes.add(scope);
			}
			if (observationOwner != null) {
				scope.captureAll(observationOwner.readViews());
			}
			scope.readResourceBinding = lmdbStore.getBackingStore().enterReadResourceContext(scope::readViews);
			scope.replaySafepoint = QueryExecutionContext.activateReplaySafepoint(scope, scope);
			return scope;
		} catch (RuntimeException | Error failure) {
			if (scope.replaySafepoint != null) {
				try {
					scope.replaySafepoint.close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			// The parent is restored only when this scope is still current, so a scope installed
			// meanwhile is left untouched.
			if (readThreadRegistration.get().exposure == scope) {
				if (parent == null) {
					readThreadRegistration.get().exposure = null;
				} else {
					readThreadRegistration.get().exposure = parent;
				}
			}
			synchronized (readAttemptLock) {
				activeReadExposureScopes.remove(scope);
			}
			closeResources(failure, () -> {
				if (scope.readResourceBinding != null) {
					scope.readResourceBinding.close();
				}
			}, scope.externalValueBinding::close, () -> {
				if (scope.valueBinding != null) {
					scope.valueBinding.close();
				}
			});
			throw failure;
		}
	}

	/**
	 * A null isolation level means no operation attempt. Inside a transaction the new lease is
	 * admitted under the transaction's lease. The attempt is tracked only after its lease was
	 * obtained. If registration fails, a value scope owned by the attempt is closed.
	 */
	private OperationReadAttempt createOperationReadAttempt(IsolationLevel isolationLevel) throws SailException {
		if (isolationLevel == null) {
			return null;
		}
		OperationReadAttempt attempt = new OperationReadAttempt(isolationLevel);
		try {
			attempt.lease = lmdbStore.getBackingStore().registerOperationReadAttempt(attempt, attempt.observer,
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

	/**
	 * Nested reads reuse the enclosing scope's attempt, which may be null. A transaction with
	 * snapshot reads gets none of its own.
	 */
	private OperationReadAttempt currentOrNewOperationReadAttempt() throws SailException {
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		if (parent != null) {
			return parent.operationAttempt;
		}
		if (isActive() && isTransactionSnapshot()) {
			return null;
		}
		return createOperationReadAttempt(
				isActive() ? getTransactionIsolation() : lmdbStore.getDefaultIsolationLevel());
	}

	/**
	 * Repeated calls are ignored through the closed flag, which is set under the lock. The lease
	 * is closed and its transaction completed outside the lock, then an owned value scope is
	 * closed.
	 */
	private void closeOperationReadAttempt(OperationReadAttempt attempt) {
		if (attempt == null) {
			return;
		}
		final LmdbSailStore.ReadAttemptLease lease;
		synchronized (readAttemptLock) {
			if (attempt.closed) {
				return;
			}
			attempt.closed = true;
			operationReadAttempts.remove(attempt);
			lease = attempt.lease;
			notifyReadAttemptWaiters();
		}
		closeResources(null, () -> {
			if (lease != null) {
				lease.close();
			}
		}, () -> {
			if (lease != null) {
				lease.completeTransaction();
			}
		}, () -> {
			if (attempt.ownsValueScope) {
				attempt.valueScope.close();
			}
		});
	}

	/**
	 * Scopes must end innermost first. The replay safepoint closes before the thread's exposure is
	 * restored, and the remaining bindings close in reverse order of opening. A checked failure is
	 * wrapped in a SailException.
	 */
	private void endReadExposureScope(ReadExposureScope scope) {
		if (readThreadRegistration.get().exposure != scope) {
			throw new IllegalStateException("LMDB read-exposure scopes must close in nesting order");
		}
		Throwable failure = closeActivation(scope.replaySafepoint, null);
		if (scope.parent == null) {
			readThreadRegistration.get().exposure = null;
		} else {
			readThreadRegistration.get().exposure = scope.parent;
		}
		synchronized (readAttemptLock) {
			activeReadExposureScopes.remove(scope);
		}
		failure = closeActivation(scope.readResourceBinding, failure);
		failure = closeActivation(scope.externalValueBinding, failure);
		failure = closeActivation(scope.valueBinding, failure);
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure instanceof Error) {
			throw (Error) failure;
		} else if (failure != null) {
			throw new SailException("Unable to close LMDB read-exposure scope", failure);
		}
	}

	private void prepareForReadAttempt() throws SailException {
		prepareForReadAttempt(null);
	}

	/**
	 * No wait happens for a detached result, for a result whose operation attempt is sealed, or
	 * inside an open scope on this thread. Otherwise the call blocks until no replay is requested
	 * or in progress. A wakeup is rechecked in the loop, and an interrupt is restored before it is
	 * reported.
	 */
	private void prepareForReadAttempt(ReplayableIteration<?> existingResult) throws SailException {
		if (isDetachedAttemptResult(existingResult)) {
			return;
		}
		if (existingResult != null && existingResult.operationAttempt != null && existingResult.operationAttempt.sealed) {
			return;
		}
		if (readThreadRegistration.get().scopeDepth > 0) {
			return;
		}
		while (true) {
			retirePendingReplayIfIdle();
			throwReplayFailureIfPresent();
			synchronized (readAttemptLock) {
				if (transactionFinished && isActive()) {
					if (isDetachedAttemptResultLocked(existingResult)) {
						return;
					}
					throw new SailException("The LMDB connection is closed");
				}
				if (replayRequested || replayInProgress) {
					try {
						awaitReadAttemptChange();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new SailException("Interrupted while waiting to restart an LMDB read attempt", e);
					}
					continue;
				}
				return;
			}
		}
	}

	/**
	 * Asks for a replay of one operation's open work after map growth touches views leased by that
	 * operation. It returns false when none of its unclosed views are affected, when its lease is
	 * not in attempts, or when nothing still reading an affected view would accept the growth.
	 */
	private boolean requestReplayForOperation(OperationReadAttempt operationAttempt, LmdbSailStore.MapResizeKind kind,
			LmdbSailStore.MapGrowthToken token, long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream()
				.filter(view -> !view.isClosed() && view.belongsTo(operationAttempt.lease))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		LmdbSailStore.ReadViewLease reservedEpoch = lmdbStore.getBackingStore()
				.reservedEpochLease(operationAttempt.lease);
		boolean reservedEpochAffected = reservedEpoch != null && affectedViews.contains(reservedEpoch);
		ReplayCleanup scheduledCleanup;
		synchronized (readAttemptLock) {
			if (!attempts.contains(operationAttempt.lease) || !isOperationReplayAvailableLocked(operationAttempt, token)) {
				// Unexposed scopes of this operation record every affected view before relevance
				// is judged.
				return false;
			}
			for (ReadExposureScope scope : activeReadExposureScopes) {
				if (scope.operationAttempt == operationAttempt && !scope.exposed) {
					scope.readViews.addAll(affectedViews);
				}
			}
			// Growth is only accepted when an open scope, plan or result of this operation still reads an affected view.
			boolean relevant = activeReadExposureScopes.stream()
					.anyMatch(scope -> scope.operationAttempt == operationAttempt && !scope.exposed
							&& !intersecting(scope.readViews(), affectedViews).isEmpty())
					|| openReplayPlans.stream()
							.anyMatch(plan -> plan.operationAttempt == operationAttempt
									&& !intersecting(plan.readViews, affectedViews).isEmpty())
					|| replayableIterations.stream()
							.anyMatch(iteration -> iteration.operationAttempt == operationAttempt
									&& !iteration.isClosed() && !iteration.attemptFinished && !iteration.observed
									&& iteration.factory != null
									&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
											|| iteration.growthToken == token)
									&& (!intersecting(iteration.readViews(), affectedViews).isEmpty()
											|| reservedEpochAffected && iteration.delegate == null));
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
				if (iteration.operationAttempt == operationAttempt && !iteration.isClosed()
						&& !iteration.attemptFinished && !iteration.observed && iteration.factory != null
						&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
								|| iteration.growthToken == token)) {
					Set<LmdbSailStore.ReadViewLease> intersecting = intersecting(iteration.readViews(), affectedViews);
					// A result with no delegate yet has read nothing but the reserved epoch, so
					// that epoch alone is enough to make it replay.
					if (reservedEpochAffected && iteration.delegate == null) {
						intersecting.add(reservedEpoch);
					}
					if (!intersecting.isEmpty()) {
						iteration.requestGrowth(kind, token, intersecting);
						pendingResultReplays.add(iteration);
					}
				}
			}
			scheduledCleanup = scheduleReplayCleanupIfIdleLocked();
			readAttemptLock.notifyAll();
		}
		// The cleanup is submitted after readAttemptLock is released. It returns true when no
		// cleanup was scheduled.
		return scheduledCleanup == null || submitReplayCleanup(scheduledCleanup);
	}

}
