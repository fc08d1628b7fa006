package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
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
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;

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
	/**
	 * Identity-based sets track iterations by reference, not equals.
	 */
	private final java.util.Set<ReplayableIteration<?>> replayableIterations = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());
	private final java.util.Set<ReplayPlanIteration<?>> openReplayPlans = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());
	private final java.util.Set<ReplayableIteration<?>> pendingResultReplays = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());
	private final java.util.Set<ReplayPlanIteration<?>> pendingPlanReplays = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();
	private final ThreadLocal<ReplayPlan<?>> pendingEvaluationReplayPlan = new ThreadLocal<>();
	private final ThreadLocal<ExplainTupleExprCapture> explainTupleExprCapture = new ThreadLocal<>();
	private final LmdbSailStore.MapGrowthObserver mapGrowthObserver = this::requestReplayForMapGrowth;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private volatile LmdbStoreConnection.WriteAttempt writeAttempt;

	record WriteAttempt(long generation, IsolationLevel isolation) {
	}

	volatile Runnable beforeIterationRegistrationForTest;

	private final java.util.Set<RawValueRegistration> rawValueRegistrations = java.util.Collections
			.newSetFromMap(new java.util.IdentityHashMap<>());

	private final class RawValueRegistration {
		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward, ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open() throws SailException;
	}

	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	private record ReplayPlan<T>(ReplayFactory<T> factory,
			long generation,
			List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	/**
	 * The attempt is read before the writer owner is entered, so a rollback without a recorded
	 * write attempt still hands the backing store an attempt to finish the initial NONE import
	 * with.
	 */
	@Override
	protected void rollbackInternal() throws SailException {
		var rollbackAttempt = writeAttempt != null ? writeAttempt
				: lmdbStore.getBackingStore().failedWriterAttempt(this);
		try (var writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			// Cleanup steps are passed to closeResources in this order. Pending NONE data and the
			// backing rollback come before super.rollbackInternal, and the read view, lock and
			// admission are released only after the writer rollback completes.
			closeResources(null,
					this::finishReadAttempt,
					() -> {
						var batch = flushBatch;
						// The field is cleared before close(), so a batch whose close fails is not
						// closed again by a later rollback.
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
						// The lock is released only while still active, so a lock already released
						// elsewhere is not released twice.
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
		try {
			// Checkpoints already published under NONE stay visible after rollback, so listeners
			// still get a change event for them.
			if (noneCheckpointPublished) {
				var committed = new DefaultSailChangedEvent(lmdbStore);
				committed.setStatementsAdded(noneCheckpointAdded);
				committed.setStatementsRemoved(noneCheckpointRemoved);
				lmdbStore.notifySailChanged(committed);
			}
		} finally {
			// Runs even if a listener throws, so the next transaction starts with cleared flags
			// and a fresh event.
			noneCheckpointPublished = false;
			noneCheckpointAdded = false;
			noneCheckpointRemoved = false;
			sailChangedEvent = new DefaultSailChangedEvent(lmdbStore);
		}
	}

	@Override
	public void flush() throws SailException {
		// A prepared transaction is flushed by ending the update (null op) rather than by the base
		// flush.
		if (isActive() && transactionPrepared()) {
			endUpdate(null);
		} else {
			super.flush();
		}
	}

	@Override
	protected void endUpdateInternal(UpdateContext op) throws SailException {
		// A null op skips the admission check; startUpdate applies the same rule before marking a
		// write attempt.
		if (op != null) {
			verifyMutationAdmission();
		}
		// Under NONE-compatible isolation, pending writes are flushed and the initial import
		// completed before publishing, and the base end-of-update runs inside the publication
		// scope.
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
		verifyMutationAdmission();
		if (op != null) {
			markTransactionWriteAttempted();
		}
		super.startUpdate(op);
	}

	protected SailClosable beginDatasetAcquisition(IsolationLevel level) throws SailException {
		var backing = lmdbStore.getBackingStore();
		// Inside a namespace read (depth above 0) the import is not completed here. The namespace
		// methods raise the depth around their base calls.
		if (namespaceReadDepth.get() == 0) {
			try (var importOwner = backing.enterWriterOwner(this)) {
				backing.completeInitialRunImportBeforeRead(this);
			}
		}
		backing.awaitInitialRunImport(this);
		// The gate is held for the whole admission and released in the finally below, including on
		// failure.
		if (valueCleanupAdmissionGate != null) {
			lockValueCleanupAdmission();
		}
		SailSource.DatasetAcquisition acquisition;
		try {
			var writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this);
			try {
				LmdbSailStore.ReadView readView = null;
				var readScope = activeReadExposureScope.get();
				// The shared transaction read view is used only by the connection's own attempt,
				// with no operation attempt, inside an active transaction at a SNAPSHOT-compatible
				// level. Borrowed scopes get their own view.
				if ((readScope == null || readScope.operationAttempt == null && readScope.admissionAttempt == readAttemptLease)
						&& isActive() && level.isCompatibleWith(IsolationLevels.SNAPSHOT)) {
					synchronized (readViewLock) {
						// Created lazily, once per transaction, under readViewLock.
						// releaseTransactionReadView closes and clears it.
						if (transactionReadView == null) {
							transactionReadView = lmdbStore.getBackingStore().createTransactionReadView(mapGrowthObserver,
									readAttemptLease);
						}
						readView = transactionReadView;
					}
				}
				var currentReadAttempt = readScope == null ? readAttemptLease : readScope.admissionAttempt;
				// An operation attempt's own growth observer takes precedence over the
				// connection's observer.
				LmdbSailStore.MapGrowthObserver currentReadObserver = readScope == null
						|| readScope.operationAttempt == null
								? mapGrowthObserver
								: readScope.operationAttempt.observer;
				var datasetAdmission = lmdbStore.getBackingStore().beginDatasetAdmission(level, readView,
						currentReadObserver, currentReadAttempt);
				if (readScope != null) {
					// The scope records the lease so reads under it can be tied to this admission.
					readScope.capture(datasetAdmission.readViewLease());
				}
				var admission = (SailClosable) datasetAdmission;
				var outermost = SailSource.isOutermostDatasetAcquisition(admission);
				// the writer owner is released before the acquisition is handed out
				writerOwner.close();
				acquisition = SailSource.DatasetAcquisition.wrap(admission::close, outermost);
			} catch (RuntimeException | Error failure) {
				// On failure the writer owner is closed before rethrowing; on success it is closed
				// before the acquisition is wrapped.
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
		if (isActive() && level == IsolationLevels.NONE) {
			return lmdbStore.getBackingStore().enterNoneMutationRead(this);
		}
		return super.beginMutationDatasetAcquisition(level);
	}

	@Override
	protected String getNamespaceInternal(String prefix) throws SailException {
		var checkpointNamespaces = checkpointNamespaceSnapshot();
		// An available checkpoint snapshot answers directly, without a dataset acquisition.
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
		// Nested internal reads skip tracking but still fail fast if their scope has requested a
		// replay.
		if (internalReadScopeDepth.get() > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		return executeTrackedRead(operation);
	}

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
		var evaluationPlan = pendingEvaluationReplayPlan.get();
		// The pending plan is one-shot: it is removed even when its iteration is already closed,
		// and then ignored.
		if (evaluationPlan != null) {
			pendingEvaluationReplayPlan.remove();
		}
		// A pending evaluation plan overrides a plan taken from the iteration itself.
		if (evaluationPlan != null && !evaluationPlan.iteration.isClosed()) {
			@SuppressWarnings("unchecked")
			var typedFactory = (ReplayFactory<T>) evaluationPlan.factory;
			replayFactory = typedFactory;
			generation = evaluationPlan.generation;
			readViews = evaluationPlan.readViews;
			sourcePlan = evaluationPlan.iteration;
			transferredOperation = sourcePlan.transferOperationAttempt();
		}

		var replayable = new ReplayableIteration<>(iteration, replayFactory, generation, readViews,
				transferredOperation,
				sourcePlan == null ? readAttemptLease : sourcePlan.admissionAttempt,
				sourcePlan == null ? valueResolutionScope : sourcePlan.valueScope,
				sourcePlan == null ? null : sourcePlan.rawExtractor,
				sourcePlan != null && sourcePlan.queryResult);
		synchronized (readAttemptLock) {
			if (sourcePlan != null) {
				// Once wrapped, the plan is no longer tracked on its own. A map growth it already
				// saw is moved onto the wrapper and queued as a pending replay.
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
			// A result whose generation is stale is reopened from its factory before it is handed
			// out, unless an operation attempt was transferred or there is no factory.
			if (transferredOperation == null && generation != currentReadAttemptGeneration()
					&& replayFactory != null) {
				var replacement = openReplayPlan(replayFactory);
				replayable.replaceDelegate(replacement, replacement.generation, replacement.readViews,
						replacement.admissionAttempt);
				retirePendingReplayIfIdle();
			}
		} catch (RuntimeException | Error e) {
			// On failure the wrapper is closed, so it and its delegate do not stay open.
			replayable.close();
			throw e;
		}
		var registered = super.registerIteration(replayable);
		synchronized (readAttemptLock) {
			// Raw-value tracking is added only after base registration and only for an open
			// wrapper with an extractor. Weak references keep the registration from holding either
			// iteration alive.
			if (replayable.rawExtractor != null && !replayable.isClosed()) {
				replayable.rawRegistration = new RawValueRegistration(registered, replayable);
				rawValueRegistrations.add(replayable.rawRegistration);
			}
		}
		return registered;
	}

	@Override
	protected CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException {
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
		// Borrowed scopes and anything but an active NONE-compatible transaction read through the
		// normal sources, not the checkpoint snapshot.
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
		if (isBorrowedReadScope()) {
			return lmdbStore.getBackingStore().getExplicitSailSource();
		}
		if (isActive() && IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return lmdbStore.getBackingStore().getExplicitSailSource(this);
		}
		return super.getExplicitSailSource();
	}

	protected boolean useTransactionReadBranch() {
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

	/**
	 * A scope is borrowed when its attempt is not the connection's current one. With an operation
	 * attempt, its transaction admission is compared instead.
	 */
	private boolean isBorrowedReadScope() {
		var scope = activeReadExposureScope.get();
		return scope != null && scope.admissionAttempt != null
				&& (scope.operationAttempt == null ? scope.admissionAttempt != readAttemptLease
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

	protected void addStatementInternal(Resource subj, IRI pred,
			Value obj, Resource... contexts) throws SailException {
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
	protected void bulkStatementAdded(Statement statement, Resource... contexts) {
		sailChangedEvent.setStatementsAdded(true);
	}

	@InternalUseOnly
	protected Class<? extends SailSourceConnection> bulkApprovalOwner() {
		return LmdbStoreConnection.class;
	}

	@Override
	public boolean addInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		var ret = super.addInferredStatement(subj, pred, obj, contexts);
		sailChangedEvent.setStatementsAdded(true);
		return ret;
	}

	@Override
	protected CloseableIteration<? extends BindingSet> evaluateInternal(TupleExpr tupleExpr, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		ExplainTupleExprCapture explanationCapture = explainTupleExprCapture.get();
		var cacheOwner = resultCacheOwner(explanationCapture);
		LmdbQueryResultCache.Key cacheKey = null;
		long cacheRevision = 0L;
		if (cacheOwner != null) {
			cacheKey = LmdbQueryResultCache.Key.of(tupleExpr, dataset, bindings, includeInferred);
			// Results are cached only when requested, not explaining, and outside a transaction.
			// Lookup and record use the revision read here.
			cacheRevision = cacheOwner.dataRevision();
			var cached = cacheOwner.queryResultCache().lookup(cacheKey, cacheRevision);
			if (cached.isPresent()) {
				return cached.get();
			}
		}
		// Inputs are cloned and detached once, so every replay evaluates the same query and
		// bindings.
		var expression = tupleExpr.clone();
		detachTupleValues(expression);
		var queryDataset = copyDataset(dataset);
		var queryBindings = copyBindings(bindings);
		var queryIncludeInferred = includeInferred;
		var repeatable = hasRepeatableQueryInputs(expression);
		var inputsConsumed = new AtomicBoolean();
		ReplayFactory<BindingSet> factory = () -> {
			if (!repeatable) {
				// A query with non-repeatable inputs may be opened only once. The first open seals
				// read replay, and a second open fails with a resize conflict.
				if (inputsConsumed.getAndSet(true)) {
					throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
							"An LMDB query with a non-repeatable input cannot be replayed");
				}
				sealReadReplay();
			}
			// When explaining, each attempt gets its own clone, so the captured expression is the
			// one from the latest attempt.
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
		// The plan is left in a thread-local for registerIteration to pick up, which then wraps
		// the result with this factory.
		pendingEvaluationReplayPlan.set(new ReplayPlan<>(factory, iteration.generation, iteration.readViews, iteration));
		var result = withRawValues(iteration, SailResultValueExtractor.BINDING_SETS);
		return cacheOwner == null
				? result
				: cacheOwner.queryResultCache().record(cacheKey, cacheRevision, cacheOwner::dataRevision, result);
	}

	private LmdbSailStore resultCacheOwner(ExplainTupleExprCapture explanationCapture) {
		var context = SlowQueryContextHolder.get();
		if (context != null && context.isResultCacheRequested() && explanationCapture == null && !isActive()) {
			return lmdbStore.getBackingStore();
		}
		return null;
	}

	private CloseableIteration<? extends BindingSet> openEvaluation(TupleExpr expression, Dataset dataset,
			BindingSet bindings, boolean includeInferred) throws SailException {
		// Each attempt evaluates against its own copies of the dataset and bindings.
		var datasetCopy = copyDataset(dataset);
		var bindingsCopy = copyBindings(bindings);
		return new IterationWrapper<BindingSet>(
				LmdbStoreConnection.super.evaluateInternal(expression, datasetCopy,
						bindingsCopy, includeInferred)) {

			@Override
			public BindingSet next() {
				var row = super.next();
				if (row instanceof NativeProjectedBindingSet nativeRow) {
					// The collector ignores the values; native rows are materialized and detached
					// before being returned.
					nativeRow.collectMaterializationValues(value -> {
					});
					nativeRow.detachAfterMaterialization();
				}
				return row;
			}
		};
	}

}
