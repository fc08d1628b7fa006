/*
 * Decides whether a join that has a path plan on one side can first collect the ids feeding one of
 * the path's endpoint slots from a provider on the other side. tryCreate searches the plan tree
 * for a path and a provider, which is a pattern or a fully bound values plan. It then returns
 * null, a refused decision that only carries telemetry, or a decision that owns a filled
 * PathTargetSet. Callers use appliesTo to find the subtree the decision covers. close must run
 * once to release the set or to report the refusal metrics.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class PathTargetDecision {

	final PathPlan path;
	final PathTargetSet targets;
	final TupleExpr telemetryTarget;
	final long refusedRows;
	final boolean refused;
	boolean closed;

	private PathTargetDecision(PathPlan path, PathTargetSet targets, TupleExpr telemetryTarget, long refusedRows,
			boolean refused) {
		this.path = path;
		this.targets = targets;
		this.telemetryTarget = telemetryTarget;
		this.refusedRows = refusedRows;
		this.refused = refused;
	}

	/**
	 * Returns null when the feature property is off, the value limit is zero, or no candidate
	 * exists. Returns a refused decision when the estimate or the collection goes over the limit.
	 */
	static PathTargetDecision tryCreate(SlotPlan left, SlotPlan right, RowState row) throws IOException {
		if (!Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.nativePath.targets.enabled", "true"))) {
			return null;
		}
		long configured = Long.getLong("rdf4j.lmdb.nativePath.targets.maxValues",
				PathTargetSet.DEFAULT_MAX_VALUES);
		// Clamps the configured limit to the range 0 to 1_048_576. For example, 2_000_000 becomes
		// 1_048_576 and -5 becomes 0, which disables the feature.
		long bounded = Math.max(0L, Math.min(configured, 1_048_576L));
		if (bounded == 0L) {
			return null;
		}
		Candidate candidate = findLocalCandidate(left, right);
		if (candidate == null) {
			// No direct left/right candidate was found, so the right subtree is searched. The
			// search starts with the left side's produced slots as the crossed mask.
			NestedCandidate nested = findNestedCandidate(right, left.producedMask());
			// A pattern provider whose produced slots overlap slots bound by plans crossed on the
			// way down is rejected. Values providers contribute no mask, so they are never
			// rejected here.
			if (nested == null || (providerInputMask(nested.candidate.provider) & nested.crossedMask) != 0L) {
				return null;
			}
			candidate = nested.candidate;
		}
		int maxValues = (int) Math.min((long) Integer.MAX_VALUE, bounded);
		double estimatedRows = estimateProviderRows(candidate.provider, row);
		// A NaN or infinite estimate does not refuse up front. In that case collect enforces the
		// limit while it reads.
		if (Double.isFinite(estimatedRows) && estimatedRows > maxValues) {
			// Refused before any provider row was read, so zero rows are reported.
			return suppressed(candidate.path, row, 0L);
		}
		int expectedSize = expectedSize(candidate.provider, estimatedRows, maxValues);
		PathTargetSet targets = new PathTargetSet(candidate.path, candidate.targetSlot, row, expectedSize);
		try {
			if (targets.collect(candidate.provider, row, maxValues)) {
				return new PathTargetDecision(candidate.path, targets, row.telemetryTarget, 0L, false);
			}
			// The row count is read before discard so the refusal metric records how much was
			// scanned.
			long refusedRows = targets.providerRows;
			targets.discard();
			return suppressed(candidate.path, row, refusedRows);
		} catch (IOException | RuntimeException | Error problem) {
			targets.discard();
			throw problem;
		}
	}

	/**
	 * A refused decision holds no target set. Its close reports refusedRows and one refusal.
	 */
	private static PathTargetDecision suppressed(PathPlan path, RowState row, long refusedRows) {
		return new PathTargetDecision(path, null, row.telemetryTarget, refusedRows, true);
	}

	/**
	 * A path counts only if one of its endpoint slots is produced by the right side, and that side
	 * must also contain a provider for that slot.
	 */
	private static Candidate findLocalCandidate(SlotPlan left, SlotPlan right) {
		PathPlan path = findPath(left, right.producedMask());
		if (path == null) {
			return null;
		}
		int targetSlot = targetSlot(path, right.producedMask());
		SlotPlan provider = findProvider(right, targetSlot);
		return provider == null ? null : new Candidate(path, targetSlot, provider);
	}

	/**
	 * Descends through filters and joins. When the search enters a join's right child, the slots
	 * produced by that join's left child are added to crossedMask.
	 */
	private static NestedCandidate findNestedCandidate(SlotPlan plan, long crossedMask) {
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return findNestedCandidate(filter.arg, crossedMask);
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			Candidate local = findLocalCandidate(join.left, join.right);
			if (local != null) {
				return new NestedCandidate(local, crossedMask);
			}
			NestedCandidate nestedLeft = findNestedCandidate(join.left, crossedMask);
			return nestedLeft != null ? nestedLeft
					: findNestedCandidate(join.right, crossedMask | join.left.producedMask());
		}
		return null;
	}

	private static long providerInputMask(SlotPlan provider) {
		// Only pattern providers expose their produced slots for the overlap test in tryCreate.
		return provider instanceof PatternPlan ? provider.producedMask() : 0L;
	}

	private static double estimateProviderRows(SlotPlan provider, RowState row) {
		if (provider instanceof ValuesPlan) {
			ValuesPlan values = (ValuesPlan) provider;
			return values.rows.length;
		}
		// findProvider only ever returns a PatternPlan or a ValuesPlan, so this cast holds for any
		// candidate.
		return ((PatternPlan) provider).estimateForBoundMask(row.boundMask(), row.source);
	}

	/**
	 * A values plan uses its exact row count. A NaN, infinite or negative estimate falls back to
	 * 256. Otherwise the estimate is rounded up, so 10.2 gives 11, and every case is capped at
	 * maxValues.
	 */
	private static int expectedSize(SlotPlan provider, double estimatedRows, int maxValues) {
		if (provider instanceof ValuesPlan) {
			ValuesPlan values = (ValuesPlan) provider;
			return Math.min(maxValues, values.rows.length);
		}
		if (!Double.isFinite(estimatedRows) || estimatedRows < 0.0) {
			return Math.min(maxValues, 256);
		}
		return Math.min(maxValues, (int) Math.ceil(estimatedRows));
	}

	/**
	 * In a join the right child is searched before the left, so the rightmost matching path wins.
	 */
	private static PathPlan findPath(SlotPlan plan, long providerMask) {
		if (plan instanceof PathPlan) {
			PathPlan path = (PathPlan) plan;
			return targetSlot(path, providerMask) >= 0 ? path : null;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			PathPlan joinPath = findPath(join.right, providerMask);
			return joinPath != null ? joinPath : findPath(join.left, providerMask);
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return findPath(filter.arg, providerMask);
		}
		return null;
	}

	/**
	 * The object slot is preferred to the subject slot. If both are in providerMask, objSlot is
	 * returned. A result of -1 means neither endpoint is provided.
	 */
	private static int targetSlot(PathPlan path, long providerMask) {
		if (path.objSlot >= 0 && (providerMask & (1L << path.objSlot)) != 0L) {
			return path.objSlot;
		}
		if (path.subjSlot >= 0 && (providerMask & (1L << path.subjSlot)) != 0L) {
			return path.subjSlot;
		}
		return -1;
	}

	/**
	 * Returns null at once when the subtree does not produce the target slot. A values plan
	 * qualifies only if every row binds every slot.
	 */
	private static SlotPlan findProvider(SlotPlan plan, int targetSlot) {
		long targetMask = 1L << targetSlot;
		if ((plan.producedMask() & targetMask) == 0L) {
			return null;
		}
		if (plan instanceof PatternPlan) {
			return plan;
		}
		if (plan instanceof ValuesPlan) {
			ValuesPlan values = (ValuesPlan) plan;
			return values.bindsAllSlotsEveryRow ? plan : null;
		}
		if (plan instanceof FilterPlan) {
			FilterPlan filter = (FilterPlan) plan;
			return findProvider(filter.arg, targetSlot);
		}
		if (plan instanceof MultiJoinPlan) {
			MultiJoinPlan multiJoin = (MultiJoinPlan) plan;
			for (SlotPlan child : multiJoin.children) {
				SlotPlan provider = findProvider(child, targetSlot);
				if (provider != null) {
					return provider;
				}
			}
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			SlotPlan provider = findProvider(join.right, targetSlot);
			return provider != null ? provider : findProvider(join.left, targetSlot);
		}
		return null;
	}

	/**
	 * Matches the decided path by identity, looking through joins and filters only.
	 */
	boolean appliesTo(SlotPlan plan) {
		if (plan == path) {
			return true;
		}
		if (plan instanceof JoinPlan) {
			JoinPlan join = (JoinPlan) plan;
			return appliesTo(join.left) || appliesTo(join.right);
		}
		return plan instanceof FilterPlan && appliesTo(((FilterPlan) plan).arg);
	}

	/**
	 * Idempotent. A decision built with a target set closes that set, while a refused one adds its
	 * refusal metrics.
	 */
	void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (targets != null) {
			targets.close();
		} else if (refused) {
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathTargetBuildRowsActual",
					refusedRows);
			LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathTargetBuildRefusalsActual", 1L);
		}
	}

	private static final class Candidate {

		final PathPlan path;
		final int targetSlot;
		final SlotPlan provider;

		private Candidate(PathPlan path, int targetSlot, SlotPlan provider) {
			this.path = path;
			this.targetSlot = targetSlot;
			this.provider = provider;
		}
	}

	private static final class NestedCandidate {

		final Candidate candidate;
		final long crossedMask;

		private NestedCandidate(Candidate candidate, long crossedMask) {
			this.candidate = candidate;
			this.crossedMask = crossedMask;
		}
	}
}
