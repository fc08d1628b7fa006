package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Process-wide counters shared by every cursor in this class; they are only ever incremented, so
 * they read as running totals across all queries.
 */
final class LmdbWildcardPredicateBatch {
	static final AtomicLong BATCHES = new AtomicLong();

	static final AtomicLong PREDICATES_TESTED = new AtomicLong();

	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();

	static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();

	static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();

	/**
	 * Counts both node batches loaded by the sequential path and tiles evaluated by the parallel
	 * path.
	 */
	static final AtomicLong BITMAP_TILES = new AtomicLong();

	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();

	static final AtomicLong WORKERS = new AtomicLong();

	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();

	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

	/**
	 * Emits each distinct predicate at most once: a predicate is output on the first node batch
	 * where any node has a qualifying run, then its bit in matchedPredicates suppresses it for all
	 * later batches.
	 */
	private static final class PredicateAnyCursor implements BatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		private final Shape shape;

		private final RowState row;

		private final int capacity;

		private final NativeLmdbQuerySource.NativeProbe probe;

		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;

		private final BatchCursor seedCursor;

		private final NativeBatch seedBatch;

		private final long[] nodes;

		private final long[] runHandles;

		private final long[] matchedPredicates;

		private final LmdbFusedSipFactorizedRuntime.Session memory;

		private final long claimedBytes;

		private int nodeCount;

		private int predicateOrdinal;

		private int matchedCount;

		private ParallelPredicateTiles parallel;

		private boolean closed;

		private PredicateAnyCursor(final Shape shape, final RowState row, final int capacity,
				final NativeLmdbQuerySource.NativeProbe probe, final NativeLmdbQuerySource.WildcardAdjacency adjacency,
				final BatchCursor seedCursor, final NativeBatch seedBatch, final long[] nodes,
				final long[] runHandles, final long[] matchedPredicates,
				final LmdbFusedSipFactorizedRuntime.Session memory, final long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.capacity = capacity;
			this.probe = probe;
			this.adjacency = adjacency;
			this.seedCursor = seedCursor;
			this.seedBatch = seedBatch;
			this.nodes = nodes;
			this.runHandles = runHandles;
			this.matchedPredicates = matchedPredicates;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		/**
		 * Returns null, with the probe and adjacency already closed, when no wildcard adjacency is
		 * available or the memory claim is refused. On any thrown failure, everything acquired so
		 * far is released in reverse order before rethrowing.
		 */
		static PredicateAnyCursor open(final Shape shape, final RowState row, final int capacity) throws IOException {
			final NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor seedCursor = null;
			final LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				// One 64-bit word per predicate bit, so the matched bitmap grows with the
				// predicate count and not with the batch capacity.
				final int predicateWords = LmdbWildcardPredicateBatch.words(adjacency.predicateCount());
				claimedBytes = LmdbWildcardPredicateBatch.scratchBytes(row.slots.length, capacity, predicateWords);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				seedCursor = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				final PredicateAnyCursor cursor = new PredicateAnyCursor(shape, row, capacity, probe, adjacency,
						seedCursor, new NativeBatch(row.slots.length, capacity), new long[capacity],
						new long[capacity], new long[predicateWords], memory, claimedBytes);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return cursor;
			} catch (IOException | RuntimeException | Error failure) {
				if (seedCursor != null) {
					seedCursor.close();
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
		public int fill(final NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int outputRows = 0;
			while (outputRows < target.capacity && !closed) {
				// Once every predicate has been emitted, no later node batch can add output, so
				// the seed cursor is not drained.
				if (matchedCount == adjacency.predicateCount()) {
					close();
					break;
				}
				// A new node batch is loaded when none is held or the previous one has been tested
				// against every predicate. Ordinals restart at zero because predicates already
				// emitted are skipped through the bitmap.
				if (nodeCount == 0 || predicateOrdinal >= adjacency.predicateCount()) {
					if (!loadNodes()) {
						close();
						break;
					}
					predicateOrdinal = 0;
				}
				while (predicateOrdinal < adjacency.predicateCount() && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					// A negative result means the parallel path declined this step and the
					// predicate is tested sequentially below.
					final int parallelRows = fillParallel(target, outputRows, target.capacity - outputRows);
					if (parallelRows >= 0) {
						outputRows += parallelRows;
						continue;
					}
					final int currentPredicate = predicateOrdinal++;
					if (matched(currentPredicate)) {
						continue;
					}
					adjacency.bind(currentPredicate);
					PREDICATES_TESTED.incrementAndGet();
					// nodes is sorted unsigned, so nodes[0] is the smallest. If the predicate's
					// largest key is below it, no node in this batch can have a run.
					if (adjacency.keyCount() == 0L || Long.compareUnsigned(adjacency.maximumKey(), nodes[0]) < 0) {
						PREDICATES_EXHAUSTED.incrementAndGet();
						continue;
					}
					final long predicate = adjacency.predicateAt(currentPredicate);
					if (!anyQualifyingRun(predicate)) {
						continue;
					}
					markMatched(currentPredicate);
					PREDICATES_MATCHED.incrementAndGet();
					target.copyFromRow(row.slots, outputRows);
					target.set(shape.predicateSlot, outputRows, predicate);
					outputRows++;
				}
				if (predicateOrdinal >= adjacency.predicateCount()) {
					nodeCount = 0;
				}
			}
			target.finishRows(outputRows);
			return outputRows;
		}

		/**
		 * The tile is capped at availableRows because each predicate yields at most one row, so
		 * every match fits in the target. Requiring at least workerCount predicates keeps every
		 * worker busy. The whole tile is consumed even when some predicates were already matched;
		 * those are filtered out below.
		 */
		private int fillParallel(final NativeBatch target, final int outputOffset, final int availableRows)
				throws IOException {
			admitParallel();
			if (parallel == null || availableRows < parallel.workerCount()) {
				return -1;
			}
			final int predicates = Math.min(Math.min(parallel.tileWidth(), availableRows),
					adjacency.predicateCount() - predicateOrdinal);
			if (predicates < parallel.workerCount()) {
				return -1;
			}
			final int matches = parallel.findAny(predicateOrdinal, predicates, nodes, nodeCount, matchedPredicates);
			predicateOrdinal += predicates;
			int output = 0;
			for (int i = 0; i < matches; i++) {
				final int matchedPredicate = parallel.matchedPredicate(i);
				if (matched(matchedPredicate)) {
					continue;
				}
				markMatched(matchedPredicate);
				target.copyFromRow(row.slots, outputOffset + output);
				target.set(shape.predicateSlot, outputOffset + output, adjacency.predicateAt(matchedPredicate));
				output++;
			}
			BITMAP_TILES.incrementAndGet();
			return output;
		}

		/**
		 * A parallel runner that closed itself is dropped and admission is tried again. Below two
		 * rows of capacity, or when nodeCount times candidatePredicates is under the minimum work
		 * estimate, the sequential path is kept. For example, 500 nodes and 64 predicates give an
		 * estimate of 32000.
		 */
		private void admitParallel() throws IOException {
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				parallel = null;
				PARALLEL_RETRIES.incrementAndGet();
			}
			if (capacity < 2) {
				return;
			}
			final int candidatePredicates = Math.min(capacity, adjacency.predicateCount());
			final double estimatedWork = (double) nodeCount * candidatePredicates;
			if (!(estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
				return;
			}
			parallel = ParallelPredicateTiles.tryOpen(shape, row, capacity, LmdbWildcardPredicateBatch.words(capacity),
					candidatePredicates, adjacency.predicateCount(), nodeCount);
		}

		/**
		 * Seed batches whose rows all have an unbound node (-1) are skipped until one supplies a
		 * node or the seed is exhausted. The nodes are then sorted unsigned and deduplicated in
		 * place. For example, 7, 3, 7 becomes 3, 7 with one lane pruned.
		 */
		private boolean loadNodes() throws IOException {
			int count;
			do {
				final int rows = row.fill(seedCursor, seedBatch);
				if (rows == 0) {
					return false;
				}
				count = 0;
				for (int selected = 0; selected < seedBatch.selectedCount; selected++) {
					final Term root = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
					final long node = root.isConstant() ? root.constant
							: seedBatch.get(shape.nodeSlot, seedBatch.selection[selected]);
					if (node != -1L) {
						nodes[count++] = node;
					}
				}
			} while (count == 0);
			LmdbWildcardPredicateBatch.sortUnsigned(nodes, 0, count - 1);
			int unique = 1;
			for (int i = 1; i < count; i++) {
				if (nodes[i] != nodes[unique - 1]) {
					nodes[unique++] = nodes[i];
				}
			}
			NODE_LANES_PRUNED.addAndGet(count - unique);
			nodeCount = unique;
			BATCHES.incrementAndGet();
			BITMAP_TILES.incrementAndGet();
			return true;
		}

		/**
		 * Without run inspection, the existence of any run is enough. Otherwise, a run only counts
		 * if runMatches accepts it. A handle of zero or less means the node has no run for the
		 * bound predicate.
		 */
		private boolean anyQualifyingRun(final long predicate) {
			final boolean inspect = LmdbWildcardPredicateBatch.requiresRunInspection(shape.wildcard, row);
			if (!inspect) {
				return adjacency.anyBatch(nodes, 0, nodeCount, runHandles, 0) >= 0;
			}
			adjacency.findBatch(nodes, 0, nodeCount, runHandles, 0);
			for (int lane = 0; lane < nodeCount; lane++) {
				final long handle = runHandles[lane];
				if (handle <= 0L) {
					continue;
				}
				if (!inspect || runMatches(nodes[lane], predicate, handle)) {
					return true;
				}
			}
			return false;
		}

		private boolean runMatches(final long root, final long predicate, final long handle) {
			return LmdbWildcardPredicateBatch.qualifies(shape, row, adjacency, root, predicate, handle, contextSpan);
		}

		/**
		 * Bit (predicate & 63) of word (predicate >>> 6). For example, predicate 70 is bit 6 of
		 * word 1.
		 */
		private boolean matched(final int predicate) {
			return (matchedPredicates[predicate >>> 6] & (1L << (predicate & 63))) != 0L;
		}

		private void markMatched(final int predicate) {
			matchedPredicates[predicate >>> 6] |= 1L << (predicate & 63);
			matchedCount++;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					if (parallel != null) {
						parallel.close();
					}
				} finally {
					try {
						seedCursor.close();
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

	/**
	 * Expands each prefix row into one output row per accepted neighbor in the runs of its root.
	 * Each output row carries the prefix row's weight in weights, indexed by output row.
	 */
	private static final class PayloadCursor implements WeightedBatchCursor {
		private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();

		private final Shape shape;

		private final RowState row;

		private final NativeLmdbQuerySource.NativeProbe probe;

		private final NativeLmdbQuerySource.WildcardAdjacency adjacency;

		private final NativeLmdbQuerySource.NodePredicates nodePredicates;

		private final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates;

		private final BatchCursor prefixCursor;

		private final NativeBatch prefixBatch;

		private final long[] roots;

		private final long[] uniqueRoots;

		private final int[] inputRows;

		/**
		 * Sized capacity + 1 so that groupOffsets[i + 1] is always the end of group i.
		 */
		private final int[] groupOffsets;

		private final int[] predicateOrdinals;

		private final long[] runHandles;

		private final long[] uniqueRunHandles;

		private final long[] neighbors;

		private final long[] contexts;

		private final long[] weights;

		private final LmdbFusedSipFactorizedRuntime.Session memory;

		private final long claimedBytes;

		private int rootCount;

		private int uniqueRootCount;

		private int predicateCount;

		private int predicateIndex;

		private boolean allPredicates;

		private LmdbNodePredicateRoute route;

		private LmdbNodePredicateRoute oppositeRoute;

		private int rootLane;

		private long runOffset;

		private int routedCopiedCount;

		private int routedCopiedIndex;

		private int routedLineage = -1;

		private boolean routedGroupReady;

		private boolean routedGroupMatched;

		private ParallelPredicateTiles parallel;

		private int parallelTileStart = -1;

		private int parallelTilePredicates;

		private long parallelGeneration;

		private long parallelTileGeneration;

		private boolean parallelPageReady;

		private boolean parallelPageComplete;

		private int parallelWorker;

		private int parallelWorkerRow;

		private boolean closed;

		private PayloadCursor(final Shape shape, final RowState row, final NativeLmdbQuerySource.NativeProbe probe,
				final NativeLmdbQuerySource.WildcardAdjacency adjacency,
				final NativeLmdbQuerySource.NodePredicates nodePredicates,
				final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates, final BatchCursor prefixCursor,
				final NativeBatch prefixBatch, final long[] roots, final long[] uniqueRoots, final int[] inputRows,
				final int[] groupOffsets, final int[] predicateOrdinals, final long[] runHandles,
				final long[] uniqueRunHandles, final long[] neighbors, final long[] contexts, final long[] weights,
				final LmdbFusedSipFactorizedRuntime.Session memory, final long claimedBytes) {
			this.shape = shape;
			this.row = row;
			this.probe = probe;
			this.adjacency = adjacency;
			this.nodePredicates = nodePredicates;
			this.oppositeNodePredicates = oppositeNodePredicates;
			this.prefixCursor = prefixCursor;
			this.prefixBatch = prefixBatch;
			this.roots = roots;
			this.uniqueRoots = uniqueRoots;
			this.inputRows = inputRows;
			this.groupOffsets = groupOffsets;
			this.predicateOrdinals = predicateOrdinals;
			this.runHandles = runHandles;
			this.uniqueRunHandles = uniqueRunHandles;
			this.neighbors = neighbors;
			this.contexts = contexts;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static PayloadCursor open(final Shape shape, final RowState row, final int capacity) throws IOException {
			final NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
			NativeLmdbQuerySource.WildcardAdjacency adjacency = null;
			BatchCursor prefixCursor = null;
			final LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = 0L;
			try {
				adjacency = probe.wildcardAdjacency(shape.bySubject);
				if (adjacency == null) {
					probe.close();
					return null;
				}
				final NativeLmdbQuerySource.NodePredicates nodePredicates = probe.nodePredicates(shape.bySubject);
				final NativeLmdbQuerySource.NodePredicates oppositeNodePredicates = probe.nodePredicates(!shape.bySubject);
				claimedBytes = LmdbWildcardPredicateBatch.payloadScratchBytes(row.slots.length, capacity);
				if (!memory.claim(claimedBytes)) {
					MEMORY_REFUSALS.incrementAndGet();
					adjacency.close();
					probe.close();
					return null;
				}
				prefixCursor = LmdbWildcardPredicateBatch.openPrefix(shape, row, capacity);
				final PayloadCursor cursor = new PayloadCursor(shape, row, probe, adjacency, nodePredicates,
						oppositeNodePredicates, prefixCursor, new NativeBatch(row.slots.length, capacity),
						new long[capacity], new long[capacity], new int[capacity], new int[capacity + 1],
						new int[capacity], new long[capacity], new long[capacity], new long[capacity], new long[capacity],
						new long[capacity], memory, claimedBytes);
				LmdbNativeKernelLowering.VARIABLE_PREDICATE_LOWERINGS.incrementAndGet();
				WORKERS.incrementAndGet();
				return cursor;
			} catch (IOException | RuntimeException | Error failure) {
				if (prefixCursor != null) {
					prefixCursor.close();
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
		public int fill(final NativeBatch target) throws IOException {
			target.clear();
			if (closed || row.cancellation.isCancellationRequested()) {
				close();
				return 0;
			}
			int outputRows = 0;
			while (outputRows < target.capacity) {
				if (rootCount == 0 && !loadPrefixBatch()) {
					close();
					break;
				}
				if (route != null) {
					outputRows = fillRoutedPayload(target, outputRows);
					continue;
				}
				admitParallel();
				// The parallel path is used only when every predicate is enumerated. A negative
				// result aborts the whole fill and closes the cursor, the same as cancellation.
				if (parallel != null && allPredicates) {
					final int parallelOutput = fillParallelPayload(target, outputRows);
					if (parallelOutput < 0) {
						target.clear();
						close();
						return 0;
					}
					outputRows = parallelOutput;
					if (outputRows == target.capacity) {
						break;
					}
					continue;
				}
				while (predicateIndex < predicateCount && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					final int predicateOrdinal = currentPredicateOrdinal();
					final int firstLane = allPredicates ? 0 : groupOffsets[predicateIndex];
					final int endLane = allPredicates ? rootCount : groupOffsets[predicateIndex + 1];
					// A lane and offset both at zero mark the start of a predicate, so bind and
					// run lookup happen once per predicate, not when resuming a partly emitted run
					// in a later fill.
					if (rootLane == 0 && runOffset == 0L) {
						adjacency.bind(predicateOrdinal);
						PREDICATES_TESTED.incrementAndGet();
						if (adjacency.keyCount() == 0L) {
							PREDICATES_EXHAUSTED.incrementAndGet();
							predicateIndex++;
							continue;
						}
						// Runs are looked up once per distinct root and then expanded to a handle
						// for every input lane.
						if (allPredicates) {
							adjacency.findBatch(uniqueRoots, 0, uniqueRootCount, uniqueRunHandles, 0);
							LmdbWildcardPredicateBatch.expandRunHandles(uniqueRunHandles, uniqueRootCount,
									groupOffsets, runHandles);
						} else {
							LmdbWildcardPredicateBatch.findBoundPredicateRuns(adjacency, roots, firstLane, endLane,
									uniqueRoots, uniqueRunHandles, runHandles);
						}
						rootLane = firstLane;
					}
					final long predicate = adjacency.predicateAt(predicateOrdinal);
					while (rootLane < endLane && outputRows < target.capacity) {
						final int physicalInput = inputRows[rootLane];
						final long inputPredicate = allPredicates
								? LmdbWildcardPredicateBatch.value(shape.wildcard.p, prefixBatch, physicalInput)
								: -1L;
						final long handle = runHandles[rootLane];
						// A lane is skipped when its root has no run for this predicate, or when
						// its input row already binds a different predicate. -1 means unbound.
						if (handle <= 0L || (inputPredicate != -1L && inputPredicate != predicate)) {
							rootLane++;
							runOffset = 0L;
							continue;
						}
						final long runSize = adjacency.size(handle);
						while (runOffset < runSize && outputRows < target.capacity) {
							if (row.cancellation.isCancellationRequested()) {
								target.clear();
								close();
								return 0;
							}
							// Bounded by the rows left in the target, so the int cast cannot
							// overflow. For example, with capacity 256, 200 rows filled and 1000
							// entries left, 56 are requested.
							final int requested = (int) Math.min((long) target.capacity - outputRows, runSize - runOffset);
							final int neighborCount = contextSpan.copyAccepted(adjacency, handle, runOffset, runSize,
									requested, neighbors, 0, contexts, 0,
									LmdbWildcardPredicateBatch.value(shape.wildcard.c, prefixBatch, physicalInput),
									shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
							// Resume from the span end rather than adding neighborCount, because
							// entries rejected by the context filter are consumed without being
							// returned.
							runOffset = contextSpan.end();
							PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
							for (int copied = 0; copied < neighborCount; copied++) {
								if (row.cancellation.isCancellationRequested()) {
									target.clear();
									close();
									return 0;
								}
								final long neighbor = neighbors[copied];
								final long context = contexts[copied];
								final long subject = shape.bySubject ? roots[rootLane] : neighbor;
								final long object = shape.bySubject ? neighbor : roots[rootLane];
								if (!LmdbWildcardPredicateBatch.matchesTerms(shape.wildcard, subject, predicate, object,
										context, prefixBatch, physicalInput)) {
									continue;
								}
								LmdbWildcardPredicateBatch.copyInput(prefixBatch, physicalInput, target, outputRows);
								// When binding fails, outputRows is not advanced, so the copied
								// input is overwritten by the next candidate.
								if (!LmdbWildcardPredicateBatch.bind(shape.wildcard, subject, predicate, object, context,
										target, outputRows)) {
									continue;
								}
								weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
										? weighted.weight(physicalInput) : 1L;
								outputRows++;
							}
						}
						// The run is advanced past only when it is fully consumed. Otherwise the
						// cursor keeps its lane and offset, and the next fill resumes mid-run.
						if (runOffset == runSize) {
							rootLane++;
							runOffset = 0L;
						}
					}
					if (rootLane == endLane) {
						predicateIndex++;
						rootLane = 0;
						runOffset = 0L;
					}
				}
				// Only after every predicate has been handled for this prefix batch is it
				// released, so the next iteration loads a fresh one.
				if (predicateIndex == predicateCount) {
					finishPrefixBatch();
				}
			}
			target.finishRows(outputRows);
			return outputRows;
		}

		@Override
		public long weight(final int physicalRow) {
			return weights[physicalRow];
		}
	}

}
