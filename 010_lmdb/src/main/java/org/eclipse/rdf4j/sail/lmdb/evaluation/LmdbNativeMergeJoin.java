/*
 * Decides whether a join of exactly two LMDB triple patterns can run as a merge join, and if so
 * builds its cursor. `admit` screens the plan: the enabled flag, two pattern children, a live
 * source, no runtime-bound or repeated slots, no explicit statement order, a shared 1–4 slot key
 * outside the context position, and a minimum row estimate. Decline reasons are recorded as
 * telemetry when requested. Key sequences derived from each key slot's index order are then tried
 * until both sides can sweep an index in that order. The winning Candidate opens a
 * MergeJoinBatchCursor wrapped with the plan's filters. This happens at once (`tryOpen`), lazily
 * behind a cost-tagged proposal (`propose`), or through ordered variants that pin the key sequence
 * (`orderedProposal`, `tryOpenOrdered`).
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Ordered-input equijoin over two plain leaf LMDB patterns, sweeping both sides in a shared join-key order.
 */
@Experimental
final class LmdbNativeMergeJoin {
	/**
	 * These system properties are read on every planning call, not cached, so changing them at
	 * runtime affects later joins.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.mergeJoin.enabled";
	static final String MIN_ROWS_PROPERTY = "rdf4j.lmdb.mergeJoin.minRows";
	static final String MAX_RUN_ROWS_PROPERTY = "rdf4j.lmdb.mergeJoin.maxRunRows";
	static final long DEFAULT_MIN_ROWS = 4096L;
	static final int DEFAULT_MAX_RUN_ROWS = 16384;
	static final int SEEK_AFTER_MISSES = 8;
	/**
	 * Upper bound on how many shared unbound slots the join key may have.
	 */
	static final int MAX_KEY_WIDTH = 4;
	static final AtomicLong JOINS = new AtomicLong();
	static final AtomicLong BATCHES = new AtomicLong();
	static final AtomicLong SEEKS = new AtomicLong();
	static final AtomicLong RUN_RESCANS = new AtomicLong();
	static final AtomicLong SMALLER_RUN_BUFFERS = new AtomicLong();

	private LmdbNativeMergeJoin() {
	}

	/**
	 * Returns null when declined; the reason has already been recorded by tryPlan.
	 */
	static BatchCursor tryOpen(final MultiJoinPlan plan, final RowState row, final int capacity) {
		final Candidate candidate = tryPlan(plan, row);
		return candidate == null ? null : candidate.open(plan, row);
	}

	/**
	 * Opening is deferred until the proposal's supplier runs; the cost comes from batchCost over
	 * both sides' estimates.
	 */
	static LmdbNativeStrategyProposal<BatchCursor> propose(final MultiJoinPlan plan, final RowState row, final int capacity) {
		final Candidate candidate = tryPlan(plan, row);
		return candidate == null ? null
				: new LmdbNativeStrategyProposal<>(() -> candidate.open(plan, row), candidate.estCost,
						"batch");
	}

	/**
	 * Try candidate join keys in ascending key-slot index until one is order-compatible and non-null on both sides.
	 */
	private static Candidate tryPlan(final MultiJoinPlan plan, final RowState row) {
		final Admission admission = admit(plan, row, true);
		if (admission == null) {
			return null;
		}
		Side leftSide = null, rightSide = null;
		// Visits key slots lowest bit first (remaining &= remaining - 1 clears the lowest bit) and
		// stops at the first leader that works for both sides. Example: keyMask 0b1010 tries slot
		// 1, then slot 3.
		for (long remaining = admission.keyMask; remaining != 0L && leftSide == null; remaining &= remaining - 1) {
			final int leader = Long.numberOfTrailingZeros(remaining);
			final int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, leader);
			if (keySeqSlots == null) {
				continue;
			}
			final Side candidateLeft = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
			if (candidateLeft == null) {
				continue;
			}
			final Side candidateRight = orderedSide(admission.right, row, admission.keyMask, keySeqSlots);
			if (candidateRight == null) {
				continue;
			}
			leftSide = candidateLeft;
			rightSide = candidateRight;
		}
		// Only one decline is recorded, after every leader has failed.
		if (leftSide == null) {
			return reject(row, "key-order-unavailable");
		}
		return candidate(admission, row, leftSide, rightSide);
	}

	/**
	 * When record is false (used by orderedProposal), rejections are not logged as telemetry.
	 */
	private static Admission admit(final MultiJoinPlan plan, final RowState row, final boolean record) {
		// Enabled when the property is absent; any value other than a case-insensitive "true"
		// disables it.
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return rejectAdmission(row, "disabled", record);
		}
		if (plan.children.length != 2) {
			return rejectAdmission(row, "not-two-patterns", record);
		}
		if (!(plan.children[0] instanceof PatternPlan) || !(plan.children[1] instanceof PatternPlan)) {
			return rejectAdmission(row, "non-pattern-child", record);
		}
		if (row.source == null) {
			// This strategy needs a live LMDB source to choose indexes.
			return rejectAdmission(row, "source-unavailable", record);
		}
		final PatternPlan left = (PatternPlan)plan.children[0];
		final PatternPlan right = (PatternPlan)plan.children[1];
		if (left.hasRuntimeBoundSlot(row) || right.hasRuntimeBoundSlot(row)) {
			return rejectAdmission(row, "correlated-entry", record);
		}
		if (left.hasRepeatedSlot() || right.hasRepeatedSlot()) {
			return rejectAdmission(row, "repeated-slot", record);
		}
		// An explicit statement order on either side takes precedence over this strategy.
		if (left.statementOrder != null || right.statementOrder != null) {
			return rejectAdmission(row, "preordered-pattern", record);
		}
		// The key is the set of slots produced by both sides that the row has not already bound.
		// Example: left 0b0111, right 0b0110, bound 0b0010 give key 0b0100, width 1.
		final long keyMask = left.producedMask & right.producedMask & ~row.boundMask();
		final int keyWidth = Long.bitCount(keyMask);
		if (keyWidth == 0 || keyWidth > MAX_KEY_WIDTH) {
			return rejectAdmission(row, "join-key-width", record);
		}
		// A key slot sitting in quad position 3 (context) on either side is declined.
		if (contextKey(left, keyMask) || contextKey(right, keyMask)) {
			return rejectAdmission(row, "context-key", record);
		}
		if (left.contexts.isFixed() && left.contexts.ids.length > 1
				|| right.contexts.isFixed() && right.contexts.ids.length > 1) {
			return rejectAdmission(row, "multi-context", record);
		}
		// Both sides' static estimates must reach the threshold; by default that is 4096 rows.
		final long minimumRows = Long.getLong(MIN_ROWS_PROPERTY, DEFAULT_MIN_ROWS);
		if (left.staticEstimate < minimumRows || right.staticEstimate < minimumRows) {
			return rejectAdmission(row, "below-min-rows", record);
		}
		// A composite key requires a single ordered index branch on each side.
		if (keyWidth > 1 && (!singleOrderedBranch(left, row, keyMask)
				|| !singleOrderedBranch(right, row, keyMask))) {
			return rejectAdmission(row, "composite-multi-branch", record);
		}
		return new Admission(left, right, keyMask);
	}

	private static Admission rejectAdmission(final RowState row, final String reason, final boolean record) {
		if (record) {
			reject(row, reason);
		}
		return null;
	}

	private static Candidate candidate(final Admission admission, final RowState row, final Side leftSide,
			final Side rightSide) {
		// Cost is estimated with the row's bound mask only; the key slots are counted as unbound.
		final double estCost = LmdbNativeStrategyProposal.batchCost(
				admission.left.estimateForBoundMask(row.boundMask(), row.source),
				admission.right.estimateForBoundMask(row.boundMask(), row.source));
		return new Candidate(admission.keyMask, leftSide.keySeqSlots, leftSide, rightSide,
				Integer.getInteger(MAX_RUN_ROWS_PROPERTY, DEFAULT_MAX_RUN_ROWS),
				estCost);
	}

	/**
	 * Unlike tryPlan, this tries every leader and keeps the one whose key-tuple order matches the
	 * longest prefix of the requested order. Ties keep the earliest, and a zero prefix yields
	 * null. It never records declines.
	 */
	static NativeOrderedPlan orderedProposal(final MultiJoinPlan plan, final int[] requested, final RowState row) {
		final Admission admission = admit(plan, row, false);
		if (admission == null) {
			return null;
		}
		Side bestLeft = null;
		NativeSlotOrder bestOrder = null;
		int bestPrefix = 0;
		for (long remaining = admission.keyMask; remaining != 0L; remaining &= remaining - 1) {
			final int leader = Long.numberOfTrailingZeros(remaining);
			final int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, leader);
			if (keySeqSlots == null) {
				continue;
			}
			final Side candidateLeft = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
			if (candidateLeft == null) {
				continue;
			}
			if (orderedSide(admission.right, row, admission.keyMask, keySeqSlots) == null) {
				continue;
			}
			final NativeSlotOrder order = keyTupleOrder(keySeqSlots, row.boundMask());
			final int prefix = order.exactPrefixLength(requested, plan.producedMask());
			if (prefix > bestPrefix) {
				bestPrefix = prefix;
				bestLeft = candidateLeft;
				bestOrder = order;
			}
		}
		if (bestLeft == null) {
			return null;
		}
		// The fallback plan pairs the ordered left pattern with the original right pattern and
		// keeps the same filters.
		final MultiJoinPlan fallback = new MultiJoinPlan(
				new SlotPlan[] { bestLeft.plan, admission.right }, plan.filters);
		return new NativeOrderedPlan(new MergeOrderedJoinPlan(plan, fallback, bestLeft.keySeqSlots), bestOrder);
	}

	/**
	 * Open an ordered-input plan whose key sequence was pinned earlier; declines when the current row derives a
	 * different key sequence or no ordered side.
	 */
	static BatchCursor tryOpenOrdered(final MultiJoinPlan plan, final RowState row, final int[] pinnedKeySeqSlots) {
		final Admission admission = admit(plan, row, true);
		if (admission == null) {
			return null;
		}
		// The pinned sequence's first slot serves as the leader, so the pinned array must be
		// non-empty. The re-derived sequence must equal it element by element.
		final int[] keySeqSlots = candidateKeySequence(admission.left, row, admission.keyMask, pinnedKeySeqSlots[0]);
		if (keySeqSlots == null || !Arrays.equals(keySeqSlots, pinnedKeySeqSlots)) {
			reject(row, "ordered-sequence-drift");
			return null;
		}
		final Side leftSide = orderedSide(admission.left, row, admission.keyMask, keySeqSlots);
		final Side rightSide = leftSide == null ? null
				: orderedSide(admission.right, row, admission.keyMask, keySeqSlots);
		if (leftSide == null || rightSide == null) {
			reject(row, "ordered-sequence-drift");
			return null;
		}
		return candidate(admission, row, leftSide, rightSide).open(plan, row);
	}

	/**
	 * Each key slot becomes a single-bit mask in key-sequence order; the array holds one more
	 * element than the key, and that last element is left at zero.
	 */
	private static NativeSlotOrder keyTupleOrder(final int[] keySeqSlots, final long boundMask) {
		final long[] positions = new long[keySeqSlots.length + 1];
		for (int i = 0; i < keySeqSlots.length; i++) {
			positions[i] = 1L << keySeqSlots[i];
		}
		return new NativeSlotOrder(positions, boundMask);
	}

	private static final class Admission {
		final PatternPlan left;
		final PatternPlan right;
		final long keyMask;

		Admission(final PatternPlan left, final PatternPlan right, final long keyMask) {
			this.left = left;
			this.right = right;
			this.keyMask = keyMask;
		}
	}

	/**
	 * Always returns null, so callers can write return reject(...).
	 */
	private static Candidate reject(final RowState row, final String reason) {
		LmdbNativeAttemptMetrics.recordDecline(row.telemetryTarget, "mergeJoin", reason);
		return null;
	}

	private static boolean contextKey(final PatternPlan pattern, final long keyMask) {
		for (long remaining = keyMask; remaining != 0L; remaining &= remaining - 1) {
			final int slot = Long.numberOfTrailingZeros(remaining);
			if (pattern.quadPositionOfSlot(slot) == 3) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resolves each quad position with lookupUnbinding over the key mask. It succeeds only when
	 * the source names a non-empty index for that combination.
	 */
	private static boolean singleOrderedBranch(final PatternPlan pattern, final RowState row, final long keyMask) {
		final long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
		final long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
		final long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
		final long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
		return !row.source.indexName(subj, pred, obj, ctx).isEmpty();
	}

	/**
	 * Derive the leading key sequence of the index chosen for the leader slot's statement order.
	 */
	private static int[] candidateKeySequence(final PatternPlan pattern, final RowState row, final long keyMask,
			final int leaderSlot) {
		final StatementOrder order = LmdbNativeChunkPipeline
				.statementOrderOf(pattern.quadPositionOfSlot(leaderSlot));
		if (order == null) {
			return null;
		}
		final long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
		final long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
		final long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
		final long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
		final String indexName = row.source.indexName(order, subj, pred, obj, ctx);
		return LmdbNativeChunkPipeline.leadingKeySequence(indexName, pattern, row, keyMask);
	}

	private static Side orderedSide(final PatternPlan pattern, final RowState row, final long keyMask,
			final int[] keySeqSlots) {
		final StatementOrder order = LmdbNativeChunkPipeline
				.statementOrderOf(pattern.quadPositionOfSlot(keySeqSlots[0]));
		if (order == null) {
			return null;
		}
		final long subj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
		final long pred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
		final long obj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
		final long ctx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
		final String indexName = row.source.indexName(order, subj, pred, obj, ctx);
		if (!LmdbNativeChunkPipeline.sweepAligned(indexName, pattern, row, keySeqSlots, keyMask)) {
			return null;
		}
		// Seek template in s, p, o, c order; a lookup result of -1 becomes 0 there.
		final long[] template = new long[] { keyTemplate(subj), keyTemplate(pred), keyTemplate(obj),
				keyTemplate(ctx) };
		final PatternPlan ordered = pattern.withOrder(order, indexName);
		// Maps each key component to its quad position, so keyAt can read it from the pending
		// quad.
		final int[] keyQuadPos = new int[keySeqSlots.length];
		for (int i = 0; i < keySeqSlots.length; i++) {
			keyQuadPos[i] = pattern.quadPositionOfSlot(keySeqSlots[i]);
		}
		return new Side(ordered, keySeqSlots, keyQuadPos, template);
	}

	private static long keyTemplate(final long constant) {
		return constant == -1L ? 0L : constant;
	}

	private static final class Candidate {
		final long keyMask;
		final int[] keySeqSlots;
		final Side left;
		final Side right;
		final int maxRunRows;
		final double estCost;

		Candidate(final long keyMask, final int[] keySeqSlots, final Side left, final Side right,
				final int maxRunRows, final double estCost) {
			this.keyMask = keyMask;
			this.keySeqSlots = keySeqSlots;
			this.left = left;
			this.right = right;
			this.maxRunRows = maxRunRows;
			this.estCost = estCost;
		}

		/**
		 * Every call builds a new cursor over this candidate's Side objects, and all of the plan's
		 * filters are applied on top of it.
		 */
		BatchCursor open(final MultiJoinPlan plan, final RowState row) {
			final BatchCursor cursor = new MergeJoinBatchCursor(row, keyMask, keySeqSlots, left, right,
					maxRunRows);
			return FilterBatchCursor.wrapAll(cursor, plan.filters, row);
		}
	}

	/**
	 * Holds the fixed plan data for one join input plus the mutable state the cursor fills while
	 * it runs: the current cursor, the pending quad and whether it is valid, and a seek target
	 * buffer.
	 */
	static final class Side {
		final PatternPlan plan;
		final int[] keySeqSlots;
		final int[] keyQuadPos;
		final long[] seekTemplate;
		PatternCursor cursor;
		final long[] pending = new long[4];
		boolean pendingValid;
		final long[] seekTarget = new long[4];

		Side(final PatternPlan plan, final int[] keySeqSlots, final int[] keyQuadPos, final long[] seekTemplate) {
			this.plan = plan;
			this.keySeqSlots = keySeqSlots;
			this.keyQuadPos = keyQuadPos;
			this.seekTemplate = seekTemplate;
		}

		/**
		 * Example: a key component in object position reads pending[2].
		 */
		long keyAt(final int keyIndex) {
			return pending[keyQuadPos[keyIndex]];
		}
	}
}
