/*
 * Turns one sorted file of four-long tuples into one sorted file per triple-term index order, for
 * example spoc or cspo. Each source tuple is reordered into every index order and fed to that
 * order's external sorter. After the scan, the sorters are finished one after another, or through
 * the scheduler when one is given. The memory and open-file budgets are split evenly across the
 * sorters. The returned runs own their sorted files and delete them on close; if the build fails,
 * every sorter is closed and every planned output is deleted.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

final class TripleTermIndexBulkRecords implements AutoCloseable {

	/**
	 * The required orders are added before the configured ones, so they always come first in the
	 * resulting list.
	 */
	private static final String REQUIRED_INDEXES = "spoc,cspo";
	private static final String DISABLED_INDEXES = "none";

	private final List<IndexRun> runs;

	private TripleTermIndexBulkRecords(List<IndexRun> runs) {
		this.runs = List.copyOf(runs);
	}

	static TripleTermIndexBulkRecords build(ExternalLongTupleSorter.SortedTupleFile source, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal) throws IOException {
		return build(source, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles, compression,
				cancellationSignal, null);
	}

	static TripleTermIndexBulkRecords build(ExternalLongTupleSorter.SortedTupleFile source, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler) throws IOException {
		return build(source, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles, compression,
				cancellationSignal, scheduler, () -> {
				}, () -> {
				});
	}

	static TripleTermIndexBulkRecords build(ExternalLongTupleSorter.SortedTupleFile source, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, Runnable spillOutputObserver,
			Runnable spillSubmittedObserver) throws IOException {
		return build(source, workspace, configuredIndexes, memoryBudgetBytes, maxOpenFiles, compression,
				cancellationSignal, scheduler, spillOutputObserver, spillSubmittedObserver, null);
	}

	static TripleTermIndexBulkRecords build(ExternalLongTupleSorter.SortedTupleFile source, Path workspace,
			String configuredIndexes, long memoryBudgetBytes, int maxOpenFiles, BulkCompression compression,
			BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler, Runnable spillOutputObserver,
			Runnable spillSubmittedObserver, BulkLoadProgress progress) throws IOException {
		// The list is empty only when the configuration is "none", because every other value still
		// yields the required orders.
		List<String> specifications = specifications(configuredIndexes);
		if (specifications.isEmpty()) {
			return new TripleTermIndexBulkRecords(List.of());
		}
		long sourceReaderBytes = source.scanReaderMemoryEstimateBytes();
		long spillOutputBytes = BulkLz4.mergeOutputMemoryBytes(
				compression.codecFor(BulkArtifact.TRIPLE_TERM_INDEXES));
		// Sorter memory is the budget minus the scan reader, two spill output buffers, 5120 fixed
		// bytes and the metadata for four-wide asynchronous spills, floored at zero; for example
		// 1,000,000 − 100,000 − 2×50,000 − 5,120 − 6,000 = 788,880.
		long sorterMemory = Math.max(0L,
				memoryBudgetBytes - sourceReaderBytes
						- 2L * spillOutputBytes - 1024L - 4096L -
						ExternalLongTupleSorter.asynchronousSpillMetadataBytes(4));
		// Each sorter gets an equal share, at least 64 bytes and 3 files; with 4 orders and 10
		// open files, 10/4 = 2 is raised to 3, so the total can exceed maxOpenFiles.
		long perSorterBudget = Math.max(64L, sorterMemory / specifications.size());
		int perSorterOpenFiles = Math.max(3, maxOpenFiles / specifications.size());
		List<ExternalLongTupleSorter> sorters = new ArrayList<>(specifications.size());
		List<Path> sortedOutputs = new ArrayList<>(specifications.size());
		try {
			for (String specification : specifications) {
				// The output path is recorded before its sorter is built, so the failure cleanup
				// also deletes it if construction throws.
				sortedOutputs.add(workspace.resolve("term-index-" + specification + "-sorted.bin"));
				sorters.add(new ExternalLongTupleSorter(workspace, "term-index-" + specification, 4, perSorterBudget,
						perSorterOpenFiles, compression.codecFor(BulkArtifact.TRIPLE_TERM_INDEXES),
						scheduler, spillOutputObserver, spillSubmittedObserver));
			}
			// Only the largest synchronous spill estimate is reserved, as one allowance for the
			// whole scan.
			long synchronousSpillBytes = sorters.stream()
					.mapToLong(ExternalLongTupleSorter::synchronousSpillMemoryEstimateBytes)
					.max()
					.orElse(0L);
			// A null resource is legal in try-with-resources, so without a scheduler nothing is
			// reserved; an empty source reserves no spill allowance.
			try (BulkTaskScheduler.ResourceScope scan = scheduler == null ? null
					: scheduler.reserveScanEnvelope(sourceReaderBytes, source.scanReaderFileDescriptorEstimate(),
							source.rows() == 0L ? 0L : 1024L,
							source.rows() == 0L ? 0L : synchronousSpillBytes,
							source.rows() == 0L ? 0 : 1)) {
				if (progress != null) {
					// Every order is announced at the SCAN stage up front, with its 1-based
					// position, because one scan feeds them all.
					for (int index = 0; index < specifications.size(); index++) {
						progress.startIndex(ProgressSnapshot.IndexFamily.TRIPLE_TERM, specifications.get(index),
								index + 1, specifications.size(), ProgressSnapshot.IndexStage.SCAN);
					}
				}
				// Cancellation is checked once per tuple; component maps each letter to a tuple
				// slot, so "cspo" adds tuple[3], tuple[0], tuple[1], tuple[2].
				source.forEach(tuple -> {
					checkCancelled(cancellationSignal);
					for (int i = 0; i < specifications.size(); i++) {
						String specification = specifications.get(i);
						sorters.get(i).add4(tuple[component(specification.charAt(0))],
								tuple[component(specification.charAt(1))], tuple[component(specification.charAt(2))],
								tuple[component(specification.charAt(3))]);
					}
				}, scheduler);
			}
			// The scan reservation is already closed at this point, so the merges do not run under
			// it.
			List<IndexRun> runs = scheduler == null
					? finishSerially(specifications, sortedOutputs, sorters, cancellationSignal, progress)
					: finishConcurrently(specifications, sortedOutputs, sorters, cancellationSignal, scheduler,
							progress);
			return new TripleTermIndexBulkRecords(runs);
		} catch (IOException | RuntimeException | Error failure) {
			for (ExternalLongTupleSorter sorter : sorters) {
				try {
					sorter.close();
				} catch (Throwable closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			}
			for (Path output : sortedOutputs) {
				try {
					Files.deleteIfExists(output);
				} catch (IOException cleanupFailure) {
					failure.addSuppressed(cleanupFailure);
				}
			}
			throw failure;
		}
	}

	/**
	 * Merges the orders one at a time in list order, checking for cancellation before each merge.
	 */
	private static List<IndexRun> finishSerially(List<String> specifications, List<Path> outputs,
			List<ExternalLongTupleSorter> sorters, BooleanSupplier cancellationSignal, BulkLoadProgress progress)
			throws IOException {
		List<IndexRun> runs = new ArrayList<>(specifications.size());
		for (int i = 0; i < specifications.size(); i++) {
			checkCancelled(cancellationSignal);
			String specification = specifications.get(i);
			if (progress != null) {
				progress.indexStage(ProgressSnapshot.IndexFamily.TRIPLE_TERM, specification,
						ProgressSnapshot.IndexStage.MERGE);
			}
			runs.add(new IndexRun(specification, sorters.get(i).finish(outputs.get(i))));
			if (progress != null) {
				progress.completeIndex(ProgressSnapshot.IndexFamily.TRIPLE_TERM, specification);
			}
		}
		return runs;
	}

	private static List<IndexRun> finishConcurrently(List<String> specifications, List<Path> outputs,
			List<ExternalLongTupleSorter> sorters, BooleanSupplier cancellationSignal, BulkTaskScheduler scheduler,
			BulkLoadProgress progress) throws IOException {
		// The merge memory and descriptor estimates are read only after prepareFinish has been
		// called on every sorter.
		for (ExternalLongTupleSorter sorter : sorters) {
			sorter.prepareFinish();
		}
		List<BulkTaskScheduler.Work<IndexRun>> work = new ArrayList<>(specifications.size());
		for (int i = 0; i < specifications.size(); i++) {
			// A copy of the loop counter is taken because the lambda can only capture an
			// effectively final variable.
			int index = i;
			ExternalLongTupleSorter sorter = sorters.get(index);
			long memoryBytes = sorter.mergeMemoryEstimateBytes();
			work.add(new BulkTaskScheduler.Work<>(memoryBytes, sorter.mergeFileDescriptorCount(), () -> {
				checkCancelled(cancellationSignal);
				String specification = specifications.get(index);
				if (progress != null) {
					progress.indexStage(ProgressSnapshot.IndexFamily.TRIPLE_TERM, specification,
							ProgressSnapshot.IndexStage.MERGE);
				}
				IndexRun run = new IndexRun(specification, sorter.finish(outputs.get(index)));
				if (progress != null) {
					progress.completeIndex(ProgressSnapshot.IndexFamily.TRIPLE_TERM, specification);
				}
				return run;
			}, sorter.requiresSerialMemoryFloor()));
		}
		return scheduler.runOrdered(work);
	}

	List<IndexRun> runs() {
		return runs;
	}

	/**
	 * Tries to delete every run's file; the first IOException is thrown only after all deletions,
	 * with later ones suppressed on it.
	 */
	@Override
	public void close() throws IOException {
		IOException failure = null;
		for (IndexRun run : runs) {
			try {
				Files.deleteIfExists(run.tuples().path());
			} catch (IOException e) {
				if (failure == null) {
					failure = e;
				} else {
					failure.addSuppressed(e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Lower-cases the configured orders and removes duplicates, keeping the order of first
	 * appearance; "POSC, spoc" gives [spoc, cspo, posc].
	 */
	static List<String> specifications(String configuredIndexes) {
		if (isDisabled(configuredIndexes)) {
			return List.of();
		}
		Set<String> specifications = new LinkedHashSet<>();
		addSpecifications(specifications, REQUIRED_INDEXES);
		addSpecifications(specifications, configuredIndexes);
		return List.copyOf(specifications);
	}

	private static boolean isDisabled(String configuredIndexes) {
		// Null does not disable the indexes; it leaves only the required orders.
		return configuredIndexes != null && configuredIndexes.trim().equalsIgnoreCase(DISABLED_INDEXES);
	}

	private static void addSpecifications(Set<String> target, String source) {
		if (source == null || source.isBlank()) {
			return;
		}
		// Commas and whitespace both separate tokens, and runs of separators yield no empty
		// tokens.
		StringTokenizer tokens = new StringTokenizer(source, ", \t\r\n");
		while (tokens.hasMoreTokens()) {
			String specification = tokens.nextToken().toLowerCase(Locale.ROOT);
			validate(specification, source);
			target.add(specification);
		}
	}

	/**
	 * An order must use each of s, p, o and c exactly once; "spos" fails on its second s, and an
	 * unknown letter fails inside component.
	 */
	private static void validate(String specification, String source) {
		if (specification.length() != 4) {
			throw new IllegalArgumentException("Invalid triple-term index '" + specification
					+ "' in specification: " + source);
		}
		boolean[] seen = new boolean[4];
		for (int i = 0; i < specification.length(); i++) {
			int component = component(specification.charAt(i));
			if (seen[component]) {
				throw new IllegalArgumentException("Invalid triple-term index '" + specification
						+ "' in specification: " + source);
			}
			seen[component] = true;
		}
	}

	/**
	 * Gives the slot in the four-long source tuple that an index letter reads from.
	 */
	private static int component(char field) {
		switch (field) {
		case 's':
			return 0;
		case 'p':
			return 1;
		case 'o':
			return 2;
		case 'c':
			return 3;
		default:
			throw new IllegalArgumentException("Unknown triple-term index field: " + field);
		}
	}

	/**
	 * The interrupt flag is read without being cleared; the unchecked exception passes through the
	 * forEach lambda and reaches build's cleanup.
	 */
	private static void checkCancelled(BooleanSupplier cancellationSignal) {
		if (Thread.currentThread().isInterrupted() || cancellationSignal.getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}

	/**
	 * Pairs an index order with its sorted output file; close deletes that file.
	 */
	record IndexRun(String specification, ExternalLongTupleSorter.SortedTupleFile tuples) {
	}
}
