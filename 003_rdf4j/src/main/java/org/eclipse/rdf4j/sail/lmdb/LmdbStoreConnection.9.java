package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;
	private volatile DefaultSailChangedEvent sailChangedEvent;

	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final boolean mapsCanGrow;
	private volatile Throwable replayFailure;

	private final Set<RawValueRegistration> rawValueRegistrations = Collections
			.newSetFromMap(new IdentityHashMap<>());

	/**
	 * A failure is held back until every row read before it has been handed out. With rows [a, b]
	 * and a failure, a and b are returned first and the failure is thrown on the next pull.
	 */
	private static final class ObservedScanBuffer<T> {

		private final ArrayDeque<T> rows = new ArrayDeque<>(31);
		private RuntimeException failure;

		private boolean hasPending() {
			return !rows.isEmpty() || failure != null;
		}

		private void throwFailureIfDrained() {
			if (rows.isEmpty() && failure != null) {
				throw failure;
			}
		}
	}

	private final class ReplayableIteration<T> extends AbstractCloseableIteration<T>
			implements CooperativeCancellation, RepositoryValueIteration.DirectSource {

		private final boolean queryResult;
		private RawValueRegistration rawRegistration;
		private volatile WeakReference<RepositoryValueIteration<?>> repositoryExposure;
		private volatile CloseableIteration<? extends T> delegate;
		private volatile QueryValueCaptureIteration queryCapture;
		private final ReplayFactory<T> factory;
		private volatile long generation;
		private long attemptGeneration;
		private volatile boolean attemptFinished;
		private volatile boolean workerAdmissionClosed;
		private volatile boolean observed;
		private volatile List<LmdbSailStore.ReadViewLease> readViews;
		private final OperationReadAttempt operationAttempt;
		private volatile LmdbSailStore.ReadAttemptLease admissionAttempt;
		private LmdbSailStore.MapResizeKind growthKind;

		private volatile Throwable replayFailure;
		private volatile boolean cancellationRequested;

		private final Object callLock = new Object();
		private Thread activeThread;
		private int activeCalls;
		private boolean interruptDelivered;
		private T prefetchedRow;
		private volatile boolean rowPrefetched;
		private volatile ObservedScanBuffer<T> observedScanBuffer;

		private ReplayableIteration(boolean queryResult, ReplayFactory<T> factory,
				OperationReadAttempt operationAttempt) {
			this.queryResult = queryResult;
			this.factory = factory;
			this.operationAttempt = operationAttempt;
		}

		private RepositoryValueIteration.SourcePull repositorySourcePull() {
			return observed && operationAttempt != null && operationAttempt.sealed && repositoryExposure != null
					? RepositoryValueIteration.currentSourcePull(this)
					: null;
		}

		private <R> R trackedCall(AbstractSailConnection.ReadOperation<R> operation,
				RepositoryValueIteration.SourcePull retainOnAvailable,
				ObservedRead continuedRead) throws SailException {
			synchronized (callLock) {
				activeCalls++;
				activeThread = Thread.currentThread();
			}
			try {
				return continuedRead == null
						? executeTrackedRead(operation, this, retainOnAvailable)
						: continuedRead.execute(operation, null);
			} catch (QueryInterruptedException cancelled) {
				// A cancelled read closes this iteration before the interruption is rethrown, so
				// the caller never keeps a half-cancelled cursor.
				closeResources(cancelled, this::close);
				throw cancelled;
			} finally {
				// Nested calls share one counter. Only when the outermost call ends is the
				// interrupt that requestCancellation delivered cleared, so it cannot leak into
				// later work on this thread.
				synchronized (callLock) {
					if (--activeCalls == 0) {
						activeThread = null;
						if (interruptDelivered) {
							interruptDelivered = false;
							Thread.interrupted();
						}
					}
				}
			}
		}

		@Override
		public boolean requestCancellation() {
			// Returns false once closed so the caller knows nothing was cancelled.
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			LmdbSailStore.ReadAttemptLease admission = admissionAttempt;
			// The admission lease is cancelled only when it still belongs to this operation's
			// attempt, not one taken over from elsewhere.
			if (admission != null && operationAttempt != null
					&& admission == operationAttempt.lease) {
				admission.cancel();
			}
			CooperativeCancellation.forward(delegate);
			Thread thread;
			boolean tracked;
			synchronized (callLock) {
				thread = activeThread;
				tracked = thread != null;
				// Only another thread is interrupted, and only once per span of tracked calls. The
				// calling thread sees cancellationRequested instead.
				if (thread != null && thread != Thread.currentThread() && !interruptDelivered) {
					interruptDelivered = true;
					thread.interrupt();
				}
			}
			// With no tracked call running, the repository wrapper may be the one blocked, so its
			// active call is interrupted instead.
			if (!tracked) {
				WeakReference<RepositoryValueIteration<?>> owner = repositoryExposure;
				RepositoryValueIteration<?> exposure = owner == null ? null : owner.get();
				if (exposure != null) {
					exposure.interruptActiveCall();
				}
			}
			return true;
		}

		private void prefetchRow() {
			T row = pullAndProtectRow(null);
			prefetchedRow = row;
			rowPrefetched = true;
		}

		private T takePrefetchedRow() {
			T row = prefetchedRow;
			prefetchedRow = null;
			rowPrefetched = false;
			return row;
		}

		private boolean canHandOverPrefetchedRow() throws SailException {
			if (cancellationRequested || replayFailure != null
					|| operationAttempt == null || !operationAttempt.sealed
					|| !LmdbStoreConnection.this.isOpen()) {
				return false;
			}
			checkLifecycleCancellation(CancellationSignal.current());
			for (LmdbSailStore.ReadViewLease readView : readViews) {
				readView.ensureNativeSnapshotsValid();
			}
			return true;
		}

		private void validateBufferedScan() {
			try {
				throwIfCancelled(this);
				checkLifecycleCancellation(CancellationSignal.current());
				// Growable maps need their native snapshots checked; fixed maps only need
				// the namespace persistence check.
				if (mapsCanGrow) {
					for (LmdbSailStore.ReadViewLease readView : readViews) {
						readView.ensureNativeSnapshotsValid();
					}
				} else {
					lmdbStore.getBackingStore().ensureNamespacePersistenceCertain();
				}
			} catch (QueryInterruptedException cancelled) {
				closeResources(cancelled, this::close);
				throw cancelled;
			}
		}

		private T pullRowForExposure(RepositoryValueIteration.SourcePull pull) {
			CloseableIteration<? extends T> current = currentDelegate();
			QueryValueCaptureIteration capture = queryCapture;
			// The projection owner is set only around next() and is cleared even when next()
			// throws.
			if (pull != null && capture != null && capture.nativeProjection) {
				pull.projectionOwner(capture);
				try {
					return current.next();
				} finally {
					pull.projectionOwner(null);
				}
			}
			return current.next();
		}

		private void bufferObservedScan(ObservedRead read) {
			// Reads ahead up to the number of rows the query capture asks for, as long as
			// this thread may continue the observed read.
			QueryValueCaptureIteration capture = queryCapture;
			if (capture == null || capture.bufferedRows == null) {
				return;
			}
			// Read-ahead is capped at 31 rows, the deque's initial capacity. A request for 50
			// buffers 31, and zero or a negative count buffers nothing.
			int count = Math.min(capture.bufferedRows.getAsInt(), 31);
			if (count <= 0 || !read.canContinueOnThisThread()) {
				return;
			}
			ObservedScanBuffer<T> buffered = observedScanBuffer;
			if (buffered == null) {
				// The buffer is created under callLock with a closed check because handleClose
				// clears it under the same lock. A buffer can never be attached after close.
				synchronized (callLock) {
					if (isClosed()) {
						return;
					}
					buffered = new ObservedScanBuffer<>();
					observedScanBuffer = buffered;
				}
			}
			CloseableIteration<? extends T> cursor = currentDelegate();
			for (int i = 0; i < count && read.canContinueOnThisThread(); i++) {
				// A pending interrupt ends the read-ahead quietly and leaves the rows already
				// buffered in place.
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				read.throwIfThreadCancelled();
				try {
					if (!cursor.hasNext()) {
						return;
					}
					read.throwIfThreadCancelled();
					T row = cursor.next();
					read.validatePull();
					buffered.rows.addLast(row);
				} catch (RuntimeException failure) {
					read.validatePull();
					read.throwIfThreadCancelled();
					// Failures that must stop the read propagate now. Others are stored and
					// surface only after the buffered rows are drained.
					if (mustStopBufferedRead(failure)) {
						throw failure;
					}
					buffered.failure = failure;
					return;
				}
			}
		}

		@Override
		public void remove() {
			if (isClosed()) {
				throw new IllegalStateException("The iteration has been closed.");
			}
			// Removal is only possible while no row has been read ahead.
			ObservedScanBuffer<T> buffered = observedScanBuffer;
			// The delegate's remove() acts on the row it returned last. Once a row has been read
			// ahead, that is no longer the caller's row.
			if (!rowPrefetched && (buffered == null || !buffered.hasPending())) {
				try {
					trackedCall(() -> {
						currentDelegate().remove();
						return null;
					}, null, null);
					return;
				} catch (SailException failure) {
					closeResources(failure, this::close);
					throw queryResult ? new QueryEvaluationException("Unable to update an LMDB iteration", failure)
							: failure;
				}
			}
			throw new UnsupportedOperationException(
					"A row cannot be removed after hasNext() has read the row that follows it");
		}

		private boolean hasFinishedAttemptDelegate() {
			return attemptFinished && !isClosed() && delegate != null;
		}

		private void markAttemptFinished(long finishedGeneration) {
			// A finish reported for an older generation is ignored, so it cannot freeze a newer
			// delegate.
			if (attemptGeneration == finishedGeneration) {
				attemptFinished = true;
			}
		}

		private CloseableIteration<? extends T> currentDelegate() throws SailException {
			// A recorded replay failure takes precedence over any delegate still held.
			if (replayFailure != null) {
				if (replayFailure instanceof SailException sailFailure) {
					throw sailFailure;
				}
				throw new SailException("Unable to replay an LMDB read result", replayFailure);
			}
			long currentGeneration = operationAttempt == null ? currentReadAttemptGeneration()
					: generation;
			CloseableIteration<? extends T> current = delegate;
			if (attemptFinished) {
				if (current == null) {
					throw new SailException("The LMDB read result's transaction attempt is no longer available");
				}
				return current;
			}
			// A missing or outdated delegate is replaced by a fresh replay of the plan.
			if (current == null || generation != currentGeneration) {
				// A sealed standalone attempt must not be rerun in a later transaction. It fails
				// with the growth kind that caused the conflict.
				if (operationAttempt != null && operationAttempt.sealed) {
					throw new LmdbSailStore.MapResizeConflictException(
							growthKind, "The standalone LMDB read attempt cannot be replayed into a later transaction");
				}
				if (factory == null) {
					throw new SailException("The LMDB read result cannot be replayed");
				}
				ReplayPlanIteration<T> replacement = openReplayPlan(
						factory, operationAttempt);
				// The replacement is now owned by this iteration, so it is removed from the
				// connection-wide sets that would otherwise replay or close it again.
				synchronized (readAttemptLock) {
					openReplayPlans.remove(replacement);
					pendingPlanReplays.remove(replacement);
				}
				// close() may have run during the replay. The replacement is then closed here so
				// it is not left open.
				if (isClosed()) {
					replacement.close();
					throw new SailException(
							"The LMDB read result was closed while it was being replayed");
				}
				replaceDelegate(replacement, replacement.generation,
						replacement.readViews, replacement.admissionAttempt);
				current = replacement;
			}
			return current;
		}

		private void closeDelegateForReplay() {
			CloseableIteration<? extends T> current;
			// The delegate is detached under the lock and closed only when idle, so a call still
			// running on it is not cut off.
			synchronized (readAttemptLock) {
				current = delegate;
				delegate = null;
				queryCapture = null;
				readViews = List.of();
			}
			closeDelegateWhenIdle(current);
		}

		private void replaceDelegate(CloseableIteration<? extends T> replacement, long newGeneration,
				List<LmdbSailStore.ReadViewLease> replacementViews, LmdbSailStore.ReadAttemptLease replacementAdmission) {
			CloseableIteration<? extends T> previous;
			// Delegate, capture, generation and views change together under readAttemptLock, so
			// readers never see a mix of two attempts.
			synchronized (readAttemptLock) {
				previous = delegate;
				delegate = replacement;
				queryCapture = replacement instanceof ReplayPlanIteration<?> plan
						? plan.queryCapture() : null;
				generation = newGeneration;
				attemptGeneration = newGeneration;
				attemptFinished = false;
				readViews = List.copyOf(replacementViews);
				admissionAttempt = replacementAdmission;
			}
			// Closing happens outside the lock and skips the case where the same iteration is
			// installed again.
			if (previous != replacement) {
				closeDelegateWhenIdle(previous);
			}
		}

		private List<LmdbSailStore.ReadViewLease> readViews() {
			// Callers get a copy taken under the lock, which later replacements cannot change.
			synchronized (readAttemptLock) {
				return List.copyOf(readViews);
			}
		}

		private void addReadViews(List<LmdbSailStore.ReadViewLease> additionalViews) {
			synchronized (readAttemptLock) {
				// The same single view is kept as is. Otherwise views are merged by identity, so
				// one lease is never listed twice.
				if (readViews.size() == 1 && additionalViews.size() == 1
						&& readViews.getFirst() == additionalViews.getFirst()) {
					readViews = List.copyOf(additionalViews);
					return;
				}
				Set<LmdbSailStore.ReadViewLease> combined = newIdentitySet(readViews);
				additionalViews.forEach(combined::add);
				readViews = List.copyOf(combined);
			}
		}

		@Override
		protected void handleClose() {
			// Worker admission is closed first, and the read-ahead buffer is dropped under
			// callLock, so no new buffering can start once closing has begun.
			workerAdmissionClosed = true;
			synchronized (callLock) {
				observedScanBuffer = null;
			}
			prefetchedRow = null;
			rowPrefetched = false;
			CloseableIteration<? extends T> current = delegate;
			synchronized (readAttemptLock) {
				rawValueRegistrations.remove(rawRegistration);
				repositoryExposure = null;
			}
			// Cancellation is forwarded to the delegate captured above before the delegate is
			// closed. Waiters are notified only after this iteration has left the replay sets.
			closeResources(null, () -> CooperativeCancellation.forward(current),
					this::closeDelegateForReplay, () -> {
						synchronized (readAttemptLock) {
							replayableIterations.remove(this);
							pendingResultReplays.remove(this);
							notifyReadAttemptWaiters();
						}
					}, () -> closeOperationReadAttempt(operationAttempt));
		}
	}

	@Override
	protected void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public boolean removeInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		boolean ret = super.removeInferredStatement(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsRemoved(true);
		return ret;
	}

	@Override
	protected void clearInternal(Resource... contexts) throws SailException {
		markStatementWriteAttempted();
		super.clearInternal(contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public void clearInferred(Resource... contexts) throws SailException {
		markStatementWriteAttempted();
		super.clearInferred(contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public void addStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		super.addStatement(op, subj, pred, obj, contexts);
	}

	@Override
	public void removeStatement(UpdateContext op, Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		super.removeStatement(op, subj, pred, obj, contexts);
	}

	@Override
	protected void setNamespaceInternal(String prefix, String name) throws SailException {
		markTransactionWriteAttempted();
		super.setNamespaceInternal(prefix, name);
	}

	@Override
	protected void removeNamespaceInternal(String prefix) throws SailException {
		markTransactionWriteAttempted();
		super.removeNamespaceInternal(prefix);
	}

	@Override
	protected void clearNamespacesInternal() throws SailException {
		markTransactionWriteAttempted();
		super.clearNamespacesInternal();
	}

	@Override
	protected void closeInternal() throws SailException {
		try {
			closeResources(null,
					this::closeRepositoryValueIterations, this::finishReadAttempt, super::closeInternal);
		} finally {
			lmdbStore.getBackingStore().completeWriterRollback(this);
			releaseTransactionReadView();
			completeTransactionAdmission();
		}
	}
}
