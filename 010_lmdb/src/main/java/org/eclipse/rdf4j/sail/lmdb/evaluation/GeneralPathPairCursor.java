package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Row stream presenting evaluated {@code (subject, object)} pairs: each row binds only the endpoint slots that were
 * not already bound, and rolls them back before the next row.
 */
@Experimental
final class GeneralPathPairCursor implements RowCursor {

	private final RowState row;
	private final GeneralPathPlan plan;
	private final long[] pairs;
	private final boolean subjWasBound;
	private final boolean objWasBound;
	private int position;
	/**
	 * -1 means this cursor currently holds no bindings.
	 */
	private int mark = -1;

	GeneralPathPairCursor(RowState row, GeneralPathPlan plan, long[] pairs, boolean subjWasBound,
			boolean objWasBound) {
		this.row = row;
		this.plan = plan;
		this.pairs = pairs;
		this.subjWasBound = subjWasBound;
		this.objWasBound = objWasBound;
	}

	@Override
	public boolean next() {
		// The previous pair's bindings must be undone before the next pair is bound.
		release();
		while (position < pairs.length) {
			long subj = pairs[position];
			long obj = pairs[position + 1];
			position += 2;
			int m = row.mark();
			// Endpoints that were already bound or have no slot are left untouched. A pair whose
			// bind conflicts is rolled back and skipped.
			boolean ok = (subjWasBound || plan.subjSlot < 0 || row.bind(plan.subjSlot, subj))
					&& (objWasBound || plan.objSlot < 0 || row.bind(plan.objSlot, obj));
			if (ok) {
				mark = m;
				return true;
			}
			row.rollback(m);
		}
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
