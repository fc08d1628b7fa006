/*
 * Command-line front end for the LMDB bulk loader. It turns arguments, or answers typed at
 * interactive prompts, into an Options record, builds an LmdbStoreConfig and an LmdbBulkLoader,
 * and then either loads RDF from standard input or from files and directories, or resumes an
 * unfinished run found on disk. It finishes by printing a one-line summary. Control runs main →
 * run → Options.parse; in interactive mode collectInteractiveArguments fills a shared map of
 * option strings and a set of questions already answered by a recorded run, and parsing then
 * converts that map. Failures map to distinct exit statuses, and progress snapshots go to standard
 * error through a ProgressMode listener.
 */
package org.eclipse.rdf4j.tools.lmdb.bulk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.stream.Stream;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.config.LocalRepositoryIdValidator;
import org.eclipse.rdf4j.repository.config.RepositoryConfig;
import org.eclipse.rdf4j.repository.config.RepositoryConfigException;
import org.eclipse.rdf4j.repository.sail.config.SailRepositoryConfig;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFParserRegistry;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkArtifact;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkCapacityPolicy;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkCodec;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkCompression;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkLoadPhase;
import org.eclipse.rdf4j.sail.lmdb.bulk.BulkLoadSettings;
import org.eclipse.rdf4j.sail.lmdb.bulk.LmdbBulkLoader;
import org.eclipse.rdf4j.sail.lmdb.bulk.ProgressListener;
import org.eclipse.rdf4j.sail.lmdb.bulk.ProgressSnapshot;
import org.eclipse.rdf4j.sail.lmdb.bulk.UnfinishedBulkLoad;
import org.eclipse.rdf4j.sail.lmdb.config.LmdbStoreConfig;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
@Experimental
public final class LmdbBulkLoad {

	/**
	 * Exit statuses returned by run; main hands any status other than SUCCESS to System.exit.
	 */
	private static final int SUCCESS = 0;
	private static final int LOAD_FAILURE = 1;
	/**
	 * Used both for argument errors found while parsing and for IllegalArgumentException thrown
	 * while configuring or running the loader.
	 */
	private static final int USAGE_ERROR = 2;
	/**
	 * Never returned by run: haltForDiskExhaustion passes it straight to Runtime.halt from the
	 * disk-space monitor's callback.
	 */
	private static final int DISK_EXHAUSTED = 3;

	/** Conventional exit code for SIGINT: 128 plus the signal number. */
	private static final int CANCELLED = 130;
	/**
	 * Base URI for data read from standard input when --base-uri is not given, since a stream has
	 * no file URI of its own.
	 */
	private static final String STDIN_BASE_URI = "urn:rdf4j:lmdb-bulk-load:stdin";
	/**
	 * Formats instants in the machine's default zone; used for stderr messages and for the "last
	 * written" time of unfinished runs.
	 */
	private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());
	/**
	 * Column width that pad() fills compression keys to, so artifact keys line up with the
	 * descriptions in the help text and in per-artifact prompts.
	 */
	private static final int COMPRESSION_KEY_COLUMN = 33;
	/**
	 * Answer to the compression prompt that switches to asking for a codec per artifact; compared
	 * case-insensitively after trimming.
	 */
	private static final String CUSTOM_COMPRESSION = "custom";

	private LmdbBulkLoad() {
	}

	public static void main(String[] arguments) {
		// The disk-space monitor wraps run(); on exhaustion it halts the JVM instead of exiting.
		Path workingDirectory = Path.of("").toAbsolutePath().normalize();
		int result;
		// try-with-resources closes the monitor once run returns, so it is stopped before
		// System.exit is called.
		try (DiskSpaceMonitor diskSpace = DiskSpaceMonitor.started(LmdbBulkLoad::reportToStandardError,
				LmdbBulkLoad::haltForDiskExhaustion)) {
			result = run(arguments, System.in, System.out, System.err, workingDirectory, diskSpace);
		}
		// A successful run returns normally instead of calling System.exit, leaving the JVM to end
		// on its own.
		if (result != SUCCESS) {
			System.exit(result);
		}
	}

	/**
	 * Message sink for the disk-space monitor; each line gets a local timestamp prefix.
	 */
	private static void reportToStandardError(String message) {
		System.err.println(TIMESTAMP.format(Instant.now()) + " " + message);
	}

	/**
	 * Flushes both standard streams first, because Runtime.halt ends the JVM at once without
	 * running shutdown hooks, and buffered output would otherwise be lost.
	 */
	private static void haltForDiskExhaustion() {
		System.out.flush();
		System.err.flush();
		Runtime.getRuntime().halt(DISK_EXHAUSTED);
	}

	/**
	 * Convenience overload that uses the current directory as the root for discovering unfinished
	 * runs.
	 */
	static int run(String[] arguments, InputStream standardInput, PrintStream output, PrintStream error) {
		return run(arguments, standardInput, output, error, Path.of("").toAbsolutePath().normalize());
	}

	/**
	 * Overload that uses an inert disk-space monitor, so nothing is watched and the JVM is never
	 * halted.
	 */
	static int run(String[] arguments, InputStream standardInput, PrintStream output, PrintStream error,
			Path unfinishedRunRoot) {
		return run(arguments, standardInput, output, error, unfinishedRunRoot, DiskSpaceMonitor.inert());
	}

	/**
	 * Does the whole job and maps every outcome to an exit status: parsing or loader argument
	 * errors give USAGE_ERROR with the usage text, cancellation gives CANCELLED, and any other
	 * Throwable gives LOAD_FAILURE with a stack trace. A recorded unfinished run for the store
	 * supplies capacity policies when none are requested and rejects requests that differ from
	 * them.
	 */
	static int run(String[] arguments, InputStream standardInput, PrintStream output, PrintStream error,
			Path unfinishedRunRoot, DiskSpaceMonitor diskSpaceMonitor) {
		Options options;
		try {
			// Parsing may prompt on standardInput, writing its prompts to the error stream so
			// standard output keeps only the final summary.
			options = Options.parse(arguments, standardInput, error, unfinishedRunRoot);
		} catch (UsageException e) {
			error.println(e.getMessage());
			printUsage(error);
			return USAGE_ERROR;
		}

		// Help is handled before the monitor and store checks because a help Options record
		// carries a null store.
		if (options.help()) {
			printUsage(output);
			return SUCCESS;
		}

		// Watch both the store and the spill directory.
		diskSpaceMonitor.watch(options.store(), options.temporaryDirectory());

		try {
			// The repository id is the last element of the normalized absolute store path; for
			// example, --store ./data/mystore gives "mystore". A filesystem root has no file name,
			// so the id is null and left to the validator.
			Path targetName = options.store().toAbsolutePath().normalize().getFileName();
			String repositoryId = targetName == null ? null : targetName.toString();
			try {
				// The validator's RepositoryConfigException is turned into a usage error so the
				// operator sees the message together with the usage text.
				LocalRepositoryIdValidator.validate(repositoryId);
			} catch (RepositoryConfigException e) {
				throw new UsageException(e.getMessage());
			}

			// Settings recorded by an unfinished run in this store, if there is one; a run that
			// predates settings recording gives an empty Optional.
			Optional<BulkLoadSettings> recordedSettings = UnfinishedBulkLoad.find(options.store())
					.flatMap(UnfinishedBulkLoad::settings);
			// Each store's capacity resolves in the order requested, then recorded, then default
			// headroom; a conflict between requested and recorded policies becomes a usage error.
			BulkCapacityPolicy valueCapacity = capacityPolicy("--value-capacity", options.valueCapacity(),
					recordedSettings.map(BulkLoadSettings::valueCapacity).orElse(null));
			BulkCapacityPolicy tripleCapacity = capacityPolicy("--triple-capacity", options.tripleCapacity(),
					recordedSettings.map(BulkLoadSettings::tripleCapacity).orElse(null));
			// Only options given explicitly override the config; every null leaves the store
			// config's own default in place.
			LmdbStoreConfig config = new LmdbStoreConfig();
			if (options.statementIndexes() != null) {
				config.setTripleIndexes(options.statementIndexes());
			}
			// "none" in any letter case, surrounding spaces ignored, skips the setter, so the
			// config keeps its default RDF-star term indexes.
			if (options.tripleTermIndexes() != null && !"none".equalsIgnoreCase(options.tripleTermIndexes().trim())) {
				config.setTripleTermIndexes(options.tripleTermIndexes());
			}
			if (options.inlineLiterals() != null) {
				config.setInlineLiterals(options.inlineLiterals());
			}
			if (options.valueHashCache() != null) {
				config.setValueHashCacheEnabled(options.valueHashCache());
			}

			// Unset options keep the loader's defaults.
			LmdbBulkLoader.Builder builder = LmdbBulkLoader.builder(options.store(), config)
					.parserMode(options.parserMode())
					.valueCapacity(valueCapacity)
					.tripleCapacity(tripleCapacity)
					.preparedGenerationWriter((generation, preparedConfig) -> writeRepositoryConfiguration(generation,
							repositoryId, preparedConfig));
			// The builder has already received the parser mode, both capacity policies and a
			// writer that exports config.ttl into each prepared generation directory; the calls
			// that follow only pass options the operator actually set.
			if (options.compression() != null) {
				builder.compression(options.compression());
			}
			if (options.memoryBudgetBytes() != null) {
				builder.memoryBudgetBytes(options.memoryBudgetBytes());
			}
			if (options.partitionCount() != null) {
				builder.partitionCount(options.partitionCount());
			}
			if (options.maxOpenFiles() != null) {
				builder.maxOpenFiles(options.maxOpenFiles());
			}
			if (options.workers() != null) {
				builder.workers(options.workers());
			}
			if (options.queueBatches() != null) {
				builder.queueBatches(options.queueBatches());
			}
			// A progress listener is always installed; PLAIN is the default, and NONE supplies a
			// listener that prints nothing.
			builder.progressListener(options.progressMode().listener(error));
			if (options.temporaryDirectory() != null) {
				builder.temporaryDirectory(options.temporaryDirectory());
			}
			if (options.writeTransactionRecords() != null) {
				builder.writeTransactionRecords(options.writeTransactionRecords());
			}
			if (options.writeTransactionBytes() != null) {
				builder.writeTransactionBytes(options.writeTransactionBytes());
			}

			// The builder may reject option combinations with IllegalArgumentException, which the
			// catch below reports as a usage error.
			LmdbBulkLoader loader = builder.build();
			LmdbBulkLoader.Result result;
			BulkCompression compression;
			// A recorded run resumes from its workspace; otherwise load from stdin or from path inputs.
			if (options.resumeRecordedRun()) {
				// Resuming reads nothing from standard input or the command-line inputs; the
				// compression reported afterwards is the one the loader settled on for the run.
				result = loader.resume();
				compression = loader.compression();
			} else if (options.inputs().size() == 1 && "-".equals(options.inputs().get(0))) {
				// Standard input needs an explicit --format because there is no file name to infer
				// it from.
				RDFFormat format = resolveFormat(options, "-");
				// The compression policy is computed from the input formats before loading so the
				// summary can report it; according to the help text, loads read only by the fast
				// N-Triples/N-Quads parser stage their inputs uncompressed.
				compression = loader.compressionFor(List.of(format));
				result = loader.load(standardInput,
						options.baseUri() == null ? STDIN_BASE_URI : options.baseUri(), format);
			} else {
				// "-" mixed with file paths is rejected here, after the single "-" case above has
				// been ruled out.
				if (options.inputs().contains("-")) {
					throw new UsageException("--input - cannot be combined with path inputs");
				}
				List<LmdbBulkLoader.PathInput> pathInputs = resolvePathInputs(options);
				// Compression is chosen once from the formats of all resolved files, not
				// separately for each file.
				compression = loader.compressionFor(
						pathInputs.stream().map(LmdbBulkLoader.PathInput::format).toList());
				result = loader.load(pathInputs);
			}

			// Locale.ROOT keeps the numbers free of locale grouping so the summary line stays
			// machine-readable; the config path shown is where the prepared config.ttl is expected
			// under the store.
			output.printf(Locale.ROOT,
					"LMDB bulk load complete: parsed=%d stored=%d persisted-values=%d inline-values=%d "
							+ "temporary-bytes=%d elapsed-ms=%d compression=%s value-capacity=%s triple-capacity=%s "
							+ "config=%s%n",
					result.parsedStatements(), result.storedStatements(), result.persistedValues(),
					result.inlineValues(), result.temporaryBytes(), result.elapsedMillis(), compression.token(),
					valueCapacity, tripleCapacity, options.store().resolve("config.ttl"));
			return SUCCESS;
		} catch (CancellationException e) {
			error.println("LMDB bulk load cancelled");
			return CANCELLED;
		} catch (UsageException e) {
			error.println(e.getMessage());
			printUsage(error);
			return USAGE_ERROR;
		} catch (IllegalArgumentException e) {
			error.println(e.getMessage());
			printUsage(error);
			return USAGE_ERROR;
		} catch (Throwable failure) {
			error.println("LMDB bulk load failed: " + failure.getMessage());
			failure.printStackTrace(error);
			return LOAD_FAILURE;
		}
	}

	/**
	 * Called by the loader for each prepared generation directory. It validates the repository
	 * config, exports it as Turtle with a fresh blank node as the config subject, writes to
	 * config.ttl.part and moves that file over config.ttl, so config.ttl is replaced in one step
	 * where the filesystem allows it.
	 */
	private static void writeRepositoryConfiguration(Path generation, String repositoryId, LmdbStoreConfig config)
			throws IOException {
		RepositoryConfig repositoryConfig = new RepositoryConfig(repositoryId, new SailRepositoryConfig(config));
		// Validation runs before any file is touched, so an invalid config leaves no partial file
		// behind.
		repositoryConfig.validate();

		Model model = new LinkedHashModel();
		repositoryConfig.export(model, Values.bnode());
		Path configFile = generation.resolve("config.ttl");
		Path temporaryFile = generation.resolve("config.ttl.part");
		// The stream is closed before the move, so the file being renamed is complete.
		try (OutputStream output = Files.newOutputStream(temporaryFile)) {
			Rio.write(model, output, RDFFormat.TURTLE);
		}
		try {
			Files.move(temporaryFile, configFile, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(temporaryFile, configFile, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Expands the input options into a sorted, duplicate-free list of regular files. Directories
	 * are walked recursively, and a TreeMap keyed by the absolute path string both removes
	 * duplicates and orders files by path; for example, --input data and --input data/a.ttl yield
	 * data/a.ttl once. Each file gets the explicit base URI or its own file URI.
	 */
	private static List<LmdbBulkLoader.PathInput> resolvePathInputs(Options options)
			throws IOException, UsageException {
		Map<String, Path> normalizedPaths = new TreeMap<>();
		for (String inputValue : options.inputs()) {
			Path input = Path.of(inputValue).toAbsolutePath().normalize();
			// A symbolic link named directly on the command line is rejected even when its target
			// is a regular file.
			if (Files.isSymbolicLink(input)) {
				throw new UsageException("Input must not be a symbolic link: " + input);
			}
			if (Files.isDirectory(input, LinkOption.NOFOLLOW_LINKS)) {
				// Files.walk does not follow symbolic links by default, and the NOFOLLOW_LINKS
				// filters drop link entries, so only real files under the directory are loaded.
				try (Stream<Path> descendants = Files.walk(input)) {
					descendants
							.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
							.filter(path -> !Files.isSymbolicLink(path))
							.map(path -> path.toAbsolutePath().normalize())
							.forEach(path -> normalizedPaths.putIfAbsent(path.toString(), path));
				}
			} else if (Files.isRegularFile(input, LinkOption.NOFOLLOW_LINKS)) {
				normalizedPaths.putIfAbsent(input.toString(), input);
			} else {
				throw new UsageException("Input does not exist or is not a regular file or directory: " + input);
			}
		}
		// An empty directory, or one holding only links and subdirectories, ends here.
		if (normalizedPaths.isEmpty()) {
			throw new UsageException("No RDF input files were found");
		}

		List<LmdbBulkLoader.PathInput> result = new ArrayList<>(normalizedPaths.size());
		for (Path path : normalizedPaths.values()) {
			RDFFormat format = resolveFormat(options, path.toString());
			String baseUri = options.baseUri() == null ? path.toUri().toString() : options.baseUri();
			result.add(new LmdbBulkLoader.PathInput(path, format, baseUri));
		}
		// The returned list is immutable.
		return List.copyOf(result);
	}

	/**
	 * An explicit --format is tried first as a MIME type, then matched against every registered
	 * parser format's name and file extensions after normalizing both sides; for example,
	 * "N-Triples" becomes "ntriples" and ".ttl" becomes "ttl". Without --format, the format is
	 * inferred from the file name, ignoring a trailing .gz.
	 */
	private static RDFFormat resolveFormat(Options options, String input) throws UsageException {
		if (options.format() != null) {
			String requested = options.format();
			String normalized = normalizeFormat(requested);
			Optional<RDFFormat> byMime = Rio.getParserFormatForMIMEType(requested);
			// findFirst returns the first format in the registry's iteration order, so that order
			// decides when one normalized token matches several formats.
			Optional<RDFFormat> resolved = byMime.or(() -> RDFParserRegistry.getInstance().getKeys().stream()
					.filter(format -> normalizeFormat(format.getName()).equals(normalized)
							|| format.getFileExtensions().stream().map(LmdbBulkLoad::normalizeFormat)
									.anyMatch(normalized::equals))
					.findFirst());
			if (resolved.isEmpty()) {
				throw new UsageException("Unknown RDF format: " + requested);
			}
			return resolved.get();
		}
		if ("-".equals(input)) {
			throw new UsageException("--format is required when --input is -");
		}
		// Only a single trailing .gz, in any case, is removed before inference: "dump.nt.gz" is
		// inferred as "dump.nt".
		String inferenceName = stripCompressionExtension(input);
		return Rio.getParserFormatForFileName(inferenceName)
				.orElseThrow(() -> new UsageException(
						"Cannot infer RDF format from input " + input + "; specify --format explicitly"));
	}

	/**
	 * The check is case-insensitive but the result keeps the original casing: "A.TTL.GZ" becomes
	 * "A.TTL".
	 */
	private static String stripCompressionExtension(String input) {
		String lower = input.toLowerCase(Locale.ROOT);
		return lower.endsWith(".gz") ? input.substring(0, input.length() - 3) : input;
	}

	/**
	 * Lower-cases and drops every character outside a-z and 0-9; for example,
	 * "application/n-triples" becomes "applicationntriples" and "Turtle" becomes "turtle".
	 */
	private static String normalizeFormat(String value) {
		return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
	}

	/**
	 * The fixed option text comes first, then the compression keys generated from BulkArtifact, so
	 * that list follows the artifact enum.
	 */
	private static void printUsage(PrintStream output) {
		output.println("Usage: rdf4j-lmdb-bulk-load --store PATH --input PATH|- [--input PATH ...] [options]\n"
				+ "   or: rdf4j-lmdb-bulk-load --interactive [options]\n"
				+ "  --interactive                    Prompt for each missing argument, after offering to\n"
				+ "                                   resume or discard any unfinished load found nearby\n"
				+ "  --input PATH|-                   RDF file, directory, or stdin; paths may repeat\n"
				+ "  --format FORMAT                  RDF format name, extension, or MIME type\n"
				+ "  --parser auto|fast|rio           Parser selection (default: auto)\n"
				+ "  --base-uri URI                   Base URI; defaults to the input URI\n"
				+ "  --statement-indexes SPEC         Comma-separated statement indexes\n"
				+ "  --triple-term-indexes SPEC       Comma-separated RDF-star term indexes\n"
				+ "  --memory BYTES                   Aggregate task working-memory budget; accepts KiB, MiB, GiB\n"
				+ "                                   irreducible merges may run alone at a reported minimum\n"
				+ "  --partitions COUNT               Power-of-two value partition count\n"
				+ "  --max-open-files COUNT           Maximum staging and merge files; one merge may require 3\n"
				+ "  --workers COUNT                  Parallel action workers (smart default: CPU-based)\n"
				+ "  --queue-batches COUNT            Bounded batches queued between actions\n"
				+ "  --compression fastest|none|1-17  Codec for the loader's intermediate files;\n"
				+ "                                   also a KEY=CODEC,... list (see below)\n"
				+ "  --compression-runs CODEC         Codec for every non-staged intermediate file\n"
				+ "  --compression-staged CODEC       Codec for the staged inputs only\n"
				+ "  --compression-artifact KEY=CODEC Codec for one artifact or group; repeatable\n"
				+ "                                   CODEC is fast, none, or an LZ4 level 1-17\n"
				+ "  --progress plain|json|none        Progress on stderr (default: plain)\n"
				+ "  --temporary-directory PATH       Parent for loader spill files\n"
				+ "  --inline-literals true|false     Enable LMDB inline literal IDs\n"
				+ "  --value-hash-cache true|false    Populate hashes.dat\n"
				+ "  --write-transaction-records N    Maximum records per LMDB transaction\n"
				+ "  --write-transaction-bytes BYTES  Maximum bytes per LMDB transaction\n"
				+ "  --value-capacity POLICY          Capacity policy for the value store (default: default)\n"
				+ "  --triple-capacity POLICY         Capacity policy for the triple store (default: default)\n"
				+ "  --help                           Show this help\n\n"
				+ "Capacity policies are independent for the two stores:\n"
				+ "  default                          Add room for the smaller of 100,000 items and 10% of the\n"
				+ "                                   actual loaded distinct count, rounded up\n"
				+ "  min:64MiB                        Minimum native map bytes: a floor, never a limit\n"
				+ "  factor:2                         Room for twice the total loaded distinct count\n"
				+ "  factor:3 or factor:1.5           Other finite total-count factors of at least 1\n"
				+ "Minimum bytes accept KiB, MiB, GiB and TiB. Counts mean stored dictionary/term values or distinct\n"
				+ "statements. Count-based space assumes future encoded items fit the observed size envelope and\n"
				+ "ordinary writes have no pinned historical readers. Final native byte sizes are in config.ttl.\n");
		printCompressionKeys(output);
	}

	/**
	 * Prints the "all" and "runs" keys, then one line per BulkArtifact group listing its artifact
	 * keys. The default codecs are read from BulkCompression.FASTEST using one artifact of each
	 * kind, so the text stays in step with the policy.
	 */
	private static void printCompressionKeys(PrintStream output) {
		output.println("Compression keys (KEY=CODEC, later entries win, unnamed keys keep the fastest default):");
		output.println("  all                              every artifact");
		output.println("  runs                             every artifact outside staged and plan");
		for (BulkArtifact.Group group : BulkArtifact.Group.values()) {
			StringBuilder members = new StringBuilder();
			for (BulkArtifact artifact : group.artifacts()) {
				// The first member gets no separator; each later member is preceded by ", ".
				members.append(members.isEmpty() ? "" : ", ").append(artifact.key());
			}
			output.println("  " + pad(group.key()) + members);
		}
		output.println("Defaults under fastest: staged " + BulkCompression.FASTEST
				.codecFor(BulkArtifact.STAGED_STATEMENTS).token()
				+ ", plan " + BulkCompression.FASTEST.codecFor(BulkArtifact.PREDICATE_COUNTS).token()
				+ ", everything else " + BulkCompression.FASTEST.codecFor(BulkArtifact.ID_QUADS).token() + ".");
		output.println("Without a compression option the loader uses fastest, except that loads read entirely by "
				+ "the fast N-Triples/N-Quads parser stage their inputs uncompressed (staged=none).");
	}

	/**
	 * Right-pads a key to the fixed column: "runs" (4 characters) gets 29 spaces, while a key of
	 * 33 or more characters gets one space so it never touches the following text.
	 */
	private static String pad(String key) {
		return key.length() >= COMPRESSION_KEY_COLUMN ? key + " "
				: key + " ".repeat(COMPRESSION_KEY_COLUMN - key.length());
	}

	/**
	 * Parsed invocation. A null boxed field means the option was not given and the loader or store
	 * default applies; compression is null when no compression option was given, except in the
	 * help record.
	 */
	private record Options(Path store, List<String> inputs, String format, LmdbBulkLoader.ParserMode parserMode,
			String baseUri, String statementIndexes, String tripleTermIndexes, Long memoryBudgetBytes,
			Integer partitionCount, Integer maxOpenFiles, Integer workers, Integer queueBatches,
			ProgressMode progressMode, Path temporaryDirectory, Boolean inlineLiterals, Boolean valueHashCache,
			Integer writeTransactionRecords, Long writeTransactionBytes, BulkCapacityPolicy valueCapacity,
			BulkCapacityPolicy tripleCapacity, BulkCompression compression, boolean resumeRecordedRun, boolean help) {

		/**
		 * Scans the arguments left to right. --help/-h and --interactive are flags, and every
		 * other recognised option consumes the next argument as its value. Interactive collection
		 * then fills missing values, and finally each string is converted and validated. Only
		 * input and compression-artifact may repeat; a repeated --help is accepted.
		 */
		private static Options parse(String[] arguments, InputStream standardInput, PrintStream promptOutput,
				Path unfinishedRunRoot) throws UsageException {
			Map<String, String> values = new HashMap<>();
			List<String> inputs = new ArrayList<>();
			List<String> compressionArtifacts = new ArrayList<>();
			boolean help = false;
			boolean interactive = false;
			for (int index = 0; index < arguments.length; index++) {
				String argument = arguments[index];
				if ("--help".equals(argument) || "-h".equals(argument)) {
					help = true;
					continue;
				}
				if ("--interactive".equals(argument)) {
					if (interactive) {
						throw new UsageException("Option specified more than once: " + argument);
					}
					interactive = true;
					continue;
				}
				// Bare arguments such as a file name without --input are rejected instead of being
				// treated as inputs.
				if (!argument.startsWith("--")) {
					throw new UsageException("Unexpected argument: " + argument);
				}
				String name = argument.substring(2);
				if (!KNOWN_OPTIONS.containsKey(name)) {
					throw new UsageException("Unknown option: " + argument);
				}
				// Checking the map before storing makes a second --store, for example, an error
				// instead of silently overwriting the first.
				if (!REPEATABLE_OPTIONS.contains(name) && values.containsKey(name)) {
					throw new UsageException("Option specified more than once: " + argument);
				}
				// The next argument is taken as the value even if it starts with "--", so "--store
				// --input" sets the store to "--input".
				index++;
				if (index >= arguments.length) {
					throw new UsageException("Missing value for " + argument);
				}
				if ("input".equals(name)) {
					inputs.add(arguments[index]);
				} else if ("compression-artifact".equals(name)) {
					compressionArtifacts.add(arguments[index]);
				} else {
					values.put(name, arguments[index]);
				}
			}
			// Help is decided after the whole scan, so unknown or malformed options still fail
			// first; a help request skips interactive prompting and all value checks.
			if (help) {
				return new Options(null, List.of(), null, LmdbBulkLoader.ParserMode.AUTO, null, null, null, null,
						null, null, null, null, ProgressMode.PLAIN, null, null, null, null, null,
						null, null, BulkCompression.FASTEST, false, true);
			}
			boolean resumeRecordedRun = false;
			if (interactive) {
				resumeRecordedRun = collectInteractiveArguments(values, inputs, standardInput, promptOutput,
						unfinishedRunRoot);
			}

			// The store is checked only after interactive collection, which may have supplied it
			// or taken it from a resumed run.
			Path store = requiredPath(values, "store");
			// Inputs may be empty only when a recorded run is resumed.
			if (inputs.isEmpty() && !resumeRecordedRun) {
				throw new UsageException("--input is required");
			}
			LmdbBulkLoader.ParserMode parser = parseParser(values.getOrDefault("parser", "auto"));
			Integer partitionCount = parseInteger(values.get("partitions"), "--partitions");
			// parseInteger has already rejected zero and negatives, so n & (n - 1) is zero exactly
			// for powers of two: 8 & 7 is 0 and is accepted, while 6 & 5 is 4 and is rejected.
			if (partitionCount != null && (partitionCount & (partitionCount - 1)) != 0) {
				throw new UsageException("--partitions must be a positive power of two");
			}
			return new Options(
					store,
					List.copyOf(inputs),
					values.get("format"),
					parser,
					values.get("base-uri"),
					values.get("statement-indexes"),
					values.get("triple-term-indexes"),
					parseBytes(values.get("memory"), "--memory"),
					partitionCount,
					parseInteger(values.get("max-open-files"), "--max-open-files"),
					parseInteger(values.get("workers"), "--workers"),
					parseInteger(values.get("queue-batches"), "--queue-batches"),
					ProgressMode.parse(values.getOrDefault("progress", "plain")),
					optionalPath(values.get("temporary-directory")),
					parseBoolean(values.get("inline-literals"), "--inline-literals"),
					parseBoolean(values.get("value-hash-cache"), "--value-hash-cache"),
					parseInteger(values.get("write-transaction-records"), "--write-transaction-records"),
					parseBytes(values.get("write-transaction-bytes"), "--write-transaction-bytes"),
					parseCapacity(values.get("value-capacity"), "--value-capacity"),
					parseCapacity(values.get("triple-capacity"), "--triple-capacity"),
					parseCompression(values, compressionArtifacts),
					resumeRecordedRun,
					false);
		}
	}

	/**
	 * Fills the option map from the operator's answers and reports whether a recorded run is to be
	 * resumed. It offers unfinished runs first, then asks for the store and inputs, then asks each
	 * optional question that neither the command line nor a recorded run has answered. Empty
	 * answers leave options unset so defaults apply.
	 */
	private static boolean collectInteractiveArguments(Map<String, String> values, List<String> inputs,
			InputStream standardInput, PrintStream output, Path unfinishedRunRoot) throws UsageException {
		if (inputs.contains("-")) {
			throw new UsageException("--interactive cannot be combined with --input -");
		}
		// Answers are read as UTF-8 lines from the same standard input that would otherwise carry
		// RDF, which is why "-" is refused here and at each input prompt.
		BufferedReader input = new BufferedReader(new InputStreamReader(standardInput, StandardCharsets.UTF_8));
		output.println("Interactive LMDB bulk-load setup (press Enter to accept the value in brackets).");
		// Names of options whose values came from a resumed run's recorded settings; their
		// questions are skipped even when the recorded value was empty.
		Set<String> recorded = new HashSet<>();
		boolean resumeRecordedRun = offerResume(values, inputs, recorded, input, output, unfinishedRunRoot);
		// The store is asked after the resume offer because resuming fills it from the chosen run.
		promptRequiredValue(values, "store", "Store directory", input, output);
		if (!resumeRecordedRun && inputs.isEmpty()) {
			inputs.add(promptRequired("RDF input file or directory", input, output));
			if ("-".equals(inputs.get(0))) {
				throw new UsageException("--interactive cannot be combined with --input -");
			}
			// Additional inputs are asked for repeatedly; Enter, shown as [none], ends the list.
			while (true) {
				String additionalInput = prompt("Additional RDF input file or directory", "none", input,
						output);
				if (additionalInput.isEmpty()) {
					break;
				}
				if ("-".equals(additionalInput)) {
					throw new UsageException("--interactive cannot be combined with --input -");
				}
				inputs.add(additionalInput);
			}
		}
		// Format and base URI are skipped when resuming because no new inputs are parsed.
		if (!resumeRecordedRun) {
			promptOptionalValue(values, recorded, "format", "RDF format", "infer from file name", input, output);
			promptOptionalValue(values, recorded, "base-uri", "Base URI", "input URI", input, output);
		}
		promptOptionalValue(values, recorded, "parser", "Parser (auto, fast, or rio)", "auto", input, output);
		// The index-letter legend is printed unless a recorded run has already answered the index
		// question.
		if (!recorded.contains("statement-indexes")) {
			output.println("Index fields: s=subject, p=predicate, o=object, c=context.");
		}
		promptOptionalValue(values, recorded, "statement-indexes", "Statement indexes", "spoc,posc,ospc",
				input, output);
		promptOptionalValue(values, recorded, "triple-term-indexes", "RDF-star term indexes", "spoc,cspo",
				input, output);
		promptOptionalValue(values, recorded, "memory", "Memory budget", "automatic", input, output);
		promptOptionalValue(values, recorded, "partitions", "Value partition count", "loader default", input, output);
		promptOptionalValue(values, recorded, "max-open-files", "Maximum open files", "loader default", input, output);
		promptOptionalValue(values, recorded, "workers", "Worker count", "automatic", input, output);
		promptOptionalValue(values, recorded, "queue-batches", "Queued batch count", "automatic", input, output);
		// Compression takes no recorded set: it is skipped whenever the map already has a
		// compression value, and resume() always stores the run's compression.
		promptCompression(values, input, output);
		promptOptionalValue(values, recorded, "progress", "Progress mode (plain, json, or none)", "plain", input,
				output);
		promptOptionalValue(values, recorded, "temporary-directory", "Temporary-file parent directory",
				"system default", input, output);
		promptOptionalValue(values, recorded, "inline-literals", "Inline literals (true or false)", "true", input,
				output);
		promptOptionalValue(values, recorded, "value-hash-cache", "Value hash cache (true or false)", "false",
				input, output);
		promptOptionalValue(values, recorded, "write-transaction-records", "Maximum records per write transaction",
				"loader default", input, output);
		promptOptionalValue(values, recorded, "write-transaction-bytes", "Maximum bytes per write transaction",
				"loader default", input, output);
		promptCapacity(values, recorded, "value-capacity", "Value-store capacity", "unique stored values", input,
				output);
		promptCapacity(values, recorded, "triple-capacity", "Triple-store capacity", "distinct statements", input,
				output);
		return resumeRecordedRun;
	}

	/**
	 * Offers the unfinished loads found for this invocation until one is resumed, the operator declines, or none
	 * remain.
	 *
	 * <p>A discarded run leaves the list; a refused or failed discard asks again.
	 *
	 * @return whether the operator resumed an unfinished run
	 * @throws UsageException if standard input ends or cannot be read before the question is answered
	 */
	private static boolean offerResume(Map<String, String> values, List<String> inputs, Set<String> recorded,
			BufferedReader input, PrintStream output, Path unfinishedRunRoot) throws UsageException {
		// Copied into a mutable list so discarded runs can be removed while the loop keeps asking.
		List<UnfinishedBulkLoad> runs = new ArrayList<>(unfinishedRuns(values, unfinishedRunRoot, output));
		while (!runs.isEmpty()) {
			describeRuns(runs, output);
			// Enter gives an empty answer, which Choice.parse reads as resuming the first run,
			// matching the bracketed default.
			String answer = prompt(resumeQuestion(runs.size()), runs.size() == 1 ? "y" : "1", input, output);
			Choice choice = Choice.parse(answer, runs.size());
			// An unrecognised answer prints a hint and repeats the list and the question.
			if (choice == null) {
				output.println("Answer with a run to resume, d to discard one, or n to configure a new load.");
				continue;
			}
			if (choice.declined()) {
				return false;
			}
			UnfinishedBulkLoad run = runs.get(choice.index());
			if (!choice.discard()) {
				return resume(run, values, inputs, recorded, output);
			}
			// A run leaves the list only if it was actually deleted; a refused or failed deletion
			// keeps it listed for the next round.
			if (discard(run, input, output)) {
				runs.remove(choice.index());
			}
		}
		return false;
	}

	/**
	 * With a store already given, only that store is checked for an unfinished run; otherwise runs
	 * are discovered under the root down to the default scan depth.
	 */
	private static List<UnfinishedBulkLoad> unfinishedRuns(Map<String, String> values, Path unfinishedRunRoot,
			PrintStream output) {
		try {
			String store = values.get("store");
			if (store != null && !store.isBlank()) {
				// Path.of may throw InvalidPathException for an unusable store string, which is
				// caught below like an I/O error.
				return UnfinishedBulkLoad.find(Path.of(store)).map(List::of).orElseGet(List::of);
			}
			return UnfinishedBulkLoad.discover(unfinishedRunRoot, UnfinishedBulkLoad.DEFAULT_SCAN_DEPTH);
		} catch (IOException | InvalidPathException unreadable) {
			// Report the problem and carry on as if no unfinished run was found.
			output.println("Could not check for unfinished bulk loads: " + unreadable);
			return List.of();
		}
	}

	/**
	 * Takes over a chosen run: its store and compression fill the map unless already given.
	 * Recorded settings are restored when present, and the return value says whether the loader's
	 * resume path should run without new inputs.
	 */
	private static boolean resume(UnfinishedBulkLoad run, Map<String, String> values, List<String> inputs,
			Set<String> recorded, PrintStream output) {
		values.putIfAbsent("store", run.target().toString());
		// Keep the run's compression unless one was given.
		values.putIfAbsent("compression", run.compression().token());
		output.println("Resuming the load of " + run.target() + ".");
		Optional<BulkLoadSettings> settings = run.settings();
		// A run without recorded settings only reveals its compression and staged partition count,
		// so the operator must answer the remaining questions the same way as when it started.
		if (settings.isEmpty()) {
			output.println("It predates configuration recording, so answer the remaining questions the way it "
					+ "was configured; only its compression " + run.compression().token() + " is known.");
			// Without recorded settings, keep the staged partition count if there is one.
			if (run.stagedPartitionCount() > 0) {
				values.putIfAbsent("partitions", Integer.toString(run.stagedPartitionCount()));
			}
			return resumesWithoutInputs(run, inputs, output);
		}
		// Recorded settings fill the map and mark their questions answered; values from the
		// command line still take precedence.
		restore(values, recorded, settings.get(), run.spillDirectory());
		output.printf(Locale.ROOT,
				"Its configuration is taken from the workspace: statement indexes %s, RDF-star term indexes %s, "
						+ "%d partitions, compression %s, inline literals %s.%n",
				describeSetting(settings.get().tripleIndexes()),
				describeSetting(settings.get().tripleTermIndexes()), settings.get().partitionCount(),
				run.compression().token(), settings.get().inlineLiterals());
		return resumesWithoutInputs(run, inputs, output);
	}

	/**
	 * Decides between the resume and load paths. Inputs given on the command line return false, so
	 * run() performs a load with them. A run whose staging finished, or whose inputs were
	 * recorded, returns true. Otherwise false, and collectInteractiveArguments then prompts for
	 * inputs.
	 */
	private static boolean resumesWithoutInputs(UnfinishedBulkLoad run, List<String> inputs,
			PrintStream output) {
		if (!inputs.isEmpty()) {
			output.println("The inputs given on the command line are used only if it has to stage again.");
			return false;
		}
		if (run.stagingComplete()) {
			output.println("Its inputs are already staged, so they are not needed again.");
			return true;
		}
		if (run.resumableWithoutInputs()) {
			output.println("It stopped while staging, so it reads its recorded inputs again:");
			for (LmdbBulkLoader.PathInput recordedInput : run.recordedInputs()) {
				output.println("  " + recordedInput.path());
			}
			output.println("Pass --input to read something else instead.");
			return true;
		}
		output.println("It stopped before staging finished without recording its inputs, so they are "
				+ "needed again.");
		return false;
	}

	/**
	 * Marks each recorded setting as answered and fills in the values the command line did not give.
	 */
	private static void restore(Map<String, String> values, Set<String> recorded, BulkLoadSettings settings,
			Path spillDirectory) {
		// Each restore call marks the question answered before deciding whether a value exists, so
		// even settings with no usable value are not asked again.
		restore(values, recorded, "statement-indexes", settings.tripleIndexes());
		restore(values, recorded, "triple-term-indexes", settings.tripleTermIndexes());
		restore(values, recorded, "inline-literals", Boolean.toString(settings.inlineLiterals()));
		restore(values, recorded, "value-hash-cache", Boolean.toString(settings.valueHashCache()));
		restore(values, recorded, "partitions", Integer.toString(settings.partitionCount()));
		restore(values, recorded, "parser", settings.parserMode().name().toLowerCase(Locale.ROOT));
		restore(values, recorded, "memory", Long.toString(settings.memoryBudgetBytes()));
		restore(values, recorded, "max-open-files", Integer.toString(settings.maxOpenFiles()));
		restore(values, recorded, "workers", Integer.toString(settings.workers()));
		// A recorded queue-batch count of zero or less is passed as null, so the question is
		// skipped and the loader picks its own default.
		restore(values, recorded, "queue-batches",
				settings.queueBatches() > 0 ? Integer.toString(settings.queueBatches()) : null);
		restore(values, recorded, "write-transaction-records", Integer.toString(settings.writeTransactionRecords()));
		restore(values, recorded, "write-transaction-bytes", Long.toString(settings.writeTransactionBytes()));
		restore(values, recorded, "value-capacity", settings.valueCapacity().toString());
		restore(values, recorded, "triple-capacity", settings.tripleCapacity().toString());
		// A run without a spill directory leaves temporary-directory unset but answered.
		restore(values, recorded, "temporary-directory",
				spillDirectory == null ? null : spillDirectory.toString());
	}

	private static void restore(Map<String, String> values, Set<String> recorded, String name, String value) {
		// An absent recorded value still marks the question as answered.
		recorded.add(name);
		// Blank recorded values are not stored, so the matching Options field stays null and the
		// default applies.
		if (value != null && !value.isBlank()) {
			values.putIfAbsent(name, value);
		}
	}

	/**
	 * Used only for display, where an empty recorded index spec means the store's defaults were
	 * used.
	 */
	private static String describeSetting(String value) {
		return value != null && !value.isBlank() ? value : "the store defaults";
	}

	/**
	 * @return whether the run is gone, and so should leave the list
	 */
	private static boolean discard(UnfinishedBulkLoad run, BufferedReader input, PrintStream output)
			throws UsageException {
		String size;
		// Reading the workspace size can fail; the question is still asked, with a placeholder
		// word in place of the size.
		try {
			size = describeBytes(run.workspaceBytes());
		} catch (IOException unreadable) {
			size = "the";
		}
		// The default is "n", so pressing Enter keeps the files.
		String answer = prompt("Delete " + size + " of staged files in " + run.controlDirectory()
				+ "? (y or n)", "n", input, output);
		if (!isAffirmative(answer)) {
			return false;
		}
		try {
			// A failed deletion is reported and returns false, keeping the run listed so the
			// operator can try again or choose another action.
			run.discard();
		} catch (IOException failure) {
			output.println("Could not discard the run for " + run.target() + ": " + failure);
			return false;
		}
		output.println("Discarded the unfinished load of " + run.target() + ".");
		return true;
	}

	/**
	 * Runs are numbered from 1 in list order, which is the numbering Choice.parse expects in
	 * answers such as "2" or "d2".
	 */
	private static void describeRuns(List<UnfinishedBulkLoad> runs, PrintStream output) {
		output.println(runs.size() == 1 ? "Found an unfinished LMDB bulk load:"
				: "Found " + runs.size() + " unfinished LMDB bulk loads:");
		for (int index = 0; index < runs.size(); index++) {
			UnfinishedBulkLoad run = runs.get(index);
			output.println("  " + (index + 1) + ") " + run.target());
			// The phase total is the number of BulkLoadPhase constants, giving lines such as
			// "after 3 of 7 phases" when there are seven.
			output.printf(Locale.ROOT,
					"     stopped %s after %d of %d phases, %s, last written %s%n",
					run.currentPhase() == null ? "between phases" : "in " + run.currentPhase(),
					run.completedPhases(), BulkLoadPhase.values().length,
					run.lifecycle().toLowerCase(Locale.ROOT), describeTime(run.updated()));
			// Counters appear only for runs that recorded operations; a negative byte count is
			// shown as 0 B.
			if (run.operations() > 0) {
				output.printf(Locale.ROOT, "     %,d operations, %s processed%n", run.operations(),
						describeBytes(Math.max(0L, run.bytesProcessed())));
			}
			if (run.stagingComplete()) {
				output.println("     inputs already staged, so resuming does not read them again");
			}
			if (run.failureMessage() != null) {
				output.println("     stopped on: " + run.failureMessage());
			}
		}
	}

	/**
	 * The question names the valid answer range, which matches the current list size after any
	 * discards.
	 */
	private static String resumeQuestion(int runs) {
		if (runs == 1) {
			return "Resume it? (y to resume, d to discard it and start over, n to configure a new load)";
		}
		return "Resume one? (1-" + runs + " to resume, d1-d" + runs
				+ " to discard one, n to configure a new load)";
	}

	/**
	 * Only "y" or "yes", in any case and ignoring surrounding spaces, count as agreement; anything
	 * else, including Enter, is a refusal.
	 */
	private static boolean isAffirmative(String answer) {
		String normalized = answer.trim().toLowerCase(Locale.ROOT);
		return "y".equals(normalized) || "yes".equals(normalized);
	}

	/**
	 * The epoch instant stands for an unrecorded update time and is described in words instead of
	 * as 1970.
	 */
	private static String describeTime(Instant instant) {
		return Instant.EPOCH.equals(instant) ? "an unknown time" : TIMESTAMP.format(instant);
	}

	/**
	 * Scales by 1024 until below 1024 or until TiB is reached: 1536 gives "1.5 KiB", 5·1024³ gives
	 * "5.0 GiB", and 2⁵⁰ gives "1024.0 TiB". Values under 1024, including negatives, are printed
	 * as plain bytes.
	 */
	static String describeBytes(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		String[] units = { "KiB", "MiB", "GiB", "TiB" };
		double scaled = bytes;
		int unit = -1;
		while (scaled >= 1024 && unit < units.length - 1) {
			scaled /= 1024;
			unit++;
		}
		return String.format(Locale.ROOT, "%.1f %s", scaled, units[unit]);
	}

	/**
	 * One parsed answer to the resume question. A {@code null} result from {@link #parse} means the answer was not
	 * understood at all.
	 *
	 * @param index    the chosen run, counted from zero
	 * @param discard  whether the chosen run is to be deleted rather than resumed
	 * @param declined whether the operator is configuring a new load instead
	 */
	private record Choice(int index, boolean discard, boolean declined) {

		/**
		 * Maps the resume answer to a choice, where n/no declines and y/yes or an empty answer
		 * picks the first run. With three runs, "2" resumes index 1, "d2" and "d 2" discard index
		 * 1, and a bare "d" returns null because it names no run. Out-of-range or non-numeric
		 * answers such as "0", "4" or "dx" also return null.
		 */
		static Choice parse(String answer, int runs) {
			String normalized = answer.trim().toLowerCase(Locale.ROOT);
			if ("n".equals(normalized) || "no".equals(normalized)) {
				return new Choice(-1, false, true);
			}
			boolean discard = false;
			if ("d".equals(normalized) || "discard".equals(normalized)) {
				discard = true;
				normalized = "";
			} else if (normalized.startsWith("d")) {
				discard = true;
				normalized = normalized.substring(1).trim();
			} else if ("y".equals(normalized) || "yes".equals(normalized)) {
				normalized = "";
			}
			if (normalized.isEmpty()) {
				// A bare discard is ambiguous when several runs are listed; a bare resume picks the first run.
				return discard && runs > 1 ? null : new Choice(0, discard, false);
			}
			int index;
			try {
				index = Integer.parseInt(normalized) - 1;
			} catch (NumberFormatException notARun) {
				return null;
			}
			return index >= 0 && index < runs ? new Choice(index, discard, false) : null;
		}
	}

	/**
	 * Asks only when no compression is in the map yet. Each accepted answer is stored as the
	 * policy's canonical token, and a rejected answer repeats the question. --compression-runs and
	 * --compression-staged from the command line are still applied over this choice in
	 * parseCompression.
	 */
	private static void promptCompression(Map<String, String> values, BufferedReader input, PrintStream output)
			throws UsageException {
		if (values.containsKey("compression")) {
			return;
		}
		String levels = "1-17";
		output.println("Intermediate-file compression:");
		output.println("  fastest              LZ4 fast on run files, LZ4 high-9 on staged inputs");
		output.println("  none                 no compression; smallest CPU cost, largest spill");
		output.println("  " + levels + "                 LZ4 high-ratio level everywhere; higher "
				+ "is smaller and slower");
		output.println("  runs=X,staged=Y      per group, each fast, none, or a level " + levels);
		output.println("  custom               choose a codec for each intermediate file in turn");
		while (true) {
			String answer = prompt("Compression (fastest, none, a level " + levels
					+ ", custom, or KEY=CODEC,...)", "fastest", input, output);
			// An empty answer picks FASTEST, matching the bracketed default.
			if (answer.isEmpty()) {
				values.put("compression", BulkCompression.FASTEST.token());
				return;
			}
			if (CUSTOM_COMPRESSION.equalsIgnoreCase(answer.trim())) {
				values.put("compression", promptEachArtifact(input, output).token());
				return;
			}
			try {
				values.put("compression", BulkCompression.parse(answer).token());
				return;
			} catch (IllegalArgumentException rejected) {
				output.println("Not one of the listed options: " + answer);
			}
		}
	}

	/**
	 * Asks for a codec for each intermediate artifact in turn, starting from the fastest policy.
	 *
	 * @throws UsageException when standard input ends before the remaining artifacts could be asked for
	 */
	private static BulkCompression promptEachArtifact(BufferedReader input, PrintStream output)
			throws UsageException {
		output.println("A codec for each intermediate file; Enter keeps the value in brackets.");
		BulkCompression compression = BulkCompression.FASTEST;
		// Artifacts are asked in enum order, and each answer only changes that artifact, so the
		// result is FASTEST with the given overrides.
		for (BulkArtifact artifact : BulkArtifact.values()) {
			// The artifact's codec under the policy built so far is shown as the default that
			// Enter keeps.
			BulkCodec current = compression.codecFor(artifact);
			while (true) {
				String answer = prompt("  " + pad(artifact.key()), current.token(), input, output);
				if (answer.isEmpty()) {
					break;
				}
				try {
					compression = compression.with(artifact, BulkCodec.parse(answer));
					break;
				} catch (IllegalArgumentException rejected) {
					output.println("  Not fast, none, or a level between 1 and 17: " + answer);
				}
			}
		}
		return compression;
	}

	/**
	 * Offers three capacity kinds and stores the chosen policy in its canonical string form, which
	 * parseCapacity parses again later. The question is skipped when a recorded run or the command
	 * line already set it; "minimum" is accepted as short for "minimum size".
	 */
	private static void promptCapacity(Map<String, String> values, Set<String> recorded, String name,
			String label, String items, BufferedReader input, PrintStream output) throws UsageException {
		if (recorded.contains(name) || values.containsKey(name)) {
			return;
		}
		output.println(label + " reserves room before publication:");
		output.println("  default       Add the smaller of 100,000 and 10% of loaded " + items
				+ ", rounded up");
		output.println("  minimum size  A byte floor, never a limit (for example, 64MiB)");
		output.println("  factor        A total-count multiplier (2 for 2x, 3 for 3x, or 1.5)");
		while (true) {
			String choice = prompt(label + " (default, minimum size, or factor)", "default", input, output)
					.toLowerCase(Locale.ROOT);
			if (choice.isEmpty() || choice.equals("default")) {
				values.put(name, BulkCapacityPolicy.defaultHeadroom().toString());
				return;
			}
			String prefix;
			String valueLabel;
			if (choice.equals("minimum size") || choice.equals("minimum")) {
				prefix = "min:";
				valueLabel = label + " minimum bytes (for example, 64MiB; never a limit)";
			} else if (choice.equals("factor")) {
				prefix = "factor:";
				valueLabel = label + " total-count factor (at least 1; for example, 2, 3, or 1.5)";
			} else {
				output.println("Choose default, minimum size, or factor.");
				continue;
			}
			// The typed value is appended to the chosen prefix, so "64MiB" becomes "min:64MiB";
			// the parser's own message is shown and the value asked again until it parses.
			while (true) {
				String answer = promptRequired(valueLabel, input, output);
				try {
					values.put(name, BulkCapacityPolicy.parse(prefix + answer).toString());
					return;
				} catch (IllegalArgumentException rejected) {
					output.println(rejected.getMessage());
				}
			}
		}
	}

	/**
	 * Asks only when the command line did not already supply the value; a recorded run never fills
	 * a required value through the recorded set.
	 */
	private static void promptRequiredValue(Map<String, String> values, String name, String label,
			BufferedReader input, PrintStream output) throws UsageException {
		if (!values.containsKey(name)) {
			values.put(name, promptRequired(label, input, output));
		}
	}

	/**
	 * An empty answer leaves the option absent, so the default shown in brackets applies at parse
	 * time rather than being written into the map.
	 */
	private static void promptOptionalValue(Map<String, String> values, Set<String> recorded,
			String name, String label, String defaultLabel, BufferedReader input, PrintStream output)
			throws UsageException {
		if (recorded.contains(name) || values.containsKey(name)) {
			return;
		}
		String value = prompt(label, defaultLabel, input, output);
		if (!value.isEmpty()) {
			values.put(name, value);
		}
	}

	/**
	 * Repeats the question until a non-empty answer arrives; end of input still stops it through
	 * prompt's exception.
	 */
	private static String promptRequired(String label, BufferedReader input, PrintStream output)
			throws UsageException {
		while (true) {
			String value = prompt(label, null, input, output);
			if (!value.isEmpty()) {
				return value;
			}
			output.println(label + " is required.");
		}
	}

	/**
	 * Prints "label [default]: " without a newline and flushes so the prompt is visible before
	 * blocking on input. End of input or a read error becomes a UsageException, and the answer is
	 * trimmed.
	 */
	private static String prompt(String label, String defaultLabel, BufferedReader input, PrintStream output)
			throws UsageException {
		output.print(label);
		if (defaultLabel != null) {
			output.print(" [" + defaultLabel + "]");
		}
		output.print(": ");
		output.flush();
		try {
			String value = input.readLine();
			if (value == null) {
				throw new UsageException("Interactive input ended before setup was complete");
			}
			return value.trim();
		} catch (IOException e) {
			throw new UsageException("Could not read interactive input: " + e.getMessage());
		}
	}

	/**
	 * Only the keys are consulted; every listed option takes a value, while --help, -h and
	 * --interactive are recognised before this lookup.
	 */
	private static final Map<String, Boolean> KNOWN_OPTIONS = Map.ofEntries(
			Map.entry("store", Boolean.TRUE),
			Map.entry("input", Boolean.TRUE),
			Map.entry("format", Boolean.TRUE),
			Map.entry("parser", Boolean.TRUE),
			Map.entry("base-uri", Boolean.TRUE),
			Map.entry("statement-indexes", Boolean.TRUE),
			Map.entry("triple-term-indexes", Boolean.TRUE),
			Map.entry("memory", Boolean.TRUE),
			Map.entry("partitions", Boolean.TRUE),
			Map.entry("max-open-files", Boolean.TRUE),
			Map.entry("workers", Boolean.TRUE),
			Map.entry("queue-batches", Boolean.TRUE),
			Map.entry("compression", Boolean.TRUE),
			Map.entry("compression-runs", Boolean.TRUE),
			Map.entry("compression-staged", Boolean.TRUE),
			Map.entry("compression-artifact", Boolean.TRUE),
			Map.entry("progress", Boolean.TRUE),
			Map.entry("temporary-directory", Boolean.TRUE),
			Map.entry("inline-literals", Boolean.TRUE),
			Map.entry("value-hash-cache", Boolean.TRUE),
			Map.entry("write-transaction-records", Boolean.TRUE),
			Map.entry("write-transaction-bytes", Boolean.TRUE),
			Map.entry("value-capacity", Boolean.TRUE),
			Map.entry("triple-capacity", Boolean.TRUE)
	);

	/**
	 * Values of these options are collected into lists instead of the single-value map.
	 */
	private static final Set<String> REPEATABLE_OPTIONS = Set.of("input", "compression-artifact");

	/**
	 * A blank value counts as missing, so "--store ''" is reported as a missing --store.
	 */
	private static String required(Map<String, String> values, String name) throws UsageException {
		String value = values.get(name);
		if (value == null || value.isBlank()) {
			throw new UsageException("--" + name + " is required");
		}
		return value;
	}

	/**
	 * The path is made absolute and normalized lexically; symbolic links are not resolved.
	 */
	private static Path requiredPath(Map<String, String> values, String name) throws UsageException {
		return Path.of(required(values, name)).toAbsolutePath().normalize();
	}

	private static Path optionalPath(String value) {
		return value == null ? null : Path.of(value).toAbsolutePath().normalize();
	}

	// Returns null when no compression option was given; otherwise starts from the shorthand (or fastest) and
	// applies each artifact override in order.
	private static BulkCompression parseCompression(Map<String, String> values, List<String> artifacts)
			throws UsageException {
		if (artifacts.isEmpty() && values.get("compression") == null
				&& values.get("compression-runs") == null
				&& values.get("compression-staged") == null) {
			// Null keeps the loader's own policy.
			return null;
		}
		BulkCompression compression = parseCompression(values);
		for (String artifact : artifacts) {
			// A key and a codec must both be present around the first '=': "=fast" and "plan=" are
			// rejected, and "a=b=c" splits into key "a" and codec "b=c".
			int separator = artifact.indexOf('=');
			if (separator <= 0 || separator == artifact.length() - 1) {
				throw new UsageException("--compression-artifact must be KEY=CODEC, but was: " + artifact);
			}
			String key = artifact.substring(0, separator);
			BulkCodec codec = parseCodec(artifact.substring(separator + 1), "--compression-artifact");
			try {
				// Overrides are applied in command-line order, so a later entry for the same
				// artifact or group wins; an unknown key surfaces from the policy as
				// IllegalArgumentException.
				compression = compression.with(key, codec);
			} catch (IllegalArgumentException unknownKey) {
				throw new UsageException("--compression-artifact does not know the key " + key
						+ "; run --help for the list of artifacts and groups");
			}
		}
		return compression;
	}

	/**
	 * Applied in a fixed order: shorthand, then run files, then staged inputs. For example,
	 * "--compression 9 --compression-staged none" gives LZ4 level 9 everywhere except the staged
	 * inputs, which are uncompressed.
	 */
	private static BulkCompression parseCompression(Map<String, String> values) throws UsageException {
		String shorthand = values.get("compression");
		BulkCompression compression = BulkCompression.FASTEST;
		if (shorthand != null) {
			try {
				compression = BulkCompression.parse(shorthand);
			} catch (IllegalArgumentException e) {
				throw new UsageException("--compression must be fastest, none, a level between 1 and 17, "
						+ "or runs=<codec>,staged=<codec>, but was: " + shorthand);
			}
		}
		String runFiles = values.get("compression-runs");
		if (runFiles != null) {
			compression = compression.withRunFiles(parseCodec(runFiles, "--compression-runs"));
		}
		String stagedInputs = values.get("compression-staged");
		if (stagedInputs != null) {
			compression = compression.withStagedInputs(parseCodec(stagedInputs, "--compression-staged"));
		}
		return compression;
	}

	private static BulkCodec parseCodec(String value, String option) throws UsageException {
		try {
			return BulkCodec.parse(value);
		} catch (IllegalArgumentException e) {
			throw new UsageException(option + " must be fast, none, or a level between 1 and 17, but was: "
					+ value);
		}
	}

	/**
	 * Case-insensitive: "Fast" and "RIO" map to their constants.
	 */
	private static LmdbBulkLoader.ParserMode parseParser(String value) throws UsageException {
		try {
			return LmdbBulkLoader.ParserMode.valueOf(value.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			throw new UsageException("--parser must be auto, fast, or rio");
		}
	}

	/**
	 * Only true or false, in any case, are accepted; "yes" or "1" is an error, and an absent
	 * option stays null.
	 */
	private static Boolean parseBoolean(String value, String option) throws UsageException {
		if (value == null) {
			return null;
		}
		if ("true".equalsIgnoreCase(value)) {
			return Boolean.TRUE;
		}
		if ("false".equalsIgnoreCase(value)) {
			return Boolean.FALSE;
		}
		throw new UsageException(option + " must be true or false");
	}

	/**
	 * The policy's own rejection message is kept and prefixed with the option name.
	 */
	private static BulkCapacityPolicy parseCapacity(String value, String option) throws UsageException {
		if (value == null) {
			return null;
		}
		try {
			return BulkCapacityPolicy.parse(value);
		} catch (IllegalArgumentException rejected) {
			throw new UsageException(option + ": " + rejected.getMessage());
		}
	}

	private static BulkCapacityPolicy capacityPolicy(String option, BulkCapacityPolicy requested,
			BulkCapacityPolicy recorded) throws UsageException {
		// A requested policy must match the one recorded for an unfinished run.
		if (requested != null && recorded != null && !requested.equals(recorded)) {
			throw new UsageException(option + " conflicts with recorded capacity " + recorded + ": requested "
					+ requested + ". Resume with the recorded policy or omit this option.");
		}
		// For example, no request with a recorded "factor:2" gives factor:2, and neither request
		// nor record gives default headroom.
		return requested != null ? requested : recorded != null ? recorded : BulkCapacityPolicy.defaultHeadroom();
	}

	/**
	 * Zero, negatives, non-numbers and values beyond int range (such as "3000000000") all give the
	 * same message.
	 */
	private static Integer parseInteger(String value, String option) throws UsageException {
		if (value == null) {
			return null;
		}
		try {
			int parsed = Integer.parseInt(value);
			if (parsed <= 0) {
				throw new NumberFormatException();
			}
			return parsed;
		} catch (NumberFormatException e) {
			throw new UsageException(option + " must be a positive integer");
		}
	}

	/**
	 * Trims, upper-cases and strips the first matching unit suffix, then multiplies with overflow
	 * detection. For example, "64MiB" gives 64 × 1,048,576 = 67,108,864 and "2 GB" gives
	 * 2,000,000,000. Fractions such as "1.5GiB", zero, and products beyond long range are
	 * rejected. No TiB suffix is recognised here.
	 */
	private static Long parseBytes(String value, String option) throws UsageException {
		if (value == null) {
			return null;
		}
		String normalized = value.trim().toUpperCase(Locale.ROOT);
		long multiplier = 1;
		for (Suffix suffix : Suffix.values()) {
			if (normalized.endsWith(suffix.text)) {
				multiplier = suffix.multiplier;
				normalized = normalized.substring(0, normalized.length() - suffix.text.length()).trim();
				break;
			}
		}
		try {
			long parsed = Math.multiplyExact(Long.parseLong(normalized), multiplier);
			if (parsed <= 0) {
				throw new NumberFormatException();
			}
			return parsed;
		} catch (ArithmeticException | NumberFormatException e) {
			throw new UsageException(option + " must be a positive byte count");
		}
	}

	/**
	 * Constants are checked in declaration order, and every text ends in "B", so the bare B must
	 * stay last; if it came first, "64MIB" would become "64MI" and fail. IEC units use powers of
	 * 1024 and SI units powers of 1000.
	 */
	private enum Suffix {
		GIB("GIB", 1024L * 1024 * 1024),
		GB("GB", 1_000_000_000L),
		MIB("MIB", 1024L * 1024),
		MB("MB", 1_000_000L),
		KIB("KIB", 1024L),
		KB("KB", 1_000L),
		B("B", 1L);

		private final String text;
		private final long multiplier;

		Suffix(String text, long multiplier) {
			this.text = text;
			this.multiplier = multiplier;
		}
	}

	/**
	 * Each mode supplies the listener the loader calls with progress snapshots; run passes it the
	 * error stream.
	 */
	private enum ProgressMode {
		PLAIN {
			@Override
			ProgressListener listener(PrintStream output) {
				return snapshot -> printPlainProgress(output, snapshot);
			}
		},
		JSON {
			@Override
			ProgressListener listener(PrintStream output) {
				return snapshot -> printJsonProgress(output, snapshot);
			}
		},
		NONE {
			@Override
			ProgressListener listener(PrintStream output) {
				return ProgressListener.NONE;
			}
		};

		abstract ProgressListener listener(PrintStream output);

		/**
		 * Case-insensitive, so "JSON" and "json" both select JSON.
		 */
		static ProgressMode parse(String value) throws UsageException {
			try {
				return ProgressMode.valueOf(value.toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				throw new UsageException("--progress must be plain, json, or none");
			}
		}
	}

	/**
	 * One line per snapshot; the byte rate is converted to MiB/s by dividing by 1,048,576, and
	 * missing index data prints as "none".
	 */
	private static void printPlainProgress(PrintStream output, ProgressSnapshot snapshot) {
		output.printf(Locale.ROOT,
				"Phase %d/%d phase=%s phase-ops=%d total-ops=%d ops/s=%.1f avg-ops/s=%.1f MiB/s=%.2f "
						+ "active-indexes=%s index-event=%s workers=%d queue-batches=%d resumed=%s complete=%s%n",
				snapshot.phaseNumber(), snapshot.phaseCount(), snapshot.phase(), snapshot.phaseOperations(),
				snapshot.totalOperations(), snapshot.currentOperationsPerSecond(),
				snapshot.averageOperationsPerSecond(),
				snapshot.currentBytesPerSecond() / (1024.0 * 1024.0),
				formatActiveIndexes(snapshot.activeIndexes()), formatIndexProgress(snapshot.indexEvent()),
				snapshot.workers(), snapshot.queueBatches(), snapshot.resumed(), snapshot.phaseComplete());
	}

	/**
	 * Writes one JSON object per line. Index names and stages go through jsonString, while the
	 * numbers use Locale.ROOT so decimal points stay dots.
	 */
	private static void printJsonProgress(PrintStream output, ProgressSnapshot snapshot) {
		output.printf(Locale.ROOT,
				"{\"phase\":\"%s\",\"phaseNumber\":%d,\"phaseCount\":%d,\"phaseOperations\":%d,"
						+ "\"totalOperations\":%d,\"activeIndexes\":%s,\"indexEvent\":%s,"
						+ "\"currentOperationsPerSecond\":%.3f,\"averageOperationsPerSecond\":%.3f,"
						+ "\"currentBytesPerSecond\":%.3f,\"elapsedMillis\":%d,\"workers\":%d,"
						+ "\"queueBatches\":%d,\"resumed\":%s,\"phaseComplete\":%s}%n",
				snapshot.phase(), snapshot.phaseNumber(), snapshot.phaseCount(), snapshot.phaseOperations(),
				snapshot.totalOperations(), formatJsonActiveIndexes(snapshot.activeIndexes()),
				formatJsonIndexProgress(snapshot.indexEvent()), snapshot.currentOperationsPerSecond(),
				snapshot.averageOperationsPerSecond(), snapshot.currentBytesPerSecond(), snapshot.elapsedMillis(),
				snapshot.workers(), snapshot.queueBatches(), snapshot.resumed(), snapshot.phaseComplete());
	}

	/**
	 * An empty list prints "none"; otherwise entries are bracketed and comma-separated.
	 */
	private static String formatActiveIndexes(List<ProgressSnapshot.IndexProgress> indexes) {
		if (indexes.isEmpty()) {
			return "none";
		}
		StringJoiner joiner = new StringJoiner(", ", "[", "]");
		for (ProgressSnapshot.IndexProgress index : indexes) {
			joiner.add(formatIndexProgress(index));
		}
		return joiner.toString();
	}

	private static String formatIndexProgress(ProgressSnapshot.IndexProgress index) {
		if (index == null) {
			return "none";
		}
		return String.format(Locale.ROOT, "%s %s %d/%d stage=%s complete=%s", index.family(), index.name(),
				index.number(), index.count(), index.stage(), index.complete());
	}

	/**
	 * Unlike the plain form, an empty list prints as the JSON array [] so consumers always get an
	 * array.
	 */
	private static String formatJsonActiveIndexes(List<ProgressSnapshot.IndexProgress> indexes) {
		StringJoiner joiner = new StringJoiner(",", "[", "]");
		for (ProgressSnapshot.IndexProgress index : indexes) {
			joiner.add(formatJsonIndexProgress(index));
		}
		return joiner.toString();
	}

	/**
	 * A missing index event is written as JSON null rather than an empty object.
	 */
	private static String formatJsonIndexProgress(ProgressSnapshot.IndexProgress index) {
		if (index == null) {
			return "null";
		}
		return "{\"family\":" + jsonString(index.family().name()) + ",\"name\":"
				+ jsonString(index.name()) + ",\"number\":" + index.number() + ",\"count\":"
				+ index.count() + ",\"stage\":" + jsonString(index.stage().name()) + ",\"complete\":"
				+ index.complete() + "}";
	}

	private static String jsonString(String value) {
		StringBuilder escaped = new StringBuilder(value.length() + 2).append('"');
		for (int index = 0; index < value.length(); index++) {
			char character = value.charAt(index);
			switch (character) {
				case '"' -> escaped.append("\\\"");
				case '\\' -> escaped.append("\\\\");
				case '\b' -> escaped.append("\\b");
				case '\f' -> escaped.append("\\f");
				case '\n' -> escaped.append("\\n");
				case '\r' -> escaped.append("\\r");
				case '\t' -> escaped.append("\\t");
				default -> {
					if (character < 0x20) {
						escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
					} else {
						escaped.append(character);
					}
				}
			}
		}
		return escaped.append('"').toString();
	}

	/**
	 * Checked exception for operator errors; its message is printed followed by the usage text,
	 * and run turns it into USAGE_ERROR.
	 */
	private static class UsageException extends Exception {

		private static final long serialVersionUID = 1L;

		private UsageException(String message) {
			super(message);
		}
	}
}
