package org.eclipse.rdf4j.sail.lmdb;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;

/**
 * Connection for {@link LmdbStore} that coordinates storage-native reads with LMDB native environment lifecycle
 * operations.
 */
public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/**
	 * failed is tracked separately because a close can fail while failure still holds an earlier
	 * error.
	 */
	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	/**
	 * The {@link LmdbStore} that created this connection.
	 */
	protected final LmdbStore lmdbStore;

	/**
	 * Guards transactionReadView.
	 */
	private final Object readViewLock = new Object();
	private final ReentrantLock valueCleanupAdmissionGate;
	private LmdbSailStore.ReadView transactionReadView;

	/**
	 * Guards the identity sets, the counters and the replay and transaction flags below.
	 */
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();
	private int activeReadOperations;
	private int activeReadCreations;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	/**
	 * Bumped to cancel reads; a registration holding an older value is treated as cancelled.
	 */
	private volatile long readCancellationGeneration;

	private static final class ReadThreadRegistration {
		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;
	}
	private boolean replayRequested;
	private boolean replayInProgress;
	private boolean transactionWriteAttempted;
	private boolean transactionObserved;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> op,
			ReplayableIteration<?> observationOwner) throws SailException {
		// A read nested inside a tracked read on this thread runs directly with no new attempt,
		// but it still honours cancellation and replay safepoints first.
		if (internalReadScopeDepth.get() > 0) {
			throwIfReadScopeRequestedReplay();
			return op.execute();
		}
		// Once an iteration's results have been handed out they cannot be replayed, so its later
		// reads take the single-attempt path.
		if (observationOwner != null && observationOwner.observed && activeReadExposureScope.get() == null) {
			return executeObservedRead(op, observationOwner);
		}
		ReadExposureScope parent = activeReadExposureScope.get();
		OperationReadAttempt operationAttempt = observationOwner == null
				? currentOrNewOperationReadAttempt()
				: observationOwner.operationAttempt;
		// Only a top-level read with no owner and no enclosing scope owns its operation attempt,
		// and it closes that attempt in the finally block below.
		boolean ownsOperationAttempt = observationOwner == null && parent == null && operationAttempt != null;
		try {
			int retries = 0;
			// each pass is one read attempt; map growth during the read sends it round again
			while (true) {
				throwIfCancelled(observationOwner);
				boolean detachedResult = isDetachedAttemptResult(observationOwner);

				prepareForReadAttempt(observationOwner);
				if (!detachedResult) {
					awaitResultReplayIfNeeded(observationOwner);
				}

				synchronized (readAttemptLock) {
					detachedResult = isDetachedAttemptResultLocked(observationOwner);
					if (transactionFinished && isActive() && !detachedResult
							&& (operationAttempt == null || !operationAttempt.sealed)) {
						throw new SailException("The LMDB connection is closed");
					}
					// If a replay is pending, go back to the top of the loop so the cancellation
					// check, preparation and replay wait run again before this read is counted.
					if (!detachedResult && (replayRequested || replayInProgress
							|| observationOwner != null && observationOwner.replayInProgress)) {
						continue;
					}
					beginReadThread();
					activeReadOperations++;
				}

				ReadExposureScope exposure = null;
				try {
					exposure = beginReadExposureScope(observationOwner, operationAttempt);
				} catch (RuntimeException | Error failure) {
					closeResources(failure, endReadOperation().stream()
							.map(delegate -> (Runnable) delegate::close)
							.toArray(Runnable[]::new));
					throw failure;
				}
				// Raising the depth makes nested reads on this thread take the direct path above;
				// it is removed at zero so the thread-local keeps no entry.
				int oldDepth = internalReadScopeDepth.get();
				internalReadScopeDepth.set(oldDepth + 1);
				T result = null;
				Throwable failure = null;
				try {
					result = op.execute();
				} catch (RuntimeException | Error e) {
					failure = e;
				} finally {
					if (oldDepth == 0) {
						internalReadScopeDepth.remove();
					} else {
						internalReadScopeDepth.set(oldDepth);
					}
				}

				// Snapshot validity is checked only after success; an invalidation becomes the
				// failure and may qualify for a retry.
				if (failure == null) {
					try {
						exposure.ensureNativeSnapshotsValid();
					} catch (SailException invalidated) {
						failure = invalidated;
					}
				}
				boolean retry = false;
				boolean transactionReplay = false;
				List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				LmdbSailStore.MapGrowthToken growthToken;
				LmdbSailStore.MapResizeKind growthKind;
				List<CloseableIteration<?>> deferredCloses;
				boolean retirePending;
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// The growth token falls back from the exposure, to the operation attempt, to
					// the connection's pending transaction growth, in that order.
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
					// A failure whose cause chain carries suppressed exceptions is never treated
					// as a map-resize conflict, so compound failures are rethrown rather than
					// replayed.
					boolean conflict = isMapResizeConflict(failure);
					boolean retryableOutcome = failure == null || conflict;
					// Transaction replay applies only to snapshot transactions without an
					// operation attempt; it records the views and token so the whole transaction
					// read can be replayed.
					if (!detachedResult && retryableOutcome && operationAttempt == null
							&& (conflict || growthToken != null) && isActive()
							&& isTransactionSnapshot() && isReplayEligibleLocked() && growthToken != null) {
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
							|| observationOwner.growthToken == growthToken) && growthToken != null) {
						Set<LmdbSailStore.ReadViewLease> affected = intersecting(readViews,
								newIdentitySet(observationOwner.readViews()));
						// If none of the owner's views overlap, every view of this attempt counts
						// as affected.
						if (affected.isEmpty()) {
							affected = newIdentitySet(readViews);
						}
						observationOwner.requestGrowth(growthKind, growthToken, affected);
						pendingResultReplays.add(observationOwner);
						retry = true;
					} else if (!detachedResult && retryableOutcome && (conflict || growthToken != null)
							&& observationOwner == null
							&& (operationAttempt != null
							? isOperationReplayAvailableLocked(operationAttempt, growthToken)
							: isResultReplayAvailableLocked())
							&& (operationAttempt != null
							|| exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							|| exposure.growthToken() == growthToken) && growthToken != null) {
						if (operationAttempt == null) {
							pendingGrowthToken = growthToken;
							pendingGrowthKind = growthKind;
						}
						retry = true;
					} else if (!detachedResult && operationAttempt == null && failure == null && replayRequested
							&& isReplayEligibleLocked()) {
						retry = true;
						transactionReplay = true;
					}
					else if (failure == null) {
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
						retry = false;
						if (failure == null) {
							failure = cleanup;
						} else if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
					deferredCloses = endReadOperationLocked();
					// Computed under the lock so that only the read that brings the active count
					// to zero retires pending replays.
					retirePending = activeReadOperations == 0 && (replayRequested || !pendingResultReplays.isEmpty());
				}
				// Deferred delegates are closed outside the lock, and a failed close also cancels
				// the retry.
				DeferredCloseOutcome closedDelegates = closeDeferredDelegatesWithOutcome(deferredCloses, failure);
				failure = closedDelegates.failure();
				retry &= !closedDelegates.failed();
				if (retry) {
					// A plain read replay abandons its views, retires the reserved epoch and waits
					// for growth to finish before running again.
					if (!transactionReplay && observationOwner == null) {
						for (LmdbSailStore.ReadViewLease readView : readViews) {
							readView.abandonUnobserved();
						}
						retireSharedSnapshotsAfterReplay();
						lmdbStore.getBackingStore()
								.retireReservedEpoch(operationAttempt == null ? readAttemptLease : operationAttempt.lease,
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
					// The counter is checked after incrementing, so with a limit of 2 the
					// operation runs at most three times and the third retry throws.
					retries++;
					if (retries > lmdbStore.getReadOnlyReplayMaxRetries()) {
						throw new LmdbSailStore.MapResizeConflictException(growthKind,
								"LMDB read operation exceeded its map-growth replay limit");
					}
					continue;
				}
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
		}
		finally {
			if (ownsOperationAttempt) {
				closeOperationReadAttempt(operationAttempt);
			}
		}
	}

	private static final Runnable NO_REPLAY_CHECKPOINT = () -> {
	};

	/**
	 * Runs the operation exactly once, because an observed result cannot be replayed.
	 */
	private <T> T executeObservedRead(AbstractSailConnection.ReadOperation<T> op, ReplayableIteration<?> owner)
			throws SailException {
		// The cancellation signal is captured before execution so that a cancellation arriving
		// during the read is still detected afterwards.
		CancellationSignal lifecycleCancellation = CancellationSignal.current();
		throwIfCancelled(owner);
		synchronized (readAttemptLock) {
			if (transactionFinished && isActive() && !isDetachedAttemptResultLocked(owner)
					&& (owner.operationAttempt == null || !owner.operationAttempt.sealed)) {
				throw new SailException("The LMDB connection is closed");
			}
			beginReadThread();
			activeReadOperations++;
		}

		T result = null;
		Throwable failure = null;
		ValueResolutionScope valueScope = owner.valueScope;
		SailClosable valueBinding = null;
		QueryExecutionContext.Activation externalValueBinding = null;
		QueryExecutionContext.Activation workerAdmission = null;
		SailClosable readResourceBinding = null;
		int oldDepth = internalReadScopeDepth.get();
		try {
			valueBinding = valueScope == null ? null : valueScope.activateForeground();
			externalValueBinding = QueryExecutionContext
					.activateExternalValueInitializer(LmdbStoreConnection::protectValueTree);
			readResourceBinding = lmdbStore.getBackingStore()
					.enterReadResourceContext(() -> owner.readViews);
			// The no-op checkpoint keeps worker threads of an observed read from triggering a
			// replay.
			workerAdmission = QueryExecutionContext.activateReplaySafepoint(NO_REPLAY_CHECKPOINT,
					() -> observedWorkerScope(owner));
			internalReadScopeDepth.set(oldDepth + 1);
			result = op.execute();
			if (lifecycleCancellation.isCancelled()) {
				throw new SailException("The LMDB read operation was cancelled");
			}
			for (LmdbSailStore.ReadViewLease readView : owner.readViews) {
				readView.ensureNativeSnapshotsValid();
			}
		} catch (RuntimeException | Error e) {
			failure = e;
		} finally {
			if (oldDepth == 0) {
				internalReadScopeDepth.remove();
			} else {
				internalReadScopeDepth.set(oldDepth);
			}
			// The bindings are copied into locals for the cleanup lambdas; each one may be null if
			// activation failed partway.
			QueryExecutionContext.Activation closeWorkerAdmission = workerAdmission;
			QueryExecutionContext.Activation closeExternalValueBinding = externalValueBinding;
			SailClosable closeValueBinding = valueBinding;
			SailClosable closeReadResourceBinding = readResourceBinding;
			try {
				closeResources(failure,
						() -> {
							if (closeWorkerAdmission != null) {
								closeWorkerAdmission.close();
							}
						},
						() -> {
							if (closeExternalValueBinding != null) {
								closeExternalValueBinding.close();
							}
						},
						() -> {
							if (closeReadResourceBinding != null) {
								closeReadResourceBinding.close();
							}
						},
						() -> {
							if (closeValueBinding != null) {
								closeValueBinding.close();
							}
						});
			} catch (RuntimeException | Error cleanup) {
				// An earlier failure takes precedence over a cleanup failure.
				if (failure == null) {
					failure = cleanup;
				}
			}
		}

		List<CloseableIteration<?>> deferredCloses;
		boolean retirePending;
		synchronized (readAttemptLock) {
			deferredCloses = endReadOperationLocked();
			retirePending = activeReadOperations == 0 && (replayRequested || !pendingResultReplays.isEmpty());
		}
		failure = closeDeferredDelegates(deferredCloses, failure);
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

	/**
	 * Returns null when the owner holds no admission lease; with no current view and exactly one
	 * owned view, that view is preferred.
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

	/**
	 * Iterations whose operation attempt is sealed never wait, and the interrupt flag is restored
	 * before the failure is reported.
	 */
	private void awaitResultReplayIfNeeded(ReplayableIteration<?> iteration) throws SailException {
		if (iteration == null || iteration.operationAttempt != null && iteration.operationAttempt.sealed) {
			return;
		}
		synchronized (readAttemptLock) {
			while (!isDetachedAttemptResultLocked(iteration)
					&& (iteration.replayInProgress || iteration.growthToken != null)) {
				try {
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for LMDB result replay", e);
				}
			}
		}
	}

	private void throwIfReadScopeRequestedReplay() throws SailException {
		ReadThreadRegistration registration = readThreadRegistration.get();
		// A generation mismatch means the connection cancelled reads after this thread registered.
		if (registration.depth > 0 && registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
		QueryExecutionContext.checkpointReplaySafepoint();
	}

	/**
	 * Walks the cause chain and stops at the first link that has suppressed exceptions, returning
	 * false even if a conflict sits deeper in the chain.
	 */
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

	/**
	 * A close failure is accepted only if it is a replay-safepoint failure and the first conflict
	 * in its chain belongs to this lease and growth episode.
	 */
	private static boolean isAcceptedReplayClose(Throwable failure, LmdbSailStore.ReadAttemptLease owner,
			LmdbSailStore.MapGrowthToken episode) {
		if (!QueryExecutionContext.isReplaySafepointFailure(failure) || !isMapResizeConflict(failure)) {
			return false;
		}
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof LmdbSailStore.MapResizeConflictException signal) {
				return signal.belongsToReplay(owner, episode);
			}
		}
		return false;
	}

	/**
	 * Only these four isolation levels qualify for replay.
	 */
	private boolean isReplayIsolation(IsolationLevel isolationLevel) {
		return IsolationLevels.READ_COMMITTED.equals(isolationLevel)
				|| IsolationLevels.SNAPSHOT_READ.equals(isolationLevel)
				|| IsolationLevels.SNAPSHOT.equals(isolationLevel)
				|| IsolationLevels.SERIALIZABLE.equals(isolationLevel);
	}

	private boolean isTransactionSnapshot() {
		IsolationLevel isolationLevel = getTransactionIsolation();
		// A null isolation level counts as not being a snapshot.
		return isolationLevel != null && isolationLevel.isCompatibleWith(IsolationLevels.SNAPSHOT);
	}

	private void verifyMutationAdmission() {
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		verifyNotPrepared();
	}

	boolean notifiesStatementListeners() {
		return hasConnectionListeners();
	}

	private void markStatementWriteAttempted() {
		markTransactionWriteAttempted();
		lmdbStore.getBackingStore()
				.noteStatementWriteAttempt(isActive() ? getTransactionIsolation() : null);
	}

	private void markTransactionWriteAttempted() {
		verifyMutationAdmission();
		LmdbSailStore backing = lmdbStore.getBackingStore();
		// Waiting is allowed only when the connection holds no reads, iterations, attempts or
		// transaction read view; the two locks are taken one after the other, never nested.
		if (valueCleanupAdmissionGate != null && !backing.hasValueCleanupProducer(this)) {
			lockValueCleanupAdmission();
			try {
				boolean mayWait;
				synchronized (readAttemptLock) {
					mayWait = !transactionObserved && activeReadOperations == 0 && activeReadCreations == 0
							&& operationReadAttempts.isEmpty() && replayableIterations.isEmpty();
				}
				synchronized (readViewLock) {
					mayWait &= transactionReadView == null;
				}
				backing.admitValueCleanupProducer(this, mayWait);
			} finally {
				valueCleanupAdmissionGate.unlock();
			}
		}
		// The volatile lease is read once so the null check and the call use the same value.
		LmdbSailStore.ReadAttemptLease admission = transactionAdmissionLease;
		if (admission != null) {
			admission.markWriteIntent();
		}
		synchronized (readAttemptLock) {
			transactionWriteAttempted = true;
		}
	}

}
