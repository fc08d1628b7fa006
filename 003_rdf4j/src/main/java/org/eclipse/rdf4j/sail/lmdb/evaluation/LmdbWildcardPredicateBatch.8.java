package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

final class LmdbWildcardPredicateBatch {

	/** Diagnostic counters. */
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
	static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();
	static final AtomicLong BITMAP_TILES = new AtomicLong();
	static final AtomicLong WORKERS = new AtomicLong();
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

	/**
	 * Pulls root nodes from the prefix in sorted, de-duplicated batches, keeps those for which at
	 * least one predicate qualifies, and emits one row per surviving node.
	 */
	private static final class NodeAnyCursor implements BatchCursor {
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] unresolved;
		private final long[] runHandles;
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final long[] resolved;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int unresolvedCount;
		private int resolvedCount;
		private int emitIndex;
		private ParallelPredicateTiles parallel;
		private boolean closed;

		private NodeAnyCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates, BatchCursor prefixCursor,
				NativeBatch prefixBatch, long[] unresolved, long[] runHandles, long[] resolved,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.unresolved = unresolved;
			this.runHandles = runHandles;
			this.resolved = resolved;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static NodeAnyCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefix = null;
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				// No adjacency for this direction means this cursor cannot serve the shape; null
				// tells the caller to fall back.
				if (adjacency == null) {
					probe.close();
					return null;
				}
				NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);
				// The scratch estimate covers the row width and batch capacity; a refused claim
				// returns null with nothing leaked, so the caller can take another route.
				claimedBytes = presenceScratchBytes(row.slots.length, capacity, 3);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefix = openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new NodeAnyCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity], new long[capacity],
						new long[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
				if (claimedBytes > 0) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			// Pending survivors are emitted before another prefix batch is loaded, so a full
			// target leaves the rest for the next call.
			while (output < target.capacity) {
				while (emitIndex < resolvedCount && output < target.capacity) {
					target.copyFromRow(row.slots, output);
					// A failed bind leaves output unchanged, so the next copy overwrites that
					// slot.
					if (bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, resolved[emitIndex], target,
							output)) {
						output++;
					}
					emitIndex++;
				}
				if (emitIndex < resolvedCount) {
					break;
				}
				if (!loadNodes()) {
					close();
					break;
				}
				sweepPredicates();
				// A sweep cut short by cancellation leaves partial state, so rows already written
				// are discarded and the cursor closes.
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
			}
			target.finishRows(output);
			return output;
		}

		/**
		 * Resolves the loaded roots through the node-predicate route when one can be built, else
		 * through parallel tiles or a sequential per-predicate sweep.
		 */
		private void sweepPredicates() throws IOException {
			if (nodePredicates != null) {
				try (LmdbNodePredicateRoute route = LmdbNodePredicateRoute.tryBuild(nodePredicates, unresolved,
						unresolvedCount, adjacency.predicateCount(), row.cancellation)) {
					if (route != null) {
						sweepRoutedPredicates(route);
						return;
					}
				}
			}
			admitParallel();
			if (parallel != null) {
				resolvedCount = parallel.findNodes(unresolved, unresolvedCount, adjacency.predicateCount(),
						resolved);
				unresolvedCount = 0;
				emitIndex = 0;
				BITMAP_TILES.incrementAndGet();
				return;
			}
			// Roots stay sorted through the compaction below, and the loop stops as soon as every
			// root has qualified.
			for (int p = 0; p < adjacency.predicateCount() && unresolvedCount > 0; p++) {
				if (row.cancellation.isCancellationRequested()) {
					return;
				}
				adjacency.bind(p);
				PREDICATES_TESTED.incrementAndGet();
				// unresolved[0] is the lowest remaining root; if the predicate's largest key is
				// below it, no root can have a run under it.
				if (adjacency.keyCount() == 0
						|| Long.compareUnsigned(adjacency.maximumKey(), unresolved[0]) < 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.findBatch(unresolved, 0, unresolvedCount, runHandles, 0);
				long predicateValue = adjacency.predicateAt(p);
				int filtered = 0;
				boolean matched = false;
				for (int i = 0; i < unresolvedCount; i++) {
					long node = unresolved[i];
					long handle = runHandles[i];
					// A handle of zero or less means the root has no run under this predicate.
					if (handle > 0 && qualifies(shape, row, adjacency, node, predicateValue, handle,
							contextSpan)) {
						resolved[resolvedCount++] = node;
						matched = true;
					} else {
						// Unmatched roots keep their relative order, so a root is resolved at most
						// once and the array stays sorted.
						unresolved[filtered++] = node;
					}
				}
				NODE_LANES_PRUNED.addAndGet(unresolvedCount - filtered);
				unresolvedCount = filtered;
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			emitIndex = 0;
		}

		/**
		 * Marks every root that qualifies under any routed predicate, then gathers the marked roots
		 * in root order.
		 */
		private void sweepRoutedPredicates(LmdbNodePredicateRoute route) {
			// runHandles is reused as a per-lane mark here; it must be zeroed because it still
			// holds handles from an earlier sequential sweep.
			Arrays.fill(runHandles, 0, unresolvedCount, 0L);
			NativeLmdbQuerySource.RunView runView = route.runView();
			for (int group = 0; group < route.predicateCount(); group++) {
				if (row.cancellation.isCancellationRequested()) {
					return;
				}
				long predicateValue = route.predicateAt(group);
				boolean matched = false;
				PREDICATES_TESTED.incrementAndGet();
				for (int i = route.predicateFrom(group); i < route.predicateTo(group); i++) {
					if (row.cancellation.isCancellationRequested()) {
						return;
					}
					int lane = route.rootOrdinalAt(i);
					// A lane already marked by an earlier predicate needs no further test.
					if (runHandles[lane] != 0) {
						continue;
					}
					long node = route.rootAt(lane);
					long handle = route.runReferenceAt(i);
					if (qualifies(shape, row, runView, node, predicateValue, handle, contextSpan)) {
						runHandles[lane] = 1L;
						matched = true;
					}
				}
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			// Gather survivors back into node order for the emit walk.
			int emit = 0;
			for (int lane = 0; lane < unresolvedCount; lane++) {
				if (runHandles[lane] != 0) {
					resolved[emit++] = unresolved[lane];
				}
			}
			NODE_LANES_PRUNED.addAndGet(emit);
			resolvedCount = emit;
			unresolvedCount = 0;
			emitIndex = 0;
		}

		/**
		 * Opens parallel predicate tiles when the estimated work is large enough; a closed tile set
		 * is dropped and retried.
		 */
		private void admitParallel() throws IOException {
			// Open tiles are reused across batches; closed ones are dropped and reopened, counted
			// as a retry.
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			// Parallel tiles are tried only for at least two roots and enough work, e.g. 100 roots
			// times 50 predicates gives an estimate of 5000.
			if (unresolvedCount < 2
					|| !((double) unresolvedCount * adjacency.predicateCount() >= LmdbNativeParallelPipelines
							.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpenNodeAny(shape, row, prefixBatch.capacity,
					adjacency.predicateCount(), unresolvedCount);
		}

		/**
		 * Returns false only when the prefix is exhausted; batches yielding no roots are skipped.
		 */
		private boolean loadNodes() throws IOException {
			resolvedCount = 0;
			emitIndex = 0;
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int copied = copyRoots(shape, prefixBatch, unresolved);
				if (copied == 0) {
					continue;
				}
				// Sort and de-duplicate the roots before sweeping.
				unresolvedCount = sortUnique(unresolved, copied);
				NODE_LANES_PRUNED.addAndGet(copied - unresolvedCount);
				BATCHES.incrementAndGet();
				BITMAP_TILES.incrementAndGet();
				return true;
			}
			return false;
		}

		@Override
		public void close() {
			// The flag makes close idempotent, and the nested finally blocks release every
			// resource and the memory claim even if an earlier close throws.
			if (!closed) {
				closed = true;
				try {
					if (parallel != null) {
						parallel.close();
					}
				} finally {
					try {
						prefixCursor.close();
					} finally {
						try {
							adjacency.close();
						} finally {
							try {
								probe.close();
							} finally {
								memory.release(claimedBytes);
							}
						}
					}
				}
			}
		}
	}
}
