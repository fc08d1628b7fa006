/*
 * Writes VALUES rows into a batch, each row starting as a copy of the seed slots captured at
 * construction; every VALUES binding either fills an unbound (-1) slot or must agree with the id
 * already there. Candidates that conflict are dropped by leaving the write position unchanged, so
 * the next candidate overwrites them. Filling resumes from the stored row index across calls, and
 * the cursor marks itself closed once every row is consumed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Batched VALUES seeding: per batch, the rows whose bindings are compatible with the outer seed are written into the
 * batch.
 */
@Experimental
final class ValuesBatchCursor implements BatchCursor {

	final ValuesRow[] rows;

	final long[] seedSlots;
	final NativeTermAuthority authority;
	final ExactValuesRuntimeMetrics exactValuesMetrics;
	int index;
	boolean closed;

	ValuesBatchCursor(ValuesRow[] rows, RowState row) {
		this(rows, row, false);
	}

	ValuesBatchCursor(ValuesRow[] rows, RowState row, boolean exactValuesRewrite) {
		this.rows = rows;
		// Copying the slots fixes the seed at construction, so later changes to the shared row's
		// array do not alter rows written by later fills.
		this.seedSlots = Arrays.copyOf(row.slots, row.slots.length);
		this.authority = row.termAuthority();
		this.exactValuesMetrics = exactValuesRewrite ? row.exactValuesMetrics : null;
	}

	@Override
	public int fill(NativeBatch batch) {
		batch.clear();
		if (closed) {
			return 0;
		}
		int written = 0;
		while (index < rows.length && written < batch.capacity) {
			ValuesRow values = rows[index++];
			// The candidate is written at position written; if rejected, written stays put and the
			// next candidate overwrites that position.
			batch.copyFromRow(seedSlots, written);
			boolean compatible = true;
			for (int i = 0; i < values.slots.length; i++) {
				int slot = values.slots[i];
				long current = batch.get(slot, written);
				long proposed = values.values[i];
				// A bound slot conflicts only if its id differs and the authority, when present,
				// does not treat both ids as the same RDF term; for example, current 5 and
				// proposed 7 reject the row unless sameRdfTerm(5, 7) is true.
				if (current != -1L && current != proposed
						&& (authority == null || !authority.sameRdfTerm(current, proposed))) {
					compatible = false;
					break;
				}
				if (current == -1L) {
					batch.set(slot, written, proposed);
				}
			}
			if (compatible) {
				written++;
			}
		}
		// Closing here, even after writing rows, makes the following fill return 0 without
		// scanning.
		if (index == rows.length) {
			closed = true;
		}
		batch.finishRows(written);
		if (exactValuesMetrics != null && written > 0) {
			exactValuesMetrics.recordProbes(written);
		}
		if (written > 0) {
			NativeBatch.DIRECT_VALUES_FILLS.incrementAndGet();
		}
		return written;
	}

	@Override
	public void close() {
		closed = true;
		index = rows.length;
		if (exactValuesMetrics != null) {
			exactValuesMetrics.publish();
		}
	}
}
