/*
 * Runs each submitted task on the given executor, wraps its return value or thrown Throwable as an
 * Outcome, and passes that to the callback on the worker thread. A lock-guarded count of
 * unfinished tasks lets awaitIdle block until it reaches zero. The count is raised before hand-off
 * and lowered after the callback.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs adjacency maintenance tasks on an executor and hands each outcome to its callback on the worker thread;
 * {@link #awaitIdle} waits until no submitted task is pending.
 */
final class ExecutorAdjacencyWorkerPool implements AdjacencyWorkerPool {

	private final ExecutorService executor;
	private final Object lock = new Object();
	private int pending;

	ExecutorAdjacencyWorkerPool(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public <T> void submit(Callable<T> task, Consumer<Outcome<T>> onComplete) {
		// Counted before execute, so awaitIdle cannot see zero between submission and start.
		synchronized (lock) {
			pending++;
		}
		try {
			executor.execute(() -> {
				try {
					Outcome<T> outcome;
					try {
						outcome = Outcome.success(task.call());
					} catch (Throwable failure) {
						outcome = Outcome.failure(failure);
					}
					onComplete.accept(outcome);
				} finally {
					done();
				}
			});
		} catch (RuntimeException rejected) {
			// A rejected task never runs, so its count is undone here.
			done();
			throw rejected;
		}
	}

	private void done() {
		synchronized (lock) {
			pending--;
			lock.notifyAll();
		}
	}

	@Override
	public void shutdown() {
		executor.shutdown();
	}

	@Override
	public boolean awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
		// One fixed deadline: a wake-up after 0.4 s of a 1 s timeout leaves about 0.6 s.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		synchronized (lock) {
			while (pending > 0) {
				long remaining = deadline - System.nanoTime();
				if (remaining <= 0L) {
					return false;
				}
				TimeUnit.NANOSECONDS.timedWait(lock, remaining);
			}
			return true;
		}
	}
}
