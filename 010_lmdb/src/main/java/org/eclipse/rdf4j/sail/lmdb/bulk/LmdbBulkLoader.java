/*
 * Configures and starts bulk loads of RDF into a new LMDB store generation. A Builder collects and
 * checks settings, and build() runs the configured triple and triple-term index specifications
 * through their parsers before creating the loader. The loader's fields are all final; load and
 * resume pass the loader itself to LmdbBulkLoaderEngine, which reads the settings back through
 * package-private accessors. Several settings are resolved when they are read: queue batches from
 * the worker count, capacity policies to default headroom, and compression from the parser mode
 * and input formats.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreFormat;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Bulk-loads RDF into a new LMDB store generation.
 */
@Experimental
public final class LmdbBulkLoader {
	/**
	 * One mebibyte, 1,048,576 bytes, the unit for the byte defaults; for example,
	 * DEFAULT_WRITE_TRANSACTION_BYTES is 64 × 1,048,576 = 67,108,864 bytes.
	 */
	static final long MIB = 1024L * 1024L;
	static final int DEFAULT_PARTITION_COUNT = 256;
	static final int DEFAULT_MAX_OPEN_FILES = 1024;
	static final int DEFAULT_WRITE_TRANSACTION_RECORDS = 100_000;
	static final long DEFAULT_WRITE_TRANSACTION_BYTES = 64L * MIB;
	/**
	 * compressionFor returns this when no compression was set explicitly and every input format
	 * can be handled by FastNTriplesParser outside RIO mode.
	 */
	static final BulkCompression FAST_PARSER_STAGING_DEFAULT = BulkCompression.parse("staged=none");

	private final Path target;
	private final LmdbStoreConfig config;
	private final LmdbStoreFormat format;
	private final ParserMode parserMode;
	private final long memoryBudgetBytes;
	private final int partitionCount;
	private final int maxOpenFiles;
	private final int workers;
	private final int queueBatches;
	private final ProgressListener progressListener;
	private final Path temporaryDirectory;
	private final BooleanSupplier cancellationSignal;
	private final int writeTransactionRecords;
	private final long writeTransactionBytes;
	/**
	 * Null means no explicit compression; compression() and compressionFor substitute a default,
	 * so callers never see the null.
	 */
	private final BulkCompression compression;
	private final LmdbBulkLoadGeneration.PromotionHook publicationHook;
	/**
	 * Zero is the builder default; it is passed unchanged to every PartitionConcurrencyController
	 * made by newPartitionConcurrencyController.
	 */
	private final int benchmarkPartitionConcurrency;
	/**
	 * Stays null unless benchmarkPartitionConcurrency was called on the builder, because that is
	 * the only setter for it.
	 */
	private final IntConsumer benchmarkActivePartitionObserver;
	/**
	 * Zero means unset, since the builder setter accepts only positive sizes.
	 */
	private final int stagingBlockBytes;
	private final PreparedGenerationWriter preparedGenerationWriter;
	/**
	 * Null when not requested; the public getters replace null with default headroom, while the
	 * requested* accessors keep the null so the engine can tell an explicit policy from a default.
	 */
	private final BulkCapacityPolicy valueCapacity;
	private final BulkCapacityPolicy tripleCapacity;

	private LmdbBulkLoader(Builder builder) {
		target = builder.target;
		config = builder.config;
		// The store format is derived from the config for a new store, not chosen on the builder.
		format = LmdbStoreFormat.forNewStore(config);
		parserMode = builder.parserMode;
		memoryBudgetBytes = builder.memoryBudgetBytes;
		partitionCount = builder.partitionCount;
		maxOpenFiles = builder.maxOpenFiles;
		workers = builder.workers;
		// Zero marks an unset value because the builder rejects non-positive counts, so the
		// default is two batches per worker; for example, 7 workers give 14. multiplyExact throws
		// ArithmeticException instead of wrapping on overflow.
		queueBatches = builder.queueBatches == 0 ? Math.multiplyExact(workers, 2) : builder.queueBatches;
		progressListener = builder.progressListener;
		temporaryDirectory = builder.temporaryDirectory;
		cancellationSignal = builder.cancellationSignal;
		writeTransactionRecords = builder.writeTransactionRecords;
		writeTransactionBytes = builder.writeTransactionBytes;
		compression = builder.compression;
		publicationHook = builder.publicationHook;
		benchmarkPartitionConcurrency = builder.benchmarkPartitionConcurrency;
		benchmarkActivePartitionObserver = builder.benchmarkActivePartitionObserver;
		stagingBlockBytes = builder.stagingBlockBytes;
		preparedGenerationWriter = builder.preparedGenerationWriter;
		valueCapacity = builder.valueCapacity;
		tripleCapacity = builder.tripleCapacity;
	}

	public BulkCapacityPolicy valueCapacity() {
		// Never returns null.
		return valueCapacity == null ? BulkCapacityPolicy.defaultHeadroom() : valueCapacity;
	}

	public BulkCapacityPolicy tripleCapacity() {
		return tripleCapacity == null ? BulkCapacityPolicy.defaultHeadroom() : tripleCapacity;
	}

	/**
	 * Returns null when no value policy was set, unlike valueCapacity().
	 */
	BulkCapacityPolicy requestedValueCapacity() {
		return valueCapacity;
	}

	BulkCapacityPolicy requestedTripleCapacity() {
		return tripleCapacity;
	}

	PreparedGenerationWriter preparedGenerationWriter() {
		return preparedGenerationWriter;
	}

	/**
	 * Starts a loader builder for {@code target} with {@code config}.
	 */
	public static Builder builder(Path target, LmdbStoreConfig config) {
		return new Builder(target, config);
	}

	/**
	 * Loads one RDF file into the target store.
	 */
	public Result load(Path input, RDFFormat format) throws IOException {
		Objects.requireNonNull(input, "input");
		// Try-with-resources closes the file stream whether the engine returns or throws; the
		// file's URI string serves as the base URI.
		try (InputStream stream = Files.newInputStream(input)) {
			return load(stream, input.toUri().toString(), format);
		}
	}

	/**
	 * Loads one RDF input stream into the target store.
	 */
	public Result load(InputStream input, String baseUri, RDFFormat format) throws IOException {
		Objects.requireNonNull(input, "input");
		Objects.requireNonNull(baseUri, "baseUri");
		Objects.requireNonNull(format, "format");
		return LmdbBulkLoaderEngine.load(this, input, baseUri, format);
	}

	/**
	 * Resumes a previously started load for the target configured by this loader.
	 */
	public Result resume() throws IOException {
		return LmdbBulkLoaderEngine.resume(this);
	}

	/**
	 * Loads multiple RDF files in a single run.
	 */
	public Result load(List<PathInput> inputs) throws IOException {
		// List.copyOf rejects null elements and takes a snapshot, so later changes to the caller's
		// list cannot affect the run.
		List<PathInput> copied = List.copyOf(Objects.requireNonNull(inputs, "inputs"));
		if (copied.isEmpty()) {
			throw new IllegalArgumentException("inputs must not be empty");
		}
		return LmdbBulkLoaderEngine.load(this, copied);
	}

	Path target() {
		return target;
	}

	LmdbStoreConfig config() {
		return config;
	}

	LmdbStoreFormat format() {
		return format;
	}

	ParserMode parserMode() {
		return parserMode;
	}

	long memoryBudgetBytes() {
		return memoryBudgetBytes;
	}

	int partitionCount() {
		return partitionCount;
	}

	int maxOpenFiles() {
		return maxOpenFiles;
	}

	int workers() {
		return workers;
	}

	int queueBatches() {
		return queueBatches;
	}

	/**
	 * Each call builds a fresh controller that reads time from System.nanoTime.
	 */
	PartitionConcurrencyController newPartitionConcurrencyController() {
		return new PartitionConcurrencyController(
				System::nanoTime,
				benchmarkPartitionConcurrency,
				benchmarkActivePartitionObserver);
	}

	ProgressListener progressListener() {
		return progressListener;
	}

	Path temporaryDirectory() {
		return temporaryDirectory;
	}

	BooleanSupplier cancellationSignal() {
		return cancellationSignal;
	}

	int writeTransactionRecords() {
		return writeTransactionRecords;
	}

	long writeTransactionBytes() {
		return writeTransactionBytes;
	}

	/**
	 * Returns the explicitly configured compression or {@link BulkCompression#FASTEST} when none was set.
	 */
	public BulkCompression compression() {
		return compression != null ? compression : BulkCompression.FASTEST;
	}

	/**
	 * Returns the compression that {@link #load(List)} will use for the source formats.
	 */
	public BulkCompression compressionFor(List<RDFFormat> formats) {
		Objects.requireNonNull(formats, "formats");
		// An explicit compression setting overrides any format-based choice.
		if (compression != null) {
			return compression;
		}
		// The isEmpty guard is needed because allMatch on an empty stream is true. An empty list
		// therefore yields FASTEST even in FAST mode, and RIO mode always yields FASTEST.
		boolean fastParserOnly = !formats.isEmpty()
				&& parserMode != ParserMode.RIO
				&& formats.stream().allMatch(FastNTriplesParser::supports);
		return fastParserOnly
				? FAST_PARSER_STAGING_DEFAULT
				: BulkCompression.FASTEST;
	}

	LmdbBulkLoadGeneration.PromotionHook publicationHook() {
		return publicationHook;
	}

	int stagingBlockBytes() {
		return stagingBlockBytes;
	}

	/**
	 * Writes additional files into a prepared generation directory.
	 */
	@FunctionalInterface
	public interface PreparedGenerationWriter {
		void write(Path directory, LmdbStoreConfig preparedConfig) throws IOException;
	}

	/**
	 * RDF parser implementation selection for newly parsed inputs.
	 */
	@Experimental
	public enum ParserMode {
		/** Use the fast parser where supported and RIO otherwise. */
		AUTO,
		/** Use the fast parser. */
		FAST,
		/** Use RDF4J RIO parsers. */
		RIO
	}

	/**
	 * Aggregated counters for one bulk-load run.
	 *
	 * @param parsedStatements statements read from RDF input
	 * @param storedStatements statements stored in the new generation
	 * @param persistedValues non-inline values persisted
	 * @param inlineValues values represented directly by inline value identifiers
	 * @param temporaryBytes bytes written to temporary files
	 * @param elapsedMillis elapsed wall-clock time in milliseconds
	 * @param mapGrowthCount number of LMDB map growth operations
	 */
	@Experimental
	public record Result(long parsedStatements, long storedStatements, long persistedValues, long inlineValues,
			long temporaryBytes, long elapsedMillis, long mapGrowthCount) {
	}

	/**
	 * One source file for a multi-file load, with its format and base URI.
	 */
	@Experimental
	public record PathInput(Path path, RDFFormat format, String baseUri) {
		public PathInput {
			// Resolving against the working directory and normalizing makes two spellings of the
			// same file equal as record components.
			path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
			format = Objects.requireNonNull(format, "format");
			baseUri = Objects.requireNonNull(baseUri, "baseUri");
		}
	}

	/**
	 * Builder for {@link LmdbBulkLoader}.
	 */
	@Experimental
	public static final class Builder {
		private final Path target;
		private final LmdbStoreConfig config;
		private ParserMode parserMode = ParserMode.AUTO;
		/**
		 * Computed each time a builder is created, from that moment's heap limit.
		 */
		private long memoryBudgetBytes = defaultMemoryBudgetBytes();
		private int partitionCount = DEFAULT_PARTITION_COUNT;
		private int maxOpenFiles = DEFAULT_MAX_OPEN_FILES;
		private int workers = defaultWorkerCount();
		/**
		 * Left at zero unless set; the loader constructor turns zero into twice the worker count.
		 */
		private int queueBatches;
		private ProgressListener progressListener = ProgressListener.NONE;
		private Path temporaryDirectory;
		private BooleanSupplier cancellationSignal = () -> false;
		private int writeTransactionRecords = DEFAULT_WRITE_TRANSACTION_RECORDS;
		private long writeTransactionBytes = DEFAULT_WRITE_TRANSACTION_BYTES;
		private BulkCompression compression;
		private LmdbBulkLoadGeneration.PromotionHook publicationHook = LmdbBulkLoadGeneration.PromotionHook.NONE;
		private int benchmarkPartitionConcurrency;
		private IntConsumer benchmarkActivePartitionObserver;
		private int stagingBlockBytes;
		/**
		 * Default writer adds nothing to the prepared generation directory.
		 */
		private PreparedGenerationWriter preparedGenerationWriter = (directory, preparedConfig) -> {
		};
		private BulkCapacityPolicy valueCapacity;
		private BulkCapacityPolicy tripleCapacity;

		private Builder(Path target, LmdbStoreConfig config) {
			// A relative target is resolved against the working directory when the builder is
			// created, not when the load runs.
			this.target = Objects.requireNonNull(target, "target").toAbsolutePath().normalize();
			this.config = Objects.requireNonNull(config, "config");
		}

		public Builder parserMode(ParserMode parserMode) {
			this.parserMode = Objects.requireNonNull(parserMode, "parserMode");
			return this;
		}

		public Builder valueCapacity(BulkCapacityPolicy policy) {
			this.valueCapacity = Objects.requireNonNull(policy, "policy");
			return this;
		}

		public Builder tripleCapacity(BulkCapacityPolicy policy) {
			this.tripleCapacity = Objects.requireNonNull(policy, "policy");
			return this;
		}

		public Builder preparedGenerationWriter(PreparedGenerationWriter writer) {
			this.preparedGenerationWriter = Objects.requireNonNull(writer, "writer");
			return this;
		}

		public Builder memoryBudgetBytes(long memoryBudgetBytes) {
			if (memoryBudgetBytes <= 0) {
				throw new IllegalArgumentException("memoryBudgetBytes must be positive");
			}
			this.memoryBudgetBytes = memoryBudgetBytes;
			return this;
		}

		public Builder partitionCount(int partitionCount) {
			// n & (n - 1) clears the lowest set bit, so it is zero only for powers of two; for
			// example, 256 & 255 = 0 is accepted, while 96 & 95 = 64 is rejected.
			if (partitionCount <= 0 || (partitionCount & (partitionCount - 1)) != 0) {
				throw new IllegalArgumentException("partitionCount must be a positive power of two");
			}
			this.partitionCount = partitionCount;
			return this;
		}

		public Builder maxOpenFiles(int maxOpenFiles) {
			if (maxOpenFiles <= 0) {
				throw new IllegalArgumentException("maxOpenFiles must be positive");
			}
			this.maxOpenFiles = maxOpenFiles;
			return this;
		}

		public Builder workers(int workers) {
			if (workers <= 0) {
				throw new IllegalArgumentException("workers must be positive");
			}
			this.workers = workers;
			return this;
		}

		public Builder queueBatches(int queueBatches) {
			if (queueBatches <= 0) {
				throw new IllegalArgumentException("queueBatches must be positive");
			}
			this.queueBatches = queueBatches;
			return this;
		}

		public Builder progressListener(ProgressListener progressListener) {
			this.progressListener = Objects.requireNonNull(progressListener, "progressListener");
			return this;
		}

		public Builder temporaryDirectory(Path temporaryDirectory) {
			this.temporaryDirectory = Objects.requireNonNull(temporaryDirectory, "temporaryDirectory")
					.toAbsolutePath()
					.normalize();
			return this;
		}

		public Builder cancellationSignal(BooleanSupplier cancellationSignal) {
			this.cancellationSignal = Objects.requireNonNull(cancellationSignal, "cancellationSignal");
			return this;
		}

		public Builder writeTransactionRecords(int writeTransactionRecords) {
			if (writeTransactionRecords <= 0) {
				throw new IllegalArgumentException("writeTransactionRecords must be positive");
			}
			this.writeTransactionRecords = writeTransactionRecords;
			return this;
		}

		public Builder writeTransactionBytes(long writeTransactionBytes) {
			if (writeTransactionBytes <= 0) {
				throw new IllegalArgumentException("writeTransactionBytes must be positive");
			}
			this.writeTransactionBytes = writeTransactionBytes;
			return this;
		}

		public Builder compression(BulkCompression compression) {
			this.compression = Objects.requireNonNull(compression, "compression");
			return this;
		}

		Builder publicationHook(LmdbBulkLoadGeneration.PromotionHook publicationHook) {
			this.publicationHook = Objects.requireNonNull(publicationHook, "publicationHook");
			return this;
		}

		Builder benchmarkPartitionConcurrency(int concurrency, IntConsumer activePartitionObserver) {
			// Zero is allowed and matches the builder's default.
			if (concurrency < 0) {
				throw new IllegalArgumentException("benchmark partition concurrency must not be negative");
			}
			this.benchmarkPartitionConcurrency = concurrency;
			this.benchmarkActivePartitionObserver = Objects.requireNonNull(activePartitionObserver,
					"activePartitionObserver");
			return this;
		}

		Builder stagingBlockBytes(int stagingBlockBytes) {
			if (stagingBlockBytes <= 0) {
				throw new IllegalArgumentException("staging block size must be positive");
			}
			this.stagingBlockBytes = stagingBlockBytes;
			return this;
		}

		public LmdbBulkLoader build() {
			// The parsed results are discarded. These calls run the index specification parsers
			// before any loader exists, so any exception they raise comes out of build() rather
			// than partway through a load.
			StatementIndexBulkRecords.parseSpecifications(config.getTripleIndexes());
			TripleTermIndexBulkRecords.specifications(config.getTripleTermIndexes());
			return new LmdbBulkLoader(this);
		}
	}

	/**
	 * Takes a quarter of the maximum heap and clamps it to between 32 and 1024 MiB. An 8 GiB heap
	 * gives 2048 MiB, capped to 1024 MiB; a 64 MiB heap gives 16 MiB, raised to 32 MiB. A
	 * non-positive maxMemory falls back to 256 MiB before clamping.
	 */
	static long defaultMemoryBudgetBytes() {
		long maxHeap = Runtime.getRuntime().maxMemory();
		long quarterHeap = maxHeap > 0 ? maxHeap / 4 : 256 * MIB;
		return Math.max(32 * MIB, Math.min(1024 * MIB, quarterHeap));
	}

	/**
	 * Leaves one processor free on machines with at least four, then clamps the result to between
	 * 1 and 32; for example, 8 processors give 7, 3 give 3, and 64 give 32.
	 */
	static int defaultWorkerCount() {
		int processors = Runtime.getRuntime().availableProcessors();
		int workers = processors >= 4 ? processors - 1 : processors;
		return Math.max(1, Math.min(32, workers));
	}
}
