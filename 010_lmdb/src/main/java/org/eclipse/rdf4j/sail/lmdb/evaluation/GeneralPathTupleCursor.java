/*
 * Walks a stride-3 array of (context, subject, object) ids and binds each triple into the shared
 * RowState. Each call to next first undoes the previous triple's bindings through the saved mark.
 * A triple whose bindings fail is rolled back and skipped. Close undoes whatever the last accepted
 * triple bound.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class GeneralPathTupleCursor implements RowCursor {
	private final RowState row;
	private final GeneralPathPlan plan;
	private final long[] triples;
	private final boolean subjWasBound;
	private final boolean objWasBound;
	private int position;
	/**
	 * Row mark taken before the currently exposed triple was bound; -1 means nothing is
	 * outstanding, so release does nothing.
	 */
	private int mark = -1;

	GeneralPathTupleCursor(RowState row, GeneralPathPlan plan, long[] triples, boolean subjWasBound,
			boolean objWasBound) {
		this.row = row;
		this.plan = plan;
		this.triples = triples;
		this.subjWasBound = subjWasBound;
		this.objWasBound = objWasBound;
	}

	@Override
	public boolean next() {
		release();
		while (position < triples.length) {
			long context = triples[position];
			long subj = triples[position + 1];
			long obj = triples[position + 2];
			position += 3;
			int m = row.mark();
			// The context is always bound. Subject and object are bound only when the caller had
			// not already bound them and the plan has a slot for them, since a negative slot means
			// none. A false bind rejects the whole triple.
			boolean ok = row.bind(plan.ctxSlot, context)
					&& (subjWasBound || plan.subjSlot < 0 || row.bind(plan.subjSlot, subj))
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
