package org.eclipse.rdf4j.sail.lmdb.evaluation;

/**
 * Cost quotes for leapfrog-joined pattern groups, built on {@link LmdbNativeCostVectors}.
 */
final class LmdbNativeLeapfrogQuote {
	private LmdbNativeLeapfrogQuote() {
	}

	/** Fraction of the n·log2(n) sort price charged to each non-adjacency open. */
	static final double PRIMITIVE_SORT_SHARE = 9.0 / 132.0;

	/** A cost vector and the estimated rows it produces. */
	record Quote(LmdbNativeCostVector vector, double rows) {
	}

	/**
	 * Quotes a leapfrog-bearing group: the interpreted edges before and after the core, the core levels, and the
	 * per-row work of the chained stages. Returns null when the shape, row or source is missing, or when any row
	 * estimate is unknown.
	 */
	static Quote quote(LmdbNativeLeapfrogJoin.Shape shape, RowState row, long boundMask) {
		if (shape == null || row == null || row.source == null) {
			return null;
		}
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		// One entry row before any edge runs.
		double prefixRows = 1;
		long bound = boundMask;
		// Edges before the group run interpreted, once per prefix row.
		for (SlotPlan child : shape.before()) {
			double rows = LmdbNativeCostVectors.rows(child, row, bound);
			if (Double.isNaN(rows)) {
				return null;
			}
			// Each earlier edge multiplies the runs: if the first edge yields 10 rows, the second
			// is charged 10 times.
			total = total.plus(LmdbNativeCostVectors.plan(child, row, bound,
					LmdbNativeCostVector.Feature.INTERPRETED_ROW).scale(prefixRows));
			prefixRows *= rows;
			// Bound after quoting, so a child's estimate sees only slots from earlier edges.
			bound |= child.producedMask();
		}
		Quote core = core(shape.core(), shape.pushed(), row, bound, prefixRows);
		if (core == null) {
			return null;
		}
		total = total.plus(core.vector);
		double rows = core.rows;
		// Edges after the group run interpreted, once per row the group emits.
		for (PatternPlan pattern : shape.core()) {
			bound |= pattern.producedMask();
		}
		for (SlotPlan child : shape.after()) {
			double childRows = LmdbNativeCostVectors.rows(child, row, bound);
			if (Double.isNaN(childRows)) {
				return null;
			}
			total = total.plus(LmdbNativeCostVectors.plan(child, row, bound,
					LmdbNativeCostVector.Feature.INTERPRETED_ROW).scale(rows));
			rows *= childRows;
			bound |= child.producedMask();
		}
		// Interpreted row work per emitted row for each chained stage, plus one.
		total = total.plus(LmdbNativeCostVectors.perRow(
				LmdbNativeCostVector.Feature.INTERPRETED_ROW, rows * Math.max(1, shape.chained().length + 1)));
		return new Quote(total, rows);
	}

	/**
	 * Quotes the core levels of a leapfrog join, level by level in the cursor's chosen order, for the given number of
	 * entries. Returns null when a row estimate is unknown or a level has no contributing pattern.
	 */
	static Quote core(PatternPlan[] patterns, MaskedFilter[] pushed, RowState row, long boundMask, double entries) {
		NativeLmdbQuerySource source = row.source;
		long coreMask = 0;
		for (PatternPlan pattern : patterns) {
			coreMask |= pattern.producedMask();
		}
		// Slots bound from outside form no level.
		coreMask &= ~boundMask;
		if (coreMask == 0) {
			// All core slots already bound: no level work, one row per entry.
			return new Quote(LmdbNativeCostVector.zero(), entries);
		}
		int[] levelOrder = LmdbNativeLeapfrogJoin.LeapfrogCursor.chooseOrder(patterns, coreMask);
		// piAfter[d] is the rows per entry after levels 0..d.
		double[] piAfter = new double[levelOrder.length];
		LmdbNativeCostVector total = LmdbNativeCostVector.zero();
		long levelBound = boundMask;
		double pi = 1;
		for (int d = 0; d < levelOrder.length; d++) {
			int slot = levelOrder[d];
			double maxDomain = Double.NaN;
			double levelOut = 1;
			double minInterval = Double.POSITIVE_INFINITY;
			int contributors = 0;
			for (PatternPlan pattern : patterns) {
				if ((pattern.producedMask() & (1L << slot)) == 0) {
					continue;
				}
				double intervalRows = LmdbNativeCostVectors.rows(pattern, row, levelBound);
				if (Double.isNaN(intervalRows)) {
					return null;
				}
				// Key direction is known only with a constant predicate and the level slot as
				// subject (forward) or object (backward).
				Boolean forward = pattern.p.isConstant() && pattern.s.slot == slot
						? Boolean.TRUE
						: pattern.p.isConstant() && pattern.o.slot == slot
								? Boolean.FALSE
								: null;
				double domain = forward == null
						? Double.NaN
						: LmdbNativeFanOutFacts.keyDomain(source, pattern.p.constant, forward);
				// With other slots still free, a known key domain caps the frontier.
				long likeFree = pattern.producedMask() & ~levelBound & ~(1L << slot);
				double card = likeFree == 0 || Double.isNaN(domain)
						? intervalRows
						: Math.min(intervalRows, domain);
				// A pattern sharing no outer-bound slot opens once. Otherwise it opens once per
				// entry, or once per partial row after the deepest earlier level it shares.
				// Example: 4 entries and piAfter 10 give 40 opens.
				double scans = (pattern.producedMask() & boundMask) == 0 ? 1 : entries;
				for (int k = 0; k < d; k++) {
					if ((pattern.producedMask() & (1L << levelOrder[k])) != 0) {
						scans = entries * piAfter[k];
					}
				}
				boolean adjacency = forward != null
						&& !pattern.contexts.isFixed()
						&& !pattern.namedContextScope
						&& source.adjacencyKeyDomainCardinality(pattern.p.constant, forward).isPresent();
				LmdbNativeCostVector open;
				if (adjacency) {
					long pairSlot = forward
							? pattern.o.hasSlot() ? 1L << pattern.o.slot : 0
							: pattern.s.hasSlot() ? 1L << pattern.s.slot : 0;
					// The pair is a point when the other endpoint is a constant or already bound,
					// so one seek precedes the scan.
					boolean pointPair = pairSlot == 0 || (pairSlot & levelBound) != 0;
					open = pointPair
							? LmdbNativeCostVector.point(LmdbNativeCostVector.Feature.INDEX_SEEK, 1)
									.plus(LmdbNativeCostVectors.perRow(
											LmdbNativeCostVector.Feature.SCANNED_ROW, card))
							: LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.SCANNED_ROW, card);
				} else {
					// Without an adjacency index, each open pays the pattern scan plus a share of sorting its rows.
					double rel = 0.06818181818181818 * intervalRows
							* (Math.log(Math.max(2, intervalRows)) / Math.log(2));
					open = LmdbNativeCostVectors.pattern(pattern, row, levelBound)
							.plus(LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.SORT_N_LOG2_N, rel));
				}
				total = total.plus(open.scale(scans));
				double levelDomain = Double.isNaN(domain) ? card : domain;
				maxDomain = Double.isNaN(maxDomain) ? levelDomain : Math.max(maxDomain, levelDomain);
				levelOut *= card;
				minInterval = Math.min(minInterval, card);
				contributors++;
			}
			if (contributors == 0) {
				return null;
			}
			// One contributor passes through; several intersect, estimated by dividing the product by the domain
			// once per extra contributor and capped by the smallest frontier.
			double levelsOut = contributors == 1 ? levelOut : Math.min(minInterval,
					levelOut / Math.pow(Math.max(1, maxDomain), contributors - 1));
			// Each extra contributor is probed for every candidate of the smallest frontier.
			total = total.plus(LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.MEMBERSHIP_TEST,
					entries * pi * minInterval * (contributors - 1)));
			pi *= levelsOut;
			piAfter[d] = pi;
			long postMask = levelBound | (1L << slot);
			for (MaskedFilter filter : pushed) {
				// A pushed filter is evaluated at the level where its last slot becomes bound.
				if ((filter.mask & ~postMask) == 0 && (filter.mask & (1L << slot)) != 0) {
					total = total.plus(LmdbNativeCostVectors.perRow(
							LmdbNativeCostVector.Feature.INTERPRETED_ROW, entries * pi));
				}
			}
			levelBound = postMask;
		}
		return new Quote(total, entries * pi);
	}
}
