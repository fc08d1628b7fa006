/*
 * Decides whether a grouped aggregation over a join of pattern steps can run on pool threads, and
 * if so runs it and merges the per-thread group tables into one list of binding sets. propose
 * checks configuration and plan shape, plans range partitions of the root scan when it can, and
 * otherwise uses a morsel exchange fed by a producer on the calling thread; it then reserves tasks
 * and returns a proposal whose open does the work. open seeds rows and samples the root scan for
 * floating SUM/AVG inputs, calls evaluate, then closes the prepared scan, worker plans, sources
 * and reservation before rethrowing a failure or returning. evaluate submits one worker per
 * granted thread, each aggregating into its own table, publishes the first failure through a
 * shared reference, joins every future and splits encounter-order fallbacks from real failures. A
 * null result at any stage means the parallel path declined and its reason was recorded.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
final class LmdbNativeParallelAggregation {

	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	/**
	 * Only static members are used; no instance is ever created.
	 */
	private LmdbNativeParallelAggregation() {
	}

	/**
	 * Uses direct attempt metrics as the parent; a null result means the parallel path declined.
	 */
	static List<BindingSet> tryEvaluate(NativeGroupIteration it, MultiJoinPlan plan, RowState row) {
		return tryEvaluate(it, plan, row, LmdbNativeAttemptMetrics.direct());
	}

	/**
	 * Proposes and opens at once; the finally block closes the proposal, which releases the task
	 * reservation whether open returns, declines with null or throws, and an IOException from open
	 * is rethrown as a QueryEvaluationException.
	 */
	static List<BindingSet> tryEvaluate(
			NativeGroupIteration it, MultiJoinPlan plan, RowState row, LmdbNativeAttemptMetrics parentMetrics) {
		LmdbNativeStrategyProposal<List<BindingSet>> proposal = propose(it, plan, row, parentMetrics);
		if (proposal == null) {
			return null;
		}
		try {
			return proposal.open();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		} finally {
			proposal.close();
		}
	}

	/**
	 * Checks run from configuration to plan shape to cost, then partition planning and finally the
	 * task quote, so a rejection before the quote holds no reservation. Once a reservation exists
	 * it is owned by the returned proposal, whose close action releases it.
	 */
	static LmdbNativeStrategyProposal<List<BindingSet>> propose(
			NativeGroupIteration it, MultiJoinPlan plan, RowState row, LmdbNativeAttemptMetrics parentMetrics) {
		if (!LmdbNativeParallelPipelines.enabled()) {
			return reject(it, "disabled");
		}
		// Native group order follows the encounter-order consumer; a morsel producer would make that order
		// scheduling-sensitive, so order-dependent downstream semantics stay serial.
		if (!SlotPlan.encounterOrderReplaySafe(plan)) {
			return reject(it, "encounter-order");
		}
		// Any one of these aggregates keeps the whole group serial.
		for (AggregateSpec spec : it.aggregates) {
			if (spec.kind == AggKind.SAMPLE
					|| spec.kind == AggKind.GROUP_CONCAT
					|| spec.kind == AggKind.CUSTOM
					|| (spec.distinct && spec.rowSlots != null)) {
				return reject(it, "serial-only-aggregate");
			}
		}
		// The root and every later step of the derived order are cast to PatternPlan further down,
		// so a child of another kind is refused here.
		for (SlotPlan child : plan.children) {
			if (!(child instanceof PatternPlan)) {
				return reject(it, "non-pattern-child");
			}
		}
		if (!LmdbNativeParallelPipelines.parallelWorkerForkable(plan.filters)) {
			return reject(it, "stateful-filter");
		}
		// A thread setting below one leaves no worker to grant.
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 1) {
			return reject(it, "single-thread");
		}
		// A NaN estimate fails the comparison and is rejected as well.
		double totalWork = plan.estimate(row);
		if (!(totalWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
			return reject(it, "below-threshold");
		}

		// Derive the order the workers will run; a tail probe chosen here is discarded without being opened.
		FactorizedTail.Selection orderSelection =
				FactorizedTail.select(plan, row, it.groupSlots, it.aggregates, LmdbNativeAttemptMetrics.direct());
		if (orderSelection.tail != null) {
			orderSelection.tail.discardUnopenedProbe();
		}
		MultiJoinPlan.OrderedPlan derived = orderSelection.derived;

		// The cast holds because every child was checked to be a PatternPlan above.
		PatternPlan root = (PatternPlan) derived.order[0];
		// Computed before any source is opened; a nonzero mask makes open sample the root scan
		// before workers start.
		long preflightAggregateSlots = preflightAggregateSlots(it, plan, derived, root, row);
		LmdbRootScanPartition[] partitions = null;
		// A planning IOException and a disabled flag both record a range rejection and drop to
		// morsel mode instead of declining the whole strategy.
		if (LmdbNativeParallelPipelines.rangePartitionEnabled()) {
			try {
				partitions = LmdbNativeExchange.tryPlanRootPartitions(
						it.source, root, row, LmdbNativeParallelPipelines.rangePartitionTarget(
								desiredWorkers, root.estimate(row)));
			} catch (IOException e) {
				LmdbNativeParallelPipelines.rejectRangePartitioning("planning-failed");
				partitions = null;
			}
		} else {
			LmdbNativeParallelPipelines.rejectRangePartitioning("flag-off");
		}
		// Without partitions the workers drain a morsel exchange, which needs one extra source for
		// the producer and is quoted as such.
		boolean morselMode = partitions == null;
		LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.quoteTasks(morselMode, desiredWorkers);
		if (reservation == null) {
			return reject(it, "task-budget");
		}
		int threads = reservation.grantedWorkers();
		// Example: 4 granted workers give 5 sources in morsel mode, with sources[4] for the
		// producer, and 4 in partition mode.
		int sourceCount = threads + (morselMode ? 1 : 0);
		// The cost uses the granted worker count, which may be lower than the desired one.
		double estCost = LmdbNativeStrategyProposal.parallelCost(totalWork, threads);
		AggregateCandidate candidate = new AggregateCandidate(
				it, plan, parentMetrics, derived, root, preflightAggregateSlots, partitions, reservation,
				threads, sourceCount);
		return new LmdbNativeStrategyProposal<>(
				candidate::open, LmdbNativeWork.exact(estCost),
				LmdbNativeWork.exact(LmdbNativeStrategyProposal.parallelStartupCost()),
				Double.NaN, "parallelAggregation", reservation::close);
	}

	/**
	 * Runs a proposal produced by propose. admit rechecks the reservation at open time, and a
	 * false result declines with its own reason before any source is opened.
	 */
	private static List<BindingSet> open(AggregateCandidate candidate) {
		NativeGroupIteration it = candidate.it;
		MultiJoinPlan plan = candidate.plan;
		LmdbNativeAttemptMetrics parentMetrics = candidate.parentMetrics;
		MultiJoinPlan.OrderedPlan derived = candidate.derived;
		PatternPlan root = candidate.root;
		long preflightAggregateSlots = candidate.preflightAggregateSlots;
		LmdbRootScanPartition[] partitions = candidate.partitions;
		LmdbNativeParallelPipelines.TaskReservation reservation = candidate.reservation;
		if (!reservation.admit()) {
			return reject(it, "task-budget-changed");
		}
		int threads = candidate.threads;
		int sourceCount = candidate.sourceCount;

		// Holds the first failure; cleanup failures further down are attached to it as suppressed
		// exceptions.
		Throwable primaryFailure = null;
		PreparedRootScan preparedRoot = null;
		MultiJoinPlan[] workerPlans = null;
		NativeLmdbQuerySource.ParallelSource[] sources = null;
		LmdbNativeAttemptMetrics metrics = null;
		List<BindingSet> results = null;
		// Reason recorded when setup declines without a failure.
		String dynamicDecline = null;
		try {
			// A child metrics object that reaches the parent only after a completed run.
			metrics = parentMetrics.child();
			// A null array means no parallel sources could be opened, which declines with
			// "snapshot-unavailable".
			sources = it.source.openParallelSources(sourceCount);
			if (sources != null) {
				// A zero preflight mask means no sampling is needed and workers can start
				// directly.
				boolean setupReady = preflightAggregateSlots == 0L;
				// Partition mode samples on the query source and discards the scan; morsel mode samples on
				// the producer source and keeps the opened scan for the producer.
				if (!setupReady && partitions != null) {
					RowState sampleRow =
							new RowState(it.source, it.layout, it.base, it.explainTarget, it.cancellation);
					// If seeding fails, setupReady stays false and the attempt declines with
					// "preflight-unavailable".
					if (NativeRowSeeder.seed(sampleRow.slots, it.layout, it.base, it.source)) {
						sampleRow.recomputeBoundMask();
						// In partition mode the sample only serves to raise an encounter-order
						// fallback; its cursor is closed at once.
						prepareFloatingRootSample(derived, root, sampleRow, preflightAggregateSlots).close();
						setupReady = true;
					}
				} else if (!setupReady) {
					RowState producerRow =
							new RowState(sources[threads], it.layout, it.base, it.explainTarget, it.cancellation);
					if (NativeRowSeeder.seed(producerRow.slots, it.layout, it.base, sources[threads])) {
						producerRow.recomputeBoundMask();
						// In morsel mode the sampled cursor and its first morsel are handed to the
						// producer, so the sampled rows are not read twice; the sample uses
						// sources[threads], the producer's own source.
						preparedRoot =
								prepareFloatingRootSample(derived, root, producerRow, preflightAggregateSlots);
						setupReady = true;
					}
				}
				if (setupReady) {
					// Each worker forks its own plan into this array.
					workerPlans = new MultiJoinPlan[threads];
				} else {
					dynamicDecline = "preflight-unavailable";
				}
			} else {
				dynamicDecline = "snapshot-unavailable";
			}
		} catch (IOException e) {
			primaryFailure = new QueryEvaluationException(e);
		} catch (RuntimeException | Error e) {
			primaryFailure = e;
		}
		// Evaluation runs only when setup produced the worker array and nothing has failed.
		if (primaryFailure == null && workerPlans != null) {
			try {
				results = evaluate(
						it, plan, workerPlans, root, sources, threads, metrics, preparedRoot, partitions);
			} catch (RuntimeException | Error problem) {
				primaryFailure = problem;
			}
		}
		// Close all handles before results are returned.
		try (NativeExecutionPhaseEvent.Span cleanup = NativeExecutionPhaseEvent.start(
				"coordinator-cleanup", it.cancellation)) {
			if (preparedRoot != null) {
				try {
					preparedRoot.close();
				} catch (RuntimeException | Error closeFailure) {
					cleanup.resourceFailed();
					primaryFailure = addCleanupFailure(primaryFailure, closeFailure);
				}
			}
			// Workers set their own slot to null on exit, so this pass deals with what the array
			// still holds.
			primaryFailure = LmdbNativeParallelPipelines.closeWorkerPlans(
					workerPlans, 0, primaryFailure, cleanup);
			primaryFailure = LmdbNativeParallelPipelines.closeSources(sources, primaryFailure, cleanup);
			try {
				reservation.close();
			} catch (RuntimeException | Error closeFailure) {
				cleanup.resourceFailed();
				primaryFailure = addCleanupFailure(primaryFailure, closeFailure);
			}
			cleanup.complete();
		}
		// IOExceptions were already wrapped, so only RuntimeExceptions and Errors can remain here.
		if (primaryFailure != null) {
			if (primaryFailure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw (Error) primaryFailure;
		}
		// Cancellation and the probe deadline are checked even after a clean run, before declining
		// or returning.
		it.cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		// Falls back to a generic reason when setup ended without one being recorded.
		if (workerPlans == null) {
			return reject(it, dynamicDecline != null ? dynamicDecline : "worker-plan-unavailable");
		}
		// Parallel-run metrics and partition counters are recorded only for a run that produced
		// results.
		metrics.recordParallelRun();
		metrics.commitToParent();
		if (partitions != null) {
			LmdbNativeParallelPipelines.RANGE_PARTITION_RUNS.incrementAndGet();
			LmdbNativeParallelPipelines.RANGE_PARTITIONS_PLANNED.addAndGet(partitions.length);
			// This run used partitions, so the last range rejection no longer applies.
			LmdbNativeParallelPipelines.LAST_RANGE_REJECTION.set(null);
			// The label is stored only when explain records execution paths, and is read back on
			// this same thread by consumeLastStrategyLabel.
			if (LmdbNativeExplain.recordsExecutionPaths(it.explainTarget)) {
				LAST_STRATEGY_LABEL.set(LmdbNativeParallelPipelines
						.parallelStrategyLabel("parallelAggregation", threads, partitions.length));
			}
		} else if (LmdbNativeExplain.recordsExecutionPaths(it.explainTarget)) {
			LAST_STRATEGY_LABEL.set(LmdbNativeParallelPipelines
					.parallelStrategyLabel("parallelAggregation", threads, 0));
		}
		return results;
	}

	/**
	 * Generic so the same null serves as a declined proposal or a declined result list.
	 */
	private static <T> T reject(NativeGroupIteration it, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(it.explainTarget, "parallelAggregation", reason);
		return null;
	}

	/**
	 * Carries everything propose worked out so open can run later without repeating the checks;
	 * all fields are final.
	 */
	private static final class AggregateCandidate {
		final NativeGroupIteration it;
		final MultiJoinPlan plan;
		final LmdbNativeAttemptMetrics parentMetrics;
		final MultiJoinPlan.OrderedPlan derived;
		final PatternPlan root;
		final long preflightAggregateSlots;
		final LmdbRootScanPartition[] partitions;
		final LmdbNativeParallelPipelines.TaskReservation reservation;
		final int threads;
		final int sourceCount;

		AggregateCandidate(
				NativeGroupIteration it,
				MultiJoinPlan plan,
				LmdbNativeAttemptMetrics parentMetrics,
				MultiJoinPlan.OrderedPlan derived,
				PatternPlan root,
				long preflightAggregateSlots,
				LmdbRootScanPartition[] partitions,
				LmdbNativeParallelPipelines.TaskReservation reservation,
				int threads,
				int sourceCount) {
			this.it = it;
			this.plan = plan;
			this.parentMetrics = parentMetrics;
			this.derived = derived;
			this.root = root;
			this.preflightAggregateSlots = preflightAggregateSlots;
			this.partitions = partitions;
			this.reservation = reservation;
			this.threads = threads;
			this.sourceCount = sourceCount;
		}

		List<BindingSet> open() {
			return LmdbNativeParallelAggregation.open(this);
		}
	}

	/**
	 * Thread-local because the label is set by the thread that ran open and read back afterwards
	 * by that same thread.
	 */
	private static final ThreadLocal<String> LAST_STRATEGY_LABEL = new ThreadLocal<>();

	/**
	 * Reads and clears in one call, so a stale label never leaks into a later query on the same
	 * thread; returns the plain strategy name when none was set.
	 */
	static String consumeLastStrategyLabel() {
		String label = LAST_STRATEGY_LABEL.get();
		LAST_STRATEGY_LABEL.remove();
		return label != null ? label : "parallelAggregation";
	}

	/**
	 * Non-distinct SUM/AVG slots first produced by the root pattern, returned only when the plan has no
	 * filters and the remaining branches share no fresh slots; {@code 0} otherwise.
	 */
	private static long preflightAggregateSlots(
			NativeGroupIteration it, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, PatternPlan root,
			RowState row) {
		// With filters present no sampling is done and the mask is zero.
		if (plan.filters.length != 0) {
			return 0L;
		}
		long aggregateSlots = 0L;
		for (AggregateSpec aggregate : it.aggregates) {
			if (!aggregate.distinct
					&& aggregate.slot >= 0
					&& (aggregate.kind == AggKind.SUM || aggregate.kind == AggKind.AVG)) {
				// Example: SUM on slot 3 and AVG on slot 1 give the mask 0b1010.
				aggregateSlots |= 1L << aggregate.slot;
			}
		}
		// Keeps only aggregate slots that the root binds freshly, given what the row already
		// binds.
		long rootAggregateSlots =
				aggregateSlots & root.freshProducedMask(row.boundMask());
		// Branch overlap is measured against the row's bound slots plus every slot the root
		// produces.
		if (rootAggregateSlots != 0L
				&& !branchesShareFreshSlots(derived, row.boundMask() | root.producedMask())) {
			return rootAggregateSlots;
		}
		return 0L;
	}

	/**
	 * Opens the root scan on {@code sample} and reads its first morsel. A row whose aggregate fields hold a
	 * floating ID and that matches every remaining branch forces the encounter-order fallback; otherwise the
	 * open cursor and the first morsel are returned.
	 */
	private static PreparedRootScan prepareFloatingRootSample(
			MultiJoinPlan.OrderedPlan derived, PatternPlan root, RowState sample, long rootAggregateSlots)
			throws IOException {
		// The raw cursor passes to the returned PreparedRootScan on success and is closed here on
		// failure.
		PatternCursor cursor = root.openRaw(sample);
		PreflightBranchProbes branches = null;
		try {
			int aggregateFields = aggregateQuadFieldMask(root, rootAggregateSlots);
			// Room for 1024 quads of four longs each, and fill reads at most 1024 rows.
			long[] quads = new long[4096];
			int rows = cursor.fill(quads, 1024);
			// An empty root yields the open cursor with no first morsel.
			if (rows == 0) {
				return new PreparedRootScan(cursor, null);
			}
			// Trims a short batch, e.g. 10 rows keep the first 40 longs.
			if (rows < 1024) {
				quads = Arrays.copyOf(quads, rows * 4);
			}
			LmdbNativeExchange.Morsel firstMorsel = new LmdbNativeExchange.Morsel(quads, rows);
			for (int i = 0; i < rows; i++) {
				int offset = i * 4;
				// Rows whose aggregate fields hold no floating ID are skipped without binding.
				if (!containsFloatingId(quads, offset, aggregateFields)) {
					continue;
				}
				int mark = sample.mark();
				// A row the root refuses to bind cannot reach the aggregate, so its partial
				// bindings are undone and it is skipped.
				if (!root.bind(quads, offset, sample)) {
					sample.rollback(mark);
					continue;
				}
				// With a single pattern a bound root row is already a full result, so a floating
				// value would reach the aggregate.
				if (derived.order.length == 1) {
					throw EncounterOrderFallback.floatingSumOrAvg();
				}
				// Probes are created lazily, only once a floating row has been bound.
				if (branches == null) {
					branches = new PreflightBranchProbes(derived, sample.source);
				}
				if (branches.everyBranchMatches(sample)) {
					throw EncounterOrderFallback.floatingSumOrAvg();
				}
				// The row failed some branch; rolling back returns the sample to its seeded state
				// for the next row.
				sample.rollback(mark);
			}
			// On success only the probes are closed; the cursor stays open for the caller.
			if (branches != null) {
				branches.close();
			}
			return new PreparedRootScan(cursor, firstMorsel);
		} catch (IOException | RuntimeException | Error problem) {
			Throwable failure = problem;
			if (branches != null) {
				failure = branches.closeProbes(failure);
			}
			try {
				cursor.close();
			} catch (RuntimeException | Error closeFailure) {
				failure = addPreflightCleanupFailure(failure, closeFailure);
			}
			if (failure instanceof IOException ioException) {
				throw ioException;
			}
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw (Error) failure;
		}
	}

	/** All probes for one preflight sample. */
	private static final class PreflightBranchProbes implements AutoCloseable {
		/**
		 * Branches are the steps after the root; lastKeys holds four lookup keys per branch,
		 * alongside the validity and match result of the last probe.
		 */
		final PatternPlan[] branches;
		final NativeLmdbQuerySource.NativeProbe[] probes;
		final NativeLmdbQuerySource source;
		final long[] lastKeys;
		final boolean[] lastKeyValid;
		final boolean[] lastMatches;
		boolean closed;

		PreflightBranchProbes(MultiJoinPlan.OrderedPlan derived, NativeLmdbQuerySource source) {
			int branchCount = derived.order.length - 1;
			this.branches = new PatternPlan[branchCount];
			this.probes = new NativeLmdbQuerySource.NativeProbe[branchCount];
			this.source = source;
			this.lastKeys = new long[branchCount * 4];
			this.lastKeyValid = new boolean[branchCount];
			this.lastMatches = new boolean[branchCount];
			for (int i = 0; i < branchCount; i++) {
				branches[i] = (PatternPlan) derived.order[i + 1];
			}
		}

		/**
		 * Returns true only if every branch has at least one row under the sample's bindings,
		 * stopping at the first miss. Each branch remembers its last lookup key and result, so
		 * consecutive floating rows that bind the same keys, e.g. the same subject, reuse the
		 * earlier answer without opening a cursor.
		 */
		boolean everyBranchMatches(RowState sample) throws IOException {
			for (int i = 0; i < branches.length; i++) {
				PatternPlan branch = branches[i];
				int keyOffset = i * 4;
				long subj = memoKey(branch.s, sample.slots);
				long pred = memoKey(branch.p, sample.slots);
				long obj = memoKey(branch.o, sample.slots);
				long context = memoKey(branch.c, sample.slots);
				if (lastKeyValid[i]
						&& lastKeys[keyOffset] == subj
						&& lastKeys[keyOffset + 1] == pred
						&& lastKeys[keyOffset + 2] == obj
						&& lastKeys[keyOffset + 3] == context) {
					if (!lastMatches[i]) {
						return false;
					}
					continue;
				}
				NativeLmdbQuerySource.NativeProbe probe = probes[i];
				if (probe == null) {
					// The deferred probe acquires its native probe only on first open.
					probe = new DeferredNativeProbe(source);
					probes[i] = probe;
				}
				boolean matches;
				try (RowCursor cursor = branch.open(sample, probe)) {
					matches = cursor.next();
				}
				lastKeys[keyOffset] = subj;
				lastKeys[keyOffset + 1] = pred;
				lastKeys[keyOffset + 2] = obj;
				lastKeys[keyOffset + 3] = context;
				lastKeyValid[i] = true;
				lastMatches[i] = matches;
				if (!matches) {
					return false;
				}
			}
			return true;
		}

		private static long memoKey(Term term, long[] slots) {
			return term.bindConstant ? slots[term.slot] : term.lookup(slots);
		}

		/**
		 * Throws the first probe close failure with later ones suppressed; a second call does
		 * nothing.
		 */
		@Override
		public void close() {
			Throwable failure = closeProbes(null);
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure != null) {
				throw (Error) failure;
			}
		}

		/**
		 * Returns the merged failure instead of throwing, so the failure path can attach it to its
		 * own problem; once closed it returns primary unchanged.
		 */
		private Throwable closeProbes(Throwable primary) {
			if (closed) {
				return primary;
			}
			closed = true;
			Throwable failure = primary;
			for (NativeLmdbQuerySource.NativeProbe probe : probes) {
				if (probe != null) {
					try {
						probe.close();
					} catch (RuntimeException | Error closeFailure) {
						failure = addPreflightCleanupFailure(failure, closeFailure);
					}
				}
			}
			return failure;
		}
	}

	/**
	 * Delays source.newProbe until the first open, so a branch never probed holds no native probe.
	 * After close it refuses to open, and close clears the delegate before closing it so a failing
	 * close is not attempted twice.
	 */
	private static final class DeferredNativeProbe implements NativeLmdbQuerySource.NativeProbe {
		private final NativeLmdbQuerySource source;
		private NativeLmdbQuerySource.NativeProbe delegate;
		private boolean closed;

		private DeferredNativeProbe(NativeLmdbQuerySource source) {
			this.source = source;
		}

		@Override
		public RecordIterator open(long subj, long pred, long obj, long context) throws IOException {
			if (closed) {
				throw new IllegalStateException("retained preflight probe is closed");
			}
			if (delegate == null) {
				delegate = source.newProbe();
				if (delegate == null) {
					throw new IllegalStateException("native query source returned a null retained probe");
				}
			}
			return delegate.open(subj, pred, obj, context);
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			NativeLmdbQuerySource.NativeProbe active = delegate;
			delegate = null;
			if (active != null) {
				active.close();
			}
		}
	}

	/**
	 * Owns the sampled root cursor; firstMorsel is null when the scan was empty, and close runs
	 * the cursor's close at most once.
	 */
	private static final class PreparedRootScan implements AutoCloseable {
		final PatternCursor cursor;
		final LmdbNativeExchange.Morsel firstMorsel;
		boolean closed;

		private PreparedRootScan(PatternCursor cursor, LmdbNativeExchange.Morsel firstMorsel) {
			this.cursor = cursor;
			this.firstMorsel = firstMorsel;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				cursor.close();
			}
		}
	}

	/**
	 * Example: root plus seed slots 0b0011, a branch producing 0b0110 adds fresh 0b0100, and a
	 * later branch producing 0b0101 has fresh 0b0100 again, so the branches share a fresh slot and
	 * the result is true.
	 */
	private static boolean branchesShareFreshSlots(MultiJoinPlan.OrderedPlan derived, long rootAndSeedSlots) {
		long seen = 0L;
		for (int i = 1; i < derived.order.length; i++) {
			long fresh = derived.order[i].producedMask() & ~rootAndSeedSlots;
			if ((seen & fresh) != 0L) {
				return true;
			}
			seen |= fresh;
		}
		return false;
	}

	/**
	 * Bits 0 to 3 stand for subject, predicate, object and context; e.g. an object term on a slot
	 * in the mask gives 0b0100.
	 */
	private static int aggregateQuadFieldMask(PatternPlan root, long slots) {
		int fields = 0;
		fields = addAggregateField(fields, root.s, 0, slots);
		fields = addAggregateField(fields, root.p, 1, slots);
		fields = addAggregateField(fields, root.o, 2, slots);
		return addAggregateField(fields, root.c, 3, slots);
	}

	private static int addAggregateField(int fields, Term term, int field, long slots) {
		// A term with a negative slot never adds a field.
		return term.slot >= 0 && (slots & (1L << term.slot)) != 0L ? fields | (1 << field) : fields;
	}

	private static boolean containsFloatingId(long[] quads, int offset, int fields) {
		// Only the quad fields bound to aggregate slots are checked; ID types -1 and 18 count as floating.
		while (fields != 0) {
			// Walks the set bits from lowest to highest; e.g. 0b1100 checks field 2 and then field
			// 3, since fields & (fields - 1) clears the lowest bit.
			int field = Integer.numberOfTrailingZeros(fields);
			int type = ValueIds.getIdType(quads[offset + field]);
			if (type == -1 || type == 18) {
				return true;
			}
			fields &= fields - 1;
		}
		return false;
	}

	/**
	 * A null primary lets the cleanup failure take its place; the identity check avoids
	 * suppressing an exception into itself, which Throwable.addSuppressed rejects.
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

	// When the primary problem carries an encounter-order fallback, a cleanup failure replaces it.
	private static Throwable addPreflightCleanupFailure(Throwable primary, Throwable cleanup) {
		return EncounterOrderFallback.find(primary) != null
				? cleanup
				: addCleanupFailure(primary, cleanup);
	}

	/**
	 * Morsel-mode entry point that reuses the given worker plans without forking.
	 */
	static List<BindingSet> evaluate(
			NativeGroupIteration it, MultiJoinPlan[] workerPlans, PatternPlan root,
			NativeLmdbQuerySource.ParallelSource[] sources, int threads, LmdbNativeAttemptMetrics metrics,
			PreparedRootScan preparedRoot) {
		return evaluate(it, workerPlans, root, sources, threads, metrics, preparedRoot, null);
	}

	static List<BindingSet> evaluate(
			NativeGroupIteration it, MultiJoinPlan[] workerPlans, PatternPlan root,
			NativeLmdbQuerySource.ParallelSource[] sources, int threads, LmdbNativeAttemptMetrics metrics,
			PreparedRootScan preparedRoot, LmdbRootScanPartition[] plannedPartitions) {
		// A null template makes each worker use its workerPlans entry as given.
		return evaluate(it, null, workerPlans, root, sources, threads, metrics,
				preparedRoot, plannedPartitions);
	}

	/**
	 * Fork a worker plan per admitted task from {@code templatePlan} on the worker thread
	 * immediately before use, or reuse {@code workerPlans} as-is when no template is given.
	 */
	static List<BindingSet> evaluate(
			NativeGroupIteration it, MultiJoinPlan templatePlan, MultiJoinPlan[] workerPlans, PatternPlan root,
			NativeLmdbQuerySource.ParallelSource[] sources, int threads, LmdbNativeAttemptMetrics metrics,
			PreparedRootScan preparedRoot, LmdbRootScanPartition[] plannedPartitions) {
		// A source per worker, plus one producer source in morsel mode.
		int expectedSources = threads + (plannedPartitions != null ? 0 : 1);
		// The arrays must match the admitted count, or worker indices and the producer's source
		// slot would not line up.
		if (workerPlans == null || workerPlans.length != threads || sources == null || sources.length != expectedSources) {
			throw new IllegalArgumentException("parallel worker plans and sources must match the admitted task count");
		}
		// Bounded at two morsels per worker, e.g. 8 for 4 workers.
		ArrayBlockingQueue<LmdbNativeExchange.Morsel> queue =
				new ArrayBlockingQueue<>(threads * 2);
		// In partition mode workers take partitions from this shared queue until it is empty, and
		// no producer runs.
		ConcurrentLinkedQueue<LmdbRootScanPartition> partitions = plannedPartitions != null
				? new ConcurrentLinkedQueue<>(Arrays.asList(plannedPartitions)) : null;
		AtomicReference<Throwable> failure = new AtomicReference<>();
		ArrayList<Future<NativeGroupTable>> futures = new ArrayList<>(threads);
		ArrayList<NativeGroupTable> results = new ArrayList<>(threads);
		FailureOutcome problems = new FailureOutcome();
		// Each worker gets its own child metrics; they reach the parent only after a successful
		// merge.
		LmdbNativeAttemptMetrics[] workerMetrics = new LmdbNativeAttemptMetrics[threads];
		for (int i = 0; i < threads; i++) {
			workerMetrics[i] = metrics.child();
		}
		Throwable submissionFailure = null;
		for (int i = 0; i < threads; i++) {
			NativeLmdbQuerySource source = sources[i];
			LmdbNativeAttemptMetrics workerMetric = workerMetrics[i];
			int worker = i;
			try {
				// Each worker replays the caller's execution context on its own thread.
				NativeExecutionContext.WorkerContext replayContext =
						NativeExecutionContext.captureWorkerContext();
				futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
					// Forking and filter setup execute under the same replayed scope as scanning.
					MultiJoinPlan workerPlan = null;
					// Turns true just before runWorkerOwned takes over closing the plan's filters;
					// until then the finally block must close them.
					boolean handedToWorkerRunner = false;
					try (QueryExecutionContext.Activation replayScope = replayContext.activate();
							NativeExecutionPhaseEvent.InputScope inputPhases =
									NativeExecutionPhaseEvent.inputScope(it.cancellation)) {
						workerPlan = templatePlan == null
								? workerPlans[worker]
								: LmdbNativeParallelPipelines.forkWorkerPlan(templatePlan,
										NativeScalarPlan.WorkerContext.forSource(source, it.evaluationContext));
						// Each worker writes only its own slot.
						workerPlans[worker] = workerPlan;
						handedToWorkerRunner = true;
						NativeExecutionPhaseEvent.activateInput("scan", it.cancellation);
						if (workerPlan.filters.length != 0) {
							NativeExecutionPhaseEvent.activateInput("expressions", it.cancellation);
						}
						NativeGroupTable result = runWorkerOwned(
								it, workerPlan, root, source, queue, partitions, failure, workerMetric);
						// Input phases complete only when no worker has failed.
						if (failure.get() == null) {
							inputPhases.complete();
						}
						return result;
					} catch (Throwable workerProblem) {
						// Publish the first failure so the other workers and the producer can stop.
						failure.compareAndSet(null, workerProblem);
						throw workerProblem;
					} finally {
						// A plan that never reached runWorkerOwned, which closes its filters, is closed here.
						if (!handedToWorkerRunner && workerPlan != null) {
							// A filter close failure becomes the published failure if none exists
							// yet; otherwise it is suppressed into whichever failure won the race.
							Throwable closeFailure =
									LmdbNativeParallelPipelines.closePlanFilters(workerPlan, null);
							if (closeFailure != null) {
								Throwable primary = failure.get();
								if (primary == null) {
									if (failure.compareAndSet(null, closeFailure)) {
										primary = closeFailure;
									} else {
										primary = failure.get();
									}
								}
								if (primary != null && primary != closeFailure) {
									primary.addSuppressed(closeFailure);
								}
							}
						}
						// Cleared on every exit so the coordinator's cleanup does not close this
						// plan again.
						workerPlans[worker] = null;
					}
				}));
			} catch (RuntimeException | Error problem) {
				submissionFailure = problem;
				failure.compareAndSet(null, problem);
				break;
			}
		}
		// Plans from index futures.size() on belong to workers that never started.
		if (submissionFailure != null) {
			// Close the plans of workers that were never submitted.
			submissionFailure =
					LmdbNativeParallelPipelines.closeWorkerPlans(workerPlans, futures.size(), submissionFailure);
		}
		Throwable producerFailure = null;
		// The producer runs on the calling thread, only in morsel mode and only when every worker
		// was submitted.
		if (submissionFailure == null && partitions == null) {
			try {
				produce(it, root, sources[threads], queue, threads, failure, preparedRoot);
			} catch (Throwable producerProblem) {
				producerFailure = producerProblem;
				failure.compareAndSet(null, producerProblem);
			}
		}
		problems.add(submissionFailure);
		problems.add(producerFailure);
		// Join every worker before anything reads its results or closes a plan or source it may still
		// touch; an interrupted wait is retried.
		boolean interrupted = false;
		// An interrupt keeps the wait going, since the worker may still touch plans and sources;
		// the interrupt flag is restored once all workers are joined.
		for (Future<NativeGroupTable> future : futures) {
			while (true) {
				try {
					results.add(future.get());
					break;
				} catch (InterruptedException e) {
					interrupted = true;
					failure.compareAndSet(null, e);
					problems.add(e);
				} catch (ExecutionException e) {
					problems.add(e.getCause() != null ? e.getCause() : e);
					break;
				} catch (CancellationException e) {
					problems.add(e);
					break;
				} catch (RuntimeException | Error e) {
					problems.add(e);
					break;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		// The published failure may already have been added; FailureOutcome ignores an identical
		// object.
		problems.add(failure.get());
		// A real failure outranks a fallback; a QueryEvaluationException passes through unchanged
		// and anything else is wrapped.
		if (problems.realFailure != null) {
			throw problems.realFailure instanceof QueryEvaluationException
					? (QueryEvaluationException) problems.realFailure
					: new QueryEvaluationException(problems.realFailure);
		}
		if (problems.fallback != null) {
			throw problems.fallback;
		}
		// Reached only when every future returned a table, so there is one table per worker.
		List<BindingSet> merged = mergeResults(it, results, metrics);
		// Worker metrics are committed only after a successful merge.
		for (NativeGroupTable table : results) {
			if (table.factorizedTailUsed) {
				table.workerMetrics.recordFactorizedTailEngaged();
			}
			table.workerMetrics.commitToParent();
		}
		return merged;
	}

	/** Separates encounter-order fallbacks from real failures among the worker outcomes. */
	static final class FailureOutcome {
		Throwable realFailure;
		EncounterOrderFallback fallback;

		void add(Throwable problem) {
			if (problem == null) {
				return;
			}
			EncounterOrderFallback candidate = EncounterOrderFallback.find(problem);
			if (candidate != null) {
				fallback = candidate;
				addRealFailure(EncounterOrderFallback.realFailure(problem));
			} else {
				addRealFailure(problem);
			}
		}

		private void addRealFailure(Throwable problem) {
			if (problem == null) {
				return;
			}
			if (realFailure == null) {
				realFailure = problem;
			} else if (realFailure != problem) {
				realFailure.addSuppressed(problem);
			}
		}
	}

	/**
	 * Feed root-scan morsels into the exchange, continuing the prepared scan when there is one.
	 */
	static void produce(
			NativeGroupIteration it, PatternPlan root, NativeLmdbQuerySource producerSource,
			ArrayBlockingQueue<LmdbNativeExchange.Morsel> queue, int workers,
			AtomicReference<Throwable> failure, PreparedRootScan preparedRoot) throws IOException {
		// Continues the sampled cursor, passing along the first morsel that was already read.
		if (preparedRoot != null) {
			LmdbNativeExchange.produceMorsels(
					preparedRoot.cursor, preparedRoot.firstMorsel, queue, workers, failure, new AtomicBoolean(),
					it.cancellation);
			return;
		}
		// Without a prepared scan the producer seeds its own row and passes null to the exchange
		// when seeding fails.
		RowState row = new RowState(producerSource, it.layout, it.base, it.explainTarget, it.cancellation);
		boolean seeded = NativeRowSeeder.seed(row.slots, it.layout, it.base, producerSource);
		if (seeded) {
			row.recomputeBoundMask();
		}
		LmdbNativeExchange.produceMorsels(root, seeded ? row : null, queue, workers, failure, new AtomicBoolean());
	}

	/**
	 * Seed a row identically to the query thread, then drain the exchange as the leftmost cursor of this
	 * thread's own fork of the serial plan, aggregating into a worker-local table.
	 */
	static NativeGroupTable runWorker(
			NativeGroupIteration it, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, PatternPlan root,
			NativeLmdbQuerySource source, ArrayBlockingQueue<LmdbNativeExchange.Morsel> queue,
			AtomicReference<Throwable> failure, LmdbNativeAttemptMetrics metrics) throws IOException {
		return runWorker(
				it, plan, derived, root, source, queue, null, failure, metrics);
	}

	/**
	 * Seeding must succeed because the query thread seeded the same layout and base. With no
	 * derived order it re-derives one and checks that the root matches; with a given order a tail
	 * is probed only when there are at least two steps. The chain covers the steps not taken by
	 * the tail, e.g. 4 steps with a 2-branch tail give a chain of 2.
	 */
	static NativeGroupTable runWorker(
			NativeGroupIteration it, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, PatternPlan root,
			NativeLmdbQuerySource source, ArrayBlockingQueue<LmdbNativeExchange.Morsel> queue,
			ConcurrentLinkedQueue<LmdbRootScanPartition> partitions,
			AtomicReference<Throwable> failure, LmdbNativeAttemptMetrics metrics) throws IOException {
		RowState row = new RowState(source, it.layout, it.base, it.explainTarget, it.cancellation);
		if (!NativeRowSeeder.seed(row.slots, it.layout, it.base, source)) {
			throw new IllegalStateException("worker seeding diverged from the query thread");
		}
		row.recomputeBoundMask();
			AggContext ctx = new AggContext(source, it.strictCompare, true, true);
			FactorizedTail tail;
			if (derived == null) {
				// The fork re-derives the order; its root must be the one the exchange is fed from.
				FactorizedTail.Selection selection =
						FactorizedTail.select(plan, row, it.groupSlots, it.aggregates, metrics);
				derived = selection.derived;
				tail = selection.tail;
				if (derived.order[0] != root) {
					throw new IllegalStateException("worker physical root diverged from the shared morsel root");
				}
			} else {
				tail = derived.order.length >= 2
						? FactorizedTail.probe(
								derived, plan.filters, row.boundMask(), it.groupSlots, it.aggregates, metrics)
						: null;
			}
			NativeGroupTable result = null;
			Throwable failureOutcome = null;
			try {
				int chainLength =
						tail != null ? derived.order.length - tail.branchCount() : derived.order.length;
				// The leftmost cursor reads partitions from the shared queue in partition mode, or
				// morsels from the exchange otherwise.
				RowCursor leftmost = partitions != null
						? new LmdbNativeExchange.PartitionCursor(
								partitions, root, row, failure, new AtomicBoolean())
						: new LmdbNativeExchange.MorselCursor(queue, root, row, failure);
				FactorizedTail.MemoBudget prefixBudget = tail != null ? tail.memoBudget
						: new FactorizedTail.MemoBudget(FactorizedTail.MEMO_BYPASSES, metrics);
				// A tail that groups by itself needs a tail-grouped table; otherwise a parallel
				// table keyed by the group slots is used.
				NativeGroupTable table = tail != null && tail.groupsByTail()
						? NativeGroupTable.tailGrouped(
								it.aggregates, ctx, it.hashDistinctChannels)
						: NativeGroupTable.createParallel(
								it.groupSlots, it.aggregates, ctx, it.hashDistinctChannels, true);
				// The chunk pipeline may supply the prefix; when it returns null or is disabled,
				// the plain chain is opened from the leftmost cursor.
				RowCursor prefix = LmdbNativeChunkPipeline.externalRootCandidateEnabled()
						? LmdbNativeChunkPipeline.tryOpenPrefixFrom(
								plan, derived, chainLength, row, leftmost, prefixBudget)
						: null;
				if (prefix == null) {
					prefix = plan.openChainFrom(derived, leftmost, chainLength, row);
				}
				try (RowCursor cursor = prefix) {
					// Rows go to the tail's grouping, to factorized aggregation or straight into
					// the table, according to the tail found.
					if (tail != null && tail.groupsByTail()) {
						while (row.advance(cursor)) {
							tail.aggregateGrouped(row, table.longGroups(), ctx);
						}
					} else if (tail != null) {
						while (row.advance(cursor)) {
							table.aggregateFactorized(row, tail);
						}
					} else {
						while (row.advance(cursor)) {
							table.add(row);
						}
					}
				}
				// These marks let evaluate commit worker metrics and record tail use after the
				// merge.
				table.factorizedTailUsed = tail != null;
				table.workerMetrics = metrics;
				result = table;
			} catch (IOException | RuntimeException | Error problem) {
				failureOutcome = problem;
			}
			// The tail is closed on both success and failure, and a close failure is attached to
			// any earlier problem.
			if (tail != null) {
				try {
					tail.close();
				} catch (RuntimeException | Error closeFailure) {
					failureOutcome = addCleanupFailure(failureOutcome, closeFailure);
				}
			}
			// Rethrows the recorded problem with its original type.
			if (failureOutcome instanceof IOException ioException) {
				throw ioException;
			}
			if (failureOutcome instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failureOutcome instanceof Error error) {
				throw error;
			}
			return result;
	}

	/** Runs a worker and always closes its plan's filters afterwards. */
	private static NativeGroupTable runWorkerOwned(
		NativeGroupIteration it, MultiJoinPlan plan, PatternPlan root, NativeLmdbQuerySource source,
		ArrayBlockingQueue<LmdbNativeExchange.Morsel> queue,
		ConcurrentLinkedQueue<LmdbRootScanPartition> partitions, AtomicReference<Throwable> failure,
		LmdbNativeAttemptMetrics metrics) throws IOException {
		// Filters are closed whether the worker returned or threw, and a close failure is merged
		// into the worker's problem.
		NativeGroupTable result = null;
		Throwable failureOutcome = null;
		try {
			result = runWorker(it, plan, null, root, source, queue, partitions, failure, metrics);
			} catch (IOException | RuntimeException | Error problem) {
				failureOutcome = problem;
			}
			failureOutcome = LmdbNativeParallelPipelines.closePlanFilters(plan, failureOutcome);
			if (failureOutcome instanceof IOException ioException) {
				throw ioException;
			}
			if (failureOutcome instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			if (failureOutcome instanceof Error error) {
				throw error;
			}
			return result;
	}

	/**
	 * Merges every table into the first in worker order, checking cancellation at each merge, and
	 * turns the merged table into result rows; the list must not be empty.
	 */
	static List<BindingSet> mergeResults(
			NativeGroupIteration it, ArrayList<NativeGroupTable> results, LmdbNativeAttemptMetrics metrics) {
		NativeGroupTable merged = results.get(0);
		for (int i = 1; i < results.size(); i++) {
			merged.mergeFrom(results.get(i), it.cancellation);
		}
		return merged.results(it, metrics);
	}
}
