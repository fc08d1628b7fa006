/*
 * Holds a long array whose estimated heap size is charged to a per-query memory ledger. Creation
 * reserves the bytes first and returns null when the ledger refuses them. Growth asks the
 * reservation for the larger size before copying the array. The array is replaced on growth, so
 * callers must re-read values() after a successful ensureCapacity. close drops the array and
 * releases the reservation.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/**
 * {@code long[]} whose allocation is accounted against a query memory reservation.
 *
 * <p>
 * A denied growth leaves the array unchanged.
 */
final class LmdbAdaptiveLongArray implements AutoCloseable {
	/**
	 * Fixed per-array overhead added to the element bytes when estimating the charge.
	 */
	private static final long ARRAY_HEADER_BYTES = 16L;

	/**
	 * When set, tryCreate(row, length) uses this manager instead of the process-wide one.
	 */
	static volatile LmdbQueryMemoryManager queryMemoryOverride;

	private final LmdbQueryMemoryManager.Reservation reservation;
	private long[] values;
	private long accountedBytes;

	private LmdbAdaptiveLongArray(LmdbQueryMemoryManager.Reservation reservation, long[] values, long accountedBytes) {
		this.reservation = reservation;
		this.values = values;
		this.accountedBytes = accountedBytes;
	}

	static LmdbAdaptiveLongArray tryCreate(RowState row, int length) {
		var override = queryMemoryOverride;
		return tryCreate(row, length, override != null ? override : LmdbQueryMemoryManager.process());
	}

	static LmdbAdaptiveLongArray tryCreate(RowState row, int length, LmdbQueryMemoryManager queryMemory) {
		return tryCreate(row.memoryScope.ledger(queryMemory), length);
	}

	static LmdbAdaptiveLongArray tryCreate(LmdbQueryMemoryManager.QueryLedger memory, int length) {
		if (length <= 0) {
			throw new IllegalArgumentException("adaptive array length must be positive");
		}
		long bytes = arrayBytes(length);
		// A null reservation means the ledger denied the bytes, and the caller gets null rather
		// than an exception.
		var reservation = memory.reserve(bytes, null);
		if (reservation == null) {
			return null;
		}
		try {
			return new LmdbAdaptiveLongArray(reservation, new long[length], bytes);
		} catch (OutOfMemoryError allocationFailure) {
			reservation.close();
			return null;
		}
	}

	long[] values() {
		return values;
	}

	int length() {
		return values.length;
	}

	boolean ensureCapacity(int requiredLength) {
		if (requiredLength <= values.length) {
			return true;
		}
		long replacementBytes = arrayBytes(requiredLength);
		// The replacement size is reserved while the old charge is still held, so both arrays are
		// accounted during the copy. The old charge is released only after the swap.
		if (!reservation.tryGrow(replacementBytes)) {
			return false;
		}
		try {
			long[] replacement = Arrays.copyOf(values, requiredLength);
			values = replacement;
			reservation.release(accountedBytes);
			accountedBytes = replacementBytes;
			return true;
		} catch (OutOfMemoryError allocationFailure) {
			// Arrays.copyOf allocates before publishing the replacement, so the old array remains valid.
			reservation.release(replacementBytes);
			return false;
		}
	}

	@Override
	public void close() {
		values = null;
		accountedBytes = 0L;
		reservation.close();
	}

	/**
	 * Example: length 10 gives 16 + 80 = 96 bytes, which is already aligned. addExact and
	 * multiplyExact throw ArithmeticException on overflow.
	 */
	private static long arrayBytes(int length) {
		return align8(Math.addExact(ARRAY_HEADER_BYTES, Math.multiplyExact((long) length, Long.BYTES)));
	}

	private static long align8(long bytes) {
		// Addition binds tighter than &, so this rounds up to a multiple of 8; for example, 97
		// becomes 104.
		return bytes + 7L & ~7L;
	}
}
