/*
 * On its first close, closes the delegate and publishes the metrics; once closed, next returns
 * false without touching the delegate.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class ExactValuesMultiValueCursor implements RowCursor {
	private final RowCursor delegate;
	private final ExactValuesRuntimeMetrics metrics;
	private boolean closed;

	ExactValuesMultiValueCursor(RowCursor delegate, ExactValuesRuntimeMetrics metrics) {
		this.delegate = delegate;
		this.metrics = metrics;
	}

	@Override
	public boolean next() throws IOException {
		return !closed && delegate.next();
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			try {
				delegate.close();
			} finally {
				metrics.publish();
			}
		}
	}
}
