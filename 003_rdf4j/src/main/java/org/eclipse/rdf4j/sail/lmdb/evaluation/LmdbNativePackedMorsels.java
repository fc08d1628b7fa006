/*
 * Runs a packed factor-tree plan on several worker threads by splitting it into jobs and, inside
 * each job, into ranges of root ids (morsels) that workers claim one at a time. eligible and
 * quoteCapacity check configuration and estimated work before anything is opened. tryRows and
 * tryAggregate open a Session, which splits the plan, reserves worker tasks, page memory and one
 * parallel source per worker, then starts runWorker on each worker. In row mode, workers fill
 * fixed-size Pages from a bounded free pool and emit them, and the Rows cursor expands each stored
 * weight into repeated rows and recycles pages. In aggregate mode, rows go into per-worker group
 * tables that are merged at the end, or into one synchronized typed store that is ordered by root
 * ordinals; Session.close releases everything and attaches later failures as suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.UnaryOperator;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProjectionLayout;

final class LmdbNativePackedMorsels {

	/**
	 * System property for the number of root ids per morsel; read by morselRows.
	 */
	static final String ROWS_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.morselRows";

	/**
	 * System property for rows per output page; outputPageRows clamps it to 1..4096.
	 */
	static final String OUTPUT_ROWS_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.outputRows";

	/**
	 * System property for queued pages per worker; Session.open clamps it to 1..16 and defaults to
	 * 2.
	 */
	static final String QUEUE_PAGES_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.queuePagesPerWorker";

	/**
	 * Incremented once for each row session that started successfully.
	 */
	static final AtomicLong ROW_RUNS = new AtomicLong();

	/**
	 * Incremented only for aggregate runs that finished without being stopped.
	 */
	static final AtomicLong AGGREGATE_RUNS = new AtomicLong();

	/**
	 * Running sum of completed work units (one morsel claim or one unmorseled job) from every
	 * started session, added when the session closes.
	 */
	static final AtomicLong MORSELS = new AtomicLong();

	private LmdbNativePackedMorsels() {
	}

	/**
	 * Falls back to the minimum roots per partition and is floored at 1, so partitionWork never
	 * divides by zero; a property of 0 becomes 1.
	 */
	static long morselRows() {
		return Math.max(1L,
				Long.getLong(ROWS_PROPERTY, LmdbNativePackedFtree.parallelMinRootsPerPartition()));
	}

	static int outputPageRows() {
		// Default 256; a property of 10000 gives 4096 and -5 gives 1.
		return Math.max(1, Math.min(4096, Integer.getInteger(OUTPUT_ROWS_PROPERTY, 256)));
	}

	/**
	 * Checks the configuration switches, that at least two threads are configured, and that the
	 * row is unordered, unmetered and not cancelled. Requiring QUERY ownership means a row built
	 * by workerRow, which is marked OUTER_PIPELINE, never qualifies, so plans run inside a worker
	 * do not fork again.
	 */
	static boolean eligible(SlotPlan plan, RowState row) {
		return LmdbNativePackedFtree.enabled()
				&& LmdbNativePackedFtree.parallelGroupsEnabled()
				&& LmdbNativeParallelPipelines.enabled() && LmdbNativeParallelPipelines.configuredThreads() >= 2
				&& row.parallelOwnership == RowState.ParallelOwnership.QUERY
				&& !row.encounterOrderRequired && row.exactValuesMetrics == null
				&& !row.cancellation.isCancellationRequested()
				&& SlotPlan.encounterOrderReplaySafe(plan) && forkable(plan);
	}

	/**
	 * True as soon as any aggregate is other than a non-distinct COUNT; such programs use the
	 * shared typed store instead of per-worker tables. An empty array gives false. For example,
	 * COUNT(*) with COUNT(DISTINCT ?x) gives true.
	 */
	static boolean usesSharedAggregateStore(AggregateSpec[] aggregates) {
		for (AggregateSpec spec : aggregates) {
			if (spec.kind != AggKind.COUNT || spec.distinct) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Estimates work without opening sources and quotes a task reservation, which the returned
	 * Capacity owns. It returns null when ineligible, when there is no source, when there are
	 * fewer than two units, or when half the roots fall below the per-partition floor. For
	 * example, 1000 roots with a floor of 400 passes, because 500 >= 400, and with morselRows 256
	 * it asks for at most ceil(1000/256) = 4 workers.
	 */
	static Capacity quoteCapacity(SlotPlan plan, RowState row) {
		if (!eligible(plan, row) || row.source == null) {
			return null;
		}
		PartitionWork work = partitionWork(plan, row);
		if (work.units < 2d || work.roots / 2d < LmdbNativePackedFtree.parallelMinRootsPerPartition()) {
			return null;
		}
		int desired = LmdbNativeParallelPipelines.configuredThreads();
		// The unit count is used as a cap only when it is finite; otherwise the configured thread
		// count stands.
		if (Double.isFinite(work.units)) {
			desired = (int) Math.min(desired, work.units);
		}
		LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.quoteTasks(true, desired);
		return reservation == null ? null : new Capacity(reservation, work.roots);
	}

	/**
	 * Pairs a quoted task reservation with the root estimate it was based on; closing it releases
	 * the reservation.
	 */
	record Capacity(LmdbNativeParallelPipelines.TaskReservation reservation, double roots)
			implements AutoCloseable {

		int workers() {
			return reservation.grantedWorkers();
		}

		@Override
		public void close() {
			reservation.close();
		}
	}

	/**
	 * Estimated root count and morsel count for part of a plan; plus sums the two branches of a
	 * union.
	 */
	private record PartitionWork(double roots, double units) {

		PartitionWork plus(PartitionWork other) {
			return new PartitionWork(roots + other.roots, units + other.units);
		}
	}

	/**
	 * Follows the same descent as split, so the estimate matches the jobs that split would build.
	 * Unions add both sides, while filters, compatibility and extension wrappers pass through.
	 * Joins and optionals follow only their left side, because only the left side is partitioned,
	 * and a mixed multi-join follows the first plan in its derived order. Anything that yields no
	 * seeded packed plan counts as one root in one unit.
	 */
	private static PartitionWork partitionWork(SlotPlan plan, RowState row) {
		if (plan instanceof UnionPlan union) {
			return partitionWork(union.left, row).plus(partitionWork(union.right, row));
		}
		if (plan instanceof FilterPlan filter) {
			return partitionWork(filter.arg, row);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return partitionWork(entry.arg, row);
		}
		if (plan instanceof ExtensionPlan extension) {
			return partitionWork(extension.arg, row);
		}
		if (plan instanceof JoinPlan join) {
			return partitionWork(join.left, row);
		}
		if (plan instanceof LeftJoinPlan optional) {
			return partitionWork(optional.left, row);
		}
		// A multi-join with any non-pattern child is judged by its first ordered child; an empty
		// order counts as a single unit.
		if (plan instanceof MultiJoinPlan multi && !patternsOnly(multi)) {
			SlotPlan[] order = multi.derivedPlan(row).order;
			return order.length == 0
					? new PartitionWork(1d, 1d)
					: partitionWork(order[0], row);
		}
		// A lone pattern is wrapped in a one-child multi-join so the packed planner can be asked
		// about it.
		MultiJoinPlan anchor = plan instanceof MultiJoinPlan joined ? joined
				: plan instanceof PatternPlan pattern
						? new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0])
						: null;
		MultiJoinPlan specialized = anchor == null ? null : specialize(anchor, row);
		LmdbNativePackedFtree.Plan packed = specialized == null
				? null
				: LmdbNativePackedFtree.Planner.plan(specialized, row,
						LmdbNativeAggregateCompiler.slotsOf(specialized.producedMask()));
		if (packed == null || packed.root.seed == null) {
			return new PartitionWork(1d, 1d);
		}
		double roots = LmdbNativePackedFtreeQuote.rootCount(packed, row);
		// Units are whole morsels: 1000 roots at 256 rows per morsel give ceil(3.9) = 4 units.
		return new PartitionWork(roots, Math.ceil(roots / morselRows()));
	}

	/**
	 * Same as the overload below, but the session reserves its own tasks.
	 */
	static FactorizedRowCursor tryRows(SlotPlan plan, RowState row, int[] outputs, boolean distinct,
			TupleExpr explainTarget) throws IOException {
		return tryRows(plan, row, outputs, distinct, explainTarget, null);
	}

	/**
	 * A null result tells the caller to evaluate without morsels. The reservation passed in is
	 * owned from here on: it is closed when the plan is ineligible, and Session.open closes it on
	 * every path that builds no session. The single projection uses the output slots, and its
	 * exactness flag is the negation of distinct. The returned Rows cursor owns the session and
	 * closes it.
	 */
	static FactorizedRowCursor tryRows(SlotPlan plan, RowState row, int[] outputs, boolean distinct,
			TupleExpr explainTarget, LmdbNativeParallelPipelines.TaskReservation reservation)
			throws IOException {
		if (!eligible(plan, row)) {
			if (reservation != null) {
				reservation.close();
			}
			return null;
		}
		Session session = Session.open(plan, row, new int[][] { outputs.clone() }, new boolean[] { !distinct },
				null, explainTarget, reservation);
		if (session == null) {
			return null;
		}
		try {
			session.start();
			ROW_RUNS.incrementAndGet();
			return new Rows(session, row, outputs);
		} catch (IOException | RuntimeException | Error problem) {
			closeSuppressing(session, problem);
			throw problem;
		}
	}

	/**
	 * Same as the overload below, but the session reserves its own tasks.
	 */
	static List<BindingSet> tryAggregate(SlotPlan plan, RowState row, int[] groups,
			AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget)
			throws IOException {
		return tryAggregate(plan, row, groups, aggregates, owner, explainTarget, null);
	}

	/**
	 * Runs the whole aggregation before returning; null means the caller should aggregate without
	 * morsels. Results are built before the session closes, and the counters are bumped only when
	 * the run was not stopped.
	 */
	static List<BindingSet> tryAggregate(SlotPlan plan, RowState row, int[] groups,
			AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget,
			LmdbNativeParallelPipelines.TaskReservation reservation) throws IOException {
		if (!eligible(plan, row)) {
			if (reservation != null) {
				reservation.close();
			}
			return null;
		}
		// A reducer whose spill encoding is OPAQUE rules out morsel aggregation; the reservation
		// is released before declining.
		for (AggregateSpec spec : aggregates) {
			if (spec.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
				if (reservation != null) {
					reservation.close();
				}
				return null;
			}
		}
		AggregateProgram program = new AggregateProgram(plan, groups, aggregates, owner);
		Session session = Session.open(plan, row, program.columns, program.exact, program, explainTarget,
				reservation);
		if (session == null) {
			return null;
		}
		boolean stoppedBeforeCleanup;
		List<BindingSet> results;
		try (Session guard = session) {
			session.start();
			// Workers fill the tables or the typed store, so finish runs before anything is read;
			// stopped is sampled while the executor is still open, because closing the session
			// closes it.
			session.execution.finish();
			stoppedBeforeCleanup = session.execution.stopped();
			// Checked before results are built, so a cancelled query does not return partial
			// groups.
			row.cancellation.check();
			if (stoppedBeforeCleanup) {
				results = List.of();
			} else if (session.typedGroups != null) {
				results = NativeReplayBindingList.copy(session.typedGroups.cursor(owner), owner,
						session.typedGroups.ledger());
			} else {
				// The first non-null worker table becomes the merge target and the others are
				// merged into it, with cancellation checked between tables. A null entry is
				// skipped; it belongs to a worker whose runWorker never created a table.
				NativeGroupTable combined = null;
				for (NativeGroupTable table : session.tables) {
					row.cancellation.check();
					if (table == null) {
						continue;
					}
					if (combined == null) {
						combined = table;
					} else {
						combined.mergeFrom(table, row.cancellation);
					}
				}
				if (combined == null) {
					throw new IllegalStateException("completed packed aggregation has no worker state");
				}
				results = combined.results(owner, LmdbNativeAttemptMetrics.direct());
			}
		}
		row.cancellation.check();
		// Polled again after the session has closed, so a deadline that passed during cleanup is
		// still seen before results are returned.
		LmdbNativeProbeDeadline.poll(0);
		if (stoppedBeforeCleanup) {
			return results;
		}
		AGGREGATE_RUNS.incrementAndGet();
		LmdbNativePackedFtree.PARALLEL_GROUP_RUNS.incrementAndGet();
		return results;
	}

	private static boolean forkable(SlotPlan plan) {
		return NativeWorkerPlanBinder.canBind(plan);
	}

	/**
	 * Opens the plan with encounterOrderRequired forced to true, and forces it again around every
	 * next and close. Lazily evaluated children therefore always see ordered mode, while the flag
	 * on the shared row reverts to its previous value between calls. Cancellation is checked both
	 * before and after each advance.
	 */
	static RowCursor openOrderedScalar(SlotPlan plan, RowState row) throws IOException {
		boolean previous = row.encounterOrderRequired;
		row.encounterOrderRequired = true;
		RowCursor input;
		try {
			input = plan.open(row);
		} finally {
			row.encounterOrderRequired = previous;
		}
		return new RowCursor() {
			@Override
			public boolean next() throws IOException {
				boolean prior = row.encounterOrderRequired;
				row.encounterOrderRequired = true;
				try {
					row.cancellation.check();
					boolean accepted = input.next();
					row.cancellation.check();
					return accepted;
				} finally {
					row.encounterOrderRequired = prior;
				}
			}

			@Override
			public void close() {
				boolean prior = row.encounterOrderRequired;
				row.encounterOrderRequired = true;
				try {
					input.close();
				} finally {
					row.encounterOrderRequired = prior;
				}
			}
		};
	}

	/**
	 * Builds the job list through recursive descent. continuation rebuilds every wrapper that was
	 * passed through, around whichever partition leaf is reached. Union branches become separate
	 * jobs, while joins and optionals split only their left side and keep the right side whole.
	 * More than 256 jobs throws AdmissionDecline, which Session.open turns into a decline.
	 */
	private static void split(SlotPlan plan, RowState row, UnaryOperator<SlotPlan> continuation,
			List<Job> jobs) throws IOException {
		if (jobs.size() >= 256) {
			throw new AdmissionDecline();
		}
		if (plan instanceof UnionPlan union) {
			split(union.left, row, continuation, jobs);
			split(union.right, row, continuation, jobs);
			return;
		}
		if (plan instanceof FilterPlan filter) {
			split(filter.arg, row, child -> continuation.apply(new FilterPlan(child, filter.filter,
					filter.filterMask, filter.termKindFilter)), jobs);
			return;
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			split(entry.arg, row, child -> continuation.apply(
					new EntryBindingCompatibilityPlan(child, entry.slots, entry.ids, entry.restoredMask)),
					jobs);
			return;
		}
		if (plan instanceof ExtensionPlan extension) {
			split(extension.arg, row,
					child -> continuation.apply(new ExtensionPlan(child, extension.copies)), jobs);
			return;
		}
		if (plan instanceof JoinPlan join) {
			split(join.left, row, child -> continuation.apply(new JoinPlan(child, join.right)), jobs);
			return;
		}
		if (plan instanceof LeftJoinPlan optional) {
			split(optional.left, row, child -> continuation.apply(new LeftJoinPlan(child, optional.right)),
					jobs);
			return;
		}
		// A multi-join with non-pattern children is rewritten as a left-deep join chain in its
		// derived order, with each filter applied after the depth its filterDepth names, and the
		// chain is split again. An empty order becomes one job running the whole plan.
		if (plan instanceof MultiJoinPlan multi && !patternsOnly(multi)) {
			MultiJoinPlan.OrderedPlan order = multi.derivedPlan(row);
			SlotPlan chain = null;
			for (int depth = 0; depth < order.order.length; depth++) {
				// For order [A, B, C] with one filter at depth 1, the chain becomes
				// Join(Filter(Join(A, B)), C).
				chain = chain == null ? order.order[depth] : new JoinPlan(chain, order.order[depth]);
				for (int f = 0; f < multi.filters.length; f++) {
					if (order.filterDepth[f] == depth) {
						chain = new FilterPlan(chain, multi.filters[f].filter, multi.filters[f].mask);
					}
				}
			}
			if (chain == null) {
				jobs.add(new Job(continuation.apply(plan), null, null, null, null));
			} else {
				split(chain, row, continuation, jobs);
			}
			return;
		}
		MultiJoinPlan anchor = plan instanceof MultiJoinPlan joined ? joined
				: plan instanceof PatternPlan pattern
						? new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0])
						: null;
		// The template embeds the anchor instance itself, and WorkerPlan.replacement finds it by
		// identity, so the template must be built from anchor rather than from a copy.
		SlotPlan template = continuation.apply(anchor == null ? plan : anchor);
		MultiJoinPlan specialized = anchor == null ? null : specialize(anchor, row);
		LmdbNativePackedFtree.Plan packed = specialized == null
				? null
				: LmdbNativePackedFtree.Planner.plan(specialized, row,
						LmdbNativeAggregateCompiler.slotsOf(specialized.producedMask()));
		// The runtime is opened only to plan the morsel ranges and is closed again; each worker
		// later opens its own.
		LmdbNativePackedFtree.RootMorsels morsels = null;
		if (packed != null) {
			try (LmdbNativePackedFtree.Runtime runtime =
					LmdbNativePackedFtree.Runtime.open(packed, row)) {
				if (runtime != null) {
					morsels = runtime.planRootMorsels(morselRows());
				}
			} catch (LmdbNativePackedFtree.PackedDecline decline) {
				if (decline.getSuppressed().length != 0) {
					throw new QueryEvaluationException("packed morsel planning cleanup failed", decline);
				}
			}
		}
		// The anchor is kept only when morsels exist, so workers substitute a Leaf only for
		// morseled jobs.
		jobs.add(new Job(template, morsels == null ? null : anchor, specialized, morsels, packed));
	}

	/**
	 * True for an empty child list as well.
	 */
	private static boolean patternsOnly(MultiJoinPlan plan) {
		for (SlotPlan child : plan.children) {
			if (!(child instanceof PatternPlan)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Callers reach this only with pattern-only multi-joins or a wrapped single pattern, so the
	 * cast holds. When the source is synthetic and any pattern position resolves to a synthetic
	 * term, it returns null, which means no packed plan.
	 */
	private static MultiJoinPlan specialize(MultiJoinPlan anchor, RowState row) {
		if (row.source instanceof SyntheticValueSource synthetic) {
			for (SlotPlan child : anchor.children) {
				PatternPlan pattern = (PatternPlan) child;
				if (synthetic.anySynthetic(pattern.s.lookup(row.slots), pattern.p.lookup(row.slots),
						pattern.o.lookup(row.slots), pattern.c.lookup(row.slots))) {
					return null;
				}
			}
		}
		return LmdbNativePackedFtree.specializeEntry(anchor, row);
	}

	/**
	 * One independently scheduled partition. Morseled jobs carry the shared root ranges and the
	 * planning inputs each worker needs to rebind them.
	 */
	private static final class Job {
		final SlotPlan template;
		final MultiJoinPlan anchor;
		final MultiJoinPlan specialized;
		final LmdbNativePackedFtree.RootMorsels morsels;
		final LmdbNativePackedFtree.Plan packed;
		/**
		 * Sum of the root counts of all earlier jobs, set in Session.open, so root ordinals stay
		 * increasing across jobs.
		 */
		long ordinalBase;
		/**
		 * For a job without morsels, guarantees that only one worker runs it.
		 */
		final AtomicBoolean once = new AtomicBoolean();

		Job(SlotPlan template, MultiJoinPlan anchor, MultiJoinPlan specialized,
				LmdbNativePackedFtree.RootMorsels morsels, LmdbNativePackedFtree.Plan packed) {
			this.template = template;
			this.anchor = anchor;
			this.specialized = specialized;
			this.morsels = morsels;
			this.packed = packed;
		}

		/**
		 * An unmorseled job counts as exhausted once some worker has claimed it, which lets the
		 * claim loop move past it.
		 */
		boolean exhausted() {
			return morsels == null ? once.get() : morsels.ranges.exhausted();
		}
	}

	static final class Leaf implements SlotPlan {

		final MultiJoinPlan template;
		final LmdbNativePackedFtree.Plan packed;
		final LmdbNativePackedFtree.Runtime runtime;
		final RowState row;
		final boolean orderedReplay;

		Leaf(MultiJoinPlan template, LmdbNativePackedFtree.Plan packed,
				LmdbNativePackedFtree.Runtime runtime, RowState row, boolean orderedReplay) {
			this.template = template;
			this.packed = packed;
			this.runtime = runtime;
			this.row = row;
			this.orderedReplay = orderedReplay;
		}

		@Override
		public LmdbNativeFactorCursor openFactors(RowState target) {
			if (target != row) {
				throw new IllegalStateException("a morsel leaf cannot move to a different binding frame");
			}
			return orderedReplay ? null
					: new LmdbNativePackedFtree.GroupedRowCursor(packed, row, runtime, false);
		}

		@Override
		public RowCursor open(RowState target) {
			return orderedReplay
					? new LmdbNativePackedFtree.PackedRowCursor(packed, row, runtime, false, true)
					: LmdbNativeFactorRows.asRows(openFactors(target), target);
		}

		@Override
		public long producedMask() {
			return template.producedMask();
		}

		@Override
		public double estimate(RowState target) {
			return template.estimate(target);
		}
	}

	/**
	 * Gives each worker its own row over its parallel source, copying the parent's slot values and
	 * lexical state. The row carries no exact-values metrics and uses the executor's cancellation
	 * token. Its OUTER_PIPELINE ownership keeps nested plans from forking again.
	 */
	private static RowState workerRow(NativeLmdbQuerySource source, RowState parent,
			NativeCancellationToken token) {
		RowState row = new RowState(source, parent.layout, parent.base, (ExactValuesRuntimeMetrics) null,
				token);
		System.arraycopy(parent.slots, 0, row.slots, 0, row.slots.length);
		row.recomputeBoundMask();
		row.lexicalInputMask = parent.lexicalInputMask;
		row.lexicalScopeDepth = parent.lexicalScopeDepth;
		row.logicalSolutionIdentity = parent.logicalSolutionIdentity;
		row.parallelOwnership = RowState.ParallelOwnership.OUTER_PIPELINE;
		row.inheritDecodedInputAccounting(parent);
		return row;
	}

	/**
	 * Binds one job's template for one worker. The job anchor is swapped for a Leaf with its own
	 * runtime. close shuts the runtime, then the binder, then the row's decoded inputs, running
	 * every step even when an earlier one fails.
	 */
	private static final class WorkerPlan extends NativeWorkerPlanBinder {
		final RowState row;
		final Job job;
		final boolean orderedReplay;
		SlotPlan plan;
		Leaf leaf;

		WorkerPlan(Job job, RowState row, boolean orderedReplay) {
			super(NativeScalarPlan.WorkerContext.forSource(row.source, null));
			this.job = job;
			this.row = row;
			this.orderedReplay = orderedReplay;
		}

		/**
		 * If construction fails, the row's decoded inputs are closed here, because no WorkerPlan
		 * exists yet to own them; if binding fails, the built worker is closed with the error
		 * suppressed.
		 */
		static WorkerPlan open(Job job, RowState row, boolean orderedReplay) throws IOException {
			WorkerPlan worker;
			try {
				worker = new WorkerPlan(job, row, orderedReplay);
			} catch (RuntimeException | Error problem) {
				try {
					row.closeDecodedInputs();
				} catch (RuntimeException | Error closing) {
					addFailure(problem, closing);
				}
				throw problem;
			}
			try {
				worker.plan = worker.bind(job.template);
				return worker;
			} catch (IOException | RuntimeException | Error problem) {
				closeSuppressing(worker, problem);
				throw problem;
			}
		}

		@Override
		SlotPlan replacement(SlotPlan input) throws IOException {
			if (input != job.anchor) {
				return null;
			}
			MultiJoinPlan owned = bindMulti(job.specialized);
			LmdbNativePackedFtree.Plan packed = LmdbNativePackedFtree.Planner.rebindForWorker(job.packed,
					owned);
			// Morsel claims were planned against the coordinator's root slot; a rebound plan with
			// a different root would read ranges from the wrong domain.
			if (packed == null || packed.root.slot != job.packed.root.slot) {
				throw new QueryEvaluationException(
						"packed worker root differs from the planned morsel domain");
			}
			LmdbNativePackedFtree.Runtime runtime =
					LmdbNativePackedFtree.Runtime.openForWorker(packed, row);
			if (runtime == null) {
				throw new QueryEvaluationException("packed worker adjacency is unavailable");
			}
			leaf = new Leaf(owned, packed, runtime, row, orderedReplay);
			return leaf;
		}

		/**
		 * When the whole bound plan is the Leaf, rows are projected straight from the packed
		 * runtime in chunks. Otherwise the factor algebra is opened and wrapped, and the input is
		 * closed if the wrapper cannot be built.
		 */
		NativeFactorProjections projections(int[][] columns, boolean[] exact)
				throws IOException {
			if (plan == leaf && leaf != null) {
				return new LmdbNativePackedFtree.ChunkProjectionCursor(leaf.packed, row, leaf.runtime,
						columns, exact, false);
			}
			LmdbNativeFactorCursor input = LmdbNativeFactorAlgebra.open(plan, row);
			try {
				return new LmdbNativeFactorProjections(input, row, columns, exact);
			} catch (RuntimeException | Error problem) {
				closeSuppressing(input, problem);
				throw problem;
			}
		}

		RowCursor orderedRows() throws IOException {
			return openOrderedScalar(plan, row);
		}

		@Override
		public void close() {
			Throwable failure = null;
			try {
				if (leaf != null) {
					leaf.runtime.close();
				}
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				super.close();
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			try {
				row.closeDecodedInputs();
			} catch (RuntimeException | Error problem) {
				failure = addFailure(failure, problem);
			}
			unchecked(failure);
		}
	}

	/**
	 * Precomputes how projected factor rows feed the aggregates. Each projection has its column
	 * slots, an exact-weight flag, and, in marginal mode, the aggregate channels and
	 * distinct-membership channels it updates.
	 */
	private static final class AggregateProgram {
		final int[] groups;
		final AggregateSpec[] specs;
		final AggregateDistinctChannels membership;
		final int[][] columns;
		final boolean[] exact;
		final boolean[] needsWeight;
		final int[][] updates;
		final int[][] memberships;
		final boolean marginal;
		final boolean strict;
		final NativeGroupIteration owner;
		final boolean bounded;
		final boolean ordered;
		final boolean scalarReplay;

		AggregateProgram(SlotPlan input, int[] groupSlots, AggregateSpec[] aggregates,
				NativeGroupIteration owner) {
			groups = groupSlots.clone();
			specs = aggregates.clone();
			strict = owner.strictCompare;
			this.owner = owner;
			bounded = usesSharedAggregateStore(aggregates);
			// ordered marks any ORDERED_CONCAT reducer; scalarReplay is narrower and marks only
			// non-distinct ones, which are fed full rows in encounter order instead of
			// projections.
			ordered = Arrays.stream(aggregates)
					.anyMatch(candidate -> candidate.reducer.mergeLaw
							== NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT);
			scalarReplay = Arrays.stream(aggregates)
					.anyMatch(candidate -> candidate.reducer.mergeLaw
							== NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT && !candidate.distinct);
			// A non-distinct COUNT whose argument slot is assured to be bound is replaced by a
			// star count under the same name. So is a wildcard count with row slots whose
			// rowInputMask over the assured mask is zero.
			long assured = SlotPlan.assuredMask(input);
			for (int i = 0; i < specs.length; i++) {
				AggregateSpec spec = specs[i];
				if (!spec.distinct && spec.kind == AggKind.COUNT
						&& (spec.slot >= 0 && (assured & (1L << spec.slot)) != 0L
								|| spec.isWildcardCount()
										&& (spec.rowSlots != null && spec.rowSlots.length != 0)
										&& spec.rowInputMask(assured) == 0L)) {
					specs[i] = AggregateSpec.star(spec.name);
				}
			}
			membership = AggregateDistinctChannels.allHash(specs);
			// Marginal projection is used unless the property is exactly "false", and only when
			// every reducer supports marginals.
			marginal = !"false".equals(System.getProperty(
					"rdf4j.lmdb.janinoCodegen.factorMarginals"))
					&& Arrays.stream(specs).allMatch(candidate -> candidate.reducer.supportsMarginal());
			needsWeight = new boolean[specs.length];
			if (marginal) {
				int[] arguments = new int[specs.length];
				for (int i = 0; i < specs.length; i++) {
					arguments[i] = specs[i].slot;
					needsWeight[i] = specs[i].reducer.weightSensitive;
				}
				FactorProjectionLayout layout = new FactorProjectionLayout(groups, arguments, needsWeight);
				columns = layout.columns();
				exact = layout.exactWeights();
				updates = new int[layout.size()][];
				memberships = new int[layout.size()][];
				for (int p = 0; p < updates.length; p++) {
					updates[p] = layout.channels(p);
					// Maps each updated channel to its membership channel, dropping negatives and
					// duplicates.
					memberships[p] = Arrays.stream(updates[p])
							.map(channel -> membership.specChannels[channel])
							.filter(channel -> channel >= 0).distinct().toArray();
				}
			} else {
				// Without marginals there is one exact projection of every demanded slot: group
				// slots, aggregate arguments and row slots, plus every produced slot when an
				// ordered reducer is present. For example, group slot 2 and an argument in slot 5
				// give columns [2, 5].
				long demand = ordered ? input.producedMask() : 0L;
				for (int group : groups) {
					demand |= 1L << group;
				}
				for (AggregateSpec spec : specs) {
					if (spec.slot >= 0) {
						demand |= 1L << spec.slot;
					}
					if (spec.rowSlots != null) {
						for (int slot : spec.rowSlots) {
							demand |= 1L << slot;
						}
					}
				}
				columns = new int[][] { LmdbNativeAggregateCompiler.slotsOf(demand) };
				exact = new boolean[] { true };
				memberships = null;
				updates = null;
			}
		}

		/**
		 * Binds the projected values into the worker row, then adds the row with its multiplicity
		 * to the worker table, or with the marginal weight to the channels this projection
		 * updates.
		 */
		void add(NativeFactorProjections input, int projection, RowState target, NativeGroupTable table,
				int mark) {
			install(input, projection, target, mark);
			if (!marginal) {
				table.add(target, input.multiplicity());
				return;
			}
			long weight = weight(input, projection, target);
			table.addProjected(target, weight, updates[projection], memberships[projection]);
		}

		/**
		 * Rolling back to the mark clears the previous projected row first. An id of -1 leaves
		 * that slot as it was after the rollback, and a value that clashes with an existing
		 * binding is an error.
		 */
		void install(NativeFactorProjections input, int projection, RowState target, int mark) {
			target.rollback(mark);
			for (int slot : columns[projection]) {
				long id = input.value(slot);
				if (id != -1L
						&& !target.bindOrCheckTerm(slot, id)) {
					throw new IllegalStateException("morsel projection changed an entry binding");
				}
			}
		}

		/**
		 * In marginal mode the weight stays 1 unless some updated channel's reducer is
		 * weight-sensitive and has input in the row. For example, a projection that updates only a
		 * COUNT(DISTINCT) channel that is not weight-sensitive counts once, whatever its
		 * multiplicity.
		 */
		long weight(NativeFactorProjections input, int projection, RowState target) {
			if (!marginal) {
				return input.multiplicity();
			}
			long weight = 1L;
			for (int i : updates[projection]) {
				if (needsWeight[i] && specs[i].hasInput(target)) {
					weight = input.multiplicity();
					break;
				}
			}
			return weight;
		}
	}

	/**
	 * Row-major buffer in which each row holds the column ids followed by one weight cell. For 3
	 * columns and 256 rows the stride is 4 and the array holds 1024 longs; multiplyExact throws
	 * instead of wrapping on overflow.
	 */
	private static final class Page {
		final long[] data;
		final int stride;
		final int capacity;
		int rows;

		Page(int columns, int rows) {
			stride = columns + 1;
			capacity = rows;
			data = new long[Math.multiplyExact(stride, rows)];
		}

		/**
		 * The caller keeps rows below capacity by emitting full pages. A weight of zero or less is
		 * rejected, because Rows replays weight - 1 extra copies.
		 */
		void append(NativeFactorProjections input, int[] columns) {
			int offset = rows * stride;
			for (int i = 0; i < columns.length; i++) {
				data[offset + i] = input.value(columns[i]);
			}
			long weight = input.multiplicity();
			if (weight <= 0L) {
				throw new IllegalStateException("invalid packed output weight");
			}
			data[offset + columns.length] = weight;
			rows++;
		}
	}

	/**
	 * Owns everything one parallel run needs: the split jobs, one source per worker, the task
	 * reservation, output memory, the executor, and either the page pool or the aggregate state.
	 * Workers share nextJob and completed, and close must run exactly once after start.
	 */
	private static final class Session implements AutoCloseable {
		final RowState parent;
		final int[][] columns;
		final boolean[] exact;
		final AggregateProgram aggregate;
		final TupleExpr explainTarget;
		final LmdbNativeProbeDeadline probeDeadline;
		final NativeFilterLease owners;
		final List<Job> jobs;
		final NativeLmdbQuerySource.ParallelSource[] sources;
		final LmdbNativeParallelPipelines.TaskReservation reservation;
		final LmdbNativeMorselExecutor<Page> execution;
		final AtomicInteger nextJob = new AtomicInteger();
		final LongAdder completed = new LongAdder();
		final AggContext[] contexts;
		final NativeGroupTable[] tables;
		final NativeTypedGroupStore typedGroups;
		final ArrayBlockingQueue<Page> free;
		final LmdbQueryMemoryManager.Reservation outputMemory;
		boolean started;
		boolean closed;

		Session(RowState parent, int[][] columns, boolean[] exact, AggregateProgram aggregate,
				TupleExpr target, NativeFilterLease owners, List<Job> jobs,
				NativeLmdbQuerySource.ParallelSource[] sources,
				LmdbNativeParallelPipelines.TaskReservation reservation,
				LmdbQueryMemoryManager.Reservation memory, int queuePages, int pageRows) {
			// The parent row is forked, and the typed store is built over that fork.
			this.parent = parent.fork();
			this.columns = columns;
			this.exact = exact;
			this.aggregate = aggregate;
			explainTarget = target;
			probeDeadline = LmdbNativeProbeDeadline.currentOrNull();
			this.owners = owners;
			this.jobs = jobs;
			this.sources = sources;
			this.reservation = reservation;
			outputMemory = memory;
			execution = new LmdbNativeMorselExecutor<>(sources.length, queuePages, parent.cancellation);
			contexts = new AggContext[sources.length];
			tables = new NativeGroupTable[sources.length];
			typedGroups = aggregate != null && aggregate.bounded
					? new NativeTypedGroupStore(aggregate.groups, aggregate.specs,
							aggregate.owner.aggContext, this.parent, null, !aggregate.scalarReplay)
					: null;
			// The pool holds queuePages plus one page per worker plus one, the same count
			// Session.open reserves memory for. For example, 4 workers at 2 pages each give 8
			// queued pages and a pool of 13.
			if (aggregate == null) {
				int count = queuePages + sources.length + 1;
				free = new ArrayBlockingQueue<>(count);
				for (int i = 0; i < count; i++) {
					free.add(new Page(columns[0].length, pageRows));
				}
			} else {
				free = null;
			}
		}

		/**
		 * Returns null to decline, and then releases every resource it acquired in finally; the
		 * resources pass to the Session only once transferred is set. Work is recounted from the
		 * real morsel ranges, with units saturating and roots added exactly. For example, two jobs
		 * of 600 and 500 roots get ordinalBase 0 and 600.
		 */
		static Session open(SlotPlan input, RowState row, int[][] columns, boolean[] exact,
				AggregateProgram aggregate, TupleExpr target,
				LmdbNativeParallelPipelines.TaskReservation quotedReservation) throws IOException {
			NativeFilterLease owners = new NativeFilterLease(true);
			LmdbNativeParallelPipelines.TaskReservation reservation = quotedReservation;
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			LmdbQueryMemoryManager.Reservation memory = null;
			boolean transferred = false;
			Throwable failure = null;
			try {
				// A quoted reservation must still be admitted at open time.
				if (reservation != null && !reservation.admit()) {
					return null;
				}
				SlotPlan template = owners.borrow(input);
				List<Job> jobs = new ArrayList<>();
				split(template, row, UnaryOperator.identity(), jobs);
				long units = 0L;
				long roots = 0L;
				for (Job job : jobs) {
					job.ordinalBase = roots;
					units = saturatingAdd(units,
							job.morsels == null ? 1L : job.morsels.ranges.estimatedMorsels());
					roots = Math.addExact(roots, job.morsels == null ? 1L : job.morsels.ranges.size);
				}
				long floor = LmdbNativePackedFtree.parallelMinRootsPerPartition();
				// Applies the same thresholds as quoteCapacity to the real counts. With a floor of
				// 400, 700 roots decline, because 350 < 400.
				if (units < 2L || roots / 2L < floor) {
					return null;
				}
				int desired = (int) Math.min(units, LmdbNativeParallelPipelines.configuredThreads());
				if (reservation == null) {
					reservation = LmdbNativeParallelPipelines.tryReserveTasks(false, desired);
				} else if (reservation.grantedWorkers() > units) {
					return null;
				}
				if (reservation == null || reservation.grantedWorkers() < 2) {
					return null;
				}
				int workers = reservation.grantedWorkers();
				int pageRows = outputPageRows();
				int queuePages = Math.multiplyExact(workers, Math.max(1,
						Math.min(16, Integer.getInteger(QUEUE_PAGES_PROPERTY, 2))));
				if (aggregate == null) {
					// Each page costs 64 bytes plus rows times (columns + 1) longs. For 256 rows,
					// 3 columns and 4 workers with 8 queued pages: 64 + 256 * 32 = 8256 bytes,
					// times 13 pages = 107328 bytes.
					long pageBytes = 64L + Math.multiplyExact(pageRows,
							(columns[0].length + 1L) * Long.BYTES);
					long bytes = Math.multiplyExact(pageBytes, queuePages + (long) workers + 1L);
					memory = row
							.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()).reserve(bytes, null);
					if (memory == null) {
						return null;
					}
				}
				sources = row.source.openParallelSources(workers);
				if (sources == null) {
					return null;
				}
				// Workers produce ids that Rows and the merged tables bind into the parent's
				// frame, so every source must share the parent's id space.
				if (sources.length != workers || row.source.idSpace() == null) {
					return null;
				}
				for (NativeLmdbQuerySource.ParallelSource source : sources) {
					if (source == null || source.idSpace() != row.source.idSpace()) {
						return null;
					}
				}
				Session session = new Session(row, columns, exact, aggregate, target, owners, jobs,
						sources, reservation, memory, queuePages, pageRows);
				transferred = true;
				return session;
			} catch (AdmissionDecline decline) {
				// too many partitions to schedule: run without morsel parallelism
				return null;
			} catch (IOException | RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// Releases the sources, memory, reservation and filter lease in turn. Cleanup
				// errors are thrown only when no earlier failure is already propagating.
				if (!transferred) {
					Throwable closing = LmdbNativeParallelPipelines.closeSources(sources, failure);
					try {
						if (memory != null) {
							memory.close();
						}
					} catch (RuntimeException | Error problem) {
						closing = addFailure(closing, problem);
					}
					if (reservation != null) {
						reservation.close();
					}
					try {
						owners.discard();
					} catch (RuntimeException | Error problem) {
						closing = addFailure(closing, problem);
					}
					if (failure == null) {
						unchecked(closing);
					}
				}
			}
		}

		/**
		 * started is set first, so close reports metrics even if starting fails partway. Each
		 * worker runs under the coordinator's probe deadline, and its input phase is marked
		 * complete only when the run was not stopped.
		 */
		void start() throws IOException {
			started = true;
			execution.start(LmdbNativeParallelPipelines.pool(), (index, executor) -> {
				try (LmdbNativeProbeDeadline.Scope ignored =
						LmdbNativeProbeDeadline.inherit(probeDeadline);
						NativeExecutionPhaseEvent.InputScope inputPhases =
						NativeExecutionPhaseEvent.inputScope(execution.cancellation)) {
					runWorker(index);
					if (!execution.stopped()) {
						inputPhases.complete();
					}
				}
			});
		}

		/**
		 * Claim loop. A worker reads nextJob and advances it with compare-and-set once the job is
		 * exhausted, so each index is skipped only once. It claims either the single run of an
		 * unmorseled job or one root range of a morseled job, and processes it. Results go into
		 * the worker's table, into the shared typed store, or into pages emitted to the consumer.
		 */
		void runWorker(int index) throws IOException, InterruptedException {
			WorkerPlan worker = null;
			int workerJob = -1;
			RowState projected = null;
			Page page = null;
			Throwable failure = null;
			try {
				if (aggregate != null) {
					if (typedGroups == null) {
						contexts[index] = new AggContext(sources[index], aggregate.strict, true, true);
						tables[index] = NativeGroupTable.createParallel(aggregate.groups, aggregate.specs,
								contexts[index], aggregate.membership);
					}
					projected = workerRow(sources[index], parent, execution.cancellation);
				}
				int mark = projected == null ? 0 : projected.mark();
				while (!execution.stopped()) {
					int at = nextJob.get();
					if (at >= jobs.size()) {
						break;
					}
					Job job = jobs.get(at);
					if (job.exhausted()) {
						nextJob.compareAndSet(at, at + 1);
						continue;
					}
					// A worker that loses the claim on an unmorseled job loops back; on the next
					// pass the job reports exhausted and the index moves on.
					if (job.morsels == null && !job.once.compareAndSet(false, true)) {
						continue;
					}
					// The WorkerPlan is rebuilt only when the worker moves to another job. worker
					// is nulled before the old one is closed, so a failing open does not leave
					// finally to close it twice.
					if (workerJob != at) {
						NativeExecutionPhaseEvent.activateInput("scan", execution.cancellation);
						WorkerPlan previous = worker;
						worker = null;
						if (previous != null) {
							previous.close();
						}
						worker = WorkerPlan.open(job, workerRow(sources[index], parent,
								execution.cancellation), aggregate != null && aggregate.scalarReplay);
						workerJob = at;
					}
					// The global root ordinal is the job's base plus the claim start; ordinalBase
					// 600 and a claim starting at 256 give 856. The typed store uses it to restore
					// encounter order across workers.
					long rootOrdinal = job.ordinalBase;
					if (job.morsels != null) {
						LmdbNativePackedFtree.RootMorsels.Claim claim =
								job.morsels.claimWithOrdinal(worker.leaf.runtime);
						// A null claim means another worker took the last range; the loop then
						// sees the job as exhausted and moves on.
						if (claim == null) {
							continue;
						}
						rootOrdinal = Math.addExact(rootOrdinal, claim.from());
						worker.leaf.runtime.resetRoots(claim.producer());
					}
					long localOrdinal = 0L;
					// Scalar replay feeds full rows in encounter order, numbering each row within
					// the claim so that (rootOrdinal, localOrdinal) orders it globally.
					if (aggregate != null && aggregate.scalarReplay) {
						try (RowCursor input = worker.orderedRows()) {
							while (!execution.stopped() && worker.row.advance(input)) {
								addScalar(worker.row, rootOrdinal, localOrdinal);
								localOrdinal = Math.addExact(localOrdinal, 1L);
							}
						}
						if (!execution.stopped()) {
							completed.increment();
						}
						continue;
					}
					try (NativeFactorProjections input = worker.projections(columns, exact)) {
						while (!execution.stopped() && input.nextBatch()) {
							for (int p = 0; p < columns.length; p++) {
								while (!execution.stopped() && input.next(p)) {
									if (aggregate != null) {
										if (typedGroups != null) {
											aggregate.install(input, p, projected, mark);
											addTyped(input, p, projected, rootOrdinal, localOrdinal);
											localOrdinal = Math.addExact(localOrdinal, 1L);
										} else {
											aggregate.add(input, p, projected, tables[index], mark);
										}
										continue;
									}
									// Pages are taken only when a row must be written. The pool
									// covers every page a worker or the queue can hold, so an
									// empty poll means a page went missing.
									if (page == null) {
										page = free.poll();
										if (page == null) {
											throw new IllegalStateException(
													"bounded packed page ownership was lost");
										}
									}
									page.append(input, columns[0]);
									if (page.rows == page.capacity) {
										// When emit refuses, the full page is still held in page,
										// and finally returns it to the pool.
										if (!execution.emit(page)) {
											// the consumer stopped; the unsent page is recycled on cleanup
											return;
										}
										page = null;
									}
								}
							}
						}
					}
					// One completed unit is one morsel claim or one unmorseled job, counted only
					// when the run was not stopped.
					if (!execution.stopped()) {
						completed.increment();
					}
				}
				// After the last job, a partly filled page is flushed; if emit refuses it, finally
				// recycles it.
				if (page != null && page.rows != 0 && !execution.stopped()) {
					if (execution.emit(page)) {
						page = null;
					}
				}
			} catch (IOException | InterruptedException | RuntimeException | Error problem) {
				// Cancellation after the executor has stopped is the normal way a worker ends, so
				// it is swallowed, but anything suppressed on it is still raised.
				if (execution.stopped() && (problem instanceof CancellationException
						|| problem instanceof KernelQueryCancelledException)) {
					for (Throwable suppressed : problem.getSuppressed()) {
						failure = addFailure(failure, suppressed);
					}
					unchecked(failure);
					return;
				}
				failure = problem;
				throw problem;
			} finally {
				Throwable closing = null;
				try {
					if (worker != null) {
						worker.close();
					}
				} catch (RuntimeException | Error problem) {
					closing = addFailure(closing, problem);
				}
				try {
					if (projected != null) {
						projected.closeDecodedInputs();
					}
				} catch (RuntimeException | Error problem) {
					closing = addFailure(closing, problem);
				}
				if (page != null) {
					recycle(page);
				}
				// While a failure is propagating, cleanup errors are attached to it; otherwise
				// they are thrown.
				if (failure != null) {
					addFailure(failure, closing);
				} else {
					unchecked(closing);
				}
			}
		}

		/**
		 * Synchronized because every worker writes to the one typed store; the ordinals let the
		 * store order contributions from different workers.
		 */
		private synchronized void addTyped(NativeFactorProjections input, int projection,
				RowState projected, long rootOrdinal, long localOrdinal) {
			long weight = aggregate.weight(input, projection, projected);
			if (aggregate.marginal) {
				typedGroups.addOrderedProjected(projected, weight, aggregate.updates[projection],
						rootOrdinal, localOrdinal);
			} else {
				typedGroups.addOrdered(projected, weight, rootOrdinal, localOrdinal);
			}
		}

		/**
		 * Each replayed scalar row counts with weight 1.
		 */
		private synchronized void addScalar(RowState input, long rootOrdinal, long localOrdinal) {
			typedGroups.addOrdered(input, 1L, rootOrdinal, localOrdinal);
		}

		/**
		 * offer fails only when the pool is already full, which means a page was handed back
		 * twice.
		 */
		void recycle(Page page) {
			page.rows = 0;
			if (!free.offer(page)) {
				throw new IllegalStateException("packed page was returned twice");
			}
		}

		/**
		 * Idempotent. The executor is closed first, then the typed store, each worker's table and
		 * context, the sources, the filter lease, the page pool, output memory and the
		 * reservation; each step runs even if an earlier one failed. Metrics are reported only for
		 * a session that was started.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try (NativeExecutionPhaseEvent.Span cleanup =
					NativeExecutionPhaseEvent.start("coordinator-cleanup", parent.cancellation)) {
				try {
					execution.close();
				} catch (IOException | RuntimeException | Error problem) {
					failure = problem;
				}
				try {
					if (typedGroups != null) {
						typedGroups.close();
					}
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
				for (int i = 0; i < sources.length; i++) {
					try {
						if (tables[i] != null) {
							tables[i].close();
						}
					} catch (RuntimeException | Error problem) {
						failure = addFailure(failure, problem);
					}
					try {
						if (contexts[i] != null) {
							contexts[i].close();
						}
					} catch (RuntimeException | Error problem) {
						failure = addFailure(failure, problem);
					}
				}
				failure = LmdbNativeParallelPipelines.closeSources(sources, failure);
				try {
					owners.commit();
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
				if (free != null) {
					free.clear();
				}
				try {
					if (outputMemory != null) {
						outputMemory.close();
					}
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
				try {
					reservation.close();
				} catch (RuntimeException | Error problem) {
					failure = addFailure(failure, problem);
				}
				if (failure == null) {
					cleanup.complete();
				}
			}
			if (started) {
				long count = completed.sum();
				MORSELS.addAndGet(count);
				if (explainTarget != null) {
					LmdbNativeExplain.setRuntimeMetric(explainTarget, "nativePackedMorselsActual", count);
					LmdbNativeExplain.setRuntimeMetric(explainTarget, "nativePackedWorkersActual",
							sources.length);
				}
			}
			// An IOException from cleanup is rethrown as is; other failures go through unchecked.
			if (failure instanceof IOException io) {
				throw io;
			}
			unchecked(failure);
		}
	}

	/**
	 * Consumer side of a row session. It takes pages from the executor, binds each stored row into
	 * the caller's row above a fixed mark, and replays the stored weight as repeated rows unless
	 * multiplicity claims it.
	 */
	private static final class Rows implements FactorizedRowCursor {
		final Session session;
		final RowState row;
		final int[] slots;
		final int mark;
		Page page;
		int next;
		int current;
		int ticks;
		long repeat;
		boolean closed;

		Rows(Session session, RowState row, int[] slots) {
			this.session = session;
			this.row = row;
			this.slots = slots.clone();
			mark = row.mark();
		}

		/**
		 * A row of weight 3 is installed with repeat set to 2; the next two calls reinstall it
		 * without advancing. Calling multiplicity in between returns 3 and clears repeat, so the
		 * cursor moves on. A consumed page is recycled before the next one is taken, and a null
		 * take ends the stream and closes the session.
		 */
		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				LmdbNativeProbeDeadline.poll(++ticks);
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				row.rollback(mark);
				if (repeat > 0L) {
					repeat -= 1L;
					install();
					return true;
				}
				if (page == null || next == page.rows) {
					if (page != null) {
						session.recycle(page);
						page = null;
					}
					page = session.execution.take();
					next = 0;
					if (page == null) {
						close();
						return false;
					}
				}
				current = next++ * page.stride;
				// The weight cell sits right after the slot columns in each page row.
				repeat = page.data[current + slots.length] - 1L;
				install();
				return true;
			} catch (IOException | RuntimeException | Error problem) {
				closeSuppressing(this, problem);
				throw problem;
			}
		}

		void install() {
			for (int i = 0; i < slots.length; i++) {
				long id = page.data[current + i];
				if (id != -1L
						&& !row.bindOrCheckTerm(slots[i], id)) {
					throw new IllegalStateException("packed output changed an entry binding");
				}
			}
		}

		/**
		 * Returns the remaining copies of the current row, including this one, and clears repeat,
		 * so the weight is not replayed a second time.
		 */
		@Override
		public long multiplicity() {
			long weight = repeat + 1L;
			repeat = 0L;
			return weight;
		}

		/**
		 * Idempotent; the row is rolled back to the mark even when closing the session fails.
		 */
		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			page = null;
			repeat = 0L;
			try {
				session.close();
			} catch (IOException problem) {
				throw new QueryEvaluationException(problem);
			} finally {
				row.rollback(mark);
			}
		}
	}

	/**
	 * Meant for non-negative counts: Long.MAX_VALUE - 1 plus 5 gives Long.MAX_VALUE instead of
	 * wrapping.
	 */
	private static long saturatingAdd(long left, long right) {
		return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
	}

	/**
	 * Returns the first failure and attaches the later one as suppressed. The identity check
	 * matters, because Throwable.addSuppressed rejects suppressing a throwable into itself.
	 */
	private static Throwable addFailure(Throwable primary, Throwable later) {
		if (primary == null) {
			return later;
		}
		if (later != null && primary != later) {
			primary.addSuppressed(later);
		}
		return primary;
	}

	/**
	 * A failure while closing is attached to primary and never thrown, so the caller's original
	 * error propagates.
	 */
	private static void closeSuppressing(AutoCloseable resource, Throwable primary) {
		try {
			resource.close();
		} catch (Throwable closing) {
			addFailure(primary, closing);
		}
	}

	/**
	 * Does nothing on null. Unchecked throwables are rethrown as they are, and checked ones are
	 * wrapped in QueryEvaluationException.
	 */
	private static void unchecked(Throwable problem) {
		if (problem instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (problem instanceof Error error) {
			throw error;
		}
		if (problem != null) {
			throw new QueryEvaluationException(problem);
		}
	}

	/**
	 * Thrown by split when it reaches 256 jobs; Session.open catches it and declines.
	 */
	private static final class AdmissionDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
