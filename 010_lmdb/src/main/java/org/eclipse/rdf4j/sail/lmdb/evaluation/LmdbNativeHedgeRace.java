package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The exactly-one-commit handshake between a race's primary arm and its single backup: every state transition is a CAS,
 * so once any arm commits every later decision reads the terminal state and discards its work.
 *
 * <p>
 * {@link #abort()} trips both deadlines and moves a non-terminal race into CLOSED, after which no arm can commit and no
 * new launch can start.
 */
final class LmdbNativeHedgeRace {

	/**
	 * The race's lifecycle:
	 *
	 * <ul>
	 * <li>PRIMARY_ONLY — the primary is running, no backup has started (yet);</li>
	 * <li>HEDGE_STARTING — the watchdog fired and the launcher is starting the backup;</li>
	 * <li>BOTH_RUNNING — both arms are in flight;</li>
	 * <li>COMMITTED_PRIMARY / COMMITTED_BACKUP — the trial has an owner;</li>
	 * <li>PRIMARY_FAILED — the primary threw while a backup is running; the trial's settlement waits for the backup's
	 * verdict;</li>
	 * <li>BACKUP_FAILED — the backup threw while the primary is still running; the primary may still commit;</li>
	 * <li>BOTH_FAILED — no arm can commit any more;</li>
	 * <li>CLOSED — the race was terminated from outside. No arm result is committed and no further launch is
	 * accepted.</li>
	 * </ul>
	 */
	enum State {
		PRIMARY_ONLY, HEDGE_STARTING, BOTH_RUNNING, COMMITTED_PRIMARY, COMMITTED_BACKUP, PRIMARY_FAILED, BACKUP_FAILED,
		BOTH_FAILED, CLOSED
	}

	/**
	 * The two racing arms.
	 */
	enum Arm {
		PRIMARY, BACKUP
	}

	/**
	 * Every transition goes through a CAS. The terminal states are COMMITTED_PRIMARY,
	 * COMMITTED_BACKUP, BOTH_FAILED and CLOSED.
	 */
	private final AtomicReference<State> state = new AtomicReference<>(State.PRIMARY_ONLY);
	/**
	 * Counts a launched backup's worker out: released when the backup's worker leaves its body, independently of the
	 * race reaching a terminal state.
	 */
	private final CountDownLatch backupDone = new CountDownLatch(1);
	/**
	 * Set only in backupLaunched, so it also covers a backup whose CAS lost. That worker still
	 * runs and still counts backupDone down.
	 */
	private volatile boolean backupEverStarted;

	private volatile LmdbNativeProbeDeadline primaryDeadline;
	private volatile LmdbNativeProbeDeadline backupDeadline;
	private volatile Runnable launcher;
	private volatile ScheduledFuture<?> watchdogFuture;
	private volatile Throwable primaryFailure;
	private volatile Throwable backupFailure;

	State state() {
		return state.get();
	}

	void primaryDeadline(LmdbNativeProbeDeadline deadline) {
		this.primaryDeadline = deadline;
	}

	void backupDeadline(LmdbNativeProbeDeadline deadline) {
		this.backupDeadline = deadline;
	}

	/**
	 * Arms the spawn watchdog: if the race is still PRIMARY_ONLY when {@code delayNanos} have elapsed, the race
	 * launches the backup by running {@code launcher}. The timer is cancelled when an arm commits, the primary fails or
	 * the race is aborted; a late tick fails its CAS and does nothing.
	 */
	void armWatchdog(long delayNanos, Runnable launcher, ScheduledExecutorService scheduler) {
		// The launcher is stored before the schedule call, so a tick that fires at once already
		// sees it. With a null scheduler nothing is scheduled, and only a direct fireWatchdog call
		// can launch.
		this.launcher = launcher;
		if (scheduler != null) {
			watchdogFuture = scheduler.schedule(this::fireWatchdog, delayNanos, TimeUnit.NANOSECONDS);
		}
	}

	void fireWatchdog() {
		// Only the thread that wins this CAS runs the launcher, so late or repeated ticks do
		// nothing. The launcher runs on the ticking thread.
		if (state.compareAndSet(State.PRIMARY_ONLY, State.HEDGE_STARTING)) {
			Runnable armed = launcher;
			if (armed != null) {
				armed.run();
			}
		}
	}

	/**
	 * Marks the backup as started and moves HEDGE_STARTING → BOTH_RUNNING. Losing the CAS means the race moved on
	 * first.
	 * @return whether the transition to BOTH_RUNNING succeeded
	 */
	boolean backupLaunched() {
		// The flag is set before the CAS so that awaitBackupTermination waits even when the race
		// moved on first.
		backupEverStarted = true;
		return state.compareAndSet(State.HEDGE_STARTING, State.BOTH_RUNNING);
	}

	/**
	 * Whether {@link #backupLaunched()} was ever called for this race.
	 */
	boolean backupEverStarted() {
		return backupEverStarted;
	}

	/**
	 * Undoes the claim when the pool refused the backup: HEDGE_STARTING → PRIMARY_ONLY.
	 */
	void poolRejected() {
		// This has no effect unless the race is still HEDGE_STARTING, so a commit or failure that
		// came first is kept.
		state.compareAndSet(State.HEDGE_STARTING, State.PRIMARY_ONLY);
	}

	/**
	 * An arm's successful arrival. The primary may commit unless the race is already terminal or the primary failed;
	 * the backup may commit only while both run or after a primary failure. A successful commit cancels the watchdog
	 * and trips the loser's deadline.
	 * @return whether the arm took ownership
	 */
	boolean tryCommit(Arm arm) {
		State current;
		State target;
		do {
			current = state.get();
			if (arm == Arm.PRIMARY) {
				target = switch (current) {
				// The primary can commit during HEDGE_STARTING. The backup's later backupLaunched
				// CAS then fails.
				case PRIMARY_ONLY, HEDGE_STARTING, BOTH_RUNNING, BACKUP_FAILED -> State.COMMITTED_PRIMARY;
				default -> null;
				};
			} else {
				target = switch (current) {
				// The backup never commits from HEDGE_STARTING or BACKUP_FAILED.
				case BOTH_RUNNING, PRIMARY_FAILED -> State.COMMITTED_BACKUP;
				default -> null;
				};
			}
			if (target == null) {
				return false;
			}
		} while (!state.compareAndSet(current, target));
		// Only the winning thread cancels and trips, so each happens once per commit.
		cancelWatchdog();
		tripLoser(arm);
		return true;
	}

	/**
	 * The primary arm threw. Records the failure; returns {@code true} when a running backup still decides the trial
	 * (PRIMARY_FAILED), {@code false} when the race ends in BOTH_FAILED or was already terminal.
	 */
	boolean primaryFailed(Throwable failure) {
		// The failure is written before the state change, so a thread that sees BOTH_FAILED also
		// sees the recorded failure.
		primaryFailure = failure;
		while (true) {
			State current = state.get();
			switch (current) {
			case PRIMARY_ONLY, HEDGE_STARTING:
				if (state.compareAndSet(current, State.BOTH_FAILED)) {
					cancelWatchdog();
					// A backup may be starting under HEDGE_STARTING, so its deadline is tripped as
					// well.
					tripLoser(Arm.PRIMARY);
					return false;
				}
				break;
			case BOTH_RUNNING:
				if (state.compareAndSet(current, State.PRIMARY_FAILED)) {
					cancelWatchdog();
					return true;
				}
				break;
			case BACKUP_FAILED:
				// The backup already ended, so there is nothing to trip.
				if (state.compareAndSet(current, State.BOTH_FAILED)) {
					cancelWatchdog();
					return false;
				}
				break;
			default:
				return false;
			}
		}
	}

	/**
	 * The backup arm threw. Records the failure; returns {@code true} when the primary is still running and may settle
	 * the race, {@code false} when the race ends in BOTH_FAILED or was already terminal.
	 */
	boolean backupFailed(Throwable failure) {
		backupFailure = failure;
		while (true) {
			State current = state.get();
			switch (current) {
			case HEDGE_STARTING:
				// The backup failed while starting, so the race reopens with the primary alone.
				if (state.compareAndSet(current, State.PRIMARY_ONLY)) {
					return true;
				}
				break;
			case BOTH_RUNNING:
				if (state.compareAndSet(current, State.BACKUP_FAILED)) {
					return true;
				}
				break;
			case PRIMARY_FAILED:
				if (state.compareAndSet(current, State.BOTH_FAILED)) {
					return false;
				}
				break;
			default:
				return false;
			}
		}
	}

	/**
	 * Folds the two arm failures for a caller that arrives after both arms failed. The backup's exception is a
	 * suppressed detail of the primary's; it is returned itself only when the primary recorded none.
	 */
	Throwable propagateBothFailed() {
		Throwable primary = primaryFailure;
		Throwable backup = backupFailure;
		if (primary == null) {
			return backup;
		}
		// The identity check skips addSuppressed on the same throwable, which Throwable rejects.
		if (backup != null && backup != primary) {
			primary.addSuppressed(backup);
		}
		return primary;
	}

	/**
	 * Moves a non-terminal race to CLOSED and trips both deadlines exactly once; aborting a terminal race does nothing.
	 */
	void abort() {
		while (true) {
			State current = state.get();
			switch (current) {
			// These are the terminal states; aborting them changes nothing.
			case COMMITTED_PRIMARY, COMMITTED_BACKUP, BOTH_FAILED, CLOSED:
				return;
			default:
				if (state.compareAndSet(current, State.CLOSED)) {
					cancelWatchdog();
					trip(primaryDeadline);
					trip(backupDeadline);
					return;
				}
			}
		}
	}

	/**
	 * The backup worker's exit notice. It must fire on every exit path of the backup body, or
	 * {@link #awaitBackupTermination(long)} waits out its full bound.
	 */
	void backupExited() {
		backupDone.countDown();
	}

	/**
	 * Waits (bounded) for a launched backup's worker to leave its body. If the waiting thread is interrupted, the
	 * interrupt flag is restored and the current latch state is reported.
	 * @return whether the backup terminated within the bound (trivially true when none was launched)
	 */
	boolean awaitBackupTermination(long timeoutNanos) {
		// Without a started backup the latch is never counted down, so waiting would always time
		// out.
		if (!backupEverStarted) {
			return true;
		}
		try {
			return backupDone.await(timeoutNanos, TimeUnit.NANOSECONDS);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
			// Reports whether the backup had already exited when the interrupt arrived.
			return backupDone.getCount() == 0;
		}
	}

	private void tripLoser(Arm winner) {
		trip(winner == Arm.PRIMARY ? backupDeadline : primaryDeadline);
	}

	private void cancelWatchdog() {
		ScheduledFuture<?> pending = watchdogFuture;
		if (pending != null) {
			// cancel(false) does not interrupt a tick that is already running the launcher.
			pending.cancel(false);
		}
	}

	private static void trip(LmdbNativeProbeDeadline deadline) {
		if (deadline != null) {
			deadline.trip();
		}
	}
}
