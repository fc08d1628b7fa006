/*
 * Lowers slot-based query plans into a native kernel IR and the binding requests the kernel needs
 * at run time. A Builder walks the plans, opening one node list per join depth, assigning kernel
 * columns to row slots through slotColumn and slotColumnDepth, and collecting constants, adjacency
 * requests and filters as it goes. Optional arms and lexical-frame left joins are lowered into
 * nested groups: builder state is saved, the arm is lowered at its own depths, and those depths
 * are then folded into one node at a home depth. openDepth must have run before nodes are added to
 * the current depth. lowerRowsWithPlanProducer covers the simplest case, where one plan producer
 * supplies every row.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Builds a kernel whose only node is a PlanRows over every slot the plan produces; each slot
	 * bound on entry, in ascending slot order, is passed as entry operand i, and output column i
	 * maps to the i-th produced slot. Example: with three slots, bound mask 0b101 and produced
	 * mask 0b110, boundSlots is [0,2] with inputs entry(0) and entry(1), output is [1,2] and
	 * columns is [0,1].
	 */
	private static Lowered lowerRowsWithPlanProducer(SlotPlan plan, RowState row, String reason) {
		int[] output = slots(plan.producedMask(), row.slots.length);
		int[] boundSlots = slots(row.boundMask(), row.slots.length);
		LmdbNativeKernelIr.Operand[] inputs = new LmdbNativeKernelIr.Operand[boundSlots.length];
		for (int i = 0; i < inputs.length; i++) {
			inputs[i] = LmdbNativeKernelIr.Operand.entry(i);
		}
		int[] columns = new int[output.length];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = i;
		}
		LmdbNativeKernelIr.Kernel kernel = new LmdbNativeKernelIr.Kernel(columns.length, List.of(
				new LmdbNativeKernelIr.PlanRows(0, columns, inputs)),
				new LmdbNativeKernelIr.Emit(columns, false,
						LmdbNativeKernelIr.OutputMods.none()));
		LmdbNativeKernelBindings bindings = new LmdbNativeKernelBindings(
				new LmdbNativeKernelBindings.AdjacencyRequest[0],
				new long[0],
				boundSlots,
				new LmdbNativeKernelBindings.DomainRequest[0],
				new LmdbNativeKernelBindings.FilterHook[0],
				output,
				List.of(),
				new StatementOrder[0],
				new LmdbNativeKernelBindings.PlanRequest[] {
						new LmdbNativeKernelBindings.PlanRequest(plan, output, boundSlots)
				},
				null,
				false,
				16);
		return new Lowered(kernel, bindings, reason);
	}

	/**
	 * Makes two passes so the result has exactly as many entries as set bits; slots are returned
	 * in ascending order, and bits at or above slotCount or 64 are ignored. Example: mask 0b1010
	 * with slotCount 3 gives [1], because bit 3 lies outside the slot range.
	 */
	private static int[] slots(long mask, int slotCount) {
		int count = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			if ((mask >>> slot & 1L) != 0)
				count++;
		}
		int[] out = new int[count];
		int at = 0;
		for (int slot = 0; slot < slotCount && slot < 64; slot++) {
			if ((mask >>> slot & 1L) != 0)
				out[at++] = slot;
		}
		return out;
	}

	/**
	 * Columns the group writes that were already live before it go to the restore list, and the
	 * others go to the reset list. Example: produced {1,3,4} with inherited {3} gives reset [1,4]
	 * and restore [3].
	 */
	private static LmdbNativeKernelIr.LeftGroup leftGroupWithFrame(List<LmdbNativeKernelIr.Node> nodes,
			BitSet inheritedColumns) {
		BitSet produced = new BitSet();
		for (LmdbNativeKernelIr.Node node : nodes) {
			node.produced(produced);
		}
		BitSet restore = (BitSet) produced.clone();
		restore.and(inheritedColumns);
		BitSet reset = (BitSet) produced.clone();
		reset.andNot(inheritedColumns);
		return new LmdbNativeKernelIr.LeftGroup(nodes, bitSetColumns(reset), bitSetColumns(restore));
	}

	private static int[] bitSetColumns(BitSet columns) {
		int[] result = new int[columns.cardinality()];
		int out = 0;
		// Walks the set bits with nextSetBit, so columns come out in ascending order.
		for (int column = columns.nextSetBit(0); column >= 0; column = columns.nextSetBit(column + 1)) {
			result[out++] = column;
		}
		return result;
	}

	/**
	 * The message is printed only when the named system property is true, but the decline is
	 * always recorded in the metrics under the "irKernel" label.
	 */
	private static void decline(TupleExpr declineTarget, String reason) {
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug"))
			System.err.println("[ir-lowering] decline: " + reason);
		LmdbNativeAttemptMetrics.recordDecline(declineTarget, "irKernel", reason);
	}

	/**
	 * Mutable state for a single lowering pass; its methods share the depth lists, the column maps
	 * and the masks below, so calls must follow the walk order.
	 */
	static final class Builder {

		/**
		 * Slot-to-column pins set while a lexical-frame left join lowers its branches; the
		 * previous pins are always restored in that method's finally block.
		 */
		private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		/**
		 * Maps a slot to its witness column and also carries an outer depth (-1 until set) and a
		 * nullable-correlation flag; the copy constructor copies all three, so a copy can be
		 * changed without touching its source.
		 */
		private static final class WitnessColumns extends HashMap<Integer, Integer> {
			private static final long serialVersionUID = 1L;
			int outerDepth = -1;
			boolean nullableOuterCorrelation;

			WitnessColumns() {
			}

			WitnessColumns(WitnessColumns source) {
				super(source);
				this.outerDepth = source.outerDepth;
				this.nullableOuterCorrelation = source.nullableOuterCorrelation;
			}
		}

		private static final int UNASSIGNED_DOMAIN = -2;
		final RowState row;
		/**
		 * Slots bound on entry, taken from the row's bound mask; only bits below 64 can be
		 * present.
		 */
		final long entryMask;
		/**
		 * Entry slots that are temporarily treated as unbound; lowerLexicalFrameLeftJoin sets bits
		 * here and always restores the previous mask.
		 */
		long hiddenSlotMask;
		final String reasonPrefix;
		boolean preferScans;
		boolean suppressHash;
		Set<Long> scanPredicates;
		boolean scanVariablePredicates;
		boolean allowFixedContexts;
		/**
		 * Slots known to be bound on every row; appendPhysicalBindings adds bits only when assured
		 * is true, and optional lowering restores the value saved before the arm, because an
		 * optional arm may leave a slot unbound.
		 */
		long assuredMask;
		long aggregateInputAssuredMask;
		String reason;

		/** Nodes per join depth; index = the walk's loop depth. */
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
		/**
		 * Nodes that run at entry depth; lowerLexicalFrameLeftJoin adds aliases here that copy
		 * non-column entry operands into columns.
		 */
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();
		/** Filter nodes per join depth. */
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();
		final List<LmdbNativeKernelIr.Node> terminalCompatibility = new ArrayList<>();
		/**
		 * While a branch is lowered this holds the branch's depth and it is then restored; -1
		 * while no branch is active.
		 */
		int filterDepthFloor = -1;
		final List<Long> constants = new ArrayList<>();
		final List<Integer> entrySlotIds = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
		final List<LmdbNativeKernelBindings.PlanRequest> planRequests = new ArrayList<>();
		/**
		 * One bit per column index for columns written by an optional arm, which may therefore be
		 * unbound.
		 */
		long optionalColMask;

		/**
		 * A slot is fresh when it is in range, has no column yet, and is not visible as an entry
		 * binding; a bit in hiddenSlotMask makes an entry-bound slot count as fresh.
		 */
		private boolean slotFresh(int slot) {
			return slot >= 0 && slot < slotColumn.length
					&& ((entryMask & ~hiddenSlotMask) >>> slot & 1L) == 0
					&& slotColumn[slot] < 0;
		}

		private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
		}

		/** Replaces constant-bound slot terms with plain constants, remembering the slots they bind. */
		private PhysicalPattern physicalPattern(PatternPlan original) {
			Term[] planned = new Term[] { original.s, original.p, original.o, original.c };
			Term[] physical = planned.clone();
			int[] slots = new int[planned.length];
			long[] ids = new long[planned.length];
			int count = 0;
			for (int i = 0; i < planned.length; i++) {
				Term term = planned[i];
				if (term.bindConstant && term.isConstant()) {
					slots[count] = term.slot;
					ids[count] = term.constant;
					count++;
					physical[i] = Term.constant(term.constant);
				}
			}
			// When no term is constant-bound, the original plan is reused and both arrays are
			// empty.
			if (count == 0)
				return new PhysicalPattern(original, new int[0], new long[0]);
			PatternPlan pattern = new PatternPlan(physical[0], physical[1], physical[2], physical[3],
					original.contexts, original.namedContextScope, original.statementOrder, original.indexName,
					original.range, original.staticEstimate, original.accessProfile);
			// Example: if p is constant-bound to id 17 through slot 4, p becomes
			// Term.constant(17), constantSlots is [4] and constantIds is [17]; the arrays are
			// trimmed to count.
			return new PhysicalPattern(pattern, Arrays.copyOf(slots, count), Arrays.copyOf(ids, count));
		}

		/**
		 * For each constant-bound slot this ensures the slot has a column and aliases any earlier
		 * operand into it, then emits a compatibility filter against the constant before binding
		 * the constant into the column; it stops with a reason on the first slot that is out of
		 * range.
		 */
		private boolean appendPhysicalBindings(PhysicalPattern physical, boolean assured) {
			for (int i = 0; i < physical.constantSlots.length; i++) {
				int slot = physical.constantSlots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "constant-slot-range";
					return false;
				}
				LmdbNativeKernelIr.Operand previous = slotOperand(slot);
				int column = slotColumn[slot];
				if (column < 0)
					column = newColumn(slot);
				// The alias is skipped when the earlier operand already refers to this same
				// column.
				if (previous != null && (previous.kind != 2 || previous.index != column))
					currentDepthNodes()
							.add(new LmdbNativeKernelIr.BindAlias(previous, column));
				int constant = constantIndex(physical.constantIds[i]);
				currentDepthNodes().add(new LmdbNativeKernelIr.FilterEntryCompatible(
						LmdbNativeKernelIr.Operand.col(column), constant));
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constant), column));
				if (assured)
					assuredMask |= 1L << slot;
			}
			return true;
		}

		/**
		 * Unlike appendPhysicalBindings, this writes into the caller's keyNodes and leaves the
		 * depth lists alone.
		 */
		private boolean appendWitnessBindings(PhysicalPattern physical, WitnessColumns witnessColumns,
				List<LmdbNativeKernelIr.Node> keyNodes) {
			for (int i = 0; i < physical.constantSlots.length; i++) {
				int slot = physical.constantSlots[i];
				if (slot < 0 || slot >= slotColumn.length) {
					reason = reasonPrefix + "constant-slot-range";
					return false;
				}
				// A slot bound on entry or already given a column correlates with outer rows, so
				// it must resolve to a witness operand; failing to resolve it declines the whole
				// lowering.
				boolean correlatedConstant = (entryMask >>> slot & 1L) != 0 || slotColumn[slot] >= 0;
				LmdbNativeKernelIr.Operand operand = witnessOperand(Term.slot(slot), witnessColumns);
				if (operand == null && correlatedConstant) {
					reason = reasonPrefix + "witness-constant-slot-nullable";
					return false;
				}
				// An uncorrelated slot with no operand gets a scratch column, recorded in
				// witnessColumns so later lookups find it.
				if (operand == null) {
					int column = scratchColumn();
					witnessColumns.put(slot, column);
					operand = LmdbNativeKernelIr.Operand.col(column);
				}
				int constant = constantIndex(physical.constantIds[i]);
				// Slots held in witnessColumns are filtered and bound like physical bindings; an
				// operand that resolved outside the map only gets an id comparison against the
				// constant.
				if (witnessColumns.containsKey(slot)) {
					keyNodes.add(new LmdbNativeKernelIr.FilterEntryCompatible(operand, constant));
					keyNodes.add(new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.constant(constant), operand.index));
				} else {
					keyNodes.add(new LmdbNativeKernelIr.FilterCompareId(false, operand,
							LmdbNativeKernelIr.Operand.constant(constant)));
				}
			}
			return true;
		}

		/** True when the operand is a column written by an optional arm, which may be unbound. */
		private boolean operandMaybeNull(LmdbNativeKernelIr.Operand operand) {
			return operand.kind == 2 && (optionalColMask >>> operand.index & 1L) == 1L;
		}

		/**
		 * Lowers one optional join arm: a plain constant-predicate pattern with one bound endpoint and one fresh
		 * endpoint becomes a left probe; everything else becomes a left group.
		 */
		boolean lowerOptionalArm(SlotPlan arm) {
			// Cached scalar columns are dropped, so the arm cannot reuse a scalar value computed
			// before it.
			reusableScalars.clear();
			if (!preferScans && arm instanceof PatternPlan) {
				PhysicalPattern physical = physicalPattern((PatternPlan) arm);
				PatternPlan pattern = physical.pattern;
				if (prefersPatternScan(pattern))
					return lowerOptionalGroup(arm);
				// Patterns with constant-bound slots need the filter-and-bind sequence, which only
				// the group path emits.
				if (physical.constantSlots.length > 0)
					return lowerOptionalGroup(arm);
				// Endpoint probes only handle a plain constant-predicate pattern.
				if (pattern.range != null || pattern.hasRepeatedSlot() || pattern.namedContextScope
						|| !pattern.p.isConstant() || pattern.p.hasSlot() || pattern.c.hasSlot()
						|| pattern.c.isConstant() || pattern.contexts.isFixed() || pattern.statementOrder != null)
					return lowerOptionalGroup(arm);
				LmdbNativeKernelIr.Operand subjectOperand = operandOf(pattern.s);
				LmdbNativeKernelIr.Operand objectOperand = operandOf(pattern.o);
				// A probe key taken from a column an earlier optional arm wrote might be unbound,
				// so such patterns fall back to a group.
				if ((subjectOperand != null && operandMaybeNull(subjectOperand))
						|| (objectOperand != null && operandMaybeNull(objectOperand)))
					return lowerOptionalGroup(arm);

				// Probe from a bound subject to a fresh object column, or the reverse.
				if (subjectOperand != null && objectOperand == null
						&& pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
					// The probe gets its own depth, and its output column is marked optional
					// because a left probe can leave it unbound; the adjacency flag is true for
					// the subject-to-object direction and false for the reverse.
					openDepth();
					int edge = adjacency(pattern.p.constant, true, false);
					int outColumn = newColumn(pattern.o.slot);
					optionalColMask |= 1L << outColumn;
					currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(edge, subjectOperand, outColumn));
					return appendPhysicalBindings(physical, false);
				}
				if (objectOperand != null && subjectOperand == null
						&& pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
					openDepth();
					int edge = adjacency(pattern.p.constant, false, false);
					int outColumn = newColumn(pattern.s.slot);
					optionalColMask |= 1L << outColumn;
					currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(edge, objectOperand, outColumn));
					return appendPhysicalBindings(physical, false);
				}
				return lowerOptionalGroup(arm);
			}
			return lowerOptionalGroup(arm);
		}

		/**
		 * Opens a home depth, lowers the arm at a deeper depth with the filter floor pinned there,
		 * then harvests the arm's depths into one left group at the home depth; on failure the
		 * partial depths are harvested and thrown away.
		 */
		private boolean lowerOptionalGroup(SlotPlan arm) {
			// Entry bindings the arm writes are first copied into columns at the home depth.
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			long armEntryBindings = arm.producedMask()
					& entryMask & ~hiddenSlotMask;
			// Visits set bits from lowest to highest by clearing the lowest bit each round; for
			// example, 0b1010 visits slot 1 and then slot 3.
			while (armEntryBindings != 0) {
				int slot = Long.numberOfTrailingZeros(armEntryBindings);
				armEntryBindings &= armEntryBindings - 1;
				if (slotColumn[slot] >= 0)
					continue;
				LmdbNativeKernelIr.Operand entryValue = slotOperand(slot);
				if (entryValue != null) {
					int column = newColumn(slot);
					nodesPerDepth.get(homeDepth)
							.add(new LmdbNativeKernelIr.BindAlias(entryValue, column));
				}
			}
			// This snapshot is taken after the entry copies, so those columns count as live before
			// the group and get restored rather than reset.
			int[] saveColumns = slotColumn.clone();
			long saveAssured = assuredMask;
			openDepth();
			int armDepth = nodesPerDepth.size() - 1;
			int saveFilterDepthFloor = filterDepthFloor;
			filterDepthFloor = armDepth;
			List<MaskedFilter> armFilters = new ArrayList<>(0);
			boolean armLowered;
			try {
				armLowered = lowerJoinOperand(arm, armFilters, row, false)
						&& lowerBranchFilters(armFilters, armDepth);
			} finally {
				filterDepthFloor = saveFilterDepthFloor;
			}
			if (!armLowered) {
				harvestDepths(armDepth);
				return false;
			}
			List<LmdbNativeKernelIr.Node> nodes = harvestDepths(armDepth);
			if (nodes.isEmpty()) {
				reason = reasonPrefix + "optional-arm-empty";
				return false;
			}
			// Columns first assigned inside the arm are marked optional and moved to the home
			// depth, where the left group that writes them lives.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (saveColumns[slot] < 0 && slotColumn[slot] >= 0) {
					optionalColMask |= 1L << slotColumn[slot];
					slotColumnDepth[slot] = homeDepth;
				}
			}
			assuredMask = saveAssured;
			BitSet entryLive = new BitSet();
			for (int column : saveColumns)
				if (column >= 0)
					entryLive.set(column);
			nodesPerDepth.get(homeDepth).add(leftGroupWithFrame(nodes, entryLive));
			return true;
		}

		/**
		 * Lowers a left join whose lexical problem slots must see entry values in both branches:
		 * those slots are hidden and pinned to entry columns, the left and right sides are lowered
		 * in separate branches, and the slots are then pointed back at their entry columns.
		 */
		private boolean lowerLexicalFrameLeftJoin(LeftJoinPlan leftJoin, List<MaskedFilter> filters,
				RowState row) {
			int[] boundary = leftJoin.lexicalProblemSlots;
			int[] slots = new int[boundary.length];
			int[] entryColumns = new int[boundary.length];
			int active = 0;
			for (int slot : boundary) {
				LmdbNativeKernelIr.Operand operand = slotOperand(slot);
				// Boundary slots with no operand take no part in the frame; if none remain, the
				// join is lowered as its left side followed by an ordinary optional arm.
				if (operand == null)
					continue;
				int entryColumn;
				if (operand.kind == 2)
					entryColumn = operand.index;
				else {
					entryColumn = newColumn(slot);
					entryDepthFilters.add(new LmdbNativeKernelIr.BindAlias(operand, entryColumn));
				}
				slots[active] = slot;
				entryColumns[active] = entryColumn;
				active++;
			}
			if (active == 0) {
				return lowerJoinOperand(leftJoin.left, filters, row, false)
						&& lowerOptionalArm(leftJoin.right);
			}
			slots = Arrays.copyOf(slots, active);
			entryColumns = Arrays.copyOf(entryColumns, active);

			int startDepth = nodesPerDepth.size();
			int[] saveColumns = slotColumn.clone();
			int[] saveDepths = slotColumnDepth.clone();
			long saveAssured = assuredMask;
			// All of this state is rolled back in the finally block when lowering fails; the
			// hidden mask and the pins are restored even when it succeeds.
			long saveHidden = hiddenSlotMask;
			Map<Integer, Integer> savePins = new HashMap<>(pinnedColumns);
			boolean succeeded = false;
			try {
				openDepth();
				int leftDepth = nodesPerDepth.size() - 1;
				for (int i = 0; i < active; i++) {
					int slot = slots[i];
					hiddenSlotMask |= 1L << slot;
					pinnedColumns.put(slot, entryColumns[i]);
					slotColumn[slot] = -1;
					slotColumnDepth[slot] = -1;
				}
				openDepth();
				int leftBranch = nodesPerDepth.size() - 1;
				int saveFilterFloor = filterDepthFloor;
				filterDepthFloor = leftBranch;
				List<MaskedFilter> leftFilters = new ArrayList<>(0);
				boolean leftOk;
				try {
					leftOk = lowerJoinOperand(leftJoin.left, leftFilters, row, false)
							&& lowerBranchFilters(leftFilters, leftBranch);
				} finally {
					filterDepthFloor = saveFilterFloor;
				}
				if (!leftOk)
					return false;
				List<LmdbNativeKernelIr.Node> left = harvestDepths(leftBranch);
				if (left.isEmpty()) {
					reason = reasonPrefix + "lexical-left-empty";
					return false;
				}
				long leftAssured = assuredMask;
				int[] leftColumns = slotColumn.clone();

				// The boundary slots are cleared again so the right side does not reuse column
				// assignments made by the left side.
				for (int slot : slots) {
					slotColumn[slot] = -1;
					slotColumnDepth[slot] = -1;
				}
				openDepth();
				int rightBranch = nodesPerDepth.size() - 1;
				saveFilterFloor = filterDepthFloor;
				filterDepthFloor = rightBranch;
				List<MaskedFilter> rightFilters = new ArrayList<>(0);
				boolean rightOk;
				try {
					rightOk = lowerJoinOperand(leftJoin.right, rightFilters, row, false)
							&& lowerBranchFilters(rightFilters, rightBranch);
				} finally {
					filterDepthFloor = saveFilterFloor;
				}
				if (!rightOk)
					return false;
				List<LmdbNativeKernelIr.Node> right = harvestDepths(rightBranch);
				if (right.isEmpty()) {
					reason = reasonPrefix + "lexical-right-empty";
					return false;
				}
				// Columns the right side adds beyond the left side's columns are optional and
				// belong to the frame's depth.
				for (int slot = 0; slot < slotColumn.length; slot++) {
					if (leftColumns[slot] < 0 && slotColumn[slot] >= 0) {
						optionalColMask |= 1L << slotColumn[slot];
						slotColumnDepth[slot] = leftDepth;
					}
				}
				for (int i = 0; i < active; i++) {
					int slot = slots[i];
					slotColumn[slot] = entryColumns[i];
					slotColumnDepth[slot] = saveDepths[slot];
				}
				// Because & binds before |, this is leftAssured | (saveAssured & mask(slots)).
				// Example: leftAssured 0b0110, saveAssured 0b0001 and slots [0,3] give 0b0110 |
				// 0b0001 = 0b0111.
				assuredMask = leftAssured | saveAssured & mask(slots);
				nodesPerDepth.get(leftDepth).add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
						left, right, entryColumns));
				succeeded = true;
				return true;
			} finally {
				hiddenSlotMask = saveHidden;
				pinnedColumns.clear();
				pinnedColumns.putAll(savePins);
				if (!succeeded) {
					harvestDepths(startDepth);
					System.arraycopy(saveColumns, 0, slotColumn, 0, slotColumn.length);
					System.arraycopy(saveDepths, 0, slotColumnDepth, 0, slotColumnDepth.length);
					assuredMask = saveAssured;
				}
			}
		}

		/**
		 * Sets one bit per listed slot.
		 */
		private static long mask(int[] slots) {
			long result = 0;
			for (int slot : slots)
				result |= 1L << slot;
			return result;
		}

		final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
		final List<LmdbNativeKernelBindings.NodePredicateRequest> nodePredicateRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.DynamicRequest> dynamicRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
		final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();
		final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();
		private record ScalarReuseOperand(int kind, int index) {
		}

		private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands,
				boolean replaySafe, boolean setNullOnError) {
			/**
			 * Operands are stored as an unmodifiable List.copyOf, so the key's equality and hash
			 * are not tied to the caller's list.
			 */
			ScalarReuseKey {
				operands = List.copyOf(operands);
			}
		}

		/** Scalar plan and operand columns to the single column holding its current value. */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
		final List<Integer> columnEngineSlots = new ArrayList<>();
		final List<Integer> columnOrderedDomains = new ArrayList<>();
		final List<MaskedFilter> residualFilters = new ArrayList<>();
		final List<MaskedFilter> kernelResiduals = new ArrayList<>();
		final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();
		/**
		 * Column index per slot, -1 while unassigned; the constructor fills it with -1.
		 */
		final int[] slotColumn;
		/**
		 * Depth at which each slot's column was assigned; arms that bind a slot move its entry to
		 * their home depth.
		 */
		final int[] slotColumnDepth;
		int joinOperands;

		Builder(RowState row, String reasonPrefix) {
			this.row = row;
			this.reasonPrefix = reasonPrefix;
			// Stays at "unknown" until a failing step stores a specific reason.
			this.reason = reasonPrefix + "unknown";
			this.entryMask = row.boundMask();
			this.slotColumn = new int[row.slots.length];
			this.slotColumnDepth = new int[row.slots.length];
			Arrays.fill(slotColumn, -1);
		}

		/** Current walk-loop depth; -1 before any depth is opened. */
		private int depth() {
			return nodesPerDepth.size() - 1;
		}

		/**
		 * Requires openDepth to have run at least once; otherwise the get index is -1.
		 */
		private List<LmdbNativeKernelIr.Node> currentDepthNodes() {
			return nodesPerDepth.get(nodesPerDepth.size() - 1);
		}

		/**
		 * Keeps nodesPerDepth and filtersPerDepth the same length, and clears scalar reuse so
		 * cached scalar columns never cross a depth boundary.
		 */
		private void openDepth() {
			nodesPerDepth.add(new ArrayList<>());
			filtersPerDepth.add(new ArrayList<>());
			reusableScalars.clear();
		}

		/** Counts reordering barriers before the given depth and position, in depth-major order. */
		private int barrierCountBefore(int emissionDepth, int emissionIndex) {
			int barriers = 0;
			for (int depth = 0; depth < emissionDepth; depth++)
				for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(depth))
					if (node.reorderingBarrier())
						barriers++;
			if (emissionDepth >= 0 && emissionDepth < nodesPerDepth.size()) {
				List<LmdbNativeKernelIr.Node> current = nodesPerDepth.get(emissionDepth);
				for (int index = 0; index < Math.min(emissionIndex, current.size()); index++)
					if (current.get(index).reorderingBarrier())
						barriers++;
			}
			return barriers;
		}
	}
}
