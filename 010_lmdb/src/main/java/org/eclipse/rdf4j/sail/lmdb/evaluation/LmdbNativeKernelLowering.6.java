package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

	/**
	 * Number of computed BIND columns lowered to explicit native hooks by the current process.
	 */
	static final AtomicLong BIND_HOOK_LOWERINGS = new AtomicLong();

/**
 * Mutable join-body lowering state. A shape that cannot be lowered records a reason and makes
 * lowering return false.
 */
static final class Builder {
	private record ScalarReuseOperand(int kind, int index) {
	}

	private record ScalarReuseKey(
			NativeScalarPlan plan,
			List<ScalarReuseOperand> operands,
			boolean replaySafe,
			boolean setNullOnError) {
		ScalarReuseKey {
			// The operand list is copied so a key cannot change while it sits in the map.
			operands = List.copyOf(operands);
		}
	}

	final String reasonPrefix;
	String reason;
	long optionalColMask;
	final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();
	final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
	final int[] slotColumn;
	final List<Integer> columnOrderedDomains = new ArrayList<>();
	int joinOperands;

	/**
	 * Engine slots pinned to a column; copies targeting these slots never reuse an earlier scalar column.
	 */
	private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

/**
 * Appends the nodes of one depth to the pipeline, placing each filter as soon as the columns it reads are
 * available, its position lies within its bounds and the barrier count matches its original one. Filters
 * that could not be placed are appended at the end.
 */
	static void appendDepthPipeline(List<LmdbNativeKernelIr.Node> pipeline,
			List<LmdbNativeKernelIr.Node> nodes, List<LmdbNativeKernelIr.Node> filters, BitSet available,
			int columnDomain, int depth, int barrierBeforeDepth) {
		if (filters.isEmpty()) {
			for (LmdbNativeKernelIr.Node node : nodes) {
				pipeline.add(node);
				node.produced(available);
			}
			return;
		}
		List<BitSet> filterReads = new ArrayList<>(filters.size());
		List<FilterBounds> filterBounds = new ArrayList<>(filters.size());
		for (LmdbNativeKernelIr.Node filter : filters) {
			BitSet reads = readColumns(filter, columnDomain);
			filterReads.add(reads);
			filterBounds.add(filterBounds(filter, reads, nodes, depth));
		}
		// barriersAt[i] counts the reordering barriers before node i, starting from
		// barrierBeforeDepth. For example, with barrierBeforeDepth 1 and nodes [scan, barrier,
		// scan], the array is [1, 1, 2, 2].
		int[] barriersAt = new int[nodes.size() + 1];
		barriersAt[0] = barrierBeforeDepth;
		for (int i = 0; i < nodes.size(); i++) {
			barriersAt[i + 1] = barriersAt[i] + (nodes.get(i).reorderingBarrier() ? 1 : 0);
		}
		boolean[] emittedFilters = new boolean[filters.size()];
		// Position i means just before node i. Filters are tried both before and after each node,
		// so the slot between two nodes is checked twice.
		for (int i = 0; i < nodes.size(); i++) {
			appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, i,
					barriersAt[i]);
			LmdbNativeKernelIr.Node node = nodes.get(i);
			pipeline.add(node);
			BitSet produced = new BitSet();
			node.produced(produced);
			available.or(produced);
			appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, i + 1,
					barriersAt[i + 1]);
		}
		appendReadyFilters(pipeline, filters, filterReads, filterBounds, emittedFilters, available, nodes.size(),
				barriersAt[nodes.size()]);
		// Filters whose bounds, barrier count or reads never matched are still emitted after the
		// last node, in list order, so none is dropped.
		for (int i = 0; i < filters.size(); i++) {
			if (!emittedFilters[i]) {
				pipeline.add(filters.get(i));
			}
		}
	}

	private static void appendReadyFilters(
			List<LmdbNativeKernelIr.Node> pipeline,
			List<LmdbNativeKernelIr.Node> filters,
			List<BitSet> filterReads,
			List<FilterBounds> filterBounds,
			boolean[] emittedFilters,
			BitSet available,
			int position,
			int barrierCount) {
		// Emitting one filter can unblock a later filter held back by
		// crossesUnemittedFilterBoundary, so the scan repeats until nothing is placed. The lowest
		// ready index wins, which keeps list order among filters ready at the same position.
		while (true) {
			int selected = -1;
			for (int i = 0; i < filters.size(); i++) {
				if (emittedFilters[i]) {
					continue;
				}
				FilterBounds bounds = filterBounds.get(i);
				if (position >= bounds.earliest && position <= bounds.latest
						&& barrierCount == bounds.originalBarrierCount && containsAll(available, filterReads.get(i))
						&& !crossesUnemittedFilterBoundary(filters, emittedFilters, i)) {
					selected = i;
					break;
				}
			}
			if (selected < 0) {
				return;
			}
			pipeline.add(filters.get(selected));
			emittedFilters[selected] = true;
		}
	}

	/**
	 * A filter may not move ahead of an earlier unemitted filter when either of them is a reordering
	 * barrier.
	 */
	private static boolean crossesUnemittedFilterBoundary(
			List<LmdbNativeKernelIr.Node> filters, boolean[] emittedFilters, int candidate) {
		boolean candidateBarrier = filters.get(candidate).reorderingBarrier();
		for (int i = 0; i < candidate; i++) {
			if (!emittedFilters[i] && (candidateBarrier || filters.get(i).reorderingBarrier())) {
				return true;
			}
		}
		return false;
	}

	private static FilterBounds filterBounds(
			LmdbNativeKernelIr.Node filter,
			BitSet reads,
			List<LmdbNativeKernelIr.Node> nodes,
			int depth) {
		// A negative original stage means the current depth. A negative original position means
		// the end of this depth.
		int originalDepth = filter.originalFilterStage < 0 ? depth : filter.originalFilterStage;
		int originalPosition = filter.originalFilterPosition < 0 ? nodes.size() : filter.originalFilterPosition;
		int earliest = 0;
		int latest = nodes.size();
		// A node that produces a column the filter reads bounds the filter. If the node precedes
		// the filter's original place, the filter must follow it. Otherwise the filter must stay
		// ahead of it. For example, with original position 2, a producer at index 1 sets earliest
		// to 2, and a producer at index 3 sets latest to 3.
		for (int i = 0; i < nodes.size(); i++) {
			BitSet produced = new BitSet();
			nodes.get(i).produced(produced);
			if (produced.intersects(reads)) {
				boolean beforeOriginal = depth < originalDepth
						|| (depth == originalDepth && i < originalPosition);
				if (beforeOriginal) {
					earliest = Math.max(earliest, i + 1);
				} else {
					latest = Math.min(latest, i);
				}
			}
		}
		// A barrier filter at its original depth is pinned to its original position, clamped to
		// [0, nodes.size()]. If earliest ends up above latest, the filter is never placed inline
		// and goes to the tail.
		if (filter.reorderingBarrier() && originalDepth == depth) {
			int pinnedPosition = Math.max(0, Math.min(originalPosition, nodes.size()));
			earliest = Math.max(earliest, pinnedPosition);
			latest = Math.min(latest, pinnedPosition);
		}
		int originalBarrierCount = filter.originalFilterBarrierCount;
		return new FilterBounds(earliest, latest, originalBarrierCount);
	}

	private static final class FilterBounds {
		final int earliest;
		final int latest;
		final int originalBarrierCount;

		FilterBounds(int earliest, int latest, int originalBarrierCount) {
			this.earliest = earliest;
			this.latest = latest;
			this.originalBarrierCount = originalBarrierCount;
		}
	}

	private static boolean containsAll(BitSet available, BitSet required) {
		// The clone is needed because andNot mutates the receiver, and the caller's read set must
		// stay intact.
		BitSet missing = (BitSet) required.clone();
		missing.andNot(available);
		return missing.isEmpty();
	}

	/**
	 * Each column is probed on its own, so this costs columnDomain calls per filter.
	 */
	private static BitSet readColumns(LmdbNativeKernelIr.Node node, int columnDomain) {
		BitSet reads = new BitSet();
		for (int column = 0; column < columnDomain; column++) {
			BitSet candidate = new BitSet();
			candidate.set(column);
			if (LmdbNativeKernelIr.Kernel.readsColumns(node, candidate)) {
				reads.set(column);
			}
		}
		return reads;
	}

	private boolean lowerExtensionCopies(ExtensionPlan extension) {
		int firstHook = bindHooks.size();
		boolean needsSolutionScope = false;
		if (joinOperands == 0) {
			reason = reasonPrefix + "no-children";
			return false;
		}
		for (CopyBinding copy : extension.copies) {
			// This is accumulated over every copy of the extension and applied once at the end.
			needsSolutionScope |= !copy.encounterOrderReplaySafe;
			if (!slotFresh(copy.targetSlot)) {
				reason = reasonPrefix + "bind-target-bound";
				return false;
			}
			if (copy.termChecked) {
				reason = reasonPrefix + "bind-computed-value";
				return false;
			}
			// The reuse map is cleared before and after, so no scalar column is shared across a
			// general copy.
			if (copy.semanticValue != null || !copy.encounterOrderReplaySafe) {
				// Such copies go through a general hook with no scalar reuse around them.
				reusableScalars.clear();
				if (!lowerGeneralCopy(copy)) {
					return false;
				}
				reusableScalars.clear();
				continue;
			}
			if (copy.computedValue != null) {
				if (!lowerComputedValueCopy(copy)) {
					return false;
				}
				continue;
			}
			if (copy.computed != null) {
				if (!lowerComputedCopy(copy)) {
					return false;
				}
				continue;
			}
			LmdbNativeKernelIr.Operand source;
			if (copy.sourceSlot >= 0) {
				source = expressionOperand(copy.sourceSlot);
				if (source == null) {
					// No direct operand for the source slot: fall back to a general hook.
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					continue;
				}
			} else {
				source = LmdbNativeKernelIr.Operand.constant(constantIndex(copy.constant));
			}
			// Error-to-null copies whose source may be null need the general hook.
			if (copy.setNullOnError && operandMaybeNull(source)) {
				if (!lowerGeneralCopy(copy)) {
					return false;
				}
				continue;
			}
			int target = newColumn(copy.targetSlot);
			if (operandMaybeNull(source)) {
				// The mask holds one bit per column. Java takes a long shift count modulo 64, so
				// only columns 0 to 63 map to distinct bits.
				optionalColMask |= 1L << target;
			}
			// A kind-2 source with a recorded ordered domain passes that domain on to the target
			// column.
			if (source.kind == 2 && source.index < columnOrderedDomains.size()) {
				int orderedDomain = columnOrderedDomains.get(source.index);
				if (orderedDomain >= 0) {
					markOrderedDomain(target, orderedDomain);
				}
			}
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, target));
		}
		// Only the first hook added by this extension gets solution scope. If it added no hooks,
		// nothing changes.
		if (needsSolutionScope && bindHooks.size() > firstHook) {
			bindHooks.set(firstHook,
					bindHooks.get(firstHook).withSolutionScope());
		}
		return true;
	}

	/**
	 * Lowers a copy to a general bind hook over every slot of its required mask, reusing the column of an
	 * earlier identical scalar where possible.
	 */
	private boolean lowerGeneralCopy(CopyBinding copy) {
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		long mask = copy.requiredMask();
		// A negative mask (sign bit set) means the inputs are unknown.
		if (mask < 0) {
			// Unknown inputs: pass every available column.
			mask = availableColumnMask();
		}
		int[] inputSlots = slots(mask, slotColumn.length);
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[inputSlots.length];
		for (int i = 0; i < args.length; i++) {
			LmdbNativeKernelIr.Operand operand = expressionOperand(inputSlots[i]);
			// A slot with no operand is passed as the constant -1L rather than dropped, so args
			// stay aligned with inputSlots.
			args[i] = operand == null
					? LmdbNativeKernelIr.Operand.constant(constantIndex(-1L))
					: operand;
		}
		NativeScalarPlan scalarPlan = planForCopy(copy);
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		// A reused column becomes an alias. The target is still marked optional because the scalar
		// may have produced no value.
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, inputSlots));
		// The hook counts as effectful when there is no plan, the plan cannot be reused across
		// solutions, or the copy is not replay-safe.
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
				|| !copy.encounterOrderReplaySafe;
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		// Recorded after the hook is added, so later identical scalars alias this target column.
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private boolean lowerComputedCopy(CopyBinding copy) {
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		if (!copy.computed.encounterOrderReplaySafe()) {
			reason = reasonPrefix + "bind-computed-unstable";
			return false;
		}
		long mask = copy.computed.requiredMask();
		// An expression without inputs that evaluates to a term is folded into a constant alias.
		if (mask == 0L) {
			// Every slot resolves to -1. A result other than -1 is a term that does not depend on
			// the solution.
			long folded = copy.computed.id(slot -> -1L);
			if (folded != -1L) {
				int target = newColumn(copy.targetSlot);
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.constant(constantIndex(folded)), target));
				return true;
			}
		}
		int bits = Long.bitCount(mask);
		// More than two inputs go through the general hook.
		if (bits > 2) {
			return lowerGeneralCopy(copy);
		}
		int[] argSlots = new int[bits];
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
		// Args are filled in ascending slot order. For example, mask 0b1010 gives argSlots [1, 3].
		// If any slot lacks an operand, the whole copy falls back to a general hook.
		for (int out = 0, slot = 0; slot < Long.SIZE && out < bits; slot++) {
			if (((mask >>> slot) & 1L) != 0) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand == null) {
					return lowerGeneralCopy(copy);
				}
				argSlots[out] = slot;
				args[out++] = operand;
			}
		}
		NativeScalarPlan scalarPlan = copy.computed.scalarPlan();
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
				|| !copy.encounterOrderReplaySafe;
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private boolean lowerComputedValueCopy(CopyBinding copy) {
		if (!bindHooksEnabled()) {
			reason = reasonPrefix + "bind-computed";
			return false;
		}
		if (!copy.encounterOrderReplaySafe) {
			reason = reasonPrefix + "bind-computed-unstable";
			return false;
		}
		long mask = copy.computedValue.requiredMask;
		int bits = Long.bitCount(mask);
		if (bits > 2) {
			return lowerGeneralCopy(copy);
		}
		int[] argSlots = new int[bits];
		LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
		for (int out = 0, slot = 0; slot < Long.SIZE && out < bits; slot++) {
			if (((mask >>> slot) & 1L) != 0) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
				if (operand == null) {
					return lowerGeneralCopy(copy);
				}
				argSlots[out] = slot;
				args[out++] = operand;
			}
		}
		NativeScalarPlan scalarPlan = copy.computedValue.scalarPlan();
		int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
		if (reusableColumn >= 0) {
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.col(reusableColumn), target));
			return true;
		}
		int target = newColumn(copy.targetSlot);
		optionalColMask |= 1L << target;
		bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
		// Replay safety is not part of this test because the method already rejected unstable
		// copies.
		boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan);
		currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(
				bindHooks.size() - 1, args, target, effectful));
		rememberReusableScalar(copy, scalarPlan, args, target);
		BIND_HOOK_LOWERINGS.incrementAndGet();
		return true;
	}

	private static NativeScalarPlan planForCopy(CopyBinding copy) {
		if (copy.computed != null) {
			return copy.computed.scalarPlan();
		}
		return copy.computedValue == null ? null : copy.computedValue.scalarPlan();
	}

	/**
	 * Returns the column of an earlier identical reusable scalar over the same operands, or -1. Copies
	 * targeting a pinned slot never reuse a column.
	 */
	private int reusableScalarColumn(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args) {
		// Pinned slots must keep their own column, so they never alias an earlier scalar.
		if (pinnedColumns.containsKey(copy.targetSlot)) {
			return -1;
		}
		ScalarReuseKey key = scalarReuseKey(copy, plan, args);
		if (key == null) {
			return -1;
		}
		Integer column = reusableScalars.get(key);
		return column == null ? -1 : column.intValue();
	}

	private void rememberReusableScalar(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args, int target) {
		ScalarReuseKey key = scalarReuseKey(copy, plan, args);
		if (key != null) {
			reusableScalars.put(key, target);
		}
	}

	private ScalarReuseKey scalarReuseKey(CopyBinding copy, NativeScalarPlan plan,
			LmdbNativeKernelIr.Operand[] args) {
		if (plan == null || !scalarCanReuseAcrossSolutions(plan) || !copy.encounterOrderReplaySafe
				|| args == null) {
			return null;
		}
		List<ScalarReuseOperand> operands = new ArrayList<>(args.length);
		for (LmdbNativeKernelIr.Operand arg : args) {
			// A null operand or a kind-0 operand makes the copy non-reusable.
			if (arg == null || arg.kind == 0) {
				return null;
			}
			operands.add(new ScalarReuseOperand(arg.kind, arg.index));
		}
		// setNullOnError is part of the key, so copies that differ only in error handling never
		// share a column.
		return new ScalarReuseKey(plan, operands, copy.encounterOrderReplaySafe,
				copy.setNullOnError);
	}

	private static boolean scalarCanReuseAcrossSolutions(NativeScalarPlan plan) {
		return plan.canReuseAcrossSolutions(plan.scopedEvaluation());
	}

	boolean lowerPattern(PatternPlan pattern) {
		openDepth();
		return lowerPatternInline(pattern);
	}

	private boolean lowerPath(PathPlan path) {
		// Only single-step paths with no named-context scope and no context slot or constant are
		// lowered.
		if (path.steps.length != 1 || path.namedContextScope || path.ctx.hasSlot() || path.ctx.isConstant()) {
			reason = reasonPrefix + "path-guards";
			return false;
		}
		if (path.contexts.isEmpty()) {
			reason = reasonPrefix + "path-empty-contexts";
			return false;
		}
		PathStep step = path.steps[0];
		// The method fails here without setting a reason.
		if (prefersPredicateScan(step.predicate)) {
			return false;
		}
		if (step.subjPos != 0 || step.objPos != 2) {
			reason = reasonPrefix + "path-orientation";
			return false;
		}
		int minHops = path.zeroLength ? 0 : 1;
		LmdbNativeKernelIr.Operand subject = pathEndpoint(path.subjSlot, path.subjConst);
		LmdbNativeKernelIr.Operand object = pathEndpoint(path.objSlot, path.objConst);
		LmdbNativeKernelIr.Operand[] contexts = pathContexts(path);
		// Endpoints that may be null are not lowered.
		if ((subject != null && operandMaybeNull(subject)) || (object != null && operandMaybeNull(object))) {
			reason = reasonPrefix + "path-endpoint-maybe-null";
			return false;
		}
		// Subject known, object fresh: expand forward from the subject into a new object column.
		if (subject != null && object == null && path.objSlot >= 0 && slotFresh(path.objSlot)) {
			openDepth();
			int adj = adjacency(step.predicate, true, false);
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(
					adj, subject, newColumn(path.objSlot), minHops, contexts));
			// If the source slot has no column yet, it is bound too, so the slot keeps a value
			// after the expansion.
			preservePathSourceBinding(path.subjSlot, subject);
			return true;
		}
		// Object known, subject fresh: expand backward from the object into a new subject column.
		if (object != null && subject == null && path.subjSlot >= 0 && slotFresh(path.subjSlot)) {
			openDepth();
			int adj = adjacency(step.predicate, false, false);
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(
					adj, object, newColumn(path.subjSlot), minHops, contexts));
			preservePathSourceBinding(path.objSlot, object);
			return true;
		}
		// Both endpoints are free, distinct and fresh: first enumerate start terms, then expand
		// from each.
		if (subject == null && object == null
				&& path.subjSlot >= 0 && path.objSlot >= 0 && path.subjSlot != path.objSlot
				&& slotFresh(path.subjSlot) && slotFresh(path.objSlot)) {
			// Zero-length paths with fixed contexts are not lowered.
			if (minHops == 0 && contexts.length > 0) {
				reason = reasonPrefix + "path-zero-free-fixed-contexts";
				return false;
			}
			// A free zero-length path enumerates all terms, which needs scan sources.
			if (minHops == 0 && !scanSourcesEnabled()) {
				reason = reasonPrefix + "path-shape";
				return false;
			}
			openDepth();
			// The third argument is true only for paths of one or more hops.
			int adj = adjacency(step.predicate, true, minHops == 1);
			int startColumn = newColumn(path.subjSlot);
			// A zero-length path must also start from terms with no edges, so it enumerates every
			// term instead of adjacency keys.
			if (minHops == 0) {
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateTerms(
						scan(null, null), startColumn));
			} else {
				currentDepthNodes().add(new LmdbNativeKernelIr.EnumerateAdjKeys(
						adj, startColumn, -1));
			}
			currentDepthNodes().add(new LmdbNativeKernelIr.PathExpand(adj,
					LmdbNativeKernelIr.Operand.col(startColumn), newColumn(path.objSlot),
					minHops, contexts));
			return true;
		}
		reason = reasonPrefix + "path-shape";
		return false;
	}

	private void preservePathSourceBinding(int slot, LmdbNativeKernelIr.Operand source) {
		if (slot >= 0 && source != null && slotColumn[slot] < 0) {
			currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, newColumn(slot)));
		}
	}

	private LmdbNativeKernelIr.Operand[] pathContexts(PathPlan path) {
		// Contexts that are not fixed yield an empty array, which imposes no context restriction.
		if (!path.contexts.isFixed()) {
			return new LmdbNativeKernelIr.Operand[0];
		}
		LmdbNativeKernelIr.Operand[] contexts = new LmdbNativeKernelIr.Operand[path.contexts.ids.length];
		for (int i = 0; i < contexts.length; i++) {
			contexts[i] = LmdbNativeKernelIr.Operand.constant(constantIndex(path.contexts.ids[i]));
		}
		return contexts;
	}

	private LmdbNativeKernelIr.Operand pathEndpoint(int slot, long constant) {
		// -1L marks "no constant". Without a constant, a negative slot yields null.
		if (constant != -1L) {
			return LmdbNativeKernelIr.Operand.constant(constantIndex(constant));
		}
		return slot >= 0 ? slotOperand(slot) : null;
	}

}
}
