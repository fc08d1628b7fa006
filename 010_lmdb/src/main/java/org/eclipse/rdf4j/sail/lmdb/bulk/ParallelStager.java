/*
 * Splits N-Triples or N-Quads inputs into blocks that end on line breaks, stages each block on a
 * per-thread shard in parallel, and writes the results to per-partition files in block order. A
 * single block source reads the inputs one after another, numbers each block and tracks line
 * numbers. Worker shards parse a block into compressed component and value frames per partition.
 * The committer holds results that arrive early until every earlier block is written. Once all
 * blocks are committed, the predicate counts from all shards are merged and written.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParseException;

/**
 * Reads N-Triples and N-Quads inputs in independently sequenced blocks. Each worker shard stages complete blocks,
 * while one committer appends component records in global block order. A block is never split between
 * independently parsed parts.
 */
final class ParallelStager {

	/** Reading several inputs at once needs at least this much memory. */
	static final long MINIMUM_MEMORY_BUDGET_BYTES = 64L * 1024L * 1024L;

	/** Smallest block. */
	static final int MIN_BLOCK_BYTES = 256 * 1024;

	/** Largest block. */
	static final int MAX_BLOCK_BYTES = 16 * 1024 * 1024;

	/** Longest physical line accepted. */
	private static final int MAX_LINE_BYTES = 128 * 1024 * 1024;

	/**
	 * Buffer size for each open partition output; the stage reservation counts 64 KiB for each of
	 * the two streams per partition.
	 */
	private static final int OUTPUT_BUFFER_BYTES = 64 * 1024;

	/**
	 * Bytes charged per front cache entry when sizing the memory reservation for all shards.
	 */
	private static final long FRONT_CACHE_ENTRY_BYTES = 536L;

	/**
	 * Fixed allowance added to each block task's working set on top of four times its buffer.
	 */
	private static final long TASK_FIXED_BYTES = 64L * 1024L;

	/**
	 * Block sequences are shifted left 32 bits into statement ordinals, so this cap keeps every
	 * ordinal a positive long.
	 */
	private static final long MAX_BLOCK_SEQUENCE = (1L << 31) - 1;

	private ParallelStager() {
	}

	/** Opens an input when the block source reaches it. */
	@FunctionalInterface
	interface InputOpener {

		InputStream open() throws IOException;
	}

	/** One input stream and the RDF format needed for its block workers. */
	record Input(InputOpener opener, RDFFormat format, String description, byte[] blankNodeScope) {

		Input {
			Objects.requireNonNull(opener, "opener");
			Objects.requireNonNull(format, "format");
			Objects.requireNonNull(description, "description");
		}
	}

	/** Whether the parallel staging path can run for this plan. */
	static boolean applicable(LmdbBulkLoader loader, List<RDFFormat> formats) {
		// Needs at least two workers, a 64 MiB budget and the fast parser, not RIO.
		if (loader.workers() < 2 || loader.memoryBudgetBytes() < MINIMUM_MEMORY_BUDGET_BYTES
				|| loader.parserMode() == LmdbBulkLoader.ParserMode.RIO) {
			return false;
		}
		// Each partition may hold a component file and a value file open at once, plus headroom;
		// with 16 partitions this needs at least 40 open files.
		if (loader.maxOpenFiles() < 2L * loader.partitionCount() + 8L) {
			return false;
		}
		for (RDFFormat format : formats) {
			if (!FastNTriplesParser.supports(format)) {
				return false;
			}
		}
		return true;
	}

	static CanonicalStagedInput stage(LmdbBulkLoader loader, BulkLoadWorkspace workspace, BulkTaskScheduler scheduler,
			List<Input> inputs) throws IOException {
		// A positive configured block size wins; otherwise the size comes from the memory budget.
		int blockBytes = loader.stagingBlockBytes() > 0
				? loader.stagingBlockBytes()
				: blockBytes(loader.memoryBudgetBytes(), scheduler);
		return stage(loader, workspace, scheduler, inputs, blockBytes);
	}

	/** Stages with an explicit block size instead of the memory-derived one. */
	static CanonicalStagedInput stage(LmdbBulkLoader loader, BulkLoadWorkspace workspace, BulkTaskScheduler scheduler,
			List<Input> inputs, int blockBytes) throws IOException {
		Path directory = workspace.directory();
		int partitions = loader.partitionCount();
		BulkCompression compression = workspace.compression();
		int shardCacheCapacity = CanonicalStatementStager.cacheCapacity(Math.max(1L,
				loader.memoryBudgetBytes() / scheduler.workerLimit()));
		// Math.multiplyExact and Math.addExact throw ArithmeticException on overflow instead of
		// reserving a wrapped size.
		long shardCacheBytes = Math.multiplyExact(shardCacheCapacity, FRONT_CACHE_ENTRY_BYTES);
		// Reserves the output buffers for two streams per partition, every block that may be
		// outstanding plus one more, and one front cache per worker.
		long reserveMemoryBytes = Math.addExact(
				Math.addExact(Math.multiplyExact(2L * partitions, 64L * 1024L),
						Math.multiplyExact(scheduler.maximumOutstandingTaskCount() + 1L, blockBytes)),
				Math.multiplyExact(scheduler.workerLimit(), shardCacheBytes));
		ConcurrentLinkedQueue<Shard> registeredShards = new ConcurrentLinkedQueue<>();
		// Each worker thread builds its own Shard on first use, so shards need no locking; the
		// queue keeps them reachable for the predicate count merge.
		ThreadLocal<Shard> threadShard = ThreadLocal.withInitial(() -> {
			Shard shard = new Shard(partitions, shardCacheCapacity, loader.cancellationSignal());
			registeredShards.add(shard);
			return shard;
		});
		try (Committer committer = new Committer(directory, partitions, compression, scheduler, reserveMemoryBytes,
				workspace);
				BlockSource source = new BlockSource(inputs, blockBytes, loader, scheduler, threadShard, compression)) {
			try {
				// Each finished block result goes to the committer, which writes it once all
				// earlier sequences are in.
				scheduler.runAdaptive(source, outcome -> committer.complete(outcome.value()));
			} catch (IOException e) {
				throw unwrapParseFailure(e);
			}
			// finish closes the outputs, so the file sizes read in stagedInput include all
			// buffered bytes.
			committer.finish();
			Map<CanonicalStatementStager.ByteKey, long[]> mergedPredicateCounts = new HashMap<>();
			for (Shard shard : registeredShards) {
				CanonicalStatementStager.mergePredicateCounts(mergedPredicateCounts, shard.predicateCounts);
			}
			CanonicalStatementStager.writePredicateCounts(directory.resolve("predicate-counts.bin"),
					compression.codecFor(BulkArtifact.PREDICATE_COUNTS), mergedPredicateCounts);
			return committer.stagedInput();
		}
	}

	/** Derives the block size from the memory budget and the scheduler's outstanding task limit. */
	static int blockBytes(long memoryBudgetBytes, BulkTaskScheduler scheduler) {
		// For example, a 1 GiB budget with 16 outstanding tasks gives 1073741824 / 128 = 8 MiB;
		// the result is then clamped to between 256 KiB and 16 MiB.
		long bytes = memoryBudgetBytes
				/ (8L * Math.max(1, scheduler.maximumOutstandingTaskCount()));
		return (int) Math.max(MIN_BLOCK_BYTES, Math.min(MAX_BLOCK_BYTES, bytes));
	}

	/**
	 * bytes may be larger than length; only the first length bytes hold data, and firstLine is the
	 * one-based line number of the first byte within its input.
	 */
	private record Block(long sequence, Input input, byte[] bytes, int length, long firstLine) {
	}

	/**
	 * Frames and record counts are indexed by partition, with a null frame where the block
	 * produced nothing for that partition.
	 */
	private record BlockResult(long sequence, long statements, long inputBytes, byte[][] componentFrames,
			long[] componentRecords, byte[][] valueFrames) {
	}

	/** Serializes file polling and block assembly while parallel workers stage completed blocks. */
	private static final class BlockSource implements BulkTaskScheduler.AdaptiveWorkSource<BlockResult>, AutoCloseable {

		private final List<Input> inputs;

		private final int blockBytes;

		private final LmdbBulkLoader loader;

		private final BulkTaskScheduler scheduler;

		private final ThreadLocal<Shard> threadShard;

		private final BulkCodec componentCodec;

		private final BulkCodec valueCodec;

		/**
		 * Index of the next input to open; it advances only after the current input reaches end of
		 * stream.
		 */
		private int inputIndex;

		private InputStream current;

		private Input currentInput;

		/**
		 * Bytes after the last line break of the previous block, placed at the front of the next
		 * block from the same input.
		 */
		private byte[] carry = new byte[0];

		private long nextLine;

		private long nextSequence;

		private BlockSource(List<Input> inputs, int blockBytes, LmdbBulkLoader loader,
				BulkTaskScheduler scheduler, ThreadLocal<Shard> threadShard, BulkCompression compression) {
			this.inputs = List.copyOf(inputs);
			this.blockBytes = blockBytes;
			this.loader = loader;
			this.scheduler = scheduler;
			this.threadShard = threadShard;
			this.componentCodec = compression.codecFor(BulkArtifact.STAGED_STATEMENTS);
			this.valueCodec = compression.codecFor(BulkArtifact.STAGED_VALUES);
		}

		@Override
		public BulkTaskScheduler.AdaptiveWorkPoll<BlockResult> poll() throws IOException {
			// Cancellation is checked before each block is read, so a cancelled load stops handing
			// out new work.
			checkCancelled(loader.cancellationSignal());
			Block block = readBlock();
			if (block == null) {
				return BulkTaskScheduler.AdaptiveWorkPoll.exhausted();
			}
			// Four times the block buffer plus a fixed per-task allowance.
			long workingSet = Math.addExact(Math.multiplyExact(4L, (long) block.bytes().length),
					TASK_FIXED_BYTES);
			// A block larger than the plan is still requested, with the flag set so the scheduler
			// can tell.
			boolean exceedsPlan = workingSet > loader.memoryBudgetBytes();
			return BulkTaskScheduler.AdaptiveWorkPoll.request(new BulkTaskScheduler.AdaptiveWorkRequest(
					workingSet, 0, exceedsPlan, 0L, 1,
					new BulkTaskScheduler.AdaptivePreparation<BlockResult>() {
						@Override
						public BulkTaskScheduler.AdaptivePreparedWork<BlockResult> prepare(
								BulkTaskScheduler.ResourceLease lease) {
							// The prepared work is keyed by block sequence, and the task runs on
							// the shard of whichever thread executes it.
							return new BulkTaskScheduler.AdaptivePreparedWork<>(block.sequence(), taskLease -> {
								BlockResult result = threadShard.get().stage(block, componentCodec, valueCodec);
								return new BulkTaskScheduler.AdaptiveTaskResult<>(result, block.length());
							}, () -> {
							});
						}

						@Override
						public void cleanupAfterFailure(BulkTaskScheduler.ResourceLease lease, Throwable failure) {
						}
					}));
		}

		/**
		 * Returns the next block or null once every input is used up; reads are sequential and
		 * keep per-input state in the fields.
		 */
		private Block readBlock() throws IOException {
			while (true) {
				if (current == null) {
					if (inputIndex >= inputs.size()) {
						return null;
					}
					currentInput = inputs.get(inputIndex);
					// Opening happens only when the previous input is finished, and the line
					// counter restarts at 1 for each input.
					current = FastNTriplesParser.decompressingInput(currentInput.opener().open());
					carry = new byte[0];
					nextLine = 1L;
				}
				// At least one byte more than the carry, so each pass reads new data even when the
				// carry fills a whole block.
				byte[] buffer = new byte[Math.max(blockBytes, carry.length + 1)];
				System.arraycopy(carry, 0, buffer, 0, carry.length);
				int filled = carry.length;
				carry = new byte[0];
				boolean inputEnded = false;
				while (true) {
					// Fills the buffer completely unless the stream ends, so blocks are as large
					// as the buffer allows.
					while (filled < buffer.length) {
						int count = current.read(buffer, filled, buffer.length - filled);
						if (count < 0) {
							inputEnded = true;
							break;
						}
						filled += count;
					}
					if (inputEnded) {
						break;
					}
					// A full buffer is cut after its last line break, and the partial line behind
					// it is carried into the next block.
					int boundary = lastLineBreak(buffer, filled);
					if (boundary >= 0) {
						carry = Arrays.copyOfRange(buffer, boundary + 1, filled);
						filled = boundary + 1;
						break;
					}
					// With no line break in the whole buffer, it doubles up to the line limit plus
					// one block; for example, 256 KiB grows to 512 KiB, 1 MiB and so on, and an
					// error is thrown once it reaches the cap.
					if (buffer.length >= MAX_LINE_BYTES + blockBytes) {
						throw new IOException("Line too long in " + currentInput.description() + " at line "
								+ nextLine);
					}
					buffer = Arrays.copyOf(buffer, (int) Math.min(buffer.length * 2L,
							(long) MAX_LINE_BYTES + blockBytes));
				}
				// At end of stream the whole buffer, including a last line with no break, becomes
				// the final block of this input.
				if (inputEnded) {
					closeCurrent();
					inputIndex++;
				}
				// An input that ends with no bytes left yields no block, and the loop moves on to
				// the next input.
				if (filled == 0) {
					continue; // nothing left in this input
				}
				if (nextSequence > MAX_BLOCK_SEQUENCE) {
					throw new IOException("Input has more blocks than parallel staging can number");
				}
				Block block = new Block(nextSequence++, currentInput, buffer, filled, nextLine);
				// The counter advances past this block's lines, so the next block reports its
				// correct starting line.
				nextLine += FastNTriplesParser.countLines(buffer, 0, filled);
				return block;
			}
		}

		private static int lastLineBreak(byte[] bytes, int length) {
			for (int i = length - 1; i >= 0; i--) {
				byte value = bytes[i];
				// A trailing CR may be the first half of a CRLF split across a block boundary.
				if (value == '\n' || value == '\r' && i < length - 1) {
					return i;
				}
			}
			return -1;
		}

		private void closeCurrent() throws IOException {
			InputStream stream = current;
			current = null;
			if (stream != null) {
				stream.close();
			}
		}

		@Override
		public void awaitReady() throws IOException {
			// poll only ever returns a request or exhausted and never asks the scheduler to wait,
			// so a call here is reported as a failure.
			throw new IOException("parallel staging never waits without in-flight blocks");
		}

		@Override
		public void close() throws IOException {
			closeCurrent();
		}
	}

	/** Independent worker-exclusive staging state, one per worker thread. */
	private static final class Shard {

		private final int partitionCount;

		private final BooleanSupplier cancellationSignal;

		/** Sized by the memory budget divided by the scheduler's worker limit. */
		private final CanonicalStatementStager.FrontCache frontCache;

		private final Map<CanonicalStatementStager.ByteKey, long[]> predicateCounts = new HashMap<>();

		private final Map<RDFFormat, FastNTriplesParser> parsers = new HashMap<>();

		private final RecordBuffer[] components;

		private final RecordBuffer[] values;

		/**
		 * Per-partition component record counts for the current block; the array is reused, so
		 * stage returns a copy.
		 */
		private final long[] componentRecords;

		private Shard(int partitionCount, int frontCacheCapacity, BooleanSupplier cancellationSignal) {
			this.partitionCount = partitionCount;
			this.cancellationSignal = cancellationSignal;
			this.frontCache = new CanonicalStatementStager.FrontCache(frontCacheCapacity);
			this.components = new RecordBuffer[partitionCount];
			this.values = new RecordBuffer[partitionCount];
			this.componentRecords = new long[partitionCount];
			for (int i = 0; i < partitionCount; i++) {
				components[i] = new RecordBuffer();
				values[i] = new RecordBuffer();
			}
		}

		/**
		 * Buffers and counters are reset rather than reallocated, so each keeps the capacity of
		 * the largest block this thread has staged.
		 */
		private BlockResult stage(Block block, BulkCodec componentCodec, BulkCodec valueCodec) throws IOException {
			Arrays.fill(componentRecords, 0L);
			for (int i = 0; i < partitionCount; i++) {
				components[i].reset();
				values[i].reset();
			}
			// One parser per format is kept per shard and reused across blocks; its blank node
			// scope is set again for each block's input.
			FastNTriplesParser parser = parsers.computeIfAbsent(block.input().format(),
					format -> new FastNTriplesParser(format, cancellationSignal));
			parser.blankNodeScope(block.input().blankNodeScope());
			// The high 32 bits hold the block sequence and the low bits the statement's position
			// in the block; block 3, statement 5 gives (3 << 32) | 5 = 12884901893, so ordinals
			// sort by input order.
			long sequenceBase = block.sequence() << 32;
			long[] ordinal = { 0L };
			long statements = parser.parseBlock(block.bytes(), 0, block.length(), block.firstLine(),
					(s, p, o, c) -> stageStatement(sequenceBase | ordinal[0]++, s, p, o, c));

			byte[][] componentFrames = new byte[partitionCount][];
			byte[][] valueFrames = new byte[partitionCount][];
			for (int partition = 0; partition < partitionCount; partition++) {
				RecordBuffer records = components[partition];
				if (records.length > 0) {
					// Only partitions with records get a frame; empty ones stay null, and the
					// committer skips them.
					componentFrames[partition] = BulkLz4.frame(records.bytes, records.length, componentCodec);
				}
				RecordBuffer definitions = values[partition];
				if (definitions.length > 0) {
					valueFrames[partition] = BulkLz4.frame(definitions.bytes, definitions.length, valueCodec);
				}
			}
			return new BlockResult(block.sequence(), statements, block.length(), componentFrames,
					componentRecords.clone(), valueFrames);
		}

		private void stageStatement(long ordinal, byte[] subject, byte[] predicate, byte[] object, byte[] context)
				throws IOException {
			CanonicalStatementStager.countPredicates(predicateCounts, subject, predicate, object, context);
			// Components 0 to 3 are subject, predicate, object and context, with namespace bits 1,
			// 2, 4 and 8; a null context, as in a triple, writes no fourth record.
			stageTerm(ordinal, 0, subject, 1);
			stageTerm(ordinal, 1, predicate, 2);
			stageTerm(ordinal, 2, object, 4);
			if (context != null) {
				stageTerm(ordinal, 3, context, 8);
			}
		}

		private void stageTerm(long ordinal, int component, byte[] key, int namespace) {
			long id = CanonicalTermCodec.routeHash64(key);
			// The mask maps the hash into 0 to partitionCount - 1 only when partitionCount is a
			// power of two; with 16 partitions, low bits 0x2B give partition 11.
			int partition = (int) id & (partitionCount - 1);
			RecordBuffer records = components[partition];
			// Component record layout: 8-byte ordinal, 1-byte component, 4-byte key length, then
			// the key, all big-endian.
			records.writeLong(ordinal);
			records.writeByte(component);
			records.writeInt(key.length);
			records.write(key);
			componentRecords[partition]++;
			// A value definition is written only when remember returns a nonzero namespace mask; a
			// zero result adds nothing to the value buffer.
			int namespaces = frontCache.remember(id, key, namespace);
			if (namespaces != 0) {
				RecordBuffer definitions = values[partition];
				definitions.writeLong(id);
				definitions.writeByte(namespaces);
				definitions.writeInt(key.length);
				definitions.write(key);
			}
		}
	}

	/**
	 * Growable byte buffer that writes values big-endian and is reused between blocks.
	 */
	private static final class RecordBuffer {

		private byte[] bytes = new byte[256];

		private int length;

		private void reset() {
			length = 0;
		}

		private void ensure(int additional) {
			int required = Math.addExact(length, additional);
			if (required > bytes.length) {
				// Grows to at least double the size, so many small writes take amortized constant
				// time; Math.addExact throws rather than wrapping past the int range.
				bytes = Arrays.copyOf(bytes, Math.max(required, bytes.length * 2));
			}
		}

		private void writeLong(long value) {
			ensure(8);
			for (int bits = 56; bits >= 0; bits -= 8) {
				bytes[length++] = (byte) (value >>> bits);
			}
		}

		private void writeInt(int value) {
			ensure(4);
			for (int bits = 24; bits >= 0; bits -= 8) {
				bytes[length++] = (byte) (value >>> bits);
			}
		}

		private void writeByte(int value) {
			ensure(1);
			bytes[length++] = (byte) value;
		}

		private void write(byte[] value) {
			ensure(value.length);
			System.arraycopy(value, 0, bytes, length, value.length);
			length += value.length;
		}
	}

	/** Appends published block results in block order. */
	private static final class Committer implements AutoCloseable {

		private final Path directory;

		private final Path componentDirectory;

		private final Path valueDirectory;

		private final int partitionCount;

		private final BulkCompression compression;

		private final BulkTaskScheduler scheduler;

		private final BulkTaskScheduler.ResourceLease lease;

		private final BulkLoadWorkspace workspace;

		private final OutputStream[] componentOutputs;

		private final OutputStream[] valueOutputs;

		private final long[] componentRecords;

		private final TreeMap<Long, BlockResult> pending = new TreeMap<>();

		private long nextSequence;

		private long statements;

		private boolean closed;

		/**
		 * Creates both bucket directories up front and holds a scheduler lease for the whole
		 * staging run; close releases it.
		 */
		private Committer(Path directory, int partitionCount, BulkCompression compression,
				BulkTaskScheduler scheduler, long reserveMemoryBytes, BulkLoadWorkspace workspace)
				throws IOException {
			this.directory = directory;
			this.componentDirectory = directory.resolve("staged-components");
			this.valueDirectory = directory.resolve("value-buckets");
			this.partitionCount = partitionCount;
			this.compression = compression;
			this.scheduler = scheduler;
			this.workspace = workspace;
			this.componentOutputs = new OutputStream[partitionCount];
			this.valueOutputs = new OutputStream[partitionCount];
			this.componentRecords = new long[partitionCount];
			Files.createDirectories(componentDirectory);
			Files.createDirectories(valueDirectory);
			// The output buffers, the held blocks and each worker's front cache.
			this.lease = scheduler.reserveBlocking(reserveMemoryBytes, 2 * partitionCount);
		}

		/**
		 * Results may arrive in any order; for example, if 2, 0 and 1 arrive in that order, 2
		 * waits, 0 commits, and then 1 and 2 commit in turn.
		 */
		private void complete(BlockResult result) throws IOException {
			pending.put(result.sequence(), result);
			BlockResult ready;
			while ((ready = pending.remove(nextSequence)) != null) {
				commit(ready);
				nextSequence++;
			}
		}

		private void commit(BlockResult result) throws IOException {
			for (int partition = 0; partition < partitionCount; partition++) {
				byte[] componentFrame = result.componentFrames()[partition];
				if (componentFrame != null) {
					output(componentOutputs, partition,
							StagedComponentBuckets.path(componentDirectory, partition)).write(componentFrame);
					// Counts are added only when a frame exists; a null frame comes from a
					// partition with zero records, so nothing is lost.
					componentRecords[partition] = Math.addExact(componentRecords[partition],
							result.componentRecords()[partition]);
				}
				byte[] valueFrame = result.valueFrames()[partition];
				if (valueFrame != null) {
					output(valueOutputs, partition, CanonicalStatementStager.valueBucketPath(valueDirectory,
							partition)).write(valueFrame);
				}
			}
			statements = Math.addExact(statements, result.statements());
			// Progress is reported in block order, once per committed block.
			workspace.progress(result.statements(), result.inputBytes());
		}

		/**
		 * Outputs open lazily on first use, so partitions that never receive data get no file and
		 * no open-file handle.
		 */
		private OutputStream output(OutputStream[] outputs, int partition, Path path) throws IOException {
			OutputStream output = outputs[partition];
			if (output == null) {
				output = openTracked(path);
				outputs[partition] = output;
			}
			return output;
		}

		private OutputStream openTracked(Path path) throws IOException {
			// The handle is tracked against the lease before opening and released again if opening
			// fails, so a failed open does not leave a handle counted.
			BulkTaskScheduler.OpenFileHandle openHandle = scheduler.trackOpenFileHandle(lease);
			OutputStream raw;
			try {
				// APPEND with CREATE extends a file that already exists instead of truncating it.
				raw = Files.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.APPEND);
			} catch (IOException | RuntimeException | Error e) {
				openHandle.close();
				throw e;
			}
			return new BufferedOutputStream(new FilterOutputStream(raw) {
				private boolean released;

				@Override
				public void write(byte[] bytes, int offset, int length) throws IOException {
					// FilterOutputStream would otherwise write the array one byte at a time; this
					// passes the whole range straight through.
					out.write(bytes, offset, length);
				}

				@Override
				public void close() throws IOException {
					// Repeated close calls do nothing, and the file handle is released even when
					// closing the stream throws.
					if (!released) {
						released = true;
						try {
							super.close();
						} finally {
							openHandle.close();
						}
					}
				}
			}, OUTPUT_BUFFER_BYTES);
		}

		private void finish() throws IOException {
			// Leftover pending results mean a sequence was never delivered, so later blocks could
			// not be written in order.
			if (!pending.isEmpty()) {
				throw new IOException(
						"Parallel staging finished with " + pending.size() + " uncommitted blocks");
			}
			closeOutputs();
		}

		private CanonicalStagedInput stagedInput() throws IOException {
			long[] componentBytes = new long[partitionCount];
			for (int partition = 0; partition < partitionCount; partition++) {
				Path path = StagedComponentBuckets.path(componentDirectory, partition);
				// A partition with no file has zero bytes.
				componentBytes[partition] = Files.exists(path) ? Files.size(path) : 0L;
			}
			return new CanonicalStagedInput(directory, partitionCount, statements, 0L, compression,
					componentRecords, componentBytes);
		}

		private void closeOutputs() throws IOException {
			IOException failure = null;
			// Every output is attempted; the first failure is thrown with later ones attached as
			// suppressed, and slots are nulled so close after finish does not close them twice.
			for (OutputStream[] outputs : List.of(componentOutputs, valueOutputs)) {
				for (int partition = 0; partition < outputs.length; partition++) {
					if (outputs[partition] != null) {
						try {
							outputs[partition].close();
						} catch (IOException e) {
							if (failure == null) {
								failure = e;
							} else {
								failure.addSuppressed(e);
							}
						}
						outputs[partition] = null;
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
			// The lease is released even if closing an output fails.
			try {
				closeOutputs();
			} finally {
				lease.close();
			}
		}
	}

	private static IOException unwrapParseFailure(IOException e) {
		// Walks the cause chain; an RDFParseException found there is thrown directly with the
		// scheduler's wrapper kept as suppressed, otherwise the original is returned for the
		// caller to throw.
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof RDFParseException parseException) {
				parseException.addSuppressed(e);
				throw parseException;
			}
		}
		return e;
	}

	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		// Thread.isInterrupted leaves the interrupt flag set, so callers further up still see the
		// interruption.
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}
}
