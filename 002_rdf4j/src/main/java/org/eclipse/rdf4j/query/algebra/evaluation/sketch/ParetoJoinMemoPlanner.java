package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;

/**
 * Searches join orders step by step. Each partial order (state) is extended by each action it allows; states that
 * placed the same factors and applied the same filters form a memo group, which keeps only the states no other in
 * the group beats on every cost ({@link ParetoFrontier}). States are expanded in the order of their number of
 * actions. The memo search expands every group; the beam search expands only the {@code beamWidth} cheapest states
 * of each round. The best final state is the one with the least total work.
 *
 * @param <S> the state type of the planner
 */
final class ParetoJoinMemoPlanner<S> {

	/** Extends a state by one action, or gives null when the action is not possible. */
	interface ActionExtender<S> {
		S extend(S state, int action);
	}

	record Stats(int candidates, int accepted, int rejectedAlternatives, int dominated, int trimmed,
			int maxFrontierWidth, int finalFrontierWidth) {
	}

	record Result<S>(S best, List<ParetoFrontier.Entry<S>> finalEntries, Stats stats) {
	}

	private final int factorCount;
	private final int maxActionCount;
	private final int frontierLimit;
	private final int beamWidth;
	private final IntFunction<S> seed;
	private final ActionExtender<S> extender;
	private final ToLongFunction<S> factorMask;
	private final ToIntFunction<S> actionSize;
	private final ToLongFunction<S> memoGroupKey;
	private final ToLongFunction<S> candidateActions;
	private final Function<S, JoinCostVector> costVector;
	private final Comparator<S> canonicalOrder;
	private final Predicate<S> isFinal;
	private final int memoGroupCapacity;

	private int candidates;
	private int accepted;
	private int rejectedAlternatives;
	private int dominated;
	private int trimmed;
	private int maxFrontierWidth;

	/**
	 * @param memoGroupCapacity the number of memo groups the planner expects, 0 when it cannot say
	 */
	ParetoJoinMemoPlanner(int factorCount, int maxActionCount, int frontierLimit, int beamWidth, IntFunction<S> seed,
			ActionExtender<S> extender, ToLongFunction<S> factorMask, ToIntFunction<S> actionSize,
			ToLongFunction<S> memoGroupKey, ToLongFunction<S> candidateActions, Function<S, JoinCostVector> costVector,
			Comparator<S> canonicalOrder, Predicate<S> isFinal, int memoGroupCapacity) {
		this.factorCount = factorCount;
		this.maxActionCount = maxActionCount;
		this.frontierLimit = frontierLimit;
		this.beamWidth = beamWidth;
		this.seed = seed;
		this.extender = extender;
		this.factorMask = factorMask;
		this.actionSize = actionSize;
		this.memoGroupKey = memoGroupKey;
		this.candidateActions = candidateActions;
		this.costVector = costVector;
		this.canonicalOrder = canonicalOrder;
		this.isFinal = isFinal;
		this.memoGroupCapacity = memoGroupCapacity;
	}

	Result<S> planMemo() {
		return search(Integer.MAX_VALUE);
	}

	Result<S> planBeam() {
		return search(beamWidth);
	}

	private Result<S> search(int width) {
		candidates = 0;
		accepted = 0;
		rejectedAlternatives = 0;
		dominated = 0;
		trimmed = 0;
		maxFrontierWidth = 0;
		// pending groups by the number of actions of their states, fewest first
		TreeMap<Integer, Map<Long, ParetoFrontier<S>>> pending = new TreeMap<>();
		ParetoFrontier<S> finals = new ParetoFrontier<>(frontierLimit, canonicalOrder);
		for (int factor = 0; factor < factorCount; factor++) {
			S state = seed.apply(factor);
			candidates++;
			if (state == null) {
				rejectedAlternatives++;
			} else {
				offer(pending, state);
			}
		}
		while (!pending.isEmpty()) {
			Map.Entry<Integer, Map<Long, ParetoFrontier<S>>> round = pending.pollFirstEntry();
			List<ParetoFrontier.Entry<S>> states = new ArrayList<>();
			for (ParetoFrontier<S> frontier : round.getValue().values()) {
				maxFrontierWidth = Math.max(maxFrontierWidth, frontier.entries().size());
				dominated += frontier.dominated();
				trimmed += frontier.trimmed();
				states.addAll(frontier.entries());
			}
			states.sort((left, right) -> {
				int cmp = left.costVector().compareScalar(right.costVector());
				return cmp != 0 ? cmp : canonicalOrder.compare(left.value(), right.value());
			});
			if (states.size() > width) {
				trimmed += states.size() - width;
				states = states.subList(0, width);
			}
			for (ParetoFrontier.Entry<S> entry : states) {
				S state = entry.value();
				if (Long.bitCount(factorMask.applyAsLong(state)) == factorCount && isFinal.test(state)) {
					finals.add(state, entry.costVector());
					continue;
				}
				if (round.getKey() >= maxActionCount) {
					continue;
				}
				long actions = candidateActions.applyAsLong(state);
				while (actions != 0L) {
					int action = Long.numberOfTrailingZeros(actions);
					actions &= actions - 1L;
					candidates++;
					S next = extender.extend(state, action);
					if (next == null || next == state) {
						rejectedAlternatives++;
					} else {
						offer(pending, next);
					}
				}
			}
		}
		dominated += finals.dominated();
		trimmed += finals.trimmed();
		List<ParetoFrontier.Entry<S>> finalEntries = finals.entries();
		Stats stats = new Stats(candidates, accepted, rejectedAlternatives, dominated, trimmed, maxFrontierWidth,
				finalEntries.size());
		return new Result<>(finalEntries.isEmpty() ? null : finalEntries.get(0).value(), finalEntries, stats);
	}

	private void offer(TreeMap<Integer, Map<Long, ParetoFrontier<S>>> pending, S state) {
		Map<Long, ParetoFrontier<S>> groups = pending.computeIfAbsent(actionSize.applyAsInt(state),
				ignored -> new HashMap<>(Math.min(Math.max(memoGroupCapacity, 16), 1024)));
		ParetoFrontier<S> frontier = groups.computeIfAbsent(memoGroupKey.applyAsLong(state),
				ignored -> new ParetoFrontier<>(frontierLimit, canonicalOrder));
		if (frontier.add(state, costVector.apply(state))) {
			accepted++;
		}
	}
}
