package org.eclipse.rdf4j.common.iteration;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Owns timeout state for scopes that interrupt their thread on timeout. The timer only records expiry and interrupts
 * the owner; callers observe the timeout from their own control flow.
 */
@InternalUseOnly
public final class InterruptingTimeLimit implements AutoCloseable {

	private final Thread owner;
	private final TimeLimitScheduler.Deadline deadline;
	private final TimeLimitScheduler.Task task;

	private boolean guarded = true;
	private boolean fired;

	private InterruptingTimeLimit(long timeLimitMillis) {
		// The timer interrupts the thread that created it, so create it on the thread being
		// bounded.
		owner = Thread.currentThread();
		long startNanos = System.nanoTime();
		deadline = new TimeLimitScheduler.Deadline(timeLimitMillis, startNanos);
		task = new TimeLimitScheduler.Task(this::fire);
		// A zero or negative limit interrupts the creating thread immediately.
		if (timeLimitMillis <= 0) {
			fire();
		} else {
			task.schedule(deadline);
		}
	}

	public static InterruptingTimeLimit start(long timeLimitMillis) {
		return new InterruptingTimeLimit(timeLimitMillis);
	}

	public long remainingMillis() {
		return deadline.remainingMillis();
	}

	public synchronized boolean fired() {
		return fired;
	}

	/**
	 * Shares a lock with close. Once close clears guarded, a late timer run cannot interrupt, and
	 * at most one interrupt is ever sent.
	 */
	private synchronized void fire() {
		if (guarded && !fired) {
			fired = true;
			owner.interrupt();
		}
	}

	@Override
	public synchronized void close() {
		if (!guarded) {
			return;
		}
		guarded = false;
		task.cancel();
		// Only the owner can clear its own flag; a close from another thread leaves the interrupt
		// pending.
		if (fired && Thread.currentThread() == owner) {
			// Consume the interruption when the bounded operation completed before noticing it.
			Thread.interrupted();
		}
	}
}
