/*
 * Folds every committed overlay generation into a new immutable paged-CSF base and returns it with
 * the rewrite results. consolidate first reserves a workspace charge sized from the overlay row
 * counts. LatestRows then gathers the latest row per overlay entry and extends the predicate
 * catalog with newly used raw predicates. OverlayUpdates presents the retained rows, sorted by
 * partition and unsigned key, to the CSF rewrite, which reserves memory through a budget backed by
 * the shared account. Each native resource sits in a local that is nulled once the replacement
 * owns it, and the finally block closes whatever is still held.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.concurrent.CancellationException;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

/**
 * Builds a replacement paged-CSF base from the latest overlay rows.
 *
 * <p>
 * This class owns the index-specific part of paged consolidation: selecting the latest overlay rows, rewriting the
 * paged-CSF immutable base, resolving raw-predicate run handles, and constructing a replacement base. <strong>It never
 * mutates the old base.</strong>
 * </p>
 */
final class LmdbPagedCsfConsolidator {

    /**
     * Fixed part of the consolidation workspace charge, 16 MiB.
     */
    private static final long FIXED_WORKSPACE_BYTES = 16L * 1024L * 1024L;
    /**
     * Per-source-row part of the workspace charge; 100,000 overlay rows add 16,000,000 bytes to
     * the fixed 16,777,216.
     */
    private static final long WORKSPACE_BYTES_PER_SOURCE_ROW = 160L;
    /**
     * Fixed base-object cost that starts the modeled replacement-base metadata total.
     */
    private static final long BASE_OBJECT_BYTES = 8192L;

    /**
     * A complete paged-base build result. The caller owns the collaborators and must either publish them or close all
     * of them.
     */
    record Result(LmdbInMemoryAdjacencyIndex base, ImmutablePagedQuadCsfIndex.RewriteResult rewrite,
            ImmutablePagedQuadCsfIndex.RewriteResult nodePredicateRewrite, int foldedGenerationCount,
            int foldedRowCount) {
    }

    /**
     * Only static methods are used, so no instances are created.
     */
    private LmdbPagedCsfConsolidator() {
    }

    /**
     * Reads the interrupt flag without clearing it, so callers further up still see the interrupt;
     * called once per generation and once per latest row.
     */
    private static void checkCancellation() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("paged adjacency consolidation interrupted");
        }
    }

    /**
     * Folds all committed overlay generations into the immutable paged base and constructs its replacement. The
     * original base remains untouched; the result is returned only after replacement construction is complete and the
     * temporary merge workspace has been released.
     */
    static Result consolidate(final LmdbAdjacencyPublishedState state,
            final LmdbAdjacencyMemoryAccount account, final long contextArenaRegionBytes) {
        final LmdbInMemoryAdjacencyIndex oldBase = state.base();
        final LmdbAdjacencyOverlaySet overlays = state.overlays();
        if (oldBase == null || overlays == null || overlays.generationCount() == 0) {
            throw new IllegalArgumentException("paged-CSF consolidation requires a paged base and committed overlays");
        }

        // Sums the rows of all generations, including rows superseded later, so the workspace is
        // sized on every source row; addExact throws ArithmeticException rather than wrapping.
        long sourceRows = 0L;
        for (int g = 0; g < overlays.generationCount(); g++) {
            checkCancellation();
            sourceRows = Math.addExact(sourceRows, overlays.generation(g).rowCount());
        }
        final long workspaceBytes = Math.addExact(FIXED_WORKSPACE_BYTES,
                Math.multiplyExact(sourceRows, WORKSPACE_BYTES_PER_SOURCE_ROW));
        // tryCharge returns null on refusal, and try-with-resources skips closing a null resource,
        // so the explicit check below turns refusal into an exception; the charge is released
        // however consolidate exits.
        try (final LmdbAdjacencyMemoryAccount.Charge ignored = account.tryCharge(
                LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS, workspaceBytes)) {
            if (ignored == null) {
                throw new LmdbAdjacencyMemoryRefusedException(
                        "paged-CSF consolidation workspace of " + workspaceBytes + " bytes refused");
            }

            final LatestRows latest = LatestRows.collect(overlays);
            final LmdbAdjacencyPredicateCatalog oldPredicates = oldBase.predicateCatalog();
            // New predicates are raw ids that are absent from the old catalog and appear on a
            // non-tombstone row; extendAppend adds them, so existing ordinals keep their values.
            final long[] newPredicateIds = latest.newMaterializedPredicates(oldPredicates);
            final LmdbAdjacencyPredicateCatalog predicates = oldPredicates.extendAppend(newPredicateIds);
            final long[] foldedExtraSelected = overlays.extraSelectedSnapshot();
            final LmdbAdjacencyCoverage coverage = oldBase.coverage().withAdditionalSelected(foldedExtraSelected);
            // Built against the extended catalog, so rows using just-appended predicates are kept;
            // rows whose predicate still has no ordinal are dropped from the update stream.
            final OverlayUpdates updates = latest.toUpdates(predicates, state.contextCatalog());
            // Node-predicate updates are prepared only when the old base carries that index;
            // otherwise the replacement gets none.
            final LmdbNodePredicateIndex oldNodePredicates = oldBase.nodePredicateIndexOrNull();
            final LmdbNodePredicateUpdates nodePredicateUpdates = oldNodePredicates == null
                    ? null
                    : new LmdbNodePredicateUpdates(latest, oldNodePredicates);

            final LmdbAdjacencyContextCatalog oldContexts = state.contextCatalog();
            // A copy plan exists only when the context catalog has extensions; without one, the
            // replacement shares the old catalog.
            final LmdbAdjacencyArenaSizingPlan contextPlan =
                    oldContexts.hasExtensions() ? oldContexts.extensionCopyPlan(contextArenaRegionBytes) : null;
            LmdbAdjacencyMemoryAccount.Charge contextCharge = null;
            // contextCharge sits outside any try-with-resources: it is closed here on metadata
            // refusal, in the finally block on failure, or handed to the replacement through
            // ownedNative.
            if (contextPlan != null && contextPlan.capacityBytes() > 0L) {
                contextCharge = account.tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.BASE,
                        contextPlan.capacityBytes());
                if (contextCharge == null) {
                    throw new LmdbAdjacencyMemoryRefusedException(
                            "context-catalog copy of " + contextPlan.capacityBytes() + " bytes refused");
                }
            }
            // One partition per predicate ordinal and plane, so 10 predicates give 40 partitions;
            // the exact conversions throw instead of overflowing int.
            final int partitionCount = Math.multiplyExact(Math.toIntExact(predicates.size()), 4);
            final long metadataBytes = modeledBaseMetadataBytes(predicates, oldContexts, coverage, partitionCount);
            LmdbAdjacencyMemoryAccount.Charge metadataCharge = account
                    .tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA, metadataBytes);
            if (metadataCharge == null) {
                if (contextCharge != null) {
                    contextCharge.close();
                }
                throw new LmdbAdjacencyMemoryRefusedException(
                        "paged-CSF replacement-base metadata of " + metadataBytes + " bytes refused");
            }

            // These locals record what is still owned by this method; each is set to null once the
            // replacement takes it, so the finally block closes only leftovers.
            ImmutablePagedQuadCsfIndex.RewriteResult rewrite = null;
            ImmutablePagedQuadCsfIndex.RewriteResult nodePredicateRewrite = null;
            LmdbNodePredicateIndex newNodePredicates = null;
            LmdbAdjacencyArena contextArena = null;
            LmdbAdjacencyArenaCatalog catalog = null;
            LmdbAdjacencySharedCharge sharedDictionaryCharge = null;
            boolean transferred = false;
            // The metadata charge is closed on every exit; on success, the charge obtained from
            // transfer() is what the replacement keeps.
            try (final LmdbAdjacencyMemoryAccount.Charge replacementMetadataCharge = metadataCharge) {
                final ImmutablePagedQuadCsfIndex.MemoryBudget budget = accountBudget(account);
                // The old base is only read; the rewrite's own native and Java reservations go
                // through the account budget and can throw a refusal exception midway.
                rewrite = oldBase.csfBase().rewrite(Math.toIntExact(predicates.size()), updates, budget);

                final ImmutablePagedQuadCsfIndex newCsf = rewrite.index();
                if (oldNodePredicates != null) {
                    // With no node-predicate changes, a retained copy of the old index is reused
                    // and nodePredicateRewrite stays null in the Result.
                    if (nodePredicateUpdates.size() == 0) {
                        newNodePredicates = oldNodePredicates.retainedCopy();
                    } else {
                        nodePredicateRewrite = oldNodePredicates.rewrite(nodePredicateUpdates,
                                nodePredicateBudget(account));
                        newNodePredicates = LmdbNodePredicateIndex.wrap(nodePredicateRewrite.index(),
                                oldNodePredicates.planeMask());
                    }
                }
                LmdbAdjacencyContextCatalog contexts = oldContexts;
                if (contextPlan != null) {
                    contextArena = new LmdbAdjacencyArena(contextPlan);
                    contexts = oldContexts.copyExtensions(contextArena);
                }
                // The new catalog is created before the old one is closed, so on failure the
                // finally block still owns a valid catalog.
                catalog = oldBase.arenaCatalog().freshBaseWithCsf(newCsf);
                if (contextArena != null) {
                    // appendRetained yields a second catalog that includes the context arena; the
                    // intermediate one is closed immediately.
                    final LmdbAdjacencyArenaCatalog withContexts = catalog.appendRetained(contextArena);
                    catalog.close();
                    catalog = withContexts;
                }
                sharedDictionaryCharge = oldBase.retainSharedBaseCharge();
                final LmdbAdjacencyMemoryAccount.Charge[] ownedNative = contextCharge == null
                        ? new LmdbAdjacencyMemoryAccount.Charge[0]
                        : new LmdbAdjacencyMemoryAccount.Charge[] { contextCharge };
                final LmdbAdjacencyMemoryAccount.Charge persistentMetadata = replacementMetadataCharge.transfer();
                // Statements sum planes 0 and 2, while incidences sum all four planes.
                final long statements = Math.addExact(newCsf.totalQuadCount(0), newCsf.totalQuadCount(2));
                long incidences = 0L;
                for (int plane = 0; plane < 4; plane++) {
                    incidences = Math.addExact(incidences, newCsf.totalQuadCount(plane));
                }
                final LmdbInMemoryAdjacencyIndex replacement = new LmdbInMemoryAdjacencyIndex(state.appliedRevision(),
                        catalog, predicates, contexts, coverage, newCsf, newNodePredicates,
                        sharedDictionaryCharge, ownedNative, persistentMetadata, statements, incidences,
                        state.planeStatistics().flattened());
                // The replacement now owns these resources, so the locals are cleared to keep the
                // finally block from closing them.
                catalog = null;
                newNodePredicates = null;
                sharedDictionaryCharge = null;
                contextCharge = null;
                // The local arena handle is released now that the replacement's catalog includes
                // the arena.
                if (contextArena != null) {
                    contextArena.close();
                    contextArena = null;
                }
                // newCsf is rewrite.index(); once it is closed here, transferred stops the finally
                // block from closing it a second time.
                newCsf.close();
                transferred = true;
                // The generation count and the number of latest rows describe how much was folded.
                return new Result(replacement, rewrite, nodePredicateRewrite, overlays.generationCount(),
                        latest.size);
            } finally {
                // Reached on success only for resources that were not cleared; on failure it
                // closes whatever had been built up to the throw.
                if (newNodePredicates != null) {
                    newNodePredicates.close();
                }
                if (!transferred && rewrite != null) {
                    rewrite.index().close();
                }
                if (catalog != null) {
                    catalog.close();
                }
                if (contextArena != null) {
                    contextArena.close();
                }
                if (sharedDictionaryCharge != null) {
                    sharedDictionaryCharge.close();
                }
                if (contextCharge != null) {
                    contextCharge.close();
                }
            }
        }
    }

    /**
     * The returned budget reserves native bytes as BASE and modeled Java bytes as JAVA_METADATA;
     * if the second charge is refused, the first is closed before throwing, so a failed
     * reservation leaves nothing charged. The returned closer releases metadata, then native.
     */
    private static ImmutablePagedQuadCsfIndex.MemoryBudget accountBudget(
            final LmdbAdjacencyMemoryAccount account) {
        return (nativeBytes, modeledJavaBytes) -> {
            final LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
                    LmdbAdjacencyMemoryAccount.MemoryKind.BASE, nativeBytes);
            if (nativeCharge == null) {
                throw new LmdbAdjacencyMemoryRefusedException(
                        "paged-CSF native reservation of " + nativeBytes + " bytes refused");
            }
            final LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
                    LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA, modeledJavaBytes);
            if (metadataCharge == null) {
                nativeCharge.close();
                throw new LmdbAdjacencyMemoryRefusedException(
                        "paged-CSF metadata reservation of " + modeledJavaBytes + " bytes refused");
            }
            return () -> {
                metadataCharge.close();
                nativeCharge.close();
            };
        };
    }

    /**
     * Same two-charge pattern as accountBudget, but both charges use the node-predicate memory
     * kinds, so node-predicate rewrites are accounted separately.
     */
    private static ImmutablePagedQuadCsfIndex.MemoryBudget nodePredicateBudget(
            final LmdbAdjacencyMemoryAccount account) {
        return (nativeBytes, modeledJavaBytes) -> {
            final LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
                    LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE, nativeBytes);
            if (nativeCharge == null) {
                throw new LmdbAdjacencyMemoryRefusedException(
                        "node-predicate rewrite native reservation of " + nativeBytes + " bytes refused");
            }
            final LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
                    LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA, modeledJavaBytes);
            if (metadataCharge == null) {
                nativeCharge.close();
                throw new LmdbAdjacencyMemoryRefusedException(
                        "node-predicate rewrite metadata reservation of " + modeledJavaBytes + " bytes refused");
            }
            return () -> {
                metadataCharge.close();
                nativeCharge.close();
            };
        };
    }

    /**
     * Models the Java heap cost of the replacement base; with 40 partitions, the long array adds
     * arrayBytes(40, 8) = 336 and the per-partition overhead adds 2,560.
     */
    private static long modeledBaseMetadataBytes(final LmdbAdjacencyPredicateCatalog predicates,
            final LmdbAdjacencyContextCatalog contexts, final LmdbAdjacencyCoverage coverage,
            final int partitions) {
        long bytes = BASE_OBJECT_BYTES;
        bytes = Math.addExact(bytes, predicates.modeledJavaBytes());
        bytes = Math.addExact(bytes, contexts.modeledJavaBytes());
        // One long per partition plus a fixed per-partition overhead.
        bytes = Math.addExact(bytes, arrayBytes(partitions, Long.BYTES));
        bytes = Math.addExact(bytes, Math.multiplyExact((long) partitions, 64));
        final long[] selected = coverage.selectedRawPredicateIdsCopy();
        // A null selected-predicate copy contributes nothing to the total.
        if (selected != null) {
            bytes = Math.addExact(bytes, arrayBytes(selected.length, Long.BYTES));
        }
        return bytes;
    }

    /**
     * A 16-byte array header plus the payload, rounded up to a multiple of 8: length 3 and width 4
     * gives 16 + 12 = 28, then 35 & ~7 = 32.
     */
    private static long arrayBytes(final long length, final long width) {
        return (Math.addExact(16L, Math.multiplyExact(length, width)) + 7L) & ~7L;
    }

    /**
     * Parallel arrays holding one record per latest overlay row: key, plane, raw predicate, source
     * generation, and row within that generation. add never grows the arrays, so forEachLatestRow
     * must yield at most latestRowCount rows; Math.max keeps every array at least one slot long.
     */
    private static final class LatestRows implements LmdbNodePredicateUpdates.ChangedRows {
        long[] keys;
        byte[] planes;
        long[] predicates;
        LmdbAdjacencyDeltaGeneration[] generations;
        int[] generationRows;
        int size;
        final LmdbAdjacencyOverlaySet overlays;

        private LatestRows(final LmdbAdjacencyOverlaySet overlays, final int capacity) {
            this.overlays = overlays;
            keys = new long[Math.max(1, capacity)];
            planes = new byte[keys.length];
            predicates = new long[keys.length];
            generations = new LmdbAdjacencyDeltaGeneration[keys.length];
            generationRows = new int[keys.length];
        }

        /**
         * Records are kept in the order forEachLatestRow visits them, and a cancellation check
         * runs per row.
         */
        static LatestRows collect(final LmdbAdjacencyOverlaySet overlays) {
            final LatestRows result = new LatestRows(overlays, overlays.latestRowCount());
            overlays.forEachLatestRow((generation, generationIndex, row) -> {
                checkCancellation();
                result.add(generation.rowKeyAt(row), generation.rowPlaneAt(row),
                        generation.rowPredicateAt(row), generation, row);
            });
            return result;
        }

        /**
         * Raw predicates [5, 3, 5], absent from the catalog and not tombstoned, become [3, 5, 5]
         * after the unsigned sort and [3, 5] after deduplication.
         */
        long[] newMaterializedPredicates(final LmdbAdjacencyPredicateCatalog existing) {
            final long[] candidates = new long[size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (existing.ordinalForRaw(predicates[i]) < 0L && !tombstone(i)) {
                    candidates[count++] = predicates[i];
                }
            }
            final long[] result = Arrays.copyOf(candidates, count);
            LmdbPagedCsfConsolidator.sortUnsigned(result);
            if (result.length == 0) {
                return result;
            }
            // The first sorted value is always kept, and each later value is compared with the
            // last one kept, which works only because equal values are adjacent after sorting.
            int unique = 1;
            for (int i = 1; i < result.length; i++) {
                if (result[i] != result[unique - 1]) {
                    result[unique++] = result[i];
                }
            }
            return Arrays.copyOf(result, unique);
        }

        /**
         * A first pass counts rows with a catalog ordinal so the arrays can be sized exactly. A
         * second pass fills them, and partition is ordinal * 4 + plane, so ordinal 2 on plane 3
         * gives 11. records maps each retained slot back to a LatestRows record.
         */
        OverlayUpdates toUpdates(final LmdbAdjacencyPredicateCatalog catalog,
                final LmdbAdjacencyContextCatalog contexts) {
            int retained = 0;
            for (int i = 0; i < size; i++) {
                if (catalog.ordinalForRaw(predicates[i]) >= 0L) {
                    retained++;
                }
            }
            final int[] records = new int[retained];
            final int[] partitions = new int[retained];
            int at = 0;
            for (int i = 0; i < size; i++) {
                final long ordinal = catalog.ordinalForRaw(predicates[i]);
                if (ordinal >= 0L) {
                    records[at] = i;
                    partitions[at] = Math.toIntExact(ordinal * 4L + planes[i]);
                    at++;
                }
            }
            // Starts from the identity permutation; mergeSort then reorders these slot indexes by
            // partition and unsigned key.
            final int[] order = new int[retained];
            for (int i = 0; i < retained; i++) {
                order[i] = i;
            }
            LmdbPagedCsfConsolidator.mergeSort(order, new int[retained], 0, retained, records, partitions, keys);
            return new OverlayUpdates(this, contexts, records, partitions, order);
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public long keyAt(final int index) {
            return keys[index];
        }

        @Override
        public int planeAt(final int index) {
            // Planes are stored as bytes, so the unsigned conversion returns the value that was
            // added.
            return Byte.toUnsignedInt(planes[index]);
        }

        @Override
        public long predicateAt(final int index) {
            return predicates[index];
        }

        @Override
        public boolean tombstoneAt(final int index) {
            return tombstone(index);
        }

        /**
         * The tombstone flag is read from the source generation on each call rather than stored in
         * the record.
         */
        boolean tombstone(final int record) {
            return generations[record].tombstoneAt(generationRows[record]);
        }

        LmdbAdjacencyDeltaGeneration generation(final int record) {
            return generations[record];
        }

        int generationRow(final int record) {
            return generationRows[record];
        }

        private void add(final long key, final int plane, final long predicate,
                final LmdbAdjacencyDeltaGeneration generation, final int generationRow) {
            keys[size] = key;
            planes[size] = (byte) plane;
            predicates[size] = predicate;
            generations[size] = generation;
            generationRows[size] = generationRow;
            size++;
        }
    }

    /**
     * Index i of this source maps through order to a retained slot, and records maps that slot to
     * a LatestRows record. pairCounts caches edge counts per slot, with -1 meaning not yet
     * resolved. One RunCursor is shared by pairCountAt and copyPairsAt, and cursorRecord remembers
     * which slot it currently decodes.
     */
    private static final class OverlayUpdates implements ImmutablePagedQuadCsfIndex.RowUpdateSource {
        private final LatestRows rows;

        private final LmdbAdjacencyContextCatalog contexts;

        private final int[] records;

        private final int[] partitions;
        private final int[] order;
        private final long[] pairCounts;
        private final LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
        private int cursorRecord = -1;

        OverlayUpdates(final LatestRows rows, final LmdbAdjacencyContextCatalog contexts,
                final int[] records, final int[] partitions,
                final int[] order) {
            this.rows = rows;
            this.contexts = contexts;
            this.records = records;
            this.partitions = partitions;
            this.order = order;
            pairCounts = new long[records.length];
            Arrays.fill(pairCounts, -1L);
            // Rejects any pair of neighbours that is not strictly increasing in (partition,
            // unsigned key); two retained rows with equal key, plane and predicate ordinal
            // therefore fail here.
            for (int i = 1; i < order.length; i++) {
                final int before = order[i - 1];
                final int current = order[i];
                int cmp = Integer.compare(partitions[before], partitions[current]);
                if (cmp == 0) {
                    cmp = Long.compareUnsigned(rows.keys[records[before]], rows.keys[records[current]]);
                }
                if (cmp >= 0) {
                    throw new IllegalStateException("folded CSF rows are not unique in partition order");
                }
            }
        }

        @Override
        public int size() {
            return order.length;
        }

        @Override
        public int partitionAt(final int index) {
            return partitions[order[index]];
        }

        @Override
        public long rowAt(final int index) {
            return rows.keys[records[order[index]]];
        }

        @Override
        public boolean tombstoneAt(final int index) {
            return rows.tombstone(records[order[index]]);
        }

        @Override
        public long pairCountAt(final int index) {
            final int record = order[index];
            // Tombstones report zero pairs without resolving, since resolve throws for a
            // non-positive handle.
            if (tombstoneAt(index)) {
                return 0L;
            }
            long count = pairCounts[record];
            if (count < 0L) {
                resolve(record);
                count = cursor.edgeCount();
                pairCounts[record] = count;
            }
            return count;
        }

        @Override
        public int copyPairsAt(final int index, final long fromOrdinal, final int length,
                final long[] neighborTarget,
                final int neighborOffset, final long[] contextTarget, final int contextOffset) {
            final int record = order[index];
            resolve(record);
            return LmdbAdjacencyRunCodec.copy(contexts, cursor, fromOrdinal, length,
                    neighborTarget, neighborOffset, contextTarget, contextOffset);
        }

        /**
         * The argument is a retained slot, not a sorted index; consecutive calls for the same slot
         * reuse the decoded cursor.
         */
        private void resolve(final int ordered) {
            if (cursorRecord == ordered) {
                return;
            }
            final int record = records[ordered];
            final LmdbAdjacencyDeltaGeneration generation = rows.generation(record);
            final long handle = generation.handleAt(rows.generationRow(record));
            if (handle <= 0L) {
                throw new IllegalStateException("attempted to resolve a CSF tombstone as a run");
            }
            LmdbAdjacencyRunCodec.resolve(generation.catalog(), handle, cursor);
            cursorRecord = ordered;
        }
    }

    /**
     * Top-down merge sort of slot indexes by partition, then unsigned key. The range is copied to
     * scratch before merging, and ties take the left element, so the sort is stable.
     */
    private static void mergeSort(final int[] values, final int[] scratch, final int from,
            final int to, final int[] records, final int[] partitions, final long[] keys) {
        if (to - from <= 1) {
            return;
        }
        final int mid = from + ((to - from) >>> 1);
        mergeSort(values, scratch, from, mid, records, partitions, keys);
        mergeSort(values, scratch, mid, to, records, partitions, keys);
        System.arraycopy(values, from, scratch, from, to - from);
        int left = from;
        int right = mid;
        for (int out = from; out < to; out++) {
            if (left < mid && (right >= to
                    || compareUpdate(scratch[left], scratch[right], records, partitions, keys) <= 0)) {
                values[out] = scratch[left++];
            } else {
                values[out] = scratch[right++];
            }
        }
    }

    private static int compareUpdate(final int left, final int right, final int[] records,
            final int[] partitions, final long[] keys) {
        int cmp = Integer.compare(partitions[left], partitions[right]);
        return cmp != 0 ? cmp : Long.compareUnsigned(keys[records[left]], keys[records[right]]);
    }

    private static int compare(final long aKey, final int aPlane, final long aPredicate,
            final long bKey, final int bPlane, final long bPredicate) {
        int cmp = Long.compareUnsigned(aKey, bKey);
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(aPlane, bPlane);
        return cmp != 0 ? cmp : Long.compareUnsigned(aPredicate, bPredicate);
    }

    /**
     * Flipping the sign bit makes signed order match unsigned order: -1, the unsigned maximum,
     * becomes Long.MAX_VALUE and sorts last. The second loop restores the original values.
     */
    private static void sortUnsigned(final long[] values) {
        for (int i = 0; i < values.length; i++) {
            values[i] ^= Long.MIN_VALUE;
        }
        Arrays.sort(values);
        for (int i = 0; i < values.length; i++) {
            values[i] ^= Long.MIN_VALUE;
        }
    }
}
