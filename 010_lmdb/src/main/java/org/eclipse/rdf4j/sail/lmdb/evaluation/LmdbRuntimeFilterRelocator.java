/*
 * Chooses, for each filter, the join stage that evaluates it using a cost model, and learns each
 * filter's selectivity and per-row cost from runtime measurements. place considers only stages
 * whose bound mask covers the filter's required variables and prices each one as evaluations times
 * per-row cost plus surviving rows times remaining expansion. observe folds measured counts into
 * an exponentially smoothed Feedback record in a concurrent map keyed by filter key, and clear
 * discards all learned data. Schedule is a reusable array from filter ordinal to chosen stage,
 * where -1 means unassigned.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A per-filter, evidence-based choice of the factorized join stage at which a filter is evaluated. Observed
 * selectivity and per-row cost are kept per filter key; the previous placement is kept until a competing stage is
 * clearly better by the configured hysteresis.
 */
final class LmdbRuntimeFilterRelocator {

	record Stage(int ordinal, long boundMask, double inputGroups, double meanFanOut, double remainingExpansion) {
		Stage {
			// remainingExpansion must be at least 1, so rows that survive the filter never cost
			// less downstream than one unit each.
			if (ordinal < 0 || inputGroups < 0 || meanFanOut < 0 || remainingExpansion < 1) {
				throw new IllegalArgumentException("invalid factorized stage");
			}
		}
	}

	record Filter(long key, long requiredMask, double fallbackCostNanos, double fallbackSelectivity,
			boolean deterministic, boolean errorFreeOnUnbound) {
		Filter {
			if (fallbackCostNanos < 0 || fallbackSelectivity < 0 || fallbackSelectivity > 1) {
				throw new IllegalArgumentException("invalid filter model");
			}
		}
	}

	record Placement(int stageOrdinal, double expectedCost, double selectivity, double evaluationNanos,
			boolean learned) {
	}

	/**
	 * Smoothing weight: each observation moves the stored selectivity and cost 20% of the way
	 * toward the newly measured value.
	 */
	private static final double ALPHA = 0.20d;
	/**
	 * A move needs the best stage to be more than 12% cheaper than the previous stage.
	 */
	private static final double MOVE_HYSTERESIS = 0.12d;
	private static final int MIN_OBSERVATIONS = 4;

	private final ConcurrentHashMap<Long, Feedback> feedback = new ConcurrentHashMap<>();

	Placement place(Filter filter, Stage[] stages, int previousStage) {
		Feedback learned = feedback.get(filter.key());
		double selectivity = learned == null ? filter.fallbackSelectivity() : learned.selectivity;
		double evaluation = learned == null ? filter.fallbackCostNanos() : learned.evaluationNanos;
		// This flag is only reported in the Placement; learned values are used for costing from
		// the first observation on.
		boolean learnedEnough = learned != null && learned.observations >= MIN_OBSERVATIONS;

		int bestStage = -1;
		double bestCost = Double.POSITIVE_INFINITY;
		double previousCost = Double.POSITIVE_INFINITY;
		for (Stage stage : stages) {
			if ((stage.boundMask() & filter.requiredMask()) != filter.requiredMask()) {
				continue;
			}
			// Clamped to at least one evaluation. Example: 10 input groups, fan-out 3 and 50 ns
			// per row give 30 evaluations costing 1500; selectivity 0.2 leaves 6 rows, expansion 4
			// adds 24, so cost is 1524.
			double evaluations = Math.max(1.0d, stage.inputGroups() * Math.max(1.0d, stage.meanFanOut()));
			double evaluationCost = evaluations * evaluation;
			double surviving = evaluations * selectivity;
			double downstreamCost = surviving * stage.remainingExpansion();
			double cost = evaluationCost + downstreamCost;
			if (stage.ordinal() == previousStage) {
				previousCost = cost;
			}
			// Strict comparison means that, on a tie, the stage that comes first in the array
			// wins.
			if (cost < bestCost) {
				bestCost = cost;
				bestStage = stage.ordinal();
			}
		}
		// No stage binds all required variables, so the filter gets no stage and an infinite cost.
		if (bestStage < 0) {
			return new Placement(-1, Double.POSITIVE_INFINITY, selectivity, evaluation, learnedEnough);
		}
		// Example: if the previous stage costs 100 the threshold is 88, so a best cost of 90 keeps
		// the previous stage and 85 moves it. The previous stage must also be eligible, which a
		// finite previousCost shows.
		if (previousStage >= 0 && previousCost < Double.POSITIVE_INFINITY
				&& bestCost > previousCost * (1.0d - MOVE_HYSTERESIS)) {
			bestStage = previousStage;
			bestCost = previousCost;
		}
		return new Placement(bestStage, bestCost, selectivity, evaluation, learnedEnough);
	}

	void observe(long filterKey, long tested, long accepted, long elapsedNanos) {
		// Inconsistent counts are dropped without effect; requiring tested above zero also
		// prevents division by zero below.
		if (tested <= 0 || accepted < 0 || accepted > tested || elapsedNanos < 0) {
			return;
		}
		double selectivity = (double) accepted / (double) tested;
		double nanos = (double) elapsedNanos / (double) tested;
		// compute makes the read-update-write atomic per key; the first observation is stored
		// unsmoothed with a count of 1.
		feedback.compute(filterKey, (key, current) -> current == null
				? new Feedback(selectivity, nanos, 1)
				: current.update(selectivity, nanos));
	}

	void clear() {
		feedback.clear();
	}

	private record Feedback(double selectivity, double evaluationNanos, int observations) {
		/**
		 * Example: stored selectivity 0.5 and a new 0.1 give 0.5 + 0.2 × (0.1 − 0.5) = 0.42.
		 */
		Feedback update(double nextSelectivity, double nextNanos) {
			return new Feedback(
					selectivity + ALPHA * (nextSelectivity - selectivity),
					evaluationNanos + ALPHA * (nextNanos - evaluationNanos),
					observations + 1);
		}
	}

	/** Dense filter ordinal to chosen stage storage. */
	static final class Schedule {
		private int[] stageByFilter;
		private int size;

		Schedule(int filters) {
			// At least one entry is allocated, and every entry starts as -1 (unassigned).
			stageByFilter = new int[Math.max(1, filters)];
			Arrays.fill(stageByFilter, -1);
		}

		/**
		 * The array only ever grows; only the first filters entries are reset to -1, and size
		 * limits which entries stage() will read.
		 */
		void reset(int filters) {
			if (stageByFilter.length < filters) {
				stageByFilter = new int[filters];
			}
			Arrays.fill(stageByFilter, 0, filters, -1);
			size = filters;
		}

		void set(int filter, int stage) {
			stageByFilter[filter] = stage;
		}

		int stage(int filter) {
			// Ordinals at or beyond size report -1, even though the array may still hold values
			// from an earlier, larger schedule.
			return filter < size ? stageByFilter[filter] : -1;
		}
	}
}
