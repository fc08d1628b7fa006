/*
 * Wraps a compiled boolean predicate so its reported capabilities begin from a validated scalar
 * plan, while evaluation, batch selection, proofs and closing pass straight to the delegate, and
 * worker forks re-wrap each forked delegate with the same plan.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/**
 * Adds the read frame declared by its validated scalar plan to a compiled boolean predicate.
 */
final class PlannedNativeBooleanFilter implements NativeBooleanFilter {
    final NativeBooleanFilter delegate;
    /**
     * Read only for capabilities and worker bindability; evaluation never consults it.
     */
    private final NativeScalarPlan plan;

    PlannedNativeBooleanFilter(NativeBooleanFilter delegate, NativeScalarPlan plan) {
        this.delegate = delegate;
        this.plan = plan;
    }

    @Override
    public NativePredicateCapabilities capabilities() {
        // The plan's scalar capabilities form the base, with the delegate's capabilities added as
        // runtime reads.
        return NativePredicateCapabilities.scalar(plan)
                .withRuntimeReads(delegate.capabilities());
    }

    @Override
    public boolean accept(RowState row) {
        return delegate.accept(row);
    }

    @Override
    public int selectBatch(NativeBatch batch, int[] selection, int count, RowState scratch) {
        return delegate.selectBatch(batch, selection, count, scratch);
    }

    @Override
    public long batchReadMask() {
        return delegate.batchReadMask();
    }

    @Override
    public KernelTermKindProof pageProof(int[] slots) {
        return delegate.pageProof(slots);
    }

    @Override
    public boolean parallelWorkerForkable() {
        // Forkable only when both the plan binds to a worker and the delegate can fork.
        return plan.workerBindable() && delegate.parallelWorkerForkable();
    }

    @Override
    public NativeBooleanFilter forkForParallelWorker() {
        NativeBooleanFilter worker = delegate.forkForParallelWorker();
        // A null fork stays null, so callers still see that forking failed; each wrapper shares
        // the same plan reference.
        return worker == null ? null : new PlannedNativeBooleanFilter(worker, plan);
    }

    @Override
    public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
        NativeBooleanFilter worker = delegate.forkForParallelWorker(context);
        return worker == null ? null : new PlannedNativeBooleanFilter(worker, plan);
    }

    @Override
    public void close() {
        delegate.close();
    }
}
