package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.List;

/**
 * Prices every admitted candidate into an interval and picks the lowest expected price among the candidates that
 * survive elimination.
 *
 * <p>
 * Candidates are eliminated in order as last resorts, as unpriced, as structurally dominated, as parallel strategies
 * that do not cut the best serial price far enough, and as priced above another candidate's ceiling.</p>
 */
final class LmdbNativeSelector {

	/**
	 * The outcome of a ranking: the winning index, the per-candidate prices and the named elimination reasons.
	 */
	record Ranking(int winner, LmdbNativeWork[] nanos, double[] expectedNanos, double[] quotedExpectedNanos,
			String[] eliminatedBy, String reason, LmdbNativeWork[] estimated) {
	}

	private LmdbNativeSelector() {
	}

	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows) {
		return rank(candidates, prior, sliceRows, false);
	}

	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows,
			boolean distinctConsumer) {
		// The worker count is at least two even when the kernel reports fewer, so a parallel
		// candidate without a quoted worker start is still judged as parallel.
		return rank(candidates, prior, sliceRows,
				Math.max(2, LmdbNativeKernelExecution.parallelProposalWorkers()), distinctConsumer);
	}

	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows,
			int parallelWorkers) {
		return rank(candidates, prior, sliceRows, parallelWorkers, false);
	}

	/**
	 * Returns the bound to price a quote against: distinctness is structural, so a width that does not collapse the
	 * rows can never be honored by a distinct consumer and must be priced on the full sequence.
	 */
	static double consumableRows(LmdbNativeCostQuote quote, double sliceRows, boolean distinctConsumer) {
		// At one row or fewer the width already holds a single row, so no distinctness is needed
		// and the bound is kept.
		if (distinctConsumer && sliceRows > 1 && !quote.distinct()) {
			return -1;
		}
		return sliceRows;
	}

	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows,
			int parallelWorkers, boolean distinctConsumer) {
		return rank(candidates, prior, sliceRows, parallelWorkers, distinctConsumer, null);
	}

	/**
	 * Ranks with the default parallel worker count, narrowing each candidate's price through the given advice.
	 */
	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows,
			boolean distinctConsumer, LmdbNativeAdvisoryLearner.Scope advice) {
		return rank(candidates, prior, sliceRows,
				Math.max(2, LmdbNativeKernelExecution.parallelProposalWorkers()), distinctConsumer, advice);
	}

	static <T> Ranking rank(List<LmdbNativeCandidate<T>> candidates, LmdbNativeStaticPrior prior, double sliceRows,
			int parallelWorkers, boolean distinctConsumer, LmdbNativeAdvisoryLearner.Scope advice) {
		int n = candidates.size();
		LmdbNativeWork[] nanos = new LmdbNativeWork[n];
		double[] expected = new double[n];
		double[] quotedExpected = new double[n];
		int[] candidateWorkers = new int[n];
		String[] eliminatedBy = new String[n];
		LmdbNativeWork[] estimated = new LmdbNativeWork[n];
		// An empty list yields winner -1 and zero-length arrays.
		if (n == 0) {
			return new Ranking(-1, nanos, expected, quotedExpected, eliminatedBy,
					"No strategy was admitted at this decision point", estimated);
		}
		boolean[] hasPrice = new boolean[n];
		boolean ordinary = false;
		boolean anyPriced = false;
		for (int i = 0; i < n; i++) {
			var candidate = candidates.get(i);
			LmdbNativeCostVector vector = candidate.quote()
					.forSlice(consumableRows(candidate.quote(), sliceRows, distinctConsumer));
			// A quoted worker start is rounded up and counts at least one worker (2.3 gives 3).
			// Without one, parallel ids take the default count and all others count as serial,
			// with zero.
			double quotedWorkers = candidate.quote().startup().expected(LmdbNativeCostVector.Feature.WORKER_START);
			candidateWorkers[i] = quotedWorkers > 0
					? Math.max(1, (int) Math.ceil(quotedWorkers))
					: LmdbNativeCandidate.isParallel(candidate.id()) ? parallelWorkers : 0;
			double fixed = LmdbNativeStaticPrior.fixedNanos(candidates.get(i).id());
			var priced = prior.price(vector);
			// The fixed cost is added to both ends of the interval and to the expectation, so it
			// never widens the interval.
			nanos[i] = LmdbNativeWork.between(priced.low() + fixed, priced.high() + fixed);
			expected[i] = prior.expected(vector) + fixed;
			// The quoted expectation is recorded before any advisory narrowing.
			quotedExpected[i] = expected[i];
			// This is decided on the quote before advice, so narrowing cannot make an unpriced
			// candidate priced. Bounded execution ignores output materialization.
			hasPrice[i] = executionBounded(vector) || nanos[i].known() || expected[i] > nanos[i].low();
			if (advice != null) {
				var narrowed = advice.narrow(candidate.id(), candidate.quote(), nanos[i], expected[i]);
				nanos[i] = narrowed.nanos();
				expected[i] = narrowed.expectedNanos();
			}
			estimated[i] = estimatedInterval(expected[i], nanos[i], candidate.quote().inputSpread());
			// Only ordinary candidates count toward anyPriced, so last resorts never make an
			// unpriced ordinary candidate lose.
			ordinary |= !candidates.get(i).lastResort();
			anyPriced |= !candidates.get(i).lastResort() && hasPrice[i];
		}
		for (int i = 0; i < n; i++) {
			// When every admitted candidate is a last resort, none is eliminated here. Unpriced
			// candidates survive when no ordinary candidate is priced.
			if (ordinary && candidates.get(i).lastResort()) {
				eliminatedBy[i] = "Last resort: considered only when no ordinary candidate is admitted";
			} else if (anyPriced && !hasPrice[i]) {
				eliminatedBy[i] = "Unpriced: quotes neither a ceiling nor an estimate while priced candidates exist";
			}
		}
		// This is a snapshot taken before domination, so mutual domination eliminates both sides
		// whatever their order.
		boolean[] structurallyEligible = new boolean[n];
		for (int i = 0; i < n; i++) {
			structurallyEligible[i] = eliminatedBy[i] == null;
		}
		for (int i = 0; i < n; i++) {
			if (!structurallyEligible[i]) {
				continue;
			}
			String id = candidates.get(i).id();
			String base = LmdbNativeCandidate.baseId(id);
			for (int j = 0; j < n; j++) {
				if (j != i && structurallyEligible[j]
						&& (candidates.get(j).dominates().contains(id)
								|| candidates.get(j).dominates().contains(base))) {
					eliminatedBy[i] = "Structurally dominated by " + candidates.get(j).id();
					break;
				}
			}
		}
		// Only surviving, priced, serial candidates set the bar. With none, the parallel cut is
		// skipped entirely.
		double serialBest = Double.POSITIVE_INFINITY;
		for (int i = 0; i < n; i++) {
			if (eliminatedBy[i] == null && hasPrice[i] && candidateWorkers[i] == 0) {
				serialBest = Math.min(serialBest, expected[i]);
			}
		}
		if (Double.isFinite(serialBest)) {
			for (int i = 0; i < n; i++) {
				double fraction = LmdbNativeStaticPrior.requiredParallelFraction(candidateWorkers[i]);
				// With 4 workers the fraction is 0.7, so against a serial best of 1,000,000 ns a
				// parallel candidate must expect at most 700,000 ns.
				if (eliminatedBy[i] == null && candidateWorkers[i] > 0
						&& expected[i] > fraction * serialBest) {
					eliminatedBy[i] = String.format(
							"Parallel: expected %.0f ns is %.0f %% of the best serial price (%.0f ns), above the %.0f %% cut required on %d workers",
							expected[i], 100 * expected[i] / serialBest, serialBest, 100 * fraction,
							candidateWorkers[i]);
				}
			}
		}
		// Candidates already eliminated by price may still eliminate others; other eliminations do not.
		for (int i = 0; i < n; i++) {
			if (eliminatedBy[i] != null) {
				continue;
			}
			// The check reads eliminatedBy as it changes, so a candidate eliminated by price
			// earlier in this loop can still eliminate later ones.
			for (int j = 0; j < n; j++) {
				if (j != i
						&& (eliminatedBy[j] == null || eliminatedBy[j].startsWith("Priced"))
						&& nanos[j].beats(nanos[i])) {
					eliminatedBy[i] = String.format(
							"Priced above %s (%.0f ns ceiling below %.0f ns floor)",
							candidates.get(j).id(), nanos[j].high(), nanos[i].low());
					break;
				}
			}
		}
		int winner = -1;
		int eligible = 0;
		for (int i = 0; i < n; i++) {
			if (eliminatedBy[i] == null) {
				eligible++;
				// A strict comparison keeps the lowest index on ties. It compares expectations
				// after advice, not the quoted ones.
				if (winner < 0 || expected[i] < expected[winner]) {
					winner = i;
				}
			}
		}
		String reason;
		if (winner < 0) {
			reason = "No candidate survived elimination";
		} else if (eligible == 1 && n == 1) {
			reason = "Only admitted candidate";
		} else if (eligible == 1) {
			reason = "Only candidate left after elimination";
		} else {
			reason = String.format("Lowest expected price (%.0f ns) among %d eligible candidates",
					expected[winner], eligible);
		}
		return new Ranking(winner, nanos, expected, quotedExpected, eliminatedBy, reason, estimated);
	}

	/**
	 * Output materialization is the one feature allowed an unbounded ceiling here.
	 */
	private static boolean executionBounded(LmdbNativeCostVector vector) {
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			if (feature != LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION
					&& Double.isInfinite(vector.high(feature))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An estimated band around the expected price, widened by the measured spread of this quote's inputs; the proven
	 * interval is returned unchanged when the spread is unknown.
	 */
	private static LmdbNativeWork estimatedInterval(
			double expected, LmdbNativeWork proven, LmdbNativeRowSpread spread) {
		if (!spread.known()) {
			return proven;
		}
		// For expected 1,000 ns with spread up 2 and down 2, the band is 1,000/(2·32) ≈ 15.6 up to
		// 1,000·2·3 = 6,000. With a proven ceiling of 1,500 the top becomes max(1,000, min(6,000,
		// 4,500)) = 4,500.
		double high = expected * spread.up() * LmdbNativeStaticPrior.MODEL_SPREAD_UP;
		return LmdbNativeWork.between(
				expected / (spread.down() * LmdbNativeStaticPrior.MODEL_SPREAD_DOWN),
				proven.known() ? Math.max(expected, Math.min(high, proven.high() * LmdbNativeStaticPrior.MODEL_SPREAD_UP))
						: high);
	}
}
