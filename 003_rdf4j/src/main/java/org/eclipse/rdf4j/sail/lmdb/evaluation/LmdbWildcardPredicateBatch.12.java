package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final class LmdbWildcardPredicateBatch {
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong PREDICATES_TESTED = new AtomicLong();
	static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
	static final AtomicLong BITMAP_TILES = new AtomicLong();
	static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
	static final AtomicLong WEIGHTED_ROWS_EMITTED = new AtomicLong();
	static final AtomicLong LOGICAL_ROWS_FOLDED = new AtomicLong();
	static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
	static final AtomicLong PARALLEL_RETRIES = new AtomicLong();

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

		/**
		 * Emits payload rows predicate by predicate along the route, decoding each root's run in chunks and joining
		 * every decoded neighbor with all sorted inputs that share the root. Returns 0 after closing when cancelled.
		 */
		private int fillRoutedPayload(NativeBatch target, int outputRows) {
			NativeLmdbQuerySource.RunView runView = route.runView();
			while (outputRows < target.capacity && predicateIndex < predicateCount) {
				// On cancellation the partly filled target is cleared and the cursor closed, so
				// the caller sees 0 rows rather than a partial batch.
				if (row.cancellation.isCancellationRequested()) {
					target.clear();
					close();
					return 0;
				}
				if (!routedGroupReady) {
					long candidatePredicate = route.predicateAt(predicateIndex);
					// If the opposite route lacks this predicate, no input could pass the contains
					// check below, so the whole predicate group is skipped.
					if (oppositeRoute != null && !oppositeRoute.containsPredicate(candidatePredicate)) {
						predicateIndex++;
						continue;
					}
					rootLane = route.predicateFrom(predicateIndex);
					routedGroupReady = true;
					routedGroupMatched = false;
					PREDICATES_TESTED.incrementAndGet();
				}
				int groupEnd = route.predicateTo(predicateIndex);
				long predicate = route.predicateAt(predicateIndex);
				while (rootLane < groupEnd && outputRows < target.capacity) {
					if (row.cancellation.isCancellationRequested()) {
						target.clear();
						close();
						return 0;
					}
					int rootOrdinal = route.rootOrdinalAt(rootLane);
					long root = route.rootAt(rootOrdinal);
					long handle = route.runReferenceAt(rootLane);
					long runSize = runView.size(handle);
					// The decoded buffer is used up: decode the next chunk of this run, or move to
					// the next root lane once the run is exhausted.
					if (routedCopiedIndex == routedCopiedCount) {
						if (runOffset == runSize) {
							advanceRoutedIncidence();
							continue;
						}
						// Chunks are capped by the neighbor buffer; for example, a run of 10,000
						// with a 1,024-slot buffer is read in 10 chunks.
						int requested = (int) Math.min(neighbors.length, runSize - runOffset);
						int neighborCount = contextSpan.copyAccepted(runView, handle, runOffset, runSize, requested,
								neighbors, 0, contexts, 0,
								shape.wildcard.c.isConstant() ? shape.wildcard.c.constant : -1L,
								shape.wildcard.contexts.ids, shape.wildcard.namedContextScope);
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						// Advance by the span actually scanned, not by the accepted count, since
						// copyAccepted can skip entries whose context is rejected.
						runOffset = contextSpan.end();
						// Every entry in this chunk was rejected but the offset has moved, so the
						// loop decodes the next chunk of the same run.
						if (neighborCount == 0) {
							continue;
						}
						routedCopiedCount = neighborCount;
						routedCopiedIndex = 0;
						// Start this root's lineage over, so every decoded neighbor is joined with
						// all sorted inputs that share the root.
						routedLineage = route.lineageFrom(rootOrdinal);
						PAYLOAD_ROWS_DECODED.addAndGet(neighborCount);
					}
					long neighbor = neighbors[routedCopiedIndex];
					long context = contexts[routedCopiedIndex];
					int lineageEnd = route.lineageTo(rootOrdinal);
					// The lineage position is kept in a field, so a full target resumes at the
					// same input and neighbor on the next call.
					while (routedLineage < lineageEnd && outputRows < target.capacity) {
						if (row.cancellation.isCancellationRequested()) {
							target.clear();
							close();
							return 0;
						}
						int sortedInput = route.lineageAt(routedLineage++);
						int physicalInput = inputRows[sortedInput];
						Term oppositeTerm = shape.bySubject ? shape.wildcard.o : shape.wildcard.s;
						long opposite = value(oppositeTerm, prefixBatch, physicalInput);
						if (oppositeRoute != null && !oppositeRoute.contains(predicate, opposite)) {
							continue;
						}
						long subject = shape.bySubject ? root : neighbor;
						long object = shape.bySubject ? neighbor : root;
						if (matchesTerms(shape.wildcard, subject, predicate, object, context, prefixBatch,
								physicalInput)) {
							copyInput(prefixBatch, physicalInput, target, outputRows);
							if (bind(shape.wildcard, subject, predicate, object, context, target, outputRows)) {
								weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
										? weighted.weight(physicalInput)
										: 1L;
								outputRows++;
								routedGroupMatched = true;
							}
						}
					}
					// Step to the next neighbor only after all inputs of the lineage were tried;
					// otherwise the same neighbor resumes next time.
					if (routedLineage == lineageEnd) {
						routedCopiedIndex++;
						routedLineage = route.lineageFrom(rootOrdinal);
					}
				}
				// A predicate counts as done, and as matched if any row bound, only after all of
				// its root lanes are consumed.
				if (rootLane == groupEnd) {
					if (routedGroupMatched) {
						PREDICATES_MATCHED.incrementAndGet();
					}
					predicateIndex++;
					routedGroupReady = false;
					routedGroupMatched = false;
				}
			}
			// With every predicate consumed, the routes are released and the per-batch state is
			// reset so the next prefix batch can load.
			if (predicateIndex == predicateCount) {
				finishPrefixBatch();
			}
			return outputRows;
		}

		private void advanceRoutedIncidence() {
			rootLane++;
			runOffset = 0L;
			routedCopiedCount = 0;
			routedCopiedIndex = 0;
			routedLineage = -1;
		}

		private int currentPredicateOrdinal() {
			return allPredicates ? predicateIndex : predicateOrdinals[predicateIndex];
		}

		private int fillParallelPayload(NativeBatch target, int outputRows) throws IOException {
			while (outputRows < target.capacity && rootCount > 0) {
				if (row.cancellation.isCancellationRequested()) {
					// Here cancellation returns -1 and leaves closing and clearing to the caller.
					return -1;
				}
				if (!parallelPageReady) {
					if (parallelTileStart < 0) {
						if (predicateIndex == predicateCount) {
							finishPrefixBatch();
							return outputRows;
						}
						parallelTileStart = predicateIndex;
						// The tile is clamped to the predicates left; for example, tile width 64
						// with 100 predicates gives a second tile of 36 starting at 64.
						parallelTilePredicates = Math.min(parallel.tileWidth(), predicateCount - predicateIndex);
						// Each new tile gets a fresh generation. Further pages of the same tile
						// reuse it.
						parallelTileGeneration = ++parallelGeneration;
						BITMAP_TILES.incrementAndGet();
					}
					// A tile can need several pages. It is asked again with the same start and
					// generation until payloadComplete reports true.
					parallel.findPayloadPage(parallelTileStart, parallelTilePredicates, uniqueRoots, uniqueRootCount,
							groupOffsets, inputRows, rootCount, prefixBatch, parallelTileGeneration);
					if (row.cancellation.isCancellationRequested()) {
						return -1;
					}
					parallelPageComplete = parallel.payloadComplete();
					parallelWorker = 0;
					parallelWorkerRow = 0;
					parallelPageReady = true;
				}
				while (parallelWorker < parallel.payloadWorkerCount() && outputRows < target.capacity) {
					int workerRows = parallel.payloadRowCount(parallelWorker);
					while (parallelWorkerRow < workerRows && outputRows < target.capacity) {
						int physicalInput = parallel.payloadInputRow(parallelWorker, parallelWorkerRow);
						long neighbor = parallel.payloadNeighbor(parallelWorker, parallelWorkerRow);
						long predicate = parallel.payloadPredicate(parallelWorker, parallelWorkerRow);
						long context = parallel.payloadContext(parallelWorker, parallelWorkerRow++);
						Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
						long root = value(rootTerm, prefixBatch, physicalInput);
						long subject = shape.bySubject ? root : neighbor;
						long object = shape.bySubject ? neighbor : root;
						copyInput(prefixBatch, physicalInput, target, outputRows);
						if (bind(shape.wildcard, subject, predicate, object, context, target, outputRows)) {
							weights[outputRows] = prefixCursor instanceof WeightedBatchCursor weighted
									? weighted.weight(physicalInput)
									: 1L;
							outputRows++;
						}
					}
					if (parallelWorkerRow == workerRows) {
						parallelWorker++;
						parallelWorkerRow = 0;
					}
				}
				if (parallelWorker == parallel.payloadWorkerCount()) {
					parallelPageReady = false;
					// predicateIndex moves past the tile only when its last page has been drained.
					// An incomplete tile gets another page on the next pass.
					if (parallelPageComplete) {
						predicateIndex = parallelTileStart + parallelTilePredicates;
						parallelTileStart = -1;
						parallelTilePredicates = 0;
					}
				}
			}
			return outputRows;
		}

		private void admitParallel() throws IOException {
			// Parallel tiles are used only when no node predicate route was built.
			if (route != null) {
				return;
			}
			if (parallel != null) {
				if (!parallel.closed) {
					return;
				}
				// A closed tile runner is dropped and retried only between pages. A page still
				// being drained is kept so its rows are not lost.
				if (!parallelPageReady) {
					parallel = null;
					PARALLEL_RETRIES.incrementAndGet();
				} else {
					return;
				}
			}
			// Parallel needs the unrestricted all-predicates case, at least one root, and at least
			// two predicates.
			if (!allPredicates || uniqueRootCount < 1 || predicateCount < 2) {
				return;
			}
			// Work is estimated from the roots of the current prefix batch and the predicate tile width.
			int requestedWidth = Math.min(prefixBatch.capacity, predicateCount);
			// Double arithmetic keeps the product from overflowing int.
			double estimatedWork = (double) rootCount * (double) requestedWidth;
			if (estimatedWork >= LmdbNativeParallelPipelines.minimumWorkEstimate()) {
				parallel = ParallelPredicateTiles.tryOpenPayload(shape, row, prefixBatch.capacity,
						requestedWidth, adjacency.predicateCount(), rootCount);
			}
		}

		private void finishPrefixBatch() {
			if (route != null) {
				route.close();
				route = null;
			}
			if (oppositeRoute != null) {
				oppositeRoute.close();
				oppositeRoute = null;
			}
			rootCount = 0;
			predicateCount = 0;
			predicateIndex = 0;
			rootLane = 0;
			runOffset = 0L;
			routedCopiedCount = 0;
			routedCopiedIndex = 0;
			routedLineage = -1;
			routedGroupReady = false;
			routedGroupMatched = false;
			parallelTileStart = -1;
			parallelTilePredicates = 0;
			parallelPageReady = false;
			parallelPageComplete = false;
			parallelWorker = 0;
			parallelWorkerRow = 0;
		}

		private boolean loadPrefixBatch() throws IOException {
			while (true) {
				if (row.fill(prefixCursor, prefixBatch) == 0) {
					return false;
				}
				Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
				int count = 0;
				for (int selected = 0; selected < prefixBatch.selectedCount; selected++) {
					int physical = prefixBatch.selection[selected];
					long root = value(rootTerm, prefixBatch, physical);
					// -1L marks an unbound root. Such inputs cannot be expanded and are dropped
					// from this batch.
					if (root != -1L) {
						roots[count] = root;
						inputRows[count++] = physical;
					}
				}
				// No input in this batch has a bound root, so pull the next prefix batch.
				if (count == 0) {
					continue;
				}
				// roots and inputRows are sorted together, so inputRows[i] stays the physical row
				// of roots[i].
				sortUnsigned(roots, inputRows, 0, count - 1);
				int scheduled = prepareBoundPredicateLanes(adjacency, shape.wildcard.p, prefixBatch, roots, inputRows,
						count, -1L, predicateOrdinals, groupOffsets, runHandles, uniqueRoots, uniqueRunHandles);
				// 0 means no predicate was scheduled for this batch. -1 means all predicates
				// apply, and any other value is the count of bound predicate ordinals.
				if (scheduled == 0) {
					continue;
				}
				rootCount = count;
				allPredicates = scheduled == -1;
				if (allPredicates) {
					uniqueRootCount = groupSortedRoots(roots, count, uniqueRoots, groupOffsets);
				}
				route = allPredicates && nodePredicates != null
						? LmdbNodePredicateRoute.tryBuild(nodePredicates, roots, count, adjacency.predicateCount(),
								row.cancellation)
						: null;
				// The opposite-endpoint filter is only built alongside a route. Without a route,
				// no opposite filtering happens.
				oppositeRoute = route == null ? null : buildOppositeRoute(count);
				predicateCount = route == null
						? (allPredicates ? adjacency.predicateCount() : scheduled)
						: route.predicateCount();
				predicateIndex = 0;
				rootLane = 0;
				runOffset = 0L;
				parallelTileStart = -1;
				parallelTilePredicates = 0;
				parallelPageReady = false;
				parallelPageComplete = false;
				parallelWorker = 0;
				parallelWorkerRow = 0;
				BATCHES.incrementAndGet();
				// Loading a batch counts as one bitmap tile on top of those counted per parallel
				// tile.
				BITMAP_TILES.incrementAndGet();
				return true;
			}
		}

		/**
		 * Builds a route over the sorted opposite endpoints of the current inputs, using uniqueRoots as scratch.
		 * Returns null when there are no opposite node predicates or an opposite endpoint is unbound.
		 */
		private LmdbNodePredicateRoute buildOppositeRoute(int count) {
			if (oppositeNodePredicates == null) {
				return null;
			}
			Term opposite = shape.bySubject ? shape.wildcard.o : shape.wildcard.s;
			for (int sortedInput = 0; sortedInput < count; sortedInput++) {
				int physicalInput = inputRows[sortedInput];
				long oppositeRoot = value(opposite, prefixBatch, physicalInput);
				// A single unbound opposite endpoint disables the opposite filter for the whole
				// batch, since not every input could be checked.
				if (oppositeRoot == -1L) {
					return null;
				}
				// Overwriting uniqueRoots is harmless here: the routed path never reads it, and
				// parallel tiles are not admitted while a route exists.
				uniqueRoots[sortedInput] = oppositeRoot;
			}
			sortUnsigned(uniqueRoots, 0, count - 1);
			return LmdbNodePredicateRoute.tryBuild(oppositeNodePredicates, uniqueRoots, count,
					adjacency.predicateCount(), row.cancellation);
		}

		@Override
		public void close() {
			// Close runs once. The nested finally blocks close each resource and release the
			// memory claim even if an earlier close throws.
			if (!closed) {
				closed = true;
				try {
					if (route != null) {
						route.close();
						route = null;
					}
					if (oppositeRoute != null) {
						oppositeRoute.close();
						oppositeRoute = null;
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

	/**
	 * Folds input rows with equal values in the live slots into one row per key, weighted by the summed input
	 * weights. Its memory claim is released exactly once on close.
	 */
	private static final class FactorizingBatchCursor implements WeightedBatchCursor {
		private final BatchCursor upstream;
		private final NativeBatch input;
		private final int[] liveSlots;
		private final int[] order;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private boolean closed;

		private FactorizingBatchCursor(BatchCursor upstream, NativeBatch input, int[] liveSlots, int[] order,
				long[] weights, LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.upstream = upstream;
			this.input = input;
			this.liveSlots = liveSlots;
			this.order = order;
			this.weights = weights;
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static FactorizingBatchCursor open(BatchCursor upstream, RowState row, long liveMask, int capacity) {
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = factorizingScratchBytes(row.slots.length, capacity);
			// When the claim is refused, upstream is closed here, so a null return leaves the
			// caller nothing to close.
			if (!memory.claim(claimedBytes)) {
				MEMORY_REFUSALS.incrementAndGet();
				upstream.close();
				return null;
			}
			return new FactorizingBatchCursor(upstream, new NativeBatch(row.slots.length, capacity), slots(liveMask),
					new int[capacity], new long[capacity], memory, claimedBytes);
		}

		@Override
		public int fill(NativeBatch target) throws IOException {
			target.clear();
			if (closed) {
				return 0;
			}
			while (upstream.fill(input) > 0) {
				int count = input.selectedCount;
				// The upstream fill reported rows but none were selected, so keep pulling.
				if (count == 0) {
					continue;
				}
				for (int i = 0; i < count; i++) {
					order[i] = input.selection[i];
				}
				// Sorting on the live slots makes rows with equal keys adjacent, so each key folds
				// in one pass.
				sortRows(input, liveSlots, order, 0, count - 1);
				int output = 0;
				long logicalRows = 0L;
				for (int from = 0; from < count;) {
					int first = order[from];
					long weight = inputWeight(first);
					int to = from + 1;
					while (to < count && sameKey(input, liveSlots, first, order[to])) {
						// Summed weights throw ArithmeticException on long overflow instead of
						// wrapping.
						weight = Math.addExact(weight, inputWeight(order[to++]));
					}
					copyInput(input, first, target, output);
					weights[output++] = weight;
					logicalRows = Math.addExact(logicalRows, weight);
					from = to;
				}
				target.finishRows(output);
				WEIGHTED_ROWS_EMITTED.addAndGet(output);
				// Rows folded away are the logical rows minus the emitted rows. For example, three
				// weight-1 rows with one key give 3 - 1 = 2. The count is clamped at 0 when
				// weights sum below the row count.
				LOGICAL_ROWS_FOLDED.addAndGet(Math.max(0L, logicalRows - output));
				return output;
			}
			// Upstream is exhausted, so the cursor releases its claim itself and later fills
			// return 0.
			close();
			return 0;
		}

		private long inputWeight(int physicalRow) {
			return upstream instanceof WeightedBatchCursor weighted ? weighted.weight(physicalRow) : 1L;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					upstream.close();
				} finally {
					memory.release(claimedBytes);
				}
			}
		}
	}

	/**
	 * Batches a row cursor, taking each row's multiplicity as its weight. The last emitted row is copied back into
	 * the row state before the next fill and on close.
	 */
	private static final class WeightedRowBatchCursor implements WeightedBatchCursor {
		private final RowCursor delegate;
		private final RowState row;
		private final long[] weights;
		private final LmdbFusedSipFactorizedRuntime.Session memory;
		private final long claimedBytes;
		private NativeBatch activeBatch;
		private int activeRow = -1;
		private boolean closed;

		private WeightedRowBatchCursor(RowCursor delegate, RowState row, int capacity,
				LmdbFusedSipFactorizedRuntime.Session memory, long claimedBytes) {
			this.delegate = delegate;
			this.row = row;
			weights = new long[capacity];
			this.memory = memory;
			this.claimedBytes = claimedBytes;
		}

		static WeightedRowBatchCursor open(RowCursor delegate, RowState row, int capacity) {
			LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
			long claimedBytes = arrayBytes(capacity, Long.BYTES);
			if (!memory.claim(claimedBytes)) {
				MEMORY_REFUSALS.incrementAndGet();
				delegate.close();
				return null;
			}
			return new WeightedRowBatchCursor(delegate, row, capacity, memory, claimedBytes);
		}

		@Override
		public int fill(NativeBatch batch) throws IOException {
			// The delegate works on the shared row slots. The last emitted row is put back before
			// pulling again, so the delegate resumes from the slots it left.
			restoreActive();
			batch.clear();
			if (closed) {
				return 0;
			}
			int count = 0;
			while (count < batch.capacity && delegate.next()) {
				batch.copyFromRow(row.slots, count);
				// Only a factorized delegate carries a multiplicity. Plain rows weigh 1.
				weights[count] = delegate instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
				count++;
			}
			batch.finishRows(count);
			if (count > 0) {
				activeBatch = batch;
				// The last row of the batch is remembered so restoreActive can put it back into
				// the row state.
				activeRow = count - 1;
			}
			return count;
		}

		@Override
		public long weight(int physicalRow) {
			return weights[physicalRow];
		}

		private void restoreActive() {
			if (activeBatch != null) {
				activeBatch.copyToRow(activeRow, row.slots);
				row.recomputeBoundMask();
				activeBatch = null;
				activeRow = -1;
			}
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					restoreActive();
					delegate.close();
				} finally {
					memory.release(claimedBytes);
				}
			}
		}
	}

	/**
	 * Exposes a weighted batch cursor one row at a time, with the row weight as multiplicity. The slot values seen
	 * on construction are restored on close.
	 */
	private static final class BatchFactorizedRowCursor implements FactorizedRowCursor {
		private final WeightedBatchCursor cursor;
		private final RowState row;
		private final NativeBatch batch;
		private final long[] entrySlots;
		private int index;
		private long multiplicity = 1L;
		private boolean closed;

		private BatchFactorizedRowCursor(WeightedBatchCursor cursor, RowState row, int capacity) {
			this.cursor = cursor;
			this.row = row;
			batch = new NativeBatch(row.slots.length, capacity);
			// This snapshot of the slots at construction is what close restores.
			entrySlots = row.slots.clone();
		}

		@Override
		public boolean next() throws IOException {
			// A cancelled or closed cursor reports no further rows.
			while (!closed && !row.cancellation.isCancellationRequested()) {
				if (index < batch.selectedCount) {
					int physical = batch.selection[index++];
					batch.copyToRow(physical, row.slots);
					row.recomputeBoundMask();
					multiplicity = cursor.weight(physical);
					return true;
				}
				if (cursor.fill(batch) == 0) {
					return false;
				}
				index = 0;
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return multiplicity;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				try {
					cursor.close();
				} finally {
					// The entry slots are restored even when closing the wrapped cursor throws.
					System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
					row.recomputeBoundMask();
				}
			}
		}
	}
}
