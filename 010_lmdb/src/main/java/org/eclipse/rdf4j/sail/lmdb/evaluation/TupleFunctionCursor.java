/*
 * Turns each value list from a tuple function into row bindings. A value must equal its constant,
 * if there is one, and any value already visible for its slot; it is then interned to an id and
 * bound. A tuple failing any check is rolled back to its mark and skipped. An accepted tuple's
 * bindings last until the next call or close, and any runtime failure closes the cursor and the
 * iteration before propagating.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.QueryEvaluationException;

@Experimental
final class TupleFunctionCursor implements RowCursor {
	private final CloseableIteration<? extends List<? extends Value>> results;
	private final RowState row;
	private final int[] resultSlots;
	private final Value[] resultConstants;
	private int activeMark = -1;
	private int pollTick;
	private boolean closed;

	TupleFunctionCursor(CloseableIteration<? extends List<? extends Value>> results, RowState row,
			int[] resultSlots, Value[] resultConstants) {
		this.results = results;
		this.row = row;
		this.resultSlots = resultSlots;
		this.resultConstants = resultConstants;
	}

	@Override
	public boolean next() {
		release();
		try {
			while (results.hasNext()) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				List<? extends Value> values = results.next();
				// A tuple whose width differs from the number of result slots aborts evaluation
				// instead of being skipped.
				if (values.size() != resultSlots.length) {
					throw new QueryEvaluationException(
							"Incorrect number of result vars: require " + values.size());
				}
				int mark = row.mark();
				boolean compatible = true;
				for (int i = 0; i < values.size(); i++) {
					Value result = values.get(i);
					Value constant = resultConstants[i];
					if (constant != null && !result.equals(constant)) {
						compatible = false;
						break;
					}
					// Existing bindings are compared through the row view by value equality.
					Value existing = row.view.getValue(row.layout.slotName(resultSlots[i]));
					if (existing != null && !result.equals(existing)) {
						compatible = false;
						break;
					}
					// Interning requires a SyntheticValueSource; any other source throws, which
					// also closes the cursor through the catch below.
					if (!(row.source instanceof SyntheticValueSource synthetic)) {
						throw new IllegalStateException(
								"tuple function results require an evaluation-scoped term authority");
					}
					// bindOrCheckTerm binds the interned id, or returns false if the slot already
					// holds a different one.
					long id = synthetic.internComputedValue(result, row.positionMask(resultSlots[i]));
					if (!row.bindOrCheckTerm(resultSlots[i], id)) {
						compatible = false;
						break;
					}
				}
				if (compatible) {
					activeMark = mark;
					return true;
				}
				row.rollback(mark);
			}
		} catch (RuntimeException | Error failure) {
			closeAfterFailure(failure);
			throw failure;
		}
		return false;
	}

	@Override
	public void close() {
		// The closed flag makes close idempotent, so closing after closeAfterFailure does nothing
		// more.
		if (!closed) {
			closed = true;
			release();
			results.close();
		}
	}

	private void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}

	private void closeAfterFailure(Throwable failure) {
		try {
			close();
		} catch (RuntimeException | Error closeFailure) {
			// A close failure is attached to the original failure as suppressed, so the first
			// cause is the one thrown.
			if (closeFailure != failure) {
				failure.addSuppressed(closeFailure);
			}
		}
	}
}
