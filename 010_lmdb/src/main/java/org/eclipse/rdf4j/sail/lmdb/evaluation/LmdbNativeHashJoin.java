package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/**
 * Plans a native hash join for a two-pattern join whose sides share a small join key (one to four slots). The side
 * estimated smaller is built into a hash table and the other side probes it in batches.
 */
@Experimental
final class LmdbNativeHashJoin {
	/** Enables the hash join; on unless set to {@code false}. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeHashJoin.enabled";
	/** Minimum estimated probe rows before a hash join is considered. */
	static final String MIN_ROWS_PROPERTY = "rdf4j.lmdb.nativeHashJoin.minRows";
	/** Maximum number of build rows. */
	static final String MAX_BUILD_ROWS_PROPERTY = "rdf4j.lmdb.nativeHashJoin.maxBuildRows";
	/** Enables byte-based admission of the retained build; off unless set to {@code true}. */
	static final String BYTE_ADMISSION_PROPERTY = "rdf4j.lmdb.nativeHashJoin.byteAdmission.enabled";
	/** Enables hash joins whose build side is a non-pattern plan. */
	static final String BUSHY_BUILD_PROPERTY = "rdf4j.lmdb.nativeHashJoin.bushyBuild.enabled";
	/**
	 * The probe side, not the build side, is compared with this threshold. The property is read
	 * again on every planning call.
	 */
	static final long DEFAULT_MIN_ROWS = 4096L;
	/**
	 * 1048576 is 2^20 build rows. The property is read again on every planning call.
	 */
	static final int DEFAULT_MAX_BUILD_ROWS = 1048576;

	// Monitoring counters.
	static final AtomicLong BUILDS = new AtomicLong();
	static final AtomicLong PROBE_BATCHES = new AtomicLong();
	static final AtomicLong COUNTED_CHAIN_PROBES = new AtomicLong();
	static final AtomicLong CAP_FALLBACKS = new AtomicLong();
	static final AtomicLong BUSHY_BUILDS = new AtomicLong();
	static final AtomicLong BUSHY_ABORTS = new AtomicLong();
	static final AtomicLong PREFLIGHT_REFUSALS = new AtomicLong();
	static final AtomicLong LATE_REFUSALS = new AtomicLong();

	/** When non-null, replaces the process-wide query memory manager. */
	static volatile LmdbQueryMemoryManager queryMemoryOverride;

	private LmdbNativeHashJoin() {
	}

	/**
	 * Only an explicit {@code true} enables byte-cap admission.
	 */
	static boolean byteAdmissionEnabled() {
		// Boolean.getBoolean is true only for the value "true", ignoring case. It is read on every
		// call, so a change applies to later joins.
		return Boolean.getBoolean(BYTE_ADMISSION_PROPERTY);
	}

	static LmdbQueryMemoryManager queryMemory() {
		// Read the volatile field once, so the null check and the returned value are the same
		// object.
		LmdbQueryMemoryManager override = queryMemoryOverride;
		return override != null ? override : LmdbQueryMemoryManager.process();
	}

	/**
	 * Conservative byte estimate for the retained build: the bucket and payload entry arrays, ignoring object headers.
	 * Returns {@link Long#MAX_VALUE} when the build is too large to size.
	 */
	static long estimateBuildBytes(long buildRows, int keyWidth, int payloadWidth) {
		// Zero rows is allowed and still sizes the minimum of 32 buckets and 32 payload entries.
		if (buildRows < 0 || keyWidth < 0 || payloadWidth < 0) {
			throw new IllegalArgumentException("negative hash build dimension");
		}
		// 805306368 is 3/4 of 2^30, the most rows that fit 2^30 buckets at the 3/4 load factor.
		// One more row would need 2^31 buckets.
		if (buildRows > 805306368L) {
			return Long.MAX_VALUE;
		}
		long buckets = 32;
		// For example, 100 rows grow the buckets 32, 64, 128, 256, and the payload capacity 32,
		// 64, 128.
		while (buildRows > buckets * 3 / 4) { // keep the bucket load factor at most 3/4
			buckets <<= 1;
		}
		long payloadCapacity = 32;
		while (payloadCapacity < buildRows) {
			payloadCapacity <<= 1;
		}
		// Each array must stay within the maximum Java array length.
		if (buckets * keyWidth > 2147483639L || payloadCapacity * payloadWidth > 2147483639L) {
			return Long.MAX_VALUE;
		}
		// Each bucket costs 8 bytes per key slot plus 17 fixed bytes. With 100 rows, key width 2
		// and payload width 1, that is 256 * 33 + 128 * 12 = 9984 bytes.
		long bucketBytes = buckets * (8L * keyWidth + 8 + 1 + 4 + 4);
		long payloadBytes = payloadCapacity * (8L * payloadWidth + 4);
		return bucketBytes + payloadBytes;
	}

	/**
	 * Opens the hash join directly, or returns {@code null} when it is declined.
	 */
	static BatchCursor tryOpen(MultiJoinPlan plan, RowState row, int capacity) {
		Candidate candidate = tryPlan(plan, row);
		return candidate == null ? null : candidate.open(plan, row, capacity);
	}

	static LmdbNativeFactorCursor tryOpenFactors(MultiJoinPlan plan, RowState row, int capacity) {
		return tryOpenFactors(plan, row, capacity, 0L);
	}

	/**
	 * Opens the hash join as grouped factor rows, with the plan's filters applied as restrictions, or returns
	 * {@code null} when it is declined.
	 */
	static LmdbNativeFactorCursor tryOpenFactors(MultiJoinPlan plan, RowState row, int capacity,
			long requiredScalarMask) {
		// Declines here and in the payload check below return null without recording a reason.
		if (!LmdbNativeFactorRows.enabled() || row.encounterOrderRequired) {
			return null;
		}
		// A filter without a known mask declines; the others add to the scalar demand.
		long scalarMask = requiredScalarMask;
		for (MaskedFilter filter : plan.filters) {
			// A negative mask means the filter's slots are unknown.
			if (filter.mask < 0L) {
				return null;
			}
			scalarMask |= filter.mask;
		}
		Candidate candidate = tryPlan(plan, row);
		if (candidate == null) {
			return null;
		}
		// The build payload (non-key slots) must be assured and not already bound by the row.
		long payload = candidate.build.producedMask() & ~HashJoinBatchCursor.maskOf(candidate.keySlots);
		// Every payload slot must be assured by the build, and none may already be bound by the
		// row.
		if ((payload & ~SlotPlan.assuredMask(candidate.build)) != 0L
				|| (payload & row.boundMask()) != 0L) {
			return null;
		}
		// The core gets the children without filters; the filters are applied once, as
		// restrictions below.
		HashJoinBatchCursor core = new HashJoinBatchCursor(
				new MultiJoinPlan(plan.children, new MaskedFilter[0]), candidate.probe, candidate.build, row,
				candidate.keySlots, capacity, candidate.maxBuildRows, candidate.buildRowsEstimate);
		LmdbNativeFactorCursor grouped = new HashJoinFactorCursor(core, scalarMask);
		try {
			for (MaskedFilter filter : plan.filters) {
				// Each restriction wraps the previous one, so grouped always holds the outermost
				// cursor built so far.
				grouped = LmdbNativeFactorRows.restrict(grouped, filter.filter, row, filter.mask);
			}
			return grouped;
		} catch (RuntimeException | Error failure) {
			// Close the partly built cursor tree before rethrowing.
			try {
				grouped.close();
			} catch (Throwable closing) {
				// Throwable.addSuppressed rejects a throwable suppressing itself.
				if (closing != failure) {
					failure.addSuppressed(closing);
				}
			}
			throw failure;
		}
	}

	/**
	 * Opens a hash join where one side is a pattern (the probe) and the other an arbitrary plan (the build), or
	 * returns {@code null} when it is declined.
	 */
	static BatchCursor tryOpenBushy(JoinPlan plan, RowState row, int capacity) {
		Candidate candidate = tryPlanBushy(plan, row);
		return candidate == null ? null : candidate.openBushy(plan, row, capacity);
	}

	/**
	 * Planning gate for {@link #tryOpenBushy}.
	 */
	private static Candidate tryPlanBushy(JoinPlan plan, RowState row) {
		// Any value other than "true", ignoring case, disables the join. A missing property
		// enables it.
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))
				|| !Boolean.parseBoolean(System.getProperty(BUSHY_BUILD_PROPERTY, "true"))) {
			return reject(row, "bushy-disabled");
		}
		if (row.source == null) {
			return reject(row, "source-unavailable");
		}
		final PatternPlan probe;
		final SlotPlan build;
		final boolean probeIsLeft;
		// Exactly one side must be a pattern. A join of two patterns is handled by tryPlan.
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
		if (probe.hasRuntimeBoundSlot(row)) {
			return reject(row, "correlated-entry");
		}
		// The build must expose which slots it reads.
		long readMask = LmdbNativeAggregateCompiler.memoReadMask(build);
		if (readMask < 0L) {
			return reject(row, "bushy-opaque-build");
		}
		// The key is every slot both sides produce that the row has not already bound.
		long keyMask = probe.producedMask() & build.producedMask() & ~row.boundMask();
		int keyWidth = Long.bitCount(keyMask);
		if (keyWidth == 0 || keyWidth > 4) {
			return reject(row, "join-key-width");
		}
		// Of the probe's unbound slots, the build may read only the join key.
		if ((readMask & probe.producedMask() & ~row.boundMask()) != keyMask) {
			return reject(row, "bushy-correlated-build");
		}
		if ((keyMask & ~SlotPlan.assuredMask(build)) != 0L) {
			return reject(row, "bushy-unassured-key");
		}
		// Each pass clears the lowest set bit, visiting every key slot once.
		for (long remaining = keyMask; remaining != 0L; remaining &= remaining - 1L) {
			// A context-position key requires a named-context probe scope.
			if (probe.quadPositionOfSlot(Long.numberOfTrailingZeros(remaining)) == 3 && !probe.namedContextScope) {
				return reject(row, "context-key");
			}
		}
		double probeRows = probe.estimateForBoundMask(row.boundMask(), row.source);
		double buildRows = LmdbNativeWork.rowsOut(build, row, row.boundMask());
		long minimumRows = Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS);
		if (probeRows < minimumRows) {
			return reject(row, "below-min-rows");
		}
		double hashCost = LmdbNativeStrategyProposal.batchCost(probeRows, buildRows);
		// Index nested loops seek once per row of the left (outer) side.
		double outerRows = probeIsLeft ? probeRows : buildRows;
		// Each outer row is priced as one seek of weight 8; 10,000 outer rows cost 80,000.
		double indexNestedLoopCost = outerRows * 8.0;
		// A NaN or infinite hash cost declines.
		if (Double.isFinite(hashCost) && hashCost < indexNestedLoopCost) {
			return new Candidate(probe, build, LmdbNativeAggregateCompiler.slotsOf(keyMask),
					Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS),
					hashCost, buildRows);
		}
		return reject(row, "higher-cost");
	}

	/**
	 * Proposes the hash join as a batch strategy, or returns {@code null} when it is declined.
	 */
	static LmdbNativeStrategyProposal<BatchCursor> propose(MultiJoinPlan plan, RowState row,
			int capacity) {
		Candidate candidate = tryPlan(plan, row);
		return candidate == null
				? null
				: new LmdbNativeStrategyProposal<>(
						() -> candidate.open(plan, row, capacity),
						candidate.estCost, "batch");
	}

	/**
	 * Planning gate shared by {@link #propose}, {@link #tryOpen} and {@link #tryOpenFactors}. Each decline is recorded
	 * with a fixed reason string.
	 */
	private static Candidate tryPlan(MultiJoinPlan plan, RowState row) {
		// Any value other than "true", ignoring case, disables the join.
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return reject(row, "disabled");
		}
		if (plan.children.length != 2) {
			return reject(row, "not-two-patterns");
		}
		if (!(plan.children[0] instanceof PatternPlan) || !(plan.children[1] instanceof PatternPlan)) {
			return reject(row, "non-pattern-child");
		}
		// Estimates need a source.
		if (row.source == null) {
			return reject(row, "source-unavailable");
		}
		PatternPlan left = (PatternPlan) plan.children[0];
		PatternPlan right = (PatternPlan) plan.children[1];
		if (left.hasRuntimeBoundSlot(row) || right.hasRuntimeBoundSlot(row)) {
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
		// Build the side estimated smaller; on a tie the left side probes.
		double leftRows = left.estimateForBoundMask(row.boundMask(), row.source);
		double rightRows = right.estimateForBoundMask(row.boundMask(), row.source);
		PatternPlan build;
		PatternPlan probe;
		double probeRows;
		// On a tie, or when either estimate is NaN, the comparison is false, so the right side
		// builds.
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
		// Index nested loops seek once per row of the left (outer) child.
		double indexNestedLoopCost = leftRows * 8.0;
		double hashCost = LmdbNativeStrategyProposal.batchCost(leftRows, rightRows);
		if (Double.isFinite(hashCost) && hashCost < indexNestedLoopCost) {
			return new Candidate(probe, build, LmdbNativeAggregateCompiler.slotsOf(keyMask),
					Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS),
					hashCost, Math.min(leftRows, rightRows));
		}
		return reject(row, "higher-cost");
	}

	/**
	 * Hash join plan for the kernel path: accepted when the expected work of building and probing is lower than that
	 * of the direct join chain. Returns {@code null} when declined; declines are not recorded.
	 */
	static KernelHashPlan tryPlanKernel(MultiJoinPlan multiJoin, PatternPlan left, PatternPlan right, RowState row) {
		// Declines on this path are not recorded.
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
		if (probeRows < Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS).longValue()) {
			return null;
		}
		long boundMask = row.boundMask();
		// A NaN chain estimate makes the final comparison fail, which declines the hash plan.
		double chainExpected = directChainExpectedWork(multiJoin, row, boundMask);
		double buildExpected = LmdbNativeWork.expectedWork(build, row, boundMask);
		double probeExpected = LmdbNativeWork.expectedWork(probe, row, boundMask);
		// The build may be replayed; each probe row costs one lookup.
		double hashExpected = buildExpected * LmdbNativeParallelKernelRows.expectedBuildReplays()
				+ probeExpected + probeRows;
		// Both estimates must be finite, and the hash plan must be strictly cheaper.
		if (Double.isFinite(chainExpected) && Double.isFinite(hashExpected) && hashExpected < chainExpected) {
			return new KernelHashPlan(probe, build, LmdbNativeAggregateCompiler.slotsOf(keyMask),
					Integer.getInteger(MAX_BUILD_ROWS_PROPERTY, DEFAULT_MAX_BUILD_ROWS),
					Math.min(leftRows, rightRows));
		}
		return null;
	}

	/**
	 * Expected work of evaluating the join as a chain in its derived order, or NaN when a link cannot be priced.
	 */
	private static double directChainExpectedWork(MultiJoinPlan multiJoin, RowState row, long boundMask) {
		MultiJoinPlan.OrderedPlan derived = multiJoin.derivedPlan(boundMask);
		long mask = boundMask;
		double expected = 0.0;
		// The chain starts from a single input row.
		double rowsIn = 1.0;
		for (SlotPlan child : derived.order) {
			if (!(child instanceof PatternPlan pattern)) {
				return Double.NaN;
			}
			double linkWork;
			double linkRows;
			if (pattern.hasDirectEstimateForBoundMask(mask, row.source)) {
				linkWork = LmdbNativeWork.expectedWork(pattern, row, mask);
				linkRows = pattern.workRowsForBoundMask(mask, row.source);
			} else {
				if (!isMembershipProbe(pattern, mask)) {
					return Double.NaN;
				}
				// A fully known pattern is a membership check: at most one row per scan.
				linkWork = 8.0 * membershipScans(pattern);
				linkRows = 1.0;
			}
			if (!Double.isFinite(linkWork) || linkWork < 0.0 || !Double.isFinite(linkRows) || linkRows < 0.0) {
				return Double.NaN;
			}
			// Each link's work is multiplied by the rows reaching it. Links of (work 10, rows 100)
			// then (work 8, rows 1) give 10 + 100 * 8 = 810.
			expected += rowsIn * linkWork;
			rowsIn *= linkRows;
			// Later links see the slots bound by earlier links as known.
			mask |= child.producedMask();
		}
		// The sum can overflow to infinity, which is reported as NaN.
		return Double.isFinite(expected) ? expected : Double.NaN;
	}

	private static boolean isMembershipProbe(PatternPlan pattern, long mask) {
		// A membership probe needs no range, known subject, predicate and object, and a context
		// that is constant, slotless or bound.
		return pattern.range == null && termKnown(pattern.s, mask) && termKnown(pattern.p, mask)
				&& termKnown(pattern.o, mask)
				&& (pattern.c.isConstant() || !pattern.c.hasSlot() || termKnown(pattern.c, mask));
	}

	private static int membershipScans(PatternPlan pattern) {
		// A fixed context list costs one scan per listed id, and at least one scan even when the
		// list is empty.
		return pattern.contexts.isFixed() ? Math.max(1, pattern.contexts.ids.length) : 1;
	}

	private static boolean termKnown(Term term, long mask) {
		// A negative slot means the term has no slot.
		return term.isConstant() || (term.slot >= 0 && (mask & (1L << term.slot)) != 0L);
	}

	/** The kernel path's hash join plan: probe streams, build materialises. */
	static final class KernelHashPlan {
		final PatternPlan probe;
		final PatternPlan build;
		final int[] keySlots;
		final int maxBuildRows;
		final double buildRowsEstimate;

		KernelHashPlan(PatternPlan probe, PatternPlan build, int[] keySlots, int maxBuildRows,
				double buildRowsEstimate) {
			this.probe = probe;
			this.build = build;
			this.keySlots = keySlots;
			this.maxBuildRows = maxBuildRows;
			this.buildRowsEstimate = buildRowsEstimate;
		}
	}

	/** Records the decline reason, then returns null. */
	private static Candidate reject(RowState row, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "hashJoin", reason);
		return null;
	}

	/**
	 * A context-position join key is only allowed when both patterns have a named-context scope.
	 */
	static boolean safeContextKeys(PatternPlan left, PatternPlan right, long keyMask) {
		for (long m = keyMask; m != 0L; m &= m - 1L) {
			int slot = Long.numberOfTrailingZeros(m);
			// If either side holds a key slot in the context position, both sides must have a
			// named-context scope.
			if (left.quadPositionOfSlot(slot) == 3 || right.quadPositionOfSlot(slot) == 3) {
				if (!left.namedContextScope || !right.namedContextScope) {
					return false;
				}
			}
		}
		return true;
	}

	/** The chosen hash-join plan: probe streams, build materialises. */
	private static final class Candidate {
		final PatternPlan probe;
		final SlotPlan build;
		final int[] keySlots;
		final int maxBuildRows;
		final double estCost;
		final double buildRowsEstimate;

		Candidate(PatternPlan probe, SlotPlan build, int[] keySlots, int maxBuildRows, double estCost,
				double buildRowsEstimate) {
			this.probe = probe;
			this.build = build;
			this.keySlots = keySlots;
			this.maxBuildRows = maxBuildRows;
			this.estCost = estCost;
			this.buildRowsEstimate = buildRowsEstimate;
		}

		BatchCursor open(MultiJoinPlan plan, RowState row, int capacity) {
			// The filters are taken off the children plan and applied once, to the joined output.
			BatchCursor cursor = new HashJoinBatchCursor(
					new MultiJoinPlan(plan.children, new MaskedFilter[0]), probe, build, row, keySlots,
					capacity, maxBuildRows, buildRowsEstimate);
			// The plan's filters are applied to the joined rows.
			return FilterBatchCursor.wrapAll(cursor, plan.filters, row);
		}

		BatchCursor openBushy(JoinPlan plan, RowState row, int capacity) {
			return new HashJoinBatchCursor(plan, probe, build, row, keySlots, capacity, maxBuildRows,
					buildRowsEstimate);
		}
	}
}
