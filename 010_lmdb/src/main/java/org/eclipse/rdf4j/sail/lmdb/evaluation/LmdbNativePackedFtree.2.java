package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.OptionalLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativePackedFtree {

	/**
	 * Folds aggregates per group by walking the chunk along the group path, from the root down to
	 * the deepest group node.
	 */
	private static final class StructuredGroupSink {
		final Plan plan;
		final RowState row;
		final StructuredGroupLayout layout;
		final AggregateSpec[] aggregates;
		final AggContext context;
		final HashMap<GroupKey, AggState> groups = new HashMap<>();
		final GroupKey probe;
		/** Lane selected at each level of the group path during the current descent. */
		final int[] pathLanes;
		final AggregateDistinctChannels hashChannels;
		/** Hash-free popcount channels, or {@code null} when the sink is not popcount-capable. */
		final AggregateDistinctChannels popcountChannels;
		Chunk chunk;
		/** Channel set the current chunk accumulates with — fixed per chunk by {@link #popcount}. */
		AggregateDistinctChannels channels;
		/** Whether the current chunk takes distinct specs through the per-group set-bit popcount. */
		boolean popcount;

		StructuredGroupSink(Plan plan, RowState row, StructuredGroupLayout layout, int[] groupSlots,
				AggregateSpec[] aggregates, AggContext context, boolean popcountCapable) {
			this.plan = plan;
			this.row = row;
			this.layout = layout;
			this.aggregates = aggregates;
			this.context = context;
			probe = new GroupKey(new long[groupSlots.length]);
			for (int i = 0; i < groupSlots.length; i++) {
				if (layout.groupPathIndex[i] < 0) {
					// Group slots off the path are outside the plan. Their ids come from fixed
					// values or the row and are set once here. The descent never touches them.
					probe.ids[i] = projectedValue(plan, row, null, null, groupSlots[i]);
				}
			}
			pathLanes = new int[layout.path.length];
			hashChannels = AggregateDistinctChannels.allHash(aggregates);
			popcountChannels = popcountCapable ? channelFreeChannels(aggregates) : null;
		}

		void accumulate(Chunk chunk) {
			this.chunk = chunk;
			// The channel choice is made once per chunk. A single chunk that is not eligible makes
			// that chunk use the hash channels.
			popcount = popcountChannels != null && popcountChunkEligible();
			channels = popcount ? popcountChannels : hashChannels;
			descend(0, -1);
		}

		/**
		 * {@code false} when any distinct spec's first chain node does not carry distinct slice values
		 * in the current chunk; such a chunk is accumulated with the hash channels instead.
		 */
		private boolean popcountChunkEligible() {
			for (int i = 0; i < aggregates.length; i++) {
				if (aggregates[i].distinct
						&& !chunk.data[layout.specChains[i][0].ordinal].sliceValuesDistinct) {
					return false;
				}
			}
			return true;
		}

		private void descend(int level, int parentLane) {
			NodeData data = chunk.data[layout.path[level].ordinal];
			if (level == 0) {
				// Root level: walk the set lanes of the chunk's own lane range.
				for (int lane = data.state.nextSetBit(data.startLane()); lane >= 0 && lane < data.endLane(); lane =
						data.state.nextSetBit(lane + 1)) {
					visit(level, lane);
				}
			} else if (data.sharedWithParent) {
				if (data.state.isSet(parentLane)) {
					visit(level, parentLane);
				}
			} else {
				// The children of a parent lane occupy offsets[parentLane] up to, but not
				// including, offsets[parentLane + 1]. For example, offsets {0, 3, 5} give parent
				// lane 1 the lanes 3 and 4.
				final int to = data.offsets[parentLane + 1];
				for (int lane = data.state.nextSetBit(data.offsets[parentLane]); lane >= 0 && lane < to; lane =
						data.state.nextSetBit(lane + 1)) {
					visit(level, lane);
				}
			}
		}

		private void visit(int level, int lane) {
			pathLanes[level] = lane;
			final int groupIndex = layout.groupSlotAtLevel[level];
			if (groupIndex >= 0) {
				// Each group slot is written only at its own path level. Ids set at shallower
				// levels stay valid for every lane below them until a sibling lane overwrites
				// them.
				probe.ids[groupIndex] = chunk.data[layout.path[level].ordinal].value(lane);
			}
			if (level == layout.path.length - 1) {
				group(lane);
			} else {
				descend(level + 1, lane);
			}
		}

		/**
		 * Folds one fully bound group lane into its group state, visiting every aggregate spec
		 * once.
		 */
		private void group(int deepestLane) {
			final NodeData deepestData = chunk.data[layout.deepest.ordinal];
			// The weight of a group lane is its outside count times its subtree count. Returning
			// on zero before the lookup means no group is created for a lane with no joined rows.
			final long rows = FactorizedTail.multiplyCounts(deepestData.outsideCounts[deepestLane],
					deepestData.subtreeCounts[deepestLane]);
			if (rows == 0) {
				return;
			}
			// The probe's ids are changed in place during the descent, so its hash must be
			// recomputed before lookup. The map is given a stored copy because the probe is reused
			// for the next lane.
			probe.rehash();
			AggState state = groups.get(probe);
			if (state == null) {
				// A new group keeps the channel set of the chunk that created it, and later chunks
				// add to the same state.
				state = new AggState(aggregates, 16, context, channels);
				groups.put(probe.storedCopy(), state);
			}
			for (int i = 0; i < aggregates.length; i++) {
				AggregateSpec spec = aggregates[i];
				if (!layout.specInPlan[i]) {
					// Operand is a constant or a slot outside the plan: same value for every row.
					long id = spec.slot >= 0 ? projectedValue(plan, row, null, null, spec.slot)
							: spec.constant;
					// -1 marks an unbound value, and unbound values are skipped.
					if (id == -1L) {
						continue;
					}
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, rows);
					} else {
						state.addWeighted(i, id, rows);
					}
					continue;
				}
				if (!spec.distinct && spec.kind == AggKind.COUNT) {
					// Plain COUNT: add the number of joined rows of this group lane.
					state.addWeighted(i, 0L, rows);
					continue;
				}
				int pathIndex = layout.specPathIndex[i];
				// A spec on the path takes the value selected at its level. The weight is the row
				// count of the deepest lane.
				if (pathIndex >= 0) {
					long id = chunk.data[layout.path[pathIndex].ordinal].value(pathLanes[pathIndex]);
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, rows);
					} else {
						state.addWeighted(i, id, rows);
					}
				} else if (popcount && spec.distinct) {
					// Hash-free distinct count: the number of set lanes in the first chain node's
					// slice under the deepest lane.
					NodePlan[] chain = layout.specChains[i];
					NodeData child = chunk.data[chain[0].ordinal];
					// This count is only correct because popcountChunkEligible checked that the
					// slice values are distinct. A shared child contributes 0 or 1, and a separate
					// child contributes the set lanes in its slice.
					int matches = child.sharedWithParent ? (child.state.isSet(deepestLane) ? 1 : 0)
							: child.state.cardinality(child.offsets[deepestLane],
									child.offsets[deepestLane + 1]);
					if (matches > 0) {
						state.addWeighted(i, 0L, matches);
					}
				} else {
					foldChain(layout.specChains[i], 0, deepestLane, state, i, spec.distinct);
				}
			}
		}

		/**
		 * Fold of one spec whose node sits below the group path: walk the chain from the parent's
		 * selected slice down to the spec node and add the weighted value at the spec node.
		 */
		private void foldChain(NodePlan[] chain, int at, int parentLane, AggState state, int index,
				boolean distinct) {
			NodeData data = chunk.data[chain[at].ordinal];
			boolean lastLevel = at == chain.length - 1;
			if (data.sharedWithParent) {
				if (data.state.isSet(parentLane)) {
					foldChainLane(data, chain, at, parentLane, state, index, distinct, lastLevel);
				}
			} else {
				final int to = data.offsets[parentLane + 1];
				for (int lane = data.state.nextSetBit(data.offsets[parentLane]); lane >= 0
						&& lane < to; lane = data.state.nextSetBit(lane + 1)) {
					foldChainLane(data, chain, at, lane, state, index, distinct, lastLevel);
				}
			}
		}

		private void foldChainLane(NodeData data, NodePlan[] chain, int at, int lane,
				AggState state, int index, boolean distinct, boolean lastLevel) {
			if (!lastLevel) {
				foldChain(chain, at + 1, lane, state, index, distinct);
				return;
			}
			// At the end of a chain, the weight belongs to the spec node's own lane, not to the
			// deepest group lane.
			long weight = FactorizedTail.multiplyCounts(data.outsideCounts[lane],
					data.subtreeCounts[lane]);
			if (weight == 0) {
				return;
			}
			long id = data.value(lane);
			if (distinct) {
				addDistinctWeighted(state, index, id, weight);
			} else {
				state.addWeighted(index, id, weight);
			}
		}
	}

	/**
	 * Path analysis for the structured multi-node fold: the path runs from the plan root to the
	 * deepest group node and must hold every in-plan group slot; in-plan spec slots either lie on
	 * that path or descend from the deepest group node.
	 */
	static final class StructuredGroupLayout {
		final NodePlan[] path;
		final NodePlan deepest;
		final int[] groupPathIndex;
		/** Group slot index carried at each path level, or -1. */
		final int[] groupSlotAtLevel;
		/**
		 * Per spec, the nodes from the deepest group node's child down to the spec node; null for
		 * specs on the group path and specs outside the plan.
		 */
		final NodePlan[][] specChains;
		/** Path level of each spec node that lies on the path, or -1. */
		final int[] specPathIndex;
		final boolean[] specInPlan;

		private StructuredGroupLayout(NodePlan[] path, NodePlan deepest, int[] groupPathIndex,
				int[] groupSlotAtLevel, NodePlan[][] specChains, int[] specPathIndex, boolean[] specInPlan) {
			this.path = path;
			this.deepest = deepest;
			this.groupPathIndex = groupPathIndex;
			this.groupSlotAtLevel = groupSlotAtLevel;
			this.specChains = specChains;
			this.specPathIndex = specPathIndex;
			this.specInPlan = specInPlan;
		}

		/**
		 * Returns null when the path cannot hold every in-plan group slot or every in-plan spec.
		 * The caller must then use another fold.
		 */
		static StructuredGroupLayout analyze(Plan plan, int[] groupSlots, AggregateSpec[] aggregates) {
			NodePlan deepest = null;
			for (int slot : groupSlots) {
				NodePlan node = plan.bySlot.get(slot);
				// Among group nodes of equal depth, the first one found stays the deepest.
				if (node != null && (deepest == null || node.depth > deepest.depth)) {
					deepest = node;
				}
			}
			if (deepest == null) {
				return null; // no group slot lives in the plan
			}
			NodePlan[] path = new NodePlan[deepest.depth + 1];
			// Indexing by depth assumes the root has depth 0 and each child is one level deeper
			// than its parent.
			for (NodePlan current = deepest; current != null; current = current.parent) {
				path[current.depth] = current;
			}
			int[] groupPathIndex = new int[groupSlots.length];
			int[] groupSlotAtLevel = new int[path.length];
			Arrays.fill(groupSlotAtLevel, -1);
			for (int i = 0; i < groupSlots.length; i++) {
				NodePlan node = plan.bySlot.get(groupSlots[i]);
				if (node == null) {
					groupPathIndex[i] = -1;
				} else if (path[node.depth] != node) {
					return null; // group slot on a branch off the path
				} else {
					groupPathIndex[i] = node.depth;
					// Two group slots that resolve to the same path level make the layout
					// unusable.
					if (groupSlotAtLevel[node.depth] >= 0) {
						return null;
					}
					groupSlotAtLevel[node.depth] = i;
				}
			}
			NodePlan[][] specChains = new NodePlan[aggregates.length][];
			int[] specPathIndex = new int[aggregates.length];
			boolean[] specInPlan = new boolean[aggregates.length];
			for (int i = 0; i < aggregates.length; i++) {
				specPathIndex[i] = -1;
				AggregateSpec spec = aggregates[i];
				NodePlan node = spec.slot < 0 ? null : plan.bySlot.get(spec.slot);
				if (node == null) {
					continue;
				}
				specInPlan[i] = true;
				if (node.depth < path.length && path[node.depth] == node) {
					specPathIndex[i] = node.depth;
					continue;
				}
				// The chain runs from the deepest group node's child down to the spec node. A spec
				// one level below the deepest node gives a chain of length 1.
				int length = node.depth - deepest.depth;
				if (length <= 0) {
					return null; // spec node not below the deepest group node
				}
				NodePlan[] chain = new NodePlan[length];
				NodePlan current = node;
				for (int at = length - 1; at >= 0; at--) {
					chain[at] = current;
					current = current.parent;
				}
				// After the walk, current must be the deepest group node. Otherwise the spec lies
				// on another branch of equal or greater depth.
				if (current != deepest) {
					return null; // spec node does not descend from the deepest group node
				}
				specChains[i] = chain;
			}
			return new StructuredGroupLayout(path, deepest, groupPathIndex, groupSlotAtLevel, specChains,
					specPathIndex, specInPlan);
		}
	}

	private static long projectedValue(Plan plan, RowState row, Chunk chunk, PackedProjectionCursor projected,
			int slot) {
		NodePlan node = plan.bySlot.get(slot);
		if (node != null) {
			// Without a projection cursor, an in-plan slot has no selected lane, so it reads as
			// unbound (-1).
			if (projected == null) {
				return -1L;
			}
			int lane = projected.lanes[node.ordinal];
			return lane < 0 ? -1L : chunk.data[node.ordinal].value(lane);
		}
		// The lookup order is plan node, then fixed slot, then the row's own slot value.
		for (int i = 0; i < plan.fixedSlots.length; i++) {
			if (plan.fixedSlots[i] == slot) {
				return plan.fixedValues[i];
			}
		}
		return row.slots[slot];
	}

	private static boolean slotAvailable(Plan plan, RowState row, int slot) {
		// A negative slot stands for a constant operand and always counts as available.
		if (slot < 0) {
			return true;
		}
		if (plan.bySlot.containsKey(slot) || row.slots[slot] != -1L) {
			return true;
		}
		for (int fixed : plan.fixedSlots) {
			if (fixed == slot) {
				return true;
			}
		}
		return false;
	}

	private static int[] aggregateDemandedSlots(int[] groupSlots, AggregateSpec[] aggregates) {
		long mask = 0L;
		for (int slot : groupSlots) {
			if (slot >= 0) {
				// Only slots 0 to 63 fit in the mask. Java masks the shift count to six bits, so
				// slot 64 would set the same bit as slot 0.
				mask |= 1L << slot;
			}
		}
		for (AggregateSpec spec : aggregates) {
			if (spec.slot >= 0) {
				mask |= 1L << spec.slot;
			}
		}
		// The result is ascending and free of duplicates. For example, group slot 3 and spec slots
		// 1 and 3 give mask 0b1010 and the result {1, 3}.
		int[] slots = new int[Long.bitCount(mask)];
		int at = 0;
		for (long bits = mask; bits != 0; bits &= bits - 1) {
			slots[at++] = Long.numberOfTrailingZeros(bits);
		}
		return slots;
	}

	private static long localDemandedMask(Plan plan, int[] demandedSlots) {
		long mask = 0L;
		for (int slot : demandedSlots) {
			if (plan.bySlot.containsKey(slot)) {
				mask |= 1L << slot;
			}
		}
		return mask;
	}

	private static void accumulateChunk(Chunk chunk, RowState row, AggregateSpec[] specs, AggState state) {
		for (int i = 0; i < specs.length; i++) {
			AggregateSpec spec = specs[i];
			if (spec.slot < 0) {
				if (spec.constant == -1L) {
					continue;
				}
				// A constant applies to every row of the chunk, so it is weighted by the chunk's
				// total row count.
				long rows = chunk.totalRows;
				if (spec.distinct) {
					addDistinctWeighted(state, i, spec.constant, rows);
				} else {
					state.addWeighted(i, spec.constant, rows);
				}
				continue;
			}
			NodePlan node = chunk.plan.bySlot.get(spec.slot);
			if (node == null) {
				long id = projectedValue(chunk.plan, row, chunk, null, spec.slot);
				if (id == -1L) {
					continue;
				}
				if (spec.distinct) {
					addDistinctWeighted(state, i, id, chunk.totalRows);
				} else {
					state.addWeighted(i, id, chunk.totalRows);
				}
			} else {
				NodeData data = chunk.data[node.ordinal];
				for (int lane = data.state.nextSetBit(data.startLane()); lane >= 0 && lane < data.endLane(); lane =
						data.state.nextSetBit(lane + 1)) {
					// A missing count array counts as zero, so every lane of that node is skipped.
					long outside = data.outsideCounts == null ? 0L : data.outsideCounts[lane];
					long subtree = data.subtreeCounts == null ? 0L : data.subtreeCounts[lane];
					if (outside == 0 || subtree == 0) {
						continue;
					}
					long weight = FactorizedTail.multiplyCounts(outside, subtree);
					long id = data.value(lane);
					if (spec.distinct) {
						addDistinctWeighted(state, i, id, weight);
					} else {
						state.addWeighted(i, id, weight);
					}
				}
			}
		}
	}

	/**
	 * Add one distinct id. When the spec's channel has a hash set, ids already seen are skipped;
	 * otherwise the value is folded directly. The weight is ignored.
	 */
	private static void addDistinctWeighted(AggState state, int index, long id, @SuppressWarnings("unused") long weight) {
		int channel = state.distinctChannels.specChannels[index];
		if (channel < 0) {
			state.addWeighted(index, id, 1L); // no distinct channel: plain add of one
			return;
		}
		LongHashSet set = state.channelSets[channel];
		if (set != null && !set.add(id)) {
			return;
		}
		// Kinds other than SUM, AVG, MIN and MAX fold nothing here beyond the set insertion above.
		switch (state.specs[index].kind) {
		case SUM:
			state.addSum(index, id);
			break;
		case AVG:
			state.addAvg(index, id);
			break;
		case MIN:
			state.addExtreme(index, id, true);
			break;
		case MAX:
			state.addExtreme(index, id, false);
			break;
		default:
			break;
		}
	}

	static final class Plan {
		final MultiJoinPlan sourcePlan;
		final NodePlan root;
		final NodePlan[] nodes;
		final int[][] childOrdinals;
		final Map<Integer, NodePlan> bySlot;
		final ConstantPattern[] constants;
		final long variableMask;
		final int[] fixedSlots;
		final long[] fixedValues;
		final double structuralScore;

		Plan(MultiJoinPlan sourcePlan, NodePlan root, NodePlan[] nodes, ConstantPattern[] constants, long variableMask,
				int[] fixedSlots, long[] fixedValues, double structuralScore) {
			this.sourcePlan = sourcePlan;
			this.root = root;
			this.nodes = nodes;
			// childOrdinals is indexed by ordinal, so node ordinals must be unique and lie within
			// 0 to nodes.length - 1.
			this.childOrdinals = new int[nodes.length][];
			for (NodePlan node : nodes) {
				int[] children = new int[node.children.length];
				for (int i = 0; i < children.length; i++) {
					children[i] = node.children[i].ordinal;
				}
				this.childOrdinals[node.ordinal] = children;
			}
			this.constants = constants;
			this.variableMask = variableMask;
			this.fixedSlots = fixedSlots;
			this.fixedValues = fixedValues;
			this.structuralScore = structuralScore;
			HashMap<Integer, NodePlan> map = new HashMap<>();
			for (NodePlan node : nodes) {
				// If two nodes share a slot, the later node wins. The map is immutable after
				// copyOf.
				map.put(node.slot, node);
			}
			this.bySlot = Map.copyOf(map);
		}

		LmdbNativeWork estimateWork(NativeLmdbQuerySource source) {
			double physical = physicalValueEstimate(source);
			if (!Double.isFinite(physical)) {
				return LmdbNativeWork.UNKNOWN;
			}
			// The work band spans 0.65 to 1.8 times a center of at least 64. For example, a
			// physical estimate of 100 gives 65 to 180.
			double center = Math.max(64.0, physical);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		LmdbNativeWork estimateRowWork(NativeLmdbQuerySource source) {
			double physical = physicalValueEstimate(source);
			double logical = logicalRowsEstimate(source);
			if (!Double.isFinite(physical) || !Double.isFinite(logical)) {
				return LmdbNativeWork.UNKNOWN;
			}
			double center = Math.max(64.0, physical + logical);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		/**
		 * Estimated enumeration work for projection that decodes only plan nodes inside
		 * {@code demandedMask}. Children whose subtree holds no demanded slot are not expanded.
		 */
		LmdbNativeWork estimateProjectedWork(NativeLmdbQuerySource source, long demandedMask) {
			double physical = physicalValueEstimate(source);
			double projected = projectedRows(root, rootDomainEstimate(source), source, demandedMask);
			if (!Double.isFinite(physical) || !Double.isFinite(projected)) {
				return LmdbNativeWork.UNKNOWN;
			}
			double center = Math.max(64.0, physical + projected);
			return LmdbNativeWork.between(center * 0.65, center * 1.8);
		}

		private double projectedRows(NodePlan node, double lanes, NativeLmdbQuerySource source, long demandedMask) {
			double factor = 1.0;
			for (NodePlan child : node.children) {
				// A child subtree with no demanded slot is neither decoded nor expanded, so it
				// adds no factor.
				if ((subtreeMask(child) & demandedMask) == 0L) {
					continue;
				}
				double childRows = projectedRows(child, meanDegree(source, child.primary), source, demandedMask);
				// Each child multiplies by at least 1, so a sparse child never lowers the
				// estimate. Overflow to infinity leads to UNKNOWN.
				factor *= Math.max(1.0, childRows);
				if (!Double.isFinite(factor)) {
					return Double.POSITIVE_INFINITY;
				}
			}
			return lanes * factor;
		}

		private static long subtreeMask(NodePlan node) {
			long mask = 1L << node.slot;
			for (NodePlan child : node.children) {
				mask |= subtreeMask(child);
			}
			return mask;
		}

		double logicalRowsEstimate(NativeLmdbQuerySource source) {
			double rootRows = rootDomainEstimate(source);
			return logicalRows(root, rootRows, source);
		}

		private double logicalRows(NodePlan node, double lanes, NativeLmdbQuerySource source) {
			double factor = 1.0;
			for (NodePlan child : node.children) {
				double degree = meanDegree(source, child.primary);
				double childLogical = logicalRows(child, degree, source);
				// Logical rows multiply across children. For example, 10 roots with child degrees
				// 3 and 4 give 120 rows.
				factor *= Math.max(1.0, childLogical);
				if (!Double.isFinite(factor)) {
					return Double.POSITIVE_INFINITY;
				}
			}
			return lanes * factor;
		}

		double physicalValueEstimate(NativeLmdbQuerySource source) {
			double roots = rootDomainEstimate(source);
			return physicalValues(root, roots, source);
		}

		private double physicalValues(NodePlan node, double lanes, NativeLmdbQuerySource source) {
			double total = lanes;
			for (NodePlan child : node.children) {
				// Physical values add up the lanes at every node. For example, 10 roots and a
				// child of degree 3 give 10 + 30 = 40.
				double childLanes = lanes * meanDegree(source, child.primary);
				total += physicalValues(child, childLanes, source);
			}
			return total;
		}

		private double rootDomainEstimate(NativeLmdbQuerySource source) {
			if (root.seed != null && root.seed.variableIsKey) {
				OptionalLong cardinality = source.adjacencyKeyDomainCardinality(
						root.seed.pattern.p.constant, root.seed.bySubjectForVariableKey);
				if (cardinality.isPresent()) {
					return Math.max(1.0, cardinality.getAsLong());
				}
			}
			if (root.seed != null && !root.seed.variableIsKey) {
				OptionalLong degree = source.exactDegree(root.seed.pattern.p.constant, root.seed.constantNeighbor,
						root.seed.bySubjectForConstantKey);
				if (degree.isPresent()) {
					return Math.max(1.0, degree.getAsLong());
				}
			}
			// When neither the key domain nor an exact degree is known, 1024 root lanes are
			// assumed. Known values are raised to at least 1.
			return 1024.0;
		}

		private static double meanDegree(NativeLmdbQuerySource source, EdgePlan edge) {
			OptionalDouble mean = source.meanFanOut(edge.pattern.p.constant, edge.keyIsSubject);
			// A missing or negative mean falls back to 8. Known means are raised to at least 1, so
			// estimates never shrink along a chain.
			return mean.isPresent() && mean.getAsDouble() >= 0.0 ? Math.max(1.0, mean.getAsDouble()) : 8.0;
		}
	}

	static final class NodePlan {
		final int ordinal;
		final int slot;
		NodePlan parent;
		NodePlan[] children = new NodePlan[0];
		EdgePlan primary;
		EdgePlan[] constraintEdges = new EdgePlan[0];
		UnaryPlan[] unary = new UnaryPlan[0];
		MaskedFilter[] filters = new MaskedFilter[0];
		WitnessPlan[] witnesses = new WitnessPlan[0];
		RootSeed seed;
		RootSeed[] seeds = new RootSeed[0];
		int depth;

		NodePlan(int ordinal, int slot) {
			this.ordinal = ordinal;
			this.slot = slot;
		}
	}

	static final class EdgePlan {
		final PatternPlan pattern;
		final int keySlot;
		final int valueSlot;
		final boolean keyIsSubject;

		EdgePlan(PatternPlan pattern, int keySlot, int valueSlot, boolean keyIsSubject) {
			this.pattern = pattern;
			this.keySlot = keySlot;
			this.valueSlot = valueSlot;
			this.keyIsSubject = keyIsSubject;
		}
	}

	static final class UnaryPlan {
		final PatternPlan pattern;
		final int slot;
		final long constantNeighbor;
		final boolean variableIsSubject;

		UnaryPlan(PatternPlan pattern, int slot, long constantNeighbor, boolean variableIsSubject) {
			this.pattern = pattern;
			this.slot = slot;
			this.constantNeighbor = constantNeighbor;
			this.variableIsSubject = variableIsSubject;
		}
	}

	static final class WitnessPlan {
		final long predicate;
		final boolean keyIsSubject;
		final long otherConstant;
		final boolean negated;
		final StatementPatternExistsFilter fallback;

		WitnessPlan(long predicate, boolean keyIsSubject, long otherConstant, boolean negated,
				StatementPatternExistsFilter fallback) {
			this.predicate = predicate;
			this.keyIsSubject = keyIsSubject;
			this.otherConstant = otherConstant;
			this.negated = negated;
			this.fallback = fallback;
		}
	}

	static final class ConstantPattern {
		final PatternPlan pattern;
		final long subject;
		final long object;

		ConstantPattern(PatternPlan pattern, long subject, long object) {
			this.pattern = pattern;
			this.subject = subject;
			this.object = object;
		}
	}

}
