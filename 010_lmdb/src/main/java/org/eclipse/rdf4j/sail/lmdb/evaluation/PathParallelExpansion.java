/*
 * Expands one level of a path frontier in parallel on pooled worker threads, each owning its own
 * parallel source, probe and adjacency caches. tryOpen reserves pool tasks, opens one source per
 * granted worker, then starts the workers and waits until each has built its probe. expand hands
 * one shared PathLevelTask to every worker's one-slot queue. Each worker expands its contiguous
 * slice for every plan step, sorts its ids, drops duplicates and already-discovered ids, and the
 * caller merges the per-worker runs. The first failure anywhere is kept in terminalFailure and
 * rethrown by the next expand or close; close stops and joins the workers, then releases the
 * reservation.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;

@Experimental
final class PathParallelExpansion implements AutoCloseable {
	/**
	 * Sentinel compared by identity; workers leave their loop on it before reading its null
	 * frontier.
	 */
	private static final PathLevelTask STOP = new PathLevelTask(null, null, 0);

	private final PathPlan plan;
	private final boolean backward;
	private final LmdbNativeRuntimePlan.Invocation runtimePlan;
	private final LmdbNativeParallelPipelines.TaskReservation reservation;
	private final PathWorker[] workers;
	private final Future<?>[] futures;
	private final CountDownLatch ready;
	/**
	 * Holds the first failure from any worker or worker cleanup; recordFailure attaches later ones
	 * to it as suppressed.
	 */
	private final AtomicReference<Throwable> terminalFailure = new AtomicReference<>();
	private boolean closed;

	private PathParallelExpansion(PathPlan plan, boolean backward, LmdbNativeRuntimePlan.Invocation runtimePlan,
			NativeLmdbQuerySource.ParallelSource[] sources,
			LmdbNativeParallelPipelines.TaskReservation reservation) {
		this.plan = plan;
		this.backward = backward;
		this.runtimePlan = runtimePlan;
		this.reservation = reservation;
		workers = new PathWorker[sources.length];
		futures = new Future<?>[sources.length];
		ready = new CountDownLatch(sources.length);
		for (int i = 0; i < sources.length; i++) {
			workers[i] = new PathWorker(i, sources[i]);
		}
	}

	/**
	 * Returns null so the caller expands serially when parallelism is off, the frontier is
	 * narrower than the minimum (never below 2), fewer than two workers would run, or no
	 * reservation is granted. For example, width 10 with 4 configured threads asks for 4 workers.
	 */
	static PathParallelExpansion tryOpen(PathPlan plan, NativeLmdbQuerySource source, boolean backward,
			int frontierWidth, LmdbNativeRuntimePlan.Invocation runtimePlan) throws IOException {
		if (!LmdbNativeParallelPipelines.enabled()) {
			return null;
		}
		int minimum = Math.max(2, Integer.getInteger(PathPlan.FRONTIER_PARALLEL_MIN_PROPERTY,
				PathPlan.DEFAULT_FRONTIER_PARALLEL_MIN));
		int desiredWorkers = Math.min(frontierWidth, LmdbNativeParallelPipelines.configuredThreads());
		if (frontierWidth < minimum || desiredWorkers < 2) {
			return null;
		}
		LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers);
		if (reservation == null) {
			return null;
		}

		NativeLmdbQuerySource.ParallelSource[] sources = null;
		PathParallelExpansion expansion = null;
		try {
			sources = source.openParallelSources(reservation.grantedWorkers());
			// Invalid sources fall back to serial with null, unless closing them failed, in which
			// case that error is thrown.
			if (!validSources(sources, reservation.grantedWorkers())) {
				Throwable cleanup = closeSources(sources, null);
				reservation.close();
				throwFailure(cleanup);
				return null;
			}
			expansion = new PathParallelExpansion(plan, backward, runtimePlan, sources, reservation);
			expansion.start();
			return expansion;
		} catch (IOException | RuntimeException | Error failure) {
			// Once constructed, the expansion owns the sources and reservation, so closeSilently
			// releases them without replacing the original failure.
			if (expansion != null) {
				expansion.closeSilently();
			} else {
				Throwable cleanup = closeSources(sources, null);
				if (cleanup != null && cleanup != failure) {
					failure.addSuppressed(cleanup);
				}
				reservation.close();
			}
			throw failure;
		}
	}

	private static boolean validSources(NativeLmdbQuerySource.ParallelSource[] sources, int expected) {
		if (sources == null || sources.length != expected) {
			return false;
		}
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries every non-null source even after one throws; the first close failure becomes primary,
	 * later ones are suppressed on it.
	 */
	private static Throwable closeSources(NativeLmdbQuerySource.ParallelSource[] sources, Throwable failure) {
		if (sources == null) {
			return failure;
		}
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
			try {
				source.close();
			} catch (RuntimeException | Error cleanup) {
				if (failure == null) {
					failure = cleanup;
				} else if (failure != cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
		}
		return failure;
	}

	/**
	 * Each worker's context is captured on this thread before submit so the worker can replay it.
	 * If submit throws, only workers never submitted have their sources closed here; submitted
	 * workers close their own.
	 */
	private void start() throws IOException {
		int submitted = 0;
		try {
			for (int i = 0; i < workers.length; i++) {
				workers[i].replayContext = NativeExecutionContext.captureWorkerContext();
				futures[i] = LmdbNativeParallelPipelines.pool().submit(workers[i]);
				submitted++;
			}
		} catch (RuntimeException | Error failure) {
			for (int i = submitted; i < workers.length; i++) {
				try {
					workers[i].source.close();
				} catch (RuntimeException | Error cleanup) {
					failure.addSuppressed(cleanup);
				}
			}
			throw failure;
		}
		boolean interrupted = false;
		// Keeps waiting after an interrupt so no worker is still building its probe when this
		// returns. The latch always reaches zero because a worker that fails early counts down in
		// its finally.
		while (ready.getCount() != 0) {
			try {
				ready.await();
			} catch (InterruptedException failure) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while starting native path frontier workers");
		}
		throwFailure(terminalFailure.get());
	}

	int workerCount() {
		return workers.length;
	}

	/**
	 * A worker whose future is done takes no further tasks, so waiting on the level latch can stop
	 * early.
	 */
	private boolean anyWorkerFinished() {
		for (Future<?> future : futures) {
			if (future != null && future.isDone()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * All workers share one task and each writes only its own slot of results and failures. Each
	 * queue holds one task, so a level must finish or fail before the next call, or add throws.
	 */
	ParallelLevel expand(long[] frontier, PathDiscoveredRuns discovered) throws IOException {
		if (closed) {
			throw new IllegalStateException("Native path frontier workers are closed");
		}
		throwFailure(terminalFailure.get());
		PathLevelTask task = new PathLevelTask(frontier, discovered, workers.length);
		for (PathWorker worker : workers) {
			worker.input.add(task);
		}
		boolean interrupted = false;
		while (task.done.getCount() != 0) {
			try {
				// The 50 ms timed wait lets the loop notice a worker that ended without counting
				// down.
				if (task.done.await(50, TimeUnit.MILLISECONDS)) {
					break;
				}
			} catch (InterruptedException failure) {
				interrupted = true;
				break;
			}
			if (anyWorkerFinished()) {
				break;
			}
		}
		// Failure order: the terminal failure first, then the lowest-indexed worker failure, then
		// a synthetic error if the latch never reached zero.
		Throwable failure = terminalFailure.get();
		for (Throwable workerFailure : task.failures) {
			if (failure == null && workerFailure != null) {
				failure = workerFailure;
			}
		}
		if (failure == null && task.done.getCount() != 0) {
			failure = new IOException("native path frontier worker exited before completing its slice");
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
			IOException interruption =
					new IOException("Interrupted while awaiting native path frontier workers");
			if (failure != null) {
				interruption.addSuppressed(failure);
			}
			throw interruption;
		}
		throwFailure(failure);
		// Every slot is filled here, because a worker that did not produce a result left a
		// failure, and that was thrown above. csr stays true only if every worker reports true.
		long[][] deltas = new long[task.results.length][];
		boolean allCsr = true;
		for (int i = 0; i < task.results.length; i++) {
			deltas[i] = task.results[i].ids;
			allCsr &= task.results[i].csr;
		}
		return new ParallelLevel(mergeBalanced(deltas), allCsr);
	}

	/**
	 * Merges in rounds, pairing neighbours and carrying an odd last run over unchanged. For
	 * example, 5 runs become 3, then 2, then 1. Each write lands at index i/2, at or before the
	 * slots still to be read, so reusing the array is sound.
	 */
	private static long[] mergeBalanced(long[][] runs) {
		if (runs.length == 0) {
			return PathCursor.EMPTY_FRONTIER;
		}
		for (int count = runs.length; count > 1; count = (count + 1) >>> 1) {
			int target = 0;
			for (int i = 0; i < count; i += 2) {
				runs[target++] = i + 1 < count
						? PathDiscoveredRuns.mergeDistinct(runs[i], runs[i + 1])
						: runs[i];
			}
		}
		return runs[0];
	}

	/**
	 * IOException and unchecked throwables pass through as they are; any other checked throwable
	 * is wrapped in an IOException.
	 */
	private static void throwFailure(Throwable failure) throws IOException {
		if (failure == null) {
			return;
		}
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		throw new IOException(failure);
	}

	/**
	 * The compareAndSet picks one primary even when workers fail at the same moment; the loser is
	 * suppressed on it unless it is the same object.
	 */
	private void recordFailure(Throwable failure) {
		Throwable primary = terminalFailure.get();
		if (primary == null && terminalFailure.compareAndSet(null, failure)) {
			return;
		}
		primary = terminalFailure.get();
		if (primary != failure) {
			primary.addSuppressed(failure);
		}
	}

	@Override
	public void close() {
		closeInternal(true);
	}

	private void closeSilently() {
		closeInternal(false);
	}

	/**
	 * Runs once. It joins every submitted future even across interrupts, reports the first
	 * execution failure, else the terminal failure, and reports an interrupt only when nothing
	 * else failed.
	 */
	private void closeInternal(boolean reportFailure) {
		if (closed) {
			return;
		}
		closed = true;
		for (int i = 0; i < workers.length; i++) {
			if (futures[i] != null && !futures[i].isDone()) {
				// offer rather than put, so close never blocks. STOP goes only to workers whose
				// future is still running; a task still queued from an aborted level is discarded
				// first, so offer finds room.
				workers[i].input.clear();
				workers[i].input.offer(STOP);
			}
		}
		boolean interrupted = false;
		Throwable failure = terminalFailure.get();
		for (Future<?> future : futures) {
			if (future == null) {
				continue;
			}
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException problem) {
					interrupted = true;
				} catch (ExecutionException problem) {
					Throwable executionFailure = problem.getCause() != null ? problem.getCause() : problem;
					if (failure == null) {
						failure = executionFailure;
					} else if (failure != executionFailure) {
						failure.addSuppressed(executionFailure);
					}
					break;
				}
			}
		}
		// The reservation is released only after every worker has stopped.
		reservation.close();
		Throwable terminal = terminalFailure.get();
		if (failure == null) {
			failure = terminal;
		} else if (terminal != null && failure != terminal) {
			failure.addSuppressed(terminal);
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
			if (failure == null) {
				failure = new IOException("Interrupted while closing native path frontier workers");
			}
		}
		if (reportFailure && failure != null) {
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			// close declares no checked exceptions, so a checked failure such as an IOException is
			// wrapped.
			throw new RuntimeException(failure);
		}
	}

	/**
	 * The merged, distinct new ids of one level, plus whether every worker reported its flag as
	 * true.
	 */
	static final class ParallelLevel {
		final long[] ids;
		final boolean csr;

		ParallelLevel(long[] ids, boolean csr) {
			this.ids = ids;
			this.csr = csr;
		}
	}

	/**
	 * Latch count equals the worker count; each worker counts down once, whether it finished,
	 * failed or drained the task.
	 */
	private static final class PathLevelTask {
		final long[] frontier;
		final PathDiscoveredRuns discovered;
		final PathWorkerDelta[] results;
		final Throwable[] failures;
		final CountDownLatch done;

		PathLevelTask(long[] frontier, PathDiscoveredRuns discovered, int workers) {
			this.frontier = frontier;
			this.discovered = discovered;
			this.results = new PathWorkerDelta[workers];
			this.failures = new Throwable[workers];
			this.done = new CountDownLatch(workers);
		}
	}

	private static final class PathWorkerDelta {
		final long[] ids;
		final boolean csr;

		PathWorkerDelta(long[] ids, boolean csr) {
			this.ids = ids;
			this.csr = csr;
		}
	}

	private final class PathWorker implements Runnable {
		final int index;
		final NativeLmdbQuerySource.ParallelSource source;
		/**
		 * Capacity one keeps at most one level pending per worker; close clears the queue before
		 * offering STOP.
		 */
		final ArrayBlockingQueue<PathLevelTask> input = new ArrayBlockingQueue<>(1);
		NativeExecutionContext.WorkerContext replayContext;
		/**
		 * Cursor rows use four longs each, with the context at offset 3. The adjacency path uses
		 * slots 0–255 for ids, 256–511 for their contexts and the last 256 for run handles.
		 */
		final long[] buffer = new long[4 * 256];
		NativeLmdbQuerySource.NativeProbe probe;
		/**
		 * Filled lazily per step; adjacencyChecked separates "looked up and absent" from "not yet
		 * looked up", so a null result is not retried.
		 */
		final NativeLmdbQuerySource.NativeAdjacency[] adjacencies =
				new NativeLmdbQuerySource.NativeAdjacency[plan.steps.length];
		final boolean[] adjacencyChecked = new boolean[plan.steps.length];

		PathWorker(int index, NativeLmdbQuerySource.ParallelSource source) {
			this.index = index;
			this.source = source;
		}

		/**
		 * Builds the probe inside the replayed context, signals ready, then runs tasks until STOP
		 * or the first failed slice. After a failed slice the worker exits, so its future turns
		 * done and later levels stop waiting on it.
		 */
		@Override
		public void run() {
			boolean readySignalled = false;
			try {
				try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
					probe = source.newProbe();
				}
				ready.countDown();
				readySignalled = true;
				while (true) {
					PathLevelTask task = input.take();
					if (task == STOP) {
						break;
					}
					boolean failed = false;
					try {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
							task.results[index] = expandSlice(task);
						}
					} catch (Throwable failure) {
						task.failures[index] = failure;
						recordFailure(failure);
						failed = true;
					} finally {
						// Counting down in finally lets the caller progress even when a slice
						// throws; the failure slot is written before the count.
						task.done.countDown();
					}
					if (failed) {
						break;
					}
				}
			} catch (Throwable failure) {
				recordFailure(failure);
				if (failure instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			} finally {
				// release any task still queued so the caller does not wait on this worker
				for (PathLevelTask pending = input.poll(); pending != null; pending = input.poll()) {
					if (pending != STOP) {
						if (pending.failures[index] == null) {
							pending.failures[index] = new IOException(
									"native path frontier worker exited before running its slice");
						}
						pending.done.countDown();
					}
				}
				// If probe creation threw, ready is still counted down so start does not wait
				// forever.
				if (!readySignalled) {
					ready.countDown();
				}
				// Adjacencies, the probe and the source are each closed even if an earlier close
				// throws; their failures are combined and recorded.
				Throwable cleanupFailure = PathPlan.closeAdjacencies(adjacencies, null);
				try {
					if (probe != null) {
						probe.close();
					}
				} catch (RuntimeException | Error failure) {
					cleanupFailure = PathPlan.addCloseFailure(cleanupFailure, failure);
				} finally {
					try {
						source.close();
					} catch (RuntimeException | Error failure) {
						cleanupFailure = PathPlan.addCloseFailure(cleanupFailure, failure);
					}
				}
				if (cleanupFailure != null) {
					recordFailure(cleanupFailure);
				}
			}
		}

		/**
		 * Every plan step expands the same frontier slice and all results go into one delta. For
		 * each step the worker uses the cached adjacency, else a frontier sweep, else one cursor
		 * per key. Long arithmetic keeps bounds exact: width 10 with 3 workers gives [0,3), [3,6)
		 * and [6,10).
		 */
		private PathWorkerDelta expandSlice(PathLevelTask task) throws IOException {
			int from = (int) ((long) task.frontier.length * index / workers.length);
			int to = (int) ((long) task.frontier.length * (index + 1) / workers.length);
			long[] delta = new long[Math.max(16, (to - from) * 2)];
			int size = 0;
			boolean allCsr = true;
			for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
				PathStep step = plan.steps[stepIndex];
				int nearPos = step.nearPos(backward);
				int farPos = step.farPos(backward);
				NativeLmdbQuerySource.NativeAdjacency cached = adjacency(stepIndex);
				boolean sweptStep = false;
				// Any step without an adjacency clears allCsr, whether or not the sweep then
				// succeeds.
				if (cached == null) {
					allCsr = false;
					try (PathFrontierSweep sweep = PathFrontierSweep.tryOpen(plan, source, step, backward)) {
						if (sweep != null) {
							long[] swept = sweep.expand(task.frontier, from, to, task.discovered);
							// A null sweep result means the sweep declined, so the cursor path
							// below handles this step.
							if (swept != null) {
								PathPlan.SWEEP_EXPANSIONS.addAndGet(to - from);
								if (delta.length - size < swept.length) {
									delta = Arrays.copyOf(delta,
											expandedCapacity(delta.length, size + swept.length));
								}
								System.arraycopy(swept, 0, delta, size, swept.length);
								size += swept.length;
								sweptStep = true;
							}
						}
					}
				}
				if (sweptStep) {
					continue;
				}
				if (cached != null) {
					PathPlan.ADJACENCY_EXPANSIONS.addAndGet(to - from);
				} else {
					PathPlan.CURSOR_EXPANSIONS.addAndGet(to - from);
				}
				if (cached != null) {
					// When every context is accepted, rows skip the per-row context check.
					boolean withContexts = !plan.acceptsAllContexts();
					NativeLmdbQuerySource.RunView.ContextSpan span =
							new NativeLmdbQuerySource.RunView.ContextSpan();
					// the last 256 buffer slots hold the run handles found for a batch of keys
					int handleOffset = buffer.length - 256;
					for (int k = from; k < to; k += 256) {
						int keys = Math.min(256, to - k);
						cached.findBatch(task.frontier, k, keys, buffer, handleOffset);
						for (int i = 0; i < keys; i++) {
							long run = buffer[handleOffset + i];
							// Handles at or below zero are skipped, with nothing copied for that
							// key.
							if (run <= 0) {
								continue;
							}
							long runSize = cached.size(run);
							// copyRunBatch advances span.end(); a non-positive copy ends the run
							// so the loop cannot spin. A row is kept if the span shares one
							// context or the row's own context passes.
							for (long runOffset = 0; runOffset < runSize; runOffset = span.end()) {
								int batch = (int) Math.min(256, runSize - runOffset);
								int copied = PathPlan.copyRunBatch(
										cached, run, runOffset, batch, buffer, plan, span);
								if (copied <= 0) {
									break;
								}
								for (int row = 0; row < copied; row++) {
									if (!withContexts || span.hasCommonContext()
											|| plan.acceptsContext(buffer[256 + row])) {
										if (size == delta.length) {
											delta = Arrays.copyOf(delta, delta.length * 2);
										}
										delta[size++] = buffer[row];
									}
								}
							}
						}
					}
					continue;
				}
				// Cursor fallback: for each row, position 3 is checked as the context and farPos
				// picks the id to keep.
				for (int index = from; index < to; index++) {
					long near = task.frontier[index];
					try (PatternCursor cursor =
							plan.openStep(source, probe, near, nearPos, step.predicate)) {
						int rows;
						while ((rows = cursor.fill(buffer, 256)) > 0) {
							for (int row = 0; row < rows; row++) {
								int base = row * 4;
								if (!plan.acceptsContext(buffer[base + 3])) {
									continue;
								}
								if (size == delta.length) {
									delta = Arrays.copyOf(delta, delta.length * 2);
								}
								delta[size++] = buffer[base + farPos];
							}
						}
					}
				}
			}
			return finishDelta(delta, size, task.discovered, allCsr);
		}

		/**
		 * Doubles until the required size fits; multiplyExact throws on overflow instead of
		 * wrapping. For example, 16 with 40 required gives 64.
		 */
		private int expandedCapacity(int current, int required) {
			int capacity = current;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			return capacity;
		}

		/**
		 * Sorts unsigned, then compacts in place, keeping the first of each equal value unless it
		 * is already discovered. For example, [5,3,5,9] with 9 discovered becomes [3,5]. An empty
		 * result uses the shared EMPTY_FRONTIER.
		 */
		private PathWorkerDelta finishDelta(long[] delta, int size, PathDiscoveredRuns discovered, boolean csr) {
			long[] sorted = size == delta.length ? delta : Arrays.copyOf(delta, size);
			LmdbNativeChunkPipeline.sortUnsigned(sorted);
			int distinct = 0;
			for (int i = 0; i < size; i++) {
				long value = sorted[i];
				if ((distinct == 0 || sorted[distinct - 1] != value) && !discovered.contains(value)) {
					sorted[distinct++] = value;
				}
			}
			return new PathWorkerDelta(distinct == 0 ? PathCursor.EMPTY_FRONTIER : Arrays.copyOf(sorted, distinct), csr);
		}

		/**
		 * Looked up once per step per worker. The observer label carries the step index so each
		 * step's access is reported separately.
		 */
		private NativeLmdbQuerySource.NativeAdjacency adjacency(int stepIndex) throws IOException {
			if (!adjacencyChecked[stepIndex]) {
				adjacencyChecked[stepIndex] = true;
				PathStep step = plan.steps[stepIndex];
				boolean bySubject = step.nearPos(backward) == 0;
				NativeLmdbQuerySource.AdjacencyAccessObserver observer = runtimePlan == null ? null
						: runtimePlan.adjacencyAccessAt("Path.frontier.worker[step=" + stepIndex + "]");
				adjacencies[stepIndex] = probe.adjacency(step.predicate, bySubject,
						pathAdjacencyObserver(observer, "PATH_FRONTIER_ADJACENCY", stepIndex, bySubject));
			}
			return adjacencies[stepIndex];
		}

		/**
		 * A null observer means no reporting. Otherwise the reason is rewritten to
		 * successReason[step,direction] when the adjacency is used, or
		 * successReason_UNAVAILABLE[step,direction,reason] when it is not.
		 */
		private NativeLmdbQuerySource.AdjacencyAccessObserver pathAdjacencyObserver(
				NativeLmdbQuerySource.AdjacencyAccessObserver observer,
				String successReason,
				int stepIndex,
				boolean bySubject) {
			if (observer == null) {
				return null;
			}
			String direction = bySubject ? "subject-to-object" : "object-to-subject";
			return (used, reason, requestedOrder, subj, pred, obj, context) ->
					observer.access(used, used ? successReason + "[step=" + stepIndex
							+ ",direction=" + direction + "]" : successReason + "_UNAVAILABLE[step="
							+ stepIndex + ",direction=" + direction + ",reason=" + reason + "]",
							requestedOrder, subj, pred, obj, context);
		}
	}
}
