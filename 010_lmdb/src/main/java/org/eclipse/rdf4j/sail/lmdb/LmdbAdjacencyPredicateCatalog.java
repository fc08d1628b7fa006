package org.eclipse.rdf4j.sail.lmdb;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

/**
 * Ordered raw-predicate catalog for the unified adjacency store.
 *
 * <p>
 * The base segment stores raw predicate identifiers sorted by unsigned 64-bit value; its dense ordinal is the array
 * position. Each {@link #extendAppend(long[])} contributes one new segment of raw identifiers sorted by the same
 * unsigned order. Segment order is ordinal order, so existing ordinals are prefix-stable across appends.
 * </p>
 */
final class LmdbAdjacencyPredicateCatalog {
	/**
	 * Modeled object sizes used only by modeledJavaBytes().
	 */
	private static final long CATALOG_OBJECT_BYTES = 32;
	private static final long SEGMENT_OBJECT_BYTES = 32;

	/**
	 * Segments are in ordinal order, each is non-empty, and each starts where the previous one
	 * ended. The constructor enforces this.
	 */
	private final Segment[] segments;
	private final long size;

	private static final class Segment {
		final long firstOrdinal;
		final long[] sortedRawIds;

		Segment(long firstOrdinal, long[] sortedRawIds) {
			this.firstOrdinal = firstOrdinal;
			this.sortedRawIds = sortedRawIds;
		}

		/**
		 * Binary search within one segment that returns the global ordinal, or -1 when the id is
		 * absent.
		 */
		long ordinalForRaw(long rawPredicateId) {
			int low = 0;
			int high = sortedRawIds.length - 1;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int cmp = Long.compareUnsigned(sortedRawIds[mid], rawPredicateId);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return firstOrdinal + mid;
				}
			}
			return -1;
		}
	}

	private LmdbAdjacencyPredicateCatalog(Segment[] segments) {
		this.segments = segments;
		long nextOrdinal = 0;
		for (Segment segment : segments) {
			if (segment.firstOrdinal != nextOrdinal || segment.sortedRawIds.length == 0) {
				throw new IllegalArgumentException(
						"predicate segments are not contiguous at " + segment.firstOrdinal);
			}
			nextOrdinal = Math.addExact(nextOrdinal, segment.sortedRawIds.length);
		}
		this.size = nextOrdinal;
	}

	/**
	 * Builds the base catalog segment and writes it into the arena. An empty catalog allocates no arena reference.
	 */
	static LmdbAdjacencyPredicateCatalog base(LmdbAdjacencyArena baseArena, long[] sortedRawPredicateIds) {
		for (int i = 1; i < sortedRawPredicateIds.length; i++) {
			if (Long.compareUnsigned(sortedRawPredicateIds[i - 1], sortedRawPredicateIds[i]) >= 0) {
				throw new IllegalArgumentException(
						"raw predicate IDs must be strictly unsigned ascending");
			}
		}
		if (sortedRawPredicateIds.length > 0) {
			long byteLength = Math.multiplyExact((long) sortedRawPredicateIds.length, Long.BYTES);
			// Writes ids as 8-byte little-endian values, 8-aligned. This method does not keep the
			// arena ref.
			long ref = baseArena.allocateRef(byteLength, Long.BYTES);
			MemorySegment table = baseArena.slice(ref, byteLength);
			for (int i = 0; i < sortedRawPredicateIds.length; i++) {
				table.set(LmdbAdjacencyArena.U64_LE, (long) i * Long.BYTES, sortedRawPredicateIds[i]);
			}
		}
		Segment[] segments = sortedRawPredicateIds.length == 0 ? new Segment[0]
				: new Segment[] { new Segment(0, sortedRawPredicateIds.clone()) };
		return new LmdbAdjacencyPredicateCatalog(segments);
	}

	long size() {
		return size;
	}

	/**
	 * Searches segments in order, costing one binary search per segment. Returns -1 when the id is
	 * absent.
	 */
	long ordinalForRaw(long rawPredicateId) {
		for (Segment segment : segments) {
			long ordinal = segment.ordinalForRaw(rawPredicateId);
			if (ordinal >= 0) {
				return ordinal;
			}
		}
		return -1;
	}

	long rawForOrdinal(long ordinal) {
		if (ordinal < 0 || ordinal >= size) {
			throw new IllegalArgumentException("predicate ordinal out of range: " + ordinal);
		}
		for (Segment segment : segments) {
			long local = ordinal - segment.firstOrdinal;
			if (local >= 0 && local < segment.sortedRawIds.length) {
				return segment.sortedRawIds[(int) local];
			}
		}
		throw new IllegalStateException("no predicate segment contains ordinal " + ordinal);
	}

	/**
	 * Returns a detached ordinal-ordered copy. The array index is the predicate ordinal; the array as a whole is not
	 * necessarily sorted by unsigned raw predicate ID.
	 */
	long[] sortedRawIdsCopy() {
		long[] copy = new long[Math.toIntExact(size)];
		int offset = 0;
		for (Segment segment : segments) {
			System.arraycopy(segment.sortedRawIds, 0, copy, offset, segment.sortedRawIds.length);
			offset += segment.sortedRawIds.length;
		}
		return copy;
	}

	/**
	 * Returns a new catalog snapshot with one appended segment of raw predicates not yet in the catalog.
	 */
	LmdbAdjacencyPredicateCatalog extendAppend(long[] sortedNewRawPredicateIds) {
		if (sortedNewRawPredicateIds.length == 0) {
			return this;
		}
		validateStrictlyUnsignedAscending(sortedNewRawPredicateIds);
		// Checks new ids against earlier segments. Ids within the new segment are already unique
		// because the order is strictly ascending.
		for (long rawPredicateId : sortedNewRawPredicateIds) {
			if (ordinalForRaw(rawPredicateId) >= 0) {
				throw new IllegalArgumentException(
						"raw predicate already has an ordinal: " + rawPredicateId);
			}
		}
		// The result is discarded. The call throws if the new size would exceed int range, so
		// sortedRawIdsCopy() can always allocate its array.
		Math.toIntExact(Math.addExact(size, (long) sortedNewRawPredicateIds.length));
		Segment[] copy = new Segment[segments.length + 1];
		// Existing segments are copied too, so the new snapshot shares no arrays with this one.
		for (int i = 0; i < segments.length; i++) {
			copy[i] = new Segment(segments[i].firstOrdinal,
					Arrays.copyOf(segments[i].sortedRawIds, segments[i].sortedRawIds.length));
		}
		copy[segments.length] = new Segment(size,
				Arrays.copyOf(sortedNewRawPredicateIds, sortedNewRawPredicateIds.length));
		return new LmdbAdjacencyPredicateCatalog(copy);
	}

	long modeledJavaBytes() {
		long bytes = Math.addExact(CATALOG_OBJECT_BYTES, arrayBytes(segments.length, Long.BYTES));
		for (Segment segment : segments) {
			bytes = Math.addExact(bytes, SEGMENT_OBJECT_BYTES);
			bytes = Math.addExact(bytes, arrayBytes(segment.sortedRawIds.length, Long.BYTES));
		}
		return bytes;
	}

	private static void validateStrictlyUnsignedAscending(long[] sortedRawPredicateIds) {
		for (int i = 1; i < sortedRawPredicateIds.length; i++) {
			if (Long.compareUnsigned(sortedRawPredicateIds[i - 1], sortedRawPredicateIds[i]) >= 0) {
				throw new IllegalArgumentException(
						"raw predicate IDs must be strictly unsigned ascending");
			}
		}
	}

	/**
	 * A 16-byte array header plus the payload, rounded up to 8. Three longs give 16 + 24 = 40. One
	 * 4-byte element gives 20, rounded up to 24.
	 */
	private static long arrayBytes(long length, long width) {
		return (Math.addExact(16L, Math.multiplyExact(length, width)) + 7L) & ~7L;
	}
}
