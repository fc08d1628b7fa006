package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Tuple-to-batch adapter: fills dense {@link NativeBatch} rows by pulling tuples from a {@link RowCursor} that binds
 * into {@link RowState}'s slots.
 */
@Experimental
final class RowBatchCursor implements BatchCursor {

	final RowCursor delegate;
	final RowState row;
	/** The last filled batch; its final row is copied back into {@link #row}'s slots before the next fill or close. */
	NativeBatch activeBatch;
	/**
	 * -1 whenever activeBatch is null.
	 */
	int activeRow = -1;
	boolean closed;

	RowBatchCursor(RowCursor delegate, RowState row) {
		this.delegate = delegate;
		this.row = row;
	}

	@Override
	public int fill(NativeBatch batch) throws IOException {
		// Put the previous batch's last row back into the row's slots before the delegate advances.
		restoreActive();
		// The batch is cleared even after close, so a caller never sees stale rows.
		batch.clear();
		if (closed) {
			return 0;
		}
		int count = 0;
		while (count < batch.capacity) {
			if (!delegate.next()) {
				break;
			}
			// The delegate binds each row into the shared slots, so it is copied out before the
			// next advance overwrites it.
			batch.copyFromRow(row.slots, count++);
		}
		batch.finishRows(count);
		if (count == 0) {
			return 0;
		}
		activeBatch = batch;
		// The slots may change after this row, through the final next() call or the consumer.
		// restoreActive writes this row back.
		activeRow = count - 1;
		return count;
	}

	void restoreActive() {
		if (activeBatch != null) {
			activeBatch.copyToRow(activeRow, row.slots);
			// The slots were written directly, so the bound mask must be recomputed.
			row.recomputeBoundMask();
			activeBatch = null;
			activeRow = -1;
		}
	}

	@Override
	public void close() {
		// A repeated close does nothing and does not close the delegate twice.
		if (!closed) {
			closed = true;
			restoreActive();
			delegate.close();
		}
	}
}
