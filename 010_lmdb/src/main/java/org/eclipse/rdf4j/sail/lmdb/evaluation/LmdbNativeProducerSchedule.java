/*
 * Computes, for each producer node in a kernel pipeline and in the pipelines nested inside it,
 * where the reusable instructions right after that producer can run. Each instruction goes into
 * one of five per-grain programs, and foldable hashed-aggregate outputs can be assigned to
 * per-grain channels. create walks the kernel through visit. Layout.of decides whether a node is a
 * producer and which columns it binds at which grain. build assigns the grains and returns null
 * when nothing would run outside the per-quad program. The resulting Index keeps each schedule by
 * pipeline and producer identity and in discovery order, and that order drives forNode and the
 * cache key.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Grain schedule for the reusable instructions that follow one producer in a pipeline.
 *
 * <p>
 * Each column is assigned the grain at which its value changes: INPUT, PLANE, ROOT, FIBER, QUAD, or
 * GRAINS (not schedulable). Each following reusable instruction is placed in the program of the
 * coarsest grain its inputs allow. When the terminal is a hashed aggregate that directly follows the
 * scheduled suffix, foldable aggregate outputs are assigned to per-grain channels as well.
 * </p>
 */
final class LmdbNativeProducerSchedule {
    /**
     * Grain levels are numbered so that Math.max of two levels gives the one whose value changes
     * more often, from INPUT (fixed for the whole producer loop) up to QUAD (changes per delivered
     * match).
     */
    static final int INPUT = 0;
    static final int PLANE = 1;
    static final int ROOT = 2;
    static final int FIBER = 3;
    static final int QUAD = 4;
    /**
     * GRAINS is both the number of programs and the marker for a column that no grain can serve;
     * any instruction or output that needs it stops scheduling or folding.
     */
    static final int GRAINS = 5;

    final LmdbNativeKernelIr.Node producer;
    /**
     * Position of the producer in its node list; nextIndex is the first position that was not
     * scheduled.
     */
    final int firstIndex;
    final int nextIndex;
    /**
     * One entry per scheduled instruction, in pipeline order, giving the program level it was
     * placed in.
     */
    final int[] instructionGrains;
    final Layout layout;
    final List<List<LmdbNativeKernelIr.Node>> programs;
    /**
     * Per grain, the columns whose values are set at that grain: the producer's mapped columns,
     * columns written by placed instructions, and every column left at INPUT.
     */
    final int[][] savedColumns;
    private final int programMask;
    private final int retainedColumns;
    /**
     * Per grain, the indexes of the aggregate outputs folded at that grain; all are empty unless
     * aggregate is true.
     */
    final int[][] channels;
    final boolean aggregate;
    final boolean weightedNumeric;
    final boolean contextObserved;
    /**
     * One bit per grain at which rows or folded values leave the schedule: the delivery grain when
     * not folding, plus each grain that owns a channel.
     */
    final int outputMask;

    private LmdbNativeProducerSchedule(LmdbNativeKernelIr.Node producer, int firstIndex, int nextIndex,
            int[] instructionGrains, Layout layout, List<List<LmdbNativeKernelIr.Node>> programs,
            int[][] savedColumns, int[][] channels, boolean aggregate, boolean weightedNumeric,
            boolean contextObserved, int outputMask) {
        this.producer = producer;
        this.firstIndex = firstIndex;
        this.nextIndex = nextIndex;
        this.instructionGrains = instructionGrains;
        this.layout = layout;
        // build has already frozen each inner list; this also freezes the outer one.
        this.programs = List.copyOf(programs);
        this.savedColumns = savedColumns;
        int programMask = 0;
        int retainedColumns = 0;
        // Bit g of programMask is set when program g has instructions, and retainedColumns totals
        // the saved columns over all five grains.
        for (int level = 0; level < GRAINS; level++) {
            if (!this.programs.get(level).isEmpty()) {
                programMask |= 1 << level;
            }
            retainedColumns += this.savedColumns[level].length;
        }
        this.programMask = programMask;
        this.retainedColumns = retainedColumns;
        this.channels = channels;
        this.aggregate = aggregate;
        this.weightedNumeric = weightedNumeric;
        this.contextObserved = contextObserved;
        this.outputMask = outputMask;
    }

    /**
     * Holds two views of the same schedules. The first is an identity map from a pipeline list to
     * its producer nodes, so distinct pipelines whose contents compare equal under List.equals
     * stay separate. The second is a list in the order visit found them.
     */
    static final class Index {
        private final Map<List<LmdbNativeKernelIr.Node>, Map<LmdbNativeKernelIr.Node, LmdbNativeProducerSchedule>> pipelines =
                new IdentityHashMap<>();
        private final List<LmdbNativeProducerSchedule> ordered = new ArrayList<>();

        LmdbNativeProducerSchedule get(List<LmdbNativeKernelIr.Node> pipeline,
                LmdbNativeKernelIr.Node producer) {
            Map<LmdbNativeKernelIr.Node, LmdbNativeProducerSchedule> sites = pipelines.get(pipeline);
            return sites == null ? null : sites.get(producer);
        }

        /**
         * Linear identity search over the discovery order, returning the first schedule whose
         * producer is this exact node, whatever pipeline it is in.
         */
        LmdbNativeProducerSchedule forNode(LmdbNativeKernelIr.Node producer) {
            for (LmdbNativeProducerSchedule schedule : ordered) {
                if (schedule.producer == producer) {
                    return schedule;
                }
            }
            return null;
        }

        boolean isEmpty() {
            return ordered.isEmpty();
        }

        /**
         * Drops the schedule from both views, and removes the per-pipeline map once it is empty so
         * later get calls return null rather than finding an empty map.
         */
        void removeForVectorTail(List<LmdbNativeKernelIr.Node> pipeline, LmdbNativeKernelIr.Node producer) {
            Map<LmdbNativeKernelIr.Node, LmdbNativeProducerSchedule> sites = pipelines.get(pipeline);
            if (sites == null) {
                return;
            }
            LmdbNativeProducerSchedule removed = sites.remove(producer);
            if (sites.isEmpty()) {
                pipelines.remove(pipeline);
            }
            if (removed != null) {
                ordered.remove(removed);
            }
        }

        /**
         * Appends every schedule's key in discovery order, so two indexes give the same key only
         * when their schedules match in order as well.
         */
        void key(StringBuilder key) {
            for (LmdbNativeProducerSchedule schedule : ordered) {
                schedule.key(key);
            }
        }
    }

    /**
     * Folding is possible only when the kernel ends in an Aggregate with HASHED state mode;
     * otherwise terminal is null. The unconditional kernel.terminal is still passed as consumer so
     * that the columns it reads count as observed.
     */
    static Index create(LmdbNativeKernelIr.Kernel kernel) {
        Index result = new Index();
        LmdbNativeKernelIr.Aggregate terminal =
                kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate
                        && kernel.aggregateStateMode == LmdbNativeKernelIr.Kernel.AggregateStateMode.HASHED
                                ? aggregate
                                : null;
        visit(result, kernel.pipeline, terminal, kernel.terminal, kernel.columnCount);
        return result;
    }

    /**
     * Nested pipelines receive a null terminal, because their rows do not reach the aggregate
     * directly. The exception is union branches when the union is the last node of its list, since
     * then each branch's rows flow straight into the terminal. The consumer is passed down
     * unchanged everywhere.
     */
    private static void visit(Index index, List<LmdbNativeKernelIr.Node> nodes,
            LmdbNativeKernelIr.Aggregate terminal, LmdbNativeKernelIr.Terminal consumer, int columns) {
        for (int position = 0; position < nodes.size(); position++) {
            LmdbNativeKernelIr.Node node = nodes.get(position);
            Layout layout = Layout.of(node);
            if (layout != null) {
                LmdbNativeProducerSchedule schedule = build(nodes, position, layout, terminal, consumer, columns);
                if (schedule != null) {
                    // Both maps are keyed by identity, so a producer appearing twice in one list,
                    // or equal lists, do not collide.
                    index.pipelines.computeIfAbsent(nodes, ignored -> new IdentityHashMap<>())
                            .put(node, schedule);
                    index.ordered.add(schedule);
                }
            }
            // Recursion happens after the current node's own schedule, so the ordered list holds
            // an outer producer before the producers inside its nested pipelines.
            if (node instanceof LmdbNativeKernelIr.Exists exists) {
                visit(index, exists.pipeline, null, consumer, columns);
            } else if (node instanceof LmdbNativeKernelIr.Union union) {
                for (List<LmdbNativeKernelIr.Node> branch : union.branches) {
                    visit(index, branch, position + 1 == nodes.size() ? terminal : null, consumer, columns);
                }
            } else if (node instanceof LmdbNativeKernelIr.LeftGroup optional) {
                visit(index, optional.arm, null, consumer, columns);
            } else if (node instanceof LmdbNativeKernelIr.LexicalFrameLeftJoin optional) {
                visit(index, optional.left, null, consumer, columns);
                visit(index, optional.right, null, consumer, columns);
            } else if (node instanceof LmdbNativeKernelIr.HashBuild hash) {
                visit(index, hash.pipeline, null, consumer, columns);
            }
        }
    }

    private static LmdbNativeProducerSchedule build(List<LmdbNativeKernelIr.Node> nodes, int position,
            Layout layout, LmdbNativeKernelIr.Aggregate terminal, LmdbNativeKernelIr.Terminal consumer,
            int columns) {
        // grain[col] is the level at which a column's value last changes, and it defaults to INPUT
        // for columns not yet touched. readGrain and writeGrain hold the finest level of any
        // placed instruction that read or wrote the column, so a later writer is never placed
        // coarser than an earlier access to that column.
        int[] grain = new int[columns];
        int[] readGrain = new int[columns];
        int[] writeGrain = new int[columns];
        List<List<LmdbNativeKernelIr.Node>> programs = new ArrayList<>(GRAINS);
        BitSet[] saved = new BitSet[GRAINS];
        for (int g = 0; g < GRAINS; g++) {
            programs.add(new ArrayList<>());
            saved[g] = new BitSet(columns);
        }
        // setGrain ignores negative columns, so layouts that drop a role leave that column at
        // INPUT.
        setGrain(grain, saved, layout.predicateCol, PLANE);
        setGrain(grain, saved, layout.rootCol, ROOT);
        setGrain(grain, saved, layout.neighborCol, FIBER);
        setGrain(grain, saved, layout.contextCol, QUAD);
        // Columns the producer writes but the layout does not map are unusable, so they get
        // GRAINS. Any instruction reading them ends scheduling, and if anything observes them the
        // whole schedule is rejected.
        BitSet unavailable = layout.unavailable(nodes.get(position));
        for (int col = unavailable.nextSetBit(0); col >= 0 && col < columns;
                col = unavailable.nextSetBit(col + 1)) {
            grain[col] = GRAINS;
        }
        BitSet physical = new BitSet(columns);
        nodes.get(position).produced(physical);
        // Columns read before they are bound and written again later keep their value from one
        // producer iteration to the next, so every access to them is forced into the QUAD program.
        BitSet carried = loopCarriedColumns(nodes, position + 1, columns, physical);
        for (int col = carried.nextSetBit(0); col >= 0; col = carried.nextSetBit(col + 1)) {
            if (!unavailable.get(col)) {
                grain[col] = QUAD;
                readGrain[col] = QUAD;
                writeGrain[col] = QUAD;
            }
        }
        int end = position + 1;
        List<Integer> instructionGrains = new ArrayList<>();
        boolean useful = false;
        int controlGrain = INPUT;
        // The loop stops at the first non-reusable node, the first node that overwrites a producer
        // column, or the first node needing GRAINS; end is then the first unscheduled position.
        for (; end < nodes.size(); end++) {
            LmdbNativeKernelIr.Node node = nodes.get(end);
            if (!reusable(node)) {
                break;
            }
            BitSet reads = reads(node, columns);
            BitSet writes = new BitSet(columns);
            node.produced(writes);
            if (writes.intersects(physical)) {
                break;
            }
            // Starting from controlGrain keeps each instruction at or below the level of any
            // earlier filter or bind hook. For example, after a filter on the neighbor column
            // lands at FIBER, a later filter reading only the predicate column goes to FIBER, not
            // PLANE, so it still runs under that filter.
            int level = controlGrain;
            for (int col = reads.nextSetBit(0); col >= 0; col = reads.nextSetBit(col + 1)) {
                level = Math.max(level, grain[col]);
            }
            // A write is placed no coarser than any earlier read or write of the same column, so
            // accesses to that column stay in their original order across grains.
            for (int col = writes.nextSetBit(0); col >= 0; col = writes.nextSetBit(col + 1)) {
                level = Math.max(level, Math.max(readGrain[col], writeGrain[col]));
            }
            if (level >= GRAINS) {
                break;
            }
            programs.get(level).add(node);
            instructionGrains.add(level);
            for (int col = reads.nextSetBit(0); col >= 0; col = reads.nextSetBit(col + 1)) {
                readGrain[col] = Math.max(readGrain[col], level);
            }
            for (int col = writes.nextSetBit(0); col >= 0; col = writes.nextSetBit(col + 1)) {
                grain[col] = level;
                writeGrain[col] = level;
                saved[level].set(col);
            }
            // A schedule is worth keeping only if some work lands below QUAD; if everything runs
            // per quad, nothing is hoisted.
            useful |= level < QUAD;
            if (LmdbNativeKernelIr.isFilter(node) || node instanceof LmdbNativeKernelIr.BindHook) {
                controlGrain = Math.max(controlGrain, level);
            }
        }
        // Folding requires that scheduling reached the end of the list, which means the hashed
        // aggregate consumes this suffix directly.
        boolean fold = terminal != null && end == nodes.size() && terminal.outputs.length > 0;
        boolean weightedNumeric = false;
        List<List<Integer>> owned = new ArrayList<>(GRAINS);
        for (int g = 0; g < GRAINS; g++) {
            owned.add(new ArrayList<>());
        }
        if (fold) {
            // A QUAD delivery still groups at ROOT, then the group columns can push it finer. For
            // example, with QUAD delivery and a group column bound to the predicate column, 1 and
            // 2 give ROOT; grouping on the neighbor column gives FIBER.
            int groupGrain = layout.deliveryGrain == QUAD ? ROOT : layout.deliveryGrain;
            for (int col : terminal.groupCols) {
                groupGrain = Math.max(groupGrain, grain[col]);
            }
            for (int channel = 0; channel < terminal.outputs.length; channel++) {
                LmdbNativeKernelIr.AggregateOutput output = terminal.outputs[channel];
                if (!foldable(output)) {
                    fold = false;
                    break;
                }
                // An output with no input column sits at the group grain; otherwise it sits at the
                // finer of the group grain and the grain of its column.
                int level = Math.max(groupGrain, output.col < 0 ? groupGrain : grain[output.col]);
                if (level >= GRAINS) {
                    fold = false;
                    break;
                }
                owned.get(level).add(channel);
                // Records whether any folded output has kind 3 or 6.
                weightedNumeric |= output.kind == 3 || output.kind == 6;
            }
        }
        // Any rejected output cancels folding as a whole, so channels already assigned before the
        // break are discarded.
        if (!fold) {
            for (List<Integer> list : owned) {
                list.clear();
            }
            weightedNumeric = false;
        }
        int outputMask = fold ? 0 : 1 << layout.deliveryGrain;
        int[][] channels = new int[GRAINS][];
        for (int g = 0; g < GRAINS; g++) {
            channels[g] = owned.get(g).stream().mapToInt(Integer::intValue).toArray();
            if (channels[g].length > 0) {
                outputMask |= 1 << g;
                useful |= g < QUAD;
            }
        }
        // This check runs after channel assignment, because folded channels below QUAD can make an
        // otherwise all-QUAD schedule useful.
        if (!useful) {
            return null;
        }
        // Observed columns are those read by the producer and by every later node in the list, not
        // just the scheduled ones, plus whatever the consumer emits or aggregates.
        BitSet observed = new BitSet(columns);
        for (int i = position; i < nodes.size(); i++) {
            observed.or(reads(nodes.get(i), columns));
        }
        if (consumer instanceof LmdbNativeKernelIr.Emit emit) {
            for (int column : emit.cols) {
                observed.set(column);
            }
        } else if (consumer instanceof LmdbNativeKernelIr.Aggregate aggregate) {
            for (int column : aggregate.groupCols) {
                observed.set(column);
            }
            for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                if (output.col >= 0) {
                    observed.set(output.col);
                }
                for (int column : output.rowCols) {
                    observed.set(column);
                }
            }
        }
        // A column read anywhere downstream but left unusable by the producer makes the schedule
        // invalid, not merely shorter.
        for (int col = observed.nextSetBit(0); col >= 0; col = observed.nextSetBit(col + 1)) {
            if (grain[col] >= GRAINS) {
                return null;
            }
        }
        // The terminal's columns are added after the availability check, so they only influence
        // contextObserved below.
        if (terminal != null) {
            for (int col : terminal.groupCols) {
                observed.set(col);
            }
            for (LmdbNativeKernelIr.AggregateOutput output : terminal.outputs) {
                if (output.col >= 0) {
                    observed.set(output.col);
                }
            }
        }
        // Columns never assigned a grain keep their input value and are recorded as saved at
        // INPUT.
        for (int col = 0; col < columns; col++) {
            if (grain[col] == INPUT) {
                saved[INPUT].set(col);
            }
        }
        // When not folding, rows carry the context, so it counts as observed whenever the layout
        // binds one; when folding, it counts only if some observed column is the context column.
        boolean contextObserved = layout.contextCol >= 0 && (!fold || observed.get(layout.contextCol));
        int[][] savedColumns = new int[GRAINS][];
        for (int g = 0; g < GRAINS; g++) {
            programs.set(g, List.copyOf(programs.get(g)));
            savedColumns[g] = saved[g].stream().toArray();
        }
        return new LmdbNativeProducerSchedule(nodes.get(position), position, end,
                instructionGrains.stream().mapToInt(Integer::intValue).toArray(), layout, programs, savedColumns,
                channels, fold, weightedNumeric, contextObserved, outputMask);
    }

    int programMask() {
        return programMask;
    }

    int retainedColumns() {
        return retainedColumns;
    }

    /**
     * Accepts only schedules with no work at INPUT, PLANE or ROOT, no context binding, match or
     * default exclusion, and only dense vector filters on the producer's value column at FIBER.
     * The QUAD program is not inspected. tailValueColumn throws for producers other than Probe,
     * ProbeVariable, LeftProbe and EnumerateAdjKeys.
     */
    boolean vectorTailCompatible(LmdbNativeKernelIr.Kernel kernel, int tailIndex) {
        for (int grain = INPUT; grain < FIBER; grain++) {
            if (!programs.get(grain).isEmpty()) {
                return false;
            }
        }
        if (contextObserved || layout.contextCol() >= 0 || layout.contextMatch() != null
                || layout.excludeDefault()) {
            return false;
        }
        int valueColumn = tailValueColumn(producer);
        for (LmdbNativeKernelIr.Node node : programs.get(FIBER)) {
            if (!isDenseVectorFilter(node, valueColumn)) {
                return false;
            }
        }
        // Any FilterValue carrying a page proof, in any program, rules the vector tail out.
        if (hasPageProof()) {
            return false;
        }
        // A row-emitting schedule needs nothing further; a folding one must also have a hashed
        // aggregate terminal that meets the count rules.
        if (!aggregate) {
            return true;
        }
        return kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate
                && !hasHookDistinct(aggregate)
                && vectorCountSemantics(kernel, tailIndex, valueColumn);
    }

    private boolean hasPageProof() {
        for (List<LmdbNativeKernelIr.Node> program : programs) {
            for (LmdbNativeKernelIr.Node node : program) {
                if (node instanceof LmdbNativeKernelIr.FilterValue filter && filter.pageProof != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the kernel's top-level pipeline after tailIndex. Every later node must be a dense
     * vector filter on the value column, no group column may be the value column, and every output
     * must have kind 0, 1 or 2. Kinds 1 and 2 must also not read the value column, while kind 0
     * may.
     */
    static boolean vectorCountSemantics(LmdbNativeKernelIr.Kernel kernel, int tailIndex, int valueColumn) {
        if (!(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)) {
            return false;
        }
        for (int index = tailIndex + 1; index < kernel.pipeline.size(); index++) {
            if (!isDenseVectorFilter(kernel.pipeline.get(index), valueColumn)) {
                return false;
            }
        }
        for (int groupColumn : aggregate.groupCols) {
            if (groupColumn == valueColumn) {
                return false;
            }
        }
        for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
            boolean count = output.kind == 0 || output.kind == 1 || output.kind == 2;
            if (!count) {
                return false;
            }
            if (output.kind != 0 && output.col == valueColumn) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasHookDistinct(LmdbNativeKernelIr.Aggregate aggregate) {
        for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
            if (output.hookDistinct) {
                return true;
            }
        }
        return false;
    }

    private static int tailValueColumn(LmdbNativeKernelIr.Node producer) {
        if (producer instanceof LmdbNativeKernelIr.Probe probe) {
            return probe.valueCol;
        }
        if (producer instanceof LmdbNativeKernelIr.ProbeVariable probe) {
            return probe.valueCol;
        }
        if (producer instanceof LmdbNativeKernelIr.LeftProbe probe) {
            return probe.valueCol;
        }
        if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
            return keys.valueCol;
        }
        throw new IllegalArgumentException("scheduled producer has no vector-tail value column: "
                + producer.getClass().getSimpleName());
    }

    /**
     * A FilterCompareId qualifies when exactly one side is the value column; comparing the column
     * with itself fails both branches. A FilterRangeUnsigned qualifies when its value operand is
     * that column.
     */
    static boolean isDenseVectorFilter(LmdbNativeKernelIr.Node node, int valueColumn) {
        if (node instanceof LmdbNativeKernelIr.FilterCompareId filter) {
            return isColumn(filter.left, valueColumn) && !isColumn(filter.right, valueColumn)
                    || isColumn(filter.right, valueColumn) && !isColumn(filter.left, valueColumn);
        }
        return node instanceof LmdbNativeKernelIr.FilterRangeUnsigned filter
                && isColumn(filter.value, valueColumn);
    }

    private static boolean isColumn(LmdbNativeKernelIr.Operand operand, int column) {
        // Operand kind 2 marks a column reference whose index is the column number.
        return operand.kind == 2 && operand.index == column;
    }

    private static boolean foldable(LmdbNativeKernelIr.AggregateOutput output) {
        // Outputs with an ordered domain cannot be folded per grain.
        if (output.orderedDomain >= 0) {
            return false;
        }
        // Only these output kinds can be folded; any other kind cancels folding for the whole
        // aggregate.
        return switch (output.kind) {
        case 0, 1, 2, 3, 6, 7, 8, 9, 10 -> true;
        default -> false;
        };
    }

    private static void setGrain(int[] grain, BitSet[] saved, int column, int level) {
        // Negative columns mean the layout has no column for that role.
        if (column >= 0) {
            grain[column] = level;
            saved[level].set(column);
        }
    }

    private static boolean reusable(LmdbNativeKernelIr.Node node) {
        // BindHook and FilterValue are tested before the generic filter rule, so their own flags
        // decide reusability instead of the isFilter result.
        if (node instanceof LmdbNativeKernelIr.BindHook bind) {
            return !bind.effectful;
        }
        if (node instanceof LmdbNativeKernelIr.FilterValue filter) {
            return filter.reusable;
        }
        return node instanceof LmdbNativeKernelIr.BindAlias
                || node instanceof LmdbNativeKernelIr.FilterEntryCompatible
                || LmdbNativeKernelIr.isFilter(node) && !(node instanceof LmdbNativeKernelIr.FilterResidual);
    }

    /** Prefer the neighbor endpoint when more reusable instructions after the producer depend on it than on the root. */
    static boolean preferNeighborRoot(List<LmdbNativeKernelIr.Node> nodes, int position, int columns) {
        // Tags the root as 1, the neighbor as 2 and the context as 4, and each written column
        // inherits the OR of the tags its writer read. Only instructions depending purely on root
        // or purely on neighbor are counted, and BindAlias only passes tags on. For example, a
        // filter on the neighbor, then a bind from the root into c, then a filter on c gives root
        // 2 and neighbor 1, so the result is false.
        Layout layout = Layout.of(nodes.get(position));
        if (layout == null || layout.rootCol < 0 || layout.neighborCol < 0) {
            return false;
        }
        int[] dependencies = new int[columns];
        dependencies[layout.rootCol] = 1;
        dependencies[layout.neighborCol] = 2;
        if (layout.contextCol >= 0) {
            dependencies[layout.contextCol] = 4;
        }
        int rootWork = 0;
        int neighborWork = 0;
        for (int index = position + 1; index < nodes.size(); index++) {
            LmdbNativeKernelIr.Node instruction = nodes.get(index);
            if (!reusable(instruction)) {
                break;
            }
            int dependency = 0;
            BitSet inputs = reads(instruction, columns);
            for (int col = inputs.nextSetBit(0); col >= 0; col = inputs.nextSetBit(col + 1)) {
                dependency |= dependencies[col];
            }
            BitSet writes = new BitSet(columns);
            instruction.produced(writes);
            // Counting stops once the root or neighbor column is overwritten, because later reads
            // would no longer refer to the producer's values.
            if (writes.get(layout.rootCol) || writes.get(layout.neighborCol)) {
                break;
            }
            for (int col = writes.nextSetBit(0); col >= 0; col = writes.nextSetBit(col + 1)) {
                dependencies[col] = dependency;
            }
            if (instruction instanceof LmdbNativeKernelIr.BindAlias) {
                continue;
            }
            rootWork += dependency == 1 ? 1 : 0;
            neighborWork += dependency == 2 ? 1 : 0;
        }
        return neighborWork > rootWork;
    }

    /**
     * Probes readsColumns once per column with a single-bit set, so the cost is one call per
     * column and the result lists exactly the columns the node reads.
     */
    private static BitSet reads(LmdbNativeKernelIr.Node node, int columns) {
        BitSet result = new BitSet(columns);
        BitSet one = new BitSet(columns);
        for (int col = 0; col < columns; col++) {
            one.set(col);
            if (LmdbNativeKernelIr.Kernel.readsColumns(node, one)) {
                result.set(col);
            }
            one.clear(col);
        }
        return result;
    }

    /**
     * Columns read after the producer before a bind initializes them, that are also written somewhere
     * in the rest of the pipeline, so their values carry across producer iterations.
     */
    private static BitSet loopCarriedColumns(List<LmdbNativeKernelIr.Node> nodes, int start,
            int columns, BitSet physical) {
        // initialized starts from the producer's columns, and only BindAlias and BindHook add to
        // it, so a column written by any other node still counts as exposed when read later.
        // Writes are collected from nested pipelines too. For example, a read of column 5 followed
        // later by a bind of column 5 marks column 5 as carried.
        BitSet initialized = (BitSet) physical.clone();
        BitSet exposedReads = new BitSet(columns);
        BitSet writes = new BitSet(columns);
        for (int index = start; index < nodes.size(); index++) {
            LmdbNativeKernelIr.Node node = nodes.get(index);
            BitSet inputs = reads(node, columns);
            inputs.andNot(initialized);
            exposedReads.or(inputs);
            LmdbNativeKernelIr.visitNodes(List.of(node), nested -> nested.produced(writes));
            if (node instanceof LmdbNativeKernelIr.BindAlias
                    || node instanceof LmdbNativeKernelIr.BindHook) {
                node.produced(initialized);
            }
        }
        exposedReads.and(writes);
        exposedReads.andNot(physical);
        return exposedReads;
    }

    /**
     * For example, schedule 3 to 5 without folding and with grains 1 and 3 appends
     * schedule(3->5,rows,[1, 3];0:[];1:[];2:[];3:[];4:[]);.
     */
    private void key(StringBuilder key) {
        key.append("schedule(").append(firstIndex).append("->").append(nextIndex)
                .append(aggregate ? ",aggregate," : ",rows,")
                .append(Arrays.toString(instructionGrains));
        for (int level = 0; level < GRAINS; level++) {
            key.append(';').append(level).append(':');
            key.append(Arrays.toString(channels[level]));
        }
        key.append(");");
    }

    /**
     * Columns a producer binds at each grain, its bound operands, and the grain at which it delivers
     * matches.
     */
    record Layout(int rootCol, int predicateCol, int neighborCol, int contextCol,
            LmdbNativeKernelIr.Operand boundRoot, LmdbNativeKernelIr.Operand boundPredicate,
            LmdbNativeKernelIr.Operand contextMatch, boolean excludeDefault, int deliveryGrain,
            boolean additivePageWeights) {
        /**
         * The shorter constructor delivers per QUAD and sets additivePageWeights to true.
         */
        Layout(int rootCol, int predicateCol, int neighborCol, int contextCol,
                LmdbNativeKernelIr.Operand boundRoot, LmdbNativeKernelIr.Operand boundPredicate,
                LmdbNativeKernelIr.Operand contextMatch, boolean excludeDefault) {
            this(rootCol, predicateCol, neighborCol, contextCol, boundRoot, boundPredicate,
                    contextMatch, excludeDefault, QUAD, true);
        }

        private static Layout wildcard(LmdbWildcardPhysicalDemand.Demand demand,
                int root, int predicate, int neighbor, int context,
                LmdbNativeKernelIr.Operand boundRoot, LmdbNativeKernelIr.Operand match,
                boolean excludeDefault) {
            // Demand decides which roles survive and how often matches are delivered. PAYLOAD
            // keeps all four roles at QUAD. PAIR_MULTIPLICITY drops the neighbor. PAIR_PRESENCE
            // drops neighbor and context and delivers per ROOT. PREDICATE_ANY keeps only the
            // predicate at PLANE, and NODE_ANY keeps nothing at INPUT. The bound predicate is
            // always null here.
            return switch (demand) {
            case PAYLOAD -> new Layout(root, predicate, neighbor, context, boundRoot,
                    null, match, excludeDefault);
            case PAIR_MULTIPLICITY -> new Layout(root, predicate, -1, context, boundRoot,
                    null, match, excludeDefault, QUAD, true);
            case PAIR_PRESENCE -> new Layout(root, predicate, -1, -1, boundRoot,
                    null, match, excludeDefault, ROOT, false);
            case PREDICATE_ANY -> new Layout(-1, predicate, -1, -1, boundRoot,
                    null, match, excludeDefault, PLANE, false);
            case NODE_ANY -> new Layout(-1, -1, -1, -1, boundRoot,
                    null, match, excludeDefault, INPUT, false);
            };
        }

        /**
         * Only EnumerateWildcard and EnumeratePredicates can write columns that the layout drops;
         * for any other producer the set is empty.
         */
        BitSet unavailable(LmdbNativeKernelIr.Node producer) {
            BitSet columns = new BitSet();
            if (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
                markUnavailable(columns, wildcard.keyCol);
                markUnavailable(columns, wildcard.predicateCol);
                markUnavailable(columns, wildcard.valueCol);
                markUnavailable(columns, wildcard.ctxCol);
            } else if (producer instanceof LmdbNativeKernelIr.EnumeratePredicates predicates) {
                markUnavailable(columns, predicates.predicateCol);
                markUnavailable(columns, predicates.valueCol);
                markUnavailable(columns, predicates.ctxCol);
            }
            return columns;
        }

        private void markUnavailable(BitSet columns, int column) {
            // A column the layout still maps to a role stays usable even though the producer
            // writes it.
            if (column >= 0 && column != rootCol && column != predicateCol && column != neighborCol
                    && column != contextCol) {
                columns.set(column);
            }
        }

        /**
         * Returns null for nodes that are not schedulable producers. EnumerateAdjKeys qualifies
         * only with a value column, mapping key to root and value to neighbor. Probe and
         * ProbeVariable bind no root column and use their key operand as the bound root.
         * EnumeratePredicates qualifies only when its target is null.
         */
        static Layout of(LmdbNativeKernelIr.Node node) {
            if (node instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys && keys.valueCol >= 0) {
                return new Layout(keys.keyCol, -1, keys.valueCol, keys.ctxCol, null,
                        keys.runtimePredicate, keys.ctxMatch, keys.ctxExcludeDefault);
            }
            if (node instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) {
                return wildcard(wildcard.demand, wildcard.keyCol, wildcard.predicateCol,
                        wildcard.valueCol, wildcard.ctxCol, null, wildcard.ctxMatch,
                        wildcard.ctxExcludeDefault);
            }
            if (node instanceof LmdbNativeKernelIr.Probe probe) {
                return new Layout(-1, -1, probe.valueCol, probe.ctxCol, probe.key, null,
                        probe.ctxMatch, probe.ctxExcludeDefault);
            }
            if (node instanceof LmdbNativeKernelIr.ProbeVariable probe) {
                return new Layout(-1, -1, probe.valueCol,
                        probe.ctxCol, probe.key, probe.predicate, probe.ctxMatch,
                        probe.ctxExcludeDefault);
            }
            if (node instanceof LmdbNativeKernelIr.EnumeratePredicates predicates
                    && predicates.target == null) {
                return wildcard(predicates.demand, -1, predicates.predicateCol, predicates.valueCol,
                        predicates.ctxCol, predicates.key, predicates.ctxMatch,
                        predicates.ctxExcludeDefault);
            }
            return null;
        }
    }

}
