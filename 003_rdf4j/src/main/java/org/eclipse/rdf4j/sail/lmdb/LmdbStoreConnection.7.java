package org.eclipse.rdf4j.sail.lmdb;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {
	protected final LmdbStore lmdbStore;

	/**
	 * Serializes value-cleanup producer admission against the start of new reads.
	 */
	private final ReentrantLock valueCleanupAdmissionGate;

	private final Object readViewLock = new Object();
	private LmdbSailStore.ReadView transactionReadView;

	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;
	private ReadThreadRegistration firstActiveReadThread;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	private boolean replayRequested;
	private boolean replayInProgress;
	private ReplayCleanup replayCleanup;
	private boolean transactionWriteAttempted;
	private boolean transactionObserved;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private volatile WriteAttempt writeAttempt;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private long readAttemptGeneration;

	/**
	 * Any other level, including null, returns false.
	 */
	private boolean isReplayIsolation(IsolationLevel isolationLevel) {
		return IsolationLevels.READ_COMMITTED.equals(isolationLevel) ||
				IsolationLevels.SNAPSHOT_READ.equals(isolationLevel) ||
				IsolationLevels.SNAPSHOT.equals(isolationLevel) ||
				IsolationLevels.SERIALIZABLE.equals(isolationLevel);
	}

	private boolean isTransactionSnapshot() {
		IsolationLevel isolationLevel = getTransactionIsolation();
		// No isolation level means not a snapshot transaction.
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
		// The isolation level is passed only while a transaction is active, otherwise null.
		lmdbStore.getBackingStore().noteStatementWriteAttempt(isActive() ? getTransactionIsolation() : null);
	}

	private void markTransactionWriteAttempted() {
		verifyMutationAdmission();
		LmdbSailStore backing = lmdbStore.getBackingStore();
		if (valueCleanupAdmissionGate != null && !backing.hasValueCleanupProducer(this)) {
			// Holding the gate across the idle check and the admission keeps a new read from
			// starting in between, so mayWait stays accurate.
			lockValueCleanupAdmission();
			try {
				/* Waiting is only allowed while this connection holds no reads or read views. */
				boolean mayWait;
				synchronized (readAttemptLock) {
					mayWait = !transactionObserved && activeReadOperations == 0 && activeReadCreations == 0
							&& operationReadAttempts.isEmpty() && replayableIterations.isEmpty();
				}
				// The two locks are taken one after the other, never nested here.
				synchronized (readViewLock) {
					mayWait &= transactionReadView == null;
				}
				backing.admitValueCleanupProducer(this, mayWait);
			} finally {
				valueCleanupAdmissionGate.unlock();
			}
		}
		// The volatile field is read once so the null check and the call use the same lease.
		LmdbSailStore.ReadAttemptLease admission = transactionAdmissionLease;
		if (admission != null) {
			admission.markWriteIntent();
		}
		synchronized (readAttemptLock) {
			transactionWriteAttempted = true;
		}
	}

	private void lockValueCleanupAdmission() {
		try {
			valueCleanupAdmissionGate.lockInterruptibly();
		} catch (InterruptedException interrupted) {
			// The interrupt status is restored before it becomes an unchecked exception.
			Thread.currentThread().interrupt();
			throw new InterruptedSailException("Interrupted while coordinating cleanup admission with a new read",
					interrupted);
		}
	}

	private void finishReadAttempt() throws SailException {
		// Clearing the interrupt flag lets the drain loop below wait instead of failing at once;
		// the flag is set again after the leases are closed.
		boolean interrupted = Thread.interrupted();
		synchronized (readAttemptLock) {
			for (ReplayableIteration<?> iteration : replayableIterations) {
				iteration.markAttemptFinished(readAttemptGeneration);
			}
			for (OperationReadAttempt operationAttempt : operationReadAttempts) {
				// Only attempts admitted under the current transaction admission are sealed; a
				// sealed attempt refuses further growth requests.
				if (operationAttempt.transactionAdmission == transactionAdmissionLease) {
					operationAttempt.sealed = true;
				}
			}
			transactionFinished = true;
			replayRequested = false;
			pendingGrowthViews.clear();
			// A closed connection or an interrupted caller cancels the remaining reads rather than
			// waiting for them to finish.
			if (!isOpen() || interrupted) {
				cancelActiveReads();
			}
			// Wakes waiters on this lock so they see the finished attempt and the cleared replay
			// request.
			readAttemptLock.notifyAll();
			/* Wait until all replays, reads and delegate closes of this attempt have drained. */
			while (replayInProgress || replayCleanup != null || activeReadOperations > 0 || activeReadCreations > 0
					|| activeDelegateCloses > 0 || firstActiveReadThread != null) {
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					// An interrupt during the drain cancels the reads but keeps waiting; it is
					// remembered and restored once cleanup is done.
					cancelActiveReads();
					interrupted = true;
				}
			}
		}
		try {
			// Leases are closed only after every read of this attempt has drained, so no read
			// still uses them. With no primary failure, the first cleanup failure is thrown.
			closeResources(null, this::closeReadAttemptLease, this::closeValueResolutionScope);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs every cleanup action. Failures are suppressed into {@code primary} when it is given; otherwise the first
	 * failure is thrown with the later ones suppressed.
	 */
	private static void closeResources(Throwable primary, Runnable... resources) {
		Throwable failure = primary;
		for (Runnable resource : resources) {
			try {
				resource.run();
			} catch (RuntimeException | Error cleanup) {
				if (failure == null) {
					failure = cleanup;
				} else if (failure != cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		if (primary == null) {
			if (failure instanceof Error error) {
				throw error;
			}
			if (failure != null) {
				// The cast holds because only RuntimeException and Error are collected and the
				// primary is null here.
				throw (RuntimeException) failure;
			}
		}
	}

	private void closeValueResolutionScope() {
		ValueResolutionScope scope = valueResolutionScope;
		// The field is cleared before closing, so a later call finds null and does nothing, even
		// if close throws.
		valueResolutionScope = null;
		if (scope != null) {
			scope.close();
		}
	}

	private void closeReadAttemptLease() {
		LmdbSailStore.ReadAttemptLease lease = readAttemptLease;
		readAttemptLease = null;
		if (lease != null) {
			lease.close();
		}
	}

	LmdbSailStore.ReadAttemptLease valueCleanupGeneration() {
		return transactionAdmissionLease;
	}

	private void completeTransactionAdmission() {
		writeAttempt = null;
		LmdbSailStore.ReadAttemptLease admission = transactionAdmissionLease;
		transactionAdmissionLease = null;
		if (admission != null) {
			admission.completeTransaction();
		}
		// Called even when there was no admission lease.
		lmdbStore.getBackingStore().completeValueCleanupProducer(this, admission);
	}

	private final class OperationReadAttempt {
		private final ValueResolutionScope valueScope;
		private final boolean ownsValueScope;
		private final IsolationLevel isolationLevel;
		private final LmdbSailStore.ReadAttemptLease transactionAdmission;
		private final LmdbSailStore.MapGrowthObserver observer = this::requestReplay;
		private LmdbSailStore.ReadAttemptLease lease;
		private LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapGrowthToken lastGrowthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private int replayAttempts;
		private volatile boolean sealed;
		private volatile boolean closed;

		private OperationReadAttempt(IsolationLevel isolationLevel) {
			this.isolationLevel = isolationLevel;
			// Inside a transaction the attempt shares the connection's admission and value scope;
			// outside one it opens and owns its own scope.
			this.transactionAdmission = isActive() ? transactionAdmissionLease : null;
			this.ownsValueScope = !isActive();
			this.valueScope = ownsValueScope
					? ((ValueStore) lmdbStore.getBackingStore().getValueFactory()).openValueResolutionScope()
					: valueResolutionScope;
		}

		private boolean requestReplay(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
				long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
				List<LmdbSailStore.ReadViewLease> views) {
			return requestReplayForOperation(this, kind, token, deadlineNanos, attempts, views);
		}

		private boolean acceptGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			if (closed || sealed) {
				return false;
			}
			// Each distinct token costs one retry; the same token again is accepted for free. With
			// a maximum of 3, a fourth distinct token is refused.
			if (lastGrowthToken != token) {
				if (replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()) {
					return false;
				}
				replayAttempts++;
				lastGrowthToken = token;
			}
			growthToken = token;
			growthKind = kind;
			return true;
		}

		private void clearGrowth(LmdbSailStore.MapGrowthToken token) {
			// Identity check clears only a token that is still current, so a newer request is not
			// lost.
			if (growthToken == token) {
				growthToken = null;
				growthKind = null;
			}
		}

	}

	/**
	 * Tracks the read-view leases captured while a read is opened and the map-growth replay requested for them until
	 * the read is exposed.
	 */
	private final class ReadExposureScope implements Runnable, java.util.function.Supplier<QueryExecutionContext.WorkerScope> {
		private final CancellationSignal lifecycleCancellation = CancellationSignal.current();
		private final long cancellationGeneration;
		private final ReadExposureScope parent;
		private final ReplayableIteration<?> observationOwner;
		private final OperationReadAttempt operationAttempt;
		private LmdbSailStore.ReadAttemptLease admissionAttempt;
		private final Set<LmdbSailStore.ReadViewLease> readViews;
		private volatile LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private QueryExecutionContext.Activation replaySafepoint;
		private ValueResolutionScope valueScope;
		private SailClosable valueBinding;
		private QueryExecutionContext.Activation externalValueBinding;
		private SailClosable readResourceBinding;
		private int replayAttempts;
		private boolean exposed;

		private ReadExposureScope(ReadExposureScope parent, ReplayableIteration<?> observationOwner,
				OperationReadAttempt operationAttempt, LmdbSailStore.ReadAttemptLease admissionAttempt) {
			int expectedViews = observationOwner == null ? 2 : observationOwner.readViews.size();
			Set<LmdbSailStore.ReadViewLease> ownedViews = Collections
					.newSetFromMap(new IdentityHashMap<LmdbSailStore.ReadViewLease, Boolean>(expectedViews));
			this.readViews = ownedViews;
			this.parent = parent;
			this.observationOwner = observationOwner;
			this.operationAttempt = operationAttempt;
			this.admissionAttempt = admissionAttempt;
			// The cancellation generation is taken from the thread that creates the scope.
			this.cancellationGeneration = readThreadRegistration.get().cancellationGeneration;
		}

		@Override
		public void run() {
			// Used as a safepoint: throws MapResizeConflictException when a replay has been
			// requested and the read is not yet exposed.
			throwIfGrowthRequested();
		}

		@Override
		public QueryExecutionContext.WorkerScope get() {
			LmdbSailStore.ReadViewLease preferred = lmdbStore.getBackingStore().currentReadViewLease();
			if (preferred != null) {
				capture(preferred);
			}
			List<LmdbSailStore.ReadViewLease> captured = readViews();
			if (preferred == null && captured.size() == 1) {
				preferred = captured.get(0);
			}
			// The view is already captured into this scope and its parents even when no context is
			// returned.
			if (admissionAttempt == null) {
				return null;
			}
			return new CapturedReadContext(observationOwner, operationAttempt, admissionAttempt,
					admissionAttempt.generation(), captured, preferred, valueScope, cancellationGeneration);
		}

		private void capture(LmdbSailStore.ReadViewLease readView) {
			if (readView == null) {
				return;
			}
			synchronized (readAttemptLock) {
				// Walks up the parents so every enclosing scope also records the view. Per scope
				// only the first matching source applies: the operation's own growth, then the
				// owner's unobserved growth, then the parent's unexposed growth, then the
				// connection-wide request for a plain snapshot transaction.
				for (ReadExposureScope scope = this; scope != null; scope = scope.parent) {
					scope.readViews.add(readView);
					/* Pass on a growth request that is still active for this view. */
					OperationReadAttempt attempt = scope.operationAttempt;
					if (attempt != null && attempt.lease != null && readView.belongsTo(attempt.lease)
							&& attempt.growthToken != null
							&& lmdbStore.getBackingStore().isGrowthActive(attempt.growthToken)) {
						scope.requestGrowth(attempt.growthKind, attempt.growthToken);
					} else if (scope.observationOwner != null && !scope.observationOwner.observed
							&& !scope.observationOwner.attemptFinished
							&& scope.observationOwner.growthToken != null
							&& scope.observationOwner.growthViews.contains(readView)
							&& lmdbStore.getBackingStore().isGrowthActive(scope.observationOwner.growthToken)) {
						scope.requestGrowth(scope.observationOwner.growthKind,
								scope.observationOwner.growthToken);
					} else if (scope.parent != null && !scope.parent.exposed && scope.parent.growthToken != null
							&& lmdbStore.getBackingStore().isGrowthActive(scope.parent.growthToken)) {
						scope.requestGrowth(scope.parent.growthKind, scope.parent.growthToken);
					} else if (scope.operationAttempt == null && scope.observationOwner == null && isActive()
							&& isTransactionSnapshot()
							&& replayRequested
							&& pendingGrowthToken != null
							&& pendingGrowthViews.contains(readView)
							&& lmdbStore.getBackingStore().isGrowthActive(pendingGrowthToken)) {
						scope.requestGrowth(pendingGrowthKind, pendingGrowthToken);
					}
				}
			}
		}

		private void captureAll(Iterable<LmdbSailStore.ReadViewLease> readViews) {
			for (LmdbSailStore.ReadViewLease readView : readViews) {
				capture(readView);
			}
		}

		private List<LmdbSailStore.ReadViewLease> readViews() {
			synchronized (readAttemptLock) {
				// Copied under the lock so callers can iterate without holding it.
				return List.copyOf(readViews);
			}
		}

		private boolean intersects(Set<LmdbSailStore.ReadViewLease> views) {
			synchronized (readAttemptLock) {
				for (LmdbSailStore.ReadViewLease view : readViews) {
					if (views.contains(view)) {
						return true;
					}
				}
				return false;
			}
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			// Caller must hold readAttemptLock.
			assert Thread.holdsLock(readAttemptLock);
			// Once exposed, a scope ignores growth requests, and throwIfGrowthRequested no longer
			// throws.
			if (exposed) {
				return;
			}
			// Only a new token counts as another replay attempt.
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
		}

		private LmdbSailStore.MapGrowthToken growthToken() {
			synchronized (readAttemptLock) {
				return growthToken;
			}
		}

		private LmdbSailStore.MapResizeKind growthKind() {
			synchronized (readAttemptLock) {
				return growthKind;
			}
		}

		private void markExposed() {
			synchronized (readAttemptLock) {
				exposed = true;
			}
		}

		private void ensureNativeSnapshotsValid() throws SailException {
			checkLifecycleCancellation(lifecycleCancellation);
			for (LmdbSailStore.ReadViewLease readView : readViews) {
				readView.ensureNativeSnapshotsValid();
			}
		}

		private void throwIfGrowthRequested() throws SailException {
			// Unlocked fast path on the volatile field; the state is checked again under the lock.
			if (growthToken == null) {
				return;
			}
			synchronized (readAttemptLock) {
				if (exposed || growthToken == null) {
					return;
				}
				throw new LmdbSailStore.MapResizeConflictException(
						growthKind,
						"LMDB growth requested a cooperative read-attempt replay",
						admissionAttempt,
						growthToken);
			}
		}

	}

}
