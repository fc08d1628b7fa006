package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Collects a kernel's output rows for ORDER BY with OFFSET and LIMIT: rows are sorted by their key columns (by
 * value through the hooks, or by id), and with a limit only the first offset + limit rows are kept while rows
 * arrive. After {@link #finish()} the window of rows is read out with {@link #fill(long[], int)}.
 */
final class KernelOrderSink implements AutoCloseable {

	private final int stride;
	private final int[] orderKeys;
	private final boolean[] descending;
	private final KernelHooks hooks;
	private final Runnable poll;
	private final long offset;
	private final long limit;
	private final int cap;
	private long[] rows;
	private int count;
	private int position;
	private boolean finished;

	KernelOrderSink(int stride, int[] orderKeys, boolean[] descending, KernelHooks hooks,
			KernelCancellation cancellation, long offset, long limit) {
		this.stride = stride;
		this.orderKeys = orderKeys;
		this.descending = descending;
		this.hooks = hooks;
		this.poll = cancellation == null ? null : KernelRuntime.cancellationPoll(cancellation);
		this.offset = offset;
		this.limit = limit;
		this.cap = limit < 0 ? -1 : NativeSliceMath.boundedInt(NativeSliceMath.limitPlusOffset(limit, offset));
		rows = new long[Math.max(stride, 1) * 64];
	}

	void add(long[] row) {
		if (finished) {
			throw new IllegalStateException("ordered rows are finished");
		}
		if (cap == 0) {
			return;
		}
		if ((count + 1) * stride > rows.length) {
			if (cap > 0 && count >= 2 * cap) {
				count = select(cap);
			} else {
				rows = Arrays.copyOf(rows, rows.length * 2);
			}
		}
		System.arraycopy(row, 0, rows, count * stride, stride);
		count++;
	}

	private int select(int keep) {
		if (orderKeys == null) {
			return Math.min(count, keep);
		}
		return KernelRuntime.topKRows(rows, count, stride, orderKeys, descending, hooks, keep, poll);
	}

	/** Orders the rows and applies the offset and limit. */
	void finish() {
		if (finished) {
			return;
		}
		finished = true;
		if (cap >= 0) {
			count = select(cap);
		} else if (orderKeys != null) {
			KernelRuntime.sortRows(rows, count, stride, orderKeys, descending, hooks, poll);
		}
		position = (int) Math.min(count, Math.max(0L, offset));
	}

	/** Copies up to {@code maxRows} of the remaining rows and returns how many. */
	int fill(long[] buffer, int maxRows) {
		finish();
		int rowsOut = Math.min(maxRows, count - position);
		if (rowsOut <= 0) {
			return 0;
		}
		System.arraycopy(rows, position * stride, buffer, 0, rowsOut * stride);
		position += rowsOut;
		return rowsOut;
	}

	@Override
	public void close() {
		rows = new long[0];
		count = 0;
		position = 0;
		finished = true;
	}
}
