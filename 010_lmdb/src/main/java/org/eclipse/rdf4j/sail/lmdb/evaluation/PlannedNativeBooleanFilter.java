/*
 * Wraps another native boolean filter: row and batch evaluation, read masks, page proofs and
 * closing all go straight to the delegate, while capabilities come from the attached scalar plan.
 * Worker forks stay wrapped with the same plan. A fork is offered only when the plan allows worker
 * binding and the delegate is forkable.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

final class PlannedNativeBooleanFilter implements NativeBooleanFilter {

	final NativeBooleanFilter delegate;
	private final NativeScalarPlan plan;

	PlannedNativeBooleanFilter(NativeBooleanFilter delegate, NativeScalarPlan plan) {
		this.delegate = delegate;
		this.plan = plan;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return NativePredicateCapabilities.scalar(plan);
	}

	@Override
	public boolean accept(RowState row) {
		return delegate.accept(row);
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] selection,
			int selectedRows, RowState rowScratch) {
		return delegate.selectBatch(batch, selection, selectedRows, rowScratch);
	}

	@Override
	public long batchReadMask() {
		return delegate.batchReadMask();
	}

	@Override
	public KernelTermKindProof pageProof(int[] slotsByQuadIndex) {
		return delegate.pageProof(slotsByQuadIndex);
	}

	@Override
	public boolean parallelWorkerForkable() {
		// The plan is checked first, so the delegate is not asked when the plan is not
		// worker-bindable.
		return plan.workerBindable() && delegate.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter fork = delegate.forkForParallelWorker();
		// A null fork from the delegate is returned as null rather than wrapped.
		return fork == null ? null : new PlannedNativeBooleanFilter(fork, plan);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter fork = delegate.forkForParallelWorker(context);
		return fork == null ? null : new PlannedNativeBooleanFilter(fork, plan);
	}

	@Override
	public void close() {
		delegate.close();
	}
}
