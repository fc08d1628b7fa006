package org.eclipse.rdf4j.query.algebra.evaluation.sketch;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The values of which no other beats on every cost, at most {@code limit} of them: when more remain, those with the
 * highest total work go first.
 */
final class ParetoFrontier<T> {

	record Entry<T>(T value, JoinCostVector costVector) {
	}

	private final int limit;
	private final Comparator<T> tieBreak;
	private final List<Entry<T>> entries = new ArrayList<>();
	private int dominated;
	private int trimmed;

	ParetoFrontier(int limit, Comparator<T> tieBreak) {
		this.limit = limit;
		this.tieBreak = tieBreak;
	}

	/** Adds the value unless an entry dominates it or has the same costs; returns whether it was kept. */
	boolean add(T value, JoinCostVector costVector) {
		for (Entry<T> entry : entries) {
			if (entry.costVector().dominates(costVector) || entry.costVector().equals(costVector)
					&& tieBreak.compare(entry.value(), value) <= 0) {
				dominated++;
				return false;
			}
		}
		int before = entries.size();
		entries.removeIf(entry -> costVector.dominates(entry.costVector()) || entry.costVector().equals(costVector));
		dominated += before - entries.size();
		entries.add(new Entry<>(value, costVector));
		if (entries.size() > limit) {
			entries.sort(order());
			Entry<T> worst = entries.remove(entries.size() - 1);
			trimmed++;
			return worst.value() != value;
		}
		return true;
	}

	/** The entries, cheapest total work first. */
	List<Entry<T>> entries() {
		List<Entry<T>> sorted = new ArrayList<>(entries);
		sorted.sort(order());
		return sorted;
	}

	int dominated() {
		return dominated;
	}

	int trimmed() {
		return trimmed;
	}

	private Comparator<Entry<T>> order() {
		return (left, right) -> {
			int cmp = left.costVector().compareScalar(right.costVector());
			return cmp != 0 ? cmp : tieBreak.compare(left.value(), right.value());
		};
	}
}
