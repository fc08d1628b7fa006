/*
 * Records which positive value IDs have been seen, keeping `contiguousId` as the end of a complete
 * run starting at 1 and `maxId` as the largest ID seen. An ID that does not extend the run is
 * stored as a bit in a bitmap kept in a temporary file, which is accessed through two 8 KiB page
 * buffers. When the run grows, `add` pulls it forward over bits that are already set. `close`
 * closes the file and deletes it.
 */
package org.eclipse.rdf4j.sail.nativerdf.wal;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * Exact value-ID coverage, tracked as a contiguous prefix plus a bitmap spilled to a temporary file for IDs that
 * arrive out of order.
 */
final class ValueStoreWalCoverage implements AutoCloseable {

	private static final int PAGE_BYTES = 8 * 1024;

	private final Path directory;

	private int contiguousId;

	private int maxId;

	private Path spillPath;
	private RandomAccessFile spill;
	private BitmapPage current;
	private BitmapPage previous;

	ValueStoreWalCoverage(Path directory) {
		this.directory = directory;
	}

	void add(int id) throws IOException {
		if (id <= 0) {
			throw new IOException("Invalid non-positive value ID in WAL: " + id);
		}
		maxId = Math.max(maxId, id);
		if (id <= contiguousId) {
			return;
		}
		// Extends the run. With `contiguousId` 3 and bits for 5 and 6 already set, `add(4)` sets
		// it to 4, then `contains(5)` and `contains(6)` advance it to 6.
		if (id == contiguousId + 1L) {
			contiguousId = id;
			// The scan stops at `maxId` because no higher bit can be set, and it is skipped
			// entirely while no bitmap exists.
			while (spill != null && contiguousId < maxId && contains(contiguousId + 1)) {
				contiguousId++;
			}
			return;
		}
		if (spill == null) {
			spillPath = Files.createTempFile(directory, "wal-coverage-", ".tmp");
			spill = new RandomAccessFile(spillPath.toFile(), "rw");
			current = new BitmapPage();
			previous = new BitmapPage();
		}
		// ID n maps to bit (n-1)&7 of byte (n-1)/8, so ID 10 is bit 1 of byte 1.
		long byteOffset = (id - 1L) >>> 3;
		BitmapPage page = loadPage(byteOffset);
		page.bytes[(int) (byteOffset - page.offset)] |= (byte) (1 << ((id - 1) & 7));
		page.dirty = true;
	}

	int contiguousId() {
		return contiguousId;
	}

	int maxId() {
		return maxId;
	}

	private boolean contains(int id) throws IOException {
		long byteOffset = (id - 1L) >>> 3;
		BitmapPage page = loadPage(byteOffset);
		return (page.bytes[(int) (byteOffset - page.offset)] & (1 << ((id - 1) & 7))) != 0;
	}

	/**
	 * Page offsets are rounded down to multiples of `PAGE_BYTES`. A miss reuses the `previous`
	 * slot: it writes back that slot if dirty, zero-fills it, reads whatever part of the page the
	 * file holds, and swaps it into `current`. The dirty flag travels with its buffer, so the old
	 * current page is written back only when it is later evicted.
	 */
	private BitmapPage loadPage(long byteOffset) throws IOException {
		long requested = (byteOffset / PAGE_BYTES) * PAGE_BYTES;
		if (requested == current.offset) {
			return current;
		}
		if (requested != previous.offset) {
			if (previous.dirty) {
				spill.seek(previous.offset);
				spill.write(previous.bytes);
				previous.dirty = false;
			}
			Arrays.fill(previous.bytes, (byte) 0);
			long available = spill.length() - requested;
			if (available > 0) {
				spill.seek(requested);
				spill.readFully(previous.bytes, 0, (int) Math.min(PAGE_BYTES, available));
			}
			previous.offset = requested;
		}
		BitmapPage oldCurrent = current;
		current = previous;
		previous = oldCurrent;
		return current;
	}

	private static final class BitmapPage {
		private final byte[] bytes = new byte[PAGE_BYTES];
		/**
		 * -1 matches no real page offset, so the first lookup into an empty slot always loads from
		 * the file.
		 */
		private long offset = -1;
		private boolean dirty;
	}

	@Override
	public void close() throws IOException {
		// The `finally` block still deletes the temporary file when closing it throws.
		try {
			if (spill != null) {
				spill.close();
			}
		} finally {
			if (spillPath != null) {
				Files.deleteIfExists(spillPath);
			}
		}
	}
}
