package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelTermKindProof;

/** Borrowed view that delegates; the owner remains the resource holder. */
@Experimental
final class NonOwningAdaptiveFilter implements NativeBooleanFilter {
	private final NativeBooleanFilter delegate;

	/**
	 * Takes no ownership. The owner must keep the delegate open for as long as this view is in
	 * use.
	 */
	NonOwningAdaptiveFilter(NativeBooleanFilter delegate) {
		this.delegate = delegate;
	}

	/**
	 * Methods not overridden here fall to the interface defaults, not to the delegate.
	 */
	@Override
	public boolean accept(RowState row) {
		return delegate.accept(row);
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		return delegate.selectBatch(batch, sel, n, scratch);
	}

	@Override
	public long batchReadMask() {
		return delegate.batchReadMask();
	}

	@Override
	public KernelTermKindProof pageProof(int[] argSlots) {
		return delegate.pageProof(argSlots);
	}

	@Override
	public void close() {
		// The delegate is owned elsewhere; closing it here would close it twice.
	}
}
