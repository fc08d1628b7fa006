package org.eclipse.rdf4j.sail.lmdb.factor;

import java.util.Arrays;

/**
 * Expands the demanded factors of a row into their product: each step gives one value per expanded slot, and the
 * exact multiplicity of the step is the row's multiplicity times the weights of those values. Factors that are not
 * demanded stay deferred.
 */
public final class FactorProductCursor implements AutoCloseable {

	private final int window;
	private final long[][] values;
	private final long[][] weights;
	private final int[] sizes;
	private final int[] positions;
	private int[] expanded = new int[0];
	private long expandedMask;
	private long multiplicity;
	private boolean started;
	private boolean exhausted = true;

	public FactorProductCursor(int slots, int window) {
		this.window = Math.max(1, window);
		values = new long[slots][];
		weights = new long[slots][];
		sizes = new int[slots];
		positions = new int[slots];
	}

	/**
	 * Binds the factors of the environment whose slots the demand names. With {@code unitWeights}, every value counts
	 * once instead of by its weight.
	 */
	public void bind(FactorEnvironment factors, long demand, long multiplicity, boolean unitWeights) {
		expandedMask = factors.mask() & demand;
		expanded = new int[Long.bitCount(expandedMask)];
		this.multiplicity = multiplicity;
		int i = 0;
		boolean empty = false;
		for (long rest = expandedMask; rest != 0L; rest &= rest - 1L) {
			int slot = Long.numberOfTrailingZeros(rest);
			expanded[i++] = slot;
			load(slot, factors.batch(slot), factors.lane(slot), unitWeights);
			empty |= sizes[slot] == 0;
		}
		started = false;
		exhausted = empty;
	}

	private void load(int slot, BorrowedFactorBatch batch, int lane, boolean unitWeights) {
		int size = 0;
		long[] slotValues = values[slot] == null ? new long[window] : values[slot];
		long[] slotWeights = weights[slot] == null ? new long[window] : weights[slot];
		try (BorrowedFactorBatch.Cursor cursor = batch.cursor(window)) {
			cursor.bind(batch, lane);
			int count;
			while ((count = cursor.nextWindow()) != 0) {
				if (size + count > slotValues.length) {
					int capacity = Math.max(size + count, slotValues.length * 2);
					slotValues = Arrays.copyOf(slotValues, capacity);
					slotWeights = Arrays.copyOf(slotWeights, capacity);
				}
				System.arraycopy(cursor.windowValues(), cursor.windowStart(), slotValues, size, count);
				System.arraycopy(cursor.windowWeights(), cursor.windowStart(), slotWeights, size, count);
				size += count;
			}
		}
		if (unitWeights) {
			Arrays.fill(slotWeights, 0, size, 1L);
		}
		values[slot] = slotValues;
		weights[slot] = slotWeights;
		sizes[slot] = size;
		positions[slot] = 0;
	}

	/** Moves to the next combination of the expanded values; a row without expanded slots yields once. */
	public boolean next() {
		if (exhausted) {
			return false;
		}
		if (!started) {
			started = true;
			return true;
		}
		for (int i = expanded.length - 1; i >= 0; i--) {
			int slot = expanded[i];
			if (++positions[slot] < sizes[slot]) {
				return true;
			}
			positions[slot] = 0;
		}
		exhausted = true;
		return false;
	}

	public long expandedMask() {
		return expandedMask;
	}

	public long value(int slot) {
		return values[slot][positions[slot]];
	}

	/** The row's multiplicity times the weights of the current values. */
	public long exactMultiplicity() {
		long product = multiplicity;
		for (int slot : expanded) {
			product = Math.multiplyExact(product, weights[slot][positions[slot]]);
		}
		return product;
	}

	@Override
	public void close() {
		exhausted = true;
		expanded = new int[0];
		expandedMask = 0L;
	}
}
