package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Interprets kernel IR by chaining pull stages over one shared row of long ids. Throughout, -1L in
 * a column means the value is unbound, a run handle <= 0 means no run for the key, and -2L means
 * the source refused a request the kernel was bound for.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
    private final boolean telemetry;
    private KernelContext context;

    // Reusable ContextSpan owned by this kernel instance, filled by the context lookups of the stages.
    private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
    /**
     * The row shared by every stage. Stages write their output columns here, and each stage rolls
     * it back to its own snapshot.
     */
    private long[] v;
    /**
     * Per-site counters indexed by the site from registerSipBatchProbe. They are only updated when
     * telemetry is on.
     */
    private long[] sipBatchTests;
    private long[] sipBatchRejects;

    // A pull stage snapshots the row on open and restores it before each step and on close.
    private abstract class PullStage {

        /**
         * Sized to the kernel's column count, while the copies use v.length. The two lengths must
         * agree or arraycopy throws.
         */
        final long[] saved = new long[kernel.columnCount];
        boolean active;

        final void open() {
            System.arraycopy(v, 0, saved, 0, v.length);
            active = true;
            reset();
        }

        final boolean next() {
            // Each step starts from the row as it was at open, so columns written by the previous
            // step are wiped. That is why every emit rewrites all of its output columns, even ones
            // that have not changed.
            System.arraycopy(saved, 0, v, 0, v.length);
            poll();
            return advance();
        }

        final void close() {
            // Makes close idempotent, so a stage closed twice releases only once.
            if (!active) {
                return;
            }
            active = false;
            // The finally block restores the caller's row even when release throws.
            try {
                release();
            } finally {
                System.arraycopy(saved, 0, v, 0, v.length);
            }
        }

        void reset() {
        }

        abstract boolean advance();

        void release() {
        }
    }

    private PullStage pullProbeClose(LmdbNativeKernelIr.ProbeClose close) {
        // Chosen with the same dynamic flag as the lookup in reset, so size, lowerBound and
        // neighborAt read the view that produced the run.
        final NativeLmdbQuerySource.RunView view = close.dynamic
                ? context.dynamicAdjacencies[close.adjacency]
                : context.adjacencies[close.adjacency];
        return new PullStage() {
            long remaining;

            @Override
            void reset() {
                remaining = 0;
                // This stage writes no columns. It only repeats the current row once per matching
                // (key, target) edge, so an unbound endpoint yields zero rows.
                long key = read(close.key), target = read(close.target);
                if (key == -1L || target == -1L) {
                    return;
                }
                final long run;
                if (close.dynamic) {
                    long predicate = read(close.predicate);
                    if (predicate == -1L) {
                        return;
                    }
                    run = context.dynamicAdjacencies[close.adjacency].runFor(key, predicate);
                    // The -2L refusal is fatal here. A plain miss (<= 0) just yields no rows.
                    if (run == -2L) {
                        throw new IllegalStateException("dynamic adjacency refused a runtime predicate after "
                                + "kernel bind");
                    }
                } else {
                    run = context.adjacencies[close.adjacency].find(key);
                }
                if (run <= 0) {
                    return;
                }
                long size = view.size(run);
                // The seek path counts the contiguous equal neighbours starting at lowerBound's
                // offset. If there is no seek, or lowerBound returns a negative offset, it falls
                // back to a full linear scan of the run.
                long offset = close.seek ? view.lowerBound(run, 0L, target, 0L) : -1L;
                if (offset >= 0) {
                    for (long at = offset; at < size && view.neighborAt(run, at) == target; at++) {
                        // Polled once per scanned neighbour, not per match, so a long run is
                        // polled throughout the scan.
                        poll();
                        remaining++;
                    }
                } else {
                    for (long at = 0; at < size; at++) {
                        poll();
                        if (view.neighborAt(run, at) == target) {
                            remaining++;
                        }
                    }
                }
                // Without multiplicity, duplicate edges collapse to a single row. For example,
                // three matching edges give one row instead of three.
                if (!close.multiplicity && remaining > 1) {
                    remaining = 1;
                }
            }

            @Override
            boolean advance() {
                if (remaining == 0) {
                    return false;
                }
                poll();
                remaining--;
                return true;
            }
        };
    }

    private PullStage pullEnumeratePredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
        if (enumerate.wildcard) {
            return pullEnumerateWildcardPredicates(enumerate);
        }
        final NativeLmdbQuerySource.NodePredicates predicates = context.nodePredicates[enumerate.view];
        return new PullStage() {
            NativeLmdbQuerySource.NodePredicates.PredicateRowCursor cursor;
            long run;
            long predicate;
            long position;
            long end;

            @Override
            void reset() {
                end = 0;
                position = 0;
                long key = read(enumerate.key);
                // An unbound key leaves the cursor null, so advance returns false at once. A bound
                // key that the projection refuses is an error instead.
                cursor = key == -1L ? null : predicates.openRow(key);
                if (key != -1L && cursor == null) {
                    throw new IllegalStateException("node-predicate projection refused a node after kernel bind");
                }
            }

            @Override
            boolean advance() {
                while (cursor != null) {
                    while (position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(predicates, run, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    // A rejected context that is common to the whole span rejects
                                    // every entry in it, so the scan jumps to the span end.
                                    // Math.max keeps the position from moving backwards.
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        // Rewritten on every emit because next() restores the row. The write at
                        // the cursor step alone would be lost from the second row onward.
                        v[enumerate.predicateCol] = predicate;
                        v[enumerate.valueCol] = enumerate.ctxActive()
                                ? predicates.neighborInContextSpan(run, at)
                                : predicates.neighborAt(run, at);
                        return true;
                    }
                    if (!cursor.advance()) {
                        return false;
                    }
                    predicate = cursor.predicate();
                    v[enumerate.predicateCol] = predicate;
                    run = cursor.runHandle();
                    end = predicates.size(run);
                    position = 0;
                }
                return false;
            }

            @Override
            void release() {
                // The field is cleared before closing, so a repeated release cannot close the same
                // cursor twice.
                var owned = cursor;
                cursor = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullEnumerateWildcardPredicates(LmdbNativeKernelIr.EnumeratePredicates enumerate) {
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
        return new PullStage() {
            int predicateOrdinal;
            long key;
            long target;
            long run;
            long position;
            long end;
            // One-element arrays let the single key go through the batch lookup API.
            final long[] keys = new long[1];
            final long[] runs = new long[1];

            @Override
            void reset() {
                predicateOrdinal = 0;
                end = 0;
                position = 0;
                key = read(enumerate.key);
                target = enumerate.target == null ? -1L : read(enumerate.target);
                if (key == -1L
                        || enumerate.target != null && target == -1L) {
                    // Setting the ordinal to the predicate count makes advance finish at once when
                    // the key, or a required target, is unbound.
                    predicateOrdinal = wildcard.predicateCount();
                }
            }

            @Override
            boolean advance() {
                while (true) {
                    if (position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        long neighbor = enumerate.ctxActive()
                                ? wildcard.neighborInContextSpan(run, at)
                                : wildcard.neighborAt(run, at);
                        // With a target, only edges whose neighbour equals it survive. This turns
                        // the enumeration into an existence check per predicate.
                        if (enumerate.target != null && neighbor != target) {
                            continue;
                        }
                        // The ordinal is incremented when the predicate is bound, so ordinal - 1
                        // is the predicate currently bound.
                        v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        // valueCol is optional here, and a negative value means the neighbour is
                        // not projected.
                        if (enumerate.valueCol >= 0) {
                            v[enumerate.valueCol] = neighbor;
                        }
                        return true;
                    }
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    int current = predicateOrdinal++;
                    poll();
                    wildcard.bind(current);
                    keys[0] = key;
                    wildcard.findBatch(keys, 0, 1, runs, 0);
                    run = runs[0];
                    if (run == -2L) {
                        throw new IllegalStateException("wildcard adjacency refused a node after kernel bind");
                    }
                    // This predicate has no run for the key, so the loop moves on to the next
                    // predicate. position already equals the old end, so no stale entries are
                    // read.
                    if (run <= 0) {
                        continue;
                    }
                    end = wildcard.size(run);
                    position = 0;
                }
            }
        };
    }

    private PullStage pullEnumerateWildcard(LmdbNativeKernelIr.EnumerateWildcard enumerate) {
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[enumerate.view];
        return new PullStage() {
            int predicateOrdinal;
            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
            long key;
            long position;
            long end;

            @Override
            void reset() {
                predicateOrdinal = 0;
                end = 0;
                position = 0;
                cursor = null;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (cursor != null && position < end) {
                        poll();
                        long at = position++;
                        if (enumerate.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(cursor, at, contextSpan);
                            if (!ctxAccepted(ctx, enumerate.ctxMatch, enumerate.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (enumerate.ctxCol >= 0) {
                                v[enumerate.ctxCol] = ctx;
                            }
                        }
                        // The key and predicate are rewritten on each emit because next() restores
                        // the row between steps.
                        v[enumerate.keyCol] = key;
                        v[enumerate.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        v[enumerate.valueCol] = enumerate.ctxActive()
                                ? cursor.neighborInContextSpan(at)
                                : cursor.neighborAt(at);
                        return true;
                    }
                    if (cursor != null) {
                        if (cursor.advance()) {
                            key = cursor.key();
                            end = cursor.runSize();
                            position = 0;
                            continue;
                        }
                        // The exhausted cursor is closed before the next predicate is bound, so at
                        // most one key cursor is open at a time.
                        var owned = cursor;
                        cursor = null;
                        KernelRuntime.closeCursor(owned, null);
                    }
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    int current = predicateOrdinal++;
                    poll();
                    wildcard.bind(current);
                    cursor = wildcard.openKeyRunCursor();
                    if (cursor == null) {
                        throw new IllegalStateException("wildcard plane refused key enumeration after bind");
                    }
                    if (cursor.advance()) {
                        key = cursor.key();
                        end = cursor.runSize();
                        position = 0;
                    }
                }
            }

            @Override
            void release() {
                var owned = cursor;
                cursor = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullSipDomainProbe(LmdbNativeKernelIr.SipDomainProbe probe) {
        final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
        final long[] domain = context.keyDomains[probe.domain];
        final int domainOffset = context.keyDomainOffsets[probe.domain];
        final int domainLength = context.keyDomainLengths[probe.domain];
        // Must hold the largest batch, which is 256 keys (see the Math.min below). Change both
        // together.
        final long[] handles = new long[256];
        final int site = registerSipBatchProbe(probe);
        return new PullStage() {
            int domainPosition;
            int batchBase;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                // A run of -1L forces the first advance straight to batch loading.
                domainPosition = lane = batchCount = batchBase = 0;
                run = -1L;
                end = position = 0;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        // lane was incremented when its run was taken, so lane - 1 is the domain
                        // entry that produced this run.
                        v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
                        v[probe.valueCol] = probe.ctxActive()
                                ? adjacency.neighborInContextSpan(run, at)
                                : adjacency.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        // Each lane holds the run handle for the key at the same index in the
                        // batch. Handles <= 0 are keys absent from the adjacency.
                        run = handles[lane++];
                        if (run <= 0) {
                            continue;
                        }
                        end = adjacency.size(run);
                        position = 0;
                        continue;
                    }
                    if (domainPosition >= domainLength) {
                        return false;
                    }
                    batchBase = domainPosition;
                    // The domain slice is probed in batches of at most 256 keys. For example, a
                    // length of 600 gives batches of 256, 256 and 88.
                    batchCount = Math.min(256, domainLength - domainPosition);
                    domainPosition += batchCount;
                    lane = 0;
                    poll();
                    int found = adjacency.findBatch(domain, domainOffset + batchBase, batchCount, handles, 0);
                    if (telemetry) {
                        sipBatchTests[site] += batchCount;
                        // Rejects are the keys in the batch that findBatch did not find. For
                        // example, 256 tested with 200 found adds 56.
                        sipBatchRejects[site] += batchCount - found;
                    }
                }
            }
        };
    }

    private PullStage pullSipKeyProbe(LmdbNativeKernelIr.SipKeyProbe probe) {
        final NativeLmdbQuerySource.NativeAdjacency domain = context.adjacencies[probe.domainAdjacency];
        final NativeLmdbQuerySource.NativeAdjacency adjacency = context.adjacencies[probe.probeAdjacency];
        final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] slot = keyCursorSlot();
        final long[] keys = new long[256];
        final long[] handles = new long[256];
        final int site = registerSipBatchProbe(probe);
        return new PullStage() {
            NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                lane = batchCount = 0;
                run = -1L;
                end = position = 0;
                // Keys come from another adjacency's key cursor. A null cursor makes the stage
                // empty.
                cursor = domain.openKeyRunCursor();
                // Publishes the open cursor through the shared slot. release clears the slot
                // before closing, so the slot never holds a closed cursor.
                slot[0] = cursor;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(adjacency, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        v[probe.keyCol] = keys[lane - 1];
                        v[probe.valueCol] = probe.ctxActive()
                                ? adjacency.neighborInContextSpan(run, at)
                                : adjacency.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        run = handles[lane++];
                        if (run <= 0) {
                            continue;
                        }
                        end = adjacency.size(run);
                        position = 0;
                        continue;
                    }
                    if (cursor == null) {
                        return false;
                    }
                    // Returning zero keys ends the stage. A partial batch is processed normally.
                    batchCount = cursor.fillKeys(keys, 0, 256);
                    if (batchCount == 0) {
                        return false;
                    }
                    lane = 0;
                    poll();
                    int found = adjacency.findBatch(keys, 0, batchCount, handles, 0);
                    if (telemetry) {
                        sipBatchTests[site] += batchCount;
                        sipBatchRejects[site] += batchCount - found;
                    }
                }
            }

            @Override
            void release() {
                var owned = cursor;
                cursor = null;
                slot[0] = null;
                KernelRuntime.closeCursor(owned, null);
            }
        };
    }

    private PullStage pullSipDomainWildcard(LmdbNativeKernelIr.SipDomainWildcard probe) {
        final NativeLmdbQuerySource.WildcardAdjacency wildcard = context.wildcardAdjacencies[probe.wildcardView];
        final long[] domain = context.keyDomains[probe.domain];
        final int domainOffset = context.keyDomainOffsets[probe.domain];
        final int domainLength = context.keyDomainLengths[probe.domain];
        final long[] handles = new long[256];
        return new PullStage() {
            int predicateOrdinal;
            boolean predicateBound;
            int domainPosition;
            int batchBase;
            int batchCount;
            int lane;
            long run;
            long position;
            long end;

            @Override
            void reset() {
                predicateOrdinal = 0;
                predicateBound = false;
                domainPosition = lane = batchCount = batchBase = 0;
                run = -1L;
                end = position = 0;
            }

            @Override
            boolean advance() {
                while (true) {
                    if (run > 0 && position < end) {
                        poll();
                        long at = position++;
                        if (probe.ctxActive()) {
                            long ctx = KernelRuntime.contextInSpan(wildcard, run, at, contextSpan);
                            if (!ctxAccepted(ctx, probe.ctxMatch, probe.ctxExcludeDefault)) {
                                if (contextSpan.hasCommonContext()) {
                                    position = Math.max(position, contextSpan.end());
                                }
                                continue;
                            }
                            if (probe.ctxCol >= 0) {
                                v[probe.ctxCol] = ctx;
                            }
                        }
                        v[probe.keyCol] = domain[domainOffset + batchBase + lane - 1];
                        v[probe.predicateCol] = wildcard.predicateAt(predicateOrdinal - 1);
                        v[probe.valueCol] = probe.ctxActive()
                                ? wildcard.neighborInContextSpan(run, at)
                                : wildcard.neighborAt(run, at);
                        return true;
                    }
                    if (lane < batchCount) {
                        long current = handles[lane++];
                        // The refusal is checked lane by lane, as each handle is consumed, rather
                        // than when the batch is fetched.
                        if (current == -2L) {
                            throw new IllegalStateException("wildcard adjacency refused a SIP plane after "
                                    + "kernel bind");
                        }
                        run = current;
                        if (run <= 0) {
                            continue;
                        }
                        end = wildcard.size(run);
                        position = 0;
                        continue;
                    }
                    // Predicates form the outer loop and the domain the inner one. Every predicate
                    // scans the whole domain slice before the next predicate is bound.
                    if (predicateBound && domainPosition < domainLength) {
                        batchBase = domainPosition;
                        batchCount = Math.min(256, domainLength - domainPosition);
                        domainPosition += batchCount;
                        lane = 0;
                        wildcard.findBatch(domain, domainOffset + batchBase, batchCount, handles, 0);
                        poll();
                        continue;
                    }
                    if (predicateBound) {
                        predicateBound = false;
                    }
                    if (predicateOrdinal >= wildcard.predicateCount()) {
                        return false;
                    }
                    wildcard.bind(predicateOrdinal++);
                    predicateBound = true;
                    // Domain and batch state restart for each newly bound predicate, so every key
                    // is probed again under it.
                    domainPosition = lane = batchCount = batchBase = 0;
                    run = -1L;
                    end = position = 0;
                }
            }
        };
    }

}
