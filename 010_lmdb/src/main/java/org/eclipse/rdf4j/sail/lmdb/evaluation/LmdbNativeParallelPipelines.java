/*
 * Decides whether a multi-way join over LMDB can run across a shared thread pool, and runs it
 * there when it can. propose runs a chain of eligibility checks, then either plans root-range
 * partitions or falls back to morsel mode, where the consumer thread scans the root and feeds
 * workers. It quotes a task reservation against a process-wide budget and wraps opening in a
 * proposal. open admits the reservation, opens one source per worker (plus one for the producer in
 * morsel mode) and starts a ParallelRowCursor. Each pool task forks its own plan, pushes row
 * batches onto a bounded output queue and ends with an end page. next() on the consumer thread
 * drains those pages, and close waits for every task before releasing the budget.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreConnection;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parallel execution of a supported MultiJoin, split either by planned root-range partitions or by root-binding
 * morsels.
 *
 * <p>
 * Workers own separate parallel sources and forked worker plans. In morsel mode a single producer on the consumer
 * thread advances the root scan and feeds the workers; in partition mode the workers claim planned partitions.
 */
@Experimental
final class LmdbNativeParallelPipelines {
	private static final Logger logger = LoggerFactory.getLogger(LmdbNativeParallelPipelines.class);
	/**
	 * Row capacity of each NativeBatch a worker fills before handing it to the output queue.
	 */
	static final int OUTPUT_ROWS = 256;
	/**
	 * Fixed size of the shared pool: core threads, maximum threads and work-queue capacity.
	 * configuredMaxTasks clamps the task budget to this value, so tasks counted against the budget
	 * never outnumber the pool threads.
	 */
	static final int MAX_POOL_TASKS = 65;

	/**
	 * Process-wide diagnostics. PARALLEL_ROW_RUNS counts started cursors, OUTPUT_BATCHES counts
	 * non-end pages emitted, CANCELLED_RUNS counts cursors shut down before exhaustion without any
	 * failure, and WORKER_FAILURES is bumped at most once per cursor.
	 */
	static final AtomicLong PARALLEL_ROW_RUNS = new AtomicLong();
	static final AtomicLong OUTPUT_BATCHES = new AtomicLong();
	static final AtomicLong CANCELLED_RUNS = new AtomicLong();
	static final AtomicLong WORKER_FAILURES = new AtomicLong();
	/**
	 * Reason of the most recent decline, set by reject and cleared by a successful open.
	 */
	static final AtomicReference<String> LAST_REJECTION = new AtomicReference<>();
	/**
	 * RANGE_PARTITION_RUNS and RANGE_PARTITIONS_PLANNED are bumped in open only when the run is
	 * range partitioned.
	 */
	static final AtomicLong RANGE_PARTITION_RUNS = new AtomicLong();
	static final AtomicLong RANGE_PARTITIONS_PLANNED = new AtomicLong();
	static final AtomicLong RANGE_PARTITIONS_EMPTY = new AtomicLong();
	static final AtomicLong RANGE_SPLIT_PLANNING_NANOS = new AtomicLong();
	/**
	 * Why range partitioning was last skipped; cleared when a partitioned run opens, and never
	 * written during a strategy preview.
	 */
	static final AtomicReference<String> LAST_RANGE_REJECTION = new AtomicReference<>();
	/** Estimated root rows per range partition. */
	static final long MIN_PARTITION_ROWS = 4096;

	/**
	 * Read by minimumWorkEstimate on every call. Values that do not parse, or that are negative,
	 * NaN or infinite, fall back to the default.
	 */
	static final String MIN_WORK_ESTIMATE_PROPERTY = "rdf4j.lmdb.parallel.minWorkEstimate";
	/**
	 * Default row-work floor below which a region never opens in parallel.
	 */
	static final double DEFAULT_MIN_WORK_ESTIMATE = 2048.0;

	/**
	 * Counter used only to number pool thread names.
	 */
	private static final AtomicInteger THREAD_IDS = new AtomicInteger();
	/**
	 * Sum of tasks held by admitted reservations across all cursors. tryReserveTasks and admit add
	 * to it by compare-and-set, close subtracts from it, and quoteTasks only reads it.
	 */
	private static final AtomicInteger RESERVED_TASKS = new AtomicInteger();
	/**
	 * Created lazily under the class lock. The field is volatile so a thread that sees it non-null
	 * also sees a fully configured executor.
	 */
	private static volatile ExecutorService pool;

	private LmdbNativeParallelPipelines() {
	}

	/**
	 * Double-checked lazy creation: the unlocked read serves the common case, and the second read
	 * under the lock keeps two racing callers from building two pools.
	 */
	static ExecutorService pool() {
		ExecutorService current = pool;
		if (current == null) {
			synchronized (LmdbNativeParallelPipelines.class) {
				current = pool;
				if (current == null) {
					// Core and maximum sizes are equal, so the pool never grows past 65 threads.
					// The queue also holds 65, which bounds how many submitted tasks can wait.
					ThreadPoolExecutor boundedPool = new ThreadPoolExecutor(MAX_POOL_TASKS, MAX_POOL_TASKS,
							60L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_POOL_TASKS), runnable -> {
								Thread thread = new Thread(runnable,
										"lmdb-native-parallel-" + THREAD_IDS.incrementAndGet());
								// Daemon threads, together with the core-thread timeout below,
								// keep an idle pool from holding the JVM open.
								thread.setDaemon(true);
								return thread;
							});
					boundedPool.allowCoreThreadTimeOut(true);
					current = boundedPool;
					// Published only after allowCoreThreadTimeOut has been applied, so readers of
					// the volatile never see a pool whose threads would live forever.
					pool = boundedPool;
				}
			}
		}
		return current;
	}

	/**
	 * Worker count per query. It comes from rdf4j.lmdb.parallel.threads, otherwise processors
	 * minus one with a floor of 1, and is clamped to 0..64. For example, 8 processors give 7, a
	 * property of 100 gives 64, and -3 gives 0, which propose rejects as single-thread.
	 */
	static int configuredThreads() {
		int defaultThreads = Math.max(1, Runtime.getRuntime().availableProcessors() - 1);
		Integer configured = Integer.getInteger("rdf4j.lmdb.parallel.threads");
		int threads = configured != null ? configured : defaultThreads;
		return Math.max(0, Math.min(threads, 64));
	}

	/**
	 * Budget shared by all concurrent cursors. It comes from rdf4j.lmdb.parallel.maxTasks,
	 * otherwise processors plus one, and is clamped to 1..65. With 8 processors and no property
	 * the budget is 9.
	 */
	static int configuredMaxTasks() {
		Integer configured = Integer.getInteger("rdf4j.lmdb.parallel.maxTasks");
		int maxTasks = configured != null ? configured : Runtime.getRuntime().availableProcessors() + 1;
		return Math.max(1, Math.min(maxTasks, MAX_POOL_TASKS));
	}

	/**
	 * Describes the executed topology: the worker count, plus the planned partition count when range partitioned.
	 */
	static String parallelStrategyLabel(String path, int taskWideWorkers, int plannedPartitionCount) {
		return plannedPartitionCount > 0
				? path + "(workers=" + taskWideWorkers + ",rangePartitioned=" + plannedPartitionCount + ")"
				: path + "(workers=" + taskWideWorkers + ")";
	}

	/**
	 * Reserves tasks immediately, as an admitted reservation, taking as many of desiredWorkers as
	 * the budget still has. Morsel mode needs at least two workers and partition mode at least
	 * one; returns null when fewer are free. Example: budget 9, 6 already reserved, desired 7
	 * gives min(7, 3) = 3 tasks.
	 */
	static TaskReservation tryReserveTasks(boolean morselMode, int desiredWorkers) {
		int minimumWorkers = morselMode ? 2 : 1;
		if (desiredWorkers < minimumWorkers) {
			return null;
		}
		int maxTasks = configuredMaxTasks();
		while (true) {
			int reserved = RESERVED_TASKS.get();
			int grantedWorkers = Math.min(desiredWorkers, maxTasks - reserved);
			// A grant that is too small ends the attempt. A lost compare-and-set means another
			// thread changed the count, so the loop recomputes the grant from the fresh value.
			if (grantedWorkers < minimumWorkers || !RESERVED_TASKS.compareAndSet(reserved, reserved + grantedWorkers)) {
				if (grantedWorkers < minimumWorkers) {
					return null;
				}
				continue;
			}
			return new TaskReservation(grantedWorkers);
		}
	}

	/**
	 * Computes the same grant as tryReserveTasks but leaves RESERVED_TASKS untouched. The quote
	 * holds no budget until admit re-checks and claims it, so a proposal that is never opened
	 * costs nothing.
	 */
	static TaskReservation quoteTasks(boolean morselMode, int desiredWorkers) {
		int minimum = morselMode ? 2 : 1;
		int granted = Math.min(desiredWorkers, configuredMaxTasks() - RESERVED_TASKS.get());
		return granted < minimum ? null : new TaskReservation(granted, false);
	}

	/**
	 * {@code rdf4j.lmdb.parallel.enabled} (default {@code true}) — master switch for the native parallel pipeline,
	 * covering both the partitioned leftmost-range path and the morsel exchange.
	 */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.parallel.enabled", "true"));
	}

	/**
	 * Partitioned leftmost-range split. {@code rdf4j.lmdb.parallel.rangePartition.enabled} (default {@code true}):
	 * set {@code false} to always use the morsel exchange.
	 */
	static boolean rangePartitionEnabled() {
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.parallel.rangePartition.enabled", "true"));
	}

	/** Partitions planned per worker (default 4, clamped to 1..16). */
	static int rangePartitionFactor() {
		Integer configured = Integer.getInteger("rdf4j.lmdb.parallel.rangePartition.factor");
		return Math.max(1, Math.min(configured != null ? configured : 4, 16));
	}

	/**
	 * Preview runs leave the last recorded reason untouched.
	 */
	static void rejectRangePartitioning(String reason) {
		if (!LmdbNativeStrategyPreview.active()) {
			LAST_RANGE_REJECTION.set(reason);
		}
	}

	/**
	 * Selects the root-partition target from worker capacity, the configured factor and the root estimate. The result
	 * is the number of ranges to plan, not the number of workers: at least two, at most 64, and no more than one per
	 * {@link #MIN_PARTITION_ROWS} estimated root rows.
	 */
	static int rangePartitionTarget(int configuredThreads, double expectedRootRows) {
		// Example: 7 threads, factor 4 and 100000 estimated root rows. byEstimate is 100000 / 4096
		// = 24, the thread cap is min(64, 28) = 28, so 24 ranges are planned. With 1000 estimated
		// rows byEstimate rises to its floor of 2, giving 2.
		long byEstimate = Math.max(2, (long) (expectedRootRows / MIN_PARTITION_ROWS));
		return (int) Math.min(Math.min(64L, (long) configuredThreads * rangePartitionFactor()),
				byEstimate);
	}

	/**
	 * Proposes and immediately opens the parallel pipeline, releasing the proposal afterwards. Returns {@code null}
	 * when the pipeline is not applicable.
	 */
	static RowCursor tryOpen(NativeRowsStep step, RowState consumerRow) throws IOException {
		// The proposal is closed in every outcome: whether open returns a cursor, returns null or
		// throws.
		LmdbNativeStrategyProposal<RowCursor> proposal = propose(step, consumerRow);
		if (proposal == null) {
			return null;
		}
		try {
			return proposal.open();
		} finally {
			proposal.close();
		}
	}

	/** Builds a parallel proposal with a quoted task reservation, or returns {@code null} when rejected. */
	static LmdbNativeStrategyProposal<RowCursor> propose(NativeRowsStep step, RowState consumerRow)
			throws IOException {
		// Each rejection records its reason in LAST_REJECTION and the attempt metrics, and returns
		// null so the caller keeps the join inline.
		if (!enabled()) {
			return reject(step, "disabled");
		}
		if (LmdbNativeAdaptiveFilterPlacement.isShortFiniteSlice(step.offset, step.limit)) {
			// Short finite slices stay inline.
			return reject(step, "short-slice");
		}
		if (!(step.arg instanceof MultiJoinPlan)) {
			return reject(step, "not-multi-join");
		}
		MultiJoinPlan plan = (MultiJoinPlan) step.arg;
		// A parallel split needs a root to divide plus at least one child to join against it.
		if (plan.children.length < 2) {
			return reject(step, "short-join");
		}
		for (SlotPlan child : plan.children) {
			if (!parallelChildSupported(child)) {
				return reject(step, "non-pattern-child");
			}
		}
		// Run only after every child passed the type check above, because hasRuntimeBoundSlot
		// inspects only the known child shapes.
		for (SlotPlan child : plan.children) {
			if (hasRuntimeBoundSlot(child, consumerRow)) {
				// A row flowing in from an enclosing pipeline must not be replayed by independent workers.
				return reject(step, "correlated-entry");
			}
		}
		int workers = configuredThreads();
		if (workers < 1) {
			return reject(step, "single-thread");
		}
		// The root is the first element of the factorized order for the consumer row's bound
		// slots. Workers scan it through partitions or morsels, so it must be a plain pattern.
		MultiJoinPlan.OrderedPlan derived = LmdbNativeFactorizedRows.selectFactorizedOrder(plan,
				consumerRow.boundMask(), 0L, 1);
		if (!(derived.order[0] instanceof PatternPlan)) {
			return reject(step, "non-pattern-root");
		}
		PatternPlan root = (PatternPlan) derived.order[0];
		double totalWork = plan.estimate(consumerRow);
		// Written as a negated >= so that a NaN estimate is rejected too, not only one below the
		// floor.
		if (!(totalWork >= minimumWorkEstimate())) {
			return reject(step, "below-threshold");
		}
		// The worker plan tree is forked per worker; any filter that cannot be forked opts out.
		if (!parallelWorkerForkable(plan.filters)) {
			return reject(step, "stateful-filter");
		}

		// Partitioned leftmost-range split over the root scan. Null falls back to the morsel exchange.
		LmdbRootScanPartition[] partitions = null;
		// The partition target uses the root's own estimate rather than the whole join's. A null
		// result from planning selects morsel mode.
		if (rangePartitionEnabled()) {
			partitions = LmdbNativeExchange.tryPlanRootPartitions(step.source, root, consumerRow,
					rangePartitionTarget(workers, root.estimate(consumerRow)));
		} else {
			rejectRangePartitioning("flag-off");
		}
		// Example: 4 granted workers open 4 sources in partition mode, but 5 in morsel mode, where
		// the extra source at index 4 belongs to the producer on the consumer thread.
		boolean morselMode = partitions == null;
		TaskReservation reservation = quoteTasks(morselMode, workers);
		if (reservation == null) {
			return reject(step, "task-budget");
		}
		// The grant may be smaller than configuredThreads when other cursors hold part of the
		// budget, so the cost and source count use the grant.
		workers = reservation.grantedWorkers();
		int sourceCount = workers + (morselMode ? 1 : 0);
		double startupCost = LmdbNativeStrategyProposal.parallelStartupCost();
		double estCost = LmdbNativeStrategyProposal.parallelCost(totalWork, workers, startupCost);
		ParallelCandidate candidate = new ParallelCandidate(step, consumerRow, plan, root, partitions,
				reservation, workers, sourceCount);
		// The proposal's close action is reservation::close. For a quote that was never admitted,
		// close only marks it closed and leaves RESERVED_TASKS alone.
		return new LmdbNativeStrategyProposal<>(candidate::open, LmdbNativeWork.exact(estCost),
				LmdbNativeWork.exact(startupCost),
				LmdbNativeWork.rowsOut(plan, consumerRow, consumerRow.boundMask()),
				"parallelPipelines", reservation::close);
	}

	/**
	 * Admits the quoted reservation, opens the parallel sources and starts the cursor. Resources are released here
	 * unless they were handed off to the cursor.
	 */
	private static RowCursor open(ParallelCandidate candidate) throws IOException {
		NativeRowsStep step = candidate.step;
		RowState consumerRow = candidate.consumerRow;
		MultiJoinPlan plan = candidate.plan;
		PatternPlan root = candidate.root;
		LmdbRootScanPartition[] partitions = candidate.partitions;
		TaskReservation reservation = candidate.reservation;
		// The budget may have been taken by other cursors between quote and open. In that case
		// this run declines and the caller can still run inline.
		if (!reservation.admit()) {
			return reject(step, "task-budget-changed");
		}
		int workers = candidate.workers;
		int sourceCount = candidate.sourceCount;
		// Worker plans are forked by the worker tasks from the template plan.
		MultiJoinPlan[] workerPlans = null;
		NativeLmdbQuerySource.ParallelSource[] sources = null;
		boolean handedOff = false;
		Throwable primaryFailure = null;
		try {
			sources = step.source.openParallelSources(sourceCount);
			if (sources == null) {
				// No parallel snapshot available; the work can still run inline.
				return reject(step, "snapshot-unavailable");
			}
			workerPlans = new MultiJoinPlan[workers];
			ParallelRowCursor cursor = new ParallelRowCursor(step, consumerRow, root, plan, workerPlans,
					sources, reservation, partitions, false);
			// Set before start runs. Once the cursor exists it owns the sources, the plan slots
			// and the reservation, and start's own failure path closes them, so the finally block
			// must not close them a second time.
			handedOff = true;
			cursor.start();
			// Counters are bumped only after start returned, so failed startups are not counted as
			// runs.
			PARALLEL_ROW_RUNS.incrementAndGet();
			if (partitions != null) {
				RANGE_PARTITION_RUNS.incrementAndGet();
				RANGE_PARTITIONS_PLANNED.addAndGet(partitions.length);
				LAST_RANGE_REJECTION.set(null);
			}
			LAST_REJECTION.set(null);
			return cursor;
		} catch (IOException | RuntimeException | Error problem) {
			// Kept so the cleanup in finally attaches its failures as suppressed exceptions to
			// this one instead of throwing over it.
			primaryFailure = problem;
			throw problem;
		} finally {
			if (!handedOff) {
				Throwable failure = closeWorkerPlans(workerPlans, 0, primaryFailure);
				failure = closeSources(sources, failure);
				reservation.close();
				// A cleanup failure is thrown only when nothing else is propagating, for example
				// after the snapshot-unavailable decline has already returned null.
				if (primaryFailure == null && failure != null) {
					rethrow(failure);
				}
			}
		}
	}

	/**
	 * Generic return type so any nullable-returning method here can write return reject(...).
	 */
	private static <T> T reject(NativeRowsStep step, String reason) {
		LAST_REJECTION.set(reason);
		LmdbNativeAttemptMetrics.recordDecline(step.originalExpr, "parallelPipelines", reason);
		return null;
	}

	/** Minimum estimated row work for a region to be fork-eligible. */
	static double minimumWorkEstimate() {
		// Example: unset or "abc" gives 2048, "-1" gives 2048, and "0" makes every finite
		// non-negative join estimate pass the threshold.
		String configured = System.getProperty(MIN_WORK_ESTIMATE_PROPERTY);
		if (configured == null) {
			return DEFAULT_MIN_WORK_ESTIMATE;
		}
		try {
			double parsed = Double.parseDouble(configured);
			return Double.isFinite(parsed) && parsed >= 0 ? parsed : DEFAULT_MIN_WORK_ESTIMATE;
		} catch (NumberFormatException ignored) {
			return DEFAULT_MIN_WORK_ESTIMATE;
		}
	}

	/** Native patterns plus value primitives that can be forked into thread-local worker plans. */
	private static boolean parallelChildSupported(SlotPlan child) {
		// ValuesPlan qualifies only when it binds every slot on every row. MultiValuePatternPlan
		// qualifies when it has no fallback filter, or when that filter can fork for a worker.
		return child instanceof PatternPlan
				|| (child instanceof ValuesPlan && ((ValuesPlan) child).bindsAllSlotsEveryRow)
				|| (child instanceof MultiValuePatternPlan && (((MultiValuePatternPlan) child).fallbackFilter == null
						|| ((MultiValuePatternPlan) child).fallbackFilter.parallelWorkerForkable()));
	}

	/**
	 * True when the child would read a slot already bound in the consumer row. For child types
	 * other than patterns and multi-value patterns, this is any overlap of produced and bound
	 * masks: for example, produced 0b0110 and bound 0b0010 overlap, so the entry is correlated.
	 */
	private static boolean hasRuntimeBoundSlot(SlotPlan child, RowState row) {
		if (child instanceof PatternPlan) {
			return ((PatternPlan) child).hasRuntimeBoundSlot(row);
		}
		if (child instanceof MultiValuePatternPlan) {
			MultiValuePatternPlan multiValue = (MultiValuePatternPlan) child;
			// -1 marks an unbound slot
			if (multiValue.constrainedSlot >= 0 && row.slots[multiValue.constrainedSlot] != -1L) {
				return true;
			}
			// A multi-value pattern is correlated if its constrained slot, any alternative or its
			// fallback pattern reads an already-bound slot.
			for (PatternPlan alternative : multiValue.alternatives) {
				if (alternative.hasRuntimeBoundSlot(row)) {
					return true;
				}
			}
			return multiValue.fallback != null && multiValue.fallback.hasRuntimeBoundSlot(row);
		}
		return (child.producedMask() & row.boundMask()) != 0L;
	}

	/**
	 * Immutable snapshot of everything propose decided, so open can run later from the proposal
	 * without repeating the checks.
	 */
	private static final class ParallelCandidate {

		final NativeRowsStep step;
		final RowState consumerRow;
		final MultiJoinPlan plan;
		final PatternPlan root;
		final LmdbRootScanPartition[] partitions;
		final TaskReservation reservation;
		final int workers;
		final int sourceCount;

		ParallelCandidate(NativeRowsStep step, RowState consumerRow, MultiJoinPlan plan,
				PatternPlan root,
				LmdbRootScanPartition[] partitions, TaskReservation reservation, int workers,
				int sourceCount) {
			this.step = step;
			this.consumerRow = consumerRow;
			this.plan = plan;
			this.root = root;
			this.partitions = partitions;
			this.reservation = reservation;
			this.workers = workers;
			this.sourceCount = sourceCount;
		}

		RowCursor open() throws IOException {
			return LmdbNativeParallelPipelines.open(this);
		}
	}


	/** Reservation of pool tasks against the configured task budget. */
	static final class TaskReservation implements AutoCloseable {
		/**
		 * Goes from quoted (not admitted) to admitted to closed. Only an admitted reservation has
		 * added its tasks to RESERVED_TASKS, and only that one subtracts them on close.
		 */
		final int tasks;
		private boolean admitted;
		private boolean closed;

		TaskReservation(int tasks) {
			this(tasks, true);
		}

		private TaskReservation(int tasks, boolean admitted) {
			this.tasks = tasks;
			this.admitted = admitted;
		}

		/** Atomically converts a proposal quote into reserved tasks. */
		synchronized boolean admit() {
			// A preview only prices proposals. Reserving workers during one would take budget from
			// real queries, so it fails loudly.
			if (LmdbNativeStrategyPreview.active()) {
				throw new IllegalStateException("Optimized preview cannot reserve workers");
			}
			if (closed) {
				return false;
			}
			// Loops until the compare-and-set succeeds, re-checking the budget each time. Example:
			// budget 9, 7 reserved and 3 tasks gives false without touching the counter. Already
			// admitted reservations skip the loop.
			while (!admitted) {
				int reserved = RESERVED_TASKS.get();
				if (tasks > configuredMaxTasks() - reserved) {
					return false;
				}
				admitted = RESERVED_TASKS.compareAndSet(reserved, reserved + tasks);
			}
			return true;
		}

		int grantedWorkers() {
			return tasks;
		}

		/** At-most-once release of the reserved tasks. */
		@Override
		public synchronized void close() {
			// The closed flag makes a second close a no-op and makes a later admit return false.
			if (!closed) {
				closed = true;
				if (admitted) {
					RESERVED_TASKS.addAndGet(-tasks);
				}
			}
		}
	}

	static final class OutputPage {
		/**
		 * Sentinel compared by identity in next(); each worker offers it once after its last
		 * batch.
		 */
		static final OutputPage END = new OutputPage(null);

		final NativeBatch batch;

		OutputPage(NativeBatch batch) {
			this.batch = batch;
		}
	}

	/**
	 * Consumer-side cursor over the output batches of the parallel workers.
	 *
	 * <p>
	 * Partitioned mode lets workers claim {@link LmdbRootScanPartition} descriptors; morsel mode feeds them from the
	 * inline producer, which ends each worker's input with a poison morsel. Each worker signals completion with an
	 * end page.
	 */
	static final class ParallelRowCursor implements RowCursor {
		final NativeRowsStep step;
		final RowState consumerRow;
		final PatternPlan root;
		final MultiJoinPlan templatePlan;
		final QueryEvaluationContext workerEvaluationContext;
		final MultiJoinPlan[] workerPlans;
		final NativeLmdbQuerySource.ParallelSource[] sources;
		/**
		 * Consumer slots as they were at construction. next() overwrites consumerRow.slots with
		 * worker rows, and shutdown copies these back so the caller's row is left as it was found.
		 */
		final long[] entrySlots;
		/**
		 * Morsel mode only, with capacity of twice the worker count; null in partition mode.
		 */
		final ArrayBlockingQueue<LmdbNativeExchange.Morsel> input;
		/** Partition mode (non-null): the planned partitions workers claim from the shared queue. */
		final ConcurrentLinkedQueue<LmdbRootScanPartition> partitions;
		final int plannedPartitionCount;
		/**
		 * Capacity of twice the worker count. Workers block in offerOutput while it is full, which
		 * throttles them to the consumer's pace.
		 */
		final ArrayBlockingQueue<OutputPage> output;
		/**
		 * The first real worker, producer or startup failure; later failures are not stored here.
		 */
		final AtomicReference<Throwable> failure = new AtomicReference<>();
		/**
		 * A read-operation-closed exception owned by this query. It is rethrown by next but is not
		 * reported by close.
		 */
		final AtomicReference<Throwable> ownerCancellation = new AtomicReference<>();
		/**
		 * Guards WORKER_FAILURES so a cursor contributes to it at most once, whether through a
		 * task failure or a cleanup failure.
		 */
		final AtomicBoolean failureCounted = new AtomicBoolean();
		/**
		 * Distinct cleanup failures, compared by identity and guarded by failureLock. They are
		 * attached to whatever failure is finally thrown.
		 */
		final ArrayList<Throwable> cleanupFailures = new ArrayList<>();
		/**
		 * Tells worker cursors, the producer and output loops to stop. It is set by every recorded
		 * failure and by shutdown.
		 */
		final AtomicBoolean cancelled = new AtomicBoolean();
		/**
		 * Set when the query's own cancellation or interrupt stopped a worker; next then ends
		 * quietly instead of reporting a failure.
		 */
		final AtomicBoolean ownerStopped = new AtomicBoolean();
		final Object failureLock = new Object();
		final NativeExecutionContext.WorkerTasks tasks;
		final ArrayList<Future<?>> futures;
		final TaskReservation reservation;
		final LmdbNativeAttemptMetrics attemptMetrics;
		final LmdbNativeAttemptMetrics[] workerMetrics;

		/**
		 * The fields below are touched only by the consumer thread. The producer fields are used
		 * only in morsel mode, and endedWorkers counts end pages received.
		 */
		RowState producerRow;
		PatternCursor producerCursor;
		OutputPage active;
		int activeIndex;
		int endedWorkers;
		int poisonRemaining;
		boolean producerInitialized;
		boolean producerScanComplete;
		boolean producerClosed;
		boolean metricsCommitted;
		boolean closed;
		boolean exhausted;

		/**
		 * These shorter constructors pass no template plan. Their workers run the plans already in
		 * workerPlans through runWorker(int) instead of forking their own.
		 */
		ParallelRowCursor(
				NativeRowsStep step,
				RowState consumerRow,
				PatternPlan root,
				MultiJoinPlan[] workerPlans,
				NativeLmdbQuerySource.ParallelSource[] sources, TaskReservation reservation) {
			this(step, consumerRow, root, null, workerPlans, sources, reservation, null, true);
		}

		ParallelRowCursor(NativeRowsStep step, RowState consumerRow, PatternPlan root,
				MultiJoinPlan[] workerPlans, NativeLmdbQuerySource.ParallelSource[] sources,
				TaskReservation reservation, boolean start) {
			this(step, consumerRow, root, null, workerPlans, sources, reservation, null, start);
		}

		ParallelRowCursor(NativeRowsStep step, RowState consumerRow, PatternPlan root,
				MultiJoinPlan[] workerPlans, NativeLmdbQuerySource.ParallelSource[] sources,
				TaskReservation reservation, LmdbRootScanPartition[] plannedPartitions,
				boolean start) {
			this(step, consumerRow, root, null, workerPlans, sources, reservation,
					plannedPartitions, start);
		}

		ParallelRowCursor(NativeRowsStep step, RowState consumerRow, PatternPlan root,
				MultiJoinPlan templatePlan, MultiJoinPlan[] workerPlans,
				NativeLmdbQuerySource.ParallelSource[] sources, TaskReservation reservation,
				LmdbRootScanPartition[] plannedPartitions, boolean start) {
			this.step = step;
			this.consumerRow = consumerRow;
			this.root = root;
			this.templatePlan = templatePlan;
			this.workerEvaluationContext = resolveWorkerEvaluationContext(step, consumerRow);
			this.workerPlans = workerPlans;
			this.sources = sources;
			// Partition mode is chosen solely by whether planned partitions are given. Workers
			// poll the concurrent queue, so each partition is claimed by one worker.
			this.plannedPartitionCount = plannedPartitions != null ? plannedPartitions.length : 0;
			this.partitions = plannedPartitions != null
					? new ConcurrentLinkedQueue<>(java.util.Arrays.asList(plannedPartitions))
					: null;
			this.entrySlots = Arrays.copyOf(consumerRow.slots, consumerRow.slots.length);
			this.input = partitions != null
					? null
					: new ArrayBlockingQueue<>(workerPlans.length * 2);
			this.output = new ArrayBlockingQueue<>(workerPlans.length * 2);
			this.tasks = new NativeExecutionContext.WorkerTasks(workerPlans.length, reservation::close);
			this.futures = new ArrayList<>(workerPlans.length);
			this.reservation = reservation;
			// One poison morsel per worker in morsel mode, so every MorselCursor learns the scan
			// has ended.
			this.poisonRemaining = partitions == null ? workerPlans.length : 0;
			this.attemptMetrics = LmdbNativeAttemptMetrics.root(step.originalExpr);
			this.workerMetrics = new LmdbNativeAttemptMetrics[workerPlans.length];
			// Each worker gets its own child metrics. They are committed to the parent only when
			// the run is exhausted without failure.
			for (int i = 0; i < workerMetrics.length; i++) {
				workerMetrics[i] = attemptMetrics.child();
			}
			if (start) {
				start();
			}
		}

		/**
		 * Submits one pool task per worker, then pumps the producer once so morsel mode has work
		 * queued before the first next().
		 */
		void start() {
			int submitted = 0;
			try {
				for (int i = 0; i < workerPlans.length; i++) {
					int worker = i;
					// Captured on the consumer thread for each worker, so the worker can replay
					// the caller's execution context on a pool thread.
					NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext.captureWorkerContext();
					futures.add(pool().submit(() -> {
						if (templatePlan == null)
						{
							runTask(() -> runWorker(worker), workerPlans[worker], sources[worker], replayContext);
						}
						else
						{
							runTask(worker, replayContext);
						}
					}));
					submitted++;
				}
				// Does nothing in partition mode. Its own failures are recorded rather than
				// thrown, so the catch below sees only submission or capture failures.
				pumpProducer();
			} catch (RuntimeException | Error problem) {
				// Startup failed: close the plans and sources of tasks that were never submitted, and only
				// finish after already submitted tasks have joined.
				recordStartupFailure(problem);
				// Stops the tasks already running, whose own cleanup closes their plans and
				// sources.
				cancelled.set(true);
				for (int i = submitted; i < workerPlans.length; i++) {
					Throwable filterFailure = closePlanFilters(workerPlans[i], null);
					if (filterFailure != null) {
						recordCleanupFailure(filterFailure);
					}
					try {
						sources[i].close();
					} catch (Throwable closeFailure) {
						recordCleanupFailure(closeFailure);
					} finally {
						// Counts down for each task that was never submitted, so awaitTasks below
						// can reach zero.
						taskFinished();
					}
				}
				closeProducer();
				awaitTasks();
				// Cleanup failures are attached to the startup failure. Only a checked result
				// needs the QueryEvaluationException wrapper.
				Throwable retained = retainRecordedCleanupFailures(problem);
				if (retained instanceof RuntimeException) {
					throw (RuntimeException) retained;
				}
				if (retained instanceof Error) {
					throw (Error) retained;
				}
				throw new QueryEvaluationException("parallel native pipeline startup cleanup failed", retained);
			}
		}

		void runTask(IoTask task, MultiJoinPlan ownedPlan, NativeLmdbQuerySource.ParallelSource ownedSource) {
			runTask(task, ownedPlan, ownedSource, NativeExecutionContext.captureWorkerContext());
		}

		/**
		 * The closing action passed to enter closes this worker's plan filters and source. Every
		 * Throwable from the body is caught and recorded, so nothing escapes into the Future; the
		 * consumer learns about it only through the shared failure fields.
		 */
		private void runTask(IoTask task, MultiJoinPlan ownedPlan, NativeLmdbQuerySource.ParallelSource ownedSource,
				NativeExecutionContext.WorkerContext replayContext) {
			try (NativeExecutionContext.WorkerTasks.Task worker = tasks.enter(
					() -> closeWorker(ownedPlan, ownedSource),
					this::recordCleanupFailure)) {
				try {
					worker.activate(replayContext);
					observeWorkerFilterCloseFailures(ownedPlan);
					task.run();
				} catch (Throwable problem) {
					recordTaskFailure(problem, replayContext);
				}
			}
		}

		/**
		 * Forks the plan after activating the replayed context, so the fork binds to this worker's
		 * source and evaluation context on this thread.
		 */
		void runTask(int workerIndex, NativeExecutionContext.WorkerContext replayContext) {
			NativeLmdbQuerySource.ParallelSource ownedSource = sources[workerIndex];
			// Fork the worker plan on the worker thread, bound to this worker's source.
			try (NativeExecutionContext.WorkerTasks.Task worker = tasks.enter(
					() -> {
						closeWorker(workerPlans[workerIndex], ownedSource);
						// Cleared after closing so the array no longer points at a closed plan.
						workerPlans[workerIndex] = null;
					},
					this::recordCleanupFailure)) {
				try {
					worker.activate(replayContext);
					MultiJoinPlan ownedPlan = forkWorkerPlan(templatePlan,
							NativeScalarPlan.WorkerContext.forSource(ownedSource, workerEvaluationContext));
					// Stored before running so the task's cleanup closes it even when runWorker
					// fails.
					workerPlans[workerIndex] = ownedPlan;
					observeWorkerFilterCloseFailures(ownedPlan);
					runWorker(workerIndex, ownedPlan);
				} catch (Throwable problem) {
					recordTaskFailure(problem, replayContext);
				}
			}
		}

		private void closeWorker(MultiJoinPlan ownedPlan, NativeLmdbQuerySource.ParallelSource ownedSource) {
			Throwable filterFailure = closePlanFilters(ownedPlan, null);
			if (filterFailure != null) {
				recordCleanupFailure(filterFailure);
			}
			try {
				ownedSource.close();
			} catch (Throwable closeFailure) {
				recordCleanupFailure(closeFailure);
			}
		}

		/**
		 * Walks nested MultiJoinPlan children recursively. On every CloseOnceNativeBooleanFilter
		 * it registers recordCleanupFailure, so close failures raised later still reach this
		 * cursor.
		 */
		private void observeWorkerFilterCloseFailures(MultiJoinPlan plan) {
			if (plan == null) {
				return;
			}
			for (MaskedFilter filter : plan.filters) {
				if (filter.filter instanceof CloseOnceNativeBooleanFilter) {
					((CloseOnceNativeBooleanFilter) filter.filter)
							.observeCloseFailures(this::recordCleanupFailure);
				}
			}
			for (SlotPlan child : plan.children) {
				if (child instanceof MultiJoinPlan) {
					observeWorkerFilterCloseFailures((MultiJoinPlan) child);
				}
			}
		}

		/** Records a startup failure as the primary failure if none is recorded yet. */
		void recordStartupFailure(Throwable problem) {
			// Compare-and-set keeps an earlier worker failure as the primary one.
			synchronized (failureLock) {
				failure.compareAndSet(null, problem);
			}
		}

		void recordTaskFailure(Throwable problem) {
			recordTaskFailure(problem, null);
		}

		/**
		 * Four cancellation shapes are not failures: they only set flags and return. A shape that
		 * carries suppressed exceptions is treated as a real failure, so those extra problems are
		 * not lost. Otherwise the first problem wins the compare-and-set on failure.
		 */
		private void recordTaskFailure(Throwable problem, NativeExecutionContext.WorkerContext context) {
			// This cursor's own cancellation, seen after it already set cancelled.
			if (problem instanceof LmdbNativeExchange.ExecutionCancelledException
					&& ((LmdbNativeExchange.ExecutionCancelledException) problem).belongsTo(cancelled)
					&& cancelled.get()
					&& problem.getSuppressed().length == 0) {
				return;
			}
			// Cancellation of this query, owned by the consumer row's cancellation or by the
			// captured worker context. next() then stops without throwing.
			if (problem instanceof KernelQueryCancelledException
					&& problem.getSuppressed().length == 0
					&& (consumerRow.cancellation.owns((KernelQueryCancelledException) problem)
							|| (context != null && context
									.ownsCancellation(((KernelQueryCancelledException) problem).origin())))) {
				ownerStopped.set(true);
				cancelled.set(true);
				return;
			}
			// The owning read operation was closed. The exception is kept so next() rethrows it,
			// but it is not counted as a worker failure.
			if (problem instanceof LmdbStoreConnection.ReadOperationClosedException
					&& problem.getSuppressed().length == 0
					&& context != null
					&& context.ownsCancellation(
							((LmdbStoreConnection.ReadOperationClosedException) problem)
									.owner())) {
				ownerCancellation.compareAndSet(
						null,
						(LmdbStoreConnection.ReadOperationClosedException) problem);
				cancelled.set(true);
				return;
			}
			if (problem instanceof LmdbNativeExchange.OwnerInterruptedException
					&& problem.getSuppressed().length == 0
					&& problem.getCause().getSuppressed().length == 0
					&& context != null
					&& context.ownsCancellation(((LmdbNativeExchange.OwnerInterruptedException) problem).owner())) {
				ownerStopped.set(true);
				cancelled.set(true);
				return;
			}
			// The shared singleton is wrapped, so the recorded failure is a distinct object for
			// this cursor.
			if (problem == KernelQueryCancelledException.INSTANCE) {
				problem = new QueryEvaluationException("parallel native worker failed", problem);
			}
			boolean recorded = false;
			boolean alreadyRecordedAsCleanup = false;
			synchronized (failureLock) {
				// A problem already recorded as a cleanup failure is not counted a second time in
				// WORKER_FAILURES.
				for (Throwable cleanup : cleanupFailures) {
					if (cleanup == problem) {
						alreadyRecordedAsCleanup = true;
						break;
					}
				}
				if (failure.compareAndSet(null, problem)) {
					recorded = true;
				}
			}
			if (recorded && !alreadyRecordedAsCleanup && failureCounted.compareAndSet(false, true)) {
				WORKER_FAILURES.incrementAndGet();
			}
			// Set even when another failure was recorded first, so every worker stops promptly.
			cancelled.set(true);
			if (recorded) {
				logger.debug("Native parallel pipeline worker failed", problem);
			}
		}

		/** Records each distinct cleanup failure once; the failure counter is bumped at most once per cursor. */
		void recordCleanupFailure(Throwable closeFailure) {
			boolean recorded = false;
			synchronized (failureLock) {
				boolean alreadyRecorded = cleanupFailures.stream()
						.anyMatch(cleanup -> cleanup == closeFailure);
				if (!alreadyRecorded) {
					// Counted and logged only when it is the cursor's first problem of any kind:
					// no earlier cleanup failure and no primary failure.
					recorded = cleanupFailures.isEmpty() && failure.get() == null;
					cleanupFailures.add(closeFailure);
				}
			}
			if (recorded && failureCounted.compareAndSet(false, true)) {
				WORKER_FAILURES.incrementAndGet();
				logger.debug("Native parallel pipeline worker cleanup failed", closeFailure);
			}
		}

		void taskFinished() {
			tasks.countDown();
		}

		void awaitTasks() {
			boolean interrupted = false;
			// Uses timed waits and keeps waiting through interrupts, so close never returns while
			// a worker may still use a source. The interrupt flag is restored afterwards.
			while (tasks.getCount() > 0) {
				try {
					tasks.await(50, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Worker count plus the planned partition count in partition mode (e.g.
		 * {@code parallelPipelines(workers=3,rangePartitioned=12)}).
		 */
		String strategyLabel() {
			return parallelStrategyLabel("parallelPipelines", workerPlans.length,
					partitions != null ? plannedPartitionCount : 0);
		}

		void pumpProducer() {
			// Runs on the consumer thread only. It does nothing in partition mode, after the
			// producer closed, or once the run is stopping.
			if (partitions != null || producerClosed || cancelled.get() || failure.get() != null) {
				return;
			}
			try {
				pumpProducerOwned();
			} catch (Throwable problem) {
				// A producer failure is recorded like a worker failure. Recording sets cancelled,
				// so the workers stop without needing poison morsels.
				recordTaskFailure(problem);
				closeProducer();
			}
		}

		private void pumpProducerOwned() throws IOException {
			// Lazy setup on the first pump. If seeding the producer row fails, there is nothing to
			// scan and only the poison morsels follow.
			if (!producerInitialized) {
				producerInitialized = true;
				NativeLmdbQuerySource producerSource = sources[workerPlans.length];
				producerRow = new RowState(producerSource, step.layout, consumerRow.base,
						consumerRow.exactValuesMetrics, consumerRow.cancellation);
				producerRow.memoryScope = consumerRow.memoryScope;
				producerRow.runtimePlan = consumerRow.runtimePlan;
				if (NativeRowSeeder.seed(producerRow.slots, step.layout, consumerRow.base, producerSource)) {
					producerRow.recomputeBoundMask();
					producerCursor = root.openRaw(producerRow);
				} else {
					producerScanComplete = true;
				}
			}
			// Pushes at most one morsel per call, and never blocks, because the consumer thread
			// must keep draining output. A morsel holds up to 1024 rows of 4 longs; short fills
			// are trimmed, so 300 rows give an array of 1200.
			if (!producerScanComplete && input.remainingCapacity() > 0) {
				long[] quads = new long[4096];
				int rows = producerCursor.fill(quads, 1024);
				if (rows > 0) {
					if (rows < 1024) {
						quads = Arrays.copyOf(quads, rows * 4);
					}
					// The capacity guard and the single producer make a failed offer an invariant breach.
					if (!input.offer(new LmdbNativeExchange.Morsel(quads, rows))) {
						throw new IllegalStateException(
								"single inline morsel producer lost its queue capacity");
					}
					return;
				}
				// A fill of zero rows means the root scan is exhausted.
				producerScanComplete = true;
				try {
					producerCursor.close();
				} catch (Throwable closeFailure) {
					recordCleanupFailure(closeFailure);
				}
				producerCursor = null;
			}
			// Once the scan is drained, hand each worker its poison morsel as queue capacity allows.
			while (producerScanComplete && poisonRemaining > 0
					&& input.offer(LmdbNativeExchange.Morsel.POISON)) {
				poisonRemaining--;
			}
			// All poison is queued, so the producer cursor and its source, the last entry in
			// sources, can be released.
			if (producerScanComplete && poisonRemaining == 0) {
				closeProducer();
			}
		}

		private void closeProducer() {
			// Idempotent. Does nothing in partition mode, where no producer source exists.
			if (partitions != null || producerClosed) {
				return;
			}
			producerClosed = true;
			if (producerCursor != null) {
				try {
					producerCursor.close();
				} catch (Throwable closeFailure) {
					recordCleanupFailure(closeFailure);
				} finally {
					producerCursor = null;
				}
			}
			try {
				sources[workerPlans.length].close();
			} catch (Throwable closeFailure) {
				recordCleanupFailure(closeFailure);
			} finally {
				producerRow = null;
			}
		}

		void runWorker(int worker) throws IOException {
			runWorker(worker, workerPlans[worker]);
		}

		/**
		 * Runs on a pool thread. It builds a private row on the worker's source, seeded exactly
		 * like the consumer's, and re-derives the join order from that row's bound mask. The
		 * leftmost cursor comes from the partition queue or the morsel queue. Pipelines are tried
		 * in order: factorized rows, adaptive filter placement, the chunk prefix, then the plain
		 * chain.
		 */
		void runWorker(int worker, MultiJoinPlan plan) throws IOException {
			NativeLmdbQuerySource source = sources[worker];
			RowState row = new RowState(source, step.layout, consumerRow.base,
					consumerRow.exactValuesMetrics, consumerRow.cancellation);
			row.parallelOwnership = RowState.ParallelOwnership.OUTER_PIPELINE;
			row.memoryScope = consumerRow.memoryScope;
			row.runtimePlan = consumerRow.runtimePlan;
			row.scalarFilterTelemetryEnabled = consumerRow.scalarFilterTelemetryEnabled;
			row.scalarFilterAttempt = consumerRow.scalarFilterAttempt;
			// Workers must see the same seeded bindings as the consumer thread. A mismatch would
			// make their output inconsistent, so it is raised as an error.
			if (!NativeRowSeeder.seed(row.slots, step.layout, consumerRow.base, source)) {
				throw new IllegalStateException("worker seeding diverged from the query thread");
			}
			row.recomputeBoundMask();
			LmdbNativeAttemptMetrics metrics = workerMetrics[worker];
			MultiJoinPlan.OrderedPlan derived = LmdbNativeFactorizedRows.selectFactorizedOrder(plan,
					row.boundMask(), 0L, 1);
			// Factorized rows fed from the external root; null when the plan shape does not support it.
			LmdbNativeFactorizedRows factorized = LmdbNativeFactorizedRows.tryCreateFromExternalRoot(plan, derived,
					row, row.boundMask(), step.sourceSlots, step.distinct, metrics);
			RowCursor leftmost = partitions != null
					? new LmdbNativeExchange.PartitionCursor(partitions, root, row,
							this.failure, cancelled)
					: new LmdbNativeExchange.MorselCursor(input, root, row, this.failure,
							cancelled);
			RowCursor pipeline;
			try {
				if (factorized != null) {
					pipeline = factorized.openFrom(row, leftmost);
				} else {
					pipeline = LmdbNativeAdaptiveFilterPlacement.tryOpenFrom(step.originalExpr, plan, row,
							leftmost);
					if (pipeline == null) {
						// External-root prefix over the leftmost cursor, falling back to the plain chain.
						FactorizedTail.MemoBudget prefixBudget = new FactorizedTail.MemoBudget(
								FactorizedTail.MEMO_BYPASSES, metrics);
						pipeline = LmdbNativeChunkPipeline.externalRootCandidateEnabled()
								? LmdbNativeChunkPipeline.tryOpenPrefixFrom(plan, derived, derived.order.length, row,
										leftmost, prefixBudget)
								: null;
						if (pipeline == null) {
							pipeline = plan.openChainFrom(derived, leftmost, derived.order.length, row);
						}
					}
				}
			} catch (IOException | RuntimeException | Error problem) {
				// The pipeline never took ownership of leftmost, so it is closed here, with its
				// own close failure suppressed onto the original problem.
				try {
					leftmost.close();
				} catch (RuntimeException | Error closeFailure) {
					if (problem != closeFailure) {
						problem.addSuppressed(closeFailure);
					}
				}
				throw problem;
			}
			Throwable failure = null;
			try {
				NativeBatch batch = new NativeBatch(row.slots.length, OUTPUT_ROWS);
				int rows = 0;
				while (!cancelled.get() && row.advance(pipeline)) {
					// Factorized rows carry a multiplicity; expand it into that many copies of the row.
					long multiplicity = pipeline instanceof FactorizedRowCursor
							? ((FactorizedRowCursor) pipeline).multiplicity() : 1L;
					// Example: with 254 rows in the batch and multiplicity 3, two copies fill it
					// to 256 and it is emitted. The third copy starts the next batch at row 0.
					for (; multiplicity > 0 && !cancelled.get() && !row.cancellation.isCancellationRequested();
							multiplicity--) {
						batch.copyFromRow(row.slots, rows++);
						if (rows == batch.capacity) {
							emit(batch, rows);
							batch = new NativeBatch(row.slots.length, OUTPUT_ROWS);
							rows = 0;
						}
					}
				}
				// A partial batch is emitted only if the run is still live.
				if (rows > 0 && !cancelled.get() && !row.cancellation.isCancellationRequested()) {
					emit(batch, rows);
				}
			} catch (IOException | RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				KernelRuntime.closeCursor(pipeline, failure, this::recordCleanupFailure);
			}
			// The end page is sent only after a cancellation check, so an owner cancellation
			// surfaces as an exception rather than as a normal end.
			if (!cancelled.get()) {
				row.cancellation.check();
				offerOutput(OutputPage.END);
			}
		}

		void emit(NativeBatch batch, int rows) throws IOException {
			batch.finishRows(rows);
			offerOutput(new OutputPage(batch));
			OUTPUT_BATCHES.incrementAndGet();
		}

		/**
		 * Timed offers let a worker blocked on a full queue notice an abort every 50 ms instead of
		 * waiting forever.
		 */
		void offerOutput(OutputPage page) throws IOException {
			try {
				while (!output.offer(page, 50, TimeUnit.MILLISECONDS)) {
					LmdbNativeExchange.throwIfAborted(failure, cancelled);
				}
			} catch (InterruptedException e) {
				throw LmdbNativeExchange.interrupted(e);
			}
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			while (!stopForOwnerCancellation()) {
				pumpProducer();
				if (stopForOwnerCancellation()) {
					return false;
				}
				if (active != null && activeIndex < active.batch.selectedCount) {
					// The batch's selection maps the logical position to a physical row.
					int physical = active.batch.selection[activeIndex++];
					active.batch.copyToRow(physical, consumerRow.slots);
					consumerRow.recomputeBoundMask();
					return true;
				}
				active = null;
				// Each worker offers its batches before its end page and the queue is FIFO. Once
				// every worker's end page has been counted, all batches have been read.
				if (endedWorkers == workerPlans.length) {
					exhausted = true;
					close(false);
					Throwable problem = failureToThrow();
					if (problem == null) {
						commitWorkerMetrics();
					}
					throwFailure(problem);
					return false;
				}
				Throwable problem = failure.get();
				if (problem != null || ownerCancellation.get() != null) {
					close(false);
					throwFailure(failureToThrow());
				}
				try {
					OutputPage page = output.poll(50, TimeUnit.MILLISECONDS);
					if (page == null) {
						continue;
					}
					if (page == OutputPage.END) {
						endedWorkers++;
					} else {
						active = page;
						activeIndex = 0;
					}
				} catch (InterruptedException e) {
					// An interrupted consumer closes the run. A recorded worker failure takes
					// precedence, with the interrupt kept alongside it.
					IOException interrupted = LmdbNativeExchange.interrupted(e);
					close(false);
					Throwable workerProblem = failureToThrowOnClose();
					if (workerProblem != null) {
						if (workerProblem instanceof KernelQueryCancelledException) {
							workerProblem = new IOException("parallel native worker failed", workerProblem);
						}
						throwFailure(retainCleanupFailure(workerProblem, interrupted));
					}
					throw interrupted;
				}
			}
			return false;
		}

		/**
		 * Returns true after closing when the run must stop. It throws if there is something to
		 * report; otherwise the caller returns false.
		 */
		private boolean stopForOwnerCancellation() throws IOException {
			if (failure.get() != null || ownerCancellation.get() != null
					|| ownerStopped.get()
					|| consumerRow.cancellation.explicitCancellationPublished()) {
				close(false);
				throwFailure(failureToThrow());
				return true;
			}
			return false;
		}

		/**
		 * Runs at most once, and only on clean exhaustion, so aborted runs do not inflate the
		 * parent metrics.
		 */
		private void commitWorkerMetrics() {
			if (metricsCommitted) {
				return;
			}
			metricsCommitted = true;
			for (LmdbNativeAttemptMetrics metrics : workerMetrics) {
				metrics.commitToParent();
			}
			attemptMetrics.commitToParent();
		}

		/**
		 * The primary failure comes first, then the owner's read-operation cancellation, with
		 * every recorded cleanup failure merged in.
		 */
		private Throwable failureToThrow() {
			Throwable problem = failure.get();
			if (problem == null) {
				problem = ownerCancellation.get();
			}
			return retainRecordedCleanupFailures(problem);
		}

		/**
		 * Unlike failureToThrow, this leaves out ownerCancellation, so close does not report the
		 * owner's own closing.
		 */
		private Throwable failureToThrowOnClose() {
			return retainRecordedCleanupFailures(failure.get());
		}

		private Throwable retainRecordedCleanupFailures(Throwable problem) {
			synchronized (failureLock) {
				for (Throwable cleanup : cleanupFailures) {
					problem = retainCleanupFailure(problem, cleanup);
				}
			}
			return problem;
		}

		/**
		 * Merges a cleanup failure into the problem through KernelRuntime.closeResource by
		 * rethrowing it from a close action. Throwables that are neither Exception nor Error are
		 * wrapped first. With no problem, the cleanup failure itself becomes the result.
		 */
		private static Throwable retainCleanupFailure(Throwable problem, Throwable cleanup) {
			if (cleanup != null && problem != cleanup) {
				return KernelRuntime.closeResource(() -> {
					if (cleanup instanceof Exception) {
						throw (Exception) cleanup;
					}
					if (cleanup instanceof Error) {
						throw (Error) cleanup;
					}
					throw new Exception("parallel pipeline cleanup failed", cleanup);
				}, problem);
			}
			return problem == null ? cleanup : problem;
		}

		/**
		 * Maps a Throwable to what next may throw. Kernel cancellation and other non-IO checked
		 * throwables are wrapped in IOException; null returns normally.
		 */
		private static void throwFailure(Throwable problem) throws IOException {
			if (problem instanceof KernelQueryCancelledException) {
				throw new IOException("parallel native worker failed", problem);
			}
			if (problem instanceof IOException) {
				throw (IOException) problem;
			}
			if (problem instanceof RuntimeException) {
				throw (RuntimeException) problem;
			}
			if (problem instanceof Error) {
				throw (Error) problem;
			}
			if (problem != null) {
				throw new IOException("parallel native pipeline failed", problem);
			}
		}

		@Override
		public void close() {
			close(true);
		}

		private void close(boolean reportWorkerFailure) {
			// A repeated close still waits for any task that is still running.
			if (closed) {
				awaitTasks();
				return;
			}
			shutdown();
			if (reportWorkerFailure) {
				Throwable problem = failureToThrowOnClose();
				if (problem instanceof KernelQueryCancelledException) {
					throw new QueryEvaluationException("parallel native worker failed", problem);
				}
				if (problem instanceof RuntimeException) {
					throw (RuntimeException) problem;
				}
				if (problem instanceof Error) {
					throw (Error) problem;
				}
				if (problem != null) {
					throw new QueryEvaluationException("parallel native pipeline failed while closing", problem);
				}
			}
		}

		/**
		 * Order matters: mark closed and cancel so workers stop, close the producer, then wait for
		 * every task. Only then release the reservation, restore the consumer slots and drop
		 * queued pages. CANCELLED_RUNS counts only runs that stopped early without any failure.
		 */
		private void shutdown() {
			if (closed) {
				awaitTasks();
				return;
			}
			closed = true;
			cancelled.set(true);
			// Close the producer as soon as cancellation is published, then wait for all tasks.
			closeProducer();
			awaitTasks();
			if (!exhausted && failure.get() == null && cleanupFailures.isEmpty()) {
				CANCELLED_RUNS.incrementAndGet();
			}
			// Release the reserved tasks only after the producer and every task have finished.
			reservation.close();
			System.arraycopy(entrySlots, 0, consumerRow.slots, 0, entrySlots.length);
			consumerRow.recomputeBoundMask();
			active = null;
			if (input != null) {
				input.clear();
			}
			if (partitions != null) {
				partitions.clear();
			}
			output.clear();
		}
	}

	@FunctionalInterface
	interface IoTask {
		void run() throws IOException;
	}


	/**
	 * Checks every filter before any fork is attempted; an empty array passes.
	 */
	static boolean parallelWorkerForkable(MaskedFilter[] filters) {
		for (MaskedFilter filter : filters) {
			if (!filter.filter.parallelWorkerForkable()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Forks with no worker context. If one fork fails, the copies already made are closed;
	 * unfilled null slots are skipped.
	 */
	static MultiJoinPlan[] forkWorkerPlans(MultiJoinPlan plan, int workers) {
		MultiJoinPlan[] copies = new MultiJoinPlan[workers];
		try {
			for (int i = 0; i < workers; i++) {
				copies[i] = forkWorkerPlan(plan, null);
			}
			return copies;
		} catch (RuntimeException | Error problem) {
			closeWorkerPlans(copies, 0, problem);
			throw problem;
		}
	}

	/** Forks worker-owned children and filters, closing partial forks before rethrowing on failure. */
	static MultiJoinPlan forkWorkerPlan(MultiJoinPlan plan, NativeScalarPlan.WorkerContext context) {
		// Children are forked before filters. If forkFilters throws, filters stays null because
		// forkFilters has already closed its own partial copies, so only the forked children's
		// fallback filters need closing here.
		SlotPlan[] children = null;
		MaskedFilter[] filters = null;
		try {
			children = forkChildren(plan.children, context);
			filters = forkFilters(plan.filters, context);
			return new MultiJoinPlan(children, filters);
		} catch (RuntimeException | Error problem) {
			Throwable cleanup = closeFilters(filters, null);
			cleanup = closeChildren(children, cleanup);
			if (cleanup != null && cleanup != problem) {
				problem.addSuppressed(cleanup);
			}
			throw problem;
		}
	}

	/** Replaces mutable leaves only; immutable leaves remain intentionally shared. */
	private static SlotPlan[] forkChildren(SlotPlan[] children, NativeScalarPlan.WorkerContext context) {
		// Only MultiValuePatternPlan children are copied; all others are the template's own
		// objects. On failure, only the fallback filters of the multi-value copies made so far are
		// closed, since null slots and other types are skipped.
		SlotPlan[] copies = new SlotPlan[children.length];
		try {
			for (int i = 0; i < children.length; i++) {
				SlotPlan child = children[i];
				copies[i] = child instanceof MultiValuePatternPlan
						? (((context == null)
								? ((MultiValuePatternPlan) child).forkForParallelWorker()
								: ((MultiValuePatternPlan) child).forkForParallelWorker(context)))
						: child;
			}
			return copies;
		} catch (RuntimeException | Error problem) {
			Throwable cleanup = closeChildren(copies, null);
			if (cleanup != null && cleanup != problem) {
				problem.addSuppressed(cleanup);
			}
			throw problem;
		}
	}

	private static MaskedFilter[] forkFilters(MaskedFilter[] filters, NativeScalarPlan.WorkerContext context) {
		MaskedFilter[] copies = new MaskedFilter[filters.length];
		try {
			for (int i = 0; i < filters.length; i++) {
				NativeBooleanFilter copy = (context == null)
						? filters[i].filter.forkForParallelWorker()
						: filters[i].filter.forkForParallelWorker(context);
				// propose already checked parallelWorkerForkable, so a null fork means that check
				// and the fork disagree.
				if (copy == null) {
					throw new IllegalStateException("parallel filter preflight disagreed with worker fork");
				}
				// Each copy is wrapped in CloseOnceNativeBooleanFilter, the type
				// observeWorkerFilterCloseFailures hooks into.
				copies[i] = new MaskedFilter(new CloseOnceNativeBooleanFilter(copy), filters[i].mask,
						filters[i].adaptive, filters[i].plannedDepth);
			}
			return copies;
		} catch (RuntimeException | Error problem) {
			closeFilters(copies, problem);
			throw problem;
		}
	}


	static Throwable closeWorkerPlans(MultiJoinPlan[] plans, int fromInclusive, Throwable failure) {
		return closeWorkerPlans(plans, fromInclusive, failure, null);
	}

	/**
	 * Closes the plans from fromInclusive onward. The first failure becomes the primary one and
	 * later ones are suppressed onto it.
	 */
	static Throwable closeWorkerPlans(MultiJoinPlan[] plans, int fromInclusive, Throwable failure,
			NativeExecutionPhaseEvent.Span observer) {
		if (plans == null) {
			return failure;
		}
		for (int i = fromInclusive; i < plans.length; i++) {
			failure = closePlanFilters(plans[i], failure, observer);
		}
		return failure;
	}

	static Throwable closePlanFilters(MultiJoinPlan plan, Throwable failure) {
		return closePlanFilters(plan, failure, null);
	}

	/**
	 * Closes the plan's filters first, then the fallback filters of its multi-value children.
	 */
	private static Throwable closePlanFilters(MultiJoinPlan plan, Throwable failure,
			NativeExecutionPhaseEvent.Span observer) {
		if (plan == null) {
			return failure;
		}
		failure = closeFilters(plan.filters, failure, observer);
		return closeChildren(plan.children, failure, observer);
	}

	/** Resolves the query evaluation context that worker forks bind to. */
	private static QueryEvaluationContext resolveWorkerEvaluationContext(NativeRowsStep step, RowState row) {
		// Null when the step has no context. A synthetic value source with an execution context
		// supplies its generic context; otherwise an evaluation-scoped context is created.
		if (step.context == null) {
			return null;
		}
		if (row.source instanceof SyntheticValueSource) {
			NativeExecutionContext executionContext = ((SyntheticValueSource) row.source).executionContext();
			if (executionContext != null) {
				return executionContext.genericContext(step.context, step.strategy);
			}
		}
		return EvaluationScopedQueryEvaluationContext.create(step.context, step.strategy);
	}

	private static Throwable closeChildren(SlotPlan[] children, Throwable failure) {
		return closeChildren(children, failure, null);
	}

	private static Throwable closeChildren(SlotPlan[] children, Throwable failure,
			NativeExecutionPhaseEvent.Span observer) {
		// Only fallback filters of multi-value children hold resources here. The observer is told
		// about each close failure.
		if (children == null) {
			return failure;
		}
		for (SlotPlan child : children) {
			if (child instanceof MultiValuePatternPlan) {
				ValueSetFilter fallbackFilter = ((MultiValuePatternPlan) child).fallbackFilter;
				if (fallbackFilter != null) {
					try {
						fallbackFilter.close();
					} catch (RuntimeException | Error closeFailure) {
						if (observer != null) {
							observer.resourceFailed();
						}
						failure = addCleanupFailure(failure, closeFailure);
					}
				}
			}
		}
		return failure;
	}

	private static Throwable closeFilters(MaskedFilter[] filters, Throwable failure) {
		return closeFilters(filters, failure, null);
	}

	/**
	 * Null entries are skipped, which lets a partly filled copies array be closed after a failed
	 * fork.
	 */
	private static Throwable closeFilters(MaskedFilter[] filters, Throwable failure,
			NativeExecutionPhaseEvent.Span observer) {
		if (filters == null) {
			return failure;
		}
		for (MaskedFilter filter : filters) {
			if (filter != null) {
				try {
					filter.filter.close();
				} catch (RuntimeException | Error closeFailure) {
					if (observer != null) {
						observer.resourceFailed();
					}
					failure = addCleanupFailure(failure, closeFailure);
				}
			}
		}
		return failure;
	}

	/** Closes every registered source and reports the first failure after the full pass. */
	static void closeSources(NativeLmdbQuerySource.ParallelSource[] sources) {
		Throwable failure = closeSources(sources, null);
		if (failure != null) {
			rethrow(failure);
		}
	}

	static Throwable closeSources(NativeLmdbQuerySource.ParallelSource[] sources, Throwable failure) {
		return closeSources(sources, failure, null);
	}

	static Throwable closeSources(NativeLmdbQuerySource.ParallelSource[] sources, Throwable failure,
			NativeExecutionPhaseEvent.Span observer) {
		if (sources == null) {
			return failure;
		}
		// Null entries are skipped; each failure notifies the observer and is merged into the
		// running failure.
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				} catch (RuntimeException | Error problem) {
					if (observer != null) {
						observer.resourceFailed();
					}
					failure = addCleanupFailure(failure, problem);
				}
			}
		}
		return failure;
	}

	/**
	 * Example: with no primary, cleanup becomes the primary. With primary A and cleanup B, B is
	 * suppressed onto A and A is returned. Self-suppression is avoided when both are the same
	 * object.
	 */
	private static Throwable addCleanupFailure(Throwable primary, Throwable cleanup) {
		if (primary == null) {
			return cleanup;
		}
		if (primary != cleanup) {
			primary.addSuppressed(cleanup);
		}
		return primary;
	}

	/**
	 * Only RuntimeException or Error reach this point, because the close helpers catch only those
	 * two.
	 */
	private static void rethrow(Throwable failure) {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		throw (Error) failure;
	}
}
