/*
 * Keeps a set of distinct fixed-width long tuples, with add reporting whether a tuple was new.
 * Buckets use linear probing and double once three quarters full, while tuples are appended to
 * packed blocks in insertion order so a bucket's low half can locate them. When the table is at
 * maxBuckets and full, new tuples go to a chained overflow set of the same width, and size sums
 * the chain.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * This set uses open addressing for bucket records and stores tuple payloads in packed tuple blocks.
 *
 * <p>
 * Each bucket word holds the tuple hash in its upper half and the one-based index of the stored tuple in its lower
 * half. Once the bucket table reaches its maximum size and is full, further tuples go to a chained overflow set.
 */
final class WideDistinctTupleSet {

	private static final int INITIAL_BUCKETS = 16;
	private static final int MAX_BUCKETS = 1 << 30;
	private static final long PRIME_1 = 0x9E3779B185EBCA87L;
	private static final long PRIME_2 = 0xC2B2AE3D27D4EB4FL;
	private static final long PRIME_3 = 0x165667B19E3779F9L;
	private static final long PRIME_4 = 0x85EBCA77C2B2AE63L;

	private final int width;
	private final int maxBuckets;
	private final KernelRuntime.PackedRowBlocks keys;
	private long[] buckets = new long[INITIAL_BUCKETS];
	/**
	 * Resize point at three quarters of the bucket count: 12 for 16 buckets.
	 */
	private int threshold = INITIAL_BUCKETS - (INITIAL_BUCKETS >>> 2);
	private int size;
	private WideDistinctTupleSet overflow;

	WideDistinctTupleSet(int width) {
		this(width, MAX_BUCKETS);
	}

	WideDistinctTupleSet(int width, int maxBuckets) {
		assert width > 4;
		// maxBuckets must be a power of two so that hash & (length - 1) picks a bucket.
		assert maxBuckets >= INITIAL_BUCKETS && maxBuckets <= MAX_BUCKETS && Integer.bitCount(maxBuckets) == 1;
		this.width = width;
		this.maxBuckets = maxBuckets;
		this.keys = new KernelRuntime.PackedRowBlocks(width);
	}

	boolean add(long[] key) {
		assert key.length == width;
		return add(key, hash(key));
	}

	private boolean add(long[] key, int hash) {
		int mask = buckets.length - 1;
		int bucket = hash & mask;
		long entry;
		while ((entry = buckets[bucket]) != 0L) {
			// Compares the stored 32-bit hash first, then the full tuple at the stored index minus
			// one.
			if ((int) (entry >>> 32) == hash && keys.matches((int) entry - 1, key)) {
				return false;
			}
			// Linear probing with wraparound; e.g. with 16 buckets, bucket 15 steps to 0. An
			// all-zero word ends the probe, which is why stored indexes are one-based.
			bucket = bucket + 1 & mask;
		}
		// Checked only after the probe finds no duplicate, so a duplicate is rejected even when
		// the table is full.
		if (size == threshold) {
			if (buckets.length == maxBuckets) {
				if (overflow == null) {
					overflow = new WideDistinctTupleSet(width, maxBuckets);
				}
				// The computed hash is passed on, so the overflow set does not hash the tuple
				// again.
				return overflow.add(key, hash);
			}
			grow();
			// grow moves entries, so the bucket found by the probe is stale and a vacant one is
			// found again.
			bucket = vacantBucket(buckets, hash);
		}
		keys.append(size, key, 0);
		// E.g. hash 0x1234ABCD stored while size is 3 gives 0x1234ABCD00000004.
		buckets[bucket] = ((long) hash << 32) | (size + 1L);
		size++;
		return true;
	}

	int clear() {
		if (size == 0) {
			keys.releasePartitionBlocks(0);
			return 0;
		}
		// Shrinks when under a quarter of the buckets were used: e.g. 30 tuples in 1024 buckets
		// gives highestOneBit(30) = 16, times 4 = 64 buckets, threshold 48.
		if (buckets.length > INITIAL_BUCKETS && size < buckets.length >>> 2) {
			int capacity = Math.max(INITIAL_BUCKETS, Integer.highestOneBit(size) << 2);
			buckets = new long[capacity];
			threshold = capacity - (capacity >>> 2);
		} else {
			Arrays.fill(buckets, 0L);
		}
		keys.releasePartitionBlocks(size);
		size = 0;
		// Dropping the chain discards its tuples; the return value is the bucket count kept.
		overflow = null;
		return buckets.length;
	}

	long size() {
		long total = size;
		for (WideDistinctTupleSet next = overflow; next != null; next = next.overflow) {
			total += next.size;
		}
		return total;
	}

	private void grow() {
		long[] replacement = new long[buckets.length << 1];
		for (long entry : buckets) {
			if (entry != 0L) {
				int hash = (int) (entry >>> 32);
				// Only the stored hash is needed to re-place an entry, so tuples are not read
				// again.
				replacement[vacantBucket(replacement, hash)] = entry;
			}
		}
		buckets = replacement;
		threshold = replacement.length - (replacement.length >>> 2);
	}

	private static int vacantBucket(long[] buckets, int hash) {
		int mask = buckets.length - 1;
		int bucket = hash & mask;
		while (buckets[bucket] != 0L) {
			bucket = bucket + 1 & mask;
		}
		return bucket;
	}

	private static int hash(long[] key) {
		// Mixes four longs per round into four accumulators, folds them, adds the length in bytes,
		// mixes the remaining zero to three longs, then avalanches and keeps the low 32 bits.
		long h1 = 0x60EA27EEADC0B5D6L, h2 = 0xC2B2AE3D27D4EB4FL;
		long h3 = 0, h4 = 0x61C8864E7A143579L;
		int i = 0;
		for (; i <= key.length - 4; i += 4) {
			h1 = round(h1, key[i]);
			h2 = round(h2, key[i + 1]);
			h3 = round(h3, key[i + 2]);
			h4 = round(h4, key[i + 3]);
		}
		long h = Long.rotateLeft(h1, 1) + Long.rotateLeft(h2, 7) + Long.rotateLeft(h3, 12)
				+ Long.rotateLeft(h4, 18);
		h = merge(h, h1);
		h = merge(h, h2);
		h = merge(h, h3);
		h = merge(h, h4);
		h += key.length * 8L;
		for (; i < key.length; i++) {
			long value = key[i];
			h ^= round(0L, value);
			h = Long.rotateLeft(h, 27) * PRIME_1 + PRIME_4;
		}
		h ^= h >>> 33;
		h *= PRIME_2;
		h ^= h >>> 29;
		h *= PRIME_3;
		h ^= h >>> 32;
		return (int) h;
	}

	private static long round(long accumulator, long value) {
		return Long.rotateLeft(accumulator + value * PRIME_2, 31) * PRIME_1;
	}

	private static long merge(long hash, long accumulator) {
		return (hash ^ round(0L, accumulator)) * PRIME_1 + PRIME_4;
	}
}
