/*
 * Keeps a per-thread list of registered write scopes so a thread can give up every lock it holds
 * for a while and then take them back. Each scope pairs a resource identity with a release action
 * and two callbacks. enter registers a scope. suspend runs every suspending callback, then
 * releases each distinct resource, plus the sink lock if held, and returns a Suspension whose
 * close reacquires them and runs the resumed callbacks. A scope must be closed on its owner thread
 * while not suspended, and a Suspension must close on the thread that created it.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Thread-local write continuation scopes whose locks can be suspended and restored.
 */
@InternalUseOnly
public final class SailWriteContinuation {

	/**
	 * Scopes held in registration order. The list is created lazily by enter and only shrinks as
	 * scopes close.
	 */
	private static final ThreadLocal<List<Scope>> SCOPES = new ThreadLocal<>();

	private SailWriteContinuation() {
	}

	/**
	 * Registers a continuation scope for a branch lock held by the current thread.
	 *
	 * @param lock the registered lock held by the current thread
	 * @param suspending operation called before the lock is fully released
	 * @param resumed restoration operation called after reacquisition
	 */
	public static Scope enter(ReentrantLock lock, Runnable suspending, Runnable resumed) {
		if (!lock.isHeldByCurrentThread()) {
			throw new IllegalStateException("A write continuation must own its registered branch lock");
		}

		// Hold counts are read when suspension happens, not when the scope is entered. For
		// example, a lock held twice is unlocked twice, and the returned action locks it twice,
		// which restores the same reentrant depth.
		return enter(lock, () -> {
			int holds = lock.getHoldCount();
			for (int i = 0; i < holds; i++) {
				lock.unlock();
			}

			return () -> {
				for (int i = 0; i < holds; i++) {
					lock.lock();
				}
			};
		}, suspending, resumed);
	}

	/**
	 * Identities are compared by reference in suspend. Several scopes sharing one identity are
	 * released only once, using the release of the first registered scope.
	 */
	static Scope enter(Object resourceIdentity, Release release, Runnable suspending, Runnable resumed) {
		List<Scope> scopes = SCOPES.get();
		if (scopes == null) {
			scopes = new ArrayList<>();
			SCOPES.set(scopes);
		}

		Scope scope = new Scope(resourceIdentity, release, suspending, resumed);
		scopes.add(scope);
		return scope;
	}

	/**
	 * True only while this thread has at least one scope that has not been closed.
	 */
	public static boolean isPresent() {
		List<Scope> scopes = SCOPES.get();
		return scopes != null && !scopes.isEmpty();
	}

	/**
	 * Suspends all current-thread continuation scopes and fully releases their locks.
	 * <p>
	 * Resources release in reverse registration order and are reacquired in registration order when the returned
	 * suspension closes. If suspension fails, whatever was already suspended is restored. {@link Suspension#close}
	 * must run on this thread.
	 *
	 * @param sinkLock the sink lock, released as well if held by the current thread
	 */
	public static Suspension suspend(ReentrantLock sinkLock) {
		List<Scope> current = SCOPES.get();
		// Takes a snapshot, so scopes added or closed by the callbacks do not change this
		// suspension. The same snapshot later drives resumption.
		List<Scope> scopes = current == null ? List.of() : List.copyOf(current);
		List<Release> resources = new ArrayList<>();
		IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
		// Validation pass before any side effect. If any scope belongs to another thread or is not
		// ACTIVE, this throws with nothing suspended or released.
		for (Scope scope : scopes) {
			scope.checkOwner();
			if (scope.state != State.ACTIVE) {
				throw new IllegalStateException("A write continuation is already suspended or closed");
			}
			if (seen.put(scope.identity, Boolean.TRUE) == null) {
				resources.add(scope.release);
			}
		}

		// The sink lock is added last, so it is released first and reacquired last. It is skipped
		// if it is already a scope identity.
		if (sinkLock.isHeldByCurrentThread() && seen.put(sinkLock, Boolean.TRUE) == null) {
			resources.add(() -> {
				int holds = sinkLock.getHoldCount();
				for (int i = 0; i < holds; i++) {
					sinkLock.unlock();
				}
				return () -> {
					for (int i = 0; i < holds; i++) {
						sinkLock.lock();
					}
				};
			});
		}

		List<Runnable> restore = new ArrayList<>(resources.size());
		int suspended = 0;
		try {
			// All suspending callbacks run before any resource is released.
			for (Scope scope : scopes) {
				scope.suspending.run();
				scope.state = State.SUSPENDED;
				suspended++;
			}
			for (int i = resources.size() - 1; i >= 0; i--) {
				restore.add(resources.get(i).release());
			}
		} catch (RuntimeException | Error failure) {
			// Only the scopes whose suspending callback finished get resumed, and only the
			// resources already released are reacquired. Restore errors are added to the original
			// failure, which is then rethrown.
			restore(scopes.subList(0, suspended), restore, failure);
			throw failure;
		}
		return new Suspension(scopes, restore);
	}

	/**
	 * Walks the restore list backwards, so resources come back in registration order, and then
	 * runs the resumed callbacks. Each scope becomes ACTIVE only if nothing has failed so far;
	 * otherwise it becomes FAILED.
	 */
	private static void restore(List<Scope> scopes, List<Runnable> resources, Throwable failure) {
		Throwable primary = failure;
		for (int i = resources.size() - 1; i >= 0; i--) {
			try {
				resources.get(i).run();
			} catch (RuntimeException | Error restoreFailure) {
				if (primary == null) {
					primary = restoreFailure;
				} else {
					primary.addSuppressed(restoreFailure);
				}
			}
		}
		for (Scope scope : scopes) {
			try {
				scope.resumed.run();
				scope.state = primary == null ? State.ACTIVE : State.FAILED;
			} catch (RuntimeException | Error resumeFailure) {
				if (primary == null) {
					primary = resumeFailure;
				} else {
					primary.addSuppressed(resumeFailure);
				}
			}
		}
		// Only when called from Suspension.close, where no failure is passed in, are restore
		// errors thrown, wrapped in SailException. On the suspend failure path, the caller
		// rethrows the original error.
		if (failure == null && primary != null) {
			throw new SailException("Unable to restore a suspended write continuation", primary);
		}
	}

	/**
	 * Releases a resource and returns the action that reacquires it.
	 */
	@FunctionalInterface
	interface Release {
		Runnable release();
	}

	private enum State {
		ACTIVE,
		SUSPENDED,
		FAILED,
		CLOSED
	}

	/**
	 * Records the creating thread as its owner. Every suspend and close checks it.
	 */
	public static final class Scope implements SailClosable {
		private final Thread thread = Thread.currentThread();
		private final Object identity;
		private final Release release;
		private final Runnable suspending;
		private final Runnable resumed;
		private State state = State.ACTIVE;

		private Scope(Object identity, Release release, Runnable suspending, Runnable resumed) {
			this.identity = identity;
			this.release = release;
			this.suspending = suspending;
			this.resumed = resumed;
		}

		private void checkOwner() {
			if (Thread.currentThread() != thread) {
				throw new IllegalStateException("A write continuation belongs to its native owner thread");
			}
		}

		@Override
		public void close() {
			checkOwner();
			// Closing is idempotent. A FAILED scope may still close, but a SUSPENDED one may not.
			if (state == State.CLOSED) {
				return;
			}
			if (state == State.SUSPENDED) {
				throw new IllegalStateException("A suspended write continuation cannot close");
			}
			// The scope is marked CLOSED before it is removed from the registry, so a later close
			// returns quietly even if removal failed.
			state = State.CLOSED;
			List<Scope> scopes = SCOPES.get();
			if (scopes == null || !scopes.remove(this)) {
				throw new IllegalStateException("A write continuation was not registered on its owner");
			}
		}
	}

	public static final class Suspension implements SailClosable {
		private final Thread thread = Thread.currentThread();
		private final List<Scope> scopes;
		private final List<Runnable> restore;
		private boolean closed;

		private Suspension(List<Scope> scopes, List<Runnable> restore) {
			this.scopes = scopes;
			this.restore = restore;
		}

		@Override
		public void close() {
			// The closed check comes before the thread check, so a repeated close from any thread
			// returns without error.
			if (closed) {
				return;
			}
			if (Thread.currentThread() != thread) {
				throw new IllegalStateException("Suspended locks must resume on their owner thread");
			}
			// Marked closed before restoring, so a restore that fails is not attempted again by a
			// second close.
			closed = true;
			restore(scopes, restore, null);
		}
	}
}
