package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Native reflexive identity plan for a zero-length property path (ALP = 0).
 * <p>
 * With both endpoints unbound it emits each distinct graph node paired with itself; a bound endpoint is paired with
 * itself, and endpoints bound to different terms yield no rows. When canonical ids apply, no contexts are given and
 * encounter order is not required, it first tries a distinct-domain {@linkplain ZeroLengthNodeDomainCursor domain
 * cursor}; otherwise {@linkplain ZeroLengthNodeCursor} enumerates the nodes.
 */
@Experimental
final class ZeroLengthPathPlan implements SlotPlan {
	/**
	 * Increments on every open of this plan.
	 */
	static final AtomicLong ENGAGED = new AtomicLong();

	/**
	 * Process-wide switch for the canonical-ID scanner and distinct node-domain cursor.
	 */
	static final String NODE_IDS_ENABLED = "rdf4j.lmdb.nativeZeroLengthNodeIds.enabled";

	/** Opens of the distinct node-domain cursor. */
	static final AtomicLong NODE_DOMAIN_OPENS = new AtomicLong();

	/** Rows materialized by the distinct node-domain cursor. */
	static final AtomicLong NODE_DOMAIN_ROWS = new AtomicLong();

	/**
	 * Opens of the canonical scanner when the distinct node-domain cursor was not selected.
	 */
	static final AtomicLong CANONICAL_SCAN_OPENS = new AtomicLong();

	final int subjSlot;
	final long subjConst;
	final int objSlot;
	final long objConst;
	final long[] ctxIds;
	private final long producedMask;
	private final boolean constantEndpoint;
	private final boolean subjectSubstitution;
	private final boolean objectSubstitution;

	ZeroLengthPathPlan(int subjSlot, long subjConst, int objSlot, long objConst, long[] ctxIds) {
		this(subjSlot, subjConst, objSlot, objConst, ctxIds, false, false, false);
	}

	ZeroLengthPathPlan(int subjSlot, long subjConst, int objSlot, long objConst, long[] ctxIds,
			boolean constantEndpoint, boolean subjectSubstitution, boolean objectSubstitution) {
		this.constantEndpoint = constantEndpoint;
		this.subjectSubstitution = subjectSubstitution;
		this.objectSubstitution = objectSubstitution;
		this.subjSlot = subjSlot;
		this.subjConst = subjConst;
		this.objSlot = objSlot;
		this.objConst = objConst;
		this.ctxIds = ctxIds;
		// Each slot in use sets its own bit, so slots must lie in 0..63. For example, subjSlot 2
		// and objSlot 5 give mask 36 (0b100100). A slot of -1 adds nothing.
		long m = 0L;
		if (subjSlot >= 0)
			m |= 1L << subjSlot;
		if (objSlot >= 0)
			m |= 1L << objSlot;
		this.producedMask = m;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		ENGAGED.incrementAndGet();

		// -1L marks an endpoint with no slot or an unbound slot value.
		long rowSubj = subjSlot >= 0 ? row.slots[subjSlot] : -1L;
		long rowObj = objSlot >= 0 ? row.slots[objSlot] : -1L;
		// When an endpoint has both a row value and a constant, the two must be the same term, or
		// the plan yields no rows.
		if (!(fixedValueCompatible(row, rowSubj, subjConst, subjSlot)
				&& fixedValueCompatible(row, rowObj, objConst, objSlot)))
			return EmptyCursor.INSTANCE;

		// A constant overrides the row value for the same endpoint.
		long subj = subjConst != -1L ? subjConst : rowSubj;
		long obj = objConst != -1L ? objConst : rowObj;
		if (subj == -1L && obj == -1L) {
			// An empty context array means no graph is in scope. A null array means all contexts.
			if (ctxIds != null && ctxIds.length == 0)
				return EmptyCursor.INSTANCE;
			// The property defaults to true. Any value other than "true" (case-insensitive)
			// disables canonical ids.
			boolean canonicalNodes = Boolean.parseBoolean(
					System.getProperty(NODE_IDS_ENABLED, "true")) && canonicalStoredNodes(row.source);
			if (canonicalNodes && ctxIds == null && !row.encounterOrderRequired) {
				// tryOpen may return null. In that case the node cursor below is used instead.
				RowCursor domainCursor = ZeroLengthNodeDomainCursor.tryOpen(row, this);
				if (domainCursor != null)
					return domainCursor;
			}
			if (canonicalNodes)
				CANONICAL_SCAN_OPENS.incrementAndGet();
			return new ZeroLengthNodeCursor(row, this, canonicalNodes);
		}

		// Both endpoints are bound, so they must be the same term for the identity row to exist.
		if (subj != -1L && obj != -1L
				&& !sameTerm(row, subj, row.positionMask(subjSlot), obj, row.positionMask(objSlot)))
			return EmptyCursor.INSTANCE;

		// A bound endpoint must be a node of the graph, unless it comes from a constant endpoint or a substitution.
		long identity = subj != -1L ? subj : obj;
		boolean requiresMembership = !constantEndpoint
				&& (subj == -1L || !subjectSubstitution)
				&& (obj == -1L || !objectSubstitution);
		if (requiresMembership && !isGraphNode(row, identity))
			return EmptyCursor.INSTANCE;

		// The unbound endpoint takes the value of the bound one, giving the reflexive pair.
		return new ZeroLengthIdentityCursor(row, subjSlot, subj != -1L ? subj : identity, objSlot,
				obj != -1L ? obj : identity);
	}

	private boolean isGraphNode(RowState row, long identity) throws IOException {
		row.cancellation.check();
		if (ctxIds != null && ctxIds.length == 0)
			return false;

		NativeLmdbQuerySource stored = row.source;
		boolean syntheticIdentity = false;
		// Unwraps every synthetic layer. The identity counts as synthetic if any layer reports it,
		// and then it is translated to a stored id by value.
		while (stored instanceof SyntheticValueSource synthetic) {
			syntheticIdentity |= synthetic.synthetic(identity);
			stored = synthetic.delegate;
		}
		int mask = row.positionMask(subjSlot) | row.positionMask(objSlot);
		if (stored.hasCanonicalIds()) {
			long storedId = syntheticIdentity ? stored.idOf(row.source.lazyValue(identity, mask), mask) : identity;
			// An id of -1L means the value is not in the store, so it cannot be a node.
			if (storedId == -1L)
				return false;
			if (ctxIds == null)
				return hasNode(row.source, storedId, -1L);
			// The counter paces the periodic deadline and cancellation polls.
			int tick = 0;
			for (long ctx : ctxIds) {
				tick++;
				LmdbNativeProbeDeadline.poll(tick);
				row.cancellation.poll(tick);
				if (hasNode(row.source, storedId, ctx))
					return true;
			}
			return false;
		}

		Value term = row.source.lazyValue(identity, mask);
		if (term == null)
			return false;
		// Without canonical ids, compare the term with the subject and object of every statement in each context.
		try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe()) {
			// With no context list, a single pass runs with context -1L, which matches statements
			// in any context.
			int contexts = ctxIds == null ? 1 : ctxIds.length;
			int tick = 0;
			for (int context = 0; context < contexts; context++) {
				tick++;
				LmdbNativeProbeDeadline.poll(tick);
				row.cancellation.poll(tick);
				try (RecordIterator records = probe.open(-1L, -1L, -1L,
						ctxIds == null ? -1L : ctxIds[context])) {
					long[] record;
					while ((record = records.next()) != null) {
						tick++;
						LmdbNativeProbeDeadline.poll(tick);
						row.cancellation.poll(tick);
						// Only subject (index 0) and object (index 2) positions count as nodes.
						// Predicates do not.
						if (term.equals(row.source.lazyValue(record[0], mask))
								|| term.equals(row.source.lazyValue(record[2], mask)))
							return true;
					}
				}
			}
			return false;
		}
	}

	private static boolean hasNode(NativeLmdbQuerySource source, long id, long context) throws IOException {
		// The id is a node if it appears as a subject or as an object. A context of -1L matches
		// any context.
		return source.has(id, -1L, -1L, context) || source.has(-1L, -1L, id, context);
	}

	private static boolean canonicalStoredNodes(NativeLmdbQuerySource source) {
		NativeLmdbQuerySource current = source;
		while (current instanceof SyntheticValueSource synthetic)
			current = synthetic.delegate;
		return current.hasCanonicalIds();
	}

	private static boolean fixedValueCompatible(RowState row, long bound, long fixed, int slot) {
		// -1L on either side means no constraint. The constant is resolved with position mask 0.
		return bound == -1L || fixed == -1L
				|| sameTerm(row, bound, row.positionMask(slot), fixed, 0);
	}

	static boolean sameTerm(RowState row, long left, long right) {
		return sameTerm(row, left, 0, right, 0);
	}

	/** Compares the ids first, then the resolved values. */
	static boolean sameTerm(RowState row, long left, int leftPositionMask, long right, int rightPositionMask) {
		// Equal ids short-circuit. Otherwise an unresolvable left value never matches.
		if (left == right)
			return true;
		Value a = row.source.lazyValue(left, leftPositionMask);
		Value b = row.source.lazyValue(right, rightPositionMask);
		return a != null && a.equals(b);
	}

	@Override
	public double estimateRows(RowState row, long boundMask) {
		// A bound endpoint produces at most one identity row.
		if (boundEndpoint(boundMask))
			return 1.0;
		// For example, 1000 statements estimate 2000 rows, and an empty store still estimates 1.0.
		// A non-finite count gives infinity.
		try {
			double statements;
			if (ctxIds == null) {
				statements = row.source.estimate(-1L, -1L, -1L, -1L);
			} else {
				statements = 0.0;
				for (long ctx : ctxIds)
					statements += row.source.estimate(-1L, -1L, -1L, ctx);
			}
			// Each statement contributes at most two nodes.
			return Double.isFinite(statements) ? Math.max(1.0, statements * 2.0) : Double.POSITIVE_INFINITY;
		} catch (RuntimeException e) {
			// A failing estimate makes this plan read as unbounded rather than propagating the
			// exception.
			return Double.POSITIVE_INFINITY;
		}
	}

	@Override
	public LmdbNativeWork estimateWork(RowState row, long boundMask) {
		return LmdbNativeWork.exact(estimateRows(row, boundMask));
	}

	private boolean boundEndpoint(long boundMask) {
		// A missing slot (< 0) counts as bound, so a plan with a constant endpoint estimates one
		// row.
		boolean subjBound = subjSlot < 0 || (boundMask & (1L << subjSlot)) != 0;
		boolean objBound = objSlot < 0 || (boundMask & (1L << objSlot)) != 0;
		return subjBound || objBound;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}
}
