/*
 * Plans a nested-loop join of two slot plans and chooses how to execute it. open() first tries
 * factorized rows; failing that, it builds a JoinCursor, optionally guided by a PathTargetDecision
 * about a path plan within the join. openBatch tries a wildcard-predicate payload batch and a
 * bushy hash join before wrapping a JoinCursor over batched left rows. If opening fails, the left
 * cursor and the decision already created are closed, and close failures are attached as
 * suppressed.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** Nested-loop join: for each left row, bind and open the right subplan against the shared row state. */
@Experimental
final class JoinPlan implements SlotPlan {
	final SlotPlan left;
	final SlotPlan right;
	final long producedMask;

	JoinPlan(SlotPlan left, SlotPlan right) {
		this.left = left;
		this.right = right;
		this.producedMask = left.producedMask() | right.producedMask();
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.probeChain(left, right, row, boundMask);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// NaN means unknown. The right side is estimated with the left's slots bound; for example,
		// 10 left rows × 3 per probe = 30, and an infinite product becomes NaN.
		double leftRows = LmdbNativeWork.rowsOut(left, row, boundMask);
		if (Double.isNaN(leftRows)) {
			return Double.NaN;
		}
		double rightPerProbe = LmdbNativeWork.rowsOut(right, row, boundMask | left.producedMask());
		if (Double.isNaN(rightPerProbe)) {
			return Double.NaN;
		}
		double rows = leftRows * rightPerProbe;
		return Double.isFinite(rows) ? rows : Double.NaN;
	}

	@Override
	public LmdbNativeFactorCursor openFactors(RowState row) throws IOException {
		return LmdbNativeFactorRows.join(this, row);
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		// A null result means factorized execution does not apply.
		LmdbNativeFactorCursor grouped = openFactors(row);
		if (grouped != null) {
			return LmdbNativeFactorRows.asRows(grouped, row);
		}
		// The decision passes to the JoinCursor as owned; it is closed here only if construction
		// fails.
		PathTargetDecision decision = PathTargetDecision.tryCreate(left, right, row);
		try {
			return open(row, decision, decision != null);
		} catch (IOException | RuntimeException | Error problem) {
			if (decision != null) {
				closeSuppressing(decision, problem);
			}
			throw problem;
		}
	}

	@Override
	public BatchCursor openBatch(RowState row, int capacity) throws IOException {
		if (right instanceof PatternPlan pattern) {
			BatchCursor wildcard = LmdbWildcardPredicateBatch.tryOpenPayload(left, pattern, row, capacity);
			if (wildcard != null) {
				return wildcard;
			}
		}
		BatchCursor bushy = LmdbNativeHashJoin.tryOpenBushy(this, row, capacity);
		if (bushy != null) {
			return bushy;
		}
		// Estimates are computed before the left side is opened.
		JoinSweepEstimates estimates = JoinSweepEstimates.forPlans(left, right, row);
		BatchCursor leftBatch = left.openBatch(row, capacity);
		if (leftBatch == null) {
			return null;
		}
		RowCursor leftRows = LmdbWildcardPredicateBatch.asRows(leftBatch, row, capacity);
		if (leftRows == null) {
			return null;
		}
		PathTargetDecision decision = null;
		try {
			decision = PathTargetDecision.tryCreate(left, right, row);
			return new RowBatchCursor(new JoinCursor(
					leftRows,
					right,
					row,
					left.producedMask(),
					decision,
					decision != null,
					estimates.entryBoundMask(),
					estimates.expectedProbes(),
					estimates.perProbeRows(),
					estimates.sweepEstimate()), row);
		} catch (IOException | RuntimeException | Error problem) {
			closeSuppressing(leftRows, problem);
			if (decision != null) {
				closeSuppressing(decision, problem);
			}
			throw problem;
		}
	}

	/**
	 * ownsDecision is false for nested joins, which share the outer join's decision.
	 */
	RowCursor open(RowState row, PathTargetDecision decision, boolean ownsDecision) throws IOException {
		JoinSweepEstimates estimates = JoinSweepEstimates.forPlans(left, right, row);
		RowCursor leftCursor = openWithTargets(left, row, decision);
		try {
			return new JoinCursor(
					leftCursor,
					right,
					row,
					left.producedMask(),
					decision,
					ownsDecision,
					estimates.entryBoundMask(),
					estimates.expectedProbes(),
					estimates.perProbeRows(),
					estimates.sweepEstimate());
		} catch (RuntimeException | Error problem) {
			// The JoinCursor constructor throws no checked exceptions, so only unchecked failures
			// need cleanup here.
			closeSuppressing(leftCursor, problem);
			throw problem;
		}
	}

	private static void closeSuppressing(RowCursor cursor, Throwable failure) {
		try {
			cursor.close();
		} catch (RuntimeException | Error cleanup) {
			// addSuppressed rejects self-suppression with IllegalArgumentException, so the same
			// throwable is not added to itself.
			if (cleanup != failure) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	private static void closeSuppressing(PathTargetDecision decision, Throwable failure) {
		try {
			decision.close();
		} catch (RuntimeException | Error cleanup) {
			if (cleanup != failure) {
				failure.addSuppressed(cleanup);
			}
		}
	}

	/**
	 * Recurses through join and filter plans down to the decision's path. Any other plan the
	 * decision applies to is cast to FilterPlan. Without targets, the path opens as usual.
	 */
	static RowCursor openWithTargets(SlotPlan plan, RowState row, PathTargetDecision decision) throws IOException {
		if (decision == null || !decision.appliesTo(plan)) {
			return plan.open(row);
		}
		if (plan == decision.path) {
			return decision.targets == null
					? decision.path.open(row)
					: decision.path.open(row, null, null, decision.targets);
		}
		if (plan instanceof JoinPlan) {
			return ((JoinPlan) plan).open(row, decision, false);
		}
		FilterPlan filter = (FilterPlan) plan;
		return new FilterCursor(openWithTargets(filter.arg, row, decision), filter.filter, row);
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
