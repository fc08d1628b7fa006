/*
 * Fills a NativeBatch from a PatternCursor. Each raw quad starts from a copy of the row state
 * captured at construction, then the pattern's subject, predicate, object and context terms are
 * bound into that batch row. A quad that fails the range/context check, a constant, or an already
 * bound slot is dropped, and its batch row is reused for the next quad.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class PatternBatchCursor implements BatchCursor {

	final PatternPlan pattern;
	final PatternCursor cursor;
	final long[] seedSlots;
	final long[] quads;
	boolean closed;

	PatternBatchCursor(PatternPlan pattern, RowState row, PatternCursor cursor, int capacity) {
		this.pattern = pattern;
		this.cursor = cursor;
		// Snapshot of the slot values at construction time. Every output row starts from these
		// values.
		this.seedSlots = Arrays.copyOf(row.slots, row.slots.length);
		// Four longs per raw quad. multiplyExact throws rather than allocating a wrapped size.
		this.quads = new long[Math.multiplyExact(capacity, 4)];
	}

	@Override
	public int fill(NativeBatch batch) throws IOException {
		batch.clear();
		if (closed) {
			return 0;
		}
		int outputRows = 0;
		while (outputRows < batch.capacity) {
			// Asks for at most the remaining batch rows, since each raw row yields zero or one
			// output row.
			int rawRows = cursor.fill(quads, batch.capacity - outputRows);
			// An empty raw fill means the cursor is exhausted, so this one returns the rows
			// gathered so far.
			if (rawRows == 0) {
				close();
				break;
			}
			for (int rawRow = 0; rawRow < rawRows; rawRow++) {
				// Resets output row outputRows to the seed values. A rejected quad leaves this row
				// to be overwritten by the next one.
				batch.copyFromRow(seedSlots, outputRows);
				if (bind(quads, rawRow * 4, batch, outputRows)) {
					outputRows++;
				}
			}
		}
		batch.finishRows(outputRows);
		if (outputRows > 0) {
			NativeBatch.DIRECT_PATTERN_FILLS.incrementAndGet();
		}
		return outputRows;
	}

	boolean bind(long[] quad, int offset, NativeBatch batch, int row) {
		if (!pattern.matchesRangeAndContext(quad, offset)) {
			return false;
		}
		return bindTerm(pattern.s, quad[offset], batch, row)
				&& bindTerm(pattern.p, quad[offset + 1], batch, row)
				&& bindTerm(pattern.o, quad[offset + 2], batch, row)
				&& bindTerm(pattern.c, quad[offset + 3], batch, row);
	}

	boolean bindTerm(Term term, long id, NativeBatch batch, int row) {
		if (term.isConstant()) {
			// A constant must equal the quad's id. If it is also marked for binding, it is written
			// to its slot like a variable.
			return term.constant == id && (!term.bindConstant || bindSlot(term.slot, id, batch, row));
		}
		// A negative slot means the term is not bound into the batch, so any id matches.
		return term.slot < 0 || bindSlot(term.slot, id, batch, row);
	}

	/**
	 * -1 means unbound. An existing value must match, so a variable used as both subject and
	 * object accepts only quads where both ids are equal.
	 */
	boolean bindSlot(int slot, long id, NativeBatch batch, int row) {
		long current = batch.get(slot, row);
		if (current != -1L) {
			return current == id;
		}
		batch.set(slot, row, id);
		return true;
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			cursor.close();
		}
	}
}
