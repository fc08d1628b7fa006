/*
 * Wraps a kernel plan's output for grouped aggregates in one of two modes, fixed when it is
 * opened. If the plan offers a projection cursor, batches, windows and per-row values are
 * delegated to it. Otherwise weighted rows are pulled in flat batches of up to 256 rows into
 * arrays owned by this cursor. Callers loop on nextBatch, which checks cancellation before each
 * batch and returns false once closed, then read either the flat arrays or the projection windows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * The marginal input of grouped aggregates over a kernel plan: the plan's projection cursor when it offers one, and
 * otherwise its weighted rows in flat batches ({@link #flatRowCount()} rows of all columns with their weights).
 */
@Experimental
@InternalUseOnly
public final class KernelMarginalCursor implements AutoCloseable {

	private static final int FLAT_ROWS = 256;

	private final KernelPlan.ProjectionCursor projections;
	private final KernelPlan.Cursor rows;
	private final KernelCancellation cancellation;
	private final long[] flatValues;
	private final long[] flatWeights;
	private int flatCount;
	private boolean closed;

	private KernelMarginalCursor(KernelPlan.ProjectionCursor projections, KernelPlan.Cursor rows, int columns,
			KernelCancellation cancellation) {
		this.projections = projections;
		this.rows = rows;
		this.cancellation = cancellation;
		// In flat mode the value buffer holds 256 rows of every column, and at least one column,
		// so zero columns still gives 256 slots; in projection mode both buffers are empty and
		// never used.
		flatValues = rows == null ? new long[0] : new long[Math.max(1, columns) * FLAT_ROWS];
		flatWeights = rows == null ? new long[0] : new long[FLAT_ROWS];
	}

	public static KernelMarginalCursor open(KernelPlan plan, int columns, int[][] projectionColumns,
			boolean[] exactWeights, KernelCancellation cancellation) {
		// A null projection cursor selects flat mode, which opens the plan's weighted rows
		// instead.
		KernelPlan.ProjectionCursor projections = plan.openProjections(projectionColumns, exactWeights);
		return projections != null
				? new KernelMarginalCursor(projections, null, columns, cancellation)
				: new KernelMarginalCursor(null, plan.openWeighted(), columns, cancellation);
	}

	public void permitPrefixPartitions() {
		if (projections != null) {
			projections.permitPrefixPartitions();
		}
	}

	public boolean nextBatch() {
		if (closed) {
			return false;
		}
		if (cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
		if (projections != null) {
			return projections.nextBatch();
		}
		// fillWeighted fills at most 256 rows into the shared buffers, and a result of 0 ends the
		// iteration.
		flatCount = rows.fillWeighted(flatValues, flatWeights, FLAT_ROWS);
		return flatCount > 0;
	}

	/** The rows of the current flat batch; 0 when the batch comes from projections. */
	public int flatRowCount() {
		return flatCount;
	}

	public long[] flatValues() {
		return flatValues;
	}

	public long[] flatWeights() {
		return flatWeights;
	}

	public void finishFlat() {
		flatCount = 0;
	}

	public long constantColumns() {
		return projections == null ? 0L : projections.constantColumns();
	}

	public int windowColumn(int projection) {
		return projections == null ? -1 : projections.windowColumn(projection);
	}

	/**
	 * From here on the window and per-row accessors dereference projections, so they work only in
	 * projection mode; next alone returns false in flat mode.
	 */
	public int nextWindow(int projection) {
		return projections.nextWindow(projection);
	}

	public long[] windowValues() {
		return projections.windowValues();
	}

	public long[] windowWeights() {
		return projections.windowWeights();
	}

	public int windowStart() {
		return projections.windowStart();
	}

	public boolean windowPrefixChanged() {
		return projections.windowPrefixChanged();
	}

	public long windowScale() {
		return projections.windowScale();
	}

	public boolean next(int projection) {
		return projections != null && projections.next(projection);
	}

	public long value(int column) {
		return projections.value(column);
	}

	public long multiplicity() {
		return projections.multiplicity();
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Set before the delegate is closed, so a repeated close returns early and later nextBatch
		// calls return false.
		closed = true;
		if (projections != null) {
			projections.close();
		} else {
			rows.close();
		}
	}
}
