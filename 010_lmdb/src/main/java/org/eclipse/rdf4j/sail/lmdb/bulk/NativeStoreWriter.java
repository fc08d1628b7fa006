/*
 * Turns sorted bulk-load artifacts into a finished LMDB store generation. It first builds the
 * statement and triple-term index runs next to the statement spool and opens a store sized to the
 * capacity floors. It then appends, in order: value records, reference counts, triple-term
 * indexes, value hashes (when the hash cache is enabled), namespaces, statement indexes and
 * context counts. Private cursors stream length-prefixed byte records and fixed-width long tuples
 * from compressed, digest-checked files, and compare the row counts they read with the file
 * metadata. The generation is completed inside the store, and the store is closed before the
 * generation is sealed.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.sail.lmdb.LmdbNativeBulkStore;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueStore;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Writes sorted bulk artifacts into a native LMDB store generation and seals it.
 */
final class NativeStoreWriter {

	private NativeStoreWriter() {
	}

	/**
	 * Uses the store format chosen for a new store from the config, and a preparation hook that
	 * does nothing.
	 */
	static WriteResult write(Path generation, LmdbStoreConfig config, ValueStoreBulkRecords.Output values,
			ResolvedIdQuadSpool statements,
			CanonicalStagedInput staged, long memoryBudgetBytes, int maxOpenFiles, int maxTransactionRecords,
			long maxTransactionBytes, BulkCompression compression, BooleanSupplier cancellationSignal,
			BulkTaskScheduler scheduler) throws IOException {
		return write(generation, config, LmdbStoreFormat.forNewStore(config), values, statements, staged,
				memoryBudgetBytes, maxOpenFiles, maxTransactionRecords, maxTransactionBytes, compression,
				cancellationSignal, scheduler, () -> {
				});
	}

	/**
	 * Applies the default headroom to both the value and triple capacity policies, and passes 0 as
	 * the maximum canonical value size.
	 */
	static WriteResult write(Path generation, LmdbStoreConfig config, LmdbStoreFormat format,
			ValueStoreBulkRecords.Output values,
			ResolvedIdQuadSpool statements, CanonicalStagedInput staged, long memoryBudgetBytes, int maxOpenFiles,
			int maxTransactionRecords, long maxTransactionBytes, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, PreparationHook preparationHook) throws IOException {
		return write(generation, config, format, values, statements, staged, memoryBudgetBytes, maxOpenFiles,
				maxTransactionRecords, maxTransactionBytes, compression, cancellationSignal, scheduler,
				preparationHook, BulkCapacityPolicy.defaultHeadroom(), BulkCapacityPolicy.defaultHeadroom(), 0L);
	}

	/**
	 * Passes a null progress listener, which turns off every progress callback in the main
	 * overload.
	 */
	static WriteResult write(Path generation, LmdbStoreConfig config, LmdbStoreFormat format,
			ValueStoreBulkRecords.Output values,
			ResolvedIdQuadSpool statements, CanonicalStagedInput staged, long memoryBudgetBytes, int maxOpenFiles,
			int maxTransactionRecords, long maxTransactionBytes, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, PreparationHook preparationHook,
			BulkCapacityPolicy valueCapacity, BulkCapacityPolicy tripleCapacity, long maximumCanonicalValueBytes)
			throws IOException {
		return write(generation, config, format, values, statements, staged, memoryBudgetBytes, maxOpenFiles,
				maxTransactionRecords, maxTransactionBytes, compression, cancellationSignal, scheduler,
				preparationHook, valueCapacity, tripleCapacity, maximumCanonicalValueBytes, null);
	}

	/**
	 * Each append streams from a cursor through a supplier that checks cancellation before it
	 * pulls a record. Batches are bounded by maxTransactionRecords and maxTransactionBytes. A
	 * failure at any step closes the store and the index builders without sealing.
	 */
	static WriteResult write(Path generation, LmdbStoreConfig config, LmdbStoreFormat format,
			ValueStoreBulkRecords.Output values,
			ResolvedIdQuadSpool statements, CanonicalStagedInput staged, long memoryBudgetBytes, int maxOpenFiles,
			int maxTransactionRecords, long maxTransactionBytes, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, PreparationHook preparationHook,
			BulkCapacityPolicy valueCapacity, BulkCapacityPolicy tripleCapacity, long maximumCanonicalValueBytes,
			BulkLoadProgress progress) throws IOException {
		long storedStatements;
		ValidatedBulkGeneration validation;
		long mapGrowthCount;
		// Both index builders write their runs in the statement spool's parent directory.
		// Try-with-resources closes them in reverse order: the store first, then the triple-term
		// indexes, then the statement indexes.
		try (StatementIndexBulkRecords statementIndexes = StatementIndexBulkRecords.build(statements,
				statements.path().getParent(), config.getTripleIndexes(), memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, scheduler, () -> {}, progress);
				TripleTermIndexBulkRecords tripleTermIndexes = TripleTermIndexBulkRecords.build(values.tripleTerms(),
						statements.path().getParent(), config.getTripleTermIndexes(), memoryBudgetBytes, maxOpenFiles,
						compression, cancellationSignal, scheduler, () -> {}, () -> {}, progress);
				LmdbNativeBulkStore store = openStore(generation, config, format, valueCapacity, tripleCapacity)) {
			try (ByteRecordCursor cursor = new ByteRecordCursor(values.mainRecords())) {
				// The supplier signals the end of the records by returning the cursor's null.
				store.appendValueRecords(() -> {
					checkCancelled(cancellationSignal);
					return cursor.next();
				}, maxTransactionRecords, maxTransactionBytes);
			}
			try (ByteRecordCursor cursor = new ByteRecordCursor(values.referenceCounts())) {
				store.appendReferenceCounts(() -> {
					checkCancelled(cancellationSignal);
					return cursor.next();
				}, maxTransactionRecords, maxTransactionBytes);
			}
			// -1 means no index has been appended yet. The first index sets the expected size, and
			// each later one must match it: if one index holds 10 entries and another holds 9, the
			// load fails.
			long expectedTripleTerms = -1;
			java.util.List<TripleTermIndexBulkRecords.IndexRun> tripleTermIndexRuns = tripleTermIndexes.runs();
			for (int index = 0; index < tripleTermIndexRuns.size(); index++) {
				TripleTermIndexBulkRecords.IndexRun indexRun = tripleTermIndexRuns.get(index);
				if (progress != null) {
					progress.startIndex(ProgressSnapshot.IndexFamily.TRIPLE_TERM, indexRun.specification(),
							index + 1, tripleTermIndexRuns.size(), ProgressSnapshot.IndexStage.APPEND);
				}
				// Triple-term tuples are four longs wide.
				try (LongTupleCursor cursor = new LongTupleCursor(indexRun.tuples(), 4)) {
					long termsInIndex = store.appendTripleTermIndex(indexRun.specification(), target -> {
						checkCancelled(cancellationSignal);
						return cursor.next(target);
					}, maxTransactionRecords, maxTransactionBytes);
					if (expectedTripleTerms < 0) {
						expectedTripleTerms = termsInIndex;
					} else if (expectedTripleTerms != termsInIndex) {
						throw new IOException("RDF-star term index cardinality mismatch: expected "
								+ expectedTripleTerms + " entries but " + indexRun.specification() + " contains "
								+ termsInIndex);
					}
				}
				// Each run file is removed as soon as its index is appended, so disk use falls
				// while the later indexes are still being written.
				Files.deleteIfExists(indexRun.tuples().path());
				if (progress != null) {
					progress.completeIndex(ProgressSnapshot.IndexFamily.TRIPLE_TERM, indexRun.specification());
				}
			}
			if (config.getValueHashCacheEnabled()) {
				// Hash rows are three longs wide but only two are handed on. The third column is
				// read into a scratch tuple and dropped, so the store's target array only needs
				// two slots.
				try (LongTupleCursor cursor = new LongTupleCursor(values.valueHashes(), 3)) {
					long[] tuple = new long[3];
					store.appendValueHashes(target -> {
						checkCancelled(cancellationSignal);
						if (!cursor.next(tuple)) {
							return false;
						}
						target[0] = tuple[0];
						target[1] = tuple[1];
						return true;
					});
				}
			}
			staged.forEachNamespace((prefix, namespace) -> {
				checkCancelled(cancellationSignal);
				store.setNamespace(prefix, namespace);
			});
			// Namespaces are synced once, after every prefix has been set.
			store.syncNamespaces();
			long expectedStatements = -1;
			java.util.List<StatementIndexBulkRecords.IndexRun> statementIndexRuns = statementIndexes.runs();
			for (int index = 0; index < statementIndexRuns.size(); index++) {
				StatementIndexBulkRecords.IndexRun indexRun = statementIndexRuns.get(index);
				if (progress != null) {
					progress.startIndex(ProgressSnapshot.IndexFamily.STATEMENT, indexRun.specification(),
							index + 1, statementIndexRuns.size(), ProgressSnapshot.IndexStage.APPEND);
				}
				long statementsInIndex;
				// A run holds either long tuples or pre-encoded byte records, and a null tuple
				// file selects the encoded path.
				if (indexRun.tuples() != null) {
					try (LongTupleCursor cursor = new LongTupleCursor(indexRun.tuples(), 4)) {
						statementsInIndex = store.appendExplicitIndex(indexRun.specification(), target -> {
							checkCancelled(cancellationSignal);
							return cursor.next(target);
						}, maxTransactionRecords, maxTransactionBytes);
					}
				} else {
					try (ByteRecordCursor cursor = new ByteRecordCursor(indexRun.encodedRecords())) {
						statementsInIndex = store.appendExplicitEncodedIndex(indexRun.specification(), () -> {
							checkCancelled(cancellationSignal);
							return cursor.next();
						}, maxTransactionRecords, maxTransactionBytes);
					}
				}
				// Statement indexes follow the same cardinality rule as the triple-term indexes:
				// each one must hold as many entries as the first.
				if (expectedStatements < 0) {
					expectedStatements = statementsInIndex;
				} else if (expectedStatements != statementsInIndex) {
					throw new IOException("Statement index cardinality mismatch: expected "
							+ expectedStatements + " entries but " + indexRun.specification() + " contains "
							+ statementsInIndex);
				}
				Files.deleteIfExists(indexRun.path());
				if (progress != null) {
					progress.completeIndex(ProgressSnapshot.IndexFamily.STATEMENT, indexRun.specification());
				}
			}
			// The contexts file holds one context id per row. The cursor collapses these rows into
			// (context, count) pairs for the store.
			try (ContextCountCursor cursor = new ContextCountCursor(statementIndexes.contexts())) {
				store.appendContexts(target -> {
					checkCancelled(cancellationSignal);
					return cursor.next(target);
				}, maxTransactionRecords, maxTransactionBytes);
			}
			Files.deleteIfExists(statementIndexes.contexts().path());
			// Check for cancellation on both sides of the preparation hook.
			checkCancelled(cancellationSignal);
			preparationHook.beforePreparation();
			checkCancelled(cancellationSignal);
			// With no statement index runs, expectedStatements is still -1, so 0 is stored rather
			// than a negative count.
			storedStatements = Math.max(0, expectedStatements);
			validation = new ValidatedBulkGeneration(generation, storedStatements);
			store.completeGeneration(validation, valueCapacity, tripleCapacity,
					maximumCanonicalValueBytes, 64);
			// The growth count is read here because the store is closed when the try block ends.
			mapGrowthCount = store.mapGrowthCount();
		}
		// The store is closed before the prepared generation is sealed.
		return new WriteResult(storedStatements,
				mapGrowthCount,
				LmdbNativeBulkStore.sealPreparedGeneration(generation, config, validation), validation);
	}

	/**
	 * Each database size is the larger of the configured size and the policy's floor. For example,
	 * a configured value size of 1 GiB with a 4 GiB floor gives 4 GiB. When a floor raises either
	 * size, the config is round-tripped through an RDF Model into a new object, so the caller's
	 * config is left unchanged.
	 */
	private static LmdbNativeBulkStore openStore(Path generation, LmdbStoreConfig config,
			LmdbStoreFormat format, BulkCapacityPolicy valueCapacity, BulkCapacityPolicy tripleCapacity)
			throws IOException {
		long values = Math.max(config.getValueDBSize(), valueCapacity.minimumBytes());
		long triples = Math.max(config.getTripleDBSize(), tripleCapacity.minimumBytes());
		if (values == config.getValueDBSize() && triples == config.getTripleDBSize()) {
			return new LmdbNativeBulkStore(generation, config, format);
		}
		Model model = new LinkedHashModel();
		LmdbStoreConfig initial = new LmdbStoreConfig();
		initial.parse(model, config.export(model));
		initial.setValueDBSize(values).setTripleDBSize(triples);
		try {
			return new LmdbNativeBulkStore(generation, initial, format);
		} catch (IOException failure) {
			throw new IOException("Cannot initialize the requested LMDB capacity floors: values=" + values
					+ ", triples=" + triples, failure);
		}
	}

	/**
	 * isInterrupted leaves the interrupt flag set. The unchecked CancellationException passes
	 * through the record suppliers without being wrapped in an IOException.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new java.util.concurrent.CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * Runs once, after every append and before completeGeneration. Cancellation is checked on both
	 * sides of it, and any IOException it throws stops the write before the generation is sealed.
	 */
	@FunctionalInterface
	interface PreparationHook {
		void beforePreparation() throws IOException;
	}

	/**
	 * Reads records laid out as a 4-byte big-endian key length, a 4-byte value length, the key
	 * bytes and then the value bytes.
	 */
	private static final class ByteRecordCursor implements AutoCloseable {

		/**
		 * Caps each key or value at 1 GiB (2^30 bytes). Negative lengths are rejected as well.
		 */
		private static final int MAX_RECORD_BYTES = 1 << 30;

		private final DataInputStream input;
		private final long expectedRecords;
		private long records;

		private ByteRecordCursor(ExternalByteKeySorter.SortedRecordFile file) throws IOException {
			this.input = BulkArtifactIntegrity.input(BulkLz4.input(file.path(), file.codec()), file.path(),
					file.contentDigest());
			this.expectedRecords = file.records();
		}

		/**
		 * Returns null only at a clean end of the stream where the record count matches the
		 * metadata. A short or overlong file, or a cut-off record, raises an IOException.
		 */
		private ValueStore.BulkRecord next() throws IOException {
			int keyLength;
			try {
				// The first byte is read on its own so a clean end (read returns -1) can be told
				// apart from a header cut short (EOFException).
				int first = input.read();
				if (first < 0) {
					if (records != expectedRecords) {
						throw new IOException("Bulk record count does not match its integrity metadata");
					}
					return null;
				}
				// A first byte of 128 or more makes keyLength negative, and validateLength then
				// rejects it.
				keyLength = first << 24
						| input.readUnsignedByte() << 16
						| input.readUnsignedByte() << 8
						| input.readUnsignedByte();
			} catch (java.io.EOFException e) {
				throw new IOException("Truncated sorted LMDB record key", e);
			}
			try {
				int valueLength = input.readInt();
				// Both lengths are checked before the arrays are allocated, so a corrupt header
				// cannot request a huge buffer.
				validateLength(keyLength);
				validateLength(valueLength);
				byte[] key = new byte[keyLength];
				byte[] value = new byte[valueLength];
				input.readFully(key);
				input.readFully(value);
				// The count is raised only after a full record has been read, so records never
				// exceeds expectedRecords without failing.
				if (++records > expectedRecords) {
					throw new IOException("Bulk record count exceeds its integrity metadata");
				}
				return new ValueStore.BulkRecord(key, value);
			} catch (java.io.EOFException e) {
				throw new IOException("Truncated sorted LMDB record file " + input, e);
			}
		}

		private static void validateLength(int length) throws IOException {
			if (length < 0 || length > MAX_RECORD_BYTES) {
				throw new IOException("Invalid sorted LMDB record length: " + length);
			}
		}

		@Override
		public void close() throws IOException {
			input.close();
		}
	}

	/**
	 * Reads rows of `width` big-endian longs and holds the row count to the file's metadata.
	 */
	private static final class LongTupleCursor implements AutoCloseable {

		private final DataInputStream input;
		private final int width;
		private final long expectedRows;
		private long rows;

		private LongTupleCursor(ExternalLongTupleSorter.SortedTupleFile file, int width) throws IOException {
			this.input = BulkArtifactIntegrity.input(BulkLz4.input(file.path(), file.codec()), file.path(),
					file.contentDigest());
			this.width = width;
			this.expectedRows = file.rows();
		}

		/**
		 * The target may be larger than width. Only its first width slots are written, and any
		 * others keep their old values.
		 */
		private boolean next(long[] target) throws IOException {
			if (target.length < width) {
				throw new IllegalArgumentException("Tuple target is smaller than " + width);
			}
			int i;
			try {
				int first = input.read();
				if (first < 0) {
					if (rows != expectedRows) {
						throw new IOException("Bulk tuple count does not match its integrity metadata");
					}
					return false;
				}
				// The peeked byte, three more bytes and an unsigned int together rebuild the first
				// long, with the same value readLong would give.
				target[0] = (long) first << 56
						| (long) input.readUnsignedByte() << 48
						| (long) input.readUnsignedByte() << 40
						| (long) input.readUnsignedByte() << 32
						| Integer.toUnsignedLong(input.readInt());
				i = 1;
			} catch (java.io.EOFException e) {
				throw new IOException("Truncated fixed-width LMDB tuple", e);
			}
			try {
				// i starts at 1 because slot 0 has already been filled from the peeked byte.
				for (; i < width; i++) {
					target[i] = input.readLong();
				}
				if (++rows > expectedRows) {
					throw new IOException("Bulk tuple count exceeds its integrity metadata");
				}
				return true;
			} catch (java.io.EOFException e) {
				throw new IOException("Truncated fixed-width LMDB tuple file", e);
			}
		}

		@Override
		public void close() throws IOException {
			input.close();
		}
	}

	/**
	 * Relies on equal context ids being next to each other, as they are in a sorted file. For
	 * example, rows 5, 5, 7 give (5, 2) and then (7, 1).
	 */
	private static final class ContextCountCursor implements AutoCloseable {

		private final LongTupleCursor input;
		private final long[] row = new long[1];
		/**
		 * While looking for the end of a group, the cursor reads the first row of the next group.
		 * That row is held here and used to start the next call.
		 */
		private boolean hasPending;
		private long pending;

		private ContextCountCursor(ExternalLongTupleSorter.SortedTupleFile file) throws IOException {
			this.input = new LongTupleCursor(file, 1);
		}

		private boolean next(long[] target) throws IOException {
			if (target.length < 2) {
				throw new IllegalArgumentException("Context-count target is smaller than 2");
			}
			long context;
			if (hasPending) {
				context = pending;
				hasPending = false;
			} else if (!input.next(row)) {
				return false;
			} else {
				context = row[0];
			}
			long count = 1;
			// A false result here only ends the last group. The following call then returns false,
			// because nothing is pending and the input is exhausted.
			while (input.next(row)) {
				long next = row[0];
				if (next != context) {
					pending = next;
					hasPending = true;
					break;
				}
				// addExact throws ArithmeticException rather than letting a count wrap past
				// Long.MAX_VALUE.
				count = Math.addExact(count, 1);
			}
			target[0] = context;
			target[1] = count;
			return true;
		}

		@Override
		public void close() throws IOException {
			input.close();
		}
	}

	record WriteResult(long storedStatements, long mapGrowthCount, LmdbStoreConfig preparedConfig,
			ValidatedBulkGeneration validation) {
	}
}
