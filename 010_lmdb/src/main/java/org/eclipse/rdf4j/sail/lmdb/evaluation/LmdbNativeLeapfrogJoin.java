/*
 * Runs a join whose statement patterns form a cycle as one leapfrog intersection stage inside an
 * ordinary left-deep chain of join cursors, and declines by returning null when the shape does not
 * fit. canOpen and tryOpen flatten the operands through WcojInput, which turns exists-filters into
 * existential patterns. They then find the cyclic core by ear removal and split the scalar filters
 * into those pushed into the leapfrog stage and those applied along the chain. A LeapfrogCursor
 * builds one Level per free variable; each level intersects the sorted value frontiers of its
 * member patterns and binds values onto the shared RowState under mark and rollback. Frontiers
 * come from a per-plan cache, sorted adjacency runs or raw scans. When the first level has enough
 * candidates, ParallelLeapfrog splits them across pooled workers, each running a serial cursor and
 * handing pages of bound values back through a bounded queue.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Evaluates a flattened join whose pattern graph contains a cycle by leapfrog intersection instead of pairwise joins.
 *
 * <h3>Triggering condition</h3>
 *
 * The join tree is flattened into its statement patterns. If an ear reduction (GYO) of the eligible patterns leaves a
 * non-empty core, i.e. the pattern set contains a genuine cycle, the node is a candidate.
 *
 * <h3>Execution model</h3>
 *
 * For a chosen variable order \( x_1, \dots, x_k \), level \( i \) intersects \( x_i \)'s values over the core
 * patterns that contain it, given the bindings \( x_1..x_{i-1} \). Operands outside the core are chained around the
 * leapfrog stage as regular join stages.
 *
 * <h3>Declining</h3>
 *
 * Anything the evaluator cannot execute exactly is declined (null) and the standard operator path runs instead, for
 * example when a scalar filter has no usable mask or the disabling system property is set.
 *
 * Set {@code -Drdf4j.lmdb.wcoj.enabled=false} to disable the evaluator entirely.
 */
@Experimental
final class LmdbNativeLeapfrogJoin {

	/** Disabling property: {@code true} (default) = wcoj candidate; {@code false} = the evaluator never engages. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.wcoj.enabled";

	/**
	 * Minimum size of the driving (intersected) candidate set before the leapfrog runner parallelizes. Below it runs
	 * serially.
	 */
	static final String PARALLEL_MIN_CANDIDATES_PROPERTY = "rdf4j.lmdb.wcoj.parallelMinCandidates";

	/**
	 * Read by directFrontiersEnabled: any value except "false" keeps the adjacency-based frontier
	 * path on; with "false", scanFrontier always scans the pattern.
	 */
	static final String DIRECT_FRONTIERS_PROPERTY = "rdf4j.lmdb.wcoj.directFrontiers.enabled";

	/**
	 * Opt-in through Boolean.getBoolean, so only "true" in any case turns on RunFrontier views for
	 * the members after the first in a level.
	 */
	static final String STREAMING_FRONTIERS_PROPERTY = "rdf4j.lmdb.wcoj.streamingFrontiers.enabled";

	/**
	 * Upper bound on the number of patterns findCyclicCore accepts as a core; a larger surviving
	 * core declines the whole evaluator.
	 */
	private static final int MAX_CORE_PATTERNS = 16;

	/**
	 * Process-wide counters. PLANNED counts accepted cores in tryOpen, OPENED counts
	 * LeapfrogPlan.open calls, PARALLEL_RUNS counts engaged parallel runs, and the FRONTIERS_*
	 * counters record which path produced each frontier.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong FRONTIERS_ADJACENCY = new AtomicLong();
	static final AtomicLong FRONTIERS_SCANNED = new AtomicLong();
	static final AtomicLong FRONTIERS_ENUMERATED = new AtomicLong();
	static final AtomicLong FRONTIERS_STREAMED = new AtomicLong();

	private LmdbNativeLeapfrogJoin() {
	}

	/**
	 * An absent property yields null, which is not "false", so the evaluator is on by default.
	 */
	static boolean enabled() {
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	static boolean directFrontiersEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty(DIRECT_FRONTIERS_PROPERTY));
	}

	static boolean streamingFrontiersEnabled() {
		return Boolean.getBoolean(STREAMING_FRONTIERS_PROPERTY);
	}

	/**
	 * Each counter is zeroed on its own, so increments made concurrently with the reset can
	 * survive it.
	 */
	static void resetMetrics() {
		PLANNED.set(0);
		OPENED.set(0);
		PARALLEL_RUNS.set(0);
		FRONTIERS_ADJACENCY.set(0);
		FRONTIERS_SCANNED.set(0);
		FRONTIERS_ENUMERATED.set(0);
		FRONTIERS_STREAMED.set(0);
	}

	/**
	 * Cheap check (no probe opens) for the optimizer: true when the node is a flattened join tree containing a cyclic
	 * pattern core of 3 to {@link #MAX_CORE_PATTERNS} patterns and every existential pattern belongs to that core.
	 */
	static boolean canOpen(SlotPlan root, long boundMask) {
		// Repeats exactly the decline checks of tryOpen for the given bound mask without opening
		// anything, so a true answer means tryOpen will get past the same checks for that mask.
		if (!enabled()) {
			return false;
		}
		WcojInput input = WcojInput.tryCreate(root, boundMask);
		if (input == null) {
			return false;
		}
		// Null when fewer than three eligible patterns exist or the surviving core is outside the
		// 3..MAX_CORE_PATTERNS range.
		boolean[] core = findCyclicCore(input.join.children, boundMask);
		if (core == null) {
			return false;
		}
		// Existential flags are honoured only by LeapfrogPlan, so an existential leaf that would
		// end up outside the core, as an ordinary stage producing columns, declines the plan.
		for (int i = 0; i < core.length; i++) {
			if (input.existential[i] && !core[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the leapfrog cursor chain at execution time or declines (null).
	 */
	static RowCursor tryOpen(SlotPlan root, RowState row) throws IOException {
		if (!enabled()) {
			return null;
		}
		// The bound mask comes from the live row at execution time, so the decision can differ
		// from an earlier canOpen call made with another mask.
		WcojInput input = WcojInput.tryCreate(root, row.boundMask());
		if (input == null) {
			return null;
		}
		MultiJoinPlan multiJoin = input.join;
		SlotPlan[] children = multiJoin.children;
		long boundMask = row.boundMask();
		boolean[] core = findCyclicCore(children, boundMask);
		if (core == null) {
			return null;
		}
		for (int i = 0; i < core.length; i++) {
			if (input.existential[i] && !core[i]) {
				return null;
			}
		}
		// Counted once the core is accepted, before any cursor is opened, so a later failure in
		// openChain still leaves the plan counted.
		PLANNED.incrementAndGet();
		ArrayList<PatternPlan> corePatterns = new ArrayList<>();
		ArrayList<Boolean> coreExistential = new ArrayList<>();
		long coreProduced = 0;
		// Core patterns keep their order in children; coreProduced also includes existential
		// patterns, whose variables tryCreate guarantees are bound by the entry row or by regular
		// leaves.
		for (int i = 0; i < children.length; i++) {
			if (core[i]) {
				corePatterns.add((PatternPlan) children[i]);
				coreExistential.add(input.existential[i]);
				coreProduced |= children[i].producedMask();
			}
		}
		// Operand order the multi-join derives for the incoming bindings.
		SlotPlan[] derivedOrder = multiJoin.derivedPlan(boundMask).order;
		// Variables produced by non-core operands that precede the first core member in the
		// derived order; they are bound by the time the leapfrog stage opens, because the stage
		// takes that first member's position.
		long preStageProduced = 0;
		boolean beforeCore = true;
		for (SlotPlan child : derivedOrder) {
			if (isCoreMember(core, children, child)) {
				beforeCore = false;
			} else if (beforeCore) {
				preStageProduced |= child.producedMask();
			}
		}
		// Everything bound when the leapfrog stage runs: entry bindings, the preceding stages, and
		// the core itself.
		long coveredByLeapfrog = boundMask | preStageProduced | coreProduced;
		ArrayList<MaskedFilter> pushed = new ArrayList<>();
		ArrayList<MaskedFilter> chained = new ArrayList<>();
		// A filter goes into the leapfrog only if its mask is non-negative, touches a core
		// variable and needs nothing beyond coveredByLeapfrog. Example: coreProduced 0b0111,
		// boundMask 0b1000, no pre-stage; mask 0b1010 is pushed, while mask 0b10000 needs bit 4
		// and is chained. Negative masks are always chained.
		for (MaskedFilter filter : multiJoin.filters) {
			if (filter.mask >= 0 && (filter.mask & coreProduced) != 0
					&& (filter.mask & ~coveredByLeapfrog) == 0) {
				pushed.add(filter);
			} else {
				chained.add(filter);
			}
		}
		boolean[] existential = new boolean[coreExistential.size()];
		for (int i = 0; i < existential.length; i++) {
			existential[i] = coreExistential.get(i);
		}
		// The existential flags are unboxed in the same order as corePatterns, so index i of both
		// arrays refers to the same pattern.
		LeapfrogPlan leapfrog = new LeapfrogPlan(corePatterns.toArray(PatternPlan[]::new), existential,
				pushed.toArray(MaskedFilter[]::new), input.consumedFilters);
		// The core runs as a single stage at the position of its first member in the derived order; all other
		// operands keep their derived positions.
		ArrayList<SlotPlan> stages = new ArrayList<>(children.length);
		// The leapfrog stage replaces every core member but is added only once, at the first core
		// member met in the derived order.
		boolean corePlaced = false;
		for (SlotPlan child : derivedOrder) {
			if (isCoreMember(core, children, child)) {
				if (!corePlaced) {
					stages.add(leapfrog);
					corePlaced = true;
				}
			} else {
				stages.add(child);
			}
		}
		// Chained filters are placed by openChain at the earliest stage whose cumulative bindings
		// cover their masks.
		return openChain(stages, chained.toArray(MaskedFilter[]::new), boundMask, row);
	}

	/**
	 * Bundles the flattened multi-join with one existential flag per child and the exists-filters
	 * those flags replaced.
	 */
	private static final class WcojInput {
		/**
		 * Shared empty array, also passed by LeapfrogPlan's shorter constructors.
		 */
		private static final NativeBooleanFilter[] NO_CONSUMED_FILTERS = new NativeBooleanFilter[0];

		final MultiJoinPlan join;
		/**
		 * Parallel to join.children: true marks a pattern built from an exists-filter, which
		 * restricts rows but produces no columns.
		 */
		final boolean[] existential;
		/**
		 * Filters fully represented by exact existential graph terms. Their implementations must be closed only after
		 * the selected leapfrog plan no longer references them.
		 */
		final NativeBooleanFilter[] consumedFilters;

		private WcojInput(MultiJoinPlan join, boolean[] existential, NativeBooleanFilter[] consumedFilters) {
			this.join = join;
			this.existential = existential;
			this.consumedFilters = consumedFilters;
		}

		/**
		 * A root that is already a MultiJoinPlan is used as it stands with no existential leaves;
		 * any other root must flatten fully and contain at least one exists-filter, otherwise the
		 * result is null.
		 */
		static WcojInput tryCreate(SlotPlan root, long entryBoundMask) {
			if (root instanceof MultiJoinPlan) {
				MultiJoinPlan join = (MultiJoinPlan) root;
				return new WcojInput(join, new boolean[join.children.length], NO_CONSUMED_FILTERS);
			}
			Builder builder = new Builder();
			// collect returns false as soon as any subtree cannot be flattened, and the whole
			// input is then declined.
			if (!builder.collect(root) || builder.existentialCount == 0) {
				return null;
			}
			// Union of the variables produced by non-existential leaves, used to check that
			// existential leaves introduce no new variables.
			long regularProduced = 0;
			for (int i = 0; i < builder.children.size(); i++) {
				if (!builder.existential.get(i)) {
					regularProduced |= builder.children.get(i).producedMask();
				}
			}
			boolean[] existential = new boolean[builder.children.size()];
			for (int i = 0; i < existential.length; i++) {
				existential[i] = builder.existential.get(i);
				if (existential[i]
						&& (builder.children.get(i).producedMask() & ~(regularProduced | entryBoundMask)) != 0) {
					// An existential leaf may only constrain variables bound by the entry row or by regular leaves.
					return null;
				}
			}
			// A fresh multi-join over the collected leaves and compiled filters; the root plan
			// itself is left unchanged.
			MultiJoinPlan join = new MultiJoinPlan(builder.children.toArray(SlotPlan[]::new),
					builder.filters.toArray(MaskedFilter[]::new));
			return new WcojInput(join, existential, builder.consumedFilters.toArray(NativeBooleanFilter[]::new));
		}

		/**
		 * Accumulates leaves, their existential flags, scalar filters and consumed exists-filters
		 * in left-to-right tree order.
		 */
		private static final class Builder {
			final ArrayList<SlotPlan> children = new ArrayList<>();
			final ArrayList<Boolean> existential = new ArrayList<>();
			final ArrayList<MaskedFilter> filters = new ArrayList<>();
			final ArrayList<NativeBooleanFilter> consumedFilters = new ArrayList<>();
			int existentialCount;

			/**
			 * Recursive flattening: joins recurse left then right, nested multi-joins contribute
			 * their children as regular leaves, and filters either become existential leaves or
			 * compiled scalar filters.
			 */
			boolean collect(SlotPlan plan) {
				if (plan instanceof JoinPlan) {
					JoinPlan join = (JoinPlan) plan;
					return collect(join.left) && collect(join.right);
				}
				// A nested multi-join filter with a negative mask has no usable variable mask and
				// declines the whole flattening.
				if (plan instanceof MultiJoinPlan) {
					MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
					for (SlotPlan child : multiJoin.children) {
						addChild(child, false);
					}
					for (MaskedFilter filter : multiJoin.filters) {
						if (filter.mask < 0) {
							return false;
						}
						filters.add(filter);
					}
					return true;
				}
				if (plan instanceof FilterPlan) {
					FilterPlan filterPlan = (FilterPlan) plan;
					StatementPatternExistsFilter exists = directExists(filterPlan.filter);
					// An exists-filter over a statement pattern becomes an existential PatternPlan
					// appended after the leaves of its argument.
					if (exists != null) {
						if (!collect(filterPlan.arg)) {
							return false;
						}
						addChild(new PatternPlan(exists.s, exists.p, exists.o, exists.c, exists.contexts,
								exists.namedContextScope, Double.POSITIVE_INFINITY), true);
						// The filter object is kept so LeapfrogPlan.closeConsumedFilters can close
						// it once the plan no longer refers to it.
						consumedFilters.add(filterPlan.filter);
						existentialCount++;
						return true;
					}
					// The && order matters: collect(arg) runs first, so children.size() - 1 is the
					// index of the last leaf collected from the filter's argument when the filter
					// is compiled.
					if (filterPlan.filterMask >= 0 && collect(filterPlan.arg)) {
						filters.add(MultiJoinPlan.compiledFilter(filterPlan.filter, filterPlan.filterMask,
								children.size() - 1));
						return true;
					}
					return false;
				}
				// Any other flattenable plan becomes a plain regular leaf; everything else
				// declines.
				if (SlotPlan.canFlatten(plan)) {
					addChild(plan, false);
					return true;
				}
				return false;
			}

			private void addChild(SlotPlan child, boolean isExistential) {
				children.add(child);
				existential.add(isExistential);
			}

			/**
			 * Peels lease wrappers and recording wrappers until neither applies, then returns the
			 * exists-filter underneath or null. The loop ends because each pass either unwraps one
			 * layer or returns.
			 */
			private static StatementPatternExistsFilter directExists(NativeBooleanFilter filter) {
				while (true) {
					NativeBooleanFilter inspected = NativeFilterLease.inspect(filter);
					if (inspected != filter) {
						filter = inspected;
						continue;
					}
					if (filter instanceof RecordingNativeBooleanFilter) {
						filter = ((RecordingNativeBooleanFilter) filter).delegate;
						continue;
					}
					return filter instanceof StatementPatternExistsFilter
							? (StatementPatternExistsFilter) filter
							: null;
				}
			}
		}
	}

	/**
	 * Identity comparison against the children array; a linear scan per call.
	 */
	private static boolean isCoreMember(boolean[] core, SlotPlan[] children, SlotPlan child) {
		for (int i = 0; i < children.length; i++) {
			if (core[i] && children[i] == child) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Chains the operand stages as a left-deep JoinCursor stream, pushing each scalar filter to the earliest depth at
	 * which its needed operands are bound.
	 */
	private static RowCursor openChain(List<SlotPlan> stages, MaskedFilter[] filters, long boundMask,
			RowState row) throws IOException {
		// cumulative[d] is the bound mask after stage d has run. Each filter gets the first depth
		// whose cumulative mask covers it; negative masks and masks never covered go to the last
		// depth. Example: stage 0 produces bit 0 and stage 1 produces bit 1; a filter with mask
		// 0b11 sees cumulative [1, 3] and lands at depth 1.
		int n = stages.size();
		long[] cumulative = new long[n];
		long bound = boundMask;
		for (int d = 0; d < n; d++) {
			bound |= stages.get(d).producedMask();
			cumulative[d] = bound;
		}
		int[] filterDepth = new int[filters.length];
		for (int f = 0; f < filters.length; f++) {
			long mask = filters[f].mask;
			int depth = n - 1;
			if (mask >= 0) {
				for (int d = 0; d < n; d++) {
					if ((mask & ~cumulative[d]) == 0) {
						depth = d;
						break;
					}
				}
			}
			filterDepth[f] = depth;
		}
		// If a later stage or filter fails to open, the partially built chain is closed before rethrowing.
		RowCursor cursor = stages.get(0).open(row);
		try {
			cursor = applyFilters(cursor, filters, filterDepth, 0, row);
			long leftProduced = stages.get(0).producedMask();
			for (int i = 1; i < n; i++) {
				// JoinCursor receives the union of everything produced by the stages to its left,
				// and leftProduced grows after each stage is wrapped.
				cursor = new JoinCursor(cursor, stages.get(i), row, leftProduced);
				cursor = applyFilters(cursor, filters, filterDepth, i, row);
				leftProduced |= stages.get(i).producedMask();
			}
			return cursor;
		} catch (RuntimeException | Error problem) {
			cursor.close();
			throw problem;
		}
	}

	private static RowCursor applyFilters(RowCursor cursor, MaskedFilter[] filters, int[] filterDepth, int depth,
			RowState row) {
		// Filters at the same depth wrap in array order, so the last one matched becomes the
		// outermost cursor.
		for (int i = 0; i < filterDepth.length; i++) {
			if (filterDepth[i] == depth) {
				cursor = new FilterCursor(cursor, filters[i].filter, row);
			}
		}
		return cursor;
	}

	/**
	 * Returns a membership mask over {@code children} for the cyclic core (between 3 and {@link #MAX_CORE_PATTERNS}
	 * patterns), or null otherwise. A greedy GYO ear-removal reduces the acyclic fragment; whatever survives contains a
	 * cycle. Ear containment absorbs duplicated patterns, and vertices private to one pattern are pruned so they cannot
	 * mask a genuine cycle.
	 */
	static boolean[] findCyclicCore(SlotPlan[] children, long boundMask) {
		// Works on the free-variable masks of eligible patterns only; non-eligible children keep
		// free = 0 and alive = false throughout.
		int n = children.length;
		if (n < 3) {
			return null;
		}
		// free[i] is the set of pattern i's variables not bound on entry, shrunk as ear vertices
		// are pruned.
		long[] free = new long[n];
		boolean[] alive = new boolean[n];
		int eligible = 0;
		// A pattern with no free variable cannot contribute to a cycle, so it is never marked
		// alive.
		for (int i = 0; i < n; i++) {
			if (children[i] instanceof PatternPlan && eligibleCorePattern((PatternPlan) children[i])) {
				long freeMask = children[i].producedMask() & ~boundMask;
				if (Long.bitCount(freeMask) != 0) {
					free[i] = freeMask;
					alive[i] = true;
					eligible++;
				}
			}
		}
		if (eligible < 3) {
			return null;
		}
		// Repeats pruning and removal until a full pass changes nothing. Example: triangle
		// {x,y},{y,z},{z,x} keeps all three patterns as the core. Path {x,y},{y,z},{z,w}: x and w
		// are pruned, {y} and {z} are contained in {y,z} and removed, then y and z occur once and
		// are pruned, and the core is empty, so the result is null.
		boolean changed = true;
		while (changed) {
			changed = false;
			// prune vertices occurring in exactly one pattern's free variables
			long once = 0;
			// twice collects bits already seen in an earlier alive pattern, so once & ~twice is
			// exactly the variables occurring in a single alive pattern.
			long twice = 0;
			for (int i = 0; i < n; i++) {
				if (alive[i]) {
					twice |= once & free[i];
					once |= free[i];
				}
			}
			long earVertices = once & ~twice;
			if (earVertices != 0) {
				for (int i = 0; i < n; i++) {
					if (alive[i] && (free[i] & earVertices) != 0) {
						free[i] &= ~earVertices;
						changed = true;
					}
				}
			}
			// remove empty patterns and ears contained in another pattern (duplicate masks keep the smaller index)
			outer:
			for (int i = 0; i < n; i++) {
				if (!alive[i]) {
					continue;
				}
				if (free[i] == 0) {
					alive[i] = false;
					changed = true;
					continue;
				}
				// A pattern whose free set is contained in another alive pattern's set is an ear
				// and dies; for equal sets only the higher index dies, so one copy of a duplicate
				// pattern survives.
				for (int j = 0; j < n; j++) {
					if (i != j && alive[j]
							&& (free[i] & ~free[j]) == 0
							&& (free[i] != free[j] || i > j)) {
						alive[i] = false;
						changed = true;
						continue outer;
					}
				}
			}
		}
		// Only patterns that survived every pass are counted; that set holds the cycle.
		int coreSize = 0;
		for (int i = 0; i < n; i++) {
			if (alive[i]) {
				coreSize++;
			}
		}
		if (coreSize < 3 || coreSize > MAX_CORE_PATTERNS) {
			return null;
		}
		return alive;
	}

	/**
	 * Patterns with repeated slots, a statement order, a range, named-graph scope, an empty
	 * context set or any constant-binding term are kept out of the core and run as ordinary
	 * stages.
	 */
	private static boolean eligibleCorePattern(PatternPlan pattern) {
		if (pattern.hasRepeatedSlot() || pattern.statementOrder != null || pattern.range != null) {
			return false;
		}
		if (pattern.namedContextScope) {
			// named-graph scoped patterns never join the core
			return false;
		}
		if (pattern.contexts.isEmpty()) {
			return false;
		}
		return !bindsConstantSlot(pattern.s) && !bindsConstantSlot(pattern.p)
				&& !bindsConstantSlot(pattern.o) && !bindsConstantSlot(pattern.c);
	}

	private static boolean bindsConstantSlot(Term term) {
		return term.bindConstant;
	}

	/**
	 * Generic worst-case optimal join node using leapfrog triejoin. Existential leaves restrict candidates but
	 * contribute no columns.
	 */
	@Experimental
	static final class LeapfrogPlan implements SlotPlan {

		/**
		 * Cap on the summed sizeBound of cached constant frontiers per plan: 1 << 23 = 8,388,608
		 * values.
		 */
		private static final long MAX_CACHED_VALUES = 1L << 23;

		final PatternPlan[] patterns;
		final boolean[] existential;
		final MaskedFilter[] filters;
		final NativeBooleanFilter[] consumedFilters;
		final long producedMask;
		/**
		 * Shared by every cursor of this plan, including parallel worker cursors that reuse the
		 * same plan, hence the concurrent map.
		 */
		private final ConcurrentHashMap<FrontierKey, Frontier> frontierCache = new ConcurrentHashMap<>();
		private final AtomicLong cachedValues = new AtomicLong();
		/**
		 * Makes closeConsumedFilters run its body at most once, whichever cursor calls it first.
		 */
		private final AtomicBoolean consumedFiltersClosed = new AtomicBoolean();

		LeapfrogPlan(PatternPlan[] patterns) {
			this(patterns, new MaskedFilter[0]);
		}

		LeapfrogPlan(PatternPlan[] patterns, MaskedFilter[] filters) {
			this(patterns, new boolean[patterns.length], filters, WcojInput.NO_CONSUMED_FILTERS);
		}

		LeapfrogPlan(PatternPlan[] patterns, boolean[] existential, MaskedFilter[] filters,
				NativeBooleanFilter[] consumedFilters) {
			this.patterns = patterns;
			this.existential = existential;
			this.filters = filters;
			this.consumedFilters = consumedFilters;
			// Existential patterns are skipped, so the plan produces only variables of regular
			// core patterns.
			long mask = 0;
			for (int i = 0; i < patterns.length; i++) {
				if (!existential[i]) {
					mask |= patterns[i].producedMask();
				}
			}
			this.producedMask = mask;
		}

		boolean isExistential(int patternIndex) {
			return existential[patternIndex];
		}

		/**
		 * Closes every consumed filter even when one fails; the first failure is rethrown and
		 * later ones are attached to it as suppressed.
		 */
		void closeConsumedFilters() {
			if (!consumedFiltersClosed.compareAndSet(false, true)) {
				return;
			}
			Throwable failure = null;
			for (NativeBooleanFilter filter : consumedFilters) {
				try {
					filter.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
		}

		Frontier constantFrontier(int patternIndex, int slot, RowState row, boolean needCounts,
				LeapfrogCursor cursor)
				throws IOException {
			PatternPlan pattern = patterns[patternIndex];
			// The key holds the runtime ids of all four terms plus the quad position and the
			// counts flag, so frontiers with and without duplicate counts are cached separately.
			FrontierKey key = new FrontierKey(patternIndex,
					pattern.s.lookup(row.slots), pattern.p.lookup(row.slots),
					pattern.o.lookup(row.slots), pattern.c.lookup(row.slots),
					pattern.quadPositionOfSlot(slot), needCounts);
			Frontier cached = frontierCache.get(key);
			if (cached != null) {
				return cached;
			}
			// allowView is false here, so a cached frontier is always a materialized array, never
			// a live view tied to this cursor's adjacency handle. Two threads missing at once both
			// scan; putIfAbsent keeps the first and the other caller returns its own copy.
			Frontier frontier = scanFrontier(pattern, patternIndex, slot, row, needCounts, cursor, false);
			// A frontier that does not fit into the remaining cache budget is returned without being cached.
			if (cachedValues.get() + frontier.sizeBound() <= MAX_CACHED_VALUES
					&& frontierCache.putIfAbsent(key, frontier) == null) {
				cachedValues.addAndGet(frontier.sizeBound());
			}
			return frontier;
		}

		boolean hasRuntimeBoundTerm(int patternIndex, RowState row) {
			return patterns[patternIndex].hasRuntimeBoundSlot(row);
		}

		@Override
		public RowCursor open(RowState row) {
			// Each open yields an independent cursor; only the frontier cache and the
			// consumed-filter close flag are shared through the plan.
			OPENED.incrementAndGet();
			return new LeapfrogCursor(this, row);
		}

		@Override
		public long producedMask() {
			return producedMask;
		}

		@Override
		public double estimate(RowState row) {
			// Product of the regular patterns' estimates, each floored at 1, capped by the AGM
			// bound. Example: estimates 100 and 0.5 give 100 × 1 = 100; an AGM bound of 40 lowers
			// it to 40. Any non-finite estimate makes the result infinite.
			double estimate = 1;
			for (int index = 0; index < patterns.length; index++) {
				if (!existential[index]) {
					PatternPlan pattern = patterns[index];
					double child = pattern.estimate(row);
					if (!Double.isFinite(child)) {
						return Double.POSITIVE_INFINITY;
					}
					estimate *= Math.max(1, child);
				}
			}
			double agm = agmBound(row, row == null ? 0 : row.boundMask());
			return Double.isNaN(agm) ? estimate : Math.min(estimate, agm);
		}

		@Override
		public LmdbNativeWork estimateWork(RowState row, long boundMask) {
			// floor is at least one read of every pattern, existential ones included: sizes 10 and
			// 20 give 8 + 10 + 8 + 20 = 46, and an AGM bound of 50 gives the range 46 to 96.
			double floor = 0;
			for (PatternPlan pattern : patterns) {
				double size = pattern.estimateForBoundMask(boundMask, row == null ? null : row.source);
				if (!Double.isFinite(size) || size < 0) {
					return LmdbNativeWork.UNKNOWN;
				}
				// every pattern is read at least once; the AGM bound adds the upper limit of produced rows
				floor += 8 + size;
			}
			double agm = agmBound(row, boundMask);
			if (Double.isNaN(agm)) {
				return LmdbNativeWork.atLeast(floor);
			}
			return LmdbNativeWork.between(floor, floor + agm);
		}

		private double agmBound(RowState row, long boundMask) {
			// With no free produced variable at most one row results, so the bound is 1.
			long freeMask = producedMask & ~boundMask;
			if (freeMask == 0) {
				return 1;
			}
			// One hyperedge per pattern over its unbound variables, weighted by its estimated
			// size; any unusable estimate returns NaN, which callers treat as no bound.
			LmdbNativeAgmBound.Edge[] edges = new LmdbNativeAgmBound.Edge[patterns.length];
			for (int index = 0; index < patterns.length; index++) {
				double size = patterns[index].estimateForBoundMask(boundMask,
						row == null ? null : row.source);
				if (!Double.isFinite(size) || size < 0) {
					return Double.NaN;
				}
				edges[index] = new LmdbNativeAgmBound.Edge(
						patterns[index].producedMask() & ~boundMask, size);
			}
			return LmdbNativeAgmBound.bound(edges, freeMask);
		}
	}

	/**
	 * Cache key for constant frontiers; record equality compares every component.
	 */
	private record FrontierKey(int pattern, long subj, long pred, long obj, long context, int position, boolean counts) {
	}

	/** Leapfrog cursor over the core patterns, with one intersection level per free variable. */
	static final class LeapfrogCursor implements FactorizedRowCursor {

		private final LeapfrogPlan plan;
		private final RowState row;
		/**
		 * One lazily opened probe per pattern index, closed in close().
		 */
		private final NativeLmdbQuerySource.NativeProbe[] probes;
		/**
		 * At most one adjacency per pattern, remembered with the predicate and direction it was
		 * built for.
		 */
		private final NativeLmdbQuerySource.NativeAdjacency[] adjacencies;
		private final long[] adjacencyPreds;
		private final boolean[] adjacencyBySubject;
		/**
		 * One level per free variable in the chosen order; null until initLevels runs and stays
		 * null when every variable was already bound.
		 */
		private Level[] levels;
		/**
		 * Filters fully covered by the entry bindings; checked once before the first level is
		 * entered.
		 */
		private NativeBooleanFilter[] openCoveredFilters;
		/**
		 * Set only when parallel execution engaged; from then on every row comes from it.
		 */
		private ParallelLeapfrog parallel;
		/**
		 * Index of the level currently being advanced; reaching -1 means the search is finished.
		 */
		private int depth = -1;
		/**
		 * How many more times next() reports the current binding before moving on.
		 */
		private long pendingMultiplicity;
		private boolean initialized;
		private boolean exhausted;
		/**
		 * False for cursors run inside parallel workers, so a worker never starts its own parallel
		 * run.
		 */
		private final boolean allowParallel;
		/**
		 * Either the plan's filters or a worker's forked copies; close() compares against
		 * plan.filters to decide who closes consumed filters.
		 */
		private final MaskedFilter[] filters;

		LeapfrogCursor(LeapfrogPlan plan, RowState row) {
			this(plan, row, true, plan.filters);
		}

		LeapfrogCursor(LeapfrogPlan plan, RowState row, boolean allowParallel) {
			this(plan, row, allowParallel, plan.filters);
		}

		LeapfrogCursor(LeapfrogPlan plan, RowState row, boolean allowParallel, MaskedFilter[] filters) {
			this.plan = plan;
			this.row = row;
			this.allowParallel = allowParallel;
			this.filters = filters;
			this.probes = new NativeLmdbQuerySource.NativeProbe[plan.patterns.length];
			this.adjacencies = new NativeLmdbQuerySource.NativeAdjacency[plan.patterns.length];
			this.adjacencyPreds = new long[plan.patterns.length];
			this.adjacencyBySubject = new boolean[plan.patterns.length];
		}

		/** One native probe per pattern, opened lazily and kept until this cursor closes. */
		private NativeLmdbQuerySource.NativeProbe probe(int patternIndex) {
			NativeLmdbQuerySource.NativeProbe probe = probes[patternIndex];
			if (probe == null) {
				probe = row.source.newProbe();
				probes[patternIndex] = probe;
			}
			return probe;
		}

		private NativeLmdbQuerySource.NativeAdjacency adjacency(int patternIndex, long pred,
				boolean bySubject) throws IOException {
			// Reused only for the same predicate and direction; otherwise the old handle is
			// removed from the cache before it is closed.
			NativeLmdbQuerySource.NativeAdjacency cached = adjacencies[patternIndex];
			if (cached != null && adjacencyPreds[patternIndex] == pred
					&& adjacencyBySubject[patternIndex] == bySubject) {
				return cached;
			}
			if (cached != null) {
				adjacencies[patternIndex] = null;
				cached.close();
			}
			// A null result leaves the slot empty, so the next call tries again to build it.
			NativeLmdbQuerySource.NativeAdjacency built = probe(patternIndex).adjacency(pred, bySubject);
			if (built != null) {
				adjacencies[patternIndex] = built;
				adjacencyPreds[patternIndex] = pred;
				adjacencyBySubject[patternIndex] = bySubject;
			}
			return built;
		}

		@Override
		public long multiplicity() {
			// Hands over the whole remaining count at once: after next() sets pendingMultiplicity
			// to 2, multiplicity() returns 3 and the following next() moves to a new binding.
			// Without this call, next() returns the same binding two more times.
			long transferred = pendingMultiplicity + 1;
			pendingMultiplicity = 0;
			return transferred;
		}

		@Override
		public boolean next() throws IOException {
			// Repeating a row changes no bindings; the row keeps the values of the last emitted
			// result.
			if (pendingMultiplicity > 0) {
				--pendingMultiplicity;
				return true;
			}
			if (exhausted) {
				return false;
			}
			if (!initialized) {
				initialized = true;
				// With no free variable the plan is a single existence test, and all filters are
				// checked against the fully bound row because there is no level to push them to.
				if (!initLevels()) {
					exhausted = true;
					if (!acceptAll(filters, row)) {
						return false;
					}
					long multiplicity = fullyBoundMultiplicity();
					if (multiplicity > 0) {
						pendingMultiplicity = multiplicity - 1;
						return true;
					}
					return false;
				}
				// Entry-covered filters reject the whole input at once instead of being checked at
				// every level.
				if (!acceptAll(openCoveredFilters, row)) {
					exhausted = true;
					return false;
				}
				depth = 0;
				if (!enterLevel(0)) {
					exhausted = true;
					return false;
				}
				// Parallel runs need at least two levels, because workers bind the first level's
				// value and then run the remaining levels themselves.
				if (allowParallel && levels.length >= 2) {
					parallel = ParallelLeapfrog.tryStart(plan, row, levels, filters);
				}
			}
			if (parallel != null) {
				return parallel.next();
			}
			// Depth-first search: advancing the deepest level yields a row, a successful advance
			// elsewhere descends, and an exhausted level backtracks. Entering an empty level
			// returns to the same depth, so its parent advances next.
			while (depth >= 0) {
				Level level = levels[depth];
				if (level.advance(row)) {
					if (depth == levels.length - 1) {
						// The row's multiplicity is the product of each level's current count; a
						// zero product skips the row.
						long multiplicity = 1;
						for (int d = 0; d < levels.length; d++) {
							multiplicity *= levels[d].currentMultiplicity();
						}
						if (multiplicity <= 0) {
							continue;
						}
						pendingMultiplicity = multiplicity - 1;
						return true;
					}
					depth++;
					if (!enterLevel(depth)) {
						depth--;
					}
				} else {
					// The parent's binding stays until its own advance releases it and binds the
					// next value.
					depth--;
				}
			}
			exhausted = true;
			return false;
		}

		private boolean initLevels() {
			// Free variables are those produced by regular patterns and not bound on entry;
			// existential patterns only become members of the levels for these variables.
			long freeMask = plan.producedMask & ~row.boundMask();
			int slotCount = Long.bitCount(freeMask);
			if (slotCount == 0) {
				return false; // everything already bound: handled as a single existence test
			}
			int[] order = chooseOrder(freeMask, slotCount);
			levels = new Level[slotCount];
			long boundSoFar = row.boundMask();
			for (int d = 0; d < slotCount; d++) {
				int slot = order[d];
				// Members are all patterns producing the slot, existential ones included, so they
				// restrict the intersection.
				ArrayList<Integer> members = new ArrayList<>();
				for (int p = 0; p < plan.patterns.length; p++) {
					if ((plan.patterns[p].producedMask() & (1L << slot)) != 0) {
						members.add(p);
					}
				}
				int[] memberIndexes = new int[members.size()];
				boolean[] finalHere = new boolean[members.size()];
				long afterThis = boundSoFar | (1L << slot);
				for (int m = 0; m < members.size(); m++) {
					memberIndexes[m] = members.get(m);
					// finalHere marks the level at which a pattern becomes fully bound; only there
					// can its duplicate counts be taken without counting them twice.
					finalHere[m] = (plan.patterns[memberIndexes[m]].producedMask() & ~afterThis) == 0;
				}
				levels[d] = new Level(slot, memberIndexes, finalHere);
				boundSoFar = afterThis;
			}
			// push each scalar filter to the shallowest level whose prefix covers its mask
			ArrayList<NativeBooleanFilter> preCovered = new ArrayList<>();
			// A filter goes to the shallowest level whose prefix covers its mask. Example: entry
			// binds {a}, order [x, y]; a filter on {a, y} is checked at level 1 after y binds.
			for (MaskedFilter filter : filters) {
				long uncovered = filter.mask & ~row.boundMask();
				if (uncovered == 0) {
					preCovered.add(filter.filter);
					continue;
				}
				long boundAt = row.boundMask();
				for (int d = 0; d < slotCount; d++) {
					boundAt |= (1L << order[d]);
					if ((filter.mask & ~boundAt) == 0) {
						levels[d].addFilter(filter.filter);
						break;
					}
				}
			}
			openCoveredFilters = preCovered.isEmpty() ? null : preCovered.toArray(NativeBooleanFilter[]::new);
			return true;
		}

		/**
		 * Used only on the fully bound path, where every pushed filter applies to the completed
		 * row.
		 */
		private static boolean acceptAll(MaskedFilter[] filters, RowState row) {
			for (MaskedFilter filter : filters) {
				if (!filter.filter.accept(row)) {
					return false;
				}
			}
			return true;
		}

		private static boolean acceptAll(NativeBooleanFilter[] filters, RowState row) {
			if (filters == null) {
				return true;
			}
			for (NativeBooleanFilter filter : filters) {
				if (!filter.accept(row)) {
					return false;
				}
			}
			return true;
		}

		/** Max-coverage order (most mentioning patterns first), tie-broken by estimate, with a connectivity
		 * preference: after the first variable, candidates sharing a pattern with a chosen one rank first. */
		private int[] chooseOrder(long freeMask, int slotCount) {
			// Slots are visited from lowest bit up and only strictly better candidates replace the
			// best, so ties keep the lower slot. Non-finite static estimates count as 1e6.
			int[] order = new int[slotCount];
			long remaining = freeMask;
			long chosen = 0;
			for (int d = 0; d < slotCount; d++) {
				int best = -1;
				int bestScore = -1;
				double bestEstimate = Double.POSITIVE_INFINITY;
				boolean bestAdjacent = false;
				for (long mask = remaining; mask != 0; mask &= mask - 1) {
					int slot = Long.numberOfTrailingZeros(mask);
					int score = 0;
					double estimateSum = 0;
					boolean adjacent = false;
					for (PatternPlan pattern : plan.patterns) {
						if ((pattern.producedMask() & (1L << slot)) != 0) {
							score++;
							estimateSum += Double.isFinite(pattern.staticEstimate) ? pattern.staticEstimate : 1e6;
							if ((pattern.producedMask() & chosen) != 0) {
								adjacent = true;
							}
						}
					}
					// Ranking: after the first pick, sharing a pattern with a chosen variable
					// wins; then more mentioning patterns; then the smaller estimate sum. Example:
					// P1{x,y}=10, P2{y,z}=100, P3{z,x}=1000 gives sums x 1010, y 110, z 1100, so
					// the order is y, x, z.
					final boolean better;
					if (best < 0) {
						better = true;
					} else if (chosen != 0 && adjacent != bestAdjacent) {
						better = adjacent;
					} else if (score != bestScore) {
						better = score > bestScore;
					} else {
						better = estimateSum < bestEstimate;
					}
					if (better) {
						best = slot;
						bestScore = score;
						bestEstimate = estimateSum;
						bestAdjacent = adjacent;
					}
				}
				order[d] = best;
				chosen |= 1L << best;
				remaining &= ~(1L << best);
			}
			return order;
		}

		/**
		 * All patterns are fully bound: per-pattern existence test, multiplicity is the product of the counts of the
		 * non-existential patterns.
		 */
		private long fullyBoundMultiplicity() throws IOException {
			long multiplicity = 1;
			for (int i = 0; i < plan.patterns.length; i++) {
				PatternPlan pattern = plan.patterns[i];
				long count = 0;
				// Existential patterns stop at the first match, while regular patterns are counted
				// fully. Example: counts 2 and 3 with a matching existential pattern give 6; any
				// zero gives 0.
				try (PatternCursor cursor = pattern.openRaw(row)) {
					while (cursor.next() != null) {
						count++;
						if (plan.isExistential(i)) {
							break;
						}
					}
				}
				if (count == 0) {
					return 0;
				}
				if (!plan.isExistential(i)) {
					multiplicity *= count;
				}
			}
			return multiplicity;
		}

		private boolean enterLevel(int d) throws IOException {
			return levels[d].enter(this, row);
		}

		@Override
		public void close() {
			Throwable failure = null;
			// Parallel workers are stopped first; level bindings are rolled back next, then
			// adjacencies and probes are closed.
			if (parallel != null) {
				try {
					parallel.close();
				} catch (RuntimeException | Error problem) {
					failure = problem;
				}
				parallel = null;
			}
			if (levels != null) {
				for (Level level : levels) {
					level.release(row);
				}
			}
			// Each cached handle is cleared before it is closed, and a failing close does not stop the others.
			for (int i = 0; i < adjacencies.length; i++) {
				NativeLmdbQuerySource.NativeAdjacency adjacency = adjacencies[i];
				adjacencies[i] = null;
				if (adjacency != null) {
					try {
						adjacency.close();
					} catch (RuntimeException | Error problem) {
						if (failure == null) {
							failure = problem;
						} else if (failure != problem) {
							failure.addSuppressed(problem);
						}
					}
				}
			}
			for (int i = 0; i < probes.length; i++) {
				if (probes[i] != null) {
					try {
						probes[i].close();
					} catch (RuntimeException | Error problem) {
						if (failure == null) {
							failure = problem;
						} else if (failure != problem) {
							failure.addSuppressed(problem);
						}
					}
					probes[i] = null;
				}
			}
			// Worker cursors carry forked filters and never close the shared plan's consumed
			// filters.
			if (filters == plan.filters) {
				plan.closeConsumedFilters();
			}
			exhausted = true;
			// The first failure is rethrown, as an Error if it is one and otherwise as a
			// RuntimeException, with later failures suppressed.
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}
	}

	/** One intersection level: the sorted value frontier of one slot, seekable for leapfrogging. */
	private static final class Level {

		private final int slot;
		/**
		 * Indexes into plan.patterns of every pattern producing this slot.
		 */
		private final int[] members;
		/**
		 * Parallel to members: true where that pattern has all its variables bound after this
		 * level.
		 */
		private final boolean[] finalLevel;
		/**
		 * Sorted, distinct unsigned intersection; multiplicities is parallel to it or null,
		 * meaning 1 per value.
		 */
		private long[] values;
		private long[] multiplicities;
		private NativeBooleanFilter[] filters;
		/**
		 * -1 before the first advance; enter resets it.
		 */
		private int position;
		/**
		 * Row mark taken before binding the current value, or -1 when nothing is bound by this
		 * level.
		 */
		private int mark = -1;
		// single-entry frontier memo per member pattern (keyed by the pattern's runtime s/p/o/c values)
		private Frontier[] memoFrontier;
		/**
		 * Four ids (s, p, o, c) per member at offset m * 4, compared before reusing
		 * memoFrontier[m].
		 */
		private long[] memoKeys;
		private boolean[] memoValid;
		// member order by ascending static estimate, computed once per level
		private int[] orderScratch;

		Level(int slot, int[] members, boolean[] finalLevel) {
			this.slot = slot;
			this.members = members;
			this.finalLevel = finalLevel;
		}

		/**
		 * Grows by one on each call, keeping filters in push order.
		 */
		void addFilter(NativeBooleanFilter filter) {
			if (filters == null) {
				filters = new NativeBooleanFilter[] { filter };
			} else {
				filters = java.util.Arrays.copyOf(filters, filters.length + 1);
				filters[filters.length - 1] = filter;
			}
		}

		private Frontier memberFrontier(LeapfrogCursor cursor, RowState row, int m,
				PatternPlan member, boolean needCounts, boolean allowView) throws IOException {
			// Patterns whose terms do not depend on earlier levels go through the plan-wide cache.
			if (!member.hasRuntimeBoundSlot(row)) {
				return cursor.plan.constantFrontier(members[m], slot, row, needCounts, cursor);
			}
			if (memoFrontier == null) {
				memoFrontier = new Frontier[members.length];
				memoKeys = new long[members.length * 4];
				memoValid = new boolean[members.length];
			}
			long s = member.s.lookup(row.slots);
			long p = member.p.lookup(row.slots);
			long o = member.o.lookup(row.slots);
			long c = member.c.lookup(row.slots);
			// The memo key omits needCounts and allowView because both are fixed per member within
			// a level: memberOrder is cached, so each member always has the same position.
			int keyBase = m * 4;
			if (memoValid[m]
					&& memoKeys[keyBase] == s
					&& memoKeys[keyBase + 1] == p
					&& memoKeys[keyBase + 2] == o
					&& memoKeys[keyBase + 3] == c) {
				return memoFrontier[m];
			}
			Frontier frontier = scanFrontier(member, members[m], slot, row, needCounts, cursor, allowView);
			memoFrontier[m] = frontier;
			memoKeys[keyBase] = s;
			memoKeys[keyBase + 1] = p;
			memoKeys[keyBase + 2] = o;
			memoKeys[keyBase + 3] = c;
			memoValid[m] = true;
			return frontier;
		}

		/**
		 * Drops the previous binding, then intersects the members' frontiers, smallest static
		 * estimate first. Returns false as soon as any member is empty or the intersection runs
		 * dry.
		 */
		boolean enter(LeapfrogCursor cursor, RowState row) throws IOException {
			release(row);
			long[] intersection = null;
			long[] mult = null;
			// Visit members with the smallest static estimate first; seeks into the larger frontiers gallop.
			int[] order = memberOrder(cursor);
			for (int k = 0; k < order.length; k++) {
				int m = order[k];
				PatternPlan member = cursor.plan.patterns[members[m]];
				boolean needCounts = !cursor.plan.isExistential(members[m])
						&& finalLevel[m] && mayMatchMultipleQuads(member);
				// The first member is fetched with allowView false, so it is always an array and
				// the intersection starts from values.
				Frontier frontier = memberFrontier(cursor, row, m, member, needCounts, k > 0);
				if (frontier.isEmpty()) {
					values = Frontier.EMPTY_VALUES;
					multiplicities = null;
					position = -1;
					return false;
				}
				// The first frontier's arrays are used as they are; later merges write new arrays
				// and never modify them.
				if (intersection == null) {
					intersection = frontier.values();
					mult = frontier.counts();
				} else {
					long[] otherValues = frontier.values();
					// Capacity is the smaller of both sizes, which bounds the output. Example:
					// [1,4,9] with counts [1,2,1] against [4,9,12] with counts [3,1,1] gives [4,9]
					// with counts [6,1].
					long[] merged = new long[Math.min(intersection.length, frontier.sizeBound())];
					long[] mergedMult = new long[merged.length];
					int out = 0;
					int i = 0;
					if (otherValues != null) {
						long[] otherCounts = frontier.counts();
						int j = 0;
						while (i < intersection.length && j < otherValues.length) {
							// Values are compared unsigned to match the order produced by
							// unsignedSort and the adjacency runs.
							int cmp = Long.compareUnsigned(intersection[i], otherValues[j]);
							if (cmp == 0) {
								merged[out] = intersection[i];
								long left = mult == null ? 1 : mult[i];
								long right = otherCounts == null ? 1 : otherCounts[j];
								mergedMult[out] = left * right;
								out++;
								i++;
								j++;
							} else if (cmp < 0) {
								i = gallopTo(intersection, i + 1, otherValues[j]);
							} else {
								j = gallopTo(otherValues, j + 1, intersection[i]);
							}
						}
					} else {
						// A null values() marks a streamed RunFrontier, read through its cursor
						// with seeks instead of gallops.
						FrontierCursor other = frontier.open();
						while (i < intersection.length && !other.atEnd()) {
							int cmp = Long.compareUnsigned(intersection[i], other.value());
							if (cmp == 0) {
								merged[out] = intersection[i];
								long left = mult == null ? 1 : mult[i];
								mergedMult[out] = left * other.count();
								out++;
								i++;
								other.next();
							} else if (cmp < 0) {
								i = gallopTo(intersection, i + 1, other.value());
							} else {
								other.seek(intersection[i]);
							}
						}
					}
					// Trims to the matched length so that intersection.length stays exact for the
					// next member.
					intersection = java.util.Arrays.copyOf(merged, out);
					mult = java.util.Arrays.copyOf(mergedMult, out);
				}
				if (intersection.length == 0) {
					break;
				}
			}
			values = intersection;
			multiplicities = mult;
			position = -1;
			return values.length > 0;
		}

		/** Member indexes sorted by ascending static estimate (insertion sort), cached after the first call. */
		private int[] memberOrder(LeapfrogCursor cursor) {
			// Insertion sort keeps equal estimates in member order; the result is cached because
			// static estimates do not change.
			final int[] order_;
			if (orderScratch != null) {
				order_ = orderScratch;
			} else {
				order_ = new int[members.length];
				for (int m = 0; m < order_.length; m++) {
					order_[m] = m;
				}
				for (int i = 1; i < order_.length; i++) {
					int candidate = order_[i];
					double estimate = cursor.plan.patterns[members[candidate]].staticEstimate;
					int j = i - 1;
					while (j >= 0 && cursor.plan.patterns[members[order_[j]]].staticEstimate > estimate) {
						order_[j + 1] = order_[j];
						j--;
					}
					order_[j + 1] = candidate;
				}
				orderScratch = order_;
			}
			return order_;
		}

		/** first index in values[from..) with unsigned value >= target; returns values.length if none */
		private static int gallopTo(long[] values, int from, long target) {
			// Probes from, from+1, from+2, from+4 and so on, then binary-searches between the last
			// probe below target and the first at or above it. Example: [1,3,5,7,9,11,13] from 0
			// with target 9 probes indexes 0, 1, 2 and 4, then searches [3, 4) and returns 4.
			int bound = 1;
			int lo = from;
			int hi = from;
			while (hi < values.length && Long.compareUnsigned(values[hi], target) < 0) {
				lo = hi + 1;
				hi = from + bound;
				bound <<= 1;
			}
			hi = Math.min(hi, values.length);
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (Long.compareUnsigned(values[mid], target) < 0) {
					lo = mid + 1;
				} else {
					hi = mid;
				}
			}
			return lo;
		}

		/**
		 * Releases the previous binding, then binds values in order until one binds without
		 * conflict and passes this level's filters; a failing value is rolled back before the next
		 * is tried.
		 */
		boolean advance(RowState row) {
			release(row);
			if (values == null) {
				return false;
			}
			for (;;) {
				position++;
				if (position >= values.length) {
					return false;
				}
				mark = row.mark();
				if (row.bind(slot, values[position]) && passesFilters(row)) {
					return true;
				}
				row.rollback(mark);
				mark = -1;
			}
		}

		private boolean passesFilters(RowState row) {
			if (filters == null) {
				return true;
			}
			for (NativeBooleanFilter filter : filters) {
				if (!filter.accept(row)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Valid only after a successful advance, while position points at a value.
		 */
		long currentMultiplicity() {
			return multiplicities == null ? 1 : multiplicities[position];
		}

		void release(RowState row) {
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
		}
	}

	/**
	 * A sorted, distinct set of unsigned values for one slot, either as arrays or as a seekable
	 * stream.
	 */
	private abstract static class Frontier {

		static final long[] EMPTY_VALUES = new long[0];

		abstract boolean isEmpty();

		/**
		 * Upper bound on the distinct count; a RunFrontier reports its raw run length, duplicates
		 * included.
		 */
		abstract int sizeBound();

		/**
		 * Null signals a stream that must be read through open().
		 */
		long[] values() {
			return null;
		}

		long[] counts() {
			return null;
		}

		abstract FrontierCursor open();
	}

	private static final class ArrayFrontier extends Frontier {

		private final long[] values;
		private final long[] counts;

		ArrayFrontier(long[] values, long[] counts) {
			this.values = values;
			this.counts = counts;
		}

		@Override
		boolean isEmpty() {
			return values.length == 0;
		}

		@Override
		int sizeBound() {
			return values.length;
		}

		@Override
		long[] values() {
			return values;
		}

		@Override
		long[] counts() {
			return counts;
		}

		/**
		 * Level.enter opens a frontier only when values() is null, which never holds here.
		 */
		@Override
		FrontierCursor open() {
			throw new UnsupportedOperationException("materialized frontiers are intersected through their arrays");
		}
	}

	/**
	 * A live view over one adjacency run, read through a cursor instead of being copied into an array.
	 */
	private static final class RunFrontier extends Frontier {

		private final NativeLmdbQuerySource.NativeAdjacency adjacency;
		private final long run;
		/**
		 * Raw entry count of the run, duplicates included.
		 */
		private final long size;
		private final boolean counted;
		/**
		 * One cursor reused through reset(), so a RunFrontier serves one reader at a time.
		 */
		private RunCursor cursor;

		RunFrontier(NativeLmdbQuerySource.NativeAdjacency adjacency, long run, long size, boolean counted) {
			this.adjacency = adjacency;
			this.run = run;
			this.size = size;
			this.counted = counted;
		}

		@Override
		boolean isEmpty() {
			return size <= 0;
		}

		@Override
		int sizeBound() {
			return (int) Math.min(size, Integer.MAX_VALUE - 8L);
		}

		@Override
		FrontierCursor open() {
			// Each open rewinds the same cursor to the start of the run.
			if (cursor == null) {
				cursor = new RunCursor(adjacency, run, size, counted);
			} else {
				cursor.reset();
			}
			return cursor;
		}
	}

	/**
	 * Walks distinct values in unsigned order; count() is the size of the current value's
	 * duplicate group.
	 */
	private interface FrontierCursor {

		boolean atEnd();

		long value();

		long count();

		void next();

		void seek(long target);
	}

	/**
	 * Cursor over the distinct values of one sorted adjacency run. Seeks may ask the native seek accelerator for the
	 * first candidate position, but fall back to an unsigned gallop within the current run whenever its answer is
	 * unusable.
	 */
	private static final class RunCursor implements FrontierCursor {

		private final NativeLmdbQuerySource.NativeAdjacency adjacency;
		private final long run;
		private final long size;
		private final boolean counted;
		/**
		 * Start of the current duplicate group within the run.
		 */
		private long offset;
		private long current;
		// Position after the current value's duplicate group. It is resolved lazily, so advancing to the next
		// operand and seeking away from an unexamined group inspect only the first neighbor.
		private long groupEnd = -1;

		RunCursor(NativeLmdbQuerySource.NativeAdjacency adjacency, long run, long size, boolean counted) {
			this.adjacency = adjacency;
			this.run = run;
			this.size = size;
			this.counted = counted;
			reset();
		}

		/**
		 * When the run is empty, current is not read and atEnd() is true right away.
		 */
		void reset() {
			offset = 0;
			groupEnd = -1;
			if (size > 0) {
				current = adjacency.neighborAt(run, 0);
			}
		}

		@Override
		public boolean atEnd() {
			return offset >= size;
		}

		@Override
		public long value() {
			return current;
		}

		/**
		 * Without counting each distinct value counts once, even if the raw run repeats it.
		 */
		@Override
		public long count() {
			return counted ? groupEnd() - offset : 1;
		}

		/**
		 * Skips the whole duplicate group, so the next value always differs from the current one.
		 */
		@Override
		public void next() {
			long end = groupEnd();
			offset = end;
			groupEnd = -1;
			if (offset < size) {
				current = adjacency.neighborAt(run, offset);
			}
		}

		@Override
		public void seek(long target) {
			// A target at or below current leaves the cursor in place, as leapfrog seeks only move
			// forward.
			if (Long.compareUnsigned(target, current) <= 0) {
				return;
			}
			positionAtOrAfter(target);
		}

		private long groupEnd() {
			if (groupEnd >= 0) {
				return groupEnd;
			}
			// -1L is the largest unsigned value, so in a sorted run everything from offset on
			// equals it, and current + 1 would wrap to 0.
			if (current == -1L) {
				groupEnd = size;
				return groupEnd;
			}
			// The duplicate-free fast path checks only one adjacent neighbor. When an actual duplicate is present,
			// the end is located with the seek accelerator, corrected by the bounded gallop if needed.
			long peek = offset + 1;
			// A different or missing neighbor at offset + 1 means a group of one.
			if (peek < size && adjacency.neighborAt(run, peek) == current) {
				// The group ends at the first position whose value is at or above current + 1.
				groupEnd = boundaryAtOrAfter(current + 1);
				return groupEnd;
			}
			groupEnd = Math.min(peek, size);
			return groupEnd;
		}

		private void positionAtOrAfter(long target) {
			offset = boundaryAtOrAfter(target);
			groupEnd = -1;
			if (offset < size) {
				current = adjacency.neighborAt(run, offset);
			}
		}

		private long boundaryAtOrAfter(long target) {
			// The seek accelerator's answer is used only if it lies at or after offset and the
			// value there is not below target; otherwise the answer comes from the gallop.
			long next = adjacency.lowerBound(run, offset, target, 0);
			if (next < 0 || next < offset) {
				return gallopTo(target);
			}
			if (next < size && Long.compareUnsigned(adjacency.neighborAt(run, next), target) < 0) {
				return gallopTo(target);
			}
			return next;
		}

		/**
		 * Same exponential-then-binary search as Level.gallopTo, reading the run through
		 * neighborAt from offset.
		 */
		private long gallopTo(long target) {
			long lo = offset;
			long hi = offset;
			long bound = 1;
			while (hi < size && Long.compareUnsigned(adjacency.neighborAt(run, hi), target) < 0) {
				lo = hi + 1;
				hi = offset + bound;
				bound <<= 1;
			}
			hi = Math.min(hi, size);
			while (lo < hi) {
				long mid = (lo + hi) >>> 1;
				if (Long.compareUnsigned(adjacency.neighborAt(run, mid), target) < 0) {
					lo = mid + 1;
				} else {
					hi = mid;
				}
			}
			return lo;
		}
	}

	/**
	 * A context term with a slot or a constant pins each match to one quad. Otherwise the same s,
	 * p, o can repeat across several contexts and its values need duplicate counts.
	 */
	private static boolean mayMatchMultipleQuads(PatternPlan pattern) {
		if (pattern.c.hasSlot() || pattern.c.isConstant()) {
			return false;
		}
		return !pattern.contexts.isFixed() || pattern.contexts.ids.length > 1;
	}

	private static Frontier adjacencyFrontier(PatternPlan pattern, int patternIndex, int slot,
			RowState row, boolean needCounts, LeapfrogCursor leapfrog, boolean allowView) throws IOException {
		// Returning null from here falls back to the scanner; returning an empty ArrayFrontier
		// means the key definitely has no neighbors.
		if (leapfrog == null) {
			return null;
		}
		// Only plain patterns with an unbound, unfixed context can be served from a sorted neighbor run.
		if (pattern.hasRepeatedSlot() || pattern.range != null || pattern.statementOrder != null
				|| pattern.namedContextScope || pattern.contexts.isFixed() || pattern.c.lookup(row.slots) != -1L) {
			return null;
		}
		// A lookup of -1L means the term has no bound value; an unbound predicate cannot pick an
		// adjacency.
		long pred = pattern.p.lookup(row.slots);
		if (pred == -1L) {
			return null;
		}
		// Only object frontiers keyed by subject (position 2) or subject frontiers keyed by object
		// (position 0) are served from adjacency runs.
		int quadPosition = pattern.quadPositionOfSlot(slot);
		long key;
		boolean bySubject;
		if (quadPosition == 2 && !pattern.o.isConstant()) {
			key = pattern.s.lookup(row.slots);
			bySubject = true;
		} else if (quadPosition == 0 && !pattern.s.isConstant()) {
			key = pattern.o.lookup(row.slots);
			bySubject = false;
		} else {
			return null;
		}
		// Example: pattern (?s p ?o) at the level for ?o with ?s unbound; the frontier is the set
		// of keys of the by-object adjacency, which is every object with predicate p. Counts are
		// unavailable there, hence the needCounts check.
		if (key == -1L) {
			boolean keyIsFreeSlot = bySubject ? pattern.s.hasSlot() : pattern.o.hasSlot();
			if (!needCounts && keyIsFreeSlot) {
				// The key side is unbound: the frontier is the key set of the opposite adjacency.
				return enumeratedKeyFrontier(leapfrog, patternIndex, pred, !bySubject);
			}
			return null;
		}
		// Runs are used only when the adjacency reports neighbor-ordered runs, because
		// intersection needs sorted input.
		NativeLmdbQuerySource.NativeAdjacency adjacency = leapfrog.adjacency(patternIndex, pred, bySubject);
		if (adjacency == null || !adjacency.runsNeighborOrdered()) {
			return null;
		}
		// -1L from find means the key is absent; other non-positive run values fall back to
		// scanning.
		long run = adjacency.find(key);
		if (run == -1L) {
			return new ArrayFrontier(Frontier.EMPTY_VALUES, null);
		}
		if (run <= 0) {
			return null;
		}
		long size = adjacency.size(run);
		if (size <= 0) {
			return new ArrayFrontier(Frontier.EMPTY_VALUES, null);
		}
		// Larger runs cannot be held in an int-indexed array.
		if (size > Integer.MAX_VALUE - 8L) {
			return null;
		}
		// Views are handed out only to members after the first in a level and only when the
		// streaming property is set.
		if (allowView && streamingFrontiersEnabled()) {
			FRONTIERS_STREAMED.incrementAndGet();
			return new RunFrontier(adjacency, run, size, needCounts);
		}
		int total = (int) size;
		long[] neighbors = new long[total];
		int copied = 0;
		// copyNeighbors may copy in pieces; a non-positive step falls back to scanning.
		while (copied < total) {
			int step = adjacency.copyNeighbors(run, copied, total - copied, neighbors, copied);
			if (step <= 0) {
				return null; // incomplete copy: fall back to the scanner
			}
			copied += step;
		}
		// the raw index may carry duplicate neighbor entries; collapse them like the scanner does
		int distinct = 0;
		long[] counts = needCounts ? new long[total] : null;
		for (int i = 0; i < total; i++) {
			if (distinct > 0 && neighbors[distinct - 1] == neighbors[i]) {
				if (counts != null) {
					counts[distinct - 1]++;
				}
			} else {
				neighbors[distinct] = neighbors[i];
				if (counts != null) {
					counts[distinct] = 1;
				}
				distinct++;
			}
		}
		// The original array is reused when nothing was collapsed. Example: [3,3,7] becomes [3,7]
		// with counts [2,1].
		long[] values = distinct == total ? neighbors : Arrays.copyOf(neighbors, distinct);
		long[] resultCounts = counts == null ? null : Arrays.copyOf(counts, distinct);
		return new ArrayFrontier(values, resultCounts);
	}

	/** Materializes all keys of an adjacency; the key cursor is fully read and closed before this method returns. */
	private static Frontier enumeratedKeyFrontier(LeapfrogCursor leapfrog, int patternIndex, long pred,
			boolean bySubject) throws IOException {
		// The opposite-direction adjacency is fetched from the cursor's cache, replacing any
		// handle cached for this pattern.
		NativeLmdbQuerySource.NativeAdjacency adjacency = leapfrog.adjacency(patternIndex, pred, bySubject);
		if (adjacency == null || !adjacency.supportsKeyEnumeration()) {
			return null;
		}
		// The declared key count sizes the array, and the cursor must produce exactly that many
		// keys or an IllegalStateException is thrown.
		long count = adjacency.keyCount();
		if (count < 0 || count > Integer.MAX_VALUE - 8L) {
			return null;
		}
		if (count == 0) {
			return new ArrayFrontier(Frontier.EMPTY_VALUES, null);
		}
		long[] keys = new long[(int) count];
		int size = 0;
		try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = adjacency.openKeyRunCursor()) {
			if (cursor == null) {
				return null;
			}
			while (cursor.advance()) {
				if (size == keys.length) {
					throw new IllegalStateException(
							"adjacency key cursor exceeded its declared cardinality " + count);
				}
				keys[size++] = cursor.key();
			}
		}
		if (size != keys.length) {
			throw new IllegalStateException(
					"adjacency key cursor produced " + size + " of " + keys.length + " declared keys");
		}
		FRONTIERS_ENUMERATED.incrementAndGet();
		return new ArrayFrontier(keys, null);
	}

	private static Frontier scanFrontier(PatternPlan pattern, int patternIndex, int slot, RowState row,
			boolean needCounts, LeapfrogCursor leapfrog, boolean allowView) throws IOException {
		// The adjacency path is tried first; null from it means fall back to the scan below.
		if (directFrontiersEnabled()) {
			Frontier direct = adjacencyFrontier(pattern, patternIndex, slot, row, needCounts, leapfrog,
					allowView);
			if (direct != null) {
				FRONTIERS_ADJACENCY.incrementAndGet();
				return direct;
			}
		}
		FRONTIERS_SCANNED.incrementAndGet();
		// Every matching quad contributes the id at the slot's quad position; duplicates are
		// collapsed after sorting.
		int quadPosition = pattern.quadPositionOfSlot(slot);
		long[] collected = new long[16];
		int size = 0;
		try (PatternCursor cursor = pattern.openRaw(row, leapfrog.probe(patternIndex))) {
			long[] quad;
			while ((quad = cursor.next()) != null) {
				// The buffer starts at 16 entries and doubles when full.
				if (size == collected.length) {
					collected = Arrays.copyOf(collected, size << 1);
				}
				collected[size++] = quad[quadPosition];
			}
		}
		if (size == 0) {
			return new ArrayFrontier(Frontier.EMPTY_VALUES, null);
		}
		long[] values = Arrays.copyOf(collected, size);
		unsignedSort(values);
		// Collapses equal neighbors after sorting and counts each group when needed, matching
		// adjacencyFrontier's output shape.
		int distinct = 0;
		long[] counts = needCounts ? new long[size] : null;
		for (int i = 0; i < size; i++) {
			if (distinct > 0 && values[distinct - 1] == values[i]) {
				if (counts != null) {
					counts[distinct - 1]++;
				}
			} else {
				values[distinct] = values[i];
				if (counts != null) {
					counts[distinct] = 1;
				}
				distinct++;
			}
		}
		long[] resultValues = distinct == size ? values : Arrays.copyOf(values, distinct);
		long[] resultCounts = counts == null ? null : Arrays.copyOf(counts, distinct);
		return new ArrayFrontier(resultValues, resultCounts);
	}

	/** Sort longs as unsigned 64-bit values. */
	private static void unsignedSort(long[] values) {
		// Flipping the sign bit maps unsigned order onto signed order: 1 becomes Long.MIN_VALUE +
		// 1 and 0x8000000000000000 becomes 0, so 1 still sorts first. The second pass restores the
		// values.
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
	}

	/**
	 * Splits the first level's candidates into ranges for pooled workers. Each worker binds one
	 * candidate and runs a serial LeapfrogCursor over the remaining levels, and the consumer
	 * thread binds the rows it reads from the page queue.
	 */
	private static final class ParallelLeapfrog implements AutoCloseable {

		/**
		 * Default for PARALLEL_MIN_CANDIDATES_PROPERTY; the effective minimum is never below 1.
		 */
		private static final int DEFAULT_PARALLEL_MIN_CANDIDATES = 512;
		/**
		 * Read once when the class loads, so changing the property later has no effect.
		 */
		private static final boolean DEBUG = Boolean.getBoolean("rdf4j.lmdb.wcoj.debugParallel");
		/**
		 * Several ranges per worker, taken from a shared queue, let faster workers pick up more of
		 * the candidates.
		 */
		private static final int RANGES_PER_WORKER = 4;
		/** One page carries many rows: one queue hand-off per page instead of one per row. */
		private static final int PAGE_ROWS = 512;

		/**
		 * Slot 0 holds the row count, followed by width values per row; with width 3 a page has 1
		 * + 1536 longs.
		 */
		private static long[] newPage(int width) {
			return new long[1 + width * PAGE_ROWS];
		}

		/**
		 * The cursor's own row; only the consumer thread binds it, while workers bind their own
		 * rows.
		 */
		private final RowState consumerRow;
		/**
		 * The slot of each level, in level order; pages store one value per entry.
		 */
		private final int[] freeSlots;
		/**
		 * Capacity of two pages per worker bounds the memory held in flight and blocks producers
		 * through publish.
		 */
		private final ArrayBlockingQueue<long[]> output;
		private final AtomicReference<Throwable> failure = new AtomicReference<>();
		private final AtomicBoolean cancelled = new AtomicBoolean();
		private final NativeExecutionContext.WorkerTasks tasks;
		private final LmdbNativeParallelPipelines.TaskReservation reservation;
		private final NativeLmdbQuerySource.ParallelSource[] sources;
		private final int workers;

		/**
		 * Page currently being read by next(), with activeRows rows and activeIndex as the next
		 * row to bind.
		 */
		private long[] activePage;
		private int activeRows;
		private int activeIndex;
		/**
		 * Mark taken on consumerRow before binding a page row, so the next call can roll it back.
		 */
		private int consumerMark = -1;
		private boolean exhausted;

		/** Starts parallel workers over the first level's candidates, or returns null when declined. */
		static ParallelLeapfrog tryStart(LeapfrogPlan plan, RowState row, Level[] levels,
				MaskedFilter[] filters) throws IOException {
			// Every decline releases what was acquired so far: the reservation, the forked filters
			// and the opened sources.
			boolean debug = DEBUG;
			int candidates = levels[0].values.length;
			int minCandidates = Integer.getInteger(PARALLEL_MIN_CANDIDATES_PROPERTY,
					DEFAULT_PARALLEL_MIN_CANDIDATES);
			if (candidates < Math.max(1, minCandidates)) {
				if (debug) {
					System.err.println("[wcoj] parallel declined: candidates=" + candidates);
				}
				return null;
			}
			// Fewer than two threads, or fewer than two granted workers, leaves nothing to gain
			// over serial execution.
			int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
			if (desiredWorkers < 2) {
				if (debug) {
					System.err.println("[wcoj] parallel declined: threads=" + desiredWorkers);
				}
				return null;
			}
			LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
					.tryReserveTasks(false, desiredWorkers);
			if (reservation == null || reservation.grantedWorkers() < 2) {
				if (debug) {
					System.err.println("[wcoj] parallel declined: reservation="
							+ (reservation == null ? "null" : reservation.grantedWorkers()));
				}
				if (reservation != null) {
					reservation.close();
				}
				return null;
			}
			int workers = reservation.grantedWorkers();
			// each worker gets its own forked filters
			MaskedFilter[][] workerFilters = new MaskedFilter[workers][];
			for (int w = 0; w < workers; w++) {
				workerFilters[w] = new MaskedFilter[filters.length];
				for (int f = 0; f < filters.length; f++) {
					NativeBooleanFilter fork = filters[f].filter.forkForParallelWorker();
					// Any filter that cannot be forked declines the whole run, because every
					// worker needs its own copy of each filter.
					if (fork == null) {
						if (debug) {
							NativeBooleanFilter unforkable = filters[f].filter;
							String detail = unforkable instanceof RecordingNativeBooleanFilter
									? ((RecordingNativeBooleanFilter) unforkable).delegate.getClass().getName()
									: unforkable.getClass().getName();
							System.err.println("[wcoj] parallel declined: unforkable filter " + detail);
						}
						closeWorkerFilters(workerFilters, null);
						reservation.close();
						return null;
					}
					workerFilters[w][f] = new MaskedFilter(fork, filters[f].mask, AdaptiveFilterMetadata.missing(), -1);
				}
			}
			NativeLmdbQuerySource.ParallelSource[] sources;
			try {
				sources = row.source.openParallelSources(workers);
			} catch (IOException | RuntimeException | Error problem) {
				closeWorkerFilters(workerFilters, null);
				reservation.close();
				throw problem;
			}
			// Fewer sources than workers declines, closing whatever sources were returned.
			if (sources == null || sources.length < workers) {
				if (debug) {
					System.err.println("[wcoj] parallel declined: sources="
							+ (sources == null ? "null" : sources.length) + " workers=" + workers);
				}
				closeSources(sources);
				closeWorkerFilters(workerFilters, null);
				reservation.close();
				return null;
			}
			PARALLEL_RUNS.incrementAndGet();
			if (debug) {
				System.err.println("[wcoj] parallel engaged: candidates=" + candidates + " workers=" + workers);
			}
			return new ParallelLeapfrog(plan, row, levels, reservation, sources, workers, workerFilters);
		}

		private static void closeWorkerFilters(MaskedFilter[][] workerFilters, Throwable primary) {
			if (workerFilters == null) {
				return;
			}
			for (MaskedFilter[] filters : workerFilters) {
				if (filters == null) {
					continue;
				}
				for (MaskedFilter filter : filters) {
					if (filter == null) {
						continue;
					}
					try {
						filter.filter.close();
					} catch (RuntimeException | Error problem) {
						if (primary != null && primary != problem) {
							primary.addSuppressed(problem);
						}
					}
				}
			}
		}

		private ParallelLeapfrog(LeapfrogPlan plan, RowState row, Level[] levels,
				LmdbNativeParallelPipelines.TaskReservation reservation,
				NativeLmdbQuerySource.ParallelSource[] sources, int workers, MaskedFilter[][] workerFilters) {
			this.consumerRow = row;
			this.reservation = reservation;
			this.sources = sources;
			this.workers = workers;
			this.freeSlots = new int[levels.length];
			for (int d = 0; d < levels.length; d++) {
				this.freeSlots[d] = levels[d].slot;
			}
			this.output = new ArrayBlockingQueue<>(workers * 2);
			this.tasks = new NativeExecutionContext.WorkerTasks(workers, reservation::close);
			// Workers read the first level's candidates and multiplicities directly; these arrays
			// are not written once the level has been entered.
			long[] candidates = levels[0].values;
			long[] candidateMults = levels[0].multiplicities;
			int firstSlot = levels[0].slot;
			// A snapshot of the entry bindings, so workers never read consumerRow.slots while the
			// consumer binds it.
			long[] entrySlots = java.util.Arrays.copyOf(row.slots, row.slots.length);
			// Even split of the candidates. Example: 1000 candidates and 3 workers give 12 ranges,
			// the first being [0, 83) and [83, 166).
			int rangeCount = Math.min(candidates.length, workers * RANGES_PER_WORKER);
			ConcurrentLinkedQueue<int[]> ranges = new ConcurrentLinkedQueue<>();
			for (int r = 0; r < rangeCount; r++) {
				int from = (int) ((long) candidates.length * r / rangeCount);
				int to = (int) ((long) candidates.length * (r + 1) / rangeCount);
				if (from < to) {
					ranges.add(new int[] { from, to });
				}
			}
			int submitted = 0;
			try {
				for (int w = 0; w < workers; w++) {
					final NativeLmdbQuerySource.ParallelSource workerSource = sources[w];
					final MaskedFilter[] ownFilters = workerFilters[w];
					// Captured on the submitting thread and activated inside the worker.
					final NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext
							.captureWorkerContext();
					LmdbNativeParallelPipelines.pool().submit(() -> {
						runWorker(plan, workerSource, ownFilters, entrySlots, firstSlot,
								candidates, candidateMults, ranges, replayContext);
					});
					submitted++;
				}
			} finally {
				// For each worker whose submission did not happen, its filters and source are
				// closed and the task count is lowered, so close() does not wait for it; cancelled
				// then stops the workers already running.
				for (int w = submitted; w < workers; w++) {
					closeWorkerFilters(new MaskedFilter[][] { workerFilters[w] }, null);
					try {
						sources[w].close();
					} catch (RuntimeException | Error ignored) {
					}
					tasks.countDown();
				}
				if (submitted < workers) {
					cancelled.set(true);
				}
			}
		}

		private void runWorker(LeapfrogPlan sharedPlan, NativeLmdbQuerySource.ParallelSource workerSource,
				MaskedFilter[] ownFilters, long[] entrySlots, int firstSlot, long[] candidates,
				long[] candidateMults, ConcurrentLinkedQueue<int[]> ranges,
				NativeExecutionContext.WorkerContext replayContext) {
			// The first lambda closes this worker's forked filters, then its source; the second
			// records a cause as the primary failure or adds it as suppressed, and cancels the
			// run.
			try (NativeExecutionContext.WorkerTasks.Task worker = tasks.enter(
					() -> {
						try {
							closeWorkerFilters(new MaskedFilter[][] { ownFilters }, failure.get());
						} finally {
							workerSource.close();
						}
					},
					cause -> {
						Throwable primary = failure.get();
						if (primary == null && failure.compareAndSet(null, cause)) {
							primary = cause;
						} else {
							primary = failure.get();
						}
						if (primary != cause) {
							primary.addSuppressed(cause);
						}
						cancelled.set(true);
					})) {
				try {
					worker.activate(replayContext);
					LeapfrogPlan workerPlan = sharedPlan;
					// Each worker owns a RowState over its own source, filled with the entry
					// snapshot, and its bound mask is recomputed from those slots.
					RowState workerRow = new RowState(workerSource, consumerRow.layout, consumerRow.base,
							consumerRow.exactValuesMetrics, consumerRow.cancellation);
					workerRow.memoryScope = consumerRow.memoryScope;
					for (int i = 0; i < entrySlots.length; i++) {
						workerRow.slots[i] = entrySlots[i];
					}
					workerRow.recomputeBoundMask();
					int width = freeSlots.length;
					long[] page = newPage(width);
					int rows = 0;
					int[] range;
					// Cancellation is checked between ranges and between candidates, so workers
					// stop soon after close() or a failure.
					while ((range = ranges.poll()) != null && !cancelled.get()) {
						for (int i = range[0]; i < range[1] && !cancelled.get(); i++) {
							long candidate = candidates[i];
							long candidateMultiplicity = candidateMults == null ? 1 : candidateMults[i];
							int mark = workerRow.mark();
							// A candidate that conflicts with an entry binding is skipped.
							if (!workerRow.bind(firstSlot, candidate)) {
								workerRow.rollback(mark);
								continue;
							}
							// The worker cursor sees the first slot as already bound, so filters
							// covered by the entry and first slot become entry-covered checks
							// inside it.
							try (LeapfrogCursor cursor = new LeapfrogCursor(workerPlan, workerRow, false, ownFilters)) {
								while (cursor.next()) {
									// The cursor's next() already repeats each binding for its own
									// multiplicity, since multiplicity() is never called here;
									// each repeat is then copied candidateMultiplicity times.
									// Example: 2 × 3 gives 6 page rows.
									for (long m = 0; m < candidateMultiplicity; m++) {
										int base = 1 + rows * width;
										for (int s = 0; s < width; s++) {
											page[base + s] = workerRow.slots[freeSlots[s]];
										}
										if (++rows == PAGE_ROWS) {
											page[0] = rows;
											publish(page);
											page = newPage(width);
											rows = 0;
										}
									}
								}
							}
							workerRow.rollback(mark);
						}
					}
					// Flushes the last partial page unless the run was cancelled.
					if (rows > 0 && !cancelled.get()) {
						page[0] = rows;
						publish(page);
					}
				} catch (Throwable problem) {
					// Only the first failure is kept here and it cancels the run; the consumer
					// rethrows it from next().
					if (failure.compareAndSet(null, problem)) {
						cancelled.set(true);
					}
				}
			}
		}

		private void publish(long[] page) throws InterruptedException {
			// Bounded backpressure with cancellation checks: a consumer that abandoned the cursor cancels via
			// close(), which releases producers waiting here.
			while (!cancelled.get()) {
				// Returns without publishing once cancelled, dropping the page; an interrupt
				// propagates to runWorker's catch.
				if (output.offer(page, 50, TimeUnit.MILLISECONDS)) {
					return;
				}
			}
		}

		private void taskFinished() {
			tasks.countDown();
		}

		boolean next() throws IOException {
			// Rolls back the previous row's bindings before the next row is bound.
			releaseRow();
			for (;;) {
				// Rows arrive fully expanded, so the cursor's multiplicity() reports 1 for each of
				// them.
				if (activePage != null && activeIndex < activeRows) {
					int width = freeSlots.length;
					int base = 1 + activeIndex * width;
					activeIndex++;
					consumerMark = consumerRow.mark();
					boolean bound = true;
					for (int s = 0; s < width; s++) {
						long value = page(base + s);
						// -1L entries leave the slot unbound; a conflicting bind drops the row
						// after rollback.
						if (value != -1L && !consumerRow.bind(freeSlots[s], value)) {
							bound = false;
							break;
						}
					}
					if (bound) {
						return true;
					}
					releaseRow();
					continue;
				}
				// The current page is used up, so the next one is polled or the run ends.
				activePage = null;
				if (exhausted) {
					return false;
				}
				// The task count is read before polling, so an empty queue after all workers finished means no
				// further pages will arrive.
				propagateFailure();
				// Read before polling: if every task had finished before the poll, an empty queue
				// means no further pages.
				boolean allDone = tasks.getCount() == 0;
				long[] page = output.poll();
				if (page == null) {
					if (allDone) {
						// pages published before the last countDown are visible now
						propagateFailure();
						exhausted = true;
						return false;
					}
					// Bounded wait so that completion is re-checked regularly.
					try {
						page = output.poll(2, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new IOException(e);
					}
					// No page yet and tasks still running: loop to check for failure and
					// completion again.
					if (page == null) {
						continue;
					}
				}
				activePage = page;
				// Row count stored by the worker in slot 0 of the page.
				activeRows = (int) page[0];
				activeIndex = 0;
			}
		}

		private long page(int index) {
			return activePage[index];
		}

		private void releaseRow() {
			if (consumerMark >= 0) {
				consumerRow.rollback(consumerMark);
				consumerMark = -1;
			}
		}

		/**
		 * Cancels the remaining workers and rethrows the recorded failure, wrapping anything that
		 * is not an IOException, RuntimeException or Error.
		 */
		private void propagateFailure() throws IOException {
			Throwable problem = failure.get();
			if (problem == null) {
				return;
			}
			cancelled.set(true);
			if (problem instanceof IOException) {
				throw (IOException) problem;
			}
			if (problem instanceof RuntimeException) {
				throw (RuntimeException) problem;
			}
			if (problem instanceof Error) {
				throw (Error) problem;
			}
			throw new IOException(problem);
		}

		@Override
		public void close() {
			// Bindings are rolled back and cancellation is set before waiting, so workers stop
			// taking new ranges.
			releaseRow();
			cancelled.set(true);
			// unblock producers parked in publish/offer so the countdowns below can complete
			output.clear();
			boolean interrupted = false;
			// The queue is cleared on every wait round so producers blocked in offer can finish
			// and count down; interrupts are remembered and restored after the wait.
			while (tasks.getCount() > 0) {
				output.clear();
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
		 * Closes each non-null source returned by openParallelSources.
		 */
		private static void closeSources(NativeLmdbQuerySource.ParallelSource[] sources) {
			if (sources == null) {
				return;
			}
			for (NativeLmdbQuerySource.ParallelSource source : sources) {
				if (source != null) {
					source.close();
				}
			}
		}
	}
}
