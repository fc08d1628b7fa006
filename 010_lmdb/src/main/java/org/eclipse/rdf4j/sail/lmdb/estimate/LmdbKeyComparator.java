/*
 * Orders a search key held in a byte array against a key stored in a ByteBuffer and returns a sign
 * as a Comparator does. The two overloads without flags always use unsigned byte-wise order. The
 * flag-aware overload picks reverse, integer or byte-wise order from the database flags. Integer
 * keys are decoded in the caller's byte order.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Compares keys using the persisted LMDB key-layout flags.
 * <p>
 * The default LMDB comparator is byte-wise unsigned lexicographic comparison with shorter prefixes sorting first. For
 * databases persisted with MDB_INTEGERKEY or MDB_REVERSEKEY, compare using the corresponding LMDB semantics.
 */
final class LmdbKeyComparator {

	private LmdbKeyComparator() {
	}

	/**
	 * The result is the difference of the first unequal bytes; if every shared byte is equal, it
	 * is the sign of the length difference. Example: {0x01} against {0x01, 0x00} gives -1, because
	 * a prefix sorts first.
	 */
	static int compare(byte[] left, int leftLength, ByteBuffer right, int rightOffset, int rightLength) {
		return compareUnsignedBytes(left, leftLength, right, rightOffset, rightLength);
	}

	static int compare(ByteBuffer left, int leftOffset, int leftLength, byte[] right, int rightLength) {
		// Swaps the operands and negates, so the buffer key can stand on the left. Negation cannot
		// overflow, since results lie between -255 and 255.
		return -compareUnsignedBytes(right, rightLength, left, leftOffset, leftLength);
	}

	static int compare(byte[] left, int leftLength, ByteBuffer right, int rightOffset, int rightLength,
			int databaseFlags, ByteOrder byteOrder) throws IOException {
		// MDB_REVERSEKEY is tested first, so a database with both key flags set is compared in
		// reverse byte order.
		if ((databaseFlags & LmdbFormat.MDB_REVERSEKEY) != 0) {
			return compareReverse(left, leftLength, right, rightOffset, rightLength);
		} else if ((databaseFlags & LmdbFormat.MDB_INTEGERKEY) != 0) {
			return compareInteger(left, leftLength, right, rightOffset, rightLength, byteOrder);
		}
		return compareUnsignedBytes(left, leftLength, right, rightOffset, rightLength);
	}

	private static int compareUnsignedBytes(byte[] left, int leftLength, ByteBuffer right, int rightOffset,
			int rightLength) {
		int length = Math.min(leftLength, rightLength);
		for (int i = 0; i < length; i++) {
			// Masking makes the bytes unsigned: 0x80 against 0x7F gives 128 - 127 = 1, where
			// signed bytes would give a negative result.
			int diff = (left[i] & 0xFF) - (right.get(rightOffset + i) & 0xFF);
			if (diff != 0) {
				return diff;
			}
		}
		return Integer.compare(leftLength, rightLength);
	}

	private static int compareReverse(byte[] left, int leftLength, ByteBuffer right, int rightOffset, int rightLength) {
		int length = Math.min(leftLength, rightLength);
		// Walks both keys from their last byte backwards. Example: {0x01, 0x02} against {0x02,
		// 0x01} first compares 0x02 with 0x01 and returns 1.
		for (int i = 1; i <= length; i++) {
			int diff = (left[leftLength - i] & 0xFF) - (right.get(rightOffset + rightLength - i) & 0xFF);
			if (diff != 0) {
				return diff;
			}
		}
		return Integer.compare(leftLength, rightLength);
	}

	private static int compareInteger(byte[] left, int leftLength, ByteBuffer right, int rightOffset, int rightLength,
			ByteOrder byteOrder) throws IOException {
		// Both keys must have the same width of 4 or 8 bytes, otherwise an IOException is thrown
		// rather than comparing mixed widths.
		if (leftLength != rightLength || (leftLength != Integer.BYTES && leftLength != Long.BYTES)) {
			throw new IOException("MDB_INTEGERKEY requires equal 4- or 8-byte keys: left=" + leftLength + ", right="
					+ rightLength);
		}
		if (leftLength == Integer.BYTES) {
			// The comparison is unsigned, so 0xFFFFFFFF sorts after 1.
			return Integer.compareUnsigned(readInt(left, 0, byteOrder), readInt(right, rightOffset, byteOrder));
		}
		return Long.compareUnsigned(readLong(left, 0, byteOrder), readLong(right, rightOffset, byteOrder));
	}

	private static int readInt(byte[] value, int offset, ByteOrder byteOrder) {
		// In little-endian order byte 0 is the least significant: bytes 01 00 00 00 read as 1,
		// while in big-endian order they read as 0x01000000.
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			return (value[offset] & 0xFF)
					| ((value[offset + 1] & 0xFF) << 8)
					| ((value[offset + 2] & 0xFF) << 16)
					| ((value[offset + 3] & 0xFF) << 24);
		}
		return ((value[offset] & 0xFF) << 24)
				| ((value[offset + 1] & 0xFF) << 16)
				| ((value[offset + 2] & 0xFF) << 8)
				| (value[offset + 3] & 0xFF);
	}

	private static int readInt(ByteBuffer value, int offset, ByteOrder byteOrder) {
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			return (value.get(offset) & 0xFF)
					| ((value.get(offset + 1) & 0xFF) << 8)
					| ((value.get(offset + 2) & 0xFF) << 16)
					| ((value.get(offset + 3) & 0xFF) << 24);
		}
		return ((value.get(offset) & 0xFF) << 24)
				| ((value.get(offset + 1) & 0xFF) << 16)
				| ((value.get(offset + 2) & 0xFF) << 8)
				| (value.get(offset + 3) & 0xFF);
	}

	private static long readLong(byte[] value, int offset, ByteOrder byteOrder) {
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			// Each half is widened unsigned, so a low word with its top bit set does not
			// sign-extend over the high word.
			return Integer.toUnsignedLong(readInt(value, offset, byteOrder))
					| (Integer.toUnsignedLong(readInt(value, offset + 4, byteOrder)) << 32);
		}
		return (Integer.toUnsignedLong(readInt(value, offset, byteOrder)) << 32)
				| Integer.toUnsignedLong(readInt(value, offset + 4, byteOrder));
	}

	private static long readLong(ByteBuffer value, int offset, ByteOrder byteOrder) {
		if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
			return Integer.toUnsignedLong(readInt(value, offset, byteOrder))
					| (Integer.toUnsignedLong(readInt(value, offset + 4, byteOrder)) << 32);
		}
		return (Integer.toUnsignedLong(readInt(value, offset, byteOrder)) << 32)
				| Integer.toUnsignedLong(readInt(value, offset + 4, byteOrder));
	}
}
