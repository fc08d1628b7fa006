package org.eclipse.rdf4j.sail.lmdb;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	@InternalUseOnly
	public static final class ReadOperationClosedException extends SailException {
		private static final long serialVersionUID = 1L;

		private final Object owner;

		private ReadOperationClosedException(Object owner) {
			super("The dispatched LMDB read operation has already finished");
			this.owner = owner;
		}

		@InternalUseOnly
		public Object owner() {
			return owner;
		}
	}

	protected final LmdbStore lmdbStore;
	private final ReentrantLock valueCleanupAdmissionGate;
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;
	private ReadThreadRegistration firstActiveReadThread;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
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
	private ReplayCleanup replayCleanup;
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

	private void lockValueCleanupAdmission() {
		try {
			valueCleanupAdmissionGate.lockInterruptibly();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new InterruptedSailException(
					"Interrupted while coordinating cleanup admission with a new read", interrupted);
		}
	}

	/**
	 * Ends the current read attempt and blocks until no replay, replay cleanup, read operation,
	 * read creation, delegate close or registered read thread remains. Only then are the attempt
	 * lease and value scope closed, so no running read loses them.
	 */
	private void finishReadAttempt() throws SailException {
		// Clears the interrupt flag so wait() below can block; the flag is restored in the finally
		// block.
		boolean interrupted = Thread.interrupted();
		synchronized (readAttemptLock) {
			for (ReplayableIteration<?> iteration : replayableIterations) {
				iteration.markAttemptFinished(readAttemptGeneration);
			}
			for (OperationReadAttempt operationAttempt : operationReadAttempts) {
				// Only attempts admitted under this transaction's admission lease are sealed.
				// Sealed attempts refuse further growth replays in acceptGrowth.
				if (operationAttempt.transactionAdmission == transactionAdmissionLease) {
					operationAttempt.sealed = true;
				}
			}
			transactionFinished = true;
			replayRequested = false;
			pendingGrowthViews.clear();
			// A closed connection or an interrupted caller cancels running reads instead of
			// waiting for them to finish on their own.
			if (!isOpen() || interrupted) {
				cancelActiveReads();
			}
			// Wakes threads waiting on the lock so they see transactionFinished before this thread
			// starts its own wait.
			readAttemptLock.notifyAll();
			while (replayInProgress || replayCleanup != null || activeReadOperations > 0
					|| activeReadCreations > 0 || activeDelegateCloses > 0 || firstActiveReadThread != null) {
				try {
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					cancelActiveReads();
					interrupted = true;
				}
			}
		}
		try {
			closeResources(null, this::closeReadAttemptLease, this::closeValueResolutionScope);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs every resource even when an earlier one fails. Given a primary failure, cleanup
	 * failures are added to it as suppressed and nothing is thrown, so the caller rethrows the
	 * primary. Without one, the first cleanup failure is thrown and later ones are added to it.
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
				throw (RuntimeException) failure;
			}
		}
	}

	private void closeValueResolutionScope() {
		ValueResolutionScope scope = valueResolutionScope;
		// The field is cleared before close, so a repeated call or a failing close never closes
		// the same scope twice.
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
		// Called even when no admission lease was held.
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
			// Inside an active transaction the attempt shares the connection's admission and value
			// scope. Outside one it opens and owns its own scope.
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

		/**
		 * Refuses growth once closed or sealed. A repeat of the last token is not counted again;
		 * each new token uses one retry. With a limit of 3, the fourth distinct token is refused.
		 */
		private boolean acceptGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			if (closed || sealed) {
				return false;
			}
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

		/**
		 * Clears only when the token still matches, so a newer growth recorded meanwhile is kept.
		 */
		private void clearGrowth(LmdbSailStore.MapGrowthToken token) {
			if (growthToken == token) {
				growthToken = null;
				growthKind = null;
			}
		}
	}

	private final class ReadExposureScope implements Runnable, Supplier<QueryExecutionContext.WorkerScope> {
		private final CancellationSignal lifecycleCancellation = CancellationSignal.current();
		private final long cancellationGeneration;
		private final ReadExposureScope parent;
		private final ReplayableIteration<?> observationOwner;
		private final OperationReadAttempt operationAttempt;
		private LmdbSailStore.ReadAttemptLease admissionAttempt;
		private final Set<LmdbSailStore.ReadViewLease> readViews = Collections
				.newSetFromMap(new IdentityHashMap<>());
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
			this.parent = parent;
			this.observationOwner = observationOwner;
			this.operationAttempt = operationAttempt;
			this.admissionAttempt = admissionAttempt;
			this.cancellationGeneration = readThreadRegistration.get().cancellationGeneration;
		}

		@Override
		public void run() {
			throwIfGrowthRequested();
		}

		@Override
		public QueryExecutionContext.WorkerScope get() {
			// The store's current read view is preferred. Without one, a single captured view
			// becomes the preferred view. With several, none is preferred.
			LmdbSailStore.ReadViewLease preferred = lmdbStore.getBackingStore().currentReadViewLease();
			if (preferred != null) {
				capture(preferred);
			}
			List<LmdbSailStore.ReadViewLease> captured = readViews();
			if (preferred == null && captured.size() == 1) {
				preferred = captured.get(0);
			}
			// Without an admission attempt no worker scope is handed out.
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
				// The view is recorded in this scope and every ancestor. Per scope, only the first
				// matching growth source is applied: the operation's own lease, then the observed
				// iteration, then an unexposed parent, then the transaction's pending growth.
				for (ReadExposureScope scope = this; scope != null; scope = scope.parent) {
					scope.readViews.add(readView);
					OperationReadAttempt attempt = scope.operationAttempt;
					if (attempt != null && attempt.lease != null && readView.belongsTo(attempt.lease)
							&& attempt.growthToken != null && lmdbStore.getBackingStore()
									.isGrowthActive(attempt.growthToken)) {
						scope.requestGrowth(attempt.growthKind, attempt.growthToken);
					} else if (scope.observationOwner != null && !scope.observationOwner.observed
							&& !scope.observationOwner.attemptFinished && scope.observationOwner.growthToken != null
							&& scope.observationOwner.growthViews.contains(readView) && lmdbStore.getBackingStore()
									.isGrowthActive(scope.observationOwner.growthToken)) {
						scope.requestGrowth(scope.observationOwner.growthKind, scope.observationOwner.growthToken);
					} else if (scope.parent != null && !scope.parent.exposed && scope.parent.growthToken != null
							&& lmdbStore.getBackingStore().isGrowthActive(scope.parent.growthToken)) {
						scope.requestGrowth(scope.parent.growthKind, scope.parent.growthToken);
					} else if (scope.operationAttempt == null && scope.observationOwner == null
							&& isActive() && isTransactionSnapshot() && replayRequested
							&& pendingGrowthToken != null && pendingGrowthViews.contains(readView)
							&& lmdbStore.getBackingStore().isGrowthActive(pendingGrowthToken)) {
						scope.requestGrowth(pendingGrowthKind, pendingGrowthToken);
					}
				}
			}
		}

		private void captureAll(Iterable<LmdbSailStore.ReadViewLease> capturedViews) {
			for (LmdbSailStore.ReadViewLease readView : capturedViews) {
				capture(readView);
			}
		}

		private List<LmdbSailStore.ReadViewLease> readViews() {
			synchronized (readAttemptLock) {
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
			assert Thread.holdsLock(readAttemptLock);
			// Once results are exposed, growth no longer forces a replay.
			if (exposed) {
				return;
			}
			// replayAttempts counts distinct tokens, not repeated requests for the same growth.
			if (growthToken != token) {
				replayAttempts++;
			}
			this.growthKind = kind;
			this.growthToken = token;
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
			checkLifecycleCancellation();
			for (LmdbSailStore.ReadViewLease readView : readViews) {
				readView.ensureNativeSnapshotsValid();
			}
		}

		private void checkLifecycleCancellation() {
			if (lifecycleCancellation.isCancelled()) {
				throw new SailException("The LMDB read operation was cancelled");
			}
		}

		private void throwIfGrowthRequested() throws SailException {
			// The volatile read is an unlocked fast path. The request is rechecked under the lock
			// together with exposed.
			if (growthToken == null) {
				return;
			}
			synchronized (readAttemptLock) {
				if (!exposed && growthToken != null) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB growth requested a cooperative read-attempt replay", admissionAttempt, growthToken);
				}
			}
		}
	}

	private final class CapturedReadContext implements QueryExecutionContext.WorkerScope {
		private final CancellationSignal lifecycleCancellation = CancellationSignal.current();
		private final long cancellationGeneration;
		private final ValueResolutionScope valueScope;
		private final ReplayableIteration<?> observationOwner;
		private final OperationReadAttempt operationAttempt;
		private final LmdbSailStore.ReadAttemptLease admission;
		private final long generation;
		private final long observationGeneration;
		private final List<LmdbSailStore.ReadViewLease> views;
		private final LmdbSailStore.ReadViewLease preferred;

		private CapturedReadContext(ReplayableIteration<?> observationOwner, OperationReadAttempt operationAttempt,
				LmdbSailStore.ReadAttemptLease admission, long generation, List<LmdbSailStore.ReadViewLease> views,
				LmdbSailStore.ReadViewLease preferred, ValueResolutionScope valueScope, long cancellationGeneration) {
			this.cancellationGeneration = cancellationGeneration;
			this.valueScope = valueScope;
			this.observationOwner = observationOwner;
			this.operationAttempt = operationAttempt;
			this.admission = admission;
			this.generation = generation;
			this.observationGeneration = observationOwner == null ? -1L : observationOwner.generation;
			this.views = views;
			this.preferred = preferred;
		}

		@Override
		public void checkActive() {
			// Checks run in order: cancellation by an owner, then a finished operation, then a
			// stale attempt. Only the stale case throws SailConflictException, which asks the
			// caller to retry.
			Object owner = cancellationOwner();
			if (owner != null) {
				throw new ReadOperationClosedException(owner);
			}
			if (operationAttempt != null && operationAttempt.closed) {
				throw new SailException("The dispatched LMDB read operation has already finished");
			}
			// The attempt is stale when admission is missing, or its generation has moved on. It
			// is also stale when no views were captured and admission is closed, or the observed
			// iteration has moved to another generation or admission.
			if (admission == null || admission.generation() != generation
					|| views.isEmpty() && admission.isClosed()
					|| observationOwner != null && (observationOwner.generation != observationGeneration
							|| observationOwner.admissionAttempt != admission)) {
				throw new SailConflictException("The dispatched LMDB read attempt has already finished; retry the read");
			}
		}

		private Object cancellationOwner() {
			if (observationOwner != null && (observationOwner.workerAdmissionClosed
					|| observationOwner.cancellationRequested)) {
				return observationOwner;
			}
			if (lifecycleCancellation.isCancelled()) {
				return lifecycleCancellation;
			}
			// A changed readCancellationGeneration means the connection cancelled reads after this
			// context was captured.
			return cancellationGeneration != readCancellationGeneration ? LmdbStoreConnection.this : null;
		}

		@Override
		public boolean ownsCancellation(Object owner) {
			return owner != null && (owner == observationOwner || owner == lifecycleCancellation
					|| owner == LmdbStoreConnection.this);
		}

		@Override
		public Object consumeInterruptionOwner() {
			ReadThreadRegistration registration = readThreadRegistration.get();
			// Only inside a registered read. The flag is reset so one interrupt is attributed to
			// the connection once.
			if (registration.depth > 0 && registration.interruptedByConnection) {
				registration.interruptedByConnection = false;
				return LmdbStoreConnection.this;
			}
			return null;
		}

		@Override
		public QueryExecutionContext.Activation activate() {
			// Checked once before taking the lock and again under it, so a close racing the first
			// check is still seen.
			checkActive();
			synchronized (readAttemptLock) {
				if (observationOwner != null && observationOwner.isClosed()) {
					throw new ReadOperationClosedException(observationOwner);
				}
				if (operationAttempt != null && operationAttempt.closed) {
					throw new SailException("The dispatched LMDB read operation has already finished");
				}
				checkActive();
				// Registering the thread and counting the operation under the lock makes
				// finishReadAttempt wait for this read.
				beginReadThread();
				activeReadOperations++;
			}
			int oldDepth = internalReadScopeDepth.get();
			SailClosable binding = null;
			ReadExposureScope exposure = null;
			try {
				binding = lmdbStore.getBackingStore().enterCapturedReadViews(admission, generation, views, preferred);
				exposure = beginReadExposureScope(observationOwner, operationAttempt, valueScope, true);
				exposure.admissionAttempt = admission;
				exposure.captureAll(views);
				internalReadScopeDepth.set(oldDepth + 1);
			} catch (RuntimeException | Error failure) {
				if (exposure != null) {
					try {
						endReadExposureScope(exposure);
					} catch (RuntimeException | Error cleanup) {
						if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
				}
				if (binding != null) {
					try {
						binding.close();
					} catch (RuntimeException | Error cleanup) {
						if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
				}
				closeResources(failure, LmdbStoreConnection.this.endReadOperation().stream()
						.map(it -> (Runnable) it::close).toArray(Runnable[]::new));
				throw failure;
			}
			SailClosable retainedBinding = binding;
			ReadExposureScope installedExposure = exposure;
			return () -> {
				Throwable failure = null;
				try {
					endReadExposureScope(installedExposure);
				} catch (RuntimeException | Error cleanup) {
					failure = cleanup;
				} finally {
					// Removing the thread-local at depth 0 leaves no value behind on pooled
					// threads.
					if (oldDepth == 0) {
						internalReadScopeDepth.remove();
					} else {
						internalReadScopeDepth.set(oldDepth);
					}
				}
				try {
					retainedBinding.close();
				} catch (RuntimeException | Error cleanup) {
					if (failure == null) {
						failure = cleanup;
					} else if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
				List<CloseableIteration<?>> deferredCloses;
				boolean retirePending;
				synchronized (readAttemptLock) {
					// Delegates returned here are closed after the lock is released.
					deferredCloses = LmdbStoreConnection.this.endReadOperationLocked();
					// Pending replays are retired only when the last read operation has ended.
					retirePending = activeReadOperations == 0 && (replayRequested
							|| !pendingResultReplays.isEmpty() || !pendingPlanReplays.isEmpty());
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
				// Only RuntimeException or Error can be collected here, since only those are
				// caught above.
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (failure instanceof Error error) {
					throw error;
				}
			};
		}
	}

}
