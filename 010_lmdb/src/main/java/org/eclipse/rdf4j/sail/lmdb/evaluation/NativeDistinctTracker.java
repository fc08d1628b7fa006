/*
 * Tracks which id tuples over a fixed set of slots have already been seen, so a distinct step can
 * drop repeats one row at a time or by compacting a batch selection. The storage depends on the
 * slot count. With no slots a single flag is used, 1 to 4 slots use a PrimitiveTupleTable, and
 * wider tuples use a HashMap keyed by GroupKey. When an authority is given, each slot id is first
 * mapped through a NativeTermReferenceCache to an equivalence id and copied into a dense row or
 * batch, where slot i sits at position i. Row counts build up per instance and are added to the
 * static totals once, by commitMetrics.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeDistinctTracker {
	/**
	 * Totals across all trackers, fed only by commitMetrics.
	 */
	static final AtomicLong PRIMITIVE_ROWS = new AtomicLong();
	static final AtomicLong OBJECT_ROWS = new AtomicLong();

	final int[] slots;
	final NativeTermAuthority authority;
	final NativeTermReferenceCache termCache;
	final PrimitiveTupleTable primitive;
	final HashMap<GroupKey, Boolean> objects;
	/**
	 * Reused lookup key. Its ids are overwritten on every call, so only storedCopy() is ever put
	 * into the map.
	 */
	final GroupKey probe;
	final long[] normalizedRow;
	final int[] normalizedSlots;
	NativeBatch normalizedBatch;
	boolean emptySeen;
	long primitiveRows;
	long objectRows;
	boolean metricsCommitted;
	long[] batchHashState = new long[0];
	int[] batchHashes = new int[0];
	int[] batchBuckets = new int[0];
	int[] batchEntries = new int[0];

	NativeDistinctTracker(int[] slots) {
		this(slots, null);
	}

	NativeDistinctTracker(int[] slots, NativeTermAuthority authority) {
		this.slots = slots;
		this.authority = authority;
		termCache = authority == null ? null : new NativeTermReferenceCache(authority);
		primitive = slots.length >= 1 && slots.length <= 4
				? new PrimitiveTupleTable(slots.length, 256)
				: null;
		// With zero slots both tables stay null, and add or selectBatch rely on emptySeen alone.
		objects = primitive == null && slots.length > 0 ? new HashMap<>() : null;
		probe = objects == null ? null : new GroupKey(new long[slots.length]);
		normalizedRow = authority == null ? null : new long[slots.length];
		normalizedSlots = authority == null ? null : identitySlots(slots.length);
	}

	boolean add(long[] row) {
		// Every row is equal when there are no slots to compare, so only the first call after
		// construction or clear returns true.
		if (slots.length == 0) {
			final boolean fresh = !emptySeen;
			emptySeen = true;
			return fresh;
		}
		long[] candidate = row;
		int[] candidateSlots = slots;
		// Raw ids treat 0 as unknown. Normalized equivalence ids are compared as they are, with
		// nullAsUnknown false.
		boolean nullAsUnknown = true;
		if (termCache != null) {
			// compare by equivalence ids; the normalized row is laid out densely
			normalize(row);
			candidate = normalizedRow;
			candidateSlots = normalizedSlots;
			nullAsUnknown = false;
		}
		if (primitive != null) {
			final int before = primitive.size;
			primitive.findOrInsert(candidate, candidateSlots, nullAsUnknown);
			primitiveRows++;
			// A row is new exactly when the insert grew the table; a duplicate leaves size
			// unchanged and returns false.
			return primitive.size != before;
		}
		for (int i = 0; i < slots.length; i++) {
			final long id = candidate[candidateSlots[i]];
			// Id 0 is stored as -1 in the key.
			probe.ids[i] = id == 0L ? -1L : id;
		}
		probe.rehash();
		objectRows++;
		if (objects.containsKey(probe)) {
			return false;
		}
		objects.put(probe.storedCopy(), Boolean.TRUE);
		return true;
	}

	boolean add(NativeBatch batch, int row) {
		if (slots.length == 0) {
			final boolean fresh = !emptySeen;
			emptySeen = true;
			return fresh;
		}
		if (termCache != null) {
			normalize(batch, row);
			if (primitive != null) {
				final int before = primitive.size;
				primitive.findOrInsert(normalizedRow, normalizedSlots, false);
				primitiveRows++;
				return primitive.size != before;
			}
			for (int i = 0; i < slots.length; i++) {
				probe.ids[i] = normalizedRow[i];
			}
			probe.rehash();
			objectRows++;
			if (objects.containsKey(probe)) {
				return false;
			}
			objects.put(probe.storedCopy(), Boolean.TRUE);
			return true;
		}
		if (primitive != null) {
			final int before = primitive.size;
			primitive.findOrInsert(batch, row, slots, true);
			primitiveRows++;
			return primitive.size != before;
		}
		for (int i = 0; i < slots.length; i++) {
			final long id = batch.get(slots[i], row);
			probe.ids[i] = id == 0L ? -1L : id;
		}
		probe.rehash();
		objectRows++;
		if (objects.containsKey(probe)) {
			return false;
		}
		objects.put(probe.storedCopy(), Boolean.TRUE);
		return true;
	}

	/**
	 * Compacts selection in place so that only first occurrences remain, in their original order,
	 * and returns how many were kept. Duplicates within the same batch are also dropped.
	 */
	int selectBatch(NativeBatch batch, int[] selection, int count) {
		if (slots.length == 0) {
			// With no slots, at most one row passes over the tracker's lifetime. It stays at
			// selection[0] because nothing is rewritten, so a first call with count 5 returns 1.
			if (count == 0 || emptySeen) {
				return 0;
			}
			emptySeen = true;
			return 1;
		}
		// The wide-tuple path has no batch hashing, so each row goes through add(batch, row).
		if (primitive == null) {
			int accepted = 0;
			for (int i = 0; i < count; i++) {
				final int row = selection[i];
				if (add(batch, row)) {
					selection[accepted++] = row;
				}
			}
			return accepted;
		}
		NativeBatch candidateBatch = batch;
		int[] candidateSlots = slots;
		boolean nullAsUnknown = true;
		if (termCache != null) {
			// Sized to the source batch capacity because selection holds row positions of the
			// source batch, and normalized values are written at those same positions.
			ensureNormalizedBatch(batch.capacity);
			for (int i = 0; i < count; i++) {
				final int row = selection[i];
				for (int slot = 0; slot < slots.length; slot++) {
					normalizedBatch.set(slot, row, termCache.equivalenceId(batch.get(slots[slot], row)));
				}
			}
			candidateBatch = normalizedBatch;
			candidateSlots = normalizedSlots;
			nullAsUnknown = false;
		}
		ensureBatchCapacity(count);
		// hash and locate bucket heads for the whole selection up front
		primitive.hashBatch(candidateBatch, selection, count, candidateSlots, nullAsUnknown, batchHashState,
				batchHashes);
		primitive.headBatch(batchHashes, count, batchBuckets, batchEntries);
		// Every findPrepared call receives the version recorded after headBatch, even though
		// inserts earlier in this loop change the table.
		final long preparedVersion = primitive.version;
		// Counts the whole selection at once instead of once per row.
		primitiveRows += count;
		int accepted = 0;
		for (int i = 0; i < count; i++) {
			final int row = selection[i];
			final int before = primitive.size;
			final int existing = primitive.findPrepared(candidateBatch, row, candidateSlots, nullAsUnknown,
					batchHashes[i], batchBuckets[i], batchEntries[i], preparedVersion);
			// A negative result means no match was found, so the row is inserted using its
			// precomputed hash.
			if (existing < 0) {
				primitive.findOrInsertHashed(candidateBatch, row, candidateSlots, nullAsUnknown, batchHashes[i]);
			}
			// The size change decides acceptance, as in add.
			if (primitive.size != before) {
				selection[accepted++] = row;
			}
		}
		return accepted;
	}

	/**
	 * All four scratch arrays grow together, so checking batchHashes alone is enough. Their old
	 * contents are discarded.
	 */
	private void ensureBatchCapacity(int capacity) {
		if (batchHashes.length >= capacity) {
			return;
		}
		batchHashState = new long[capacity];
		batchHashes = new int[capacity];
		batchBuckets = new int[capacity];
		batchEntries = new int[capacity];
	}

	private void ensureNormalizedBatch(int capacity) {
		if (normalizedBatch == null || normalizedBatch.capacity < capacity) {
			normalizedBatch = new NativeBatch(slots.length, capacity);
		}
	}

	/**
	 * Repeated calls do nothing, so totals are never added twice. Rows counted after the first
	 * call never reach the totals.
	 */
	void commitMetrics() {
		if (metricsCommitted) {
			return;
		}
		metricsCommitted = true;
		PRIMITIVE_ROWS.addAndGet(primitiveRows);
		OBJECT_ROWS.addAndGet(objectRows);
	}

	/**
	 * Leaves the row counts and metricsCommitted as they are.
	 */
	void clear() {
		emptySeen = false;
		if (primitive != null) {
			primitive.clear();
		} else if (objects != null) {
			objects.clear();
		}
	}

	private void normalize(long[] row) {
		for (int i = 0; i < slots.length; i++) {
			normalizedRow[i] = termCache.equivalenceId(row[slots[i]]);
		}
	}

	private void normalize(NativeBatch batch, int row) {
		for (int i = 0; i < slots.length; i++) {
			normalizedRow[i] = termCache.equivalenceId(batch.get(slots[i], row));
		}
	}

	/**
	 * Maps position i to i, for example width 3 gives [0, 1, 2]. This lets dense normalized rows
	 * be read with the same slot-indexed code.
	 */
	private static int[] identitySlots(int width) {
		final int[] identity = new int[width];
		for (int i = 0; i < width; i++) {
			identity[i] = i;
		}
		return identity;
	}
}
