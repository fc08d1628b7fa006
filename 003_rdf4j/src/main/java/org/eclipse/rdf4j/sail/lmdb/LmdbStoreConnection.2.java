package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.iteration.CancellationSignal;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.transaction.IsolationLevel;
import org.eclipse.rdf4j.common.transaction.IsolationLevels;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Namespace;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.SimpleNamespace;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.UpdateContext;
import org.eclipse.rdf4j.sail.base.SailClosable;
import org.eclipse.rdf4j.sail.base.SailSource;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.AbstractSailConnection;
import org.eclipse.rdf4j.sail.helpers.DefaultSailChangedEvent;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.helpers.SlowQuerySupport;

/**
 * Connection for the LMDB store whose read iterations can be replayed against a fresh read
 * attempt, for example after the map grows, instead of failing the caller.
 */
public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;
	private final ReentrantLock valueCleanupAdmissionGate;
	private volatile DefaultSailChangedEvent sailChangedEvent;
	private boolean noneCheckpointPublished;
	private boolean noneCheckpointAdded;
	private boolean noneCheckpointRemoved;
	private SailSource.FlushBatch flushBatch;
	private Boolean frozenTransaction;
	private volatile Lock txnLock;
	private final Object readViewLock = new Object();
	private LmdbSailStore.ReadView transactionReadView;
	private final Object readAttemptLock = new Object();
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReplayPlan<?>> pendingEvaluationReplayPlan = new ThreadLocal<>();
	private final ThreadLocal<ExplainTupleExprCapture> explainTupleExprCapture = new ThreadLocal<>();
	private final LmdbSailStore.MapGrowthObserver mapGrowthObserver = this::requestReplayForMapGrowth;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private volatile WriteAttempt writeAttempt;

	record WriteAttempt(long generation, IsolationLevel isolation) {
	}

	private final Set<RawValueRegistration> rawValueRegistrations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	volatile Runnable beforeIterationRegistrationForTest;

	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open(ValueResolutionScope valueScope) throws SailException;
	}

	private record ReplayPlan<T>(
			ReplayFactory<T> factory,
			long generation,
			List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	private final class RawValueRegistration {
		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(
				CloseableIteration<?> outward,
				ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	private void notifyNoneCheckpointRollback() {
		try {
			// A committed event is sent only when a NONE checkpoint was published, and it reports
			// the add and remove flags of that checkpoint.
			if (noneCheckpointPublished) {
				DefaultSailChangedEvent committed = new DefaultSailChangedEvent(lmdbStore);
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
		// Only an active, prepared transaction ends its update here. Every other case uses the
		// default flush.
		if (!isActive() || !transactionPrepared()) {
			super.flush();
			return;
		}
		endUpdate(null);
	}

	@Override
	protected void rollbackInternal() throws SailException {
		// The attempt is captured before any cleanup step runs, because the import-finishing step
		// below needs it after writer state is rolled back.
		WriteAttempt rollbackAttempt = writeAttempt != null
				? writeAttempt
				: lmdbStore.getBackingStore().failedWriterAttempt(this);
		try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			closeResources(
					null,
					() -> finishReadAttempt(),
					() -> {
						// The field is cleared before closing, so a repeated rollback never closes
						// the same batch twice.
						SailSource.FlushBatch batch = flushBatch;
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
					() -> releaseTransactionReadView(),
					() -> {
						if (txnLock != null && txnLock.isActive()) {
							txnLock.release();
						}
					},
					() -> releaseAdjacencyWrite(),
					() -> completeTransactionAdmission(),
					() -> lmdbStore.getBackingStore().rebuildAfterInitialNoneImport(),
					() -> notifyNoneCheckpointRollback());
		}
	}

	@Override
	protected void endUpdateInternal(UpdateContext op) throws SailException {
		// A null op skips the admission check; startUpdate checks admission for every op.
		if (op != null) {
			verifyMutationAdmission();
		}
		if (!isActive() || !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			super.endUpdateInternal(op);
			return;
		}
		// Under NONE, pending writes are flushed and the initial import is completed before
		// publication opens around the base end-of-update.
		lmdbStore.getBackingStore().flushNonePending(this, true);
		lmdbStore.getBackingStore().completeInitialRunImportBeforeRead(this);
		try (SailClosable publication = lmdbStore.getBackingStore().beginPublication(this)) {
			super.endUpdateInternal(op);
		}
	}

	@Override
	public void startUpdate(UpdateContext op) throws SailException {
		verifyMutationAdmission();
		// Only a real update op counts as a write attempt.
		if (op != null) {
			markTransactionWriteAttempted();
		}
		super.startUpdate(op);
	}

	@Override
	protected SailClosable beginDatasetAcquisition(IsolationLevel level) throws SailException {
		LmdbSailStore backing = lmdbStore.getBackingStore();
		// A depth above zero means this thread is already inside a namespace read, so the
		// initial-run import is not completed again from inside it.
		if (namespaceReadDepth.get() == 0) {
			try (SailClosable importOwner = backing.enterWriterOwner(this)) {
				backing.completeInitialRunImportBeforeRead(this);
			}
		}
		backing.awaitInitialRunImport(this);
		// The value-cleanup gate is held while the writer owner is entered and the dataset is admitted.
		if (valueCleanupAdmissionGate != null) {
			lockValueCleanupAdmission();
		}
		SailSource.DatasetAcquisition acquisition;
		try {
			SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this);
			try {
				LmdbSailStore.ReadView readView = null;
				ReadExposureScope readScope = readThreadRegistration.get().exposure;
				// The transaction read view is shared only when the thread has no borrowed scope,
				// or its scope has no operation attempt and uses this connection's lease. The
				// transaction must also be active at an isolation compatible with SNAPSHOT.
				if ((readScope == null || readScope.operationAttempt == null
						&& readScope.admissionAttempt == readAttemptLease)
						&& isActive() && level.isCompatibleWith(IsolationLevels.SNAPSHOT)) {
					synchronized (readViewLock) {
						// Created lazily, once per transaction, under readViewLock.
						// releaseTransactionReadView clears it.
						if (transactionReadView == null) {
							transactionReadView = lmdbStore.getBackingStore()
									.createTransactionReadView(mapGrowthObserver, readAttemptLease);
						}
						readView = transactionReadView;
					}
				}
				LmdbSailStore.ReadAttemptLease currentReadAttempt = readScope == null
						? readAttemptLease
						: readScope.admissionAttempt;
				LmdbSailStore.MapGrowthObserver currentReadObserver = (readScope == null
						|| readScope.operationAttempt == null)
								? mapGrowthObserver
								: readScope.operationAttempt.observer;
				LmdbSailStore.DatasetAdmission datasetAdmission = lmdbStore.getBackingStore()
						.beginDatasetAdmission(
								level, readView, currentReadObserver, currentReadAttempt);
				if (readScope != null) {
					readScope.capture(datasetAdmission.readViewLease());
				}
				SailClosable admission = datasetAdmission;
				// Outermost is decided while the writer owner is still held.
				boolean outermost = SailSource.isOutermostDatasetAcquisition(admission);
				// The writer owner is released before the admission is wrapped.
				writerOwner.close();
				acquisition = SailSource.DatasetAcquisition.wrap(admission::close, outermost);
			} catch (RuntimeException | Error failure) {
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
	protected SailClosable beginMutationDatasetAcquisition(IsolationLevel level)
			throws SailException {
		if (!isActive() || level != IsolationLevels.NONE) {
			return super.beginMutationDatasetAcquisition(level);
		}
		return lmdbStore.getBackingStore().enterNoneMutationRead(this);
	}

	@Override
	protected String getNamespaceInternal(String prefix) throws SailException {
		LmdbSailStore.CheckpointNamespaceSnapshot checkpointNamespaces = checkpointNamespaceSnapshot();
		// Under NONE an available checkpoint snapshot answers the prefix directly. A missing
		// prefix yields null.
		if (checkpointNamespaces != null && checkpointNamespaces.available()) {
			return checkpointNamespaces.namespaces().get(prefix);
		}
		namespaceReadDepth.set(namespaceReadDepth.get() + 1);
		try {
			return super.getNamespaceInternal(prefix);
		} finally {
			// The depth is restored in finally so an exception cannot leave the thread marked as
			// inside a namespace read.
			namespaceReadDepth.set(namespaceReadDepth.get() - 1);
		}
	}

	@Override
	protected <T> T executeReadOperation(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		// Nested reads run directly in the enclosing tracked read, after any replay it has
		// requested is raised.
		if (readThreadRegistration.get().scopeDepth > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		return executeTrackedRead(operation);
	}

	@Override
	protected <T, E extends Exception> CloseableIteration<T> registerIteration(
			CloseableIteration<T> iteration) {
		ReplayFactory<T> replayFactory = null;
		long generation = currentReadAttemptGeneration();
		List<LmdbSailStore.ReadViewLease> readViews = List.of();
		OperationReadAttempt operationAttempt = null;
		ReplayPlanIteration<?> sourcePlan = null;
		if (iteration instanceof ReplayPlanIteration<?> replayPlan) {
			sourcePlan = replayPlan;
			replayFactory = (ReplayFactory<T>) replayPlan.factory;
			generation = replayPlan.generation;
			readViews = replayPlan.readViews;
			operationAttempt = replayPlan.transferOperationAttempt();
		}
		// The thread local is cleared even when the plan is already closed, so a stale plan never
		// leaks into a later registration on this thread.
		ReplayPlan<?> evaluationPlan = pendingEvaluationReplayPlan.get();
		if (evaluationPlan != null) {
			pendingEvaluationReplayPlan.set(null);
		}
		// A still-open evaluation plan overrides a plan found on the iteration itself.
		if (evaluationPlan != null && !evaluationPlan.iteration.isClosed()) {
			replayFactory = (ReplayFactory<T>) evaluationPlan.factory;
			generation = evaluationPlan.generation;
			readViews = evaluationPlan.readViews;
			sourcePlan = evaluationPlan.iteration;
			operationAttempt = sourcePlan.transferOperationAttempt();
		}
		ReplayableIteration<T> replayable = new ReplayableIteration<>(
				iteration,
				replayFactory,
				generation,
				readViews,
				operationAttempt,
				sourcePlan == null ? readAttemptLease : sourcePlan.admissionAttempt,
				sourcePlan == null ? valueResolutionScope : sourcePlan.valueScope,
				sourcePlan == null ? null : sourcePlan.rawExtractor,
				sourcePlan != null && sourcePlan.queryResult,
				sourcePlan == null ? null : sourcePlan.queryCapture());
		// The creating thread's signal is kept only when it is set and differs from the
		// connection's own signal.
		CancellationSignal creator = CancellationSignal.current();
		if (creator != CancellationSignal.NONE && creator != cancellationSignal()) {
			replayable.creatorSignal = creator;
		}
		synchronized (readAttemptLock) {
			if (sourcePlan != null) {
				openReplayPlans.remove(sourcePlan);
				pendingPlanReplays.remove(sourcePlan);
				// A growth request that reached the plan before registration is moved to the
				// replayable, so the pending replay is not lost.
				if (sourcePlan.growthToken != null) {
					replayable.requestGrowth(sourcePlan.growthKind, sourcePlan.growthToken,
							newIdentitySet(sourcePlan.readViews));
					pendingResultReplays.add(replayable);
				}
			}
			replayableIterations.add(replayable);
		}
		try {
			Runnable beforeRegistration = beforeIterationRegistrationForTest;
			if (beforeRegistration != null) {
				beforeRegistration.run();
			}
			retirePendingReplayIfIdle();
			// The read attempt moved on while this iteration was being built, so the delegate is
			// reopened at once. This needs a factory and no operation attempt bound to the old
			// generation.
			if (operationAttempt == null
					&& generation != currentReadAttemptGeneration()
					&& replayFactory != null) {
				ReplayPlanIteration<T> replacement = openReplayPlan(replayFactory);
				replayable.replaceDelegate(replacement, replacement.generation,
						replacement.readViews, replacement.admissionAttempt);
				retirePendingReplayIfIdle();
			}
		} catch (RuntimeException | Error failure) {
			replayable.close();
			throw failure;
		}
		CloseableIteration<T> registered = super.registerIteration(replayable);
		synchronized (readAttemptLock) {
			// Registration happens only for iterations that expose raw values and are still open.
			// Weak references keep the registry from holding iterations alive.
			if (replayable.rawExtractor != null && !replayable.isClosed()) {
				replayable.rawRegistration = new RawValueRegistration(registered, replayable);
				rawValueRegistrations.add(replayable.rawRegistration);
			}
		}
		return registered;
	}

	@Override
	protected CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException {
		// The value scope is not used; context IDs are reopened the same way on every replay.
		ReplayFactory<Resource> factory = ignored -> super.getContextIDsInternal();
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.RESOURCES);
	}

	@Override
	protected CloseableIteration<? extends Namespace> getNamespacesInternal() throws SailException {
		ReplayFactory<Namespace> factory = ignored -> openNamespaces();
		return openReplayPlan(factory);
	}

	private CloseableIteration<? extends Namespace> openNamespaces() throws SailException {
		LmdbSailStore.CheckpointNamespaceSnapshot checkpointNamespaces = checkpointNamespaceSnapshot();
		if (checkpointNamespaces != null && checkpointNamespaces.available()) {
			// The checkpoint map is copied into a list, so the iteration does not follow later
			// changes to the map.
			List<Namespace> namespaces = new ArrayList<>(checkpointNamespaces.namespaces().size());
			checkpointNamespaces.namespaces().forEach(
					(prefix, name) -> namespaces.add(new SimpleNamespace(prefix, name)));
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
		if (isBorrowedReadScope()
				|| !isActive()
				|| !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return null;
		}
		return lmdbStore.getBackingStore().snapshotNamespacesForCheckpointOwner(this);
	}

	@Override
	protected SailSource getExplicitSailSource() throws SailException {
		if (isBorrowedReadScope()) {
			return lmdbStore.getBackingStore().getExplicitSailSource();
		}
		if (!isActive() || !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return super.getExplicitSailSource();
		}
		return lmdbStore.getBackingStore().getExplicitSailSource(this);
	}

	@Override
	protected boolean useTransactionReadBranch() {
		return !isBorrowedReadScope();
	}

	@Override
	protected SailSource getInferredSailSource() throws SailException {
		if (isBorrowedReadScope()) {
			return lmdbStore.getBackingStore().getInferredSailSource();
		}
		if (!isActive() || !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return super.getInferredSailSource();
		}
		return lmdbStore.getBackingStore().getInferredSailSource(this);
	}

	/**
	 * True when the thread's scope comes from another admission or transaction lease, not this
	 * connection's. Such reads go to the shared backing sources.
	 */
	private boolean isBorrowedReadScope() {
		ReadExposureScope scope = readThreadRegistration.get().exposure;
		return scope != null
				&& scope.admissionAttempt != null
				&& (scope.operationAttempt == null
						? scope.admissionAttempt != readAttemptLease
						: scope.operationAttempt.transactionAdmission != transactionAdmissionLease);
	}

	private void releaseTransactionReadView() {
		synchronized (readViewLock) {
			if (transactionReadView != null) {
				transactionReadView.close();
				transactionReadView = null;
			}
		}
	}

	@Override
	protected void addStatementInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// Only the change flag is set here.
		sailChangedEvent.setStatementsAdded(true);
	}

	@Experimental
	@Override
	protected long addStatementsInternal(Iterable<? extends Statement> statements, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		return super.addStatementsInternal(statements, contexts);
	}

	@Experimental
	@Override
	protected void bulkStatementAdded(Statement statement, Resource... contexts) {
		sailChangedEvent.setStatementsAdded(true);
	}

	@InternalUseOnly
	@Override
	protected Class<? extends SailSourceConnection> bulkApprovalOwner() {
		return LmdbStoreConnection.class;
	}

	@Override
	public boolean addInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		boolean ret = super.addInferredStatement(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsAdded(true);
		return ret;
	}

	@Override
	protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr,
			Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		SlowQueryContextHolder.SlowQueryContext queryContext = SlowQueryContextHolder.get();
		ExplainTupleExprCapture explanationCapture = explainTupleExprCapture.get();
		LmdbSailStore cacheOwner = resultCacheOwner(explanationCapture);
		LmdbQueryResultCache.Key cacheKey = null;
		long cacheRevision = 0;
		if (cacheOwner != null) {
			SlowQuerySupport.Configuration loggingConfiguration = queryContext.getLoggingConfiguration(lmdbStore);
			// When both slow-query thresholds are zero or negative the start time stays 0 and no
			// timestamp is taken.
			long slowQueryStartMillis = loggingConfiguration.thresholdSeconds() <= 0L
					&& loggingConfiguration.firstResultThresholdSeconds() <= 0L
							? 0L
							: SlowQuerySupport.getTimestampMillis(lmdbStore);
			cacheKey = LmdbQueryResultCache.Key.of(tupleExpr, dataset, bindings, includeInferred);
			// The revision is read before the lookup, so a result recorded later is tied to the
			// data state seen when the query started.
			cacheRevision = cacheOwner.dataRevision();
			Optional<CloseableIteration<BindingSet>> cached = cacheOwner.queryResultCache()
					.lookup(cacheKey, cacheRevision);
			if (cached.isPresent()) {
				return wrapCachedQueryLogging(cached.get(), tupleExpr, dataset, bindings, includeInferred,
						slowQueryStartMillis, loggingConfiguration);
			}
		}

		// The expression, dataset and bindings are copied up front so a replay does not depend on
		// objects the caller may change or reuse after this call returns.
		TupleExpr expression = tupleExpr.clone();
		detachTupleValues(expression);
		Dataset queryDataset = copyDataset(dataset);
		BindingSet queryBindings = copyBindings(bindings);
		boolean queryIncludeInferred = includeInferred;
		boolean repeatable = hasRepeatableQueryInputs(expression);
		AtomicBoolean inputsConsumed = new AtomicBoolean();
		AtomicBoolean firstAttempt = new AtomicBoolean(true);
		ReplayFactory<BindingSet> factory = valueScope -> {
			SlowQueryContextHolder.SlowQueryContext previous = SlowQueryContextHolder.get();
			SlowQueryContextHolder.restore(queryContext);
			try {
				// A query with non-repeatable inputs may be opened only once. A second open, such
				// as a replay, fails with a resize conflict, and the first open seals further read
				// replay.
				if (!repeatable) {
					if (inputsConsumed.getAndSet(true)) {
						throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
								"An LMDB query with a non-repeatable input cannot be replayed");
					}
					sealReadReplay();
				}
				// With an explain capture each attempt gets its own clone, so the captured
				// expression belongs to the last attempt and not to the shared template.
				TupleExpr attemptExpression = explanationCapture == null ? expression : expression.clone();
				// The first attempt uses the copied inputs directly; later attempts use fresh copies.
				boolean first = firstAttempt.getAndSet(false);
				CloseableIteration<? extends BindingSet> evaluation = openEvaluation(
						attemptExpression,
						first ? queryDataset : copyDataset(queryDataset),
						first ? queryBindings : copyBindings(queryBindings),
						queryIncludeInferred,
						valueScope);
				if (explanationCapture != null) {
					detachTupleValues(attemptExpression);
					explanationCapture.tupleExpr = attemptExpression;
				}
				return evaluation;
			} finally {
				SlowQueryContextHolder.restore(previous);
			}
		};
		ReplayPlanIteration<BindingSet> iteration = openReplayPlan(factory);
		iteration.queryResult = true;
		// registerIteration takes this plan from the thread local, which links the iteration the
		// caller finally registers to this factory.
		pendingEvaluationReplayPlan.set(
				new ReplayPlan<>(factory, iteration.generation, iteration.readViews, iteration));
		CloseableIteration<? extends BindingSet> result = withRawValues(iteration,
				SailResultValueExtractor.BINDING_SETS);
		return cacheOwner == null
				? result
				: cacheOwner.queryResultCache()
						.record(cacheKey, cacheRevision, cacheOwner::dataRevision, result);
	}

}
