package org.eclipse.rdf4j.sail.lmdb.evaluation;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {
	private static final class Emission {

		private final LmdbNativeKernelIr.Kernel kernel;
		private void emitAggregateSupport(StringBuilder source) {
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			if (streamingGroups()) {
				emitStreamingAggregateSupport(source, aggregate);
				return;
			}
			// reserveAggregateBytes computes the new total before reserving, so an overflowing
			// total fails before any memory is taken, and the field changes only after reserve
			// succeeds. growAggregateOutput reserves the doubled size before copying and releases
			// the old size after, so the budget covers both arrays while they coexist; if the
			// reservation throws, out is left unchanged.
			source.append("    private void reserveAggregateArray(long elements, long elementBytes) {\n")
					.append("        reserveAggregateBytes(KernelRuntime.aggregateArrayBytes(elements, elementBytes));\n")
					.append("    }\n\n")
					.append("    private void reserveAggregateBytes(long bytes) {\n")
					.append(
							"        long total = KernelRuntime.aggregateTotalBytes(aggregateArrayBytes, bytes);\n")
					.append("        if (aggregateMemory != null) aggregateMemory.reserve(bytes);\n")
					.append("        aggregateArrayBytes = total;\n")
					.append("    }\n\n")
					.append("    private void releaseAggregateBytes(long bytes) {\n")
					.append(
							"        if (bytes < 0L || bytes > aggregateArrayBytes) throw new IllegalArgumentException(\"invalid aggregate array release\");\n")
					.append("        if (aggregateMemory != null) aggregateMemory.release(bytes);\n")
					.append("        aggregateArrayBytes -= bytes;\n")
					.append("    }\n\n")
					.append("    private long[] newLongAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, Long.BYTES);\n")
					.append("        return new long[length];\n")
					.append("    }\n\n")
					.append("    private boolean[] newBooleanAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, 1L);\n")
					.append("        return new boolean[length];\n")
					.append("    }\n\n")
					.append("    private double[] newDoubleAggregateArray(int length) {\n")
					.append("        reserveAggregateArray(length, Long.BYTES);\n")
					.append("        return new double[length];\n")
					.append("    }\n\n")
					.append("    private void growAggregateOutput() {\n")
					.append("        int oldLength = out.length;\n")
					.append("        int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);\n")
					.append("        long oldBytes = KernelRuntime.aggregateArrayBytes(oldLength, Long.BYTES);\n")
					.append("        long newBytes = KernelRuntime.aggregateArrayBytes(newLength, Long.BYTES);\n")
					.append("        reserveAggregateBytes(newBytes);\n")
					.append("        long[] bigger = java.util.Arrays.copyOf(out, newLength);\n")
					.append("        out = bigger;\n")
					.append("        releaseAggregateBytes(oldBytes);\n")
					.append("    }\n\n");
			// Group index: 0 with no group columns, a single-key lookup for one column, or an
			// interned tuple for several. ensure(g) must run before any per-group array is
			// indexed.
			source.append("    private void update() {\n");
			emitBoundedCountUpdate(source, aggregate, "1L");
			if (aggregate.groupCols.length == 0) {
				source.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				source
						.append("        int g = groups.getOrInsert(v")
						.append(aggregate.groupCols[0])
						.append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source
							.append("        groupScratch[")
							.append(i)
							.append("] = v")
							.append(aggregate.groupCols[i])
							.append(";\n");
				}
				source.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			source.append("        ensure(g);\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				case 0:
					source.append("        agC").append(i).append("[g]++;\n");
					break;
				case 1: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            agC")
							.append(i)
							.append("[g]++;\n")
							.append("        }\n");
					break;
				}
				case 2: {
					emitCountDistinctUpdate(source, output, i, value);
					break;
				}
				case 3: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            hooks.accumulateNumeric(")
							.append(i)
							.append(", g, ")
							.append(value)
							.append(");\n")
							.append("        }\n");
					break;
				}
				// Keeps the smallest numeric value; the default case keeps the largest. agB
				// records whether any value has been seen yet.
				case 4: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && hooks.isNumeric(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("            double t")
							.append(i)
							.append(" = hooks.doubleValue(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("));\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || t")
							.append(i)
							.append(" < agM")
							.append(i)
							.append("[g]) {\n")
							.append("                agM")
							.append(i)
							.append("[g] = t")
							.append(i)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				case 6: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            hooks.accumulateNumeric(")
							.append(i)
							.append(", g, ")
							.append(value)
							.append(");\n")
							.append("        }\n");
					break;
				}
				// Kinds 7 and 8 differ only in the flag passed to replacesWinner.
				case 7:
				case 8: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || hooks.replacesWinner(")
							.append(value)
							.append(", agW")
							.append(i)
							.append("[g], ")
							.append(output.kind == 7 ? "true" : "false")
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("                agW")
							.append(i)
							.append("[g] = ")
							.append(value)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				case 9:
				case 10: {
					if (output.hookDistinct) {
						source
								.append("        if (")
								.append(aggregateInputPresent(value))
								.append(") {\n")
								.append("            hooks.accumulateDistinct(")
								.append(i)
								.append(", g, ")
								.append(value)
								.append(");\n")
								.append("        }\n");
					} else {
						// A value reaches accumulateNumeric only the first time the group's set
						// accepts it, so duplicates contribute once.
						source
								.append("        if (")
								.append(aggregateInputPresent(value))
								.append(" && agD")
								.append(i)
								.append("[g].add(")
								.append(value)
								.append(")) {\n")
								.append("            hooks.accumulateNumeric(")
								.append(i)
								.append(", g, ")
								.append(value)
								.append(");\n")
								.append("        }\n");
					}
					break;
				}
				// Every row column is handed to the hooks before accumulateRow reads them.
				case 11: {
					for (int column : output.rowCols) {
						source
								.append("        hooks.setAggregateInput(")
								.append(column)
								.append(", v")
								.append(column)
								.append(");\n");
					}
					source
							.append("        hooks.accumulateRow(")
							.append(i)
							.append(", g);\n");
					break;
				}
				default: {
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && hooks.isNumeric(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("))) {\n")
							.append("            double t")
							.append(i)
							.append(" = hooks.doubleValue(")
							.append(value)
							.append(", hooks.aggregatePositionMask(")
							.append(i)
							.append("));\n")
							.append("            if (!agB")
							.append(i)
							.append("[g] || t")
							.append(i)
							.append(" > agM")
							.append(i)
							.append("[g]) {\n")
							.append("                agM")
							.append(i)
							.append("[g] = t")
							.append(i)
							.append(";\n")
							.append("                agB")
							.append(i)
							.append("[g] = true;\n")
							.append("            }\n")
							.append("        }\n");
					break;
				}
				}
			}
			source.append("    }\n\n");
			if (bulkCountTail()) {
				emitBulkCountUpdate(source, aggregate);
			}
			// Capacity doubles until it exceeds g. For example, accCap 16 and g 40 give 32 and
			// then 64. accCap is assigned only after every array has grown, and each copy uses the
			// old accCap.
			source
					.append("    private void ensure(int g) {\n")
					.append("        if (g >= accCap) {\n")
					.append("            int cap = accCap;\n")
					.append("            while (cap <= g) {\n")
					.append("                cap = KernelRuntime.checkedDoubleCapacity(cap);\n")
					.append("            }\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				switch (output.kind) {
				case 0:
				case 1:
					emitArrayGrow(source, "agC" + i, "long");
					break;
				case 2:
				case 9:
				case 10:
					if (output.hookDistinct) {
						break;
					}
					emitArrayGrow(source, "agD" + i, "KernelRuntime.LongHashSet");
					if (output.kind == 2 && output.orderedDomain >= 0) {
						emitArrayGrow(source, "agC" + i, "long");
						emitArrayGrow(source, "agL" + i, "long");
						emitArrayGrow(source, "agB" + i, "boolean");
					}
					break;
				case 3:
				case 6:
				case 11:
					break;
				case 7:
				case 8:
					emitArrayGrow(source, "agW" + i, "long");
					emitArrayGrow(source, "agB" + i, "boolean");
					break;
				default:
					emitArrayGrow(source, "agM" + i, "double");
					emitArrayGrow(source, "agB" + i, "boolean");
					break;
				}
			}
			source.append("            accCap = cap;\n").append("        }\n");
			// Distinct sets are created per group only on first use, after any growth. For ordered
			// distinct counts, a set is created only while agO for that output is false.
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				if (isGeneratedDistinct(output)) {
					source
							.append("        if (")
							.append((output.kind == 2
									&& output.orderedDomain >= 0) ? "!agO" + i + " && " : "")
							.append("agD")
							.append(i)
							.append("[g] == null) {\n")
							.append("            agD")
							.append(i)
							.append("[g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks, aggregateMemory, KernelRuntime.cancellationPoll(cancel));\n")
							.append("        }\n");
				}
			}
			source.append("    }\n\n");
			source.append("    private void emitGroup(int g) {\n");
			// The threshold is emitted with an L suffix, so the comparison is done on longs.
			if (aggregate.having != null) {
				String acc = "agC" + aggregate.having.outputIndex + "[g]";
				if (aggregate.outputs[aggregate.having.outputIndex].kind == 2) {
					acc = distinctCountExpression(aggregate.outputs[aggregate.having.outputIndex],
							aggregate.having.outputIndex);
				}
				source
						.append("        if (!(")
						.append(acc)
						.append(' ')
						.append(opSymbol(aggregate.having.op))
						.append(' ')
						.append(aggregate.having.threshold)
						.append("L)) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
			if (aggregate.groupCols.length == 1) {
				source.append("        rowScratch[0] = groups.keyAt(g);\n");
			} else if (aggregate.groupCols.length > 1) {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source
							.append("        rowScratch[")
							.append(i)
							.append("] = groupKeys.value(g, ")
							.append(i)
							.append(");\n");
				}
			}
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String target = "rowScratch[" + aggregate.outputOffset(i) + "]";
				switch (output.kind) {
				case 0:
				case 1:
					source
							.append("        ")
							.append(target)
							.append(" = agC")
							.append(i)
							.append("[g];\n");
					break;
				case 2:
					source
							.append("        ")
							.append(target)
							.append(" = ")
							.append(output.hookDistinct ? "g" : distinctCountExpression(output, i))
							.append(";\n");
					break;
				// For hook-computed outputs the group index is stored, not a value.
				case 3:
				case 6:
				case 9:
				case 10:
				case 11:
					source
							.append("        ")
							.append(target)
							.append(" = g;\n");
					break;
				case 7:
				case 8:
					source
							.append("        ")
							.append(target)
							.append(" = agB")
							.append(i)
							.append("[g] ? agW")
							.append(i)
							.append("[g] : -1L;\n");
					break;
				// -1L marks a group with no value. Double.doubleToLongBits collapses every NaN to
				// one canonical pattern, so a stored minimum or maximum can never equal the
				// all-ones -1L.
				default:
					source
							.append("        ")
							.append(target)
							.append(" = agB")
							.append(i)
							.append("[g] ? Double.doubleToLongBits(agM")
							.append(i)
							.append("[g]) : -1L;\n");
					break;
				}
			}
			source.append("        appendRow();\n").append("    }\n\n");
		}

		private void emitStreamingAggregateSupport(StringBuilder source,
				LmdbNativeKernelIr.Aggregate aggregate) {
			source
					.append("    private void update() {\n")
					.append("        beginGroup();\n");
			emitStreamingAggregateUpdates(source, aggregate, false);
			source.append("    }\n\n");
			if (bulkCountTail()) {
				source
						.append("    private void updateBy(long n) {\n")
						.append("        beginGroup();\n");
				emitStreamingAggregateUpdates(source, aggregate, true);
				source.append("    }\n\n");
			}
			// Streaming grouping looks only at the first group column and relies on rows with the
			// same key being adjacent. A key change emits the finished group and resets the
			// accumulators before the new key is recorded.
			source
					.append("    private void beginGroup() {\n")
					.append("        long key = v")
					.append(aggregate.groupCols[0])
					.append(";\n")
					.append("        if (!sgSeen) {\n")
					.append("            sgSeen = true;\n")
					.append("            sgKey = key;\n")
					.append("        } else if (!keyHooks.sameRdfTerm(sgKey, key)) {\n")
					.append("            emitGroup(0);\n")
					.append("            resetGroup();\n")
					.append("            sgKey = key;\n")
					.append("        }\n")
					.append("    }\n\n")
					.append("    private void resetGroup() {\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				// Every output's count is reset. Kind 2 also clears its seen flag and last value.
				source.append("        agC").append(i).append(" = 0L;\n");
				if (aggregate.outputs[i].kind == 2) {
					source
							.append("        agB")
							.append(i)
							.append(" = false;\n")
							.append("        agL")
							.append(i)
							.append(" = -1L;\n");
				}
			}
			source
					.append("    }\n\n")
					.append("    private void emitGroup(int g) {\n");
			if (aggregate.having != null) {
				source
						.append("        if (!(agC")
						.append(aggregate.having.outputIndex)
						.append(' ')
						.append(opSymbol(aggregate.having.op))
						.append(' ')
						.append(aggregate.having.threshold)
						.append("L)) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
			source.append("        rowScratch[0] = sgKey;\n");
			for (int i = 0; i < aggregate.outputs.length; i++) {
				source
						.append("        rowScratch[")
						.append(aggregate.outputOffset(i))
						.append("] = agC")
						.append(i)
						.append(";\n");
			}
			source.append("        appendRow();\n").append("    }\n\n");
		}

		private void emitStreamingAggregateUpdates(StringBuilder source,
				LmdbNativeKernelIr.Aggregate aggregate, boolean weighted) {
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				// Weighted updates use Math.addExact, so a count that overflows throws
				// ArithmeticException instead of wrapping.
				case 0:
					source
							.append("        agC")
							.append(i)
							.append(weighted ? " = Math.addExact(agC" + i + ", n);\n"
									: "++;\n");
					break;
				case 1:
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(") {\n")
							.append("            agC")
							.append(i)
							.append(weighted ? " = Math.addExact(agC" + i + ", n);\n"
									: "++;\n")
							.append("        }\n");
					break;
				// A value is counted only when it differs from the last counted value in the
				// group. This equals a distinct count only if equal values arrive next to each
				// other. In weighted mode, n copies of one row still add at most one.
				case 2:
					source
							.append("        if (")
							.append(aggregateInputPresent(value))
							.append(" && (!agB")
							.append(i)
							.append(" || !keyHooks.sameRdfTerm(agL")
							.append(i)
							.append(", ")
							.append(value)
							.append(")))")
							.append(" {\n")
							.append("            agB")
							.append(i)
							.append(" = true;\n")
							.append("            agL")
							.append(i)
							.append(" = ")
							.append(value)
							.append(";\n")
							.append("            agC")
							.append(i)
							.append("++;\n")
							.append("        }\n");
					break;
				default:
					// Any other kind fails when the source is generated, not when the kernel runs.
					throw new IllegalStateException(
							"unsupported streaming aggregate kind " + output.kind);
				}
			}
		}

		/**
		 * The grown array's bytes are reserved before the copy and the old array's bytes are
		 * released after it, so accounting never drops below what is live. Booleans count one byte
		 * and every other element eight, so hash-set slots count as eight-byte references. The
		 * first accCap entries are copied, so existing groups keep their state.
		 */
		private static void emitArrayGrow(StringBuilder source, String field, String elementType) {
			String scratch = "n" + field;
			String elementBytes = "boolean".equals(elementType) ? "1L" : "Long.BYTES";
			source
					.append("            long oldBytes")
					.append(field)
					.append(" = KernelRuntime.aggregateArrayBytes(accCap, ")
					.append(elementBytes)
					.append(");\n")
					.append("            long newBytes")
					.append(field)
					.append(" = KernelRuntime.aggregateArrayBytes(cap, ")
					.append(elementBytes)
					.append(");\n")
					.append("            reserveAggregateBytes(newBytes")
					.append(field)
					.append(");\n")
					.append("            ")
					.append(elementType)
					.append("[] ")
					.append(scratch)
					.append(" = new ")
					.append(elementType)
					.append("[cap];\n")
					.append("            System.arraycopy(")
					.append(field)
					.append(", 0, ")
					.append(scratch)
					.append(", 0, accCap);\n")
					.append("            ")
					.append(field)
					.append(" = ")
					.append(scratch)
					.append(";\n")
					.append("            releaseAggregateBytes(oldBytes")
					.append(field)
					.append(");\n");
		}

		// Maps a comparison operator code to its Java operator.
		private static String opSymbol(int op) {
			switch (op) {
			case 0:
				return "==";
			case 1:
				return "!=";
			case 2:
				return "<";
			case 3:
				return "<=";
			case 4:
				return ">";
			// Any code other than 0 to 4 maps to >=.
			default:
				return ">=";
			}
		}

		private boolean isDistinct() {
			return this.kernel.terminal instanceof LmdbNativeKernelIr.Emit
					&& ((LmdbNativeKernelIr.Emit) this.kernel.terminal).distinct;
		}

		/**
		 * The first alignedCount columns are compared with the previous row. A change there clears
		 * the residual dedup set, so the set holds only one prefix run. With no residual columns,
		 * a row equal in every aligned column to the previous one is dropped. Rows with equal
		 * prefixes must therefore be adjacent.
		 */
		private void emitDistinctGuard(StringBuilder source, LmdbNativeKernelIr.Emit emit) {
			int aligned = emit.alignedCount;
			int residual = emit.cols.length - aligned;
			if (aligned > 0) {
				source
						.append("        boolean dadv = !dseen;\n")
						.append("        if (!dadv) {\n")
						.append("            dadv = ");
				for (int i = 0; i < aligned; i++) {
					source.append(i == 0 ? "" : " || ");
					// With semantic keys, ids are compared as RDF terms. Otherwise raw ids are
					// compared.
					if (this.kernel.requirements.semanticKeys) {
						source
								.append("!keyHooks.sameRdfTerm(rowScratch[")
								.append(i)
								.append("], dal")
								.append(i)
								.append(')');
					} else {
						source
								.append("rowScratch[")
								.append(i)
								.append("] != dal")
								.append(i);
					}
				}
				source.append(";\n").append("        }\n");
				source
						.append("        if (dadv) {\n")
						.append("            dseen = true;\n");
				for (int i = 0; i < aligned; i++) {
					source
							.append("            dal")
							.append(i)
							.append(" = rowScratch[")
							.append(i)
							.append("];\n");
				}
				if (residual > 0) {
					source.append("            dedup.clear();\n");
				}
				source.append("        }");
				if (residual == 0) {
					source
							.append(" else {\n")
							.append("            return;\n")
							.append("        }\n");
				} else {
					source.append('\n');
				}
			}
			// A negative result from addIfAbsent drops the row as a duplicate.
			if (residual > 0) {
				source
						.append("        if (dedup.addIfAbsent(rowScratch, ")
						.append(aligned)
						.append(") < 0) {\n")
						.append("            return;\n")
						.append("        }\n");
			}
		}

		private String emitPipeline(List<LmdbNativeKernelIr.Node> nodes, String terminalStatement,
				boolean booleanMode) {
			return emitPipeline(nodes, terminalStatement, booleanMode, false);
		}

	}

}
