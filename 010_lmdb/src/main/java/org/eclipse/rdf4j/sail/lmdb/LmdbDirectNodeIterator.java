/*
 * Streams the statements of one node on one plane. It merges, in unsigned predicate order, the
 * base node-predicate row with the rows of each overlay generation whose revision is within the
 * snapshot. advanceGroup picks the next predicate and lets the highest-index generation holding it
 * either drop it or supply its run, falling back to the base run otherwise. next then walks that
 * run through a decode window of up to 256 edges, filtering by bound neighbour and context. The
 * view lease taken in the constructor is held until close, and the counting methods drain the same
 * cursor state, so after a count next has nothing left to return.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Direct iterator over the statements of one bound node and plane. It merges base and overlay predicate groups, lets
 * the newest overlay generation decide each group, and streams the selected runs in chunks.
 */
final class LmdbDirectNodeIterator implements RecordIterator {
	/**
	 * Upper bound on how many edges or base predicates are decoded into one chunk.
	 */
	private static final int CHUNK_EDGES = 256;

	/**
	 * Callback told about a projection inconsistency just before the matching exception is thrown.
	 */
	interface InconsistencyListener {
		void onNodePredicateInconsistency(String message);
	}

	private final LmdbAdjacencyReadView view;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyArenaCatalog baseCatalog;
	private final ContextCatalog contextCatalog;
	private final LmdbAdjacencyPredicateCatalog predicateCatalog;
	private final LmdbNodePredicateIndex nodePredicateIndex;
	private final ImmutablePagedQuadCsfIndex.RowCursor nodePredicateCursor;
	private final InconsistencyListener inconsistencyListener;
	private final LmdbAdjacencyLookupContext baseSearchContext;
	private final int plane;
	private final long key;
	/**
	 * Negative means any context; zero or positive restricts edges to that raw context and turns
	 * on context-candidate skipping.
	 */
	private final long boundContext;
	/**
	 * -1 means unbound; otherwise only edges with this neighbour are returned, starting from a
	 * lowerBound position.
	 */
	private final long boundNeighbor;
	/**
	 * 0 puts key in the subject slot and the neighbour in the object slot; any other value swaps
	 * them.
	 */
	private final int direction;
	private final long baseGroupCount;
	/**
	 * Applicable generations in overlay order, each paired with its current and end row position
	 * inside that generation's range for this node.
	 */
	private final LmdbAdjacencyDeltaGeneration[] generations;
	private final int[] generationPositions;
	private final int[] generationEnds;
	/**
	 * Two-slot array reused as the first base predicate chunk when at most two predicates remain
	 * to load.
	 */
	private final long[] entry = new long[2];
	/**
	 * Reused result buffer: each call to next overwrites the array it returned the time before.
	 */
	private final long[] quad = new long[4];
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor();

	private long baseIndex;
	private long[] basePredicateChunk;
	private long basePredicateChunkStart;
	private int basePredicateChunkLength;
	/**
	 * State of the current predicate group: the raw predicate, its run as catalog plus handle, pos
	 * and end as edge offsets in that run, and a decoded window from chunkStart of chunkLength
	 * edges.
	 */
	private long rawPredicate;
	private LmdbAdjacencyArenaCatalog runCatalog;
	private long runHandle;
	private long pos;
	private long end;
	private long[] neighborChunk;
	private long[] contextChunk;
	private long chunkStart;
	private int chunkLength;
	private boolean closed;

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction) {
		this(view, plane, key, boundContext, direction, null);
	}

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction,
			InconsistencyListener inconsistencyListener) {
		this(view, plane, key, boundContext, direction, -1L, inconsistencyListener);
	}

	LmdbDirectNodeIterator(LmdbAdjacencyReadView view, int plane, long key, long boundContext, int direction,
			long boundNeighbor, InconsistencyListener inconsistencyListener) {
		this.boundNeighbor = boundNeighbor;
		this.inconsistencyListener = inconsistencyListener;
		// The lease is taken first and released on any failure below, so a constructor that throws
		// leaves no lease held.
		view.retainLease();
		try {
			this.view = view;
			LmdbAdjacencyPublishedState state = view.state();
			base = state.base();
			baseCatalog = base.arenaCatalog();
			contextCatalog = state.contextCatalog();
			predicateCatalog = base.predicateCatalog();
			this.plane = plane;
			this.key = key;
			this.boundContext = boundContext;
			this.direction = direction;
			this.nodePredicateIndex = base.nodePredicateIndex();
			this.nodePredicateCursor = new ImmutablePagedQuadCsfIndex.RowCursor();
			this.baseSearchContext = new LmdbAdjacencyLookupContext();
			long handle = nodePredicateIndex.findLocalReference(plane, key, baseSearchContext.csfCursor());
			// Handle 0 means the base has no row for this node and plane, so only overlay rows can
			// contribute.
			if (handle == 0L) {
				baseGroupCount = 0L;
			} else {
				nodePredicateIndex.resolve(handle, nodePredicateCursor);
				baseGroupCount = nodePredicateCursor.edgeCount();
			}
			LmdbAdjacencyOverlaySet overlays = state.overlays();
			int count = overlays == null ? 0 : overlays.generationCount();
			int applicable = 0;
			// Counts first so the arrays are sized exactly; the second loop applies the same
			// revision test so the slots line up.
			for (int i = 0; i < count; i++) {
				if (overlays.generation(i).revision() <= view.snapshotRevision()) {
					applicable++;
				}
			}
			generations = new LmdbAdjacencyDeltaGeneration[applicable];
			generationPositions = new int[applicable];
			generationEnds = new int[applicable];
			int slot = 0;
			for (int i = 0; i < count; i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					long range = generation.nodeRange(key, plane);
					generations[slot] = generation;
					// nodeRange packs the row range into one long, start in the upper 32 bits and
					// end in the lower 32, so start 3 and end 7 give positions 3 to 6.
					generationPositions[slot] = (int) (range >>> 32);
					generationEnds[slot] = (int) range;
					slot++;
				}
			}
			baseIndex = 0L;
			pos = 0L;
			end = 0L;
			// A bound context that is unknown to the context catalog cannot match anything, so every base and
			// overlay predicate group is skipped up front.
			if (boundContext > 0L && contextCatalog.ordinalForRaw(boundContext) < 0L) {
				baseIndex = baseGroupCount;
				for (int i = 0; i < applicable; i++) {
					generationPositions[i] = generationEnds[i];
				}
			}
		} catch (RuntimeException | Error e) {
			view.releaseLease();
			throw e;
		}
	}

	@Override
	public String getIndexName() {
		return "direct-node";
	}

	@Override
	public long[] next() {
		// Each pass emits one edge, skips one, or moves to the next predicate group; null comes
		// back only once all base and generation rows are consumed.
		while (true) {
			if (!advanceCandidate()) {
				if (!advanceGroup()) {
					return null;
				}
				continue;
			}
			int at = chunkIndexOf(pos);
			long neighbor = neighborChunk[at];
			// pos was placed by lowerBound for boundNeighbor, so as soon as a different neighbour
			// appears the rest of the run is skipped.
			if (boundNeighbor != -1L && neighbor != boundNeighbor) {
				pos = end;
				continue;
			}
			long context = contextChunk[at];
			// pos moves past the edge before the context test, so a non-matching context simply
			// falls through to the next pass.
			pos++;
			if (boundContext < 0L || context == boundContext) {
				if (direction == 0) {
					quad[0] = key;
					quad[2] = neighbor;
				} else {
					quad[0] = neighbor;
					quad[2] = key;
				}
				quad[1] = rawPredicate;
				quad[3] = context;
				return quad;
			}
		}
	}

	private int chunkIndexOf(long position) {
		// A new window is decoded only when position lies outside the cached one, and with a bound
		// context it stops at the cursor's context-candidate end; for example end 600 and position
		// 512 load 88 edges.
		if (position < chunkStart || position >= chunkStart + chunkLength) {
			long candidateEnd = boundContext < 0L ? end : Math.min(end, runCursor.contextCandidateEnd());
			int length = (int) Math.min(CHUNK_EDGES, candidateEnd - position);
			// The buffers only grow, so a later, shorter window reuses the larger arrays.
			if (neighborChunk == null || neighborChunk.length < length) {
				neighborChunk = new long[length];
				contextChunk = new long[length];
			}
			int copied = LmdbAdjacencyRunCodec.copy(contextCatalog, runCursor, position, length, neighborChunk, 0,
					contextChunk, 0);
			if (copied <= 0) {
				throw new IllegalStateException("node run decode returned no edges at position " + position);
			}
			chunkStart = position;
			chunkLength = copied;
		}
		return (int) (position - chunkStart);
	}

	private boolean advanceCandidate() {
		// Candidate skipping happens only once pos has left the decoded window, so edges inside a
		// window are tested one by one in next.
		if (pos < end && boundContext >= 0L && (pos < chunkStart || pos >= chunkStart + chunkLength)) {
			pos = LmdbAdjacencyRunCodec.nextContextCandidate(runCursor, pos);
		}
		return pos < end;
	}

	private long basePredicateAt(long index) {
		if (index < basePredicateChunkStart || index >= basePredicateChunkStart + basePredicateChunkLength) {
			// For example 600 base groups read from index 512 load the last 88 predicates.
			int length = (int) Math.min(CHUNK_EDGES, baseGroupCount - index);
			if (basePredicateChunk == null) {
				basePredicateChunk = length <= entry.length ? entry : new long[length];
			} else if (basePredicateChunk.length < length) {
				basePredicateChunk = new long[length];
			}
			int copied = nodePredicateCursor.copy(index, length, basePredicateChunk, 0, null, 0);
			// A short copy means the row cursor disagrees with the edge count read in the
			// constructor.
			if (copied != length) {
				throw new IllegalStateException("node-predicate row copied " + copied + " of " + length);
			}
			basePredicateChunkStart = index;
			basePredicateChunkLength = copied;
		}
		return basePredicateChunk[(int) (index - basePredicateChunkStart)];
	}

	private boolean advanceGroup() {
		return advanceGroup(false);
	}

	private boolean advanceGroup(boolean metadataOnly) {
		long chosen;
		while (true) {
			// -1 marks an exhausted base row; the smallest head across the base and all
			// generations is chosen by unsigned comparison.
			long basePredicate = baseIndex < baseGroupCount ? basePredicateAt(baseIndex) : -1L;
			chosen = -1L;
			boolean any = false;
			if (basePredicate != -1L) {
				chosen = basePredicate;
				any = true;
			}
			for (int i = 0; i < generations.length; i++) {
				if (generationPositions[i] < generationEnds[i]) {
					long candidate = generations[i].rowPredicateAt(generationPositions[i]);
					if (!any || Long.compareUnsigned(candidate, chosen) < 0) {
						chosen = candidate;
						any = true;
					}
				}
			}
			if (!any) {
				return false;
			}
			boolean tombstone = false;
			boolean resolvedFromGeneration = false;
			// Scanning from the highest index, the first generation holding chosen decides the
			// group, yet every generation holding it, and the base, still advance so the predicate
			// is not met again. With base {5, 9}, gen0 {5} and gen1 {5 tombstone, 7}, 5 is
			// dropped, 7 comes from gen1 and 9 from the base.
			for (int i = generations.length - 1; i >= 0; i--) {
				if (generationPositions[i] < generationEnds[i]
						&& generations[i].rowPredicateAt(generationPositions[i]) == chosen) {
					if (!resolvedFromGeneration) {
						resolvedFromGeneration = true;
						if (generations[i].tombstoneAt(generationPositions[i])) {
							tombstone = true;
						} else {
							runCatalog = generations[i].catalog();
							runHandle = generations[i].handleAt(generationPositions[i]);
						}
					}
					generationPositions[i]++;
				}
			}
			boolean baseHasGroup = basePredicate != -1L && basePredicate == chosen;
			if (baseHasGroup) {
				baseIndex++;
			}
			if (tombstone) {
				continue;
			}
			if (resolvedFromGeneration) {
				break;
			}
			if (!baseHasGroup) {
				continue;
			}
			// Only the base holds this predicate group here: a non-tombstone generation result is handled above,
			// and a group that neither source can resolve restarts the loop.
			runCatalog = baseCatalog;
			// An unknown predicate in a base row means the node-predicate projection and the
			// predicate catalog disagree.
			long ordinal = predicateCatalog.ordinalForRaw(chosen);
			if (ordinal < 0L) {
				throw inconsistent("references unknown predicate " + Long.toUnsignedString(chosen));
			}
			runHandle = base.findRunByOrdinal(key, plane, ordinal, baseSearchContext, boundContext);
			if (runHandle == -1L && boundContext >= 0L) {
				// A run may be absent for this bound context. Continue with the next predicate group rather than
				// treating it as an inconsistency.
				continue;
			}
			if (runHandle <= 0L) {
				throw inconsistent("references absent adjacency row for " + Long.toUnsignedString(key) + "/"
						+ Long.toUnsignedString(chosen) + "/" + plane);
			}
			break;
		}
		rawPredicate = chosen;
		pos = 0L;
		// Counting needs only context metadata, while iteration resolves the full run narrowed by
		// the bound context.
		if (metadataOnly) {
			LmdbAdjacencyRunCodec.resolveContextMetadata(runCatalog, runHandle, runCursor);
		} else {
			LmdbAdjacencyRunCodec.resolve(runCatalog, runHandle, runCursor, boundContext);
		}
		end = runCursor.edgeCount();
		// Starts at the first edge not below the pair of boundNeighbor and context, using context
		// 0 when no context is bound.
		if (boundNeighbor != -1L) {
			pos = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, 0L, boundNeighbor,
					boundContext < 0L ? 0L : boundContext);
		}
		// Clearing the window forces the first chunkIndexOf call to decode from the new run.
		chunkStart = 0L;
		chunkLength = 0;
		return true;
	}

	/**
	 * Counts the statements matching the bound context, resolving only the context metadata of each predicate run
	 * instead of decoding neighbour and context arrays.
	 */
	long countStatements() {
		return countMatchingStatements(false);
	}

	/**
	 * Each group is resolved metadata-only and then fully consumed; addExact throws on overflow
	 * rather than wrapping. With existenceOnly the first non-zero group returns 1 at once.
	 */
	private long countMatchingStatements(boolean existenceOnly) {
		if (boundNeighbor != -1L) {
			throw new IllegalStateException("statement counts cannot honour a bound neighbor");
		}
		long total = 0L;
		while (advanceGroup(true)) {
			total = Math.addExact(total,
					LmdbAdjacencyRunCodec.countContext(contextCatalog, runCursor, boundContext, existenceOnly));
			pos = end;
			if (existenceOnly && total > 0L) {
				return 1L;
			}
		}
		return total;
	}

	/**
	 * Sums the base and delta predicate-run sizes. Unlike {@link #countStatements()} individual edges are not
	 * filtered by the bound context.
	 */
	long countCandidateStatements() {
		long total = 0L;
		// end is the edge count of the run as resolved with the bound context.
		while (advanceGroup()) {
			total = Math.addExact(total, end);
			pos = end;
		}
		return total;
	}

	/**
	 * Returns whether at least one compatible statement exists without counting every row in every predicate group.
	 */
	boolean hasAnyStatement() {
		return countMatchingStatements(true) > 0L;
	}

	private LmdbNodePredicateInconsistencyException inconsistent(String detail) {
		// The listener is notified before the exception is returned; the caller is the one that
		// throws it.
		String message = "node-predicate projection " + detail;
		if (inconsistencyListener != null) {
			inconsistencyListener.onNodePredicateInconsistency(message);
		}
		return new LmdbNodePredicateInconsistencyException(message);
	}

	@Override
	public void close() {
		// Only the first call releases the lease taken in the constructor, so repeated closes do
		// nothing.
		if (!closed) {
			closed = true;
			view.releaseLease();
		}
	}
}
