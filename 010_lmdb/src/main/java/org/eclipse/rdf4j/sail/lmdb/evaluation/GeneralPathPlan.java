package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Transitive closure over a step plan — the recurrence {@code path(x, y) ← path(x, z), step(z, y)} translated to the
 * flat slot model.
 *
 * <p>
 * The closure is evaluated as a whole at open time and the resulting pairs are streamed as rows.
 */
@Experimental
final class GeneralPathPlan implements SlotPlan {

	/** Rollout switch: {@code -Drdf4j.lmdb.generalPath.enabled=false} disables the plan. */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.generalPath.enabled";

	static boolean enabled() {
		// An absent property or any value other than "false" (case-insensitive) leaves the plan
		// enabled.
		return !"false".equalsIgnoreCase(System.getProperty(ENABLED_PROPERTY));
	}

	/** Incremented once per {@link #open}. */
	static final AtomicLong ENGAGED = new AtomicLong();

	/** The single step of the path. */
	final SlotPlan step;
	final int stepSubjSlot;
	final int stepObjSlot;
	final int subjSlot; // -1 = constant start
	final long subjConst;
	final int objSlot;
	final long objConst;
	final long minLength;
	/** The dataset scope: {@code null} = every context. */
	final long[] ctxIds;
	/** The graph variable's slot, or {@code -1}. */
	final int ctxSlot;
	/** A fixed graph id, or {@code -1}. */
	final long ctxConst;

	private final long producedMask;

	GeneralPathPlan(SlotPlan step, int stepSubjSlot, int stepObjSlot, int subjSlot, long subjConst, int objSlot,
			long objConst, long minLength, long[] ctxIds) {
		this(step, stepSubjSlot, stepObjSlot, subjSlot, subjConst, objSlot, objConst, minLength, ctxIds, -1, -1L);
	}

	GeneralPathPlan(SlotPlan step, int stepSubjSlot, int stepObjSlot, int subjSlot, long subjConst, int objSlot,
			long objConst, long minLength, long[] ctxIds, int ctxSlot) {
		this(step, stepSubjSlot, stepObjSlot, subjSlot, subjConst, objSlot, objConst, minLength, ctxIds, ctxSlot, -1L);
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

		// Only slots >= 0 contribute. For example, subjSlot 0, objSlot 2 and ctxSlot -1 give 0b101
		// = 5.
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

	@Override
	public RowCursor open(RowState row) throws IOException {
		ENGAGED.incrementAndGet();
		long rowSubj = subjSlot >= 0 ? row.slots[subjSlot] : -1L;
		long rowObj = objSlot >= 0 ? row.slots[objSlot] : -1L;
		long rowCtx = ctxSlot >= 0 ? row.slots[ctxSlot] : -1L;
		// a prior binding must match the plan's own constant; an equal or
		// unbound value passes.
		if (!fixedValueCompatible(row, rowSubj, subjConst, subjSlot)
				|| !fixedValueCompatible(row, rowObj, objConst, objSlot)
				|| !fixedValueCompatible(row, rowCtx, ctxConst, ctxSlot)) {
			// A prior binding that conflicts with a fixed constant yields no rows.
			return EmptyCursor.INSTANCE;
		}
		// A plan constant takes precedence over the row's value; -1 in both leaves the endpoint
		// unbound.
		long subj = subjConst != -1 ? subjConst : rowSubj;
		long obj = objConst != -1 ? objConst : rowObj;
		// An endpoint without a slot counts as bound, so the pair cursor never binds it.
		boolean subjWasBound = subjSlot < 0 || rowSubj != -1;
		boolean objWasBound = objSlot < 0 || rowObj != -1;
		// an unbound graph variable: evaluate per context and emit the
		// context with each pair
		if (ctxSlot >= 0 && rowCtx == -1) {
			long[] triples = new GraphVariablePathEvaluation(row, this).evaluate(subj, obj);
			return new GeneralPathTupleCursor(row, this, triples, subjWasBound, objWasBound);
		}
		GeneralPathEvaluation evaluation = new GeneralPathEvaluation(row, this);
		long[] pairs = evaluation.evaluate(subj, obj);
		return new GeneralPathPairCursor(row, this, pairs, subjWasBound, objWasBound);
	}

	private static boolean fixedValueCompatible(RowState row, long bound, long fixed, int slot) {
		return bound == -1 || fixed == -1
				|| ZeroLengthPathPlan.sameTerm(row, bound, row.positionMask(slot), fixed, 0);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		try {
			// Everything is scaled from the total statement count. A non-finite or failing
			// estimate becomes infinity.
			double statements = row.source.estimate(-1, -1, -1, -1);
			if (!Double.isFinite(statements)) {
				return Double.POSITIVE_INFINITY;
			}
			boolean subjBound = subjSlot < 0 || (boundMask & (1L << subjSlot)) != 0;
			boolean objBound = objSlot < 0 || (boundMask & (1L << objSlot)) != 0;
			if (subjBound && objBound) { // fully bound: at most one row
				return Math.max(1.0, 1.0);
			}
			if (subjBound || objBound) { // one endpoint bound: ~the statement count
				return Math.max(1.0, statements);
			}
			// With both ends free the estimate grows quadratically, so 1,000 statements give
			// 1,000,000 rows.
			return Math.max(1.0, statements * statements);
		} catch (RuntimeException e) {
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		// Work is taken as equal to the row estimate.
		return LmdbNativeWork.exact(estimateRows(row, boundMask));
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
