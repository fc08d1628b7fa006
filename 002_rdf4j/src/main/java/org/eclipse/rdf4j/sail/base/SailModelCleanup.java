/*
 * Per thread, counts holds (each open cleanup scope plus each lock acquisition of the Lock
 * subclass) and keeps a linked queue of resources deferred while holds exist. When the holds reach
 * zero while a Gate reservation is active, the queue moves to the gate. Otherwise it stays, and
 * Scope.close drains it by closing each resource. Retained reserves the gate. When the last
 * reservation is released, the gate's queue is appended to the releasing thread's state and is
 * closed when that thread's scopes end.
 */
package org.eclipse.rdf4j.sail.base;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Thread-local deferral of resource cleanup. Resources deferred inside a cleanup scope close once no scope or lock
 * hold remains on the thread and no retained reservation is active; otherwise they are handed to the reservation
 * gate and closed by whoever releases the last reservation.
 */
final class SailModelCleanup {

	/**
	 * Each thread lazily gets its own State, and so its own Gate.
	 */
	private static final ThreadLocal<State> CURRENT = ThreadLocal.withInitial(State::new);

	private SailModelCleanup() {
	}

	static Scope enter() {
		final State state = CURRENT.get();
		final Scope scope = new Scope(state);
		state.beginScope();
		return scope;
	}

	static Retained retain() {
		final State state = CURRENT.get();
		// requireScope makes a reservation possible only inside an open cleanup scope.
		final Retained retained = new Retained(state.gate);
		state.requireScope();
		state.gate.retain();
		return retained;
	}

	static void beginLock() {
		CURRENT.get().beginHold();
	}

	static void endLock() {
		CURRENT.get().endHold();
	}

	/**
	 * Returns whether a hold is active beyond the ones opened by cleanup scopes.
	 */
	static boolean holdsOrdinaryGuard() {
		final State state = CURRENT.get();
		// Every scope also counts as a hold. For example, one scope plus one lock gives holds 2
		// and scopes 1, so the result is true.
		return state.holds > state.scopes;
	}

	static void defer(final SailClosable resource) {
		final State state = CURRENT.get();
		state.requireScope();
		state.append(new Pending(resource));
	}

	private static final class Pending {
		private final SailClosable resource;
		private Pending next;

		private Pending(final SailClosable resource) {
			this.resource = resource;
		}
	}

	private static final class Gate {
		private int reservations;
		private Pending head;
		private Pending tail;

		private synchronized void retain() {
			// addExact throws ArithmeticException instead of wrapping past Integer.MAX_VALUE.
			reservations = Math.addExact(reservations, 1);
		}

		private synchronized boolean isActive() {
			return reservations != 0;
		}

		private synchronized boolean accept(final Pending first, final Pending last) {
			// With no reservation the queue is refused, so it stays with the thread's State to be
			// drained there.
			if (reservations == 0) {
				return false;
			}
			if (first != null) {
				if (tail == null) {
					head = first;
				} else {
					tail.next = first;
				}
				tail = last;
			}
			return true;
		}

		private synchronized Pending release() {
			if (--reservations < 0) {
				throw new IllegalStateException("Prepared cleanup reservation underflow");
			}
			// Only the release that brings the count to zero takes the whole queue and resets it.
			if (reservations != 0) {
				return null;
			}
			final Pending ready = head;
			head = null;
			tail = null;
			return ready;
		}
	}

	private static final class State {
		private final Gate gate = new Gate();
		private int holds;
		private int scopes;
		private boolean draining;
		private Pending head;
		private Pending tail;

		private void beginScope() {
			// A scope is also a hold, so holds is never below scopes while the counts are
			// balanced.
			holds = Math.addExact(holds, 1);
			scopes++;
		}

		private void beginHold() {
			holds = Math.addExact(holds, 1);
		}

		private void endScope() {
			if (--scopes < 0) {
				throw new IllegalStateException("Model cleanup scope underflow");
			}
			endHold();
		}

		private void endHold() {
			if (--holds < 0) {
				throw new IllegalStateException("Model cleanup suppression underflow");
			}
			// Only when the thread's last hold ends is the pending queue offered to the gate. If
			// the gate accepts, the queue belongs to the gate and is cleared here.
			if (holds == 0 && head != null && gate.accept(head, tail)) {
				head = null;
				tail = null;
			}
		}

		private void requireScope() {
			if (scopes == 0) {
				throw new IllegalStateException("Model disposal requires an enclosing cleanup scope");
			}
		}

		/**
		 * The list handed over may come from the gate with many nodes, so the tail is found by
		 * walking to the end.
		 */
		private void append(final Pending first) {
			if (first == null) {
				return;
			}
			if (tail == null) {
				head = first;
			} else {
				tail.next = first;
			}
			Pending last = first;
			while (last.next != null) {
				last = last.next;
			}
			tail = last;
		}

		private void drain() {
			// draining stops re-entry when a resource's close opens and closes a scope of its own
			// on this thread.
			if (holds != 0 || draining || head == null || gate.isActive()) {
				return;
			}
			draining = true;
			Throwable failure = null;
			try {
				// Re-checked on each pass because closing a resource may take a hold or a
				// reservation, and the rest then waits.
				while (holds == 0 && head != null && !gate.isActive()) {
					final Pending pending = head;
					head = pending.next;
					// The node is unlinked before its close so a failing close leaves the queue
					// consistent.
					pending.next = null;
					if (head == null) {
						tail = null;
					}
					try {
						pending.resource.close();
					} catch (final RuntimeException | Error e) {
						if (failure == null) {
							failure = e;
						} else if (failure != e) {
							failure.addSuppressed(e);
						}
					}
				}
			} finally {
				draining = false;
			}
			if (failure instanceof Error error) {
				throw error;
			}
			if (failure instanceof RuntimeException runtime) {
				throw runtime;
			}
		}
	}

	static final class Scope implements SailClosable {

		private final State state;
		private final Thread owner = Thread.currentThread();
		private boolean closed;

		private Scope(final State state) {
			this.state = state;
		}

		@Override
		public void close() {
			// The State belongs to the thread that created the scope, so it may not be released
			// elsewhere.
			if (Thread.currentThread() != owner) {
				throw new IllegalStateException("A cleanup scope must be released by its owner thread");
			}
			if (closed) {
				return;
			}
			closed = true;
			// The scope's hold ends first so drain sees the updated count.
			state.endScope();
			state.drain();
		}
	}

	static final class Retained implements SailClosable {

		private final Gate gate;
		private boolean closed;

		private Retained(final Gate gate) {
			this.gate = gate;
		}

		@Override
		public synchronized void close() {
			if (closed) {
				return;
			}
			// The ready queue goes to the closing thread's State, which must have a scope so the
			// queue is drained when that scope closes.
			final State recipient = CURRENT.get();
			recipient.requireScope();
			final Pending ready = gate.release();
			closed = true;
			// A null (not the last reservation) is ignored by append.
			recipient.append(ready);
		}
	}

	/**
	 * Each acquisition, reentrant ones included, counts a hold before waiting. Failed attempts
	 * undo it, so deferred cleanup waits while the thread holds or is waiting for this lock.
	 */
	static final class Lock extends ReentrantLock {
		private static final long serialVersionUID = 1L;

		@Override
		public void lock() {
			beginLock();
			try {
				super.lock();
			} catch (final RuntimeException | Error e) {
				endLock();
				throw e;
			}
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
			beginLock();
			try {
				super.lockInterruptibly();
			} catch (final InterruptedException | RuntimeException | Error e) {
				endLock();
				throw e;
			}
		}

		@Override
		public boolean tryLock() {
			beginLock();
			boolean acquired = false;
			try {
				acquired = super.tryLock();
				return acquired;
			} finally {
				// A false tryLock holds nothing, so the counted hold is undone.
				if (!acquired) {
					endLock();
				}
			}
		}

		@Override
		public boolean tryLock(final long timeout, final TimeUnit unit) throws InterruptedException {
			beginLock();
			boolean acquired = false;
			try {
				acquired = super.tryLock(timeout, unit);
				return acquired;
			} finally {
				if (!acquired) {
					endLock();
				}
			}
		}

		@Override
		public void unlock() {
			// The hold ends only after the unlock succeeds.
			super.unlock();
			endLock();
		}
	}
}
