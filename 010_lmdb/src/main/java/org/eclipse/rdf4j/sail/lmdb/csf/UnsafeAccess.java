/*
 * Wraps sun.misc.Unsafe for off-heap memory. It allocates and frees raw native blocks, zero-fills
 * them, reads and writes single bytes, reads and writes 16-, 32- and 64-bit values in
 * little-endian order, and copies in bulk between native addresses and byte arrays. The Unsafe
 * instance is obtained by reflection once, during class initialization. The multi-byte accessors
 * swap bytes only on big-endian hosts, so stored values are little-endian whatever the native
 * order.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Objects;

import sun.misc.Unsafe;

final class UnsafeAccess {

	static final Unsafe UNSAFE;
	static final long BYTE_ARRAY_BASE;
	static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

	static {
		try {
			// theUnsafe is a private static field, so field.get(null) reads it. A reflective
			// failure becomes ExceptionInInitializerError, which leaves the class unusable.
			Field field = Unsafe.class.getDeclaredField("theUnsafe");
			field.setAccessible(true);
			UNSAFE = (Unsafe) field.get(null);
			BYTE_ARRAY_BASE = UNSAFE.arrayBaseOffset(byte[].class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private UnsafeAccess() {
	}

	static long allocate(long bytes) {
		// Zero and negative sizes are rejected, so callers must never request an empty block.
		if (bytes <= 0) {
			throw new IllegalArgumentException("bytes must be positive: " + bytes);
		}
		long address = UNSAFE.allocateMemory(bytes);
		// A zero address becomes an OutOfMemoryError, because free would otherwise treat it as no
		// block.
		if (address == 0) {
			throw new OutOfMemoryError("Unsafe.allocateMemory(" + bytes + ") returned 0");
		}
		return address;
	}

	static long allocateZeroed(long bytes) {
		long address = allocate(bytes);
		clear(address, bytes);
		return address;
	}

	static void free(long address) {
		// Address 0 means no block, so freeing a cleared slot does nothing.
		if (address != 0) {
			UNSAFE.freeMemory(address);
		}
	}

	static void clear(long address, long bytes) {
		if (bytes < 0) {
			throw new IllegalArgumentException("bytes must not be negative: " + bytes);
		}
		if (bytes > 0) {
			UNSAFE.setMemory(address, bytes, (byte) 0);
		}
	}

	static byte getByte(long address) {
		return UNSAFE.getByte(address);
	}

	static int getUnsignedByte(long address) {
		return UNSAFE.getByte(address) & 0xff;
	}

	static int getUnsignedByte(byte[] array, int index) {
		// The index is added to the byte[] base offset without a bounds check.
		return UNSAFE.getByte(array, BYTE_ARRAY_BASE + index) & 0xff;
	}

	static void putByte(long address, byte value) {
		UNSAFE.putByte(address, value);
	}

	static short getShortLE(long address) {
		short value = UNSAFE.getShort(address);
		// On a big-endian host the native read is swapped, so stored bytes 0x34 0x12 read back as
		// 0x1234 on either byte order.
		return LITTLE_ENDIAN ? value : Short.reverseBytes(value);
	}

	static int getUnsignedShortLE(long address) {
		// Widens without sign extension, so 0xFFFF gives 65535 rather than -1.
		return Short.toUnsignedInt(getShortLE(address));
	}

	static void putShortLE(long address, short value) {
		UNSAFE.putShort(address, LITTLE_ENDIAN ? value : Short.reverseBytes(value));
	}

	static int getIntLE(long address) {
		int value = UNSAFE.getInt(address);
		return LITTLE_ENDIAN ? value : Integer.reverseBytes(value);
	}

	static long getUnsignedIntLE(long address) {
		return Integer.toUnsignedLong(getIntLE(address));
	}

	static void putIntLE(long address, int value) {
		UNSAFE.putInt(address, LITTLE_ENDIAN ? value : Integer.reverseBytes(value));
	}

	static long getLongLE(long address) {
		long value = UNSAFE.getLong(address);
		return LITTLE_ENDIAN ? value : Long.reverseBytes(value);
	}

	static void putLongLE(long address, long value) {
		UNSAFE.putLong(address, LITTLE_ENDIAN ? value : Long.reverseBytes(value));
	}

	static void copyMemory(long source, long destination, long bytes) {
		if (bytes < 0) {
			throw new IllegalArgumentException("bytes must not be negative: " + bytes);
		}
		if (bytes > 0) {
			// Null base objects make source and destination absolute native addresses.
			UNSAFE.copyMemory(null, source, null, destination, bytes);
		}
	}

	static void copyFromArray(byte[] source, int sourceOffset, long destination, int length) {
		Objects.requireNonNull(source, "source");
		// The offset and length are checked against the array before the raw copy, so a negative
		// or overflowing range throws IndexOutOfBoundsException.
		Objects.checkFromIndexSize(sourceOffset, length, source.length);
		if (length > 0) {
			UNSAFE.copyMemory(source, BYTE_ARRAY_BASE + sourceOffset, null, destination, length);
		}
	}

	static void copyToArray(long source, byte[] destination, int destinationOffset, int length) {
		Objects.requireNonNull(destination, "destination");
		Objects.checkFromIndexSize(destinationOffset, length, destination.length);
		if (length > 0) {
			UNSAFE.copyMemory(null, source, destination, BYTE_ARRAY_BASE + destinationOffset, length);
		}
	}
}
