package org.eclipse.rdf4j.sail.lmdb.csf;

/**
 * Little-endian reads and writes of the fixed-width fields of CSF pages held in byte arrays.
 */
final class LeBytes {

	private LeBytes() {
	}

	static void putShort(byte[] page, int at, int value) {
		page[at] = (byte) value;
		page[at + 1] = (byte) (value >>> 8);
	}

	static void putInt(byte[] page, int at, int value) {
		for (int i = 0; i < 4; i++) {
			page[at + i] = (byte) (value >>> (8 * i));
		}
	}

	static void putLong(byte[] page, int at, long value) {
		for (int i = 0; i < 8; i++) {
			page[at + i] = (byte) (value >>> (8 * i));
		}
	}

	static int getUnsignedShort(byte[] page, int at) {
		return (page[at] & 0xff) | (page[at + 1] & 0xff) << 8;
	}

	static int getInt(byte[] page, int at) {
		int value = 0;
		for (int i = 3; i >= 0; i--) {
			value = value << 8 | (page[at + i] & 0xff);
		}
		return value;
	}

	static long getLong(byte[] page, int at) {
		long value = 0;
		for (int i = 7; i >= 0; i--) {
			value = value << 8 | (page[at + i] & 0xff);
		}
		return value;
	}

	/** Rounds up to a multiple of 8. */
	static int align8(int offset) {
		return (offset + 7) & ~7;
	}
}
