/*
 * Replays buffered rows in the order given by an index array, copying one per next call into the
 * caller's array; close moves position to the end, so later calls return false.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

final class InMemorySortedRows implements NativeSortedRows {
	final NativeSortBuffer buffer;
	final int[] order;
	int position;

	InMemorySortedRows(NativeSortBuffer buffer, int[] order) {
		this.buffer = buffer;
		this.order = order;
	}

	@Override
	public boolean next(long[] target) {
		if (position >= order.length) {
			return false;
		}
		buffer.copyRow(order[position++], target);
		return true;
	}

	@Override
	public void close() {
		position = order.length;
	}
}
