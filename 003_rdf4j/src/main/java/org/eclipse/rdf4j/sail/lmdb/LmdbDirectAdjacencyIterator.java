package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Iterator that walks a single direction of one adjacency run directly: it emits the neighbors of one
 * bound entity under one predicate as subject/predicate/object/context rows.
 *
 * <h2>Context filtering</h2>
 * When {@code boundContext} is non-negative only edges stored against that context are emitted. When it
 * is negative every edge is emitted together with its own context.
 *
 * <h2>Lifecycle</h2>
 * {@link #init} (re-)positions over a resolved run handle and retains a lease on the read view.
 * {@link #close()} releases that lease.
 */
final class LmdbDirectAdjacencyIterator implements RecordIterator {

	/** Maximum number of edges decoded into the chunk buffers at once. */
	private static final int CHUNK_EDGES = 256;

	/** Emit rows in subject/predicate/object order. */
	static final int BY_SUBJECT = 0;
	/** Emit rows in object/predicate/subject order. */
	static final int BY_OBJECT = 1;

	private LmdbAdjacencyReadView view;
	private final RecordCursorCancellation request = new RecordCursorCancellation();
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private int cancellationTick;
	private LmdbAdjacencyArenaCatalog arenaCatalog;
	private ContextCatalog contextCatalog;

	private long runHandle;
	private long pos;
	private long end;
	/** The bound subject (forward) or object (reverse). */
	private long key;
	private long pred;
	private long boundContext;
	private int direction;
	private String indexName = "";

	private final long[] quad = new long[4];
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor(this::pollCancellation);
	private long[] neighborChunk;
	private long[] contextChunk;
	private long chunkStart;
	private int chunkLength;

	/**
	 * (Re-)initialises the iterator over one resolved run. A lease on the view is retained until
	 * {@link #close()}; if initialisation fails the lease is released again.
	 */
	void init(final LmdbAdjacencyReadView view, final LmdbAdjacencyArenaCatalog arenaCatalog,
			final ContextCatalog contextCatalog,
			final long runHandle, final long key, final long pred, final long boundContext,
			final int direction, final String indexName) {
		init(view, arenaCatalog, contextCatalog, runHandle, key, pred, boundContext, direction,
				indexName, null);
	}

	/**
	 * (Re-)initialises the iterator over one resolved run and observes cursor-local cancellation. A
	 * lease on the view is retained until {@link #close()}; if initialisation fails the lease is
	 * released again.
	 */
	void init(final LmdbAdjacencyReadView view, final LmdbAdjacencyArenaCatalog arenaCatalog,
			final ContextCatalog contextCatalog,
			final long runHandle, final long key, final long pred, final long boundContext,
			final int direction, final String indexName,
			final NativeLmdbQuerySource.CursorCancellation cancellation) {
		init(view, arenaCatalog, contextCatalog, runHandle, key, pred, -1L, boundContext, direction,
				indexName, cancellation);
	}

	/**
	 * (Re-)initializes the iterator restricted to the edges whose neighbor equals {@code boundNeighbor}.
	 * With a non-negative context at most one edge remains.
	 */
	void initBoundNeighbor(final LmdbAdjacencyReadView view, final LmdbAdjacencyArenaCatalog arenaCatalog,
			final ContextCatalog contextCatalog,
			final long runHandle, final long key, final long pred, final long boundNeighbor,
			final long boundContext, final int direction, final String indexName) {
		initBoundNeighbor(view, arenaCatalog, contextCatalog, runHandle, key, pred, boundNeighbor,
				boundContext, direction, indexName, null);
	}

	/**
	 * (Re-)initializes the iterator restricted to the edges whose neighbor equals {@code boundNeighbor}
	 * and observes cursor-local cancellation. With a non-negative context at most one edge remains.
	 */
	void initBoundNeighbor(final LmdbAdjacencyReadView view, final LmdbAdjacencyArenaCatalog arenaCatalog,
			final ContextCatalog contextCatalog,
			final long runHandle, final long key, final long pred, final long boundNeighbor,
			final long boundContext, final int direction, final String indexName,
			final NativeLmdbQuerySource.CursorCancellation cancellation) {
		init(view, arenaCatalog, contextCatalog, runHandle, key, pred, boundNeighbor, boundContext,
				direction, indexName, cancellation);
	}

	private void init(final LmdbAdjacencyReadView view, final LmdbAdjacencyArenaCatalog arenaCatalog,
			final ContextCatalog contextCatalog,
			final long runHandle, final long key, final long pred, final long boundNeighbor,
			final long boundContext, final int direction, final String indexName,
			final NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Re-initialising requires close() first, because a lease still held here would be lost
		// when the view is overwritten.
		if (this.view != null) {
			throw new IllegalStateException("iterator still owns a read-view lease");
		}
		// The request stays closed until setup fully succeeds, so after a failed init next(),
		// fill() and seekForward() return nothing.
		request.close();
		// The lease is taken before anything can throw, so the catch below releases exactly this
		// one lease.
		if (view != null) {
			view.retainLease();
		}
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		this.cancellationTick = 0;
		try {
			pollCancellation();
			this.view = view;
			this.arenaCatalog = arenaCatalog;
			this.contextCatalog = contextCatalog;
			this.runHandle = runHandle;
			this.key = key;
			this.pred = pred;
			this.boundContext = boundContext;
			this.direction = direction;
			this.indexName = indexName;
			this.chunkStart = 0;
			this.chunkLength = 0;
			// A non-positive handle denotes an empty run: no edges are decoded.
			if (runHandle <= 0) {
				this.pos = 0;
				this.end = 0;
			} else {
				this.pos = 0;
				LmdbAdjacencyRunCodec.resolve(arenaCatalog, runHandle, runCursor, boundContext);
				this.end = runCursor.edgeCount();
				// A positive context the catalog has no ordinal for cannot match any edge, so the
				// run is treated as empty.
				if (boundContext > 0 && contextCatalog.ordinalForRaw(boundContext) < 0) {
					this.end = 0;
				}
				// The public init passes -1, and a non-positive neighbor means no neighbor
				// restriction.
				if (boundNeighbor > 0 && this.end > 0) {
					positionOnBoundNeighbor(boundNeighbor);
				}
			}
			checkpointCancellation();
			this.request.open();
		} catch (final RuntimeException | Error failure) {
			// The field is cleared so that a later close() does not release the lease a second
			// time.
			this.view = null;
			this.cancellation = null;
			if (view != null) {
				KernelRuntime.closeCursor(view::releaseLease, failure);
			}
			throw failure;
		}
	}

	private void positionOnBoundNeighbor(final long boundNeighbor) {
		final long start = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, 0, boundNeighbor,
				boundContext >= 0 ? boundContext : 0);
		// No edge carries the neighbor: an empty range at start ends iteration at once.
		if (start >= end || LmdbAdjacencyRunCodec.neighborAt(runCursor, start) != boundNeighbor) {
			pos = start;
			end = start;
			return;
		}
		if (boundContext >= 0) {
			if (LmdbAdjacencyRunCodec.contextAt(contextCatalog, runCursor, start) != boundContext) {
				pos = start;
				end = start;
				return;
			}
			pos = start;
			end = start + 1L;
			return;
		}
		// binary search for the first edge past the bound neighbor
		long low = start + 1L;
		long high = end;
		while (low < high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows.
			final long mid = (low + high) >>> 1;
			if (Long.compareUnsigned(LmdbAdjacencyRunCodec.neighborAt(runCursor, mid), boundNeighbor) <= 0) {
				low = mid + 1L;
			} else {
				high = mid;
			}
		}
		pos = start;
		end = low;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	private int chunkIndexOf(final long position) {
		if (position < chunkStart || position >= chunkStart + chunkLength) {
			// With a bound context, decoding stops at the current candidate stretch rather than
			// running to the end of the run.
			final long candidateEnd = boundContext < 0 ? end : Math.min(end, runCursor.contextCandidateEnd());
			// The cast is safe because the length is capped at CHUNK_EDGES. Example: end 1000,
			// position 900 gives 100.
			final int length = (int) Math.min(CHUNK_EDGES, candidateEnd - position);
			// Buffers only grow and are reused across re-initialisations.
			if (neighborChunk == null || neighborChunk.length < length) {
				neighborChunk = new long[length];
				contextChunk = new long[length];
			}
			final int copied = LmdbAdjacencyRunCodec.copy(contextCatalog, runCursor, position,
					length, neighborChunk, 0, contextChunk, 0);
			// Without this, an empty decode would leave the position outside the chunk and index
			// stale data.
			if (copied <= 0) {
				throw new IllegalStateException("run decode returned no edges at position " + position);
			}
			chunkStart = position;
			chunkLength = copied;
		}
		return (int) (position - chunkStart);
	}

	private boolean advanceCandidate() {
		// The run jumps to the next context candidate only once the decoded chunk is used up;
		// mismatches inside a chunk are skipped by the context check.
		if (pos < end && boundContext >= 0
				&& (pos < chunkStart || pos >= chunkStart + chunkLength)) {
			pos = LmdbAdjacencyRunCodec.nextContextCandidate(runCursor, pos);
		}
		return pos < end;
	}

	@Override
	public boolean requestCancellation() {
		return requestCancellation(request.generation());
	}

	@Override
	public long cancellationGeneration() {
		return request.generation();
	}

	@Override
	public boolean requestCancellation(final long generation) {
		return request.request(generation);
	}

	private void enterCancellation() {
		checkLocalCancellation();
		if (cancellation != null) {
			cancellation = cancellation.transferToWorker();
			cancellation.checkpointPublishedStops();
		}
	}

	private void checkLocalCancellation() {
		if (request.isCancelled()) {
			NativeLmdbQuerySource.checkpointRecordCancellation(cancellation);
		}
	}

	private void checkpointCancellation() {
		checkLocalCancellation();
		if (cancellation != null) {
			cancellation.checkpointPublishedStops();
		}
	}

	private void pollCancellation() {
		// The local request is checked every 64th poll, while the shared cancellation is polled on
		// every call.
		if ((++cancellationTick & 63) == 0) {
			checkLocalCancellation();
		}
		if (cancellation != null) {
			cancellation.poll();
		}
	}

	@Override
	public long[] next() {
		// Closed or never successfully initialised: no rows.
		if (request.isClosed()) {
			return null;
		}
		try {
			enterCancellation();
			while (advanceCandidate()) {
				pollCancellation();
				final int at = chunkIndexOf(pos);
				final long neighbor = neighborChunk[at];
				final long context = contextChunk[at];
				pos++;
				if (boundContext >= 0 && context != boundContext) {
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
				// The same array is returned each time and is overwritten by the next call.
				return quad;
			}
			request.sealExhaustion();
			checkpointCancellation();
			return null;
		} catch (final RuntimeException | Error failure) {
			// Any failure closes this cursor, releasing the lease, before the failure propagates.
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	@Override
	public int fill(final long[] buffer, final int maxRows) {
		if (request.isClosed() || maxRows <= 0) {
			return 0;
		}
		try {
			enterCancellation();
			int rows = 0;
			final boolean bySubject = direction == BY_SUBJECT;
			while (rows < maxRows && advanceCandidate()) {
				pollCancellation();
				final int at = chunkIndexOf(pos);
				final long neighbor = neighborChunk[at];
				final long context = contextChunk[at];
				pos++;
				if (boundContext >= 0 && context != boundContext) {
					continue;
				}
				// Each row takes four longs, so the buffer must hold at least maxRows * 4 entries.
				final int base = rows * 4;
				buffer[base + 0] = bySubject ? key : neighbor;
				buffer[base + 1] = pred;
				buffer[base + 2] = bySubject ? neighbor : key;
				buffer[base + 3] = context;
				rows++;
			}
			// A full buffer does not seal the request; if the run also ended, the next call
			// returns 0 and seals then.
			if (rows < maxRows) {
				request.sealExhaustion();
			}
			checkpointCancellation();
			return rows;
		} catch (final RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	/**
	 * Forward-only seek: advances the run position to the lower bound of the probe's
	 * direction-relevant key, which is the object for a {@link #BY_SUBJECT} iterator and the subject
	 * otherwise. Returns {@code false} when the iterator is closed or exhausted, or when that key is
	 * negative.
	 */
	@Override
	public boolean seekForward(final long subj, final long pred, final long obj, final long context) {
		if (request.isClosed()) {
			return false;
		}
		try {
			enterCancellation();
			if (pos >= end) {
				return false;
			}
			final long targetNeighbor = direction == BY_SUBJECT ? obj : subj;
			if (targetNeighbor < 0) {
				return false;
			}
			pollCancellation();
			// The search starts at the current position, so a seek never moves backward. A
			// negative context is searched as 0.
			this.pos = LmdbAdjacencyRunCodec.lowerBound(contextCatalog, runCursor, pos, targetNeighbor,
					Math.max(0, context));
			checkpointCancellation();
			// True is returned even when the bound lands at end; the next read then yields
			// nothing.
			return true;
		} catch (final RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	@Override
	public void close() {
		request.close();
		cancellation = null;
		// The field is cleared before release, so a repeated close() is a no-op.
		final LmdbAdjacencyReadView owned = view;
		if (owned != null) {
			view = null;
			owned.releaseLease();
		}
	}
}
