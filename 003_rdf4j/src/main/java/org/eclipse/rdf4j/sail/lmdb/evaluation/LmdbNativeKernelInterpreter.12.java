package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelFactorCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Interprets a native kernel's IR row by row. Each binding row in v either feeds aggregate state
 * or becomes an emitted row. Aggregate arrays are charged against aggregateMemory when one is
 * present.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

    private final LmdbNativeKernelIr.Kernel kernel;
    private final boolean factorCountFold;
    private final LmdbNativeKernelIr.Aggregate aggregate;
    private final LmdbNativeKernelIr.Emit emit;

    private KernelContext context;
    private KernelHooks hooks;
    private KernelHooks keyHooks;
    private KernelCancellation cancel;
    private long[] v;
    private int outCount;
    private long[] rowScratch;
    private KernelFactorCursor factorCursor;
    private long factorFallbackWeight;
    private long factorAccepted;
    private KernelGroupSink groupSink;
    private long[] boundedGroupInput;
    private long[] boundedCountInput;

    private KernelRuntime.LongIntMap groups;
    private KernelRuntime.RowSet groupKeys;
    private long[] groupScratch;
    private int accCap;
    private int distinctExpected;
    private long[][] agC;
    private KernelRuntime.LongHashSet[][] agD;
    private long[][] agL;
    private boolean[][] agB;
    private long[][] agW;
    private double[][] agM;
    private boolean[] agO;
    private KernelRuntime.AggregateMemory aggregateMemory;
    private long aggregateArrayBytes;
    private boolean sgSeen;
    private long sgKey;
    private long[] sgC;
    private long[] sgL;
    private boolean[] sgB;
    private long[] dal;
    private boolean dseen;
    private KernelRuntime.RowSet dedup;
    /**
     * A negative value means there is no cutoff. Otherwise emission stops once outCount reaches
     * this cap.
     */
    private long emitCutoffCap = -1L;

    /**
     * Sets up one of three aggregate paths. A group sink keeps no local state. Streaming keeps
     * running values for the current key only. Hashed keeps per-output arrays indexed by group id.
     */
    private void allocateAggregateState() {
        if (groupSink != null) {
            return;
        }
        if (streamingGroups()) {
            sgSeen = false;
            sgKey = -1L;
            sgC = new long[aggregate.outputs.length];
            sgL = new long[aggregate.outputs.length];
            sgB = new boolean[aggregate.outputs.length];
            for (int i = 0; i < aggregate.outputs.length; i++) {
                int kind = aggregate.outputs[i].kind;
                // Streaming keeps only a count and a last value per output, so only kinds 0, 1 and
                // 2 fit. Any other kind fails here instead of partway through a scan.
                if (kind != 0 && kind != 1 && kind != 2) {
                    throw new IllegalStateException("unsupported streaming aggregate kind " + kind);
                }
                // -1L marks "no last value". sgB records whether sgL holds a real value.
                sgL[i] = -1L;
            }
            return;
        }
        distinctExpected = context.distinctExpected;
        // With no group columns, neither structure is created and every row lands in group 0.
        if (aggregate.groupCols.length == 1) {
            groups = new KernelRuntime.LongIntMap(16, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));
        } else if (aggregate.groupCols.length > 1) {
            groupKeys = new KernelRuntime.RowSet(aggregate.groupCols.length, 16, keyHooks, aggregateMemory,
                    KernelRuntime.cancellationPoll(cancel));
            groupScratch = newLongAggregateArray(aggregate.groupCols.length);
        }
        accCap = 16;
        int outputs = aggregate.outputs.length;
        // Each outer array is charged before it is allocated, at eight bytes per slot. agO holds
        // booleans and is charged one byte per slot.
        reserveAggregateArray(outputs, Long.BYTES);
        agC = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agD = new KernelRuntime.LongHashSet[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agL = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agB = new boolean[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agW = new long[outputs][];
        reserveAggregateArray(outputs, Long.BYTES);
        agM = new double[outputs][];
        reserveAggregateArray(outputs, Byte.BYTES);
        agO = new boolean[outputs];
        for (int i = 0; i < outputs; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            switch (output.kind) {
            case 0:
            case 1:
                agC[i] = newLongAggregateArray(accCap);
                break;
            case 2:
            case 9:
            case 10:
                // Distinct state for this output lives in the hooks, so agD[i] stays null and
                // ensure never creates sets for it.
                if (output.hookDistinct) {
                    break;
                }
                reserveAggregateArray(accCap, Long.BYTES);
                agD[i] = new KernelRuntime.LongHashSet[accCap];
                // agO records whether the domain's keys are unsigned non-decreasing. When it does,
                // ensure skips the per-group set and updateHashed compares each value with the
                // previous one instead.
                if (output.kind == 2 && output.orderedDomain >= 0) {
                    agC[i] = newLongAggregateArray(accCap);
                    agL[i] = newLongAggregateArray(accCap);
                    agB[i] = newBooleanAggregateArray(accCap);
                    agO[i] = KernelRuntime.unsignedNondecreasing(context.keyDomains[output.orderedDomain],
                            context.keyDomainOffsets[output.orderedDomain], context.keyDomainLengths[output.orderedDomain]);
                }
                break;
            case 3:
            case 6:
            case 11:
                break;
            case 7:
            case 8:
                agW[i] = newLongAggregateArray(accCap);
                agB[i] = newBooleanAggregateArray(accCap);
                break;
            default:
                agM[i] = newDoubleAggregateArray(accCap);
                agB[i] = newBooleanAggregateArray(accCap);
                break;
            }
        }
    }

    private long[] newLongAggregateArray(int length) {
        reserveAggregateArray(length, Long.BYTES);
        return new long[length];
    }

    private boolean[] newBooleanAggregateArray(int length) {
        reserveAggregateArray(length, Byte.BYTES);
        return new boolean[length];
    }

    private double[] newDoubleAggregateArray(int length) {
        // A double takes the same eight bytes as a long.
        reserveAggregateArray(length, Long.BYTES);
        return new double[length];
    }

    private void reserveAggregateArray(long elements, long elementBytes) {
        reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, elementBytes));
    }

    private void reserveAggregateBytes(long bytes) {
        // The new total is computed first and stored only after reserve returns. A refused
        // reservation therefore leaves aggregateArrayBytes unchanged.
        long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);
        if (aggregateMemory != null) {
            aggregateMemory.reserve(bytes);
        }
        aggregateArrayBytes = total;
    }

    private void releaseAggregateBytes(long bytes) {
        // Releasing more than is tracked would push the counter negative and hand back memory that
        // was never reserved.
        if (bytes < 0L || bytes > aggregateArrayBytes) {
            throw new IllegalArgumentException("invalid aggregate array release");
        }
        if (aggregateMemory != null) {
            aggregateMemory.release(bytes);
        }
        aggregateArrayBytes -= bytes;
    }

    private boolean prepareEmitRow() {
        for (int i = 0; i < emit.cols.length; i++) {
            // rowScratch is reused for every row. The sink and dedup are passed this same array
            // each time.
            rowScratch[i] = v[emit.cols[i]];
        }
        // With a group sink, the row goes to the sink and is never emitted here.
        if (groupSink != null) {
            groupSink.addDistinct(rowScratch);
            return false;
        }
        if (emit.distinct) {
            // The first aligned columns act as a run key. When they change, earlier rows cannot
            // recur, so dedup is cleared. Without dedup, an unchanged run key alone marks the row
            // as a duplicate.
            int aligned = emit.alignedCount;
            if (aligned > 0) {
                boolean advance = !dseen;
                if (!advance) {
                    for (int i = 0; i < aligned; i++) {
                        // With semantic keys, different ids can denote the same term, so the
                        // comparison goes through keyHooks.
                        if (kernel.requirements.semanticKeys
                                ? !keyHooks.sameRdfTerm(rowScratch[i], dal[i])
                                : rowScratch[i] != dal[i]) {
                            advance = true;
                            break;
                        }
                    }
                }
                if (advance) {
                    dseen = true;
                    System.arraycopy(rowScratch, 0, dal, 0, aligned);
                    if (dedup != null) {
                        dedup.clear();
                    }
                } else if (dedup == null) {
                    return false;
                }
            }
            // A negative result is treated as an already seen row.
            if (dedup != null && dedup.addIfAbsent(rowScratch, aligned) < 0) {
                return false;
            }
        }
        return true;
    }

    private boolean emitRowTerminal() {
        if (!prepareEmitRow()) {
            return false;
        }
        // The cap is checked before appending, so no row is added past it. The return value tells
        // the caller to stop once the cap is reached.
        if (emitCutoffCap >= 0L && outCount >= emitCutoffCap) {
            return true;
        }
        appendRow();
        return emitCutoffCap >= 0L && outCount >= emitCutoffCap;
    }

    private boolean updateTerminal() {
        // A grouped factor cursor with count folding only sums the opened multiplicity. No per-row
        // aggregate state is touched.
        if (factorCursor != null && factorCursor.grouped() && factorCountFold) {
            factorAccepted = Math.addExact(factorAccepted, factorCursor.openedMultiplicity());
        } else if (factorCursor != null) {
            // The multiplicity matters only if some output counts every row or sees a bound value.
            // Otherwise nothing is counted, so weight 1 is passed.
            boolean needsWeight = false;
            for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                if (output.kind == 0
                        || KernelHooks.isBoundValue(hooks, v[output.col])) {
                    needsWeight = true;
                    break;
                }
            }
            updateTerminalBy(needsWeight
                    ? factorCursor.grouped() ? factorCursor.multiplicity()
                            : factorFallbackWeight
                    : 1L);
            return false;
        } else if (streamingGroups()) {
            updateStreaming();
        } else {
            updateHashed();
        }
        return false;
    }

    private void updateTerminalBy(long multiplicity) {
        // A zero or negative multiplicity contributes nothing and opens no group. This leaves no
        // empty group behind.
        if (multiplicity <= 0L) {
            return;
        }
        if (groupSink != null) {
            updateBoundedCounts(multiplicity);
            return;
        }
        if (streamingGroups()) {
            long key = v[aggregate.groupCols[0]];
            if (!sgSeen) {
                sgSeen = true;
                sgKey = key;
            } else if (!keyHooks.sameRdfTerm(sgKey, key)) {
                emitStreamingGroup();
                for (int i = 0; i < aggregate.outputs.length; i++) {
                    sgC[i] = 0L;
                    sgB[i] = false;
                    sgL[i] = -1L;
                }
                sgKey = key;
            }
            for (int i = 0; i < aggregate.outputs.length; i++) {
                LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
                if (output.kind == 0) {
                    // addExact makes an overflowing weighted count throw ArithmeticException
                    // instead of wrapping.
                    sgC[i] = Math.addExact(sgC[i], multiplicity);
                } else if (output.kind == 1
                        && KernelHooks.isBoundValue(hooks, v[output.col])) {
                    sgC[i] = Math.addExact(sgC[i], multiplicity);
                } else if (output.kind != 1) {
                    // Only the count kinds can be scaled by a multiplicity. Any other kind
                    // reaching this point fails.
                    throw new IllegalStateException("non-count output in multiplicity tail");
                }
            }
            return;
        }
        int group;
        if (aggregate.groupCols.length == 0) {
            group = 0;
        } else if (aggregate.groupCols.length == 1) {
            group = groups.getOrInsert(v[aggregate.groupCols[0]]);
        } else {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                groupScratch[i] = v[aggregate.groupCols[i]];
            }
            group = groupKeys.internOrGet(groupScratch, 0);
        }
        ensure(group);
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            if (output.kind == 0) {
                agC[i][group] = Math.addExact(agC[i][group], multiplicity);
            } else if (output.kind == 1
                    && KernelHooks.isBoundValue(hooks, v[output.col])) {
                agC[i][group] = Math.addExact(agC[i][group], multiplicity);
            } else if (output.kind != 1) {
                throw new IllegalStateException("non-count output in multiplicity tail");
            }
        }
    }

    private void updateBoundedCounts(long weight) {
        // One group column with one output that is not kind 2 goes through the sink's scalar
        // entry, which skips the array fills below.
        if (aggregate.groupCols.length == 1 && aggregate.outputs.length == 1
                && aggregate.outputs[0].kind != 2) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[0];
            // Kind 0 passes 0 because it counts every row. An unbound value is passed as -1L.
            long value = output.kind == 0 ? 0L : v[output.col];
            groupSink.addSingleCount(v[aggregate.groupCols[0]],
                    output.kind == 0 || KernelHooks.isBoundValue(hooks, value)
                            ? value
                            : -1L,
                    weight);
            return;
        }
        // boundedGroupInput and boundedCountInput are reused for every row.
        for (int i = 0; i < aggregate.groupCols.length; i++) {
            boundedGroupInput[i] = v[aggregate.groupCols[i]];
        }
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            long value = output.kind == 0 ? 0L : v[output.col];
            boundedCountInput[i] = output.kind == 0
                    || KernelHooks.isBoundValue(hooks, value) ? value : -1L;
        }
        groupSink.add(boundedGroupInput, boundedCountInput, weight);
    }

    private void updateHashed() {
        if (groupSink != null) {
            updateBoundedCounts(1L);
            return;
        }
        int g;
        if (aggregate.groupCols.length == 0) {
            g = 0;
        } else if (aggregate.groupCols.length == 1) {
            g = groups.getOrInsert(v[aggregate.groupCols[0]]);
        } else {
            for (int i = 0; i < aggregate.groupCols.length; i++) {
                groupScratch[i] = v[aggregate.groupCols[i]];
            }
            g = groupKeys.internOrGet(groupScratch, 0);
        }
        ensure(g);
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // An output with no column (col < 0) reads as 0.
            long value = output.col < 0 ? 0L : v[output.col];
            switch (output.kind) {
            case 0:
                agC[i][g]++;
                break;
            case 1:
                if (KernelHooks.isBoundValue(hooks, value)) {
                    agC[i][g]++;
                }
                break;
            case 2:
                if (KernelHooks.isBoundValue(hooks, value)) {
                    if (output.hookDistinct) {
                        hooks.accumulateDistinct(i, g, value);
                    } else if (output.orderedDomain >= 0) {
                        // an ordered key domain lets equal values be recognised by comparing with the last one
                        if (agO[i]) {
                            // Counting only when the value changes from the last one is exact only
                            // if equal values are adjacent, which agO vouches for.
                            if (!agB[i][g] || !keyHooks.sameRdfTerm(agL[i][g], value)) {
                                agL[i][g] = value;
                                agB[i][g] = true;
                                agC[i][g]++;
                            }
                        } else {
                            agD[i][g].add(value);
                        }
                    } else {
                        agD[i][g].add(value);
                    }
                }
                break;
            case 3:
            case 6:
                if (KernelHooks.isBoundValue(hooks, value)) {
                    hooks.accumulateNumeric(i, g, value);
                }
                break;
            case 4:
                if (KernelHooks.isBoundValue(hooks, value)
                        && hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
                    double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
                    // The first numeric value seeds the result, and later values replace it only
                    // when smaller. Non-numeric values are skipped.
                    if (!agB[i][g] || t < agM[i][g]) {
                        agM[i][g] = t;
                        agB[i][g] = true;
                    }
                }
                break;
            case 7:
            case 8:
                // Kinds 7 and 8 differ only in the flag passed to replacesWinner. The first bound
                // value always becomes the winner.
                if (KernelHooks.isBoundValue(hooks, value) && (!agB[i][g]
                        || hooks.replacesWinner(value, agW[i][g], output.kind == 7, hooks.aggregatePositionMask(i)))) {
                    agW[i][g] = value;
                    agB[i][g] = true;
                }
                break;
            case 9:
            case 10:
                if (output.hookDistinct) {
                    if (KernelHooks.isBoundValue(hooks, value)) {
                        hooks.accumulateDistinct(i, g, value);
                    }
                    break;
                }
                // add returns true only for a value new to this group, so the numeric accumulator
                // sees each distinct value once.
                if (KernelHooks.isBoundValue(hooks, value) && agD[i][g].add(value)) {
                    hooks.accumulateNumeric(i, g, value);
                }
                break;
            case 11:
                // Every listed column is handed to the hooks before accumulating, bound or not.
                for (int column : output.rowCols) {
                    hooks.setAggregateInput(column, v[column]);
                }
                hooks.accumulateRow(i, g);
                break;
            default:
                if (KernelHooks.isBoundValue(hooks, value)
                        && hooks.isNumeric(value, hooks.aggregatePositionMask(i))) {
                    double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
                    if (!agB[i][g] || t > agM[i][g]) {
                        agM[i][g] = t;
                        agB[i][g] = true;
                    }
                }
                break;
            }
        }
    }

    private void ensure(int g) {
        if (g >= accCap) {
            int cap = accCap;
            // The capacity doubles until g fits. For example, accCap 16 and g 40 give 32, then 64.
            while (cap <= g) {
                cap = KernelRuntime.checkedDoubleCapacity(cap);
            }
            int outputs = aggregate.outputs.length;
            long replacementBytes = 0L;
            long oldBytes = 0L;
            for (int i = 0; i < outputs; i++) {
                if (agC[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agC[i].length, Long.BYTES));
                }
                if (agD[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agD[i].length, Long.BYTES));
                }
                if (agL[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agL[i].length, Long.BYTES));
                }
                if (agB[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Byte.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agB[i].length, Byte.BYTES));
                }
                if (agW[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agW[i].length, Long.BYTES));
                }
                if (agM[i] != null) {
                    replacementBytes = Math.addExact(replacementBytes, arrayBytes(cap, Long.BYTES));
                    oldBytes = Math.addExact(oldBytes, arrayBytes(agM[i].length, Long.BYTES));
                }
            }
            // the six outer replacement arrays are reserved while old and new inner arrays coexist
            long stagingBytes = Math.multiplyExact(6L, arrayBytes(outputs, Long.BYTES));
            // Reserving before allocating means a refused reservation leaves the old arrays and
            // the counter untouched.
            reserveAggregateBytes(Math.addExact(replacementBytes, stagingBytes));
            long[][] replacementC = new long[outputs][];
            KernelRuntime.LongHashSet[][] replacementD = new KernelRuntime.LongHashSet[outputs][];
            long[][] replacementL = new long[outputs][];
            boolean[][] replacementB = new boolean[outputs][];
            long[][] replacementW = new long[outputs][];
            double[][] replacementM = new double[outputs][];
            try {
                for (int i = 0; i < outputs; i++) {
                    if (agC[i] != null) {
                        replacementC[i] = Arrays.copyOf(agC[i], cap);
                    }
                    if (agD[i] != null) {
                        replacementD[i] = Arrays.copyOf(agD[i], cap);
                    }
                    if (agL[i] != null) {
                        replacementL[i] = Arrays.copyOf(agL[i], cap);
                    }
                    if (agB[i] != null) {
                        replacementB[i] = Arrays.copyOf(agB[i], cap);
                    }
                    if (agW[i] != null) {
                        replacementW[i] = Arrays.copyOf(agW[i], cap);
                    }
                    if (agM[i] != null) {
                        replacementM[i] = Arrays.copyOf(agM[i], cap);
                    }
                }
            } catch (RuntimeException | Error problem) {
                // If a copy fails, both charges are returned. The old arrays stay in place and
                // remain accounted for.
                releaseAggregateBytes(stagingBytes);
                releaseAggregateBytes(replacementBytes);
                throw problem;
            }
            // The copies are moved into the existing outer arrays, so the replacement outer arrays
            // are transient. Their staging charge is released below.
            for (int i = 0; i < outputs; i++) {
                agC[i] = replacementC[i];
                agD[i] = replacementD[i];
                agL[i] = replacementL[i];
                agB[i] = replacementB[i];
                agW[i] = replacementW[i];
                agM[i] = replacementM[i];
            }
            // The old inner arrays are released only after the swap, since they are read up to
            // that point.
            releaseAggregateBytes(oldBytes);
            releaseAggregateBytes(stagingBytes);
            accCap = cap;
        }
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            // Per-group sets are created lazily for newly seen group ids. An ordered kind 2 output
            // with agO set never gets one.
            if (agD[i] != null && agD[i][g] == null) {
                if (output.kind != 2 || output.orderedDomain < 0 || !agO[i]) {
                    agD[i][g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks, aggregateMemory,
                            KernelRuntime.cancellationPoll(cancel));
                }
            }
        }
    }

    private static long arrayBytes(long elements, long elementBytes) {
        return KernelRuntime.aggregateArrayBytes(elements, elementBytes);
    }

    private void updateStreaming() {
        // Groups must arrive contiguous by key. A key that reappears after another key starts a
        // new group and is emitted a second time.
        long key = v[aggregate.groupCols[0]];
        if (!sgSeen) {
            sgSeen = true;
            sgKey = key;
        } else if (!keyHooks.sameRdfTerm(sgKey, key)) {
            emitStreamingGroup();
            for (int i = 0; i < aggregate.outputs.length; i++) {
                sgC[i] = 0L;
                sgB[i] = false;
                sgL[i] = -1L;
            }
            sgKey = key;
        }
        for (int i = 0; i < aggregate.outputs.length; i++) {
            LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
            switch (output.kind) {
            case 0:
                sgC[i]++;
                break;
            case 1:
                if (KernelHooks.isBoundValue(hooks, v[output.col])) {
                    sgC[i]++;
                }
                break;
            default:
                long value = v[output.col];
                // A value is counted only when it differs from the group's previous bound value.
                // This is a distinct count only if equal values arrive adjacent within the group.
                if (KernelHooks.isBoundValue(hooks, value) && (!sgB[i] || !keyHooks.sameRdfTerm(sgL[i], value))) {
                    sgB[i] = true;
                    sgL[i] = value;
                    sgC[i]++;
                }
            }
        }
    }

}
