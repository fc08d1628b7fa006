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

/**
 * Direct-adjacency provider that serves read views over an in-memory base index plus delta generation overlays.
 */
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
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();
	private volatile boolean closed;

	static final class AdjacencyClassificationGapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AdjacencyClassificationGapException(long revision, long predicate) {
			super("revision " + revision + " first captures selected predicate " + predicate
					+ " that the base domain already contains; absence cannot be proven");
		}
	}

	private final class IndexOps
			implements AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {
		/**
		 * Returns null when the whole chain is removed.
		 */
		@Override
		public LmdbAdjacencyOverlaySet removePrefix(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] current = overlays.generationsSnapshot();
			if (count >= current.length) {
				return null;
			}
			LmdbAdjacencyDeltaGeneration[] suffix = Arrays.copyOfRange(current, count, current.length);
			// The new set holds its own references. If construction fails, exactly what was
			// retained here is released and the failure is rethrown.
			for (LmdbAdjacencyDeltaGeneration generation : suffix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(suffix, contexts, overlays.extraSelectedSnapshot(),
						-1L, overlays.planeStatistics());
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
				return new LmdbAdjacencyOverlaySet(prefix, contexts, overlays.extraSelectedSnapshot(),
						-1L, overlays.planeStatistics());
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
			// Rebuild once the chain reaches twice the configured limit, e.g. 16 generations when
			// the maximum is 8. multiplyExact throws instead of wrapping.
			return overlays.generationCount() >= Math.multiplyExact(2,
					options.maxDeltaGenerations());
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
		 * Validation and activation happen before the swap, so readers of the new set never see an
		 * inactive generation. Removed generations are deactivated only after the swap.
		 */
		@Override
		public void beforePublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				AdjacencyIndexOps.Transition transition) {
			LmdbAdjacencyGenerationTransition generations = toGenerationTransition(transition);
			generations.validate(previous, next);
			generations.activateAdditions(next);
		}

		@Override
		public void afterPublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				AdjacencyIndexOps.Transition transition) {
			toGenerationTransition(transition).deactivateRemovals(previous);
		}

		@Override
		public void published(
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> previous,
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> next) {
			LmdbInMemoryAdjacencyIndex base = next.base();
			// Runs only when a new base is published. That clears the node-predicate inconsistency
			// flag and ends the startup wait.
			if (base != null && base != previous.base()) {
				nodePredicateInconsistent.set(false);
				awaitStartupBuild = false;
				logger.info(
						"Published in-memory adjacency structures: format=paged-csf, snapshotRevision={}, "
								+ "appliedRevision={}, {}",
						base.baseRevision(), next.appliedRevision(), account.memoryUsageSummary());
			}
		}

		private LmdbAdjacencyGenerationTransition toGenerationTransition(
				AdjacencyIndexOps.Transition transition) {
			// A negative prefix count stands for a transition that leaves the generations
			// unchanged.
			if (transition.prefixCount() < 0) {
				return LmdbAdjacencyGenerationTransition.noChange();
			}
			return LmdbAdjacencyGenerationTransition.rangeReplacement(transition.prefixCount(),
					transition.removedCount(), transition.addedCount());
		}
	}

	/**
	 * An empty sealed delta yields a PreparedApply with no generation and the inherited catalog.
	 */
	private PreparedApply prepareApply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, long[] resolvedSelected) {
		LmdbAdjacencyDeltaGeneration generation = null;
		LmdbAdjacencyContextCatalog inheritedCatalog = overlays == null
				? base.contextCatalog()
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
						contextCatalog, previousRows(base, overlays), covered, mergedExtra, account,
						workspaceRegionBytes, options.supernodeEdges(), options.supernodeChunkEdges(),
						options.supernodeTargetBytes(), LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
						LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				generation = result.generation;
				contextCatalog = result.contextCatalog;
				// The catalog is owned, and released on failure, only when the applier returned a
				// new one. The inherited catalog is never released here.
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

	/**
	 * Under full coverage every predicate counts as covered.
	 */
	private LongPredicate coveredPredicate(LmdbInMemoryAdjacencyIndex base, long[] extraSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull()) {
			return rawId -> true;
		}
		return rawId -> coverage.covers(rawId) || unsignedContains(extraSelected, rawId);
	}

	/**
	 * Returns the extra-selected ids with any configured predicate added that this delta captures
	 * for the first time. Returns the input unchanged under full coverage or when nothing was
	 * resolved. Ids that are non-positive, already covered or already listed are skipped.
	 */
	private long[] classifySelected(long[] extraSelected,
			LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, LmdbInMemoryAdjacencyIndex base,
			long[] resolvedSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || resolvedSelected.length == 0) {
			return extraSelected;
		}

		long[] merged = extraSelected;
		for (long id : resolvedSelected) {
			if (id == -1L || id <= 0 || coverage.covers(id)
					|| unsignedContains(merged, id)) {
				continue;
			}
			boolean captured = false;
			// Linear scan over the sealed events that stops at the first event using this
			// predicate.
			for (int i = 0; i < sealed.eventCount && !captured; i++) {
				captured = sealed.predicates[i] == id;
			}
			if (captured) {
				// A predicate already in the base catalog was never captured from the start, so a
				// delta cannot prove its rows absent.
				if (base.predicateCatalog().ordinalForRaw(id) >= 0) {
					// The base already knows this predicate although it was not covered, so its absence there
					// cannot be trusted.
					throw new AdjacencyClassificationGapException(sealed.revision(), id);
				}
				long[] extended = Arrays.copyOf(merged, merged.length + 1);
				extended[merged.length] = id;
				// Re-sorted after each append so that unsignedContains stays valid for the next
				// id.
				sortUnsigned(extended);
				merged = extended;
			}
		}
		return merged;
	}

	/**
	 * Resolves configured IRIs the base could not resolve when it was built. An IRI whose lookup
	 * fails with IOException or yields no positive id is dropped. The result is sorted unsigned.
	 */
	private long[] captureResolvedSelectedPredicates(LmdbInMemoryAdjacencyIndex base) {
		if (base == null) {
			return new long[0];
		}
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || coverage.unresolvedConfiguredIris().isEmpty() || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[coverage.unresolvedConfiguredIris().size()];
		int count = 0;
		for (IRI iri : coverage.unresolvedConfiguredIris()) {
			try {
				long id = valueStore.getId(iri);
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

	/**
	 * Same resolution over every selected predicate. It is empty unless coverage is SELECTED and a
	 * value store exists.
	 */
	long[] captureCommitCoverageMetadata() {
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[options.selectedPredicates().size()];
		int count = 0;
		for (IRI iri : options.selectedPredicates()) {
			try {
				long id = valueStore.getId(iri);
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

	/**
	 * Binary search that is only correct on an array sorted by sortUnsigned. An empty array
	 * returns false.
	 */
	private static boolean unsignedContains(long[] sorted, long value) {
		int low = 0;
		int high = sorted.length - 1;
		while (low <= high) {
			// The unsigned shift keeps the midpoint from overflowing on large indexes.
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
	 * Sorts in unsigned order. Flipping the sign bit makes a signed sort give the unsigned order,
	 * and the second pass flips it back. For example, -1L (the largest unsigned value) becomes
	 * Long.MAX_VALUE and sorts last.
	 */
	private static void sortUnsigned(long[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] ^ Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] ^ Long.MIN_VALUE;
		}
	}

	/**
	 * The returned function prefers the newest overlay row over the base. A tombstone or a missing
	 * base run reads as no previous row. The lookup objects are created once and reused by every
	 * call.
	 */
	private LmdbAdjacencyDeltaApplier.PreviousRows previousRows(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays) {
		LmdbAdjacencyOverlaySet.LatestRowLookup overlaySearch = new LmdbAdjacencyOverlaySet.LatestRowLookup();
		LmdbAdjacencyContextCatalog overlayContexts = overlays == null
				? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyLookupContext baseSearch = new LmdbAdjacencyLookupContext();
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
			// -1: no run in the base, -2: plane not covered by the base
			if (handle == -1L || handle == -2L) {
				return null;
			}
			return new LmdbAdjacencyDeltaApplier.OldRun(base.arenaCatalog(), base.contextCatalog(), handle);
		};
	}

	/**
	 * Unlike the capture methods, an IOException from the value store propagates here. Without a
	 * value store every predicate stays unresolved.
	 */
	private LmdbAdjacencyCoverage resolveCoverage() throws IOException {
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED) {
			return LmdbAdjacencyCoverage.full();
		}
		List<Long> resolved = new ArrayList<>();
		List<IRI> unresolved = new ArrayList<>();
		for (IRI predicate : options.selectedPredicates()) {
			long id = valueStore == null ? -1L : valueStore.getId(predicate);
			// Non-positive ids count as unresolved and are kept as IRIs.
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
		if (closed) {
			return;
		}
		closed = true;
		scheduler.resume();
		applier.close();
		captureExecutor.shutdown();
		// Queued capture work may still finish, while acceleration tasks are interrupted.
		accelerationExecutor.shutdownNow();
	}

	/**
	 * Lifetime id 0 is used when the caller supplies none.
	 */
	@Override
	public LmdbAdjacencyReadView acquire(long snapshotRevision) {
		return acquire(snapshotRevision, 0);
	}

	LmdbAdjacencyReadView acquire(long snapshotRevision, long lifetimeId) {
		// Strict maintenance failures surface even on a closed store.
		throwIfStrictMaintenanceFailed();
		if (closed) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.DISABLED, lifetimeId);
		}
		if (options.memoryRefused()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.MEMORY_REFUSED, lifetimeId);
		}
		if (writeTransactionBlocksAdjacency()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES,
					lifetimeId);
		}
		AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition = applier
				.acquire(snapshotRevision);
		// Only an exact acquisition becomes a view. Otherwise the applier's reason is recorded as
		// a fallback.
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
			// Taken once, so an injected failure affects a single acquire.
			RuntimeException injected = injectedAcquireFailure.getAndSet(null);
			if (injected != null) {
				throw injected;
			}
			LmdbAdjacencyReadView view = LmdbAdjacencyReadView.exact(snapshotRevision, acquisition,
					projection, this::onViewClosed, lifetimeId);
			// Counted only after the view exists. onViewClosed decrements it.
			activeViews.incrementAndGet();
			return view;
		} catch (RuntimeException | Error failure) {
			acquisition.close();
			throw failure;
		}
	}

	private LmdbAdjacencyReadView fallback(long snapshotRevision,
			LmdbAdjacencyMetrics.FallbackReason reason) {
		return fallback(snapshotRevision, reason, 0);
	}

	private LmdbAdjacencyReadView fallback(long snapshotRevision,
			LmdbAdjacencyMetrics.FallbackReason reason, long lifetimeId) {
		metrics.recordFallback(reason);
		return LmdbAdjacencyReadView.fallback(snapshotRevision, reason, lifetimeId);
	}

	void onViewClosed() {
		activeViews.decrementAndGet();
	}

	void recordFallback(LmdbAdjacencyMetrics.FallbackReason reason) {
		metrics.recordFallback(reason);
	}

	void recordPlannerStatsHit() {
		metrics.recordPlannerStatsHit();
	}

	// `ResolvedRow` and `resolveRow(...)` reconcile the acquired projection and pending barrier.

	private static final class ResolvedRow {
		long handle;
		LmdbAdjacencyArenaCatalog catalog;
		LmdbAdjacencyMetrics.FallbackReason reason;
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId) {
		return resolveRow(view, rawKey, plane, rawPredicateId, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext) {
		// -1 is passed as the context when no context filter is given.
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, -1);
	}

	/**
	 * Handle -2 means fall back with the given reason, and -1 means the row is proven absent. Any
	 * other value is a handle in the returned catalog.
	 */
	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext) {
		LmdbAdjacencyPublishedState state = view.state();
		long snapshot = view.snapshotRevision();
		ResolvedRow resolved = new ResolvedRow();
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending table at or below the snapshot that touches this row is not reflected in
			// the overlays, so the read falls back.
			if (pending.revision() <= snapshot && pending.touches(rawKey, plane, rawPredicateId)) {
				resolved.handle = -2L;
				resolved.reason = LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
				return resolved;
			}
		}

		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			// Newest to oldest, skipping generations after the snapshot, so the first hit is the
			// visible state.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() > snapshot) {
					continue;
				}
				long found = generation.find(rawKey, plane, rawPredicateId);
				// -4: row deleted in this generation, -3: generation has no row for the key
				if (found == -4L) {
					resolved.handle = -1L;
					return resolved;
				}
				if (found != -3L) {
					resolved.handle = found;
					resolved.catalog = generation.catalog();
					return resolved;
				}
			}
		}

		LmdbInMemoryAdjacencyIndex base = state.base();
		long handle = base.findRun(rawKey, plane, rawPredicateId, searchContext, rawContext);
		if (handle == -2L) {
			// The plane is uncovered in the base, but a predicate captured in every delta since it
			// was added is proven absent here.
			if (overlays != null && overlays.extraSelected(rawPredicateId)) {
				resolved.handle = -1L;
				return resolved;
			}
			resolved.handle = -2L;
			resolved.reason = LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED;
			return resolved;
		}
		resolved.handle = handle;
		resolved.catalog = base.arenaCatalog();
		return resolved;
	}

}
