/*
 * Defines the slot-domain query operator: each plan opens a RowCursor against a RowState and
 * reports the slots it binds as a bit mask, and may also offer batch, factorized and cost-estimate
 * entry points. The static factories build plans while folding in the EmptyPlan and SingletonPlan
 * sentinels, which are matched by identity, and join merges flattenable operands into one
 * MultiJoinPlan. Three static analyses walk a finished plan tree through instanceof checks:
 * whether physical cells are needed on replay, which slots every result row is sure to bind, and
 * whether encounter order can be replayed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Slot-domain query operator. */
@Experimental
interface SlotPlan {

	/**
	 * open and producedMask are the only abstract methods, so every implementation must supply
	 * both.
	 */
	RowCursor open(RowState row) throws IOException;

	/**
	 * Whether this plan needs physical cells when its results are replayed.
	 */
	static boolean requiresPhysicalCells(SlotPlan plan) {
		// Alias-join wrappers defer to the plan they wrap, so the alias layer never changes the
		// answer.
		if (plan instanceof NativeAliasJoinPlan) {
			return requiresPhysicalCells(((NativeAliasJoinPlan) plan).original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return requiresPhysicalCells(((NativeAliasJoinMemoPlan) plan).original);
		}
		// A logical result transfer reports false without looking at anything it contains.
		if (plan instanceof NativeLogicalResultTransferPlan) {
			return false;
		}
		if (plan instanceof NativeSubqueryPlan) {
			return ((NativeSubqueryPlan) plan).requiresPhysicalResults();
		}
		if (plan instanceof FilterPlan) {
			return requiresPhysicalCells(((FilterPlan) plan).arg);
		}
		if (plan instanceof ExtensionPlan) {
			return requiresPhysicalCells(((ExtensionPlan) plan).arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			return requiresPhysicalCells(((EntryBindingCompatibilityPlan) plan).arg);
		}
		if (plan instanceof RowDistinctPlan) {
			return requiresPhysicalCells(((RowDistinctPlan) plan).arg);
		}
		// If no child needs cells, control does not return here but falls through the remaining
		// checks, ending at false unless a later branch also matches.
		if (plan instanceof MultiJoinPlan) {
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				if (requiresPhysicalCells(child)) {
					return true;
				}
			}
		}
		if (plan instanceof JoinPlan) {
			return requiresPhysicalCells(((JoinPlan) plan).left)
					|| requiresPhysicalCells(((JoinPlan) plan).right);
		}
		if (plan instanceof LeftJoinPlan) {
			return requiresPhysicalCells(((LeftJoinPlan) plan).left)
					|| requiresPhysicalCells(((LeftJoinPlan) plan).right);
		}
		if (plan instanceof UnionPlan) {
			return requiresPhysicalCells(((UnionPlan) plan).left)
					|| requiresPhysicalCells(((UnionPlan) plan).right);
		}
		if (plan instanceof OrderedUnionPlan) {
			return requiresPhysicalCells(((OrderedUnionPlan) plan).left)
					|| requiresPhysicalCells(((OrderedUnionPlan) plan).right);
		}
		if (plan instanceof MinusPlan) {
			return requiresPhysicalCells(((MinusPlan) plan).left)
					|| requiresPhysicalCells(((MinusPlan) plan).right);
		}
		if (plan instanceof LateralPlan) {
			return requiresPhysicalCells(((LateralPlan) plan).left)
					|| requiresPhysicalCells(((LateralPlan) plan).right);
		}
		if (plan instanceof DrainGuardPlan) {
			return requiresPhysicalCells(((DrainGuardPlan) plan).delegate)
					|| requiresPhysicalCells(((DrainGuardPlan) plan).drained);
		}
		// Any plan type not listed, leaves such as patterns included, reports false.
		return false;
	}

	/**
	 * A null result means this plan offers no batch cursor, so a caller must fall back to open.
	 */
	default BatchCursor openBatch(RowState row, int capacity) throws IOException {
		return null;
	}

	/**
	 * Opens this plan as a factorized cursor over the given output slots.
	 */
	default FactorizedRowCursor openProjected(RowState row, int[] outputSlots) throws IOException {
		// Hands this plan to LmdbNativeFactorRows, which builds the factorized cursor over
		// outputSlots.
		return LmdbNativeFactorRows.openProjected(this, row, outputSlots);
	}

	/** Opens factor providers for this plan, or returns null when unsupported. */
	default LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return null;
	}

	/** Variant of {@link #openFactors(RowState)} taking a scalar demand; ignores it by default. */
	default LmdbNativeFactorCursor openFactors(RowState row, long scalarDemand) throws IOException {
		// scalarDemand is dropped here; only overriding plans can use it.
		return openFactors(row);
	}

	/**
	 * Opens factorized projections of this plan over the given output slot sets.
	 */
	default NativeFactorProjections openProjections(RowState row, int[][] outputSlots, boolean[] exactWeights)
			throws IOException {
		return LmdbNativeFactorProjections.open(this, row, outputSlots, exactWeights);
	}

	/** Slots this plan binds. */
	long producedMask();

	/** Estimated row count; unknown (infinite) by default. */
	default double estimate(RowState row) {
		// The three estimates mark "unknown" differently: positive infinity here,
		// LmdbNativeWork.UNKNOWN for work, and NaN for estimateRows, so each must be tested its
		// own way.
		return Double.POSITIVE_INFINITY;
	}

	default LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.UNKNOWN;
	}

	/** Estimated row count for the given bound slots; NaN when unknown. */
	default double estimateRows(RowState row, long boundMask) {
		// NaN compares false against every number, so callers need Double.isNaN rather than a
		// comparison to detect it.
		return Double.NaN;
	}

	/**
	 * Factories compare against this instance with ==, so only this shared instance triggers the
	 * empty-plan shortcuts.
	 */
	static SlotPlan empty() {
		return EmptyPlan.INSTANCE;
	}

	static SlotPlan singleton() {
		return SingletonPlan.INSTANCE;
	}

	/**
	 * An empty operand absorbs the join, and the singleton plan is its identity element, so
	 * join(singleton, P) returns P itself.
	 */
	static SlotPlan join(SlotPlan left, SlotPlan right) {
		if (left == EmptyPlan.INSTANCE || right == EmptyPlan.INSTANCE) {
			return EmptyPlan.INSTANCE;
		}
		if (left == SingletonPlan.INSTANCE) {
			return right;
		}
		if (right == SingletonPlan.INSTANCE) {
			return left;
		}
		// When both sides flatten, their children and filters are gathered into one MultiJoinPlan.
		// For join(Filter(P1, f, mask 3), MultiJoin[P2, P3]) the children become [P1, P2, P3], f
		// is compiled at depth 0, and the right side's filters are shifted by offset 1.
		if (canFlatten(left) && canFlatten(right)) {
			ArrayList<SlotPlan> children = new ArrayList<>();
			ArrayList<MaskedFilter> filters = new ArrayList<>();
			collectFlattenable(left, children, filters);
			collectFlattenable(right, children, filters);
			return new MultiJoinPlan(
					children.toArray(SlotPlan[]::new),
					filters.toArray(MaskedFilter[]::new));
		}
		// Any operand that cannot flatten falls back to an alias join.
		return NativeAliasJoinPlan.create(left, right);
	}

	/**
	 * Computes the slots bound on every result row: joins take the union of both sides, while a
	 * union takes the intersection, so a left side assuring 0b0110 and a right side assuring
	 * 0b0011 yields 0b0010.
	 */
	static long assuredMask(SlotPlan plan) {
		if (plan instanceof NativeAliasJoinPlan) {
			return assuredMask(((NativeAliasJoinPlan) plan).original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return assuredMask(((NativeAliasJoinMemoPlan) plan).original);
		}
		if (plan instanceof NativeGraphPlan) {
			return ((NativeGraphPlan) plan).assuredMask();
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf) {
			return assuredMask(((LmdbNativePackedMorsels.Leaf) plan).template);
		}
		if (plan instanceof PatternPlan ||
				plan instanceof MultiValuePatternPlan ||
				plan instanceof TupleFunctionPlan) {
			return plan.producedMask();
		}
		if (plan instanceof ValuesPlan) {
			// VALUES only guarantees its slots when every row binds all of them; otherwise nothing
			// is assured.
			return ((ValuesPlan) plan).bindsAllSlotsEveryRow ? plan.producedMask() : 0L;
		}
		if (plan instanceof FilterPlan) {
			return assuredMask(((FilterPlan) plan).arg);
		}
		if (plan instanceof ExtensionPlan) {
			return assuredMask(((ExtensionPlan) plan).arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			EntryBindingCompatibilityPlan binding = (EntryBindingCompatibilityPlan) plan;
			// Slots restored from the entry binding count as assured alongside those of the
			// argument.
			return assuredMask(binding.arg) | binding.restoredMask;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return assuredMask(join.left) | assuredMask(join.right);
		}
		if (plan instanceof MultiJoinPlan) {
			long assured = 0L;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				assured |= assuredMask(child);
			}
			return assured;
		}
		if (plan instanceof LateralPlan) {
			return assuredMask(((LateralPlan) plan).left) | assuredMask(((LateralPlan) plan).right);
		}
		if (plan instanceof LeftJoinPlan) {
			// Rows from the optional right side may be missing, so only the left side's slots are
			// assured.
			return assuredMask(((LeftJoinPlan) plan).left);
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return assuredMask(union.left) & assuredMask(union.right);
		}
		if (plan instanceof MinusPlan) {
			return assuredMask(((MinusPlan) plan).left);
		}
		// Unlisted types, OrderedUnionPlan among them, assure nothing, which is the conservative
		// answer.
		return 0L;
	}

	/** Whether this plan's encounter order is safe to replay. */
	static boolean encounterOrderReplaySafe(SlotPlan plan) {
		if (plan instanceof NativeAliasJoinPlan) {
			return encounterOrderReplaySafe(((NativeAliasJoinPlan) plan).original);
		}
		if (plan instanceof NativeAliasJoinMemoPlan) {
			return encounterOrderReplaySafe(((NativeAliasJoinMemoPlan) plan).original);
		}
		if (plan instanceof NativeSubqueryPlan) {
			return ((NativeSubqueryPlan) plan).workerBindable();
		}
		if (plan instanceof NativeGraphPlan) {
			return ((NativeGraphPlan) plan).workerBindable();
		}
		if (plan instanceof LmdbNativePackedMorsels.Leaf) {
			return encounterOrderReplaySafe(((LmdbNativePackedMorsels.Leaf) plan).template);
		}
		if (plan instanceof EmptyPlan ||
				plan instanceof SingletonPlan ||
				plan instanceof PatternPlan ||
				plan instanceof MultiValuePatternPlan ||
				plan instanceof ValuesPlan ||
				plan instanceof PathPlan) {
			// These leaf plans are treated as replay-safe without further checks.
			return true;
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			// A filter with a non-negative mask passes directly; a negative mask needs its
			// filter's capabilities at that placement to report replaySafe, and the argument must
			// be safe too.
			return (filter.filterMask >= 0L
					|| filter.filter.capabilities().atPlacement(filter.filterMask).replaySafe())
					&& encounterOrderReplaySafe(filter.arg);
		}
		if (plan instanceof EntryBindingCompatibilityPlan) {
			return encounterOrderReplaySafe(((EntryBindingCompatibilityPlan) plan).arg);
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			if (!encounterOrderReplaySafe(extension.arg)) {
				return false;
			}
			// A single copy binding flagged unsafe makes the whole extension unsafe.
			for (CopyBinding copy : extension.copies) {
				if (!copy.encounterOrderReplaySafe) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return encounterOrderReplaySafe(join.left) && encounterOrderReplaySafe(join.right);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) plan;
			for (SlotPlan child : join.children) {
				if (!encounterOrderReplaySafe(child)) {
					return false;
				}
			}
			// Only filters whose mask is negative need a capability check; non-negative ones pass
			// as is.
			for (MaskedFilter filter : join.filters) {
				if (filter.mask < 0L && !filter.filter.capabilities()
						.atPlacement(filter.mask)
						.replaySafe()) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof LeftJoinPlan) {
			LeftJoinPlan left = (LeftJoinPlan) plan;
			// The parentheses group the whole disjunction, so a left join with no lexical shared
			// or problem slots skips the binder check, while one carrying either must be bindable
			// by NativeWorkerPlanBinder; both sides must be safe either way.
			return (left.lexicalSharedSlots == null && left.lexicalProblemSlots == null
					|| NativeWorkerPlanBinder.canBind(plan))
					&& encounterOrderReplaySafe(left.left)
					&& encounterOrderReplaySafe(left.right);
		}
		if (plan instanceof UnionPlan) {
			UnionPlan union = (UnionPlan) plan;
			return encounterOrderReplaySafe(union.left) && encounterOrderReplaySafe(union.right);
		}
		if (plan instanceof OrderedUnionPlan) {
			OrderedUnionPlan union = (OrderedUnionPlan) plan;
			return encounterOrderReplaySafe(union.left) && encounterOrderReplaySafe(union.right);
		}
		if (plan instanceof MinusPlan) {
			MinusPlan minus = (MinusPlan) plan;
			return encounterOrderReplaySafe(minus.left) && encounterOrderReplaySafe(minus.right);
		}
		if (plan instanceof LateralPlan) {
			LateralPlan lateral = (LateralPlan) plan;
			return encounterOrderReplaySafe(lateral.left) && encounterOrderReplaySafe(lateral.right);
		}
		if (plan instanceof RowDistinctPlan) {
			return encounterOrderReplaySafe(((RowDistinctPlan) plan).arg);
		}
		if (plan instanceof DrainGuardPlan) {
			DrainGuardPlan guard = (DrainGuardPlan) plan;
			return encounterOrderReplaySafe(guard.delegate) && encounterOrderReplaySafe(guard.drained);
		}
		// Unlisted plan types are treated as not replay-safe.
		return false;
	}

	/**
	 * A filter flattens only with a non-negative mask over a flattenable argument; a negative
	 * mask, as the two-argument filter factory passes, blocks flattening.
	 */
	static boolean canFlatten(SlotPlan plan) {
		if (plan instanceof FilterPlan) {
			FilterPlan filterPlan = (FilterPlan) plan;
			return filterPlan.filterMask >= 0L && canFlatten(filterPlan.arg);
		}
		return plan instanceof PatternPlan
				|| plan instanceof MultiJoinPlan
				|| plan instanceof ValuesPlan && ((ValuesPlan) plan).bindsAllSlotsEveryRow
				|| plan instanceof MultiValuePatternPlan;
	}

	/**
	 * Appends flattened operands in order; filters from a nested MultiJoinPlan are shifted by the
	 * number of children already collected so their depths still point at the same children.
	 */
	static void collectFlattenable(
			SlotPlan plan,
			ArrayList<SlotPlan> children,
			ArrayList<MaskedFilter> filters) {
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			int depthOffset = children.size();
			children.addAll(Arrays.asList(multiJoin.children));
			for (MaskedFilter filter : multiJoin.filters) {
				filters.add(filter.withDepthOffset(depthOffset));
			}
		} else if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			collectFlattenable(filter.arg, children, filters);
			// children.size() - 1 is the index of the last child added by the recursive call, so
			// the filter is attached at the depth where its whole argument has been joined.
			filters.add(MultiJoinPlan.compiledFilter(
					filter.filter, filter.filterMask, children.size() - 1));
		} else {
			children.add(plan);
		}
	}

	/**
	 * An empty left yields empty, and an empty right adds no optional rows, so the left is
	 * returned unchanged.
	 */
	static SlotPlan leftJoin(SlotPlan left, SlotPlan right) {
		return left == EmptyPlan.INSTANCE
				? EmptyPlan.INSTANCE
				: right == EmptyPlan.INSTANCE
						? left : new LeftJoinPlan(left, right);
	}

	static SlotPlan lexicalLeftJoin(
			SlotPlan left,
			SlotPlan right,
			int[] sharedSlots,
			boolean hashKeys) {
		return left == EmptyPlan.INSTANCE
				? EmptyPlan.INSTANCE
				: right == EmptyPlan.INSTANCE
						? left : new LeftJoinPlan(left, right, sharedSlots, hashKeys);
	}

	static SlotPlan lexicalFrameLeftJoin(
			SlotPlan left,
			SlotPlan right,
			int[] problemSlots) {
		// Unlike the other left joins, an empty right side still produces a LeftJoinPlan here.
		return left == EmptyPlan.INSTANCE
				? EmptyPlan.INSTANCE
				: new LeftJoinPlan(left, right, null, false, problemSlots);
	}

	/**
	 * The empty plan is the identity for union, so either side alone is returned when the other is
	 * empty.
	 */
	static SlotPlan union(SlotPlan left, SlotPlan right) {
		return left == EmptyPlan.INSTANCE
				? right
				: right == EmptyPlan.INSTANCE
						? left : new UnionPlan(left, right);
	}

	static SlotPlan filter(SlotPlan arg, NativeBooleanFilter filter) {
		// A mask of -1 marks the filter as not flattenable into a multi-join.
		return filter(arg, filter, -1L);
	}

	static SlotPlan filter(SlotPlan arg, NativeBooleanFilter filter, long filterMask) {
		return filter(arg, filter, filterMask, null);
	}

	static SlotPlan filter(
			SlotPlan arg,
			NativeBooleanFilter filter,
			long filterMask,
			LmdbNativeTermKindFilter termKindFilter) {
		if (arg == EmptyPlan.INSTANCE) {
			return arg;
		}
		// A non-negative mask over an existing MultiJoinPlan is merged into it rather than wrapped
		// in a FilterPlan.
		if (filterMask >= 0L && arg instanceof MultiJoinPlan) {
			return ((MultiJoinPlan) arg).withFilter(filter, filterMask);
		}
		return new FilterPlan(arg, filter, filterMask, termKindFilter);
	}

	static SlotPlan extension(SlotPlan arg, CopyBinding[] copies) {
		// With no copy bindings the argument is returned unchanged.
		return arg == EmptyPlan.INSTANCE || copies.length == 0
				? arg : new ExtensionPlan(arg, copies);
	}

	static SlotPlan minus(SlotPlan left, SlotPlan right) {
		// By default MINUS compares only slots both sides produce: left 0b101 and right 0b110
		// compare on 0b100.
		return minus(left, right, left.producedMask() & right.producedMask());
	}

	static SlotPlan minus(SlotPlan left, SlotPlan right, long comparisonMask) {
		// An empty right removes nothing, and an empty left stays empty, so both cases return
		// left.
		return left == EmptyPlan.INSTANCE || right == EmptyPlan.INSTANCE
				? left : new MinusPlan(left, right, comparisonMask);
	}

	static SlotPlan values(ValuesRow[] rows) {
		return values(rows, false);
	}

	static SlotPlan values(ValuesRow[] rows, boolean exactFilterRewrite) {
		// Zero rows collapse to the empty plan; otherwise exactFilterRewrite is passed to
		// ValuesPlan, and the single-argument overload passes false.
		return rows.length == 0
				? EmptyPlan.INSTANCE
				: new ValuesPlan(rows, exactFilterRewrite);
	}
}
