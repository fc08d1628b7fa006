/*
 * Decides whether a join over quad patterns should run as an in-memory hash build and probe
 * instead of nested index lookups, and opens the cursor that does it. tryOpen, propose and
 * tryOpenFactors plan a two-pattern multi-join through tryPlan. tryOpenBushy plans a nested join
 * with exactly one pattern side through tryPlanBushy. tryPlanKernel returns a bare KernelHashPlan
 * judged against the nested chain's expected work. Each planner reads system properties, refuses
 * correlated entry, requires a join key of one to four slots and compares estimated costs. tryPlan
 * and tryPlanBushy record the reason for each refusal through reject; tryPlanKernel returns null
 * without recording one.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

@Experimental
final class LmdbNativeHashJoin {
	/**
	 * System property names. ENABLED and BUSHY_BUILD count as on unless set to something other
	 * than "true"; byte admission counts as on only when set to "true".
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeHashJoin.enabled";
	static final String MIN_ROWS_PROPERTY = "rdf4j.lmdb.nativeHashJoin.minRows";
	static final String MAX_BUILD_ROWS_PROPERTY = "rdf4j.lmdb.nativeHashJoin.maxBuildRows";
	static final String BYTE_ADMISSION_PROPERTY = "rdf4j.lmdb.nativeHashJoin.byteAdmission.enabled";
	static final String BUSHY_BUILD_PROPERTY = "rdf4j.lmdb.nativeHashJoin.bushyBuild.enabled";
	/**
	 * A probe side estimated below this many rows is refused as too small to repay the build.
	 */
	static final long DEFAULT_MIN_ROWS = 4096;
	/**
	 * 1 << 20 is 1,048,576 rows, passed to the cursor as its build-row limit unless the property
	 * overrides it.
	 */
	static final int DEFAULT_MAX_BUILD_ROWS = 1 << 20;
	/**
	 * Process-wide counters shared by every query and thread; AtomicLong keeps concurrent
	 * increments from being lost.
	 */
	static final AtomicLong BUILDS = new AtomicLong();
	static final AtomicLong PROBE_BATCHES = new AtomicLong();
	static final AtomicLong COUNTED_CHAIN_PROBES = new AtomicLong();
	static final AtomicLong CAP_FALLBACKS = new AtomicLong();
	static final AtomicLong BUSHY_BUILDS = new AtomicLong();
	static final AtomicLong BUSHY_ABORTS = new AtomicLong();
	static final AtomicLong PREFLIGHT_REFUSALS = new AtomicLong();
	static final AtomicLong LATE_REFUSALS = new AtomicLong();

	// When set, replaces the process-wide query memory manager.
	static volatile LmdbQueryMemoryManager queryMemoryOverride;

	private LmdbNativeHashJoin() {
	}

	/**
	 * Boolean.getBoolean yields false when the property is absent, so byte admission stays off by
	 * default.
	 */
	static boolean byteAdmissionEnabled() {
		return Boolean.getBoolean(BYTE_ADMISSION_PROPERTY);
	}

	/**
	 * The volatile field is read once into a local, so the null check and the returned value agree
	 * even if another thread changes the override in between.
	 */
	static LmdbQueryMemoryManager queryMemory() {
		LmdbQueryMemoryManager override = queryMemoryOverride;
		return override != null ? override : LmdbQueryMemoryManager.process();
	}

	/**
	 * Sizes a hash build by growing power-of-two tables. Example: rows 100, keyWidth 2,
	 * payloadWidth 1 gives 256 buckets and a payload capacity of 128, so 256 * 33 + 128 * 12 =
	 * 9984 bytes. Negative dimensions are rejected and Long.MAX_VALUE means the build cannot be
	 * held.
	 */
	static long estimateBuildBytes(long rows, int keyWidth, int payloadWidth) {
		if (rows < 0L || keyWidth < 0 || payloadWidth < 0) {
			throw new IllegalArgumentException("negative hash build dimension");
		}
		// The cap is three quarters of 2^30, so the bucket loop below stops at 2^30 at most and
		// neither doubling loop can overflow.
		if (rows > 805306368L) {
			return Long.MAX_VALUE;
		}
		// Buckets double from 32 until rows fill no more than three quarters of them; rows of 0
		// still get 32 buckets.
		long buckets = 32L;
		while (rows > buckets * 3L / 4L) {
			buckets <<= 1;
		}
		// Payload capacity is the smallest power of two at or above rows, but never below 32.
		long payloadCapacity = 32L;
		while (payloadCapacity < rows) {
			payloadCapacity <<= 1;
		}
		// A key or payload array longer than Integer.MAX_VALUE - 8 elements cannot be one Java
		// array, so such a build is reported as unbounded.
		if (buckets * keyWidth > Integer.MAX_VALUE - 8L
			|| payloadCapacity * payloadWidth > Integer.MAX_VALUE - 8L) {
			return Long.MAX_VALUE;
		}
		// Each bucket costs 8 bytes per key slot plus 8 + 1 + 4 + 4 bytes more; each payload entry
		// costs 8 bytes per payload slot plus 4.
		long bucketBytes = buckets * (8L * keyWidth + 8L + 1L + 4L + 4L);
		long payloadBytes = payloadCapacity * (8L * payloadWidth + 4L);
		return bucketBytes + payloadBytes;
	}

	/**
	 * Opens hash-join only when both children are quad patterns; returns null otherwise.
	 */
	static BatchCursor tryOpen(MultiJoinPlan plan, RowState row, int capacity) {
		// A null from tryPlan has already recorded its decline reason, and a null result tells the
		// caller to keep its own operator.
		Candidate candidate = tryPlan(plan, row);
		return candidate == null ? null : candidate.open(plan, row, capacity);
	}

	/**
	 * Materializes the current two-pattern equi-join as grouped factors. Unsupported shapes return null and leave the
	 * normal streaming plan untouched.
	 */
	static LmdbNativeFactorCursor tryOpenFactors(MultiJoinPlan plan, RowState row, int capacity) {
		return tryOpenFactors(plan, row, capacity, 0L);
	}

	/** Same as above, with a caller-supplied downstream scalar demand mask. */
	static LmdbNativeFactorCursor tryOpenFactors(
			MultiJoinPlan plan, RowState row, int capacity, long scalarDemand) {
		// These two refusals record no decline reason, unlike those inside tryPlan.
		if (!LmdbNativeFactorRows.enabled() || row.encounterOrderRequired) {
			return null;
		}
		// One filter with a negative mask stops the factor path; otherwise every filter's mask is
		// OR-ed into the demand before the grouped cursor is built.
		for (MaskedFilter filter : plan.filters) {
			if (filter.mask < 0L) {
				return null;
			}
			scalarDemand |= filter.mask;
		}
		Candidate candidate = tryPlan(plan, row);
		if (candidate == null) {
			return null;
		}
		// Payload slots are the build's produced slots minus the key. Example: build produces
		// slots 0, 1 and 2 with key slot 1, so the payload mask covers slots 0 and 2.
		long payloadMask = candidate.build.producedMask() & ~HashJoinBatchCursor.maskOf(candidate.keySlots);
		if ((payloadMask & ~SlotPlan.assuredMask(candidate.build)) != 0L
			|| (payloadMask & row.boundMask()) != 0L) {
			// Payload slots must be assured and not already bound; otherwise keep the streaming plan.
			return null;
		}
		// The core join gets a copy of the plan with no filters; the filters are applied
		// afterwards through restrict, on the grouped factors.
		HashJoinBatchCursor core = new HashJoinBatchCursor(
			new MultiJoinPlan(plan.children, new MaskedFilter[0]), candidate.probe, candidate.build, row,
			candidate.keySlots, capacity, candidate.maxBuildRows, candidate.buildRowsEstimate);
		LmdbNativeFactorCursor grouped = new HashJoinFactorCursor(core, scalarDemand);
		// If wrapping throws, the partly built cursor chain is closed so its resources are
		// released, and the original failure is rethrown.
		try {
			for (MaskedFilter filter : plan.filters) {
				grouped = LmdbNativeFactorRows.restrict(grouped, filter.filter, row, filter.mask);
			}
			return grouped;
		} catch (RuntimeException | Error failure) {
			try {
				grouped.close();
			} catch (Throwable closing) {
				// addSuppressed throws when handed the same throwable, so a close failure
				// identical to the original is not attached.
				if (closing != failure) {
					failure.addSuppressed(closing);
				}
			}
			throw failure;
		}
	}

	/** Returns a guarded bushy build/probe join for one nested join node, or null to keep the current plan. */
	static BatchCursor tryOpenBushy(JoinPlan plan, RowState row, int capacity) {
		Candidate candidate = tryPlanBushy(plan, row);
		return candidate == null ? null : candidate.openBushy(plan, row, capacity);
	}

	private static Candidate tryPlanBushy(JoinPlan plan, RowState row) {
		// Either flag set to a value other than "true" turns the bushy path off; both default to
		// on.
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))
			|| !Boolean.parseBoolean(System.getProperty(BUSHY_BUILD_PROPERTY, "true"))) {
			return reject(row, "bushy-disabled");
		}
		if (row.source == null) {
			return reject(row, "source-unavailable");
		}
		PatternPlan probe;
		SlotPlan build;
		boolean probeIsLeft;
		// Exactly one side must be a pattern; it is probed, and the other side, of any plan type,
		// is built. Two patterns or two non-patterns are refused.
		if (plan.left instanceof PatternPlan && !(plan.right instanceof PatternPlan)) {
			probe = (PatternPlan) plan.left;
			build = plan.right;
			probeIsLeft = true;
		} else if (plan.right instanceof PatternPlan && !(plan.left instanceof PatternPlan)) {
			probe = (PatternPlan) plan.right;
			build = plan.left;
			probeIsLeft = false;
		} else {
			return reject(row, "bushy-shape");
		}
		// Correlated entry stays with the normal probe operator.
		if (probe.hasRuntimeBoundSlot(row)) {
			return reject(row, "correlated-entry");
		}
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(build);
		// A negative read mask means the build's read set could not be determined.
		if (readMask < 0L) {
			// The build's read set is unknown; leave it to the ordinary engine.
			return reject(row, "bushy-opaque-build");
		}
		// The key is every unbound slot both sides produce. Example: probe produces {0, 1}, build
		// {1, 2}, nothing bound, so the key is {1} with width 1. Width 0 would be a cross product
		// and is refused, as is any width above 4.
		long keyMask = probe.producedMask() & build.producedMask() & ~row.boundMask();
		int keyWidth = Long.bitCount(keyMask);
		if (keyWidth == 0 || keyWidth > 4) {
			return reject(row, "join-key-width");
		}
		// Among unbound probe slots the build may read exactly the key slots, no more and no
		// fewer.
		if ((readMask & probe.producedMask() & ~row.boundMask()) != keyMask) {
			// The build reads probe slots beyond the join key, so a single eager build would not be valid.
			return reject(row, "bushy-correlated-build");
		}
		// The join key must be assured on the build side.
		if ((keyMask & ~SlotPlan.assuredMask(build)) != 0L) {
			return reject(row, "bushy-unassured-key");
		}
		// remaining &= remaining - 1 clears the lowest set bit, and numberOfTrailingZeros gives
		// its slot index, so each key slot is visited once.
		for (long remaining = keyMask; remaining != 0L; remaining &= remaining - 1L) {
			int slot = Long.numberOfTrailingZeros(remaining);
			// Quad position 3 is the context; here only the probe's named-context scope is
			// checked, whereas safeContextKeys checks both sides.
			if (probe.quadPositionOfSlot(slot) == 3 && !probe.namedContextScope) {
				return reject(row, "context-key");
			}
		}
		double probeRows = probe.estimateForBoundMask(row.boundMask(), row.source);
		double buildRows = LmdbNativeWork.rowsOut(build, row, row.boundMask());
		long minimumRows = Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS);
		if (probeRows < minimumRows) {
			return reject(row, "below-min-rows");
		}
		double hashCost = LmdbNativeWork.batchCost(probeRows, buildRows);
		// The nested-loop baseline charges 8 per row of the left side. Example: a probe on the
		// left estimated at 10,000 rows gives a baseline of 80,000, which a finite hash cost must
		// undercut.
		double outerRows = probeIsLeft ? probeRows : buildRows;
		double indexNestedLoopCost = outerRows * 8.0;
		if (!Double.isFinite(hashCost) || hashCost >= indexNestedLoopCost) {
			return reject(row, "higher-cost");
		}
		// The candidate keeps the hash cost as its estimate and the build-side row estimate for
		// sizing.
		return new Candidate(probe, build, LmdbNativeAggregateCompiler.slotsOf(keyMask),
			Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS), hashCost, buildRows);
	}

	static LmdbNativeStrategyProposal<BatchCursor> propose(
		MultiJoinPlan plan, RowState row, int capacity) {
		Candidate candidate = tryPlan(plan, row);
		if (candidate == null) {
			return null;
		}
		long boundMask = row.boundMask();
		// Startup is running the build plan plus one hash-build charge per estimated build row;
		// streaming is running the probe plan plus a hash probe per probe row and a batch row per
		// output row.
		double probeRows = LmdbNativeCostVectors.rows(candidate.probe, row, boundMask);
		double outputRows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		LmdbNativeCostVector startup = LmdbNativeCostVectors
			.plan(candidate.build, row, boundMask, LmdbNativeCostVector.Feature.BATCH_ROW)
			.plus(LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.HASH_BUILD_ROW,
				candidate.buildRowsEstimate));
		LmdbNativeCostVector streaming = LmdbNativeCostVectors
			.plan(candidate.probe, row, boundMask, LmdbNativeCostVector.Feature.BATCH_ROW)
			.plus(LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.HASH_PROBE, probeRows, row))
			.plus(LmdbNativeCostVectors.perRow(LmdbNativeCostVector.Feature.BATCH_ROW,
				outputRows, row));
		// Opening is deferred to a supplier, so no cursor is created when the proposal is made.
		return new LmdbNativeStrategyProposal<>(
			() -> candidate.open(plan, row, capacity),
			candidate.estCost,
			"batch")
			.withCostQuote(new LmdbNativeCostQuote(startup, streaming, outputRows, false, false));
	}

	private static Candidate tryPlan(MultiJoinPlan plan, RowState row) {
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return reject(row, "disabled");
		}
		// Only exactly two children, both patterns, qualify; any other shape is declined with a
		// reason.
		if (plan.children.length != 2) {
			return reject(row, "not-two-patterns");
		}
		if (!(plan.children[0] instanceof PatternPlan) || !(plan.children[1] instanceof PatternPlan)) {
			return reject(row, "non-pattern-child");
		}
		if (row.source == null) {
			return reject(row, "source-unavailable");
		}
		PatternPlan left = (PatternPlan) plan.children[0];
		PatternPlan right = (PatternPlan) plan.children[1];
		// A runtime-bound slot on either side means correlated entry, which this operator does not
		// take.
		if (left.hasRuntimeBoundSlot(row) || right.hasRuntimeBoundSlot(row)) {
			// Correlated nested-loop entry is left to the ordinary operator.
			return reject(row, "correlated-entry");
		}
		long keyMask = left.producedMask() & right.producedMask() & ~row.boundMask();
		int keyWidth = Long.bitCount(keyMask);
		if (keyWidth == 0 || keyWidth > 4) {
			return reject(row, "join-key-width");
		}
		if (!safeContextKeys(left, right, keyMask)) {
			return reject(row, "context-key");
		}
		double leftRows = left.estimateForBoundMask(row.boundMask(), row.source);
		double rightRows = right.estimateForBoundMask(row.boundMask(), row.source);
		PatternPlan build;
		PatternPlan probe;
		double probeRows;
		// The side with the smaller estimate is built; on a tie the right side is built and the
		// left probed.
		if (leftRows < rightRows) {
			build = left;
			probe = right;
			probeRows = rightRows;
		} else {
			build = right;
			probe = left;
			probeRows = leftRows;
		}
		long minimumRows = Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS);
		if (probeRows < minimumRows) {
			return reject(row, "below-min-rows");
		}
		// The baseline always charges 8 per left row, whichever side is built. Example: left 5,000
		// and right 100,000 builds the left, probes 100,000 rows and must cost below 40,000.
		double indexNestedLoopCost = leftRows * 8.0;
		double hashCost = LmdbNativeWork.batchCost(probeRows, Math.min(leftRows, rightRows));
		if (!Double.isFinite(hashCost) || hashCost >= indexNestedLoopCost) {
			return reject(row, "higher-cost");
		}
		return new Candidate(
			probe,
			build,
			LmdbNativeAggregateCompiler.slotsOf(keyMask),
			Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS),
			hashCost,
			Math.min(leftRows, rightRows));
	}

	/** Proposes a hash join plan for two patterns, or null when the guards or the cost comparison refuse it. */
	static KernelHashPlan tryPlanKernel(MultiJoinPlan multiJoin, PatternPlan left, PatternPlan right, RowState row) {
		// Unlike tryPlan, this planner records no decline reasons; every refusal is a plain null.
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return null;
		}
		if (row.source == null) {
			return null;
		}
		if (left.hasRuntimeBoundSlot(row) || right.hasRuntimeBoundSlot(row)) {
			return null;
		}
		long keyMask = left.producedMask() & right.producedMask() & ~row.boundMask();
		int keyWidth = Long.bitCount(keyMask);
		if (keyWidth == 0 || keyWidth > 4) {
			return null;
		}
		if (!safeContextKeys(left, right, keyMask)) {
			return null;
		}
		double leftRows = left.estimateForBoundMask(row.boundMask(), row.source);
		double rightRows = right.estimateForBoundMask(row.boundMask(), row.source);
		PatternPlan build;
		PatternPlan probe;
		double probeRows;
		if (leftRows < rightRows) {
			build = left;
			probe = right;
			probeRows = rightRows;
		} else {
			build = right;
			probe = left;
			probeRows = leftRows;
		}
		if (probeRows < Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS)) {
			return null;
		}
		// Only take the hash plan when its finite expected work beats the direct nested chain.
		long boundMask = row.boundMask();
		double chainExpected = directChainExpectedWork(multiJoin, row, boundMask);
		double buildExpected = LmdbNativeWork.expectedWork(build, row, boundMask);
		double probeExpected = LmdbNativeWork.expectedWork(probe, row, boundMask);
		double expectedBuildReplays = LmdbNativeParallelKernelRows.expectedBuildReplays();
		// Hash work is build work times the expected build replays, plus probe work, plus one per
		// probe row. Example: 1,000 * 2 + 50,000 + 20,000 = 72,000, which must stay below the
		// chain estimate.
		double hashExpected = buildExpected * expectedBuildReplays + probeExpected + probeRows;
		if (!Double.isFinite(chainExpected)
			|| !Double.isFinite(hashExpected)
			|| hashExpected >= chainExpected) {
			return null;
		}
		return new KernelHashPlan(probe, build,
			LmdbNativeAggregateCompiler.slotsOf(keyMask),
			Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS), Math.min(leftRows, rightRows));
	}

	/** Estimates the work of the nested chain in derived order; NaN when it cannot be estimated. */
	private static double directChainExpectedWork(MultiJoinPlan multiJoin, RowState row, long boundMask) {
		// Walks the derived order, charging each link's work once per row entering it. Example: a
		// first link costing 100 and yielding 10 rows, then a link costing 5, gives 100 + 10 * 5 =
		// 150.
		MultiJoinPlan.OrderedPlan derived = multiJoin.derivedPlan(boundMask);
		long mask = boundMask;
		double expected = 0;
		double rowsIn = 1;
		for (SlotPlan child : derived.order) {
			if (!(child instanceof PatternPlan)) {
				return Double.NaN;
			}
			PatternPlan pattern = (PatternPlan) child;
			double linkWork;
			double linkRows;
			if (pattern.hasDirectEstimateForBoundMask(mask, row.source)) {
				linkWork = LmdbNativeWork.expectedWork(pattern, row, mask);
				linkRows = pattern.workRowsForBoundMask(mask, row.source);
			} else if (isMembershipProbe(pattern, mask)) {
				// Fully known pattern: charge one membership scan per allowed context and at most one row.
				linkWork = 8.0 * membershipScans(pattern);
				linkRows = 1.0;
			} else {
				return Double.NaN;
			}
			// Any non-finite or negative link figure makes the whole estimate NaN, which the
			// caller treats as a refusal.
			if (!Double.isFinite(linkWork) || linkWork < 0
				|| !Double.isFinite(linkRows) || linkRows < 0) {
				return Double.NaN;
			}
			expected += rowsIn * linkWork;
			rowsIn *= linkRows;
			mask |= child.producedMask();
		}
		// A sum that overflowed to infinity is also reported as NaN.
		return Double.isFinite(expected) ? expected : Double.NaN;
	}

	private static boolean isMembershipProbe(PatternPlan pattern, long mask) {
		// A membership probe has no range, fully known subject, predicate and object, and a
		// context that is constant, slotless or already bound.
		return pattern.range == null
			&& termKnown(pattern.s, mask)
			&& termKnown(pattern.p, mask)
			&& termKnown(pattern.o, mask)
			&& (pattern.c.isConstant() || !pattern.c.hasSlot() || termKnown(pattern.c, mask));
	}

	private static int membershipScans(PatternPlan pattern) {
		// A fixed context list costs one scan per context id, but at least one even when the list
		// is empty.
		return pattern.contexts.isFixed() ? Math.max(1, pattern.contexts.ids.length) : 1;
	}

	private static boolean termKnown(Term term, long mask) {
		// && binds before ||, so the slot is checked to be non-negative before it is used as a
		// shift distance.
		return term.isConstant() || term.slot >= 0 && (mask & (1L << term.slot)) != 0;
	}

	/**
	 * Holds the kernel planner's chosen build side, probe side, key slots, row cap and build
	 * estimate.
	 */
	static final class KernelHashPlan {
		final PatternPlan probe;
		final PatternPlan build;
		final int[] keySlots;
		final int maxBuildRows;
		final double buildRowsEstimate;

		KernelHashPlan(
				PatternPlan probe, PatternPlan build, int[] keySlots, int maxBuildRows, double buildRowsEstimate) {
			this.probe = probe;
			this.build = build;
			this.keySlots = keySlots;
			this.maxBuildRows = maxBuildRows;
			this.buildRowsEstimate = buildRowsEstimate;
		}
	}

	/**
	 * Always returns null so a planner can decline with a single return statement.
	 */
	private static Candidate reject(RowState row, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "hashJoin", reason);
		return null;
	}

	/**
	 * Rejects a key slot that is the context position on either side unless both patterns are in
	 * named-context scope.
	 */
	static boolean safeContextKeys(PatternPlan left, PatternPlan right, long keyMask) {
		for (long remaining = keyMask; remaining != 0L; remaining &= remaining - 1L) {
			int slot = Long.numberOfTrailingZeros(remaining);
			if (left.quadPositionOfSlot(slot) == 3 || right.quadPositionOfSlot(slot) == 3) {
				// A context key is only allowed when both sides are in named-context scope.
				if (!left.namedContextScope || !right.namedContextScope) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * One accepted plan: which side to build and probe, the key slots, the build-row cap and the
	 * cost and size estimates.
	 */
	private static final class Candidate {
		final PatternPlan probe;
		final SlotPlan build;
		final int[] keySlots;
		final int maxBuildRows;
		final double estCost;
		final double buildRowsEstimate;

		Candidate(
				PatternPlan probe,
				SlotPlan build,
				int[] keySlots,
				int maxBuildRows,
				double estCost,
				double buildRowsEstimate) {
			this.probe = probe;
			this.build = build;
			this.keySlots = keySlots;
			this.maxBuildRows = maxBuildRows;
			this.estCost = estCost;
			this.buildRowsEstimate = buildRowsEstimate;
		}

		/**
		 * The core join runs without filters, and wrapAll applies the plan's filters on top of its
		 * batches.
		 */
		BatchCursor open(MultiJoinPlan plan, RowState row, int capacity) {
			BatchCursor cursor = new HashJoinBatchCursor(
				new MultiJoinPlan(plan.children, new MaskedFilter[0]), probe, build, row, keySlots, capacity,
				maxBuildRows, buildRowsEstimate);
			return FilterBatchCursor.wrapAll(cursor, plan.filters, row);
		}

		/**
		 * The join plan is passed unchanged, and no filters are wrapped around the cursor.
		 */
		BatchCursor openBushy(JoinPlan plan, RowState row, int capacity) {
			return new HashJoinBatchCursor(plan, probe, build, row, keySlots, capacity, maxBuildRows,
				buildRowsEstimate);
		}
	}
}
