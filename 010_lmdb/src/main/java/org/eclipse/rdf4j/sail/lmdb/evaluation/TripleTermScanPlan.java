/*
 * Scans triple terms by subject, predicate and object, each taken from a row slot or from a
 * constant id. open reads those three inputs from the row, runs the lookup on the row's source,
 * and hands the records to a TripleTermScanCursor that filters by the term-id constant and binds
 * the slots.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

@Experimental
final class TripleTermScanPlan implements SlotPlan {
	final int subjSlot;
	final int predSlot;
	final int objSlot;
	final int exprSlot;
	final long subjConst;
	final long predConst;
	final long objConst;
	final long exprConst;
	/**
	 * When set, open returns an empty cursor without any lookup.
	 */
	final boolean constantMiss;
	private final long producedMask;

	TripleTermScanPlan(int subjSlot, int predSlot, int objSlot, int exprSlot,
			long subjConst, long predConst, long objConst, long exprConst, boolean constantMiss) {
		this.subjSlot = subjSlot;
		this.predSlot = predSlot;
		this.objSlot = objSlot;
		this.exprSlot = exprSlot;
		this.subjConst = subjConst;
		this.predConst = predConst;
		this.objConst = objConst;
		this.exprConst = exprConst;
		this.constantMiss = constantMiss;
		// One bit per slot the cursor binds; negative slots stand for constants and add no bit.
		// Example: slots 0, -1, 2 and 5 give mask 0b100101.
		long mask = 0;
		if (subjSlot >= 0) {
			mask |= 1L << subjSlot;
		}
		if (predSlot >= 0) {
			mask |= 1L << predSlot;
		}
		if (objSlot >= 0) {
			mask |= 1L << objSlot;
		}
		if (exprSlot >= 0) {
			mask |= 1L << exprSlot;
		}
		this.producedMask = mask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		if (constantMiss) {
			return EmptyCursor.INSTANCE;
		}
		// The slot values are read once, when the cursor is opened.
		long subj = subjSlot >= 0 ? row.slots[subjSlot] : subjConst;
		long pred = predSlot >= 0 ? row.slots[predSlot] : predConst;
		long obj = objSlot >= 0 ? row.slots[objSlot] : objConst;
		RecordIterator terms = row.source.tripleTerms(subj, pred, obj);
		return new TripleTermScanCursor(this, row, terms);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
