/*
 * An IdOperand holds either a row slot (slot ≥ 0, constant -1) or a constant id (slot -1), and id
 * reads whichever applies from the row. Constants are always assured, so checkBound is true only
 * for slot operands not created as assured.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** An operand that is either a row slot or a constant id. */
@Experimental
final class IdOperand {
	final int slot;
	final long constant;
	final boolean assured;

	IdOperand(int slot, long constant, boolean assured) {
		this.slot = slot;
		this.constant = constant;
		this.assured = assured;
	}

	static IdOperand slot(int slot) {
		return slot(slot, false);
	}

	static IdOperand slot(int slot, boolean assured) {
		return new IdOperand(slot, -1L, assured);
	}

	static IdOperand constant(long id) {
		return new IdOperand(-1, id, true);
	}

	long id(RowState row) {
		return slot >= 0 ? row.slots[slot] : constant;
	}

	boolean isSlot() {
		return slot >= 0;
	}

	boolean isConstant() {
		return slot < 0;
	}

	boolean checkBound() {
		return isSlot() && !assured;
	}
}
