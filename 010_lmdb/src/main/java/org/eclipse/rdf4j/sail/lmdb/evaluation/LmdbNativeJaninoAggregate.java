/*
 * Compiles a specialised Janino kernel for one grouped query shape, COUNT(DISTINCT ?x) grouped by
 * a single slot whose values come from a VALUES-like child, and runs it over LMDB adjacency runs.
 * propose() checks the aggregate gates, then recognize() turns the multi-join into a Recognized
 * shape: a group domain, a producer adjacency, ordered witness steps and inequality guards. The
 * lazy proposal calls evaluate(), which opens the matching adjacencies on one probe and fetches or
 * compiles the kernel. The generated kernel's fill() then yields (group, count) pairs that the
 * emitter turns into binding sets. The static counters and the per-shape open counter are shared
 * by all callers.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;

@Experimental
final class LmdbNativeJaninoAggregate {

    /**
     * Counts shapes recognized outside preview mode; OPENED counts kernels actually obtained and
     * run, and DECLINED counts recognition or evaluation bail-outs outside preview.
     */
    static final AtomicLong PLANNED = new AtomicLong();
    static final AtomicLong OPENED = new AtomicLong();
    static final AtomicLong DECLINED = new AtomicLong();

    /**
     * Caps the number of triple patterns, producer included; recognize() accepts at most this many
     * children plus one domain child, so 2 to 7 children.
     */
    private static final int MAX_PATTERNS = 6;
    /**
     * Scales the per-shape open count into the row estimate handed to the kernel lookup; for
     * example the third open of a shape passes 3 * 4096 = 12288.
     */
    private static final int ROWS_PER_OPEN_ESTIMATE = 4096;
    /**
     * Tracks how many times each shape key has been opened across all evaluations.
     */
    private static final LmdbNativeShapeCounter SHAPE_OPENS = new LmdbNativeShapeCounter();

    /**
     * Holds only the most recent reason given outside preview mode; volatile so a reader on
     * another thread sees the latest write.
     */
    static volatile String lastDeclineReason;

    private LmdbNativeJaninoAggregate() {
    }

    static void resetMetrics() {
        PLANNED.set(0);
        OPENED.set(0);
        DECLINED.set(0);
        SHAPE_OPENS.clear();
    }

    /**
     * Generic so that any method returning a reference can write "return decline(...)" and yield
     * null. In preview mode the reason goes to the attempt metrics; otherwise it is kept in
     * lastDeclineReason and printed only when the debug system property is true.
     */
    private static <T> T decline(String reason) {
        if (LmdbNativeStrategyPreview.active()) {
            LmdbNativeAttemptMetrics.recordDecline(null, "janinoAggregate", reason);
        } else {
            lastDeclineReason = reason;
            if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
                System.err.println("[janino-aggregate] decline: " + reason);
            }
        }
        return null;
    }

    /**
     * Returns null when the shape does not qualify, otherwise a proposal whose first supplier runs
     * evaluate() lazily, together with a work estimate and the strategy name.
     */
    static LmdbNativeStrategyProposal<List<BindingSet>> propose(
            MultiJoinPlan multiJoin, RowState row, int[] groupSlots, AggregateSpec[] aggregates,
            NativeGroupIteration emitter, TupleExpr explainTarget) {
        if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
            System.err.println("[janino-aggregate] propose: children=" + multiJoin.children.length
                    + " groupSlots=" + groupSlots.length + " aggregates=" + aggregates.length);
        }
        // A disabled code generator yields null without recording a decline reason.
        if (!LmdbNativeJaninoCodegen.enabled()) {
            return null;
        }
        // The kernel takes exactly one group slot and at least one aggregate, and the row must
        // start with no bound slots, because the group and distinct values are produced entirely
        // by the kernel.
        if (groupSlots.length != 1 || aggregates.length < 1 || row.boundMask() != 0) {
            return decline("gates: groupSlots=" + groupSlots.length + " aggregates=" + aggregates.length
                    + " boundMask=" + row.boundMask());
        }
        AggregateSpec spec = aggregates[0];
        // Only COUNT(DISTINCT ?x) over a real slot is supported; a negative slot means there is no
        // variable to count.
        if (spec.kind != AggKind.COUNT || !spec.distinct || spec.slot < 0) {
            return decline("spec: kind=" + spec.kind + " distinct=" + spec.distinct + " slot=" + spec.slot);
        }
        // Extra aggregates are allowed only as duplicates of the first one, since the kernel emits
        // a single count per group.
        for (int i = 1; i < aggregates.length; i++) {
            AggregateSpec other = aggregates[i];
            if (other.kind != AggKind.COUNT || !other.distinct || other.slot != spec.slot) {
                return decline("mixed aggregate specs");
            }
        }
        // recognize() records its own decline reason; here only the DECLINED counter is bumped,
        // and preview runs leave the counters untouched.
        Recognized shape = recognize(multiJoin, groupSlots[0], spec.slot, row);
        if (shape == null) {
            if (!LmdbNativeStrategyPreview.active()) {
                DECLINED.incrementAndGet();
            }
            return null;
        }
        if (!LmdbNativeStrategyPreview.active()) {
            PLANNED.incrementAndGet();
        }
        // The explain path is recorded only when evaluate() produced a list; a null from
        // evaluate() is passed through unchanged, and the trailing no-op is the proposal's cleanup
        // action.
        return new LmdbNativeStrategyProposal<>(
                () -> {
                    List<BindingSet> result = evaluate(shape, row, emitter);
                    if (result != null) {
                        LmdbNativeExplain.recordExecutionPath(explainTarget, "janinoAggregate");
                    }
                    return result;
                },
                estimatedWork(shape.estimatedWork),
                "janinoAggregate",
                () -> {});
    }

    /**
     * Returns null on any decline so the caller can use another strategy. Each early exit closes
     * the probe itself because it happens before the inner try/finally that owns the probe's
     * closing.
     */
    private static List<BindingSet> evaluate(Recognized shape, RowState row, NativeGroupIteration emitter) {
        NativeLmdbQuerySource.NativeProbe probe = null;
        try {
            // All adjacencies come from this one probe, so they share its lifetime and are
            // released together when it closes.
            probe = row.source.newProbe();
            NativeLmdbQuerySource.NativeAdjacency producer = probe
                    .adjacency(shape.producerPredicate, shape.producerBySubject);
            // The generated run() drops a duplicate x only by comparing it with the previous
            // neighbor, so the producer's runs must be neighbor-ordered for the count to be
            // distinct.
            if (producer == null || !producer.runsNeighborOrdered()) {
                decline(producer == null ? "producer adjacency missing" : "producer runs not neighbor-ordered");
                DECLINED.incrementAndGet();
                probe.close();
                return null;
            }
            // The layout must match the generated bind(): slot 0 is the producer and slot 1 + i is
            // witness step i's adjacency, keyed by subject or object as that step requires.
            NativeLmdbQuerySource.NativeAdjacency[] adjacencies =
                    new NativeLmdbQuerySource.NativeAdjacency[1 + shape.witness.size()];
            adjacencies[0] = producer;
            for (int i = 0; i < shape.witness.size(); i++) {
                WitnessStep step = shape.witness.get(i);
                NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(step.predicate, step.bySubject);
                if (adjacency == null) {
                    decline("witness adjacency missing for step " + i);
                    DECLINED.incrementAndGet();
                    probe.close();
                    return null;
                }
                adjacencies[1 + i] = adjacency;
            }
            // The open count is taken before compiling, so even the first open passes a nonzero
            // estimate, 1 * 4096.
            long opens = SHAPE_OPENS.increment(shape.shapeKey);
            JaninoKernel kernel = LmdbNativeJaninoCodegen.kernel(shape.shapeKey, shape.className,
                    () -> emitSource(shape), opens * ROWS_PER_OPEN_ESTIMATE);
            if (kernel == null) {
                probe.close();
                return null;
            }
            OPENED.incrementAndGet();
            try {
                // The constants follow the order of constantValues, so generated field c<i> gets
                // constants[i]; the empty long array fills an unused context argument, and
                // keyDomains[0] is the group domain read by the generated bind().
                KernelContext context = new KernelContext(adjacencies, shape.constants(), new long[0],
                        new long[][]{shape.domain})
                                .withCancellation(LmdbNativeProbeDeadline.currentKernelCancellation());
                LmdbNativeJaninoCodegen.bind(kernel, context, "legacyAggregate");
                List<BindingSet> results = new ArrayList<>();
                // A buffer of 128 longs holds 64 rows of two longs each (group id, count), which
                // is why fill is asked for at most 64 rows.
                long[] buffer = new long[128];
                int rows;
                // The generated fill() runs the whole computation on its first call and then pages
                // out buffered rows, returning 0 once they are exhausted, which ends this loop.
                while ((rows = LmdbNativeJaninoCodegen.fill(kernel, buffer, 64, "legacyAggregate")) > 0) {
                    for (int i = 0; i < rows; i++) {
                        // Row i sits at positions 2i and 2i + 1; groups with a zero count were
                        // never written by the kernel, so they yield no binding set here.
                        results.add(emitter.kernelGroupRow(buffer[i * 2], buffer[i * 2 + 1]));
                    }
                }
                return results;
            } finally {
                kernel.close();
                probe.close();
            }
        } catch (RuntimeException | IOException problem) {
            LmdbNativeJaninoCodegen.rethrowValidationFailure(problem);
            if (probe != null) {
                probe.close();
            }
            DECLINED.incrementAndGet();
            return null;
        }
    }

    /**
     * Negative, NaN or infinite estimates map to UNKNOWN; infinity is what the estimate helpers
     * return on overflow or negative input.
     */
    private static LmdbNativeWork estimatedWork(double estimate) {
        if (estimate < 0.0 || !Double.isFinite(estimate)) {
            return LmdbNativeWork.UNKNOWN;
        }
        // Small estimates are lifted to 64 before widening by a factor of two each way; for
        // example 10 gives the range 32 to 128, and 1000 gives 500 to 2000.
        double center = Math.max(64.0, estimate);
        return LmdbNativeWork.between(center * 0.5, center * 2.0);
    }

    // ---------------------------------------------------------- expression tree

    private static final class Op {
        /**
         * GROUP is the group id g, X the distinct candidate x, WITNESS a column bound by a forward
         * witness step, and CONST an entry in the constant list.
         */
        static final int GROUP = 0;
        static final int X = 1;
        static final int WITNESS = 2;
        static final int CONST = 3;

        /**
         * index is the witness column or constant position; GROUP and X always use index 0.
         */
        final int kind;
        final int index;
        /** Witness depth of a WITNESS operand (the step that binds its column), else -1. */
        final int depth;

        Op(int kind, int index, int depth) {
            this.kind = kind;
            this.index = index;
            this.depth = depth;
        }

        /**
         * Yields the variable name used in the generated source: g, x, w<column> or c<constant
         * index>.
         */
        String expr() {
            switch (kind) {
                case GROUP:
                    return "g";
                case X:
                    return "x";
                case WITNESS:
                    return "w" + index;
                default:
                    return "c" + index;
            }
        }

        /**
         * Like expr(), except every constant collapses to "c", so shapes that differ only in
         * constant ids share one shape key and one compiled class, with the ids supplied at bind
         * time.
         */
        String token() {
            switch (kind) {
                case GROUP:
                    return "g";
                case X:
                    return "x";
                case WITNESS:
                    return "w" + index;
                default:
                    return "c";
            }
        }
    }

    /**
     * FORWARD enumerates every neighbor of key and binds it into column; CLOSE only tests whether
     * target appears among key's neighbors, so it has no column (-1). bySubject picks whether the
     * adjacency is looked up by subject or by object.
     */
    private static final class WitnessStep {
        static final int FORWARD = 0;
        static final int CLOSE = 1;

        final int kind;
        final long predicate;
        final boolean bySubject;
        final Op key;
        final Op target;
        final int column;

        WitnessStep(int kind, long predicate, boolean bySubject, Op key, Op target, int column) {
            this.kind = kind;
            this.predicate = predicate;
            this.bySubject = bySubject;
            this.key = key;
            this.target = target;
            this.column = column;
        }
    }

    /**
     * An inequality check whose failure skips the current candidate; depth is the witness step
     * after which both operands are bound, or -1 when only g, x and constants are involved.
     */
    private static final class Guard {
        final Op left;
        final Op right;
        final int depth;

        Guard(Op left, Op right, int depth) {
            this.left = left;
            this.right = right;
            this.depth = depth;
        }
    }

    /**
     * Built incrementally by recognize(); the witness order is the nesting order of the generated
     * loops, and constantValues grows each time a constant operand or guard constant is met.
     */
    private static final class Recognized {
        long[] domain;
        long producerPredicate;
        boolean producerBySubject;
        final List<WitnessStep> witness = new ArrayList<>();
        final List<Guard> guards = new ArrayList<>();
        final List<Long> constantValues = new ArrayList<>();
        int witnessColumns;
        String shapeKey;
        String className;
        double estimatedWork;

        /**
         * Unboxes the constants into the array passed to the kernel context, keeping their index
         * order.
         */
        long[] constants() {
            long[] result = new long[constantValues.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = constantValues.get(i);
            }
            return result;
        }
    }

    // ----------------------------------------------------------- recognition

    private static Recognized recognize(MultiJoinPlan multiJoin, int groupSlot, int distinctSlot, RowState row) {
        // Declines unless children are exactly one domain child plus 1 to 6 patterns; it then
        // picks the producer, orders the remaining patterns into witness steps while building the
        // shape key, and absorbs every filter conjunct as a guard.
        SlotPlan[] children = multiJoin.children;
        if (children.length < 2 || children.length > 1 + MAX_PATTERNS) {
            return decline("child count " + children.length);
        }
        Recognized shape = new Recognized();
        List<PatternPlan> patterns = new ArrayList<>();
        PatternPlan producerFromValues = null;
        // At most one domain source is accepted; a second MultiValuePatternPlan or ValuesPlan
        // finds shape.domain already set and declines.
        for (SlotPlan child : children) {
            if (child instanceof MultiValuePatternPlan) {
                MultiValuePatternPlan values = (MultiValuePatternPlan) child;
                // A multi-value pattern supplies both the domain and, through its first
                // alternative, the producer pattern.
                if (shape.domain != null || values.constrainedSlot != groupSlot || values.alternatives.length == 0) {
                    return decline("mvpp: constrainedSlot=" + values.constrainedSlot + " groupSlot=" + groupSlot);
                }
                shape.domain = values.constants.clone();
                producerFromValues = values.alternatives[0];
            } else if (child instanceof ValuesPlan) {
                ValuesPlan valuesPlan = (ValuesPlan) child;
                // A VALUES child qualifies only when every row binds exactly the group slot, so
                // its ids form the group domain directly.
                if (shape.domain != null || !valuesPlan.bindsAllSlotsEveryRow || valuesPlan.rows.length == 0) {
                    return decline("valuesPlan not usable");
                }
                long[] ids = new long[valuesPlan.rows.length];
                for (int i = 0; i < valuesPlan.rows.length; i++) {
                    if (valuesPlan.rows[i].slots.length != 1 || valuesPlan.rows[i].slots[0] != groupSlot) {
                        return null; // not a pure group-domain VALUES
                    }
                    ids[i] = valuesPlan.rows[i].values[0];
                }
                shape.domain = ids;
            } else if (child instanceof PatternPlan) {
                patterns.add((PatternPlan) child);
            } else {
                return decline("unsupported child " + child.getClass().getSimpleName());
            }
        }
        if (shape.domain == null) {
            return decline("no VALUES domain child");
        }
        // Without a multi-value child, the producer is the first pattern mentioning both the group
        // and distinct slots; it is removed so it does not also become a witness step.
        PatternPlan producer = producerFromValues;
        if (producer == null) {
            for (PatternPlan candidate : patterns) {
                if (touches(candidate, groupSlot) && touches(candidate, distinctSlot)) {
                    producer = candidate;
                    break;
                }
            }
            if (producer != null) {
                patterns.remove(producer);
            }
        }
        if (producer == null || !basicPatternOk(producer)) {
            return decline(producer == null ? "no producer pattern" : "producer pattern shape unsupported");
        }
        // If the producer has x at the subject and the group at the object, runs are keyed by
        // object (groupAtSubject false); the mirrored case keys by subject. For example (?x p ?g)
        // gives a producer looked up by object with g.
        boolean groupAtSubject;
        if (slotOf(producer.s) == distinctSlot && endIsGroup(producer.o, groupSlot)) {
            groupAtSubject = false;
        } else if (slotOf(producer.o) == distinctSlot && endIsGroup(producer.s, groupSlot)) {
            groupAtSubject = true;
        } else {
            return decline("producer orientation: sSlot=" + slotOf(producer.s) + " oSlot=" + slotOf(producer.o)
                    + " distinctSlot=" + distinctSlot + " groupSlot=" + groupSlot);
        }
        shape.producerPredicate = producer.p.constant;
        shape.producerBySubject = groupAtSubject;

        // Estimates treat the group slot as bound, since each producer run is probed with one
        // domain value.
        long estimateBoundMask = row.boundMask() | (1L << groupSlot);
        double producerRowsPerGroup = producer.estimateForBoundMask(estimateBoundMask, row.source);
        double estimatedCandidates = multiplyEstimate(shape.domain.length, producerRowsPerGroup);
        shape.estimatedWork = addEstimate(shape.domain.length, estimatedCandidates);
        estimateBoundMask |= producer.producedMask();
        // The key starts with the aggregate form and the producer orientation, then gets one token
        // per witness step and per guard in order, so equal keys mean equal generated code.
        StringBuilder key = new StringBuilder("agg1:").append(shape.producerBySubject ? "gs;" : "go;");
        boolean[] used = new boolean[patterns.size()];
        // Maps each slot to its encoded operand, with -1 for not yet reachable; the group and
        // distinct slots start reachable as g and x.
        int[] slotOp = new int[row.slots.length];
        java.util.Arrays.fill(slotOp, -1);
        // Collects slots that occur as a subject in the producer or in a witness pattern; tryGuard
        // uses it to accept an inequality.
        long assuredMask = 0L;
        if (producer.s.hasSlot()) {
            assuredMask |= 1L << producer.s.slot; // bound by the producer walk
        }
        slotOp[groupSlot] = encode(Op.GROUP, 0);
        slotOp[distinctSlot] = encode(Op.X, 0);
        // Repeated sweeps place every pattern that touches an already reachable operand. For (?x q
        // ?y) and (?y r ?g): the first sweep adds F(x) binding w0 = y, then C(w0,g) closes on g; a
        // sweep that places nothing declines.
        int remaining = patterns.size();
        while (remaining > 0) {
            boolean progressed = false;
            for (int i = 0; i < patterns.size(); i++) {
                if (used[i]) {
                    continue;
                }
                PatternPlan pattern = patterns.get(i);
                if (!basicPatternOk(pattern)) {
                    return decline("witness pattern shape unsupported");
                }
                Op subject = operand(pattern.s, slotOp, shape);
                Op object = operand(pattern.o, slotOp, shape);
                int depth = shape.witness.size();
                if (pattern.s.hasSlot()) {
                    assuredMask |= 1L << pattern.s.slot;
                }
                // Both ends reachable gives a CLOSE check; one reachable end and a variable at the
                // other gives a FORWARD step (F by subject, B by object) that binds a new witness
                // column.
                if (subject != null && object != null) {
                    shape.witness.add(new WitnessStep(WitnessStep.CLOSE, pattern.p.constant, true,
                            subject, object, -1));
                    key.append("C(").append(subject.token()).append(',').append(object.token()).append(");");
                } else if (subject != null && pattern.o.hasSlot()) {
                    int column = shape.witnessColumns++;
                    slotOp[pattern.o.slot] = encode(Op.WITNESS, column);
                    shape.witness.add(new WitnessStep(WitnessStep.FORWARD, pattern.p.constant, true,
                            subject, null, column));
                    key.append("F(").append(subject.token()).append(");");
                } else if (object != null && pattern.s.hasSlot()) {
                    int column = shape.witnessColumns++;
                    slotOp[pattern.s.slot] = encode(Op.WITNESS, column);
                    shape.witness.add(new WitnessStep(WitnessStep.FORWARD, pattern.p.constant, false,
                            object, null, column));
                    key.append("B(").append(object.token()).append(");");
                } else {
                    continue; // not yet connectable; try the next pattern this sweep
                }
                // Cost model: each step costs one probe per candidate plus its expected rows. Only
                // FORWARD steps multiply the candidates; for example 50 candidates with 3 rows per
                // probe add 200 to the work and leave 150 candidates.
                WitnessStep added = shape.witness.get(shape.witness.size() - 1);
                double rowsPerProbe = added.kind == WitnessStep.FORWARD
                        ? pattern.estimateForBoundMask(estimateBoundMask, row.source) : 0.0;
                shape.estimatedWork = addEstimate(shape.estimatedWork,
                        multiplyEstimate(estimatedCandidates, 1.0 + rowsPerProbe));
                if (added.kind == WitnessStep.FORWARD) {
                    estimatedCandidates = multiplyEstimate(estimatedCandidates, rowsPerProbe);
                }
                estimateBoundMask |= pattern.producedMask();
                used[i] = true;
                remaining--;
                progressed = true;
            }
            if (!progressed) {
                return decline("disconnected witness pattern");
            }
        }

        // Every conjunct of every filter must become a guard; one filter that cannot be expressed
        // aborts the whole shape.
        List<NativeBooleanFilter> conjuncts = new ArrayList<>();
        for (MaskedFilter masked : multiJoin.filters) {
            collectConjuncts(masked.filter, conjuncts);
        }
        for (NativeBooleanFilter filter : conjuncts) {
            Guard guard = tryGuard(filter, slotOp, assuredMask, groupSlot, distinctSlot, row, shape);
            if (guard == null) {
                return decline("filter not absorbable: " + filter.getClass().getSimpleName());
            }
            shape.guards.add(guard);
            key.append("ne(").append(guard.left.token()).append(',').append(guard.right.token())
                    .append('@').append(guard.depth).append(");");
        }

        // The class name is derived only from the shape key's hash, so repeated shapes map to the
        // same generated class name.
        shape.shapeKey = key.toString();
        shape.className = "org.eclipse.rdf4j.sail.lmdb.gen.AggregateKernel_"
                + Long.toHexString(fnv(shape.shapeKey));
        return shape;
    }

    /**
     * Negative input, meaning an unknown estimate, and overflow both saturate to positive
     * infinity, which estimatedWork() later maps to UNKNOWN.
     */
    private static double multiplyEstimate(double left, double right) {
        if (left < 0.0 || right < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double result = left * right;
        return Double.isFinite(result) ? result : Double.POSITIVE_INFINITY;
    }

    private static double addEstimate(double left, double right) {
        if (left < 0.0 || right < 0.0) {
            return Double.POSITIVE_INFINITY;
        }
        double result = left + right;
        return Double.isFinite(result) ? result : Double.POSITIVE_INFINITY;
    }

    /**
     * Compares only the variable positions, because slotOf() returns -1 for constant or absent
     * terms.
     */
    private static boolean touches(PatternPlan pattern, int slot) {
        return slotOf(pattern.s) == slot || slotOf(pattern.o) == slot;
    }

    /**
     * Accepts only patterns with a constant predicate, no context constraint of any kind and no
     * slot used twice; these are the patterns the adjacency probes can answer on their own.
     */
    private static boolean basicPatternOk(PatternPlan pattern) {
        return !pattern.hasRepeatedSlot()
                && !pattern.namedContextScope
                && pattern.p.isConstant() && !pattern.p.hasSlot()
                && !pattern.c.hasSlot() && !pattern.c.isConstant()
                && !pattern.contexts.isFixed();
    }

    /**
     * Returns -1 for a constant, even one that also carries a slot.
     */
    private static int slotOf(Term term) {
        return term.hasSlot() && !term.isConstant() ? term.slot : -1;
    }

    private static boolean endIsGroup(Term term, int groupSlot) {
        if (term.isConstant()) {
            // a constant end id is assumed to be the group value
            return !term.hasSlot() || term.slot == groupSlot;
        }
        return term.hasSlot() && term.slot == groupSlot;
    }

    /**
     * Packs the operand kind above bit 16 and the index below it; for example encode(Op.WITNESS,
     * 3) is 0x20003, and decoding gives kind 2 and index 3. Encoded values are never negative, so
     * -1 in slotOp still means unassigned.
     */
    private static int encode(int kind, int index) {
        return (kind << 16) | index;
    }

    /**
     * Returns null when the term is a slot that is not yet reachable, signalling the caller to try
     * another pattern; a pure constant always succeeds but adds a new constant entry on each call.
     */
    private static Op operand(Term term, int[] slotOp, Recognized shape) {
        if (term.isConstant() && !term.hasSlot()) {
            shape.constantValues.add(term.constant);
            return new Op(Op.CONST, shape.constantValues.size() - 1, -1);
        }
        if (!term.hasSlot()) {
            return null;
        }
        // The stored entry is decoded back into kind and index; a WITNESS operand also gets the
        // index of the step that binds its column.
        int encoded = slotOp[term.slot];
        if (encoded < 0) {
            return null;
        }
        int kind = encoded >>> 16;
        int index = encoded & 0xFFFF;
        int depth = kind == Op.WITNESS ? witnessDepthOf(shape, index) : -1;
        return new Op(kind, index, depth);
    }

    /**
     * Only FORWARD steps bind columns, so the result is a FORWARD step's position or -1.
     */
    private static int witnessDepthOf(Recognized shape, int column) {
        for (int i = 0; i < shape.witness.size(); i++) {
            WitnessStep step = shape.witness.get(i);
            if (step.kind == WitnessStep.FORWARD && step.column == column) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only != comparisons are absorbed. A slot-to-slot compare needs at least one side in a
     * subject position; a slot-to-constant compare needs the slot in a subject position or a
     * constant resolving to a Resource. Both slots must already be reachable operands.
     */
    private static Guard tryGuard(NativeBooleanFilter filter, int[] slotOp, long assuredMask, int groupSlot,
            int distinctSlot, RowState row, Recognized shape) {
        if (filter instanceof OrderedSlotCompareFilter) {
            OrderedSlotCompareFilter compare = (OrderedSlotCompareFilter) filter;
            if (compare.op != Compare.CompareOp.NE) {
                return null;
            }
            boolean sound = ((assuredMask >>> compare.leftSlot) & 1L) == 1L
                    || ((assuredMask >>> compare.rightSlot) & 1L) == 1L;
            Op left = opOfSlot(compare.leftSlot, slotOp, shape);
            Op right = opOfSlot(compare.rightSlot, slotOp, shape);
            if (!sound || left == null || right == null) {
                return null;
            }
            // Using the deeper operand's depth places the check in the innermost loop where both
            // values already exist.
            return new Guard(left, right, Math.max(left.depth, right.depth));
        } else if (filter instanceof CachedCompareFilter) {
            CachedCompareFilter cachedCompare = (CachedCompareFilter) filter;
            if (cachedCompare.op != Compare.CompareOp.NE) {
                return null;
            }
            boolean sound = ((assuredMask >>> cachedCompare.slot) & 1L) == 1L
                    || row.source.lazyValue(cachedCompare.constant) instanceof Resource;
            Op slotSide = opOfSlot(cachedCompare.slot, slotOp, shape);
            if (!sound || slotSide == null) {
                return null;
            }
            // The constant is appended to the shared constant list, so the kernel receives it as
            // c<index> next to pattern constants.
            shape.constantValues.add(cachedCompare.constant);
            return new Guard(slotSide, new Op(Op.CONST, shape.constantValues.size() - 1, -1), slotSide.depth);
        } else {
            return null;
        }
    }

    /**
     * Unwraps recording wrappers and flattens AND trees; any other filter, including an OR, is
     * kept whole as one conjunct.
     */
    private static void collectConjuncts(NativeBooleanFilter filter, List<NativeBooleanFilter> conjuncts) {
        if (filter instanceof RecordingNativeBooleanFilter) {
            collectConjuncts(((RecordingNativeBooleanFilter) filter).delegate, conjuncts);
        } else if (filter instanceof BooleanCombinationFilter && ((BooleanCombinationFilter) filter).conjunction) {
            collectConjuncts(((BooleanCombinationFilter) filter).left, conjuncts);
            collectConjuncts(((BooleanCombinationFilter) filter).right, conjuncts);
        } else {
            conjuncts.add(filter);
        }
    }

    /**
     * Same decoding as operand(), but for filter slots, with a range check because filter slots
     * need not lie within the row.
     */
    private static Op opOfSlot(int slot, int[] slotOp, Recognized shape) {
        if (slot < 0 || slot >= slotOp.length || slotOp[slot] < 0) {
            return null;
        }
        int encoded = slotOp[slot];
        int kind = encoded >>> 16;
        int index = encoded & 0xFFFF;
        return new Op(kind, index, kind == Op.WITNESS ? witnessDepthOf(shape, index) : -1);
    }

    /**
     * 64-bit FNV-1a style hash over the key's UTF-16 chars: XOR each char in, then multiply by the
     * prime.
     */
    private static long fnv(String text) {
        long hash = 0xCBF29CE484222325L;
        for (int i = 0; i < text.length(); i++) {
            hash ^= text.charAt(i);
            hash *= 0x100000001B3L;
        }
        return hash;
    }

    // -------------------------------------------------------------- emitter

    private static String emitSource(Recognized shape) {
        // The generated class keeps the producer adjacency as p, one adjacency a<i> per witness
        // step, one long c<i> per constant, and an output buffer that grows as needed.
        String simpleName = shape.className.substring(shape.className.lastIndexOf('.') + 1);
        StringBuilder source = new StringBuilder(4096);
        source.append("package org.eclipse.rdf4j.sail.lmdb.gen;\n\n")
                .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;\n")
                .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;\n")
                .append("import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;\n\n")
                .append("public final class ").append(simpleName).append(" implements JaninoKernel {\n")
                .append("    private NativeLmdbQuerySource.NativeAdjacency p;\n");
        // Emits one field per witness step, matching the adjacencies built in evaluate().
        for (int i = 0; i < shape.witness.size(); i++) {
            source.append("    private NativeLmdbQuerySource.NativeAdjacency a").append(i).append(";\n");
        }
        for (int i = 0; i < shape.constantValues.size(); i++) {
            source.append("    private long c").append(i).append(";\n");
        }
        source.append("    private long[] domain;\n")
                .append("    private long[] out = new long[128];\n")
                .append("    private int outCount;\n")
                .append("    private int outPos;\n")
                .append("    private boolean ran;\n\n");

        // bind() copies context entries into fields in the same index order used by evaluate() and
        // constants().
        source.append("    public void bind(KernelContext context) {\n")
                .append("        p = context.adjacencies[0];\n");
        for (int i = 0; i < shape.witness.size(); i++) {
            source.append("        a").append(i).append(" = context.adjacencies[").append(1 + i).append("];\n");
        }
        for (int i = 0; i < shape.constantValues.size(); i++) {
            source.append("        c").append(i).append(" = context.constants[").append(i).append("];\n");
        }
        source.append("        domain = context.keyDomains[0];\n")
                .append("    }\n\n");

        // The ran flag makes run() execute once; later calls copy up to maxRows pending pairs and
        // return 0 when none remain.
        source.append("    public int fill(long[] rowBuffer, int maxRows) {\n")
                .append("        if (!ran) {\n")
                .append("            ran = true;\n")
                .append("            run();\n")
                .append("        }\n")
                .append("        int remaining = outCount - outPos;\n")
                .append("        int rows = remaining < maxRows ? remaining : maxRows;\n")
                .append("        if (rows <= 0) {\n")
                .append("            return 0;\n")
                .append("        }\n")
                .append("        System.arraycopy(out, outPos * 2, rowBuffer, 0, rows * 2);\n")
                .append("        outPos += rows;\n")
                .append("        return rows;\n")
                .append("    }\n\n");

        // For each domain value, the producer run is walked and the distinct neighbors are
        // counted; a nonpositive handle from find means the group has no run and is skipped.
        source.append("    private void run() {\n")
                .append("        for (int gi = 0; gi < domain.length; gi++) {\n")
                .append("            long g = domain[gi];\n")
                .append("            long hp = p.find(g);\n")
                .append("            if (hp <= 0L) {\n")
                .append("                continue;\n")
                .append("            }\n")
                .append("            long n = 0L;\n")
                .append("            long prev = 0L;\n")
                .append("            boolean first = true;\n")
                .append("            long np = p.size(hp);\n")
                .append("            for (long ip = 0L; ip < np; ip++) {\n")
                .append("                long x = p.neighborAt(hp, ip);\n")
                .append("                if (!first && x == prev) {\n")
                .append("                    continue;\n")
                .append("                }\n")
                .append("                first = false;\n")
                .append("                prev = x;\n");
        // Guards of depth -1 involve only g, x or constants, so they filter x before any witness
        // probing.
        for (Guard guard : shape.guards) {
            if (guard.depth < 0) {
                source.append("                if (").append(guard.left.expr()).append(" == ")
                        .append(guard.right.expr()).append(") {\n")
                        .append("                    continue;\n")
                        .append("                }\n");
            }
        }
        // A group is written out only when at least one x passed; the buffer doubles whenever the
        // next pair would not fit.
        source.append("                if (witness(g, x)) {\n")
                .append("                    n++;\n")
                .append("                }\n")
                .append("            }\n")
                .append("            if (n > 0L) {\n")
                .append("                if ((outCount + 1) * 2 > out.length) {\n")
                .append("                    long[] bigger = new long[out.length * 2];\n")
                .append("                    System.arraycopy(out, 0, bigger, 0, outCount * 2);\n")
                .append("                    out = bigger;\n")
                .append("                }\n")
                .append("                out[outCount * 2] = g;\n")
                .append("                out[outCount * 2 + 1] = n;\n")
                .append("                outCount++;\n")
                .append("            }\n")
                .append("        }\n")
                .append("    }\n\n");

        // witness: the generated conjunction of probes and equality checks
        source.append("    private boolean witness(long g, long x) {\n");
        emitWitnessStep(source, shape, 0, "        ");
        // With no witness steps, the body is just "return true", and a following "return false"
        // would be an unreachable statement.
        if (!shape.witness.isEmpty()) {
            source.append("        return false;\n");
        }
        source.append("    }\n")
                .append("}\n");
        return source.toString();
    }

    /**
     * Emits nested code for step stepIndex and recurses into the next step inside it, so the
     * innermost position returns true once every step has matched.
     */
    private static void emitWitnessStep(StringBuilder source, Recognized shape, int stepIndex, String indent) {
        if (stepIndex == shape.witness.size()) {
            source.append(indent).append("return true;\n");
            return;
        }
        WitnessStep step = shape.witness.get(stepIndex);
        String h = "h" + stepIndex;
        String p = "p" + stepIndex;
        String n = "n" + stepIndex;
        // Guards whose depth is this step are emitted right after w<column> is bound, so a failing
        // neighbor is skipped before deeper steps are probed.
        if (step.kind == WitnessStep.FORWARD) {
            // any tail in the group's run binds the column, then the rest of the
            // body re-evaluates per tail (short-circuiting as soon as one succeeds)
            source.append(indent).append("long ").append(h).append(" = a").append(stepIndex)
                    .append(".find(").append(step.key.expr()).append(");\n");
            source.append(indent).append("if (").append(h).append(" > 0L) {\n");
            String inner = indent + "    ";
            source.append(inner).append("long ").append(n).append(" = a").append(stepIndex)
                    .append(".size(").append(h).append(");\n");
            source.append(inner).append("for (long ").append(p).append(" = 0L; ").append(p).append(" < ").append(n)
                    .append("; ").append(p).append("++) {\n");
            String body = inner + "    ";
            source.append(body).append("long w").append(step.column).append(" = a").append(stepIndex)
                    .append(".neighborAt(").append(h).append(", ").append(p).append(");\n");
            for (Guard guard : shape.guards) {
                if (guard.depth == stepIndex) {
                    source.append(body).append("if (").append(guard.left.expr()).append(" == ")
                            .append(guard.right.expr()).append(") {\n")
                            .append(body).append("    continue;\n")
                            .append(body).append("}\n");
                }
            }
            emitWitnessStep(source, shape, stepIndex + 1, body);
            source.append(inner).append("}\n");
            source.append(indent).append("}\n");
        } else {
            // A CLOSE step scans key's run for target, stops at the first match, and only then
            // continues into the next step; on no match the code falls through to the outer loop
            // or the final return false.
            String hit = "hit" + stepIndex;
            source.append(indent).append("long ").append(h).append(" = a").append(stepIndex)
                    .append(".find(").append(step.key.expr()).append(");\n");
            source.append(indent).append("if (").append(h).append(" > 0L) {\n");
            String inner = indent + "    ";
            source.append(inner).append("boolean ").append(hit).append(" = false;\n");
            source.append(inner).append("long ").append(n).append(" = a").append(stepIndex)
                    .append(".size(").append(h).append(");\n");
            source.append(inner).append("for (long ").append(p).append(" = 0L; ").append(p).append(" < ").append(n)
                    .append("; ").append(p).append("++) {\n");
            source.append(inner).append("    if (a").append(stepIndex).append(".neighborAt(").append(h)
                    .append(", ").append(p).append(") == ").append(step.target.expr()).append(") {\n");
            source.append(inner).append("        ").append(hit).append(" = true;\n");
            source.append(inner).append("        break;\n");
            source.append(inner).append("    }\n");
            source.append(inner).append("}\n");
            source.append(inner).append("if (").append(hit).append(") {\n");
            emitWitnessStep(source, shape, stepIndex + 1, inner + "    ");
            source.append(inner).append("}\n");
            source.append(indent).append("}\n");
        }
    }
}
