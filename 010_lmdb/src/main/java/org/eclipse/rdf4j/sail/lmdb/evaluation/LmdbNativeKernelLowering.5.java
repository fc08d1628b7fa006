package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	// Slot Column Depth records the depth at which each slot's column was produced. Operand Depth
	// recovers that depth so a filter, or an extension or aggregate input, is placed after the data
	// it reads. A non-column operand has no producing depth and yields -1.
	static final class Builder {

		final long entryMask;

		/**
		 * Engine slots whose native column is bound but must look absent to input planning.
		 */
		long hiddenSlotMask;

		final String reasonPrefix;

		/**
		 * Lowers paths and MINUS arms as native operators instead of inline kernel scans.
		 */
		boolean preferScans;

		long assuredMask;

		String reason;

		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();

		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();

		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();

		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();

		/**
		 * -1 means no floor, so filters may sink to any depth.
		 */
		int filterDepthFloor = -1;

		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();

		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();

		/** Columns that may be unbound in a row. */
		long optionalColMask;

		/** Scalar results already materialised, keyed for reuse; cleared when a union is lowered. */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();

		final List<Integer> columnEngineSlots = new ArrayList<>();

		final List<Integer> columnOrderedDomains = new ArrayList<>();

		/** Column of each engine slot, or -1 while the slot is unbound */
		final int[] slotColumn;

		/**
		 * This runs parallel to slotColumn and is indexed by engine slot.
		 */
		final int[] slotColumnDepth;

		/** Count of lowered pipeline operands */
		int joinOperands;

		private LmdbNativeKernelIr.Operand expressionOperand(int slot) {
			LmdbNativeKernelIr.Operand operand = slotOperand(slot);
			if (operand != null) {
				return operand;
			}
			// A slot unbound here may still have a column from an enclosing union branch. Every
			// pinned column read this way is marked optional, even when every branch bound it.
			Integer pinned = pinnedColumns.get(slot);
			if (pinned == null) {
				return null;
			}
			optionalColMask |= 1L << pinned.intValue();
			return LmdbNativeKernelIr.Operand.col(pinned);
		}

		/**
		 * The loop returns the depth of the first slot mapped to this column. A column that no
		 * slot maps to, such as a pinned union column, is treated as produced at the current
		 * depth, so whatever reads it is placed no earlier than now.
		 */
		private int operandDepth(LmdbNativeKernelIr.Operand operand) {
			if (operand.kind != 2) {
				return -1;
			}
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (slotColumn[slot] == operand.index) {
					return slotColumnDepth[slot];
				}
			}
			return depth();
		}

		/**
		 * Every group and aggregate slot shares the one scratch column enumerated from an empty
		 * domain. Out-of-range slots are ignored, and the operand count is reset rather than
		 * incremented.
		 */
		void lowerEmptyAggregate(int[] groupSlots, AggregateSpec[] aggregates) {
			openDepth();
			int column = scratchColumn();
			keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
			currentDepthNodes().add(
					new LmdbNativeKernelIr.EnumerateDomain(keyDomains.size() - 1, column));
			joinOperands = 1;
			for (int groupSlot : groupSlots) {
				mapEmptySlot(groupSlot, column);
			}
			for (AggregateSpec aggregate : aggregates) {
				mapEmptySlot(aggregate.slot, column);
			}
		}

		/** Materialises the plan's rows into new columns for the required slots. */
		void lowerPlanRows(SlotPlan plan, long requiredMask) {
			lowerPlanRows(plan, requiredMask, false);
		}

		void lowerPlanRows(SlotPlan plan, long requiredMask, boolean factorProjection) {
			openDepth();
			int[] outputSlots = slots(requiredMask, slotColumn.length);
			int[] outputColumns = new int[outputSlots.length];
			for (int i = 0; i < outputSlots.length; i++) {
				outputColumns[i] = newColumn(outputSlots[i]);
			}
			// The depth still gets a column when no slot is required.
			if (outputColumns.length == 0) {
				scratchColumn();
			}
			planRequests.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots,
					new int[0], factorProjection));
			currentDepthNodes().add(new LmdbNativeKernelIr.PlanRows(
					planRequests.size() - 1, outputColumns));
			// This resets the count rather than incrementing it.
			joinOperands = 1;
		}

		private boolean lowerNativeOperator(SlotPlan plan) {
			// Input Slots are captured in ascending engine slot order.
			List<Integer> inputSlots = new ArrayList<>();
			List<LmdbNativeKernelIr.Operand> inputs = new ArrayList<>();
			for (int slot = 0; slot < slotColumn.length; slot++) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand != null) {
					inputSlots.add(slot);
					inputs.add(operand);
				}
			}
			openDepth();
			// The floor is raised to this operator's depth, so later filters are never placed
			// beneath a native operator.
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			int[] outputSlots = slots(plan.producedMask(), slotColumn.length);
			int[] outputCols = new int[outputSlots.length];
			long assured = SlotPlan.assuredMask(plan);
			for (int i = 0; i < outputSlots.length; i++) {
				int slot = outputSlots[i];
				// A slot that already has a column keeps it, so the operator writes into the
				// existing column. Unassured outputs make that column optional.
				int col = (slotColumn[slot] >= 0) ? slotColumn[slot] : newColumn(slot);
				outputCols[i] = col;
				if ((assured & (1L << slot)) == 0L) {
					optionalColMask |= 1L << col;
				}
				slotColumnDepth[slot] = depth();
			}
			if (columnEngineSlots.isEmpty()) {
				scratchColumn();
			}
			int[] inputArray = inputSlots.stream().mapToInt(Integer::intValue).toArray();
			planRequests.add(new LmdbNativeKernelBindings.PlanRequest(plan, outputSlots, inputArray));
			currentDepthNodes().add(new LmdbNativeKernelIr.PlanRows(
					planRequests.size() - 1, outputCols,
					inputs.toArray(new LmdbNativeKernelIr.Operand[0])));
			joinOperands++;
			return true;
		}

		/**
		 * Despite the name, this returns a slot mask, not a column mask. It also has the side
		 * effect of marking pinned columns optional, through expressionOperand.
		 */
		private long availableColumnMask() {
			long mask = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (expressionOperand(slot) != null) {
					mask |= 1L << slot;
				}
			}
			return mask;
		}

		/**
		 * This iterates the produced slots by clearing the lowest set bit each round.
		 */
		private boolean hasNullableInputs(SlotPlan plan) {
			for (long mask = plan.producedMask(); mask != 0L; mask &= mask - 1L) {
				LmdbNativeKernelIr.Operand operand = slotOperand(Long.numberOfTrailingZeros(mask));
				if (operand != null && operandMaybeNull(operand)) {
					return true;
				}
			}
			return false;
		}

		private void mapEmptySlot(int slot, int column) {
			if (slot >= 0 && slot < slotColumn.length) {
				slotColumn[slot] = column;
				slotColumnDepth[slot] = depth();
			}
		}

		boolean lowerJoinOperand(SlotPlan plan, List<MaskedFilter> filters, RowState row) {
			return lowerJoinOperand(plan, filters, row, true);
		}

		private boolean lowerJoinOperand(
				SlotPlan plan,
				List<MaskedFilter> filters,
				RowState row,
				boolean top) {
			if (plan instanceof NativeAliasJoinPlan alias) {
				// Occupied collects alias slots that were meant to be fresh but are already bound.
				// Encounter order is also demanded whenever a reason prefix is set.
				long occupied = 0L;
				for (long remaining = alias.freshMask; remaining != 0L;
						remaining &= remaining - 1L) {
					int slot = Long.numberOfTrailingZeros(remaining);
					if (!slotFresh(slot)) {
						occupied |= 1L << slot;
					}
				}
				plan = alias.select(row, availableBindings(), occupied,
						row.encounterOrderRequired || !reasonPrefix.isEmpty());
			}
			// Plans that cannot be replayed in encounter order bypass all other dispatch,
			// including alias and memo handling below.
			if (!SlotPlan.encounterOrderReplaySafe(plan)) {
				return lowerOrderedOperand(plan, row);
			}
			if (plan instanceof NativeAliasJoinMemoPlan) {
				return lowerNativeOperator(plan);
			}
			if (plan == EmptyPlan.INSTANCE) {
				lowerPlanRows(plan, 0L);
				return true;
			} else if (plan == SingletonPlan.INSTANCE) {
				// The identity row is a legitimate operand; its body is EnumerateEntry, a scan
				// of the entry row.
				joinOperands++;
				openDepth();
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateEntry());
				return true;
			} else if (plan instanceof EntryBindingCompatibilityPlan entry) {
				if (!top) {
					reason = reasonPrefix + "entry-binding-boundary-nested";
					return false;
				}
				if (!lowerJoinOperand(entry.arg, filters, row, false)) {
					return false;
				}
				return lowerEntryBindingCompatibility(entry);
			} else if (plan instanceof JoinPlan join) {
				return lowerJoinOperand(join.left, filters, row, false)
						&& lowerJoinOperand(join.right, filters, row, false);
			} else if (plan instanceof MultiJoinPlan multiJoin) {
				// The outer filters are included only to detect existential components. The
				// multi-join's own filters are lowered after its operands on every path.
				List<MaskedFilter> multiFilters = Arrays.asList(multiJoin.filters);
				List<MaskedFilter> filterContext = new ArrayList<>(filters);
				filterContext.addAll(multiFilters);
				if (tryLowerHashJoin(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				if (tryLowerCyclicCore(multiJoin, row)) {
					return lowerRegisteredFilters(multiFilters);
				}
				SlotPlan[] order = multiJoin.derivedPlanForLowering(row,
						availableBindings()).order;
				// Existential components are computed only under an enclosing DISTINCT. The
				// identity set keeps plans that are equal but distinct apart.
				List<List<PatternPlan>> existential = distinctRetainedMask == 0L
						? Collections.emptyList()
						: existentialComponents(order, filterContext);
				Set<SlotPlan> deferred = Collections.newSetFromMap(new IdentityHashMap<>());
				for (List<PatternPlan> component : existential) {
					deferred.addAll(component);
				}
				for (SlotPlan child : order) {
					if (!deferred.contains(child)
							&& !lowerJoinOperand(child, filters, row, false)) {
						return false;
					}
				}
				for (List<PatternPlan> component : existential) {
					if (!lowerExistentialComponent(component)) {
						return false;
					}
				}
				return lowerRegisteredFilters(multiFilters);
			} else if (plan instanceof FilterPlan filterPlan) {
				if (!lowerJoinOperand(filterPlan.arg, filters, row, false)) {
					return false;
				}
				return lowerRegisteredFilters(List.of(
						new MaskedFilter(filterPlan.filter, filterPlan.filterMask)));
			} else if (plan instanceof ExtensionPlan extension) {
				return lowerJoinOperand(extension.arg, filters, row, false)
						&& lowerExtensionCopies(extension);
			} else if (plan instanceof UnionPlan) {
				return lowerUnionOperand((UnionPlan) plan, row);
			} else if (plan instanceof PathPlan) {
				joinOperands++;
				// When preferScans is set, lowerPath is never tried.
				return !preferScans && lowerPath((PathPlan) plan) || lowerNativeOperator(plan);
			} else if (plan instanceof MinusPlan minus) {
				if (!lowerJoinOperand(minus.left, filters, row, false)) {
					return false;
				}
				long assuredShared = SlotPlan.assuredMask(minus.left)
						& SlotPlan.assuredMask(minus.right);
				// MINUS is filtered inline only when all of these hold: shared slots exist, they
				// are assured on both sides, and the right arm binds no other slot that is already
				// available. Otherwise it becomes a native operator over a Singleton left, because
				// the real left side is already lowered.
				if (!preferScans && minus.sharedMask != 0L
						&& (assuredShared & minus.sharedMask) == minus.sharedMask
						&& (minus.right.producedMask() & availableColumnMask()
						& ~minus.sharedMask) == 0L
						&& lowerWitnessWithRollback(() -> lowerMinusArm(minus.right))) {
					return true;
				}
				return lowerNativeOperator(
						new MinusPlan(SingletonPlan.INSTANCE, minus.right, minus.sharedMask));
			} else if (plan instanceof LeftJoinPlan leftJoin) {
				if (leftJoin.lexicalSharedSlots != null) {
					return lowerNativeOperator(leftJoin);
				}
				if (leftJoin.lexicalProblemSlots != null) {
					return lowerLexicalFrameLeftJoin(leftJoin, filters, row);
				}
				return lowerJoinOperand(leftJoin.left, filters, row, false)
						&& lowerOptionalArm(leftJoin.right);
			} else if (plan instanceof GeneralPathPlan
					|| plan instanceof ZeroLengthPathPlan
					|| plan instanceof NativeSubqueryPlan
					|| plan instanceof NativeGraphPlan
					|| plan instanceof RowDistinctPlan
					|| plan instanceof LateralPlan
					|| plan instanceof TripleTermScanPlan) {
				return lowerNativeOperator(plan);
			}
			// Reached only by patterns, multi-value patterns, values and unsupported plans. The
			// count is raised even for a plan that then fails.
			joinOperands++;
			if (plan instanceof PatternPlan) {
				return lowerPattern((PatternPlan) plan);
			} else if (plan instanceof MultiValuePatternPlan) {
				return lowerMultiValuePattern((MultiValuePatternPlan) plan);
			} else if (plan instanceof ValuesPlan) {
				return lowerValues((ValuesPlan) plan);
			}
			reason = reasonPrefix + (top ? "unsupported:" : "child:")
					+ plan.getClass().getSimpleName();
			return false;
		}

		/**
		 * Long masks limit slots to indices below 64, because Java shift counts wrap modulo 64. A
		 * slot is available only if it is not hidden, is entry, assured or bound, and has an
		 * operand that cannot be null.
		 */
		long availableBindings() {
			long available = 0L;
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((hiddenSlotMask >>> slot & 1L) != 0L) {
					continue;
				}
				if ((((entryMask >>> slot) & 1L) != 0L)
						|| (assuredMask >>> slot & 1L) != 0L
						|| slotColumn[slot] >= 0) {
					LmdbNativeKernelIr.Operand operand = slotOperand(slot);
					if (operand != null && !operandMaybeNull(operand)) {
						available |= 1L << slot;
					}
				}
			}
			return available;
		}

		private boolean lowerOrderedOperand(SlotPlan plan, RowState row) {
			if (plan instanceof JoinPlan join) {
				return lowerOrderedChild(join.left, row) && lowerOrderedChild(join.right, row);
			}
			if (plan instanceof FilterPlan filter) {
				if (!lowerOrderedChild(filter.arg, row)) {
					return false;
				}
				filterDepthFloor = Math.max(filterDepthFloor, depth());
				return lowerFilterStrict(new MaskedFilter(filter.filter, filter.filterMask));
			}
			if (plan instanceof UnionPlan union) {
				return lowerUnionOperand(union, row);
			}
			boolean lowered = lowerNativeOperator(plan);
			filterDepthFloor = Math.max(filterDepthFloor, depth());
			return lowered;
		}

		/**
		 * The child gets a fresh filter list, so its filters are lowered right after it instead of
		 * being deferred to outer filters.
		 */
		private boolean lowerOrderedChild(SlotPlan plan, RowState row) {
			List<MaskedFilter> localFilters = new ArrayList<>();
			if (!lowerJoinOperand(plan, localFilters, row, false)) {
				return false;
			}
			for (MaskedFilter filter : localFilters) {
				if (!lowerFilterStrict(filter)) {
					return false;
				}
			}
			return true;
		}

		private boolean lowerRegisteredFilters(List<MaskedFilter> filters) {
			for (MaskedFilter filter : filters) {
				int previousFloor = filterDepthFloor;
				// A negative mask (sign bit set) or a fixed-placement filter is pinned at the
				// current depth. The floor is restored in finally, so the pin affects only this
				// one filter, even on failure.
				if (filter.mask < 0L || filter.filter.capabilities().fixedPlacement()) {
					filterDepthFloor = Math.max(previousFloor, depth());
				}
				try {
					if (!lowerFilterStrict(filter)) {
						return false;
					}
				} finally {
					filterDepthFloor = previousFloor;
				}
			}
			return true;
		}

		private boolean lowerEntryBindingCompatibility(EntryBindingCompatibilityPlan entry) {
			for (int i = 0; i < entry.slots.length; i++) {
				int slot = entry.slots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "entry-binding-slot";
					return false;
				}
				int column = slotColumn[slot];
				// A missing column is created only if some depth exists to hold it.
				if (column < 0) {
					if (nodesPerDepth.isEmpty()) {
						reason = reasonPrefix + "entry-binding-no-producer";
						return false;
					}
					column = newColumn(slot);
				}
				int constant = constantIndex(entry.ids[i]);
				// The compatibility check is added before the alias binding, and both go to the
				// terminal list.
				terminalCompatibility.add(new LmdbNativeKernelIr.FilterEntryCompatible(
						LmdbNativeKernelIr.Operand.col(column), constant));
				terminalCompatibility.add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constant), column));
			}
			return true;
		}

		/** Column that union branches bound for a slot, so the slot reads that column after the union. */
		private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		/**
		 * Retained slots of an enclosing DISTINCT, 0 when none. While nonzero, existential components of a
		 * multi-join are lowered after its other operands.
		 */
		long distinctRetainedMask;

		private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;

		/**
		 * Lowers both arms of a UNION as branch pipelines harvested into one Union node. A slot bound by any
		 * branch keeps a shared column, which is optional unless every branch binds it.
		 */
		private boolean lowerUnionOperand(UnionPlan union, RowState row) {
			if (!unionSourcesEnabled()) {
				reason = reasonPrefix + "child:UnionPlan";
				return false;
			}
			// Scalars materialised before the union are not reused after it.
			reusableScalars.clear();
			joinOperands++;
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			Map<Integer, Integer> enclosingPins = new HashMap<>(pinnedColumns);
			int[] columnsBefore = slotColumn.clone();
			int[] depthsBefore = slotColumnDepth.clone();
			long assuredBefore = assuredMask;
			long assuredInEveryBranch = -1L;
			long producedByAny = 0L;
			long producedByEvery = -1L;
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(2);
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				// Each arm starts from the same snapshot of slot columns, depths and assured
				// slots.
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
				openDepth();
				int depthMark = nodesPerDepth.size() - 1;
				// Branch filters attach at the branch itself, never below it.
				int previousFilterDepthFloor = filterDepthFloor;
				filterDepthFloor = depthMark;
				List<MaskedFilter> branchFilters = new ArrayList<>(0);
				boolean lowered;
				try {
					lowered = lowerJoinOperand(arm, branchFilters, row, false)
							&& lowerBranchFilters(branchFilters, depthMark);
				} finally {
					filterDepthFloor = previousFilterDepthFloor;
				}
				if (!lowered) {
					// This pops the failed branch's depths. Slot columns are not restored here.
					harvestDepths(depthMark);
					return false;
				}
				List<LmdbNativeKernelIr.Node> branch = harvestDepths(depthMark);
				if (branch.isEmpty()) {
					reason = reasonPrefix + "union-empty-branch";
					return false;
				}
				branches.add(branch);
				long branchProduced = 0L;
				for (int slot = 0; slot < slotColumn.length; slot++) {
					// A slot counts as produced by a branch only if it was unbound before the
					// union and bound after it. Pins persist into the right arm, so an expression
					// there that reads a slot only the left arm bound gets the left arm's column.
					// If both arms bind a slot, the map keeps the right arm's column.
					if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
						branchProduced |= 1L << slot;
						pinnedColumns.put(slot, slotColumn[slot]);
					}
				}
				producedByAny |= branchProduced;
				// Both accumulators start at -1 (all bits) and are ANDed per arm. For example, if
				// left produces slots 1 and 2 (0b110) and right produces slot 2 (0b100), then any
				// is 0b110, every is 0b100, and slot 1's column becomes optional.
				producedByEvery &= branchProduced;
				assuredInEveryBranch &= assuredMask;
			}
			System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
			System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((producedByAny >>> slot & 1L) != 0L) {
					int column = pinnedColumns.get(slot);
					slotColumn[slot] = column;
					slotColumnDepth[slot] = homeDepth;
					if ((producedByEvery >>> slot & 1L) != 0L) {
						// The column's recorded ordered domain is dropped once every branch binds
						// it.
						columnOrderedDomains.set(column, -1);
					}
					if ((producedByEvery >>> slot & 1L) == 0L) {
						optionalColMask |= 1L << column;
					}
				}
			}
			assuredMask = assuredInEveryBranch;
			// Branch pins are discarded, because the slots now carry the shared columns directly.
			pinnedColumns.clear();
			pinnedColumns.putAll(enclosingPins);
			// Branch depths were popped by harvesting, so homeDepth is again the last depth.
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.Union(branches));
			return true;
		}

		/**
		 * Branch filters must stay inside the branch. A filter that lands at entry level or below
		 * the branch mark would apply outside the Union, so the branch is rejected.
		 */
		private boolean lowerBranchFilters(List<MaskedFilter> branchFilters, int depthMark) {
			if (branchFilters.isEmpty()) {
				return true;
			}
			int entryFiltersBefore = entryDepthFilters.size();
			int[] belowBefore = new int[depthMark];
			for (int d = 0; d < depthMark; d++) {
				belowBefore[d] = filtersPerDepth.get(d).size();
			}
			for (MaskedFilter branchFilter : branchFilters) {
				if (!lowerFilterStrict(branchFilter)) {
					return false;
				}
			}
			if (entryDepthFilters.size() != entryFiltersBefore) {
				reason = reasonPrefix + "union-branch-filter-escaped";
				return false;
			}
			for (int d = 0; d < depthMark; d++) {
				if (filtersPerDepth.get(d).size() != belowBefore[d]) {
					reason = reasonPrefix + "union-branch-filter-escaped";
					return false;
				}
			}
			return true;
		}

		/**
		 * Depths from mark upward are turned into one pipeline and then popped. nodesPerDepth and
		 * filtersPerDepth must have the same size, because they are removed in step.
		 */
		private List<LmdbNativeKernelIr.Node> harvestDepths(int mark) {
			List<LmdbNativeKernelIr.Node> harvested = new ArrayList<>();
			BitSet available = availableColumnsBefore(mark);
			for (int d = mark; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(harvested, nodesPerDepth.get(d), filtersPerDepth.get(d),
						available, columnDomain(), d, barrierCountBefore(d, 0));
			}
			while (nodesPerDepth.size() > mark) {
				nodesPerDepth.remove(nodesPerDepth.size() - 1);
				filtersPerDepth.remove(filtersPerDepth.size() - 1);
			}
			return harvested;
		}

		private BitSet availableColumnsBefore(int depth) {
			BitSet available = new BitSet();
			for (LmdbNativeKernelIr.Node node : entryDepthFilters) {
				node.produced(available);
			}
			for (int d = 0; d < depth; d++) {
				for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(d)) {
					node.produced(available);
				}
			}
			return available;
		}

	}
}
