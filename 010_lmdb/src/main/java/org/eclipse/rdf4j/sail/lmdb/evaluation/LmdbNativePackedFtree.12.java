package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CancellationException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {

	/**
	 * One node of the plan tree. Ordinal indexes chunk.data and the memo arrays, and slot is the
	 * node's bit in demand masks.
	 */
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

	/** Signals that a packed read cannot be served; thrown without a stack trace. */
	static final class PackedDecline extends RuntimeException {
		private static final long serialVersionUID = 1L;

		PackedDecline(String reason) {
			super(reason, null, false, false);
		}
	}

	/**
	 * Lazy per-chunk row counts. memo holds per-lane subtree counts and childMemo holds
	 * per-parent-lane child sums.
	 */
	static final class ProjectionCounts {
		final Chunk chunk;
		final long[][] memo;
		final long[][] childMemo;
		final RowState row;
		int ticks;
		boolean complete;

		ProjectionCounts(Chunk chunk, RowState row) {
			this.chunk = chunk;
			this.row = row;
			memo = new long[chunk.data.length][];
			childMemo = new long[chunk.data.length][];
		}

		private void poll() {
			LmdbNativeProbeDeadline.poll(++ticks);
			// The deadline is polled on every tick, but cancellation is checked only once every
			// 256 ticks.
			if ((ticks & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
				throw new CancellationException("factor projection cancelled");
			}
		}

		long child(NodePlan child, int parentLane) {
			NodeData data = chunk.data[child.ordinal];
			if (data.borrowed != null) {
				return data.borrowed.count(parentLane);
			}
			if (data.sharedWithParent) {
				return data.state.isSet(parentLane) ? lane(child, parentLane) : 0L;
			}
			long[] parentMemo = childMemo[child.ordinal];
			if (parentMemo == null) {
				childMemo[child.ordinal] = parentMemo = new long[chunk.data[child.parent.ordinal].size];
			}
			// A cached -1 marks a computed sum of zero.
			long cached = parentMemo[parentLane];
			// Zero means "not yet computed", so a sum of zero is cached as -1 and read back as 0.
			if (cached != 0) {
				return cached < 0 ? 0 : cached;
			}
			long sum = 0;
			// The child lanes of parent lane p lie in offsets[p] to offsets[p + 1], exclusive. So
			// offsets needs one more entry than the parent has lanes.
			int to = data.offsets[parentLane + 1];
			int at = data.state.nextSetBit(data.offsets[parentLane]);
			while (at >= 0 && at < to) {
				sum = FactorizedTail.addCounts(sum, lane(child, at));
				at = data.state.nextSetBit(at + 1);
			}
			parentMemo[parentLane] = sum == 0 ? -1 : sum;
			return sum;
		}

		long lane(NodePlan node, int at) {
			poll();
			NodeData data = chunk.data[node.ordinal];
			long[] laneMemo = memo[node.ordinal];
			if (laneMemo == null) {
				memo[node.ordinal] = laneMemo = new long[data.size];
			}
			long value = laneMemo[at];
			if (value != 0) {
				return value;
			}
			value = data.weight(at);
			for (var child : node.children) {
				value = FactorizedTail.multiplyCounts(value, child(child, at));
			}
			return laneMemo[at] = value;
		}

		long total() {
			if (!complete) {
				chunk.computeSubtreeCounts(row, false);
				for (int i = 0; i < memo.length; ++i) {
					// After this, each memo row is the chunk's own subtreeCounts array, so later
					// lane() results are written into that array.
					memo[i] = chunk.data[i].subtreeCounts;
				}
				complete = true;
			}
			return chunk.totalRows;
		}

		long weight(PackedProjectionCursor projection) {
			return projection == null ? total() : weightWithout(projection, null);
		}

		/**
		 * Mass is the product, over included nodes, of the lane weight times the counts of
		 * children that are neither included nor excluded. For example, a root lane of weight 2
		 * with a non-included child summing to 3 gives 6. Passing the window node as excluded
		 * leaves its per-member weight to the caller.
		 */
		long weightWithout(PackedProjectionCursor projection, NodePlan excluded) {
			if (projection == null) {
				return 1;
			}
			long mass = 1;
			for (var node : chunk.plan.nodes) {
				if (projection.included[node.ordinal]) {
					poll();
					int at = projection.lanes[node.ordinal];
					mass = FactorizedTail.multiplyCounts(mass, chunk.data[node.ordinal].weight(at));
					for (var child : node.children) {
						if ((excluded == null || child.ordinal != excluded.ordinal)
								&& !projection.included[child.ordinal]) {
							mass = FactorizedTail.multiplyCounts(mass, child(child, at));
						}
					}
				}
			}
			return mass;
		}
	}

	/**
	 * Walks each output's marginal over the chunks. Each output is served either row by row or in
	 * windows over a leaf's members, and the mode cannot change once an output starts.
	 */
	static final class ChunkProjectionCursor implements NativeFactorProjections {
		final Plan plan;
		final RowState row;
		final Runtime runtime;
		final boolean ownsRuntime;
		final int[][] outputs;
		final boolean[] exact;
		final long[] demands;
		final long unionDemand;
		static final int PROJECTION_WINDOW = 256;
		final boolean windowsEnabled = Boolean
				.parseBoolean(System.getProperty("rdf4j.lmdb.packedProjectionWindows.enabled", "true"));
		final NodePlan[] windowNodes;
		final long[] windowPrefixes;
		NodePlan windowNode;
		long[] windowIds;
		long[] windowWeights;
		long[] packedWindowIds;
		long[] packedWindowWeights;
		long[] presenceWeights;
		BorrowedFactorBatch.Cursor borrowedWindow;
		BorrowedFactorBatch.Source borrowedWindowSource;
		BorrowedFactorBatch borrowedWindowBatch;
		long borrowedWindowGeneration;
		int borrowedWindowParent;
		// Start of the current window in its value array, and the scalar cursor's index within it.
		int windowOffset;
		int scalarWindowAt;
		boolean scalarWindow;
		boolean borrowedParent;
		// Next lane and lane bound of the packed window walk under the current parent.
		int windowLane;
		int windowEnd;
		int windowSize;
		boolean windowMode;
		boolean changedPrefix;
		Chunk chunk;
		PackedProjectionCursor projection;
		int active = -1;
		int completed = -1;
		int tick;
		boolean scalarPending;
		boolean positioned;
		boolean closed;
		boolean started;
		boolean prefixPartitions;
		ProjectionCounts counts;
		long weight;

		ChunkProjectionCursor(Plan plan, RowState row, Runtime runtime, int[][] outputs, boolean[] exact) {
			this(plan, row, runtime, outputs, exact, true);
		}

		ChunkProjectionCursor(Plan plan, RowState row, Runtime runtime, int[][] outputs, boolean[] exact,
				boolean ownsRuntime) {
			this.plan = plan;
			this.row = row;
			this.runtime = runtime;
			this.ownsRuntime = ownsRuntime;
			this.outputs = new int[outputs.length][];
			this.exact = exact.clone();
			demands = new long[outputs.length];
			long union = 0;
			for (int index = 0; index < outputs.length; ++index) {
				this.outputs[index] = outputs[index].clone();
				demands[index] = localDemandedMask(plan, outputs[index]);
				union |= demands[index];
			}
			unionDemand = union;

			windowNodes = new NodePlan[outputs.length];
			windowPrefixes = new long[outputs.length];
			for (int index = 0; index < outputs.length; ++index) {
				NodePlan deepest = null;
				for (var node : plan.nodes) {
					// Shifting by slot works only for slots 0 to 63, because Java masks a long
					// shift count to six bits.
					if ((demands[index] & (1L << node.slot)) != 0) {
						deepest = node;
					}
				}
				// Windows are offered only when the last demanded node in plan order is a leaf and
				// the demand lies within that leaf and its ancestors. The prefix holds every
				// ancestor, demanded or not.
				if (deepest == null || deepest.children.length != 0) {
					continue;
				}
				long prefix = 0;
				for (var node = deepest.parent; node != null; node = node.parent) {
					prefix |= 1L << node.slot;
				}
				if ((demands[index] & ~(prefix | 1L << deepest.slot)) != 0) {
					continue;
				}
				windowNodes[index] = deepest;
				windowPrefixes[index] = prefix;
			}
		}

		@Override
		public void permitPrefixPartitions() {
			if (started || closed) {
				// Permission can only be granted before the first nextBatch call.
				throw new IllegalStateException("partition permission must precede input");
			}
			prefixPartitions = true;
		}

		@Override
		public boolean nextBatch() throws IOException {
			if (closed) {
				return false;
			}
			// Every output, 0 through outputs.length - 1, must be exhausted before the next chunk
			// is taken. With no outputs, completed already equals -1.
			if (chunk != null && completed != outputs.length - 1) {
				throw new IllegalStateException("unfinished chunk projection");
			}
			started = true;
			try {
				if (row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				while (true) {
					chunk = prefixPartitions ? runtime.nextProjectionChunk() : runtime.nextChunk();
					if (chunk == null) {
						close();
						return false;
					}
					// Skip chunks whose root has no live lane.
					NodeData rootData = chunk.data[plan.root.ordinal];
					// A chunk is skipped when its root has no set bit in the range startLane to
					// endLane.
					if (rootData.state.nextSetBit(rootData.startLane()) < 0
							|| rootData.state.nextSetBit(rootData.startLane()) >= rootData.endLane()) {
						if (row.cancellation.isCancellationRequested()) {
							close();
							return false;
						}
						continue;
					}
					completed = -1;
					active = -1;
					positioned = false;
					projection = null;
					windowMode = false;
					windowSize = 0;
					borrowedParent = false;
					scalarWindow = false;
					borrowedWindowBatch = null;
					// The memo arrays are sized to this chunk, so counts are rebuilt for every
					// chunk.
					counts = new ProjectionCounts(chunk, row);
					return true;
				}
			} catch (PackedDecline decline) {
				close();
				// A decline is surfaced as a query failure only after the cursor is closed.
				throw new QueryEvaluationException("factor marginal lost adjacency coverage", decline);
			} catch (IOException | RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					// This check exists because Throwable.addSuppressed rejects the throwable
					// itself.
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		@Override
		public boolean next(int outputIndex) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			try {
				LmdbNativeProbeDeadline.poll(++tick);
				if ((tick & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
					close();
					return false;
				}
				positioned = false;
				// Outputs are consumed strictly in index order. Asking again for a finished output
				// keeps returning false.
				if (outputIndex == completed) {
					return false;
				}

				// Borrowed window nodes are read through their windows instead of being materialized.
				NodePlan borrowed = windowNodes[outputIndex];
				// An output whose leaf is still borrowed is served member by member from windows,
				// without materializing it.
				if ((active == outputIndex && scalarWindow)
						|| (active != outputIndex && windowsEnabled && borrowed != null
								&& chunk.data[borrowed.ordinal].borrowed != null)) {
					return nextBorrowedScalar(outputIndex);
				}

				if (active != outputIndex) {
					if (outputIndex != completed + 1 || active != completed) {
						throw new IllegalStateException("unfinished marginal");
					}
					// Materializing borrowed data changes the chunk, so this may replace counts.
					materializeForScalar(demands[outputIndex]);
					active = outputIndex;
					scalarWindow = false;
					windowMode = false;
					// A zero demand yields a single empty row per chunk.
					projection = demands[outputIndex] == 0 ? null
							: new PackedProjectionCursor(chunk, demands[outputIndex], false, false);
					scalarPending = true;
				}
				if (windowMode) {
					throw new IllegalStateException("cannot switch projection traversal mode");
				}
				boolean advanced;
				if (projection == null) {
					// With no projection, scalarPending yields exactly one row and then ends.
					advanced = scalarPending;
					scalarPending = false;
					// A weight of 0 means "not yet computed". multiplicity() fills it in lazily
					// for the new row.
					weight = 0;
				} else {
					advanced = projection.next();
					weight = 0;
				}
				if (!advanced) {
					completed = active;
					return false;
				}
				positioned = true;
				return true;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		@Override
		public int windowColumn(int outputIndex) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			var node = windowNodes[outputIndex];
			// The result is -1 when windows are disabled, the output has no window node, or that
			// node shares lanes with its parent.
			return windowsEnabled && node != null && !chunk.data[node.ordinal].sharedWithParent ? node.slot : -1;
		}

		private boolean nextBorrowedScalar(int outputIndex) {
			// While members remain, the cursor steps within the current window instead of fetching
			// another one. The borrowed generation is checked first.
			if (active == outputIndex && scalarWindow && scalarWindowAt + 1 < windowOffset + windowSize) {
				validateBorrowedWindow();
				++scalarWindowAt;
				positioned = true;
				return true;
			}
			if (advanceWindow(outputIndex, true) == 0) {
				return false;
			}
			// A borrowed window may start at a nonzero offset in its value array.
			scalarWindowAt = windowOffset;
			return true;
		}

		private void materializeForScalar(long demand) {
			boolean deferred = false;
			for (var node : plan.nodes) {
				deferred |= chunk.data[node.ordinal].borrowed != null && (demand & (1L << node.slot)) != 0;
			}
			if (deferred) {
				chunk.materializeBorrowed(demand);
				// Counts are rebuilt because the chunk data they memoize has just changed.
				counts = new ProjectionCounts(chunk, row);
			}
		}

		@Override
		public int nextWindow(int outputIndex) {
			return advanceWindow(outputIndex, false);
		}

		private int advanceWindow(int outputIndex, boolean scalar) {
			if (closed || chunk == null) {
				throw new IllegalStateException("no projection chunk");
			}
			Objects.checkIndex(outputIndex, outputs.length);
			try {
				pollWindow();
				positioned = false;
				windowSize = 0;
				changedPrefix = false;
				if (outputIndex == completed) {
					return 0;
				}
				if (active != outputIndex) {
					if (outputIndex != completed + 1 || active != completed) {
						throw new IllegalStateException("unfinished marginal");
					}
					if (windowColumn(outputIndex) < 0) {
						throw new IllegalStateException("no packed window capability");
					}
					active = outputIndex;
					windowMode = true;
					scalarWindow = scalar;
					windowNode = windowNodes[outputIndex];
					// A zero prefix means the window node is the root, so there is a single pass
					// with no parent to iterate.
					projection = windowPrefixes[outputIndex] == 0 ? null
							: new PackedProjectionCursor(chunk, windowPrefixes[outputIndex], false, false);
					scalarPending = true;
					windowLane = -1;
					windowEnd = 0;
					borrowedParent = false;
					borrowedWindowBatch = null;
				} else if (!windowMode || scalarWindow != scalar) {
					throw new IllegalStateException("cannot switch projection traversal mode");
				}

				NodeData owner = chunk.data[windowNode.ordinal];
				if (owner.borrowed != null) {
					return advanceBorrowedWindow(owner);
				}
				// This loop skips parents that have no live child lane.
				while (windowLane < 0 || windowLane >= windowEnd) {
					pollWindow();
					if (!nextWindowParent()) {
						completed = active;
						return 0;
					}
					int ownerBegin;
					if (windowNode.parent == null) {
						ownerBegin = owner.startLane();
						windowEnd = owner.endLane();
					} else {
						int lane = projection.lanes[windowNode.parent.ordinal];
						ownerBegin = owner.offsets[lane];
						windowEnd = owner.offsets[lane + 1];
					}
					windowLane = owner.state.nextSetBit(ownerBegin);
				}

				// The buffers are reused for every window. Values from a previous window are
				// overwritten on the next advance.
				if (packedWindowIds == null) {
					packedWindowIds = new long[PROJECTION_WINDOW];
					packedWindowWeights = new long[PROJECTION_WINDOW];
				}
				windowIds = packedWindowIds;
				windowWeights = packedWindowWeights;
				windowOffset = 0;
				int size = 0;
				while (size < PROJECTION_WINDOW && windowLane >= 0 && windowLane < windowEnd) {
					windowIds[size] = owner.value(windowLane);
					// Outputs that are not exact report presence weight 1. Exact weights must be
					// positive.
					windowWeights[size] = exact[active] ? owner.weight(windowLane) : 1;
					if (windowWeights[size] <= 0) {
						throw new IllegalStateException("nonpositive packed member weight");
					}
					++size;
					windowLane = owner.state.nextSetBit(windowLane + 1);
				}
				pollWindow();
				windowSize = size;
				positioned = true;
				return size;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		private boolean nextWindowParent() {
			boolean advanced;
			if (projection == null) {
				advanced = scalarPending;
				scalarPending = false;
			} else {
				advanced = projection.next();
			}
			if (advanced) {
				changedPrefix = true;
				weight = 0;
			}
			return advanced;
		}

		private int advanceBorrowedWindow(NodeData owner) {
			while (true) {
				pollWindow();
				if (!borrowedParent) {
					if (!nextWindowParent()) {
						completed = active;
						return 0;
					}
					BorrowedFactorBatch carriers = owner.borrowed;
					int parentLane = projection.lanes[windowNode.parent.ordinal];
					// The borrowed cursor is reused while the source stays the same. The fields
					// are cleared before closing the old cursor, so a failing close leaves no
					// stale reference behind.
					if (borrowedWindowSource != carriers.source()) {
						BorrowedFactorBatch.Cursor previous = borrowedWindow;
						borrowedWindow = null;
						borrowedWindowSource = null;
						if (previous != null) {
							previous.close();
						}
						borrowedWindow = carriers.cursor(PROJECTION_WINDOW);
						borrowedWindowSource = carriers.source();
					}
					borrowedWindow.bind(carriers, parentLane);
					borrowedWindowBatch = carriers;
					borrowedWindowGeneration = carriers.generation();
					borrowedWindowParent = parentLane;
					borrowedParent = true;
				}
				int size = borrowedWindow.nextWindow();
				// A parent with no remaining members moves the walk on to the next parent.
				if (size == 0) {
					borrowedParent = false;
					continue;
				}
				windowOffset = borrowedWindow.windowStart();
				windowIds = borrowedWindow.windowValues();
				if (exact[active]) {
					windowWeights = borrowedWindow.windowWeights();
				} else {
					if (presenceWeights == null) {
						presenceWeights = new long[PROJECTION_WINDOW];
						// One array of ones is shared by every presence window.
						Arrays.fill(presenceWeights, 1);
					}
					windowWeights = presenceWeights;
				}
				pollWindow();
				windowSize = size;
				positioned = true;
				return size;
			}
		}

		private void validateBorrowedWindow() {
			if (borrowedWindowBatch != null) {
				if (borrowedWindowBatch.generation() != borrowedWindowGeneration) {
					throw new IllegalStateException("borrowed projection source was reset");
				}
				borrowedWindowBatch.count(borrowedWindowParent);
			}
		}

		private void pollWindow() {
			LmdbNativeProbeDeadline.poll(++tick);
			// Unlike next(), window steps check cancellation on every tick.
			if (row.cancellation.isCancellationRequested()) {
				throw new CancellationException("packed projection window cancelled");
			}
		}

		private void checkWindow() {
			if (closed || !positioned || !windowMode || windowSize == 0) {
				throw new IllegalStateException("no packed projection window");
			}
			validateBorrowedWindow();
		}

		@Override
		public long[] windowValues() {
			checkWindow();
			return windowIds;
		}

		@Override
		public long[] windowWeights() {
			checkWindow();
			return windowWeights;
		}

		@Override
		public int windowStart() {
			checkWindow();
			return windowOffset;
		}

		@Override
		public boolean windowPrefixChanged() {
			checkWindow();
			return changedPrefix;
		}

		@Override
		public long windowScale() {
			checkWindow();
			if (!exact[active]) {
				return 1;
			}
			try {
				pollWindow();
				if (weight == 0) {
					// The scale leaves out the window node, so that member weight times scale
					// gives each member's multiplicity. The scale stays cached until
					// nextWindowParent resets it on a prefix change.
					weight = counts.weightWithout(projection, windowNode);
				}
				return weight;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		@Override
		public long value(int canonicalSlot) {
			if (!positioned || closed) {
				throw new IllegalStateException("unpositioned marginal");
			}
			boolean selected = false;
			for (int slot : outputs[active]) {
				if (slot == canonicalSlot) {
					selected = true;
					break;
				}
			}
			if (!selected) {
				throw new IllegalArgumentException("unrequested projection slot");
			}
			// The varying window slot can be read as a scalar value only in scalar window mode.
			if (windowMode && canonicalSlot == windowNode.slot) {
				if (!scalarWindow) {
					throw new IllegalStateException("read varying slot from window");
				}
				validateBorrowedWindow();
				return windowIds[scalarWindowAt];
			}
			return LmdbNativePackedFtree.projectedValue(plan, row, chunk, projection, canonicalSlot);
		}

		@Override
		public long multiplicity() {
			if (!positioned || closed) {
				throw new IllegalStateException("unpositioned marginal");
			}
			try {
				if (windowMode) {
					if (!scalarWindow) {
						throw new IllegalStateException("window weight belongs to each member");
					}
					// For example, a member weight of 3 with a window scale of 4 gives a
					// multiplicity of 12.
					return exact[active]
							? FactorizedTail.multiplyCounts(windowWeights[scalarWindowAt], windowScale()) : 1L;
				}
				if (!exact[active]) {
					return 1;
				}
				if (row.cancellation.isCancellationRequested()) {
					throw new CancellationException("factor projection cancelled");
				}
				if (weight == 0) {
					weight = counts.weight(projection);
				}
				return weight;
			} catch (RuntimeException | Error failure) {
				try {
					close();
				} catch (Throwable closeFailure) {
					if (closeFailure != failure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			// Closed is set first, so a close reached again while cleaning up returns at once.
			closed = true;
			chunk = null;
			projection = null;
			counts = null;
			windowNode = null;
			presenceWeights = null;
			packedWindowWeights = null;
			packedWindowIds = null;
			windowWeights = null;
			windowIds = null;
			borrowedWindowBatch = null;
			Throwable failure = null;
			// Each resource is closed even if an earlier close failed. The first failure is
			// thrown, and later ones are attached as suppressed.
			try {
				if (borrowedWindow != null) {
					borrowedWindow.close();
				}
			} catch (RuntimeException | Error closeFailure) {
				failure = closeFailure;
			} finally {
				borrowedWindow = null;
				borrowedWindowSource = null;
			}
			try {
				// The runtime is closed only when this cursor owns it, which is the default of the
				// shorter constructor.
				if (ownsRuntime) {
					runtime.close();
				}
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
			if (failure instanceof RuntimeException runtimeFailure) {
				throw runtimeFailure;
			}
			if (failure instanceof Error error) {
				throw error;
			}
		}
	}
}
