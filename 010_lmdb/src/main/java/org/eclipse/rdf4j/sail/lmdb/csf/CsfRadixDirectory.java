/*
 * Builds and queries a radix directory that speeds up floor lookups (last fence at or below a row)
 * over 64-bit fence values sorted as unsigned numbers. Callers first compute a descriptor with
 * `descriptor`, whose packed offset must match the bounds slice. They then fill that slice with
 * one of the build methods and query it with the matching floor method, passing the same
 * descriptor. Each fence is placed in a bucket by shifting its distance from the first fence. The
 * bounds table records where each bucket starts, so a lookup searches only one bucket's fences.
 * Fences can come from a `long[]`, from shard `firstRow()` values, or from fixed-size native
 * entries; the native variant keeps the bounds as little-endian 16-bit values.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

final class CsfRadixDirectory {
	/**
	 * The bucket bit count is stored starting at this bit position; the low 6 bits hold the shift
	 * (0..63), which `SHAPE_MASK` extracts.
	 */
	private static final int SHIFT_BITS = 6;
	private static final int SHAPE_MASK = (1 << SHIFT_BITS) - 1;
	/**
	 * 2^30 is the largest power of two an int can hold, so rejecting larger counts keeps the
	 * bucket count from overflowing.
	 */
	private static final int MAX_BUCKETS = 1024 * 1024 * 1024;

	private CsfRadixDirectory() {
	}

	/**
	 * Returns the smallest power of two at or above `fenceCount`, e.g. 5 fences give
	 * highestOneBit(4) << 1 = 8 and 4 fences give 4. Fewer than two fences need no directory, so 0
	 * is returned.
	 */
	static int bucketCount(int fenceCount) {
		if (fenceCount < 0) {
			throw new IllegalArgumentException("negative radix fence count: " + fenceCount);
		}
		if (fenceCount < 2) {
			return 0;
		}
		if (fenceCount > MAX_BUCKETS) {
			throw new IllegalArgumentException("radix fence count is too large: " + fenceCount);
		}
		int nextPowerOfTwo = Integer.highestOneBit(fenceCount - 1) << 1;
		return nextPowerOfTwo;
	}

	/**
	 * A table for N buckets has N + 1 entries, because bucket b spans bounds[b] up to bounds[b +
	 * 1].
	 */
	static int boundsLength(int fenceCount) {
		int buckets = bucketCount(fenceCount);
		return buckets == 0 ? 0 : Math.addExact(buckets, 1);
	}

	/**
	 * Sums the table lengths of several directories packed into one array, throwing on int
	 * overflow.
	 */
	static int totalBoundsLength(int[] fenceCounts) {
		int total = 0;
		for (int fenceCount : fenceCounts) {
			total = Math.addExact(total, boundsLength(fenceCount));
		}
		return total;
	}

	/**
	 * Gives the byte size of a native bounds region, which stores each entry as a short.
	 */
	static long nativeShortBoundsBytes(int fenceCount) {
		return Math.multiplyExact((long) boundsLength(fenceCount), Short.BYTES);
	}

	/**
	 * Packs the bounds offset (upper 32 bits), the bucket bit count and the bucket shift (lowest bits) into one
	 * value.
	 */
	static long descriptor(int boundsOffset, int fenceCount, long firstFence, long lastFence) {
		if (boundsOffset < 0) {
			throw new IllegalArgumentException("negative radix bounds offset: " + boundsOffset);
		}
		int buckets = bucketCount(fenceCount);
		if (buckets == 0) {
			return 0L;
		}
		if (Long.compareUnsigned(firstFence, lastFence) > 0) {
			throw new IllegalArgumentException("radix fences are not unsigned sorted");
		}
		// The shift makes (lastFence - firstFence) >>> shift smaller than the bucket count. For
		// example, a span of 1000 has 10 bits; with 8 buckets (bits = 3) the shift is 7, and 1000
		// >>> 7 = 7.
		int bits = Integer.numberOfTrailingZeros(buckets);
		long span = lastFence - firstFence;
		int unsignedBitLength = span == 0L ? 0 : 64 - Long.numberOfLeadingZeros(span);
		int shift = Math.max(0, unsignedBitLength - bits);
		return ((long) boundsOffset << 32)
				| ((long) bits << SHIFT_BITS)
				| shift;
	}

	/**
	 * Fills bounds so that bounds[b] is the index of the first fence whose bucket is at least b,
	 * with trailing entries equal to count. For fences 10, 12, 30, 31 the shift is 3, the buckets
	 * are 0, 0, 2, 2 and the bounds become [0, 2, 2, 4, 4].
	 */
	static void buildBounds(long[] fences, int from, int count, int[] bounds, int boundsOffset, long descriptor) {
		if (from < 0 || count < 2 || from > fences.length - count) {
			throw new IllegalArgumentException("invalid radix fence slice");
		}
		int length = boundsLength(count);
		if (boundsOffset < 0 || boundsOffset > bounds.length - length || descriptorOffset(descriptor) != boundsOffset) {
			throw new IllegalArgumentException("invalid radix bounds slice");
		}
		long first = fences[from];
		long previous = first;
		int nextBoundary = 0;
		for (int i = 0; i < count; i++) {
			long fence = fences[from + i];
			if (i > 0 && Long.compareUnsigned(previous, fence) > 0) {
				throw new IllegalArgumentException("radix fences are not unsigned sorted at " + i);
			}
			int bucket = bucket(fence, first, descriptor);
			// Also writes any empty buckets skipped between the previous fence's bucket and this
			// one, so every entry is set exactly once.
			while (nextBoundary <= bucket) {
				bounds[boundsOffset + nextBoundary++] = i;
			}
			previous = fence;
		}
		// Buckets after the last fence's bucket are empty and point past the end.
		int buckets = bucketCount(count);
		while (nextBoundary <= buckets) {
			bounds[boundsOffset + nextBoundary++] = count;
		}
	}

	/**
	 * Works the same way as `buildBounds`, but takes each fence from a shard's `firstRow()`.
	 */
	static void buildShardBounds(CsfShard[] shards, int from, int count, int[] bounds, int boundsOffset,
			long descriptor) {
		int length = boundsLength(count);
		if (from < 0 || count < 2 || from > shards.length - count || boundsOffset < 0
				|| boundsOffset > bounds.length - length || descriptorOffset(descriptor) != boundsOffset) {
			throw new IllegalArgumentException("invalid shard radix slice");
		}
		long first = shards[from].firstRow();
		long previous = first;
		int nextBoundary = 0;
		for (int i = 0; i < count; i++) {
			long fence = shards[from + i].firstRow();
			if (i > 0 && Long.compareUnsigned(previous, fence) > 0) {
				throw new IllegalArgumentException("shard radix fences are not unsigned sorted at " + i);
			}
			int bucket = bucket(fence, first, descriptor);
			while (nextBoundary <= bucket) {
				bounds[boundsOffset + nextBoundary++] = i;
			}
			previous = fence;
		}
		int buckets = bucketCount(count);
		while (nextBoundary <= buckets) {
			bounds[boundsOffset + nextBoundary++] = count;
		}
	}

	/**
	 * Reads fences from native entries spaced `entryBytes` apart and writes 16-bit bounds. With
	 * fewer than two entries it writes nothing, matching a bounds length of 0.
	 */
	static void buildNativeBounds(long entries, int count, int entryBytes, int firstRowAt, long boundsAddress,
			long descriptor) {
		if (count < 2) {
			return;
		}
		long first = nativeFence(entries, 0, entryBytes, firstRowAt);
		long previous = first;
		int nextBoundary = 0;
		for (int i = 0; i < count; i++) {
			long fence = nativeFence(entries, i, entryBytes, firstRowAt);
			if (i > 0 && Long.compareUnsigned(previous, fence) > 0) {
				throw new IllegalStateException("page radix fences are not unsigned sorted at " + i);
			}
			int bucket = bucket(fence, first, descriptor);
			while (nextBoundary <= bucket) {
				UnsafeAccess.putShortLE(boundsAddress + nextBoundary++ * (long) Short.BYTES, (short) i);
			}
			previous = fence;
		}
		int buckets = bucketCount(count);
		while (nextBoundary <= buckets) {
			UnsafeAccess.putShortLE(boundsAddress + nextBoundary++ * (long) Short.BYTES, (short) count);
		}
	}

	/**
	 * Returns the absolute index of the last fence at or below `row` (unsigned), or -1 when `row`
	 * is below the first fence. Rows above the last fence return the last index without consulting
	 * the bounds.
	 */
	static int floor(long[] fences, int from, int count, long row, int[] bounds, long descriptor) {
		if (count == 0) {
			return -1;
		}
		long first = fences[from];
		int firstComparison = Long.compareUnsigned(row, first);
		if (firstComparison <= 0) {
			return firstComparison == 0 ? from : -1;
		}
		if (count == 1) {
			return from;
		}
		long last = fences[from + count - 1];
		if (Long.compareUnsigned(row, last) > 0) {
			return from + count - 1;
		}
		// Since `row` lies between the first and last fence, its bucket is in range. Fences in
		// earlier buckets are below `row` and those in later buckets are above it, so the floor is
		// in [low - 1, high - 1]. For the fences 10, 12, 30, 31, row 25 lands in the empty bucket
		// 1 and resolves to index 1.
		int bucket = bucket(row, first, descriptor);
		int boundsOffset = descriptorOffset(descriptor);
		int low = bounds[boundsOffset + bucket];
		int high = bounds[boundsOffset + bucket + 1];
		return from + floorArrayCandidates(fences, from, row, low, high);
	}

	/**
	 * Same lookup over shard `firstRow()` values; a row below the first shard yields `from - 1`.
	 */
	static int floorShards(CsfShard[] shards, int from, int count, long row, int[] bounds, long descriptor) {
		long first = shards[from].firstRow();
		int firstComparison = Long.compareUnsigned(row, first);
		if (firstComparison <= 0) {
			return firstComparison == 0 ? from : from - 1;
		}
		if (count == 1) {
			return from;
		}
		long last = shards[from + count - 1].firstRow();
		if (Long.compareUnsigned(row, last) > 0) {
			return from + count - 1;
		}
		int bucket = bucket(row, first, descriptor);
		int boundsOffset = descriptorOffset(descriptor);
		int low = bounds[boundsOffset + bucket];
		int high = bounds[boundsOffset + bucket + 1];
		return from + floorShardCandidates(shards, from, row, low, high);
	}

	/**
	 * Returns an index relative to `entries`, or -1 when `row` is below the first entry's fence.
	 */
	static int floorNative(long entries, int count, int entryBytes, int firstRowAt, long boundsAddress, long descriptor,
			long row) {
		long first = nativeFence(entries, 0, entryBytes, firstRowAt);
		int firstComparison = Long.compareUnsigned(row, first);
		if (firstComparison <= 0) {
			return firstComparison == 0 ? 0 : -1;
		}
		if (count == 1) {
			return 0;
		}
		long last = nativeFence(entries, count - 1, entryBytes, firstRowAt);
		if (Long.compareUnsigned(row, last) > 0) {
			return count - 1;
		}
		int bucket = bucket(row, first, descriptor);
		// Bounds are read back as unsigned shorts, so stored indexes are taken as 0..65535.
		int low = UnsafeAccess.getUnsignedShortLE(boundsAddress + (long) bucket * Short.BYTES);
		int high = UnsafeAccess.getUnsignedShortLE(boundsAddress + (long) (bucket + 1) * Short.BYTES);
		return floorNativeCandidates(entries, entryBytes, firstRowAt, row, low, high);
	}

	/**
	 * Checks the first two candidates directly, because small buckets are common. Only larger
	 * buckets fall back to a binary search. An empty bucket yields low - 1, the last fence of an
	 * earlier bucket.
	 */
	private static int floorArrayCandidates(long[] fences, int from, long row, int low, int high) {
		int size = high - low;
		if (size <= 0) {
			return low - 1;
		}
		long first = fences[from + low];
		int firstComparison = Long.compareUnsigned(first, row);
		if (size == 1 || firstComparison >= 0) {
			return firstComparison <= 0 ? low : low - 1;
		}

		long second = fences[from + low + 1];
		int secondComparison = Long.compareUnsigned(second, row);
		if (size == 2) {
			return secondComparison <= 0 ? low + 1 : low;
		}
		if (secondComparison >= 0) {
			return secondComparison == 0 ? low + 1 : low;
		}
		// The lower bound is the first candidate not below `row`. An exact match is the floor;
		// otherwise the one just before it is.
		int insertion = lowerBoundArray(fences, from, row, low + 2, high);
		return insertion < high && fences[from + insertion] == row ? insertion : insertion - 1;
	}

	private static int floorShardCandidates(CsfShard[] shards, int from, long row, int low, int high) {
		int size = high - low;
		if (size <= 0) {
			return low - 1;
		}
		long first = shards[from + low].firstRow();
		int firstComparison = Long.compareUnsigned(first, row);
		if (size == 1 || firstComparison >= 0) {
			return firstComparison <= 0 ? low : low - 1;
		}

		long second = shards[from + low + 1].firstRow();
		int secondComparison = Long.compareUnsigned(second, row);
		if (size == 2) {
			return secondComparison <= 0 ? low + 1 : low;
		}
		if (secondComparison >= 0) {
			return secondComparison == 0 ? low + 1 : low;
		}
		int insertion = lowerBoundShards(shards, from, row, low + 2, high);
		return insertion < high && shards[from + insertion].firstRow() == row ? insertion : insertion - 1;
	}

	private static int floorNativeCandidates(long entries, int entryBytes, int firstRowAt, long row, int low, int high) {
		int size = high - low;
		if (size <= 0) {
			return low - 1;
		}
		long first = nativeFence(entries, low, entryBytes, firstRowAt);
		int firstComparison = Long.compareUnsigned(first, row);
		if (size == 1 || firstComparison >= 0) {
			return firstComparison <= 0 ? low : low - 1;
		}

		long second = nativeFence(entries, low + 1, entryBytes, firstRowAt);
		int secondComparison = Long.compareUnsigned(second, row);
		if (size == 2) {
			return secondComparison <= 0 ? low + 1 : low;
		}
		if (secondComparison >= 0) {
			return secondComparison == 0 ? low + 1 : low;
		}
		int insertion = lowerBoundNative(entries, entryBytes, firstRowAt, row, low + 2, high);
		return insertion < high && nativeFence(entries, insertion, entryBytes, firstRowAt) == row ? insertion
				: insertion - 1;
	}

	private static int lowerBoundArray(long[] fences, int from, long row, int low, int high) {
		while (low < high) {
			// The unsigned shift halves the sum without overflow even for large indexes.
			int mid = (low + high) >>> 1;
			if (Long.compareUnsigned(fences[from + mid], row) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private static int lowerBoundShards(CsfShard[] shards, int from, long row, int low, int high) {
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (Long.compareUnsigned(shards[from + mid].firstRow(), row) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	private static int lowerBoundNative(long entries, int entryBytes, int firstRowAt, long row, int low, int high) {
		while (low < high) {
			int mid = (low + high) >>> 1;
			if (Long.compareUnsigned(nativeFence(entries, mid, entryBytes, firstRowAt), row) < 0) {
				low = mid + 1;
			} else {
				high = mid;
			}
		}
		return low;
	}

	/**
	 * `value` must not be below `first`; the unsigned shift of the distance gives a bucket below
	 * the bucket count when `value` is at most the last fence.
	 */
	private static int bucket(long value, long first, long descriptor) {
		return (int) ((value - first) >>> descriptorShift(descriptor));
	}

	/**
	 * Reads the little-endian fence stored `firstRowAt` bytes into entry `index`.
	 */
	private static long nativeFence(long entries, int index, int entryBytes, int firstRowAt) {
		return UnsafeAccess.getLongLE(entries + (long) index * entryBytes + firstRowAt);
	}

	/**
	 * The bounds offset sits in the upper 32 bits of the descriptor.
	 */
	private static int descriptorOffset(long descriptor) {
		return (int) (descriptor >>> 32);
	}

	private static int descriptorShift(long descriptor) {
		return (int) descriptor & SHAPE_MASK;
	}
}
