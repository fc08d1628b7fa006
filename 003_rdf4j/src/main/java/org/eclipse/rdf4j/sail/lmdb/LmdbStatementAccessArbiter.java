/*
 * Picks one of two statement sources, adjacency iteration or an LMDB cursor, by comparing [low,
 * high] cost intervals, opens only the winner, and can wrap the resulting iterator so its work is
 * timed. The static choose methods compare estimated bounds, and RuntimeEvidence feeds in measured
 * bounds once it has enough data. RuntimeEvidence stores counters in flat arrays indexed by the
 * key from variantKey, and a higher regime number wipes a slot while a lower one is ignored.
 * MeasuredRecordIterator adds the time spent in delegate calls to the open time. On close it
 * reports to the evidence a completion if the delegate was exhausted or a censor if not, and
 * passes row counts to an optional observer. A reused wrapper must be closed before it can be
 * reset.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Chooses between adjacency iteration and LMDB cursor access for a statement pattern, using estimated cost bounds and
 * runtime evidence measured per query variant and regime.
 */
final class LmdbStatementAccessArbiter {

    /**
     * Traversal codes form the lowest digit of a variant key, and variantKey rejects any value
     * outside 0 to TRAVERSAL_COUNT - 1.
     */
    static final int TRAVERSAL_PROBE = 0;
    static final int TRAVERSAL_BOUND_ROW = 1;
    static final int TRAVERSAL_ROOT = 2;
    static final int TRAVERSAL_NODE_PREDICATES = 3;
    static final int TRAVERSAL_PREDICATE_SWEEP = 4;
    static final int TRAVERSAL_ORDERED_MERGE = 5;
    static final int TRAVERSAL_SPILL_SORT = 6;
    static final int TRAVERSAL_NATIVE_INDEX = 7;

    private static final int SOURCE_COUNT = 2;
    private static final int BINDING_MASK_COUNT = 16;
    private static final int ORDER_CLASS_COUNT = 5;
    private static final int RANGE_CLASS_COUNT = 2;
    private static final int OPERATION_CLASS_COUNT = 2;
    private static final int TRAVERSAL_COUNT = 8;
    /**
     * 2 * 16 * 5 * 2 * 2 * 8 = 5120 slots, so the largest key, 5119, fits whenever the order class
     * stays below ORDER_CLASS_COUNT.
     */
    private static final int EVIDENCE_SLOTS = SOURCE_COUNT * BINDING_MASK_COUNT * ORDER_CLASS_COUNT
            * RANGE_CLASS_COUNT * OPERATION_CLASS_COUNT * TRAVERSAL_COUNT;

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
     * Decides on estimates alone, since the NaN measured bounds are ignored when measuredReady is
     * false.
     */
    static Source choose(
            final double adjacencyLow, final double adjacencyHigh,
            final double lmdbLow, final double lmdbHigh) {
        return choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh,
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, false);
    }

    /**
     * A source wins only when its whole interval lies strictly below the other's low; for example,
     * adjacency [10, 50] against LMDB [2, 8] gives LMDB, while LMDB [2, 20] overlaps and leaves
     * adjacency.
     */
    static Source choose(
            final double adjacencyLow, final double adjacencyHigh,
            final double lmdbLow, final double lmdbHigh,
            final double measuredAdjacencyLow, final double measuredAdjacencyHigh,
            final double measuredLmdbLow, final double measuredLmdbHigh,
            final boolean measuredReady) {
        // measured evidence, when ready and decisive, takes precedence over the estimated bounds
        if (measuredReady) {
            // For valid intervals the two tests cannot both pass, because that would need lmdbLow
            // <= lmdbHigh < adjacencyLow <= adjacencyHigh < lmdbLow, so checking LMDB first does
            // not bias the result.
            if (beats(measuredLmdbLow, measuredLmdbHigh, measuredAdjacencyLow)) {
                return Source.LMDB;
            }
            if (beats(measuredAdjacencyLow, measuredAdjacencyHigh, measuredLmdbLow)) {
                return Source.ADJACENCY;
            }
        }
        // adjacency is retained when neither estimate dominates
        if (beats(lmdbLow, lmdbHigh, adjacencyLow)) {
            return Source.LMDB;
        }
        return Source.ADJACENCY;
    }

    /**
     * Reorders a pair given in either order into the adjacency-first form; two candidates with the
     * same source are refused, because neither could fill the other slot.
     */
    static Source choose(
            final Source firstSource, final double firstLow, final double firstHigh,
            final Source secondSource, final double secondLow, final double secondHigh) {
        if (firstSource == secondSource) {
            throw new IllegalArgumentException("the two statement-access candidates must have distinct sources");
        }
        return firstSource == Source.ADJACENCY
                ? choose(firstLow, firstHigh, secondLow, secondHigh)
                : choose(secondLow, secondHigh, firstLow, firstHigh);
    }

    static RecordIterator open(
            final Source winner, final CandidateOpener adjacency, final CandidateOpener lmdb) throws IOException {
        // Only the winner's opener runs, so the losing candidate is never opened.
        return winner == Source.ADJACENCY ? adjacency.open() : lmdb.open();
    }

    /**
     * Strict separation: a NaN or negative low, a NaN or infinite high, or a high below its low
     * all fail, and a tie such as high 7 against other low 7 does not count as beating.
     */
    private static boolean beats(final double low, final double high, final double otherLow) {
        return valid(low, high) && Double.isFinite(high) && validLow(otherLow) && high < otherLow;
    }

    private static boolean valid(final double low, final double high) {
        return validLow(low) && !Double.isNaN(high) && high >= low;
    }

    private static boolean validLow(final double low) {
        // Positive infinity passes as a low, but it can never be beaten, because beats needs a
        // finite high strictly below it.
        return !Double.isNaN(low) && low >= 0.0;
    }

    static int variantKey(
            final Source source,
            final long subject, final long predicate, final long object, final long context,
            final StatementOrder order, final boolean ranged, final int traversal) {
        // Treats the access as a row scan rather than an existence check.
        return variantKey(source, subject, predicate, object, context, order, ranged, false, traversal);
    }

    static int variantKey(
            final Source source,
            final long subject, final long predicate, final long object, final long context,
            final StatementOrder order, final boolean ranged, final boolean existence, final int traversal) {
        if (traversal < 0 || traversal >= TRAVERSAL_COUNT) {
            throw new IllegalArgumentException("unknown statement traversal " + traversal);
        }
        // Subject, predicate and object count as bound only when positive, and context counts as
        // bound from 0; for example, subject 5, predicate 0, object 9, context -1 gives mask 1 | 4
        // = 5.
        final int bindingMask = (subject > 0 ? 1 : 0)
                | (predicate > 0 ? 2 : 0)
                | (object > 0 ? 4 : 0)
                | (context >= 0 ? 8 : 0);
        // Class 0 stands for no requested order, so each order constant shifts up by one.
        final int orderClass = order == null ? 0 : order.ordinal() + 1;
        // Mixed-radix packing, one digit per dimension; LMDB (ordinal 1), mask 5, order class 0,
        // not ranged, not existence, traversal 2 gives ((((16 + 5) * 5) * 2) * 2) * 8 + 2 = 3362.
        return ((
                (((source.ordinal() * BINDING_MASK_COUNT + bindingMask) * ORDER_CLASS_COUNT + orderClass)
                        * RANGE_CLASS_COUNT + (ranged ? 1 : 0)) * OPERATION_CLASS_COUNT + (existence ? 1 : 0))
                * TRAVERSAL_COUNT + traversal);
    }

    static RecordIterator measured(
            final RecordIterator iterator,
            final RuntimeEvidence evidence,
            final int variantKey,
            final long openNanos,
            final double estimatedWork) {
        // Uses regime 0, the value every evidence slot starts with.
        return measured(iterator, evidence, 0L, variantKey, openNanos, estimatedWork);
    }

    static RecordIterator measured(
            final RecordIterator iterator,
            final RuntimeEvidence evidence,
            final long regime,
            final int variantKey,
            final long openNanos,
            final double estimatedWork) {
        return measured(iterator, evidence, regime, variantKey, openNanos, estimatedWork, null, false);
    }

    static RecordIterator measured(
            final RecordIterator iterator,
            final RuntimeEvidence evidence,
            final long regime,
            final int variantKey,
            final long openNanos,
            final double estimatedWork,
            final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
            final boolean adjacency) {
        // Allocates a new wrapper on each call, unlike ReusableMeasurement, which recycles one
        // instance.
        return new MeasuredRecordIterator(
                iterator,
                evidence,
                regime,
                variantKey,
                openNanos,
                estimatedWork,
                observer,
                adjacency);
    }

    static RecordIterator observed(
            final RecordIterator iterator,
            final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
            final boolean adjacency) {
        // Without an observer there is nothing to report, so the iterator is returned unwrapped;
        // otherwise the wrapper gets no evidence, so no timing is taken and only row counts reach
        // the observer.
        return observer == null ? iterator : new MeasuredRecordIterator(
                iterator, null, 0L, 0, 0L, Double.NaN, observer, adjacency);
    }

    /**
     * One reusable measuring wrapper. Rewrapping is refused while the previously wrapped iterator is still open.
     */
    static final class ReusableMeasurement {

        /**
         * The single wrapper instance handed out by every wrap call, so callers must close the
         * previous result before wrapping again or reset throws.
         */
        private final MeasuredRecordIterator measured = new MeasuredRecordIterator();

        RecordIterator observe(
                final RecordIterator iterator,
                final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
                final boolean adjacency) {
            return observer == null ? iterator : wrap(iterator, null, 0L, 0, 0L, Double.NaN, observer, adjacency);
        }

        RecordIterator wrap(
                final RecordIterator iterator,
                final RuntimeEvidence evidence,
                final int variantKey,
                final long openNanos,
                final double estimatedWork) {
            return wrap(iterator, evidence, 0L, variantKey, openNanos, estimatedWork);
        }

        RecordIterator wrap(
                final RecordIterator iterator,
                final RuntimeEvidence evidence,
                final long regime,
                final int variantKey,
                final long openNanos,
                final double estimatedWork) {
            return wrap(iterator, evidence, regime, variantKey, openNanos, estimatedWork, null, false);
        }

        RecordIterator wrap(
                final RecordIterator iterator,
                final RuntimeEvidence evidence,
                final long regime,
                final int variantKey,
                final long openNanos,
                final double estimatedWork,
                final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
                final boolean adjacency) {
            // Reset refuses to run while the wrapper still holds an unclosed delegate.
            measured.reset(iterator, evidence, regime, variantKey, openNanos, estimatedWork, observer, adjacency);
            return measured;
        }
    }

    static final class RuntimeEvidence {

        /**
         * Both keys need this many exhausted runs in the current regime before measured rates
         * replace the estimates, and it also caps the number of exploratory picks.
         */
        private static final long MIN_COMPLETIONS = 8L;
        /**
         * Each array is indexed by variant key; regimes holds the regime that the slot's counters
         * belong to.
         */
        private final long[] completions = new long[EVIDENCE_SLOTS];
        private final long[] censors = new long[EVIDENCE_SLOTS];
        private final long[] alternativeSamples = new long[EVIDENCE_SLOTS];
        private final double[] rateSums = new double[EVIDENCE_SLOTS];
        private final double[] rateSquareSums = new double[EVIDENCE_SLOTS];
        private final long[] regimes = new long[EVIDENCE_SLOTS];

        synchronized Source choose(
                final double adjacencyLow, final double adjacencyHigh, final int adjacencyKey,
                final double adjacencyWork,
                final double lmdbLow, final double lmdbHigh, final int lmdbKey, final double lmdbWork) {
            return choose(0L, adjacencyLow, adjacencyHigh, adjacencyKey, adjacencyWork,
                    lmdbLow, lmdbHigh, lmdbKey, lmdbWork);
        }

        synchronized Source choose(
                final long regime,
                final double adjacencyLow, final double adjacencyHigh, final int adjacencyKey,
                final double adjacencyWork,
                final double lmdbLow, final double lmdbHigh, final int lmdbKey, final double lmdbWork) {
            // The non-short-circuit & activates, and if needed resets, both slots even when the
            // first is stale; if either slot belongs to a newer regime, the decision falls back to
            // estimates.
            final boolean current = activate(adjacencyKey, regime) & activate(lmdbKey, regime);
            if (!current) {
                return LmdbStatementAccessArbiter.choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh);
            }
            final boolean warmed = completions[adjacencyKey] >= MIN_COMPLETIONS
                    && completions[lmdbKey] >= MIN_COMPLETIONS;
            if (!warmed) {
                final Source preferred = LmdbStatementAccessArbiter
                        .choose(adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh);
                final int preferredKey = preferred == Source.ADJACENCY ? adjacencyKey : lmdbKey;
                final int alternativeKey = preferred == Source.ADJACENCY ? lmdbKey : adjacencyKey;
                // once the preferred source is warmed and neither estimate dominates, sample the alternative a
                // bounded number of times so both sides can gather evidence
                if (completions[preferredKey] >= MIN_COMPLETIONS
                        && completions[alternativeKey] < MIN_COMPLETIONS
                        && alternativeSamples[alternativeKey] < MIN_COMPLETIONS
                        && valid(adjacencyLow, adjacencyHigh) && valid(lmdbLow, lmdbHigh)
                        && !LmdbStatementAccessArbiter.beats(adjacencyLow, adjacencyHigh, lmdbLow)
                        && !LmdbStatementAccessArbiter.beats(lmdbLow, lmdbHigh, adjacencyLow)) {
                    // Counts the pick when it is made, not when it completes, so censored
                    // explorations still use up the budget.
                    alternativeSamples[alternativeKey] += 1L;
                    return preferred == Source.ADJACENCY ? Source.LMDB : Source.ADJACENCY;
                }
                return preferred;
            }
            // The mean rate in nanoseconds per work unit, times the work (floored at 1), predicts
            // the run time; for example, 40 ns per unit times 100 units gives 4000 ns.
            final double adjacencyMean = mean(adjacencyKey) * Math.max(1.0, adjacencyWork);
            final double lmdbMean = mean(lmdbKey) * Math.max(1.0, lmdbWork);
            final double adjacencyRadius = radius(adjacencyKey) * Math.max(1.0, adjacencyWork);
            final double lmdbRadius = radius(lmdbKey) * Math.max(1.0, lmdbWork);
            // Measured lows are clamped at zero because the radius can exceed the mean.
            return LmdbStatementAccessArbiter.choose(
                    adjacencyLow, adjacencyHigh, lmdbLow, lmdbHigh,
                    Math.max(0.0, adjacencyMean - adjacencyRadius), adjacencyMean + adjacencyRadius,
                    Math.max(0.0, lmdbMean - lmdbRadius), lmdbMean + lmdbRadius, true);
        }

        synchronized void completed(
                final int key,
                final long activeNanos,
                final double actualWork) {
            completed(0L, key, activeNanos, actualWork);
        }

        synchronized void completed(
                final long regime,
                final int key,
                final long activeNanos,
                final double actualWork) {
            // Negative times and zero, negative or non-finite work are dropped, which keeps the
            // rate and the mean division finite.
            if (activeNanos < 0L || actualWork <= 0.0 || !Double.isFinite(actualWork)) {
                return;
            }
            if (!activate(key, regime)) {
                return;
            }
            // For example, 5000 ns over 250 units records a rate of 20, and the sums feed mean and
            // radius later.
            final double rate = activeNanos / actualWork;
            completions[key] += 1L;
            rateSums[key] += rate;
            rateSquareSums[key] += rate * rate;
        }

        synchronized void censored(final int key) {
            censored(0L, key);
        }

        /**
         * A censor only counts partially consumed runs; it never feeds the rate statistics or the
         * warm-up threshold.
         */
        synchronized void censored(final long regime, final int key) {
            if (!activate(key, regime)) {
                return;
            }
            censors[key] += 1L;
        }

        synchronized long completedCount(final int key) {
            return completions[key];
        }

        synchronized long censoredCount(final int key) {
            return censors[key];
        }

        private double mean(final int key) {
            // Only called once the key has at least MIN_COMPLETIONS completions, so the divisor is
            // never zero there.
            return rateSums[key] / completions[key];
        }

        /**
         * The sample variance is derived from the running sums and clamped at zero against
         * rounding, and the radius is two standard errors; rates 10 and 14 give mean 12, variance
         * (296 - 288) / 1 = 8, and radius 2 * sqrt(4) = 4.
         */
        private double radius(final int key) {
            final long count = completions[key];
            final double mean = mean(key);
            final double variance = count <= 1L
                    ? Double.POSITIVE_INFINITY
                    : Math.max(0.0, (rateSquareSums[key] - count * mean * mean) / (count - 1L));
            return Double.isFinite(variance) ? 2.0 * Math.sqrt(variance / count) : Double.POSITIVE_INFINITY;
        }

        /**
         * A matching regime is used as is; an older request returns false and leaves the slot's
         * data untouched; a newer one adopts that regime and clears every counter.
         */
        private boolean activate(final int key, final long regime) {
            final long current = regimes[key];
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
         * Null means the wrapper is closed or was never opened, and that is the condition reset
         * checks; volatile makes the latest value visible to a cancellation request.
         */
        private volatile RecordIterator delegate;
        /**
         * The delegate's own generation, captured at reset, so cancellation is forwarded to the
         * cursor that was actually wrapped.
         */
        private long delegateGeneration;
        /**
         * Opened on each reset and closed on close; its generation is what this wrapper reports to
         * callers.
         */
        private final RecordCursorCancellation selection = new RecordCursorCancellation();
        private RuntimeEvidence evidence;
        private long regime;
        private int variantKey;
        private double estimatedWork;
        /**
         * Starts at the open time passed in (negative values become 0) and grows only while
         * evidence is attached.
         */
        private long activeNanos;
        private long rows;
        /**
         * Set when the delegate signals the end of its rows, and decides between recording a
         * completion and a censor.
         */
        private boolean exhausted;
        private NativeLmdbQuerySource.AdjacencyAccessObserver observer;
        private boolean adjacency;

        private MeasuredRecordIterator() {
        }

        private MeasuredRecordIterator(
                final RecordIterator delegate,
                final RuntimeEvidence evidence,
                final long regime,
                final int variantKey,
                final long openNanos,
                final double estimatedWork,
                final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
                final boolean adjacency) {
            reset(delegate, evidence, regime, variantKey, openNanos, estimatedWork, observer, adjacency);
        }

        private void reset(
                final RecordIterator delegate,
                final RuntimeEvidence evidence,
                final long regime,
                final int variantKey,
                final long openNanos,
                final double estimatedWork,
                final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
                final boolean adjacency) {
            if (this.delegate != null) {
                throw new IllegalStateException("measurement iterator is still open");
            }
            this.evidence = evidence;
            this.regime = regime;
            this.variantKey = variantKey;
            this.activeNanos = Math.max(0L, openNanos);
            this.estimatedWork = estimatedWork;
            this.rows = 0L;
            this.exhausted = false;
            this.observer = observer;
            this.adjacency = adjacency;
            // The generation is read before the delegate is published, so a cancellation request
            // that sees the new delegate also sees its matching generation.
            this.delegateGeneration = delegate.cancellationGeneration();
            this.delegate = delegate;
            selection.open();
        }

        @Override
        public boolean requestCancellation() {
            return requestCancellation(selection.generation());
        }

        @Override
        public long cancellationGeneration() {
            return selection.generation();
        }

        @Override
        public boolean requestCancellation(final long generation) {
            final RecordIterator current = delegate;
            final long childSelection = delegateGeneration;
            // Cancellation is forwarded only when the caller's generation matches the currently
            // active selection, so a request aimed at an earlier use of a reused wrapper is
            // ignored.
            return selection.isActive(generation)
                    && RecordIterator.forwardCancellation(current, childSelection);
        }

        @Override
        public long[] next() {
            if (delegate == null) {
                return null;
            }
            // Returns 0 without reading the clock when no evidence is attached, and finishTiming
            // then adds nothing.
            final long started = startTiming();
            try {
                final long[] row = delegate.next();
                if (row == null) {
                    // A null row marks the end and is not counted as a row.
                    exhausted = true;
                } else {
                    rows++;
                }
                finishTiming(started);
                return row;
            } catch (RuntimeException | Error failure) {
                // The failed call's time is still added before the wrapper is handed to
                // KernelRuntime.closeCursor and the failure is rethrown.
                finishTiming(started);
                KernelRuntime.closeCursor(this, failure);
                throw failure;
            }
        }

        @Override
        public int fill(final long[] buffer, final int maxRows) {
            if (delegate == null) {
                return 0;
            }
            final long started = startTiming();
            try {
                final int filled = delegate.fill(buffer, maxRows);
                rows += filled;
                // A short batch is taken as the end; for example, filled 10 with maxRows 64 marks
                // the wrapper exhausted.
                if (filled < maxRows) {
                    exhausted = true;
                }
                finishTiming(started);
                return filled;
            } catch (RuntimeException | Error failure) {
                finishTiming(started);
                KernelRuntime.closeCursor(this, failure);
                throw failure;
            }
        }

        @Override
        public boolean seekForward(
                final long subj,
                final long pred,
                final long obj,
                final long context) {
            if (delegate == null) {
                return false;
            }
            final long started = startTiming();
            try {
                // Seeking adds time but changes neither the row count nor the exhausted flag.
                final boolean positioned = delegate.seekForward(subj, pred, obj, context);
                finishTiming(started);
                return positioned;
            } catch (RuntimeException | Error failure) {
                finishTiming(started);
                KernelRuntime.closeCursor(this, failure);
                throw failure;
            }
        }

        private long startTiming() {
            return evidence == null ? 0L : System.nanoTime();
        }

        private void finishTiming(final long started) {
            if (evidence != null) {
                activeNanos += System.nanoTime() - started;
            }
        }

        @Override
        public String getIndexName() {
            // After close, these return an empty name and -1, the value reportMeasurement treats
            // as an unknown count.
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
            // The delegate is cleared before any other work, so a second close returns early and
            // reset is allowed again.
            selection.close();
            final RecordIterator owned = delegate;
            delegate = null;
            if (owned == null) {
                return;
            }
            final NativeLmdbQuerySource.AdjacencyAccessObserver completedObserver = observer;
            // The observer is taken and cleared, so one use reports to it at most once.
            observer = null;
            final long scanned;
            final long matched;
            final long filtered;
            // The counters are read while the delegate is still open; if reading fails, the
            // delegate is passed to closeCursor with the failure and no measurement is reported.
            try {
                scanned = owned.getSourceRowsScannedActual();
                matched = owned.getSourceRowsMatchedActual();
                filtered = owned.getSourceRowsFilteredActual();
            } catch (RuntimeException | Error failure) {
                KernelRuntime.closeCursor(owned, failure);
                throw failure;
            }
            // Time spent closing the delegate also counts as active time.
            final long started = startTiming();
            try {
                owned.close();
            } catch (RuntimeException | Error failure) {
                finishTiming(started);
                // Reporting is passed to closeCursor as a closeable action with the failure, and
                // the failure is then rethrown.
                KernelRuntime.closeCursor(() -> reportMeasurement(completedObserver, scanned, matched, filtered),
                        failure);
                throw failure;
            }
            finishTiming(started);
            reportMeasurement(completedObserver, scanned, matched, filtered);
        }

        private void reportMeasurement(
                final NativeLmdbQuerySource.AdjacencyAccessObserver completedObserver,
                final long scanned,
                final long matched,
                final long filtered) {
            // A negative count means the delegate did not report it, so the wrapper's own row
            // count is used; with scanned and matched both -1 and 30 rows, the result is 30
            // scanned, 30 matched and 0 filtered.
            final long actualScanned = scanned >= 0L ? scanned : rows;
            final long actualMatched = matched >= 0L ? matched : rows;
            final long actualFiltered = filtered >= 0L ? filtered : Math.max(0L, actualScanned - actualMatched);
            if (evidence != null && exhausted) {
                // only exhausted traversals calibrate the rate; partially consumed ones are recorded as censored
                final double calibrationWork = Double.isFinite(estimatedWork) && estimatedWork > 0.0
                        ? Math.max(1.0, estimatedWork)
                        : Math.max(1L, actualScanned);
                evidence.completed(regime, variantKey, activeNanos, calibrationWork);
            } else if (evidence != null) {
                evidence.censored(regime, variantKey);
            }
            if (completedObserver != null) {
                // Passes whether the run ended early and whether the scanned count came from the
                // delegate rather than from the wrapper's fallback.
                completedObserver.measurement(adjacency, actualScanned, actualMatched, actualFiltered,
                        !exhausted, scanned >= 0L);
            }
        }
    }
}
