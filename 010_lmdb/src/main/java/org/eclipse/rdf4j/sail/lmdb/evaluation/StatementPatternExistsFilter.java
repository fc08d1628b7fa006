/*
 * Decides, for each outer row, whether at least one stored quad matches a four-position pattern,
 * acting as an EXISTS filter both row by row and over batches. Each entry point gets a State from
 * the row's execution context, or a throwaway one. It then tries, in order, a wildcard batch
 * probe, the adjacency probe, the membership probe, a cached verdict keyed by the varying slots,
 * and finally evaluate, which asks the store directly. Rows with an unbound varying slot skip the
 * probes and treat those slots as wildcards. Verdicts found directly are stored in the memo and
 * fed back to the membership probe.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Evaluates a statement-pattern {@code EXISTS} filter natively, stopping at the first matching statement.
 *
 * <p>
 * Correlated probes are memoized by the ids in their varying slots; a probe without varying slots caches its single
 * verdict.
 */
@Experimental
final class StatementPatternExistsFilter implements NativeBooleanFilter {

    /**
     * Terms in quad order; each lookup yields the constant, the row's slot value, or -1 when the
     * term has neither.
     */
    final Term s;
    final Term p;
    final Term o;
    final Term c;
    /**
     * When fixed, evaluate only accepts matches in its ids.
     */
    final ContextConstraint contexts;
    /**
     * True inside a named-graph scope, where a context id of 0 never matches.
     */
    final boolean namedContextScope;
    /**
     * Slots of the terms that are not constant but have a slot, in s, p, o, c order; they key the
     * memo and decide which rows count as unbound. Example: s = slot 2, p constant, o = slot 5, c
     * without a slot gives {2, 5}.
     */
    final int[] varyingSlots;

    StatementPatternExistsFilter(NativeLmdbQuerySource source, Term s, Term p, Term o, Term c,
            ContextConstraint contexts, boolean namedContextScope) {
        this.s = s;
        this.p = p;
        this.o = o;
        this.c = c;
        this.contexts = contexts;
        this.namedContextScope = namedContextScope;
        // At most four entries, one per quad position; the copy trims the array to the count
        // found.
        int[] v = new int[4];
        int n = 0;
        for (Term t : new Term[] { s, p, o, c }) {
            if (!t.isConstant() && t.hasSlot()) {
                v[n++] = t.slot;
            }
        }
        this.varyingSlots = Arrays.copyOf(v, n);
    }

    @Override
    public NativePredicateCapabilities capabilities() {
        // One bit per varying slot: slots 2 and 5 give (1 << 2) | (1 << 5) = 36.
        long reads = 0L;
        for (int s : varyingSlots) {
            reads |= 1L << s;
        }
        return NativePredicateCapabilities.snapshot(reads, true, true);
    }

    @Override
    public boolean parallelWorkerForkable() {
        // Forkability follows from the capability snapshot built above.
        return this.capabilities().workerBindable();
    }

    @Override
    public NativeBooleanFilter forkForParallelWorker() {
        // Immutable term descriptors only; no per-execution state is shared.
        return new StatementPatternExistsFilter(null, s, p, o, c, contexts, namedContextScope);
    }

    @Override
    public NativeBooleanFilter forkForParallelWorker(final NativeScalarPlan.WorkerContext context) {
        // No worker context means no fork; otherwise the context is not used and the plain fork is
        // returned.
        return context == null ? null : forkForParallelWorker();
    }

    @Override
    public boolean variablePredicateExists() {
        return !p.isConstant();
    }

    /**
     * Tests the pattern for one row. Verdicts are memoized by the row's varying-slot ids; a probe without varying
     * slots caches its single verdict in the execution state.
     */
    @Override
    public boolean accept(final RowState row) {
        // Without an execution context the State, with its memo and cached constant verdict, lives
        // only for this call and is closed below; with one, it is requested for this filter and
        // created by the supplier on first use.
        final NativeExecutionContext execution = executionContext(row);
        final State state = execution == null
                ? new State()
                : execution.<State>nativeState(this, () -> new State());
        try {
            return accept(row, state);
        } finally {
            if (execution == null) {
                state.close();
            }
        }
    }

    /**
     * Returns the first answer from, in order: the unbound-row path, the adjacency path, the
     * membership probe, the constant or memo cache, and a direct store check.
     */
    private boolean accept(final RowState row, final State state) {
        // A row with an unbound varying slot (id 0) bypasses the membership and adjacency probes and is
        // evaluated with its unbound slots treated as wildcards.
        if (hasUnboundMarker(row)) {
            return acceptUnboundMarker(row, state);
        }
        if (state.adjacencyProbe != null) {
            return acceptWithAdjacency(row, state);
        }

        if (state.membershipProbe != null) {
            // A non-negative result is a decision, 1 meaning a match; a negative one falls through
            // to the caches and the store.
            final int decided = state.membershipProbe.test(row);
            if (decided >= 0) {
                return decided == 1;
            }
        }
        final long subj = s.lookup(row.slots);
        final long pred = p.lookup(row.slots);
        final long obj = o.lookup(row.slots);
        final long ctx = c.lookup(row.slots);

        // Inside a named-graph scope an unbound graph (id 0) never matches.
        if (namedContextScope && ctx == 0) {
            return false;
        }

        // With no varying slots every row asks the same question, so one verdict serves all rows:
        // constantResult 0 means not yet known, 1 true, 2 false.
        if (varyingSlots.length == 0) {
            if (state.constantResult != 0) {
                return state.constantResult == 1;
            }
            final boolean exists = evaluate(row.source, subj, pred, obj, ctx);
            state.constantResult = exists ? (byte) 1 : (byte) 2;
            return exists;
        }

        // Example: varying slots {2, 5} and a row holding ids 10 and 20 there; a later row with
        // the same two ids is answered from the memo without touching the store.
        KeyedMatches memo = state.memo();
        final Boolean cached = memo.memoGet(row.slots, varyingSlots);
        if (cached != null) {
            return cached;
        }
        final boolean exists = evaluate(row.source, subj, pred, obj, ctx);
        if (state.membershipProbe != null) {
            // Seed the membership probe with the direct verdict.
            state.membershipProbe.recordDirectResult(exists);
        }
        memo.memoPut(row.slots, varyingSlots, exists);
        return exists;
    }

    /**
     * Mirrors the plain path but asks the adjacency probe before evaluate; the named-graph check
     * comes before both caches, so those false results are never cached.
     */
    private boolean acceptWithAdjacency(final RowState row, final State state) {
        // The membership probe runs first, so rows it decides cost a single lookup.
        if (state.membershipProbe != null) {
            final int decided = state.membershipProbe.test(row);
            if (decided >= 0) {
                return decided == 1;
            }
        }
        final long subj = s.lookup(row.slots);
        final long pred = p.lookup(row.slots);
        final long obj = o.lookup(row.slots);
        final long ctx = c.lookup(row.slots);
        // In a named-graph scope the adjacency probe runs only once the graph is bound.
        if (namedContextScope && ctx == 0) {
            return false;
        }
        if (varyingSlots.length == 0) {
            if (state.constantResult != 0) {
                return state.constantResult == 1;
            }
            // A negative result means the probe could not decide, leaving the question to
            // evaluate.
            final int probed = state.adjacencyProbe.test(row, -1L);
            final boolean exists = probed >= 0
                    ? probed == 1
                    : evaluate(row.source, subj, pred, obj, ctx);
            state.constantResult = exists ? (byte) 1 : (byte) 2;
            return exists;
        }
        final KeyedMatches memo = state.memo();
        final Boolean cached = memo.memoGet(row.slots, varyingSlots);
        if (cached != null) {
            return cached;
        }
        final int probed = state.adjacencyProbe.test(row, -1L);
        final boolean exists = probed >= 0
                ? probed == 1
                : evaluate(row.source, subj, pred, obj, ctx);
        if (state.membershipProbe != null) {
            state.membershipProbe.recordDirectResult(exists);
        }
        memo.memoPut(row.slots, varyingSlots, exists);
        return exists;
    }

    /**
     * Selects the rows of a batch for which the pattern exists. A wildcard batch probe is tried first; otherwise rows
     * are memo-factored by their two to four varying slots, or evaluated one by one.
     */
    @Override
    public int selectBatch(final NativeBatch batch, final int[] sel, final int n, final RowState scratch) {
        final NativeExecutionContext execution = executionContext(scratch);
        final State state = execution == null
                ? new State()
                : execution.<State>nativeState(this, () -> new State());
        try {
            // A negative result means no wildcard batch applies; otherwise its count of kept rows
            // is the answer.
            final int wildcard = state.selectWildcard(batch, sel, n, scratch, false);
            if (wildcard >= 0) {
                return wildcard;
            }
            // Fewer than two varying slots, or more than four, go row by row; prepared memo keys
            // serve only two to four.
            if (varyingSlots.length < 2 || varyingSlots.length > 4) {
                return selectBatchScalar(batch, sel, n, scratch, state, false);
            }

            KeyedMatches memo = state.memo();
            // Prepares memo keys for all n selected rows before the loop; acceptPrepared then
            // addresses them by the loop index i.
            memo.prepareBatch(batch, sel, n, varyingSlots);
            int w = 0;
            for (int i = 0; i < n; i++) {
                final int physicalRow = sel[i];
                // Copies the batch row into the scratch row and refreshes its bound mask so the
                // probes see this row, not the previous one.
                batch.copyToRow(physicalRow, scratch.slots);
                scratch.recomputeBoundMask();
                if (acceptPrepared(batch, physicalRow, i, scratch, state)) {
                    // w never exceeds i, so writing kept rows to the front of sel only overwrites
                    // entries already read.
                    sel[w++] = physicalRow;
                }
            }
            return w;
        } finally {
            if (execution == null) {
                state.close();
            }
        }
    }

    /**
     * NOT EXISTS selection: the wildcard batch probe when available, otherwise per-row scalar evaluation.
     */
    int selectBatchNegated(final NativeBatch batch, final int[] sel, final int n, final RowState scratch) {
        final NativeExecutionContext execution = executionContext(scratch);
        final State state = execution == null
                ? new State()
                : execution.<State>nativeState(this, () -> new State());
        try {
            // Passes negated through so the wildcard batch selects for NOT EXISTS.
            final int wildcard = state.selectWildcard(batch, sel, n, scratch, true);
            if (wildcard >= 0) {
                return wildcard;
            }
            return selectBatchScalar(batch, sel, n, scratch, state, true);
        } finally {
            if (execution == null) {
                state.close();
            }
        }
    }

    /**
     * Per-row selection: copies each selected row into the scratch row and keeps it when the verdict differs from
     * {@code negated}.
     */
    private int selectBatchScalar(final NativeBatch batch, final int[] selection, final int count,
            final RowState scratch, final State state, final boolean negated) {
        int accepted = 0;
        for (int i = 0; i < count; i++) {
            final int physicalRow = selection[i];
            batch.copyToRow(physicalRow, scratch.slots);
            scratch.recomputeBoundMask();
            // Keeps a row when its verdict differs from negated: EXISTS keeps true verdicts, NOT
            // EXISTS keeps false ones.
            if (accept(scratch, state) != negated) {
                selection[accepted++] = physicalRow;
            }
        }
        return accepted;
    }

    /**
     * Like {@link #accept(RowState)}, but memo lookups use the keys prepared for the current batch.
     */
    private boolean acceptPrepared(final NativeBatch batch, final int physicalRow, final int preparedIndex,
            final RowState row, final State state) {
        if (hasUnboundMarker(row)) {
            return acceptPreparedUnboundMarker(batch, physicalRow, preparedIndex, row, state);
        }
        if (state.adjacencyProbe != null) {
            return acceptPreparedWithAdjacency(batch, physicalRow, preparedIndex, row, state);
        }
        if (state.membershipProbe != null) {
            final int decided = state.membershipProbe.test(row);
            if (decided >= 0) {
                return decided == 1;
            }
        }
        final long subj = s.lookup(row.slots);
        final long pred = p.lookup(row.slots);
        final long obj = o.lookup(row.slots);
        final long ctx = c.lookup(row.slots);
        if (namedContextScope && ctx == 0) {
            // Logically false, but not memoized as a probe verdict.
            return false;
        }

        KeyedMatches memo = state.memo();
        // preparedIndex is the row's position in the selection, matching the keys built by
        // prepareBatch.
        final Boolean cached = memo.memoGetPrepared(batch, physicalRow, varyingSlots, preparedIndex);
        if (cached != null) {
            return cached;
        }
        final boolean exists = evaluate(row.source, subj, pred, obj, ctx);
        if (state.membershipProbe != null) {
            state.membershipProbe.recordDirectResult(exists);
        }
        memo.memoPutPrepared(row.slots, varyingSlots, preparedIndex, exists);
        return exists;
    }

    /**
     * Rows with unbound slots still use the memo, keyed by varying slots including their 0 ids, so
     * rows with the same holes share one store check.
     */
    private boolean acceptUnboundMarker(final RowState row, final State state) {
        final KeyedMatches memo = state.memo();
        final Boolean cached = memo.memoGet(row.slots, varyingSlots);
        if (cached != null) {
            return cached;
        }
        // Each unbound slot becomes -1 so evaluate treats it as a wildcard; the named-graph early
        // exit is not applied on this path.
        final boolean exists = evaluate(row.source, lookupForExists(s, row.slots),
                lookupForExists(p, row.slots), lookupForExists(o, row.slots),
                lookupForExists(c, row.slots));
        memo.memoPut(row.slots, varyingSlots, exists);
        return exists;
    }

    private boolean acceptPreparedUnboundMarker(final NativeBatch batch, final int physicalRow,
            final int preparedIndex, final RowState row, final State state) {
        final KeyedMatches memo = state.memo();
        final Boolean cached = memo.memoGetPrepared(batch, physicalRow, varyingSlots, preparedIndex);
        if (cached != null) {
            return cached;
        }
        final boolean exists = evaluate(row.source, lookupForExists(s, row.slots),
                lookupForExists(p, row.slots), lookupForExists(o, row.slots),
                lookupForExists(c, row.slots));
        memo.memoPutPrepared(row.slots, varyingSlots, preparedIndex, exists);
        return exists;
    }

    /**
     * True if any varying slot holds 0, the unbound marker.
     */
    private boolean hasUnboundMarker(final RowState row) {
        for (int slot : varyingSlots) {
            if (row.slots[slot] == 0L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Batch form: one selected row with a 0 in any varying slot is enough to turn off the wildcard
     * batch path for the whole batch.
     */
    private boolean hasUnboundMarker(final NativeBatch batch, final int[] selection, final int count) {
        for (int i = 0; i < count; i++) {
            final int physicalRow = selection[i];
            for (int slot : varyingSlots) {
                if (batch.get(slot, physicalRow) == 0L) {
                    return true;
                }
            }
        }
        return false;
    }

    // Maps an unbound slot (id 0) to the wildcard -1.
    private static long lookupForExists(final Term term, final long[] slots) {
        // Only terms with a slot map 0 to -1; a term without a slot already yields its constant or
        // -1.
        final long id = term.lookup(slots);
        return term.hasSlot() && id == 0L ? -1L : id;
    }

    private boolean acceptPreparedWithAdjacency(final NativeBatch batch, final int physicalRow,
            final int preparedIndex, final RowState row, final State state) {
        if (state.membershipProbe != null) {
            final int decided = state.membershipProbe.test(row);
            if (decided >= 0) {
                return decided == 1;
            }
        }
        final long subj = s.lookup(row.slots);
        final long pred = p.lookup(row.slots);
        final long obj = o.lookup(row.slots);
        final long ctx = c.lookup(row.slots);
        if (namedContextScope && ctx == 0) {
            return false;
        }
        final KeyedMatches memo = state.memo();
        final Boolean cached = memo.memoGetPrepared(batch, physicalRow, varyingSlots, preparedIndex);
        if (cached != null) {
            return cached;
        }
        final int probed = state.adjacencyProbe.test(row, -1L);
        final boolean exists = probed >= 0
                ? probed == 1
                : evaluate(row.source, subj, pred, obj, ctx);
        if (state.membershipProbe != null) {
            state.membershipProbe.recordDirectResult(exists);
        }
        memo.memoPutPrepared(row.slots, varyingSlots, preparedIndex, exists);
        return exists;
    }

    /**
     * Per-execution state: probes created once, a memo built on first use, a wildcard batch
     * attempted at most once, and the cached verdict for patterns without varying slots. Closing
     * it closes the adjacency probe and the wildcard batch.
     */
    private final class State implements AutoCloseable {

        final PatternMembershipProbe membershipProbe;
        final AdjacencyIntersectionProbe adjacencyProbe;
        KeyedMatches memo;
        LmdbWildcardPredicateBatch.ExistenceBatch wildcardBatch;
        boolean wildcardAttempted;
        byte constantResult;

        State() {
            // Either probe may be null; every path checks before using it.
            membershipProbe = PatternMembershipProbe.tryCreate(s, p, o, c, contexts, namedContextScope);
            adjacencyProbe = AdjacencyIntersectionProbe.tryCreate(s, p, o, c, contexts, namedContextScope);
        }

        int selectWildcard(final NativeBatch batch, final int[] selection, final int count, final RowState row,
                final boolean negated) {
            if (hasUnboundMarker(batch, selection, count)) {
                return -1;
            }
            // The flag, not wildcardBatch, records the attempt, so a failed creation is not
            // retried for this State.
            if (!wildcardAttempted) {
                wildcardAttempted = true;
                wildcardBatch = LmdbWildcardPredicateBatch.ExistenceBatch.tryCreate(s, p, o, c, contexts,
                        namedContextScope, row, batch.capacity);
            }
            return wildcardBatch == null
                    ? -1
                    : wildcardBatch.select(batch, selection, count, negated);
        }

        KeyedMatches memo() {
            if (memo == null) {
                // Created on first use, keyed by as many ids as there are varying slots, and set
                // to hold verdicts.
                memo = new KeyedMatches(varyingSlots.length, 256).withVerdicts();
            }
            return memo;
        }

        @Override
        public void close() {
            if (adjacencyProbe != null) {
                adjacencyProbe.close();
            }
            if (wildcardBatch != null) {
                wildcardBatch.close();
            }
        }
    }

    /**
     * Tests whether any statement matches the pattern; {@code -1} is a wildcard.
     */
    boolean evaluate(NativeLmdbQuerySource source, long subj, long pred, long obj, long ctx) {
        try {
            // Fixed contexts: a bound graph must be one of them, while an unbound graph (-1)
            // succeeds on the first fixed context holding a match.
            if (contexts.isFixed()) {
                if (ctx != -1L) {
                    return contexts.contains(ctx) && source.has(subj, pred, obj, ctx);
                }
                // An unbound graph tries each fixed context.
                for (long fixedContext : contexts.ids) {
                    if (source.has(subj, pred, obj, fixedContext)) {
                        return true;
                    }
                }
                return false;
            }
            // Without fixed contexts and inside a named scope, a wildcard graph lookup can return
            // default-graph quads, so the scan skips those with context 0.
            if (namedContextScope && ctx == -1L) {
                // Only statements in a named graph (context id != 0) count as witnesses.
                try (RecordIterator records = source.statements(subj, pred, obj, ctx)) {
                    // Poll the cancellation deadline while scanning.
                    for (int tick = 1;; tick++) {
                        long[] quad = records.next();
                        if (quad == null) {
                            return false;
                        }
                        LmdbNativeProbeDeadline.poll(tick);
                        if (quad[3] != 0L) {
                            return true;
                        }
                    }
                }
            }
            // Every other case is a plain existence check with the ids as given, including a bound
            // graph in a named scope.
            return source.has(subj, pred, obj, ctx);
        } catch (IOException e) {
            // I/O failures from the store surface as SailException.
            throw new SailException(e);
        }
    }

    /**
     * Only rows whose source is a SyntheticValueSource carry an execution context; any other
     * source gives null, which makes each caller use a throwaway State.
     */
    private static NativeExecutionContext executionContext(final RowState row) {
        return row.source instanceof SyntheticValueSource synthetic
                ? synthetic.executionContext()
                : null;
    }
}
