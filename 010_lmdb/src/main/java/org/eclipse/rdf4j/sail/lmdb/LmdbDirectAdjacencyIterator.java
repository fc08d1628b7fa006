/*
 * Streams quad rows from one adjacency run, decoding its neighbor and context values in chunks of
 * at most 256 edges rather than all at once. Callers use init or initBoundNeighbor, which share a
 * private init that takes a read-view lease, resolves the run and sets a [pos, end) window; next
 * and fill then walk that window, skipping edges whose context differs from a bound context, and
 * close releases the lease. The key fills the subject or object slot depending on direction, and
 * the neighbor fills the other. An instance can be reused, but init refuses to run while a
 * previous lease is still held.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Direct adjacency cursor that decodes a run in chunks of edges.
 */
final class LmdbDirectAdjacencyIterator implements RecordIterator {

	static final int BY_SUBJECT = 0;

	static final int BY_OBJECT = 1;

	private static final int CHUNK_EDGES = 256;

	private LmdbAdjacencyReadView view;
	private LmdbAdjacencyArenaCatalog arenaCatalog;
	private ContextCatalog contextCatalog;
	private long runHandle;
	private long pos, end;
	private long key;
	private long pred;
	private long boundContext;
	private int direction;
	private String indexName = "";
	private final long[] quad = new long[4];
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor();
	private long[] neighborChunk;
	private long[] contextChunk;
	private long chunkStart;
	private int chunkLength;

	/**
	 * Reuse this instance for adjacency list {@code runHandle} on the given root. The iterator copies edges into the
	 * reusable buffers on demand instead of materializing the whole run up front.
	 */
	void init(LmdbAdjacencyReadView view, LmdbAdjacencyArenaCatalog arenaCatalog,
			ContextCatalog contextCatalog, long runHandle, long key, long pred,
			long boundContext, int direction, String indexName) {
		// Passing -1 as the bound neighbor means positionOnBoundNeighbor is never called and the
		// whole run stays in the window.
		init(view, arenaCatalog, contextCatalog, runHandle, key, pred, -1L, boundContext, direction, indexName);
	}

	void initBoundNeighbor(LmdbAdjacencyReadView view, LmdbAdjacencyArenaCatalog arenaCatalog,
			ContextCatalog contextCatalog, long runHandle, long key, long pred,
			long boundNeighbor, long boundContext, int direction, String indexName) {
		init(view, arenaCatalog, contextCatalog, runHandle, key, pred, boundNeighbor, boundContext, direction,
				indexName);
	}

	private void init(LmdbAdjacencyReadView view, LmdbAdjacencyArenaCatalog arenaCatalog,
			ContextCatalog contextCatalog, long runHandle, long key, long pred,
			long boundNeighbor, long boundContext, int direction, String indexName) {
		// A non-null view means close was not called after the previous init, so the earlier lease
		// would otherwise leak.
		if (this.view != null) {
			throw new IllegalStateException("iterator still owns a read-view lease");
		}
		if (view != null) {
			view.retainLease();
		}
		// If resolve or the catalog lookup throws, the finally block clears view and drops the
		// lease just taken, so a later init is still allowed.
		boolean initialized = false;
		try {
			this.view = view;
			this.arenaCatalog = arenaCatalog;
			this.contextCatalog = contextCatalog;
			this.runHandle = runHandle;
			this.key = key;
			this.pred = pred;
			this.boundContext = boundContext;
			this.direction = direction;
			this.indexName = indexName;
			this.chunkStart = 0L;
			this.chunkLength = 0;
			// A non-positive handle is treated as an empty run: with pos equal to end, next
			// returns null at once.
			if (runHandle <= 0L) {
				this.pos = 0L;
				this.end = 0L;
			} else {
				this.pos = 0L;
				LmdbAdjacencyRunCodec.resolve(arenaCatalog, runHandle, runCursor, boundContext);
				this.end = runCursor.edgeCount();
				// A bound context with no ordinal in the catalog cannot match any edge, so the
				// window is emptied.
				if (boundContext > 0L && contextCatalog.ordinalForRaw(boundContext) < 0L) {
					this.end = 0L;
				}
				if (boundNeighbor > 0L && end > 0L) {
					positionOnBoundNeighbor(boundNeighbor);
				}
			}
			initialized = true;
		} finally {
			if (!initialized) {
				this.view = null;
				if (view != null) {
					view.releaseLease();
				}
			}
		}
	}

	/**
	 * Narrows the window to edges carrying boundNeighbor, starting from the first edge at or after
	 * (boundNeighbor, context) that lowerBound finds; when nothing matches, pos and end both
	 * become start and the window is empty.
	 */
	private void positionOnBoundNeighbor(long boundNeighbor) {
		long start = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, 0L, boundNeighbor,
				boundContext >= 0L ? boundContext : 0L);
		if (start >= end || LmdbAdjacencyRunCodec.neighborAt(runCursor, start) != boundNeighbor) {
			this.pos = start;
			this.end = start;
			return;
		}
		// With a bound context the window is either exactly the edge at start or empty, depending
		// on that edge's context.
		if (boundContext >= 0L) {
			if (LmdbAdjacencyRunCodec.contextAt(contextCatalog, runCursor, start) != boundContext) {
				this.pos = start;
				this.end = start;
			} else {
				this.pos = start;
				this.end = start + 1L;
			}
			return;
		}
		// Binary search in unsigned order for the first position past boundNeighbor: for neighbors
		// 3,5,5,5,8 with bound 5 and start 1, low ends at 4, giving the window [1,4).
		long low = start + 1L;
		long high = end;
		while (low < high) {
			long mid = (low + high) >>> 1;
			if (Long.compareUnsigned(LmdbAdjacencyRunCodec.neighborAt(runCursor, mid), boundNeighbor) <= 0) {
				low = mid + 1L;
			} else {
				high = mid;
			}
		}
		this.pos = start;
		this.end = low;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	/**
	 * Returns the offset of position inside the cached chunk, refilling the chunk when position
	 * lies outside it; with a bound context the refill also stops at the codec's current candidate
	 * end, and the buffers only ever grow.
	 */
	private int chunkIndexOf(long position) {
		if (position < chunkStart || position >= chunkStart + chunkLength) {
			long candidateEnd = boundContext < 0L ? end : Math.min(end, runCursor.contextCandidateEnd());
			int length = (int) Math.min(CHUNK_EDGES, candidateEnd - position);
			if (neighborChunk == null || neighborChunk.length < length) {
				neighborChunk = new long[length];
				contextChunk = new long[length];
			}
			int copied = LmdbAdjacencyRunCodec.copy(contextCatalog, runCursor, position, length,
					neighborChunk, 0, contextChunk, 0);
			// A decode that copied nothing would leave the chunk unchanged and make callers loop
			// forever, so it is treated as corruption.
			if (copied <= 0) {
				throw new IllegalStateException("run decode returned no edges at position " + position);
			}
			chunkStart = position;
			chunkLength = copied;
		}
		return (int) (position - chunkStart);
	}

	private boolean advanceCandidate() {
		// Only when the context is bound and pos has left the cached chunk does it jump to the
		// codec's next context candidate; within a chunk the per-edge context check in next and
		// fill does the filtering.
		if (pos < end && boundContext >= 0L && (pos < chunkStart || pos >= chunkStart + chunkLength)) {
			pos = LmdbAdjacencyRunCodec.nextContextCandidate(runCursor, pos);
		}
		return pos < end;
	}

	@Override
	public long[] next() {
		while (advanceCandidate()) {
			int at = chunkIndexOf(pos);
			long neighbor = neighborChunk[at];
			long context = contextChunk[at];
			// pos advances before the context check, so a rejected edge is consumed rather than
			// revisited.
			pos++;
			if (boundContext >= 0L && context != boundContext) {
				continue;
			}
			if (direction == BY_SUBJECT) {
				quad[0] = key;
				quad[2] = neighbor;
			} else {
				quad[0] = neighbor;
				quad[2] = key;
			}
			quad[1] = pred;
			quad[3] = context;
			// The same quad array is returned on every call and overwritten by the next one.
			return quad;
		}
		return null;
	}

	@Override
	public int fill(long[] buffer, int maxRows) {
		int rows = 0;
		boolean bySubject = direction == BY_SUBJECT;
		while (rows < maxRows && advanceCandidate()) {
			int at = chunkIndexOf(pos);
			long neighbor = neighborChunk[at];
			long context = contextChunk[at];
			pos++;
			if (boundContext >= 0L && context != boundContext) {
				continue;
			}
			int base = rows * 4;
			buffer[base + 0] = bySubject ? key : neighbor;
			buffer[base + 1] = pred;
			buffer[base + 2] = bySubject ? neighbor : key;
			buffer[base + 3] = context;
			rows++;
		}
		return rows;
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		// Only the neighbor side of the target is used; pred is ignored, a negative context is
		// treated as 0, and lowerBound starts from pos so the cursor never moves backward.
		if (pos >= end) {
			return false;
		}
		long targetNeighbor = direction == BY_SUBJECT ? obj : subj;
		if (targetNeighbor < 0L) {
			return false;
		}
		pos = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, pos,
				targetNeighbor, Math.max(0L, context));
		return true;
	}

	@Override
	public void close() {
		// Clearing view before releasing makes close idempotent and lets init be called again.
		LmdbAdjacencyReadView owned = view;
		if (owned != null) {
			view = null;
			owned.releaseLease();
		}
	}
}
