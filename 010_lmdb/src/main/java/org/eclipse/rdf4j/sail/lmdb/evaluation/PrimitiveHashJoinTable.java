package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

/**
 * The build side of a hash join in primitive arrays: each added row keeps its key ids and payload ids, rows with
 * equal keys form a chain ({@link #next}, -1 at its end), and an open-addressing table maps a key to the bucket
 * holding its chain head and length. Probing hashes a whole batch first, then looks each row up.
 */
final class PrimitiveHashJoinTable {

	private static final long SEED = 0x9E3779B97F4A7C15L;

	private final int keyWidth;
	private final int payloadWidth;
	/** Rows added so far. */
	int payloadCount;
	/** Whether no key has been added twice. */
	boolean uniqueKeys = true;
	/** Row index to the next row with the same key, -1 at the end of a chain. */
	int[] next = new int[16];
	private long[] keys;
	private long[] payloads;
	private long[] bucketHashes = new long[32];
	private int[] bucketHeads = new int[32];
	private int[] bucketCounts = new int[32];
	private int buckets;

	PrimitiveHashJoinTable(int keyWidth, int payloadWidth) {
		this.keyWidth = keyWidth;
		this.payloadWidth = payloadWidth;
		keys = new long[16 * Math.max(1, keyWidth)];
		payloads = new long[16 * Math.max(1, payloadWidth)];
		Arrays.fill(bucketHeads, -1);
	}

	void add(long[] slots, int[] keySlots, int[] payloadSlots) {
		int row = payloadCount;
		if (row == next.length) {
			next = Arrays.copyOf(next, row * 2);
			keys = Arrays.copyOf(keys, row * 2 * Math.max(1, keyWidth));
			payloads = Arrays.copyOf(payloads, row * 2 * Math.max(1, payloadWidth));
		}
		long hash = SEED;
		for (int i = 0; i < keyWidth; i++) {
			long key = slots[keySlots[i]];
			keys[row * keyWidth + i] = key;
			hash = mix(hash, key);
		}
		for (int i = 0; i < payloadWidth; i++) {
			payloads[row * payloadWidth + i] = slots[payloadSlots[i]];
		}
		payloadCount++;
		if ((buckets + 1) * 2 > bucketHeads.length) {
			rehash(bucketHeads.length * 2);
		}
		int bucket = find(hash, keys, row * keyWidth);
		if (bucketHeads[bucket] >= 0) {
			uniqueKeys = false;
			next[row] = bucketHeads[bucket];
		} else {
			next[row] = -1;
			bucketHashes[bucket] = hash;
			buckets++;
		}
		bucketHeads[bucket] = row;
		bucketCounts[bucket]++;
	}

	/** The bucket of a key: the one whose chain holds it, or the free one where it would go. */
	private int find(long hash, long[] source, int offset) {
		int mask = bucketHeads.length - 1;
		for (int bucket = (int) (hash ^ (hash >>> 32)) & mask;; bucket = (bucket + 1) & mask) {
			int head = bucketHeads[bucket];
			if (head < 0 || bucketHashes[bucket] == hash && sameKey(head, source, offset)) {
				return bucket;
			}
		}
	}

	private boolean sameKey(int row, long[] source, int offset) {
		for (int i = 0; i < keyWidth; i++) {
			if (keys[row * keyWidth + i] != source[offset + i]) {
				return false;
			}
		}
		return true;
	}

	private void rehash(int capacity) {
		long[] oldHashes = bucketHashes;
		int[] oldHeads = bucketHeads;
		int[] oldCounts = bucketCounts;
		bucketHashes = new long[capacity];
		bucketHeads = new int[capacity];
		bucketCounts = new int[capacity];
		Arrays.fill(bucketHeads, -1);
		int mask = capacity - 1;
		for (int i = 0; i < oldHeads.length; i++) {
			if (oldHeads[i] >= 0) {
				int bucket = (int) (oldHashes[i] ^ (oldHashes[i] >>> 32)) & mask;
				while (bucketHeads[bucket] >= 0) {
					bucket = (bucket + 1) & mask;
				}
				bucketHashes[bucket] = oldHashes[i];
				bucketHeads[bucket] = oldHeads[i];
				bucketCounts[bucket] = oldCounts[i];
			}
		}
	}

	private static long mix(long hash, long value) {
		long h = (hash ^ value) * SEED;
		return h ^ (h >>> 29);
	}

	long payload(int row, int column) {
		return payloads[row * payloadWidth + column];
	}

	long byteSize() {
		return 8L * (keys.length + payloads.length + bucketHashes.length) + 4L * (next.length
				+ bucketHeads.length + bucketCounts.length);
	}

	/** Hashes the key slots of the selected batch rows: the full hash in the state, its folded form in hashes. */
	void hashBatch(NativeBatch batch, int[] selection, int count, int[] keySlots, long[] hashState, int[] hashes) {
		for (int i = 0; i < count; i++) {
			long hash = SEED;
			for (int keySlot : keySlots) {
				hash = mix(hash, batch.get(keySlot, selection[i]));
			}
			hashState[i] = hash;
			hashes[i] = (int) (hash ^ (hash >>> 32));
		}
	}

	/** The first bucket to look at for each hash. */
	void entryBatch(int[] hashes, int count, int[] entryBuckets, long[] hashState) {
		int mask = bucketHeads.length - 1;
		for (int i = 0; i < count; i++) {
			entryBuckets[i] = hashes[i] & mask;
		}
	}

	/** The bucket that holds the probe row's key, or -1 when no build row has it. */
	int lookupPreparedBucket(NativeBatch batch, int row, int[] keySlots, int hash, int entryBucket, long hashState) {
		int mask = bucketHeads.length - 1;
		for (int bucket = entryBucket;; bucket = (bucket + 1) & mask) {
			int head = bucketHeads[bucket];
			if (head < 0) {
				return -1;
			}
			if (bucketHashes[bucket] == hashState && probeMatches(head, batch, row, keySlots)) {
				return bucket;
			}
		}
	}

	private boolean probeMatches(int head, NativeBatch batch, int row, int[] keySlots) {
		for (int i = 0; i < keyWidth; i++) {
			if (keys[head * keyWidth + i] != batch.get(keySlots[i], row)) {
				return false;
			}
		}
		return true;
	}

	/** The first build row of the probe row's chain, or -1 on a miss. */
	int lookupPrepared(NativeBatch batch, int row, int[] keySlots, int hash, int entryBucket, long hashState) {
		int bucket = lookupPreparedBucket(batch, row, keySlots, hash, entryBucket, hashState);
		return bucket < 0 ? -1 : bucketHeads[bucket];
	}

	/** The number of build rows with the probe row's key, 0 on a miss. */
	int lookupPreparedChainCount(NativeBatch batch, int row, int[] keySlots, int hash, int entryBucket,
			long hashState) {
		int bucket = lookupPreparedBucket(batch, row, keySlots, hash, entryBucket, hashState);
		return bucket < 0 ? 0 : bucketCounts[bucket];
	}
}
