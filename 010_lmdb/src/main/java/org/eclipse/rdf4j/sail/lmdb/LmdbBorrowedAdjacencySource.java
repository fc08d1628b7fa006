package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

/**
 * Factor source over the run arenas of one direct-adjacency snapshot: a run handle packs the arena source and the
 * local run, as {@link LmdbDirectNativeAdjacency} hands them out. Batches borrowed from the snapshot read their runs
 * through this source while it is open.
 */
final class LmdbBorrowedAdjacencySource implements BorrowedFactorBatch.Source {

	final LmdbAdjacencyReadView view;
	private final LmdbAdjacencyArenaCatalog[] sources;
	private final ContextCatalog contexts;
	private final LmdbAdjacencyRunCodec.RunCursor runCursor = new LmdbAdjacencyRunCodec.RunCursor();
	private long resolved = Long.MIN_VALUE;
	private long[] scratch = new long[0];
	private boolean closed;

	LmdbBorrowedAdjacencySource(LmdbAdjacencyReadView view, LmdbAdjacencyArenaCatalog[] sources,
			ContextCatalog contexts) {
		this.view = view;
		this.sources = sources;
		this.contexts = contexts;
	}

	void checkOpen() {
		if (closed) {
			throw new IllegalStateException("borrowed adjacency source is closed");
		}
	}

	@Override
	public synchronized int copyFibers(long runHandle, long offset, int maximum, long[] values, long[] weights) {
		checkOpen();
		if (runHandle != resolved) {
			LmdbAdjacencyRunCodec.resolveContextMetadata(
					sources[LmdbDirectNativeAdjacency.sourceIndexOf(runHandle)],
					LmdbDirectNativeAdjacency.localOf(runHandle), runCursor);
			resolved = runHandle;
		}
		if (scratch.length < maximum) {
			scratch = new long[maximum];
		}
		return runCursor.copyBorrowedFibers(contexts, offset, maximum, values, weights, scratch);
	}

	@Override
	public synchronized void close() {
		closed = true;
	}
}
