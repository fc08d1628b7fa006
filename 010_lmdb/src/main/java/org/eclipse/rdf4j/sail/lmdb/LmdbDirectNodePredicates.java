/*
 * Answers node-predicate row and run queries for one plane against a fixed snapshot. runFor turns
 * a node and predicate into a packed run handle whose source number is 0 for the base and i + 1
 * for overlay generation i. The run accessors decode such a handle through positionRun, which
 * resolves only context metadata into one shared cursor and keeps it until a different handle
 * arrives. Row queries open a fresh LmdbNodePredicateRowCursor over the view each time and walk it
 * linearly.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Snapshot-bound predicate rows and runs for one adjacency plane. Exact predicate lookups consult the overlay
 * generations visible to the snapshot, newest first, before the base adjacency index.
 */
final class LmdbDirectNodePredicates implements NativeLmdbQuerySource.NodePredicates, NativeLmdbQuerySource.DynamicAdjacency {
	private final LmdbAdjacencyReadView view;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyOverlaySet overlays;
	/**
	 * Number of leading generations visible to the snapshot, counted from index 0 and stopping at
	 * the first one newer than the snapshot.
	 */
	private final int applicableGenerationCount;
	private final LmdbAdjacencyArenaCatalog[] sources;
	private final ContextCatalog contexts;
	private final LmdbNodePredicateIndex projection;
	private final int plane;
	private final LmdbDirectNodeIterator.InconsistencyListener inconsistencyListener;
	private final LmdbAdjacencyLookupContext searchContext = new LmdbAdjacencyLookupContext();
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor();
	/**
	 * Handle of the run currently decoded in runCursor and its edge count; Long.MIN_VALUE and -1
	 * mean nothing is resolved yet.
	 */
	private long resolvedRunHandle = Long.MIN_VALUE;
	private long resolvedRunSize = -1L;

	LmdbDirectNodePredicates(LmdbAdjacencyReadView view, int plane,
			LmdbDirectNodeIterator.InconsistencyListener inconsistencyListener) {
		this.view = Objects.requireNonNull(view, "view");
		LmdbAdjacencyPublishedState state = view.state();
		base = state.base();
		overlays = state.overlays();
		applicableGenerationCount = applicableGenerationCount(overlays, view.snapshotRevision());
		sources = LmdbDirectWildcardAdjacency.sources(state);
		contexts = state.contextCatalog();
		projection = base.nodePredicateIndexOrNull();
		this.plane = plane;
		this.inconsistencyListener = inconsistencyListener;
	}

	private static int applicableGenerationCount(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		if (overlays == null) {
			return 0;
		}
		int applicable = 0;
		// For example revisions 3, 5 and 8 with snapshot 6 give 2.
		while (applicable < overlays.generationCount()
				&& overlays.generation(applicable).revision() <= snapshotRevision) {
			applicable++;
		}
		return applicable;
	}

	@Override
	public long nodeCount() {
		// An exact count comes from the projection only when no generation applies, base coverage
		// is full and the plane is supported; -1 reports that no exact count is available.
		return applicableGenerationCount == 0 && base.coverage().isFull()
				&& projection != null && projection.supportsPlane(plane)
				? projection.rowCount(plane) : -1L;
	}

	@Override
	public long find(long node) {
		if (node == -1L || projection == null) {
			return -1L;
		}
		try (LmdbNodePredicateRowCursor cursor = rowCursor(node)) {
			// The row handle is the node itself, and a row that yields no predicate counts as
			// absent.
			return cursor.advance() ? node : -1L;
		}
	}

	@Override
	public long rowSize(long rowHandle) {
		// The size is found by advancing through the whole row, one step per predicate.
		if (rowHandle == -1L || rowHandle == -2L || projection == null) {
			throw new IllegalArgumentException("invalid node-predicate row handle: " + rowHandle);
		}
		long size = 0L;
		try (LmdbNodePredicateRowCursor cursor = rowCursor(rowHandle)) {
			while (cursor.advance()) {
				size = Math.addExact(size, 1L);
			}
		}
		return size;
	}

	@Override
	public int copyRow(long node, long rowHandle, long fromOffset, int length, long[] predicateTarget,
			int predicateOffset, long[] runTarget, int runOffset) {
		Objects.requireNonNull(predicateTarget, "predicateTarget");
		Objects.requireNonNull(runTarget, "runTarget");
		// The bounds are written as offset greater than array length minus length so that no int
		// sum can overflow.
		if (node == -1L || rowHandle != node || fromOffset < 0L || length < 0 || predicateOffset < 0
				|| runOffset < 0 || predicateOffset > predicateTarget.length - length
				|| runOffset > runTarget.length - length) {
			throw new IllegalArgumentException("invalid node-predicate row copy range");
		}
		try (LmdbNodePredicateRowCursor cursor = rowCursor(node)) {
			long skipped = 0L;
			// Rows have no random access, so fromOffset entries are skipped one by one and a row
			// shorter than that is an error; a row of 5 read from 3 with length 4 copies 2.
			while (skipped < fromOffset && cursor.advance()) {
				skipped++;
			}
			if (skipped != fromOffset) {
				throw new IllegalArgumentException("node-predicate row offset exceeds row size: " + fromOffset);
			}
			int copied = 0;
			while (copied < length && cursor.advance()) {
				predicateTarget[predicateOffset + copied] = cursor.predicate();
				runTarget[runOffset + copied] = cursor.runHandle();
				copied++;
			}
			return copied;
		}
	}

	@Override
	public NativeLmdbQuerySource.NodePredicates.PredicateRowCursor openRow(long node) {
		if (node == -1L || projection == null) {
			return null;
		}
		// The returned wrapper owns this row cursor, so callers must close it.
		LmdbNodePredicateRowCursor cursor = rowCursor(node);
		return new NativeLmdbQuerySource.NodePredicates.PredicateRowCursor() {
			@Override
			public boolean advance() {
				return cursor.advance();
			}

			@Override
			public long predicate() {
				return cursor.predicate();
			}

			@Override
			public long runHandle() {
				return cursor.runHandle();
			}

			@Override
			public long work() {
				return cursor.work();
			}

			@Override
			public void close() {
				cursor.close();
			}
		};
	}

	@Override
	public double meanPredicateDegree() {
		if (projection == null) {
			return Double.NaN;
		}
		long rows = projection.rowCount(plane);
		// For example 300 incidences over 100 rows give 3.0; with no projection or no rows the
		// result is NaN.
		return rows <= 0L ? Double.NaN : (double) projection.incidenceCount(plane) / rows;
	}

	@Override
	public long runFor(long node, long rawPredicate) {
		// Non-positive nodes or predicates have no run.
		if (node <= 0L || rawPredicate <= 0L) {
			return -1L;
		}
		// The highest-index visible generation answers first, and only rows unknown to every
		// generation reach the base.
		for (int i = applicableGenerationCount - 1; i >= 0; i--) {
			long found = overlays.generation(i).find(node, plane, rawPredicate);
			// -4 marks a deleted row, -3 a row this generation does not know about
			if (found == -4L) {
				return -1L;
			}
			if (found != -3L) {
				return LmdbDirectNativeAdjacency.packHandle(i + 1, found);
			}
		}
		long handle = base.findRun(node, plane, rawPredicate, searchContext);
		if (handle == -1L) {
			return -1L;
		}
		// A -2 from the base means the predicate is not covered there, which this path treats as a
		// broken invariant.
		if (handle == -2L) {
			throw new IllegalStateException(
					"dynamic adjacency observed an uncovered predicate despite the completeness rule");
		}
		return LmdbDirectNativeAdjacency.packHandle(0, handle);
	}

	@Override
	public void contextSpan(long runHandle, long fromOffset, NativeLmdbQuerySource.RunView.ContextSpan target) {
		positionRun(runHandle);
		LmdbAdjacencyRunCodec.contextSpan(runCursor, fromOffset, target);
	}

	@Override
	public int copyContextSpan(long runHandle, long fromOffset, int length, long[] neighbors, int neighborOffset,
			long[] graphIds, int contextOffset) {
		positionRun(runHandle);
		// Clamped to the run's remaining edges, so size 10, offset 8 and length 5 copy 2, and
		// offsets at or past the end copy nothing.
		int copied = (int) Math.min(length, resolvedRunSize - fromOffset);
		return copied <= 0 ? 0 : LmdbAdjacencyRunCodec.copy(contexts, runCursor, fromOffset, copied, neighbors,
				neighborOffset, graphIds, contextOffset);
	}

	@Override
	public long size(long runHandle) {
		positionRun(runHandle);
		return resolvedRunSize;
	}

	@Override
	public long neighborAt(long runHandle, long runOffset) {
		positionRun(runHandle);
		return LmdbAdjacencyRunCodec.neighborAt(runCursor, runOffset);
	}

	@Override
	public long contextAt(long runHandle, long runOffset) {
		positionRun(runHandle);
		return LmdbAdjacencyRunCodec.contextAt(contexts, runCursor, runOffset);
	}

	@Override
	public int copyNeighbors(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		positionRun(runHandle);
		int copied = (int) Math.min(length, resolvedRunSize - runOffset);
		return copied <= 0 ? 0 : LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, copied, target,
				targetOffset, null, 0);
	}

	@Override
	public int copyContexts(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		positionRun(runHandle);
		int copied = (int) Math.min(length, resolvedRunSize - runOffset);
		return copied <= 0 ? 0 : LmdbAdjacencyRunCodec.copy(contexts, runCursor, runOffset, copied, null, 0,
				target, targetOffset);
	}

	@Override
	public long lowerBound(long runHandle, long fromOffset, long neighbor, long context) {
		positionRun(runHandle);
		return LmdbAdjacencyRunCodec.lowerBound(contexts, runCursor, fromOffset, neighbor, context);
	}

	@Override
	public boolean runsNeighborOrdered() {
		return true;
	}

	private LmdbNodePredicateRowCursor rowCursor(long node) {
		return new LmdbNodePredicateRowCursor(view, plane, node, inconsistencyListener);
	}

	private void positionRun(long kernelHandle) {
		// Only one run is cached, so alternating between two handles re-resolves on every call.
		if (kernelHandle == resolvedRunHandle) {
			return;
		}
		// The source number selects the arena catalog and localOf gives the handle within it;
		// sources outside the array are rejected.
		int source = LmdbDirectNativeAdjacency.sourceIndexOf(kernelHandle);
		if (source < 0 || source >= sources.length) {
			throw new IllegalArgumentException("invalid node-predicate run source: " + source);
		}
		LmdbAdjacencyRunCodec.resolveContextMetadata(sources[source],
				LmdbDirectNativeAdjacency.localOf(kernelHandle), runCursor);
		resolvedRunHandle = kernelHandle;
		resolvedRunSize = runCursor.edgeCount();
	}
}
