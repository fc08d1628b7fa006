package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Searches adjacent transpositions of a join order for an order whose payoff (claimed factorized entries) beats the
 * incumbent's.
 */
@Experimental
final class LmdbNativeFactorizedReorder {

	static final int MAX_MOVES = 3;
	private static final int WINDOW_BEFORE = 3;
	private static final int WINDOW_AFTER = 2;

	/** Counters of accepted reorders for the factorized-rows and factorized-tail claims. */
	static final AtomicLong ROWS_REORDERS = new AtomicLong();
	/**
	 * Counts accepted tail reorders. Each is bumped only when a reorder is returned.
	 */
	static final AtomicLong TAIL_REORDERS = new AtomicLong();

	/** Enabled unless the system property {@code rdf4j.lmdb.factorizedReorder.enabled} is {@code false}. */
	static boolean enabled() {
		// Only the exact lowercase value "false" disables the search. Any other value, or no
		// value, leaves it enabled.
		return !"false".equals(
				System.getProperty("rdf4j.lmdb.factorizedReorder.enabled"));
	}

	private LmdbNativeFactorizedReorder() {
	}

	/**
	 * Improvement search for the factorized-rows claim. The payoff of an order is the number of patterns that are not
	 * planned flat. Returns the improved plan, or null when the incumbent stands.
	 */
	static MultiJoinPlan.OrderedPlan improveRows(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan incumbent,
			long seedMask, long requiredPrefixMask, int minimumFlatCount) {
		// Orders with a required prefix, or with fewer than three elements, are never searched.
		if (!enabled() || requiredPrefixMask != 0 || incumbent.order.length < 3) {
			return null;
		}
		int n = incumbent.order.length;
		// Payoff is the count of non-flat patterns. For example, 6 patterns with 4 flat give
		// payoff 2.
		int incumbentPayoff = n - LmdbNativeFactorizedRows.plannedFlatCountFor(
				plan, incumbent, seedMask, requiredPrefixMask, minimumFlatCount);
		Payoff payoff = candidate -> {
			MultiJoinPlan.OrderedPlan derived = plan.deriveExplicit(seedMask, candidate);
			return n - LmdbNativeFactorizedRows.plannedFlatCountFor(
					plan, derived, seedMask, requiredPrefixMask, minimumFlatCount);
		};
		SlotPlan[] best = search(incumbent.order, seedMask, incumbentPayoff, minimumFlatCount, payoff);
		if (best == null) {
			return null;
		}
		ROWS_REORDERS.incrementAndGet();
		return plan.deriveExplicit(seedMask, best);
	}

	/**
	 * Improvement search for the factorized-tail grouped claim. The payoff of an order is the branch count of its
	 * probed tail; the incumbent scores its own tail. Returns the improved selection, or null when the incumbent
	 * stands.
	 */
	static FactorizedTail.Selection improveTail(MultiJoinPlan plan, FactorizedTail.Selection incumbent,
			long seedMask, int[] groupSlots, AggregateSpec[] aggregates, LmdbNativeAttemptMetrics metrics) {
		if (!enabled() || incumbent.derived.order.length < 3) {
			return null;
		}
		// An incumbent without a tail scores 0, so any candidate tail with branches can win.
		int incumbentPayoff = incumbent.tail == null ? 0 : incumbent.tail.branchCount();
		Payoff payoff = candidate -> {
			MultiJoinPlan.OrderedPlan derived = plan.deriveExplicit(seedMask, candidate);
			FactorizedTail tail = FactorizedTail.probe(derived, plan.filters, seedMask,
					groupSlots, aggregates, metrics);
			if (tail == null) {
				return 0;
			}
			int claim = tail.branchCount();
			// Probes made only for scoring are discarded so none stays open.
			tail.discardUnopenedProbe();
			return claim;
		};
		SlotPlan[] best = search(incumbent.derived.order, seedMask, incumbentPayoff, 0, payoff);
		if (best == null) {
			return null;
		}
		MultiJoinPlan.OrderedPlan derived = plan.deriveExplicit(seedMask, best);
		// The winning order is probed again because its scoring probe was discarded. It must still
		// beat the incumbent strictly.
		FactorizedTail tail = FactorizedTail.probe(derived, plan.filters, seedMask,
				groupSlots, aggregates, metrics);
		if (tail == null || tail.branchCount() <= incumbentPayoff) {
			if (tail != null) {
				tail.discardUnopenedProbe();
			}
			return null;
		}
		TAIL_REORDERS.incrementAndGet();
		return new FactorizedTail.Selection(derived, tail);
	}

	/**
	 * Explores up to {@link #MAX_MOVES} adjacent swaps of pattern pairs near the flat boundary and returns the best
	 * strictly improving order, or null when the incumbent stands.
	 */
	private static SlotPlan[] search(SlotPlan[] incumbent, long seedMask, int incumbentPayoff,
			int minimumFlatCount, Payoff payoff) {
		int n = incumbent.length;
		// Index of the last flat element. For n=6 and payoff 2 it is 3, which gives a window from
		// 0 to 4. Negative means nothing is flat.
		int boundary = n - incumbentPayoff - 1;
		if (boundary < 0) {
			return null;
		}
		int lo = Math.max(0, boundary - WINDOW_BEFORE);
		// Capped at n-2 so that k+1 stays in range.
		int hi = Math.min(n - 2, boundary + WINDOW_AFTER);
		if (lo > hi) {
			return null;
		}
		// Breadth-first enumeration of adjacent-swap neighbors by level within the move budget
		List<SlotPlan[]> states = new ArrayList<>();
		List<Integer> moves = new ArrayList<>();
		List<SlotPlan[]> level = List.<SlotPlan[]>of(incumbent);
		for (int depth = 1; depth <= MAX_MOVES && !level.isEmpty(); depth++) {
			List<SlotPlan[]> next = new ArrayList<>();
			for (SlotPlan[] state : level) {
				for (int k = lo; k <= hi; k++) {
					// Only two adjacent PatternPlans are swapped. Other elements keep their
					// positions.
					if (!(state[k] instanceof PatternPlan) || !(state[k + 1] instanceof PatternPlan)) {
						continue;
					}
					// A root swap is only allowed when no flat minimum is required and the incoming pattern's
					// estimate is within 2x of the one it displaces
					if (k == 0 && (minimumFlatCount > 0
							|| !withinRootBand((PatternPlan) state[1], (PatternPlan) state[0]))) {
						continue;
					}
					SlotPlan[] candidate = state.clone();
					candidate[k] = state[k + 1];
					candidate[k + 1] = state[k];
					// Duplicates and the incumbent are dropped. Breadth-first order means each
					// state records the fewest moves that reach it.
					if (!sameOrder(candidate, incumbent) && !seen(states, candidate)) {
						states.add(candidate);
						moves.add(depth);
						next.add(candidate);
					}
				}
			}
			level = next;
		}
		boolean[] incumbentDisconnected = disconnected(incumbent, seedMask);
		int incumbentFlat = n - incumbentPayoff;
		SlotPlan[] best = null;
		int bestPayoff = incumbentPayoff;
		int bestMoves = 0;
		for (int i = 0; i < states.size(); i++) {
			SlotPlan[] candidate = states.get(i);
			int claimed = payoff.of(candidate);
			// Only strict wins over the incumbent count; equal payoffs prefer fewer moves
			if (claimed <= incumbentPayoff || (best != null
					&& (claimed < bestPayoff
							|| (claimed == bestPayoff && moves.get(i) >= bestMoves)))) {
				continue;
			}
			// A changed root must stay within the root band of the incumbent's root
			if (!(candidate[0] == incumbent[0]
					|| withinRootBand((PatternPlan) candidate[0], (PatternPlan) incumbent[0]))
					|| !connectivityPreserved(
							incumbent, incumbentDisconnected, candidate, seedMask)
					|| !passesPruningFloor(incumbent, incumbentFlat, candidate, n - claimed)) {
				continue;
			}
			best = candidate;
			bestPayoff = claimed;
			bestMoves = moves.get(i);
		}
		return best;
	}

	/**
	 * True when both static estimates are finite, positive and within a factor of 2 of each other.
	 */
	private static boolean withinRootBand(PatternPlan incoming, PatternPlan displaced) {
		// For example, estimates 100 and 150 pass, while 100 and 250 fail. A NaN, infinite or
		// non-positive estimate always fails.
		double in = incoming.staticEstimate;
		double out = displaced.staticEstimate;
		return Double.isFinite(in) && Double.isFinite(out) && in > 0.0 && out > 0.0
				&& in <= 2.0 * out && out <= 2.0 * in;
	}

	/**
	 * True when every flat element of the incumbent that the candidate moves out of its flat region has a known
	 * static estimate at or above the cheapest known estimate in the candidate's flat region.
	 */
	private static boolean passesPruningFloor(SlotPlan[] incumbent, int incumbentFlat, SlotPlan[] candidate,
			int candidateFlat) {
		// the candidate's floor is the cheapest flat estimate
		double floor = Double.POSITIVE_INFINITY;
		// Unknown (NaN) estimates are ignored. If none are known, the floor stays infinite.
		for (int d = 0; d < candidateFlat; d++) {
			double estimate = MultiJoinPlan.staticEstimateOf(candidate[d]);
			if (!Double.isNaN(estimate)) {
				floor = Math.min(floor, estimate);
			}
		}
		for (int i = 0; i < incumbentFlat; i++) {
			SlotPlan child = incumbent[i];
			// An element missing from the candidate counts as moved out, because indexOf returns
			// the array length.
			if (indexOf(candidate, child) >= candidateFlat) {
				// With no known floor, moving any flat element out is rejected.
				if (!Double.isFinite(floor)) {
					return false;
				}
				double estimate = MultiJoinPlan.staticEstimateOf(child);
				if (Double.isNaN(estimate) || estimate < floor) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True when every disconnected element of the candidate was already disconnected in the incumbent.
	 */
	private static boolean connectivityPreserved(SlotPlan[] incumbent, boolean[] incumbentDisconnected,
			SlotPlan[] candidate, long seedMask) {
		boolean[] candidateDisconnected = disconnected(candidate, seedMask);
		for (int d = 0; d < candidate.length; d++) {
			if (!candidateDisconnected[d]) {
				continue;
			}
			boolean was = false;
			for (int i = 0; i < incumbent.length; i++) {
				// Elements are matched by identity, not equals().
				if (incumbent[i] == candidate[d]) {
					was = incumbentDisconnected[i];
					break;
				}
			}
			if (!was) {
				return false;
			}
		}
		return true;
	}

	private static int indexOf(SlotPlan[] order, SlotPlan child) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == child) {
				return i;
			}
		}
		// Returns the array length when the child is absent, so callers can compare it against a
		// position bound.
		return order.length;
	}

	private static boolean sameOrder(SlotPlan[] left, SlotPlan[] right) {
		// Compares by identity and assumes both arrays have the same length.
		for (int i = 0; i < left.length; i++) {
			if (left[i] != right[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks, per position after the first, elements that produce variables but share none with the seed or the
	 * elements before them.
	 */
	private static boolean[] disconnected(SlotPlan[] order, long seedMask) {
		boolean[] result = new boolean[order.length];
		long bound = seedMask;
		for (int d = 0; d < order.length; ++d) {
			long produced = order[d].producedMask();
			// The first position is never marked, and neither is an element that produces no
			// variables.
			result[d] = d > 0 && produced != 0 && (produced & bound) == 0;
			bound |= produced;
		}
		return result;
	}

	private static boolean seen(List<SlotPlan[]> states, SlotPlan[] candidate) {
		for (SlotPlan[] state : states) {
			if (sameOrder(state, candidate)) {
				return true;
			}
		}
		return false;
	}

	private interface Payoff {
		int of(SlotPlan[] candidate);
	}
}
