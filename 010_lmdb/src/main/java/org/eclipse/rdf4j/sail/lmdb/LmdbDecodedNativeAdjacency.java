/*
 * Answers native-query adjacency requests from a CSF index whose decoded neighbor lookup is
 * installed. A key is found as a positive decoded ordinal, which serves as its run handle, or -1
 * when it is absent. Sizes, neighbor reads and neighbor copies go to the shared lookup by that
 * handle. Context reads and lower-bound searches need the whole row, so they go through one reused
 * row cursor that is re-resolved only when the handle changes. Key enumeration and page cursors
 * come from the key domain. The inner bound-run cursor keeps its own decoded cursor but shares the
 * outer row cursor for contexts.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;
import org.eclipse.rdf4j.sail.lmdb.factor.HeapFactorSource;

/**
 * Adapts the immutable CSF directory and its already-installed decoded neighbor lookup into the common native-query
 * adjacency boundary. Run handles are one-based decoded lookup ordinals.
 */
@Experimental
public final class LmdbDecodedNativeAdjacency implements NativeLmdbQuerySource.NativeAdjacency {

	/** Empty neighbor array bound for non-positive or missing keys. */
	private static final long[] NO_NEIGHBORS = new long[0];

	private final ImmutablePagedQuadCsfIndex csf;
	private final ImmutablePagedQuadCsfIndex.SharedPartitionLookup lookup;
	private final ImmutablePagedQuadCsfIndex.KeyDomain keys;

	/** Lazily-allocated single-row cursor reused by the scalar direct-local-reference accessors. */
	private ImmutablePagedQuadCsfIndex.RowCursor rowCursor;

	/** Decoded run ordinal currently materialized by {@link #rowCursor}, or {@link Long#MIN_VALUE}. */
	private long rowCursorHandle = Long.MIN_VALUE;

	/** Logical-run cursor reused only by borrowed neighbor slices. */
	private ImmutablePagedQuadCsfIndex.SharedPartitionLookup.DecodedRunCursor borrowedSliceCursor;

	LmdbDecodedNativeAdjacency(ImmutablePagedQuadCsfIndex csf,
			ImmutablePagedQuadCsfIndex.SharedPartitionLookup lookup, ImmutablePagedQuadCsfIndex.KeyDomain keys) {
		this.csf = Objects.requireNonNull(csf, "csf");
		this.lookup = Objects.requireNonNull(lookup, "lookup");
		this.keys = Objects.requireNonNull(keys, "keys");
		// The neighbor reads below all go through the decoded lookup, so an index without a
		// decoded neighbor CSR is rejected at construction instead of failing on first use.
		if (!lookup.neighborsDecoded()) {
			throw new IllegalArgumentException(
					"decoded adjacency requires an installed decoded neighbor CSR");
		}
	}

	@Override
	public long find(long key) {
		// Non-positive keys are never looked up and are reported as missing.
		if (key <= 0L) {
			return -1L;
		}
		long token = lookup.findDecodedOrdinal(key);
		// The lookup signals a miss with a non-positive token, which is normalized to -1 so
		// callers can test for a handle greater than zero.
		return token > 0L ? token : -1L;
	}

	@Override
	public AdjacencyPageCursor openPageCursor() {
		return new LmdbDirectNativeAdjacency.DirectPageCursor(keys.pageCursor());
	}

	@Override
	public long pageCount() {
		return keys.pageCount();
	}

	@Override
	public AdjacencyPageCursor openPageCursor(long fromPage, long toPage) {
		return new LmdbDirectNativeAdjacency.DirectPageCursor(keys.pageCursor(fromPage, toPage));
	}

	@Override
	public boolean borrowNeighbors(long key, NeighborSlice target) {
		Objects.requireNonNull(target, "target");
		if (key <= 0L) {
			target.bind(NO_NEIGHBORS, 0, 0);
			return true;
		}
		// The slice cursor is created and attached once. If attaching fails, the field stays null,
		// so a later call tries again.
		ImmutablePagedQuadCsfIndex.SharedPartitionLookup.DecodedRunCursor cursor = borrowedSliceCursor;
		if (cursor == null) {
			cursor = new ImmutablePagedQuadCsfIndex.SharedPartitionLookup.DecodedRunCursor();
			if (!cursor.attach(lookup)) {
				target.clear();
				return false;
			}
			borrowedSliceCursor = cursor;
		}
		// A missing key is represented as an explicit empty slice.
		int size = cursor.bindSize(key);
		if (size < 0) {
			target.bind(NO_NEIGHBORS, 0, 0);
			return true;
		}
		// The target views the cursor's neighbor array at the bound offset instead of receiving a
		// copy.
		target.bind(cursor.neighborArray(), cursor.neighborOffset(), size);
		return true;
	}

	@Override
	public BorrowedFactorBatch.Source openFactorSource() {
		return new HeapFactorSource(lookup);
	}

	@Override
	public boolean supportsBorrowedNeighbors() {
		return true;
	}

	@Override
	public BoundRunCursor openBoundRunCursor() {
		return openDecodedBoundRunCursor();
	}

	/**
	 * Opens the singly-bound cursor while retaining the decoded implementation's specialized {@code int} neighbor
	 * lookup.
	 */
	public DecodedBoundRunCursor openDecodedBoundRunCursor() {
		return new DecodedBoundRunCursor(lookup);
	}

	@Override
	public int findBatch(long[] probeKeys, int keyOffset, int count, long[] runHandles, int runOffset) {
		Objects.requireNonNull(probeKeys, "probeKeys");
		Objects.requireNonNull(runHandles, "runHandles");
		// The bounds are checked as offset > length - count so that offset + count cannot overflow
		// an int; for example, keyOffset 5, count 3 and length 8 pass because 5 > 5 is false.
		if (keyOffset < 0 || count < 0 || keyOffset > probeKeys.length - count || runOffset < 0
				|| runOffset > runHandles.length - count) {
			throw new IllegalArgumentException("invalid decoded adjacency batch range");
		}
		int found = 0;
		for (int i = 0; i < count; i++) {
			long key = probeKeys[keyOffset + i];
			// A non-positive key gets token 0 without a lookup, so it becomes -1 just like a miss.
			long token = key <= 0L ? 0L : lookup.findDecodedOrdinal(key);
			long handle = token > 0L ? token : -1L;
			runHandles[runOffset + i] = handle;
			if (handle > 0L) {
				found++;
			}
		}
		// Only positive handles are counted, so the result is the number of hits, not the number
		// of probes.
		return found;
	}

	@Override
	public long size(long runHandle) {
		return lookup.decodedEdgeCount(runHandle);
	}

	@Override
	public long neighborAt(long runHandle, long runOffset) {
		return lookup.decodedNeighborAt(runHandle, runOffset);
	}

	@Override
	public int copyNeighbors(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		return lookup.copyDecodedNeighbors(runHandle, runOffset, length, target, targetOffset);
	}

	@Override
	public long contextAt(long runHandle, long runOffset) {
		// Contexts are not held in the decoded neighbor lookup, so they are read from the resolved
		// row.
		return row(runHandle).contextAt(runOffset);
	}

	@Override
	public int copyContexts(long runHandle, long runOffset, int length, long[] target, int targetOffset) {
		Objects.requireNonNull(target, "target");
		// The null neighbor target with offset 0 makes the row copy only contexts.
		return row(runHandle).copy(runOffset, length, null, 0, target, targetOffset);
	}

	@Override
	public long lowerBound(long runHandle, long fromOffset, long neighbor, long context) {
		// A negative context is clamped to 0 before the row search.
		return row(runHandle).lowerBound(fromOffset, neighbor, Math.max(0L, context));
	}

	/** Logical decoded row pairs are addressed as neighbor primary, context secondary. */
	@Override
	public boolean runsNeighborOrdered() {
		return true;
	}

	@Override
	public void close() {
		// All storage is owned by the immutable CSF index, which has its own lifecycle.
	}

	@Override
	public boolean supportsKeyEnumeration() {
		return true;
	}

	/** Every enumerated key has at least one edge. */
	@Override
	public boolean keysImplyNonEmptyRuns() {
		return true;
	}

	@Override
	public long keyCount() {
		return keys.keyCount();
	}

	@Override
	public long keyAt(long keyOrdinal) {
		return keys.keyAt(keyOrdinal);
	}

	@Override
	public long lowerBoundKeyOrdinal(long key) {
		return keys.lowerBoundOrdinal(key);
	}

	@Override
	public KeyRunCursor openKeyRunCursor() {
		return openKeyRunCursor(0L, keys.keyCount());
	}

	@Override
	public KeyRunCursor openKeyRunCursor(long fromOrdinal, long toOrdinal) {
		long count = keys.keyCount();
		if (fromOrdinal < 0L || toOrdinal < fromOrdinal || toOrdinal > count) {
			throw new IllegalArgumentException("invalid decoded key-run window: [" + fromOrdinal + ", " +
					toOrdinal + ") of " + count);
		}
		return new DecodedKeyRunCursor(keys.cursor(fromOrdinal, toOrdinal), fromOrdinal);
	}

	/** Re-materializes only when whole-row access targets a different decoded run from the previous access. */
	private ImmutablePagedQuadCsfIndex.RowCursor row(long runHandle) {
		// Valid handles run from 1 to keyCount; 0, negatives and larger values throw.
		if (runHandle <= 0L || runHandle > keys.keyCount()) {
			throw new IllegalArgumentException("decoded run handle out of range: " + runHandle);
		}
		ImmutablePagedQuadCsfIndex.RowCursor cursor = rowCursor;
		if (cursor == null) {
			cursor = new ImmutablePagedQuadCsfIndex.RowCursor();
			rowCursor = cursor;
		}
		// The row is resolved only when the handle differs from the cached one. The initial
		// Long.MIN_VALUE never equals a valid handle, so the first call always resolves.
		if (rowCursorHandle != runHandle) {
			csf.resolve(lookup.decodedLocalReference(runHandle), cursor);
			rowCursorHandle = runHandle;
		}
		return cursor;
	}

	/**
	 * Singly-bound cursor specialized for the decoded representation, reading neighbors straight from the decoded run.
	 */
	@Experimental
	public final class DecodedBoundRunCursor implements BoundRunCursor {

		private final ImmutablePagedQuadCsfIndex.SharedPartitionLookup.DecodedRunCursor decoded = new ImmutablePagedQuadCsfIndex.SharedPartitionLookup.DecodedRunCursor();
		/**
		 * The token is the one-based handle of the bound run, or 0 while nothing is bound.
		 */
		private long token;

		private DecodedBoundRunCursor(ImmutablePagedQuadCsfIndex.SharedPartitionLookup lookup) {
			if (!decoded.attach(lookup)) {
				throw new IllegalStateException("decoded cursor selected without a decoded partition");
			}
		}

		@Override
		public long bind(long key) {
			return bindSize(key);
		}

		/** Binds by row key and returns its run size, or -1. */
		public int bindSize(long key) {
			if (key <= 0L) {
				token = 0L;
				return -1;
			}
			int size = decoded.bindSize(key);
			if (size < 0) {
				token = 0L;
				return -1;
			}
			// The decoded cursor's ordinal is zero-based, and adding 1 matches the outer handle
			// convention, so ordinal 0 becomes token 1.
			token = decoded.ordinal() + 1L;
			return size;
		}

		@Override
		public boolean borrow(BorrowedFactorBatch target, int lane) {
			// Borrowing fails when the last bind missed or was never made.
			if (token <= 0L) {
				return false;
			}
			target.bindHeap(lane, decoded.neighborArray(), decoded.neighborOffset(),
					Math.toIntExact(lookup.decodedEdgeCount(token)));
			return true;
		}

		@Override
		public long neighborAt(long runOffset) {
			return decoded.neighborAt(runOffset);
		}

		/** Specialization of {@link #neighborAt}; {@code runOffset} must fit a signed int. */
		public long neighborAtInt(int runOffset) {
			return decoded.neighborAtInt(runOffset);
		}

		@Override
		public long contextAt(long runOffset) {
			// Contexts use the outer adjacency's row cursor, so they share its cached row; with
			// token 0, the row lookup throws.
			return row(token).contextAt(runOffset);
		}

		@Override
		public int copyNeighbors(long runOffset, int length, long[] target, int targetOffset) {
			return decoded.copyNeighbors(runOffset, length, target, targetOffset);
		}

		@Override
		public int copyContexts(long runOffset, int length, long[] target, int targetOffset) {
			return row(token).copy(runOffset, length, null, 0, target, targetOffset);
		}

		@Override
		public long lowerBound(long fromOffset, long neighbor, long context) {
			// Decoded rows are already neighbor-ordered; the requested context is deliberately ignored.
			return decoded.lowerBound(fromOffset, neighbor);
		}
	}

	/**
	 * Key-run cursor over a window of the key domain. Run handles are one-based ordinals within the key domain.
	 */
	private static final class DecodedKeyRunCursor implements KeyRunCursor {

		private final ImmutablePagedQuadCsfIndex.KeyCursor cursor;
		/**
		 * Counts the ordinals consumed so far, starting at the window's first ordinal.
		 */
		private long nextOrdinal;
		private long token;

		private DecodedKeyRunCursor(ImmutablePagedQuadCsfIndex.KeyCursor cursor, long fromOrdinal) {
			this.cursor = cursor;
			this.nextOrdinal = fromOrdinal;
		}

		@Override
		public boolean advance() {
			if (!cursor.advance()) {
				return false;
			}
			// Pre-incrementing makes the handle one-based: starting from ordinal 0, the first
			// advance yields handle 1.
			token = ++nextOrdinal;
			return true;
		}

		@Override
		public long nextKey() {
			return advance() ? cursor.key() : -1L;
		}

		@Override
		public int fillKeys(long[] target, int targetOffset, int maximum) {
			int copied = cursor.fillKeys(target, targetOffset, maximum);
			if (copied > 0) {
				// After a bulk fill, the handle points at the last filled key; for example,
				// filling 4 keys from ordinal 10 leaves nextOrdinal and the handle at 14.
				nextOrdinal += copied;
				token = nextOrdinal;
			}
			return copied;
		}

		@Override
		public long key() {
			return cursor.key();
		}

		@Override
		public long runHandle() {
			return token;
		}

		@Override
		public long runSize() {
			return cursor.edgeCount();
		}

		@Override
		public long distinctNeighborCount() {
			return cursor.distinctNeighborCount();
		}

		@Override
		public long neighborAt(long runOffset) {
			return cursor.neighborAt(runOffset);
		}

		@Override
		public long contextAt(long runOffset) {
			return cursor.contextAt(runOffset);
		}

		@Override
		public int copyNeighbors(long runOffset, int length, long[] target, int targetOffset) {
			Objects.requireNonNull(target, "target");
			// The same overflow-safe range check is done here because copyPairs receives the
			// target directly.
			if (targetOffset < 0 || length < 0 || targetOffset > target.length - length) {
				throw new IllegalArgumentException("invalid decoded key-run neighbor target range");
			}
			// copyPairs takes the neighbor target first and the context target second; passing
			// null for one makes it copy only the other.
			return cursor.copyPairs(runOffset, length, target, targetOffset, null, 0);
		}

		@Override
		public int copyContexts(long runOffset, int length, long[] target, int targetOffset) {
			Objects.requireNonNull(target, "target");
			if (targetOffset < 0 || length < 0 || targetOffset > target.length - length) {
				throw new IllegalArgumentException("invalid decoded key-run context target range");
			}
			return cursor.copyPairs(runOffset, length, null, 0, target, targetOffset);
		}
	}
}
