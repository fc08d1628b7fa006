/*
 * Streams the staged dependency value records for one destination partition, read either from a
 * single bucket file or from a manifest that lists shard files by source partition and chunk
 * ordinal. A cursor opened through a scheduler first reserves memory and file descriptors as a
 * lease, and the cursor owns that lease until it is closed. The cursor reads the bucket file if
 * one exists and then moves through the manifest entries, opening each shard's cursor only when
 * the previous shard is used up. Single reads, chunk batching and iteration all go through one
 * peek step, and an I/O failure there closes the whole cursor before the error is rethrown.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

final class ValueDependencyBuckets {

	/**
	 * The manifest must begin with these two ints, magic then version; nextShard rejects the file
	 * if either one differs.
	 */
	private static final int MANIFEST_MAGIC = 0x52444644;
	private static final int MANIFEST_VERSION = 1;
	/**
	 * This buffer wraps the manifest stream, and cursorMemoryBytes adds it to the reservation when
	 * a manifest exists, so changing it also changes how much memory is admitted.
	 */
	private static final int MANIFEST_BUFFER_BYTES = 8 * 1024;

	private final Path directory;
	/**
	 * Valid partitions run from 0 to partitionCount - 1; the bound is checked for every cursor
	 * open and for every source partition read from a manifest.
	 */
	private final int partitionCount;
	private final BulkCompression compression;

	ValueDependencyBuckets(Path directory, int partitionCount, BulkCompression compression) {
		this.directory = directory;
		this.partitionCount = partitionCount;
		this.compression = compression;
	}

	/**
	 * Uses the cursor without a lease, so nothing is reserved. Try-with-resources closes the
	 * cursor even when the visitor throws.
	 */
	void forEachPartitionValue(int partition, CanonicalStagedInput.ValueVisitor visitor) throws IOException {
		try (CanonicalStagedInput.ValueCursor cursor = openPartitionValueCursor(partition)) {
			CanonicalStagedInput.ValueRecord record;
			while ((record = cursor.next()) != null) {
				visitor.accept(partition, record.routeHash(), record.roles(), record.canonicalKey());
			}
		}
	}

	/**
	 * With no scheduler and no lease, manifest streams are opened directly and no file handles are
	 * tracked.
	 */
	CanonicalStagedInput.ValueCursor openPartitionValueCursor(int partition) throws IOException {
		checkPartition(partition);
		return new ManifestValueCursor(partition, null, null);
	}

	/**
	 * Blocks until the reservation is granted. A partition with neither a bucket nor a manifest
	 * gets a cursor with no lease that returns no records, so nothing is reserved for it. If the
	 * cursor is built, the lease belongs to it; if building fails, the lease is closed here.
	 */
	CanonicalStagedInput.ValueCursor openPartitionValueCursor(int partition, BulkTaskScheduler scheduler)
			throws IOException {
		checkPartition(partition);
		BulkCodec codec = compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS);
		if (!hasInput(partition)) {
			return new ManifestValueCursor(partition, null, null);
		}
		// Example: with a manifest, the reservation is the codec's input bytes plus 8192 and two
		// descriptors; without one, the codec's bytes and one descriptor.
		BulkTaskScheduler.ResourceLease lease = scheduler.reserveExclusiveCursorBaseBlocking(
				cursorMemoryBytes(codec, hasManifest(partition)), cursorFileDescriptors(partition));
		try {
			return new ManifestValueCursor(partition, scheduler, lease);
		} catch (IOException | RuntimeException | Error failure) {
			closeLeaseAfterFailure(lease, failure);
			throw failure;
		}
	}

	/**
	 * Works like the blocking open, except that it returns null when the reservation cannot be
	 * granted right away, so the caller can try again later. Partitions with no input still get an
	 * empty cursor and never return null.
	 */
	CanonicalStagedInput.ValueCursor tryOpenPartitionValueCursor(int partition, BulkTaskScheduler scheduler)
			throws IOException {
		checkPartition(partition);
		if (!hasInput(partition)) {
			return new ManifestValueCursor(partition, null, null);
		}
		BulkCodec codec = compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS);
		BulkTaskScheduler.ResourceLease lease = scheduler.tryReserveExclusiveCursorBase(
				cursorMemoryBytes(codec, hasManifest(partition)), cursorFileDescriptors(partition));
		if (lease == null) {
			return null;
		}
		try {
			return new ManifestValueCursor(partition, scheduler, lease);
		} catch (IOException | RuntimeException | Error failure) {
			closeLeaseAfterFailure(lease, failure);
			throw failure;
		}
	}

	private boolean hasInput(int partition) {
		// A manifest by itself counts as input, even when no bucket file exists.
		return Files.exists(bucketPath(directory, partition)) || hasManifest(partition);
	}

	private boolean hasManifest(int partition) {
		return Files.exists(manifestPath(directory, partition));
	}

	private int cursorFileDescriptors(int partition) {
		// One descriptor is for the shard or bucket being read, and the second is for the manifest
		// stream, which stays open next to it.
		return hasManifest(partition) ? 2 : 1;
	}

	private static long cursorMemoryBytes(BulkCodec codec, boolean hasManifest) {
		long memoryBytes = BulkLz4.concatenatedInputMemoryBytes(codec);
		// addExact throws ArithmeticException on overflow instead of wrapping to a smaller
		// reservation.
		return hasManifest ? Math.addExact(memoryBytes, MANIFEST_BUFFER_BYTES) : memoryBytes;
	}

	private void checkPartition(int partition) {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
	}

	static Path bucketPath(Path directory, int partition) {
		// Example: partition 7 maps to dependencies-00007.lz4; numbers wider than five digits are
		// printed in full, not cut.
		return directory.resolve(String.format(Locale.ROOT, "dependencies-%05d.lz4", partition));
	}

	static Path manifestPath(Path directory, int destinationPartition) {
		return directory.resolve(String.format(Locale.ROOT, "dependencies-%05d.manifest", destinationPartition));
	}

	/**
	 * Example: destination 3, source 12, chunk 5 gives
	 * dependencies-00003-from-00012-chunk-0000000000000005.lz4.
	 */
	static Path shardPath(Path directory, int destinationPartition, int sourcePartition, long chunkOrdinal) {
		return directory
				.resolve(String.format(Locale.ROOT, "dependencies-%05d-from-%05d-chunk-%016d.lz4", destinationPartition,
						sourcePartition, chunkOrdinal));
	}

	static int manifestBufferBytes() {
		return MANIFEST_BUFFER_BYTES;
	}

	private final class ManifestValueCursor implements CanonicalStagedInput.ValueCursor {

		private final int destinationPartition;
		private final Path legacyPath;
		private final Path manifestFile;
		private final BulkTaskScheduler scheduler;
		private final BulkTaskScheduler.ResourceLease lease;
		private CanonicalStagedInput.ValueCursor current;
		private DataInputStream manifest;
		private boolean legacyPending;
		private boolean manifestHeaderRead;
		private boolean manifestFinished;
		private boolean inputClosed;
		private boolean closed;

		/**
		 * Opens the bucket cursor if the file exists, and otherwise opens the manifest stream if
		 * it exists. If opening fails, closeInput releases what was opened, but the lease stays
		 * open for the caller to close.
		 */
		private ManifestValueCursor(int destinationPartition, BulkTaskScheduler scheduler,
				BulkTaskScheduler.ResourceLease lease) throws IOException {
			this.destinationPartition = destinationPartition;
			this.scheduler = scheduler;
			this.lease = lease;
			legacyPath = bucketPath(directory, destinationPartition);
			manifestFile = manifestPath(directory, destinationPartition);
			legacyPending = Files.exists(legacyPath);
			try {
				if (legacyPending) {
					legacyPending = false;
					current = openValueCursor(legacyPath);
				} else if (Files.exists(manifestFile)) {
					manifest = openManifest(manifestFile);
				}
			} catch (IOException | RuntimeException | Error failure) {
				try {
					closeInput();
				} catch (IOException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		@Override
		public BulkTaskScheduler.ResourceLease resourceLease() {
			return lease;
		}

		@Override
		public long peekNextRecordRetainedBytes() throws IOException {
			ensureOpen();
			try {
				while (true) {
					if (current != null) {
						long retainedBytes = current.peekNextRecordRetainedBytes();
						if (retainedBytes >= 0L) {
							return retainedBytes;
						}
						current.close();
						current = null;
					}
					if (legacyPending) {
						legacyPending = false;
						current = openValueCursor(legacyPath);
						continue;
					}
					if (!nextShard()) {
						return -1L;
					}
				}
			} catch (IOException failure) {
				closeAfterFailure(failure);
				throw failure;
			}
		}

		@Override
		public CanonicalStagedInput.ValueRecord next() throws IOException {
			try {
				long retainedBytes = peekNextRecordRetainedBytes();
				// This works because the peek has left current on a cursor that has a next record.
				return retainedBytes < 0L ? null : current.next();
			} catch (IOException failure) {
				closeAfterFailure(failure);
				throw failure;
			}
		}

		@Override
		public CanonicalStagedInput.ValueChunk nextChunk(long targetBytes, int maxRecords) throws IOException {
			if (targetBytes <= 0L || maxRecords <= 0) {
				throw new IllegalArgumentException("Value chunk limits must be positive");
			}
			// The starting capacity is capped at 64 so that a large maxRecords does not allocate a
			// large list up front.
			ArrayList<CanonicalStagedInput.ValueRecord> records = new ArrayList<>(Math.min(maxRecords, 64));
			long retainedBytes = 0L;
			try {
				while (records.size() < maxRecords) {
					long nextBytes = peekNextRecordRetainedBytes();
					if (nextBytes < 0L || (!records.isEmpty() && nextBytes > targetBytes - retainedBytes)) {
						break;
					}
					CanonicalStagedInput.ValueRecord record = next();
					if (record == null) {
						break;
					}
					records.add(record);
					try {
						retainedBytes = Math.addExact(retainedBytes, nextBytes);
					} catch (ArithmeticException e) {
						throw new IOException("Dependency chunk retained-size overflow", e);
					}
					if (retainedBytes >= targetBytes) {
						break;
					}
				}
			} catch (IOException failure) {
				closeAfterFailure(failure);
				throw failure;
			}
			// Returns null only when the cursor is exhausted, because the first record of a chunk
			// is never refused.
			return records.isEmpty() ? null : new CanonicalStagedInput.ValueChunk(records, retainedBytes);
		}

		private CanonicalStagedInput.ValueCursor openValueCursor(Path path) throws IOException {
			// Every bucket and shard cursor uses the same codec, destination partition, scheduler
			// and lease as this cursor.
			return CanonicalStagedInput.openValueCursor(path,
					compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS), destinationPartition, partitionCount,
					1 << 30, "staged dependency", "staged dependency", scheduler, lease);
		}

		private boolean nextShard() throws IOException {
			// If the manifest is missing, or was already finished, the partition ends;
			// manifestFinished stays set, so later calls return false at once.
			if (manifestFinished || Files.notExists(manifestFile)) {
				manifestFinished = true;
				closeManifest();
				return false;
			}
			if (manifest == null) {
				manifest = openManifest(manifestFile);
			}
			// The header is read lazily and only once per cursor, before the first entry.
			if (!manifestHeaderRead) {
				int magic;
				int version;
				try {
					magic = manifest.readInt();
					version = manifest.readInt();
				} catch (EOFException e) {
					throw new IOException(
							"Truncated dependency manifest header for partition " + destinationPartition, e);
				}
				if (magic != MANIFEST_MAGIC) {
					throw new IOException("Invalid dependency manifest magic for partition " + destinationPartition);
				}
				if (version != MANIFEST_VERSION) {
					throw new IOException("Unsupported dependency manifest version " + version
							+ " for partition " + destinationPartition);
				}
				manifestHeaderRead = true;
			}
			int firstSourceByte;
			try {
				firstSourceByte = manifest.read();
			} catch (EOFException e) {
				throw new IOException("Could not read dependency manifest entry for partition " + destinationPartition,
						e);
			}
			// A clean end of stream on an entry boundary ends the partition; an entry cut short in
			// its later bytes is reported as truncated below.
			if (firstSourceByte < 0) {
				manifestFinished = true;
				closeManifest();
				return false;
			}
			int sourcePartition;
			long chunkOrdinal;
			try {
				// Each entry is 12 bytes: a 4-byte big-endian source partition followed by an
				// 8-byte chunk ordinal. Example: bytes 00 00 00 0C give source 12.
				sourcePartition = (firstSourceByte & 0xff) << 24
						| manifest.readUnsignedByte() << 16
						| manifest.readUnsignedByte() << 8
						| manifest.readUnsignedByte();
				chunkOrdinal = manifest.readLong();
			} catch (EOFException e) {
				throw new IOException("Truncated dependency manifest entry for partition " + destinationPartition, e);
			}
			// Example: with partitionCount 16, a source of 16 or a negative ordinal makes the
			// manifest invalid.
			if (sourcePartition < 0 || sourcePartition >= partitionCount || chunkOrdinal < 0L) {
				throw new IOException("Invalid dependency manifest entry for partition " + destinationPartition);
			}
			Path shard = shardPath(directory, destinationPartition, sourcePartition, chunkOrdinal);
			// A listed shard that is not a regular file causes an error; it is not skipped.
			if (!Files.isRegularFile(shard)) {
				throw new IOException("missing dependency shard: " + shard);
			}
			current = openValueCursor(shard);
			return true;
		}

		private void closeManifest() throws IOException {
			if (manifest != null) {
				// The field is cleared before close, so a close that fails is not tried again by a
				// later closeInput.
				DataInputStream currentManifest = manifest;
				manifest = null;
				currentManifest.close();
			}
		}

		private DataInputStream openManifest(Path path) throws IOException {
			return new DataInputStream(new BufferedInputStream(openManifestInput(path), MANIFEST_BUFFER_BYTES));
		}

		private InputStream openManifestInput(Path path) throws IOException {
			// When a scheduler is present, the handle is tracked against the lease, and a cursor
			// without a lease fails here with an IOException.
			BulkTaskScheduler.OpenFileHandle handle = scheduler == null ? null
					: scheduler.trackOpenFileHandle(requireResourceLease());
			InputStream input = null;
			try {
				input = Files.newInputStream(path);
				if (handle == null) {
					return input;
				}
				InputStream delegate = input;
				// Releases the tracked file handle together with the stream.
				return new FilterInputStream(delegate) {
					private boolean closed;

					@Override
					public void close() throws IOException {
						// The flag makes sure the tracked handle is released only once, even if
						// close is called twice.
						if (closed) {
							return;
						}
						closed = true;
						try {
							super.close();
						} finally {
							handle.close();
						}
					}
				};
			} catch (IOException | RuntimeException | Error failure) {
				// On failure, both the raw stream and the tracked handle are released before the
				// error is rethrown.
				if (input != null) {
					try {
						input.close();
					} catch (IOException closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
				if (handle != null) {
					handle.close();
				}
				throw failure;
			}
		}

		private BulkTaskScheduler.ResourceLease requireResourceLease() throws IOException {
			if (lease == null) {
				throw new IOException("dependency manifest has no admitted cursor resource lease");
			}
			return lease;
		}

		/**
		 * Closes the whole cursor, lease included; any close error is attached to the original
		 * failure as suppressed.
		 */
		private void closeAfterFailure(IOException failure) {
			try {
				close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
			}
		}

		private void ensureOpen() {
			if (closed || inputClosed) {
				throw new IllegalStateException("dependency value cursor is closed");
			}
		}

		@Override
		public void closeInput() throws IOException {
			if (inputClosed) {
				return;
			}
			inputClosed = true;
			IOException failure = null;
			if (current != null) {
				try {
					current.closeInput();
				} catch (IOException e) {
					failure = e;
				}
				try {
					current.close();
				} catch (IOException e) {
					if (failure == null) {
						failure = e;
					} else {
						failure.addSuppressed(e);
					}
				}
				current = null;
			}
			try {
				closeManifest();
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
			if (lease != null) {
				try {
					lease.releaseFileDescriptors();
				} catch (RuntimeException e) {
					IOException closeFailure = new IOException("could not release dependency cursor descriptors", e);
					if (failure == null) {
						failure = closeFailure;
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			try {
				closeInput();
			} catch (IOException e) {
				failure = e;
			}
			if (lease != null) {
				try {
					lease.close();
				} catch (RuntimeException e) {
					IOException closeFailure = new IOException("could not release dependency cursor resources", e);
					if (failure == null) {
						failure = closeFailure;
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Called when the cursor cannot be built, so the lease does not leak; the construction failure
	 * stays the main exception and a close error is attached to it as suppressed.
	 */
	private static void closeLeaseAfterFailure(BulkTaskScheduler.ResourceLease lease, Throwable failure) {
		try {
			lease.close();
		} catch (RuntimeException closeFailure) {
			failure.addSuppressed(closeFailure);
		}
	}
}
