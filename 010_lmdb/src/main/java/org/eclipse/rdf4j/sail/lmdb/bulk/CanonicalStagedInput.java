/*
 * Reads back what a staging pass left in one directory: a namespace stream, a predicate count
 * table, one value bucket per partition, and one component file per partition whose byte and
 * record counts were recorded during staging. CanonicalStagedInput holds the derived paths and
 * that metadata. The forEach methods decode a whole stream into visitor callbacks, while value
 * buckets are read through ValueCursor, whose ConcatenatedValueCursor walks decompressed frames
 * and parses a fixed header followed by key bytes. Scheduler-aware opens either reuse the caller's
 * current memory reservation or take a ResourceLease that LeasedValueCursor releases on close.
 * Every cursor must be closed, and no reads are allowed after closeInput.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.bulk.BulkLz4.ConcatenatedFrames;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkTaskScheduler.ResourceLease;

final class CanonicalStagedInput {
	/**
	 * Upper bound on any length prefix, 1 << 30 = 1,073,741,824 bytes, so a corrupt length fails
	 * before a huge array is allocated.
	 */
	private static final int MAX_RECORD_BYTES = 1 << 30;
	/**
	 * Fixed per-record charge added to the key length in retained-byte estimates, so a 20-byte key
	 * counts as 84 bytes.
	 */
	static final long VALUE_RECORD_OVERHEAD_BYTES = 64;

	private final Path directory;
	private final Path namespacePath;
	private final Path predicateCountsPath;
	private final Path valueDirectory;
	private final Path componentDirectory;
	private final int partitionCount;
	private final long statements;
	private final long inlineValueOccurrences;
	private final BulkCompression compression;
	private final long[] componentRecords;
	private final long[] componentBytes;

	CanonicalStagedInput(final Path directory, final int partitionCount, final long statements,
			final long inlineValueOccurrences, final BulkCompression compression, final long[] componentRecords,
			final long[] componentBytes) {
		// Both arrays are indexed by partition, so a size mismatch would later cause out-of-range
		// reads or skipped partitions.
		if (componentRecords.length != partitionCount || componentBytes.length != partitionCount) {
			throw new IllegalArgumentException("Staged component metadata does not match the partition count");
		}
		this.compression = compression;
		this.directory = directory;
		this.namespacePath = directory.resolve("namespaces.lz4");
		this.predicateCountsPath = directory.resolve("predicate-counts.bin");
		this.valueDirectory = directory.resolve("value-buckets");
		this.componentDirectory = directory.resolve("staged-components");
		this.partitionCount = partitionCount;
		this.statements = statements;
		this.inlineValueOccurrences = inlineValueOccurrences;
		// The arrays are cloned so later changes by the caller cannot alter the recorded metadata.
		this.componentRecords = componentRecords.clone();
		this.componentBytes = componentBytes.clone();
	}

	long statements() {
		return statements;
	}

	long inlineValueOccurrences() {
		return inlineValueOccurrences;
	}

	int partitionCount() {
		return partitionCount;
	}

	Path componentPath(final int partition) {
		return StagedComponentBuckets.path(componentDirectory, partition);
	}

	BulkCodec componentCodec() {
		return compression.codecFor(BulkArtifact.STAGED_STATEMENTS);
	}

	long componentRecords(final int partition) {
		return componentRecords[partition];
	}

	/**
	 * Sums the per-partition counts with addExact, so an overflow throws ArithmeticException
	 * instead of wrapping to a wrong total.
	 */
	long componentRecords() {
		long total = 0;
		for (final long records : componentRecords) {
			total = Math.addExact(total, records);
		}
		return total;
	}

	/**
	 * Returns a copy, so callers cannot change the stored counts.
	 */
	long[] componentRecordCounts() {
		return componentRecords.clone();
	}

	long[] componentByteCounts() {
		return componentBytes.clone();
	}

	/**
	 * Compares each partition file's size on disk with the recorded byte count. A missing file
	 * counts as 0 bytes, so a partition recorded as empty need not exist. For example, a recorded
	 * 4096 against an actual 4000 throws an IOException naming that partition.
	 */
	void verifyComponentFiles() throws IOException {
		for (int partition = 0; partition < partitionCount; partition++) {
			final Path path = componentPath(partition);
			final long actual = Files.exists(path) ? Files.size(path) : 0;
			if (actual != componentBytes[partition]) {
				throw new IOException("Staged component partition " + partition + " has " + actual
						+ " bytes but staging recorded " + componentBytes[partition] + ": " + path);
			}
		}
	}

	void forEachNamespace(final NamespaceVisitor visitor) throws IOException {
		// The lambda receives the decoded DataInputStream and reads namespace pairs until it
		// reaches the end.
		BulkLz4.readConcatenated(namespacePath, compression.codecFor(BulkArtifact.STAGED_NAMESPACES),
				input -> readNamespaces(input, visitor));
	}

	/**
	 * The format is an int count of distinct predicates, then for each predicate an
	 * int-length-prefixed byte key and a positive long occurrence count. Any EOFException inside
	 * the try is reported as truncation.
	 */
	void forEachPredicateCount(final PredicateCountVisitor visitor) throws IOException {
		try (DataInputStream input = BulkLz4.input(predicateCountsPath,
				compression.codecFor(BulkArtifact.PREDICATE_COUNTS))) {
			final int distinctPredicates = input.readInt();
			if (distinctPredicates < 0) {
				throw new IOException("Invalid staged predicate count: " + distinctPredicates);
			}
			for (int index = 0; index < distinctPredicates; index++) {
				final byte[] predicate = readBytes(input);
				final long occurrences = input.readLong();
				if (occurrences <= 0) {
					throw new IOException("Invalid staged predicate occurrence count: " + occurrences);
				}
				visitor.accept(predicate, occurrences);
			}
			// The stream must end exactly after the declared entries, so a wrong count or an
			// appended record is detected rather than ignored.
			if (input.read() != -1) {
				throw new IOException("Trailing bytes in staged predicate counts");
			}
		} catch (final EOFException e) {
			throw new IOException("Truncated staged predicate counts", e);
		}
	}

	void forEachPartitionValue(final int partition, final ValueVisitor visitor) throws IOException {
		// Try-with-resources closes the cursor even when the visitor throws. The loop stops at the
		// first null that next returns.
		try (ValueCursor cursor = openPartitionValueCursor(partition)) {
			ValueRecord record;
			while ((record = cursor.next()) != null) {
				visitor.accept(partition, record.routeHash(), record.roles(), record.canonicalKey());
			}
		}
	}

	/**
	 * Opens without a scheduler. The partition range check happens inside openValueCursor.
	 */
	ValueCursor openPartitionValueCursor(final int partition) throws IOException {
		final Path path = CanonicalStatementStager.valueBucketPath(valueDirectory, partition);
		return openValueCursor(path, compression.codecFor(BulkArtifact.STAGED_VALUES), partition, partitionCount,
				MAX_RECORD_BYTES, "staged value", "staged byte");
	}

	/**
	 * If the calling task already holds a memory reservation, the cursor opens under it with no
	 * extra lease. Otherwise it blocks until the codec's concatenated-input memory is reserved,
	 * binds that lease to a file descriptor scope, and wraps the cursor so both are released with
	 * it.
	 */
	ValueCursor openPartitionValueCursor(final int partition, final BulkTaskScheduler scheduler) throws IOException {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
		final BulkCodec codec = compression.codecFor(BulkArtifact.STAGED_VALUES);
		if (scheduler.hasCurrentMemoryReservation()) {
			final Path path = CanonicalStatementStager.valueBucketPath(valueDirectory, partition);
			return openValueCursor(path, codec, partition, partitionCount, MAX_RECORD_BYTES,
					"staged value", "staged byte", scheduler);
		}
		final ResourceLease lease = scheduler.reserveBlocking(
				BulkLz4.concatenatedInputMemoryBytes(codec), 1);
		BulkTaskScheduler.FileDescriptorScope scope;
		try {
			scope = scheduler.bindResourceLease(lease);
		} catch (RuntimeException | Error failure) {
			lease.close();
			throw failure;
		}
		try {
			final Path path = CanonicalStatementStager.valueBucketPath(valueDirectory, partition);
			final ValueCursor cursor = openValueCursor(path, codec, partition, partitionCount,
					MAX_RECORD_BYTES, "staged value", "staged byte", scheduler);
			return new LeasedValueCursor(cursor, scope, lease);
		} catch (IOException | RuntimeException | Error failure) {
			// Undoes the scope and the lease before rethrowing, because no cursor exists yet to
			// release them.
			closeLeaseAfterFailure(scope, lease, failure);
			throw failure;
		}
	}

	/**
	 * Returns null when tryOpenConcatenated returns null, so callers must handle null. Unlike the
	 * blocking variant, this one adds no LeasedValueCursor wrapper.
	 */
	ValueCursor tryOpenPartitionValueCursor(final int partition, final BulkTaskScheduler scheduler)
			throws IOException {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
		final BulkCodec codec = compression.codecFor(BulkArtifact.STAGED_VALUES);
		final Path path = CanonicalStatementStager.valueBucketPath(valueDirectory, partition);
		final BulkLz4.ConcatenatedFrames frames = BulkLz4.tryOpenConcatenated(path, codec, scheduler);
		if (frames == null) {
			return null;
		}
		return new ConcatenatedValueCursor(frames, partition, partitionCount, MAX_RECORD_BYTES,
				"staged value", "staged byte");
	}

	/**
	 * Convenience overload with no scheduler and no lease.
	 */
	static ValueCursor openValueCursor(final Path path, final BulkCodec codec, final int partition,
			final int partitionCount, final int maximumKeyBytes, final String recordDescription,
			final String lengthDescription) throws IOException {
		return openValueCursor(path, codec, partition, partitionCount, maximumKeyBytes,
				recordDescription, lengthDescription, null);
	}

	/**
	 * Convenience overload with no explicit lease.
	 */
	static ValueCursor openValueCursor(final Path path, final BulkCodec codec, final int partition,
			final int partitionCount, final int maximumKeyBytes, final String recordDescription,
			final String lengthDescription, final BulkTaskScheduler scheduler) throws IOException {
		return openValueCursor(path, codec, partition, partitionCount, maximumKeyBytes,
				recordDescription, lengthDescription, scheduler, null);
	}

	static ValueCursor openValueCursor(final Path path, final BulkCodec codec, final int partition,
			final int partitionCount, final int maximumKeyBytes, final String recordDescription,
			final String lengthDescription, final BulkTaskScheduler scheduler, final ResourceLease lease)
			throws IOException {
		if (partition < 0 || partition >= partitionCount) {
			throw new IllegalArgumentException("Value partition out of range: " + partition);
		}
		// An explicit lease selects the openConcatenated overload that accepts it. Otherwise only
		// the scheduler, which may be null, is passed.
		final ConcatenatedFrames frames = lease == null
				? BulkLz4.openConcatenated(path, codec, scheduler)
				: BulkLz4.openConcatenated(path, codec, scheduler, lease);
		return new ConcatenatedValueCursor(frames, partition, partitionCount, maximumKeyBytes,
				recordDescription, lengthDescription);
	}

	/**
	 * Closes the scope first and then the lease. Each step is attempted even if the previous one
	 * threw. Runtime close failures are attached as suppressed to the original failure, and an
	 * Error from either close propagates.
	 */
	private static void closeLeaseAfterFailure(final BulkTaskScheduler.FileDescriptorScope scope,
			final ResourceLease lease, final Throwable failure) {
		try {
			scope.close();
		} catch (final RuntimeException closeFailure) {
			failure.addSuppressed(closeFailure);
		}
		try {
			lease.close();
		} catch (final RuntimeException closeFailure) {
			failure.addSuppressed(closeFailure);
		}
	}

	/**
	 * Delegates all reading to the wrapped cursor and owns the scope and lease taken for it. The
	 * two flags make closeInput and close run their release steps at most once.
	 */
	private static final class LeasedValueCursor implements ValueCursor {
		private final ValueCursor delegate;
		private final BulkTaskScheduler.FileDescriptorScope scope;
		private final ResourceLease lease;
		private boolean closed;
		private boolean inputClosed;

		private LeasedValueCursor(final ValueCursor delegate,
				final BulkTaskScheduler.FileDescriptorScope scope, final ResourceLease lease) {
			this.delegate = delegate;
			this.scope = scope;
			this.lease = lease;
		}

		@Override
		public ResourceLease resourceLease() {
			return lease;
		}

		@Override
		public long peekNextRecordRetainedBytes() throws IOException {
			return delegate.peekNextRecordRetainedBytes();
		}

		@Override
		public ValueRecord next() throws IOException {
			return delegate.next();
		}

		@Override
		public ValueChunk nextChunk(final long targetBytes, final int maxRecords) throws IOException {
			return delegate.nextChunk(targetBytes, maxRecords);
		}

		/**
		 * Releases only the lease's file descriptors, leaving the lease itself open until close.
		 * This is skipped if the cursor is already closed or input-closed.
		 */
		@Override
		public void closeInput() throws IOException {
			if (closed || inputClosed) {
				return;
			}
			closeLeasedInput(delegate::closeInput, scope, lease);
			// The flag is set only after closeLeasedInput returns normally, so a call that threw
			// runs the whole sequence again next time.
			inputClosed = true;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			// The flag is set before the resources are released, so a second close does nothing
			// even if the first one threw.
			closed = true;
			closeLeasedResource(delegate, scope, lease);
		}
	}

	/**
	 * Runs three steps in order: close the delegate's input, close the scope, release the lease's
	 * file descriptors. Every step is attempted. The first failure is thrown and later ones are
	 * added as suppressed, with runtime failures wrapped in IOException.
	 */
	private static void closeLeasedInput(final InputCloser inputCloser,
			final BulkTaskScheduler.FileDescriptorScope scope, final ResourceLease lease) throws IOException {
		IOException failure = null;
		try {
			inputCloser.close();
		} catch (final IOException e) {
			failure = e;
		}
		try {
			scope.close();
		} catch (final RuntimeException e) {
			final IOException closeFailure = new IOException("could not close staged input resource scope", e);
			if (failure == null) {
				failure = closeFailure;
			} else {
				failure.addSuppressed(closeFailure);
			}
		}
		try {
			lease.releaseFileDescriptors();
		} catch (final RuntimeException e) {
			final IOException closeFailure = new IOException("could not release staged input descriptors", e);
			if (failure == null) {
				failure = closeFailure;
			} else {
				failure.addSuppressed(closeFailure);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Follows the same pattern as closeLeasedInput, but closes the resource fully and then closes
	 * the whole lease. A non-IO checked exception from the resource is wrapped in IOException.
	 */
	private static void closeLeasedResource(final AutoCloseable resource,
			final BulkTaskScheduler.FileDescriptorScope scope, final ResourceLease lease) throws IOException {
		IOException failure = null;
		try {
			resource.close();
		} catch (final IOException e) {
			failure = e;
		} catch (final Exception e) {
			failure = new IOException("could not close leased staged input", e);
		}
		try {
			scope.close();
		} catch (final RuntimeException e) {
			final IOException closeFailure = new IOException("could not close staged input resource scope", e);
			if (failure == null) {
				failure = closeFailure;
			} else {
				failure.addSuppressed(closeFailure);
			}
		}
		try {
			lease.close();
		} catch (final RuntimeException e) {
			final IOException closeFailure = new IOException("could not release staged input resources", e);
			if (failure == null) {
				failure = closeFailure;
			} else {
				failure.addSuppressed(closeFailure);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Records are pairs of length-prefixed UTF-8 strings. An EOF where a prefix would start ends
	 * the stream normally, while an EOF while reading the namespace of a started pair is reported
	 * as truncation.
	 */
	private static void readNamespaces(final DataInputStream input, final NamespaceVisitor visitor)
			throws IOException {
		for (;;) {
			final String prefix;
			try {
				prefix = readUtf8(input);
			} catch (final EOFException e) {
				return;
			}
			try {
				visitor.accept(prefix, readUtf8(input));
			} catch (final EOFException e) {
				throw new IOException("Truncated staged namespace record", e);
			}
		}
	}

	/**
	 * A length of -1 encodes null. Any other negative length is rejected by readBytes.
	 */
	private static byte[] readNullableBytes(final DataInputStream input) throws IOException {
		final int length = input.readInt();
		if (length == -1) {
			return null;
		}
		return readBytes(input, length);
	}

	private static byte[] readBytes(final DataInputStream input) throws IOException {
		return readBytes(input, input.readInt());
	}

	private static byte[] readBytes(final DataInputStream input, final int length) throws IOException {
		// The length is checked before allocation, so a negative or oversized prefix becomes an
		// IOException rather than an array allocation failure.
		if (length < 0 || length > MAX_RECORD_BYTES) {
			throw new IOException("Invalid staged byte length: " + length);
		}
		final byte[] bytes = new byte[length];
		input.readFully(bytes);
		return bytes;
	}

	private static String readUtf8(final DataInputStream input) throws IOException {
		// Decodes the length-prefixed bytes as UTF-8.
		return new String(readBytes(input), StandardCharsets.UTF_8);
	}

	@FunctionalInterface
	private interface InputCloser {
		void close() throws IOException;
	}

	@FunctionalInterface
	interface NamespaceVisitor {
		void accept(String prefix, String namespace) throws IOException;
	}

	@FunctionalInterface
	interface PredicateCountVisitor {
		void accept(byte[] predicate, long occurrences) throws IOException;
	}

	@FunctionalInterface
	interface ValueVisitor {
		void accept(int partition, long routeHash, int roles, byte[] canonicalKey) throws IOException;
	}

	/**
	 * next returns null at the end of input, and peekNextRecordRetainedBytes returns -1 there.
	 * closeInput drops the underlying input before close. Cursors that hold no lease keep the
	 * default null.
	 */
	interface ValueCursor extends AutoCloseable {
		default ResourceLease resourceLease() {
			return null;
		}

		void closeInput() throws IOException;

		long peekNextRecordRetainedBytes() throws IOException;
		ValueRecord next() throws IOException;
		ValueChunk nextChunk(long targetBytes, int maxRecords) throws IOException;

		@Override
		void close() throws IOException;
	}

	record ValueChunk(List<ValueRecord> records, long retainedBytes) {
		ValueChunk {
			// List.copyOf stores an unmodifiable copy and rejects null elements.
			records = List.copyOf(records);
		}
	}

	record ValueRecord(long routeHash, int roles, byte[] canonicalKey) {
		ValueRecord {
			// The key may not be null, because retainedBytes reads its length.
			Objects.requireNonNull(canonicalKey, "canonicalKey");
		}

		long retainedBytes() {
			return VALUE_RECORD_OVERHEAD_BYTES + canonicalKey.length;
		}
	}

	/**
	 * Holds the current frame's stream, a header already read by a peek whose key is not yet
	 * consumed, and a sticky flag set once the last frame has ended.
	 */
	private static final class ConcatenatedValueCursor implements ValueCursor {
		private final ConcatenatedFrames frames;
		private final int partition;
		private final int partitionCount;
		private final int maximumKeyBytes;
		private final String recordDescription;
		private final String lengthDescription;

		private DataInputStream frame;
		private ValueRecordHeader pendingHeader;
		private boolean closed;
		private boolean inputClosed;
		private boolean exhausted;

		private ConcatenatedValueCursor(final ConcatenatedFrames frames, final int partition,
				final int partitionCount, final int maximumKeyBytes, final String recordDescription,
				final String lengthDescription) {
			this.frames = frames;
			this.partition = partition;
			this.partitionCount = partitionCount;
			this.maximumKeyBytes = maximumKeyBytes;
			this.recordDescription = recordDescription;
			this.lengthDescription = lengthDescription;
		}

		@Override
		public ResourceLease resourceLease() {
			return frames.resourceLease();
		}

		@Override
		public long peekNextRecordRetainedBytes() throws IOException {
			ensureOpen();
			try {
				final ValueRecordHeader header = nextHeader();
				return header == null ? -1 : VALUE_RECORD_OVERHEAD_BYTES + header.keyLength();
			} catch (final IOException failure) {
				try {
					close();
				} catch (final IOException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		@Override
		public ValueRecord next() throws IOException {
			ensureOpen();
			try {
				final ValueRecordHeader header = nextHeader();
				if (header == null) {
					return null;
				}
				// The header has already bounded this length to maximumKeyBytes, so the allocation
				// is limited.
				final byte[] key = new byte[header.keyLength()];
				try {
					frame.readFully(key);
				} catch (final EOFException e) {
					throw new IOException("Truncated " + recordDescription + " record in partition " + partition, e);
				}
				// The pending header is cleared only after its key has been read, so each header
				// is consumed exactly once.
				pendingHeader = null;
				return new ValueRecord(header.routeHash(), header.roles(), key);
			} catch (final IOException failure) {
				try {
					close();
				} catch (final IOException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		/**
		 * Collects records until maxRecords is reached or the retained bytes reach targetBytes.
		 * The first record is always taken even if it exceeds the target. With a target of 250 and
		 * 20-byte keys (84 each), two records are taken for 168 bytes; a third would need 84 but
		 * only 82 remain, so the loop stops and leaves that record for the next call.
		 */
		@Override
		public ValueChunk nextChunk(final long targetBytes, final int maxRecords) throws IOException {
			if (targetBytes <= 0 || maxRecords <= 0) {
				throw new IllegalArgumentException("Value chunk limits must be positive");
			}
			// The initial capacity is capped at 64, so a large maxRecords does not preallocate a
			// big list.
			final List<ValueRecord> records = new ArrayList<>(Math.min(maxRecords, 64));
			long retainedBytes = 0;
			while (records.size() < maxRecords) {
				final long nextRetainedBytes = peekNextRecordRetainedBytes();
				if (nextRetainedBytes < 0
						|| (!records.isEmpty() && nextRetainedBytes > targetBytes - retainedBytes)) {
					break;
				}
				final ValueRecord record = next();
				if (record == null) {
					break;
				}
				records.add(record);
				retainedBytes = Math.addExact(retainedBytes, nextRetainedBytes);
				if (retainedBytes >= targetBytes) {
					break;
				}
			}
			// Returns null rather than an empty chunk when the input is exhausted.
			return records.isEmpty() ? null : new ValueChunk(records, retainedBytes);
		}

		/**
		 * A frame that ends cleanly at a record boundary moves the cursor on to the next frame.
		 * When no frame remains, exhausted is set so later calls return null without touching
		 * frames again.
		 */
		private ValueRecordHeader nextHeader() throws IOException {
			if (pendingHeader != null) {
				return pendingHeader;
			}
			if (exhausted) {
				return null;
			}
			for (;;) {
				if (frame != null) {
					final ValueRecordHeader header = readHeader(frame);
					if (header != null) {
						pendingHeader = header;
						return header;
					}
					frame = null;
				}
				if (!frames.nextFrame()) {
					exhausted = true;
					return null;
				}
				frame = frames.frame();
			}
		}

		/**
		 * The layout is an 8-byte big-endian route hash, one unsigned roles byte, and a 4-byte key
		 * length. An EOF before the first byte means the frame ended. An EOF after it means the
		 * record is truncated.
		 */
		private ValueRecordHeader readHeader(final DataInputStream input) throws IOException {
			final int firstByte = input.read();
			if (firstByte < 0) {
				return null;
			}
			try {
				long routeHash = firstByte;
				for (int index = 1; index < Long.BYTES; index++) {
					routeHash = routeHash << Byte.SIZE | input.readUnsignedByte();
				}
				final int roles = input.readUnsignedByte();
				final int length = input.readInt();
				if (length < 0 || length > maximumKeyBytes) {
					throw new IOException("Invalid " + lengthDescription + " length: " + length);
				}
				// The low bits of the hash, masked by partitionCount - 1, must equal this
				// partition. With 8 partitions, a hash ending in 0x2B gives 43 & 7 = 3, so it must
				// belong to partition 3. The mask equals a modulo only when partitionCount is a
				// power of two.
				if (((int) routeHash & (partitionCount - 1)) != partition) {
					// Capitalizes the description because it starts the message.
					final String description = Character.toUpperCase(recordDescription.charAt(0))
							+ recordDescription.substring(1);
					throw new IOException(description + " route hash belongs to a different partition");
				}
				return new ValueRecordHeader(routeHash, roles, length);
			} catch (final EOFException e) {
				throw new IOException("Truncated " + recordDescription + " record in partition " + partition, e);
			}
		}

		/**
		 * Guards reads after either close so they fail clearly instead of touching released
		 * frames.
		 */
		private void ensureOpen() {
			if (closed) {
				throw new IllegalStateException("value cursor is closed");
			}
			if (inputClosed) {
				throw new IllegalStateException("value cursor input is closed");
			}
		}

		@Override
		public void closeInput() throws IOException {
			if (inputClosed) {
				return;
			}
			inputClosed = true;
			frame = null;
			pendingHeader = null;
			frames.closeInput();
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			frame = null;
			pendingHeader = null;
			frames.close();
		}

		/**
		 * Parsed header held between peek and next. keyLength is already range-checked.
		 */
		private record ValueRecordHeader(long routeHash, int roles, int keyLength) {
		}

	}

}
