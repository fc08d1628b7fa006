package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/**
 * Boolean complement of a compiled-ID predicate. RDF4J applies {@code !e} as {@code (!EBV(e))}, while any evaluation
 * error in the operand propagates as error. The adapter may therefore complement page proofs only when the operand is
 * known to be error-free. Capabilities are those of the delegate.
 */
@Experimental
final class NegatedNativeBooleanFilter implements NativeBooleanFilter {
	final NativeBooleanFilter delegate;
	final boolean errorFreeOperand;

	/**
	 * Defaults to not error-free, so this filter provides no page proof.
	 */
	NegatedNativeBooleanFilter(NativeBooleanFilter delegate) {
		this(delegate, false);
	}

	NegatedNativeBooleanFilter(NativeBooleanFilter delegate, boolean errorFreeOperand) {
		this.delegate = delegate;
		this.errorFreeOperand = errorFreeOperand;
	}

	@Override
	public boolean accept(RowState row) {
		return !delegate.accept(row);
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return delegate.capabilities();
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] selection, int count, RowState scratch) {
		// The exists filter has a dedicated negated batch path. Other delegates use the interface
		// default, which is applied to this negating filter.
		if (delegate instanceof StatementPatternExistsFilter exists) {
			return exists.selectBatchNegated(batch, selection, count, scratch);
		}
		return NativeBooleanFilter.super.selectBatch(batch, selection, count, scratch);
	}

	@Override
	public boolean variablePredicateExists() {
		return delegate.variablePredicateExists();
	}

	@Override
	public boolean parallelWorkerForkable() {
		return delegate.parallelWorkerForkable();
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		// An operand error is an error, not false. Complementing its proof would accept rows that
		// must fail, so no proof is offered.
		if (!errorFreeOperand) {
			return null;
		}
		KernelTermKindProof proof = delegate.pageProof(argSlots);
		return proof == null ? null : KernelTermKindProof.not(proof);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		NativeBooleanFilter forked = delegate.forkForParallelWorker();
		// The fork keeps errorFreeOperand and is null whenever the delegate cannot fork.
		return forked == null ? null : new NegatedNativeBooleanFilter(forked, errorFreeOperand);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		NativeBooleanFilter forked = delegate.forkForParallelWorker(context);
		return forked == null ? null : new NegatedNativeBooleanFilter(forked, errorFreeOperand);
	}

	@Override
	public void close() {
		delegate.close();
	}
}
