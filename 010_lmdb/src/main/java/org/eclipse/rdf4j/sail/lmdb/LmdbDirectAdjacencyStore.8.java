package org.eclipse.rdf4j.sail.lmdb;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {
	/** The underlying quad store. */
	private final TripleStore tripleStore;

	/** Mode and memory limits from configuration. */
	private final LmdbDirectAdjacencyOptions options;
	/** Memory account for adjacency allocations. */
	private final LmdbAdjacencyMemoryAccount account;

	/** Hit, miss and fallback counters. */
	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	/** Number of active views, reported in the metrics snapshot. */
	private final AtomicLong activeViews = new AtomicLong();
	/** Once true, the provider declines every query. */
	private volatile boolean closed;

	/**
	 * One resolved row: a packed run handle with its catalog, or -1 (exact zero) or -2 (uncovered, the caller
	 * declines to the scan fallback and records the reason).
	 */
	private static final class ResolvedRow {
		/**
		 * Filled by resolveRow; -1 and -2 carry no catalog, and reason is only meaningful for -2.
		 */
		long handle;
		LmdbAdjacencyArenaCatalog catalog;
		LmdbAdjacencyMetrics.FallbackReason reason;
	}

	/**
	 * Binds an adjacency over the base catalog followed by the catalog of each overlay generation.
	 */
	private LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			long basePredicateOrdinal, boolean bySubject, boolean explicit) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		int generationCount = overlays == null ? 0 : overlays.generationCount();
		// Slot 0 is the base catalog, slot i + 1 is overlay generation i; kernelFind packs handles
		// by this index.
		LmdbAdjacencyArenaCatalog[] sources = new LmdbAdjacencyArenaCatalog[1 + generationCount];
		sources[0] = state.base().arenaCatalog();
		for (int i = 0; i < generationCount; i++) {
			sources[i + 1] = overlays.generation(i).catalog();
		}
		return new LmdbDirectNativeAdjacency(view, predicate, basePredicateOrdinal, plane(bySubject, explicit),
				sources, state.contextCatalog(), this::scheduleAdaptiveAcceleration);
	}

	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate) {
		return completeBasePredicateOrdinal(view, predicate, true);
	}

	/**
	 * Decides whether a complete kernel may bind in this view. Returns the base ordinal of the predicate, -1 when
	 * only the overlays select it, or -2 to decline (recording the fallback when asked to).
	 */
	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate, boolean recordFallback) {
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| predicate <= 0L) {
			return -2L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		// The snapshot is newer than the applied state, so rows could be missing.
		if (view.snapshotRevision() > state.appliedRevision()) {
			if (recordFallback) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
			}
			return -2L;
		}
		// A pending table at or below the snapshot revision holds commits the snapshot sees but
		// the published state has not applied yet, so an answer would be incomplete.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				if (recordFallback) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
				}
				return -2L;
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			if (overlays == null || !overlays.extraSelected(predicate)) {
				if (recordFallback) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED);
				}
				return -2L;
			}
			// -1 tells the kernel that no base ordinal exists and only the overlays can hold rows.
			basePredicateOrdinal = -1L;
		}
		return basePredicateOrdinal;
	}

	/**
	 * Resolves one row for the kernels, newest visible overlay generation first, then the base.
	 *
	 * @return the packed handle, or -1 for an exact absence.
	 */
	long kernelFind(LmdbAdjacencyReadView view, long key, int plane, long predicate, long basePredicateOrdinal,
			LmdbAdjacencyLookupContext searchContext) {
		// Returning -1 makes an unbound or invalid key an exact zero rather than a decline.
		if (key <= 0L) {
			// No row can ever carry an unassigned value id
			return -1L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			long snapshot = view.snapshotRevision();
			// Newest first, so the most recent visible generation wins over older ones.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				// Generations committed after the snapshot must stay invisible to this view.
				if (generation.revision() > snapshot) {
					continue;
				}
				long found = generation.find(key, plane, predicate);
				// -4 is an exact absence recorded by a newer generation and overrides any older
				// generation and the base, so the search stops here instead of falling through.
				if (found == -4L) {
					return -1L;
				}
				// -3 means this generation says nothing about the row, so the next older
				// generation or the base decides.
				if (found != -3L) {
					// Index i + 1 because source 0 is the base catalog, the same layout
					// bindRetainedAdjacency builds for its sources array.
					return LmdbDirectNativeAdjacency.packHandle(i + 1, found);
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		long handle = base.findRunByOrdinal(key, plane, basePredicateOrdinal, searchContext);
		if (handle == -1L) {
			return -1L;
		}
		if (handle == -2L) {
			// The kernel only binds after completeBasePredicateOrdinal admitted the predicate, so
			// an uncovered base row here breaks that rule and is not a decline.
			throw new IllegalStateException(
					"kernel adjacency observed an uncovered row despite the completeness rule");
		}
		return LmdbDirectNativeAdjacency.packHandle(0, handle);
	}

	/**
	 * Exact edge count of one row from the resolved run alone. Zero is an exact answer; an uncovered row declines
	 * with an empty result.
	 */
	@Override
	public OptionalLong exactDegree(LmdbAdjacencyReadView view, long predicate, long key, boolean bySubject,
			boolean explicit) {
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency() || predicate <= 0L || key <= 0L) {
			return OptionalLong.empty();
		}
		ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			return OptionalLong.empty();
		}
		// -1 is an exact absence, so zero is a real answer and is recorded as an exact miss, not a
		// fallback.
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			return OptionalLong.of(0L);
		}
		metrics.recordHit();
		return OptionalLong.of(LmdbAdjacencyRunCodec.edgeCount(row.catalog, row.handle));
	}

	NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(LmdbAdjacencyReadView view, long subject,
			long predicate, long object, long context, int varyingField, boolean explicit) {
		// Only answers when varyingField is 2, the predicate is bound and the object is unbound;
		// null leaves the domain to the caller.
		if (varyingField != 2 || predicate <= 0L || object > 0L
				|| !offersUniversalCandidate(view)) {
			return null;
		}
		try (LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, true, explicit)) {
			if (adjacency == null) {
				return null;
			}
			return adjacency.orderedIntegerDomain(
					tripleStore.getIndexName(subject, predicate, object, context));
		}
	}

	/** Exact mean fan-out = stored edges / key domain, from snapshot plane aggregates only. */
	@Override
	public OptionalDouble meanFanOut(LmdbAdjacencyReadView view, long predicate, boolean bySubject, boolean explicit) {
		if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency() || predicate <= 0L
				|| view.snapshotRevision() != view.state().appliedRevision()
				|| !planeCovered(view, predicate)) {
			return OptionalDouble.empty();
		}
		LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
		int plane = plane(bySubject, explicit);
		long quads = statistics.quadCount(predicate, plane);
		// Zero quads is an exact 0.0 even when the key count is 0; a positive quad count over no
		// keys declines instead.
		if (quads == 0L) {
			return OptionalDouble.of(0.0d);
		}
		long keys = statistics.keyCount(predicate, plane);
		// For example, 12 quads over 4 keys give a mean fan-out of 3.0.
		return keys <= 0L
				? OptionalDouble.empty()
				: OptionalDouble.of((double) quads / keys);
	}

	/** The exact number of entry keys of one complete covered adjacency plane. */
	OptionalLong keyDomainCardinality(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER || writeTransactionBlocksAdjacency()
				|| predicate <= 0L
				|| view.snapshotRevision() != view.state().appliedRevision()
				|| !planeCovered(view, predicate)) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(view.state().planeStatistics()
				.keyCount(predicate, plane(bySubject, explicit)));
	}

	/** Existence through the exact count: -1 declines, leaving the answer to the scan. */
	@Override
	public int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
		long count = tryCountInternal(view, subject, predicate, object, context, explicit, true);
		// Maps a declined count (-1) to -1, any positive count to 1 and zero to 0.
		return count < 0L ? -1 : count > 0L ? 1 : 0;
	}

	@Override
	public long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
		return tryCountInternal(view, subject, predicate, object, context, explicit, false);
	}

	/**
	 * Exact count of the statements with the given predicate, or empty when it cannot be answered exactly.
	 */
	OptionalLong exactPredicateCount(LmdbAdjacencyReadView view, long predicate, boolean explicit) {
		if (predicate <= 0L) {
			return OptionalLong.empty();
		}
		// -1 for subject, object and context means unbound, giving the whole-predicate aggregate.
		long count = tryCountInternal(view, -1L, predicate, -1L, -1L, explicit, false);
		return count < 0L ? OptionalLong.empty() : OptionalLong.of(count);
	}

	boolean canExactPredicateCount(LmdbAdjacencyReadView view, long predicate) {
		return predicate > 0L && view != null && view.servesSnapshot() && !closed
				&& options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency()
				&& scanAggregatesEnabled()
				&& view.snapshotRevision() == view.state().appliedRevision()
				&& planeCovered(view, predicate);
	}

	private long tryCountInternal(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit, boolean existenceOnly) {
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return -1L;
		}
		boolean subjectBound = subject > 0L;
		boolean objectBound = object > 0L;
		// Context 0 counts as bound here, unlike subject and object, which count only above 0.
		if (!subjectBound && !objectBound && context >= 0L) {
			// When an index prefix already covers predicate and context, the answer is left to the
			// scan; otherwise every covered predicate is swept.
			if (tripleStore.indexPrefixCoversBoundFields(-1L, predicate, -1L, context)) {
				return -1L;
			}
			return countContextSweep(view, predicate, context, explicit, existenceOnly);
		}
		if (predicate <= 0L) {
			return countNodeStatements(view, subject, object, context, explicit, subjectBound, objectBound,
					existenceOnly);
		}
		if (!subjectBound && !objectBound) {
			// Plane aggregates are exact only when the snapshot equals the applied revision and
			// the predicate is fully covered.
			if (!scanAggregatesEnabled() || view.snapshotRevision() != view.state().appliedRevision()
					|| !planeCovered(view, predicate)) {
				return -1L;
			}
			// The subject plane is read for the total; every quad counts once per plane, so either
			// plane gives the same quad count.
			long count = view.state().planeStatistics().quadCount(predicate, plane(true, explicit));
			metrics.recordHit();
			return count;
		}
		boolean bySubject;
		long key;
		long boundNeighbor;
		if (subjectBound) {
			bySubject = true;
			key = subject;
			boundNeighbor = objectBound ? object : -1L;
		} else {
			bySubject = false;
			key = object;
			// With only the object bound, the object plane is keyed by object and there is no
			// second neighbor to match.
			boundNeighbor = -1L;
		}
		ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null,
				context);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			return -1L;
		}
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			return 0L;
		}
		LmdbAdjacencyArenaCatalog catalog = row.catalog;
		ContextCatalog contexts = view.state().contextCatalog();
		LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
		if (boundNeighbor < 0L && context >= 0L) {
			// Predicate + bound entry + context: only the run's context metadata is read.
			LmdbAdjacencyRunCodec.resolveContextMetadata(catalog, row.handle, cursor);
			long count = LmdbAdjacencyRunCodec.countContext(contexts, cursor, context,
					existenceOnly);
			metrics.recordHit();
			return count;
		}
		// Every other shape reads neighbors and the context field
		LmdbAdjacencyRunCodec.resolve(catalog, row.handle, cursor, context);
		long edges = cursor.edgeCount();
		if (boundNeighbor < 0L && context < 0L) {
			metrics.recordHit();
			return edges;
		}
		// A bound context unknown to the context catalog cannot match any edge, so zero is exact
		// without walking the run.
		if (context > 0L && contexts.ordinalForRaw(context) < 0L) {
			// No quad in the snapshot carries this context
			metrics.recordExactMiss();
			return 0L;
		}
		long from = 0L;
		if (boundNeighbor > 0L) {
			// Neighbors in a run are sorted, so this jumps to the first edge of the bound
			// neighbor; with no bound context, 0 is passed as the context part of the search key.
			from = LmdbAdjacencyRunCodec.lowerBound(contexts, cursor, 0L, boundNeighbor,
					context >= 0L ? context : 0L);
		}
		if (boundNeighbor > 0L && context >= 0L) {
			// Fully bound: point existence
			boolean matched = from < edges && LmdbAdjacencyRunCodec.neighborAt(cursor, from) == boundNeighbor
					&& LmdbAdjacencyRunCodec.contextAt(contexts, cursor, from) == context;
			metrics.recordHit();
			return matched ? 1L : 0L;
		}
		long matches = 0L;
		long candidateEnd = from;
		for (long i = from; i < edges; i++) {
			if (i >= candidateEnd) {
				// Skips past edges that cannot carry the wanted context; candidateEnd marks where
				// the next skip is needed.
				i = LmdbAdjacencyRunCodec.nextContextCandidate(cursor, i);
				candidateEnd = cursor.contextCandidateEnd();
				if (i >= edges) {
					break;
				}
			}
			long neighbor = LmdbAdjacencyRunCodec.neighborAt(cursor, i);
			// Edges past the bound neighbor's sorted range cannot match, so the walk stops.
			if (boundNeighbor > 0L && neighbor != boundNeighbor) {
				break;
			}
			long rawContext = LmdbAdjacencyRunCodec.contextAt(contexts, cursor, i);
			if (context >= 0L && rawContext != context) {
				continue;
			}
			matches++;
			if (existenceOnly) {
				break;
			}
		}
		metrics.recordHit();
		return matches;
	}

	/**
	 * Counts the statements of one context over one predicate or all of them, only on an exact full snapshot.
	 */
	private long countContextSweep(LmdbAdjacencyReadView view, long predicate, long context, boolean explicit,
			boolean existenceOnly) {
		if (!scanAggregatesEnabled() || !exactFullSnapshot(view)) {
			return -1L;
		}
		long count = 0L;
		LmdbAdjacencyPlaneStatistics.PredicateDomain predicates = view.state().planeStatistics().predicateDomain();
		// A bound predicate sweeps just itself; otherwise every predicate in the plane statistics
		// domain is swept.
		for (int ordinal = 0; ordinal < (predicate > 0L ? 1 : predicates.size()); ordinal++) {
			long current = predicate > 0L ? predicate : predicates.predicateAt(ordinal);
			try (LmdbDirectNativeAdjacency adjacency = bindAdmittedCompleteAdjacency(view, current, true, explicit)) {
				if (adjacency == null) {
					// An exact full snapshot must cover every predicate, so a failed bind breaks
					// that rule and is not a decline.
					throw new IllegalStateException(
							"exact FULL graph count observed an incomplete predicate: " + current);
				}
				// addExact throws ArithmeticException on overflow instead of returning a wrapped
				// count.
				count = Math.addExact(count, countContextPlane(adjacency, context, existenceOnly));
				if (existenceOnly && count > 0L) {
					break;
				}
			}
		}
		if (count == 0L) {
			metrics.recordExactMiss();
		} else {
			metrics.recordHit();
		}
		// Clamps to 1 because a single plane may report more than one match before the break.
		return existenceOnly ? Math.min(count, 1L) : count;
	}

	/** Counts through the page cursor when there is one, otherwise through the root scan. */
	private static long countContextPlane(LmdbDirectNativeAdjacency adjacency, long context,
			boolean existenceOnly) {
		// Try-with-resources on a null cursor skips close, so the null check below still reaches
		// the root-scan path.
		try (LmdbDirectNativeAdjacency.DirectPageCursor pages = adjacency.openPageCursor()) {
			if (pages != null) {
				long count = 0L;
				while (pages.advance()) {
					count = Math.addExact(count, pages.countContext(context, existenceOnly));
					if (existenceOnly && count > 0L) {
						return 1L;
					}
				}
				return count;
			}
		}
		long count = 0L;
		try (LmdbDirectNativeAdjacency.RootScanCursor roots = adjacency.rootScanCursor()) {
			while (roots.advance()) {
				count = Math.addExact(count,
						adjacency.countContext(roots.run(), context, existenceOnly));
				if (existenceOnly && count > 0L) {
					return 1L;
				}
			}
		}
		return count;
	}

	private long countNodeStatements(LmdbAdjacencyReadView view, long subject, long object, long context,
			boolean explicit, boolean subjectBound, boolean objectBound, boolean existenceOnly) {
		// Declines when both or neither are bound; only a single bound node can be walked.
		if (subjectBound == objectBound) {
			// Exactly one of subject and object must be bound
			return -1L;
		}
		long key = subjectBound ? subject : object;
		int plane = plane(subjectBound, explicit);
		LmdbAdjacencyMetrics.FallbackReason decline = nodePredicateDecline(view, key, plane);
		if (decline != null) {
			metrics.recordFallback(decline);
			return -1L;
		}
		// Only subject lookups can short-cut, since non-reference values may still appear as
		// objects.
		if (!ValueIds.isReference(key) && subjectBound) {
			// A non-reference value never occurs as a subject
			metrics.recordExactMiss();
			return 0L;
		}
		int direction = subjectBound ? 0 : 1;
		LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view, plane, key, context,
				direction, this::onNodePredicateInconsistency);
		try {
			long count = existenceOnly ? iterator.hasAnyStatement() ? 1 : 0 : iterator.countStatements();
			if (count == 0L) {
				metrics.recordExactMiss();
			} else {
				metrics.recordHit();
			}
			return count;
		} finally {
			iterator.close();
		}
	}

	/**
	 * Complete plane coverage of the snapshot: base coverage or an overlay-selected extra predicate.
	 */
	private static boolean planeCovered(LmdbAdjacencyReadView view, long rawPredicate) {
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base().coverage().covers(rawPredicate)) {
			return true;
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		return overlays != null && overlays.extraSelected(rawPredicate);
	}

	@Override
	public LmdbAdjacencyMetrics.Snapshot snapshotMetrics() {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		return metrics.snapshot(maintenanceState().name(),
				base == null ? -1L : base.baseRevision(),
				state.appliedRevision(), tripleStore.getDataRevision(),
				state.gapFromRevision(), state.gapFromRevision(), activeViews.get(),
				base == null ? 0L : account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_OUTPUT),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA),
				account.totalChargedBytes(), account.highWaterBytes(), options.requestedMaxBytes(),
				options.memoryLimitBytes(), options.effectiveMaxBytes(),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA),
				overlays == null ? 0L : overlays.generationCount(),
				overlays == null ? 0L : overlays.nativeBytes(),
				overlays == null ? 0L : overlays.metadataBytes(),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT));
	}

	LmdbAdjacencyMetrics.PhaseTimings phaseTimings() {
		return metrics.phaseTimings();
	}

}
