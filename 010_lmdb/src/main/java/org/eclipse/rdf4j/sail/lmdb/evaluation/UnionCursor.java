/*
 * Yields all rows of the left plan, then all rows of the right, on the same row state. The right
 * plan is opened only after the left runs out.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class UnionCursor implements RowCursor {
	final SlotPlan rightPlan;
	final RowState row;
	RowCursor current;
	boolean rightOpened;

	UnionCursor(SlotPlan left, SlotPlan right, RowState row) throws IOException {
		this.rightPlan = right;
		this.row = row;
		this.current = left.open(row);
	}

	@Override
	public boolean next() throws IOException {
		if (current.next()) {
			return true;
		}
		if (!rightOpened) {
			current.close();
			// The left child is closed before the right opens, so only one child is open at a
			// time.
			current = rightPlan.open(row);
			rightOpened = true;
			return current.next();
		}
		return false;
	}

	@Override
	public void close() {
		// Only the current child can still be open, because the left is closed once the right is
		// opened.
		if (current != null) {
			current.close();
		}
	}
}
