package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.factor.BorrowedFactorBatch;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

@Experimental
final class LmdbNativePackedFtree {

    /** Maps one graph variable occurrence to a packed runtime lane. */
    static final class NodePlan {
        /**
         * Index into lanes and chunk data, and into plan.nodes.
         */
        final int ordinal;
        /**
         * Row slot. It is also used as a bit position in long masks.
         */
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

    static final class GroupedRowCursor implements LmdbNativeFactorCursor {
        final Plan plan;
        final RowState row;
        final Runtime runtime;
        final boolean ownsRuntime;
        final FactorEnvironment factors;
        /**
         * Row state at construction. Every row and close() roll back to it.
         */
        final int mark;
        Chunk chunk;
        PackedProjectionCursor prefix;
        boolean closed;
        int tick;

        GroupedRowCursor(Plan plan, RowState row, Runtime runtime) {
            this(plan, row, runtime, true);
        }

        GroupedRowCursor(Plan plan, RowState row, Runtime runtime, boolean ownsRuntime) {
            this.ownsRuntime = ownsRuntime;
            this.plan = plan;
            this.row = row;
            this.runtime = runtime;
            factors = new FactorEnvironment(row.slots.length);
            mark = row.mark();
        }

        @Override
        public boolean next() throws IOException {
            if (closed) {
                return false;
            }
            try {
                while (true) {
                    if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
                        close();
                        return false;
                    }
                    // Clears the factors and the row before each attempt so that bindings from the
                    // previous row never leak into the next one.
                    factors.clear();
                    row.rollback(mark);
                    if (chunk == null) {
                        chunk = runtime.nextChunk();
                        if (chunk == null) {
                            close();
                            return false;
                        }
                        // Bit set for each node bound directly in the row rather than through a
                        // borrowed batch. Slots must be below 64, because Java uses only the low
                        // six bits of a long shift count.
                        long scalarMask = 0L;
                        for (NodeData node : chunk.data) {
                            if (node.borrowed == null) {
                                scalarMask |= 1L << node.plan.slot;
                            }
                        }
                        prefix = new PackedProjectionCursor(chunk, scalarMask, false);
                    }
                    if (prefix.next()) {
                        break;
                    }
                    chunk = null;
                }
                for (int i = 0; i < plan.fixedSlots.length; i++) {
                    row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
                }
                for (NodeData node : chunk.data) {
                    if (node.borrowed == null) {
                        row.bind(node.plan.slot, node.value(prefix.lanes[node.plan.ordinal]));
                    } else {
                        // Borrowed nodes become factors tied to the parent's lane, and the
                        // parent's slot bit marks the dependency.
                        factors.bind(node.plan.slot, node.borrowed, prefix.lanes[node.plan.parent.ordinal],
                                1L << node.plan.parent.slot);
                    }
                }
                return true;
            } catch (PackedDecline lostCoverage) {
                close();
                throw new QueryEvaluationException("factor transport lost adjacency coverage", lostCoverage);
            } catch (IOException | RuntimeException | Error failure) {
                try {
                    close();
                } catch (Throwable closeFailure) {
                    failure.addSuppressed(closeFailure);
                }
                throw failure;
            }
        }

        @Override
        public long multiplicity() {
            return prefix.weight();
        }

        @Override
        public FactorEnvironment factors() {
            return factors;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            factors.clear();
            try {
                if (ownsRuntime) {
                    runtime.close();
                }
            } finally {
                // Runs in finally so the row is restored even if closing the runtime throws.
                row.rollback(mark);
            }
        }
    }

    static final class ProjectedRowCursor implements FactorizedRowCursor {
        final RowState row;
        final int[] outputSlots;
        final int baseMark;
        final NativeFactorProjections input;
        long repeatRemaining;
        boolean batch;
        boolean closed;
        int ticks;

        ProjectedRowCursor(Plan plan, RowState row, Runtime runtime, int[] outputSlots) {
            this.row = row;
            // Copied so the caller cannot later change which slots get bound.
            this.outputSlots = outputSlots.clone();
            baseMark = row.mark();
            input = new ChunkProjectionCursor(plan, row, runtime, new int[][] { outputSlots }, new boolean[] { true });
        }

        /**
         * Hands over all pending repeats at once. An input weight of 5 gives 5 here right after
         * next(), and the row is not replayed. If this is never called, next() returns the same
         * row five times.
         */
        @Override
        public long multiplicity() {
            long weight = repeatRemaining + 1;
            repeatRemaining = 0;
            return weight;
        }

        @Override
        public boolean next() throws IOException {
            if (closed) {
                return false;
            }
            try {
                if (repeatRemaining > 0) {
                    LmdbNativeProbeDeadline.poll(++ticks);
                    // While rows are being replayed, cancellation is checked only once every 256
                    // ticks.
                    if ((ticks & 0xff) == 0 && row.cancellation.isCancellationRequested()) {
                        close();
                        return false;
                    }
                    repeatRemaining--;
                    install();
                    return true;
                }
                while (true) {
                    if (!batch) {
                        batch = input.nextBatch();
                        if (!batch) {
                            close();
                            return false;
                        }
                    }
                    if (input.next(0)) {
                        repeatRemaining = input.multiplicity() - 1;
                        install();
                        return true;
                    }
                    batch = false;
                }
            } catch (IOException | RuntimeException | Error failure) {
                try {
                    close();
                } catch (Throwable closing) {
                    // addSuppressed rejects the throwable itself, so the same instance is not
                    // added.
                    if (closing != failure) {
                        failure.addSuppressed(closing);
                    }
                }
                throw failure;
            }
        }

        private void install() {
            // Rolls back first so that slots without a value in this row drop the previous row's
            // binding.
            row.rollback(baseMark);
            for (int slot : outputSlots) {
                long id = input.value(slot);
                // -1 marks an unbound output. The slot stays unbound because the row was just
                // rolled back.
                if (id != -1L) {
                    row.bind(slot, id);
                }
            }
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            try {
                input.close();
            } finally {
                row.rollback(baseMark);
            }
        }
    }

    static final class PackedRowCursor implements FactorizedRowCursor {
        final Plan plan;
        final RowState row;
        final Runtime runtime;
        final int baseMark;
        final boolean ownsRuntime;
        final boolean orderedOccurrences;
        final long[] nodeRepeats;
        final LmdbQueryMemoryManager.Reservation replayMemory;
        Chunk chunk;
        int[] lanes;
        long repeatRemaining;
        final BorrowedFactorBatch.Cursor[] borrowedReaders;
        int cancellationTick;
        boolean initialized;
        boolean closed;

        /**
         * Same transfer rule as the projected cursor: the remaining repeats plus one are reported,
         * and nothing is left to replay.
         */
        @Override
        public long multiplicity() {
            long transferred = repeatRemaining + 1;
            repeatRemaining = 0;
            return transferred;
        }

        PackedRowCursor(Plan plan, RowState row, Runtime runtime) {
            this(plan, row, runtime, true, false);
        }

        PackedRowCursor(Plan plan, RowState row, Runtime runtime, boolean ownsRuntime,
                boolean orderedOccurrences) {
            this.plan = plan;
            this.row = row;
            this.runtime = runtime;
            baseMark = row.mark();
            this.ownsRuntime = ownsRuntime;
            this.orderedOccurrences = orderedOccurrences;
            // Ordered mode reserves 128 bytes plus 24 per node, so 4 nodes reserve 224. A null
            // reservation means the memory limit was reached.
            replayMemory = orderedOccurrences ? row.memoryScope
                    .ledger(LmdbNativeHashJoin.queryMemory())
                    .reserve(128L + 24L * plan.nodes.length, null) : null;
            if (orderedOccurrences && replayMemory == null)
                throw new QueryEvaluationException(
                        "Query memory limit cannot retain ordered packed cursor state");
            try {
                nodeRepeats = orderedOccurrences ? new long[plan.nodes.length] : null;
                lanes = new int[plan.nodes.length];
                borrowedReaders = new BorrowedFactorBatch.Cursor[plan.nodes.length];
                Arrays.fill(lanes, -1);
            } catch (RuntimeException | Error failure) {
                if (replayMemory != null)
                    replayMemory.close();
                throw failure;
            }
        }

        /**
         * Returns null when no runtime opens or the plan is declined.
         */
        static PackedRowCursor open(Plan plan, RowState row) throws IOException {
            try {
                Runtime runtime = Runtime.open(plan, row);
                return runtime == null ? null : new PackedRowCursor(plan, row, runtime);
            } catch (PackedDecline decline) {
                return null;
            }
        }

        @Override
        public boolean next() throws IOException {
            // The deadline and cancellation are polled on every call, including calls on a closed
            // cursor.
            LmdbNativeProbeDeadline.poll(++cancellationTick);
            row.cancellation.poll(cancellationTick);
            if (closed) {
                return false;
            }
            if (repeatRemaining > 0) {
                repeatRemaining--;
                installCurrentRow();
                return true;
            }
            while (true) {
                if (chunk == null) {
                    try {
                        chunk = runtime.nextChunk();
                    } catch (PackedDecline decline) {
                        throw new QueryEvaluationException(
                                "packed f-tree lost complete adjacency coverage during execution",
                                decline);
                    }
                    if (chunk == null) {
                        close();
                        return false;
                    }
                    initialized = false;
                }
                boolean has = !initialized ? initializeTuple() : advanceTuple();
                initialized = true;
                if (!has) {
                    chunk = null;
                    // Clears lanes so the next chunk starts from no lanes.
                    Arrays.fill(lanes, -1);
                    continue;
                }
                // Ordered mode yields every occurrence as its own row through nodeRepeats.
                // Otherwise one row carries the product of node weights. A zero product is
                // skipped.
                long multiplicity = orderedOccurrences ? 1 : tupleMultiplicity();
                if (multiplicity != 0) {
                    repeatRemaining = multiplicity - 1;
                    installCurrentRow();
                    return true;
                }
            }
        }

        /**
         * Nodes are visited in array order and a child reads its parent's lane, so each parent
         * must come before its children, and nodes[i].ordinal must equal i. Any node without a
         * lane means the chunk yields no tuple.
         */
        private boolean initializeTuple() {
            Arrays.fill(lanes, -1);
            for (NodePlan node : plan.nodes) {
                int lane = firstLane(node);
                if (lane < 0)
                    return false;
                lanes[node.ordinal] = lane;
                if (orderedOccurrences)
                    nodeRepeats[node.ordinal] = nodeWeight(node) - 1;
            }
            return true;
        }

        /**
         * Odometer step: the last node advances first, and when it runs out an earlier node
         * advances and every later node restarts at its first lane. In ordered mode a node with
         * repeats left stays on its lane, so a lane of weight 3 is produced three times before the
         * cursor moves on.
         */
        private boolean advanceTuple() {
            for (int ordinal = plan.nodes.length - 1; ordinal >= 0; ordinal--) {
                NodePlan node = plan.nodes[ordinal];
                boolean repeat = orderedOccurrences && nodeRepeats[ordinal] > 0;
                int next = repeat ? lanes[ordinal] : nextLane(node, lanes[ordinal] + 1);
                if (next >= 0) {
                    lanes[ordinal] = next;
                    if (orderedOccurrences)
                        nodeRepeats[ordinal] = repeat ? nodeRepeats[ordinal] - 1
                                : nodeWeight(node) - 1;
                    boolean resetOk = true;
                    for (int later = ordinal + 1; later < plan.nodes.length; later++) {
                        NodePlan laterNode = plan.nodes[later];
                        int first = firstLane(laterNode);
                        if (first < 0) {
                            resetOk = false;
                            break;
                        }
                        lanes[later] = first;
                        if (orderedOccurrences)
                            nodeRepeats[later] = nodeWeight(laterNode) - 1;
                    }
                    if (resetOk) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Root lanes start at startLane. A plain child searches its parent's slice offsets[p] to
         * offsets[p+1]. A shared child has at most the parent's own lane. A borrowed child returns
         * 0 as a placeholder because its values come from the reader.
         */
        private int firstLane(NodePlan node) {
            NodeData d = chunk.data[node.ordinal];
            if (node.parent == null) {
                return d.state.nextSetBit(d.startLane());
            }
            int parentLane = lanes[node.parent.ordinal];
            if (parentLane < 0) {
                return -1;
            }
            if (d.borrowed != null) {
                BorrowedFactorBatch.Cursor reader = borrowedReaders[node.ordinal];
                if (reader == null) {
                    // Each node gets one reader, created lazily and rebound to each new parent
                    // lane.
                    reader = d.borrowed.cursor(256);
                    borrowedReaders[node.ordinal] = reader;
                }
                reader.bind(parentLane);
                return reader.next() ? 0 : -1;
            }
            if (d.sharedWithParent) {
                return d.state.isSet(parentLane) ? parentLane : -1;
            }
            int from = d.offsets[parentLane];
            int to = d.offsets[parentLane + 1];
            int lane = d.state.nextSetBit(from);
            return lane >= 0 && lane < to ? lane : -1;
        }

        private int nextLane(NodePlan node, int from) {
            NodeData d = chunk.data[node.ordinal];
            if (node.parent == null) {
                int lane = d.state.nextSetBit(from);
                return lane >= 0 && lane < d.endLane() ? lane : -1;
            }
            if (d.borrowed != null)
                return borrowedReaders[node.ordinal].next() ? 0 : -1;
            // A shared child has at most one lane per parent, so there is never a next one.
            if (d.sharedWithParent)
                return -1;
            int parentLane = lanes[node.parent.ordinal];
            int to = d.offsets[parentLane + 1];
            // Taking the max with the slice start keeps the search inside the current parent's
            // range even when from lies below it.
            int lane = d.state.nextSetBit(Math.max(from, d.offsets[parentLane]));
            return lane >= 0 && lane < to ? lane : -1;
        }

        private long tupleMultiplicity() {
            long weight = 1;
            for (NodePlan node : plan.nodes) {
                NodeData d = chunk.data[node.ordinal];
                weight = FactorizedTail.multiplyCounts(weight,
                        d.borrowed == null ? d.weight(lanes[node.ordinal])
                                : borrowedReaders[node.ordinal].weight());
            }
            return weight;
        }

        private long nodeWeight(NodePlan node) {
            NodeData data = chunk.data[node.ordinal];
            return data.borrowed == null ? data.weight(lanes[node.ordinal])
                    : borrowedReaders[node.ordinal].weight();
        }

        private void installCurrentRow() {
            row.rollback(baseMark);
            for (int i = 0; i < plan.fixedSlots.length; i++)
                row.bind(plan.fixedSlots[i], plan.fixedValues[i]);
            for (NodePlan node : plan.nodes) {
                NodeData d = chunk.data[node.ordinal];
                row.bind(node.slot, d.borrowed == null ? d.value(lanes[node.ordinal])
                        : borrowedReaders[node.ordinal].value());
            }
        }

        /**
         * Rolls back the row, then closes readers, then the runtime if owned, then releases
         * memory. The nested finally blocks make each step run even if an earlier one throws.
         */
        @Override
        public void close() {
            if (closed)
                return;
            closed = true;
            row.rollback(baseMark);
            try {
                for (BorrowedFactorBatch.Cursor reader : borrowedReaders) {
                    if (reader != null)
                        reader.close();
                }
            } finally {
                try {
                    if (ownsRuntime)
                        runtime.close();
                } finally {
                    if (replayMemory != null)
                        replayMemory.close();
                }
            }
        }
    }

    static final class PackedParallelDecline extends RuntimeException {
        private static final long serialVersionUID = 1;

        PackedParallelDecline(String message) {
            super(message);
        }
    }

    /**
     * Built without a stack trace and without suppression, which keeps throwing it cheap.
     */
    static final class PackedDecline extends RuntimeException {
        private static final long serialVersionUID = 1;

        PackedDecline(String message) {
            super(message, null, false, false);
        }
    }
}
