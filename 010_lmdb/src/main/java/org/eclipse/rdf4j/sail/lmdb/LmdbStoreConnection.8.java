package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/*-----------*
	 * Variables *
	 *-----------*/

	protected final LmdbStore lmdbStore;

	private volatile DefaultSailChangedEvent sailChangedEvent;

	/**
	 * Coordinates replay state shared by the connection's read iterations.
	 */
	private final Object readAttemptLock = new Object();

	/**
	 * These sets compare entries by reference identity, not equals. They are guarded by
	 * readAttemptLock.
	 */
	private final Set<ReplayableIteration<?>> replayableIterations = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections.newSetFromMap(new IdentityHashMap<>());

	private final Set<RawValueRegistration> rawValueRegistrations = Collections
			.newSetFromMap(new IdentityHashMap<>());

	/**
	 * Both references are weak so that a registration does not keep either iteration reachable.
	 */
	private final class RawValueRegistration {
		private final WeakReference<CloseableIteration<?>> outward;

		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward,
				ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open() throws SailException;
	}

	/**
	 * Holds the query-algebra tree captured for an explain request.
	 */
	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	private record ReplayPlan<T>(
			ReplayFactory<T> factory,
			long generation,
			List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	private final class ReplayPlanIteration<T> extends IterationWrapper<T> {
		private final ValueResolutionScope valueScope;
		private SailResultValueExtractor<T> rawExtractor;
		private boolean queryResult;

		private final ReplayFactory<T> factory;

		private final long generation;

		private final List<LmdbSailStore.ReadViewLease> readViews;

		private final OperationReadAttempt operationAttempt;

		private final LmdbSailStore.ReadAttemptLease admissionAttempt;

		private boolean ownsOperationAttempt;

		private LmdbSailStore.MapGrowthToken growthToken;

		private LmdbSailStore.MapResizeKind growthKind;

		private int replayAttempts;

		private ReplayPlanIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory,
				long generation, List<LmdbSailStore.ReadViewLease> readViews,
				OperationReadAttempt operationAttempt, boolean ownsOperationAttempt,
				LmdbSailStore.ReadAttemptLease admissionAttempt, ValueResolutionScope valueScope) {
			super((CloseableIteration) delegate);
			this.valueScope = valueScope;
			this.factory = factory;
			this.generation = generation;
			// List.copyOf gives an immutable copy and rejects null leases.
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.ownsOperationAttempt = ownsOperationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		/**
		 * After this call handleClose no longer closes the operation attempt, because the caller
		 * now owns it.
		 */
		private OperationReadAttempt transferOperationAttempt() {
			ownsOperationAttempt = false;
			return operationAttempt;
		}

		/**
		 * The same token reported again does not count as another replay attempt.
		 */
		private void requestGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
		}

		@Override
		protected void handleClose() {
			synchronized (readAttemptLock) {
				openReplayPlans.remove(this);
				pendingPlanReplays.remove(this);
				// Wakes threads waiting on readAttemptLock for the plan sets to change.
				readAttemptLock.notifyAll();
			}
			try {
				super.handleClose();
			} finally {
				// The attempt is closed only if it was never transferred. This keeps it from being
				// closed twice.
				if (ownsOperationAttempt) {
					closeOperationReadAttempt(operationAttempt);
					ownsOperationAttempt = false;
				}
			}
		}
	}

	private final class ReplayableIteration<T> extends AbstractCloseableIteration<T>
			implements CooperativeCancellation {
		private final ValueResolutionScope valueScope;
		private final SailResultValueExtractor<T> rawExtractor;

		private final boolean queryResult;

		private RawValueRegistration rawRegistration;

		private volatile WeakReference<RepositoryValueIteration<?>> repositoryExposure;

		private volatile CloseableIteration<? extends T> delegate;

		private final ReplayFactory<T> factory;

		private volatile long generation;

		private long attemptGeneration;

		private volatile boolean attemptFinished;

		private volatile boolean workerAdmissionClosed;

		private volatile boolean observed;

		private volatile List<LmdbSailStore.ReadViewLease> readViews;

		private final OperationReadAttempt operationAttempt;

		private volatile LmdbSailStore.ReadAttemptLease admissionAttempt;

		private LmdbSailStore.MapGrowthToken growthToken;

		private LmdbSailStore.MapResizeKind growthKind;

		private Set<LmdbSailStore.ReadViewLease> growthViews = Collections
				.newSetFromMap(new IdentityHashMap<>());

		private int replayAttempts;

		private boolean replayInProgress;

		private volatile Throwable replayFailure;

		private volatile boolean cancellationRequested;
		private final Object callLock = new Object();
		private Thread activeThread;
		private int activeCalls;
		private boolean interruptDelivered;

		private ReplayableIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory,
				long generation, List<LmdbSailStore.ReadViewLease> readViews,
				OperationReadAttempt operationAttempt, LmdbSailStore.ReadAttemptLease admissionAttempt,
				ValueResolutionScope valueScope, SailResultValueExtractor<T> rawExtractor,
				boolean queryResult) {
			this.valueScope = valueScope;
			this.rawExtractor = rawExtractor;
			this.queryResult = queryResult;
			this.delegate = delegate;
			this.factory = factory;
			this.generation = generation;
			this.attemptGeneration = generation;
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		/**
		 * Growth requests that arrive after the attempt has finished are ignored. replayAttempts
		 * grows once per distinct token, not once per repeated request.
		 */
		private void requestGrowth(LmdbSailStore.MapResizeKind kind,
				LmdbSailStore.MapGrowthToken token,
				Set<LmdbSailStore.ReadViewLease> views) {
			if (attemptFinished) {
				return;
			}
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
			growthViews.addAll(views);
		}

		@Override
		public boolean hasNext() {
			if (isClosed()) {
				return false;
			}
			try {
				boolean hasNext = trackedCall(() -> currentDelegate().hasNext());
				// An exhausted iteration closes itself right away.
				if (!hasNext) {
					close();
				}
				return hasNext;
			} catch (SailException failure) {
				closeResources(failure, this::close);
				// Query results report failures as QueryEvaluationException. Other reads rethrow
				// the SailException unchanged.
				throw queryResult
						? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
						: failure;
			}
		}

		@Override
		public T next() {
			if (isClosed()) {
				throw new NoSuchElementException("The iteration has been closed.");
			}
			try {
				return trackedCall(() -> {
					T row = currentDelegate().next();
					WeakReference<RepositoryValueIteration<?>> owner = repositoryExposure;
					RepositoryValueIteration<?> exposure = owner == null ? null : owner.get();
					// Raw values in each row are protected unless a repository exposure is
					// currently pulling from this source. The exposure is held weakly so it can
					// still be collected.
					if (rawExtractor != null && (exposure == null || !exposure.isPullingSource())) {
						rawExtractor.extract(row, LmdbStoreConnection::protectValueTree);
					}
					return row;
				});
			} catch (NoSuchElementException failure) {
				// Closes on exhaustion before the exception is passed on to the caller.
				close();
				throw failure;
			} catch (SailException failure) {
				closeResources(failure, this::close);
				throw queryResult
						? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
						: failure;
			}
		}

		@Override
		public void remove() {
			if (isClosed()) {
				throw new IllegalStateException("The iteration has been closed.");
			}
			try {
				trackedCall(() -> {
					currentDelegate().remove();
					return null;
				});
			} catch (SailException failure) {
				closeResources(failure, this::close);
				throw queryResult
						? new QueryEvaluationException("Unable to update an LMDB iteration", failure)
						: failure;
			}
		}

		/**
		 * Counts nested calls so the thread is forgotten only when the outermost call returns. Any
		 * interrupt that requestCancellation delivered is then cleared, so it does not reach the
		 * caller's later work.
		 */
		private <R> R trackedCall(AbstractSailConnection.ReadOperation<R> operation) throws SailException {
			synchronized (callLock) {
				activeCalls++;
				activeThread = Thread.currentThread();
			}
			try {
				return executeTrackedRead(operation, this);
			} finally {
				synchronized (callLock) {
					if (--activeCalls == 0) {
						activeThread = null;
						if (interruptDelivered) {
							interruptDelivered = false;
							// Clears the thread's interrupted flag. The cancellation interrupt
							// applies only to the read that was in progress.
							Thread.interrupted();
						}
					}
				}
			}
		}

		/**
		 * Returns false once closed. The admission lease is cancelled only when it is the
		 * operation attempt's own lease.
		 */
		@Override
		public boolean requestCancellation() {
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			LmdbSailStore.ReadAttemptLease admission = admissionAttempt;
			if (admission != null && operationAttempt != null && admission == operationAttempt.lease) {
				admission.cancel();
			}
			CooperativeCancellation.forward(delegate);
			synchronized (callLock) {
				Thread thread = activeThread;
				// Interrupts a worker thread at most once per call cycle, and never the thread
				// that is requesting cancellation.
				if (thread != null && thread != Thread.currentThread() && !interruptDelivered) {
					interruptDelivered = true;
					thread.interrupt();
				}
			}
			return true;
		}

		private boolean hasFinishedAttemptDelegate() {
			return attemptFinished && !isClosed() && delegate != null;
		}

		/**
		 * A finish reported for an older generation is ignored. Otherwise it could freeze a
		 * delegate that has already been replaced.
		 */
		private void markAttemptFinished(long finishedGeneration) {
			if (attemptGeneration == finishedGeneration) {
				attemptFinished = true;
			}
		}

		/**
		 * Checks run in a fixed order: a stored replay failure, a finished attempt (returned as
		 * is, never replayed), a delegate still on the current generation, then the cases that
		 * cannot be replayed.
		 */
		private CloseableIteration<? extends T> currentDelegate() throws SailException {
			if (replayFailure != null) {
				if (replayFailure instanceof SailException sailFailure) {
					throw sailFailure;
				}
				throw new SailException("Unable to replay an LMDB read result", replayFailure);
			}
			// With an operation attempt this compares against the iteration's own generation. A
			// non-null delegate is then always reused, and a replay happens only after the
			// delegate has been cleared.
			long currentGeneration = operationAttempt == null ? currentReadAttemptGeneration() : generation;
			CloseableIteration<? extends T> current = delegate;
			if (attemptFinished) {
				if (current == null) {
					throw new SailException(
							"The LMDB read result's transaction attempt is no longer available");
				}
				return current;
			}
			if (current != null && generation == currentGeneration) {
				return current;
			}
			if (operationAttempt != null && operationAttempt.sealed) {
				throw new LmdbSailStore.MapResizeConflictException(growthKind,
						"The standalone LMDB read attempt cannot be replayed into a later transaction");
			}
			if (factory == null) {
				throw new SailException("The LMDB read result cannot be replayed");
			}
			ReplayPlanIteration<T> replacement = openReplayPlan(factory, operationAttempt);
			// This iteration now owns the replacement, so the plan is taken out of the
			// connection's plan sets. Otherwise closing the connection would close it a second
			// time.
			synchronized (readAttemptLock) {
				openReplayPlans.remove(replacement);
				pendingPlanReplays.remove(replacement);
			}
			// The iteration may have been closed while the replay was opening. The replacement is
			// closed here so it is not left open.
			if (isClosed()) {
				replacement.close();
				throw new SailException("The LMDB read result was closed while it was being replayed");
			}
			replaceDelegate(replacement, replacement.generation, replacement.readViews,
					replacement.admissionAttempt);
			return replacement;
		}

		private void closeDelegateForReplay() {
			CloseableIteration<? extends T> current;
			synchronized (readAttemptLock) {
				// Drop the delegate and read-view references so a consumer that still holds this iteration after
				// close does not keep them alive.
				current = delegate;
				delegate = null;
				readViews = List.of();
			}
			closeDelegateWhenIdle(current);
		}

		/**
		 * The swap happens under readAttemptLock so readers see the delegate, generation and views
		 * change together. The previous delegate is closed outside the lock.
		 */
		private void replaceDelegate(CloseableIteration<? extends T> replacement, long newGeneration,
				List<LmdbSailStore.ReadViewLease> replacementViews,
				LmdbSailStore.ReadAttemptLease replacementAdmission) {
			CloseableIteration<? extends T> previous;
			synchronized (readAttemptLock) {
				previous = delegate;
				delegate = replacement;
				generation = newGeneration;
				attemptGeneration = newGeneration;
				attemptFinished = false;
				readViews = List.copyOf(replacementViews);
				admissionAttempt = replacementAdmission;
			}
			// Skipped when the same object comes back, so the live delegate is not closed.
			if (previous != replacement) {
				closeDelegateWhenIdle(previous);
			}
		}

		/**
		 * Returns a snapshot, so callers are not affected by later replacement of the views.
		 */
		private List<LmdbSailStore.ReadViewLease> readViews() {
			synchronized (readAttemptLock) {
				return List.copyOf(readViews);
			}
		}

		/**
		 * Merging through an identity set drops leases that are already present as the same
		 * object.
		 */
		private void addReadViews(Iterable<LmdbSailStore.ReadViewLease> additionalViews) {
			synchronized (readAttemptLock) {
				Set<LmdbSailStore.ReadViewLease> combined = newIdentitySet(readViews);
				additionalViews.forEach(combined::add);
				readViews = List.copyOf(combined);
			}
		}

		@Override
		protected void handleClose() {
			// Stop admitting new workers before the delegate reference is cleared.
			workerAdmissionClosed = true;
			// Read before closeDelegateForReplay clears the field, so cancellation still reaches
			// the old delegate.
			CloseableIteration<? extends T> current = delegate;
			synchronized (readAttemptLock) {
				rawValueRegistrations.remove(rawRegistration);
				repositoryExposure = null;
			}
			closeResources(null,
					() -> CooperativeCancellation.forward(current),
					this::closeDelegateForReplay,
					() -> {
						synchronized (readAttemptLock) {
							replayableIterations.remove(this);
							pendingResultReplays.remove(this);
							// Wakes threads waiting on readAttemptLock for these sets to change.
							readAttemptLock.notifyAll();
						}
					},
					() -> closeOperationReadAttempt(operationAttempt));
		}
	}

	@Override
	protected void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		super.removeStatementsInternal(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public boolean removeInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// The write is marked before delegating, so it is recorded even if the delegated call
		// throws.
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
		// Namespace changes mark a transaction write, not a statement write.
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
			// Repository value iterations are closed first, then the read attempt is finished,
			// then the base connection is closed.
			closeResources(null,
					this::closeRepositoryValueIterations,
					this::finishReadAttempt,
					() -> super.closeInternal());
		} finally {
			// These run even if closing fails, so the writer rollback, the read view and the
			// admission are always settled.
			lmdbStore.getBackingStore().completeWriterRollback(this);
			releaseTransactionReadView();
			completeTransactionAdmission();
		}
	}

}
