package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;

/**
 * Query-time native packed f-tree executor.
 * <p>
 * Root values are produced one batch at a time and every other f-tree node is expanded from its parent lanes, with
 * non-primary accesses closed against ancestor bindings.
 */
@Experimental
final class LmdbNativePackedFtree {
    /**
     * Batch size is the system property clamped below at 64 and above at VECTOR_SIZE, default
     * 1024. A setting of 10 gives 64 (when VECTOR_SIZE is at least 64), and a setting above
     * VECTOR_SIZE gives VECTOR_SIZE. The window and scratch arrays below are sized by it.
     */
    static final int ROOT_BATCH_SIZE = Math.min(VECTOR_SIZE, Math.max(64,
            Integer.getInteger("rdf4j.lmdb.packedFtree.rootBatchRows", 1024)));

    record AdjKey(long predicate, boolean bySubject) {
    }

    interface RootProducer extends AutoCloseable {
        int fill(NodeData target, int maximum);

        /**
         * A non-null pattern means the producer has already applied that pattern's matching and
         * multiplicity to the root values.
         */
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

    static final class RunRootProducer implements RootProducer {
        final NativeLmdbQuerySource.NativeAdjacency adjacency;
        final long handle;
        final long size;
        final long limit;
        final PatternPlan pattern;
        final boolean ordered;
        final boolean contextSensitive;
        final NativeLmdbQuerySource.RunView.ContextSpan span = new NativeLmdbQuerySource.RunView.ContextSpan();
        long spanStart = -1L;
        final long[] neighborWindow = new long[ROOT_BATCH_SIZE];
        long[] contextWindow;
        long windowBase = -1L;
        int windowLength;
        long offset;
        final boolean buffered;

        RunRootProducer(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
                final PatternPlan pattern) {
            this(adjacency, handle, pattern, 0L, adjacency.size(handle));
        }

        /**
         * [from, to) selects a sub-range of the run; size still holds the full run length.
         */
        RunRootProducer(final NativeLmdbQuerySource.NativeAdjacency adjacency, final long handle,
                final PatternPlan pattern, final long from, final long to) {
            this.adjacency = adjacency;
            this.handle = handle;
            this.size = adjacency.size(handle);
            this.limit = to;
            this.offset = from;
            this.pattern = pattern;
            ordered = adjacency.runsNeighborOrdered();
            contextSensitive = !LmdbNativePackedFtree.contextFree(pattern);
            buffered = bulkRunsEnabled();
        }

        @Override
        public boolean distinctKeys() {
            return ordered;
        }

        @Override
        public PatternPlan coveredPattern() {
            return pattern;
        }

        private void ensureSpan(final long at) {
            // The span is refetched only when at leaves [spanStart, span.end()). Context-free runs
            // never fetch one.
            if (contextSensitive && (at < spanStart || at >= span.end())) {
                adjacency.contextSpan(handle, at, span);
                spanStart = at;
            }
        }

        private boolean advanceAcceptedSpan() {
            while (offset < limit) {
                ensureSpan(offset);
                if (!contextSensitive || !span.hasCommonContext()
                        || LmdbNativePackedFtree.contextAccepted(pattern, span.commonContext())) {
                    return true;
                }
                // The whole span is rejected by its common context, so offset jumps to its end,
                // clamped to limit. The deadline poll keeps long runs of rejected spans
                // interruptible even though nothing is emitted.
                offset = Math.min(limit, span.end());
                LmdbNativeProbeDeadline.poll(0);
            }
            return false;
        }

        private long neighborAtBuffered(final long at) {
            ensureSpan(at);
            if (!buffered) {
                return contextSensitive ? adjacency.neighborInContextSpan(handle, at)
                        : adjacency.neighborAt(handle, at);
            }
            if (at < windowBase || at >= windowBase + windowLength) {
                fillWindow(at);
            }
            return neighborWindow[(int) (at - windowBase)];
        }

        private long contextAtBuffered(final long at) {
            ensureSpan(at);
            if (span.hasCommonContext()) {
                return span.commonContext();
            }
            if (!buffered) {
                return adjacency.contextInContextSpan(handle, at);
            }
            if (at < windowBase || at >= windowBase + windowLength) {
                fillWindow(at);
            }
            return contextWindow[(int) (at - windowBase)];
        }

        private void fillWindow(final long at) {
            ensureSpan(at);
            // A context-sensitive window stops at the current span end, so each cached row shares
            // one span. With at=1000, span end 1300, limit 5000 and batch 1024, length is 300.
            final int length = (int) Math.min(ROOT_BATCH_SIZE,
                    (contextSensitive ? Math.min(limit, span.end()) : limit) - at);
            // The per-row context array is allocated lazily, and only for spans without a common
            // context. Common-context spans pass null and are answered from the span.
            if (contextSensitive && !span.hasCommonContext() && contextWindow == null) {
                contextWindow = new long[ROOT_BATCH_SIZE];
            }
            final int copied = contextSensitive
                    ? adjacency.copyContextSpan(handle, at, length, neighborWindow, 0,
                            span.hasCommonContext() ? null : contextWindow, 0)
                    : adjacency.copyNeighbors(handle, at, length, neighborWindow, 0);
            if (copied != length) {
                throw new IllegalStateException("native adjacency returned a short neighbour copy");
            }
            windowBase = at;
            windowLength = length;
        }

        @Override
        public int fill(final NodeData target, final int maximum) {
            int n = 0;
            while (n < maximum && advanceAcceptedSpan()) {
                final long neighbor = neighborAtBuffered(offset);
                // Unordered runs emit each accepted row as its own unit lane, so a neighbour can
                // repeat across lanes and batches.
                if (!ordered) {
                    final boolean accepted = !contextSensitive
                            || LmdbNativePackedFtree.contextAccepted(pattern, contextAtBuffered(offset));
                    offset += 1L;
                    if (accepted) {
                        target.setValue(n++, neighbor);
                    }
                    continue;
                }
                // Ordered runs keep equal neighbours adjacent. The whole run collapses into one
                // lane weighted by its accepted count, and a neighbour is never split across two
                // fill calls, which is why distinctKeys follows ordered. The inner loop goes
                // through advanceAcceptedSpan, so a run may continue over spans and skip rejected
                // ones.
                long multiplicity = 0L;
                while (advanceAcceptedSpan() && neighborAtBuffered(offset) == neighbor) {
                    if (!contextSensitive
                            || LmdbNativePackedFtree.contextAccepted(pattern, contextAtBuffered(offset))) {
                        multiplicity = FactorizedTail.addCounts(multiplicity, 1L);
                    }
                    offset += 1L;
                }
                if (multiplicity == 0L) {
                    // Every occurrence of this neighbour was rejected by its context.
                    continue;
                }
                target.setValue(n, neighbor);
                if (multiplicity != 1L) {
                    target.ensureWeights();
                    target.weights[n] = multiplicity;
                } else if (target.weights != null) {
                    target.weights[n] = 1L;
                }
                n++;
            }
            return n;
        }
    }

    static final class KeyRootProducer implements RootProducer {
        final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
        final long[] scratch = new long[ROOT_BATCH_SIZE];
        boolean borrowUnsupported;

        KeyRootProducer(final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public int fill(final NodeData target, final int maximum) {
            // Capped at the scratch length, so one call never returns more than ROOT_BATCH_SIZE
            // keys.
            final int count = cursor.fillKeys(scratch, 0, Math.min(maximum, scratch.length));
            target.copyValues(scratch, 0, 0, count);
            return count;
        }

        int fillBorrowed(final NodeData target, final int maximum, final BorrowedFactorBatch groups) {
            int count = 0;
            final int limit = Math.min(maximum, scratch.length);
            while (count < limit && cursor.advance()) {
                LmdbNativeProbeDeadline.poll(count);
                scratch[count] = cursor.key();
                // After the first refused borrow, no further lanes are borrowed for the life of
                // this producer. Callers have to check borrowUnsupported before relying on
                // borrowed groups.
                if (!borrowUnsupported && !cursor.borrow(groups, count)) {
                    borrowUnsupported = true;
                }
                count++;
            }
            target.copyValues(scratch, 0, 0, count);
            return count;
        }

        @Override
        public void close() {
            cursor.close();
        }
    }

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

        NodePlan(final int ordinal, final int slot) {
            this.ordinal = ordinal;
            this.slot = slot;
        }
    }

    static final class Runtime implements AutoCloseable {
        final Plan plan;
        final RowState row;
        final NativeLmdbQuerySource.NativeProbe probe;
        private NativeLmdbQuerySource.NativeProbe lookupProbe;
        RootProducer roots;
        final EdgeRuntime[] primaryEdges;
        final EdgeRuntime[][] constraintEdges;
        final UnaryRuntime[][] unaryRuntimes;
        final WitnessRuntime[][] witnessRuntimes;
        long[] runNeighborScratch = EMPTY_LONG_ARRAY;
        long[] runContextScratch = EMPTY_LONG_ARRAY;
        boolean closed;
        ProjectionChunkBuilder projectionBuilder;

        private int intersectRuns(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final long primarySize, final EdgeRuntime[] constraints,
                final UnaryRuntime[] unary) throws IOException {
            final DistinctRun[] runs = new DistinctRun[constraints.length + 1];
            runs[0] = new DistinctRun(primary, primarySize);
            for (int i = 0; i < constraints.length; i++) {
                final EdgeRuntime constraint = constraints[i];
                final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                final long size = constraint.bind(key);
                // A size of -2 sends this parent lane to scanPrimaryRun, which checks constraints
                // by point counts. Any other non-positive size means an empty run, so no child can
                // match.
                if (size == -2L) {
                    return scanPrimaryRun(chunk, node, parentLane, primary, primarySize, constraints, unary);
                }
                if (size <= 0L) {
                    return 0;
                }
                runs[i + 1] = new DistinctRun(constraint, size);
            }
            for (final DistinctRun run : runs) {
                if (!run.advance()) {
                    return 0;
                }
            }
            int accepted = 0;
            // Leapfrog intersection over sorted runs in unsigned id order. Take the largest head,
            // seek every run to at least it, and repeat until all heads are equal. A run that is
            // exhausted ends the intersection.
            while (true) {
                long target = runs[0].value;
                for (int i = 1; i < runs.length; i++) {
                    if (Long.compareUnsigned(runs[i].value, target) > 0) {
                        target = runs[i].value;
                    }
                }
                boolean aligned = true;
                for (final DistinctRun run : runs) {
                    if (Long.compareUnsigned(run.value, target) < 0 && !run.seekAtLeast(target)) {
                        return accepted;
                    }
                    if (run.value != target) {
                        aligned = false;
                        // A run that overshot raises the target mid-pass. Runs already checked in
                        // this pass now lag, and the next pass reseeks them.
                        if (Long.compareUnsigned(run.value, target) > 0) {
                            target = run.value;
                        }
                    }
                }
                if (!aligned) {
                    continue;
                }
                // The child's weight is the product of every run's multiplicity. Multiplicities 2
                // and 3 give weight 6.
                long weight = 1L;
                for (final DistinctRun run : runs) {
                    weight = FactorizedTail.multiplyCounts(weight, run.multiplicity);
                }
                if (appendCandidate(chunk, node, parentLane, target, weight, unary)) {
                    accepted++;
                }
                for (final DistinctRun run : runs) {
                    if (!run.advance()) {
                        return accepted;
                    }
                }
            }
        }

        private int scanPrimaryRun(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final long runSize, final EdgeRuntime[] constraints,
                final UnaryRuntime[] unary) throws IOException {
            // Values from an unordered run may repeat under one parent, so the node's slice is no
            // longer marked distinct.
            if (!primary.ordered) {
                // An unordered run may yield the same value more than once.
                chunk.data[node.ordinal].sliceValuesDistinct = false;
            }
            final boolean contextSensitive = !contextFree(primary.pattern);
            // Neighbours are copied in windows of at most 4096. The scratch arrays only grow and
            // are reused across calls.
            final int window = (int) Math.min(runSize, 4096L);
            if (runNeighborScratch.length < window) {
                runNeighborScratch = new long[window];
            }
            final long[] neighbors = runNeighborScratch;
            long[] contexts = null;
            final NativeLmdbQuerySource.RunView.ContextSpan span = primary.scanSpan;
            int accepted = 0;
            boolean pendingPresent = false;
            long pendingValue = -1L;
            long pendingMultiplicity = 0L;
            long base = 0L;
            while (base < runSize) {
                long end = runSize;
                boolean common = false;
                if (contextSensitive) {
                    primary.contextSpan(base, runSize, span);
                    end = span.end();
                    common = span.hasCommonContext();
                    // A span whose common context is rejected is skipped without copying any
                    // neighbours.
                    if (common && !contextAccepted(primary.pattern, span.commonContext())) {
                        base = end;
                        LmdbNativeProbeDeadline.poll(0);
                        continue;
                    }
                }
                final int count = (int) Math.min(window, end - base);
                if (contextSensitive && !common) {
                    if (runContextScratch.length < window) {
                        runContextScratch = new long[window];
                    }
                    contexts = runContextScratch;
                }
                final int copied = contextSensitive
                        ? primary.copyContextSpan(base, count, neighbors, 0, common ? null : contexts, 0)
                        : primary.copyNeighbors(base, count, neighbors, 0);
                if (copied != count) {
                    throw new IllegalStateException("native adjacency returned a short neighbour copy");
                }
                base += count;
                for (int i = 0; i < count; i++) {
                    final long childId = neighbors[i];
                    // When the span has a common context, contexts may be null or stale. The
                    // common test short-circuits before it is read.
                    final boolean contextOk = !contextSensitive || common || contextAccepted(primary.pattern, contexts[i]);
                    if (!primary.ordered) {
                        if (contextOk) {
                            accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, childId, 1L);
                        }
                    } else if (pendingPresent && childId == pendingValue) {
                        if (contextOk) {
                            pendingMultiplicity = FactorizedTail.addCounts(pendingMultiplicity, 1L);
                        }
                    } else {
                        if (pendingPresent && pendingMultiplicity != 0L) {
                            accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, pendingValue,
                                    pendingMultiplicity);
                        }
                        pendingPresent = true;
                        pendingValue = childId;
                        pendingMultiplicity = contextOk ? 1L : 0L;
                    }
                }
            }
            if (pendingPresent && pendingMultiplicity != 0L) {
                accepted += appendScannedValue(chunk, node, parentLane, constraints, unary, pendingValue,
                        pendingMultiplicity);
            }
            return accepted;
        }

        /**
         * Returns 1 or 0 so callers can add it to their accepted count. A zero count from any
         * constraint or unary rejects the child at once.
         */
        private int appendScannedValue(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime[] constraints, final UnaryRuntime[] unary, final long childId,
                final long multiplicity) throws IOException {
            long weight = multiplicity;
            for (final EdgeRuntime constraint : constraints) {
                final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                final long count = constraint.count(this, key, childId);
                if (count == 0L) {
                    return 0;
                }
                weight = FactorizedTail.multiplyCounts(weight, count);
            }
            weight = applyUnary(unary, childId, weight);
            if (weight != 0L && witnessesAccept(node, childId) && filtersAccept(chunk, node, childId, parentLane)) {
                appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
                return 1;
            }
            return 0;
        }

        private boolean witnessesAccept(final NodePlan node, final long childId) {
            for (final WitnessRuntime witness : witnessRuntimes[node.ordinal]) {
                if (!witness.accept(childId)) {
                    return false;
                }
            }
            return true;
        }

        private int buildNodeFromStore(final Chunk chunk, final NodePlan node, final int parentLane,
                final EdgeRuntime primary, final EdgeRuntime[] constraints, final UnaryRuntime[] unary)
                throws IOException {
            // Store cursor rows carry no ordering guarantee here, so distinctness is dropped.
            chunk.data[node.ordinal].sliceValuesDistinct = false;
            int accepted = 0;
            final long primaryKey = ancestorValue(chunk, node.parent, parentLane, primary.plan.keySlot);
            try (PatternCursor cursor = primary.openStore(this, primaryKey, -1L, probe)) {
                long[] quad;
                while ((quad = cursor.next()) != null) {
                    // When the key is the subject, the child is the object (quad[2]). Otherwise it
                    // is the subject (quad[0]).
                    final long childId = primary.plan.keyIsSubject ? quad[2] : quad[0];
                    long weight = 1L;
                    boolean matches = true;
                    for (final EdgeRuntime constraint : constraints) {
                        final long key = ancestorValue(chunk, node.parent, parentLane, constraint.plan.keySlot);
                        final long count = constraint.count(this, key, childId);
                        if (count == 0L) {
                            matches = false;
                            break;
                        }
                        weight = FactorizedTail.multiplyCounts(weight, count);
                    }
                    if (matches) {
                        weight = applyUnary(unary, childId, weight);
                        if (weight != 0L && witnessesAccept(node, childId)
                                && filtersAccept(chunk, node, childId, parentLane)) {
                            appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
                            accepted++;
                        }
                    }
                }
            }
            return accepted;
        }

        private boolean appendCandidate(final Chunk chunk, final NodePlan node, final int parentLane,
                final long childId, final long edgeWeight, final UnaryRuntime[] unary) throws IOException {
            final long weight = applyUnary(unary, childId, edgeWeight);
            // Checks run in order: unary counts, then witnesses, then filters. The row-binding
            // filters run only for children that pass the rest.
            if (weight == 0L || !witnessesAccept(node, childId) || !filtersAccept(chunk, node, childId, parentLane)) {
                return false;
            }
            appendLane(chunk.data[node.ordinal], parentLane, childId, weight);
            return true;
        }

        private long applyUnary(final UnaryRuntime[] unary, final long childId, long weight)
                throws IOException {
            for (final UnaryRuntime constraint : unary) {
                final long count = constraint.count(this, childId);
                if (count == 0L) {
                    return 0L;
                }
                weight = FactorizedTail.multiplyCounts(weight, count);
            }
            return weight;
        }

        private static int appendLane(final NodeData out, final int parentLane, final long value, final long weight) {
            final int lane = out.size;
            final int end = checkedLaneEnd(lane, 1);
            out.ensureCapacity(end);
            out.setValue(lane, value);
            // The parent lane is recorded per lane so ancestorValue and bindPath can walk back up.
            // size is advanced only after the lane is fully written.
            out.ensureBuildParents();
            out.buildParentLane[lane] = parentLane;
            out.setWeight(lane, weight);
            out.size = end;
            return lane;
        }

        private static long ancestorValue(final Chunk chunk, final NodePlan node, int lane,
                final int targetSlot) {
            for (NodePlan current = node; current != null; current = current.parent) {
                final NodeData data = chunk.data[current.ordinal];
                if (current.slot == targetSlot) {
                    return data.value(lane);
                }
                // A node that shares lanes with its parent uses the same lane index there.
                // Otherwise the index goes through buildParentLane, and -1 ends the walk.
                lane = data.sharedWithParent ? lane : data.buildParentLane != null && lane >= 0
                        ? data.buildParentLane[lane] : -1;
                if (lane < 0) {
                    break;
                }
            }
            throw new IllegalStateException("constraint key is not on the f-tree ancestor path");
        }

        private boolean canShareState(final NodeData parent, final NodeData out) {
            // A child can share its parent's lane state only when it has exactly one lane per
            // active parent lane. A parent of size 10 with 7 active lanes needs 7 child lanes.
            final int activeParents = parent.state.cardinality(0, parent.size);
            return out.size == activeParents;
        }

        private void applyNodeRestrictions(final Chunk chunk, final NodePlan node) throws IOException {
            final NodeData data = chunk.data[node.ordinal];
            final UnaryRuntime[] unary = unaryRuntimes[node.ordinal];
            for (int lane = 0; lane < data.size; lane++) {
                long weight = data.weight(lane);
                boolean accepted = true;
                for (final UnaryRuntime constraint : unary) {
                    // Skipping the pattern the root producer already covers keeps it from being
                    // applied twice. A second count would be multiplied into a weight that already
                    // carries it.
                    if (node == plan.root && constraint.plan.pattern == roots.coveredPattern()) {
                        // The root producer already applied this pattern.
                        continue;
                    }
                    final long matches = constraint.count(this, data.value(lane));
                    if (matches == 0L) {
                        accepted = false;
                        break;
                    }
                    weight = FactorizedTail.multiplyCounts(weight, matches);
                }
                if (!accepted || !witnessesAccept(node, data.value(lane))
                        || !filtersAccept(chunk, node, data.value(lane), -1)) {
                    // A rejected lane is only cleared in the state bitmap; its value and weight
                    // stay in place.
                    data.state.clear(lane);
                } else if (weight != 1L) {
                    data.ensureWeights();
                    data.weights[lane] = weight;
                }
            }
        }

        private boolean filtersAccept(final Chunk chunk, final NodePlan node, final long value,
                final int parentLane) {
            if (node.filters.length == 0) {
                return true;
            }
            // Every binding made here is rolled back, so the shared row never keeps state between
            // candidates.
            final int mark = row.mark();
            try {
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
                }
                // bindPath binds root first, then down to the parent. A failed bind of the node's
                // own slot means it conflicts with an existing binding, and the candidate is
                // rejected.
                bindPath(chunk, node.parent, parentLane);
                if (!row.bind(node.slot, value)) {
                    return false;
                }
                for (final MaskedFilter filter : node.filters) {
                    if (!filter.filter.accept(row)) {
                        return false;
                    }
                }
                return true;
            } finally {
                row.rollback(mark);
            }
        }

        private void bindPath(final Chunk chunk, final NodePlan node, final int lane) {
            if (node == null || lane < 0) {
                return;
            }
            final NodeData data = chunk.data[node.ordinal];
            final int parentLane = data.sharedWithParent ? lane
                    : data.buildParentLane == null ? -1 : data.buildParentLane[lane];
            // Recursing before binding makes ancestors bind root-first.
            bindPath(chunk, node.parent, parentLane);
            row.bind(node.slot, data.value(lane));
        }

        @Override
        public void close() {
            // close is idempotent. The projection builder and edges are closed first, the first
            // failure is kept, and the rest are attached to it. The nested finally blocks still
            // close roots, the probe, the lookup probe and filters even after an earlier close
            // throws.
            if (closed) {
                return;
            }
            closed = true;
            try {
                Throwable failure = null;
                if (projectionBuilder != null) {
                    try {
                        projectionBuilder.close();
                    } catch (final RuntimeException | Error e) {
                        failure = e;
                    }
                }
                for (final EdgeRuntime edge : primaryEdges) {
                    failure = closeEdge(edge, failure);
                }
                for (final EdgeRuntime[] edges : constraintEdges) {
                    if (edges != null) {
                        for (final EdgeRuntime edge : edges) {
                            failure = closeEdge(edge, failure);
                        }
                    }
                }
                if (failure instanceof RuntimeException) {
                    throw (RuntimeException) failure;
                }
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
            } finally {
                try {
                    if (roots != null) {
                        roots.close();
                    }
                } finally {
                    try {
                        probe.close();
                    } finally {
                        try {
                            if (lookupProbe != null) {
                                lookupProbe.close();
                                lookupProbe = null;
                            }
                        } finally {
                            closeNodeFilters();
                        }
                    }
                }
            }
        }

        private static Throwable closeEdge(final EdgeRuntime edge, Throwable failure) {
            if (edge != null) {
                try {
                    edge.close();
                } catch (final RuntimeException | Error e) {
                    if (failure == null) {
                        failure = e;
                    } else if (failure != e) {
                        failure.addSuppressed(e);
                    }
                }
            }
            return failure;
        }

        private void closeNodeFilters() {
            Throwable failure = null;
            for (final NodePlan node : plan.nodes) {
                for (final MaskedFilter filter : node.filters) {
                    try {
                        filter.filter.close();
                    } catch (final RuntimeException | Error e) {
                        if (failure == null) {
                            failure = e;
                        } else if (failure != e) {
                            failure.addSuppressed(e);
                        }
                    }
                }
            }
            if (failure instanceof Error) {
                throw (Error) failure;
            }
            if (failure != null) {
                throw (RuntimeException) failure;
            }
        }
    }

    static final class SingletonRootProducer implements RootProducer {
        final long id;
        boolean emitted;

        SingletonRootProducer(final long id) {
            this.id = id;
        }

        @Override
        public int fill(final NodeData target, final int maximum) {
            // A zero maximum does not use up the single value.
            if (emitted || maximum == 0) {
                return 0;
            }
            emitted = true;
            target.setValue(0, id);
            return 1;
        }
    }

    enum EmptyRootProducer implements RootProducer {
        INSTANCE;

        @Override
        public int fill(final NodeData target, final int maximum) {
            return 0;
        }
    }
}
