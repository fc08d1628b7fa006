/*
 * Estimates cost quotes for running a filter-free multi-join as a kernel hash join, either
 * single-threaded or across parallel workers, and returns null whenever the join or row state does
 * not qualify. Both entry points ask the lowering code for a preferred hash plan, then build
 * separate cost vectors for the build side and the probe side. Each vector is widened by
 * alternative vectors, such as plain scans or the generic multi-join path, so its low and high
 * bounds cover those costs while its expected value stays the hash plan's own. The results become
 * startup work plus either chunked producer work or open-ended output work.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVector.bounds;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVector.zero;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVectors.perRow;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVectors.productBounds;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVectors.repeated;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVectors.rowBounds;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVectors.rows;
import static org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativePlanExecutionProfile.kernelVector;

import java.util.OptionalLong;

import org.eclipse.rdf4j.sail.lmdb.evaluation.LmdbNativeCostVector.Feature;

/** Quotes LMDB kernel hash join cost for a multi-join plan. */
final class LmdbNativeKernelHashCostQuote {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private LmdbNativeKernelHashCostQuote() {
	}

	/**
	 * Produces startup, output, and residual work for materialized or pipelined row quotation.
	 */
	static LmdbNativeCostQuote quote(SlotPlan input, RowState row, Feature rowFeature,
			double outputRows, int fillRows) {
		// Declines when any slot is already bound or the input is not a multi-join; a null result
		// means no kernel hash quote is offered.
		if (row.boundMask() != 0 || !(input instanceof MultiJoinPlan join)) {
			return null;
		}
		// Residual filters are not modelled here, and chunked work needs at least one row per
		// fill.
		if (join.filters.length != 0 || fillRows < 1) {
			return null;
		}
		LmdbNativeHashJoin.KernelHashPlan plan = LmdbNativeKernelLowering.preferredRowHashPlan(join, row);
		if (plan == null) {
			return null;
		}
		double buildRows = plan.buildRowsEstimate;
		// Probe rows are estimated with mask 0L, as though no slots were bound yet.
		double probeRows = rows(plan.probe, row, 0L);
		// finite() rejects negative, NaN and infinite counts, so any such estimate declines the
		// quote.
		if (!finite(buildRows) || !finite(probeRows)) {
			return null;
		}
		LmdbNativeCostVector build = buildVector(plan, row, rowFeature);
		boolean usableOutput = outputRows > 0.0 && Double.isFinite(outputRows);
		// A non-finite or non-positive output estimate leaves output work unbounded.
		LmdbNativeCostVector producer = probeVector(plan, row, rowFeature, probeRows, outputRows);
		// Keeps the probe estimate as the expected cost but stretches the low and high bounds to
		// cover the fallback vector as well.
		producer = withAlternativeBounds(producer, fallbackVector(join, plan, row, rowFeature));
		// Startup is one OPEN plus the build cost, with its low bound pulled down to at most zero
		// by the zero() alternative.
		LmdbNativeCostVector startup = LmdbNativeCostVector.point(Feature.OPEN, 1.0)
				.plus(withAlternativeBounds(build, zero()));
		// Without a usable output estimate, the row count is reported as NaN and the producer
		// gains an OUTPUT_MATERIALIZATION feature with expected 0 and an unbounded high.
		if (!usableOutput) {
			producer = producer.plus(bounds(Feature.OUTPUT_MATERIALIZATION, 0.0,
					0.0, Double.POSITIVE_INFINITY));
			return new LmdbNativeCostQuote(startup, producer, Double.NaN, false, false);
		}
		// With usable output, the steady work is per-row materialization, and producer work is
		// spread over outputRows in fills of fillRows rows.
		return new LmdbNativeCostQuote(startup, outputMaterialization(plan, row, outputRows),
				outputRows, false, false, new LmdbNativeCostQuote.ChunkedWork(producer, outputRows, fillRows));
	}

	/**
	 * Quotes a parallel kernel hash join; declines adjacency roots whose exact key domain has fewer than two keys per
	 * worker.
	 */
	static LmdbNativeCostQuote parallelQuote(SlotPlan input, RowState row, Feature rowFeature,
			double outputRows, int workers) {
		// Needs at least two workers and a row source, because the source answers the key-domain
		// and partition queries below.
		if (workers < 2 || row.source == null || row.boundMask() != 0
				|| !(input instanceof MultiJoinPlan join) || join.filters.length != 0) {
			return null;
		}
		LmdbNativeHashJoin.KernelHashPlan plan = LmdbNativeKernelLowering.preferredRowHashPlan(join, row);
		// Declines range probes and plans whose build and probe predicate constants are the same
		// under ==.
		if (plan == null || plan.probe.range != null
				|| plan.build.p.constant == plan.probe.p.constant) {
			return null;
		}
		// A position is fresh when it has a slot and is not constant.
		boolean subjectFresh = plan.probe.s.hasSlot() && !plan.probe.s.isConstant();
		boolean objectFresh = plan.probe.o.hasSlot() && !plan.probe.o.isConstant();
		// An adjacency root has both subject and object fresh; a run domain has one end fresh and
		// the other a slot-less constant.
		boolean adjacencyRoot = subjectFresh && objectFresh;
		boolean runDomain = (subjectFresh && plan.probe.o.isConstant() && !plan.probe.o.hasSlot())
				|| (objectFresh && plan.probe.s.isConstant() && !plan.probe.s.hasSlot());
		if (!adjacencyRoot && !runDomain) {
			return null;
		}
		double probeRows = rows(plan.probe, row, 0L);
		if (!finite(plan.buildRowsEstimate) || !finite(probeRows)) {
			return null;
		}
		// Only adjacency roots query an exact key domain; run domains always take the non-exact
		// path.
		OptionalLong keys = adjacencyRoot
				? row.source.adjacencyKeyDomainCardinality(plan.probe.p.constant, true)
				: OptionalLong.empty();
		boolean exactDomain = keys.isPresent() && keys.getAsLong() >= 0L;
		// For example, 4 workers need at least 8 keys, and 7 keys declines; the long cast keeps
		// workers * 2 from overflowing int.
		if (exactDomain && keys.getAsLong() < (long) workers * 2L) {
			return null;
		}
		// Without an exact domain, two windows per worker are assumed, so 4 workers give 8.
		long windows = exactDomain
				? LmdbNativeParallelKernelRows.rootWindowCount(keys.getAsLong(), workers)
				: (long) workers * 2L;
		// The scale is the inverse of the estimated speedup, so a speedup of 3 scales build and
		// producer work to one third.
		double scale = 1.0 / LmdbNativeStaticPrior.parallelSpeedup(
				LmdbNativeStaticPrior.ParallelShape.rows(input, row, 0L), workers);
		int target = LmdbNativeParallelPipelines.rangePartitionTarget(workers, input.estimate(row));
		// The build ceiling consults only the probe pattern, while the fallback ceiling also takes
		// the build pattern's cap.
		OptionalLong buildCeiling = replayCeiling(plan.probe, null, row, workers, target);
		OptionalLong fallbackCeiling = replayCeiling(plan.probe, plan.build, row, workers, target);
		LmdbNativeCostVector build = buildVector(plan, row, rowFeature);
		LmdbNativeCostVector producer = probeVector(plan, row, rowFeature, probeRows, outputRows);
		LmdbNativeAccessFacts probeFacts = LmdbNativeAccessFacts.forPattern(plan.probe, row.source);
		// Seek bounds move from the producer to the build, so they are counted once and then
		// replayed per window.
		if (adjacencyRoot && probeFacts != null
				&& probeFacts.quote(plan.probe.physicalMask(0L)).selectedSource() == LmdbNativeAccessFacts.Source.ADJACENCY) {
			// With adjacency access, index seeks are charged to the build phase instead of the probe.
			build = build.plus(bounds(Feature.INDEX_SEEK, producer.low(Feature.INDEX_SEEK),
					producer.expected(Feature.INDEX_SEEK), producer.high(Feature.INDEX_SEEK)));
			producer = withoutIndexSeeks(producer);
		}
		// The build is replayed once per window, bounded by the partition ceiling when one is
		// known.
		build = replayBounds(build, windows, buildCeiling).scale(scale);
		producer = withAlternativeBounds(producer, replayBounds(fallbackVector(join, plan, row, rowFeature),
				1.0, fallbackCeiling)).scale(scale);
		LmdbNativeCostVector startup = LmdbNativeCostVector.point(Feature.OPEN, 1.0)
				.plus(LmdbNativeCostVector.point(Feature.WORKER_START, workers));
		if (outputRows > 0.0 && Double.isFinite(outputRows)) {
			// Build work is charged once per window; probe work is paged by expected output page
			// rows for exact domains, and otherwise is a single one-row chunk.
			LmdbNativeCostQuote.ChunkedWork builds
					= new LmdbNativeCostQuote.ChunkedWork(build, windows, 1);
			LmdbNativeCostQuote.ChunkedWork probes;
			if (exactDomain) {
				int pageRows = LmdbNativeParallelKernelRows.expectedOutputPageRows(
						outputRows, keys.getAsLong(), workers);
				probes = new LmdbNativeCostQuote.ChunkedWork(producer, outputRows, pageRows);
			} else {
				probes = new LmdbNativeCostQuote.ChunkedWork(producer, 1.0, 1);
			}
			return new LmdbNativeCostQuote(startup, outputMaterialization(plan, row, outputRows),
					outputRows, false, false, builds.withIndependentPhase(probes));
		}
		// Unusable output estimates fold build and probe into one producer vector with open-ended
		// materialization.
		return new LmdbNativeCostQuote(startup,
				build.plus(producer).plus(bounds(Feature.OUTPUT_MATERIALIZATION, 0.0, 0.0, Double.POSITIVE_INFINITY)),
				Double.NaN, false, false);
	}

	/**
	 * Copies the bounds of every feature except INDEX_SEEK, which is not added to the builder.
	 */
	private static LmdbNativeCostVector withoutIndexSeeks(LmdbNativeCostVector vector) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (Feature feature : Feature.values()) {
			if (feature != Feature.INDEX_SEEK) {
				result.add(feature, vector.low(feature), vector.expected(feature), vector.high(feature));
			}
		}
		return result.build();
	}

	/**
	 * Access cost comes from the kernel vector unless the build pattern has a range, in which case
	 * a scan is quoted; it then gets a row ceiling and one HASH_BUILD_ROW per estimated build row.
	 */
	private static LmdbNativeCostVector buildVector(LmdbNativeHashJoin.KernelHashPlan plan, RowState row,
			Feature rowFeature) {
		LmdbNativeWork.RowBounds rows = plan.build.rowBounds(row, 0L);
		LmdbNativeCostVector access = plan.build.range == null
				? kernelVector(plan.build, row, 0L, rowFeature)
				: scanPattern(plan.build, row, 0L, rowFeature);
		// When scan sources are enabled, the scan quote only widens the bounds; the kernel
		// expectation is kept.
		if (plan.build.range == null && LmdbNativeKernelLowering.scanSourcesEnabled()) {
			access = withAlternativeBounds(access, scanPattern(plan.build, row, 0L, rowFeature));
		}
		return withRowCeiling(access, rowFeature, rows)
				.plus(rowOccurrences(Feature.HASH_BUILD_ROW, plan.buildRowsEstimate, rows));
	}

	/**
	 * Match rows are expected at outputRows and capped by the product of both sides' row bounds;
	 * an unusable estimate leaves them unbounded above.
	 */
	private static LmdbNativeCostVector probeVector(LmdbNativeHashJoin.KernelHashPlan plan, RowState row,
			Feature rowFeature, double probeRows, double outputRows) {
		LmdbNativeCostVector matches = outputRows > 0.0 && Double.isFinite(outputRows)
				? rowOccurrences(rowFeature, outputRows, outputBounds(plan, row))
				: bounds(rowFeature, 0.0, 0.0, Double.POSITIVE_INFINITY);
		LmdbNativeCostVector access = plan.probe.range == null
				? kernelVector(plan.probe, row, 0L, rowFeature)
				: scanPattern(plan.probe, row, 0L, rowFeature);
		LmdbNativeWork.RowBounds rows = plan.probe.rowBounds(row, 0L);
		return withRowCeiling(access, rowFeature, rows)
				.plus(rowOccurrences(Feature.HASH_PROBE, probeRows, rows))
				.plus(matches);
	}

	/**
	 * For example, build bounds with high 10 and probe bounds with high 20 give an output ceiling
	 * of 200.
	 */
	private static LmdbNativeWork.RowBounds outputBounds(LmdbNativeHashJoin.KernelHashPlan plan, RowState row) {
		return plan.build.rowBounds(row, 0L).times(plan.probe.rowBounds(row, 0L));
	}

	private static LmdbNativeCostVector outputMaterialization(LmdbNativeHashJoin.KernelHashPlan plan,
			RowState row, double outputRows) {
		return rowOccurrences(Feature.OUTPUT_MATERIALIZATION, outputRows, outputBounds(plan, row));
	}

	/**
	 * Occurrences range from zero up to the row ceiling, with the given expectation in between.
	 */
	private static LmdbNativeCostVector rowOccurrences(Feature feature, double expected,
			LmdbNativeWork.RowBounds rows) {
		return bounds(feature, 0.0, expected, rowCeiling(rows, expected));
	}

	/** Restores row ceilings omitted by specialized access vectors. */
	private static LmdbNativeCostVector withRowCeiling(LmdbNativeCostVector vector, Feature rowFeature,
			LmdbNativeWork.RowBounds rows) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (Feature feature : Feature.values()) {
			result.add(feature, feature == rowFeature ? 0.0 : vector.low(feature),
					vector.expected(feature), feature == rowFeature
							? Math.max(vector.high(feature), rowCeiling(rows, vector.expected(feature)))
							: vector.high(feature));
		}
		return result.build();
	}

	/** Upper row bound, never below the expectation and unbounded when the row bounds are not finite. */
	private static double rowCeiling(LmdbNativeWork.RowBounds rows, double expected) {
		double high = finite(rows.high()) ? rows.high() : Double.POSITIVE_INFINITY;
		return Math.max(expected, high);
	}

	/**
	 * Widens the whole join's kernel vector with a chained scan of every pattern and with a scan
	 * of the probe pattern alone.
	 */
	private static LmdbNativeCostVector fallbackVector(MultiJoinPlan input, LmdbNativeHashJoin.KernelHashPlan plan,
			RowState row, Feature rowFeature) {
		LmdbNativeCostVector fallback = kernelVector(input, row, 0L, rowFeature);
		fallback = withAlternativeBounds(fallback, scanChain(input, row, rowFeature));
		return withAlternativeBounds(fallback, scanPattern(plan.probe, row, 0L, rowFeature));
	}

	/**
	 * Any missing or negative cap makes the whole ceiling unknown; otherwise the ceiling is at
	 * least the window count for an unbounded key domain.
	 */
	private static OptionalLong replayCeiling(PatternPlan first, PatternPlan second, RowState row,
			int workers, int target) {
		OptionalLong firstCap = scanReplayCeiling(first, row, target);
		if (firstCap.isEmpty() || firstCap.getAsLong() < 0L) {
			return OptionalLong.empty();
		}
		long ceiling = Math.max(firstCap.getAsLong(),
				LmdbNativeParallelKernelRows.rootWindowCount(Long.MAX_VALUE, workers));
		if (second != null) {
			OptionalLong secondCap = scanReplayCeiling(second, row, target);
			if (secondCap.isEmpty() || secondCap.getAsLong() < 0L) {
				return OptionalLong.empty();
			}
			ceiling = Math.max(ceiling, secondCap.getAsLong());
		}
		return OptionalLong.of(ceiling);
	}

	private static OptionalLong scanReplayCeiling(PatternPlan pattern, RowState row, int target) {
		// Looks up each pattern position in the current slots and asks the source for an upper
		// bound on root scan partitions.
		return row.source.rootScanPartitionCountUpperBound(
				pattern.s.lookup(row.slots), pattern.p.lookup(row.slots), pattern.o.lookup(row.slots),
				pattern.c.lookup(row.slots), target);
	}

	/**
	 * Widens replay work when a child advertises a finite restart ceiling. Without a ceiling, zero is the honest lower
	 * bound and every positive feature remains open-ended.
	 */
	private static LmdbNativeCostVector replayBounds(LmdbNativeCostVector one, double expectedReplays,
			OptionalLong ceiling) {
		// A known ceiling lowers the low bound to at most zero and raises the high bound to one
		// replay scaled by the larger of expectedReplays and the ceiling.
		LmdbNativeCostVector preferred = one.scale(expectedReplays);
		if (ceiling.isPresent()) {
			return withAlternativeBounds(withAlternativeBounds(preferred, zero()),
					one.scale(Math.max(expectedReplays, ceiling.getAsLong())));
		}
		LmdbNativeCostVector.Builder unknown = LmdbNativeCostVector.builder();
		for (Feature feature : Feature.values()) {
			double high = preferred.high(feature);
			// With no ceiling, every feature with a positive high becomes unbounded above, and
			// features with a high of zero stay at zero.
			unknown.add(feature, 0.0, preferred.expected(feature),
					high > 0.0 ? Math.max(high, Double.POSITIVE_INFINITY) : 0.0);
		}
		return unknown.build();
	}

	/**
	 * Prices a nested chain of scans: each pattern's scan repeats once per row of the patterns
	 * before it, and its slots count as bound for later patterns.
	 */
	private static LmdbNativeCostVector scanChain(MultiJoinPlan input, RowState row, Feature rowFeature) {
		LmdbNativeCostVector total = zero();
		long mask = 0L;
		double prefixRows = 1.0;
		LmdbNativeWork.RowBounds prefixBounds = LmdbNativeWork.RowBounds.ONE;
		for (SlotPlan child : input.derivedPlanForLowering(row, mask).order) {
			// Each child is cast to PatternPlan; any other child type throws ClassCastException.
			PatternPlan pattern = (PatternPlan) child;
			double rows = rows(pattern, row, mask);
			if (!finite(rows)) {
				return LmdbNativeCostVectors.unbounded();
			}
			// For example, if the first pattern yields 10 rows, the second pattern's scan is
			// repeated 10 times and the prefix then grows by that pattern's rows.
			total = total.plus(repeated(scanPattern(pattern, row, mask, rowFeature), prefixRows, prefixBounds));
			// Clamping at Double.MAX_VALUE keeps the prefix product from overflowing to infinity.
			prefixRows = Math.min(Double.MAX_VALUE, prefixRows * rows);
			prefixBounds = productBounds(prefixBounds, rowBounds(pattern, row, mask));
			mask |= pattern.producedMask();
		}
		return total;
	}

	private static LmdbNativeCostVector scanPattern(PatternPlan pattern, RowState row, long mask,
			Feature rowFeature) {
		LmdbNativeAccessFacts facts = LmdbNativeAccessFacts.forPattern(pattern, row.source);
		double rows = rows(pattern, row, mask);
		if (facts == null || !finite(rows)) {
			return LmdbNativeCostVectors.unbounded();
		}
		// Takes the preferred access quote but strips adjacency from it, so the vector prices a
		// plain index scan plus per-row cost.
		LmdbNativeAccessFacts.Quote preferred = facts.quote(pattern.physicalMask(mask));
		LmdbNativeAccessFacts.Quote scan = preferred.withoutAdjacency();
		return scan.vector(pattern.accessProfile.sources(), 1)
				.plus(perRow(rowFeature, rows));
	}

	private static LmdbNativeCostVector withAlternativeBounds(LmdbNativeCostVector preferred,
			LmdbNativeCostVector alternative) {
		// Keeps the preferred expectation and takes the wider bounds, so (2,5,9) against (0,3,20)
		// gives (0,5,20).
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (Feature feature : Feature.values()) {
			result.add(feature, Math.min(preferred.low(feature), alternative.low(feature)),
					preferred.expected(feature),
					Math.max(preferred.high(feature), alternative.high(feature)));
		}
		return result.build();
	}

	/**
	 * Accepts only non-negative finite counts.
	 */
	private static boolean finite(double count) {
		return count >= 0.0 && Double.isFinite(count);
	}
}
