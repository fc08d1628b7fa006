/*
 * Maps keys of one or more long columns to dense ordinals 0..size-1, with the store chosen once at
 * construction. Width 1 uses an inline open-addressed long table, widths 2 to 4 use a
 * PrimitiveTupleTable, and wider keys use a HashMap of GroupKey. Ordinals index two optional side
 * stores: a boolean verdict memo enabled by withVerdicts, and per-key row chains enabled by
 * initRows that link payload records in a growable long arena. Every insert path calls
 * ensureDenseCapacity so that these stores keep pace with size. Batch probes need the tuple store:
 * prepareBatch hashes a whole batch, and findPrepared and memoPutPrepared then reuse those hashes
 * by index.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Open-addressed long-key to ordinal map with dense verdict, row-pool, and multi-word key storage.
 */
@Experimental
final class KeyedMatches {
	final int width;
	int size;
	long[] keys;
	/**
	 * Holds ordinal plus one, so that 0 marks an empty slot; find and findOrInsert subtract 1
	 * before returning.
	 */
	int[] entryIdx;
	PrimitiveTupleTable tuples;
	long[] batchHashState = new long[0];
	int[] batchHashes = new int[0];
	int[] batchBuckets = new int[0];
	int[] batchEntries = new int[0];
	long batchVersion;
	HashMap<GroupKey, Integer> generic;
	GroupKey genericProbe;
	boolean[] verdicts;
	int payloadWidth = -1;
	int[] heads;
	long[] arena;
	int rowCount;

	KeyedMatches(int width, int expectedKeys) {
		this(width, expectedKeys, IntUnaryOperator.identity());
	}

	KeyedMatches(int width, int expectedKeys, IntUnaryOperator hashHook) {
		this.width = width;
		if (width == 1) {
			// Doubles from 4 until it reaches at least twice max(2, expectedKeys), so the capacity
			// is a power of two and can be used as a mask; for example, 5 expected keys give 16
			// slots.
			int capacity = 4;
			while (capacity < Math.max(2, expectedKeys) * 2)
				capacity <<= 1;
			keys = new long[capacity];
			entryIdx = new int[capacity];
		} else if (width >= 2 && width <= 4) {
			tuples = new PrimitiveTupleTable(width, Math.max(2, expectedKeys), false, hashHook);
		} else {
			generic = new HashMap<>();
			genericProbe = new GroupKey(new long[width]);
		}
	}

	int size() {
		return size;
	}

	int find(long key) {
		int mask = keys.length - 1;
		// Linear probing stops at the first empty slot; nothing is ever removed, so probe chains
		// are never broken.
		for (int idx = LongHashSet.mix(key) & mask; entryIdx[idx] != 0; idx = (idx + 1) & mask)
			if (keys[idx] == key)
				return entryIdx[idx] - 1;
		return -1;
	}

	int findOrInsert(long key) {
		// Grows before inserting when the table would pass 3/4 full; with 16 slots, the insert at
		// size 12 (13*4=52 > 48) doubles the table to 32.
		if ((size + 1) * 4 > keys.length * 3)
			growSingle();
		int mask = keys.length - 1;
		int idx = LongHashSet.mix(key) & mask;
		while (entryIdx[idx] != 0) {
			if (keys[idx] == key)
				return entryIdx[idx] - 1;
			idx = (idx + 1) & mask;
		}
		keys[idx] = key;
		entryIdx[idx] = ++size;
		ensureDenseCapacity(size);
		return size - 1;
	}

	private void growSingle() {
		long[] oldKeys = keys;
		int[] oldEntries = entryIdx;
		keys = new long[oldKeys.length << 1];
		entryIdx = new int[keys.length];
		int mask = keys.length - 1;
		// Rehashing keeps each stored ordinal, so ids already handed out, and the side stores
		// indexed by them, stay valid.
		for (int i = 0; i < oldEntries.length; i++) {
			if (oldEntries[i] == 0)
				continue;
			int idx = LongHashSet.mix(oldKeys[i]) & mask;
			while (entryIdx[idx] != 0)
				idx = (idx + 1) & mask;
			keys[idx] = oldKeys[i];
			entryIdx[idx] = oldEntries[i];
		}
	}

	int find(long[] row, int[] slots) {
		if (width == 1)
			return find(row[slots[0]]);
		if (tuples != null)
			return tuples.find(row, slots, false);
		genericProbe.refill(row, slots);
		Integer id = generic.get(genericProbe);
		return id == null ? -1 : id;
	}

	int findOrInsert(long[] row, int[] slots) {
		if (width == 1)
			return findOrInsert(row[slots[0]]);
		if (tuples != null) {
			int id = tuples.findOrInsert(row, slots, false);
			size = tuples.size;
			ensureDenseCapacity(size);
			return id;
		}
		genericProbe.refill(row, slots);
		Integer id = generic.get(genericProbe);
		if (id != null)
			return id;
		// The generic store hands out ordinals in insertion order; the probe object is refilled on
		// every lookup, so the map is given storedCopy() rather than the probe itself.
		int fresh = size++;
		generic.put(genericProbe.storedCopy(), fresh);
		ensureDenseCapacity(size);
		return fresh;
	}

	void prepareBatch(NativeBatch batch, int[] rows, int count, int[] slots) {
		if (tuples == null)
			throw new IllegalStateException("Batch tuple probes require a two-to-four-column key");
		ensureBatchCapacity(count);
		tuples.hashBatch(batch, rows, count, slots, false, batchHashState, batchHashes);
		tuples.headBatch(batchHashes, count, batchBuckets, batchEntries);
		// The table version at hashing time is passed to findPrepared with each prepared bucket
		// and entry.
		batchVersion = tuples.version;
	}

	int findPrepared(NativeBatch batch, int row, int[] slots, int preparedIndex) {
		return tuples.findPrepared(batch, row, slots, false, batchHashes[preparedIndex], batchBuckets[preparedIndex],
				batchEntries[preparedIndex], batchVersion);
	}

	Boolean memoGetPrepared(NativeBatch batch, int row, int[] slots, int preparedIndex) {
		int id = findPrepared(batch, row, slots, preparedIndex);
		return id < 0 ? null : verdicts[id];
	}

	void memoPutPrepared(long[] row, int[] slots, int preparedIndex, boolean verdict) {
		// Reuses the hash prepareBatch computed at preparedIndex, so row and slots must be the
		// same ones that were prepared at that index.
		int id = tuples.findOrInsertHashed(row, slots, false, batchHashes[preparedIndex]);
		size = tuples.size;
		ensureDenseCapacity(size);
		verdicts[id] = verdict;
	}

	private void ensureBatchCapacity(int capacity) {
		// The batch arrays only ever grow; entries past count are left over from earlier batches.
		if (batchHashes.length >= capacity)
			return;
		batchHashState = new long[capacity];
		batchHashes = new int[capacity];
		batchBuckets = new int[capacity];
		batchEntries = new int[capacity];
	}

	boolean contains(long key) {
		return find(key) >= 0;
	}

	Boolean memoGet(long key) {
		int id = find(key);
		return id < 0 ? null : verdicts[id];
	}

	void memoPut(long key, boolean verdict) {
		int id = findOrInsert(key);
		verdicts[id] = verdict;
	}

	Boolean memoGet(long[] row, int[] slots) {
		int id = find(row, slots);
		return id < 0 ? null : verdicts[id];
	}

	void memoPut(long[] row, int[] slots, boolean verdict) {
		int id = findOrInsert(row, slots);
		verdicts[id] = verdict;
	}

	private void ensureDenseCapacity(int entries) {
		// Each store grows to the larger of the needed size and double its length, so repeated
		// single inserts are amortised; a store that was never enabled stays null.
		if (verdicts != null && entries > verdicts.length)
			verdicts = Arrays.copyOf(verdicts, Math.max(entries, verdicts.length << 1));
		if (heads != null && entries > heads.length)
			heads = Arrays.copyOf(heads, Math.max(entries, heads.length << 1));
	}

	KeyedMatches withVerdicts() {
		// The memo methods index verdicts directly, so this must be called before any of them.
		verdicts = new boolean[Math.max(16, size)];
		return this;
	}

	void initRows(int payloadWidth) {
		this.payloadWidth = payloadWidth;
		// Holds one chain head per ordinal, as a 1-based arena row number; the size is read from
		// keys, which only the single-column store allocates.
		heads = new int[Math.max(Math.max(16, size), keys.length >> 1)]; // 0 = empty chain
		// Starts with room for 16 records.
		arena = new long[Math.max(16, (payloadWidth + 1) * 16)]; // record = payload slots + next pointer
	}

	boolean rowsActive() {
		return arena != null;
	}

	int rowCount() {
		return rowCount;
	}

	void dropRows() {
		arena = null;
		heads = null;
		rowCount = 0;
	}

	/**
	 * Prepends the record: its next slot takes the old head and the head becomes the new row, so a
	 * chain yields its newest row first. With payloadWidth 2 the stride is 3, row 1 sits at base
	 * 0, and row 2 at base 3 links to row 1 when both share an id.
	 */
	void addRowAt(int id, long[] quad, int offset, int[] payloadQuadIdx) {
		int stride = payloadWidth + 1;
		int row = ++rowCount;
		int base = (row - 1) * stride;
		int required = base + stride;
		if (required > arena.length)
			arena = Arrays.copyOf(arena, Math.max(required, arena.length * 2));
		for (int i = 0; i < payloadQuadIdx.length; i++)
			arena[base + i] = quad[offset + payloadQuadIdx[i]];
		arena[base + payloadWidth] = heads[id];
		heads[id] = row;
	}

	int head(long key) {
		int id = find(key);
		return id < 0 ? 0 : heads[id];
	}

	int next(int entry) {
		// A value of 0 ends the chain, because row numbers start at 1.
		return (int) arena[(entry - 1) * (payloadWidth + 1) + payloadWidth];
	}

	long payload(int entry, int index) {
		return arena[(entry - 1) * (payloadWidth + 1) + index];
	}
}
