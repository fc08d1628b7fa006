/*
 * Reads back one spilled sort run file, record by record, and deletes the file on close or when
 * the header is bad. In the row-major layout, a magic number is followed by slot count, key count
 * and a long row count, and each record holds every slot. In the other layout, the header is slot
 * count, key count and an int row count. There each record holds only the key slots, and the
 * remaining slots sit in a payload section after all key records. For each record, callers call
 * advance and then copyCurrent.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class RunReader implements AutoCloseable {

	static final int ROW_MAJOR_MAGIC = 0x8E180001;

	final boolean rowMajor;
	final Path path;
	final DataInputStream keyInput;
	final DataInputStream payloadInput;
	final long[] keys;
	final int slotCount;
	final int keyCount;
	long remaining;
	long ordinal;
	boolean closed;

	RunReader(Path path, int expectedSlotCount, int expectedKeyCount) throws IOException {
		this(path, expectedSlotCount, expectedKeyCount, 65536);
	}

	RunReader(Path path, int expectedSlotCount, int expectedKeyCount, int ioBufferBytes) throws IOException {
		this.path = path;
		DataInputStream openedKeys = new DataInputStream(
				new BufferedInputStream(Files.newInputStream(path), ioBufferBytes));
		DataInputStream openedPayload = null;
		try {
			int header = openedKeys.readInt();
			// The first int is either the magic number or, in the other layout, already the slot
			// count.
			rowMajor = header == ROW_MAJOR_MAGIC;
			int slots = rowMajor ? openedKeys.readInt() : header;
			if (slots != expectedSlotCount) {
				throw new IOException("Native sort run slot count changed from " + expectedSlotCount + " to "
						+ slots);
			}
			int keys = openedKeys.readInt();
			if (keys != expectedKeyCount) {
				throw new IOException("Native sort run key count changed from " + expectedKeyCount + " to " + keys);
			}
			// The row count is a long after the magic number and an int otherwise.
			remaining = rowMajor ? openedKeys.readLong() : openedKeys.readInt();
			if (remaining < 0L) {
				throw new IOException("Negative native sort run length");
			}
			slotCount = slots;
			keyCount = keys;
			this.keys = new long[rowMajor ? slots : keys];
			// Start of the payload section in the int-header layout: three 4-byte header fields,
			// then per record one ordinal and the keys, 8 bytes each. For example, 2 keys and 3
			// records give 12 + 3 * 3 * 8 = 84.
			long keyBytes = 12L + remaining * (1L + keys) * Long.BYTES;
			// A second stream over the same file reads the payload in order. copyCurrent must
			// therefore run exactly once per advanced record, or payload values land on the wrong
			// record.
			if (!rowMajor && keys < slots) {
				openedPayload = new DataInputStream(
						new BufferedInputStream(Files.newInputStream(path), ioBufferBytes));
				openedPayload.skipNBytes(keyBytes);
			}
			keyInput = openedKeys;
			payloadInput = openedPayload;
		} catch (IOException | RuntimeException e) {
			// On any failure, both streams are closed and the file is deleted before the exception
			// is rethrown.
			try {
				openedKeys.close();
			} finally {
				try {
					if (openedPayload != null) {
						openedPayload.close();
					}
				} finally {
					Files.deleteIfExists(path);
				}
			}
			throw e;
		}
	}

	boolean advance() throws IOException {
		if (remaining == 0L) {
			return false;
		}
		ordinal = keyInput.readLong();
		// Each record is its ordinal followed by keys.length longs.
		for (int i = 0; i < keys.length; i++) {
			keys[i] = keyInput.readLong();
		}
		remaining--;
		return true;
	}

	void copyCurrent(long[] destination) throws IOException {
		if (rowMajor) {
			System.arraycopy(keys, 0, destination, 0, slotCount);
			return;
		}
		// The destination needs at least slotCount entries; the key slots come first, then the
		// payload slots.
		System.arraycopy(keys, 0, destination, 0, keyCount);
		for (int slot = keyCount; slot < slotCount; slot++) {
			destination[slot] = payloadInput.readLong();
		}
	}

	@Override
	public void close() {
		// The closed flag makes repeated closes do nothing, so a deletion is never counted twice.
		if (closed) {
			return;
		}
		closed = true;
		try {
			keyInput.close();
		} catch (IOException ignored) {
			// Continue with payload closure and file deletion.
		}
		try {
			if (payloadInput != null) {
				payloadInput.close();
			}
		} catch (IOException ignored) {
			// Continue with file deletion.
		} finally {
			try {
				// Only an actual deletion is counted, in the counter that matches the layout.
				if (Files.deleteIfExists(path)) {
					(rowMajor ? NativeSpillSort.DELETED_MERGED_RUNS : NativeSpillSort.DELETED_RUNS)
							.incrementAndGet();
				}
			} catch (IOException ignored) {
				// Deletion failures are ignored.
			}
		}
	}
}
