/*
 * Plan that yields a single row binding no slots, with zero estimated work. Each open creates a
 * new cursor, so the shared instance holds no state.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class SingletonPlan implements SlotPlan {

	static final SingletonPlan INSTANCE = new SingletonPlan();

	@Override
	public RowCursor open(RowState row) {
		return new SingletonCursor();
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
