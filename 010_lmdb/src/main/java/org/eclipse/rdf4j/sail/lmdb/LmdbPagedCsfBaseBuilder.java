/*
 * Builds an in-memory adjacency index from a family of LMDB source scanners that must all read one
 * snapshot. First it collects the covered predicate ids and the nonzero context ids, which must
 * arrive in strictly ascending unsigned order. It then splits the active planes into scan ranges
 * and runs every range twice through the same scanPlane routine. The first run uses sizing
 * builders that yield per-range build plans, and the second uses materializing builders that fill
 * fragments from memory charged against those plans. The fragments are merged, the totals of both
 * passes must match, and the snapshot is rechecked between steps. Ranges run either on the calling
 * thread or on a fixed daemon pool that claims range ordinals from a shared counter and shares one
 * cancellation flag.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the sparse-paged CSF immutable base from one coherent LMDB scan family.
 *
 * <p>
 * The builder first runs a sizing pass over the planned scan ranges to derive exact native allocations, then a
 * materialization pass that fills those allocations and merges the per-range fragments.
 */
final class LmdbPagedCsfBaseBuilder {

	/**
	 * Array header size used by arrayBytes when modeling Java array memory; the element size is
	 * passed per call.
	 */
	private static final long ARRAY_HEADER_BYTES = 16L;
	private static final long REFERENCE_BYTES = 8L;
	/**
	 * Each requested thread asks the source for this many ranges, so 3 requested threads target 12
	 * ranges.
	 */
	private static final int RANGES_PER_WORKER = 4;
	/**
	 * Fixed 1 MiB scratch allowance per worker, charged before scanning; 3 workers add 3 MiB to
	 * the BUILD_COUNTERS charge.
	 */
	private static final long MODELED_WORKER_SCRATCH_BYTES = 1 << 20;
	/**
	 * Modeled bookkeeping bytes per planned range, multiplied by the range count in planRanges.
	 */
	private static final long MODELED_RANGE_METADATA_BYTES = 128L;
	private static final Logger log = LoggerFactory.getLogger(LmdbPagedCsfBaseBuilder.class);

	private LmdbPagedCsfBaseBuilder() {
	}

	/**
	 * Convenience overload that wraps one scanner so it answers as primary and for every plane,
	 * then builds with one thread, no metrics, OUTGOING node-predicate options and no literal
	 * datatype lookup.
	 */
	static LmdbInMemoryAdjacencyIndex build(
			AdjacencySourceScanner scanner,
			LmdbAdjacencyCoverage coverage,
			LmdbAdjacencyMemoryAccount account,
			long baseArenaRegionBytes,
			long ignoredWorkspaceRegionBytes)
			throws IOException {
		return build(
				new SingleScannerFamily(scanner),
				coverage,
				account,
				baseArenaRegionBytes,
				ignoredWorkspaceRegionBytes,
				1,
				null);
	}

	/**
	 * Overload that fixes the node-predicate options to OUTGOING and otherwise passes everything
	 * through.
	 */
	static LmdbInMemoryAdjacencyIndex build(
			AdjacencySourceFamily sourceFamily,
			LmdbAdjacencyCoverage coverage,
			LmdbAdjacencyMemoryAccount account,
			long baseArenaRegionBytes,
			long ignoredWorkspaceRegionBytes,
			int requestedBuildThreads,
			LmdbAdjacencyMetrics metrics)
			throws IOException {
		return build(
				sourceFamily,
				coverage,
				account,
				baseArenaRegionBytes,
				ignoredWorkspaceRegionBytes,
				requestedBuildThreads,
				metrics,
				LmdbNodePredicateOptions.OUTGOING);
	}

	/**
	 * Overload that fixes the literal datatype lookup to NONE.
	 */
	static LmdbInMemoryAdjacencyIndex build(
			AdjacencySourceFamily sourceFamily,
			LmdbAdjacencyCoverage coverage,
			LmdbAdjacencyMemoryAccount account,
			long baseArenaRegionBytes,
			long ignoredWorkspaceRegionBytes,
			int requestedBuildThreads,
			LmdbAdjacencyMetrics metrics,
			LmdbNodePredicateOptions nodePredicateOptions)
			throws IOException {
		return build(
				sourceFamily,
				coverage,
				account,
				baseArenaRegionBytes,
				ignoredWorkspaceRegionBytes,
				requestedBuildThreads,
				metrics,
				nodePredicateOptions,
				ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE);
	}

	/**
	 * Full entry point. It checks the arguments and delegates to buildInternal. Because
	 * telemetryFinished is set only after buildInternal returns, any exception from it, including
	 * a refused memory charge, reaches abortParallelBuild when metrics are present.
	 */
	static LmdbInMemoryAdjacencyIndex build(
			AdjacencySourceFamily sourceFamily,
			LmdbAdjacencyCoverage coverage,
			LmdbAdjacencyMemoryAccount account,
			long baseArenaRegionBytes,
			long ignoredWorkspaceRegionBytes,
			int requestedBuildThreads,
			LmdbAdjacencyMetrics metrics,
			LmdbNodePredicateOptions nodePredicateOptions,
			ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup)
			throws IOException {
		Objects.requireNonNull(sourceFamily, "sourceFamily");
		Objects.requireNonNull(nodePredicateOptions, "nodePredicateOptions");
		Objects.requireNonNull(literalDatatypeLookup, "literalDatatypeLookup");
		Objects.requireNonNull(coverage, "coverage");
		Objects.requireNonNull(account, "account");
		// Zero or negative thread counts are rejected before any scanner is touched.
		if (requestedBuildThreads <= 0) {
			throw new IllegalArgumentException(
					"build thread count must be positive: " + requestedBuildThreads);
		}
		// Captured here so the duration reported by finishParallelBuild covers validation, catalog
		// scans and both passes.
		long started = System.nanoTime();
		boolean telemetryFinished = false;
		try {
			LmdbInMemoryAdjacencyIndex result = buildInternal(
					sourceFamily,
					coverage,
					account,
					baseArenaRegionBytes,
					metrics,
					started,
					requestedBuildThreads,
					nodePredicateOptions,
					literalDatatypeLookup);
			telemetryFinished = true;
			return result;
		} finally {
			if (!telemetryFinished && metrics != null) {
				metrics.abortParallelBuild();
			}
		}
	}

	/**
	 * Runs the whole build in a fixed order: validate the snapshot, read the catalogs, revalidate,
	 * plan the ranges, charge scratch, size, charge the exact allocations, materialize, verify and
	 * publish. Each charge is taken before the memory it covers is used, and anything not yet
	 * handed to the published index is closed on failure.
	 */
	private static LmdbInMemoryAdjacencyIndex buildInternal(
			AdjacencySourceFamily sourceFamily,
			LmdbAdjacencyCoverage coverage,
			LmdbAdjacencyMemoryAccount account,
			long baseArenaRegionBytes,
			LmdbAdjacencyMetrics metrics,
			long started,
			int requestedBuildThreads,
			LmdbNodePredicateOptions nodePredicateOptions,
			ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup)
			throws IOException {
		// The revision from this first validation becomes the base revision of the published
		// index; later calls only recheck that the scanners still share one valid snapshot.
		long baseRevision = validateSourceFamily(sourceFamily);
		AdjacencySourceScanner primary = Objects.requireNonNull(
				sourceFamily.primary(),
				"sourceFamily.primary()");
		LongList predicates = new LongList();
		// Only predicates the coverage covers enter the catalog. addStrictUnsigned throws if the
		// primary scan repeats an id or goes backwards, and the sorted arrays and ordinal
		// numbering below rely on that order.
		primary.scanPredicates(raw -> {
			if (coverage.covers(raw)) {
				predicates.addStrictUnsigned(raw, "predicate");
			}
		});
		LongList contexts = new LongList();
		primary.scanContexts(raw -> {
			// Context id 0 is skipped, so it never gets a slot in the context catalog.
			if (raw != 0L) {
				contexts.addStrictUnsigned(raw, "context");
			}
		});
		// Revalidating after both catalog scans catches a snapshot that became invalid, or
		// scanners that drifted apart, while the catalogs were read.
		validateSourceFamily(sourceFamily);
		long[] sortedPredicates = predicates.toArray();
		long[] sortedContexts = contexts.toArray();
		// Planning uses the requested thread count rather than the effective one, and
		// effectiveBuildThreads then trims the worker count to the ranges the plan actually
		// produced.
		ScanPlan scanPlan = planRanges(
				sourceFamily,
				coverage,
				sortedPredicates,
				requestedBuildThreads);
		// Metrics record the requested and effective counts and the range count before the scratch
		// charge, so a refusal there still reaches abortParallelBuild from the outer method.
		int effectiveBuildThreads = effectiveBuildThreads(
				sourceFamily,
				requestedBuildThreads,
				scanPlan);
		if (metrics != null) {
			metrics.beginParallelBuild(
					requestedBuildThreads,
					effectiveBuildThreads,
					scanPlan.ranges.length);
		}
		// Scratch covers the predicate ordinal table, the CSF build scratch, the per-worker
		// allowance and the scan plan's metadata; all of it is charged once, before either pass.
		long buildScratchBytes = modeledParallelScratchBytes(
				sortedPredicates.length,
				effectiveBuildThreads,
				scanPlan);
		LmdbAdjacencyMemoryAccount.Charge buildScratchCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS,
				buildScratchBytes);
		// A null charge means the account refused; nothing else is held yet, so the method throws
		// directly.
		if (buildScratchCharge == null) {
			throw new LmdbAdjacencyMemoryRefusedException(
					"paged CSF build-workspace reservation of " + buildScratchBytes + " bytes refused");
		}
		// The scratch charge stays held through both passes and the publication and is released
		// when this block exits, on success or failure.
		try (LmdbAdjacencyMemoryAccount.Charge charge = buildScratchCharge) {
			if (metrics != null) {
				metrics.recordBuildScratchHighWater(buildScratchBytes);
			}
			// Built once and only read afterwards, so every worker in both passes shares it
			// without locking.
			PredicateOrdinalMap predicateOrdinals = new PredicateOrdinalMap(sortedPredicates);
			long pass1Started = System.nanoTime();
			SizingPass sizing = sizeRanges(
					sourceFamily,
					scanPlan,
					sortedPredicates,
					predicateOrdinals,
					effectiveBuildThreads,
					literalDatatypeLookup);
			ScanTotals sizingTotals = sizing.totals;
			ImmutablePagedQuadCsfIndex.BuildPlan[] fragmentPlans = sizing.fragmentPlans;
			// The merged plan gives the total native and modeled Java bytes the final index needs,
			// and those figures drive the charges below and the exactness check after
			// materialization.
			ImmutablePagedQuadCsfIndex.BuildPlan csfPlan =
					ImmutablePagedQuadCsfIndex.mergeBuildPlans(fragmentPlans);
			if (metrics != null) {
				metrics.recordPass1(sizingTotals.sourceVisits, System.nanoTime() - pass1Started);
				metrics.recordRangePass(sizing.execution.completedRanges, sizing.execution.maximumConcurrency);
			}
			// In the sizing totals, the outgoing planes 0 and 2 must carry the same pair counts as
			// the incoming planes 1 and 3; for example, pairs [5, 5, 3, 3] pass and [5, 4, 3, 3]
			// throw.
			validateSymmetry(sizingTotals);
			validateSourceFamily(sourceFamily);
			LmdbAdjacencyArenaSizingPlan dictionaryPlan = dictionaryPlan(
					baseArenaRegionBytes,
					sortedPredicates,
					sortedContexts);
			// Four partitions per predicate. With 10 predicates there are 40 partitions, and
			// wrapperMetadataBytes is arrayBytes(10, 8) = 96, plus arrayBytes(40, 8) = 336, plus
			// 40 * 64 = 2560, plus 2048, giving 5040.
			long partitionCountLong = Math.multiplyExact((long) sortedPredicates.length, 4L);
			// Models the wrapper's predicate array, partition array, per-partition overhead and a fixed allowance.
			long wrapperMetadataBytes = Math.addExact(
					arrayBytes(sortedPredicates.length, 8L),
					Math.addExact(
							arrayBytes(partitionCountLong, 8L),
							Math.addExact(
									Math.multiplyExact(partitionCountLong, 64L),
									2048L)));
			// Four charges are taken in order: dictionary, CSF native, CSF metadata and wrapper
			// metadata. When one is refused, the ones already granted are closed in reverse order
			// before throwing, because the try-with-resources that would own them has not been
			// entered yet.
			LmdbAdjacencyMemoryAccount.Charge dictionaryCharge = account.tryCharge(
					LmdbAdjacencyMemoryAccount.MemoryKind.BASE,
					dictionaryPlan.capacityBytes());
			if (dictionaryCharge == null) {
				throw new LmdbAdjacencyMemoryRefusedException(
						"paged CSF dictionary reservation of " + dictionaryPlan.capacityBytes()
								+ " bytes refused");
			}
			LmdbAdjacencyMemoryAccount.Charge csfNativeCharge = account.tryCharge(
					LmdbAdjacencyMemoryAccount.MemoryKind.BASE,
					csfPlan.nativeBytes());
			if (csfNativeCharge == null) {
				dictionaryCharge.close();
				throw new LmdbAdjacencyMemoryRefusedException(
						"paged CSF native reservation of " + csfPlan.nativeBytes() + " bytes refused");
			}
			LmdbAdjacencyMemoryAccount.Charge csfMetadataCharge = account.tryCharge(
					LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA,
					csfPlan.modeledJavaBytes());
			if (csfMetadataCharge == null) {
				csfNativeCharge.close();
				dictionaryCharge.close();
				throw new LmdbAdjacencyMemoryRefusedException(
						"paged CSF metadata reservation of " + csfPlan.modeledJavaBytes() + " bytes refused");
			}
			LmdbAdjacencyMemoryAccount.Charge wrapperMetadataCharge = account.tryCharge(
					LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA,
					wrapperMetadataBytes);
			if (wrapperMetadataCharge == null) {
				csfMetadataCharge.close();
				csfNativeCharge.close();
				dictionaryCharge.close();
				throw new LmdbAdjacencyMemoryRefusedException(
						"paged CSF wrapper metadata reservation of " + wrapperMetadataBytes + " bytes refused");
			}

			LmdbAdjacencyArena dictionaryArena = null;
			ImmutablePagedQuadCsfIndex csf = null;
			LmdbNodePredicateIndex nodePredicateIndex = null;
			LmdbAdjacencyArenaCatalog catalog = null;
			LmdbAdjacencySharedCharge sharedDictionaryCharge = null;
			LmdbAdjacencyMemoryAccount.Charge persistentWrapperMetadata = null;
			boolean success = false;
			// The resources close in reverse order on every exit. The native and metadata charges
			// are handed to csfBudget through transfer(), and the materializing builders and the
			// merge draw their reservations from that budget.
			try (dictionaryCharge;
					csfNativeCharge;
					csfMetadataCharge;
					wrapperMetadataCharge;
					LmdbAdjacencyCsfMemoryBudget csfBudget = new LmdbAdjacencyCsfMemoryBudget(
							csfNativeCharge.transfer(),
							csfMetadataCharge.transfer())) {
				// The arena is laid out from dictionaryPlan and holds the predicate and context
				// arrays; its capacity is compared with the plan after materialization.
				dictionaryArena = new LmdbAdjacencyArena(dictionaryPlan);
				LmdbAdjacencyPredicateCatalog predicateCatalog =
						LmdbAdjacencyPredicateCatalog.base(dictionaryArena, sortedPredicates);
				LmdbAdjacencyContextCatalog contextCatalog =
						LmdbAdjacencyContextCatalog.base(dictionaryArena, sortedContexts);
				long pass2Started = System.nanoTime();
				// If materializeRanges throws, it closes its own fragments and this stays null;
				// otherwise the finally closes the fragments after the merge attempt, whether the
				// merge succeeded or failed.
				ImmutablePagedQuadCsfIndex[] fragments = null;
				MaterializationPass materialization;
				ScanTotals emittedTotals;
				try {
					materialization = materializeRanges(
							sourceFamily,
							scanPlan,
							predicateOrdinals,
							fragmentPlans,
							effectiveBuildThreads,
							csfBudget,
							literalDatatypeLookup);
					emittedTotals = materialization.totals;
					fragments = materialization.fragments;
					csf = ImmutablePagedQuadCsfIndex.mergeMaterializedFragments(
							csfPlan,
							fragments,
							csfBudget);
				} finally {
					closeFragments(fragments);
				}
				// Called after the merge, so the check covers every reservation the fragments and
				// the merge drew from csfBudget.
				csfBudget.assertExhausted();
				if (metrics != null) {
					metrics.recordPass3(
							emittedTotals.sourceVisits,
							System.nanoTime() - pass2Started);
					metrics.recordRangePass(
							materialization.execution.completedRanges,
							materialization.execution.maximumConcurrency);
				}
				validateSourceFamily(sourceFamily);

				// Both passes scanned the same snapshot, so group, visit and per-plane pair counts
				// must be identical. Any difference means the source or the two builders
				// disagreed, and the build fails rather than publishing.
				if (!sizingTotals.equals(emittedTotals)) {
					throw new IllegalStateException(
							"paged CSF materialization source totals changed: sized "
									+ sizingTotals + " but emitted " + emittedTotals);
				}
				// The sizing pass promised exact native sizes; if either the arena or the merged
				// CSF ended up with a different byte count than planned, the charges taken earlier
				// no longer match the memory held.
				if (dictionaryArena.capacityBytes() != dictionaryPlan.capacityBytes()
						|| csf.nativeBytes() != csfPlan.nativeBytes()) {
					throw new IllegalStateException(
							"paged CSF exact native sizing diverged: dictionary "
									+ dictionaryArena.capacityBytes() + "/" + dictionaryPlan.capacityBytes()
									+ ", CSF " + csf.nativeBytes() + "/" + csfPlan.nativeBytes());
				}
				// The node-predicate index is built only under full coverage and when enabled. A
				// memory refusal downgrades to publishing without it, while any other exception
				// fails the build.
				if (coverage.isFull() && nodePredicateOptions.enabled()) {
					try {
						nodePredicateIndex = LmdbNodePredicateIndex.build(
								csf,
								predicateCatalog,
								account,
								nodePredicateOptions);
					} catch (LmdbAdjacencyMemoryRefusedException e) {
						nodePredicateIndex = null;
						log.warn("Node-predicate projection refused by the memory account; "
								+ "the paged adjacency base is published without it and "
								+ "bound-node predicate enumeration will fall back to LMDB: {}",
								e.getMessage());
					}
				}
				// From here, ownership moves into the new index. Once the constructor returns, the
				// locals for catalog, node-predicate index, shared dictionary charge and wrapper
				// metadata are nulled so the failure cleanup below cannot close objects the index
				// now holds.
				catalog = LmdbAdjacencyArenaCatalog.of(dictionaryArena, csf);
				sharedDictionaryCharge =
						new LmdbAdjacencySharedCharge(dictionaryCharge.transfer());
				persistentWrapperMetadata = wrapperMetadataCharge.transfer();
				// Statements are the pairs of the outgoing planes 0 and 2, and incidences count
				// all four planes. With symmetric totals [5, 5, 3, 3] this gives 8 statements and
				// 16 incidences.
				long statements = Math.addExact(sizingTotals.pairs[0], sizingTotals.pairs[2]);
				long incidences = sizingTotals.totalPairs();
				LmdbInMemoryAdjacencyIndex built = new LmdbInMemoryAdjacencyIndex(
						baseRevision,
						catalog,
						predicateCatalog,
						contextCatalog,
						coverage,
						csf,
						nodePredicateIndex,
						sharedDictionaryCharge,
						new LmdbAdjacencyMemoryAccount.Charge[0],
						persistentWrapperMetadata,
						statements,
						incidences,
						LmdbAdjacencyPlaneStatistics.fromCsf(sortedPredicates, csf));
				catalog = null;
				nodePredicateIndex = null;
				sharedDictionaryCharge = null;
				persistentWrapperMetadata = null;

				dictionaryArena.close();
				dictionaryArena = null;
				csf.close();
				csf = null;
				// Cursor telemetry and the finish time are recorded only on this success path;
				// failures go through abortParallelBuild in the outer method instead.
				if (metrics != null) {
					metrics.recordCursorTelemetry(sourceFamily.telemetry());
					metrics.finishParallelBuild(System.nanoTime() - started);
				}
				success = true;
				return built;
			} finally {
				// On failure, whatever is still referenced locally is closed; references nulled
				// after hand-off are skipped.
				if (!success) {
					if (nodePredicateIndex != null) {
						nodePredicateIndex.close();
					}
					if (catalog != null) {
						catalog.close();
					}
					if (sharedDictionaryCharge != null) {
						sharedDictionaryCharge.close();
					}
					if (persistentWrapperMetadata != null) {
						persistentWrapperMetadata.close();
					}
					if (dictionaryArena != null) {
						dictionaryArena.close();
					}
					if (csf != null) {
						csf.close();
					}
				}
			}
		}
	}

	/**
	 * Sizing pass. Each range gets its own sizing builder, sized by the predicate count, and
	 * writes its totals and plan into slots indexed by the range ordinal, so workers touch
	 * disjoint slots. ScanTotals.merge throws if any range left its slot empty.
	 */
	private static SizingPass sizeRanges(
			AdjacencySourceFamily sourceFamily,
			ScanPlan scanPlan,
			long[] sortedPredicates,
			PredicateOrdinalMap predicateOrdinals,
			int workerCount,
			ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup)
			throws IOException {
		ScanRange[] ranges = scanPlan.ranges;
		ImmutablePagedQuadCsfIndex.BuildPlan[] plans =
				new ImmutablePagedQuadCsfIndex.BuildPlan[ranges.length];
		ScanTotals[] rangeTotals = new ScanTotals[ranges.length];
		RangeExecution execution = runRangeTasks(
				sourceFamily,
				workerCount,
				ranges,
				(range, scanner, cancelled) -> {
					log.debug("Sizing adjacency range {} in plane {}", range.ordinal, range.plane);
					try (ImmutablePagedQuadCsfIndex.Builder builder =
							ImmutablePagedQuadCsfIndex.sizingBuilder(
									sortedPredicates.length,
									literalDatatypeLookup)) {
						rangeTotals[range.ordinal] = scanPlane(
								scanner,
								range.plane,
								range.coverage,
								range.sourceRange,
								predicateOrdinals,
								builder,
								cancelled);
						plans[range.ordinal] = builder.finishPlan();
					}
				});
		return new SizingPass(plans, ScanTotals.merge(rangeTotals), execution);
	}

	/**
	 * Materialization pass. Each range builds one fragment from its own sizing plan, drawing
	 * memory from the shared CSF budget, and the fragment is stored under the range ordinal for
	 * the merge.
	 */
	private static MaterializationPass materializeRanges(
			AdjacencySourceFamily sourceFamily,
			ScanPlan scanPlan,
			PredicateOrdinalMap predicateOrdinals,
			ImmutablePagedQuadCsfIndex.BuildPlan[] fragmentPlans,
			int workerCount,
			LmdbAdjacencyCsfMemoryBudget budget,
			ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup)
			throws IOException {
		ScanRange[] ranges = scanPlan.ranges;
		ImmutablePagedQuadCsfIndex[] fragments =
				new ImmutablePagedQuadCsfIndex[ranges.length];
		ScanTotals[] rangeTotals = new ScanTotals[ranges.length];
		// Requests with zero native bytes return the no-op reservation and never touch the budget,
		// even when modeledJavaBytes is nonzero; every other request reserves from budget.
		ImmutablePagedQuadCsfIndex.MemoryBudget shardOnlyBudget =
				(nativeBytes, modeledJavaBytes) -> nativeBytes == 0L
						? UNCHARGED_RESERVATION
						: budget.reserve(nativeBytes, modeledJavaBytes);
		try {
			RangeExecution execution = runRangeTasks(
					sourceFamily,
					workerCount,
					ranges,
					(range, scanner, cancelled) -> {
						log.debug("Materializing adjacency range {} in plane {}",
								range.ordinal,
								range.plane);
						try (ImmutablePagedQuadCsfIndex.Builder builder =
								ImmutablePagedQuadCsfIndex.materializingBuilder(
										fragmentPlans[range.ordinal],
										shardOnlyBudget,
										literalDatatypeLookup)) {
							rangeTotals[range.ordinal] = scanPlane(
									scanner,
									range.plane,
									range.coverage,
									range.sourceRange,
									predicateOrdinals,
									builder,
									cancelled);
							fragments[range.ordinal] = builder.finishIndex();
						}
					});
			return new MaterializationPass(
					fragments,
					ScanTotals.merge(rangeTotals),
					execution);
		} catch (IOException | RuntimeException | Error failure) {
			closeFragments(fragments);
			throw failure;
		}
	}

	/**
	 * Drives one scanner over one plane and range. It resolves each group's raw predicate to a
	 * catalog ordinal, forwards accepted groups and their pairs to the builder, and counts them.
	 * The same code serves the sizing and materializing passes, which is what lets their totals be
	 * compared.
	 */
	private static ScanTotals scanPlane(
			AdjacencySourceScanner scanner,
			int expectedPlane,
			LmdbAdjacencyCoverage coverage,
			AdjacencySourceScanner.ScanRange sourceRange,
			PredicateOrdinalMap predicateOrdinals,
			ImmutablePagedQuadCsfIndex.Builder target,
			AtomicBoolean cancelled)
			throws IOException {
		ScanTotals totals = new ScanTotals();
		// For a predicate-constrained range, the ordinal is resolved once and reused for every
		// group; otherwise it stays -1 and each group is looked up. A constrained predicate
		// missing from the catalog throws before any scanning starts.
		int constrainedOrdinal = sourceRange != null && sourceRange.predicateConstrained()
				? predicateOrdinals.get(sourceRange.constrainedPredicate())
				: -1;
		if (sourceRange != null && sourceRange.predicateConstrained() && constrainedOrdinal < 0) {
			throw new IllegalStateException(
					"planned source range constrains a predicate outside the build catalog: "
							+ sourceRange.constrainedPredicate());
		}
		AdjacencySourceScanner.GroupConsumer consumer = new AdjacencySourceScanner.GroupConsumer() {
			// accepted carries the decision from begin to the pair and end calls of the same
			// group, and firstGroup marks the first begin call of this range.
			private boolean accepted;
			private boolean firstGroup = true;

			@Override
			public void begin(long key, long predicate, int sourcePlane) {
				// Cancellation is polled at every group start, in addition to the periodic check
				// in pair.
				checkCancelled(cancelled);
				if (sourcePlane != expectedPlane) {
					throw new IllegalStateException(
							"source reported plane " + sourcePlane + " while scanning " + expectedPlane);
				}
				if (sourceRange != null && sourceRange.predicateConstrained()
						&& predicate != sourceRange.constrainedPredicate()) {
					throw new IllegalStateException(
							"predicate-bounded source range for "
									+ sourceRange.constrainedPredicate()
									+ " emitted " + predicate);
				}
				int ordinal = constrainedOrdinal >= 0
						? constrainedOrdinal
						: predicateOrdinals.get(predicate);
				// A group is accepted only when its predicate is in the catalog and covered. Pairs
				// of rejected groups still count as source visits but are neither forwarded nor
				// counted as pairs.
				accepted = ordinal >= 0 && coverage.covers(predicate);
				if (accepted) {
					// Only the first reported group of a range can continue a row split across
					// ranges. It must match the planned predicate and row exactly. firstGroup is
					// cleared even when that first group is rejected, so a later group is never
					// treated as a continuation.
					boolean continuation = firstGroup
							&& sourceRange != null
							&& sourceRange.startsWithContinuation();
					if (continuation) {
						if (predicate != sourceRange.continuationPredicate()
								|| key != sourceRange.continuationRow()) {
							throw new IllegalStateException(
									"planned continuation boundary expected predicate/row "
											+ sourceRange.continuationPredicate() + "/"
											+ sourceRange.continuationRow()
											+ " but source began " + predicate + "/" + key);
						}
						target.beginContinuationRow(ordinal, expectedPlane, key);
					} else {
						target.beginRow(ordinal, expectedPlane, key);
					}
					// Only accepted groups are counted, so the two passes agree only if they
					// accept the same groups.
					totals.groups = Math.incrementExact(totals.groups);
				}
				firstGroup = false;
			}

			@Override
			public void pair(long neighbor, long context) {
				totals.sourceVisits = Math.incrementExact(totals.sourceVisits);
				// Cancellation is polled when the low 16 bits of the visit count are zero, that
				// is, at visits 65536, 131072 and so on, which keeps the per-pair cost low.
				if ((totals.sourceVisits & 0xFFFFL) == 0L) {
					checkCancelled(cancelled);
				}
				if (accepted) {
					target.pair(neighbor, context);
					// Pairs are counted under the plane being scanned; validateSymmetry later
					// compares planes 0 with 1 and 2 with 3.
					totals.pairs[expectedPlane] = Math.incrementExact(totals.pairs[expectedPlane]);
				}
			}

			@Override
			public void end() {
				if (accepted) {
					target.endRow();
				}
				// Reset so that pairs arriving outside a group are never forwarded.
				accepted = false;
			}
		};
		// After the scan returns, the code checks for cancellation, confirms the scanner's
		// snapshot is still valid, and only then closes the plane in the builder.
		scanner.scanRange(expectedPlane, coverage, sourceRange, consumer);
		checkCancelled(cancelled);
		scanner.ensureSnapshotValid();
		target.finishPlane(expectedPlane);
		return totals;
	}

	/**
	 * Tolerates a null array and null slots left by ranges that never finished.
	 */
	private static void closeFragments(ImmutablePagedQuadCsfIndex[] fragments) {
		if (fragments == null) {
			return;
		}
		for (ImmutablePagedQuadCsfIndex fragment : fragments) {
			if (fragment != null) {
				fragment.close();
			}
		}
	}

	/**
	 * Requests one 8-byte-aligned block for the predicate ids and one for the context ids,
	 * skipping an empty list. For example, 3 predicates and 2 contexts request 24 and 16 bytes.
	 * Sealing fixes the capacity that the arena is later checked against.
	 */
	private static LmdbAdjacencyArenaSizingPlan dictionaryPlan(
			long regionBytes,
			long[] predicates,
			long[] contexts) {
		LmdbAdjacencyArenaSizingPlan plan = new LmdbAdjacencyArenaSizingPlan(regionBytes);
		if (predicates.length > 0) {
			plan.allocate(Math.multiplyExact((long) predicates.length, Long.BYTES), Long.BYTES);
		}
		if (contexts.length > 0) {
			plan.allocate(Math.multiplyExact((long) contexts.length, Long.BYTES), Long.BYTES);
		}
		plan.seal();
		return plan;
	}

	/**
	 * The outgoing planes 0 and 2 must match the incoming planes 1 and 3 pair for pair.
	 */
	private static void validateSymmetry(ScanTotals totals) {
		if (totals.pairs[0] != totals.pairs[1] || totals.pairs[2] != totals.pairs[3]) {
			throw new IllegalStateException(
					"outgoing/incoming CSF statement totals disagree: "
							+ Arrays.toString(totals.pairs));
		}
	}

	/**
	 * Checks every plane scanner and every worker scanner against the family's revision and the
	 * primary scanner's snapshot id, and checks that each is still valid. Only the plane scanners
	 * are asked about ordered scanning. Returns the revision so the first call can record it.
	 */
	private static long validateSourceFamily(AdjacencySourceFamily sourceFamily) throws IOException {
		long revision = sourceFamily.snapshotRevision();
		AdjacencySourceScanner primary = Objects.requireNonNull(
				sourceFamily.primary(),
				"sourceFamily.primary()");
		long snapshotId = primary.snapshotId();
		for (int plane = 0; plane < 4; plane++) {
			AdjacencySourceScanner scanner = Objects.requireNonNull(
					sourceFamily.scanner(plane),
					"sourceFamily.scanner(" + plane + ")");
			boolean outgoing = plane == 0 || plane == 2;
			// Planes 0 and 2 are scanned in outgoing order and 1 and 3 in incoming order. A
			// scanner that cannot stream that order makes the build unavailable rather than an I/O
			// failure.
			if (!scanner.supportsOrderedScan(outgoing)) {
				throw new LmdbAdjacencyBuildUnavailableException(
						"NOT_BUILDABLE_WITH_INDEX_CONFIG: plane " + plane + " cannot stream its grouping order");
			}
			if (scanner.snapshotRevision() != revision || scanner.snapshotId() != snapshotId) {
				throw new IOException("adjacency source scanners do not share one snapshot");
			}
			scanner.ensureSnapshotValid();
		}
		for (int worker = 0; worker < sourceFamily.workerScannerCount(); worker++) {
			AdjacencySourceScanner scanner = Objects.requireNonNull(
					sourceFamily.workerScanner(worker),
					"sourceFamily.workerScanner(" + worker + ")");
			if (scanner.snapshotRevision() != revision || scanner.snapshotId() != snapshotId) {
				throw new IOException("adjacency worker scanners do not share one snapshot");
			}
			scanner.ensureSnapshotValid();
		}
		return revision;
	}

	/**
	 * For each active plane, chooses the first strategy that applies: ranges planned by the source
	 * itself, an even or weighted split of the predicate catalog, or one range over the whole
	 * catalog. The plan's metadata bytes model what the ranges cost to hold.
	 */
	private static ScanPlan planRanges(
			AdjacencySourceFamily sourceFamily,
			LmdbAdjacencyCoverage coverage,
			long[] sortedPredicates,
			int requestedThreads)
			throws IOException {
		List<ScanRange> ranges = new ArrayList<>();
		boolean partitioned = false;
		long copiedPredicateIds = 0L;
		long sourceMetadataBytes = 0L;
		AdjacencySourceScanner primary = sourceFamily.primary();
		// targetRanges is the thread count times RANGES_PER_WORKER, capped at Integer.MAX_VALUE.
		// With 3 threads and 5 predicates it is 12, and predicateTargetRanges becomes 5 because a
		// split cannot exceed one predicate per range.
		int targetRanges = Math.toIntExact(Math.min(
				Integer.MAX_VALUE,
				Math.multiplyExact((long) requestedThreads, (long) RANGES_PER_WORKER)));
		int predicateTargetRanges = Math.min(sortedPredicates.length, targetRanges);
		for (int plane = 0; plane < 4; plane++) {
			if (!sourceFamily.isPlaneActive(plane)) {
				continue;
			}
			AdjacencySourceScanner.ScanRange[] sourceRanges = primary.planRanges(
					plane,
					coverage,
					sortedPredicates,
					targetRanges);
			// Source-planned ranges keep the full coverage and predicate span. The plan counts as
			// partitioned only if some plane got more than one range, and each range adds its own
			// modeled bytes.
			if (sourceRanges.length > 0) {
				partitioned |= sourceRanges.length > 1;
				for (AdjacencySourceScanner.ScanRange sourceRange : sourceRanges) {
					sourceMetadataBytes =
							Math.addExact(sourceMetadataBytes, sourceRange.modeledBytes());
					ranges.add(new ScanRange(
							ranges.size(),
							plane,
							coverage,
							0,
							sortedPredicates.length,
							sourceRange));
				}
				continue;
			}
			boolean outgoing = plane == 0 || plane == 2;
			// A predicate split needs at least two target ranges and a scanner that supports it.
			// Each range gets coverage restricted to its predicate slice, and every split plane
			// counts a full copy of the predicate ids toward metadata.
			if (predicateTargetRanges > 1 && primary.supportsPredicatePartitionedScan(outgoing)) {
				partitioned = true;
				copiedPredicateIds = Math.addExact(copiedPredicateIds, sortedPredicates.length);
				int[] bounds = predicateRangeBounds(
						primary,
						plane,
						sortedPredicates,
						predicateTargetRanges);
				for (int range = 0; range + 1 < bounds.length; range++) {
					int from = bounds[range];
					int to = bounds[range + 1];
					ranges.add(new ScanRange(
							ranges.size(),
							plane,
							LmdbAdjacencyCoverage.selectedRange(sortedPredicates, from, to),
							from,
							to,
							null));
				}
				continue;
			}
			// Fallback: one range over the whole plane with the original coverage.
			ranges.add(new ScanRange(
					ranges.size(),
					plane,
					coverage,
					0,
					sortedPredicates.length,
					null));
		}
		// With no active plane, one empty range on plane 0 with an empty predicate selection keeps
		// ScanPlan's non-empty rule satisfied, so both passes still run once.
		if (ranges.isEmpty()) {
			ranges.add(new ScanRange(
					0,
					0,
					LmdbAdjacencyCoverage.selectedRange(sortedPredicates, 0, 0),
					0,
					0,
					null));
		}
		// For example, 8 ranges and 100 copied ids give 8 * 128 = 1024 plus arrayBytes(100, 8) =
		// 816, plus whatever the source ranges modeled.
		long metadataBytes = Math.addExact(
				Math.multiplyExact(ranges.size(), MODELED_RANGE_METADATA_BYTES),
				Math.addExact(
						arrayBytes(copiedPredicateIds, Long.BYTES),
						sourceMetadataBytes));
		return new ScanPlan(ranges.toArray(ScanRange[]::new), partitioned, metadataBytes);
	}

	/**
	 * Prefers a weighted split from approximate per-predicate statement counts and falls back to
	 * an even split by predicate count.
	 */
	private static int[] predicateRangeBounds(
			AdjacencySourceScanner primary,
			int plane,
			long[] sortedPredicates,
			int predicateTargetRanges)
			throws IOException {
		long[] weights = primary.approximatePredicateStatementCounts(plane, sortedPredicates);
		// The length check also rejects a null weight array. A weighted split is used only if it
		// starts at 0, ends at the predicate count and yields at least two ranges, unless all
		// weights are zero.
		if (weights != null && weights.length == sortedPredicates.length) {
			int[] bounds = LmdbAdjacencyPredicateWorkSplit.contiguousBounds(
					weights,
					predicateTargetRanges);
			boolean wellFormed = bounds.length > 1
					&& bounds[0] == 0
					&& bounds[bounds.length - 1] == sortedPredicates.length;
			boolean keepsParallelism = bounds.length > 2 || Arrays.stream(weights).sum() == 0L;
			if (wellFormed && keepsParallelism) {
				return bounds;
			}
			log.debug("Ignoring an unusable weighted predicate split for plane {}: {}",
					plane,
					Arrays.toString(bounds));
		}
		// Even split by integer division. With 10 predicates and 4 ranges the bounds are 0, 2, 5,
		// 7, 10.
		int[] bounds = new int[predicateTargetRanges + 1];
		for (int range = 0; range <= predicateTargetRanges; range++) {
			bounds[range] = (int) ((long) range * sortedPredicates.length / predicateTargetRanges);
		}
		return bounds;
	}

	/**
	 * Sum of the ordinal table, the CSF build scratch, the per-worker allowance and the plan
	 * metadata. For example, 2 workers contribute 2 MiB on top of the other three parts.
	 */
	private static long modeledParallelScratchBytes(
			int predicateCount,
			int workerCount,
			ScanPlan scanPlan) {
		return Math.addExact(
				PredicateOrdinalMap.modeledBytes(predicateCount),
				Math.addExact(
						ImmutablePagedQuadCsfIndex.modeledBuildScratchBytes(predicateCount),
						Math.addExact(
								Math.multiplyExact(workerCount, MODELED_WORKER_SCRATCH_BYTES),
								scanPlan.metadataBytes)));
	}

	/**
	 * The thread count is the smallest of requested threads, worker scanners, planned ranges and
	 * useful work, and never below 1.
	 */
	private static int effectiveBuildThreads(
			AdjacencySourceFamily sourceFamily,
			int requestedThreads,
			ScanPlan scanPlan) {
		int activeStreams = sourceFamily.activeStreamCount();
		if (activeStreams < 0 || activeStreams > 4) {
			throw new IllegalArgumentException(
					"active stream count must be between 0 and 4: " + activeStreams);
		}
		int scannerCount = sourceFamily.workerScannerCount();
		if (scannerCount <= 0) {
			throw new IllegalArgumentException(
					"worker scanner count must be positive: " + scannerCount);
		}
		// An unpartitioned plan has at most one range per plane, so its parallelism is limited by
		// active streams. For example, 8 requested threads, 4 scanners, 2 ranges and 2 streams
		// give 2; a partitioned plan with 12 ranges and the same inputs gives 4.
		int usefulWork = scanPlan.partitioned
				? scanPlan.ranges.length
				: Math.max(1, activeStreams);
		return Math.max(
				1,
				Math.min(
						Math.min(requestedThreads, scannerCount),
						Math.min(scanPlan.ranges.length, usefulWork)));
	}

	/**
	 * One unit of range work, given the worker's own scanner and the shared cancellation flag.
	 */
	@FunctionalInterface
	private interface RangeTask {
		void run(ScanRange range, AdjacencySourceScanner scanner, AtomicBoolean cancelled)
				throws IOException;
	}

	/**
	 * Runs every range exactly once. A single worker runs inline on the caller's thread with
	 * worker scanner 0, in range order. Otherwise a daemon pool of workerCount threads is used,
	 * each thread owning one worker scanner and claiming ranges from a shared counter. The first
	 * failure cancels the others, and the method returns only after every pool thread has stopped.
	 */
	private static RangeExecution runRangeTasks(
			AdjacencySourceFamily sourceFamily,
			int workerCount,
			ScanRange[] ranges,
			RangeTask task)
			throws IOException {
		AtomicBoolean cancelled = new AtomicBoolean();
		AtomicInteger activeWorkers = new AtomicInteger();
		AtomicInteger maximumConcurrency = new AtomicInteger();
		AtomicInteger completedRanges = new AtomicInteger();
		// The inline path has no cancellation source, so the first exception propagates directly
		// and the remaining ranges are not run.
		if (workerCount == 1) {
			AdjacencySourceScanner scanner = sourceFamily.workerScanner(0);
			for (ScanRange range : ranges) {
				runRangeTask(
						task,
						range,
						scanner,
						cancelled,
						activeWorkers,
						maximumConcurrency,
						completedRanges);
			}
			return new RangeExecution(
					completedRanges.get(),
					maximumConcurrency.get());
		}
		// Threads are numbered only for their names; daemon status keeps a stuck worker from
		// holding the JVM open.
		AtomicInteger threadNumber = new AtomicInteger();
		ExecutorService executor = Executors.newFixedThreadPool(
				workerCount,
				runnable -> {
					Thread thread = new Thread(
							runnable,
							"lmdb-paged-csf-build-" + threadNumber.incrementAndGet());
					thread.setDaemon(true);
					return thread;
				});
		ExecutorCompletionService<Void> completion = new ExecutorCompletionService<>(executor);
		List<Future<Void>> futures = new ArrayList<>(workerCount);
		AtomicInteger nextRange = new AtomicInteger();
		boolean cancelSourceFamily = false;
		boolean restoreInterrupt = false;
		try {
			for (int worker = 0; worker < workerCount; worker++) {
				int workerOrdinal = worker;
				futures.add(completion.submit(() -> {
					AdjacencySourceScanner workerScanner = sourceFamily.workerScanner(workerOrdinal);
					int ordinal;
					// getAndIncrement gives each range ordinal to exactly one worker, and a worker
					// exits once the counter passes the last range.
					while ((ordinal = nextRange.getAndIncrement()) < ranges.length) {
						checkCancelled(cancelled);
						runRangeTask(
								task,
								ranges[ordinal],
								workerScanner,
								cancelled,
								activeWorkers,
								maximumConcurrency,
								completedRanges);
					}
					return null;
				}));
			}
			// take() returns futures in completion order, so a failing worker surfaces as soon as
			// it finishes instead of after workers submitted earlier.
			for (int completed = 0; completed < futures.size(); completed++) {
				completion.take().get();
			}
		} catch (InterruptedException e) {
			// On caller interrupt, the workers and the source family are cancelled, and the
			// interrupt flag is restored only after the pool has terminated.
			cancelTasks(cancelled, futures);
			cancelSourceFamily = true;
			restoreInterrupt = true;
			throw new IOException("parallel paged CSF build interrupted", e);
		} catch (ExecutionException | CancellationException e) {
			cancelTasks(cancelled, futures);
			cancelSourceFamily = true;
			// A worker stopped by checkCancelled arrives as an ExecutionException whose cause is a
			// CancellationException, which is a RuntimeException and is rethrown unchanged.
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			rethrowWorkerFailure(cause);
		} finally {
			// shutdownNow interrupts the workers, and the loop keeps waiting, even through further
			// interrupts, until all have terminated. This way no worker still uses a scanner or
			// writes into the result arrays after return, and sourceFamily.cancel runs only after
			// that point.
			executor.shutdownNow();
			boolean interruptedWhileJoining = false;
			boolean terminated = false;
			while (!terminated) {
				try {
					terminated = executor.awaitTermination(1L, TimeUnit.MINUTES);
				} catch (InterruptedException e) {
					interruptedWhileJoining = true;
					cancelTasks(cancelled, futures);
				}
			}
			if (cancelSourceFamily) {
				sourceFamily.cancel();
			}
			if (interruptedWhileJoining || restoreInterrupt) {
				Thread.currentThread().interrupt();
			}
		}
		return new RangeExecution(completedRanges.get(), maximumConcurrency.get());
	}

	/**
	 * Tracks the peak number of ranges running at once for metrics; a range counts as completed
	 * only if its task returns normally.
	 */
	private static void runRangeTask(
			RangeTask task,
			ScanRange range,
			AdjacencySourceScanner scanner,
			AtomicBoolean cancelled,
			AtomicInteger activeWorkers,
			AtomicInteger maximumConcurrency,
			AtomicInteger completedRanges)
			throws IOException {
		int active = activeWorkers.incrementAndGet();
		// Raises the recorded maximum atomically, so concurrent workers never lower it.
		maximumConcurrency.accumulateAndGet(active, Math::max);
		try {
			task.run(range, scanner, cancelled);
			completedRanges.incrementAndGet();
		} finally {
			activeWorkers.decrementAndGet();
		}
	}

	/**
	 * Sets the shared flag first, so workers polling checkCancelled stop even if a future was
	 * already running and ignores the interrupt.
	 */
	private static void cancelTasks(AtomicBoolean cancelled, List<Future<Void>> futures) {
		cancelled.set(true);
		for (Future<Void> future : futures) {
			future.cancel(true);
		}
	}

	/**
	 * Checks both the shared flag and the thread's interrupt status, so shutdownNow alone also
	 * stops a worker at its next poll.
	 */
	private static void checkCancelled(AtomicBoolean cancelled) {
		if (cancelled.get() || Thread.currentThread().isInterrupted()) {
			throw new CancellationException("parallel paged CSF build cancelled");
		}
	}

	/**
	 * Rethrows I/O, runtime and Error failures as they are and wraps any other checked throwable
	 * in an IOException.
	 */
	private static void rethrowWorkerFailure(Throwable failure) throws IOException {
		if (failure instanceof IOException e) {
			throw e;
		}
		if (failure instanceof RuntimeException runtime) {
			throw runtime;
		}
		if (failure instanceof Error error) {
			throw error;
		}
		throw new IOException("parallel paged CSF worker failed", failure);
	}

	/**
	 * Header plus elements, rounded up to 8 bytes; arrayBytes(3, 4) is 16 + 12 = 28, rounded to
	 * 32.
	 */
	private static long arrayBytes(long length, long elementBytes) {
		return align8(Math.addExact(ARRAY_HEADER_BYTES, Math.multiplyExact(length, elementBytes)));
	}

	/**
	 * Rounds up to a multiple of 8; 13 becomes 20 & ~7 = 16, and 16 stays 16.
	 */
	private static long align8(long value) {
		return Math.addExact(value, 7L) & ~7L;
	}

	/**
	 * Open-addressing table with linear probing that maps raw predicate ids to catalog ordinals.
	 * Capacity is at least twice the catalog size, so at least half the slots stay empty and every
	 * probe ends. Ordinals are stored plus one so that zero marks an empty slot, which lets raw id
	 * 0 be a key.
	 */
	private static final class PredicateOrdinalMap {

		private final long[] rawIds;
		private final int[] ordinalsPlusOne;
		private final int mask;

		private PredicateOrdinalMap(long[] sortedPredicates) {
			int capacity = tableCapacity(sortedPredicates.length);
			this.rawIds = new long[capacity];
			this.ordinalsPlusOne = new int[capacity];
			this.mask = capacity - 1;
			for (int ordinal = 0; ordinal < sortedPredicates.length; ordinal++) {
				long rawId = sortedPredicates[ordinal];
				int slot = slot(rawId);
				// No duplicate check is made here; the strictly ascending catalog already rules
				// duplicates out.
				while (ordinalsPlusOne[slot] != 0) {
					slot = (slot + 1) & mask;
				}
				rawIds[slot] = rawId;
				ordinalsPlusOne[slot] = ordinal + 1;
			}
		}

		/**
		 * Returns the ordinal, or -1 when the probe reaches an empty slot before finding the id.
		 */
		private int get(long rawId) {
			for (int slot = slot(rawId);; slot = (slot + 1) & mask) {
				int ordinal = ordinalsPlusOne[slot];
				if (ordinal == 0) {
					return -1;
				}
				if (rawIds[slot] == rawId) {
					return ordinal - 1;
				}
			}
		}

		/**
		 * Mixes all 64 bits of the id so that nearby ids spread across the table, then keeps the
		 * low bits allowed by the mask.
		 */
		private int slot(long rawId) {
			long mixed = rawId;
			mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
			mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
			mixed ^= mixed >>> 31;
			return (int) mixed & mask;
		}

		/**
		 * Fixed overhead plus both arrays; for 3 predicates the capacity is 8, giving 64 + 80 + 48
		 * = 192 bytes.
		 */
		private static long modeledBytes(int size) {
			int capacity = tableCapacity(size);
			return Math.addExact(
					64L,
					Math.addExact(
							arrayBytes(capacity, Long.BYTES),
							arrayBytes(capacity, Integer.BYTES)));
		}

		/**
		 * Smallest power of two of at least max(2, 2 * size): 0 gives 2, and 5 gives 16. Catalogs
		 * needing more than 2^30 slots are rejected.
		 */
		private static int tableCapacity(int size) {
			long required = Math.max(2L, Math.multiplyExact((long) size, 2L));
			if (required > (1L << 30)) {
				throw new IllegalArgumentException(
						"predicate catalog is too large for a primitive ordinal table: " + size);
			}
			int capacity = 2;
			while (capacity < required) {
				capacity <<= 1;
			}
			return capacity;
		}
	}

	/**
	 * Mutable counters filled by one scanPlane call and then merged. equals compares groups,
	 * visits and all four per-plane pair counts, which is the cross-pass check in buildInternal.
	 */
	private static final class ScanTotals {

		private long groups;
		private long sourceVisits;
		private final long[] pairs = new long[4];

		/**
		 * A null part means some range never stored its totals, so the merge throws instead of
		 * undercounting.
		 */
		static ScanTotals merge(ScanTotals[] parts) {
			ScanTotals merged = new ScanTotals();
			for (ScanTotals part : parts) {
				if (part == null) {
					throw new IllegalStateException(
							"parallel CSF pass did not produce every plane total");
				}
				merged.groups = Math.addExact(merged.groups, part.groups);
				merged.sourceVisits = Math.addExact(merged.sourceVisits, part.sourceVisits);
				for (int plane = 0; plane < merged.pairs.length; plane++) {
					merged.pairs[plane] = Math.addExact(merged.pairs[plane], part.pairs[plane]);
				}
			}
			return merged;
		}

		long totalPairs() {
			long total = 0L;
			for (long value : pairs) {
				total = Math.addExact(total, value);
			}
			return total;
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof ScanTotals other
					&& groups == other.groups
					&& sourceVisits == other.sourceVisits
					&& Arrays.equals(pairs, other.pairs);
		}

		@Override
		public int hashCode() {
			int result = Long.hashCode(groups);
			result = 31 * result + Long.hashCode(sourceVisits);
			return 31 * result + Arrays.hashCode(pairs);
		}

		@Override
		public String toString() {
			return "ScanTotals[groups=" + groups + ", sourceVisits=" + sourceVisits
					+ ", pairs=" + Arrays.toString(pairs) + "]";
		}
	}

	/**
	 * No-op reservation handed out for requests with zero native bytes, so those never draw on the
	 * CSF budget.
	 */
	private static final ImmutablePagedQuadCsfIndex.MemoryReservation UNCHARGED_RESERVATION =
			() -> {
			};

	/**
	 * A range's ordinal indexes the per-range result arrays. sourceRange is null for
	 * predicate-split and whole-plane ranges, and scanPlane then applies no predicate constraint
	 * or continuation.
	 */
	private record ScanRange(
			int ordinal,
			int plane,
			LmdbAdjacencyCoverage coverage,
			int predicateFrom,
			int predicateTo,
			AdjacencySourceScanner.ScanRange sourceRange) {
		private ScanRange {
			Objects.requireNonNull(coverage, "coverage");
			if (ordinal < 0 || plane < 0 || plane >= 4 || predicateFrom < 0 || predicateTo < predicateFrom) {
				throw new IllegalArgumentException("invalid adjacency scan range");
			}
		}
	}

	/**
	 * A plan always holds at least one range; partitioned selects how effectiveBuildThreads counts
	 * useful work.
	 */
	private record ScanPlan(ScanRange[] ranges, boolean partitioned, long metadataBytes) {
		private ScanPlan {
			Objects.requireNonNull(ranges, "ranges");
			if (ranges.length == 0) {
				throw new IllegalArgumentException("scan plan must contain at least one range");
			}
			if (metadataBytes < 0L) {
				throw new IllegalArgumentException(
						"scan-plan metadata bytes must be nonnegative");
			}
		}
	}

	/**
	 * Counts gathered by runRangeTasks and reported to metrics after each pass.
	 */
	private record RangeExecution(int completedRanges, int maximumConcurrency) {
	}

	private record SizingPass(
			ImmutablePagedQuadCsfIndex.BuildPlan[] fragmentPlans,
			ScanTotals totals,
			RangeExecution execution) {
	}

	private record MaterializationPass(
			ImmutablePagedQuadCsfIndex[] fragments,
			ScanTotals totals,
			RangeExecution execution) {
	}

	/**
	 * Append-only list of primitive ids that enforces strictly ascending unsigned order as values
	 * arrive.
	 */
	private static final class LongList {

		private long[] values = new long[64];
		private int size;

		void addStrictUnsigned(long value, String label) {
			// Unsigned comparison places ids with the top bit set after all others; an equal value
			// is rejected as a repeat.
			if (size > 0 && Long.compareUnsigned(values[size - 1], value) >= 0) {
				throw new IllegalStateException(label + " scan must be strictly unsigned ascending");
			}
			// Grows by half plus 32: from 64 to 128, then from 128 to 224.
			if (size == values.length) {
				values = Arrays.copyOf(values, values.length + (values.length >>> 1) + 32);
			}
			values[size++] = value;
		}

		long[] toArray() {
			return Arrays.copyOf(values, size);
		}
	}

	/**
	 * Presents one scanner as the primary and as the scanner for every plane, with one active
	 * stream. cancel and close do nothing, so closing the family leaves the scanner open.
	 */
	private static final class SingleScannerFamily implements AdjacencySourceFamily {

		private final AdjacencySourceScanner scanner;

		private SingleScannerFamily(AdjacencySourceScanner scanner) {
			this.scanner = Objects.requireNonNull(scanner, "scanner");
		}

		@Override
		public AdjacencySourceScanner primary() {
			return scanner;
		}

		@Override
		public AdjacencySourceScanner scanner(int plane) {
			if (plane < 0 || plane >= 4) {
				throw new IllegalArgumentException("plane out of range: " + plane);
			}
			return scanner;
		}

		@Override
		public int activeStreamCount() {
			return 1;
		}

		@Override
		public long snapshotRevision() {
			return scanner.snapshotRevision();
		}

		@Override
		public void cancel() {
		}

		@Override
		public void close() {
		}
	}
}
