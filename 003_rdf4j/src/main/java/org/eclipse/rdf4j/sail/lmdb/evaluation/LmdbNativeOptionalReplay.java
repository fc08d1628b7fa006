/*
 * Decides whether a LEFT JOIN group can be replayed, and which columns such a replay reads and
 * writes. proveGroup rejects groups that restore columns and requires the arm's writes to equal
 * the group's reset columns exactly. proveArm accepts only a fixed set of node kinds and recurses
 * into nested groups. While it walks the arm, it adds to the shared inputs set every column a node
 * reads before the arm defines it, and it raises the shared scanBacked flag when it meets a
 * ScanQuad. plan returns null when any check fails or nothing is written, and create additionally
 * needs a budget.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.BitSet;
import java.util.List;

/** Plans replay of LEFT JOIN groups whose arm writes exactly the group's reset columns. */
final class LmdbNativeOptionalReplay {
    /**
     * inputs and outputs are ascending column indices taken from BitSet.stream; scanBacked is true
     * when any accepted node was a ScanQuad.
     */
    record Plan(int[] inputs, int[] outputs, boolean scanBacked) {
    }

    private LmdbNativeOptionalReplay() {
    }

    static KernelOptionalReplay create(LmdbNativeKernelIr.LeftGroup group,
                                       LmdbNativeKernelIr.Kernel kernel,
                                       KernelOptionalReplay.Budget budget) {
        // Without a budget no replay is built, and the group is not analysed.
        if (budget == null) {
            return null;
        }
        Plan plan = plan(group, kernel);
        return plan == null ? null : KernelOptionalReplay.create(
                budget, plan.inputs(), plan.outputs(), plan.scanBacked());
    }

    static Plan plan(LmdbNativeKernelIr.LeftGroup group, LmdbNativeKernelIr.Kernel kernel) {
        BitSet inputs = new BitSet(kernel.columnCount);
        // A one-element array acts as an out-parameter that every recursive call can raise.
        boolean[] scanBacked = new boolean[1];
        // The outermost group starts with no inherited columns, so every column it reads before
        // writing counts as an input.
        BitSet outputs = proveGroup(group, kernel, new BitSet(kernel.columnCount), inputs, scanBacked);
        // A group that proves but writes no columns is rejected as well.
        return outputs == null || outputs.isEmpty()
                ? null
                : new Plan(inputs.stream().toArray(), outputs.stream().toArray(), scanBacked[0]);
    }

    private static BitSet proveGroup(LmdbNativeKernelIr.LeftGroup group,
                                     LmdbNativeKernelIr.Kernel kernel,
                                     BitSet inherited,
                                     BitSet inputs,
                                     boolean[] scanBacked) {
        if (group.restoreColumns().length != 0) {
            return null;
        }
        BitSet writes = proveArm(group.arm, kernel, inherited, inputs, scanBacked);
        if (writes == null) {
            return null;
        }
        BitSet reset = new BitSet(kernel.columnCount);
        for (int column : group.resetColumns()) {
            reset.set(column);
        }
        // Equality must be exact: with reset {3, 4}, writes {3} or writes {3, 4, 5} both return
        // null.
        return writes.equals(reset) ? writes : null;
    }

    private static BitSet proveArm(List<LmdbNativeKernelIr.Node> arm,
                                   LmdbNativeKernelIr.Kernel kernel,
                                   BitSet inherited,
                                   BitSet inputs,
                                   boolean[] scanBacked) {
        // Cloning keeps definitions made in this arm from leaking into the caller's inherited set.
        BitSet defined = (BitSet) inherited.clone();
        BitSet writes = new BitSet(kernel.columnCount);
        BitSet singleColumn = new BitSet(kernel.columnCount);
        for (LmdbNativeKernelIr.Node node : arm) {
            // Any node that has a producer schedule in this arm rejects the whole plan.
            if (kernel.producerSchedules.get(arm, node) != null) {
                return null;
            }
            if (node instanceof LmdbNativeKernelIr.LeftGroup nested) {
                // The nested group inherits every column defined so far, and its writes merge into
                // this arm's writes.
                BitSet nestedWrites = proveGroup(nested, kernel, defined, inputs, scanBacked);
                if (nestedWrites == null) {
                    return null;
                }
                writes.or(nestedWrites);
            } else if (node instanceof LmdbNativeKernelIr.Probe
                    || node instanceof LmdbNativeKernelIr.LeftProbe
                    || node instanceof LmdbNativeKernelIr.ScanQuad
                    || node instanceof LmdbNativeKernelIr.ProbeClose close && !close.dynamic
                    || node instanceof LmdbNativeKernelIr.BindAlias
                    || node instanceof LmdbNativeKernelIr.FilterCompareId
                    || node instanceof LmdbNativeKernelIr.FilterEntryCompatible
                    || node instanceof LmdbNativeKernelIr.FilterInConstants) {
                if (node instanceof LmdbNativeKernelIr.ScanQuad) {
                    scanBacked[0] = true;
                }
                // Every column read before it is defined in this arm is an input.
                for (int column = defined.nextClearBit(0); column < kernel.columnCount;
                     column = defined.nextClearBit(column + 1)) {
                    singleColumn.set(column);
                    if (LmdbNativeKernelIr.Kernel.readsColumns(node, singleColumn)) {
                        inputs.set(column);
                    }
                    // Clearing the bit resets the probe set so the next test checks a single
                    // column again.
                    singleColumn.clear(column);
                }
                // The node's produced columns are added to writes, and the merge below makes them
                // count as defined for later nodes.
                node.produced(writes);
            } else {
                // Any other node kind makes the group unprovable.
                return null;
            }
            // writes accumulates across the arm, so defined only grows from node to node.
            defined.or(writes);
        }
        return writes;
    }
}
