package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Pulls the generic subplan one row at a time, either from a live iteration or from buffered rows. Closing the cursor
 * closes the subplan's iteration with it.
 */
@Experimental
final class IslandCursor implements RowCursor {
	private final GenericEvalPlan plan;
	private final RowState row;
	private final CloseableIteration<BindingSet> generic;
	private final Iterator<BindingSet> buffered;
	/**
	 * A value of -1 means no solution's bindings are currently held in the row.
	 */
	private int activeMark = -1;
	private boolean closed;
	private BindingSet pending;

	IslandCursor(GenericEvalPlan plan, RowState row, CloseableIteration<BindingSet> generic,
			Iterator<BindingSet> buffered) {
		this.plan = plan;
		this.row = row;
		this.generic = generic;
		this.buffered = buffered;
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		// Rolls back the previous solution before the next one is bound.
		release();
		try {
			// The source stays attached for the whole pull so values resolve and intern against it.
			try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
				// Cancellation ends the pull as exhaustion: the cursor closes and returns false
				// rather than throwing.
				while (!row.cancellation.isCancellationRequested() && advance()) {
					BindingSet solution = current();
					// The mark is taken before binding, so a rejected solution or a later one is
					// undone back to this point.
					activeMark = row.mark();
					boolean ok = true;
					for (int i = 0; i < plan.outSlots.length; i++) {
						Value value = solution.getValue(plan.outNames[i]);
						if (value == null) {
							// An output that the solution leaves unbound does not touch its slot.
							continue;
						}
						long id = plan.idOfOrIntern(row, value, plan.outSlots[i]);
						// A conflicting value rejects the whole solution, and release below undoes
						// the slots already bound.
						if (!row.bindOrCheckTerm(plan.outSlots[i], id)) {
							ok = false;
							break;
						}
					}
					if (ok) {
						return true;
					}
					release();
				}
				close();
				return false;
			}
		} catch (RuntimeException | Error problem) {
			try {
				close();
			} catch (Throwable cleanup) {
				// The guard avoids self-suppression, for which addSuppressed throws
				// IllegalArgumentException.
				if (cleanup != problem) {
					problem.addSuppressed(cleanup);
				}
			}
			throw problem;
		}
	}

	/** Reads the next upstream binding set from whichever source backs this pull. */
	private boolean advance() {
		if (buffered != null) {
			if (!buffered.hasNext()) {
				return false;
			}
			pending = buffered.next();
			return true;
		}
		try {
			if (!generic.hasNext()) {
				return false;
			}
			pending = generic.next();
			return true;
		} catch (RuntimeException failure) {
			throw plan.normalizeServiceFailure(failure);
		}
	}

	private BindingSet current() {
		return pending;
	}

	@Override
	public void close() {
		// A second close is a no-op, so the error path in next can call it safely.
		if (closed) {
			return;
		}
		closed = true;
		pending = null;
		try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			try {
				release();
			} finally {
				// Buffered cursors have no live iteration to close.
				if (generic != null) {
					generic.close();
				}
			}
		}
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

}
