package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Monotonic event used by async-index waiters.
 *
 * <p>
 * Signals use one atomic 64-bit counter with an explicit registry of waiting threads. A caller observes
 * {@link #sequence()}, checks its own predicate and then waits with {@link #await}; a signal arriving after the caller
 * observed the sequence wakes that registered waiter even if its thread has not parked yet.
 */
final class AsyncSignal {

	/** Default waiter backed by the JDK. */
	private static final Waiter SYSTEM_WAITER;

	static {
		// The result is discarded; the call only loads and initializes LockSupport during static
		// initialization.
		LockSupport.getBlocker(Thread.currentThread());
		SYSTEM_WAITER = new Waiter() {
			@Override
			public void spin() {
				Thread.onSpinWait();
			}

			@Override
			public void yield() {
				Thread.yield();
			}

			@Override
			public void park(final Object blocker) {
				LockSupport.park(blocker);
			}

			@Override
			public void parkNanos(final Object blocker, final long nanos) {
				LockSupport.parkNanos(blocker, nanos);
			}
		};
	}

	/** Waiting mechanics; replaceable for tests. */
	interface Waiter {
		void spin();

		void yield();

		void park(Object blocker);

		void parkNanos(Object blocker, long nanos);

		default long nanoTime() {
			return System.nanoTime();
		}
	}

	/**
	 * Up to 65536 spins, with interrupt and timeout checked every 64 spins (SPIN_CHECK_MASK).
	 */
	static final int SPINS = 1 << 16;
	static final int YIELDS = 256;
	private static final int SPIN_CHECK_MASK = 63;
	/**
	 * Caps the yield phase at 0.1 ms before the thread parks.
	 */
	static final long YIELD_NANOS = 100_000L;

	private final Waiter waiter;
	private final boolean spinBeforePark;

	/** Monotonic revision. */
	private final AtomicLong sequence = new AtomicLong();

	/** The first waiter uses the primary slot; further concurrent waiters go to the queue. */
	private final AtomicReference<Thread> primaryWaiter = new AtomicReference<>();
	private final ConcurrentLinkedQueue<Thread> additionalWaiters = new ConcurrentLinkedQueue<>();

	AsyncSignal() {
		this(SYSTEM_WAITER, true);
	}

	AsyncSignal(final boolean spinBeforePark) {
		this(SYSTEM_WAITER, spinBeforePark);
	}

	AsyncSignal(final Waiter waiter) {
		this(waiter, true);
	}

	AsyncSignal(final Waiter waiter, final boolean spinBeforePark) {
		this.waiter = waiter;
		this.spinBeforePark = spinBeforePark;
	}

	long sequence() {
		return sequence.get();
	}

	/**
	 * Publishes a state transition and wakes every registered waiter.
	 */
	void signal() {
		// Publish first; a waiter observing the old value must be in the registry before parking.
		sequence.incrementAndGet();
		// unpark(null) does nothing, so a missing primary waiter needs no check.
		LockSupport.unpark(primaryWaiter.get());
		// Skips creating an iterator when no extra waiters are registered.
		if (!additionalWaiters.isEmpty()) {
			for (final Thread thread : additionalWaiters) {
				LockSupport.unpark(thread);
			}
		}
	}

	/**
	 * Waits until the sequence changes, the timeout expires, or the thread is interrupted. A spurious return is
	 * possible, so callers recheck their predicate.
	 */
	void await(final long observed, final long remainingNanos) throws InterruptedException {
		// Registering before any check lets a racing signal() unpark this thread. The finally
		// block unregisters even on interrupt or timeout.
		final boolean primary = register();
		try {
			awaitRegistered(observed, remainingNanos);
		} finally {
			unregister(primary);
		}
	}

	/**
	 * Registers the current thread as a waiter; must be paired with {@link #unregister}.
	 */
	boolean register() {
		final Thread thread = Thread.currentThread();
		// Only one thread holds the primary slot at a time; the others go to the queue.
		if (primaryWaiter.compareAndSet(null, thread)) {
			return true;
		}
		additionalWaiters.add(thread);
		return false;
	}

	/**
	 * Waits on a sequence already observed by a currently registered waiter. {@code Long.MAX_VALUE} waits without a
	 * timeout.
	 */
	void awaitRegistered(final long observed, final long remainingNanos) throws InterruptedException {
		// Thread.interrupted clears the flag, so the interrupt is reported once as an exception.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
		// A nonpositive timeout or an already advanced sequence returns without spinning or
		// parking.
		if (remainingNanos <= 0 || sequence.get() != observed) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			return;
		}

		// Long.MAX_VALUE is the marker for an untimed wait.
		final boolean timed = remainingNanos != Long.MAX_VALUE;
		final long started = timed ? waiter.nanoTime() : 0L;
		if (!spinBeforePark || !finishedWhileSpinning(observed, started, remainingNanos)) {
			// Last check before parking. An unpark that arrives after it leaves a permit, so park
			// returns at once.
			if (sequence.get() == observed && !Thread.currentThread().isInterrupted()) {
				if (!timed) {
					waiter.park(this);
				} else {
					final long elapsed = waiter.nanoTime() - started;
					// Park only for the time left; if spinning used it all, skip the park.
					if (elapsed < remainingNanos) {
						waiter.parkNanos(this, remainingNanos - elapsed);
					}
				}
			}
		}
		// park returns on interrupt without throwing, so the interrupt is turned into an exception
		// here.
		if (Thread.interrupted()) {
			throw new InterruptedException();
		}
	}

	/**
	 * Returns true when waiting should stop (sequence changed, interrupt or timeout) and false
	 * when the caller should park.
	 */
	private boolean finishedWhileSpinning(final long observed, final long started, final long remainingNanos) {
		final boolean timed = remainingNanos != Long.MAX_VALUE;
		for (int i = 0; i < SPINS; i++) {
			if (sequence.get() != observed) {
				return true;
			}
			waiter.spin();
			if ((i & SPIN_CHECK_MASK) == SPIN_CHECK_MASK
					&& (Thread.currentThread().isInterrupted() || (timed && waiter.nanoTime() - started >= remainingNanos))) {
				return true;
			}
		}

		if (sequence.get() != observed || Thread.currentThread().isInterrupted()) {
			return true;
		}
		final long yieldStarted = waiter.nanoTime();
		if (timed && yieldStarted - started >= remainingNanos) {
			return true;
		}
		for (int i = 0; i < YIELDS; i++) {
			if (sequence.get() != observed || Thread.currentThread().isInterrupted()) {
				return true;
			}
			waiter.yield();
			final long now = waiter.nanoTime();
			if (timed && now - started >= remainingNanos) {
				return true;
			}
			// The yield phase ends after YIELD_NANOS even when the timeout has not run out.
			if (now - yieldStarted >= YIELD_NANOS) {
				break;
			}
		}
		return sequence.get() != observed || Thread.currentThread().isInterrupted();
	}

	/** Unregisters a waiter created by {@link #register}. */
	void unregister(final boolean primary) {
		final Thread thread = Thread.currentThread();
		if (primary) {
			// CAS so a thread clears the slot only while it still owns it.
			primaryWaiter.compareAndSet(thread, null);
		} else {
			additionalWaiters.remove(thread);
		}
	}
}
