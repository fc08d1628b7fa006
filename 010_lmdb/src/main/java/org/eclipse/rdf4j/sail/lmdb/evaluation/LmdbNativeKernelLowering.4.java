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
import org.eclipse.rdf4j.sail.lmdb.LmdbKeyRange;

/**
 * Lowers query plans into native kernel nodes. The {@code Builder} collects the nodes per depth together with
 * the columns, constants and view requests they refer to.
 */
@Experimental
final class LmdbNativeKernelLowering {

	static final class Builder {
	final RowState row;

	final long entryMask;

	long hiddenSlotMask;

	final String reasonPrefix;

	boolean preferScans;

	Set<Long> scanPredicates;

	boolean scanVariablePredicates;

	/**
	 * One bit per slot, set when a binding is guaranteed to hold.
	 */
	long assuredMask;

	String reason;

	final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();
	final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();

	final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();

	/**
	 * -1 means no floor is in effect.
	 */
	int filterDepthFloor = -1;

	final List<Long> constants = new ArrayList<>();

	final List<Integer> entrySlotIds = new ArrayList<>();

	/**
	 * One bit per column, set when the column may be unbound after an optional part.
	 */
	long optionalColMask;

	private record PhysicalPattern(PatternPlan pattern, int[] constantSlots, long[] constantIds) {
	}

	private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

	private static final class WitnessColumns extends HashMap<Integer, Integer> {
		private static final long serialVersionUID = 1L;
		int outerDepth = -1;
		boolean nullableOuterCorrelation;

		WitnessColumns() {
		}

		/**
		 * Copies the correlation state as well as the map, so a copy can be extended without
		 * changing its source.
		 */
		WitnessColumns(WitnessColumns source) {
			super(source);
			outerDepth = source.outerDepth;
			nullableOuterCorrelation = source.nullableOuterCorrelation;
		}
	}

	private boolean appendPhysicalBindings(PhysicalPattern physical, boolean assured) {
		for (int i = 0; i < physical.constantSlots.length; i++) {
			int slot = physical.constantSlots[i];
			if (slot < 0 || slot >= slotColumn.length) {
				reason = reasonPrefix + "constant-slot-range";
				return false;
			}
			LmdbNativeKernelIr.Operand existing = slotOperand(slot);
			int column = slotColumn[slot];
			if (column < 0) {
				column = newColumn(slot);
			}
			// The existing value is copied into the slot's column before the filter, so the
			// compatibility check sees it. No alias is needed when the operand already is that
			// column.
			if (existing != null && (existing.kind != 2 || existing.index != column)) {
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(existing, column));
			}
			int constant = constantIndex(physical.constantIds[i]);
			currentDepthNodes().add(new LmdbNativeKernelIr.FilterEntryCompatible(
					LmdbNativeKernelIr.Operand.col(column), constant));
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.constant(constant), column));
			// Each slot is one bit of a 64-bit mask, so only slots 0 to 63 get distinct bits; the
			// same limit applies to columns in optionalColMask.
			if (assured) {
				assuredMask |= 1L << slot;
			}
		}
		return true;
	}

	private boolean appendWitnessBindings(PhysicalPattern physical, WitnessColumns witnessCols,
			List<LmdbNativeKernelIr.Node> pipeline) {
		for (int i = 0; i < physical.constantSlots.length; i++) {
			int slot = physical.constantSlots[i];
			if (slot < 0 || slot >= slotColumn.length) {
				reason = reasonPrefix + "constant-slot-range";
				return false;
			}
			// A slot counts as outer when it is entry-bound or already has a column. Such a slot
			// must resolve through the witness, or the constant check could compare against a
			// value that may be missing.
			boolean outer = (entryMask >>> slot & 1L) != 0 || slotColumn[slot] >= 0;
			LmdbNativeKernelIr.Operand existing = witnessOperand(Term.slot(slot), witnessCols);
			if (existing == null && outer) {
				reason = reasonPrefix + "witness-constant-slot-nullable";
				return false;
			}
			if (existing == null) {
				int column = scratchColumn();
				witnessCols.put(slot, column);
				existing = LmdbNativeKernelIr.Operand.col(column);
			}
			int constant = constantIndex(physical.constantIds[i]);
			// This is always true for a slot given a scratch column just above. Other slots are
			// compared with the constant rather than rebound.
			if (witnessCols.containsKey(slot)) {
				pipeline.add(new LmdbNativeKernelIr.FilterEntryCompatible(existing, constant));
				pipeline.add(new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.constant(constant),
						existing.index));
			} else {
				pipeline.add(new LmdbNativeKernelIr.FilterCompareId(false, existing,
						LmdbNativeKernelIr.Operand.constant(constant)));
			}
		}
		return true;
	}

	private boolean operandMaybeNull(LmdbNativeKernelIr.Operand operand) {
		return operand.kind == 2 && (optionalColMask >>> operand.index & 1L) == 1L;
	}

	boolean lowerOptionalArm(SlotPlan arm) {
		// Split boundary: nothing from the main pipeline is reusable inside the optional
		// arm, so reuse must never reach past this point.
		reusableScalars.clear();
		// Single-pattern optional arm: lower it as one left probe where possible.
		if (!preferScans && arm instanceof PatternPlan) {
			PhysicalPattern physical = physicalPattern((PatternPlan) arm);
			PatternPlan pattern = physical.pattern;
			if (prefersPatternScan(pattern)) {
				return lowerOptionalGroup(arm);
			}
			if (physical.constantSlots.length > 0) {
				return lowerOptionalGroup(arm);
			}
			if (pattern.range != null || pattern.hasRepeatedSlot() || pattern.namedContextScope
					|| !pattern.p.isConstant() || pattern.p.hasSlot()
					|| pattern.c.hasSlot() || pattern.c.isConstant() || pattern.contexts.isFixed()
					|| pattern.statementOrder != null) {
				return lowerOptionalGroup(arm);
			}
			LmdbNativeKernelIr.Operand subject = operandOf(pattern.s);
			LmdbNativeKernelIr.Operand object = operandOf(pattern.o);
			// A possibly null input could make the probe see no key, so such arms go through the
			// general group path.
			if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
				return lowerOptionalGroup(arm);
			}
			// A left probe is used only when exactly one end is known and the other end is a slot
			// with no value yet. bySubject is true when probing from the subject.
			if (subject != null && object == null && pattern.o.hasSlot() && slotFresh(pattern.o.slot)) {
				openDepth();
				int adj = adjacency(pattern.p.constant, true, false);
				int column = newColumn(pattern.o.slot);
				optionalColMask |= 1L << column;
				currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(adj, subject, column));
				// The binding is not assured because the probe may leave the column empty.
				return appendPhysicalBindings(physical, false);
			}
			if (object != null && subject == null && pattern.s.hasSlot() && slotFresh(pattern.s.slot)) {
				openDepth();
				int adj = adjacency(pattern.p.constant, false, false);
				int column = newColumn(pattern.s.slot);
				optionalColMask |= 1L << column;
				currentDepthNodes().add(new LmdbNativeKernelIr.LeftProbe(adj, object, column));
				return appendPhysicalBindings(physical, false);
			}
			return lowerOptionalGroup(arm);
		}
		return lowerOptionalGroup(arm);
	}

	private boolean lowerOptionalGroup(SlotPlan arm) {
		// Entry bindings written by the arm rebind into a fresh column at the arm's
		// home depth.
		openDepth();
		int homeDepth = nodesPerDepth.size() - 1;
		// Entry-bound slots that the arm may write are copied into local columns before the arm
		// runs. Hidden slots are excluded because they have no operand.
		long entryBindingsWrittenByArm = arm.producedMask() & entryMask & ~hiddenSlotMask;
		while (entryBindingsWrittenByArm != 0) {
			int slot = Long.numberOfTrailingZeros(entryBindingsWrittenByArm);
			entryBindingsWrittenByArm &= entryBindingsWrittenByArm - 1;
			if (slotColumn[slot] >= 0) {
				continue;
			}
			LmdbNativeKernelIr.Operand entry = slotOperand(slot);
			if (entry != null) {
				int column = newColumn(slot);
				nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.BindAlias(entry, column));
			}
		}
		// This snapshot is taken after the alias columns above. Those columns therefore count as
		// inherited and are not marked optional.
		int[] columnsBefore = slotColumn.clone();
		long assuredBefore = assuredMask;
		openDepth();
		int depthMark = nodesPerDepth.size() - 1;
		int previousFilterDepthFloor = filterDepthFloor;
		// Filters raised while lowering the arm must not land below the arm's first depth. The
		// previous floor is restored even if lowering throws.
		filterDepthFloor = depthMark;
		List<MaskedFilter> armFilters = new ArrayList<>(0);
		boolean lowered;
		try {
			lowered = lowerJoinOperand(arm, armFilters, row, false)
					&& lowerBranchFilters(armFilters, depthMark);
		} finally {
			filterDepthFloor = previousFilterDepthFloor;
		}
		if (!lowered) {
			harvestDepths(depthMark);
			return false;
		}
		List<LmdbNativeKernelIr.Node> armNodes = harvestDepths(depthMark);
		if (armNodes.isEmpty()) {
			reason = reasonPrefix + "optional-arm-empty";
			return false;
		}
		// Any slot that got its first column inside the arm may stay unbound when the arm does not
		// match. Its column is marked as maybe-null and homed at the group's depth.
		for (int slot = 0; slot < slotColumn.length; slot++) {
			if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
				optionalColMask |= 1L << slotColumn[slot];
				slotColumnDepth[slot] = homeDepth;
			}
		}
		// Bindings made inside the arm are not assured after the group.
		assuredMask = assuredBefore;
		// The arm frame owns only columns live on entry.
		BitSet inheritedColumns = new BitSet();
		for (int column : columnsBefore) {
			if (column >= 0) {
				inheritedColumns.set(column);
			}
		}
		nodesPerDepth.get(homeDepth)
				.add(leftGroupWithFrame(armNodes, inheritedColumns));
		return true;
	}

	private boolean lowerLexicalFrameLeftJoin(LeftJoinPlan leftJoin, List<MaskedFilter> enclosingFilters,
			RowState row) {
		int[] candidateSlots = leftJoin.lexicalProblemSlots;
		int[] activeSlots = new int[candidateSlots.length];
		int[] problemCols = new int[candidateSlots.length];
		int active = 0;
		for (int slot : candidateSlots) {
			LmdbNativeKernelIr.Operand saved = slotOperand(slot);
			if (saved == null) {
				continue;
			}
			int column;
			// The code treats a kind 2 operand as a column and reuses its index. Any other saved
			// operand is first copied into a new column by an entry-depth BindAlias, so the frame
			// has a column for every problem slot.
			if (saved.kind == 2) {
				column = saved.index;
			} else {
				column = newColumn(slot);
				entryDepthFilters.add(new LmdbNativeKernelIr.BindAlias(saved, column));
			}
			activeSlots[active] = slot;
			problemCols[active] = column;
			active++;
		}
		// If no candidate slot has an operand, there is nothing to hide. The join then lowers as a
		// plain left side followed by an optional arm.
		if (active == 0) {
			return lowerJoinOperand(leftJoin.left, enclosingFilters, row, false)
					&& lowerOptionalArm(leftJoin.right);
		}
		activeSlots = java.util.Arrays.copyOf(activeSlots, active);
		problemCols = java.util.Arrays.copyOf(problemCols, active);

		int branchBase = nodesPerDepth.size();
		int[] columnsBefore = slotColumn.clone();
		int[] depthsBefore = slotColumnDepth.clone();
		long assuredBefore = assuredMask;
		long previousHidden = hiddenSlotMask;
		Map<Integer, Integer> previousPins = new HashMap<>(pinnedColumns);
		boolean completed = false;
		try {
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			for (int i = 0; i < active; i++) {
				int slot = activeSlots[i];
				hiddenSlotMask |= 1L << slot;
				// Pinning routes every newColumn call for this slot inside either branch back to
				// the slot's original column. Any rebinding therefore writes into the column that
				// LexicalFrameLeftJoin restores, and never into a fresh one.
				pinnedColumns.put(slot, problemCols[i]);
				// Make the problem slot invisible while lowering the join's left side.
				slotColumn[slot] = -1;
				slotColumnDepth[slot] = -1;
			}

			openDepth();
			int leftMark = nodesPerDepth.size() - 1;
			int previousFloor = filterDepthFloor;
			filterDepthFloor = leftMark;
			List<MaskedFilter> leftFilters = new ArrayList<>(0);
			boolean leftLowered;
			try {
				leftLowered = lowerJoinOperand(leftJoin.left, leftFilters, row, false)
						&& lowerBranchFilters(leftFilters, leftMark);
			} finally {
				filterDepthFloor = previousFloor;
			}
			if (!leftLowered) {
				return false;
			}
			List<LmdbNativeKernelIr.Node> leftNodes = harvestDepths(leftMark);
			if (leftNodes.isEmpty()) {
				reason = reasonPrefix + "lexical-left-empty";
				return false;
			}
			long assuredAfterLeft = assuredMask;
			int[] columnsAfterLeft = slotColumn.clone();

			// Hide the problem slots again before lowering the right side.
			for (int slot : activeSlots) {
				slotColumn[slot] = -1;
				slotColumnDepth[slot] = -1;
			}
			openDepth();
			int rightMark = nodesPerDepth.size() - 1;
			previousFloor = filterDepthFloor;
			filterDepthFloor = rightMark;
			List<MaskedFilter> rightFilters = new ArrayList<>(0);
			boolean rightLowered;
			try {
				rightLowered = lowerJoinOperand(leftJoin.right, rightFilters, row, false)
						&& lowerBranchFilters(rightFilters, rightMark);
			} finally {
				filterDepthFloor = previousFloor;
			}
			if (!rightLowered) {
				return false;
			}
			List<LmdbNativeKernelIr.Node> rightNodes = harvestDepths(rightMark);
			if (rightNodes.isEmpty()) {
				reason = reasonPrefix + "lexical-right-empty";
				return false;
			}
			// Only columns first bound by the right side are nullable. They are homed at the
			// frame's depth, like the columns in lowerOptionalGroup.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if (columnsAfterLeft[slot] < 0 && slotColumn[slot] >= 0) {
					optionalColMask |= 1L << slotColumn[slot];
					slotColumnDepth[slot] = homeDepth;
				}
			}
			for (int i = 0; i < active; i++) {
				int slot = activeSlots[i];
				// Restore the problem columns after the join.
				slotColumn[slot] = problemCols[i];
				slotColumnDepth[slot] = depthsBefore[slot];
			}
			// After the join, the assurances made by the left side are kept and those made by the
			// right side are dropped. The problem slots keep the assurance bits they had before
			// the join was lowered.
			assuredMask = assuredAfterLeft | (assuredBefore & mask(activeSlots));
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.LexicalFrameLeftJoin(
					leftNodes, rightNodes, problemCols));
			completed = true;
			return true;
		} finally {
			// The hidden mask and the pins are always restored. On failure, the depths opened
			// since branchBase are also harvested and the slot columns, depths and assurances are
			// rolled back, so a failed attempt leaves no partial frame behind.
			hiddenSlotMask = previousHidden;
			pinnedColumns.clear();
			pinnedColumns.putAll(previousPins);
			if (!completed) {
				harvestDepths(branchBase);
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
			}
		}
	}

	/**
	 * Builds a bit mask from slots; for example, {0, 3} gives 9.
	 */
	private static long mask(int[] slots) {
		long mask = 0;
		for (int slot : slots) {
			mask |= 1L << slot;
		}
		return mask;
	}

	final List<LmdbNativeKernelBindings.AdjacencyRequest> adjacencies = new ArrayList<>();
	final List<LmdbNativeKernelBindings.NodePredicateRequest> nodePredicateRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.DynamicRequest> dynamicRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.WildcardRequest> wildcardRequests = new ArrayList<>();
	final List<LmdbNativeKernelBindings.FilterHook> filterHooks = new ArrayList<>();

	final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();

	private record ScalarReuseOperand(int kind, int index) {
	}

	private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands, boolean replaySafe,
			boolean setNullOnError) {
		ScalarReuseKey {
			// The operands are copied, so later changes to the caller's list cannot alter a key
			// already in the map.
			operands = List.copyOf(operands);
		}
	}

	final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();

	final List<Integer> columnEngineSlots = new ArrayList<>();

	final List<Integer> columnOrderedDomains = new ArrayList<>();

	final List<MaskedFilter> residualFilters = new ArrayList<>();

	final List<MaskedFilter> kernelResiduals = new ArrayList<>();

	final List<LmdbNativeKernelBindings.ScanSite> scanSites = new ArrayList<>();

	final int[] slotColumn;

	final int[] slotColumnDepth;

	int joinOperands;

	Builder(RowState row, String reasonPrefix) {
		this.row = row;
		this.reasonPrefix = reasonPrefix;
		this.reason = reasonPrefix + "unknown";
		// Slots bound on entry, captured once.
		this.entryMask = row.boundMask();
		slotColumn = new int[row.slots.length];
		slotColumnDepth = new int[row.slots.length];
		// -1 means the slot has no local column yet. slotColumnDepth is only meaningful once a
		// column is set.
		Arrays.fill(slotColumn, -1);
	}

	private int depth() {
		return nodesPerDepth.size() - 1;
	}

	private List<LmdbNativeKernelIr.Node> currentDepthNodes() {
		return nodesPerDepth.get(nodesPerDepth.size() - 1);
	}

	private void openDepth() {
		nodesPerDepth.add(new ArrayList<>());
		filtersPerDepth.add(new ArrayList<>());
		reusableScalars.clear(); // barrier: reuse never survives past here
	}

	/**
	 * Counts the barriers in all earlier depths plus those among the first position nodes of
	 * atDepth. For example, with 2 barriers at depth 0 and [barrier, x, barrier] at depth 1,
	 * position 2 gives 3. A position past the end counts the whole depth.
	 */
	private int barrierCountBefore(int atDepth, int position) {
		int count = 0;
		for (int d = 0; d < atDepth; d++) {
			for (LmdbNativeKernelIr.Node node : nodesPerDepth.get(d)) {
				if (node.reorderingBarrier()) {
					count++;
				}
			}
		}
		if (atDepth >= 0 && atDepth < nodesPerDepth.size()) {
			List<LmdbNativeKernelIr.Node> nodes = nodesPerDepth.get(atDepth);
			for (int i = 0; i < Math.min(position, nodes.size()); i++) {
				if (nodes.get(i).reorderingBarrier()) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The number of columns allocated so far.
	 */
	private int columnDomain() {
		return columnEngineSlots.size();
	}

	private int allocateColumn(int engineSlot) {
		int column = columnEngineSlots.size();
		columnEngineSlots.add(engineSlot);
		// -2 marks a column that has no ordered domain yet.
		columnOrderedDomains.add(-2);
		return column;
	}

	private int newColumn(int engineSlot) {
		Integer pinned = pinnedColumns.get(engineSlot);
		// A pinned slot keeps its column. Scalars cached for that column are still dropped,
		// because the column is about to receive a new value.
		if (pinned != null) {
			invalidateScalarReuseForColumn(pinned);
			slotColumn[engineSlot] = pinned;
			slotColumnDepth[engineSlot] = depth();
			return pinned;
		}
		int column = allocateColumn(engineSlot);
		invalidateScalarReuseForColumn(column);
		slotColumn[engineSlot] = column;
		slotColumnDepth[engineSlot] = depth();
		return column;
	}

	private void invalidateScalarReuseForColumn(int column) {
		// Removes reuse entries that either write this column or read it as an operand.
		reusableScalars.entrySet().removeIf(entry -> entry.getValue() == column
				|| entry.getKey().operands().stream()
						.anyMatch(operand -> operand.kind() == 2
								&& operand.index() == column));
	}

	private void markOrderedDomain(int column, int domain) {
		// Marking any column a second time yields -1, even when the domain is the same.
		int current = columnOrderedDomains.get(column);
		// -2: no domain yet; -1: mixed domains.
		columnOrderedDomains.set(column,
				current == -2 ? domain : -1);
	}

	private boolean patternDomainHasSemanticOrder() {
		NativeLmdbQuerySource patternSource = row.source;
		// Only one level of SyntheticValueSource is unwrapped. A null source counts as unordered.
		if (patternSource instanceof SyntheticValueSource) {
			patternSource = ((SyntheticValueSource) patternSource).delegate;
		}
		return patternSource != null && patternSource.hasCanonicalIds();
	}

	private int constantIndex(long id) {
		// No deduplication: the same id interned twice gets two indices.
		constants.add(id);
		return constants.size() - 1;
	}

	private int adjacency(long predicate, boolean bySubject, boolean needsKeyEnum) {
		adjacencies.add(new LmdbNativeKernelBindings.AdjacencyRequest(predicate, bySubject, needsKeyEnum));
		return adjacencies.size() - 1;
	}

	private boolean prefersPredicateScan(long predicate) {
		return preferScans || (scanPredicates != null && scanPredicates.contains(predicate));
	}

	/**
	 * A constant predicate that also carries a slot follows scanVariablePredicates rather than the
	 * scan set.
	 */
	private boolean prefersPatternScan(PatternPlan pattern) {
		if (preferScans) {
			return true;
		}
		return pattern.p.isConstant()
				? !pattern.p.hasSlot() && prefersPredicateScan(pattern.p.constant)
				: scanVariablePredicates;
	}

	private int nodePredicateView(boolean bySubject) {
		for (int i = 0; i < nodePredicateRequests.size(); i++) {
			if (nodePredicateRequests.get(i).bySubject() == bySubject) {
				return i;
			}
		}
		nodePredicateRequests.add(new LmdbNativeKernelBindings.NodePredicateRequest(bySubject));
		return nodePredicateRequests.size() - 1;
	}

	private int dynamicView(boolean bySubject) {
		for (int i = 0; i < dynamicRequests.size(); i++) {
			if (dynamicRequests.get(i).bySubject() == bySubject) {
				return i;
			}
		}
		dynamicRequests.add(new LmdbNativeKernelBindings.DynamicRequest(bySubject));
		return dynamicRequests.size() - 1;
	}

	private int wildcardView(boolean bySubject) {
		// Unlike the other views, wildcard requests are never shared, so every call adds one.
		wildcardRequests.add(new LmdbNativeKernelBindings.WildcardRequest(bySubject));
		return wildcardRequests.size() - 1;
	}

	private LmdbNativeKernelBindings withVariablePredicateRequests(LmdbNativeKernelBindings bindings) {
		return bindings.withVariablePredicateRequests(
				nodePredicateRequests.toArray(new LmdbNativeKernelBindings.NodePredicateRequest[0]),
				dynamicRequests.toArray(new LmdbNativeKernelBindings.DynamicRequest[0]),
				wildcardRequests.toArray(new LmdbNativeKernelBindings.WildcardRequest[0]));
	}

	private int scan(StatementOrder order, LmdbKeyRange range) {
		return scan(order, range, false);
	}

	private int scan(StatementOrder order, LmdbKeyRange range, boolean forceLmdb) {
		scanSites.add(new LmdbNativeKernelBindings.ScanSite(order, range, forceLmdb));
		return scanSites.size() - 1;
	}

	/**
	 * Resolves a query-plan term to its kernel operand; constants intern into the constant pool, slots resolve
	 * through {@link #slotOperand}.
	 */
	private LmdbNativeKernelIr.Operand operandOf(Term term) {
		// A term that is both constant and slotted resolves through its slot. A term with neither
		// yields null.
		if (term.isConstant() && !term.hasSlot()) {
			return LmdbNativeKernelIr.Operand.constant(constantIndex(term.constant));
		}
		if (!term.hasSlot()) {
			return null;
		}
		return slotOperand(term.slot);
	}

	/**
	 * A hidden slot has no operand; an entry-bound slot becomes an entry operand (interned once), otherwise the
	 * slot's local column is used.
	 */
	private LmdbNativeKernelIr.Operand slotOperand(int slot) {
		if (slot < 0 || slot >= slotColumn.length) {
			return null;
		}
		if ((hiddenSlotMask >>> slot & 1L) == 1) {
			// Hidden while a lexical left join lowers its branches; only pinned columns
			// may stand for it.
			return null;
		}
		// The hidden check runs first, so a hidden entry slot also has no operand. An entry
		// binding wins over any local column for the same slot.
		if ((entryMask >>> slot & 1L) == 1) {
			int index = entrySlotIds.indexOf(slot);
			if (index < 0) {
				entrySlotIds.add(slot);
				index = entrySlotIds.size() - 1;
			}
			return LmdbNativeKernelIr.Operand.entry(index);
		}
		if (slotColumn[slot] >= 0) {
			return LmdbNativeKernelIr.Operand.col(slotColumn[slot]);
		}
		return null;
	}

	}
}
