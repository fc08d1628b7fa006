/*
 * Reads an ID-quad spool once, in ordinal order, and feeds every quad to one external sorter per
 * configured index ordering. Each sorter is either a long-tuple sorter that stores the four IDs
 * permuted into index order, or a byte-key sorter keyed by TripleIndex.encodeKey with the
 * canonical quad as the value, chosen by a predicate on the specification. After the scan, each
 * sorter is finished into a sorted file, serially or through a scheduler. The first finished run
 * is then read again to emit one context ID per distinct statement into a separately sorted
 * contexts file. The resulting object owns all these files and deletes them on close; a failed
 * build closes its sorters and removes partial outputs.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.rdf4j.sail.lmdb.TripleIndex;

/** Builds sorted statement triple and context artifacts from a gap-free ID-quad spool. */
final class StatementIndexBulkRecords implements AutoCloseable {

	/**
	 * Used when the configured index string is null or blank.
	 */
	private static final String DEFAULT_INDEXES = "spoc,posc,ospc";
	/**
	 * Four IDs per quad in canonical order s, p, o, c; also the required length of every index
	 * specification.
	 */
	private static final int COMPONENT_COUNT = 4;

	/**
	 * As built here, exactly one of tuples and encodedRecords is non-null for each run.
	 */
	record IndexRun(String specification, ExternalLongTupleSorter.SortedTupleFile tuples,
			ExternalByteKeySorter.SortedRecordFile encodedRecords) {
		Path path() {
			return tuples != null ? tuples.path() : encodedRecords.path();
		}
	}

	private final List<IndexRun> runs;
	private final ExternalLongTupleSorter.SortedTupleFile contexts;

	private StatementIndexBulkRecords(List<IndexRun> runs, ExternalLongTupleSorter.SortedTupleFile contexts) {
		this.runs = List.copyOf(runs);
		this.contexts = contexts;
	}

	/**
	 * The public overloads fill in defaults before delegating to the full private form:
	 * TripleIndex::usesUnsignedTupleOrder as the tuple-order predicate, a no-op spill observer,
	 * and null scheduler or progress where not given.
	 */
	static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace, String configuredIndexes,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal) throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, TripleIndex::usesUnsignedTupleOrder, null, () -> {}, null);
	}

	/**
	 * With no scheduler, the sorted runs are finished serially.
	 */
	static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace, String configuredIndexes,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, Predicate<String> tupleOrderEquivalence) throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, tupleOrderEquivalence, null, () -> {}, null);
	}

	static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace, String configuredIndexes,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler) throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, TripleIndex::usesUnsignedTupleOrder, scheduler, () -> {}, null);
	}

	static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace, String configuredIndexes,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, Runnable spillOutputObserver)
			throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, TripleIndex::usesUnsignedTupleOrder, scheduler,
				spillOutputObserver, null);
	}

	static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace, String configuredIndexes,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, Runnable spillOutputObserver,
			BulkLoadProgress progress) throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles,
				compression, cancellationSignal, TripleIndex::usesUnsignedTupleOrder, scheduler,
				spillOutputObserver, progress);
	}

	private static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, Predicate<String> tupleOrderEquivalence,
			BulkTaskScheduler scheduler) throws IOException {
		return build(spool, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles, compression,
				cancellationSignal, tupleOrderEquivalence, scheduler, () -> {}, null);
	}

	private static StatementIndexBulkRecords build(ResolvedIdQuadSpool spool, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, Predicate<String> tupleOrderEquivalence,
			BulkTaskScheduler scheduler, Runnable spillOutputObserver, BulkLoadProgress progress)
			throws IOException {
		List<String> specifications = parseSpecifications(configuredIndexes);
		long readerBytes = spool.scanReaderMemoryEstimateBytes();
		long spillOutputBytes = BulkLz4.mergeOutputMemoryBytes(compression.codecFor(BulkArtifact.STATEMENT_INDEXES));
		// Budget left for index sorters after subtracting the spool reader, two spill output
		// buffers, 1024 plus 4096 bytes of fixed slack and asynchronous spill metadata for four;
		// clamped at zero rather than going negative.
		long sorterMemory = Math.max(0L,
				memoryBudgetBytes - readerBytes - (2L * spillOutputBytes) - 1024L - 4L * 1024L
						- ExternalLongTupleSorter.asynchronousSpillMetadataBytes(4));
		// Split evenly between specifications, e.g. 90,000,000 bytes over three indexes gives
		// 30,000,000 each; a zero remainder still gives each sorter 64 bytes.
		long perSorterBudget = Math.max(64L, sorterMemory / specifications.size());
		// Open files are split the same way but never below three, so maxOpenFiles 4 with three
		// indexes gives each sorter 3 and the total exceeds the limit.
		int perSorterOpenFiles = Math.max(3, maxOpenFiles / specifications.size());
		// These three lists stay index-aligned with specifications; null placeholders mark the
		// sorter kind not used at each position.
		List<ExternalLongTupleSorter> tupleSorters = new ArrayList<>(specifications.size());
		List<ExternalByteKeySorter> encodedSorters = new ArrayList<>(specifications.size());
		List<Path> sortedOutputs = new ArrayList<>(specifications.size());
		try {
			for (String specification : specifications) {
				// The output path is recorded before the sorter is created, so the failure path
				// can delete it regardless of how far construction got.
				sortedOutputs.add(workspace.resolve("index-" + specification + "-sorted.bin"));
				// Accepted specifications sort permuted long tuples directly; the rest sort
				// records by their encoded key bytes.
				if (tupleOrderEquivalence.test(specification)) {
					tupleSorters.add(new ExternalLongTupleSorter(workspace, "index-" + specification,
							COMPONENT_COUNT, perSorterBudget, perSorterOpenFiles,
							compression.codecFor(BulkArtifact.STATEMENT_INDEXES), scheduler, spillOutputObserver));
					encodedSorters.add(null);
				} else {
					tupleSorters.add(null);
					encodedSorters.add(new ExternalByteKeySorter(workspace, "index-key-" + specification,
							perSorterBudget, perSorterOpenFiles,
							compression.codecFor(BulkArtifact.STATEMENT_INDEXES), scheduler, spillOutputObserver));
				}
			}
			// The scan reservation takes the largest single synchronous spill estimate across both
			// sorter kinds, not their sum.
			long synchronousSpillBytes = 0L;
			for (ExternalLongTupleSorter sorter : tupleSorters) {
				if (sorter != null) {
					synchronousSpillBytes = Math.max(synchronousSpillBytes,
							sorter.synchronousSpillMemoryEstimateBytes());
				}
			}
			for (ExternalByteKeySorter sorter : encodedSorters) {
				if (sorter != null) {
					synchronousSpillBytes = Math.max(synchronousSpillBytes,
							sorter.synchronousSpillMemoryEstimateBytes());
				}
			}
			// Without a scheduler the scope is null, which try-with-resources skips on close; an
			// empty spool reserves neither the 1024 bytes nor the extra unit in the last argument.
			try (BulkTaskScheduler.ResourceScope scan = scheduler == null ? null
					: scheduler.reserveScanEnvelope(readerBytes, spool.scanReaderFileDescriptorEstimate(),
							spool.statements() == 0L ? 0L : 1024L, synchronousSpillBytes,
							spool.statements() == 0L ? 0 : 1)) {
				// Every index is reported in the SCAN stage up front, with a 1-based position,
				// because one pass feeds them all.
				if (progress != null) {
					for (int index = 0; index < specifications.size(); index++) {
						progress.startIndex(ProgressSnapshot.IndexFamily.STATEMENT, specifications.get(index),
								index + 1, specifications.size(), ProgressSnapshot.IndexStage.SCAN);
					}
				}
				scanOnce(spool, specifications, tupleSorters, encodedSorters, compression, cancellationSignal,
						scheduler);
			}
			List<IndexRun> runs = scheduler == null
					? finishSerially(specifications, sortedOutputs, tupleSorters, encodedSorters,
							cancellationSignal, progress)
					: finishConcurrently(specifications, sortedOutputs, tupleSorters, encodedSorters,
							cancellationSignal, scheduler, progress);
			// Every run holds the same quads in a different order, so the first run is enough to
			// derive contexts; parseSpecifications guarantees at least one run exists.
			ExternalLongTupleSorter.SortedTupleFile contexts = buildContexts(runs.getFirst(), workspace,
					memoryBudgetBytes, maxOpenFiles, compression, cancellationSignal, scheduler);
			return new StatementIndexBulkRecords(runs, contexts);
		} catch (IOException | RuntimeException | Error failure) {
			closeSorters(tupleSorters, failure);
			closeSorters(encodedSorters, failure);
			deletePartialFiles(sortedOutputs, workspace.resolve("contexts-sorted.bin"), failure);
			throw failure;
		}
	}

	/**
	 * Finishes each sorter in specification order, checking cancellation before each merge and
	 * bracketing it with MERGE and completion progress events.
	 */
	private static List<IndexRun> finishSerially(List<String> specifications, List<Path> outputs,
			List<ExternalLongTupleSorter> tupleSorters, List<ExternalByteKeySorter> encodedSorters,
			BooleanSupplier cancellationSignal, BulkLoadProgress progress) throws IOException {
		List<IndexRun> runs = new ArrayList<>(specifications.size());
		for (int i = 0; i < specifications.size(); i++) {
			checkCancelled(cancellationSignal);
			String specification = specifications.get(i);
			if (progress != null) {
				progress.indexStage(ProgressSnapshot.IndexFamily.STATEMENT, specification,
						ProgressSnapshot.IndexStage.MERGE);
			}
			ExternalLongTupleSorter tupleSorter = tupleSorters.get(i);
			if (tupleSorter != null) {
				runs.add(new IndexRun(specification, tupleSorter.finish(outputs.get(i)), null));
			} else {
				runs.add(new IndexRun(specification, null, encodedSorters.get(i).finish(outputs.get(i))));
			}
			if (progress != null) {
				progress.completeIndex(ProgressSnapshot.IndexFamily.STATEMENT, specification);
			}
		}
		return runs;
	}

	/**
	 * All sorters get prepareFinish before any merge is scheduled. Each merge is then wrapped as
	 * work carrying its memory estimate, file-descriptor count and serial-memory-floor flag for
	 * the scheduler. The scheduler's result list becomes the run list, whose first entry feeds the
	 * contexts build.
	 */
	private static List<IndexRun> finishConcurrently(List<String> specifications, List<Path> outputs,
			List<ExternalLongTupleSorter> tupleSorters, List<ExternalByteKeySorter> encodedSorters,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, BulkLoadProgress progress)
			throws IOException {
		for (ExternalLongTupleSorter sorter : tupleSorters) {
			if (sorter != null) {
				sorter.prepareFinish();
			}
		}
		for (ExternalByteKeySorter sorter : encodedSorters) {
			if (sorter != null) {
				sorter.prepareFinish();
			}
		}
		List<BulkTaskScheduler.Work<IndexRun>> work = new ArrayList<>(specifications.size());
		for (int i = 0; i < specifications.size(); i++) {
			// Effectively final copy of the loop index for capture by the lambda.
			int index = i;
			ExternalLongTupleSorter tupleSorter = tupleSorters.get(index);
			ExternalByteKeySorter encodedSorter = encodedSorters.get(index);
			long memoryBytes = tupleSorter != null ? tupleSorter.mergeMemoryEstimateBytes()
					: encodedSorter.mergeMemoryEstimateBytes();
			int fileDescriptors = tupleSorter != null ? tupleSorter.mergeFileDescriptorCount()
					: encodedSorter.mergeFileDescriptorCount();
			boolean minimumMemoryFloor = tupleSorter != null ? tupleSorter.requiresSerialMemoryFloor()
					: encodedSorter.requiresSerialMemoryFloor();
			work.add(new BulkTaskScheduler.Work<>(memoryBytes, fileDescriptors, () -> {
				checkCancelled(cancellationSignal);
				String specification = specifications.get(index);
				if (progress != null) {
					progress.indexStage(ProgressSnapshot.IndexFamily.STATEMENT, specification,
							ProgressSnapshot.IndexStage.MERGE);
				}
				IndexRun run = tupleSorter != null
						? new IndexRun(specifications.get(index), tupleSorter.finish(outputs.get(index)), null)
						: new IndexRun(specifications.get(index), null,
								encodedSorter.finish(outputs.get(index)));
				if (progress != null) {
					progress.completeIndex(ProgressSnapshot.IndexFamily.STATEMENT, specification);
				}
				return run;
			}, minimumMemoryFloor));
		}
		return scheduler.runOrdered(work);
	}

	/**
	 * Tries to delete every listed output and the contexts file; each deletion failure is added to
	 * the original failure instead of stopping the loop.
	 */
	private static void deletePartialFiles(List<Path> outputs, Path contexts, Throwable failure) {
		for (Path output : outputs) {
			try {
				Files.deleteIfExists(output);
			} catch (IOException cleanupFailure) {
				failure.addSuppressed(cleanupFailure);
			}
		}
		try {
			Files.deleteIfExists(contexts);
		} catch (IOException cleanupFailure) {
			failure.addSuppressed(cleanupFailure);
		}
	}

	List<IndexRun> runs() {
		return runs;
	}

	ExternalLongTupleSorter.SortedTupleFile contexts() {
		return contexts;
	}

	/**
	 * Attempts every deletion even after one fails; the first IOException is thrown with later
	 * ones suppressed.
	 */
	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (IndexRun run : runs) {
			try {
				Files.deleteIfExists(run.path());
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		try {
			Files.deleteIfExists(contexts.path());
		} catch (IOException e) {
			if (failure == null) {
				failure = e;
			} else {
				failure.addSuppressed(e);
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Runs a one-component sorter with the whole memory and file budget, since the index sorters
	 * have already finished. The sorter is closed by try-with-resources after finish has written
	 * contexts-sorted.bin.
	 */
	private static ExternalLongTupleSorter.SortedTupleFile buildContexts(IndexRun source, Path workspace,
			long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler) throws IOException {
		try (ExternalLongTupleSorter sorter = new ExternalLongTupleSorter(workspace, "contexts", 1,
				memoryBudgetBytes, maxOpenFiles, compression.codecFor(BulkArtifact.STATEMENT_INDEXES),
				scheduler, () -> {})) {
			if (source.tuples() != null) {
				addTupleContexts(source, sorter, cancellationSignal);
			} else {
				addEncodedContexts(source, sorter, cancellationSignal);
			}
			return sorter.finish(workspace.resolve("contexts-sorted.bin"));
		}
	}

	/**
	 * The source tuples are sorted, so duplicate statements are adjacent and comparing against the
	 * previous tuple removes them. contextPosition comes from where 'c' sits in the specification,
	 * e.g. 3 for "spoc" and 0 for "cspo". hasPrevious is a one-element array because the lambda
	 * cannot reassign a local.
	 */
	private static void addTupleContexts(IndexRun source, ExternalLongTupleSorter sorter,
			BooleanSupplier cancellationSignal) throws IOException {
		long[] previous = new long[COMPONENT_COUNT];
		boolean[] hasPrevious = { false };
		int contextPosition = source.specification().indexOf('c');
		source.tuples().forEach(tuple -> {
			checkCancelled(cancellationSignal);
			if (!hasPrevious[0] || !Arrays.equals(previous, tuple)) {
				sorter.add1(tuple[contextPosition]);
				System.arraycopy(tuple, 0, previous, 0, COMPONENT_COUNT);
				hasPrevious[0] = true;
			}
		});
	}

	/**
	 * Records with the same key as the previous one are skipped only if their value matches too;
	 * the same key with a different value fails as a collision.
	 */
	private static void addEncodedContexts(IndexRun source, ExternalLongTupleSorter sorter,
			BooleanSupplier cancellationSignal) throws IOException {
		byte[][] previousKey = { null };
		byte[][] previousValue = { null };
		source.encodedRecords().forEach((key, value) -> {
			checkCancelled(cancellationSignal);
			// Values must be exactly 32 bytes, four longs, for the offset-24 read below to be
			// valid.
			if (value.length != Long.BYTES * COMPONENT_COUNT) {
				throw new IOException("Encoded statement index value must contain four longs for "
						+ source.specification());
			}
			if (previousKey[0] != null && Arrays.equals(previousKey[0], key)) {
				if (!Arrays.equals(previousValue[0], value)) {
					throw new IOException("Encoded statement index key collision for "
							+ source.specification());
				}
				return;
			}
			// the context id is the last of the four canonical longs
			sorter.add1(ByteBuffer.wrap(value).getLong(24));
			// Clones keep the saved key and value independent of the arrays passed to the
			// callback.
			previousKey[0] = key.clone();
			previousValue[0] = value.clone();
		});
	}

	/**
	 * Tokens are split on commas, spaces, tabs, CR and LF, lowercased, and deduplicated in
	 * first-seen order. For example " SPOC, posc spoc" yields [spoc, posc]. Input with only
	 * separators, such as ", ,", produces no tokens and is rejected.
	 */
	static List<String> parseSpecifications(String configuredIndexes) {
		Set<String> specifications = new LinkedHashSet<>();
		String source = configuredIndexes == null || configuredIndexes.isBlank()
				? DEFAULT_INDEXES
				: configuredIndexes;
		StringTokenizer tokens = new StringTokenizer(source, ", \t\r\n");
		while (tokens.hasMoreTokens()) {
			String specification = tokens.nextToken().toLowerCase(Locale.ROOT);
			validateSpecification(specification, source);
			specifications.add(specification);
		}
		if (specifications.isEmpty()) {
			throw new IllegalArgumentException("At least one statement index is required");
		}
		return List.copyOf(specifications);
	}

	/**
	 * A specification must be four characters, each one of s, p, o, c, with none repeated. "spos"
	 * fails at the second s, and "spox" fails inside component.
	 */
	private static void validateSpecification(String specification, String source) {
		if (specification.length() != COMPONENT_COUNT) {
			throw new IllegalArgumentException("Invalid statement index '" + specification
					+ "' in specification: " + source);
		}
		boolean[] seen = new boolean[COMPONENT_COUNT];
		for (int i = 0; i < COMPONENT_COUNT; i++) {
			int component = component(specification.charAt(i));
			if (seen[component]) {
				throw new IllegalArgumentException("Invalid statement index '" + specification
						+ "' in specification: " + source);
			}
			seen[component] = true;
		}
	}

	/**
	 * Each spool record is an ordinal followed by four longs, read through an integrity-checking
	 * stream bound to the spool's content digest. Ordinals must run 0, 1, 2, ... with no gaps. EOF
	 * while reading an ordinal is a normal end only if the count equals spool.statements(). EOF
	 * inside the four IDs is reported as truncation.
	 */
	private static void scanOnce(ResolvedIdQuadSpool spool, List<String> specifications,
			List<ExternalLongTupleSorter> tupleSorters, List<ExternalByteKeySorter> encodedSorters,
			BulkCompression compression, BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler)
			throws IOException {
		try (DataInputStream input = BulkArtifactIntegrity.input(
				BulkLz4.input(spool.path(), compression.codecFor(BulkArtifact.ID_QUADS), scheduler),
				spool.path(), spool.contentDigest())) {
			long expectedOrdinal = 0L;
			long[] quad = new long[COMPONENT_COUNT];
			while (true) {
				long ordinal;
				try {
					ordinal = input.readLong();
				} catch (EOFException e) {
					if (expectedOrdinal != spool.statements()) {
						throw new IOException("ID-quad spool expected " + spool.statements()
								+ " statements but contained " + expectedOrdinal);
					}
					return;
				}
				checkCancelled(cancellationSignal);
				if (ordinal != expectedOrdinal) {
					throw new IOException(
							"ID-quad spool expected ordinal " + expectedOrdinal + " but got " + ordinal);
				}
				try {
					for (int component = 0; component < COMPONENT_COUNT; component++) {
						quad[component] = input.readLong();
					}
				} catch (EOFException e) {
					throw new IOException("Truncated ID-quad spool at ordinal " + ordinal, e);
				}
				for (int index = 0; index < specifications.size(); index++) {
					String specification = specifications.get(index);
					ExternalLongTupleSorter tupleSorter = tupleSorters.get(index);
					if (tupleSorter != null) {
						// Permutes the canonical quad into index order, e.g. "posc" adds quad[1],
						// quad[2], quad[0], quad[3].
						tupleSorter.add4(quad[component(specification.charAt(0))],
								quad[component(specification.charAt(1))],
								quad[component(specification.charAt(2))],
								quad[component(specification.charAt(3))]);
					} else {
						// The encoded path gives encodeKey the canonical s, p, o, c order plus the
						// specification, and stores the canonical quad as the value for collision
						// checks and context extraction.
						encodedSorters.get(index).add(
								TripleIndex.encodeKey(specification, quad[0], quad[1], quad[2], quad[3]),
								encodeCanonicalQuad(quad));
					}
				}
				expectedOrdinal++;
			}
		}
	}

	/**
	 * ByteBuffer writes big-endian, so the context ID occupies bytes 24 to 31, where
	 * addEncodedContexts reads it.
	 */
	private static byte[] encodeCanonicalQuad(long[] quad) {
		return ByteBuffer.allocate(COMPONENT_COUNT * Long.BYTES)
				.putLong(quad[0]).putLong(quad[1]).putLong(quad[2]).putLong(quad[3]).array();
	}

	/**
	 * Null placeholders are skipped, and any close failure, including Errors, is added to the
	 * original failure so every sorter still gets closed.
	 */
	private static void closeSorters(List<? extends AutoCloseable> sorters, Throwable failure) {
		for (AutoCloseable sorter : sorters) {
			if (sorter == null) {
				continue;
			}
			try {
				sorter.close();
			} catch (Throwable closeFailure) {
				failure.addSuppressed(closeFailure);
			}
		}
	}

	/**
	 * Maps a specification letter to its position in the canonical quad array.
	 */
	private static int component(char field) {
		return switch (field) {
		case 's' -> 0;
		case 'p' -> 1;
		case 'o' -> 2;
		case 'c' -> 3;
		default -> throw new IllegalArgumentException("Unknown statement index field: " + field);
		};
	}

	/**
	 * Thread.isInterrupted leaves the interrupt flag set. The unchecked CancellationException can
	 * escape the forEach lambdas and scheduled work without being declared.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}
}
