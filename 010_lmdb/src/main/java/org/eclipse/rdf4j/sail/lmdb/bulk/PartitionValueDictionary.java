/*
 * Reads a value dictionary stored as numbered partitions, each a data file of records plus an
 * open-addressed hash index over it. Callers either stream every record of every partition through
 * forEachEntry, or open one partition as a PartitionReader. The reader maps both files read-only
 * and answers key-to-ID lookups by probing the index and confirming the key bytes in the data
 * file. Variants that take a BulkTaskScheduler do the same work but report open files and reserve
 * memory through its leases.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

import org.eclipse.rdf4j.sail.lmdb.bulk.BulkTaskScheduler.FileDescriptorScope;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkTaskScheduler.OpenFileHandle;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkTaskScheduler.ResourceLease;

/**
 * Value dictionary split into partitions, each read through a memory-mapped data and index file.
 */
final class PartitionValueDictionary {

	/**
	 * The index header is the magic int at offset 0, the version int at offset 4 and the slot
	 * capacity as a long at offset 8, sixteen bytes in all. Each slot after it holds a route hash
	 * long and a data offset plus one.
	 */
	static final int INDEX_MAGIC = 0x4C4D4449;
	static final int INDEX_VERSION = 1;
	static final int INDEX_HEADER_BYTES = 16;
	static final int INDEX_SLOT_BYTES = 16;

	/**
	 * Files are read big-endian with unaligned access because data records can start at any byte
	 * offset.
	 */
	static final ValueLayout.OfInt INT_BIG_ENDIAN = ValueLayout.JAVA_INT_UNALIGNED
			.withOrder(ByteOrder.BIG_ENDIAN);
	static final ValueLayout.OfLong LONG_BIG_ENDIAN = ValueLayout.JAVA_LONG_UNALIGNED
			.withOrder(ByteOrder.BIG_ENDIAN);

	private final Path directory;
	private final int partitionCount;
	private final long persistedValues;
	private final long inlineValues;

	PartitionValueDictionary(Path directory,
			int partitionCount,
			long persistedValues,
			long inlineValues) {
		this.directory = directory;
		this.partitionCount = partitionCount;
		this.persistedValues = persistedValues;
		this.inlineValues = inlineValues;
	}

	long persistedValues() {
		return persistedValues;
	}

	long inlineValues() {
		return inlineValues;
	}

	int partitionCount() {
		return partitionCount;
	}

	/**
	 * Partitions outside zero to partitionCount minus one are rejected before any file is touched.
	 * The caller owns the returned reader and must close it to release the mappings.
	 */
	PartitionReader openPartition(int partition) throws IOException {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
		return new PartitionReader(dataPath(directory, partition),
				indexPath(directory, partition));
	}

	PartitionReader openPartition(int partition,
			BulkTaskScheduler scheduler,
			ResourceLease lease) throws IOException {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
		return new PartitionReader(dataPath(directory, partition), indexPath(directory, partition),
				scheduler, lease);
	}

	/**
	 * Each record is read as route hash, ID, roles, key length and key bytes, the same layout
	 * PartitionReader reads through the index. End of file is normal only before a record's first
	 * field. Running out later in a record means the file was cut short and becomes an
	 * IOException.
	 */
	void forEachEntry(EntryConsumer consumer) throws IOException {
		for (int partition = 0; partition < partitionCount; partition++) {
			Path path = dataPath(directory, partition);
			try (DataInputStream input = new DataInputStream(
					new BufferedInputStream(Files.newInputStream(path), ENTRY_READER_BUFFER_BYTES))) {
				while (true) {
					long routeHash;
					try {
						routeHash = input.readLong();
					} catch (EOFException eof) {
						break;
					}
					try {
						long id = input.readLong();
						int roles = input.readInt();
						int keyLength = input.readInt();
						// Checking the length before allocating stops a corrupt length from
						// requesting a negative or huge array.
						if (keyLength < 0 || keyLength > PartitionReader.MAX_KEY_BYTES) {
							throw new IOException("Invalid partition dictionary key length: " + keyLength);
						}
						byte[] key = new byte[keyLength];
						input.readFully(key);
						consumer.accept(new Entry(partition, routeHash, id, roles, key));
					} catch (EOFException truncated) {
						throw new IOException(
								"Truncated partition dictionary entry in partition " + partition,
								truncated);
					}
				}
			}
		}
	}

	/**
	 * Reserves one exclusive lease sized for the read buffer with one file descriptor for the
	 * whole scan. The lease is closed afterwards whether the scan completes or throws.
	 */
	void forEachEntry(EntryConsumer consumer, BulkTaskScheduler scheduler) throws IOException {
		if (scheduler == null) {
			forEachEntry(consumer);
			return;
		}
		ResourceLease lease = scheduler.reserveExclusiveCursorBaseBlocking(
				ENTRY_READER_BUFFER_BYTES, 1);
		try (FileDescriptorScope ignored = scheduler.bindResourceLease(lease)) {
			forEachEntry(consumer, scheduler, lease);
		} finally {
			lease.close();
		}
	}

	/**
	 * The caller must hold the lease. The read buffer's memory is claimed once for all partitions,
	 * and each partition's open file is tracked while its stream is open.
	 */
	void forEachEntry(EntryConsumer consumer,
			BulkTaskScheduler scheduler,
			ResourceLease lease) throws IOException {
		if (scheduler == null) {
			forEachEntry(consumer);
			return;
		}
		try (var readerMemory = scheduler.claimCurrentResources(ENTRY_READER_BUFFER_BYTES, 0)) {
			for (int partition = 0; partition < partitionCount; partition++) {
				Path path = dataPath(directory, partition);
				try (OpenFileHandle ignored = scheduler.trackOpenFileHandle();
						DataInputStream input = new DataInputStream(
								new BufferedInputStream(Files.newInputStream(path),
										ENTRY_READER_BUFFER_BYTES))) {
					while (true) {
						long routeHash;
						try {
							routeHash = input.readLong();
						} catch (EOFException eof) {
							break;
						}
						try {
							long id = input.readLong();
							int roles = input.readInt();
							int keyLength = input.readInt();
							if (keyLength < 0 || keyLength > PartitionReader.MAX_KEY_BYTES) {
								throw new IOException(
										"Invalid partition dictionary key length: "
												+ keyLength);
							}
							// Memory kept for one entry is four bytes per key byte plus a fixed 16
							// KiB, so a 100-byte key takes 400 + 16384 = 16784 bytes. The exact
							// arithmetic throws instead of wrapping on overflow.
							long retainedBytes = Math.addExact(
									Math.multiplyExact(keyLength, 4L),
									ENTRY_RETAINED_OVERHEAD_BYTES);
							// Asks for the current lease's memory plus this entry's share, with
							// the same descriptor count. The lease is closed as soon as the
							// consumer returns, so the extra reservation covers only one key at a
							// time.
							ResourceLease entryLease =
									scheduler.reserveAdditionalBlocking(
											lease,
											Math.addExact(lease.memoryBytes(), retainedBytes),
											lease.fileDescriptors(),
											true);
							try (var keyMemory =
									scheduler.claimResourceLeaseMemory(entryLease,
											retainedBytes)) {
								byte[] key = new byte[keyLength];
								input.readFully(key);
								consumer.accept(new Entry(partition, routeHash, id, roles, key));
							} finally {
								entryLease.close();
							}
						} catch (EOFException truncated) {
							throw new IOException(
									"Truncated partition dictionary entry in partition "
											+ partition,
									truncated);
						}
					}
				}
			}
		}
	}

	@FunctionalInterface
	interface EntryConsumer {
		void accept(Entry entry) throws IOException;
	}

	record Entry(int partition, long routeHash, long id, int roles, byte[] key) {
	}

	/**
	 * Both mapped segments live in one shared arena, so closing the reader unmaps them together.
	 */
	static final class PartitionReader implements AutoCloseable {

		/**
		 * A data record header is route hash (8), ID (8), roles (4) and key length (4). The key
		 * length therefore sits 20 bytes into the record and the key starts at 24.
		 */
		private static final int DATA_HEADER_BYTES = 24;
		private static final int MAX_KEY_BYTES = 1024 * 1024 * 1024;

		private final Arena arena;
		private final MemorySegment data;
		private final MemorySegment index;
		private final long capacity;

		private PartitionReader(Path dataPath, Path indexPath) throws IOException {
			this(dataPath, indexPath, null, null);
		}

		private PartitionReader(Path dataPath,
				Path indexPath,
				BulkTaskScheduler scheduler,
				ResourceLease lease) throws IOException {
			// The arena is closed on any failure below, releasing any mapping made before a failed
			// check. The reader takes the arena only after every check passes.
			Arena mappedArena = Arena.ofShared();
			try {
				this.data = mapReadonly(dataPath, mappedArena, scheduler, lease);
				this.index = mapReadonly(indexPath, mappedArena, scheduler, lease);
				long indexBytes = index.byteSize();
				if (indexBytes < INDEX_HEADER_BYTES) {
					throw new IOException("Truncated partition dictionary index: " + indexPath);
				}
				if (index.get(INT_BIG_ENDIAN, 0L) != INDEX_MAGIC
						|| index.get(INT_BIG_ENDIAN, Integer.BYTES) != INDEX_VERSION) {
					throw new IOException("Unsupported partition dictionary index: " + indexPath);
				}
				// Capacity must be a positive power of two because slots are chosen and advanced
				// by masking with capacity minus one; capacity 8 masks with 7.
				this.capacity = index.get(LONG_BIG_ENDIAN, Long.BYTES);
				if (capacity <= 0 || (capacity & (capacity - 1)) != 0) {
					throw new IOException("Invalid partition dictionary capacity: " + capacity);
				}
				// The index must be exactly the header plus one slot per unit of capacity, e.g.
				// capacity 4 needs 16 + 4 * 16 = 80 bytes. This keeps every slot offset that
				// lookup reads inside the segment.
				long expectedIndexBytes = Math.addExact(INDEX_HEADER_BYTES,
						Math.multiplyExact(capacity, INDEX_SLOT_BYTES));
				if (index.byteSize() != expectedIndexBytes) {
					throw new IOException("Partition dictionary index size mismatch: " + indexPath);
				}
				this.arena = mappedArena;
			} catch (IOException | RuntimeException | Error failure) {
				mappedArena.close();
				throw failure;
			}
		}

		/**
		 * An empty file yields the zero-length MemorySegment.NULL, which the index checks reject
		 * and which fails every data bounds check. The channel can be closed once the file is
		 * mapped, because the mapping lasts until the arena closes.
		 */
		private static MemorySegment mapReadonly(Path path,
				Arena arena,
				BulkTaskScheduler scheduler,
				ResourceLease lease) throws IOException {
			if (scheduler == null) {
				try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
					long bytes = channel.size();
					return bytes == 0
							? MemorySegment.NULL
							: channel.map(FileChannel.MapMode.READ_ONLY, 0, bytes, arena);
				}
			}
			try (OpenFileHandle ignored = scheduler.trackOpenFileHandle(lease);
					FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
				long bytes = channel.size();
				return bytes == 0
						? MemorySegment.NULL
						: channel.map(FileChannel.MapMode.READ_ONLY, 0, bytes, arena);
			}
		}

		/**
		 * Linear probing starts from the mixed slot. An empty slot ends the search with 0, and a
		 * hash match with different key bytes keeps probing. After capacity probes every slot has
		 * been seen, so 0 doubles as the not-found result.
		 */
		long lookup(byte[] canonicalKey) throws IOException {
			long routeHash = CanonicalTermCodec.routeHash64(canonicalKey);
			long slotIndex = slotIndex(routeHash, capacity);
			for (long probes = 0; probes < capacity; probes++) {
				long slotOffset = INDEX_HEADER_BYTES + slotIndex * INDEX_SLOT_BYTES;
				long storedHash = index.get(LONG_BIG_ENDIAN, slotOffset);
				// Offsets are stored plus one, so a zero word marks an empty slot while data
				// offset 0 stays usable.
				long offsetPlusOne = index.get(LONG_BIG_ENDIAN, slotOffset + Long.BYTES);
				if (offsetPlusOne == 0) {
					return 0L;
				}
				if (storedHash == routeHash) {
					long id = matchingId(offsetPlusOne - 1L, routeHash, canonicalKey);
					if (id != 0L) {
						return id;
					}
				}
				// The mask wraps the last slot back to slot 0.
				slotIndex = (slotIndex + 1L) & (capacity - 1L);
			}
			return 0L;
		}

		/**
		 * Returns the record's ID only when its key bytes equal the query; a different length or
		 * content returns 0, so lookup keeps probing. A route hash that disagrees with the slot,
		 * or a header or key past the file end, counts as corruption.
		 */
		private long matchingId(long offset, long routeHash, byte[] canonicalKey)
				throws IOException {
			// Subtracting on the right instead of adding to offset keeps the bound from
			// overflowing for large offsets.
			if (offset < 0 || offset > data.byteSize() - DATA_HEADER_BYTES) {
				throw new IOException("Partition dictionary index points outside the data file");
			}
			if (data.get(LONG_BIG_ENDIAN, offset) != routeHash) {
				throw new IOException("Partition dictionary index points to a different route hash");
			}
			long id = data.get(LONG_BIG_ENDIAN, offset + Long.BYTES);
			int keyLength = data.get(INT_BIG_ENDIAN, offset + DATA_HEADER_BYTES - Integer.BYTES);
			if (keyLength < 0 || keyLength > MAX_KEY_BYTES) {
				throw new IOException("Invalid partition dictionary key length: " + keyLength);
			}
			if (keyLength != canonicalKey.length) {
				return 0L;
			}
			long keyOffset = offset + DATA_HEADER_BYTES;
			if (keyOffset > data.byteSize() - keyLength) {
				throw new IOException("Partition dictionary key extends outside the data file");
			}
			MemorySegment storedKey = data.asSlice(keyOffset, keyLength);
			// mismatch returns -1 only when both segments have the same length and contents.
			return storedKey.mismatch(MemorySegment.ofArray(canonicalKey)) == -1L ? id
					: 0L;
		}

		@Override
		public void close() {
			arena.close();
		}
	}

	/**
	 * A shift-xor-multiply mix lets the high hash bits affect the slot before masking. For a
	 * power-of-two capacity the result lies in zero to capacity minus one.
	 */
	static long slotIndex(long routeHash, long capacity) {
		long mixed = routeHash ^ (routeHash >>> 33);
		mixed *= 0xff51afd7ed558ccdL;
		mixed ^= mixed >>> 33;
		return mixed & (capacity - 1L);
	}

	/**
	 * Partition numbers are zero-padded to five digits in the root locale, so partition 7 maps to
	 * dictionary-00007.bin and dictionary-00007.idx.
	 */
	static Path dataPath(Path directory, int partition) {
		return directory.resolve(String.format(Locale.ROOT, "dictionary-%05d.bin", partition));
	}

	static Path indexPath(Path directory, int partition) {
		return directory.resolve(String.format(Locale.ROOT, "dictionary-%05d.idx", partition));
	}

	/**
	 * This is both the scan buffer size and the memory the scan variants reserve and claim for it.
	 */
	static final int ENTRY_READER_BUFFER_BYTES = 64 * 1024;
	private static final long ENTRY_RETAINED_OVERHEAD_BYTES = 16L * 1024;
}
