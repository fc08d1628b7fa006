/*
 * Lets several projections, each a set of row slots, be read per tuple of a factor cursor while
 * the other factors stay unexpanded. nextBatch moves the input to the next tuple that has
 * solutions and rebinds one product reader per projection to that tuple's factors. next(p) then
 * steps reader p, and value and multiplicity answer for whichever projection last produced a row.
 * The nested Rows adapter drives projection 0 alone and writes each weighted result into a target
 * row state, replaying it as repeated rows. Calls must go nextBatch, then next, then value or
 * multiplicity.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProductCursor;

/**
 * Expands exactly the projected-id factors inside a private source/join-level product cursor.
 */
final class LmdbNativeFactorProjections implements NativeFactorProjections {
	private final LmdbNativeFactorCursor input;
	private final RowState row;
	private final FactorProductCursor[] readers;
	/**
	 * One bit per requested slot for each projection; for example, outputs {0, 3} give the mask
	 * 0b1001.
	 */
	private final long[] demands;
	/**
	 * When a projection's flag is false, multiplicity reports 1 for it instead of counting the
	 * unexpanded factors.
	 */
	private final boolean[] exact;
	/**
	 * Index of the projection whose reader last returned a row, or -1 when value and multiplicity
	 * have nothing to read.
	 */
	private int current = -1;
	private int tick;
	/**
	 * True only after nextBatch bound the readers to a tuple; next(p) returns false until then.
	 */
	private boolean active;
	private boolean closed;

	LmdbNativeFactorProjections(LmdbNativeFactorCursor input, RowState row, int[][] outputs, boolean[] exact) {
		this.input = Objects.requireNonNull(input, "input");
		if (outputs.length == 0 || outputs.length != exact.length) {
			throw new IllegalArgumentException("projection schema mismatch");
		}
		this.row = row;
		this.exact = exact.clone();
		demands = new long[outputs.length];
		readers = new FactorProductCursor[outputs.length];
		for (int p = 0; p < outputs.length; p++) {
			for (int slot : outputs[p]) {
				Objects.checkIndex(slot, row.slots.length);
				demands[p] |= 1L << slot;
			}
			readers[p] = new FactorProductCursor(row.slots.length, 256);
		}
	}

	static NativeFactorProjections open(SlotPlan plan, RowState row, int[][] outputs,
			boolean[] exact) throws IOException {
		// A null result means the plan cannot take this path, so the caller must use another one.
		if (!LmdbNativeFactorAlgebra.candidate(plan) || row.encounterOrderRequired
				|| !SlotPlan.encounterOrderReplaySafe(plan)) {
			return null;
		}
		LmdbNativeFactorCursor input = LmdbNativeFactorAlgebra.open(plan, row);
		try {
			return new LmdbNativeFactorProjections(input, row, outputs, exact);
		} catch (RuntimeException | Error e) {
			LmdbNativeFactorAlgebra.closeSuppressing(input, e);
			throw e;
		}
	}

	static FactorizedRowCursor openRows(SlotPlan plan, RowState target, int[] slots, boolean exact)
			throws IOException {
		// The factor cursor writes into a fork, so the target only receives values that install
		// copies into it.
		RowState scratch = target.fork();
		LmdbNativeFactorCursor input = LmdbNativeFactorAlgebra.open(plan, scratch);
		try {
			return new Rows(new LmdbNativeFactorProjections(
					input, scratch, new int[][] {
							slots
					}, new boolean[] {
							exact
					}), target, slots);
		} catch (RuntimeException | Error e) {
			LmdbNativeFactorAlgebra.closeSuppressing(input, e);
			throw e;
		}
	}

	@Override
	public boolean nextBatch() throws IOException {
		if (closed) {
			return false;
		}
		try {
			// Clearing current stops value and multiplicity from reading a projection of the
			// previous tuple.
			current = -1;
			active = false;
			while (input.next()) {
				if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
					close();
					return false;
				}
				if (!LmdbNativeFactorAlgebra.hasSolutions(input)) {
					continue;
				}
				for (int p = 0; p < readers.length; p++) {
					readers[p].bind(input.factors(), demands[p], input.multiplicity(), false);
				}
				active = true;
				return true;
			}
			// An exhausted input closes this object, so later calls return false.
			close();
			return false;
		} catch (IOException | RuntimeException | Error e) {
			LmdbNativeFactorAlgebra.closeSuppressing(this, e);
			throw e;
		}
	}

	@Override
	public boolean next(int projection) throws IOException {
		Objects.checkIndex(projection, readers.length);
		if (closed || !active) {
			return false;
		}
		try {
			current = -1;
			if (LmdbNativeFactorRows.cancelled(row, ++tick)) {
				close();
				return false;
			}
			// An exhausted reader leaves current at -1, and this projection stays empty until the
			// next nextBatch.
			if (!readers[projection].next()) {
				return false;
			}
			current = projection;
			return true;
		} catch (RuntimeException | Error e) {
			LmdbNativeFactorAlgebra.closeSuppressing(this, e);
			throw e;
		}
	}

	@Override
	public long value(int slot) {
		Objects.checkIndex(slot, row.slots.length);
		if (current < 0) {
			throw new IllegalStateException("no current factor projection");
		}
		FactorProductCursor reader = readers[current];
		long bit = 1L << slot;
		// An expanded slot is read from the reader. A slot that belongs to the deferred factors
		// but was not requested is an error. Any other slot is read from the row.
		if ((reader.expandedMask() & bit) != 0L) {
			return reader.value(slot);
		}
		if ((input.factors().mask() & bit) != 0L) {
			throw new IllegalStateException("unrequested deferred column");
		}
		return row.slots[slot];
	}

	@Override
	public long multiplicity() {
		if (current < 0) {
			throw new IllegalStateException("no current factor projection");
		}
		if (!exact[current]) {
			return 1L;
		}
		FactorProductCursor reader = readers[current];
		FactorEnvironment factors = input.factors();
		// Counts the factors outside the reader's expanded mask together with the reader's exact
		// multiplicity, so the columns left unexpanded contribute to the weight.
		return factors.countProduct(~reader.expandedMask(), reader.exactMultiplicity());
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		current = -1;
		Throwable failure = null;
		// Every reader is closed even if one fails: the first failure is kept and later ones are
		// suppressed into it, then the input is closed before rethrowing.
		for (FactorProductCursor reader : readers) {
			try {
				reader.close();
			} catch (RuntimeException | Error closing) {
				if (failure == null) {
					failure = closing;
				} else if (closing != failure) {
					failure.addSuppressed(closing);
				}
			}
		}
		if (failure != null) {
			LmdbNativeFactorAlgebra.closeSuppressing(input, failure);
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			throw (Error) failure;
		}
		input.close();
	}

	private static final class Rows implements FactorizedRowCursor {
		final NativeFactorProjections input;
		final RowState target;
		final int[] slots;
		/**
		 * Point in the target's binding state that each row and close roll back to.
		 */
		final int mark;
		/**
		 * Number of copies of the current projected row still to hand out.
		 */
		long repeat;
		boolean batch;
		boolean closed;
		int tick;

		Rows(NativeFactorProjections input, RowState target, int[] slots) {
			this.input = input;
			this.target = target;
			this.slots = slots.clone();
			mark = target.mark();
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			try {
				if (LmdbNativeFactorRows.cancelled(target, ++tick)) {
					close();
					return false;
				}
				// Removes the previous row's bindings before installing new ones.
				target.rollback(mark);
				// If a row has weight 3, the first call installs it and leaves repeat at 2, and
				// the next two calls reinstall the same values without advancing the input.
				if (repeat > 0) {
					--repeat;
					install();
					return true;
				}
				for (;;) {
					if (!batch) {
						if (!input.nextBatch()) {
							close();
							return false;
						}
						batch = true;
					}
					if (input.next(0)) {
						long weight = input.multiplicity();
						if (weight <= 0) {
							throw new IllegalStateException("invalid projected multiplicity");
						}
						repeat = weight - 1;
						install();
						return true;
					}
					// Projection 0 is exhausted for this tuple, so the loop fetches the next
					// batch.
					batch = false;
				}
			} catch (IOException | RuntimeException | Error e) {
				LmdbNativeFactorAlgebra.closeSuppressing(this, e);
				throw e;
			}
		}

		private void install() {
			for (int slot : slots) {
				long value = input.value(slot);
				// A value of -1 is skipped. A false result from bindOrCheckTerm means the value
				// conflicts with a binding the target already held.
				if (value != -1L
						&& !target.bindOrCheckTerm(slot, value)) {
					throw new IllegalStateException("projection changed an entry binding");
				}
			}
		}

		@Override
		public long multiplicity() {
			// Hands out all remaining copies at once. For example, after a row of weight 3, this
			// returns 3 and the following next advances to a new row.
			long weight = repeat + 1;
			repeat = 0;
			return weight;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			try {
				input.close();
			} finally {
				// The rollback happens even if closing the input throws.
				target.rollback(mark);
			}
		}
	}
}
