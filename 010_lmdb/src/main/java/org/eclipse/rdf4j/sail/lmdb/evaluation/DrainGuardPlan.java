package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Wraps a {@link #delegate} plan and fully drains the {@link #drained} plan once per opened cursor, either before the
 * delegate's first row or right after the delegate produces its first row. Row state is rolled back to its mark after
 * the drain.
 */
@Experimental
final class DrainGuardPlan implements SlotPlan {
	final SlotPlan delegate;
	final SlotPlan drained;
	final boolean drainBeforeDelegate;

	DrainGuardPlan(SlotPlan delegate, SlotPlan drained, boolean drainBeforeDelegate) {
		this.delegate = delegate;
		this.drained = drained;
		this.drainBeforeDelegate = drainBeforeDelegate;
	}

	@Override
	public long producedMask() {
		return delegate.producedMask();
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		RowCursor delegateCursor = delegate.open(row);
		return new RowCursor() {
			private boolean drainedOnce;

			@Override
			public boolean next() throws IOException {
				// The drain runs at most once for each cursor opened.
				if (drainBeforeDelegate && !drainedOnce) {
					drainedOnce = true;
					drain(row);
				}
				boolean result = delegateCursor.next();
				// In the after-first-row mode an empty delegate never triggers the drain.
				if (result && !drainBeforeDelegate && !drainedOnce) {
					drainedOnce = true;
					drain(row);
				}
				return result;
			}

			@Override
			public void close() {
				// Drained cursors are closed within drain, so only the delegate's cursor is left
				// to close here.
				delegateCursor.close();
			}
		};
	}

	void drain(RowState row) throws IOException {
		int mark = row.mark();
		try (RowCursor cursor = drained.open(row)) {
			//noinspection StatementWithEmptyBody
			while (cursor.next()) {
			}
		} finally {
			// Rolled back even when draining throws, so slots bound by the drained plan never leak
			// into the delegate's rows.
			row.rollback(mark);
		}
	}

	@Override
	public String toString() {
		return "DrainGuard(delegate=" + delegate + ", drained=" + drained + ")";
	}
}
