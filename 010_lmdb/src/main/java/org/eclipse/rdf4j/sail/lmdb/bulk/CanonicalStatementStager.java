/*
 * Stages statements for a bulk load into compressed files. Each statement's terms are encoded to
 * canonical bytes and appended to hash-partitioned component buckets under the statement's
 * ordinal. The same terms are also emitted as value records, tagged with role bits, into
 * hash-partitioned value buckets, and namespaces go to one separate file. Predicate counts,
 * including predicates nested inside terms, build up in memory and are written only by a
 * successful close. A direct-mapped front cache skips value records whose roles were already
 * written. Writes must come before close or stagedInput, and any failed write stops close from
 * publishing.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.IriStorageEncoding;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

final class CanonicalStatementStager implements Closeable {

	/**
	 * Roles are single-bit flags that get OR-ed into one mask per value record. All seven together
	 * make 127, so the mask fits in the byte that emitKey writes.
	 */
	static final int ROLE_SUBJECT = 1;
	static final int ROLE_PREDICATE = 2;
	static final int ROLE_OBJECT = 4;
	static final int ROLE_CONTEXT = 8;
	static final int ROLE_DEPENDENCY = 16;
	static final int ROLE_NAMESPACE = 32;
	static final int ROLE_INLINE = 64;

	static final String PREDICATE_COUNTS_FILE_NAME = "predicate-counts.bin";

	/**
	 * This output key is negative, so it cannot clash with value bucket keys in [0,
	 * partitionCount) or component keys in [partitionCount, 2 * partitionCount).
	 */
	private static final long NAMESPACE_OUTPUT_KEY = Long.MIN_VALUE + 1;
	/**
	 * Longer keys bypass the front cache, so each of their occurrences writes a record carrying
	 * its full role.
	 */
	private static final int MAX_CACHEABLE_KEY_BYTES = 512;
	/**
	 * Block size passed to every staged compressed output. It is also the size used in the
	 * per-output memory estimate of openOutputLimit.
	 */
	static final int OUTPUT_BLOCK_BYTES = 65_536;

	private final Path directory;
	private final Path namespacePath;
	private final Path predicateCountsPath;
	private final Path valueDirectory;
	private final Path componentDirectory;
	private final int partitionCount;
	private final LmdbStoreFormat format;
	private final BulkCompression compression;
	private final BoundedBucketOutputLimiter outputs;
	private final FrontCache frontCache;
	private final Map<ByteKey, long[]> predicateCounts = new HashMap<>();
	/**
	 * Number of component records written to each component partition, handed to the staged input
	 * so it need not be counted again.
	 */
	private final long[] componentRecords;

	private long statements;
	/**
	 * Only writeStatement increments this, because writeCanonicalStatement never checks whether a
	 * value is inline.
	 */
	private long inlineValueOccurrences;
	private Throwable stagingFailure;
	private IOException closeFailure;
	private boolean closed;

	CanonicalStatementStager(Path directory, LmdbStoreConfig config, int partitionCount, int maxOpenFiles,
			long memoryBudgetBytes, BulkCompression compression) throws IOException {
		this(directory, LmdbStoreFormat.forNewStore(config), partitionCount, maxOpenFiles, memoryBudgetBytes,
				compression);
	}

	CanonicalStatementStager(Path directory, LmdbStoreFormat format, int partitionCount, int maxOpenFiles,
			long memoryBudgetBytes, BulkCompression compression) throws IOException {
		this.compression = compression;
		this.directory = directory;
		this.namespacePath = directory.resolve("namespaces.lz4");
		this.predicateCountsPath = directory.resolve(PREDICATE_COUNTS_FILE_NAME);
		this.valueDirectory = directory.resolve("value-buckets");
		this.componentDirectory = directory.resolve("staged-components");
		this.format = format;
		this.partitionCount = partitionCount;
		this.componentRecords = new long[partitionCount];
		this.outputs = new BoundedBucketOutputLimiter(
				openOutputLimit(maxOpenFiles, memoryBudgetBytes, compression),
				memoryBudgetBytes);
		this.frontCache = new FrontCache(cacheCapacity(memoryBudgetBytes));
		Files.createDirectories(valueDirectory);
		Files.createDirectories(componentDirectory);
	}

	/**
	 * All encoding is done before anything is written. The counter only advances after every write
	 * succeeds, so all components of one statement share the same ordinal. Any failure is
	 * remembered, so close refuses to publish partial output.
	 */
	void writeStatement(Statement statement) throws IOException {
		ensureOpen();
		try {
			byte[] subject = CanonicalTermCodec.encode(statement.getSubject());
			byte[] predicate = CanonicalTermCodec.encode(statement.getPredicate());
			byte[] object = CanonicalTermCodec.encode(statement.getObject());
			byte[] context = statement.getContext() == null ? null
					: CanonicalTermCodec.encode(statement.getContext());
			countPredicates(subject, predicate, object, context);
			writeComponents(subject, predicate, object, context);
			emitValue(statement.getSubject(), subject, ROLE_SUBJECT);
			emitValue(statement.getPredicate(), predicate, ROLE_PREDICATE);
			emitValue(statement.getObject(), object, ROLE_OBJECT);
			if (statement.getContext() != null) {
				emitValue(statement.getContext(), context, ROLE_CONTEXT);
			}
			statements++;
		} catch (IOException | RuntimeException | Error failure) {
			stagingFailure = failure;
			throw failure;
		}
	}

	/**
	 * Takes terms that are already canonically encoded and hashes each one once, reusing that hash
	 * for both its component and its value record. No inline detection, namespace or dependency
	 * records are produced here; only the four role keys are written.
	 */
	void writeCanonicalStatement(byte[] subject, byte[] predicate, byte[] object, byte[] context)
			throws IOException {
		ensureOpen();
		try {
			countPredicates(subject, predicate, object, context);
			long ordinal = statements;
			long subjectHash = CanonicalTermCodec.routeHash64(subject);
			long predicateHash = CanonicalTermCodec.routeHash64(predicate);
			long objectHash = CanonicalTermCodec.routeHash64(object);
			writeComponent(ordinal, 0, subject, subjectHash);
			writeComponent(ordinal, 1, predicate, predicateHash);
			writeComponent(ordinal, 2, object, objectHash);
			emitKey(subject, subjectHash, ROLE_SUBJECT);
			emitKey(predicate, predicateHash, ROLE_PREDICATE);
			emitKey(object, objectHash, ROLE_OBJECT);
			if (context != null) {
				long contextHash = CanonicalTermCodec.routeHash64(context);
				writeComponent(ordinal, 3, context, contextHash);
				emitKey(context, contextHash, ROLE_CONTEXT);
			}
			statements++;
		} catch (IOException | RuntimeException | Error failure) {
			stagingFailure = failure;
			throw failure;
		}
	}

	// component index: 0 subject, 1 predicate, 2 object, 3 context
	private void writeComponents(byte[] subject, byte[] predicate, byte[] object, byte[] context)
			throws IOException {
		long ordinal = statements;
		writeComponent(ordinal, 0, subject,
				CanonicalTermCodec.routeHash64(subject));
		writeComponent(ordinal, 1, predicate,
				CanonicalTermCodec.routeHash64(predicate));
		writeComponent(ordinal, 2, object,
				CanonicalTermCodec.routeHash64(object));
		if (context != null) {
			writeComponent(ordinal, 3, context,
					CanonicalTermCodec.routeHash64(context));
		}
	}

	private void writeComponent(long ordinal, int component, byte[] key, long routeHash)
			throws IOException {
		// The mask keeps the low bits of the hash, so it reaches every partition only when
		// partitionCount is a power of two. For example, with 8 partitions a hash ending in binary
		// 1011 goes to partition 3. The result is never negative because the mask is not.
		int partition = (int) routeHash & (partitionCount - 1);
		DataOutputStream output = outputs.output(componentOutputKey(partition), () -> BulkLz4.appendOutput(
				StagedComponentBuckets.path(componentDirectory, partition),
				compression.codecFor(BulkArtifact.STAGED_STATEMENTS), null, OUTPUT_BLOCK_BYTES));
		StagedComponentBuckets.write(output, ordinal, component, key);
		outputs.finishRecord();
		componentRecords[partition]++;
	}

	private long componentOutputKey(int partition) {
		// This offset keeps component outputs apart from value buckets in the shared limiter. For
		// example, with 4 partitions, component partition 2 uses key 6.
		return (long) partitionCount + partition;
	}

	private void countPredicates(byte[] subject, byte[] predicate, byte[] object, byte[] context)
			throws IOException {
		countPredicates(predicateCounts, subject, predicate, object, context);
	}

	static void countPredicates(Map<ByteKey, long[]> counts, byte[] subject, byte[] predicate,
			byte[] object,
			byte[] context) throws IOException {
		countPredicate(counts, predicate);
		CanonicalTermCodec.forEachNestedPredicate(subject, nested -> countPredicate(counts, nested));
		CanonicalTermCodec.forEachNestedPredicate(object, nested -> countPredicate(counts, nested));
		if (context != null) {
			CanonicalTermCodec.forEachNestedPredicate(context, nested -> countPredicate(counts, nested));
		}
	}

	/**
	 * The caller's array is used only as a lookup probe. It is cloned just when a new entry is
	 * stored, so later changes to that array cannot change a stored key. Math.addExact throws if a
	 * count would pass Long.MAX_VALUE.
	 */
	private static void countPredicate(Map<ByteKey, long[]> counts, byte[] predicate) {
		ByteKey probe = new ByteKey(predicate);
		long[] count = counts.get(probe);
		if (count == null) {
			counts.put(new ByteKey(predicate.clone()), new long[] { 1 });
		} else {
			count[0] = Math.addExact(count[0], 1);
		}
	}

	/**
	 * A missing key gets a fresh counter array, so later additions to into never change the counts
	 * held in from. The ByteKey object itself is reused as is.
	 */
	static void mergePredicateCounts(Map<ByteKey, long[]> into, Map<ByteKey, long[]> from) {
		for (Map.Entry<ByteKey, long[]> entry : from.entrySet()) {
			long[] count = into.get(entry.getKey());
			if (count == null) {
				into.put(entry.getKey(), new long[] { entry.getValue()[0] });
				continue;
			}
			count[0] = Math.addExact(count[0], entry.getValue()[0]);
		}
	}

	/**
	 * Every namespace call appends to one shared file as two length-prefixed UTF-8 strings, prefix
	 * first.
	 */
	void writeNamespace(String prefix, String namespace) throws IOException {
		ensureOpen();
		try {
			DataOutputStream output = outputs.output(NAMESPACE_OUTPUT_KEY, () -> BulkLz4
					.appendOutput(namespacePath, compression.codecFor(BulkArtifact.STAGED_NAMESPACES), null,
							OUTPUT_BLOCK_BYTES));
			writeUtf8(output, prefix);
			writeUtf8(output, namespace);
			outputs.finishRecord();
		} catch (IOException | RuntimeException | Error failure) {
			stagingFailure = failure;
			throw failure;
		}
	}

	long statements() {
		return statements;
	}

	long inlineValueOccurrences() {
		return inlineValueOccurrences;
	}

	/**
	 * Closes first, so every bucket is flushed and predicate counts are written before sizes are
	 * read. A partition that never received a record has no file, and its size is reported as 0.
	 */
	CanonicalStagedInput stagedInput() throws IOException {
		close();
		long[] componentBytes = new long[partitionCount];
		for (int partition = 0; partition < partitionCount; partition++) {
			Path path = StagedComponentBuckets.path(componentDirectory, partition);
			componentBytes[partition] = Files.exists(path) ? Files.size(path) : 0;
		}
		return new CanonicalStagedInput(directory, partitionCount, statements, inlineValueOccurrences,
				compression, componentRecords, componentBytes);
	}

	private void emitValue(Value value, byte[] canonicalBytes, int role)
			throws IOException {
		// An inline value only gets a record with ROLE_INLINE added, and no dependencies are
		// emitted for it.
		if (isInline(value)) {
			inlineValueOccurrences++;
			emitKey(canonicalBytes, role | ROLE_INLINE);
			return;
		}
		emitKey(canonicalBytes, role);

		// Dependencies are emitted recursively. An IRI adds its namespace, a literal adds its
		// datatype, and a triple term adds its three parts, which may be triple terms themselves.
		switch (value) {
		case IRI iri -> emitNamespace(IriStorageEncoding.namespace(iri, format));
		case Literal literal -> {
			IRI datatype = literal.getDatatype();
			emitValue(datatype, CanonicalTermCodec.encode(datatype), ROLE_DEPENDENCY);
		}
		case TripleTerm tripleTerm -> {
			emitValue(tripleTerm.getSubject(), CanonicalTermCodec.encode(tripleTerm.getSubject()),
					ROLE_DEPENDENCY);
			emitValue(tripleTerm.getPredicate(), CanonicalTermCodec.encode(tripleTerm.getPredicate()),
					ROLE_DEPENDENCY);
			emitValue(tripleTerm.getObject(), CanonicalTermCodec.encode(tripleTerm.getObject()),
					ROLE_DEPENDENCY);
		}
		default -> {
		}
		}
	}

	private void emitNamespace(String namespace) throws IOException {
		emitKey(CanonicalTermCodec.encodeNamespace(namespace), ROLE_NAMESPACE);
	}

	private void emitKey(byte[] canonicalBytes, int role) throws IOException {
		emitKey(canonicalBytes, CanonicalTermCodec.routeHash64(canonicalBytes), role);
	}

	private void emitKey(byte[] canonicalBytes, long hash, int role) throws IOException {
		// The cache returns only the roles this key has not yet written from its slot. Zero means
		// everything is already staged, so no record is written.
		int newRoles = frontCache.remember(hash, canonicalBytes, role);
		if (newRoles == 0) {
			return;
		}

		int partition = (int) hash & (partitionCount - 1);
		DataOutputStream output = outputs.output(partition, () -> BulkLz4.appendOutput(
				valueBucketPath(valueDirectory, partition),
				compression.codecFor(BulkArtifact.STAGED_VALUES), null, OUTPUT_BLOCK_BYTES));
		// Value record layout: hash as a long, role mask as one byte, then the canonical bytes
		// with an int length prefix.
		output.writeLong(hash);
		output.writeByte(newRoles);
		writeBytes(output, canonicalBytes);
		outputs.finishRecord();
	}

	private boolean isInline(Value value) {
		return InlineValueCodec.tryEncode(value, format) != 0L;
	}

	static int openOutputLimit(int maxOpenFiles, long memoryBudgetBytes, BulkCompression compression) {
		long perOutput = BulkLz4.mergeOutputMemoryBytes(
				compression.codecFor(BulkArtifact.STAGED_VALUES), OUTPUT_BLOCK_BYTES);
		// A quarter of the memory budget is split across outputs. The result never exceeds
		// maxOpenFiles - 1 and is always at least 1. For example, maxOpenFiles 1 still gives a
		// limit of 1.
		long byMemory = Math.max(1, memoryBudgetBytes / 4 / perOutput);
		return (int) Math.max(1,
				Math.min(Math.max(1, maxOpenFiles - 1), byMemory));
	}

	static Path valueBucketPath(Path valueDirectory, int partition) {
		return valueDirectory.resolve(String.format(Locale.ROOT, "values-%05d.lz4", partition));
	}

	private static void writeBytes(DataOutputStream output, byte[] bytes) throws IOException {
		output.writeInt(bytes.length);
		output.write(bytes);
	}

	private static void writeUtf8(DataOutputStream output, String value) throws IOException {
		writeBytes(output, value.getBytes(StandardCharsets.UTF_8));
	}

	private void ensureOpen() throws IOException {
		if (closed) {
			throw new IOException("Canonical statement stager is closed");
		}
	}

	private void writePredicateCounts() throws IOException {
		writePredicateCounts(predicateCountsPath, compression.codecFor(BulkArtifact.PREDICATE_COUNTS),
				predicateCounts);
	}

	static void writePredicateCounts(Path path, BulkCodec codec, Map<ByteKey, long[]> counts)
			throws IOException {
		// Layout: an entry count, then each predicate's length-prefixed bytes followed by its
		// count as a long. Entries follow HashMap iteration order.
		try (DataOutputStream output = BulkLz4.output(path, codec)) {
			output.writeInt(counts.size());
			for (Map.Entry<ByteKey, long[]> entry : counts.entrySet()) {
				writeBytes(output, entry.getKey().bytes());
				output.writeLong(entry.getValue()[0]);
			}
		}
	}

	static int cacheCapacity(long memoryBudgetBytes) {
		// The cache budget is a sixteenth of the memory budget, clamped to between 1 KiB and 4
		// MiB. That is divided by 536 bytes per entry and rounded up to a power of two, at most
		// 65536. For example, 64 MiB gives 4 MiB, then 7825, then 8192. A budget of 0 gives
		// capacity 1.
		long cacheBudget = Math.max(1024, Math.min(4L * 1024 * 1024, memoryBudgetBytes / 16));
		long requested = Math.max(1, cacheBudget / 536);
		int capacity = 1;
		while (capacity < requested && capacity < 65_536) {
			capacity <<= 1;
		}
		return capacity;
	}

	@Override
	public void close() throws IOException {
		// Calling close again does nothing after success, and rethrows the stored failure after a
		// failed close.
		if (closed) {
			if (closeFailure != null) {
				throw closeFailure;
			}
			return;
		}
		closed = true;
		try {
			// Outputs are closed before the failure check, so buffered data is flushed even when
			// publishing is refused. Predicate counts are only written when no write failed and
			// the outputs closed cleanly.
			outputs.close();
			if (stagingFailure != null) {
				throw new IOException("Could not publish staged input after a failed write",
						stagingFailure);
			}
			writePredicateCounts();
		} catch (IOException | RuntimeException | Error failure) {
			// Later calls see the failure as an IOException, while this call rethrows the original
			// throwable unchanged.
			IOException reportedFailure = failure instanceof IOException ioException
					? ioException
					: new IOException("Could not publish staged input", failure);
			closeFailure = reportedFailure;
			if (failure instanceof IOException ioException) {
				throw ioException;
			}
			if (failure instanceof RuntimeException runtimeException) {
				throw runtimeException;
			}
			throw (Error) failure;
		}
	}

	/**
	 * A record holding an array would otherwise compare by reference. These overrides make
	 * equality and hashing depend on the array's contents.
	 */
	record ByteKey(byte[] bytes) {

		@Override
		public int hashCode() {
			return Arrays.hashCode(bytes);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof ByteKey other && Arrays.equals(bytes, other.bytes);
		}
	}

	/**
	 * Direct-mapped with one entry per slot. A colliding key evicts the previous entry, so one key
	 * can appear in more than one value record over a run. The key array is stored by reference,
	 * not copied.
	 */
	static final class FrontCache {

		private final long[] hashes;
		private final byte[][] keys;
		private final int[] roles;
		private final int mask;

		FrontCache(int capacity) {
			this.hashes = new long[capacity];
			this.keys = new byte[capacity][];
			this.roles = new int[capacity];
			this.mask = capacity - 1;
		}

		int remember(long hash, byte[] key, int role) {
			if (key.length > MAX_CACHEABLE_KEY_BYTES) {
				return role;
			}

			int slot = (int) hash & mask;
			byte[] cached = keys[slot];
			if (cached != null && hashes[slot] == hash && Arrays.equals(cached, key)) {
				// Only the roles not seen before are returned. For example, a slot holding SUBJECT
				// (1) and asked for OBJECT (4) returns 4 and now holds 5. A repeat SUBJECT request
				// then returns 1 & ~5 = 0.
				int newRoles = role & ~roles[slot];
				roles[slot] |= role;
				return newRoles;
			}

			hashes[slot] = hash;
			keys[slot] = key;
			roles[slot] = role;
			return role;
		}
	}
}
