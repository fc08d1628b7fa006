package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.explanation.Explanation;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.sail.InterruptedSailException;
import org.eclipse.rdf4j.sail.SailConflictException;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.SailReadOnlyException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.base.FrozenReplayCoverage;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.base.SailStore;
import org.eclipse.rdf4j.sail.base.TemporaryFlushingException;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * Connection for {@link LmdbStore} that coordinates storage-native reads with LMDB native environment lifecycle
 * operations.
 */
public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/**
	 * Holds the query-algebra tree captured for an explain request.
	 */
	private static final class ExplainTupleExprCapture {
		/**
		 * Set by the evaluation factory on every attempt to the detached expression it actually
		 * evaluated, and read back by getTupleExprForExplanation; volatile so a write from the
		 * thread that ran the factory is visible to the thread that reads it.
		 */
		private volatile TupleExpr tupleExpr;
	}

	/**
	 * Hands the evaluation factory, its generation and read views, and the plan iteration from
	 * evaluateInternal to registerIteration through pendingEvaluationReplayPlan. This keeps the
	 * registered iteration replayable even when the superclass wraps the plan in another iteration
	 * before registering it.
	 */
	private record ReplayPlan<T>(ReplayFactory<T> factory,

			long generation,
			List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	/**
	 * The LMDB store to which this connection belongs.
	 */
	protected final LmdbStore lmdbStore;
	/**
	 * The store given to the superclass; commitTransaction falls back to its explicit and inferred
	 * sources when no transaction root branch exists.
	 */
	private final SailStore sourceStore;
	/**
	 * Only created when the backing store enables asynchronous value cleanup, otherwise null, and
	 * every use checks for null. It keeps dataset acquisition and the admission of this connection
	 * as a value cleanup producer from running at the same time.
	 */
	private final ReentrantLock valueCleanupAdmissionGate;
	/**
	 * Collects the added and removed flags of the running transaction; it is swapped for a fresh
	 * event after each notification, so the flags of one transaction never carry into the next.
	 */
	private volatile DefaultSailChangedEvent sailChangedEvent;
	/**
	 * These three flags record that a NONE-isolation checkpoint already published data during this
	 * transaction; notifyNoneCheckpointRollback turns them into a change event on rollback and
	 * then clears them.
	 */
	private boolean noneCheckpointPublished;
	private boolean noneCheckpointAdded;
	private boolean noneCheckpointRemoved;

	/**
	 * Frozen batch taken from the transaction source, set in prepareTransaction or
	 * flushTransaction and reused by every flush retry; commitTransaction and rollbackInternal
	 * clear it.
	 */
	private SailSource.FlushBatch flushBatch;
	/**
	 * Null means the frozen-flush decision has not been made for this transaction yet;
	 * prepareTransaction decides it once, and commit, rollback and transaction start reset it.
	 */
	private Boolean frozenTransaction;
	/**
	 * Set once per frozen batch by recordFrozenCommit; commitTransaction then notifies
	 * frozenCommittedEvent and skips the normal notification path.
	 */
	private boolean frozenCommitConfirmed;
	private DefaultSailChangedEvent frozenCommittedEvent;
	/**
	 * Checked with isActive before every release, so a lock that is no longer active is not
	 * released again.
	 */
	private volatile Lock txnLock;
	/**
	 * True from beginConnectionWrite in prepareInternal until releaseAdjacencyWrite, so
	 * endConnectionWrite is called once per admission.
	 */
	private boolean adjacencyWriteAdmitted;

	/**
	 * Accepts only the batch this connection froze; any other batch throws. The first confirmation
	 * moves the running event into frozenCommittedEvent and starts a new event and new checkpoint
	 * flags. Later confirmations for the same batch change nothing, so the committed event is
	 * notified only once.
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
	 * Flags are ORed in: a checkpoint that only added, followed by one that only removed, leaves
	 * both flags true.
	 */
	void recordNoneCheckpoint(boolean added, boolean removed) {
		noneCheckpointPublished = true;
		noneCheckpointAdded |= added;
		noneCheckpointRemoved |= removed;
	}

	/**
	 * Guards only transactionReadView.
	 */
	private final Object readViewLock = new Object();
	/**
	 * Created on the first snapshot-compatible dataset acquisition inside the transaction and
	 * shared by later acquisitions until releaseTransactionReadView closes it.
	 */
	private LmdbSailStore.ReadView transactionReadView;
	/**
	 * Monitor for the read-tracking state: the counters, identity sets, replay flags and
	 * active-thread list below. It is also the wait/notifyAll channel used by waiting readers,
	 * finishReadAttempt and the replay cleanup.
	 */
	private final Object readAttemptLock = new Object();
	/**
	 * Identity sets, because iterations, plans, scopes and attempts are tracked per instance;
	 * every one of these sets is read and changed under readAttemptLock.
	 */
	private final Set<ReplayableIteration<?>> replayableIterations = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<OperationReadAttempt> operationReadAttempts = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Iterations with a pending growth episode that retireResultReplays has yet to retire.
	 */
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Per-thread nesting depth of tracked reads; a read started at a depth above zero runs
	 * directly inside the outer attempt instead of opening its own. The entry is removed rather
	 * than set to zero when the outermost read ends.
	 */
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	/**
	 * Above zero while this thread reads namespaces; beginDatasetAcquisition then skips completing
	 * the initial run import before the read.
	 */
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
	/**
	 * Innermost exposure scope of this thread; scopes form a stack through their parent field and
	 * must close in that order.
	 */
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();
	/**
	 * Set by evaluateInternal and removed by the next registerIteration on the same thread,
	 * whether or not that registration uses it.
	 */
	private final ThreadLocal<ReplayPlan<?>> pendingEvaluationReplayPlan = new ThreadLocal<>();
	private final ThreadLocal<ExplainTupleExprCapture> explainTupleExprCapture = new ThreadLocal<>();
	/**
	 * Observer for the transaction-level attempt, registered with readAttemptLease and passed to
	 * transaction read views; the store calls it when map growth touches those views.
	 */
	private final LmdbSailStore.MapGrowthObserver mapGrowthObserver = this::requestReplayForMapGrowth;
	/**
	 * Replay cleanup runs only when activeReadOperations, activeDelegateCloses and
	 * activeReadCreations are all zero, and finishReadAttempt waits for all three to reach zero.
	 */
	private int activeReadOperations;
	private int activeDelegateCloses;
	private int activeReadCreations;
	/**
	 * Head of a doubly linked list of the threads currently inside a read; cancelActiveReads walks
	 * it to interrupt them, and finishReadAttempt waits until it is empty.
	 */
	private ReadThreadRegistration firstActiveReadThread;
	/**
	 * One registration per thread, reused across reads; depth counts nested begins, so only the
	 * outermost begin and end link and unlink it.
	 */
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	/**
	 * Incremented by cancelActiveReads; a thread captures it at its outermost read begin, and a
	 * later mismatch means its read was cancelled.
	 */
	private volatile long readCancellationGeneration;
	/**
	 * Transaction replays done in this transaction, bounded by the store's read-only replay retry
	 * limit in isReplayEligibleLocked.
	 */
	private int replayAttempts;
	/**
	 * replayRequested means a whole-transaction replay is waiting; replayInProgress means
	 * retirePendingReplayIfIdle is running one. While either is set, beginReadCreation returns -1
	 * and prepareForReadAttempt waits.
	 */
	private boolean replayRequested;
	private boolean replayInProgress;

	/**
	 * Non-null while a cleanup task is scheduled or running, so at most one is submitted at a
	 * time.
	 */
	private ReplayCleanup replayCleanup;
	/**
	 * True only while startBranchesForReadReplay runs, so startTransactionInternal keeps the
	 * current attempt state, lease and value scope instead of starting a new attempt.
	 */
	private boolean replayTransactionStart;
	/**
	 * Once set, result and transaction replays are no longer available, and a successful commit
	 * runs post-commit value maintenance.
	 */
	private boolean transactionWriteAttempted;
	/**
	 * Set when a snapshot transaction's read result was handed out; from then on the transaction
	 * is not eligible for replay.
	 */
	private boolean transactionObserved;

	/**
	 * Node of the active-read-thread list.
	 */
	private static final class ReadThreadRegistration {

		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		private int depth;
		private long cancellationGeneration;
		/**
		 * Volatile because cancelActiveReads sets it from another thread; consumeInterruptionOwner
		 * reads and clears it on the interrupted thread.
		 */
		private volatile boolean interruptedByConnection;
	}

	/**
	 * started is set by the task before it does any work; cancelled is set by cancelActiveReads
	 * only when the task has not started; future lets that cancellation reach the executor.
	 */
	private static final class ReplayCleanup {
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	/**
	 * Cleared by sealReadReplay when a transaction-level query consumes a non-repeatable input,
	 * which rules out replaying the transaction.
	 */
	private boolean transactionReplayable = true;
	/**
	 * Set by finishReadAttempt; while the transaction is still active, new read creations and
	 * attempts fail unless they read an already detached result.
	 */
	private boolean transactionFinished;
	/**
	 * Both leases start as the same object in startTransactionInternal, but readAttemptLease is
	 * dropped by finishReadAttempt while transactionAdmissionLease lives until
	 * completeTransactionAdmission; isBorrowedReadScope compares a scope against each of them.
	 */
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	/**
	 * Value resolution scope opened at transaction start and closed by finishReadAttempt or by a
	 * failed start.
	 */
	private volatile ValueResolutionScope valueResolutionScope;
	/**
	 * Identity of the current write attempt; cleared by commitTransaction and
	 * completeTransactionAdmission.
	 */
	private volatile WriteAttempt writeAttempt;

	/**
	 * generation is readAttemptGeneration at the moment the transaction started; attempts are
	 * compared by identity, not by value.
	 */
	record WriteAttempt(long generation, IsolationLevel isolation) {
	}

	WriteAttempt writeAttempt() {
		return writeAttempt;
	}

	/**
	 * True only for the exact current instance while a transaction is active; null never matches.
	 */
	boolean ownsWriteAttempt(WriteAttempt attempt) {
		return attempt != null && writeAttempt == attempt && isActive();
	}

	/**
	 * Also true after the field was cleared to null, as long as the transaction is still active,
	 * so an attempt whose commit failed is still recognised.
	 */
	boolean retainsFailedWriteAttempt(WriteAttempt attempt) {
		WriteAttempt current = writeAttempt;
		return attempt != null && isActive() && (current == attempt || current == null);
	}

	/**
	 * Guarded by its own monitor rather than readAttemptLock.
	 */
	private final Set<RepositoryValueIteration<?>> repositoryValueIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Set once by closeRepositoryValueIterations; exposeIteration then refuses new exposures.
	 */
	private boolean repositoryExposureClosed;
	/**
	 * Read views hit by the pending transaction growth; registerIteration, openReplayPlan and
	 * capture use it to attribute a growth to a result, and it is cleared when the growth
	 * completes or the replay ends.
	 */
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Delegate closes deferred by closeDelegateWhenIdle until the last read operation ends.
	 */
	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();
	/**
	 * Starts as TRIPLE_STORE, which resizeKind returns when a failure chain holds no conflict
	 * exception and no growth has set another kind.
	 */
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	/**
	 * Once set, throwReplayFailureIfPresent throws it to every new read attempt until the next
	 * transaction start clears it.
	 */
	private volatile Throwable replayFailure;
	/**
	 * Incremented at each new transaction start and at each transaction replay; results compare
	 * their generation to it to tell whether their delegate predates the current snapshot.
	 */
	private long readAttemptGeneration;
	/**
	 * When set, runs in registerIteration after the iteration is tracked and before the replay
	 * checks.
	 */
	volatile Runnable beforeIterationRegistrationForTest;

	/*--------------*
	 * Constructors *
	 *--------------*/

	/**
	 * Creates a new connection to the specified store.
	 */
	protected LmdbStoreConnection(LmdbStore sail) {
		// The same connection sail store serves both the superclass and the sourceStore fallback.
		this(sail, sail.getConnectionSailStore());
	}

	private LmdbStoreConnection(LmdbStore sail, SailStore sourceStore) {
		super(sail, sourceStore, sail.getConnectionEvaluationStrategyFactory());
		this.lmdbStore = sail;
		this.sourceStore = sourceStore;
		this.valueCleanupAdmissionGate = sail.getBackingStore().asyncValueCleanupEnabled() ? new ReentrantLock()
				: null;
		this.sailChangedEvent = new DefaultSailChangedEvent(sail);
	}

	/**
	 * Returns the source unchanged when the extractor has no values. Otherwise the source is
	 * wrapped in a RepositoryValueIteration tied to the value factory and the current transaction
	 * scope. bindRepositorySource then tells the matching replayable result about the wrapper, so
	 * its next() skips protecting rows the wrapper pulls itself.
	 */
	public <T> CloseableIteration<? extends T> exposeIteration(CloseableIteration<? extends T> source,
			SailResultValueExtractor<T> extractor) {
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
			// The source is owned from here on: any failure while building the wrapper closes it
			// before rethrowing.
			closeResources(failure, source::close);
			throw failure;
		}
		synchronized (repositoryValueIterations) {
			// Checked and added under the same monitor that closeRepositoryValueIterations uses,
			// so no exposure is added after the final close sweep.
			if (!repositoryExposureClosed) {
				repositoryValueIterations.add(exposure);
				return super.registerIteration(exposure);
			}
		}
		// Closed outside the monitor; the caller gets an exception rather than an iteration.
		exposure.close();
		throw new SailException("Cannot expose values from a closed LMDB connection");
	}

	/**
	 * Initializes every value the extractor finds, in place, and returns the same object. A fresh
	 * result scope is opened and closed on every call, even when the transaction scope is the one
	 * activated.
	 */
	public <T> T exposeValue(T value, SailResultValueExtractor<? super T> extractor) {
		if (!extractor.hasValues()) {
			return value;
		}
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

	/**
	 * Called back by each wrapper when it closes.
	 */
	private void repositoryIterationClosed(RepositoryValueIteration<?> iteration) {
		synchronized (repositoryValueIterations) {
			repositoryValueIterations.remove(iteration);
		}
	}

	/**
	 * Copies the set under its monitor and retires readers outside it; closeResources runs every
	 * retirement and throws the first failure with the others suppressed.
	 */
	private void retireRepositoryValueReaders() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			iterations = List.copyOf(repositoryValueIterations);
		}
		closeResources(null, iterations.stream().map(iteration -> (Runnable) iteration::retireReaders)
				.toArray(Runnable[]::new));
	}

	/**
	 * Marks exposure closed and empties the set in one locked step, then closes each wrapper
	 * outside the monitor with the same failure handling.
	 */
	private void closeRepositoryValueIterations() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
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

		// The previous capture is kept and restored in finally, so a nested explain on the same
		// thread does not lose the outer one. While the capture is installed, the evaluation
		// factory records the expression of its last attempt, and that tree's values are protected
		// before the explanation is returned.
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

	protected TupleExpr getTupleExprForExplanation(TupleExpr tupleExpr) {
		ExplainTupleExprCapture capture = explainTupleExprCapture.get();
		// Falls back to the given expression when no explain is running or no attempt has been
		// evaluated yet.
		return capture != null && capture.tupleExpr != null ? capture.tupleExpr : tupleExpr;
	}

	/**
	 * A new attempt resets all per-attempt read state, bumps readAttemptGeneration and registers a
	 * new lease and value scope; a replay start (replayTransactionStart) reuses all of them and
	 * only restarts the superclass branches. For example, generation 4 becomes 5, and results
	 * opened under 4 are then seen as belonging to an earlier attempt.
	 */
	@Override
	protected void startTransactionInternal() throws SailException {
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

				readAttemptGeneration++;
				writeAttempt = new WriteAttempt(readAttemptGeneration, getTransactionIsolation());
				// Operation attempts left over from before this transaction are sealed, so none of
				// them can be replayed into it.
				for (OperationReadAttempt operationAttempt : operationReadAttempts) {
					operationAttempt.sealed = true;
				}
			}
		}
		if (!lmdbStore.isWritable()) {
			throw new SailReadOnlyException("Unable to start transaction: data file is locked or read-only");
		}
		// Unless isolation is disabled, the transaction lock is released when this method exits,
		// whether it succeeds or fails. With isolation disabled, a newly taken lock stays held after
		// a successful start, and commitTransaction releases it.
		boolean releaseLock = true;
		try {
			if (newAttempt) {
				// Both lease fields get the same lease here; they are released at different points
				// later.
				readAttemptLease = lmdbStore.getBackingStore().registerReadAttempt(this, mapGrowthObserver);
				transactionAdmissionLease = readAttemptLease;

				valueResolutionScope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
						.openValueResolutionScope();
			}
			// A lock is taken only when none is active; an active lock is reused rather than taken
			// again.
			if (txnLock == null || !txnLock.isActive()) {
				txnLock = lmdbStore.getTransactionLock(getTransactionIsolation());
				if (lmdbStore.isIsolationDisabled()) {

					releaseLock = false;
				}
			}
			super.startTransactionInternal();

			// Per-transaction frozen, read-view and checkpoint state is reset only after the
			// superclass start has succeeded.
			frozenTransaction = null;
			transactionReadView = null;
			noneCheckpointPublished = false;
			noneCheckpointAdded = false;
			noneCheckpointRemoved = false;
		} catch (RuntimeException | Error failure) {
			// Any failure forces the lock release, even with isolation disabled. For a new
			// attempt, the value scope, lease and admission are closed in that order, with their
			// failures suppressed into this one.
			releaseLock = true;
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
		// Writer ownership is checked before and after finishReadAttempt, which may block until
		// in-flight reads and replay cleanup end. After that, datasets, the transaction read view
		// and idle shared snapshots are released before the superclass prepares.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		finishReadAttempt();
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		releaseReadDatasetsBeforePrepare();
		releaseTransactionReadView();
		retireSharedSnapshotsPreservingBorrowers();
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		// Adjacency write admission is taken only when the store has an adjacency store, isolation
		// is enabled, admission is not already held and the transaction changed statements.
		if (adjacency != null && !lmdbStore.isIsolationDisabled() && !adjacencyWriteAdmitted
				&& (sailChangedEvent.statementsAdded() || sailChangedEvent.statementsRemoved())) {
			try {
				adjacency.beginConnectionWrite();
				adjacencyWriteAdmitted = true;
			} catch (InterruptedException interrupted) {
				// Restores the interrupt flag before converting to a Sail exception.
				Thread.currentThread().interrupt();
				throw new InterruptedSailException(interrupted);
			}
		}
		// The superclass prepare runs while this connection is the writer owner; on failure the
		// adjacency admission is given back before rethrowing.
		try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			super.prepareInternal();
		} catch (RuntimeException | Error failure) {
			releaseAdjacencyWrite();
			throw failure;
		}
	}

	private void releaseAdjacencyWrite() {
		// The flag is cleared before endConnectionWrite, so a failing call is not repeated by a
		// later release.
		if (adjacencyWriteAdmitted) {
			adjacencyWriteAdmitted = false;
			lmdbStore.getBackingStore().directAdjacencyStore().endConnectionWrite();
		}
	}

	@Override
	protected void prepareTransaction(SailSource source) throws SailException {
		// Frozen flushing needs both roots to support frozen replay; the decision is taken once,
		// and the batch is frozen before the superclass prepares.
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
		// Non-frozen transactions use the superclass flush; frozen ones reuse or freeze the batch
		// and go through flushAndCommitWithRetry.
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
		// The whole flush runs inside one publication, which try-with-resources closes on every
		// path. The map is grown for the projected write before the first flush. A failure that
		// abortForStatementReplay classes as temporary grows the map again and re-flushes the same
		// batch; any other failure marks the publication failed and rethrows.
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
			// Every failure escaping the loop is reported as terminal; a failure while reporting
			// is suppressed into the original, which is rethrown.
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
		// The write attempt is captured before commitTransaction clears the field, so a failure
		// can still be recorded against it.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		WriteAttempt completedWriteAttempt = writeAttempt;
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		Throwable primary = null;
		boolean batchStarted = false;
		try {
			// The logical commit batch is opened only when there is an adjacency store, and it is
			// closed in finally only if it was opened.
			if (adjacency != null) {
				adjacency.beginLogicalCommitBatch();
				batchStarted = true;
			}
			commitTransaction(completedWriteAttempt);
		} catch (RuntimeException | Error failure) {
			// The failure is recorded with the backing store before rethrowing; a recording
			// failure is suppressed into it.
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
			boolean finishBatch = batchStarted;
			// Adjacency write admission is released and the batch ended even after a failure, with
			// cleanup failures suppressed into the primary one.
			closeResources(primary, this::releaseAdjacencyWrite, () -> {
				if (finishBatch) {
					adjacency.endLogicalCommitBatch();
				}
			});
		}
	}

	private void commitTransaction(WriteAttempt completedWriteAttempt) throws SailException {
		// The write flag is read before finishReadAttempt changes the attempt state; it later
		// decides whether post-commit value maintenance runs.
		boolean completedWritingAttempt;
		synchronized (readAttemptLock) {
			completedWritingAttempt = transactionWriteAttempted;
		}
		SailSource explicitRoot = getTransactionExplicitRoot();
		SailSource inferredRoot = getTransactionInferredRoot();
		// Without a transaction branch, the store's shared sources are flushed instead.
		if (explicitRoot == null) {
			explicitRoot = sourceStore.getExplicitSailSource();
			inferredRoot = sourceStore.getInferredSailSource();
		}
		boolean committed = false;
		boolean notifiedFrozenCommit = false;
		Throwable primary = null;
		// Waits for in-flight reads and closes the transaction read lease before anything is
		// committed.
		finishReadAttempt();
		try {
			try {
				// A frozen batch commits through the superclass, which flushes it via
				// flushTransaction. Otherwise the commit and both flushes run inside a publication
				// that is marked failed when any of them throws.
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
			// committed is still false here, so the read view is released, the initial import
			// finished and value maintenance run only when a frozen commit was already confirmed.
			// The lock, admission and adjacency releases happen in every case.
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
			// The commit failure is rethrown after cleanup; cleanup failures were suppressed into
			// it.
			throw e;
		}
		committed = true;
		// Same cleanup as the failure path, with releaseCommittedView always true after a
		// successful commit; the steps run in order and each runs even if an earlier one fails.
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
		// A confirmed frozen commit was already notified through committedEvent above.
		if (notifiedFrozenCommit) {
			return;
		}
		// Otherwise the NONE attempt is retired, the running event is swapped for a fresh one
		// before listeners are notified, and the checkpoint flags are cleared.
		lmdbStore.getBackingStore().retireCompletedNoneAttempt(this, completedWriteAttempt);
		DefaultSailChangedEvent completedEvent = sailChangedEvent;
		noneCheckpointPublished = false;
		noneCheckpointAdded = false;
		noneCheckpointRemoved = false;
		sailChangedEvent = new DefaultSailChangedEvent(lmdbStore);
		lmdbStore.notifySailChanged(completedEvent);
	}

	/**
	 * Thrown by dispatched worker reads; owner is the cancellation source found by
	 * cancellationOwner: the observing result, the lifecycle cancellation signal or the connection
	 * itself.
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
	 * Links the iteration handed to the caller with the replayable result behind it, through weak
	 * references so neither is kept reachable; bindRepositorySource prunes dead entries.
	 */
	private final java.util.Set<RawValueRegistration> rawValueRegistrations = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());

	private final class RawValueRegistration {
		private final WeakReference<CloseableIteration<?>> outward;

		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward,
				ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	/**
	 * Opens a fresh delegate for one read attempt. It is called again on every replay, so it must
	 * not depend on state consumed by an earlier call, unless it refuses a second call itself.
	 */
	@FunctionalInterface
	private interface ReplayFactory<T> {

		CloseableIteration<? extends T> open() throws SailException;
	}

	@Override
	protected void rollbackInternal() throws SailException {
		// The rollback attempt is taken before completeTransactionAdmission clears writeAttempt;
		// without a current attempt, the backing store's record of a failed write attempt is used.
		var rollbackAttempt = writeAttempt != null ? writeAttempt
				: lmdbStore.getBackingStore().failedWriterAttempt(this);
		// All steps run as writer owner, in order, each even if an earlier one failed, and the
		// first failure is thrown after the last step. Reads are finished first, the batch is
		// discarded before the store rolls back, and listeners hear about published NONE
		// checkpoints last.
		try (var writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			closeResources(null,
					this::finishReadAttempt,
					() -> {
						// The batch is detached from the fields before closing, so a failing close
						// leaves no batch behind.
						var batch = flushBatch;
						flushBatch = null;
						frozenTransaction = null;
						if (batch != null) {
							batch.close();
						}
					},
					() -> lmdbStore.getBackingStore().rollbackInitialRunImport(this),
					() -> lmdbStore.getBackingStore().discardNonePending(this),
					() -> lmdbStore.getBackingStore().rollback(this),
					() -> super.rollbackInternal(),
					() -> lmdbStore.getBackingStore().completeWriterRollback(this),
					() -> lmdbStore.getBackingStore().finishInitialNoneImport(this, rollbackAttempt),
					this::releaseTransactionReadView,
					() -> {
						if (txnLock != null && txnLock.isActive()) {
							txnLock.release();
						}
					},
					this::releaseAdjacencyWrite,
					this::completeTransactionAdmission,
					() -> lmdbStore.getBackingStore().rebuildAfterInitialNoneImport(),
					this::notifyNoneCheckpointRollback);
		}
	}

	private void notifyNoneCheckpointRollback() {
		// Listeners are told only about data a checkpoint already published; the flags and the
		// event are reset in finally whatever happens.
		try {
			if (noneCheckpointPublished) {
				var committed = new DefaultSailChangedEvent(lmdbStore);
				committed.setStatementsAdded(noneCheckpointAdded);
				committed.setStatementsRemoved(noneCheckpointRemoved);
				lmdbStore.notifySailChanged(committed);
			}
		} finally {
			noneCheckpointPublished = false;
			noneCheckpointAdded = false;
			noneCheckpointRemoved = false;
			sailChangedEvent = new DefaultSailChangedEvent(lmdbStore);
		}
	}

	@Override
	public void flush() throws SailException {
		// A prepared transaction flushes through endUpdate(null), which skips the mutation
		// admission check; otherwise the superclass flush runs.
		if (isActive() && transactionPrepared()) {
			endUpdate(null);
		} else {
			super.flush();
		}
	}

	@Override
	protected void endUpdateInternal(UpdateContext op) throws SailException {
		// A null context comes from flush and skips the admission check.
		if (op != null) {
			verifyMutationAdmission();
		}
		// Under NONE-compatible isolation, pending NONE writes are flushed and the initial run
		// import is completed before the superclass ends the update inside a publication.
		if (isActive() && IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			lmdbStore.getBackingStore().flushNonePending(this, true);
			lmdbStore.getBackingStore().completeInitialRunImportBeforeRead(this);
			try (var publication = lmdbStore.getBackingStore().beginPublication(this)) {
				super.endUpdateInternal(op);
			}
		} else {
			super.endUpdateInternal(op);
		}
	}

	@Override
	public void startUpdate(UpdateContext op) throws SailException {
		// Admission is checked for every update; only a non-null context marks a write attempt.
		verifyMutationAdmission();
		if (op != null) {
			markTransactionWriteAttempted();
		}
		super.startUpdate(op);
	}

	/**
	 * Acquires a dataset for a read at the given level and returns a handle that releases the
	 * store's admission. When the current read qualifies, the transaction's shared read view is
	 * created or reused. The read's admission lease and growth observer come from the exposure
	 * scope or, without one, from the connection.
	 */
	protected SailClosable beginDatasetAcquisition(IsolationLevel level) throws SailException {
		var backing = lmdbStore.getBackingStore();
		// Skipped while a namespace read runs on this thread.
		if (namespaceReadDepth.get() == 0) {
			try (var importOwner = backing.enterWriterOwner(this)) {
				backing.completeInitialRunImportBeforeRead(this);
			}
		}
		backing.awaitInitialRunImport(this);
		// The cleanup gate is held for the whole acquisition and released in finally.
		if (valueCleanupAdmissionGate != null) {
			lockValueCleanupAdmission();
		}
		SailSource.DatasetAcquisition acquisition;
		try {
			var writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this);
			try {
				LmdbSailStore.ReadView readView = null;
				var readScope = activeReadExposureScope.get();
				// The shared transaction view is used only with no exposure scope or a
				// transaction-level one (no operation attempt and an admission equal to the
				// current lease), while a transaction is active and the level is
				// snapshot-compatible.
				if ((readScope == null || readScope.operationAttempt == null && readScope.admissionAttempt == readAttemptLease)
						&& isActive() && level.isCompatibleWith(IsolationLevels.SNAPSHOT)) {
					synchronized (readViewLock) {
						if (transactionReadView == null) {
							transactionReadView = lmdbStore.getBackingStore().createTransactionReadView(mapGrowthObserver,
									readAttemptLease);
						}
						readView = transactionReadView;
					}
				}
				var currentReadAttempt = readScope == null ? readAttemptLease : readScope.admissionAttempt;
				// A scope with an operation attempt reports growth to that attempt's observer;
				// everything else uses the transaction observer.
				LmdbSailStore.MapGrowthObserver currentReadObserver = readScope == null
						|| readScope.operationAttempt == null
								? mapGrowthObserver
								: readScope.operationAttempt.observer;
				var datasetAdmission = lmdbStore.getBackingStore().beginDatasetAdmission(level, readView,
						currentReadObserver, currentReadAttempt);
				if (readScope != null) {
					// The scope records the acquired view, so a later growth touching it can be
					// traced back to this read.
					readScope.capture(datasetAdmission.readViewLease());
				}
				var admission = (SailClosable) datasetAdmission;
				var outermost = SailSource.isOutermostDatasetAcquisition(admission);
				// the writer owner is released before the acquisition is handed out
				writerOwner.close();
				acquisition = SailSource.DatasetAcquisition.wrap(admission::close, outermost);
			} catch (RuntimeException | Error failure) {
				// On failure the writer owner is closed before rethrowing; on success it was
				// already closed above.
				writerOwner.close();
				throw failure;
			}
		} finally {
			if (valueCleanupAdmissionGate != null) {
				valueCleanupAdmissionGate.unlock();
			}
		}
		return acquisition;
	}

	@Override
	protected SailClosable beginMutationDatasetAcquisition(IsolationLevel level) throws SailException {
		// An active transaction at level NONE gets the store's NONE mutation read.
		if (isActive() && level == IsolationLevels.NONE) {
			return lmdbStore.getBackingStore().enterNoneMutationRead(this);
		}
		return super.beginMutationDatasetAcquisition(level);
	}

	@Override
	protected String getNamespaceInternal(String prefix) throws SailException {
		// An available checkpoint namespace snapshot answers directly; otherwise the namespace
		// read depth is raised around the superclass read and restored in finally.
		var checkpointNamespaces = checkpointNamespaceSnapshot();
		if (checkpointNamespaces != null && checkpointNamespaces.available()) {
			return checkpointNamespaces.namespaces().get(prefix);
		}
		namespaceReadDepth.set(namespaceReadDepth.get() + 1);
		try {
			return super.getNamespaceInternal(prefix);
		} finally {
			namespaceReadDepth.set(namespaceReadDepth.get() - 1);
		}
	}

	protected <T> T executeReadOperation(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		// Nested reads run inside the outer attempt after checking for cancellation and a
		// requested replay.
		if (internalReadScopeDepth.get() > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		return executeTrackedRead(operation);
	}

	/**
	 * Registers an iteration as a ReplayableIteration. Replay data comes from the iteration when
	 * it is a plan, and is overridden by the thread's pending evaluation plan while that plan is
	 * still open; without either, the result has no factory and cannot be replayed.
	 */
	@Override
	protected <T, E extends Exception> CloseableIteration<T> registerIteration(CloseableIteration<T> iteration) {
		ReplayFactory<T> replayFactory = null;
		var generation = currentReadAttemptGeneration();
		List<LmdbSailStore.ReadViewLease> readViews = List.of();
		OperationReadAttempt transferredOperation = null;
		ReplayPlanIteration<?> sourcePlan = null;
		if (iteration instanceof ReplayPlanIteration<?> replayPlan) {
			sourcePlan = replayPlan;
			@SuppressWarnings("unchecked")
			var typedFactory = (ReplayFactory<T>) replayPlan.factory;
			replayFactory = typedFactory;
			generation = replayPlan.generation;
			readViews = replayPlan.readViews;
			transferredOperation = replayPlan.transferOperationAttempt();
		}
		// The thread-local is removed on every registration, so an evaluation plan never reaches a
		// later one.
		var evaluationPlan = pendingEvaluationReplayPlan.get();
		if (evaluationPlan != null) {
			pendingEvaluationReplayPlan.remove();
		}
		if (evaluationPlan != null && !evaluationPlan.iteration.isClosed()) {
			@SuppressWarnings("unchecked")
			var typedFactory = (ReplayFactory<T>) evaluationPlan.factory;
			replayFactory = typedFactory;
			generation = evaluationPlan.generation;
			readViews = evaluationPlan.readViews;
			sourcePlan = evaluationPlan.iteration;
			transferredOperation = sourcePlan.transferOperationAttempt();
		}

		// Admission lease and value scope come from the source plan, or from the connection for
		// iterations opened elsewhere.
		var replayable = new ReplayableIteration<>(iteration, replayFactory, generation, readViews,
				transferredOperation,
				sourcePlan == null ? readAttemptLease : sourcePlan.admissionAttempt,
				sourcePlan == null ? valueResolutionScope : sourcePlan.valueScope,
				sourcePlan == null ? null : (SailResultValueExtractor<T>) sourcePlan.rawExtractor,
				sourcePlan != null && sourcePlan.queryResult);
		synchronized (readAttemptLock) {
			// The replayable result now owns the plan; a growth the plan already received is
			// carried over, and the result is queued for replay.
			if (sourcePlan != null) {
				openReplayPlans.remove(sourcePlan);
				pendingPlanReplays.remove(sourcePlan);
				if (sourcePlan.growthToken != null) {
					replayable.requestGrowth(sourcePlan.growthKind, sourcePlan.growthToken,
							newIdentitySet(sourcePlan.readViews));
					pendingResultReplays.add(replayable);
				}
			}
			replayableIterations.add(replayable);
		}
		try {
			var beforeRegistration = beforeIterationRegistrationForTest;
			if (beforeRegistration != null) {
				beforeRegistration.run();
			}
			retirePendingReplayIfIdle();
			// If a transaction replay moved the generation between opening and registering, a
			// result without an operation attempt is reopened at once. For example, a result
			// opened at generation 5 and registered at 6 gets a new plan as its delegate.
			if (transferredOperation == null && generation != currentReadAttemptGeneration()
					&& replayFactory != null) {
				var replacement = openReplayPlan(replayFactory);
				replayable.replaceDelegate(replacement, replacement.generation, replacement.readViews,
						replacement.admissionAttempt);
				retirePendingReplayIfIdle();
			}
		} catch (RuntimeException | Error e) {
			// A registration failure closes the result, which also releases its operation attempt.
			replayable.close();
			throw e;
		}
		// The superclass may wrap the result; the outward object is recorded for
		// bindRepositorySource when the result carries raw values.
		var registered = super.registerIteration(replayable);
		synchronized (readAttemptLock) {
			if (replayable.rawExtractor != null && !replayable.isClosed()) {
				replayable.rawRegistration = new RawValueRegistration(registered, replayable);
				rawValueRegistrations.add(replayable.rawRegistration);
			}
		}
		return registered;
	}

	@Override
	protected CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException {
		// Context IDs and statements are opened through a replay plan with a raw-value extractor,
		// so rows are protected as they are read; namespaces get a plan without one.
		ReplayFactory<Resource> factory = () -> openContextIDs();
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.RESOURCES);
	}

	private CloseableIteration<? extends Resource> openContextIDs() throws SailException {
		return super.getContextIDsInternal();
	}

	@Override
	protected CloseableIteration<? extends Namespace> getNamespacesInternal() throws SailException {
		ReplayFactory<Namespace> factory = () -> openNamespaces();
		return openReplayPlan(factory);
	}

	private CloseableIteration<? extends Namespace> openNamespaces() throws SailException {
		// A checkpoint snapshot is copied into a list up front, so the iteration does not depend
		// on the snapshot afterwards.
		var checkpointNamespaces = checkpointNamespaceSnapshot();
		if (checkpointNamespaces != null && checkpointNamespaces.available()) {
			var namespaces = new ArrayList<Namespace>(checkpointNamespaces.namespaces().size());
			checkpointNamespaces.namespaces()
					.forEach((prefix, name) -> namespaces.add(new SimpleNamespace(prefix, name)));
			return new CloseableIteratorIteration<>(namespaces.iterator());
		}
		namespaceReadDepth.set(namespaceReadDepth.get() + 1);
		try {
			return super.getNamespacesInternal();
		} finally {
			namespaceReadDepth.set(namespaceReadDepth.get() - 1);
		}

	}

	private LmdbSailStore.CheckpointNamespaceSnapshot checkpointNamespaceSnapshot() {
		// A borrowed scope, or a connection outside a NONE-compatible transaction, gets no
		// checkpoint snapshot.
		if (isBorrowedReadScope()) {
			return null;
		}
		if (!isActive() || !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return null;
		}
		return lmdbStore.getBackingStore().snapshotNamespacesForCheckpointOwner(this);
	}

	@Override
	protected SailSource getExplicitSailSource() throws SailException {
		// A borrowed scope reads the backing store's shared sources instead of this connection's
		// branch; an active NONE-compatible transaction reads the store's per-connection sources.
		if (isBorrowedReadScope()) {
			return lmdbStore.getBackingStore().getExplicitSailSource();
		}
		if (isActive() && IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return lmdbStore.getBackingStore().getExplicitSailSource(this);
		}
		return super.getExplicitSailSource();
	}

	protected boolean useTransactionReadBranch() {
		// Borrowed scopes must not use the transaction's read branch.
		return !isBorrowedReadScope();
	}

	@Override
	protected SailSource getInferredSailSource() throws SailException {
		if (isBorrowedReadScope()) {
			return lmdbStore.getBackingStore().getInferredSailSource();
		}
		if (isActive() && IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return lmdbStore.getBackingStore().getInferredSailSource(this);
		}
		return super.getInferredSailSource();
	}

	private boolean isBorrowedReadScope() {
		// True when the current scope's admission belongs to an attempt other than the running
		// transaction. For a scope without an operation attempt, its lease differs from
		// readAttemptLease; with one, the attempt's transaction admission differs from
		// transactionAdmissionLease. An example is a result opened in an earlier transaction and
		// read during a later one.
		var scope = activeReadExposureScope.get();
		return scope != null && scope.admissionAttempt != null
				&& (scope.operationAttempt == null ? scope.admissionAttempt != readAttemptLease
						: scope.operationAttempt.transactionAdmission != transactionAdmissionLease);
	}

	private void releaseTransactionReadView() {
		// Idempotent; the field is cleared under readViewLock after closing.
		synchronized (readViewLock) {
			if (transactionReadView != null) {
				transactionReadView.close();
				transactionReadView = null;
			}
		}
	}

	protected void addStatementInternal(Resource subj, IRI pred,
			Value obj, Resource... contexts) throws SailException {
		// Only sets the added flag on the running event.
		sailChangedEvent.setStatementsAdded(true);
	}

	@Experimental
	@Override
	protected long addStatementsInternal(Iterable<? extends Statement> statements, Resource... contexts)
			throws SailException {
		// Marks the write attempt before delegating, so replay is already unavailable when the
		// first statement is written.
		markStatementWriteAttempted();
		return super.addStatementsInternal(statements, contexts);
	}

	@Experimental
	protected void bulkStatementAdded(Statement statement, Resource... contexts) {
		sailChangedEvent.setStatementsAdded(true);
	}

	/**
	 * Names this class as the owner for bulk approval.
	 */
	@InternalUseOnly
	protected Class<? extends SailSourceConnection> bulkApprovalOwner() {
		return LmdbStoreConnection.class;
	}

	@Override
	public boolean addInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// The write is marked before the superclass call, and the added flag is set afterwards
		// whatever the call returns.
		markStatementWriteAttempted();
		var ret = super.addInferredStatement(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsAdded(true);
		return ret;
	}

	@Override
	protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		ExplainTupleExprCapture explanationCapture = explainTupleExprCapture.get();
		// Results are cached only when the slow-query context asks for it, no explain is running
		// and no transaction is active. A hit, keyed by the query inputs and the current data
		// revision, is returned without evaluating.
		var cacheOwner = resultCacheOwner(explanationCapture);
		LmdbQueryResultCache.Key cacheKey = null;
		long cacheRevision = 0L;
		if (cacheOwner != null) {
			cacheKey = LmdbQueryResultCache.Key.of(tupleExpr, dataset, bindings, includeInferred);
			cacheRevision = cacheOwner.dataRevision();
			var cached = cacheOwner.queryResultCache().lookup(cacheKey, cacheRevision);
			if (cached.isPresent()) {
				return cached.get();
			}
		}
		// The expression is cloned and its values protected, and the dataset and bindings are
		// copied, so every replay evaluates the same inputs even if the caller later changes
		// theirs.
		var expression = tupleExpr.clone();
		detachTupleValues(expression);
		var queryDataset = copyDataset(dataset);
		var queryBindings = copyBindings(bindings);
		var queryIncludeInferred = includeInferred;
		var repeatable = hasRepeatableQueryInputs(expression);
		var inputsConsumed = new AtomicBoolean();
		ReplayFactory<BindingSet> factory = () -> {
			// A query with a non-repeatable binding-set input may open only once: the second call
			// fails with a resize conflict, and the first call seals the surrounding read against
			// replay.
			if (!repeatable) {
				if (inputsConsumed.getAndSet(true)) {
					throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
							"An LMDB query with a non-repeatable input cannot be replayed");
				}
				sealReadReplay();
			}
			// Under explain, each attempt evaluates its own clone, and the clone that ran is the
			// one captured.
			var attemptExpression = explanationCapture == null ? expression : expression.clone();
			var evaluation = openEvaluation(attemptExpression, queryDataset, queryBindings, queryIncludeInferred);
			if (explanationCapture != null) {
				detachTupleValues(attemptExpression);
				explanationCapture.tupleExpr = attemptExpression;
			}
			return evaluation;
		};
		var iteration = openReplayPlan(factory);
		iteration.queryResult = true;
		// registerIteration picks this up on the same thread, because the superclass may wrap the
		// plan first.
		pendingEvaluationReplayPlan.set(new ReplayPlan<>(factory, iteration.generation, iteration.readViews, iteration));
		var result = withRawValues(iteration, SailResultValueExtractor.BINDING_SETS);
		// With a cache owner, the result is recorded under the revision read before evaluation,
		// together with the data revision supplier.
		return cacheOwner == null
				? result
				: cacheOwner.queryResultCache().record(cacheKey, cacheRevision, cacheOwner::dataRevision, result);
	}

	/**
	 * Returns the backing store only for cacheable evaluations; null disables caching.
	 */
	private LmdbSailStore resultCacheOwner(ExplainTupleExprCapture explanationCapture) {
		var context = SlowQueryContextHolder.get();
		if (context != null && context.isResultCacheRequested() && explanationCapture == null && !isActive()) {
			return lmdbStore.getBackingStore();
		}
		return null;
	}

	private CloseableIteration<? extends BindingSet> openEvaluation(TupleExpr expression, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		// Each attempt gets its own copies of the dataset and bindings.
		var datasetCopy = copyDataset(dataset);
		var bindingsCopy = copyBindings(bindings);
		return new IterationWrapper<BindingSet>(
				LmdbStoreConnection.super.evaluateInternal(expression, datasetCopy,
						bindingsCopy, includeInferred)) {

			@Override
			public BindingSet next() {
				var row = super.next();
				// Native projected rows are walked with a consumer that does nothing and then
				// detached before being returned.
				if (row instanceof NativeProjectedBindingSet nativeRow) {
					nativeRow.collectMaterializationValues(value -> {
					});
					nativeRow.detachAfterMaterialization();
				}
				return row;
			}
		};
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		// Arguments are protected once when the call is made, and the factory captures them along
		// with a clone of the contexts array, so each replay repeats the same lookup.
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		Resource[] statementContexts = detachContexts(contexts);
		ReplayFactory<Statement> factory = () -> openStatements(null, statementSubject, statementPredicate,
				statementObject, includeInferred, statementContexts);
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.STATEMENTS);
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(StatementOrder order, Resource subj,
			IRI pred, Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		Resource[] statementContexts = detachContexts(contexts);
		ReplayFactory<Statement> factory = () -> openStatements(order, statementSubject, statementPredicate,
				statementObject, includeInferred, statementContexts);
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.STATEMENTS);
	}

	private CloseableIteration<? extends Statement> openStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		// A null order selects the unordered superclass lookup.
		CloseableIteration<? extends Statement> source = order == null
				? super.getStatementsInternal(subj, pred, obj, includeInferred, contexts)
				: super.getStatementsInternal(order, subj, pred, obj, includeInferred, contexts);
		return new IterationWrapper<Statement>(source) {
			@Override
			public boolean hasNext() {
				// Every hasNext and next first checks for cancellation and passes the replay
				// safepoint, so a requested growth stops the iteration with a conflict.
				throwIfReadScopeRequestedReplay();
				return super.hasNext();
			}

			@Override
			public Statement next() throws SailException {
				throwIfReadScopeRequestedReplay();
				return super.next();
			}
		};
	}

	protected void initValue(Value value) {
		initializeValueTree(value);
	}

	/**
	 * Initializes native values in place. Literals recurse into their datatype; triple terms are
	 * walked with an explicit stack, so deeply nested terms do not grow the call stack. Null is
	 * ignored.
	 */
	static void initializeValueTree(Value value) {
		if (value == null) {
			return;
		}
		if (value instanceof LmdbValue lmdb) {
			lmdb.init();
		}
		if (value instanceof Literal literal) {
			initializeValueTree(literal.getDatatype());
		} else if (value instanceof TripleTerm triple) {
			ArrayDeque<Value> pending = new ArrayDeque<>();
			pending.add(triple.getSubject());
			pending.add(triple.getPredicate());
			pending.add(triple.getObject());
			while (!pending.isEmpty()) {
				Value child = pending.removeLast();
				if (child instanceof LmdbValue childLmdb) {
					childLmdb.init();
				}
				if (child instanceof TripleTerm nested) {
					pending.add(nested.getSubject());
					pending.add(nested.getPredicate());
					pending.add(nested.getObject());
				} else if (child instanceof Literal childLiteral) {
					pending.add(childLiteral.getDatatype());
				}
			}
		}
	}

	private <T> ReplayPlanIteration<T> withRawValues(ReplayPlanIteration<T> plan, SailResultValueExtractor<T> extractor) {
		// Sets the extractor on the plan and returns it, so registerIteration can hand it on to
		// the replayable result.
		plan.rawExtractor = extractor;
		return plan;
	}

	private void bindRepositorySource(CloseableIteration<?> source, RepositoryValueIteration<?> exposure) {
		// Scans the registrations under readAttemptLock, dropping those whose referents are gone
		// or closed, and links the first one whose outward iteration is this source to the
		// exposure.
		synchronized (readAttemptLock) {
			Iterator<RawValueRegistration> registrations = rawValueRegistrations.iterator();
			while (registrations.hasNext()) {
				RawValueRegistration registration = registrations.next();
				CloseableIteration<?> outward = registration.outward.get();
				ReplayableIteration<?> replayable = registration.replayable.get();
				if (outward == null || replayable == null || replayable.isClosed()) {
					registrations.remove();
					continue;
				}
				if (outward == source) {
					replayable.repositoryExposure = new WeakReference<>(exposure);
					return;
				}
			}
		}
	}

	/**
	 * complete marks the post-order visit that records a value as fully protected.
	 */
	private record ValueTreeVisit(Value value, boolean complete) {
	}

	/**
	 * A native value is protected through its revision without walking its parts. Other values are
	 * walked depth first with a visited map: absent means unseen, FALSE means in progress, TRUE
	 * means done. Meeting a value still in progress means a cycle and throws; done values are
	 * skipped, so a shared subtree is visited once.
	 */
	static void protectValueTree(Value value) {
		if (value == null) {
			return;
		}
		if (value instanceof LmdbValue nativeValue) {
			nativeValue.getInternalIdentity().revision().protectExternalValue(nativeValue);
			return;
		}
		ArrayDeque<ValueTreeVisit> pending = new ArrayDeque<>();
		IdentityHashMap<Value, Boolean> visited = new IdentityHashMap<>();
		pending.push(new ValueTreeVisit(value, false));
		while (!pending.isEmpty()) {
			ValueTreeVisit visit = pending.pop();
			Value current = visit.value;
			if (current instanceof LmdbValue visitedLmdb) {
				visitedLmdb.getInternalIdentity().revision().protectExternalValue(visitedLmdb);
			} else if (visit.complete) {
				visited.put(current, Boolean.TRUE);
			} else {
				Boolean completed = visited.get(current);
				if (completed != null) {
					if (!completed) {
						throw new IllegalArgumentException("Cyclic RDF value cannot be exposed");
					}
					continue;
				}
				visited.put(current, Boolean.FALSE);
				// The post-order marker goes under the children, so it is popped only after all of
				// them. Children are pushed object first, so the subject is visited first.
				pending.push(new ValueTreeVisit(current, true));
				if (current instanceof TripleTerm triple) {
					pending.push(new ValueTreeVisit(triple.getObject(), false));
					pending.push(new ValueTreeVisit(triple.getPredicate(), false));
					pending.push(new ValueTreeVisit(triple.getSubject(), false));
				} else if (current instanceof Literal literal) {
					pending.push(new ValueTreeVisit(literal.getDatatype(), false));
				}
			}
		}
	}

	private void protectStatement(Statement statement) {
		// A null context is ignored by protectValueTree.
		protectValueTree(statement.getSubject());
		protectValueTree(statement.getPredicate());
		protectValueTree(statement.getObject());
		protectValueTree(statement.getContext());
	}

	@Override
	protected void notifyStatementAdded(Statement statement, boolean inferred) {
		// Values are protected only when listeners will receive them.
		if (hasConnectionListeners()) {
			protectStatement(statement);
		}
		super.notifyStatementAdded(statement, inferred);
	}

	@Override
	protected void notifyStatementRemoved(Statement statement, boolean inferred) {
		if (hasConnectionListeners()) {
			protectStatement(statement);
		}
		super.notifyStatementRemoved(statement, inferred);
	}

	/**
	 * Builds a new dataset holding the same graph resources after protecting each one; null stays
	 * null.
	 */
	private Dataset copyDataset(Dataset dataset) {
		if (dataset == null) {
			return null;
		}
		SimpleDataset copy = new SimpleDataset();
		copy.setExplicitReadDataset(dataset.isExplicitReadDataset());
		for (Resource graph : dataset.getDefaultGraphResources()) {
			copy.addDefaultGraph(detachValue(graph));
		}
		for (Resource graph : dataset.getNamedGraphResources()) {
			copy.addNamedGraph(detachValue(graph));
		}
		for (Resource graph : dataset.getDefaultRemoveGraphResources()) {
			copy.addDefaultRemoveGraph(detachValue(graph));
		}
		if (dataset.getDefaultInsertGraphResource() != null) {
			copy.setDefaultInsertGraph(detachValue(dataset.getDefaultInsertGraphResource()));
		}
		return copy;
	}

	private BindingSet copyBindings(BindingSet bindings) {
		if (bindings == null) {
			return null;
		}
		MapBindingSet copy = new MapBindingSet(bindings.size());
		// Each binding's value is protected and added to a new set under the same name.
		bindings.forEach(binding -> copy.addBinding(binding.getName(), detachValue(binding.getValue())));
		return copy;
	}

	private void detachTupleValues(TupleExpr expression) {
		ExternalValuePreparation.initializeQueryModel(expression, LmdbStoreConnection::protectValueTree);
	}

	/**
	 * True unless some binding-set assignment in the tree reports non-repeatable binding sets.
	 */
	private static boolean hasRepeatableQueryInputs(TupleExpr expression) {
		class RepeatableInputsVisitor extends AbstractQueryModelVisitor<RuntimeException> {

			private boolean repeatable = true;

			@Override
			public void meet(BindingSetAssignment assignment) {
				repeatable &= assignment.hasRepeatableBindingSets();
			}
		}

		RepeatableInputsVisitor visitor = new RepeatableInputsVisitor();
		expression.visit(visitor);
		return visitor.repeatable;
	}

	private void sealReadReplay() {
		// No exposure scope means there is nothing to seal. A scope with an operation attempt
		// seals that attempt, a transaction-level scope makes the transaction non-replayable, and
		// a borrowed scope changes neither.
		ReadExposureScope scope = activeReadExposureScope.get();
		if (scope == null) {
			return;
		}
		synchronized (readAttemptLock) {
			if (scope.operationAttempt != null) {
				scope.operationAttempt.sealed = true;
			} else if (scope.admissionAttempt == readAttemptLease) {
				transactionReplayable = false;
			}
		}
	}

	/**
	 * Returns the same instance after protecting it.
	 */
	private <T extends Value> T detachValue(T value) {
		if (value != null) {
			protectValueTree(value);
		}
		return value;
	}

	private Resource[] detachContexts(Resource[] contexts) {
		if (contexts == null) {
			return null;
		}
		// Copies the array, so later changes to the caller's array cannot change what a replay
		// reads.
		Resource[] copy = contexts.clone();
		for (int i = 0; i < copy.length; i++) {
			copy[i] = detachValue(copy[i]);
		}
		return copy;
	}

	private <T> ReplayPlanIteration<T> openReplayPlan(ReplayFactory<T> factory) throws SailException {
		return openReplayPlan(factory, null);
	}

	// Opens a read result, replaying it when LMDB map growth invalidates the snapshot it was opened on.
	private <T> ReplayPlanIteration<T> openReplayPlan(ReplayFactory<T> factory, OperationReadAttempt requestedAttempt)
			throws SailException {
		// The operation attempt is the requested one, the parent scope's, or a new one when no
		// transaction or a non-snapshot transaction is running. Only a newly created attempt is
		// owned here; ownership passes to the returned plan, and the finally block closes the
		// attempt if the method throws.
		OperationReadAttempt operationAttempt = requestedAttempt;
		boolean ownsOperationAttempt = false;
		if (operationAttempt == null) {
			ReadExposureScope parent = activeReadExposureScope.get();
			if (parent != null) {
				operationAttempt = parent.operationAttempt;
			} else if (!isActive() || !isTransactionSnapshot()) {
				operationAttempt = createOperationReadAttempt(
						isActive() ? getTransactionIsolation() : lmdbStore.getDefaultIsolationLevel());
				ownsOperationAttempt = operationAttempt != null;
			}
		}
		try {
			for (int attempts = 0;;) {
				// Each pass first waits out a requested or running transaction replay.
				prepareForReadAttempt();
				long generation = beginReadCreation();
				// -1 means a replay started in the meantime. An outer open loops back to wait, but
				// a nested open cannot, since its outer read still holds the old snapshot.
				if (generation < 0) {
					if (internalReadScopeDepth.get() > 0) {
						throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
								"LMDB map changed while opening a nested read result; retry its owning read operation");
					}
					continue;
				}
				ReadExposureScope exposure;
				CloseableIteration<? extends T> delegate;
				Throwable failure;
				try {
					exposure = beginReadExposureScope(null, operationAttempt);
					delegate = null;
					failure = null;
				} catch (RuntimeException | Error setupFailure) {
					// A setup failure undoes the read creation count before rethrowing.
					endReadCreation();
					throw setupFailure;
				}
				try {
					delegate = factory.open();
				} catch (RuntimeException | Error openFailure) {
					// Open and validation failures are kept for the decision below instead of
					// propagating.
					failure = openFailure;
				}
				if (failure == null) {
					try {
						exposure.ensureNativeSnapshotsValid();
					} catch (SailException invalidated) {
						failure = invalidated;
					}
				}
				boolean retry = false;
				boolean transactionReplay = false;
				LmdbSailStore.MapResizeKind growthKind;
				LmdbSailStore.MapGrowthToken growthToken;
				List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// A transaction-level open with no growth of its own takes the pending
					// transaction growth when one of its views was hit by it.
					if (operationAttempt == null && isActive() && growthToken == null && pendingGrowthToken != null
							&& readViews.stream().anyMatch(pendingGrowthViews::contains)) {
						growthToken = pendingGrowthToken;
						growthKind = pendingGrowthKind;
					}
					boolean snapshotTransaction = operationAttempt == null && isActive() && isTransactionSnapshot();
					// A conflict with a known growth is retried: as a whole-transaction replay
					// when a snapshot transaction is eligible, otherwise as a standalone retry
					// when this attempt may still replay and the attempt count is under the limit.
					// Without a retry, the conflict is thrown below.
					if (isMapResizeConflict(failure) && growthToken != null) {
						if (snapshotTransaction && isReplayEligibleLocked()) {
							replayRequested = true;
							pendingGrowthViews.addAll(readViews);
							pendingGrowthKind = resizeKind(failure);
							pendingGrowthToken = growthToken;
							growthKind = pendingGrowthKind;
							transactionReplay = true;
							retry = true;
						} else if (!snapshotTransaction
								&& (operationAttempt == null
										? isResultReplayAvailableLocked()
										: isOperationReplayAvailableLocked(operationAttempt, growthToken))
								&& attempts < lmdbStore.getReadOnlyReplayMaxRetries()) {
							growthKind = resizeKind(failure);
							if (operationAttempt == null) {
								pendingGrowthToken = growthToken;
								pendingGrowthKind = growthKind;
							} else {
								operationAttempt.growthToken = growthToken;
								operationAttempt.growthKind = growthKind;
							}
							retry = true;
						}
					} else if (failure == null && operationAttempt == null && replayRequested
							&& isReplayEligibleLocked()) {
						// A successful open while a transaction replay is pending is redone under
						// the new snapshot.
						growthToken = pendingGrowthToken;
						growthKind = pendingGrowthKind;
						transactionReplay = true;
						retry = true;
					} else if (failure == null && growthToken != null) {
						if (snapshotTransaction && isReplayEligibleLocked()) {
							pendingGrowthViews.addAll(readViews);
							pendingGrowthToken = growthToken;
							pendingGrowthKind = growthKind;
							replayRequested = true;
							transactionReplay = true;
							retry = true;
						} else if (!snapshotTransaction
								&& (operationAttempt == null
										? isResultReplayAvailableLocked()
										: isOperationReplayAvailableLocked(operationAttempt, growthToken))
								&& attempts < lmdbStore.getReadOnlyReplayMaxRetries()) {
							if (operationAttempt == null) {
								pendingGrowthToken = growthToken;
								pendingGrowthKind = growthKind;
							} else {
								operationAttempt.growthToken = growthToken;
								operationAttempt.growthKind = growthKind;
							}
							retry = true;
						} else {
							failure = new LmdbSailStore.MapResizeConflictException(growthKind,
									"LMDB read result cannot be replayed after its snapshot was invalidated");
						}
					}
					if (!retry && failure == null) {
						// A growth that has already ended no longer concerns this attempt.
						if (operationAttempt != null && operationAttempt.growthToken != null
								&& !lmdbStore.getBackingStore().isGrowthActive(operationAttempt.growthToken)) {
							operationAttempt.clearGrowth(operationAttempt.growthToken);
						}
						ReplayPlanIteration<T> plan = new ReplayPlanIteration<>(delegate, factory, generation,
								readViews, operationAttempt, ownsOperationAttempt, exposure.admissionAttempt,
								exposure.valueScope);
						// The plan is tracked until it is registered or closed, so growth arriving
						// in between can reach it.
						openReplayPlans.add(plan);
						try {
							endReadExposureScope(exposure);
						} finally {
							endReadCreation();
						}
						ownsOperationAttempt = false;
						return plan;
					}
					try {
						endReadExposureScope(exposure);
					} finally {
						endReadCreation();
					}
				}
				// The discarded delegate is closed. When retrying, a close that fails with this
				// replay's own safepoint conflict is expected; any other close failure stops the
				// retry and becomes or joins the failure.
				if (delegate != null) {
					try {
						delegate.close();
					} catch (RuntimeException | Error cleanup) {
						if (!retry || !(cleanup instanceof RuntimeException) || !isAcceptedReplayClose(cleanup,
								exposure.admissionAttempt, growthToken)) {
							retry = false;
							if (failure == null) {
								failure = cleanup;
							} else if (cleanup != failure) {
								failure.addSuppressed(cleanup);
							}
						}
					}
				}
				// The failure is rethrown with its own type; only a checked throwable is wrapped.
				if (!retry) {
					if (failure instanceof SailException sailFailure) {
						throw sailFailure;
					}
					if (failure instanceof RuntimeException runtimeFailure) {
						throw runtimeFailure;
					}
					if (failure instanceof Error error) {
						throw error;
					}
					throw new SailException("Unable to open an LMDB read result", failure);
				}
				// Only the owner of the outermost read can restart, so a nested open fails and
				// lets that owner retry.
				if (internalReadScopeDepth.get() > 0) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB map changed while opening a read result; retry its owning read operation");
				}
				// The attempt's views are abandoned before retiring.
				for (LmdbSailStore.ReadViewLease readView : readViews) {
					readView.abandonUnobserved();
				}
				// A transaction replay is carried out by retirePendingReplayIfIdle. A standalone
				// retry retires its own snapshots and epoch, waits for the growth to end and
				// clears it.
				if (transactionReplay) {
					retirePendingReplayIfIdle();
				} else {
					retireSharedSnapshotsAfterReplay();
					lmdbStore.getBackingStore().retireReservedEpoch(
							operationAttempt == null ? readAttemptLease : operationAttempt.lease,
							newIdentitySet(readViews));
					awaitGrowthEnd(growthToken);
					clearCompletedGrowth(growthToken);
					if (operationAttempt != null) {
						operationAttempt.clearGrowth(growthToken);
					}
				}
				attempts++;
				// With a limit of 3, the fourth retry throws. Passes that looped back because a
				// replay was pending do not count.
				if (attempts > lmdbStore.getReadOnlyReplayMaxRetries()) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB read result exceeded its map-growth replay limit");
				}
			}
		} finally {
			if (ownsOperationAttempt) {
				closeOperationReadAttempt(operationAttempt);
			}
		}
	}

	private long currentReadAttemptGeneration() {
		// Read under the lock because retirePendingReplayIfIdle and startTransactionInternal
		// change it under the same lock.
		synchronized (readAttemptLock) {
			return readAttemptGeneration;
		}
	}

	private long beginReadCreation() throws SailException {
		// Counts a read creation and registers the thread, returning the generation it runs
		// against, or -1 while a transaction replay is requested or running. Fails when the
		// transaction attempt is finished but still active.
		synchronized (readAttemptLock) {
			if (transactionFinished && isActive()) {
				throw new SailException("The LMDB connection is closed");
			}
			if (replayRequested || replayInProgress) {
				return -1;
			}
			beginReadThread();
			activeReadCreations++;
			return readAttemptGeneration;
		}
	}

	private void endReadCreation() {
		synchronized (readAttemptLock) {
			// Going below zero means unbalanced calls. Waiters are woken because cleanup and
			// finishReadAttempt wait for this count to drop.
			if (--activeReadCreations < 0) {
				throw new IllegalStateException("LMDB read-creation scope released more than once");
			}
			endReadThread();
			readAttemptLock.notifyAll();
		}
	}

	private void beginReadThread() {
		// The caller holds readAttemptLock. The outermost begin links the thread's registration at
		// the list head and captures the cancellation generation; a nested begin fails if a
		// cancellation happened since then.
		assert Thread.holdsLock(readAttemptLock);
		if (!isOpen()) {
			throw new SailException("The LMDB connection is closed");
		}
		var registration = readThreadRegistration.get();
		if (registration.depth == 0) {
			registration.cancellationGeneration = readCancellationGeneration;
			registration.interruptedByConnection = false;
			registration.thread = Thread.currentThread();
			registration.next = firstActiveReadThread;
			if (firstActiveReadThread != null) {
				firstActiveReadThread.previous = registration;
			}
			firstActiveReadThread = registration;
		} else if (registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
		registration.depth++;
	}

	private void endReadThread() {
		// Only the outermost end unlinks the registration and clears its links, so the reused
		// object holds no references between reads.
		assert Thread.holdsLock(readAttemptLock);
		var registration = readThreadRegistration.get();
		if (--registration.depth == 0) {
			registration.interruptedByConnection = false;
			if (registration.previous == null) {
				firstActiveReadThread = registration.next;
			} else {
				registration.previous.next = registration.next;
			}
			if (registration.next != null) {
				registration.next.previous = registration.previous;
			}
			registration.thread = null;
			registration.previous = null;
			registration.next = null;
		}
	}

	protected void onShutdownRequested() {
		// Cancels reads and wakes every waiter, so blocked reads can see the cancellation.
		synchronized (readAttemptLock) {
			cancelActiveReads();
			readAttemptLock.notifyAll();
		}
	}

	/**
	 * Advances the cancellation generation, cancels a replay cleanup that has not started yet and interrupts every
	 * other thread registered as an active reader.
	 */
	private void cancelActiveReads() {
		assert Thread.holdsLock(readAttemptLock);
		readCancellationGeneration++;
		// A cleanup task that has already started is left to finish; an unstarted one is cancelled
		// and forgotten.
		if (replayCleanup != null && !replayCleanup.started) {
			replayCleanup.cancelled = true;
			if (replayCleanup.future != null) {
				replayCleanup.future.cancel(false);
			}
			replayCleanup = null;
		}
		for (ReadThreadRegistration registration = firstActiveReadThread; registration != null; registration = registration.next) {
			Thread thread = registration.thread;
			// The calling thread is not interrupted. interruptedByConnection is set only when the
			// interrupt is new, so an interrupt the thread already had is not claimed as the
			// connection's.
			if (thread != Thread.currentThread()) {
				if (!thread.isInterrupted()) {
					registration.interruptedByConnection = true;
				}
				thread.interrupt();
			}
		}
	}

	private List<CloseableIteration<?>> endReadOperation() {
		// Locked wrapper around endReadOperationLocked.
		synchronized (readAttemptLock) {
			return endReadOperationLocked();
		}
	}

	/**
	 * Ends one read operation and hands back the delegate closes that were deferred while read operations were active.
	 */
	private List<CloseableIteration<?>> endReadOperationLocked() {
		assert Thread.holdsLock(readAttemptLock);
		active:
		{
			// Underflow means the scope was ended more than once.
			if (--activeReadOperations >= 0) {
				break active;
			}
			throw new IllegalStateException("LMDB read-operation scope released more than once");
		}
		endReadThread();
		// Deferred closes are handed out only when the last read operation ends; the caller closes
		// them outside the lock.
		List<CloseableIteration<?>> deferred = activeReadOperations == 0 && !pendingDelegateCloses.isEmpty()
				? List.copyOf(pendingDelegateCloses) : List.of();
		if (!deferred.isEmpty()) {
			pendingDelegateCloses.clear();
		}
		readAttemptLock.notifyAll();
		return deferred;
	}

	/**
	 * Closes the delegate right away when no read operation is active, otherwise defers the close until the last
	 * active read operation ends.
	 */
	private void closeDelegateWhenIdle(CloseableIteration<?> delegate) {
		if (delegate == null) {
			return;
		}
		CloseableIteration<?> tracked;
		boolean closeNow;
		synchronized (readAttemptLock) {
			// The count stays raised until the wrapper actually closes, now or later, so cleanup
			// and finishReadAttempt wait for pending closes.
			activeDelegateCloses++;
			tracked = new IterationWrapper<Object>(delegate) {
				@Override
				protected void handleClose() {
					try {
						super.handleClose();
					} finally {
						synchronized (readAttemptLock) {
							activeDelegateCloses--;
							readAttemptLock.notifyAll();
						}
					}
				}
			};
			closeNow = activeReadOperations == 0;
			if (!closeNow) {
				pendingDelegateCloses.add(tracked);
			}
		}
		if (closeNow) {
			tracked.close();
		}
	}

	/**
	 * Closes every delegate and returns the combined failure.
	 */
	private static Throwable closeDeferredDelegates(List<CloseableIteration<?>> delegates, Throwable failure) {
		return closeDeferredDelegatesWithOutcome(delegates, failure).failure();
	}

	/**
	 * failed tells a close failure apart from a failure that was passed in, so that only close
	 * failures cancel a retry.
	 */
	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	private static DeferredCloseOutcome closeDeferredDelegatesWithOutcome(List<CloseableIteration<?>> delegates,
			Throwable failure) {
		// An empty list with no failure returns a shared instance. Each close runs even if an
		// earlier one failed, and the first failure becomes primary unless one was given.
		if (delegates.isEmpty() && failure == null) {
			return DeferredCloseOutcome.CLEAN;
		}
		boolean failed = false;
		for (CloseableIteration<?> delegate : delegates) {
			try {
				delegate.close();
			} catch (RuntimeException | Error cleanup) {
				failed = true;
				if (failure == null) {
					failure = cleanup;
				} else if (cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		return new DeferredCloseOutcome(failure, failed);
	}

	/**
	 * Returns the kind of the first conflict in the cause chain, otherwise the pending growth
	 * kind.
	 */
	private LmdbSailStore.MapResizeKind resizeKind(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof LmdbSailStore.MapResizeConflictException conflict) {
				return conflict.kind();
			}
		}
		return pendingGrowthKind;
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt) {
		// The value scope comes from the observing result, then the operation attempt, then the
		// parent scope, then the connection.
		ReadExposureScope parent = activeReadExposureScope.get();
		ValueResolutionScope captured = observationOwner != null ? observationOwner.valueScope
				: operationAttempt != null ? operationAttempt.valueScope
				: parent != null ? parent.valueScope : valueResolutionScope;
		return beginReadExposureScope(observationOwner, operationAttempt, captured, false);
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt, ValueResolutionScope valueScope, boolean workerTask) {
		// A scope with neither owner nor attempt inherits its parent's operation attempt. The
		// admission lease follows the same precedence and falls back to readAttemptLease.
		ReadExposureScope parent = activeReadExposureScope.get();
		if (observationOwner == null && operationAttempt == null && parent != null) {
			operationAttempt = parent.operationAttempt;
		}
		LmdbSailStore.ReadAttemptLease admission = observationOwner != null ? observationOwner.admissionAttempt
				: operationAttempt != null ? operationAttempt.lease
				: parent != null ? parent.admissionAttempt
				: readAttemptLease;
		ReadExposureScope scope = new ReadExposureScope(parent, observationOwner, operationAttempt, admission);
		scope.valueScope = valueScope;
		// Worker tasks activate the value scope with activate, foreground reads with
		// activateForeground.
		scope.valueBinding = valueScope == null ? null
				: workerTask ? valueScope.activate() : valueScope.activateForeground();
		scope.externalValueBinding = QueryExecutionContext.activateExternalValueInitializer(LmdbStoreConnection::protectValueTree);
		// The scope is installed before registering, so its own undo below can tell whether it is
		// still current.
		activeReadExposureScope.set(scope);
		try {
			synchronized (readAttemptLock) {
				activeReadExposureScopes.add(scope);
			}
			if (observationOwner != null) {
				// A result's known views are captured first, so growth already aimed at them is
				// inherited.
				scope.captureAll(observationOwner.readViews());
			}
			scope.readResourceBinding = lmdbStore.getBackingStore().enterReadResourceContext(scope::readViews);
			// The scope is both the safepoint check, via run, and the supplier of worker scopes,
			// via get.
			scope.replaySafepoint =
					QueryExecutionContext.activateReplaySafepoint(scope, scope);
			return scope;
		} catch (RuntimeException | Error failure) {
			// Undo the partially opened scope in reverse order and rethrow the original failure.
			if (scope.replaySafepoint != null) {
				try {
					scope.replaySafepoint.close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			if (activeReadExposureScope.get() == scope) {
				if (parent == null) {
					activeReadExposureScope.remove();
				} else {
					activeReadExposureScope.set(parent);
				}
			}
			synchronized (readAttemptLock) {
				activeReadExposureScopes.remove(scope);
			}
			closeResources(failure,
					() -> {
						if (scope.readResourceBinding != null) {
							scope.readResourceBinding.close();
						}
					},
					scope.externalValueBinding::close,
					() -> {
						if (scope.valueBinding != null) {
							scope.valueBinding.close();
						}
					});
			throw failure;
		}
	}

	private OperationReadAttempt createOperationReadAttempt(IsolationLevel isolationLevel) throws SailException {
		// A null isolation level creates no attempt.
		if (isolationLevel == null) {
			return null;
		}
		OperationReadAttempt attempt = new OperationReadAttempt(isolationLevel);
		// During a transaction the attempt is tied to the transaction admission. If registration
		// fails, a value scope the attempt opened is closed.
		try {
			attempt.lease = lmdbStore.getBackingStore()
					.registerOperationReadAttempt(attempt, attempt.observer,
							isActive() ? transactionAdmissionLease : null);
		} catch (RuntimeException | Error failure) {
			if (attempt.ownsValueScope) {
				closeResources(failure, attempt.valueScope::close);
			}
			throw failure;
		}
		synchronized (readAttemptLock) {
			// Tracked so that a new transaction or finishReadAttempt can seal it.
			operationReadAttempts.add(attempt);
		}
		return attempt;
	}

	private OperationReadAttempt currentOrNewOperationReadAttempt() throws SailException {
		ReadExposureScope parent = activeReadExposureScope.get();
		if (parent != null) {
			return parent.operationAttempt;
		}
		if (isActive() && isTransactionSnapshot()) {
			return null;
		}
		return createOperationReadAttempt(
				isActive()
						? getTransactionIsolation()
						: lmdbStore.getDefaultIsolationLevel());
	}

	private void closeOperationReadAttempt(OperationReadAttempt attempt) {
		// Idempotent: the closed flag is set under the lock, so only the first call releases
		// anything. Waiters are woken before the release.
		if (attempt == null) {
			return;
		}
		LmdbSailStore.ReadAttemptLease lease;
		synchronized (readAttemptLock) {
			if (attempt.closed) {
				return;
			}
			attempt.closed = true;
			operationReadAttempts.remove(attempt);
			lease = attempt.lease;
			readAttemptLock.notifyAll();
		}
		// The resources are released outside the connection monitor.
		closeResources(null,
				() -> {
					if (lease != null) {
						lease.close();
					}
				},
				() -> {
					if (lease != null) {
						lease.completeTransaction();
					}
				},
				() -> {
					if (attempt.ownsValueScope) {
						attempt.valueScope.close();
					}
				});
	}

	private void endReadExposureScope(ReadExposureScope scope) {
		// Only the innermost scope may end. The safepoint closes first; then the thread's current
		// scope goes back to the parent and the scope is unregistered before its bindings close.
		if (activeReadExposureScope.get() != scope) {
			throw new IllegalStateException("LMDB read-exposure scopes must close in nesting order");
		}
		Throwable failure = null;
		try {
			if (scope.replaySafepoint != null) {
				scope.replaySafepoint.close();
			}
		} catch (RuntimeException | Error cleanup) {
			failure = cleanup;
		}
		if (scope.parent == null) {
			activeReadExposureScope.remove();
		} else {
			activeReadExposureScope.set(scope.parent);
		}
		synchronized (readAttemptLock) {
			activeReadExposureScopes.remove(scope);
		}
		Runnable closeReadResourceBinding = () -> {
			if (scope.readResourceBinding != null) {
				scope.readResourceBinding.close();
			}
		};
		Runnable closeExternalValueBinding = scope.externalValueBinding::close;
		// When closing the safepoint failed, the remaining bindings are still closed and that failure stays primary.
		Runnable closeValueBinding = () -> {
			if (scope.valueBinding != null) {
				scope.valueBinding.close();
			}
		};
		// Without an earlier failure, a binding close failure is caught and thrown; with one, it
		// is suppressed into that failure.
		if (failure == null) {
			try {
				closeResources(null, closeReadResourceBinding, closeExternalValueBinding,
						closeValueBinding);
			} catch (RuntimeException | Error cleanup) {
				failure = cleanup;
			}
		} else {
			closeResources(failure, closeReadResourceBinding, closeExternalValueBinding,
					closeValueBinding);
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
	}

	private void prepareForReadAttempt() throws SailException {
		prepareForReadAttempt(null);
	}

	/**
	 * Waits until no replay is requested or in progress before a new read attempt may start.
	 */
	private void prepareForReadAttempt(ReplayableIteration<?> existingResult) throws SailException {
		// Results still reading a finished attempt's delegate, results of sealed operation
		// attempts and nested reads do not wait.
		if (isDetachedAttemptResult(existingResult)) {
			return;
		}
		if (existingResult != null && existingResult.operationAttempt != null && existingResult.operationAttempt.sealed) {
			return;
		}
		if (internalReadScopeDepth.get() > 0) {
			return;
		}
		while (true) {
			// Each pass tries to retire pending replays, fails on a recorded replay failure, and
			// returns once no transaction replay is pending; otherwise it waits to be notified.
			retirePendingReplayIfIdle();
			throwReplayFailureIfPresent();
			synchronized (readAttemptLock) {
				if (transactionFinished && isActive()) {
					if (isDetachedAttemptResultLocked(existingResult)) {
						return;
					}
					throw new SailException("The LMDB connection is closed");
				}
				if (!replayRequested && !replayInProgress) {
					return;
				}
				try {
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting to restart an LMDB read attempt", e);
				}
			}
		}
	}

	/**
	 * Growth callback for one operation attempt. Only open views owned by the attempt's lease
	 * count. The growth is accepted only when the attempt is in the store's list, may still
	 * replay, something unexposed actually read an affected view, and acceptGrowth agrees. Returns
	 * true when the growth was accepted and any needed cleanup was submitted.
	 */
	private boolean requestReplayForOperation(OperationReadAttempt operationAttempt,
			LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(operationAttempt.lease))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		var reservedEpoch = lmdbStore.getBackingStore().reservedEpochLease(operationAttempt.lease);
		// When the attempt's reserved epoch is among the affected views, results whose delegate
		// was already closed for replay count as affected too.
		boolean reservedEpochAffected = reservedEpoch != null && affectedViews.contains(reservedEpoch);
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			if (!attempts.contains(operationAttempt.lease) || !isOperationReplayAvailableLocked(operationAttempt, token)) {
				return false;
			}
			// Unexposed scopes of this attempt absorb all affected views before the relevance
			// test.
			for (ReadExposureScope scope : activeReadExposureScopes) {
				if (scope.operationAttempt == operationAttempt && !scope.exposed) {
					scope.readViews.addAll(affectedViews);
				}
			}

			boolean relevant = activeReadExposureScopes.stream()
					.anyMatch(scope -> scope.operationAttempt == operationAttempt && !scope.exposed
							&& !intersecting(scope.readViews(), affectedViews).isEmpty()) ||
					openReplayPlans.stream()
							.anyMatch(plan -> plan.operationAttempt == operationAttempt
									&& !intersecting(plan.readViews, affectedViews).isEmpty()) ||
					replayableIterations.stream()
							.anyMatch(iteration -> iteration.operationAttempt == operationAttempt && !iteration.isClosed()
									&& !iteration.attemptFinished && !iteration.observed
									&& iteration.factory != null
									&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
											|| iteration.growthToken == token)
									&& (!intersecting(iteration.readViews(), affectedViews).isEmpty() ||
											(reservedEpochAffected && iteration.delegate == null)));
			// Nothing relevant, or a refused growth, returns false without flagging anything.
			if (!relevant || !operationAttempt.acceptGrowth(kind, token)) {
				return false;
			}
			// Every unexposed scope, open plan, and unfinished unobserved replayable result of
			// this attempt that touched an affected view is flagged; plans and results are queued
			// for replay.
			for (ReadExposureScope scope : activeReadExposureScopes) {
				if (scope.operationAttempt == operationAttempt && !scope.exposed
						&& !intersecting(scope.readViews(), affectedViews).isEmpty()) {
					scope.requestGrowth(kind, token);
				}
			}
			for (ReplayPlanIteration<?> plan : openReplayPlans) {
				if (plan.operationAttempt == operationAttempt && !intersecting(plan.readViews, affectedViews).isEmpty()) {
					plan.requestGrowth(kind, token);
					pendingPlanReplays.add(plan);
				}
			}
			for (ReplayableIteration<?> iteration : replayableIterations) {
				if (iteration.operationAttempt == operationAttempt && !iteration.isClosed() && !iteration.attemptFinished
						&& !iteration.observed
						&& iteration.factory != null
						&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
								|| iteration.growthToken == token)) {
					Set<LmdbSailStore.ReadViewLease> intersecting =
							intersecting(iteration.readViews(), affectedViews);
					if (reservedEpochAffected && iteration.delegate == null) {
						intersecting.add(reservedEpoch);
					}
					if (!intersecting.isEmpty()) {
						iteration.requestGrowth(kind, token, intersecting);
						pendingResultReplays.add(iteration);
					}
				}
			}
			// Scheduled only when idle; otherwise the last read to finish retires the replay.
			scheduleCleanup = scheduleReplayCleanupIfIdleLocked();
			readAttemptLock.notifyAll();
		}
		return scheduleCleanup == null || submitReplayCleanup(scheduleCleanup);
	}

	/**
	 * Growth callback for the transaction-level attempt. Under snapshot isolation it requests a
	 * whole-transaction replay; otherwise it flags the individual results, plans and scopes that
	 * read an affected view. Returns false when nothing accepted the growth or cleanup submission
	 * was rejected.
	 */
	private boolean requestReplayForMapGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		LmdbSailStore.ReadAttemptLease attempt = readAttemptLease;
		if (attempt == null) {
			return false;
		}
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(attempt))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			// Rechecked under the lock: the lease must still be current and listed by the store,
			// and result replay must still be available.
			if (attempt == null || attempt != readAttemptLease || !attempts.contains(attempt)
					|| !isResultReplayAvailableLocked()) {
				return false;
			}

			boolean transactionSnapshot = isTransactionSnapshot();
			boolean accepted = false;
			// A snapshot transaction that may not replay refuses the growth.
			if (transactionSnapshot && !isReplayEligibleLocked()) {
				return false;
			}
			pendingGrowthToken = token;
			pendingGrowthKind = kind;
			if (transactionSnapshot) {
				pendingGrowthViews.addAll(affectedViews);
				replayRequested = true;
				// Unexposed scopes that read an affected view get the growth, so their next
				// safepoint throws.
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed && exposure.intersects(affectedViews)) {
						exposure.requestGrowth(kind, token);
					}
				}
				accepted = true;
			} else {
				for (ReplayableIteration<?> iteration : replayableIterations) {
					// Results that are finished, observed, without a factory or out of retries are
					// left alone.
					if (!iteration.isClosed() && !iteration.attemptFinished && !iteration.observed
							&& iteration.factory != null
							&& iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()) {
						Set<LmdbSailStore.ReadViewLease> intersecting =
								intersecting(iteration.readViews(), affectedViews);
						if (!intersecting.isEmpty()) {
							iteration.requestGrowth(kind, token, intersecting);
							pendingResultReplays.add(iteration);
							accepted = true;
						}
					}
				}
			}
			if (!transactionSnapshot) {
				for (ReplayPlanIteration<?> plan : openReplayPlans) {
					if (!plan.isClosed() && plan.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& !intersecting(plan.readViews, affectedViews).isEmpty()) {
						plan.requestGrowth(kind, token);
						pendingPlanReplays.add(plan);
						accepted = true;
					}
				}
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed && exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& (exposure.observationOwner == null
									|| (!exposure.observationOwner.attemptFinished
									&& !exposure.observationOwner.observed))
							&& (exposure.observationOwner == null || exposure.observationOwner.replayAttempts
									< lmdbStore.getReadOnlyReplayMaxRetries()) && !intersecting(
									exposure.readViews(),
									affectedViews).isEmpty()) {
						exposure.requestGrowth(kind, token);
						accepted = true;
					}
				}
			}
			if (!accepted) {
				// A refused growth leaves no pending token behind, unless a newer growth has
				// replaced it.
				if (pendingGrowthToken == token) {
					pendingGrowthToken = null;
				}
				return false;
			}
			scheduleCleanup = accepted ? scheduleReplayCleanupIfIdleLocked() : null;
			readAttemptLock.notifyAll();
		}
		if (scheduleCleanup != null && !submitReplayCleanup(scheduleCleanup)) {
			return false;
		}
		return true;
	}

	/**
	 * Creates the replay cleanup when a replay is pending and no read operation, read creation or delegate close is
	 * active; returns null otherwise.
	 */
	private ReplayCleanup scheduleReplayCleanupIfIdleLocked() {
		// A result counts as pending only when it can still replay and is neither being replayed
		// nor failed.
		boolean pendingResult = pendingResultReplays.stream()
				.anyMatch(iteration -> !iteration.isClosed() && !iteration.attemptFinished
						&& !iteration.observed
						&& iteration.factory != null && iteration.growthToken != null
						&& !iteration.replayInProgress && iteration.replayFailure == null);
		// Nothing is scheduled after a recorded failure, without pending work, while reads,
		// creations or delegate closes are active, or when a replay or cleanup is already under
		// way.
		if ((replayFailure != null) || (!replayRequested && !pendingResult) || activeReadOperations != 0
				|| activeReadCreations != 0 || activeDelegateCloses != 0 || replayInProgress || replayCleanup != null) {
			return null;
		}
		replayCleanup = new ReplayCleanup();
		return replayCleanup;
	}

	/**
	 * Hands the retirement of a pending replay to the store's retirement executor. Returns false when the executor
	 * rejected the task and the failure was recorded.
	 */
	private boolean submitReplayCleanup(ReplayCleanup cleanup) {
		try {
			// The task returns without work if it was cancelled or the connection is closed.
			// Otherwise it registers as an active read thread, so finishReadAttempt waits for it,
			// and retires pending replays; a failure is recorded and clears the replay request. It
			// then clears replayCleanup and resubmits itself when more work became pending.
			Future<?> future = lmdbStore.getBackingStore().submitReplayRetirement(() -> {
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
					if (reschedule != null) {
						submitReplayCleanup(reschedule);
					}
				}
			});
			synchronized (readAttemptLock) {
				// The future is stored under the lock; if cancellation raced ahead of the
				// assignment, the future is cancelled here.
				cleanup.future = future;
				if (cleanup.cancelled) {
					future.cancel(false);
				}
			}
			return true;
		} catch (RejectedExecutionException rejected) {
			// A rejection during shutdown records a replay failure so waiting reads fail instead
			// of hanging, unless the cleanup was already cancelled.
			synchronized (readAttemptLock) {
				if (cleanup.cancelled) {
					return true;
				}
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
		// Identity membership: views [a, b, c] against affected {b, d} yield {b}.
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

	/**
	 * A retry without a growth token has nothing to wait for and fails.
	 */
	private void awaitGrowthEnd(LmdbSailStore.MapGrowthToken token) throws SailException {
		if (token == null) {
			throw new SailException("A retried LMDB read has no map-growth generation to await");
		}
		lmdbStore.getBackingStore().awaitGrowthEnd(token);
	}

	private void clearCompletedGrowth(LmdbSailStore.MapGrowthToken token) {
		// Clears the pending transaction growth only when it is this token; waiters are woken
		// either way.
		synchronized (readAttemptLock) {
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
		// Attempt finished but delegate still open: reads continue on that delegate without replay
		// or waiting.
		return iteration != null && iteration.hasFinishedAttemptDelegate();
	}

	private boolean isResultReplayAvailableLocked() {
		// Result replay needs an active, replayable, unfinished, unwritten transaction with an
		// open lease and an isolation that isReplayIsolation accepts.
		return transactionReplayable && !transactionFinished && !transactionWriteAttempted && isActive()
				&& readAttemptLease != null && !readAttemptLease.isClosed()
				&& isReplayIsolation(getTransactionIsolation());
	}

	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt) {
		// Requires an open, unsealed attempt with an open lease, retries left and a replayable
		// isolation.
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
		// Results with an operation attempt use that attempt's availability, all others the
		// transaction's.
		if (iteration != null && iteration.operationAttempt != null) {
			return isOperationReplayAvailableLocked(iteration.operationAttempt, acceptedToken);
		}
		return isResultReplayAvailableLocked();
	}

	private boolean isReplayEligibleLocked() {
		// Eligible only for a snapshot transaction that is replayable, unfinished, unwritten and
		// not yet observed, with an open lease, retries left and a replay isolation, and only when
		// every open unfinished result has a factory to reopen from.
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
			// Waits for another thread's replay to finish first.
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
			// Returns while any read, read creation or delegate close is in flight; the last of
			// them calls back in.
			if (activeReadOperations != 0 || activeReadCreations != 0 || activeDelegateCloses != 0) {
				return;
			}
			transactionReplay = replayRequested;
			// A requested transaction replay that is no longer eligible is dropped, along with its
			// growth views.
			if (transactionReplay) {
				if (!isReplayEligibleLocked()) {
					replayRequested = false;
					pendingGrowthViews.clear();
					return;
				}
			} else {
				// Without a transaction replay, results ready for replay are taken from the queue
				// and marked in progress; if none is ready, dead queue entries are pruned.
				resultReplays = pendingResultReplays.stream()
						.filter(candidate -> !candidate.isClosed()
								&& !candidate.attemptFinished
								&& candidate.growthToken != null
								&& !candidate.observed
								&& !candidate.replayInProgress)
						.toList();
				if (resultReplays.isEmpty()) {
					pendingResultReplays.removeIf(candidate -> candidate.isClosed()
							|| candidate.attemptFinished
							|| candidate.observed
							|| candidate.growthToken == null
							|| candidate.replayFailure != null);
					return;
				}
				beginReadThread();
				pendingResultReplays.removeAll(resultReplays);
				for (ReplayableIteration<?> iteration : resultReplays) {
					iteration.replayInProgress = true;
				}
				growthViews = List.of();
				openIterations = List.of();
			}
			if (transactionReplay) {
				// A transaction replay registers the thread, bumps replayAttempts and the
				// generation, and snapshots the growth views, the open results and the token. For
				// example, generation 7 becomes 8, so each open result reopens on its next read.
				beginReadThread();
				replayInProgress = true;
				replayAttempts++;
				readAttemptGeneration += 1L;
				growthViews = List.copyOf(pendingGrowthViews);
				openIterations = replayableIterations.stream()
						.filter(candidate -> !candidate.isClosed() && !candidate.attemptFinished)
						.toList();
				growthToken = pendingGrowthToken;
			}
		}
		// Result replays end by unregistering the thread and scheduling more cleanup when needed.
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
			// The views to abandon are the growth views plus every open result's views. Delegates
			// close, the transaction read view and value readers retire, branches and shared
			// snapshots are retired and the reserved epoch released; only after the growth ends
			// are the branches restarted on a fresh snapshot.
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
			replayTransactionStart = true;
			try {
				startBranchesForReadReplay();
			} finally {
				replayTransactionStart = false;
			}
		} catch (Throwable failure) {
			// On failure the delegates and the read view are still dropped, and the failure is
			// recorded so later reads rethrow it.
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
			// Always clears the replay flags and wakes waiters.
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
		// Each result is replayed on its own. Token and views are read under the lock; then its
		// views are abandoned, its delegate closed, readers and snapshots retired and its epoch
		// released before waiting for the growth to end. A runtime failure is stored on the result
		// and rethrown on its next read; an Error is stored and propagates.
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
					// The growth is cleared only if no newer token arrived in the meantime.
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

	private void retireSharedSnapshotsAfterReplay() throws SailException {
		// Both sources are retired even if the first fails; the first failure is thrown with the
		// second suppressed.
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
		// Same two-source pattern, retiring snapshots while keeping those still borrowed.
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
		// Only checked while a transaction is active.
		if (isActive()) {
			throwReplayFailureIfPresent();
		}
	}

	private void throwReplayFailureIfPresent() throws SailException {
		Throwable failure = replayFailure;
		if (failure == null) {
			return;
		}
		// Sail exceptions are rethrown as they are; anything else is wrapped.
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		throw new SailException("Unable to recreate an LMDB read attempt", failure);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		return executeTrackedRead(operation, null);
	}

	/**
	 * Runs one read operation as a tracked read attempt and retries it when map growth invalidated
	 * what it read; observationOwner is the result being read, or null for a standalone operation.
	 */
	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> op,
			ReplayableIteration<?> observationOwner) throws SailException {
		if (internalReadScopeDepth.get() > 0) {
			throwIfReadScopeRequestedReplay();
			return op.execute();
		}
		// A result that was already observed, read outside any scope, takes the simpler observed
		// path without replay.
		if (observationOwner != null && observationOwner.observed && activeReadExposureScope.get() == null) {
			return executeObservedRead(op, observationOwner);
		}
		ReadExposureScope parent = activeReadExposureScope.get();
		OperationReadAttempt operationAttempt = observationOwner == null
				? currentOrNewOperationReadAttempt()
				: observationOwner.operationAttempt;
		// Only an attempt freshly created outside any scope for a standalone read is owned here
		// and closed at the end.
		boolean ownsOperationAttempt = observationOwner == null && parent == null && operationAttempt != null;
		try {
			int retries = 0;
			// each pass is one read attempt; map growth during the read sends it round again
			while (true) {
				throwIfCancelled(observationOwner);
				// Computed before waiting, so a detached result does not wait for its own replay,
				// then rechecked under the lock.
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
					// A pending replay sends the pass back to wait.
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
					// A scope failure ends the read operation again and closes any delegates that
					// ending released.
					closeResources(failure, endReadOperation().stream()
							.map(delegate -> (Runnable) delegate::close)
							.toArray(Runnable[]::new));
					throw failure;
				}
				int oldDepth = internalReadScopeDepth.get();
				// Raised while the operation runs, so reads nested in it run inside this attempt.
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
					// A read with no growth of its own inherits its operation attempt's growth, or
					// the pending transaction growth in a snapshot transaction.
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
					// A conflict whose chain carries suppressed failures does not count as a
					// conflict here and is not retried.
					boolean conflict = isMapResizeConflict(failure);
					boolean retryableOutcome = failure == null || conflict;
					// Checked in order: a snapshot transaction read requests a transaction replay;
					// a result being read queues its own replay over the views it shares with this
					// read, or all of them; a standalone read retries directly; a clean read while
					// a transaction replay is pending retries; any other success is exposed.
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
						// Once exposed, later growth no longer affects the scope. The read marks
						// the transaction observed, the result observed or the attempt sealed, so
						// none of them is replayed afterwards.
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
					// A scope close failure cancels the retry and becomes or joins the failure.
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
					// The last read to end retires pending replays below.
					retirePending = activeReadOperations == 0 && (replayRequested || !pendingResultReplays.isEmpty());
				}
				DeferredCloseOutcome closedDelegates = closeDeferredDelegatesWithOutcome(deferredCloses, failure);
				failure = closedDelegates.failure();
				// A deferred close failure cancels the retry.
				retry &= !closedDelegates.failed();
				if (retry) {
					// A standalone retry retires its own snapshots and epoch and waits for the
					// growth. Transaction and result replays are retired through
					// retirePendingReplayIfIdle, and a result also waits for its own replay to
					// finish.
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
					retries++;
					// With a limit of 2, the third retry throws.
					if (retries > lmdbStore.getReadOnlyReplayMaxRetries()) {
						throw new LmdbSailStore.MapResizeConflictException(growthKind,
								"LMDB read operation exceeded its map-growth replay limit");
					}
					continue;
				}
				if (retirePending) {
					// Cleanup failures join the read's failure rather than replace it.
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

	/**
	 * Safepoint check that does nothing, used for observed reads, which are no longer replayed.
	 */
	private static final Runnable NO_REPLAY_CHECKPOINT = () -> {
	};

	/**
	 * Reads a result that was already observed, without replay. It runs against the result's own
	 * views, value scope and admission, checks lifecycle cancellation and snapshot validity after
	 * the operation, and treats any failure as final.
	 */
	private <T> T executeObservedRead(AbstractSailConnection.ReadOperation<T> op, ReplayableIteration<?> owner)
			throws SailException {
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
			// Worker tasks dispatched from here get a captured scope built by observedWorkerScope.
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
			QueryExecutionContext.Activation closeWorkerAdmission = workerAdmission;
			QueryExecutionContext.Activation closeExternalValueBinding = externalValueBinding;
			SailClosable closeValueBinding = valueBinding;
			SailClosable closeReadResourceBinding = readResourceBinding;
			try {
				// Bindings close in reverse order of opening; a close failure becomes the failure
				// only if there was none.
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

	private QueryExecutionContext.WorkerScope observedWorkerScope(ReplayableIteration<?> owner) {
		// No admission means no worker scope. The preferred view is the store's current one, or
		// the result's only view when it has exactly one.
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
		// Waits while the result's replay is in progress or its growth is pending, unless the
		// result is detached or its attempt sealed.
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
		// Fails when a cancellation happened during this thread's read, then runs the replay
		// safepoint of the current context.
		ReadThreadRegistration registration = readThreadRegistration.get();
		if (registration.depth > 0 && registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
		QueryExecutionContext.checkpointReplaySafepoint();
	}

	static boolean isMapResizeConflict(Throwable failure) {
		// Walks the cause chain: a conflict wrapped once is found, but a link carrying a
		// suppressed exception ends the search with false, even when its cause is a conflict.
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
		// Only a replay safepoint failure that is a plain conflict qualifies, and it must belong
		// to the given lease and growth episode.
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

	private boolean isReplayIsolation(IsolationLevel isolationLevel) {
		// Only these four levels replay; NONE and READ_UNCOMMITTED return false.
		return IsolationLevels.READ_COMMITTED.equals(isolationLevel)
				|| IsolationLevels.SNAPSHOT_READ.equals(isolationLevel)
				|| IsolationLevels.SNAPSHOT.equals(isolationLevel)
				|| IsolationLevels.SERIALIZABLE.equals(isolationLevel);
	}

	private boolean isTransactionSnapshot() {
		// A null isolation counts as non-snapshot.
		IsolationLevel isolationLevel = getTransactionIsolation();
		return isolationLevel != null && isolationLevel.isCompatibleWith(IsolationLevels.SNAPSHOT);
	}

	private void verifyMutationAdmission() {
		// Runs the store's writer check, then refuses a prepared transaction.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		verifyNotPrepared();
	}

	boolean notifiesStatementListeners() {
		return hasConnectionListeners();
	}

	private void markStatementWriteAttempted() {
		// Also tells the store the isolation of the write, or null outside a transaction.
		markTransactionWriteAttempted();
		lmdbStore.getBackingStore()
				.noteStatementWriteAttempt(isActive() ? getTransactionIsolation() : null);
	}

	private void markTransactionWriteAttempted() {
		// Admission is checked first. With the cleanup gate, a connection that is not yet a
		// cleanup producer is admitted under the gate; it may wait only while it holds no read
		// state: not observed, no active reads or creations, no operation attempts, no tracked
		// results and no transaction read view. The lease is marked with write intent, and the
		// flag is set last.
		verifyMutationAdmission();
		LmdbSailStore backing = lmdbStore.getBackingStore();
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
			Thread.currentThread().interrupt();
			throw new InterruptedSailException(
					"Interrupted while coordinating cleanup admission with a new read", interrupted);
		}
	}

	private void finishReadAttempt() throws SailException {
		// The interrupt flag is cleared first so the waits below are not cut short, and it is
		// restored at the end. Results of this generation are marked finished, attempts of this
		// transaction sealed, and the method waits until no replay, cleanup, read, creation,
		// delegate close or read thread remains; a closed connection or an interrupt cancels
		// active reads first.
		boolean interrupted = Thread.interrupted();
		synchronized (readAttemptLock) {
			for (ReplayableIteration<?> iteration : replayableIterations) {
				iteration.markAttemptFinished(readAttemptGeneration);
			}
			for (OperationReadAttempt operationAttempt : operationReadAttempts) {
				if (operationAttempt.transactionAdmission == transactionAdmissionLease) {
					operationAttempt.sealed = true;
				}
			}
			transactionFinished = true;
			replayRequested = false;
			pendingGrowthViews.clear();
			if (!isOpen() || interrupted) {
				cancelActiveReads();
			}
			readAttemptLock.notifyAll();
			while (replayInProgress || replayCleanup != null || activeReadOperations > 0
					|| activeReadCreations > 0 || activeDelegateCloses > 0 || firstActiveReadThread != null) {
				try {
					// An interrupt during the wait cancels active reads and keeps waiting.
					readAttemptLock.wait();
				} catch (InterruptedException e) {
					cancelActiveReads();
					interrupted = true;
				}
			}
		}
		try {
			// The lease and value scope close only after every read has drained.
			closeResources(null, this::closeReadAttemptLease, this::closeValueResolutionScope);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void closeResources(Throwable primary, Runnable... resources) {
		// Runs every resource in order. With a primary failure, later failures are suppressed into
		// it and nothing is thrown, so the caller rethrows the primary; without one, the first
		// failure is thrown with the rest suppressed. The cast is safe because only runtime
		// exceptions and errors are caught.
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
		// The field is cleared before closing, so a second call finds nothing to close.
		ValueResolutionScope scope = valueResolutionScope;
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

	/**
	 * The cleanup generation is the transaction admission lease, or null outside a transaction.
	 */
	LmdbSailStore.ReadAttemptLease valueCleanupGeneration() {
		return transactionAdmissionLease;
	}

	private void completeTransactionAdmission() {
		// Clears the write attempt and the admission lease, completes the lease's transaction and
		// tells the store this producer is done; the store is told even when the lease was null.
		writeAttempt = null;
		LmdbSailStore.ReadAttemptLease admission = transactionAdmissionLease;
		transactionAdmissionLease = null;
		if (admission != null) {
			admission.completeTransaction();
		}
		lmdbStore.getBackingStore().completeValueCleanupProducer(this, admission);
	}

	/**
	 * Read attempt for a standalone operation or for a read at a non-snapshot level, with its own
	 * lease, growth observer and retry budget; it is sealed once its result is exposed or when a
	 * transaction starts or finishes.
	 */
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
			this.transactionAdmission = isActive() ? transactionAdmissionLease : null;
			// Outside a transaction the attempt opens and owns a value scope; inside one it shares
			// the transaction's.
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
			// Each distinct growth token counts once: with a limit of 2, tokens A, A, B are
			// accepted and C is refused. Closed or sealed attempts refuse all growth.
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

		private void clearGrowth(LmdbSailStore.MapGrowthToken token) {
			// Cleared only for the given token, so a newer growth stays.
			if (growthToken == token) {
				growthToken = null;
				growthKind = null;
			}
		}
	}

	/**
	 * One tracked read in progress on one thread: it holds the views it touched, the growth
	 * requested against them and the bindings it installed. As a Runnable it is the replay
	 * safepoint check; as a Supplier it builds the captured context for worker tasks.
	 */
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
			// Captures the thread's cancellation generation, so workers created from this scope
			// can tell whether the read was cancelled.
			this.cancellationGeneration = readThreadRegistration.get().cancellationGeneration;
		}

		@Override
		public void run() {
			throwIfGrowthRequested();
		}

		@Override
		public QueryExecutionContext.WorkerScope get() {
			// The store's current view, when there is one, is captured first; otherwise a single
			// captured view is preferred. Without an admission no worker scope is given.
			LmdbSailStore.ReadViewLease preferred = lmdbStore.getBackingStore().currentReadViewLease();
			if (preferred != null) {
				capture(preferred);
			}
			List<LmdbSailStore.ReadViewLease> captured = readViews();
			if (preferred == null && captured.size() == 1) {
				preferred = captured.get(0);
			}
			if (admissionAttempt == null) {
				return null;
			}
			return new CapturedReadContext(observationOwner, operationAttempt, admissionAttempt,
					admissionAttempt.generation(), captured, preferred, valueScope, cancellationGeneration);
		}

		private void capture(LmdbSailStore.ReadViewLease readView) {
			// Adds the view to this scope and to every ancestor. Each scope then inherits a growth
			// still active for that view from its operation attempt, its observing result, its
			// parent or the pending transaction growth, in that order.
			if (readView == null) {
				return;
			}
			synchronized (readAttemptLock) {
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
			// The caller holds readAttemptLock. Exposed scopes ignore growth, and a new token
			// counts as one more replay attempt.
			assert Thread.holdsLock(readAttemptLock);
			if (exposed) {
				return;
			}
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
			// Checks lifecycle cancellation, then every captured view.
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
			// Volatile fast path; the lock is taken only when a token is set, and exposed scopes
			// never throw.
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

	/**
	 * Snapshot of a read's admission, generation, views and cancellation state handed to worker
	 * threads, so a worker runs inside the same read attempt and can detect when that attempt
	 * ended or was cancelled.
	 */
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
			Object owner = cancellationOwner();
			if (owner != null) {
				throw new ReadOperationClosedException(owner);
			}
			if (operationAttempt != null && operationAttempt.closed) {
				throw new SailException("The dispatched LMDB read operation has already finished");
			}
			if (admission == null || admission.generation() != generation
					|| views.isEmpty() && admission.isClosed()
					|| observationOwner != null && (observationOwner.generation != observationGeneration
							|| observationOwner.admissionAttempt != admission)) {
				throw new SailConflictException("The dispatched LMDB read attempt has already finished; retry the read");
			}
		}

		private Object cancellationOwner() {
			// Owner order: the observed result, then the lifecycle signal, then the connection
			// when its cancellation generation moved.
			if (observationOwner != null && (observationOwner.workerAdmissionClosed
					|| observationOwner.cancellationRequested)) {
				return observationOwner;
			}
			if (lifecycleCancellation.isCancelled()) {
				return lifecycleCancellation;
			}
			return cancellationGeneration != readCancellationGeneration ? LmdbStoreConnection.this : null;
		}

		@Override
		public boolean ownsCancellation(Object owner) {
			return owner != null && (owner == observationOwner || owner == lifecycleCancellation
					|| owner == LmdbStoreConnection.this);
		}

		@Override
		public Object consumeInterruptionOwner() {
			// Claims a pending connection interrupt once and clears it.
			ReadThreadRegistration registration = readThreadRegistration.get();
			if (registration.depth > 0 && registration.interruptedByConnection) {
				registration.interruptedByConnection = false;
				return LmdbStoreConnection.this;
			}
			return null;
		}

		@Override
		public QueryExecutionContext.Activation activate() {
			// Checked again under the lock before the worker counts as a read operation. The
			// worker then enters the captured views, opens a worker exposure scope on the captured
			// admission and raises the nesting depth; a failure undoes these in reverse and ends
			// the read operation.
			checkActive();
			synchronized (readAttemptLock) {
				if (observationOwner != null && observationOwner.isClosed()) {
					throw new ReadOperationClosedException(observationOwner);
				}
				if (operationAttempt != null && operationAttempt.closed) {
					throw new SailException("The dispatched LMDB read operation has already finished");
				}
				checkActive();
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
			// The returned activation ends the scope, restores the depth, closes the view binding,
			// ends the read operation and closes deferred delegates, then retires replays when
			// this was the last read; failures are collected and the first one is thrown.
			return () -> {
				Throwable failure = null;
				try {
					endReadExposureScope(installedExposure);
				} catch (RuntimeException | Error cleanup) {
					failure = cleanup;
				} finally {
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
					deferredCloses = LmdbStoreConnection.this.endReadOperationLocked();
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
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				if (failure instanceof Error error) {
					throw error;
				}
			};
		}
	}

	/**
	 * Read result from one openReplayPlan call, keeping its factory, generation and views until
	 * registerIteration turns it into a replayable result.
	 */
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
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.ownsOperationAttempt = ownsOperationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		private OperationReadAttempt transferOperationAttempt() {
			// Hands the attempt to the registered result, so closing this plan later does not
			// close it.
			ownsOperationAttempt = false;
			return operationAttempt;
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			// A new token counts as one more replay attempt.
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
		}

		@Override
		protected void handleClose() {
			// Unregistered first; the attempt is closed even if the delegate close fails.
			synchronized (readAttemptLock) {
				openReplayPlans.remove(this);
				pendingPlanReplays.remove(this);
				readAttemptLock.notifyAll();
			}
			try {
				super.handleClose();
			} finally {
				if (ownsOperationAttempt) {
					closeOperationReadAttempt(operationAttempt);
					ownsOperationAttempt = false;
				}
			}
		}
	}

	/**
	 * Result handed to callers. Reads go through executeTrackedRead, and when the delegate belongs
	 * to an earlier generation it is reopened from the factory before reading.
	 */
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

		private void requestGrowth(LmdbSailStore.MapResizeKind kind,
				LmdbSailStore.MapGrowthToken token,
				Set<LmdbSailStore.ReadViewLease> views) {
			// A finished attempt no longer takes growth; a new token counts once, and the views
			// accumulate.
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
			// Exhaustion closes the result. A read failure closes it too and is wrapped in
			// QueryEvaluationException for query results.
			if (isClosed()) {
				return false;
			}
			try {
				boolean hasNext = trackedCall(() -> currentDelegate().hasNext());
				if (!hasNext) {
					close();
				}
				return hasNext;
			} catch (SailException failure) {
				closeResources(failure, this::close);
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
				// Raw values are protected as rows leave, unless a repository wrapper that is
				// pulling this source does it itself.
				return trackedCall(() -> {
					T row = currentDelegate().next();
					WeakReference<RepositoryValueIteration<?>> owner = repositoryExposure;
					RepositoryValueIteration<?> exposure = owner == null ? null : owner.get();
					if (rawExtractor != null && (exposure == null || !exposure.isPullingSource())) {
						rawExtractor.extract(row, LmdbStoreConnection::protectValueTree);
					}
					return row;
				});
			} catch (NoSuchElementException failure) {
				// A NoSuchElementException closes the result before propagating.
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

		private <R> R trackedCall(AbstractSailConnection.ReadOperation<R> operation) throws SailException {
			// Records the calling thread so requestCancellation can interrupt it. When the
			// outermost call ends, an interrupt delivered by cancellation is cleared.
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
							Thread.interrupted();
						}
					}
				}
			}
		}

		@Override
		public boolean requestCancellation() {
			// A closed result refuses. Otherwise the flag is set, the attempt's own lease
			// cancelled, the cancellation forwarded and the reading thread interrupted at most
			// once.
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

		private void markAttemptFinished(long finishedGeneration) {
			// Only the attempt that opened the current delegate is marked; a delegate replaced
			// after that stays live.
			if (attemptGeneration == finishedGeneration) {
				attemptFinished = true;
			}
		}

		private CloseableIteration<? extends T> currentDelegate() throws SailException {
			// A recorded replay failure is rethrown. A detached delegate is used as is; otherwise
			// the delegate is reused while its generation is current, and a missing or older one
			// is reopened, except for sealed attempts and results without a factory, which fail.
			// The plan's ownership moves to this result.
			if (replayFailure != null) {
				if (replayFailure instanceof SailException sailFailure) {
					throw sailFailure;
				}
				throw new SailException("Unable to replay an LMDB read result", replayFailure);
			}
			// Results with an operation attempt compare against their own generation, so they are
			// reopened only when their delegate was closed.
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
			synchronized (readAttemptLock) {
				openReplayPlans.remove(replacement);
				pendingPlanReplays.remove(replacement);
			}
			// If the result was closed during the reopen, the new delegate is dropped.
			if (isClosed()) {
				replacement.close();
				throw new SailException("The LMDB read result was closed while it was being replayed");
			}
			replaceDelegate(replacement, replacement.generation, replacement.readViews,
					replacement.admissionAttempt);
			return replacement;
		}

		private void closeDelegateForReplay() {
			// The close is deferred when reads are in flight.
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

		private void replaceDelegate(CloseableIteration<? extends T> replacement, long newGeneration,
				List<LmdbSailStore.ReadViewLease> replacementViews,
				LmdbSailStore.ReadAttemptLease replacementAdmission) {
			// Swaps delegate, generation, views and admission under the lock and clears
			// attemptFinished; the old delegate is closed when idle.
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
			if (previous != replacement) {
				closeDelegateWhenIdle(previous);
			}
		}

		private List<LmdbSailStore.ReadViewLease> readViews() {
			synchronized (readAttemptLock) {
				return List.copyOf(readViews);
			}
		}

		private void addReadViews(Iterable<LmdbSailStore.ReadViewLease> additionalViews) {
			// Merges by identity, so each view is listed once.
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
			CloseableIteration<? extends T> current = delegate;
			// Unbound from raw-value registration first; then cancellation is forwarded, the
			// delegate closed when idle, the result untracked and its attempt closed, each step
			// running even if an earlier one fails.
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
							readAttemptLock.notifyAll();
						}
					},
					() -> closeOperationReadAttempt(operationAttempt));
		}
	}

	@Override
	protected void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// Sets the removed flag after the superclass call.
		super.removeStatementsInternal(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public boolean removeInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// The write is marked before the call and the removed flag set afterwards.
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
		// Marks the statement write attempt before delegating.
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
		// Namespace changes mark the transaction write without reporting a statement write to the
		// store.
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
		// Repository exposures close first, then reads drain, then the superclass closes. The
		// writer rollback, read view release and admission completion run in finally even if those
		// steps fail.
		try {
			closeResources(null,
					this::closeRepositoryValueIterations,
					this::finishReadAttempt,
					() -> super.closeInternal());
		} finally {
			lmdbStore.getBackingStore().completeWriterRollback(this);
			releaseTransactionReadView();
			completeTransactionAdmission();
		}
	}

}
