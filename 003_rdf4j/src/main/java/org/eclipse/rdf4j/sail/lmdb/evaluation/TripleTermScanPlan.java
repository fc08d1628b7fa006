package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Slot plan that scans the triple terms matching an anchor shape via {@link NativeLmdbQuerySource#tripleTerms}. Each
 * anchor component is read from the row when it has a slot, and taken from the resolved constant otherwise.
 */
@Experimental
final class TripleTermScanPlan implements SlotPlan {

	// Target slots this plan populates; negative when the component has no slot.
	final int subjSlot;
	final int predSlot;
	final int objSlot;
	final int exprSlot;
	// Anchor constants (resolved ids), used for components without a slot.
	final long subjConst;
	final long predConst;
	final long objConst;
	final long exprConst;
	// When an anchor constant could not be resolved, the pattern can never match; every open returns EMPTY.
	final boolean constantMiss;

	/**
	 * One bit per slot this plan fills, in the same layout as the row's slot numbering.
	 */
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
		long mask = 0L;
		// Slot numbers must stay below 64, or the shift wraps onto a lower bit.
		if (subjSlot >= 0)
			mask |= 1L << subjSlot;
		if (predSlot >= 0)
			mask |= 1L << predSlot;
		if (objSlot >= 0)
			mask |= 1L << objSlot;
		if (exprSlot >= 0)
			mask |= 1L << exprSlot;
		this.producedMask = mask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		if (constantMiss) {
			// Returns before any store access, because an unresolved constant cannot match.
			return EmptyCursor.INSTANCE;
		}
		// Only subject, predicate and object anchor the scan. The expression component is not part
		// of the lookup.
		long subj = subjSlot >= 0 ? row.slots[subjSlot] : subjConst;
		long pred = predSlot >= 0 ? row.slots[predSlot] : predConst;
		long obj = objSlot >= 0 ? row.slots[objSlot] : objConst;
		RecordIterator terms = row.source.tripleTerms(subj, pred, obj, row.cursorCancellation());
		return new TripleTermScanCursor(this, row, terms);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
