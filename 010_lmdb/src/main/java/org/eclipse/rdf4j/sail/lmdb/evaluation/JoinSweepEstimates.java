/*
 * Computes the cost inputs that JoinCursor passes to RightMemoProbe. With sweeping disabled, only
 * the entry bound mask is real. Otherwise, the left row estimate gives expected probes, and the
 * right side is estimated per probe with the left's slots bound and as one sweep without them.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

record JoinSweepEstimates(long entryBoundMask, double expectedProbes, double perProbeRows, double sweepEstimate) {
	static JoinSweepEstimates forPlans(SlotPlan left, SlotPlan right, RowState row) {
		if (!RightMemoProbe.sweepEnabled()) {
			return new JoinSweepEstimates(row.boundMask(), Double.NaN, Double.NaN, Double.NaN);
		}
		long boundMask = row.boundMask();
		double expectedProbes = LmdbNativeWork.rowsOut(left, row, boundMask);
		double perProbeRows = RightMemoProbe.fragmentRowsForMask(right, row, boundMask | left.producedMask());
		double sweepEstimate = LmdbNativeWork.rowsOut(right, row, boundMask);
		return new JoinSweepEstimates(boundMask, expectedProbes, perProbeRows, sweepEstimate);
	}
}
