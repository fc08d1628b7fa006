/*
 * Builds and checks a fixed-size 42-byte record that ties a 16-byte generation and a transaction
 * id to a next-id value and ends with a CRC32 checksum. encode writes a header, the generation,
 * the transaction id, the next id and then the checksum. trustedNextId reads the same layout back
 * and returns the next id only when the header, the generation, the transaction id, the range and
 * the checksum all match; otherwise it returns -1.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;

final class ReferenceCountProof {
	static final byte[] KEY = "refcounts-exact".getBytes(StandardCharsets.US_ASCII);
	static final byte[] GENERATION_KEY = "refcounts-generation".getBytes(StandardCharsets.US_ASCII);
	static final byte[] ALLOCATION_KEY = "allocation-highwater".getBytes(StandardCharsets.US_ASCII);
	static final int GENERATION_BYTES = 16;
	/**
	 * 4 + 1 + 1 + 16 + 8 + 8 + 4 = 42 bytes, which is header, generation, two longs and checksum;
	 * both methods depend on this exact size.
	 */
	static final int BYTES = Integer.BYTES + 2 * Byte.BYTES + GENERATION_BYTES + 2 * Long.BYTES + Integer.BYTES;
	/**
	 * Inclusive upper bound (2^56) on the next id, enforced by both encode and trustedNextId.
	 */
	static final long MAX_NEXT_ID = 1L << 56;

	private static final int MAGIC = 0x52434558;
	private static final byte SCHEMA = 1;
	private static final byte OWNER_GRAPH_ALGORITHM = 1;

	private ReferenceCountProof() {
	}

	static byte[] encode(byte[] generation, long transactionId, long nextId) {
		// Accepted next ids run from 1 to 2^56, so zero or a negative value can never be encoded;
		// this also keeps the -1 failure result unambiguous.
		if (generation.length != GENERATION_BYTES || transactionId < 0 || nextId <= 0 || nextId > MAX_NEXT_ID) {
			throw new IllegalArgumentException("Invalid reference-count proof authority");
		}
		ByteBuffer buffer = ByteBuffer.allocate(BYTES);
		buffer.putInt(MAGIC).put(SCHEMA).put(OWNER_GRAPH_ALGORITHM).put(generation)
				.putLong(transactionId).putLong(nextId);
		CRC32 crc = new CRC32();
		// The checksum covers the first 38 bytes, which is everything except the checksum itself.
		crc.update(buffer.array(), 0, buffer.position());
		buffer.putInt((int) crc.getValue());
		return buffer.array();
	}

	static long trustedNextId(ByteBuffer proof, byte[] generation, long transactionId) {
		if (proof == null || proof.remaining() != BYTES || generation == null || generation.length != GENERATION_BYTES) {
			return -1;
		}
		byte[] bytes = new byte[BYTES];
		// Reading from a duplicate leaves the caller's buffer position unchanged.
		proof.duplicate().get(bytes);
		ByteBuffer buffer = ByteBuffer.wrap(bytes);
		if (buffer.getInt() != MAGIC || buffer.get() != SCHEMA || buffer.get() != OWNER_GRAPH_ALGORITHM) {
			return -1;
		}
		byte[] actualGeneration = new byte[GENERATION_BYTES];
		buffer.get(actualGeneration);
		if (!Arrays.equals(actualGeneration, generation) || buffer.getLong() != transactionId) {
			return -1;
		}
		long nextId = buffer.getLong();
		CRC32 crc = new CRC32();
		crc.update(bytes, 0, BYTES - Integer.BYTES);
		// The CRC value is truncated to an int on both sides, so the comparison matches the value
		// encode stored.
		return nextId > 0 && nextId <= MAX_NEXT_ID && buffer.getInt() == (int) crc.getValue() ? nextId : -1;
	}
}
