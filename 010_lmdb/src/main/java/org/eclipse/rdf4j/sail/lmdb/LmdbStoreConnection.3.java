package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleDataset;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.base.SailSourceConnection;
import org.eclipse.rdf4j.sail.features.SailResultValueExposure;
import org.eclipse.rdf4j.sail.features.SailResultValueExtractor;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/**
	 * open() is called once per attempt, so it must build a fresh result from the same inputs
	 * every time.
	 */
	@FunctionalInterface
	private interface ReplayFactory<T> {

		CloseableIteration<? extends T> open() throws SailException;
	}

	protected final LmdbStore lmdbStore;

	/**
	 * Guards the read-creation, read-thread and map-growth replay state below.
	 */
	private final Object readAttemptLock = new Object();
	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());
	private final ThreadLocal<Integer> internalReadScopeDepth = ThreadLocal.withInitial(() -> 0);
	private final ThreadLocal<ReadExposureScope> activeReadExposureScope = new ThreadLocal<>();
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	private int activeReadCreations;
	private ReadThreadRegistration firstActiveReadThread;

	/**
	 * All fields except interruptedByConnection are read and written only under readAttemptLock.
	 * interruptedByConnection is volatile so it can be read without the lock.
	 */
	private static final class ReadThreadRegistration {

		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;
	}

	private volatile long readCancellationGeneration;
	private boolean replayRequested;
	private boolean replayInProgress;
	private boolean transactionReplayable = true;
	private boolean transactionFinished;
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections.newSetFromMap(new IdentityHashMap<>());
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	private long readAttemptGeneration;

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		// Arguments are protected before the factory captures them, because replays reuse these
		// same values after the original snapshot is gone.
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		// The contexts array is cloned so later changes by the caller cannot alter what a replay
		// queries.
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
		CloseableIteration<? extends Statement> source = order == null
				? super.getStatementsInternal(subj, pred, obj, includeInferred, contexts)
				: super.getStatementsInternal(order, subj, pred, obj, includeInferred, contexts);
		return new IterationWrapper<Statement>(source) {
			@Override
			public boolean hasNext() {
				// Each step checks whether a replay was requested for the current read scope, so a
				// stale snapshot is not read past that point.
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
			// An explicit stack is used instead of recursion, so deeply nested triple terms do not
			// grow the call stack.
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
		plan.rawExtractor = extractor;
		return plan;
	}

	private final class RawValueRegistration {

		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward, ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	private final Set<RawValueRegistration> rawValueRegistrations = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private void bindRepositorySource(CloseableIteration<?> source, RepositoryValueIteration<?> exposure) {
		synchronized (readAttemptLock) {
			// Registrations whose iteration was collected or whose replayable is closed are pruned
			// during the scan. Matching is by identity.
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

	private record ValueTreeVisit(Value value, boolean complete) {
	}

	static void protectValueTree(Value value) {
		if (value == null) {
			return;
		}
		if (value instanceof LmdbValue nativeValue) {
			nativeValue.getInternalIdentity().revision().protectExternalValue(nativeValue);
			return;
		}
		ArrayDeque<ValueTreeVisit> pending = new ArrayDeque<>();
		// FALSE marks a value still being visited and TRUE one fully visited. Meeting a FALSE
		// value again means the value contains itself, so the walk stops with an exception instead
		// of looping forever. Shared acyclic subterms are visited only once.
		IdentityHashMap<Value, Boolean> visited = new IdentityHashMap<>();
		pending.push(new ValueTreeVisit(value, false));
		while (!pending.isEmpty()) {
			ValueTreeVisit visit = pending.pop();
			Value current = visit.value;
			// Native values are protected through their own revision and are never descended into.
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
				pending.push(new ValueTreeVisit(current, true));
				if (current instanceof TripleTerm triple) {
					// Pushed in reverse so that the subject is popped and visited first.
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
		protectValueTree(statement.getSubject());
		protectValueTree(statement.getPredicate());
		protectValueTree(statement.getObject());
		protectValueTree(statement.getContext());
	}

	@Override
	protected void notifyStatementAdded(Statement statement, boolean inferred) {
		// Statements are protected only when listeners exist, since listeners are what expose them
		// outside the read.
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
	 * A null dataset stays null. Every graph is protected, and the default insert graph is copied
	 * only when set.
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
		bindings.forEach(binding -> copy.addBinding(binding.getName(), detachValue(binding.getValue())));
		return copy;
	}

	private void detachTupleValues(TupleExpr expression) {
		ExternalValuePreparation.initializeQueryModel(expression, LmdbStoreConnection::protectValueTree);
	}

	/**
	 * Any BindingSetAssignment whose binding sets cannot be repeated makes the whole expression
	 * non-repeatable.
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
		ReadExposureScope scope = activeReadExposureScope.get();
		if (scope == null) {
			return;
		}
		synchronized (readAttemptLock) {
			// Sealing an operation attempt stops its further replay. Without one, it applies to
			// the transaction only when this scope was admitted under the current lease.
			if (scope.operationAttempt != null) {
				scope.operationAttempt.sealed = true;
			} else if (scope.admissionAttempt == readAttemptLease) {
				transactionReplayable = false;
			}
		}
	}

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
		OperationReadAttempt operationAttempt = requestedAttempt;
		boolean ownsOperationAttempt = false;
		if (operationAttempt == null) {
			ReadExposureScope parent = activeReadExposureScope.get();
			if (parent != null) {
				operationAttempt = parent.operationAttempt;
			} else if (!isActive() || !isTransactionSnapshot()) {
				// Outside a snapshot transaction, each top-level read gets its own operation
				// attempt. It uses the transaction's isolation when active, or the store default
				// otherwise.
				operationAttempt = createOperationReadAttempt(
						isActive() ? getTransactionIsolation() : lmdbStore.getDefaultIsolationLevel());
				ownsOperationAttempt = operationAttempt != null;
			}
		}
		try {
			for (int attempts = 0;;) {
				prepareForReadAttempt();
				long generation = beginReadCreation();
				// A negative generation means a transaction replay is requested or running. A
				// nested read cannot wait for it while its owning read still holds the snapshot,
				// so it fails with a conflict. A top-level read loops back to prepare and try
				// again.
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
					endReadCreation();
					throw setupFailure;
				}
				try {
					delegate = factory.open();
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
				LmdbSailStore.MapResizeKind growthKind;
				LmdbSailStore.MapGrowthToken growthToken;
				List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// Outside a transaction snapshot, a read that shares any read view with an
					// earlier invalidated result takes over that result's pending growth token.
					// Without this, it would be returned on a snapshot already known to be stale.
					if (operationAttempt == null && isActive() && growthToken == null && pendingGrowthToken != null
							&& readViews.stream().anyMatch(pendingGrowthViews::contains)) {
						growthToken = pendingGrowthToken;
						growthKind = pendingGrowthKind;
					}
					boolean snapshotTransaction = operationAttempt == null && isActive() && isTransactionSnapshot();
					// A resize conflict is replayed in one of two ways. A snapshot transaction
					// requests a whole-transaction replay. Any other read retries this result
					// alone, within the read-only replay retry limit.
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
							// Growth was observed but replay is not allowed here, so the result is
							// failed instead of being returned on an invalidated snapshot.
							failure = new LmdbSailStore.MapResizeConflictException(growthKind,
									"LMDB read result cannot be replayed after its snapshot was invalidated");
						}
					}
					if (!retry && failure == null) {
						if (operationAttempt != null && operationAttempt.growthToken != null
								&& !lmdbStore.getBackingStore().isGrowthActive(operationAttempt.growthToken)) {
							operationAttempt.clearGrowth(operationAttempt.growthToken);
						}
						// The plan is registered before the exposure scope and read creation end,
						// so it is always tracked while its views are live. Clearing
						// ownsOperationAttempt hands the operation attempt to the plan, so the
						// finally block does not close it.
						ReplayPlanIteration<T> plan = new ReplayPlanIteration<>(delegate, factory, generation,
								readViews, operationAttempt, ownsOperationAttempt, exposure.admissionAttempt,
								exposure.valueScope);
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
				if (delegate != null) {
					try {
						delegate.close();
					} catch (RuntimeException | Error cleanup) {
						// A close failure is tolerated only when retrying and it is an accepted
						// replay-close exception for this admission and growth token. Anything
						// else cancels the retry and is reported, with later exceptions added as
						// suppressed.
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
					// Reached only with a checked Throwable, which is wrapped. Sail, runtime and
					// Error failures are rethrown unchanged.
					throw new SailException("Unable to open an LMDB read result", failure);
				}
				// A read nested inside another read scope must not replay on its own; its owning
				// read operation has to restart.
				if (internalReadScopeDepth.get() > 0) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB map changed while opening a read result; retry its owning read operation");
				}
				// Read views are abandoned before the reserved epoch is retired and growth is
				// awaited, so the old views do not hold the map back.
				for (LmdbSailStore.ReadViewLease readView : readViews) {
					readView.abandonUnobserved();
				}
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
				// The limit counts replays, not opens. With a limit of 3, the fourth replay throws
				// instead of opening again.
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
		synchronized (readAttemptLock) {
			return readAttemptGeneration;
		}
	}

	private long beginReadCreation() throws SailException {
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
			// Each read creation must be ended exactly once; a negative count means a double
			// release.
			if (--activeReadCreations < 0) {
				throw new IllegalStateException("LMDB read-creation scope released more than once");
			}
			endReadThread();
			// The active read-creation count changed, so every waiter on readAttemptLock is woken
			// to re-check its condition.
			readAttemptLock.notifyAll();
		}
	}

	private void beginReadThread() {
		assert Thread.holdsLock(readAttemptLock);
		if (!isOpen()) {
			throw new SailException("The LMDB connection is closed");
		}
		var registration = readThreadRegistration.get();
		// Only the outermost entry on a thread links its registration into the list and records
		// the current cancellation generation. Nested entries just count depth.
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
		assert Thread.holdsLock(readAttemptLock);
		var registration = readThreadRegistration.get();
		// The registration is unlinked only when the outermost scope ends, keeping the list to one
		// entry per reading thread.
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

	/**
	 * Cancels the reads in progress and wakes waiters under the same lock, so none keeps waiting
	 * after shutdown.
	 */
	protected void onShutdownRequested() {
		synchronized (readAttemptLock) {
			cancelActiveReads();
			readAttemptLock.notifyAll();
		}
	}

}
