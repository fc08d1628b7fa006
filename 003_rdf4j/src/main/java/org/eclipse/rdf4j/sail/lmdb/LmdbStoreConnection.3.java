package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;
import org.eclipse.rdf4j.common.iteration.BufferedIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.helpers.SlowQueryContextHolder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	protected final LmdbStore lmdbStore;

	private final Object readAttemptLock = new Object();

	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());

	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal.withInitial(
			ReadThreadRegistration::new);

	private boolean replayRequested;

	private boolean transactionReplayable = true;

	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;

	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections.newSetFromMap(
			new IdentityHashMap<>());

	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;

	private LmdbSailStore.MapGrowthToken pendingGrowthToken;

	private long readAttemptGeneration;

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open(ValueResolutionScope valueScope) throws SailException;
	}

	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	/**
	 * Returns the backing store that should cache the result of the current query, or null when result caching was not
	 * requested, an explanation is captured or a transaction is active.
	 */
	private LmdbSailStore resultCacheOwner(ExplainTupleExprCapture explanationCapture) {
		SlowQueryContextHolder.SlowQueryContext context = SlowQueryContextHolder.get();
		// No cache owner while an explanation is being captured or a transaction is active, even
		// when the slow-query context asks for caching.
		if (context == null || !context.isResultCacheRequested() || explanationCapture != null || isActive()) {
			return null;
		}
		return lmdbStore.getBackingStore();
	}

	/**
	 * Buffered query results are only allowed for this exact connection and evaluation strategy, and only outside an
	 * active transaction.
	 */
	@Override
	protected final boolean allowsBufferedQueryResult(EvaluationStrategy strategy) {
		// Exact class comparisons, not instanceof: any subclass of this connection or any other
		// strategy class, including a subclass of LmdbEvaluationStrategy, gets no buffered
		// results.
		return getClass() == LmdbStoreConnection.class
				&& strategy.getClass() == LmdbEvaluationStrategy.class
				&& !isActive();
	}

	private CloseableIteration<? extends BindingSet> openEvaluation(TupleExpr expression, Dataset dataset,
			BindingSet bindings, boolean includeInferred, ValueResolutionScope valueScope) throws SailException {
		return new QueryValueCaptureIteration(super.evaluateInternal(expression, dataset, bindings, includeInferred),
				valueScope);
	}

	/**
	 * Captures the values of natively projected rows into the given value scope and detaches them while the result is
	 * consumed.
	 */
	private static final class QueryValueCaptureIteration extends IterationWrapper<BindingSet> {
		private final ValueResolutionScope valueScope;
		private final IntSupplier bufferedRows;
		private final NativeProjectedBindingSet.CaptureScratch scratch =
				new NativeProjectedBindingSet.CaptureScratch();
		private volatile boolean nativeProjection = true;

		private QueryValueCaptureIteration(CloseableIteration<? extends BindingSet> source,
				ValueResolutionScope valueScope) {
			super(source);
			this.valueScope = valueScope;
			bufferedRows = BufferedIteration.bufferedRowsSource(source);
		}

		@Override
		public BindingSet next() {
			BindingSet row = super.next();
			if (row instanceof NativeProjectedBindingSet nativeRow) {
				// Rows read for a repository projection are captured differently and leave the
				// nativeProjection flag unchanged.
				if (RepositoryValueIteration.capturesRepositoryProjection(this)) {
					nativeRow.captureRepositoryAndDetach(valueScope, scratch);
				} else {
					nativeProjection = true;
					nativeRow.captureAndDetach(valueScope, scratch);
				}
			} else {
				// A non-native row clears the flag and releases the scratch state held from the
				// previous row.
				nativeProjection = false;
				scratch.discardPrevious();
			}
			return row;
		}

		@Override
		protected void handleClose() {
			// The scratch is closed before the source, even when the source close fails.
			scratch.close();
			super.handleClose();
		}
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		// Arguments are protected once, before the factory captures them, so every replay reopens
		// with the same values.
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		// Cloned so a later change to the caller's array cannot alter a replay.
		Resource[] statementContexts = detachContexts(contexts);
		ReplayFactory<Statement> factory = valueScope -> openStatements(
				null, statementSubject, statementPredicate, statementObject, includeInferred, statementContexts);
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.STATEMENTS);
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(StatementOrder order, Resource subj,
			IRI pred, Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		Resource[] statementContexts = detachContexts(contexts);
		ReplayFactory<Statement> factory = valueScope -> openStatements(
				order, statementSubject, statementPredicate, statementObject, includeInferred, statementContexts);
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.STATEMENTS);
	}

	private CloseableIteration<? extends Statement> openStatements(StatementOrder order, Resource subj, IRI pred,
			Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		CloseableIteration<? extends Statement> source = order == null
				? super.getStatementsInternal(subj, pred, obj, includeInferred, contexts)
				: super.getStatementsInternal(order, subj, pred, obj, includeInferred, contexts);
		return new IterationWrapper<Statement>(source) {
			@Override
			public boolean hasNext() {
				// Both hasNext and next abort once the read scope has requested a replay, so no
				// row from an invalidated snapshot is returned.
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
	 * The nested triple terms are walked with an explicit deque instead of recursion.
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
				if (child instanceof LmdbValue lmdbChild) {
					lmdbChild.init();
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

	/** Records the extractor through which the plan's raw values are exposed. */
	private <T> ReplayPlanIteration<T> withRawValues(
			ReplayPlanIteration<T> plan,
			SailResultValueExtractor<T> extractor) {
		plan.rawExtractor = extractor;
		return plan;
	}

	private final Set<RawValueRegistration> rawValueRegistrations = Collections.newSetFromMap(new IdentityHashMap<>());

	private static final int OBSERVED_SCAN_ROWS = 32;

	/** Weakly pairs a caller-owned result with its internal replayable iteration. */
	private final class RawValueRegistration {
		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward, ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	/**
	 * Binds the repository exposure to the replayable iteration registered for the given source, pruning stale
	 * registrations on the way.
	 */
	private void bindRepositorySource(CloseableIteration<?> source, RepositoryValueIteration<?> exposure) {
		// Entries hold weak references, so results that callers drop are pruned here instead of
		// being kept alive by this set.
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
					exposure.bindObservedSource(replayable);
					// Weak back-link; the exposure does not keep the replayable iteration
					// reachable.
					replayable.repositoryExposure = new WeakReference<>(exposure);
					return;
				}
			}
		}
	}

	private record ValueTreeVisit(Value value, boolean complete) {
	}

	/**
	 * Protects every native leaf reachable from the value. A value met again while it is still on the current path is a
	 * cycle and cannot be exposed.
	 */
	static void protectValueTree(Value value) {
		// A native value is protected as a leaf and not descended into, even when it is a triple
		// term.
		if (value instanceof LmdbValue nativeValue) {
			nativeValue.getInternalIdentity().revision().protectExternalValue(nativeValue);
			return;
		}
		if (!(value instanceof TripleTerm) && !(value instanceof Literal)) {
			return;
		}

		ArrayDeque<ValueTreeVisit> pending = new ArrayDeque<>();
		IdentityHashMap<Value, Boolean> visited = new IdentityHashMap<>();
		pending.push(new ValueTreeVisit(value, false));
		while (!pending.isEmpty()) {
			ValueTreeVisit visit = pending.pop();
			Value current = visit.value;
			if (current instanceof LmdbValue nativeCurrent) {
				nativeCurrent.getInternalIdentity().revision().protectExternalValue(nativeCurrent);
				continue;
			}
			if (visit.complete) {
				visited.put(current, Boolean.TRUE);
				continue;
			}
			Boolean completed = visited.get(current);
			if (completed != null) {
				if (!completed) {
					throw new IllegalArgumentException("Cyclic RDF value cannot be exposed");
				}
				continue;
			}
			visited.put(current, Boolean.FALSE);
			// The completion marker is pushed beneath the children, so it pops only after all of
			// them are done.
			pending.push(new ValueTreeVisit(current, true));

			if (current instanceof TripleTerm triple) {
				// Pushed in reverse so that the subject is visited first.
				pending.push(new ValueTreeVisit(triple.getObject(), false));
				pending.push(new ValueTreeVisit(triple.getPredicate(), false));
				pending.push(new ValueTreeVisit(triple.getSubject(), false));
			} else if (current instanceof Literal literal) {
				pending.push(new ValueTreeVisit(literal.getDatatype(), false));
			}
		}
	}

	private void protectStatement(Statement statement) {
		protectValueTree(statement.getSubject());
		protectValueTree(statement.getPredicate());
		protectValueTree(statement.getObject());
		protectValueTree(statement.getContext());
	}

	@Override
	protected void notifyStatementAdded(Statement statement, boolean inferred) {
		// Values are protected only when a listener could keep the statement.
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

	/** Copies the dataset, protecting each of its graph values. */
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
		// The insert graph is copied only when one is set.
		if (dataset.getDefaultInsertGraphResource() != null) {
			copy.setDefaultInsertGraph(detachValue(dataset.getDefaultInsertGraphResource()));
		}
		return copy;
	}

	/** Copies the bindings, protecting each bound value. */
	private BindingSet copyBindings(BindingSet bindings) {
		if (bindings == null) {
			return null;
		}
		MapBindingSet copy = new MapBindingSet(bindings.size());
		for (Binding binding : bindings) {
			copy.addBinding(binding.getName(), detachValue(binding.getValue()));
		}
		return copy;
	}

	private void detachTupleValues(TupleExpr expression) {
		ExternalValuePreparation.initializeQueryModel(expression, LmdbStoreConnection::protectValueTree);
	}

	/** Whether every binding set assignment in the expression can be iterated repeatedly. */
	private static boolean hasRepeatableQueryInputs(TupleExpr expression) {
		class RepeatableInputVisitor extends AbstractQueryModelVisitor<RuntimeException> {
			private boolean repeatable = true;

			@Override
			public void meet(BindingSetAssignment assignment) {
				// A single non-repeatable assignment makes the whole expression non-repeatable. An
				// expression with no assignments counts as repeatable.
				repeatable &= assignment.hasRepeatableBindingSets();
			}
		}
		RepeatableInputVisitor visitor = new RepeatableInputVisitor();
		expression.visit(visitor);
		return visitor.repeatable;
	}

	/**
	 * Marks the current read as no longer replayable: the enclosing operation attempt is sealed, or, for the current
	 * admission attempt, the transaction stops being replayable.
	 */
	private void sealReadReplay() {
		ReadExposureScope scope = readThreadRegistration.get().exposure;
		// A no-op outside any read exposure scope.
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

	private <T extends Value> T detachValue(T value) {
		// Null passes through unchanged.
		if (value != null) {
			protectValueTree(value);
		}
		return value;
	}

	private Resource[] detachContexts(Resource[] contexts) {
		if (contexts == null) {
			return null;
		}
		Resource[] copy = contexts.clone();
		for (int i = 0; i < copy.length; i++) {
			copy[i] = detachValue(copy[i]);
		}
		return copy;
	}

	private <T> ReplayPlanIteration<T> openReplayPlan(ReplayFactory<T> factory) throws SailException {
		return openReplayPlan(factory, null);
	}

	/**
	 * Opens a result from the factory, reopening it when the LMDB map grows while the result is being created, up to
	 * the store's replay retry limit.
	 */
	private <T> ReplayPlanIteration<T> openReplayPlan(ReplayFactory<T> factory,
			OperationReadAttempt requestedAttempt) throws SailException {
		// Nested reads reuse the enclosing scope's operation attempt. A snapshot transaction gets
		// none and is replayed as a whole instead. Only an attempt created here is owned, and so
		// closed, by this call.
		OperationReadAttempt operationAttempt = requestedAttempt;
		boolean ownsOperationAttempt = false;
		if (operationAttempt == null) {
			ReadExposureScope parent = readThreadRegistration.get().exposure;
			if (parent != null) {
				operationAttempt = parent.operationAttempt;
			} else if (!isActive() || !isTransactionSnapshot()) {
				operationAttempt = createOperationReadAttempt(
						isActive() ? getTransactionIsolation() : lmdbStore.getDefaultIsolationLevel());
				ownsOperationAttempt = operationAttempt != null;
			}
		}
		try {
			int attempts = 0;
			while (true) {
				prepareForReadAttempt();
				long generation = beginReadCreation();
				// A negative generation means creation could not start. Top-level opens spin again
				// without counting an attempt; nested opens must not wait, so they throw to their
				// owning operation.
				if (generation < 0) {
					if (readThreadRegistration.get().scopeDepth > 0) {
						throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
								"LMDB map changed while opening a nested read result; retry its owning read operation");
					}
					continue;
				}
				ReadExposureScope exposure;
				CloseableIteration<? extends T> delegate = null;
				Throwable failure = null;
				try {
					exposure = beginReadExposureScope(null, operationAttempt);
				} catch (RuntimeException | Error scopeFailure) {
					// Pairs the beginReadCreation above when no exposure scope could be opened.
					endReadCreation();
					throw scopeFailure;
				}
				try {
					delegate = factory.open(exposure.valueScope);
				} catch (RuntimeException | Error openFailure) {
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
				List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				LmdbSailStore.MapGrowthToken growthToken;
				LmdbSailStore.MapResizeKind growthKind;
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// Adopts a replay already requested by another read of this transaction that
					// shares these read views.
					if (operationAttempt == null && isActive() && growthToken == null
							&& pendingGrowthToken != null
							&& readViews.stream().anyMatch(pendingGrowthViews::contains)) {
						// Another read of this transaction already requested a replay for these views.
						growthToken = pendingGrowthToken;
						growthKind = pendingGrowthKind;
					}
					boolean snapshotTransaction = operationAttempt == null
							&& isActive()
							&& isTransactionSnapshot();
					if (isMapResizeConflict(failure) && growthToken != null) {
						// A snapshot transaction cannot retry this read alone: the whole
						// transaction is flagged for replay. Other reads retry only while replay
						// is still available and the retry budget is not spent.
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
					} else if (failure == null && operationAttempt == null && replayRequested && isReplayEligibleLocked()) {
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
						} else if (!snapshotTransaction && (operationAttempt == null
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
						// Drops the operation's growth token once that growth has ended, so later
						// reads do not replay for it again.
						if (operationAttempt != null && operationAttempt.growthToken != null
								&& !lmdbStore.getBackingStore().isGrowthActive(operationAttempt.growthToken)) {
							operationAttempt.clearGrowth(operationAttempt.growthToken);
						}
						ReplayPlanIteration<T> plan = new ReplayPlanIteration<>(
								delegate,
								factory,
								generation,
								readViews,
								operationAttempt,
								ownsOperationAttempt,
								exposure.admissionAttempt,
								exposure.valueScope);
						// The plan is registered before the scope is closed, so it stays tracked
						// even if ending the scope throws.
						openReplayPlans.add(plan);
						try {
							endReadExposureScope(exposure);
						} finally {
							endReadCreation();
						}
						// The plan now owns the operation attempt.
						ownsOperationAttempt = false;
						return plan;
					}
					try {
						endReadExposureScope(exposure);
					} finally {
						endReadCreation();
					}
				}
				// The discarded delegate is closed outside the lock. A close error is tolerated
				// only when it is a runtime exception accepted as part of the replay. Any other
				// close error cancels the retry and becomes the failure, or is suppressed into it.
				if (delegate != null) {
					try {
						delegate.close();
					} catch (RuntimeException | Error cleanup) {
						if (!(retry && cleanup instanceof RuntimeException
								&& isAcceptedReplayClose(cleanup, exposure.admissionAttempt,
										growthToken))) {
							retry = false;
							if (failure == null) {
								failure = cleanup;
							} else if (cleanup != failure) {
								failure.addSuppressed(cleanup);
							}
						}
					}
				}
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
					// Only checked throwables reach this line; they are wrapped.
					throw new SailException("Unable to open an LMDB read result", failure);
				}
				// A nested read cannot reopen by itself; its owning read operation has to retry.
				if (readThreadRegistration.get().scopeDepth > 0) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB map changed while opening a read result; retry its owning read operation");
				}
				// Views are abandoned before waiting for the growth to end.
				for (LmdbSailStore.ReadViewLease readView : readViews) {
					readView.abandonUnobserved();
				}
				if (transactionReplay) {
					retirePendingReplayIfIdle();
				} else {
					retireSharedSnapshotsAfterReplay();
					lmdbStore.getBackingStore()
							.retireReservedEpoch(operationAttempt == null
									? readAttemptLease : operationAttempt.lease,
									newIdentitySet(readViews));
					awaitGrowthEnd(growthToken);
					clearCompletedGrowth(growthToken);
					if (operationAttempt != null) {
						operationAttempt.clearGrowth(growthToken);
					}
				}
				attempts++;
				// With a limit of 2, at most three opens are tried. A transaction replay is
				// bounded only by this check.
				if (attempts > lmdbStore.getReadOnlyReplayMaxRetries()) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB read result exceeded its map-growth replay limit");
				}
			}
		} finally {
			// Skipped once a plan has taken the attempt over.
			if (ownsOperationAttempt) {
				closeOperationReadAttempt(operationAttempt);
			}
		}
	}

	private long currentReadAttemptGeneration() {
		// Read under the lock so the 64-bit value is consistent with its writers.
		synchronized (readAttemptLock) {
			return readAttemptGeneration;
		}
	}
}
