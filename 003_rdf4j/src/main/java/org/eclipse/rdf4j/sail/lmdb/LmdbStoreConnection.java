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
		/**
		 * Volatile because the expression may be written by a thread other than the one reading it
		 * in getTupleExprForExplanation.
		 */
		private volatile TupleExpr tupleExpr;
	}

	private record ReplayPlan<T>(ReplayFactory<T> factory, long generation, List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	protected final LmdbStore lmdbStore;
	private final SailStore sourceStore;
	private final ReentrantLock valueCleanupAdmissionGate;

	/*-----------*
	 * Variables *
	 *-----------*/

	private volatile DefaultSailChangedEvent sailChangedEvent;
	private boolean noneCheckpointPublished;
	private boolean noneCheckpointAdded;
	private boolean noneCheckpointRemoved;
	private SailSource.FlushBatch flushBatch;
	private Boolean frozenTransaction;
	private boolean frozenCommitConfirmed;
	private DefaultSailChangedEvent frozenCommittedEvent;

	/**
	 * Carries the object whose read operation has already finished, so callers can tell which
	 * operation was closed.
	 */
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

	/**
	 * Only the batch this connection froze may confirm a native commit. The first confirmation
	 * moves the current change event aside for notification and starts a fresh event with cleared
	 * checkpoint flags. Any later call for the same batch does nothing.
	 */
	void recordFrozenCommit(SailSource.FlushBatch batch) {
		if (batch != flushBatch) {
			throw new IllegalStateException(
					"The native commit does not belong to this connection's frozen batch");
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
	 * The flags only accumulate, by OR, until a transaction start, a confirmed frozen commit or a
	 * completed commit clears them.
	 */
	void recordNoneCheckpoint(boolean added, boolean removed) {
		noneCheckpointPublished = true;
		noneCheckpointAdded |= added;
		noneCheckpointRemoved |= removed;
	}

	private volatile Lock txnLock;
	private boolean adjacencyWriteAdmitted;
	private final Object readViewLock = new Object();
	private LmdbSailStore.ReadView transactionReadView;
	private final Object readAttemptLock = new Object();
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
	private final boolean mapsCanGrow;
	// Per-thread nesting depth of namespace reads.
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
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
	private int readAttemptWaiters;
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;
	private ReplayCleanup replayCleanup;
	private boolean replayTransactionStart;
	private boolean transactionWriteAttempted;
	private boolean transactionObserved;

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
	 * True only for the exact attempt instance currently held, and only while the connection is
	 * active.
	 */
	boolean ownsWriteAttempt(WriteAttempt attempt) {
		return attempt != null && writeAttempt == attempt && isActive();
	}

	/**
	 * A null current attempt also counts as retained. That covers an attempt cleared during commit
	 * while the connection is still active.
	 */
	boolean retainsFailedWriteAttempt(WriteAttempt attempt) {
		WriteAttempt current = writeAttempt;
		return attempt != null && isActive()
				&& (current == attempt || current == null);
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

	protected LmdbStoreConnection(LmdbStore sail) {
		this(sail, sail.getConnectionSailStore());
	}

	private LmdbStoreConnection(LmdbStore sail, SailStore sourceStore) {
		super(sail, sourceStore, sail.getConnectionEvaluationStrategyFactory());
		this.lmdbStore = sail;
		this.sourceStore = sourceStore;
		this.mapsCanGrow = sail.getBackingStore().mapsCanGrow();
		// The admission gate exists only when asynchronous value cleanup is enabled, and is null
		// otherwise.
		this.valueCleanupAdmissionGate = sail.getBackingStore().asyncValueCleanupEnabled()
				? new ReentrantLock() : null;

		sailChangedEvent = new DefaultSailChangedEvent(sail);
	}

	/*---------*
	 * Methods *
	 *---------*/

	@Override
	@Deprecated(since = "6.2.0", forRemoval = true)
	public boolean supportsGraphAlgebra() {
		// Subclasses always report false, even when graph algebra evaluation is supported.
		return getClass() == LmdbStoreConnection.class && supportsGraphAlgebraEvaluation();
	}

	@Override
	public <T> CloseableIteration<? extends T> exposeIteration(CloseableIteration<? extends T> source,
			SailResultValueExtractor<T> extractor) {
		if (!extractor.hasValues()) {
			return source;
		}
		// Wrap the source so that its values are resolved while the iteration is
		// registered with this connection; the source is closed if wrapping fails.
		RepositoryValueIteration<T> exposure;
		try {
			exposure = new RepositoryValueIteration<>(
					source, extractor, (ValueStore) lmdbStore.getBackingStore().getValueFactory(),
					valueResolutionScope, this::repositoryIterationClosed);
			bindRepositorySource(source, exposure);
		} catch (RuntimeException | Error failure) {
			// The source is closed here, because no wrapper exists yet to take ownership of it.
			closeResources(failure, source::close);
			throw failure;
		}
		// Registration and closeRepositoryValueIterations take the same lock and check the same
		// flag. Because of that, no exposure is added after the connection's exposures were
		// closed.
		synchronized (repositoryValueIterations) {
			if (!repositoryExposureClosed) {
				repositoryValueIterations.add(exposure);
				return super.registerIteration(exposure);
			}
		}
		// Wrapping succeeded but the connection closed first. The exposure is closed here, which
		// leaves it to close its source.
		exposure.close();
		throw new SailException("Cannot expose values from a closed LMDB connection");
	}

	@Override
	public <T> T exposeValue(T value, SailResultValueExtractor<? super T> extractor) {
		if (!extractor.hasValues()) {
			return value;
		}
		// Use the transaction's resolution scope while it is open, otherwise
		// fall back to a temporary scope.
		ValueResolutionScope transaction = valueResolutionScope;
		// A temporary scope is always opened and closed. It is activated only when the transaction
		// has no open scope.
		try (ValueResolutionScope scope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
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

	private void retireRepositoryValueReaders() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			// Readers are retired outside the lock, working from a snapshot of the set.
			iterations = List.copyOf(repositoryValueIterations);
		}
		closeResources(null, iterations.stream()
				.map(iteration -> (Runnable) iteration::retireReaders)
				.toArray(Runnable[]::new));
	}

	private void closeRepositoryValueIterations() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			repositoryExposureClosed = true;
			iterations = List.copyOf(repositoryValueIterations);
			repositoryValueIterations.clear();
		}
		closeResources(null, iterations.stream()
				.map(iteration -> (Runnable) iteration::close)
				.toArray(Runnable[]::new));
	}

	@Override
	public Explanation explain(Explanation.Level level, TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred, int timeoutSeconds) {
		// Nested explain calls on one thread restore the outer capture. The ThreadLocal is removed
		// when there was no outer capture.
		ExplainTupleExprCapture previous = explainTupleExprCapture.get();
		ExplainTupleExprCapture capture = new ExplainTupleExprCapture();
		explainTupleExprCapture.set(capture);
		try {
			Explanation explanation = super.explain(
					level, tupleExpr, dataset, bindings, includeInferred, timeoutSeconds);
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

	@Override
	protected TupleExpr getTupleExprForExplanation(TupleExpr tupleExpr) {
		ExplainTupleExprCapture capture = explainTupleExprCapture.get();
		// The captured expression is used only once it has been set. Until then the caller's
		// expression is returned.
		return capture != null && capture.tupleExpr != null ? capture.tupleExpr : tupleExpr;
	}

	@Override
	protected void startTransactionInternal() throws SailException {
		// A replayed start re-enters here with replayTransactionStart set. Attempt state, leases
		// and the resolution scope are reset and reopened only for a new attempt.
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
				// Each new attempt gets a higher generation, so a WriteAttempt from an earlier
				// attempt never equals the current one.
				readAttemptGeneration += 1L;
				writeAttempt = new WriteAttempt(readAttemptGeneration, getTransactionIsolation());
				// Seal the read attempts opened before this transaction attempt.
				for (OperationReadAttempt operationAttempt : operationReadAttempts) {
					operationAttempt.sealed = true;
				}
			}
		}
		if (!lmdbStore.isWritable()) {
			// check that we have write permission
			throw new SailReadOnlyException("Unable to start transaction: data file is locked or read-only");
		}
		boolean releaseLock = true;
		try {
			if (newAttempt) {
				readAttemptLease = lmdbStore.getBackingStore().registerReadAttempt(this, mapGrowthObserver);
				transactionAdmissionLease = readAttemptLease;
				valueResolutionScope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
						.openValueResolutionScope();
			}
			// The lock stays held past this method only when isolation is disabled. In every other
			// case the finally block releases any active lock.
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
			// Undo only what this call opened. On a replayed start, the leases and scope belong to
			// the attempt already running.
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
		// The writer check runs both before and after the read attempt is finished. Prepare goes
		// on only if the check still holds once the read attempt is over.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		finishReadAttempt();
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		releaseReadDatasetsBeforePrepare();
		releaseTransactionReadView();
		retireSharedSnapshotsPreservingBorrowers();
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		// Admission is taken at most once per transaction, and only when there are changes.
		// releaseAdjacencyWrite clears the flag and pairs every admission with one
		// endConnectionWrite.
		if (adjacency != null && !lmdbStore.isIsolationDisabled() && !adjacencyWriteAdmitted
				&& (sailChangedEvent.statementsAdded()
				|| sailChangedEvent.statementsRemoved())) {
			try {
				adjacency.beginConnectionWrite();
				adjacencyWriteAdmitted = true;
			} catch (InterruptedException interrupted) {
				// The interrupt flag is restored before the exception is wrapped, so callers can
				// still see the interruption.
				Thread.currentThread().interrupt();
				throw new InterruptedSailException(interrupted);
			}
		}
		try {
			try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
				super.prepareInternal();
			}
		} catch (RuntimeException | Error failure) {
			// Without this, a failed prepare would keep the adjacency write admission held.
			releaseAdjacencyWrite();
			throw failure;
		}
	}

	private void releaseAdjacencyWrite() {
		if (adjacencyWriteAdmitted) {
			adjacencyWriteAdmitted = false;
			lmdbStore.getBackingStore().directAdjacencyStore().endConnectionWrite();
		}
	}

	@Override
	protected void prepareTransaction(SailSource source) throws SailException {
		// This is decided once per transaction. The frozen path is used only when both the
		// explicit and inferred roots support frozen replay.
		if (frozenTransaction == null) {
			frozenTransaction = FrozenReplayCoverage
					.supports(getTransactionExplicitRoot())
					&& FrozenReplayCoverage.supports(getTransactionInferredRoot());
		}
		if (frozenTransaction && flushBatch == null) {
			// Freeze the staged changes before the superclass prepares them.
			flushBatch = source.freezeForFlush();
		}
		super.prepareTransaction(source);
	}

	@Override
	protected void flushTransaction(SailSource source) throws SailException {
		// Boolean.TRUE.equals treats a null (undecided) state the same as false.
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
			// A retry happens only when abortForStatementReplay returns a temporary failure. The
			// store is grown before the batch is flushed again. Any other RuntimeException fails
			// the publication and ends the loop, and an Error is never retried.
			backing.growForProjectedWrite(this);
			while (true) {
				try {
					batch.flush();
					publication.commit();
					return;
				} catch (RuntimeException failure) {
					TemporaryFlushingException temporary = backing.abortForStatementReplay(this, failure);
					if (temporary == null) {
						publication.fail();
						throw failure;
					}
					backing.growForStatementReplay(this, temporary);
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
		// Captured now because commitTransaction sets writeAttempt to null in its cleanup.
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
			// The lambda needs an effectively final copy. adjacency is non-null whenever
			// batchStarted is true.
			boolean finishBatch = batchStarted;
			closeResources(primary, this::releaseAdjacencyWrite, () -> {
				if (finishBatch) {
					adjacency.endLogicalCommitBatch();
				}
			});
		}
	}

	@SuppressWarnings("s3776")
	private void commitTransaction(WriteAttempt completedWriteAttempt) throws SailException {
		boolean completedWritingAttempt;
		// Read under the attempt lock, the same lock startTransactionInternal uses when it resets
		// the flag.
		synchronized (readAttemptLock) {
			completedWritingAttempt = transactionWriteAttempted;
		}
		SailSource explicitRoot = getTransactionExplicitRoot();
		SailSource inferredRoot = getTransactionInferredRoot();
		// If the transaction has no roots of its own, the store's sources are flushed instead.
		if (explicitRoot == null) {
			explicitRoot = sourceStore.getExplicitSailSource();
			inferredRoot = sourceStore.getInferredSailSource();
		}
		boolean committed = false;
		boolean notifiedFrozenCommit = false;
		Throwable primary = null;
		// The read attempt is finished before commit. Any earlier failure has already left through
		// commitInternal before this point.
		finishReadAttempt();
		try {
			if (flushBatch != null) {
				super.commitInternal();
			} else {
				// No frozen batch: commit and flush both roots within one publication.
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
			committed = true;
		} catch (RuntimeException | Error failure) {
			primary = failure;
			throw failure;
		} finally {
			// The read view and post-commit steps are released when the commit completed. They are
			// also released when the native commit was confirmed even though a later step threw.
			boolean releaseCommittedView = committed || frozenCommitConfirmed;
			DefaultSailChangedEvent committedEvent = frozenCommittedEvent;
			// A confirmed frozen commit already has its event sent in the cleanup below. The
			// non-frozen notification after the finally block is then skipped.
			notifiedFrozenCommit = frozenCommitConfirmed;
			frozenCommitConfirmed = false;
			frozenCommittedEvent = null;
			flushBatch = null;
			frozenTransaction = null;
			// After this, ownsWriteAttempt is false for the completed attempt, but
			// retainsFailedWriteAttempt can still be true.
			writeAttempt = null;
			closeResources(primary,
					() -> {
						if (releaseCommittedView) {
							releaseTransactionReadView();
						}
					},
					() -> {
						if (releaseCommittedView) {
							lmdbStore.getBackingStore().finishInitialNoneImport(
									this, completedWriteAttempt, true);
						}
					},
					() -> {
						if (txnLock != null && txnLock.isActive()) {
							txnLock.release();
						}
					},
					this::completeTransactionAdmission,
					this::releaseAdjacencyWrite,
					() -> {
						if (releaseCommittedView && completedWritingAttempt) {
							lmdbStore.getBackingStore().completePostCommitValueMaintenance();
						}
					},
					() -> {
						if (committedEvent != null) {
							lmdbStore.notifySailChanged(committedEvent);
						}
					});
		}
		if (notifiedFrozenCommit) {
			return;
		}
		lmdbStore.getBackingStore().retireCompletedNoneAttempt(this, completedWriteAttempt);
		// The event is swapped before notifying, so changes made by listeners or later work go
		// into the new event.
		DefaultSailChangedEvent committedEvent = sailChangedEvent;
		noneCheckpointPublished = false;
		noneCheckpointAdded = false;
		noneCheckpointRemoved = false;
		sailChangedEvent = new DefaultSailChangedEvent(this.lmdbStore);
		lmdbStore.notifySailChanged(committedEvent);
	}

}
