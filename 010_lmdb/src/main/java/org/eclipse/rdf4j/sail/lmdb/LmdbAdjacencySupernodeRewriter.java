/*
 * Plans the rewrite of one adjacency row, stored as leaves of sorted (neighbor, context) pairs,
 * for a sorted batch of adds and removes. plan hands persistent composite rows to
 * LmdbAdjacencyPersistentRowRewriter. Other rows are cut into fixed-size slices. The slices that
 * mutations fall in are marked, plus one neighbouring slice per touched run. Marked slices are
 * merged with their mutations in windows of up to two and re-encoded, and unmarked slices are kept
 * as reused leaves. The RewritePlan is sized into an LmdbAdjacencyArenaSizingPlan first, then
 * written as prepared leaves followed by a 64-way directory tree built bottom-up, whose root
 * reference write returns.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.List;

/** Rewrites the supernode leaves touched by a sorted mutation delta. */
final class LmdbAdjacencySupernodeRewriter {

    /** Sorted mutations in one bounded repair window. */
    interface SortedMutationSource {
        /**
         * Number of mutations; plan and merge read them by index from zero and rely on them being
         * sorted in unsigned (neighbor, context) order.
         */
        int size();

        long neighborAt(int index);

        long contextAt(int index);

        /**
         * True for an add, false for a remove; merge treats adding a pair that is already present,
         * or removing one that is absent, as no change.
         */
        boolean addAt(int index);
    }

    /** Complete output plan; callers must size every target before the single write pass. */
    static final class RewritePlan {
        /**
         * False when no mutation altered any pair; such plans carry no leaves and report the old
         * edge count.
         */
        private final boolean changed;
        /**
         * True when the merged row has no pairs left; totalBytes, plan and write then produce
         * nothing.
         */
        private final boolean tombstone;
        /**
         * Output leaves in pair order, each either a reused source slice or a freshly prepared
         * run; empty when persistent is set.
         */
        private final List<Leaf> leaves;
        private final long edgeCount;
        private final boolean contextsPresent;
        private final boolean orderedIntegerDomain;
        /**
         * Pairs copied out of rewritten windows; untouched reused leaves are not counted.
         */
        private final long decodedPairs;
        private final long encodedPairs;
        /**
         * Number of source slices the row was cut into, or the persistent plan's visited node
         * count.
         */
        private final long fenceProbes;
        /**
         * Set only for persistent composite rows; every accessor below then defers to it instead
         * of the local leaves.
         */
        private final LmdbAdjacencyPersistentRowRewriter.Plan persistent;

        private RewritePlan(final boolean changed, final boolean tombstone, final List<Leaf> leaves,
                final long edgeCount, final boolean contextsPresent, final boolean orderedIntegerDomain,
                final long decodedPairs, final long encodedPairs, final long fenceProbes) {
            this.changed = changed;
            this.tombstone = tombstone;
            this.leaves = leaves;
            this.edgeCount = edgeCount;
            this.contextsPresent = contextsPresent;
            this.orderedIntegerDomain = orderedIntegerDomain;
            this.decodedPairs = decodedPairs;
            this.encodedPairs = encodedPairs;
            this.fenceProbes = fenceProbes;
            persistent = null;
        }

        /**
         * contextsPresent and orderedIntegerDomain are fixed values here because write delegates
         * wholly to the persistent plan and never reads them.
         */
        private RewritePlan(final LmdbAdjacencyPersistentRowRewriter.Plan persistent) {
            changed = persistent.changed();
            tombstone = persistent.tombstone();
            leaves = List.of();
            edgeCount = persistent.edgeCount();
            contextsPresent = true;
            orderedIntegerDomain = false;
            decodedPairs = persistent.decodedPairs();
            encodedPairs = persistent.encodedPairs();
            fenceProbes = persistent.visitedNodes();
            this.persistent = persistent;
        }

        boolean changed() {
            return changed;
        }

        boolean tombstone() {
            return tombstone;
        }

        long edgeCount() {
            return edgeCount;
        }

        long decodedPairs() {
            return decodedPairs;
        }

        long encodedPairs() {
            return encodedPairs;
        }

        long fenceProbes() {
            return fenceProbes;
        }

        long reusedLeafCount() {
            if (persistent != null) {
                return persistent.reusedNodes();
            }
            // A leaf counts as reused when it kept its original slice and was not re-encoded.
            return leaves.stream().filter(leaf -> leaf.reused != null).count();
        }

        long rewrittenLeafCount() {
            if (persistent != null) {
                return persistent.rewrittenLeaves();
            }
            return leaves.stream().filter(leaf -> leaf.prepared != null).count();
        }

        long directoryBytes() {
            if (persistent != null) {
                return persistent.directoryBytes();
            }
            // Directory size depends only on how many leaves there are, not on which of them are
            // reused.
            return tombstone ? 0L : persistentDirectoryBytes(leaves.size());
        }

        long sharedLogicalBytes() {
            if (persistent != null) {
                return persistent.sharedLogicalBytes();
            }
            // Reused leaves stay where they are, so their pairs are reported as shared at 16 bytes
            // per pair; three reused leaves of 2048 pairs give 6144 × 16 = 98304 bytes.
            long pairs = 0L;
            for (final Leaf leaf : leaves) {
                if (leaf.reused != null) {
                    pairs = Math.addExact(pairs, leaf.count);
                }
            }
            return Math.multiplyExact(pairs, 16L);
        }

        List<LmdbAdjacencyRunCodec.SourceSlice> reusedSlices() {
            if (persistent != null) {
                return persistent.dependencies();
            }
            final ArrayList<LmdbAdjacencyRunCodec.SourceSlice> result = new ArrayList<>();
            for (final Leaf leaf : leaves) {
                if (leaf.reused != null) {
                    result.add(leaf.reused);
                }
            }
            return result;
        }

        long totalBytes() {
            if (persistent != null) {
                return persistent.totalBytes();
            }
            // Reused leaves are left out of the sum because write links to them instead of copying
            // them.
            if (!changed || tombstone) {
                return 0L;
            }
            long bytes = persistentDirectoryBytes(leaves.size());
            for (final Leaf leaf : leaves) {
                if (leaf.prepared != null) {
                    bytes = Math.addExact(bytes, leaf.prepared.totalBytes());
                }
            }
            return bytes;
        }

        /**
         * Allocations follow the order write emits data: prepared leaves in leaf order, then
         * directory nodes level by level. The sizing plan therefore covers exactly what the single
         * write pass will produce.
         */
        long plan(final LmdbAdjacencyArenaSizingPlan target) {
            if (persistent != null) {
                persistent.plan(target);
                return persistent.totalBytes();
            }
            if (tombstone) {
                return 0L;
            }
            for (final Leaf leaf : leaves) {
                if (leaf.prepared != null) {
                    leaf.prepared.plan(target);
                }
            }
            planPersistentDirectories(target, leaves.size());
            return totalBytes();
        }

        /**
         * Returns the root directory reference, or zero for a tombstone.
         */
        long write(final LmdbAdjacencyArena target, final LmdbAdjacencyArenaCatalog targetCatalog) {
            if (persistent != null) {
                return persistent.write(target, targetCatalog);
            }
            if (tombstone) {
                return 0L;
            }
            final ArrayList<LmdbAdjacencyRunCodec.SourceSlice> materialized = new ArrayList<>(leaves.size());
            for (final Leaf leaf : leaves) {
                if (leaf.reused != null) {
                    materialized.add(leaf.reused);
                    continue;
                }
                // Every leaf that is not reused has a prepared run, so it is written now and its
                // reference becomes a directory child starting at ordinal zero and covering count
                // pairs.
                final long ref = leaf.prepared.write(target).rootRef;
                // Packing the local reference into a catalog handle lets
                // writePersistentDirectories resolve new leaves the same way as reused catalog
                // slices.
                final long handle = targetCatalog.packHandle(1, ref);
                materialized.add(new LmdbAdjacencyRunCodec.SourceSlice(
                        targetCatalog, handle, 0L, leaf.count, leaf.firstNeighbor, leaf.firstContext, 0));
            }
            return writePersistentDirectories(target, targetCatalog, materialized,
                    contextsPresent, orderedIntegerDomain);
        }

        /**
         * Sums node sizes level by level with a fan-out of 64 until a level has a single node. For
         * example, 200 leaves need four level-0 nodes holding 64, 64, 64 and 8 children, plus one
         * root holding 4 children.
         */
        private static long persistentDirectoryBytes(final int leaves) {
            long bytes = 0L;
            int children = leaves;
            while (true) {
                final int nodes = (children + 64 - 1) / 64;
                for (int node = 0; node < nodes; node++) {
                    final int count = Math.min(64, children - node * 64);
                    bytes = Math.addExact(bytes, LmdbAdjacencyRunCodec.persistentNodeBytes(count));
                }
                if (nodes == 1) {
                    return bytes;
                }
                children = nodes;
            }
        }

        /**
         * Allocates exactly the nodes persistentDirectoryBytes counts, in the order
         * writePersistentDirectories writes them, so sizing and writing stay in step.
         */
        private static void planPersistentDirectories(final LmdbAdjacencyArenaSizingPlan target,
                final int leaves) {
            int children = leaves;
            while (true) {
                final int nodes = (children + 64 - 1) / 64;
                for (int node = 0; node < nodes; node++) {
                    final int count = Math.min(64, children - node * 64);
                    target.allocate(LmdbAdjacencyRunCodec.persistentNodeBytes(count), 8L);
                }
                if (nodes == 1) {
                    return;
                }
                children = nodes;
            }
        }

        /**
         * Builds the directory bottom-up. Leaves become level-0 children, each group of up to 64
         * children is written as one node, and that node becomes a child one level higher. This
         * repeats until a level yields one node, whose reference is returned.
         */
        private static long writePersistentDirectories(final LmdbAdjacencyArena target,
                final LmdbAdjacencyArenaCatalog targetCatalog,
                final List<LmdbAdjacencyRunCodec.SourceSlice> leaves, final boolean contextsPresent,
                final boolean orderedIntegerDomain) {
            final LmdbAdjacencySourceRegistry registry = targetCatalog.sourceRegistry();
            final int ownSourceId = registry.sourceIdForArena(target);
            ArrayList<LmdbAdjacencyRunCodec.PersistentChild> children = new ArrayList<>(leaves.size());
            for (final LmdbAdjacencyRunCodec.SourceSlice leaf : leaves) {
                // Slices already backed by a persistent source keep their source id and reference;
                // catalog-backed slices are resolved through their handle and kind.
                final int sourceId = leaf.persistentSource()
                        ? leaf.sourceId
                        : leaf.catalog.sourceIdFor(leaf.handle, leaf.kind);
                final long sourceRef = leaf.persistentSource()
                        ? leaf.sourceRef
                        : leaf.catalog.unpackLocalRef(leaf.handle);
                children.add(new LmdbAdjacencyRunCodec.PersistentChild(
                        leaf.firstNeighbor, leaf.firstContext, leaf.count, leaf.sourceOrdinal,
                        sourceId, sourceRef, leaf.kind));
            }
            int level = 0;
            while (true) {
                final ArrayList<LmdbAdjacencyRunCodec.PersistentChild> parents =
                        new ArrayList<>((children.size() + 64 - 1) / 64);
                // Tracks the last node written on this level; it is returned only once the level
                // holds a single node.
                long rootRef = 0L;
                for (int from = 0; from < children.size(); from += 64) {
                    final int to = Math.min(children.size(), from + 64);
                    final List<LmdbAdjacencyRunCodec.PersistentChild> group = children.subList(from, to);
                    final long nodeRef = LmdbAdjacencyRunCodec.writePersistentNode(
                            target, registry, level, group, contextsPresent, orderedIntegerDomain);
                    rootRef = nodeRef;
                    // A parent's count is the total of its children's pairs, and its first pair is
                    // that of its first child.
                    long count = 0L;
                    for (final LmdbAdjacencyRunCodec.PersistentChild child : group) {
                        count = Math.addExact(count, child.count);
                    }
                    final LmdbAdjacencyRunCodec.PersistentChild first = group.get(0);
                    // Parents point at nodes in the target arena itself, with ordinal 0 and kind
                    // 2, while leaf children keep their own source and kind.
                    parents.add(new LmdbAdjacencyRunCodec.PersistentChild(
                            first.firstNeighbor, first.firstContext, count, 0L, ownSourceId, nodeRef, 2));
                }
                if (parents.size() == 1) {
                    return rootRef;
                }
                children = parents;
                level++;
            }
        }

    }

    /**
     * Pairs emitted by one merge window and whether any add or remove in it took effect.
     */
    private record MergeCounts(long outputPairs, boolean changed) {
    }

    /**
     * Exactly one of reused and prepared is non-null; count and the first pair come from whichever
     * one is set.
     */
    private static final class Leaf {
        final LmdbAdjacencyRunCodec.SourceSlice reused;
        final LmdbAdjacencyRunCodec.PreparedRun prepared;
        final long count;
        final long firstNeighbor;
        final long firstContext;

        Leaf(final LmdbAdjacencyRunCodec.SourceSlice reused) {
            this.reused = reused;
            prepared = null;
            count = reused.count;
            firstNeighbor = reused.firstNeighbor;
            firstContext = reused.firstContext;
        }

        Leaf(final LmdbAdjacencyRunCodec.PreparedRun prepared, final long neighbor,
                final long context) {
            this(prepared, neighbor, context, 1L);
        }

        Leaf(final LmdbAdjacencyRunCodec.PreparedRun prepared, final long neighbor,
                final long context, final long count) {
            reused = null;
            this.prepared = prepared;
            this.count = count;
            firstNeighbor = neighbor;
            firstContext = context;
        }
    }

    static RewritePlan plan(final LmdbAdjacencyDeltaApplier.OldRun old,
            final SortedMutationSource mutations, final ContextCatalog contexts,
            final long targetLeafEdges, final long targetLeafBytes,
            final LmdbAdjacencySourceRegistry targetRegistry) {
        // Reusing old slices requires the old row and the target to share one source registry;
        // otherwise the exception directs callers to the streaming merge path.
        final boolean foreignSources = old.catalog.sourceRegistry() != targetRegistry;
        if (foreignSources) {
            throw new IllegalArgumentException(
                    "foreign rows must use the streaming merge path before destination sizing");
        }
        if (LmdbAdjacencyRunCodec.persistentComposite(old.catalog, old.handle)) {
            return new RewritePlan(LmdbAdjacencyPersistentRowRewriter.plan(
                    old, mutations, contexts, targetLeafEdges, targetLeafBytes));
        }
        // Reported as the edge count when no mutation changes anything.
        final long oldCount = LmdbAdjacencyRunCodec.edgeCount(old.catalog, old.handle);
        // Leaf size is the smaller of the edge target and the byte target at 16 bytes per pair,
        // clamped to 1..1048575. With targetLeafEdges 4096 and targetLeafBytes 32768 this gives
        // min(4096, 2048) = 2048 pairs per leaf. A byte target below 16 still gives 1.
        final long byteBoundEdges = Math.max(1L, targetLeafBytes / 16L);
        final long effectiveEdges = Math.max(1L, Math.min(Math.min(targetLeafEdges, byteBoundEdges),
                1048575L));
        // The slices are in pair order, which lets leafFor binary-search them by their first pair.
        final List<LmdbAdjacencyRunCodec.SourceSlice> source = LmdbAdjacencyRunCodec.directSlices(
                old.catalog, old.contexts, old.handle, effectiveEdges);
        final int[] mutationLeaf = new int[mutations.size()];
        final boolean[] rewrite = new boolean[source.size()];
        // With sorted mutations and sorted slices, mutationLeaf is nondecreasing, so the main loop
        // can consume mutations window by window with one cursor.
        for (int i = 0; i < mutations.size(); i++) {
            final int leaf = leafFor(source, mutations.neighborAt(i), mutations.contextAt(i));
            mutationLeaf[i] = leaf;
            rewrite[leaf] = true;
        }
        // Also rewrite the leaf after each touched run, or the one before it when the run ends the row.
        final boolean[] directlyTouched = rewrite.clone();
        for (int leaf = 0; leaf < directlyTouched.length;) {
            if (!directlyTouched[leaf]) {
                leaf++;
                continue;
            }
            int end = leaf + 1;
            while (end < directlyTouched.length && directlyTouched[end]) {
                end++;
            }
            // With five leaves and mutations in leaves 1 and 2, leaf 3 is also marked. With
            // mutations only in leaf 4, leaf 3 is marked instead. A one-leaf row gets no extra
            // mark.
            if (end < rewrite.length) {
                rewrite[end] = true;
            } else if (leaf > 0) {
                rewrite[leaf - 1] = true;
            }
            leaf = end;
        }

        final ArrayList<Leaf> output = new ArrayList<>();
        long decoded = 0L;
        long encoded = 0L;
        boolean changed = false;
        boolean contextsPresent = true;
        boolean ordered = true;
        int mutation = 0;
        int leafIndex = 0;
        while (leafIndex < source.size()) {
            if (!rewrite[leafIndex]) {
                output.add(new Leaf(source.get(leafIndex)));
                ordered &= LmdbAdjacencyRunCodec.orderedIntegerDomain(source.get(leafIndex));
                leafIndex++;
                continue;
            }
            int leafEnd = leafIndex + 1;
            // A window spans at most two consecutive marked leaves, which bounds the pairs decoded
            // into Java arrays at once; a longer marked run is processed as several windows.
            while (leafEnd < source.size() && rewrite[leafEnd] && leafEnd - leafIndex < 2) {
                leafEnd++;
            }
            // Every mutated leaf is marked, so mutations of earlier leaves were consumed by
            // earlier windows; this just aligns the cursor with the window's first mutation.
            while (mutation < mutationLeaf.length && mutationLeaf[mutation] < leafIndex) {
                mutation++;
            }
            int mutationEnd = mutation;
            while (mutationEnd < mutationLeaf.length && mutationLeaf[mutationEnd] < leafEnd) {
                mutationEnd++;
            }

            long pairCount = 0L;
            for (int i = leafIndex; i < leafEnd; i++) {
                pairCount = Math.addExact(pairCount, source.get(i).count);
            }
            // The window is decoded into int-indexed long arrays, so its pair total must fit an
            // int.
            if (pairCount > Integer.MAX_VALUE) {
                throw new IllegalStateException(
                        "repair window exceeds bounded Java buffer: " + pairCount);
            }
            final long[] neighbors = new long[(int) pairCount];
            final long[] rawContexts = new long[(int) pairCount];
            int copied = 0;
            for (int i = leafIndex; i < leafEnd; i++) {
                final LmdbAdjacencyRunCodec.SourceSlice slice = source.get(i);
                final int take = Math.toIntExact(slice.count);
                // Copies each slice from its own starting ordinal and requires the full count,
                // since a short copy would drop pairs from the rewritten row.
                final int actual = LmdbAdjacencyRunCodec.copy(slice, old.contexts, slice.sourceOrdinal,
                        take, neighbors, copied, rawContexts, copied);
                if (actual != take) {
                    throw new IllegalStateException("repair copy returned " + actual + " of " + take);
                }
                copied += take;
            }

            // Each window gets a fresh RepairOutput, so its last leaf may be short. Two 2048-pair
            // leaves plus one add give 4097 pairs, which become leaves of 2048, 2048 and 1.
            final RepairOutput repaired = new RepairOutput(contexts, Math.toIntExact(effectiveEdges), output);
            final MergeCounts counts = merge(neighbors, rawContexts, mutation, mutationEnd, mutations, repaired);
            // Flushes the partial final leaf; without it the window's trailing pairs would be
            // lost.
            repaired.finish();
            decoded = Math.addExact(decoded, pairCount);
            encoded = Math.addExact(encoded, counts.outputPairs);
            changed |= counts.changed;
            ordered &= repaired.ordered;
            mutation = mutationEnd;
            leafIndex = leafEnd;
        }
        // An unchanged row yields an empty plan, so reused slices and prepared runs are discarded.
        if (!changed) {
            return new RewritePlan(false, false, List.of(), oldCount, false, false, decoded, encoded,
                    source.size());
        }
        long resultCount = 0L;
        for (final Leaf outputLeaf : output) {
            resultCount = Math.addExact(resultCount, outputLeaf.count);
            contextsPresent |= outputLeaf.firstContext != 0L;
            // A reused leaf is judged over its whole slice. A prepared leaf is checked here by its
            // first neighbor, since repaired.ordered already covered all its pairs.
            ordered &= outputLeaf.reused == null
                    ? ValueIds.isOrderedInteger(outputLeaf.firstNeighbor)
                    : LmdbAdjacencyRunCodec.orderedIntegerDomain(outputLeaf.reused);
        }
        // The row is a tombstone exactly when no output leaf holds any pair.
        return new RewritePlan(true, resultCount == 0L, output, resultCount, contextsPresent,
                ordered, decoded, encoded, source.size());
    }

    /**
     * Returns the last leaf whose first pair is at or below (neighbor, context) in unsigned order;
     * a pair before every leaf maps to leaf 0. With first pairs (1,0), (50,0) and (90,0), the pair
     * (60,0) ends with high = 1 and lands in leaf 1.
     */
    private static int leafFor(final List<LmdbAdjacencyRunCodec.SourceSlice> leaves,
            final long neighbor, final long context) {
        int low = 0;
        int high = leaves.size() - 1;
        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final LmdbAdjacencyRunCodec.SourceSlice leaf = leaves.get(mid);
            final int cmp = LmdbAdjacencyRunCodec.comparePairsUnsigned(
                    leaf.firstNeighbor, leaf.firstContext, neighbor, context);
            if (cmp <= 0) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return Math.max(0, high);
    }

    /**
     * Two-pointer merge of the window's old pairs with its mutations, streaming survivors and
     * inserts to output in pair order.
     */
    private static MergeCounts merge(final long[] neighbors, final long[] contexts,
            int mutation, final int mutationEnd, final SortedMutationSource mutations,
            final RepairOutput output) {
        int old = 0;
        long outputPairs = 0L;
        boolean changed = false;
        while (old < neighbors.length || mutation < mutationEnd) {
            if (mutation >= mutationEnd) {
                output.accept(neighbors[old], contexts[old]);
                old++;
                outputPairs++;
                continue;
            }
            final long mutationNeighbor = mutations.neighborAt(mutation);
            final long mutationContext = mutations.contextAt(mutation);
            // Once the old pairs are exhausted, remaining mutations compare as greater, so adds
            // are appended and removes are ignored.
            final int cmp = old >= neighbors.length
                    ? 1
                    : LmdbAdjacencyRunCodec.comparePairsUnsigned(
                    neighbors[old], contexts[old], mutationNeighbor, mutationContext);
            if (cmp < 0) {
                output.accept(neighbors[old], contexts[old]);
                old++;
                outputPairs++;
            } else if (cmp == 0) {
                // An add of a pair that is already present keeps it and leaves changed alone,
                // while a remove drops it.
                if (mutations.addAt(mutation)) {
                    output.accept(neighbors[old], contexts[old]);
                    outputPairs++;
                } else {
                    changed = true;
                }
                old++;
                mutation++;
            } else {
                // Only an add inserts a missing pair; a remove of an absent pair is skipped
                // without marking a change.
                if (mutations.addAt(mutation)) {
                    output.accept(mutationNeighbor, mutationContext);
                    outputPairs++;
                    changed = true;
                }
                mutation++;
            }
        }
        return new MergeCounts(outputPairs, changed);
    }

    /**
     * Streams merged pairs into encoders and cuts a new prepared leaf every targetEdges pairs.
     * Leaves go straight into the shared output list, so they stay in pair order between the
     * reused leaves.
     */
    private static final class RepairOutput {
        private final ContextCatalog contexts;
        private final int targetEdges;
        private final List<Leaf> output;
        private LmdbAdjacencyRunCodec.Encoder encoder;
        private int count;
        private long firstNeighbor;
        private long firstContext;
        private boolean ordered = true;

        RepairOutput(final ContextCatalog contexts, final int targetEdges, final List<Leaf> output) {
            this.contexts = contexts;
            this.targetEdges = targetEdges;
            this.output = output;
        }

        void accept(final long neighbor, final long context) {
            // A new encoder starts each leaf, and that leaf's first pair is taken from the pair
            // that opens it.
            if (encoder == null) {
                encoder = LmdbAdjacencyRunCodec.preparingEncoder(contexts);
                firstNeighbor = neighbor;
                firstContext = context;
            }
            encoder.accept(neighbor, context);
            // Covers every accepted pair across all leaves of this window, not just the current
            // leaf.
            ordered &= ValueIds.isOrderedInteger(neighbor);
            if (++count == targetEdges) {
                flush();
            }
        }

        void finish() {
            if (encoder != null) {
                flush();
            }
        }

        private void flush() {
            // Clearing encoder and count makes the next accept begin a new leaf with its own first
            // pair.
            output.add(new Leaf(encoder.finish().preparedRun, firstNeighbor, firstContext, count));
            encoder = null;
            count = 0;
        }
    }

    private LmdbAdjacencySupernodeRewriter() {
    }
}
