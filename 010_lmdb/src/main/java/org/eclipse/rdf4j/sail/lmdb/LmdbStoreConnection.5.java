package org.eclipse.rdf4j.sail.lmdb;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;
	/**
	 * Guards the counters, flags and pending sets below; waiters on it are woken with notifyAll.
	 */
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections.newSetFromMap(new IdentityHashMap<>());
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

	/**
	 * started is set once the task has begun work; cancelled is checked before start and again
	 * after submission.
	 */
	private static final class ReplayCleanup {
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	private boolean transactionReplayable = true;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections.newSetFromMap(new IdentityHashMap<>());
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private volatile Throwable replayFailure;
	private long readAttemptGeneration;

	/**
	 * Hands the retirement of a pending replay to the store's retirement executor. Returns false when the executor
	 * rejected the task and the failure was recorded.
	 */
	private boolean submitReplayCleanup(ReplayCleanup cleanup) {
		try {
			Future<?> future = lmdbStore.getBackingStore().submitReplayRetirement(() -> {
				// The cancelled check, beginReadThread and the started flag all happen under the
				// lock, so a canceller sees either a task that never ran or one already counted as
				// an active read.
				synchronized (readAttemptLock) {
					if (cleanup.cancelled) {
						return;
					}
					if (!isOpen()) {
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
					ReplayCleanup reschedule;
					synchronized (readAttemptLock) {
						endReadThread();
						replayCleanup = null;
						reschedule = scheduleReplayCleanupIfIdleLocked();
						readAttemptLock.notifyAll();
					}
					// The follow-up cleanup is submitted after the lock is released.
					if (reschedule != null) {
						submitReplayCleanup(reschedule);
					}
				}
			});
			// The future is stored under the lock after submission, so a cancel that landed in
			// between still reaches it; cancel(false) never interrupts a running task, which
			// instead checks the cancelled flag itself before starting.
			synchronized (readAttemptLock) {
				cleanup.future = future;
				if (cleanup.cancelled) {
					future.cancel(false);
				}
			}
			return true;
		} catch (RejectedExecutionException rejected) {
			synchronized (readAttemptLock) {
				// A rejected task that was already cancelled is not a failure.
				if (cleanup.cancelled) {
					return true;
				}
				// Clearing replayRequested and notifying lets waiters stop and see the recorded
				// failure instead of waiting for a replay that will not run.
				replayFailure = new SailException("LMDB store is closing; cannot retire a read attempt", rejected);
				replayRequested = false;
				replayCleanup = null;
				readAttemptLock.notifyAll();
				return false;
			}
		}
	}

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

	/**
	 * Identity semantics keep equal but distinct leases as separate entries.
	 */
	private Set<LmdbSailStore.ReadViewLease> newIdentitySet(Iterable<LmdbSailStore.ReadViewLease> readViews) {
		Set<LmdbSailStore.ReadViewLease> result = Collections.newSetFromMap(new IdentityHashMap<>());
		readViews.forEach(result::add);
		return result;
	}

	private void awaitGrowthEnd(LmdbSailStore.MapGrowthToken token) throws SailException {
		if (token == null) {
			throw new SailException("A retried LMDB read has no map-growth generation to await");
		}
		lmdbStore.getBackingStore().awaitGrowthEnd(token);
	}

	private void clearCompletedGrowth(LmdbSailStore.MapGrowthToken token) {
		synchronized (readAttemptLock) {
			// Only the generation that was awaited is cleared; a newer token and its views stay
			// pending.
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

	private boolean isDetachedAttemptResult(ReplayableIteration<?> iteration) {
		synchronized (readAttemptLock) {
			return isDetachedAttemptResultLocked(iteration);
		}
	}

	private boolean isDetachedAttemptResultLocked(ReplayableIteration<?> iteration) {
		return iteration != null && iteration.hasFinishedAttemptDelegate();
	}

	private boolean isResultReplayAvailableLocked() {
		// Unlike operation attempts, no retry count is checked here.
		return transactionReplayable && !transactionFinished && !transactionWriteAttempted && isActive()
				&& readAttemptLease != null && !readAttemptLease.isClosed()
				&& isReplayIsolation(getTransactionIsolation());
	}

	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt) {
		return operationAttempt != null && !operationAttempt.closed && !operationAttempt.sealed
				&& operationAttempt.lease != null && !operationAttempt.lease.isClosed()
				&& operationAttempt.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
				&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	/**
	 * Like {@link #isOperationReplayAvailableLocked(OperationReadAttempt)}, but also accepts an attempt whose retry
	 * budget is spent when it is still waiting on the given, already accepted growth generation.
	 */
	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		return isOperationReplayAvailableLocked(operationAttempt) || operationAttempt != null
				&& !operationAttempt.closed && !operationAttempt.sealed && operationAttempt.lease != null
				&& !operationAttempt.lease.isClosed() && acceptedToken != null
				&& operationAttempt.growthToken == acceptedToken && operationAttempt.lastGrowthToken == acceptedToken
				&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	private boolean isResultReplayAvailableLocked(ReplayableIteration<?> iteration,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		if (iteration != null && iteration.operationAttempt != null) {
			return isOperationReplayAvailableLocked(iteration.operationAttempt, acceptedToken);
		}
		return isResultReplayAvailableLocked();
	}

	private boolean isReplayEligibleLocked() {
		boolean transactionSnapshot = isTransactionSnapshot();
		if (transactionSnapshot && transactionReplayable && !transactionFinished && !transactionWriteAttempted
				&& !transactionObserved && isActive() && readAttemptLease != null && !readAttemptLease.isClosed()
				&& replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()) {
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
				// Finished attempts are skipped; any other open iteration without a factory makes
				// the transaction ineligible.
				if (!transactionSnapshot && !iteration.isClosed() && iteration.observed) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Retires the pending transaction replay, or the pending result replays, once no read is in flight on this
	 * connection.
	 */
	private void retirePendingReplayIfIdle() throws SailException {
		List<LmdbSailStore.ReadViewLease> growthViews = List.of();
		List<ReplayableIteration<?>> openIterations = List.of();
		List<ReplayableIteration<?>> resultReplays = List.of();
		LmdbSailStore.MapGrowthToken growthToken = null;
		boolean transactionReplay;
		synchronized (readAttemptLock) {
			// A running transaction replay is waited out first; on interrupt the flag is restored
			// before failing.
			while (replayInProgress) {
				try {
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while restarting an LMDB read attempt", e);
				}
			}
			if (replayFailure != null) {
				throwReplayFailureIfPresent();
			}
			// Nothing is retired while any read, read creation or delegate close is in flight; the
			// method just returns.
			if (activeReadOperations != 0 || activeReadCreations != 0 || activeDelegateCloses != 0) {
				return;
			}
			transactionReplay = replayRequested;
			if (transactionReplay) {
				// An ineligible request is dropped together with its growth views rather than kept
				// for later.
				if (!isReplayEligibleLocked()) {
					replayRequested = false;
					pendingGrowthViews.clear();
					return;
				}
			} else {
				// Iterations already being replayed are skipped, so two cleanups never retire the
				// same iteration.
				resultReplays = pendingResultReplays.stream()
						.filter(candidate -> !candidate.isClosed()
								&& !candidate.attemptFinished
								&& candidate.growthToken != null
								&& !candidate.observed
								&& !candidate.replayInProgress)
						.toList();
				if (resultReplays.isEmpty()) {
					// With nothing ready, stale entries are pruned; open, unobserved ones still
					// replaying stay queued.
					pendingResultReplays.removeIf(candidate -> candidate.isClosed()
							|| candidate.attemptFinished
							|| candidate.observed
							|| candidate.growthToken == null
							|| candidate.replayFailure != null);
					return;
				}
				// The chosen iterations are counted as an active read, taken off the queue and
				// marked in progress before the lock is released.
				beginReadThread();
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
				// replayAttempts is bounded by getReadOnlyReplayMaxRetries in
				// isReplayEligibleLocked.
				replayAttempts++;
				readAttemptGeneration += 1L;
				// State is copied under the lock; the retirement itself runs outside it.
				growthViews = List.copyOf(pendingGrowthViews);
				openIterations = replayableIterations.stream()
						.filter(candidate -> !candidate.isClosed() && !candidate.attemptFinished)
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
			// Every view, delegate, reader, branch and snapshot of the old attempt is let go and
			// the reserved epoch retired before awaitGrowthEnd, so the wait happens with nothing
			// of this attempt still held.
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
			lmdbStore.getBackingStore().retireReservedEpoch(readAttemptLease, attemptViews);
			awaitGrowthEnd(growthToken);
			clearCompletedGrowth(growthToken);
			// The flag is set only for the duration of the restart and reset even if it throws.
			replayTransactionStart = true;
			try {
				startBranchesForReadReplay();
			} finally {
				replayTransactionStart = false;
			}
		} catch (Throwable failure) {
			// On failure the delegates and transaction view are released again, and the failure is
			// kept so later reads on this connection report it.
			for (ReplayableIteration<?> iteration : openIterations) {
				iteration.closeDelegateForReplay();
			}
			releaseTransactionReadView();
			synchronized (readAttemptLock) {
				replayFailure = failure;
			}
			// The original type is rethrown; only checked throwables are wrapped.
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
			// Runs on success and failure alike, so a replay never stays requested or in progress.
			synchronized (readAttemptLock) {
				endReadThread();
				pendingGrowthViews.clear();
				replayRequested = false;
				replayInProgress = false;
				readAttemptLock.notifyAll();
			}
		}
	}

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
				// The epoch is retired on the operation attempt's lease when there is one,
				// otherwise on the transaction lease.
				lmdbStore.getBackingStore()
						.retireReservedEpoch(iteration.operationAttempt == null ? readAttemptLease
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
					// Growth state is cleared only when the token is unchanged; if a newer growth
					// arrived during retirement, the iteration keeps it and is queued again.
					if (iteration.growthToken == token) {
						iteration.growthToken = null;
						iteration.growthKind = null;
						iteration.growthViews.clear();
					} else if (!iteration.isClosed() && !iteration.attemptFinished && !iteration.observed
							&& iteration.replayFailure == null && iteration.growthToken != null) {
						// a newer growth arrived while retiring; queue the iteration again
						pendingResultReplays.add(iteration);
					}
					iteration.replayInProgress = false;
					readAttemptLock.notifyAll();
				}
			}
		}
	}

	/**
	 * Both sources are always retired; the first failure is thrown with any second one suppressed.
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

	/**
	 * Replay failures are reported only while a transaction is active.
	 */
	void checkReadAttemptFailure() throws SailException {
		if (isActive()) {
			throwReplayFailureIfPresent();
		}
	}

	private void throwReplayFailureIfPresent() throws SailException {
		Throwable failure = replayFailure;
		if (failure == null) {
			return;
		}
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		// Non-Sail failures, Errors included, are wrapped in a SailException.
		throw new SailException("Unable to recreate an LMDB read attempt", failure);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		return executeTrackedRead(operation, null);
	}
}
