/*
 * Runs a fixed number of worker tasks on a supplied Executor, and each worker publishes batches
 * into a bounded queue that one consumer drains with take. The workers and the consumer share a
 * cancellation token built from the parent token, a completion counter over the workers, and a
 * failure slot. The first worker error is stored in that slot and later distinct errors are
 * attached to it as suppressed. Call start once, then take until it returns null, then finish or
 * close. Close cancels, waits for every worker, drops queued batches and rethrows an unreported
 * failure.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.eclipse.rdf4j.sail.lmdb.LmdbStoreConnection;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

/**
 * Owns a fixed number of morsel workers publishing batches through a bounded queue. Stopping or closing cancels the
 * producers; a worker failure is rethrown from the consumer-side progress calls.
 */
final class LmdbNativeMorselExecutor<T> implements AutoCloseable {
	/**
	 * Receives its worker index, from 0 to workers - 1, and the executor, so it can call emit and
	 * poll stopped.
	 */
	@FunctionalInterface
	interface Worker<T> {
		void run(int worker, LmdbNativeMorselExecutor<T> executor) throws Exception;
	}

	/**
	 * Capacity is bufferedBatches; when the queue is full, emit keeps retrying until space frees
	 * up or execution stops.
	 */
	private final ArrayBlockingQueue<T> output;
	/**
	 * Counts down as workers finish, so take knows that no further batches can arrive once the
	 * count reaches zero.
	 */
	private final NativeExecutionContext.WorkerTasks finished;
	private final int workers;
	final NativeCancellationToken cancellation;
	/**
	 * Volatile because worker threads write it under the lock, while take reads it without the
	 * lock.
	 */
	private volatile Throwable failure;
	private boolean started;
	private boolean closed;
	/**
	 * Makes checkFailure throw the stored failure at most once, so finish after take, or close
	 * after finish, does not rethrow it.
	 */
	private boolean reported;

	LmdbNativeMorselExecutor(int workers, int bufferedBatches, NativeCancellationToken parent) {
		if (workers < 1 || bufferedBatches < 1) {
			throw new IllegalArgumentException("invalid parallel exchange dimensions");
		}
		this.workers = workers;
		output = new ArrayBlockingQueue<>(bufferedBatches);
		finished = new NativeExecutionContext.WorkerTasks(workers);
		this.cancellation = new NativeCancellationToken(java.util.Objects.requireNonNull(parent, "parent"));
	}

	void start(Executor executor, Worker<T> worker) throws IOException {
		if (started || closed) {
			throw new IllegalStateException("morsel execution already started or closed");
		}
		java.util.Objects.requireNonNull(executor, "executor");
		java.util.Objects.requireNonNull(worker, "task");
		started = true;
		int index = 0;
		try {
			for (; index < workers; index++) {
				int worker_ = index;
				// Captured on the submitting thread and activated inside the task on the pool
				// thread.
				NativeExecutionContext.WorkerContext context = NativeExecutionContext.captureWorkerContext();
				executor.execute(() -> {
					try (NativeExecutionContext.WorkerTasks.Task ignored = finished.enter(() -> {}, this::fail)) {
						try {
							ignored.activate(context);
							// Skips the body entirely if a peer has already failed or the run was
							// cancelled before this task got a thread.
							if (!stopped()) {
								worker.run(worker_, this);
							}
						} catch (Throwable problem) {
							// A cancellation that this run caused only stops the peers; anything
							// else is recorded as the failure.
							if (ownedWorkerStop(problem, ignored, context)) {
								stop();
							} else {
								fail(problem);
							}
						}
					}
				});
			}
		} catch (RuntimeException | Error problem) {
			// If execute throws, for example on rejection at index 2 of 4, the 2 tasks never
			// submitted are counted down so that awaitWorkers can return, the submitted ones are
			// awaited, and the error is rethrown.
			fail(problem);
			for (int remaining = index; remaining < workers; remaining++) {
				finished.countDown();
			}
			awaitWorkers();
			checkFailure();
		}
	}

	/**
	 * A throwable carrying suppressed exceptions is never treated as a stop. Otherwise it
	 * qualifies when its owner or origin matches a cancellation held by the worker context or this
	 * token, or when the run is already stopped and the task attributes the throwable to closing
	 * its activation.
	 */
	private boolean ownedWorkerStop(Throwable problem, NativeExecutionContext.WorkerTasks.Task task,
			NativeExecutionContext.WorkerContext context) {
		if (problem.getSuppressed().length != 0) {
			return false;
		}
		if (problem instanceof LmdbStoreConnection.ReadOperationClosedException closed
				&& context.ownsCancellation(closed.owner())) {
			return true;
		}
		if (problem instanceof KernelQueryCancelledException query) {
			return context.ownsCancellation(query.origin()) || cancellation.owns(query);
		}
		return stopped() && task.ownsActivationClosure(problem);
	}

	boolean stopped() {
		return cancellation.isCancellationRequested();
	}

	void stop() {
		cancellation.requestCancellation();
	}

	/**
	 * The identity check avoids adding a throwable as suppressed to itself. Every call cancels the
	 * remaining workers.
	 */
	private synchronized void fail(Throwable problem) {
		if (failure == null) {
			failure = problem;
		} else if (failure != problem) {
			failure.addSuppressed(problem);
		}
		stop();
	}

	/**
	 * Offers in 10 ms slices so that a stop is noticed even while the queue stays full. Returns
	 * false without publishing once stopped. Nulls are rejected because take reads null as an
	 * empty queue.
	 */
	boolean emit(T value) throws InterruptedException {
		java.util.Objects.requireNonNull(value, "batch");
		while (!stopped()) {
			if (output.offer(value, 10, TimeUnit.MILLISECONDS)) {
				return true;
			}
		}
		return false;
	}

	T take() throws IOException {
		if (!started) {
			throw new IllegalStateException("morsel execution not started");
		}
		// Returns null when closed, stopped or interrupted, even if batches are still queued. A
		// failure is thrown only after all workers have ended.
		while (!closed) {
			if (failure != null) {
				awaitWorkers();
				checkFailure();
			}
			if (stopped()) {
				return null;
			}
			T value = output.poll();
			if (value != null) {
				return value;
			}
			// All workers are done, so each further call hands out one remaining queued batch
			// until the queue is empty.
			if (finished.getCount() == 0) {
				checkFailure();
				return output.poll();
			}
			try {
				value = output.poll(10, TimeUnit.MILLISECONDS);
				if (value != null) {
					return value;
				}
			} catch (InterruptedException interrupted) {
				stop();
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return null;
	}

	/**
	 * Keeps waiting through interrupts; each interrupt cancels the workers, and the flag is
	 * restored only after every worker has finished.
	 */
	void awaitWorkers() {
		if (!started) {
			return;
		}
		boolean interrupted = false;
		while (finished.getCount() != 0) {
			try {
				finished.await();
			} catch (InterruptedException problem) {
				interrupted = true;
				stop();
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	void finish() throws IOException {
		awaitWorkers();
		checkFailure();
	}

	/**
	 * Checked exceptions other than IOException are wrapped; other throwables are rethrown
	 * unchanged.
	 */
	private void checkFailure() throws IOException {
		Throwable problem = failure;
		if (problem == null || reported) {
			return;
		}
		reported = true;
		if (problem instanceof IOException io) {
			throw io;
		}
		if (problem instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (problem instanceof Error error) {
			throw error;
		}
		throw new IOException("packed morsel worker failed", problem);
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			awaitWorkers();
			return;
		}
		closed = true;
		stop();
		awaitWorkers();
		// Cleared only after the workers have finished, so no late emit can refill the queue.
		output.clear();
		checkFailure();
	}
}
