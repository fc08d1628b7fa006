package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class LmdbNativeKernelEmitter {

	private static final class Emission {
		/**
		 * Holds the kernel being emitted and the generated method sources, which each emit method
		 * appends to methods.
		 */
		private final LmdbNativeKernelIr.Kernel kernel;
		private final int stride;
		private final List<String> methods = new ArrayList<>();
		private final IdentityHashMap<LmdbNativeKernelIr.Aggregate, Boolean> marginalResolvers = new IdentityHashMap<>();
		private FlatRootExists flatRootExistsShape;

		private void emitRowSink(StringBuilder source) {
			if (kernel.resumable) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				source.append("    private void emitRow() {\n");
				// rowScratch is filled only for the distinct guard, which reads it; the sink is
				// written straight from the variables.
				if (emit.distinct) {
					for (int i = 0; i < emit.cols.length; i++) {
						source.append("        rowScratch[").append(i)
								.append("] = v").append(emit.cols[i]).append(";\n");
					}
					emitDistinctGuard(source, emit);
				}
				// The offset is checked before the limit, so skipped rows never count toward the
				// limit.
				if (emit.mods.offset > 0) {
					source.append("        if (streamSkipped < ").append(emit.mods.offset)
							.append("L) { streamSkipped++; return; }\n");
				}
				// Once the limit is reached, the row is dropped and the stream ends.
				if (emit.mods.limit >= 0) {
					source.append("        if (streamReturned >= ").append(emit.mods.limit)
							.append("L) { done = full = true; return; }\n");
				}
				source.append("        int base = sinkRows * ").append(stride).append(";\n");
				for (int i = 0; i < emit.cols.length; i++) {
					source.append("        sink[base + ").append(i)
							.append("] = v").append(emit.cols[i]).append(";\n");
				}
				// The row that reaches the limit is still stored; done and full end the stream
				// after it.
				if (emit.mods.limit >= 0) {
					source.append("        if (++streamReturned >= ").append(emit.mods.limit)
							.append("L) { done = full = true; }\n");
				}
				// full is set once the sink holds cap rows of stride longs each.
				source.append("        sinkRows++;\n")
						.append("        if (sinkRows >= cap) {\n")
						.append("            full = true;\n")
						.append("        }\n")
						.append("    }\n\n");
				return;
			}
			if (kernel.terminal instanceof LmdbNativeKernelIr.Emit) {
				LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) kernel.terminal;
				source.append("    private void emitRow() {\n");
				for (int i = 0; i < emit.cols.length; i++) {
					source.append("        rowScratch[").append(i).append("] = v").append(emit.cols[i]).append(";\n");
				}
				// Bounded groups take the row before the distinct and limit checks, and nothing
				// reaches appendRow.
				if (kernel.boundedGroups) {
					source.append("        if (groupSink != null) { groupSink.addDistinct(rowScratch); return; }\n");
				}
				if (emit.distinct) {
					emitDistinctGuard(source, emit);
				}
				LmdbNativeKernelIr.OutputMods mods = emit.mods;
				// With order keys every row must be kept for sorting, so the early cut at limit
				// plus offset applies only to unordered output.
				if (mods.limit >= 0 && mods.orderKeys == null) {
					source.append("        if ((long) outCount >= ").append(NativeSliceMath.limitPlusOffset(
														mods.limit,
														mods.offset))
							.append("L) {\n")
							.append("            return;\n")
							.append("        }\n");
				}
				source.append("        appendRow();\n")
						.append("    }\n\n");
			}
			if (kernel.boundedOrder) {
				source.append("    private void appendRow() { orderedRows.add(rowScratch); }\n\n");
				return;
			}
			// The materialization capacity check runs before every appended row, including the
			// first.
			source.append("    private void appendRow() {\n")
					.append("        KernelRuntime.checkMaterializationCapacity(cancel, outCount);\n")
					.append("        if ((long) outCount + 1L > out.length / ").append(stride).append(") {\n");
			if (kernel.terminal instanceof LmdbNativeKernelIr.Aggregate && flatRootExistsShape == null
					&& !streamingGroups() && !kernel.boundedOrder && !kernel.resumable) {
				source.append("            growAggregateOutput();\n");
			} else {
				// Doubling keeps the first outCount * stride longs, which are the only filled
				// ones.
				source.append("            long[] bigger = new long[out.length * 2];\n")
						.append("            System.arraycopy(out, 0, bigger, 0, outCount * ").append(stride)
						.append(");\n")
						.append("            out = bigger;\n");
			}
			source.append("        }\n")
					.append("        for (int i = 0; i < ").append(stride).append("; i++) {\n")
					.append("            out[outCount * ").append(stride).append(" + i] = rowScratch[i];\n")
					.append("        }\n")
					.append("        outCount++;\n")
					.append("    }\n\n");
		}

		/**
		 * True if any output needs a generated distinct set, meaning it is a distinct kind not
		 * handled by hooks.
		 */
		private static boolean hasDistinctAggregate(LmdbNativeKernelIr.Aggregate aggregate) {
			for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
				if (isGeneratedDistinct(output)) {
					return true;
				}
			}
			return false;
		}

		private static boolean isDistinctAggregate(LmdbNativeKernelIr.AggregateOutput output) {
			return output.kind == 2
					|| output.kind == 9
					|| output.kind == 10;
		}

		private static boolean isGeneratedDistinct(LmdbNativeKernelIr.AggregateOutput output) {
			return isDistinctAggregate(output) && !output.hookDistinct;
		}

		private static String distinctCountExpression(LmdbNativeKernelIr.AggregateOutput output, int index) {
			// A group whose set is still null counts 0.
			String hashCount = "(agD" + index + "[g] == null ? 0L : (long) agD" + index + "[g].size())";
			return output.orderedDomain >= 0
					? "(agO" + index + " ? agC" + index + "[g] : " + hashCount + ")"
					: hashCount;
		}

		private static String aggregateInputValue(LmdbNativeKernelIr.AggregateOutput output) {
			if (output.kind == 0) {
				return "0L";
			}
			String value = "v" + output.col;
			// Unbound inputs are passed as -1L. Kind 0 has no input column and always passes 0L.
			return "KernelHooks.isBoundValue(hooks, " + value + ") ? " + value + " : -1L";
		}

		private static String aggregateInputPresent(String value) {
			return "KernelHooks.isBoundValue(hooks, " + value + ")";
		}

		private static void emitCountDistinctUpdate(StringBuilder source,
				LmdbNativeKernelIr.AggregateOutput output, int index, String value) {
			source.append("        if (KernelHooks.isBoundValue(hooks, ").append(value).append(")) {\n");
			if (output.hookDistinct) {
				source.append("            hooks.accumulateDistinct(").append(index)
						.append(", g, ").append(value).append(");\n")
						.append("        }\n");
				return;
			}
			if (output.orderedDomain >= 0) {
				// This counts a value whenever it differs from the last one seen for the group.
				// That equals the distinct count only when equal terms arrive adjacent. agB marks
				// that agL holds a value.
				source.append("            if (agO").append(index).append(") {\n")
						.append("                if (!agB").append(index)
						.append("[g] || !keyHooks.sameRdfTerm(agL").append(index)
						.append("[g], ").append(value).append(")) {\n")
						.append("                    agL").append(index).append("[g] = ").append(value).append(";\n")
						.append("                    agB").append(index).append("[g] = true;\n")
						.append("                    agC").append(index).append("[g]++;\n")
						.append("                }\n")
						.append("            } else {\n")
						.append("                agD").append(index).append("[g].add(").append(value).append(");\n")
						.append("            }\n");
			} else {
				source.append("            agD").append(index).append("[g].add(").append(value).append(");\n");
			}
			source.append("        }\n");
		}

		private String emitAggregateProjections(String fallback) {
			LmdbNativeKernelIr.AggregateProjections spec = kernel.aggregateProjections;
			LmdbNativeKernelIr.Aggregate aggregate = (LmdbNativeKernelIr.Aggregate) kernel.terminal;
			LmdbNativeKernelIr.PlanRows plan = spec.input;
			int[][] projections = spec.layout.columns();
			boolean[] exact = spec.layout.exactWeights();
			StringBuilder body = new StringBuilder("    private void runMarginals() {\n");
			// Weighted numeric projections need hook support; without it, the whole run is
			// delegated to the fallback method.
			if (spec.weightedNumeric) {
				body.append("        if (!hooks.supportsWeightedNumericAggregates()) { ")
						.append(fallback).append("(); return; }\n");
			}
			emitPlanInputs(body, "        ", plan);
			body.append("        org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor m = ")
					.append("org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor.open(p")
					.append(plan.plan).append(", ").append(plan.outCols.length).append(", new int[][] {");
			for (int[] projection : projections) {
				body.append("new int[] {");
				for (int c : projection) {
					body.append(c).append(',');
				}
				body.append("},");
			}
			body.append("}, new boolean[] {");
			for (boolean e : exact) {
				body.append(e).append(',');
			}
			// A body exception is recorded so that a close failure is rethrown only when the body
			// succeeded; otherwise the body exception propagates, and closeResource receives it.
			body.append("}, cancel);\n        Throwable failure = null;\n        try {\n");
			boolean countPartitions = LmdbNativeKernelIr.permitsPrefixPartitions(aggregate);
			// Prefix partitions are enabled only when the aggregate permits them.
			if (countPartitions) {
				body.append("            m.permitPrefixPartitions();\n");
			}
			body.append("            while (m.nextBatch()) {\n");
			int[] allChannels = new int[aggregate.outputs.length];
			for (int i = 0; i < allChannels.length; i++) {
				allChannels[i] = i;
			}
			// Index projections.length lies past every request index, so the flat update never
			// clashes with updateMarginal0 through updateMarginal(n-1).
			int flatMethod = projections.length;
			emitMarginalUpdate(aggregate, flatMethod, allChannels);
			// Flat batches are replayed row by row through an update covering every aggregate channel.
			body.append("                int flatCount = m.flatRowCount();\n")
					.append("                if (flatCount != 0) {\n")
					.append("                    long[] flatValues = m.flatValues(), flatWeights = m.flatWeights();\n")
					.append("                    for (int row = 0; row < flatCount; row++) {\n")
					.append("                        int base = row * ").append(plan.outCols.length).append(";\n");
			// Column indexes must stay below 64, because 1L << c shifts by c mod 64 and column 64
			// would alias column 0.
			long demanded = 0L;
			for (int[] projection : projections) {
				for (int c : projection) {
					demanded |= 1L << c;
				}
			}
			// Walks the set bits lowest first, clearing one per step; for example, a demanded mask
			// of 0b1010 copies columns 1 and then 3. Only columns that some projection reads are
			// loaded from a flat row.
			for (long rest = demanded; rest != 0; rest &= rest - 1) {
				int c = Long.numberOfTrailingZeros(rest);
				body.append("                        v").append(plan.outCols[c])
						.append(" = flatValues[base + ").append(c).append("];\n");
			}
			body.append("                        updateMarginal").append(flatMethod)
					.append("(flatWeights[row]);\n")
					.append("                    }\n")
					.append("                    m.finishFlat();\n")
					.append("                    continue;\n")
					.append("                }\n");
			// Bit mask of the plan output columns that hold group keys.
			long groupColumns = 0L;
			for (int c = 0; c < plan.outCols.length; c++) {
				for (int group : aggregate.groupCols) {
					if (plan.outCols[c] == group) {
						groupColumns |= 1L << c;
					}
				}
			}
			// When the cursor reports every group column constant for the batch, a traversal can
			// resolve the group once and reuse it. With no group columns the mask is 0, so this is
			// always true.
			body.append("                boolean constantGroups = (m.constantColumns() & ").append(groupColumns)
					.append("L) == ").append(groupColumns).append("L;\n");
			for (int request = 0; request < projections.length; request++) {
				body.append("                runMarginal").append(request).append("(m, constantGroups);\n");
				emitMarginalTraversal(spec, aggregate, request, groupColumns);
				emitMarginalUpdate(aggregate, request, spec.layout.channels(request));
			}
			emitMarginalGroupResolver(aggregate);
			body.append(
					"            }\n        } catch (RuntimeException problem) { failure = problem; throw problem; }\n")
					.append("        catch (Error problem) { failure = problem; throw problem; }\n")
					.append("        finally {\n")
					.append("            Throwable closing = KernelRuntime.closeResource(m, failure);\n");
			// The plan restore sits in finally so it runs whether the batch loop completes or
			// throws.
			emitPlanRestore(body, "            ", plan);
			body.append(
					"            if (failure == null) KernelRuntime.rethrowCloseFailure(closing);\n        }\n    }\n\n");
			methods.add(body.toString());
			return "runMarginals";
		}

		private void emitMarginalTraversal(LmdbNativeKernelIr.AggregateProjections spec,
				LmdbNativeKernelIr.Aggregate aggregate, int request, long groupColumns) {
			LmdbNativeKernelIr.PlanRows plan = spec.input;
			int[] projected = spec.layout.columns(request);
			int[] channels = spec.layout.channels(request);
			boolean exact = spec.layout.exactWeights()[request];
			// Rows where no channel of this request sees a bound input get weight 1 instead of
			// their multiplicity. A kind 0 channel always counts as observed.
			String observed = "false";
			if (exact) {
				List<String> terms = new ArrayList<>();
				for (int channel : channels) {
					LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[channel];
					terms.add(output.kind == 0
							? "true"
							: aggregateInputPresent("v" + output.col));
				}
				observed = "(" + String.join(" || ", terms) + ")";
			}
			// The only projected column outside the group keys, or -1 if there is none or more than one.
			int argument = -1;
			for (int column : projected) {
				if ((groupColumns & (1L << column)) == 0) {
					// A second non-group column disables the window path.
					if (argument != -1) {
						argument = -1;
						break;
					}
					argument = column;
				}
			}
			StringBuilder code = new StringBuilder("    private void runMarginal" + request
					+ "(org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelMarginalCursor m, boolean constantGroups) {\n"
					+
					"        int group = -1;\n");
			// This fast path applies only when the cursor windows over exactly this request's
			// single non-group column; otherwise the generic row loop below runs.
			if (argument >= 0) {
				code.append("        if (m.windowColumn(").append(request).append(") == ")
						.append(argument).append(") {\n")
						.append("            long scale = 0L;\n")
						.append("            int size;\n")
						.append("            while ((size = m.nextWindow(").append(request).append(")) != 0) {\n")
						.append("                long[] ids = m.windowValues(), weights = m.windowWeights();\n")
						.append("                int start = m.windowStart(), end = start + size;\n");
				// A new prefix means new group keys, so the key variables are reloaded and both
				// the cached group and the scale are dropped.
				code.append("                if (m.windowPrefixChanged()) {\n")
						.append("                    group = -1; scale = 0L;\n");
				for (int column : projected) {
					if (column != argument) {
						code.append("                    v").append(plan.outCols[column])
								.append(" = m.value(").append(column).append(");\n");
					}
				}
				code.append("                }\n");
				code.append("                if (group < 0) group = marginalGroup();\n")
						.append("                for (int position = start; position < end; position++) {\n")
						.append("                    v").append(plan.outCols[argument])
						.append(" = ids[position];\n");
				if (exact) {
					code.append("                    long weight = 1L;\n")
							.append("                    if (").append(observed).append(") {\n")
							.append("                        if (scale == 0L) scale = m.windowScale();\n")
							.append("                        weight = Math.multiplyExact(scale, weights[position]);\n")
							.append("                    }\n");
				}
				code.append("                    updateMarginal").append(request).append("(")
						.append(exact ? "weight" : "1L").append(", group);\n")
						.append("                }\n")
						.append("            }\n")
						.append("            return;\n")
						.append("        }\n");
			}
			code.append("        while (m.next(").append(request).append(")) {\n");
			for (int column : projected) {
				code.append("            v").append(plan.outCols[column])
						.append(" = m.value(").append(column).append(");\n");
			}
			code.append(
					"            if (group < 0 || !constantGroups) group = marginalGroup();\n")
					.append("            updateMarginal").append(request).append("(")
					.append(exact ? observed + " ? m.multiplicity() : 1L" : "1L").append(", group);\n")
					.append("        }\n    }\n\n");
			methods.add(code.toString());
		}

		private void emitMarginalGroupResolver(LmdbNativeKernelIr.Aggregate aggregate) {
			// The identity map ensures marginalGroup is emitted once per aggregate instance. put
			// returns non-null on a repeat call, and a second method with the same name would not
			// compile.
			if (marginalResolvers.put(aggregate, Boolean.TRUE) != null) {
				return;
			}
			StringBuilder code = new StringBuilder("    private int marginalGroup() {\n");
			if (kernel.boundedGroups) {
				code.append("        if (groupSink != null) return -1;\n");
			}
			if (aggregate.groupCols.length == 0) {
				code.append("        int g = 0;\n");
			} else if (aggregate.groupCols.length == 1) {
				code.append("        int g = groups.getOrInsert(v").append(aggregate.groupCols[0])
						.append(");\n");
			} else {
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					code.append("        groupScratch[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				code.append("        int g = groupKeys.internOrGet(groupScratch, 0);\n");
			}
			// ensure(g) runs before any update indexes per-group state with g.
			code.append("        ensure(g);\n        return g;\n    }\n\n");
			methods.add(code.toString());
		}

		private void emitMarginalUpdate(LmdbNativeKernelIr.Aggregate aggregate, int request, int[] channels) {
			// The one-argument overload passes -1 so that the group is resolved lazily inside.
			StringBuilder source = new StringBuilder(
					"    private void updateMarginal" + request
							+ "(long n) {\n        updateMarginal" + request
							+ "(n, -1);\n    }\n\n    private void updateMarginal" + request
							+ "(long n, int g) {\n");
			if (kernel.boundedGroups) {
				source.append("        if (groupSink != null) {\n");
				for (int i = 0; i < aggregate.groupCols.length; i++) {
					source.append("            boundedGroupInput[").append(i).append("] = v")
							.append(aggregate.groupCols[i]).append(";\n");
				}
				// With no channels, a single call with channel -1 still hands the row's group keys
				// to the sink.
				if (channels.length == 0) {
					source.append("            groupSink.addChannel(boundedGroupInput, -1, -1L, 1L);\n");
				}
				for (int channel : channels) {
					source.append("            groupSink.addChannel(boundedGroupInput, ").append(channel)
							.append(", ").append(aggregateInputValue(aggregate.outputs[channel]))
							.append(", n);\n");
				}
				source.append("            return;\n        }\n");
			}
			// A negative g means the caller has not resolved the group yet.
			source.append("        if (g < 0) g = marginalGroup();\n");
			for (int i : channels) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				String value = "v" + output.col;
				switch (output.kind) {
				case 0:
					source.append("        agC").append(i).append("[g] = Math.addExact(agC").append(i)
							.append("[g], n);\n");
					break;
				case 1:
					source.append("        if (").append(aggregateInputPresent(value))
							.append(") agC").append(i).append("[g] = Math.addExact(agC").append(i)
							.append("[g], n);\n");
					break;
				case 2:
					// Count distinct also ignores n; each bound value counts at most once per
					// group.
					emitCountDistinctUpdate(source, output, i, value);
					break;
				case 3:
				case 6:
					source.append("        if (").append(aggregateInputPresent(value))
							.append(") hooks.accumulateNumericWeighted(").append(i).append(", g, ")
							.append(value).append(", n);\n");
					break;
				case 7:
				case 8:
					// Kind 7 passes true to replacesWinner and kind 8 passes false. Until agB is
					// set, the first bound value wins unconditionally.
					source.append("        if (").append(aggregateInputPresent(value)).append(" && (!agB")
							.append(i)
							.append("[g] || hooks.replacesWinner(").append(value).append(", agW").append(i)
							.append("[g], ").append(output.kind == 7)
							.append(", hooks.aggregatePositionMask(").append(i).append(")))) { agW").append(i)
							.append("[g] = ").append(value).append("; agB").append(i).append("[g] = true; }\n");
					break;
				case 9:
				case 10:
					if (output.hookDistinct) {
						source.append("        if (").append(aggregateInputPresent(value))
								.append(") hooks.accumulateDistinct(").append(i).append(", g, ")
								.append(value).append(");\n");
					} else {
						// The value is accumulated only when the set reports it new for the group.
						// The weight n is ignored, so a duplicate contributes once.
						source.append("        if (").append(aggregateInputPresent(value)).append(" && agD")
								.append(i).append("[g].add(").append(value)
								.append(")) hooks.accumulateNumeric(").append(i).append(", g, ")
								.append(value).append(");\n");
					}
					break;
				default:
					// Marginal evaluation supports only the kinds above, and any other kind fails
					// while emitting.
					throw new IllegalStateException("unsupported marginal aggregate");
				}
			}
			source.append("    }\n\n");
			methods.add(source.toString());
		}
	}

}
