package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.SailReadOnlyException;
import org.eclipse.rdf4j.sail.base.FrozenReplayCoverage;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.base.SailStore;
import org.eclipse.rdf4j.sail.base.TemporaryFlushingException;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	private static final class ExplainTupleExprCapture {

		private volatile TupleExpr tupleExpr;
	}

	private record ReplayPlan<T>(ReplayFactory<T> factory,

			long generation,
			List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	/**
	 * The LMDB store to which this connection belongs.
	 */
	protected final LmdbStore lmdbStore;
	private final SailStore sourceStore;
	private final ReentrantLock valueCleanupAdmissionGate;
	private volatile DefaultSailChangedEvent sailChangedEvent;
	private boolean noneCheckpointPublished;
	private boolean noneCheckpointAdded;
	private boolean noneCheckpointRemoved;

	private SailSource.FlushBatch flushBatch;
	private Boolean frozenTransaction;
	private boolean frozenCommitConfirmed;
	private DefaultSailChangedEvent frozenCommittedEvent;
	private volatile Lock txnLock;
	private boolean adjacencyWriteAdmitted;

	/**
	 * Only the batch this connection froze may confirm a commit. Repeat calls are ignored, so the
	 * event captured first is the one reported. A fresh event collects any later changes, and the
	 * none-checkpoint flags start over.
	 */
	void recordFrozenCommit(SailSource.FlushBatch batch) {
		if (batch != flushBatch) {
			throw new IllegalStateException("The native commit does not belong to this connection's frozen batch");
		}
		if (!frozenCommitConfirmed) {
			frozenCommitConfirmed = true;
			frozenCommittedEvent = sailChangedEvent;
			sailChangedEvent = new DefaultSailChangedEvent(lmdbStore);
			noneCheckpointPublished = false;
			noneCheckpointAdded = false;
			noneCheckpointRemoved = false;
		}
	}

	/**
	 * The flags only accumulate until a commit or a confirmed frozen commit clears them. For
	 * example, added=true and then added=false still leaves noneCheckpointAdded true.
	 */
	void recordNoneCheckpoint(boolean added, boolean removed) {
		noneCheckpointPublished = true;
		noneCheckpointAdded |= added;
		noneCheckpointRemoved |= removed;
	}

	private final Object readViewLock = new Object();
	private LmdbSailStore.ReadView transactionReadView;
	private final Object readAttemptLock = new Object();
	/**
	 * Membership in these sets is by identity, not by equals.
	 */
	private final Set<ReplayableIteration<?>> replayableIterations = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();
	private final ThreadLocal<ReplayPlan<?>> pendingEvaluationReplayPlan = new ThreadLocal<>();
	private final ThreadLocal<ExplainTupleExprCapture> explainTupleExprCapture = new ThreadLocal<>();
	private final LmdbSailStore.MapGrowthObserver mapGrowthObserver = this::requestReplayForMapGrowth;
	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;
	private ReadThreadRegistration firstActiveReadThread;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	private volatile long readCancellationGeneration;
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;

	private ReplayCleanup replayCleanup;
	private boolean replayTransactionStart;
	private boolean transactionWriteAttempted;
	private boolean transactionObserved;

	/**
	 * These entries form a doubly linked list of threads currently inside a read, and
	 * firstActiveReadThread is its head.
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

	private boolean transactionReplayable = true;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private volatile WriteAttempt writeAttempt;

	record WriteAttempt(long generation, IsolationLevel isolation) {
	}

	WriteAttempt writeAttempt() {
		return writeAttempt;
	}

	/**
	 * Matching is by identity, so an attempt from an earlier transaction never matches, even with
	 * equal fields.
	 */
	boolean ownsWriteAttempt(WriteAttempt attempt) {
		return attempt != null && writeAttempt == attempt && isActive();
	}

	/**
	 * A null current attempt still counts as retained, because commitTransaction clears
	 * writeAttempt before any failure is recorded.
	 */
	boolean retainsFailedWriteAttempt(WriteAttempt attempt) {
		WriteAttempt current = writeAttempt;
		return attempt != null && isActive() && (current == attempt || current == null);
	}

	private final Set<RepositoryValueIteration<?>> repositoryValueIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private boolean repositoryExposureClosed;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private volatile Throwable replayFailure;
	private long readAttemptGeneration;
	volatile Runnable beforeIterationRegistrationForTest;

	/*--------------*
	 * Constructors *
	 *--------------*/

	/**
	 * Creates a new connection to the specified store.
	 */
	protected LmdbStoreConnection(LmdbStore sail) {
		this(sail, sail.getConnectionSailStore());
	}

	private LmdbStoreConnection(LmdbStore sail, SailStore sourceStore) {
		super(sail, sourceStore, sail.getConnectionEvaluationStrategyFactory());
		this.lmdbStore = sail;
		this.sourceStore = sourceStore;
		// The gate exists only when asynchronous value cleanup is enabled; otherwise it is null.
		this.valueCleanupAdmissionGate = sail.getBackingStore().asyncValueCleanupEnabled() ? new ReentrantLock()
				: null;
		this.sailChangedEvent = new DefaultSailChangedEvent(sail);
	}

	public <T> CloseableIteration<? extends T> exposeIteration(CloseableIteration<? extends T> source,
			SailResultValueExtractor<T> extractor) {
		// Results without values are passed through unwrapped and are not tracked by this
		// connection.
		if (!extractor.hasValues()) {
			return source;
		}
		RepositoryValueIteration<T> exposure;
		try {
			exposure = new RepositoryValueIteration<>(source, extractor,
					(ValueStore) lmdbStore.getBackingStore().getValueFactory(),
					this.valueResolutionScope, this::repositoryIterationClosed);
			bindRepositorySource(source, exposure);
		} catch (RuntimeException | Error failure) {
			closeResources(failure, source::close);
			throw failure;
		}
		// The check and the add share a monitor with closeRepositoryValueIterations, so no
		// exposure can be registered after the close sweep.
		synchronized (repositoryValueIterations) {
			if (!repositoryExposureClosed) {
				repositoryValueIterations.add(exposure);
				return super.registerIteration(exposure);
			}
		}
		// The exposure now owns the source, so closing it here also closes the source.
		exposure.close();
		throw new SailException("Cannot expose values from a closed LMDB connection");
	}

	public <T> T exposeValue(T value, SailResultValueExtractor<? super T> extractor) {
		if (!extractor.hasValues()) {
			return value;
		}
		// The volatile field is read once, so the open check and the activation see the same
		// scope.
		ValueResolutionScope transaction = this.valueResolutionScope;
		// an open transaction scope takes precedence over the per-call result scope
		try (var scope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
				.openResultValueResolutionScope();
				SailClosable activation = transaction != null && transaction.isOpen()
						? transaction.activateForeground()
						: scope.activateForeground()) {
			extractor.extract(value, LmdbStoreConnection::initializeValueTree);
		}
		return value;
	}

	private void repositoryIterationClosed(RepositoryValueIteration<?> iteration) {
		synchronized (repositoryValueIterations) {
			repositoryValueIterations.remove(iteration);
		}
	}

	/**
	 * The readers are retired outside the monitor, because repositoryIterationClosed takes that
	 * monitor. The iterations stay registered.
	 */
	private void retireRepositoryValueReaders() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			iterations = List.copyOf(repositoryValueIterations);
		}
		closeResources(null, iterations.stream().map(iteration -> (Runnable) iteration::retireReaders)
				.toArray(Runnable[]::new));
	}

	private void closeRepositoryValueIterations() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			// Set before the snapshot, so any later exposeIteration is refused.
			repositoryExposureClosed = true;
			iterations = List.copyOf(repositoryValueIterations);
			repositoryValueIterations.clear();
		}
		closeResources(null, iterations.stream().map(iteration -> (Runnable) iteration::close)
				.toArray(Runnable[]::new));
	}

	/*---------*
	 * Methods *
	 *---------*/

	@Override
	public Explanation explain(Explanation.Level level, TupleExpr tupleExpr, Dataset dataset, BindingSet bindings,
			boolean includeInferred, int timeoutSeconds) {

		// The outer capture is restored so nested explain calls on one thread do not lose it. When
		// there is no outer capture, the thread-local is removed.
		ExplainTupleExprCapture previous = explainTupleExprCapture.get();
		ExplainTupleExprCapture capture = new ExplainTupleExprCapture();
		explainTupleExprCapture.set(capture);
		try {
			Explanation explanation = super.explain(level, tupleExpr, dataset, bindings, includeInferred,
					timeoutSeconds);
			detachTupleValues(getTupleExprForExplanation(tupleExpr));
			return explanation;
		} finally {
			if (previous == null) {
				explainTupleExprCapture.remove();
			} else {
				explainTupleExprCapture.set(previous);
			}
		}
	}

	/**
	 * Falls back to the given expression when nothing was captured during explain.
	 */
	protected TupleExpr getTupleExprForExplanation(TupleExpr tupleExpr) {
		ExplainTupleExprCapture capture = explainTupleExprCapture.get();
		return capture != null && capture.tupleExpr != null ? capture.tupleExpr : tupleExpr;
	}

	@Override
	protected void startTransactionInternal() throws SailException {
		// A replayed start keeps the current attempt's counters, read lease and value scope. Only
		// a new attempt resets them and opens new ones.
		boolean newAttempt = !replayTransactionStart;
		if (newAttempt) {
			synchronized (readAttemptLock) {
				transactionWriteAttempted = false;
				transactionObserved = false;
				transactionReplayable = true;
				transactionFinished = false;
				replayRequested = false;
				replayInProgress = false;
				replayAttempts = 0;
				replayFailure = null;

				// The generation rises once per new attempt, so each WriteAttempt is distinct.
				// Read attempts still registered from before are sealed against this transaction.
				readAttemptGeneration++;
				writeAttempt = new WriteAttempt(readAttemptGeneration, getTransactionIsolation());
				for (OperationReadAttempt operationAttempt : operationReadAttempts) {
					operationAttempt.sealed = true;
				}
			}
		}
		if (!lmdbStore.isWritable()) {
			throw new SailReadOnlyException("Unable to start transaction: data file is locked or read-only");
		}
		// Unless isolation is disabled, the transaction lock is released when this method exits,
		// whether it succeeds or fails. With isolation disabled, a newly taken lock stays held,
		// and commitTransaction releases it.
		boolean releaseLock = true;
		try {
			if (newAttempt) {
				readAttemptLease = lmdbStore.getBackingStore().registerReadAttempt(this, mapGrowthObserver);
				transactionAdmissionLease = readAttemptLease;

				valueResolutionScope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
						.openValueResolutionScope();
			}
			if (txnLock == null || !txnLock.isActive()) {
				txnLock = lmdbStore.getTransactionLock(getTransactionIsolation());
				if (lmdbStore.isIsolationDisabled()) {

					releaseLock = false;
				}
			}
			super.startTransactionInternal();

			frozenTransaction = null;
			transactionReadView = null;
			noneCheckpointPublished = false;
			noneCheckpointAdded = false;
			noneCheckpointRemoved = false;
		} catch (RuntimeException | Error failure) {
			// A replayed start opened nothing here, so it must not close the attempt's lease or
			// scope.
			if (newAttempt) {

				closeResources(failure, this::closeValueResolutionScope, this::closeReadAttemptLease,
						this::completeTransactionAdmission);
			}
			throw failure;
		} finally {
			if (releaseLock && txnLock != null && txnLock.isActive()) {
				txnLock.release();
			}
		}
	}

	@Override
	protected void prepareInternal() throws SailException {
		// This check runs again after finishReadAttempt, and both checks must pass before read
		// datasets and views are released.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		finishReadAttempt();
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		releaseReadDatasetsBeforePrepare();
		releaseTransactionReadView();
		retireSharedSnapshotsPreservingBorrowers();
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		// Adjacency write admission is taken at most once per transaction, and only when
		// statements were actually added or removed. It stays held until commitInternal releases
		// it, or until prepare fails.
		if (adjacency != null && !lmdbStore.isIsolationDisabled() && !adjacencyWriteAdmitted
				&& (sailChangedEvent.statementsAdded() || sailChangedEvent.statementsRemoved())) {
			try {
				adjacency.beginConnectionWrite();
				adjacencyWriteAdmitted = true;
			} catch (InterruptedException interrupted) {
				// The interrupt flag is restored before the interruption is turned into a
				// SailException.
				Thread.currentThread().interrupt();
				throw new InterruptedSailException(interrupted);
			}
		}
		try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			super.prepareInternal();
		} catch (RuntimeException | Error failure) {
			releaseAdjacencyWrite();
			throw failure;
		}
	}

	/**
	 * The flag is cleared before the end call, so a second call does nothing.
	 */
	private void releaseAdjacencyWrite() {
		if (adjacencyWriteAdmitted) {
			adjacencyWriteAdmitted = false;
			lmdbStore.getBackingStore().directAdjacencyStore().endConnectionWrite();
		}
	}

	@Override
	protected void prepareTransaction(SailSource source) throws SailException {
		// A null value means the transaction is not decided yet. It becomes frozen only when both
		// the explicit and the inferred root support frozen replay. The batch is frozen once and
		// then reused by flushTransaction.
		if (frozenTransaction == null) {
			frozenTransaction = FrozenReplayCoverage.supports(getTransactionExplicitRoot())
					&& FrozenReplayCoverage.supports(getTransactionInferredRoot());
		}
		if (frozenTransaction && flushBatch == null) {
			flushBatch = source.freezeForFlush();
		}
		super.prepareTransaction(source);
	}

	@Override
	protected void flushTransaction(SailSource source) throws SailException {
		// A transaction that was never decided as frozen (null) also takes the ordinary flush
		// path.
		if (!Boolean.TRUE.equals(frozenTransaction)) {
			super.flushTransaction(source);
			return;
		}
		if (flushBatch == null) {
			flushBatch = source.freezeForFlush();
		}
		flushAndCommitWithRetry(flushBatch);
	}

	private void flushAndCommitWithRetry(SailSource.FlushBatch batch) throws SailException {
		LmdbSailStore backing = lmdbStore.getBackingStore();
		LmdbSailStore.FlushPublication publication = backing.beginPublication(this, batch);
		try (publication) {
			backing.growForProjectedWrite(this);
			// replay the flush after growing the map as long as the store reports a temporary failure
			while (true) {
				try {
					batch.flush();
					publication.commit();
					return;
				} catch (RuntimeException failure) {
					TemporaryFlushingException temporary = backing.abortForStatementReplay(this, failure);
					if (temporary != null) {
						backing.growForStatementReplay(this, temporary);
						continue;
					}
					publication.fail();
					throw failure;
				}
			}
		} catch (RuntimeException | Error failure) {
			try {
				publication.reportTerminalFailure(failure);
			} catch (RuntimeException | Error reportingFailure) {
				if (reportingFailure != failure) {
					failure.addSuppressed(reportingFailure);
				}
			}
			throw failure;
		}
	}

	@Override
	protected void commitInternal() throws SailException {
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		// Captured here because commitTransaction sets writeAttempt to null before any failure
		// reaches the catch below.
		WriteAttempt completedWriteAttempt = writeAttempt;
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		Throwable primary = null;
		boolean batchStarted = false;
		try {
			if (adjacency != null) {
				adjacency.beginLogicalCommitBatch();
				batchStarted = true;
			}
			commitTransaction(completedWriteAttempt);
		} catch (RuntimeException | Error failure) {
			primary = failure;
			try {
				lmdbStore.getBackingStore().recordFailedCommit(this, completedWriteAttempt, failure);
			} catch (RuntimeException | Error recordingFailure) {
				if (recordingFailure != failure) {
					failure.addSuppressed(recordingFailure);
				}
			}
			throw failure;
		} finally {
			// The adjacency write is released and the commit batch is ended whether or not the
			// commit succeeded.
			boolean finishBatch = batchStarted;
			closeResources(primary, this::releaseAdjacencyWrite, () -> {
				if (finishBatch) {
					adjacency.endLogicalCommitBatch();
				}
			});
		}
	}

	private void commitTransaction(WriteAttempt completedWriteAttempt) throws SailException {
		boolean completedWritingAttempt;
		synchronized (readAttemptLock) {
			completedWritingAttempt = transactionWriteAttempted;
		}
		SailSource explicitRoot = getTransactionExplicitRoot();
		SailSource inferredRoot = getTransactionInferredRoot();
		// With no transaction roots, the store's own sources are flushed instead.
		if (explicitRoot == null) {
			explicitRoot = sourceStore.getExplicitSailSource();
			inferredRoot = sourceStore.getInferredSailSource();
		}
		boolean committed = false;
		boolean notifiedFrozenCommit = false;
		Throwable primary = null;
		finishReadAttempt();
		try {
			try {
				// A frozen batch publishes inside flushAndCommitWithRetry. Otherwise the
				// publication is opened here and marked failed if anything throws.
				if (flushBatch != null) {
					super.commitInternal();
				} else {
					try (SailClosable publication = lmdbStore.getBackingStore().beginPublication(this)) {
						try {
							super.commitInternal();
							explicitRoot.flush();
							inferredRoot.flush();
						} catch (RuntimeException | Error failure) {

							SailSource.failPublication(publication);
							throw failure;
						}
					}
				}
			} catch (RuntimeException | Error failure) {
				primary = failure;
				throw failure;
			}
		} catch (Throwable e) {
			// On this failure path committed is still false, so the committed view is released
			// only when recordFrozenCommit already confirmed the native commit. In that case the
			// data is committed even though a later step threw, and the frozen event is still sent
			// to listeners.
			boolean releaseCommittedView = committed || frozenCommitConfirmed;
			DefaultSailChangedEvent committedEvent = frozenCommittedEvent;
			notifiedFrozenCommit = frozenCommitConfirmed;
			frozenCommitConfirmed = false;
			frozenCommittedEvent = null;
			flushBatch = null;
			frozenTransaction = null;
			writeAttempt = null;
			closeResources(primary, () -> {
				if (releaseCommittedView) {
					releaseTransactionReadView();
				}
			}, () -> {
				if (releaseCommittedView) {
					lmdbStore.getBackingStore().finishInitialNoneImport(this, completedWriteAttempt, true);
				}
			}, () -> {
				if (txnLock != null && txnLock.isActive()) {
					txnLock.release();
				}
			}, this::completeTransactionAdmission, this::releaseAdjacencyWrite, () -> {
				if (releaseCommittedView && completedWritingAttempt) {
					lmdbStore.getBackingStore().completePostCommitValueMaintenance();
				}
			}, () -> {
				if (committedEvent != null) {
					lmdbStore.notifySailChanged(committedEvent);
				}
			});
			throw e;
		}
		committed = true;
		boolean releaseCommittedView = committed || frozenCommitConfirmed;
		DefaultSailChangedEvent committedEvent = frozenCommittedEvent;
		notifiedFrozenCommit = frozenCommitConfirmed;
		frozenCommitConfirmed = false;
		frozenCommittedEvent = null;
		flushBatch = null;
		frozenTransaction = null;
		writeAttempt = null;
		// Listeners are notified last, after the lock, the admission and the adjacency write have
		// been released.
		closeResources(primary, () -> {
			if (releaseCommittedView) {
				releaseTransactionReadView();
			}
		}, () -> {
			if (releaseCommittedView) {
				lmdbStore.getBackingStore().finishInitialNoneImport(this, completedWriteAttempt, true);
			}
		}, () -> {
			if (txnLock != null && txnLock.isActive()) {
				txnLock.release();
			}
		}, this::completeTransactionAdmission, this::releaseAdjacencyWrite, () -> {
			if (releaseCommittedView && completedWritingAttempt) {
				lmdbStore.getBackingStore().completePostCommitValueMaintenance();
			}
		}, () -> {
			if (committedEvent != null) {
				lmdbStore.notifySailChanged(committedEvent);
			}
		});
		// A confirmed frozen commit has already handed its event to listeners above, and
		// recordFrozenCommit already replaced sailChangedEvent. Publishing it again here would
		// report the same changes twice.
		if (notifiedFrozenCommit) {
			return;
		}
		lmdbStore.getBackingStore().retireCompletedNoneAttempt(this, completedWriteAttempt);
		DefaultSailChangedEvent completedEvent = sailChangedEvent;
		noneCheckpointPublished = false;
		noneCheckpointAdded = false;
		noneCheckpointRemoved = false;
		sailChangedEvent = new DefaultSailChangedEvent(lmdbStore);
		lmdbStore.notifySailChanged(completedEvent);
	}

	@InternalUseOnly
	public static final class ReadOperationClosedException extends SailException {

		private static final long serialVersionUID = 1L;

		private final Object owner;

		/**
		 * The owner identifies which dispatched read operation had already finished.
		 */
		private ReadOperationClosedException(Object owner) {
			super("The dispatched LMDB read operation has already finished");
			this.owner = owner;
		}

		@InternalUseOnly
		public Object owner() {
			return owner;
		}
	}

}
