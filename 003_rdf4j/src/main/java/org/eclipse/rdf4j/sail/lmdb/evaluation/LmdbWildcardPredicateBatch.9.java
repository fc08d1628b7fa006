package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds process-wide counters for the wildcard-predicate cursor and the cursor itself, which binds
 * a node and a predicate per emitted row.
 */
final class LmdbWildcardPredicateBatch {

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
	 * Emits (node, predicate) pairs for a wildcard predicate, either from a node-predicate route or by
	 * testing tiles of predicates against each batch of prefix nodes into a presence bitmap.
	 */
	private static final class PairPresenceCursor implements BatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] nodes;
		private final long[] runHandles;
		private final long[] bitmap;
		private final int wordsPerBatch;
		private final int tileWidth;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;

		private int nodeCount;
		private int tileStart;
		private int tilePredicates;
		private int emitPredicate;
		private int emitLane;
		private LmdbNodePredicateRoute route;
		private int routeGroup;
		private int routeIncidence;
		private boolean routeGroupMatched;
		private boolean tileReady;
		private ParallelPredicateTiles parallel;
		private boolean closed;

		static PairPresenceCursor open(Shape shape, RowState row, int capacity) throws IOException {
			NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefix = null;
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);

				long baseBytes = LmdbWildcardPredicateBatch.presenceScratchBytes(row.slots.length, capacity, 2);
				int wordsPerBatch = LmdbWildcardPredicateBatch.words(capacity);
				long bytesPerPredicate = LmdbWildcardPredicateBatch.arrayBytes(wordsPerBatch, Long.BYTES);
				int tileWidth = LmdbWildcardPredicateBatch.claimPredicateTile(memory, baseBytes, bytesPerPredicate,
						adjacency.predicateCount(), capacity);
				// A width of zero means memory refused even one predicate per tile; resources are
				// closed and no cursor is returned.
				if (tileWidth == 0) {
					LmdbWildcardPredicateBatch.MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				// Recorded only once the tile claim has succeeded, so the catch below releases
				// exactly what was claimed if opening the prefix fails.
				claimedBytes = Math.addExact(baseBytes, Math.multiplyExact(bytesPerPredicate, tileWidth));
				prefix = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PairPresenceCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity],
						new long[capacity], new long[Math.multiplyExact(wordsPerBatch, tileWidth)],
						wordsPerBatch, tileWidth, memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
				// Zero means no claim has been recorded yet, so nothing is released.
				if (claimedBytes > 0L) {
					memory.release(claimedBytes);
				}
				if (adjacency != null) {
					adjacency.close();
				}
				probe.close();
				throw failure;
			}
		}

		private PairPresenceCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.WildcardAdjacency adjacency,
				NativeLmdbQuerySource.NodePredicates nodePredicates, BatchCursor prefixCursor,
				NativeBatch prefixBatch, long[] nodes, long[] runHandles, long[] bitmap, int wordsPerBatch,
				int tileWidth, LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.nodes = nodes;
			this.runHandles = runHandles;
			this.bitmap = bitmap;
			this.wordsPerBatch = wordsPerBatch;
			this.tileWidth = tileWidth;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			while (output < target.capacity) {
				if (nodeCount == 0 && !loadNodes()) {
					close();
					break;
				}
				if (route != null) {
					output = fillRoutedPresence(target, output);
					continue;
				}
				// Every predicate has been tested against this node batch; clearing nodeCount
				// forces the next batch to load.
				if (tileStart == adjacency.predicateCount()) {
					nodeCount = 0;
					tileStart = 0;
					continue;
				}
				if (!tileReady) {
					prepareTile();
					if (row.cancellation.isCancellationRequested()) {
						// A tile interrupted by cancellation is incomplete, so the scan ends instead.
						target.clear();
						close();
						return 0;
					}
				}
				// Emission is predicate-major, then lane; emitPredicate and emitLane carry the
				// position across fill calls when the target fills mid-tile.
				while (emitPredicate < tilePredicates && output < target.capacity) {
					long predicate = adjacency.predicateAt(tileStart + emitPredicate);
					while (emitLane < nodeCount && output < target.capacity) {
						int lane = emitLane++;
						if (!present(emitPredicate, lane)) {
							continue;
						}
						long node = nodes[lane];
						target.copyFromRow(row.slots, output);
						// A failed bind leaves output unchanged, so that slot is overwritten by
						// the next candidate.
						if (LmdbWildcardPredicateBatch.bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o,
								node, target, output)
								&& LmdbWildcardPredicateBatch.bind(shape.wildcard.p, predicate, target, output)) {
							output++;
						}
					}
					// Advances only after every lane of this predicate is consumed, so a full
					// target resumes at the same lane.
					if (emitLane == nodeCount) {
						emitPredicate++;
						emitLane = 0;
					}
				}
				if (emitPredicate == tilePredicates) {
					tileStart += tilePredicates;
					tileReady = false;
					tilePredicates = 0;
					emitPredicate = 0;
					emitLane = 0;
				}
			}
			target.finishRows(output);
			return output;
		}

		private int fillRoutedPresence(NativeBatch target, int output) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (output < target.capacity && routeGroup < route.predicateCount()) {
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				long predicate = route.predicateAt(routeGroup);
				int groupEnd = route.predicateTo(routeGroup);
				// Counted only at a group's first incidence, so a group resumed in a later fill is
				// not counted twice.
				if (routeIncidence == route.predicateFrom(routeGroup)) {
					PREDICATES_TESTED.incrementAndGet();
					routeGroupMatched = false;
				}
				while (routeIncidence < groupEnd && output < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(routeIncidence);
					long node = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(routeIncidence++);
					if (!LmdbWildcardPredicateBatch.qualifies(shape, row, runView, node, predicate, handle,
							contextSpan)) {
						continue;
					}
					target.copyFromRow(row.slots, output);
					if (LmdbWildcardPredicateBatch.bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, node,
							target, output)
							&& LmdbWildcardPredicateBatch.bind(shape.wildcard.p, predicate, target, output)) {
						output++;
						routeGroupMatched = true;
					}
				}
				if (routeIncidence == groupEnd) {
					if (routeGroupMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					routeGroup++;
					// Past the last group the incidence moves to the end, keeping it consistent
					// with the exhausted route.
					routeIncidence = routeGroup < route.predicateCount()
							? route.predicateFrom(routeGroup) : route.incidenceCount();
				}
			}
			// An exhausted route releases its node batch by clearing nodeCount, which makes fill
			// load the next prefix batch.
			if (routeGroup == route.predicateCount()) {
				route.close();
				route = null;
				nodeCount = 0;
				routeGroup = 0;
				routeIncidence = 0;
				routeGroupMatched = false;
			}
			return output;
		}

		private void prepareTile() throws IOException {
			admitParallel();
			// The bitmap holds tileWidth predicates, so a round is never wider than that, even if
			// the parallel tiles allow more.
			int roundWidth = parallel != null ? Math.min(tileWidth, parallel.tileWidth()) : tileWidth;
			tilePredicates = Math.min(roundWidth, adjacency.predicateCount() - tileStart);
			// Only the rows this tile uses are cleared; the rest of the bitmap is never read.
			Arrays.fill(bitmap, 0, tilePredicates * wordsPerBatch, 0L);
			// Parallel search runs only when the tile gives every worker at least one predicate.
			if (parallel != null && tilePredicates >= parallel.workerCount()) {
				parallel.findPresence(tileStart, tilePredicates, nodes, nodeCount, bitmap);
				emitPredicate = 0;
				emitLane = 0;
				tileReady = true;
				BITMAP_TILES.incrementAndGet();
				return;
			}
			for (int predicateWithinTile = 0; predicateWithinTile < tilePredicates; predicateWithinTile++) {
				if (row.cancellation.isCancellationRequested()) {
					// Returns with tileReady still false; fill sees the cancellation and ends the
					// scan.
					return;
				}
				int predicateOrdinal = tileStart + predicateWithinTile;
				adjacency.bind(predicateOrdinal);
				PREDICATES_TESTED.incrementAndGet();
				// Skipping the predicate is correct only if nodes[0] is the smallest node in
				// unsigned order; then a largest key below it cannot match any lane.
				if (adjacency.keyCount() == 0L
						|| Long.compareUnsigned(adjacency.maximumKey(), nodes[0]) < 0) {
					PREDICATES_EXHAUSTED.incrementAndGet();
					continue;
				}
				adjacency.findBatch(nodes, 0, nodeCount, runHandles, 0);
				long predicate = adjacency.predicateAt(predicateOrdinal);
				boolean matched = false;
				for (int lane = 0; lane < nodeCount; lane++) {
					long handle = runHandles[lane];
					// A handle of zero or below means the node has no run for this predicate.
					if (handle > 0L
							&& LmdbWildcardPredicateBatch.qualifies(shape, row, adjacency, nodes[lane], predicate,
									handle, contextSpan)) {
						// Row-major bitmap with one row of words per predicate. For example, with
						// wordsPerBatch 2 (capacity 128), predicate 3 and lane 70 use word
						// 3*2+1=7, bit 6.
						int word = predicateWithinTile * wordsPerBatch + (lane >>> 6);
						bitmap[word] |= 1L << (lane & 0x3F);
						matched = true;
					}
				}
				if (matched) {
					PREDICATES_MATCHED.incrementAndGet();
				}
			}
			emitPredicate = 0;
			emitLane = 0;
			tileReady = true;
			BITMAP_TILES.incrementAndGet();
		}

		private void admitParallel() throws IOException {
			if (parallel != null) {
				// A closed parallel instance is dropped and opening is attempted again.
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			// A tile of one predicate cannot be split across workers.
			if (tileWidth < 2) {
				return;
			}
			double estimatedWork = (double) nodeCount * Math.min(tileWidth, adjacency.predicateCount());
			// The negated comparison also rejects a NaN estimate.
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpen(shape, row, prefixBatch.capacity, wordsPerBatch,
					tileWidth, adjacency.predicateCount(), nodeCount);
		}

		private boolean present(int predicateWithinTile, int lane) {
			int word = predicateWithinTile * wordsPerBatch + (lane >>> 6);
			return (bitmap[word] & (1L << (lane & 0x3F))) != 0L;
		}

		private boolean loadNodes() throws IOException {
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int count = LmdbWildcardPredicateBatch.copyRoots(shape, prefixBatch, nodes);
				// A prefix batch with no usable roots is skipped rather than ending the scan.
				if (count == 0) {
					continue;
				}
				nodeCount = LmdbWildcardPredicateBatch.sortUnique(nodes, count);
				NODE_LANES_PRUNED.addAndGet(count - nodeCount);
				// The route is rebuilt for each node batch; without one, the predicates are tested
				// tile by tile into the bitmap.
				route = nodePredicates == null
						? null
						: LmdbNodePredicateRoute.tryBuild(nodePredicates, nodes, nodeCount,
								adjacency.predicateCount(), row.cancellation);
				routeGroup = 0;
				routeIncidence = route != null && route.predicateCount() > 0
						? route.predicateFrom(0) : 0;
				routeGroupMatched = false;
				tileStart = 0;
				tilePredicates = 0;
				emitPredicate = 0;
				emitLane = 0;
				tileReady = false;
				BATCHES.incrementAndGet();
				return true;
			}
			return false;
		}

		@Override
		public void close() {
			// Idempotent, since fill and the cancellation paths may call close more than once.
			if (closed) {
				return;
			}
			closed = true;
			// Nested finally blocks close each resource and release the claimed memory even if an
			// earlier close throws.
			try {
				if (route != null) {
					route.close();
					route = null;
				}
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
