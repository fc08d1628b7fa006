/*
 * Decides whether a multi-join plan, possibly wrapped in extension plans, can run with one of its
 * filters placed adaptively among several legal join depths, and builds the cursor chain when it
 * can. The public entry points peel ExtensionPlan layers, declining any that are not
 * encounter-order replay safe. They then call selectTargetIndex, which runs the decline checks in
 * a fixed order and scores each placeable filter. tryOpen borrows the plan through a
 * NativeFilterLease, builds an AdaptiveFilterSession and hands the chain, session and lease to an
 * AdaptiveOwningCursor. openChainFrom and openSuffix assemble the join and filter cursors around
 * that session.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class LmdbNativeAdaptiveFilterPlacement {
	/**
	 * Read again on every selection and suffix-session attempt; a missing value counts as enabled,
	 * and any value other than "true" (ignoring case) disables the feature without recording a
	 * decline.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.adaptiveFilterPlacement.enabled";

	private LmdbNativeAdaptiveFilterPlacement() {
	}

	static RowCursor tryOpen(NativeRowsStep step, RowState row) throws IOException {
		return tryOpenWrapped(step, step.arg, row);
	}

	/**
	 * Runs the same checks as tryOpen with unfactorized order and declines reported, but builds no
	 * cursors; it returns true only when a target filter would be chosen.
	 */
	static boolean canAttempt(NativeRowsStep step, RowState row) {
		SlotPlan plan = step.arg;
		while (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			if (!SlotPlan.encounterOrderReplaySafe(extension)) {
				decline(step.originalExpr, "UNSAFE_EXTENSION", true);
				return false;
			}
			plan = extension.arg;
		}
		if (!(plan instanceof MultiJoinPlan) || ((MultiJoinPlan) plan).children.length == 0) {
			decline(step.originalExpr, "NOT_MULTI_JOIN", false);
			return false;
		}
		return selectTargetIndex(step.originalExpr, step.orderSlots.length != 0, step.offset, step.limit,
				(MultiJoinPlan) plan, row, false, true) >= 0;
	}

	static boolean shouldDeferKernel(NativeRowsStep step, RowState row) {
		return shouldDeferKernelWrapped(step, step.arg, row);
	}

	/**
	 * Selects silently, with no declines recorded, and defers only when the chosen filter's
	 * estimated cost is at least 16 units. An unsafe extension layer simply yields false here.
	 */
	private static boolean shouldDeferKernelWrapped(NativeRowsStep step, SlotPlan plan, RowState row) {
		if (plan instanceof MultiJoinPlan && ((MultiJoinPlan) plan).children.length > 0) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			int targetIndex = selectTargetIndex(step.originalExpr, step.orderSlots.length != 0, step.offset,
					step.limit, multiJoin, row, false, false);
			return targetIndex >= 0
					&& multiJoin.filters[targetIndex].adaptive.estimatedCostUnits >= 16;
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			return SlotPlan.encounterOrderReplaySafe(extension)
					&& shouldDeferKernelWrapped(step, extension.arg, row);
		}
		return false;
	}

	/**
	 * Recurses through extension layers. Each layer wraps the adaptive cursor in an
	 * ExtensionCursor with that layer's copies, and a null from an inner layer propagates as null.
	 */
	private static RowCursor tryOpenWrapped(NativeRowsStep step, SlotPlan plan, RowState row) throws IOException {
		if (plan instanceof MultiJoinPlan && ((MultiJoinPlan) plan).children.length > 0) {
			return tryOpen(step, (MultiJoinPlan) plan, row);
		}
		if (plan instanceof ExtensionPlan) {
			ExtensionPlan extension = (ExtensionPlan) plan;
			if (!SlotPlan.encounterOrderReplaySafe(extension)) {
				decline(step.originalExpr, "UNSAFE_EXTENSION", true);
				return null;
			}
			RowCursor adaptive = tryOpenWrapped(step, extension.arg, row);
			return adaptive == null ? null : new ExtensionCursor(adaptive, extension.copies, row);
		}
		decline(step.originalExpr, "NOT_MULTI_JOIN", false);
		return null;
	}

	static RowCursor tryOpen(NativeRowsStep step, MultiJoinPlan plan, RowState row) throws IOException {
		return tryOpen(step.originalExpr, step.orderSlots.length != 0, step.offset, step.limit, plan, row);
	}

	/**
	 * Offset 0 and limit Long.MAX_VALUE mean an unpaged run, which never trips the short-slice
	 * check.
	 */
	static RowCursor tryOpen(TupleExpr telemetryExpr, boolean orderedExecution, MultiJoinPlan plan, RowState row)
			throws IOException {
		return tryOpen(telemetryExpr, orderedExecution, 0, Long.MAX_VALUE, plan, row);
	}

	private static RowCursor tryOpen(TupleExpr telemetryExpr, boolean orderedExecution, long offset, long limit,
			MultiJoinPlan plan, RowState row) throws IOException {
		return tryOpen(telemetryExpr, orderedExecution, offset, limit, plan, row, null);
	}

	/**
	 * Continues from an already open depth-0 cursor, so the factorized order is used for both
	 * selection and chain building, and execution is treated as unordered.
	 */
	static RowCursor tryOpenFrom(TupleExpr telemetryExpr, MultiJoinPlan plan, RowState row, RowCursor depth0)
			throws IOException {
		return tryOpen(telemetryExpr, false, 0, Long.MAX_VALUE, plan, row, depth0);
	}

	private static RowCursor tryOpen(TupleExpr telemetryExpr, boolean orderedExecution, long offset, long limit,
			MultiJoinPlan plan, RowState row, RowCursor depth0) throws IOException {
		// Passing depth0 != null makes selection use the same factorized order that is built
		// below, so targetIndex and the placement envelope refer to the same ordering.
		int targetIndex = selectTargetIndex(telemetryExpr, orderedExecution, offset, limit, plan, row,
				depth0 != null, true);
		if (targetIndex < 0) {
			return null;
		}

		NativeFilterLease lease = new NativeFilterLease(true);
		AdaptiveFilterSession session = null;
		try {
			// Order and target are taken from the borrowed plan rather than the caller's plan, so
			// the session works on the lease's copy.
			MultiJoinPlan borrowed = lease.borrow(plan);
			MultiJoinPlan.OrderedPlan borrowedOrder = depth0 == null ? borrowed.derive(row.boundMask())
					: LmdbNativeFactorizedRows.selectFactorizedOrder(borrowed, row.boundMask(), 0, 1);
			MaskedFilter target = borrowed.filters[targetIndex];
			session = new AdaptiveFilterSession(target.filter, target.adaptive,
					borrowedOrder.placement[targetIndex], telemetryExpr, borrowed, borrowedOrder, targetIndex);
			session.runtimePlan = row.runtimePlan;
			RowCursor chain = depth0 == null ? session.open(row) : session.openFrom(depth0, row);
			return new AdaptiveOwningCursor(chain, session, lease);
		} catch (IOException | RuntimeException | Error failure) {
			if (session != null) {
				session.close();
			}
			lease.abort(failure);
			throw failure;
		}
	}

	/**
	 * The checks run in order, and the first that fails names the decline reason. Reasons raised
	 * before an eligible filter is confirmed report eligible=false; the later ones report true. A
	 * disabled property returns -1 before any check.
	 */
	private static int selectTargetIndex(TupleExpr telemetryExpr, boolean orderedExecution, long offset, long limit,
			MultiJoinPlan plan, RowState row, boolean factorizedOrder, boolean reportDecline) {
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return -1;
		}
		if (plan.children.length < 2) {
			reportDecline(telemetryExpr, "TOO_FEW_CHILDREN", false, reportDecline);
			return -1;
		}
		if (!hasEligibleMetadata(plan)) {
			reportDecline(telemetryExpr, "NO_ELIGIBLE_FILTER", false, reportDecline);
			return -1;
		}
		if (isShortFiniteSlice(offset, limit)) {
			reportDecline(telemetryExpr, "SHORT_LIMIT", true, reportDecline);
			return -1;
		}
		if (orderedExecution || containsOrderedScan(plan)) {
			reportDecline(telemetryExpr, "ORDERED_EXECUTION", true, reportDecline);
			return -1;
		}
		// Declines when any slot this join would produce is already bound in the incoming row.
		if ((plan.producedMask() & row.boundMask()) != 0) {
			reportDecline(telemetryExpr, "CORRELATED_ENTRY", true, reportDecline);
			return -1;
		}

		MultiJoinPlan.OrderedPlan ordered = factorizedOrder
				? LmdbNativeFactorizedRows.selectFactorizedOrder(plan, row.boundMask(), 0, 1)
				: plan.derivedPlan(row);
		int targetIndex = -1;
		long bestScore = Long.MIN_VALUE;
		int bestFilterId = Integer.MAX_VALUE;
		for (int i = 0; i < plan.filters.length; i++) {
			FilterPlacementEnvelope envelope = ordered.placement[i];
			AdaptiveFilterMetadata metadata = plan.filters[i].adaptive;
			// A null envelope means the ordering gives this filter no adaptive placement, so it is
			// never a candidate.
			if (envelope == null) {
				continue;
			}
			// Prefer the costliest filter with the most alternative depths; ties go to the lowest filter id.
			long score = saturatingMultiply(metadata.estimatedCostUnits,
					Math.max(1, envelope.legalDepthCount - 1));
			if (score > bestScore || score == bestScore && metadata.filterId < bestFilterId) {
				targetIndex = i;
				bestScore = score;
				bestFilterId = metadata.filterId;
			}
		}
		if (targetIndex < 0) {
			reportDecline(telemetryExpr, "NO_ADMISSIBLE_FILTER", true, reportDecline);
		}
		return targetIndex;
	}

	private static void reportDecline(TupleExpr telemetryExpr, String reason, boolean eligible, boolean report) {
		if (report) {
			decline(telemetryExpr, reason, eligible);
		}
	}

	/**
	 * Builds a session restricted to the suffix starting at fromInclusive and records no declines.
	 * The filter is wrapped as non-owning, and a null result means no adaptive placement for that
	 * suffix.
	 */
	static AdaptiveFilterSession tryCreateSuffixSession(TupleExpr telemetryExpr, MultiJoinPlan plan,
			MultiJoinPlan.OrderedPlan ordered, int fromInclusive, RowState row) {
		if (!Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"))) {
			return null;
		}
		// At least two children must remain from fromInclusive onward for a filter to have
		// alternative depths.
		if (ordered.order.length - fromInclusive < 2 || containsOrderedScan(plan)) {
			return null;
		}
		int targetIndex = -1;
		FilterPlacementEnvelope targetEnvelope = null;
		long bestScore = Long.MIN_VALUE;
		int bestFilterId = Integer.MAX_VALUE;
		for (int i = 0; i < plan.filters.length; i++) {
			FilterPlacementEnvelope envelope = ordered.placement[i];
			AdaptiveFilterMetadata metadata = plan.filters[i].adaptive;
			if (envelope == null || ordered.filterDepth[i] < fromInclusive) {
				continue;
			}
			// Skips the leading candidate depths below fromInclusive. Example: candidates {1,3,4}
			// with fromInclusive 2 gives first=1 and count=2, keeping {3,4} for a score of cost*1.
			int first = 0;
			while (first < envelope.candidateDepths.length
					&& envelope.candidateDepths[first] < fromInclusive) {
				first++;
			}
			int count = envelope.candidateDepths.length - first;
			if (count < 2) {
				continue;
			}
			int[] candidates = Arrays.copyOfRange(envelope.candidateDepths, first,
					envelope.candidateDepths.length);
			FilterPlacementEnvelope restricted = new FilterPlacementEnvelope(metadata.filterId,
					ordered.filterDepth[i], count, candidates);
			// The 1L keeps count-1 in long arithmetic before the saturating multiply.
			long score = saturatingMultiply(metadata.estimatedCostUnits, count - 1L);
			if (score > bestScore || score == bestScore && metadata.filterId < bestFilterId) {
				targetIndex = i;
				targetEnvelope = restricted;
				bestScore = score;
				bestFilterId = metadata.filterId;
			}
		}
		if (targetIndex < 0) {
			return null;
		}
		MaskedFilter target = plan.filters[targetIndex];
		AdaptiveFilterSession session = new AdaptiveFilterSession(new NonOwningAdaptiveFilter(target.filter),
				target.adaptive, targetEnvelope, telemetryExpr, plan, ordered, targetIndex);
		session.runtimePlan = row.runtimePlan;
		return session;
	}

	/**
	 * Only a bounded window ending before row 256 counts as short; negative values or an unbounded
	 * limit do not. Example: offset 10 and limit 100 gives 100 < 246, which is short, while offset
	 * 0 and limit 256 is not.
	 */
	static boolean isShortFiniteSlice(long offset, long limit) {
		return offset >= 0 && limit >= 0 && limit < Long.MAX_VALUE
				&& offset < 256L
				&& limit < 256L - offset;
	}

	/**
	 * Clamping at Long.MAX_VALUE keeps an overflowing score ranked highest instead of wrapping to
	 * a negative value.
	 */
	private static long saturatingMultiply(long left, long right) {
		try {
			return Math.multiplyExact(left, right);
		} catch (ArithmeticException overflow) {
			return Long.MAX_VALUE;
		}
	}

	private static boolean hasEligibleMetadata(MultiJoinPlan plan) {
		for (MaskedFilter filter : plan.filters) {
			if (filter.adaptive.adaptiveEligible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The metrics reason is normalized, so "SHORT_LIMIT" becomes "short-limit". The runtime
	 * explain metrics keep the raw reason and always mark the placement as not admitted.
	 */
	private static void decline(TupleExpr telemetryExpr, String reason, boolean eligible) {
		LmdbNativeAttemptMetrics.recordDecline(telemetryExpr, "adaptiveFilterPlacement",
				reason.toLowerCase(Locale.ROOT).replace('_', '-'));
		if (telemetryExpr != null && telemetryExpr.isRuntimeTelemetryEnabled()) {
			LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementEligible",
					eligible ? 1L : 0L);
			LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementAdmitted", 0L);
			LmdbNativeExplain.setRuntimeMetric(telemetryExpr, "adaptiveFilterPlacementReason", reason);
		}
	}

	/**
	 * Only direct PatternPlan children with a statementOrder set count as ordered scans.
	 */
	private static boolean containsOrderedScan(MultiJoinPlan plan) {
		for (SlotPlan child : plan.children) {
			if (child instanceof PatternPlan && ((PatternPlan) child).statementOrder != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds on a supplied depth-0 cursor. On a runtime failure, the chain built so far, which
	 * wraps depth0, is closed before rethrowing.
	 */
	static RowCursor openChainFrom(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan ordered, int targetIndex,
			RowCursor depth0, RowState row, AdaptiveFilterSession session) throws IOException {
		RowCursor cursor = depth0;
		try {
			SlotPlan[] children = ordered.order;
			cursor = applyDepth(cursor, plan, ordered, targetIndex, 0, row, session);
			long leftProduced = children[0].producedMask();
			for (int depth = 1; depth < children.length; depth++) {
				// Depths after the earliest legal depth, up to the deepest one inclusive, get an
				// AdaptiveJoinCursor tied to the session. All other depths use a plain JoinCursor.
				if (depth > session.envelope.earliestLegalDepth
						&& depth <= session.envelope.deepestLegalDepth) {
					cursor = new AdaptiveJoinCursor(cursor, children[depth], row, leftProduced, session, depth);
				} else {
					cursor = new JoinCursor(cursor, children[depth], row, leftProduced);
				}
				// Filters are applied after each join, so they see the row with that depth's slots
				// bound. leftProduced then grows to include those slots for the next join.
				cursor = applyDepth(cursor, plan, ordered, targetIndex, depth, row, session);
				leftProduced |= children[depth].producedMask();
			}
			return cursor;
		} catch (RuntimeException | Error failure) {
			if (cursor != null) {
				cursor.close();
			}
			throw failure;
		}
	}

	/**
	 * Like openChainFrom, but opens children[fromInclusive] itself, uses SuffixFilterCursor for
	 * non-target filters, and also closes the chain on an IOException.
	 */
	static RowCursor openSuffix(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan ordered, int targetIndex,
			int fromInclusive, RowState row, AdaptiveFilterSession session) throws IOException {
		RowCursor cursor = null;
		try {
			SlotPlan[] children = ordered.order;
			cursor = children[fromInclusive].open(row);
			cursor = applySuffixDepth(cursor, plan, ordered, targetIndex, fromInclusive, row, session);
			long leftProduced = children[fromInclusive].producedMask();
			for (int depth = fromInclusive + 1; depth < children.length; depth++) {
				if (depth > session.envelope.earliestLegalDepth
						&& depth <= session.envelope.deepestLegalDepth) {
					cursor = new AdaptiveJoinCursor(cursor, children[depth], row, leftProduced, session, depth);
				} else {
					cursor = new JoinCursor(cursor, children[depth], row, leftProduced);
				}
				cursor = applySuffixDepth(cursor, plan, ordered, targetIndex, depth, row, session);
				leftProduced |= children[depth].producedMask();
			}
			return cursor;
		} catch (IOException | RuntimeException | Error failure) {
			if (cursor != null) {
				cursor.close();
			}
			throw failure;
		}
	}

	/**
	 * For the target filter, the prefix boundary cursor is added at the earliest legal depth
	 * before that depth's gate cursor, so the gate wraps the boundary. Every other filter is
	 * attached only at its planned depth, and wrappers are stacked in filter index order.
	 */
	private static RowCursor applyDepth(RowCursor cursor, MultiJoinPlan plan, MultiJoinPlan.OrderedPlan ordered,
			int targetIndex, int depth, RowState row, AdaptiveFilterSession session) {
		for (int filterIndex = 0; filterIndex < plan.filters.length; filterIndex++) {
			if (filterIndex == targetIndex) {
				if (depth == session.envelope.earliestLegalDepth) {
					cursor = new AdaptivePrefixBoundaryCursor(cursor, session);
				}
				if (session.candidateIndex(depth) >= 0) {
					cursor = new AdaptiveFilterGateCursor(cursor, row, session, depth);
				}
			} else if (ordered.filterDepth[filterIndex] == depth) {
				cursor = new FilterCursor(cursor, plan.filters[filterIndex].filter, row);
			}
		}
		return cursor;
	}

	/**
	 * Mirrors applyDepth, except that non-target filters are wrapped in SuffixFilterCursor.
	 */
	private static RowCursor applySuffixDepth(RowCursor cursor, MultiJoinPlan plan,
			MultiJoinPlan.OrderedPlan ordered, int targetIndex, int depth, RowState row,
			AdaptiveFilterSession session) {
		for (int filterIndex = 0; filterIndex < plan.filters.length; filterIndex++) {
			if (filterIndex == targetIndex) {
				if (depth == session.envelope.earliestLegalDepth) {
					cursor = new AdaptivePrefixBoundaryCursor(cursor, session);
				}
				if (session.candidateIndex(depth) >= 0) {
					cursor = new AdaptiveFilterGateCursor(cursor, row, session, depth);
				}
			} else if (ordered.filterDepth[filterIndex] == depth) {
				cursor = new SuffixFilterCursor(cursor, plan.filters[filterIndex].filter, row);
			}
		}
		return cursor;
	}
}
