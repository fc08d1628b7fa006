/*
 * Filters the rows of an argument plan with a NativeBooleanFilter. It offers a grouped factor
 * cursor first and falls back to row or batch cursors. A negative filterMask sends the input
 * through LmdbNativeFactorAlgebra.openOrdered and then logical before filtering, in both open and
 * openBatch; otherwise the argument's own cursors are filtered directly. Estimates pass the
 * argument's output row count through unchanged and add one unit of work per input row.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class FilterPlan implements SlotPlan {
	final SlotPlan arg;
	final NativeBooleanFilter filter;
	final long filterMask;
	final LmdbNativeTermKindFilter termKindFilter;

	FilterPlan(SlotPlan arg, NativeBooleanFilter filter, long filterMask) {
		this(arg, filter, filterMask, null);
	}

	FilterPlan(SlotPlan arg, NativeBooleanFilter filter, long filterMask,
			LmdbNativeTermKindFilter termKindFilter) {
		this.arg = arg;
		this.filter = filter;
		this.filterMask = filterMask;
		this.termKindFilter = termKindFilter;
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return LmdbNativeFactorRows.filter(this, row);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		LmdbNativeFactorCursor grouped = openFactors(row);
		// A non-null factor cursor takes precedence; the row-level path below runs only when
		// LmdbNativeFactorRows.filter returns null.
		if (grouped != null) {
			return LmdbNativeFactorRows.asRows(grouped, row);
		}
		RowCursor input = filterMask < 0
				? LmdbNativeFactorAlgebra.openOrdered(arg, row)
				: arg.open(row);
		return new FilterCursor(filterMask < 0
				? LmdbNativeFactorAlgebra.logical(input, row)
				: input, filter, row);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		LmdbNativeWork argWork = arg.estimateWork(row, boundMask);
		return argWork.plus(LmdbNativeWork.exact(1.0)
				.times(LmdbNativeWork.rowBounds(arg, row, boundMask)));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		return LmdbNativeWork.rowsOut(arg, row, boundMask);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		if (filterMask < 0) {
			RowCursor input = LmdbNativeFactorAlgebra
					.logical(LmdbNativeFactorAlgebra.openOrdered(arg, row), row);
			return new RowBatchCursor(new FilterCursor(input, filter, row), row);
		}
		BatchCursor batch = arg.openBatch(row, capacity);
		// A null batch cursor from the argument is returned as null rather than wrapped.
		return batch == null ? null : new FilterBatchCursor(batch, filter, row, filterMask);
	}

	@Override
	public long producedMask() {
		return arg.producedMask();
	}
}
