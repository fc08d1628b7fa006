/*
 * Adapts a batch cursor to one-row-at-a-time access: it fills a batch sized to the row's slot
 * count, walks its selection vector, and copies each selected row back into the shared row slots.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** RowCursor adapter over a batch merge join cursor, one row at a time. */
@Experimental
final class MergeOrderedRowCursor implements RowCursor {

	final BatchCursor delegate;
	final RowState row;
	final NativeBatch batch;
	int batchIndex;
	boolean closed;

	MergeOrderedRowCursor(BatchCursor delegate, RowState row) {
		this.delegate = delegate;
		this.row = row;
		this.batch = new NativeBatch(row.slots.length, NativeBatch.configuredRows());
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		// Refills while no selected rows are left unread; a fill that returns 0 ends iteration.
		while (batchIndex >= batch.selectedCount) {
			if (delegate.fill(batch) == 0) {
				return false;
			}
			batchIndex = 0;
		}
		// selection maps a position in the batch to a physical row; the bound mask is recomputed
		// because the copy changes the row's slots.
		int rowIndex = batch.selection[batchIndex++];
		batch.copyToRow(rowIndex, row.slots);
		row.recomputeBoundMask();
		return true;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			delegate.close();
		}
	}
}
