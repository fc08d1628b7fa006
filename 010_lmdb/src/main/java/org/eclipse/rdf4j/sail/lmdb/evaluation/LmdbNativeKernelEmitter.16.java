package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

    private static final class Emission {

        private final LmdbNativeKernelIr.Kernel kernel;

        /**
         * Emits guardCount, dependencies, test and filter, each switching on the guard index. An
         * unknown index throws IllegalArgumentException.
         */
        private void emitFactorPredicate(StringBuilder source) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            source.append("    public int guardCount() { return ").append(spec.guards.length).append("; }\n")
                    .append("    public long dependencies(int guard) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                // Unsigned hex keeps a mask with bit 63 set a valid literal, for example
                // 0x8000000000000000L.
                source.append("        case ").append(i).append(": return 0x")
                        .append(Long.toUnsignedString(spec.dependencies[i], 16)).append("L;\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
            source.append(
                            "    public boolean test(int guard, long[] prefix) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                source.append("        case ").append(i).append(": return ")
                        .append(factorCondition(spec.guards[i])).append(";\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
            source.append(
                            "    public void filter(int guard, long[][] columns, long[] prefix, long[] selected,"
                                    + " int size) {\n        switch (guard) {\n");
            for (int i = 0; i < spec.guards.length; i++) {
                source.append("        case ").append(i).append(": ");
                LmdbNativeKernelIr.Node node = spec.guards[i];
                if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter) {
                    source.append("KernelIdMasks.compare(").append(factorColumn(compareFilter.left)).append(", ")
                            .append(factorScalar(compareFilter.left)).append(", ")
                            .append(factorColumn(compareFilter.right)).append(", ")
                            .append(factorScalar(compareFilter.right)).append(", ").append(compareFilter.negated);
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter) {
                    source.append("KernelIdMasks.compatible(").append(factorColumn(compatibleFilter.value))
                            .append(", ").append(factorScalar(compatibleFilter.value)).append(", c")
                            .append(compatibleFilter.constant);
                } else if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned rangeFilter) {
                    source.append("KernelIdMasks.range(").append(factorColumn(rangeFilter.value)).append(", ")
                            .append(factorScalar(rangeFilter.value)).append(", c").append(rangeFilter.lowConstant)
                            .append(", c").append(rangeFilter.highConstant);
                } else {
                    LmdbNativeKernelIr.FilterInConstants inFilter = (LmdbNativeKernelIr.FilterInConstants) node;
                    source.append("KernelIdMasks.in4(").append(factorColumn(inFilter.value)).append(", ")
                            .append(factorScalar(inFilter.value));
                    for (int k = 0; k < 4; k++) {
                        // in4 always takes four constants. Shorter lists repeat the first
                        // constant, which leaves the accepted set unchanged. The list needs at
                        // least one constant.
                        source.append(", c").append(inFilter.constantIndices[k < inFilter.constantIndices.length
                                ? k
                                : 0]);
                    }
                }
                // Each case returns, so no case falls through into the next.
                source.append(", selected, size); return;\n");
            }
            source.append("        default: throw new IllegalArgumentException(\"unknown factor guard\");\n")
                    .append("        }\n    }\n");
        }

        /**
         * Emits sum, which dispatches on the exact guard set and column layout to generated
         * helpers, and otherwise to KernelFactorPredicate.sumGeneric.
         */
        private void emitFusedFactorSums(StringBuilder source) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            LinkedHashSet<Long> regions = new LinkedHashSet<>();
            // The first region is the full guard set. LinkedHashSet drops duplicate regions and
            // keeps insertion order, so region ids follow this order. The guard count must stay
            // below 64 for this shift to give a full mask.
            regions.add((1L << spec.guards.length) - 1L);
            for (int i = 0; i < spec.guards.length; i++) {
                long region = 0L;
                for (int j = 0; j < spec.guards.length; j++) {
                    // Guards with identical dependency masks form one region. Each guard also
                    // appears alone.
                    if (spec.dependencies[i] == spec.dependencies[j]) {
                        region |= 1L << j;
                    }
                }
                regions.add(region);
                regions.add(1L << i);
            }
            StringBuilder helpers = new StringBuilder();
            source.append(
                    "    public long sum(long guards, long[][] columns, long[] prefix, long[] weights, long[]"
                            + " selected, int size) {\n");
            int regionId = 0;
            for (long region : regions) {
                long dependencies = 0L;
                for (long rest = region; rest != 0L; rest &= rest - 1L) {
                    dependencies |= spec.dependencies[Long.numberOfTrailingZeros(rest)];
                }
                // Regions that depend on no column, or on more than two, get no fused helper and
                // reach sumGeneric.
                if (dependencies == 0L || Long.bitCount(dependencies) > 2) {
                    continue;
                }
                int[] positions = new int[Long.bitCount(dependencies)];
                int n = 0;
                for (long rest = dependencies; rest != 0L; rest &= rest - 1L) {
                    positions[n++] = Long.numberOfTrailingZeros(rest);
                }
                // Only an exact match of the guard set selects this region. Any other set falls
                // through to sumGeneric.
                source.append("        if (guards == 0x").append(Long.toUnsignedString(region, 16)).append("L) {\n");
                // Bit i of layout set means column positions[i] arrives as an array. A clear bit
                // means it comes from prefix. Layouts run from all-array downward, and layout 0
                // (all scalars) is not specialized.
                for (int layout = (1 << positions.length) - 1; layout > 0; layout--) {
                    // Consider a single array column under several guards that include a
                    // two-column inequality. Such a layout is specialized only when that column
                    // has a finite domain; otherwise it is left to sumGeneric. The throwaway map
                    // keeps this probe from naming constants.
                    if (Integer.bitCount(layout) == 1 && Long.bitCount(region) > 1
                            && hasCrossColumnInequality(region)
                            && finiteFactorDomain(region,
                                    positions[Integer.numberOfTrailingZeros(layout)], new LinkedHashMap<>())
                            == null) {
                        continue;
                    }
                    source.append("            if (");
                    for (int i = 0; i < positions.length; i++) {
                        if (i != 0) {
                            source.append(" && ");
                        }
                        source.append("columns[").append(positions[i]).append("] ")
                                .append((layout & 1 << i) != 0 ? "!= null" : "== null");
                    }
                    source.append(") return factorSum").append(regionId).append('_').append(layout)
                            .append("(columns, prefix, weights, size);\n");
                    emitFusedFactorSum(helpers, regionId, region, positions, layout);
                }
                source.append("        }\n");
                regionId++;
            }
            source.append(
                    "        return KernelFactorPredicate.sumGeneric(this, guards, columns, prefix, weights,"
                            + " selected, size);\n    }\n");
            // Helpers are appended after the closing brace of sum, so each becomes its own method.
            source.append(helpers);
        }

        private void emitFusedFactorSum(
                StringBuilder source,
                int id,
                long region,
                int[] positions,
                int layout) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            source.append("    private long factorSum").append(id).append('_').append(layout)
                    .append("(long[][] columns, long[] prefix, long[] weights, int size) {\n")
                    .append("        java.util.Objects.checkFromIndexSize(0, size, weights.length);\n");
            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                if ((layout & 1 << i) != 0) {
                    source.append("        long[] a").append(pos).append(" = columns[").append(pos).append("];\n")
                            .append("        java.util.Objects.checkFromIndexSize(0, size, a").append(pos)
                            .append(".length);\n");
                } else {
                    source.append("        long x").append(pos).append(" = prefix[").append(pos).append("];\n");
                }
            }

            // constants maps an expression to its hoisted local. ranges maps each width local to
            // its low and high names.
            LinkedHashMap<String, String> constants = new LinkedHashMap<>();
            LinkedHashMap<String, String[]> ranges = new LinkedHashMap<>();
            StringBuilder mask = new StringBuilder();
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                if (!mask.isEmpty()) {
                    mask.append(" & ");
                }
                mask.append('(')
                        .append(fusedFactorMask(spec.guards[Long.numberOfTrailingZeros(rest)], constants, ranges))
                        .append(')');
            }
            int varyingPosition = Integer.bitCount(layout) == 1
                    ? positions[Integer.numberOfTrailingZeros(layout)]
                    : -1;
            String[] candidates = varyingPosition < 0
                    ? null
                    : finiteFactorDomain(region, varyingPosition, constants);
            for (Map.Entry<String, String> entry : constants.entrySet()) {
                source.append("        long ").append(entry.getValue()).append(" = ")
                        .append(entry.getKey()).append(";\n");
            }
            for (Map.Entry<String, String[]> range : ranges.entrySet()) {
                String low = range.getValue()[0];
                String high = range.getValue()[1];
                // Low above high, compared unsigned, is an empty range, so the helper returns 0
                // without scanning. These lines use the k names, so the constant locals must be
                // emitted before them.
                source.append("        if (Long.compareUnsigned(").append(low).append(", ").append(high)
                        .append(") > 0) return 0L;\n")
                        .append("        long ").append(range.getKey()).append(" = ")
                        .append(high).append(" - ").append(low).append(";\n");
            }
            // With one varying column and a finite domain, the region mask is worked out once per
            // candidate value before the loop, and each row only compares its value with the
            // candidates. This gives the same result because the guard that supplied the domain is
            // zero outside those values and the region mask ANDs it in.
            if (candidates != null) {
                String original = mask.toString();
                mask.setLength(0);
                for (int candidate = 0; candidate < candidates.length; candidate++) {
                    // The word-boundary pattern keeps x1 from matching inside x10 or x12.
                    String accepted = original.replaceAll(
                            "\\bx" + varyingPosition + "\\b", candidates[candidate]);
                    source.append("        long pick").append(candidate).append(" = ").append(accepted)
                            .append(";\n");
                    if (!mask.isEmpty()) {
                        // Candidates are joined with OR, not added, so a value listed twice is
                        // still counted once.
                        mask.append(" | ");
                    }
                    mask.append("(KernelIdMasks.equalMask(x").append(varyingPosition).append(", ")
                            .append(candidates[candidate]).append(") & pick").append(candidate)
                            .append(')');
                }
                // An empty domain leaves no candidate, so no row is counted.
                if (mask.isEmpty()) {
                    mask.append("0L");
                }
            }
            source.append("        long total = 0L;\n")
                    .append("        for (int i = 0; i < size; i++) {\n");
            for (int i = 0; i < positions.length; i++) {
                if ((layout & 1 << i) != 0) {
                    source.append("            long x").append(positions[i]).append(" = a")
                            .append(positions[i]).append("[i];\n");
                }
            }
            // Rows are counted without a branch: the weight is ANDed with the combined guard mask.
            source.append("            total += weights[i] & (").append(mask).append(");\n")
                    .append("        }\n        return total;\n    }\n");
        }

        /**
         * True when the region holds a negated compare that depends on two columns.
         */
        private boolean hasCrossColumnInequality(long region) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                int guard = Long.numberOfTrailingZeros(rest);
                if (spec.guards[guard] instanceof LmdbNativeKernelIr.FilterCompareId compareFilter
                        && compareFilter.negated && Long.bitCount(spec.dependencies[guard]) == 2) {
                    return true;
                }
            }
            return false;
        }

        private String[] finiteFactorDomain(
                long region,
                int varyingPosition,
                LinkedHashMap<String, String> constants) {
            LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
            String[] best = null;
            for (long rest = region; rest != 0L; rest &= rest - 1L) {
                LmdbNativeKernelIr.Node node = spec.guards[Long.numberOfTrailingZeros(rest)];
                String[] domain = null;
                // The smallest domain among the region's guards wins, and ties keep the first. An
                // IN gives its constants, compatible gives -1 and its constant, and a non-negated
                // compare against another operand gives one value.
                if (node instanceof LmdbNativeKernelIr.FilterInConstants inFilter
                        && spec.position(inFilter.value) == varyingPosition) {
                    domain = new String[inFilter.constantIndices.length];
                    for (int i = 0; i < domain.length; i++) {
                        domain[i] = fusedFactorConstant("c" + inFilter.constantIndices[i], constants);
                    }
                } else if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter
                        && spec.position(compatibleFilter.value) == varyingPosition) {
                    domain = new String[] {
                            "-1L", fusedFactorConstant("c" + compatibleFilter.constant, constants)
                    };
                } else if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter
                        && !compareFilter.negated) {
                    if (spec.position(compareFilter.left) == varyingPosition
                            && spec.position(compareFilter.right) != varyingPosition) {
                        domain = new String[] { fusedFactorOperand(compareFilter.right, constants) };
                    } else if (spec.position(compareFilter.right) == varyingPosition
                            && spec.position(compareFilter.left) != varyingPosition) {
                        domain = new String[] { fusedFactorOperand(compareFilter.left, constants) };
                    }
                }
                if (domain != null && (best == null || domain.length < best.length)) {
                    best = domain;
                }
            }
            return best;
        }

        private String fusedFactorOperand(LmdbNativeKernelIr.Operand operand,
                LinkedHashMap<String, String> constants) {
            int position = kernel.factorCountGuards.position(operand);
            // A negative position means the operand is not a column, so its token becomes a
            // hoisted constant.
            return position >= 0 ? "x" + position : fusedFactorConstant(operand.token(), constants);
        }

        private static String fusedFactorConstant(String expression, LinkedHashMap<String, String> constants) {
            // Names follow first use: k0, k1, and so on. A repeated expression reuses its name.
            return constants.computeIfAbsent(expression, ignored -> "k" + constants.size());
        }

        private String fusedFactorMask(
                LmdbNativeKernelIr.Node node,
                LinkedHashMap<String, String> constants,
                LinkedHashMap<String, String[]> ranges) {
            if (node instanceof LmdbNativeKernelIr.FilterCompareId compareFilter) {
                String expression = "KernelIdMasks.equalMask("
                        + fusedFactorOperand(compareFilter.left, constants) + ", "
                        + fusedFactorOperand(compareFilter.right, constants) + ")";
                // A negated compare inverts the mask bitwise.
                return compareFilter.negated ? "~" + expression : expression;
            }
            if (node instanceof LmdbNativeKernelIr.FilterEntryCompatible compatibleFilter) {
                String value = fusedFactorOperand(compatibleFilter.value, constants);
                // compatible accepts either -1 or the constant.
                return "KernelIdMasks.equalMask(" + value + ", -1L) | KernelIdMasks.equalMask("
                        + value + ", " + fusedFactorConstant("c" + compatibleFilter.constant, constants) + ")";
            }
            if (node instanceof LmdbNativeKernelIr.FilterRangeUnsigned rangeFilter) {
                String value = fusedFactorOperand(rangeFilter.value, constants);
                String low = fusedFactorConstant("c" + rangeFilter.lowConstant, constants);
                String high = fusedFactorConstant("c" + rangeFilter.highConstant, constants);
                String width = "r" + ranges.size();
                ranges.put(width, new String[] { low, high });
                // One unsigned offset test covers both bounds. With low 10 and high 20 the width
                // is 10. Value 15 gives offset 5 and is kept. Value 5 wraps to 2^64 - 5 and falls
                // outside.
                return "~KernelIdMasks.belowMask(" + width + ", " + value + " - " + low + ")";
            }
            LmdbNativeKernelIr.FilterInConstants inFilter = (LmdbNativeKernelIr.FilterInConstants) node;
            String value = fusedFactorOperand(inFilter.value, constants);
            StringBuilder mask = new StringBuilder();
            for (int constant : inFilter.constantIndices) {
                if (!mask.isEmpty()) {
                    mask.append(" | ");
                }
                mask.append("KernelIdMasks.equalMask(").append(value).append(", ")
                        .append(fusedFactorConstant("c" + constant, constants)).append(')');
            }
            // An IN with no constants accepts nothing.
            return mask.isEmpty() ? "0L" : mask.toString();
        }

        private boolean specializedScalarCount() {
            // This applies only when compiled count specialization is on and the terminal is an
            // ungrouped aggregate. Every output must be kind 0 without hookDistinct.
            if (!kernel.compiledCountSpecialization
                    || !(kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate)
                    || aggregate.groupCols.length != 0) {
                return false;
            }
            for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
                if (output.kind != 0 || output.hookDistinct) {
                    return false;
                }
            }
            return true;
        }

        private void emitScalarCountWindow(
                StringBuilder body,
                LmdbNativeKernelIr.PlanFactors plan,
                String indent) {
            body.append(indent).append("long acceptedWeight = 0L;\n")
                    .append(indent).append("for (int i = 0; i < n; i++) {\n")
                    .append(indent).append("    int base = i * ").append(plan.outCols.length).append(";\n");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                body.append(indent).append("    long s").append(i)
                        .append(" = rows[base + ").append(plan.scalarOutputs[i]).append("];\n");
            }
            StringBuilder condition = new StringBuilder();
            for (LmdbNativeKernelIr.Node guard : kernel.factorCountGuards.guards) {
                if (!condition.isEmpty()) {
                    condition.append(" && ");
                }
                String expression = factorCondition(guard);
                for (int i = 0; i < plan.scalarOutputs.length; i++) {
                    // The closing bracket in the pattern keeps prefix[1] from matching prefix[12].
                    // This assumes prefix slot i holds scalar output i, the order passed to
                    // KernelFactorCursor.open.
                    expression = expression.replace("prefix[" + i + "]", "s" + i);
                }
                condition.append('(').append(expression).append(')');
            }
            // With no guards every row is accepted. addExact throws on overflow instead of
            // wrapping. updateBy runs at most once per window and never with 0.
            body.append(indent).append("    if (")
                    .append(condition.isEmpty() ? "true" : (CharSequence) condition)
                    .append(") acceptedWeight = Math.addExact(acceptedWeight, weights[i]);\n")
                    .append(indent).append("}\n")
                    .append(indent).append("if (acceptedWeight != 0L) updateBy(acceptedWeight);\n");
        }

        private void emitPlanFactors(
                StringBuilder body,
                LmdbNativeKernelIr.PlanFactors plan,
                String nextTemplate) {
            String indent = "        ";
            String cursor = "fc" + plan.plan;
            emitPlanInputs(body, indent, plan);
            body.append(indent).append(cursor).append(" = KernelFactorCursor.open(p").append(plan.plan)
                    .append(", ").append(plan.outCols.length).append(", new int[] {");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                if (i != 0) {
                    body.append(", ");
                }
                body.append(plan.scalarOutputs[i]);
            }
            body.append("}, cancel);\n");
            body.append(indent).append("try {\n");
            body.append(indent).append("    if (").append(cursor).append(".grouped()) {\n");
            body.append(indent).append("        long[] fv = ").append(cursor).append(".values();\n");
            boolean fold = LmdbNativeKernelIr.foldFactorCounts(kernel);
            boolean structured = fold || kernel.factorCountGuards != null;
            if (structured) {
                body.append(indent).append("        while (").append(cursor).append(".nextPrefix()) {\n");
                if (kernel.factorCountGuards != null) {
                    LmdbNativeKernelIr.FactorCountGuards spec = kernel.factorCountGuards;
                    // A nonnegative result is taken as the count for this prefix and skips the
                    // per-binding loop. A negative one falls through to that loop.
                    body.append(indent).append("            long reduced = ").append(cursor)
                            .append(".reduceIndependent(this, 0x")
                            .append(Long.toUnsignedString(spec.terminalDependencies, 16)).append("L, ")
                            .append(factorMultiplicityObserved().replace("prefix[", "fv["))
                            .append(");\n")
                            .append(indent).append("            if (reduced >= 0L) {\n");
                    for (int i = 0; i < spec.terminalCols.length; i++) {
                        // Every terminal value is read into an ft local before any v is assigned.
                        body.append(indent).append("                long ft").append(i).append(" = ")
                                .append(factorScalar(spec.terminalValues[i]).replace("prefix[", "fv["))
                                .append(";\n");
                    }
                    for (int i = 0; i < spec.terminalCols.length; i++) {
                        body.append(indent).append("                v").append(spec.terminalCols[i])
                                .append(" = ft").append(i).append(";\n");
                    }
                    // A zero count still sets the terminal columns but makes no update.
                    body.append(indent).append("                if (reduced != 0L) updateBy(reduced);\n")
                            .append(indent).append("                continue;\n")
                            .append(indent).append("            }\n");
                }
                if (fold) {
                    // fa is reset for each prefix. After the bindings it is scaled by
                    // remainderMultiplicity with multiplyExact, which throws on overflow.
                    body.append(indent).append("            fa").append(plan.plan).append(" = 0L;\n");
                }
                body.append(indent).append("            while (").append(cursor).append(".nextBinding()) {\n");
            } else {
                // Without folding or guards, the grouped cursor is walked one binding at a time.
                body.append(indent).append("        while (").append(cursor).append(".next()) {\n");
            }
            String inner = indent + (structured ? "                " : "            ");
            for (int i = 0; i < plan.scalarOutputs.length; i++) {
                body.append(inner).append("v").append(plan.outCols[plan.scalarOutputs[i]])
                        .append(" = fv[").append(i).append("];\n");
            }
            body.append(next(nextTemplate, inner));
            if (structured) {
                body.append(indent).append("            }\n");
                if (fold) {
                    body.append(indent).append("            if (fa").append(plan.plan)
                            .append(" != 0L) updateBy(Math.multiplyExact(fa").append(plan.plan)
                            .append(", ").append(cursor).append(".remainderMultiplicity()));\n");
                }
            }
            body.append(indent).append("        }\n");
            body.append(indent).append("    } else {\n");
            // On the ungrouped path each window refills rows and weights. n is the window's row
            // count, and 0 ends the scan.
            body.append(indent).append("        long[] rows = ").append(cursor).append(".rowValues();\n")
                    .append(indent).append("        long[] weights = ").append(cursor).append(".rowWeights();\n")
                    .append(indent).append("        int n;\n")
                    .append(indent).append("        while ((n = ").append(cursor).append(".nextRowWindow()) != 0) {\n");
            if (specializedScalarCount()) {
                emitScalarCountWindow(body, plan, indent + "            ");
            } else {
                body.append(indent).append("            for (int i = 0; i < n; i++) {\n")
                        .append(indent).append("                int base = i * ")
                        .append(plan.outCols.length).append(";\n");
                for (int output : plan.scalarOutputs) {
                    body.append(indent).append("                v").append(plan.outCols[output])
                            .append(" = rows[base + ").append(output).append("];\n");
                }
                body.append(indent).append("                fw").append(plan.plan).append(" = weights[i];\n");
                body.append(next(nextTemplate, indent + "                "));
                body.append(indent).append("            }\n");
            }
            body.append(indent).append("        }\n")
                    .append(indent).append("    }\n");
            // Runtime exceptions and errors go to closeOnFailure before they are rethrown; checked
            // exceptions are not caught here. The nested finally clears the field and restores
            // plan state even when close throws.
            body.append(indent).append("} catch (RuntimeException failure) {\n")
                    .append(indent).append("    ").append(cursor)
                    .append(".closeOnFailure(failure); throw failure;\n")
                    .append(indent).append("} catch (Error failure) {\n")
                    .append(indent).append("    ").append(cursor)
                    .append(".closeOnFailure(failure); throw failure;\n")
                    .append(indent).append("} finally {\n")
                    .append(indent).append("    try { ").append(cursor).append(".close(); } finally {\n")
                    .append(indent).append("        ").append(cursor).append(" = null;\n");
            emitPlanRestore(body, indent + "        ", plan);
            body.append(indent).append("    }\n")
                    .append(indent).append("}\n");
        }

        private static void endKeyCursorScope(
                StringBuilder body,
                String indent,
                String cursor) {
            // The cursor is copied to a local and the field is cleared before closing, so the
            // field ends up null even when close throws. cursorFailure is passed along with it.
            endCursorScope(
                    body,
                    indent,
                    "AutoCloseable closing = " + cursor + "; " + cursor
                            + " = null; KernelRuntime.closeCursor(closing, cursorFailure);");
        }

        private static void beginCursorScope(
                StringBuilder body,
                String indent) {
            // Declares cursorFailure for the matching endCursorScope. Java forbids a local from
            // shadowing another local, so these scopes cannot nest and only one may open per
            // block.
            body.append(indent).append("Throwable cursorFailure = null;\n")
                    .append(indent).append("try {\n");
        }

        private static void endCursorScope(
                StringBuilder body,
                String indent,
                String close) {
            // The failure is recorded and rethrown unchanged. The close statement runs in finally
            // on both success and failure.
            body.append(indent).append("} catch (RuntimeException failure) {\n")
                    .append(indent).append("    cursorFailure = failure; throw failure;\n")
                    .append(indent).append("} catch (Error failure) {\n")
                    .append(indent).append("    cursorFailure = failure; throw failure;\n")
                    .append(indent).append("} finally {\n")
                    .append(indent).append("    ").append(close).append("\n")
                    .append(indent).append("}\n");
        }
    }
}
