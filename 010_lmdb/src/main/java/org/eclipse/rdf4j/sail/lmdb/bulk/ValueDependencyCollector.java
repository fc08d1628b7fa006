/*
 * Derives the dependency records that RDF values need before they can be stored and writes them
 * into per-partition bucket files for ValueDependencyBuckets to read. Each staged value that is
 * neither a namespace key nor inline-encodable is decoded: an IRI yields its namespace record
 * (role 32), a literal its datatype IRI, and a triple term its three components (role 16), and
 * every emitted value is expanded again in turn. Records go to the partition picked by the low
 * bits of their hash, and two lossy direct-mapped caches suppress most repeats. Three paths exist:
 * a plain scan writing buckets directly, a serial scheduler-leased scan for limits below two file
 * descriptors, and an adaptive path where AdaptiveDependencySource cuts partitions into chunks,
 * workers write each chunk to its own chunk-run file, and fanOutCompletedChunks then copies the
 * validated runs into the buckets.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.IriStorageEncoding;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Each instance holds one scan's two caches and either a bucket output limiter (direct mode,
 * sourcePartition below zero) or a single chunk-run stream (worker mode). close only releases the
 * limiter, so a chunk-run stream is closed by whoever opened it.
 */
final class ValueDependencyCollector implements AutoCloseable {

	/**
	 * Must stay a power of two, because DirectCache uses capacity - 1 as its slot mask. It is also
	 * the upper bound that serialCacheCapacity searches up to.
	 */
	private static final int CACHE_CAPACITY = 16_384;
	/**
	 * Keys longer than this are never cached, so they are expanded and emitted again each time
	 * they are met.
	 */
	private static final int MAX_CACHEABLE_KEY_BYTES = 512;

	/**
	 * Adaptive workers use much smaller caches because each chunk task builds a fresh collector
	 * with its own caches.
	 */
	private static final int ADAPTIVE_CACHE_CAPACITY = 256;
	private static final int ADAPTIVE_MAX_CACHEABLE_KEY_BYTES = 256;
	/**
	 * Preferred amount of staged input per leaf chunk, before reservationFor shrinks it to fit the
	 * memory budget.
	 */
	private static final long ADAPTIVE_CHUNK_TARGET_BYTES = 64L * 1024L;
	private static final int ADAPTIVE_MAX_RECORDS = 256;
	private static final long ADAPTIVE_FIXED_SCRATCH_BYTES = 32L * 1024L;
	/**
	 * Estimated bytes per object reference or hash slot, used by the memory envelopes below.
	 */
	private static final long ADAPTIVE_REFERENCE_BYTES = 16L;
	/**
	 * With 256 slots and 256-byte keys this is 2 × (2·256·16 + 256·(256+16) + 96) + 256 = 2 ×
	 * 77920 + 256 = 156096 bytes.
	 */
	private static final long ADAPTIVE_CACHE_ENVELOPE_BYTES = cacheEnvelopeBytes(ADAPTIVE_CACHE_CAPACITY,
			ADAPTIVE_MAX_CACHEABLE_KEY_BYTES);
	private static final String LEGACY_CHUNK_INDEX_PREFIX = "dependency-chunk-index-";
	/**
	 * Chunk-run header word. copyChunkRun rejects a run whose first int differs, and the header
	 * must also carry this version, the source partition and the chunk ordinal.
	 */
	private static final int CHUNK_RUN_MAGIC = 0x52444652;
	private static final int CHUNK_RUN_VERSION = 1;
	/**
	 * Written in place of a destination partition to mark the footer. Real destinations are never
	 * negative, so the two cannot be confused.
	 */
	private static final int CHUNK_RUN_END = -1;
	private static final String CHUNK_RUN_PREFIX = "dependency-chunk-run-";
	private static final int CHUNK_RUN_BUFFER_BYTES = 8 * 1024;
	private static final int CHUNK_COPY_BUFFER_BYTES = 8 * 1024;

	/**
	 * Converts the store configuration to the format of a new store and runs the unscheduled scan.
	 */
	static ValueDependencyBuckets collect(CanonicalStagedInput staged, Path workspace, int partitionCount,
			int maxOpenFiles, LmdbStoreConfig config, BulkCompression compression,
			BooleanSupplier cancellationSignal) throws IOException {
		return collect(staged, workspace, partitionCount, maxOpenFiles, LmdbStoreFormat.forNewStore(config),
				compression, cancellationSignal);
	}

	/**
	 * Same conversion, for the scheduled path that chooses between serial and adaptive collection.
	 */
	static ValueDependencyBuckets collect(CanonicalStagedInput staged, Path workspace, int partitionCount,
			int maxOpenFiles, long memoryBudgetBytes, LmdbStoreConfig config, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler,
			PartitionConcurrencyController controller) throws IOException {
		return collect(staged, workspace, partitionCount, maxOpenFiles, memoryBudgetBytes,
				LmdbStoreFormat.forNewStore(config), compression, cancellationSignal, scheduler, controller);
	}

	/**
	 * Unscheduled scan: one collector visits the partitions in order and writes straight to the
	 * bucket files. Closing it flushes the buckets before the result is built.
	 */
	static ValueDependencyBuckets collect(CanonicalStagedInput staged, Path workspace, int partitionCount,
			int maxOpenFiles, LmdbStoreFormat config, BulkCompression compression,
			BooleanSupplier cancellationSignal) throws IOException {
		Path directory = workspace.resolve("dependency-buckets");
		try (ValueDependencyCollector collector = new ValueDependencyCollector(directory, partitionCount, maxOpenFiles,
				config, compression, cancellationSignal)) {
			for (int partition = 0; partition < partitionCount; partition++) {
				collector.checkCancelled();
				// Only the route hash and canonical key are used here; the staged value's type and
				// roles are ignored.
				staged.forEachPartitionValue(partition, (rdfType, routeHash, roles,
						key) -> collector.expand(routeHash, key));
			}
		}
		return new ValueDependencyBuckets(directory, partitionCount, compression);
	}

	/**
	 * Adaptive entry point with a chunk-run observer that does nothing.
	 */
	static ValueDependencyBuckets collect(CanonicalStagedInput staged, Path workspace, int partitionCount,
			int maxOpenFiles, long memoryBudgetBytes, LmdbStoreFormat config, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler,
			PartitionConcurrencyController controller) throws IOException {
		return collect(staged, workspace, partitionCount, maxOpenFiles, memoryBudgetBytes, config, compression,
				cancellationSignal, scheduler, controller, chunkRuns -> {
				});
	}

	/**
	 * Scheduled collection. chunkRunObserver receives the total number of chunk runs written, and
	 * it is called only on the adaptive path, after every chunk has completed.
	 */
	static ValueDependencyBuckets collect(CanonicalStagedInput staged, Path workspace, int partitionCount,
			int maxOpenFiles, long memoryBudgetBytes, LmdbStoreFormat config, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, PartitionConcurrencyController controller,
			LongConsumer chunkRunObserver) throws IOException {
		Objects.requireNonNull(chunkRunObserver, "chunkRunObserver");
		Objects.requireNonNull(staged, "staged");
		Objects.requireNonNull(workspace, "workspace");
		Objects.requireNonNull(config, "config");
		Objects.requireNonNull(compression, "compression");
		Objects.requireNonNull(cancellationSignal, "cancellationSignal");
		Objects.requireNonNull(scheduler, "scheduler");
		Objects.requireNonNull(controller, "controller");

		// Fewer than two descriptors cannot hold a chunk-run input and a bucket output open
		// together. Fan-out needs both and rejects such limits, so these limits take the serial
		// path, which handles one partition at a time.
		if (maxOpenFiles < 2) {
			Path directory = workspace.resolve("dependency-buckets");
			// Removes artifacts left by an earlier run so stale chunk runs or buckets are not
			// mixed into this one. Any unrecognised file stops the load instead.
			prepareAdaptiveDirectory(directory, scheduler);
			// Memory and descriptor caps of one, since the serial scan never has more than one
			// partition active.
			controller.beginStage("value dependency closure", scheduler.workerLimit(), 1, 1);
			controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
			Throwable failure = null;
			try {
				ValueDependencyBuckets dependencies = collectSerialWithScheduler(staged, directory,
						partitionCount, maxOpenFiles, memoryBudgetBytes, config, compression, cancellationSignal,
						scheduler);
				controller.setPhase(PartitionConcurrencyController.Phase.DRAINING);
				return dependencies;
			} catch (IOException | RuntimeException | Error e) {
				failure = e;
				try {
					deleteAdaptiveDirectory(directory, scheduler);
				} catch (IOException cleanupFailure) {
					e.addSuppressed(cleanupFailure);
				}
				throw e;
			} finally {
				try {
					controller.finishStage();
				} catch (RuntimeException finishFailure) {
					if (failure == null) {
						throw finishFailure;
					}
					failure.addSuppressed(finishFailure);
				}
			}
		}

		Path directory = workspace.resolve("dependency-buckets");
		prepareAdaptiveDirectory(directory, scheduler);
		BulkCodec inputCodec = compression.codecFor(BulkArtifact.STAGED_VALUES);
		BulkCodec outputCodec = compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS);
		long cursorMemoryBytes = BulkLz4.concatenatedInputMemoryBytes(inputCodec);
		// Smallest footprint of one active partition: its cursor plus a leaf chunk at the 64 KiB
		// target with the full record allowance. With 16 partitions, the leaf part is 65536 +
		// 163840 + 156096 + 8192 + 288 + 4096 + 512 = 398560 bytes on top of the cursor.
		long minimumPartitionMemory = leafMemoryEnvelope(cursorMemoryBytes, ADAPTIVE_CHUNK_TARGET_BYTES,
				ADAPTIVE_CHUNK_TARGET_BYTES, ADAPTIVE_MAX_RECORDS, partitionCount,
				CHUNK_RUN_BUFFER_BYTES);
		// Number of active partitions the memory budget allows, at least one and no more than the
		// worker limit. For example, a 4 MiB budget over a 500000-byte minimum allows 8.
		int memoryCap = (int) Math.max(1, Math.min(scheduler.workerLimit(),
				memoryBudgetBytes / Math.max(1L, minimumPartitionMemory)));
		// The descriptor cap is the limit less one, floored at one; with maxOpenFiles 2 it is 1.
		int descriptorCap = Math.max(1, maxOpenFiles - 1);
		controller.beginStage("value dependency closure", scheduler.workerLimit(), memoryCap, descriptorCap);
		controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
		AdaptiveDependencySource source = new AdaptiveDependencySource(staged, directory, partitionCount, maxOpenFiles,
				memoryBudgetBytes, config, compression, cancellationSignal, scheduler, controller);
		Throwable failure = null;
		IOException cleanupFailure = null;
		try {
			// runAdaptive repeatedly polls the source for chunk work and feeds each finished chunk
			// back through consumeCompletion.
			scheduler.runAdaptive(source, source::consumeCompletion);
			// Closed before fan-out so partition cursors are released before bucket files are
			// opened. The second close in finally then returns at once.
			source.close();
			controller.setPhase(PartitionConcurrencyController.Phase.DRAINING);
			// Fan-out relies on submittedChunkCounts, so this first checks that every submitted
			// chunk completed and every partition was retired.
			source.validateCompletedChunks();
			chunkRunObserver
					.accept(Arrays.stream(source.submittedChunkCounts()).sum());
			// Copying runs on this thread after all workers are done. Buckets therefore receive
			// chunk runs in partition-then-ordinal order, whatever order the workers finished in.
			fanOutCompletedChunks(directory, partitionCount, source.submittedChunkCounts(), maxOpenFiles,
					memoryBudgetBytes, outputCodec, scheduler, cancellationSignal);
			return new ValueDependencyBuckets(directory, partitionCount, compression);
		} catch (IOException | RuntimeException | Error e) {
			failure = e;
			throw e;
		} finally {
			try {
				source.close();
			} catch (IOException closeFailure) {
				cleanupFailure = closeFailure;
			}
			if (failure != null) {
				try {
					deleteAdaptiveDirectory(directory, scheduler);
				} catch (IOException deleteFailure) {
					if (cleanupFailure == null) {
						cleanupFailure = deleteFailure;
					} else {
						cleanupFailure.addSuppressed(deleteFailure);
					}
				}
			}
			try {
				controller.finishStage();
			} catch (RuntimeException finishFailure) {
				// Wrapped so that a runtime failure from the controller joins the IOException
				// cleanup chain.
				var wrapped = new IOException("could not finish dependency concurrency stage", finishFailure);
				if (cleanupFailure == null) {
					cleanupFailure = wrapped;
				} else {
					cleanupFailure.addSuppressed(wrapped);
				}
			}
			if (cleanupFailure != null) {
				if (failure == null) {
					throw cleanupFailure;
				}
				failure.addSuppressed(cleanupFailure);
			}
		}
	}

	/**
	 * Serial scan for small descriptor limits. One base lease with two descriptors covers the
	 * staged cursor, bucket output, scratch space and both caches. Only records too large to cache
	 * borrow extra memory, one record at a time.
	 */
	private static ValueDependencyBuckets collectSerialWithScheduler(CanonicalStagedInput staged, Path directory,
			int partitionCount, int maxOpenFiles, long memoryBudgetBytes, LmdbStoreFormat config,
			BulkCompression compression, BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler)
			throws IOException {
		BulkCodec inputCodec = compression.codecFor(BulkArtifact.STAGED_VALUES);
		BulkCodec outputCodec = compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS);
		// Largest power-of-two cache that fits the budget, so the cache's memory charge and its
		// slot mask agree.
		int cacheCapacity = serialCacheCapacity(memoryBudgetBytes, inputCodec, outputCodec);
		long cacheMemoryBytes = cacheEnvelopeBytes(cacheCapacity, MAX_CACHEABLE_KEY_BYTES);
		long baseMemoryBytes = serialScanEnvelopeBytes(inputCodec, outputCodec, cacheCapacity);
		// Blocks until the scheduler can grant the whole base envelope.
		BulkTaskScheduler.ResourceLease baseLease = scheduler.reserveBlocking(baseMemoryBytes, 2, true);
		// The collector is declared last so it closes first, flushing bucket outputs while the
		// leases are still held.
		try (BulkTaskScheduler.ResourceLease lease = baseLease;
				BulkTaskScheduler.FileDescriptorScope ignored = scheduler.bindResourceLease(baseLease);
				BulkTaskScheduler.ResourceScope cacheMemory = scheduler.claimCurrentResources(cacheMemoryBytes, 0);
				ValueDependencyCollector collector = new ValueDependencyCollector(directory, partitionCount,
						maxOpenFiles, 0L, config, compression, cancellationSignal, scheduler, -1, -1L, cacheCapacity,
						MAX_CACHEABLE_KEY_BYTES)) {
			for (int partition = 0; partition < partitionCount; partition++) {
				collector.checkCancelled();
				try (CanonicalStagedInput.ValueCursor cursor = staged.openPartitionValueCursor(partition, scheduler)) {
					while (true) {
						// Peeking the retained size lets memory be reserved before the record is
						// read; a negative value means the partition is exhausted.
						long retainedBytes = cursor.peekNextRecordRetainedBytes();
						if (retainedBytes < 0L) {
							break;
						}
						collector.checkCancelled();
						long extraRecordBytes = serialUncachedRecordEnvelopeBytes(retainedBytes);
						// A record with a cacheable-sized key fits inside the base lease.
						if (extraRecordBytes == 0L) {
							CanonicalStagedInput.ValueRecord record = cursor.next();
							if (record == null) {
								throw new IOException("Staged value cursor ended after exposing a record header");
							}
							collector.expand(record.routeHash(), record.canonicalKey());
							continue;
						}
						// For a record with 10000 key bytes, the extra is 6 × 10000 + 512 - 32768
						// = 27744 bytes. It is reserved on top of the base lease and released as
						// soon as the record has been expanded.
						long totalMemoryBytes = Math.addExact(baseLease.memoryBytes(), extraRecordBytes);
						BulkTaskScheduler.ResourceLease recordLease = scheduler.reserveAdditionalBlocking(baseLease,
								totalMemoryBytes, baseLease.fileDescriptors(), true);
						try (BulkTaskScheduler.ResourceLease extraLease = recordLease;
								BulkTaskScheduler.ResourceScope recordMemory = scheduler.claimResourceLeaseMemory(
										recordLease, extraRecordBytes)) {
							CanonicalStagedInput.ValueRecord record = cursor.next();
							if (record == null) {
								throw new IOException("Staged value cursor ended after exposing a record header");
							}
							collector.expand(record.routeHash(), record.canonicalKey());
						}
					}
				}
			}
		}
		return new ValueDependencyBuckets(directory, partitionCount, compression);
	}

	/**
	 * Doubles the size from 2 up to CACHE_CAPACITY and keeps the last size whose whole serial
	 * envelope fits. It returns 1 when even 2 does not fit, so a tiny budget still gets a one-slot
	 * cache.
	 */
	private static int serialCacheCapacity(long memoryBudgetBytes, BulkCodec inputCodec, BulkCodec outputCodec) {
		int capacity = 1;
		for (int candidate = 2; candidate <= CACHE_CAPACITY; candidate <<= 1) {
			if (serialScanEnvelopeBytes(inputCodec, outputCodec, candidate) > memoryBudgetBytes) {
				break;
			}
			capacity = candidate;
		}
		return capacity;
	}

	/**
	 * Fixed serial footprint: 512 bytes, the 32 KiB scratch, the input and output codec buffers,
	 * and both caches. The terms are added with saturation, so a huge figure clamps instead of
	 * wrapping.
	 */
	private static long serialScanEnvelopeBytes(BulkCodec inputCodec, BulkCodec outputCodec, int cacheCapacity) {
		long inputBytes = BulkLz4.concatenatedInputMemoryBytes(inputCodec);
		long outputBytes = BulkLz4.mergeOutputMemoryBytes(outputCodec);
		long cacheBytes = cacheEnvelopeBytes(cacheCapacity, MAX_CACHEABLE_KEY_BYTES);
		return saturatedAdd(512L,
				saturatedAdd(ADAPTIVE_FIXED_SCRATCH_BYTES,
						saturatedAdd(inputBytes, saturatedAdd(outputBytes, cacheBytes))));
	}

	/**
	 * Extra memory a record needs beyond the base lease. 64 retained bytes are counted as record
	 * overhead, and keys up to 512 bytes cost nothing extra. Larger keys are charged six times
	 * their size plus 512, minus the 32 KiB scratch already leased. With 1000 key bytes that is
	 * 6512 - 32768, clamped to 0, so only keys above 5376 bytes need extra memory.
	 */
	private static long serialUncachedRecordEnvelopeBytes(long retainedBytes) {
		long keyBytes = Math.max(0L, retainedBytes - 64L);
		if (keyBytes <= MAX_CACHEABLE_KEY_BYTES) {
			return 0L;
		}
		long recordWorkingBytes = saturatedAdd(saturatedMultiply(keyBytes, 6L), 512L);
		return Math.max(0L, recordWorkingBytes - ADAPTIVE_FIXED_SCRATCH_BYTES);
	}

	/**
	 * Doubled to match the two caches of equal capacity that each collector holds. Per cache, each
	 * slot costs two 16-byte entries plus its key and 16 bytes of header, with 96 bytes for the
	 * arrays and 256 bytes added overall.
	 */
	private static long cacheEnvelopeBytes(int capacity, int maxCacheableKeyBytes) {
		long hashesAndReferences = 2L * capacity * ADAPTIVE_REFERENCE_BYTES;
		long retainedKeys = capacity * ((long) maxCacheableKeyBytes + 16L);
		long arraysAndObjects = 96L;
		return 2L * (hashesAndReferences + retainedKeys + arraysAndObjects) + 256L;
	}

	/**
	 * Memory for one leaf chunk task, on top of the cursor's memory. It covers the chunk itself
	 * (at least the first record), decode scratch of 32 KiB plus twice the chunk, the worker
	 * caches, the chunk-run write buffer, a per-partition counter table, a 16-byte reference per
	 * allowed record, and 512 bytes. Every sum saturates at Long.MAX_VALUE.
	 */
	private static long leafMemoryEnvelope(long cursorMemoryBytes, long targetBytes, long firstRecordBytes,
			int maxRecords, int partitionCount, long chunkStreamBytes) {
		long chunkBytes = Math.max(targetBytes, firstRecordBytes);
		long referenceBytes = saturatedMultiply(maxRecords, ADAPTIVE_REFERENCE_BYTES);
		long decodeScratch = saturatedAdd(ADAPTIVE_FIXED_SCRATCH_BYTES, saturatedMultiply(chunkBytes, 2L));
		long sourceCounters = saturatedAdd(32L, saturatedMultiply(partitionCount, 16L));
		long indexMemory = sourceCounters;
		long leafMemory = saturatedAdd(chunkBytes, saturatedAdd(decodeScratch, saturatedAdd(ADAPTIVE_CACHE_ENVELOPE_BYTES,
				saturatedAdd(chunkStreamBytes, saturatedAdd(indexMemory, saturatedAdd(referenceBytes,
						512L))))));
		return saturatedAdd(cursorMemoryBytes, leafMemory);
	}

	/**
	 * Copies every completed chunk run into its destination buckets on the calling thread, reading
	 * source partitions in order and each source's runs by ordinal. Each run is deleted once it
	 * has been fully copied, and invalid limits are rejected before any file is touched.
	 */
	private static void fanOutCompletedChunks(Path directory, int partitionCount, long[] submittedChunkCounts,
			int maxOpenFiles, long memoryBudgetBytes, BulkCodec outputCodec, BulkTaskScheduler scheduler,
			BooleanSupplier cancellationSignal) throws IOException {
		if (partitionCount <= 0 || submittedChunkCounts.length != partitionCount || maxOpenFiles < 2
				|| memoryBudgetBytes < 0L) {
			throw new IllegalArgumentException("Invalid adaptive dependency fan-out limits");
		}
		long totalChunks = 0L;
		for (long submitted : submittedChunkCounts) {
			if (submitted < 0L) {
				throw new IOException("Adaptive dependency fan-out has a negative chunk count");
			}
			try {
				totalChunks = Math.addExact(totalChunks, submitted);
			} catch (ArithmeticException e) {
				throw new IOException("Adaptive dependency fan-out chunk count overflow", e);
			}
		}
		// With no chunks, no bucket file is created here.
		if (totalChunks == 0L) {
			return;
		}
		long countTableBytes = saturatedAdd(32L, saturatedMultiply(partitionCount, 16L));
		// Output buffering gets at most 8 MiB and at most half the budget; a 4 MiB budget gives 2
		// MiB.
		long outputBufferBudgetBytes = Math.min(8L * 1024L * 1024L, memoryBudgetBytes / 2L);
		long outputBufferBytes = BoundedBucketOutputLimiter.maxBufferedBytes(outputBufferBudgetBytes);
		long memoryBytes = saturatedAdd(countTableBytes, saturatedAdd(16_384L,
				saturatedAdd(outputBufferBytes, saturatedAdd(BulkLz4.mergeOutputMemoryBytes(outputCodec),
						512L))));
		// One chunk-run input plus one bucket output, matching the limiter's single open output.
		int fileDescriptors = 2;
		try (BulkTaskScheduler.ResourceLease lease = scheduler.reserveBlocking(memoryBytes, fileDescriptors, true);
				BulkTaskScheduler.FileDescriptorScope ignored = scheduler.bindResourceLease(lease);
				BoundedBucketOutputLimiter outputs = new BoundedBucketOutputLimiter(1, outputBufferBudgetBytes)) {
			byte[] copyBuffer = new byte[CHUNK_COPY_BUFFER_BYTES];
			for (int source = 0; source < partitionCount; source++) {
				for (long ordinal = 0L; ordinal < submittedChunkCounts[source]; ordinal++) {
					checkCancelled(cancellationSignal);
					Path chunkRun = chunkRunPath(directory, source, ordinal);
					// Every counted ordinal must have a file; a gap means a chunk was counted but
					// its run is absent.
					if (!Files.isRegularFile(chunkRun)) {
						throw new IOException("Completed dependency chunk run is missing: " + chunkRun);
					}
					try (BulkTaskScheduler.OpenFileHandle ignoredInput = scheduler.trackOpenFileHandle();
							DataInputStream input = new DataInputStream(new BufferedInputStream(
									Files.newInputStream(chunkRun), CHUNK_RUN_BUFFER_BYTES))) {
						copyChunkRun(directory, partitionCount, source, ordinal, chunkRun, input, outputs, copyBuffer,
								outputCodec, scheduler, cancellationSignal);
					}
					// Deleted only after a complete copy, so on failure the run is left for
					// deleteAdaptiveDirectory.
					Files.delete(chunkRun);
				}
			}
		}
	}

	/**
	 * Validates one chunk run while copying it. The header must name the expected source and
	 * ordinal, every record must route to its stated destination, and the footer's count must
	 * match the records seen, with nothing after it. Records are rewritten without their
	 * destination prefix, in the same layout that direct-mode write produces.
	 */
	private static void copyChunkRun(Path directory, int partitionCount, int expectedSource, long expectedOrdinal,
			Path chunkRun, DataInputStream input, BoundedBucketOutputLimiter outputs, byte[] copyBuffer,
			BulkCodec outputCodec, BulkTaskScheduler scheduler, BooleanSupplier cancellationSignal)
			throws IOException {
		int magic;
		int version;
		int source;
		long ordinal;
		try {
			magic = input.readInt();
			version = input.readInt();
			source = input.readInt();
			ordinal = input.readLong();
		} catch (EOFException truncated) {
			throw new IOException("Truncated adaptive dependency chunk-run header " + chunkRun, truncated);
		}
		if (magic != CHUNK_RUN_MAGIC || version != CHUNK_RUN_VERSION || source != expectedSource
				|| ordinal != expectedOrdinal) {
			throw new IOException("Invalid adaptive dependency chunk-run header " + chunkRun);
		}
		long records = 0L;
		while (true) {
			checkCancelled(cancellationSignal);
			int destination;
			try {
				destination = input.readInt();
			} catch (EOFException truncated) {
				throw new IOException("Adaptive dependency chunk run is missing its end marker: " + chunkRun,
						truncated);
			}
			if (destination == CHUNK_RUN_END) {
				long declaredRecords;
				try {
					declaredRecords = input.readLong();
				} catch (EOFException truncated) {
					throw new IOException("Truncated adaptive dependency chunk-run footer " + chunkRun, truncated);
				}
				// input.read() != -1 rejects any bytes left after the footer.
				if (declaredRecords != records || input.read() != -1) {
					throw new IOException("Invalid adaptive dependency chunk-run footer " + chunkRun);
				}
				return;
			}
			if (destination < 0 || destination >= partitionCount) {
				throw new IOException("Invalid destination in adaptive dependency chunk run " + chunkRun);
			}
			long hash;
			int roles;
			int keyLength;
			try {
				hash = input.readLong();
				roles = input.readUnsignedByte();
				keyLength = input.readInt();
			} catch (EOFException truncated) {
				throw new IOException("Truncated adaptive dependency chunk-run record " + chunkRun, truncated);
			}
			// Uses the same routing as write: the low 32 bits of the hash masked by partitionCount
			// - 1. Roles 16 and 32 are the only ones write uses, and a key must be at least one
			// byte long.
			if ((((int) hash) & (partitionCount - 1)) != destination || keyLength <= 0
					|| (roles != 16 && roles != 32)) {
				throw new IOException("Invalid adaptive dependency chunk-run record " + chunkRun);
			}
			Path bucket = ValueDependencyBuckets.bucketPath(directory, destination);
			// The bucket's output is obtained through the limiter, with appendOutput as the way to
			// open it.
			var output = outputs.output(destination, () -> BulkLz4.appendOutput(bucket, outputCodec, scheduler));
			output.writeLong(hash);
			output.writeByte(roles);
			output.writeInt(keyLength);
			// Keys are streamed through the 8 KiB buffer, so a large key is never held whole; a
			// 20000-byte key is copied as 8192, 8192 and 3616 bytes.
			for (int remaining = keyLength; remaining > 0;) {
				checkCancelled(cancellationSignal);
				int copied = Math.min(remaining, copyBuffer.length);
				try {
					input.readFully(copyBuffer, 0, copied);
				} catch (EOFException truncated) {
					throw new IOException("Truncated adaptive dependency key in " + chunkRun, truncated);
				}
				output.write(copyBuffer, 0, copied);
				remaining -= copied;
			}
			outputs.finishRecord();
			try {
				records = Math.addExact(records, 1L);
			} catch (ArithmeticException e) {
				throw new IOException("Adaptive dependency chunk-run record count overflow", e);
			}
		}
	}

	/**
	 * Clamps to Long.MAX_VALUE instead of wrapping. It assumes a non-negative right operand, which
	 * holds at every call here.
	 */
	private static long saturatedAdd(long left, long right) {
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	/**
	 * A zero operand returns early, which avoids dividing by zero; otherwise the product clamps at
	 * Long.MAX_VALUE for non-negative operands.
	 */
	private static long saturatedMultiply(long left, long right) {
		if (left == 0L || right == 0L) {
			return 0L;
		}
		return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
	}

	/**
	 * Creates the output directory and empties it of this collector's own artifacts. Any other
	 * file makes it fail rather than delete something it does not recognise.
	 */
	private static void prepareAdaptiveDirectory(Path directory, BulkTaskScheduler scheduler) throws IOException {
		Files.createDirectories(directory);
		try (BulkTaskScheduler.OpenFileHandle ignored = scheduler.trackOpenFileHandle();
				DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				if (!isAdaptiveArtifact(name)) {
						throw new IOException("Unexpected file in dependency output directory: " + name);
				}
				Files.deleteIfExists(entry);
			}
		}
	}

	/**
	 * Removal that keeps going after errors: every recognised artifact is tried, and unrecognised
	 * files are left in place and reported. The directory itself is removed only when nothing
	 * failed; otherwise the first error is thrown with the rest suppressed.
	 */
	private static void deleteAdaptiveDirectory(Path directory, BulkTaskScheduler scheduler) throws IOException {
		if (Files.notExists(directory)) {
			return;
		}
		IOException failure = null;
		try (BulkTaskScheduler.OpenFileHandle ignored = scheduler.trackCleanupFileHandle();
				DirectoryStream<Path> entries = Files.newDirectoryStream(directory)) {
			for (Path entry : entries) {
				String name = entry.getFileName().toString();
				if (!isAdaptiveArtifact(name)) {
					IOException unexpected = new IOException(
							"Unexpected file left in dependency output directory: " + name);
					if (failure == null) {
						failure = unexpected;
					} else {
						failure.addSuppressed(unexpected);
					}
					continue;
				}
				try {
					Files.deleteIfExists(entry);
				} catch (IOException deleteFailure) {
					if (failure == null) {
						failure = deleteFailure;
					} else {
						failure.addSuppressed(deleteFailure);
					}
				}
			}
		}
		if (failure == null) {
			Files.deleteIfExists(directory);
		} else {
			throw failure;
		}
	}

	/**
	 * Recognised names: those starting with "dependencies-", the chunk-run prefix or
	 * LEGACY_CHUNK_INDEX_PREFIX.
	 */
	private static boolean isAdaptiveArtifact(String name) {
		return name.startsWith("dependencies-")
				|| name.startsWith(LEGACY_CHUNK_INDEX_PREFIX)
				|| name.startsWith(CHUNK_RUN_PREFIX);
	}

	/**
	 * Uses fixed-width zero padding. For example, source 3 and ordinal 12 give
	 * dependency-chunk-run-00003-0000000000000012.bin, one distinct name per source and ordinal.
	 */
	private static Path chunkRunPath(Path directory, int sourcePartition, long chunkOrdinal) {
		return directory.resolve(String.format(Locale.ROOT, "%s%05d-%016d.bin",
				CHUNK_RUN_PREFIX, sourcePartition, chunkOrdinal));
	}

	/**
	 * Unchecked so it can run inside Runnable cleanups.
	 */
	private static void deleteChunkRunUnchecked(Path chunkRun) {
		try {
			Files.deleteIfExists(chunkRun);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Interruption is checked first and raised as InterruptedIOException; an external cancel is
	 * raised as CancellationException.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("interrupted while publishing dependency manifests");
		}
		if (cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	private final Path directory;
	private final int partitionCount;
	private final LmdbStoreFormat config;
	private final BooleanSupplier cancellationSignal;
	private final BulkCompression compression;
	/**
	 * Bucket outputs for direct mode only. The field is null in worker mode, where records go to
	 * chunkOutput.
	 */
	private final BoundedBucketOutputLimiter outputs;
	/**
	 * Canonical keys already expanded, so recently seen keys are not decoded again.
	 */
	private final DirectCache expanded;
	/**
	 * Keys already written, so a dependency shared by many values is usually written once. Both
	 * caches are lossy, so repeats can still reach the output.
	 */
	private final DirectCache emitted;
	private final BulkTaskScheduler scheduler;
	/**
	 * A negative value selects direct bucket mode; otherwise it is the source partition written
	 * into the chunk-run header.
	 */
	private final int sourcePartition;
	private final long chunkOrdinal;
	/**
	 * The single active chunk-run stream, set by beginChunkRun and closed by the task that opened
	 * the file.
	 */
	private DataOutputStream chunkOutput;
	/**
	 * Number of records written to chunkOutput. It is stored in the footer and checked against the
	 * records read during fan-out.
	 */
	private long chunkOutputRecords;

	/**
	 * Direct-mode collector with no scheduler and full-size caches.
	 */
	private ValueDependencyCollector(Path directory, int partitionCount, int maxOpenFiles, LmdbStoreFormat config,
			BulkCompression compression, BooleanSupplier cancellationSignal) throws IOException {
		this(directory, partitionCount, maxOpenFiles, 0L, config, compression, cancellationSignal, null, -1, -1L,
				CACHE_CAPACITY, MAX_CACHEABLE_KEY_BYTES);
	}

	/**
	 * A sourcePartition below zero builds a bucket output limiter; otherwise records wait for
	 * beginChunkRun to supply a stream.
	 */
	private ValueDependencyCollector(Path directory, int partitionCount, int maxOpenOutputs,
			long outputBufferBudgetBytes, LmdbStoreFormat config, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, int sourcePartition, long chunkOrdinal,
			int cacheCapacity, int maxCacheableKeyBytes) throws IOException {
		this.compression = compression;
		this.directory = directory;
		this.partitionCount = partitionCount;
		this.config = config;
		this.cancellationSignal = cancellationSignal;
		this.outputs = sourcePartition < 0
				? new BoundedBucketOutputLimiter(maxOpenOutputs, outputBufferBudgetBytes)
				: null;
		this.expanded = new DirectCache(cacheCapacity, maxCacheableKeyBytes);
		this.emitted = new DirectCache(cacheCapacity, maxCacheableKeyBytes);
		this.scheduler = scheduler;
		this.sourcePartition = sourcePartition;
		this.chunkOrdinal = chunkOrdinal;
		Files.createDirectories(directory);
	}

	@Override
	public void close() throws IOException {
		if (outputs != null) {
			outputs.close();
		}
	}

	/**
	 * Writes the dependencies of one value, not the value itself. Namespace keys have none, and
	 * recently seen keys are skipped, as are inline-encodable values after decoding. For a literal
	 * with datatype D, D is written as a value record, and through emitValue expanding D, D's
	 * namespace is written as a namespace record, unless either is inline-encodable or cached.
	 */
	private void expand(long routeHash, byte[] canonicalKey) throws IOException {
		if (CanonicalTermCodec.isNamespace(canonicalKey) || !expanded.remember(routeHash, canonicalKey)) {
			return;
		}
		Value value = CanonicalTermCodec.decode(canonicalKey);
		if (InlineValueCodec.tryEncode(value, config) != 0L) {
			return;
		}
		// Other value kinds, such as blank nodes, add nothing.
		switch (value) {
		case IRI iri -> emitNamespace(IriStorageEncoding.namespace(iri, config));
		case Literal literal -> emitValue(literal.getDatatype());
		case TripleTerm tripleTerm -> {
			emitValue(tripleTerm.getSubject());
			emitValue(tripleTerm.getPredicate());
			emitValue(tripleTerm.getObject());
		}
		default -> {
		}
		}
	}

	/**
	 * Writes an embedded value with role 16 and then expands it, so nested triple terms and
	 * datatypes are followed to any depth. expand is called even when the write was skipped; its
	 * own cache decides whether to repeat the work.
	 */
	private void emitValue(Value value) throws IOException {
		if (InlineValueCodec.tryEncode(value, config) != 0L) {
			return;
		}
		byte[] key = CanonicalTermCodec.encode(value);
		long hash = CanonicalTermCodec.routeHash64(key);
		if (emitted.remember(hash, key)) {
			write(hash, 16, key);
		}
		expand(hash, key);
	}

	/**
	 * Namespaces are leaves: they are written with role 32 and never expanded.
	 */
	private void emitNamespace(String namespace) throws IOException {
		byte[] key = CanonicalTermCodec.encodeNamespace(namespace);
		long hash = CanonicalTermCodec.routeHash64(key);
		if (emitted.remember(hash, key)) {
			write(hash, 32, key);
		}
	}

	/**
	 * Writes the run's 20-byte header: magic, version, source partition and chunk ordinal. Only a
	 * scheduler-backed worker may start a run, and only once.
	 */
	private void beginChunkRun(DataOutputStream output) throws IOException {
		if (scheduler == null || chunkOutput != null) {
			throw new IllegalStateException(
					"only one adaptive dependency chunk run may be active per worker");
		}
		chunkOutput = Objects.requireNonNull(output, "output");
		chunkOutputRecords = 0L;
		output.writeInt(CHUNK_RUN_MAGIC);
		output.writeInt(CHUNK_RUN_VERSION);
		output.writeInt(sourcePartition);
		output.writeLong(chunkOrdinal);
	}

	/**
	 * Appends the footer: the end marker followed by the record count. Flushing and closing are
	 * left to the stream's owner.
	 */
	private void finishChunkRun() throws IOException {
		if (chunkOutput == null) {
			throw new IllegalStateException("adaptive dependency chunk run was not started");
		}
		chunkOutput.writeInt(CHUNK_RUN_END);
		chunkOutput.writeLong(chunkOutputRecords);
	}

	/**
	 * Routes by the low bits of the hash: with 8 partitions, a hash whose low byte is 0x2B goes to
	 * 0x2B & 7 = 3. partitionCount must be a power of two for the mask to reach every partition.
	 * In worker mode the destination is written first so fan-out can route the record later.
	 */
	private void write(long hash, int roles, byte[] key) throws IOException {
		checkCancelled();
		DataOutputStream output;
		int partition = ((int) hash) & (partitionCount - 1);
		if (sourcePartition < 0) {
			Path path = ValueDependencyBuckets.bucketPath(directory, partition);
			output = outputs.output(partition, () -> BulkLz4.appendOutput(
					path, compression.codecFor(BulkArtifact.DEPENDENCY_BUCKETS), scheduler));
		} else {
			if (chunkOutput == null) {
				throw new IOException("adaptive dependency record has no assigned chunk output");
			}
			output = chunkOutput;
			output.writeInt(partition);
		}
		output.writeLong(hash);
		output.writeByte(roles);
		output.writeInt(key.length);
		output.write(key);
		if (sourcePartition >= 0) {
			chunkOutputRecords = Math.addExact(chunkOutputRecords, 1L);
		}
	}

	/**
	 * Unlike the static check, interruption also becomes a CancellationException here.
	 */
	private void checkCancelled() {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * Sizing chosen for one chunk: the input target, record cap, total memory to lease,
	 * descriptors, and whether the task exceeds the budget and so needs the exclusive floor.
	 */
	private record ChunkReservation(long targetBytes, int maxRecords, long totalMemoryBytes, int fileDescriptors,
			boolean exclusiveMemoryFloor) {
	}

	/**
	 * Reported back by a finished chunk. The slot reference lets consumeCompletion check that the
	 * slot still serves that partition.
	 */
	private record ChunkResult(PartitionSlot slot, int partition, long chunkOrdinal,
			PartitionConcurrencyController.ChunkStart chunkStart, long retainedBytes, boolean exclusiveMemoryFloor) {
	}

	/**
	 * Hands the scheduler one chunk request per poll, using a set of partition slots that each
	 * hold one staged cursor. Slots are opened up to the controller's target concurrency, and one
	 * current slot produces chunks until its input is exhausted. A chunk whose minimal envelope
	 * exceeds the budget is a floor chunk: it waits until its slot is the only live one, and
	 * nothing else is offered while it runs.
	 */
	private static final class AdaptiveDependencySource
			implements BulkTaskScheduler.AdaptiveWorkSource<ChunkResult>, AutoCloseable {
		private final CanonicalStagedInput staged;
		private final Path directory;
		private final int partitionCount;
		private final int maxOpenFiles;
		private final long memoryBudgetBytes;
		private final LmdbStoreFormat config;
		private final BulkCompression compression;
		private final BooleanSupplier cancellationSignal;
		private final BulkTaskScheduler scheduler;
		private final PartitionConcurrencyController controller;
		private final List<PartitionSlot> slots = new ArrayList<>();
		/**
		 * Chunk runs handed out per partition, which is also the number that fan-out copies.
		 */
		private final long[] submittedChunkCounts;
		/**
		 * Completions consumed per partition; this must equal the submitted count before fan-out.
		 */
		private final long[] completedChunksByPartition;
		/**
		 * Next partition that has not yet had a cursor opened.
		 */
		private int nextPartition;
		private int completedPartitions;
		/**
		 * Chunks prepared but not yet consumed, across all slots. While this is positive, a
		 * blocked poll can wait instead of failing.
		 */
		private int pendingChunks;
		private long nextWorkId;
		/**
		 * Slot currently producing chunks; null when a new slot may be opened or an idle one
		 * reused.
		 */
		private PartitionSlot current;
		/**
		 * The slot whose next chunk needs the floor. floorPending marks that need and
		 * floorInFlight a floor chunk handed to the scheduler; completion or failed preparation
		 * clears all three.
		 */
		private PartitionSlot floorSlot;
		private boolean floorPending;
		private boolean floorInFlight;
		/**
		 * Set when a cursor could not be admitted and the phase was switched to TRANSITIONING, so
		 * that PRODUCING is restored once a cursor opens.
		 */
		private boolean cursorAdmissionTransition;
		private boolean closed;

		private AdaptiveDependencySource(CanonicalStagedInput staged, Path directory, int partitionCount,
				int maxOpenFiles, long memoryBudgetBytes, LmdbStoreFormat config,
				BulkCompression compression, BooleanSupplier cancellationSignal,
				BulkTaskScheduler scheduler, PartitionConcurrencyController controller) {
			this.staged = staged;
			this.directory = directory;
			this.partitionCount = partitionCount;
			this.maxOpenFiles = maxOpenFiles;
			this.memoryBudgetBytes = memoryBudgetBytes;
			this.config = config;
			this.compression = compression;
			this.cancellationSignal = cancellationSignal;
			this.scheduler = scheduler;
			this.controller = controller;
			submittedChunkCounts = new long[partitionCount];
			completedChunksByPartition = new long[partitionCount];
		}

		@Override
		public BulkTaskScheduler.AdaptiveWorkPoll<ChunkResult> poll() throws IOException {
			ensureOpen();
			checkCancelledCoordinator();
			controller.sample();
			while (true) {
				// A retired or reused slot changes the state, so the pass starts again.
				if (refreshSlots()) {
					continue;
				}
				// Nothing else is offered while a floor chunk runs.
				if (floorInFlight) {
					return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
				}
				// Above the controller's target, pending chunks are allowed to finish before more
				// are produced.
				if (slots.size() > controller.targetConcurrency() && pendingChunks > 0) {
					return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
				}
				if (current != null) {
					// A reused slot whose cursor could not be opened earlier retries the open
					// here.
					if (current.cursor == null) {
						CanonicalStagedInput.ValueCursor cursor = tryOpen(current.partition);
						if (cursor == null) {
							cursorAdmissionTransition = true;
							controller.setPhase(PartitionConcurrencyController.Phase.TRANSITIONING);
							if (pendingChunks > 0) {
								return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
							}
							throw new IOException("Dependency cursor could not be admitted with no leaf "
									+ "work available to drain");
						}
						current.cursor = cursor;
						current.awaitingCursor = false;
						nextPartition++;
						if (cursorAdmissionTransition) {
							controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
							cursorAdmissionTransition = false;
						}
					}
					// Peeked first so the chunk can be sized to fit the next record.
					long firstRecordBytes = current.cursor.peekNextRecordRetainedBytes();
					// The exhausted slot stays until its pending chunks are consumed, and the next
					// pass chooses a new current slot.
					if (firstRecordBytes < 0L) {
						current.cursor.closeInput();
						current.inputExhausted = true;
						current = null;
						continue;
					}
					ChunkReservation reservation = reservationFor(current, firstRecordBytes);
					// A floor chunk must wait until this is the only live slot.
					if (reservation.exclusiveMemoryFloor()) {
						floorPending = true;
						floorSlot = current;
						if (slots.size() > 1) {
							return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
						}
					}
					// Blocked while another slot is still live or the floor belongs to a different
					// slot.
					if (floorPending && (slots.size() != 1 || current != floorSlot)) {
						if (pendingChunks > 0) {
							return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
						}
						throw new IOException("Dependency cursor floor is blocked by another live "
								+ "partition slot");
					}
					// current is kept, so the next poll continues with the same partition.
					return requestChunk(current, reservation);
				}
				int target = Math.max(1, controller.targetConcurrency());
				// No new slot is opened while a floor is waiting, once every partition has been
				// opened, or at the target count.
				if (floorPending || nextPartition >= partitionCount || slots.size() >= target) {
					break;
				}
				PartitionSlot slot = new PartitionSlot(nextPartition);
				slot.cursor = tryOpen(slot.partition);
				if (slot.cursor == null) {
					if (pendingChunks > 0) {
						return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
					}
					throw new IOException("Dependency cursor could not be admitted with no leaf "
							+ "work available to drain");
				}
				nextPartition++;
				slots.add(slot);
				current = slot;
				controller.setActualActivePartitions(slots.size());
				if (cursorAdmissionTransition) {
					controller.setPhase(PartitionConcurrencyController.Phase.PRODUCING);
					cursorAdmissionTransition = false;
				}
			}
			// Exhausted only when every partition has been opened and every slot retired.
			if (slots.isEmpty() && nextPartition >= partitionCount) {
				controller.setActualActivePartitions(0);
				controller.setPhase(PartitionConcurrencyController.Phase.DRAINING);
				return BulkTaskScheduler.AdaptiveWorkPoll.exhausted();
			}
			if (pendingChunks > 0) {
				return BulkTaskScheduler.AdaptiveWorkPoll.waitForWork();
			}
			throw new IOException("Dependency source has neither readable input nor pending leaf work");
		}

		/**
		 * Retires exhausted slots with no pending chunks, but keeps them for reuse when nothing is
		 * current, no floor is active, partitions remain and the slot count is within target.
		 * Then, if there is no current slot, the first such idle slot is switched to
		 * nextPartition. If its cursor cannot be opened yet, the slot becomes current in the
		 * awaiting state and poll retries the open. Returns true when anything changed.
		 */
		private boolean refreshSlots() throws IOException {
			boolean changed = false;
			for (int index = 0; index < slots.size();) {
				PartitionSlot slot = slots.get(index);
				if (slot.inputExhausted && slot.pendingChunks == 0) {
					boolean canReuse = current == null && !floorPending && !floorInFlight
						&& nextPartition < partitionCount && slots.size() <= controller.targetConcurrency();
					if (canReuse) {
						index++;
						continue;
					}
					retire(slot);
					slots.remove(index);
					controller.setActualActivePartitions(slots.size());
					changed = true;
				} else {
					index++;
				}
			}
			if (current != null || floorPending || floorInFlight) {
				return changed;
			}
			for (PartitionSlot slot : slots) {
				if (slot.inputExhausted && slot.pendingChunks == 0 && nextPartition < partitionCount
						&& slots.size() <= controller.targetConcurrency()) {
					retireForReuse(slot);
					CanonicalStagedInput.ValueCursor cursor = tryOpen(slot.partition);
					if (cursor == null) {
						slot.awaitingCursor = true;
						current = slot;
						cursorAdmissionTransition = true;
						controller.setPhase(PartitionConcurrencyController.Phase.TRANSITIONING);
					} else {
						slot.cursor = cursor;
						nextPartition++;
						current = slot;
					}
					return true;
				}
			}
			return changed;
		}

		/**
		 * Resets the slot for nextPartition; nextPartition itself advances only after a cursor
		 * opens.
		 */
		private void retireForReuse(PartitionSlot slot) throws IOException {
			validateRetiredPartition(slot);
			if (slot.cursor != null) {
				slot.cursor.close();
				slot.cursor = null;
			}
			completedPartitions++;
			slot.partition = nextPartition;
			slot.nextChunkOrdinal = 0L;
			slot.completedChunks = 0L;
			slot.pendingChunks = 0;
			slot.inputExhausted = false;
			slot.awaitingCursor = false;
		}

		/**
		 * Closes the slot's cursor; the caller removes the slot from the list.
		 */
		private void retire(PartitionSlot slot) throws IOException {
			validateRetiredPartition(slot);
			if (slot.cursor != null) {
				slot.cursor.close();
				slot.cursor = null;
			}
			completedPartitions++;
		}

		/**
		 * A partition is finished only when every submitted chunk has been consumed: none are
		 * pending and the completed count equals the next ordinal.
		 */
		private static void validateRetiredPartition(PartitionSlot slot) throws IOException {
			if (slot.pendingChunks != 0 || slot.completedChunks != slot.nextChunkOrdinal) {
				throw new IOException("Dependency partition retired before all chunk completions were consumed");
			}
		}

		/**
		 * Picks the chunk size from the memory left after the cursor lease and the fixed leaf
		 * costs, capped by AdaptiveChunkSizing. While the total is over budget, the target shrinks
		 * by a quarter but never below the first record, for example 65536 to 49152 to 36864. If
		 * it is still over, the chunk holds just that one record, and if even that is over budget
		 * the reservation is marked as needing the exclusive floor.
		 */
		private ChunkReservation reservationFor(PartitionSlot slot, long firstRecordBytes) throws IOException {
			BulkTaskScheduler.ResourceLease baseLease = slot.cursor.resourceLease();
			if (baseLease == null) {
				throw new IOException("Non-empty dependency cursor has no scheduler resource lease");
			}
			// Fixed leaf cost with zero chunk bytes, minus the cursor's share, which is already in
			// its lease.
			long fixedMemory = leafMemoryEnvelope(baseLease.memoryBytes(), 0L, 0L, ADAPTIVE_MAX_RECORDS,
					partitionCount, CHUNK_RUN_BUFFER_BYTES) - baseLease.memoryBytes();
			// This can be negative on a tight budget; the target is then clamped to one byte
			// below.
			long availableChunkBytes = memoryBudgetBytes - baseLease.memoryBytes() - fixedMemory;
			long chunkTargetBytes = AdaptiveChunkSizing.chunkTargetBytes(memoryBudgetBytes,
					scheduler.maximumOutstandingTaskCount(), ADAPTIVE_CHUNK_TARGET_BYTES);
			long targetBytes = Math.max(1L, Math.min(chunkTargetBytes, availableChunkBytes));
			int maxRecords = recordLimit(targetBytes, firstRecordBytes);
			long totalMemoryBytes = leafMemoryEnvelope(baseLease.memoryBytes(), targetBytes,
					firstRecordBytes, maxRecords, partitionCount, CHUNK_RUN_BUFFER_BYTES);
			while (totalMemoryBytes > memoryBudgetBytes && targetBytes > firstRecordBytes) {
				targetBytes = Math.max(firstRecordBytes, targetBytes * 3 / 4);
				maxRecords = recordLimit(targetBytes, firstRecordBytes);
				totalMemoryBytes = leafMemoryEnvelope(baseLease.memoryBytes(), targetBytes, firstRecordBytes,
						maxRecords, partitionCount, CHUNK_RUN_BUFFER_BYTES);
			}
			if (totalMemoryBytes > memoryBudgetBytes) {
				targetBytes = firstRecordBytes;
				maxRecords = 1;
				totalMemoryBytes = leafMemoryEnvelope(baseLease.memoryBytes(), targetBytes, firstRecordBytes, 1,
						partitionCount, CHUNK_RUN_BUFFER_BYTES);
			}
			// One more descriptor than the cursor holds, for the chunk-run file.
			int fileDescriptors = Math.addExact(baseLease.fileDescriptors(), 1);
			if (fileDescriptors > maxOpenFiles) {
				throw new IOException("Dependency chunk requires " + fileDescriptors
						+ " file descriptors, above the configured limit " + maxOpenFiles);
			}
			return new ChunkReservation(targetBytes, maxRecords, totalMemoryBytes, fileDescriptors,
					totalMemoryBytes > memoryBudgetBytes);
		}

		/**
		 * A first record at least as large as the target forms a chunk by itself.
		 */
		private static int recordLimit(long targetBytes, long firstRecordBytes) {
			if (firstRecordBytes >= targetBytes) {
				return 1;
			}
			return AdaptiveChunkSizing.recordLimit(targetBytes, 64L);
		}

		/**
		 * Builds a request for one chunk. The cursor is read in prepare, and the slot's ordinal
		 * and pending counters move only once prepare has built the work, so a request that is
		 * never prepared changes no slot state.
		 */
		private BulkTaskScheduler.AdaptiveWorkPoll<ChunkResult> requestChunk(PartitionSlot slot,
				ChunkReservation reservation) {
			BulkTaskScheduler.ResourceLease baseLease = slot.cursor.resourceLease();
			long workId = nextWorkId;
			nextWorkId = Math.addExact(workId, 1L);
			BulkTaskScheduler.AdaptivePreparation<ChunkResult> preparation =
					new BulkTaskScheduler.AdaptivePreparation<>() {
				// Holds the chunk that was read until the task runs; cleanup or failure clears it.
				private final AtomicReference<CanonicalStagedInput.ValueChunk> capturedChunk = new AtomicReference<>();
				// Set once the run is fully written and closed, so that cleanup keeps the file.
				private final AtomicBoolean outputComplete = new AtomicBoolean();
				// Guards the pending counters, so a failure after prepare undoes them exactly
				// once.
				private final AtomicBoolean countedPending = new AtomicBoolean();

				@Override
				public BulkTaskScheduler.AdaptivePreparedWork<ChunkResult> prepare(
						BulkTaskScheduler.ResourceLease ignored) throws IOException {
					checkCancelledCoordinator();
					PartitionConcurrencyController.ChunkStart chunkStart = controller.chunkStarted();
					CanonicalStagedInput.ValueChunk chunk = slot.cursor.nextChunk(reservation.targetBytes(),
							reservation.maxRecords());
					if (chunk == null) {
						throw new IOException("Dependency cursor reached EOF after a record-size peek");
					}
					capturedChunk.set(chunk);
					int partition = slot.partition;
					long chunkOrdinal = slot.nextChunkOrdinal;
					long nextChunkOrdinal = Math.addExact(chunkOrdinal, 1L);
					// The name is fixed at prepare time from the slot's current partition and
					// ordinal, before the slot can be reused.
					Path chunkRun = chunkRunPath(directory, partition, chunkOrdinal);
					// Runs on a worker: a fresh collector with small caches writes the chunk's
					// dependencies into a new run file. CREATE_NEW makes the open fail rather than
					// overwrite a leftover file.
					BulkTaskScheduler.AdaptiveOperation<ChunkResult> operation = taskLease -> {
						CanonicalStagedInput.ValueChunk taskChunk = capturedChunk.get();
						if (taskChunk == null) {
							throw new IOException("Dependency chunk was released before execution");
						}
						try (BulkTaskScheduler.OpenFileHandle chunkRunHandle = scheduler.trackOpenFileHandle();
								DataOutputStream runOutput = new DataOutputStream(new BufferedOutputStream(
										Files.newOutputStream(chunkRun, StandardOpenOption.CREATE_NEW,
										StandardOpenOption.WRITE), CHUNK_RUN_BUFFER_BYTES));
								ValueDependencyCollector worker = new ValueDependencyCollector(directory,
										partitionCount, 1, 0L, config, compression, cancellationSignal,
										scheduler, partition, chunkOrdinal, ADAPTIVE_CACHE_CAPACITY,
										ADAPTIVE_MAX_CACHEABLE_KEY_BYTES)) {
							worker.beginChunkRun(runOutput);
							for (CanonicalStagedInput.ValueRecord record : taskChunk.records()) {
								worker.checkCancelled();
								worker.expand(record.routeHash(), record.canonicalKey());
							}
							// The footer is written before the stream closes at the end of the try
							// block.
							worker.finishChunkRun();
						}
						// Set only after the run file has been closed.
						outputComplete.set(true);
						ChunkResult result = new ChunkResult(slot, partition, chunkOrdinal, chunkStart,
								taskChunk.retainedBytes(), reservation.exclusiveMemoryFloor());
						// The result carries an action that deletes the run file.
						return new BulkTaskScheduler.AdaptiveTaskResult<>(result, taskChunk.retainedBytes(),
								() -> deleteChunkRunUnchecked(chunkRun));
					};
					// Drops the chunk reference, and deletes the run file only if it was not
					// completely written.
					Runnable cleanup = () -> {
						capturedChunk.set(null);
						if (!outputComplete.get()) {
							deleteChunkRunUnchecked(chunkRun);
						}
					};
					BulkTaskScheduler.AdaptivePreparedWork<ChunkResult> prepared =
							new BulkTaskScheduler.AdaptivePreparedWork<>(workId, operation, cleanup);
					// Counters move only after the prepared work exists, so an exception above
					// leaves them untouched.
					slot.nextChunkOrdinal = nextChunkOrdinal;
					submittedChunkCounts[partition] = nextChunkOrdinal;
					slot.pendingChunks++;
					pendingChunks++;
					countedPending.set(true);
					// The floor moves from pending to in flight, which makes poll wait until it
					// completes.
					if (reservation.exclusiveMemoryFloor()) {
						floorPending = false;
						floorInFlight = true;
					}
					return prepared;
				}

				@Override
				public void cleanupAfterFailure(BulkTaskScheduler.ResourceLease ignored, Throwable failure) {
					capturedChunk.set(null);
					if (countedPending.compareAndSet(true, false)) {
						slot.pendingChunks--;
						pendingChunks--;
					}
					if (reservation.exclusiveMemoryFloor()) {
						floorPending = false;
						floorInFlight = false;
						floorSlot = null;
					}
				}
			};
			// Requests the reservation's memory and descriptors, tied to the cursor's base lease,
			// and passes along the live slot count.
			return BulkTaskScheduler.AdaptiveWorkPoll.request(new BulkTaskScheduler.AdaptiveWorkRequest(
					reservation.totalMemoryBytes(), reservation.fileDescriptors(),
					reservation.exclusiveMemoryFloor(), workId, slots.size(), preparation, baseLease));
		}

		private CanonicalStagedInput.ValueCursor tryOpen(int partition) throws IOException {
			return staged.tryOpenPartitionValueCursor(partition, scheduler);
		}

		/**
		 * Before counting a completion and clearing any floor, checks that it belongs to a live
		 * slot still serving that partition, that its run file exists, and that it does not exceed
		 * the submitted count. Ownership of the result is transferred only after all checks pass.
		 */
		private void consumeCompletion(BulkTaskScheduler.AdaptiveCompletion<ChunkResult> completion)
				throws IOException {
			ChunkResult result = completion.value();
			if (result == null || result.partition() < 0 || result.partition() >= partitionCount
					|| !slots.contains(result.slot()) || result.slot().partition != result.partition()
					|| result.slot().pendingChunks <= 0) {
				throw new IOException("Adaptive dependency worker returned invalid partition metadata");
			}
			if (!Files.isRegularFile(chunkRunPath(directory, result.partition(), result.chunkOrdinal()))) {
				throw new IOException("Adaptive dependency worker completed without its closed chunk run");
			}
			controller.recordCommittedWork(completion.committedWorkBytes(), result.chunkStart());
			if (completedChunksByPartition[result.partition()] >= submittedChunkCounts[result.partition()]) {
				throw new IOException("Adaptive dependency worker completed an unsubmitted chunk");
			}
			completedChunksByPartition[result.partition()]++;
			result.slot().pendingChunks--;
			result.slot().completedChunks++;
			pendingChunks--;
			if (result.exclusiveMemoryFloor()) {
				floorPending = false;
				floorInFlight = false;
				floorSlot = null;
			}
			completion.transferResultOwnership();
		}

		/**
		 * Cancellation check for the coordinator, which distinguishes interruption from an
		 * external cancel.
		 */
		private void checkCancelledCoordinator() throws IOException {
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedIOException("interrupted during adaptive dependency collection");
			}
			if (cancellationSignal.getAsBoolean()) {
				throw new CancellationException("LMDB bulk load was cancelled");
			}
		}

		private void ensureOpen() throws IOException {
			if (closed) {
				throw new IOException("Adaptive dependency source is closed");
			}
		}

		/**
		 * Requires every partition retired, nothing pending, and completions equal to submissions
		 * for each partition.
		 */
		private void validateCompletedChunks() throws IOException {
			if (pendingChunks != 0 || completedPartitions != partitionCount || !slots.isEmpty()) {
				throw new IOException("Adaptive dependency source exited before every partition chunk completed");
			}
			for (int partition = 0; partition < partitionCount; partition++) {
				if (completedChunksByPartition[partition] != submittedChunkCounts[partition]) {
					throw new IOException("Adaptive dependency source exited with a missing chunk completion");
				}
			}
		}

		/**
		 * Returns the live array, not a copy, and fan-out reads it directly.
		 */
		private long[] submittedChunkCounts() {
			return submittedChunkCounts;
		}

		/**
		 * Always fails, because this source never expects the scheduler to block on it.
		 */
		@Override
		public void awaitReady() throws IOException {
			throw new IOException("Adaptive dependency source waited without in-flight leaf work");
		}

		/**
		 * Calling it again does nothing. It closes every slot cursor even if some fail, reports
		 * zero active partitions, and then throws the first failure with the rest suppressed.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			for (PartitionSlot slot : slots) {
				if (slot.cursor == null) {
					continue;
				}
				try {
					slot.cursor.close();
				} catch (IOException closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else {
						failure.addSuppressed(closeFailure);
					}
				}
				slot.cursor = null;
			}
			slots.clear();
			current = null;
			controller.setActualActivePartitions(0);
			if (failure != null) {
				throw failure;
			}
		}
	}

	/**
	 * Per-slot state that is changed in place; a slot is reused for later partitions, with its
	 * counters reset.
	 */
	private static final class PartitionSlot {
		private int partition;
		private CanonicalStagedInput.ValueCursor cursor;
		private boolean inputExhausted;
		private boolean awaitingCursor;
		/**
		 * Also the number of chunks submitted for the slot's current partition.
		 */
		private long nextChunkOrdinal;
		private long completedChunks;
		private int pendingChunks;

		private PartitionSlot(int partition) {
			this.partition = partition;
		}
	}

	/**
	 * Lossy direct-mapped set of recent keys: each hash maps to one slot, and a newer key evicts
	 * the older one. Capacity must be a power of two for the mask.
	 */
	private static final class DirectCache {
		private final long[] hashes;
		private final byte[][] keys;
		private final int mask;
		private final int maxCacheableKeyBytes;

		private DirectCache(int capacity, int maxCacheableKeyBytes) {
			this.hashes = new long[capacity];
			this.keys = new byte[capacity][];
			this.mask = capacity - 1;
			this.maxCacheableKeyBytes = maxCacheableKeyBytes;
		}

		// Returns false only when the key is already cached; oversized keys are never cached.
		private boolean remember(long hash, byte[] key) {
			if (key.length > maxCacheableKeyBytes) {
				return true;
			}
			// The slot comes from the low bits of the hash. A hit needs an equal hash and equal
			// bytes, so a slot collision never reports a false hit.
			int slot = ((int) hash) & mask;
			byte[] cached = keys[slot];
			if (cached != null && hashes[slot] == hash && Arrays.equals(cached, key)) {
				return false;
			}
			hashes[slot] = hash;
			// The caller's array is kept by reference, not copied.
			keys[slot] = key;
			return true;
		}
	}
}
