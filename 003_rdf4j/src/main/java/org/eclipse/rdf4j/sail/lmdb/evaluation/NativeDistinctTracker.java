/*
 * Records which projected rows have already been seen, so that each add or batch selection reports
 * only rows whose projection is new. A row is projected onto the column indexes in `slots`. A
 * width of zero needs only the `emptySeen` flag, widths one to four use `PrimitiveTupleTable`, and
 * wider rows use `WideDistinctTupleSet`. With a term authority, each value is first mapped through
 * `termCache.equivalenceId` into `normalizedRow` or `normalizedBatch`, which are read through
 * identity slots. Probes accumulate in `primitiveRows` and reach the shared static counter once,
 * through `commitMetrics`.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Reset-able distinct state. Rows of one to four slots use a primitive tuple table; wider rows use a wide tuple set.
 */
@Experimental
final class NativeDistinctTracker {
	/**
	 * Shared by every tracker; each tracker adds its `primitiveRows` to it at most once, in
	 * `commitMetrics`.
	 */
	static final java.util.concurrent.atomic.AtomicLong PRIMITIVE_ROWS = new java.util.concurrent.atomic.AtomicLong();

	final int[] slots;
	final NativeTermReferenceCache termCache;
	final PrimitiveTupleTable primitive;
	private final WideDistinctTupleSet wide;
	/**
	 * Scratch projection buffer, allocated only when values are normalized or the wide set is
	 * used; the plain primitive path reads the caller's row in place instead.
	 */
	final long[] normalizedRow;
	/**
	 * Because the normalized buffer is already projected, it is addressed by position: slots {5,
	 * 2} become {0, 1}.
	 */
	final int[] normalizedSlots;
	NativeBatch normalizedBatch;
	boolean emptySeen;
	long primitiveRows;
	boolean metricsCommitted;
	/**
	 * Per-batch scratch arrays, grown together by `ensureBatchCapacity` and reused across
	 * `selectBatch` calls.
	 */
	long[] batchHashState = new long[0];
	int[] batchHashes = new int[0];
	int[] batchBuckets = new int[0];
	int[] batchEntries = new int[0];

	NativeDistinctTracker(int[] slots) {
		this(slots, null);
	}

	NativeDistinctTracker(int[] slots, NativeTermAuthority authority) {
		this.slots = slots;
		this.termCache = authority == null ? null : new NativeTermReferenceCache(authority);
		primitive = slots.length >= 1 && slots.length <= 4 ? new PrimitiveTupleTable(slots.length, 256) : null;
		wide = slots.length > 4 ? new WideDistinctTupleSet(slots.length) : null;
		normalizedRow = termCache == null && wide == null ? null : new long[slots.length];
		normalizedSlots = termCache != null && primitive != null ? identitySlots(slots.length) : null;
	}

	/**
	 * Returns true when the row's projection was not seen before; with zero slots every row
	 * projects to the same empty tuple, so only the first add after construction or `clear` is
	 * new.
	 */
	boolean add(long[] row) {
		if (slots.length == 0) {
			boolean fresh = !emptySeen;
			emptySeen = true;
			return fresh;
		}
		if (wide != null) {
			if (termCache != null) {
				normalize(row);
			} else {
				for (int i = 0; i < slots.length; i++) {
					long id = row[slots[i]];
					// Without normalization, ids of 0 are stored as -1 before they reach the wide
					// set.
					normalizedRow[i] = id == 0 ? -1 : id;
				}
			}
			primitiveRows++;
			return wide.add(normalizedRow);
		}
		long[] candidate = row;
		int[] candidateSlots = slots;
		boolean nullAsUnknown = true;
		if (termCache != null) {
			normalize(row);
			candidate = normalizedRow;
			candidateSlots = normalizedSlots;
			nullAsUnknown = false;
		}
		// Newness is read from a change in table size rather than from the result of
		// `findOrInsert`.
		int before = primitive.size;
		primitive.findOrInsert(candidate, candidateSlots, nullAsUnknown);
		primitiveRows++;
		return primitive.size != before;
	}

	boolean add(NativeBatch batch, int row) {
		if (slots.length == 0) {
			boolean fresh = !emptySeen;
			emptySeen = true;
			return fresh;
		}
		if (wide != null) {
			if (termCache != null) {
				normalize(batch, row);
			} else {
				for (int i = 0; i < slots.length; i++) {
					long id = batch.get(slots[i], row);
					normalizedRow[i] = id == 0 ? -1 : id;
				}
			}
			primitiveRows++;
			return wide.add(normalizedRow);
		}
		int before = primitive.size;
		if (termCache != null) {
			normalize(batch, row);
			primitive.findOrInsert(normalizedRow, normalizedSlots, false);
		} else {
			primitive.findOrInsert(batch, row, slots, true);
		}
		primitiveRows++;
		return primitive.size != before;
	}

	/**
	 * Compacts `selection` in place so its first `accepted` entries are the new rows, in their
	 * original order, and returns that count; with zero slots it returns 1 at most once, which
	 * keeps the row already in `selection[0]`.
	 */
	int selectBatch(NativeBatch batch, int[] selection, int count) {
		if (slots.length == 0) {
			if (count == 0 || emptySeen) {
				return 0;
			}
			emptySeen = true;
			return 1;
		}
		// The wide set has no batched path, so each row goes through `add`.
		if (primitive == null) {
			int accepted = 0;
			for (int i = 0; i < count; i++) {
				int row = selection[i];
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
			// Sized to the batch's capacity, because normalized values are written at each row's
			// original index taken from `selection`.
			ensureNormalizedBatch(batch.capacity);
			for (int i = 0; i < count; i++) {
				int row = selection[i];
				for (int slot = 0; slot < slots.length; slot++) {
					normalizedBatch.set(slot, row,
							termCache.equivalenceId(batch.get(slots[slot], row)));
				}
			}
			candidateBatch = normalizedBatch;
			candidateSlots = normalizedSlots;
			nullAsUnknown = false;
		}
		ensureBatchCapacity(count);
		primitive.hashBatch(candidateBatch, selection, count, candidateSlots, nullAsUnknown, batchHashState,
				batchHashes);
		primitive.headBatch(batchHashes, count, batchBuckets, batchEntries);
		// Captured after `headBatch` and before any insert from this batch, then passed to every
		// `findPrepared` call, because the inserts below can change the table after the heads were
		// looked up.
		long preparedVersion = primitive.version;
		primitiveRows += count;
		int accepted = 0;
		for (int i = 0; i < count; i++) {
			int row = selection[i];
			int before = primitive.size;
			int existing = primitive.findPrepared(candidateBatch, row, candidateSlots, nullAsUnknown, batchHashes[i],
					batchBuckets[i], batchEntries[i], preparedVersion);
			// A miss is inserted with the hash computed earlier; a row repeated within the same
			// batch reaches `findOrInsertHashed` and finds the earlier copy, so the size stays the
			// same and the repeat is dropped.
			if (existing < 0) {
				primitive.findOrInsertHashed(candidateBatch, row, candidateSlots, nullAsUnknown, batchHashes[i]);
			}
			if (primitive.size != before) {
				selection[accepted++] = row;
			}
		}
		return accepted;
	}

	/**
	 * All four arrays grow together, so checking `batchHashes` alone is enough; they never shrink.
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
	 * A second call does nothing, even after `clear`, so rows probed after the first commit are
	 * never published.
	 */
	void commitMetrics() {
		if (metricsCommitted) {
			return;
		}
		metricsCommitted = true;
		PRIMITIVE_ROWS.addAndGet(primitiveRows);
	}

	/**
	 * Resets only the seen state; `primitiveRows`, `metricsCommitted` and the term cache are kept.
	 */
	void clear() {
		emptySeen = false;
		if (primitive != null) {
			primitive.clear();
		} else if (wide != null) {
			wide.clear();
		}
	}

	long size() {
		if (wide != null) {
			return wide.size();
		}
		return primitive != null ? primitive.size : (emptySeen ? 1 : 0);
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

	private static int[] identitySlots(int width) {
		int[] identity = new int[width];
		for (int i = 0; i < width; i++) {
			identity[i] = i;
		}
		return identity;
	}
}
