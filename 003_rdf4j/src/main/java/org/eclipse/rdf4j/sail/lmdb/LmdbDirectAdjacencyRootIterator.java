/*
 * Streams quads from a root scan of a direct adjacency set for one predicate, optionally limited
 * to one context. The constructor takes a lease on the read view and opens a root-scan cursor
 * whose runs are keyed by one node and hold neighbor/context pairs; key, runOffset and runSize
 * track the position inside the current run. next() returns one quad in a reused array, while
 * fill() writes batches of four longs per row into a caller buffer. Cancellation is polled on each
 * run step, checkpointed every 1024 polls and around each call, and any failure closes the
 * iterator before rethrowing.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Direct root-scan iterator over a predicate/context direct adjacency set.
 */
final class LmdbDirectAdjacencyRootIterator implements RecordIterator {
	static final String INDEX_NAME = "direct-spoc";

	static final String INCOMING_INDEX_NAME = "direct-ospc";

	private static final int COPY_EDGES = 256;

	private LmdbAdjacencyReadView view;
	private volatile boolean closed;
	private NativeLmdbQuerySource.CursorCancellation cancellation;
	private volatile boolean cancellationRequested;
	private LmdbDirectNativeAdjacency adjacency;
	private final LmdbDirectNativeAdjacency.RootScanCursor cursor;
	private final long predicate;
	private final long boundContext;
	private final boolean bySubject;

	private long key;
	private long runOffset;
	private long runSize;
	private int cancellationTick;
	private final long[] quad = new long[4];
	private long[] neighbors;
	private long[] contexts;

	LmdbDirectAdjacencyRootIterator(LmdbAdjacencyReadView view, LmdbDirectNativeAdjacency adjacency, long predicate,
			long boundContext, boolean bySubject, NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Bound to the constructing thread here and rebound in enterCancellation at the start of
		// each public call.
		this.cancellation = cancellation == null ? null : cancellation.forWorker();
		LmdbDirectNativeAdjacency.RootScanCursor resolvedCursor = null;
		boolean leaseHeld = false;
		try {
			view.retainLease();
			leaseHeld = true;
			checkpointCancellation();
			resolvedCursor = adjacency.rootScanCursor(boundContext, this::pollCancellation);
		} catch (RuntimeException | Error failure) {
			// Releases whatever was acquired before the failure: the cursor if it was opened, the
			// adjacency, and the lease only once it is held; then the original failure is thrown.
			Throwable retained = KernelRuntime.closeResource(resolvedCursor, failure);
			retained = KernelRuntime.closeResource(adjacency, retained);
			if (leaseHeld) {
				retained = KernelRuntime.closeResource(view::releaseLease, retained);
			}
			KernelRuntime.rethrowCloseFailureIfNotPrimary(retained, failure);
			throw failure;
		}
		this.view = view;
		this.adjacency = adjacency;
		this.cursor = resolvedCursor;
		this.predicate = predicate;
		this.boundContext = boundContext;
		this.bySubject = bySubject;
	}

	@Override
	public String getIndexName() {
		return bySubject ? INDEX_NAME : INCOMING_INDEX_NAME;
	}

	/**
	 * Returns true only when runOffset points at a context candidate inside a run. An exhausted
	 * run moves the cursor to the next key and resets the offsets; a candidate search that runs
	 * past the run end repeats the loop. Returns false once the cursor has no more runs.
	 */
	private boolean advanceRun() {
		do {
			pollCancellation();
			while (runOffset >= runSize) {
				if (!cursor.advance()) {
					return false;
				}
				key = cursor.key();
				runOffset = 0L;
				runSize = cursor.size();
			}
			runOffset = cursor.nextContextCandidate(runOffset);
		} while (runOffset >= runSize);
		return true;
	}


	@Override
	public boolean requestCancellation() {
		if (closed) {
			return false;
		}
		cancellationRequested = true;
		return true;
	}

	private void enterCancellation() {
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
		}
		checkpointCancellation();
	}

	private void checkpointCancellation() {
		if (cancellationRequested) {
			NativeLmdbQuerySource.checkpointRecordCancellation(cancellation);
		}
		if (cancellation != null) {
			cancellation.checkpoint();
		}
	}

	private void pollCancellation() {
		if (cancellation != null) {
			cancellation.poll();
		}
		// The mask makes every 1024th poll perform a full checkpoint.
		if ((++cancellationTick & 1023) == 0) {
			checkpointCancellation();
		}
	}

	@Override
	public long[] next() {
		if (closed) {
			return null;
		}
		try {
			enterCancellation();
			while (advanceRun()) {
				long context = cursor.contextAt(runOffset);
				// A negative boundContext means no context filter.
				if (boundContext >= 0L && context != boundContext) {
					runOffset++;
					continue;
				}
				// When scanning by subject the key fills the subject slot and the neighbor the
				// object slot; otherwise they swap. The same array is returned each time, so
				// callers must copy it before calling next() again.
				quad[bySubject ? 0 : 2] = key;
				quad[1] = predicate;
				quad[bySubject ? 2 : 0] = cursor.neighborAt(runOffset);
				quad[3] = context;
				runOffset++;
				checkpointCancellation();
				return quad;
			}
			checkpointCancellation();
			return null;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	@Override
	public int fill(long[] buffer, int maxRows) {
		if (closed) {
			return 0;
		}
		try {
			enterCancellation();
			int keyIdx = bySubject ? 0 : 2;
			int neighborIdx = bySubject ? 2 : 0;
			int rows = 0;
			while (rows < maxRows && advanceRun()) {
				// The batch is capped by COPY_EDGES, the remaining rows and the candidate end; for
				// example maxRows 10, rows 4, runOffset 20 and candidate end 100 give min(256, 6,
				// 80) = 6. Pairs rejected by the context filter use no rows, so a batch can return
				// fewer rows than maxRows.
				int copied = (int) Math.min(Math.min(COPY_EDGES, maxRows - rows),
						cursor.contextCandidateEnd() - runOffset);
				ensureScratch(copied);
				int pairCount = cursor.copyPairs(runOffset, copied, neighbors, contexts);
				if (pairCount != copied) {
					throw new IllegalStateException("adjacency run ended during root-scan decode");
				}
				for (int i = 0; i < copied; i++) {
					if (boundContext < 0L || contexts[i] == boundContext) {
						int base = rows * 4;
						buffer[base + keyIdx] = key;
						buffer[base + 1] = predicate;
						buffer[base + neighborIdx] = neighbors[i];
						buffer[base + 3] = contexts[i];
						rows++;
					}
				}
				runOffset += copied;
				checkpointCancellation();
			}
			checkpointCancellation();
			return rows;
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
	}

	private void ensureScratch(int length) {
		// The scratch arrays only grow and always keep the same length.
		if (neighbors == null || neighbors.length < length) {
			neighbors = new long[length];
			contexts = new long[length];
		}
	}

	@Override
	public boolean seekForward(long subj, long pred, long obj, long context) {
		if (closed) {
			return false;
		}
		try {
			enterCancellation();
		} catch (RuntimeException | Error failure) {
			KernelRuntime.closeCursor(this, failure);
			throw failure;
		}
		// The cursor is never repositioned; the result is always false after the cancellation
		// check.
		return false;
	}

	@Override
	public void close() {
		closed = true;
		// Clearing adjacency and view makes a second close skip releasing them again.
		LmdbDirectNativeAdjacency ownedAdjacency = adjacency;
		adjacency = null;
		Throwable failure = null;
		if (ownedAdjacency != null) {
			failure = KernelRuntime.closeResource(cursor, failure);
			failure = KernelRuntime.closeResource(ownedAdjacency, failure);
		}
		LmdbAdjacencyReadView owned = view;
		view = null;
		if (owned != null) {
			failure = KernelRuntime.closeResource(owned::releaseLease, failure);
		}
		KernelRuntime.rethrowCloseFailure(failure);
	}
}
