package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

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

	private static void publishStructuralOperator(TupleExpr target,
			LmdbNativeKernelIr.Requirements requirements) {
		if (requirements.typeMatrices > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"TypeMatrixAggregate");
		} else if (requirements.nodeDomainIntersections > 0) {
			LmdbNativeExplain.setRuntimeMetric(target, "nativeIrSelectedOperatorActual",
					"EnumerateNodeDomainIntersection");
		}
	}

	static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr) throws IOException {
		if (!hasFusionOpportunity(arg)) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		// Opened with parallel execution preferred and the tier chosen automatically.
		return openWithFusedRuntime(arg, row, () -> tryOpenRows(arg, row, originalExpr, false, null, null,
				ParallelExecution.PREFER, KernelTier.AUTO));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		return proposeRows(arg, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, false);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeWildcardRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		if (!wildcardIrCandidate(arg) || !row.source.mayHaveWildcardViews()) {
			LmdbNativeAttemptMetrics.captureDecline(rowRoute(interpreted, false, true),
					"No eligible wildcard-view input for this source and shape");
			return null;
		}
		return proposeRows(arg, row, originalExpr, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, true);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, boolean interpreted) {
		if (!rowParallelProposalEnabled()) {
			LmdbNativeAttemptMetrics.captureDecline(parallelRowRoute(interpreted, false),
					"Parallel row kernels require enabled pipelines and at least two configured workers");
			return null;
		}
		return proposeRows(arg, row, originalExpr, ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, null);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, ParallelExecution parallelExecution, KernelTier requestedTier,
			Boolean wildcardFamily) {
		boolean wildcard = Boolean.TRUE.equals(wildcardFamily);
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? parallelRowRoute(interpretedTier, false)
				: rowRoute(interpretedTier, false, wildcard);
		if (!hasFusionOpportunity(arg)) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "The compiled input has no operator fusion opportunity");
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "no-fusion-opportunity");
			return null;
		}
		// The interpreted tier depends only on the interpreter switch, while the compiled tier
		// must also be admitted for this plan.
		boolean tierAvailable =
				interpretedTier ? LmdbNativeKernelInterpreter.enabled() : janinoAdmitted(arg);
		if (!tierAvailable) {
			LmdbNativeAttemptMetrics.captureDecline(tag, interpretedTier
					? "Interpreted kernels are disabled"
					: "Compiled kernels are disabled or not admitted for the compiled terminal");
			// The "disabled" decline is recorded only when the compiled tier was asked for and the
			// interpreter is off too, so neither tier could run.
			if (requestedTier == KernelTier.COMPILED
					&& !LmdbNativeKernelInterpreter.enabled()) {
				if (row.runtimePlan != null) {
					row.runtimePlan.janinoDeclined("FEATURE_DISABLED[rdf4j.lmdb.janinoCodegen.enabled=false]");
				}
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernel", "disabled");
			}
			return null;
		}
		if (parallelExecution == ParallelExecution.REQUIRE
				&& !LmdbNativeParallelKernelRows.meetsWorkThreshold(arg.estimate(row))) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "below-threshold");
			return null;
		}
		// A parallel proposal needs a worker reservation. Without one it is dropped with no
		// decline recorded.
		LmdbNativeParallelPipelines.TaskReservation reservation = parallelExecution == ParallelExecution.REQUIRE
				? LmdbNativeParallelPipelines.quoteTasks(true, parallelProposalWorkers()) : null;
		if (parallelExecution == ParallelExecution.REQUIRE && reservation == null) {
			return null;
		}
		// Serial proposals price work and planning for a single worker.
		int workers = reservation == null ? 1 : reservation.grantedWorkers();
		long boundMask = row.boundMask();
		LmdbNativeWork serialWork = arg.estimateWork(row, boundMask);
		LmdbNativeWork serialPlanning = LmdbNativeWork.planning(arg, row, boundMask);
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork, workers) : serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning, workers) : serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(arg, row, boundMask);
		// Variable predicates are scanned only for the ordinary family on sources without wildcard views.
		boolean scanVariables = Boolean.FALSE.equals(wildcardFamily)
				&& (row.source == null || !row.source.mayHaveWildcardViews());
		LmdbNativeStrategyProposal<RowCursor> proposal =
				new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(arg, row,
						() -> tryOpenRows(arg, row, originalExpr, false, null,
								null, null, scanVariables, parallelExecution, requestedTier,
								reservation, wildcardFamily)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning).withParallelReservation(reservation);
		// Only ordinary-family proposals declare that they dominate the wildcard route tag for the
		// same tier.
		return Boolean.FALSE.equals(wildcardFamily)
				? proposal.withDominates(ordinaryKernelDominates(interpretedTier))
				: proposal;
	}

	static Set<String> ordinaryKernelDominates(boolean interpreted) {
		return Set.of(rowRoute(interpreted, false, true));
	}

	static boolean distinctKernelEnabled() {
		// The kernel is on when the property is absent. Any value other than "true" (ignoring
		// case) turns it off.
		return Boolean.parseBoolean(
				System.getProperty("rdf4j.lmdb.kernelDistinct.enabled", "true"));
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots, interpreted, null);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg, RowState row,
			TupleExpr originalExpr, int[] distinctSlots, boolean interpreted,
			LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, pricing);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan arg,
			RowState row, TupleExpr originalExpr, int[] distinctSlots, boolean interpreted) {
		return proposeParallelDistinctRows(arg, row, originalExpr, distinctSlots, interpreted, null);
	}

	static LmdbNativeStrategyProposal<RowCursor> proposeParallelDistinctRows(SlotPlan arg,
			RowState row, TupleExpr originalExpr, int[] distinctSlots, boolean interpreted,
			LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		if (!rowParallelProposalEnabled()) {
			return null;
		}
		return proposeDistinctRows(arg, row, originalExpr, distinctSlots,
				ParallelExecution.REQUIRE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, pricing);
	}

	private static LmdbNativeStrategyProposal<RowCursor> proposeDistinctRows(SlotPlan arg,
			RowState row,
			TupleExpr originalExpr, int[] distinctSlots, ParallelExecution parallelExecution,
			KernelTier requestedTier, LmdbNativeDistinctRowCostQuote.SharedInput pricing) {
		if (!distinctKernelEnabled()) {
			LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct", "disabled");
			return null;
		}
		// Without distinct slots or a fusion opportunity, the proposal is dropped with no metric.
		if (distinctSlots == null || distinctSlots.length == 0
				|| !hasFusionOpportunity(arg)) {
			return null;
		}
		boolean interpretedTier = requestedTier == KernelTier.INTERPRETED;
		// This is the same tier gate as for plain rows; "disabled" is recorded only when neither
		// tier can run.
		if (interpretedTier ? !LmdbNativeKernelInterpreter.enabled()
				: !janinoAdmitted(arg)) {
			if (requestedTier == KernelTier.COMPILED
					&& !LmdbNativeKernelInterpreter.enabled()) {
				LmdbNativeAttemptMetrics.recordDecline(originalExpr, "irKernelDistinct",
						"disabled");
			}
			return null;
		}
		String tag = parallelExecution == ParallelExecution.REQUIRE
				? interpretedTier
						? "irKernelDistinctParallelInterpreted" : "irKernelDistinctParallel"
				: interpretedTier ? "irKernelDistinctInterpreted" : "irKernelDistinct";
		if (parallelExecution == ParallelExecution.REQUIRE
				&& !LmdbNativeParallelKernelRows.meetsWorkThreshold(arg.estimate(row))) {
			LmdbNativeAttemptMetrics.captureDecline(tag, "below-threshold");
			return null;
		}
		LmdbNativeParallelPipelines.TaskReservation reservation = parallelExecution == ParallelExecution.REQUIRE
				? LmdbNativeParallelPipelines.quoteTasks(true, parallelProposalWorkers()) : null;
		if (parallelExecution == ParallelExecution.REQUIRE && reservation == null) {
			return null;
		}
		int workers = reservation == null ? 1 : reservation.grantedWorkers();
		long boundMask = row.boundMask();
		LmdbNativeWork serialWork = estimateDistinctWork(arg, row, boundMask, distinctSlots, false);
		LmdbNativeWork serialPlanning = estimateDistinctWork(arg, row, boundMask, distinctSlots, true);
		LmdbNativeWork work = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialWork, workers) : serialWork;
		LmdbNativeWork planning = parallelExecution == ParallelExecution.REQUIRE
				? parallelProposalWork(serialPlanning, workers) : serialPlanning;
		LmdbNativeWork startup = parallelExecution == ParallelExecution.REQUIRE
				? parallelStartupWork()
				: LmdbNativeWork.ZERO;
		double rows = LmdbNativeWork.rowsOut(arg, row, boundMask);
		return new LmdbNativeStrategyProposal<>(
				() -> openWithFusedRuntime(arg, row,
						() -> tryOpenRows(arg, row, originalExpr, false, distinctSlots, null,
								parallelExecution, requestedTier, reservation)),
				work, startup, rows, tag, () -> {
				}).withPlanningWork(planning).withParallelReservation(reservation)
				.withOptionalCostQuote(pricing == null
						? LmdbNativeDistinctRowCostQuote.quote(arg, row, distinctSlots,
						interpretedTier, workers)
						: pricing.quote(interpretedTier, workers));
	}

	private static LmdbNativeWork estimateDistinctWork(SlotPlan arg, RowState row, long boundMask,
			int[] distinctSlots, boolean planning) {
		LmdbNativeWork full = planning ? LmdbNativeWork.planning(arg, row, boundMask)
				: arg.estimateWork(row, boundMask);
		if (!(arg instanceof MultiJoinPlan)) {
			return full;
		}
		SlotPlan[] children = ((MultiJoinPlan) arg).children;
		long retained = 0L;
		// Distinct slots must lie in 0..63 to get their own bit in these long masks.
		for (int slot : distinctSlots) {
			retained |= 1L << slot;
		}
		long seen = 0L;
		long shared = 0L;
		// A slot counts as shared once two or more children produce it. Shared slots are join
		// keys, never "introduced" by a single child.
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
			// Introduced slots are new to this child alone: not shared and not bound on entry.
			long introduced = produced & ~shared & ~boundMask;
			// A child is witness-only when it adds new slots, none of them kept by DISTINCT, and
			// its other slots are already bound. It then only tests for existence and does not fan
			// out the rows.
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
			if (witnessOnly) {
				// A witness-only child still costs a fixed minimum per prefix row and does not multiply rows.
				low += prefixRows * 8.0;
			} else {
				// For example, child A with low 10 and 100 rows, then a witness-only child B,
				// gives low = 10 * 1 + 100 * 8 = 810, with prefixRows staying 100.
				low += childWork.low() * prefixRows;
				prefixRows *= childRows;
				if (!Double.isFinite(prefixRows)) {
					return full;
				}
			}
			mask |= produced;
		}
		// The full estimate caps the high edge; the witness-aware sum is the low edge.
		if (!full.known()) {
			return LmdbNativeWork.atLeast(low);
		}
		// The low edge is clamped so it never exceeds the high edge of the full estimate.
		return LmdbNativeWork.between(Math.min(low, full.high()), full.high());
	}

	static final class OrderedMods {
		final int[] orderSlots;
		final boolean[] ascending;
		final long limit;
		final long offset;
		final boolean strictCompare;
		final Boolean wildcardFamily;

		/**
		 * A null wildcard family means none was specified, which disables variable-predicate
		 * scanning.
		 */
		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset,
				boolean strictCompare) {
			this(orderSlots, ascending, limit, offset, strictCompare, null);
		}

		OrderedMods(int[] orderSlots, boolean[] ascending, long limit, long offset,
				boolean strictCompare, Boolean wildcardFamily) {
			// The arrays are stored as passed, not copied.
			this.orderSlots = orderSlots;
			this.ascending = ascending;
			this.limit = limit;
			this.offset = offset;
			this.strictCompare = strictCompare;
			this.wildcardFamily = wildcardFamily;
		}
	}

	@FunctionalInterface
	private interface RowCursorFactory {
		RowCursor open() throws IOException;
	}

	static RowCursor tryOpenOrderedRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare) throws IOException {
		return tryOpenOrderedRows(arg, row, originalExpr, orderSlots, orderAscending, limit, offset,
				strictCompare,
				ParallelExecution.PREFER, KernelTier.AUTO, null);
	}

	static RowCursor tryOpenOrderedRowsSerial(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare, boolean interpreted, boolean wildcard) throws IOException {
		return tryOpenOrderedRows(arg, row, originalExpr, orderSlots, orderAscending, limit, offset,
				strictCompare, ParallelExecution.DISABLE,
				interpreted ? KernelTier.INTERPRETED : KernelTier.COMPILED, wildcard);
	}

	/**
	 * Streaming is ruled out only for a MultiJoinPlan made entirely of PatternPlan children that
	 * itself emits, unbound, one of the order slots. Every other shape returns true.
	 */
	static boolean orderedRowsMayStream(SlotPlan arg, long boundMask, int[] orderSlots) {
		if (arg instanceof MultiJoinPlan) {
			MultiJoinPlan join = (MultiJoinPlan) arg;
			for (SlotPlan child : join.children) {
				if (!(child instanceof PatternPlan)) {
					return true;
				}
			}
			long emitted = arg.producedMask() & ~boundMask;
			for (int slot : orderSlots) {
				// Order slots outside 0..63 are ignored because they have no bit in the mask.
				if (slot >= 0 && slot < 64 && (emitted & (1L << slot)) != 0L) {
					return false;
				}
			}
		}
		return true;
	}

	private static RowCursor tryOpenOrderedRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			int[] orderSlots, boolean[] orderAscending, long limit, long offset,
			boolean strictCompare, ParallelExecution parallelExecution, KernelTier tier,
			Boolean wildcardFamily) throws IOException {
		if (!hasFusionOpportunity(arg)
				|| (!LmdbNativeJaninoCodegen.enabled()
						&& !LmdbNativeKernelInterpreter.enabled())) {
			return null;
		}
		// row.source is read only when the family is FALSE.
		boolean scanVariables = Boolean.FALSE.equals(wildcardFamily) && !row.source.mayHaveWildcardViews();
		return openWithFusedRuntime(arg, row,
				() -> tryOpenRows(arg, row, originalExpr, false, null,
						new OrderedMods(orderSlots, orderAscending, limit, offset,
								strictCompare, wildcardFamily), null, scanVariables,
						parallelExecution, tier, null));
	}

	private static final class SerialHashBuildRefusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		SerialHashBuildRefusal(KernelRuntime.HashBuildRefusedException cause) {
			super(cause);
		}
	}

	/**
	 * Ownership: on success the session passes to the returned FusedRuntimeRowCursor. On a null
	 * cursor or any thrown problem, telemetry is published and the session is closed here before
	 * returning or rethrowing.
	 */
	private static RowCursor openWithFusedRuntime(SlotPlan arg, RowState row,
			RowCursorFactory factory) throws IOException {
		// A nested call finds a session already attached and opens directly, without creating or
		// closing one.
		if (LmdbFusedSipFactorizedRuntime.currentOrNull() != null) {
			return factory.open();
		}
		// Only the outermost activation owns a session; nested ones reuse the attached one.
		LmdbFusedSipFactorizedRuntime.Session session =
				LmdbFusedSipFactorizedRuntime.create(System.identityHashCode(arg), row.runtimePlan != null);
		RowCursor cursor;
		try (LmdbFusedSipFactorizedRuntime.Scope ignored =
				LmdbFusedSipFactorizedRuntime.attach(session)) {
			cursor = factory.open();
		} catch (IOException | RuntimeException | Error problem) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			throw problem;
		}
		if (cursor == null) {
			publishFusedTelemetry(row.runtimePlan, session);
			session.close();
			return null;
		}
		return new FusedRuntimeRowCursor(cursor, session, row.runtimePlan);
	}

	static boolean hasFusionOpportunity(SlotPlan plan) {
		// At least two scans are needed before fusing pays off. A single pattern, even under a
		// filter or extension, returns false.
		return scanCount(plan, 0) > 1;
	}

	/**
	 * Counting stops as soon as the total passes 1, so deep trees are not fully walked. Any plan
	 * type not listed counts as 2, so an unknown shape always qualifies.
	 */
	private static int scanCount(SlotPlan plan, int found) {
		if (found > 1) {
			return found;
		}
		if (plan instanceof PatternPlan || plan instanceof MultiValuePatternPlan
				|| plan instanceof PathPlan) {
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
			// The left side is counted first and its total is threaded into the right side.
			return scanCount(((JoinPlan) plan).right, scanCount(((JoinPlan) plan).left, found));
		}
		if (plan instanceof LeftJoinPlan) {
			return scanCount(((LeftJoinPlan) plan).right,
					scanCount(((LeftJoinPlan) plan).left, found));
		}
		if (plan instanceof UnionPlan) {
			return scanCount(((UnionPlan) plan).right, scanCount(((UnionPlan) plan).left, found));
		}
		if (plan instanceof MinusPlan) {
			return scanCount(((MinusPlan) plan).right, scanCount(((MinusPlan) plan).left, found));
		}
		return found + 2;
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			ParallelExecution parallelExecution, KernelTier requestedTier) throws IOException {
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				parallelExecution, requestedTier, null);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) throws IOException {
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered, null, false,
				parallelExecution, requestedTier, quotedReservation);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation) throws IOException {
		// The wildcard family defaults to the one carried by the ordering modifiers, or null when
		// there are none.
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				scanPredicates, scanVariablePredicates, parallelExecution, requestedTier,
				quotedReservation,
				ordered == null ? null : ordered.wildcardFamily);
	}

	private static RowCursor tryOpenRows(SlotPlan arg, RowState row, TupleExpr originalExpr,
			boolean preferScans, int[] distinctSlots, OrderedMods ordered,
			Set<Long> scanPredicates, boolean scanVariablePredicates,
			ParallelExecution parallelExecution, KernelTier requestedTier,
			LmdbNativeParallelPipelines.TaskReservation quotedReservation, Boolean wildcardFamily)
			throws IOException {
		return tryOpenRows(arg, row, originalExpr, preferScans, distinctSlots, ordered,
				scanPredicates, scanVariablePredicates, parallelExecution, requestedTier,
				quotedReservation,
				wildcardFamily, false);
	}

}
