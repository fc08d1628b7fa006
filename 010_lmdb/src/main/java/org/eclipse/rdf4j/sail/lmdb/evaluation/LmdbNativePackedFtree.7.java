package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {
	/**
	 * Rows per root batch: the property value (default 1024) is raised to at least 64, then capped
	 * at VECTOR_SIZE. For example, a property of 10 gives 64.
	 */
	static final int ROOT_BATCH_SIZE = Math.min(VECTOR_SIZE,
			Math.max(64, Integer.getInteger("rdf4j.lmdb.packedFtree.rootBatchRows", 1024)));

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

	record AdjKey(long predicate, boolean bySubject) {
	}

	interface RootProducer extends AutoCloseable {
		int fill(NodeData target, int maximum);

		default PatternPlan coveredPattern() {
			return null;
		}

		/**
		 * True when the produced keys are distinct across calls.
		 */
		default boolean distinctKeys() {
			return true;
		}

		@Override
		default void close() {
		}
	}

	static final class SingletonRootProducer implements RootProducer {
		final long id;
		boolean emitted;

		SingletonRootProducer(long id) {
			this.id = id;
		}

		@Override
		public int fill(NodeData target, int maximum) {
			// A zero maximum does not consume the single value.
			if (emitted || maximum == 0) {
				return 0;
			}
			emitted = true;
			target.setValue(0, id);
			return 1;
		}
	}

	enum EmptyRootProducer implements RootProducer {
		INSTANCE;

		@Override
		public int fill(NodeData target, int maximum) {
			return 0;
		}
	}

	static final class Runtime implements AutoCloseable {

		/**
		 * A second probe, opened on first use by lookupProbe() and kept apart from the query probe.
		 */
		private NativeLmdbQuerySource.NativeProbe lookupProbe;

		NativeLmdbQuerySource.NativeProbe lookupProbe() {
			NativeLmdbQuerySource.NativeProbe result = lookupProbe;
			// The probe is opened on first use, then reused for the life of the runtime.
			if (result == null) {
				result = row.source.newProbe();
				lookupProbe = result;
			}
			return result;
		}

		final Plan plan;
		final RowState row;
		final NativeLmdbQuerySource.NativeProbe probe;
		final int entryMark;
		final Map<AdjKey, NativeLmdbQuerySource.NativeAdjacency> adjacency = new HashMap<>();
		RootProducer roots;
		final PatternRuntime[] constantPatterns;
		final EdgeRuntime[] primaryEdges;
		final EdgeRuntime[][] constraintEdges;
		final UnaryRuntime[][] unaryRuntimes;
		final WitnessRuntime[][] witnessRuntimes;
		final boolean borrowEnabled;
		Chunk reusableChunk;
		long constantMultiplicity = 1L;
		boolean exhausted;

		private static Runtime open(Plan plan, RowState row, boolean openRoots) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
			Runtime runtime = new Runtime(plan, row, probe, null, new PatternRuntime[plan.constants.length]);
			try {
				runtime.roots = openRoots ? runtime.openRootProducer() : EmptyRootProducer.INSTANCE;
				// No seed produced a root producer, so the runtime is closed and the caller gets
				// null.
				if (runtime.roots == null) {
					runtime.close();
					return null;
				}
				for (NodePlan node : plan.nodes) {
					UnaryRuntime[] urs = new UnaryRuntime[node.unary.length];
					for (int i = 0; i < urs.length; i++) {
						urs[i] = UnaryRuntime.open(runtime, node.unary[i]);
					}
					runtime.unaryRuntimes[node.ordinal] = urs;
					WitnessRuntime[] wrs = new WitnessRuntime[node.witnesses.length];
					for (int i = 0; i < wrs.length; i++) {
						wrs[i] = WitnessRuntime.open(runtime, node.witnesses[i]);
					}
					runtime.witnessRuntimes[node.ordinal] = wrs;
					if (node.parent != null) {
						runtime.primaryEdges[node.ordinal] = EdgeRuntime.open(runtime, node.primary);
						EdgeRuntime[] ers = new EdgeRuntime[node.constraintEdges.length];
						for (int i = 0; i < ers.length; i++) {
							ers[i] = EdgeRuntime.open(runtime, node.constraintEdges[i]);
						}
						runtime.constraintEdges[node.ordinal] = ers;
					}
				}
				for (int i = 0; i < plan.constants.length; i++) {
					runtime.constantPatterns[i] = runtime.openConstant(plan.constants[i]);
					long count = runtime.constantPatterns[i].countConstant(runtime, plan.constants[i]);
					// A constant pattern with no match empties the whole result.
					// constantsExhausted keeps resetRoots from reviving the runtime with a new
					// producer.
					if (count == 0L) {
						runtime.exhausted = true;
						runtime.constantsExhausted = true;
						return runtime;
					}
					// The matches of all constant patterns multiply. Counts 2 and 3 give a
					// multiplicity of 6, which later scales every root weight.
					runtime.constantMultiplicity = FactorizedTail.multiplyCounts(runtime.constantMultiplicity,
							count);
				}
				return runtime;
			} catch (Throwable t) {
				try {
					runtime.close();
				} catch (Throwable closing) {
					if (closing != t) {
						t.addSuppressed(closing);
					}
				}
				throw t;
			}
		}

		private RootProducer openRootProducer() throws IOException {
			NodePlan root = plan.root;
			// -1 marks an unbound slot. A slot already bound by the row gives exactly one root
			// value, and no seed is consulted.
			if (row.slots[root.slot] != -1L) {
				return new SingletonRootProducer(row.slots[root.slot]);
			}
			// Two passes: first an adjacency-backed producer for any seed, then a scan
			// producer. Each pass moves on to the next seed while no producer opens.
			for (RootSeed seed : root.seeds) {
				RootProducer producer = tryOpenRootProducer(seed);
				if (producer != null) {
					rootSeed = seed;
					return producer;
				}
			}
			for (RootSeed seed : root.seeds) {
				RootProducer producer = ScanRootProducer.open(this, seed);
				if (producer != null) {
					rootSeed = seed;
					return producer;
				}
			}
			return null;
		}

		/** Switches to a new root producer, dropping the projection builder and closing the previous producer. */
		void resetRoots(RootProducer next) {
			if (projectionBuilder != null) {
				projectionBuilder.close();
			}
			projectionBuilder = null;
			projectionBuilderChecked = false;
			RootProducer previous = roots;
			roots = next;
			exhausted = constantsExhausted;
			// If the same producer is passed back, it is not closed.
			if (previous != null && previous != next) {
				previous.close();
			}
		}

		// Root selection and progress. Root partitions and morsels can only be planned
		// before the first chunk, while chunksStarted is still false.
		RootSeed rootSeed;
		boolean constantsExhausted;
		boolean chunksStarted;

		ProjectionChunkBuilder projectionBuilder;
		boolean projectionBuilderChecked;

		/**
		 * Divides the root range of a not-yet-started scan into up to {@code
		 * maxPartitions} slices. Returns null when the root producer cannot be
		 * subdivided, chunks have already been produced, or the runtime is exhausted.
		 */
		RootPartition[] planRootPartitions(int maxPartitions, long minRootsPerPartition) throws IOException {
			// Partitioning needs at least two slices, a chosen seed, and a scan that has not
			// begun.
			if (exhausted || chunksStarted || rootSeed == null || maxPartitions < 2) {
				return null;
			}
			if (roots instanceof RunRootProducer run) {
				long total = run.size;
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				long[] cuts = new long[target + 1];
				int at = 0;
				// For an ordered run, each cut moves past equal neighbours so that
				// one value is not split across partitions.
				long step = total / target;
				for (int i = 1; i < target; i++) {
					// The cut must lie strictly past the previous one. With total 10 and target 3,
					// step is 3, so the cuts are 3 and 6 and the slices are [0,3), [3,6) and
					// [6,10).
					long cut = Math.max(cuts[at] + 1L, step * i);
					if (run.ordered) {
						while (cut < total && run.adjacency.neighborAt(run.handle, cut)
								== run.adjacency.neighborAt(run.handle, cut - 1L)) {
							cut++;
						}
					}
					// A cut pushed to total by a run of equal values is dropped, so fewer slices
					// than target may result.
					if (cut > cuts[at] && cut < total) {
						cuts[++at] = cut;
					}
				}
				cuts[++at] = total;
				// at < 2 means only one slice survived, which is no split, so null is returned.
				if (at < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[at];
				for (int i = 0; i < at; i++) {
					partitions[i] = RootPartition.runRange(rootSeed, cuts[i], cuts[i + 1], total);
				}
				return partitions;
			}
			if (roots instanceof KeyRootProducer) {
				// Split the adjacency's key range evenly.
				NativeLmdbQuerySource.NativeAdjacency a = adjacency(rootSeed.pattern.p.constant,
						rootSeed.bySubjectForVariableKey);
				if (a == null || !a.supportsKeyEnumeration()) {
					return null;
				}
				long total = a.keyCount();
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[target];
				long step = total / target;
				long from = 0L;
				for (int i = 0; i < target; i++) {
					// The last slice takes the remainder. Total 10 and target 3 give [0,3), [3,6)
					// and [6,10).
					long to = (i == target - 1) ? total : (i + 1) * step;
					partitions[i] = RootPartition.keyRange(rootSeed, from, to, total);
					from = to;
				}
				return partitions;
			}
			if (roots instanceof ScanRootProducer scan) {
				// Split the scanned value array evenly.
				int total = scan.values.length;
				int target = partitionTarget(total, maxPartitions, minRootsPerPartition);
				if (target < 2) {
					return null;
				}
				RootPartition[] partitions = new RootPartition[target];
				int step = total / target;
				int from = 0;
				for (int i = 0; i < target; i++) {
					int to = (i == target - 1) ? total : (i + 1) * step;
					partitions[i] = RootPartition.arrayRange(scan, from, to);
					from = to;
				}
				return partitions;
			}
			return null;
		}

		/**
		 * Wraps the whole root range in root morsels for the given row count. Returns
		 * null when the root cannot be split, chunks have started, or the runtime is exhausted.
		 */
		RootMorsels planRootMorsels(long rows) throws IOException {
			if (exhausted || chunksStarted || rootSeed == null) {
				return null;
			}
			if (roots instanceof RunRootProducer run) {
				// Only a run producer reports ordering, and it passes its own ordered flag. Key
				// and scan morsels are always unordered.
				return new RootMorsels(RootPartition.runRange(rootSeed, 0L, run.size, run.size), rows,
						run.ordered);
			}
			if (roots instanceof KeyRootProducer) {
				NativeLmdbQuerySource.NativeAdjacency a = adjacency(rootSeed.pattern.p.constant,
						rootSeed.bySubjectForVariableKey);
				if (a == null || !a.supportsKeyEnumeration()) {
					return null;
				}
				long total = a.keyCount();
				return new RootMorsels(RootPartition.keyRange(rootSeed, 0L, total, total), rows, false);
			}
			if (roots instanceof ScanRootProducer scan) {
				return new RootMorsels(RootPartition.arrayRange(scan, 0, scan.values.length), rows, false);
			}
			return null;
		}

		private static int partitionTarget(long total, int maxPartitions, long minRootsPerPartition) {
			if (total <= 0L || minRootsPerPartition <= 0L) {
				return 0;
			}
			// Roots per slice never fall below the minimum. For example, total 1000 with minimum
			// 300 gives 3, also capped at maxPartitions. A result below 2 makes the callers give
			// up.
			return (int) Math.min(maxPartitions, total / minRootsPerPartition);
		}

		private RootProducer tryOpenRootProducer(RootSeed seed) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency a = adjacency(seed.pattern.p.constant,
					seed.variableIsKey ? seed.bySubjectForVariableKey : seed.bySubjectForConstantKey);
			if (a == null) {
				return null;
			}
			if (seed.variableIsKey) {
				// The root variable is the adjacency key: enumerate the keys with a cursor.
				if (!a.supportsKeyEnumeration()) {
					return null;
				}
				NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = a.openKeyRunCursor();
				return cursor == null ? null : new KeyRootProducer(cursor);
			}
			long handle = a.find(seed.constantNeighbor);
			// -2 makes this seed unusable here, so the caller tries the next seed. Any other
			// non-positive handle is a lookup with no match, which yields an empty root.
			if (handle == -2L) {
				return null;
			}
			return handle <= 0L ? EmptyRootProducer.INSTANCE : new RunRootProducer(a, handle, seed.pattern);
		}

		/**
		 * Opens the subject-keyed adjacency of a constant pattern's predicate.
		 */
		private PatternRuntime openConstant(ConstantPattern constant) throws IOException {
			NativeLmdbQuerySource.NativeAdjacency a = adjacency(constant.pattern.p.constant, true);
			return new PatternRuntime(a, constant.pattern, true);
		}

		@SuppressWarnings("PMD.CloseResource")
		NativeLmdbQuerySource.NativeAdjacency adjacency(long predicate, boolean bySubject) throws IOException {
			AdjKey key = new AdjKey(predicate, bySubject);
			// Misses are not cached, so an absent adjacency is looked up again on every call.
			NativeLmdbQuerySource.NativeAdjacency cached = adjacency.get(key);
			if (cached != null) {
				return cached;
			}
			NativeLmdbQuerySource.NativeAdjacency a = probe.adjacency(predicate, bySubject);
			if (a != null) {
				// Only adjacencies that exist are cached.
				adjacency.put(key, a);
			}
			return a;
		}

		@SuppressWarnings("PMD.CloseResource")
		Chunk nextChunk() throws IOException {
			// This is set even when exhausted, so root partitions and morsels are refused from the
			// first call on.
			chunksStarted = true;
			if (exhausted) {
				return null;
			}
			// Undo the previous chunk's row changes back to the entry mark.
			row.rollback(entryMark);
			// The chunk is reused. Its contents from the previous call are overwritten by reset.
			Chunk chunk = reusableChunk;
			if (chunk == null) {
				chunk = new Chunk(plan, constantMultiplicity);
				reusableChunk = chunk;
			} else {
				chunk.reset();
			}
			NodeData rootData = chunk.data[plan.root.ordinal];
			rootData.ensureCapacity(ROOT_BATCH_SIZE);
			NodeData seedGroup = prepareSeedBorrowing(chunk);
			int n;
			if (seedGroup == null) {
				n = roots.fill(rootData, ROOT_BATCH_SIZE);
			} else {
				KeyRootProducer producer = (KeyRootProducer) roots;
				n = producer.fillBorrowed(rootData, ROOT_BATCH_SIZE, seedGroup.retainedBorrowed);
				// If the producer found borrowing unsupported during this fill, the group is not
				// installed. buildNode then falls back to copying.
				if (!producer.borrowUnsupported) {
					seedGroup.borrowed = seedGroup.retainedBorrowed;
				}
			}
			if (n == 0) {
				exhausted = true;
				return null;
			}
			rootData.size = n;
			rootData.state.reset(n);
			// Root values are distinct only when the producer reports distinct keys.
			rootData.sliceValuesDistinct = roots.distinctKeys();
			// Every root lane carries the constant multiplicity. With multiplicity 6, a lane of
			// weight 2 becomes 12.
			if (constantMultiplicity != 1L) {
				rootData.ensureWeights();
				for (int i = 0; i < n; i++) {
					rootData.weights[i] = FactorizedTail.multiplyCounts(rootData.weight(i),
							constantMultiplicity);
				}
			}
			applyNodeRestrictions(chunk, plan.root);
			for (NodePlan child : plan.root.children) {
				buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
			chunk.cascade.propagateFrom(plan.root);
			chunk.releaseBuildParents();
			return chunk;
		}

		private void buildSubtree(Chunk chunk, NodePlan node) throws IOException {
			buildNode(chunk, node);
			// buildNode clears parent lanes that got no children, and that loss has to reach the
			// rest of the tree before the siblings are built.
			if (node.parent != null && chunk.data[node.parent.ordinal].state.invalidatedSize > 0) {
				chunk.cascade.propagateFrom(node.parent);
			}
			for (NodePlan child : node.children) {
				buildSubtree(chunk, child);
				chunk.cascade.propagateFrom(child);
			}
		}

		private void buildNode(Chunk chunk, NodePlan node) throws IOException {
			if (tryBorrowTerminal(chunk, node)) {
				return;
			}
			NodePlan parentPlan = node.parent;
			NodeData parent = chunk.data[parentPlan.ordinal];
			NodeData out = chunk.data[node.ordinal];
			EdgeRuntime primary = primaryEdges[node.ordinal];
			EdgeRuntime[] constraints = constraintEdges[node.ordinal];
			UnaryRuntime[] unary = unaryRuntimes[node.ordinal];
			// offsets[lane] to offsets[lane + 1] is the child range of each parent lane, so
			// parent.size + 1 entries are needed.
			out.ensureOffsets(parent.size + 1);
			out.offsets[0] = 0;
			out.size = 0;
			boolean possibleShared = true;
			for (int parentLane = 0; parentLane < parent.size; parentLane++) {
				out.offsets[parentLane] = out.size;
				// An unset parent lane keeps an empty range so that the offsets stay monotone.
				if (!parent.state.isSet(parentLane)) {
					out.offsets[parentLane + 1] = out.size;
					continue;
				}
				long primaryKey = parent.value(parentLane);
				long primarySize = primary.bind(primaryKey);
				int acceptedForParent;
				// -2 means the adjacency cannot serve this key, so rows are built from the store
				// instead.
				if (primarySize == -2L) {
					acceptedForParent = buildNodeFromStore(chunk, node, parentLane, primary, constraints, unary);
				} else if (primarySize <= 0L) {
					acceptedForParent = 0;
				} else if (primarySize <= Integer.MAX_VALUE && constraints.length == 0
						&& unary.length == 0 && node.filters.length == 0
						&& node.witnesses.length == 0
						&& contextFree(node.primary.pattern)) {
					acceptedForParent = copyDirectRun(out, parentLane, primary, (int) primarySize);
				} else if (constraints.length > 0 && primary.ordered && allOrdered(constraints)) {
					acceptedForParent = intersectRuns(chunk, node, parentLane, primary, primarySize,
							constraints, unary);
				} else {
					acceptedForParent = scanPrimaryRun(chunk, node, parentLane, primary, primarySize,
							constraints, unary);
				}
				out.offsets[parentLane + 1] = out.size;
				// A parent lane with no accepted child is dropped. Any lane with more than one
				// child rules out sharing state with the parent.
				if (acceptedForParent == 0) {
					parent.state.clear(parentLane);
				} else if (acceptedForParent > 1) {
					possibleShared = false;
				}
			}
			out.state.reset(out.size);
			if (possibleShared && canShareState(parent, out)) {
				out.convertToShared(parent);
			}
		}

		// Prepares a borrowed batch on the root child that shares the key-enumerating
		// seed pattern; returns null when seed borrowing does not apply.
		private NodeData prepareSeedBorrowing(Chunk chunk) {
			if (!borrowEnabled || !(roots instanceof KeyRootProducer producer)
					|| producer.borrowUnsupported || rootSeed == null || !rootSeed.variableIsKey) {
				return null;
			}
			for (NodePlan child : plan.root.children) {
				if (child.primary.pattern != rootSeed.pattern || !borrowableTerminal(child)) {
					continue;
				}
				EdgeRuntime edge = primaryEdges[child.ordinal];
				BorrowedFactorBatch.Source source = edge.factorSource();
				if (source == null) {
					return null;
				}
				NodeData data = chunk.data[child.ordinal];
				ensureBorrowed(data, source, ROOT_BATCH_SIZE).reset(ROOT_BATCH_SIZE);
				return data;
			}
			return null;
		}

		private boolean borrowableTerminal(NodePlan node) {
			return borrowEnabled && node.children.length == 0
					&& node.constraintEdges.length == 0
					&& node.unary.length == 0
					&& node.filters.length == 0
					&& node.witnesses.length == 0
					&& contextFree(node.primary.pattern);
		}

		private static BorrowedFactorBatch ensureBorrowed(
				NodeData data, BorrowedFactorBatch.Source source, int capacity) {
			// A retained batch is reused only for the same source. Otherwise it is replaced.
			if (data.retainedBorrowed == null || data.retainedBorrowed.source() != source) {
				data.retainedBorrowed = new BorrowedFactorBatch(source, capacity);
			}
			return data.retainedBorrowed;
		}

		// Fills a borrowable leaf node with borrowed neighbour groups instead of copying
		// its values; returns false when borrowing is not possible.
		private boolean tryBorrowTerminal(Chunk chunk, NodePlan node) {
			if (!borrowableTerminal(node)) {
				return false;
			}
			EdgeRuntime primary = primaryEdges[node.ordinal];
			BorrowedFactorBatch.Source source = primary.factorSource();
			if (source == null) {
				return false;
			}
			NodeData parent = chunk.data[node.parent.ordinal];
			NodeData out = chunk.data[node.ordinal];
			BorrowedFactorBatch groups = out.borrowed;
			// A non-null batch was already filled by prepareSeedBorrowing during the root fill, so
			// binding again is skipped.
			if (groups == null) {
				groups = ensureBorrowed(out, source, parent.size);
				groups.reset(parent.size);
				for (int lane = parent.state.nextSetBit(parent.startLane());
						lane >= 0 && lane < parent.endLane();
						lane = parent.state.nextSetBit(lane + 1)) {
					LmdbNativeProbeDeadline.poll(lane);
					long count = primary.bind(parent.value(lane));
					// One key the adjacency cannot serve aborts borrowing for the whole node. The
					// caller then builds it the ordinary way.
					if (count == -2L) {
						return false;
					}
					if (count > 0L && !primary.cursor.borrow(groups, lane)) {
						return false;
					}
				}
			}
			out.borrowed = groups;
			out.size = 0;
			// Values live in the borrowed groups, so the node holds no lanes or offsets of its
			// own.
			out.offsets = null;
			for (int lane = parent.state.nextSetBit(parent.startLane());
					lane >= 0 && lane < parent.endLane();
					lane = parent.state.nextSetBit(lane + 1)) {
				// A parent lane whose group is empty has no child and is dropped.
				if (groups.count(lane) == 0L) {
					parent.state.clear(lane);
				}
			}
			return true;
		}

		private int copyDirectRun(NodeData out, int parentLane, EdgeRuntime primary, int count) {
			BorrowedFactorBatch.Cursor fibers = borrowEnabled && primary.ordered
					? primary.packedFibers() : null;
			if (fibers != null) {
				int start = out.size;
				out.ensureBuildParents();
				int tick = 0;
				long[] values = fibers.windowValues();
				long[] weights = fibers.windowWeights();
				int copied;
				while ((copied = fibers.nextWindow()) != 0) {
					int from = fibers.windowStart();
					int end = from + copied;
					out.ensureCapacity(checkedLaneEnd(out.size, copied));
					// Adjacent equal values merge into one lane, summing their weights.
					for (int i = from; i < end; i++) {
						LmdbNativeProbeDeadline.poll(++tick);
						long value = values[i];
						// Lanes are merged only within this parent's output (out.size > start). A
						// value equal to the previous parent's last lane stays separate.
						if (out.size > start && out.value(out.size - 1) == value) {
							out.setWeight(out.size - 1,
									FactorizedTail.addCounts(out.weight(out.size - 1), weights[i]));
						} else {
							out.setValue(out.size, value);
							out.setWeight(out.size, weights[i]);
							out.buildParentLane[out.size++] = parentLane;
						}
					}
				}
				return out.size - start;
			}
			int from = out.size;
			int end = checkedLaneEnd(from, count);
			int copied = out.copyNeighbors(primary, 0L, count, from);
			if (copied != count) {
				throw new IllegalStateException("native adjacency returned a short neighbour copy");
			}
			out.ensureBuildParents();
			// An ordered run is collapsed into weighted lanes. Values 4, 4, 7 become (4, weight 2)
			// and (7, weight 1), and 2 is returned.
			if (primary.ordered && count > 1) {
				int write = from;
				long previous = out.value(from);
				long multiplicity = 1L;
				for (int read = from + 1; read < end; read++) {
					long value = out.value(read);
					if (value == previous) {
						// A repeated value is counted into the weight of one lane.
						multiplicity = FactorizedTail.addCounts(multiplicity, 1L);
					} else {
						out.setValue(write, previous);
						out.buildParentLane[write] = parentLane;
						out.setWeight(write, multiplicity);
						write++;
						previous = value;
						multiplicity = 1L;
					}
				}
				out.setValue(write, previous);
				out.buildParentLane[write] = parentLane;
				out.setWeight(write, multiplicity);
				write++;
				out.size = write;
				return write - from;
			}
			// An unordered run may repeat values that are not merged, so slice values can no
			// longer be treated as distinct.
			if (!primary.ordered && count > 1) {
				out.sliceValuesDistinct = false;
			}
			Arrays.fill(out.buildParentLane, from, end, parentLane);
			out.size = end;
			return count;
		}

		private static boolean allOrdered(EdgeRuntime[] edges) {
			for (EdgeRuntime edge : edges) {
				if (!edge.ordered) {
					return false;
				}
			}
			return true;
		}
	}

}
