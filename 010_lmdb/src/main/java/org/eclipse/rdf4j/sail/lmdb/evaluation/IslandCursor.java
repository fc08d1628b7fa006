package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Runs a subtree through the generic evaluator and binds each solution's output values into the row slots.
 */
@Experimental
final class IslandCursor implements RowCursor {
	private final GenericEvalPlan plan;
	private final RowState row;
	private final CloseableIteration<BindingSet> generic;
	private final Iterator<BindingSet> buffered;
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

	/**
	 * Each candidate is attached to the row as one unit: every output slot is checked for consistency (or bound).
	 * A candidate that fails is rolled back and leaves no slot assigned. The active mark lasts until the next call.
	 */
	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		// Rolls back the previous solution's bindings before the next one is tried.
		release();
		try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			// Cancellation is treated like exhaustion: the loop ends and the cursor closes.
			while (!row.cancellation.isCancellationRequested() && advance()) {
				final BindingSet solution = current();
				// A fresh mark per candidate lets a rejected candidate be undone completely.
				activeMark = row.mark();
				boolean ok = true;
				/* Only names the evaluator actually produced are checked -- an absent name is unbound, not
				 * a conflict, and the slot keeps whatever it already holds. */
				for (int i = 0; i < plan.outSlots.length; i++) {
					final Value v = solution.getValue(plan.outNames[i]);
					if (v != null) {
						/* Resolve the value to an id, interning it if needed; a differing bound slot rejects
						 * the candidate. */
						final long id = plan.idOfOrIntern(row, v, plan.outSlots[i]);
						if (!row.bindOrCheckTerm(plan.outSlots[i], id)) {
							ok = false;
							break;
						}
					}
				}
				if (ok) {
					return true;
				}
				release();
			}
			close();
			return false;
		} catch (RuntimeException | Error problem) {
			try {
				close();
			} catch (Throwable cleanup) {
				if (cleanup != problem) {
					problem.addSuppressed(cleanup);
				}
			}
			throw problem;
		}
	}

	private boolean advance() {
		// When a buffer is given, generic is never read here, though close still closes it.
		if (buffered != null) {
			if (!buffered.hasNext()) {
				return false;
			}
			pending = buffered.next();
			return true;
		}
		if (!generic.hasNext()) {
			return false;
		}
		pending = generic.next();
		return true;
	}

	private BindingSet current() {
		return pending;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		pending = null;
		try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			try {
				// The finally block closes generic even if rolling back the row throws.
				release();
			} finally {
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
