/*
 * Estimates the work of the first producer in a lowered aggregate kernel and describes it for plan
 * output. quote inspects the producer node and its schedule and returns null for shapes it cannot
 * price. Otherwise it derives low and high row counts from adjacency cardinalities or from the
 * generic cost description. work then adds the row, hashing, sorting and worker-start costs
 * implied by the record's storage, parallel and hashing settings, with counts clamped to
 * Double.MAX_VALUE.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.OptionalLong;

import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Cost quotes for the first producer in a lowered kernel's pipeline.
 */
record NativeAggregateKernelInput(
		SlotPlan input,
		LmdbNativeKernelLowering.Lowered lowered,
		boolean interpreted,
		boolean parallel,
		int workers,
		NativeAggregatePhysicalPlan.Retention storage,
		boolean requiresHashing) implements NativeAggregatePhysicalPlan.Producer {

	@Override
	public String properties() {
		// Builds a display string only: the producer class, the direction and demand for wildcard
		// enumeration, the schedule masks and channels, and the record's flags.
		LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
		LmdbNativeProducerSchedule schedule = lowered.kernel.producerSchedules.forNode(producer);
		String projection = schedule == null
				? "none"
				: "outputs=" + grains(schedule.outputMask) + ",programs=" + grains(schedule.programMask())
						+ ",channels=" + Arrays.deepToString(schedule.channels);
		return "KERNEL["
				+ "producer=" + producer.getClass().getSimpleName()
				+ (producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard
						? ",direction=" + (wildcard.bySubject ? "S" : "O") + ",demand=" + wildcard.demand
						: "")
				+ ",projection=" + projection
				+ ",interpreted=" + interpreted + ",parallel=" + parallel + ",storage=" + storage + "]";
	}

	@Override
	public NativeAggregatePhysicalPlan.Work quote(RowState row) {
		row.cancellation.check();
		LmdbNativeKernelIr.Node producer = lowered.kernel.pipeline.get(0);
		LmdbNativeProducerSchedule schedule = lowered.kernel.producerSchedules.forNode(producer);
		// A schedule that runs programs, does not aggregate, or observes the context is not
		// quoted; null lets the caller fall back.
		if (schedule != null && (schedule.programMask() != 0 || !schedule.aggregate || schedule.contextObserved)) {
			return null;
		}
		if (producer instanceof LmdbNativeKernelIr.EnumerateAdjKeys keys) {
			// Only fixed, context-free adjacency key enumerations are quoted.
			return !keys.wildcard && !keys.ctxActive() ? fixed(row, keys, schedule) : null;
		}
		if (producer instanceof LmdbNativeKernelIr.ScanQuad) {
			NativeAggregateCostQuotes.Input ordinary = NativeAggregateCostQuotes.describe(input, row,
					row.boundMask());
			return ordinary == null ? null : work(ordinary, 1, ordinary.lowRows(), ordinary.highRows());
		}
		if (!(producer instanceof LmdbNativeKernelIr.EnumerateWildcard wildcard) || wildcard.ctxActive()) {
			return null;
		}

		// Both the probe and the view are closed by try-with-resources, and a missing view means
		// no quote.
		try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation());
				NativeLmdbQuerySource.WildcardAdjacency view = probe.wildcardAdjacency(wildcard.bySubject)) {
			if (view == null) {
				return null;
			}
			// The schedule counts as roots-only when it requests only the three lowest grain bits.
			boolean rootsOnly = schedule != null && (schedule.outputMask & ~7) == 0;
			double low = 0, high = 0;
			int nonempty = 0;
			// Sums over predicates: an unknown root count aborts the quote, and an empty predicate
			// adds nothing. For example, predicates with 5 roots and 12 quads and with 0 roots,
			// under general demand, give low 5, high 12 and nonempty 1.
			for (int i = 0; i < view.predicateCount(); i++) {
				row.cancellation.check();
				OptionalLong rootCount = row.source.adjacencyKeyDomainCardinality(view.predicateAt(i),
						wildcard.bySubject);
				if (rootCount.isEmpty()) {
					return null;
				}
				long roots = rootCount.getAsLong();
				if (roots == 0) {
					continue;
				}
				nonempty++;
				// PREDICATE_ANY costs one row per predicate. NODE_ANY or roots-only costs each
				// root once. Otherwise rows range from roots to quads, and fewer quads than roots
				// gives no quote.
				if (wildcard.demand == LmdbWildcardPhysicalDemand.Demand.PREDICATE_ANY) {
					low = add(low, 1);
					high = add(high, 1);
				} else if (rootsOnly || wildcard.demand == LmdbWildcardPhysicalDemand.Demand.NODE_ANY) {
					low = add(low, roots);
					high = add(high, roots);
				} else {
					view.bind(i);
					long quads = view.quadCount();
					if (quads < roots) {
						return null;
					}
					low = add(low, roots);
					high = add(high, quads);
				}
			}
			NativeAggregateCostQuotes.Input ordinary = new NativeAggregateCostQuotes.Input(
					high, 0, view.predicateCount(), 0, 0, low, high,
					LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.SCANNED_ROW, low, high, high));
			NativeAggregatePhysicalPlan.Work work = work(ordinary, nonempty, low, high);
			// An ungrouped aggregate whose outputs are only kinds 0 and 1, plus kind 2 on the
			// predicate column, gets a replaced third Work value. For example, parallel with 3
			// workers, 2 such outputs and 10 predicates gives 1 + 4 * 2 * 10 = 81.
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
					double copies = parallel ? 1.0 + workers : 1.0;
					// Each predicate set is costed once per candidate predicate and per copy.
					return new NativeAggregatePhysicalPlan.Work(ordinary,
							work.extra(), 1.0 + copies * sets * view.predicateCount());
				}
			}
			return work;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	private NativeAggregatePhysicalPlan.Work fixed(
			RowState row, LmdbNativeKernelIr.EnumerateAdjKeys keys,
			LmdbNativeProducerSchedule schedule) {
		// The adjacency request is looked up by the producer's index. An unknown root count is
		// held as -1.
		LmdbNativeKernelBindings.AdjacencyRequest request = lowered.bindings.adjacencies[keys.adjacency];
		try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation())) {
			NativeLmdbQuerySource.NativeAdjacency view = probe.adjacency(request.predicate, request.bySubject);
			if (view == null) {
				return null;
			}
			row.cancellation.check();
			OptionalLong rootCount = row.source.adjacencyKeyDomainCardinality(request.predicate,
					request.bySubject);
			long roots = rootCount.orElse(-1L);
			// With no value column, or with only the low grain bits requested, each root yields
			// one row, so roots bounds both ends.
			boolean rootsOnly = keys.valueCol < 0 || schedule != null && (schedule.outputMask & ~7) == 0;
			if (rootsOnly) {
				return roots < 0 ? null : work(new NativeAggregateCostQuotes.Input(
						roots, roots, 1, 0, 0), 1, roots, roots);
			}
			long quads = view.quadCount();
			// An unknown root count, or fewer quads than roots, falls back to the generic
			// description.
			if (roots < 0 || quads < roots) {
				NativeAggregateCostQuotes.Input ordinary = NativeAggregateCostQuotes.describe(input, row,
						row.boundMask());
				return ordinary == null ? null : work(ordinary, 1, ordinary.lowRows(), ordinary.highRows());
			}
			return work(new NativeAggregateCostQuotes.Input(
					quads, 0, 1, 0, 0, roots, quads,
					LmdbNativeCostVector.bounds(LmdbNativeCostVector.Feature.SCANNED_ROW, roots, quads, quads)),
					1, roots, quads);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	private NativeAggregatePhysicalPlan.Work work(
			NativeAggregateCostQuotes.Input input, int planes, double low, double high) {
		// Row cost uses the interpreted or the generated feature. Hash, sort and worker-start
		// features are added only when the settings call for them.
		LmdbNativeCostVector.Builder extra = LmdbNativeCostVector.builder().add(
				interpreted
						? LmdbNativeCostVector.Feature.INTERPRETED_ROW
						: LmdbNativeCostVector.Feature.GENERATED_ROW,
				Math.min(Double.MAX_VALUE, low), Math.min(Double.MAX_VALUE, high), high);
		if (storage == NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE && requiresHashing
				&& lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate) {
			// One key channel for a grouped aggregate, plus one for each distinct output. For
			// example, grouped with one distinct output and high 1000 gives 2000 hash attempts, an
			// upper bound of 6000 serial or 18000 parallel, and up to 4000 more probes when
			// parallel.
			int keyChannels = aggregate.groupCols.length == 0 ? 0 : 1;
			for (int i = 0; i < aggregate.outputs.length; i++) {
				LmdbNativeKernelIr.AggregateOutput output = aggregate.outputs[i];
				if (output.isDistinctKind() || output.kind == 11
						&& lowered.bindings.groupLayout.outs[i].spec.distinct) {
					keyChannels++;
				}
			}
			double attempts = multiply(high, keyChannels);
			double attemptsHigh = LmdbNativeCostVector.upperMultiply(high, keyChannels);
			extra.add(LmdbNativeCostVector.Feature.HASH_BUILD_ROW, 0, attempts,
					LmdbNativeCostVector.upperMultiply(parallel ? 9.0 : 3.0, attemptsHigh));
			if (parallel) {
				extra.add(LmdbNativeCostVector.Feature.HASH_PROBE, 0, multiply(2.0, attempts),
						LmdbNativeCostVector.upperMultiply(2.0, attemptsHigh));
			}
		}
		if ((storage == NativeAggregatePhysicalPlan.Retention.RESIDENT_STATE
				|| storage == NativeAggregatePhysicalPlan.Retention.STREAMING)
				&& lowered.kernel.terminal.mods.orderKeys != null
				&& lowered.kernel.terminal instanceof LmdbNativeKernelIr.Aggregate aggregate) {
			// An ungrouped result is one row and costs no comparisons; otherwise high groups cost
			// n log2 n, so 8 groups give 24.
			double groups = aggregate.groupCols.length == 0 ? 1 : high;
			double comparisons = groups <= 1 ? 0 : multiply(groups, Math.log(groups) / Math.log(2.0));
			extra.add(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, 0, comparisons,
					groups <= 1 ? 0
							: LmdbNativeCostVector.upperMultiply(groups, Math.log(groups) / Math.log(2.0)));
		}
		// Workers are charged only when there is at least one row and at least one nonempty plane.
		if (parallel && high > 0 && planes > 0) {
			extra.add(LmdbNativeCostVector.Feature.WORKER_START, Math.min(1.0, workers), workers, workers);
		}
		return new NativeAggregatePhysicalPlan.Work(input, extra.build());
	}

	private static double add(double left, double right) {
		return Math.min(Double.MAX_VALUE, left + right);
	}

	private static double multiply(double left, double right) {
		// A zero factor returns exactly 0 without multiplying.
		return left == 0 || right == 0 ? 0 : Math.min(Double.MAX_VALUE, left * right);
	}

	/**
	 * Lists the names of grains whose ordinal bit is set, in enum order and comma-separated; mask
	 * 0 gives "[]".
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
