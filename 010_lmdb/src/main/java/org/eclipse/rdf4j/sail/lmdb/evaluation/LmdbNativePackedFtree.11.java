package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.PackedFtreeContext;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {

	private static final int[] EMPTY_INT_ARRAY = new int[0];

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

	static final class Chunk {
		final Plan plan;
		final NodeData[] data;
		final Cascade cascade;
		final long constantMultiplicity;
		long totalRows;
		PackedFtreeContext packedContext;

		Chunk(Plan plan, long constantMultiplicity) {
			this.plan = plan;
			this.constantMultiplicity = constantMultiplicity;
			data = new NodeData[plan.nodes.length];
			for (NodePlan node : plan.nodes) {
				data[node.ordinal] = new NodeData(node);
			}
			cascade = new Cascade(this);
		}

		void reset() {
			for (NodeData node : data) {
				node.resetForBuild();
			}
			totalRows = 0L;
			if (packedContext != null) {
				packedContext.totalRows = 0L;
			}
		}

		void releaseBuildParents() {
			for (NodeData node : data) {
				node.buildParentLane = null;
			}
		}

		void materializeBorrowed(long demandedMask) {
			for (NodeData d : data) {
				// The slot is tested with 1L << slot, which in Java uses only the low six bits of
				// the shift, so slots are expected to be below 64.
				if (d.borrowed == null || (demandedMask & (1L << d.plan.slot)) == 0L) {
					continue;
				}
				NodeData parent = data[d.plan.parent.ordinal];
				BorrowedFactorBatch groups = d.borrowed;
				// Offsets need parent.size + 1 entries because every parent lane p reads offsets[p
				// + 1].
				d.ensureOffsets(parent.size + 1);
				d.size = 0;
				try (BorrowedFactorBatch.Cursor cursor = groups.cursor(4096)) {
					int tick = 0;
					for (int p = 0; p < parent.size; p++) {
						d.offsets[p] = d.size;
						if (parent.state.isSet(p)) {
							cursor.bind(p);
							int start = d.size;
							long[] values = cursor.windowValues();
							long[] weights = cursor.windowWeights();
							int count;
							while ((count = cursor.nextWindow()) != 0) {
								int from = cursor.windowStart();
								int end = from + count;
								d.ensureCapacity(checkedLaneEnd(d.size, count));
								for (int i = from; i < end; i++) {
									tick++;
									LmdbNativeProbeDeadline.poll(tick);
									long value = values[i];
									// Values for one parent lane are merged only against the
									// previous entry of the same group (d.size > start), so
									// duplicates fold into one lane only when the cursor yields
									// them next to each other. Their weights are added through
									// addCounts.
									if (d.size > start && d.value(d.size - 1) == value) {
										d.setWeight(d.size - 1,
												FactorizedTail.addCounts(d.weight(d.size - 1), weights[i]));
									} else {
										d.setValue(d.size, value);
										d.setWeight(d.size, weights[i]);
										d.size++;
									}
								}
							}
						}
						d.offsets[p + 1] = d.size;
					}
				}
				// After materialization the node owns its lanes, so every lane is marked set again
				// and the borrowed batch is dropped.
				d.state.reset(d.size);
				d.borrowed = null;
			}
		}

		long computeSubtreeCounts(RowState row) {
			return computeSubtreeCounts(row, true);
		}

		long computeSubtreeCounts(RowState row, boolean outsideNeeded) {
			// Uses the generated evaluator when it accepts the plan and falls back to the
			// interpreted loop otherwise; both must leave totalRows set.
			if (LmdbNativePackedFtreeJanino.compute(plan, this, row, outsideNeeded)) {
				return totalRows;
			}
			return computeSubtreeCountsInterpreted(outsideNeeded, row);
		}

		long computeSubtreeCountsInterpreted() {
			return computeSubtreeCountsInterpreted(true);
		}

		long computeSubtreeCountsInterpreted(boolean outsideNeeded) {
			return computeSubtreeCountsInterpreted(outsideNeeded, null);
		}

		long computeSubtreeCountsInterpreted(boolean outsideNeeded, RowState row) {
			int countTicks = 0;
			prepareCountArrays(outsideNeeded);
			// Runs from the last node to the first, so every child must come after its parent in
			// plan.nodes; a child's subtreeCounts has to be filled before its parent reads it.
			for (int i = plan.nodes.length - 1; i >= 0; i--) {
				NodePlan node = plan.nodes[i];
				NodeData d = data[node.ordinal];
				if (d.subtreeCounts == null || d.subtreeCounts.length < d.size) {
					d.subtreeCounts = new long[d.size];
				}
				Arrays.fill(d.subtreeCounts, 0, d.size, 0L);
				for (int lane = d.state.nextSetBit(d.startLane()); lane >= 0
						&& lane < d.endLane(); lane = d.state.nextSetBit(lane + 1)) {
					countTicks++;
					pollCount(row, countTicks);
					long count = d.weight(lane);
					for (NodePlan childPlan : node.children) {
						NodeData child = data[childPlan.ordinal];
						long sum = 0L;
						if (child.borrowed != null) {
							sum = child.borrowed.count(lane);
						} else if (child.sharedWithParent) {
							if (child.state.isSet(lane)) {
								sum = child.subtreeCounts[lane];
							}
						} else {
							// Child lanes owned by parent lane p lie in the half-open range
							// offsets[p] to offsets[p + 1].
							int from = child.offsets[lane];
							int to = child.offsets[lane + 1];
							for (int c = child.state.nextSetBit(from); c >= 0
									&& c < to; c = child.state.nextSetBit(c + 1)) {
								countTicks++;
								pollCount(row, countTicks);
								sum = FactorizedTail.addCounts(sum, child.subtreeCounts[c]);
							}
						}
						// A child with no surviving rows makes the whole product zero, so the
						// remaining children are skipped.
						if (sum == 0L) {
							count = 0L;
							break;
						}
						count = FactorizedTail.multiplyCounts(count, sum);
					}
					d.subtreeCounts[lane] = count;
				}
			}
			NodeData root = data[plan.root.ordinal];
			long total = 0L;
			for (int lane = root.state.nextSetBit(root.startLane()); lane >= 0
					&& lane < root.endLane(); lane = root.state.nextSetBit(lane + 1)) {
				countTicks++;
				pollCount(row, countTicks);
				total = FactorizedTail.addCounts(total, root.subtreeCounts[lane]);
			}
			totalRows = total;
			if (outsideNeeded) {
				computeOutsideCounts();
			}
			return total;
		}

		private static void pollCount(RowState row, int ticks) {
			// Polls only on every 1024th tick, so the deadline and cancellation checks stay off
			// the per-lane cost.
			if ((ticks & 1023) != 0) {
				return;
			}
			LmdbNativeProbeDeadline.poll(ticks);
			if (row != null && row.cancellation.isCancellationRequested()) {
				throw new CancellationException("factor cardinality cancelled");
			}
		}

		void prepareCountArrays() {
			prepareCountArrays(true);
		}

		void prepareCountArrays(boolean outsideNeeded) {
			for (NodeData d : data) {
				if (d.subtreeCounts == null || d.subtreeCounts.length < d.size) {
					d.subtreeCounts = new long[d.size];
				}
				if (outsideNeeded && (d.outsideCounts == null || d.outsideCounts.length < d.size)) {
					d.outsideCounts = new long[d.size];
				}
			}
		}

		PackedFtreeContext packedContext() {
			int n = data.length;
			if (packedContext == null) {
				packedContext = new PackedFtreeContext(
						new long[n][], new long[n][], new long[n][], new long[n][], new int[n][], new int[n],
						new int[n], new int[n], new boolean[n]);
			}
			// Arrays are copied in on every call, even when the context is reused, because node
			// arrays can be replaced by growth between calls.
			for (int i = 0; i < n; i++) {
				NodeData d = data[i];
				packedContext.selectors[i] = d.state.selector;
				packedContext.weights[i] = d.weights;
				packedContext.subtreeCounts[i] = d.subtreeCounts;
				packedContext.outsideCounts[i] = d.outsideCounts;
				packedContext.offsets[i] = d.offsets;
				packedContext.sizes[i] = d.size;
				packedContext.starts[i] = d.startLane();
				packedContext.ends[i] = d.endLane();
				packedContext.sharedWithParent[i] = d.sharedWithParent;
				packedContext.borrowedCounts[i] = d.borrowed == null ? null : d.borrowed.exactCounts();
			}
			return packedContext;
		}

		private void computeOutsideCounts() {
			NodeData root = data[plan.root.ordinal];
			root.outsideCounts = ensureLongArray(root.outsideCounts, root.size);
			Arrays.fill(root.outsideCounts, 0, root.size, 0L);
			for (int lane = root.state.nextSetBit(root.startLane()); lane >= 0
					&& lane < root.endLane(); lane = root.state.nextSetBit(lane + 1)) {
				root.outsideCounts[lane] = 1L;
			}
			// Runs forward so a parent's outsideCounts is final before it is pushed down to its
			// children; this is the reverse of the subtree pass.
			for (NodePlan node : plan.nodes) {
				int childCount = node.children.length;
				if (childCount == 0) {
					continue;
				}
				NodeData parent = data[node.ordinal];
				for (NodePlan childPlan : node.children) {
					NodeData child = data[childPlan.ordinal];
					child.outsideCounts = ensureLongArray(child.outsideCounts, child.size);
					Arrays.fill(child.outsideCounts, 0, child.size, 0L);
				}
				long[] sums = new long[childCount];
				long[] prefix = new long[childCount];
				long[] suffix = new long[childCount];
				for (int p = parent.state.nextSetBit(parent.startLane()); p >= 0
						&& p < parent.endLane(); p = parent.state.nextSetBit(p + 1)) {
					long base = parent.outsideCounts[p];
					if (base == 0L) {
						continue;
					}
					// The outside count passed down includes the parent's own weight as well as
					// everything above it.
					base = FactorizedTail.multiplyCounts(base, parent.weight(p));
					for (int i = 0; i < childCount; i++) {
						sums[i] = childSum(data[node.children[i].ordinal], p);
					}
					// Prefix and suffix products give each child the product of its siblings' sums
					// without dividing. For sums 2, 3, 4: prefix is 1, 2, 6 and suffix is 12, 4,
					// 1, so child 1 gets base * 2 * 4 = base * 8.
					prefix[0] = 1L;
					for (int i = 1; i < childCount; i++) {
						prefix[i] = FactorizedTail.multiplyCounts(prefix[i - 1], sums[i - 1]);
					}
					suffix[childCount - 1] = 1L;
					for (int i = childCount - 2; i >= 0; i--) {
						suffix[i] = FactorizedTail.multiplyCounts(sums[i + 1], suffix[i + 1]);
					}
					for (int i = 0; i < childCount; i++) {
						long outside = FactorizedTail.multiplyCounts(base,
								FactorizedTail.multiplyCounts(prefix[i], suffix[i]));
						NodeData child = data[node.children[i].ordinal];
						// Borrowed children have no materialized lanes, so no outside count is
						// stored for them.
						if (child.borrowed != null) {
							continue;
						}
						if (child.sharedWithParent) {
							if (child.state.isSet(p)) {
								child.outsideCounts[p] = outside;
							}
						} else {
							int from = child.offsets[p];
							int to = child.offsets[p + 1];
							for (int c = child.state.nextSetBit(from); c >= 0
									&& c < to; c = child.state.nextSetBit(c + 1)) {
								child.outsideCounts[c] = outside;
							}
						}
					}
				}
			}
		}

		long childSum(NodeData child, int parentLane) {
			if (child.borrowed != null) {
				return child.borrowed.count(parentLane);
			}
			if (child.sharedWithParent) {
				return child.state.isSet(parentLane) ? child.subtreeCounts[parentLane] : 0L;
			}
			long sum = 0L;
			int from = child.offsets[parentLane];
			int to = child.offsets[parentLane + 1];
			for (int c = child.state.nextSetBit(from); c >= 0
					&& c < to; c = child.state.nextSetBit(c + 1)) {
				sum = FactorizedTail.addCounts(sum, child.subtreeCounts[c]);
			}
			return sum;
		}

		private static long[] ensureLongArray(long[] array, int size) {
			return array == null || array.length < size ? new long[size] : array;
		}
	}

	static final class PackedProjectionCursor {
		final Chunk chunk;
		final boolean summarizeHidden;
		final boolean exactWeights;
		final boolean[] included;
		final int[] lanes;
		boolean initialized;
		long currentWeight;

		PackedProjectionCursor(Chunk chunk, long demandedMask) {
			this(chunk, demandedMask, true);
		}

		PackedProjectionCursor(Chunk chunk, long demandedMask, boolean summarizeHidden) {
			this(chunk, demandedMask, summarizeHidden, true);
		}

		PackedProjectionCursor(Chunk chunk, long demandedMask, boolean summarizeHidden,
				boolean exactWeights) {
			this.exactWeights = exactWeights;
			this.chunk = chunk;
			this.summarizeHidden = summarizeHidden;
			included = new boolean[chunk.plan.nodes.length];
			lanes = new int[chunk.plan.nodes.length];
			Arrays.fill(lanes, -1);
			// Visits children before parents, so a node is included when it is demanded itself or
			// any descendant is included, keeping the path from the root to each demanded node
			// intact.
			for (int i = chunk.plan.nodes.length - 1; i >= 0; i--) {
				NodePlan node = chunk.plan.nodes[i];
				boolean needed = (demandedMask & (1L << node.slot)) != 0L;
				for (NodePlan child : node.children) {
					needed |= included[child.ordinal];
				}
				included[node.ordinal] = needed;
			}
		}

		boolean next() {
			boolean present = !initialized ? initialize() : advance();
			initialized = true;
			if (!present) {
				return false;
			}
			// With exactWeights off, every row reports weight 1 and no weight products are
			// computed.
			currentWeight = exactWeights ? calculateWeight() : 1L;
			return true;
		}

		long weight() {
			return currentWeight;
		}

		private boolean initialize() {
			Arrays.fill(lanes, -1);
			for (NodePlan node : chunk.plan.nodes) {
				if (!included[node.ordinal]) {
					continue;
				}
				int lane = firstLane(node);
				if (lane < 0) {
					return false;
				}
				lanes[node.ordinal] = lane;
			}
			return true;
		}

		/**
		 * Steps like an odometer: the highest-ordinal included node advances first, and every
		 * later included node restarts at its first lane under the new parent lanes.
		 */
		private boolean advance() {
			for (int ordinal = chunk.plan.nodes.length - 1; ordinal >= 0; ordinal--) {
				NodePlan node = chunk.plan.nodes[ordinal];
				if (!included[ordinal]) {
					continue;
				}
				int next = nextLane(node, lanes[ordinal] + 1);
				if (next >= 0) {
					lanes[ordinal] = next;
					boolean reset = true;
					for (int later = ordinal + 1; later < chunk.plan.nodes.length; later++) {
						if (included[later]) {
							int first = firstLane(chunk.plan.nodes[later]);
							if (first < 0) {
								reset = false;
								break;
							}
							lanes[later] = first;
						}
					}
					if (reset) {
						return true;
					}
				}
			}
			return false;
		}

		private int firstLane(NodePlan node) {
			NodeData data = chunk.data[node.ordinal];
			if (node.parent == null) {
				int lane = data.state.nextSetBit(data.startLane());
				return lane >= 0 && lane < data.endLane() ? lane : -1;
			}
			int parentLane = lanes[node.parent.ordinal];
			if (data.sharedWithParent) {
				return data.state.isSet(parentLane) ? parentLane : -1;
			}
			int from = data.offsets[parentLane];
			int to = data.offsets[parentLane + 1];
			int lane = data.state.nextSetBit(from);
			return lane >= 0 && lane < to ? lane : -1;
		}

		private int nextLane(NodePlan node, int from) {
			NodeData data = chunk.data[node.ordinal];
			if (node.parent == null) {
				int lane = data.state.nextSetBit(from);
				return lane >= 0 && lane < data.endLane() ? lane : -1;
			}
			if (data.sharedWithParent) {
				// A shared child has only the lane equal to its parent's lane, so there is never a
				// second one.
				return -1;
			}
			int parentLane = lanes[node.parent.ordinal];
			int end = data.offsets[parentLane + 1];
			int lane = data.state.nextSetBit(Math.max(from, data.offsets[parentLane]));
			return lane >= 0 && lane < end ? lane : -1;
		}

		private long calculateWeight() {
			long weight = 1L;
			for (NodePlan node : chunk.plan.nodes) {
				if (!included[node.ordinal]) {
					continue;
				}
				int lane = lanes[node.ordinal];
				weight = FactorizedTail.multiplyCounts(weight, chunk.data[node.ordinal].weight(lane));
				for (NodePlan child : node.children) {
					// A child left out of the projection still multiplies the row by its summed
					// subtree count when summarizeHidden is set. This keeps the total weight equal
					// to the full row count.
					if (!included[child.ordinal] && summarizeHidden) {
						weight = FactorizedTail.multiplyCounts(weight,
								chunk.childSum(chunk.data[child.ordinal], lane));
					}
				}
			}
			return weight;
		}
	}

	static final class Cascade {
		final Chunk chunk;

		Cascade(Chunk chunk) {
			this.chunk = chunk;
		}

		void propagateFrom(NodePlan changed) {
			NodeData changedData = chunk.data[changed.ordinal];
			int[] delta = changedData.state.takeInvalidated();
			if (delta.length == 0) {
				return;
			}
			scatterChildren(changed, delta, null);
			// Walks toward the root. A shared child passes its delta unchanged to the parent's
			// other children; otherwise the parent lanes left with no live child lanes become the
			// next delta.
			for (NodePlan child = changed; child.parent != null && delta.length != 0; child = child.parent) {
				NodePlan parent = child.parent;
				NodeData childData = chunk.data[child.ordinal];
				NodeData parentData = chunk.data[parent.ordinal];
				if (childData.sharedWithParent) {
					scatterChildren(parent, delta, child);
					continue;
				}
				delta = aggregateToParent(childData, parentData, delta);
				if (delta.length == 0) {
					break;
				}
				scatterChildren(parent, delta, child);
			}
			// Invalidation lists are cleared for every node, including nodes that never changed,
			// so the next propagation starts from an empty list.
			for (NodeData data : chunk.data) {
				data.state.trim();
				data.state.invalidatedSize = 0;
			}
		}

		private int[] aggregateToParent(NodeData child, NodeData parent, int[] childDelta) {
			if (child.offsets == null || childDelta.length == 0) {
				return EMPTY_INT_ARRAY;
			}
			int[] candidates = new int[childDelta.length];
			int candidateCount = 0;
			for (int invalidChild : childDelta) {
				int parentLane = parentLane(child.offsets, parent.size, invalidChild);
				if (parentLane >= 0) {
					candidates[candidateCount++] = parentLane;
				}
			}
			if (candidateCount == 0) {
				return EMPTY_INT_ARRAY;
			}
			// Sorting brings repeated parent lanes together so each one is checked only once.
			Arrays.sort(candidates, 0, candidateCount);
			int previous = -1;
			for (int i = 0; i < candidateCount; i++) {
				int parentLane = candidates[i];
				if (parentLane == previous || !parent.state.isSet(parentLane)) {
					continue;
				}
				previous = parentLane;
				// A parent lane is cleared only when none of its child lanes are still set.
				if (!child.state.anySet(child.offsets[parentLane], child.offsets[parentLane + 1])) {
					parent.state.clear(parentLane);
				}
			}
			return parent.state.takeInvalidated();
		}

		/**
		 * Binary search for the parent lane p with offsets[p] <= childLane < offsets[p + 1]. With
		 * offsets 0, 2, 2, 5, child lane 3 maps to parent 2, and the empty group of parent 1 is
		 * never returned. Returns -1 when the lane is beyond the last group.
		 */
		private static int parentLane(int[] offsets, int parentSize, int childLane) {
			int low = 0;
			int high = parentSize;
			while (low < high) {
				int mid = (low + high) >>> 1;
				if (offsets[mid + 1] <= childLane) {
					low = mid + 1;
				} else {
					high = mid;
				}
			}
			return low < parentSize && offsets[low] <= childLane && childLane < offsets[low
					+ 1] ? low : -1;
		}

		private void scatterChildren(NodePlan parentPlan, int[] parentDelta, NodePlan excludedChild) {
			if (parentDelta.length == 0) {
				return;
			}
			for (NodePlan childPlan : parentPlan.children) {
				if (childPlan == excludedChild) {
					continue;
				}
				NodeData child = chunk.data[childPlan.ordinal];
				if (child.sharedWithParent) {
					scatterChildren(childPlan, parentDelta, null);
					continue;
				}
				if (child.offsets == null) {
					continue;
				}
				for (int parentLane : parentDelta) {
					// Parent lanes without an offsets entry are ignored.
					if (parentLane >= 0 && parentLane < child.offsets.length - 1) {
						child.state.clearRangeWithoutTrim(child.offsets[parentLane], child.offsets[parentLane + 1]);
					}
				}
				// The clears above skip trimming, so trimming is done once after the whole range
				// of parent lanes.
				child.state.trim();
				int[] childDelta = child.state.takeInvalidated();
				if (childDelta.length != 0) {
					scatterChildren(childPlan, childDelta, null);
				}
			}
		}
	}
}
