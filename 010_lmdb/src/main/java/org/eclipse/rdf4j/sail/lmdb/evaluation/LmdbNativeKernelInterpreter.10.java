package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelCancellation;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelHooks;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Interprets a LmdbNativeKernelIr kernel and holds per-run state. Rows go to orderedRows when it
 * is set and otherwise to out, which holds outCount rows of stride longs each.
 */
@Experimental
final class LmdbNativeKernelInterpreter implements JaninoKernel {

	private final LmdbNativeKernelIr.Kernel kernel;
	private final LmdbNativeKernelIr.Aggregate aggregate;
	private final LmdbNativeKernelIr.Emit emit;
	private final int stride;
	private final boolean telemetry;

	private KernelContext context;
	private KernelHooks hooks;
	private KernelHooks keyHooks;
	private KernelCancellation cancel;
	private long[] v;
	private long[] out;
	private int outCount;
	private long[] rowScratch;
	private KernelOrderSink orderedRows;
	private KernelGroupSink groupSink;
	private long[] boundedGroupInput;
	private long[] boundedCountInput;
	private KernelRuntime.LongIntMap groups;
	private KernelRuntime.RowSet groupKeys;
	private long[] groupScratch;
	private int accCap;
	private int distinctExpected;
	/**
	 * Accumulators are indexed [output][group]. An output's array is null when that output does
	 * not use it, and every non-null array is grown to accCap by ensure.
	 */
	private long[][] agC;
	private KernelRuntime.LongHashSet[][] agD;
	private long[][] agL;
	private boolean[][] agB;
	private long[][] agW;
	private double[][] agM;
	/**
	 * When set for an ordered-domain distinct output, distinct values are counted as changes from
	 * the previous value in agL/agB/agC, with no hash set.
	 */
	private boolean[] agO;
	private KernelRuntime.AggregateMemory aggregateMemory;
	private boolean chargeAggregateOutput;
	/**
	 * Streaming-group state for input sorted on the single group column. Only the current group is
	 * kept.
	 */
	private boolean sgSeen;
	private long sgKey;
	private long[] sgC;
	private long[] sgL;
	private boolean[] sgB;

	private final List<LmdbNativeKernelIr.Node> filterSites = new ArrayList<>();
	private final List<LmdbNativeKernelIr.FilterInConstants> sipFilterSites = new ArrayList<>();
	private final List<LmdbNativeKernelIr.EnumerateDomain> sipDrivenSites = new ArrayList<>();
	private final List<LmdbNativeKernelIr.EnumerateAdjKeys> implicitSipDrivenSites = new ArrayList<>();
	private final List<LmdbNativeKernelIr.Node> sipBatchProbeSites = new ArrayList<>();

	private void updateBoundedCounts(long weight) {
		// Fast path for one group column and one non-distinct output. Unbound values are passed as
		// -1 and COUNT(*) passes 0, which is the same encoding the general path below uses.
		if (aggregate.groupCols.length == 1 && aggregate.outputs.length == 1
				&& aggregate.outputs[0].kind != 2) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[0];
			long value = output.kind == 0 ? 0L : v[output.col];
			groupSink.addSingleCount(v[aggregate.groupCols[0]],
					output.kind != 0 && !KernelHooks.isBoundValue(hooks, value)
							? -1L
							: value,
					weight);
			return;
		}
		for (int i = 0; i < aggregate.groupCols.length; i++) {
			boundedGroupInput[i] = v[aggregate.groupCols[i]];
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			long value = output.kind == 0 ? 0L : v[output.col];
			boundedCountInput[i] = output.kind != 0
					&& !KernelHooks.isBoundValue(hooks, value) ? -1L : value;
		}
		groupSink.add(boundedGroupInput, boundedCountInput, weight);
	}

	/**
	 * Folds the current row in v into its group's accumulators. With no group columns, every row
	 * lands in group 0.
	 */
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
		// Must run before any agX[i][g] access, because it grows the arrays and creates the
		// group's hash set.
		ensure(g);
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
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
						// Counting changes only counts distinct values when equal values arrive
						// next to each other. sameRdfTerm is used because equal terms can have
						// different ids.
						if (agO[i]) {
							if (agB[i][g] && keyHooks.sameRdfTerm(agL[i][g], value)) {
								break;
							}
							agL[i][g] = value;
							agB[i][g] = true;
							agC[i][g]++;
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
					// Minimum. The default case keeps the maximum the same way, and agB marks
					// whether any numeric value has been seen yet.
					double t = hooks.doubleValue(value, hooks.aggregatePositionMask(i));
					if (!agB[i][g] || t < agM[i][g]) {
						agM[i][g] = t;
						agB[i][g] = true;
					}
				}
				break;
			case 7:
			case 8:
				// Kinds 7 and 8 share the winner logic. replacesWinner is told which kind it is
				// through its third argument.
				if (KernelHooks.isBoundValue(hooks, value)
						&& (!agB[i][g] || hooks.replacesWinner(value, agW[i][g],
								output.kind == 7,
								hooks.aggregatePositionMask(i)))) {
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
				} else if (KernelHooks.isBoundValue(hooks, value) && agD[i][g].add(value)) {
					hooks.accumulateNumeric(i, g, value);
				}
				break;
			case 11:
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

	/**
	 * Grows the accumulators so that index g is valid. The loop stops once cap > g, so for g ==
	 * accCap the capacity grows at least once.
	 */
	private void ensure(int g) {
		if (g >= accCap) {
			int cap = accCap;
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
			// Bytes are reserved before anything is allocated. If a copy fails, both reservations
			// are released and the old arrays stay in place, so the state stays consistent.
			long stagingBytes = Math.multiplyExact(6L, arrayBytes(outputs, Long.BYTES));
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
				releaseAggregateBytes(stagingBytes);
				releaseAggregateBytes(replacementBytes);
				throw problem;
			}
			for (int i = 0; i < outputs; i++) {
				agC[i] = replacementC[i];
				agD[i] = replacementD[i];
				agL[i] = replacementL[i];
				agB[i] = replacementB[i];
				agW[i] = replacementW[i];
				agM[i] = replacementM[i];
			}
			// Old arrays are released only after the swap, so during growth old and new arrays are
			// both charged.
			releaseAggregateBytes(oldBytes);
			releaseAggregateBytes(stagingBytes);
			accCap = cap;
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			// Sets are created lazily per group. Ordered-domain distinct outputs never get one.
			if (agD[i] != null && agD[i][g] == null
					&& (output.kind != 2
							|| output.orderedDomain < 0 || !agO[i])) {
				agD[i][g] = new KernelRuntime.LongHashSet(distinctExpected, keyHooks,
						aggregateMemory, KernelRuntime.cancellationPoll(cancel));
			}
		}
	}

	private static long arrayBytes(long elements, long elementBytes) {
		return KernelRuntime.aggregateArrayBytes(elements, elementBytes);
	}

	private void updateStreaming() {
		// Assumes rows arrive sorted by this column. A key change closes the previous group, and
		// that group is never reopened.
		long k = v[aggregate.groupCols[0]];
		if (!sgSeen) {
			sgSeen = true;
			sgKey = k;
		} else if (!keyHooks.sameRdfTerm(sgKey, k)) {
			emitStreamingGroup();
			for (int i = 0; i < aggregate.outputs.length; i++) {
				sgC[i] = 0;
				sgB[i] = false;
				// -1 together with sgB false means no last value for the change count.
				sgL[i] = -1;
			}
			sgKey = k;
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
				// the distinct count over a sorted group is the number of value changes
				long value = v[output.col];
				if (KernelHooks.isBoundValue(hooks, value)
						&& (!sgB[i] || !keyHooks.sameRdfTerm(sgL[i], value))) {
					sgB[i] = true;
					sgL[i] = value;
					sgC[i]++;
				}
				break;
			}
		}
	}

	private void emitStreamingGroup() {
		// HAVING is evaluated against the accumulated counter. The row is the group key at 0,
		// followed by each output at outputOffset(i).
		if (aggregate.having == null || compare(sgC[aggregate.having.outputIndex],
				aggregate.having.op, aggregate.having.threshold)) {
			rowScratch[0] = sgKey;
			for (int i = 0; i < aggregate.outputs.length; i++) {
				rowScratch[aggregate.outputOffset(i)] = sgC[i];
			}
			appendRow();
		}
	}

	private void emitHashedGroup(int g) {
		if (aggregate.having != null) {
			int hi = aggregate.having.outputIndex;
			long acc = aggregate.outputs[hi].kind == 2
					? distinctCount(aggregate.outputs[hi], hi, g)
					: agC[hi][g];
			if (!compare(acc, aggregate.having.op, aggregate.having.threshold)) {
				return;
			}
		}
		if (aggregate.groupCols.length == 1) {
			rowScratch[0] = groups.keyAt(g);
		} else if (aggregate.groupCols.length > 1) {
			for (int i = 0; i < aggregate.groupCols.length; i++) {
				rowScratch[i] = groupKeys.value(g, i);
			}
		}
		for (int i = 0; i < aggregate.outputs.length; i++) {
			LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
			int target = aggregate.outputOffset(i);
			switch (output.kind) {
			case 0:
			case 1:
				rowScratch[target] = agC[i][g];
				break;
			case 2:
				// Hook-managed results are emitted as the group ordinal g, which the hooks resolve
				// later.
				rowScratch[target] = output.hookDistinct ? g : distinctCount(output, i, g);
				break;
			case 3:
			case 6:
			case 9:
			case 10:
			case 11:
				// emitted as the group ordinal
				rowScratch[target] = g;
				break;
			case 7:
			case 8:
				rowScratch[target] = agB[i][g] ? agW[i][g] : -1L;
				break;
			default:
				// -1 marks "no value". doubleToLongBits collapses every NaN to one canonical
				// pattern, so it never returns -1 and the two cannot be confused.
				rowScratch[target] = agB[i][g]
						? Double.doubleToLongBits(agM[i][g])
						: -1L;
				break;
			}
		}
		appendRow();
	}

	private long distinctCount(LmdbNativeKernelIr.AggregateOutput output, int index, int g) {
		if (output.orderedDomain >= 0 && agO[index]) {
			return agC[index][g];
		}
		KernelRuntime.LongHashSet set = agD[index][g];
		// A group without a set counts as zero distinct values.
		return set == null ? 0L : set.size();
	}

	/**
	 * op codes: 0 ==, 1 !=, 2 <, 3 <=, 4 >, and any other value >=.
	 */
	private static boolean compare(long acc, int op, long threshold) {
		switch (op) {
		case 0:
			return acc == threshold;
		case 1:
			return acc != threshold;
		case 2:
			return acc < threshold;
		case 3:
			return acc <= threshold;
		case 4:
			return acc > threshold;
		default:
			return acc >= threshold;
		}
	}

	private void appendRow() {
		// An ordered sink takes rows directly, so out is never grown or charged in that case.
		if (orderedRows != null) {
			orderedRows.add(rowScratch);
			return;
		}
		KernelRuntime.checkMaterializationCapacity(cancel, outCount);
		// The check uses long arithmetic so that outCount + 1 cannot overflow. For example, with
		// stride 3 and out.length 12 the buffer holds 4 rows, and the fifth row triggers growth.
		if (outCount + 1L > out.length / stride) {
			if (!chargeAggregateOutput) {
				out = Arrays.copyOf(out, out.length * 2);
			} else {
				int oldLength = out.length;
				int newLength = KernelRuntime.checkedDoubleCapacity(oldLength);
				long oldBytes = arrayBytes(oldLength, Long.BYTES);
				long newBytes = arrayBytes(newLength, Long.BYTES);
				reserveAggregateBytes(newBytes);
				long[] replacement;
				try {
					replacement = Arrays.copyOf(out, newLength);
				} catch (RuntimeException | Error problem) {
					releaseAggregateBytes(newBytes);
					throw problem;
				}
				out = replacement;
				releaseAggregateBytes(oldBytes);
			}
		}
		System.arraycopy(rowScratch, 0, out, outCount * stride, stride);
		outCount++;
	}

	/**
	 * A group sink finishes on its own, and neither the buffered groups nor the output mods are
	 * applied.
	 */
	private void flush() {
		if (groupSink != null) {
			groupSink.finish();
			return;
		}
		if (aggregate == null) {
			applyOutputMods(emit.mods);
			return;
		}
		if (streamingGroups()) {
			if (sgSeen) {
				emitStreamingGroup();
			}
		} else if (aggregate.groupCols.length == 0) {
			ensure(0);
			emitHashedGroup(0);
		} else if (aggregate.groupCols.length == 1) {
			int n = groups.size();
			for (int g = 0; g < n; g++) {
				// Polls once per emitted group so that cancellation is honoured on large group
				// tables.
				poll();
				emitHashedGroup(g);
			}
		} else {
			int n = groupKeys.size();
			for (int g = 0; g < n; g++) {
				poll();
				emitHashedGroup(g);
			}
		}
		applyOutputMods(aggregate.mods);
	}

	private void applyOutputMods(LmdbNativeKernelIr.OutputMods mods) {
		if (orderedRows != null) {
			orderedRows.finish();
			return;
		}
		if (mods.orderKeys != null) {
			KernelHooks order = mods.valueOrder ? hooks : null;
			if (mods.limit >= 0) {
				// Top-k keeps limit + offset rows so the offset can still be dropped afterwards.
				// For example, with limit 10 and offset 5, 15 rows are kept, 5 are dropped and 10
				// remain.
				int cap = NativeSliceMath.boundedInt(NativeSliceMath.limitPlusOffset(mods.limit, mods.offset));
				outCount = KernelRuntime.topKRows(out, outCount, stride, mods.orderKeys, mods.descending, order, cap);
			} else {
				KernelRuntime.sortRows(out, outCount, stride, mods.orderKeys, mods.descending, order);
			}
		}
		if (mods.offset > 0) {
			int offset = NativeSliceMath.boundedInt(mods.offset);
			// The drop is clamped to outCount. The remaining rows are shifted to the front of out.
			int drop = Math.min(outCount, offset);
			System.arraycopy(out, drop * stride, out, 0, (outCount - drop) * stride);
			outCount -= drop;
		}
		if (mods.limit >= 0) {
			int limit = NativeSliceMath.boundedInt(mods.limit);
			if (outCount > limit) {
				outCount = limit;
			}
		}
	}

	/**
	 * Returns the site's index, which serves as its id. The lists only grow, so ids stay stable.
	 */
	private int registerFilterSite(LmdbNativeKernelIr.Node node) {
		filterSites.add(node);
		return filterSites.size() - 1;
	}

	private int registerSipFilter(LmdbNativeKernelIr.FilterInConstants filter) {
		sipFilterSites.add(filter);
		return sipFilterSites.size() - 1;
	}

	private int registerSipDriven(LmdbNativeKernelIr.EnumerateDomain enumerate) {
		sipDrivenSites.add(enumerate);
		return sipDrivenSites.size() - 1;
	}

	private int registerImplicitSipDriven(LmdbNativeKernelIr.EnumerateAdjKeys enumerate) {
		implicitSipDrivenSites.add(enumerate);
		return implicitSipDrivenSites.size() - 1;
	}

	private int registerSipBatchProbe(LmdbNativeKernelIr.Node probe) {
		sipBatchProbeSites.add(probe);
		return sipBatchProbeSites.size() - 1;
	}

	private void fireBindTelemetry() {
		// Runs only when telemetry is on. Null consumers get default labels.
		if (!telemetry) {
			return;
		}
		LmdbFusedKernelRuntime.markNestedKernelFactorization();
		for (int i = 0; i < kernel.requirements.domains; i++) {
			LmdbFusedKernelRuntime.installExactDomain(i, "keyDomain[" + i + "]",
					"KernelContext.keyDomains[" + i + "]", context.keyDomains[i],
					context.keyDomainOffsets[i], context.keyDomainLengths[i]);
		}
		for (LmdbNativeKernelIr.FilterInConstants filter : sipFilterSites) {
			LmdbFusedKernelRuntime.registerDomainConsumer(filter.domain,
					filter.consumer == null ? "exact-membership" : filter.consumer);
		}
		for (LmdbNativeKernelIr.EnumerateDomain enumerate : sipDrivenSites) {
			LmdbFusedKernelRuntime.registerDomainConsumer(enumerate.domain,
					enumerate.consumer == null ? "domain-driven" : enumerate.consumer);
		}
		for (LmdbNativeKernelIr.Node batch : sipBatchProbeSites) {
			if (batch instanceof LmdbNativeKernelIr.SipDomainProbe) {
				LmdbNativeKernelIr.SipDomainProbe probe =
						(LmdbNativeKernelIr.SipDomainProbe) batch;
				LmdbFusedKernelRuntime.registerDomainConsumer(probe.domain,
						"BatchProbe(adjacency=" + probe.probeAdjacency + ")");
			}
		}
		for (int i = 0; i < filterSites.size(); i++) {
			LmdbNativeKernelIr.Node filter = filterSites.get(i);
			// If no stage is recorded, selected falls back to the registration index and original
			// falls back to selected.
			int selected = filter.selectedFilterStage >= 0 ? filter.selectedFilterStage : i;
			int original = filter.originalFilterStage >= 0 ? filter.originalFilterStage : selected;
			LmdbFusedKernelRuntime.recordGeneratedFilterPlacement(filterKey(filter),
					filterLabel(filter), original, selected);
		}
	}
}
