/*
 * Walks the predicates present for one node on one plane at a view's snapshot, merging the base
 * projection row with each overlay generation whose revision is at most the snapshot revision.
 * Each advance picks the smallest unsigned predicate among the base head and the overlay heads.
 * The latest generation holding that predicate decides the outcome: a tombstone skips it, and
 * otherwise its handle is returned tagged with its source index. If no overlay holds it, the base
 * adjacency run is looked up. Call advance before predicate or runHandle, and close to release the
 * search context.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Merges one node row from the fixed predicate-sorted run with overlay rows in delta-log order, suppressing tombstones
 * and letting the newest visible generation for a predicate provide the edge run.
 */
final class LmdbNodePredicateRowCursor implements AutoCloseable {

	/**
	 * This is the most predicates copied from the base row per refill, so the buffer never exceeds
	 * 256 longs.
	 */
	private static final int PREDICATE_CHUNK = 256;

	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyPredicateCatalog predicateCatalog;
	private final ImmutablePagedQuadCsfIndex.RowCursor baseRow = new ImmutablePagedQuadCsfIndex.RowCursor();
	private final LmdbAdjacencyLookupContext baseSearchContext = new LmdbAdjacencyLookupContext();
	private final LmdbAdjacencyDeltaGeneration[] generations;
	private final int[] generationSourceIndexes;
	private final int[] generationPositions;
	private final int[] generationEnds;
	private final int plane;
	private final long node;
	/**
	 * This is zero when the projection has no row for the node, which keeps basePredicateAt from
	 * ever being called.
	 */
	private final long basePredicateCount;
	private final LmdbDirectNodeIterator.InconsistencyListener inconsistencyListener;

	/**
	 * Next unread base position; the chunk fields below cache the window [baseChunkStart,
	 * baseChunkStart+baseChunkLength) of the base row.
	 */
	private long basePredicateIndex;
	private long baseChunkStart;
	private int baseChunkLength;
	private long[] basePredicateChunk;
	/**
	 * Together with runHandle, this is only meaningful after advance returned true.
	 */
	private long predicate;
	private long runHandle;
	/**
	 * Counts heads inspected and lookups made, saturating at Long.MAX_VALUE.
	 */
	private long work;
	private boolean closed;

	LmdbNodePredicateRowCursor(LmdbAdjacencyReadView view, int plane, long node,
			LmdbDirectNodeIterator.InconsistencyListener inconsistencyListener) {
		LmdbAdjacencyPublishedState published = view.state();
		this.base = published.base();
		this.predicateCatalog = base.predicateCatalog();
		LmdbNodePredicateIndex projection = base.nodePredicateIndex();
		this.plane = plane;
		this.node = node;
		this.inconsistencyListener = inconsistencyListener;
		long localReference = projection.findLocalReference(plane, node, baseSearchContext.csfCursor());
		if (localReference == 0L) {
			basePredicateCount = 0L;
		} else {
			projection.resolve(localReference, baseRow);
			basePredicateCount = baseRow.edgeCount();
		}
		LmdbAdjacencyOverlaySet overlays = published.overlays();
		int overlayCount = overlays == null ? 0 : overlays.generationCount();
		int applicableOverlayCount = 0;
		// A first pass counts the applicable generations so the arrays are sized exactly. The
		// second pass fills them in the same order, so a higher slot is a later overlay.
		for (int index = 0; index < overlayCount; index++) {
			if (overlays.generation(index).revision() <= view.snapshotRevision()) {
				applicableOverlayCount++;
			}
		}
		generations = new LmdbAdjacencyDeltaGeneration[applicableOverlayCount];
		generationSourceIndexes = new int[applicableOverlayCount];
		generationPositions = new int[applicableOverlayCount];
		generationEnds = new int[applicableOverlayCount];
		int selected = 0;
		for (int index = 0; index < overlayCount; index++) {
			LmdbAdjacencyDeltaGeneration generation = overlays.generation(index);
			if (generation.revision() <= view.snapshotRevision()) {
				// The range packs the start in the upper 32 bits and the exclusive end in the
				// lower 32. For example, 0x0000000300000007 gives positions 3 through 6.
				long range = generation.nodeRange(node, plane);
				generations[selected] = generation;
				// Source index zero is the base; overlay generations follow in order.
				generationSourceIndexes[selected] = index + 1;
				generationPositions[selected] = (int) (range >>> 32);
				generationEnds[selected] = (int) range;
				selected++;
			}
		}
	}

	boolean advance() {
		ensureOpen();
		while (true) {
			// -1L marks an exhausted base row.
			long basePredicate = basePredicateIndex < basePredicateCount
					? basePredicateAt(basePredicateIndex)
					: -1L;
			if (basePredicate != -1L) {
				addWork();
			}
			long selectedPredicate = basePredicate;
			boolean anyCurrent = basePredicate != -1L;
			for (int generation = 0; generation < generations.length; generation++) {
				if (generationPositions[generation] < generationEnds[generation]) {
					addWork();
					long generationPredicate = generations[generation]
							.rowPredicateAt(generationPositions[generation]);
					if (!anyCurrent || Long.compareUnsigned(generationPredicate, selectedPredicate) < 0) {
						selectedPredicate = generationPredicate;
						anyCurrent = true;
					}
				}
			}
			if (!anyCurrent) {
				return false;
			}

			boolean selectedOverlay = false;
			boolean deleted = false;
			long selectedHandle = 0L;
			// The scan runs newest first, so the first match decides. Every matching generation
			// still advances, so its older entries for this predicate are never returned later.
			for (int generation = generations.length - 1; generation >= 0; generation--) {
				if (generationPositions[generation] < generationEnds[generation]
						&& generations[generation].rowPredicateAt(generationPositions[generation])
								== selectedPredicate) {
					addWork();
					if (!selectedOverlay) {
						selectedOverlay = true;
						deleted = generations[generation].tombstoneAt(generationPositions[generation]);
						if (!deleted) {
							selectedHandle = LmdbDirectNativeAdjacency.packHandle(
									generationSourceIndexes[generation],
									generations[generation].handleAt(generationPositions[generation]));
						}
					}
					generationPositions[generation]++;
				}
			}
			// The base entry is consumed whenever it matches, even if an overlay won or a
			// tombstone hid it.
			boolean baseSelected = basePredicate != -1L && basePredicate == selectedPredicate;
			if (baseSelected) {
				basePredicateIndex++;
			}
			if (deleted) {
				continue;
			}
			if (selectedOverlay) {
				predicate = selectedPredicate;
				runHandle = selectedHandle;
				return true;
			}
			if (baseSelected) {
				// The raw predicate is mapped back to its ordinal to find the run. An unknown
				// predicate or a missing run is reported to the listener and thrown as an
				// inconsistency.
				long predicateOrdinal = predicateCatalog.ordinalForRaw(selectedPredicate);
				addWork();
				if (predicateOrdinal < 0L) {
					throw inconsistent(
							"references unknown predicate " + Long.toUnsignedString(selectedPredicate));
				}
				long baseRun = base.findRunByOrdinal(node, plane, predicateOrdinal, baseSearchContext);
				if (baseRun <= 0L) {
					throw inconsistent("references absent adjacency row for " + Long.toUnsignedString(node) + '/'
							+ Long.toUnsignedString(selectedPredicate) + '/' + plane);
				}
				predicate = selectedPredicate;
				// Source index 0 tags the base, matching the index + 1 offset given to overlays.
				runHandle = LmdbDirectNativeAdjacency.packHandle(0, baseRun);
				return true;
			}
		}
	}

	long predicate() {
		ensureOpen();
		return predicate;
	}

	long runHandle() {
		ensureOpen();
		return runHandle;
	}

	long work() {
		ensureOpen();
		return work;
	}

	/**
	 * Saturating, so a very long walk cannot wrap to a negative count.
	 */
	private void addWork() {
		if (work != Long.MAX_VALUE) {
			work++;
		}
	}

	/**
	 * Refills only when rowIndex is outside the cached window, copying min(256, remaining)
	 * entries. For a count of 600, rowIndex 512 copies 88. The buffer is reallocated only when it
	 * is too small.
	 */
	private long basePredicateAt(long rowIndex) {
		if (rowIndex < baseChunkStart || rowIndex >= baseChunkStart + baseChunkLength) {
			// The cursor replays the projection predicate row in bounded copies independent of predicate degree.
			int chunk = (int) Math.min((long) PREDICATE_CHUNK, basePredicateCount - rowIndex);
			if (basePredicateChunk == null || basePredicateChunk.length < chunk) {
				basePredicateChunk = new long[chunk];
			}
			int copied = baseRow.copy(rowIndex, chunk, basePredicateChunk, 0, null, 0);
			if (copied != chunk) {
				throw new IllegalStateException("node-predicate row copied " + copied + " of " + chunk);
			}
			baseChunkStart = rowIndex;
			baseChunkLength = copied;
		}
		return basePredicateChunk[(int) (rowIndex - baseChunkStart)];
	}

	/**
	 * Notifies the listener first, then returns the exception so the caller's throw statement
	 * makes the exit explicit.
	 */
	private LmdbNodePredicateInconsistencyException inconsistent(String detail) {
		String message = "node-predicate projection " + detail;
		if (inconsistencyListener != null) {
			inconsistencyListener.onNodePredicateInconsistency(message);
		}
		return new LmdbNodePredicateInconsistencyException(message);
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("node-predicate row cursor is closed");
		}
	}

	@Override
	public void close() {
		// Only the first close releases the search context; later calls do nothing.
		if (!closed) {
			closed = true;
			baseSearchContext.close();
		}
	}
}
