/*
 * Presents every predicate of one adjacency plane through a single wildcard view. Callers read
 * predicateCount and predicateAt, call bind with an ordinal, and then use the key, run, page and
 * context methods. Those methods all forward to one LmdbDirectNativeAdjacency cursor, which is
 * created on the first bind and rebound in place on later ones. The cursor works over the arena
 * catalogs and context catalog taken from the read view's published state at construction. The
 * shared read view is never closed here, and adapters can be chained into a singly linked probe
 * list through attachToProbe and probeNext.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.concurrent.Executor;

import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbDirectWildcardAdjacency implements NativeLmdbQuerySource.WildcardAdjacency {
	private final LmdbAdjacencyReadView view; // shared; never closed here
	private final LmdbAdjacencyPlaneStatistics.PredicateDomain predicates;
	private final int plane;
	/**
	 * Arena catalogs in lookup order, base first and then each overlay generation; built once by
	 * sources and handed to the cursor on creation.
	 */
	private final LmdbAdjacencyArenaCatalog[] sources;
	private final ContextCatalog contexts;
	private final Executor adaptiveExecutor;
	private LmdbDirectNativeAdjacency cursor; // one allocation reused across predicate ordinals
	/**
	 * -1 means no predicate is bound; otherwise it holds the ordinal last passed to bind, which
	 * bind compares against to skip redundant rebinds.
	 */
	private int boundPredicateOrdinal = -1;
	/**
	 * Next adapter in the probe chain; probeOwned records that this adapter has already been
	 * linked, so it cannot join a second chain.
	 */
	private LmdbDirectWildcardAdjacency probeNext;
	private boolean probeOwned;
	private boolean closed;

	LmdbDirectWildcardAdjacency(LmdbAdjacencyReadView view, int plane,
			Executor adaptiveExecutor) {
		this.view = view;
		this.predicates = view.state().planeStatistics().predicateDomain();
		this.plane = plane;
		this.sources = sources(view.state());
		this.contexts = view.state().contextCatalog();
		this.adaptiveExecutor = adaptiveExecutor;
	}

	/**
	 * The result has length one plus the overlay generation count, so a state without an overlay
	 * set yields only the base catalog; two generations give base, generation 0, generation 1.
	 */
	static LmdbAdjacencyArenaCatalog[] sources(LmdbAdjacencyPublishedState state) {
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		int count = overlays == null ? 0 : overlays.generationCount();
		LmdbAdjacencyArenaCatalog[] result = new LmdbAdjacencyArenaCatalog[1 + count];
		result[0] = state.base().arenaCatalog();
		for (int i = 0; i < count; i++) {
			result[i + 1] = overlays.generation(i).catalog();
		}
		return result;
	}

	@Override
	public int predicateCount() {
		ensureOpen();
		return predicates.size();
	}

	@Override
	public long predicateAt(int predicateOrdinal) {
		ensureOpen();
		checkPredicateOrdinal(predicateOrdinal);
		return predicates.predicateAt(predicateOrdinal);
	}

	@Override
	public void bind(int predicateOrdinal) {
		ensureOpen();
		checkPredicateOrdinal(predicateOrdinal);
		if (boundPredicateOrdinal == predicateOrdinal) {
			return; // idempotent fast path: repeated binds are free
		}
		// The ordinal is resolved to a predicate id and then to the base layer's own predicate
		// ordinal, which the cursor needs as well; rebind reuses the one cursor when callers walk
		// ordinals 0 to predicateCount - 1.
		long predicate = predicates.predicateAt(predicateOrdinal);
		long basePredicateOrdinal = view.state().base().bindPredicate(predicate);
		if (cursor == null) {
			cursor = new LmdbDirectNativeAdjacency(view, predicate, basePredicateOrdinal, plane, sources, contexts,
					adaptiveExecutor);
		} else {
			cursor.rebind(predicate, basePredicateOrdinal);
		}
		boundPredicateOrdinal = predicateOrdinal;
	}

	@Override
	public int boundPredicateOrdinal() {
		ensureOpen();
		return boundPredicateOrdinal;
	}

	/**
	 * Every method from here to close goes through bound(), so each one throws
	 * IllegalStateException when the adapter is closed or no predicate is bound yet.
	 */
	@Override
	public long keyCount() {
		return bound().keyCount();
	}

	@Override
	public long maximumKey() {
		LmdbDirectNativeAdjacency bound = bound();
		long count = bound.keyCount();
		// The key at the last ordinal is taken as the largest; a bound predicate with no keys
		// returns 0 instead of calling keyAt(-1).
		return count == 0 ? 0 : bound.keyAt(count - 1);
	}

	@Override
	public long keyAt(long keyOrdinal) {
		return bound().keyAt(keyOrdinal);
	}

	@Override
	public int findBatch(long[] keys, int keyOffset, int count, long[] runHandles, int runOffset) {
		return bound().findBatch(keys, keyOffset, count, runHandles, runOffset);
	}

	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor() {
		return bound().openKeyRunCursor();
	}

	@Override
	public long quadCount() {
		return bound().quadCount();
	}

	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor openKeyRunCursor(
			long fromOrdinal, long toOrdinal) {
		return bound().openKeyRunCursor(fromOrdinal, toOrdinal);
	}

	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor() {
		return bound().openPageCursor();
	}

	@Override
	public long pageCount() {
		return bound().pageCount();
	}

	@Override
	public org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor openPageCursor(
			long fromPage, long toPage) {
		return bound().openPageCursor(fromPage, toPage);
	}

	@Override
	public long neighborInContextSpan(long runHandle, long offset) {
		return bound().neighborInContextSpan(runHandle, offset);
	}

	@Override
	public long contextInContextSpan(long runHandle, long offset) {
		return bound().contextInContextSpan(runHandle, offset);
	}

	@Override
	public void contextSpan(long runHandle, long fromOffset, NativeLmdbQuerySource.RunView.ContextSpan target) {
		bound().contextSpan(runHandle, fromOffset, target);
	}

	@Override
	public int copyContextSpan(long runHandle, long fromOffset, int length, long[] neighbors, int neighborOffset,
			long[] graphIds, int contextOffset) {
		return bound().copyContextSpan(runHandle, fromOffset, length, neighbors, neighborOffset, graphIds,
				contextOffset);
	}

	@Override
	public long size(long runHandle) {
		return bound().size(runHandle);
	}

	@Override
	public long neighborAt(long runHandle, long runOffset) {
		return bound().neighborAt(runHandle, runOffset);
	}

	@Override
	public long contextAt(long runHandle, long runOffset) {
		return bound().contextAt(runHandle, runOffset);
	}

	@Override
	public int copyNeighbors(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		return bound().copyNeighbors(runHandle, runOffset, length, target, targetOffset);
	}

	@Override
	public int copyContexts(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		return bound().copyContexts(runHandle, runOffset, length, target, targetOffset);
	}

	@Override
	public long lowerBound(long runHandle, long fromOffset, long neighbor, long context) {
		return bound().lowerBound(runHandle, fromOffset, neighbor, context);
	}

	@Override
	public boolean runsNeighborOrdered() {
		return bound().runsNeighborOrdered();
	}

	@Override
	public void close() {
		// Closing twice is a no-op; after the first call the methods guarded by ensureOpen throw.
		if (closed) {
			return;
		}
		closed = true;
		// Drop the binding and release the cursor; the shared read view is left open.
		boundPredicateOrdinal = -1;
		if (cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	/**
	 * Links this adapter in front of {@code head} unless it already belongs to a probe chain. Returns the
	 * resulting chain head.
	 */
	LmdbDirectWildcardAdjacency attachToProbe(LmdbDirectWildcardAdjacency head) {
		// A second attach leaves the chains unchanged: after b.attachToProbe(a) returns b with
		// probeNext a, a later b.attachToProbe(c) returns c and b stays linked to a. probeOwned is
		// never cleared, not even by close.
		if (probeOwned) {
			return head;
		}
		probeOwned = true;
		probeNext = head;
		return this;
	}

	LmdbDirectWildcardAdjacency probeNext() {
		return probeNext;
	}

	/**
	 * The closed check runs first, so a closed adapter reports being closed rather than having no
	 * binding.
	 */
	private LmdbDirectNativeAdjacency bound() {
		ensureOpen();
		if (cursor == null) {
			throw new IllegalStateException("wildcard adjacency has no bound predicate");
		}
		return cursor;
	}

	private void checkPredicateOrdinal(int predicateOrdinal) {
		// Valid ordinals run from 0 to predicates.size() - 1, so an empty predicate domain rejects
		// every ordinal.
		if (predicateOrdinal < 0 || predicateOrdinal >= predicates.size()) {
			throw new IllegalArgumentException(
					"predicate ordinal out of range: " + predicateOrdinal + " of " + predicates.size());
		}
	}

	private void ensureOpen() {
		if (closed) {
			throw new IllegalStateException("wildcard adjacency is closed");
		}
	}
}
