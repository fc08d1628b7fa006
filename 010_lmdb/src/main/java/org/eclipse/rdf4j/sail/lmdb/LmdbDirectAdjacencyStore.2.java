package org.eclipse.rdf4j.sail.lmdb;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

    private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

    private final TripleStore tripleStore;
    private final LmdbDirectAdjacencyOptions options;
    private final LmdbAdjacencyMemoryAccount account;
    private final long workspaceRegionBytes;
    private final AdjacencyCommitLog log;
    private final ThreadApplierScheduler scheduler;
    private final ExecutorAdjacencyWorkerPool workers;
    private final ExecutorService accelerationExecutor;
    private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;
    private volatile boolean inlineSmallPrepares = true;
    private volatile boolean coalescePrepares = true;
    private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();
    private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();
    private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();
    private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();
    private final AtomicInteger admissionWaiters = new AtomicInteger();
    private volatile boolean committersWaitWhilePaused;
    private volatile boolean closed;

    // ==================== test hooks ====================

    boolean buildNowForTest() {
        // Returns false at once, without requesting a rebuild, when closed or when memory was
        // refused.
        if (closed || options.memoryRefused()) {
            return false;
        }
        final boolean paused = scheduler.isPaused();
        // A paused scheduler is resumed so that the rebuild can run, and the finally block pauses
        // it again.
        if (paused) {
            scheduler.resume();
        }
        try {
            applier.requestRebuild();
            final boolean serving = awaitServingOrSettled(120L, TimeUnit.SECONDS);
            awaitApplierIdleForTest(120L, TimeUnit.SECONDS);
            // Waiting for serving alone is not enough, because the state is checked again once the
            // applier and workers are idle.
            return serving && applierState().status() == AdjacencyState.Status.SERVING;
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while building direct adjacency", e);
        } finally {
            if (paused) {
                scheduler.pause();
            }
        }
    }

    boolean rebuildNowForTest() {
        return buildNowForTest();
    }

    private boolean awaitServingOrSettled(final long timeout, final TimeUnit unit) throws InterruptedException {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        // The revision is read once, so later commits do not move the target.
        final long revision = tripleStore.getDataRevision();
        while (true) {
            if (applier.awaitServing(revision, 10, TimeUnit.MILLISECONDS)) {
                return true;
            }
            // Once the applier and workers are idle, no more progress can come. One last short
            // check decides the result, so a build that settled without serving does not wait out
            // the full timeout.
            if (applier.idle() && awaitWorkersIdleForTest(1, TimeUnit.MILLISECONDS)) {
                return applier.awaitServing(revision, 1, TimeUnit.MILLISECONDS);
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
        }
    }

    void pauseApplierForTest(final boolean paused) {
        if (paused) {
            scheduler.pause();
        } else {
            scheduler.resume();
            // Resuming also waits up to 30 seconds for the head revision to be applied. The
            // outcome is not reported.
            awaitHeadAppliedForTest(30, TimeUnit.SECONDS);
        }
    }

    private boolean awaitHeadSealed(final long timeout, final TimeUnit unit) {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            boolean sealed = true;
            final long head = log.headRevision();
            // Only revisions after the applied one are scanned, and missing records count as
            // sealed.
            for (long revision = applierState().appliedRevision() + 1; revision <= head; revision++) {
                final AdjacencyCommitLog.Record record = log.record(revision);
                if (record != null && !record.sealed()) {
                    sealed = false;
                    break;
                }
            }
            // On close or timeout, the last scan's result is returned rather than true.
            if (sealed || closed || System.nanoTime() > deadline) {
                return sealed;
            }
            Thread.onSpinWait();
        }
    }

    boolean awaitHeadSealedForTest(final long timeout, final TimeUnit unit) {
        return awaitHeadSealed(timeout, unit);
    }

    boolean awaitHeadAppliedForTest(final long timeout, final TimeUnit unit) {
        if (closed) {
            return false;
        }
        try {
            return applier.awaitApplied(log.headRevision(), timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean stepApplierForTest() {
        return scheduler.stepWhilePaused();
    }

    boolean awaitApplierIdleForTest(final long timeout, final TimeUnit unit) {
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!applier.idle() || !awaitWorkersIdleForTest(1, TimeUnit.MILLISECONDS)) {
            if (System.nanoTime() > deadline) {
                return false;
            }
            Thread.onSpinWait();
        }
        return true;
    }

    boolean buildInFlightForTest() {
        return applier.buildInFlight();
    }

    void inlineSmallPreparesForTest(final boolean inline) {
        inlineSmallPrepares = inline;
    }

    void coalescePreparesForTest(final boolean coalesce) {
        coalescePrepares = coalesce;
    }

    /**
     * Merges generations {@code from} to {@code toInclusive} of the current overlays and returns the result without
     * applying it.
     */
    PreparedApply mergeForTest(final int from, final int toInclusive) throws Exception {
        final AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
        return new IndexOps().merge(state.base(), state.overlays(), from, toInclusive);
    }

    boolean prepareInFlightForTest() {
        return applier.prepareInFlight();
    }

    boolean awaitWorkersIdleForTest(final long timeout, final TimeUnit unit) {
        try {
            return workers.awaitIdle(timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean awaitServingForTest(final long timeout, final TimeUnit unit) {
        try {
            return applier.awaitServing(tripleStore.getDataRevision(), timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Waits until the head revision is applied and the applier and workers are idle. */
    void awaitCommitCleanupForTest() {
        try {
            // The first idle wait lets work in progress finish. The last wait covers work started
            // by applying the head revision.
            awaitApplierIdleForTest(60, TimeUnit.SECONDS);
            applier.awaitApplied(log.headRevision(), 60, TimeUnit.SECONDS);
            awaitApplierIdleForTest(60, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void awaitCompactionForTest() {
        awaitApplierIdleForTest(60, TimeUnit.SECONDS);
    }

    boolean compactionInFlightForTest() {
        return applier.compactionInFlight();
    }

    void injectBuildFailureForTest(final RuntimeException failure, final int times) {
        injectedBuildFailuresLeft.set(times);
        // A count of zero or less clears the injected failure.
        injectedBuildFailure.set(times > 0 ? failure : null);
    }

    void injectPrepareFailureForTest(final RuntimeException failure) {
        injectedPrepareFailure.set(failure);
    }

    void injectAcquireFailureForTest(final RuntimeException failure) {
        injectedAcquireFailure.set(failure);
    }

    int admissionWaitersForTest() {
        return admissionWaiters.get();
    }

    void committersWaitWhilePausedForTest(final boolean wait) {
        committersWaitWhilePaused = wait;
    }

    /** Requests a fold without waiting for it. */
    void requestFoldForTest() {
        applier.requestFold();
    }

    void requestCompactionForTest() {
        applier.requestCompaction();
        awaitCompactionForTest();
    }

    void consolidateNowForTest() {
        applier.requestFold();
        awaitCompactionForTest();
    }

    void consolidatePrefixNowForTest(final int prefixCount) {
        applier.requestFold(prefixCount);
        awaitCompactionForTest();
    }

    /** Current queued-commit depth. */
    int queuedCommitsForTest() {
        return queuedCommitCount();
    }

    /** Whether synchronous updates are activated. */
    boolean synchronousUpdatesActivatedForTest() {
        return synchronousUpdatesActivated();
    }

    void awaitAdaptiveAccelerationForTest() {
        try {
            // Rejection, failure and timeout are all ignored, so this can return without the
            // executor having run anything.
            accelerationExecutor.submit(() -> {
            }).get(60, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException | TimeoutException | RejectedExecutionException e) {
            // Acceleration is optional; failures, timeouts and shutdown are ignored.
        }
    }

    private void scheduleAdaptiveAcceleration(final Runnable acceleration) {
        // Closed is checked both when scheduling and when the task runs, so a task queued before
        // close does nothing.
        if (closed) {
            return;
        }
        try {
            accelerationExecutor.execute(() -> {
                if (closed) {
                    return;
                }
                try {
                    acceleration.run();
                } catch (final RuntimeException | Error failure) {
                    logger.warn("Optional direct-adjacency acceleration failed; retaining the exact packed path",
                            failure);
                }
            });
        } catch (final RejectedExecutionException e) {
            // Executor shut down; acceleration is optional.
        }
    }

    /** A prepared apply; closing it releases the resources it still owns. */
    static final class PreparedApply implements AutoCloseable {
        final LmdbAdjacencyDeltaGeneration generation; // may be null
        final LmdbAdjacencyContextCatalog contextCatalog;
        final boolean ownsContextCatalog;
        final long[] extraSelected;
        final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate;
        final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats;
        final LmdbAdjacencyPlaneStatistics baseStatistics;
        LmdbAdjacencyOverlaySet replacedOverlays;
        int premiseGenerationCount;
        private boolean transferred;

        PreparedApply(final LmdbAdjacencyDeltaGeneration generation,
                final LmdbAdjacencyContextCatalog contextCatalog, final boolean ownsContextCatalog,
                final long[] extraSelected,
                final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate,
                final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats,
                final LmdbAdjacencyPlaneStatistics baseStatistics) {
            this.generation = generation;
            this.contextCatalog = contextCatalog;
            this.ownsContextCatalog = ownsContextCatalog;
            this.extraSelected = extraSelected;
            this.planeStatisticsUpdate = planeStatisticsUpdate;
            this.structuralStats = structuralStats;
            this.baseStatistics = baseStatistics;
        }

        @Override
        public void close() {
            // This makes close idempotent. After the first call, later calls release nothing.
            if (transferred) {
                return;
            }
            if (replacedOverlays != null) {
                replacedOverlays.release();
                replacedOverlays = null;
            }
            if (generation != null) {
                generation.release();
            }
            // The context catalog is released only when this apply owns it, and the generation
            // only when there is one.
            if (ownsContextCatalog) {
                contextCatalog.release();
            }
            transferred = true;
        }
    }

    // ==================== adapters ====================

    private final class CompactionPolicy
            implements AdjacencyCompactionPolicy<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

        /**
         * One candidate is reused by every select call on this policy.
         */
        private final LmdbAdjacencyTieredCompactionPolicy.Candidate candidate = new LmdbAdjacencyTieredCompactionPolicy.Candidate();

        @Override
        public AdjacencyCompactionPlan select(final LmdbInMemoryAdjacencyIndex base,
                final LmdbAdjacencyOverlaySet overlays, final AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex,
                        LmdbAdjacencyOverlaySet, PreparedApply> ops) {
            // With no base or no overlays there is nothing to compact.
            if (base == null || overlays == null) {
                return AdjacencyCompactionPlan.none();
            }
            final LmdbAdjacencyArenaCatalog catalog = base.arenaCatalog();
            return LmdbAdjacencyTieredCompactionPolicy.plan(overlays, options.maxDeltaGenerations(), candidate,
                    catalog.hasSourceCapacityFor(1), !catalog.hasSourceCapacityFor(2), workspaceRegionBytes,
                    base.retainedBytes(),
                    LmdbAdjacencyTieredCompactionPolicy.shouldFoldForShape(overlays.liveLogicalBytes(),
                            base.incidenceCount()));
        }
    }

    @FunctionalInterface
    private interface MergedRowConsumer {
        void accept(LmdbAdjacencyDeltaGeneration source, int generationIndex, int rowIndex);
    }

    /** Merges generations {@code [from, to)} into one delta generation; for equal rows the newest one wins. */
    private LmdbAdjacencyDeltaGeneration mergeGenerationRange(final LmdbInMemoryAdjacencyIndex base,
            final LmdbAdjacencyOverlaySet overlays, final int from, final int to) {
        final LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
        final LmdbAdjacencyArenaCatalog baseCatalog = base.arenaCatalog();
        final LmdbAdjacencySourceRegistry targetRegistry = baseCatalog.sourceRegistry();
        final LmdbAdjacencyArenaSizingPlan sizingPlan = new LmdbAdjacencyArenaSizingPlan(
                workspaceRegionBytes);
        final int[] rowCount = { 0 };
        final List<LmdbAdjacencyRunCodec.SourceSlice> retainedSources = new ArrayList<>();
        // This sizing pass and the writing pass below must visit the same rows in the same order.
        // The writing pass consumes retainedSources by position and checks the arena size against
        // this plan. Tombstones count as rows but reserve no bytes.
        forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
            // The row count becomes an array length, so an overflow fails with ArithmeticException
            // rather than wrapping.
            rowCount[0] = Math.incrementExact(rowCount[0]);
            if (!source.tombstoneAt(rowIndex)) {
                final LmdbAdjacencyRunCodec.SourceSlice retainedSource = LmdbAdjacencyRunCodec.wholePersistentSource(
                        source.catalog(), contexts, source.handleAt(rowIndex));
                // A source from the base's own registry is kept by reference and needs only one
                // singleton node. Any other source is copied in encoded form.
                if (source.catalog().sourceRegistry() == targetRegistry) {
                    retainedSources.add(retainedSource);
                    sizingPlan.allocate(
                            LmdbAdjacencyRunCodec.persistentNodeBytes(1), Long.BYTES);
                } else {
                    LmdbAdjacencyRunCodec.planEncodedCopy(source.catalog(), contexts,
                            source.handleAt(rowIndex), sizingPlan);
                }
            }
        });
        sizingPlan.seal();
        final long nativeBytes = sizingPlan.capacityBytes();
        final long metadataBytes = LmdbAdjacencyDeltaGeneration.modeledJavaBytes(rowCount[0]);
        final LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
                LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, nativeBytes);
        if (nativeCharge == null) {
            throw new LmdbAdjacencyMemoryRefusedException(
                    "delta compaction output reservation of " + nativeBytes + " bytes refused");
        }
        final LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
                LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, metadataBytes);
        // The native charge taken just above is returned before refusing, so a refusal leaves
        // nothing charged.
        if (metadataCharge == null) {
            nativeCharge.close();
            throw new LmdbAdjacencyMemoryRefusedException(
                    "delta compaction metadata reservation of " + metadataBytes + " bytes refused");
        }
        LmdbAdjacencyArena arena = null;
        LmdbAdjacencyDeltaArenaOwner arenaOwner = null;
        LmdbAdjacencyArenaCatalog catalog = null;
        boolean constructorOwnsResources = false;
        try {
            arena = new LmdbAdjacencyArena(sizingPlan);
            arenaOwner = new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge.transfer());
            catalog = LmdbAdjacencyArenaCatalog.composed(baseCatalog, arenaOwner, retainedSources);
            final long[] keys = new long[rowCount[0]];
            final byte[] planes = new byte[rowCount[0]];
            final long[] predicates = new long[rowCount[0]];
            final long[] runRefs = new long[rowCount[0]];
            final int[] output = { 0 };
            final int[] retained = { 0 };
            final LmdbAdjacencyArena outputArena = arena;
            final LmdbAdjacencyArenaCatalog outputCatalog = catalog;
            forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
                final int target = output[0]++;
                keys[target] = source.rowKeyAt(rowIndex);
                planes[target] = (byte) source.rowPlaneAt(rowIndex);
                predicates[target] = source.rowPredicateAt(rowIndex);
                // Tombstone rows keep a zero run reference.
                if (!source.tombstoneAt(rowIndex)) {
                    if (source.catalog().sourceRegistry() != targetRegistry) {
                        runRefs[target] = LmdbAdjacencyRunCodec.writeEncodedCopy(source.catalog(), contexts,
                                source.handleAt(rowIndex), outputArena).rootRef;
                    } else {
                        final LmdbAdjacencyRunCodec.SourceSlice retainedSource = retainedSources.get(retained[0]++);
                        final LmdbAdjacencyRunCodec.PersistentChild child = new LmdbAdjacencyRunCodec.PersistentChild(
                                retainedSource.firstNeighbor, retainedSource.firstContext, retainedSource.count,
                                retainedSource.sourceOrdinal, retainedSource.sourceId, retainedSource.sourceRef,
                                retainedSource.kind);
                        final int level = LmdbAdjacencyRunCodec.persistentSingletonLevel(retainedSource);
                        runRefs[target] = LmdbAdjacencyRunCodec.writePersistentSingletonNode(outputArena,
                                outputCatalog.sourceRegistry(), level, child,
                                LmdbAdjacencyRunCodec.contextsPresent(retainedSource),
                                LmdbAdjacencyRunCodec.orderedIntegerDomain(retainedSource));
                    }
                }
            });
            // If this fails, the sizing and writing passes disagreed. The generation is then not
            // built, and the finally block frees the arena.
            if (arena.capacityBytes() != nativeBytes) {
                throw new IllegalStateException("delta compaction planned " + nativeBytes
                        + " native bytes but wrote " + arena.capacityBytes());
            }
            long weight = 0;
            for (int i = from; i < to; i++) {
                // Saturating, so many large generations cap the weight instead of wrapping
                // negative.
                weight = saturatingAdd(weight, overlays.generation(i).compactionWeightBytes());
            }
            final LmdbAdjacencyMemoryAccount.Charge generationMetadataCharge = metadataCharge.transfer();
            // This is set before the constructor runs, so if the constructor throws, the catalog,
            // owner and arena are not closed here as well.
            constructorOwnsResources = true;
            // The merged generation carries the newest source's revision, and coversFrom widens it
            // back to the oldest source's first revision.
            final LmdbAdjacencyDeltaGeneration merged = new LmdbAdjacencyDeltaGeneration(
                    overlays.generation(to - 1).revision(), arenaOwner, catalog, generationMetadataCharge,
                    weight, keys, planes, predicates, runRefs);
            merged.coversFrom(overlays.generation(from).firstRevision());
            return merged;
        } finally {
            // Both charges are closed on every path, including after their transfer() calls.
            nativeCharge.close();
            metadataCharge.close();
            if (!constructorOwnsResources) {
                if (catalog != null) {
                    catalog.close();
                }
                // The owner is closed in place of the arena once it exists, so the arena is closed
                // only when no owner was made.
                if (arenaOwner != null) {
                    arenaOwner.close();
                } else if (arena != null) {
                    arena.close();
                }
            }
        }
    }

    /**
     * K-way merge over the sorted rows of generations {@code [from, to)}: each distinct row is passed once to the
     * consumer, taken from the newest generation that holds it.
     */
    private static void forEachMergedRow(final LmdbAdjacencyOverlaySet overlays, final int from, final int to,
            final MergedRowConsumer consumer) {
        final int count = to - from;
        final LmdbAdjacencyDeltaGeneration[] all = overlays.generationsSnapshot();
        final LmdbAdjacencyDeltaGeneration[] sources = Arrays.copyOfRange(all, from, to);
        // Rows go to the heap in ascending row order. Among equal rows, the higher generation
        // index comes first, which here counts as the newer one. The duplicates that follow are
        // skipped, so each row is passed on once. Generations with no rows are never pushed, and
        // an empty range calls the consumer zero times.
        final int[] positions = new int[count];
        final int[] heap = new int[count];
        int size = 0;
        for (int local = 0; local < count; local++) {
            if (sources[local].rowCount() > 0) {
                heap[size++] = local;
                siftUp(heap, size - 1, sources, positions);
            }
        }
        while (size > 0) {
            final int newest = heap[0];
            final int newestRow = positions[newest];
            final long key = sources[newest].rowKeyAt(newestRow);
            final int plane = sources[newest].rowPlaneAt(newestRow);
            final long predicate = sources[newest].rowPredicateAt(newestRow);
            size = advanceTop(heap, size, sources, positions);
            while (size > 0) {
                final int top = heap[0];
                final int position = positions[top];
                if (sources[top].rowKeyAt(position) != key
                        || sources[top].rowPlaneAt(position) != plane
                        || sources[top].rowPredicateAt(position) != predicate) {
                    break;
                }
                size = advanceTop(heap, size, sources, positions);
            }
            consumer.accept(sources[newest], from + newest, newestRow);
        }
    }

    private static int advanceTop(final int[] heap, int size, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        final int top = heap[0];
        positions[top]++;
        if (positions[top] >= sources[top].rowCount()) {
            // When the top generation runs out of rows, the last heap slot moves to the root and
            // the heap shrinks before the sift.
            heap[0] = heap[--size];
        }
        if (size > 0) {
            siftDown(heap, 0, size, sources, positions);
        }
        return size;
    }

    private static boolean heapBefore(final int a, final int b, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        final int pa = positions[a];
        final int pb = positions[b];
        final int cmp = compareRow(sources[a].rowKeyAt(pa), sources[a].rowPlaneAt(pa),
                sources[a].rowPredicateAt(pa), sources[b].rowKeyAt(pb),
                sources[b].rowPlaneAt(pb), sources[b].rowPredicateAt(pb));
        // Ties go to the higher index, so the merge holds only while generations are stored oldest
        // to newest.
        return cmp != 0 ? cmp < 0 : a > b; // newest generation first among equal rows
    }

    private static void siftUp(final int[] heap, int index, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        final int value = heap[index];
        while (index > 0) {
            // For a zero-based binary heap, the parent of slot i is (i - 1) / 2, so slots 1 and 2
            // both map to 0.
            final int parent = (index - 1) >>> 1;
            if (!heapBefore(value, heap[parent], sources, positions)) {
                break;
            }
            heap[index] = heap[parent];
            index = parent;
        }
        heap[index] = value;
    }

    private static void siftDown(final int[] heap, int index, final int size,
            final LmdbAdjacencyDeltaGeneration[] sources, final int[] positions) {
        final int value = heap[index];
        while (true) {
            final int left = 2 * index + 1;
            if (left >= size) {
                break;
            }
            final int right = left + 1;
            final int child = right < size && heapBefore(heap[right], heap[left], sources, positions) ? right : left;
            if (!heapBefore(heap[child], value, sources, positions)) {
                break;
            }
            heap[index] = heap[child];
            index = child;
        }
        heap[index] = value;
    }

    private static int compareRow(final long aKey, final int aPlane, final long aPredicate, final long bKey,
            final int bPlane, final long bPredicate) {
        // Keys and predicates compare unsigned, while the plane compares as a signed int. Each
        // generation's rows must already be sorted in this same order, or the merge skips or
        // repeats rows.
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
}
