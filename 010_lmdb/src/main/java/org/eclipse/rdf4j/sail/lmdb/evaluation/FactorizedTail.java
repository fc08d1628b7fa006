/*
 * Decides whether the trailing steps of a planned multi-pattern join can run as independent
 * branches whose match counts and values feed aggregates directly, and builds and evaluates such a
 * tail. select and selectBase reach create through probe; create checks the reducers, the shape of
 * the last pattern, the filters and the grouping slots, then builds one Branch per trailing
 * pattern, all sharing one MemoBudget. For each prefix row, aggregate or aggregateInto asks every
 * branch for its result and uses products of branch counts as weights instead of expanding the
 * cross product. aggregateGrouped and aggregateGroupedDirect cover the single-branch case grouped
 * by a quad position of the last pattern. close releases branches, filters and grouped-memo
 * reservations, and does nothing after discardUnopenedProbe.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * A factorized join tail: trailing plan steps whose bindings are only consumed independently as aggregate input are
 * represented by per-branch results instead of expanded rows. Applies when the final plan step is a pattern without
 * repeated slots, the trailing branches are independent of each other, no filter reads fresh slots of two branches,
 * and every aggregate reducer supports marginal evaluation.
 */
@Experimental
final class FactorizedTail {
	/** Queries a factorized tail engaged on. */
	static final AtomicLong ENGAGED = new AtomicLong();
	/** Scan-once branch builds. */
	static final AtomicLong SCAN_ONCE_BUILDS = new AtomicLong();
	/** Memo reservations that were refused by the budget (reported once per budget). */
	static final AtomicLong MEMO_BYPASSES = new AtomicLong();

	/** Rows requested per cursor fill; each batched row carries four longs. */
	static final int FILL_ROWS = 64;

	/** Largest number of grouped (group, count) pairs memoized for one branch key. */
	static final int MAX_CACHED_VALUES = 16384;

	/** Memo budget limits: retained entries and retained {@code long} values. */
	static final int MEMO_MAX_ENTRIES = 65536;
	static final long MEMO_MAX_STORED_VALUES = 1048576L;
	static final long MAX_COLLECTED_VALUES = 2147483639L;

	/**
	 * The property is read on every call, so factorization is on unless the property equals
	 * "false"; any other value, or no value, enables it.
	 */
	static boolean enabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.factorizedTail.enabled"));
	}

	/**
	 * Shared result carrying a count of -1 and no value arrays.
	 */
	static final BranchResult TOO_LARGE = new BranchResult(-1L, null);

	/**
	 * Memoization storage shared by all branches of one tail. Entries and retained {@code long} values are bounded; a
	 * refused reservation is reported once.
	 */
	static final class MemoBudget {
		/**
		 * Counter passed to metrics on the first refused reservation of this budget.
		 */
		private final AtomicLong bypassCounter;
		final LmdbNativeAttemptMetrics metrics;
		/**
		 * Running totals of what has been reserved and not yet released; both start at zero.
		 */
		private int entries;
		private long storedValues;
		/**
		 * Set on the first refusal so later refusals of the same budget are not reported again.
		 */
		private boolean bypassReported;

		MemoBudget(AtomicLong bypassCounter) {
			this(bypassCounter, LmdbNativeAttemptMetrics.direct());
		}

		MemoBudget(AtomicLong bypassCounter, LmdbNativeAttemptMetrics metrics) {
			this.bypassCounter = bypassCounter;
			this.metrics = metrics;
		}

		/**
		 * All or nothing: both limits must hold after adding, or nothing is reserved. Example:
		 * with 65535 entries held, tryReserve(1, 0) succeeds and reaches 65536, and the next
		 * tryReserve(1, 0) is refused.
		 */
		boolean tryReserve(int newEntries, long newValues) {
			if (entries + newEntries <= MEMO_MAX_ENTRIES && storedValues + newValues <= MEMO_MAX_STORED_VALUES) {
				entries += newEntries;
				storedValues += newValues;
				return true;
			}
			if (!bypassReported) {
				bypassReported = true;
				metrics.recordMemoBypass(bypassCounter);
			}
			return false;
		}

		/**
		 * No checks are made, so callers must release exactly what an earlier successful
		 * tryReserve took, or the totals drift.
		 */
		void release(int releasedEntries, long releasedValues) {
			entries -= releasedEntries;
			storedValues -= releasedValues;
		}
	}

	/** Tail evaluation strategy named in the engagement report. */
	String prefixStrategy = "chain";

	final Branch[] branches;
	final MemoBudget memoBudget;
	final LmdbNativeAttemptMetrics metrics;
	final AggregateSpec[] specs;
	/**
	 * Maps each aggregate spec to a distinct-membership channel index, negative when the spec has
	 * none.
	 */
	final AggregateDistinctChannels hashDistinctChannels;
	/** Branch index for each aggregate (-1 for tail-independent aggregates). */
	final int[] specBranch;
	/** Value column within the spec's branch (-1 when the aggregate needs no value array). */
	final int[] specValueColumn;
	/**
	 * When >= 0 the trailing run is one branch grouped by that quad position: {@link #aggregateGrouped} builds
	 * per-group aggregate states directly instead of enumerating expanded rows.
	 */
	final int tailGroupPos;
	/**
	 * Grouped path only: whether (group, count) pairs are memoized per branch key; off when a distinct aggregate of the
	 * branch reads a quad position other than the group position.
	 */
	final boolean groupedMemoEnabled;
	/**
	 * Tail-depth filters that read no branch's fresh slot; they are tested once per prefix row
	 * before any branch is scanned.
	 */
	final NativeBooleanFilter[] prefixOnlyTailFilters;
	/**
	 * Overwritten on every aggregate or aggregateInto call, one slot per branch, so results do not
	 * survive to the next row.
	 */
	final BranchResult[] resultScratch;
	/**
	 * One-element arrays naming the spec index, built once so aggregateInto passes them to the
	 * group table without allocating per row.
	 */
	final int[][] aggregateSelections;
	/**
	 * Holds the spec's distinct channel, or NO_SLOTS when the spec has no channel.
	 */
	final int[][] membershipSelections;
	/**
	 * Guards recordEngagement so metrics count this tail at most once.
	 */
	boolean engagementRecorded;
	/**
	 * Set by close or discardUnopenedProbe; once set, close returns immediately.
	 */
	boolean closed;

	FactorizedTail(Branch[] branches, MemoBudget memoBudget, AggregateSpec[] specs, int[] specBranch,
			int[] specValueColumn, int tailGroupPos, boolean groupedMemoEnabled,
			NativeBooleanFilter[] prefixOnlyTailFilters) {
		this(branches, memoBudget, specs, specBranch, specValueColumn, tailGroupPos, groupedMemoEnabled,
				prefixOnlyTailFilters, memoBudget.metrics);
	}

	FactorizedTail(Branch[] branches, MemoBudget memoBudget, AggregateSpec[] specs,
			int[] specBranch, int[] specValueColumn, int tailGroupPos, boolean groupedMemoEnabled,
			NativeBooleanFilter[] prefixOnlyTailFilters, LmdbNativeAttemptMetrics metrics) {
		this.branches = branches;
		this.memoBudget = memoBudget;
		this.metrics = metrics;
		this.specs = specs;
		hashDistinctChannels = AggregateDistinctChannels.allHash(specs);
		this.specBranch = specBranch;
		this.specValueColumn = specValueColumn;
		this.tailGroupPos = tailGroupPos;
		this.groupedMemoEnabled = groupedMemoEnabled;
		this.prefixOnlyTailFilters = prefixOnlyTailFilters;
		resultScratch = new BranchResult[branches.length];
		aggregateSelections = new int[specs.length][];
		membershipSelections = new int[specs.length][];
		// Precomputes per-spec selections; the channel lookup depends on the hash channels built
		// just above, so that assignment must come first.
		for (int index = 0; index < specs.length; index++) {
			aggregateSelections[index] = new int[] { index };
			int channel = hashDistinctChannels.specChannels[index];
			membershipSelections[index] = channel < 0 ? NO_SLOTS : new int[] { channel };
		}
	}

	int branchCount() {
		return branches.length;
	}

	/**
	 * Example: two branches with no grouping give "factorizedTail(prefix=chain, branches=2)"; a
	 * grouped tail appends ", groupedByTail".
	 */
	String describeEngagement() {
		return "factorizedTail(prefix=" + prefixStrategy + ", branches=" + branches.length
				+ (groupsByTail() ? ", groupedByTail" : "") + ")";
	}

	boolean groupsByTail() {
		return tailGroupPos >= 0;
	}

	/**
	 * Marks the tail closed without closing its branches or filters, so a later close is a no-op;
	 * used for tails that were probed but never opened.
	 */
	void discardUnopenedProbe() {
		closed = true;
	}

	/**
	 * Closes every branch and every prefix-only filter even when some throw, keeps the first
	 * failure with later ones suppressed, then hands the grouped memo's reservations back to the
	 * budget and rethrows.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		for (Branch branch : branches) {
			try {
				branch.close();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
		}
		for (NativeBooleanFilter filter : prefixOnlyTailFilters) {
			try {
				filter.close();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
		}
		// Return the grouped memo's reservations to the budget.
		HashMap<GroupKey, long[]> ownedGroupedMemo = groupedMemo;
		groupedMemo = null;
		groupedProbe = null;
		if (ownedGroupedMemo != null) {
			int entries = 0;
			long values = 0;
			boolean measured = false;
			try {
				entries = ownedGroupedMemo.size();
				for (long[] pairs : ownedGroupedMemo.values()) {
					// The oversized sentinel was reserved with one entry and zero values, so its
					// length is left out of the released value total.
					if (pairs != GROUPED_TOO_LARGE) {
						values = Math.addExact(values, pairs.length);
					}
				}
				measured = true;
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
			try {
				ownedGroupedMemo.clear();
			} catch (RuntimeException | Error problem) {
				failure = addCloseFailure(failure, problem);
			}
			// The budget is released only when the entry and value totals were fully measured, so
			// a partial count never reaches release.
			if (measured) {
				try {
					memoBudget.release(entries, values);
				} catch (RuntimeException | Error problem) {
					failure = addCloseFailure(failure, problem);
				}
			}
		}
		rethrowCloseFailure(failure);
	}

	/**
	 * Keeps the first throwable and suppresses later distinct ones; the identity check matters
	 * because Throwable.addSuppressed rejects self-suppression.
	 */
	static Throwable addCloseFailure(Throwable first, Throwable next) {
		if (first == null) {
			return next;
		}
		if (first != next) {
			first.addSuppressed(next);
		}
		return first;
	}

	/**
	 * Only RuntimeException and Error are ever collected, so the cast to Error is valid; a null
	 * failure returns normally.
	 */
	static void rethrowCloseFailure(Throwable failure) {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}

	/** Probes whether the trailing run of the planned order can be factorized; returns the tail or null. */
	static FactorizedTail probe(MultiJoinPlan.OrderedPlan derived,
			MaskedFilter[] filters, long seedMask, int[] groupSlots, AggregateSpec[] aggregates) {
		return probe(derived, filters, seedMask, groupSlots, aggregates, LmdbNativeAttemptMetrics.direct());
	}

	/** Variant with explicit metrics. */
	static FactorizedTail probe(MultiJoinPlan.OrderedPlan derived, MaskedFilter[] filters, long seedMask,
			int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeAttemptMetrics metrics) {
		return create(derived, filters, seedMask, groupSlots, aggregates, metrics);
	}

	/**
	 * Pairs the plan order to execute with its tail; the tail is null when no factorization
	 * applies.
	 */
	static final class Selection {
		final MultiJoinPlan.OrderedPlan derived;
		final FactorizedTail tail;

		Selection(MultiJoinPlan.OrderedPlan derived, FactorizedTail tail) {
			this.derived = derived;
			this.tail = tail;
		}
	}

	/** Convenience overload taking the seed mask from the row's bound slots. */
	static Selection select(
			MultiJoinPlan plan, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeAttemptMetrics metrics) {
		return select(plan, row.boundMask(), groupSlots, aggregates, metrics);
	}

	/**
	 * Selects the base tail over the fixed plan, then lets the reorder try to improve it; an improvement discards the
	 * base tail's unopened probe.
	 */
	static Selection select(
			MultiJoinPlan plan, long seedMask, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeAttemptMetrics metrics) {
		// The reorder sees the base selection; when it returns a replacement, the base tail is
		// discarded without being opened.
		Selection selected = selectBase(plan, seedMask, groupSlots, aggregates, metrics);
		Selection improved = LmdbNativeFactorizedReorder.improveTail(
				plan, selected, seedMask, groupSlots, aggregates, metrics);
		if (improved == null) {
			return selected;
		}
		if (selected.tail != null) {
			selected.tail.discardUnopenedProbe();
		}
		return improved;
	}

	/** Probes the derived plan, restricting it while the branch run would reach into the sunk steps. */
	private static Selection selectBase(
			MultiJoinPlan plan, long seedMask, int[] groupSlots, AggregateSpec[] aggregates,
			LmdbNativeAttemptMetrics metrics) {
		// Loop: probe, then reject a branch run that starts after the first sunk step and retry on
		// a restricted plan. Example: 6 steps with 3 sunk and a 2-branch tail gives branchStart 4
		// > 3, so the plan is re-derived from 4; a 3-branch tail gives 3 <= 3 and is accepted.
		MultiJoinPlan.OrderedPlan derived = plan.derivedFactorizedPlan(seedMask);
		while (true) {
			FactorizedTail tail = probe(derived, plan.filters, seedMask, groupSlots, aggregates, metrics);
			if (tail == null) {
				// With no tail the ordinary derived plan is used, not the factorized one.
				return new Selection(plan.derivedPlan(seedMask), null);
			}
			int n = derived.order.length;
			int branchStart = n - tail.branchCount();
			if (branchStart <= n - derived.sunkCount) {
				return new Selection(derived, tail);
			}
			tail.discardUnopenedProbe();
			derived = plan.deriveFactorizedRestricted(seedMask, derived.order, branchStart);
		}
	}

	private static FactorizedTail create(MultiJoinPlan.OrderedPlan derived, MaskedFilter[] filters, long seedMask,
			int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeAttemptMetrics metrics) {
		// Every null return below means the query runs without a factorized tail.
		if (!enabled()) {
			return null;
		}
		boolean allCounts = AggregateSpec.allCounts(aggregates);
		// Non-count aggregates also depend on the native count group store being enabled.
		if (!allCounts && !NativeCountGroupStore.enabled()) {
			return null;
		}
		SlotPlan[] order = derived.order;
		// Slots guaranteed bound once the whole order has run, used to judge whether a wildcard
		// count has a nonempty input mapping.
		long assured = seedMask;
		for (SlotPlan step : order) {
			assured |= SlotPlan.assuredMask(step);
		}
		for (AggregateSpec spec : aggregates) {
			// True only for a non-distinct wildcard count whose rowSlots are null, or nonempty
			// with no input outside the assured slots; the reducer decides whether marginal
			// evaluation holds in that case.
			boolean nonemptyMapping = spec.isWildcardCount() && !spec.distinct && (spec.rowSlots == null
					|| spec.rowSlots.length != 0 && spec.rowInputMask(assured) == 0);
			if (!spec.reducer.supportsMarginal(nonemptyMapping)) {
				return null;
			}
		}
		int last = order.length - 1;
		// Needs at least one prefix step and a last step that is a pattern binding no slot twice.
		if (last < 1 || !(order[last] instanceof PatternPlan) || ((PatternPlan) order[last]).hasRepeatedSlot()) {
			return null;
		}
		// Stays -1 when there are no filters; the grouped path below requires every filter to sit
		// before the last step.
		int maxFilterDepth = -1;
		for (int depth : derived.filterDepth) {
			maxFilterDepth = Math.max(maxFilterDepth, depth);
		}
		long boundBeforeLast = seedMask;
		for (int i = 0; i < last; i++) {
			boundBeforeLast |= order[i].producedMask();
		}
		PatternPlan lastPattern = (PatternPlan) order[last];
		// Slots the last pattern binds that no earlier step or the seed has bound.
		long lastFresh = lastPattern.freshProducedMask(boundBeforeLast);
		int branchStart = last;
		int tailGroupPos = -1;
		// Grouped path: exactly one grouping slot, first bound by the last pattern, only count
		// aggregates, and no filter at the last step; the branch run is then just the last
		// pattern.
		if (groupSlots.length == 1 && (lastFresh & 1L << groupSlots[0]) != 0 && allCounts
				&& maxFilterDepth < last) {
			tailGroupPos = lastPattern.quadPositionOfSlot(groupSlots[0]);
			if (tailGroupPos < 0) {
				return null;
			}
		} else {
			// Grouping slots bound inside the tail can't cross branches.
			for (int groupSlot : groupSlots) {
				if ((lastFresh & 1L << groupSlot) != 0) {
					return null;
				}
			}
			// Extend the branch run backwards over independent patterns.
			while (branchStart > 1 && order[branchStart - 1] instanceof PatternPlan
					&& !((PatternPlan) order[branchStart - 1]).hasRepeatedSlot()
					&& independentBranches(order, seedMask, branchStart - 1, last, groupSlots)) {
				branchStart--;
			}
		}
		long boundByPrefix;
		int branchCount;
		long[] freshMasks;
		// Recomputes prefix and fresh masks and narrows the run until no tail filter couples two
		// branches. Example: branches at steps 2..4 and a tail filter reading fresh slots of steps
		// 2 and 4 gives shrinkTo 3, so the next pass uses steps 3..4.
		while (true) {
			boundByPrefix = seedMask;
			for (int i = 0; i < branchStart; i++) {
				boundByPrefix |= order[i].producedMask();
			}
			// Slots each tail pattern binds that the prefix has not bound.
			branchCount = last - branchStart + 1;
			freshMasks = new long[branchCount];
			for (int i = 0; i < branchCount; i++) {
				freshMasks[i] = ((PatternPlan) order[branchStart + i]).freshProducedMask(boundByPrefix);
			}
			// A tail filter reading fresh slots of two branches couples them: move the prefix past the first one.
			int shrinkTo = -1;
			for (int f = 0; f < filters.length; f++) {
				if (derived.filterDepth[f] >= branchStart) {
					int shallowestTouched = -1;
					int touched = 0;
					for (int b = 0; b < branchCount; b++) {
						if ((filters[f].mask & freshMasks[b]) != 0) {
							touched++;
							if (shallowestTouched < 0) {
								shallowestTouched = branchStart + b;
							}
						}
					}
					if (touched > 1) {
						// Taking the maximum over filters moves the start past every coupling
						// found in this pass.
						shrinkTo = Math.max(shrinkTo, shallowestTouched + 1);
					}
				}
			}
			if (shrinkTo < 0) {
				break;
			}
			branchStart = shrinkTo;
		}
		// Without grouping, at least one branch pattern must remain.
		if (tailGroupPos < 0 && branchStart > last) {
			return null;
		}
		// Filters reading a branch's fresh slots go to that branch; the rest only read the prefix.
		List<List<NativeBooleanFilter>> branchFilterLists = new ArrayList<>(branchCount);
		for (int b = 0; b < branchCount; b++) {
			branchFilterLists.add(new ArrayList<NativeBooleanFilter>());
		}
		long[] branchFilterReads = new long[branchCount];
		ArrayList<NativeBooleanFilter> prefixOnly = new ArrayList<>();
		for (int f = 0; f < filters.length; f++) {
			if (derived.filterDepth[f] >= branchStart) {
				int target = -1;
				for (int b = 0; b < branchCount; b++) {
					if ((filters[f].mask & freshMasks[b]) != 0) {
						target = b;
						break;
					}
				}
				if (target < 0) {
					prefixOnly.add(filters[f].filter);
				} else {
					branchFilterLists.get(target).add(filters[f].filter);
					// The non-fresh slots a branch filter reads become part of that branch's memo
					// key.
					branchFilterReads[target] |= filters[f].mask & ~freshMasks[target];
				}
			}
		}
		// Assigns each aggregate to the branch that first binds its slot, and a value column
		// unless it is a plain count. Example: COUNT(?x) and SUM(?y) on branch 0 with
		// COUNT(DISTINCT ?z) on branch 1 give columns [-1, 0, 0] and per-branch column counts [1,
		// 1].
		int[] specBranch = new int[aggregates.length];
		int[] specValueColumn = new int[aggregates.length];
		int[] valueColumnsPerBranch = new int[branchCount];
		boolean anyNonDistinct = false;
		for (int i = 0; i < aggregates.length; i++) {
			AggregateSpec spec = aggregates[i];
			specBranch[i] = -1;
			specValueColumn[i] = -1;
			if (spec.reducer.weightSensitive) {
				anyNonDistinct = true;
			}
			if (spec.slot >= 0) {
				for (int b = 0; b < branchCount; b++) {
					if ((freshMasks[b] & 1L << spec.slot) != 0) {
						specBranch[i] = b;
						if (((PatternPlan) order[branchStart + b]).quadPositionOfSlot(spec.slot) < 0) {
							return null;
						}
						// Plain COUNT needs only the branch multiplicity, no value column.
						if (!spec.distinct && spec.kind == AggKind.COUNT) {
							break;
						}
						specValueColumn[i] = valueColumnsPerBranch[b]++;
						break;
					}
				}
			}
		}
		// One budget covers every branch of this tail and the grouped memo.
		MemoBudget memoBudget = new MemoBudget(MEMO_BYPASSES, metrics);
		Branch[] branches = new Branch[branchCount];
		for (int b = 0; b < branchCount; b++) {
			PatternPlan pattern = (PatternPlan) order[branchStart + b];
			// Filled in spec order under the same test as the column numbering above, so value
			// column i reads the quad position of the i-th such spec.
			int[] valueQuadPos = new int[valueColumnsPerBranch[b]];
			int n = 0;
			for (int i = 0; i < aggregates.length; i++) {
				if (specBranch[i] == b && (aggregates[i].distinct || aggregates[i].kind != AggKind.COUNT)) {
					valueQuadPos[n++] = pattern.quadPositionOfSlot(aggregates[i].slot);
				}
			}
			NativeBooleanFilter[] branchFilters = branchFilterLists.get(b)
					.toArray(new NativeBooleanFilter[0]);
			int[] filterFreshSlots = NO_SLOTS;
			int[] filterFreshQuadPos = NO_SLOTS;
			// Branch filters read fresh slots straight from scanned quads, so each fresh slot must
			// map to a quad position.
			if (branchFilters.length > 0) {
				filterFreshSlots = LmdbNativeAggregateCompiler.slotsOf(freshMasks[b]);
				filterFreshQuadPos = new int[filterFreshSlots.length];
				for (int i = 0; i < filterFreshSlots.length; i++) {
					filterFreshQuadPos[i] = pattern.quadPositionOfSlot(filterFreshSlots[i]);
					if (filterFreshQuadPos[i] < 0) {
						return null;
					}
				}
			}
			// Existence-only: no weight-sensitive aggregate, no value columns and no grouping by the tail.
			boolean existenceOnly = !anyNonDistinct && valueColumnsPerBranch[b] == 0 && tailGroupPos < 0;
			// Prefix-bound slots the pattern uses plus slots its filters read; prefix rows
			// agreeing on these values share one branch result.
			int[] memoKeySlots = LmdbNativeAggregateCompiler.slotsOf(pattern.producedMask() & boundByPrefix
					| branchFilterReads[b]);
			// A single prefix-bound slot that varies beyond the seed becomes the branch's varying slot.
			long varyingMask = pattern.producedMask() & boundByPrefix & ~seedMask;
			int varyingSlot = -1;
			int varyingQuadPos = -1;
			if (!existenceOnly && tailGroupPos < 0 && valueColumnsPerBranch[b] == 0
					&& branchFilters.length == 0 && Long.bitCount(varyingMask) == 1) {
				int slot = Long.numberOfTrailingZeros(varyingMask);
				int quadPos = pattern.quadPositionOfSlot(slot);
				if (quadPos >= 0) {
					varyingSlot = slot;
					varyingQuadPos = quadPos;
				}
			}
			branches[b] = new Branch(pattern, memoKeySlots, valueQuadPos, existenceOnly, tailGroupPos < 0,
					varyingSlot, varyingQuadPos, memoBudget, branchFilters, filterFreshSlots, filterFreshQuadPos);
		}
		// Grouped memo only when every distinct aggregate of the branch reads the group position.
		boolean groupedMemoEnabled = tailGroupPos >= 0;
		if (groupedMemoEnabled) {
			for (int i = 0; i < aggregates.length; i++) {
				if (specBranch[i] == 0 && aggregates[i].distinct && ((PatternPlan) order[last])
						.quadPositionOfSlot(aggregates[i].slot) != tailGroupPos) {
					groupedMemoEnabled = false;
					break;
				}
			}
		}
		return new FactorizedTail(branches, memoBudget, aggregates, specBranch, specValueColumn, tailGroupPos,
				groupedMemoEnabled, prefixOnly.toArray(new NativeBooleanFilter[0]), metrics);
	}

	/** Records the tail's engagement once. */
	void recordEngagement() {
		// Marks the current runtime's factorization mode and records metrics only on the first
		// call for this tail.
		if (!engagementRecorded) {
			engagementRecorded = true;
			LmdbFusedSipFactorizedRuntime.current().markFactorizationMode("FACTORIZED_TAIL");
			metrics.recordFactorizedTailEngaged();
		}
	}

	/**
	 * True when no pattern in {@code [start, last]} reads a slot first introduced by a different pattern in that range
	 * and no grouping slot is first bound there.
	 */
	static boolean independentBranches(SlotPlan[] order, long seedMask, int start, int last, int[] groupSlots) {
		long boundByPrefix = seedMask;
		for (int i = 0; i < start; i++) {
			boundByPrefix |= order[i].producedMask();
		}
		int count = last - start + 1;
		long[] fresh = new long[count];
		for (int i = 0; i < count; i++) {
			fresh[i] = ((PatternPlan) order[start + i]).freshProducedMask(boundByPrefix);
			for (int groupSlot : groupSlots) {
				if ((fresh[i] & 1L << groupSlot) != 0) {
					return false;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			long reads = order[start + i].producedMask();
			for (int j = 0; j < count; j++) {
				if (i != j && (reads & fresh[j]) != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns false, contributing nothing, when a prefix-only filter rejects or any branch has no
	 * match. Distinct aggregates add each branch value once; value aggregates weight each value by
	 * the other branches' count product; counts add the product of all counts. Example: branch
	 * counts 3 and 4 add 12 to COUNT, and each SUM value from branch 0 gets weight 4.
	 */
	boolean aggregate(RowState row, AggState state) throws IOException {
		for (NativeBooleanFilter filter : prefixOnlyTailFilters) {
			if (!filter.accept(row)) {
				return false;
			}
		}
		BranchResult[] results = resultScratch;
		for (int b = 0; b < branches.length; b++) {
			BranchResult result = branches[b].result(row);
			if (result.count == 0) {
				return false;
			}
			results[b] = result;
		}
		for (int k = 0; k < specs.length; k++) {
			AggregateSpec spec = specs[k];
			if (spec.distinct) {
				if (specBranch[k] >= 0) {
					BranchResult branchResult = results[specBranch[k]];
					long[] values = branchResult.values[specValueColumn[k]];
					for (int value = 0; value < branchResult.count; value++) {
						row.cancellation.poll(value);
						addDistinct(state, k, values[value]);
					}
				} else {
					// A prefix value of -1 is unbound and is skipped.
					long value = spec.value(row);
					if (value != -1L) {
						addDistinct(state, k, value);
					}
				}
			} else if (spec.kind != AggKind.COUNT) {
				if (specBranch[k] >= 0) {
					BranchResult branchResult = results[specBranch[k]];
					long[] values = branchResult.values[specValueColumn[k]];
					for (int value = 0; value < branchResult.count; value++) {
						row.cancellation.poll(value);
						// The product is computed only when the state observes weight for this
						// value; otherwise weight 1 is used.
						long weight = AggState.observesWeight(spec, state.ctx, values[value])
								? productExcluding(results, specBranch[k])
								: 1L;
						state.addWeighted(k, values[value], weight);
					}
				} else {
					long value = spec.value(row);
					if (spec.hasInput(row)) {
						long weight = AggState.observesWeight(spec, state.ctx, value)
								? productExcluding(results, -1)
								: 1L;
						state.addWeighted(k, value, weight);
					}
				}
			} else if (specBranch[k] >= 0) {
				// A plain count on a branch slot counts every combined row, since each branch has
				// at least one match here.
				state.counts[k] = addCounts(state.counts[k], productExcluding(results, -1));
			} else if (spec.hasInput(row)) {
				state.counts[k] = addCounts(state.counts[k], productExcluding(results, -1));
			}
		}
		recordMatched(row, results);
		return true;
	}

	/**
	 * Skips -1 and 0. With a membership channel, only a first sighting goes on; without one, every
	 * value goes on. Counts stop at membership, and value aggregates receive weight 1 unless their
	 * distinct handling is deferred.
	 */
	private static void addDistinct(AggState state, int index, long value) {
		if (value == -1L || value == 0L) {
			return;
		}
		int channel = state.distinctChannels.specChannels[index];
		LongHashSet membership = channel < 0 ? null : state.channelSets[channel];
		if ((membership == null || membership.add(value))
				&& state.specs[index].kind != AggKind.COUNT
				&& !state.deferredDistinctValueAggregate(index)) {
			state.addWeighted(index, value, 1L);
		}
	}

	/**
	 * Same per-row checks as aggregate, but writes into a native group table. The first
	 * addProjected call, with weight 1 and no selections, records the row itself before any
	 * aggregate input.
	 */
	boolean aggregateInto(RowState row, NativeGroupTable target) throws IOException {
		for (NativeBooleanFilter filter : prefixOnlyTailFilters) {
			if (!filter.accept(row)) {
				return false;
			}
		}
		BranchResult[] results = resultScratch;
		for (int branch = 0; branch < branches.length; branch++) {
			row.cancellation.check();
			results[branch] = branches[branch].result(row);
			if (results[branch].count == 0) {
				return false;
			}
		}
		target.addProjected(row, 1L, NO_SLOTS, NO_SLOTS);
		for (int index = 0; index < specs.length; index++) {
			AggregateSpec spec = specs[index];
			int branch = specBranch[index];
			int[] selected = aggregateSelections[index];
			int[] membership = membershipSelections[index];
			if (branch >= 0 && spec.kind == AggKind.COUNT && !spec.distinct) {
				// Plain counts pass the full product of branch counts as a proved count.
				target.addProvedCount(row, index, productExcluding(results, -1), selected);
			} else if (branch < 0) {
				if (spec.hasInput(row)) {
					long weight = target.observesFactorWeight(index, spec.value(row))
							? productExcluding(results, -1) : 1L;
					target.addProjected(row, weight, selected, membership);
				}
			} else {
				// Each branch value is bound into the row's slot for the projection and rolled
				// back afterwards, so the prefix row is unchanged for the next value and the next
				// spec.
				BranchResult result = results[branch];
				long[] values = result.values[specValueColumn[index]];
				for (int value = 0; value < result.count; value++) {
					row.cancellation.poll(value);
					int mark = row.mark();
					try {
						// The slot is fresh to the branch, so a conflicting existing binding is
						// reported as a state error.
						if (!row.bindOrCheckTerm(spec.slot, values[value])) {
							throw new IllegalStateException("Independent factor changed a prefix binding");
						}
						long weight = target.observesFactorWeight(index, values[value])
								? productExcluding(results, branch) : 1L;
						target.addProjected(row, weight, selected, membership);
					} finally {
						row.rollback(mark);
					}
				}
			}
		}
		recordMatched(row, results);
		return true;
	}

	/**
	 * Product of branch counts for metrics only, saturating at Long.MAX_VALUE instead of failing;
	 * once saturated, any count above 1 keeps it there. Counts here are never zero because empty
	 * branches return earlier.
	 */
	private static void recordMatched(RowState row, BranchResult[] results) {
		if (row.exactValuesMetrics == null) {
			return;
		}
		long count = 1L;
		for (BranchResult result : results) {
			count = result.count > Long.MAX_VALUE / count ? Long.MAX_VALUE : count * result.count;
		}
		row.recordExactValuesMatched(count);
	}

	/**
	 * Multiplies every branch count except index exclude; -1 excludes none. Example: counts [3, 4,
	 * 5] with exclude 1 give 15. Overflow fails the query through multiplyCounts.
	 */
	private long productExcluding(BranchResult[] results, int exclude) {
		long weight = 1;
		for (int b = 0; b < branches.length; b++) {
			if (b != exclude) {
				weight = multiplyCounts(weight, results[b].count);
			}
		}
		return weight;
	}

	/** Multiplies branch counts, failing the query on overflow. */
	static long multiplyCounts(long a, long b) {
		// Math.multiplyExact throws ArithmeticException on overflow, which is turned into a query
		// error.
		try {
			return Math.multiplyExact(a, b);
		} catch (ArithmeticException e) {
			throw countOverflow();
		}
	}

	/** Same overflow contract for partial sums of factorized COUNT branches. */
	static long addCounts(long a, long b) {
		try {
			return Math.addExact(a, b);
		} catch (ArithmeticException e) {
			throw countOverflow();
		}
	}

	static QueryEvaluationException countOverflow() {
		return new QueryEvaluationException(
				"COUNT overflow in factorized aggregation: the aggregate value exceeds 2^63-1");
	}

	/**
	 * Grouped-by-tail path: per prefix row, the single branch's matches are bucketed by the group position and applied
	 * to the per-group states, memoized per branch key when enabled.
	 */
	void aggregateGrouped(RowState row, LongAggStateMap groups, AggContext context)
			throws IOException {
		// Without the memo every prefix row rescans the branch.
		if (!groupedMemoEnabled) {
			aggregateGroupedDirect(row, groups, context);
			return;
		}
		Branch branch = branches[0];
		// Created on first use; the probe key is refilled in place each call, and a stored copy is
		// made only when inserting.
		if (groupedMemo == null) {
			groupedMemo = new HashMap<>();
			groupedProbe = new GroupKey(new long[branch.memoKeySlots.length]);
		}
		groupedProbe.refill(row.slots, branch.memoKeySlots);
		long[] pairs = groupedMemo.get(groupedProbe);
		// Oversized keys are rescanned every time instead of being stored.
		if (pairs == GROUPED_TOO_LARGE) {
			pairs = scanGroupedPairs(row);
		} else if (pairs == null) {
			pairs = scanGroupedPairs(row);
			// Example: 20000 distinct groups give 40000 longs, and 20000 > 16384, so only the
			// sentinel is stored, reserving one entry and no values.
			if (pairs.length / 2 > MAX_CACHED_VALUES) {
				// When the budget refuses, the scanned pairs are still applied, just not memoized.
				if (memoBudget.tryReserve(1, 0)) {
					putGroupedMemo(groupedProbe.storedCopy(), GROUPED_TOO_LARGE, 0);
				}
			} else if (memoBudget.tryReserve(1, pairs.length)) {
				putGroupedMemo(groupedProbe.storedCopy(), pairs, pairs.length);
			}
		}
		applyGroupedPairs(pairs, row, groups, context);
	}

	/**
	 * Returns the reservation if the put throws, keeping the budget equal to what the map holds.
	 */
	private void putGroupedMemo(GroupKey key, long[] pairs, long reservedValues) {
		try {
			groupedMemo.put(key, pairs);
		} catch (RuntimeException | Error problem) {
			memoBudget.release(1, reservedValues);
			throw problem;
		}
	}

	static final int[] NO_SLOTS = new int[0];

	/** Branch key -> flat (group code, count) records. */
	HashMap<GroupKey, long[]> groupedMemo;
	GroupKey groupedProbe;
	// Identity sentinel for branch keys whose pairs exceeded the memo size limit
	static final long[] GROUPED_TOO_LARGE = { -1L };

	/**
	 * Scans the single branch in batches of up to FILL_ROWS rows of four longs, one per quad
	 * position, counting matches per group code. When the branch rejects a null context, rows with
	 * 0 in the fourth position are skipped. The result is flattened as group, count, group, count
	 * in table order.
	 */
	long[] scanGroupedPairs(RowState row) throws IOException {
		Branch branch = branches[0];
		long[] batch = branch.batch;
		LongCountMap buckets = new LongCountMap();
		try (PatternCursor cursor = branch.pattern.openRaw(row, branch.probe(row))) {
			int rows;
			while ((rows = cursor.fill(batch, FILL_ROWS)) > 0) {
				for (int i = 0; i < rows; i++) {
					int offset = i * 4;
					if (!branch.rejectNullContext || batch[offset + 3] != 0) {
						buckets.increment(batch[offset + tailGroupPos]);
					}
				}
			}
		}
		long[] pairs = new long[buckets.size * 2];
		int n = 0;
		for (int i = 0; i < buckets.used.length; i++) {
			if (buckets.used[i]) {
				pairs[n++] = buckets.keys[i];
				pairs[n++] = buckets.counts[i];
			}
		}
		return pairs;
	}

	/**
	 * Example: pairs [7, 3, 9, 1] add 3 to the counts of group 7 and 1 to group 9, creating each
	 * group's state on first sight. Branch distinct aggregates add the group code, which is valid
	 * because the memo is used only when they read the group position.
	 */
	void applyGroupedPairs(long[] pairs, RowState row, LongAggStateMap groups, AggContext context) {
		for (int pair = 0; pair < pairs.length; pair += 2) {
			long groupKey = pairs[pair];
			long recordCount = pairs[pair + 1];
			AggState state = groups.get(groupKey);
			if (state == null) {
				state = new AggState(specs, 16, context, hashDistinctChannels);
				groups.put(groupKey, state);
			}
			for (int k = 0; k < specs.length; k++) {
				AggregateSpec spec = specs[k];
				if (specBranch[k] >= 0) {
					if (spec.distinct) {
						state.distinctSets[k].add(groupKey);
					} else {
						state.counts[k] = addCounts(state.counts[k], recordCount);
					}
				} else {
					// Unbound prefix values contribute nothing.
					long value = spec.value(row);
					if (value != -1L) {
						if (spec.distinct) {
							state.distinctSets[k].add(value);
						} else {
							state.counts[k] = addCounts(state.counts[k], recordCount);
						}
					}
				}
			}
		}
	}

	/**
	 * Unmemoized variant: applies each scanned record directly, so branch distinct aggregates can
	 * read their own quad position rather than the group code.
	 */
	void aggregateGroupedDirect(RowState row, LongAggStateMap groups, AggContext context)
			throws IOException {
		Branch branch = branches[0];
		long[] batch = branch.batch;
		try (PatternCursor cursor = branch.pattern.openRaw(row, branch.probe(row))) {
			int rows;
			while ((rows = cursor.fill(batch, FILL_ROWS)) > 0) {
				for (int i = 0; i < rows; i++) {
					int offset = i * 4;
					if (branch.rejectNullContext && batch[offset + 3] == 0) {
						continue;
					}
					long key = batch[offset + tailGroupPos];
					AggState state = groups.get(key);
					if (state == null) {
						state = new AggState(specs, 16, context, hashDistinctChannels);
						groups.put(key, state);
					}
					for (int k = 0; k < specs.length; k++) {
						AggregateSpec spec = specs[k];
						if (specBranch[k] >= 0) {
							// Looked up per record and per spec; the position is where this spec's
							// slot sits in the batched quad.
							int pos = branch.pattern.quadPositionOfSlot(spec.slot);
							if (spec.distinct) {
								state.distinctSets[k].add(batch[offset + pos]);
							} else {
								state.counts[k]++;
							}
						} else {
							long value = spec.value(row);
							if (value != -1L) {
								if (spec.distinct) {
									state.distinctSets[k].add(value);
								} else {
									state.counts[k]++;
								}
							}
						}
					}
				}
			}
		}
	}
}
