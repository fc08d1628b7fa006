package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;

/**
 * A deterministic nanosecond interval computed before execution begins.
 *
 * <p>
 * Every priced feature with a finite upper bound translates that bound through its coefficient. A single unbounded
 * feature leaves the high side infinite, so the price becomes a floor only.</p>
 */
final class LmdbNativeStaticPrior {

	/**
	 * Indexed by Feature ordinal. The constructor enforces one entry per feature.
	 */
	private final double[] coefficients;

	static final LmdbNativeStaticPrior DEFAULT = new LmdbNativeStaticPrior(defaultCoefficients());

	/**
	 * The fraction of the best serial price a parallel candidate must stay under on the given number of workers.
	 */
	static double requiredParallelFraction(int workers) {
		// The fraction is 1.0 for one worker, 0.9 for two, 0.7 for four, 0.6 for six and 0.5 from
		// eight on, continuous at four.
		if (workers <= 1) {
			return 1;
		}
		int percent = workers <= 4 ? 100 - 10 * (workers - 1) : workers <= 8 ? 70 - 5 * (workers - 4) : 50;
		return percent / 100.0;
	}

	/**
	 * The number of root rows each unit of parallel speedup requires.
	 */
	static final double PARALLEL_ROWS_PER_WORKER_FLOOR = 5000;

	/**
	 * Factors widening the estimated band below and above the expected price.
	 */
	static final double MODEL_SPREAD_DOWN = 32;
	static final double MODEL_SPREAD_UP = 3;

	/**
	 * The structural facts about a plan that decide how much a parallel pass can gain.
	 */
	record ParallelShape(boolean partitionable, double rootRows, boolean aggregate, double groups,
			double rowsOut) {

		/** A shape whose row counts are unknown. */
		static final ParallelShape UNKNOWN = new ParallelShape(true, Double.NaN, false, Double.NaN, Double.NaN);

		static ParallelShape rows(SlotPlan plan, RowState row, long bound) {
			return new ParallelShape(partitionable(plan), rootRows(plan, row, bound), false, 1,
					LmdbNativeWork.rowsOut(plan, row, bound));
		}

		static ParallelShape aggregate(SlotPlan plan, RowState row, long bound, int[] keySlots) {
			double rowsOut = LmdbNativeWork.rowsOut(plan, row, bound);
			// With no key slots the aggregate is global, with exactly one group.
			double groups = keySlots.length == 0 ? 1 : rowsOut;
			// Narrow the group estimate by the key domain when the source can report it.
			if (keySlots.length > 0 && row != null && row.source != null) {
				double domain = groupDomain(plan, row.source, bound, keySlots);
				if (!Double.isNaN(domain)) {
					// With rows out unknown, the domain alone is used. Otherwise the smaller of
					// the two bounds the groups.
					groups = Double.isNaN(rowsOut) ? domain : Math.min(rowsOut, domain);
				}
			}
			return new ParallelShape(partitionable(plan), rootRows(plan, row, bound), true, groups, rowsOut);
		}

		/**
		 * Returns the product of the per-key domains, so keys with domains 10 and 20 give 200. A
		 * single unknown key makes the whole result NaN.
		 */
		private static double groupDomain(SlotPlan plan, NativeLmdbQuerySource source, long bound, int[] keys) {
			List<PatternPlan> patterns = new ArrayList<>();
			collectPatterns(plan, patterns);
			double product = 1;
			for (int key : keys) {
				double domain = Double.NaN;
				for (PatternPlan pattern : patterns) {
					// A pattern is skipped unless it produces this key in a slot not already
					// bound. Key slots must stay below 64 for the bit test.
					if (((pattern.producedMask() & ~bound) & (1L << key)) == 0) {
						continue;
					}
					// A variable predicate in the key slot takes the store's predicate
					// cardinality. A constant predicate with the key as subject or object asks for
					// that predicate's domain, with the flag telling subject from object.
					if (!pattern.p.isConstant() && pattern.p.slot == key) {
						OptionalLong predicates = source.predicateDomainCardinality();
						domain = predicates.isPresent() ? predicates.getAsLong() : Double.NaN;
					} else if (pattern.p.isConstant() && (pattern.s.slot == key || pattern.o.slot == key)) {
						domain = LmdbNativeFanOutFacts.keyDomain(source, pattern.p.constant, pattern.s.slot == key);
					}
					// Only the first pattern producing the key is consulted; any other shape leaves the domain unknown.
					break;
				}
				if (Double.isNaN(domain)) {
					return Double.NaN;
				}
				product *= domain;
			}
			return product;
		}

		/** The first pattern in the plan, or null when it has none. */
		static PatternPlan firstPattern(SlotPlan plan) {
			List<PatternPlan> patterns = new ArrayList<>();
			collectPatterns(plan, patterns);
			return patterns.isEmpty() ? null : patterns.get(0);
		}

		/**
		 * Both sides of a plain join are collected, but only the left side of a minus. Any other
		 * plan type contributes nothing.
		 */
		private static void collectPatterns(SlotPlan plan, List<PatternPlan> into) {
			if (plan instanceof PatternPlan pattern) {
				into.add(pattern);
			} else if (plan instanceof MultiJoinPlan joinPlan) {
				for (SlotPlan child : joinPlan.children) {
					collectPatterns(child, into);
				}
			} else if (plan instanceof FilterPlan filter) {
				collectPatterns(filter.arg, into);
			} else if (plan instanceof ExtensionPlan extension) {
				collectPatterns(extension.arg, into);
			} else if (plan instanceof RowDistinctPlan distinct) {
				collectPatterns(distinct.arg, into);
			} else if (plan instanceof JoinPlan joined) {
				collectPatterns(joined.left, into);
				collectPatterns(joined.right, into);
			} else if (plan instanceof MinusPlan minus) {
				collectPatterns(minus.left, into);
			} else if (plan instanceof NativeAliasJoinPlan alias) {
				collectPatterns(alias.original, into);
			}
		}

		/**
		 * Whether the plan's root is a row stream that can be dealt into parallel slices.
		 */
		private static boolean partitionable(SlotPlan plan) {
			// Only the left side of joins and minus drives the slices. Any unlisted plan type is
			// not partitionable.
			if (plan instanceof PatternPlan || plan instanceof MultiJoinPlan) {
				return true;
			}
			if (plan instanceof FilterPlan filter) {
				return partitionable(filter.arg);
			}
			if (plan instanceof ExtensionPlan extension) {
				return partitionable(extension.arg);
			}
			if (plan instanceof RowDistinctPlan distinct) {
				return partitionable(distinct.arg);
			}
			if (plan instanceof JoinPlan join) {
				return partitionable(join.left);
			}
			if (plan instanceof MinusPlan minus) {
				return partitionable(minus.left);
			}
			if (plan instanceof NativeAliasJoinPlan alias) {
				return partitionable(alias.original);
			}
			return false;
		}

		/**
		 * The rows of the scan that drives the slices: the first plan of a multi join's join order, not the sum.
		 */
		private static double rootRows(SlotPlan plan, RowState row, long bound) {
			if (plan instanceof MultiJoinPlan multiJoin) {
				// A multi join with an empty order yields NaN, which the speedup treats as
				// unknown.
				SlotPlan[] order = multiJoin.derivedPlan(bound).order;
				return order.length == 0 ? Double.NaN : LmdbNativeCostVectors.rows(order[0], row, bound);
			}
			if (plan instanceof FilterPlan filter) {
				return rootRows(filter.arg, row, bound);
			}
			if (plan instanceof ExtensionPlan extension) {
				return rootRows(extension.arg, row, bound);
			}
			if (plan instanceof RowDistinctPlan distinct) {
				return rootRows(distinct.arg, row, bound);
			}
			if (plan instanceof JoinPlan join) {
				return rootRows(join.left, row, bound);
			}
			if (plan instanceof MinusPlan minus) {
				return rootRows(minus.left, row, bound);
			}
			if (plan instanceof NativeAliasJoinPlan alias) {
				return rootRows(alias.original, row, bound);
			}
			return LmdbNativeCostVectors.rows(plan, row, bound);
		}
	}

	/**
	 * The speedup a parallel pass delivers, derived from the root rows it deals: at least one, at most 0.44 per worker,
	 * and otherwise one unit per {@link #PARALLEL_ROWS_PER_WORKER_FLOOR} rows.
	 */
	static double parallelSpeedup(ParallelShape shape, int workers) {
		// With 20,000 root rows on 8 workers, byRows is 4 but the cap is 3.52, giving 3.52. With
		// 3,000 rows the result is 0.6, lifted to 1.
		if (shape == null || Double.isNaN(shape.rootRows())) {
			// Without known root rows, fall back to the fixed per-tag speedup.
			return measuredParallelSpeedup(shape != null && shape.aggregate()
					? "irAggregateParallel" : "irKernelParallel", workers);
		}
		if (!shape.partitionable()) {
			return 1;
		}
		double byRows = shape.rootRows() / PARALLEL_ROWS_PER_WORKER_FLOOR;
		return Math.max(1, Math.min(0.44 * workers, byRows));
	}

	/**
	 * The cost of merging per-worker group tables of an aggregate shape: one group update per group for every worker
	 * beyond the first.
	 */
	static LmdbNativeCostVector parallelMerge(ParallelShape shape, int workers) {
		// Serial runs, non-aggregates and a null shape add no merge cost.
		if (shape == null || !shape.aggregate() || workers < 2) {
			return LmdbNativeCostVector.zero();
		}
		// Use whichever of the group count and the rows out is known, bounded by the other; charge nothing when
		// neither is.
		double groups = Double.isNaN(shape.groups()) ? shape.rowsOut() : shape.groups();
		double perTable = Double.isNaN(shape.rowsOut()) ? groups : Math.min(groups, shape.rowsOut());
		if (Double.isNaN(perTable)) {
			return LmdbNativeCostVector.zero();
		}
		// For 1,000 groups on 4 workers this charges 3,000 group updates.
		return LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.GROUP_UPDATE,
				perTable * (workers - 1));
	}

	/**
	 * The fixed speedup of a parallel tag: one half for aggregates, otherwise 0.44 per worker and at least one.
	 */
	static double measuredParallelSpeedup(String id, int workers) {
		String base = LmdbNativeCandidate.baseId(id);
		// Aggregate tags get 0.5 regardless of workers, a speedup below one.
		if (base.contains("Aggregate") || base.contains("Aggregation")) {
			return 0.5;
		}
		return Math.max(1, 0.44 * workers);
	}

	/**
	 * The constant cost of a candidate that is independent of the rows it yields, in nanoseconds, or zero for
	 * everything whose cost is expressed in the feature dimensions.
	 */
	static double fixedNanos(String id) {
		// Matching is on the base id, so variants of a tag share its fixed cost.
		return switch (LmdbNativeCandidate.baseId(id)) {
			case "indexedCount" -> 140_000;
			case "irAggregate", "irAggregateInterpreted" -> 200_000;
			case "irAggregateWildcard", "irAggregateWildcardInterpreted" -> 600_000;
			case "orderedSinglePatternGroups" -> 600_000;
			case "adjacencyAggregate" -> 10_000;
			case "prefixRunGroups" -> 5_000;
			case "packedFtreeAggregate" -> 2_000_000;
			case "janinoAggregate" -> 2_500_000;
			case "factorizedTail" -> 2_300_000;
			case "orderedDistinctGroups" -> 3_900_000;
			case "wildcardPredicateReduced" -> 15_000;
			default -> 0;
		};
	}

	private static double[] defaultCoefficients() {
		var result = new double[LmdbNativeCostVector.Feature.values().length];
		result[LmdbNativeCostVector.Feature.OPEN.ordinal()] = 5_000;
		result[LmdbNativeCostVector.Feature.WORKER_START.ordinal()] = 500_000;
		result[LmdbNativeCostVector.Feature.INDEX_SEEK.ordinal()] = 200;
		result[LmdbNativeCostVector.Feature.BRANCH_OPEN.ordinal()] = 100;
		result[LmdbNativeCostVector.Feature.SCANNED_ROW.ordinal()] = 1;
		result[LmdbNativeCostVector.Feature.DECODED_ROW.ordinal()] = 2;
		result[LmdbNativeCostVector.Feature.INTERPRETED_ROW.ordinal()] = 120;
		result[LmdbNativeCostVector.Feature.BATCH_ROW.ordinal()] = 150;
		result[LmdbNativeCostVector.Feature.GENERATED_ROW.ordinal()] = 110;
		result[LmdbNativeCostVector.Feature.OUTPUT_MATERIALIZATION.ordinal()] = 250;
		result[LmdbNativeCostVector.Feature.MEMBERSHIP_TEST.ordinal()] = 14;
		result[LmdbNativeCostVector.Feature.HASH_BUILD_ROW.ordinal()] = 45;
		result[LmdbNativeCostVector.Feature.HASH_PROBE.ordinal()] = 40;
		result[LmdbNativeCostVector.Feature.GROUP_UPDATE.ordinal()] = 150;
		result[LmdbNativeCostVector.Feature.DISTINCT_UPDATE.ordinal()] = 35;
		result[LmdbNativeCostVector.Feature.SORT_N_LOG2_N.ordinal()] = 22;
		result[LmdbNativeCostVector.Feature.GENERATED_SOURCE_BYTE_CACHE_MISS.ordinal()] = 1.5;
		return result;
	}

	LmdbNativeStaticPrior(double[] coefficients) {
		if (coefficients.length != LmdbNativeCostVector.Feature.values().length) {
			throw new IllegalArgumentException("one coefficient per feature expected");
		}
		// The array is cloned, so later writes to the caller's array do not change this prior.
		this.coefficients = coefficients.clone();
	}

	double coefficient(LmdbNativeCostVector.Feature feature) {
		return coefficients[feature.ordinal()];
	}

	LmdbNativeWork price(LmdbNativeCostVector vector) {
		double low = vector.dotLow(coefficients);
		double high = vector.dotHigh(coefficients);
		// Every feature is checked, output materialization included, unlike the selector's bound
		// test.
		for (var feature : LmdbNativeCostVector.Feature.values()) {
			if (Double.isInfinite(vector.high(feature))) {
				// A positive finite coefficient times +infinity is +infinity.
				return LmdbNativeWork.atLeast(low);
			}
		}
		// The ceiling is clamped to the floor so the interval never inverts.
		return LmdbNativeWork.between(low, Math.max(low, high));
	}

	double expected(LmdbNativeCostVector vector) {
		return vector.dotExpected(coefficients);
	}

	@Override
	public String toString() {
		return "LmdbNativeStaticPrior" + Arrays.toString(coefficients);
	}
}
