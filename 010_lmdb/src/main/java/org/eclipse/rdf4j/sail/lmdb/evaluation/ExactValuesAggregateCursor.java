/*
 * Passes rows through from a delegate and records each row's weight as matched rows. The weight is
 * the delegate's multiplicity when it is factorized, otherwise 1.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class ExactValuesAggregateCursor implements FactorizedRowCursor {
	private final RowCursor delegate;
	private final ExactValuesRuntimeMetrics metrics;
	/**
	 * Valid only after next has returned true.
	 */
	private long weight;

	ExactValuesAggregateCursor(RowCursor delegate, ExactValuesRuntimeMetrics metrics) {
		this.delegate = delegate;
		this.metrics = metrics;
	}

	@Override
	public boolean next() throws IOException {
		if (!delegate.next()) {
			return false;
		}
		weight = delegate instanceof FactorizedRowCursor factorized ? factorized.multiplicity() : 1L;
		// metrics must be non-null here, although ExactValuesRuntimeMetrics.create can return
		// null.
		metrics.recordMatchedRows(weight);
		return true;
	}

	@Override
	public void close() {
		delegate.close();
	}

	@Override
	public long multiplicity() {
		return weight;
	}
}
