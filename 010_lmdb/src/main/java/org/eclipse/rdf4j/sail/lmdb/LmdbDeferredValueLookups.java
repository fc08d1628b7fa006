package org.eclipse.rdf4j.sail.lmdb;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.concurrent.Executor;

/**
 * Collects deferred value-to-ID lookups in sorted spill runs and streams them back ordered by key bytes.
 */
final class LmdbDeferredValueLookups implements Closeable {

	/** Longest key, in bytes, that fits the packed encoding. */
	static final int MAX_KEY_BYTES = 16;

	/** The four packed words are ordered as key0, key1, key2, then value ID. */
	private static final int[] KEY_ORDER = { 0, 1, 2, 3 };

	private final LmdbRunCollector runs;

	LmdbDeferredValueLookups(Path directory, int chunkRows, int slices, Executor threads) {
		runs = new LmdbRunCollector("values", directory, new int[][] { KEY_ORDER }, chunkRows, slices, threads);
	}

	void add(byte[] key, int length, long id) throws IOException {
		// Keys must be 1 to 16 bytes long; an empty key is rejected.
		if (length < 1 || length > MAX_KEY_BYTES) {
			throw new IllegalArgumentException("Deferred lookup key of " + length + " bytes");
		}
		// The three chunks hold 7, 7 and 2 bytes and preserve the lexicographic byte order up to 16 bytes. Storing the
		// length as the low byte of the third chunk prevents trailing zero bytes from colliding with a shorter key.
		long k0 = 0, k1 = 0, k2 = 0;
		for (int i = 0; i < 7; i++)
			k0 = (k0 << 8) | (i < length ? (key[i] & 255) : 0);
		for (int i = 7; i < 14; i++)
			k1 = (k1 << 8) | (i < length ? (key[i] & 255) : 0);
		for (int i = 14; i < 16; i++)
			k2 = (k2 << 8) | (i < length ? (key[i] & 255) : 0);
		// Each of the first two words holds at most 56 bits, so it stays non-negative. For
		// example, the bytes 01 02 03 pack as k0 = 0x01020300000000, k1 = 0 and a third word of 3.
		runs.add(k0, k1, (k2 << 8) | length, id);
	}

	void add(ByteBuffer key, long id) throws IOException {
		int length = key.remaining();
		byte[] bytes = new byte[length];
		// The absolute bulk get leaves the caller's buffer position unchanged.
		key.get(key.position(), bytes);
		add(bytes, length, id);
	}

	void commit() {
		runs.commit();
	}

	void rollback() {
		runs.rollback();
	}

	long committedRecords() {
		return runs.committedRows();
	}

	Source complete() throws IOException {
		// Only one key order was registered, so its run set is at index 0.
		return new Source(new LmdbSortedRuns.Merge(runs.completeRuns().get(0), KEY_ORDER, false));
	}

	@Override
	public void close() throws IOException {
		runs.close();
	}

	/** Streams the merged lookups and fails if one key was recorded twice. */
	static final class Source implements Closeable {
		private final LmdbSortedRuns.Merge merge;
		private final long[] row = new long[4], previous = new long[3];
		private boolean hasPrevious;

		private Source(LmdbSortedRuns.Merge merge) {
			this.merge = merge;
		}

		/** Returns the ID and writes the reconstructed key bytes, or -1 when exhausted. */
		long next(ByteBuffer key) throws IOException {
			if (!merge.next(row))
				return -1;
			// Merge order brings equal keys next to each other, so comparing only the key words
			// with the previous row finds every duplicate, whatever their IDs.
			if (hasPrevious && Long.compareUnsigned(previous[0], row[0]) == 0
					&& Long.compareUnsigned(previous[1], row[1]) == 0 && previous[2] == row[2])
				throw new IOException("Deferred value lookup key was recorded twice");
			System.arraycopy(row, 0, previous, 0, 3);
			hasPrevious = true;
			int length = (int) (row[2] & 255);
			// The caller's buffer must have room for the key length, up to 16 bytes.
			key.clear();
			for (int i = 0; i < length; i++) {
				long word = i < 7 ? row[0] : i < 14 ? row[1] : row[2];
				// Bytes 14 and 15 sit above the length byte in the third word, so their shifts are
				// 16 and 8.
				int shift = i < 7 ? (8 * (6 - i)) : i < 14 ? (8 * (13 - i)) : (8 * (16 - i));
				key.put((byte) (word >>> shift));
			}
			key.flip();
			return row[3];
		}

		@Override
		public void close() throws IOException {
			merge.close();
		}
	}
}
