/*
 * Assigns each distinct tuple of long ids a dense index from zero, storing tuples row-major in
 * keys and finding them through a linear-probing bucket array whose entries hold index+1, so zero
 * means empty. Columns are picked from a long[] row or a NativeBatch through a slots array. Values
 * are normalized before hashing and comparing: zero becomes -1 when nullAsUnknown, then the
 * optional keyNormalizer runs. Batch callers can run hashBatch, then headBatch, then findPrepared,
 * which trusts the captured bucket heads only while version is unchanged. Per-instance metrics
 * reach the static counters once, through commitMetrics.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;
import java.util.function.LongUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Open-addressed canonical tuple table for primitive id keys.
 */
@Experimental
final class PrimitiveTupleTable {
	/**
	 * Totals shared by the whole process; only commitMetrics adds to them.
	 */
	static final AtomicLong PROBES = new AtomicLong();
	static final AtomicLong INSERTIONS = new AtomicLong();

	/**
	 * Columns per tuple; each tuple takes width consecutive longs in keys, and slots must have at
	 * least width entries.
	 */
	final int width;
	final boolean metricsEnabled;
	final IntUnaryOperator hashHook;
	/**
	 * May be null. It is applied when hashing and matching but not by store, so tuples that
	 * normalize alike share one entry and keep the values of the first one inserted.
	 */
	final LongUnaryOperator keyNormalizer;
	long[] keys;
	int[] fullHashes;
	/**
	 * Length is always a power of two, starting at 4 and doubling, so hash & (length - 1) picks
	 * the home bucket.
	 */
	int[] buckets;
	/**
	 * One byte per bucket, checked before fullHashes and keys to skip most non-matching entries
	 * cheaply.
	 */
	byte[] fingerprints;
	int size;
	/**
	 * Three quarters of the bucket count. Inserts grow the table when size reaches it, so an empty
	 * bucket always remains and the probe loops end.
	 */
	int threshold;
	/**
	 * Bumped by every insert, rehash and clear; findPrepared compares it to spot stale prepared
	 * heads.
	 */
	long version;
	long probes;
	long insertions;
	boolean metricsCommitted;

	PrimitiveTupleTable(int width, int expectedSize) {
		this(width, expectedSize, false, IntUnaryOperator.identity());
	}

	PrimitiveTupleTable(int width, int expectedSize, boolean metricsEnabled) {
		this(width, expectedSize, metricsEnabled, IntUnaryOperator.identity());
	}

	PrimitiveTupleTable(int width, int expectedSize, boolean metricsEnabled, IntUnaryOperator hashHook) {
		this(width, expectedSize, metricsEnabled, hashHook, null);
	}

	PrimitiveTupleTable(int width, int expectedSize, boolean metricsEnabled, IntUnaryOperator hashHook,
			LongUnaryOperator keyNormalizer) {
		this.keyNormalizer = keyNormalizer;
		if (width < 1) {
			throw new IllegalArgumentException("Primitive tuple width must be positive: " + width);
		}
		this.width = width;
		this.metricsEnabled = metricsEnabled;
		this.hashHook = hashHook;
		// Capacity is the smallest power of two of at least 4 and at least twice max(2,
		// expectedSize). With expectedSize 5 it goes 4, 8, 16, giving threshold 12.
		int bucketCapacity = 4;
		int requested = Math.max(2, expectedSize);
		while (bucketCapacity < requested * 2) {
			bucketCapacity <<= 1;
		}
		buckets = new int[bucketCapacity];
		fingerprints = new byte[bucketCapacity];
		threshold = (bucketCapacity * 3) >>> 2;
		// Entry arrays start with room for at least 4 tuples; ensureEntryCapacity grows them.
		keys = new long[Math.max(4, requested) * width];
		fullHashes = new int[Math.max(4, requested)];
	}

	/**
	 * Lookup only: returns the tuple index or -1 and counts one probe.
	 */
	int find(long[] row, int[] slots, boolean nullAsUnknown) {
		recordProbe();
		return find(row, slots, nullAsUnknown, hash(row, slots, nullAsUnknown));
	}

	private int find(long[] row, int[] slots, boolean nullAsUnknown, int hash) {
		int bucket = hash & (buckets.length - 1);
		byte fingerprint = fingerprint(hash);
		while (true) {
			int stored = buckets[bucket];
			// An empty bucket ends the chain, since single entries are never removed.
			if (stored == 0) {
				return -1;
			}
			int index = stored - 1;
			if (fingerprints[bucket] == fingerprint && fullHashes[index] == hash
					&& matches(index, row, slots, nullAsUnknown)) {
				return index;
			}
			bucket = (bucket + 1) & (buckets.length - 1);
		}
	}

	int findOrInsert(long[] row, int[] slots, boolean nullAsUnknown) {
		recordProbe();
		return findOrInsertHashed(row, slots, nullAsUnknown, hash(row, slots, nullAsUnknown));
	}

	int findOrInsert(NativeBatch batch, int row, int[] slots, boolean nullAsUnknown) {
		recordProbe();
		return findOrInsertHashed(batch, row, slots, nullAsUnknown, hash(batch, row, slots, nullAsUnknown));
	}

	/**
	 * hash must come from the hash methods or hashBatch with the same slots and nullAsUnknown, or
	 * an equal tuple can be missed and inserted twice. Growth happens before the bucket is
	 * computed, so the new mask is used.
	 */
	int findOrInsertHashed(long[] row, int[] slots, boolean nullAsUnknown, int hash) {
		if (size >= threshold) {
			rehash(buckets.length << 1);
		}
		int bucket = hash & (buckets.length - 1);
		byte fingerprint = fingerprint(hash);
		while (true) {
			int stored = buckets[bucket];
			if (stored == 0) {
				// size is raised first so ensureEntryCapacity makes room for this index.
				int index = size++;
				ensureEntryCapacity(size);
				store(index, row, slots, nullAsUnknown);
				fullHashes[index] = hash;
				buckets[bucket] = index + 1;
				fingerprints[bucket] = fingerprint;
				// Invalidates any bucket heads captured by headBatch.
				version++;
				recordInsertion();
				return index;
			}
			int index = stored - 1;
			if (fingerprints[bucket] == fingerprint && fullHashes[index] == hash
					&& matches(index, row, slots, nullAsUnknown)) {
				return index;
			}
			bucket = (bucket + 1) & (buckets.length - 1);
		}
	}

	int findOrInsertHashed(NativeBatch batch, int row, int[] slots, boolean nullAsUnknown, int hash) {
		if (size >= threshold) {
			rehash(buckets.length << 1);
		}
		int bucket = hash & (buckets.length - 1);
		byte fingerprint = fingerprint(hash);
		while (true) {
			int stored = buckets[bucket];
			if (stored == 0) {
				int index = size++;
				ensureEntryCapacity(size);
				store(index, batch, row, slots, nullAsUnknown);
				fullHashes[index] = hash;
				buckets[bucket] = index + 1;
				fingerprints[bucket] = fingerprint;
				version++;
				recordInsertion();
				return index;
			}
			int index = stored - 1;
			if (fingerprints[bucket] == fingerprint && fullHashes[index] == hash
					&& matches(index, batch, row, slots, nullAsUnknown)) {
				return index;
			}
			bucket = (bucket + 1) & (buckets.length - 1);
		}
	}

	/**
	 * Hashes rowCount batch rows, listed in rows, one column at a time, with the same mixing steps
	 * as hash. hashState and hashes need at least rowCount entries.
	 */
	void hashBatch(NativeBatch batch, int[] rows, int rowCount, int[] slots, boolean nullAsUnknown,
			long[] hashState, int[] hashes) {
		// Mixing width into the seed starts tuples of different widths apart.
		Arrays.fill(hashState, 0, rowCount, 0x9E3779B97F4A7C15L ^ width);
		for (int slot : slots) {
			// batch.slots is column-major: slot s of row r sits at s * capacity + r.
			int columnOffset = slot * batch.capacity;
			for (int i = 0; i < rowCount; i++) {
				long value = normalize(batch.slots[columnOffset + rows[i]], nullAsUnknown);
				value ^= value >>> 33;
				value *= 0xFF51AFD7ED558CCDL;
				value ^= value >>> 33;
				long hash = hashState[i];
				// The combine step depends on column order, so (a, b) and (b, a) usually hash
				// apart.
				hashState[i] = hash ^ (value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2));
			}
		}
		for (int i = 0; i < rowCount; i++) {
			hashes[i] = hashHook.applyAsInt(finalizeHash(hashState[i]));
		}
	}

	/**
	 * Records each hash's bucket and that bucket's current entry under the present mask. Read
	 * version at the same time and pass it to findPrepared.
	 */
	void headBatch(int[] hashes, int rowCount, int[] preparedBuckets, int[] preparedEntries) {
		int mask = buckets.length - 1;
		for (int i = 0; i < rowCount; i++) {
			int bucket = hashes[i] & mask;
			preparedBuckets[i] = bucket;
			preparedEntries[i] = buckets[bucket];
		}
	}

	/**
	 * Lookup only, returning the index or -1 and counting no probe. The prepared entry is used
	 * only if no insert, rehash or clear has run since and the bucket is the same. Otherwise the
	 * bucket is read again.
	 */
	int findPrepared(NativeBatch batch, int row, int[] slots, boolean nullAsUnknown, int hash, int preparedBucket,
			int preparedEntry, long preparedVersion) {
		int mask = buckets.length - 1;
		int bucket = hash & mask;
		int stored = preparedVersion == version && preparedBucket == bucket ? preparedEntry : buckets[bucket];
		byte fingerprint = fingerprint(hash);
		while (stored != 0) {
			int index = stored - 1;
			if (fingerprints[bucket] == fingerprint && fullHashes[index] == hash
					&& matches(index, batch, row, slots, nullAsUnknown)) {
				return index;
			}
			bucket = (bucket + 1) & mask;
			stored = buckets[bucket];
		}
		return -1;
	}

	/**
	 * Adds only when this table records metrics. Counts from a table without metrics are zero
	 * anyway.
	 */
	void mergeMetricsFrom(PrimitiveTupleTable other) {
		if (metricsEnabled) {
			probes += other.probes;
			insertions += other.insertions;
		}
	}

	/**
	 * Publishes once. Counts gathered after the first call are never published.
	 */
	void commitMetrics() {
		if (metricsEnabled && !metricsCommitted) {
			metricsCommitted = true;
			PROBES.addAndGet(probes);
			INSERTIONS.addAndGet(insertions);
		}
	}

	private void recordProbe() {
		if (metricsEnabled) {
			probes++;
		}
	}

	private void recordInsertion() {
		if (metricsEnabled) {
			insertions++;
		}
	}

	/**
	 * Returns the stored value, with zero already mapped when it was inserted, but without
	 * keyNormalizer.
	 */
	long key(int tupleIndex, int column) {
		return keys[tupleIndex * width + column];
	}

	GroupKey groupKey(int tupleIndex) {
		int offset = tupleIndex * width;
		// The copy keeps the GroupKey apart from later writes to keys.
		return new GroupKey(Arrays.copyOfRange(keys, offset, offset + width));
	}

	/**
	 * Costs time in proportion to size, not bucket count. Each entry's chain is walked from its
	 * home bucket to the bucket holding index+1. The loop steps over buckets already zeroed, so
	 * clearing earlier entries never hides later ones. Array capacities are kept.
	 */
	void clear() {
		int mask = buckets.length - 1;
		for (int index = 0; index < size; index++) {
			int bucket = fullHashes[index] & mask;
			int stored = index + 1;
			while (buckets[bucket] != stored) {
				bucket = (bucket + 1) & mask;
			}
			buckets[bucket] = 0;
			fingerprints[bucket] = 0;
		}
		size = 0;
		version++;
	}

	private void ensureEntryCapacity(int tupleCount) {
		int required = tupleCount * width;
		if (required > keys.length) {
			// At least doubles, so growth is amortized across inserts.
			keys = Arrays.copyOf(keys, Math.max(required, keys.length << 1));
		}
		if (tupleCount > fullHashes.length) {
			fullHashes = Arrays.copyOf(fullHashes, Math.max(tupleCount, fullHashes.length << 1));
		}
	}

	private void store(int index, long[] row, int[] slots, boolean nullAsUnknown) {
		int offset = index * width;
		for (int i = 0; i < width; i++) {
			// Only the zero mapping is kept; keyNormalizer runs at compare time.
			keys[offset + i] = original(row[slots[i]], nullAsUnknown);
		}
	}

	private void store(int index, NativeBatch batch, int row, int[] slots, boolean nullAsUnknown) {
		int offset = index * width;
		for (int i = 0; i < width; i++) {
			keys[offset + i] = original(batch.get(slots[i], row), nullAsUnknown);
		}
	}

	private boolean matches(int index, long[] row, int[] slots, boolean nullAsUnknown) {
		int offset = index * width;
		// Widths 1 to 4 are unrolled; wider tuples use the loop.
		return switch (width) {
		case 1 -> normalize(keys[offset], nullAsUnknown) == normalize(row[slots[0]], nullAsUnknown);
		case 2 -> normalize(keys[offset], nullAsUnknown) == normalize(row[slots[0]], nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown) == normalize(row[slots[1]], nullAsUnknown);
		case 3 -> normalize(keys[offset], nullAsUnknown) == normalize(row[slots[0]], nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown) == normalize(row[slots[1]], nullAsUnknown)
				&& normalize(keys[offset + 2], nullAsUnknown) == normalize(row[slots[2]], nullAsUnknown);
		case 4 -> normalize(keys[offset], nullAsUnknown) == normalize(row[slots[0]], nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown) == normalize(row[slots[1]], nullAsUnknown)
				&& normalize(keys[offset + 2], nullAsUnknown) == normalize(row[slots[2]], nullAsUnknown)
				&& normalize(keys[offset + 3], nullAsUnknown) == normalize(row[slots[3]], nullAsUnknown);
		default -> matchesWide(offset, row, slots, nullAsUnknown);
		};
	}

	private boolean matches(int index, NativeBatch batch, int row, int[] slots, boolean nullAsUnknown) {
		int offset = index * width;
		return switch (width) {
		case 1 -> normalize(keys[offset], nullAsUnknown) == normalize(batch.get(slots[0], row), nullAsUnknown);
		case 2 -> normalize(keys[offset], nullAsUnknown) == normalize(batch.get(slots[0], row), nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown)
				== normalize(batch.get(slots[1], row), nullAsUnknown);
		case 3 -> normalize(keys[offset], nullAsUnknown) == normalize(batch.get(slots[0], row), nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown)
				== normalize(batch.get(slots[1], row), nullAsUnknown)
				&& normalize(keys[offset + 2], nullAsUnknown) == normalize(batch.get(slots[2], row), nullAsUnknown);
		case 4 -> normalize(keys[offset], nullAsUnknown) == normalize(batch.get(slots[0], row), nullAsUnknown)
				&& normalize(keys[offset + 1], nullAsUnknown)
				== normalize(batch.get(slots[1], row), nullAsUnknown)
				&& normalize(keys[offset + 2], nullAsUnknown) == normalize(batch.get(slots[2], row), nullAsUnknown)
				&& normalize(keys[offset + 3], nullAsUnknown) == normalize(batch.get(slots[3], row), nullAsUnknown);
		default -> matchesWide(offset, batch, row, slots, nullAsUnknown);
		};
	}

	private boolean matchesWide(int offset, long[] row, int[] slots, boolean nullAsUnknown) {
		for (int i = 0; i < width; i++) {
			if (normalize(keys[offset + i], nullAsUnknown) != normalize(row[slots[i]], nullAsUnknown)) {
				return false;
			}
		}
		return true;
	}

	private boolean matchesWide(int offset, NativeBatch batch, int row, int[] slots, boolean nullAsUnknown) {
		for (int i = 0; i < width; i++) {
			if (normalize(keys[offset + i], nullAsUnknown) != normalize(batch.get(slots[i], row), nullAsUnknown)) {
				return false;
			}
		}
		return true;
	}

	private int hash(long[] row, int[] slots, boolean nullAsUnknown) {
		long hash = 0x9E3779B97F4A7C15L ^ width;
		for (int i = 0; i < width; i++) {
			long value = normalize(row[slots[i]], nullAsUnknown);
			value ^= value >>> 33;
			value *= 0xFF51AFD7ED558CCDL;
			value ^= value >>> 33;
			hash ^= value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
		}
		return hashHook.applyAsInt(finalizeHash(hash));
	}

	private int hash(NativeBatch batch, int row, int[] slots, boolean nullAsUnknown) {
		long hash = 0x9E3779B97F4A7C15L ^ width;
		for (int i = 0; i < width; i++) {
			long value = normalize(batch.get(slots[i], row), nullAsUnknown);
			value ^= value >>> 33;
			value *= 0xFF51AFD7ED558CCDL;
			value ^= value >>> 33;
			hash ^= value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
		}
		return hashHook.applyAsInt(finalizeHash(hash));
	}

	/**
	 * Mixes the bits once more, then keeps the low 32 bits.
	 */
	private static int finalizeHash(long hash) {
		hash ^= hash >>> 33;
		hash *= 0xC4CEB9FE1A85EC53L;
		hash ^= hash >>> 33;
		return (int) hash;
	}

	private static byte fingerprint(int hash) {
		// XOR of the hash's four bytes, so every part of the hash affects the byte.
		return (byte) (hash ^ (hash >>> 8) ^ (hash >>> 16) ^ (hash >>> 24));
	}

	/**
	 * Reinserts entries in index order, using only fullHashes without reading keys. Then it resets
	 * threshold and bumps version, since bucket positions change.
	 */
	private void rehash(int capacity) {
		int[] replacement = new int[capacity];
		byte[] replacementFingerprints = new byte[capacity];
		for (int index = 0; index < size; index++) {
			int hash = fullHashes[index];
			int bucket = hash & (capacity - 1);
			while (replacement[bucket] != 0) {
				bucket = (bucket + 1) & (capacity - 1);
			}
			replacement[bucket] = index + 1;
			replacementFingerprints[bucket] = fingerprint(hash);
		}
		buckets = replacement;
		fingerprints = replacementFingerprints;
		threshold = (capacity * 3) >>> 2;
		version++;
	}

	private long normalize(long value, boolean nullAsUnknown) {
		value = original(value, nullAsUnknown);
		return keyNormalizer == null ? value : keyNormalizer.applyAsLong(value);
	}

	private static long original(long value, boolean nullAsUnknown) {
		// With nullAsUnknown, a zero id and an id of -1 count as the same key.
		return nullAsUnknown && value == 0L ? -1L : value;
	}
}
