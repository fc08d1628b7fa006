package org.eclipse.rdf4j.http.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryInterruptedException;

/**
 * Thread-local facade used by code that already runs on the caller thread performing query execution. Operators can
 * mark themselves heavy, and tight loops call {@link #checkpoint(String)} to observe cancellation.
 */
public final class QueryExecutionContext {

	/**
	 * When true, every checkpoint call does the real work instead of one per stride.
	 */
	private static volatile boolean ignoreCheckpointStride = false;

	/**
	 * Both strides must stay powers of two so that "calls & (stride - 1)" is a cheap modulo. A
	 * mask of 1023 matches only every 1024th call.
	 */
	private static final int CHECKPOINT_STRIDE = 1024;
	private static final int CHECKPOINT_MASK = CHECKPOINT_STRIDE - 1;
	private static final int REPLAY_CHECKPOINT_STRIDE = 256;
	private static final int REPLAY_CHECKPOINT_MASK = REPLAY_CHECKPOINT_STRIDE - 1;

	private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
	private static final ThreadLocal<ReplayState> REPLAY = ThreadLocal.withInitial(ReplayState::new);
	private static final ThreadLocal<Consumer<Value>> EXTERNAL_VALUE_INITIALIZER = new ThreadLocal<>();
	private static final ThreadLocal<InstalledReplayContext> INSTALLED_REPLAY_CONTEXT = new ThreadLocal<>();
	private static volatile boolean heavyOperatorExecutionEnabled = true;
	/**
	 * One counter is shared by all threads, so the stride applies to calls from every thread
	 * combined, not to each thread separately.
	 */
	private static volatile int checkpointCalls;
	private static final Activation NOOP_ACTIVATION = () -> {
	};

	private QueryExecutionContext() {
	}

	/**
	 * Activate the supplied handle for the current thread. Nested activations restore the previous handle once the
	 * returned activation is closed.
	 *
	 * @param handle the handle to activate on the current thread, must not be null
	 * @return an {@link Activation} that must be closed to restore any previously active handle
	 */
	public static Activation activate(QueryCircuitBreakerHandle handle) {
		QueryCircuitBreakerHandle normalizedHandle = Objects.requireNonNull(handle, "Handle was null");
		State previous = CURRENT.get();
		State next = new State(normalizedHandle, previous);
		normalizedHandle.attachCurrentThread(null);
		CURRENT.set(next);
		QueryCircuitBreaker.getInstance().refreshHeavyOperatorExecutionState();
		// Closing restores the previous handle only while this activation is still the innermost
		// one. A second close, or a close after a newer activation, does nothing.
		return () -> {
			State current = CURRENT.get();
			if (current != next) {
				return;
			}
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
	 * @return the query handle active on the current thread, or {@code null} when none is active
	 */
	public static QueryCircuitBreakerHandle getHandle() {
		State state = CURRENT.get();
		return state == null ? null : state.handle;
	}

	/**
	 * Mark the current query as performing a potentially heavy operation using the currently active handle.
	 *
	 * @param operator logical operator name (e.g. {@code hashJoin})
	 */
	public static void markHeavy(String operator) {
		QueryCircuitBreakerHandle handle = getHandle();
		if (handle != null) {
			QueryCircuitBreaker.getInstance().markHeavy(handle, operator);
		}
	}

	/**
	 * Evaluate cancellation for the currently active handle. Amortizes the actual breaker checkpoint work internally so
	 * hot loops can call this on every row.
	 *
	 * @param operator logical operator name for the checkpoint
	 * @throws QueryInterruptedException if the query was cancelled
	 */
	public static void checkpoint(String operator) throws QueryInterruptedException {
		// Rate-limited: the counter advances even when no handle is active on this thread.
		if (!shouldCheckpoint()) {
			return;
		}

		State state = CURRENT.get();
		if (state != null) {
			QueryCircuitBreaker.getInstance().checkpoint(state.handle, operator);
		}
	}

	/**
	 * Register a lightweight safepoint callback for the current thread.
	 *
	 * @param checkpoint callback invoked from deferral-aware replay checkpoints, must not be null
	 * @return an activation that must be closed when the unsafe region ends
	 */
	public static Activation activateReplaySafepoint(Runnable checkpoint) {
		return activateReplaySafepoint(checkpoint, null);
	}

	/**
	 * Register a lightweight safepoint callback and the metadata needed to move the unsafe region onto a replay worker.
	 *
	 * @param checkpoint         callback invoked from deferral-aware replay checkpoints, must not be null
	 * @param workerScopeCapture capture for a worker scope, or {@code null} when no worker moves this unsafe region
	 * @return an activation that must be closed when the unsafe region ends
	 */
	public static Activation activateReplaySafepoint(Runnable checkpoint, Supplier<WorkerScope> workerScopeCapture) {
		ReplayState state = replay();
		ReplaySafepoint previous = state.safepoint;
		// Push onto this thread's safepoint stack; the new safepoint becomes the innermost one.
		ReplaySafepoint next = new ReplaySafepoint(
				Objects.requireNonNull(checkpoint, "Checkpoint was null"),
				previous,
				workerScopeCapture);
		state.safepoint = next;
		return () -> {
			// The flag and the callback reference are shared with copies captured for other
			// threads. Clearing them here therefore stops those copies as well, and the
			// compare-and-set makes the clearing happen once.
			if (next.active.compareAndSet(true, false)) {
				next.checkpoint.set(null);
				next.workerScopeCapture = null;
			}
			// Pop only if this safepoint is still on top. An out-of-order close leaves newer
			// safepoints in place.
			if (state.safepoint == next) {
				state.safepoint = previous;
			}
		};
	}

	/**
	 * Temporarily defer active replay safepoints on the current thread. Returns a no-op activation when no safepoint is
	 * active.
	 */
	public static Activation deferReplaySafepoints() {
		ReplayState state = replay();
		// With no safepoint active there is nothing to defer, so the depth is left unchanged.
		if (state.safepoint == null) {
			return NOOP_ACTIVATION;
		}
		// Nested deferrals stack up. Replay checkpoints are skipped until every deferral has been
		// closed.
		state.deferralDepth++;
		return new ReplayDeferral(state);
	}

	/**
	 * Install an initializer for external values on the current thread. Closing the returned activation restores the
	 * previous initializer.
	 */
	public static Activation activateExternalValueInitializer(Consumer<Value> initializer) {
		Consumer<Value> previous = EXTERNAL_VALUE_INITIALIZER.get();
		Consumer<Value> next = Objects.requireNonNull(initializer, "Initializer was null");
		AtomicBoolean active = new AtomicBoolean(true);
		EXTERNAL_VALUE_INITIALIZER.set(next);
		return () -> {
			// Restores the previous initializer at most once, and only while this one is still
			// installed.
			if (active.compareAndSet(true, false) && EXTERNAL_VALUE_INITIALIZER.get() == next) {
				setExternalValueInitializer(previous);
			}
		};
	}

	public static Consumer<Value> getExternalValueInitializer() {
		return EXTERNAL_VALUE_INITIALIZER.get();
	}

	/**
	 * Prepare a single external value for replay-worker publication when replay execution is active.
	 */
	public static <T extends Value> T initializeExternalValue(T value) {
		Consumer<Value> initializer = EXTERNAL_VALUE_INITIALIZER.get();
		if (initializer != null && value != null) {
			initializer.accept(value);
		}
		return value;
	}

	/**
	 * Prepare external query values for replay-worker publication when replay execution is active.
	 */
	public static void initializeExternalValues(Value... values) {
		Consumer<Value> initializer = EXTERNAL_VALUE_INITIALIZER.get();
		if (initializer != null) {
			for (Value value : values) {
				if (value != null) {
					initializer.accept(value);
				}
			}
		}
	}

	/**
	 * Prepare every bound value in an external binding set for replay-worker publication when replay execution is
	 * active.
	 */
	public static BindingSet initializeExternalBindings(BindingSet bindings) {
		Consumer<Value> initializer = EXTERNAL_VALUE_INITIALIZER.get();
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

	/**
	 * Capture the active replay-safepoint stack and deferral state for execution on another thread.
	 *
	 * @return an immutable replay context, or {@code null} when no replay execution is active
	 */
	public static ReplayContext captureReplayContext() {
		// Inactive or cleared safepoints are dropped from the captured chain.
		ReplaySafepoint safepoint = copyActiveReplaySafepoints(replay().safepoint);
		// The deferral depth is reduced to a flag; installing the context elsewhere uses depth 1.
		boolean deferral = replay().deferralDepth > 0;
		Consumer<Value> initializer = EXTERNAL_VALUE_INITIALIZER.get();
		List<WorkerScope> workerScopes = null;
		for (ReplaySafepoint scope = safepoint; scope != null; scope = scope.previous) {
			// Copied safepoints carry no capture supplier themselves, so it is read from the
			// original through scopeOwner.
			Supplier<WorkerScope> capture = scope.scopeOwner.workerScopeCapture;
			if (capture != null && scope.active.get()) {
				WorkerScope captured = capture.get();
				if (captured != null) {
					if (workerScopes == null) {
						workerScopes = new ArrayList<>();
					}
					workerScopes.add(captured);
				}
			}
		}
		// Returns null when there is nothing to carry: no safepoint, no deferral and no
		// initializer.
		return safepoint == null && !deferral && initializer == null ? null
				: new ReplayContext(safepoint, deferral, initializer,
						workerScopes == null ? List.of() : List.copyOf(workerScopes.reversed()));
	}

	@InternalUseOnly
	public static Object consumeInterruptionOwner() {
		InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
		return installed == null ? null : installed.context().consumeInterruptionOwner();
	}

	@InternalUseOnly
	public static boolean currentOwnsCancellation(Object owner) {
		InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
		return installed != null && installed.context().ownsCancellation(owner);
	}

	/**
	 * Run the active replay safepoints of the current thread on every call, unless they are deferred.
	 */
	public static void checkpointReplaySafepoint() {
		checkpointReplaySafepoint(REPLAY.get());
	}

	/**
	 * Capture the current thread's replay state for a hot loop. The returned checkpoint uses the captured state on the
	 * capturing thread and falls back to the calling thread's state otherwise.
	 */
	public static ReplayCheckpoint replayCheckpoint() {
		return new ReplayCheckpoint();
	}

	public static final class ReplayCheckpoint {

		private final Thread thread = Thread.currentThread();
		private final ReplayState state = REPLAY.get();
		private int calls;

		private ReplayCheckpoint() {
		}

		public void checkpoint() {
			// This counter belongs to one instance, and the post-increment makes the first call
			// run. Checks run on calls 0, 256, 512 and so on.
			if (!ignoreCheckpointStride && (calls++ & REPLAY_CHECKPOINT_MASK) != 0) {
				return;
			}
			// The captured state skips the ThreadLocal lookup, but only on the thread that created
			// this checkpoint.
			checkpointReplaySafepoint(Thread.currentThread() == thread ? state : REPLAY.get());
		}
	}

	private static void checkpointReplaySafepoint(ReplayState state) {
		if (state.deferralDepth > 0) {
			return;
		}
		// Runs from the innermost safepoint outward.
		for (ReplaySafepoint safepoint = state.safepoint; safepoint != null; safepoint = safepoint.previous) {
			if (safepoint.active.get()) {
				Runnable checkpoint = safepoint.checkpoint.get();
				if (checkpoint != null) {
					try {
						checkpoint.run();
					} catch (ReplaySafepointException failure) {
						throw failure;
					} catch (RuntimeException failure) {
						// Wrapping lets isReplaySafepointFailure recognise the failure anywhere in
						// a cause chain.
						throw new ReplaySafepointException(failure);
					}
				}
			}
		}
	}

	/**
	 * @return {@code true} if the failure or any of its causes was raised at a replay safepoint
	 */
	public static boolean isReplaySafepointFailure(Throwable failure) {
		for (Throwable current = failure; current != null; current = current.getCause()) {
			if (current instanceof ReplaySafepointException) {
				return true;
			}
		}
		return false;
	}

	public static final class ReplaySafepointException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private ReplaySafepointException(RuntimeException cause) {
			super(cause);
		}
	}

	/**
	 * A closeable marker representing the scope of an active query execution context.
	 */
	public interface Activation extends AutoCloseable {
		@Override
		void close();
	}

	/**
	 * Interrupt the currently active query when heavy operator execution is disabled. This check is not rate-limited.
	 */
	public static void throwIfHeavyOperatorExecutionDisabled(String operator) throws QueryInterruptedException {
		// A volatile read on every call keeps the enabled path cheap; there is no stride here.
		if (heavyOperatorExecutionEnabled) {
			return;
		}
		State state = CURRENT.get();
		if (state == null) {
			return;
		}
		QueryCircuitBreaker.getInstance().interruptForCriticalHeavyOperator(state.handle, operator);
	}

	static void setHeavyOperatorExecutionEnabled(boolean heavyOperatorExecutionEnabled) {
		QueryExecutionContext.heavyOperatorExecutionEnabled = heavyOperatorExecutionEnabled;
	}

	static void setIgnoreCheckpointStride(boolean ignoreStride) {
		QueryExecutionContext.ignoreCheckpointStride = ignoreStride;
	}

	/**
	 * Execution scope migrated to replay workers for one unsafe window.
	 */
	@FunctionalInterface
	public interface WorkerScope {

		Activation activate();

		/**
		 * Fail fast if ownership changed before the unsafe region reached this scope.
		 */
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

	private record InstalledReplayContext(ReplayContext context, ReplaySafepoint safepoint, boolean deferral,
			Consumer<Value> initializer) {
	}

	public static final class ReplayContext {

		private final ReplaySafepoint safepoint;
		private final boolean deferral;
		private final Consumer<Value> initializer;
		private final List<WorkerScope> workerScopes;

		private ReplayContext(ReplaySafepoint safepoint, boolean deferral, Consumer<Value> initializer,
				List<WorkerScope> workerScopes) {
			this.safepoint = safepoint;
			this.deferral = deferral;
			this.initializer = initializer;
			this.workerScopes = workerScopes;
		}

		public boolean hasReplayScopes() {
			// Deferral and initializer alone do not count as replay scopes.
			return safepoint != null || !workerScopes.isEmpty();
		}

		/**
		 * Fail fast if the worker scope that captured this context has been closed while the operation was queued.
		 */
		public void checkActive() {
			checkOwnership();
		}

		/**
		 * Fail fast unless every captured worker scope still owns its concurrency region.
		 */
		public void checkOwnership() {
			for (int i = 0; i < workerScopes.size(); i++) {
				workerScopes.get(i).checkActive();
			}
		}

		@InternalUseOnly
		public boolean ownsCancellation(Object owner) {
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
			// Every scope is consumed, even after an owner has been found. The first non-null
			// owner, in outermost-first order, is returned.
			for (WorkerScope scope : workerScopes) {
				Object observed = scope.consumeInterruptionOwner();
				if (owner == null) {
					owner = observed;
				}
			}
			return owner;
		}

		public int getAsInt(IntSupplier action) {
			Objects.requireNonNull(action, "Action was null");
			ReplaySafepoint previousSafepoint = replay().safepoint;
			int previousDeferral = replay().deferralDepth;
			// Nothing is installed when this context is already in effect on the thread.
			if (isCurrentContext(previousSafepoint, previousDeferral)) {
				return action.getAsInt();
			}
			try (Activation ignored = install(previousSafepoint, previousDeferral)) {
				return action.getAsInt();
			}
		}

		public <T> T get(Supplier<T> action) {
			Objects.requireNonNull(action, "Action was null");
			return withContext(action);
		}

		public void run(Runnable action) {
			Objects.requireNonNull(action, "Action was null");
			withContext(() -> {
				action.run();
				return null;
			});
		}

		public Activation activate() {
			ReplaySafepoint previousSafepoint = replay().safepoint;
			int previousDeferral = replay().deferralDepth;
			return isCurrentContext(previousSafepoint, previousDeferral) ? NOOP_ACTIVATION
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
			Consumer<Value> previousInitializer = EXTERNAL_VALUE_INITIALIZER.get();
			List<Activation> activations = workerScopes.isEmpty() ? List.of()
					: new ArrayList<>(workerScopes.size());
			// Thread state is replaced before worker scopes activate, so scopes activate under the
			// captured safepoints and initializer.
			setReplayContext(safepoint, deferral);
			setExternalValueInitializer(initializer);
			try {
				for (WorkerScope scope : workerScopes) {
					// Scopes activate outermost first. A null activation counts as a failure so
					// that cleanup runs.
					activations.add(Objects.requireNonNull(scope.activate(), "Worker scope activation was null"));
				}
				// Recorded after the scopes activate so that isCurrentContext can recognise a
				// nested call while the state is unchanged.
				INSTALLED_REPLAY_CONTEXT.set(new InstalledReplayContext(this, replay().safepoint,
						replay().deferralDepth > 0, EXTERNAL_VALUE_INITIALIZER.get()));
			} catch (RuntimeException | Error failure) {
				// Scopes opened so far are closed in reverse, with their close failures attached
				// to the original failure. Thread state is restored and the original is rethrown.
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

		/**
		 * Closes in reverse of activation order. The first failure wins and later ones are
		 * suppressed onto it. The identity check avoids addSuppressed on itself, which throws.
		 */
		private static void closeWorkerScopes(List<Activation> activations, Throwable primary) {
			Throwable failure = primary;
			for (int i = activations.size() - 1; i >= 0; i--) {
				try {
					activations.get(i).close();
				} catch (RuntimeException | Error closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else if (failure != closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			// With a primary failure the caller rethrows it, so only failures from a normal close
			// are thrown here.
			if (primary == null && failure != null) {
				if (failure instanceof RuntimeException runtime) {
					throw runtime;
				}
				throw (Error) failure;
			}
		}

		private boolean isCurrentContext(ReplaySafepoint currentSafepoint, int currentDeferralDepth) {
			boolean currentDeferral = currentDeferralDepth > 0;
			Consumer<Value> currentInitializer = EXTERNAL_VALUE_INITIALIZER.get();
			// A direct match needs no installation only when there are no worker scopes to
			// activate.
			if (currentSafepoint == safepoint && currentDeferral == deferral && currentInitializer == initializer
					&& workerScopes.isEmpty()) {
				return true;
			}
			InstalledReplayContext installed = INSTALLED_REPLAY_CONTEXT.get();
			// Otherwise this context must have been installed here, with the thread state
			// unchanged since then.
			return installed != null && installed.context() == this && installed.safepoint() == currentSafepoint
					&& installed.deferral() == currentDeferral && installed.initializer() == currentInitializer;
		}
	}

	private static void setExternalValueInitializer(Consumer<Value> initializer) {
		if (initializer == null) {
			EXTERNAL_VALUE_INITIALIZER.remove();
		} else {
			EXTERNAL_VALUE_INITIALIZER.set(initializer);
		}
	}

	private static void setReplayContext(ReplaySafepoint safepoint, boolean deferral) {
		ReplayState state = replay();
		state.safepoint = safepoint;
		// The captured flag becomes depth 1. The restore path puts back the exact earlier depth.
		state.deferralDepth = deferral ? 1 : 0;
	}

	private static void restoreReplayContext(ReplaySafepoint safepoint, int deferralDepth) {
		ReplayState state = replay();
		state.safepoint = safepoint;
		state.deferralDepth = deferralDepth;
	}

	/**
	 * Returns the same chain when every safepoint is live. Otherwise it rebuilds a chain of only
	 * the live ones, in the same order. The rebuilt nodes share flag and callback with the
	 * originals and point back to them through scopeOwner.
	 */
	private static ReplaySafepoint copyActiveReplaySafepoints(ReplaySafepoint current) {
		boolean allActive = true;
		for (ReplaySafepoint safepoint = current; safepoint != null; safepoint = safepoint.previous) {
			if (!safepoint.active.get() || safepoint.checkpoint.get() == null) {
				allActive = false;
				break;
			}
		}
		if (allActive) {
			return current;
		}
		List<ReplaySafepoint> activeScopes = new ArrayList<>();
		for (ReplaySafepoint safepoint = current; safepoint != null; safepoint = safepoint.previous) {
			if (safepoint.active.get() && safepoint.checkpoint.get() != null) {
				activeScopes.add(safepoint);
			}
		}
		ReplaySafepoint result = null;
		for (int i = activeScopes.size() - 1; i >= 0; i--) {
			ReplaySafepoint scope = activeScopes.get(i);
			result = new ReplaySafepoint(scope.checkpoint, scope.active, result, scope.scopeOwner);
		}
		return result;
	}

	private static boolean shouldCheckpoint() {
		if (ignoreCheckpointStride) {
			return true;
		}
		// Pre-increment means the first real check falls on call 1024, then 2048, and so on.
		return (++checkpointCalls & CHECKPOINT_MASK) == 0;
	}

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
	}

	private static ReplayState replay() {
		return REPLAY.get();
	}

	private static final class ReplaySafepoint {
		private final AtomicReference<Runnable> checkpoint;
		private final ReplaySafepoint previous;
		private final AtomicBoolean active;
		private final ReplaySafepoint scopeOwner;
		/**
		 * Volatile and cleared on close. Copies reach it only through scopeOwner.
		 */
		private volatile Supplier<WorkerScope> workerScopeCapture;

		private ReplaySafepoint(Runnable checkpoint, ReplaySafepoint previous, Supplier<WorkerScope> workerScopeCapture) {
			this.checkpoint = new AtomicReference<>(checkpoint);
			this.active = new AtomicBoolean(true);
			this.previous = previous;
			this.scopeOwner = this;
			this.workerScopeCapture = workerScopeCapture;
		}

		/**
		 * Copy constructor: workerScopeCapture stays null here.
		 */
		private ReplaySafepoint(AtomicReference<Runnable> checkpoint, AtomicBoolean active, ReplaySafepoint previous,
				ReplaySafepoint scopeOwner) {
			this.checkpoint = checkpoint;
			this.active = active;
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
			// Closing twice has no further effect, and the depth never drops below zero.
			if (!closed) {
				closed = true;
				if (state.deferralDepth > 0) {
					state.deferralDepth--;
				}
			}
		}
	}
}
