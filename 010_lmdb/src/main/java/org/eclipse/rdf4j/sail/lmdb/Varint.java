package org.eclipse.rdf4j.sail.lmdb;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Unsigned variable-length integers whose encoded bytes sort like the values: 0-240 take one byte, 241-2287 two
 * (first byte 241 + ((v - 240) >> 8), then the low byte), 2288-67823 three (249, then v - 2288 big-endian), and
 * larger values a first byte of 247 + n followed by n big-endian bytes (n = 3..8).
 */
public final class Varint {

	private Varint() {
	}

	/** Number of bytes that the unsigned varint of {@code value} takes. */
	public static int calcLengthUnsigned(long value) {
		if (value < 0) {
			throw new IllegalArgumentException("negative value cannot be encoded as varint: " + value);
		}
		if (value <= 240) {
			return 1;
		}
		if (value <= 2287) {
			return 2;
		}
		if (value <= 67823) {
			return 3;
		}
		int bytes = (Long.SIZE - Long.numberOfLeadingZeros(value) + 7) / 8;
		return 1 + Math.max(3, bytes);
	}

	/** Total encoded length given the first byte (0..255). */
	public static int firstToLength(int firstByte) {
		int first = firstByte & 0xff;
		if (first <= 240) {
			return 1;
		}
		if (first <= 248) {
			return 2;
		}
		if (first == 249) {
			return 3;
		}
		return first - 246;
	}

	public static int firstToLength(byte firstByte) {
		return firstToLength(firstByte & 0xff);
	}

	public static void writeUnsigned(ByteBuffer bb, long value) {
		int length = calcLengthUnsigned(value);
		if (length == 1) {
			bb.put((byte) value);
		} else if (length == 2) {
			long adjusted = value - 240;
			bb.put((byte) ((adjusted >>> 8) + 241));
			bb.put((byte) adjusted);
		} else if (length == 3 && value <= 67823) {
			long adjusted = value - 2288;
			bb.put((byte) 249);
			bb.put((byte) (adjusted >>> 8));
			bb.put((byte) adjusted);
		} else {
			int payloadBytes = length - 1;
			bb.put((byte) (247 + payloadBytes));
			for (int i = payloadBytes - 1; i >= 0; i--) {
				bb.put((byte) (value >>> (i * 8)));
			}
		}
	}

	/** Writes each value of {@code values} in turn. */
	public static void writeListUnsigned(ByteBuffer bb, long[] values) {
		for (long value : values) {
			writeUnsigned(bb, value);
		}
	}

	/** Reads one varint at the buffer's position and advances it. */
	public static long readUnsigned(ByteBuffer bb) {
		int first = bb.get() & 0xff;
		if (first <= 240) {
			return first;
		}
		if (first <= 248) {
			return 240 + ((long) (first - 241) << 8) + (bb.get() & 0xff);
		}
		if (first == 249) {
			return 2288 + ((long) (bb.get() & 0xff) << 8) + (bb.get() & 0xff);
		}
		long value = 0;
		for (int i = first - 247; i > 0; i--) {
			value = (value << 8) | (bb.get() & 0xff);
		}
		return value;
	}

	/** Reads the varint that starts at native {@code address}, whose first byte was already read. */
	public static long readUnsigned(long address, int firstByte) {
		int first = firstByte & 0xff;
		if (first <= 240) {
			return first;
		}
		if (first <= 248) {
			return 240 + ((long) (first - 241) << 8) + (MemoryUtil.memGetByte(address + 1) & 0xff);
		}
		if (first == 249) {
			return 2288 + ((long) (MemoryUtil.memGetByte(address + 1) & 0xff) << 8)
					+ (MemoryUtil.memGetByte(address + 2) & 0xff);
		}
		long value = 0;
		int bytes = first - 247;
		for (int i = 1; i <= bytes; i++) {
			value = (value << 8) | (MemoryUtil.memGetByte(address + i) & 0xff);
		}
		return value;
	}

	/** Moves the buffer's position past one varint. */
	public static void skipUnsigned(ByteBuffer bb) {
		int first = bb.get(bb.position()) & 0xff;
		bb.position(bb.position() + firstToLength(first));
	}
}
