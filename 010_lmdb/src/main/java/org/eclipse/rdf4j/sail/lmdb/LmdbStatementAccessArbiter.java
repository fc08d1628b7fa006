/*
 * Chooses between adjacency and LMDB statement access by comparing cost intervals, and can refine
 * that choice with runtime timings. Callers pick a Source, open only the winning iterator, and
 * wrap it in a MeasuredRecordIterator. The wrapper times each delegate call and, on close, reports
 * to a RuntimeEvidence slot and to an optional observer. variantKey packs the access shape
 * (source, bound positions, order, ranged, existence, traversal) into one slot index.
 * RuntimeEvidence uses that index to keep per-slot rate statistics. Once both sources have enough
 * completions in the current regime, those statistics feed back into the choice.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Selects between already planned adjacency and LMDB statement-access implementations. Bounds are costs in one
 * common domain. Disjoint intervals choose the lower bound; overlap keeps adjacency.
 */
final class LmdbStatementAccessArbiter {

	/**
	 * Traversal codes form the last digit of variantKey and must stay below TRAVERSAL_COUNT (8),
	 * so adding a code also means raising that count.
	 */
	static final int TRAVERSAL_PROBE = 0;
	static final int TRAVERSAL_BOUND_ROW = 1;
	static final int TRAVERSAL_ROOT = 2;
	static final int TRAVERSAL_NODE_PREDICATES = 3;
	static final int TRAVERSAL_PREDICATE_SWEEP = 4;
	static final int TRAVERSAL_ORDERED_MERGE = 5;
	static final int TRAVERSAL_SPILL_SORT = 6;

	/**
	 * Ordinary LMDB index navigation.
	 */
	static final int TRAVERSAL_NATIVE_INDEX = 7;

	/**
	 * The ordinal is the leading digit of variantKey, and SOURCE_COUNT sizes the evidence arrays
	 * to match these two constants.
	 */
	enum Source {
		ADJACENCY,
		LMDB
	}

	@FunctionalInterface
	interface CandidateOpener {

		RecordIterator open() throws IOException;
	}

	private LmdbStatementAccessArbiter() {
	}

	/**
	 * Passes NaN measured bounds with measuredReady false, so only the planner intervals decide.
	 */
	static Source choose(double adjacencyLow, double adjacencyHigh, double lmdbLow, double lmdbHigh) {
		return choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh,
				Double.NaN, Double.NaN, Double.NaN, Double.NaN, false);
	}

	/**
	 * Worked example: adjacency [10,20] and LMDB [2,5] gives beats(2,5,10), so LMDB wins; LMDB
	 * [5,15] overlaps adjacency and gives ADJACENCY. Overlapping measured bounds fall through to
	 * the planner test.
	 */
	static Source choose(double adjacencyLow, double adjacencyHigh, double lmdbLow, double lmdbHigh,
			double measuredAdjacencyLow, double measuredAdjacencyHigh,
			double measuredLmdbLow, double measuredLmdbHigh, boolean measuredReady) {
		if (measuredReady) {
			// Disjoint measured bounds take precedence over the planner bounds.
			if (beats(measuredLmdbLow, measuredLmdbHigh, measuredAdjacencyLow)) {
				return Source.LMDB;
			}
			if (beats(measuredAdjacencyLow, measuredAdjacencyHigh, measuredLmdbLow)) {
				return Source.ADJACENCY;
			}
		}
		if (beats(lmdbLow, lmdbHigh, adjacencyLow)) {
			return Source.LMDB;
		}
		return Source.ADJACENCY;
	}

	/**
	 * Chooses between two candidates given in any order; their sources must differ.
	 */
	static Source choose(Source firstSource, double firstLow, double firstHigh,
			Source secondSource, double secondLow, double secondHigh) {
		if (firstSource == secondSource) {
			throw new IllegalArgumentException("the two statement-access candidates must have distinct sources");
		}
		// Reorders the arguments into the adjacency-first layout that the four-bound overload
		// expects.
		return firstSource == Source.ADJACENCY
				? choose(firstLow, firstHigh, secondLow, secondHigh)
				: choose(secondLow, secondHigh, firstLow, firstHigh);
	}

	/**
	 * Opens only the winning candidate.
	 */
	static RecordIterator open(Source winner, CandidateOpener adjacency, CandidateOpener lmdb) throws IOException {
		// Only one opener is invoked, so the losing candidate never creates an iterator.
		return winner == Source.ADJACENCY ? adjacency.open() : lmdb.open();
	}

	/**
	 * Defaults existence to false.
	 */
	static int variantKey(Source source, long subject, long predicate, long object, long context,
			StatementOrder order, boolean ranged, int traversal) {
		return variantKey(source, subject, predicate, object, context, order, ranged, false, traversal);
	}

	static int variantKey(Source source, long subject, long predicate, long object, long context,
			StatementOrder order, boolean ranged, boolean existence, int traversal) {
		if (traversal < 0 || traversal >= TRAVERSAL_COUNT) {
			throw new IllegalArgumentException("unknown statement traversal " + traversal);
		}
		// Subject, predicate and object count as bound when the id is above 0, context when it is
		// 0 or more. Example: subject 5, predicate 0, object 0, context -1 gives mask 1.
		int bindings = (subject > 0 ? 1 : 0) | (predicate > 0 ? 2 : 0) | (object > 0 ? 4 : 0)
				| (context >= 0 ? 8 : 0);
		// Null order maps to class 0. The key stays below EVIDENCE_SLOTS only while
		// order.ordinal() + 1 is below ORDER_CLASS_COUNT.
		int orderClass = order == null ? 0 : order.ordinal() + 1;
		// Mixed-radix encoding. Example: LMDB, mask 1, order 0, unranged, no existence, traversal
		// 7 gives ((((1*16+1)*5)*2)*2)*8+7 = 2727.
		return ((((((source.ordinal() * BINDING_MASK_COUNT + bindings) * ORDER_CLASS_COUNT + orderClass)
				* RANGE_CLASS_COUNT + (ranged ? 1 : 0)) * OPERATION_CLASS_COUNT + (existence ? 1 : 0))
				* TRAVERSAL_COUNT) + traversal);
	}

	/**
	 * Uses regime 0, the initial regime of every evidence slot.
	 */
	static RecordIterator measured(RecordIterator iterator, RuntimeEvidence evidence, int variantKey,
			long openNanos, double estimatedWork) {
		return measured(iterator, evidence, 0L, variantKey, openNanos, estimatedWork);
	}

	static RecordIterator measured(RecordIterator iterator, RuntimeEvidence evidence, long regime, int variantKey,
			long openNanos, double estimatedWork) {
		return measured(iterator, evidence, regime, variantKey, openNanos, estimatedWork, null, false);
	}

	static RecordIterator measured(RecordIterator iterator, RuntimeEvidence evidence, long regime, int variantKey,
			long openNanos, double estimatedWork,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean adjacency) {
		// Each call allocates a fresh wrapper; ReusableMeasurement avoids that.
		return new MeasuredRecordIterator(iterator, evidence, regime, variantKey, openNanos, estimatedWork, observer,
				adjacency);
	}

	/** Returns the iterator itself when there is no observer. */
	static RecordIterator observed(RecordIterator iterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			boolean adjacency) {
		// The wrapper gets null evidence, so close never records completions or censoring and only
		// the observer receives counts.
		return observer == null ? iterator : new MeasuredRecordIterator(iterator, null, 0L, 0, 0L,
				Double.NaN, observer, adjacency);
	}

	/** Reusable measurement wrapper; the previous wrapped iterator must be closed before wrapping again. */
	static final class ReusableMeasurement {
		/**
		 * A single wrapper is shared, so each instance can have at most one wrapped iterator open
		 * at a time.
		 */
		private final MeasuredRecordIterator measured = new MeasuredRecordIterator();

		RecordIterator observe(RecordIterator iterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
				boolean adjacency) {
			// Returns the input unchanged when there is nothing to observe.
			return observer == null ? iterator : wrap(iterator, null, 0L, 0, 0L, Double.NaN, observer, adjacency);
		}

		RecordIterator wrap(RecordIterator iterator, RuntimeEvidence evidence, int variantKey,
				long openNanos, double estimatedWork) {
			return wrap(iterator, evidence, 0L, variantKey, openNanos, estimatedWork);
		}

		RecordIterator wrap(RecordIterator iterator, RuntimeEvidence evidence, long regime, int variantKey,
				long openNanos, double estimatedWork) {
			return wrap(iterator, evidence, regime, variantKey, openNanos, estimatedWork, null, false);
		}

		RecordIterator wrap(RecordIterator iterator, RuntimeEvidence evidence, long regime, int variantKey,
				long openNanos, double estimatedWork, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
				boolean adjacency) {
			// reset throws IllegalStateException if the last wrapped iterator was not closed.
			measured.reset(iterator, evidence, regime, variantKey, openNanos, estimatedWork, observer, adjacency);
			return measured;
		}
	}

	/**
	 * Strict comparison of valid bounds: equal finite bounds are a tie, not dominance.
	 */
	private static boolean beats(double low, double high, double otherLow) {
		// Requires a finite high strictly below the other low. Example: high 10 against otherLow
		// 10 is a tie, and an infinite high never wins.
		return valid(low, high) && Double.isFinite(high) && validLow(otherLow) && high < otherLow;
	}

	private static boolean valid(double low, double high) {
		// A NaN or negative low, a NaN high, or a high below the low makes the interval invalid.
		return validLow(low) && !Double.isNaN(high) && high >= low;
	}

	private static boolean validLow(double low) {
		return !Double.isNaN(low) && low >= 0;
	}

	private static final int SOURCE_COUNT = 2;

	private static final int BINDING_MASK_COUNT = 1 << 4;

	private static final int ORDER_CLASS_COUNT = 5;

	private static final int RANGE_CLASS_COUNT = 2;
	private static final int OPERATION_CLASS_COUNT = 2;
	private static final int TRAVERSAL_COUNT = 8;
	/**
	 * 2*16*5*2*2*8 = 5120, one slot for every possible variantKey value.
	 */
	private static final int EVIDENCE_SLOTS = SOURCE_COUNT * BINDING_MASK_COUNT * ORDER_CLASS_COUNT
			* RANGE_CLASS_COUNT * OPERATION_CLASS_COUNT * TRAVERSAL_COUNT;

	/**
	 * Measured runtime cost per work unit, kept per variant key and regime. Once both sources are warmed, each
	 * source's sample mean and mean-error radius are scaled to the offered work and compared as measured bounds.
	 */
	static final class RuntimeEvidence {
		/**
		 * A slot needs eight exhausted runs before it counts as warmed. The same limit caps forced
		 * samples of the alternative.
		 */
		private static final long MIN_COMPLETIONS = 8;
		private final long[] completions = new long[EVIDENCE_SLOTS];
		private final long[] censors = new long[EVIDENCE_SLOTS];
		private final long[] alternativeSamples = new long[EVIDENCE_SLOTS];
		private final double[] rateSums = new double[EVIDENCE_SLOTS];
		private final double[] rateSquareSums = new double[EVIDENCE_SLOTS];
		private final long[] regimes = new long[EVIDENCE_SLOTS];

		synchronized Source choose(double adjacencyLow, double adjacencyHigh, int adjacencyKey, double adjacencyWork,
				double lmdbLow, double lmdbHigh, int lmdbKey, double lmdbWork) {
			return choose(0L, adjacencyLow, adjacencyHigh, adjacencyKey, adjacencyWork,
					lmdbLow, lmdbHigh, lmdbKey, lmdbWork);
		}

		synchronized Source choose(long regime, double adjacencyLow, double adjacencyHigh, int adjacencyKey,
				double adjacencyWork, double lmdbLow, double lmdbHigh, int lmdbKey, double lmdbWork) {
			// Non-short-circuit & activates, and so resets, both keys even when the first fails.
			// If either slot already holds a newer regime, the choice falls back to planner
			// bounds.
			boolean current = activate(adjacencyKey, regime) & activate(lmdbKey, regime);
			if (!current) {
				return LmdbStatementAccessArbiter.choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh);
			}
			boolean warmed = completions[adjacencyKey] >= MIN_COMPLETIONS
					&& completions[lmdbKey] >= MIN_COMPLETIONS;
			if (!warmed) {
				// Until both sources are warmed, follow the planner bounds, but sample the alternative a limited
				// number of times while the bounds overlap.
				Source preferred = LmdbStatementAccessArbiter.choose(adjacencyLow, adjacencyHigh,
						lmdbLow, lmdbHigh);
				int preferredKey = preferred == Source.ADJACENCY ? adjacencyKey : lmdbKey;
				int alternativeKey = preferred == Source.ADJACENCY ? lmdbKey : adjacencyKey;
				// Exploration happens only when the preferred side is warmed, the alternative is
				// not, and fewer than eight forced samples were taken. Both intervals must also be
				// valid and overlapping.
				if (completions[preferredKey] >= MIN_COMPLETIONS
						&& completions[alternativeKey] < MIN_COMPLETIONS
						&& alternativeSamples[alternativeKey] < MIN_COMPLETIONS
						&& LmdbStatementAccessArbiter.valid(adjacencyLow, adjacencyHigh)
						&& LmdbStatementAccessArbiter.valid(lmdbLow, lmdbHigh)
						&& !LmdbStatementAccessArbiter.beats(adjacencyLow, adjacencyHigh, lmdbLow)
						&& !LmdbStatementAccessArbiter.beats(lmdbLow, lmdbHigh, adjacencyLow)) {
					// Counts the forced pick at once, whether or not that run later completes.
					alternativeSamples[alternativeKey]++;
					return preferred == Source.ADJACENCY ? Source.LMDB : Source.ADJACENCY;
				}
				return preferred;
			}
			// Per-unit rates are scaled to the offered work, floored at 1. Example: mean 100 ns
			// per unit with work 50 gives 5000 ns.
			double adjacencyMean = mean(adjacencyKey) * Math.max(1.0, adjacencyWork);
			double lmdbMean = mean(lmdbKey) * Math.max(1.0, lmdbWork);
			double adjacencyRadius = radius(adjacencyKey) * Math.max(1.0, adjacencyWork);
			double lmdbRadius = radius(lmdbKey) * Math.max(1.0, lmdbWork);
			// Lower bounds are clamped at 0 so validLow accepts them even when the radius exceeds
			// the mean.
			return LmdbStatementAccessArbiter.choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh,
					Math.max(0.0, adjacencyMean - adjacencyRadius), adjacencyMean + adjacencyRadius,
					Math.max(0.0, lmdbMean - lmdbRadius), lmdbMean + lmdbRadius, true);
		}

		synchronized void completed(int key, long elapsedNanos, double work) {
			completed(0L, key, elapsedNanos, work);
		}

		synchronized void completed(long regime, int key, long elapsedNanos, double work) {
			// Negative elapsed time and zero, negative or non-finite work are dropped without
			// touching any counter.
			if (elapsedNanos < 0L || work <= 0.0 || !Double.isFinite(work)) {
				return;
			}
			// A sample from an older regime than the slot holds is discarded.
			if (!activate(key, regime)) {
				return;
			}
			// Example: 5000 ns over 50 work units gives rate 100.
			double rate = elapsedNanos / work;
			completions[key]++;
			rateSums[key] += rate;
			rateSquareSums[key] += rate * rate;
		}

		synchronized void censored(int key) {
			censored(0L, key);
		}

		synchronized void censored(long regime, int key) {
			if (!activate(key, regime)) {
				return;
			}
			// Counts runs closed before exhaustion; choose does not read this, it is exposed
			// through censoredCount.
			censors[key]++;
		}

		synchronized long completedCount(int key) {
			return completions[key];
		}

		synchronized long censoredCount(int key) {
			return censors[key];
		}

		private double mean(int key) {
			// choose calls this only after eight completions, so the count is never zero there.
			return rateSums[key] / completions[key];
		}

		private double radius(int key) {
			long count = completions[key];
			double mean = mean(key);
			// Uses the sample variance from running sums, clamped at 0 against rounding. Fewer
			// than two samples give an infinite radius.
			double variance = count <= 1 ? Double.POSITIVE_INFINITY
					: Math.max(0.0, (rateSquareSums[key] - count * mean * mean) / (count - 1L));
			// Two standard errors. Example: rates 90 and 110 give mean 100 and variance
			// (20200-20000)/1 = 200, so the radius is 2*sqrt(100) = 20.
			return Double.isFinite(variance) ? 2.0 * Math.sqrt(variance / count) : Double.POSITIVE_INFINITY;
		}

		/**
		 * A slot's regime only moves forward. A newer regime wipes every counter for the slot, and
		 * an older one is rejected. Slots start at regime 0.
		 */
		private boolean activate(int key, long regime) {
			long current = regimes[key];
			if (current == regime) {
				return true;
			}
			if (current > regime) {
				return false;
			}
			regimes[key] = regime;
			completions[key] = 0L;
			censors[key] = 0L;
			alternativeSamples[key] = 0L;
			rateSums[key] = 0.0;
			rateSquareSums[key] = 0.0;
			return true;
		}
	}

	private static final class MeasuredRecordIterator implements RecordIterator {
		/**
		 * A null delegate marks the wrapper as closed or unused; every method checks it first.
		 */
		private RecordIterator delegate;
		private RuntimeEvidence evidence;
		private long regime;
		private int variantKey;
		private double estimatedWork;
		private long activeNanos;
		private long rows;
		private boolean exhausted;
		private NativeLmdbQuerySource.AdjacencyAccessObserver observer;
		private boolean adjacency;

		private MeasuredRecordIterator() {
		}

		private MeasuredRecordIterator(RecordIterator delegate, RuntimeEvidence evidence, long regime,
				int variantKey, long openNanos, double estimatedWork,
				NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean adjacency) {
			reset(delegate, evidence, regime, variantKey, openNanos, estimatedWork, observer, adjacency);
		}

		private void reset(RecordIterator delegate, RuntimeEvidence evidence, long regime, int variantKey,
				long openNanos, double estimatedWork,
				NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean adjacency) {
			if (this.delegate != null) {
				throw new IllegalStateException("measurement iterator is still open");
			}
			this.delegate = delegate;
			this.evidence = evidence;
			this.regime = regime;
			this.variantKey = variantKey;
			// Open time seeds the active time, and a negative value is clamped to 0.
			this.activeNanos = Math.max(0L, openNanos);
			this.estimatedWork = estimatedWork;
			this.rows = 0L;
			this.exhausted = false;
			this.observer = observer;
			this.adjacency = adjacency;
		}

		@Override
		public long[] next() {
			if (delegate == null) {
				return null;
			}
			// Elapsed time is added in finally, so calls that throw still count toward active
			// time.
			long started = System.nanoTime();
			try {
				long[] row = delegate.next();
				if (row == null) {
					exhausted = true;
				} else {
					rows++;
				}
				return row;
			} finally {
				activeNanos += System.nanoTime() - started;
			}
		}

		@Override
		public int fill(long[] buffer, int maxRows) {
			if (delegate == null) {
				return 0;
			}
			long started = System.nanoTime();
			try {
				int filled = delegate.fill(buffer, maxRows);
				rows += filled;
				// A short fill marks exhaustion. A fill that returns exactly maxRows on the last
				// rows is only seen as exhausted when a later call comes up short.
				if (filled < maxRows) {
					exhausted = true;
				}
				return filled;
			} finally {
				activeNanos += System.nanoTime() - started;
			}
		}

		@Override
		public boolean seekForward(long subj, long pred, long obj, long context) {
			if (delegate == null) {
				return false;
			}
			long started = System.nanoTime();
			try {
				return delegate.seekForward(subj, pred, obj, context);
			} finally {
				activeNanos += System.nanoTime() - started;
			}
		}

		@Override
		public String getIndexName() {
			// When closed, returns an empty name and -1, the value that close treats as an unknown
			// count.
			return delegate == null ? "" : delegate.getIndexName();
		}

		@Override
		public long getSourceRowsScannedActual() {
			return delegate == null ? -1L : delegate.getSourceRowsScannedActual();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return delegate == null ? -1L : delegate.getSourceRowsMatchedActual();
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return delegate == null ? -1L : delegate.getSourceRowsFilteredActual();
		}

		@Override
		public void close() {
			// Clearing the delegate first makes a second close a no-op and lets reset accept this
			// wrapper again.
			RecordIterator owned = delegate;
			delegate = null;
			if (owned == null) {
				return;
			}
			// Source counts are read before the delegate is closed.
			long scanned = owned.getSourceRowsScannedActual();
			long matched = owned.getSourceRowsMatchedActual();
			long filtered = owned.getSourceRowsFilteredActual();
			long started = System.nanoTime();
			try {
				owned.close();
			} finally {
				activeNanos += System.nanoTime() - started;
				// When the delegate reports no source counts, fall back to the rows actually returned.
				long actualScanned = scanned >= 0L ? scanned : rows;
				long actualMatched = matched >= 0L ? matched : rows;
				// When no filtered count is reported, it is derived as scanned minus matched,
				// never below 0.
				long actualFiltered = filtered >= 0L ? filtered : Math.max(0L, actualScanned - actualMatched);
				// Only exhausted runs become timing samples; early closes are recorded as
				// censored. Calibration work is the positive finite estimate floored at 1, or else
				// the scanned rows floored at 1.
				if (evidence != null && exhausted) {
					double calibrationWork = Double.isFinite(estimatedWork) && estimatedWork > 0.0
							? Math.max(1.0, estimatedWork)
							: Math.max(1L, actualScanned);
					evidence.completed(regime, variantKey, activeNanos, calibrationWork);
				} else if (evidence != null) {
					evidence.censored(regime, variantKey);
				}
				NativeLmdbQuerySource.AdjacencyAccessObserver completedObserver = observer;
				// Clearing the observer ensures it hears at most once per wrapping. The flags
				// passed are "stopped early" and "source counts were reported".
				observer = null;
				if (completedObserver != null) {
					completedObserver.measurement(adjacency, actualScanned, actualMatched, actualFiltered,
							!exhausted, scanned >= 0L);
				}
			}
		}
	}
}
