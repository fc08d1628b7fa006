package org.eclipse.rdf4j.sail.lmdb;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;

/**
 * Connection whose reads can be replayed after LMDB map growth. All replay bookkeeping is guarded
 * by readAttemptLock, and the sets compare by identity.
 */
public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {
	private static final class ReplayCleanup {
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	protected final LmdbStore lmdbStore;
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;
	private ReplayCleanup replayCleanup;
	private boolean replayTransactionStart;
	private boolean transactionWriteAttempted;

	private boolean transactionObserved;
	private boolean transactionReplayable = true;

	private boolean transactionFinished;
	/**
	 * Volatile because it is read without readAttemptLock.
	 */
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private volatile Throwable replayFailure;
	private long readAttemptGeneration;

	/**
	 * Asks for reads on the current attempt to be replayed after a map growth. Returns true only
	 * if some unexposed read touching an open affected view was marked and any needed cleanup was
	 * submitted. Marks already set stay in place when submission fails.
	 */
	private boolean requestReplayForMapGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		LmdbSailStore.ReadAttemptLease attempt = readAttemptLease;
		if (attempt == null) {
			return false;
		}
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(attempt)).forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			// readAttemptLease is volatile and was read without the lock, so the attempt is
			// checked again here before any state is changed.
			if (attempt == null || attempt != readAttemptLease || !attempts.contains(attempt)
					|| !isResultReplayAvailableLocked()) {
				return false;
			}
			boolean transactionSnapshot = isTransactionSnapshot();
			boolean accepted = false;
			if (transactionSnapshot && !isReplayEligibleLocked()) {
				return false;
			}
			pendingGrowthToken = token;
			pendingGrowthKind = kind;
			// A transaction snapshot replays as a whole. Only the request and the views are
			// recorded here; exposure scopes get the token only while nothing has been exposed to
			// the caller.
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
				// Outside a transaction snapshot each iteration replays on its own. Iterations are
				// skipped if they are closed, finished, already observed, lack a factory to
				// recreate them, or have used up the retry limit.
				for (ReplayableIteration<?> iteration : replayableIterations) {
					if (iteration.isClosed() || iteration.attemptFinished || iteration.observed
							|| iteration.factory == null
							|| iteration.replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()) {
						continue;
					}
					Set<LmdbSailStore.ReadViewLease> intersecting = intersecting(iteration.readViews(),
							affectedViews);
					if (intersecting.isEmpty()) {
						continue;
					}
					iteration.requestGrowth(kind, token, intersecting);
					pendingResultReplays.add(iteration);
					accepted = true;
				}
				for (ReplayPlanIteration<?> plan : openReplayPlans) {
					if (plan.isClosed() || plan.replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()
							|| intersecting(plan.readViews, affectedViews).isEmpty()) {
						continue;
					}
					plan.requestGrowth(kind, token);
					pendingPlanReplays.add(plan);
					accepted = true;
				}
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed
							&& exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& (exposure.observationOwner == null
									|| !exposure.observationOwner.attemptFinished
											&& !exposure.observationOwner.observed)
							&& (exposure.observationOwner == null
									|| exposure.observationOwner.replayAttempts < lmdbStore
											.getReadOnlyReplayMaxRetries())
							&& !intersecting(exposure.readViews(), affectedViews).isEmpty()) {
						exposure.requestGrowth(kind, token);
						accepted = true;
					}
				}
				// Nothing took the token, so the pending token set above is cleared again and
				// callers read the growth as not handled.
				if (!accepted) {
					if (pendingGrowthToken == token) {
						pendingGrowthToken = null;
					}
					return false;
				}
			}
			// Cleanup is chosen under the lock but submitted after it is released. The submitted
			// task synchronizes on readAttemptLock itself.
			scheduleCleanup = accepted ? scheduleReplayCleanupIfIdleLocked() : null;
			readAttemptLock.notifyAll();
		}
		if (scheduleCleanup != null && !submitReplayCleanup(scheduleCleanup)) {
			return false;
		}
		return true;
	}

	/**
	 * Allows at most one cleanup at a time. A cleanup is created only when nothing is reading,
	 * creating or closing a delegate and no replay failure is recorded. A pending result replay
	 * counts only while it still holds a growth token and is not already replaying or failed.
	 */
	private ReplayCleanup scheduleReplayCleanupIfIdleLocked() {
		boolean pendingResult = pendingResultReplays.stream().anyMatch(iteration -> !iteration.isClosed()
				&& !iteration.attemptFinished
				&& !iteration.observed
				&& iteration.factory != null
				&& iteration.growthToken != null
				&& !iteration.replayInProgress
				&& iteration.replayFailure == null);
		if (replayFailure == null && (replayRequested || pendingResult) && activeReadOperations == 0
				&& activeReadCreations == 0
				&& activeDelegateCloses == 0
				&& !replayInProgress
				&& replayCleanup == null) {
			replayCleanup = new ReplayCleanup();
			return replayCleanup;
		}
		return null;
	}

	/**
	 * Returns false only when the executor rejects the task. In that case a failure is recorded so
	 * waiting reads see it.
	 */
	private boolean submitReplayCleanup(ReplayCleanup cleanup) {
		try {
			Future<?> future = lmdbStore.getBackingStore().submitReplayRetirement(() -> {
				synchronized (readAttemptLock) {
					// A cancel may come before the task runs, so the flag is checked under the
					// lock.
					if (cleanup.cancelled) {
						return;
					}
					if (!isOpen()) {
						// Clearing the slot on a closed connection lets waiters wake instead of
						// blocking on a cleanup that never ran.
						replayCleanup = null;
						readAttemptLock.notifyAll();
						return;
					}
					beginReadThread();
					cleanup.started = true;
				}
				try {
					retirePendingReplayIfIdle();
				} catch (RuntimeException | Error failure) {
					synchronized (readAttemptLock) {
						replayFailure = failure;
						replayRequested = false;
						readAttemptLock.notifyAll();
					}
				} finally {
					// Always frees the slot and tries again, so requests that arrived during this
					// run are not lost. Once a failure is recorded, rescheduling yields null.
					ReplayCleanup reschedule;
					synchronized (readAttemptLock) {
						endReadThread();
						replayCleanup = null;
						reschedule = scheduleReplayCleanupIfIdleLocked();
						readAttemptLock.notifyAll();
					}
					if (reschedule != null) {
						submitReplayCleanup(reschedule);
					}
				}
			});
			// The future is stored only after submission. A cancel that raced in between is
			// applied here, and cancel(false) leaves a running task uninterrupted.
			synchronized (readAttemptLock) {
				cleanup.future = future;
				if (cleanup.cancelled) {
					future.cancel(false);
				}
			}
			return true;
		} catch (RejectedExecutionException rejected) {
			synchronized (readAttemptLock) {
				// A rejection of an already cancelled cleanup needs no failure.
				if (cleanup.cancelled) {
					return true;
				}
				replayFailure = new SailException(
						"LMDB store is closing; cannot retire a read attempt", rejected);
				replayRequested = false;
				replayCleanup = null;
				readAttemptLock.notifyAll();
				return false;
			}
		}
	}

	/**
	 * Keeps the views of readViews that affectedViews holds, compared by identity. The result is
	 * empty when none match.
	 */
	private Set<LmdbSailStore.ReadViewLease> intersecting(List<LmdbSailStore.ReadViewLease> readViews,
			Set<LmdbSailStore.ReadViewLease> affectedViews) {
		Set<LmdbSailStore.ReadViewLease> result = Collections.newSetFromMap(new IdentityHashMap<>());
		for (LmdbSailStore.ReadViewLease readView : readViews) {
			if (affectedViews.contains(readView)) {
				result.add(readView);
			}
		}
		return result;
	}

	private Set<LmdbSailStore.ReadViewLease> newIdentitySet(Iterable<LmdbSailStore.ReadViewLease> readViews) {
		Set<LmdbSailStore.ReadViewLease> result = Collections.newSetFromMap(new IdentityHashMap<>());
		readViews.forEach(result::add);
		return result;
	}

	private void awaitGrowthEnd(LmdbSailStore.MapGrowthToken token) throws SailException {
		// A missing token is an error rather than a reason to skip the wait.
		if (token == null) {
			throw new SailException("A retried LMDB read has no map-growth generation to await");
		}
		lmdbStore.getBackingStore().awaitGrowthEnd(token);
	}

	private void clearCompletedGrowth(LmdbSailStore.MapGrowthToken token) {
		synchronized (readAttemptLock) {
			// The pending views are dropped only if no newer growth replaced this token. Waiters
			// are woken either way.
			if (pendingGrowthToken == token) {
				pendingGrowthToken = null;
				pendingGrowthViews.clear();
			}
			readAttemptLock.notifyAll();
		}
	}

	private static void throwIfCancelled(ReplayableIteration<?> owner) {
		if (owner != null && owner.cancellationRequested) {
			throw new QueryInterruptedException("Query evaluation was cancelled");
		}
	}

	private static void checkLifecycleCancellation(CancellationSignal signal) {
		if (signal.isCancelled()) {
			throw new SailException("The LMDB read operation was cancelled");
		}
	}

	private boolean isDetachedAttemptResult(ReplayableIteration<?> iteration) {
		synchronized (readAttemptLock) {
			return isDetachedAttemptResultLocked(iteration);
		}
	}

	private boolean isDetachedAttemptResultLocked(ReplayableIteration<?> iteration) {
		return iteration != null && iteration.hasFinishedAttemptDelegate();
	}

	private boolean isResultReplayAvailableLocked() {
		// A connection-level result replay requires an active, unfinished, write-free, replayable
		// transaction with an open lease at a replay isolation level.
		return transactionReplayable
				&& !transactionFinished
				&& !transactionWriteAttempted
				&& isActive()
				&& readAttemptLease != null
				&& !readAttemptLease.isClosed()
				&& isReplayIsolation(getTransactionIsolation());
	}

	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt) {
		return operationAttempt != null
				&& !operationAttempt.closed
				&& !operationAttempt.sealed
				&& operationAttempt.lease != null
				&& !operationAttempt.lease.isClosed()
				&& operationAttempt.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
				&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	/**
	 * This lets an attempt that has used up its retries still finish the replay for the growth
	 * token it already accepted. Both its current and last token must be that token.
	 */
	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		return isOperationReplayAvailableLocked(operationAttempt)
				|| operationAttempt != null
						&& !operationAttempt.closed
						&& !operationAttempt.sealed
						&& operationAttempt.lease != null
						&& !operationAttempt.lease.isClosed()
						&& acceptedToken != null
						&& operationAttempt.growthToken == acceptedToken
						&& operationAttempt.lastGrowthToken == acceptedToken
						&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	private boolean isResultReplayAvailableLocked(ReplayableIteration<?> iteration,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		// Iterations bound to an operation attempt follow that attempt's state, not the
		// connection's.
		if (iteration != null && iteration.operationAttempt != null) {
			return isOperationReplayAvailableLocked(iteration.operationAttempt, acceptedToken);
		}
		return isResultReplayAvailableLocked();
	}

	/**
	 * Whole-transaction replay also needs no observed results and retries left. Any unfinished
	 * open iteration without a factory blocks it, since that iteration could not be recreated.
	 */
	private boolean isReplayEligibleLocked() {
		boolean transactionSnapshot = isTransactionSnapshot();
		if (!transactionSnapshot
				|| !transactionReplayable
				|| transactionFinished
				|| transactionWriteAttempted
				|| transactionObserved
				|| !isActive()
				|| readAttemptLease == null
				|| readAttemptLease.isClosed()
				|| replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()) {
			return false;
		}
		if (!isReplayIsolation(getTransactionIsolation())) {
			return false;
		}
		for (ReplayableIteration<?> iteration : replayableIterations) {
			if (iteration.attemptFinished) {
				continue;
			}
			if (!iteration.isClosed() && iteration.factory == null) {
				return false;
			}
			if (!transactionSnapshot && !iteration.isClosed() && iteration.observed) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Waits out a replay already running and rethrows a stored failure. It does nothing while any
	 * read is in flight. A transaction replay takes precedence over result replays.
	 */
	private void retirePendingReplayIfIdle() throws SailException {
		List<LmdbSailStore.ReadViewLease> growthViews = List.of();
		List<ReplayableIteration<?>> openIterations = List.of();
		List<ReplayableIteration<?>> resultReplays = List.of();
		LmdbSailStore.MapGrowthToken growthToken = null;
		boolean transactionReplay;
		synchronized (readAttemptLock) {
			while (replayInProgress) {
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while restarting an LMDB read attempt", e);
				}
			}
			if (replayFailure != null) {
				throwReplayFailureIfPresent();
			}
			if (activeReadOperations != 0
					|| activeReadCreations != 0
					|| activeDelegateCloses != 0) {
				return;
			}
			transactionReplay = replayRequested;
			if (transactionReplay) {
				if (!isReplayEligibleLocked()) {
					replayRequested = false;
					pendingGrowthViews.clear();
					return;
				}
			} else {
				if (pendingResultReplays.isEmpty()) {
					return;
				}
				resultReplays = pendingResultReplays.stream()
						.filter(iteration -> !iteration.isClosed()
								&& !iteration.attemptFinished
								&& iteration.growthToken != null
								&& !iteration.observed
								&& !iteration.replayInProgress)
						.toList();
				if (resultReplays.isEmpty()) {
					// Nothing can run now, so entries that never can are dropped. Entries that are
					// only busy stay queued.
					pendingResultReplays.removeIf(iteration -> iteration.isClosed()
							|| iteration.attemptFinished
							|| iteration.observed
							|| iteration.growthToken == null
							|| iteration.replayFailure != null);
					return;
				}
				beginReadThread();
				// Taken off the queue and flagged before the lock is released, so concurrent
				// growth requests and schedulers skip them.
				pendingResultReplays.removeAll(resultReplays);
				for (ReplayableIteration<?> iteration : resultReplays) {
					iteration.replayInProgress = true;
				}
				growthViews = List.of();
				openIterations = List.of();
			}
			if (transactionReplay) {
				beginReadThread();
				replayInProgress = true;
				// Each transaction replay uses one retry and starts a new read-attempt generation.
				replayAttempts++;
				readAttemptGeneration++;
				growthViews = List.copyOf(pendingGrowthViews);
				openIterations = replayableIterations.stream()
						.filter(iteration -> !iteration.isClosed() && !iteration.attemptFinished)
						.toList();
				growthToken = pendingGrowthToken;
			}
		}
		if (!transactionReplay) {
			try {
				retireResultReplays(resultReplays);
			} finally {
				ReplayCleanup scheduleCleanup;
				synchronized (readAttemptLock) {
					endReadThread();
					scheduleCleanup = scheduleReplayCleanupIfIdleLocked();
					readAttemptLock.notifyAll();
				}
				if (scheduleCleanup != null) {
					submitReplayCleanup(scheduleCleanup);
				}
			}
			return;
		}
		try {
			// Order matters. Every holder of the attempt's views, readers and snapshots is
			// released before the reserved epoch is retired. New branches start only after the
			// growth has ended.
			Set<LmdbSailStore.ReadViewLease> attemptViews = newIdentitySet(growthViews);
			for (ReplayableIteration<?> iteration : openIterations) {
				attemptViews.addAll(iteration.readViews());
			}
			for (LmdbSailStore.ReadViewLease view : attemptViews) {
				view.abandonUnobserved();
			}
			for (ReplayableIteration<?> iteration : openIterations) {
				iteration.closeDelegateForReplay();
			}
			releaseTransactionReadView();
			ValueResolutionScope valueScope = valueResolutionScope;
			if (valueScope != null) {
				valueScope.retireReaders();
			}
			retireRepositoryValueReaders();
			retireBranchesForReadReplay();
			retireSharedSnapshotsAfterReplay();
			lmdbStore.getBackingStore().retireReservedEpoch(readAttemptLease,
					attemptViews);
			awaitGrowthEnd(growthToken);
			clearCompletedGrowth(growthToken);
			replayTransactionStart = true;
			try {
				startBranchesForReadReplay();
			} finally {
				// Reset even when the restart fails.
				replayTransactionStart = false;
			}
		} catch (Throwable failure) {
			for (ReplayableIteration<?> iteration : openIterations) {
				iteration.closeDelegateForReplay();
			}
			releaseTransactionReadView();
			synchronized (readAttemptLock) {
				replayFailure = failure;
			}
			if (failure instanceof SailException sailFailure) {
				throw sailFailure;
			}
			if (failure instanceof RuntimeException runtimeFailure) {
				throw runtimeFailure;
			}
			if (failure instanceof Error error) {
				throw error;
			}
			throw new SailException("Unable to recreate an LMDB read attempt", failure);
		} finally {
			synchronized (readAttemptLock) {
				endReadThread();
				// Always clears the request and the in-progress flag, and wakes waiters, whether
				// or not the replay succeeded.
				pendingGrowthViews.clear();
				replayRequested = false;
				replayInProgress = false;
				readAttemptLock.notifyAll();
			}
		}
	}

	/**
	 * Each iteration is retired on its own. A RuntimeException is kept on that iteration and the
	 * loop goes on; an Error is kept and rethrown, which stops the loop.
	 */
	private void retireResultReplays(List<ReplayableIteration<?>> resultReplays) {
		for (ReplayableIteration<?> iteration : resultReplays) {
			LmdbSailStore.MapGrowthToken token;
			Set<LmdbSailStore.ReadViewLease> views;
			synchronized (readAttemptLock) {
				token = iteration.growthToken;
				views = newIdentitySet(iteration.growthViews);
				views.addAll(iteration.readViews());
			}
			try {
				for (LmdbSailStore.ReadViewLease view : views) {
					view.abandonUnobserved();
				}
				iteration.closeDelegateForReplay();
				if (iteration.valueScope != null && iteration.valueScope.isOpen()) {
					iteration.valueScope.retireReaders();
				}
				retireRepositoryValueReaders();
				retireSharedSnapshotsAfterReplay();
				// Operation-bound iterations retire the epoch of their own lease; others retire
				// the connection's.
				lmdbStore.getBackingStore().retireReservedEpoch(iteration.operationAttempt == null
						? readAttemptLease
						: iteration.operationAttempt.lease, views);
				awaitGrowthEnd(token);
				clearCompletedGrowth(token);
			} catch (RuntimeException failure) {
				iteration.replayFailure = failure;
			} catch (Error failure) {
				iteration.replayFailure = failure;
				throw failure;
			} finally {
				synchronized (readAttemptLock) {
					// A changed token means a newer growth arrived during the retirement, so the
					// iteration is queued again instead of cleared.
					if (iteration.growthToken == token) {
						iteration.growthToken = null;
						iteration.growthKind = null;
						iteration.growthViews.clear();
					} else if (!iteration.isClosed()
							&& !iteration.attemptFinished
							&& !iteration.observed
							&& iteration.replayFailure == null
							&& iteration.growthToken != null) {
						pendingResultReplays.add(iteration);
					}
					iteration.replayInProgress = false;
					readAttemptLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Both sources are always retired. The first failure is thrown with the second one suppressed.
	 */
	private void retireSharedSnapshotsAfterReplay() throws SailException {
		Throwable failure = null;
		try {
			lmdbStore.getSailStore().getExplicitSailSource().retireIdleSnapshot();
		} catch (RuntimeException | Error retireFailure) {
			failure = retireFailure;
		}
		try {
			lmdbStore.getSailStore().getInferredSailSource().retireIdleSnapshot();
		} catch (RuntimeException | Error retireFailure) {
			if (failure == null) {
				failure = retireFailure;
			} else if (failure != retireFailure) {
				failure.addSuppressed(retireFailure);
			}
		}
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		if (failure instanceof RuntimeException runtimeFailure) {
			throw runtimeFailure;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	private void retireSharedSnapshotsPreservingBorrowers() throws SailException {
		Throwable failure = null;
		try {
			lmdbStore.getSailStore().getExplicitSailSource().retireSnapshotsPreservingBorrowers();
		} catch (RuntimeException | Error retireFailure) {
			failure = retireFailure;
		}
		try {
			lmdbStore.getSailStore().getInferredSailSource().retireSnapshotsPreservingBorrowers();
		} catch (RuntimeException | Error retireFailure) {
			if (failure == null) {
				failure = retireFailure;
			} else if (failure != retireFailure) {
				failure.addSuppressed(retireFailure);
			}
		}
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		if (failure instanceof RuntimeException runtimeFailure) {
			throw runtimeFailure;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	void checkReadAttemptFailure() throws SailException {
		// Replay failures are reported only while the connection is active.
		if (isActive()) {
			throwReplayFailureIfPresent();
		}
	}

}
