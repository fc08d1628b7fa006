package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

/**
 * Material row-cursor execution owned by the NativeKernel family: runtime fusion and distinct/order/slice modifiers.
 */
@Experimental
final class LmdbNativeKernelExecution {

	private enum ParallelExecution {
		PREFER,
		REQUIRE,
		DISABLE
	}

	private enum KernelTier {
		AUTO,
		COMPILED,
		INTERPRETED
	}

	private static void publishStructuralOperator(TupleExpr target, LmdbNativeKernelIr.Requirements requirements) {
		// Type matrices take precedence. When both counts are zero, no metric is written.
		if (requirements.typeMatrices > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual", "TypeMatrixAggregate");
		} else if (requirements.nodeDomainIntersections > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"EnumerateNodeDomainIntersection");
		}
	}

	static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr) throws IOException {
		if (!hasFusionOpportunity(plan)) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		return openWithFusedRuntime(plan, row,
				() -> tryOpenRows(plan, row, originalExpr, false, null, null, ParallelExecution.PREFER,
						KernelTier.AUTO));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			boolean interpreted) {
		return proposeRows(plan, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			boolean interpreted) {
		// Parallel row proposals are declined before any plan inspection when pipelines or workers
		// are not configured.
		if (!rowParallelProposalEnabled()) {
			LmdbNativeAttemptMetrics.captureDecline(parallelRowRoute(interpreted, false),
					"Parallel row kernels require enabled pipelines and at least two configured workers");
			return null;
		}
		return proposeRows(plan, row, originalExpr, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			ParallelExecution parallelExecution, KernelTier requestedTier) {
		boolean wildcard = wildcardIrCandidate(plan);
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? parallelRowRoute(interpretedTier, false)
				: rowRoute(interpretedTier, false, wildcard);
		if (!hasFusionOpportunity(plan)) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "The compiled input has no operator fusion opportunity");
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}

		boolean tierAvailable = interpretedTier
				? LmdbNativeKernelInterpreter.enabled()
				: janinoAdmitted(plan);
		if (!tierAvailable) {
			LmdbNativeAttemptMetrics.captureDecline(tag, interpretedTier
					? "Interpreted kernels are disabled"
					: "Compiled kernels are disabled or not admitted for the compiled terminal");
			// "disabled" is recorded only when the compiled tier was asked for and no interpreted
			// fallback exists. A compiled decline with the interpreter on just yields no proposal.
			if (requestedTier == KernelTier.COMPILED && !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[rdf4j.lmdb.janinoCodegen.enabled=false]");
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "disabled");
			}
			return null;
		}
		long boundMask = row.boundMask();
		LmdbNativeWork serialWork = plan.estimateWork(row, boundMask);
		LmdbNativeWork serialPlanning = LmdbNativeWork.planning(plan, row, boundMask);
		// Parallel proposals rescale both work and planning work and add a startup cost. Serial
		// proposals start at ZERO.
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork)
				: serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning)
				: serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		// Opening is deferred until this proposal is chosen. The decline checks above cover only
		// proposal time.
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(plan, row,
						() -> tryOpenRows(plan, row, originalExpr, false, null, null, parallelExecution, requestedTier)),
				work, startup,
				rows, tag, () -> {
				}
		).withPlanningWork(planning);
	}

	/**
	 * The property defaults to enabled when absent. Any value other than "true" (case ignored)
	 * disables it.
	 */
	static boolean distinctKernelEnabled() {
		return Boolean
				.parseBoolean(System.getProperty("rdf4j.lmdb.kernelDistinct.enabled", "true"));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan plan, RowState row, TupleExpr originalExpr,
			int[] distinctSlots, boolean interpreted) {
		return proposeDistinctRows(plan, row, originalExpr, distinctSlots, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan plan, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		if (!rowParallelProposalEnabled()) {
			return null;
		}
		return proposeDistinctRows(plan, row, originalExpr, distinctSlots, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan plan, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, ParallelExecution parallelExecution,
			KernelTier requestedTier) {
		if (!distinctKernelEnabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			return null;
		}
		// An empty or null distinct slot list gives no proposal and records no decline.
		if (distinctSlots == null || distinctSlots.length == 0 || !hasFusionOpportunity(plan)) {
			return null;
		}
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		if (interpretedTier ? !LmdbNativeKernelInterpreter.enabled() : !janinoAdmitted(plan)) {
			if (requestedTier == KernelTier.COMPILED && !LmdbNativeKernelInterpreter.enabled()) {
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			}
			return null;
		}
		// The tag names the route: parallel or serial, interpreted or compiled.
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? interpretedTier ? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel"
				: interpretedTier ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		long boundMask = row.boundMask();

		LmdbNativeWork serialWork = estimateDistinctWork(plan, row, boundMask, distinctSlots, false);
		LmdbNativeWork serialPlanning = estimateDistinctWork(plan, row, boundMask, distinctSlots, true);
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork)
				: serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning)
				: serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(plan, row, boundMask);
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(plan, row,
						() -> tryOpenRows(plan, row, originalExpr, false, distinctSlots, null, parallelExecution,
								requestedTier)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning);
	}

	/**
	 * Costs a DISTINCT over a multi-join by treating some children as existence checks. Plans
	 * other than MultiJoinPlan, and any child with unknown work or NaN rows, fall back to the full
	 * estimate.
	 */
	private static LmdbNativeWork estimateDistinctWork(SlotPlan plan, RowState row, long boundMask,
			int[] distinctSlots, boolean planning) {
		LmdbNativeWork full = planning
				? LmdbNativeWork.planning(plan, row, boundMask)
				: plan.estimateWork(row, boundMask);
		if (!(plan instanceof MultiJoinPlan)) {
			return full;
		}

		SlotPlan[] children = ((MultiJoinPlan) plan).children;
		long retained = 0L;
		// Each distinct slot must be below 64. Java keeps only the low six bits of a long shift
		// distance, so slot 64 would land on the bit of slot 0.
		for (int slot : distinctSlots) {
			retained |= 1L << slot;
		}

		// A variable is shared when more than one child produces it. Shared variables act as join
		// keys and never count as introduced by a child.
		long seen = 0L;
		long shared = 0L;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			shared |= produced & seen;
			seen |= produced;
		}

		double prefixRows = 1.0;
		double low = 0.0;
		long mask = boundMask;
		for (SlotPlan child : children) {
			long produced = child.producedMask();
			// Example: with children producing {x,y} and {y,z}, nothing bound, and distinct {x,y},
			// y is shared. The second child then introduces only z.
			long introduced = produced & ~shared & ~boundMask;
			// A witness-only child introduces only variables the DISTINCT drops, and everything
			// else it produces is already bound. In the example above, the second child qualifies.
			boolean witnessOnly = introduced != 0L
					&& (introduced & retained) == 0L
					&& (produced & ~introduced & ~mask) == 0L;

			LmdbNativeWork childWork = planning
					? LmdbNativeWork.planning(child, row, mask)
					: child.estimateWork(row, mask);
			double childRows = LmdbNativeWork.rowsOut(child, row, mask);
			if (!childWork.known() || Double.isNaN(childRows)) {
				return full;
			}
			// A witness-only child costs a flat 8 per prefix row. It does not multiply prefixRows,
			// since it only tests existence for a prefix.
			if (witnessOnly) {
				low += prefixRows * 8.0;
			} else {
				low += childWork.low() * prefixRows;
				prefixRows *= childRows;
				// An overflowing row product makes the lower bound meaningless, so the full
				// estimate is used instead.
				if (!Double.isFinite(prefixRows)) {
					return full;
				}
			}
			mask |= produced;
		}

		if (!full.known()) {
			return LmdbNativeWork.atLeast(low);
		}
		// The lower bound is capped at full.high() so the range never inverts. The upper bound
		// stays at the full serial cost.
		return LmdbNativeWork.between(Math.min(low, full.high()), full.high());
	}

	/**
	 * Order slots, sort directions and slice bounds fused into the kernel.
	 */
	static final class OrderedMods {
		final int[] orderSlots;
		final boolean[] ascending;
		final long limit;
		final long offset;
		final boolean strictCompare;

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset, boolean strictCompare) {
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
		}
	}

	/**
	 * Opens ordered kernel rows when the plan has a fusion opportunity and a kernel tier is enabled.
	 */
	static RowCursor tryOpenOrderedRows(SlotPlan plan, RowState row, TupleExpr originalExpr, int[] orderSlots,
			boolean[] orderAscending, long limit, long offset, boolean strictCompare) throws IOException {
		// Ordered rows proceed when either kernel tier is enabled. AUTO leaves the choice between
		// them to the later open.
		if (!hasFusionOpportunity(plan) || !(LmdbNativeJaninoCodegen.enabled()
				|| LmdbNativeKernelInterpreter.enabled())) {
			return null;
		}
		return openWithFusedRuntime(plan, row, () -> tryOpenRows(plan, row, originalExpr,
				false, null, new OrderedMods(orderSlots, orderAscending, limit, offset, strictCompare),
				ParallelExecution.PREFER, KernelTier.AUTO));
	}

	@FunctionalInterface
	private interface RowCursorFactory {
		RowCursor open() throws IOException;
	}

	private static RowCursor openWithFusedRuntime(SlotPlan plan, RowState row, RowCursorFactory factory)
			throws IOException {
		// If a session is already attached, the nested open joins it. Only the outermost call
		// creates, publishes and closes a session.
		if (LmdbFusedSipFactorizedRuntime.currentOrNull() != null) {
			return factory.open();
		}
		LmdbFusedSipFactorizedRuntime.Session session = LmdbFusedSipFactorizedRuntime
				.create(System.identityHashCode(plan), row.runtimePlan != null);
		RowCursor cursor;
		// The scope only attaches the session while the factory runs. The session itself outlives
		// the scope when a cursor is returned.
		try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.attach(session)) {
			cursor = factory.open();
		} catch (IOException | RuntimeException | Error t) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			throw t;
		}
		// A null cursor also releases the session. Its telemetry is still published.
		if (cursor == null) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			return null;
		}
		// On success the wrapping cursor owns the session and is responsible for closing it.
		return new FusedRuntimeRowCursor(cursor, session, row.runtimePlan);
	}

	private static boolean hasFusionOpportunity(SlotPlan plan) {
		// A fusion opportunity needs at least two scans. Counting stops as soon as two are found.
		return scanCount(plan, 0) > 1;
	}

	private static int scanCount(SlotPlan plan, int found) {
		if (found > 1) {
			return found;
		}
		if (plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan || plan instanceof PathPlan) {
			return found + 1;
		}
		if (plan instanceof FilterPlan) {
			return scanCount(((FilterPlan) plan).arg, found);
		}
		if (plan instanceof ExtensionPlan) {
			return scanCount(((ExtensionPlan) plan).arg, found);
		}
		if (plan instanceof MultiJoinPlan) {
			int total = found;
			for (SlotPlan child : ((MultiJoinPlan) plan).children) {
				total = scanCount(child, total);
				if (total > 1) {
					return total;
				}
			}
			return total;
		}
		if (plan instanceof JoinPlan) {
			return scanCount(((JoinPlan) plan).right, scanCount(((JoinPlan) plan).left, found));
		}
		if (plan instanceof LeftJoinPlan) {
			return scanCount(((LeftJoinPlan) plan).right, scanCount(((LeftJoinPlan) plan).left, found));
		}
		if (plan instanceof UnionPlan) {
			return scanCount(((UnionPlan) plan).right, scanCount(((UnionPlan) plan).left, found));
		}
		if (plan instanceof MinusPlan) {
			return scanCount(((MinusPlan) plan).right, scanCount(((MinusPlan) plan).left, found));
		}
		// any other plan shape counts as enough scans on its own
		return found + 2;
	}

	private static RowCursor tryOpenRows(SlotPlan plan, RowState row, TupleExpr originalExpr, boolean preferScans, int[] distinctSlots, OrderedMods ordered, ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		return tryOpenRows(plan, row, originalExpr, preferScans, distinctSlots, ordered, null, false,
				parallelExecution, requestedTier);
	}

}
