/*
 * Runs a query plan fragment on several workers at once, either as a row stream or as a grouped
 * aggregation. Session.open splits the plan into jobs, pushing filters, joins and extensions down
 * to the leftmost pattern group, plans root morsels for each packed anchor, and reserves tasks,
 * page memory and one parallel source per worker. Any missing piece makes it return null instead.
 * start launches the workers. Each worker shares the nextJob index, claims whole jobs or root
 * ranges, and either fills pages from a bounded free pool or updates per-worker tables or a shared
 * typed group store. Rows drains the pages; tryAggregate merges worker state. close must run last
 * and releases everything.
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

/**
 * Splits admitted packed-f-tree work into root morsels that parallel workers claim, and merges the workers' output
 * pages or aggregate state.
 */
final class LmdbNativePackedMorsels {

	/**
	 * Thrown only by split when too many jobs appear; Session.open catches it and returns null, so
	 * no parallel run happens.
	 */
	private static final class AdmissionDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Morsel size in roots, read by morselRows.
	 */
	static final String ROWS_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.morselRows";
	/**
	 * Rows per output page; the value is clamped to 1..4096 and defaults to 256.
	 */
	static final String OUTPUT_ROWS_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.outputRows";
	/**
	 * Queued pages per worker; the value is clamped to 1..16, defaults to 2, and is multiplied by
	 * the granted worker count.
	 */
	static final String QUEUE_PAGES_PROPERTY = "rdf4j.lmdb.packedFtree.parallel.queuePagesPerWorker";

	/**
	 * Process-wide counters. ROW_RUNS counts started row sessions, AGGREGATE_RUNS counts
	 * aggregations that were not stopped early, and MORSELS adds each started session's completed
	 * morsel count when it closes.
	 */
	static final AtomicLong ROW_RUNS = new AtomicLong();
	static final AtomicLong AGGREGATE_RUNS = new AtomicLong();
	static final AtomicLong MORSELS = new AtomicLong();

	private LmdbNativePackedMorsels() {
	}

	/**
	 * Uses the property if it is set, otherwise the minimum roots per partition; the floor of 1
	 * turns a zero or negative setting into one-root morsels.
	 */
	static long morselRows() {
		return Math.max(1L, Long.getLong(ROWS_PROPERTY,
				LmdbNativePackedFtree.parallelMinRootsPerPartition()));
	}

	/**
	 * Needs at least two configured threads and query-level ownership. Rows built by workerRow
	 * carry OUTER_PIPELINE, so a plan already running inside a worker never forks again. It also
	 * needs no encounter-order requirement, no exact-values metrics, no pending cancellation, and
	 * a plan the worker binder can rebind.
	 */
	static boolean eligible(SlotPlan plan, RowState row) {
		return LmdbNativePackedFtree.enabled()
				&& LmdbNativePackedFtree.parallelGroupsEnabled()
				&& LmdbNativeParallelPipelines.enabled()
				&& LmdbNativeParallelPipelines.configuredThreads() >= 2
				&& row.parallelOwnership == RowState.ParallelOwnership.QUERY
				&& !row.encounterOrderRequired
				&& row.exactValuesMetrics == null
				&& !row.cancellation.isCancellationRequested()
				&& SlotPlan.encounterOrderReplaySafe(plan)
				&& forkable(plan);
	}

	/**
	 * Returns null when the plan is not eligible or admission declines. Only one projection is
	 * used: the output slots, with exact weights requested only when the result is not distinct.
	 * The returned cursor owns the session and closes it.
	 */
	static FactorizedRowCursor tryRows(SlotPlan plan, RowState row, int[] outputs, boolean distinct,
			TupleExpr explainTarget) throws IOException {
		if (!eligible(plan, row)) {
			return null;
		}
		// The output slots are cloned, so the caller's array can change later without affecting
		// projection.
		Session session = Session.open(plan, row,
				new int[][] { outputs.clone() },
				new boolean[] { !distinct }, null, explainTarget);
		if (session == null) {
			return null;
		}
		try {
			// If start fails, the session is closed with any close failure suppressed onto the
			// original, and the original is rethrown.
			session.start();
			ROW_RUNS.incrementAndGet();
			return new Rows(session, row, outputs);
		} catch (IOException | RuntimeException | Error problem) {
			closeSuppressing(session, problem);
			throw problem;
		}
	}

	/**
	 * Runs the whole aggregation synchronously and returns the groups, or null when ineligible,
	 * when any reducer's spill encoding is OPAQUE, or when the session is not admitted. Results
	 * come either from the shared typed store or from merging the per-worker tables.
	 */
	static List<BindingSet> tryAggregate(SlotPlan plan, RowState row, int[] groups,
			AggregateSpec[] aggregates, NativeGroupIteration owner, TupleExpr explainTarget)
			throws IOException {
		if (!eligible(plan, row)) {
			return null;
		}
		for (AggregateSpec spec : aggregates) {
			if (spec.reducer.spillEncoding == NativeReducerCapabilities.SpillEncoding.OPAQUE) {
				return null;
			}
		}
		AggregateProgram program = new AggregateProgram(plan, groups,
				aggregates, owner);
		Session session = Session.open(plan, row, program.columns, program.exact, program, explainTarget);
		if (session == null) {
			return null;
		}
		// These are captured inside the try-with-resources because the session, and the tables it
		// owns, are closed when the block exits.
		boolean stoppedBeforeCleanup;
		List<BindingSet> results;
		try (session) {
			session.start();
			session.execution.finish();
			stoppedBeforeCleanup = session.execution.stopped();
			// A cancellation that stopped the executor throws here instead of being reported as an
			// empty result.
			row.cancellation.check();
			if (stoppedBeforeCleanup) {
				// An early stop is not a failure; it reports no groups.
				results = List.of();
			} else if (session.typedGroups != null) {
				results = NativeReplayBindingList.copy(
						session.typedGroups.cursor(owner), owner,
						session.typedGroups.ledger());
			} else {
				// The first non-null worker table becomes the accumulator and the later ones are
				// merged into it in worker index order. Every table stays in session.tables, so
				// all of them are closed with the session.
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
				// A null here means no worker ever created a table.
				if (combined == null) {
					throw new IllegalStateException(
							"completed packed aggregation has no worker state");
				}
				// Results are read before the session closes, because the tables are freed during
				// close.
				results = combined.results(owner, LmdbNativeAttemptMetrics.direct());
			}
		}
		// This second check catches a cancellation that arrives during cleanup.
		row.cancellation.check();
		LmdbNativeProbeDeadline.poll(0);
		// Early-stopped runs return their empty list without being counted as a completed parallel
		// run.
		if (stoppedBeforeCleanup) {
			return results;
		}
		AGGREGATE_RUNS.incrementAndGet();
		LmdbNativePackedFtree.PARALLEL_GROUP_RUNS.incrementAndGet();
		return results;
	}

	private static boolean forkable(SlotPlan input) {
		return NativeWorkerPlanBinder.canBind(input);
	}

	/**
	 * Forces encounterOrderRequired to true while opening, and again around each next and close.
	 * Code that reads the flag during those calls sees true, while the row keeps its previous
	 * value in between. Workers use this for scalar replay aggregates.
	 */
	static RowCursor openOrderedScalar(SlotPlan plan, RowState row) throws IOException {
		boolean previous = row.encounterOrderRequired;
		row.encounterOrderRequired = true;
		final RowCursor input;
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
					// Check cancellation around every advance, whether or not the input polls itself.
					row.cancellation.check();
					boolean advanced = input.next();
					row.cancellation.check();
					return advanced;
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
	 * Walks the plan recursively, building a continuation that rebuilds every wrapper above the
	 * leftmost branch. For example, Filter(Join(Pattern A, B)) yields the continuation x ->
	 * Filter(Join(x, B)) with anchor MultiJoin[A]. Each union side becomes its own job, reusing
	 * the same continuation.
	 */
	private static void split(SlotPlan plan, RowState row, UnaryOperator<SlotPlan> continuation, List<Job> jobs)
			throws IOException {
		// Reaching 256 jobs aborts the whole split, and Session.open turns the decline into a null
		// result.
		if (jobs.size() >= 256) {
			// This planning bound prevents an unbounded split expression from constructing an
			// unbounded number of independently planned worker fragments.
			throw new AdmissionDecline();
		}
		// Splitting both branches gives every union side its own job. Their ordinal bases follow
		// the left-then-right order.
		if (plan instanceof UnionPlan union) {
			split(union.left, row, continuation, jobs);
			split(union.right, row, continuation, jobs);
			return;
		}
		if (plan instanceof FilterPlan filter) {
			split(filter.arg, row, child -> continuation.apply(new FilterPlan(child,
					filter.filter, filter.filterMask, filter.termKindFilter)), jobs);
			return;
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			split(entry.arg, row, child -> continuation.apply(
					new EntryBindingCompatibilityPlan(child, entry.slots, entry.ids,
							entry.restoredMask)), jobs);
			return;
		}
		if (plan instanceof ExtensionPlan extension) {
			split(extension.arg, row, child -> continuation.apply(
					new ExtensionPlan(child, extension.copies)), jobs);
			return;
		}
		if (plan instanceof JoinPlan join) {
			split(join.left, row, child -> continuation.apply(new JoinPlan(child, join.right)), jobs);
			return;
		}
		if (plan instanceof LeftJoinPlan optional) {
			split(optional.left, row, child -> continuation.apply(
					new LeftJoinPlan(child, optional.right)), jobs);
			return;
		}
		if (plan instanceof MultiJoinPlan multi && !patternsOnly(multi)) {
			// Rebuild the derived order as a left-deep join chain with its filters at their depths,
			// so the leftmost branch can be split further.
			MultiJoinPlan.OrderedPlan order = multi.derivedPlan(row);
			SlotPlan chain = null;
			// Example: order [P, Q, R] with one filter at depth 1 gives Join(Filter(Join(P, Q)),
			// R). The recursive split then follows the left joins down to P.
			for (int depth = 0; depth < order.order.length; depth++) {
				chain = chain == null ? order.order[depth] : new JoinPlan(chain, order.order[depth]);
				for (int f = 0; f < multi.filters.length; f++) {
					if (order.filterDepth[f] == depth) {
						chain = new FilterPlan(chain, multi.filters[f].filter,
								multi.filters[f].mask);
					}
				}
			}
			// An empty derived order leaves nothing to split, so the whole plan becomes one job
			// that runs once.
			if (chain == null) {
				jobs.add(new Job(continuation.apply(plan), null, null, null, null));
			} else {
				split(chain, row, continuation, jobs);
			}
			return;
		}
		// Only a patterns-only MultiJoinPlan, or a single pattern wrapped as a one-child
		// MultiJoinPlan, can be an anchor. Any other plan becomes a job that one worker runs
		// whole.
		MultiJoinPlan anchor = plan instanceof MultiJoinPlan
				? (MultiJoinPlan) plan
				: plan instanceof PatternPlan
						? new MultiJoinPlan(new SlotPlan[] { (PatternPlan) plan }, new MaskedFilter[0])
						: null;
		// The template embeds the anchor object itself. WorkerPlan.replacement finds it by
		// identity while binding.
		SlotPlan template = continuation.apply(anchor == null ? plan : anchor);
		// specialize casts every child to PatternPlan. That is safe because an anchor reaching
		// this point is either patterns-only or a wrapped single pattern.
		MultiJoinPlan specialized = anchor == null ? null : specialize(anchor, row);
		LmdbNativePackedFtree.Plan packed = specialized == null
				? null
				: LmdbNativePackedFtree.Planner.plan(specialized, row,
						LmdbNativeAggregateCompiler.slotsOf(specialized.producedMask()));
		LmdbNativePackedFtree.RootMorsels morsels = null;
		if (packed != null) {
			// This runtime exists only to plan morsels and is closed right away. Each worker later
			// opens its own runtime through openForWorker.
			try (LmdbNativePackedFtree.Runtime runtime = LmdbNativePackedFtree.Runtime.open(packed, row)) {
				if (runtime != null) {
					morsels = runtime.planRootMorsels(morselRows());
				}
			} catch (LmdbNativePackedFtree.PackedDecline decline) {
				if (decline.getSuppressed().length != 0) {
					throw new QueryEvaluationException("packed morsel planning cleanup failed", decline);
				}
			}
		}
		// The anchor is kept only when morsels exist. With a null anchor, replacement never
		// matches, and the job runs whole under its once flag.
		jobs.add(new Job(template, morsels == null ? null : anchor, specialized, morsels, packed));
	}

	/**
	 * Returns true for a plan with no children as well.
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
	 * Returns null, meaning no packed plan, when the source is synthetic and any pattern's
	 * currently bound subject, predicate, object or context is synthetic. Otherwise the anchor is
	 * specialized for the entry row.
	 */
	private static MultiJoinPlan specialize(MultiJoinPlan anchor, RowState row) {
		if (row.source instanceof SyntheticValueSource) {
			SyntheticValueSource synthetic = (SyntheticValueSource) row.source;
			for (SlotPlan child : anchor.children) {
				PatternPlan pattern = (PatternPlan) child;
				if (synthetic.anySynthetic(pattern.s.lookup(row.slots),
						pattern.p.lookup(row.slots), pattern.o.lookup(row.slots),
						pattern.c.lookup(row.slots))) {
					return null;
				}
			}
		}
		return LmdbNativePackedFtree.specializeEntry(anchor, row);
	}

	/**
	 * One unit of the split. It is either a partitioned packed job, whose morsels are claimed
	 * concurrently, or a whole plan that exactly one worker runs.
	 */
	private static final class Job {
		final SlotPlan template;
		final MultiJoinPlan anchor;
		final MultiJoinPlan specialized;
		final LmdbNativePackedFtree.RootMorsels morsels;
		final LmdbNativePackedFtree.Plan packed;
		/**
		 * Total roots of all earlier jobs, counting 1 for each unpartitioned job, so root ordinals
		 * stay ordered across jobs.
		 */
		long ordinalBase;
		/**
		 * Set by the single worker that wins an unpartitioned job.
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
		 * An unpartitioned job counts as exhausted as soon as it has been claimed, even while it
		 * is still running.
		 */
		boolean exhausted() {
			return morsels == null ? once.get() : morsels.ranges.exhausted();
		}
	}

	/**
	 * Stands in for the anchor inside one worker's bound plan. It reads from that worker's own
	 * packed runtime, whose roots are reset to each claimed morsel. Ordered replay uses
	 * PackedRowCursor, and then openFactors returns null.
	 */
	static final class Leaf implements SlotPlan {
		final MultiJoinPlan template;
		final LmdbNativePackedFtree.Plan packed;
		final LmdbNativePackedFtree.Runtime runtime;
		final RowState row;
		final boolean orderedReplay;

		Leaf(MultiJoinPlan template, LmdbNativePackedFtree.Plan packed,
				LmdbNativePackedFtree.Runtime runtime, RowState row,
				boolean orderedReplay) {
			this.template = template;
			this.packed = packed;
			this.runtime = runtime;
			this.row = row;
			this.orderedReplay = orderedReplay;
		}

		@Override
		public LmdbNativeFactorCursor openFactors(RowState target) {
			// The runtime is tied to the worker's own row, so opening against any other frame is
			// rejected.
			if (target != row) {
				throw new IllegalStateException("a morsel leaf cannot move to a different binding frame");
			}
			return orderedReplay ? null
					: new LmdbNativePackedFtree.GroupedRowCursor(packed, row, runtime,
							false);
		}

		@Override
		public RowCursor open(RowState target) {
			return orderedReplay
					? new LmdbNativePackedFtree.PackedRowCursor(packed, row, runtime,
							false, true)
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
	 * Builds a fresh row on the worker's source and cancellation token. It copies the parent's
	 * slot values, bound mask and lexical state and drops exact-values metrics. OUTER_PIPELINE
	 * ownership keeps nested attempts from being eligible.
	 */
	private static RowState workerRow(NativeLmdbQuerySource source, RowState parent,
			NativeCancellationToken token) {
		RowState row = new RowState(source, parent.layout, parent.base, (ExactValuesRuntimeMetrics) null, token);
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
	 * Rebinds a job's template for one worker, swapping the anchor for a Leaf over the worker's
	 * own runtime. The worker owns the row's decoded inputs and closes them.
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
		 * If construction fails, no WorkerPlan owns the row yet, so its decoded inputs are closed
		 * here. If binding fails, closing the worker does the same.
		 */
		static WorkerPlan open(Job job, RowState row, boolean orderedReplay)
				throws IOException {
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
			// The anchor is matched by identity, so only the anchor object placed in the template
			// by split is replaced.
			if (input != job.anchor) {
				return null;
			}
			MultiJoinPlan owned = bindMulti(job.specialized);
			LmdbNativePackedFtree.Plan packed = LmdbNativePackedFtree.Planner.rebindForWorker(job.packed, owned);
			// Morsel claims are ranges over the planned root domain, so the rebound plan must keep
			// the same root slot.
			if (packed == null || packed.root.slot != job.packed.root.slot) {
				throw new QueryEvaluationException("packed worker root differs from the planned morsel domain");
			}
			LmdbNativePackedFtree.Runtime runtime = LmdbNativePackedFtree.Runtime.openForWorker(packed, row);
			if (runtime == null) {
				throw new QueryEvaluationException("packed worker adjacency is unavailable");
			}
			leaf = new Leaf(owned, packed, runtime, row, orderedReplay);
			return leaf;
		}

		/**
		 * When the whole bound plan is the leaf, values are projected straight from packed chunks.
		 * Otherwise a generic factor cursor is opened over the plan, and it is closed if wrapping
		 * it fails.
		 */
		NativeFactorProjections projections(int[][] columns, boolean[] exact)
				throws IOException {
			if (plan == leaf && leaf != null) {
				return new LmdbNativePackedFtree.ChunkProjectionCursor(leaf.packed, row,
						leaf.runtime, columns, exact, false);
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

		/**
		 * Closes the leaf runtime, then the binder, then the row's decoded inputs. Each step runs
		 * even if an earlier one failed, and the first failure carries the later ones as
		 * suppressed.
		 */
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
	 * Derives from the aggregates what workers project and how each projected row updates group
	 * state. The typed store is used, because bounded is true, unless every aggregate is a
	 * non-distinct count. scalarReplay is set when some non-distinct reducer has ORDERED_CONCAT
	 * merge law, so rows are replayed one by one.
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

		AggregateProgram(SlotPlan input, int[] groupSlots,
				AggregateSpec[] aggregates, NativeGroupIteration owner) {
			groups = groupSlots.clone();
			specs = aggregates.clone();
			strict = owner.strictCompare;
			this.owner = owner;
			bounded = !AggregateSpec.allCounts(aggregates)
					|| java.util.Arrays.stream(aggregates)
							.anyMatch(spec -> spec.distinct);
			ordered = java.util.Arrays.stream(aggregates)
					.anyMatch(spec -> spec.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT);
			scalarReplay = java.util.Arrays.stream(aggregates)
					.anyMatch(spec -> spec.reducer.mergeLaw == NativeReducerCapabilities.MergeLaw.ORDERED_CONCAT
							&& !spec.distinct);
			// Slots that are bound in every input row.
			long assured = SlotPlan.assuredMask(input);
			// A COUNT whose argument is always bound counts rows, so it becomes COUNT(*).
			for (int i = 0; i < specs.length; i++) {
				AggregateSpec spec = specs[i];
				// Example: a non-distinct COUNT on slot 3 whose assured mask has bit 3 set counts
				// every row, so it is rewritten to COUNT(*).
				if (!spec.distinct && spec.kind == AggKind.COUNT
						&& ((spec.slot >= 0 && (assured & (1L << spec.slot)) != 0)
								|| (spec.isWildcardCount() && spec.rowSlots != null
										&& spec.rowSlots.length != 0
										&& spec.rowInputMask(assured) == 0))) {
					specs[i] = AggregateSpec.star(spec.name);
				}
			}
			membership = AggregateDistinctChannels.allHash(specs);
			// Marginal projection is on unless the system property is "false", and only when every
			// reducer supports marginals. The layout then yields several projections, each feeding
			// a subset of channels.
			marginal = !"false".equals(System.getProperty("rdf4j.lmdb.janinoCodegen.factorMarginals"))
					&& java.util.Arrays.stream(specs)
							.allMatch(spec -> spec.reducer.supportsMarginal());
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
				// For projection p, updates[p] lists the aggregate indices it feeds.
				// memberships[p] lists their distinct non-negative membership channels.
				for (int p = 0; p < updates.length; p++) {
					updates[p] = layout.channels(p);
					memberships[p] = java.util.Arrays.stream(updates[p])
							.map(channel -> membership.specChannels[channel])
							.filter(channel -> channel >= 0)
							.distinct()
							.toArray();
				}
			} else {
				// Non-marginal mode uses one projection covering every needed slot, plus all
				// produced slots when an ordered reducer is present. Example: group slot 1 and
				// argument slot 4 give demand bits 1 and 4, so the columns are slots 1 and 4.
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
		 * Binds the projected values and then adds the row. Non-marginal mode adds it with its
		 * multiplicity; marginal mode adds it with the projection's weight to only that
		 * projection's channels.
		 */
		void add(NativeFactorProjections input, int projection, RowState target,
				NativeGroupTable table, int baseline) {
			install(input, projection, target, baseline);
			if (!marginal) {
				table.add(target, input.multiplicity());
				return;
			}
			long weight = weight(input, projection, target);
			table.addProjected(target, weight, updates[projection], memberships[projection]);
		}

		/**
		 * Rolls the target back to the baseline mark before binding, so values from the previous
		 * row never leak. An id of -1 marks an unbound column and is skipped; a conflict with an
		 * entry binding is an error.
		 */
		void install(NativeFactorProjections input, int projection, RowState target,
				int baseline) {
			target.rollback(baseline);
			for (int slot : columns[projection]) {
				long id = input.value(slot);
				if (id != -1L && !target.bindOrCheckTerm(slot, id)) {
					throw new IllegalStateException(
							"morsel projection changed an entry binding");
				}
			}
		}

		/**
		 * In marginal mode the multiplicity counts only when some channel of this projection is
		 * weight-sensitive and has its input bound. Otherwise each projected row counts once; for
		 * example, a MIN-only projection yields weight 1 even for a multiplicity of 7.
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
	 * Row-major page whose stride is the column count plus one, with the last long holding the row
	 * weight. Example: 2 columns and 256 rows give stride 3 and 768 longs; multiplyExact throws on
	 * overflow.
	 */
	private static final class Page {
		final long[] data;
		final int stride;
		final int capacity;
		int rows;

		Page(int columns, int rows) {
			this.stride = columns + 1;
			this.capacity = rows;
			this.data = new long[Math.multiplyExact(stride, rows)];
		}

		void append(NativeFactorProjections input, int[] columns) {
			int offset = rows * stride;
			for (int i = 0; i < columns.length; i++) {
				data[offset + i] = input.value(columns[i]);
			}
			long weight = input.multiplicity();
			// Weights must be positive, because Rows derives repeat as weight minus 1.
			if (weight <= 0) {
				throw new IllegalStateException("invalid packed output weight");
			}
			data[offset + columns.length] = weight;
			rows++;
		}
	}

	/**
	 * Owns every resource of one parallel run, in the order it is closed.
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
		/**
		 * The page pool holds queuePages + workers + 1 pages: one per queue slot, one being filled
		 * per worker, and one held by the reader. An empty poll therefore means a page went
		 * missing.
		 */
		final ArrayBlockingQueue<Page> free;
		final LmdbQueryMemoryManager.Reservation outputMemory;
		boolean started;
		boolean closed;

		Session(RowState parent, int[][] columns, boolean[] exact, AggregateProgram aggregate,
				TupleExpr target, NativeFilterLease owners, List<Job> jobs, NativeLmdbQuerySource
				.ParallelSource[] sources, LmdbNativeParallelPipelines
				.TaskReservation reservation, LmdbQueryMemoryManager
				.Reservation outputMemory,
				int queuePages, int pageRows) {
			// The typed group store binds to this forked copy rather than the caller's row.
			this.parent = parent.fork();
			this.columns = columns;
			this.exact = exact;
			this.aggregate = aggregate;
			this.explainTarget = target;
			probeDeadline = LmdbNativeProbeDeadline.currentOrNull();
			this.owners = owners;
			this.jobs = jobs;
			this.sources = sources;
			this.reservation = reservation;
			this.outputMemory = outputMemory;
			execution = new LmdbNativeMorselExecutor<>(sources.length, queuePages, parent.cancellation);
			contexts = new AggContext[sources.length];
			tables = new NativeGroupTable[sources.length];
			// The typed store is shared by all workers. Every update goes through the synchronized
			// addTyped or addScalar.
			typedGroups = aggregate != null && aggregate.bounded
					? new NativeTypedGroupStore(aggregate.groups, aggregate.specs,
							aggregate.owner.aggContext, this.parent, null, !aggregate.scalarReplay)
					: null;
			// Aggregations never emit pages, so they get no pool.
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
		 * Admission: borrow the plan, split it, and check the morsel and root counts. Then reserve
		 * tasks, reserve page memory for row output, and open parallel sources. Every null return
		 * and every throw releases whatever was acquired so far.
		 */
		static Session open(SlotPlan input, RowState row, int[][] columns,
				boolean[] exact, AggregateProgram aggregate, TupleExpr target) throws IOException {
			NativeFilterLease owners = new NativeFilterLease(true);
			LmdbNativeParallelPipelines.TaskReservation reservation = null;
			NativeLmdbQuerySource.ParallelSource[] sources = null;
			LmdbQueryMemoryManager.Reservation memory = null;
			boolean transferred = false;
			Throwable failure = null;
			try {
				SlotPlan template = owners.borrow(input);
				List<Job> jobs = new ArrayList<>();
				split(template, row, UnaryOperator.identity(), jobs);
				long units = 0L;
				long roots = 0L;
				for (Job job : jobs) {
					// Example: jobs with 10 roots, one unpartitioned, and 5 roots get ordinal
					// bases 0, 10 and 11.
					job.ordinalBase = roots;
					units = saturatingAdd(units,
							job.morsels == null ? 1L : job.morsels.ranges.estimatedMorsels());
					roots = Math.addExact(roots, job.morsels == null
							? 1L
							: job.morsels.ranges.size);
				}
				long floor = LmdbNativePackedFtree.parallelMinRootsPerPartition();
				// Example: with a floor of 1000, 1500 total roots gives 750 < 1000, so the run
				// declines even with many morsels.
				if (units < 2L || roots / 2L < floor) {
					return null;
				}
				// No more workers are requested than there are morsels.
				int desired = (int) Math.min(units, LmdbNativeParallelPipelines.configuredThreads());
				reservation = LmdbNativeParallelPipelines.tryReserveTasks(false, desired);
				if (reservation == null || reservation.grantedWorkers() < 2) {
					return null;
				}
				int workers = reservation.grantedWorkers();
				int pageRows = Math.max(1, Math.min(4096,
						Integer.getInteger(OUTPUT_ROWS_PROPERTY, 256)));
				int queuePages = Math.multiplyExact(workers,
						Math.max(1, Math.min(16,
								Integer.getInteger(QUEUE_PAGES_PROPERTY, 2))));
				if (aggregate == null) {
					// Example: 256 rows with 3 columns take 256 * 32 + 64 = 8256 bytes per page.
					// Four workers with the default queue of 8 need 13 pages, or 107328 bytes.
					long pageBytes = 64L + Math.multiplyExact(pageRows,
							((long) columns[0].length + 1L) * Long.BYTES);
					long bytes = Math.multiplyExact(pageBytes,
							(long) queuePages + workers + 1L);
					memory = row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory())
							.reserve(bytes, null);
					if (memory == null) {
						return null;
					}
				}
				sources = row.source.openParallelSources(workers);
				if (sources == null) {
					return null;
				}
				// Every worker source must share the parent's id space, so ids already bound in
				// the parent row keep their meaning in worker rows.
				if (sources.length != workers || row.source.idSpace() == null) {
					return null;
				}
				for (NativeLmdbQuerySource.ParallelSource source : sources) {
					if (source == null || source.idSpace() != row.source.idSpace()) {
						return null;
					}
				}
				Session session = new Session(row, columns, exact, aggregate, target,
						owners, jobs, sources, reservation, memory,
						queuePages, pageRows);
				transferred = true;
				return session;
			} catch (AdmissionDecline decline) {
				return null;
			} catch (IOException | RuntimeException | Error problem) {
				failure = problem;
				throw problem;
			} finally {
				// Cleanup failures are thrown only when no other failure is already propagating.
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
		 * Marks the session started, so close reports metrics. Each worker runs under the
		 * inherited probe deadline, and its input phase is completed only if the executor did not
		 * stop.
		 */
		void start() throws IOException {
			started = true;
			execution.start(LmdbNativeParallelPipelines.pool(), (index, executor) -> {
				try (LmdbNativeProbeDeadline.Scope ignored = LmdbNativeProbeDeadline
						.inherit(probeDeadline);
						NativeExecutionPhaseEvent.InputScope inputPhases = NativeExecutionPhaseEvent.inputScope(execution.cancellation)) {
					runWorker(index);
					if (!execution.stopped()) {
						inputPhases.complete();
					}
				}
			});
		}

		/**
		 * Claims work until the jobs run out or the executor stops. nextJob advances by CAS only
		 * past exhausted jobs, so workers share one partitioned job until its ranges are used up.
		 * The loser of an unpartitioned job spins until that job reads as exhausted.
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
						contexts[index] = new AggContext(sources[index],
								aggregate.strict, true, true);
						tables[index] = NativeGroupTable.createParallel(aggregate.groups,
								aggregate.specs, contexts[index], aggregate.membership);
					}
					projected = workerRow(sources[index], parent, execution.cancellation);
				}
				// Baseline for install, taken once before any slot is bound from projections.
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
					// Only the worker that sets once runs an unpartitioned job; the others loop
					// back.
					if (job.morsels == null && !job.once.compareAndSet(false, true)) {
						continue;
					}
					// The plan is rebound only when moving to a different job. Later morsels of
					// the same job reuse the plan, and resetRoots points its runtime at the new
					// claim.
					if (workerJob != at) {
						NativeExecutionPhaseEvent.activateInput("scan",
								execution.cancellation);
						WorkerPlan previous = worker;
						worker = null;
						if (previous != null) {
							previous.close();
						}
						worker = WorkerPlan.open(job,
								workerRow(sources[index], parent, execution.cancellation),
								aggregate != null && aggregate.scalarReplay);
						workerJob = at;
					}
					long rootOrdinal = job.ordinalBase;
					if (job.morsels != null) {
						// A null claim means no range was obtained, so the loop rechecks exhausted
						// and may advance.
						LmdbNativePackedFtree.RootMorsels.Claim claim = job.morsels.claimWithOrdinal(worker.leaf.runtime);
						if (claim == null) {
							continue;
						}
						// Example: a job base of 10 and a claim starting at 40 give root ordinal
						// 50.
						rootOrdinal = Math.addExact(rootOrdinal, claim.from());
						worker.leaf.runtime.resetRoots(claim.producer());
					}
					long localOrdinal = 0L;
					// Scalar replay feeds rows one at a time in encounter order, each with weight
					// 1 and its own local ordinal.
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
					// Each batch is drained projection by projection. Aggregates consume rows
					// directly; plain row output goes into pages.
					try (NativeFactorProjections input = worker.projections(columns, exact)) {
						while (!execution.stopped() && input.nextBatch()) {
							for (int p = 0; p < columns.length; p++) {
								while (!execution.stopped() && input.next(p)) {
									if (aggregate != null) {
										if (typedGroups != null) {
											aggregate.install(input, p, projected, mark);
											addTyped(input, p, projected,
													rootOrdinal, localOrdinal);
											localOrdinal = Math.addExact(localOrdinal, 1L);
										} else {
											aggregate.add(input, p, projected, tables[index], mark);
										}
										continue;
									}
									// The pool is sized so a page is always free here.
									if (page == null) {
										page = free.poll();
										if (page == null) {
											throw new IllegalStateException(
													"bounded packed page ownership was lost");
										}
									}
									page.append(input, columns[0]);
									if (page.rows == page.capacity) {
										if (!execution.emit(page)) {
											// The consumer no longer accepts pages; this worker stops.
											return;
										}
										page = null;
									}
								}
							}
						}
					}
					if (!execution.stopped()) {
						completed.increment();
					}
				}
				// A partly filled last page is emitted. If it is not emitted, finally returns it
				// to the pool.
				if (page != null && page.rows != 0 && !execution.stopped()
						&& execution.emit(page)) {
					page = null;
				}
			} catch (IOException | InterruptedException | RuntimeException | Error problem) {
				// Cancellation exceptions raised after a stop are swallowed, but any failures
				// suppressed on them are still thrown.
				if (!execution.stopped()
						|| (!(problem instanceof CancellationException)
								&& !(problem instanceof KernelQueryCancelledException))) {
					failure = problem;
					throw problem;
				}
				for (Throwable suppressed : problem.getSuppressed()) {
					failure = addFailure(failure, suppressed);
				}
				unchecked(failure);
			} finally {
				Throwable closeFailure = null;
				try {
					if (worker != null) {
						worker.close();
					}
				} catch (RuntimeException | Error problem) {
					closeFailure = addFailure(closeFailure, problem);
				}
				try {
					if (projected != null) {
						projected.closeDecodedInputs();
					}
				} catch (RuntimeException | Error problem) {
					closeFailure = addFailure(closeFailure, problem);
				}
				// The page goes back to the pool, so its count stays whole for the reader and for
				// other workers.
				if (page != null) {
					recycle(page);
				}
				// Close failures ride on the original failure as suppressed; otherwise they are
				// thrown.
				if (failure != null) {
					addFailure(failure, closeFailure);
				} else {
					unchecked(closeFailure);
				}
			}
		}

		/**
		 * Synchronized because every worker updates the same typed store.
		 */
		private synchronized void addTyped(NativeFactorProjections input,
				int projection, RowState projected, long rootOrdinal,
				long localOrdinal) {
			long weight = aggregate.weight(input, projection, projected);
			if (aggregate.marginal) {
				typedGroups.addOrderedProjected(projected, weight,
						aggregate.updates[projection], rootOrdinal,
						localOrdinal);
			} else {
				typedGroups.addOrdered(projected, weight, rootOrdinal,
						localOrdinal);
			}
		}

		private synchronized void addScalar(RowState input, long rootOrdinal,
				long localOrdinal) {
			typedGroups.addOrdered(input, 1L, rootOrdinal, localOrdinal);
		}

		/**
		 * offer fails only when the pool is already full, which means more pages were returned
		 * than were created.
		 */
		void recycle(Page page) {
			page.rows = 0;
			if (!free.offer(page)) {
				throw new IllegalStateException("packed page was returned twice");
			}
		}

		/**
		 * Idempotent. The executor closes first so workers stop before the typed store, the
		 * tables, the contexts and the sources they use are closed. Then the lease is committed,
		 * the pool cleared, and the memory and task reservations released.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try (NativeExecutionPhaseEvent.Span cleanup = NativeExecutionPhaseEvent.start("coordinator-cleanup", parent.cancellation)) {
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
			// Metrics are reported only when workers were launched.
			if (started) {
				long count = completed.sum();
				MORSELS.addAndGet(count);
				if (explainTarget != null) {
					LmdbNativeExplain.setRuntimeMetric(explainTarget, "nativePackedMorselsActual", count);
					LmdbNativeExplain.setRuntimeMetric(explainTarget, "nativePackedWorkersActual", sources.length);
				}
			}
			// An IOException is rethrown as is; other checked failures are wrapped by unchecked.
			if (failure instanceof IOException) {
				throw (IOException) failure;
			}
			unchecked(failure);
		}
	}

	/**
	 * Reader over emitted pages that binds each page row into the caller's row, rolled back to
	 * mark first. A row of weight w is returned w times unless the caller takes multiplicity.
	 * Example: weight 3 sets repeat to 2; calling multiplicity returns 3 and clears repeat,
	 * otherwise the same row comes back twice more.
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

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				// The tick count lets the deadline check run on a schedule instead of on every
				// row.
				LmdbNativeProbeDeadline.poll(++ticks);
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				// Earlier bindings are undone before every row, repeated rows included.
				row.rollback(mark);
				if (repeat > 0) {
					repeat -= 1L;
					install();
					return true;
				}
				// A drained page is recycled before taking the next one, so a worker blocked on
				// the pool can continue.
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
				// Example: row 2 with stride 3 starts at offset 6, and its weight sits at offset 6
				// plus the slot count.
				current = next++ * page.stride;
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
				if (id != -1L && !row.bindOrCheckTerm(slots[i], id)) {
					throw new IllegalStateException("packed output changed an entry binding");
				}
			}
		}

		/**
		 * Reports the remaining copies of the current row and clears repeat, so the next call to
		 * next moves to a new row.
		 */
		@Override
		public long multiplicity() {
			long weight = repeat + 1L;
			repeat = 0L;
			return weight;
		}

		/**
		 * Closes the session and wraps an IOException. The row is rolled back even if closing
		 * fails.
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
	 * Assumes non-negative inputs. Example: Long.MAX_VALUE - 1 plus 5 returns Long.MAX_VALUE
	 * instead of wrapping.
	 */
	private static long saturatingAdd(long left, long right) {
		return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
	}

	/**
	 * Returns the first failure, with the later one suppressed on it. Self-suppression is skipped
	 * because addSuppressed rejects it.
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
	 * Close failures are attached to the primary and never thrown from here.
	 */
	private static void closeSuppressing(AutoCloseable resource, Throwable primary) {
		try {
			resource.close();
		} catch (Throwable closing) {
			addFailure(primary, closing);
		}
	}

	/**
	 * Does nothing for null, rethrows unchecked failures as they are, and wraps checked ones in
	 * QueryEvaluationException.
	 */
	private static void unchecked(Throwable problem) {
		if (problem instanceof RuntimeException) {
			throw (RuntimeException) problem;
		}
		if (problem instanceof Error) {
			throw (Error) problem;
		}
		if (problem != null) {
			throw new QueryEvaluationException(problem);
		}
	}
}
