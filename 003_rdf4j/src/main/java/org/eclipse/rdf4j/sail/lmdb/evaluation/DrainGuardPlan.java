package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Passes through the rows of {@code delegate} while draining {@code drained} once, at the point chosen by the
 * trigger. The drained rows stay invisible: the drain runs under a mark and its bindings are rolled back.
 */
@Experimental
final class DrainGuardPlan implements SlotPlan {

	enum Trigger {
		BEFORE_FIRST_PULL, AFTER_FIRST_ROW, ON_EMPTY
	}

	final SlotPlan delegate;
	final SlotPlan drained;
	final Trigger trigger;

	DrainGuardPlan(SlotPlan delegate, SlotPlan drained, Trigger trigger) {
		this.delegate = delegate;
		this.drained = drained;
		this.trigger = trigger;
	}

	@Override
	public long producedMask() {
		return delegate.producedMask();
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return delegate.estimateRows(row, boundMask);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// Taken before the delegate opens, so the ON_EMPTY rollback also removes bindings made
		// while opening.
		final int entryMark = row.mark();
		final RowCursor delegateCursor = delegate.open(row);
		return new FactorizedRowCursor() {
			private boolean first = true;

			@Override
			public boolean next() throws IOException {
				// The trigger is checked only on the first pull; later pulls go straight to the
				// delegate.
				if (!first) {
					return delegateCursor.next();
				}
				first = false;
				// A cancelled first pull returns no row and neither drains nor pulls.
				if (row.cancellation.isCancellationRequested()) {
					return false;
				}
				if (trigger == Trigger.BEFORE_FIRST_PULL) {
					drain(row);
				}
				boolean result = delegateCursor.next();
				// AFTER_FIRST_ROW keeps the delegate's row bindings, because drain rolls back only
				// to its own mark.
				if (trigger == Trigger.AFTER_FIRST_ROW && result) {
					drain(row);
				} else if (trigger == Trigger.ON_EMPTY && !result
						&& !row.cancellation.isCancellationRequested()) {
					// Discard bindings left by the empty delegate pull before draining.
					row.rollback(entryMark);
					drain(row);
				}
				return result;
			}

			@Override
			public long multiplicity() {
				// Cursors without weights count each row once.
				return delegateCursor instanceof FactorizedRowCursor weighted
						? weighted.multiplicity()
						: 1;
			}

			@Override
			public NativeExpressionDomainPolicy.Input expressionInput() {
				return delegateCursor.expressionInput();
			}

			@Override
			public void close() {
				delegateCursor.close();
			}
		};
	}

	void drain(RowState row) throws IOException {
		int mark = row.mark();
		try (RowCursor cursor = drained.open(row)) {
			while (row.advance(cursor)) {
				// Side effects fire on advance; discard each row.
			}
		} finally {
			row.rollback(mark);
		}
	}

	@Override
	public String toString() {
		return "DrainGuard(trigger=" + trigger + ", delegate=" + delegate + ", drained=" + drained + ")";
	}
}
