/*
 * Binds VALUES rows into the shared row one per call to next, each attempt starting from a mark so
 * a conflicting row is undone before the next is tried. The bindings of the returned row stay in
 * place until the next call to next or close rolls back to that mark. Each candidate polls the
 * probe deadline and the cancellation check with one shared tick counter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Row-at-a-time VALUES seeding. */
@Experimental
final class ValuesCursor implements RowCursor {

	final ValuesRow[] rows;
	final RowState row;
	final boolean exactValuesRewrite;
	int index;
	/**
	 * -1 means no returned row's bindings are still applied to the shared row.
	 */
	int activeMark = -1;
	int probePollTick;
	NativeExpressionDomainPolicy.Input expressionInput;

	ValuesCursor(ValuesRow[] rows, RowState row) {
		this(rows, row, false);
	}

	ValuesCursor(ValuesRow[] rows, RowState row, boolean exactValuesRewrite) {
		this.rows = rows;
		this.row = row;
		this.exactValuesRewrite = exactValuesRewrite;
	}

	@Override
	public boolean next() {
		release();
		while (index < rows.length) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			row.cancellation.poll(probePollTick);
			ValuesRow values = rows[index++];
			int mark = row.mark();
			boolean compatible = true;
			for (int i = 0; i < values.slots.length; i++) {
				// A false result ends the row; any bindings it already made are undone by the
				// rollback below.
				if (!row.bindOrCheckTerm(values.slots[i], values.values[i])) {
					compatible = false;
					break;
				}
			}
			if (compatible) {
				activeMark = mark;
				// Probes are counted only for accepted rows and only under the exact rewrite.
				if (exactValuesRewrite && row.exactValuesMetrics != null) {
					row.exactValuesMetrics.recordProbes(1L);
				}
				return true;
			}
			row.rollback(mark);
		}
		return false;
	}

	@Override
	public void close() {
		release();
		index = rows.length;
		if (expressionInput != null) {
			expressionInput.close();
		}
		if (exactValuesRewrite && row.exactValuesMetrics != null) {
			row.exactValuesMetrics.publish();
		}
	}

	@Override
	public NativeExpressionDomainPolicy.Input expressionInput() {
		if (expressionInput == null) {
			expressionInput = new NativeExpressionDomainPolicy.Input(rows, row);
		}
		return expressionInput;
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}
}
