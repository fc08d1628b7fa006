/*
 * A slot plan that produces nothing: it opens the shared empty cursor, binds no slots (mask 0) and
 * estimates zero work.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class EmptyPlan implements SlotPlan {
	static final EmptyPlan INSTANCE = new EmptyPlan();

	@Override
	public RowCursor open(RowState row) {
		return EmptyCursor.INSTANCE;
	}

	@Override
	public long producedMask() {
		return 0L;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.ZERO;
	}
}
