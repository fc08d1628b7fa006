/*
 * Holds the compiled VALUES rows and, at construction, derives the union of slots they bind and
 * whether each row binds that whole union. Both cursors it opens share the rows and the rewrite
 * flag. Cost and cardinality are the plain row count, regardless of what the seed already binds.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * VALUES plan: the compiled row set, seeded into the shared row.
 */
@Experimental
final class ValuesPlan implements SlotPlan {

	final ValuesRow[] rows;
	final long producedMask;
	final boolean bindsAllSlotsEveryRow;
	final boolean exactFilterRewrite;

	ValuesPlan(ValuesRow[] rows) {
		this(rows, false);
	}

	ValuesPlan(ValuesRow[] rows, boolean exactValuesRewrite) {
		this.rows = rows;
		this.exactFilterRewrite = exactValuesRewrite;
		// Example: rows binding slots {0, 2} and {2} give mask 0b101 = 5; the second row's mask 4
		// differs, so bindsAllSlotsEveryRow is false. An empty row array yields mask 0 and true.
		long mask = 0;
		for (ValuesRow row : rows) {
			for (int slot : row.slots) {
				mask |= 1L << slot;
			}
		}
		producedMask = mask;
		// Records whether every row binds every produced slot.
		boolean everyRowComplete = true;
		for (ValuesRow row : rows) {
			long rowMask = 0;
			for (int slot : row.slots) {
				rowMask |= 1L << slot;
			}
			if (rowMask != mask) {
				everyRowComplete = false;
				break;
			}
		}
		bindsAllSlotsEveryRow = everyRowComplete;
	}

	@Override
	public RowCursor open(RowState row) {
		return new ValuesCursor(rows, row, exactFilterRewrite);
	}

	@Override
	public BatchCursor openBatch(RowState row, int targetRows) {
		return new ValuesBatchCursor(rows, row, exactFilterRewrite);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public double estimate(RowState row) {
		// The count includes rows the seed may later reject as incompatible.
		return rows.length;
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.exact(rows.length);
	}
}
