/*
 * Decides, per carrier object, whether an expression-domain result is left uncached or reused for
 * the last tuple, using a one-pass scan of a stream's input rows. Input reserves memory from the
 * row's ledger: 384 bytes when constructed and 256 for each new carrier. It caches one Decision
 * per carrier in a linked list and releases scopes and memory on close. hasCarrier checks whether
 * a plan tree contains a scalar plan reusable across solutions. openHashed opens a plan with
 * hashedExpressionDomains forced true, and its wrapper cursor forces the flag again around next
 * and close.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Selects and owns an expression-domain strategy for one stream execution. */
final class NativeExpressionDomainPolicy {

	enum Mode {
		UNCACHED,
		LAST_TUPLE,
		HASHED
	}
	static final String HASHED_PATH = "rowTermDomainHash";
	static final String HASHED_TAG = HASHED_PATH + "(evaluations=unknown,keyConstruction=unknown,payloadRetention=unknown,diskIO=unknown)";
	/**
	 * Static counter shared by all inputs; it is incremented on every orderedRepeats scan.
	 */
	static final AtomicLong FACT_ANALYSES = new AtomicLong();

	record Quote(
			double inputRows,
			double distinctTuples,
			double keyBytes,
			double payloadBytes,
			double diskReadBytes,
			double diskWriteBytes) {
		static final Quote UNKNOWN = new Quote(Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN);
	}

	static final class Decision {
		/**
		 * Shared decisions carry no owner entry and an all-NaN quote.
		 */
		static final Decision UNCACHED = new Decision(Mode.UNCACHED, null, Quote.UNKNOWN);
		static final Decision HASHED = new Decision(Mode.HASHED, null, Quote.UNKNOWN);
		final Mode mode;
		final Object owner;
		final Quote quote;
		Decision(Mode mode, Object owner, Quote quote) {
			this.mode = mode;
			this.owner = owner;
			this.quote = quote;
		}
	}

	/** Owns reserved memory and one-pass ordered-input facts for one stream. */
	static final class Input implements AutoCloseable {
		private final ValuesRow[] rows;
		private final KernelRuntime.AggregateMemory memory;
		private final NativeCancellationToken cancellation;
		private Entry entries;
		private boolean refused;
		private boolean closed;

		Input(ValuesRow[] rows, RowState row) {
			this.rows = rows;
			this.cancellation = row.cancellation;
			this.memory = KernelRuntime.AggregateMemory.forLedger(row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory()));
			// If the initial reservation fails, decide returns UNCACHED for every later call.
			refused = !memory.tryReserve(384L);
		}

		Decision decide(Object carrier, NativeScalarPlan plan) {
			// Once refused, even carriers that already have an entry get UNCACHED, because this
			// check comes before the lookup.
			if (closed || refused) {
				return Decision.UNCACHED;
			}
			// Carriers are matched by identity with a linear walk over every carrier seen so far.
			for (var entry = entries; entry != null; entry = entry.next) {
				if (entry.carrier == carrier) {
					return entry.decision;
				}
			}
			if (!memory.tryReserve(256L)) {
				refused = true;
				return Decision.UNCACHED;
			}
			var entry = new Entry(carrier, entries);
			entries = entry;
			// LAST_TUPLE carries its own entry as owner, so close can release any scope attached
			// to it.
			entry.decision = orderedRepeats(plan.dependencyMask())
					? new Decision(Mode.LAST_TUPLE, entry, Quote.UNKNOWN)
					: Decision.UNCACHED;
			return entry.decision;
		}

		/**
		 * Returns true only when the rows, compared on their dependency slots, are all
		 * non-decreasing or all non-increasing and at least one adjacent pair is equal. Keys 1,1,2
		 * give true; 1,2,3 give false because nothing repeats; 1,3,2 give false. Empty or
		 * single-row input also gives false.
		 */
		private boolean orderedRepeats(long dependencies) {
			FACT_ANALYSES.incrementAndGet();
			boolean ascending = true;
			boolean descending = true;
			boolean repeated = false;
			ValuesRow previous = null;
			int tick = 0;
			for (var candidate : rows) {
				// The deadline and cancellation are polled once per row, with a running tick.
				LmdbNativeProbeDeadline.poll(++tick);
				cancellation.poll(tick);
				// Walks the set bits of the mask by clearing the lowest one each turn, so mask
				// 0b101 visits slots 0 and 2. A row lacking any dependency slot ends the scan with
				// false.
				for (long reads = dependencies; reads != 0L; reads &= reads - 1L) {
					if (position(candidate, Long.numberOfTrailingZeros(reads)) < 0) {
						return false;
					}
				}
				if (previous != null) {
					int comparison = 0;
					// Compares lexicographically in ascending slot order and stops at the first
					// slot that differs.
					for (long reads = dependencies; reads != 0L && comparison == 0; reads &= reads - 1L) {
						int slot = Long.numberOfTrailingZeros(reads);
						comparison = Long.compare(previous.values[position(previous, slot)],
								candidate.values[position(candidate, slot)]);
					}
					ascending &= comparison <= 0;
					descending &= comparison >= 0;
					repeated |= comparison == 0;
					if (!ascending && !descending) {
						return false;
					}
				}
				previous = candidate;
			}
			return repeated;
		}

		/**
		 * Linear search of the row's slot list; -1 when the slot is absent.
		 */
		private static int position(ValuesRow row, int slot) {
			for (int index = 0; index < row.slots.length; index++) {
				if (row.slots[index] == slot) {
					return index;
				}
			}
			return -1;
		}

		@Override
		public void close() {
			// Idempotent: a second close does nothing.
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			for (var entry = entries; entry != null; entry = entry.next) {
				if (entry.scope != null) {
					var current = entry;
					// Failures are carried forward so that every scope and the memory are still
					// closed before the first collected failure is rethrown.
					failure = KernelRuntime.closeResource(() -> current.scope.release(current), failure);
				}
			}
			entries = null;
			failure = KernelRuntime.closeResource(memory, failure);
			if (failure != null) {
				NativeContextClosingIteration.throwFailure(failure);
			}
		}
	}

	/** One cached decision per carrier. */
	static final class Entry {
		final Object carrier;
		final Entry next;
		Decision decision;
		NativeExpressionDomain.Scope scope;

		Entry(Object carrier, Entry next) {
			this.carrier = carrier;
			this.next = next;
		}
	}

	/**
	 * True when any extension copy, or any compiled filter, has a scalar plan reusable across
	 * solutions. The check recurses through the extension and filter arguments; every other plan
	 * type yields false.
	 */
	static boolean hasCarrier(SlotPlan plan) {
		if (plan instanceof ExtensionPlan extension) {
			for (var copy : extension.copies) {
				// computedValue takes precedence over computed when both are present.
				var scalar = copy.computedValue != null
						? copy.computedValue.scalarPlan()
						: copy.computed == null ? null : copy.computed.scalarPlan();
				if (scalar != null && scalar.canReuseAcrossSolutions(true)) {
					return true;
				}
			}
			return hasCarrier(extension.arg);
		}
		return plan instanceof FilterPlan filter
				&& ((filter.filter instanceof LmdbNativeCompiledBoolean compiled
						&& compiled.scalarPlan() != null
						&& compiled.scalarPlan().canReuseAcrossSolutions(true))
						|| hasCarrier(filter.arg));
	}

	/** Restores the row setting even when discovery reports {@link IOException}. */
	static RowCursor openHashed(SlotPlan plan, RowState row) throws IOException {
		boolean previous = row.hashedExpressionDomains;
		row.hashedExpressionDomains = true;
		RowCursor cursor;
		try {
			cursor = plan.open(row);
		} finally {
			row.hashedExpressionDomains = previous;
		}
		// The wrapper sets the flag to true around next and close too, so work done lazily by the
		// delegate sees the same setting as open; the previous value is restored each time.
		return new FactorizedRowCursor() {
			private boolean closed;

			@Override
			public boolean next() throws IOException {
				// After close, next returns false without touching the delegate.
				if (closed) {
					return false;
				}
				boolean active = row.hashedExpressionDomains;
				row.hashedExpressionDomains = true;
				try {
					return cursor.next();
				} finally {
					row.hashedExpressionDomains = active;
				}
			}

			@Override
			public long multiplicity() {
				// Weights are forwarded from a factorized delegate; any other cursor counts each
				// row once.
				return cursor instanceof FactorizedRowCursor weighted
						? weighted.multiplicity()
						: 1L;
			}

			@Override
			public void close() {
				if (closed) {
					return;
				}
				closed = true;
				boolean active = row.hashedExpressionDomains;
				row.hashedExpressionDomains = true;
				try {
					cursor.close();
				} finally {
					row.hashedExpressionDomains = active;
				}
			}
		};
	}
}
