package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

@Experimental
final class LmdbNativePackedFtree {

    /**
     * The configured root batch size is kept between 64 and VECTOR_SIZE. For example, a property
     * value of 10 gives 64.
     */
    static final int ROOT_BATCH_SIZE = Math.min(VECTOR_SIZE,
            Math.max(64, Integer.getInteger("rdf4j.lmdb.packedFtree.rootBatchRows", 1024)));

    private static final long[] EMPTY_LONG_ARRAY = new long[0];

    /**
     * ordinal indexes the per-node arrays of a chunk, a path and the runtime.
     */
    static final class NodePlan {
        final int ordinal;
        final int slot;
        NodePlan parent;
        NodePlan[] children = new NodePlan[0];
        EdgePlan primary;
        EdgePlan[] constraintEdges = new EdgePlan[0];
        UnaryPlan[] unary = new UnaryPlan[0];
        MaskedFilter[] filters = new MaskedFilter[0];
        WitnessPlan[] witnesses = new WitnessPlan[0];
        RootSeed seed;
        RootSeed[] seeds = new RootSeed[0];
        int depth;

        NodePlan(int ordinal, int slot) {
            this.ordinal = ordinal;
            this.slot = slot;
        }
    }

    record AdjKey(long predicate, boolean bySubject) {
    }

    /**
     * fill returning 0 is taken as the end of the roots.
     */
    interface RootProducer extends AutoCloseable {
        int fill(NodeData out, int limit);

        default PatternPlan coveredPattern() {
            return null;
        }

        default boolean distinctKeys() {
            return true;
        }

        @Override
        default void close() {
        }
    }

    static final class ProjectionChunkBuilder implements AutoCloseable {
        final Runtime runtime;
        final int maximum;
        final Chunk stagedRoots;
        /**
         * rootLane is the last staged root lane read, or -1 before the first lane of a batch.
         */
        int rootLane = -1;
        int stagedCount;
        boolean rootsEnded;
        long remaining;
        long value;
        long weight;

        /**
         * This walks the spine depth-first and keeps exactly one value per level in path, which is
         * why value(0) is the parent value. terminals[i] holds the children of spine[i] that are
         * not on the spine.
         */
        final class NestedContinuation implements AutoCloseable {
            final NodePlan[] spine;
            final NodePlan[][] terminals;
            final MemberInput[] inputs;
            final Chunk path;
            final int[] published;

            int depth;
            int pendingFallback = -1;
            boolean ended;

            NestedContinuation(NodePlan[] spine) {
                this.spine = spine;
                terminals = new NodePlan[spine.length][];
                inputs = new MemberInput[spine.length];
                published = new int[spine.length];
                path = new Chunk(runtime.plan, runtime.constantMultiplicity);
                // Each level is scanned twice: once to size the terminal array and once to fill
                // it.
                for (int i = 0; i < spine.length; i++) {
                    NodePlan next = i + 1 < spine.length ? spine[i + 1] : null;
                    int n = 0;
                    for (NodePlan child : spine[i].children) {
                        if (child != next) {
                            n++;
                        }
                    }
                    terminals[i] = new NodePlan[n];
                    int at = 0;
                    for (NodePlan child : spine[i].children) {
                        if (child != next) {
                            terminals[i][at++] = child;
                        }
                    }
                    // Level 0 has no input; its values come from the staged root batches in
                    // readRoot.
                    if (i != 0) {
                        inputs[i] = new MemberInput(spine[i]);
                    }
                }
            }

            Chunk next() throws IOException {
                if (ended) {
                    return null;
                }
                // Borrowed groups kept open across calls must still be on the generation they had
                // when opened.
                for (int i = 1; i < inputs.length; i++) {
                    inputs[i].validateRetained();
                }
                runtime.chunksStarted = true;
                // Each call restarts from the row state marked when the runtime was created.
                runtime.row.rollback(runtime.entryMark);
                // The chunk is reused, so whatever the previous call returned is overwritten.
                Chunk chunk = runtime.reusableChunk;
                if (chunk == null) {
                    runtime.reusableChunk = chunk = new Chunk(runtime.plan, runtime.constantMultiplicity);
                } else {
                    chunk.reset();
                }
                // published[i] is the chunk lane of the current value at spine level i, or -1 if
                // it is not yet in this chunk. Each chunk starts empty, so every entry starts at
                // -1.
                Arrays.fill(published, -1);
                if (pendingFallback >= 0) {
                    return fallbackPrefix(chunk);
                }
                int examined = 0;
                // Rejected values count too, so this caps the work done per chunk rather than the
                // number of rows it holds.
                while (examined < maximum) {
                    poll();
                    NodePlan node = spine[depth];
                    NodeData current = path.data[node.ordinal];
                    if (depth + 1 == spine.length) {
                        MemberInput input = inputs[depth];
                        if (!input.opened) {
                            input.open(path.data[spine[depth - 1].ordinal].value(0));
                        }
                        if (!input.next()) {
                            input.finishRun();
                            depth--;
                            continue;
                        }
                        examined++;
                        // The ancestors must be published first so that published[depth - 1] holds
                        // this value's parent lane in the chunk.
                        publishPath(chunk);
                        NodeData out = chunk.data[node.ordinal];
                        int parent = published[depth - 1];
                        // offsets[p] up to offsets[p + 1] is the slice of bottom values under
                        // parent lane p. The end is rewritten after each append, so a rejected
                        // value leaves the slice unchanged.
                        out.ensureOffsets(parent + 2);
                        if (parent == 0 && out.size == 0) {
                            out.offsets[0] = 0;
                        }
                        runtime.appendScannedValue(chunk, node, parent, runtime.constraintEdges[node.ordinal],
                                runtime.unaryRuntimes[node.ordinal], input.value, input.weight);
                        out.offsets[parent + 1] = out.size;
                        out.sliceValuesDistinct = false;
                        continue;
                    }
                    if (depth == 0) {
                        if (!readRoot()) {
                            ended = true;
                            break;
                        }
                        examined++;
                    } else {
                        MemberInput input = inputs[depth];
                        if (!input.opened) {
                            input.open(path.data[spine[depth - 1].ordinal].value(0));
                        }
                        if (!input.next()) {
                            // Slice exhausted: close it and resume at the parent level.
                            input.finishRun();
                            depth--;
                            continue;
                        }
                        examined++;
                        current.resetForBuild();
                        if (runtime.appendScannedValue(path, node, 0, runtime.constraintEdges[node.ordinal],
                                runtime.unaryRuntimes[node.ordinal], input.value, input.weight) == 0) {
                            // Value rejected by this node's restrictions.
                            continue;
                        }
                        current.state.reset(1);
                    }
                    // A new value at this level starts a new prefix, so it and every deeper level
                    // must be appended to the chunk again as new lanes.
                    Arrays.fill(published, depth, published.length, -1);
                    // prepareTerminals returns 1 when every terminal was borrowed and the prefix
                    // is still live, 0 when a terminal cleared it, and -1 when a terminal could
                    // not be borrowed.
                    int ready = prepareTerminals(depth);
                    if (ready == 0) {
                        // A terminal cleared this prefix; skip it.
                        continue;
                    }
                    if (ready >= 0) {
                        if (depth + 1 < spine.length) {
                            depth++;
                            // A deeper input still open here would mean the previous prefix was
                            // not drained, and its rows would be read under the wrong parent.
                            if (inputs[depth].opened) {
                                throw new IllegalStateException("undrained nested prefix");
                            }
                            continue;
                        }
                        // Complete path; publish it into the chunk.
                        publishPath(chunk);
                        continue;
                    }
                    // A terminal could not be borrowed: emit this prefix on its own chunk, then resume at this level.
                    pendingFallback = depth;
                    if (chunk.data[spine[0].ordinal].size == 0) {
                        return fallbackPrefix(chunk);
                    }
                    break;
                }
                if (ended && chunk.data[spine[0].ordinal].size == 0) {
                    return null;
                }
                for (NodeData data : chunk.data) {
                    data.state.reset(data.size);
                }
                NodePlan bottomPlan = spine[spine.length - 1];
                NodeData bottom = chunk.data[bottomPlan.ordinal];
                NodeData parents = chunk.data[bottomPlan.parent.ordinal];
                // A parent lane whose bottom slice is empty is cleared, for example one whose only
                // scanned values were all rejected. Clearings are then cascaded up before the
                // terminal subtrees are built.
                for (int p = 0; p < parents.size; p++) {
                    if (bottom.offsets[p] == bottom.offsets[p + 1]) {
                        parents.state.clear(p);
                    }
                }
                chunk.cascade.propagateFrom(bottomPlan.parent);
                // Build the bottom level's terminal subtrees, then cascade up the spine.
                for (NodePlan leaf : terminals[spine.length - 1]) {
                    runtime.buildSubtree(chunk, leaf);
                    chunk.cascade.propagateFrom(leaf);
                }
                // Cascade from the bottom of the spine to the root, so that clearings reach every
                // ancestor lane.
                for (int i = spine.length - 1; i >= 0; i--) {
                    chunk.cascade.propagateFrom(spine[i]);
                }
                chunk.releaseBuildParents();
                return chunk;
            }

            private boolean readRoot() throws IOException {
                for (;;) {
                    poll();
                    NodeData staged = stagedRoots.data[runtime.plan.root.ordinal];
                    rootLane = staged.state.nextSetBit(rootLane + 1);
                    // Set bits at or past stagedCount are ignored, and only lanes the restrictions
                    // left live are read.
                    if (rootLane >= 0 && rootLane < stagedCount) {
                        NodeData out = path.data[spine[0].ordinal];
                        out.resetForBuild();
                        Runtime.appendLane(out, -1, staged.value(rootLane), staged.weight(rootLane));
                        out.state.reset(1);
                        return true;
                    }
                    if (rootsEnded) {
                        return false;
                    }
                    stagedRoots.reset();
                    staged.ensureCapacity(ROOT_BATCH_SIZE);
                    stagedCount = runtime.roots.fill(staged, ROOT_BATCH_SIZE);
                    // rootsEnded is set only when fill returns no rows.
                    if (stagedCount == 0) {
                        runtime.exhausted = true;
                        rootsEnded = true;
                        return false;
                    }
                    staged.size = stagedCount;
                    staged.state.reset(stagedCount);
                    // Every staged root weight is scaled by the constant multiplicity before
                    // restrictions are applied.
                    if (runtime.constantMultiplicity != 1L) {
                        for (int i = 0; i < stagedCount; i++) {
                            staged.setWeight(i, FactorizedTail.multiplyCounts(staged.weight(i),
                                    runtime.constantMultiplicity));
                        }
                    }
                    runtime.applyNodeRestrictions(stagedRoots, runtime.plan.root);
                    // The scan of a new batch starts from lane 0.
                    rootLane = -1;
                }
            }

            private int prepareTerminals(int level) {
                NodeData parent = path.data[spine[level].ordinal];
                for (NodePlan leaf : terminals[level]) {
                    poll();
                    NodeData out = path.data[leaf.ordinal];
                    out.resetForBuild();
                    if (!runtime.tryBorrowTerminal(path, leaf)) {
                        return -1;
                    }
                    // A terminal with no match clears lane 0 of the parent. The remaining
                    // terminals are then skipped.
                    if (!parent.state.isSet(0)) {
                        return 0;
                    }
                }
                return 1;
            }

            /**
             * Levels above the bottom that are not yet published are appended, and each one's
             * borrowed terminal lanes are copied to the chunk.
             */
            private void publishPath(Chunk chunk) {
                int parent = -1;
                for (int i = 0; i + 1 < spine.length; i++) {
                    if (published[i] >= 0) {
                        parent = published[i];
                        continue;
                    }
                    NodeData from = path.data[spine[i].ordinal];
                    NodeData out = chunk.data[spine[i].ordinal];
                    int lane = Runtime.appendLane(out, parent, from.value(0), from.weight(0));
                    out.sliceValuesDistinct = false;
                    if (i != 0) {
                        out.ensureOffsets(parent + 2);
                        if (parent == 0 && lane == 0) {
                            out.offsets[0] = 0;
                        }
                        // The parent's slice now ends just after this lane.
                        out.offsets[parent + 1] = lane + 1;
                    }
                    published[i] = lane;
                    for (NodePlan leaf : terminals[i]) {
                        NodeData target = chunk.data[leaf.ordinal];
                        BorrowedFactorBatch original = path.data[leaf.ordinal].borrowed;
                        if (target.borrowed == null) {
                            target.borrowed = Runtime.ensureBorrowed(target, original.source(),
                                    maximum);
                            target.borrowed.reset(maximum);
                        }
                        // The terminal lane is stored at the same index as its parent lane in the
                        // chunk.
                        target.borrowed.copyLaneFrom(lane, original, 0);
                    }
                    parent = lane;
                }
            }

            /**
             * The chunk holds one lane per level down to the pending level, with offsets {0, 1}.
             * Every child of that level is built in full, including the terminal that could not be
             * borrowed.
             */
            private Chunk fallbackPrefix(Chunk chunk) throws IOException {
                int level = pendingFallback;
                pendingFallback = -1;
                chunk.reset();
                for (int i = 0; i <= level; i++) {
                    NodeData from = path.data[spine[i].ordinal];
                    NodeData out = chunk.data[spine[i].ordinal];
                    Runtime.appendLane(out, i == 0 ? -1 : 0, from.value(0), from.weight(0));
                    out.state.reset(1);
                    out.sliceValuesDistinct = false;
                    if (i != 0) {
                        out.ensureOffsets(2);
                        out.offsets[0] = 0;
                        out.offsets[1] = 1;
                    }
                    if (i < level) {
                        for (NodePlan leaf : terminals[i]) {
                            NodeData target = chunk.data[leaf.ordinal];
                            target.borrowed = Runtime.ensureBorrowed(target,
                                    path.data[leaf.ordinal].borrowed.source(), 1);
                            target.borrowed.reset(1);
                            target.borrowed.copyLaneFrom(0, path.data[leaf.ordinal].borrowed, 0);
                        }
                    }
                }
                // Open inputs are kept; the next call resumes at this level.
                for (NodePlan child : spine[level].children) {
                    runtime.buildSubtree(chunk, child);
                    chunk.cascade.propagateFrom(child);
                }
                // Cascade from the pending level up to the root, so clearings there reach every
                // ancestor lane.
                for (int i = level; i >= 0; i--) {
                    chunk.cascade.propagateFrom(spine[i]);
                }
                chunk.releaseBuildParents();
                // The input at this level stays open, so the next call continues with the value
                // after this prefix.
                depth = level;
                return chunk;
            }

            @Override
            public void close() {
                Throwable failure = null;
                // Inputs are closed from the deepest level up. Level 0 has none. The first failure
                // is rethrown and later ones are added to it as suppressed.
                for (int i = inputs.length - 1; i > 0; i--) {
                    try {
                        inputs[i].close();
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                }
                if (failure instanceof RuntimeException problem) {
                    throw problem;
                }
                if (failure instanceof Error error) {
                    throw error;
                }
            }

            final class MemberInput implements AutoCloseable {
                final NodePlan node;
                final EdgeRuntime edge;
                BorrowedFactorBatch group;
                BorrowedFactorBatch.Cursor reader;
                BorrowedFactorBatch.Source source;
                NativeLmdbQuerySource.NativeProbe probe;
                PatternCursor store;
                long[] ids;
                long[] weights;
                long[] raw;
                int at;
                int end;
                long remaining;
                long offset;
                long value;
                long weight;
                long generation;
                boolean opened;
                boolean borrowed;

                MemberInput(NodePlan node) {
                    this.node = node;
                    this.edge = runtime.primaryEdges[node.ordinal];
                }

                void open(long parent) throws IOException {
                    if (opened) {
                        throw new IllegalStateException("nested input already positioned");
                    }
                    poll();
                    opened = true;
                    at = end = 0;
                    offset = 0L;
                    borrowed = false;
                    remaining = edge.bind(parent);
                    // -2 means the edge has to be read from the store.
                    if (remaining == -2L) {
                        if (probe == null) {
                            probe = runtime.row.source.newProbe();
                        }
                        store = edge.openStore(runtime, parent, -1L, probe);
                        return;
                    }
                    // A count of zero or less gives an empty run.
                    if (remaining <= 0L) {
                        remaining = 0L;
                        return;
                    }
                    BorrowedFactorBatch.Source nextSource = edge.factorSource();
                    // With no factor source, or when the borrow fails, the run is read from
                    // adjacency windows with weight 1 each.
                    if (nextSource == null) {
                        return;
                    }
                    if (group == null || group.source() != nextSource) {
                        group = new BorrowedFactorBatch(nextSource, 1);
                    }
                    group.reset(1);
                    if (!edge.cursor.borrow(group, 0)) {
                        return;
                    }
                    // The old reader is detached before it is closed, so a failing close leaves no
                    // stale reader behind.
                    if (reader == null || source != nextSource) {
                        BorrowedFactorBatch.Cursor previous = reader;
                        reader = null;
                        source = null;
                        if (previous != null) {
                            previous.close();
                        }
                        reader = group.cursor(256);
                        source = nextSource;
                    }
                    reader.bind(group, 0);
                    // From here the group's count replaces the count returned by bind as the bound
                    // on the run.
                    remaining = group.count(0);
                    generation = group.generation();
                    borrowed = true;
                }

                void validateRetained() {
                    if (opened && borrowed) {
                        if (group.generation() != generation) {
                            throw new IllegalStateException("stale nested input");
                        }
                        group.count(0);
                    }
                }

                boolean next() throws IOException {
                    poll();
                    if (store != null) {
                        long[] quad = store.next();
                        if (quad == null) {
                            return false;
                        }
                        // From the store, the child value is at position 2 when the key is the
                        // subject, otherwise at position 0. Each quad has weight 1.
                        value = quad[node.primary.keyIsSubject ? 2 : 0];
                        weight = 1L;
                        return true;
                    }
                    if (remaining == 0L) {
                        return false;
                    }
                    if (at == end) {
                        if (borrowed) {
                            int n = reader.nextWindow();
                            if (n == 0) {
                                throw new IllegalStateException("short nested borrowed relation");
                            }
                            at = reader.windowStart();
                            end = at + n;
                            ids = reader.windowValues();
                            weights = reader.windowWeights();
                        } else {
                            if (raw == null) {
                                raw = new long[256];
                            }
                            // Windows hold at most 256 values. For example, a run of 600 is read
                            // as 256, 256 and 88.
                            int n = (int) Math.min(raw.length, remaining);
                            if (edge.copyNeighbors(offset, n, raw, 0) != n) {
                                throw new IllegalStateException("short nested adjacency window");
                            }
                            offset += n;
                            at = 0;
                            end = n;
                            ids = raw;
                            weights = null;
                        }
                    }
                    value = ids[at];
                    weight = weights == null ? 1L : weights[at];
                    at++;
                    // Weights must stay in the range 1 to remaining, so a run ends exactly when
                    // they sum to the bound count. For example, with remaining 5 and weights 2 and
                    // 3, remaining goes to 3 and then 0, and the next call returns false.
                    if (weight <= 0L || weight > remaining) {
                        throw new IllegalStateException("invalid nested weight");
                    }
                    remaining -= weight;
                    return true;
                }

                /**
                 * This resets the input so it can be opened again for the next parent value. The
                 * store cursor is detached before it is closed.
                 */
                void finishRun() {
                    opened = false;
                    remaining = 0L;
                    at = end = 0;
                    PatternCursor previous = store;
                    store = null;
                    if (previous != null) {
                        previous.close();
                    }
                }

                @Override
                public void close() {
                    // Each resource is closed even if an earlier one fails. The first failure wins
                    // and later ones are suppressed.
                    Throwable failure = null;
                    try {
                        finishRun();
                    } catch (RuntimeException | Error problem) {
                        failure = problem;
                    }
                    BorrowedFactorBatch.Cursor previous = reader;
                    reader = null;
                    source = null;
                    try {
                        if (previous != null) {
                            previous.close();
                        }
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                    NativeLmdbQuerySource.NativeProbe previousProbe = probe;
                    probe = null;
                    try {
                        if (previousProbe != null) {
                            previousProbe.close();
                        }
                    } catch (RuntimeException | Error problem) {
                        if (failure == null) {
                            failure = problem;
                        } else if (failure != problem) {
                            failure.addSuppressed(problem);
                        }
                    }
                    if (failure instanceof RuntimeException problem) {
                        throw problem;
                    }
                    if (failure instanceof Error error) {
                        throw error;
                    }
                }
            }
        }
    }

    /**
     * The per-node runtime arrays are indexed by NodePlan.ordinal and sized to plan.nodes.
     */
    static final class Runtime implements AutoCloseable {
        final Plan plan;
        final RowState row;
        final NativeLmdbQuerySource.NativeProbe probe;
        private NativeLmdbQuerySource.NativeProbe lookupProbe;
        final int entryMark;
        final Map<AdjKey, NativeLmdbQuerySource.NativeAdjacency> adjacency = new HashMap<>();
        RootProducer roots;
        final PatternRuntime[] constantPatterns;
        final EdgeRuntime[] primaryEdges;
        final EdgeRuntime[][] constraintEdges;
        final UnaryRuntime[][] unaryRuntimes;
        final WitnessRuntime[][] witnessRuntimes;
        final boolean borrowEnabled;
        long[] runNeighborScratch = EMPTY_LONG_ARRAY;
        long[] runContextScratch = EMPTY_LONG_ARRAY;
        Chunk reusableChunk;
        long constantMultiplicity = 1L;
        boolean exhausted;
        boolean closed;
        RootSeed rootSeed;
        boolean constantsExhausted;
        boolean chunksStarted;
        ProjectionChunkBuilder projectionBuilder;
        boolean projectionBuilderChecked;

        Chunk nextProjectionChunk() throws IOException {
            // The projection builder is looked up once; without one, plain chunks are produced.
            if (!projectionBuilderChecked) {
                projectionBuilderChecked = true;
                projectionBuilder = ProjectionChunkBuilder.open(this);
            }
            return projectionBuilder == null ? nextChunk() : projectionBuilder.next();
        }

        private Runtime(Plan plan, RowState row, NativeLmdbQuerySource.NativeProbe probe, RootProducer roots,
                PatternRuntime[] constantPatterns) {
            this.plan = plan;
            this.row = row;
            borrowEnabled = borrowedFactorsEnabled();
            this.probe = probe;
            entryMark = row.mark();
            this.roots = roots;
            this.constantPatterns = constantPatterns;
            primaryEdges = new EdgeRuntime[plan.nodes.length];
            constraintEdges = new EdgeRuntime[plan.nodes.length][];
            unaryRuntimes = new UnaryRuntime[plan.nodes.length][];
            witnessRuntimes = new WitnessRuntime[plan.nodes.length][];
        }

        static Runtime open(Plan plan, RowState row) throws IOException {
            return open(plan, row, true);
        }

        static Runtime openForWorker(Plan plan, RowState row) throws IOException {
            return open(plan, row, false);
        }
    }
}
