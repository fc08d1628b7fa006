package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isFilter;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isSingleActivationNode;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.isStatelessRowNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.BindAlias;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.BindHook;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateDomain;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateEntry;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateNodeDomainIntersection;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumeratePredicates;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateTerms;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Exists;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterEntryCompatible;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.FilterResidual;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashBuild;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Intersect;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Kernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftGroup;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LeftProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.LexicalFrameLeftJoin;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.PathExpand;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.PlanRows;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeClose;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ProbeVariable;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ScanQuad;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipDomainProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipDomainWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipKeyProbe;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.SipKeyWildcard;
import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Union;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
    /**
     * A null mode selects exact restores without checks.
     */
    enum PullRestoreTestMode {
        /** Restore the complete row at every site. */
        WHOLE_ROW,
        /** Apply exact restores while structurally asserting that they equal a complete-row restore. */
        VERIFY
    }

    private final Kernel kernel;
    private int contiguousDistinctColumn = -1;
    private final PullRestoreTestMode pullRestoreTestMode;
    private KernelContext context;
    private long[] v;

    /** Observation of an installed pull-restore descriptor. */
    record PullRestoreSite(Node node, boolean scheduled, int[] restoredColumns, List<List<PullRestoreSite>> children,
            boolean restoresAfterOpen, long restoreApplications) {
    }

    /**
     * Executes an exact descriptor while comparing it with the complete row after every restore application.
     */
    private static final class VerifiedPullRestore extends PullRestore {
        private final PullRestore delegate;
        private final Node node;
        private long applications;

        private VerifiedPullRestore(PullRestore restore, Node node) {
            super(restore.count);
            this.delegate = restore;
            this.node = node;
        }

        @Override
        void restore(long[] saved, long[] row) {
            // The count is reported through restoreSites, so tests can see whether this site was
            // ever exercised.
            ++applications;
            delegate.restore(saved, row);
            verify(node, saved, row);
        }

        @Override
        int[] columns() {
            return delegate.columns();
        }

        /** Asserts that the live row equals the saved snapshot. */
        static void verify(Node node, long[] saved, long[] row) {
            // After an exact restore, the whole live row must equal the snapshot. Any difference
            // is a column that the descriptor should have covered.
            int mismatch = Arrays.mismatch(saved, row);
            if (mismatch >= 0) {
                throw new AssertionError(
                        "Pull restore for " + node.getClass().getSimpleName()
                                + " missed column " + mismatch + " (expected " + saved[mismatch]
                                + ", got " + row[mismatch] + ")");
            }
        }
    }

    /** Adds all slots that a node can write, recursively descending into nested child plans. */
    private void addNodeWrites(Node root, BitSet writes) {
        Node node = Objects.requireNonNull(root);
        int stage = 0;
        while (true) {
            switch (site$0(node, stage)) {
            case 0: {
                var planRows = (PlanRows) node;
                addColumns(writes, planRows.outCols);
                return;
            } case 1: {
                var exists = (Exists) node;
                addFusedWrites(exists.pipeline, writes);
                return;
            } case 2: {
                var hash = (HashBuild) node;
                addFusedWrites(hash.pipeline, writes);
                return;
            } case 3: {
                var union = (Union) node;
                addColumns(writes, union.resetColumns());
                for (var branch : union.branches) {
                    addFusedWrites(branch, writes);
                }
                return;
            } case 4: {
                var group = (LeftGroup) node;
                addColumns(writes, group.resetColumns());
                addColumns(writes, group.restoreColumns());
                addFusedWrites(group.arm, writes);
                return;
            } case 5: {
                var lexical = (LexicalFrameLeftJoin) node;
                addColumns(writes, lexical.problemCols);
                addColumns(writes, lexical.resetColumns());
                addFusedWrites(lexical.left, writes);
                addFusedWrites(lexical.right, writes);
                return;
            } case 6: {
                var enumerate = (EnumeratePredicates) node;
                addWildcardWrites(enumerate, enumerate.ctxCol, writes);
                return;
            } case 7: {
                var wildcard = (EnumerateWildcard) node;
                addWildcardWrites(wildcard, wildcard.ctxCol, writes);
                return;
            } case 8: {
                var probe = (SipDomainWildcard) node;
                addWildcardWrites(probe, probe.ctxCol, writes);
                return;
            } case 9: {
                var probe = (SipKeyWildcard) node;
                addWildcardWrites(probe, probe.ctxCol, writes);
                return;
            } case 10: case 11: case 12: case 13: case 14: case 15: case 16: case 17:
            case 18: case 19: case 20: case 21: case 22: case 23: case 24: // Row nodes whose sealed writes are known
                // statically.
                if (node instanceof EnumerateAdjKeys || node instanceof EnumerateDomain
                        || node instanceof EnumerateNodeDomainIntersection || node instanceof EnumerateTerms
                        || node instanceof SipDomainProbe || node instanceof SipKeyProbe || node instanceof Probe
                        || node instanceof ProbeVariable || node instanceof ScanQuad || node instanceof Intersect
                        || node instanceof LeftProbe || node instanceof PathExpand || node instanceof HashProbe
                        || node instanceof BindAlias || node instanceof BindHook) {
                    node.produced(writes);
                    return;
                }
                // A node that is none of these kinds moves on to the next group of checks instead
                // of being treated as writing nothing.
                stage = 25;
                continue;
            case 25:
            case 26:
            case 27:
                // These nodes write no column.
                if (node instanceof EnumerateEntry || node instanceof ProbeClose
                        || node instanceof FilterEntryCompatible) {
                    return;
                }
                stage = 28;
                continue;
            // Filters add no column. Any node kind not matched above is treated as writing every
            // column, so restores for it are always complete.
            default: // A filter observes state without changing it; other nodes have no known write set.
                if (!isFilter(node)) {
                    writes.set(0, kernel.columnCount);
                }
                return;
            }
        }
    }

    /** Adds a wildcard enumerator's selected slots plus an optional context transfer column. */
    private static void addWildcardWrites(Node node, int contextColumn, BitSet writes) {
        node.produced(writes);
        addColumns(writes, contextColumn);
    }

    /**
     * PRESERVES_ROW promises that reset() leaves the row untouched. This lets the first advance
     * after open skip its restore.
     */
    private enum PullReset {
        PRESERVES_ROW, MAY_WRITE_ROW
    }

    /** A traditional open/advance/close stage implemented by one node or by a scheduled projection program. */
    private abstract class PullStage {
        /**
         * open() copies v.length slots into this array, so the live row must not be longer than
         * kernel.columnCount.
         */
        final long[] saved = new long[kernel.columnCount];
        final Node node;
        final boolean scheduled;
        final List<PullPipeline> nested;
        final boolean restoresAfterOpen;
        BitSet writes;
        PullRestore restore;
        boolean active, exhausted;

        PullStage(Node node, PullReset reset) {
            this(node, false, List.of(), reset);
            // The write set can only be filled in after the delegated constructor has created it.
            addNodeWrites(node, writes);
        }

        /** A stage whose node may write any column. */
        PullStage(Node node) {
            this(node, false, List.of(), PullReset.MAY_WRITE_ROW);
            writes.set(0, kernel.columnCount);
        }

        PullStage(Node node, List<PullPipeline> nested, PullReset reset, int[]... frameWrites) {
            this(node, false, nested, reset);
            for (var columns : frameWrites) {
                addColumns(writes, columns);
            }
        }

        PullStage(LmdbNativeProducerSchedule schedule, PullPipeline fallback) {
            this(schedule.producer, true, List.of(fallback), PullReset.MAY_WRITE_ROW);
            addProjectionWrites(schedule, writes);
        }

        private PullStage(Node node, boolean scheduled, List<PullPipeline> nested, PullReset reset) {
            this.node = node;
            this.scheduled = scheduled;
            this.nested = nested;
            this.writes = new BitSet(kernel.columnCount);
            // WHOLE_ROW mode forces a restore after every open, even when reset preserves the row.
            this.restoresAfterOpen = reset == PullReset.MAY_WRITE_ROW
                    || pullRestoreTestMode == PullRestoreTestMode.WHOLE_ROW;
            for (var child : nested) {
                writes.or(child.writes);
            }
        }

        final void installRestore(PullRestore descriptor) {
            restore = switch (pullRestoreTestMode) {
            // With no test mode, a descriptor that covers every column is turned into null, so
            // next() takes the single whole-row arraycopy instead of a per-column restore.
            case null -> descriptor.count == kernel.columnCount ? null : descriptor;
            case WHOLE_ROW -> null;
            case VERIFY -> new VerifiedPullRestore(descriptor, node);
            };
            // Write sets are dropped once a descriptor is installed, so contiguousDistinctColumn,
            // which reads stage and pipeline write sets, must run before installRestores or
            // installEnclosingRestore.
            writes = null;
            for (var child : nested) {
                // Nested pipelines adopt the enclosing descriptor rather than their own suffixes.
                // The enclosing write set already includes every child's writes, so this
                // descriptor covers whatever a nested stage can change.
                child.installEnclosingRestore(descriptor);
            }
        }

        final void open() {
            // The whole row is snapshotted before reset so that both next() and close() return to
            // the bindings that were present when the stage opened.
            System.arraycopy(v, 0, saved, 0, v.length);
            active = true;
            exhausted = false;
            reset();
        }

        /** Restores one row image before discovering a replacement. */
        final boolean next() {
            var descriptor = restore;
            if (descriptor == null) {
                System.arraycopy(saved, 0, v, 0, v.length);
            } else {
                descriptor.restore(saved, v);
            }
            return advancePolled();
        }

        /** Polls, then advances without restoring the row. */
        final boolean advancePolled() {
            // Polls before every advance, including the first advance after an elided restore.
            LmdbNativeKernelInterpreter.this.poll();
            return advance();
        }

        final void close() {
            // Closing an inactive stage does nothing, so repeated or early closes neither release
            // twice nor overwrite the row with a stale snapshot.
            if (!active) {
                return;
            }
            active = false;
            try {
                release();
            } finally {
                // The row is put back to its image from open() even when release throws, so the
                // enclosing stage resumes from its own bindings.
                System.arraycopy(saved, 0, v, 0, v.length);
            }
        }

        void reset() {
        }

        abstract boolean advance();

        void release() {
        }
    }

    /**
     * Creates a pipeline that also verifies elided restores when the test mode is VERIFY.
     */
    private PullPipeline pullPipeline(List<Node> nodes) {
        return pullRestoreTestMode == PullRestoreTestMode.VERIFY
                ? new VerifiedPullPipeline(nodes) : new PullPipeline(nodes);
    }

    /** An iterative nested-loop join over open/next/close stages. */
    private class PullPipeline implements AutoCloseable {
        final PullStage[] stages;
        BitSet writes = new BitSet(kernel.columnCount);
        int depth;
        boolean output;
        boolean done;

        PullPipeline(List<Node> nodes) {
            // Nodes covered by a producer schedule become one projection stage; all others become ordinary stages.
            var pull = new ArrayList<PullStage>();
            for (int index = 0; index < nodes.size();) {
                // A schedule covers nodes from index up to, but not including, nextIndex. Those
                // nodes become one projection stage, and the same nodes also form its fallback
                // pipeline.
                var schedule = kernel.producerSchedules.get(nodes, nodes.get(index));
                if (schedule == null) {
                    pull.add(pullStage(nodes.get(index++)));
                    continue;
                }
                // subList returns a view, so it is copied before being kept by the fallback
                // pipeline.
                pull.add(pullProjection(schedule, List.copyOf(nodes.subList(index, schedule.nextIndex))));
                index = schedule.nextIndex;
            }
            stages = pull.toArray(PullStage[]::new);
            for (var stage : stages) {
                writes.or(stage.writes);
            }
        }

        /** Returns a column whose values are distinct in this one-binding pipeline, or -1. */
        int contiguousDistinctColumn() {
            // Stateless and single-activation stages are skipped; the first other stage must be a distinct root
            // whose column no later stage writes.
            for (int stage = 0; stage < stages.length; ++stage) {
                var source = stages[stage];
                var node = source.node;
                if (!isStatelessRowNode(node) && !isSingleActivationNode(node)
                        && (!(node instanceof ProbeClose close) || close.multiplicity)) {
                    int column = distinctRootColumn(source);
                    if (column < 0) {
                        return -1;
                    }
                    // A later stage that writes the root column could repeat or change its value
                    // within one binding, so the column is rejected.
                    for (int suffix = stage + 1; suffix < stages.length; ++suffix) {
                        if (stages[suffix].writes.get(column)) {
                            return -1;
                        }
                    }
                    return column;
                }
            }
            return -1;
        }

        /**
         * Returns a root enumerator's stable, separate key column, or -1. Scheduled producers are excluded.
         */
        private int distinctRootColumn(PullStage stage) {
            if (stage.scheduled) {
                return -1;
            }
            if (stage.node instanceof EnumerateAdjKeys keys && !keys.wildcard
                    && separateRootColumn(keys.keyCol, keys.valueCol, keys.ctxCol)
                    && enumeratesDistinctKeys(keys.adjacency)) {
                return keys.keyCol;
            }
            if (stage.node instanceof SipKeyProbe probe
                    && separateRootColumn(probe.keyCol, probe.valueCol, probe.ctxCol)
                    && enumeratesDistinctKeys(probe.domainAdjacency)) {
                return probe.keyCol;
            }
            if (stage.node instanceof LexicalFrameLeftJoin lexical) {
                var left = stage.nested.get(0);
                var right = stage.nested.get(1);
                int column = left.contiguousDistinctColumn();
                // The left side's column qualifies only if the right side never writes it and it
                // is not one of the problem columns.
                if (column >= 0 && !right.writes.get(column)
                        && Arrays.stream(lexical.problemCols).noneMatch(problem -> problem == column)) {
                    return column;
                }
            }
            return -1;
        }

        private static boolean separateRootColumn(int key, int value, int context) {
            // The key must be distinct from the value and from the context, and a negative context
            // means no context column. For example, key 2, value 3, context -1 passes, while key
            // 2, value 3, context 2 fails.
            return key != value && (context < 0 || context != key && context != value);
        }

        private boolean enumeratesDistinctKeys(int adjacency) {
            var view = context.adjacencies[adjacency];
            // A missing adjacency view counts as not enumerating distinct keys.
            return view != null && view.supportsKeyEnumeration();
        }

        /**
         * Installs, for every stage, a descriptor of the columns written by that stage and the stages after it. A new
         * descriptor is only built when the suffix grew.
         */
        void installRestores() {
            var suffix = new BitSet(kernel.columnCount);
            int restoredCount = 0;
            // Trailing stages that write nothing share EMPTY, so their next() restores no column.
            var restoredDescriptor = PullRestore.EMPTY;
            // Walks from the last stage backwards, so each stage restores the columns written by
            // itself and every later stage. The suffix only grows, so an unchanged cardinality
            // means an unchanged set and the previous descriptor is reused. For example, stage
            // writes {1}, {}, {3,4} give suffixes {3,4}, {3,4} and {1,3,4}, and only two
            // descriptors are built.
            for (int stage = stages.length - 1; stage >= 0; --stage) {
                var current = stages[stage];
                suffix.or(current.writes);
                int cardinality = suffix.cardinality();
                if (cardinality != restoredCount) {
                    restoredDescriptor = PullRestore.of(suffix, kernel.columnCount);
                    restoredCount = cardinality;
                }
                current.installRestore(restoredDescriptor);
            }
            writes = null;
        }

        /** Adopts an enclosing stage's descriptor for every stage of this pipeline. */
        void installEnclosingRestore(PullRestore descriptor) {
            for (var stage : stages) {
                stage.installRestore(descriptor);
            }
            writes = null;
        }

        /** Captures the installed restore descriptor of every reachable stage. */
        List<PullRestoreSite> restoreSites() {
            var sites = new ArrayList<PullRestoreSite>(stages.length);
            for (var stage : stages) {
                var children = stage.nested.stream().map(PullPipeline::restoreSites).toList();
                // A null restore means a whole-row copy, so it is reported as a whole-row
                // descriptor. The application count is -1 unless the site is verified.
                var descriptor = stage.restore == null
                        ? PullRestore.wholeRow(kernel.columnCount) : stage.restore;
                sites.add(new PullRestoreSite(stage.node, stage.scheduled,
                        descriptor.columns(), children, stage.restoresAfterOpen,
                        descriptor instanceof VerifiedPullRestore verified ? verified.applications : -1L));
            }
            return List.copyOf(sites);
        }

        void reset() {
            depth = 0;
            output = false;
            done = false;
        }

        /**
         * Advances the rightmost stage that still has rows; stages that run out are closed and the previous stage is
         * advanced, then later stages are reopened under the new prefix.
         */
        boolean next() {
            if (done) {
                return false;
            }
            // After a row is yielded, depth equals stages.length, so stepping back resumes the
            // last stage.
            if (output) {
                output = false;
                --depth;
            }
            // Iterates the nested loops without recursion.
            while (depth >= 0) {
                if (depth == stages.length) {
                    output = true;
                    return true;
                }
                var stage = stages[depth];
                boolean found;
                if (stage.active) {
                    // A stage flagged exhausted is not advanced again. It reports no row and is
                    // closed.
                    found = !stage.exhausted && stage.next();
                } else {
                    stage.open();
                    // When reset may write the row, the row is restored before the first advance.
                    // Otherwise the row still equals the snapshot just taken in open(), so the
                    // restore is skipped, and VERIFY checks that the row really is unchanged.
                    if (stage.restoresAfterOpen) {
                        found = stage.next();
                    } else {
                        checkElidedRestore(stage);
                        found = stage.advancePolled();
                    }
                }
                if (found) {
                    ++depth;
                } else {
                    stage.close();
                    --depth;
                }
            }
            // At this point every stage is closed, so a later close() has nothing to release and
            // returns at once. Only reset() makes the pipeline runnable again.
            done = true;
            return false;
        }

        /** Whether every stage is unscheduled and of a kind whose exhaustion can be proven. */
        boolean canProveExhaustion() {
            for (var stage : stages) {
                var node = stage.node;
                if (!stage.scheduled && (
                        node instanceof ProbeVariable || node instanceof LeftProbe
                                || node instanceof EnumerateDomain || node instanceof Probe
                                || node instanceof LeftGroup || node instanceof ProbeClose
                                || node instanceof EnumerateEntry || node instanceof BindAlias || node instanceof BindHook
                                || node instanceof FilterResidual || isFilter(node)
                                || node instanceof FilterEntryCompatible || node instanceof Exists
                                || node instanceof HashBuild)) {
                    continue;
                }
                return false;
            }
            return true;
        }

        /**
         * This returns true only when every stage is flagged exhausted. A pipeline with no stages
         * also returns true.
         */
        boolean exhaustedAfterOutput() {
            for (var stage : stages) {
                if (!stage.exhausted) {
                    return false;
                }
            }
            return true;
        }

        void checkElidedRestore(PullStage stage) {
        }

        @Override
        public void close() {
            if (done) {
                return;
            }
            done = true;
            Throwable failure = null;
            // Stages are closed from last to first. The first failure is rethrown and later ones
            // are attached to it. The identity check is needed because Throwable.addSuppressed
            // rejects the throwable itself.
            for (int index = stages.length - 1; index >= 0; --index) {
                try {
                    stages[index].close();
                } catch (RuntimeException | Error closeFailure) {
                    if (failure == null) {
                        failure = closeFailure;
                    } else if (closeFailure != failure) {
                        failure.addSuppressed(closeFailure);
                    }
                }
            }
            KernelRuntime.rethrowCloseFailure(failure);
        }
    }

    /** A pipeline that checks the row against the saved snapshot wherever a restore after open is elided. */
    private final class VerifiedPullPipeline extends PullPipeline {
        VerifiedPullPipeline(List<Node> nodes) {
            super(nodes);
        }

        @Override
        void checkElidedRestore(PullStage stage) {
            // Where the restore after open is skipped, the row must already equal the snapshot
            // taken by open().
            VerifiedPullRestore.verify(stage.node, stage.saved, v);
        }
    }

    /**
     * Adapts a scheduled projection program into one stage, using the ordinary pipeline when the program opens no
     * cursor.
     */
    private PullStage pullProjection(LmdbNativeProducerSchedule schedule, List<Node> ordinary) {
        var program = new ProjectionProgram(schedule);
        var fallback = pullPipeline(ordinary);
        return new PullStage(schedule, fallback) {
            boolean ordinaryActive;

            @Override
            void reset() {
                // Each open decides separately whether the program produced a cursor. When it did
                // not, the ordinary pipeline serves this activation only.
                ordinaryActive = program.open() == null;
                if (ordinaryActive) {
                    fallback.reset();
                }
            }

            @Override
            boolean advance() {
                return ordinaryActive ? fallback.next() : program.cursor.advance();
            }

            @Override
            void release() {
                // Only the source chosen by the last reset is released.
                if (ordinaryActive) {
                    fallback.close();
                } else if (program.cursor != null) {
                    program.closeCursor();
                }
            }
        };
    }

}
