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
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;

/**
 * Runs one grouped prefix-run aggregation on several workers. The input is split into contiguous key ranges, each
 * scanned by its own worker; groups cut by a range boundary merge across the cut through their aggregate count.
 *
 * <p>
 * The searched pattern must be expected to return at least {@link #DEFAULT_PARALLEL_MIN_ESTIMATE} rows (system
 * property {@code rdf4j.lmdb.prefixRun.parallelMinEstimate}; {@code <= 0} disables the gate).
 */
@Experimental
final class LmdbNativeParallelPrefixRuns {

	static final String PARALLEL_MIN_ESTIMATE_PROPERTY = "rdf4j.lmdb.prefixRun.parallelMinEstimate";

	/** Default least estimated input rows of the searched pattern for the parallel scan. */
	static final long DEFAULT_PARALLEL_MIN_ESTIMATE = 500_000L;

	/** Target key ranges per worker. */
	static final int RANGES_PER_WORKER = 4;

	/** Number of aggregations evaluated by the parallel scan. */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	/** Resets the parallel-scan counter. */
	static void resetMetrics() {
		PARALLEL_RUNS.set(0);
	}

	private LmdbNativeParallelPrefixRuns() {
	}

	/**
	 * Tries to run the grouped prefix-run aggregation as a parallel scan. Returns {@code null} when ineligible (callers
	 * then run the serial scan); otherwise evaluates the whole aggregation, closing every source it opened, and returns
	 * the result bindings.
	 */
	static List<BindingSet> tryEvaluate(final NativeGroupIteration it, final RowState row) {
		// Without group slots there is no group key for merging across range cuts, so the serial
		// path is used.
		if (it.groupSlots.length == 0) {
			return null;
		}
		if (it.prefixRunFilter != null) {
			// A grouped filter qualifies only when every slot it reads is grouped.
			if (it.prefixDistinctRuns || !(it.arg instanceof FilterPlan fp)) {
				return null;
			}
			// A negative filter mask or any bit outside the group slots means the filter reads an
			// ungrouped slot.
			long groupMask = 0L;
			for (final int slot : it.groupSlots) {
				groupMask |= 1L << slot;
			}
			if (fp.filterMask < 0 || (fp.filterMask & ~groupMask) != 0) {
				return null;
			}
		}
		// Read on every call. A missing or unparsable property gives the default.
		final long minEstimate = Long.getLong(PARALLEL_MIN_ESTIMATE_PROPERTY, DEFAULT_PARALLEL_MIN_ESTIMATE);
		// A NaN or infinite estimate fails the gate unless the gate is disabled.
		if (minEstimate > 0
				&& (!Double.isFinite(it.prefixPattern.staticEstimate) || it.prefixPattern.staticEstimate < minEstimate)) {
			return null;
		}
		final int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		// Bound values are resolved once on the calling thread and shared read-only by every
		// worker.
		final long subj = it.prefixPattern.s.lookup(row.slots);
		final long pred = it.prefixPattern.p.lookup(row.slots);
		final long obj = it.prefixPattern.o.lookup(row.slots);
		final long context = it.prefixPattern.c.lookup(row.slots);
		// Once a worker is reserved the attempt is irrevocable: failures in split probing or work creation
		// propagate as hard failures instead of being mistaken for "ineligible".
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
			// The pool may grant fewer workers than requested; fewer than two is not worth
			// splitting.
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			final int workers = reservation.grantedWorkers();
			// Counting run rows splits on full 4-id quads; otherwise splits use the plan's prefix
			// length.
			final int tupleLength = it.prefixCountRunRows ? 4 : it.prefixRunPlan.prefixLength();
			final long[][] splits = it.source.prefixRunSplitValues(it.prefixRunPlan, subj, pred, obj, context,
					workers * RANGES_PER_WORKER, tupleLength);
			if (splits == null || splits.length == 0) {
				return null;
			}
			final NativeLmdbQuerySource.ParallelSource[] sources = it.source.openParallelSources(workers);
			// If fewer sources are opened than workers, the ones that were opened are closed
			// before falling back to serial.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			try {
				// n split keys bound n+1 ranges, e.g. splits [s0, s1] give (start, s0), [s0, s1),
				// [s1, end). Range 0 has no lower bound and the last range has no upper bound.
				final int ranges = splits.length + 1;
				@SuppressWarnings("unchecked")
				final List<long[]>[] rangeResults = newRangeResultArray(ranges);
				// A shared queue lets faster workers take more ranges. Results are stored by range
				// index, so key order survives any scheduling.
				final ConcurrentLinkedQueue<Integer> queue = new ConcurrentLinkedQueue<>();
				for (int i = 0; i < ranges; i++) {
					queue.add(i);
				}
				final List<Future<?>> futures = new ArrayList<>(workers);
				final AtomicReference<Throwable> failure = new AtomicReference<>();
				for (int w = 0; w < workers; w++) {
					final NativeLmdbQuerySource workerSource = sources[w];
					// Captured on the submitting thread so each worker runs under the caller's
					// execution context.
					final NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
							Integer range;
							// Workers stop taking new ranges once any failure is recorded, but
							// finish the one in hand.
							while (failure.get() == null && (range = queue.poll()) != null) {
								final long[] lo = range == 0 ? null : splits[range - 1];
								final long[] hi = range == splits.length ? null : splits[range];
								rangeResults[range] = collectRange(it, workerSource, subj, pred, obj, context,
										lo, hi, row.runtimePlan);
							}
							return null;
						} catch (final Throwable t) {
							// Records the first failure for siblings and rethrows so the future
							// completes exceptionally.
							failure.compareAndSet(null, t);
							throw t;
						}
					}));
				}
				// Every worker is completed before the finally closes the reader-owning sources: per-range
				// failures must not close a cursor a sibling is still reading.
				final Throwable firstProblem = awaitWorkersBeforeClose(futures, failure);
				if (firstProblem != null) {
					if (firstProblem instanceof Error error) {
						throw error;
					}
					if (firstProblem instanceof RuntimeException unchecked) {
						throw unchecked;
					}
					// Checked causes are wrapped; unchecked ones and errors propagate unchanged.
					throw new QueryEvaluationException(firstProblem);
				}
				RowState filterRow = null;
				if (it.prefixRunFilter != null) {
					// A private row whose group bindings are rolled back after each entry.
					filterRow = new RowState(it.source, it.layout, it.base, it.explainTarget, it.cancellation);
					// When the private row cannot be initialised, no group can pass the filter.
					if (!LmdbNativeAggregateCompiler.initializeRow(filterRow, it.base, it.source, it.layout)) {
						return List.of();
					}
				}
				final List<BindingSet> results = mergeAndMaterialize(it, filterRow, rangeResults);
				// Counted only when the parallel scan produced a result.
				PARALLEL_RUNS.incrementAndGet();
				return results;
			} finally {
				closeAll(sources);
			}
		} catch (final IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<long[]>[] newRangeResultArray(final int ranges) {
		return (List<long[]>[]) new List<?>[ranges];
	}

	/**
	 * Waits for every submitted worker to terminate before any caller closes the reader-owning {@code
	 * ParallelSource}s: a failure in one range flags the shared latch so siblings stop after their current
	 * range, but a sibling may still be inside {@code collectRange} on the same source when the first future
	 * completes. Returns the first problem (interrupt or work failure), or {@code null} when all workers completed
	 * normally.
	 */
	static Throwable awaitWorkersBeforeClose(final List<Future<?>> futures, final AtomicReference<Throwable> failure) {
		Throwable firstProblem = null;
		boolean interrupted = false;
		for (final Future<?> future : futures) {
			// Retries get() after an interrupt so no worker is still running when sources are
			// closed.
			while (true) {
				try {
					future.get();
					break;
				} catch (final InterruptedException e) {
					interrupted = true;
					// Publishing the interrupt makes workers stop after their current range.
					failure.compareAndSet(null, e);
					if (firstProblem == null) {
						firstProblem = e;
					}
				} catch (final ExecutionException e) {
					if (firstProblem == null) {
						// The worker's own throwable is reported, not the ExecutionException
						// wrapper.
						firstProblem = e.getCause() != null ? e.getCause() : e;
					}
					break;
				} catch (final RuntimeException | Error e) {
					if (firstProblem == null) {
						firstProblem = e;
					}
					break;
				}
			}
		}
		// The interrupt flag is restored only after every worker has ended.
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		if (firstProblem == null) {
			// Fall back to the failure recorded by a worker.
			firstProblem = failure.get();
		}
		return firstProblem;
	}

	/**
	 * Scans one key range and returns the range's (group, count) entries in key order, merging adjacent rows of the
	 * same group.
	 */
	private static List<long[]> collectRange(final NativeGroupIteration it, final NativeLmdbQuerySource workerSource,
			final long subj, final long pred, final long obj, final long context, final long[] lo,
			final long[] hi, final LmdbNativeRuntimePlan.Invocation runtimePlan) throws IOException {
		// Each entry holds the group ids followed by one count, e.g. two group fields give {g0,
		// g1, count}.
		final int groupFieldCount = it.groupSlots.length;
		final int[] groupPositions = new int[groupFieldCount];
		for (int i = 0; i < groupFieldCount; i++) {
			groupPositions[i] = it.prefixPattern.quadPositionOfSlot(it.groupSlots[i]);
		}
		final ArrayList<long[]> entries = new ArrayList<>();
		final NativeLmdbQuerySource.AdjacencyAccessObserver observer = runtimePlan == null
				? null
				: runtimePlan.adjacencyAccessAt(LmdbNativeExplain.describe(it.prefixPattern, it.layout));
		try (LmdbPrefixRunCursor cursor = workerSource.prefixRuns(it.prefixRunPlan, subj, pred, obj, context,
				it.prefixCountRunRows, observer)) {
			if (cursor == null) {
				throw new QueryEvaluationException("parallel prefix-run worker could not open its cursor");
			}
			// A false seek means no key at or after lo, so the range is empty.
			if (lo != null && !cursor.seekTo(lo)) {
				return entries;
			}
			if (hi != null) {
				// hi is exclusive; the next range starts at it.
				cursor.stopBefore(hi);
			}
			long[] last = null;
			while (cursor.next()) {
				final long[] quad = cursor.quad();
				// In run-row mode each cursor row stands for several rows, so its run count is
				// added instead of 1.
				final long increment = it.prefixCountRunRows ? cursor.runRowCount() : 1L;
				if (last != null && sameGroupQuad(last, quad, groupPositions)) {
					last[groupFieldCount] += increment;
					continue;
				}
				final long[] entry = new long[groupFieldCount + 1];
				for (int i = 0; i < groupFieldCount; i++) {
					entry[i] = quad[groupPositions[i]];
				}
				entry[groupFieldCount] = increment;
				entries.add(entry);
				last = entry;
			}
		}
		return entries;
	}

	/**
	 * Merges the range results in range order, joining a group cut across ranges, and materialises the groups that
	 * pass the minimum run count and the grouped filter.
	 */
	private static List<BindingSet> mergeAndMaterialize(final NativeGroupIteration it,
			final RowState filterRow, final List<long[]>[] rangeResults) {
		final ArrayList<BindingSet> results = new ArrayList<>();
		long[] pendingEntry = null;
		for (final List<long[]> range : rangeResults) {
			// A range never filled contributes nothing.
			if (range == null) {
				continue;
			}
			for (final long[] entry : range) {
				// Only the last entry of one range can continue into the first entry of the next,
				// because ranges are merged in key order.
				if (pendingEntry != null && sameGroup(pendingEntry, entry)) {
					pendingEntry[pendingEntry.length - 1] += entry[entry.length - 1];
					continue;
				}
				// The minimum run count and filter are applied only after the group is fully
				// merged, so they see the combined count across cuts.
				if (pendingEntry != null && emit(it, pendingEntry) && acceptGroup(it, filterRow, pendingEntry)) {
					results.add(materialize(it, pendingEntry));
				}
				pendingEntry = entry;
			}
		}
		if (pendingEntry != null && emit(it, pendingEntry) && acceptGroup(it, filterRow, pendingEntry)) {
			results.add(materialize(it, pendingEntry));
		}
		return results;
	}

	private static boolean emit(final NativeGroupIteration it, final long[] entry) {
		// The minimum run count applies only in run-row counting mode.
		return !it.prefixCountRunRows || entry[entry.length - 1] >= it.prefixMinRunCount;
	}

	/**
	 * Evaluates the grouped filter with the group's values bound, rolling the bindings back afterwards.
	 */
	private static boolean acceptGroup(
			final NativeGroupIteration it,
			final RowState filterRow,
			final long[] entry) {
		if (it.prefixRunFilter == null) {
			return true;
		}
		// One row is reused for every group; rollback restores it even when bind fails or the
		// filter throws.
		final int mark = filterRow.mark();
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

	private static boolean sameGroup(final long[] left, final long[] right) {
		return Arrays.equals(left, 0, left.length - 1, right, 0, right.length - 1);
	}

	private static boolean sameGroupQuad(final long[] entry, final long[] quad, final int[] groupPositions) {
		for (int i = 0; i < groupPositions.length; i++) {
			if (entry[i] != quad[groupPositions[i]]) {
				return false;
			}
		}
		return true;
	}

	private static BindingSet materialize(final NativeGroupIteration it, final long[] entry) {
		final QueryBindingSet result = new QueryBindingSet(it.groupSlots.length + it.aggregates.length);
		for (int i = 0; i < it.groupSlots.length; i++) {
			final long id = entry[i];
			// ids -1 and 0 carry no value to bind
			if (id == -1L || id == 0L) {
				continue;
			}
			result.addBinding(it.slotNames[it.groupSlots[i]],
					it.source.lazyValue(id, it.layout.positionMask(it.groupSlots[i])));
		}
		// Counts are bound only in run-row mode or for a single distinct aggregate; other
		// aggregates stay unbound.
		if (it.prefixCountRunRows || (it.prefixDistinctRuns && it.aggregates.length == 1)) {
			for (final AggregateSpec aggregate : it.aggregates) {
				result.addBinding(aggregate.name,
						SimpleValueFactory.getInstance()
								.createLiteral(BigInteger.valueOf(entry[entry.length - 1])));
			}
		}
		return result;
	}

	private static void closeAll(final NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		// Every source is closed even if earlier closes fail. The first failure is thrown and
		// later ones are suppressed.
		Throwable failure = null;
		for (final NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
			try {
				source.close();
			} catch (final RuntimeException | Error problem) {
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
		}
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			// The cast holds because only RuntimeException and Error are caught.
			throw (RuntimeException) failure;
		}
	}
}
