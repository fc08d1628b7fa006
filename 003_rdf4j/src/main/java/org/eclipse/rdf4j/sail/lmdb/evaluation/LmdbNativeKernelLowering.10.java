/*
 * Lowers slot-plan joins and filters into kernel IR nodes, with a Builder that holds the mutable
 * state for one lowering attempt. That state includes the row layout, slot masks, domain requests,
 * reusable scalars, kernel residuals, DISTINCT bookkeeping and a pending hash-join build side.
 * Filters enter through lowerFilterStrict, which tries these in order: an existence witness, an id
 * filter, a hook and a kernel residual. Witnesses are built by lowerWitness and lowerWitnessPlan,
 * which thread correlated columns through a WitnessColumns map into a sub-pipeline that
 * placeWitness attaches. Under DISTINCT, existentialComponents picks pattern groups whose values
 * are never retained, and these are lowered as existence checks rather than joins. Two static
 * counters record how often witness and residual lowering succeed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelLowering {

    /**
     * Connected components over a slot-plan join's children, keyed by root, with the slots each component
     * references.
     */
    record WitnessComponents(int[] roots, long[] slotsByRoot) {

        /** Whether the component at {@code root} references a retained slot that {@code provided} does not cover. */
        boolean hasUnprovidedSlots(final int root, final long retained, final long provided) {
            // A slot is unprovided when the component references it, the caller retains it and the
            // provided mask lacks it. Example: slotsByRoot[root]=0b1011, retained=0b0011,
            // provided=0b0001 gives 0b0010, so the result is true.
            return (slotsByRoot[root] & retained & ~provided) != 0;
        }
    }

    /** Counts filters lowered to a placeable witness. */
    static final AtomicLong PLACEABLE_WITNESS_LOWERINGS = new AtomicLong();

    /** Counts filters lowered to a kernel residual. */
    static final AtomicLong AGG_RESIDUAL_LOWERINGS = new AtomicLong();

    /** A pattern lowered onto the distinct spine, with the pipeline depth after it. */
    record DistinctRowStep(PatternPlan pattern, int depth) {
    }

    /** A component lowered as an existential witness, with its outer depth. */
    record DistinctWitness(List<PatternPlan> patterns, int depth) {
        DistinctWitness {
            // Copies the list, so later changes to the caller's list cannot alter the recorded
            // witness.
            patterns = List.copyOf(patterns);
        }
    }

    /**
     * Mutable state for one lowering attempt.
     */
    static final class Builder {
        final RowState row;
        /**
         * Slots already bound when the pipeline starts; existentialComponents treats them as
         * anchored and seeds the spine with them.
         */
        final long entryMask;
        /**
         * Slots a nested existence scope treats as hidden.
         */
        long hiddenSlotMask;
        /**
         * Prepended only to the reasons set in lowerFilterStrict; witness failures set fixed
         * "agg:" reasons instead.
         */
        final String reasonPrefix;
        /**
         * When true, lowerFilterStrict never tries a witness and goes straight to the id filter,
         * hook or residual path.
         */
        boolean preferScans;
        /**
         * Holds the most recent failure reason; lowerWitnessMinus keeps an earlier reason rather
         * than overwriting it.
         */
        String reason;
        /**
         * A request's position in this list is the domain id that its EnumerateDomain node refers
         * to.
         */
        final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelBindings.DomainRequest> keyDomains = new ArrayList<>();
        /** Lowered computations reusable inside one row pipeline. */
        final Map<ScalarReuseKey, Integer> reusableScalars = new HashMap<>();
        /**
         * Residual filters executed by the kernel, indexed by {@code FilterResidual.spec}.
         */
        final List<MaskedFilter> kernelResiduals = new ArrayList<>();
        /** Join operands lowered so far. */
        int joinOperands;
        /**
         * DISTINCT state: the mask of retained columns, the spine step log and the lowered witnesses.
         */
        long distinctRetainedMask;
        /**
         * Both DISTINCT lists may be null; every append is guarded, so a null list simply skips
         * the bookkeeping.
         */
        List<DistinctRowStep> distinctSpine;
        List<DistinctWitness> distinctWitnesses;
        /**
         * Hash-join build side waiting to be lowered.
         */
        private LmdbNativeHashJoin.KernelHashPlan pendingHashBuild;
        /**
         * Chooses how the build side is enumerated: a quad scan when true, adjacency lookups when
         * false.
         */
        private boolean pendingHashBuildScan;

        /**
         * Correlation slots mapped to the column carrying their value in a nested witness pipeline, with the deepest
         * outer depth the witness depends on.
         */
        private static final class WitnessColumns extends HashMap<Integer, Integer> {
            private static final long serialVersionUID = 1L;
            /**
             * -1 means the witness depends on no outer depth yet; merging always keeps the larger
             * depth.
             */
            int outerDepth = -1;
            boolean nullableOuterCorrelation;

            WitnessColumns() {
            }

            /**
             * Copies the slot-to-column mappings as well as the depth and nullability flag, so a
             * nested arm starts from its parent's view without changing it.
             */
            WitnessColumns(final WitnessColumns source) {
                super(source);
                this.outerDepth = source.outerDepth;
                this.nullableOuterCorrelation = source.nullableOuterCorrelation;
            }
        }

        /** Lowers the pending hash-join build side. */
        private org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node lowerPendingHashBuild() {
            // Requires pendingHashBuild to be set, since its build pattern is dereferenced at
            // once.
            final LmdbNativeHashJoin.KernelHashPlan plan = pendingHashBuild;
            final PatternPlan pattern = plan.build;
            // Scratch columns are allocated only for variable positions; -1 marks a position the
            // build writes nothing into.
            final int subjectCol = pattern.s.hasSlot() ? scratchColumn() : -1;
            final int objectCol = pattern.o.hasSlot() ? scratchColumn() : -1;
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> sub = new ArrayList<>(1);
            // The scan path passes four operands in subject, predicate, object, context order,
            // where null leaves a position unbound, and writes only the subject and object.
            if (pendingHashBuildScan) {
                final org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[] terms = new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand[4];
                terms[0] = pattern.s.isConstant()
                        ? org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.s.constant))
                        : null;
                // The predicate constant is read on every path, so every build pattern must carry
                // a constant predicate.
                terms[1] = org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                        constantIndex(pattern.p.constant));
                terms[2] = pattern.o.isConstant()
                        ? org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.o.constant))
                        : null;
                final int[] outCols = new int[] { subjectCol, -1, objectCol, -1 };
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.ScanQuad(scan(
                        pattern.statementOrder, pattern.range, false), terms, outCols));
            } else if (pattern.s.hasSlot() && pattern.o.hasSlot()) {
                final int adj = adjacency(pattern.p.constant, true, true);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateAdjKeys(adj,
                        subjectCol, objectCol));
            } else if (pattern.s.isConstant()) {
                final int adj = adjacency(pattern.p.constant, true, false);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe(adj,
                        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.s.constant)),
                        objectCol));
            } else {
                final int adj = adjacency(pattern.p.constant, false, false);
                sub.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Probe(adj,
                        org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Operand.constant(
                                constantIndex(pattern.o.constant)),
                        subjectCol));
            }
            // Key columns keep the order of plan.keySlots, so probe keys must be given in that
            // same order.
            final int[] keyCols = new int[plan.keySlots.length];
            for (int i = 0; i < plan.keySlots.length; i++) {
                keyCols[i] = buildSideColumn(pattern, plan.keySlots[i], subjectCol, objectCol);
            }
            // Slots are bits of a long, so this mask assumes slot numbers 0 to 63.
            long keyMask = 0;
            for (int slot : plan.keySlots) {
                keyMask |= (1L << slot);
            }
            // The payload is every produced slot that is not a key. Example: produced {2,5} with
            // key {2} gives payload {5}.
            final int[] payloadSlots = LmdbNativeAggregateCompiler.slotsOf(
                    pattern.producedMask() & ~keyMask);
            final int[] payloadCols = new int[payloadSlots.length];
            for (int i = 0; i < payloadSlots.length; i++) {
                payloadCols[i] = buildSideColumn(pattern, payloadSlots[i], subjectCol, objectCol);
            }
            // The row estimate is rounded up and never below 1. Example: 0.3 becomes 1 and 7.2
            // becomes 8.
            return new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.HashBuild(
                    0, keyCols, payloadCols, sub, plan.maxBuildRows,
                    (long) Math.ceil(Math.max(1.0, plan.buildRowsEstimate)));
        }

        /** The column the build pattern writes a given slot into. */
        private int buildSideColumn(final PatternPlan pattern, final int slot,
                final int subjectCol, final int objectCol) {
            // When the subject and object share a slot, the subject column is returned; a slot on
            // neither end throws.
            if (pattern.s.hasSlot() && pattern.s.slot == slot) {
                return subjectCol;
            }
            if (pattern.o.hasSlot() && pattern.o.slot == slot) {
                return objectCol;
            }
            throw new IllegalStateException("hash-join build slot " + slot
                    + " is not produced by the build pattern");
        }

        /**
         * Connected components of the ordered children that are lowerable as existential witnesses.
         */
        private List<List<PatternPlan>> existentialComponents(final SlotPlan[] order,
                final List<MaskedFilter> filters) {
            // Retained and entry slots count as anchored, because those values must come from the
            // spine and not from a witness.
            final long anchored = distinctRetainedMask | entryMask;
            long filterMask = 0L;
            for (final MaskedFilter filter : filters) {
                // A negative mask means the filter's footprint is not a plain slot set, so no
                // component is deferred at all.
                if (filter.mask < 0) {
                    return Collections.emptyList();
                }
                filterMask |= filter.mask;
            }
            final int n = order.length;
            final long[] varMask = new long[n];
            final boolean[] pattern = new boolean[n];
            for (int i = 0; i < n; i++) {
                if (order[i] instanceof PatternPlan child) {
                    // Only patterns without a context variable may be deferred; every other child
                    // stays on the spine.
                    pattern[i] = !child.c.hasSlot();
                    // Only subject and object slots link patterns into components; the predicate
                    // and context do not.
                    if (child.s.hasSlot()) {
                        varMask[i] |= 1L << child.s.slot;
                    }
                    if (child.o.hasSlot()) {
                        varMask[i] |= 1L << child.o.slot;
                    }
                } else {
                    // Non-pattern children contribute all the slots they produce, which can tie
                    // them into components.
                    varMask[i] = order[i].producedMask();
                }
            }
            final WitnessComponents groups = LmdbNativeKernelLowering.witnessComponents(
                    varMask, anchored);
            final int[] roots = groups.roots();
            // LinkedHashMap keeps the components in order of their first child, so the result
            // follows the join order.
            final Map<Integer, List<Integer>> components = new LinkedHashMap<>();
            for (int i = 0; i < n; i++) {
                if (roots[i] < 0) {
                    continue;
                }
                components.computeIfAbsent(roots[i], ignored -> new ArrayList<>()).add(i);
            }
            final List<List<Integer>> eligible = new ArrayList<>();
            for (final List<Integer> member : components.values()) {
                boolean allPatterns = true;
                for (final int index : member) {
                    allPatterns &= pattern[index];
                }
                // The component's slots that are not anchored are values it computes only for
                // itself. A filter that reads any of them needs real rows, so the component cannot
                // become a bare existence check.
                final long provided = groups.slotsByRoot()[roots[member.getFirst()]];
                final long componentScratch = provided & ~anchored;
                if (!allPatterns || (componentScratch & filterMask) != 0) {
                    continue;
                }
                eligible.add(member);
            }
            // Runs to a fixed point. Each pass puts every non-deferred child, plus the entry
            // slots, on the spine. It then drops one component whose retained slots the spine
            // cannot bind, or any one component if nothing is left on the spine. A dropped
            // component's variables join the spine on the next pass.
            boolean changed = true;
            while (changed && !eligible.isEmpty()) {
                changed = false;
                final boolean[] deferredIndex = new boolean[n];
                for (final List<Integer> member : eligible) {
                    for (final int index : member) {
                        deferredIndex[index] = true;
                    }
                }
                long spineVars = entryMask;
                boolean spineEmpty = true;
                for (int i = 0; i < n; i++) {
                    if (!deferredIndex[i]) {
                        spineVars |= varMask[i];
                        spineEmpty = false;
                    }
                }
                for (final Iterator<List<Integer>> iterator = eligible.iterator(); iterator.hasNext(); ) {
                    final List<Integer> member = iterator.next();
                    final int root = roots[member.getFirst()];
                    // With every child deferred there is nothing to attach witnesses to, so one
                    // component is returned to the spine.
                    if (spineEmpty
                            || groups.hasUnprovidedSlots(root, distinctRetainedMask, spineVars)) {
                        iterator.remove();
                        changed = true;
                        // Stops after one removal, because the spine variables have changed and
                        // must be recomputed.
                        break;
                    }
                }
            }
            final List<List<PatternPlan>> result = new ArrayList<>(eligible.size());
            for (final List<Integer> member : eligible) {
                final List<PatternPlan> patterns = new ArrayList<>(member.size());
                for (final int index : member) {
                    // The cast holds because every eligible member passed the allPatterns check.
                    patterns.add((PatternPlan) order[index]);
                }
                result.add(patterns);
            }
            return result;
        }

        /**
         * Lower one deferred component as a witness, falling back to lowering its patterns as ordinary joins.
         */
        private boolean lowerExistentialComponent(final List<PatternPlan> component) {
            // The witness attempt runs under rollback; if it fails, each pattern is lowered as an
            // ordinary join operand instead.
            if (lowerWitnessWithRollback(() -> lowerExistentialWitness(component))) {
                return true;
            }
            for (final PatternPlan patternPlan : component) {
                ++joinOperands;
                if (!lowerPattern(patternPlan)) {
                    return false;
                }
                if (distinctSpine != null) {
                    // Records the depth reached after each fallback pattern so DISTINCT can replay
                    // the spine.
                    distinctSpine.add(new DistinctRowStep(patternPlan, depth()));
                }
            }
            return true;
        }

        /** Lower one whole component to a placeable witness, preferring correlated patterns first. */
        private boolean lowerExistentialWitness(final List<PatternPlan> component) {
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> sub = new ArrayList<>();
            final WitnessColumns witnessCols = new WitnessColumns();
            final List<PatternPlan> remaining = new ArrayList<>(component);
            final List<PatternPlan> witnessOrder = new ArrayList<>(component.size());
            boolean witnessed = true;
            // Greedy ordering: first a pattern correlated through a variable, then one correlated
            // as a pattern, otherwise the first remaining. The loop stops at the first pattern
            // that fails to lower.
            while (!remaining.isEmpty() && witnessed) {
                int pick = -1;
                for (int i = 0; i < remaining.size() && pick < 0; i++) {
                    if (witnessVariableCorrelated(remaining.get(i), witnessCols)) {
                        pick = i;
                    }
                }
                for (int i = 0; i < remaining.size() && pick < 0; i++) {
                    if (witnessPatternCorrelated(remaining.get(i), witnessCols)) {
                        pick = i;
                    }
                }
                final PatternPlan pattern = remaining.remove(Math.max(pick, 0));
                witnessOrder.add(pattern);
                witnessed = lowerWitnessPatternPlan(pattern, witnessCols, sub);
            }
            // Placement is tried only when every pattern lowered; the witness is placed as a
            // positive, not negated, existence check.
            final boolean placed = witnessed && placeWitness(false, sub, witnessCols);
            if (placed && distinctWitnesses != null) {
                // The recorded order is the greedy order actually used, not the component's
                // original order.
                distinctWitnesses.add(new DistinctWitness(witnessOrder, witnessCols.outerDepth));
            }
            return placed;
        }

        /**
         * The strict per-filter chain: witness existence, id filter, hook, kernel residual — in that order.
         */
        boolean lowerFilterStrict(final MaskedFilter masked) {
            // Cached scalars are valid only within one row pipeline, so each filter starts with an
            // empty cache.
            reusableScalars.clear();
            final NativeBooleanFilter filter = inspectFilter(masked.filter);
            // Any negation over a non-exists leaf whose operand may raise an error is refused
            // outright.
            if (unsafeBooleanNegation(filter, false)) {
                reason = reasonPrefix + "sticky-negated-condition";
                return false;
            }
            // A non-negative mask is a plain slot footprint; only those filters may use the id,
            // hook and residual paths directly.
            if (masked.mask >= 0) {
                // The witness route is tried only when an exists filter appears somewhere inside
                // this filter.
                if (!preferScans && existsFamily(filter) && lowerWitnessWithRollback(filter)) {
                    LmdbNativeKernelLowering.PLACEABLE_WITNESS_LOWERINGS.incrementAndGet();
                    return true;
                }
                // Short-circuit order: the first lowering that succeeds wins, and the later ones
                // are never tried.
                if (lowerIdFilter(filter) || lowerHookFilter(masked) || lowerKernelResidual(masked)) {
                    return true;
                }
                reason = reasonPrefix + "filter:" + filter.getClass().getSimpleName();
                return false;
            }
            // && binds tighter than ||, so a witness is tried unless scans are preferred.
            // Otherwise a residual runs that reads every currently available column.
            return !preferScans && lowerWitnessWithRollback(filter)
                    || lowerKernelResidual(new MaskedFilter(masked.filter, availableColumnMask()));
        }

        private static boolean unsafeBooleanNegation(final NativeBooleanFilter filter, final boolean negated) {
            // Tracks negation parity: an error-free negation ends the walk with false, while any
            // other negation flips the parity before descending. Example: NOT(a = b) with a
            // non-error-free operand reaches the comparison leaf with parity true and is unsafe.
            // NOT NOT x restores the parity to false.
            final NativeBooleanFilter inspected = inspectFilter(filter);
            if (inspected instanceof NegatedNativeBooleanFilter not) {
                return !not.errorFreeOperand && unsafeBooleanNegation(not.delegate, !negated);
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                return unsafeBooleanNegation(combination.left, negated)
                        || unsafeBooleanNegation(combination.right, negated);
            }
            return negated
                    && !(inspected instanceof StatementPatternExistsFilter || inspected instanceof ExistsFilter);
        }

        private static boolean existsFamily(final NativeBooleanFilter filter) {
            // True when an exists filter appears anywhere beneath recording wrappers, negations or
            // either side of a combination.
            final NativeBooleanFilter inspected = NativeFilterLease.inspect(filter);
            if (inspected instanceof RecordingNativeBooleanFilter recording) {
                return existsFamily(recording.delegate);
            }
            if (inspected instanceof NegatedNativeBooleanFilter negated) {
                return existsFamily(negated.delegate);
            }
            if (inspected instanceof StatementPatternExistsFilter || inspected instanceof ExistsFilter) {
                return true;
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                return existsFamily(combination.left) || existsFamily(combination.right);
            }
            return false;
        }

        /** Attach a fully row-resident predicate as one kernel residual. */
        private boolean lowerKernelResidual(final MaskedFilter masked) {
            // Returns false without side effects when residual lowering is switched off.
            if (!LmdbNativeKernelLowering.aggResidualEnabled()) {
                return false;
            }
            final long mask = masked.mask;
            final int width = Long.bitCount(mask);
            // A negative mask or more than 60 slots is refused before any arrays are built.
            if (mask < 0 || width > 60) {
                return false;
            }
            final LmdbNativeKernelIr.Operand[] args = new LmdbNativeKernelIr.Operand[width];
            final int[] slots = new int[width];
            int maxDepth = -1;
            int i = 0;
            // Visits the set bits from lowest to highest, because m &= m - 1 clears the lowest
            // bit. Example: mask 0b10100 visits slots 2 and then 4.
            for (long m = mask; m != 0; m &= m - 1) {
                final int slot = Long.numberOfTrailingZeros(m);
                final LmdbNativeKernelIr.Operand operand = expressionOperand(slot);
                // Slots without an operand are fed the constant for id -1.
                final LmdbNativeKernelIr.Operand spec = operand != null ? operand
                        : LmdbNativeKernelIr.Operand.constant(constantIndex(-1));
                args[i] = spec;
                slots[i] = slot;
                i++;
                // The filter is placed at the deepest operand depth, the first point where all of
                // its inputs exist.
                maxDepth = Math.max(maxDepth, operandDepth(spec));
            }
            // Adding before taking size - 1 makes spec equal to this filter's index in
            // kernelResiduals.
            kernelResiduals.add(masked);
            final int spec = kernelResiduals.size() - 1;
            placeFilter(new LmdbNativeKernelIr.FilterResidual(spec, args, slots), maxDepth);
            LmdbNativeKernelLowering.AGG_RESIDUAL_LOWERINGS.incrementAndGet();
            return true;
        }

        /**
         * Lower one filter as a witness for existence contexts. A conjunction (or a negated disjunction) splits into
         * its operands; other boolean combinations are refused.
         */
        private boolean lowerWitness(final NativeBooleanFilter filter, final boolean negated) {
            // Recording wrappers are unwrapped and negations flip the flag before matching the
            // concrete filter kind.
            final NativeBooleanFilter inspected = NativeFilterLease.inspect(filter);
            if (inspected instanceof RecordingNativeBooleanFilter recording) {
                return lowerWitness(recording.delegate, negated);
            }
            if (inspected instanceof NegatedNativeBooleanFilter not) {
                return lowerWitness(not.delegate, !negated);
            }
            if (inspected instanceof StatementPatternExistsFilter exists) {
                if (!statementWitnessEligible(exists)) {
                    reason = "agg:witness-pattern-guards";
                    return false;
                }
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline = new ArrayList<>(1);
                final WitnessColumns witnessCols = new WitnessColumns();
                final boolean lowered;
                // A predicate that prefers scans goes through the full pattern-plan path;
                // otherwise the adjacency-based pattern lowering is used.
                if (prefersPredicateScan(exists.p.constant)) {
                    final PatternPlan pattern = new PatternPlan(exists.s, exists.p, exists.o, exists.c,
                            exists.contexts, exists.namedContextScope, 1.0);
                    lowered = lowerWitnessPatternPlan(pattern, witnessCols, pipeline);
                } else {
                    lowered = lowerWitnessPattern(exists.s, exists.p.constant, exists.o, witnessCols, pipeline);
                }
                if (!lowered) {
                    return false;
                }
                return placeWitness(negated, pipeline, witnessCols);
            }
            if (inspected instanceof ExistsFilter exists) {
                // The previous hidden mask is restored in finally, so an early return or an
                // exception cannot leak hidden slots.
                final long previousHidden = hiddenSlotMask;
                try {
                    // Hide the slots outside this EXISTS's retained bindings while its sub-plan is lowered.
                    if (exists.retainedBindingNames != null) {
                        // Null retained names hide nothing. Otherwise every layout slot whose name
                        // is not retained becomes hidden.
                        for (int slot = 0; slot < row.layout.slotNames().length; slot++) {
                            if (!exists.retainedBindingNames.contains(row.layout.slotName(slot))) {
                                hiddenSlotMask |= 1L << slot;
                            }
                        }
                    }
                    final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline = new ArrayList<>();
                    final WitnessColumns witnessCols = new WitnessColumns();
                    return lowerWitnessPlan(exists.subPlan, witnessCols, pipeline)
                            && placeWitness(negated, pipeline, witnessCols);
                } finally {
                    hiddenSlotMask = previousHidden;
                }
            }
            if (inspected instanceof BooleanCombinationFilter combination) {
                // Only an unnegated AND or a negated OR splits into operands, since NOT(A OR B)
                // equals NOT A AND NOT B. The other two shapes are refused.
                if (combination.conjunction == negated) {
                    reason = "agg:sticky-disjunction";
                    return false;
                }
                return lowerWitnessOperand(combination.left, negated)
                        && lowerWitnessOperand(combination.right, negated);
            }
            // Plain leaf filters are accepted only when not negated, and the hook receives the
            // filter's own batch read mask.
            if (!negated && (lowerIdFilter(inspected)
                    || lowerHookFilter(new MaskedFilter(inspected, inspected.batchReadMask())))) {
                return true;
            }
            reason = "agg:sticky:" + inspected.getClass().getSimpleName();
            return false;
        }

        /**
         * Recursively lowers a slot-plan subtree to witness pipeline nodes, threading the correlated columns through
         * {@code witnessCols}.
         */
        private boolean lowerWitnessPlan(final SlotPlan plan,
                final WitnessColumns witnessCols,
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline) {
            // An empty plan requests an empty domain, so enumerating it yields no rows and the
            // existence check fails.
            if (plan == EmptyPlan.INSTANCE) {
                // An empty plan enumerates an empty domain.
                keyDomains.add(new LmdbNativeKernelBindings.DomainRequest(new long[0]));
                pipeline.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateDomain(
                        keyDomains.size() - 1, scratchColumn()));
                return true;
            }
            if (plan == SingletonPlan.INSTANCE) {
                // A singleton plan yields exactly the entry row.
                pipeline.add(new org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.EnumerateEntry());
                return true;
            }
            if (plan instanceof PatternPlan pattern) {
                return lowerWitnessPatternPlan(pattern, witnessCols, pipeline);
            }
            if (plan instanceof MultiValuePatternPlan multiValue) {
                return lowerWitnessMultiValue(multiValue, witnessCols, pipeline);
            }
            if (plan instanceof ValuesPlan values) {
                return lowerWitnessValues(values, witnessCols, pipeline);
            }
            // The checks run in order and the first match wins, so MultiJoinPlan is handled before
            // any JoinPlan branch.
            if (plan instanceof MultiJoinPlan join) {
                return lowerWitnessJoin(join, witnessCols, pipeline);
            }
            if (plan instanceof JoinPlan join) {
                return lowerWitnessPlan(join.left, witnessCols, pipeline)
                        && lowerWitnessPlan(join.right, witnessCols, pipeline);
            }
            if (plan instanceof FilterPlan filter) {
                // The argument is lowered first so the filter's input columns exist when the
                // filter is attached.
                return lowerWitnessPlan(filter.arg, witnessCols, pipeline)
                        && lowerWitnessFilter(new MaskedFilter(filter.filter, filter.filterMask), witnessCols,
                                pipeline);
            }
            if (plan instanceof ExtensionPlan extension) {
                return lowerWitnessPlan(extension.arg, witnessCols, pipeline)
                        && lowerWitnessExtension(extension, witnessCols, pipeline);
            }
            if (plan instanceof UnionPlan union) {
                return lowerWitnessUnion(union, witnessCols, pipeline);
            }
            if (plan instanceof LeftJoinPlan leftJoin) {
                // Left joins that carry lexical shared or problem slots are refused before either
                // side is lowered.
                if (leftJoin.lexicalSharedSlots != null || leftJoin.lexicalProblemSlots != null) {
                    reason = "agg:witness-lexical-left-join";
                    return false;
                }
                return lowerWitnessLeftJoin(leftJoin, witnessCols, pipeline);
            }
            if (plan instanceof MinusPlan minus) {
                return lowerWitnessMinus(minus, witnessCols, pipeline);
            }
            reason = "agg:witness-subplan:" + plan.getClass().getSimpleName();
            return false;
        }

        /**
         * Lowers MINUS as a negated nested existence probe, only when both sides always bind the shared slots.
         */
        private boolean lowerWitnessMinus(final MinusPlan minus, final WitnessColumns witnessCols,
                final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> pipeline) {
            // Every shared slot must be bound on both sides. Example: shared {1,3} with left
            // assured {1} is refused.
            final long leftAssured = SlotPlan.assuredMask(minus.left);
            final long rightAssured = SlotPlan.assuredMask(minus.right);
            if ((leftAssured & minus.sharedMask) != minus.sharedMask
                    || (rightAssured & minus.sharedMask) != minus.sharedMask) {
                reason = "agg:witness-minus-nullable-shared-domain";
                return false;
            }
            // The left side is lowered into the caller's pipeline, where its columns feed the
            // shared-slot checks.
            if (!lowerWitnessPlan(minus.left, witnessCols, pipeline)) {
                return false;
            }
            for (long remaining = minus.sharedMask; remaining != 0; remaining &= remaining - 1) {
                final int slot = Long.numberOfTrailingZeros(remaining);
                final LmdbNativeKernelIr.Operand shared = witnessOperand(Term.slot(slot), witnessCols);
                // Each shared slot must resolve to an operand that can never be null, or the probe
                // could not compare it.
                if (shared == null || operandMaybeNull(shared)) {
                    reason = "agg:witness-minus-shared-slot-unavailable";
                    return false;
                }
            }
            // The right arm works on a copy, so its column mappings never leak into the left
            // side's mapping.
            final WitnessColumns rightColumns = new WitnessColumns(witnessCols);
            final List<org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeKernelIr.Node> rightPipeline = new ArrayList<>();
            if (!lowerWitnessPlan(minus.right, rightColumns, rightPipeline) || rightPipeline.isEmpty()) {
                // A failure from the arm's own lowering keeps its reason; only an empty arm with
                // no reason gets this one.
                if (reason == null) {
                    reason = "agg:witness-minus-empty-arm";
                }
                return false;
            }
            // Only the outer depth and the nullable flag flow back from the right arm, never its
            // column mappings.
            witnessCols.outerDepth = Math.max(witnessCols.outerDepth, rightColumns.outerDepth);
            witnessCols.nullableOuterCorrelation |= rightColumns.nullableOuterCorrelation;
            // The right arm is added as a negated nested existence probe after the left side's
            // nodes.
            pipeline.add(new LmdbNativeKernelIr.Exists(true, rightPipeline));
            return true;
        }

    }
}
