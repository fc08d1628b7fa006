package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A native FILTER plan node. Opens the filtered argument either as grouped factors or as rows and applies the native
 * boolean filter to them.
 */
@Experimental
final class FilterPlan implements SlotPlan {

	/** The plan being filtered. */
	final SlotPlan arg;
	/** The native filter condition. */
	final NativeBooleanFilter filter;
	/** Slots whose value influences the filter expression. */
	final long filterMask;
	/** Grouped read mask derived from the filter; a negative value means the input is replayed logically. */
	private final long groupedReads;
	/** Optional term-kind gate compiled from the filter; may be null. */
	final LmdbNativeTermKindFilter termKindFilter;

	FilterPlan(SlotPlan arg, NativeBooleanFilter filter, long filterMask) {
		this(arg, filter, filterMask, null);
	}

	FilterPlan(SlotPlan arg, NativeBooleanFilter filter, long filterMask,
			LmdbNativeTermKindFilter termKindFilter) {
		this.arg = arg;
		this.filter = filter;
		this.filterMask = filterMask;
		this.groupedReads = NativePredicateCapabilities.groupedReadMask(filter, filterMask);
		this.termKindFilter = termKindFilter;
	}

	long groupedReadMask() {
		return groupedReads;
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return LmdbNativeFactorRows.filter(this, row);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// Grouped factors are tried first. Null means the filter cannot run over factors, so
		// evaluation falls back to rows.
		LmdbNativeFactorCursor grouped = openFactors(row);
		if (grouped != null) {
			return LmdbNativeFactorRows.asRows(grouped, row);
		}
		// A negative grouped read mask means the argument is reopened in order and passed through
		// the logical adapter before the row filter runs.
		boolean logicalReplay = groupedReadMask() < 0;
		RowCursor input = logicalReplay
				? LmdbNativeFactorAlgebra.openOrdered(arg, row)
				: arg.open(row);
		return new FilterCursor(logicalReplay ? LmdbNativeFactorAlgebra.logical(input, row) : input, filter, row);
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		LmdbNativeWork argWork = arg.estimateWork(row, boundMask);
		// Cost is the argument's work plus one unit for each row the argument may produce, since
		// the filter is evaluated once per row.
		return argWork.plus(LmdbNativeWork.exact(1.0).times(LmdbNativeWork.rowBounds(arg, row, boundMask)));
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// The argument's row count is passed through unchanged, with no reduction for the filter's
		// selectivity.
		return LmdbNativeWork.rowsOut(arg, row, boundMask);
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		long grouped = groupedReadMask();
		// Logical replay has no batch form, so the row filter is wrapped. The capacity is not used
		// on this path.
		if (grouped < 0) {
			RowCursor input = LmdbNativeFactorAlgebra.logical(LmdbNativeFactorAlgebra.openOrdered(arg, row), row);
			return new RowBatchCursor(new FilterCursor(input, filter, row), row);
		}
		BatchCursor batch = arg.openBatch(row, capacity);
		// A null batch from the argument is passed on as null.
		return batch == null ? null : new FilterBatchCursor(batch, filter, row, grouped);
	}

	@Override
	public long producedMask() {
		// A filter binds nothing, so its produced slots are exactly the argument's.
		return arg.producedMask();
	}
}
