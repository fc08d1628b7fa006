/*
 * Holds the per-evaluation state of a native LMDB query: interned runtime value ids, query-scoped
 * representative values, blank nodes, cached generic and native plan state, a memory scope and a
 * cancellation token. A context built from a parent hands each concern to one of three owner
 * fields (query scope, query frame, term space), and calls follow those fields until they reach
 * the context that keeps the state. Leases keep contexts open: close() only records a request
 * while leases are held, and the release that drops the count to zero does the real cleanup.
 * WorkerContext and ProducerScope carry the submitting thread's replay context and borrowed
 * producer owners onto worker threads, while WorkerTasks tracks native completion and full
 * settlement of worker tasks separately.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.model.RdfTermKey;

@Experimental
final class NativeExecutionContext implements AutoCloseable {

	/**
	 * Per-thread array of contexts whose producers the current thread is borrowing; null means
	 * nothing is installed. A non-active retainLease skips leasing any owner listed here.
	 */
	private static final ThreadLocal<NativeExecutionContext[]> BORROWED_PRODUCER_OWNERS = new ThreadLocal<>();
	/**
	 * Returned when there is neither a replay context nor borrowed owners. Its activate yields the
	 * no-op activation, because entering a null owner array installs nothing.
	 */
	private static final WorkerContext NO_WORKER_CONTEXT = new WorkerContext(null, null);
	private static final QueryExecutionContext.Activation NO_WORKER_ACTIVATION = () -> {
	};

	/**
	 * Snapshot taken on the submitting thread and replayed on a worker thread through activate().
	 */
	static final class WorkerContext {
		private final QueryExecutionContext.ReplayContext context;
		private final NativeExecutionContext[] borrowed;

		private WorkerContext(QueryExecutionContext.ReplayContext context, NativeExecutionContext[] borrowed) {
			this.context = context;
			this.borrowed = borrowed;
		}

		/**
		 * Without a captured replay context, no owner is reported as owning cancellation.
		 */
		boolean ownsCancellation(Object owner) {
			return context != null && context.ownsCancellation(owner);
		}

		/**
		 * Installs the borrowed owners first, then the replay context. The returned activation
		 * undoes them in reverse order: the context activation, then the producer scope. A failure
		 * from the first close is passed into the second closeResource call, and whatever is left
		 * over is rethrown.
		 */
		QueryExecutionContext.Activation activate() {
			ProducerScope producer = ProducerScope.enter(borrowed);
			try {
				QueryExecutionContext.Activation activation = context == null ? NO_WORKER_ACTIVATION
						: context.activate();
				if (producer == null) {
					return activation;
				}
				return () -> {
					Throwable failure = KernelRuntime.closeResource(activation, null);
					failure = KernelRuntime.closeResource(producer, failure);
					if (failure != null) {
						NativeContextClosingIteration.throwFailure(failure);
					}
				};
			} catch (RuntimeException | Error e) {
				KernelRuntime.closeResource(producer, e);
				throw e;
			}
		}
	}

	/**
	 * Runs on the submitting thread, so any failure raised by checkActive surfaces here rather
	 * than later on a worker.
	 */
	static WorkerContext captureWorkerContext() {
		QueryExecutionContext.ReplayContext context = QueryExecutionContext.captureReplayContext();
		NativeExecutionContext[] borrowed = BORROWED_PRODUCER_OWNERS.get();
		if (context == null && borrowed == null) {
			return NO_WORKER_CONTEXT;
		}
		if (context != null) {
			context.checkActive();
		}
		return new WorkerContext(context, borrowed);
	}

	/**
	 * Marks this context's lease owners as borrowed on the current thread until the returned scope
	 * is closed. The result may be null when nothing new is installed; try-with-resources skips
	 * closing a null resource.
	 */
	ProducerScope borrowCachedProducer() {
		return ProducerScope.enter(leaseOwners());
	}

	static final class ProducerScope implements AutoCloseable {
		private final NativeExecutionContext[] previous;
		private boolean closed;

		private ProducerScope(NativeExecutionContext[] previous) {
			this.previous = previous;
		}

		/**
		 * Merges the new owners into any array already installed, keeping order and dropping
		 * repeats. For example, previous [A,B] with owners [B,C] installs [A,B,C]. Owners [A] add
		 * nothing, so the merged size equals the previous length and null is returned with the
		 * thread-local left untouched.
		 */
		private static ProducerScope enter(NativeExecutionContext[] owners) {
			if (owners == null || owners.length == 0) {
				return null;
			}
			NativeExecutionContext[] previous = BORROWED_PRODUCER_OWNERS.get();
			NativeExecutionContext[] installed = owners;
			if (previous != null) {
				ArrayList<NativeExecutionContext> merged = new ArrayList<>();
				for (NativeExecutionContext owner : previous) {
					merged.add(owner);
				}
				for (NativeExecutionContext owner : owners) {
					if (!merged.contains(owner)) {
						merged.add(owner);
					}
				}
				if (merged.size() == previous.length) {
					return null;
				}
				installed = merged.toArray(NativeExecutionContext[]::new);
			}
			BORROWED_PRODUCER_OWNERS.set(installed);
			// The scope remembers the exact earlier array so that close can restore it. For this
			// to work, scopes on one thread have to be closed in the reverse order of entry.
			return new ProducerScope(previous);
		}

		@Override
		public void close() {
			// A second close does nothing. When there was no earlier array, the thread-local entry
			// is removed instead of being set to null.
			if (closed) {
				return;
			}
			closed = true;
			if (previous == null) {
				BORROWED_PRODUCER_OWNERS.remove();
			} else {
				BORROWED_PRODUCER_OWNERS.set(previous);
			}
		}
	}

	/**
	 * Coordinates a fixed number of worker tasks. nativeRemaining counts tasks whose native
	 * cleanup has not finished, and nativeDone opens once that count reaches zero. settled counts
	 * down once per closed task, or once per countDown made without a task. Threads inside a task
	 * wait on nativeDone; all other threads wait on settled.
	 */
	static final class WorkerTasks {
		private final AtomicInteger nativeRemaining;
		private final CountDownLatch nativeDone;
		private final CountDownLatch settled;
		private final Runnable afterNativeCleanup;
		private final AtomicReference<Throwable> cleanupProblem = new AtomicReference<>();
		private final ThreadLocal<Task> current = new ThreadLocal<>();

		WorkerTasks(int count) {
			this(count, () -> {
			});
		}

		WorkerTasks(int count, Runnable afterNativeCleanup) {
			this.nativeRemaining = new AtomicInteger(count);
			// nativeDone is a single gate opened by the call that brings nativeRemaining to zero.
			// When count is zero, the gate starts open.
			this.nativeDone = new CountDownLatch(count == 0 ? 0 : 1);
			this.settled = new CountDownLatch(count);
			this.afterNativeCleanup = afterNativeCleanup;
		}

		Throwable cleanupFailure() {
			return cleanupProblem.get();
		}

		/**
		 * The first problem to win the compare-and-set is stored and passed to the handler. Later
		 * problems are added as suppressed to that first one, unless they are the same object, and
		 * they never reach the handler.
		 */
		private void reportCleanupFailure(Throwable problem, Consumer<Throwable> handler) {
			Throwable previous = cleanupProblem.get();
			if (previous == null && cleanupProblem.compareAndSet(null, problem)) {
				handler.accept(problem);
			} else {
				previous = cleanupProblem.get();
				if (previous != problem) {
					previous.addSuppressed(problem);
				}
			}
		}

		/**
		 * A per-thread frame for one worker task. Nested tasks on the same thread are chained
		 * through previous, which close() reinstates.
		 */
		final class Task implements AutoCloseable {
			private final Task previous;
			private final Runnable nativeCleanup;
			private final Consumer<Throwable> cleanupFailure;
			private QueryExecutionContext.Activation context;
			private CancellationException activationClosed;
			private boolean activating;
			private boolean cleanupStarted;
			private boolean closed;

			private Task(Task previous, Runnable nativeCleanup, Consumer<Throwable> cleanupFailure) {
				this.previous = previous;
				this.nativeCleanup = nativeCleanup;
				this.cleanupFailure = cleanupFailure;
			}

			void activate(WorkerContext captured) {
				activate(captured::activate);
			}

			/**
			 * While activating is true, a wait from inside the activation finishes this task's
			 * native part first (see pending). If that happened, the activation is rejected with a
			 * CancellationException that is remembered so ownsActivationClosure can recognise it.
			 * The context has already been assigned, so close() still closes it.
			 */
			void activate(Supplier<QueryExecutionContext.Activation> captured) {
				activating = true;
				try {
					context = captured.get();
				} finally {
					activating = false;
				}
				if (cleanupStarted) {
					activationClosed = new CancellationException(
							"Native worker owner closed during context activation");
					throw activationClosed;
				}
			}

			boolean ownsActivationClosure(Throwable problem) {
				return problem != null && problem == activationClosed;
			}

			/**
			 * Native cleanup runs at most once per task. nativeFinished sits in finally, so the
			 * native count drops even when the cleanup throws, and the failure is routed through
			 * reportCleanupFailure.
			 */
			private void finishNative() {
				if (cleanupStarted) {
					return;
				}
				cleanupStarted = true;
				try {
					nativeCleanup.run();
				} catch (Throwable problem) {
					reportCleanupFailure(problem, cleanupFailure);
				} finally {
					nativeFinished();
				}
			}

			/**
			 * Order matters: native cleanup first, then the activation is closed, then the
			 * previous task is restored and settled is counted down. The nested finally blocks
			 * make sure settled always counts down, even when an earlier step throws.
			 */
			@Override
			public void close() {
				if (closed) {
					return;
				}
				closed = true;
				try {
					try {
						finishNative();
					} finally {
						if (context != null) {
							try {
								context.close();
							} catch (Throwable problem) {
								reportCleanupFailure(problem, cleanupFailure);
							}
						}
					}
				} finally {
					if (previous == null) {
						current.remove();
					} else {
						current.set(previous);
					}
					settled.countDown();
				}
			}
		}

		/**
		 * Pushes a new task onto the current thread's chain. It has to be closed on the same
		 * thread, because close() resets that thread's current value.
		 */
		Task enter(Runnable nativeCleanup, Consumer<Throwable> cleanupFailure) {
			Task task = new Task(current.get(), nativeCleanup, cleanupFailure);
			current.set(task);
			return task;
		}

		boolean isWorkerThread() {
			return current.get() != null;
		}

		long getCount() {
			return pending().getCount();
		}

		/**
		 * A thread with no task advances both counts at once. Inside a task, only the native part
		 * finishes here, and settled is left for the task's close().
		 */
		void countDown() {
			Task task = current.get();
			if (task == null) {
				try {
					nativeFinished();
				} finally {
					settled.countDown();
				}
			} else {
				task.finishNative();
			}
		}

		void await() throws InterruptedException {
			pending().await();
		}

		boolean await(long timeout, TimeUnit unit) throws InterruptedException {
			return pending().await(timeout, unit);
		}

		/**
		 * A waiting thread that runs inside a task waits for native completion only, since its own
		 * task cannot settle until it returns. If the wait is issued during activation, the task's
		 * native part is finished first, so this task's share of the count is not outstanding
		 * while it waits.
		 */
		private CountDownLatch pending() {
			Task task = current.get();
			if (task != null) {
				if (task.activating) {
					task.finishNative();
				}
				return nativeDone;
			}
			return settled;
		}

		/**
		 * The thread that brings the count to zero runs afterNativeCleanup. nativeDone opens in
		 * finally, even if that hook throws.
		 */
		private void nativeFinished() {
			if (nativeRemaining.decrementAndGet() == 0) {
				try {
					afterNativeCleanup.run();
				} finally {
					nativeDone.countDown();
				}
			}
		}
	}

	/**
	 * Gives every context a distinct id. The ids order lease acquisition and keep blank node
	 * labels apart between contexts.
	 */
	private static final AtomicLong NEXT_EXECUTION_ID = new AtomicLong();

	/**
	 * A root context points all three owners at itself. queryScopeOwner keeps query-wide state:
	 * the memory scope, value budget, query-scoped values, blank nodes, generic context and
	 * registrars. queryFrameOwner keeps the query base, the evaluation source and the generic
	 * steps. termOwner keeps the runtime value table.
	 */
	private final NativeExecutionContext queryScopeOwner;
	private final NativeCancellationToken cancellation;
	private final NativeExecutionContext queryFrameOwner;
	private final NativeExecutionContext termOwner;
	final boolean valueResolutionCacheEnabled;
	final QueryExecutionPolicy queryExecutionPolicy;
	private final long executionId = NEXT_EXECUTION_ID.getAndIncrement();

	private volatile NativeRuntimeValueTable runtimeValues;
	private final Object runtimeValuesLock = new Object();
	private volatile NativeRuntimeValueTable.Budget runtimeValueBudget;
	private final LmdbNativeQueryMemoryScope memoryScope = new LmdbNativeQueryMemoryScope();
	private final ConcurrentHashMap<RdfTermKey, org.eclipse.rdf4j.model.Value> queryScopedValues = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Long, org.eclipse.rdf4j.model.Value> queryScopedStoreValuesById = new ConcurrentHashMap<>();
	private volatile boolean hasQueryScopedStoreValues;
	private Function<org.eclipse.rdf4j.model.Value, org.eclipse.rdf4j.model.Value> valueCapturer;
	/**
	 * Id counter handed to the runtime value table created by runtimeValueTable().
	 */
	private final AtomicLong nextId = new AtomicLong(-9223370937343147008L);
	private final AtomicLong nextSolutionId = new AtomicLong(1L);
	private final AtomicLong nextBNodeId = new AtomicLong();
	private final ConcurrentHashMap<BNodeKey, BNode> labeledBNodes = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<GenericSubplanDescriptor, Object> genericSteps = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<Object, Object> nativeStates = new ConcurrentHashMap<>();
	private final Object nativeStateLock = new Object();
	/**
	 * In-flight native state creations keyed by plan, guarded by nativeStateLock. Concurrent
	 * callers join the future here instead of building a second state.
	 */
	private final Map<Object, NativeStateInitialization> nativeStateInitializations = new HashMap<>();
	/**
	 * Plans the current thread is creating right now, used to reject re-entrant requests for the
	 * same plan.
	 */
	private final ThreadLocal<Set<Object>> initializingNativeStates = ThreadLocal.withInitial(HashSet::new);
	private volatile QueryEvaluationContext genericContext;
	/**
	 * Keyed by identity, so each structural context object gets its own view even if another one
	 * compares equal. Guarded by this context's monitor.
	 */
	private final Map<QueryEvaluationContext, QueryEvaluationContext> genericContexts = new IdentityHashMap<>();
	private volatile Consumer<org.eclipse.rdf4j.model.Value> queryScopedValueRegistrar;
	private volatile org.eclipse.rdf4j.query.BindingSet queryBase;
	private volatile SyntheticValueSource evaluationSource;
	private volatile boolean closed;
	/**
	 * closeRequested and leaseCount are read and written only under this context's monitor.
	 */
	private boolean closeRequested;
	private int leaseCount;
	/**
	 * Lazily computed and cached transitive owner set; see leaseOwners().
	 */
	private volatile NativeExecutionContext[] leaseOwners;

	NativeExecutionContext() {
		this(QueryExecutionPolicy.DEFAULT);
	}

	/**
	 * Root constructor. The value resolution cache is enabled unless the system property is set to
	 * "false", ignoring case, so an absent property leaves it on.
	 */
	NativeExecutionContext(QueryExecutionPolicy policy) {
		this.queryScopeOwner = this;
		this.cancellation = new NativeCancellationToken();
		this.queryFrameOwner = this;
		this.termOwner = this;
		this.queryExecutionPolicy = policy;
		valueResolutionCacheEnabled = !"false".equalsIgnoreCase(
				System.getProperty("rdf4j.lmdb.computedValueResolutionCache.enabled"));
	}

	/**
	 * This child shares the parent's query scope and frame but gets its own term table. Its
	 * cancellation token is built from the parent's token.
	 */
	NativeExecutionContext(NativeExecutionContext parent) {
		this.queryScopeOwner = parent.queryScopeOwner;
		this.cancellation = new NativeCancellationToken(parent.cancellation);
		this.queryFrameOwner = parent.queryFrameOwner;
		this.termOwner = this;
		this.queryExecutionPolicy = parent.queryExecutionPolicy;
		valueResolutionCacheEnabled = parent.valueResolutionCacheEnabled;
	}

	NativeCancellationToken cancellation() {
		return cancellation;
	}

	/**
	 * The recursion ends at the root, whose queryScopeOwner is itself.
	 */
	LmdbNativeQueryMemoryScope memoryScope() {
		return queryScopeOwner == this ? memoryScope : queryScopeOwner.memoryScope();
	}

	LmdbQueryMemoryManager.QueryLedger memoryLedger() {
		return memoryScope().ledger(LmdbNativeHashJoin.queryMemory());
	}

	NativeExecutionContext(NativeExecutionContext parent, org.eclipse.rdf4j.query.BindingSet projectedQueryBase) {
		this(parent, projectedQueryBase, true);
	}

	/**
	 * This child owns its own frame and query base snapshot. shareTermSpace decides whether ids
	 * interned here go into the parent's term table or into a table of its own.
	 */
	NativeExecutionContext(NativeExecutionContext parent, org.eclipse.rdf4j.query.BindingSet input,
			boolean shareTermSpace) {
		this.queryScopeOwner = parent.queryScopeOwner;
		this.cancellation = new NativeCancellationToken(parent.cancellation);
		this.queryFrameOwner = this;
		this.termOwner = shareTermSpace ? parent.termOwner : this;
		this.queryExecutionPolicy = parent.queryExecutionPolicy;
		valueResolutionCacheEnabled = parent.valueResolutionCacheEnabled;
		this.queryBase = NativeEntryBindings.snapshot(input);
	}

	/**
	 * A scope that keeps every binding uses this same context. Otherwise the request is sent to
	 * the frame owner, which reuses one condition frame per scope and evaluation source.
	 */
	NativeExecutionContext forConditionBindings(Filter.ConditionBindingScope scope) {
		if (scope.retainsAllBindings()) {
			return this;
		}
		if (queryFrameOwner != this) {
			return queryFrameOwner.forConditionBindings(scope);
		}
		return forConditionBindings(scope, evaluationSource());
	}

	NativeExecutionContext forConditionBindings(Filter.ConditionBindingScope scope,
			SyntheticValueSource source) {
		if (scope.retainsAllBindings()) {
			return this;
		}
		// The frame is cached as native state, so repeated calls with an equal key return the same
		// object until close, and close() then closes it if it is AutoCloseable.
		return nativeState(new ConditionFrameKey(scope, source), () -> source.forConditionBindings(scope));
	}

	private record ConditionFrameKey(Filter.ConditionBindingScope scope, SyntheticValueSource source) {
	}

	void initializeQueryBase(org.eclipse.rdf4j.query.BindingSet bindings) {
		if (queryFrameOwner != this) {
			queryFrameOwner.initializeQueryBase(bindings);
			return;
		}
		// Double-checked initialization: the first caller wins and later bindings are ignored.
		// Null or empty bindings become the shared empty binding set.
		if (queryBase == null) {
			synchronized (this) {
				if (queryBase == null) {
					queryBase = bindings != null && !bindings.isEmpty()
							? NativeEntryBindings.snapshot(bindings)
							: EmptyBindingSet.getInstance();
				}
			}
		}
	}

	org.eclipse.rdf4j.query.BindingSet queryBase() {
		if (queryFrameOwner != this) {
			return queryFrameOwner.queryBase();
		}
		org.eclipse.rdf4j.query.BindingSet base = queryBase;
		if (base == null) {
			throw new IllegalStateException("query base requested before evaluation initialization");
		}
		return base;
	}

	/**
	 * Created lazily once per query. The capturer and registrar are installed before the instance
	 * is published through the volatile field. After close, the field is null again, so the slow
	 * path runs and throws.
	 */
	QueryEvaluationContext genericContext(Supplier<QueryEvaluationContext> factory) {
		if (queryScopeOwner != this) {
			return queryScopeOwner.genericContext(factory);
		}
		QueryEvaluationContext context = genericContext;
		if (context == null) {
			synchronized (this) {
				if (closed) {
					throw new IllegalStateException("execution context is closed");
				}
				context = genericContext;
				if (context == null) {
					context = factory.get();
					installRegistrar(context);
					genericContext = context;
				}
			}
		}
		return context;
	}

	/**
	 * Each structural context gets its own view over the single query-wide generic context, and
	 * the view is cached until close. Calling genericContext from inside this synchronized block
	 * works because Java monitors are re-entrant. A shared context of any other type cannot
	 * produce views and is rejected.
	 */
	QueryEvaluationContext genericContext(QueryEvaluationContext structural, LmdbNativeEvaluationStrategy strategy) {
		if (queryScopeOwner != this) {
			return queryScopeOwner.genericContext(structural, strategy);
		}
		synchronized (this) {
			if (closed) {
				throw new IllegalStateException("execution context is closed");
			}
			QueryEvaluationContext existing = genericContexts.get(structural);
			if (existing != null) {
				return existing;
			}
			QueryEvaluationContext shared = genericContext(() -> EvaluationScopedQueryEvaluationContext
					.create(structural, strategy));
			if (!(shared instanceof EvaluationScopedQueryEvaluationContext scoped)) {
				throw new IllegalStateException("generic query scope must preserve structural views");
			}
			QueryEvaluationContext view = scoped.withStructuralContext(structural);
			genericContexts.put(structural, view);
			return view;
		}
	}

	QueryEvaluationContext genericContextOrNull() {
		return queryScopeOwner == this ? genericContext : queryScopeOwner.genericContextOrNull();
	}

	/**
	 * The first non-null registrar wins. It is also pushed into an already-created generic
	 * context; installRegistrar ignores null, because the instanceof test fails.
	 */
	void installQueryScopedValueRegistrar(Consumer<org.eclipse.rdf4j.model.Value> registrar) {
		if (queryScopeOwner != this) {
			queryScopeOwner.installQueryScopedValueRegistrar(registrar);
			return;
		}
		if (registrar == null) {
			return;
		}
		synchronized (this) {
			if (queryScopedValueRegistrar == null) {
				queryScopedValueRegistrar = registrar;
			}
			installRegistrar(genericContext);
		}
	}

	void installEvaluationSource(SyntheticValueSource source) {
		if (queryFrameOwner != this) {
			queryFrameOwner.installEvaluationSource(source);
			return;
		}
		if (source == null) {
			return;
		}
		synchronized (this) {
			if (evaluationSource == null) {
				evaluationSource = source;
			}
		}
	}

	SyntheticValueSource evaluationSource() {
		return queryFrameOwner == this ? evaluationSource : queryFrameOwner.evaluationSource();
	}

	/**
	 * Like the registrar, the first capturer wins. Unlike the registrar, a null argument is not
	 * filtered out here.
	 */
	void installValueCapturer(Function<org.eclipse.rdf4j.model.Value, org.eclipse.rdf4j.model.Value> capturer) {
		if (queryScopeOwner != this) {
			queryScopeOwner.installValueCapturer(capturer);
			return;
		}
		synchronized (this) {
			if (valueCapturer == null) {
				valueCapturer = capturer;
			}
			installRegistrar(genericContext);
		}
	}

	/**
	 * The capturer is always passed on, even when null. The registrar is passed only once one is
	 * set.
	 */
	private void installRegistrar(QueryEvaluationContext context) {
		if (context instanceof EvaluationScopedQueryEvaluationContext scoped) {
			scoped.installValueCapturer(valueCapturer);
			Consumer<org.eclipse.rdf4j.model.Value> registrar = queryScopedValueRegistrar;
			if (registrar != null) {
				scoped.installQueryScopedValueRegistrar(registrar);
			}
		}
	}

	<T> T genericStep(GenericSubplanDescriptor descriptor, Supplier<T> factory) {
		if (queryFrameOwner != this) {
			return queryFrameOwner.genericStep(descriptor, factory);
		}
		if (closed) {
			throw new IllegalStateException("execution context is closed");
		}
		// Steps are cached per descriptor in the frame owner, so prepare runs once per descriptor
		// for each frame until close clears the map.
		return (T) genericSteps.computeIfAbsent(descriptor, d -> d.prepare(factory));
	}

	<T> T nativeState(Object plan, Supplier<T> factory) {
		// Creation runs in two phases around nativeStateLock. Under the lock, a caller returns a
		// published state, joins an in-flight creation, or registers itself as the creator. The
		// creator then runs the factory without the lock and takes the lock again to publish the
		// result.
		Set<Object> initializing = initializingNativeStates.get();
		boolean create;
		NativeStateInitialization initialization;
		synchronized (nativeStateLock) {
			if (closed) {
				throw new IllegalStateException("execution context is closed");
			}
			Object existing = nativeStates.get(plan);
			if (existing != null) {
				return (T) existing;
			}
			// A thread asking for a plan it is itself creating would otherwise join its own
			// future, and that future can never complete.
			if (initializing.contains(plan)) {
				throw new IllegalStateException("recursive native state initialization");
			}
			initialization = nativeStateInitializations.get(plan);
			if (initialization == null) {
				initialization = new NativeStateInitialization();
				nativeStateInitializations.put(plan, initialization);
				create = true;
				initializing.add(plan);
			} else {
				create = false;
			}
		}
		if (!create) {
			return awaitNativeState(initialization);
		}
		try {
			T created;
			try {
				created = factory.get();
			} catch (RuntimeException | Error failure) {
				// Completing the future with the failure hands the same exception to every waiter.
				initialization.result.completeExceptionally(failure);
				throw failure;
			}
			IllegalStateException closedFailure = null;
			Object published = created;
			synchronized (nativeStateLock) {
				// The context closed while the factory ran. Waiters get the closed failure, and
				// the new state is closed here, because close() only closes states that were
				// published in nativeStates.
				if (closed) {
					closedFailure = new IllegalStateException("execution context is closed");
					initialization.result.completeExceptionally(closedFailure);
				} else if (created == null) {
					initialization.result.complete(null);
				} else {
					Object existing = nativeStates.putIfAbsent(plan, created);
					published = existing == null ? created : existing;
					initialization.result.complete(published);
				}
				nativeStateInitializations.remove(plan, initialization);
			}
			if (closedFailure != null) {
				addSuppressed(closedFailure, closeNativeState(created));
				throw closedFailure;
			}
			// If another state was already published under this plan, the one created here is
			// closed and the published one is returned.
			if (published != created) {
				Throwable cleanup = closeNativeState(created);
				if (cleanup != null) {
					throw nativeStateFailure(cleanup);
				}
			}
			return (T) published;
		} finally {
			// Always clears this thread's marker and drops the registration. remove(plan,
			// initialization) leaves a newer registration for the same plan in place.
			initializing.remove(plan);
			if (initializing.isEmpty()) {
				initializingNativeStates.remove();
			}
			synchronized (nativeStateLock) {
				nativeStateInitializations.remove(plan, initialization);
			}
		}
	}

	/**
	 * Removes the state only while it is still mapped to expected, and closes it outside the lock.
	 * A later nativeState call for the key creates a fresh state.
	 */
	void discardNativeState(Object key, Object expected) {
		boolean removed;
		synchronized (nativeStateLock) {
			removed = nativeStates.remove(key, expected);
		}
		if (removed) {
			Throwable failure = closeNativeState(expected);
			if (failure != null) {
				throw nativeStateFailure(failure);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T awaitNativeState(NativeStateInitialization initialization) {
		try {
			return (T) initialization.result.join();
		} catch (CompletionException failure) {
			throw nativeStateFailure(failure.getCause());
		}
	}

	private static final class NativeStateInitialization {
		private final CompletableFuture<Object> result = new CompletableFuture<>();
	}

	/**
	 * An Error is thrown at once, a RuntimeException is returned for the caller to throw, and any
	 * other throwable is wrapped.
	 */
	private static RuntimeException nativeStateFailure(Throwable failure) {
		if (failure instanceof RuntimeException runtimeException) {
			return runtimeException;
		}
		if (failure instanceof Error error) {
			throw error;
		}
		return new IllegalStateException("native evaluation state initialization failed", failure);
	}

	/**
	 * The failure is returned rather than thrown, so callers can attach it to another exception or
	 * decide whether to throw.
	 */
	private static Throwable closeNativeState(Object state) {
		if (!(state instanceof AutoCloseable closeable)) {
			return null;
		}
		try {
			closeable.close();
			return null;
		} catch (Throwable failure) {
			return failure;
		}
	}

	private static void addSuppressed(Throwable failure, Throwable cleanup) {
		if (cleanup != null && cleanup != failure) {
			failure.addSuppressed(cleanup);
		}
	}

	/**
	 * One resolver per store and catalog pair is cached in this context, and it is closed with the
	 * other native states.
	 */
	NativeValueResolver valueResolver(NativeLmdbQuerySource store, PlanValueCatalog catalog) {
		return nativeState(new NativeValueResolver.Scope(store, catalog),
				() -> new NativeValueResolver(store, catalog, this));
	}

	/**
	 * A null value maps to -1.
	 */
	long internValue(org.eclipse.rdf4j.model.Value value) {
		if (value == null) {
			return -1L;
		}
		return internValue(value, null);
	}

	long internGeneratedKey(org.eclipse.rdf4j.model.Value value) {
		if (value == null) {
			return -1L;
		}
		return internRuntimeValue(value, true, null);
	}

	long internGeneratedKey(org.eclipse.rdf4j.model.Value value, RdfTermKey spelling) {
		return internRuntimeValue(value, true, spelling);
	}

	long internValue(org.eclipse.rdf4j.model.Value value, RdfTermKey spelling) {
		return internRuntimeValue(value, false, spelling);
	}

	/**
	 * When query-scoped values exist, the value is swapped for the representative registered under
	 * its term key (the given spelling, or one derived from the value), and the table is told to
	 * preserve it. unresolved is true only on the generated-key paths.
	 */
	private long internRuntimeValue(org.eclipse.rdf4j.model.Value value, boolean unresolved,
			RdfTermKey spelling) {
		if (value == null) {
			return -1L;
		}
		boolean preserveRepresentative = false;
		if (!queryScopeOwner.queryScopedValues.isEmpty()) {
			RdfTermKey key = spelling != null ? spelling : RdfTermKey.of(value);
			org.eclipse.rdf4j.model.Value representative = queryScopeOwner.queryScopedValues.get(key);
			if (representative != null) {
				value = representative;
				preserveRepresentative = true;
			}
		}
		return runtimeValueTable().intern(value, unresolved, spelling, preserveRepresentative);
	}

	/**
	 * Checks this context's closed state, then hands the call to the term owner. The table is
	 * created lazily with the query-wide budget, this context's cancellation token and
	 * authoritativeQueryScopedValue as its representative lookup. After close the field is null
	 * and later calls throw.
	 */
	NativeRuntimeValueTable runtimeValueTable() {
		if (isClosed()) {
			throw new IllegalStateException("execution context is closed");
		}
		if (termOwner != this) {
			return termOwner.runtimeValueTable();
		}
		NativeRuntimeValueTable table = runtimeValues;
		if (table == null) {
			synchronized (runtimeValuesLock) {
				if (isClosed()) {
					throw new IllegalStateException("execution context is closed");
				}
				table = runtimeValues;
				if (table == null) {
					runtimeValues = table = new NativeRuntimeValueTable(
							nextId, runtimeValueBudget(), cancellation, this::authoritativeQueryScopedValue);
				}
			}
		}
		return table;
	}

	/**
	 * One budget per query, taken from the query's memory ledger and shared by every term table
	 * under this root.
	 */
	private NativeRuntimeValueTable.Budget runtimeValueBudget() {
		if (queryScopeOwner != this) {
			return queryScopeOwner.runtimeValueBudget();
		}
		NativeRuntimeValueTable.Budget budget = runtimeValueBudget;
		if (budget == null) {
			synchronized (runtimeValuesLock) {
				budget = runtimeValueBudget;
				if (budget == null) {
					runtimeValueBudget = budget = NativeRuntimeValueTable.Budget.configured(memoryLedger());
				}
			}
		}
		return budget;
	}

	boolean isUnresolvedKey(long id) {
		if (termOwner != this) {
			return termOwner.isUnresolvedKey(id);
		}
		NativeRuntimeValueTable table = runtimeValues;
		return table != null && table.unresolved(id);
	}

	/**
	 * Looks in the runtime table first, then in the store ids retained as query-scoped. The
	 * volatile flag skips that map when no store id was ever retained.
	 */
	org.eclipse.rdf4j.model.Value valueOf(long id) {
		if (termOwner != this) {
			return termOwner.valueOf(id);
		}
		NativeRuntimeValueTable table = runtimeValues;
		org.eclipse.rdf4j.model.Value value = table == null ? null : table.valueOf(id);
		if (value != null) {
			return value;
		}
		return queryScopeOwner.hasQueryScopedStoreValues
				? queryScopeOwner.queryScopedStoreValuesById.get(id)
				: null;
	}

	/**
	 * Unlike valueOf, only the runtime table is consulted.
	 */
	org.eclipse.rdf4j.model.Value internedValueOf(long id) {
		if (termOwner != this) {
			return termOwner.internedValueOf(id);
		}
		NativeRuntimeValueTable table = runtimeValues;
		return table == null ? null : table.valueOf(id);
	}

	boolean contains(long id) {
		if (termOwner != this) {
			return termOwner.contains(id);
		}
		NativeRuntimeValueTable table = runtimeValues;
		return table != null && table.contains(id)
				|| queryScopeOwner.hasQueryScopedStoreValues
						&& queryScopeOwner.queryScopedStoreValuesById.containsKey(id);
	}

	long runtimeValueAccountedBytes() {
		if (termOwner != this) {
			return termOwner.runtimeValueAccountedBytes();
		}
		NativeRuntimeValueTable table = runtimeValues;
		return table == null ? 0L : table.accountedBytes();
	}

	/**
	 * Reports the bytes used by the query-wide budget, which covers every term table, whereas
	 * runtimeValueAccountedBytes covers only this term owner's table. Zero is returned before any
	 * table is created.
	 */
	long queryRuntimeValueAccountedBytes() {
		NativeRuntimeValueTable.Budget budget = queryScopeOwner.runtimeValueBudget;
		return budget == null ? 0L : budget.usedBytes();
	}

	/**
	 * The first value registered for a term key becomes its representative, and later equal-key
	 * values map to it. A storeId of -1 means there is no store id. Otherwise the first mapping
	 * for that id is kept.
	 */
	void retainQueryScopedValue(org.eclipse.rdf4j.model.Value value, long storeId) {
		if (queryScopeOwner != this) {
			queryScopeOwner.retainQueryScopedValue(value, storeId);
			return;
		}
		if (closed) {
			throw new IllegalStateException("execution context is closed");
		}
		org.eclipse.rdf4j.model.Value representative = queryScopedValues
				.computeIfAbsent(RdfTermKey.of(value), ignored -> value);
		if (storeId != -1L) {
			hasQueryScopedStoreValues = true;
			queryScopedStoreValuesById.putIfAbsent(storeId, representative);
		}
	}

	boolean hasQueryScopedValues() {
		return !queryScopeOwner.queryScopedValues.isEmpty();
	}

	/**
	 * Gives back the registered representative for the value's term key, or the value itself when
	 * there is none.
	 */
	org.eclipse.rdf4j.model.Value authoritativeQueryScopedValue(org.eclipse.rdf4j.model.Value value) {
		if (queryScopeOwner.queryScopedValues.isEmpty()) {
			return value;
		}
		org.eclipse.rdf4j.model.Value representative = queryScopeOwner.queryScopedValues
				.get(RdfTermKey.of(value));
		return representative != null ? representative : value;
	}

	/**
	 * Query-wide counter that starts at 1 and is shared by all contexts under the root.
	 */
	long nextLogicalSolutionIdentity() {
		if (queryScopeOwner != this) {
			return queryScopeOwner.nextLogicalSolutionIdentity();
		}
		if (closed) {
			throw new IllegalStateException("execution context is closed");
		}
		return nextSolutionId.getAndIncrement();
	}

	/**
	 * The same solution identity and label give the same blank node for the life of the query. For
	 * example, label "x" in solution 7 yields "x_<executionId>_<n>", where n is the next counter
	 * value.
	 */
	BNode getOrCreateBNode(long solutionIdentity, String label) {
		if (queryScopeOwner != this) {
			return queryScopeOwner.getOrCreateBNode(solutionIdentity, label);
		}
		if (closed) {
			throw new IllegalStateException("execution context is closed");
		}
		BNodeKey key = new BNodeKey(solutionIdentity, label);
		return labeledBNodes.computeIfAbsent(key, ignored -> newBNode(label));
	}

	/**
	 * Every call returns a new blank node with the "native" prefix.
	 */
	BNode createBNode() {
		if (queryScopeOwner != this) {
			return queryScopeOwner.createBNode();
		}
		if (closed) {
			throw new IllegalStateException("execution context is closed");
		}
		return newBNode("native");
	}

	private BNode newBNode(String prefix) {
		return SimpleValueFactory.getInstance()
				.createBNode(prefix + "_" + executionId + "_" + nextBNodeId.getAndIncrement());
	}

	/**
	 * The count is the runtime table's size plus the number of query-scoped store ids.
	 */
	int internedCount() {
		if (termOwner != this) {
			return termOwner.internedCount();
		}
		NativeRuntimeValueTable table = runtimeValues;
		return (table == null ? 0 : table.size()) + queryScopeOwner.queryScopedStoreValuesById.size();
	}

	/**
	 * Also true once the root has closed, so descendants report closed through this method.
	 */
	boolean isClosed() {
		return closed || queryScopeOwner.closed;
	}

	Lease retainLease() {
		return retainLease(false);
	}

	Lease retainActiveLease() {
		return retainLease(true);
	}

	/**
	 * Leases every transitive owner in ascending executionId order. A non-active lease skips
	 * owners the current thread is already borrowing. If one acquisition fails, the leases already
	 * taken are released in reverse order and the combined failure is thrown.
	 */
	private Lease retainLease(boolean active) {
		NativeExecutionContext[] owners = leaseOwners();
		NativeExecutionContext[] borrowed = active ? null : BORROWED_PRODUCER_OWNERS.get();
		if (borrowed != null) {
			ArrayList<NativeExecutionContext> retained = new ArrayList<>();
			for (NativeExecutionContext owner : owners) {
				boolean internal = false;
				for (NativeExecutionContext ancestor : borrowed) {
					internal |= owner == ancestor;
				}
				if (!internal) {
					retained.add(owner);
				}
			}
			owners = retained.toArray(NativeExecutionContext[]::new);
		}
		int acquired = 0;
		try {
			for (NativeExecutionContext owner : owners) {
				owner.retainLocalLease(active);
				acquired++;
			}
			return new Lease(owners);
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(releaseLeases(owners, acquired, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * After close has been requested, only an active lease is accepted, and only while another
	 * lease still holds the context open. For example, a request with leaseCount 2 becomes 3, but
	 * with leaseCount 0 it is rejected.
	 */
	private void retainLocalLease(boolean active) {
		synchronized (this) {
			if (isClosed() || closeRequested && (!active || leaseCount == 0)) {
				throw new IllegalStateException("execution context is closed");
			}
			leaseCount++;
		}
	}

	/**
	 * Breadth-first walk over the three owner fields starting from this context, with repeats
	 * removed by identity. The result is sorted by executionId so every lease takes and gives back
	 * owners in the same order. Two threads may compute it at once; both produce equal arrays.
	 */
	private NativeExecutionContext[] leaseOwners() {
		NativeExecutionContext[] cached = leaseOwners;
		if (cached != null) {
			return cached;
		}
		ArrayList<NativeExecutionContext> owners = new ArrayList<>();
		IdentityHashMap<NativeExecutionContext, Boolean> seen = new IdentityHashMap<>();
		owners.add(this);
		seen.put(this, Boolean.TRUE);
		for (int index = 0; index < owners.size(); index++) {
			NativeExecutionContext owner = owners.get(index);
			for (NativeExecutionContext dependency : new NativeExecutionContext[] {
					owner.queryScopeOwner,
					owner.queryFrameOwner,
					owner.termOwner }) {
				if (seen.put(dependency, Boolean.TRUE) == null) {
					owners.add(dependency);
				}
			}
		}
		owners.sort((left, right) -> Long.compare(left.executionId, right.executionId));
		cached = owners.toArray(NativeExecutionContext[]::new);
		leaseOwners = cached;
		return cached;
	}

	/**
	 * Releases indices acquired-1 down to 0. When the failure is the probe deadline sentinel, a
	 * real failure found among the cleanup failures replaces it and keeps the sentinel as
	 * suppressed. Otherwise each cleanup failure is merged into the running failure.
	 */
	private static Throwable releaseLeases(NativeExecutionContext[] owners, int acquired, Throwable failure) {
		for (int index = acquired - 1; index >= 0; index--) {
			NativeExecutionContext owner = owners[index];
			Throwable cleanup = KernelRuntime.closeResource(owner::releaseLease, null);
			if (failure == LmdbNativeProbeDeadlineExceeded.INSTANCE) {
				Throwable real = LmdbNativeParallelKernelAggregate.realFailureInControlGraph(cleanup);
				if (real != null) {
					real.addSuppressed(failure);
					failure = real;
				}
			} else if (cleanup != null) {
				failure = KernelRuntime.closeResource(
						() -> NativeContextClosingIteration.throwFailure(cleanup), failure);
			}
		}
		return failure;
	}

	/**
	 * Releasing more times than retained throws. The release that drops the count to zero after a
	 * close request performs the deferred cleanup.
	 */
	private void releaseLease() {
		RuntimeException failure = null;
		synchronized (this) {
			if (leaseCount <= 0) {
				throw new IllegalStateException("execution context lease released more than once");
			}
			if (--leaseCount == 0 && closeRequested && !closed) {
				failure = closeResourcesLocked();
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Only the first call acts. While leases are held it merely records the request, and the last
	 * releaseLease finishes the close.
	 */
	@Override
	public void close() {
		RuntimeException failure = null;
		synchronized (this) {
			if (closed || closeRequested) {
				return;
			}
			closeRequested = true;
			if (leaseCount != 0) {
				return;
			}
			failure = closeResourcesLocked();
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Runs the cleanup inside a "cleanup" phase span that is completed only when no failure
	 * occurred. It is called while this context's monitor is held.
	 */
	private RuntimeException closeResourcesLocked() {
		try (NativeExecutionPhaseEvent.Span phase = NativeExecutionPhaseEvent.start("cleanup",
				cancellation)) {
			RuntimeException failure = closeResourcesUnmeasured();
			if (failure == null) {
				phase.complete();
			}
			return failure;
		}
	}

	/**
	 * closed is set first so that new nativeState calls fail. Pending initializations are failed
	 * so their waiters stop waiting. States are copied and cleared under nativeStateLock, then
	 * closed outside it, with failures collected into one exception. Each block below clears only
	 * what this context owns.
	 */
	private RuntimeException closeResourcesUnmeasured() {
		closed = true;
		RuntimeException failure = null;
		Object[] states;
		synchronized (nativeStateLock) {
			IllegalStateException closedFailure = new IllegalStateException("execution context is closed");
			for (NativeStateInitialization initialization : nativeStateInitializations.values()) {
				initialization.result.completeExceptionally(closedFailure);
			}
			nativeStateInitializations.clear();
			states = nativeStates.values().toArray();
			nativeStates.clear();
		}
		for (Object state : states) {
			if (state instanceof AutoCloseable closeable) {
				try {
					closeable.close();
				} catch (Exception e) {
					RuntimeException cleanup = e instanceof RuntimeException
							? (RuntimeException) e
							: new IllegalStateException("failed to close native evaluation state", e);
					if (failure == null) {
						failure = cleanup;
					} else {
						failure.addSuppressed(cleanup);
					}
				}
			}
		}
		// Only the term owner closes the table. Children that share the table leave it open.
		if (termOwner == this) {
			synchronized (runtimeValuesLock) {
				NativeRuntimeValueTable table = runtimeValues;
				runtimeValues = null;
				if (table != null) {
					try {
						table.close();
					} catch (RuntimeException cleanup) {
						if (failure == null) {
							failure = cleanup;
						} else {
							failure.addSuppressed(cleanup);
						}
					}
				}
			}
		}
		if (queryScopeOwner == this) {
			memoryScope.close();
			queryScopedValues.clear();
			queryScopedStoreValuesById.clear();
			hasQueryScopedStoreValues = false;
			queryScopedValueRegistrar = null;
			if (genericContext instanceof EvaluationScopedQueryEvaluationContext scoped) {
				scoped.clearQueryScopedValueRegistrar();
			}
			labeledBNodes.clear();
		}
		if (queryFrameOwner == this) {
			genericSteps.clear();
			queryBase = null;
			evaluationSource = null;
		}
		if (queryScopeOwner == this) {
			genericContext = null;
			genericContexts.clear();
			valueCapturer = null;
		}
		return failure;
	}

	/**
	 * Releases its owners at most once. The array is taken and nulled under the lease's monitor,
	 * so concurrent closes cannot release twice.
	 */
	static final class Lease implements AutoCloseable {
		private NativeExecutionContext[] owners;

		private Lease(NativeExecutionContext[] owners) {
			this.owners = owners;
		}

		@Override
		public void close() {
			NativeExecutionContext[] current;
			synchronized (this) {
				current = owners;
				owners = null;
			}
			if (current == null) {
				return;
			}
			Throwable failure = NativeExecutionContext.releaseLeases(current, current.length, null);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/**
	 * Identifies a labeled blank node within one logical solution.
	 */
	private record BNodeKey(long solutionIdentity, String label) {
	}
}
