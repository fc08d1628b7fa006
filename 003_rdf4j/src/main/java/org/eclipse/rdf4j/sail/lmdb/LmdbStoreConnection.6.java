package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final boolean mapsCanGrow;
	private int activeReadOperations;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	private volatile long readCancellationGeneration;
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;
	private boolean transactionObserved;

	/**
	 * Per-thread state for one connection. previous and next link the registrations of threads
	 * that currently hold reads.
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
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private volatile Throwable replayFailure;

	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		/**
		 * Shared result for a batch of deferred closes with no failure.
		 */
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	/**
	 * replayFailure is set when a replay could not recreate the read attempt. Later reads surface
	 * it.
	 */
	private void throwReplayFailureIfPresent() throws SailException {
		Throwable failure = replayFailure;
		if (failure == null) {
			return;
		}
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		throw new SailException("Unable to recreate an LMDB read attempt", failure);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		return executeTrackedRead(operation, null);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> observationOwner) throws SailException {
		return executeTrackedRead(operation, observationOwner, null);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> observationOwner, RepositoryValueIteration.SourcePull retainOnAvailable)
			throws SailException {
		// A read nested inside another tracked read on the same thread runs inline. It uses the
		// outer attempt's snapshot, so it only checks for cancellation and a pending replay
		// safepoint.
		if (readThreadRegistration.get().scopeDepth > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		// An iteration that has already handed out rows must keep its existing read views. When no
		// exposure scope is open on this thread, it pulls through ObservedRead instead of opening
		// a new attempt.
		if (observationOwner != null && observationOwner.observed && readThreadRegistration.get().exposure == null) {
			return executeObservedRead(operation, observationOwner, retainOnAvailable);
		}
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		OperationReadAttempt operationAttempt = observationOwner == null ? currentOrNewOperationReadAttempt()
				: observationOwner.operationAttempt;
		// Only the outermost non-iteration read owns the operation attempt and closes it in the
		// finally block. Nested reads and iteration pulls reuse an attempt that someone else
		// closes.
		boolean ownsOperationAttempt = observationOwner == null && parent == null && operationAttempt != null;
		try {
			int retries = 0;
			while (true) {
				throwIfCancelled(observationOwner);
				boolean detachedResult = isDetachedAttemptResult(observationOwner);
				prepareForReadAttempt(observationOwner);
				if (!detachedResult) {
					awaitResultReplayIfNeeded(observationOwner);
				}
				// The closed check and the replay check run under the same lock that replay
				// retirement uses. A read therefore never starts while a replay is pending or
				// running; it loops back and waits.
				synchronized (readAttemptLock) {
					detachedResult = isDetachedAttemptResultLocked(observationOwner);
					if (transactionFinished && isActive() && !detachedResult
							&& (operationAttempt == null || !operationAttempt.sealed)) {
						throw new SailException("The LMDB connection is closed");
					}
					if (!detachedResult && (replayRequested || replayInProgress
							|| (observationOwner != null && observationOwner.replayInProgress))) {
						continue;
					}
					beginReadThread();
					// The read is counted under the lock, so retirement only sees zero active
					// reads when no attempt is in flight.
					activeReadOperations++;
				}
				ReadExposureScope exposure;
				try {
					exposure = beginReadExposureScope(observationOwner, operationAttempt);
				} catch (RuntimeException | Error failure) {
					closeResources(failure, endReadOperation().stream().map(it -> (Runnable) it::close)
							.toArray(Runnable[]::new));
					throw failure;
				}
				int oldDepth = readThreadRegistration.get().scopeDepth;
				// Raising scopeDepth sends any read the operation makes back into the inline
				// branch above. The finally block restores it even when the operation throws.
				readThreadRegistration.get().scopeDepth = oldDepth + 1;
				T result = null;
				Throwable failure = null;
				try {
					result = operation.execute();
				} catch (RuntimeException | Error readFailure) {
					failure = readFailure;
				} finally {
					readThreadRegistration.get().scopeDepth = oldDepth;
				}
				if (failure == null) {
					// Snapshot validity is checked only after a successful read. An invalidated
					// snapshot becomes the failure and may count as a resize conflict.
					try {
						exposure.ensureNativeSnapshotsValid();
					} catch (SailException invalidated) {
						failure = invalidated;
					}
				}
				boolean retry = false;
				boolean transactionReplay = false;
				java.util.List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				LmdbSailStore.MapGrowthToken growthToken;
				LmdbSailStore.MapResizeKind growthKind;
				List<CloseableIteration<?>> deferredCloses;
				boolean retirePending;
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// The growth token comes from the exposure first, then from the operation
					// attempt, then from the connection's pending token for a transaction
					// snapshot.
					if (!detachedResult && growthToken == null && operationAttempt != null
							&& operationAttempt.growthToken != null) {
						growthToken = operationAttempt.growthToken;
						growthKind = operationAttempt.growthKind;
					}
					if (!detachedResult && growthToken == null && operationAttempt == null && isActive()
							&& isTransactionSnapshot() && pendingGrowthToken != null) {
						growthToken = pendingGrowthToken;
						growthKind = pendingGrowthKind;
					}
					boolean conflict = LmdbStoreConnection.isMapResizeConflict(failure);
					// Cancellation overrides both success and a resize conflict. Clearing the
					// conflict keeps a cancelled read from being retried.
					if ((failure == null || conflict) && observationOwner != null
							&& observationOwner.cancellationRequested) {
						QueryInterruptedException cancelled = new QueryInterruptedException(
								"Query evaluation was cancelled");
						if (failure != null) {
							cancelled.addSuppressed(failure);
						}
						failure = cancelled;
						conflict = false;
					}
					boolean retryableOutcome = failure == null || conflict;

					// In a transaction snapshot, growth replays the whole transaction. The read
					// views are parked in pendingGrowthViews until the replay retires them.
					if (!detachedResult && retryableOutcome && operationAttempt == null
							&& (conflict || growthToken != null) && isActive() && isTransactionSnapshot()
							&& isReplayEligibleLocked() && growthToken != null) {
						replayRequested = true;
						pendingGrowthViews.addAll(readViews);
						pendingGrowthKind = growthKind;
						pendingGrowthToken = growthToken;
						retry = true;
						transactionReplay = true;
					} else if (!detachedResult && retryableOutcome && (conflict || growthToken != null)
							&& observationOwner != null && !observationOwner.observed
							&& observationOwner.factory != null
							&& isResultReplayAvailableLocked(observationOwner, growthToken)
							&& (observationOwner.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
									|| observationOwner.growthToken == growthToken)
							&& growthToken != null) {
						// Only the views the iteration already depends on are marked for regrowth.
						// If none intersect, all of this attempt's views are used.
						Set<LmdbSailStore.ReadViewLease> affected = intersecting(readViews,
								newIdentitySet(observationOwner.readViews()));
						if (affected.isEmpty()) {
							affected = newIdentitySet(readViews);
						}
						observationOwner.requestGrowth(growthKind, growthToken, affected);
						pendingResultReplays.add(observationOwner);
						retry = true;
					} else if (!detachedResult && retryableOutcome && (conflict || growthToken != null)
							&& observationOwner == null && (operationAttempt != null
									? isOperationReplayAvailableLocked(operationAttempt, growthToken)
									: isResultReplayAvailableLocked())
							&& (operationAttempt != null
									|| exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
									|| exposure.growthToken() == growthToken)
							&& growthToken != null) {
						if (operationAttempt == null) {
							pendingGrowthToken = growthToken;
							pendingGrowthKind = growthKind;
						}
						retry = true;
					} else if (!detachedResult && operationAttempt == null && failure == null && replayRequested
							&& isReplayEligibleLocked()) {
						retry = true;
						transactionReplay = true;
					} else if (failure == null) {
						exposure.markExposed();
						if (observationOwner != null) {
							observationOwner.addReadViews(readViews);
						}
						if (detachedResult) {
							observationOwner.observed = true;
						} else if (operationAttempt == null && isActive() && isTransactionSnapshot()) {
							transactionObserved = true;
						} else if (observationOwner != null) {
							observationOwner.observed = true;
							if (operationAttempt != null) {
								operationAttempt.sealed = true;
							}
						} else if (operationAttempt != null) {
							operationAttempt.sealed = true;
						}
					}
					try {
						endReadExposureScope(exposure);
					} catch (RuntimeException | Error cleanup) {
						// A failure while closing the exposure scope makes the attempt unusable,
						// so no retry follows.
						retry = false;
						if (failure == null) {
							failure = cleanup;
						} else if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
					deferredCloses = endReadOperationLocked();
					// Only the last active read retires a pending replay, and it does so after the
					// lock is released.
					retirePending = activeReadOperations == 0
							&& (replayRequested || !pendingResultReplays.isEmpty());
				}

				// Deferred delegate closes run outside the lock. If any of them fails, the retry
				// is cancelled.
				DeferredCloseOutcome closedDelegates = closeDeferredDelegatesWithOutcome(deferredCloses, failure);
				failure = closedDelegates.failure();
				retry &= !closedDelegates.failed();
				if (!retry) {
					if (retirePending) {
						try {
							retirePendingReplayIfIdle();
						} catch (RuntimeException | Error cleanup) {
							if (failure == null) {
								failure = cleanup;
							} else if (cleanup != failure) {
								failure.addSuppressed(cleanup);
							}
						}
					}
					if (failure != null) {
						// Unchecked failures are rethrown unchanged. Only a checked throwable gets
						// wrapped.
						if (failure instanceof SailException sailFailure) {
							throw sailFailure;
						}
						if (failure instanceof RuntimeException runtimeFailure) {
							throw runtimeFailure;
						}
						if (failure instanceof Error error) {
							throw error;
						}
						throw new SailException("LMDB read failed", failure);
					}
					return result;
				}
				// Before a plain operation retry, the old epoch is released and this thread waits
				// for the growth to finish. The retry then sees the resized map.
				if (!transactionReplay && observationOwner == null) {
					for (LmdbSailStore.ReadViewLease readView : readViews) {
						readView.abandonUnobserved();
					}
					retireSharedSnapshotsAfterReplay();
					lmdbStore.getBackingStore().retireReservedEpoch(
							operationAttempt == null ? readAttemptLease : operationAttempt.lease,
							newIdentitySet(readViews));
					awaitGrowthEnd(growthToken);
					clearCompletedGrowth(growthToken);
					if (operationAttempt != null) {
						operationAttempt.clearGrowth(growthToken);
					}
				} else {
					retirePendingReplayIfIdle();
					if (observationOwner != null && !transactionReplay) {
						awaitResultReplayIfNeeded(observationOwner);
					}
				}
				retries++;
				// With a limit of 3, the operation runs at most four times before a conflict is
				// thrown.
				if (retries > lmdbStore.getReadOnlyReplayMaxRetries()) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB read operation exceeded its map-growth replay limit");
				}
			}
		} finally {
			if (ownsOperationAttempt) {
				closeOperationReadAttempt(operationAttempt);
			}
		}
	}

	private <T> T executeObservedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> owner, RepositoryValueIteration.SourcePull retainOnAvailable) throws SailException {
		return new ObservedRead(owner).execute(operation, retainOnAvailable);
	}

	/**
	 * One foreground activation of an observed iteration. When a row is available it can stay open
	 * across pulls, until finish runs.
	 */
	final class ObservedRead implements SailClosable {
		private final ReplayableIteration<?> owner;
		private CancellationSignal lifecycleCancellation;
		private int oldDepth;
		private boolean valueScopeEntered;
		private ValueResolutionScope previousValueScope;
		private QueryExecutionContext.ForegroundScope foregroundScope;
		private LmdbSailStore.ReadResourceContext readResources;
		private SailClosable readResourceBinding;
		private ReadThreadRegistration registration;
		private boolean awaitingRow;
		private boolean counted;
		private boolean open;

		private ObservedRead(ReplayableIteration<?> owner) {
			this(owner, true);
		}

		private ObservedRead(ReplayableIteration<?> owner, boolean begin) {
			this.owner = owner;
			if (begin) {
				begin(LmdbStoreConnection.this.readThreadRegistration.get());
			}
		}

		/**
		 * Setup order matters because finish undoes it in reverse. Any failure part way through
		 * unwinds what was already entered.
		 */
		private void begin(ReadThreadRegistration thread) {
			assert !open;
			lifecycleCancellation = CancellationSignal.current();
			throwIfCancelled(owner);
			synchronized (readAttemptLock) {
				if (transactionFinished && isActive() && !isDetachedAttemptResultLocked(owner)
						&& (owner.operationAttempt == null || !owner.operationAttempt.sealed)) {
					throw new SailException("The LMDB connection is closed");
				}
				registration = beginReadThread(thread);
				activeReadOperations++;
			}
			open = true;
			readResourceBinding = null;
			awaitingRow = false;
			oldDepth = registration.scopeDepth;
			try {
				ValueResolutionScope valueScope = owner.valueScope;
				if (valueScope != null) {
					// The foreground holder is cached on the thread registration and reused by
					// later activations on this thread.
					ValueResolutionScope.Foreground holder = registration.foreground;
					if (holder == null) {
						holder = ValueResolutionScope.foreground();
						registration.foreground = holder;
					}
					previousValueScope = valueScope.enterForeground(holder);
					valueScopeEntered = true;
				}
				// The foreground scope and resource context are created once and entered again on
				// each begin.
				if (foregroundScope == null) {
					foregroundScope = new QueryExecutionContext.ForegroundScope(
							LmdbStoreConnection::protectValueTree, owner.captureObservedWorkerScope);
				}
				foregroundScope.enter();
				LmdbSailStore.ReadResourceSlot slot = registration.resources;
				if (slot == null) {
					slot = lmdbStore.getBackingStore().readResourceSlot();
					registration.resources = slot;
				}
				if (readResources == null) {
					readResources = lmdbStore.getBackingStore().newReadResourceContext(owner.currentReadViews);
				}
				readResources.enter(slot);
				readResourceBinding = readResources;
				registration.scopeDepth = oldDepth + 1;
				owner.openObservedReads++;
				counted = true;
			} catch (RuntimeException | Error failure) {
				finish(failure);
				throw failure;
			}
		}

		private <T> T execute(AbstractSailConnection.ReadOperation<T> operation,
				RepositoryValueIteration.SourcePull retainOnAvailable) {
			boolean retained = false;
			Throwable failure = null;
			try {
				// A retained activation may resume after other threads changed state, so
				// cancellation is checked again before reading.
				if (awaitingRow) {
					throwIfCancelled(owner);
					throwIfReadThreadCancelled();
				}
				T result = operation.execute();
				validatePull();
				if (awaitingRow) {
					owner.bufferObservedScan(this);
				}
				// The activation is kept only when a row is ready and no close, replay or
				// cancellation is pending. In every other case it is finished at once.
				if (retainOnAvailable != null && Boolean.TRUE.equals(result) && canContinue()) {
					awaitingRow = true;
					retainOnAvailable.retain(this);
					retained = true;
				}
				return result;
			} catch (RuntimeException | Error readFailure) {
				failure = readFailure;
				throw readFailure;
			} finally {
				if (!retained) {
					finish(failure);
				}
			}
		}

		private void validatePull() {
			throwIfCancelled(owner);
			checkLifecycleCancellation(lifecycleCancellation);
			// Snapshots can only be invalidated when maps can grow.
			if (mapsCanGrow) {
				List<LmdbSailStore.ReadViewLease> views = owner.readViews;
				int size = views.size();
				for (int i = 0; i < size; i++) {
					views.get(i).ensureNativeSnapshotsValid();
				}
			}
		}

		private boolean canContinue() {
			synchronized (readAttemptLock) {
				return !owner.isClosed() && !owner.cancellationRequested && pendingDelegateCloses.isEmpty()
						&& !replayRequested && pendingResultReplays.isEmpty();
			}
		}

		private boolean canContinueOnThisThread() {
			return !owner.isClosed() && !owner.cancellationRequested && pendingDelegateCloses.isEmpty()
					&& !replayRequested && pendingResultReplays.isEmpty();
		}

		private void throwIfThreadCancelled() {
			// The connection bumps readCancellationGeneration to cancel reads. A mismatch means
			// this registration predates that cancellation.
			if (registration.cancellationGeneration != readCancellationGeneration) {
				throw new SailException("The LMDB read operation was cancelled");
			}
		}

		@Override
		public void close() {
			finish(null);
		}

		/**
		 * Calling finish more than once is harmless. With a primary failure, cleanup failures are
		 * attached to it, and the caller rethrows the primary.
		 */
		private void finish(Throwable primary) {
			if (!open) {
				return;
			}
			open = false;
			if (counted) {
				counted = false;
				owner.openObservedReads--;
			}
			registration.scopeDepth = oldDepth;
			Throwable failure = primary;
			if (foregroundScope != null) {
				foregroundScope.exit();
			}
			failure = LmdbStoreConnection.closeActivation(readResourceBinding, failure);
			if (valueScopeEntered) {
				valueScopeEntered = false;
				ValueResolutionScope.exitForeground(registration.foreground, previousValueScope);
				previousValueScope = null;
			}
			List<CloseableIteration<?>> deferredCloses;
			boolean retirePending;
			synchronized (readAttemptLock) {
				deferredCloses = endReadOperationLocked(registration);
				retirePending = activeReadOperations == 0
						&& (replayRequested || !pendingResultReplays.isEmpty());
			}
			failure = LmdbStoreConnection.closeDeferredDelegates(deferredCloses, failure);
			if (retirePending) {
				try {
					retirePendingReplayIfIdle();
				} catch (RuntimeException | Error cleanup) {
					if (failure == null) {
						failure = cleanup;
					} else if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			if (primary == null && failure != null) {
				if (failure instanceof Error error) {
					throw error;
				}
				if (failure instanceof RuntimeException exception) {
					throw exception;
				}
				throw new SailException("LMDB read failed", failure);
			}
		}
	}

	/**
	 * Returns the first failure seen. A later cleanup failure is added to it as suppressed.
	 */
	private static Throwable closeActivation(AutoCloseable activation, Throwable failure) {
		if (activation != null) {
			try {
				activation.close();
			} catch (Exception | Error cleanup) {
				if (failure == null) {
					return cleanup;
				}
				if (cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		return failure;
	}

	/**
	 * Returns null when the iteration has no admission attempt. With no current view lease and
	 * exactly one view, that view is preferred.
	 */
	private QueryExecutionContext.WorkerScope observedWorkerScope(ReplayableIteration<?> owner) {
		LmdbSailStore.ReadAttemptLease admission = owner.admissionAttempt;
		if (admission == null) {
			return null;
		}
		List<LmdbSailStore.ReadViewLease> views = owner.readViews;
		LmdbSailStore.ReadViewLease preferred = lmdbStore.getBackingStore().currentReadViewLease();
		if (preferred == null && views.size() == 1) {
			preferred = views.get(0);
		}
		return new CapturedReadContext(owner, owner.operationAttempt, admission, admission.generation(), views,
				preferred, owner.valueScope, readThreadRegistration.get().cancellationGeneration);
	}

	private void awaitResultReplayIfNeeded(ReplayableIteration<?> iteration) throws SailException {
		// A sealed attempt never replays, so there is nothing to wait for.
		if (iteration == null || (iteration.operationAttempt != null && iteration.operationAttempt.sealed)) {
			return;
		}
		synchronized (readAttemptLock) {
			while (!isDetachedAttemptResultLocked(iteration)
					&& (iteration.replayInProgress || iteration.growthToken != null)) {
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					// The interrupt flag is restored before the wait is converted into a
					// SailException.
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for LMDB result replay", e);
				}
			}
		}
	}

	private void throwIfReadScopeRequestedReplay() throws SailException {
		throwIfReadThreadCancelled();
		QueryExecutionContext.checkpointReplaySafepoint();
	}

	private void throwIfReadThreadCancelled() throws SailException {
		ReadThreadRegistration registration = readThreadRegistration.get();
		// Only threads that registered a read (depth > 0) are subject to connection cancellation.
		if (registration.depth > 0 && registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
	}

	// A failure carrying suppressed exceptions is never treated as a plain resize conflict.
	static boolean isMapResizeConflict(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current.getSuppressed().length > 0) {
				return false;
			}
			if (current instanceof LmdbSailStore.MapResizeConflictException) {
				return true;
			}
		}
		return false;
	}

	private static boolean isAcceptedReplayClose(Throwable failure, LmdbSailStore.ReadAttemptLease owner,
			LmdbSailStore.MapGrowthToken episode) {
		// A close failure is accepted only if it is both a replay safepoint failure and a plain
		// resize conflict. The first conflict in the cause chain must also belong to this attempt
		// and episode.
		if (QueryExecutionContext.isReplaySafepointFailure(failure) && isMapResizeConflict(failure)) {
			for (Throwable current = failure; current != null; current = current.getCause()) {
				if (current instanceof LmdbSailStore.MapResizeConflictException signal) {
					return signal.belongsToReplay(owner, episode);
				}
			}
			return false;
		}
		return false;
	}
}
