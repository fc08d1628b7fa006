/*
 * Turns a NativeUnorderedInput into a row cursor in one of two modes. Without a batch cursor, it
 * advances the input one row at a time and reports a factorized row once per assignment it
 * represents. With a batch, it refills batches and walks each batch's selection vector, copying
 * the chosen physical row into the row slots. Cancellation is polled before and after every
 * advance or fill. Any failure is reported to the input as a failed scalar filter attempt before
 * it is rethrown.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

@Experimental
final class MaterializedUnorderedRowCursor implements RowCursor {

	NativeUnorderedInput input;
	int batchIndex;
	long repeatedFactorizedRows;

	MaterializedUnorderedRowCursor(NativeUnorderedInput input) {
		this.input = input;
	}

	@Override
	public boolean next() throws IOException {
		NativeUnorderedInput active = this.input;
		if (active == null || active.closed) {
			return false;
		}
		if (cancellationRequested(active)) {
			return false;
		}
		try {
			// Without a batch cursor, produce a row at a time,
			// repeating a factorized row once for every
			// additional assignment it represents.
			if (active.batchCursor == null) {
				// The row slots still hold the factorized row, so returning true again is enough.
				// A multiplicity of 3 sets the counter to 2, giving three true results in total.
				if (repeatedFactorizedRows > 0) {
					repeatedFactorizedRows--;
					return true;
				}
				boolean advanced = active.advance();
				if (cancellationRequested(active)) {
					return false;
				}
				// Runs whether or not a row was produced, so the attempt is committed before the
				// end is marked.
				active.commitFactorizedAttemptIfEngaged();
				if (!advanced) {
					active.markExhausted();
					return false;
				}
				active.firstOutput();
				if (active.cursor instanceof FactorizedRowCursor) {
					repeatedFactorizedRows = ((FactorizedRowCursor)active.cursor).multiplicity() - 1L;
				}
				return true;
			}
			// Batches with no selected rows are skipped by refilling. Only a fill that returns 0
			// ends the input.
			while (batchIndex >= active.batch.selectedCount) {
				int filled = active.fill();
				if (cancellationRequested(active)) {
					return false;
				}
				if (filled == 0) {
					active.markExhausted();
					return false;
				}
				batchIndex = 0;
				if (active.batch.selectedCount == 0) {
					continue;
				}
			}
			int physicalRow = active.batch.selection[batchIndex++];
			active.batch.copyToRow(physicalRow, active.row.slots);
			active.row.recomputeBoundMask();
			active.firstOutput();
			return true;
		} catch (IOException | RuntimeException | Error failure) {
			// The second argument is false only for the shared deadline-exceeded instance.
			active.failScalarFilterAttempt(failure, failure != LmdbNativeProbeDeadlineExceeded.INSTANCE);
			throw failure;
		}
	}

	/**
	 * A pending cancellation is recorded on the input as a failure, and next then returns false
	 * instead of throwing.
	 */
	private boolean cancellationRequested(NativeUnorderedInput active) {
		KernelQueryCancelledException signal = active.row.cancellation.pollCancellation();
		if (signal == null) {
			return false;
		}
		active.failScalarFilterAttempt(signal, true);
		return true;
	}

	@Override
	public void close() {
		NativeUnorderedInput active = this.input;
		// The field is cleared first, so a second close does nothing and later next calls return
		// false.
		this.input = null;
		if (active != null) {
			active.close(active.exhausted);
		}
	}
}
