/*
 * Plans a path closure over an arbitrary step sub-plan and, when opened, checks the row's current
 * bindings against constant endpoints before evaluating. If a graph slot exists but is unbound,
 * GraphVariablePathEvaluation yields graph-carrying triples. Otherwise GeneralPathEvaluation
 * yields pairs. Either result is wrapped in a cursor that receives the flags for which endpoints
 * were already bound. The produced mask covers the subject, object and context slots that exist,
 * and row estimates scale with the total statement count, squared when both ends are free.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A recursive path closure whose step is an arbitrary native sub-plan. Steps are evaluated by binding one step
 * endpoint in the row and reading the other. Evaluation is cycle-safe and emits only reachable pairs.
 */
@Experimental
final class GeneralPathPlan implements SlotPlan {

	/**
	 * Any value other than "false", ignoring case, and an unset property both leave the plan
	 * enabled.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.generalPath.enabled";

	static boolean enabled() {
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	/** Counts how often a general path plan is opened. */
	static final AtomicLong ENGAGED = new AtomicLong();

	final SlotPlan step;
	final int stepSubjSlot;
	final int stepObjSlot;
	final int subjSlot;
	/**
	 * -1 means no constant; otherwise it overrides the row's subject value.
	 */
	final long subjConst;
	final int objSlot;
	final long objConst;
	/**
	 * 0 admits zero-length identity pairs; evaluation always walks at least max(1, minLength)
	 * steps.
	 */
	final long minLength;
	/** Context ids the path is scoped to (null = unscoped). */
	final long[] ctxIds;
	/**
	 * -1 when the path has no graph slot.
	 */
	final int ctxSlot;
	final long ctxConst;
	private final long producedMask;

	GeneralPathPlan(SlotPlan step, int stepSubjSlot, int stepObjSlot, int subjSlot, long subjConst, int objSlot,
			long objConst, long minLength, long[] ctxIds) {
		this(step, stepSubjSlot, stepObjSlot, subjSlot, subjConst, objSlot, objConst, minLength, ctxIds, -1, -1);
	}

	GeneralPathPlan(SlotPlan step, int stepSubjSlot, int stepObjSlot, int subjSlot, long subjConst, int objSlot,
			long objConst, long minLength, long[] ctxIds, int ctxSlot) {
		this(step, stepSubjSlot, stepObjSlot, subjSlot, subjConst, objSlot, objConst, minLength, ctxIds, ctxSlot, -1);
	}

	GeneralPathPlan(SlotPlan step, int stepSubjSlot, int stepObjSlot, int subjSlot, long subjConst, int objSlot,
			long objConst, long minLength, long[] ctxIds, int ctxSlot, long ctxConst) {
		this.step = step;
		this.stepSubjSlot = stepSubjSlot;
		this.stepObjSlot = stepObjSlot;
		this.subjSlot = subjSlot;
		this.subjConst = subjConst;
		this.objSlot = objSlot;
		this.objConst = objConst;
		this.minLength = minLength;
		this.ctxIds = ctxIds;
		this.ctxSlot = ctxSlot;
		this.ctxConst = ctxConst;
		// Each non-negative slot sets its bit, e.g. subjSlot 2 and objSlot 5 give 0b100100 = 36.
		long mask = 0;
		if (subjSlot >= 0) {
			mask |= 1L << subjSlot;
		}
		if (objSlot >= 0) {
			mask |= 1L << objSlot;
		}
		if (ctxSlot >= 0) {
			mask |= 1L << ctxSlot;
		}
		this.producedMask = mask;
	}

	/**
	 * True iff the closure needs at least one step and every leaf beneath the step is a statement pattern, an empty
	 * plan or a path without a zero-length part, possibly combined through joins, unions and filters.
	 */
	boolean usesOnlyStatementEdges() {
		return minLength > 0 && usesOnlyStatementEdges(step);
	}

	/**
	 * Any plan kind not listed returns false; a PathPlan qualifies only without a zero-length
	 * part.
	 */
	private static boolean usesOnlyStatementEdges(SlotPlan plan) {
		if (plan instanceof PatternPlan || plan == EmptyPlan.INSTANCE) {
			return true;
		}
		if (plan instanceof GeneralPathPlan path) {
			return path.usesOnlyStatementEdges();
		}
		if (plan instanceof PathPlan path) {
			return !path.zeroLength;
		}
		if (plan instanceof MultiJoinPlan join) {
			for (SlotPlan child : join.children) {
				if (!usesOnlyStatementEdges(child)) {
					return false;
				}
			}
			return true;
		}
		if (plan instanceof JoinPlan join) {
			return usesOnlyStatementEdges(join.left) && usesOnlyStatementEdges(join.right);
		}
		if (plan instanceof UnionPlan union) {
			return usesOnlyStatementEdges(union.left) && usesOnlyStatementEdges(union.right);
		}
		if (plan instanceof FilterPlan filter) {
			return usesOnlyStatementEdges(filter.arg);
		}
		return false;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		ENGAGED.incrementAndGet();
		// A slot of -1 reads as unbound.
		long rowSubj = subjSlot >= 0 ? row.slots[subjSlot] : -1;
		long rowObj = objSlot >= 0 ? row.slots[objSlot] : -1;
		long rowCtx = ctxSlot >= 0 ? row.slots[ctxSlot] : -1;
		// A row value that is a different term from the constant for the same position makes the
		// result empty; the constant is compared with position mask 0.
		if (!fixedValueCompatible(row, rowSubj, subjConst, subjSlot)
				|| !fixedValueCompatible(row, rowObj, objConst, objSlot)
				|| !fixedValueCompatible(row, rowCtx, ctxConst, ctxSlot)) {
			return EmptyCursor.INSTANCE;
		}

		// A constant takes precedence over the row's value.
		long subj = subjConst != -1 ? subjConst : rowSubj;
		long obj = objConst != -1 ? objConst : rowObj;
		// An endpoint without a slot counts as already bound.
		boolean subjWasBound = subjSlot < 0 || rowSubj != -1;
		boolean objWasBound = objSlot < 0 || rowObj != -1;

		// An unbound graph variable: evaluate with graph-carrying tuples instead of plain pairs.
		if (ctxSlot >= 0 && rowCtx == -1) {
			long[] triples = new GraphVariablePathEvaluation(row, this).evaluate(subj, obj);
			return new GeneralPathTupleCursor(row, this, triples, subjWasBound, objWasBound);
		}

		GeneralPathEvaluation evaluation = new GeneralPathEvaluation(row, this);
		long[] pairs = evaluation.evaluate(subj, obj);
		return new GeneralPathPairCursor(row, this, pairs, subjWasBound, objWasBound);
	}

	private static boolean fixedValueCompatible(RowState row, long bound, long fixed, int slot) {
		return bound == -1 || fixed == -1 || ZeroLengthPathPlan.sameTerm(row, bound, row.positionMask(slot), fixed, 0);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		try {
			// Counts every statement with no pattern restriction.
			double statements = row.source.estimate(-1, -1, -1, -1);
			if (!Double.isFinite(statements)) {
				return Double.POSITIVE_INFINITY;
			}
			boolean subjBound = subjSlot < 0 || (boundMask & (1L << subjSlot)) != 0;
			boolean objBound = objSlot < 0 || (boundMask & (1L << objSlot)) != 0;
			// Both ends bound yields 1, one bound yields the statement count, neither its square,
			// e.g. 1000 statements give 1,000,000; a non-finite count or a RuntimeException yields
			// infinity.
			if (subjBound && objBound) {
				return 1;
			}
			if (subjBound || objBound) {
				return Math.max(1.0, statements);
			}
			return Math.max(1.0, statements * statements);
		} catch (RuntimeException e) {
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// Work equals the row estimate, reported as exact.
		return LmdbNativeWork.exact(estimateRows(row, boundMask));
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
