/*
 * Replays rows buffered as consecutive fixed-width slot groups, row k starting at k*slotCount, by
 * copying each group into the shared row and recomputing its bound mask; close just moves the
 * position to the end.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

final class NativeProbeReplayCursor implements RowCursor {
	private final RowState row;
	private final long[] arena;
	private final int rowCount;
	private final int slotCount;
	private int position;

	NativeProbeReplayCursor(RowState row, long[] arena, int rowCount, int slotCount) {
		this.row = row;
		this.arena = arena;
		this.rowCount = rowCount;
		this.slotCount = slotCount;
	}

	@Override
	public boolean next() {
		if (position >= rowCount) {
			return false;
		}
		System.arraycopy(arena, position * slotCount, row.slots, 0, slotCount);
		row.recomputeBoundMask();
		position++;
		return true;
	}

	@Override
	public void close() {
		position = rowCount;
	}
}
