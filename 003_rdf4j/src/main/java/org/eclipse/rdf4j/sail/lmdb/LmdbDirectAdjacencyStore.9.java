package org.eclipse.rdf4j.sail.lmdb;

import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Answers degree, count, existence and planner-statistic queries from the published adjacency
 * state. Each query declines (empty, -1 or null) whenever the view, mode, write state or coverage
 * cannot give an exact answer, so the caller falls back.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

    private final TripleStore tripleStore;
    private final LmdbDirectAdjacencyOptions options;
    private final LmdbAdjacencyMemoryAccount account;

    private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
    private final AtomicLong activeViews = new AtomicLong();
    /**
     * Readers check this flag without locking.
     */
    private volatile boolean closed;

    /**
     * A resolved adjacency row. A handle of -1 marks an exact empty row, -2 a fallback described by the reason.
     */
    private record ResolvedRow(long handle, LmdbAdjacencyArenaCatalog catalog,
            LmdbAdjacencyMetrics.FallbackReason reason, boolean singlePageContextMiss) {
        private static final ResolvedRow EXACT_EMPTY = new ResolvedRow(-1L, null, null, false);
        private static final ResolvedRow SINGLE_PAGE_EMPTY = new ResolvedRow(-1L, null, null, true);
        private static final ResolvedRow PENDING = new ResolvedRow(-2L, null,
                LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW, false);
        private static final ResolvedRow UNCOVERED = new ResolvedRow(-2L, null,
                LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED, false);
    }

    @Override
    public OptionalLong exactDegree(LmdbAdjacencyReadView view, long predicate, long key, boolean bySubject,
            boolean explicit) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L || key <= 0L) {
            return OptionalLong.empty();
        }
        ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate);
        // -2 is a fallback whose reason is recorded. -1 is a known empty row, so the exact degree
        // is 0.
        if (row.handle == -2L) {
            metrics.recordFallback(row.reason);
            return OptionalLong.empty();
        }
        if (row.handle == -1L) {
            metrics.recordExactMiss();
            return OptionalLong.of(0L);
        }
        metrics.recordHit();
        return OptionalLong.of(LmdbAdjacencyRunCodec.edgeCount(row.catalog, row.handle));
    }

    NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(LmdbAdjacencyReadView view, long subject,
            long predicate, long object, long context, int varyingField, boolean explicit) {
        // Only varying field 2 with a bound predicate and an unbound object is served. Everything
        // else returns null.
        if (varyingField != 2 || predicate <= 0L || object > 0L || !offersUniversalCandidate(view)) {
            return null;
        }
        LmdbDirectNativeAdjacency bound = bindCompleteAdjacency(view, predicate, true, explicit);
        if (bound == null) {
            return null;
        }
        // The binding is closed once the domain is built, whether or not building it throws.
        try {
            return bound.orderedIntegerDomain(
                    tripleStore.getIndexName(subject, predicate, object, context));
        } finally {
            bound.close();
        }
    }

    @Override
    public OptionalDouble meanFanOut(LmdbAdjacencyReadView view, long predicate, boolean bySubject, boolean explicit) {
        if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L
                || view.snapshotRevision() != view.state().appliedRevision()
                || !planeCovered(view, predicate)) {
            return OptionalDouble.empty();
        }
        LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
        int plane = plane(bySubject, explicit);
        long quads = statistics.quadCount(predicate, plane);
        // Zero quads gives a fan-out of 0.0 even when keys is zero. Quads with no keys give no
        // estimate.
        if (quads == 0L) {
            return OptionalDouble.of(0.0d);
        }
        long keys = statistics.keyCount(predicate, plane);
        if (keys <= 0L) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of((double) quads / (double) keys);
    }

    OptionalLong keyDomainCardinality(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
            boolean explicit) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L
                || view.snapshotRevision() != view.state().appliedRevision()
                || !planeCovered(view, predicate)) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(view.state().planeStatistics()
                .keyCount(predicate, plane(bySubject, explicit)));
    }

    OptionalDouble meanNodeDegree(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        // profile[0] is total quads and profile[2] is the divisor.
        double[] profile = nodeProfile(view, bySubject, explicit);
        return profile == null
                ? OptionalDouble.empty()
                : OptionalDouble.of(profile[0] / profile[2]);
    }

    /**
     * profile[1] is total key count across predicates.
     */
    OptionalDouble meanNodePredicates(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        double[] profile = nodeProfile(view, bySubject, explicit);
        return profile == null
                ? OptionalDouble.empty()
                : OptionalDouble.of(profile[1] / profile[2]);
    }

    private double[] nodeProfile(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || view.snapshotRevision() != view.state().appliedRevision()
                || !view.state().base().coverage().isFull()) {
            return null;
        }
        LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
        LmdbAdjacencyPlaneStatistics.PredicateDomain domain
                = statistics.predicateDomain();
        int plane = plane(bySubject, explicit);
        double quads = 0.0d;
        double pairs = 0.0d;
        double largest = 0.0d;
        for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
            long predicate = domain.predicateAt(ordinal);
            long keys = statistics.keyCount(predicate, plane);
            quads += statistics.quadCount(predicate, plane);
            pairs += keys;
            largest = Math.max(largest, keys);
        }
        if (quads <= 0.0d) {
            // An empty plane yields {0, 0, 1}, so both means come out as 0.0 instead of dividing
            // by zero.
            return new double[] { 0.0d, 0.0d, 1.0d };
        }
        // Quads without any keys means the statistics disagree, so no estimate is given.
        if (pairs <= 0.0d) {
            return null;
        }
        // The third slot is the divisor for both node means: the geometric mean of the total key
        // count and the largest per-predicate key count. For example, pairs 100 and largest 25
        // give sqrt(2500) = 50, so 400 quads yield a mean degree of 8.0.
        return new double[] { quads, pairs, Math.sqrt(pairs * largest) };
    }

    OptionalLong predicateDomainCardinality(LmdbAdjacencyReadView view) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || view.snapshotRevision() != view.state().appliedRevision()
                || !view.state().base().coverage().isFull()) {
            return OptionalLong.empty();
        }
        // Requires full coverage so that the domain lists every predicate.
        return OptionalLong.of(view.state().planeStatistics().predicateDomain().size());
    }

    @Override
    public int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit) {
        return tryHas(view, subject, predicate, object, context, explicit, null);
    }

    int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, NativeLmdbQuerySource.CursorCancellation cancellation) {
        long result = countOrCheck(view, subject, predicate, object, context, explicit, true, cancellation);
        // Maps the count to -1 for a decline, 1 for present and 0 for absent.
        return result < 0L ? -1 : (result > 0L ? 1 : 0);
    }

    @Override
    public long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit) {
        return tryCount(view, subject, predicate, object, context, explicit, null);
    }

    long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, NativeLmdbQuerySource.CursorCancellation cancellation) {
        return countOrCheck(view, subject, predicate, object, context, explicit, false, cancellation);
    }

    private long countOrCheck(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (cancellation == null) {
            return tryCountInternal(view, subject, predicate, object, context, explicit, existenceOnly, null);
        }
        // The worker-scoped cancellation is checked before and after the count, so a cancelled
        // query never starts and never returns a stale result.
        NativeLmdbQuerySource.CursorCancellation checked = cancellation.forWorker();
        checked.checkpoint();
        long result = tryCountInternal(view, subject, predicate, object, context, explicit, existenceOnly, checked);
        checked.checkpoint();
        return result;
    }

    OptionalLong exactPredicateCount(LmdbAdjacencyReadView view, long predicate, boolean explicit) {
        if (predicate <= 0L) {
            return OptionalLong.empty();
        }
        // Subject, object and context of -1 are all unbound, which routes to the predicate-only
        // aggregate branch.
        long result = tryCountInternal(view, -1L, predicate, -1L, -1L, explicit, false, null);
        return result < 0L ? OptionalLong.empty() : OptionalLong.of(result);
    }

    /**
     * Mirrors the conditions that let the predicate-only branch of tryCountInternal answer without
     * falling back.
     */
    boolean canExactPredicateCount(LmdbAdjacencyReadView view, long predicate) {
        return predicate > 0L
                && view != null
                && view.servesSnapshot()
                && !closed
                && options.mode() == DirectAdjacencyMode.PREFER
                && !writeTransactionBlocksAdjacency()
                && scanAggregatesEnabled()
                && view.snapshotRevision() == view.state().appliedRevision()
                && planeCovered(view, predicate);
    }

    /**
     * Returns -1 to decline, otherwise an exact count, or 0/1 when existenceOnly is set.
     */
    private long tryCountInternal(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()) {
            return -1L;
        }
        boolean subjectBound = subject > 0L;
        boolean objectBound = object > 0L;
        // Neither subject nor object is bound, but a context is (a negative context means
        // unbound). If an index prefix already covers predicate and context, this declines so the
        // index scan answers instead.
        if (!subjectBound && !objectBound && context >= 0L) {
            if (tripleStore.indexPrefixCoversBoundFields(-1L, predicate, -1L, context)) {
                return -1L;
            }
            return countContextSweep(view, predicate, context, explicit, existenceOnly, cancellation);
        }
        if (predicate <= 0L) {
            return countNodeStatements(view, subject, object, context, explicit, subjectBound, objectBound,
                    existenceOnly, cancellation);
        }
        if (!subjectBound && !objectBound) {
            if (scanAggregatesEnabled()
                    && view.snapshotRevision() == view.state().appliedRevision()
                    && planeCovered(view, predicate)) {
                // Only the predicate is bound, so the subject-plane quad count answers directly.
                // This is valid only when the snapshot matches the applied revision and the plane
                // is covered.
                long result = view.state().planeStatistics()
                        .quadCount(predicate, plane(true, explicit));
                metrics.recordHit();
                return result;
            }
            return -1L;
        }
        boolean bySubject;
        long key;
        long boundNeighbor;
        if (subjectBound) {
            bySubject = true;
            key = subject;
            // With both ends bound, the row is keyed by the subject and the object becomes the
            // neighbour to seek. With only the object bound, the object-keyed plane is used.
            boundNeighbor = objectBound ? object : -1L;
        } else {
            bySubject = false;
            key = object;
            boundNeighbor = -1L;
        }
        Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
        ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null, context, poll);
        if (row.handle == -2L) {
            metrics.recordFallback(row.reason);
            return -1L;
        }
        if (row.handle == -1L) {
            metrics.recordExactMiss();
            return 0L;
        }
        ContextCatalog contexts = view.state().contextCatalog();
        LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor(poll);
        // With a context but no neighbour, only the run's context metadata is resolved, so
        // individual edges are not walked.
        if (boundNeighbor < 0L && context >= 0L) {
            LmdbAdjacencyRunCodec.resolveContextMetadata(row.catalog, row.handle, cursor);
            long result = LmdbAdjacencyRunCodec.countContext(contexts, cursor, context, existenceOnly);
            metrics.recordHit();
            return result;
        }
        LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
        long edges = cursor.edgeCount();
        if (boundNeighbor < 0L && context < 0L) {
            metrics.recordHit();
            return edges;
        }
        // A positive context with no ordinal in the catalog cannot match any edge, so the answer
        // is an exact zero. Context 0 is not looked up here.
        if (context > 0L && contexts.ordinalForRaw(context) < 0L) {
            metrics.recordExactMiss();
            return 0L;
        }
        long from = 0L;
        if (boundNeighbor > 0L) {
            // Seeks the first edge at or after (boundNeighbor, context). An unbound context seeks
            // from context 0.
            from = LmdbAdjacencyRunCodec.lowerBound(contexts, cursor, 0L, boundNeighbor,
                    context >= 0L ? context : 0L);
        }
        // With neighbour and context both bound, at most one edge can match, so a single probe at
        // the seek position decides.
        if (boundNeighbor > 0L && context >= 0L) {
            boolean present = from < edges
                    && LmdbAdjacencyRunCodec.neighborAt(cursor, from) == boundNeighbor
                    && LmdbAdjacencyRunCodec.contextAt(contexts, cursor, from) == context;
            metrics.recordHit();
            return present ? 1L : 0L;
        }
        long matches = 0L;
        long candidateEnd = from;
        for (long i = from; i < edges; i++) {
            if (poll != null) {
                poll.run();
            }
            // Once past the current candidate span, jump to the next span that can hold a context
            // match. candidateEnd is refreshed from the cursor.
            if (i >= candidateEnd) {
                i = LmdbAdjacencyRunCodec.nextContextCandidate(cursor, i);
                candidateEnd = cursor.contextCandidateEnd();
                if (i >= edges) {
                    break;
                }
            }
            long neighbor = LmdbAdjacencyRunCodec.neighborAt(cursor, i);
            if (boundNeighbor > 0L && neighbor != boundNeighbor) {
                // Edges for one neighbour are contiguous from the seek position, so the first
                // different neighbour ends the scan.
                break;
            }
            long entryContext = LmdbAdjacencyRunCodec.contextAt(contexts, cursor, i);
            if (context >= 0L && entryContext != context) {
                continue;
            }
            matches++;
            if (existenceOnly) {
                // In existence mode the result is 0 or 1.
                break;
            }
        }
        metrics.recordHit();
        return matches;
    }

    private long countContextSweep(LmdbAdjacencyReadView view, long predicate, long context, boolean explicit,
            boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (!scanAggregatesEnabled() || !exactFullSnapshot(view)) {
            return -1L;
        }
        long count = 0L;
        Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
        LmdbAdjacencyPlaneStatistics.PredicateDomain predicates
                = view.state().planeStatistics().predicateDomain();
        // The loop runs once when a predicate is bound, or once per predicate in the domain when
        // the predicate is unbound.
        for (int ordinal = 0; ordinal < (predicate > 0L ? 1 : predicates.size()); ordinal++) {
            if (poll != null) {
                poll.run();
            }
            long current = predicate > 0L ? predicate : predicates.predicateAt(ordinal);
            try (LmdbDirectNativeAdjacency adjacency
                    = bindAdmittedCompleteAdjacency(view, current, true, explicit)) {
                if (adjacency == null) {
                    // exactFullSnapshot promised that every predicate is complete. A missing
                    // binding is therefore an inconsistency, and it throws rather than return an
                    // undercount.
                    throw new IllegalStateException(
                            "exact FULL graph count observed an incomplete predicate: " + current);
                }
                long added = countContextPlane(adjacency, context, existenceOnly, poll);
                // addExact throws ArithmeticException on overflow instead of wrapping to a
                // negative count, which callers would read as a decline.
                count = Math.addExact(count, added);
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
        // Existence mode clamps the summed count to 0 or 1.
        return existenceOnly ? Math.min(count, 1L) : count;
    }

    private static long countContextPlane(LmdbDirectNativeAdjacency adjacency, long context,
            boolean existenceOnly, Runnable cancellationPoll) {
        // The page cursor is preferred. A null page cursor is allowed by try-with-resources and
        // falls through to the per-root run scan below.
        try (LmdbDirectNativeAdjacency.DirectPageCursor pages = adjacency.openPageCursor()) {
            if (pages != null) {
                long count = 0L;
                while (pages.advance()) {
                    if (cancellationPoll != null) {
                        cancellationPoll.run();
                    }
                    long added = pages.countContext(context, existenceOnly);
                    count = Math.addExact(count, added);
                    if (existenceOnly && count > 0L) {
                        return 1L;
                    }
                }
                return count;
            }
        }
        long count = 0L;
        LmdbAdjacencyRunCodec.RunCursor cancellationCursor = cancellationPoll == null
                ? null : new LmdbAdjacencyRunCodec.RunCursor(cancellationPoll);
        try (LmdbDirectNativeAdjacency.RootScanCursor roots = adjacency.rootScanCursor(-1L, cancellationPoll)) {
            while (roots.advance()) {
                long added = adjacency.countContext(roots.run(), context, existenceOnly, cancellationCursor);
                count = Math.addExact(count, added);
                if (existenceOnly && count > 0L) {
                    return 1L;
                }
            }
        }
        return count;
    }

    private long countNodeStatements(LmdbAdjacencyReadView view, long subject, long object, long context,
            boolean explicit, boolean subjectBound, boolean objectBound, boolean existenceOnly,
            NativeLmdbQuerySource.CursorCancellation cancellation) {
        // Exactly one of subject or object must be bound. Both or neither declines with -1.
        if (subjectBound == objectBound) {
            return -1L;
        }
        long key = subjectBound ? subject : object;
        int plane = plane(subjectBound, explicit);
        LmdbAdjacencyMetrics.FallbackReason decline = nodePredicateDecline(view, key, plane);
        if (decline != null) {
            metrics.recordFallback(decline);
            return -1L;
        }
        // A bound subject that is not a reference value has no outgoing statements, giving an
        // exact 0. Objects are not filtered this way.
        if (!ValueIds.isReference(key) && subjectBound) {
            metrics.recordExactMiss();
            return 0L;
        }
        // 0 walks from a bound subject, 1 from a bound object
        int direction = subjectBound ? 0 : 1;
        try (LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view, plane, key,
                context, direction, -1L, this::onNodePredicateInconsistency, cancellation)) {
            long result = existenceOnly
                    ? (iterator.hasAnyStatement() ? 1L : 0L)
                    : iterator.countStatements();
            if (result == 0L) {
                metrics.recordExactMiss();
            } else {
                metrics.recordHit();
            }
            return result;
        }
    }

    private static final class CountCancellationPoll implements Runnable {
        private final NativeLmdbQuerySource.CursorCancellation cancellation;
        private int ticks;

        private CountCancellationPoll(NativeLmdbQuerySource.CursorCancellation cancellation) {
            this.cancellation = cancellation;
        }

        @Override
        public void run() {
            cancellation.poll();
            // poll() runs on every tick, but the probe deadline is checked only when the tick
            // count is a multiple of 1024, which keeps the costlier check out of tight edge loops.
            if ((++ticks & 1023) == 0) {
                cancellation.checkpointProbeDeadline();
            }
        }
    }

    /**
     * A predicate is covered by the base coverage or by an overlay's extra selection. Without
     * overlays only the base counts.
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
        // With no base, the revision is reported as -1 and base bytes as 0.
        var state = applierState();
        LmdbInMemoryAdjacencyIndex base = state.base();
        LmdbAdjacencyOverlaySet overlays = state.overlays();
        return metrics.snapshot(
                maintenanceState().name(),
                base == null ? -1L : base.baseRevision(),
                state.appliedRevision(),
                tripleStore.getDataRevision(),
                state.gapFromRevision(),
                state.gapFromRevision(),
                activeViews.get(),
                base == null ? 0L : account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_OUTPUT),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA),
                account.totalChargedBytes(),
                account.highWaterBytes(),
                options.requestedMaxBytes(),
                options.memoryLimitBytes(),
                options.effectiveMaxBytes(),
                account.chargedBytes(
                        LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE),
                account.chargedBytes(
                        LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA),
                overlays == null ? 0L : overlays.generationCount(),
                overlays == null ? 0L : overlays.nativeBytes(),
                overlays == null ? 0L : overlays.metadataBytes(),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT));
    }

    LmdbAdjacencyMetrics.PhaseTimings phaseTimings() {
        return metrics.phaseTimings();
    }
}
