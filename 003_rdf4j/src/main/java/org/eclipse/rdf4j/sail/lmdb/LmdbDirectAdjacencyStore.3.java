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

	/**
	 * When true, prepares of small sealed deltas may run inline.
	 */
	private volatile boolean inlineSmallPrepares = true;

	/**
	 * When true, prepares of several sealed records may be coalesced into one.
	 */
	private volatile boolean coalescePrepares = true;

	/**
	 * Fault injection: thrown by the next builds while {@link #injectedBuildFailuresLeft} is positive.
	 */
	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();

	/** How many builds still throw {@link #injectedBuildFailure}. */
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();

	/**
	 * Fault injection: thrown once by the next prepare.
	 */
	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();

	// min-heap order for the merge cursors: row key asc, plane asc, predicate asc, higher source index first on ties
	private static boolean heapBefore(int a, int b, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		int pa = positions[a];
		int pb = positions[b];
		int cmp = compareRow(sources[a].rowKeyAt(pa), sources[a].rowPlaneAt(pa), sources[a].rowPredicateAt(pa),
				sources[b].rowKeyAt(pb), sources[b].rowPlaneAt(pb), sources[b].rowPredicateAt(pb));
		// On equal rows the higher source index pops first, so of two sources holding the same row
		// the one at the higher index is seen first; changing this tie-break changes which copy
		// the merge meets first.
		return cmp != 0 ? cmp < 0 : a > b;
	}

	private static void siftUp(int[] heap, int index, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		int value = heap[index];
		while (index > 0) {
			int parent = (index - 1) >>> 1;
			if (heapBefore(value, heap[parent], sources, positions)) {
				heap[index] = heap[parent];
				index = parent;
			} else {
				break;
			}
		}
		heap[index] = value;
	}

	private static void siftDown(int[] heap, int index, int size, LmdbAdjacencyDeltaGeneration[] sources,
			int[] positions) {
		int value = heap[index];
		while (true) {
			int left = 2 * index + 1;
			if (left >= size) {
				break;
			}
			int right = left + 1;
			int child = (right < size && heapBefore(heap[right], heap[left], sources, positions)) ? right : left;
			if (heapBefore(heap[child], value, sources, positions)) {
				heap[index] = heap[child];
				index = child;
			} else {
				break;
			}
		}
		heap[index] = value;
	}

	private static int compareRow(long aKey, int aPlane, long aPredicate, long bKey, int bPlane, long bPredicate) {
		// Keys and predicates compare unsigned, so a key with the top bit set sorts after every
		// positive key (for example -1L sorts after 1L). The plane compares signed.
		int cmp = Long.compareUnsigned(aKey, bKey);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(aPlane, bPlane);
		if (cmp != 0) {
			return cmp;
		}
		return Long.compareUnsigned(aPredicate, bPredicate);
	}

	// saturating add for byte accounting
	private static long saturatingAdd(long left, long right) {
		// Meant for non-negative byte counts: Long.MAX_VALUE - 10 plus 20 gives Long.MAX_VALUE
		// instead of wrapping to a negative total.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private void rememberUnexpectedMaintenanceFailure(Throwable failure) {
		// Only the first unexpected failure is kept, and only when failOnMaintenanceError is set.
		// Gaps, invalidated or unavailable builds, map resize conflicts and memory refusals are
		// expected outcomes and are never recorded.
		if (options.failOnMaintenanceError() && !(failure instanceof AdjacencyGapException)
				&& !(failure instanceof AdjacencyClassificationGapException)
				&& !(failure instanceof LmdbAdjacencyBuildInvalidatedException)
				&& !(failure instanceof LmdbSailStore.MapResizeConflictException)
				&& !(failure instanceof LmdbAdjacencyBuildUnavailableException)
				&& !(failure instanceof LmdbAdjacencyMemoryRefusedException) && unexpectedMaintenanceFailure == null) {
			unexpectedMaintenanceFailure = failure;
		}
	}

	/**
	 * Thrown when a revision first captures a selected predicate that the base domain already contains, so absence
	 * cannot be proven.
	 */
	static final class AdjacencyClassificationGapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AdjacencyClassificationGapException(long revision, long predicate) {
			super("revision " + revision + " first captures selected predicate " + predicate
					+ " that the base domain already contains; absence cannot be proven");
		}
	}

	/**
	 * Builds the base index and prepares, appends and merges adjacency overlays.
	 */
	private final class IndexOps
			implements
				AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

		@Override
		public AdjacencyIndexOps.Candidate<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> build(
				AdjacencyRetentionHold hold) throws Exception {
			metrics.recordBuildStarted();
			LmdbInMemoryAdjacencyIndex index;
			LmdbAdjacencyOverlaySet overlays = null;
			long baseRevision;
			long applied;
			try {
				try (LmdbAdjacencyBuildTxnFamily sourceFamily = new LmdbAdjacencyBuildTxnFamily(tripleStore,
						options.buildThreads())) {
					baseRevision = sourceFamily.snapshotRevision();
					// The hold is narrowed to the snapshot revision before replay, so the log
					// records after it stay readable; a missing record during replay is treated as
					// an illegal state.
					hold.narrowTo(baseRevision);
					LmdbAdjacencyCoverage coverage = resolveCoverage();
					account.beginProgressLogging();
					logger.info("Creating in-memory adjacency structures: format=paged-csf, snapshotRevision={}, {}",
							baseRevision, account.memoryUsageSummary());
					index = LmdbPagedCsfBaseBuilder.build(sourceFamily, coverage, account, baseArenaRegionBytes,
							workspaceRegionBytes, options.buildThreads(), metrics, nodePredicateOptions(),
							valueStore == null ? ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE
									: valueStore::literalDatatypeIds);
				}
				// If no sealed record follows the snapshot, the candidate is applied exactly
				// through the base revision.
				applied = baseRevision;
			} catch (Exception | Error failure) {
				// Cleared on every failed build so nothing keeps waiting for a startup build that
				// will not finish.
				awaitStartupBuild = false;
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			// replay the sealed log records committed after the base snapshot
			try {
				// The injected failure fires after the base index exists, so it drives the replay
				// cleanup path, including index.close(). The counter never drops below zero, and
				// the reference is cleared once the last failure is used.
				RuntimeException injectedFailure = injectedBuildFailure.get();
				if (injectedFailure != null
						&& injectedBuildFailuresLeft.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
					if (injectedBuildFailuresLeft.get() == 0) {
						injectedBuildFailure.set(null);
					}
					throw injectedFailure;
				}
				// headRevision() is read on every pass, so records appended while replay runs are
				// also replayed, up to the first unsealed one.
				for (long revision = baseRevision + 1L; revision <= log.headRevision(); revision++) {
					AdjacencyCommitLog.Record record = log.record(revision);
					if (record == null) {
						throw new IllegalStateException("commit log record " + revision + " vanished under a hold");
					}
					// An overflowed record no longer holds its rows, so the base cannot be brought
					// forward past it.
					if (record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
						throw new AdjacencyGapException(revision);
					}
					if (!record.sealed()) {
						// stop at the first record that is not sealed yet
						break;
					}
					if (record.kind() == AdjacencyCommitLog.Kind.DELTA) {
						var prepared = prepare(record, index, overlays);
						var appended = append(overlays, prepared);
						// append returns a set with its own references, so the previous set is
						// released only after the new one exists.
						if (overlays != null) {
							overlays.release();
						}
						overlays = appended;
					}
					// Non-delta records also advance the applied revision even though they add no
					// overlay.
					applied = revision;
				}
			} catch (Exception | Error failure) {
				// release the replayed overlays and the base index
				awaitStartupBuild = false;
				if (overlays != null) {
					overlays.release();
				}
				index.close();
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			metrics.recordBuildCompleted();
			logger.info(
					"Built in-memory adjacency structures: format=paged-csf, snapshotRevision={}, replayedThrough={}, {}",
					baseRevision, applied, account.memoryUsageSummary());
			return new AdjacencyIndexOps.Candidate<>(index, overlays, baseRevision, applied);
		}

		@Override
		public boolean prepareInline(long sealedBytes) {
			// Only deltas of at most 16 KiB (16384 bytes) may be prepared inline.
			return inlineSmallPrepares && sealedBytes <= 16 * 1024L;
		}

		@Override
		public boolean coalesces() {
			return coalescePrepares;
		}

		@Override
		public long coalesceMaxBytes() {
			// Coalesced prepares are capped at 1 MiB of sealed bytes.
			return 1024L * 1024L;
		}

		@Override
		public PreparedApply prepare(List<AdjacencyCommitLog.Record> records, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			// Every record must still hold its sealed rows; one missing part fails the whole
			// coalesced prepare before any work is timed.
			List<LmdbDirectAdjacencyCommitDelta.SealedDirectDelta> parts = new ArrayList<>(records.size());
			for (AdjacencyCommitLog.Record record : records) {
				AdjacencyDelta rows = record.rows();
				if (rows instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
					parts.add(sealed);
				} else {
					throw new IllegalStateException(
							"rows of revision " + record.revision() + " are no longer available");
				}
			}
			long started = System.nanoTime();
			try {
				// getAndSet(null) makes an injected prepare failure fire exactly once.
				var injected = injectedPrepareFailure.getAndSet(null);
				if (injected != null) {
					throw injected;
				}
				var coalesced = LmdbDirectAdjacencyCommitDelta.SealedDirectDelta.coalesce(parts);
				long[] resolvedSelected = coalesced.hasCapturedCoverage()
						? coalesced.resolvedSelectedPredicates()
						: captureResolvedSelectedPredicates(base);
				PreparedApply prepared = prepareApply(coalesced, base, overlays, resolvedSelected);
				if (prepared.generation != null) {
					// The coalesced generation covers from the first record's revision, not just
					// the last one.
					prepared.generation.coversFrom(records.get(0).revision());
				}
				metrics.recordCoalescedPreparation(records.size());
				return prepared;
			} catch (RuntimeException | Error failure) {
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			} finally {
				// Timing is recorded on failure too; the max guards against a negative elapsed
				// time.
				metrics.recordPreparation(Math.max(0L, System.nanoTime() - started));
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
			var a = premise.generationsSnapshot();
			var b = current.generationsSnapshot();
			if (a.length < count || b.length < count) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				// Generations are compared by identity; equal content in a different instance does
				// not count as the same prefix.
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public PreparedApply prepare(AdjacencyCommitLog.Record record, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			AdjacencyDelta rows = record.rows();
			if (rows instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
				long started = System.nanoTime();
				try {
					var injected = injectedPrepareFailure.getAndSet(null);
					if (injected != null) {
						throw injected;
					}
					// use the predicates captured with the delta, otherwise resolve them against the base
					long[] resolvedSelected = sealed.hasCapturedCoverage() ? sealed.resolvedSelectedPredicates()
							: captureResolvedSelectedPredicates(base);
					return prepareApply(sealed, base, overlays, resolvedSelected);
				} catch (RuntimeException | Error failure) {
					rememberUnexpectedMaintenanceFailure(failure);
					throw failure;
				} finally {
					metrics.recordPreparation(Math.max(0L, System.nanoTime() - started));
				}
			}
			throw new IllegalStateException("rows of revision " + record.revision() + " are no longer available");
		}

		@Override
		public LmdbAdjacencyOverlaySet emptyOverlays(LmdbInMemoryAdjacencyIndex base) {
			// A null overlay set means "no overlays"; generationCount and append both accept null.
			return null;
		}

		@Override
		public LmdbAdjacencyOverlaySet append(LmdbAdjacencyOverlaySet overlays, PreparedApply prepared) {
			long started = System.nanoTime();
			try {
				// With nothing to add, the same set is returned with an extra reference, because
				// callers release their old set after append returns.
				if (prepared.generation == null) {
					if (overlays != null) {
						overlays.retain();
					}
					return overlays;
				}
				// the new overlay set takes its own reference on the context catalog
				prepared.contextCatalog.retain();
				LmdbAdjacencyOverlaySet result;
				try {
					if (overlays == null) {
						prepared.generation.retain();
						result = new LmdbAdjacencyOverlaySet(
								new LmdbAdjacencyDeltaGeneration[]{prepared.generation}, prepared.contextCatalog,
								prepared.extraSelected, prepared.generation.logicalBytes(),
								prepared.baseStatistics.with(prepared.planeStatisticsUpdate));
					} else {
						long liveLogicalBytes = overlays.liveLogicalBytesAfterAppend(prepared.generation);
						// Without overlay statistics yet, the update is applied on top of the base
						// statistics.
						LmdbAdjacencyPlaneStatistics statistics = overlays.planeStatistics() == null
								? prepared.baseStatistics
								: overlays.planeStatistics();
						result = overlays.appendRetained(prepared.generation, prepared.contextCatalog,
								prepared.extraSelected, liveLogicalBytes,
								statistics.with(prepared.planeStatisticsUpdate));
					}
				} catch (RuntimeException | Error failure) {
					// The catalog reference taken above is given back if the new set cannot be
					// built.
					prepared.contextCatalog.release();
					throw failure;
				}
				// an owned catalog is accounted as Java metadata instead of delta memory
				if (prepared.ownsContextCatalog) {
					prepared.contextCatalog.reclassifyOwned(LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
							LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				}
				metrics.recordStructuralRewrite(prepared.structuralStats);
				return result;
			} finally {
				// The prepared apply is always closed; on success the new set already holds its
				// own references.
				prepared.close();
				metrics.recordPublication(Math.max(0L, System.nanoTime() - started));
			}
		}

		@Override
		public int generationCount(LmdbAdjacencyOverlaySet overlays) {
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
			long started = System.nanoTime();
			long inputRetainedBytes = 0L;
			for (int i = from; i <= toInclusive; i++) {
				// Bytes are summed before merging so the metric compares input and output retained
				// sizes.
				inputRetainedBytes = saturatingAdd(inputRetainedBytes, overlays.generation(i).retainedBytes());
			}
			try {
				// mergeGenerationRange takes an exclusive end, hence toInclusive + 1.
				LmdbAdjacencyDeltaGeneration merged = mergeGenerationRange(base, overlays, from, toInclusive + 1);
				metrics.recordDeltaMerge(inputRetainedBytes, merged.retainedBytes());
				var prepared = new PreparedApply(merged, overlays.contextCatalog(), false,
						overlays.extraSelectedSnapshot(), null, null, null);
				try {
					// The replacement set is built eagerly while the merged generation is held.
					// premiseGenerationCount records how many generations existed, so replaceRange
					// can re-append any published later.
					prepared.replacedOverlays = replacedRange(overlays, from, toInclusive, merged);
					prepared.premiseGenerationCount = overlays.generationCount();
				} catch (RuntimeException | Error failure) {
					prepared.close();
					throw failure;
				}
				return prepared;
			} catch (RuntimeException | Error failure) {
				// a memory refusal is not a maintenance defect
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - started));
			}
		}

		@Override
		public LmdbAdjacencyOverlaySet replaceRange(LmdbAdjacencyOverlaySet overlays, int from, int toInclusive,
				PreparedApply merged) {
			LmdbAdjacencyOverlaySet result = merged.replacedOverlays;
			if (result == null) {
				// no precomputed result: build the replaced range now
				try {
					// Without a precomputed set, the range is replaced against the current
					// overlays directly.
					return replacedRange(overlays, from, toInclusive, merged.generation);
				} finally {
					merged.close();
				}
			}
			// take over the precomputed result, then re-append the generations published after the merge's premise
			merged.replacedOverlays = null;
			merged.close();
			int count = overlays.generationCount();
			try {
				for (int index = merged.premiseGenerationCount; index < count; index++) {
					var appended = overlays.generation(index);
					boolean last = index == count - 1;
					var contexts = overlays.contextCatalog();
					contexts.retain();
					LmdbAdjacencyOverlaySet next;
					try {
						next = result.appendRetained(
								appended, contexts, overlays.extraSelectedSnapshot(),
								last ? overlays.liveLogicalBytes() : result.liveLogicalBytesAfterAppend(appended),
								last ? overlays.planeStatistics() : result.planeStatistics());
					} catch (RuntimeException | Error failure) {
						contexts.release();
						throw failure;
					}
					result.release();
					result = next;
				}
				return result;
			} catch (RuntimeException | Error failure) {
				result.release();
				throw failure;
			}
		}

		private LmdbAdjacencyOverlaySet replacedRange(LmdbAdjacencyOverlaySet overlays, int from, int toInclusive,
				LmdbAdjacencyDeltaGeneration mergedGeneration) {
			var current = overlays.generationsSnapshot();
			int removed = toInclusive - from + 1;
			// For example, with 5 generations, from = 1 and toInclusive = 3, three are removed and
			// the result is [g0, merged, g4].
			var replacement = new LmdbAdjacencyDeltaGeneration[current.length - removed + 1];
			System.arraycopy(current, 0, replacement, 0, from);
			replacement[from] = mergedGeneration;
			System.arraycopy(current, toInclusive + 1, replacement, from + 1, current.length - toInclusive - 1);
			// Every generation in the replacement, including the merged one, gets a reference for
			// the new set; all are released again if it cannot be built.
			for (var generation : replacement) {
				generation.retain();
			}
			var contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return overlays.withReplacedRange(replacement, from, toInclusive, contexts,
						overlays.extraSelectedSnapshot(), overlays.liveLogicalBytes(), overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (var generation : replacement) {
					generation.release();
				}
				throw failure;
			}
		}

	}

}
