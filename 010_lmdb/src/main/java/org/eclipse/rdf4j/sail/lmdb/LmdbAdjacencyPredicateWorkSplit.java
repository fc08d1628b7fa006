/*
 * Splits a run of nonnegative per-predicate weights into contiguous, half-open predicate ranges
 * that balance the work. The private plan walks the predicates in order. At each step it sets the
 * ideal share to remaining weight divided by remaining ranges, then either packs light neighbours
 * into one group or, when subdivision is allowed, gives a heavy predicate several partitions of
 * its own. The one-argument plan allows subdivision, while contiguousBounds forbids it and
 * flattens the groups into a boundary array. apportionPartitions works on its own, spreading a
 * partition budget over the predicates by largest remainder.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

final class LmdbAdjacencyPredicateWorkSplit {

	/**
	 * A predicate is subdivided only when its weight is at least twice the current ideal share.
	 */
	private static final double SUBDIVIDE_THRESHOLD = 2.0d;

	private LmdbAdjacencyPredicateWorkSplit() {
	}

	static Group[] plan(long[] weights, int targetRanges) {
		return plan(weights, targetRanges, true);
	}

	/**
	 * Plans a boundary array for locality: single predicates remain whole and no predicate is materially
	 * subdivided.
	 */
	static int[] contiguousBounds(long[] weights, int targetRanges) {
		Group[] groups = plan(weights, targetRanges, false);
		int[] bounds = new int[groups.length + 1];
		// The groups are contiguous and cover every predicate, so n groups give n+1 boundaries;
		// empty weights yield [0, 0].
		bounds[0] = groups[0].fromInclusive();
		for (int index = 0; index < groups.length; index++) {
			bounds[index + 1] = groups[index].toExclusive();
		}
		return bounds;
	}

	/**
	 * Every predicate starts with one partition. Floor shares minus that one are added first, then
	 * leftovers go one each in descending fractional-remainder order, and anything still left goes
	 * to the heaviest predicate. For weights [5,3,2] and budget 6, the shares 3.0, 1.8 and 1.2
	 * give [3,1,1], and the largest remainder, 0.8, then makes it [3,2,1].
	 */
	static int[] apportionPartitions(long[] weights, int budget) {
		Objects.requireNonNull(weights, "weights");
		int predicateCount = weights.length;
		int[] partitions = new int[predicateCount];
		Arrays.fill(partitions, 1);
		if (predicateCount == 0 || budget <= predicateCount) {
			return partitions;
		}

		long total = 0L;
		for (long weight : weights) {
			if (weight < 0L) {
				throw new IllegalArgumentException("predicate weights must be nonnegative: " + weight);
			}
			total = Math.addExact(total, weight);
		}

		int assigned = predicateCount;
		double[] remainders = new double[predicateCount];
		if (total > 0L) {
			// The pass stops once the budget is reached, which leaves the remainders of later
			// predicates at zero so they sort last.
			for (int predicate = 0; predicate < predicateCount && assigned < budget; predicate++) {
				double exact = (double) weights[predicate] * budget / total;
				int whole = (int) Math.floor(exact);
				// Subtracts the partition already given, so a share below one adds nothing.
				int increment = Math.max(0, Math.min(whole - 1, budget - assigned));
				partitions[predicate] += increment;
				assigned += increment;
				remainders[predicate] = exact - whole;
			}
		}

		Integer[] predicates = new Integer[predicateCount];
		for (int index = 0; index < predicateCount; index++) {
			predicates[index] = index;
		}
		// Object sorting is stable, so equal remainders keep index order.
		Arrays.sort(predicates, (left, right) -> Double.compare(remainders[right], remainders[left]));
		for (int index = 0; index < predicates.length && assigned < budget; index++, assigned++) {
			partitions[predicates[index]]++;
		}

		if (assigned < budget) {
			int heaviest = 0;
			for (int predicate = 1; predicate < predicateCount; predicate++) {
				if (weights[predicate] > weights[heaviest]) {
					heaviest = predicate;
				}
			}
			// On ties the lowest index counts as heaviest, since the comparison is strict.
			partitions[heaviest] += budget - assigned;
		}
		return partitions;
	}

	private static Group[] plan(long[] weights, int targetRanges, boolean allowSubdivision) {
		Objects.requireNonNull(weights, "weights");
		int predicateCount = weights.length;
		if (predicateCount == 0) {
			return new Group[] { new Group(0, 0, 1, 0L) };
		}

		long total = 0L;
		for (long weight : weights) {
			if (weight < 0L) {
				throw new IllegalArgumentException("predicate weights must be nonnegative: " + weight);
			}
			total = Math.addExact(total, weight);
		}
		if (targetRanges <= 1 || total == 0L) {
			return new Group[] { new Group(0, predicateCount, 1, total) };
		}

		List<Group> groups = new ArrayList<>(Math.min(predicateCount, targetRanges) + 1);
		long remainingWeight = total;
		int remainingRanges = targetRanges;
		int predicate = 0;
		while (predicate < predicateCount && remainingRanges > 0) {
			if (remainingRanges == 1) {
				groups.add(new Group(predicate, predicateCount, 1, remainingWeight));
				predicate = predicateCount;
				break;
			}

			double ideal = (double) remainingWeight / remainingRanges;
			long predicateWeight = weights[predicate];
			// The ideal can be zero when the remaining predicates weigh nothing. With weights
			// [10,1,1,8] and four ranges, the ideal of 5 gives predicate 0 round(10/5)=2
			// partitions; predicates 1 and 2 then form one group, and predicate 3 takes the last
			// range.
			if (allowSubdivision && ideal > 0.0d && predicateWeight >= SUBDIVIDE_THRESHOLD * ideal) {
				int predicatesAfter = predicateCount - predicate - 1;
				// One range is held back for the predicates after this one, unless it is the last.
				int maximumPartitions = predicatesAfter == 0 ? remainingRanges : remainingRanges - 1;
				int partitions = (int) Math.max(1L,
						Math.min(maximumPartitions, Math.round(predicateWeight / ideal)));
				groups.add(new Group(predicate, predicate + 1, partitions, predicateWeight));
				remainingRanges -= partitions;
				remainingWeight -= predicateWeight;
				predicate++;
				continue;
			}

			int fromInclusive = predicate;
			long groupWeight = 0L;
			do {
				groupWeight += weights[predicate++];
			} while (predicate < predicateCount && groupWeight < ideal && weights[predicate] < ideal);
			groups.add(new Group(fromInclusive, predicate, 1, groupWeight));
			remainingRanges--;
			remainingWeight -= groupWeight;
		}

		// Ranges ran out with predicates still left. The tail joins a single-partition last group,
		// but a subdivided group must keep exactly one predicate, so there the tail becomes an
		// extra group beyond the target.
		if (predicate < predicateCount) {
			Group lastGroup = groups.get(groups.size() - 1);
			long tailWeight = 0L;
			for (int tailPredicate = predicate; tailPredicate < predicateCount; tailPredicate++) {
				tailWeight = Math.addExact(tailWeight, weights[tailPredicate]);
			}
			if (lastGroup.partitions() == 1) {
				groups.set(groups.size() - 1, new Group(lastGroup.fromInclusive(), predicateCount, 1,
						Math.addExact(lastGroup.weight(), tailWeight)));
			} else {
				groups.add(new Group(predicate, predicateCount, 1, tailWeight));
			}
		}
		return groups.toArray(Group[]::new);
	}

	/** Half-open predicate-ID interval with an optional materially oversized predicate subdivision. */
	record Group(int fromInclusive, int toExclusive, int partitions, long weight) {

		/**
		 * Rejects negative or inverted bounds, fewer than one partition and negative weight, and
		 * allows more than one partition only when the group spans a single predicate.
		 */
		Group(int fromInclusive, int toExclusive, int partitions, long weight) {
			if (fromInclusive < 0 || toExclusive < fromInclusive) {
				throw new IllegalArgumentException(
						"invalid predicate group bounds: [" + fromInclusive + ", " + toExclusive + ")");
			}
			if (partitions < 1) {
				throw new IllegalArgumentException(
						"a predicate group needs at least one partition: " + partitions);
			}
			if (weight < 0L) {
				throw new IllegalArgumentException("a predicate group weight must be nonnegative: " + weight);
			}
			if (partitions > 1 && toExclusive - fromInclusive != 1) {
				throw new IllegalArgumentException("only a single-predicate group may be subdivided");
			}
			this.fromInclusive = fromInclusive;
			this.toExclusive = toExclusive;
			this.partitions = partitions;
			this.weight = weight;
		}

		int size() {
			return toExclusive - fromInclusive;
		}
	}
}
