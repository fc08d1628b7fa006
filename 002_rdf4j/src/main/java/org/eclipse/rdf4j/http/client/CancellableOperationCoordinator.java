/*
 * Tracks in-flight requests under a key of repository scope plus trimmed request id, and lets
 * other threads cancel them while they run. register() adds a Handle to the shared map. execute()
 * binds the calling thread and its RepositoryConnection to that Handle for the duration of the
 * work. cancel(), cancelAsync(), complete() and shutdown() then drive each Handle's atomic state
 * machine. A cancellation marks the Handle inactive and interrupts its worker, runs the optional
 * remote cancel, and closes the connection on a virtual thread. If the remote cancel fails, it is
 * retried automatically up to a fixed attempt limit.
 */
package org.eclipse.rdf4j.http.client;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.rdf4j.repository.RepositoryConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps track of active cancelable operations and lets callers cooperate on cancellation.
 */
public final class CancellableOperationCoordinator {
	private static final Logger LOGGER = LoggerFactory.getLogger(CancellableOperationCoordinator.class);
	private static final OperationScope NOOP_SCOPE = () -> {
	};

	/**
	 * Counts every reserved cancellation, manual or automatic. After a first failed attempt the
	 * retry loop can make at most 20 more, each after at least a 250 ms sleep, so a Handle runs
	 * for at least 5 s before it is terminated.
	 */
	private static final int MAX_REMOTE_CANCEL_ATTEMPTS = 21;
	private static final long REMOTE_CANCEL_RETRY_DELAY_MILLIS = 250L;

	private final ConcurrentMap<RequestKey, Handle> handles = new ConcurrentHashMap<>();
	private final AtomicBoolean shutdown = new AtomicBoolean();

	public Handle register(String requestId) {
		return register(null, requestId, null);
	}

	public Handle register(String requestId, Runnable remoteCancel) {
		return register(null, requestId, remoteCancel);
	}

	/**
	 * A null scope is stored as "", and the id must be non-blank after trimming. The same id may
	 * be active under different scopes at once, but a duplicate key throws until the earlier
	 * Handle is removed.
	 */
	public Handle register(String repositoryScope, String requestId, Runnable remoteCancel) {
		if (shutdown.get()) {
			throw new IllegalStateException("Cancellable operation coordinator is shut down");
		}
		RequestKey key = new RequestKey(normalizeScope(repositoryScope), normalizeRequestId(requestId));
		Handle handle = new Handle(key, remoteCancel, this::removeHandle);
		Handle previous = handles.putIfAbsent(key, handle);
		if (null == previous) {
			// Checked again after insertion because shutdown() may have iterated the map before
			// this Handle landed in it. terminate() removes the Handle through its cleanup
			// callback before the exception is thrown.
			if (shutdown.get()) {
				handle.terminate();
				throw new IllegalStateException("Cancellable operation coordinator is shut down");
			}
			return handle;
		}
		throw new IllegalStateException("Request already active: " + key.requestId);
	}

	public boolean cancel(String requestId) {
		return cancel(null, requestId);
	}

	/**
	 * Runs the whole cancellation on the calling thread. If another attempt is already in flight,
	 * it blocks on that attempt's result instead of starting a new one.
	 */
	public boolean cancel(String repositoryScope, String requestId) {
		RequestKey key = new RequestKey(normalizeScope(repositoryScope), normalizeRequestId(requestId));
		Handle handle = handles.get(key);
		if (null == handle) {
			return false;
		}
		boolean cancelled = handle.cancel();
		if (cancelled) {
			// The two-argument remove only drops this exact instance, so a newer Handle registered
			// under the same key after cleanup is left alone.
			handles.remove(key, handle);
		}
		return cancelled;
	}

	public boolean cancelAsync(Handle handle) {
		Objects.requireNonNull(handle, "Handle was null");
		// Reservation happens synchronously: the Handle is already inactive and its worker
		// interrupted before this returns true. Only the remote cancel and the connection close
		// move to the virtual thread.
		var attempt = handle.reserveCancellation();
		if (null == attempt) {
			return false;
		}
		Thread.startVirtualThread(() -> {
			try {
				handle.executeCancellation(attempt);
			} catch (CancellationException e) {
				LOGGER.debug("Asynchronous operation cancellation failed for request {}", handle.getRequestId(), e);
			} catch (Error e) {
				LOGGER.error("Fatal error while asynchronously cancelling request {}", handle.getRequestId(), e);
			}
		});
		return true;
	}

	public void complete(Handle handle) {
		Objects.requireNonNull(handle, "Handle was null");
		// finish() returns false while a cancellation is in progress or has failed, so the Handle
		// stays registered and can still be cancelled or retried.
		if (handle.finish()) {
			handles.remove(handle.key, handle);
		}
	}

	/**
	 * Only the first call does anything. Each Handle is cancelled synchronously, so this may block
	 * on remote cancels; Handles whose earlier remote cancel failed are terminated without another
	 * attempt.
	 */
	public void shutdown() {
		if (!shutdown.compareAndSet(false, true)) {
			return;
		}
		for (Handle handle : handles.values()) {
			handle.shutdown();
		}
	}

	private void removeHandle(Handle handle) {
		handles.remove(handle.key, handle);
	}

	private String normalizeScope(String repositoryScope) {
		if (null == repositoryScope) {
			return "";
		}
		return repositoryScope;
	}

	private String normalizeRequestId(String requestId) {
		String normalizedRequestId = Objects.requireNonNull(requestId, "Request id was null").trim();
		if (normalizedRequestId.isEmpty()) {
			throw new IllegalArgumentException("Request id was blank");
		}
		return normalizedRequestId;
	}

	public <T, X extends Exception> T execute(Handle handle, RepositoryConnection repositoryConnection,
			Operation<T, X> operation) throws X {
		return execute(handle, repositoryConnection, ignored -> NOOP_SCOPE, operation);
	}

	/**
	 * The scope is closed when the try block ends and before the finally clause, so detach runs
	 * after close. The result is replaced by null whenever the Handle stops being active before or
	 * during the operation. An interrupt may then arrive from a concurrent cancellation, which the
	 * operation sees as thread interruption.
	 */
	public <T, X extends Exception> T execute(Handle handle, RepositoryConnection repositoryConnection,
			OperationScopeFactory scopeFactory, Operation<T, X> operation) throws X {
		Objects.requireNonNull(handle, "Handle was null");
		Objects.requireNonNull(repositoryConnection, "Repository connection was null");
		Objects.requireNonNull(scopeFactory, "Operation scope factory was null");
		Objects.requireNonNull(operation, "Operation was null");

		Thread workerThread = Thread.currentThread();
		try (OperationScope ignored = scopeFactory.open(handle)) {
			handle.attach(workerThread, repositoryConnection);
			// A cancellation that was reserved before attach could not interrupt this thread, so
			// an operation that was already cancelled is skipped here.
			if (!handle.isActive()) {
				return null;
			}
			T result = operation.execute();
			return handle.isActive() ? result : null;
		} finally {
			handle.detach(workerThread);
		}
	}

	@FunctionalInterface
	public interface OperationScopeFactory {
		OperationScope open(Handle handle);
	}

	@FunctionalInterface
	public interface OperationScope extends AutoCloseable {
		@Override
		void close();
	}

	@FunctionalInterface
	public interface Operation<T, X extends Exception> {
		T execute() throws X;
	}

	public static class CancellationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public CancellationException(String message) {
			super(message);
		}

		public CancellationException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * ACTIVE moves to COMPLETED, or to CANCELLING and then to CANCELLED, CANCEL_FAILED or
	 * TERMINAL; CANCEL_FAILED may return to CANCELLING on a retry. The active flag is kept apart
	 * from the state because it is cleared both on reservation and on finish, and it alone decides
	 * whether execute() publishes its result.
	 */
	public static final class Handle {
		private final RequestKey key;
		private final Runnable remoteCancel;
		private final Consumer<Handle> cleanup;
		private final AtomicBoolean active = new AtomicBoolean(true);
		private final AtomicReference<State> state = new AtomicReference<>(State.ACTIVE);
		private final AtomicReference<CompletableFuture<Boolean>> cancellationAttempt = new AtomicReference<>();
		private final AtomicInteger remoteCancelAttempts = new AtomicInteger();
		private final AtomicBoolean retryLoopStarted = new AtomicBoolean();
		private final AtomicBoolean connectionCloseStarted = new AtomicBoolean();
		private volatile Thread workerThread;
		private volatile RepositoryConnection repositoryConnection;
		private volatile Thread retryThread;

		private enum State {
			ACTIVE,
			CANCELLING,
			CANCEL_FAILED,
			CANCELLED,
			COMPLETED,
			TERMINAL
		}

		private Handle(RequestKey key, Runnable remoteCancel, Consumer<Handle> cleanup) {
			this.key = Objects.requireNonNull(key, "Request key was null");
			this.remoteCancel = remoteCancel;
			this.cleanup = Objects.requireNonNull(cleanup, "Cleanup action was null");
		}

		/**
		 * Returns the normalized (trimmed) request id of this operation.
		 *
		 * @return request id
		 */
		public String getRequestId() {
			return key.requestId();
		}

		/**
		 * Returns {@code true} while the coordinated work is still allowed to publish its result.
		 *
		 * @return whether this request is still active
		 */
		public boolean isActive() {
			return active.get();
		}

		private void attach(Thread workerThread, RepositoryConnection repositoryConnection) {
			this.workerThread = workerThread;
			this.repositoryConnection = repositoryConnection;
			// The interrupt only fires when a thread other than the caller is attached; execute()
			// always attaches the current thread.
			if (!active.get() && workerThread != Thread.currentThread()) {
				workerThread.interrupt();
			}
		}

		private void detach(Thread workerThread) {
			// Clears the field only if the same thread is still recorded, so a later attach by
			// another thread is not undone.
			if (this.workerThread == workerThread) {
				this.workerThread = null;
			}
		}

		private boolean cancel() {
			for (;;) {
				State current = state.get();
				switch (current) {
				case ACTIVE:
				case CANCEL_FAILED:
					CompletableFuture<Boolean> attempt = reserveCancellation(current);
					if (null != attempt) {
						return executeCancellation(attempt);
					}
					break;
				case CANCELLING:
					CompletableFuture<Boolean> inFlight = cancellationAttempt.get();
					if (null != inFlight) {
						return awaitCancellation(inFlight);
					}
					// The state flips to CANCELLING before the future is published, so a reader
					// can briefly see CANCELLING with no future and must spin.
					Thread.onSpinWait();
					break;
				case CANCELLED:
					return true;
				case COMPLETED:
				case TERMINAL:
					return false;
				default:
					throw new AssertionError("Unknown cancellation state: " + current);
				}
			}
		}

		private CompletableFuture<Boolean> reserveCancellation() {
			for (;;) {
				State current = state.get();
				if (current != State.ACTIVE && current != State.CANCEL_FAILED) {
					return null;
				}
				CompletableFuture<Boolean> attempt = reserveCancellation(current);
				if (null != attempt) {
					return attempt;
				}
			}
		}

		/**
		 * A CAS loss returns null so the caller re-reads the state. The counter is incremented
		 * only after the CAS wins, then checked again, so the limit holds even if the early check
		 * raced.
		 */
		private CompletableFuture<Boolean> reserveCancellation(State expectedState) {
			if (remoteCancelAttempts.get() >= MAX_REMOTE_CANCEL_ATTEMPTS) {
				terminateIf(expectedState);
				return null;
			}
			CompletableFuture<Boolean> attempt = new CompletableFuture<>();
			if (!state.compareAndSet(expectedState, State.CANCELLING)) {
				return null;
			}
			if (remoteCancelAttempts.incrementAndGet() > MAX_REMOTE_CANCEL_ATTEMPTS) {
				terminateIf(State.CANCELLING);
				return null;
			}
			cancellationAttempt.set(attempt);
			active.set(false);
			interruptWorker();
			return attempt;
		}

		private boolean executeCancellation(CompletableFuture<Boolean> attempt) {
			CancellationException remoteFailure = null;
			Error fatalFailure = null;
			try {
				runRemoteCancel();
			} catch (CancellationException e) {
				remoteFailure = e;
			} catch (Error e) {
				fatalFailure = e;
			}
			// The connection is closed whether or not the remote cancel succeeded, and on a
			// virtual thread, so a slow close never delays the result.
			try {
				closeConnectionAsync();
			} catch (Error e) {
				if (fatalFailure == null) {
					fatalFailure = e;
				} else {
					fatalFailure.addSuppressed(e);
				}
			}
			// A fatal Error terminates the Handle with no retry. The future is completed first so
			// that threads blocked in awaitCancellation see the same Error.
			if (null != fatalFailure) {
				attempt.completeExceptionally(fatalFailure);
				terminateIf(State.CANCELLING);
				cancellationAttempt.compareAndSet(attempt, null);
				throw fatalFailure;
			}
			if (null != remoteFailure) {
				// This CAS can fail if shutdown or another path terminated the Handle meanwhile.
				// In that case no retry loop is started.
				boolean stillCancelling = state.compareAndSet(State.CANCELLING, State.CANCEL_FAILED);
				attempt.completeExceptionally(remoteFailure);
				if (stillCancelling) {
					if (remoteCancelAttempts.get() >= MAX_REMOTE_CANCEL_ATTEMPTS) {
						terminateIf(State.CANCEL_FAILED);
					} else {
						startAutomaticRetries();
					}
				}
				cancellationAttempt.compareAndSet(attempt, null);
				throw remoteFailure;
			}
			// Fails, returning false, when the Handle was terminated while the remote cancel ran.
			boolean cancelled = state.compareAndSet(State.CANCELLING, State.CANCELLED);
			attempt.complete(cancelled);
			cancellationAttempt.compareAndSet(attempt, null);
			if (cancelled) {
				cleanup.accept(this);
			}
			return cancelled;
		}

		/**
		 * Unwraps the failure from the reserving thread so waiters get the same
		 * CancellationException or Error the owner got.
		 */
		private boolean awaitCancellation(CompletableFuture<Boolean> attempt) {
			try {
				return attempt.join();
			} catch (CompletionException e) {
				Throwable cause = e.getCause();
				if (cause instanceof CancellationException) {
					throw (CancellationException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw e;
			}
		}

		private void interruptWorker() {
			Thread activeWorker = workerThread;
			if (null != activeWorker && activeWorker != Thread.currentThread()) {
				activeWorker.interrupt();
			}
		}

		private boolean finish() {
			// Marking the Handle inactive and clearing the worker first keeps a cancellation
			// reserved after this point from interrupting a thread that has moved on.
			active.set(false);
			workerThread = null;
			for (;;) {
				State current = state.get();
				switch (current) {
				case ACTIVE:
					if (state.compareAndSet(State.ACTIVE, State.COMPLETED)) {
						return true;
					}
					break;
				case CANCELLING:
				case CANCEL_FAILED:
					return false;
				case CANCELLED:
				case COMPLETED:
				case TERMINAL:
					return true;
				default:
					throw new AssertionError("Unknown completion state: " + current);
				}
			}
		}

		/**
		 * The loop starts at most once per Handle, guarded by retryLoopStarted. terminateIf or
		 * shutdown stop it by interrupting its sleep.
		 */
		private void startAutomaticRetries() {
			if (remoteCancelAttempts.get() >= MAX_REMOTE_CANCEL_ATTEMPTS
					|| !retryLoopStarted.compareAndSet(false, true)) {
				return;
			}
			retryThread = Thread.startVirtualThread(() -> {
				try {
					while (remoteCancelAttempts.get() < MAX_REMOTE_CANCEL_ATTEMPTS) {
						Thread.sleep(REMOTE_CANCEL_RETRY_DELAY_MILLIS);
						State current = state.get();
						if (current == State.CANCELLED || current == State.COMPLETED || current == State.TERMINAL) {
							return;
						}
						// CANCELLING means another thread's attempt is in flight, so the loop
						// waits for a later round instead of joining it.
						if (current != State.CANCEL_FAILED) {
							continue;
						}
						try {
							if (cancel()) {
								return;
							}
						} catch (CancellationException ignored) {
							// Remote cancellation remains unresolved until attempts are exhausted.
						}
					}
					// Reached once the attempt count hits the limit without a successful cancel.
					terminate();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			});
		}

		/**
		 * The connection is closed at most once per Handle. It is only known after attach, so a
		 * Handle cancelled before execute() closes nothing.
		 */
		private void closeConnectionAsync() {
			RepositoryConnection connection = repositoryConnection;
			if (null != connection && connectionCloseStarted.compareAndSet(false, true)) {
				Thread.startVirtualThread(() -> {
					try {
						connection.close();
					} catch (Exception e) {
						LOGGER.debug("Error while closing cancellable operation repository connection", e);
					}
				});
			}
		}

		private void runRemoteCancel() {
			if (null == remoteCancel) {
				return;
			}
			try {
				remoteCancel.run();
			} catch (CancellationException e) {
				throw e;
			} catch (RuntimeException e) {
				throw new CancellationException("Remote operation cancellation failed", e);
			}
		}

		/**
		 * Retries because the state can change between the read and the CAS. Final states are left
		 * as they are.
		 */
		private void terminate() {
			for (;;) {
				State current = state.get();
				if (current == State.TERMINAL || current == State.CANCELLED || current == State.COMPLETED) {
					return;
				}
				if (terminateIf(current)) {
					return;
				}
			}
		}

		/**
		 * Only the thread that wins the CAS runs cleanup, so the Handle is deregistered once. The
		 * retry thread is interrupted unless it is itself the caller.
		 */
		private boolean terminateIf(State expectedState) {
			if (!state.compareAndSet(expectedState, State.TERMINAL)) {
				return false;
			}
			active.set(false);
			Thread retry = retryThread;
			if (null != retry && retry != Thread.currentThread()) {
				retry.interrupt();
			}
			cleanup.accept(this);
			return true;
		}

		private void shutdown() {
			Thread retry = retryThread;
			if (null != retry && retry != Thread.currentThread()) {
				retry.interrupt();
			}
			State current = state.get();
			// A failed or terminated Handle is not given another remote attempt during shutdown.
			if (current == State.CANCEL_FAILED || current == State.TERMINAL) {
				terminate();
				return;
			}
			try {
				cancel();
			} catch (CancellationException e) {
				LOGGER.warn("Unable to cancel request {} during coordinator shutdown", getRequestId(), e);
				terminate();
			} catch (Error e) {
				LOGGER.error("Fatal error while cancelling request {} during coordinator shutdown", getRequestId(), e);
				terminate();
			}
		}
	}

	private static final class RequestKey {
		private final String repositoryScope;
		private final String requestId;

		private RequestKey(String repositoryScope, String requestId) {
			this.repositoryScope = repositoryScope;
			this.requestId = requestId;
		}

		private String repositoryScope() {
			return repositoryScope;
		}

		private String requestId() {
			return requestId;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof RequestKey other)) {
				return false;
			}
			// Both fields are normalized before construction and never null, so they can be
			// compared directly.
			return repositoryScope.equals(other.repositoryScope) && requestId.equals(other.requestId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(repositoryScope, requestId);
		}
	}
}
