/*
 * Prices the packed F-tree executor as an LmdbNativeCostQuote. roots estimates how many root lanes
 * start the tree, and expand walks child nodes recursively. As it goes, expand stores each node's
 * expected accepted lanes in a shared array and sums cost vectors for seeks, scans, membership
 * tests, filter checks and batch rows. The ROWS site returns chunked work with a replay cost, and
 * the AGGREGATE site adds batch-row and group-update costs plus per-chunk opens. A "possible" flag
 * is passed down so that work behind a stage known to be empty is charged as zero.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.OptionalLong;

/** Expected work for the shape-specialized packed-F-tree executor. */
final class LmdbNativePackedFtreeQuote {
	enum Site { ROWS, AGGREGATE }

	private LmdbNativePackedFtreeQuote() {}

	/**
	 * Returns null when there is no query source, when no root estimate can be derived, or when
	 * any pattern estimate during expansion is NaN.
	 */
	static LmdbNativeCostQuote quote(LmdbNativePackedFtree.Plan plan, RowState row, Site site,
			long demandedMask, double outputRows) {
		NativeLmdbQuerySource source = row.source;
		if (source == null) return null;
		long boundMask = row.boundMask();
		Roots roots = roots(plan, row, boundMask);
		if (roots == null) return null;
		// With plan constants, the root row bounds keep their high value but drop to a low of 0,
		// and non-eager construction cost loses its floor in the same way. Eager roots charge
		// their access to startup instead.
		LmdbNativeWork.RowBounds rootBounds = plan.constants.length == 0
				? roots.bounds
				: new LmdbNativeWork.RowBounds(0, roots.bounds.high());
		boolean rootsPossible = rootBounds.high() > 0;
		double[] lanes = new double[plan.nodes.length];
		LmdbNativeCostVector rootConstruction = roots.eager
				? LmdbNativeCostVector.zero()
				: plan.constants.length == 0
						? roots.access
						: withoutFloor(roots.access);
		LmdbNativeCostVector rootWork = rootConstruction
				.plus(LmdbNativeCostVectors.boundedRows(LmdbNativeCostVector.Feature.BATCH_ROW,
						roots.count, rootBounds))
				.plus(checks(plan.root, roots.count, rootsPossible))
				.plus(unaryChecks(plan.root, roots.count, roots.coveredPattern, row, boundMask,
						rootsPossible));
		// Root lanes are capped by the smallest value-set filter on the root slot; with no such
		// filter acceptedValues returns roots.count, so the cap has no effect.
		double rootLanes = Math.min(roots.count, acceptedValues(plan.root, roots.count));
		lanes[plan.root.ordinal] = rootLanes;
		LmdbNativeCostVector total = expand(plan.root, rootLanes, lanes, LmdbNativeCostVector.zero(),
				row, boundMask, rootsPossible);
		if (total == null) return null;
		double packed = 0;
		for (double count : lanes) packed += count;
		// For a batch size of 1000, 2500 roots give 3 chunks, and zero roots still count as one
		// chunk. The maximum is infinite when the high bound is unbounded. The minimum is 0 with
		// constants, exactly the chunk count when the bounds are equal, and otherwise 1.
		double chunks = Math.max(
				1,
				Math.ceil(roots.count / (double) LmdbNativePackedFtree.ROOT_BATCH_SIZE));
		double maximumChunks = Double.isFinite(rootBounds.high())
				? Math.max(1, Math.ceil(rootBounds.high() / (double)
						LmdbNativePackedFtree.ROOT_BATCH_SIZE))
				: Double.POSITIVE_INFINITY;
		double minimumChunks = plan.constants.length > 0 ? 0
				: rootBounds.low() == rootBounds.high() ? chunks : 1;
		LmdbNativeCostVector startup = LmdbNativeCostVector.zero();
		if (roots.eager) startup = startup.plus(roots.access);
		// Replay expects outputRows when it is finite and non-negative, else the sum of all node
		// lanes. Chunk setup has a low of 1 only when the minimum chunks equal the estimate, and a
		// high of 1 only when a finite maximum equals it.
		if (site == Site.ROWS) {
			double expectedRows = Double.isFinite(outputRows) && outputRows >= 0
					? outputRows
					: packed;
			LmdbNativeCostVector replay = LmdbNativeCostVector.bounds(
					LmdbNativeCostVector.Feature.GENERATED_ROW, 0,
					expectedRows, Double.POSITIVE_INFINITY);
			return new LmdbNativeCostQuote(startup, replay, outputRows, false, false,
					new LmdbNativeCostQuote.ChunkedWork(rootWork, total, roots.count,
							rootLanes, LmdbNativePackedFtree.ROOT_BATCH_SIZE)
							.withChunkSetup(LmdbNativeCostVector.bounds(
									LmdbNativeCostVector.Feature.OPEN,
									minimumChunks == chunks ? 1 : 0, 1,
									Double.isFinite(maximumChunks) && maximumChunks == chunks
											? 1 : Double.POSITIVE_INFINITY),
									LmdbNativePackedFtree.ROOT_BATCH_SIZE));
		}
		total = total.plus(estimated(LmdbNativeCostVector.Feature.BATCH_ROW,
				packed, rootsPossible));
		// Group updates add up the lanes of demanded node slots, each capped by outputRows unless
		// it is NaN; with no demanded slot, one update per chunk is charged.
		double updates = 0;
		for (LmdbNativePackedFtree.NodePlan node : plan.nodes) {
			if ((demandedMask & (1L << node.slot)) != 0) {
				updates += Double.isNaN(outputRows) ? lanes[node.ordinal]
						: Math.min(lanes[node.ordinal], outputRows);
			}
		}
		total = total.plus(estimated(LmdbNativeCostVector.Feature.GROUP_UPDATE,
				updates == 0 ? chunks : updates, true));
		return new LmdbNativeCostQuote(startup.plus(LmdbNativeCostVector.bounds(
				LmdbNativeCostVector.Feature.OPEN, minimumChunks, chunks, maximumChunks)),
				rootWork.plus(total), outputRows, false, false);
	}

	private record Roots(double count, LmdbNativeWork.RowBounds bounds, LmdbNativeCostVector access,
			boolean eager, PatternPlan coveredPattern) {}

	/**
	 * NaN signals that no source is present or the root count cannot be estimated.
	 */
	static double rootCount(LmdbNativePackedFtree.Plan plan, RowState row) {
		if (row.source == null) return Double.NaN;
		Roots roots = roots(plan, row, row.boundMask());
		return roots == null ? Double.NaN : roots.count;
	}

	/**
	 * A root slot that is already bound yields exactly one root. Otherwise the first seed answered
	 * from adjacency data wins, and the fallback seed is priced as a pattern scan, capped by the
	 * key domain when the variable is the key. coveredPattern lets unaryChecks skip the pattern
	 * that already produced the roots.
	 */
	private static Roots roots(LmdbNativePackedFtree.Plan plan, RowState row, long boundMask) {
		LmdbNativePackedFtree.NodePlan root = plan.root;
		if (row.slots[root.slot] != -1L) {
			return new Roots(1, LmdbNativeWork.RowBounds.ONE, LmdbNativeCostVector.zero(),
					false, null);
		}
		for (LmdbNativePackedFtree.RootSeed seed : root.seeds) {
			Roots served = adjacencyRoots(seed, row, boundMask);
			if (served != null) return served;
		}
		LmdbNativePackedFtree.RootSeed seed = root.seed;
		if (seed == null) return null;
		double rows = LmdbNativeCostVectors.rows(seed.pattern, row, boundMask);
		if (Double.isNaN(rows)) return null;
		double count = rows;
		if (seed.variableIsKey) {
			double keys = LmdbNativeFanOutFacts.keyDomain(row.source, seed.pattern.p.constant,
					seed.bySubjectForVariableKey);
			count = Double.isFinite(keys) ? Math.min(rows, keys) : rows;
		}
		return new Roots(count, LmdbNativeWork.RowBounds.UNKNOWN,
				LmdbNativeCostVectors.pattern(seed.pattern, row, boundMask), true,
				seed.variableIsKey ? null : seed.pattern);
	}

	/**
	 * A variable key with a known domain gives an exact root count priced as one scanned row per
	 * key. A constant neighbour with an exact degree gives a count bounded by 0 and that degree.
	 * Negative answers are clamped to 0.
	 */
	private static Roots adjacencyRoots(LmdbNativePackedFtree.RootSeed seed, RowState row,
			long boundMask) {
		long predicate = seed.pattern.p.constant;
		if (seed.variableIsKey) {
			OptionalLong domain = row.source.adjacencyKeyDomainCardinality(predicate,
					seed.bySubjectForVariableKey);
			if (domain.isPresent()) {
				double keys = Math.max(0, domain.getAsLong());
				return new Roots(keys, new LmdbNativeWork.RowBounds(keys, keys),
						LmdbNativeCostVectors.perRow(
								LmdbNativeCostVector.Feature.SCANNED_ROW, keys),
						false, null);
			}
			return null;
		}
		OptionalLong degree = row.source.exactDegree(predicate, seed.constantNeighbor,
				seed.bySubjectForConstantKey);
		if (degree.isEmpty()) return null;
		double count = Math.max(0, degree.getAsLong());
		return new Roots(count, new LmdbNativeWork.RowBounds(0, count),
				LmdbNativeCostVectors.pattern(seed.pattern, row, boundMask), false,
				seed.pattern);
	}

	/**
	 * Worked case: 10 parent lanes with a primary degree of 4 give 40 candidates; a constraint of
	 * probability 0.25 leaves 10 accepted. A value-set filter of 3 values over a domain of 30 then
	 * scales this to 1. The child's lanes become the parent lanes of its own children.
	 */
	private static LmdbNativeCostVector expand(LmdbNativePackedFtree.NodePlan node,
			double parentLanes, double[] lanes, LmdbNativeCostVector total, RowState row,
			long boundMask, boolean parentPossible) {
		NativeLmdbQuerySource source = row.source;
		for (LmdbNativePackedFtree.NodePlan child : node.children) {
			LmdbNativePackedFtree.EdgePlan primary = child.primary;
			long mask = boundMask | (1L << primary.keySlot);
			double degree = LmdbNativeCostVectors.rows(primary.pattern, row, mask);
			if (Double.isNaN(degree)) return null;
			OptionalLong primaryDomain = source.adjacencyKeyDomainCardinality(
					primary.pattern.p.constant, primary.keyIsSubject);
			// A known adjacency domain of zero marks this child and its whole subtree as
			// impossible, so their estimates collapse to zero.
			boolean candidatesPossible = parentPossible
					&& (primaryDomain.isEmpty() || primaryDomain.getAsLong() > 0);
			// Adjacency-served edges cost one seek per parent lane plus the scanned neighbours;
			// otherwise the pattern access plus a branch open is repeated per parent lane.
			if (primaryDomain.isPresent()) {
				total = total
						.plus(estimated(LmdbNativeCostVector.Feature.INDEX_SEEK,
								parentLanes, parentPossible))
						.plus(estimated(LmdbNativeCostVector.Feature.SCANNED_ROW,
								parentLanes * degree, candidatesPossible));
			} else {
				total = total.plus(repeatedEstimate(LmdbNativeCostVectors
						.pattern(primary.pattern, row, mask)
						.plus(LmdbNativeCostVector.point(
								LmdbNativeCostVector.Feature.BRANCH_OPEN, 1)),
						parentLanes, parentPossible));
			}
			double candidates = parentLanes * degree;
			double accepted = candidates;
			for (LmdbNativePackedFtree.EdgePlan constraint : child.constraintEdges) {
				long constraintMask = boundMask | (1L << constraint.keySlot)
						| (1L << constraint.valueSlot);
				double probability = LmdbNativeCostVectors.rows(
						constraint.pattern, row, constraintMask);
				if (Double.isNaN(probability)) return null;
				// Constraint probabilities are clamped to [0, 1] before they scale the accepted
				// count.
				if (served(source, constraint)) {
					total = total
							.plus(estimated(LmdbNativeCostVector.Feature.INDEX_SEEK,
									parentLanes, parentPossible))
							.plus(estimated(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST,
									candidates, candidatesPossible));
				} else {
					total = total.plus(repeatedEstimate(LmdbNativeCostVectors
							.pattern(constraint.pattern, row, constraintMask)
							.plus(LmdbNativeCostVector.point(
									LmdbNativeCostVector.Feature.BRANCH_OPEN, 1)),
							candidates, candidatesPossible));
				}
				accepted *= Math.min(1, Math.max(0, probability));
			}
			total = total.plus(unaryChecks(child, accepted, null, row, boundMask,
					candidatesPossible));
			total = total.plus(checks(child, accepted, candidatesPossible))
					.plus(estimated(LmdbNativeCostVector.Feature.BATCH_ROW,
							accepted, candidatesPossible));
			double values = acceptedValues(child, Double.NaN);
			if (!Double.isNaN(values)) {
				// The domain is taken on the value side of the primary edge, so the ratio
				// estimates the share of values the filter admits; without a usable domain the
				// value count serves as a cap.
				double domain = LmdbNativeFanOutFacts.keyDomain(source,
						primary.pattern.p.constant, !primary.keyIsSubject);
				accepted = Double.isFinite(domain) && domain > 0
						? accepted * Math.min(1, values / domain)
						: Math.min(accepted, values);
			}
			lanes[child.ordinal] = accepted;
			total = expand(child, accepted, lanes, total, row, boundMask,
					candidatesPossible);
			if (total == null) return null;
		}
		return total;
	}

	private static LmdbNativeCostVector unaryChecks(LmdbNativePackedFtree.NodePlan node,
			double lanes, PatternPlan coveredPattern, RowState row, long boundMask,
			boolean possible) {
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		for (LmdbNativePackedFtree.UnaryPlan unary : node.unary) {
			if (unary.pattern == coveredPattern) continue;
			long unaryMask = boundMask | (1L << unary.slot);
			if (row.source.adjacencyKeyDomainCardinality(unary.pattern.p.constant,
					unary.variableIsSubject).isPresent()) {
				total = total
						.plus(estimated(LmdbNativeCostVector.Feature.INDEX_SEEK,
								lanes, possible))
						.plus(estimated(LmdbNativeCostVector.Feature.SCANNED_ROW,
								lanes, possible));
			} else {
				total = total.plus(repeatedEstimate(LmdbNativeCostVectors
						.pattern(unary.pattern, row, unaryMask)
						.plus(LmdbNativeCostVector.point(
								LmdbNativeCostVector.Feature.BRANCH_OPEN, 1)),
						lanes, possible));
			}
		}
		return total;
	}

	/**
	 * Finds the smallest accepted set among value-set filters on the node's own slot, unwrapping
	 * recording filters first; returns fallback when there is none.
	 */
	private static double acceptedValues(LmdbNativePackedFtree.NodePlan node, double fallback) {
		double values = Double.NaN;
		for (MaskedFilter masked : node.filters) {
			NativeBooleanFilter filter = masked.filter;
			if (filter instanceof RecordingNativeBooleanFilter recording) {
				filter = recording.delegate;
			}
			if (filter instanceof ValueSetFilter valueSet && valueSet.slot == node.slot) {
				values = Double.isNaN(values) ? valueSet.accepted.length
						: Math.min(values, valueSet.accepted.length);
			}
		}
		return Double.isNaN(values) ? fallback : values;
	}

	/**
	 * Each lane pays one seek and one membership test per witness and one interpreted row per
	 * filter.
	 */
	private static LmdbNativeCostVector checks(LmdbNativePackedFtree.NodePlan node,
			double lanes, boolean possible) {
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		if (node.witnesses.length > 0) {
			total = total
					.plus(estimated(LmdbNativeCostVector.Feature.INDEX_SEEK,
							lanes * node.witnesses.length, possible))
					.plus(estimated(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST,
							lanes * node.witnesses.length, possible));
		}
		if (node.filters.length > 0) {
			total = total.plus(estimated(
					LmdbNativeCostVector.Feature.INTERPRETED_ROW,
					lanes * node.filters.length, possible));
		}
		return total;
	}

	/**
	 * Non-finite expectations become Double.MAX_VALUE and negative ones 0; the range always runs
	 * from 0 to unbounded, and an impossible stage costs nothing.
	 */
	private static LmdbNativeCostVector estimated(LmdbNativeCostVector.Feature feature,
			double expected, boolean possible) {
		if (!possible) return LmdbNativeCostVector.zero();
		double nominal = Double.isFinite(expected) ? Math.max(0, expected) : Double.MAX_VALUE;
		return LmdbNativeCostVector.bounds(feature, 0, nominal, Double.POSITIVE_INFINITY);
	}

	private static LmdbNativeCostVector repeatedEstimate(LmdbNativeCostVector work,
			double expected, boolean possible) {
		if (!possible) return LmdbNativeCostVector.zero();
		double nominal = Double.isFinite(expected) ? Math.max(0, expected) : Double.MAX_VALUE;
		return LmdbNativeCostVectors.repeated(work, nominal, LmdbNativeWork.RowBounds.UNKNOWN);
	}

	/**
	 * Keeps the expected and high value of every feature but sets each low bound to 0.
	 */
	private static LmdbNativeCostVector withoutFloor(LmdbNativeCostVector vector) {
		LmdbNativeCostVector.Builder result = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
			result.add(feature, 0, vector.expected(feature), vector.high(feature));
		}
		return result.build();
	}

	private static boolean served(NativeLmdbQuerySource source,
			LmdbNativePackedFtree.EdgePlan edge) {
		return source.adjacencyKeyDomainCardinality(edge.pattern.p.constant, edge.keyIsSubject)
				.isPresent();
	}
}
