/*
 * Builds and replays two on-disk artifacts for dictionary values that received assigned,
 * non-inlined IDs: a descriptor stream of (sequence, id, roles, key) records and a file of (owner,
 * component, id) triples holding the IDs of each value's component terms. Building scans the
 * partitioned dictionary, routes each component key by its route hash into a per-partition bucket
 * file, resolves each bucket against the matching dictionary partition, and merges the resulting
 * triples into one sorted file. The scheduler-driven path does this in two dictionary passes
 * followed by an adaptive, chunked resolution stage whose per-partition runs are merged at the
 * end. forEach reads both files in lockstep, checking sequence order, dependency counts and
 * digests, and hands each value with its resolved component IDs to a consumer. restore reopens
 * previously built artifacts after checking their sizes and digests.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.IriStorageEncoding;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Assigned-value descriptors paired with sorted component dependencies.
 */
final class ResolvedValueRecords {

	/** Maximum accepted length of a canonical term key. */
	static final int MAX_KEY_BYTES = 1 << 30;

	/**
	 * Descriptor file; each record is owner sequence (long), value ID (long), roles (int), key
	 * length (int), then the canonical key bytes.
	 */
	private final Path descriptors;
	/**
	 * Sorted file of three-long tuples (owner sequence, component index, component value ID) that
	 * forEach reads alongside the descriptors.
	 */
	private final ExternalLongTupleSorter.SortedTupleFile dependencies;
	/**
	 * Number of descriptor records, which is the number of non-inlined dictionary entries;
	 * sequences run densely from 0 to records - 1.
	 */
	private final long records;
	/**
	 * Longest key written to the descriptors; forEach rejects longer keys and
	 * conversionMemoryEstimateBytes sizes its reservation from it.
	 */
	private final int maximumCanonicalKeyBytes;
	private final BulkCompression compression;
	/**
	 * Digest of the descriptor file, passed to the integrity wrapper each time forEach opens it.
	 */
	private final String descriptorDigest;

	/**
	 * Derives the storage format from the config with forNewStore and delegates to the sequential
	 * build that takes an LmdbStoreFormat.
	 */
	static ResolvedValueRecords build(
			PartitionValueDictionary dictionary,
			Path workspace,
			int maxOpenFiles,
			long memoryBudgetBytes,
			LmdbStoreConfig config,
			BulkCompression compression,
			BooleanSupplier cancellation) throws IOException {
		return build(dictionary, workspace, maxOpenFiles, memoryBudgetBytes,
				LmdbStoreFormat.forNewStore(config), compression, cancellation);
	}

	/**
	 * Derives the storage format from the config and delegates to the scheduler-aware build, which
	 * always takes the adaptive path.
	 */
	static ResolvedValueRecords build(
			PartitionValueDictionary dictionary,
			Path workspace,
			int maxOpenFiles,
			long memoryBudgetBytes,
			LmdbStoreConfig config,
			BulkCompression compression,
			BooleanSupplier cancellation,
			BulkTaskScheduler scheduler,
			PartitionConcurrencyController controller) throws IOException {
		return build(dictionary, workspace, maxOpenFiles, memoryBudgetBytes,
				LmdbStoreFormat.forNewStore(config), compression, cancellation,
				scheduler, controller);
	}

	private ResolvedValueRecords(
			Path descriptors, ExternalLongTupleSorter.SortedTupleFile dependencies,
			long records, int maximumCanonicalKeyBytes, BulkCompression compression,
			String descriptorDigest) {
		this.descriptors = descriptors;
		this.dependencies = dependencies;
		this.records = records;
		this.maximumCanonicalKeyBytes = maximumCanonicalKeyBytes;
		this.compression = compression;
		this.descriptorDigest = descriptorDigest;
	}

	/**
	 * Rebuilds the handle from recorded metadata without rescanning the dictionary; any mismatch
	 * in counts, sizes, digests or key bound raises an IOException before an object is returned.
	 */
	static ResolvedValueRecords restore(
			Path workspace, long records, long descriptorBytes, long dependencyRecords,
			long dependencyBytes, BulkCompression compression, int maximumCanonicalKeyBytes,
			BulkTaskScheduler scheduler, String descriptorDigest, String dependencyDigest)
			throws IOException {
		// Negative counts cannot come from a completed build, so they are treated as corrupt
		// metadata.
		if (records < 0L || dependencyRecords < 0L) {
			throw new IOException("Invalid resolved value metadata in " + workspace);
		}
		Path descriptors = workspace.resolve("assigned-values.bin");
		// The descriptor file must exist as a regular file with exactly the recorded byte length;
		// a shorter or longer file fails here before any digest work.
		if (!Files.isRegularFile(descriptors) || descriptorBytes < 0L ||
				Files.size(descriptors) != descriptorBytes) {
			throw new IOException("Resolved value descriptor file size mismatch for " + descriptors);
		}
		// Both digests are checked before the sorted tuple file is restored, so a damaged file is
		// rejected up front rather than midway through a later forEach.
		BulkArtifactIntegrity.requireDigest(descriptorDigest, descriptors);
		Path dependenciesPath = workspace.resolve("resolved-value-components.bin");
		BulkArtifactIntegrity.requireDigest(dependencyDigest, dependenciesPath);
		// The arity 3 matches the (owner, component, id) tuples written by both build paths.
		ExternalLongTupleSorter.SortedTupleFile dependencies =
				ExternalLongTupleSorter.SortedTupleFile.restore(
						dependenciesPath, 3, dependencyRecords, dependencyBytes,
						compression.codecFor(BulkArtifact.RESOLVED_VALUE_COMPONENTS),
						dependencyDigest);
		// Keeps the restored key bound within 0 to MAX_KEY_BYTES so forEach never sizes a key
		// array from an out-of-range value.
		int maximumKeyBytes = validateMaximumCanonicalKeyBytes(maximumCanonicalKeyBytes);
		return new ResolvedValueRecords(descriptors, dependencies, records, maximumKeyBytes,
				compression, descriptorDigest);
	}

	/**
	 * Sequential build: one dictionary pass writes descriptors and buckets together, then each
	 * bucket is resolved partition by partition and the triples are sorted into the final file.
	 */
	static ResolvedValueRecords build(
			PartitionValueDictionary dictionary,
			Path workspace,
			int maxOpenFiles,
			long memoryBudgetBytes,
			LmdbStoreFormat config,
			BulkCompression compression,
			BooleanSupplier cancellation) throws IOException {
		// Bucket files, the descriptor file and the sorted output share the workspace; restore
		// looks up the last two by these same names.
		Path bucketDirectory = workspace.resolve("value-component-buckets");
		Path descriptorPath = workspace.resolve("assigned-values.bin");
		Path sortedDependencies = workspace.resolve("resolved-value-components.bin");
		Files.createDirectories(bucketDirectory);
		// Single-element arrays let the forEachEntry lambda update counters that are read after
		// the scan.
		long[] sequence = { 0L };
		int[] maximumKeyBytes = { 0 };
		MessageDigest descriptorDigest = BulkArtifactIntegrity.newDigest();
		ExternalLongTupleSorter.SortedTupleFile dependencies;
		// Resources close in reverse order: the sorter, then the bucket writer, then the
		// descriptor stream. The sorter gets half the memory budget but at least 16 KiB, so a 64
		// KiB budget gives 32 KiB and an 8 KiB budget still gives 16 KiB.
		try (DataOutputStream descriptors = BulkLz4.output(
				descriptorPath, compression.codecFor(BulkArtifact.RESOLVED_VALUES),
				null, descriptorDigest);
				DependencyBucketWriter buckets = new DependencyBucketWriter(
						compression, bucketDirectory, dictionary.partitionCount(), maxOpenFiles);
				ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace,
						"resolved-value-components", 3,
						Math.max(16L * 1024L, memoryBudgetBytes / 2L), maxOpenFiles,
						compression.codecFor(BulkArtifact.RESOLVED_VALUE_COMPONENTS))) {
			dictionary.forEachEntry(entry -> {
				checkCancelled(cancellation);
				// Inlined IDs encode the value itself, so they receive no descriptor, no sequence
				// number and no dependencies.
				if (ValueIds.isInlined(entry.id())) {
					return;
				}
				// Owner sequences are dense over non-inlined entries in scan order; forEach later
				// requires descriptor n to carry sequence n.
				long owner = sequence[0]++;
				maximumKeyBytes[0] = Math.max(maximumKeyBytes[0], entry.key().length);
				// This field order must match the reads in forEach: long, long, int, int, then the
				// key bytes.
				descriptors.writeLong(owner);
				descriptors.writeLong(entry.id());
				descriptors.writeInt(entry.roles());
				descriptors.writeInt(entry.key().length);
				descriptors.write(entry.key());
				// Namespace keys get a descriptor but no dependency rows, matching dependencyCount
				// returning 0 for them.
				if (CanonicalTermCodec.isNamespace(entry.key())) {
					return;
				}
				Value value = CanonicalTermCodec.decode(entry.key());
				// Component 0 of an IRI is its namespace key and of a literal its datatype; a
				// triple term has subject, predicate and object as components 0, 1 and 2. Any
				// other value produces no rows, which matches the counts in dependencyCount.
				switch (value) {
					// Passing the sorter lets write add inline-encodable components straight to
					// it; only the other components go into the bucket files.
					case IRI iri -> buckets.write(owner, 0,
							CanonicalTermCodec.encodeNamespace(
									IriStorageEncoding.namespace(iri, config)),
							sorter, config);
					case Literal literal -> buckets.write(owner, 0,
							CanonicalTermCodec.encode(literal.getDatatype()),
							sorter, config);
					case TripleTerm triple -> {
						buckets.write(owner, 0,
								CanonicalTermCodec.encode(triple.getSubject()),
								sorter, config);
						buckets.write(owner, 1,
								CanonicalTermCodec.encode(triple.getPredicate()),
								sorter, config);
						buckets.write(owner, 2,
								CanonicalTermCodec.encode(triple.getObject()),
								sorter, config);
					}
					default -> {}
				}
			});
			// Bucket outputs and their reservations are closed before the buckets are read back
			// below.
			buckets.closeOutputs();
			// Partition p's bucket holds only keys whose route hash selected p, so each one is
			// looked up in dictionary partition p.
			for (int partition = 0; partition < dictionary.partitionCount(); partition++) {
				checkCancelled(cancellation);
				try (PartitionValueDictionary.PartitionReader reader =
						dictionary.openPartition(partition)) {
					// A fresh 16 Ki-slot cache per partition; the capacity must be a power of two
					// because LookupCache masks slot indexes.
					LookupCache cache = new LookupCache(16 * 1024);
					readBucket(bucketDirectory, partition, compression,
							(owner, component, key) -> {
								long hash = CanonicalTermCodec.routeHash64(key);
								long id = cache.lookup(hash, key);
								// A cache miss is reported as 0, which then falls through to the
								// dictionary reader; a 0 from the reader as well means the
								// component was never assigned an ID, which is fatal.
								if (id == 0L) {
									id = reader.lookup(key);
									if (id == 0L) {
										throw new IOException("Missing value-ID dependency for assigned value " +
												owner + " component " + component);
									}
									cache.put(hash, key, id);
								}
								// Triples are added in bucket order; forEach later requires them
								// in owner, then component order, which the sorter's output
								// provides.
								sorter.add3(owner, component, id);
							});
				}
			}
			dependencies = sorter.finish(sortedDependencies);
		}
		// sequence[0] now holds the number of descriptors written, which forEach later checks
		// against the records it reads.
		return new ResolvedValueRecords(descriptorPath, dependencies, sequence[0],
				maximumKeyBytes[0], compression, BulkArtifactIntegrity.finish(descriptorDigest));
	}

	static ResolvedValueRecords build(
			PartitionValueDictionary dictionary,
			Path workspace,
			int maxOpenFiles,
			long memoryBudgetBytes,
			LmdbStoreFormat config,
			BulkCompression compression,
			BooleanSupplier cancellation,
			BulkTaskScheduler scheduler,
			PartitionConcurrencyController controller) throws IOException {
		// With a scheduler the build always goes through buildAdaptive; the sequential build is
		// never chosen here.
		return buildAdaptive(dictionary, workspace, maxOpenFiles, memoryBudgetBytes,
				config, compression, cancellation, scheduler, controller);
	}

	/**
	 * Pass one writes only bucket rows, pass two only descriptors, then an adaptive stage resolves
	 * buckets into sorted per-partition runs that a final merge combines.
	 */
	private static ResolvedValueRecords buildAdaptive(
			PartitionValueDictionary dictionary,
			Path workspace,
			int maxOpenFiles,
			long memoryBudgetBytes,
			LmdbStoreFormat config,
			BulkCompression compression,
			BooleanSupplier cancellation,
			BulkTaskScheduler scheduler,
			PartitionConcurrencyController controller) throws IOException {
		Path bucketDirectory = workspace.resolve("value-component-buckets");
		Path runDirectory = bucketDirectory.resolve("resolved-runs");
		Path descriptorPath = workspace.resolve("assigned-values.bin");
		Path sortedDependencies = workspace.resolve("resolved-value-components.bin");
		Files.createDirectories(bucketDirectory);
		// Any runs left in the run directory are removed first so they cannot be merged into this
		// build.
		ResolvedIdQuadSpool.deleteContents(runDirectory);
		Files.createDirectories(runDirectory);
		BulkCodec bucketCodec = compression.codecFor(BulkArtifact.VALUE_COMPONENT_BUCKETS);
		BulkCodec runCodec = compression.codecFor(BulkArtifact.RESOLVED_VALUE_COMPONENTS);
		BulkCodec descriptorCodec = compression.codecFor(BulkArtifact.RESOLVED_VALUES);
		long[] records = { 0L };
		// The bucket writer is capped at one open output during the scheduled dictionary scan.
		int outputLimit = 1;
		// The final 64 KiB is the reader allowance, so the writer always takes the branch that
		// reserves a lease with two file descriptors; that lease then covers the dictionary scan.
		try (DependencyBucketWriter buckets = new DependencyBucketWriter(compression, bucketDirectory,
				dictionary.partitionCount(), outputLimit, memoryBudgetBytes, scheduler, 64L * 1024L)) {
			// No sorter is passed here, so inline-encodable components are also bucketed and are
			// resolved later by DependencyPartition.lookup.
			dictionary.forEachEntry(entry -> {
				checkCancelled(cancellation);
				if (ValueIds.isInlined(entry.id())) {
					return;
				}
				// Owners are counted for namespace keys too, so numbering stays aligned with the
				// descriptor pass, which also numbers every non-inlined entry.
				long owner = records[0]++;
				if (CanonicalTermCodec.isNamespace(entry.key())) {
					return;
				}
				Value value = CanonicalTermCodec.decode(entry.key());
				switch (value) {
					case IRI iri -> buckets.write(owner, 0,
							CanonicalTermCodec.encodeNamespace(
									IriStorageEncoding.namespace(iri, config)),
							null, config);
					case Literal literal -> buckets.write(owner, 0,
							CanonicalTermCodec.encode(literal.getDatatype()), null, config);
					case TripleTerm triple -> {
						buckets.write(owner, 0, CanonicalTermCodec.encode(triple.getSubject()),
								null, config);
						buckets.write(owner, 1, CanonicalTermCodec.encode(triple.getPredicate()),
								null, config);
						buckets.write(owner, 2, CanonicalTermCodec.encode(triple.getObject()),
								null, config);
					}
					default -> {}
				}
			}, scheduler, buckets.resourceLease());
			buckets.closeOutputs();
		}
		long[] describedRecords = { 0L };
		int[] maximumKeyBytes = { 0 };
		// The scan reserves 64 KiB plus the codec's output buffer memory, with two file
		// descriptors, for the lifetime of the descriptor stream.
		long descriptorScanMemory = Math.addExact(64L * 1024L,
				BulkLz4.mergeOutputMemoryBytes(descriptorCodec));
		MessageDigest descriptorDigest = BulkArtifactIntegrity.newDigest();
		try (BulkTaskScheduler.ResourceScope descriptorEnvelope =
				scheduler.reserveStreamEnvelope(descriptorScanMemory, 2);
				DataOutputStream descriptors = BulkLz4.output(
						descriptorPath, descriptorCodec, scheduler, descriptorDigest)) {
			// The descriptor pass assigns sequences with the same rule as pass one; only the
			// totals of the two passes are compared afterwards.
			dictionary.forEachEntry(entry -> {
				checkCancelled(cancellation);
				if (ValueIds.isInlined(entry.id())) {
					return;
				}
				long owner = describedRecords[0]++;
				maximumKeyBytes[0] = Math.max(maximumKeyBytes[0], entry.key().length);
				descriptors.writeLong(owner);
				descriptors.writeLong(entry.id());
				descriptors.writeInt(entry.roles());
				descriptors.writeInt(entry.key().length);
				descriptors.write(entry.key());
			}, scheduler, descriptorEnvelope.ownedLease());
		}
		// A different total means the dictionary changed between passes, and the owners in the
		// buckets would no longer line up with the descriptors.
		if (describedRecords[0] != records[0]) {
			throw new IOException("Assigned-value descriptor count changed between dictionary passes: expected " +
					records[0] + " but wrote " + describedRecords[0]);
		}
		long[] dependencyCount = { 0L };
		List<ResolvedIdQuadSpool.PartitionRun> partitionRuns;
		try (AdaptiveDependencySource source = new AdaptiveDependencySource(
				dictionary, bucketDirectory, runDirectory, bucketCodec, runCodec,
				memoryBudgetBytes, maxOpenFiles, config, cancellation, scheduler, controller)) {
			// Each completed chunk reports its committed work to the controller, adds its row
			// count, and lets the source finish the partition once its bucket is exhausted.
			scheduler.runAdaptive(source, completion -> {
				DependencyRunResult result = completion.value();
				controller.recordCommittedWork(completion.committedWorkBytes(),
						result.startedAt());
				dependencyCount[0] = Math.addExact(dependencyCount[0], result.rows());
				source.chunkCompleted(result);
			});
			// Rows from partitions that were deferred are discarded along with their partial runs,
			// and those partitions are counted again when they are re-resolved from the start.
			dependencyCount[0] = Math.subtractExact(dependencyCount[0], source.discardedRows);
			partitionRuns = source.completedRuns();
		}
		// The controller stage ends before the merge, which is not partition-parallel.
		controller.finishStage();
		// Each partition run is already in owner/component order because the cursor enforces it,
		// so the sorter only has to merge the runs.
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace,
				"resolved-value-components", 3, memoryBudgetBytes, maxOpenFiles,
				runCodec, scheduler, () -> {})) {
			for (ResolvedIdQuadSpool.PartitionRun run : partitionRuns) {
				// Each run is restored with its own row count, size and digest, so a run that
				// changed after it was written fails here.
				sorter.addSortedRun(ExternalLongTupleSorter.SortedTupleFile.restore(
						run.path(), 3, run.rows(), run.bytes(), runCodec,
						run.contentDigest()));
			}
			ExternalLongTupleSorter.SortedTupleFile sorted = sorter.finish(sortedDependencies);
			// The merged row count must equal the sum of rows reported by completed chunks, less
			// the rows of runs deleted when their partitions were deferred.
			if (sorted.rows() != dependencyCount[0]) {
				throw new IOException("Resolved assigned-value dependency count mismatch: expected " +
						dependencyCount[0] + " but got " + sorted.rows());
			}
			return new ResolvedValueRecords(
					descriptorPath, sorted, records[0], maximumKeyBytes[0], compression,
					BulkArtifactIntegrity.finish(descriptorDigest));
		}
	}

	private static int bucketOutputLimit(int maxOpenFiles, long memoryBudgetBytes,
			BulkCodec codec) {
		long outputMemory = BulkLz4.mergeOutputMemoryBytes(codec);
		long bufferMemory = Math.min(8L * 1024L * 1024L, memoryBudgetBytes / 16L);
		long outputBudget = Math.max(outputMemory, memoryBudgetBytes - bufferMemory);
		long byMemory = Math.max(1L, outputBudget / outputMemory);
		return (int) Math.max(1L, Math.min(Math.max(1, maxOpenFiles), byMemory));
	}

	long records() {
		return records;
	}

	/**
	 * Row count of the sorted dependency file, which forEach requires to match the triples it
	 * consumes.
	 */
	long dependencyRecords() {
		return dependencies.rows();
	}

	Path dependenciesPath() {
		return dependencies.path();
	}

	Path descriptorsPath() {
		return descriptors;
	}

	String descriptorDigest() {
		return descriptorDigest;
	}

	String dependencyDigest() {
		return dependencies.contentDigest();
	}

	/**
	 * Without a scheduler no scan envelope is reserved and the streams are opened with a null
	 * scheduler.
	 */
	void forEach(ResolvedValueConsumer consumer, BooleanSupplier cancellation)
			throws IOException {
		forEach(consumer, cancellation, null);
	}

	void forEach(ResolvedValueConsumer consumer, BooleanSupplier cancellation,
			BulkTaskScheduler scheduler) throws IOException {
		// Reserves no extra memory or descriptors for synchronous spilling.
		forEach(consumer, cancellation, scheduler, 0L, 0);
	}

	void forEach(ResolvedValueConsumer consumer, BooleanSupplier cancellation,
			BulkTaskScheduler scheduler, long synchronousSpillMemoryBytes,
			int spillFileDescriptors)
			throws IOException {
		// Uses a no-op hook before the readers close.
		forEach(consumer, cancellation, scheduler, synchronousSpillMemoryBytes,
				spillFileDescriptors, () -> {});
	}

	/**
	 * Streams descriptors and dependency triples in lockstep: each descriptor decides how many
	 * triples follow for its owner, and every count and order is checked before the consumer sees
	 * the record.
	 */
	void forEach(ResolvedValueConsumer consumer, BooleanSupplier cancellation,
			BulkTaskScheduler scheduler, long synchronousSpillMemoryBytes,
			int spillFileDescriptors, Runnable beforeReaderClose) throws IOException {
		BulkCodec descriptorCodec = compression.codecFor(BulkArtifact.RESOLVED_VALUES);
		long readerBytes = readerMemoryEstimateBytes();
		int readerCount = readerFileDescriptorEstimate();
		// conversionMemoryEstimateBytes is only reserved when there is at least one record; for an
		// empty set the conversion share is 0.
		BulkTaskScheduler.ResourceScope readers = scheduler == null ? null :
				scheduler.reserveScanEnvelope(readerBytes, readerCount,
						records == 0L ? 0L : conversionMemoryEstimateBytes(),
						synchronousSpillMemoryBytes, spillFileDescriptors);
		// The reservation scope is declared first so it is closed last, after both streams.
		try (BulkTaskScheduler.ResourceScope ignored = readers;
				DataInputStream descriptorInput = BulkArtifactIntegrity.input(
						BulkLz4.input(descriptors, descriptorCodec, scheduler), descriptors,
						descriptorDigest);
				DataInputStream dependencyInput = BulkArtifactIntegrity.input(
						BulkLz4.input(dependencies.path(), dependencies.codec(), scheduler),
						dependencies.path(), dependencies.contentDigest())) {
			long seen = 0L;
			long seenDependencies = 0L;
			// Each iteration consumes exactly one descriptor and its dependency triples.
			while (true) {
				long sequence;
				try {
					// End of input at a record boundary is the normal end; an EOF after this point
					// is reported as truncation below.
					sequence = descriptorInput.readLong();
				} catch (EOFException e) {
					// A byte left in the dependency stream after the last descriptor means triples
					// belong to no owner.
					if (dependencyInput.read() != -1) {
						throw new IOException("Extra resolved assigned-value dependencies");
					}
					if (seenDependencies != dependencies.rows()) {
						throw new IOException(
								"Assigned-value dependency integrity count mismatch: expected " +
										dependencies.rows() + " but got " + seenDependencies);
					}
					if (seen != records) {
						throw new IOException("Assigned-value descriptor count mismatch: expected " +
								records + " but got " + seen);
					}
					// The hook runs only after every check has passed and while both readers are
					// still open.
					beforeReaderClose.run();
					return;
				}
				try {
					checkCancelled(cancellation);
					long id = descriptorInput.readLong();
					int roles = descriptorInput.readInt();
					int keyLength = descriptorInput.readInt();
					// For example, if the recorded maximum is 40 bytes, a descriptor that claims a
					// 41-byte key is rejected before a buffer is allocated, as is one whose
					// sequence skips a number.
					if (sequence != seen || keyLength < 0 ||
							keyLength > maximumCanonicalKeyBytes || keyLength > MAX_KEY_BYTES) {
						throw new IOException("Malformed assigned-value descriptor at sequence " + seen);
					}
					byte[] key = new byte[keyLength];
					descriptorInput.readFully(key);
					// The key is decoded again to learn how many triples follow: 0 for namespaces
					// and unknown values, 1 for IRIs and literals, 3 for triple terms.
					int dependencyCount = dependencyCount(key);
					long[] dependencyIds = new long[dependencyCount];
					// For owner 7 being a triple term, the triples must read (7,0,s), (7,1,p),
					// (7,2,o) exactly; an extra, missing or reordered triple breaks the owner or
					// component match.
					for (int component = 0; component < dependencyCount; component++) {
						long dependencyOwner = dependencyInput.readLong();
						long dependencyComponent = dependencyInput.readLong();
						long dependencyId = dependencyInput.readLong();
						if (dependencyOwner != sequence || dependencyComponent != component) {
							throw new IOException(
									"Assigned-value dependency sequence expected owner " + sequence +
											" component " + component + " but got owner " +
											dependencyOwner + " component " + dependencyComponent);
						}
						dependencyIds[component] = dependencyId;
						seenDependencies++;
					}
					// A consumer failure propagates out of forEach and closes the readers without
					// running the hook.
					consumer.accept(sequence, id, roles, key, dependencyIds);
					seen++;
				} catch (EOFException e) {
					throw new IOException(
							"Truncated assigned-value record at sequence " + sequence, e);
				}
			}
		}
	}

	/**
	 * Empty files are charged no reader buffer memory, so two empty files cost 0 bytes.
	 */
	long readerMemoryEstimateBytes() throws IOException {
		long descriptorReaderBytes = Files.size(descriptors) == 0L ? 0L :
				BulkLz4.mergeInputMemoryBytes(compression.codecFor(BulkArtifact.RESOLVED_VALUES));
		long dependencyReaderBytes = Files.size(dependencies.path()) == 0L ? 0L :
				BulkLz4.mergeInputMemoryBytes(dependencies.codec());
		return Math.addExact(descriptorReaderBytes, dependencyReaderBytes);
	}

	/**
	 * One descriptor is counted per non-empty file, giving 0, 1 or 2.
	 */
	int readerFileDescriptorEstimate() throws IOException {
		return (Files.size(descriptors) == 0L ? 0 : 1) +
				(Files.size(dependencies.path()) == 0L ? 0 : 1);
	}

	int maximumCanonicalKeyBytes() {
		return maximumCanonicalKeyBytes;
	}

	/**
	 * Charges 8 bytes per byte of the longest key plus 16 KiB; a 1,000-byte maximum gives 8,000 +
	 * 16,384 = 24,384 bytes. The int is widened to long before the multiply.
	 */
	long conversionMemoryEstimateBytes() {
		return Math.addExact(Math.multiplyExact(maximumCanonicalKeyBytes, 8L),
				16L * 1024L);
	}

	/**
	 * Accepts 0 through MAX_KEY_BYTES (2^30) inclusive.
	 */
	private static int validateMaximumCanonicalKeyBytes(int maximumKeyBytes) throws IOException {
		if (maximumKeyBytes < 0 || maximumKeyBytes > MAX_KEY_BYTES) {
			throw new IOException("Invalid maximum canonical key length: " + maximumKeyBytes);
		}
		return maximumKeyBytes;
	}

	/**
	 * Must agree with the component switches in both build paths, or forEach will misalign owners
	 * and triples.
	 */
	private static int dependencyCount(byte[] key) {
		if (CanonicalTermCodec.isNamespace(key)) {
			return 0;
		}
		return switch (CanonicalTermCodec.decode(key)) {
			case IRI ignoredIri -> 1;
			case Literal ignoredLiteral -> 1;
			case TripleTerm ignored -> 3;
			default -> 0;
		};
	}

	/**
	 * A bucket file is a concatenation of compressed frames; each frame is parsed on its own by
	 * readBucketFrame.
	 */
	private static void readBucket(Path directory, int partition, BulkCompression compression,
			DependencyVisitor visitor) throws IOException {
		BulkLz4.readConcatenated(DependencyBucketWriter.path(directory, partition),
				compression.codecFor(BulkArtifact.VALUE_COMPONENT_BUCKETS),
				input -> readBucketFrame(input, partition, visitor));
	}

	/**
	 * Record layout: owner (long), component (unsigned byte), route hash (long), key length (int),
	 * key; the end of input before an owner is the normal end of a frame.
	 */
	private static void readBucketFrame(DataInputStream input, int partition,
			DependencyVisitor visitor) throws IOException {
		while (true) {
			long owner;
			try {
				owner = input.readLong();
			} catch (EOFException e) {
				return;
			}
			try {
				int component = input.readUnsignedByte();
				long routeHash = input.readLong();
				int keyLength = input.readInt();
				// Components are 0 to 2; this sequential reader accepts a zero-length key, unlike
				// the adaptive cursor.
				if (component > 2 || keyLength < 0 || keyLength > MAX_KEY_BYTES) {
					throw new IOException("Malformed assigned-value dependency bucket in partition " +
							partition);
				}
				byte[] key = new byte[keyLength];
				input.readFully(key);
				// Recomputing the route hash catches corrupted keys, because the stored hash was
				// computed from the same bytes when they were written.
				if (CanonicalTermCodec.routeHash64(key) != routeHash) {
					throw new IOException(
							"Assigned-value dependency route hash mismatch in partition " + partition);
				}
				visitor.accept(owner, component, key);
			} catch (EOFException e) {
				throw new IOException(
						"Truncated assigned-value dependency bucket in partition " + partition, e);
			}
		}
	}

	/**
	 * CancellationException is unchecked, so it escapes the IOException-typed lambdas; an
	 * interrupted thread counts as cancelled.
	 */
	private static void checkCancelled(BooleanSupplier cancellation) {
		if (Thread.currentThread().isInterrupted() || cancellation.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * Appends component records to per-partition bucket files through a BoundedBucketOutputLimiter
	 * and, when a scheduler is given, holds a reserved lease for buffers and open outputs until
	 * closeOutputs.
	 */
	private static final class DependencyBucketWriter implements AutoCloseable {

		private final Path directory;
		private final int partitionCount;
		private final BoundedBucketOutputLimiter outputs;
		private boolean closed;
		private final BulkCompression compression;
		private final BulkTaskScheduler scheduler;
		private final BulkTaskScheduler.ResourceLease bufferLease;
		private final BulkTaskScheduler.FileDescriptorScope bufferScope;

		/**
		 * Sequential form: no scheduler and a zero budget, so bufferBytes is 0 and no lease is
		 * taken.
		 */
		private DependencyBucketWriter(BulkCompression compression, Path directory, int partitionCount,
				int maxOpenFiles) throws IOException {
			this(compression, directory, partitionCount, maxOpenFiles, 0L, null);
		}

		private DependencyBucketWriter(BulkCompression compression, Path directory, int partitionCount,
				int maxOpenOutputs, long memoryBudgetBytes, BulkTaskScheduler scheduler)
				throws IOException {
			this(compression, directory, partitionCount, maxOpenOutputs, memoryBudgetBytes,
					scheduler, 0L);
		}

		/**
		 * Staging-buffer memory is kept only if the reader allowance and one bucket output still
		 * fit in the budget beside it; otherwise the limiter gets no memory budget and writes are
		 * not staged.
		 */
		private DependencyBucketWriter(BulkCompression compression, Path directory, int partitionCount,
				int maxOpenOutputs, long memoryBudgetBytes, BulkTaskScheduler scheduler,
				long readerMemoryBytes) throws IOException {
			this.compression = compression;
			this.directory = directory;
			this.partitionCount = partitionCount;
			this.scheduler = scheduler;
			BulkTaskScheduler.ResourceLease lease = null;
			BulkTaskScheduler.FileDescriptorScope scope = null;
			long bufferBytes = scheduler == null ? 0L : BoundedBucketOutputLimiter.maxBufferedBytes(memoryBudgetBytes);
			long outputMemoryBytes = BulkLz4.mergeOutputMemoryBytes(
					compression.codecFor(BulkArtifact.VALUE_COMPONENT_BUCKETS));
			// Example: budget 1,000,000, buffer 100,000, reader 65,536, output 200,000; 65,536 <=
			// 900,000 and 200,000 <= 834,464, so the 100,000-byte buffer is kept.
			long stagedBufferBytes = bufferBytes > 0L && readerMemoryBytes <= memoryBudgetBytes - bufferBytes &&
					outputMemoryBytes <= memoryBudgetBytes - bufferBytes - readerMemoryBytes ? bufferBytes : 0L;
			// Without a scheduler the budget passes through unchanged; with a scheduler but no
			// staged buffer the limiter gets 0.
			long limiterBudget = scheduler != null && stagedBufferBytes <= 0L ? 0L : memoryBudgetBytes;
			try {
				// With a reader allowance the lease covers reader, buffer and output memory with
				// two descriptors; otherwise a staged buffer alone gets one descriptor; with
				// neither, no lease is taken.
				if (readerMemoryBytes > 0L) {
					long envelope = Math.addExact(Math.addExact(readerMemoryBytes, stagedBufferBytes),
							outputMemoryBytes);
					lease = scheduler.reserveBlocking(envelope, 2, true);
					scope = scheduler.bindResourceLease(lease);
				} else if (stagedBufferBytes > 0L) {
					long envelope = Math.addExact(stagedBufferBytes, outputMemoryBytes);
					lease = scheduler.reserveBlocking(envelope, 1);
					scope = scheduler.bindResourceLease(lease);
				}
				outputs = new BoundedBucketOutputLimiter(maxOpenOutputs, limiterBudget);
			} catch (IOException | RuntimeException | Error failure) {
				if (scope != null) {
					try {
						scope.close();
					} catch (RuntimeException closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
				if (lease != null) {
					lease.close();
				}
				throw failure;
			}
			this.bufferLease = lease;
			this.bufferScope = scope;
		}

		private BulkTaskScheduler.ResourceLease resourceLease() {
			if (bufferLease == null) {
				throw new IllegalStateException("dictionary scan has no admitted resource lease");
			}
			return bufferLease;
		}

		/**
		 * Writes one bucket record for a component key, unless a sorter is supplied and the key
		 * encodes to an inline ID, in which case the triple goes straight to the sorter.
		 */
		private void write(long owner, int component, byte[] key,
				ExternalLongTupleSorter sorter, LmdbStoreFormat config) throws IOException {
			if (!CanonicalTermCodec.isNamespace(key)) {
				long inlineId = InlineValueCodec.tryEncode(CanonicalTermCodec.decode(key), config);
				if (inlineId != 0L && sorter != null) {
					sorter.add3(owner, component, inlineId);
					// The dependency resolves without a dictionary lookup, so no bucket row is produced.
					return;
				}
			}
			long routeHash = CanonicalTermCodec.routeHash64(key);
			// Partition selection keeps the low bits of the route hash and requires a power-of-two
			// partitionCount; with 8 partitions and low bits 1101 the record goes to partition 5.
			int partition = (int) routeHash & (partitionCount - 1);
			// Outputs are opened lazily with appendOutput, so a partition whose output is opened
			// again appends to its existing file.
			DataOutputStream output = outputs.output(partition, () ->
					BulkLz4.appendOutput(path(directory, partition),
							compression.codecFor(BulkArtifact.VALUE_COMPONENT_BUCKETS), scheduler));
			// Field order must match readBucketFrame and DependencyBucketCursor: long, byte, long,
			// int, key bytes.
			output.writeLong(owner);
			output.writeByte(component);
			output.writeLong(routeHash);
			output.writeInt(key.length);
			output.write(key);
			// Tells the limiter that a full record has been written to the current output.
			outputs.finishRecord();
		}

		/**
		 * Idempotent; closes outputs, then the scope, then the lease, and throws the first failure
		 * with later ones suppressed.
		 */
		private void closeOutputs() throws IOException {
			if (!closed) {
				closed = true;
				IOException failure = null;
				try {
					outputs.close();
				} catch (IOException closeFailure) {
					failure = closeFailure;
				}
				try {
					if (bufferScope != null) {
						bufferScope.close();
					}
				} catch (RuntimeException closeFailure) {
					IOException wrapped =
							new IOException("Could not release dependency bucket buffer scope", closeFailure);
					if (failure == null) {
						failure = wrapped;
					} else {
						failure.addSuppressed(wrapped);
					}
				}
				try {
					if (bufferLease != null) {
						bufferLease.close();
					}
				} catch (RuntimeException closeFailure) {
					IOException wrapped =
							new IOException("Could not release dependency bucket buffer lease", closeFailure);
					if (failure == null) {
						failure = wrapped;
					} else {
						failure.addSuppressed(wrapped);
					}
				}
				if (failure != null) {
					throw failure;
				}
			}
		}

		@Override
		public void close() throws IOException {
			closeOutputs();
		}

		/**
		 * Partition numbers are zero-padded to five digits with the root locale, so partition 3
		 * maps to value-components-00003.lz4.
		 */
		private static Path path(Path directory, int partition) {
			return directory.resolve(String.format(Locale.ROOT, "value-components-%05d.lz4",
					partition));
		}
	}

	@FunctionalInterface
	interface ResolvedValueConsumer {
		void accept(long sequence, long id, int roles, byte[] key, long[] dependencyIds)
				throws IOException;
	}

	@FunctionalInterface
	private interface DependencyVisitor {
		void accept(long owner, int component, byte[] key) throws IOException;
	}

	/**
	 * Direct-mapped cache from key to ID: one entry per slot, and a new key overwrites whatever
	 * occupied its slot.
	 */
	private static final class LookupCache {

		private final long[] hashes;
		private final byte[][] keys;
		private final long[] ids;
		private final int mask;

		private LookupCache(int capacity) {
			hashes = new long[capacity];
			keys = new byte[capacity][];
			ids = new long[capacity];
			mask = capacity - 1;
		}

		private int slot(long hash) {
			// Uses the upper 32 bits because every key in one partition shares the low bits that
			// chose the partition, which would crowd them into few slots.
			return ((int) (hash >>> 32)) & mask;
		}

		/**
		 * Returns 0 on a miss; a hit needs an occupied slot, equal hash and equal key bytes.
		 */
		private long lookup(long hash, byte[] key) {
			int slot = slot(hash);
			return keys[slot] != null && hashes[slot] == hash && Arrays.equals(keys[slot], key) ?
					ids[slot] : 0L;
		}

		/**
		 * Keys over 1024 bytes are not cached; the stored array is the caller's reference, not a
		 * copy.
		 */
		private void put(long hash, byte[] key, long id) {
			if (key.length > 1024) {
				return;
			}
			int slot = slot(hash);
			hashes[slot] = hash;
			keys[slot] = key;
			ids[slot] = id;
		}
	}

	/**
	 * Header parsed ahead of the key; retainedBytes charges 64 bytes plus the key length as the
	 * memory cost of holding the record.
	 */
	private record DependencyBucketHeader(
			long owner, int component, long routeHash, int keyLength) {

		long retainedBytes() {
			return 64L + keyLength;
		}
	}

	private record DependencyRecord(
			long owner, int component, long routeHash, byte[] key) {

		long retainedBytes() {
			return 64L + key.length;
		}
	}

	/**
	 * Result of one chunk task: the partition it ran on, the rows it wrote, whether the bucket is
	 * now exhausted, and when the task started.
	 */
	private record DependencyRunResult(
			DependencyPartition partition, long rows, boolean exhausted,
			PartitionConcurrencyController.ChunkStart startedAt) {
	}

	private record DependencyChunkOutcome(long rows, long retainedBytes, boolean exhausted) {
	}

	/**
	 * Reads one partition's bucket a record at a time; peek parses only the header, so the memory
	 * cost of the next record is known before its key is allocated. It enforces strictly
	 * increasing owner/component pairs across all frames.
	 */
	private static final class DependencyBucketCursor implements AutoCloseable {
		private final int partition;
		private final int partitionCount;
		private final BulkLz4.ConcatenatedFrames frames;
		private final BulkTaskScheduler.ResourceLease lease;
		private DataInputStream frame;
		private DependencyBucketHeader pending;
		private long previousOwner = -1L;
		private int previousComponent = -1;
		private boolean exhausted;
		private boolean inputClosed;
		private boolean closed;

		private DependencyBucketCursor(int partition, int partitionCount, BulkLz4.ConcatenatedFrames frames,
				BulkTaskScheduler.ResourceLease lease) {
			this.partition = partition;
			this.partitionCount = partitionCount;
			this.frames = frames;
			this.lease = lease;
		}

		private BulkTaskScheduler.ResourceLease resourceLease() {
			return lease;
		}

		/**
		 * Repeated peeks return the same pending header without reading further; -1 means the
		 * bucket is exhausted.
		 */
		private long peekNextRecordRetainedBytes() throws IOException {
			ensureOpen();
			if (pending != null) {
				return pending.retainedBytes();
			}
			// Reading the first byte separately tells a clean frame end (move to the next frame)
			// apart from truncation (any EOF after this byte).
			int first = readRecordStartByte();
			if (first < 0) {
				exhausted = true;
				return -1L;
			}
			try {
				long owner = readLongWithFirstByte(first);
				int component = frame.readUnsignedByte();
				long routeHash = frame.readLong();
				int keyLength = frame.readInt();
				// Besides field ranges, the route hash must select this cursor's partition, so a
				// record in the wrong bucket is rejected.
				if (owner < 0L || component > 2 || keyLength <= 0 || keyLength > MAX_KEY_BYTES ||
						((int) routeHash & (partitionCount - 1)) != partition) {
					throw new IOException("Malformed assigned-value dependency bucket in partition " +
							partition);
				}
				// A duplicate (owner, component) counts as out of order, as does any owner below
				// the previous one.
				if (owner < previousOwner || (owner == previousOwner && component <= previousComponent)) {
					throw new IOException("Assigned-value dependency bucket is not ordered in partition " +
							partition);
				}
				pending = new DependencyBucketHeader(owner, component, routeHash, keyLength);
				return pending.retainedBytes();
			} catch (EOFException truncated) {
				throw new IOException("Truncated assigned-value dependency bucket in partition " +
						partition, truncated);
			}
		}

		/**
		 * Consumes the pending header from peek, reads its key and returns null at the end; the
		 * order state advances only after the hash check passes.
		 */
		private DependencyRecord next() throws IOException {
			if (peekNextRecordRetainedBytes() < 0L) {
				return null;
			}
			DependencyBucketHeader header = pending;
			byte[] key = new byte[header.keyLength()];
			try {
				frame.readFully(key);
			} catch (EOFException truncated) {
				throw new IOException("Truncated assigned-value dependency key in partition " +
						partition, truncated);
			}
			if (CanonicalTermCodec.routeHash64(key) != header.routeHash()) {
				throw new IOException("Assigned-value dependency route hash mismatch in partition " +
						partition);
			}
			previousOwner = header.owner();
			previousComponent = header.component();
			pending = null;
			return new DependencyRecord(header.owner(), header.component(),
					header.routeHash(), key);
		}

		private void closeInput() throws IOException {
			if (inputClosed) {
				return;
			}
			inputClosed = true;
			IOException failure = null;
			try {
				frames.closeInput();
			} catch (IOException closeFailure) {
				failure = closeFailure;
			}
			try {
				lease.releaseFileDescriptors();
			} catch (RuntimeException closeFailure) {
				IOException wrapped =
						new IOException("Could not release dependency cursor descriptors", closeFailure);
				if (failure == null) {
					failure = wrapped;
				} else {
					failure.addSuppressed(wrapped);
				}
			}
			frame = null;
			pending = null;
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * Steps through frames until one yields a byte; exhausted stays set once the last frame is
		 * used up.
		 */
		private int readRecordStartByte() throws IOException {
			while (!exhausted) {
				if (frame != null) {
					int first = frame.read();
					if (first >= 0) {
						return first;
					}
					frame = null;
				}
				if (!frames.nextFrame()) {
					exhausted = true;
					return -1;
				}
				frame = frames.frame();
			}
			return -1;
		}

		/**
		 * Reassembles a big-endian long from the already-read first byte and the next seven, as
		 * readLong would.
		 */
		private long readLongWithFirstByte(int first) throws IOException {
			long value = ((long) first) << 56;
			for (int shift = 48; shift >= 0; shift -= 8) {
				value |= ((long) frame.readUnsignedByte()) << shift;
			}
			return value;
		}

		private void ensureOpen() throws IOException {
			if (closed) {
				throw new IOException("Assigned-value dependency cursor is closed");
			}
		}

		/**
		 * Closes the frames, then releases descriptors, then the whole lease, collecting failures
		 * and throwing the first.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			try {
				frames.close();
			} catch (IOException closeFailure) {
				failure = closeFailure;
			}
			try {
				lease.releaseFileDescriptors();
			} catch (RuntimeException closeFailure) {
				IOException wrapped =
						new IOException("Could not release dependency cursor descriptors", closeFailure);
				if (failure == null) {
					failure = wrapped;
				} else {
					failure.addSuppressed(wrapped);
				}
			}
			try {
				lease.close();
			} catch (RuntimeException closeFailure) {
				IOException wrapped =
						new IOException("Could not release dependency cursor resources", closeFailure);
				if (failure == null) {
					failure = wrapped;
				} else {
					failure.addSuppressed(wrapped);
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Per-partition resolution state: the dictionary reader, bucket cursor, run output, lookup
	 * cache and run digest all stay open across chunks until the partition is finished or
	 * deferred.
	 */
	private static final class DependencyPartition implements AutoCloseable {
		private final int partition;
		private final PartitionValueDictionary.PartitionReader reader;
		private final DependencyBucketCursor cursor;
		private final Path runPath;
		private final LookupCache cache;
		private final MessageDigest digest;
		private DataOutputStream output;
		private long rows;
		private long previousOwner = -1L;
		private int previousComponent = -1;
		/**
		 * Set by the adaptive source while a chunk task is outstanding, so no two chunks ever run
		 * on one partition at once.
		 */
		private boolean inFlight;
		private boolean closed;

		private DependencyPartition(int partition, PartitionValueDictionary.PartitionReader reader,
				DependencyBucketCursor cursor, Path runPath, DataOutputStream output,
				LookupCache cache, MessageDigest digest) {
			this.partition = partition;
			this.reader = reader;
			this.cursor = cursor;
			this.runPath = runPath;
			this.output = output;
			this.cache = cache;
			this.digest = digest;
		}

		/**
		 * Resolves records until maxRecords is reached, the bucket ends, a later record would
		 * exceed the per-record allowance, or retained bytes reach workBytes. The first record is
		 * always taken even if it is larger than the allowance, so a chunk makes progress.
		 */
		private DependencyChunkOutcome resolveChunk(long workBytes, long recordAllowanceBytes,
				int maxRecords, LmdbStoreFormat config, BooleanSupplier cancellation)
				throws IOException {
			long chunkRows = 0L;
			long retained = 0L;
			boolean exhausted = false;
			while (chunkRows < maxRecords) {
				checkCancelled(cancellation);
				long nextBytes = cursor.peekNextRecordRetainedBytes();
				if (nextBytes < 0L) {
					exhausted = true;
					break;
				}
				if (chunkRows > 0L && nextBytes > recordAllowanceBytes) {
					break;
				}
				DependencyRecord record = cursor.next();
				if (record.owner() < previousOwner ||
						(record.owner() == previousOwner && record.component() <= previousComponent)) {
					throw new IOException("Value dependency bucket is not ordered by owner and component");
				}
				previousOwner = record.owner();
				previousComponent = record.component();
				long id = lookup(record, config);
				// Run rows use the same three-long tuple layout as the final sorted file, so a run
				// can be restored as a SortedTupleFile.
				output.writeLong(record.owner());
				output.writeLong(record.component());
				output.writeLong(id);
				chunkRows++;
				retained = Math.addExact(retained, nextBytes);
				if (retained >= workBytes) {
					break;
				}
			}
			// rows accumulates over all chunks of this partition; finishPartition uses it to keep
			// or drop the run.
			rows = Math.addExact(rows, chunkRows);
			return new DependencyChunkOutcome(chunkRows, retained, exhausted);
		}

		/**
		 * Inline-encodable keys need no dictionary lookup; the others go through the cache, then
		 * the reader, and a 0 from the reader is fatal.
		 */
		private long lookup(DependencyRecord record, LmdbStoreFormat config) throws IOException {
			if (!CanonicalTermCodec.isNamespace(record.key())) {
				long inlineId = InlineValueCodec.tryEncode(
						CanonicalTermCodec.decode(record.key()), config);
				if (inlineId != 0L) {
					return inlineId;
				}
			}
			long id = cache.lookup(record.routeHash(), record.key());
			if (id == 0L) {
				id = reader.lookup(record.key());
				if (id == 0L) {
					throw new IOException("Missing value-ID dependency for assigned value " +
							record.owner() + " component " + record.component());
				}
				cache.put(record.routeHash(), record.key(), id);
			}
			return id;
		}

		/**
		 * Closes the run stream once and returns the file size; finishPartition calls it before
		 * finishing the digest.
		 */
		private long finishOutput() throws IOException {
			DataOutputStream finishing = output;
			output = null;
			if (finishing != null) {
				finishing.close();
			}
			return Files.size(runPath);
		}

		/**
		 * Closes output, cursor and reader in that order without deleting the run file.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			if (output != null) {
				try {
					output.close();
				} catch (IOException closeFailure) {
					failure = closeFailure;
				}
				output = null;
			}
			try {
				cursor.close();
			} catch (IOException closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else {
					failure.addSuppressed(closeFailure);
				}
			}
			try {
				reader.close();
			} catch (RuntimeException closeFailure) {
				IOException wrapped = new IOException(
						"Could not close value dictionary reader for partition " + partition,
						closeFailure);
				if (failure == null) {
					failure = wrapped;
				} else {
					failure.addSuppressed(wrapped);
				}
			}
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Feeds chunk requests to the scheduler: it opens partitions up to the controller's target,
	 * issues one chunk at a time per idle partition in round-robin order, and turns exhausted
	 * partitions into runs. A partition whose next record cannot fit beside others is discarded
	 * and queued, and queued partitions are redone one at a time after the normal sweep.
	 */
	private static final class AdaptiveDependencySource
			implements BulkTaskScheduler.AdaptiveWorkSource<DependencyRunResult>, AutoCloseable {
		private static final long MIN_RECORD_BYTES = 64L;
		/**
		 * The per-partition cache has 1024 slots and is charged as 32 KiB in the base reservation.
		 */
		private static final int LOOKUP_CACHE_ENTRIES = 1024;
		private static final long LOOKUP_CACHE_BYTES = 32L * 1024L;
		private static final long TASK_FIXED_BYTES = 64L;
		private static final long MAX_CHUNK_BYTES = 256L * 1024L;
		private static final long CURSOR_HEADER_BYTES = 64L;
		private static final int PARTITION_FILE_DESCRIPTORS = 2;

		private final PartitionValueDictionary dictionary;
		private final Path bucketDirectory;
		private final Path runDirectory;
		private final BulkCodec inputCodec;
		private final BulkCodec runCodec;
		private final long memoryBudgetBytes;
		private final long partitionBaseBytes;
		private final LmdbStoreFormat config;
		private final BooleanSupplier cancellation;
		private final BulkTaskScheduler scheduler;
		private final PartitionConcurrencyController controller;
		private final TreeMap<Integer, DependencyPartition> partitions = new TreeMap<>();
		private final ArrayDeque<Integer> deferred = new ArrayDeque<>();
		private final List<ResolvedIdQuadSpool.PartitionRun> completedRuns = new ArrayList<>();
		private boolean deferredMode;
		private int nextPartition;
		private int lastIssuedPartition = -1;
		private int inFlightTasks;
		private long nextWorkId;
		private long discardedRows;
		private boolean closed;

		private AdaptiveDependencySource(PartitionValueDictionary dictionary, Path bucketDirectory,
				Path runDirectory, BulkCodec inputCodec, BulkCodec runCodec, long memoryBudgetBytes,
				int maxOpenFiles, LmdbStoreFormat config, BooleanSupplier cancellation,
				BulkTaskScheduler scheduler, PartitionConcurrencyController controller) {
			this.dictionary = dictionary;
			this.bucketDirectory = bucketDirectory;
			this.runDirectory = runDirectory;
			this.inputCodec = inputCodec;
			this.runCodec = runCodec;
			this.memoryBudgetBytes = memoryBudgetBytes;
			this.config = config;
			this.cancellation = cancellation;
			this.scheduler = scheduler;
			this.controller = controller;
			// Base reservation for one open partition: concatenated bucket input memory, cursor
			// header bytes, run output memory and the lookup cache.
			this.partitionBaseBytes = Math.addExact(Math.addExact(
					BulkLz4.concatenatedInputMemoryBytes(inputCodec), CURSOR_HEADER_BYTES),
					Math.addExact(BulkLz4.mergeOutputMemoryBytes(runCodec),
							LOOKUP_CACHE_BYTES));
			int workerCap = scheduler.workerLimit();
			int partitionByMemory = Math.toIntExact(Math.min(Integer.MAX_VALUE,
					ResolvedIdQuadSpool.adaptivePartitionMemoryCap(memoryBudgetBytes,
							partitionBaseBytes + TASK_FIXED_BYTES + 1L)));
			// Each open partition needs two descriptors and one is held back, with at least 3
			// assumed; maxOpenFiles 10 allows 4 partitions and maxOpenFiles 1 allows 1.
			int effectiveDescriptors = Math.max(3, maxOpenFiles);
			int partitionByDescriptors = Math.max(1,
					(effectiveDescriptors - 1) / PARTITION_FILE_DESCRIPTORS);
			controller.beginPartitionParallelStage("resolved assigned-value components",
					workerCap, partitionByMemory, partitionByDescriptors);
		}

		/**
		 * Loops until it can return a chunk request, has opened as many partitions as allowed, or
		 * has nothing left to open.
		 */
		@Override
		public BulkTaskScheduler.AdaptiveWorkPoll<DependencyRunResult> poll() throws IOException {
			checkCancelled(cancellation);
			controller.sample();
			while (true) {
				DependencyPartition candidate = nextIdlePartition();
				if (candidate != null) {
					long firstRecordBytes = candidate.cursor.peekNextRecordRetainedBytes();
					// A partition with no remaining records is finished right away and the search
					// continues.
					if (firstRecordBytes < 0L) {
						finishPartition(candidate);
						continue;
					}
					// A partition that alone would exceed the budget is deferred while others are
					// open; once it is the only one open, it is issued with the memory-floor flag
					// instead.
					if (requiresExclusiveMemoryFloor(candidate, firstRecordBytes) &&
							partitions.size() > 1) {
						deferPartition(candidate);
						continue;
					}
					return requestChunk(candidate, firstRecordBytes);
				}
				// In deferred mode only one partition is open at a time, so a deferred partition
				// never meets the condition that sent it there.
				int target = deferredMode ? 1 : controller.targetConcurrency();
				if (partitions.size() < target && hasUnopenedPartition()) {
					int partition = deferredMode ? deferred.peekFirst() : nextPartition;
					// Partitions that received no bucket records have no file and are skipped
					// without a reservation.
					if (!deferredMode && Files.notExists(DependencyBucketWriter.path(
							bucketDirectory, partition))) {
						nextPartition++;
						continue;
					}
					DependencyPartition opened = openPartition(partition);
					// A null partition means the scheduler could not reserve the base lease now,
					// so the caller is told to wait.
					if (opened == null) {
						updateActivePartitionCount();
						return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
					}
					if (deferredMode) {
						deferred.removeFirst();
					} else {
						nextPartition++;
					}
					partitions.put(partition, opened);
					continue;
				}
				updateActivePartitionCount();
				// Breaking here waits for in-flight chunks to free a slot before more partitions
				// are opened.
				if (deferredMode || nextPartition < dictionary.partitionCount()) {
					break;
				}
				// Deferred mode starts only when the normal sweep is done, nothing is open or in
				// flight, and something was deferred; otherwise the stage is draining.
				if (!partitions.isEmpty() || inFlightTasks != 0 || deferred.isEmpty()) {
					controller.setPhase(PartitionConcurrencyController.Phase.DRAINING);
					break;
				}
				deferredMode = true;
			}
			// Exhausted only when no partition is open, no chunk is in flight and none remains to
			// open in the current mode.
			if (partitions.isEmpty() && inFlightTasks == 0 && !hasUnopenedPartition()) {
				return BulkTaskScheduler.AdaptiveWorkPoll.exhausted();
			}
			return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
		}

		/**
		 * Runs for each completed chunk; it clears the in-flight flag so the partition can be
		 * polled again, or finishes it if its bucket ran out.
		 */
		private void chunkCompleted(DependencyRunResult result) throws IOException {
			DependencyPartition partition = result.partition();
			partition.inFlight = false;
			inFlightTasks--;
			if (result.exhausted()) {
				finishPartition(partition);
			}
		}

		private List<ResolvedIdQuadSpool.PartitionRun> completedRuns() {
			return List.copyOf(completedRuns);
		}

		private boolean hasUnopenedPartition() {
			return deferredMode ? !deferred.isEmpty() :
					nextPartition < dictionary.partitionCount();
		}

		/**
		 * Scans open partitions in ascending order and returns the first idle one numbered above
		 * the last issued, else the lowest idle one; with 2, 5 and 7 open, 5 last issued and 7 in
		 * flight, it returns 2.
		 */
		private DependencyPartition nextIdlePartition() {
			DependencyPartition first = null;
			for (DependencyPartition partition : partitions.values()) {
				if (partition.inFlight) {
					continue;
				}
				if (partition.partition > lastIssuedPartition) {
					return partition;
				}
				if (first == null) {
					first = partition;
				}
			}
			return first;
		}

		private boolean requiresExclusiveMemoryFloor(DependencyPartition partition,
				long firstRecordBytes) {
			long requestBytes = Math.addExact(Math.addExact(
					partition.cursor.resourceLease().memoryBytes(), TASK_FIXED_BYTES),
					firstRecordBytes);
			return requestBytes > memoryBudgetBytes;
		}

		/**
		 * Sizes one chunk. With a 1,048,576-byte budget and a 300,000-byte base lease, 748,512
		 * bytes are available; a 1,064-byte first record fits under min(256 KiB, 748,512), so the
		 * per-record allowance is 262,144 and the task requests 300,000 + 64 + 262,144 bytes.
		 */
		private BulkTaskScheduler.AdaptiveWorkPoll<DependencyRunResult> requestChunk(
				DependencyPartition partition, long firstRecordBytes) {
			controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
			updateActivePartitionCount();
			PartitionConcurrencyController.ChunkStart requestEpoch = controller.chunkStarted();
			BulkTaskScheduler.ResourceLease baseLease = partition.cursor.resourceLease();
			long availableBytes = memoryBudgetBytes - baseLease.memoryBytes() - TASK_FIXED_BYTES;
			// If nothing is left after the base lease, or the first record alone exceeds the cap,
			// the chunk resolves exactly that one record.
			boolean singleRecord = availableBytes <= 0L ||
					firstRecordBytes > Math.min(MAX_CHUNK_BYTES, availableBytes);
			long recordAllowanceBytes = singleRecord ? firstRecordBytes :
					Math.max(firstRecordBytes, Math.min(MAX_CHUNK_BYTES, availableBytes));
			long workBytes = singleRecord ? recordAllowanceBytes :
					AdaptiveChunkSizing.chunkTargetBytes(memoryBudgetBytes,
							scheduler.maximumOutstandingTaskCount(), MAX_CHUNK_BYTES);
			int maxRecords = singleRecord ? 1 :
					AdaptiveChunkSizing.recordLimit(workBytes, MIN_RECORD_BYTES);
			long taskMemoryBytes = Math.addExact(Math.addExact(baseLease.memoryBytes(),
					TASK_FIXED_BYTES), recordAllowanceBytes);
			boolean memoryFloor = taskMemoryBytes > memoryBudgetBytes;
			long workId = nextWorkId++;
			// Recorded so nextIdlePartition continues the round robin after this partition.
			lastIssuedPartition = partition.partition;
			return BulkTaskScheduler.AdaptiveWorkPoll.request(new BulkTaskScheduler.AdaptiveWorkRequest<>(
					taskMemoryBytes,
					baseLease.fileDescriptors(),
					memoryFloor,
					requestEpoch.epochGeneration(),
					partitions.size(),
					new BulkTaskScheduler.AdaptivePreparation<>() {
						@Override
						public BulkTaskScheduler.AdaptivePreparedWork<DependencyRunResult> prepare(
								BulkTaskScheduler.ResourceLease ignored) {
							// Marking the partition in flight at preparation keeps later polls
							// from issuing a second chunk for it before this one completes.
							partition.inFlight = true;
							inFlightTasks++;
							return new BulkTaskScheduler.AdaptivePreparedWork<>(
									workId,
									lease -> {
										// Task start time is taken when the task runs;
										// requestEpoch was taken when the request was built.
										PartitionConcurrencyController.ChunkStart started =
												controller.chunkStarted();
										DependencyChunkOutcome outcome = partition.resolveChunk(
												workBytes, recordAllowanceBytes, maxRecords,
												config, cancellation);
										return new BulkTaskScheduler.AdaptiveTaskResult<>(
												new DependencyRunResult(partition, outcome.rows(),
														outcome.exhausted(), started),
												outcome.retainedBytes(), () -> {});
									},
									() -> {});
						}

						@Override
						public void cleanupAfterFailure(
								BulkTaskScheduler.ResourceLease lease, Throwable failure) {
						}
					}, baseLease));
		}

		/**
		 * Reserves the base memory and two descriptors, then opens the reader, bucket frames and
		 * run output under that lease; on any failure it closes what was opened, deletes the run
		 * file, and releases descriptors and lease.
		 */
		private DependencyPartition openPartition(int partition) throws IOException {
			BulkTaskScheduler.ResourceLease lease =
					scheduler.tryReserveExclusiveCursorBase(partitionBaseBytes,
							PARTITION_FILE_DESCRIPTORS);
			// No capacity now; the caller waits instead of failing.
			if (lease == null) {
				return null;
			}
			PartitionValueDictionary.PartitionReader reader = null;
			BulkLz4.ConcatenatedFrames frames = null;
			DataOutputStream output = null;
			Path runPath = ResolvedIdQuadSpool.runPath(runDirectory, partition);
			try {
				reader = dictionary.openPartition(partition, scheduler, lease);
				frames = BulkLz4.openConcatenated(
						DependencyBucketWriter.path(bucketDirectory, partition),
						inputCodec, scheduler, lease);
				MessageDigest digest = BulkArtifactIntegrity.newDigest();
				output = BulkLz4.output(runPath, runCodec, scheduler, lease, digest);
				DependencyBucketCursor cursor = new DependencyBucketCursor(
						partition, dictionary.partitionCount(), frames, lease);
				return new DependencyPartition(partition, reader, cursor, runPath, output,
						new LookupCache(LOOKUP_CACHE_ENTRIES), digest);
			} catch (IOException | RuntimeException | Error failure) {
				if (output != null) {
					try {
						output.close();
						Files.deleteIfExists(runPath);
					} catch (IOException closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
				if (frames != null) {
					try {
						frames.close();
					} catch (IOException closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (RuntimeException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				try {
					lease.releaseFileDescriptors();
				} catch (RuntimeException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				try {
					lease.close();
				} catch (RuntimeException closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		/**
		 * Removes the partition, closes its run, and keeps the run only if it has rows; an empty
		 * run file is deleted. The partition is closed even if finishing fails.
		 */
		private void finishPartition(DependencyPartition partition) throws IOException {
			partitions.remove(partition.partition);
			try {
				long bytes = partition.finishOutput();
				if (partition.rows > 0L) {
					completedRuns.add(new ResolvedIdQuadSpool.PartitionRun(
							partition.runPath, partition.rows, bytes,
							BulkArtifactIntegrity.finish(partition.digest)));
				} else {
					Files.deleteIfExists(partition.runPath);
				}
			} finally {
				partition.close();
			}
			updateActivePartitionCount();
		}

		/**
		 * Rows already written for this partition are added to discardedRows so the final count
		 * excludes them, and the partial run is deleted; reopening later creates a fresh cursor
		 * and run starting from the beginning of the bucket.
		 */
		private void deferPartition(DependencyPartition partition) throws IOException {
			partitions.remove(partition.partition);
			discardedRows = Math.addExact(discardedRows, partition.rows);
			try {
				partition.close();
			} finally {
				Files.deleteIfExists(partition.runPath);
			}
			deferred.addLast(partition.partition);
			updateActivePartitionCount();
		}

		private void updateActivePartitionCount() {
			// Reports at least 1 even when no partition is open.
			controller.setActualActivePartitions(Math.max(1, partitions.size()));
		}

		/**
		 * Always fails; the message treats a wait for cursor admission with no in-flight work as a
		 * stuck stage.
		 */
		@Override
		public void awaitReady() throws IOException {
			throw new IOException("value dependency cursor admission is blocked without in-flight work");
		}

		/**
		 * Closes any partitions still open, iterating over a copy of the map; their run files are
		 * not deleted here.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			for (DependencyPartition partition : new ArrayList<>(partitions.values())) {
				try {
					partition.close();
				} catch (IOException closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			partitions.clear();
			if (failure != null) {
				throw failure;
			}
		}
	}
}
