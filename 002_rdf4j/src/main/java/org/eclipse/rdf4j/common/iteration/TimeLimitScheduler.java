/*
 * Runs time-limit callbacks. A single daemon scheduler thread waits until a Deadline reports no
 * time left, then passes the action to a dispatcher, by default a new virtual thread, so the
 * action does not run on the scheduler thread. Deadline measures elapsed time step by step as
 * milliseconds plus a nanosecond remainder, and saturates instead of overflowing. A Task is armed
 * once through schedule and can be cancelled at any point.
 */
package org.eclipse.rdf4j.common.iteration;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TimeLimitScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimeLimitScheduler.class);

	private static final long NANOS_PER_MILLI = TimeUnit.MILLISECONDS.toNanos(1);
	/**
	 * Caps a single wait so large limits convert to nanoseconds without overflow; longer limits
	 * are covered by repeated wakes.
	 */
	static final long MAX_CHECK_INTERVAL_NANOS = Long.MAX_VALUE >>> 1;

	private static final ScheduledThreadPoolExecutor EXECUTOR = createExecutor();

	private TimeLimitScheduler() {
	}

	private static ScheduledThreadPoolExecutor createExecutor() {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
			Thread thread = new Thread(r, "TimeLimitIteration scheduler");
			thread.setDaemon(true);
			return thread;
		});
		// Cancelled waits are removed from the queue instead of staying until their delay ends.
		executor.setRemoveOnCancelPolicy(true);
		return executor;
	}

	static final class Deadline {

		private final long limitMillis;
		private final LongSupplier nanoTime;
		private long checkpointNanos;
		private long elapsedMillis;
		private long remainderNanos;

		Deadline(long limitMillis, long startNanos) {
			this(limitMillis, startNanos, System::nanoTime);
		}

		Deadline(long limitMillis, long startNanos, LongSupplier nanoTime) {
			this.limitMillis = limitMillis;
			this.checkpointNanos = startNanos;
			this.nanoTime = nanoTime;
		}

		synchronized long remainingMillis() {
			update();
			// Returns Long.MIN_VALUE when limitMillis minus elapsedMillis would fall below it.
			if (limitMillis < Long.MIN_VALUE + elapsedMillis) {
				return Long.MIN_VALUE;
			}
			return limitMillis - elapsedMillis;
		}

		synchronized long remainingNanos() {
			update();
			if (limitMillis <= elapsedMillis) {
				return 0L;
			}

			long remainingMillis = limitMillis - elapsedMillis;
			if (remainingMillis > MAX_CHECK_INTERVAL_NANOS / NANOS_PER_MILLI) {
				return MAX_CHECK_INTERVAL_NANOS;
			}
			// For example, a 10 ms limit with 3 ms elapsed and a 200,000 ns remainder gives
			// 7,000,000 - 200,000 = 6,800,000 ns.
			return remainingMillis * NANOS_PER_MILLI - remainderNanos;
		}

		/**
		 * Adds the time since the last call. From checkpoint 0, a reading of 2,500,000 ns adds 2
		 * ms and leaves a 500,000 remainder; 700,000 ns more makes the remainder 1,200,000, which
		 * carries 1 ms and leaves 200,000.
		 */
		private void update() {
			long now = nanoTime.getAsLong();
			long elapsedNanos = now - checkpointNanos;
			checkpointNanos = now;
			long additionalMillis = elapsedNanos / NANOS_PER_MILLI;
			remainderNanos += elapsedNanos % NANOS_PER_MILLI;
			if (remainderNanos >= NANOS_PER_MILLI) {
				++additionalMillis;
				remainderNanos -= NANOS_PER_MILLI;
			}
			if (additionalMillis > Long.MAX_VALUE - elapsedMillis) {
				elapsedMillis = Long.MAX_VALUE;
				remainderNanos = 0L;
			} else {
				elapsedMillis += additionalMillis;
			}
		}
	}

	static final class Task {

		private final Runnable action;
		private final ScheduledExecutorService executor;
		private final Consumer<Runnable> dispatch;
		private boolean canceled;
		private boolean armed;
		private Deadline deadline;
		private ScheduledFuture<?> future;

		Task(Runnable action) {
			this(action, EXECUTOR, Thread::startVirtualThread);
		}

		Task(Runnable action, ScheduledExecutorService executor, Consumer<Runnable> dispatch) {
			this.action = action;
			this.executor = executor;
			this.dispatch = dispatch;
		}

		synchronized void schedule(Deadline deadline) {
			// Later calls, and calls after cancel, are ignored.
			if (canceled || armed) {
				return;
			}
			armed = true;
			this.deadline = deadline;
			scheduleNext();
		}

		synchronized void cancel() {
			canceled = true;
			if (future != null) {
				future.cancel(false);
				future = null;
			}
		}

		private void scheduleNext() {
			future = executor.schedule(this::wake, deadline.remainingNanos(), TimeUnit.NANOSECONDS);
		}

		private void wake() {
			synchronized (this) {
				future = null;
				if (canceled) {
					return;
				}
				// A wake before the deadline, such as one capped by MAX_CHECK_INTERVAL_NANOS, only
				// waits again.
				if (deadline.remainingNanos() > 0L) {
					scheduleNext();
					return;
				}
			}

			try {
				// Dispatch happens outside the lock, so a slow or failing dispatcher does not hold
				// up cancel.
				dispatch.accept(this::runAction);
			} catch (RuntimeException | Error e) {
				LOGGER.warn("Could not dispatch time limit task", e);
			}
		}

		private void runAction() {
			// Checked again because cancel can arrive between dispatch and this run; once the
			// action has started, cancel does not stop it.
			synchronized (this) {
				if (canceled) {
					return;
				}
			}
			try {
				action.run();
			} catch (RuntimeException | Error e) {
				LOGGER.warn("Time limit task failed", e);
			}
		}
	}
}
