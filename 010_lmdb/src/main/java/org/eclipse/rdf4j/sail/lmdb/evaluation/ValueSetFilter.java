package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;

/**
 * EXISTS/IN fast path: accepts a slot whose id matches one of the accepted ids, or whose value is RDF-equal to one
 * of the accepted values. Verdicts are memoized per id.
 */
@Experimental
final class ValueSetFilter implements NativeBooleanFilter {

    final int slot;
    final long[] accepted;
    final Value[] queryValues;
    final boolean checkBound;

    // Worker-confined memo state for parallel forks; serial evaluation takes its
    // state from the execution context when one is available.
    final State workerState;

    ValueSetFilter(NativeLmdbQuerySource source, int slot, long[] ids) {
        this(source, slot, ids, null);
    }

    ValueSetFilter(NativeLmdbQuerySource source, int slot, long[] ids, Value[] queryValues) {
        this(source, slot, ids, queryValues, true);
    }

    /**
     * The source argument is not kept. Accepted terms are decoded from whichever source evaluates
     * each row.
     */
    ValueSetFilter(NativeLmdbQuerySource source, int slot, long[] ids, Value[] queryValues, boolean checkBound) {
        this(slot, ids, queryValues, checkBound, false);
    }

    private ValueSetFilter(int slot, long[] ids, Value[] queryValues, boolean checkBound, boolean worker) {
        this.slot = slot;
        this.accepted = ids;
        this.queryValues = queryValues;
        this.checkBound = checkBound;
        // Only forks carry their own State. A serial instance has none, so without an execution
        // context nothing is memoized or cached.
        this.workerState = worker ? new State(ids.length) : null;
    }

    @Override
    public boolean accept(final RowState row) {
        return acceptId(row.slots[slot], row.source, row.positionMask(slot));
    }

    @Override
    public int selectBatch(NativeBatch batch, int[] sel, int n, RowState row) {
        int write = 0;
        // Batch slots are stored column by column, so slot s starts at s * capacity. For example,
        // with slot 2 and capacity 1024, row 5 is at index 2053.
        int base = slot * batch.capacity;
        for (int i = 0; i < n; i++) {
            int index = sel[i];
            if (acceptId(batch.slots[base + index], row.source, row.positionMask(slot))) {
                sel[write++] = index;
            }
        }
        return write;
    }

    @Override
    public long batchReadMask() {
        // Only the filtered slot is read. For example, slot 3 gives mask 0b1000.
        return 1L << slot;
    }

    @Override
    public boolean parallelWorkerForkable() {
        return true;
    }

    @Override
    public ValueSetFilter forkForParallelWorker() {
        // The fork shares the accepted ids and query values but gets a fresh State, so no memo is
        // shared between workers.
        return new ValueSetFilter(slot, accepted, queryValues, checkBound, true);
    }

    @Override
    public ValueSetFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
        return forkForParallelWorker();
    }

    /**
     * True when {@code id} matches any accepted value, accepted terms lazily decoded only until the first match. The
     * verdict is memoized per id when a state is available.
     */
    private boolean acceptId(final long id, final NativeLmdbQuerySource src, final int pos) {
        // An unbound input never matches.
        if (checkBound && id == -1L) {
            return false;
        }
        // Immediate id equality is decidable without decoding either side.
        for (long accepted : accepted) {
            // Id equality alone decides only for ids that safeResourceId admits. Other ids fall
            // through to value comparison.
            if (accepted == id && LmdbNativeAggregateCompiler.safeResourceId(accepted)) {
                return true;
            }
        }
        final State state = state(src);
        // The memo is consulted only after the id scan, so a direct hit never touches it.
        final Boolean cached = state == null ? null : state.memo.memoGet(id);
        if (cached != null) {
            return cached;
        }
        boolean result = false;
        Value probe;
        try {
            probe = src.lazyValue(id, pos);
        } catch (RuntimeException storageError) {
            // A probe that cannot be decoded matches nothing.
            probe = null;
        }
        if (probe != null) {
            for (int c = 0; c < accepted.length; c++) {
                try {
                    final Value constant = acceptedValue(c, src, state);
                    // Comparison is on RDF values, so different ids for equal terms still match.
                    if (constant != null && QueryEvaluationUtil.compareEQ(probe, constant, false)) {
                        result = true;
                        break;
                    }
                } catch (RuntimeException cannotDecode) {
                    // Accepted terms that cannot be decoded or compared are simply not matches;
                    // a later member may still match.
                }
            }
        }
        // Negative verdicts are cached too, including those for undecodable probes, so a failing
        // id is not decoded again.
        if (state != null) {
            state.memo.memoPut(id, result);
        }
        return result;
    }

    private State state(NativeLmdbQuerySource src) {
        if (src instanceof SyntheticValueSource synthetic) {
            NativeExecutionContext context = synthetic.executionContext();
            // With a context, state is kept in the execution context under this filter. Without
            // one, the worker state is used, which is null outside forks.
            return context == null
                    ? workerState
                    : context.nativeState(this, () -> new State(accepted.length));
        }
        return workerState;
    }

    Value acceptedValue(
            int index,
            NativeLmdbQuerySource src,
            State state
    ) {
        if (queryValues != null) {
            // Caller-supplied values are used as given and must align with accepted by index. A
            // null entry is treated as a non-match.
            return queryValues[index];
        }
        // Decoded values are cached per state. A null decode is not cached and is retried on the
        // next call.
        Value value = state == null ? null : state.acceptedValues[index];
        if (value == null) {
            value = src.lazyValue(accepted[index]);
            if (state != null) {
                state.acceptedValues[index] = value;
            }
        }
        return value;
    }

    /**
     * Per-evaluation verdict memo plus lazily decoded accepted values.
     */
    private static final class State {

        final KeyedMatches memo = new KeyedMatches(1, 256)
                .withVerdicts();
        final Value[] acceptedValues;

        State(int acceptedCount) {
            acceptedValues = new Value[acceptedCount];
        }
    }
}
