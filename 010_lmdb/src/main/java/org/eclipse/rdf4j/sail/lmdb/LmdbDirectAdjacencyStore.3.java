package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	private final TripleStore tripleStore;
	private final ValueStore valueStore;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private final long baseArenaRegionBytes;
	private final long workspaceRegionBytes;

	private final AdjacencyCommitLog log;

	private volatile Throwable unexpectedMaintenanceFailure;
	private volatile boolean awaitStartupBuild;
	// When on, small sealed deltas are prepared inline instead of being queued.
	private volatile boolean inlineSmallPrepares = true;
	// When on, several delta records may be coalesced into one preparation.
	private volatile boolean coalescePrepares = true;

	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();

	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();

	private static long saturatingAdd(long left, long right) {
		// Clamps at Long.MAX_VALUE instead of wrapping, assuming right is not negative. For
		// example, Long.MAX_VALUE - 5 plus 10 gives Long.MAX_VALUE.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	/**
	 * Only the first unexpected failure is kept. Nothing is recorded when failOnMaintenanceError
	 * is off or when the failure is one of the expected kinds listed.
	 */
	private void rememberUnexpectedMaintenanceFailure(Throwable failure) {
		if (!options.failOnMaintenanceError() || failure instanceof AdjacencyGapException
				|| failure instanceof AdjacencyClassificationGapException
				|| failure instanceof LmdbAdjacencyBuildInvalidatedException
				|| failure instanceof LmdbSailStore.MapResizeConflictException
				|| failure instanceof LmdbAdjacencyBuildUnavailableException
				|| failure instanceof LmdbAdjacencyMemoryRefusedException
				|| unexpectedMaintenanceFailure != null) {
			return;
		}
		unexpectedMaintenanceFailure = failure;
	}

	/**
	 * Thrown when a revision first captures a selected predicate that the base domain already contains.
	 */
	static final class AdjacencyClassificationGapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AdjacencyClassificationGapException(long revision, long predicate) {
			super("revision " + revision + " first captures selected predicate " + predicate
					+ " that the base domain already contains; absence cannot be proven");
		}
	}

	private final class IndexOps
			implements AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

		@Override
		public Candidate<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> build(AdjacencyRetentionHold hold)
				throws Exception {
			metrics.recordBuildStarted();
			long baseRevision;
			LmdbInMemoryAdjacencyIndex workingBase;
			LmdbAdjacencyOverlaySet workingOverlays = null;
			long applied;
			try {
				try (LmdbAdjacencyBuildTxnFamily source = new LmdbAdjacencyBuildTxnFamily(tripleStore,
						options.buildThreads())) {
					baseRevision = source.snapshotRevision();
					// Narrowing the hold to the snapshot revision keeps every later record in the
					// log for the replay below. A record lost despite the hold is reported as an
					// IllegalStateException.
					hold.narrowTo(baseRevision);
					LmdbAdjacencyCoverage baseCoverage = resolveCoverage();

					account.beginProgressLogging();
					logger.info("Creating in-memory adjacency structures: format=paged-csf, snapshotRevision={}, {}",
							baseRevision, account.memoryUsageSummary());
					workingBase = LmdbPagedCsfBaseBuilder.build(source, baseCoverage, account, baseArenaRegionBytes,
							workspaceRegionBytes, options.buildThreads(), metrics, nodePredicateOptions(),
							valueStore == null
									? ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE
									: valueStore::literalDatatypeIds);
				}
			} catch (Exception | Error failure) {
				// The startup-build flag is cleared on every failed build.
				awaitStartupBuild = false;
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			// From here on the built base is owned by this method and must be closed on any
			// failure.
			try {
				RuntimeException injected = injectedBuildFailure.get();
				// The counter never drops below zero, and an injected failure fires only while it
				// was positive. With 2 left, two builds throw, the second also clears the injected
				// exception, and the third proceeds.
				if (injected != null && injectedBuildFailuresLeft.getAndUpdate(
						left -> Math.max(0, left - 1)) > 0) {
					if (injectedBuildFailuresLeft.get() == 0) {
						injectedBuildFailure.set(null);
					}
					throw injected;
				}
				applied = baseRevision;
				// Replay the sealed records after the base revision on top of the base.
				for (long revision = baseRevision + 1; revision <= log.headRevision(); revision++) {
					AdjacencyCommitLog.Record record = log.record(revision);
					if (record == null) {
						throw new IllegalStateException(
								"commit log record " + revision + " vanished under a hold");
					}
					// An overflowed record means rows are missing, so no candidate can be built
					// past it.
					if (record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
						throw new AdjacencyGapException(revision);
					}
					if (!record.sealed()) {
						// An unsealed record cannot be replayed past; the candidate ends here.
						break;
					}
					if (record.kind() == AdjacencyCommitLog.Kind.DELTA) {
						PreparedApply prepared = prepare(record, workingBase, workingOverlays);
						LmdbAdjacencyOverlaySet next = append(workingOverlays, prepared);
						if (workingOverlays != null) {
							// The previous set is released only after append has produced its
							// successor. When append returns the same set, it has already taken an
							// extra reference, so this release leaves the count balanced.
							workingOverlays.release();
						}
						workingOverlays = next;
					}
					// Records of other kinds still advance the replayed-through frontier.
					applied = revision;
				}
			} catch (Exception | Error failure) {
				awaitStartupBuild = false;
				if (workingOverlays != null) {
					workingOverlays.release();
				}
				workingBase.close();
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			metrics.recordBuildCompleted();
			logger.info(
					"Built in-memory adjacency structures: format=paged-csf, snapshotRevision={}, replayedThrough={}, {}",
					baseRevision, applied, account.memoryUsageSummary());
			return new Candidate<>(workingBase, workingOverlays, baseRevision, applied);
		}

		@Override
		public boolean prepareInline(long sealedBytes) {
			// Deltas of up to 16384 sealed bytes, inclusive, are prepared inline.
			return inlineSmallPrepares && sealedBytes <= 16384L;
		}

		@Override
		public boolean coalesces() {
			return coalescePrepares;
		}

		@Override
		public long coalesceMaxBytes() {
			// A coalesced preparation is limited to 1048576 bytes of records.
			return 1048576L;
		}

		@Override
		public PreparedApply prepare(List<AdjacencyCommitLog.Record> records,
				LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays) {
			List<LmdbDirectAdjacencyCommitDelta.SealedDirectDelta> deltas = new ArrayList<>(
					records.size());
			for (AdjacencyCommitLog.Record record : records) {
				// Any record whose rows are gone fails the whole coalesced batch.
				if (!(record.rows() instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed)) {
					throw new IllegalStateException(
							"rows of revision " + record.revision() + " are no longer available");
				}
				deltas.add(sealed);
			}
			long start = System.nanoTime();
			try {
				// getAndSet makes an injected prepare failure fire exactly once.
				RuntimeException injected = injectedPrepareFailure.getAndSet(null);
				if (injected != null) {
					throw injected;
				}
				LmdbDirectAdjacencyCommitDelta.SealedDirectDelta coalesced =
						LmdbDirectAdjacencyCommitDelta.SealedDirectDelta.coalesce(deltas);
				// Coverage captured with the delta is used when present; otherwise selected
				// predicates are resolved against the current base.
				long[] resolved = coalesced.hasCapturedCoverage() ? coalesced.resolvedSelectedPredicates()
						: captureResolvedSelectedPredicates(base);
				PreparedApply prepared = prepareApply(coalesced, base, overlays, resolved);
				// The prepared generation covers every revision from the first record on.
				if (prepared.generation != null) {
					prepared.generation.coversFrom(records.get(0).revision());
				}
				metrics.recordCoalescedPreparation(records.size());
				return prepared;
			} catch (RuntimeException | Error failure) {
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			} finally {
				// Elapsed time is clamped so the metric never records a negative duration.
				metrics.recordPreparation(Math.max(0L, System.nanoTime() - start));
			}
		}

		@Override
		public boolean splitsSnapshot(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
			return overlays.splitsSnapshot(snapshotRevision);
		}

		@Override
		public boolean prefixIdentical(LmdbAdjacencyOverlaySet premise, LmdbAdjacencyOverlaySet current, int count) {
			if (premise == current) {
				return true;
			}
			LmdbAdjacencyDeltaGeneration[] a = premise.generationsSnapshot();
			LmdbAdjacencyDeltaGeneration[] b = current.generationsSnapshot();
			// A set with fewer than count generations cannot share the prefix.
			if (a.length < count || b.length < count) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				// Generations are compared by identity.
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public PreparedApply prepare(AdjacencyCommitLog.Record record, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			if (record.rows() instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
				long start = System.nanoTime();
				try {
					RuntimeException injected = injectedPrepareFailure.getAndSet(null);
					if (injected != null) {
						throw injected;
					}
					long[] resolved = sealed.hasCapturedCoverage() ? sealed.resolvedSelectedPredicates()
							: captureResolvedSelectedPredicates(base);
					return prepareApply(sealed, base, overlays, resolved);
				} catch (RuntimeException | Error failure) {
					rememberUnexpectedMaintenanceFailure(failure);
					throw failure;
				} finally {
					metrics.recordPreparation(Math.max(0L, System.nanoTime() - start));
				}
			}
			throw new IllegalStateException(
					"rows of revision " + record.revision() + " are no longer available");
		}

		@Override
		public LmdbAdjacencyOverlaySet emptyOverlays(LmdbInMemoryAdjacencyIndex base) {
			// An empty overlay set is represented by null.
			return null;
		}

		@Override
		public LmdbAdjacencyOverlaySet append(LmdbAdjacencyOverlaySet overlays, PreparedApply generation) {
			long start = System.nanoTime();
			try {
				// A preparation without a generation leaves the overlays unchanged. The extra
				// reference keeps the caller's later release balanced, and null stays null.
				if (generation.generation == null) {
					if (overlays != null) {
						overlays.retain();
					}
					return overlays;
				}
				// The catalog is retained for the new set and released again if building the set
				// fails.
				generation.contextCatalog.retain();
				LmdbAdjacencyOverlaySet appended;
				try {
					if (overlays == null) {
						generation.generation.retain();
						appended = new LmdbAdjacencyOverlaySet(
								new LmdbAdjacencyDeltaGeneration[] { generation.generation },
								generation.contextCatalog, generation.extraSelected,
								generation.generation.logicalBytes(),
								generation.baseStatistics.with(generation.planeStatisticsUpdate));
					} else {
						long logicalBytes = overlays.liveLogicalBytesAfterAppend(generation.generation);
						// Overlays without plane statistics fall back to the base statistics
						// captured at preparation.
						LmdbAdjacencyPlaneStatistics statistics = overlays.planeStatistics() == null
								? generation.baseStatistics
								: overlays.planeStatistics();
						appended = overlays.appendRetained(generation.generation, generation.contextCatalog,
								generation.extraSelected, logicalBytes, statistics.with(
										generation.planeStatisticsUpdate));
					}
				} catch (RuntimeException | Error failure) {
					generation.contextCatalog.release();
					throw failure;
				}
				// Once published, the catalog's owned memory is accounted as metadata rather than
				// delta memory.
				if (generation.ownsContextCatalog) {
					generation.contextCatalog.reclassifyOwned(
							LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
							LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				}
				metrics.recordStructuralRewrite(generation.structuralStats);
				return appended;
			} finally {
				// The prepared apply is closed on success and failure alike, so callers must not
				// reuse it.
				generation.close();
				metrics.recordPublication(Math.max(0L, System.nanoTime() - start));
			}
		}

		@Override
		public int generationCount(LmdbAdjacencyOverlaySet overlays) {
			// A null overlay set counts as zero generations.
			return overlays == null ? 0 : overlays.generationCount();
		}

		@Override
		public Object generationIdentity(LmdbAdjacencyOverlaySet overlays, int index) {
			return overlays.generation(index);
		}

		@Override
		public long generationRevisionAt(LmdbAdjacencyOverlaySet overlays, int index) {
			return overlays.generation(index).revision();
		}

		@Override
		public PreparedApply merge(LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, int from,
				int toInclusive) {
			long mergeStart = System.nanoTime();
			long inputBytes = 0L;
			// The input size covers the inclusive range and saturates instead of overflowing.
			for (int i = from; i <= toInclusive; i++) {
				inputBytes = saturatingAdd(inputBytes, overlays.generation(i).retainedBytes());
			}
			try {
				// The end index passed here is exclusive, hence toInclusive + 1.
				LmdbAdjacencyDeltaGeneration merged = mergeGenerationRange(base, overlays, from,
						toInclusive + 1);
				metrics.recordDeltaMerge(inputBytes, merged.retainedBytes());
				PreparedApply prepared = new PreparedApply(merged, overlays.contextCatalog(), false,
						overlays.extraSelectedSnapshot(), null, null, null);
				try {
					// The replacement is built while merging, and the generation count it saw is
					// recorded. replaceRange then appends only the generations published after
					// that count.
					prepared.replacedOverlays = replacedRange(overlays, from, toInclusive, merged);
					prepared.premiseGenerationCount = overlays.generationCount();
				} catch (RuntimeException | Error failure) {
					prepared.close();
					throw failure;
				}
				return prepared;
			} catch (RuntimeException | Error failure) {
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					// A memory refusal is not recorded as an unexpected maintenance failure.
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - mergeStart));
			}
		}

		@Override
		public LmdbAdjacencyOverlaySet replaceRange(LmdbAdjacencyOverlaySet current, int from, int toInclusive,
				PreparedApply replacement) {
			// A missing prebuilt set means the merge never built one, so the range is rebuilt from
			// the current set. Otherwise the prebuilt set is taken over and the field is cleared
			// first, so that close() does not release it.
			LmdbAdjacencyOverlaySet generation = replacement.replacedOverlays;
			if (generation == null) {
				try {
					return replacedRange(current, from, toInclusive, replacement.generation);
				} finally {
					replacement.close();
				}
			}
			replacement.replacedOverlays = null;
			replacement.close();
			int currentCount = current.generationCount();
			try {
				// Generations appended after the merge's premise are carried onto the merged set.
				// For example, a premise count of 4 and a current count of 6 appends generations 4
				// and 5.
				for (int i = replacement.premiseGenerationCount; i < currentCount; i++) {
					LmdbAdjacencyDeltaGeneration source = current.generation(i);
					boolean lastSource = i == currentCount - 1;
					LmdbAdjacencyContextCatalog contexts = current.contextCatalog();
					contexts.retain();
					LmdbAdjacencyOverlaySet next;
					try {
						// Only the last append takes the current set's live bytes and statistics,
						// so the final set matches the current set on both.
						next = generation.appendRetained(source, contexts, current.extraSelectedSnapshot(),
								lastSource ? current.liveLogicalBytes()
										: generation.liveLogicalBytesAfterAppend(source),
								lastSource ? current.planeStatistics()
										: generation.planeStatistics());
					} catch (RuntimeException | Error failure) {
						contexts.release();
						throw failure;
					}
					// Each intermediate set is released once its successor exists, so only the
					// returned set stays referenced.
					generation.release();
					generation = next;
				}
				return generation;
			} catch (RuntimeException | Error failure) {
				generation.release();
				throw failure;
			}
		}

		private LmdbAdjacencyOverlaySet replacedRange(LmdbAdjacencyOverlaySet current, int from, int toInclusive,
				LmdbAdjacencyDeltaGeneration merged) {
			LmdbAdjacencyDeltaGeneration[] old = current.generationsSnapshot();
			int removed = toInclusive - from + 1;
			// Example: 5 old generations with from=1 and toInclusive=3 remove 3 and give a length
			// of 3: old[0], merged, old[4].
			LmdbAdjacencyDeltaGeneration[] generation = new LmdbAdjacencyDeltaGeneration[old.length - removed + 1];
			System.arraycopy(old, 0, generation, 0, from);
			generation[from] = merged;
			System.arraycopy(old, toInclusive + 1, generation, from + 1, old.length - toInclusive - 1);
			// The new set holds its own reference to every generation, including the merged one.
			// On failure, all of them are released again.
			for (LmdbAdjacencyDeltaGeneration part : generation) {
				part.retain();
			}
			LmdbAdjacencyContextCatalog catalog = current.contextCatalog();
			catalog.retain();
			try {
				return current.withReplacedRange(generation, from, toInclusive, catalog,
						current.extraSelectedSnapshot(), current.liveLogicalBytes(),
						current.planeStatistics());
			} catch (RuntimeException | Error failure) {
				catalog.release();
				for (LmdbAdjacencyDeltaGeneration part : generation) {
					part.release();
				}
				throw failure;
			}
		}

		@Override
		public AdjacencyIndexOps.Fold<LmdbInMemoryAdjacencyIndex> fold(LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays, int prefixCount) {
			long start = System.nanoTime();
			LmdbAdjacencyOverlaySet input = overlays;
			boolean ownsPrefix = false;
			// A shorter prefix gets its own temporary set, which is released in the finally block.
			// prefixCount must be at least 1, because the fold revision is that of generation
			// prefixCount - 1.
			if (prefixCount < overlays.generationCount()) {
				input = prefixOf(overlays, prefixCount);
				ownsPrefix = true;
			}
			try {
				LmdbAdjacencyPublishedState state = new LmdbAdjacencyPublishedState(0L, base, input, null,
						input.generation(prefixCount - 1).revision(), Long.MAX_VALUE,
						LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT, base.baseRevision(),
						input.planeStatistics());
				LmdbPagedCsfConsolidator.Result result = LmdbPagedCsfConsolidator.consolidate(state,
						account, workspaceRegionBytes);
				metrics.recordBaseFold(input.retainedBytes(), result.base().retainedBytes());
				logger.debug(
						"Folded {} overlay generations / {} rows into paged CSF: {} shared shards, {} replaced,"
								+ " {} newly allocated native bytes",
						result.foldedGenerationCount(), result.foldedRowCount(),
						result.rewrite().sharedShardCount(), result.rewrite().replacedShardCount(),
						result.rewrite().allocatedNativeBytes());
				return new Fold<>(result.base(), input.generation(prefixCount - 1).revision());
			} catch (RuntimeException | Error failure) {
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				if (ownsPrefix) {
					input.release();
				}
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - start));
			}
		}

	}
}
