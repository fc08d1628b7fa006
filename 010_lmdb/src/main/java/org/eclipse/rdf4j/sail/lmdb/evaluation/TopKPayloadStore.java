/*
 * Keeps one growable array of long values per integer slot, filled from a FlatRowCursor's
 * enumerated branch values, and charges every growth to a MemoBudget before allocating. store sums
 * the length it needs, reserves the entry and value deltas, allocates, then copies each branch's
 * values back to back. It writes an (offset, matches) pair per branch into the caller's packed
 * array. get and copyTo read a stored slot back by offset, and close returns everything that was
 * reserved.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Arena for exact Top-K value payloads.
 *
 * <p>
 * Entries store Top-K value tuples behind fixed int slots. Every allocation and retained entry is reserved against the
 * supplied memo budget before it is made; {@link #close()} releases that reservation.
 * </p>
 *
 * <p>
 * A payload that is too large, or whose reservation is refused by the budget, is not stored and {@code store} returns
 * {@code false}.
 * </p>
 */
@Experimental
final class TopKPayloadStore implements AutoCloseable {
	/**
	 * Smallest capacity for a new payload array or for the first slot table; smaller requests
	 * round up to it.
	 */
	private static final int MIN_CAPACITY = 16;
	/**
	 * Upper bound on every array length here, leaving the headroom below Integer.MAX_VALUE that
	 * some JVMs need for array headers.
	 */
	private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
	/**
	 * Shared empty slot table used before the first store and after close, so nothing is charged
	 * until a slot is stored.
	 */
	private static final long[][] EMPTY_PAYLOADS = new long[0][];

	/**
	 * Exclusive slot bound, clamped into [0, MAX_ARRAY_SIZE]; a negative slot count gives 0, and
	 * then every store throws.
	 */
	private final int maxSlots;
	private final FactorizedTail.MemoBudget budget;
	private long[][] payloads = EMPTY_PAYLOADS;
	/**
	 * Running totals of what this store reserved; close releases exactly these amounts.
	 */
	private int reservedEntries;
	private long reservedValues;
	private boolean closed;

	TopKPayloadStore(int slots, FactorizedTail.MemoBudget budget) {
		this.maxSlots = Math.min(MAX_ARRAY_SIZE, Math.max(0, slots));
		this.budget = budget;
	}

	/**
	 * Copies the enumerated values of every branch into slot {@code slot} and writes each branch's offset and match
	 * count into {@code packed} starting at {@code metadataOffset}.
	 */
	boolean store(int slot, FlatRowCursor cursor, int branchCount, long[] packed, int metadataOffset) {
		if (closed) {
			throw new IllegalStateException("Top-K payload store is closed");
		}
		if (slot < 0 || slot >= maxSlots) {
			throw new IndexOutOfBoundsException(
					"Top-K payload slot " + slot + " outside [0, " + maxSlots + ")");
		}

		// Sums matches times stride over all branches in long arithmetic, returning false before
		// anything is reserved if the total cannot fit one array. Example: strides 2 and 1 with 3
		// and 4 matches need 10 longs.
		long requiredLongs = 0L;
		for (int branch = 0; branch < branchCount; branch++) {
			int stride = cursor.enumValueSlots(branch).length;
			long matches = cursor.enumMatches(branch);
			// The division test stops matches times stride from overflowing before it is added; a
			// zero stride contributes nothing.
			if (stride != 0 && matches > MAX_ARRAY_SIZE / stride) {
				return false;
			}
			requiredLongs += matches * stride;
			if (requiredLongs > MAX_ARRAY_SIZE) {
				return false;
			}
		}
		int required = (int) requiredLongs;
		int oldMetadataCapacity = payloads.length;
		int newMetadataCapacity = grownMetadataCapacity(oldMetadataCapacity, slot + 1, maxSlots);
		// An existing slot array is reused and only grown when too small, so a slot's capacity
		// never shrinks.
		long[] payload = slot < oldMetadataCapacity ? payloads[slot] : null;
		int oldCapacity = payload == null ? 0 : payload.length;
		int newCapacity = required > oldCapacity ? grownCapacity(oldCapacity, required) : oldCapacity;
		// A new entry is charged only when a slot first gets a nonzero array; a slot needing zero
		// values keeps no array and costs no entry.
		int entryDelta = payload == null && newCapacity > 0 ? 1 : 0;
		// The slot table is charged one value per reference. Example: the first store at slot 3
		// needing 40 longs grows the table to 16 and the payload to 64, so valueDelta is 80 and
		// entryDelta is 1.
		long metadataDelta = referenceArrayValues(newMetadataCapacity)
				- referenceArrayValues(oldMetadataCapacity);
		long payloadDelta = newCapacity - (long) oldCapacity;
		long valueDelta = metadataDelta + payloadDelta;
		// Reserving before allocating means a refused budget leaves the store unchanged; zero
		// deltas skip the budget call.
		if ((entryDelta != 0 || valueDelta != 0) && !budget.tryReserve(entryDelta, valueDelta)) {
			return false;
		}

		long[][] newPayloads = payloads;
		long[] newPayload = payload;
		// If an allocation throws, for example OutOfMemoryError, the reservation just made is
		// released before rethrowing, so the budget matches what is actually held.
		try {
			if (newMetadataCapacity != oldMetadataCapacity) {
				newPayloads = Arrays.copyOf(payloads, newMetadataCapacity);
			}
			if (newCapacity != oldCapacity) {
				newPayload = payload == null
						? new long[newCapacity]
						: Arrays.copyOf(payload, newCapacity);
			}
		} catch (RuntimeException | Error failure) {
			budget.release(entryDelta, valueDelta);
			throw failure;
		}
		// newPayload stays null only when nothing is required and the slot had no array; the slot
		// is then left empty.
		if (newPayload != null) {
			newPayloads[slot] = newPayload;
		}
		payloads = newPayloads;
		payload = newPayload;
		reservedEntries += entryDelta;
		reservedValues += valueDelta;

		// Branch runs start at offset 0. For strides 2 and 1 with 3 and 4 matches, packed receives
		// (0, 3) and (6, 4). The int cast is within range because the first loop bounded the
		// total.
		int offset = 0;
		for (int branch = 0; branch < branchCount; branch++) {
			int stride = cursor.enumValueSlots(branch).length;
			long matches = cursor.enumMatches(branch);
			int runLength = (int) (matches * stride);
			packed[metadataOffset + 2 * branch] = offset;
			packed[metadataOffset + 2 * branch + 1] = matches;
			if (runLength > 0) {
				System.arraycopy(cursor.enumValues(branch), 0, payload, offset, runLength);
				offset += runLength;
			}
		}
		return true;
	}

	/**
	 * The offset must fit an int, or Math.toIntExact throws ArithmeticException.
	 */
	long get(int slot, long offset) {
		return payloads[slot][Math.toIntExact(offset)];
	}

	void copyTo(int slot, long offset, long[] target, int targetOffset, int length) {
		System.arraycopy(payloads[slot], Math.toIntExact(offset), target, targetOffset, length);
	}

	/**
	 * Counts only the slot arrays, not the slot table, so it is below reservedValues by the table
	 * length.
	 */
	long retainedCapacity() {
		long retained = 0L;
		for (long[] payload : payloads) {
			if (payload != null) {
				retained += payload.length;
			}
		}
		return retained;
	}

	@Override
	public void close() {
		// A second close releases nothing.
		if (closed) {
			return;
		}
		closed = true;
		// The arrays are dropped before the budget is released, so later reads see an empty table.
		payloads = EMPTY_PAYLOADS;
		budget.release(reservedEntries, reservedValues);
		reservedEntries = 0;
		reservedValues = 0L;
	}

	/**
	 * Doubles from at least MIN_CAPACITY until required fits, returning MAX_ARRAY_SIZE when
	 * another doubling would pass it. Example: current 0 and required 40 step 16, 32, 64.
	 */
	private static int grownCapacity(int current, int required) {
		int capacity = Math.max(MIN_CAPACITY, current);
		while (capacity < required) {
			if (capacity > MAX_ARRAY_SIZE / 2) {
				return MAX_ARRAY_SIZE;
			}
			capacity *= 2;
		}
		return capacity;
	}

	/**
	 * Capped at maximum, with doubling raised to required when doubling alone is too small. Since
	 * slot is below maxSlots, required never exceeds maximum and the loop ends.
	 */
	private static int grownMetadataCapacity(int current, int required, int maximum) {
		if (required <= current) {
			return current;
		}
		int capacity = current == 0 ? Math.min(maximum, Math.max(MIN_CAPACITY, required)) : current;
		while (capacity < required) {
			capacity = (int) Math.min(maximum, Math.max((long) required, capacity * 2L));
		}
		return capacity;
	}

	private static long referenceArrayValues(int length) {
		return length;
	}
}
