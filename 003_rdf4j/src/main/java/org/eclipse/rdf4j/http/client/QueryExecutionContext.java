package org.eclipse.rdf4j.http.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryInterruptedException;

/**
 * Carries the active {@link QueryCircuitBreakerHandle} for work executing on a query thread.
 *
 * <p>
 * Long-running operator loops should call {@link #checkpoint(String)} at coarse intervals. Workers can obtain the
 * handle via {@link #getHandle()}.
 * </p>
 */
public final class QueryExecutionContext {

	private static volatile boolean ignoreCheckpointStride = false;
	private static volatile boolean heavyOperatorExecutionEnabled = true;

	private static volatile int checkpointCalls;
	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	/**
	 * withInitial means REPLAY.get() never returns null on any thread.
	 */
	private static final ThreadLocal<ReplayState> REPLAY = ThreadLocal.withInitial(ReplayState::new);
	private static final ThreadLocal<InstalledReplayContext> INSTALLED_REPLAY_CONTEXT = new ThreadLocal<>();
	// Worker-admission scopes carry no state; one shared no-op checkpoint marks them.
	@SuppressWarnings("NullableProblems")
	private static final Runnable WORKER_ADMISSION_ONLY = () -> {
		// Worker admission scopes have no ordinary replay callback and must never be treated as one.
	};

	private QueryExecutionContext() {
	}

	/**
	 * Activate {@code handle} for the calling thread until the returned activation is closed.
	 *
	 * @param handle handle to activate; must not be {@code null}
	 * @return activation that restores the previous handle for the thread
	 */
	public static Activation activate(QueryCircuitBreakerHandle handle) {
		QueryCircuitBreakerHandle normalizedHandle = Objects.requireNonNull(handle, "Handle was null");
		State previous = CURRENT.get();
		State next = new State(normalizedHandle, previous);
		normalizedHandle.attachCurrentThread(null);
		CURRENT.set(next);
		// Refreshed after the new state is set, so the refresh runs with this handle already
		// current.
		QueryCircuitBreaker.getInstance().refreshHeavyOperatorExecutionState();
		return () -> {
			State current = CURRENT.get();
			// Closing out of order, or closing twice after a newer activation, is a no-op rather
			// than clobbering the newer state.
			if (current != next) {
				// A different state is current; leave it untouched.
				return;
			}
			// Remove instead of setting null, so an idle thread keeps no entry.
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
			// The thread stays attached while an outer activation on it still works for this handle.
			for (State outer = previous; outer != null; outer = outer.previous) {
				if (outer.handle == normalizedHandle) {
					return;
				}
			}
			normalizedHandle.detachCurrentThread();
		};
	}

	/**
	 * @return the currently active handle for the calling thread, or {@code null}
	 */
	public static QueryCircuitBreakerHandle getHandle() {
		State state = CURRENT.get();
		return state == null ? null : state.handle;
	}

	/**
	 * Mark the current handle as entering heavy operator execution, if running under query execution.
	 *
	 * @param operator description of the operator being marked heavy
	 */
	public static void markHeavy(String operator) {
		QueryCircuitBreakerHandle handle = getHandle();
		if (handle != null) {
			QueryCircuitBreaker.getInstance().markHeavy(handle, operator);
		}
	}

	/**
	 * Check whether the current thread context has been interrupted or expired.
	 *
	 * <p>
	 * Calls are sampled with a 1024-call stride unless the stride is ignored.
	 * </p>
	 *
	 * @param operator description of the operation reaching the checkpoint; may be used in diagnostics or messages
	 * @throws QueryInterruptedException if the current context has been interrupted or expired
	 */
	public static void checkpoint(String operator) throws QueryInterruptedException {
		if (!shouldCheckpoint()) {
			return;
		}
		State state = CURRENT.get();
		if (state != null) {
			QueryCircuitBreaker.getInstance().checkpoint(state.handle, operator);
		}
	}

	/**
	 * Check whether the current thread context has been interrupted or expired when an operator already owns its own
	 * loop counter.
	 *
	 * <p>
	 * This form retains the same ignore-stride behavior while allowing hot callbacks to avoid a second counter.
	 * Otherwise, calls sample with a 1024-call stride.
	 * </p>
	 *
	 * @param operator description of the operation reaching the checkpoint
	 * @param calls    one-based call count supplied by the caller
	 * @throws QueryInterruptedException if the current context has been interrupted or expired
	 */
	@InternalUseOnly
	public static void checkpoint(String operator, int calls) throws QueryInterruptedException {
		// Subtraction binds tighter than &, so this is (calls - 1) & 1023. With one-based counts,
		// calls 1, 1025, 2049 reach the breaker and all others return early.
		if (!ignoreCheckpointStride && (calls - 1 & CHECKPOINT_MASK) != 0) {
			return;
		}
		State state = CURRENT.get();
		if (state != null) {
			QueryCircuitBreaker.getInstance().checkpoint(state.handle, operator);
		}
	}

	/**
	 * Activate a replay safepoint on the calling thread while the returned scope is open.
	 *
	 * <p>
	 * The supplied checkpoint is invoked by {@link #checkpointReplaySafepoint()}, including from nested scopes. Closing
	 * the returned scope must be performed by the thread that activated the scope.
	 *
	 * @param checkpoint operation to run at replay safepoints; must not be {@code null}. Runtime exceptions it throws
	 *                   are wrapped in {@link ReplaySafepointException}.
	 * @return replay-scope close handle
	 */
	public static Activation activateReplaySafepoint(Runnable checkpoint) {
		return activateReplaySafepoint(checkpoint, null);
	}

	/**
	 * Activate worker admission: a replay scope that carries only a worker-scope capture and no checkpoint callback.
	 */
	@InternalUseOnly
	public static Activation activateWorkerAdmission(Supplier<WorkerScope> workerScopeCapture) {
		return activateReplaySafepoint(WORKER_ADMISSION_ONLY, Objects.requireNonNull(workerScopeCapture));
	}

	/**
	 * Activate a replay safepoint together with a worker-scope capture.
	 */
	public static Activation activateReplaySafepoint(Runnable checkpoint, Supplier<WorkerScope> workerScopeCapture) {
		ReplayState state = replay();
		ReplaySafepoint previous = state.safepoint;
		ReplaySafepoint next = new ReplaySafepoint(Objects.requireNonNull(checkpoint, "Checkpoint was null"), previous,
				workerScopeCapture);
		state.safepoint = next;
		return () -> {
			// Clearing the checkpoint on the owner also silences captured copies, since copies
			// read it through scopeOwner. This takes effect even when scopes close out of order.
			next.checkpoint = null;
			next.workerScopeCapture = null;
			// Pop only if this scope is still the head. An out-of-order close leaves the chain
			// alone, and the cleared node is later skipped by copies.
			if (state.safepoint == next) {
				state.safepoint = previous;
			}
		};
	}

	/**
	 * Defer replay safepoints on the calling thread while the returned scope is open.
	 *
	 * @return deferral scope that must be closed on the activating thread
	 */
	public static Activation deferReplaySafepoints() {
		ReplayState state = replay();
		if (state.safepoint == null) {
			// Without an active safepoint there is nothing to defer, so the depth is not raised
			// and the returned scope does nothing on close.
			return NOOP_ACTIVATION;
		}
		state.deferralDepth++;
		return new ReplayDeferral(state);
	}

	/** Register the current thread's external-value initializer for a scope. */
	public static Activation activateExternalValueInitializer(Consumer<Value> initializer) {
		Consumer<Value> previous = REPLAY.get().externalValueInitializer;
		Consumer<Value> next = Objects.requireNonNull(initializer, "Initializer was null");
		AtomicBoolean active = new AtomicBoolean(true);
		REPLAY.get().externalValueInitializer = next;
		return () -> {
			// compareAndSet makes close idempotent. The previous initializer is restored only if
			// this one is still current, so a newer registration is not overwritten.
			if (active.compareAndSet(true, false) && REPLAY.get().externalValueInitializer == next) {
				setExternalValueInitializer(previous);
			}
		};
	}

	/**
	 * Initializes external values for this thread and owns the worker scope declared by its safepoint.
	 *
	 * <p>
	 * The scope can be entered and exited repeatedly; it reuses its safepoint while no replay capture has retained it.
	 * Concurrent entry by separate threads is unsupported and is not enforced.
	 */
	@InternalUseOnly
	public static final class ForegroundScope {
		private final Consumer<Value> initializer;
		private final Supplier<WorkerScope> workerScopeCapture;
		private Thread thread;
		private ReplayState state;
		private Consumer<Value> previousInitializer;
		private ReplaySafepoint previousSafepoint;
		private ReplaySafepoint safepoint;
		private boolean entered;

		/**
		 * Creates a scope with the given external-value initializer and worker-scope capture.
		 */
		public ForegroundScope(Consumer<Value> initializer, Supplier<WorkerScope> workerScopeCapture) {
			this.initializer = Objects.requireNonNull(initializer, "Initializer was null");
			this.workerScopeCapture = Objects.requireNonNull(workerScopeCapture, "Worker scope capture was null");
		}

		/** Activate the captured initializer and worker scopes on the calling thread. */
		public void enter() {
			if (entered) {
				throw new IllegalStateException("The foreground scope is already entered");
			}
			Thread current = Thread.currentThread();
			// The ReplayState is fetched once per thread. Entering from a different thread than
			// last time switches to that thread's state.
			if (thread != current) {
				thread = current;
				state = REPLAY.get();
			}
			ReplayState replay = state;
			previousInitializer = replay.externalValueInitializer;
			replay.externalValueInitializer = initializer;

			previousSafepoint = replay.safepoint;
			ReplaySafepoint next = safepoint;
			if (next == null) {
				// Created lazily on the first enter and reused while exits can pop it cleanly.
				next = new ReplaySafepoint(WORKER_ADMISSION_ONLY, previousSafepoint, workerScopeCapture);
				safepoint = next;
			} else {
				// Reuse the scope after its previous exit; it is its own owner, so its capture supplier stays current.
				next.previous = previousSafepoint;
			}
			replay.safepoint = next;
			entered = true;
		}

		/** Close in strict activation order. */
		public void exit() {
			if (!entered) {
				return;
			}
			entered = false;
			ReplayState replay = state;
			ReplaySafepoint declared = safepoint;
			// Reuse is allowed only when this scope is still the head and no capture has marked it
			// shared.
			if (replay.safepoint == declared && !declared.shared) {
				// Reuse the scope while no replay capture has retained it.
				replay.safepoint = previousSafepoint;
				// Unlink so the parked node does not hold the outer chain alive between uses.
				declared.previous = null;
			} else {
				// A replay capture may alias this scope. Retire it and start a fresh scope on the next enter.
				declared.checkpoint = null;
				declared.workerScopeCapture = null;
				if (replay.safepoint == declared) {
					replay.safepoint = previousSafepoint;
				}
				// Forces enter to build a fresh safepoint, leaving the retired one to any captures
				// that hold it.
				safepoint = null;
			}
			previousSafepoint = null;

			// Restore only if the initializer is still ours; a newer one set meanwhile stays in
			// place.
			if (replay.externalValueInitializer == initializer) {
				replay.externalValueInitializer = previousInitializer;
			}
			previousInitializer = null;
		}
	}

	/** Consumer that initializes values produced in the current query context. */
	public static Consumer<Value> getExternalValueInitializer() {
		return REPLAY.get().externalValueInitializer;
	}

	/** Initialize an external-value handle produced in the current query context. */
	public static <T extends Value> T initializeExternalValue(T value) {
		Consumer<Value> initializer = REPLAY.get().externalValueInitializer;
		// Null values pass through unchanged and are never handed to the initializer.
		if (initializer != null && value != null) {
			initializer.accept(value);
		}
		return value;
	}

	/** Initialize external-value operands or results produced in the current query context. */
	public static void initializeExternalValues(Value... values) {
		Consumer<Value> initializer = REPLAY.get().externalValueInitializer;
		if (initializer != null) {
			for (Value value : values) {
				if (value != null) {
					initializer.accept(value);
				}
			}
		}
	}

	/** Initialize every value in a binding set produced in the current query context. */
	public static BindingSet initializeExternalBindings(BindingSet bindings) {
		Consumer<Value> initializer = REPLAY.get().externalValueInitializer;
		if (initializer != null && bindings != null) {
			for (Binding binding : bindings) {
				Value value = binding.getValue();
				if (value != null) {
					initializer.accept(value);
				}
			}
		}
		return bindings;
	}

	/** Capture scopes for a later worker without materializing replay state. */
	public static ReplayContext captureReplayContext() {
		// Mark every scope on the chain, and its owner, as shared before copying. A
		// ForegroundScope whose safepoint is shared is retired on exit instead of reused, because
		// this capture may still alias the node.
		for (ReplaySafepoint scope = replay().safepoint; scope != null; scope = scope.previous) {
			scope.shared = true;
			scope.scopeOwner.shared = true;
		}
		// Scopes whose owner was already closed (checkpoint cleared) are dropped here.
		// Worker-admission scopes keep their non-null sentinel, so they survive the copy.
		ReplaySafepoint safepoint = copyActiveReplaySafepoints(replay().safepoint);
		boolean deferral = replay().deferralDepth > 0;
		Consumer<Value> initializer = REPLAY.get().externalValueInitializer;
		List<WorkerScope> workerScopes = null;
		for (ReplaySafepoint scope = safepoint; scope != null; scope = scope.previous) {
			Supplier<WorkerScope> capture = scope.scopeOwner.workerScopeCapture;
			// Only owners that are still open contribute a worker scope. The supplier runs now, on
			// the capturing thread, not when the context is installed.
			if (capture != null && scope.scopeOwner.checkpoint != null) {
				WorkerScope captured = capture.get();
				if (captured != null) {
					if (workerScopes == null) {
						workerScopes = new ArrayList<>();
					}
					workerScopes.add(captured);
				}
			}
		}
		// Nothing to carry yields null, so callers must handle a null context.
		return safepoint == null && !deferral && initializer == null ? null
				: new ReplayContext(safepoint, deferral, initializer,
						workerScopes == null ? List.of() : List.copyOf(workerScopes.reversed()));
	}

	/** Consume a cancellation owner attributable to the current installed replay context. */
	@InternalUseOnly
	public static Object consumeInterruptionOwner() {
		InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
		return installed == null ? null : installed.context().consumeInterruptionOwner();
	}

	/** Return whether the current installed replay context owns the supplied cancellation request. */
	@InternalUseOnly
	public static boolean currentOwnsCancellation(Object owner) {
		InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
		return installed != null && installed.context().ownsCancellation(owner);
	}

	/**
	 * Run the checkpoint callbacks of the replay safepoints active on the calling thread, unless they are deferred.
	 *
	 * <p>
	 * Worker-admission scopes have no callback and are skipped.
	 */
	public static void checkpointReplaySafepoint() {
		checkpointReplaySafepoint(REPLAY.get());
	}

	/**
	 * Return a hot-loop checkpoint bound to the calling thread.
	 *
	 * <p>
	 * The returned object samples with a 256-call stride. Using it outside the originating thread falls back to that
	 * thread's own replay state.
	 */
	public static ReplayCheckpoint replayCheckpoint() {
		return new ReplayCheckpoint();
	}

	/** Thread-affine checkpoint object used by same-thread hot loops. */
	public static final class ReplayCheckpoint {
		private final Thread thread = Thread.currentThread();
		private final ReplayState state = REPLAY.get();
		private int calls;

		private ReplayCheckpoint() {
		}

		public void checkpoint() {
			// Post-increment means the first call (calls == 0) checks immediately, then calls 256,
			// 512, and so on.
			if (ignoreCheckpointStride || (calls++ & REPLAY_CHECKPOINT_MASK) == 0) {
				checkpointNow();
			}
		}

		/** Evaluate the replay safepoints immediately. */
		@InternalUseOnly
		public void checkpointNow() {
			QueryExecutionContext.checkpointReplaySafepoint(currentState());
		}

		/** Return whether this checkpoint can currently have an effect. */
		@InternalUseOnly
		public boolean hasActiveCallback() {
			ReplayState state = currentState();
			if (state.deferralDepth > 0) {
				return false;
			}
			for (ReplaySafepoint scope = state.safepoint; scope != null; scope = scope.previous) {
				Runnable checkpoint = scope.scopeOwner.checkpoint;
				if (checkpoint != null && checkpoint != WORKER_ADMISSION_ONLY) {
					return true;
				}
			}
			return false;
		}

		private ReplayState currentState() {
			// The state of the creating thread is cached. Any other thread falls back to its own
			// thread-local state, never the creator's.
			return Thread.currentThread() == thread ? state : REPLAY.get();
		}
	}

	private static void checkpointReplaySafepoint(ReplayState state) {
		if (state.deferralDepth > 0) {
			return;
		}
		// Runs innermost to outermost. The first callback that throws stops the remaining ones.
		for (ReplaySafepoint safepoint = state.safepoint; safepoint != null; safepoint = safepoint.previous) {
			Runnable checkpoint = safepoint.scopeOwner.checkpoint;
			// The admission sentinel is compared by identity and never run.
			if (checkpoint != null && checkpoint != WORKER_ADMISSION_ONLY) {
				try {
					checkpoint.run();
				} catch (ReplaySafepointException failure) {
					// Already wrapped by a nested replay checkpoint; rethrow as is to avoid double
					// wrapping.
					throw failure;
				} catch (RuntimeException failure) {
					throw new ReplaySafepointException(failure);
				}
			}
		}
	}

	/**
	 * Return whether a failure, or any of its causes, is a {@link ReplaySafepointException}.
	 */
	public static boolean isReplaySafepointFailure(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof ReplaySafepointException) {
				return true;
			}
		}
		return false;
	}

	/** Marks that a replay safepoint callback failed. */
	public static final class ReplaySafepointException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		private ReplaySafepointException(RuntimeException cause) {
			super(cause);
		}
	}

	/**
	 * Scope that restores the previous state when closed.
	 */
	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	/**
	 * Fail if heavy operator execution is disabled and a handle is active on the calling thread.
	 *
	 * @param operator description of the heavy operator entering execution
	 * @throws QueryInterruptedException if heavy operators are disabled and the active handle cannot continue
	 */
	public static void throwIfHeavyOperatorExecutionDisabled(String operator) throws QueryInterruptedException {
		if (heavyOperatorExecutionEnabled) {
			return;
		}
		State state = CURRENT.get();
		// With no handle active on this thread, disabling heavy operators does not interrupt.
		if (state == null) {
			return;
		}
		QueryCircuitBreaker.getInstance().interruptForCriticalHeavyOperator(state.handle, operator);
	}

	static void setHeavyOperatorExecutionEnabled(boolean heavyOperatorExecutionEnabled) {
		QueryExecutionContext.heavyOperatorExecutionEnabled = heavyOperatorExecutionEnabled;
	}

	static void setIgnoreCheckpointStride(boolean ignoreCheckpointStride) {
		QueryExecutionContext.ignoreCheckpointStride = ignoreCheckpointStride;
	}

	/**
	 * Scope for a worker operation.
	 */
	@FunctionalInterface
	public interface WorkerScope {
		/**
		 * Activate this worker scope on the calling thread.
		 */
		Activation activate();

		/** Validate that ownership still permits worker joins. */
		default void checkActive() {
		}

		@InternalUseOnly
		default boolean ownsCancellation(Object owner) {
			return false;
		}

		@InternalUseOnly
		default Object consumeInterruptionOwner() {
			return null;
		}
	}

	/**
	 * Captured replay state together with its worker scopes.
	 *
	 * <p>
	 * The context is captured at the active replay safepoint and can be installed on another thread. It may also
	 * preserve an active deferral or an external-value initializer.
	 * </p>
	 */
	public static final class ReplayContext {
		private final ReplaySafepoint safepoint;
		private final boolean deferral;
		private final Consumer<Value> initializer;
		private final List<WorkerScope> workerScopes;

		private ReplayContext(ReplaySafepoint safepoint, boolean deferral,
				Consumer<Value> initializer, List<WorkerScope> workerScopes) {
			this.safepoint = safepoint;
			this.deferral = deferral;
			this.initializer = initializer;
			this.workerScopes = workerScopes;
		}

		public boolean hasReplayScopes() {
			return safepoint != null || !workerScopes.isEmpty();
		}

		public void checkActive() {
			checkOwnership();
		}

		public void checkOwnership() {
			for (int i = 0; i < workerScopes.size(); i++) {
				workerScopes.get(i).checkActive();
			}
		}

		@InternalUseOnly
		public boolean ownsCancellation(Object owner) {
			// A null owner is never owned.
			if (owner == null) {
				return false;
			}
			for (WorkerScope scope : workerScopes) {
				if (scope.ownsCancellation(owner)) {
					return true;
				}
			}
			return false;
		}

		@InternalUseOnly
		public Object consumeInterruptionOwner() {
			Object owner = null;
			for (WorkerScope scope : workerScopes) {
				Object observed = scope.consumeInterruptionOwner();
				// Every scope is asked to consume its owner, even after one is found; only the
				// first non-null is returned.
				if (owner == null) {
					owner = observed;
				}
			}
			return owner;
		}

		/**
		 * Evaluate {@code action} in this captured context on the current thread. If that thread is already in the
		 * same context, no worker scope is activated again.
		 */
		public int getAsInt(IntSupplier action) {
			Objects.requireNonNull(action, "Action was null");
			ReplaySafepoint previousSafepoint = replay().safepoint;
			int previousDeferral = replay().deferralDepth;
			// Same context already in force: run directly without activating worker scopes again.
			if (isCurrentContext(previousSafepoint, previousDeferral)) {
				return action.getAsInt();
			}
			try (Activation ignored = install(previousSafepoint, previousDeferral)) {
				return action.getAsInt();
			}
		}

		/**
		 * Run {@code action} in this captured context on the current thread. If that thread is already in the same
		 * context, no worker scope is activated again.
		 */
		public <T> T get(Supplier<T> action) {
			Objects.requireNonNull(action, "Action was null");
			return withContext(action);
		}

		/**
		 * Run {@code action} in this captured context on the current thread. If that thread is already in the same
		 * context, no worker scope is activated again.
		 */
		public void run(Runnable action) {
			Objects.requireNonNull(action, "Action was null");
			withContext(() -> {
				action.run();
				return null;
			});
		}

		/**
		 * Restore this captured context on the current thread until the activation is closed.
		 */
		public Activation activate() {
			ReplaySafepoint previousSafepoint = replay().safepoint;
			int previousDeferral = replay().deferralDepth;
			return isCurrentContext(previousSafepoint, previousDeferral)
					? NOOP_ACTIVATION
					: install(previousSafepoint, previousDeferral);
		}

		private <T> T withContext(Supplier<T> action) {
			ReplaySafepoint previousSafepoint = replay().safepoint;
			int previousDeferral = replay().deferralDepth;
			if (isCurrentContext(previousSafepoint, previousDeferral)) {
				return action.get();
			}
			try (Activation ignored = install(previousSafepoint, previousDeferral)) {
				return action.get();
			}
		}

		private Activation install(ReplaySafepoint previousSafepoint, int previousDeferral) {
			InstalledReplayContext previousContext = INSTALLED_REPLAY_CONTEXT.get();
			Consumer<Value> previousInitializer = REPLAY.get().externalValueInitializer;
			List<Activation> activations = workerScopes.isEmpty() ? List.of() : new ArrayList<>(workerScopes.size());
			// The captured safepoint and initializer are set before worker scopes activate, so
			// activations see the captured state.
			setReplayContext(safepoint, deferral);
			setExternalValueInitializer(initializer);
			try {
				for (WorkerScope scope : workerScopes) {
					activations.add(Objects.requireNonNull(scope.activate(), "Worker scope activation was null"));
				}
				// Snapshot the state after activations, since activating a scope may change it.
				// isCurrentContext compares against this snapshot to detect re-entry.
				INSTALLED_REPLAY_CONTEXT.set(new InstalledReplayContext(this, replay().safepoint,
						replay().deferralDepth > 0, REPLAY.get().externalValueInitializer));
			} catch (RuntimeException | Error failure) {
				try {
					closeWorkerScopes(activations, failure);
				} finally {
					restore(previousSafepoint, previousDeferral, previousContext, previousInitializer);
				}
				throw failure;
			}
			return () -> {
				try {
					closeWorkerScopes(activations, null);
				} finally {
					restore(previousSafepoint, previousDeferral, previousContext, previousInitializer);
				}
			};
		}

		private static void restore(ReplaySafepoint safepoint, int deferralDepth,
				InstalledReplayContext previousContext, Consumer<Value> initializer) {
			restoreReplayContext(safepoint, deferralDepth);
			setExternalValueInitializer(initializer);
			if (previousContext == null) {
				INSTALLED_REPLAY_CONTEXT.remove();
			} else {
				INSTALLED_REPLAY_CONTEXT.set(previousContext);
			}
		}

		private static void closeWorkerScopes(List<Activation> activations, Throwable primary) {
			Throwable failure = primary;
			for (int i = activations.size() - 1; i >= 0; i--) {
				try {
					activations.get(i).close();
				} catch (RuntimeException | Error closeFailure) {
					// Skipping self-suppression matters, since Throwable.addSuppressed rejects its
					// own instance.
					if (failure == null) {
						failure = closeFailure;
					} else if (failure != closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			// With a primary failure the caller rethrows it, so close failures are only attached.
			// Without one, the first close failure is thrown after every scope has been closed.
			if (primary == null && failure != null) {
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				// The cast holds because only RuntimeException and Error are caught above.
				throw (Error) failure;
			}
		}

		private boolean isCurrentContext(ReplaySafepoint currentSafepoint, int currentDeferralDepth) {
			boolean currentDeferral = currentDeferralDepth > 0;
			Consumer<Value> currentInitializer = REPLAY.get().externalValueInitializer;
			// The plain state match is enough only when there are no worker scopes to activate.
			if (currentSafepoint == safepoint && currentDeferral == deferral
					&& currentInitializer == initializer && workerScopes.isEmpty()) {
				return true;
			}
			InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
			// Otherwise the thread must be inside an install of this same context whose recorded
			// state still matches.
			return installed != null
					&& installed.context() == this
					&& installed.safepoint() == currentSafepoint
					&& installed.deferral() == currentDeferral
					&& installed.initializer() == currentInitializer;
		}
	}

	private record InstalledReplayContext(ReplayContext context, ReplaySafepoint safepoint, boolean deferral,
			Consumer<Value> initializer) {
	}

	private static void setExternalValueInitializer(Consumer<Value> initializer) {
		REPLAY.get().externalValueInitializer = initializer;
	}

	private static void setReplayContext(ReplaySafepoint safepoint, boolean deferral) {
		ReplayState state = replay();
		state.safepoint = safepoint;
		// A captured deferral is a flag, so it is reinstalled as depth 1. restoreReplayContext
		// puts back the exact previous depth.
		state.deferralDepth = deferral ? 1 : 0;
	}

	private static void restoreReplayContext(ReplaySafepoint safepoint, int deferralDepth) {
		ReplayState state = replay();
		state.safepoint = safepoint;
		state.deferralDepth = deferralDepth;
	}

	// Returns the chain unchanged when every scope is active. Otherwise rebuilds it from the active scopes only, in the
	// same order, with each copy pointing at its original owner.
	private static ReplaySafepoint copyActiveReplaySafepoints(ReplaySafepoint current) {
		boolean allActive = true;
		// When no scope is closed, the chain is shared as is without allocating.
		for (ReplaySafepoint safepoint = current; safepoint != null; safepoint = safepoint.previous) {
			if (safepoint.scopeOwner.checkpoint == null) {
				allActive = false;
				break;
			}
		}
		if (allActive) {
			return current;
		}
		List<ReplaySafepoint> activeScopes = new ArrayList<>();
		for (ReplaySafepoint safepoint = current; safepoint != null; safepoint = safepoint.previous) {
			if (safepoint.scopeOwner.checkpoint != null) {
				activeScopes.add(safepoint);
			}
		}
		// Rebuild from the outermost scope so the innermost one ends up at the head.
		ReplaySafepoint result = null;
		for (int i = activeScopes.size() - 1; i >= 0; i--) {
			ReplaySafepoint scope = activeScopes.get(i);
			// Copies point at the original owner, so closing the original clears the checkpoint
			// that every copy reads.
			result = new ReplaySafepoint(result, scope.scopeOwner);
		}
		return result;
	}

	private static boolean shouldCheckpoint() {
		if (ignoreCheckpointStride) {
			return true;
		}
		// One counter shared by all threads, pre-incremented. The check fires on every 1024th call
		// overall (1024, 2048, ...), not per thread.
		return (++checkpointCalls & CHECKPOINT_MASK) == 0;
	}

	private static final int CHECKPOINT_STRIDE = 1024;
	private static final int CHECKPOINT_MASK = CHECKPOINT_STRIDE - 1;

	private static final int REPLAY_CHECKPOINT_STRIDE = 256;
	private static final int REPLAY_CHECKPOINT_MASK = REPLAY_CHECKPOINT_STRIDE - 1;
	@SuppressWarnings("NullableProblems")
	private static final Activation NOOP_ACTIVATION = () -> {
	};

	private static final class State {
		private final QueryCircuitBreakerHandle handle;
		private final State previous;

		private State(QueryCircuitBreakerHandle handle, State previous) {
			this.handle = handle;
			this.previous = previous;
		}
	}

	private static final class ReplayState {
		ReplaySafepoint safepoint;
		int deferralDepth;
		Consumer<Value> externalValueInitializer;
	}

	private static ReplayState replay() {
		return REPLAY.get();
	}

	private static final class ReplaySafepoint {
		// Cleared when the scope closes, so already-captured copies stop running its checkpoint.
		private volatile Runnable checkpoint;
		private ReplaySafepoint previous;
		// Original scopes point to themselves; replay copies point to their original owner.
		private final ReplaySafepoint scopeOwner;
		private volatile Supplier<WorkerScope> workerScopeCapture;
		private boolean shared;

		private ReplaySafepoint(Runnable checkpoint, ReplaySafepoint previous,
				Supplier<WorkerScope> workerScopeCapture) {
			this.checkpoint = checkpoint;
			this.previous = previous;
			this.scopeOwner = this;
			this.workerScopeCapture = workerScopeCapture;
		}

		/**
		 * Copies leave checkpoint and workerScopeCapture null; all readers go through scopeOwner
		 * instead.
		 */
		private ReplaySafepoint(ReplaySafepoint previous, ReplaySafepoint scopeOwner) {
			this.previous = previous;
			this.scopeOwner = scopeOwner;
		}
	}

	private static final class ReplayDeferral implements Activation {
		private final ReplayState state;
		private boolean closed;

		private ReplayDeferral(ReplayState state) {
			this.state = state;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				// Guards against going below zero, since install and restore may rewrite the depth
				// while this deferral is open. The closed flag makes repeated close calls
				// harmless.
				if (state.deferralDepth > 0) {
					state.deferralDepth--;
				}
			}
		}
	}
}
