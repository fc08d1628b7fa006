package org.eclipse.rdf4j.sail.lmdb;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.IntSupplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.concurrent.locks.Lock;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.BufferedIteration;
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
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryInterruptedException;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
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
import org.eclipse.rdf4j.sail.helpers.SlowQuerySupport;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

public class LmdbStoreConnection extends SailSourceConnection implements SailResultValueExposure {

	/**
	 * Holds the tuple expression built by the latest evaluation attempt during explain(); the
	 * replay factory in evaluateInternal writes it and getTupleExprForExplanation reads it, and
	 * the field is volatile so a write made on the thread running the factory is visible to the
	 * reader.
	 */
	private static final class ExplainTupleExprCapture {
		private volatile TupleExpr tupleExpr;
	}

	/**
	 * Returns the backing store that should cache the result of the current query, or null when result caching was not
	 * requested, an explanation is captured or a transaction is active.
	 */
	private LmdbSailStore resultCacheOwner(ExplainTupleExprCapture explanationCapture) {
		SlowQueryContextHolder.SlowQueryContext context = SlowQueryContextHolder.get();
		// A null return makes evaluateInternal skip both the cache lookup and the recording of the
		// result, so explain runs and reads inside an active transaction are evaluated afresh.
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
		// Exact class comparisons mean that a subclass of this connection, or a strategy subclass,
		// gets false here even without overriding anything.
		return getClass() == LmdbStoreConnection.class
				&& strategy.getClass() == LmdbEvaluationStrategy.class
				&& !isActive();
	}

	/**
	 * Used by the query replay factory in evaluateInternal: each call evaluates the expression
	 * again through the superclass and wraps the result so natively projected rows are captured
	 * into the attempt's value scope.
	 */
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
		/**
		 * Reports how many rows the source has buffered ahead; it is null when the source offers
		 * no such count, and ReplayableIteration.bufferObservedScan then reads nothing ahead.
		 */
		private final IntSupplier bufferedRows;
		/**
		 * Reused for every row; each capture replaces what the previous row left in it, and
		 * handleClose closes it.
		 */
		private final NativeProjectedBindingSet.CaptureScratch scratch =
				new NativeProjectedBindingSet.CaptureScratch();
		/**
		 * Starts true and drops to false when a row arrives that is not natively projected;
		 * ReplayableIteration reads it to decide whether to hand projection ownership to a
		 * repository pull, and pullRepositoryRow refuses to pull while it is true.
		 */
		private volatile boolean nativeProjection = true;

		private QueryValueCaptureIteration(CloseableIteration<? extends BindingSet> source,
				ValueResolutionScope valueScope) {
			super(source);
			this.valueScope = valueScope;
			bufferedRows = BufferedIteration.bufferedRowsSource(source);
		}

		@Override
		public BindingSet next() {
			// Native rows are captured before they are returned: when a repository value iteration
			// currently owns projection for this wrapper, the row is captured for the repository,
			// otherwise into this wrapper's value scope. A row of any other type marks the result
			// as not natively projected and drops what the scratch held for the previous row.
			BindingSet row = super.next();
			if (row instanceof NativeProjectedBindingSet nativeRow) {
				if (RepositoryValueIteration.capturesRepositoryProjection(this)) {
					nativeRow.captureRepositoryAndDetach(valueScope, scratch);
				} else {
					nativeProjection = true;
					nativeRow.captureAndDetach(valueScope, scratch);
				}
			} else {
				nativeProjection = false;
				scratch.discardPrevious();
			}
			return row;
		}

		@Override
		protected void handleClose() {
			scratch.close();
			super.handleClose();
		}
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(Resource subj, IRI pred, Value obj,
			boolean includeInferred, Resource... contexts) throws SailException {
		// The pattern values are protected before the factory closes over them, because the
		// factory runs again on every replay, possibly in a later read attempt, and must still be
		// able to use them.
		Resource statementSubject = detachValue(subj);
		IRI statementPredicate = detachValue(pred);
		Value statementObject = detachValue(obj);
		// Cloning the varargs array keeps later changes the caller makes to its own array out of
		// replays.
		Resource[] statementContexts = detachContexts(contexts);
		// The factory's value scope argument is not needed here: the exposure scope that
		// openReplayPlan opens around the call has already activated it on the thread.
		ReplayFactory<Statement> factory = valueScope -> openStatements(
				null, statementSubject, statementPredicate, statementObject, includeInferred, statementContexts);
		// Recording the statement extractor lets registerIteration create a raw value
		// registration, through which exposeIteration can bind a repository exposure to this
		// result.
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.STATEMENTS);
	}

	@Override
	protected CloseableIteration<? extends Statement> getStatementsInternal(StatementOrder order, Resource subj,
			IRI pred, Value obj, boolean includeInferred, Resource... contexts) throws SailException {
		// Same as the unordered read, except that the non-null order sends openStatements to the
		// ordered superclass overload on every replay.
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
		// A null order selects the unordered overload. Before each hasNext and next the wrapper
		// checks whether this thread's read was cancelled and passes the replay safepoint, so a
		// running scan stops at a row boundary with an exception once its enclosing read has been
		// asked to replay.
		CloseableIteration<? extends Statement> source = order == null
				? super.getStatementsInternal(subj, pred, obj, includeInferred, contexts)
				: super.getStatementsInternal(order, subj, pred, obj, includeInferred, contexts);
		return new IterationWrapper<Statement>(source) {
			@Override
			public boolean hasNext() {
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
	 * Initializes each LmdbValue reachable from the value. Literals recurse once into their
	 * datatype; triple terms use an explicit stack (removeLast takes the newest entry) so deep
	 * nesting does not grow the call stack. For <<s p <<a b c>>>> the stack holds s, p and the
	 * inner triple; the inner triple is taken first and adds a, b and c, and each literal met adds
	 * its datatype.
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
		// Mutates the plan in place and returns it so callers can use it directly in their return
		// statement; registerIteration later reads the extractor back from the plan.
		plan.rawExtractor = extractor;
		return plan;
	}

	@FunctionalInterface
	private interface ReplayFactory<T> {
		CloseableIteration<? extends T> open(ValueResolutionScope valueScope) throws SailException;
	}

	/**
	 * Lets evaluateInternal hand its factory and plan to registerIteration on the same thread
	 * through pendingEvaluationReplayPlan, for the case where the iteration that gets registered
	 * is not the plan object itself.
	 */
	private record ReplayPlan<T>(ReplayFactory<T> factory, long generation, List<LmdbSailStore.ReadViewLease> readViews,
			ReplayPlanIteration<T> iteration) {
	}

	/**
	 * Wraps an iteration opened from a replay factory and tracks the read views, operation attempt and map growth
	 * requests that belong to it.
	 */
	private final class ReplayPlanIteration<T> extends IterationWrapper<T> {
		private final ValueResolutionScope valueScope;
		/**
		 * Set by withRawValues after construction; it stays null for namespace reads, which
		 * therefore get no raw value registration.
		 */
		private SailResultValueExtractor<T> rawExtractor;
		/**
		 * Set by evaluateInternal; registerIteration copies it so read failures of a query result
		 * surface as QueryEvaluationException.
		 */
		private boolean queryResult;
		private final ReplayFactory<T> factory;
		private final long generation;
		private final List<LmdbSailStore.ReadViewLease> readViews;
		private final OperationReadAttempt operationAttempt;
		private final LmdbSailStore.ReadAttemptLease admissionAttempt;
		/**
		 * True while this plan is responsible for closing the operation attempt; it starts true
		 * only when openReplayPlan created the attempt, and transferOperationAttempt clears it
		 * when a ReplayableIteration takes over.
		 */
		private boolean ownsOperationAttempt;
		private LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		/**
		 * Counts distinct growth tokens this plan was asked to replay for;
		 * requestReplayForMapGrowth stops targeting the plan once it reaches the store's replay
		 * limit.
		 */
		private int replayAttempts;

		private ReplayPlanIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory,
				long generation, List<LmdbSailStore.ReadViewLease> readViews, OperationReadAttempt operationAttempt,
				boolean ownsOperationAttempt, LmdbSailStore.ReadAttemptLease admissionAttempt,
				ValueResolutionScope valueScope) {
			super(delegate);
			this.valueScope = valueScope;
			this.factory = factory;
			this.generation = generation;
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.ownsOperationAttempt = ownsOperationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		private OperationReadAttempt transferOperationAttempt() {
			// Clears ownership so that closing this plan afterwards leaves the attempt to its new
			// owner.
			ownsOperationAttempt = false;
			return operationAttempt;
		}

		private QueryValueCaptureIteration queryCapture() {
			// Non-null only when the plan directly wraps a query evaluation; statement, context
			// and namespace plans return null.
			return wrappedIter instanceof QueryValueCaptureIteration capture ? capture : null;
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind,
				LmdbSailStore.MapGrowthToken token) {
			// Repeated requests for the same token count once: tokens A, A, B leave replayAttempts
			// at 2, while kind and token take the latest values.
			if (growthToken != token) {
					replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
		}

		@Override
		protected void handleClose() {
			// Deregistering under the lock first stops growth callbacks from targeting a closing
			// plan and wakes threads waiting on the pending sets; the operation attempt is closed
			// in the finally block even when closing the delegate throws.
			synchronized (readAttemptLock) {
				openReplayPlans.remove(this);
				pendingPlanReplays.remove(this);
				notifyReadAttemptWaiters();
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

	private static boolean mustStopBufferedRead(RuntimeException failure) {
		// Failures recognized as replay safepoint failures, or with an interruption or resize
		// conflict anywhere in the cause chain, make bufferObservedScan rethrow at once; any other
		// failure is parked in the buffer and surfaces only after the rows read before it were
		// handed out.
		if (QueryExecutionContext.isReplaySafepointFailure(failure)) {
			return true;
		}
		for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
			if (cause instanceof QueryInterruptedException || cause instanceof InterruptedSailException
					|| cause instanceof InterruptedException
					|| cause instanceof LmdbSailStore.MapResizeConflictException) {
				return true;
			}
		}
		return false;
	}

	private static final class ObservedScanBuffer<T> {
		/**
		 * Rows read ahead of the consumer in arrival order, where each fill adds at most 31 rows,
		 * together with the failure that ended the read-ahead, if any.
		 */
		private final ArrayDeque<T> rows = new ArrayDeque<>(31);
		private RuntimeException failure;

		private boolean hasPending() {
			return !rows.isEmpty() || failure != null;
		}

		private void throwFailureIfDrained() {
			// Throws the parked failure only once the last buffered row is taken, so for rows r1
			// and r2 followed by failure f the consumer gets r1, r2 and then f.
			if (rows.isEmpty() && failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Iteration over a replayable read that can also serve rows directly to a repository value iteration.
	 */
	private final class ReplayableIteration<T> extends AbstractCloseableIteration<T>
			implements CooperativeCancellation, RepositoryValueIteration.DirectSource {
		private final ValueResolutionScope valueScope;
		private final SailResultValueExtractor<T> rawExtractor;
		private final boolean queryResult;
		private RawValueRegistration rawRegistration;
		/**
		 * A weak reference, so this result does not keep the repository exposure reachable; set by
		 * bindRepositorySource and cleared on close.
		 */
		private volatile WeakReference<RepositoryValueIteration<?>> repositoryExposure;
		/**
		 * Cancellation signal of the creating thread, kept only when it differs from the
		 * connection's own; pullRepositoryRow refuses to read once it is cancelled.
		 */
		private CancellationSignal creatorSignal;
		/**
		 * Replaced by replaceDelegate and nulled by closeDelegateForReplay; a null delegate makes
		 * currentDelegate open a replay.
		 */
		private volatile CloseableIteration<? extends T> delegate;
		private volatile QueryValueCaptureIteration queryCapture;
		private final ReplayFactory<T> factory;
		/**
		 * Generation of the attempt the delegate was opened in; for results without an operation
		 * attempt, currentDelegate compares it with readAttemptGeneration to spot a delegate left
		 * over from an earlier transaction attempt.
		 */
		private volatile long generation;
		/**
		 * Compared by markAttemptFinished with the finishing attempt, so only a delegate opened in
		 * that attempt is frozen.
		 */
		private long attemptGeneration;
		/**
		 * Set when the transaction attempt that opened the delegate finished; from then on
		 * currentDelegate returns the delegate as it is and growth requests no longer target this
		 * result.
		 */
		private volatile boolean attemptFinished;
		/**
		 * Set on close so CapturedReadContext.cancellationOwner treats worker tasks of this result
		 * as cancelled.
		 */
		private volatile boolean workerAdmissionClosed;
		/**
		 * Set once a read of this result has exposed rows; an observed result is no longer
		 * replayed and later reads go through ObservedRead.
		 */
		private volatile boolean observed;
		private volatile List<LmdbSailStore.ReadViewLease> readViews;
		/**
		 * Suppliers handed to other objects so they read the current views and build a worker
		 * scope at the moment they need them rather than at creation.
		 */
		private final java.util.function.Supplier<List<LmdbSailStore.ReadViewLease>> currentReadViews = () -> readViews;
		private final java.util.function.Supplier<QueryExecutionContext.WorkerScope> captureObservedWorkerScope = () -> observedWorkerScope(
				this);
		private final OperationReadAttempt operationAttempt;
		/**
		 * Lease of the attempt the current delegate was admitted under; replaceDelegate updates it
		 * and CapturedReadContext.checkActive compares against it to detect a replaced delegate.
		 */
		private volatile LmdbSailStore.ReadAttemptLease admissionAttempt;
		private LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		/**
		 * Views named by pending growth requests; ReadExposureScope.capture uses it to pass an
		 * active growth on to a scope that captures one of them, and retireResultReplays clears
		 * it.
		 */
		private java.util.Set<LmdbSailStore.ReadViewLease> growthViews = Collections
				.newSetFromMap(new IdentityHashMap<>());
		private int replayAttempts;
		private boolean replayInProgress;
		/**
		 * Failure from retiring this result's replay; currentDelegate rethrows it on the next
		 * read.
		 */
		private volatile Throwable replayFailure;
		private volatile boolean cancellationRequested;
		/**
		 * Guards activeThread, activeCalls and interruptDelivered, which requestCancellation reads
		 * to interrupt a thread inside a tracked call.
		 */
		private final Object callLock = new Object();
		private Thread activeThread;
		private int activeCalls;
		private boolean interruptDelivered;
		/**
		 * Row read by hasNext inside an observed read and kept for the following next;
		 * rowPrefetched marks it as present even when the row itself is null.
		 */
		private T prefetchedRow;
		private volatile boolean rowPrefetched;
		/**
		 * Read-ahead rows filled by bufferObservedScan; nulled under callLock on close so no new
		 * buffer is attached afterwards.
		 */
		private volatile ObservedScanBuffer<T> observedScanBuffer;

		private RepositoryValueIteration.SourcePull repositorySourcePull() {
			// A pull is returned only once the result is observed, its operation attempt is sealed
			// so it can no longer be replayed, and a repository exposure is bound; otherwise
			// callers read through the normal tracked path.
			return observed && operationAttempt != null && operationAttempt.sealed && repositoryExposure != null
					? RepositoryValueIteration.currentSourcePull(this)
					: null;
		}

		private <R> R trackedCall(AbstractSailConnection.ReadOperation<R> operation,
				RepositoryValueIteration.SourcePull retainOnAvailable,
				ObservedRead continuedRead) throws SailException {
			// Calls may nest on one thread; the count lets only the outermost exit clear
			// activeThread.
			synchronized (callLock) {
				activeCalls++;
				activeThread = Thread.currentThread();
			}
			try {
				// A continued read comes from a SourcePull that retained an ObservedRead after
				// hasNext, so next runs inside that same read instead of starting a tracked read.
				return continuedRead == null
						? executeTrackedRead(operation, this, retainOnAvailable)
						: continuedRead.execute(operation, null);
			} catch (QueryInterruptedException cancelled) {
				// Cancellation closes this result before the exception leaves, so the consumer
				// finds it closed.
				closeResources(cancelled, this::close);
				throw cancelled;
			} finally {
				synchronized (callLock) {
					if (--activeCalls == 0) {
						activeThread = null;
						// An interrupt sent by requestCancellation is cleared from the thread on
						// the outermost exit, so it does not stay pending in the caller's thread
						// after the call returns.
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
			// Returns false for a closed result and true otherwise, even when no thread was
			// running a call.
			if (isClosed()) {
				return false;
			}
			cancellationRequested = true;
			LmdbSailStore.ReadAttemptLease admission = admissionAttempt;
			// The admission lease is cancelled only when it is this result's own operation lease,
			// so cancelling one result leaves a lease shared with the transaction untouched.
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
				// The calling thread itself is not interrupted, and a tracked thread is
				// interrupted once per call; trackedCall clears the flag afterwards.
				if (thread != null && thread != Thread.currentThread() && !interruptDelivered) {
					interruptDelivered = true;
					thread.interrupt();
				}
			}
			// With no tracked call running, a repository exposure may be reading this source on
			// its own thread, so it is asked to interrupt that call.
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
			// Reads the next row while the observed read that hasNext runs in is still open, so
			// next can hand the row over without opening another read.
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
			// A prefetched row may be handed over directly only while the result cannot be
			// replayed and its snapshots still check as valid; otherwise hasNext and next go
			// through trackedCall, which returns the prefetched row inside a new tracked read.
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
				// Buffered rows were read earlier, so cancellation and snapshot validity are
				// checked again before any of them is handed out; a cancellation found here closes
				// the result.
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
			// When a repository pull runs and the query result is natively projected, the capture
			// is registered as the pull's projection owner for the duration of next, so the check
			// in QueryValueCaptureIteration.next can see the pull; the owner is reset in the
			// finally block.
			CloseableIteration<? extends T> current = currentDelegate();
			QueryValueCaptureIteration capture = queryCapture;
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
			// The read-ahead size is the source's reported buffered count capped at 31: a count of
			// 100 reads 31 rows, a count of 5 reads 5, and 0 or a negative count reads none.
			int count = Math.min(capture.bufferedRows.getAsInt(), 31);
			if (count <= 0 || !read.canContinueOnThisThread()) {
				return;
			}
			// The buffer is created under callLock and only while the result is still open,
			// because handleClose clears the field under the same lock.
			ObservedScanBuffer<T> buffered = observedScanBuffer;
			if (buffered == null) {
				synchronized (callLock) {
					if (isClosed()) {
						return;
					}
					buffered = new ObservedScanBuffer<>();
					observedScanBuffer = buffered;
				}
			}
			CloseableIteration<? extends T> cursor = currentDelegate();
			// Read-ahead stops when the thread is interrupted, the source runs out, or a replay or
			// close makes continuing on this thread impossible; each pulled row is validated
			// before it is buffered.
			for (int i = 0; i < count && read.canContinueOnThisThread(); i++) {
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
					// The read is validated before the failure is judged, so cancellation or an
					// invalid snapshot surfaces in place of the failure instead of being parked.
					read.validatePull();
					read.throwIfThreadCancelled();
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
			// A prefetched or buffered row means the source cursor has already moved past the last
			// row handed out, so removing through it would affect a different row.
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
			// True for a result whose transaction attempt finished while it stayed open with a
			// delegate; such detached results are read as they are, without waiting for or joining
			// replays.
			return attemptFinished && !isClosed() && delegate != null;
		}

		private void markAttemptFinished(long finishedGeneration) {
			// A delegate opened in another generation is not frozen: when generation 4 finishes
			// while the delegate came from generation 5, attemptFinished stays false.
			if (attemptGeneration == finishedGeneration) {
				attemptFinished = true;
			}
		}

		private CloseableIteration<? extends T> currentDelegate() throws SailException {
			// A stored replay failure is rethrown before anything else, SailExceptions as they are
			// and other throwables wrapped.
			if (replayFailure != null) {
				if (replayFailure instanceof SailException sailFailure) {
					throw sailFailure;
				}
				throw new SailException("Unable to replay an LMDB read result", replayFailure);
			}
			// With an operation attempt the result's own generation is the reference, so only a
			// delegate nulled by closeDelegateForReplay triggers a replay; without one, a
			// transaction replay that raised readAttemptGeneration makes the delegate stale, for
			// example opened in 4 while the connection is in 5.
			long currentGeneration = operationAttempt == null ? currentReadAttemptGeneration()
					: generation;
			CloseableIteration<? extends T> current = delegate;
			// A frozen result keeps its delegate; a missing one cannot be reopened because the
			// attempt that produced it has ended.
			if (attemptFinished) {
				if (current == null) {
					throw new SailException("The LMDB read result's transaction attempt is no longer available");
				}
				return current;
			}
			// A missing or outdated delegate is replaced by a fresh replay of the plan.
			if (current == null || generation != currentGeneration) {
				// A sealed attempt may not be replayed, so the read fails with a resize conflict
				// that the caller can retry as a whole.
				if (operationAttempt != null && operationAttempt.sealed) {
					throw new LmdbSailStore.MapResizeConflictException(
							growthKind, "The standalone LMDB read attempt cannot be replayed into a later transaction");
				}
				if (factory == null) {
					throw new SailException("The LMDB read result cannot be replayed");
				}
				// The replacement reuses this result's operation attempt and is removed from the
				// connection's plan sets at once, so later growth requests target this result
				// rather than the inner plan.
				ReplayPlanIteration<T> replacement = openReplayPlan(
						factory, operationAttempt);
				synchronized (readAttemptLock) {
					openReplayPlans.remove(replacement);
					pendingPlanReplays.remove(replacement);
				}
				// A close that raced with the replay wins: the replacement is closed and the read
				// fails.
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
			// The fields are cleared under readAttemptLock so a concurrent reader sees a null
			// delegate and replays, and growth checks no longer see the old views; the old
			// delegate goes to closeDelegateWhenIdle, which defers it while reads are active.
			CloseableIteration<? extends T> current;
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
			// All attempt state is swapped in one locked step, resetting attemptFinished and
			// setting both generations to the new one; the previous delegate, unless it is the
			// same object, is closed once reads are idle.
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
			if (previous != replacement) {
				closeDelegateWhenIdle(previous);
			}
		}

		private List<LmdbSailStore.ReadViewLease> readViews() {
			// Copied under the lock so callers iterate a stable list while growth handling may
			// replace the field.
			synchronized (readAttemptLock) {
				return List.copyOf(readViews);
			}
		}

		private void addReadViews(List<LmdbSailStore.ReadViewLease> additionalViews) {
			synchronized (readAttemptLock) {
				// Adding the one lease the result already holds keeps it as the single view;
				// otherwise the union is built by identity, so [A] plus [B, A] yields A and B once
				// each.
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
			// Teardown order: worker admission is shut, read-ahead rows are dropped, the result
			// leaves the raw value registrations and its exposure, cancellation is forwarded to
			// the delegate before it is closed, the result leaves the replay sets, and its
			// operation attempt is closed. closeResources runs each step even after one fails and
			// throws the first failure.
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
			closeResources(null, () -> CooperativeCancellation.forward(current),
					this::closeDelegateForReplay, () -> {
						synchronized (readAttemptLock) {
							replayableIterations.remove(this);
							pendingResultReplays.remove(this);
							notifyReadAttemptWaiters();
						}
					}, () -> closeOperationReadAttempt(operationAttempt));
		}
		/**
		 * Number of ObservedRead instances currently begun for this result; hasNext prefetches a
		 * row only while one is open.
		 */
		private int openObservedReads;
		/**
		 * Read reused across pullRepositoryRow calls; it is created idle so each pull begins and
		 * finishes it.
		 */
		private ObservedRead repositoryRead;
		/**
		 * Blocks re-entry into pullRepositoryRow from within its own read.
		 */
		private boolean repositoryPullActive;
		/**
		 * Cached registration of the thread that last pulled; refreshed from the thread-local when
		 * a different thread pulls.
		 */
		private ReadThreadRegistration repositoryPullThread;
		/**
		 * Hand-off flag from hasNext to next for buffered rows; next clears it whether or not it
		 * reuses the validation.
		 */
		private boolean bufferedRowValidated;

		private ReplayableIteration(CloseableIteration<? extends T> delegate, ReplayFactory<T> factory, long generation,
				List<LmdbSailStore.ReadViewLease> readViews, OperationReadAttempt operationAttempt,
				LmdbSailStore.ReadAttemptLease admissionAttempt, ValueResolutionScope valueScope,
				SailResultValueExtractor<T> rawExtractor, boolean queryResult, QueryValueCaptureIteration queryCapture) {
			this.valueScope = valueScope;
			this.rawExtractor = rawExtractor;
			this.queryResult = queryResult;
			this.queryCapture = queryCapture;
			this.delegate = delegate;
			this.factory = factory;
			this.generation = generation;
			// attemptGeneration starts equal to generation, so finishing the attempt the result
			// was opened in freezes it.
			this.attemptGeneration = generation;
			this.readViews = List.copyOf(readViews);
			this.operationAttempt = operationAttempt;
			this.admissionAttempt = admissionAttempt;
		}

		private void requestGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
				Set<LmdbSailStore.ReadViewLease> views) {
			// Once the attempt is finished the result is frozen and growth requests are ignored;
			// otherwise a new token counts as one more replay attempt and its views add to those
			// already recorded.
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
				// Rows come from three places in order: a prefetched row that can be handed over,
				// rows buffered by a read-ahead, then a tracked read of the delegate.
				if (rowPrefetched && canHandOverPrefetchedRow()) {
						return true;
					}
					ObservedScanBuffer<T> buffered = observedScanBuffer;
					if (buffered != null && buffered.hasPending()) {
						validateBufferedScan();
						buffered.throwFailureIfDrained();
						bufferedRowValidated = true;
						return true;
					}
					RepositoryValueIteration.SourcePull pull = repositorySourcePull();
					// Inside the tracked call a row already prefetched still counts; a new row is
					// prefetched only when no repository pull is active and an observed read is
					// open, so next finds it without reopening a read.
					boolean hasNext = trackedCall(() -> {
						if (rowPrefetched) {
							return true;
						}
						boolean available = currentDelegate().hasNext();
						if (available && pull == null && openObservedReads > 0) {
							prefetchRow();
						}
						return available;
					}, pull == null ? null : pull.claimAvailability(), null);
				// Exhaustion closes the result at once, releasing its delegate and attempt.
				if (!hasNext) {
					close();
				}
				return hasNext;
			} catch (SailException failure) {
				closeResources(failure, this::close);
				throw queryResult ? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
						: failure;
			}
		}

		@Override
		public T next() {
			if (isClosed()) {
				throw new NoSuchElementException("The iteration has been closed.");
			}
			try {
				if (rowPrefetched && canHandOverPrefetchedRow()) {
					return takePrefetchedRow();
					}
					RepositoryValueIteration.SourcePull pull = repositorySourcePull();
					ObservedScanBuffer<T> buffered = observedScanBuffer;
					if (buffered != null && buffered.hasPending()) {
						// The validation done in hasNext() is only reused when a repository pull is active; otherwise
						// the buffered scan is validated again before the row is handed out.
						boolean validated = bufferedRowValidated && pull != null;
						bufferedRowValidated = false;
						if (!validated) {
							validateBufferedScan();
						}
						buffered.throwFailureIfDrained();
						// The row was pulled during read-ahead, so its raw values are protected
						// only now, as it is handed out.
						T row = buffered.rows.removeFirst();
						protectRawRow(row);
						return row;
					}
					// A prefetched row is taken inside a tracked call when it could not be handed
					// over directly; a pull's retained read, if any, is taken over so the row is
					// read inside it.
					return trackedCall(() -> rowPrefetched ? takePrefetchedRow() : pullAndProtectRow(pull),
							null, pull == null ? null : pull.takeRead());
				} catch (NoSuchElementException failure) {
					close();
					throw failure;
				} catch (SailException failure) {
					closeResources(failure, this::close);
					throw queryResult ? new QueryEvaluationException("Unable to read from an LMDB iteration", failure)
							: failure;
				}
			}

		@Override
		public Object pullRepositoryRow() {
			CancellationSignal creator = creatorSignal;
			// Fails once the workload that created the result has been cancelled.
			if (creator != null && creator.isCancelled()) {
				throw new SailException("The workload that created this result is shutting down");
			}
			QueryValueCaptureIteration capture = queryCapture;
			// The sentinel sends the caller back to the regular next path: this path needs a
			// sealed, observed, open result with no prefetched row and a query capture whose rows
			// are not natively projected.
			if (repositoryPullActive || !observed || operationAttempt == null || !operationAttempt.sealed || rowPrefetched
					|| capture == null || capture.nativeProjection || isClosed()) {
				return RepositoryValueIteration.PULL_UNAVAILABLE;
			}
			ReadThreadRegistration thread = repositoryPullThread;
			if (thread == null || thread.owner != Thread.currentThread()) {
				thread = readThreadRegistration.get();
				repositoryPullThread = thread;
			}
			// A thread already inside a read scope or an exposure cannot start its own observed
			// read here.
			if (thread.scopeDepth > 0 || thread.exposure != null) {
				return RepositoryValueIteration.PULL_UNAVAILABLE;
			}
			try {
				ObservedScanBuffer<T> buffered = observedScanBuffer;
				// Read-ahead rows from an earlier pull are served first, after revalidation.
				if (buffered != null && buffered.hasPending()) {
					validateBufferedScan();
					buffered.throwFailureIfDrained();
					return buffered.rows.removeFirst();
				}
				ObservedRead read = repositoryRead;
				if (read == null) {
					repositoryRead = read = new ObservedRead(this, false);
				}
				repositoryPullActive = true;
				boolean available;
				T row = null;
				try {
					// The delegate is read inside an ObservedRead begun on this thread; a read
					// failure is passed to finish so cleanup failures are suppressed into it.
					read.begin(thread);
					Throwable failure = null;
					try {
						available = currentDelegate().hasNext();
						read.validatePull();
						if (available) {
							// If a replay or close became pending between hasNext and next, the
							// read is finished and begun again so the row pull runs under a fresh
							// registration.
							if (!read.canContinueOnThisThread()) {
								read.finish(null);
								read.begin(thread);
							}
							read.throwIfThreadCancelled();
							row = currentDelegate().next();
								// The pulled row is validated again before the scan is buffered.
								read.validatePull();
								bufferObservedScan(read);
						}
					} catch (RuntimeException | Error readFailure) {
						failure = readFailure;
						throw readFailure;
					} finally {
						read.finish(failure);
					}
				} finally {
					repositoryPullActive = false;
				}
				// Exhaustion closes the result and reports PULL_ENDED, a sentinel distinct from a
				// null row.
				if (!available) {
					close();
					return RepositoryValueIteration.PULL_ENDED;
				}
				return row;
			} catch (QueryInterruptedException cancelled) {
				closeResources(cancelled, this::close);
				throw cancelled;
			} catch (NoSuchElementException failure) {
				close();
				throw failure;
			} catch (SailException failure) {
				closeResources(failure, this::close);
					throw queryResult ? new QueryEvaluationException(
							"Unable to read from an LMDB iteration", failure)
							: failure;
				}
			}

			private T pullAndProtectRow(RepositoryValueIteration.SourcePull pull) {
				T row = pullRowForExposure(pull);
				protectRawRow(row);
				return row;
			}

			private void protectRawRow(T row) {
				// Raw values are protected through the extractor unless a repository exposure is
				// itself pulling from this source, in which case no protection is applied here.
				WeakReference<RepositoryValueIteration<?>> owner = repositoryExposure;
				RepositoryValueIteration<?> exposure = owner == null ? null : owner.get();
				if (rawExtractor != null && (exposure == null || !exposure.isPullingSource())) {
					rawExtractor.extract(row, LmdbStoreConnection::protectValueTree);
				}
			}
	}

	@Override
	protected void removeStatementsInternal(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// Only records the removal in the pending change event, which commit or a NONE checkpoint
		// rollback publishes.
		sailChangedEvent.setStatementsRemoved(true);
	}

	@Override
	public boolean removeInferredStatement(Resource subj, IRI pred, Value obj, Resource... contexts)
			throws SailException {
		// Recording the write attempt first also stops replays of this transaction's reads, since
		// the replay checks test transactionWriteAttempted.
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
		// Namespace changes record a transaction write but no statement write with the backing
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
		// Repository exposures close first, then finishReadAttempt waits for the attempt's reads
		// to drain before the superclass closes; the finally block releases writer state, the
		// transaction read view and the admission even when that sequence fails.
		try {
			closeResources(null,
					this::closeRepositoryValueIterations, this::finishReadAttempt, super::closeInternal);
		} finally {
			lmdbStore.getBackingStore().completeWriterRollback(this);
			releaseTransactionReadView();
			completeTransactionAdmission();
		}
	}

	private final class RawValueRegistration {
		/**
		 * Both references are weak so a registration keeps neither iteration alive;
		 * bindRepositorySource prunes entries whose referents were collected or whose result is
		 * closed.
		 */
		private final WeakReference<CloseableIteration<?>> outward;
		private final WeakReference<ReplayableIteration<?>> replayable;

		private RawValueRegistration(CloseableIteration<?> outward, ReplayableIteration<?> replayable) {
			this.outward = new WeakReference<>(outward);
			this.replayable = new WeakReference<>(replayable);
		}
	}

	/**
	 * Worker scope captured for a read so another thread can run part of it against the same
	 * admission, generation and views; activate joins the worker to the read and the returned
	 * activation leaves it.
	 */
	private final class CapturedReadContext implements QueryExecutionContext.WorkerScope {

		/**
		 * Captured when the context is built, like the generations below, so checkActive can tell
		 * whether the owner, the lifecycle, the connection or the admission moved on since then.
		 */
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
			// -1 when there is no owner; otherwise the owner's generation at capture, compared
			// again in checkActive.
			this.observationGeneration = observationOwner == null ? -1L : observationOwner.generation;
			this.views = views;
			this.preferred = preferred;
		}

		@Override
		public void checkActive() {
			// Checks run from cancellation to staleness: a cancelled owner throws
			// ReadOperationClosedException, a closed operation attempt a SailException, and an
			// admission whose generation, views or owner binding changed a SailConflictException.
			// For example, an admission captured at generation 7 that now reports 8 makes the
			// worker retry.
			Object owner = cancellationOwner();
			if (owner != null) {
				throw new ReadOperationClosedException(owner);
			}
			if (operationAttempt != null && operationAttempt.closed) {
				throw new SailException("The dispatched LMDB read operation has already finished");
			}
			if (admission == null || admission.generation() != generation
					|| (views.isEmpty() && admission.isClosed())
					|| (observationOwner != null
							&& (observationOwner.generation != observationGeneration
									|| observationOwner.admissionAttempt != admission))) {
				throw new SailConflictException(
						"The dispatched LMDB read attempt has already finished; retry the read");
			}
		}

		private Object cancellationOwner() {
			// Priority: the result's own close or cancellation, then the creating thread's
			// lifecycle signal, then a connection-wide cancellation that raised
			// readCancellationGeneration after capture.
			if (observationOwner != null
					&& (observationOwner.workerAdmissionClosed || observationOwner.cancellationRequested)) {
				return observationOwner;
			}
			if (lifecycleCancellation.isCancelled()) {
				return lifecycleCancellation;
			}
			return cancellationGeneration != readCancellationGeneration ? LmdbStoreConnection.this : null;
		}

		@Override
		public boolean ownsCancellation(Object owner) {
			// Matches exactly the three owners cancellationOwner can report, so callers can
			// recognize their own cancellation.
			return owner != null && (owner == observationOwner || owner == lifecycleCancellation
					|| owner == LmdbStoreConnection.this);
		}

		@Override
		public Object consumeInterruptionOwner() {
			// Reports the connection as owner once per interrupt it caused on a thread inside a
			// read, clearing the flag that cancelActiveReads set.
			ReadThreadRegistration registration = readThreadRegistration.get();
			if (registration.depth > 0 && registration.interruptedByConnection) {
				registration.interruptedByConnection = false;
				return LmdbStoreConnection.this;
			}
			return null;
		}

		@Override
		public QueryExecutionContext.Activation activate() {
			// Checked once before taking the lock and again under it, where the owner's close and
			// the attempt's close are also checked, so a worker cannot join a read that ended in
			// between.
			checkActive();
			synchronized (readAttemptLock) {
				if (observationOwner != null && observationOwner.isClosed()) {
					throw new ReadOperationClosedException(observationOwner);
				}
				if (operationAttempt != null && operationAttempt.closed) {
					throw new SailException("The dispatched LMDB read operation has already finished");
				}
				checkActive();
				// The worker counts as an active read, which holds off replays and deferred
				// delegate closes until the activation is closed.
				beginReadThread();
				activeReadOperations++;
			}
			SailClosable binding = null;
			ReadExposureScope exposure = null;
			// The thread's scope depth is raised only after the views and exposure scope are in
			// place, so nested reads on the worker then run directly inside this scope.
			int oldDepth = readThreadRegistration.get().scopeDepth;
			try {
				binding = lmdbStore.getBackingStore()
						.enterCapturedReadViews(admission, generation, views, preferred);
				exposure = beginReadExposureScope(observationOwner, operationAttempt, valueScope, true);
				exposure.admissionAttempt = admission;
				exposure.captureAll(views);
				readThreadRegistration.get().scopeDepth = oldDepth + 1;
			} catch (RuntimeException | Error failure) {
				// Partial setup is undone in reverse: exposure scope, then view binding, then the
				// read-operation count, with cleanup failures suppressed into the original one.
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
				closeResources(failure, endReadOperation().stream().map(it -> (Runnable) it::close)
						.toArray(Runnable[]::new));
				throw failure;
			}
			SailClosable retainedBinding = binding;
				ReadExposureScope installedExposure = exposure;
			// The returned activation undoes the setup in reverse, restores the thread's scope
			// depth, ends the read operation, closes delegates whose close was deferred, and
			// retires a pending replay when it was the last active read; the first failure is
			// thrown with later ones suppressed.
			return () -> {
					Throwable closeFailure = null;
				try {
					endReadExposureScope(installedExposure);
				} catch (RuntimeException | Error cleanupFailure) {
					closeFailure = cleanupFailure;
				} finally {
					readThreadRegistration.get().scopeDepth = oldDepth;
				}
				try {
					retainedBinding.close();
				} catch (RuntimeException | Error cleanupFailure) {
					if (closeFailure == null) {
						closeFailure = cleanupFailure;
					} else if (cleanupFailure != closeFailure) {
						closeFailure.addSuppressed(cleanupFailure);
					}
				}
					List<CloseableIteration<?>> deferredCloses;
					boolean retirePending;
					synchronized (readAttemptLock) {
						deferredCloses = endReadOperationLocked();
						retirePending = activeReadOperations == 0 && (replayRequested
								|| !pendingResultReplays.isEmpty() || !pendingPlanReplays.isEmpty());
					}
					closeFailure = closeDeferredDelegates(deferredCloses, closeFailure);
						if (retirePending) {
							try {
								retirePendingReplayIfIdle();
							} catch (RuntimeException | Error cleanupFailure) {
								if (closeFailure == null) {
									closeFailure = cleanupFailure;
								} else if (cleanupFailure != closeFailure) {
									closeFailure.addSuppressed(cleanupFailure);
								}
							}
						}
						if (closeFailure instanceof RuntimeException runtime) {
							throw runtime;
						}
						if (closeFailure instanceof Error error) {
							throw error;
						}
					};
		}

	}

	/**
	 * Binds the repository exposure to the replayable iteration registered for the given source, pruning stale
	 * registrations on the way.
	 */
	private void bindRepositorySource(CloseableIteration<?> source, RepositoryValueIteration<?> exposure) {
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
				// Matched by identity against the iteration that super.registerIteration returned,
				// so only a result registered through registerIteration is bound.
				if (outward == source) {
					exposure.bindObservedSource(replayable);
					replayable.repositoryExposure = new WeakReference<>(exposure);
					return;
				}
			}
		}
	}

	/**
	 * complete marks the post-order exit of a value, reached after its children were visited.
	 */
	private record ValueTreeVisit(Value value, boolean complete) {
	}

	/**
	 * Protects every native leaf reachable from the value. A value met again while it is still on the current path is a
	 * cycle and cannot be exposed.
	 */
	static void protectValueTree(Value value) {
		// Native values are protected directly; values that are neither triple terms nor literals
		// hold nothing native and are skipped.
		if (value instanceof LmdbValue nativeValue) {
			nativeValue.getInternalIdentity().revision().protectExternalValue(nativeValue);
			return;
		}
		if (!(value instanceof TripleTerm) && !(value instanceof Literal)) {
			return;
		}

		ArrayDeque<ValueTreeVisit> pending = new ArrayDeque<>();
		// A value absent from the map is unvisited, FALSE means it is on the current path and TRUE
		// that it is done; native leaves are not recorded, so a shared native leaf is protected at
		// each occurrence.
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
			// A term reached again after it was completed, such as a triple shared by two parents,
			// is skipped; one reached while still FALSE is its own ancestor.
			Boolean completed = visited.get(current);
			if (completed != null) {
				if (!completed) {
					throw new IllegalArgumentException("Cyclic RDF value cannot be exposed");
				}
				continue;
			}
			visited.put(current, Boolean.FALSE);
			// The exit marker goes under the children so the value is marked done only after them;
			// children are pushed in reverse so the subject is processed first.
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

	private void protectStatement(Statement statement) {
		protectValueTree(statement.getSubject());
		protectValueTree(statement.getPredicate());
		protectValueTree(statement.getObject());
		// A null context fails the instanceof checks in protectValueTree and is skipped.
		protectValueTree(statement.getContext());
	}

	@Override
	protected void notifyStatementAdded(Statement statement, boolean inferred) {
		// Statements are protected only when listeners will receive them.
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
		// The copy holds the same value objects, protected, in a new dataset; null stays null.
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

	/** Copies the bindings, protecting each bound value. */
	private BindingSet copyBindings(BindingSet bindings) {
		// Keeps each binding's value object, protected, in a new binding set; null stays null.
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
		// Walks the query model and protects the values it holds, so the evaluated or explained
		// tree can be handed out.
		ExternalValuePreparation.initializeQueryModel(expression, LmdbStoreConnection::protectValueTree);
	}

	/** Whether every binding set assignment in the expression can be iterated repeatedly. */
	private static boolean hasRepeatableQueryInputs(TupleExpr expression) {
		// Repeatability is the AND over the binding set assignments, so an expression with none
		// counts as repeatable and a single one-shot input makes the whole query non-repeatable.
		class RepeatableInputVisitor extends AbstractQueryModelVisitor<RuntimeException> {
			private boolean repeatable = true;

			@Override
			public void meet(BindingSetAssignment assignment) {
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
		// Outside an exposure scope there is nothing to seal; a scope without operation attempt
		// seals the transaction only when it runs on the connection's current admission lease.
		ReadExposureScope scope = readThreadRegistration.get().exposure;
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
		// Protects in place and returns the same object; null passes through.
		if (value != null) {
			protectValueTree(value);
		}
		return value;
	}

	private Resource[] detachContexts(Resource[] contexts) {
		// Null stays null and an empty array becomes an empty copy; each element is protected.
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
		// Lets openReplayPlan choose or create the operation attempt itself.
		return openReplayPlan(factory, null);
	}

	/**
	 * Opens a result from the factory, reopening it when the LMDB map grows while the result is being created, up to
	 * the store's replay retry limit.
	 */
	private <T> ReplayPlanIteration<T> openReplayPlan(ReplayFactory<T> factory,
			OperationReadAttempt requestedAttempt) throws SailException {
		OperationReadAttempt operationAttempt = requestedAttempt;
		boolean ownsOperationAttempt = false;
		// An explicit attempt is used as given; otherwise a parent scope's attempt is inherited,
		// and outside a snapshot transaction a new attempt is created and owned here until a plan
		// takes it. Inside a snapshot transaction the attempt stays null and reads run on the
		// connection's lease.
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
				// Waits for a pending transaction replay to finish and rethrows a stored replay
				// failure.
				prepareForReadAttempt();
				long generation = beginReadCreation();
				// -1 means a transaction replay began after the wait; a top-level caller loops and
				// waits again, but inside an enclosing read scope the thread cannot wait, so the
				// owning read is told to retry.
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
					// The scope collects the read views the factory opens and receives growth
					// requests for them; if it cannot be set up, the creation count taken above is
					// released.
					exposure = beginReadExposureScope(null, operationAttempt);
				} catch (RuntimeException | Error scopeFailure) {
					endReadCreation();
					throw scopeFailure;
				}
				try {
					// An open failure is kept rather than thrown so the growth decision below can
					// turn a resize conflict into a retry.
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
				// Decided under the lock: a resize conflict with a token replays the whole
				// transaction attempt in a snapshot transaction or, outside one, reopens just this
				// result while replay is available and under the limit; a clean open still retries
				// if a transaction replay is pending or a growth token arrived meanwhile; growth
				// that cannot be replayed becomes a conflict.
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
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
					// On success, a growth token the operation attempt still holds is dropped once
					// that growth is no longer active, and the plan joins openReplayPlans so
					// growth callbacks can reach it.
					if (!retry && failure == null) {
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
						openReplayPlans.add(plan);
						try {
							// The exposure scope and creation count end before returning, with the
							// creation count released even if ending the scope throws.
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
				// A delegate from a failed or retried open is closed; a close failure stops
				// retrying unless it is the safepoint conflict raised for this admission and
				// growth episode.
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
				// Without a retry the kept failure is thrown, runtime exceptions and Errors as
				// they are and checked throwables wrapped.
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
				// Nested inside another read's scope, this open cannot retry alone; the enclosing
				// read has to replay.
				if (readThreadRegistration.get().scopeDepth > 0) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB map changed while opening a read result; retry its owning read operation");
				}
				// Before reopening, views of the failed attempt are abandoned; a transaction
				// replay is retired for the whole connection, while a result replay retires shared
				// snapshots and the reserved epoch, waits for the growth to end and clears its
				// token.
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
				// With a limit of 2, a retry that raises attempts to 3 throws instead of opening
				// again.
				attempts++;
				if (attempts > lmdbStore.getReadOnlyReplayMaxRetries()) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB read result exceeded its map-growth replay limit");
				}
			}
		} finally {
			// An attempt created here and not handed to a plan is closed, including when opening
			// fails.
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

	private void notifyNoneCheckpointRollback() {
		try {
			// If a NONE-isolation checkpoint was published during the transaction, an event with
			// the accumulated added and removed flags is sent even on rollback; the flags and the
			// pending event are reset in every case.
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
		// For a prepared active transaction, flush ends the current update instead of flushing
		// through the superclass.
		if (!isActive() || !transactionPrepared()) {
			super.flush();
			return;
		}
		endUpdate(null);
	}

	@Override
	protected void rollbackInternal() throws SailException {
		// Captured before teardown because completeTransactionAdmission, which runs later, clears
		// writeAttempt; without one, the store is asked for the writer attempt that failed.
		WriteAttempt rollbackAttempt = writeAttempt != null
				? writeAttempt
				: lmdbStore.getBackingStore().failedWriterAttempt(this);
		try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
			// Each step runs under writer ownership and closeResources tries them all even after
			// one fails, in this order: drain reads, drop the frozen batch, undo the initial
			// import and pending NONE writes, roll back store and superclass state, finish writer
			// rollback and import, release read view, lock, adjacency write and admission, rebuild
			// after import, send the checkpoint event.
			closeResources(
					null,
					() -> finishReadAttempt(),
					() -> {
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
		// A real update must pass mutation admission before it ends.
		if (op != null) {
			verifyMutationAdmission();
		}
		// For NONE-compatible transactions, pending writes are flushed and the initial import
		// completed before the superclass ends the update inside a store publication.
		if (!isActive() || !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			super.endUpdateInternal(op);
			return;
		}
		lmdbStore.getBackingStore().flushNonePending(this, true);
		lmdbStore.getBackingStore().completeInitialRunImportBeforeRead(this);
		try (SailClosable publication = lmdbStore.getBackingStore().beginPublication(this)) {
			super.endUpdateInternal(op);
		}
	}

	@Override
	public void startUpdate(UpdateContext op) throws SailException {
		// Admission is checked even for a null update context; only a real context counts as a
		// write attempt.
		verifyMutationAdmission();
		if (op != null) {
			markTransactionWriteAttempted();
		}
		super.startUpdate(op);
	}

	@Override
	protected SailClosable beginDatasetAcquisition(IsolationLevel level) throws SailException {
		LmdbSailStore backing = lmdbStore.getBackingStore();
		// Only a read outside getNamespaceInternal and openNamespaces completes the initial import
		// itself under writer ownership; every caller then waits for the import.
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
				// A transaction read view is created lazily and reused for snapshot-compatible
				// reads on the connection's own attempt; reads in an operation attempt or a
				// borrowed scope get none.
				ReadExposureScope readScope = readThreadRegistration.get().exposure;
				if ((readScope == null || readScope.operationAttempt == null
						&& readScope.admissionAttempt == readAttemptLease)
						&& isActive() && level.isCompatibleWith(IsolationLevels.SNAPSHOT)) {
					synchronized (readViewLock) {
						if (transactionReadView == null) {
							transactionReadView = lmdbStore.getBackingStore()
									.createTransactionReadView(mapGrowthObserver, readAttemptLease);
						}
						readView = transactionReadView;
					}
				}
				// Admission and growth observer come from the current scope's attempt when there
				// is one, so growth reaches the operation that did the read.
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
				// The admitted lease is captured into the current scope so growth on it reaches
				// that scope.
				if (readScope != null) {
					readScope.capture(datasetAdmission.readViewLease());
				}
				SailClosable admission = datasetAdmission;
				boolean outermost = SailSource.isOutermostDatasetAcquisition(admission);
				// The writer owner is released before the admission is wrapped.
				writerOwner.close();
				acquisition = SailSource.DatasetAcquisition.wrap(admission::close, outermost);
			} catch (RuntimeException | Error failure) {
				// On failure the writer owner is still released; the cleanup gate is released in
				// the outer finally either way.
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
		// Only an active transaction at exactly NONE uses the backing store's NONE mutation read.
		if (!isActive() || level != IsolationLevels.NONE) {
			return super.beginMutationDatasetAcquisition(level);
		}
		return lmdbStore.getBackingStore().enterNoneMutationRead(this);
	}

	@Override
	protected String getNamespaceInternal(String prefix) throws SailException {
		// A NONE-isolation checkpoint snapshot answers directly; otherwise the depth counter tells
		// beginDatasetAcquisition that this is a namespace read, so it does not complete the
		// initial import itself.
		LmdbSailStore.CheckpointNamespaceSnapshot checkpointNamespaces = checkpointNamespaceSnapshot();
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

	@Override
	protected <T> T executeReadOperation(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		// Inside a read scope the operation runs directly after the safepoint check, leaving
		// retries to the outer read.
		if (readThreadRegistration.get().scopeDepth > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		return executeTrackedRead(operation);
	}

	@Override
	protected <T, E extends Exception> CloseableIteration<T> registerIteration(
			CloseableIteration<T> iteration) {
		// These defaults describe a result with no replay plan: current generation, no views, no
		// factory, and the connection's lease and value scope.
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
		// The plan stashed by evaluateInternal is consumed at once, so a later registration on
		// this thread cannot pick it up.
		ReplayPlan<?> evaluationPlan = pendingEvaluationReplayPlan.get();
		if (evaluationPlan != null) {
			pendingEvaluationReplayPlan.set(null);
		}
		// An open evaluation plan takes precedence over the registered iteration's own plan.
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
		// The creating thread's signal is kept only when it is a real signal other than the
		// connection's own.
		CancellationSignal creator = CancellationSignal.current();
		if (creator != CancellationSignal.NONE && creator != cancellationSignal()) {
			replayable.creatorSignal = creator;
		}
		synchronized (readAttemptLock) {
			// The result takes over from its source plan: the plan leaves the connection's sets,
			// and a growth request already pending on the plan moves to the result.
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
			Runnable beforeRegistration = beforeIterationRegistrationForTest;
			if (beforeRegistration != null) {
				beforeRegistration.run();
			}
			// A replay may have run while the result was being built; without an operation
			// attempt, a generation that moved on reopens the delegate at once.
			retirePendingReplayIfIdle();
			if (operationAttempt == null
					&& generation != currentReadAttemptGeneration()
					&& replayFactory != null) {
				ReplayPlanIteration<T> replacement = openReplayPlan(replayFactory);
				replayable.replaceDelegate(replacement, replacement.generation,
						replacement.readViews, replacement.admissionAttempt);
				retirePendingReplayIfIdle();
			}
		} catch (RuntimeException | Error failure) {
			// On failure the new result is closed, which also closes its delegate and the
			// transferred attempt.
			replayable.close();
			throw failure;
		}
		CloseableIteration<T> registered = super.registerIteration(replayable);
		synchronized (readAttemptLock) {
			// Only results with a raw extractor are registered, keyed by the outward iteration the
			// superclass returned.
			if (replayable.rawExtractor != null && !replayable.isClosed()) {
				replayable.rawRegistration = new RawValueRegistration(registered, replayable);
				rawValueRegistrations.add(replayable.rawRegistration);
			}
		}
		return registered;
	}

	@Override
	protected CloseableIteration<? extends Resource> getContextIDsInternal() throws SailException {
		// Context ids need no value scope, so the factory ignores it.
		ReplayFactory<Resource> factory = ignored -> super.getContextIDsInternal();
		return withRawValues(openReplayPlan(factory), SailResultValueExtractor.RESOURCES);
	}

	@Override
	protected CloseableIteration<? extends Namespace> getNamespacesInternal() throws SailException {
		ReplayFactory<Namespace> factory = ignored -> openNamespaces();
		// Namespaces carry no RDF values, so no raw extractor is attached.
		return openReplayPlan(factory);
	}

	private CloseableIteration<? extends Namespace> openNamespaces() throws SailException {
		LmdbSailStore.CheckpointNamespaceSnapshot checkpointNamespaces = checkpointNamespaceSnapshot();
		// A checkpoint snapshot is served from a list built from it, without a store read.
		if (checkpointNamespaces != null && checkpointNamespaces.available()) {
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
		// Available only in an active NONE-compatible transaction outside a borrowed scope.
		if (isBorrowedReadScope()
				|| !isActive()
				|| !IsolationLevels.NONE.isCompatibleWith(getTransactionIsolation())) {
			return null;
		}
		return lmdbStore.getBackingStore().snapshotNamespacesForCheckpointOwner(this);
	}

	@Override
	protected SailSource getExplicitSailSource() throws SailException {
		// A borrowed scope reads the store's shared source, an inactive or non-NONE connection the
		// superclass's source, and an active NONE-compatible transaction the store's source for
		// this connection.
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

	private boolean isBorrowedReadScope() {
		// A scope is borrowed when its admission belongs to another attempt than the connection's
		// current one: without an operation attempt its lease differs from readAttemptLease, with
		// one the attempt's transaction admission differs from transactionAdmissionLease.
		ReadExposureScope scope = readThreadRegistration.get().exposure;
		return scope != null
				&& scope.admissionAttempt != null
				&& (scope.operationAttempt == null
						? scope.admissionAttempt != readAttemptLease
						: scope.operationAttempt.transactionAdmission != transactionAdmissionLease);
	}

	private void releaseTransactionReadView() {
		// Closes the view once and clears the field, so repeated calls do nothing.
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
		sailChangedEvent.setStatementsAdded(true);
	}

	@Experimental
	@Override
	protected long addStatementsInternal(Iterable<? extends Statement> statements, Resource... contexts)
			throws SailException {
		markStatementWriteAttempted();
		// Bulk adds record the write attempt once before delegating; bulkStatementAdded only sets
		// the change flag per statement.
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
			// The slow-query start time is taken only when one of the thresholds is positive;
			// otherwise 0 is passed.
			long slowQueryStartMillis = loggingConfiguration.thresholdSeconds() <= 0L
					&& loggingConfiguration.firstResultThresholdSeconds() <= 0L
							? 0L
							: SlowQuerySupport.getTimestampMillis(lmdbStore);
			// Key and revision come from the caller's inputs before any copying; a hit returns the
			// cached rows wrapped for slow-query logging without evaluating.
			cacheKey = LmdbQueryResultCache.Key.of(tupleExpr, dataset, bindings, includeInferred);
			cacheRevision = cacheOwner.dataRevision();
			Optional<CloseableIteration<BindingSet>> cached = cacheOwner.queryResultCache()
					.lookup(cacheKey, cacheRevision);
			if (cached.isPresent()) {
				return wrapCachedQueryLogging(cached.get(), tupleExpr, dataset, bindings, includeInferred,
						slowQueryStartMillis, loggingConfiguration);
			}
		}

		// The expression is cloned and inputs copied so protection and evaluation do not touch the
		// caller's objects, and the factory can evaluate the same inputs again on a replay.
		TupleExpr expression = tupleExpr.clone();
		detachTupleValues(expression);
		Dataset queryDataset = copyDataset(dataset);
		BindingSet queryBindings = copyBindings(bindings);
		boolean queryIncludeInferred = includeInferred;
		// Non-repeatable inputs allow one evaluation: the first call seals replay for its read,
		// and a second call fails with a resize conflict rather than rerunning with consumed
		// inputs.
		boolean repeatable = hasRepeatableQueryInputs(expression);
		AtomicBoolean inputsConsumed = new AtomicBoolean();
		AtomicBoolean firstAttempt = new AtomicBoolean(true);
		ReplayFactory<BindingSet> factory = valueScope -> {
			// The factory may run later on a replay, so it restores the request's slow-query
			// context for its run and puts the previous one back afterwards.
			SlowQueryContextHolder.SlowQueryContext previous = SlowQueryContextHolder.get();
			SlowQueryContextHolder.restore(queryContext);
			try {
				if (!repeatable) {
					if (inputsConsumed.getAndSet(true)) {
						throw new LmdbSailStore.MapResizeConflictException(resizeKind(null),
								"An LMDB query with a non-repeatable input cannot be replayed");
					}
					sealReadReplay();
				}
				// Under explain each attempt evaluates its own clone, so the captured tree is the
				// one that produced the result.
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
					// The evaluated tree is protected before it is published for explain.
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
		// The plan is handed to registerIteration on this thread through the thread-local.
		pendingEvaluationReplayPlan.set(
				new ReplayPlan<>(factory, iteration.generation, iteration.readViews, iteration));
		CloseableIteration<? extends BindingSet> result = withRawValues(iteration,
				SailResultValueExtractor.BINDING_SETS);
		// With a cache owner the result is recorded under the key and revision, and
		// cacheOwner::dataRevision is passed so the cache can read the revision again later.
		return cacheOwner == null
				? result
				: cacheOwner.queryResultCache()
						.record(cacheKey, cacheRevision, cacheOwner::dataRevision, result);
	}

	/**
	 * The {@link LmdbStore} that this connection is operating on.
	 */
	protected final LmdbStore lmdbStore;
	/**
	 * Store the superclass was built with; commitTransaction flushes its sources when the
	 * transaction has no roots.
	 */
	private final SailStore sourceStore;

	/**
	 * Serializes value-cleanup producer admission against the start of new reads.
	 */
	private final ReentrantLock valueCleanupAdmissionGate;

	/*-----------*
	 * Variables *
	 *-----------*/

	private volatile DefaultSailChangedEvent sailChangedEvent;
	/**
	 * Accumulated across NONE-isolation checkpoints until commit or rollback resets them;
	 * recordNoneCheckpoint ORs new flags in.
	 */
	private boolean noneCheckpointPublished;
	private boolean noneCheckpointAdded;
	private boolean noneCheckpointRemoved;
	/**
	 * Frozen flush batch of the transaction; closed on rollback and cleared after commit.
	 */
	private SailSource.FlushBatch flushBatch;
	/**
	 * Null until prepareTransaction decides whether both transaction roots support frozen replay.
	 */
	private Boolean frozenTransaction;
	/**
	 * Set by the first recordFrozenCommit; commitTransaction then publishes frozenCommittedEvent
	 * instead of the pending event.
	 */
	private boolean frozenCommitConfirmed;
	private DefaultSailChangedEvent frozenCommittedEvent;

	@InternalUseOnly
	public static final class ReadOperationClosedException extends SailException {
		private static final long serialVersionUID = 1L;
		/**
		 * The owner lets a worker scope recognize, through ownsCancellation, that the closed read
		 * was its own.
		 */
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

	void recordFrozenCommit(SailSource.FlushBatch batch) {
		// Rejects a batch other than the one this connection froze. The first confirmation moves
		// the pending change event aside for commitTransaction to publish and starts a fresh one
		// with NONE checkpoint flags reset; later confirmations change nothing.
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

	void recordNoneCheckpoint(boolean added, boolean removed) {
		// Flags OR together: checkpoints (true, false) then (false, true) leave both set.
		noneCheckpointPublished = true;
		noneCheckpointAdded |= added;
		noneCheckpointRemoved |= removed;
	}

	private volatile Lock txnLock;
	/**
	 * True while this connection holds the adjacency store's connection write, from
	 * prepareInternal until releaseAdjacencyWrite.
	 */
	private boolean adjacencyWriteAdmitted;
	private final Object readViewLock = new Object();
	/**
	 * Transaction-wide read view guarded by readViewLock, created on demand by
	 * beginDatasetAcquisition and closed by releaseTransactionReadView.
	 */
	private LmdbSailStore.ReadView transactionReadView;

	/**
	 * Guards the bookkeeping of read operations and pending replays.
	 */
	private final Object readAttemptLock = new Object();
	/**
	 * These sets compare members by identity and are changed under readAttemptLock.
	 */
	private final Set<ReplayableIteration<?>> replayableIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private final Set<ReplayPlanIteration<?>> openReplayPlans = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReadExposureScope> activeReadExposureScopes = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Operation attempts not yet closed; sealed in bulk when a transaction attempt starts or
	 * finishes.
	 */
	private final Set<OperationReadAttempt> operationReadAttempts = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Results and plans queued for a replay after a growth request, until retired or reopened.
	 */
	private final Set<ReplayableIteration<?>> pendingResultReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final Set<ReplayPlanIteration<?>> pendingPlanReplays = Collections
			.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Fixed at construction; when maps cannot grow, buffered reads check namespace persistence
	 * instead of native snapshots and ObservedRead skips snapshot checks.
	 */
	private final boolean mapsCanGrow;
	// Per-thread nesting depth of namespace reads.
	private final ThreadLocal<Integer> namespaceReadDepth = ThreadLocal.withInitial(() -> 0);
	/**
	 * Carries the evaluation plan from evaluateInternal to registerIteration on the same thread.
	 */
	private final ThreadLocal<ReplayPlan<?>> pendingEvaluationReplayPlan = new ThreadLocal<>();
	private final ThreadLocal<ExplainTupleExprCapture> explainTupleExprCapture = new ThreadLocal<>();
	/**
	 * Connection-level growth callback registered with the store together with readAttemptLease.
	 */
	private final LmdbSailStore.MapGrowthObserver mapGrowthObserver = this::requestReplayForMapGrowth;
	/**
	 * Tracked and observed reads in progress; while it is above zero, delegate closes are deferred
	 * and replays wait.
	 */
	private int activeReadOperations;
	/**
	 * Delegate closes scheduled but not finished; replay cleanup and finishReadAttempt wait for
	 * zero.
	 */
	private int activeDelegateCloses;
	/**
	 * Opens in progress in openReplayPlan between beginReadCreation and endReadCreation.
	 */
	private int activeReadCreations;
	/**
	 * Head of a doubly linked list of threads currently inside reads, walked by cancelActiveReads.
	 */
	private ReadThreadRegistration firstActiveReadThread;
	private final ThreadLocal<ReadThreadRegistration> readThreadRegistration = ThreadLocal
			.withInitial(ReadThreadRegistration::new);
	/**
	 * Raised by cancelActiveReads; a thread whose registration holds an older value has been
	 * cancelled.
	 */
	private volatile long readCancellationGeneration;
	/**
	 * Number of threads inside awaitReadAttemptChange; notifyReadAttemptWaiters skips notifyAll at
	 * zero.
	 */
	private int readAttemptWaiters;
	/**
	 * Transaction replays in the current attempt, bounded by the store's replay limit.
	 */
	private int replayAttempts;
	private boolean replayRequested;
	private boolean replayInProgress;
	/**
	 * Background retirement task scheduled or running; scheduleReplayCleanupIfIdleLocked creates
	 * one only while none exists.
	 */
	private ReplayCleanup replayCleanup;
	/**
	 * Set while retirePendingReplayIfIdle restarts branches, so startTransactionInternal keeps the
	 * attempt's state.
	 */
	private boolean replayTransactionStart;
	private boolean transactionWriteAttempted;
	/**
	 * Set when a snapshot transaction's read exposed rows; whole-attempt replay is no longer
	 * eligible afterwards.
	 */
	private boolean transactionObserved;

	/**
	 * Per-thread read state: nesting depth, cancellation generation and the current exposure scope.
	 */
	private static final class ReadThreadRegistration {
		/**
		 * The thread that created the registration; thread, previous and next are set only while
		 * it is linked as an active read thread.
		 */
		private final Thread owner = Thread.currentThread();
		private Thread thread;
		private ReadThreadRegistration previous;
		private ReadThreadRegistration next;
		/**
		 * Nesting count of reads on this thread; the registration is linked on 0 to 1 and unlinked
		 * on 1 to 0.
		 */
		private int depth;
		private long cancellationGeneration;
		private volatile boolean interruptedByConnection;
		/**
		 * Depth of read scopes the thread is inside; above zero, reads run directly without
		 * tracking or retry.
		 */
		private int scopeDepth;
		private ReadExposureScope exposure;
		/**
		 * Cached per thread and reused across ObservedRead entries.
		 */
		private ValueResolutionScope.Foreground foreground;
		private LmdbSailStore.ReadResourceSlot resources;
	}

	private static final class ReplayCleanup {
		/**
		 * started is set when the task claims the cleanup; cancelActiveReads cancels only a
		 * cleanup not yet started.
		 */
		private boolean started;
		private boolean cancelled;
		private Future<?> future;
	}

	/**
	 * Cleared by sealReadReplay when a non-repeatable query runs on the current admission.
	 */
	private boolean transactionReplayable = true;
	/**
	 * Set by finishReadAttempt; new reads in the attempt are refused afterwards unless detached or
	 * on a sealed operation attempt.
	 */
	private boolean transactionFinished;
	/**
	 * Lease of the current read attempt; transactionAdmissionLease starts as the same lease.
	 */
	private volatile LmdbSailStore.ReadAttemptLease readAttemptLease;
	private volatile LmdbSailStore.ReadAttemptLease transactionAdmissionLease;
	private volatile ValueResolutionScope valueResolutionScope;
	private volatile WriteAttempt writeAttempt;

	/**
	 * Identifies a write attempt by the read attempt generation and isolation it started with.
	 */
	record WriteAttempt(long generation, IsolationLevel isolation) {
	}

	private final Set<RawValueRegistration> rawValueRegistrations = Collections
			.newSetFromMap(new IdentityHashMap<>());

	private static final int OBSERVED_SCAN_ROWS = 32;

	WriteAttempt writeAttempt() {
		return writeAttempt;
	}

	boolean ownsWriteAttempt(WriteAttempt attempt) {
		// True only for the current attempt while the transaction is active.
		return attempt != null && writeAttempt == attempt && isActive();
	}

	boolean retainsFailedWriteAttempt(WriteAttempt attempt) {
		WriteAttempt current = writeAttempt;
		// While active, a null current attempt also counts, so an attempt that was already cleared
		// is still treated as retained.
		return attempt != null && isActive()
				&& (current == attempt || current == null);
	}
	private final Set<RepositoryValueIteration<?>> repositoryValueIterations = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private boolean repositoryExposureClosed;

	private final Set<LmdbSailStore.ReadViewLease> pendingGrowthViews = Collections
			.newSetFromMap(new IdentityHashMap<>());
	private final List<CloseableIteration<?>> pendingDelegateCloses = new ArrayList<>();

	private void closeDelegateWhenIdle(CloseableIteration<?> delegate) {
		// Null is ignored. The wrapper counts the close from scheduling to completion, so replay
		// cleanup and finishReadAttempt wait for it; while reads are active the close is queued
		// and the last endReadOperationLocked hands it back to its caller.
		if (delegate == null) {
			return;
		}
		final CloseableIteration<?> tracked;
		boolean closeNow;
		synchronized (readAttemptLock) {
			activeDelegateCloses++;
			// The wrapper decrements the active count only after the delegate itself is fully closed.
			tracked = new IterationWrapper<Object>(delegate) {
				@Override
				protected void handleClose() {
					try {
						super.handleClose();
					} finally {
						synchronized (readAttemptLock) {
							activeDelegateCloses--;
							notifyReadAttemptWaiters();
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

	private static Throwable closeDeferredDelegates(List<CloseableIteration<?>> delegates, Throwable failure) {
		return closeDeferredDelegatesWithOutcome(delegates, failure).failure();
	}

	private record DeferredCloseOutcome(Throwable failure, boolean failed) {
		/**
		 * Shared result when there was nothing to close and no failure.
		 */
		private static final DeferredCloseOutcome CLEAN = new DeferredCloseOutcome(null, false);
	}

	private void throwReplayFailureIfPresent() throws SailException {
		// Rethrows the connection-level failure left by a failed transaction replay or a rejected
		// cleanup, SailExceptions as they are and others wrapped.
		Throwable failure = replayFailure;
		if (failure == null) {
			return;
		}
		if (failure instanceof SailException sailFailure) {
			throw sailFailure;
		}
		throw new SailException("Unable to recreate an LMDB read attempt", failure);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation) throws SailException {
		return executeTrackedRead(operation, null);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> observationOwner) throws SailException {
		return executeTrackedRead(operation, observationOwner, null);
	}

	private <T> T executeTrackedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> observationOwner, RepositoryValueIteration.SourcePull retainOnAvailable)
			throws SailException {
		// Nested inside a read scope, the operation runs directly after the safepoint check;
		// retries belong to the outermost read.
		if (readThreadRegistration.get().scopeDepth > 0) {
			throwIfReadScopeRequestedReplay();
			return operation.execute();
		}
		// An observed result can no longer be replayed, so its reads go through ObservedRead
		// without retry logic.
		if (observationOwner != null && observationOwner.observed && readThreadRegistration.get().exposure == null) {
			return executeObservedRead(operation, observationOwner, retainOnAvailable);
		}
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		// A result supplies its own attempt; otherwise the parent's attempt is reused, none is
		// used in a snapshot transaction, or a new one is created. Only an attempt created here is
		// owned and closed at the end.
		OperationReadAttempt operationAttempt = observationOwner == null ? currentOrNewOperationReadAttempt()
				: observationOwner.operationAttempt;
		boolean ownsOperationAttempt = observationOwner == null && parent == null && operationAttempt != null;
		try {
			int retries = 0;
			while (true) {
				throwIfCancelled(observationOwner);
				// Detached results skip waiting for result replays.
				boolean detachedResult = isDetachedAttemptResult(observationOwner);
				prepareForReadAttempt(observationOwner);
				if (!detachedResult) {
					awaitResultReplayIfNeeded(observationOwner);
				}
				synchronized (readAttemptLock) {
					detachedResult = isDetachedAttemptResultLocked(observationOwner);
					// After the attempt finished, only detached results and sealed operation
					// attempts may still read.
					if (transactionFinished && isActive() && !detachedResult
							&& (operationAttempt == null || !operationAttempt.sealed)) {
						throw new SailException("The LMDB connection is closed");
					}
					// A replay requested or running sends the loop back to prepareForReadAttempt,
					// which waits for it.
					if (!detachedResult && (replayRequested || replayInProgress
							|| (observationOwner != null && observationOwner.replayInProgress))) {
						continue;
					}
					beginReadThread();
					activeReadOperations++;
				}
				ReadExposureScope exposure;
				try {
					exposure = beginReadExposureScope(observationOwner, operationAttempt);
				} catch (RuntimeException | Error failure) {
					closeResources(failure, endReadOperation().stream().map(it -> (Runnable) it::close)
							.toArray(Runnable[]::new));
					throw failure;
				}
				// Raising the scope depth makes nested reads inside the operation run directly in
				// this scope.
				int oldDepth = readThreadRegistration.get().scopeDepth;
				readThreadRegistration.get().scopeDepth = oldDepth + 1;
				T result = null;
				Throwable failure = null;
				try {
					result = operation.execute();
				} catch (RuntimeException | Error readFailure) {
					// The failure is kept so growth handling can turn a resize conflict into a
					// retry.
					failure = readFailure;
				} finally {
					readThreadRegistration.get().scopeDepth = oldDepth;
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
				java.util.List<LmdbSailStore.ReadViewLease> readViews = exposure.readViews();
				LmdbSailStore.MapGrowthToken growthToken;
				LmdbSailStore.MapResizeKind growthKind;
				List<CloseableIteration<?>> deferredCloses;
				boolean retirePending;
				synchronized (readAttemptLock) {
					growthToken = exposure.growthToken();
					growthKind = exposure.growthKind();
					// When the scope saw no growth, a token pending on the operation attempt or,
					// in a snapshot transaction, on the connection still counts.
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
					boolean conflict = LmdbStoreConnection.isMapResizeConflict(failure);
					// A cancelled result turns success or a conflict into
					// QueryInterruptedException, with the conflict suppressed, so it is not
					// retried.
					if ((failure == null || conflict) && observationOwner != null
							&& observationOwner.cancellationRequested) {
						QueryInterruptedException cancelled = new QueryInterruptedException(
								"Query evaluation was cancelled");
						if (failure != null) {
							cancelled.addSuppressed(failure);
						}
						failure = cancelled;
						conflict = false;
					}
					boolean retryableOutcome = failure == null || conflict;

					// First case: in a snapshot transaction without operation attempt, growth
					// makes the whole attempt replay.
					if (!detachedResult && retryableOutcome && operationAttempt == null
							&& (conflict || growthToken != null) && isActive() && isTransactionSnapshot()
							&& isReplayEligibleLocked() && growthToken != null) {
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
									|| observationOwner.growthToken == growthToken)
							&& growthToken != null) {
						Set<LmdbSailStore.ReadViewLease> affected = intersecting(readViews,
								newIdentitySet(observationOwner.readViews()));
						if (affected.isEmpty()) {
							affected = newIdentitySet(readViews);
						}
						observationOwner.requestGrowth(growthKind, growthToken, affected);
						pendingResultReplays.add(observationOwner);
						retry = true;
					} else if (!detachedResult && retryableOutcome && (conflict || growthToken != null)
							&& observationOwner == null && (operationAttempt != null
									? isOperationReplayAvailableLocked(operationAttempt, growthToken)
									: isResultReplayAvailableLocked())
							&& (operationAttempt != null
									|| exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
									|| exposure.growthToken() == growthToken)
							&& growthToken != null) {
						if (operationAttempt == null) {
							pendingGrowthToken = growthToken;
							pendingGrowthKind = growthKind;
						}
						retry = true;
					} else if (!detachedResult && operationAttempt == null && failure == null && replayRequested
							&& isReplayEligibleLocked()) {
						retry = true;
						transactionReplay = true;
					} else if (failure == null) {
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
					try {
						endReadExposureScope(exposure);
					} catch (RuntimeException | Error cleanup) {
						// A failure ending the scope cancels any retry.
						retry = false;
						if (failure == null) {
							failure = cleanup;
						} else if (cleanup != failure) {
							failure.addSuppressed(cleanup);
						}
					}
					deferredCloses = endReadOperationLocked();
					retirePending = activeReadOperations == 0
							&& (replayRequested || !pendingResultReplays.isEmpty());
				}

				// Delegate closes deferred during the read run now, outside the lock; a failure
				// there also cancels the retry.
				DeferredCloseOutcome closedDelegates = closeDeferredDelegatesWithOutcome(deferredCloses, failure);
				failure = closedDelegates.failure();
				retry &= !closedDelegates.failed();
				if (!retry) {
					// Without a retry, the last read out retires a pending replay before the
					// result or failure is returned.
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
				// Retry path: a standalone read retires its own views, snapshots and epoch and
				// waits for the growth; otherwise the pending replay is retired, and a result read
				// waits for its result replay.
				if (!transactionReplay && observationOwner == null) {
					for (LmdbSailStore.ReadViewLease readView : readViews) {
						readView.abandonUnobserved();
					}
					retireSharedSnapshotsAfterReplay();
					lmdbStore.getBackingStore().retireReservedEpoch(
							operationAttempt == null ? readAttemptLease : operationAttempt.lease,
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
				// Retries beyond the store's limit end in a resize conflict.
				retries++;
				if (retries > lmdbStore.getReadOnlyReplayMaxRetries()) {
					throw new LmdbSailStore.MapResizeConflictException(growthKind,
							"LMDB read operation exceeded its map-growth replay limit");
				}
			}
		} finally {
			if (ownsOperationAttempt) {
				closeOperationReadAttempt(operationAttempt);
			}
		}
	}

	private <T> T executeObservedRead(AbstractSailConnection.ReadOperation<T> operation,
			ReplayableIteration<?> owner, RepositoryValueIteration.SourcePull retainOnAvailable) throws SailException {
		return new ObservedRead(owner).execute(operation, retainOnAvailable);
	}

	/**
	 * Read of an observed result that cannot be replayed. begin registers an active read on the
	 * thread, enters the result's value scope in the foreground, a foreground scope and the
	 * store's read resources, and raises the scope depth; finish undoes this in reverse. A read
	 * may stay open between hasNext and next, marked by awaitingRow, so the row is pulled inside
	 * the same read.
	 */
	final class ObservedRead implements SailClosable {
		private final ReplayableIteration<?> owner;
		private CancellationSignal lifecycleCancellation;
		private int oldDepth;
		private boolean valueScopeEntered;
		private ValueResolutionScope previousValueScope;
		private QueryExecutionContext.ForegroundScope foregroundScope;
		private LmdbSailStore.ReadResourceContext readResources;
		private SailClosable readResourceBinding;
		private ReadThreadRegistration registration;
		private boolean awaitingRow;
		private boolean counted;
		private boolean open;

		private ObservedRead(ReplayableIteration<?> owner) {
			this(owner, true);
		}

		/**
		 * With begin false the read is created idle, as pullRepositoryRow does to reuse it across
		 * pulls.
		 */
		private ObservedRead(ReplayableIteration<?> owner, boolean begin) {
			this.owner = owner;
			if (begin) {
				begin(LmdbStoreConnection.this.readThreadRegistration.get());
			}
		}

		private void begin(ReadThreadRegistration thread) {
			assert !open;
			// The lifecycle signal is taken on each begin, so each pull checks the signal of the
			// thread running it.
			lifecycleCancellation = CancellationSignal.current();
			throwIfCancelled(owner);
			synchronized (readAttemptLock) {
				// A finished transaction attempt refuses new observed reads unless the result is
				// detached or its attempt sealed.
				if (transactionFinished && isActive() && !isDetachedAttemptResultLocked(owner)
						&& (owner.operationAttempt == null || !owner.operationAttempt.sealed)) {
					throw new SailException("The LMDB connection is closed");
				}
				registration = beginReadThread(thread);
				activeReadOperations++;
			}
			open = true;
			readResourceBinding = null;
			awaitingRow = false;
			oldDepth = registration.scopeDepth;
			// Setup steps record what they entered, so a failure part way lets finish undo just
			// those steps.
			try {
				ValueResolutionScope valueScope = owner.valueScope;
				if (valueScope != null) {
					ValueResolutionScope.Foreground holder = registration.foreground;
					if (holder == null) {
						holder = ValueResolutionScope.foreground();
						registration.foreground = holder;
					}
					previousValueScope = valueScope.enterForeground(holder);
					valueScopeEntered = true;
				}
				if (foregroundScope == null) {
					foregroundScope = new QueryExecutionContext.ForegroundScope(
							LmdbStoreConnection::protectValueTree, owner.captureObservedWorkerScope);
				}
				foregroundScope.enter();
				LmdbSailStore.ReadResourceSlot slot = registration.resources;
				if (slot == null) {
					slot = lmdbStore.getBackingStore().readResourceSlot();
					registration.resources = slot;
				}
				if (readResources == null) {
					readResources = lmdbStore.getBackingStore().newReadResourceContext(owner.currentReadViews);
				}
				readResources.enter(slot);
				readResourceBinding = readResources;
				registration.scopeDepth = oldDepth + 1;
				// counted pairs this increment with the decrement in finish.
				owner.openObservedReads++;
				counted = true;
			} catch (RuntimeException | Error failure) {
				finish(failure);
				throw failure;
			}
		}

		private <T> T execute(AbstractSailConnection.ReadOperation<T> operation,
				RepositoryValueIteration.SourcePull retainOnAvailable) {
			// When a row is available and the read can continue, the SourcePull retains this read
			// and finish is skipped, so the following next runs inside it; that call checks
			// cancellation first and fills the read-ahead buffer after the row.
			boolean retained = false;
			Throwable failure = null;
			try {
				if (awaitingRow) {
					throwIfCancelled(owner);
					throwIfReadThreadCancelled();
				}
				T result = operation.execute();
				validatePull();
				if (awaitingRow) {
					owner.bufferObservedScan(this);
				}
				if (retainOnAvailable != null && Boolean.TRUE.equals(result) && canContinue()) {
					awaitingRow = true;
					retainOnAvailable.retain(this);
					retained = true;
				}
				return result;
			} catch (RuntimeException | Error readFailure) {
				failure = readFailure;
				throw readFailure;
			} finally {
				if (!retained) {
					finish(failure);
				}
			}
		}

		private void validatePull() {
			// Snapshots are checked only when maps can grow; the owner's volatile view list is
			// read without the lock.
			throwIfCancelled(owner);
			checkLifecycleCancellation(lifecycleCancellation);
			if (mapsCanGrow) {
				List<LmdbSailStore.ReadViewLease> views = owner.readViews;
				int size = views.size();
				for (int i = 0; i < size; i++) {
					views.get(i).ensureNativeSnapshotsValid();
				}
			}
		}

		private boolean canContinue() {
			// canContinueOnThisThread runs the same checks without the lock, for read-ahead loops
			// that call it per row.
			synchronized (readAttemptLock) {
				return !owner.isClosed() && !owner.cancellationRequested && pendingDelegateCloses.isEmpty()
						&& !replayRequested && pendingResultReplays.isEmpty();
			}
		}

		private boolean canContinueOnThisThread() {
			return !owner.isClosed() && !owner.cancellationRequested && pendingDelegateCloses.isEmpty()
					&& !replayRequested && pendingResultReplays.isEmpty();
		}

		private void throwIfThreadCancelled() {
			// Compares this read's registration, not the thread-local one, with the connection's
			// cancellation generation.
			if (registration.cancellationGeneration != readCancellationGeneration) {
				throw new SailException("The LMDB read operation was cancelled");
			}
		}

		@Override
		public void close() {
			finish(null);
		}

		private void finish(Throwable primary) {
			// Idempotent through open. With a primary failure, cleanup failures are only
			// suppressed into it; without one, the first cleanup failure is thrown.
			if (!open) {
				return;
			}
			open = false;
			if (counted) {
				counted = false;
				owner.openObservedReads--;
			}
			registration.scopeDepth = oldDepth;
			Throwable failure = primary;
			if (foregroundScope != null) {
				foregroundScope.exit();
			}
			failure = LmdbStoreConnection.closeActivation(readResourceBinding, failure);
			if (valueScopeEntered) {
				valueScopeEntered = false;
				ValueResolutionScope.exitForeground(registration.foreground, previousValueScope);
				previousValueScope = null;
			}
			List<CloseableIteration<?>> deferredCloses;
			boolean retirePending;
			synchronized (readAttemptLock) {
				// The last read to end runs the deferred delegate closes and retires a pending
				// replay.
				deferredCloses = endReadOperationLocked(registration);
				retirePending = activeReadOperations == 0
						&& (replayRequested || !pendingResultReplays.isEmpty());
			}
			failure = LmdbStoreConnection.closeDeferredDelegates(deferredCloses, failure);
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
			if (primary == null && failure != null) {
				if (failure instanceof Error error) {
					throw error;
				}
				if (failure instanceof RuntimeException exception) {
					throw exception;
				}
				throw new SailException("LMDB read failed", failure);
			}
		}
	}

	private static Throwable closeActivation(AutoCloseable activation, Throwable failure) {
		// Returns the first failure: the given one, or the close failure when none was given.
		if (activation != null) {
			try {
				activation.close();
			} catch (Exception | Error cleanup) {
				if (failure == null) {
					return cleanup;
				}
				if (cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		return failure;
	}

	private QueryExecutionContext.WorkerScope observedWorkerScope(ReplayableIteration<?> owner) {
		// No worker scope without admission; the preferred view is the store's current lease or
		// the result's single view.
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
		// Sealed and detached results do not wait; others wait while their replay runs or a growth
		// request is pending, and an interrupt restores the flag and fails the read.
		if (iteration == null || (iteration.operationAttempt != null && iteration.operationAttempt.sealed)) {
			return;
		}
		synchronized (readAttemptLock) {
			while (!isDetachedAttemptResultLocked(iteration)
					&& (iteration.replayInProgress || iteration.growthToken != null)) {
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while waiting for LMDB result replay", e);
				}
			}
		}
	}

	private void throwIfReadScopeRequestedReplay() throws SailException {
		// Cancellation of this thread's read is checked before the replay safepoint.
		throwIfReadThreadCancelled();
		QueryExecutionContext.checkpointReplaySafepoint();
	}

	private void throwIfReadThreadCancelled() throws SailException {
		// Only a thread inside a read, with depth above zero, can have been cancelled by the
		// connection.
		ReadThreadRegistration registration = readThreadRegistration.get();
		if (registration.depth > 0 && registration.cancellationGeneration != readCancellationGeneration) {
			throw new SailException("The LMDB read operation was cancelled");
		}
	}

	// A failure carrying suppressed exceptions is never treated as a plain resize conflict.
	static boolean isMapResizeConflict(Throwable failure) {
		// Walks the cause chain, so a SailException whose cause is a conflict returns true at the
		// second level.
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
		// Only a safepoint failure whose conflict belongs to this admission and growth episode is
		// accepted; the first conflict in the cause chain decides.
		if (QueryExecutionContext.isReplaySafepointFailure(failure) && isMapResizeConflict(failure)) {
			for (Throwable current = failure; current != null; current = current.getCause()) {
				if (current instanceof LmdbSailStore.MapResizeConflictException signal) {
					return signal.belongsToReplay(owner, episode);
				}
			}
			return false;
		}
		return false;
	}

	private static DeferredCloseOutcome closeDeferredDelegatesWithOutcome(List<CloseableIteration<?>> delegates,
			Throwable failure) {
		if (delegates.isEmpty() && failure == null) {
			return DeferredCloseOutcome.CLEAN;
		}
		// failed reports whether a close here threw, apart from a failure passed in.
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

	private LmdbSailStore.MapResizeKind resizeKind(Throwable failure) {
		// Falls back to the pending kind, which starts as TRIPLE_STORE.
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof LmdbSailStore.MapResizeConflictException) {
				return ((LmdbSailStore.MapResizeConflictException) current).kind();
			}
		}
		return pendingGrowthKind;
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt) {
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		// Value scope priority: the result's, the operation attempt's, the parent scope's, then
		// the connection's.
		ValueResolutionScope captured = observationOwner != null ? observationOwner.valueScope
				: operationAttempt != null ? operationAttempt.valueScope
						: parent != null ? parent.valueScope : valueResolutionScope;
		return beginReadExposureScope(observationOwner, operationAttempt, captured, false);
	}

	private ReadExposureScope beginReadExposureScope(ReplayableIteration<?> observationOwner,
			OperationReadAttempt operationAttempt, ValueResolutionScope valueScope, boolean workerTask) {
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		// A scope without result or attempt inherits the parent's attempt; admission priority is
		// the result's, the attempt's lease, the parent's admission, then readAttemptLease.
		if (observationOwner == null && operationAttempt == null && parent != null) {
			operationAttempt = parent.operationAttempt;
		}
		LmdbSailStore.ReadAttemptLease admission = observationOwner != null ? observationOwner.admissionAttempt
				: operationAttempt != null ? operationAttempt.lease
						: parent != null ? parent.admissionAttempt : readAttemptLease;
		ReadExposureScope scope = new ReadExposureScope(parent, observationOwner, operationAttempt, admission);
		scope.valueScope = valueScope;
		scope.valueBinding = valueScope == null ? null
				: workerTask ? valueScope.activate() : valueScope.activateForeground();
		scope.externalValueBinding = QueryExecutionContext
				.activateExternalValueInitializer(LmdbStoreConnection::protectValueTree);
		// The scope is installed as the thread's current scope before the remaining setup; on
		// failure the previous scope is restored, the scope deregistered and its bindings closed.
		readThreadRegistration.get().exposure = scope;
		try {
			synchronized (readAttemptLock) {
				activeReadExposureScopes.add(scope);
			}
			if (observationOwner != null) {
				// A result's existing views are captured at once so growth already requested for
				// them reaches the new scope.
				scope.captureAll(observationOwner.readViews());
			}
			scope.readResourceBinding = lmdbStore.getBackingStore().enterReadResourceContext(scope::readViews);
			// The scope serves as replay safepoint: its run method throws when growth was
			// requested, and get supplies a worker scope.
			scope.replaySafepoint = QueryExecutionContext.activateReplaySafepoint(scope, scope);
			return scope;
		} catch (RuntimeException | Error failure) {
			if (scope.replaySafepoint != null) {
				try {
					scope.replaySafepoint.close();
				} catch (RuntimeException | Error cleanup) {
					if (cleanup != failure) {
						failure.addSuppressed(cleanup);
					}
				}
			}
			if (readThreadRegistration.get().exposure == scope) {
				if (parent == null) {
					readThreadRegistration.get().exposure = null;
				} else {
					readThreadRegistration.get().exposure = parent;
				}
			}
			synchronized (readAttemptLock) {
				activeReadExposureScopes.remove(scope);
			}
			closeResources(failure, () -> {
				if (scope.readResourceBinding != null) {
					scope.readResourceBinding.close();
				}
			}, scope.externalValueBinding::close, () -> {
				if (scope.valueBinding != null) {
					scope.valueBinding.close();
				}
			});
			throw failure;
		}
	}

	private OperationReadAttempt createOperationReadAttempt(IsolationLevel isolationLevel) throws SailException {
		// A null isolation gives no attempt, so the read runs on the connection's lease.
		if (isolationLevel == null) {
			return null;
		}
		OperationReadAttempt attempt = new OperationReadAttempt(isolationLevel);
		try {
			// Registered with the transaction admission while active; on failure an owned value
			// scope is closed.
			attempt.lease = lmdbStore.getBackingStore().registerOperationReadAttempt(attempt, attempt.observer,
					isActive() ? transactionAdmissionLease : null);
		} catch (RuntimeException | Error failure) {
			if (attempt.ownsValueScope) {
				closeResources(failure, attempt.valueScope::close);
			}
			throw failure;
		}
		synchronized (readAttemptLock) {
			operationReadAttempts.add(attempt);
		}
		return attempt;
	}

	private OperationReadAttempt currentOrNewOperationReadAttempt() throws SailException {
		// Same selection as openReplayPlan: the parent's attempt, none in a snapshot transaction,
		// else a new attempt at the transaction's or the store's default isolation.
		ReadExposureScope parent = readThreadRegistration.get().exposure;
		if (parent != null) {
			return parent.operationAttempt;
		}
		if (isActive() && isTransactionSnapshot()) {
			return null;
		}
		return createOperationReadAttempt(
				isActive() ? getTransactionIsolation() : lmdbStore.getDefaultIsolationLevel());
	}

	private void closeOperationReadAttempt(OperationReadAttempt attempt) {
		if (attempt == null) {
			return;
		}
		final LmdbSailStore.ReadAttemptLease lease;
		// Marked closed under the lock so a second close does nothing; waiters are woken before
		// the lease is released.
		synchronized (readAttemptLock) {
			if (attempt.closed) {
				return;
			}
			attempt.closed = true;
			operationReadAttempts.remove(attempt);
			lease = attempt.lease;
			notifyReadAttemptWaiters();
		}
		closeResources(null, () -> {
			if (lease != null) {
				lease.close();
			}
		}, () -> {
			if (lease != null) {
				lease.completeTransaction();
			}
		}, () -> {
			if (attempt.ownsValueScope) {
				attempt.valueScope.close();
			}
		});
	}

	private void endReadExposureScope(ReadExposureScope scope) {
		// Scopes must close innermost first; the safepoint closes before the thread's scope
		// pointer moves back to the parent, then registration and bindings are released, and the
		// first failure is thrown.
		if (readThreadRegistration.get().exposure != scope) {
			throw new IllegalStateException("LMDB read-exposure scopes must close in nesting order");
		}
		Throwable failure = closeActivation(scope.replaySafepoint, null);
		if (scope.parent == null) {
			readThreadRegistration.get().exposure = null;
		} else {
			readThreadRegistration.get().exposure = scope.parent;
		}
		synchronized (readAttemptLock) {
			activeReadExposureScopes.remove(scope);
		}
		failure = closeActivation(scope.readResourceBinding, failure);
		failure = closeActivation(scope.externalValueBinding, failure);
		failure = closeActivation(scope.valueBinding, failure);
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		} else if (failure instanceof Error) {
			throw (Error) failure;
		} else if (failure != null) {
			throw new SailException("Unable to close LMDB read-exposure scope", failure);
		}
	}

	private void prepareForReadAttempt() throws SailException {
		prepareForReadAttempt(null);
	}

	private void prepareForReadAttempt(ReplayableIteration<?> existingResult) throws SailException {
		// Detached results, sealed attempts and nested reads neither wait nor retire replays.
		if (isDetachedAttemptResult(existingResult)) {
			return;
		}
		if (existingResult != null && existingResult.operationAttempt != null && existingResult.operationAttempt.sealed) {
			return;
		}
		if (readThreadRegistration.get().scopeDepth > 0) {
			return;
		}
		// Each pass retires a pending replay if idle, rethrows a stored failure and waits while a
		// replay is requested or running.
		while (true) {
			retirePendingReplayIfIdle();
			throwReplayFailureIfPresent();
			synchronized (readAttemptLock) {
				// A finished attempt refuses new reads except for a detached result.
				if (transactionFinished && isActive()) {
					if (isDetachedAttemptResultLocked(existingResult)) {
						return;
					}
					throw new SailException("The LMDB connection is closed");
				}
				if (replayRequested || replayInProgress) {
					try {
						awaitReadAttemptChange();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new SailException("Interrupted while waiting to restart an LMDB read attempt", e);
					}
					continue;
				}
				return;
			}
		}
	}

	private boolean requestReplayForOperation(OperationReadAttempt operationAttempt, LmdbSailStore.MapResizeKind kind,
			LmdbSailStore.MapGrowthToken token, long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		// Growth callback for one operation attempt. Only open views of its lease count; the
		// request is declined unless the attempt is among those named, replay is available, an
		// open scope, plan or result of the attempt still uses an affected view, and the attempt
		// accepts the token.
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream()
				.filter(view -> !view.isClosed() && view.belongsTo(operationAttempt.lease))
				.forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		LmdbSailStore.ReadViewLease reservedEpoch = lmdbStore.getBackingStore()
				.reservedEpochLease(operationAttempt.lease);
		boolean reservedEpochAffected = reservedEpoch != null && affectedViews.contains(reservedEpoch);
		ReplayCleanup scheduledCleanup;
		synchronized (readAttemptLock) {
			if (!attempts.contains(operationAttempt.lease) || !isOperationReplayAvailableLocked(operationAttempt, token)) {
				return false;
			}
			// Unexposed scopes of the attempt take on the affected views before the relevance
			// check.
			for (ReadExposureScope scope : activeReadExposureScopes) {
				if (scope.operationAttempt == operationAttempt && !scope.exposed) {
					scope.readViews.addAll(affectedViews);
				}
			}
			// Growth is only accepted when an open scope, plan or result of this operation still reads an affected view.
			boolean relevant = activeReadExposureScopes.stream()
					.anyMatch(scope -> scope.operationAttempt == operationAttempt && !scope.exposed
							&& !intersecting(scope.readViews(), affectedViews).isEmpty())
					|| openReplayPlans.stream()
							.anyMatch(plan -> plan.operationAttempt == operationAttempt
									&& !intersecting(plan.readViews, affectedViews).isEmpty())
					|| replayableIterations.stream()
							.anyMatch(iteration -> iteration.operationAttempt == operationAttempt
									&& !iteration.isClosed() && !iteration.attemptFinished && !iteration.observed
									&& iteration.factory != null
									&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
											|| iteration.growthToken == token)
									&& (!intersecting(iteration.readViews(), affectedViews).isEmpty()
											|| reservedEpochAffected && iteration.delegate == null));
			// acceptGrowth counts the token against the attempt's limit.
			if (!relevant || !operationAttempt.acceptGrowth(kind, token)) {
				return false;
			}
			// Accepted growth is flagged on each affected scope, queued for each affected plan and
			// result, and a cleanup is scheduled when idle.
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
				if (iteration.operationAttempt == operationAttempt && !iteration.isClosed()
						&& !iteration.attemptFinished && !iteration.observed && iteration.factory != null
						&& (iteration.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
								|| iteration.growthToken == token)) {
					Set<LmdbSailStore.ReadViewLease> intersecting = intersecting(iteration.readViews(), affectedViews);
					// A result without a delegate is also affected when the growth touches the
					// attempt's reserved epoch.
					if (reservedEpochAffected && iteration.delegate == null) {
						intersecting.add(reservedEpoch);
					}
					if (!intersecting.isEmpty()) {
						iteration.requestGrowth(kind, token, intersecting);
						pendingResultReplays.add(iteration);
					}
				}
			}
			scheduledCleanup = scheduleReplayCleanupIfIdleLocked();
			readAttemptLock.notifyAll();
		}
		// Returns false only when the cleanup task could not be submitted.
		return scheduledCleanup == null || submitReplayCleanup(scheduledCleanup);
	}
	/**
	 * Transaction-level pending growth: kind, token and views of the replay requested for the
	 * connection's lease.
	 */
	private LmdbSailStore.MapResizeKind pendingGrowthKind = LmdbSailStore.MapResizeKind.TRIPLE_STORE;
	private LmdbSailStore.MapGrowthToken pendingGrowthToken;
	/**
	 * Failure from a transaction replay or a rejected cleanup; reset when a new attempt starts.
	 */
	private volatile Throwable replayFailure;
	/**
	 * Raised on each new transaction attempt and each transaction replay.
	 */
	private long readAttemptGeneration;

	private boolean isReplayIsolation(IsolationLevel isolationLevel) {
		// Replay is supported only for these four levels; other levels, such as NONE, make replay
		// unavailable.
		return IsolationLevels.READ_COMMITTED.equals(isolationLevel) ||
				IsolationLevels.SNAPSHOT_READ.equals(isolationLevel) ||
				IsolationLevels.SNAPSHOT.equals(isolationLevel) ||
				IsolationLevels.SERIALIZABLE.equals(isolationLevel);
	}

	private boolean isTransactionSnapshot() {
		// True for isolation levels compatible with SNAPSHOT; false when no isolation is set.
		IsolationLevel isolationLevel = getTransactionIsolation();
		return isolationLevel != null && isolationLevel.isCompatibleWith(IsolationLevels.SNAPSHOT);
	}

	private void verifyMutationAdmission() {
		// Requires that this connection is the writer and the transaction is not prepared.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		verifyNotPrepared();
	}

	boolean notifiesStatementListeners() {
		return hasConnectionListeners();
	}

	private void markStatementWriteAttempted() {
		markTransactionWriteAttempted();
		// The isolation is passed only while a transaction is active.
		lmdbStore.getBackingStore().noteStatementWriteAttempt(isActive() ? getTransactionIsolation() : null);
	}

	private void markTransactionWriteAttempted() {
		verifyMutationAdmission();
		LmdbSailStore backing = lmdbStore.getBackingStore();
		// The first write of a connection without a cleanup producer registers one under the gate;
		// it may wait only when the connection holds no reads, attempts, results or transaction
		// view, checked under both locks.
		if (valueCleanupAdmissionGate != null && !backing.hasValueCleanupProducer(this)) {
			lockValueCleanupAdmission();
			try {
				/* Waiting is only allowed while this connection holds no reads or read views. */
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
		// The admission records write intent, and transactionWriteAttempted then stops replays of
		// this transaction.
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
			// Interruptible, so a blocked connection can be cancelled; the interrupt flag is
			// restored before throwing.
			valueCleanupAdmissionGate.lockInterruptibly();
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			throw new InterruptedSailException("Interrupted while coordinating cleanup admission with a new read",
					interrupted);
		}
	}

	private void finishReadAttempt() throws SailException {
		// The interrupt flag is cleared so waiting below is not cut short; it is restored at the
		// end.
		boolean interrupted = Thread.interrupted();
		synchronized (readAttemptLock) {
			// Results of this attempt freeze, this transaction's operation attempts seal, pending
			// replays are dropped and new reads refused; a closing connection or an interrupt also
			// cancels active reads.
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
			/* Wait until all replays, reads and delegate closes of this attempt have drained. */
			while (replayInProgress || replayCleanup != null || activeReadOperations > 0 || activeReadCreations > 0
					|| activeDelegateCloses > 0 || firstActiveReadThread != null) {
				// An interrupt while waiting cancels the reads and keeps waiting.
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					cancelActiveReads();
					interrupted = true;
				}
			}
		}
		try {
			// Lease and value scope are closed only after everything drained.
			closeResources(null, this::closeReadAttemptLease, this::closeValueResolutionScope);
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Runs every cleanup action. Failures are suppressed into {@code primary} when it is given; otherwise the first
	 * failure is thrown with the later ones suppressed.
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
				// The cast holds because, without a primary, failure can only be a caught
				// RuntimeException or Error; steps throwing E1 then E2 with no primary throw E1
				// with E2 suppressed.
				throw (RuntimeException) failure;
			}
		}
	}

	private void closeValueResolutionScope() {
		// The field is cleared before closing, so a second call finds nothing.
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

	LmdbSailStore.ReadAttemptLease valueCleanupGeneration() {
		return transactionAdmissionLease;
	}

	private void completeTransactionAdmission() {
		// Clears the write attempt and admission, completes the admission, and reports the end of
		// the value-cleanup producer even when there was no admission.
		writeAttempt = null;
		LmdbSailStore.ReadAttemptLease admission = transactionAdmissionLease;
		transactionAdmissionLease = null;
		if (admission != null) {
			admission.completeTransaction();
		}
		lmdbStore.getBackingStore().completeValueCleanupProducer(this, admission);
	}

	/**
	 * Read attempt of one operation outside a snapshot transaction: its lease is registered with
	 * the store with observer as growth callback. It is sealed once rows are exposed, after which
	 * replays are refused, and closed when its owner finishes. Outside a transaction it owns a
	 * fresh value scope; inside one it shares the connection's.
	 */
	private final class OperationReadAttempt {
		private final ValueResolutionScope valueScope;
		private final boolean ownsValueScope;
		private final IsolationLevel isolationLevel;
		private final LmdbSailStore.ReadAttemptLease transactionAdmission;
		private final LmdbSailStore.MapGrowthObserver observer = this::requestReplay;
		/**
		 * Assigned by createOperationReadAttempt after registration.
		 */
		private LmdbSailStore.ReadAttemptLease lease;
		private LmdbSailStore.MapGrowthToken growthToken;
		/**
		 * Last token counted against replayAttempts, so repeats of one token count once.
		 */
		private LmdbSailStore.MapGrowthToken lastGrowthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private int replayAttempts;
		private volatile boolean sealed;
		private volatile boolean closed;

		private OperationReadAttempt(IsolationLevel isolationLevel) {
			this.isolationLevel = isolationLevel;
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

		private boolean acceptGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token) {
			// Closed or sealed attempts decline. A new token counts one replay and is declined at
			// the limit; with a limit of 2, tokens A then B are accepted and C declined, while A
			// repeated right after A is accepted without counting.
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
			// Clears only when the given token is still current, so a newer growth is kept.
			if (growthToken == token) {
				growthToken = null;
				growthKind = null;
			}
		}

	}

	/**
	 * Tracks the read-view leases captured while a read is opened and the map-growth replay requested for them until
	 * the read is exposed.
	 */
	private final class ReadExposureScope implements Runnable, java.util.function.Supplier<QueryExecutionContext.WorkerScope> {
		private final CancellationSignal lifecycleCancellation = CancellationSignal.current();
		/**
		 * Taken from the thread's registration at creation and handed to worker scopes, so a later
		 * connection-wide cancellation invalidates them.
		 */
		private final long cancellationGeneration;
		private final ReadExposureScope parent;
		private final ReplayableIteration<?> observationOwner;
		private final OperationReadAttempt operationAttempt;
		/**
		 * Not final: CapturedReadContext.activate replaces it with the captured admission.
		 */
		private LmdbSailStore.ReadAttemptLease admissionAttempt;
		private final Set<LmdbSailStore.ReadViewLease> readViews;
		/**
		 * Volatile so throwIfGrowthRequested can test it without the lock first.
		 */
		private volatile LmdbSailStore.MapGrowthToken growthToken;
		private LmdbSailStore.MapResizeKind growthKind;
		private QueryExecutionContext.Activation replaySafepoint;
		private ValueResolutionScope valueScope;
		private SailClosable valueBinding;
		private QueryExecutionContext.Activation externalValueBinding;
		private SailClosable readResourceBinding;
		/**
		 * Distinct tokens requested for this scope; requestReplayForMapGrowth compares it with the
		 * store's limit.
		 */
		private int replayAttempts;
		/**
		 * Set once the read succeeded; an exposed scope ignores growth.
		 */
		private boolean exposed;

		private ReadExposureScope(ReadExposureScope parent, ReplayableIteration<?> observationOwner,
				OperationReadAttempt operationAttempt, LmdbSailStore.ReadAttemptLease admissionAttempt) {
			// Initial capacity: the owner's view count, or 2 for a fresh read.
			int expectedViews = observationOwner == null ? 2 : observationOwner.readViews.size();
			Set<LmdbSailStore.ReadViewLease> ownedViews = Collections
					.newSetFromMap(new IdentityHashMap<LmdbSailStore.ReadViewLease, Boolean>(expectedViews));
			this.readViews = ownedViews;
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
			// The store's current view is captured first; it, or else the single captured view, is
			// preferred. Without an admission no worker scope is given.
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
			if (readView == null) {
				return;
			}
			synchronized (readAttemptLock) {
				// The view is added to this scope and each ancestor. For each, the first
				// applicable source of a still active growth is passed on: the scope's operation
				// attempt, its observed result's growth views, the unexposed parent, or the
				// connection's pending transaction replay.
				for (ReadExposureScope scope = this; scope != null; scope = scope.parent) {
					scope.readViews.add(readView);
					/* Pass on a growth request that is still active for this view. */
					OperationReadAttempt attempt = scope.operationAttempt;
					if (attempt != null && attempt.lease != null && readView.belongsTo(attempt.lease)
							&& attempt.growthToken != null
							&& lmdbStore.getBackingStore().isGrowthActive(attempt.growthToken)) {
						scope.requestGrowth(attempt.growthKind, attempt.growthToken);
					} else if (scope.observationOwner != null && !scope.observationOwner.observed
							&& !scope.observationOwner.attemptFinished
							&& scope.observationOwner.growthToken != null
							&& scope.observationOwner.growthViews.contains(readView)
							&& lmdbStore.getBackingStore().isGrowthActive(scope.observationOwner.growthToken)) {
						scope.requestGrowth(scope.observationOwner.growthKind,
								scope.observationOwner.growthToken);
					} else if (scope.parent != null && !scope.parent.exposed && scope.parent.growthToken != null
							&& lmdbStore.getBackingStore().isGrowthActive(scope.parent.growthToken)) {
						scope.requestGrowth(scope.parent.growthKind, scope.parent.growthToken);
					} else if (scope.operationAttempt == null && scope.observationOwner == null && isActive()
							&& isTransactionSnapshot()
							&& replayRequested
							&& pendingGrowthToken != null
							&& pendingGrowthViews.contains(readView)
							&& lmdbStore.getBackingStore().isGrowthActive(pendingGrowthToken)) {
						scope.requestGrowth(pendingGrowthKind, pendingGrowthToken);
					}
				}
			}
		}

		private void captureAll(Iterable<LmdbSailStore.ReadViewLease> readViews) {
			for (LmdbSailStore.ReadViewLease readView : readViews) {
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
			// Callers hold readAttemptLock. Exposed scopes ignore growth; a new token counts one
			// more replay attempt.
			assert Thread.holdsLock(readAttemptLock);
			if (exposed) {
				return;
			}
			if (growthToken != token) {
				replayAttempts++;
			}
			growthKind = kind;
			growthToken = token;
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
			// The creator's lifecycle signal is checked before each captured view's snapshots.
			checkLifecycleCancellation(lifecycleCancellation);
			for (LmdbSailStore.ReadViewLease readView : readViews) {
				readView.ensureNativeSnapshotsValid();
			}
		}

		private void throwIfGrowthRequested() throws SailException {
			// Checked without the lock first; under the lock an exposed scope or a cleared token
			// ends the check. The conflict carries admission and token so isAcceptedReplayClose
			// can recognize it when the scan closes.
			if (growthToken == null) {
				return;
			}
			synchronized (readAttemptLock) {
				if (exposed || growthToken == null) {
					return;
				}
				throw new LmdbSailStore.MapResizeConflictException(
						growthKind,
						"LMDB growth requested a cooperative read-attempt replay",
						admissionAttempt,
						growthToken);
			}
		}

	}

	private boolean requestReplayForMapGrowth(LmdbSailStore.MapResizeKind kind, LmdbSailStore.MapGrowthToken token,
			long deadlineNanos, List<LmdbSailStore.ReadAttemptLease> attempts,
			List<LmdbSailStore.ReadViewLease> views) {
		// Growth callback for the connection's lease. Only open views of that lease count, and the
		// request is declined if the lease changed or replay is unavailable. In a snapshot
		// transaction the whole attempt is set to replay and unexposed scopes on the views are
		// flagged; otherwise results, plans and scopes on the views are flagged within the limit,
		// and the request is declined when none accepts it.
		LmdbSailStore.ReadAttemptLease attempt = readAttemptLease;
		if (attempt == null) {
			return false;
		}
		Set<LmdbSailStore.ReadViewLease> affectedViews = Collections.newSetFromMap(new IdentityHashMap<>());
		views.stream().filter(view -> !view.isClosed() && view.belongsTo(attempt)).forEach(affectedViews::add);
		if (affectedViews.isEmpty()) {
			return false;
		}
		ReplayCleanup scheduleCleanup;
		synchronized (readAttemptLock) {
			if (attempt == null || attempt != readAttemptLease || !attempts.contains(attempt)
					|| !isResultReplayAvailableLocked()) {
				return false;
			}
			boolean transactionSnapshot = isTransactionSnapshot();
			boolean accepted = false;
			if (transactionSnapshot && !isReplayEligibleLocked()) {
				return false;
			}
			pendingGrowthToken = token;
			pendingGrowthKind = kind;
			if (transactionSnapshot) {
				pendingGrowthViews.addAll(affectedViews);
				replayRequested = true;
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed && exposure.intersects(affectedViews)) {
						exposure.requestGrowth(kind, token);
					}
				}
				accepted = true;
			} else {
				for (ReplayableIteration<?> iteration : replayableIterations) {
					if (iteration.isClosed() || iteration.attemptFinished || iteration.observed
							|| iteration.factory == null
							|| iteration.replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()) {
						continue;
					}
					Set<LmdbSailStore.ReadViewLease> intersecting = intersecting(iteration.readViews(),
							affectedViews);
					if (intersecting.isEmpty()) {
						continue;
					}
					iteration.requestGrowth(kind, token, intersecting);
					pendingResultReplays.add(iteration);
					accepted = true;
				}
				for (ReplayPlanIteration<?> plan : openReplayPlans) {
					if (plan.isClosed() || plan.replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()
							|| intersecting(plan.readViews, affectedViews).isEmpty()) {
						continue;
					}
					plan.requestGrowth(kind, token);
					pendingPlanReplays.add(plan);
					accepted = true;
				}
				for (ReadExposureScope exposure : activeReadExposureScopes) {
					if (!exposure.exposed
							&& exposure.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
							&& (exposure.observationOwner == null
									|| !exposure.observationOwner.attemptFinished
											&& !exposure.observationOwner.observed)
							&& (exposure.observationOwner == null
									|| exposure.observationOwner.replayAttempts < lmdbStore
											.getReadOnlyReplayMaxRetries())
							&& !intersecting(exposure.readViews(), affectedViews).isEmpty()) {
						exposure.requestGrowth(kind, token);
						accepted = true;
					}
				}
				// Nothing took the request, so the pending token is withdrawn.
				if (!accepted) {
					if (pendingGrowthToken == token) {
						pendingGrowthToken = null;
					}
					return false;
				}
			}
			// A cleanup is scheduled when the connection is idle; waiters are woken either way.
			scheduleCleanup = accepted ? scheduleReplayCleanupIfIdleLocked() : null;
			readAttemptLock.notifyAll();
		}
		if (scheduleCleanup != null && !submitReplayCleanup(scheduleCleanup)) {
			return false;
		}
		return true;
	}

	private ReplayCleanup scheduleReplayCleanupIfIdleLocked() {
		// A cleanup is created only when no replay failed, something waits for replay, nothing is
		// reading, opening or closing, and no replay or cleanup is in progress; the caller submits
		// it outside the lock.
		boolean pendingResult = pendingResultReplays.stream().anyMatch(iteration -> !iteration.isClosed()
				&& !iteration.attemptFinished
				&& !iteration.observed
				&& iteration.factory != null
				&& iteration.growthToken != null
				&& !iteration.replayInProgress
				&& iteration.replayFailure == null);
		if (replayFailure == null && (replayRequested || pendingResult) && activeReadOperations == 0
				&& activeReadCreations == 0
				&& activeDelegateCloses == 0
				&& !replayInProgress
				&& replayCleanup == null) {
			replayCleanup = new ReplayCleanup();
			return replayCleanup;
		}
		return null;
	}

	private boolean submitReplayCleanup(ReplayCleanup cleanup) {
		try {
			// The task skips a cancelled cleanup and drops it on a closed connection; otherwise
			// its thread counts as a read thread while retiring. A failure is stored as
			// replayFailure and the request dropped, and another cleanup is scheduled if work
			// remains.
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
				cleanup.future = future;
				if (cleanup.cancelled) {
					future.cancel(false);
				}
			}
			return true;
		} catch (RejectedExecutionException rejected) {
			// A rejected submission, unless the cleanup was cancelled, stores a failure that later
			// reads rethrow.
			synchronized (readAttemptLock) {
				if (cleanup.cancelled) {
					return true;
				}
				replayFailure = new SailException(
						"LMDB store is closing; cannot retire a read attempt", rejected);
				replayRequested = false;
				replayCleanup = null;
				readAttemptLock.notifyAll();
				return false;
			}
		}
	}

	private Set<LmdbSailStore.ReadViewLease> intersecting(List<LmdbSailStore.ReadViewLease> readViews,
			Set<LmdbSailStore.ReadViewLease> affectedViews) {
		// Identity intersection of the list with the set; empty when nothing is shared.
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

	private void awaitGrowthEnd(LmdbSailStore.MapGrowthToken token) throws SailException {
		// A retry without a token has nothing to wait for, so it fails.
		if (token == null) {
			throw new SailException("A retried LMDB read has no map-growth generation to await");
		}
		lmdbStore.getBackingStore().awaitGrowthEnd(token);
	}

	private void clearCompletedGrowth(LmdbSailStore.MapGrowthToken token) {
		// The connection's pending growth is cleared only if it is this token; waiters are woken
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

	private static void checkLifecycleCancellation(CancellationSignal signal) {
		if (signal.isCancelled()) {
			throw new SailException("The LMDB read operation was cancelled");
		}
	}

	private boolean isDetachedAttemptResult(ReplayableIteration<?> iteration) {
		synchronized (readAttemptLock) {
			return isDetachedAttemptResultLocked(iteration);
		}
	}

	private boolean isDetachedAttemptResultLocked(ReplayableIteration<?> iteration) {
		return iteration != null && iteration.hasFinishedAttemptDelegate();
	}

	private boolean isResultReplayAvailableLocked() {
		// Connection-level result replay needs an active, replayable, unfinished transaction
		// without writes, an open lease and a replay isolation.
		return transactionReplayable
				&& !transactionFinished
				&& !transactionWriteAttempted
				&& isActive()
				&& readAttemptLease != null
				&& !readAttemptLease.isClosed()
				&& isReplayIsolation(getTransactionIsolation());
	}

	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt) {
		return operationAttempt != null
				&& !operationAttempt.closed
				&& !operationAttempt.sealed
				&& operationAttempt.lease != null
				&& !operationAttempt.lease.isClosed()
				&& operationAttempt.replayAttempts < lmdbStore.getReadOnlyReplayMaxRetries()
				&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	private boolean isOperationReplayAvailableLocked(OperationReadAttempt operationAttempt,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		// Also accepts the token the attempt has already counted, even once replayAttempts reached
		// the limit.
		return isOperationReplayAvailableLocked(operationAttempt)
				|| operationAttempt != null
						&& !operationAttempt.closed
						&& !operationAttempt.sealed
						&& operationAttempt.lease != null
						&& !operationAttempt.lease.isClosed()
						&& acceptedToken != null
						&& operationAttempt.growthToken == acceptedToken
						&& operationAttempt.lastGrowthToken == acceptedToken
						&& isReplayIsolation(operationAttempt.isolationLevel);
	}

	private boolean isResultReplayAvailableLocked(ReplayableIteration<?> iteration,
			LmdbSailStore.MapGrowthToken acceptedToken) {
		if (iteration != null && iteration.operationAttempt != null) {
			return isOperationReplayAvailableLocked(iteration.operationAttempt, acceptedToken);
		}
		return isResultReplayAvailableLocked();
	}

	private boolean isReplayEligibleLocked() {
		// Whole-attempt replay needs, besides an open lease and a replay isolation, a snapshot
		// transaction that is replayable, unfinished, without writes, not observed and under the
		// limit, and no open unfinished result without factory.
		boolean transactionSnapshot = isTransactionSnapshot();
		if (!transactionSnapshot
				|| !transactionReplayable
				|| transactionFinished
				|| transactionWriteAttempted
				|| transactionObserved
				|| !isActive()
				|| readAttemptLease == null
				|| readAttemptLease.isClosed()
				|| replayAttempts >= lmdbStore.getReadOnlyReplayMaxRetries()) {
			return false;
		}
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

	private void retirePendingReplayIfIdle() throws SailException {
		// Runs a pending replay once nothing reads, opens or closes. A transaction replay takes
		// precedence; otherwise queued result replays go to retireResultReplays. The calling
		// thread counts as a read thread while retiring.
		List<LmdbSailStore.ReadViewLease> growthViews = List.of();
		List<ReplayableIteration<?>> openIterations = List.of();
		List<ReplayableIteration<?>> resultReplays = List.of();
		LmdbSailStore.MapGrowthToken growthToken = null;
		boolean transactionReplay;
		synchronized (readAttemptLock) {
			// Waits for a replay already in progress.
			while (replayInProgress) {
				try {
					awaitReadAttemptChange();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new SailException("Interrupted while restarting an LMDB read attempt", e);
				}
			}
			if (replayFailure != null) {
				throwReplayFailureIfPresent();
			}
			if (activeReadOperations != 0
					|| activeReadCreations != 0
					|| activeDelegateCloses != 0) {
				return;
			}
			transactionReplay = replayRequested;
			if (transactionReplay) {
				// A transaction replay that is no longer eligible is dropped with its views.
				if (!isReplayEligibleLocked()) {
					replayRequested = false;
					pendingGrowthViews.clear();
					return;
				}
			} else {
				if (pendingResultReplays.isEmpty()) {
					return;
				}
				resultReplays = pendingResultReplays.stream()
						.filter(iteration -> !iteration.isClosed()
								&& !iteration.attemptFinished
								&& iteration.growthToken != null
								&& !iteration.observed
								&& !iteration.replayInProgress)
						.toList();
				if (resultReplays.isEmpty()) {
					// Nothing to replay: stale entries are pruned.
					pendingResultReplays.removeIf(iteration -> iteration.isClosed()
							|| iteration.attemptFinished
							|| iteration.observed
							|| iteration.growthToken == null
							|| iteration.replayFailure != null);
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
			// A transaction replay raises readAttemptGeneration, so open results without operation
			// attempt reopen lazily in currentDelegate.
			if (transactionReplay) {
				beginReadThread();
				replayInProgress = true;
				replayAttempts++;
				readAttemptGeneration++;
				growthViews = List.copyOf(pendingGrowthViews);
				openIterations = replayableIterations.stream()
						.filter(iteration -> !iteration.isClosed() && !iteration.attemptFinished)
						.toList();
				growthToken = pendingGrowthToken;
			}
		}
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
			// The attempt's views are abandoned and open results' delegates closed, then the
			// transaction view, value readers, repository readers, branches, shared snapshots and
			// reserved epoch are retired; after the growth ends, branches restart with
			// replayTransactionStart set so the attempt state survives.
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
			lmdbStore.getBackingStore().retireReservedEpoch(readAttemptLease,
					attemptViews);
			awaitGrowthEnd(growthToken);
			clearCompletedGrowth(growthToken);
			replayTransactionStart = true;
			try {
				startBranchesForReadReplay();
			} finally {
				replayTransactionStart = false;
			}
		} catch (Throwable failure) {
			// On failure delegates and the view are released and the failure stored so later reads
			// rethrow it.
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
			// The replay flags clear whether or not it succeeded.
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
		// Each result is retired on its own: its views are abandoned, its delegate closed, its
		// readers and epoch retired, then the growth awaited. A runtime failure is stored on that
		// result and the loop continues; an Error is stored and rethrown.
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
				lmdbStore.getBackingStore().retireReservedEpoch(iteration.operationAttempt == null
						? readAttemptLease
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
					// The growth is cleared only if the token is unchanged; a newer token requeues
					// the result.
					if (iteration.growthToken == token) {
						iteration.growthToken = null;
						iteration.growthKind = null;
						iteration.growthViews.clear();
					} else if (!iteration.isClosed()
							&& !iteration.attemptFinished
							&& !iteration.observed
							&& iteration.replayFailure == null
							&& iteration.growthToken != null) {
						pendingResultReplays.add(iteration);
					}
					iteration.replayInProgress = false;
					readAttemptLock.notifyAll();
				}
			}
		}
	}

	private void retireSharedSnapshotsAfterReplay() throws SailException {
		// Both sources are retired even if the first throws; the first failure is thrown with the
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
		// Same as retireSharedSnapshotsAfterReplay, but keeps snapshots that are borrowed;
		// prepareInternal uses it.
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
		// Only an active connection reports a stored replay failure.
		if (isActive()) {
			throwReplayFailureIfPresent();
		}
	}

	private long beginReadCreation() throws SailException {
		// Returns -1 while a replay is requested or running; otherwise registers the thread and
		// the creation and returns the current generation.
		synchronized (readAttemptLock) {
			if (transactionFinished && isActive()) {
				throw new SailException("The LMDB connection is closed");
			}
			if (replayRequested || replayInProgress) {
				return -1L;
			}
			beginReadThread();
			activeReadCreations++;
			return readAttemptGeneration;
		}
	}

	private void endReadCreation() {
		synchronized (readAttemptLock) {
			// A negative count means a release without a matching begin.
			if (--activeReadCreations < 0) {
				throw new IllegalStateException("LMDB read-creation scope released more than once");
			}
			endReadThread();
			notifyReadAttemptWaiters();
		}
	}

	private ReadThreadRegistration beginReadThread() {
		return beginReadThread(readThreadRegistration.get());
	}

	private ReadThreadRegistration beginReadThread(ReadThreadRegistration registration) {
		// The first read on a thread records the current cancellation generation and links the
		// registration at the head of the list; a nested read on a thread cancelled since then
		// fails. Example: entered at generation 3, cancelActiveReads raises it to 4, and the next
		// nested begin throws.
		assert Thread.holdsLock(readAttemptLock);
		assert registration.owner == Thread.currentThread();
		if (!isOpen()) {
			throw new SailException("The LMDB connection is closed");
		}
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
		return registration;
	}

	private void endReadThread() {
		endReadThread(readThreadRegistration.get());
	}

	private void endReadThread(ReadThreadRegistration registration) {
		assert Thread.holdsLock(readAttemptLock);
		assert registration.owner == Thread.currentThread();
		// Unlinking happens only when the outermost read on the thread ends.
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

	@Override
	protected void onShutdownRequested() {
		// Shutdown cancels active reads and wakes waiters.
		synchronized (readAttemptLock) {
			cancelActiveReads();
			readAttemptLock.notifyAll();
		}
	}

	private void cancelActiveReads() {
		// Interrupts every other thread in a read; interruptedByConnection is set only when the
		// thread was not already interrupted, so consumeInterruptionOwner attributes to the
		// connection only interrupts it caused.
		assert Thread.holdsLock(readAttemptLock);
		readCancellationGeneration += 1;
		// A cleanup that has not started is cancelled and cleared; one already running is left to
		// finish.
		if (replayCleanup != null && !replayCleanup.started) {
			replayCleanup.cancelled = true;
			if (replayCleanup.future != null) {
				replayCleanup.future.cancel(false);
			}
			replayCleanup = null;
		}
		for (ReadThreadRegistration registration = firstActiveReadThread; registration != null; registration = registration.next) {
			Thread thread = registration.thread;
			if (thread != Thread.currentThread()) {
				if (!thread.isInterrupted()) {
					registration.interruptedByConnection = true;
				}
				thread.interrupt();
			}
		}
	}

	private List<CloseableIteration<?>> endReadOperation() {
		synchronized (readAttemptLock) {
			return endReadOperationLocked();
		}
	}

	private List<CloseableIteration<?>> endReadOperationLocked() {
		return endReadOperationLocked(readThreadRegistration.get());
	}

	private List<CloseableIteration<?>> endReadOperationLocked(ReadThreadRegistration registration) {
		// The last read to end takes the queued delegate closes, which the caller runs outside the
		// lock.
		assert Thread.holdsLock(readAttemptLock);
		if (--activeReadOperations < 0) {
			throw new IllegalStateException("LMDB read-operation scope released more than once");
		}
		endReadThread(registration);
		List<CloseableIteration<?>> deferred = activeReadOperations == 0 && !pendingDelegateCloses.isEmpty()
				? List.copyOf(pendingDelegateCloses)
				: List.of();
		if (!deferred.isEmpty()) {
			pendingDelegateCloses.clear();
		}
		notifyReadAttemptWaiters();
		return deferred;
	}

	private void notifyReadAttemptWaiters() {
		// notifyAll runs only when a thread is counted as waiting in awaitReadAttemptChange.
		assert Thread.holdsLock(readAttemptLock);
		if (readAttemptWaiters != 0) {
			readAttemptLock.notifyAll();
		}
	}

	private void awaitReadAttemptChange() throws InterruptedException {
		// All waits on readAttemptLock in this class go through here, so the count tells
		// notifyReadAttemptWaiters whether anyone waits.
		assert Thread.holdsLock(readAttemptLock);
		readAttemptWaiters++;
		try {
			readAttemptLock.wait();
		} finally {
			readAttemptWaiters--;
		}
	}

	/**
	 * When set, runs in registerIteration after the result joined the connection's sets and before
	 * the pending replay check.
	 */
	volatile Runnable beforeIterationRegistrationForTest;

	protected LmdbStoreConnection(LmdbStore sail) {
		// Uses the store's connection sail store as source.
		this(sail, sail.getConnectionSailStore());
	}

	private LmdbStoreConnection(LmdbStore sail, SailStore sourceStore) {
		super(sail, sourceStore, sail.getConnectionEvaluationStrategyFactory());
		this.lmdbStore = sail;
		this.sourceStore = sourceStore;
		// Fixed for the connection's lifetime; the gate exists only when the store cleans values
		// asynchronously.
		this.mapsCanGrow = sail.getBackingStore().mapsCanGrow();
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
		return getClass() == LmdbStoreConnection.class && supportsGraphAlgebraEvaluation();
	}

	@Override
	public <T> CloseableIteration<? extends T> exposeIteration(CloseableIteration<? extends T> source,
			SailResultValueExtractor<T> extractor) {
		// Extractors without values need no exposure, so the source is returned as is.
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
			// Binds the exposure to the replayable result behind the source, if any, so the result
			// can serve rows to it directly.
			bindRepositorySource(source, exposure);
		} catch (RuntimeException | Error failure) {
			closeResources(failure, source::close);
			throw failure;
		}
		// Registration and the closed flag share the set's lock, so no exposure is added after
		// closeRepositoryValueIterations; a late one is closed and rejected.
		synchronized (repositoryValueIterations) {
			if (!repositoryExposureClosed) {
				repositoryValueIterations.add(exposure);
				return super.registerIteration(exposure);
			}
		}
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
		// Copies under the lock and retires readers outside it; closeResources tries each.
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			iterations = List.copyOf(repositoryValueIterations);
		}
		closeResources(null, iterations.stream()
				.map(iteration -> (Runnable) iteration::retireReaders)
				.toArray(Runnable[]::new));
	}

	private void closeRepositoryValueIterations() {
		List<RepositoryValueIteration<?>> iterations;
		synchronized (repositoryValueIterations) {
			// The closed flag is set together with the copy, so exposeIteration refuses new
			// exposures.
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
		// The previous capture is restored afterwards, so nested explains keep their own.
		ExplainTupleExprCapture previous = explainTupleExprCapture.get();
		ExplainTupleExprCapture capture = new ExplainTupleExprCapture();
		explainTupleExprCapture.set(capture);
		try {
			Explanation explanation = super.explain(
					level, tupleExpr, dataset, bindings, includeInferred, timeoutSeconds);
			// The evaluated tree, or the given one when nothing was captured, is protected before
			// it leaves.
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
		// Falls back to the given expression outside explain or before an evaluation captured a
		// tree.
		return capture != null && capture.tupleExpr != null ? capture.tupleExpr : tupleExpr;
	}

	@Override
	protected void startTransactionInternal() throws SailException {
		// A restart inside a transaction replay keeps the attempt's state; a new attempt resets
		// flags, raises the generation, records the write attempt and seals operation attempts
		// opened earlier.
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
				// A new attempt registers its lease with the connection's growth callback and
				// opens its value scope.
				readAttemptLease = lmdbStore.getBackingStore().registerReadAttempt(this, mapGrowthObserver);
				transactionAdmissionLease = readAttemptLease;
				valueResolutionScope = ((ValueStore) lmdbStore.getBackingStore().getValueFactory())
						.openValueResolutionScope();
			}
			// The lock taken here stays held after this method only when store isolation is
			// disabled; otherwise, and on any failure, the finally block releases it.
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
			releaseLock = true;
			// A failed new attempt releases its scope, lease and admission.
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
		// The writer check is repeated after finishReadAttempt, which may wait for reads.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		finishReadAttempt();
		lmdbStore.getBackingStore().checkWriterTransaction(this);
		releaseReadDatasetsBeforePrepare();
		releaseTransactionReadView();
		retireSharedSnapshotsPreservingBorrowers();
		LmdbDirectAdjacencyStore adjacency = lmdbStore.getBackingStore().directAdjacencyStore();
		// Adjacency write admission is taken once, only when adjacency is maintained with
		// isolation and the transaction changed statements; a failed prepare releases it.
		if (adjacency != null && !lmdbStore.isIsolationDisabled() && !adjacencyWriteAdmitted
				&& (sailChangedEvent.statementsAdded()
				|| sailChangedEvent.statementsRemoved())) {
			try {
				adjacency.beginConnectionWrite();
				adjacencyWriteAdmitted = true;
			} catch (InterruptedException interrupted) {
				Thread.currentThread().interrupt();
				throw new InterruptedSailException(interrupted);
			}
		}
		try {
			try (SailClosable writerOwner = lmdbStore.getBackingStore().enterWriterOwner(this)) {
				super.prepareInternal();
			}
		} catch (RuntimeException | Error failure) {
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
		// Decided once per transaction: both roots must support frozen replay.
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
		// Non-frozen transactions flush through the superclass; frozen ones flush the batch frozen
		// at prepare, or freeze one now.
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
		// Growth is requested for the projected write first. A failure the store classifies as
		// temporary grows the map and retries; any other failure fails the publication, and
		// terminal failures are reported with reporting errors suppressed.
		LmdbSailStore backing = lmdbStore.getBackingStore();
		LmdbSailStore.FlushPublication publication = backing.beginPublication(this, batch);
		try (publication) {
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
		// A logical adjacency batch brackets the commit when adjacency is enabled; a failed commit
		// is recorded with the store before the rethrow.
		lmdbStore.getBackingStore().checkWriterTransaction(this);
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
		// Read before finishReadAttempt; it decides whether post-commit value maintenance runs.
		boolean completedWritingAttempt;
		synchronized (readAttemptLock) {
			completedWritingAttempt = transactionWriteAttempted;
		}
		SailSource explicitRoot = getTransactionExplicitRoot();
		SailSource inferredRoot = getTransactionInferredRoot();
		// Without transaction roots the source store's roots are flushed.
		if (explicitRoot == null) {
			explicitRoot = sourceStore.getExplicitSailSource();
			inferredRoot = sourceStore.getInferredSailSource();
		}
		boolean committed = false;
		boolean notifiedFrozenCommit = false;
		Throwable primary = null;
		finishReadAttempt();
		try {
			// A frozen batch flushes inside the superclass commit; otherwise commit and both
			// flushes run under one publication that is failed on error.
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
			// The committed view is released and the initial import finished only after a commit
			// that succeeded or was confirmed frozen; lock, admission and adjacency are released
			// regardless, and a frozen commit's event is published here.
			boolean releaseCommittedView = committed || frozenCommitConfirmed;
			DefaultSailChangedEvent committedEvent = frozenCommittedEvent;
			notifiedFrozenCommit = frozenCommitConfirmed;
			frozenCommitConfirmed = false;
			frozenCommittedEvent = null;
			flushBatch = null;
			frozenTransaction = null;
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
		// A frozen commit already published its event in the cleanup above.
		if (notifiedFrozenCommit) {
			return;
		}
		// Otherwise the NONE attempt is retired and the pending event published, with a fresh
		// event and reset checkpoint flags for the next transaction.
		lmdbStore.getBackingStore().retireCompletedNoneAttempt(this, completedWriteAttempt);
		DefaultSailChangedEvent committedEvent = sailChangedEvent;
		noneCheckpointPublished = false;
		noneCheckpointAdded = false;
		noneCheckpointRemoved = false;
		sailChangedEvent = new DefaultSailChangedEvent(this.lmdbStore);
		lmdbStore.notifySailChanged(committedEvent);
	}

}
