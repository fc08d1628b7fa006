/*
 * Runs an RDF bulk load into an LMDB store as a fixed chain of phases, each started and completed
 * through a shared workspace that records its output. The chain stages the inputs, collects value
 * dependencies, plans predicate ids, builds a partitioned dictionary, resolves statements to ids,
 * builds native value records, then writes, validates and publishes a new generation. On a rerun,
 * any phase the workspace reports as complete is reloaded from its recorded artifacts instead of
 * being rebuilt. The stream, path and resume entry points all share one private load routine and
 * differ only in the staging action they pass in. Any failure marks the workspace resumable before
 * it propagates.
 */
package org.eclipse.rdf4j.sail.lmdb.bulk;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;

import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFHandlerException;
import org.eclipse.rdf4j.rio.RDFParser;
import org.eclipse.rdf4j.rio.Rio;
import org.eclipse.rdf4j.rio.helpers.AbstractRDFHandler;
import org.eclipse.rdf4j.sail.lmdb.LmdbNativeBulkStore;

/**
 * Holds static methods only; the private constructor keeps it from being instantiated.
 */
final class LmdbBulkLoaderEngine {
	private LmdbBulkLoaderEngine() {
	}

	/**
	 * Records the inputs as stream-sourced, so a later resume can tell that they cannot be
	 * reopened. The single format is also passed to choose the workspace compression.
	 */
	static LmdbBulkLoader.Result load(LmdbBulkLoader loader, InputStream input, String baseUri, RDFFormat format)
			throws IOException {
		return load(loader, (workspace, scheduler) -> stage(loader, workspace, scheduler, input, baseUri, format),
				BulkLoadInputs.ofStream(), List.of(format));
	}

	/**
	 * Records the paths so that a resume can reopen the same files and stage them again if staging
	 * never finished.
	 */
	static LmdbBulkLoader.Result load(LmdbBulkLoader loader, List<LmdbBulkLoader.PathInput> inputs)
			throws IOException {
		return load(loader, (workspace, scheduler) -> stage(loader, workspace, scheduler, inputs),
				BulkLoadInputs.ofPaths(inputs), inputs.stream().map(LmdbBulkLoader.PathInput::format).toList());
	}

	/**
	 * Passes null inputs so nothing overwrites the earlier record. The staging lambda only runs if
	 * STAGE_INPUTS is incomplete, and in that case it needs the recorded paths.
	 */
	static LmdbBulkLoader.Result resume(LmdbBulkLoader loader) throws IOException {
		return load(loader, (workspace, scheduler) -> {
			BulkLoadInputs recorded = workspace.recordedInputs();
			if (recorded == null) {
				throw new IOException("LMDB bulk load for " + loader.target()
						+ " stopped before its inputs were staged and did not record them; resume it with those inputs");
			}
			// A stream source cannot be replayed, so resuming before staging finished has to fail
			// and ask for the stream again.
			if (recorded.source() == BulkLoadInputs.Source.STREAM) {
				throw new IOException("LMDB bulk load for " + loader.target()
						+ " read a caller-owned stream that cannot be opened again, and stopped before that stream"
						+ " was staged; resume it by supplying the same stream");
			}
			return stage(loader, workspace, scheduler, recorded.paths());
		}, null, List.of());
	}

	/**
	 * Takes the phase chain and picks up at the first incomplete phase. The workspace's phase
	 * flags are the only state that decides what gets rebuilt, so each phase records its artifact
	 * before it is marked complete.
	 */
	private static LmdbBulkLoader.Result load(
			LmdbBulkLoader loader, StagingAction stagingAction, BulkLoadInputs inputs, List<RDFFormat> formats)
			throws IOException {
		// The elapsed time in the result is measured from this call. A resumed run therefore
		// reports only its own duration.
		long started = System.nanoTime();
		// The generation checks that any recovery state left at the target is compatible with this
		// invocation's settings. Try-with-resources closes the workspace before the generation.
		try (LmdbBulkLoadGeneration generation = LmdbBulkLoadGeneration.create(loader.target(),
				loader.publicationHook(),
				target -> BulkLoadWorkspace.requireCompatibleRecovery(target,
						BulkLoadSettings.forInvocation(loader)));
				BulkLoadWorkspace workspace = BulkLoadWorkspace.open(
						loader.target(),
						loader.temporaryDirectory(),
						loader.progressListener(),
						loader.workers(),
						loader.queueBatches(),
						loader.compressionFor(formats),
						BulkLoadSettings.forInvocation(loader))) {
			// The scheduler gets at least three open files. For example, a configured limit of 1
			// becomes 3, while a limit of 64 is kept.
			try (BulkTaskScheduler scheduler = new BulkTaskScheduler(loader.workers(), loader.memoryBudgetBytes(),
					Math.max(3, loader.maxOpenFiles()))) {
				try {
					// Inputs are recorded before any phase begins, so a failure as early as
					// PREFLIGHT still leaves enough to resume.
					if (inputs != null) {
						workspace.recordInputs(inputs);
					}
					workspace.startPhase(BulkLoadPhase.PREFLIGHT);
					checkCancelled(loader);
					workspace.completePhase(BulkLoadPhase.PREFLIGHT);

					// A previous run that got as far as publication only needs that publication
					// finished. The result is rebuilt from the statistics stored at publish time
					// rather than recomputed.
					if (generation.recoveredPublication()) {
						LmdbBulkLoadGeneration.PublicationStatistics statistics = generation.recoveredStatistics();
						checkCancelled(loader);
						workspace.startPhase(BulkLoadPhase.PUBLISH_AND_CLEAN);
						generation.finishRecoveredPublication();
						workspace.completePhase(BulkLoadPhase.PUBLISH_AND_CLEAN);
						LmdbBulkLoader.Result result = new LmdbBulkLoader.Result(
								statistics.parsedStatements(),
								statistics.storedStatements(),
								statistics.persistedValues(),
								statistics.inlineValues(),
								statistics.temporaryBytes(),
								statistics.elapsedMillis(),
								statistics.mapGrowthCount());
						workspace.complete(result);
						return result;
					}

					CanonicalStagedInput staged;
					if (workspace.phaseComplete(BulkLoadPhase.STAGE_INPUTS)) {
						staged = workspace.stagedInput(loader.partitionCount());
					} else {
						workspace.startPhase(BulkLoadPhase.STAGE_INPUTS);
						staged = stagingAction.stage(workspace, scheduler);
						workspace.recordStagedInput(staged);
						workspace.completePhase(BulkLoadPhase.STAGE_INPUTS);
					}

					ResolvedIdQuadSpool statements;
					ResolvedValueRecords resolvedValues = null;
					// When ids are already resolved, the value records are reloaded only if native
					// runs still have to be built from them.
					if (workspace.phaseComplete(BulkLoadPhase.RESOLVE_IDS)) {
						statements = workspace.resolvedStatements();
						if (!workspace.phaseComplete(BulkLoadPhase.BUILD_NATIVE_RUNS)) {
							resolvedValues = workspace.resolvedValues(scheduler);
						}
					} else {
						// Dependencies only feed the dictionary build, so they stay null once the
						// dictionary is complete.
						ValueDependencyBuckets dependencies = null;
						if (!workspace.phaseComplete(BulkLoadPhase.BUILD_MAPPED_DICTIONARY)) {
							if (workspace.phaseComplete(BulkLoadPhase.DISTINCT_AND_ANALYZE_VALUES)) {
								dependencies = workspace.dependencyBuckets(loader.partitionCount());
							} else {
								workspace.startPhase(BulkLoadPhase.DISTINCT_AND_ANALYZE_VALUES);
								dependencies = ValueDependencyCollector.collect(
										staged,
										workspace.directory(),
										loader.partitionCount(),
										loader.maxOpenFiles(),
										loader.memoryBudgetBytes(),
										workspace.format(loader.config()),
										workspace.compression(),
										loader.cancellationSignal(),
										scheduler,
										loader.newPartitionConcurrencyController());
								workspace.progress(staged.statements(), 0);
								workspace.completePhase(BulkLoadPhase.DISTINCT_AND_ANALYZE_VALUES);
							}
						}

						PartitionValueDictionary dictionary;
						if (workspace.phaseComplete(BulkLoadPhase.BUILD_MAPPED_DICTIONARY)) {
							dictionary = workspace.dictionary(loader.partitionCount());
						} else {
							// The predicate id plan is likewise only consumed by the dictionary
							// build, so it is loaded or built inside this branch.
							PredicateIdPlan predicateIdPlan;
							if (workspace.phaseComplete(BulkLoadPhase.PLAN_VALUE_IDS)) {
								predicateIdPlan = workspace.predicateIdPlan();
							} else {
								workspace.startPhase(BulkLoadPhase.PLAN_VALUE_IDS);
								predicateIdPlan = PredicateIdPlan.build(staged, workspace.directory(),
										workspace.compression().codecFor(BulkArtifact.PREDICATE_ID_PLAN),
										loader.cancellationSignal());
								workspace.recordPredicateIdPlan(predicateIdPlan);
								workspace.progress(staged.statements(), 0);
								workspace.completePhase(BulkLoadPhase.PLAN_VALUE_IDS);
							}
							workspace.startPhase(BulkLoadPhase.BUILD_MAPPED_DICTIONARY);
							dictionary = PartitionValueDictionaryBuilder.build(
									staged,
									dependencies,
									workspace.directory(),
									loader.partitionCount(),
									loader.memoryBudgetBytes(),
									loader.maxOpenFiles(),
									workspace.format(loader.config()),
									workspace.compression(),
									loader.cancellationSignal(),
									predicateIdPlan,
									scheduler,
									loader.newPartitionConcurrencyController());
							workspace.recordDictionary(dictionary);
							// Progress here counts dictionary entries, persisted plus inline.
							// addExact throws ArithmeticException rather than wrapping on
							// overflow.
							workspace.progress(Math.addExact(dictionary.persistedValues(), dictionary.inlineValues()),
									0);
							workspace.completePhase(BulkLoadPhase.BUILD_MAPPED_DICTIONARY);
						}
						// Runs whether the dictionary was built now or reloaded, so both paths
						// leave the workspace in the same state before resolution.
						workspace.reclaimAfterDictionary();

						workspace.startPhase(BulkLoadPhase.RESOLVE_IDS);
						statements = ResolvedIdQuadSpool.build(
								staged,
								dictionary,
								workspace.directory(),
								loader.maxOpenFiles(),
								loader.memoryBudgetBytes(),
								workspace.compression(),
								loader.cancellationSignal(),
								scheduler,
								loader.newPartitionConcurrencyController());
						// Statements and value records are built together and recorded in one
						// call, so RESOLVE_IDS is marked complete only when both exist.
						resolvedValues = ResolvedValueRecords.build(
								dictionary,
								workspace.directory(),
								loader.maxOpenFiles(),
								loader.memoryBudgetBytes(),
								workspace.format(loader.config()),
								workspace.compression(),
								loader.cancellationSignal(),
								scheduler,
								loader.newPartitionConcurrencyController());
						workspace.recordResolved(statements, resolvedValues);
						workspace.progress(Math.addExact(statements.statements(), resolvedValues.records()), 0);
						workspace.completePhase(BulkLoadPhase.RESOLVE_IDS);
					}
					// Runs on both the fresh path and the reloaded path, after which only the
					// resolved artifacts are used.
					workspace.reclaimAfterResolution();

					long persistedValues = workspace.dictionaryPersistedValues();
					long inlineValues = workspace.dictionaryInlineValues();
					ValueStoreBulkRecords.Output nativeValueRecords;
					if (workspace.phaseComplete(BulkLoadPhase.BUILD_NATIVE_RUNS)) {
						nativeValueRecords = workspace.nativeRecords();
					} else {
						workspace.startPhase(BulkLoadPhase.BUILD_NATIVE_RUNS);
						if (resolvedValues == null) {
							throw new IOException(
									"Resolved value records are unavailable for native-run construction");
						}
						nativeValueRecords = ValueStoreBulkRecords.build(
								resolvedValues,
								workspace.directory(),
								loader.memoryBudgetBytes(),
								loader.maxOpenFiles(),
								workspace.compression(),
								loader.cancellationSignal(),
								scheduler,
								workspace.format(loader.config()));
						workspace.recordNativeRecords(nativeValueRecords);
						workspace.progress(nativeRecordCount(nativeValueRecords), 0);
						workspace.completePhase(BulkLoadPhase.BUILD_NATIVE_RUNS);
					}
					workspace.reclaimAfterNativeRecords();

					// WRITE_GENERATION is always started afresh, because no completed-phase check
					// guards the write.
					workspace.startPhase(BulkLoadPhase.WRITE_GENERATION);
					// Capacities come from the recorded settings when they exist, so a resumed run
					// writes with the same capacity policy as the first attempt. Otherwise the
					// loader's current values are used.
					BulkLoadSettings recorded = workspace.recordedSettings();
					BulkCapacityPolicy valueCapacity = recorded == null
							? loader.valueCapacity()
							: recorded.valueCapacity();
					BulkCapacityPolicy tripleCapacity = recorded == null
							? loader.tripleCapacity()
							: recorded.tripleCapacity();
					// The callback moves the workspace from WRITE_GENERATION to
					// VALIDATE_GENERATION at the moment the writer signals it, partway through
					// this call.
					NativeStoreWriter.WriteResult writeResult = NativeStoreWriter.write(
							generation.directory(),
							loader.config(),
							workspace.format(loader.config()),
							nativeValueRecords,
							statements,
							staged,
							loader.memoryBudgetBytes(),
							loader.maxOpenFiles(),
							loader.writeTransactionRecords(),
							loader.writeTransactionBytes(),
							workspace.compression(),
							loader.cancellationSignal(),
							scheduler,
							() -> {
								workspace.completePhase(BulkLoadPhase.WRITE_GENERATION);
								workspace.startPhase(BulkLoadPhase.VALIDATE_GENERATION);
							},
							valueCapacity,
							tripleCapacity,
							workspace.maximumCanonicalValueBytes(),
							workspace.progressReporter());
					checkCancelled(loader);
					// The prepared configuration is written, and the generation is then checked
					// against it and the writer's validation. Cancellation is checked before each
					// of these steps.
					loader.preparedGenerationWriter().write(generation.directory(), writeResult.preparedConfig());
					checkCancelled(loader);
					LmdbNativeBulkStore.requirePreparedGeneration(
							generation.directory(), writeResult.preparedConfig(), writeResult.validation());
					workspace.recordPreparedCapacity(valueCapacity, tripleCapacity);
					workspace.progress(writeResult.storedStatements(), 0);
					workspace.completePhase(BulkLoadPhase.VALIDATE_GENERATION);
					long storedStatements = writeResult.storedStatements();
					long temporaryBytes = workspace.bytesWritten();
					// Converts nanoseconds to milliseconds by integer division. For example,
					// 2,500,400,000 ns gives 2500 ms.
					long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;

					workspace.startPhase(BulkLoadPhase.PUBLISH_AND_CLEAN);
					// These statistics are stored with the publication, which is what lets a
					// recovered publication rebuild an identical result.
					generation.publish(new LmdbBulkLoadGeneration.PublicationStatistics(
							staged.statements(), storedStatements, persistedValues, inlineValues,
							temporaryBytes, elapsedMillis, writeResult.mapGrowthCount()));
					// The publish phase reports a single unit of progress.
					workspace.progress(1, 0);
					workspace.completePhase(BulkLoadPhase.PUBLISH_AND_CLEAN);
					LmdbBulkLoader.Result result = new LmdbBulkLoader.Result(
							staged.statements(),
							storedStatements,
							persistedValues,
							inlineValues,
							temporaryBytes,
							elapsedMillis,
							writeResult.mapGrowthCount());
					workspace.complete(result);
					return result;
				} catch (IOException | RuntimeException | Error failure) {
					try {
						workspace.markResumable(failure);
					} catch (IOException stateFailure) {
						failure.addSuppressed(stateFailure);
					}
					throw failure;
				}
			}
		}
	}

	@FunctionalInterface
	private interface StagingAction {
		CanonicalStagedInput stage(BulkLoadWorkspace workspace, BulkTaskScheduler scheduler) throws IOException;
	}

	private static CanonicalStagedInput stage(
			LmdbBulkLoader loader,
			BulkLoadWorkspace workspace,
			BulkTaskScheduler scheduler,
			InputStream input,
			String baseUri,
			RDFFormat format) throws IOException {
		// The parallel stager opens its inputs through a supplier and may close them. The wrapper
		// keeps that from closing the caller's stream, and a single stream gets no blank-node
		// scope.
		if (ParallelStager.applicable(loader, List.of(format))) {
			InputStream callerOwned = new FilterInputStream(input) {
				@Override
				public void close() {
					// The caller owns the stream's lifetime, so closing is a no-op here.
				}
			};
			return ParallelStager.stage(loader, workspace, scheduler,
					List.of(new ParallelStager.Input(() -> callerOwned, format, baseUri, null)));
		}
		// This is the sequential fallback. Every parsed statement goes through one stager, which
		// yields the staged input once parsing ends.
		try (CanonicalStatementStager stager = new CanonicalStatementStager(
				workspace.directory(),
				workspace.format(loader.config()),
				loader.partitionCount(),
				loader.maxOpenFiles(),
				loader.memoryBudgetBytes(),
				workspace.compression())) {
			parse(loader, workspace, stager, input, baseUri, format, null);
			return stager.stagedInput();
		}
	}

	private static CanonicalStagedInput stage(
			LmdbBulkLoader loader,
			BulkLoadWorkspace workspace,
			BulkTaskScheduler scheduler,
			List<LmdbBulkLoader.PathInput> inputs) throws IOException {
		// Each file is opened lazily through a supplier and uses its path string as the base. When
		// there is more than one file, each gets a scope derived from its index; a single file
		// gets null.
		if (ParallelStager.applicable(loader, inputs.stream().map(LmdbBulkLoader.PathInput::format).toList())) {
			List<ParallelStager.Input> parallelInputs = new ArrayList<>(inputs.size());
			for (int index = 0; index < inputs.size(); index++) {
				LmdbBulkLoader.PathInput input = inputs.get(index);
				Path path = input.path();
				parallelInputs.add(new ParallelStager.Input(
						() -> Files.newInputStream(path),
						input.format(),
						path.toString(),
						inputs.size() > 1 ? FastNTriplesParser.blankNodeScope(index)
								: null));
			}
			return ParallelStager.stage(loader, workspace, scheduler, parallelInputs);
		}
		try (CanonicalStatementStager stager = new CanonicalStatementStager(
				workspace.directory(),
				workspace.format(loader.config()),
				loader.partitionCount(),
				loader.maxOpenFiles(),
				loader.memoryBudgetBytes(),
				workspace.compression())) {
			for (int index = 0; index < inputs.size(); index++) {
				LmdbBulkLoader.PathInput input = inputs.get(index);
				checkCancelled(loader);
				// Files are opened and closed one at a time in list order, with cancellation
				// checked before each file.
				try (InputStream stream = Files.newInputStream(input.path())) {
					parse(loader, workspace, stager, stream, input.baseUri(), input.format(),
							inputs.size() > 1 ? FastNTriplesParser.blankNodeScope(index) : null);
				}
			}
			return stager.stagedInput();
		}
	}

	private static void parse(
			LmdbBulkLoader loader,
			BulkLoadWorkspace workspace,
			CanonicalStatementStager stager,
			InputStream input,
			String baseUri,
			RDFFormat format,
			byte[] blankNodeScope) throws IOException {
		// The fast parser hands over raw term bytes that are written directly. Their summed length
		// is reported as progress bytes.
		if (useFastParser(loader, format)) {
			FastNTriplesParser fastParser = new FastNTriplesParser(format, loader.cancellationSignal());
			fastParser.blankNodeScope(blankNodeScope);
			fastParser.parse(input, (subject, predicate, object, context) -> {
				stager.writeCanonicalStatement(subject, predicate, object, context);
				workspace.progress(1, statementBytes(subject, predicate, object, context));
			});
			// Checked after parsing, so a cancellation raised during the last statements still
			// stops the load.
			checkCancelled(loader);
			return;
		}
		// Handler methods cannot throw IOException, so stager failures are wrapped in
		// RDFHandlerException. This path reports statements without byte counts.
		RDFParser parser = parser(loader, format);
		parser.setRDFHandler(new AbstractRDFHandler() {
			@Override
			public void handleNamespace(String prefix, String uri) throws RDFHandlerException {
				checkCancelled(loader);
				try {
					stager.writeNamespace(prefix, uri);
				} catch (IOException e) {
					throw new RDFHandlerException(e);
				}
			}

			@Override
			public void handleStatement(Statement statement) throws RDFHandlerException {
				checkCancelled(loader);
				try {
					stager.writeStatement(statement);
					workspace.progress(1, 0);
				} catch (IOException e) {
					throw new RDFHandlerException(e);
				}
			}
		});
		// The Rio path detects gzip input itself, while the fast parser receives the stream
		// unchanged.
		parser.parse(decompressIfRequired(input), baseUri);
		checkCancelled(loader);
	}

	/**
	 * Sums the encoded term lengths, counting a null context as zero. For example, 20 + 30 + 10
	 * with no context gives 60. The int sums throw if they exceed the int range.
	 */
	private static long statementBytes(byte[] subject, byte[] predicate, byte[] object, byte[] context) {
		int bytes = Math.addExact(subject.length, predicate.length);
		bytes = Math.addExact(bytes, object.length);
		return Math.addExact(bytes, context == null ? 0L : context.length);
	}

	/**
	 * Progress for the native-runs phase is the total of main records, reference counts,
	 * triple-term rows and value-hash rows.
	 */
	private static long nativeRecordCount(ValueStoreBulkRecords.Output records) {
		long count = Math.addExact(records.mainRecords().records(), records.referenceCounts().records());
		count = Math.addExact(count, records.tripleTerms().rows());
		return Math.addExact(count, records.valueHashes().rows());
	}

	/**
	 * Peeks at two bytes with mark and reset, reusing the caller's buffer if there is one. The
	 * gzip magic bytes 0x1F 0x8B select decompression. An empty or one-byte stream reads -1, so it
	 * is returned plain.
	 */
	private static InputStream decompressIfRequired(InputStream input) throws IOException {
		BufferedInputStream buffered = input instanceof BufferedInputStream existing
				? existing
				: new BufferedInputStream(input, 64 * 1024);
		buffered.mark(2);
		int first = buffered.read();
		int second = buffered.read();
		buffered.reset();
		return first == 0x1F && second == 0x8B ? new GZIPInputStream(buffered, 64 * 1024) : buffered;
	}

	/**
	 * Creates a new Rio parser for each call. Rio throws if no parser is registered for the
	 * format.
	 */
	private static RDFParser parser(LmdbBulkLoader loader, RDFFormat format) throws IOException {
		return Rio.createParser(format);
	}

	/**
	 * In RIO mode the fast parser is never used. A supported format uses it in any other mode.
	 * FAST mode with an unsupported format throws, and any other case falls back to Rio.
	 */
	private static boolean useFastParser(LmdbBulkLoader loader, RDFFormat format) throws IOException {
		if (loader.parserMode() == LmdbBulkLoader.ParserMode.RIO) {
			return false;
		}
		if (FastNTriplesParser.supports(format)) {
			return true;
		}
		if (loader.parserMode() == LmdbBulkLoader.ParserMode.FAST) {
			throw new IOException("Fast parser only supports N-Triples and N-Quads");
		}
		return false;
	}

	/**
	 * isInterrupted leaves the thread's interrupt flag set. The unchecked exception escapes
	 * through parser callbacks and reaches load's catch, where the workspace is marked resumable.
	 */
	private static void checkCancelled(LmdbBulkLoader loader) {
		if (Thread.currentThread().isInterrupted() || loader.cancellationSignal().getAsBoolean()) {
			throw new CancellationException("LMDB bulk load was cancelled");
		}
	}
}
