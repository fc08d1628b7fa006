/*
 * Wraps a batch source with one filter. fill keeps refilling from the source until the filter
 * keeps at least one row, and passes a running total of selected rows seen to applyFilter. When
 * the source runs dry, fill closes this cursor and returns 0. wrapAll stacks several filters.
 * close shuts the source and the filter, always restores the row slots captured at construction,
 * and rethrows the first failure with later ones suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Applies a vectorized Filter predicate to selection batches. The fill loop pulls from the wrapped batch source and
 * skips batches where every selected row is rejected (so empty batches are never returned).
 */
@Experimental
final class FilterBatchCursor implements WeightedBatchCursor {
	final BatchCursor arg;
	final NativeBooleanFilter filter;
	final RowState row;
	/**
	 * Snapshot of the row slots at construction, written back on close so filtering leaves no
	 * bindings behind.
	 */
	final long[] entrySlots;
	/**
	 * Slots the filter reads; the three-argument constructor passes every slot.
	 */
	final long readMask;
	/**
	 * Running count of rows selected before filtering, summed over all batches pulled so far.
	 */
	long observedRows;
	boolean closed;

	FilterBatchCursor(BatchCursor arg, NativeBooleanFilter filter, RowState row) {
		this(arg, filter, row, LmdbNativeSpecialization.allSlotsMask(row.slots.length));
	}

	FilterBatchCursor(BatchCursor arg, NativeBooleanFilter filter, RowState row, long readMask) {
		this.arg = arg;
		this.filter = filter;
		this.row = row;
		this.entrySlots = Arrays.copyOf(row.slots, row.slots.length);
		this.readMask = readMask;
	}

	/**
	 * Each filter wraps the cursor built so far, so the first array entry runs innermost, nearest
	 * the source.
	 */
	static BatchCursor wrapAll(BatchCursor arg, MaskedFilter[] filters, RowState row) {
		for (MaskedFilter filter : filters) {
			arg = new FilterBatchCursor(arg, filter.filter, row, filter.mask);
		}
		return arg;
	}

	@Override
	public int fill(NativeBatch batch) throws IOException {
		if (closed) {
			return 0;
		}
		while (arg.fill(batch) > 0) {
			LmdbNativeProbeDeadline.poll(0);
			observedRows += batch.selectedCount;
			int accepted = LmdbNativeSpecialization.applyFilter(batch, row, filter, observedRows, readMask);
			NativeBatch.FILTER_BATCHES.incrementAndGet();
			// When no rows are accepted, the batch is discarded and refilled rather than returned
			// empty.
			if (accepted > 0) {
				return accepted;
			}
		}
		close();
		return 0;
	}

	@Override
	public long weight(int physicalRow) {
		return arg instanceof WeightedBatchCursor ? ((WeightedBatchCursor) arg).weight(physicalRow) : 1L;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		Throwable failure = null;
		try {
			arg.close();
		} catch (RuntimeException | Error problem) {
			failure = problem;
		}
		try {
			filter.close();
		} catch (RuntimeException | Error problem) {
			if (failure == null) {
				failure = problem;
			} else if (failure != problem) {
				failure.addSuppressed(problem);
			}
		} finally {
			// Restore the slots as they were when this cursor was created.
			System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
			row.recomputeBoundMask();
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}
}
