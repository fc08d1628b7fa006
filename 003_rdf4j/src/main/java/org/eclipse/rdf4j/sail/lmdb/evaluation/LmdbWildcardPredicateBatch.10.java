package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbWildcardPredicateBatch {
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
	static final AtomicLong BITMAP_TILES = new AtomicLong();
	static final AtomicLong WORKERS = new AtomicLong();
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

	private static final Logger log = LoggerFactory.getLogger(LmdbWildcardPredicateBatch.class);

	// Emits one row per (root, predicate) pair; the row weight is the input weight times the
	// number of matching statements for that pair.
	private static final class PairMultiplicityCursor implements WeightedBatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
		private final Shape shape;
		private final RowState row;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;
		private final NativeLmdbQuerySource.NodePredicates nodePredicates;
		private final BatchCursor prefixCursor;
		private final NativeBatch prefixBatch;
		private final long[] roots;
		private final long[] uniqueRoots;
		private final int[] inputRows;
		/**
		 * One extra slot holds the end offset of the last group.
		 */
		private final int[] groupOffsets;
		private final int[] predicateOrdinals;
		private final long[] runHandles;
		private final long[] uniqueRunHandles;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private int rootCount;
		private int uniqueRootCount;
		private int predicateCount;
		private int predicateIndex;
		private boolean allPredicates;
		private LmdbNodePredicateRoute route;
		private int lane;
		/**
		 * -1 means the current lane's lineage has not been started.
		 */
		private int routeLineage = -1;
		private boolean planeReady;
		private boolean planeContainsMultiplicities;
		private boolean predicateMatched;
		private ParallelPredicateTiles parallel;
		/**
		 * -1 means no parallel tile is active.
		 */
		private int parallelTileStart = -1;
		private int parallelTilePredicates;
		private boolean parallelTileUsesPhysicalLanes;
		private boolean unrestrictedRunSizes;
		private boolean closed;

		private PairMultiplicityCursor(Shape shape, RowState row, NativeLmdbQuerySource.NativeProbe probe,
									   NativeLmdbQuerySource.WildcardAdjacency adjacency,
									   NativeLmdbQuerySource.NodePredicates nodePredicates,
									   BatchCursor prefixCursor, NativeBatch prefixBatch, long[] roots,
									   long[] uniqueRoots, int[] inputRows, int[] groupOffsets,
									   int[] predicateOrdinals, long[] runHandles, long[] uniqueRunHandles,
									   long[] weights, LmdbFusedSipFactorizedRuntime.Session memory,
									   long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Returns null when no adjacency exists or the memory claim is refused; on failure
		 * everything acquired so far is released and the failure rethrown.
		 */
		static PairMultiplicityCursor open(Shape shape, RowState row, int capacity) throws IOException {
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
				claimedBytes = multiplicityScratchBytes(row.slots.length, capacity);
				// Claimed before the prefix opens, so a refusal only has to close the adjacency
				// and probe.
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefix = openPrefix(shape, row, capacity);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return new PairMultiplicityCursor(shape, row, probe, adjacency, nodePredicates, prefix,
						new NativeBatch(row.slots.length, capacity), new long[capacity], new long[capacity],
						new int[capacity], new int[capacity + 1], new int[capacity], new long[capacity],
						new long[capacity], new long[capacity], memory, claimedBytes);
			} catch (IOException | RuntimeException | Error failure) {
				if (prefix != null) {
					prefix.close();
				}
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

		@Override
		public int fill(NativeBatch target) throws IOException {
			// Cleared first so every early return leaves no stale rows.
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int output = 0;
			while (output < target.capacity) {
				if (row.cancellation.isCancellationRequested()) {
					// A cancelled call discards rows already produced and returns 0.
					target.clear();
					close();
					return 0;
				}
				if (rootCount == 0) {
					// False means the prefix is exhausted; rows produced so far are still
					// returned.
					if (!loadRoots()) {
						close();
						break;
					}
				}
				if (route != null) {
					output = fillRoutedMultiplicities(target, output);
					continue;
				}
				if (predicateIndex == predicateCount) {
					rootCount = 0;
					predicateCount = 0;
					predicateIndex = 0;
					continue;
				}
				// A false result means the predicate was skipped and predicateIndex already
				// advanced.
				if (!planeReady && !preparePlane()) {
					continue;
				}
				long predicate = adjacency.predicateAt(currentPredicateOrdinal());
				// In all-predicates mode every lane is tested per predicate; otherwise only the
				// lanes grouped under this bound predicate.
				int endLane = allPredicates ? rootCount : groupOffsets[predicateIndex + 1];
				while (lane < endLane && output < target.capacity) {
					int physicalInput = inputRows[lane];
					long root = roots[lane];
					// The lane advances before any check, so skipped lanes are never revisited;
					// when the target fills mid-plane, lane keeps the resume position for the next
					// fill call.
					long runValue = runHandles[lane++];
					// -1 marks an unbound predicate in the input row
					long inputPredicate = allPredicates ? value(shape.wildcard.p, prefixBatch, physicalInput) : -1L;
					// A non-positive run value means the root has no statements under this
					// predicate; an input row that already binds p only matches that predicate.
					if (runValue <= 0L || inputPredicate != -1L && inputPredicate != predicate) {
						continue;
					}
					// Parallel planes store multiplicities in runHandles directly; serial planes
					// store run handles that still need qualifying.
					long multiplicity = planeContainsMultiplicities ? runValue : qualifyingMultiplicity(shape, row,
							adjacency, root, predicate, runValue, prefixBatch, physicalInput, contextSpan);
					if (multiplicity == 0L) {
						continue;
					}
					copyInput(prefixBatch, physicalInput, target, output);
					// A failed bind leaves output unchanged, so the next candidate overwrites the
					// partly copied row.
					if (!bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output) ||
							!bind(shape.wildcard.p, predicate, target, output)) {
						continue;
					}
					long inputWeight = prefixCursor instanceof WeightedBatchCursor weighted
							? weighted.weight(physicalInput) : 1L;
					// multiplyExact throws instead of wrapping; an input weight of 3 and a
					// multiplicity of 4 give a row weight of 12.
					weights[output] = Math.multiplyExact(inputWeight, multiplicity);
					output++;
					predicateMatched = true;
				}
				// The plane is finished only once every lane is consumed; a plane cut short by a
				// full target resumes on the next call.
				if (lane == endLane) {
					finishPlane();
				}
			}
			target.finishRows(output);
			return output;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		/**
		 * Resumable over three positions: predicateIndex, lane within the predicate's group, and
		 * routeLineage within the root's input rows.
		 */
		private int fillRoutedMultiplicities(NativeBatch target, int output) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (output < target.capacity && predicateIndex < predicateCount) {
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				long predicate = route.predicateAt(predicateIndex);
				int groupEnd = route.predicateTo(predicateIndex);
				if (!planeReady) {
					lane = route.predicateFrom(predicateIndex);
					routeLineage = -1;
					planeReady = true;
					predicateMatched = false;
					PREDICATES_TESTED.incrementAndGet();
				}
				while (lane < groupEnd && output < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(lane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(lane);
					if (routeLineage < 0) {
						routeLineage = route.lineageFrom(rootOrdinal);
					}
					int lineageEnd = route.lineageTo(rootOrdinal);
					while (routeLineage < lineageEnd && output < target.capacity) {
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						int physicalInput = inputRows[route.lineageAt(routeLineage++)];
						long inputPredicate = value(shape.wildcard.p, prefixBatch, physicalInput);
						if (inputPredicate != -1L && inputPredicate != predicate) {
							continue;
						}
						long multiplicity = qualifyingMultiplicity(shape, row, runView, root, predicate, handle,
								prefixBatch, physicalInput, contextSpan);
						if (multiplicity == 0L) {
							continue;
						}
						copyInput(prefixBatch, physicalInput, target, output);
						if (!bind(shape.bySubject ? shape.wildcard.s : shape.wildcard.o, root, target, output) ||
								!bind(shape.wildcard.p, predicate, target, output)) {
							continue;
						}
						long inputWeight = prefixCursor instanceof WeightedBatchCursor weighted
								? weighted.weight(physicalInput) : 1L;
						weights[output] = Math.multiplyExact(inputWeight, multiplicity);
						output++;
						predicateMatched = true;
					}
					// The lane advances only after all input rows sharing its root are emitted, so
					// a full target can stop inside a root's lineage and resume there.
					if (routeLineage == lineageEnd) {
						lane++;
						routeLineage = -1;
					}
				}
				if (lane == groupEnd) {
					if (predicateMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					predicateIndex++;
					planeReady = false;
					predicateMatched = false;
				}
			}
			// Once every predicate is done the route is closed and state reset, so the next pass
			// loads new roots.
			if (predicateIndex == predicateCount) {
				route.close();
				route = null;
				rootCount = 0;
				predicateCount = 0;
				predicateIndex = 0;
				lane = 0;
				routeLineage = -1;
				planeReady = false;
			}
			return output;
		}

		private boolean loadRoots() throws IOException {
			while (row.fill(prefixCursor, prefixBatch) > 0) {
				int count = 0;
				Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
				for (int selected = 0; selected < prefixBatch.selectedCount; selected++) {
					int physical = prefixBatch.selection[selected];
					long root = value(rootTerm, prefixBatch, physical);
					// Rows where the root is unbound (-1) cannot be probed and are dropped.
					if (root != -1L) {
						roots[count] = root;
						inputRows[count++] = physical;
					}
				}
				if (count == 0) {
					continue;
				}
				// Roots are sorted unsigned with their input rows carried along, so lane order
				// matches the unsigned key order used by the adjacency and the exhaustion test in
				// preparePlane can compare against the first lane only.
				sortUnsigned(roots, inputRows, 0, count - 1);
				int scheduled = prepareBoundPredicateLanes(adjacency, shape.wildcard.p, prefixBatch, roots,
						inputRows, count, -1L, predicateOrdinals, groupOffsets, runHandles, uniqueRoots,
						uniqueRunHandles);
				if (scheduled == 0) {
					continue;
				}
				rootCount = count;
				// -1 means every predicate of the adjacency has to be scanned
				allPredicates = scheduled == -1;
				if (allPredicates) {
					// Collapses equal sorted roots into uniqueRoots, with groupOffsets marking
					// each root's lane range, so each distinct root is looked up once per
					// predicate.
					uniqueRootCount = groupSortedRoots(roots, count, uniqueRoots, groupOffsets);
				}
				route = allPredicates && nodePredicates != null
						? LmdbNodePredicateRoute.tryBuild(nodePredicates, roots, count, adjacency.predicateCount(),
								row.cancellation)
						: null;
				predicateCount = route != null ? route.predicateCount() : allPredicates
						? adjacency.predicateCount() : scheduled;
				predicateIndex = 0;
				lane = 0;
				planeReady = false;
				planeContainsMultiplicities = false;
				parallelTileStart = -1;
				parallelTilePredicates = 0;
				parallelTileUsesPhysicalLanes = false;
				// When no input row restricts the multiplicity, counts can be computed per unique
				// root instead of per input row.
				unrestrictedRunSizes = allPredicates && unrestrictedBatch();
				BATCHES.incrementAndGet();
				BITMAP_TILES.incrementAndGet();
				return true;
			}
			return false;
		}

		private boolean preparePlane() throws IOException {
			if (prepareParallelPlane()) {
				return true;
			}
			adjacency.bind(currentPredicateOrdinal());
			PREDICATES_TESTED.incrementAndGet();
			int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
			// Lanes are sorted ascending, so if the largest key is below the smallest root no lane
			// can match; the predicate counts as exhausted and is skipped.
			if (adjacency.keyCount() == 0L ||
					Long.compareUnsigned(adjacency.maximumKey(), roots[firstLane]) < 0) {
				PREDICATES_EXHAUSTED.incrementAndGet();
				predicateIndex++;
				return false;
			}
			if (allPredicates) {
				adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
				// Copies each unique root's handle to every lane of its group.
				expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
			} else {
				findBoundPredicateRuns(adjacency, roots, firstLane, groupOffsets[predicateIndex + 1],
						uniqueRoots, uniqueRunHandles, runHandles);
			}
			lane = firstLane;
			planeReady = true;
			planeContainsMultiplicities = false;
			predicateMatched = false;
			return true;
		}

		private boolean prepareParallelPlane() throws IOException {
			if (!allPredicates) {
				return false;
			}
			if (parallel == null || parallelTileStart < 0 ||
					predicateIndex >= parallelTileStart + parallelTilePredicates) {
				admitParallel(unrestrictedRunSizes ? uniqueRootCount : rootCount);
				if (parallel == null) {
					return false;
				}
				int predicates = Math.min(parallel.tileWidth(), predicateCount - predicateIndex);
				// Fewer remaining predicates than workers fall back to the serial plane.
				if (predicates < parallel.workerCount()) {
					parallelTileStart = -1;
					parallelTilePredicates = 0;
					return false;
				}
				parallelTileStart = predicateIndex;
				parallelTilePredicates = predicates;
				// Restricted rows need per-lane multiplicities; otherwise per-unique-root values
				// are expanded to lanes.
				parallelTileUsesPhysicalLanes = !unrestrictedRunSizes;
				if (parallelTileUsesPhysicalLanes) {
					parallel.findConstrainedMultiplicities(parallelTileStart, parallelTilePredicates, uniqueRoots,
							uniqueRootCount, groupOffsets, inputRows, rootCount, prefixBatch);
				} else {
					parallel.findMultiplicities(parallelTileStart, parallelTilePredicates, uniqueRoots,
							uniqueRootCount);
				}
				BITMAP_TILES.incrementAndGet();
			}
			int predicateWithinTile = predicateIndex - parallelTileStart;
			if (parallelTileUsesPhysicalLanes) {
				for (int root = 0; root < rootCount; root++) {
					runHandles[root] = parallel.multiplicity(predicateWithinTile, root);
				}
			} else {
				for (int root = 0; root < uniqueRootCount; root++) {
					uniqueRunHandles[root] = parallel.multiplicity(predicateWithinTile, root);
				}
				expandRunHandles(uniqueRunHandles, uniqueRootCount, groupOffsets, runHandles);
			}
			lane = 0;
			planeReady = true;
			planeContainsMultiplicities = true;
			predicateMatched = false;
			return true;
		}

		/**
		 * A closed tile set is dropped and reopened, counting a retry; parallel stays null when
		 * the work estimate is too small or opening is refused.
		 */
		private void admitParallel(int nodeCount) throws IOException {
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			if (uniqueRootCount < 1 || predicateCount < 2) {
				return;
			}
			int requestedWidth = Math.min(prefixBatch.capacity, predicateCount);
			// For example, 100 nodes and a width of 64 give 6400, compared against the pipeline
			// minimum.
			double estimatedWork = (double) nodeCount * requestedWidth;
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				log.info("estimatedWork: " + estimatedWork +
						" nodeCount=" + nodeCount +
						" requestedWidth=" + requestedWidth +
						" LmdbNativeParallelPipelines.minimumWorkEstimate()=" +
						LmdbNativeParallelPipelines.minimumWorkEstimate());
				return;
			}
			parallel = ParallelPredicateTiles.tryOpenMultiplicities(shape, row, prefixBatch.capacity,
					requestedWidth, adjacency.predicateCount(), nodeCount);
		}

		private boolean unrestrictedBatch() {
			for (int lane = 0; lane < rootCount; lane++) {
				if (!unrestrictedMultiplicity(shape, prefixBatch, inputRows[lane])) {
					return false;
				}
			}
			return true;
		}

		private void finishPlane() {
			// Parallel planes do not count matched predicates here.
			if (predicateMatched && !planeContainsMultiplicities) {
				PREDICATES_MATCHED.incrementAndGet();
			}
			predicateIndex++;
			lane = 0;
			planeReady = false;
			planeContainsMultiplicities = false;
			predicateMatched = false;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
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
