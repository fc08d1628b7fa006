package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

final class LmdbWildcardPredicateBatch {
    /**
     * Shared by all threads and incremented once for every row that the single-threaded qualifies
     * and qualifyingMultiplicity methods decode.
     */
    static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();

    /**
     * Evaluates tiles of a predicate round on parallel workers.
     */
    private static final class ParallelPredicateTiles implements AutoCloseable {
        private enum Operation {
            ANY,
            CONSTRAINED_MULTIPLICITY,
            MULTIPLICITY,
            NODE_ANY,
            PAYLOAD,
            PRESENCE
        }

        private final Shape shape;
        private final boolean bySubject;
        private final PredicateTileWorker[] workers;

        private final class PredicateTileWorker implements Runnable {
            private final NativeLmdbQuerySource.RunView.ContextSpan contextSpan = new NativeLmdbQuerySource.RunView.ContextSpan();
            RowState workerRow;
            NativeLmdbQuerySource.WildcardAdjacency adjacency;
            long decodedRows;

            private long workerQualifyingMultiplicity(long root, long predicate, long handle, NativeBatch batch,
                    int physicalRow) {
                if (LmdbWildcardPredicateBatch.unrestrictedMultiplicity(ParallelPredicateTiles.this.shape, batch,
                        physicalRow)) {
                    return adjacency.size(handle);
                }

                PatternPlan pattern = ParallelPredicateTiles.this.shape.wildcard;
                long wanted = LmdbWildcardPredicateBatch.value(pattern.c, batch, physicalRow);
                // A context restriction exists when the row binds the context (value 0 or above),
                // a fixed context set applies, or named-context scope excludes the default graph.
                // In that case neighbours and contexts are read through the context-span
                // accessors.
                boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
                boolean inspect = LmdbWildcardPredicateBatch.requiresNonContextInspection(pattern,
                        ParallelPredicateTiles.this.bySubject, batch, physicalRow);
                long count = 0L;
                long end = adjacency.size(handle);
                // An end of 0 makes the first iteration fetch a span at offset 0.
                contextSpan.set(0L, -1L);
                for (long offset = 0L; offset < end; offset++) {
                    if (workerRow.cancellation.isCancellationRequested()) {
                        break;
                    }
                    // Spans are looked up only when the offset leaves the current one. Each lookup
                    // may skip whole spans whose shared context is rejected, so the offset can
                    // jump forward.
                    if (offset >= contextSpan.end()) {
                        offset = LmdbWildcardPredicateBatch.nextAcceptedOffset(adjacency, handle, offset, end,
                                contextSpan, wanted, pattern.contexts, pattern.namedContextScope,
                                workerRow.cancellation);
                        if (offset >= end) {
                            break;
                        }
                        // The whole span shares an accepted context and no other term needs a
                        // per-row check, so every row in it counts at once. For a span from offset
                        // 4 to end 10, this adds 6 and sets the offset to 9. The loop increment
                        // then moves it to 10.
                        if (contextSpan.hasCommonContext() && !inspect) {
                            // addExact throws ArithmeticException instead of wrapping to a
                            // negative count.
                            count = Math.addExact(count, contextSpan.end() - offset);
                            offset = contextSpan.end() - 1L;
                            continue;
                        }
                    }
                    long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                            : adjacency.neighborAt(handle, offset);
                    long context = contextSpan.hasCommonContext()
                            ? contextSpan.commonContext()
                            : contextRestricted
                                    ? adjacency.contextInContextSpan(handle, offset)
                                    : adjacency.contextAt(handle, offset);
                    // Counted in this worker's own field, not in the shared PAYLOAD_ROWS_DECODED
                    // counter.
                    decodedRows++;
                    long subject = ParallelPredicateTiles.this.bySubject ? root : key;
                    long object = ParallelPredicateTiles.this.bySubject ? key : root;
                    if (LmdbWildcardPredicateBatch.matchesTerms(pattern, subject, predicate, object, context, batch,
                            physicalRow)) {
                        count = Math.addExact(count, 1L);
                    }
                }
                return count;
            }
        }

        private static final class Round {
            final Operation operation;
            final long[] nodes;
            final int nodeCount;
            final int predicateFrom;
            final int predicateCount;
            final long[] retiredPredicates;
            final long[] rowSlots;
            final long lexicalInputMask;
            final int lexicalScopeDepth;
            final long logicalSolutionIdentity;
            final boolean encounterOrderRequired;
            final int[] groupOffsets;
            final int[] inputRows;
            final int physicalNodeCount;
            final NativeBatch constraintBatch;
            final long payloadGeneration;
            final WorkerResult[] results;
            final Throwable[] failures;
            final CountDownLatch done;

            /**
             * Builds a round without grouping, input rows, constraint batch or payload generation.
             * These fields stay null, or 0 for the numbers.
             */
            Round(Operation operation, long[] nodes, int nodeCount, int predicateFrom, int predicateCount,
                    long[] retiredPredicates, long[] rowSlots, long lexicalInputMask, int lexicalScopeDepth,
                    long logicalSolutionIdentity, boolean encounterOrderRequired, int workers) {
                this(operation, nodes, nodeCount, predicateFrom, predicateCount, retiredPredicates, rowSlots,
                        lexicalInputMask, lexicalScopeDepth, logicalSolutionIdentity, encounterOrderRequired,
                        null, null, 0, null, 0L, workers);
            }

            Round(Operation operation, long[] nodes, int nodeCount, int predicateFrom, int predicateCount,
                    long[] retiredPredicates, long[] rowSlots, long lexicalInputMask, int lexicalScopeDepth,
                    long logicalSolutionIdentity, boolean encounterOrderRequired, int[] groupOffsets, int[] inputRows,
                    int physicalNodeCount, NativeBatch constraintBatch, long payloadGeneration, int workers) {
                this.operation = operation;
                this.nodes = nodes;
                this.nodeCount = nodeCount;
                this.predicateFrom = predicateFrom;
                this.predicateCount = predicateCount;
                this.retiredPredicates = retiredPredicates;
                this.rowSlots = rowSlots;
                this.lexicalInputMask = lexicalInputMask;
                this.lexicalScopeDepth = lexicalScopeDepth;
                this.logicalSolutionIdentity = logicalSolutionIdentity;
                this.encounterOrderRequired = encounterOrderRequired;
                this.groupOffsets = groupOffsets;
                this.inputRows = inputRows;
                this.physicalNodeCount = physicalNodeCount;
                this.constraintBatch = constraintBatch;
                this.payloadGeneration = payloadGeneration;
                // One result slot and one failure slot per worker. The latch is counted down once
                // per worker.
                this.results = new WorkerResult[workers];
                this.failures = new Throwable[workers];
                this.done = new CountDownLatch(workers);
            }
        }

        private static final class WorkerResult {
            final int predicateFrom;
            final int predicateCount;
            final long[] bitmap;
            final int[] matches;
            final long[] multiplicities;
            final int matchCount;
            final long predicatesTested;
            final long predicatesMatched;
            final long predicatesExhausted;
            final long payloadRowsDecoded;
            final int[] payloadInputRows;
            final long[] payloadNeighbors;
            final long[] payloadPredicates;
            final long[] payloadContexts;
            final int payloadRowCount;
            final boolean payloadComplete;

            WorkerResult(int predicateFrom, int predicateCount, long[] bitmap, int[] matches, long[] multiplicities,
                    int matchCount, long predicatesTested, long predicatesMatched, long predicatesExhausted,
                    long payloadRowsDecoded, int[] payloadInputRows, long[] payloadNeighbors,
                    long[] payloadPredicates, long[] payloadContexts, int payloadRowCount, boolean payloadComplete) {
                this.predicateFrom = predicateFrom;
                this.predicateCount = predicateCount;
                this.bitmap = bitmap;
                this.matches = matches;
                this.multiplicities = multiplicities;
                this.matchCount = matchCount;
                this.predicatesTested = predicatesTested;
                this.predicatesMatched = predicatesMatched;
                this.predicatesExhausted = predicatesExhausted;
                this.payloadRowsDecoded = payloadRowsDecoded;
                this.payloadInputRows = payloadInputRows;
                this.payloadNeighbors = payloadNeighbors;
                this.payloadPredicates = payloadPredicates;
                this.payloadContexts = payloadContexts;
                this.payloadRowCount = payloadRowCount;
                this.payloadComplete = payloadComplete;
            }
        }

        private static final class ParallelPredicateDecline extends IOException {
            private static final long serialVersionUID = 1L;

            ParallelPredicateDecline(String message) {
                super(message);
            }
        }

    }

    /**
     * Returns false only when nothing in the pattern can reject an adjacency row. This needs no
     * named-context scope, no fixed contexts, no constant subject, object or context, no slot
     * already bound in the row, and no slot shared by two terms. Qualification then needs no scan.
     */
    private static boolean requiresRunInspection(PatternPlan pattern, RowState row) {
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.o.isConstant()
                || pattern.s.isConstant() || pattern.c.isConstant()) {
            return true;
        }
        Term[] terms = new Term[] { pattern.s, pattern.p, pattern.o, pattern.c };
        for (int i = 0; i < terms.length; i++) {
            Term term = terms[i];
            if (term.hasSlot() && row.slots[term.slot] != -1L) {
                return true;
            }
            // a slot shared by two terms forces a per-row equality check
            for (int j = 0; j < i; j++) {
                if (term.hasSlot() && terms[j].hasSlot() && term.slot == terms[j].slot) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a shape only when the prefix itself is a wildcard join or a single wildcard pattern.
     * A single pattern is wrapped in a one-child join with no filters so it can be matched the
     * same way. Any other prefix gives null.
     */
    private static Shape matchPrefix(SlotPlan prefix, RowState row) {
        if (prefix instanceof MultiJoinPlan join && containsWildcard(join)) {
            return Shape.match(join, row,
                    LmdbWildcardPhysicalDemand.expanded(join.producedMask()));
        }
        if (prefix instanceof PatternPlan pattern && Shape.isWildcardPredicate(pattern)) {
            MultiJoinPlan join = new MultiJoinPlan(new SlotPlan[] { pattern }, new MaskedFilter[0]);
            return Shape.match(join, row, LmdbWildcardPhysicalDemand.expanded(join.producedMask()));
        }
        return null;
    }

    /**
     * Tries a nested vectorized cursor first. If any filter runs before the last child of a join
     * prefix, it falls back to a row-at-a-time cursor. Otherwise it uses the prefix's own batch
     * cursor, or a row cursor when that returns null.
     */
    private static BatchCursor openPrefix(Shape shape, RowState row, int capacity) throws IOException {
        Shape nested = matchPrefix(shape.prefix, row);
        if (nested != null) {
            BatchCursor vectorized = nested.open(row, capacity);
            if (vectorized != null) {
                return vectorized;
            }
        }
        if (shape.prefix instanceof MultiJoinPlan join) {
            for (int depth : join.derivedPlan(row).filterDepth) {
                if (depth < join.children.length - 1) {
                    return new RowBatchCursor(join.open(row), row);
                }
            }
        }
        BatchCursor prefix = shape.prefix.openBatch(row, capacity);
        return prefix != null ? prefix : new RowBatchCursor(shape.prefix.open(row), row);
    }

    /**
     * Copies the root of each selected row, skipping rows whose root is unbound (-1). Roots are
     * neither sorted nor deduplicated here. The array must hold selectedCount values.
     */
    private static int copyRoots(Shape shape, NativeBatch batch, long[] roots) {
        Term rootTerm = shape.bySubject ? shape.wildcard.s : shape.wildcard.o;
        int count = 0;
        for (int selected = 0; selected < batch.selectedCount; selected++) {
            int physical = batch.selection[selected];
            long root = value(rootTerm, batch, physical);
            if (root != -1L) {
                roots[count++] = root;
            }
        }
        return count;
    }

    /**
     * Sorts the first count values as unsigned and compacts the distinct ones to the front,
     * returning how many there are. For example, [5, 3, 5, 1] becomes [1, 3, 5] with a return of
     * 3. A count of 0 returns 0 without sorting.
     */
    private static int sortUnique(long[] values, int count) {
        if (count == 0) {
            return 0;
        }
        sortUnsigned(values, 0, count - 1);
        int unique = 1;
        for (int i = 1; i < count; i++) {
            if (values[i] != values[unique - 1]) {
                values[unique++] = values[i];
            }
        }
        return unique;
    }

    /**
     * Roots must already be sorted so that equal values are adjacent. groupOffsets needs room for
     * unique + 1 entries because the last entry holds count. For example, roots [2, 2, 7] give
     * uniqueRoots [2, 7] and offsets [0, 2, 3].
     */
    private static int groupSortedRoots(long[] roots, int count, long[] uniqueRoots, int[] groupOffsets) {
        int unique = 0;
        for (int lane = 0; lane < count; lane++) {
            if (lane == 0 || roots[lane] != roots[lane - 1]) {
                uniqueRoots[unique] = roots[lane];
                groupOffsets[unique++] = lane;
            }
        }
        groupOffsets[unique] = count;
        return unique;
    }

    /**
     * Looks up each distinct root once for lanes from (inclusive) to to (exclusive). Only adjacent
     * duplicates are merged, so roots must be grouped.
     */
    private static void findBoundPredicateRuns(NativeLmdbQuerySource.WildcardAdjacency adjacency, long[] roots,
            int from, int to, long[] uniqueRoots, long[] uniqueRunHandles, long[] runHandles) {
        int uniqueCount = 0;
        for (int lane = from; lane < to; lane++) {
            if (lane == from || roots[lane] != roots[lane - 1]) {
                uniqueRoots[uniqueCount++] = roots[lane];
            }
            // temporarily holds the index into the unique roots
            runHandles[lane] = uniqueCount - 1;
        }
        adjacency.findBatch(uniqueRoots, 0, uniqueCount, uniqueRunHandles, 0);
        for (int lane = from; lane < to; lane++) {
            // Replaces each stored unique index with the handle found for it.
            runHandles[lane] = uniqueRunHandles[(int) runHandles[lane]];
        }
    }

    private static void expandRunHandles(long[] uniqueRunHandles, int uniqueCount, int[] groupOffsets,
            long[] runHandles) {
        for (int unique = 0; unique < uniqueCount; unique++) {
            Arrays.fill(runHandles, groupOffsets[unique], groupOffsets[unique + 1], uniqueRunHandles[unique]);
        }
    }

    private static void expandRunHandlesInPlace(long[] handles, int uniqueCount, int[] groupOffsets) {
        // walk backwards so that no unique handle is overwritten before it is read
        for (int unique = uniqueCount - 1; unique >= 0; unique--) {
            // For handles [h0, h1] and offsets [0, 2, 3], h1 fills index 2 first, and then h0
            // fills indexes 0 and 1. In forward order, h1 at index 1 would be overwritten before
            // it was read.
            long handle = handles[unique];
            Arrays.fill(handles, groupOffsets[unique], groupOffsets[unique + 1], handle);
        }
    }

    /**
     * Returns the first offset at or after the given one whose span is either mixed-context or
     * shares an accepted context. It leaves that span in span. Spans whose shared context is
     * rejected are skipped whole. A return of size means the run is exhausted, which is also the
     * result on cancellation.
     */
    private static long nextAcceptedOffset(NativeLmdbQuerySource.RunView view, long handle, long offset, long size,
            NativeLmdbQuerySource.RunView.ContextSpan span, long wanted, ContextConstraint contexts,
            boolean excludeDefault, NativeCancellationToken cancellation) {
        // With no context constraint at all, one span covers the rest of the run with no common
        // context, and the offset is unchanged.
        if (wanted < 0L && contexts.ids == null && !excludeDefault) {
            span.set(size, -1L);
            return offset;
        }
        while (offset < size) {
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            view.contextSpan(handle, offset, span);
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            long end = Math.min(size, span.end());
            // A span that does not advance would loop forever, so it fails instead.
            if (end <= offset) {
                throw new IllegalStateException("wildcard context span made no progress");
            }
            if (!span.hasCommonContext()
                    || NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(span.commonContext(), wanted,
                            contexts.ids, excludeDefault)) {
                return offset;
            }
            offset = end;
        }
        return offset;
    }

    /**
     * Same as the run-view form, but reads spans from a key cursor.
     */
    private static long nextAcceptedOffset(NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor keys, long offset,
            long size, NativeLmdbQuerySource.RunView.ContextSpan span, long wanted, ContextConstraint contexts,
            boolean excludeDefault, NativeCancellationToken cancellation) {
        if (wanted < 0L && contexts.ids == null && !excludeDefault) {
            span.set(size, -1L);
            return offset;
        }
        while (offset < size) {
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            if (!keys.contextSpan(offset, span)) {
                // When the cursor gives no span, the rest of the run is treated as one span
                // without a common context, so each row is checked individually.
                span.set(size, -1L);
            }
            if (cancellation.isCancellationRequested()) {
                return size;
            }
            long end = Math.min(size, span.end());
            if (end <= offset) {
                throw new IllegalStateException("wildcard key context span made no progress");
            }
            if (!span.hasCommonContext()
                    || NativeLmdbQuerySource.RunView.ContextSpan.acceptsContext(span.commonContext(), wanted,
                            contexts.ids, excludeDefault)) {
                return offset;
            }
            offset = end;
        }
        return offset;
    }

    /**
     * True when a repeated slot needs an equality check or the non-root end (the object when
     * walking by subject) is constant or bound.
     */
    private static boolean requiresNonContextInspection(PatternPlan pattern, boolean bySubject, RowState row) {
        return pattern.hasRepeatedSlot() || constrained(bySubject ? pattern.o : pattern.s, row);
    }

    private static boolean requiresNonContextInspection(PatternPlan pattern, boolean bySubject, NativeBatch batch,
            int physicalRow) {
        return pattern.hasRepeatedSlot() || constrained(bySubject ? pattern.o : pattern.s, batch, physicalRow);
    }

    /**
     * Returns true at the first matching row. It returns false when the run is exhausted or
     * cancellation is requested.
     */
    private static boolean qualifies(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency, long root,
            long predicate, long handle, NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        if (!requiresRunInspection(shape.wildcard, row)) {
            return true;
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = pattern.c.lookup(row.slots);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, row);
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return false;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted,
                        pattern.contexts, pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    return false;
                }
                // An accepted shared context with nothing else to check means this span's first
                // row already qualifies.
                if (contextSpan.hasCommonContext() && !inspect) {
                    return true;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, row)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the adjacency rows of one run that match the pattern for this row. It returns 0, not
     * a partial count, when cancellation is requested.
     */
    private static long qualifyingMultiplicity(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency,
            long root, long predicate, long handle, NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        // With nothing to reject a row, the multiplicity is just the run size.
        if (unrestrictedMultiplicity(shape, row)) {
            return adjacency.size(handle);
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = pattern.c.lookup(row.slots);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, row);
        long count = 0L;
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return 0L;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted, pattern.contexts,
                        pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    break;
                }
                if (contextSpan.hasCommonContext() && !inspect) {
                    count = Math.addExact(count, contextSpan.end() - offset);
                    offset = contextSpan.end() - 1L;
                    continue;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, row)) {
                count = Math.addExact(count, 1L);
            }
        }
        return row.cancellation.isCancellationRequested() ? 0L : count;
    }

    /**
     * Same as the row form, but takes bound values from one physical row of a batch.
     */
    private static long qualifyingMultiplicity(Shape shape, RowState row, NativeLmdbQuerySource.RunView adjacency,
            long root, long predicate, long handle, NativeBatch batch, int physicalRow,
            NativeLmdbQuerySource.RunView.ContextSpan contextSpan) {
        if (unrestrictedMultiplicity(shape, batch, physicalRow)) {
            return adjacency.size(handle);
        }
        PatternPlan pattern = shape.wildcard;
        long wanted = value(pattern.c, batch, physicalRow);
        boolean contextRestricted = wanted >= 0L || pattern.contexts.isFixed() || pattern.namedContextScope;
        boolean inspect = requiresNonContextInspection(pattern, shape.bySubject, batch, physicalRow);
        long count = 0L;
        long end = adjacency.size(handle);
        contextSpan.set(0L, -1L);
        for (long offset = 0L; offset < end; offset++) {
            if (row.cancellation.isCancellationRequested()) {
                return 0L;
            }
            if (offset >= contextSpan.end()) {
                offset = nextAcceptedOffset(adjacency, handle, offset, end, contextSpan, wanted, pattern.contexts,
                        pattern.namedContextScope, row.cancellation);
                if (offset >= end) {
                    break;
                }
                if (contextSpan.hasCommonContext() && !inspect) {
                    count = Math.addExact(count, contextSpan.end() - offset);
                    offset = contextSpan.end() - 1L;
                    continue;
                }
            }
            long key = contextRestricted ? adjacency.neighborInContextSpan(handle, offset)
                    : adjacency.neighborAt(handle, offset);
            long context = contextSpan.hasCommonContext()
                    ? contextSpan.commonContext()
                    : contextRestricted
                            ? adjacency.contextInContextSpan(handle, offset)
                            : adjacency.contextAt(handle, offset);
            PAYLOAD_ROWS_DECODED.incrementAndGet();
            long subject = shape.bySubject ? root : key;
            long object = shape.bySubject ? key : root;
            if (matchesTerms(pattern, subject, predicate, object, context, batch, physicalRow)) {
                count = Math.addExact(count, 1L);
            }
        }
        return row.cancellation.isCancellationRequested() ? 0L : count;
    }

    /**
     * True only when no context scope, fixed contexts, repeated slot, constrained non-root end or
     * constrained context can reject a row. The run size is then the exact multiplicity.
     */
    private static boolean unrestrictedMultiplicity(Shape shape, NativeBatch batch, int physicalRow) {
        PatternPlan pattern = shape.wildcard;
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.hasRepeatedSlot()) {
            return false;
        }
        Term opposite = shape.bySubject ? pattern.o : pattern.s;
        return !constrained(opposite, batch, physicalRow) && !constrained(pattern.c, batch, physicalRow);
    }

    private static boolean unrestrictedMultiplicity(Shape shape, RowState row) {
        PatternPlan pattern = shape.wildcard;
        if (pattern.namedContextScope || pattern.contexts.isFixed() || pattern.hasRepeatedSlot()) {
            return false;
        }
        Term opposite = shape.bySubject ? pattern.o : pattern.s;
        return !constrained(opposite, row) && !constrained(pattern.c, row);
    }

    /**
     * && binds tighter than ||, so a term counts when it is constant, or when it has a slot that
     * is bound (not -1) in the row.
     */
    private static boolean constrained(Term term, NativeBatch batch, int physicalRow) {
        return term.isConstant() || term.hasSlot()
                && batch.get(term.slot, physicalRow) != -1L;
    }

    /**
     * A slot term counts only if its bit is set in allowedMask. The mask covers slots 0 to 63.
     */
    private static boolean constrained(Term term, NativeBatch batch, int physicalRow, long allowedMask) {
        return term.isConstant() || term.hasSlot()
                && (allowedMask & (1L << term.slot)) != 0L
                && batch.get(term.slot, physicalRow) != -1L;
    }

    private static boolean constrained(Term term, RowState row) {
        return term.isConstant() || term.hasSlot() && row.slots[term.slot] != -1L;
    }

}
