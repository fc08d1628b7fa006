/*
 * Yields at most one row: the fixed subject and object ids bound to their slots, with a negative
 * slot skipping that side. The bindings stay until the next call to next or close rolls them back.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class ZeroLengthIdentityCursor implements RowCursor {

	private final RowState row;
	private final int subjSlot;
	private final long subjId;
	private final int objSlot;
	private final long objId;

	private boolean done;
	private int mark = -1;

	ZeroLengthIdentityCursor(RowState row, int subjSlot, long subjId, int objSlot, long objId) {
		this.row = row;
		this.subjSlot = subjSlot;
		this.subjId = subjId;
		this.objSlot = objSlot;
		this.objId = objId;
	}

	@Override
	public boolean next() {
		release();
		if (done) {
			return false;
		}
		done = true;
		int m = row.mark();
		// Short-circuit order means a failed object bind leaves the subject bound, which the
		// rollback below undoes.
		if ((subjSlot < 0 || row.bind(subjSlot, subjId))
				&& (objSlot < 0 || row.bind(objSlot, objId))) {
			mark = m;
			return true;
		}
		row.rollback(m);
		return false;
	}

	private void release() {
		if (mark >= 0) {
			row.rollback(mark);
			mark = -1;
		}
	}

	@Override
	public void close() {
		release();
	}
}
