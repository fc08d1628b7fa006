package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelExpansionCursors;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelWorkCounters;

/**
 * Interpreter that runs compiled kernel pipelines as a chain of bound operators over the column bank {@code v}.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

    private final LmdbNativeKernelIr.Kernel kernel;
    private final LmdbNativeKernelIr.Aggregate aggregate;
    private final boolean telemetry;
    private KernelContext context;
    private KernelHooks hooks;
    private KernelCancellation cancel;
    private long[] v;
    private final List<KernelExpansionCursors.Intersection> intersectionCursors = new ArrayList<>();
    private final KernelWorkCounters workCounters = new KernelWorkCounters();
    private ProjectionProgram activeProjection;
    private KernelPlan.Cursor[] planCursors;
    private long[][] planBuffers;
    private KernelRuntime.LongRowMap[] hashTables;
    private long[][] hashKeyScratch;
    private long[][] hashPayloadScratch;
    /**
     * Indexed by the slot each left group takes from nextLeftGroupId; it is true once the arm has
     * produced a row in the current run.
     */
    private boolean[] leftGroupFlags;
    private KernelOptionalReplay.Budget optionalReplayBudget;
    private long[] rfTest;
    private long[] rfAccept;
    private long factorCandidates;
    private long factorRejected;
    private long[] sipTest;
    private long[] sipReject;
    private int nextLeftGroupId;

    /** Compiled operator for one pipeline node, bound wholly before the scan runs. */
    private interface Op {
        /**
         * Returning true means the whole pipeline stops early; every operator passes a true from
         * its continuation straight up and ends its own loop at once. A false means "carry on".
         */
        boolean run();
    }

    /**
     * Opens the bound plan and continues the pipeline once per returned row. In weighted mode each row's multiplicity
     * goes straight to the terminal count. Afterwards the output columns are reset to the plan's inputs, or to
     * {@code -1} where a column has no input.
     */
    private Op buildPlanRows(LmdbNativeKernelIr.PlanRows pr, Op next) {
        final int n = pr.outCols.length;
        final boolean weighted = LmdbNativeKernelIr.weightedPlanCount(kernel);
        final long[] bagWeights = weighted ? new long[256] : null;
        return () -> {
            KernelPlan plan = context.plans[pr.plan];
            for (int i = 0; i < pr.inputs.length; i++) {
                plan.setInput(i, read(pr.inputs[i]));
            }
            KernelPlan.Cursor cursor = plan.open();
            planCursors[pr.plan] = cursor;
            long[] buffer = planBuffers[pr.plan];
            if (buffer == null) {
                // The buffer is row-major with n longs per row, for up to 256 rows per fill. For n
                // = 3 it holds 768 longs, and row i starts at i * 3. Math.max keeps the buffer
                // non-empty when the plan has no output columns.
                buffer = new long[256 * Math.max(n, 1)];
                planBuffers[pr.plan] = buffer;
            }
            Throwable thrown = null;
            try {
                int got;
                while (true) {
                    got = weighted
                            ? cursor.fillWeighted(buffer, bagWeights, 256)
                            : cursor.fill(buffer, 256);
                    if (got <= 0) {
                        break;
                    }
                    // Cancellation is polled once per batch of up to 256 rows, not once per row.
                    poll();
                    for (int i = 0; i < got; i++) {
                        for (int j = 0; j < n; j++) {
                            v[pr.outCols[j]] = buffer[i * n + j];
                        }
                        if (weighted) {
                            long multiplicity = bagWeights[i];
                            // A multiplicity of zero or less is rejected, so the count can only
                            // grow.
                            if (multiplicity <= 0L) {
                                throw new IllegalStateException("nonpositive plan multiplicity");
                            }
                            updateTerminalBy(multiplicity);
                            // In weighted mode the rest of the pipeline never sees these rows;
                            // each row only adds its multiplicity to the terminal count.
                            continue;
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                }
                return false;
            } catch (RuntimeException | Error e) {
                // The failure is kept so that closing the cursor can take it into account; the
                // same exception is then rethrown unchanged.
                thrown = e;
                throw e;
            } finally {
                // The slot is cleared before closing, so it never holds a cursor that is closed or
                // half-closed.
                planCursors[pr.plan] = null;
                try {
                    KernelRuntime.closePlanCursor(cursor, thrown);
                } finally {
                    // This runs on a normal end, an early stop and an exception alike, so the
                    // columns never keep the last fetched row.
                    for (int planCol : pr.outCols) {
                        int input = pr.inputForColumn(planCol);
                        v[planCol] = input < 0 ? -1L : plan.input(input);
                    }
                }
            }
        };
    }

    /**
     * N-way intersection over the bound adjacencies: each common value continues the pipeline.
     */
    private Op buildIntersect(LmdbNativeKernelIr.Intersect it, Op next) {
        return buildIntersect(it, next, false);
    }

    /**
     * When {@code discountGroup} is set, groups are counted into the terminal instead of running the rest of the
     * pipeline.
     */
    private Op buildIntersect(LmdbNativeKernelIr.Intersect it, Op next, boolean discountGroup) {
        NativeLmdbQuerySource.NativeAdjacency[] adjs = new NativeLmdbQuerySource.NativeAdjacency[it.adjacencies.length];
        for (int i = 0; i < adjs.length; i++) {
            adjs[i] = context.adjacencies[it.adjacencies[i]];
        }
        // One intersection cursor is made per build and reused on every run; each run rebinds its
        // keys before iterating.
        KernelExpansionCursors.Intersection intersection = new KernelExpansionCursors.Intersection(adjs, cancel);
        intersectionCursors.add(intersection);
        boolean aggregateMultiCount = discountGroup
                && LmdbNativeKernelIr.intersectionTotalCountTail(kernel);
        return () -> {
            for (int i = 0; i < adjs.length; i++) {
                intersection.key(i, read(it.keys[i]));
            }
            intersection.bind();
            if (aggregateMultiCount) {
                // The remaining groups are counted in one call, without binding the value column
                // or iterating.
                updateTerminalBy(intersection.countRemainingGroups());
                return false;
            } else if (discountGroup) {
                while (intersection.nextGroup()) {
                    v[it.valueCol] = intersection.value();
                    // A group adds its full multiplicity when any aggregate output has kind 0 or
                    // reads a column the hooks report as bound. Otherwise the group counts once.
                    boolean multiColumnProjection = false;
                    for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                        if (output.kind == 0
                                || KernelHooks.isBoundValue(hooks, v[output.col])) {
                            multiColumnProjection = true;
                            break;
                        }
                    }
                    updateTerminalBy(multiColumnProjection
                            ? intersection.groupMultiplicity()
                            : 1L);
                }
                // In discount mode the rest of the pipeline never runs, so it can never ask for an
                // early stop.
                return false;
            } else {
                while (intersection.next()) {
                    v[it.valueCol] = intersection.value();
                    if (next.run()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Left-probes the adjacency by an already-bound key: each matching value continues the pipeline; if there is none,
     * or the key is unbound, the column is bound to {@code -1} and the pipeline continues exactly once.
     */
    private Op buildLeftProbe(LmdbNativeKernelIr.LeftProbe lx, Op next) {
        NativeLmdbQuerySource.NativeAdjacency adj = context.adjacencies[lx.adjacency];
        return () -> {
            boolean matched = false;
            long k = read(lx.key);
            // -1 marks an unbound column, so an unbound key skips the lookup and goes straight to
            // the padded row.
            if (k != -1L) {
                long rh = adj.find(k);
                // Only a positive handle is treated as a found entry.
                if (rh > 0) {
                    long deg = adj.size(rh);
                    for (long a = 0; a < deg; a++) {
                        poll();
                        v[lx.valueCol] = adj.neighborAt(rh, a);
                        matched = true;
                        if (next.run()) {
                            return true;
                        }
                    }
                }
            }
            // The padded row is emitted when the key is unbound, absent, or has zero neighbours.
            // It is emitted at most once per run.
            if (!matched) {
                v[lx.valueCol] = -1L;
                return next.run();
            }
            return false;
        };
    }

    private Op buildPathExpand(LmdbNativeKernelIr.PathExpand path, Op next) {
        return () -> {
            long[] contexts = new long[path.contexts.length];
            for (int i = 0; i < contexts.length; i++) {
                contexts[i] = read(path.contexts[i]);
            }
            // Try-with-resources closes the search on an early stop or an exception as well as on
            // exhaustion.
            try (KernelExpansionCursors.Path search = new KernelExpansionCursors.Path(
                    context.adjacencies[path.adjacency], read(path.source),
                    path.minHops, contexts, cancel)) {
                while (search.next()) {
                    v[path.dstCol] = search.value();
                    if (next.run()) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * OPTIONAL group: runs the arm (or replays its memoized rows); if no row came through, the saved columns are
     * restored, the group's own columns are reset to {@code -1}, and the pipeline continues exactly once.
     */
    private Op buildLeftGroup(LmdbNativeKernelIr.LeftGroup lg, Op next, boolean discountCandidateGroups) {
        // Slots are handed out in build order, so leftGroupFlags must have one entry per left
        // group built.
        final int slot = nextLeftGroupId++;
        final int[] leaves = lg.resetColumns();
        final int[] backed = lg.restoreColumns();
        final long[] saved = new long[backed.length];
        final KernelOptionalReplay memo = LmdbNativeOptionalReplay.create(
                lg,
                kernel,
                optionalReplayBudget);
        final Op arm = build(lg.arm, 0, () -> {
            // The flag is set as soon as an arm row reaches this point, even if the rest of the
            // pipeline later rejects that row. That is enough to suppress padding.
            leftGroupFlags[slot] = true;
            if (memo != null) {
                memo.record(v);
            }
            return next.run();
        }, discountCandidateGroups);
        return () -> {
            // These columns are saved before the arm runs because the arm may overwrite them. They
            // are restored only on the padded path.
            for (int i = 0; i < backed.length; i++) {
                saved[i] = v[backed[i]];
            }
            leftGroupFlags[slot] = false;
            KernelOptionalReplay.Rows replay =
                    memo == null ? null : memo.open(v);
            if (replay != null) {
                if (telemetry) {
                    workCounters.recordOptionalArmReplay();
                }
                // memo.replay returns the offset of the next recorded row, so each step writes one
                // row into v.
                for (int offset = 0; offset < replay.length();) {
                    poll();
                    offset = memo.replay(replay, offset, v);
                    leftGroupFlags[slot] = true;
                    if (next.run()) {
                        return true;
                    }
                }
            } else {
                if (telemetry) {
                    workCounters.recordOptionalArmOpen();
                    if (memo != null && memo.lastOpenBypassed()) {
                        workCounters.recordOptionalCacheBypass();
                    }
                }
                if (arm.run()) {
                    if (memo != null) {
                        // On an early stop the recording is incomplete, so it is abandoned rather
                        // than kept for replay.
                        memo.abandon();
                    }
                    return true;
                }
                if (memo != null) {
                    // The memo is marked complete only after the arm has been fully drained.
                    memo.complete();
                }
            }
            // An empty replay leaves the flag false and also produces the padded row.
            if (!leftGroupFlags[slot]) {
                for (int i = 0; i < backed.length; i++) {
                    v[backed[i]] = saved[i];
                }
                for (int c : leaves) {
                    v[c] = -1L;
                }
                return next.run();
            }
            return false;
        };
    }

    /**
     * Saves the outer problem frame, runs the left and then the OPTIONAL right side on a cleared frame, and emits a
     * padded row once when no compatible right row exists.
     */
    private Op buildLexicalFrameLeftJoin(LmdbNativeKernelIr.LexicalFrameLeftJoin lfx,
                                         Op next,
                                         boolean discountCandidateGroups) {
        final long[] saved = new long[lfx.problemCols.length];
        // This is a one-element array so that the continuation lambdas can set it.
        final boolean[] matched = new boolean[1];
        final int[] padCols = lfx.resetColumns();
        final Op right = build(lfx.right, 0, () -> {
            matched[0] = true;
            for (int i = 0; i < lfx.problemCols.length; i++) {
                long expected = saved[i];
                long actual = v[lfx.problemCols[i]];
                // A right row is compatible unless both the saved value and the new value are
                // bound and differ; -1 on either side is compatible.
                if (expected != -1L && actual != -1L && actual != expected) {
                    return false;
                }
            }
            restoreLexicalFrame(lfx.problemCols, saved);
            boolean stop = next.run();
            // The frame is cleared again after each emitted row, so the next right row starts from
            // unbound columns.
            clearLexicalFrame(lfx.problemCols);
            return stop;
        }, discountCandidateGroups);
        final Op left = build(lfx.left, 0, () -> {
            matched[0] = false;
            clearLexicalFrame(lfx.problemCols);
            if (right.run()) {
                return true;
            }
            if (!matched[0]) {
                for (int c : padCols) {
                    v[c] = -1L;
                }
                restoreLexicalFrame(lfx.problemCols, saved);
                boolean stop = next.run();
                clearLexicalFrame(lfx.problemCols);
                return stop;
            }
            return false;
        }, discountCandidateGroups);
        return () -> {
            for (int i = 0; i < lfx.problemCols.length; i++) {
                saved[i] = v[lfx.problemCols[i]];
            }
            clearLexicalFrame(lfx.problemCols);
            try {
                return left.run();
            } finally {
                // The outer frame is restored on every exit, including early stops and exceptions.
                restoreLexicalFrame(lfx.problemCols, saved);
            }
        };
    }

    private void clearLexicalFrame(int[] columns) {
        for (int col : columns) {
            v[col] = -1L;
        }
    }

    private void restoreLexicalFrame(int[] columns, long[] saved) {
        for (int i = 0; i < columns.length; i++) {
            v[columns[i]] = saved[i];
        }
    }

    /**
     * Nested {@code EXISTS}: the inner pipeline stops at its first row; {@code negated} inverts the test.
     */
    private Op buildExists(LmdbNativeKernelIr.Exists ex, Op next) {
        // The continuation returns true, so the inner pipeline stops at its first row. Columns it
        // wrote may remain set afterwards.
        Op witness = build(ex.pipeline, 0, () -> true, true);
        return () -> {
            boolean any = witness.run();
            if (ex.negated ? !any : any) {
                return next.run();
            }
            return false;
        };
    }

    /** Runs each branch in turn, resetting the union's columns to {@code -1} before each one. */
    private Op buildUnion(LmdbNativeKernelIr.Union union, Op next, boolean discountCandidateGroups) {
        int[] resetColumns = union.resetColumns();
        Op[] branches = new Op[union.branches.size()];
        for (int b = 0; b < branches.length; b++) {
            // All branches share the same continuation.
            branches[b] = build(union.branches.get(b), 0, next, discountCandidateGroups);
        }
        return () -> {
            for (Op branch : branches) {
                // The reset runs before every branch, so values bound by an earlier branch cannot
                // leak into the next one.
                for (int c : resetColumns) {
                    v[c] = -1L;
                }
                if (branch.run()) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Drains the build pipeline into a fresh hash table, then continues the pipeline once. */
    private Op buildHashBuild(LmdbNativeKernelIr.HashBuild hashBuild, Op next) {
        // The key scratch array for a table is shared with its probe. A probe must therefore not
        // run while its build is draining.
        long[] keyScratch = hashKeyScratch[hashBuild.tableId];
        long[] payloadScratch = hashPayloadScratch[hashBuild.tableId];
        // The continuation always returns false, so the build pipeline is drained completely into
        // the table.
        Op drain = build(hashBuild.pipeline, 0, () -> {
            for (int i = 0; i < hashBuild.keyCols.length; i++) {
                keyScratch[i] = v[hashBuild.keyCols[i]];
            }
            for (int i = 0; i < hashBuild.payloadCols.length; i++) {
                payloadScratch[i] = v[hashBuild.payloadCols[i]];
            }
            hashTables[hashBuild.tableId].add(keyScratch, payloadScratch);
            return false;
        }, false);
        return () -> {
            // Each run replaces the table, so a probe sees only rows from the latest build.
            hashTables[hashBuild.tableId] = new KernelRuntime.LongRowMap(hashBuild.keyCols.length,
                    hashBuild.payloadCols.length, hashBuild.maxRows, context.hashBuildMemory);
            drain.run();
            return next.run();
        };
    }

    /** Looks up the bound key in the hash table and continues the pipeline once per matching payload row. */
    private Op buildHashProbe(LmdbNativeKernelIr.HashProbe probe, Op next) {
        return () -> {
            long[] keyScratch = hashKeyScratch[probe.tableId];
            KernelRuntime.LongRowMap table = hashTables[probe.tableId];
            for (int i = 0; i < probe.keys.length; i++) {
                keyScratch[i] = read(probe.keys[i]);
            }
            // A negative index ends the chain: there are no matches, or no more matches.
            for (int m = table.lookup(keyScratch); m >= 0; m = table.next(m)) {
                poll();
                for (int j = 0; j < probe.dstCols.length; j++) {
                    v[probe.dstCols[j]] = table.payload(m, j);
                }
                if (next.run()) {
                    return true;
                }
            }
            return false;
        };
    }

    /** Hands the arguments to the engine's residual filter; counts tests and accepts when telemetry is on. */
    private Op buildFilterResidual(LmdbNativeKernelIr.FilterResidual residual, Op next) {
        int filterSite = telemetry ? registerFilterSite(residual) : -1;
        return () -> {
            for (int i = 0; i < residual.args.length; i++) {
                // All arguments are loaded into engine slots before the residual is tested.
                hooks.residualSlot(residual.engineSlots[i], read(residual.args[i]));
            }
            if (filterSite >= 0) {
                rfTest[filterSite] += 1L;
                factorCandidates += 1L;
            }
            if (hooks.testResidual(residual.residualId)) {
                if (filterSite >= 0) {
                    rfAccept[filterSite] += 1L;
                }
                return next.run();
            }
            if (filterSite >= 0) {
                factorRejected += 1L;
            }
            return false;
        };
    }

    /** Continues the pipeline only when the filter node holds; counts tests and rejects when telemetry is on. */
    private Op buildFilterGuard(LmdbNativeKernelIr.Node node, Op next) {
        int filterSite = telemetry ? registerFilterSite(node) : -1;
        // SIP counters exist only for constant-set filters that carry a domain (domain >= 0), and
        // only with telemetry on.
        int sipSite = telemetry && node instanceof LmdbNativeKernelIr.FilterInConstants
                && ((LmdbNativeKernelIr.FilterInConstants) node).domain >= 0
                ? registerSipFilter((LmdbNativeKernelIr.FilterInConstants) node) : -1;
        return () -> {
            if (filterSite >= 0) {
                rfTest[filterSite] += 1L;
                factorCandidates += 1L;
            }
            if (sipSite >= 0) {
                sipTest[sipSite] += 1L;
            }
            if (testFilterCondition(node)) {
                if (filterSite >= 0) {
                    rfAccept[filterSite] += 1L;
                }
                return next.run();
            }
            if (filterSite >= 0) {
                factorRejected += 1L;
            }
            if (sipSite >= 0) {
                sipReject[sipSite] += 1L;
            }
            return false;
        };
    }

    private boolean testFilterCondition(LmdbNativeKernelIr.Node node) {
        if (node instanceof LmdbNativeKernelIr.FilterCompareId compare) {
            long left = read(compare.left);
            long right = read(compare.right);
            return compare.negated ? left != right : left == right;
        }
        if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible entry) {
            long value = read(entry.value);
            // An unbound value (-1) passes; a bound value must equal the constant.
            return value == -1L || value == context.constants[entry.constant];
        }
        if (node instanceof LmdbNativeKernelIr.FilterInConstants in) {
            long value = read(in.value);
            for (int index : in.constantIndices) {
                if (value == context.constants[index]) {
                    return true;
                }
            }
            return false;
        }
        if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned range) {
            long value = read(range.value);
            // The bounds are inclusive and compared unsigned, so ids with the high bit set order
            // above all others.
            return Long.compareUnsigned(value, context.constants[range.lowConstant]) >= 0
                    && Long.compareUnsigned(value, context.constants[range.highConstant]) <= 0;
        }
        if (node instanceof LmdbNativeKernelIr.FilterDateCompare date) {
            return KernelRuntime.testDateCompare(read(date.value), context.constants[date.constantIndex],
                    date.op, date.constantOnLeft, date.checkBound, hooks, date.filterId);
        }
        if (node instanceof LmdbNativeKernelIr.FilterFragmentCompare fragment) {
            return KernelRuntime.testOrderedCompare(read(fragment.value), context.constants[fragment.constantIndex],
                    fragment.op, fragment.constantOnLeft, hooks, fragment.filterId);
        }
        LmdbNativeKernelIr.FilterValue valueFilter = (LmdbNativeKernelIr.FilterValue) node;
        // Outcome bits from the page proof: bit 0 means "may pass"; exactly 1 means "always passes".
        if (valueFilter.reusable && valueFilter.pageProof != null && activeProjection != null) {
            Integer pageFact = activeProjection.pageFacts.get(valueFilter);
            // A missing page fact counts as 7, meaning no outcome is ruled out.
            int outcomes = pageFact == null ? 7 : pageFact.intValue();
            // A fact of exactly 1 is final. Anything else is re-evaluated against the current ids
            // when a reader exists for this filter.
            if (outcomes != 1) {
                IntUnaryOperator reader = activeProjection.idReaders.get(valueFilter);
                if (reader != null) {
                    outcomes = valueFilter.pageProof.evaluate(reader);
                }
            }
            if ((outcomes & 1) == 0) {
                return false;
            }
            if (outcomes == 1) {
                return true;
            }
        }
        // Up to three arguments are passed; missing ones are sent as -1.
        long a0 = valueFilter.args.length > 0 ? read(valueFilter.args[0]) : -1L;
        long a1 = valueFilter.args.length > 1 ? read(valueFilter.args[1]) : -1L;
        long a2 = valueFilter.args.length > 2 ? read(valueFilter.args[2]) : -1L;
        // This is counted whether or not telemetry is on, but only when the page proof did not
        // settle the outcome.
        workCounters.recordValueFilter();
        return hooks.testFilter(valueFilter.filterId, a0, a1, a2);
    }

    private boolean ctxAccepted(long cand, LmdbNativeKernelIr.Operand target, boolean excludeDefault) {
        // When excludeDefault is set, candidate 0 is always rejected. A null target accepts any
        // other candidate.
        if (excludeDefault && cand == 0L) {
            return false;
        }
        return target == null || cand == read(target);
    }

    private boolean streamingGroups() {
        return kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.STREAMING_GROUPS;
    }

}
