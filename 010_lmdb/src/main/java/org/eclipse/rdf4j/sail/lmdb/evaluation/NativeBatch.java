/*
 * Holds a fixed-capacity batch of long slot values in slot-major order: slot s of row r lives at s
 * * capacity + r, so one slot's values across all rows are contiguous. For example, with capacity
 * 4, slot 2 of row 1 is at index 9. The selection array lists the active row indices, and
 * finishRows resets it to every filled row in order. Static counters and system properties
 * configure and tally batch use.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeBatch {

	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeBatch.enabled";
	static final String ROWS_PROPERTY = "rdf4j.lmdb.nativeBatch.rows";
	static final int DEFAULT_ROWS = 16384;
	static final int MAX_ROWS = 65536;
	static final AtomicLong ROOT_ITERATIONS = new AtomicLong();
	static final AtomicLong DIRECT_PATTERN_FILLS = new AtomicLong();
	static final AtomicLong DIRECT_VALUES_FILLS = new AtomicLong();
	static final AtomicLong FILTER_BATCHES = new AtomicLong();

	final int slotCount;
	final int capacity;
	final long[] slots;
	final int[] selection;
	int rowCount;
	int selectedCount;

	NativeBatch(int slotCount, int capacity) {
		if (slotCount < 0) {
			throw new IllegalArgumentException("slotCount must be non-negative");
		}
		if (capacity <= 0) {
			throw new IllegalArgumentException("capacity must be positive");
		}
		this.slotCount = slotCount;
		this.capacity = capacity;
		// multiplyExact throws ArithmeticException when slotCount times capacity overflows an int
		// instead of allocating a wrong size.
		this.slots = new long[Math.multiplyExact(slotCount, capacity)];
		this.selection = new int[capacity];
	}

	static boolean enabled() {
		// A missing property means enabled; any value other than "true", ignoring case, disables
		// batching.
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	static int configuredRows() {
		int configured = Integer.getInteger(ROWS_PROPERTY, DEFAULT_ROWS);
		// Clamped to 1..65536, so 0 gives 1 and 100000 gives 65536; a missing or unparseable
		// property gives 16384.
		return Math.max(1, Math.min(MAX_ROWS, configured));
	}

	void clear() {
		rowCount = 0;
		selectedCount = 0;
	}

	/**
	 * rows must not exceed capacity, or the selection write throws ArrayIndexOutOfBoundsException.
	 */
	void finishRows(int rows) {
		rowCount = rows;
		selectedCount = rows;
		for (int i = 0; i < rows; i++) {
			selection[i] = i;
		}
	}

	long get(int slot, int row) {
		return slots[slot * capacity + row];
	}

	void set(int slot, int row, long value) {
		slots[slot * capacity + row] = value;
	}

	void copyFromRow(long[] source, int targetRow) {
		if (source.length != slotCount) {
			throw new IllegalArgumentException("row slot count does not match batch");
		}
		for (int slot = 0; slot < slotCount; slot++) {
			set(slot, targetRow, source[slot]);
		}
	}

	void copyToRow(int sourceRow, long[] target) {
		if (target.length != slotCount) {
			throw new IllegalArgumentException("row slot count does not match batch");
		}
		for (int slot = 0; slot < slotCount; slot++) {
			target[slot] = get(slot, sourceRow);
		}
	}
}
