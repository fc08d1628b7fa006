/*
 * Acts as the Producer for a lowered native kernel, quoting the work of running that kernel for
 * the current row. properties describes the kernel's first pipeline node and its producer
 * schedule. quote picks an estimate by the type of that node: fixed adjacency keys go to fixed,
 * quad scans to the generic cost description, and wildcard enumeration to a probe of each
 * predicate's key-domain cardinality. work adds feature costs to each base Input for row
 * execution, hash building, sorting and worker start-up, depending on storage, key properties and
 * parallelism. A null quote means no estimate could be formed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.OptionalLong;

import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregatePhysicalPlan.KeyProperties;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregatePhysicalPlan.Producer;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregatePhysicalPlan.Retention;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeAggregatePhysicalPlan.Work;

record NativeAggregateKernelInput(
		SlotPlan input,
		LmdbNativeKernelLowering.Lowered lowered,
		boolean interpreted,
		boolean parallel,
		Retention storage,
		KeyProperties keyProperties)
implements Producer {

	@Override
	public String properties() {
		// The first pipeline node is treated as the producer. When it has no schedule, the
		// projection is written as "none".
		LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
		LmdbNativeProducerSchedule schedule = lowered.kernel.producerSchedules.forNode(producer);
		String projection = schedule == null
				? "none"
				: "outputs=" + grains(schedule.outputMask) + ",programs=" + grains(schedule.programMask())
						+ ",channels=" + Arrays.deepToString(schedule.channels);
		// Yields, for example,
		// "KERNEL[producer=ScanQuad,projection=none,interpreted=false,parallel=true,storage=STREAMING]";
		// only a wildcard producer adds direction S or O and its demand.
		return "KERNEL[producer=" + producer.getClass().getSimpleName()
				+ (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard
						? ",direction=" + (wildcard.bySubject ? "S" : "O") + ",demand="
								+ wildcard.demand
						: "")
				+ ",projection=" + projection
				+ ",interpreted=" + interpreted + ",parallel=" + parallel
				+ ",storage=" + storage + "]";
	}

	@Override
	public Work quote(RowState row) {
		// Checks cancellation before any probe is opened.
		row.cancellation.check();
		LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
		LmdbNativeProducerSchedule schedule = lowered.kernel.producerSchedules.forNode(producer);
		// Declines when the schedule runs programs, is not an aggregate schedule, or observes the
		// context.
		if (schedule != null && (schedule.programMask() != 0 || !schedule.aggregate
				|| schedule.contextObserved)) {
			return null;
		}
		if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
			// Wildcard or context-active adjacency keys decline; the others are estimated by
			// fixed.
			return keys.wildcard || keys.ctxActive() ? null : fixed(row, keys, schedule);
		}
		// A quad scan takes its row bounds from the generic description over the row's bound mask,
		// as a single plane.
		if (producer instanceof LmdbNativeKernelIr.ScanQuad) {
			NativeAggregateCostQuotes.Input ordinary = NativeAggregateCostQuotes.describe(input, row,
					row.boundMask());
			return ordinary == null ? null
					: work(ordinary, 1, ordinary.lowRows(), ordinary.highRows());
		}
		// Any node type not matched above, and any wildcard with an active context, declines.
		if (!(producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) || wildcard.ctxActive()) {
			return null;
		}
		// The try-with-resources closes both view and probe; a missing wildcard view declines.
		try (var probe = row.source.newProbe();
				var view = probe.wildcardAdjacency(wildcard.bySubject)) {
			if (view == null) {
				return null;
			}
			// Counts as roots-only when the output mask sets no bit above the lowest three.
			boolean rootsOnly = schedule != null && (schedule.outputMask & ~7) == 0;
			double low = 0;
			double high = 0;
			int nonempty = 0;
			// Empty predicates are skipped and not counted, and a predicate with unknown
			// cardinality declines the whole quote. Example for a general demand with roots 3 and
			// quads 10 on one predicate and 0 roots on another: low 3, high 10, nonempty 1.
			for (int ordinal = 0; ordinal < view.predicateCount(); ordinal++) {
				row.cancellation.check();
				java.util.OptionalLong rootCount = row.source.adjacencyKeyDomainCardinality(
						view.predicateAt(ordinal), wildcard.bySubject);
				if (rootCount.isEmpty()) {
					return null;
				}
				long roots = rootCount.getAsLong();
				if (roots == 0) {
					continue;
				}
				nonempty++;
				if (wildcard.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					low = add(low, 1);
					high = add(high, 1);
				} else if (rootsOnly
						|| wildcard.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					low = add(low, roots);
					high = add(high, roots);
				} else {
					view.bind(ordinal);
					long quads = view.quadCount();
					// A quad count below the root count would put the high bound under the low
					// one, so the quote is declined.
					if (quads < roots) {
						return null;
					}
					low = add(low, roots);
					high = add(high, quads);
				}
			}
			NativeAggregateCostQuotes.Input input = new NativeAggregateCostQuotes.Input(
					high, 0, view.predicateCount(), 0, 0, low, high,
					LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.SCANNED_ROW,
							low, high, high));
			Work work = work(input, nonempty, low, high);
			// An ungrouped aggregate whose outputs are only kinds 0 or 1, or kind 2 on the
			// wildcard predicate column, gets retained rows of 1 + copies × sets × predicates. For
			// example, with 4 configured threads in parallel, 2 sets and 5 predicates the result
			// is 1 + 5·2·5 = 51.
			if (lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate
					&& aggregate.groupCols.length == 0) {
				boolean predicateSetsOnly = true;
				int sets = 0;
				for (LmdbNativeKernelIr.AggregateOutput output : aggregate.outputs) {
					if (output.kind == 2 && output.col == wildcard.predicateCol) {
						sets++;
					} else if (output.kind != 1 && output.kind != 0) {
						predicateSetsOnly = false;
					}
				}
				if (predicateSetsOnly) {
					double copies = parallel
							? 1 + LmdbNativeParallelPipelines.configuredThreads()
							: 1;
					return new Work(input, work.extra(),
							1 + copies * sets * (double) view.predicateCount());
				}
			}
			return work;
		} catch (IOException failure) {
			throw new QueryEvaluationException(failure);
		}
	}

	/**
	 * Estimates one bound adjacency. Unknown cardinality becomes -1. Roots-only output, from no
	 * value column or a low-bits-only mask, quotes exactly the root count or declines. Otherwise
	 * it quotes roots..quads when quads ≥ roots, and falls back to the generic description when
	 * that check fails.
	 */
	private Work fixed(RowState row, LmdbNativeKernelIr.EnumerateAdjKeys keys,
			LmdbNativeProducerSchedule schedule) {
		LmdbNativeKernelBindings.AdjacencyRequest request = lowered.bindings.adjacencies[keys.adjacency];
		try (var probe = row.source.newProbe()) {
			var view = probe.adjacency(request.predicate, request.bySubject);
			if (view == null) {
				return null;
			}
			row.cancellation.check();
			java.util.OptionalLong rootCount = row.source.adjacencyKeyDomainCardinality(
					request.predicate, request.bySubject);
			long roots = rootCount.orElse(-1);
			boolean rootsOnly = keys.valueCol < 0
					|| schedule != null && (schedule.outputMask & ~7) == 0;
			if (rootsOnly) {
				return roots < 0 ? null
						: work(new NativeAggregateCostQuotes.Input(roots, roots, 1, 0, 0),
								1, roots, roots);
			}
			long quads = view.quadCount();
			if (roots >= 0 && quads >= roots) {
				return work(new NativeAggregateCostQuotes.Input(quads, 0, 1, 0, 0, roots, quads,
						LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.SCANNED_ROW,
								roots, quads, quads)), 1, roots, quads);
			}
			NativeAggregateCostQuotes.Input ordinary = NativeAggregateCostQuotes.describe(input, row,
					row.boundMask());
			return ordinary == null ? null
					: work(ordinary, 1, ordinary.lowRows(), ordinary.highRows());
		} catch (IOException failure) {
			throw new QueryEvaluationException(failure);
		}
	}

	/**
	 * Every quote gets a per-row cost, interpreted or generated, of low..high. Example for
	 * hashing: high 100, grouped, with one distinct output gives 2 key channels and 200 attempts,
	 * with a last value of 600 serially or 1800 in parallel, plus 400 probes in parallel.
	 */
	private Work work(NativeAggregateCostQuotes.Input input, int planes, double low, double high) {
		LmdbNativeCostVector.Builder extra = LmdbNativeCostVector.builder()
				.add(interpreted ? LmdbNativeCostVector.Feature.INTERPRETED_ROW
						: LmdbNativeCostVector.Feature.GENERATED_ROW, low, high, high);
		if (storage == Retention.RESIDENT_STATE && keyProperties.requiresHashing()
				&& lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate) {
			int keyChannels = aggregate.groupCols.length == 0 ? 0 : 1;
			for (int index = 0; index < aggregate.outputs.length; index++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[index];
				// Kind 11 counts as a key channel only when its group layout spec is distinct.
				if (output.isDistinctKind() || output.kind == 11
						&& lowered.bindings.groupLayout.outs[index].spec.distinct) {
					keyChannels++;
				}
			}
			double attempts = multiply(high, keyChannels);
			extra.add(LmdbNativeCostVector.Feature.HASH_BUILD_ROW, 0, attempts,
					multiply(parallel ? 9 : 3, attempts));
			if (parallel) {
				extra.add(LmdbNativeCostVector.Feature.HASH_PROBE, 0, multiply(2, attempts),
						multiply(2, attempts));
			}
		}
		if ((storage == Retention.RESIDENT_STATE || storage == Retention.STREAMING)
				&& lowered.kernel.terminal.mods.orderKeys != null
				&& lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate) {
			// Ungrouped output sorts one group and so costs nothing; otherwise high groups cost
			// n·log2 n, for example 8 groups give 24 comparisons.
			double groups = aggregate.groupCols.length == 0 ? 1 : high;
			double comparisons = groups <= 1 ? 0 : multiply(groups, Math.log(groups) / Math.log(2));
			extra.add(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 0, comparisons, comparisons);
		}
		// Worker start-up is charged only when some rows and planes are expected, ranging from at
		// most one thread to all configured threads.
		if (parallel && high > 0 && planes > 0) {
			int threads = LmdbNativeParallelPipelines.configuredThreads();
			extra.add(LmdbNativeCostVector.Feature.WORKER_START, Math.min(1, threads), threads,
					threads);
		}
		return new Work(input, extra.build());
	}

	/**
	 * Saturates at Double.MAX_VALUE, so a sum of finite estimates stays finite.
	 */
	private static double add(double left, double right) {
		return Math.min(Double.MAX_VALUE, left + right);
	}

	/**
	 * A zero factor short-circuits to 0, which also keeps 0 × infinity from producing NaN; other
	 * products are clamped to Double.MAX_VALUE.
	 */
	private static double multiply(double left, double right) {
		return left == 0 || right == 0 ? 0
				: Math.min(Double.MAX_VALUE, left * right);
	}

	/**
	 * Lists the Grain constants whose ordinal bit is set, in declaration order, comma-separated; a
	 * zero mask renders "[]".
	 */
	private static String grains(int mask) {
		StringBuilder result = new StringBuilder("[");
		for (LmdbNativeKernelIr.Grain grain : LmdbNativeKernelIr.Grain.values()) {
			if ((mask & (1 << grain.ordinal())) != 0) {
				if (result.length() > 1) {
					result.append(',');
				}
				result.append(grain);
			}
		}
		return result.append(']').toString();
	}
}
