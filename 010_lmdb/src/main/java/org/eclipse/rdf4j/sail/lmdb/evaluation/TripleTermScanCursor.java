/*
 * Walks triple-term records from a RecordIterator, skips records whose term id differs from the
 * plan's constant, and binds subject, predicate, object and term id into the row. A match's
 * bindings stay in place until the next call to next or close rolls them back to the saved mark.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class TripleTermScanCursor implements RowCursor {
	private final TripleTermScanPlan plan;
	private final RowState row;
	private final RecordIterator terms;
	private int activeMark = -1;
	private int probePollTick;

	TripleTermScanCursor(TripleTermScanPlan plan, RowState row, RecordIterator terms) {
		this.plan = plan;
		this.row = row;
		this.terms = terms;
	}

	@Override
	public boolean next() throws IOException {
		release();
		long[] record;
		// Indexes 0 to 3 of each record hold the subject, predicate, object and triple-term ids.
		while ((record = terms.next()) != null) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			long termId = record[3];
			if (plan.exprConst != -1L && plan.exprConst != termId) {
				continue;
			}
			// The mark is taken before binding so a partial bind can be undone when a later
			// component conflicts.
			int mark = row.mark();
			if (bindComponent(plan.subjSlot, record[0])
					&& bindComponent(plan.predSlot, record[1])
					&& bindComponent(plan.objSlot, record[2])
					&& bindComponent(plan.exprSlot, termId)) {
				activeMark = mark;
				return true;
			}
			row.rollback(mark);
		}
		return false;
	}

	/**
	 * A negative slot means the component is not bound here; an id of -1 rejects the whole record.
	 */
	private boolean bindComponent(int slot, long id) {
		if (slot < 0) {
			return true;
		}
		if (id == -1L) {
			return false;
		}
		return row.bind(slot, id);
	}

	private void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

	@Override
	public void close() {
		release();
		terms.close();
	}
}
