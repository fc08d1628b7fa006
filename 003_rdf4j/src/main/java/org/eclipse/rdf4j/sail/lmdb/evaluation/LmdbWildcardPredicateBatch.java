package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plans and opens batched wildcard predicate scans: counters, decline reasons, cost estimation and cursor-opening
 * entry points.
 */
final class LmdbWildcardPredicateBatch {

    private static final int ALL_PREDICATES = -1;
    private static final int NO_PREDICATES = -2;

    static final String ENABLED_PROPERTY = "rdf4j.lmdb.wildcardAdjacencyBatch.enabled";
    static final String STRATEGY = "wildcardPredicateBatch";
    static final String REDUCED_STRATEGY = "wildcardPredicateReduced";

    static final AtomicLong BATCHES = new AtomicLong();
    static final AtomicLong PREDICATES_TESTED = new AtomicLong();
    static final AtomicLong PREDICATES_MATCHED = new AtomicLong();
    static final AtomicLong PREDICATES_EXHAUSTED = new AtomicLong();
    static final AtomicLong NODE_LANES_PRUNED = new AtomicLong();
    static final AtomicLong BITMAP_TILES = new AtomicLong();
    static final AtomicLong PAYLOAD_ROWS_DECODED = new AtomicLong();
    static final AtomicLong WEIGHTED_ROWS_EMITTED = new AtomicLong();
    static final AtomicLong LOGICAL_ROWS_FOLDED = new AtomicLong();
    static final AtomicLong OPTIONAL_BATCHES = new AtomicLong();
    static final AtomicLong ADAPTIVE_INCOMING_DIRECTIONS = new AtomicLong();
    static final AtomicLong WORKERS = new AtomicLong();
    static final AtomicLong MEMORY_REFUSALS = new AtomicLong();
    static final AtomicLong PARALLEL_ROUNDS = new AtomicLong();
    static final AtomicLong PARALLEL_MULTIPLICITY_ROUNDS = new AtomicLong();
    static final AtomicLong PARALLEL_PAYLOAD_ROUNDS = new AtomicLong();
    static final AtomicLong HELPER_TASKS = new AtomicLong();
    static final AtomicLong COORDINATOR_CHUNKS = new AtomicLong();
    static final AtomicLong HELPER_CHUNKS = new AtomicLong();

    static final AtomicLong PARALLEL_RETRIES = new AtomicLong();
    static final AtomicReference<String> LAST_PARALLEL_DECLINE = new AtomicReference<>();
    static final String DECLINE_SCAN_ALL_UNIMPLEMENTED = "scan-all-parallel-unimplemented";
    static final String DECLINE_BELOW_WORK = "below-work-threshold";
    static final String DECLINE_TASK_BUDGET = "task-budget";
    static final String DECLINE_OUTER_ACTIVE = "outer-parallel-active";
    static final String DECLINE_NESTED_SOURCE = "nested-parallel-source";
    static final String DECLINE_SNAPSHOT_UNAVAILABLE = "snapshot-source-unavailable";
    static final String DECLINE_MEMORY_REFUSED = "memory-refused";
    static final String DECLINE_TOO_FEW_RANGES = "too-few-ranges";

    private static final Logger log = LoggerFactory.getLogger(LmdbWildcardPredicateBatch.class);

    private LmdbWildcardPredicateBatch() {
    }

    static boolean enabled() {
        // The feature is on unless the property is set to a value other than "true", ignoring
        // case.
        return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
    }

    static LmdbNativeStrategyProposal<BatchCursor> propose(MultiJoinPlan join, RowState row, int capacity,
            boolean distinct, int[] sourceSlots, int[] orderSlots) {
        Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.projection(
                distinct, sourceSlots, orderSlots));
        if (shape == null) {
            return null;
        }
        ShapeCost cost = shapeCost(shape, row);
        LmdbNativeWork work = estimatePhysicalWork(shape, row, false, null);
        // Every demand except PAYLOAD reports the reduced strategy name.
        String strategy = shape.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD
                ? STRATEGY : REDUCED_STRATEGY;
        double rows = cost == null
                ? LmdbNativeWork.rowsOut(join, row, row.boundMask()) : cost.outputRows();
        return new LmdbNativeStrategyProposal<>(() -> shape.open(row, capacity),
                work, LmdbNativeWork.ZERO, rows, strategy, () -> { })
                .withPlanningWork(estimatePhysicalWork(shape, row, true, cost))
                .withOptionalCostQuote(cost == null ? null : cost.quote(capacity));
    }

    private record ShapeCost(ShapeCost prefix, LmdbNativeCostVector edgeWork, double edgeRows,
            LmdbNativeCostVector suffixWork, double outputRows,
            LmdbNativeWork.RowBounds continuationBounds) {

        LmdbNativeCostVector vector() {
            // Sums the prefix chain recursively, then the edge, then the suffix if present.
            LmdbNativeCostVector work = prefix == null ? edgeWork : prefix.vector().plus(edgeWork);
            return suffixWork == null ? work : work.plus(suffixWork);
        }

        LmdbNativeCostQuote quote(int capacity) {
            // A capacity of 0 or 1 never batches, so only a streaming quote is built.
            LmdbNativeCostQuote.ChunkedWork chunks =
                    capacity > 1 ? chunks(capacity, 0) : null;
            return chunks == null ? LmdbNativeCostQuote.streaming(vector(), outputRows)
                    : new LmdbNativeCostQuote(LmdbNativeCostVector.zero(), LmdbNativeCostVector.zero(),
                            outputRows, false, false, chunks);
        }

        private LmdbNativeCostQuote.ChunkedWork chunks(int capacity, double consumerRows) {
            // The negated comparison also rejects NaN output rows. Non-finite edge rows make chunk
            // sizing meaningless.
            if (!(outputRows > 0) || !Double.isFinite(outputRows) || !Double.isFinite(edgeRows)) {
                return null;
            }
            LmdbNativeCostQuote.ChunkedWork edgeChunk =
                    new LmdbNativeCostQuote.ChunkedWork(edgeWork, edgeRows, capacity);
            // With no suffix, only a positive consumer row count buffers the edge. With a suffix,
            // the edge feeds the suffix as an independent phase.
            if (suffixWork == null && consumerRows > 0) {
                edgeChunk = edgeChunk.withBufferedConsumer(consumerRows, capacity);
            } else if (suffixWork != null) {
                LmdbNativeCostQuote.ChunkedWork suffixChunk = new LmdbNativeCostQuote.ChunkedWork(
                        suffixWork, outputRows, capacity);
                if (consumerRows > 0) {
                    suffixChunk = suffixChunk.withBufferedConsumer(consumerRows, capacity);
                }
                edgeChunk = edgeChunk.withBufferedConsumer(outputRows, capacity)
                        .withIndependentPhase(suffixChunk);
            }
            if (prefix == null) {
                return edgeChunk;
            }
            // The prefix is priced with this edge's input rows as its buffered consumer. If the
            // prefix cannot be chunked, the whole quote drops to streaming.
            LmdbNativeCostQuote.ChunkedWork prefixChunk = prefix.chunks(capacity, edgeRows);
            return prefixChunk == null ? null : edgeChunk.withIndependentPhase(prefixChunk);
        }
    }

    private static ShapeCost shapeCost(Shape shape, RowState row) {
        if (shape == null || row.source == null) {
            return null;
        }
        long boundMask = row.boundMask();
        // A scan-all shape is priced only with a suffix. The edge rows come from the wildcard
        // pattern alone.
        if (shape.scanAll) {
            if (shape.suffix == null) {
                return null;
            }
            double edges = LmdbNativeWork.rowsOut(shape.wildcard, row, boundMask);
            if (!Double.isFinite(edges)) {
                return null;
            }
            LmdbNativeWork.RowBounds edgeBounds =
                    LmdbNativeCostVectors.rowBounds(shape.wildcard, row, boundMask);
            return priceContinuation(shape, row, null,
                    LmdbNativePlanExecutionProfile.profile(shape.wildcard, row, boundMask,
                            LmdbNativePlanExecutionProfile.Mode.BATCH)
                            .plus(estimateFilterWork(shape, edges, edgeBounds)), edges,
                    edgeBounds);
        }
        // A prefix that is itself a batched wildcard shape is costed recursively. Its work then
        // lives in batchedPrefix.vector(), which is why prefixWork is zero below.
        ShapeCost batchedPrefix = shapeCost(matchPrefix(shape.prefix, row), row);
        double prefixRows = batchedPrefix == null
                ? LmdbNativeWork.rowsOut(shape.prefix, row, boundMask)
                : batchedPrefix.outputRows();
        OptionalLong predicates = row.source.predicateDomainCardinality();
        // Without a finite, non-negative prefix row count or a known predicate domain size, no
        // cost is produced, and propose falls back to rowsOut.
        if (!Double.isFinite(prefixRows) || prefixRows < 0 || predicates.isEmpty()) {
            return null;
        }
        long inputMask = boundMask | SlotPlan.assuredMask(shape.prefix);
        boolean predicateBound = (inputMask & (1L << shape.predicateSlot)) != 0;
        double perNode;
        double outputRows;
        switch (shape.demand) {
        case PAYLOAD -> {
            OptionalDouble degree = payloadFanOut(shape, row, inputMask, predicateBound);
            if (degree.isEmpty()) {
                return null;
            }
            perNode = degree.getAsDouble();
            outputRows = prefixRows * perNode;
        }
        case PAIR_PRESENCE, PAIR_MULTIPLICITY -> {
            perNode = predicateBound ? 1
                    : row.source.meanNodePredicates(shape.bySubject).orElse(1);
            outputRows = prefixRows * perNode;
        }
        case PREDICATE_ANY -> {
            perNode = 1;
            // One row per distinct predicate at most. Example: 1000 prefix rows over 40 predicates
            // give 40 rows.
            outputRows = Math.min(prefixRows, predicates.getAsLong());
        }
        case NODE_ANY -> {
            perNode = 1;
            outputRows = prefixRows;
        }
        default -> throw new IllegalStateException("unknown demand " + shape.demand);
        }
        // Delivered rows use perNode for every demand. For PREDICATE_ANY and NODE_ANY this equals
        // prefixRows, even when outputRows is smaller.
        double delivered = prefixRows * perNode;
        LmdbNativeCostVector prefixWork = batchedPrefix == null
                ? LmdbNativePlanExecutionProfile.profile(shape.prefix, row, boundMask,
                        LmdbNativePlanExecutionProfile.Mode.BATCH)
                : LmdbNativeCostVector.zero();
        LmdbNativeWork.RowBounds inputBounds =
                LmdbNativeCostVectors.rowBounds(shape.prefix, row, boundMask);
        LmdbNativeWork.RowBounds deliveredBounds = new LmdbNativeWork.RowBounds(
                0, LmdbNativeCostVector.upperMultiply(inputBounds.high(),
                        LmdbNativeCostVectors.rowBounds(shape.wildcard, row, inputMask).high()));
        // An unbound predicate probes every predicate plane per prefix row. Example: 100 prefix
        // rows and 40 predicates price 4000 hash probes.
        double planes = predicateBound ? 1 : predicates.getAsLong();
        LmdbNativeCostVector streaming = prefixWork
                .plus(LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.HASH_PROBE,
                        prefixRows * planes,
                        new LmdbNativeWork.RowBounds(0, LmdbNativeCostVector.upperMultiply(
                                inputBounds.high(), planes))))
                .plus(LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.BATCH_ROW,
                        delivered, deliveredBounds))
                .plus(estimateFilterWork(shape, delivered, deliveredBounds));
        // Adaptive direction adds one membership test per candidate row. Its upper bound is left
        // infinite.
        if (shape.demand == LmdbWildcardPhysicalDemand.Demand.PAYLOAD && shape.adaptiveDirection) {
            double candidates = prefixRows * candidateFanOut(shape, row, predicateBound, perNode);
            streaming = streaming.plus(LmdbNativeCostVectors.boundedRows(
                    LmdbNativeCostVector.Feature.MEMBERSHIP_TEST, candidates,
                    new LmdbNativeWork.RowBounds(0, Double.POSITIVE_INFINITY)));
        }
        // Without a suffix, the edge rows are the output rows.
        return shape.suffix == null
                ? new ShapeCost(batchedPrefix, streaming, outputRows, null, outputRows, null)
                : priceContinuation(shape, row, batchedPrefix, streaming, delivered,
                        deliveredBounds);
    }

    private static OptionalDouble payloadFanOut(Shape shape, RowState row, long inputMask,
            boolean predicateBound) {
        // Takes the pattern's own static estimate, clamped at zero, only when the input binds none
        // of the wildcard's produced slots.
        if ((shape.wildcard.producedMask & inputMask) == 0
                && Double.isFinite(shape.wildcard.staticEstimate)) {
            return OptionalDouble.of(Math.max(0, shape.wildcard.staticEstimate));
        }
        OptionalDouble degree = row.source.meanNodeDegree(shape.bySubject);
        if (!predicateBound || degree.isEmpty()) {
            return degree;
        }
        double predicatesPerNode = row.source.meanNodePredicates(shape.bySubject).orElse(1);
        // Spreads the node degree over its predicates. Example: degree 12 with 4 predicates per
        // node gives 3 per bound predicate. The max(1, ...) keeps fewer than one predicate from
        // inflating the result.
        return OptionalDouble.of(degree.getAsDouble() / Math.max(1, predicatesPerNode));
    }

    /**
     * With an unbound predicate and exactly one constant endpoint, compares the constant node's degree with the key
     * count of the variable side and returns the smaller side's candidate fan-out.
     */
    private static double candidateFanOut(Shape shape, RowState row, boolean predicateBound,
            double fallback) {
        PatternPlan pattern = shape.wildcard;
        boolean fixedSubject = pattern.s.isConstant();
        // The fallback applies when the predicate is bound, when both or neither endpoints are
        // constant, or when the static estimate is not finite.
        if (predicateBound || fixedSubject == pattern.o.isConstant()
                || !Double.isFinite(pattern.staticEstimate)) {
            return fallback;
        }
        double variableDegree = row.source.meanNodeDegree(!fixedSubject).orElse(Double.NaN);
        double variablePredicates = row.source.meanNodePredicates(!fixedSubject).orElse(Double.NaN);
        // Variable-side key count is statements times predicates per node divided by degree.
        // Example: 1,000,000 statements, 3 predicates and degree 6 give 500,000 keys. Missing
        // statistics become NaN and fall through to the fallback below.
        double variableKeys = LmdbNativeCostVectors.statementCount(row)
                * variablePredicates / variableDegree;
        if (!(variableDegree > 0) || !Double.isFinite(variableKeys)) {
            return fallback;
        }
        double fixedDegree = Math.max(0, pattern.staticEstimate);
        // The constant node's degree is used when it is no larger than the variable side's key
        // count. Otherwise the variable side's mean degree is used.
        return fixedDegree <= variableKeys ? fixedDegree : variableDegree;
    }

    private static LmdbNativeCostVector estimateFilterWork(Shape shape, double rows,
            LmdbNativeWork.RowBounds bounds) {
        return shape.filters.length == 0 ? LmdbNativeCostVector.zero()
                : LmdbNativeCostVectors.repeated(LmdbNativeCostVector.point(
                        LmdbNativeCostVector.Feature.INTERPRETED_ROW, shape.filters.length),
                        rows, bounds);
    }

    private static ShapeCost priceContinuation(Shape shape, RowState row, ShapeCost prefix,
            LmdbNativeCostVector edgeWork, double edges, LmdbNativeWork.RowBounds edgeBounds) {
        if (!Double.isFinite(edges)) {
            return null;
        }
        long edgeMask = row.boundMask() | shape.edgeMask();
        // Output rows are edges times suffix rows per edge, with the suffix seeing the edge's
        // slots as bound.
        double outputRows = edges * LmdbNativeWork.rowsOut(shape.suffix, row, edgeMask);
        LmdbNativeWork.RowBounds outputBounds = LmdbNativeCostVectors.productBounds(edgeBounds,
                LmdbNativeCostVectors.rowBounds(shape.suffix, row, edgeMask));
        LmdbNativeCostVector probes = LmdbNativePlanExecutionProfile.profile(shape.suffix, row,
                edgeMask, LmdbNativePlanExecutionProfile.Mode.SEQUENTIAL);
        // The suffix probes run once per edge, in sequential mode. Their upper bound is left
        // unbounded.
        LmdbNativeCostVector suffixWork = LmdbNativeCostVectors.repeated(probes, edges,
                new LmdbNativeWork.RowBounds(0, Double.POSITIVE_INFINITY))
                .plus(outputWork(LmdbNativeCostVector.Feature.BATCH_ROW, outputRows, outputBounds,
                        row));
        return new ShapeCost(prefix, edgeWork, edges, suffixWork, outputRows, outputBounds);
    }

    private static LmdbNativeCostVector outputWork(LmdbNativeCostVector.Feature feature,
            double rows, LmdbNativeWork.RowBounds continuationBounds, RowState row) {
        // Falls back to per-row pricing when there are no bounds or the row count is not finite.
        return continuationBounds == null || !Double.isFinite(rows)
                ? LmdbNativeCostVectors.perRow(feature, rows, row)
                : LmdbNativeCostVectors.boundedRows(feature, rows, continuationBounds);
    }

    private static LmdbNativeWork estimatePhysicalWork(Shape shape, RowState row, boolean planning,
            ShapeCost cost) {
        // With a suffix, physical work can only be priced during planning with a computed cost.
        // Every other case is UNKNOWN.
        if (shape.suffix != null && (!planning || cost == null)) {
            return LmdbNativeWork.UNKNOWN;
        }
        long boundMask = row.boundMask();
        double rows = LmdbNativeWork.rowsOut(shape.prefix, row, boundMask);
        LmdbNativeWork prefixWork = planning ? LmdbNativeWork.planning(shape.prefix, row, boundMask)
                : shape.prefix.estimateWork(row, boundMask);
        // A finite static estimate gives exact per-prefix-row work of 8 plus the estimate.
        // Example: an estimate of 5 costs 13 per prefix row.
        LmdbNativeWork wildcardWork = Double.isFinite(shape.wildcard.staticEstimate)
                ? LmdbNativeWork.exact(8 + Math.max(0, shape.wildcard.staticEstimate))
                : planning
                ? LmdbNativeWork.planning(shape.wildcard, row,
                        boundMask | shape.prefix.producedMask())
                : shape.wildcard.estimateWork(row, boundMask | shape.prefix.producedMask());
        // A NaN prefix row count or unknown prefix work makes the whole edge unknown.
        LmdbNativeWork edgeWork = !Double.isNaN(rows) && prefixWork.known()
                ? prefixWork.plus(wildcardWork.times(rows)) : LmdbNativeWork.UNKNOWN;
        return shape.suffix == null ? edgeWork
                : edgeWork.plus(LmdbNativeWork.planning(shape.suffix, row,
                        boundMask | shape.edgeMask()).times(cost.edgeRows()));
    }

    static boolean handlesDistinct(BatchCursor cursor) {
        // Filter wrappers are peeled off first, so a filtered batch is classified by the cursor it
        // wraps.
        while (cursor instanceof FilterBatchCursor filter) {
            cursor = filter.arg;
        }
        // Only these two cursor types already emit distinct rows.
        return cursor instanceof PredicateAnyCursor || cursor instanceof PredicateDomainCursor;
    }

    static boolean isWildcardBatch(BatchCursor cursor) {
        while (cursor instanceof FilterBatchCursor filter) {
            cursor = filter.arg;
        }
        return cursor instanceof PredicateDomainCursor || cursor instanceof PredicateMajorPresenceCursor
                || cursor instanceof PredicateMajorMultiplicityCursor
                || cursor instanceof PredicateMajorPayloadCursor
                || cursor instanceof PredicateAnyCursor || cursor instanceof NodeAnyCursor
                || cursor instanceof PairPresenceCursor
                || cursor instanceof PairMultiplicityCursor
                || cursor instanceof PayloadCursor;
    }

    static BatchCursor tryOpenPayload(MultiJoinPlan join, RowState row, int capacity)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled()) {
            return null;
        }
        Shape shape = Shape.match(join, row, LmdbWildcardPhysicalDemand.expanded(
                join.producedMask()));
        return shape == null ? null : shape.open(row, capacity);
    }

    static BatchCursor tryOpenDistinct(MultiJoinPlan join, RowState row, int capacity, int[] slots)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled()) {
            return null;
        }
        Shape shape = Shape.match(join, row,
                LmdbWildcardPhysicalDemand.projection(true, slots, new int[0]));
        return shape == null ? null : shape.open(row, capacity);
    }

    static RowCursor asRows(BatchCursor cursor, RowState row, int capacity) {
        LmdbFusedSipFactorizedRuntime.Session memory = LmdbFusedSipFactorizedRuntime.current();
        long claimedBytes;
        try {
            // Sizes the row-cursor buffers before claiming them. Example: 8 slots and capacity
            // 1024 give 8192 longs for the batch, 1024 ints for the selection and 8 longs for one
            // entry. Any overflow becomes Long.MAX_VALUE, so the claim is refused instead of
            // wrapping to a small value.
            long batchSlots = arrayBytes(Math.multiplyExact(row.slots.length, capacity), Long.BYTES);
            long selection = arrayBytes(capacity, Integer.BYTES);
            long entry = arrayBytes(row.slots.length, Long.BYTES);
            claimedBytes = Math.addExact(Math.addExact(batchSlots, selection), entry);
        } catch (ArithmeticException overflow) {
            claimedBytes = Long.MAX_VALUE;
        }
        // When the claim is refused, the incoming cursor is closed here and null is returned.
        // Callers own neither the cursor nor any memory after a null result.
        if (!memory.claim(claimedBytes)) {
            MEMORY_REFUSALS.incrementAndGet();
            cursor.close();
            return null;
        }
        try {
            return new BatchRowCursor(cursor, row, new NativeBatch(row.slots.length, capacity),
                    row.slots.clone(), memory, claimedBytes);
        } catch (RuntimeException | Error failure) {
            memory.release(claimedBytes);
            cursor.close();
            throw failure;
        }
    }

    static BatchCursor tryOpenPayload(PatternPlan pattern, RowState row, int capacity)
            throws IOException {
        return tryOpenPayload(SlotPlan.singleton(), pattern, row, capacity);
    }

    static BatchCursor tryOpenPayload(SlotPlan prefix, PatternPlan pattern, RowState row,
            int capacity) throws IOException {
        if (!enabled() || !NativeBatch.enabled() || !Shape.isWildcardPredicate(pattern)
                || pattern.statementOrder != null || pattern.range != null
                || pattern.contexts.isEmpty()) {
            return null;
        }
        // Prefix-assured slots count as available, as well as slots bound in the row.
        long available = row.boundMask() | SlotPlan.assuredMask(prefix);
        boolean subjectAvailable = Shape.available(pattern.s, available);
        boolean objectAvailable = Shape.available(pattern.o, available);
        boolean scanAll = !subjectAvailable && !objectAvailable;
        // A scan over neither endpoint is opened only with the singleton prefix.
        if (scanAll && prefix != SlotPlan.singleton()) {
            return null;
        }
        // Roots at the subject unless only the object is available. A full scan therefore goes by
        // subject.
        boolean bySubject = subjectAvailable || !objectAvailable;
        Term root = bySubject ? pattern.s : pattern.o;
        // A constant root has no slot and is marked with -1.
        int nodeSlot = root.hasSlot() ? root.slot : -1;
        int slot = pattern.p.slot;
        boolean bothAvailable = subjectAvailable && objectAvailable;
        Shape shape = new Shape(prefix, pattern, null, nodeSlot, slot, bySubject, bothAvailable,
                scanAll, new MaskedFilter[0], LmdbWildcardPhysicalDemand.Demand.PAYLOAD);
        return shape.open(row, capacity);
    }

    static BatchCursor tryOpenOptional(SlotPlan left, PatternPlan right, RowState row,
            int capacity) throws IOException {
        return tryOpenCorrelated(left, right, row,
                left.producedMask() | right.producedMask(), true, -1, 0, capacity);
    }

    static BatchCursor tryOpenLateral(SlotPlan left, PatternPlan right, long rightInputMask,
            RowState row, int capacity) throws IOException {
        long visibleInputMask = rightInputMask | row.boundMask();
        // Left slots that the right side can neither see as input nor bind are preserved across
        // the lateral join.
        long preservedMask = left.producedMask() & ~visibleInputMask;
        return tryOpenCorrelated(left, right, row,
                left.producedMask() | right.producedMask(), false, visibleInputMask,
                preservedMask, capacity);
    }

    private static BatchCursor tryOpenCorrelated(SlotPlan left, PatternPlan right, RowState row,
            long liveMask, boolean outer, long constraintMask, long preservedMask, int capacity)
            throws IOException {
        if (!enabled() || !NativeBatch.enabled() || !Shape.isWildcardPredicate(right)
                || right.statementOrder != null || right.range != null
                || right.contexts.isEmpty()) {
            return null;
        }
        BatchCursor leftBatch = left.openBatch(row, capacity);
        if (leftBatch == null) {
            return null;
        }
        RowCursor leftRows = asRows(leftBatch, row, capacity);
        // A null result means asRows already closed leftBatch after a memory refusal. Any other
        // non-factorized cursor is closed here because it cannot feed the weighted pattern cursor.
        if (!(leftRows instanceof FactorizedRowCursor factorized)) {
            if (leftRows != null) {
                leftRows.close();
            }
            return null;
        }
        try {
            // A constraint mask of -1 comes only from tryOpenOptional and selects the outer open.
            // Lateral callers pass their visible input mask and use the lexical open.
            RowCursor correlated = constraintMask == -1
                    ? WeightedWildcardPatternCursor.open(factorized, right, row, left,
                            liveMask, outer, capacity)
                    : WeightedWildcardPatternCursor.openLexical(factorized, right, row, left,
                            liveMask, constraintMask, preservedMask, capacity);
            if (correlated == null) {
                leftRows.close();
                return null;
            }
            return WeightedRowBatchCursor.open(correlated, row, capacity);
        } catch (IOException | RuntimeException | Error failure) {
            leftRows.close();
            throw failure;
        }
    }

}
