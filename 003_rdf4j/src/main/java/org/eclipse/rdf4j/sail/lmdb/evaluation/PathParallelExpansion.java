/*
 * Splits each level of a path frontier expansion across pooled workers, each with its own parallel
 * source, probe, adjacency cache and scratch buffer. tryOpen reserves pool tasks, opens one source
 * per granted worker, then constructs and starts the expansion, and start blocks until every
 * worker has counted down the ready latch. expand hands one shared PathLevelTask to every worker's
 * one-slot queue, waits on that task's latch, then merges the workers' sorted, distinct deltas
 * into one frontier. Any worker failure lands in terminalFailure, which later expand and close
 * calls rethrow; close sends STOP, joins the futures and releases the reservation.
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

/**
 * Pooled workers for large native path frontiers; each worker owns its own LMDB cursor source and scratch buffers.
 */
@Experimental
final class PathParallelExpansion implements AutoCloseable {
	/**
	 * Sentinel that workers compare by identity; they return as soon as they take it, so its null
	 * frontier and discovered set are never read.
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
	 * Holds the first failure from any worker; recordFailure attaches later failures to it as
	 * suppressed.
	 */
	private final AtomicReference<Throwable> terminalFailure = new AtomicReference<>();
	/**
	 * Read and set only by expand and closeInternal; workers never look at it.
	 */
	private boolean closed;

	private PathParallelExpansion(PathPlan plan, boolean backward, LmdbNativeRuntimePlan.Invocation runtimePlan,
			NativeLmdbQuerySource.ParallelSource[] sources, LmdbNativeParallelPipelines.TaskReservation reservation,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		this.plan = plan;
		this.backward = backward;
		this.runtimePlan = runtimePlan;
		this.reservation = reservation;
		this.workers = new PathWorker[sources.length];
		this.futures = new Future<?>[sources.length];
		// Each worker counts this down exactly once, after its probe opens or else in its finally
		// block, so start cannot hang on a worker that fails while opening.
		this.ready = new CountDownLatch(sources.length);
		for (int i = 0; i < sources.length; i++) {
			workers[i] = new PathWorker(i, sources[i], cancellation);
		}
	}

	/**
	 * Returns null so the caller can fall back when parallelism is disabled, the frontier is under
	 * the minimum, fewer than two workers would run, or no reservation is granted. With the
	 * default minimum of 512 and 8 configured threads, a width of 1000 asks for 8 workers, while a
	 * width of 300 returns null. Math.max keeps the minimum at least 2 whatever the property says.
	 */
	static PathParallelExpansion tryOpen(PathPlan plan, NativeLmdbQuerySource source, boolean backward,
			int frontierWidth, LmdbNativeRuntimePlan.Invocation runtimePlan,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		if (!LmdbNativeParallelPipelines.enabled()) {
			return null;
		}
		int minimum = Math.max(2, Integer.getInteger(
				"rdf4j.lmdb.nativePath.frontier.parallelMin", 512));
		int desiredWorkers = Math.min(frontierWidth, LmdbNativeParallelPipelines.configuredThreads());
		if (frontierWidth < minimum || desiredWorkers < 2) {
			return null;
		}
		LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines.tryReserveTasks(true,
				desiredWorkers);
		if (reservation == null) {
			return null;
		}
		NativeLmdbQuerySource.ParallelSource[] sources = null;
		PathParallelExpansion expansion = null;
		try {
			sources = source.openParallelSources(reservation.grantedWorkers());
			// On a bad source array, whatever was opened is closed and the reservation released; a
			// close failure is thrown, otherwise null sends the caller to the serial path.
			if (!validSources(sources, reservation.grantedWorkers())) {
				Throwable cleanup = closeSources(sources, null);
				reservation.close();
				throwFailure(cleanup);
				return null;
			}
			expansion = new PathParallelExpansion(plan, backward, runtimePlan, sources, reservation, cancellation);
			expansion.start();
			return expansion;
		} catch (IOException | RuntimeException | Error failure) {
			// Once constructed, the expansion owns the sources and the reservation, so
			// closeSilently releases them and the original failure is rethrown; before that they
			// are closed here directly.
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

	/**
	 * Requires exactly the granted number of sources with no null entry.
	 */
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
	 * Keeps closing past failures; the failure passed in stays primary, otherwise the first close
	 * failure becomes primary and later ones are suppressed on it.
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

	private void start() throws IOException {
		int submitted = 0;
		try {
			for (int i = 0; i < workers.length; i++) {
				// Captured on the calling thread before submission so each worker can activate the
				// caller's execution context around its work.
				workers[i].replayContext = NativeExecutionContext.captureWorkerContext();
				futures[i] = LmdbNativeParallelPipelines.pool().submit(workers[i]);
				submitted++;
			}
		} catch (RuntimeException | Error failure) {
			// Workers from the failing index on were never submitted, so their sources are closed
			// here; submitted workers close their own sources in their finally block.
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
		// Keeps awaiting after an interrupt so start never returns while workers are still opening
		// probes; the interrupt flag is restored afterwards.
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
		// A worker whose probe failed to open still counts down ready, so its recorded failure
		// surfaces here.
		throwFailure(terminalFailure.get());
	}

	int workerCount() {
		return workers.length;
	}

	/**
	 * A worker's run only returns on STOP, after a failed slice or on an exception, so a finished
	 * future while a level is pending means that level will not complete normally.
	 */
	private boolean anyWorkerFinished() {
		for (Future<?> future : futures) {
			if (future != null && future.isDone()) {
				return true;
			}
		}
		return false;
	}

	ParallelLevel expand(long[] frontier, PathDiscoveredRuns discovered) throws IOException {
		if (closed) {
			throw new IllegalStateException("Native path frontier workers are closed");
		}
		throwFailure(terminalFailure.get());
		// Every worker gets the same task object and writes only its own slot in results and
		// failures.
		PathLevelTask task = new PathLevelTask(frontier, discovered, workers.length);
		for (PathWorker worker : workers) {
			worker.input.add(task);
		}
		boolean interrupted = false;
		while (task.done.getCount() != 0) {
			try {
				// Waits in 50 ms steps so a worker that has exited is noticed through
				// anyWorkerFinished instead of blocking indefinitely.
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
		// terminalFailure takes precedence; otherwise the first non-null per-slot failure is used.
		Throwable failure = terminalFailure.get();
		for (Throwable workerFailure : task.failures) {
			if (failure == null && workerFailure != null) {
				failure = workerFailure;
			}
		}
		// A latch above zero with no recorded failure means the wait stopped because some worker
		// had already finished.
		if (failure == null && task.done.getCount() != 0) {
			failure = new IOException("native path frontier worker exited before completing its slice");
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
			IOException interruption = new IOException("Interrupted while awaiting native path frontier workers");
			if (failure != null) {
				interruption.addSuppressed(failure);
			}
			throw interruption;
		}
		throwFailure(failure);
		// With no failure and the latch at zero, every slot holds a delta that is sorted, free of
		// duplicates and free of already discovered ids.
		long[][] deltas = new long[task.results.length][];
		boolean allCsr = true;
		for (int i = 0; i < task.results.length; i++) {
			deltas[i] = task.results[i].ids;
			// The level counts as CSR only when every worker served every step from a cached
			// adjacency.
			allCsr &= task.results[i].csr;
		}
		return new ParallelLevel(mergeBalanced(deltas), allCsr);
	}

	/**
	 * Merges in rounds of neighbouring pairs, reusing the runs array. With five runs: [m01, m23,
	 * r4], then [m0123, r4], then one run; an odd last run is carried over unchanged. Zero runs
	 * yield the shared empty frontier.
	 */
	private static long[] mergeBalanced(long[][] runs) {
		if (runs.length == 0) {
			return PathCursor.EMPTY_FRONTIER;
		}
		int count = runs.length;
		while (count > 1) {
			int next = 0;
			for (int i = 0; i < count; i += 2) {
				runs[next++] = i + 1 < count
						? PathDiscoveredRuns.mergeDistinct(runs[i], runs[i + 1])
						: runs[i];
			}
			count = next;
		}
		return runs[0];
	}

	/**
	 * IOException, RuntimeException and Error are rethrown as they are; any other Throwable, such
	 * as an InterruptedException recorded by a worker, is wrapped in an IOException.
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
	 * The compareAndSet lets exactly one failure become primary; losers are added as suppressed,
	 * skipping the primary itself since a throwable cannot suppress itself.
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
	 * Idempotent through closed. reportFailure is false on the tryOpen failure path so the
	 * original exception propagates instead of a close failure.
	 */
	private void closeInternal(boolean reportFailure) {
		if (closed) {
			return;
		}
		// STOP goes only to live workers. A task still queued from an aborted level is discarded
		// first, so offer always finds room.
		closed = true;
		for (int i = 0; i < workers.length; i++) {
			if (futures[i] != null && !futures[i].isDone()) {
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
			// get is retried after an interrupt so every worker is joined before the reservation
			// is released.
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException problem) {
					interrupted = true;
				} catch (ExecutionException problem) {
					// A worker failure found through its future is merged with the others, first
					// one primary.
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
		// Released only after all futures have finished, so reserved tasks are never handed back
		// while workers still run.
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
			// close() declares no checked exception, so a checked failure is wrapped in an
			// unchecked one.
			throw new RuntimeException(failure);
		}
	}

	/**
	 * One instance per level, shared by all workers; the latch starts at the worker count.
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

	/**
	 * csr records whether this worker's slice used a cached adjacency for every step.
	 */
	private static final class PathWorkerDelta {
		final long[] ids;
		final boolean csr;

		PathWorkerDelta(long[] ids, boolean csr) {
			this.ids = ids;
			this.csr = csr;
		}
	}

	/**
	 * Merged result of one level: the new frontier ids and whether every worker used only
	 * adjacencies.
	 */
	static final class ParallelLevel {
		final long[] ids;
		final boolean csr;

		ParallelLevel(long[] ids, boolean csr) {
			this.ids = ids;
			this.csr = csr;
		}
	}

	private final class PathWorker implements Runnable {
		final int index;
		final NativeLmdbQuerySource.ParallelSource source;
		NativeExecutionContext.WorkerContext replayContext;
		private NativeLmdbQuerySource.CursorCancellation cursorCancellation;
		/**
		 * Capacity one: a worker holds at most one pending level or the STOP sentinel.
		 */
		final ArrayBlockingQueue<PathLevelTask> input = new ArrayBlockingQueue<>(1);
		/**
		 * Scratch layout: the cursor path fills up to 256 rows of four longs; the adjacency path
		 * puts far ids at 0..255, contexts at 256..511 and per-key run handles from 768.
		 */
		final long[] buffer = new long[1024];
		NativeLmdbQuerySource.NativeProbe probe;
		/**
		 * Per-step adjacency cache, filled lazily by adjacency(); adjacencyChecked also remembers
		 * steps whose lookup returned null.
		 */
		final NativeLmdbQuerySource.NativeAdjacency[] adjacencies =
				new NativeLmdbQuerySource.NativeAdjacency[plan.steps.length];
		final boolean[] adjacencyChecked = new boolean[plan.steps.length];

		PathWorker(int index, NativeLmdbQuerySource.ParallelSource source,
				NativeLmdbQuerySource.CursorCancellation cancellation) {
			this.index = index;
			this.source = source;
			this.cursorCancellation = cancellation;
		}

		@Override
		public void run() {
			boolean readySignalled = false;
			try {
				try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
					// Each worker derives its own cancellation and probe inside the caller's
					// replayed context.
					cursorCancellation = cursorCancellation.forWorker();
					probe = source.newProbe(cursorCancellation);
				}
				// Counted only after the probe opened; readySignalled stops the finally block from
				// counting a second time.
				ready.countDown();
				readySignalled = true;
				while (true) {
					PathLevelTask task = input.take();
					if (task == STOP) {
						return;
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
						// Counted in finally so a failing slice still releases expand's wait.
						task.done.countDown();
					}
					// A failed slice stops this worker.
					if (failed) {
						return;
					}
				}
			} catch (Throwable failure) {
				recordFailure(failure);
				if (failure instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
			} finally {
				// Drains tasks left in the queue so their latches still reach zero, marking this
				// worker's slot with an IOException; STOP is skipped.
				PathLevelTask pending = input.poll();
				while (pending != null) {
					if (pending != STOP) {
						if (pending.failures[index] == null) {
							pending.failures[index] = new IOException(
									"native path frontier worker exited before running its slice");
						}
						pending.done.countDown();
					}
					pending = input.poll();
				}
				if (!readySignalled) {
					ready.countDown();
				}
				// Adjacencies close first, then the probe, then the source even if the probe close
				// throws; all close failures are chained and recorded.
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

		private PathWorkerDelta expandSlice(PathLevelTask task) throws IOException {
			// Proportional split in long arithmetic avoids int overflow. For 1000 ids over 3
			// workers: [0,333), [333,666), [666,1000); adjacent slices share bounds, so every
			// entry is covered once.
			int from = (int) ((long) task.frontier.length * index / workers.length);
			int to = (int) ((long) task.frontier.length * (index + 1) / workers.length);
			// Starts at twice the slice size, never below 16, and grows by doubling.
			long[] delta = new long[Math.max(16, (to - from) * 2)];
			int size = 0;
			boolean allCsr = true;
			// Every step expands the same slice and appends to one delta, so the result is the
			// union across steps.
			for (int stepIndex = 0; stepIndex < plan.steps.length; stepIndex++) {
				PathStep step = plan.steps[stepIndex];
				int nearPos = step.nearPos(backward);
				int farPos = step.farPos(backward);
				NativeLmdbQuerySource.NativeAdjacency cached = adjacency(stepIndex);
				// Without an adjacency the slice is not CSR; a frontier sweep is tried first, and
				// a null sweep or a null result falls through to the per-node cursor path.
				if (cached == null) {
					allCsr = false;
					try (PathFrontierSweep sweep = PathFrontierSweep.tryOpen(
							plan, source, step, backward, cursorCancellation)) {
						if (sweep != null) {
							long[] swept = sweep.expand(task.frontier, from, to, task.discovered);
							if (swept != null) {
								PathPlan.SWEEP_EXPANSIONS.addAndGet(to - from);
								// Grows by repeated doubling until the swept ids fit.
								if (delta.length - size < swept.length) {
									delta = Arrays.copyOf(delta, expandedCapacity(delta.length, size + swept.length));
								}
								System.arraycopy(swept, 0, delta, size, swept.length);
								size += swept.length;
								continue;
							}
						}
					}
				}
				if (cached != null) {
					PathPlan.ADJACENCY_EXPANSIONS.addAndGet(to - from);
				} else {
					PathPlan.CURSOR_EXPANSIONS.addAndGet(to - from);
				}
				if (cached != null) {
					// Per-row context checks are skipped when the plan accepts all contexts or the
					// whole span shares one common context.
					boolean withContexts = !plan.acceptsAllContexts();
					NativeLmdbQuerySource.RunView.ContextSpan span =
							new NativeLmdbQuerySource.RunView.ContextSpan();
					for (int base = from; base < to; base += 256) {
						int batch = Math.min(256, to - base);
						// Looks up run handles for up to 256 frontier ids at a time, written from
						// offset 768; non-positive handles are skipped.
						cached.findBatch(task.frontier, base, batch, buffer, 768);
						for (int key = 0; key < batch; key++) {
							long run = buffer[768 + key];
							if (run <= 0) {
								continue;
							}
							long count = cached.size(run);
							long cursor = 0;
							while (cursor < count) {
								// Reads each run in chunks of at most 256 rows; the position
								// advances to span.end(), and a non-positive row count stops the
								// run to avoid looping.
								int requested = (int) Math.min(256L, count - cursor);
								int rows = PathPlan.copyRunBatch(
										cached, run, cursor, requested, buffer, plan, span);
								if (rows <= 0) {
									break;
								}
								for (int i = 0; i < rows; i++) {
									if (!withContexts || span.hasCommonContext()
											|| plan.acceptsContext(buffer[256 + i])) {
										if (size == delta.length) {
											delta = Arrays.copyOf(delta, delta.length * 2);
										}
										delta[size++] = buffer[i];
									}
								}
								cursor = span.end();
							}
						}
					}
					continue;
				}
				// Fallback opens one pattern cursor per frontier id; each row is four longs with
				// the context at offset 3 and the far id at farPos.
				for (int frontierIndex = from; frontierIndex < to; frontierIndex++) {
					long near = task.frontier[frontierIndex];
					try (PatternCursor cursor = plan.openStep(source, probe, near, nearPos, step.predicate)) {
						int rows;
						while ((rows = cursor.fill(buffer, 256)) > 0) {
							for (int row = 0; row < rows; row++) {
								int base = row * 4;
								if (plan.acceptsContext(buffer[base + 3])) {
									if (size == delta.length) {
										delta = Arrays.copyOf(delta, delta.length * 2);
									}
									delta[size++] = buffer[base + farPos];
								}
							}
						}
					}
				}
			}
			return finishDelta(delta, size, task.discovered, allCsr);
		}

		/**
		 * Doubles until the required size fits; multiplyExact throws ArithmeticException rather
		 * than wrap. From 16 with 40 required: 32, then 64.
		 */
		private int expandedCapacity(int current, int required) {
			int capacity = current;
			while (capacity < required) {
				capacity = Math.multiplyExact(capacity, 2);
			}
			return capacity;
		}

		/**
		 * Sorts unsigned, then compacts in place, keeping a value only if it differs from the last
		 * kept one and is not already discovered. [5,3,5,9] with 9 discovered sorts to [3,5,5,9]
		 * and yields [3,5].
		 */
		private PathWorkerDelta finishDelta(long[] delta, int size, PathDiscoveredRuns discovered,
				boolean csr) {
			long[] sorted = size == delta.length ? delta : Arrays.copyOf(delta, size);
			LmdbNativeChunkPipeline.sortUnsigned(sorted);
			int distinct = 0;
			for (int i = 0; i < size; i++) {
				long value = sorted[i];
				if ((distinct == 0 || sorted[distinct - 1] != value) && !discovered.contains(value)) {
					sorted[distinct++] = value;
				}
			}
			return new PathWorkerDelta(distinct == 0
					? PathCursor.EMPTY_FRONTIER : Arrays.copyOf(sorted, distinct), csr);
		}

		/**
		 * The lookup runs once per step per worker; a null adjacency is remembered so it is not
		 * retried.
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
		 * Wraps the observer so each access reason is tagged with the step and direction; a null
		 * observer stays null.
		 */
		private NativeLmdbQuerySource.AdjacencyAccessObserver pathAdjacencyObserver(
				NativeLmdbQuerySource.AdjacencyAccessObserver observer, String successReason, int stepIndex,
				boolean bySubject) {
			if (observer == null) {
				return null;
			}
			String direction = bySubject ? "subject-to-object" : "object-to-subject";
			return (used, reason, requestedOrder, subj, pred, obj, context) -> observer.access(
					used,
					used ? successReason + "[step=" + stepIndex + ",direction=" + direction + "]"
							: successReason + "_UNAVAILABLE[step=" + stepIndex + ",direction=" + direction
									+ ",reason=" + reason + "]",
					requestedOrder, subj, pred, obj, context);
		}
	}
}
