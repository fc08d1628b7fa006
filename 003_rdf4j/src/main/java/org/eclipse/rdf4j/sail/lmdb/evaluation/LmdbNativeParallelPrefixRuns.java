package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;

/**
 * Parallel variant of the native group-by's {@code PrefixRun} access: splits a <em>large</em> prefix scan across
 * worker transactions.
 *
 * <p>The pattern's scan range is split into key-prefix sub-ranges
 * ({@link NativeLmdbQuerySource#prefixRunSplitValues}); each sub-range's group runs are collected by a worker holding
 * its own source ({@link NativeLmdbQuerySource#openParallelSources}) into an ordered list of in-key-order runs, and the
 * per-sub-range lists are merged in key order. A group whose rows straddle two sub-ranges is merged (count summed) in
 * {@link #mergeAndMaterialize}.
 *
 * <p>Engages only when there are group keys, any {@code prefixRunFilter} sits on a {@link FilterPlan} input and binds
 * only group slots (and the access is not a distinct-run one), the pattern's static estimate reaches the floor set by
 * {@link #PARALLEL_MIN_ESTIMATE_PROPERTY}, at least two threads are configured and reserved, the split probe yields
 * boundaries, and every reserved worker gets its own source. Otherwise it returns {@code null} and the caller follows
 * the serial prefix-run path.
 *
 * <p>For prefix-run counts the {@code minRunCount} threshold is applied to each merged run, so runs straddling a
 * sub-range boundary are summed before they are checked.
 */
@Experimental
final class LmdbNativeParallelPrefixRuns {

	/** System property: positive long enabling the path once the pattern's static cardinality reaches the floor. */
	static final String PARALLEL_MIN_ESTIMATE_PROPERTY = "rdf4j.lmdb.prefixRun.parallelMinEstimate";
	/** Default floor for the pattern's static estimate. */
	static final long DEFAULT_PARALLEL_MIN_ESTIMATE = 500_000L;
	/** Desired key-range partitions per worker. */
	static final int RANGES_PER_WORKER = 4;

	/** How many times the parallel path completed. Test/observability hook. */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	static void resetMetrics() {
		PARALLEL_RUNS.set(0L);
	}

	private LmdbNativeParallelPrefixRuns() {
	}

	/**
	 * Collects one prefix-run aggregate wave in parallel across worker transactions.
	 *
	 * @return the materialized groups, or {@code null} when the scan is not parallel-eligible (the caller then falls
	 *         back to the serial prefix-run path)
	 */
	static List<BindingSet> tryEvaluate(NativeGroupIteration it, RowState row) {
		if (it.groupSlots.length == 0) {
			return null;
		}
		if (it.prefixRunFilter != null) {
			if (it.prefixDistinctRuns || !(it.arg instanceof FilterPlan)) {
				return null;
			}
			FilterPlan filterPlan = (FilterPlan) it.arg;
			long groupBits = 0L;
			for (int slot : it.groupSlots) {
				groupBits |= 1L << slot;
			}
			// The filter is later evaluated with only the group slots bound, so it must read no
			// other slot. A negative mask or any bit outside the group slots leaves the serial
			// path to handle it.
			if (filterPlan.filterMask < 0L || (filterPlan.filterMask & ~groupBits) != 0L) {
				return null;
			}
		}
		long threshold = Long.getLong(PARALLEL_MIN_ESTIMATE_PROPERTY, DEFAULT_PARALLEL_MIN_ESTIMATE);
		// A floor of zero or below skips the estimate check. A NaN or infinite estimate never
		// qualifies.
		if (threshold > 0L && (!Double.isFinite(it.prefixPattern.staticEstimate)
				|| it.prefixPattern.staticEstimate < threshold)) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		long subj = it.prefixPattern.s.lookup(row.slots);
		long pred = it.prefixPattern.p.lookup(row.slots);
		long obj = it.prefixPattern.o.lookup(row.slots);
		long context = it.prefixPattern.c.lookup(row.slots);

		// The reserved worker slots are released when this block exits, including on the early
		// returns.
		try (var reservation = LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			// probe boundary tuples just deep enough to contain every grouped run; count runs use the full quad
			int tupleLength = it.prefixCountRunRows ? 4 : it.prefixRunPlan.prefixLength();
			long[][] splits = it.source.prefixRunSplitValues(it.prefixRunPlan, subj, pred, obj, context,
					workers * RANGES_PER_WORKER, tupleLength);
			if (splits == null || splits.length == 0) {
				return null; // no multi-way split available
			}
			NativeLmdbQuerySource.ParallelSource[] sources = it.source.openParallelSources(workers);
			// Any sources that did open are closed before falling back, so none stay held.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null; // not every reserved worker got its own source
			}
			try {
				int ranges = splits.length + 1;
				List<long[]>[] rangeResults = newRangeResultArray(ranges);
				ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				List<Future<?>> futures = new ArrayList<>(workers);
				AtomicReference<Throwable> failure = new AtomicReference<>();
				var cursorOwner = row.cursorCancellation();
				for (int w = 0; w < workers; w++) {
					NativeLmdbQuerySource workerSource = sources[w];
					// The context is captured on the submitting thread and activated inside each
					// worker for the worker's lifetime.
					var replayContext = NativeExecutionContext.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						try (var replayScope = replayContext.activate()) {
							var cancellation = cursorOwner.forWorker();
							Integer range;
							// Once any worker records a failure, the others take no further
							// ranges. A range already being collected still runs to its end.
							while (failure.get() == null && (range = queue.poll()) != null) {
								// With n split tuples there are n + 1 ranges. Range 0 has no lower
								// bound, and the last range has no upper bound. Range i starts at
								// splits[i-1] and stops before splits[i].
								long[] lo = range == 0 ? null : splits[range - 1];
								long[] hi = range == splits.length ? null : splits[range];
								rangeResults[range] = collectRange(it, workerSource, subj, pred, obj, context, lo, hi,
										row.runtimePlan, cancellation);
							}
							return null;
						} catch (Throwable t) {
							failure.compareAndSet(null, t);
							// Rethrowing completes the future exceptionally, so
							// awaitWorkersBeforeClose sees the cause through ExecutionException.
							throw t;
						}
					}));
				}
				// Wait for every worker, even after an early failure, before the sources are closed.
				Throwable firstProblem = awaitWorkersBeforeClose(futures, failure);
				if (firstProblem != null) {
					if (firstProblem instanceof Error) {
						throw (Error) firstProblem;
					}
					if (firstProblem instanceof RuntimeException) {
						throw (RuntimeException) firstProblem;
					}
					throw new QueryEvaluationException(firstProblem);
				}
				RowState filterRow = null;
				if (it.prefixRunFilter != null) {
					filterRow = new RowState(it.source, it.layout, it.base, it.explainTarget,
							it.cancellation);
					if (!LmdbNativeAggregateCompiler.initializeRow(filterRow, it.base,
							it.source, it.layout)) {
						// The result is empty when the filter row cannot be initialized, and the
						// serial path is not tried.
						return List.of();
					}
				}
				List<BindingSet> results = mergeAndMaterialize(it, filterRow, rangeResults);
				// The metric counts only successful parallel evaluations.
				PARALLEL_RUNS.incrementAndGet();
				return results;
			} finally {
				closeAll(sources);
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<long[]>[] newRangeResultArray(int ranges) {
		return new List[ranges];
	}

	/**
	 * Join every already-submitted worker and return the first failure cause.
	 *
	 * <p>The failure holder is used as the stop signal for sibling workers, but a worker can still be running after a
	 * peer has set it, so every future is waited for. Interruptions of this wait are recorded as a failure and the
	 * waiting continues; the thread's interrupt flag is restored only after every task has terminated.</p>
	 */
	static Throwable awaitWorkersBeforeClose(List<Future<?>> futures,
			AtomicReference<Throwable> failure) {
		Throwable firstProblem = null;
		boolean interrupted = false;
		for (Future<?> future : futures) {
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException interruption) {
					interrupted = true;
					// Recording the interruption stops the workers from polling for more ranges.
					// The loop then calls get again, so the sources are never closed while a
					// worker is still reading them.
					failure.compareAndSet(null, interruption);
					if (firstProblem == null) {
						firstProblem = interruption;
					}
				} catch (ExecutionException problem) {
					if (firstProblem == null) {
						firstProblem = problem.getCause() != null ? problem.getCause() : problem;
					}
					break;
				} catch (RuntimeException | Error problem) {
					if (firstProblem == null) {
						firstProblem = problem;
					}
					break;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (firstProblem == null) {
			// If no future reported a problem, any failure a worker recorded is still returned.
			firstProblem = failure.get();
		}
		return firstProblem;
	}

	/**
	 * Collect one split range into an ordered list of in-key-order group runs {@code [g0,..,g(G-1), partial]}.
	 * Prefix-run counts add each run's row count to the partial; otherwise each run adds one.
	 */
	private static List<long[]> collectRange(NativeGroupIteration it, NativeLmdbQuerySource workerSource, long subj,
			long pred, long obj, long context, long[] lo, long[] hi,
			LmdbNativeRuntimePlan.Invocation runtimePlan,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		int g = it.groupSlots.length;
		int[] groupPositions = new int[g];
		for (int i = 0; i < g; i++) {
			groupPositions[i] = it.prefixPattern.quadPositionOfSlot(it.groupSlots[i]);
		}
		ArrayList<long[]> entries = new ArrayList<>();
		long[] last = null;
		var observer = runtimePlan == null ? null
				: runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(it.prefixPattern, it.layout));
		try (LmdbPrefixRunCursor cursor = workerSource.prefixRuns(it.prefixRunPlan, subj, pred, obj, context,
				it.prefixCountRunRows, observer, cancellation)) {
			if (cursor == null) {
				// Never report an empty sub-range when the worker's cursor cannot open.
				throw new QueryEvaluationException("parallel prefix-run worker could not open its cursor");
			}
			// If the seek finds no position at or after lo, this range contributes no runs.
			if (lo != null && !cursor.seekTo(lo)) {
				return entries;
			}
			if (hi != null) {
				cursor.stopBefore(hi);
			}
			while (cursor.next()) {
				long[] quad = cursor.quad();
				// For count runs the partial sums the rows per group. Otherwise it counts the runs
				// per group.
				long increment = it.prefixCountRunRows ? cursor.runRowCount() : 1L;
				// The cursor yields runs in key order, so rows of one group are consecutive within
				// a range and can be folded into the last entry.
				if (last != null && sameGroupQuad(last, quad, groupPositions)) {
					last[g] += increment;
				} else {
					long[] entry = new long[g + 1];
					for (int i = 0; i < g; i++) {
						entry[i] = quad[groupPositions[i]];
					}
					entry[g] = increment;
					entries.add(entry);
					last = entry;
				}
			}
		}
		return entries;
	}

	/**
	 * Merge the per-sub-range runs in key order and materialize the surviving groups. A group may straddle a sub-range
	 * boundary, so a pending group is only emitted once the next, different group is seen. Emitted counts are checked
	 * against {@code minRunCount} after merging.
	 */
	private static List<BindingSet> mergeAndMaterialize(NativeGroupIteration it,
			RowState filterRow, List<long[]>[] rangeResults) {
		ArrayList<BindingSet> results = new ArrayList<>();
		long[] pending = null;
		for (List<long[]> range : rangeResults) {
			// A slot stays null only when no worker took that range. That happens only after a
			// failure, which is thrown before merging.
			if (range == null) {
				continue;
			}
			for (long[] entry : range) {
				if (pending == null || !sameGroup(pending, entry)) {
					// minRunCount and the filter run only on the merged total. A straddling group
					// of 7 + 3 passes a minimum of 10, although neither half would.
					if (pending != null && emit(it, pending) && acceptGroup(it, filterRow, pending)) {
						results.add(materialize(it, pending));
					}
					pending = entry;
				} else {
					// Ranges are visited in index order and each list is in key order, so a group
					// split across a boundary shows up as adjacent equal entries. Example:
					// partials 7 and 3 become one group with 10.
					pending[pending.length - 1] += entry[entry.length - 1]; // merge a boundary-straddling group
				}
			}
		}
		if (pending != null && emit(it, pending) && acceptGroup(it, filterRow, pending)) {
			results.add(materialize(it, pending));
		}
		return results;
	}

	private static boolean emit(NativeGroupIteration it, long[] entry) {
		// The minimum run count applies only to count runs. Every other group is emitted.
		return !it.prefixCountRunRows || entry[entry.length - 1] >= it.prefixMinRunCount;
	}

	private static boolean acceptGroup(NativeGroupIteration it, RowState filterRow, long[] entry) {
		if (it.prefixRunFilter == null) {
			return true;
		}
		// Bindings made for one group are rolled back, so they never leak into the check of the
		// next group.
		int mark = filterRow.mark();
		try {
			for (int i = 0; i < it.groupSlots.length; i++) {
				if (!filterRow.bind(it.groupSlots[i], entry[i])) {
					return false;
				}
			}
			return it.prefixRunFilter.accept(filterRow);
		} finally {
			filterRow.rollback(mark);
		}
	}

	/** True when two group-id vectors ({@code [g0,..,g(G-1), partial]}) are the same group. */
	private static boolean sameGroup(long[] a, long[] b) {
		// The trailing partial is excluded, so only the group ids are compared.
		return Arrays.equals(a, 0, a.length - 1, b, 0, b.length - 1);
	}

	private static boolean sameGroupQuad(long[] entry, long[] quad, int[] groupPositions) {
		for (int i = 0; i < groupPositions.length; i++) {
			if (entry[i] != quad[groupPositions[i]]) {
				return false;
			}
		}
		return true;
	}

	private static BindingSet materialize(NativeGroupIteration it, long[] entry) {
		QueryBindingSet result = new QueryBindingSet(it.groupSlots.length + it.aggregates.length);
		for (int i = 0; i < it.groupSlots.length; i++) {
			long id = entry[i];
			// ids -1 and 0 carry no value and stay unbound
			if (id == -1L || id == 0L) {
				continue;
			}
			result.addBinding(it.slotNames[it.groupSlots[i]],
					it.source.lazyValue(id, it.layout.positionMask(it.groupSlots[i])));
		}
		// The aggregate value is the merged partial: the row count for count runs, or the number
		// of distinct runs.
		if (it.prefixCountRunRows
				|| (it.prefixDistinctRuns && it.aggregates.length == 1)) {
			for (AggregateSpec aggregate : it.aggregates) {
				result.addBinding(aggregate.name, SimpleValueFactory.getInstance()
						.createLiteral(BigInteger.valueOf(entry[entry.length - 1])));
			}
		}
		return result;
	}

	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
			try {
				source.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}
}
