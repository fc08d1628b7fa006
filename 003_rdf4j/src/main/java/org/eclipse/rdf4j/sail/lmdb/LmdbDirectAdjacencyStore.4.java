package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongPredicate;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyCoverage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	private final ValueStore valueStore;

	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private final long workspaceRegionBytes;
	private final ThreadApplierScheduler scheduler;
	private final ExecutorService captureExecutor;
	private final ExecutorService accelerationExecutor;
	private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();
	private final AtomicLong activeViews = new AtomicLong();
	private volatile boolean awaitStartupBuild;

	// one-shot failure thrown by the next exact acquire
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();

	private volatile boolean closed;

	/**
	 * Thrown when a delta revision first captures a selected predicate that the current base domain already holds,
	 * so its absence from the base cannot be proven.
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
		public Fold<LmdbInMemoryAdjacencyIndex> fold(LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays, int prefixCount) {
			long started = System.nanoTime();
			LmdbAdjacencyOverlaySet prefix = overlays;
			boolean ownsPrefix = false;
			if (prefixCount < overlays.generationCount()) {
				prefix = prefixOf(overlays, prefixCount);
				ownsPrefix = true;
			}
			try {
				LmdbAdjacencyPublishedState projection = new LmdbAdjacencyPublishedState(0L, base, prefix, null,
						prefix.generation(prefixCount - 1).revision(), Long.MAX_VALUE,
						LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT, base.baseRevision(),
						prefix.planeStatistics());
				LmdbPagedCsfConsolidator.Result result = LmdbPagedCsfConsolidator.consolidate(projection,
						account, workspaceRegionBytes);
				metrics.recordBaseFold(prefix.retainedBytes(), result.base().retainedBytes());
				logger.debug(
						"Folded {} overlay generations / {} rows into paged CSF: {} shared shards, {} replaced, {} newly allocated native bytes",
						result.foldedGenerationCount(), result.foldedRowCount(),
						result.rewrite().sharedShardCount(), result.rewrite().replacedShardCount(),
						result.rewrite().allocatedNativeBytes());
				return new Fold<>(result.base(), prefix.generation(prefixCount - 1).revision());
			} catch (RuntimeException | Error failure) {
				// Memory refusal is a transient refusal for the applier, so only other failures
				// are recorded as unexpected maintenance failures.
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				if (ownsPrefix) {
					prefix.release();
				}
				// Compaction time is recorded on success and failure alike. Clamping at zero
				// avoids a negative duration.
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - started));
			}
		}

		@Override
		public LmdbAdjacencyOverlaySet removePrefix(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] current = overlays.generationsSnapshot();
			if (count >= current.length) {
				return null;
			}
			LmdbAdjacencyDeltaGeneration[] suffix = Arrays.copyOfRange(current, count, current.length);
			for (LmdbAdjacencyDeltaGeneration generation : suffix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(suffix, contexts, overlays.extraSelectedSnapshot(), -1L,
						overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : suffix) {
					generation.release();
				}
				throw failure;
			}
		}

		private LmdbAdjacencyOverlaySet prefixOf(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] prefix = Arrays.copyOf(overlays.generationsSnapshot(), count);
			for (LmdbAdjacencyDeltaGeneration generation : prefix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(prefix, contexts, overlays.extraSelectedSnapshot(), -1L,
						overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : prefix) {
					generation.release();
				}
				throw failure;
			}
		}

		@Override
		public boolean buildInvalidated(Throwable failure) {
			return failure instanceof LmdbAdjacencyBuildInvalidatedException
					|| failure instanceof LmdbSailStore.MapResizeConflictException;
		}

		@Override
		public boolean buildUnavailable(Throwable failure) {
			return failure instanceof LmdbAdjacencyBuildUnavailableException;
		}

		@Override
		public boolean transientRefusal(Throwable failure) {
			return failure instanceof LmdbAdjacencyMemoryRefusedException;
		}

		@Override
		public boolean rebuildOnRefusedCompaction(LmdbAdjacencyOverlaySet overlays) {
			// With maxDeltaGenerations = 8, a refused compaction triggers a rebuild once 16
			// generations exist. multiplyExact throws instead of wrapping on overflow.
			return overlays.generationCount() >= Math.multiplyExact(2, options.maxDeltaGenerations());
		}

		@Override
		public boolean secondBaseFits(LmdbInMemoryAdjacencyIndex currentBase) {
			long currentBaseBytes = account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE)
					+ account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE)
					+ account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA);
			return account.totalChargedBytes() + currentBaseBytes <= account.maxBytes();
		}

		@Override
		public void retainBase(LmdbInMemoryAdjacencyIndex base) {
			base.retain();
		}

		@Override
		public void releaseBase(LmdbInMemoryAdjacencyIndex base) {
			base.close();
		}

		@Override
		public void retainOverlays(LmdbAdjacencyOverlaySet overlays) {
			if (overlays != null) {
				overlays.retain();
			}
		}

		@Override
		public void releaseOverlays(LmdbAdjacencyOverlaySet overlays) {
			if (overlays != null) {
				overlays.release();
			}
		}

		@Override
		public void releaseGeneration(PreparedApply prepared) {
			prepared.close();
		}

		/**
		 * The transition is validated and additions are activated before the next set is
		 * published. Removals are deactivated only afterwards, in afterPublish.
		 */
		@Override
		public void beforePublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				Transition transition) {
			LmdbAdjacencyGenerationTransition generations = toGenerationTransition(transition);
			generations.validate(previous, next);
			generations.activateAdditions(next);
		}

		@Override
		public void afterPublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				Transition transition) {
			toGenerationTransition(transition).deactivateRemovals(previous);
		}

		@Override
		public void published(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> previous,
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> next) {
			LmdbInMemoryAdjacencyIndex base = next.base();
			// Only a newly published base clears the node-predicate inconsistency and the
			// startup-build wait. Overlay-only publications leave both as they are.
			if (base != null && base != previous.base()) {
				nodePredicateInconsistent.set(false);
				awaitStartupBuild = false;
				logger.info(
						"Published in-memory adjacency structures: format=paged-csf, snapshotRevision={}, appliedRevision={}, {}",
						base.baseRevision(), next.appliedRevision(), account.memoryUsageSummary());
			}
		}

		private LmdbAdjacencyGenerationTransition toGenerationTransition(Transition transition) {
			// A negative prefixCount marks a transition without any generation range replacement.
			if (transition.prefixCount() < 0) {
				return LmdbAdjacencyGenerationTransition.noChange();
			}
			return LmdbAdjacencyGenerationTransition.rangeReplacement(transition.prefixCount(),
					transition.removedCount(), transition.addedCount());
		}
	}

	/**
	 * An empty delta yields a PreparedApply with a null generation and the inherited catalog. The
	 * catalog is owned, and released on failure, only when the delta applier returned a different
	 * one.
	 */
	private PreparedApply prepareApply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, final long[] resolvedSelected) {
		LmdbAdjacencyDeltaGeneration generation = null;
		LmdbAdjacencyContextCatalog inheritedCatalog = overlays == null ? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyContextCatalog contextCatalog = inheritedCatalog;
		boolean ownsContextCatalog = false;
		long[] extraSelected = overlays == null ? new long[0] : overlays.extraSelectedSnapshot();
		LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate = null;
		LmdbAdjacencyDeltaApplier.StructuralStats structuralStats = LmdbAdjacencyDeltaApplier.StructuralStats.EMPTY;
		try {
			if (!sealed.isEmpty()) {
				long[] mergedExtra = classifySelected(extraSelected, sealed, base, resolvedSelected);
				LongPredicate covered = coveredPredicate(base, mergedExtra);
				LmdbAdjacencyDeltaApplier.Result result = LmdbAdjacencyDeltaApplier.apply(sealed, base,
						contextCatalog, previousRows(base, overlays), covered, mergedExtra,
						account, workspaceRegionBytes, options.supernodeEdges(),
						options.supernodeChunkEdges(), options.supernodeTargetBytes(),
						LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
						LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				generation = result.generation;
				contextCatalog = result.contextCatalog;
				ownsContextCatalog = contextCatalog != inheritedCatalog;
				extraSelected = result.extraSelectedAfter;
				planeStatisticsUpdate = result.planeStatisticsUpdate;
				structuralStats = result.structuralStats;
			}
			return new PreparedApply(generation, contextCatalog, ownsContextCatalog, extraSelected,
					planeStatisticsUpdate, structuralStats, base.planeStatistics());
		} catch (RuntimeException | Error failure) {
			if (generation != null) {
				generation.release();
			}
			if (ownsContextCatalog) {
				contextCatalog.release();
			}
			throw failure;
		}
	}

	private LongPredicate coveredPredicate(LmdbInMemoryAdjacencyIndex base, final long[] extraSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		// Under full coverage every predicate counts as covered. Otherwise the predicate must be
		// in the base coverage or in the unsigned-sorted extra list.
		return coverage.isFull() ? rawId -> true
				: rawId -> coverage.covers(rawId) || unsignedContains(extraSelected, rawId);
	}

	/**
	 * Returns extraSelected itself when coverage is full or nothing was resolved. Otherwise it
	 * returns an unsigned-sorted array with every resolved id that this delta's events first
	 * capture, which unsignedContains relies on.
	 */
	private long[] classifySelected(final long[] extraSelected,
			final LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, final LmdbInMemoryAdjacencyIndex base,
			final long[] resolvedSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || resolvedSelected.length == 0) {
			return extraSelected;
		}
		long[] merged = extraSelected;
		for (long id : resolvedSelected) {
			// Ids that are not positive, already covered by the base, or already recorded as extra
			// are never added again, so duplicates cannot appear.
			if (id == -1L || id <= 0 || coverage.covers(id)
					|| unsignedContains(merged, id)) {
				continue;
			}
			boolean captured = false;
			for (int i = 0; i < sealed.eventCount && !captured; i++) {
				captured = sealed.predicates[i] == id;
			}
			if (!captured) {
				continue;
			}
			// A predicate the base catalog already knows may have base rows outside the selected
			// domain, so treating it as newly selected would hide them.
			if (base.predicateCatalog().ordinalForRaw(id) >= 0) {
				// absence of this predicate in the base cannot be proven from the base domain
				throw new AdjacencyClassificationGapException(sealed.revision(), id);
			}
			// A copy is extended rather than the array modified, because the input may be the
			// overlay's own snapshot.
			long[] extended = Arrays.copyOf(merged, merged.length + 1);
			extended[merged.length] = id;
			sortUnsigned(extended);
			merged = extended;
		}
		return merged;
	}

	// resolves the configured IRIs that the base coverage left unresolved; lookup failures are skipped
	private long[] captureResolvedSelectedPredicates(final LmdbInMemoryAdjacencyIndex base) {
		if (base == null) {
			return new long[0];
		}
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || coverage.unresolvedConfiguredIris().isEmpty() || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[coverage.unresolvedConfiguredIris().size()];
		int count = 0;
		for (IRI unresolved : coverage.unresolvedConfiguredIris()) {
			try {
				long id = valueStore.getId(unresolved);
				if (id != -1L && id > 0) {
					resolved[count++] = id;
				}
			} catch (IOException ignored) {
			}
		}
		resolved = Arrays.copyOf(resolved, count);
		sortUnsigned(resolved);
		return resolved;
	}

	// with selected coverage, resolves the configured predicate IRIs to unsigned-sorted IDs
	long[] captureCommitCoverageMetadata() {
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[options.selectedPredicates().size()];
		int count = 0;
		for (IRI selected : options.selectedPredicates()) {
			try {
				long id = valueStore.getId(selected);
				if (id != -1L && id > 0) {
					resolved[count++] = id;
				}
			} catch (IOException ignored) {
			}
		}
		resolved = Arrays.copyOf(resolved, count);
		sortUnsigned(resolved);
		return resolved;
	}

	private LmdbAdjacencyDeltaApplier.PreviousRows previousRows(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays) {
		LmdbAdjacencyOverlaySet.LatestRowLookup overlaySearch = new LmdbAdjacencyOverlaySet.LatestRowLookup();
		LmdbAdjacencyContextCatalog overlayContexts = overlays == null ? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyLookupContext baseSearch = new LmdbAdjacencyLookupContext();
		// Overlays are searched first, and the latest generation wins. A tombstone there means no
		// previous row, and the base is not consulted.
		return (rawKey, plane, rawPredicateId) -> {
			if (overlays != null && overlays.generationCount() > 0
					&& overlays.findLatest(rawKey, plane, rawPredicateId, overlaySearch)) {
				LmdbAdjacencyDeltaGeneration generation = overlaySearch.generation();
				if (generation.tombstoneAt(overlaySearch.rowIndex())) {
					return null;
				}
				return new LmdbAdjacencyDeltaApplier.OldRun(generation.catalog(), overlayContexts,
						generation.handleAt(overlaySearch.rowIndex()));
			}
			long handle = base.findRun(rawKey, plane, rawPredicateId, baseSearch);
			// Handles -1 and -2 from findRun both mean there is no previous run.
			return handle == -1L || handle == -2L ? null
					: new LmdbAdjacencyDeltaApplier.OldRun(base.arenaCatalog(), base.contextCatalog(),
							handle);
		};
	}

	/**
	 * Binary search in unsigned order. The array must already be sorted with sortUnsigned, or
	 * matches can be missed.
	 */
	private static boolean unsignedContains(long[] sorted, long value) {
		int low = 0;
		int high = sorted.length - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint correct even if low + high overflows int.
			int mid = (low + high) >>> 1;
			int cmp = Long.compareUnsigned(sorted[mid], value);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return true;
			}
		}
		return false;
	}

	/**
	 * Flipping the sign bit maps unsigned order onto signed order, so a plain signed sort yields
	 * unsigned order. For example, -1L (all bits set) becomes Long.MAX_VALUE and sorts last, while
	 * 1L becomes Long.MIN_VALUE + 1 and sorts near the front. The second pass restores the
	 * original values.
	 */
	private static void sortUnsigned(long[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
	}

	/**
	 * Unlike the capture methods, lookup failures propagate here. Predicates without a positive id
	 * are kept as unresolved IRIs.
	 */
	private LmdbAdjacencyCoverage resolveCoverage() throws IOException {
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED) {
			return LmdbAdjacencyCoverage.full();
		}
		List<Long> resolved = new ArrayList<>();
		List<IRI> unresolved = new ArrayList<>();
		for (IRI predicate : options.selectedPredicates()) {
			long id = valueStore == null ? -1L : valueStore.getId(predicate);
			if (id == -1L || id <= 0) {
				unresolved.add(predicate);
			} else {
				resolved.add(id);
			}
		}
		long[] ids = new long[resolved.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = resolved.get(i);
		}
		sortUnsigned(ids);
		return LmdbAdjacencyCoverage.selected(ids, Set.copyOf(unresolved));
	}

	@Override
	public void close() {
		// Later calls return at once. The capture executor is shut down so queued tasks still run,
		// while acceleration tasks are interrupted.
		if (closed) {
			return;
		}
		closed = true;
		scheduler.resume();
		applier.close();
		captureExecutor.shutdown();
		accelerationExecutor.shutdownNow();
	}

	@Override
	public LmdbAdjacencyReadView acquire(long snapshotRevision) {
		return acquire(snapshotRevision, 0L);
	}

	LmdbAdjacencyReadView acquire(long snapshotRevision, long lifetimeId) {
		// A recorded strict maintenance failure is thrown before the closed check, so it surfaces
		// even after close.
		throwIfStrictMaintenanceFailed();
		if (closed) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.DISABLED, lifetimeId);
		}
		if (options.memoryRefused()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.MEMORY_REFUSED, lifetimeId);
		}
		// a blocking write transaction reads store-direct to honor read-your-writes
		if (writeTransactionBlocksAdjacency()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES, lifetimeId);
		}
		AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition = applier
				.acquire(snapshotRevision);
		if (!acquisition.exact()) {
			return fallback(snapshotRevision, acquisition.reason(), lifetimeId);
		}
		try {
			LmdbDirectAdjacencyCommitDelta.PendingTable[] pending = new LmdbDirectAdjacencyCommitDelta.PendingTable[acquisition
					.pending().size()];
			for (int i = 0; i < pending.length; i++) {
				pending[i] = (LmdbDirectAdjacencyCommitDelta.PendingTable) acquisition.pending().get(i);
			}
			LmdbAdjacencyPublishedState projection = project(acquisition.state(), pending);
			// The injected failure is consumed only after projection succeeds, so it exercises the
			// path that closes the acquisition.
			RuntimeException injected = injectedAcquireFailure.getAndSet(null);
			if (injected != null) {
				throw injected;
			}
			LmdbAdjacencyReadView view = LmdbAdjacencyReadView.exact(snapshotRevision, acquisition, projection,
					this::onViewClosed, lifetimeId);
			// Views are counted only once construction succeeds. Before that point, any failure
			// closes the acquisition here.
			activeViews.incrementAndGet();
			return view;
		} catch (RuntimeException | Error failure) {
			acquisition.close();
			throw failure;
		}
	}
}
