package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.sail.lmdb.factor.FactorEnvironment;
import org.eclipse.rdf4j.sail.lmdb.factor.FactorProductCursor;

/**
 * Bridges between factor rows and plain rows: plain row cursors become factor cursors without factors, factor rows
 * are expanded into the row state slot by slot (all of them, or only the slots that a filter or an expression
 * reads), and a factor cursor is read back as rows whose multiplicity is replayed.
 */
final class LmdbNativeFactorRows {

	private static final int WINDOW = 256;

	private LmdbNativeFactorRows() {
	}

	/** Factor rows are on unless system property {@code rdf4j.lmdb.factorRows.enabled} is "false". */
	static boolean enabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.factorRows.enabled"));
	}

	/** Every 256th tick, whether the row's query was cancelled. */
	static boolean cancelled(RowState row, int tick) {
		return (tick & 255) == 0 && row.cancellation != null && row.cancellation.isCancellationRequested();
	}

	static LmdbNativeFactorCursor scalar(RowCursor rows, int slots) {
		return new Scalar(rows, new FactorEnvironment(slots));
	}

	static LmdbNativeFactorCursor filter(FilterPlan plan, RowState row) throws IOException {
		return LmdbNativeFactorAlgebra.candidate(plan) ? LmdbNativeFactorAlgebra.tryOpen(plan, row) : null;
	}

	static LmdbNativeFactorCursor join(JoinPlan plan, RowState row) throws IOException {
		return LmdbNativeFactorAlgebra.candidate(plan) ? LmdbNativeFactorAlgebra.tryOpen(plan, row) : null;
	}

	/** The plan's rows over the output slots with exact multiplicities, or null when it has no factor form. */
	static FactorizedRowCursor openProjected(SlotPlan plan, RowState row, int[] outputSlots) throws IOException {
		if (!LmdbNativeFactorAlgebra.candidate(plan) || row.encounterOrderRequired
				|| !SlotPlan.encounterOrderReplaySafe(plan)) {
			return null;
		}
		return LmdbNativeFactorProjections.openRows(plan, row, outputSlots, true);
	}

	/** Every factor row expanded into the row state; a row of multiplicity n is read n times. */
	static FactorizedRowCursor asRows(LmdbNativeFactorCursor input, RowState row) {
		return new Rows(input, row);
	}

	/** Expands the deferred slots that the demand names into the row state; other factors stay deferred. */
	static LmdbNativeFactorCursor expand(LmdbNativeFactorCursor input, RowState row, long demand) {
		return new Expanded(input, row, demand);
	}

	/** The factor rows that pass the filter, after the slots of its mask were expanded. */
	static LmdbNativeFactorCursor restrict(LmdbNativeFactorCursor input, NativeBooleanFilter filter, RowState row,
			long mask) {
		return new Restricted(new Expanded(input, row, mask), filter, row);
	}

	/** The row cursor that expressions over the current factor row read their inputs from, if any. */
	static RowCursor expressionProducer(LmdbNativeFactorCursor input) {
		LmdbNativeFactorCursor cursor = input;
		while (cursor instanceof Expanded expanded) {
			cursor = expanded.input;
		}
		return cursor instanceof Scalar scalar ? scalar.rows : null;
	}

	private static final class Scalar implements LmdbNativeFactorCursor {
		final RowCursor rows;
		final FactorEnvironment factors;

		Scalar(RowCursor rows, FactorEnvironment factors) {
			this.rows = rows;
			this.factors = factors;
		}

		@Override
		public boolean next() throws IOException {
			return rows.next();
		}

		@Override
		public boolean mayHaveFactors() {
			return false;
		}

		@Override
		public long multiplicity() {
			return rows instanceof FactorizedRowCursor weighted ? weighted.multiplicity() : 1L;
		}

		@Override
		public FactorEnvironment factors() {
			return factors;
		}

		@Override
		public void close() {
			rows.close();
		}
	}

	/** Binds one combination of the demanded factors per step and keeps the others deferred. */
	private static final class Expanded implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor input;
		final RowState row;
		final long demand;
		final FactorProductCursor product;
		final FactorEnvironment rest;
		int mark = -1;
		boolean active;
		int tick;
		boolean closed;

		Expanded(LmdbNativeFactorCursor input, RowState row, long demand) {
			this.input = input;
			this.row = row;
			this.demand = demand;
			product = new FactorProductCursor(row.slots.length, WINDOW);
			rest = new FactorEnvironment(row.slots.length);
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			while (true) {
				if (mark >= 0) {
					row.rollback(mark);
					mark = -1;
				}
				if (active && product.next()) {
					if (bindExpanded()) {
						return true;
					}
					continue;
				}
				active = false;
				if (cancelled(row, ++tick) || !input.next()) {
					close();
					return false;
				}
				if (!LmdbNativeFactorAlgebra.hasSolutions(input)) {
					continue;
				}
				FactorEnvironment factors = input.factors();
				product.bind(factors, demand, input.multiplicity(), false);
				rest.clear();
				rest.append(factors, -1L);
				rest.retain(~product.expandedMask());
				active = true;
			}
		}

		private boolean bindExpanded() {
			mark = row.mark();
			for (long bits = product.expandedMask(); bits != 0L; bits &= bits - 1L) {
				int slot = Long.numberOfTrailingZeros(bits);
				if (!row.bindOrCheckTerm(slot, product.value(slot))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public long multiplicity() {
			return product.exactMultiplicity();
		}

		@Override
		public FactorEnvironment factors() {
			return rest;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			if (mark >= 0) {
				row.rollback(mark);
				mark = -1;
			}
			product.close();
			input.close();
		}
	}

	private static final class Restricted implements LmdbNativeFactorCursor {
		final LmdbNativeFactorCursor input;
		final NativeBooleanFilter filter;
		final RowState row;

		Restricted(LmdbNativeFactorCursor input, NativeBooleanFilter filter, RowState row) {
			this.input = input;
			this.filter = filter;
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			while (input.next()) {
				RowCursor previous = row.expressionProducer;
				row.expressionProducer = expressionProducer(input);
				try {
					if (filter.accept(row)) {
						return true;
					}
				} finally {
					row.expressionProducer = previous;
				}
			}
			return false;
		}

		@Override
		public long multiplicity() {
			return input.multiplicity();
		}

		@Override
		public FactorEnvironment factors() {
			return input.factors();
		}

		@Override
		public void close() {
			input.close();
		}
	}

	/** Expands every factor of each row and replays each row as often as its multiplicity says. */
	private static final class Rows implements FactorizedRowCursor {
		final Expanded input;
		final RowState row;
		long repeat;

		Rows(LmdbNativeFactorCursor input, RowState row) {
			this.input = new Expanded(input, row, -1L);
			this.row = row;
		}

		@Override
		public boolean next() throws IOException {
			if (repeat > 0L) {
				repeat--;
				return true;
			}
			while (input.next()) {
				long weight = input.multiplicity();
				if (weight > 0L) {
					repeat = weight - 1L;
					return true;
				}
			}
			return false;
		}

		/** Takes the pending replays of the current row at once. */
		@Override
		public long multiplicity() {
			long weight = repeat + 1L;
			repeat = 0L;
			return weight;
		}

		@Override
		public void close() {
			input.close();
		}
	}
}
