package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Replays one memoised left-join group, binding each stored row's values into the replay slots and skipping absent
 * ({@code -1}) values.
 */
@Experimental
final class MemoReplayCursor implements RowCursor {

	final RowState row;
	final int[] replaySlots;
	final long[][] rows;
	int index;
	int activeMark = -1;

	MemoReplayCursor(RowState row, int[] replaySlots, long[][] rows) {
		this.row = row;
		this.replaySlots = replaySlots;
		this.rows = rows;
	}

	@Override
	public boolean next() {
		// The bindings from the previous replayed row are undone before the next row is bound.
		release();
		while (index < rows.length) {
			long[] values = rows[index++];
			// The mark is taken before binding so that a conflict part way through the row can be
			// rolled back.
			int from = row.mark();
			if (bind(values)) {
				activeMark = from;
				return true;
			}
			row.rollback(from);
		}
		return false;
	}

	boolean bind(long[] values) {
		for (int i = 0; i < replaySlots.length; i++) {
			long value = values[i];
			if (value != -1L
					&& !row.bind(replaySlots[i], value)) {
				return false; // conflicts with a value already bound in the row
			}
		}
		return true;
	}

	@Override
	public void close() {
		release();
		// Moving index to the end makes any later next return false.
		index = rows.length;
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}
}
