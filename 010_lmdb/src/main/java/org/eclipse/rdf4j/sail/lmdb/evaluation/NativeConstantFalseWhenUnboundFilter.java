/*
 * Wraps another filter and rejects each row whose base binding set is null or lacks any required
 * name, delegating every other row to the wrapped filter. Forks wrap the forked filter with the
 * same names, and capabilities, forkability and closing come from the wrapped filter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

@Experimental
final class NativeConstantFalseWhenUnboundFilter implements NativeBooleanFilter {
	final String[] requiredNames;
	final NativeBooleanFilter fallback;

	NativeConstantFalseWhenUnboundFilter(String[] requiredNames, NativeBooleanFilter fallback) {
		this.requiredNames = requiredNames;
		this.fallback = fallback;
	}

	/**
	 * Returns true as soon as any required binding is absent. With no required names it returns
	 * false for any base, even a null one.
	 */
	boolean constantFalse(BindingSet base) {
		for (String name : requiredNames) {
			if (base == null || !base.hasBinding(name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean accept(RowState row) {
		// Short-circuits, so the wrapped filter is never evaluated for rows that are rejected
		// because a binding is missing.
		return !constantFalse(row.base) && fallback.accept(row);
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return fallback.capabilities();
	}

	@Override
	public boolean parallelWorkerForkable() {
		return fallback.parallelWorkerForkable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter forked = fallback.forkForParallelWorker();
		// A null fork from the wrapped filter means it cannot be forked, and that null is passed
		// on without a wrapper.
		return forked == null ? null : new NativeConstantFalseWhenUnboundFilter(requiredNames, forked);
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		// The wrapped filter's proof is conjoined with an unknown proof; a null proof stays null.
		KernelTermKindProof proof = fallback.pageProof(argSlots);
		return proof == null ? null
				: KernelTermKindProof.and(KernelTermKindProof.unknown(), proof);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter forked = fallback.forkForParallelWorker(context);
		return forked == null ? null
				: new NativeConstantFalseWhenUnboundFilter(requiredNames, forked);
	}

	@Override
	public void close() {
		fallback.close();
	}
}
