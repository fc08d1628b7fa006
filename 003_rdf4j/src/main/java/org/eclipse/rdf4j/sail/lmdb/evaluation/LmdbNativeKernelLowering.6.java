/*
 * Lowers planned query operators (UNION arms, BIND copies and filters) into per-depth node lists
 * of LmdbNativeKernelIr. The nested Builder holds mutable state that its methods read and update
 * in place: slot-to-column maps, per-depth node and filter lists, and column masks. Each method
 * returns false and records a reason string when a shape cannot be lowered. UNION arms are lowered
 * into temporary depths and then harvested into flat pipelines, where appendDepthPipeline
 * interleaves filters with nodes. BIND copies become column aliases or bind hooks, and an equal
 * earlier scalar hook is reused by aliasing its column.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Holds only a process-wide counter and the nested Builder that carries the lowering state.
 */
@Experimental
final class LmdbNativeKernelLowering {

	/** Counts {@link LmdbNativeKernelIr.BindHook} lowerings. */
	static final AtomicLong BIND_HOOK_LOWERINGS = new AtomicLong();

	/**
	 * Mutable, single-use lowering state; every lower* method reads and updates the fields below
	 * in place.
	 */
	static final class Builder {

		/**
		 * Prepended to every reason string the Builder records on failure.
		 */
		final String reasonPrefix;

		/**
		 * Bit mask over slots; each UNION arm starts from the pre-union value, and afterwards it
		 * becomes the intersection of what every arm left.
		 */
		long assuredMask;

		/** Reason recorded when lowering fails. */
		String reason;

		/** One node list per emitted depth. */
		final List<List<LmdbNativeKernelIr.Node>> nodesPerDepth = new ArrayList<>();

		/** Filters placed before the first depth. */
		final List<LmdbNativeKernelIr.Node> entryDepthFilters = new ArrayList<>();

		/** One filter list per emitted depth. */
		final List<List<LmdbNativeKernelIr.Node>> filtersPerDepth = new ArrayList<>();

		/** Lowest depth a filter may be placed at while a union arm is lowered (-1 = none). */
		int filterDepthFloor = -1;

		/** OR of (1 << column) for columns that can be NULL. */
		long optionalColMask;

		/** BIND hooks, indexed by the {@link LmdbNativeKernelIr.BindHook} nodes. */
		final List<LmdbNativeKernelBindings.BindHook> bindHooks = new ArrayList<>();

		/**
		 * Repeated deterministic scalar BINDs with the same leaf column/constant inputs reuse one hook column.
		 */
		final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();

		/** Domain id per column for columns whose ids arrive in ascending order (-1 = unordered). */
		final List<Integer> columnOrderedDomains = new ArrayList<>();

		/**
		 * Column per slot; a negative entry means the slot is unbound, which is how
		 * lowerUnionOperand detects slots an arm newly binds.
		 */
		final int[] slotColumn;

		/**
		 * Depth at which each slot's current column was bound; saved and restored together with
		 * slotColumn.
		 */
		final int[] slotColumnDepth;

		/**
		 * Counts lowered join operands; lowerExtensionCopies refuses to run while it is still
		 * zero.
		 */
		int joinOperands;

		/**
		 * Equality of the record components decides whether two scalar BINDs may share one hook
		 * column.
		 */
		private record ScalarReuseKey(NativeScalarPlan plan, List<ScalarReuseOperand> operands, boolean replaySafe,
				boolean setNullOnError) {
			ScalarReuseKey {
				// An unmodifiable copy, so later edits to the caller's list cannot change the
				// key's hash while it sits in reusableScalars.
				operands = List.copyOf(operands);
			}
		}

		/** Target slot -> column, pinned across UNION branches (see {@link #lowerUnionOperand}). */
		private final Map<Integer, Integer> pinnedColumns = new HashMap<>();

		/**
		 * Lowers a UNION operand: each arm lowers in isolation from the slot columns bound before the union into its
		 * own depths, slots newly bound by an arm share one pinned column, and the harvested arms are attached as one
		 * union node on the home depth.
		 */
		private boolean lowerUnionOperand(UnionPlan union, RowState row) {
			// When union sources are disabled, the whole operand is rejected before any state is
			// touched.
			if (!unionSourcesEnabled()) {
				reason = reasonPrefix + "child:UnionPlan";
				return false;
			}
			// Forgets remembered scalar columns so that no reuse spans the union boundary.
			reusableScalars.clear();
			joinOperands++;
			// The home depth opened here is where the finished Union node is attached; the arms
			// get depths above it.
			openDepth();
			int homeDepth = nodesPerDepth.size() - 1;
			// Pins of enclosing operators are restored once this union is lowered.
			Map<Integer, Integer> enclosingPins = new HashMap<>(pinnedColumns);
			// Every arm starts from the slot columns bound before the union.
			int[] columnsBefore = slotColumn.clone();
			int[] depthsBefore = slotColumnDepth.clone();
			long assuredBefore = assuredMask;
			// Starts with every bit set, so ANDing each arm's mask yields the intersection; arms
			// assuring 0b110 and 0b011 leave 0b010.
			long assuredInEveryBranch = -1L;
			long producedByAny = 0L;
			// Every-bit start for the same reason: only slots bound by all arms survive the AND on
			// each arm.
			long producedByEvery = -1L;
			List<List<LmdbNativeKernelIr.Node>> branches = new ArrayList<>(2);
			for (SlotPlan arm : new SlotPlan[] { union.left, union.right }) {
				// Each arm sees exactly the bindings from before the union, not those left by the
				// previous arm.
				System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
				System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
				assuredMask = assuredBefore;
				// Every arm lowers into its own depths, harvested into a self-contained sequence.
				openDepth();
				int depthMark = nodesPerDepth.size() - 1;
				// The floor keeps this arm's filters from being placed below its first depth; the
				// finally block restores the outer floor even if lowering throws.
				int previousFilterDepthFloor = filterDepthFloor;
				filterDepthFloor = depthMark;
				List<MaskedFilter> branchFilters = new ArrayList<>(0);
				boolean lowered;
				try {
					// Branch filters are lowered only when the operand itself lowered, because of
					// the short-circuit.
					lowered = lowerJoinOperand(arm, branchFilters, row, false)
							&& lowerBranchFilters(branchFilters, depthMark);
				} finally {
					filterDepthFloor = previousFilterDepthFloor;
				}
				// On failure the arm's depths are still harvested, which removes them and returns
				// the depth lists to depthMark entries; the harvested nodes are dropped.
				if (!lowered) {
					harvestDepths(depthMark);
					return false;
				}
				List<LmdbNativeKernelIr.Node> branch = harvestDepths(depthMark);
				// An arm that emitted no nodes is rejected rather than becoming an empty Union
				// branch.
				if (branch.isEmpty()) {
					reason = reasonPrefix + "union-empty-branch";
					return false;
				}
				branches.add(branch);
				long branchProduced = 0L;
				// A slot counts as produced by this arm when it was unbound before the union and
				// is bound now; for example, if slot 3 is now on column 7, bit 3 is set and pin
				// 3→7 is stored.
				for (int slot = 0; slot < slotColumn.length; slot++) {
					if (columnsBefore[slot] < 0 && slotColumn[slot] >= 0) {
						branchProduced |= 1L << slot;
						pinnedColumns.put(slot, slotColumn[slot]);
					}
				}
				// producedByAny collects slots bound by at least one arm; producedByEvery keeps
				// only those bound by all arms so far.
				producedByAny |= branchProduced;
				producedByEvery &= branchProduced;
				assuredInEveryBranch &= assuredMask;
			}
			// Publish the union result on its home depth: every slot bound by some arm reads its pinned
			// column, which is unordered when every arm binds it and optional otherwise.
			System.arraycopy(columnsBefore, 0, slotColumn, 0, slotColumn.length);
			System.arraycopy(depthsBefore, 0, slotColumnDepth, 0, slotColumnDepth.length);
			// Example: the left arm binds x and y and the right arm binds only x. Both end on
			// their pinned columns at homeDepth; x's column loses its ordered domain and y's
			// column becomes optional, since the right arm leaves it NULL.
			for (int slot = 0; slot < slotColumn.length; slot++) {
				if ((producedByAny >>> slot & 1L) != 0L) {
					int column = pinnedColumns.get(slot);
					slotColumn[slot] = column;
					slotColumnDepth[slot] = homeDepth;
					if ((producedByEvery >>> slot & 1L) != 0L) {
						columnOrderedDomains.set(column, -1);
					}
					if ((producedByEvery >>> slot & 1L) == 0L) {
						optionalColMask |= 1L << column;
					}
				}
			}
			// After the union, only slots that every arm assured remain assured.
			assuredMask = assuredInEveryBranch;
			// Puts back the enclosing operator's pins so that pins made for this union do not
			// outlive it.
			pinnedColumns.clear();
			pinnedColumns.putAll(enclosingPins);
			// The Union node is appended to homeDepth after all arms, so it follows any nodes
			// already there.
			nodesPerDepth.get(homeDepth).add(new LmdbNativeKernelIr.Union(branches));
			return true;
		}

		/**
		 * Lowers an arm's filters and requires each of them to land at depthMark or above, so none
		 * escapes into the enclosing depths.
		 */
		private boolean lowerBranchFilters(List<MaskedFilter> branchFilters, int depthMark) {
			if (branchFilters.isEmpty()) {
				return true;
			}
			// Snapshots the filter counts at entry and at each depth below the arm; a count that
			// grows after lowering means a filter escaped.
			int entryFiltersBefore = entryDepthFilters.size();
			int[] belowBefore = new int[depthMark];
			for (int d = 0; d < depthMark; d++) {
				belowBefore[d] = filtersPerDepth.get(d).size();
			}
			for (MaskedFilter branchFilter : branchFilters) {
				// Stops at the first filter that cannot be lowered strictly; its own reason is
				// kept.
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
		 * Flattens depths mark and above into one node list and then removes those depths, so both
		 * per-depth lists shrink back to mark entries.
		 */
		private List<LmdbNativeKernelIr.Node> harvestDepths(int mark) {
			List<LmdbNativeKernelIr.Node> harvested = new ArrayList<>();
			// Seeds the available columns with what entry filters and lower depths produce, so a
			// filter that reads outer columns can be placed at the start of the arm.
			BitSet available = availableColumnsBefore(mark);
			for (int d = mark; d < nodesPerDepth.size(); d++) {
				appendDepthPipeline(harvested, nodesPerDepth.get(d), filtersPerDepth.get(d), available,
						columnDomain(), d, barrierCountBefore(d, 0));
			}
			// Removes from the end so that the indices of the remaining depths do not shift.
			while (nodesPerDepth.size() > mark) {
				nodesPerDepth.remove(nodesPerDepth.size() - 1);
				filtersPerDepth.remove(filtersPerDepth.size() - 1);
			}
			return harvested;
		}

		/**
		 * Collects, via each node's produced callback, every column bound by entry filters and by
		 * depths below the given one.
		 */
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

		/**
		 * Emits the depth's nodes in order and places each filter at the first position where the columns it reads are
		 * available, within its bounds and at its original barrier count. Filters that never find a position are
		 * appended at the end of the depth.
		 */
		static void appendDepthPipeline(List<LmdbNativeKernelIr.Node> pipeline,
				List<LmdbNativeKernelIr.Node> nodes, List<LmdbNativeKernelIr.Node> filters, BitSet available,
				int columnDomain, int depth, int barrierBeforeDepth) {
			// Without filters the nodes are copied unchanged, but available is still updated for
			// the depths that follow.
			if (filters.isEmpty()) {
				for (LmdbNativeKernelIr.Node node : nodes) {
					pipeline.add(node);
					node.produced(available);
				}
				return;
			}
			// Read sets and placement bounds are computed once per filter, before any node is
			// emitted.
			List<BitSet> filterReads = new ArrayList<>(filters.size());
			List<FilterBounds> filterBounds = new ArrayList<>(filters.size());
			for (LmdbNativeKernelIr.Node filter : filters) {
				BitSet reads = readColumns(filter, columnDomain);
				filterReads.add(reads);
				filterBounds.add(filterBounds(filter, reads, nodes, depth));
			}
			// Prefix counts of reordering barriers: barriersAt[i] holds the barriers before
			// position i. With barrierBeforeDepth 1 and nodes [scan, barrier, scan], the array is
			// [1, 1, 2, 2].
			int[] barriersAt = new int[nodes.size() + 1];
			barriersAt[0] = barrierBeforeDepth;
			for (int i = 0; i < nodes.size(); i++) {
				barriersAt[i + 1] = barriersAt[i] + (nodes.get(i).reorderingBarrier() ? 1 : 0);
			}
			boolean[] emittedFilters = new boolean[filters.size()];

			// Filters are tried before and after each node; position i+1 after node i is also the
			// next iteration's first position, and filters already emitted are skipped there.
			for (int i = 0; i < nodes.size(); i++) {
				appendReadyFilters(pipeline, filters, filterReads, filterBounds,
						emittedFilters, available, i, barriersAt[i]);
				LmdbNativeKernelIr.Node node = nodes.get(i);
				pipeline.add(node);
				BitSet produced = new BitSet();
				node.produced(produced);
				available.or(produced);
				appendReadyFilters(pipeline, filters, filterReads, filterBounds,
						emittedFilters, available, i + 1, barriersAt[i + 1]);
			}
			// Also handles an empty node list, where the loop never runs and position 0 is tried
			// only here.
			appendReadyFilters(pipeline, filters, filterReads, filterBounds,
					emittedFilters, available, nodes.size(), barriersAt[nodes.size()]);
			for (int i = 0; i < filters.size(); i++) {
				if (!emittedFilters[i]) {
					// Filters that found no position keep their original order at the end of the depth.
					pipeline.add(filters.get(i));
				}
			}
		}

		/**
		 * Emits, one at a time, the lowest-index filter that fits at this position, then rescans,
		 * because emitting one filter can unblock a later one that was held behind it.
		 */
		private static void appendReadyFilters(List<LmdbNativeKernelIr.Node> pipeline,
				List<LmdbNativeKernelIr.Node> filters, List<BitSet> filterReads, List<FilterBounds> filterBounds,
				boolean[] emittedFilters, BitSet available, int position, int barrierCount) {
			while (true) {
				int selected = -1;
				for (int i = 0; i < filters.size(); i++) {
					if (!emittedFilters[i]) {
						FilterBounds bounds = filterBounds.get(i);
						// A filter fits when the position lies within its bounds, the barrier
						// count matches the one at its original place, every column it reads is
						// available, and it does not overtake a pending barrier.
						if (position >= bounds.earliest && position <= bounds.latest
								&& barrierCount == bounds.originalBarrierCount
								&& containsAll(available, filterReads.get(i))
								&& !crossesUnemittedFilterBoundary(filters, emittedFilters, i)) {
							selected = i;
							break;
						}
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
		 * A candidate may not pass any earlier unemitted filter when either of the two is a
		 * reordering barrier; two non-barrier filters may pass each other.
		 */
		private static boolean crossesUnemittedFilterBoundary(
				List<LmdbNativeKernelIr.Node> filters, boolean[] emittedFilters, int candidate) {
			boolean candidateBarrier = filters.get(candidate).reorderingBarrier();
			for (int i = 0; i < candidate; i++) {
				if (!emittedFilters[i]
						&& (candidateBarrier || filters.get(i).reorderingBarrier())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Derives the positions a filter may occupy among this depth's nodes from the nodes that
		 * produce the columns it reads.
		 */
		private static FilterBounds filterBounds(LmdbNativeKernelIr.Node filter, BitSet reads,
				List<LmdbNativeKernelIr.Node> nodes, int depth) {
			// A negative original stage means the current depth; a negative original position
			// means the end of the node list.
			int originalDepth = filter.originalFilterStage < 0 ? depth : filter.originalFilterStage;
			int originalPosition = filter.originalFilterPosition < 0 ? nodes.size()
					: filter.originalFilterPosition;
			int earliest = 0;
			int latest = nodes.size();
			for (int i = 0; i < nodes.size(); i++) {
				BitSet produced = new BitSet();
				nodes.get(i).produced(produced);
				if (!produced.intersects(reads)) {
					continue;
				}
				// A producer before the filter's original place must stay before it, so earliest
				// moves past that producer; a producer at or after that place must stay after it,
				// so latest stops there.
				boolean beforeOriginal = depth < originalDepth
						|| (depth == originalDepth && i < originalPosition);
				if (beforeOriginal) {
					// Example: nodes [scan x, scan y], a filter reading y with original position
					// 2; scan y at index 1 is before the original place, so earliest becomes 2 and
					// the bounds are 2..2.
					earliest = Math.max(earliest, i + 1);
				} else {
					latest = Math.min(latest, i);
				}
			}
			// A barrier filter at its original depth is pinned to its original position, clamped
			// to 0..size; if this leaves earliest above latest, the filter never fits and is
			// appended at the end.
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

		/**
		 * True when the required set minus the available set is empty; the clone leaves the
		 * caller's set untouched.
		 */
		private static boolean containsAll(BitSet available, BitSet required) {
			BitSet missing = (BitSet) required.clone();
			missing.andNot(available);
			return missing.isEmpty();
		}

		/**
		 * Probes each column separately through Kernel.readsColumns, so the cost grows with
		 * columnDomain.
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

		/**
		 * Lowers the BIND copies of an extension into alias nodes or bind hooks on the current depth.
		 */
		private boolean lowerExtensionCopies(ExtensionPlan extension) {
			// Index of the first hook this extension adds; only that hook can receive solution
			// scope below.
			int firstHook = bindHooks.size();
			boolean needsSolutionScope = false;
			// BIND copies need an operand lowered before them.
			if (joinOperands == 0) {
				reason = reasonPrefix + "no-children";
				return false;
			}
			for (CopyBinding copy : extension.copies) {
				// Accumulates across all copies: any copy that is not replay-safe in encounter
				// order makes the extension need solution scope.
				needsSolutionScope |= !copy.encounterOrderReplaySafe;
				// The target slot must still be unbound; rebinding is rejected.
				if (!slotFresh(copy.targetSlot)) {
					reason = reasonPrefix + "bind-target-bound";
					return false;
				}
				if (copy.termChecked) {
					// Term-checked binds are not lowered.
					reason = reasonPrefix + "bind-computed-value";
					return false;
				}
				// Clearing before and after means this copy neither reuses an earlier scalar
				// column nor is reused by a later one.
				if (copy.semanticValue != null || !copy.encounterOrderReplaySafe) {
					reusableScalars.clear();
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					reusableScalars.clear();
					continue;
				}
				// computedValue is tested before computed, so a copy carrying both takes the
				// computed-value path.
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
					// A source slot without a kernel operand falls back to a bind hook.
					if (source == null) {
						if (!lowerGeneralCopy(copy)) {
							return false;
						}
						continue;
					}
				} else {
					source = LmdbNativeKernelIr.Operand.constant(constantIndex(copy.constant));
				}
				// With setNullOnError and a possibly NULL source, the copy goes to a hook instead
				// of a plain alias.
				if (copy.setNullOnError && operandMaybeNull(source)) {
					if (!lowerGeneralCopy(copy)) {
						return false;
					}
					continue;
				}
				// Plain copy: alias the source into a fresh column.
				int target = newColumn(copy.targetSlot);
				// A possibly NULL source makes the alias column optional as well.
				if (operandMaybeNull(source)) {
					optionalColMask |= 1L << target;
				}
				// An identity alias of a column whose ids are in ascending order is itself ordered.
				if (source.kind == 2 && source.index < columnOrderedDomains.size()) {
					int orderedDomain = columnOrderedDomains.get(source.index);
					if (orderedDomain >= 0) {
						markOrderedDomain(target, orderedDomain);
					}
				}
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(source, target));
			}
			// Solution scope is set only on the first hook this extension added, and only when at
			// least one copy was not replay-safe.
			if (needsSolutionScope && bindHooks.size() > firstHook) {
				bindHooks.set(firstHook, bindHooks.get(firstHook).withSolutionScope());
			}
			return true;
		}

		/**
		 * Lowers a BIND to a bind hook over its required slots, reusing the column of an equal earlier scalar bind when
		 * possible.
		 */
		private boolean lowerGeneralCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// A negative required mask means the required slots are unknown.
			long mask = copy.requiredMask();
			if (mask < 0) {
				// Unknown required slots: pass every available column.
				mask = availableColumnMask();
			}
			int[] inputSlots = slots(mask, slotColumn.length);
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[inputSlots.length];
			for (int i = 0; i < args.length; i++) {
				LmdbNativeKernelIr.Operand operand = expressionOperand(inputSlots[i]);
				// A slot with no kernel operand gets the constant id -1, so args stays aligned
				// with inputSlots.
				args[i] = operand == null ? LmdbNativeKernelIr.Operand.constant(constantIndex(-1L)) : operand;
			}
			NativeScalarPlan scalarPlan = planForCopy(copy);
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			// Reuse emits an alias of the earlier hook's column; no new hook is added and the
			// counter is not incremented.
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, inputSlots));
			// The hook counts as effectful when there is no scalar plan, when the plan cannot be
			// reused across solutions, or when the copy is not replay-safe.
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
					|| !copy.encounterOrderReplaySafe;
			// The node refers to the hook just added by its list index, bindHooks.size() - 1.
			currentDepthNodes().add(new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			// Records the new column so that a later equal scalar BIND can alias it.
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a computed BIND with at most two column inputs to a bind hook. A BIND without inputs that folds to a
		 * constant id becomes a constant alias; other shapes fall back to {@link #lowerGeneralCopy}.
		 */
		private boolean lowerComputedCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// Unlike the fallback in lowerGeneralCopy, a computed BIND that is not replay-safe is
			// rejected outright.
			if (!copy.computed.encounterOrderReplaySafe()) {
				reason = reasonPrefix + "bind-computed-unstable";
				return false;
			}
			long mask = copy.computed.requiredMask();
			if (mask == 0L) {
				// No input slot at all: try folding the value to a constant id.
				long folded = copy.computed.id(slot -> -1L);
				if (folded != -1L) {
					int target = newColumn(copy.targetSlot);
					currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
							LmdbNativeKernelIr.Operand.constant(constantIndex(folded)), target));
					return true;
				}
			}
			// More than two inputs are passed to the general hook path.
			int bits = Long.bitCount(mask);
			if (bits > 2) {
				return lowerGeneralCopy(copy);
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			// Collects input slots in ascending order and stops once all set bits are found; mask
			// 0b1010 gives argSlots [1, 3].
			for (int slot = 0; slot < 64 && out < bits; slot++) {
				if ((mask >>> slot & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					// If any input lacks a kernel operand, the whole copy takes the general path.
					if (operand == null) {
						return lowerGeneralCopy(copy);
					}
					argSlots[out] = slot;
					args[out] = operand;
					out++;
				}
			}
			NativeScalarPlan scalarPlan = copy.computed.scalarPlan();
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes().add(new LmdbNativeKernelIr.BindAlias(
						LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan)
					|| !copy.encounterOrderReplaySafe;
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Lowers a computed-value BIND with at most two column inputs to a bind hook; other shapes fall back to
		 * {@link #lowerGeneralCopy}.
		 */
		private boolean lowerComputedValueCopy(CopyBinding copy) {
			if (!bindHooksEnabled()) {
				reason = reasonPrefix + "bind-computed";
				return false;
			}
			// Replay safety is checked here, which is why the effectful test below omits it.
			if (!copy.encounterOrderReplaySafe) {
				reason = reasonPrefix + "bind-computed-unstable";
				return false;
			}
			// Unlike lowerComputedCopy, a mask of zero is not folded to a constant and goes
			// straight to a hook.
			long mask = copy.computedValue.requiredMask;
			int bits = Long.bitCount(mask);
			if (bits > 2) {
				return lowerGeneralCopy(copy);
			}
			int[] argSlots = new int[bits];
			LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[bits];
			int out = 0;
			for (int slot = 0; slot < 64 && out < bits; slot++) {
				if ((mask >>> slot & 1L) != 0L) {
					LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
					if (operand == null) {
						return lowerGeneralCopy(copy);
					}
					argSlots[out] = slot;
					args[out] = operand;
					out++;
				}
			}
			NativeScalarPlan scalarPlan = copy.computedValue.scalarPlan();
			int reusableColumn = reusableScalarColumn(copy, scalarPlan, args);
			if (reusableColumn >= 0) {
				int target = newColumn(copy.targetSlot);
				optionalColMask |= 1L << target;
				currentDepthNodes()
						.add(new LmdbNativeKernelIr.BindAlias(LmdbNativeKernelIr.Operand.col(reusableColumn), target));
				return true;
			}
			int target = newColumn(copy.targetSlot);
			optionalColMask |= 1L << target;
			bindHooks.add(new LmdbNativeKernelBindings.BindHook(copy, argSlots));
			boolean effectful = scalarPlan == null || !scalarCanReuseAcrossSolutions(scalarPlan);
			currentDepthNodes().add(
					new LmdbNativeKernelIr.BindHook(bindHooks.size() - 1, args, target, effectful));
			rememberReusableScalar(copy, scalarPlan, args, target);
			BIND_HOOK_LOWERINGS.incrementAndGet();
			return true;
		}

		/**
		 * Prefers the computed plan; returns null when the copy has neither computed form.
		 */
		private static NativeScalarPlan planForCopy(CopyBinding copy) {
			if (copy.computed != null) {
				return copy.computed.scalarPlan();
			}
			return copy.computedValue == null ? null : copy.computedValue.scalarPlan();
		}

		/**
		 * Returns the column of an equal earlier scalar bind, or -1; targets pinned by a union never reuse one.
		 */
		private int reusableScalarColumn(CopyBinding copy, NativeScalarPlan plan,
				LmdbNativeKernelIr.Operand[] args) {
			// Any target slot that has a pin gets its own column and is never an alias of a
			// remembered one.
			if (pinnedColumns.containsKey(copy.targetSlot)) {
				return -1;
			}
			ScalarReuseKey key = scalarReuseKey(copy, plan, args);
			// A null key means this copy cannot take part in reuse.
			if (key == null) {
				return -1;
			}
			Integer column = reusableScalars.get(key);
			return column == null ? -1 : column;
		}

	}
}
