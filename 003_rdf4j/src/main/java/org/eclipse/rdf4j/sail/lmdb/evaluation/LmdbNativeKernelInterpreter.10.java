package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorPredicate;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelIdMasks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelPlan;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Interprets a LmdbNativeKernelIr kernel by running nested Op closures over shared mutable state,
 * so one instance can serve only one evaluation at a time. v holds the current id for each
 * variable slot, and -1 marks a slot as unbound.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {
    private final LmdbNativeKernelIr.Kernel kernel;
    private final boolean factorCountFold;
    private final LmdbNativeKernelIr.Aggregate aggregate;
    private KernelContext context;
    private KernelHooks hooks;
    private KernelCancellation cancel;
    private long[] v;
    private KernelFactorCursor factorCursor;
    private long factorFallbackWeight;
    private long factorAccepted;
    private KernelGroupSink groupSink;
    private long[] boundedGroupInput;
    private KernelRuntime.LongIntMap groups;
    private KernelRuntime.RowSet groupKeys;
    private long[] groupScratch;
    private long[][] agC;
    private KernelRuntime.LongHashSet[][] agD;
    private boolean[][] agB;
    private long[][] agW;

    /**
     * A run that returns true stops the whole enumeration early, and every enclosing loop returns
     * at once. A run that returns false lets the caller move on to its next binding.
     */
    private interface Op {
        boolean run();
    }

    /**
     * Each guard can be checked two ways: one prefix at a time with test, or over a batch of
     * candidate rows with filter, which narrows selected within size.
     */
    private KernelFactorPredicate countPredicate(LmdbNativeKernelIr.FactorCountGuards spec) {
        return new KernelFactorPredicate() {
            @Override
            public int guardCount() {
                return spec.guards.length;
            }

            @Override
            public long dependencies(int guard) {
                return spec.dependencies[guard];
            }

            @Override
            public boolean test(int guard, long[] prefix) {
                LmdbNativeKernelIr.Node node = spec.guards[guard];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId filterCompare) {
                    long leftValue = guardScalar(filterCompare.left, prefix, spec);
                    long rightValue = guardScalar(filterCompare.right, prefix, spec);
                    return filterCompare.negated ? leftValue != rightValue : leftValue == rightValue;
                }
                if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible filterEntry) {
                    long value = guardScalar(filterEntry.value, prefix, spec);
                    // An unbound value (-1) passes, so only a bound id that differs from the
                    // constant is rejected.
                    return value == -1L || value == context.constants[filterEntry.constant];
                }
                if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned filterRange) {
                    long value = guardScalar(filterRange.value, prefix, spec);
                    // Both bounds are inclusive and compared as unsigned, so ids with the top bit
                    // set sort above all others rather than below zero.
                    return Long.compareUnsigned(value, context.constants[filterRange.lowConstant]) >= 0
                            && Long.compareUnsigned(value, context.constants[filterRange.highConstant]) <= 0;
                }
                // Any guard that is not one of the three kinds above must be FilterInConstants, or
                // the cast throws ClassCastException.
                LmdbNativeKernelIr.FilterInConstants filterIn = (LmdbNativeKernelIr.FilterInConstants) node;
                long value = guardScalar(filterIn.value, prefix, spec);
                for (int constant : filterIn.constantIndices) {
                    if (value == context.constants[constant]) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void filter(int guard, long[][] columns, long[] prefix, long[] selected, int size) {
                LmdbNativeKernelIr.Node node = spec.guards[guard];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId filterCompare) {
                    KernelIdMasks.compare(
                            guardColumn(filterCompare.left, columns, spec),
                            guardScalar(filterCompare.left, prefix, spec),
                            guardColumn(filterCompare.right, columns, spec),
                            guardScalar(filterCompare.right, prefix, spec),
                            filterCompare.negated,
                            selected,
                            size);
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible filterEntry) {
                    KernelIdMasks.compatible(guardColumn(filterEntry.value, columns, spec),
                            guardScalar(filterEntry.value, prefix, spec),
                            context.constants[filterEntry.constant],
                            selected,
                            size);
                } else if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned filterRange) {
                    KernelIdMasks.range(guardColumn(filterRange.value, columns, spec),
                            guardScalar(filterRange.value, prefix, spec),
                            context.constants[filterRange.lowConstant],
                            context.constants[filterRange.highConstant],
                            selected,
                            size);
                } else {
                    LmdbNativeKernelIr.FilterInConstants filterIn = (LmdbNativeKernelIr.FilterInConstants) node;
                    int[] indices = filterIn.constantIndices;
                    // Up to four constants; missing slots repeat the first one
                    KernelIdMasks.in4(guardColumn(filterIn.value, columns, spec),
                            guardScalar(filterIn.value, prefix, spec),
                            context.constants[indices[0]],
                            context.constants[indices[indices.length > 1 ? 1 : 0]],
                            context.constants[indices[indices.length > 2 ? 2 : 0]],
                            context.constants[indices[indices.length > 3 ? 3 : 0]],
                            selected,
                            size);
                }
            }
        };
    }

    /**
     * Feeds marginal projections of the plan rows straight into the aggregate channels. Flat
     * batches update every channel per row. Other batches are walked once per projection, and only
     * that projection's channels are updated.
     */
    private Op buildAggregateProjections() {
        LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
        LmdbNativeKernelIr.PlanRows plan = spec.input;
        int[][] columns = spec.layout.columns();
        boolean[] exact = spec.layout.exactWeights();
        int[][] channels = new int[columns.length][];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = spec.layout.channels(i);
        }
        int[] allChannels = new int[aggregate.outputs.length];
        for (int i = 0; i < allChannels.length; i++) {
            allChannels[i] = i;
        }
        long used = 0L;
        for (int[] projection : columns) {
            for (int column : projection) {
                // Bit c stands for plan output position c, so all positions must be below 64. Java
                // reduces the shift distance mod 64, so a position of 64 would alias bit 0.
                used |= 1L << column;
            }
        }
        long demanded = used;
        long groupMask = 0L;
        // groupCols holds variable slots, but the mask is over output positions. Bit c is set when
        // outCols[c] is a grouping slot.
        for (int c = 0; c < plan.outCols.length; c++) {
            for (int group : aggregate.groupCols) {
                if (plan.outCols[c] == group) {
                    groupMask |= 1L << c;
                }
            }
        }
        long groupedColumns = groupMask;
        // The single non-grouped column of each projection, or -1 if there is none or more than one
        int[] arguments = new int[columns.length];
        Arrays.fill(arguments, -1);
        for (int p = 0; p < columns.length; p++) {
            for (int c : columns[p]) {
                if ((groupedColumns & 1L << c) == 0L) {
                    if (arguments[p] != -1) {
                        arguments[p] = -1;
                        break;
                    }
                    arguments[p] = c;
                }
            }
        }
        return () -> {
            KernelPlan bound = context.plans[plan.plan];
            for (int i = 0; i < plan.inputs.length; i++) {
                bound.setInput(i, read(plan.inputs[i]));
            }
            KernelMarginalCursor input = KernelMarginalCursor.open(bound, plan.outCols.length, columns, exact, cancel);
            Throwable failure = null;
            try {
                boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
                if (countPartitions) {
                    input.permitPrefixPartitions();
                }
                while (input.nextBatch()) {
                    int flatCount = input.flatRowCount();
                    if (flatCount != 0) {
                        long[] flatValues = input.flatValues();
                        long[] flatWeights = input.flatWeights();
                        for (int row = 0; row < flatCount; row++) {
                            int base = row * plan.outCols.length;
                            // Visits set bits from low to high. rest &= rest - 1 clears the lowest
                            // bit, so 0b1010 yields column 1 and then column 3.
                            for (long rest = demanded; rest != 0L; rest &= rest - 1L) {
                                int column = Long.numberOfTrailingZeros(rest);
                                v[plan.outCols[column]] = flatValues[base + column];
                            }
                            // Group -1 makes updateMarginal resolve the group from the values just
                            // written to v.
                            updateMarginal(allChannels, flatWeights[row]);
                        }
                        input.finishFlat();
                        continue;
                    }
                    // When every grouped column is constant in this batch, the group found for the
                    // first row holds for all of them. The per-row loop below then skips the
                    // lookup.
                    boolean constantGroups = (input.constantColumns() & groupedColumns) == groupedColumns;
                    for (int p = 0; p < columns.length; p++) {
                        int group = -1;
                        // Window mode applies only when the projection has exactly one non-grouped
                        // column and the cursor windows over that same column.
                        if (arguments[p] >= 0 && input.windowColumn(p) == arguments[p]) {
                            long scale = 0L;
                            int size;
                            while ((size = input.nextWindow(p)) != 0) {
                                long[] ids = input.windowValues();
                                long[] weights = input.windowWeights();
                                int start = input.windowStart();
                                int end = start + size;
                                // A new prefix may change the grouping values. The cached group
                                // and scale are dropped, and the fixed columns are copied into v.
                                if (input.windowPrefixChanged()) {
                                    group = -1;
                                    scale = 0L;
                                    for (int column : columns[p]) {
                                        if (column != arguments[p]) {
                                            v[plan.outCols[column]] = input.value(column);
                                        }
                                    }
                                }
                                if (group < 0) {
                                    group = marginalGroup();
                                }
                                for (int position = start; position < end; position++) {
                                    v[plan.outCols[arguments[p]]] = ids[position];
                                    long weight = 1L;
                                    // When no channel would use the weight, 1 is passed and both
                                    // the scale fetch and the multiplication are skipped. The
                                    // scale is fetched at most once per prefix. multiplyExact
                                    // throws ArithmeticException on overflow.
                                    if (exact[p] && marginalWeightObserved(channels[p])) {
                                        if (scale == 0L) {
                                            scale = input.windowScale();
                                        }
                                        weight = Math.multiplyExact(scale, weights[position]);
                                    }
                                    updateMarginal(channels[p], weight, group);
                                }
                            }
                        } else {
                            while (input.next(p)) {
                                for (int column : columns[p]) {
                                    v[plan.outCols[column]] = input.value(column);
                                }
                                if (group < 0 || !constantGroups) {
                                    group = marginalGroup();
                                }
                                updateMarginal(channels[p],
                                        exact[p] && marginalWeightObserved(channels[p]) ? input.multiplicity() : 1L,
                                        group);
                            }
                        }
                    }
                }
            } catch (RuntimeException | Error problem) {
                failure = problem;
                throw problem;
            } finally {
                // The cursor is always closed and v is restored to the plan inputs, or -1, so
                // later operators see the bindings from before the loop. A close failure is
                // rethrown only when the body succeeded, so it never replaces the original
                // exception.
                Throwable closing = KernelRuntime.closeResource(input, failure);
                for (int col : plan.outCols) {
                    int inputIndex = plan.inputForColumn(col);
                    v[col] = inputIndex < 0 ? -1L : bound.input(inputIndex);
                }
                if (failure == null) {
                    KernelRuntime.rethrowCloseFailure(closing);
                }
            }
            // Aggregation consumes all input, so it never asks the caller to stop.
            return false;
        };
    }

    /**
     * True when some channel either takes every row (kind 0) or has its column bound in v. Only
     * such channels use the row weight.
     */
    private boolean marginalWeightObserved(int[] channels) {
        for (int channel : channels) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
            if (output.kind == 0 || KernelHooks.isBoundValue(hooks, v[output.col])) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a group sink the sink keys rows by their grouping values itself, so no local index is
     * needed. Otherwise a kernel with no grouping columns has the single group 0.
     */
    private int marginalGroup() {
        if (groupSink != null) {
            return -1;
        }
        int group;
        if (aggregate.groupCols.length == 0) {
            group = 0;
        } else if (aggregate.groupCols.length == 1) {
            group = groups.getOrInsert(v[aggregate.groupCols[0]]);
        } else {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                // Several grouping columns are copied into one scratch row and interned as a
                // composite key.
                groupScratch[i] = v[aggregate.groupCols[i]];
            }
            group = groupKeys.internOrGet(groupScratch, 0);
        }
        ensure(group);
        return group;
    }

    private void updateMarginal(int[] channels, long weight) {
        updateMarginal(channels, weight, -1);
    }

    private void updateMarginal(int[] channels, long weight, int group) {
        if (groupSink != null) {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                boundedGroupInput[i] = v[aggregate.groupCols[i]];
            }
            // With no channels the group is still registered, using channel -1 and weight 1, so
            // that it appears in the output.
            if (channels.length == 0) {
                groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);
            }
            for (int channel : channels) {
                LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
                long value = output.kind == 0 ? 0L : v[output.col];
                groupSink.addChannel(boundedGroupInput, channel,
                        output.kind != 0 && !KernelHooks.isBoundValue(hooks, value) ? -1L : value, weight);
            }
            return;
        }
        if (group < 0) {
            group = marginalGroup();
        }
        for (int i : channels) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // A channel without a column reads 0.
            long value = output.col < 0 ? 0L : v[output.col];
            switch (output.kind) {
                case 0:
                    // Counts are weighted and use addExact, so an overflow throws instead of
                    // wrapping.
                    agC[i][group] = Math.addExact(agC[i][group], weight);
                    break;
                case 1:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        agC[i][group] = Math.addExact(agC[i][group], weight);
                    }
                    break;
                case 2:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        if (output.hookDistinct) {
                            hooks.accumulateDistinct(i, group, value);
                        } else {
                            // Distinct sets ignore the weight. A value repeated in a group is
                            // stored once.
                            agD[i][group].add(value);
                        }
                    }
                    break;
                case 3:
                case 6:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        hooks.accumulateNumericWeighted(i, group, value, weight);
                    }
                    break;
                case 7:
                case 8:
                    // The first bound value in a group always wins. After that, hooks decide
                    // whether the new value replaces the stored winner, and kind 7 is passed to
                    // them as the flag.
                    if (KernelHooks.isBoundValue(hooks, value)
                            && (!agB[i][group]
                            || hooks.replacesWinner(value, agW[i][group], output.kind == 7,
                            hooks.aggregatePositionMask(i)))) {
                        agW[i][group] = value;
                        agB[i][group] = true;
                    }
                    break;
                case 9:
                case 10:
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        if (output.hookDistinct) {
                            hooks.accumulateDistinct(i, group, value);
                        } else if (agD[i][group].add(value)) {
                            hooks.accumulateNumeric(i, group, value);
                        }
                    }
                    break;
                default:
                    throw new IllegalStateException("unsupported marginal channel");
            }
        }
    }


    /**
     * Enumerates one factorised plan and runs next per binding. When a count fold or guards apply,
     * whole prefixes are reduced at once instead.
     */
    private Op buildPlanFactors(LmdbNativeKernelIr.PlanFactors plan, Op next) {
        LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
        KernelFactorPredicate predicate = spec == null ? null : countPredicate(spec);
        long[] terminalValues = spec == null ? null : new long[spec.terminalCols.length];
        return () -> {
            KernelPlan bound = context.plans[plan.plan];
            for (int i = 0; i < plan.inputs.length; i++) {
                bound.setInput(i, read(plan.inputs[i]));
            }
            KernelFactorCursor cursor = KernelFactorCursor.open(
                    bound, plan.outCols.length, plan.scalarOutputs, cancel);
            // The open cursor is published in factorCursor for the downstream ops while this loop
            // runs, and cleared in finally.
            factorCursor = cursor;
            long[] values = cursor.values();
            try {
                // Plain streaming applies when the cursor is not grouped, or when it is grouped
                // but there is neither a fold nor a guard predicate.
                if (!cursor.grouped() || (!factorCountFold && predicate == null)) {
                    if (!cursor.grouped()) {
                        long[] rows = cursor.rowValues();
                        long[] weights = cursor.rowWeights();
                        int n;
                        while ((n = cursor.nextRowWindow()) != 0) {
                            for (int i = 0; i < n; i++) {
                                int base = i * plan.outCols.length;
                                for (int scalarOutput : plan.scalarOutputs) {
                                    v[plan.outCols[scalarOutput]] = rows[base + scalarOutput];
                                }
                                // Each row carries its own multiplicity, which downstream ops read
                                // from factorFallbackWeight.
                                factorFallbackWeight = weights[i];
                                if (next.run()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                    while (cursor.next()) {
                        for (int i = 0; i < plan.scalarOutputs.length; i++) {
                            v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                    return false;
                }
                while (cursor.nextPrefix()) {
                    if (predicate != null) {
                        // The reduction must be exact if some output counts every row, or if some
                        // output's terminal value is bound under this prefix. binarySearch
                        // requires spec.terminalCols to be sorted.
                        boolean exact = false;
                        for (LmdbNativeKernelIr.AggregateOutput output
                                : ((LmdbNativeKernelIr.Aggregate) kernel.terminal).outputs) {
                            if (output.kind == 0) {
                                exact = true;
                                break;
                            }
                            int index = Arrays.binarySearch(spec.terminalCols, output.col);
                            if (KernelHooks.isBoundValue(hooks,
                                    guardScalar(spec.terminalValues[index], values, spec))) {
                                exact = true;
                            }
                        }
                        long reduced = cursor.reduceIndependent(predicate, spec.terminalDependencies, exact);
                        // A negative result means the prefix could not be reduced, and its
                        // bindings are enumerated below. Zero means nothing matched: the terminal
                        // values are still written to v, but nothing is added.
                        if (reduced >= 0L) {
                            for (int i = 0; i < terminalValues.length; i++) {
                                terminalValues[i] = guardScalar(spec.terminalValues[i], values, spec);
                            }
                            for (int i = 0; i < terminalValues.length; i++) {
                                v[spec.terminalCols[i]] = terminalValues[i];
                            }
                            if (reduced != 0L) {
                                updateTerminalBy(reduced);
                            }
                            continue;
                        }
                    }
                    // Reset for each prefix so that the fold below covers only this prefix's
                    // accepted bindings.
                    factorAccepted = 0L;
                    while (cursor.nextBinding()) {
                        for (int i = 0; i < plan.scalarOutputs.length; i++) {
                            v[plan.outCols[plan.scalarOutputs[i]]] = values[i];
                        }
                        if (next.run()) {
                            return true;
                        }
                    }
                    if (factorCountFold && factorAccepted != 0L) {
                        // The accepted count is scaled by the multiplicity of the columns left
                        // unenumerated, and the product overflows with ArithmeticException.
                        updateTerminalBy(Math.multiplyExact(factorAccepted, cursor.remainderMultiplicity()));
                    }
                }
                return false;
            } catch (RuntimeException | Error failure) {
                // The failure is passed to the cursor before it is rethrown. The finally block
                // still calls close.
                cursor.closeOnFailure(failure);
                throw failure;
            } finally {
                // The nested finally clears factorCursor and restores v even when close itself
                // throws.
                try {
                    cursor.close();
                } finally {
                    factorCursor = null;
                    for (int col : plan.outCols) {
                        int input = plan.inputForColumn(col);
                        v[col] = input < 0 ? -1L : bound.input(input);
                    }
                }
            }
        };
    }
}
