package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;

/**
 * The rows of a hash join as factor rows without deferred slots: each joined row is bound into the join's row
 * state, so every slot is bound and any scalar demand (the slots that filters above read) is met.
 */
final class HashJoinFactorCursor implements LmdbNativeFactorCursor {

	private final HashJoinBatchCursor join;
	private final RowState row;
	private final NativeBatch batch;
	private final FactorEnvironment factors;
	private final int mark;
	private int position;
	private int count;
	private int tick;
	private boolean closed;

	HashJoinFactorCursor(HashJoinBatchCursor join, long scalarMask) {
		this.join = join;
		this.row = join.row;
		batch = new NativeBatch(row.slots.length, join.capacity);
		factors = new FactorEnvironment(row.slots.length);
		mark = row.mark();
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		while (true) {
			row.rollback(mark);
			if (position >= count) {
				if (LmdbNativeFactorRows.cancelled(row, ++tick) || (count = join.fill(batch)) == 0) {
					close();
					return false;
				}
				position = 0;
			}
			int at = batch.selection[position++];
			if (bind(at)) {
				return true;
			}
		}
	}

	private boolean bind(int at) {
		for (int slot = 0; slot < batch.slotCount; slot++) {
			long value = batch.get(slot, at);
			if (value != -1L && !row.bindOrCheckTerm(slot, value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean mayHaveFactors() {
		return false;
	}

	@Override
	public long multiplicity() {
		return 1L;
	}

	@Override
	public FactorEnvironment factors() {
		return factors;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		row.rollback(mark);
		join.close();
	}
}
