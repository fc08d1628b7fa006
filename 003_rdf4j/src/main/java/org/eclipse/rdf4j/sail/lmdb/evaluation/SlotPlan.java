/*
 * Defines the slot-plan tree, in which each node opens a cursor over a shared RowState and
 * reports, as a bitmask, the slots it may fill. The static factories (join, leftJoin, union,
 * filter, minus, values, extension) build nodes and fold away the shared empty and singleton
 * plans. The join factory also flattens joins into multi-way joins that carry masked filters.
 * Static analyses (assuredMask, encounterOrderReplaySafe, discardable, requiresPhysicalCells,
 * changesFilterFrame) walk the tree with instanceof checks. The factories call those analyses to
 * decide whether a filter can be pushed into a join, or whether flattening would change the slots
 * a filter sees. The default methods give fallbacks: no batch or factor cursor, and unknown
 * estimates.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Slot-array physical-plan tree. Each node declares the binding slots it may populate
 * ({@link #producedMask()}) and exposes {@link #open(RowState)} returning a {@link RowCursor}.
 */
@Experimental
interface SlotPlan {

	/**
	 * Open a new cursor against {@code row}.
	 */
	RowCursor open(RowState row) throws IOException;

	/**
	 * Whether this plan needs a lossless physical carrier when opaque values are exported.
	 */
	static boolean requiresPhysicalCells(SlotPlan plan) {
		// Alias and memo wrappers answer for the plan they wrap, single-input nodes recurse into
		// their input, and binary nodes answer true when either side does.
		if (plan instanceof NativeAliasJoinPlan alias) {
			return requiresPhysicalCells(alias.original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return requiresPhysicalCells(memo.original);
		}
		// A logical result transfer ends the walk with false, whatever its input would need.
		if (plan instanceof NativeLogicalResultTransferPlan) {
			return false;
		}
		if (plan instanceof NativeSubqueryPlan subquery) {
			return subquery.requiresPhysicalResults();
		}
		if (plan instanceof NativeKeyedSubqueryJoinPlan keyed) {
			return requiresPhysicalCells(keyed.probe) || keyed.subPlan.requiresPhysicalResults();
		}
		if (plan instanceof FilterPlan filter) {
			return requiresPhysicalCells(filter.arg);
		}
		if (plan instanceof ExtensionPlan extension) {
			return requiresPhysicalCells(extension.arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return requiresPhysicalCells(entry.arg);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return requiresPhysicalCells(distinct.arg);
		}
		// If no child needs physical cells, control falls past the remaining checks to the final
		// false.
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (requiresPhysicalCells(child)) {
					return true;
				}
			}
		}
		if (plan instanceof JoinPlan join) {
			return requiresPhysicalCells(join.left) || requiresPhysicalCells(join.right);
		}
		if (plan instanceof LeftJoinPlan join) {
			return requiresPhysicalCells(join.left) || requiresPhysicalCells(join.right);
		}
		if (plan instanceof UnionPlan union) {
			return requiresPhysicalCells(union.left) || requiresPhysicalCells(union.right);
		}
		if (plan instanceof OrderedUnionPlan union) {
			return requiresPhysicalCells(union.left) || requiresPhysicalCells(union.right);
		}
		if (plan instanceof MinusPlan minus) {
			return requiresPhysicalCells(minus.left) || requiresPhysicalCells(minus.right);
		}
		if (plan instanceof LateralPlan lateral) {
			return requiresPhysicalCells(lateral.left) || requiresPhysicalCells(lateral.right);
		}
		if (plan instanceof DrainGuardPlan guard) {
			return requiresPhysicalCells(guard.delegate) || requiresPhysicalCells(guard.drained);
		}
		// Any plan type not listed, including leaf scans such as PatternPlan, needs no physical
		// carrier.
		return false;
	}

	/** Optional chunk-native execution path; {@code null} when this plan has none. */
	default BatchCursor openBatch(RowState row, int capacity) throws IOException {
		// Every plan that does not override this has no batch path.
		return null;
	}

	/** Open a cursor over the projection of {@code outputSlots}. */
	default FactorizedRowCursor openProjected(RowState row, int[] outputSlots) throws IOException {
		return LmdbNativeFactorRows.openProjected(this, row, outputSlots);
	}

	/**
	 * Open a factor cursor, or {@code null} when this plan has no factor cursor.
	 */
	default LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return null;
	}

	/**
	 * Open factors for a consumer with the given scalar demand mask.
	 */
	default LmdbNativeFactorCursor openFactors(RowState row, long scalarDemand) throws IOException {
		// The default ignores scalarDemand, so this returns whatever the one-argument overload
		// returns, which is null unless that overload is overridden.
		return openFactors(row);
	}

	/**
	 * Open vector projections of the given slot groups.
	 */
	default NativeFactorProjections openProjections(RowState row, int[][] outputSlots,
			boolean[] exactWeights) throws IOException {
		return LmdbNativeFactorProjections.open(this, row, outputSlots, exactWeights);
	}

	/** Bitmask of absolute slots this subtree may populate. */
	long producedMask();

	/** Rough row estimate; infinity is unknown. */
	default double estimate(RowState row) {
		// Unknown is positive infinity here, while estimateRows below uses NaN; callers must
		// handle both conventions.
		return Double.POSITIVE_INFINITY;
	}

	/** Estimate remaining logical work under the bound parent slots. */
	default LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.UNKNOWN;
	}

	/**
	 * Estimate final rows under the bound parent slots.
	 *
	 * @return a row estimate, or {@link Double#NaN} when no estimate is available.
	 */
	default double estimateRows(RowState row, long boundMask) {
		return Double.NaN;
	}

	static SlotPlan empty() {
		// A shared instance: join, leftJoin, union, filter, minus and extension recognise it by
		// identity (==), so a separately built empty plan would not be folded.
		return EmptyPlan.INSTANCE;
	}

	static SlotPlan singleton() {
		// Also shared and compared by identity; join treats it as the identity operand.
		return SingletonPlan.INSTANCE;
	}

	/** {@code left × right}; collapses to the other side when one is {@link #singleton()} or {@link #empty()}. */
	static SlotPlan join(SlotPlan left, SlotPlan right) {
		// An empty side makes the whole product empty. A singleton side adds no slots and no rows,
		// so join(singleton(), P) returns P itself.
		if (left == EmptyPlan.INSTANCE || right == EmptyPlan.INSTANCE) {
			return EmptyPlan.INSTANCE;
		}
		if (left == SingletonPlan.INSTANCE) {
			return right;
		}
		if (right == SingletonPlan.INSTANCE) {
			return left;
		}
		// The left side is checked against the right side's writes with completeReadsOnly set to
		// flattenable. The right side is always checked with it set to true, so there only
		// unplaced filters and complete-read filters can force a binary join.
		boolean flattenable = canFlatten(left) && canFlatten(right);
		if (changesFilterFrame(left, right.producedMask(), flattenable)
				|| changesFilterFrame(right, left.producedMask(), true)) {
			// A binary JoinPlan keeps each side's filters evaluated over that side alone, before
			// the sibling writes its slots.
			return new JoinPlan(left, right);
		}
		if (flattenable) {
			// Children are gathered left then right, and each inner filter's depth is shifted to
			// index into the combined children array.
			ArrayList<SlotPlan> children = new ArrayList<>();
			ArrayList<MaskedFilter> filters = new ArrayList<>();
			collectFlattenable(left, children, filters);
			collectFlattenable(right, children, filters);
			return new MultiJoinPlan(children.toArray(SlotPlan[]::new), filters.toArray(MaskedFilter[]::new));
		}
		// Reached when neither side forces a binary join but at least one side cannot be
		// flattened, for example a LeftJoinPlan operand.
		return NativeAliasJoinPlan.create(left, right);
	}

	/** Slots guaranteed by every row of {@code plan}, not merely possible in some rows. */
	static long assuredMask(SlotPlan plan) {
		// Alias, memo and packed-leaf wrappers defer to the plan they wrap. Pattern and
		// tuple-function scans assure every slot they produce.
		if (plan instanceof NativeAliasJoinPlan alias) {
			return assuredMask(alias.original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return assuredMask(memo.original);
		}
		if (plan instanceof NativeGraphPlan graph) {
			return graph.assuredMask();
		}
		if (plan instanceof NativeKeyedSubqueryJoinPlan keyed) {
			return keyed.assuredMask();
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf leaf) {
			return assuredMask(leaf.template);
		}
		if (plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof TupleFunctionPlan) {
			return plan.producedMask();
		}
		if (plan instanceof ValuesPlan) {
			// A VALUES block assures its slots only when every row binds all of them; otherwise it
			// assures none.
			return ((ValuesPlan) plan).bindsAllSlotsEveryRow ? plan.producedMask() : 0L;
		}
		if (plan instanceof FilterPlan) {
			return assuredMask(((FilterPlan) plan).arg);
		}
		if (plan instanceof DrainGuardPlan guard) {
			return assuredMask(guard.delegate);
		}
		if (plan instanceof ExtensionPlan extension) {
			return assuredMask(extension.arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			// Adds the slots this node restores to those its input assures.
			return assuredMask(entry.arg) | entry.restoredMask;
		}
		if (plan instanceof JoinPlan join) {
			// Joins assure the union of what both sides assure, because every output row combines
			// a row from each side.
			return assuredMask(join.left) | assuredMask(join.right);
		}
		if (plan instanceof MultiJoinPlan) {
			long result = 0L;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				result |= assuredMask(child);
			}
			return result;
		}
		if (plan instanceof LateralPlan lateral) {
			return assuredMask(lateral.left) | assuredMask(lateral.right);
		}
		if (plan instanceof LeftJoinPlan) {
			// An optional right side may be unmatched, so only the left side's slots are assured.
			return assuredMask(((LeftJoinPlan) plan).left);
		}
		if (plan instanceof UnionPlan) {
			// A row comes from one branch only, so only slots both branches assure count. Example:
			// left 0b011 and right 0b110 give 0b010.
			return assuredMask(((UnionPlan) plan).left) & assuredMask(((UnionPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return assuredMask(((MinusPlan) plan).left);
		}
		// Unlisted plan types assure nothing, which is the conservative answer for every caller
		// here.
		return 0L;
	}

	/** Whether {@code plan} can be replayed in the same encounter order. */
	static boolean encounterOrderReplaySafe(SlotPlan plan) {
		if (plan instanceof NativeAliasJoinPlan alias) {
			return encounterOrderReplaySafe(alias.original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan memo) {
			return encounterOrderReplaySafe(memo.original);
		}
		if (plan instanceof NativeSubqueryPlan subquery) {
			// Subqueries and graph plans answer by whether they are worker-bindable.
			return subquery.workerBindable();
		}
		if (plan instanceof NativeKeyedSubqueryJoinPlan keyed) {
			return keyed.subPlan.workerBindable() && encounterOrderReplaySafe(keyed.probe);
		}
		if (plan instanceof NativeGraphPlan graph) {
			return graph.workerBindable();
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf leaf) {
			return encounterOrderReplaySafe(leaf.template);
		}
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan
				|| plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof ValuesPlan || plan instanceof PathPlan) {
			// Plain leaf sources always count as replay-safe.
			return true;
		}
		if (plan instanceof FilterPlan filter) {
			// A placed filter (mask at least zero) passes. An unplaced one must report replay
			// safety for its placement, and its input must be replay-safe too.
			return (filter.filterMask >= 0L
					|| filter.filter.capabilities().atPlacement(filter.filterMask).replaySafe())
					&& encounterOrderReplaySafe(filter.arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan entry) {
			return encounterOrderReplaySafe(entry.arg);
		}
		if (plan instanceof ExtensionPlan extension) {
			if (!encounterOrderReplaySafe(extension.arg)) {
				return false;
			}
			// Every copy must be replay-safe on its own, in addition to the extension's input.
			for (CopyBinding copy : extension.copies) {
				if (!copy.encounterOrderReplaySafe) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof JoinPlan join) {
			return encounterOrderReplaySafe(join.left) && encounterOrderReplaySafe(join.right);
		}
		if (plan instanceof MultiJoinPlan multiJoin) {
			for (SlotPlan child : multiJoin.children) {
				if (!encounterOrderReplaySafe(child)) {
					return false;
				}
			}
			for (MaskedFilter filter : multiJoin.filters) {
				// Only unplaced filters in a multi-join need their own replay check, matching the
				// FilterPlan rule above.
				if (filter.mask < 0L
						&& !filter.filter.capabilities().atPlacement(filter.mask).replaySafe()) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof LeftJoinPlan leftJoin) {
			// A left join that carries lexical shared or problem slots is replay-safe only if the
			// worker binder can bind it.
			if ((leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null)
					&& !NativeWorkerPlanBinder.canBind(plan)) {
				return false;
			}
			return encounterOrderReplaySafe(leftJoin.left) && encounterOrderReplaySafe(leftJoin.right);
		}
		if (plan instanceof UnionPlan union) {
			return encounterOrderReplaySafe(union.left) && encounterOrderReplaySafe(union.right);
		}
		if (plan instanceof OrderedUnionPlan union) {
			return encounterOrderReplaySafe(union.left) && encounterOrderReplaySafe(union.right);
		}
		if (plan instanceof MinusPlan minus) {
			return encounterOrderReplaySafe(minus.left) && encounterOrderReplaySafe(minus.right);
		}
		if (plan instanceof LateralPlan lateral) {
			return encounterOrderReplaySafe(lateral.left) && encounterOrderReplaySafe(lateral.right);
		}
		if (plan instanceof RowDistinctPlan distinct) {
			return encounterOrderReplaySafe(distinct.arg);
		}
		if (plan instanceof DrainGuardPlan guard) {
			// A guard triggered on an empty input is never treated as replay-safe. Other triggers
			// need both the delegate and the drained plan to be replay-safe.
			return guard.trigger != DrainGuardPlan.Trigger.ON_EMPTY
					&& encounterOrderReplaySafe(guard.delegate)
					&& encounterOrderReplaySafe(guard.drained);
		}
		// Unknown plan types are reported as not replay-safe.
		return false;
	}

	static boolean canFlatten(SlotPlan plan) {
		// A filter flattens only when it is placed and its input flattens as well. Unplaced
		// filters block flattening.
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return filter.filterMask >= 0L && canFlatten(filter.arg);
		}
		return plan instanceof PatternPlan
				|| plan instanceof MultiJoinPlan
				|| (plan instanceof ValuesPlan && ((ValuesPlan) plan).bindsAllSlotsEveryRow)
				|| plan instanceof MultiValuePatternPlan;
	}

	/** Whether sibling slot writes may change the frame seen by a filter inside {@code plan}. */
	static boolean changesFilterFrame(SlotPlan plan, long writes) {
		// Counts every placed filter, not only the ones that require complete reads.
		return changesFilterFrame(plan, writes, false);
	}

	private static boolean changesFilterFrame(SlotPlan plan, long writes, boolean completeReadsOnly) {
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			// Slots assured by the filter's input are already fixed when the filter runs, so
			// sibling writes to them cannot change its frame.
			return changesFilterFrame(filter.filter, filter.filterMask, assuredMask(filter.arg),
					writes, completeReadsOnly)
					|| changesFilterFrame(filter.arg, writes, completeReadsOnly);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) plan;
			for (MaskedFilter filter : join.filters) {
				long assuredAtFilter;
				// Without a planned depth, the assured slots are the join's assured slots limited
				// to the filter's mask. Otherwise they are the union over children 0 through
				// plannedDepth. Example: depth 1 with children assuring 0b001, 0b010 and 0b100
				// gives 0b011.
				if (filter.plannedDepth < 0) {
					assuredAtFilter = assuredMask(join) & filter.mask;
				} else {
					assuredAtFilter = 0L;
					for (int i = 0; i <= filter.plannedDepth && i < join.children.length; i++) {
						assuredAtFilter |= assuredMask(join.children[i]);
					}
				}
				if (changesFilterFrame(filter.filter, filter.mask, assuredAtFilter, writes, completeReadsOnly)) {
					return true;
				}
			}
			for (SlotPlan child : join.children) {
				if (changesFilterFrame(child, writes, completeReadsOnly)) {
					return true;
				}
			}
		}
		// The multi-join branch does not return on its own, so after its loops it falls through to
		// the false at the end.
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return changesFilterFrame(union.left, writes, completeReadsOnly)
					|| changesFilterFrame(union.right, writes, completeReadsOnly);
		}
		// Other node types, including JoinPlan and LeftJoinPlan, are not searched for filters.
		return false;
	}

	private static boolean changesFilterFrame(NativeBooleanFilter filter, long filterMask, long assuredBeforeFilter,
			long writes) {
		return changesFilterFrame(filter, filterMask, assuredBeforeFilter, writes, false);
	}

	private static boolean changesFilterFrame(NativeBooleanFilter filter, long filterMask, long assuredBeforeFilter,
			long writes, boolean completeReadsOnly) {
		// An unplaced filter is always treated as affected.
		if (filterMask < 0L) {
			return true;
		}
		// With no sibling writes there is nothing that could change the frame.
		if (writes == 0L) {
			return false;
		}
		NativePredicateCapabilities capabilities = filter.capabilities();
		// With completeReadsOnly set, placed filters that do not require complete reads are
		// ignored.
		if (completeReadsOnly && !capabilities.requiresCompleteReads()) {
			return false;
		}
		long reads = capabilities.correlationReads();
		if (reads >= 0L) {
			// Only slots the filter reads that were not already assured and that the sibling
			// writes matter. Example: reads 0b101, assured 0b001 and writes 0b100 give 0b100, so
			// the frame changes.
			return (reads & ~assuredBeforeFilter & writes) != 0L;
		}
		// Reads are unknown: a complete-read filter is always affected, otherwise check the
		// unassured placement slots that the sibling writes.
		return capabilities.requiresCompleteReads()
				|| (filterMask & ~assuredBeforeFilter & writes) != 0L;
	}

	/** Whether the rows of this plan may be discarded; {@code false} when unknown. */
	static boolean discardable(SlotPlan plan) {
		// Plain leaf sources are discardable. Composite plans are discardable only when all their
		// inputs are.
		if (plan instanceof EmptyPlan || plan instanceof SingletonPlan
				|| plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof ValuesPlan || plan instanceof PathPlan) {
			return true;
		}
		if (plan instanceof GenericEvalPlan) {
			// A generic evaluation is discardable only if its descriptor has facts that say so;
			// missing facts mean false.
			NativeTupleFacts facts = ((GenericEvalPlan) plan).descriptor.facts();
			return facts != null && facts.discardable();
		}
		if (plan instanceof NativeAliasJoinPlan alias) {
			return discardable(alias.original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return discardable(((NativeAliasJoinMemoPlan) plan).original);
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return discardable(join.left) && discardable(join.right);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) plan;
			// A multi-join that carries any filters is never reported as discardable.
			if (join.filters.length != 0) {
				return false;
			}
			for (SlotPlan child : join.children) {
				if (!discardable(child)) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return discardable(union.left) && discardable(union.right);
		}
		if (plan instanceof OrderedUnionPlan) {
			OrderedUnionPlan union = (OrderedUnionPlan) plan;
			return discardable(union.left) && discardable(union.right);
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan join = (LeftJoinPlan) plan;
			return discardable(join.left) && discardable(join.right);
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			return discardable(minus.left) && discardable(minus.right);
		}
		if (plan instanceof RowDistinctPlan) {
			return discardable(((RowDistinctPlan) plan).arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			return discardable(((EntryBindingCompatibilityPlan) plan).arg);
		}
		return false;
	}

	static void collectFlattenable(SlotPlan plan, ArrayList<SlotPlan> children,
			ArrayList<MaskedFilter> filters) {
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			// depthOffset is the number of children collected before this multi-join, passed to
			// each of its filters so their depths can refer to the merged array.
			int depthOffset = children.size();
			children.addAll(Arrays.asList(multiJoin.children));
			for (MaskedFilter filter : multiJoin.filters) {
				filters.add(filter.withDepthOffset(depthOffset));
			}
		} else if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			collectFlattenable(filter.arg, children, filters);
			// The filter is recorded after its input's children are collected, at the depth of the
			// last child so far. Example: if two children precede it and its input adds one, its
			// depth is 2.
			filters.add(MultiJoinPlan.compiledFilter(filter.filter, filter.filterMask, children.size() - 1));
		} else {
			children.add(plan);
		}
	}

	/** {@code left OPTIONAL right}. */
	static SlotPlan leftJoin(SlotPlan left, SlotPlan right) {
		// An empty left side has no rows to extend. An empty optional side leaves every left row
		// unmatched, so the left plan alone gives the same rows.
		if (left == EmptyPlan.INSTANCE) {
			return EmptyPlan.INSTANCE;
		}
		if (right == EmptyPlan.INSTANCE) {
			return left;
		}
		return new LeftJoinPlan(left, right);
	}

	/** {@code OPTIONAL} joined on the given shared slots. */
	static SlotPlan lexicalLeftJoin(SlotPlan left, SlotPlan right, int[] sharedSlots, boolean hashKeys) {
		if (left == EmptyPlan.INSTANCE) {
			return EmptyPlan.INSTANCE;
		}
		if (right == EmptyPlan.INSTANCE) {
			return left;
		}
		return new LeftJoinPlan(left, right, sharedSlots, hashKeys);
	}

	/**
	 * {@code OPTIONAL} that carries the given problem slots; the right side is kept even when empty.
	 */
	static SlotPlan lexicalFrameLeftJoin(SlotPlan left, SlotPlan right, int[] problemSlots) {
		// Unlike leftJoin, an empty right side is not folded away here, so the problem slots are
		// still carried.
		if (left == EmptyPlan.INSTANCE) {
			return EmptyPlan.INSTANCE;
		}
		return new LeftJoinPlan(left, right, null, false, problemSlots);
	}

	/** {@code left UNION right}. */
	static SlotPlan union(SlotPlan left, SlotPlan right) {
		// An empty branch contributes no rows, so the other branch is returned unchanged.
		if (left == EmptyPlan.INSTANCE) {
			return right;
		}
		if (right == EmptyPlan.INSTANCE) {
			return left;
		}
		return new UnionPlan(left, right);
	}

	/**
	 * Wrap {@code arg} with a compiled {@link NativeBooleanFilter} without a placement mask.
	 */
	static SlotPlan filter(SlotPlan arg, NativeBooleanFilter filter) {
		// A mask of -1 marks the filter as unplaced, which blocks every push-down below.
		return filter(arg, filter, -1L);
	}

	/** Apply a filter placed at {@code filterMask}; a negative mask means unplaced. */
	static SlotPlan filter(SlotPlan arg, NativeBooleanFilter filter, long filterMask) {
		return filter(arg, filter, filterMask, null);
	}

	/** Apply a filter placed at {@code filterMask}, pushing it into a join where that is safe. */
	static SlotPlan filter(SlotPlan arg, NativeBooleanFilter filter, long filterMask,
			LmdbNativeTermKindFilter termKindFilter) {
		if (arg == EmptyPlan.INSTANCE) {
			return arg;
		}
		// A placed filter joins a multi-join's filter list when the join's own writes cannot
		// change its frame, with the assured slots limited to the filter's mask.
		if (filterMask >= 0L && arg instanceof MultiJoinPlan
				&& !changesFilterFrame(filter, filterMask,
						filterMask & assuredMask(arg), arg.producedMask())) {
			return ((MultiJoinPlan) arg).withFilter(filter, filterMask);
		}
		// Pushing into the left side of a binary join needs every masked slot assured by the left
		// side and a frame the right side's writes cannot change. The right side must also be
		// replay-safe and discardable.
		if (filterMask >= 0L && filter.capabilities().replaySafe() && arg instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) arg;
			if ((filterMask & ~assuredMask(join.left)) == 0L
					&& !changesFilterFrame(filter, filterMask,
							assuredMask(join.left), join.right.producedMask())
					&& encounterOrderReplaySafe(join.right) && discardable(join.right)) {
				// The recursive call may push the filter further down into the left subtree.
				return new JoinPlan(filter(join.left, filter, filterMask, termKindFilter), join.right);
			}
		}
		// When no push-down applies, the filter wraps its input unchanged, keeping its mask and
		// term-kind filter.
		return new FilterPlan(arg, filter, filterMask, termKindFilter);
	}

	/**
	 * Wrap {@code arg} with a sequence of slot copies. Empty upstreams stay empty; an empty copy array is dropped.
	 */
	static SlotPlan extension(SlotPlan arg, CopyBinding[] copies) {
		// Copying into rows that never arrive changes nothing, and no copies means no change.
		if (arg == EmptyPlan.INSTANCE || copies.length == 0) {
			return arg;
		}
		return new ExtensionPlan(arg, copies);
	}

	/** {@code left MINUS right}, compared on the slots both sides produce. */
	static SlotPlan minus(SlotPlan left, SlotPlan right) {
		// Example: left producing 0b011 and right producing 0b110 are compared on slot mask 0b010.
		return minus(left, right, left.producedMask() & right.producedMask());
	}

	/** Compare only the slots in {@code comparisonMask}. */
	static SlotPlan minus(SlotPlan left, SlotPlan right, long comparisonMask) {
		// An empty right side removes nothing, and an empty left side has nothing to remove, so
		// left is returned as is in both cases.
		if (left == EmptyPlan.INSTANCE || right == EmptyPlan.INSTANCE) {
			return left;
		}
		return new MinusPlan(left, right, comparisonMask);
	}

	/** {@code VALUES} block; empty when there are no rows. */
	static SlotPlan values(ValuesRow[] rows) {
		return values(rows, false);
	}

	static SlotPlan values(ValuesRow[] rows, boolean exactFilterRewrite) {
		// A VALUES block with zero rows is folded into the shared empty plan, so the factories
		// above can recognise it by identity.
		return rows.length == 0 ? EmptyPlan.INSTANCE : new ValuesPlan(rows, exactFilterRewrite);
	}

}
