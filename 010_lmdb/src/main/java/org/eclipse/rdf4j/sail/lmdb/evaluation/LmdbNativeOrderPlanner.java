/*
 * Picks index orders for a slot-plan tree so that distinct keys and aggregate distinct channels
 * arrive in runs, letting evaluation use adjacent or per-run checks instead of one global hash.
 * tuple and aggregate try orderings of the requested slots, ask best to rewrite the plan for each,
 * and score the resulting NativeSlotOrder by how long a prefix of the keys it orders and then by
 * row estimates. aggregateInCurrentOrder only reads the order the plan already has, through
 * currentOrder. best recurses through the plan tree, reordering only the driving input of joins,
 * and ends in bestPattern, which asks the query source for an index per StatementOrder and turns
 * the index's component letters into slot positions. A multi-join reordering is accepted only when
 * cumulativePatternWork shows no extra probe work and no filter is run later.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Chooses statement-index orders for LMDB slot plans so that distinct and aggregate evaluation can exploit the
 * encounter order of the produced rows.
 */
@Experimental
final class LmdbNativeOrderPlanner {

	/**
	 * Holds only static planning functions.
	 */
	private LmdbNativeOrderPlanner() {
	}

	/**
	 * Builds the distinct plan for rows keyed by keys. The chosen order decides the strategy:
	 * ADJACENT when every remaining key is in the ordered prefix, PARTITIONED_HASH when only part
	 * of them is, and the global hash plan when none is.
	 */
	static NativeTupleDistinctPlan tuple(SlotPlan arg, int[] keys, RowState row) {
		// Ordering only helps when the argument's rows come in a replayable encounter order;
		// otherwise a global distinct runs on the plan unchanged.
		if (!SlotPlan.encounterOrderReplaySafe(arg)) {
			return NativeTupleDistinctPlan.global(arg, keys);
		}
		// With no keys, an adjacent plan with an empty prefix and no hashed keys is returned
		// without asking for any order.
		if (keys.length == 0) {
			return new NativeTupleDistinctPlan(
					arg,
					NativeDistinctStrategy.ADJACENT,
					keys,
					new int[0],
					new int[0]);
		}
		// The keys in their given order are the first candidate. Each permutation of the distinct
		// keys is then tried, keeping the longest ordered key prefix and, on a tie, the lower row
		// estimate. Example: keys [3,1] are tried as [3,1] and [1,3].
		NativeOrderedPlan best = best(arg, keys, row);
		int[] bestPrefix = best.order.leadingKeySlots(keys, best.plan.producedMask());
		for (int[] candidate : permutations(unique(keys))) {
			NativeOrderedPlan ordered = best(arg, candidate, row);
			int[] prefix = ordered.order.leadingKeySlots(keys, ordered.plan.producedMask());
			if (prefix.length > bestPrefix.length ||
					(prefix.length == bestPrefix.length && betterEstimate(ordered, best, row))) {
				best = ordered;
				bestPrefix = prefix;
			}
		}
		// Only keys that the plan produces and the order does not fix still need comparing; fixed
		// or unproduced keys are left out.
		long unresolved = NativeSlotOrder.mask(keys)
				& arg.producedMask()
				& ~best.order.fixedMask;
		long prefixMask = NativeSlotOrder.mask(bestPrefix);
		// Every remaining key is in the ordered prefix, so equal keys arrive consecutively and
		// each row only needs comparing with the previous one.
		if ((unresolved & ~prefixMask) == 0) {
			return new NativeTupleDistinctPlan(
					best.plan,
					NativeDistinctStrategy.ADJACENT,
					keys,
					bestPrefix,
					new int[0]);
		}
		// No key is ordered, so a single global hash over all keys runs on the reordered plan.
		if (bestPrefix.length == 0) {
			return NativeTupleDistinctPlan.global(best.plan, keys);
		}
		// Part of the keys is ordered: rows form runs on the prefix, and only the keys outside the
		// prefix and the fixed slots are hashed within each run. Example: keys [1,2,5], prefix
		// [1], slot 5 fixed, so the hashed keys are [2].
		return new NativeTupleDistinctPlan(
				best.plan,
				NativeDistinctStrategy.PARTITIONED_HASH,
				keys,
				bestPrefix,
				without(keys, bestPrefix, best.order.fixedMask));
	}

	/**
	 * Builds the aggregate distinct plan. Every channel starts from its spec's sequential mode;
	 * candidates order the plan by a prefix of a group permutation followed by one channel's slot,
	 * and assess decides per channel whether hashing can be avoided.
	 */
	static NativeAggregateDistinctPlan aggregate(SlotPlan arg, int[] groups, AggregateSpec[] specs, RowState row) {
		AggregateDistinctChannels channels = AggregateDistinctChannels.sequential(specs);
		if (!SlotPlan.encounterOrderReplaySafe(arg)) {
			// Not replayable: no order, no eliminated channels and no group prefix.
			return new NativeAggregateDistinctPlan(arg, NativeSlotOrder.NONE, channels, new int[0], 0);
		}
		// The unreordered plan with no order is both the starting candidate and the result when no
		// candidate specializes.
		NativeAggregateDistinctPlan fallback = assess(
				new NativeOrderedPlan(arg, NativeSlotOrder.NONE),
				groups,
				channels,
				row);
		NativeAggregateDistinctPlan best = fallback;
		// Up to four distinct group slots give all permutations; with no groups the single empty
		// permutation still lets each channel slot be tried alone. Lengths start at 0 so a channel
		// slot can also lead the order.
		for (int[] permutation : permutations(unique(groups))) {
			for (int length = 0; length <= permutation.length; length++) {
				int[] prefix = Arrays.copyOf(permutation, length);
				for (int channel = 0; channel < channels.channelCount(); channel++) {
					// A negative slot means the channel has no slot to order by.
					if (channels.slots[channel] < 0) {
						continue;
					}
					int[] keys = appendUnique(prefix, channels.slots[channel]);
					NativeOrderedPlan ordered = best(arg, keys, row);
					best = betterAggregate(best, assess(ordered, groups, channels, row), groups, row);
				}
			}
		}
		// A best plan that specializes nothing is dropped in favour of the unreordered fallback.
		return best.specialized() ? best : fallback;
	}

	/**
	 * Like aggregate, but keeps the plan as given and only reads the order it already delivers, so
	 * nothing is rewritten.
	 */
	static NativeAggregateDistinctPlan aggregateInCurrentOrder(
			SlotPlan input,
			int[] groups,
			AggregateSpec[] specs,
			RowState row) {
		NativeSlotOrder order = SlotPlan.encounterOrderReplaySafe(input)
				? currentOrder(input, row)
				: NativeSlotOrder.NONE;
		return assess(
				new NativeOrderedPlan(input, order),
				groups,
				AggregateDistinctChannels.sequential(specs),
				row);
	}

	/**
	 * Mirrors best without rewriting: follows the same driving children and reports the order they
	 * already produce, and NONE for any plan kind it does not handle.
	 */
	private static NativeSlotOrder currentOrder(SlotPlan input, RowState row) {
		// An alias join reports no order here, even though best can order one by rewriting its
		// driving side.
		if (input instanceof NativeAliasJoinPlan) {
			return NativeSlotOrder.NONE;
		}
		if (input instanceof PatternPlan) {
			PatternPlan pattern = (PatternPlan) input;
			// A pattern without an explicit statement order has no order to report.
			if (pattern.statementOrder == null) {
				return NativeSlotOrder.NONE;
			}
			return orderedPattern(pattern, pattern.statementOrder, row).order;
		}
		if (input instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) input;
			return currentOrder(filter.arg, row);
		}
		if (input instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) input;
			return currentOrder(extension.arg, row).withAliases(extension.copies);
		}
		if (input instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) input;
			// A join with a singleton on one side passes the other side's order through unchanged.
			if (join.left instanceof SingletonPlan) {
				return currentOrder(join.right, row);
			}
			if (join.right instanceof SingletonPlan) {
				return currentOrder(join.left, row);
			}
			// Otherwise only the left side's order is reported, marked with withBarrier, as best
			// does.
			return currentOrder(join.left, row).withBarrier();
		}
		if (input instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) input;
			return currentOrder(leftJoin.left, row).withBarrier();
		}
		if (input instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) input;
			// Minus only drops left rows, so the left order is kept without a barrier.
			return currentOrder(minus.left, row);
		}
		if (input instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) input;
			// Only a multi-join with one child and no filters is treated as that child.
			if (join.children.length == 1 && join.filters.length == 0) {
				return currentOrder(join.children[0], row);
			}
		}
		return NativeSlotOrder.NONE;
	}

	/**
	 * Decides, per HASH channel, whether the given order lets it avoid a hash set, and counts
	 * those eliminated. Modes are copied into a fresh array first, so source's array is left as it
	 * was.
	 */
	private static NativeAggregateDistinctPlan assess(
			NativeOrderedPlan input,
			int[] groups,
			AggregateDistinctChannels source,
			RowState row) {
		NativeDistinctChannelMode[] modes = Arrays.copyOf(source.modes, source.modes.length);
		long groupMask = NativeSlotOrder.mask(groups);
		int eliminated = 0;
		for (int index = 0; index < modes.length; index++) {
			if (modes[index] != NativeDistinctChannelMode.HASH) {
				continue;
			}
			int slot = source.slots[index];
			if (slot < 0) {
				continue;
			}
			long mask = 1L << slot;
			// A slot fixed by the order, bound in the incoming row, not produced by the plan, or
			// itself a group key cannot vary within a group, so it is marked CONSTANT_ONCE.
			if (((input.order.fixedMask | row.boundMask()) & mask) != 0
					|| (input.plan.producedMask() & mask) == 0
					|| (groupMask & mask) != 0) {
				modes[index] = NativeDistinctChannelMode.CONSTANT_ONCE;
				eliminated++;
				continue;
			}
			// Walks the order's positions, skipping leading ones that hold a group slot. The first
			// position with no group slot decides: if it holds this channel's slot, values arrive
			// in index order within each group (MONOTONIC). A skipped position that also holds
			// this slot marks it CONSTANT_ONCE. Example: groups {1}, positions [{1},{4}], channel
			// slot 4 gives MONOTONIC.
			for (long position : input.order.positions) {
				if ((position & groupMask) == 0) {
					if ((position & mask) != 0) {
						modes[index] = NativeDistinctChannelMode.MONOTONIC;
						eliminated++;
					}
					break;
				}
				if ((position & mask) != 0) {
					modes[index] = NativeDistinctChannelMode.CONSTANT_ONCE;
					eliminated++;
					break;
				}
			}
		}
		// The group prefix records which group slots the order arranges into runs; betterAggregate
		// and completeGroupPrefix read it.
		int[] prefix = input.order.leadingKeySlots(groups, input.plan.producedMask());
		return new NativeAggregateDistinctPlan(input.plan, input.order, source.withModes(modes), prefix, eliminated);
	}

	/**
	 * Ranks two candidates: more eliminated hash channels first, then a complete group prefix,
	 * then a longer group prefix, and only then a lower estimate, which counts only if right
	 * eliminates something. Ties keep left, so the earlier candidate wins.
	 */
	private static NativeAggregateDistinctPlan betterAggregate(
			NativeAggregateDistinctPlan left,
			NativeAggregateDistinctPlan right,
			int[] groups,
			RowState row) {
		if (right.eliminatedHashChannels != left.eliminatedHashChannels) {
			return right.eliminatedHashChannels > left.eliminatedHashChannels ? right : left;
		}
		boolean rightGroupRuns = completeGroupPrefix(right, groups);
		boolean leftGroupRuns = completeGroupPrefix(left, groups);
		if (rightGroupRuns != leftGroupRuns) {
			return rightGroupRuns ? right : left;
		}
		if (right.groupPrefixSlots.length != left.groupPrefixSlots.length) {
			return right.groupPrefixSlots.length > left.groupPrefixSlots.length ? right : left;
		}
		return right.eliminatedHashChannels > 0
				&& right.arg.estimate(row) < left.arg.estimate(row) ? right : left;
	}

	/**
	 * True when every group slot that is produced and not fixed lies in the group prefix, so each
	 * group arrives as one run.
	 */
	static boolean completeGroupPrefix(NativeAggregateDistinctPlan plan, int[] groups) {
		long unresolved = NativeSlotOrder.mask(groups) & plan.arg.producedMask() & ~plan.order.fixedMask;
		return (unresolved & ~NativeSlotOrder.mask(plan.groupPrefixSlots)) == 0;
	}

	/**
	 * Rewrites plan to yield rows ordered on as long a prefix of requested as it can and returns
	 * the rewritten plan with the order it delivers. Only the driving input of joins is reordered;
	 * plan kinds not handled keep their shape with order NONE.
	 */
	private static NativeOrderedPlan best(SlotPlan plan, int[] requested, RowState row) {
		if (plan instanceof NativeAliasJoinPlan) {
			NativeAliasJoinPlan alias = (NativeAliasJoinPlan) plan;
			// The alias join is ordered through its original left input, then mapped back to the
			// physical driving plan for that order.
			NativeOrderedPlan driving = best(alias.original.left, requested, row);
			SlotPlan physicalDriving = NativeAliasJoinPlan.originalDrivingForOrder(
					alias,
					driving.plan,
					driving.order);
			return new NativeOrderedPlan(physicalDriving, driving.order.withBarrier());
		}
		if (plan instanceof PatternPlan) {
			return bestPattern((PatternPlan) plan, requested, row);
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			// A negative filter mask leaves the filter and its input unordered.
			if (filter.filterMask < 0) {
				return new NativeOrderedPlan(plan, NativeSlotOrder.NONE);
			}
			NativeOrderedPlan child = best(filter.arg, requested, row);
			return new NativeOrderedPlan(
					new FilterPlan(child.plan, filter.filter, filter.filterMask, filter.termKindFilter),
					child.order);
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			// A single copy that is not replay-safe stops any ordering through this extension.
			for (CopyBinding copy : extension.copies) {
				if (!copy.encounterOrderReplaySafe) {
					return new NativeOrderedPlan(plan, NativeSlotOrder.NONE);
				}
			}
			// Requested alias slots are translated to their source slots for the child, and the
			// child's order is translated back with withAliases.
			int[] childRequest = mapAliases(requested, extension.copies);
			NativeOrderedPlan child = best(extension.arg, childRequest, row);
			return new NativeOrderedPlan(
					new ExtensionPlan(child.plan, extension.copies),
					child.order.withAliases(extension.copies));
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			NativeOrderedPlan left = best(union.left, requested, row);
			NativeOrderedPlan right = best(union.right, requested, row);
			// A union is ordered only by merging both sides, so each side must order every
			// requested slot; the merged order lists the requested slots one per position and
			// fixes only what both sides fix.
			if (left.order.ordersAll(requested, left.plan.producedMask())
					&& right.order.ordersAll(requested, right.plan.producedMask())) {
				return new NativeOrderedPlan(
						new OrderedUnionPlan(left.plan, right.plan, requested),
						requestedOrder(requested,
								left.order.fixedMask & right.order.fixedMask));
			}
			return new NativeOrderedPlan(plan, NativeSlotOrder.NONE);
		}
		if (plan instanceof MultiJoinPlan) {
			return bestMultiJoin((MultiJoinPlan) plan, requested, row);
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			// A join with the singleton on one side is replaced by the other side's best plan.
			if (join.left == SingletonPlan.INSTANCE) {
				return best(join.right, requested, row);
			}
			if (join.right == SingletonPlan.INSTANCE) {
				return best(join.left, requested, row);
			}
			// Only the left input is reordered; the right keeps its shape, and the left's order is
			// marked with withBarrier.
			NativeOrderedPlan left = best(join.left, requested, row);
			return new NativeOrderedPlan(
					new JoinPlan(left.plan, join.right),
					left.order.withBarrier());
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan leftJoin = (LeftJoinPlan) plan;
			NativeOrderedPlan left = best(leftJoin.left, requested, row);
			return new NativeOrderedPlan(
					new LeftJoinPlan(
							left.plan,
							leftJoin.right,
							leftJoin.lexicalSharedSlots,
							leftJoin.lexicalHashKeys,
							leftJoin.lexicalProblemSlots),
					left.order.withBarrier());
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			NativeOrderedPlan left = best(minus.left, requested, row);
			// Minus keeps the left order without a barrier, since it only removes left rows.
			return new NativeOrderedPlan(new MinusPlan(left.plan, minus.right, minus.sharedMask), left.order);
		}
		return new NativeOrderedPlan(plan, NativeSlotOrder.NONE);
	}

	/**
	 * Orders a multi-join by reordering its first child, by promoting another leading pattern to
	 * the front, or by a merge-join proposal from LmdbNativeMergeJoin, scored by exact prefix
	 * length of requested.
	 */
	private static NativeOrderedPlan bestMultiJoin(MultiJoinPlan join, int[] requested, RowState row) {
		if (join.children.length == 0) {
			return new NativeOrderedPlan(join, NativeSlotOrder.NONE);
		}
		NativeOrderedPlan drivingChild = best(join.children[0], requested, row);
		SlotPlan[] children = join.children.clone();
		children[0] = drivingChild.plan;
		// A single child is the whole result, so its order needs no barrier.
		NativeSlotOrder drivingOrder = join.children.length > 1
				? drivingChild.order.withBarrier()
				: drivingChild.order;
		NativeOrderedPlan original = new NativeOrderedPlan(
				new MultiJoinPlan(children, join.filters),
				drivingOrder);
		NativeOrderedPlan best = original;
		int originalPrefix = drivingOrder.exactPrefixLength(requested, best.plan.producedMask());
		int bestPrefix = originalPrefix;
		// Only children inside the leading run of PatternPlan children are promotion candidates.
		int patternPrefix = 0;
		while (patternPrefix < join.children.length
				&& join.children[patternPrefix] instanceof PatternPlan) {
			patternPrefix++;
		}
		// Moving child index to the front keeps the others in their relative order, so the first
		// index+1 children are the same set as before and safeOrderedPromotion compares the same
		// patterns in two orders. Example: [A,B,C] with index 2 becomes [C,A,B], compared over
		// length 3.
		for (int index = 1; index < patternPrefix; index++) {
			NativeOrderedPlan driving = best(join.children[index], requested, row);
			SlotPlan[] promoted = new SlotPlan[join.children.length];
			promoted[0] = driving.plan;
			int target = 1;
			for (int child = 0; child < join.children.length; child++) {
				if (child != index) {
					promoted[target++] = join.children[child];
				}
			}
			NativeSlotOrder order = join.children.length > 1
					? driving.order.withBarrier()
					: driving.order;
			MultiJoinPlan promotedJoin = new MultiJoinPlan(promoted, join.filters);
			if (!safeOrderedPromotion(join, promotedJoin, index + 1, row)) {
				continue;
			}
			NativeOrderedPlan candidate = new NativeOrderedPlan(promotedJoin, order);
			int prefix = order.exactPrefixLength(requested, candidate.plan.producedMask());
			// A promotion wins with a longer exact prefix, or with an equal one when the promoted
			// prefix has direct estimates and a lower row estimate.
			if (prefix > bestPrefix
					|| (prefix == bestPrefix
							&& hasDirectPatternWork(
									promotedJoin.children,
									index + 1,
									row.boundMask(),
									row.source)
							&& betterEstimate(candidate, best, row))) {
				best = candidate;
				bestPrefix = prefix;
			}
		}
		NativeOrderedPlan merge = LmdbNativeMergeJoin.orderedProposal(join, requested, row);
		if (merge != null) {
			int mergePrefix = merge.order.exactPrefixLength(requested, merge.plan.producedMask());
			// A merge join is preferred on a longer prefix, and also on an equal one as long as it
			// orders at least one slot.
			if (mergePrefix > bestPrefix
					|| (mergePrefix > 0 && mergePrefix == bestPrefix)) {
				return merge;
			}
		}
		return best;
	}

	/**
	 * Accepts a promotion only when it crosses no planned filter depth, keeps the pattern prefix
	 * connected through shared slots, runs no filter later, and costs no more probe work over the
	 * reordered prefix.
	 */
	private static boolean safeOrderedPromotion(
			MultiJoinPlan original,
			MultiJoinPlan promoted,
			int promotedPrefixLength,
			RowState row) {
		long boundMask = row.boundMask();
		if (crossesPlannedFilterBoundary(original.filters, promotedPrefixLength - 1)
				|| !connectedPatternPrefix(promoted.children, promotedPrefixLength, boundMask)
				|| delaysFilter(original, promoted, boundMask)) {
			return false;
		}
		boolean originalDirect = hasDirectPatternWork(
				original.children,
				promotedPrefixLength,
				boundMask,
				row.source);
		boolean promotedDirect = hasDirectPatternWork(
				promoted.children,
				promotedPrefixLength,
				boundMask,
				row.source);
		// A promotion may not trade direct source estimates for generic ones.
		if (!promotedDirect && originalDirect) {
			return false;
		}
		// If the promoted prefix lacks direct estimates, the original lacks them too (checked
		// above), so both are costed with generic estimates through a null source.
		NativeLmdbQuerySource promotedCostSource = promotedDirect ? row.source : null;
		double promotedWork = cumulativePatternWork(
				promoted.children,
				promotedPrefixLength,
				boundMask,
				promotedCostSource);
		// When only the promoted prefix has direct estimates, the original is costed by its lower
		// bound, so the promotion must beat even the cheapest reading of the original.
		double originalWork = promotedDirect && !originalDirect
				? cumulativePatternWorkFloor(
						original.children,
						promotedPrefixLength,
						boundMask,
						row.source)
				: cumulativePatternWork(
						original.children,
						promotedPrefixLength,
						boundMask,
						promotedCostSource);
		// A saturated cost on either side rejects the promotion; equal work is accepted.
		return originalWork < Double.MAX_VALUE
				&& promotedWork < Double.MAX_VALUE
				&& promotedWork <= originalWork;
	}

	/**
	 * True when any filter with a non-negative planned depth sits shallower than the promoted
	 * child's original index. Example: a filter planned at depth 1 blocks promoting the child at
	 * index 2, but not the one at index 1.
	 */
	private static boolean crossesPlannedFilterBoundary(
			MaskedFilter[] filters,
			int promotedDepth) {
		for (MaskedFilter filter : filters) {
			if (filter.plannedDepth >= 0 && promotedDepth > filter.plannedDepth) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each child in the prefix must share a slot with what earlier children or the row bindings
	 * the prefix uses already bind; the first child is exempt only when the row binds none of the
	 * prefix's slots. Example: row binds slot 2, children produce {0,1} then {1,2}, so the first
	 * child misses slot 2 and the result is false.
	 */
	private static boolean connectedPatternPrefix(
			SlotPlan[] children,
			int prefixLength,
			long boundMask) {
		long available = 0;
		for (int index = 0; index < prefixLength; index++) {
			available |= children[index].producedMask();
		}
		long bound = boundMask & available;
		for (int index = 0; index < prefixLength; index++) {
			long produced = children[index].producedMask();
			if ((index > 0 || bound != 0) && (produced & bound) == 0) {
				return false;
			}
			bound |= produced;
		}
		return true;
	}

	/**
	 * True when any filter's derived depth is larger in the promoted join than in the original, so
	 * it would be evaluated later. Both joins carry the same filter array.
	 */
	private static boolean delaysFilter(
			MultiJoinPlan original,
			MultiJoinPlan promoted,
			long boundMask) {
		int[] originalDepths = original.derive(boundMask).filterDepth;
		int[] promotedDepths = promoted.derive(boundMask).filterDepth;
		for (int index = 0; index < originalDepths.length; index++) {
			if (promotedDepths[index] > originalDepths[index]) {
				return true;
			}
		}
		return false;
	}

	/** Estimates the total probe work of a pattern prefix under one initial binding mask. */
	static double cumulativePatternWork(SlotPlan[] children, int prefixLength, long boundMask) {
		return cumulativePatternWork(children, prefixLength, boundMask, null);
	}

	/**
	 * Estimates the total probe work of a pattern prefix, using source-specific estimates when a source is given. Each
	 * probe costs one seek (`1`) plus its expected output rows; the result saturates at {@link Double#MAX_VALUE}.
	 */
	static double cumulativePatternWork(
			SlotPlan[] children,
			int prefixLength,
			long boundMask,
			NativeLmdbQuerySource source) {
		// inputRows is the expected number of rows entering the current pattern, and each pays one
		// seek plus the pattern's rows. Example: estimates 10 then 3 give 1*(1+10) + 10*(1+3) =
		// 51.
		double inputRows = 1d;
		double work = 0;
		long bound = boundMask;
		for (int index = 0; index < prefixLength; index++) {
			// A non-pattern child cannot be costed, which rejects any comparison using this
			// prefix.
			if (!(children[index] instanceof PatternPlan)) {
				return Double.MAX_VALUE;
			}
			PatternPlan pattern = (PatternPlan) children[index];
			double probeRows = pattern.estimateForBoundMask(bound, source);
			if (!Double.isFinite(probeRows) || probeRows < 0) {
				return Double.MAX_VALUE;
			}
			work = saturatedAdd(work, saturatedMultiply(
					inputRows,
					saturatedAdd(1d, probeRows)));
			inputRows = saturatedMultiply(inputRows, probeRows);
			if (work == Double.MAX_VALUE || inputRows == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}
			// Each pattern's slots count as bound for the estimates of the patterns after it.
			bound |= pattern.producedMask();
		}
		return work;
	}

	/**
	 * A lower bound on the probe work of a pattern prefix. It charges one seek for every probe, but counts no result
	 * rows for a pattern that has no direct estimate for its bound mask.
	 */
	private static double cumulativePatternWorkFloor(
			SlotPlan[] children,
			int prefixLength,
			long boundMask,
			NativeLmdbQuerySource source) {
		double inputRows = 1d;
		double work = 0;
		long bound = boundMask;
		for (int index = 0; index < prefixLength; index++) {
			if (!(children[index] instanceof PatternPlan)) {
				return Double.MAX_VALUE;
			}
			PatternPlan pattern = (PatternPlan) children[index];
			// Without a direct estimate the pattern adds only its seek and zero rows; inputRows
			// then becomes 0, so every later probe adds nothing. Example: direct 5, then no
			// estimate, then anything gives 1*6 + 5*1 + 0 = 11.
			double rows = 0;
			if (pattern.hasDirectEstimateForBoundMask(bound, source)) {
				rows = pattern.estimateForBoundMask(bound, source);
				if (!Double.isFinite(rows) || rows < 0) {
					return Double.MAX_VALUE;
				}
			}
			work = saturatedAdd(work, saturatedMultiply(inputRows, saturatedAdd(1d, rows)));
			inputRows = saturatedMultiply(inputRows, rows);
			if (work == Double.MAX_VALUE) {
				return Double.MAX_VALUE;
			}
			bound |= pattern.producedMask();
		}
		return work;
	}

	/**
	 * True only when every child in the prefix is a pattern with a direct source estimate under
	 * the bindings accumulated so far.
	 */
	private static boolean hasDirectPatternWork(
			SlotPlan[] children,
			int prefixLength,
			long boundMask,
			NativeLmdbQuerySource source) {
		long bound = boundMask;
		for (int index = 0; index < prefixLength; index++) {
			if (!(children[index] instanceof PatternPlan)) {
				return false;
			}
			PatternPlan pattern = (PatternPlan) children[index];
			if (!pattern.hasDirectEstimateForBoundMask(bound, source)) {
				return false;
			}
			bound |= pattern.producedMask();
		}
		return true;
	}

	/**
	 * Clamps at Double.MAX_VALUE instead of reaching infinity; every caller passes non-negative
	 * operands.
	 */
	private static double saturatedAdd(double op1, double op2) {
		return op1 > Double.MAX_VALUE - op2 ? Double.MAX_VALUE : op1 + op2;
	}

	/**
	 * A zero operand yields 0 directly, so the guard below never divides by zero.
	 */
	private static double saturatedMultiply(double op1, double op2) {
		if (op1 == 0 || op2 == 0) {
			return 0;
		}
		return op1 > Double.MAX_VALUE / op2 ? Double.MAX_VALUE : op1 * op2;
	}

	/**
	 * Starting from the pattern's current order, tries for each requested slot the pattern holds
	 * an index order led by that slot's quad position, each position once.
	 */
	private static NativeOrderedPlan bestPattern(PatternPlan plan, int[] requested, RowState row) {
		NativeOrderedPlan best = plan.statementOrder == null
				? new NativeOrderedPlan(plan, NativeSlotOrder.NONE)
				: orderedPattern(plan, plan.statementOrder, row);
		int bestPrefix = best.order.exactPrefixLength(requested, best.plan.producedMask());
		long seen = 0;
		for (int slot : requested) {
			int field = plan.quadPositionOfSlot(slot);
			if (field < 0 || (seen & (1L << field)) != 0) {
				continue;
			}
			seen |= 1L << field;
			StatementOrder order = statementOrder(field);
			NativeOrderedPlan candidate = orderedPattern(plan, order, row);
			int prefix = candidate.order.exactPrefixLength(requested, candidate.plan.producedMask());
			// An explicit order also replaces an unordered pattern on a tie, provided it orders at
			// least one requested slot.
			if (prefix > bestPrefix
					|| (prefix > 0 && prefix == bestPrefix && ((PatternPlan) best.plan).statementOrder == null)) {
				best = candidate;
				bestPrefix = prefix;
			}
		}
		return best;
	}

	/**
	 * Resolves the index the source would use for this pattern under the row's current values,
	 * with or without an explicit order, and derives the slot order from that index's name. An
	 * empty index name gives NONE with the pattern unchanged.
	 */
	private static NativeOrderedPlan orderedPattern(
			PatternPlan pattern,
			StatementOrder explicitOrder,
			RowState row) {
		long subj = pattern.s.lookup(row.slots);
		long pred = pattern.p.lookup(row.slots);
		long obj = pattern.o.lookup(row.slots);
		long context = pattern.c.lookup(row.slots);
		String index = explicitOrder == null
				? row.source.indexName(subj, pred, obj, context)
				: row.source.indexName(explicitOrder, subj, pred, obj, context);
		if (index.isEmpty()) {
			return new NativeOrderedPlan(pattern, NativeSlotOrder.NONE);
		}
		PatternPlan ordered = pattern.withOrder(explicitOrder, index);
		if (explicitOrder == null && pattern.contexts.isFixed() && pattern.contexts.ids.length > 1) {
			// Without an explicit order, a disjunction of several fixed contexts yields no usable slot order.
			return new NativeOrderedPlan(ordered, NativeSlotOrder.NONE);
		}
		return new NativeOrderedPlan(ordered, patternOrder(ordered, row));
	}

	/**
	 * Turns index component letters into slot positions: terms bound in the row, or a single fixed
	 * context, join the fixed mask; each other slot takes the next position once. Example: "pos"
	 * with p bound, o in slot 3 and s in slot 5 gives positions [{3},{5}] and p's slot fixed.
	 */
	private static NativeSlotOrder patternOrder(PatternPlan plan, RowState row) {
		String components = orderComponentsOf(plan.indexName);
		// Only one to four letters are usable; an unrecognised name gives no order.
		if (components.isEmpty() || components.length() > 4) {
			return NativeSlotOrder.NONE;
		}
		long fixed = row.boundMask();
		ArrayList<Long> keys = new ArrayList<>(4);
		int seen = 0;
		for (int index = 0; index < components.length(); index++) {
			int field = field(components.charAt(index));
			// An unknown letter or a repeated quad position makes the order unusable.
			if (field < 0 || (seen & (1 << field)) != 0) {
				return NativeSlotOrder.NONE;
			}
			seen |= 1 << field;
			Term term = term(plan, field);
			long mask = term.slot < 0 ? 0 : 1L << term.slot;
			boolean fixedContext = field == 3
					&& plan.contexts.isFixed()
					&& plan.contexts.ids.length == 1;
			if (term.lookup(row.slots) != -1 || fixedContext) {
				fixed |= mask;
			} else if (mask != 0 && !keys.contains(mask)) {
				keys.add(mask);
			} else if (mask == 0) {
				// An unbound term without a slot still occupies a position in the index order.
				keys.add(0L);
			}
		}
		long[] positions = new long[keys.size()];
		for (int index = 0; index < positions.length; index++) {
			positions[index] = keys.get(index);
		}
		return new NativeSlotOrder(positions, fixed);
	}

	/**
	 * Known prefixes are stripped; a bare name counts only at exactly four letters, anything else
	 * yields an empty string and so no order.
	 */
	private static String orderComponentsOf(String indexName) {
		if (indexName.startsWith("direct-")) {
			return indexName.substring("direct-".length());
		}
		if (indexName.startsWith("arbitrated-")) {
			return indexName.substring("arbitrated-".length());
		}
		if (indexName.startsWith("merged-")) {
			return indexName.substring("merged-".length());
		}
		return indexName.length() == 4 ? indexName : "";
	}

	/**
	 * Each requested slot becomes its own position in request order; used for the merged union
	 * order.
	 */
	private static NativeSlotOrder requestedOrder(int[] requested, long fixedMask) {
		long[] positions = new long[requested.length];
		for (int index = 0; index < requested.length; index++) {
			positions[index] = 1L << requested[index];
		}
		return new NativeSlotOrder(positions, fixedMask);
	}

	/**
	 * Maps quad positions 0 to 3 (s, p, o, c) to the StatementOrder led by that position.
	 */
	private static StatementOrder statementOrder(int field) {
		switch (field) {
		case 0:
			return StatementOrder.S;
		case 1:
			return StatementOrder.P;
		case 2:
			return StatementOrder.O;
		case 3:
			return StatementOrder.C;
		default:
			throw new IllegalArgumentException("Unknown quad field: " + field);
		}
	}

	/**
	 * Letter mapping for index names; -1 marks a letter that is not a quad field.
	 */
	private static int field(char component) {
		switch (component) {
		case 's':
			return 0;
		case 'p':
			return 1;
		case 'o':
			return 2;
		case 'c':
			return 3;
		default:
			return -1;
		}
	}

	private static Term term(PatternPlan plan, int field) {
		switch (field) {
		case 0:
			return plan.s;
		case 1:
			return plan.p;
		case 2:
			return plan.o;
		case 3:
			return plan.c;
		default:
			throw new IllegalArgumentException("Unknown quad field: " + field);
		}
	}

	/**
	 * Only a strictly lower estimate counts, so ties keep the current plan.
	 */
	private static boolean betterEstimate(NativeOrderedPlan candidate, NativeOrderedPlan current, RowState row) {
		return candidate.plan.estimate(row) < current.plan.estimate(row);
	}

	/**
	 * Appends slot unless already present. Example: [2,5] with 5 stays [2,5]; with 7 becomes
	 * [2,5,7].
	 */
	private static int[] appendUnique(int[] keys, int slot) {
		boolean present = (NativeSlotOrder.mask(keys) & (1L << slot)) != 0;
		int[] result = new int[keys.length + (present ? 0 : 1)];
		int count = 0;
		for (int key : keys) {
			result[count++] = key;
		}
		if (!present) {
			result[count++] = slot;
		}
		return result;
	}

	/**
	 * Replaces a slot that is some copy's target with that copy's non-negative source slot, first
	 * match winning, then removes duplicates. Example: a copy from slot 1 to slot 4 turns [4,1]
	 * into [1].
	 */
	private static int[] mapAliases(int[] requested, CopyBinding[] copies) {
		int[] mapped = Arrays.copyOf(requested, requested.length);
		for (int index = 0; index < mapped.length; index++) {
			for (CopyBinding copy : copies) {
				if (copy.targetSlot == mapped[index] && copy.sourceSlot >= 0) {
					mapped[index] = copy.sourceSlot;
					break;
				}
			}
		}
		return unique(mapped);
	}

	/**
	 * Keeps keys outside the prefix and the fixed mask, first occurrence only, in their original
	 * order.
	 */
	private static int[] without(int[] keys, int[] prefix, long fixedMask) {
		long exclude = NativeSlotOrder.mask(prefix) | fixedMask;
		int[] result = new int[keys.length];
		int size = 0;
		long seen = 0;
		for (int key : keys) {
			long mask = 1L << key;
			if ((exclude & mask) == 0 && (seen & mask) == 0) {
				result[size++] = key;
				seen |= mask;
			}
		}
		return Arrays.copyOf(result, size);
	}

	/**
	 * Removes repeats keeping first occurrences; slots are used as bit positions of a long, so
	 * they are taken to be below 64.
	 */
	private static int[] unique(int[] keys) {
		int[] result = new int[keys.length];
		int size = 0;
		long seen = 0;
		for (int key : keys) {
			long mask = 1L << key;
			if ((seen & mask) == 0) {
				result[size++] = key;
				seen |= mask;
			}
		}
		return Arrays.copyOf(result, size);
	}

	/**
	 * Up to four values give all n! orders (at most 24), keeping the search bounded; more values
	 * give just the given order. An empty input gives one empty permutation.
	 */
	private static List<int[]> permutations(int[] values) {
		if (values.length > 4) {
			return List.of(values);
		}
		ArrayList<int[]> result = new ArrayList<>();
		permute(Arrays.copyOf(values, values.length), 0, result);
		return result;
	}

	/**
	 * Swap-based backtracking: places each value at first in turn, recurses, then swaps back so
	 * values is restored for the next iteration; each leaf stores a copy.
	 */
	private static void permute(int[] values, int first, ArrayList<int[]> result) {
		if (first == values.length) {
			result.add(Arrays.copyOf(values, values.length));
			return;
		}
		for (int index = first; index < values.length; index++) {
			int value = values[first];
			values[first] = values[index];
			values[index] = value;
			permute(values, first + 1, result);
			value = values[first];
			values[first] = values[index];
			values[index] = value;
		}
	}
}
