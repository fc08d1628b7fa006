package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the applier loop on a dedicated daemon thread. Units run one at a time under a unit lock, which helping
 * threads and paused stepping share with the loop.
 */
final class ThreadApplierScheduler implements ApplierScheduler {

	private static final Logger logger = LoggerFactory.getLogger(ThreadApplierScheduler.class);

	private final String threadName;
	/**
	 * Set by wake() and cleared by the loop before each unit, so a wake during a unit keeps the
	 * loop from parking.
	 */
	private final AtomicBoolean pending = new AtomicBoolean();
	private final AtomicBoolean shutdown = new AtomicBoolean();
	private final ScheduledThreadPoolExecutor timers;

	/**
	 * Spin briefly waiting for new work before each park, so a wakeup arriving soon after idling is seen without
	 * parking.
	 */
	static final int IDLE_SPINS_BEFORE_PARK = 256;

	private final Object pauseMonitor = new Object();
	private final ReentrantLock unitLock = new ReentrantLock();
	/** True only while the loop is parked. */
	private volatile boolean parked;
	/** Guarded by {@link #pauseMonitor}. */
	private boolean paused;
	/**
	 * Guarded by {@link #pauseMonitor}. pause() must not return while the loop may still be inside a unit, so the
	 * pauser waits for the loop's acknowledgement.
	 */
	private boolean pauseAcknowledged;

	private volatile Thread thread;
	private volatile BooleanSupplier body;

	ThreadApplierScheduler(String threadName) {
		this.threadName = threadName;
		this.timers = new ScheduledThreadPoolExecutor(1, r -> {
			Thread t = new Thread(r, threadName + "-timer");
			t.setDaemon(true);
			return t;
		});
		// After shutdown, queued delayed tasks are dropped, and cancelled tasks leave the queue at
		// once.
		timers.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		timers.setRemoveOnCancelPolicy(true);
	}

	@Override
	public void start(BooleanSupplier runOne) {
		if (thread != null) {
			throw new IllegalStateException("scheduler already started");
		}
		this.body = runOne;
		Thread t = new Thread(() -> run(runOne), threadName);
		t.setDaemon(true);
		this.thread = t;
		t.start();
	}

	private void run(BooleanSupplier runOne) {
		while (!shutdown.get()) {
			awaitUnpaused();
			if (shutdown.get()) {
				return;
			}
			// Cleared before the unit rather than after, so work signalled while the unit runs is
			// still seen by the idle checks below.
			pending.set(false);
			boolean progressed;
			unitLock.lock();
			try {
				progressed = runOne.getAsBoolean();
			} catch (RuntimeException | Error e) {
				logger.error("Adjacency applier loop threw; continuing", e);
				progressed = true; // do not park on an unknown error
			} finally {
				unitLock.unlock();
			}
			if (progressed) {
				continue;
			}
			// No more units: block until woken, paused or shut down.
			// The spin phase uses pending as the predicate, so a racing wake() is caught
			// before park; the park predicate is re-checked after every return from park.
			for (int spin = 0; spin < IDLE_SPINS_BEFORE_PARK
					&& !pending.get(); spin++) {
				Thread.onSpinWait();
			}
			parked = true;
			try {
				while (!pending.get() && !shutdown.get() && !isPaused()) {
					LockSupport.park(this);
					// spurious wakeups re-check and re-park
				}
			} finally {
				parked = false;
			}
		}
	}

	@Override
	public boolean helpOnce() {
		BooleanSupplier b = this.body;
		// Only tryLock: a helper never waits behind the loop's unit.
		if (b == null || shutdown.get() || isPaused() || !unitLock.tryLock()) {
			return false; // loop busy or paused — never steal its unit or its pause quiescence
		}
		try {
			if (isPaused()) {
				return false; // pause landed while this thread acquired the unit lock
			}
			return b.getAsBoolean();
		} finally {
			unitLock.unlock();
		}
	}

	/** Test seam: is the bound loop thread running (not parked)? */
	boolean loopThreadIsRunningForTest() {
		return !parked;
	}

	@Override
	public void wake() {
		pending.set(true);
		Thread t = thread;
		if (t != null) {
			// No lock: the loop re-checks its park and pause conditions after every wakeup.
			LockSupport.unpark(t);
		}
	}

	@Override
	public void schedule(Runnable task, long delayMillis) {
		if (shutdown.get()) {
			return;
		}
		try {
			timers.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
		} catch (RejectedExecutionException e) {
			logger.debug("Adjacency applier timer rejected after shutdown", e);
		}
	}

	@Override
	public void shutdown() {
		if (!shutdown.compareAndSet(false, true)) {
			return;
		}
		timers.shutdownNow();
		// A paused loop waits in awaitUnpaused — clear pause state and notify so the
		// loop observes shutdown instead of blocking the join below.
		synchronized (pauseMonitor) {
			paused = false;
			pauseMonitor.notifyAll();
		}
		wake();
		Thread t = thread;
		// A call from the loop thread itself skips the join, which could only time out.
		if (t != null && t != Thread.currentThread()) {
			try {
				// Bounded, so shutdown returns after 30 seconds even if a unit is still running.
				t.join(TimeUnit.SECONDS.toMillis(30));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Blocks the loop while paused, acknowledging the pause to {@link #pause()}.
	 */
	private void awaitUnpaused() {
		synchronized (pauseMonitor) {
			while (paused && !shutdown.get()) {
				// Set only here, before the loop takes the unit lock, so an acknowledgement means
				// the loop is outside a unit.
				pauseAcknowledged = true;
				pauseMonitor.notifyAll();
				try {
					pauseMonitor.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return; // stop waiting; the interrupt flag is restored
				}
			}
		}
	}

	/**
	 * Pauses the loop and returns only after the applier thread has acknowledged the pause outside a unit, or is no
	 * longer running. Safe to call again while paused.
	 */
	void pause() {
		synchronized (pauseMonitor) {
			if (paused) {
				return;
			}
			paused = true;
			pauseAcknowledged = false;
		}
		// Unparks an idle loop so it reaches awaitUnpaused and acknowledges.
		wake();
		synchronized (pauseMonitor) {
			Thread t = thread;
			// Timed waits re-check thread liveness, because a thread's death does not notify this
			// monitor.
			while (!pauseAcknowledged && !shutdown.get() && t != null && t.isAlive()) {
				try {
					pauseMonitor.wait(50L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** Resumes the loop after {@link #pause()}. */
	void resume() {
		synchronized (pauseMonitor) {
			paused = false;
			pauseAcknowledged = false;
			pauseMonitor.notifyAll();
		}
		wake();
	}

	boolean isPaused() {
		synchronized (pauseMonitor) {
			return paused;
		}
	}

	/** Runs one applier unit through the same unit lock used by the owned loop. */
	boolean stepWhilePaused() {
		synchronized (pauseMonitor) {
			Thread t = thread;
			// Stepping is allowed once the loop has acknowledged the pause, or when no live loop
			// thread can run a unit.
			if (!paused || (!pauseAcknowledged && t != null && t.isAlive() && !shutdown.get())) {
				throw new IllegalStateException("the applier loop is not paused");
			}
		}
		BooleanSupplier b = body;
		if (b == null) {
			return false;
		}
		// The unit lock still applies, so a helpOnce that began before the pause finishes first.
		unitLock.lock();
		try {
			return b.getAsBoolean();
		} finally {
			unitLock.unlock();
		}
	}
}
