/*
 * Turns resolved value records into four sorted bulk-load files: main value records, per-id
 * reference counts, triple-term tuples and value hash tuples. The build reads every record once
 * and feeds five external sorters that share one per-sorter budget. It then finishes the four
 * tuple sorters, folds the sorted hash candidates back into the main sorter, and reduces the
 * sorted references into a sixth sorter of counts. Only after that are the two byte-key sorters
 * finished. `restore` reopens the same four files from their counts, sizes and digests without
 * reading any values.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueStoreRecordCodec;
import org.eclipse.rdf4j.sail.lmdb.Varint;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Holds only static methods, and the private constructor keeps it from being instantiated.
 */
final class ValueStoreBulkRecords {
	private ValueStoreBulkRecords() {
	}

	/**
	 * Passes a null scheduler, so every sorter is finished one after another on the calling
	 * thread.
	 */
	static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal
	) throws IOException {
		return build(
			values, workspace, memoryBudgetBytes, mergeFanIn, compression, cancellationSignal, null
		);
	}

	static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal,
		final BulkTaskScheduler scheduler
	) throws IOException {
		// Fills in a no-op spill-output observer and keeps the given scheduler.
		return build(
			values, workspace, memoryBudgetBytes, mergeFanIn, compression, cancellationSignal, scheduler, () -> {
			}
		);
	}

	/**
	 * Fills in no-op spill and reader-close callbacks but keeps the caller's store format, which
	 * decides how IRI and literal data is encoded.
	 */
	static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal,
		final BulkTaskScheduler scheduler, final LmdbStoreFormat storeFormat
	) throws IOException {
		return build(
			values, workspace, memoryBudgetBytes, mergeFanIn, compression, cancellationSignal, scheduler, () -> {
			}, () -> {
			}, storeFormat
		);
	}

	static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal,
		final BulkTaskScheduler scheduler, final Runnable spillOutputObserver
	) throws IOException {
		// Fills in a no-op callback for before the value reader closes.
		return build(
			values, workspace, memoryBudgetBytes, mergeFanIn, compression, cancellationSignal, scheduler,
			spillOutputObserver, () -> {
			}
		);
	}

	static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal,
		final BulkTaskScheduler scheduler, final Runnable spillOutputObserver,
		final Runnable beforeReaderClose
	) throws IOException {
		// Uses the store format of a freshly configured new store, so callers that need an
		// existing store's encoding must use the overload that takes a format.
		return build(
			values, workspace, memoryBudgetBytes, mergeFanIn, compression, cancellationSignal, scheduler,
			spillOutputObserver, beforeReaderClose, LmdbStoreFormat.forNewStore(new LmdbStoreConfig())
		);
	}

	private static Output build(
		final ResolvedValueRecords values, final Path workspace, final long memoryBudgetBytes, final int mergeFanIn,
		final BulkCompression compression, final BooleanSupplier cancellationSignal,
		final BulkTaskScheduler scheduler, final Runnable spillOutputObserver,
		final Runnable beforeReaderClose, final LmdbStoreFormat storeFormat
	) throws IOException {
		// Picks the largest merge-output buffer among the four artifact codecs; the budget below
		// reserves twice this amount. The list is never empty, so `orElseThrow` cannot fire.
		final long largestSpillOutputBytes = List.of(
			BulkArtifact.VALUE_RECORDS, BulkArtifact.VALUE_HASHES, BulkArtifact.VALUE_REFERENCE_COUNTS,
			BulkArtifact.TRIPLE_TERMS
		).stream().mapToLong(artifact -> BulkLz4.mergeOutputMemoryBytes(compression.codecFor(artifact)))
			.max().orElseThrow();
		final long resolvedReaderBytes = values.readerMemoryEstimateBytes();
		// With zero records no values are converted, so no conversion memory is deducted.
		final long valueConversionBytes = values.records() == 0L ? 0L : values.conversionMemoryEstimateBytes();
		// Each sorter gets a fifth of what is left after the deductions, and never less than 1
		// byte. For example, a 1,000 MiB budget with 200 MiB of deductions leaves 800 MiB, so each
		// sorter gets 160 MiB. If the deductions exceed the budget, each sorter gets 1 byte.
		final long sorterBudget = Math.max(1L, Math.max(0L,
			memoryBudgetBytes - resolvedReaderBytes - valueConversionBytes - 2L * largestSpillOutputBytes
				- 4096L - ExternalLongTupleSorter.asynchronousSpillMetadataBytes(4)
		) / 5L);
		// These file names in the workspace are fixed; `restore` expects the same names for the
		// triple-term and hash outputs.
		final Path hashCandidatesPath = workspace.resolve("value-hash-candidates.bin");
		final Path referenceCandidatesPath = workspace.resolve("value-reference-candidates.bin");
		final Path tripleTermsPath = workspace.resolve("value-triple-terms.bin");
		final Path hashesPath = workspace.resolve("value-hashes.bin");
		// Five sorters are open at once, each with `sorterBudget`, which is why the budget is
		// divided by five. Tuple widths: hash candidates are (hash, sequence, id), references are
		// (dependency id, sequence, 0), triple terms are (three component ids, id) and hashes are
		// (id, unsigned hashCode, 0).
		try (ExternalByteKeySorter main = new ExternalByteKeySorter(
			workspace, "value-main", sorterBudget, mergeFanIn,
			compression.codecFor(BulkArtifact.VALUE_RECORDS), scheduler, spillOutputObserver
		);
			 ExternalLongTupleSorter hashCandidates = new ExternalLongTupleSorter(
				 workspace, "value-hash-candidates", 3,
				 sorterBudget, mergeFanIn, compression.codecFor(BulkArtifact.VALUE_HASHES), scheduler,
				 spillOutputObserver
			 );
			 ExternalLongTupleSorter referenceCandidates = new ExternalLongTupleSorter(
				 workspace, "value-reference-candidates", 3, sorterBudget, mergeFanIn,
				 compression.codecFor(BulkArtifact.VALUE_REFERENCE_COUNTS), scheduler, spillOutputObserver
			 );
			 ExternalLongTupleSorter tripleTerms = new ExternalLongTupleSorter(
				 workspace, "value-triple-terms", 4, sorterBudget,
				 mergeFanIn, compression.codecFor(BulkArtifact.TRIPLE_TERMS), scheduler, spillOutputObserver
			 );
			 ExternalLongTupleSorter hashes = new ExternalLongTupleSorter(
				 workspace, "value-hashes", 3, sorterBudget, mergeFanIn,
				 compression.codecFor(BulkArtifact.VALUE_HASHES), scheduler, spillOutputObserver
			 )) {
			// Only the largest single synchronous-spill estimate of the five sorters is passed on
			// to `forEach`, not their sum.
			final long synchronousSpillBytes = List.of(
				main.synchronousSpillMemoryEstimateBytes(), hashCandidates.synchronousSpillMemoryEstimateBytes(),
				referenceCandidates.synchronousSpillMemoryEstimateBytes(), tripleTerms.synchronousSpillMemoryEstimateBytes(),
				hashes.synchronousSpillMemoryEstimateBytes()
			).stream().max(Long::compare).orElse(0L);
			// Every dependency id gets one reference tuple, whatever kind of value the record
			// holds; these are counted later.
			values.forEach((sequence, id, roles, canonicalKey, dependencyIds) -> {
				checkCancelled(cancellationSignal);
				for (long dependencyId : dependencyIds) {
					referenceCandidates.add3(dependencyId, sequence, 0L);
				}
				// Namespaces produce only main and hash-candidate records, with no entry in the
				// value hash file.
				if (CanonicalTermCodec.isNamespace(canonicalKey)) {
					addDataRecords(
						main, sequence, id,
						ValueStoreRecordCodec.namespaceData(CanonicalTermCodec.decodeNamespace(canonicalKey)),
						hashCandidates
					);
					return;
				}
				final Value value = CanonicalTermCodec.decode(canonicalKey);
				// Triple terms get no data record; they are kept only as their three dependency
				// ids plus their own id. This relies on `dependencyIds` having at least three
				// entries.
				if (value instanceof TripleTerm) {
					tripleTerms.add4(dependencyIds[0], dependencyIds[1], dependencyIds[2], id);
					return;
				}
				// IRI and literal records take their first dependency id, and other value types
				// make the whole build fail with an IOException.
				final byte[] data = switch (value) {
					case IRI iri -> ValueStoreRecordCodec.iriData(
						iri, dependencyIds[0], storeFormat);
					case Literal literal -> ValueStoreRecordCodec.literalData(
						literal, dependencyIds[0], storeFormat.usesCanonicalLanguageTags());
					case BNode bNode -> ValueStoreRecordCodec.bnodeData(bNode);
					default -> throw new IOException(
						"Unsupported persisted value type " + value.getClass().getName());
				};
				addDataRecords(main, sequence, id, data, hashCandidates);
				// The 32-bit hashCode is stored unsigned, so -1 becomes 4294967295 and never a
				// negative long.
				hashes.add3(id, Integer.toUnsignedLong(value.hashCode()), 0L);
			}, cancellationSignal, scheduler, synchronousSpillBytes, values.records() == 0L ? 0 : 1,
				beforeReaderClose);
			// Results come back in list order and are read by index, so these two lists and the
			// `get` calls below must stay aligned.
			final List<ExternalLongTupleSorter.SortedTupleFile> independentSorters = finishTupleSorters(
				List.of(hashCandidates, referenceCandidates, tripleTerms, hashes),
				List.of(hashCandidatesPath, referenceCandidatesPath, tripleTermsPath, hashesPath),
				scheduler, cancellationSignal
			);
			final ExternalLongTupleSorter.SortedTupleFile sortedHashCandidates = independentSorters.get(0);
			final ExternalLongTupleSorter.SortedTupleFile sortedReferences = independentSorters.get(1);
			final ExternalLongTupleSorter.SortedTupleFile sortedTripleTerms = independentSorters.get(2);
			final ExternalLongTupleSorter.SortedTupleFile sortedHashes = independentSorters.get(3);
			// Must run after the hash-candidate sorter is finished and before `main` is finished,
			// because it adds more records to `main`.
			addHashRecords(main, sortedHashCandidates, cancellationSignal);
			final Path mainRecordsPath = workspace.resolve("value-main-records.bin");
			final Path referenceCountsPath = workspace.resolve("value-ref-count-records.bin");
			// Opened only after the first five sorters have been filled. The nested try closes it
			// before the outer sorters close.
			try (ExternalByteKeySorter referenceCounts = new ExternalByteKeySorter(
				workspace, "value-ref-counts", sorterBudget, mergeFanIn,
				compression.codecFor(BulkArtifact.VALUE_REFERENCE_COUNTS), scheduler, spillOutputObserver
			)) {
				// Counts must all be added before this sorter is finished below.
				reduceReferenceCounts(sortedReferences, referenceCounts, cancellationSignal);
				final List<ExternalByteKeySorter.SortedRecordFile> finalSorters = finishByteSorters(
					List.of(main, referenceCounts), List.of(mainRecordsPath, referenceCountsPath),
					scheduler, cancellationSignal
				);
				return new Output(finalSorters.get(0), finalSorters.get(1), sortedTripleTerms, sortedHashes);
			}
		}
	}

	/**
	 * Rebuilds the build's outputs from the fixed workspace file names. The tuple widths 4 and 3
	 * must match those used when the files were sorted.
	 */
	static Output restore(
		final Path workspace, final long mainRecords, final long mainBytes, final long referenceCounts,
		final long referenceCountBytes, final long tripleTerms, final long tripleTermBytes,
		final long valueHashes, final long valueHashBytes, final BulkCompression compression,
		final String mainDigest, final String referenceCountDigest, final String tripleTermDigest,
		final String valueHashDigest
	) throws IOException {
		return new Output(
			ExternalByteKeySorter.SortedRecordFile.restore(
				workspace.resolve("value-main-records.bin"), mainRecords, mainBytes,
				compression.codecFor(BulkArtifact.VALUE_RECORDS), mainDigest
			),
			ExternalByteKeySorter.SortedRecordFile.restore(
				workspace.resolve("value-ref-count-records.bin"), referenceCounts,
				referenceCountBytes, compression.codecFor(BulkArtifact.VALUE_REFERENCE_COUNTS),
				referenceCountDigest
			),
			ExternalLongTupleSorter.SortedTupleFile.restore(
				workspace.resolve("value-triple-terms.bin"), 4, tripleTerms, tripleTermBytes,
				compression.codecFor(BulkArtifact.TRIPLE_TERMS), tripleTermDigest
			),
			ExternalLongTupleSorter.SortedTupleFile.restore(
				workspace.resolve("value-hashes.bin"), 3, valueHashes, valueHashBytes,
				compression.codecFor(BulkArtifact.VALUE_HASHES), valueHashDigest
			)
		);
	}

	/**
	 * Always maps the id key to the data. Data of 16 bytes or fewer is also mapped back to the id
	 * key, while 17 bytes or more only queues a (hash, sequence, id) candidate for
	 * `addHashRecords`.
	 */
	private static void addDataRecords(
		final ExternalByteKeySorter sorter, final long sequence, final long id, final byte[] data,
		final ExternalLongTupleSorter hashCandidates
	) throws IOException {
		final byte[] idKey = ValueStoreRecordCodec.idKey(id);
		sorter.add(idKey, data);
		// short data is keyed directly, longer data goes through its hash
		if (data.length <= 16) {
			sorter.add(data, idKey);
		} else {
			hashCandidates.add3(ValueStoreRecordCodec.hash(data), sequence, id);
		}
	}

	/**
	 * Tuples arrive grouped by hash. The first id seen for each hash gets hashKey to idKey, and
	 * every later id with the same hash gets a collisionKey with an empty value. For example, (h,
	 * 5, 10), (h, 7, 12) produce hashKey(h) mapped to id 10 and collisionKey(h, 12).
	 */
	private static void addHashRecords(
		final ExternalByteKeySorter main, final ExternalLongTupleSorter.SortedTupleFile hashCandidates,
		final BooleanSupplier cancellationSignal
	) throws IOException {
		// A one-element array so the lambda can update the last hash it saw.
		final long[] currentHash = {-1L};
		hashCandidates.forEach(tuple -> {
			checkCancelled(cancellationSignal);
			final long hash = tuple[0];
			final long id = tuple[2];
			if (currentHash[0] != hash) {
				main.add(ValueStoreRecordCodec.hashKey(hash), ValueStoreRecordCodec.idKey(id));
				currentHash[0] = hash;
			} else {
				main.add(ValueStoreRecordCodec.collisionKey(hash, id), new byte[0]);
			}
		});
	}

	/**
	 * Calls `prepareFinish` on every sorter before finishing any of them. It then finishes them
	 * sequentially when there is no scheduler. Otherwise it submits one work item per sorter,
	 * carrying its merge memory, file-descriptor count and serial-floor flag, and takes the
	 * results in submission order.
	 */
	private static List<ExternalLongTupleSorter.SortedTupleFile> finishTupleSorters(
		final List<ExternalLongTupleSorter> sorters, final List<Path> outputs, final BulkTaskScheduler scheduler,
		final BooleanSupplier cancellationSignal
	) throws IOException {
		// A size mismatch would leave a sorter without an output path or shift the result indices.
		if (sorters.size() != outputs.size()) {
			throw new IllegalArgumentException("each tuple sorter needs one output path");
		}
		for (final ExternalLongTupleSorter sorter : sorters) {
			checkCancelled(cancellationSignal);
			sorter.prepareFinish();
		}
		if (scheduler == null) {
			final List<ExternalLongTupleSorter.SortedTupleFile> files = new ArrayList<>(sorters.size());
			for (int i = 0; i < sorters.size(); i++) {
				checkCancelled(cancellationSignal);
				files.add(sorters.get(i).finish(outputs.get(i)));
			}
			return files;
		}
		final List<BulkTaskScheduler.Work<ExternalLongTupleSorter.SortedTupleFile>> work = new ArrayList<>(sorters.size());
		for (int i = 0; i < sorters.size(); i++) {
			final ExternalLongTupleSorter sorter = sorters.get(i);
			final Path output = outputs.get(i);
			work.add(new BulkTaskScheduler.Work<>(
				sorter.mergeMemoryEstimateBytes(), sorter.mergeFileDescriptorCount(), () -> {
					checkCancelled(cancellationSignal);
					return sorter.finish(output);
				}, sorter.requiresSerialMemoryFloor()
			));
		}
		return scheduler.runOrdered(work);
	}

	/**
	 * Same two-phase finish as `finishTupleSorters`, but for byte-key sorters.
	 */
	private static List<ExternalByteKeySorter.SortedRecordFile> finishByteSorters(
		final List<ExternalByteKeySorter> sorters, final List<Path> outputs, final BulkTaskScheduler scheduler,
		final BooleanSupplier cancellationSignal
	) throws IOException {
		if (sorters.size() != outputs.size()) {
			throw new IllegalArgumentException("each byte-key sorter needs one output path");
		}
		for (final ExternalByteKeySorter sorter : sorters) {
			checkCancelled(cancellationSignal);
			sorter.prepareFinish();
		}
		if (scheduler == null) {
			final List<ExternalByteKeySorter.SortedRecordFile> files = new ArrayList<>(sorters.size());
			for (int i = 0; i < sorters.size(); i++) {
				checkCancelled(cancellationSignal);
				files.add(sorters.get(i).finish(outputs.get(i)));
			}
			return files;
		}
		final List<BulkTaskScheduler.Work<ExternalByteKeySorter.SortedRecordFile>> work = new ArrayList<>(sorters.size());
		for (int i = 0; i < sorters.size(); i++) {
			final ExternalByteKeySorter sorter = sorters.get(i);
			final Path output = outputs.get(i);
			work.add(new BulkTaskScheduler.Work<>(
				sorter.mergeMemoryEstimateBytes(), sorter.mergeFileDescriptorCount(), () -> {
					checkCancelled(cancellationSignal);
					return sorter.finish(output);
				}, sorter.requiresSerialMemoryFloor()
			));
		}
		return scheduler.runOrdered(work);
	}

	/**
	 * Collapses runs of tuples with the same first element into one idKey-to-varint-count record.
	 * For example, ids 4, 4, 9 yield 4 mapped to 2 and 9 mapped to 1.
	 */
	private static void reduceReferenceCounts(
		final ExternalLongTupleSorter.SortedTupleFile references, final ExternalByteKeySorter counts,
		final BooleanSupplier cancellationSignal
	) throws IOException {
		final long[] currentId = {0L};
		final long[] count = {0L};
		references.forEach(tuple -> {
			checkCancelled(cancellationSignal);
			final long id = tuple[0];
			// A zero count means nothing has been read yet, so the first tuple does not flush a
			// bogus entry for id 0.
			if (count[0] != 0L && currentId[0] != id) {
				counts.add(ValueStoreRecordCodec.idKey(currentId[0]), unsignedValue(count[0]));
				count[0] = 0L;
			}
			currentId[0] = id;
			count[0]++;
		});
		// Flushes the last run, which the loop never reaches.
		if (count[0] != 0L) {
			counts.add(ValueStoreRecordCodec.idKey(currentId[0]), unsignedValue(count[0]));
		}
	}

	private static byte[] unsignedValue(final long value) {
		// The buffer is sized exactly to the varint length, so the returned array has no trailing
		// padding.
		final ByteBuffer buffer = ByteBuffer.allocate(Varint.calcLengthUnsigned(value));
		Varint.writeUnsigned(buffer, value);
		return buffer.array();
	}

	private static void checkCancelled(final BooleanSupplier cancellationSignal) {
		// `isInterrupted` leaves the interrupt flag set, so callers further up still see the
		// interrupt.
		if (!Thread.currentThread().isInterrupted() && !cancellationSignal.getAsBoolean()) {
			return;
		}
		throw new CancellationException("LMDB bulk load was cancelled");
	}

	/**
	 * The four sorted files produced by `build` or reopened by `restore`.
	 */
	record Output(
		ExternalByteKeySorter.SortedRecordFile mainRecords,
		ExternalByteKeySorter.SortedRecordFile referenceCounts,
		ExternalLongTupleSorter.SortedTupleFile tripleTerms,
		ExternalLongTupleSorter.SortedTupleFile valueHashes
	) {
	}
}
