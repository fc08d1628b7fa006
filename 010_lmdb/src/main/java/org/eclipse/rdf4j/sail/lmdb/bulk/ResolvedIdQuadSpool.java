/*
 * Turns staged statement components, which are per-partition bucket files of statement ordinal,
 * component index and canonical key, into a spool of numeric ID quads. Each key is looked up in
 * its partition's value dictionary through a small direct-mapped cache, and the resulting
 * (ordinal, component, id) triples are ordered by an external sorter. QuadAssembler groups the
 * ordered triples into one record per statement and writes it to id-quads.bin while digesting the
 * bytes. The sequential build reads partitions one after another into a single sorter. The
 * adaptive build lets a scheduler resolve partitions in parallel chunks, each writing its own run
 * file, and then merges those runs. restore reopens an existing spool after checking its size and
 * digest.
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
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.stream.Stream;

final class ResolvedIdQuadSpool {
	/**
	 * Number of id slots per quad. Staged component indexes must be below this, and the last slot
	 * is the context, which is set to 0 when a statement has only three components.
	 */
	private static final int COMPONENTS = 4;

	/**
	 * Upper bound (1 GiB) on a staged key length, checked before the key array is allocated so a
	 * corrupt length fails instead of allocating.
	 */
	private static final int MAX_KEY_BYTES = 1 << 30;

	private final Path path;
	private final long statements;
	private final BulkCompression compression;
	private final String contentDigest;

	private ResolvedIdQuadSpool(Path path, long statements, BulkCompression compression, String contentDigest) {
		this.path = path;
		this.statements = statements;
		this.compression = compression;
		this.contentDigest = contentDigest;
	}

	/**
	 * Rejects negative counts, then requires id-quads.bin to be a regular file of exactly the
	 * recorded size. The recorded digest is passed through BulkArtifactIntegrity.requireDigest
	 * with the path before the spool is rebuilt from the metadata.
	 */
	static ResolvedIdQuadSpool restore(Path workspace, long statements, long bytes, BulkCompression compression,
			String contentDigest) throws IOException {
		if (statements < 0 || bytes < 0) {
			throw new IOException("Invalid resolved statement metadata: " + statements);
		}
		Path path = workspace.resolve("id-quads.bin");
		if (!Files.isRegularFile(path) || Files.size(path) != bytes) {
			throw new IOException(
					"Resolved statement file size mismatch for " + path + ": expected " + bytes + " bytes");
		}
		return new ResolvedIdQuadSpool(path, statements, compression,
				BulkArtifactIntegrity.requireDigest(contentDigest, path));
	}

	/**
	 * Sequential path: partitions are read in order, every triple goes into one three-long sorter,
	 * and the sorter's ordered output feeds the assembler. Cancellation is checked once per
	 * record.
	 */
	static ResolvedIdQuadSpool build(CanonicalStagedInput staged, PartitionValueDictionary dictionary, Path workspace,
			int maxOpenFiles, long memoryBudgetBytes, BulkCompression compression,
			BooleanSupplier cancellationSignal) throws IOException {
		staged.verifyComponentFiles();
		Path spoolPath = workspace.resolve("id-quads.bin");
		long resolved = 0;
		String contentDigest;
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "resolved-components", 3,
				memoryBudgetBytes, maxOpenFiles, compression.codecFor(BulkArtifact.RESOLVED_COMPONENTS))) {
			for (int p = 0; p < dictionary.partitionCount(); p++) {
				// A fresh cache per partition, since keys in one bucket only route to that
				// partition.
				LookupCache cache = new LookupCache(1024);
				try (PartitionValueDictionary.PartitionReader reader = dictionary.openPartition(p);
						ComponentBucketCursor cursor = new ComponentBucketCursor(p, dictionary.partitionCount(),
								BulkLz4.openConcatenated(staged.componentPath(p), staged.componentCodec()), null)) {
					ComponentRecord record;
					while ((record = cursor.next()) != null) {
						checkCancelled(cancellationSignal);
						long id = lookup(reader, cache, record.routeHash(), record.key(), record.ordinal(),
								record.component());
						sorter.add3(record.ordinal(), record.component(), id);
						resolved++;
					}
				}
			}
			// Every staged component must have been resolved exactly once before assembly starts.
			if (resolved != staged.componentRecords()) {
				throw new IOException("Resolved component count mismatch: expected " + staged.componentRecords()
						+ " but got " + resolved);
			}
			QuadAssembler assembler = new QuadAssembler(spoolPath, staged.statements(), compression,
					cancellationSignal);
			// try-with-resources closes the spool output even if finish throws. The digest is read
			// only after the output has been closed.
			try (assembler) {
				sorter.finishInto(assembler::accept);
				assembler.finish();
			}
			contentDigest = assembler.contentDigest();
		}
		return new ResolvedIdQuadSpool(spoolPath, staged.statements(), compression, contentDigest);
	}

	static ResolvedIdQuadSpool build(CanonicalStagedInput staged, PartitionValueDictionary dictionary, Path workspace,
			int maxOpenFiles, long memoryBudgetBytes, BulkCompression compression, BooleanSupplier cancellationSignal,
			BulkTaskScheduler scheduler, PartitionConcurrencyController controller) throws IOException {
		// Same as the observer overload, with a no-op run observer.
		return build(staged, dictionary, workspace, maxOpenFiles, memoryBudgetBytes, compression, cancellationSignal,
				scheduler, controller, runs -> {
				});
	}

	static ResolvedIdQuadSpool build(CanonicalStagedInput staged, PartitionValueDictionary dictionary, Path workspace,
			int maxOpenFiles, long memoryBudgetBytes, BulkCompression compression, BooleanSupplier cancellationSignal,
			BulkTaskScheduler scheduler, PartitionConcurrencyController controller,
			IntConsumer partitionRunObserver) throws IOException {
		return buildAdaptive(staged, dictionary, workspace, maxOpenFiles, memoryBudgetBytes, compression,
				cancellationSignal, scheduler, controller, partitionRunObserver);
	}

	/**
	 * Adaptive path: the scheduler polls AdaptiveComponentSource for chunks. Each completion
	 * records committed work with the controller, adds its rows to the count, and lets the source
	 * finish exhausted partitions. The completed per-partition run files are then restored as
	 * sorted tuple files and merged into the assembler.
	 */
	private static ResolvedIdQuadSpool buildAdaptive(CanonicalStagedInput staged, PartitionValueDictionary dictionary,
			Path workspace, int maxOpenFiles, long memoryBudgetBytes, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, PartitionConcurrencyController controller,
			IntConsumer partitionRunObserver) throws IOException {
		Path runDirectory = workspace.resolve("component-buckets").resolve("resolved-runs");
		// Clears run files left from an earlier attempt so only this build's runs are in the
		// directory.
		deleteContents(runDirectory);
		Files.createDirectories(runDirectory);
		Path spoolPath = workspace.resolve("id-quads.bin");
		BulkCodec runCodec = compression.codecFor(BulkArtifact.RESOLVED_COMPONENTS);
		staged.verifyComponentFiles();
		// Single-element array so the completion lambda can update the count.
		long[] componentCount = { 0 };
		List<PartitionRun> partitionRuns;
		try (AdaptiveComponentSource source = new AdaptiveComponentSource(staged, dictionary, runDirectory, runCodec,
				memoryBudgetBytes, maxOpenFiles, cancellationSignal, scheduler, controller)) {
			scheduler.runAdaptive(source, completion -> {
				ComponentRunResult result = completion.value();
				controller.recordCommittedWork(completion.committedWorkBytes(), result.startedAt());
				// addExact throws ArithmeticException on overflow instead of wrapping the count.
				componentCount[0] = Math.addExact(componentCount[0], result.rows());
				source.chunkCompleted(result);
			});
			// Rows from deferred partitions were discarded with their run files and are resolved
			// again on reopen.
			componentCount[0] -= source.discardedRows;
			partitionRuns = source.completedRuns();
		}
		// Called after the source is closed, so every partition's cursor and output has been
		// released.
		controller.finishStage();
		partitionRunObserver.accept(partitionRuns.size());
		long expectedComponents = staged.componentRecords();
		// Example: with 300 staged components, a deferred partition that wrote 40 rows before
		// being discarded and then 70 on reopen gives 340 - 40 = 300.
		if (componentCount[0] != expectedComponents) {
			throw new IOException("Resolved component count mismatch: expected " + expectedComponents + " but got "
					+ componentCount[0]);
		}
		String contentDigest;
		// This sorter only receives pre-written runs through addSortedRun; no tuples are added one
		// by one.
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "resolved-components", 3,
				memoryBudgetBytes, maxOpenFiles, runCodec, scheduler, () -> {
				})) {
			for (PartitionRun run : partitionRuns) {
				sorter.addSortedRun(ExternalLongTupleSorter.SortedTupleFile.restore(run.path(), 3, run.rows(),
						run.bytes(), runCodec, run.contentDigest()));
			}
			QuadAssembler assembler = new QuadAssembler(spoolPath, staged.statements(), compression,
					cancellationSignal);
			try (assembler) {
				sorter.finishInto(assembler::accept);
				assembler.finish();
			}
			contentDigest = assembler.contentDigest();
		}
		return new ResolvedIdQuadSpool(spoolPath, staged.statements(), compression, contentDigest);
	}

	/**
	 * Deletes everything under the directory but keeps the directory itself; a missing directory
	 * is a no-op. The reverse-ordered walk removes children before their parent directories.
	 */
	static void deleteContents(Path directory) throws IOException {
		if (Files.notExists(directory)) {
			return;
		}
		try (Stream<Path> paths = Files.list(directory)) {
			for (Path path : paths.toList()) {
				try (Stream<Path> descendants = Files.walk(path)) {
					for (Path descendant : descendants.sorted(Comparator.reverseOrder()).toList()) {
						Files.deleteIfExists(descendant);
					}
				}
			}
		}
	}

	/**
	 * Number of partitions whose fixed memory fits in the budget, never below 1. Example: budget
	 * 1,000,000 and 300,000 per partition gives 3; a budget or per-partition size of zero or less
	 * gives 1.
	 */
	static long adaptivePartitionMemoryCap(long memoryBudgetBytes, long perPartitionBytes) {
		return memoryBudgetBytes <= 0 || perPartitionBytes <= 0 ? 1 : Math.max(1, memoryBudgetBytes / perPartitionBytes);
	}

	static Path runPath(Path directory, long runId) {
		// Twenty-digit zero padding makes name order match numeric order, e.g. run 7 becomes
		// run-00000000000000000007.lz4. The adaptive source passes the partition number as the run
		// id.
		return directory.resolve(String.format(Locale.ROOT, "run-%020d.lz4", runId));
	}

	/**
	 * One decoded staged record: statement ordinal, slot index, route hash recomputed from the
	 * key, and the key bytes.
	 */
	private record ComponentRecord(long ordinal, int component, long routeHash, byte[] key) {
		long retainedBytes() {
			return 64L + (key == null ? 0 : key.length);
		}
	}

	/**
	 * Result of one chunk task. exhausted means the partition's cursor reached its end, so
	 * chunkCompleted finishes that partition.
	 */
	private record ComponentRunResult(PartitionWork partition, long rows, boolean exhausted,
			PartitionConcurrencyController.ChunkStart startedAt) {
	}

	/**
	 * A finished run file with its row count, byte size and digest, enough to restore it as a
	 * sorted tuple file.
	 */
	record PartitionRun(Path path, long rows, long bytes, String contentDigest) {
	}

	/**
	 * State of one open partition: dictionary reader, input cursor, run output with its digest,
	 * and cache. rows totals every row written so far. inFlight is true while a chunk task holds
	 * the partition, and nextIdlePartition skips it then, so a partition never has two chunks
	 * running.
	 */
	private static final class PartitionWork implements AutoCloseable {
		private final int partition;
		private final PartitionValueDictionary.PartitionReader reader;
		private final ComponentBucketCursor cursor;
		private final Path runPath;
		private final LookupCache cache;
		private final MessageDigest digest;
		private DataOutputStream output;
		private long rows;
		private boolean inFlight;
		private boolean closed;

		private PartitionWork(int partition, PartitionValueDictionary.PartitionReader reader,
				ComponentBucketCursor cursor, Path runPath, DataOutputStream output, LookupCache cache,
				MessageDigest digest) {
			this.partition = partition;
			this.reader = reader;
			this.cursor = cursor;
			this.runPath = runPath;
			this.output = output;
			this.cache = cache;
			this.digest = digest;
		}

		/**
		 * Resolves records until maxRecords is reached, the input ends, the retained estimate
		 * reaches workBytes, or the next record is larger than recordAllowanceBytes. Example: with
		 * workBytes 1000 and records of 300 bytes, it stops after four records, when retained is
		 * 1200. Each row is written as three longs (24 bytes).
		 */
		private ChunkOutcome resolveChunk(long workBytes, long recordAllowanceBytes, int maxRecords,
				BooleanSupplier cancellationSignal) throws IOException {
			long chunkRows = 0;
			long retained = 0;
			boolean exhausted = false;
			while (chunkRows < maxRecords) {
				checkCancelled(cancellationSignal);
				long nextBytes = cursor.peekNextRecordRetainedBytes();
				if (nextBytes < 0) {
					exhausted = true;
					break;
				}
				// The first record of a chunk is always taken even if it exceeds the allowance, so
				// every chunk makes progress.
				if (chunkRows > 0 && nextBytes > recordAllowanceBytes) {
					break;
				}
				ComponentRecord record = cursor.next();
				long id = lookup(reader, cache, record.routeHash(), record.key(), record.ordinal(), record.component());
				output.writeLong(record.ordinal());
				// The component is written as a long so run tuples have the sorter's arity of
				// three longs.
				output.writeLong(record.component());
				output.writeLong(id);
				chunkRows++;
				retained = Math.addExact(retained, nextBytes);
				if (retained >= workBytes) {
					break;
				}
			}
			// rows accumulates across chunks; deferPartition uses it to discount rows whose run
			// file it deletes.
			rows = Math.addExact(rows, chunkRows);
			return new ChunkOutcome(chunkRows, retained, exhausted);
		}

		/**
		 * Clears the field before closing so a later close() does not close the stream again.
		 * Returns the file size measured after the stream is closed.
		 */
		private long finishOutput() throws IOException {
			DataOutputStream finishing = output;
			output = null;
			if (finishing != null) {
				finishing.close();
			}
			return Files.size(runPath);
		}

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
						"Could not close dictionary reader for partition " + partition, closeFailure);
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

	private record ChunkOutcome(long rows, long retainedBytes, boolean exhausted) {
	}

	/**
	 * Work source polled by the scheduler. Open partitions are kept in a TreeMap by number and
	 * opened in order, up to the controller's target concurrency. Each idle partition gets one
	 * chunk at a time. A partition whose minimal request exceeds the whole budget while others are
	 * open is closed, its run deleted, and queued in deferred. Deferred partitions are reopened
	 * one at a time after everything else has drained. poll and chunkCompleted update the
	 * bookkeeping; a chunk body only touches its own PartitionWork.
	 */
	private static final class AdaptiveComponentSource
			implements BulkTaskScheduler.AdaptiveWorkSource<ComponentRunResult>, AutoCloseable {
		private static final long MIN_RECORD_BYTES = 64;
		/**
		 * Cap of 256 KiB on both the per-record allowance and the chunk target.
		 */
		private static final long MAX_CHUNK_BYTES = 256L << 10;
		private static final int LOOKUP_CACHE_ENTRIES = 1024;
		/**
		 * Estimated cache footprint: 1024 entries × 32 bytes = 32,768 bytes.
		 */
		private static final long LOOKUP_CACHE_BYTES = LOOKUP_CACHE_ENTRIES * 32L;
		private static final long TASK_FIXED_BYTES = 64;
		private static final long CURSOR_HEADER_BYTES = 64;
		/**
		 * Descriptors reserved per open partition; the descriptor cap divides the open-file limit
		 * by this.
		 */
		private static final int PARTITION_FILE_DESCRIPTORS = 2;
		private final CanonicalStagedInput staged;
		private final PartitionValueDictionary dictionary;
		private final Path runDirectory;
		private final BulkCodec inputCodec;
		private final BulkCodec runCodec;
		private final long memoryBudgetBytes;
		private final long partitionBaseBytes;
		private final BooleanSupplier cancellationSignal;
		private final BulkTaskScheduler scheduler;
		private final PartitionConcurrencyController controller;
		private final TreeMap<Integer, PartitionWork> partitions = new TreeMap<>();
		private final ArrayDeque<Integer> deferred = new ArrayDeque<>();
		private final List<PartitionRun> completedRuns = new ArrayList<>();
		private boolean deferredMode;
		private int nextPartition;
		private int lastIssuedPartition = -1;
		private int inFlightTasks;
		private long nextWorkId;
		private long discardedRows;
		private boolean closed;

		private AdaptiveComponentSource(CanonicalStagedInput staged, PartitionValueDictionary dictionary,
				Path runDirectory, BulkCodec runCodec, long memoryBudgetBytes, int maxOpenFiles,
				BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler,
				PartitionConcurrencyController controller) {
			this.staged = staged;
			this.dictionary = dictionary;
			this.runDirectory = runDirectory;
			this.inputCodec = staged.componentCodec();
			this.runCodec = runCodec;
			this.memoryBudgetBytes = memoryBudgetBytes;
			this.cancellationSignal = cancellationSignal;
			this.scheduler = scheduler;
			this.controller = controller;
			// Fixed cost of one open partition: input frame buffer, cursor header, run output
			// buffer and cache. openPartition reserves exactly this amount.
			this.partitionBaseBytes = Math.addExact(
					Math.addExact(BulkLz4.concatenatedInputMemoryBytes(inputCodec), CURSOR_HEADER_BYTES),
					Math.addExact(BulkLz4.mergeOutputMemoryBytes(runCodec), LOOKUP_CACHE_BYTES));
			int workerCap = scheduler.workerLimit();
			long perPartitionMemory = partitionBaseBytes + TASK_FIXED_BYTES + 1;
			int memoryCap = Math.toIntExact(Math.min(Integer.MAX_VALUE,
					adaptivePartitionMemoryCap(memoryBudgetBytes, perPartitionMemory)));
			// Example: maxOpenFiles 64 gives (64 - 1) / 2 = 31 partitions. maxOpenFiles 1 is first
			// raised to 3, giving (3 - 1) / 2 = 1.
			int descriptorCap = Math.max(1, (Math.max(COMPONENTS - 1, maxOpenFiles) - 1)
					/ PARTITION_FILE_DESCRIPTORS);
			controller.beginPartitionParallelStage("resolved statement components", workerCap, memoryCap,
					descriptorCap);
		}

		@Override
		public BulkTaskScheduler.AdaptiveWorkPoll<ComponentRunResult> poll() throws IOException {
			checkCancelled(cancellationSignal);
			controller.sample();
			while (true) {
				PartitionWork candidate = nextIdlePartition();
				if (candidate != null) {
					long firstRecordBytes = candidate.cursor.peekNextRecordRetainedBytes();
					if (firstRecordBytes < 0) {
						finishPartition(candidate);
						continue;
					}
					// The size check lets an oversized partition proceed when it is the only one
					// open; its request is then flagged as a memory floor.
					if (requiresExclusiveMemoryFloor(candidate, firstRecordBytes) && partitions.size() > 1) {
						deferPartition(candidate);
						continue;
					}
					return requestChunk(candidate, firstRecordBytes);
				}
				// In deferred mode the target is 1, so a deferred partition runs alone with the
				// whole budget.
				int target = deferredMode ? 1 : controller.targetConcurrency();
				if (partitions.size() < target && hasUnopenedPartition()) {
					int partition = deferredMode ? deferred.peekFirst() : nextPartition;
					PartitionWork opened = openPartition(partition);
					// A null result means the scheduler could not reserve a partition base now, so
					// poll waits for in-flight work to release resources.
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
				if (!deferredMode && nextPartition >= dictionary.partitionCount()) {
					// deferred partitions are reopened one at a time once all other work has drained
					if (partitions.isEmpty() && inFlightTasks == 0 && !deferred.isEmpty()) {
						deferredMode = true;
						continue;
					}
					controller.setPhase(PartitionConcurrencyController.Phase.DRAINING);
				}
				break;
			}
			if (partitions.isEmpty() && inFlightTasks == 0 && !hasUnopenedPartition()) {
				return BulkTaskScheduler.AdaptiveWorkPoll.exhausted();
			}
			return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
		}

		/**
		 * Called from the completion callback in buildAdaptive. It frees the partition for its
		 * next chunk and finishes it if the cursor reported the end.
		 */
		private void chunkCompleted(ComponentRunResult result) throws IOException {
			PartitionWork partition = result.partition();
			partition.inFlight = false;
			inFlightTasks--;
			if (result.exhausted()) {
				finishPartition(partition);
			}
		}

		private List<PartitionRun> completedRuns() {
			return List.copyOf(completedRuns);
		}

		private boolean hasUnopenedPartition() {
			return deferredMode ? !deferred.isEmpty() : nextPartition < dictionary.partitionCount();
		}

		/**
		 * Round-robin over idle partitions: it returns the first one numbered above the last
		 * issued, else wraps to the lowest idle one. Example: with 2, 5 and 7 idle and 5 last
		 * issued, it returns 7; after 7 it wraps to 2.
		 */
		private PartitionWork nextIdlePartition() {
			PartitionWork first = null;
			for (PartitionWork partition : partitions.values()) {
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

		/**
		 * True when the cursor's lease, the header estimate and the first record together exceed
		 * the entire budget, so even an exclusive chunk would not fit.
		 */
		private boolean requiresExclusiveMemoryFloor(PartitionWork partition, long firstRecordBytes) {
			long requestBytes = Math.addExact(Math.addExact(partition.cursor.resourceLease().memoryBytes(),
					CURSOR_HEADER_BYTES), firstRecordBytes);
			return requestBytes > memoryBudgetBytes;
		}

		/**
		 * availableBytes is the budget minus the cursor lease and header. A single-record chunk is
		 * used when nothing is left or the first record exceeds min(256 KiB, available). Otherwise
		 * the allowance is that minimum, raised to the first record's size if needed, and the
		 * target and record limit come from AdaptiveChunkSizing. Example: a 10 MiB budget with a 1
		 * MiB lease gives an allowance of 256 KiB for a 100-byte first record.
		 */
		private BulkTaskScheduler.AdaptiveWorkPoll<ComponentRunResult> requestChunk(PartitionWork partition,
				long firstRecordBytes) {
			controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
			updateActivePartitionCount();
			PartitionConcurrencyController.ChunkStart requestEpoch = controller.chunkStarted();
			BulkTaskScheduler.ResourceLease baseLease = partition.cursor.resourceLease();
			long availableBytes = memoryBudgetBytes - baseLease.memoryBytes() - CURSOR_HEADER_BYTES;
			boolean singleRecord = availableBytes <= 0
					|| firstRecordBytes > Math.min(MAX_CHUNK_BYTES, availableBytes);
			long recordAllowanceBytes = singleRecord
					? firstRecordBytes
					: Math.max(firstRecordBytes, Math.min(MAX_CHUNK_BYTES, availableBytes));
			long workBytes = singleRecord
					? recordAllowanceBytes
					: AdaptiveChunkSizing.chunkTargetBytes(memoryBudgetBytes, scheduler.maximumOutstandingTaskCount(),
							MAX_CHUNK_BYTES);
			int maxRecords = singleRecord ? 1 : AdaptiveChunkSizing.recordLimit(workBytes, MIN_RECORD_BYTES);
			long taskMemoryBytes = Math.addExact(Math.addExact(baseLease.memoryBytes(), TASK_FIXED_BYTES),
					recordAllowanceBytes);
			// Flags requests whose lease, fixed cost and allowance exceed the budget so the
			// scheduler can treat them as a floor rather than a normal fit.
			boolean memoryFloor = taskMemoryBytes > memoryBudgetBytes;
			long workId = nextWorkId++;
			// Recorded at request time; nextIdlePartition uses it to rotate fairly across
			// partitions.
			lastIssuedPartition = partition.partition;
			return BulkTaskScheduler.AdaptiveWorkPoll.request(new BulkTaskScheduler.AdaptiveWorkRequest(taskMemoryBytes,
					baseLease.fileDescriptors(), memoryFloor, requestEpoch.epochGeneration(), partitions.size(),
					new BulkTaskScheduler.AdaptivePreparation<ComponentRunResult>() {
						@Override
						public BulkTaskScheduler.AdaptivePreparedWork<ComponentRunResult> prepare(
								BulkTaskScheduler.ResourceLease ignored) {
							// inFlight and the task count are raised only in prepare, when the
							// scheduler actually takes the request.
							partition.inFlight = true;
							inFlightTasks++;
							return new BulkTaskScheduler.AdaptivePreparedWork<>(workId, lease -> {
								// The start is recorded when the task runs and travels in the
								// result to recordCommittedWork.
								PartitionConcurrencyController.ChunkStart started = controller.chunkStarted();
								ChunkOutcome outcome = partition.resolveChunk(workBytes, recordAllowanceBytes, maxRecords,
										cancellationSignal);
								return new BulkTaskScheduler.AdaptiveTaskResult<>(
										new ComponentRunResult(partition, outcome.rows(), outcome.exhausted(), started),
										outcome.retainedBytes(), () -> {
										});
							}, () -> {
							});
						}

						@Override
						public void cleanupAfterFailure(BulkTaskScheduler.ResourceLease lease, Throwable failure) {
						}
					}, baseLease));
		}

		/**
		 * Returns null when no base lease is available. Otherwise it opens the reader, input
		 * frames, digest, run output and cursor under one lease, and on success the cursor owns
		 * the lease and releases it in its close. On failure, whatever was opened is closed, the
		 * partial run file is deleted, the descriptors and lease are released, and the original
		 * failure is rethrown with any cleanup failures suppressed.
		 */
		private PartitionWork openPartition(int partition) throws IOException {
			BulkTaskScheduler.ResourceLease lease = scheduler.tryReserveExclusiveCursorBase(partitionBaseBytes,
					PARTITION_FILE_DESCRIPTORS);
			if (lease == null) {
				return null;
			}
			PartitionValueDictionary.PartitionReader reader = null;
			BulkLz4.ConcatenatedFrames frames = null;
			DataOutputStream output = null;
			Path runPath = ResolvedIdQuadSpool.runPath(runDirectory, partition);
			try {
				reader = dictionary.openPartition(partition, scheduler, lease);
				frames = BulkLz4.openConcatenated(staged.componentPath(partition), inputCodec, scheduler, lease);
				MessageDigest digest = BulkArtifactIntegrity.newDigest();
				output = BulkLz4.output(runPath, runCodec, scheduler, lease, digest);
				ComponentBucketCursor cursor = new ComponentBucketCursor(partition, dictionary.partitionCount(), frames,
						lease);
				return new PartitionWork(partition, reader, cursor, runPath, output, new LookupCache(LOOKUP_CACHE_ENTRIES),
						digest);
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
		 * Removes the partition and closes its output to get the file size. A run is recorded only
		 * if rows were written; an empty run file is deleted. The PartitionWork is closed in all
		 * cases.
		 */
		private void finishPartition(PartitionWork partition) throws IOException {
			partitions.remove(partition.partition);
			try {
				long bytes = partition.finishOutput();
				if (partition.rows > 0) {
					completedRuns.add(new PartitionRun(partition.runPath, partition.rows, bytes,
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
		 * Rows already written are added to discardedRows because the run file is deleted and the
		 * partition will be resolved from its start again when reopened. The number goes to the
		 * back of the deferred queue.
		 */
		private void deferPartition(PartitionWork partition) throws IOException {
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
			// Reports at least 1 active partition even when none is open.
			controller.setActualActivePartitions(Math.max(1, partitions.size()));
		}

		@Override
		public void awaitReady() throws IOException {
			throw new IOException("adaptive component cursor admission is blocked without in-flight work");
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			for (PartitionWork partition : new ArrayList<>(partitions.values())) {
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

	/**
	 * Header of the next staged record. Its retained estimate is 64 bytes plus the key length.
	 */
	private record ComponentBucketHeader(long ordinal, int component, int keyLength) {
		long retainedBytes() {
			return 64L + keyLength;
		}
	}

	/**
	 * Reads staged bucket records across concatenated frames. Each record is an 8-byte big-endian
	 * ordinal, an unsigned-byte component, a 4-byte key length and the key bytes. The peek method
	 * decodes only the header and caches it in pending, so a caller can size a chunk before
	 * consuming; next reads the key and clears pending.
	 */
	private static final class ComponentBucketCursor implements AutoCloseable {
		private final int partition;
		private final int partitionCount;
		private final BulkLz4.ConcatenatedFrames frames;
		private final BulkTaskScheduler.ResourceLease lease;
		private DataInputStream frame;
		private ComponentBucketHeader pending;
		private boolean exhausted;
		private boolean inputClosed;
		private boolean closed;

		private ComponentBucketCursor(int partition, int partitionCount, BulkLz4.ConcatenatedFrames frames,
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
		 * Returns -1 once all frames are consumed. It validates component < 4 and 0 < keyLength ≤
		 * 1 GiB, and treats EOF inside a header as truncation.
		 */
		private long peekNextRecordRetainedBytes() throws IOException {
			ensureOpen();
			if (pending != null) {
				return pending.retainedBytes();
			}
			// The first byte is read on its own so a clean end between records can be told apart
			// from a record cut short.
			int first = readRecordStartByte();
			if (first < 0) {
				exhausted = true;
				return -1;
			}
			try {
				long ordinal = readLongWithFirstByte(first);
				int component = frame.readUnsignedByte();
				int keyLength = frame.readInt();
				if (component >= COMPONENTS || keyLength <= 0 || keyLength > MAX_KEY_BYTES) {
					throw new IOException("Malformed staged component record in partition " + partition);
				}
				pending = new ComponentBucketHeader(ordinal, component, keyLength);
				return pending.retainedBytes();
			} catch (EOFException truncated) {
				throw new IOException("Truncated component bucket record in partition " + partition, truncated);
			}
		}

		private ComponentRecord next() throws IOException {
			if (peekNextRecordRetainedBytes() < 0) {
				return null;
			}
			ComponentBucketHeader header = pending;
			// Allocation size is bounded by the MAX_KEY_BYTES check made in peek.
			byte[] key = new byte[header.keyLength()];
			long routeHash;
			try {
				frame.readFully(key);
				routeHash = CanonicalTermCodec.routeHash64(key);
				// every key in this bucket must route to this partition
				if (((int) routeHash & (partitionCount - 1)) != partition) {
					throw new IOException("Staged component route hash mismatch in partition " + partition);
				}
			} catch (EOFException truncated) {
				throw new IOException("Truncated staged component key in partition " + partition, truncated);
			}
			// pending is cleared only after the key has been fully read and its route hash
			// checked.
			pending = null;
			return new ComponentRecord(header.ordinal(), header.component(), routeHash, key);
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
				if (lease != null) {
					lease.releaseFileDescriptors();
				}
			} catch (RuntimeException closeFailure) {
				IOException wrapped = new IOException("Could not release component cursor descriptors", closeFailure);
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
		 * Moves to the next frame when the current one is at its end, skipping empty frames.
		 * exhausted stays set once reached.
		 */
		private int readRecordStartByte() throws IOException {
			while (true) {
				if (exhausted) {
					return -1;
				}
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
		}

		// reassembles a big-endian long whose first byte has already been read
		private long readLongWithFirstByte(int first) throws IOException {
			// Example: first byte 0x00 followed by 00 00 00 00 00 00 2A yields 42.
			long value = ((long) first) << 56;
			for (int shift = 48; shift >= 0; shift -= 8) {
				value |= ((long) frame.readUnsignedByte()) << shift;
			}
			return value;
		}

		private void ensureOpen() throws IOException {
			if (closed) {
				throw new IOException("Component bucket cursor is closed");
			}
		}

		private void closeAfterFailure(Throwable failure) {
			try {
				close();
			} catch (IOException closeFailure) {
				failure.addSuppressed(closeFailure);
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
				frames.close();
			} catch (IOException closeFailure) {
				failure = closeFailure;
			}
			try {
				if (lease != null) {
					lease.releaseFileDescriptors();
				}
			} catch (RuntimeException closeFailure) {
				IOException wrapped = new IOException("Could not release component cursor descriptors", closeFailure);
				if (failure == null) {
					failure = wrapped;
				} else {
					failure.addSuppressed(wrapped);
				}
			}
			try {
				if (lease != null) {
					lease.close();
				}
			} catch (RuntimeException closeFailure) {
				IOException wrapped = new IOException("Could not release component cursor resources", closeFailure);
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
	 * Checks the cache first, then the dictionary. An id of 0 counts as a miss at both levels, so
	 * a key the dictionary does not know fails the build. Dictionary hits are written into the
	 * cache.
	 */
	private static long lookup(PartitionValueDictionary.PartitionReader reader, LookupCache cache, long routeHash,
			byte[] key, long ordinal, int component) throws IOException {
		long id = cache.lookup(routeHash, key);
		if (id == 0) {
			id = reader.lookup(key);
			if (id == 0) {
				throw new IOException("Missing value-ID mapping for statement " + ordinal + " component " + component);
			}
			cache.put(routeHash, key, id);
		}
		return id;
	}

	Path path() {
		return path;
	}

	long statements() {
		return statements;
	}

	String contentDigest() {
		return contentDigest;
	}

	/**
	 * Zero for an empty spool; otherwise the input buffer size for the ID_QUADS codec plus 96
	 * bytes.
	 */
	long scanReaderMemoryEstimateBytes() throws IOException {
		return Files.size(path) == 0 ? 0
				: Math.addExact(BulkLz4.mergeInputMemoryBytes(compression.codecFor(BulkArtifact.ID_QUADS)), 96L);
	}

	int scanReaderFileDescriptorEstimate() throws IOException {
		// One descriptor to scan a non-empty spool, none for an empty one.
		return Files.size(path) == 0 ? 0 : 1;
	}

	private static void assemble(ExternalLongTupleSorter.SortedTupleFile sorted, Path spoolPath, long statements,
			BulkCompression compression, BooleanSupplier cancellationSignal) throws IOException {
		try (QuadAssembler assembler = new QuadAssembler(spoolPath, statements, compression, cancellationSignal)) {
			sorted.forEach(assembler::accept);
			assembler.finish();
		}
	}

	/**
	 * Consumes triples ordered by ordinal, then component, collects one statement's ids, and
	 * writes five longs per statement: a running sequence number followed by the four ids. The
	 * digest is fed through the output stream it was created with.
	 */
	private static final class QuadAssembler implements AutoCloseable {
		private final DataOutputStream output;
		private final MessageDigest digest = BulkArtifactIntegrity.newDigest();
		private final long statements;
		private final BooleanSupplier cancellationSignal;
		private final long[] ids = new long[COMPONENTS];
		private long currentOrdinal = -1;
		private long previousOrdinal = -1;
		private int nextComponent;
		private long assembled;

		private QuadAssembler(Path spoolPath, long statements, BulkCompression compression,
				BooleanSupplier cancellationSignal) throws IOException {
			this.output = BulkLz4.output(spoolPath, compression.codecFor(BulkArtifact.ID_QUADS), null, digest);
			this.statements = statements;
			this.cancellationSignal = cancellationSignal;
		}

		/**
		 * A new ordinal completes the previous statement. Example: (5,0,a), (5,1,b), (5,2,c),
		 * (9,0,d) writes statement 5 with context 0 when (9,0,d) arrives, then starts 9.
		 */
		private void accept(long[] tuple) throws IOException {
			checkCancelled(cancellationSignal);
			long ordinal = tuple[0];
			int component = Math.toIntExact(tuple[1]);
			if (ordinal != currentOrdinal) {
				completeCurrent();
				// Ordinals may have gaps but must strictly increase; a repeated tuple fails the
				// component check instead.
				if (ordinal < 0 || ordinal <= previousOrdinal) {
					throw new IOException("Resolved component sequence expected a statement after " + previousOrdinal
							+ " but got statement " + ordinal + " component " + component);
				}
				currentOrdinal = ordinal;
				nextComponent = 0;
			}
			// Components must arrive as 0, 1, 2 and optionally 3 with none skipped or repeated.
			if (component != nextComponent) {
				throw new IOException("Resolved component sequence expected statement " + ordinal + " component "
						+ nextComponent + " but got statement " + ordinal + " component " + component);
			}
			ids[component] = tuple[2];
			nextComponent++;
		}

		/**
		 * Fewer than three components is an error. Nothing is written before the first statement
		 * starts.
		 */
		private void completeCurrent() throws IOException {
			if (currentOrdinal < 0) {
				return;
			}
			if (nextComponent < COMPONENTS - 1) {
				throw new IOException(
						"Resolved statement " + currentOrdinal + " is missing component " + nextComponent);
			}
			// a statement without a context component gets id 0 in the last slot
			if (nextComponent == COMPONENTS - 1) {
				ids[COMPONENTS - 1] = 0;
			}
			// The sequence number, not the ordinal, is written, so output records are numbered 0
			// to n-1 whatever gaps the ordinals have.
			output.writeLong(assembled);
			for (long id : ids) {
				output.writeLong(id);
			}
			assembled++;
			previousOrdinal = currentOrdinal;
			currentOrdinal = -1;
		}

		/**
		 * Flushes the last statement and requires the total to equal the staged statement count.
		 */
		private void finish() throws IOException {
			completeCurrent();
			if (assembled != statements) {
				throw new IOException(
						"Incomplete ID-quad spool: expected " + statements + " statements but assembled " + assembled);
			}
		}

		private String contentDigest() {
			return BulkArtifactIntegrity.finish(digest);
		}

		@Override
		public void close() throws IOException {
			output.close();
		}
	}

	/**
	 * Throws an unchecked CancellationException. isInterrupted leaves the thread's interrupt flag
	 * set.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * Direct-mapped cache of key to id. Capacity must be a power of two for the mask.
	 */
	private static final class LookupCache {
		private final long[] hashes;
		private final byte[][] keys;
		private final long[] ids;
		private final int mask;

		private LookupCache(int capacity) {
			this.hashes = new long[capacity];
			this.keys = new byte[capacity][];
			this.ids = new long[capacity];
			this.mask = capacity - 1;
		}

		private int slot(long hash) {
			// Uses the high 32 bits because the low bits select the partition and are the same for
			// every key in one bucket.
			return ((int) (hash >>> 32)) & mask;
		}

		/**
		 * Returns 0 on a miss; the full key comparison guards against hash collisions in a slot.
		 */
		private long lookup(long hash, byte[] key) {
			int slot = slot(hash);
			return keys[slot] != null && hashes[slot] == hash
					&& Arrays.equals(keys[slot], key) ? ids[slot] : 0L;
		}

		private void put(long hash, byte[] key, long id) {
			// Keys over 1024 bytes are not cached. A new entry replaces whatever held the slot,
			// and the key array is stored by reference.
			if (key.length > 1024) {
				return;
			}
			int slot = slot(hash);
			hashes[slot] = hash;
			keys[slot] = key;
			ids[slot] = id;
		}
	}
}
