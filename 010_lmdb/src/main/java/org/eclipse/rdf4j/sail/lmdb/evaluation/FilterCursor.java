/*
 * Advances the argument until the filter accepts the current row. For each test, the argument is
 * installed as the row's expression producer and the previous producer is restored afterwards.
 * Deadline and cancellation are polled for each row. A null row skips polling and the producer
 * handoff. When the row carries a scalar filter attempt, filter calls are counted and recorded
 * once on close, after the argument and the filter; close failures are collected through
 * closeResource and raised at the end.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Streaming row filter. Advances the source cursor until the predicate holds or the source is exhausted.
 */
@Experimental
final class FilterCursor implements FactorizedRowCursor {

	final RowCursor arg;
	final NativeBooleanFilter filter;
	final RowState row;
	final NativeScalarFilterAttempt scalarFilterAttempt;
	boolean closed;
	long scalarFilterCalls;
	int probePollTick;

	FilterCursor(RowCursor arg, NativeBooleanFilter filter, RowState row) {
		this.arg = arg;
		this.filter = filter;
		this.row = row;
		scalarFilterAttempt = row == null ? null : row.scalarFilterAttempt;
	}

	@Override
	public boolean next() throws IOException {
		while (arg.next()) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			if (row != null) {
				row.cancellation.poll(probePollTick);
			}
			RowCursor previous = row == null ? null : row.expressionProducer;
			if (row != null) {
				row.expressionProducer = arg;
			}
			try {
				if (scalarFilterAttempt != null) {
					// Counts only attempted filter calls, accepted or not, for the single record
					// made on close.
					scalarFilterCalls++;
				}
				if (filter.accept(row)) {
					return true;
				}
			} finally {
				if (row != null) {
					row.expressionProducer = previous;
				}
			}
		}
		// Exhaustion returns false and leaves closing to the caller.
		return false;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		failure = KernelRuntime.closeResource(arg, failure);
		failure = KernelRuntime.closeResource(filter::close, failure);
		if (scalarFilterAttempt != null && scalarFilterCalls != 0L) {
			final long calls = scalarFilterCalls;
			failure = KernelRuntime.closeResource(() -> scalarFilterAttempt.record(calls), failure);
			// Cleared once recorded, so the same calls are never reported twice.
			scalarFilterCalls = 0L;
		}
		if (failure != null) {
			NativeContextClosingIteration.throwFailure(failure);
		}
	}

	@Override
	public long multiplicity() {
		// Passes the argument's multiplicity through, since filtering keeps or drops whole rows.
		return arg instanceof FactorizedRowCursor
				? ((FactorizedRowCursor) arg).multiplicity()
				: 1L;
	}

	@Override
	public NativeExpressionDomainPolicy.Input expressionInput() {
		return arg.expressionInput();
	}
}
