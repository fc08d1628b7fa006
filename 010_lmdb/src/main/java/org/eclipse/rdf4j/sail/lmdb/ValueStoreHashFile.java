/*
 * Keeps a memory-mapped cache of one 32-bit big-endian hash per id, stored at byte offset id*4 in
 * a file mapped in 256 MiB segments that all share one arena. Opening always starts empty: the
 * constructor removes the integrity marker and truncates the data file. put grows the mapping one
 * whole segment at a time, while get and clear never grow it and treat unmapped slots as holding
 * 0. A normal close forces the mappings, unmaps them and writes the marker file; delete or a
 * failed close removes the files instead.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

final class ValueStoreHashFile implements AutoCloseable {

	static final String FILE_NAME = "hashes.dat";
	static final String INTEGRITY_FILE_NAME = "hashes.dat.integrity";

	/**
	 * The segment size is a multiple of Integer.BYTES, so a 4-byte slot never straddles two
	 * segments.
	 */
	private static final long SEGMENT_SIZE = 1024L * 1024L * 256L;
	private static final String INTEGRITY_VERSION = "2";
	private static final String VERSION_KEY = "version";
	private static final ValueLayout.OfInt HASH_LAYOUT = ValueLayout.JAVA_INT_UNALIGNED
			.withOrder(ByteOrder.BIG_ENDIAN);

	private final File file;
	private final File integrityFile;
	/**
	 * Segment i covers file bytes from i*SEGMENT_SIZE, and segment() relies on every segment
	 * before the last being exactly SEGMENT_SIZE long.
	 */
	private final List<MemorySegment> segments = new ArrayList<>();

	private FileChannel channel;
	private Arena arena;
	private long mappedSize;
	/**
	 * Stays true if truncation at open fails; then every newly mapped segment is zeroed, and a
	 * normal close deletes the files instead of writing the marker.
	 */
	private boolean discardExistingContents;

	ValueStoreHashFile(File dir) throws IOException {
		this.file = new File(dir, FILE_NAME);
		this.integrityFile = new File(dir, INTEGRITY_FILE_NAME);
		prepareForOpen();
		open();
	}

	synchronized int get(long id) throws IOException {
		if (id < 0) {
			return 0;
		}
		// Example: id 67108864 gives offset 268435456, which is slot 0 of the second segment.
		long byteOffset = byteOffset(id);
		// Slots past the mapped size read as 0, the same value a cleared slot holds.
		if (byteOffset + Integer.BYTES > mappedSize) {
			return 0;
		}
		return segment(byteOffset).get(HASH_LAYOUT, offset(byteOffset));
	}

	synchronized void put(long id, int hash) throws IOException {
		if (id < 0) {
			return;
		}
		long byteOffset = byteOffset(id);
		// Example: the first put of id 3 needs 16 bytes, so the file grows to one full segment of
		// 268435456 bytes.
		ensureCapacity(byteOffset + Integer.BYTES);
		segment(byteOffset).set(HASH_LAYOUT, offset(byteOffset), hash);
	}

	synchronized void clear(long id) throws IOException {
		if (id < 0) {
			return;
		}
		long byteOffset = byteOffset(id);
		if (byteOffset + Integer.BYTES > mappedSize) {
			return;
		}
		segment(byteOffset).set(HASH_LAYOUT, offset(byteOffset), 0);
	}

	synchronized void force() {
		for (MemorySegment segment : segments) {
			segment.force();
		}
	}

	synchronized void delete() throws IOException {
		// Passing false deletes only the marker during close; the data file is removed on the next
		// line.
		close(false);
		deleteCacheFilesQuietly(file.toPath(), integrityFile.toPath());
	}

	@Override
	public synchronized void close() throws IOException {
		close(true);
	}

	private void open() throws IOException {
		// A shared arena lets the mapped segments be used from any thread, and closing it unmaps
		// all of them at once.
		arena = Arena.ofShared();
		channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ,
				StandardOpenOption.WRITE);
		if (discardExistingContents) {
			try {
				channel.truncate(0);
				discardExistingContents = false;
			} catch (IOException e) {
				// Best effort; the contents stay marked for discard.
			}
			// Returns with nothing mapped, so mappedSize stays 0 until the first put.
			return;
		}
		mapSegments(channel.size());
	}

	private void ensureCapacity(long requiredSize) throws IOException {
		if (requiredSize <= mappedSize) {
			return;
		}
		long newSize = roundUp(requiredSize);
		// Writing one byte at the last position extends the file to newSize, so the mapping below
		// covers real file bytes.
		channel.write(ByteBuffer.wrap(new byte[] { 0 }), newSize - 1);
		mapSegments(newSize);
	}

	private void mapSegments(long targetSize) throws IOException {
		while (mappedSize < targetSize) {
			long remaining = targetSize - mappedSize;
			long size = Math.min(SEGMENT_SIZE, remaining);
			MemorySegment segment = channel.map(FileChannel.MapMode.READ_WRITE, mappedSize, size, arena);
			if (discardExistingContents) {
				zero(segment);
			}
			segments.add(segment);
			mappedSize += size;
		}
	}

	private MemorySegment segment(long byteOffset) {
		return segments.get((int) (byteOffset / SEGMENT_SIZE));
	}

	private long offset(long byteOffset) {
		return byteOffset % SEGMENT_SIZE;
	}

	private long byteOffset(long id) {
		// Throws ArithmeticException instead of wrapping when id*4 overflows a long.
		return Math.multiplyExact(id, Integer.BYTES);
	}

	private long roundUp(long requiredSize) {
		long remainder = requiredSize % SEGMENT_SIZE;
		if (remainder == 0) {
			return requiredSize;
		}
		// Example: 314572800 bytes leaves a remainder of 46137344, so the result is 536870912,
		// which is two full segments.
		return requiredSize + (SEGMENT_SIZE - remainder);
	}

	static void deleteIfPresent(File dir) throws IOException {
		deleteCacheFiles(new File(dir, FILE_NAME).toPath(), new File(dir, INTEGRITY_FILE_NAME).toPath());
	}

	private void prepareForOpen() throws IOException {
		discardExistingContents = true;
		Files.deleteIfExists(integrityFile.toPath());
	}

	private void close(boolean writeIntegrity) throws IOException {
		IOException failure = null;
		try {
			// Forcing must come before the arena is closed, because closed segments can no longer
			// be flushed.
			if (!segments.isEmpty()) {
				try {
					force();
				} catch (RuntimeException e) {
					failure = new IOException("Could not force hash cache file " + file, e);
				}
			}
		} finally {
			try {
				if (arena != null) {
					try {
						arena.close();
					} catch (RuntimeException e) {
						failure = append(failure, new IOException("Could not close hash cache mapping " + file, e));
					} finally {
						arena = null;
					}
				}
			} finally {
				if (channel != null) {
					try {
						channel.close();
					} catch (IOException e) {
						failure = append(failure, e);
					} finally {
						channel = null;
					}
				}
				segments.clear();
				mappedSize = 0;
				Path filePath = file.toPath();
				Path integrityPath = integrityFile.toPath();
				// With writeIntegrity, the marker is written only when no step failed and the
				// open-time truncation succeeded; every other writeIntegrity case removes both
				// files.
				if (writeIntegrity && failure == null) {
					if (discardExistingContents) {
						deleteCacheFilesQuietly(filePath, integrityPath);
					} else {
						try {
							writeIntegrityFile(filePath, integrityPath);
						} catch (IOException e) {
							deleteCacheFilesQuietly(filePath, integrityPath);
							failure = append(failure, e);
						}
					}
				} else if (!writeIntegrity) {
					Files.deleteIfExists(integrityPath);
				} else if (failure != null) {
					deleteCacheFilesQuietly(filePath, integrityPath);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Writes "version=2" and a newline as UTF-8 and forces it to disk; if the data file is gone,
	 * any old marker is removed instead.
	 */
	private void writeIntegrityFile(Path filePath, Path integrityPath) throws IOException {
		if (!Files.exists(filePath)) {
			Files.deleteIfExists(integrityPath);
			return;
		}
		String content = VERSION_KEY + "=" + INTEGRITY_VERSION + "\n";
		ByteBuffer encoded = StandardCharsets.UTF_8.encode(content);
		try (FileChannel integrityChannel = FileChannel.open(integrityPath, StandardOpenOption.CREATE,
				StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			while (encoded.hasRemaining()) {
				integrityChannel.write(encoded);
			}
			integrityChannel.force(true);
		}
	}

	/**
	 * Deletes the marker before the data file and attempts both even if the first fails; the first
	 * error is thrown and the second is attached as suppressed.
	 */
	private static void deleteCacheFiles(Path filePath, Path integrityPath) throws IOException {
		IOException failure = null;
		try {
			Files.deleteIfExists(integrityPath);
		} catch (IOException e) {
			failure = append(failure, e);
		}
		try {
			Files.deleteIfExists(filePath);
		} catch (IOException e) {
			failure = append(failure, e);
		}
		if (failure != null) {
			throw failure;
		}
	}

	private static void deleteCacheFilesQuietly(Path filePath, Path integrityPath) {
		try {
			deleteCacheFiles(filePath, integrityPath);
		} catch (IOException e) {
			// Best-effort cleanup only.
		}
	}

	/**
	 * Keeps the first error as the one thrown and attaches each later one as suppressed.
	 */
	private static IOException append(IOException failure, IOException next) {
		if (failure == null) {
			return next;
		}
		failure.addSuppressed(next);
		return failure;
	}

	private static void zero(MemorySegment segment) {
		segment.fill((byte) 0);
	}
}
