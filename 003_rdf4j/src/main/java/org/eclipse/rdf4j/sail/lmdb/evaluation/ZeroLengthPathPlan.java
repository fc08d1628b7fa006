package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Vectorized SPARQL 1.1 zero-length paths: binds both endpoints to the same node. With both endpoints unbound, every
 * subject or object node of the accessible contexts is enumerated; otherwise node membership is checked by
 * {@link #isGraphNode} unless a constant endpoint skips it.
 */
@Experimental
final class ZeroLengthPathPlan implements SlotPlan {
    static final AtomicLong ENGAGED = new AtomicLong();
    static final String NODE_IDS_ENABLED = "rdf4j.lmdb.nativeZeroLengthNodeIds.enabled";
    static final AtomicLong NODE_DOMAIN_OPENS = new AtomicLong();
    static final AtomicLong NODE_DOMAIN_ROWS = new AtomicLong();
    static final AtomicLong CANONICAL_SCAN_OPENS = new AtomicLong();
    /**
     * Slots index bits of a long mask, so a non-negative slot must be below 64.
     */
    final int subjSlot; // negative when the endpoint has no row slot
    final long subjConst; // constant id, or -1
    final int objSlot;
    final long objConst;
    final long[] ctxIds;
    private final long producedMask;
    /**
     * When set, the identity pair is emitted without a node-membership check.
     */
    private final boolean constantEndpoint;
    /** When set, a bound subject (resp. object) endpoint skips the node-membership check. */
    private final boolean subjectSubstitution;
    private final boolean objectSubstitution;
    /** When set, a row whose endpoint slot holds id 0 produces no result. */
    private final boolean rejectExplicitNullEndpoints;

    ZeroLengthPathPlan(int subjSlot, long subjConst, int objSlot, long objConst, long[] ctxIds) {
        this(subjSlot, subjConst, objSlot, objConst, ctxIds, false, false, false);
    }

    ZeroLengthPathPlan(int subjSlot, long subjConst, int objSlot, long objConst, long[] ctxIds, boolean constantEndpoint,
            boolean subjectSubstitution, boolean objectSubstitution) {
        this(subjSlot, subjConst, objSlot, objConst, ctxIds, constantEndpoint, subjectSubstitution,
                objectSubstitution, false);
    }

    ZeroLengthPathPlan(int subjSlot, long subjConst, int objSlot, long objConst, long[] ctxIds, boolean constantEndpoint,
            boolean subjectSubstitution, boolean objectSubstitution, boolean rejectExplicitNullEndpoints) {
        this.constantEndpoint = constantEndpoint;
        this.subjectSubstitution = subjectSubstitution;
        this.objectSubstitution = objectSubstitution;
        this.rejectExplicitNullEndpoints = rejectExplicitNullEndpoints;
        this.subjSlot = subjSlot;
        this.subjConst = subjConst;
        this.objSlot = objSlot;
        this.objConst = objConst;
        this.ctxIds = ctxIds;
        long mask = 0L;
        // producedMask has a bit for each endpoint that owns a row slot.
        if (subjSlot >= 0) {
            mask |= 1L << subjSlot;
        }
        if (objSlot >= 0) {
            mask |= 1L << objSlot;
        }
        producedMask = mask;
    }

    @Override
    public RowCursor open(RowState row) throws IOException {
        ENGAGED.incrementAndGet();
        long rowSubj = subjSlot >= 0 ? row.slots[subjSlot] : -1L;
        long rowObj = objSlot >= 0 ? row.slots[objSlot] : -1L;
        // With the flag set, id 0 in a bound endpoint slot is treated as an explicit null and
        // yields no rows.
        if (rejectExplicitNullEndpoints && (rowSubj == 0L || rowObj == 0L)) {
            return EmptyCursor.INSTANCE;
        }
        // A constant endpoint whose slot already holds a value gives no rows unless both denote
        // the same term.
        if (!fixedValueCompatible(row, rowSubj, subjConst, subjSlot)
                || !fixedValueCompatible(row, rowObj, objConst, objSlot)) {
            return EmptyCursor.INSTANCE;
        }
        // A constant endpoint contributes its id; otherwise the bound row slot (or -1 for an
        // unbound ?x).
        long subj = subjConst != -1L ? subjConst : rowSubj;
        long obj = objConst != -1L ? objConst : rowObj;
        if (subj == -1L && obj == -1L) {
            // An empty context list makes no node accessible. A null list means all contexts.
            if (ctxIds != null && ctxIds.length == 0) {
                return EmptyCursor.INSTANCE;
            }
            // The system property can turn off id-level deduplication. It defaults to true, but
            // only takes effect when the underlying store has canonical ids.
            boolean canonicalNodes = Boolean.parseBoolean(System.getProperty(NODE_IDS_ENABLED, "true"))
                    && canonicalStoredNodes(row.source);
            // The partitioned node-domain cursor needs an unrestricted context and no required
            // encounter order. If it can't open, the statement scan is used.
            if (canonicalNodes && ctxIds == null && !row.encounterOrderRequired) {
                RowCursor domains = ZeroLengthNodeDomainCursor.tryOpen(row, this);
                if (domains != null) {
                    return domains;
                }
            }
            if (canonicalNodes) {
                CANONICAL_SCAN_OPENS.incrementAndGet();
            }
            return new ZeroLengthNodeCursor(row, this, canonicalNodes);
        }
        // Both endpoints bound: they must denote the same RDF term, so compare terms rather than
        // dictionary ids.
        if (subj != -1L && obj != -1L
                && !sameTerm(row, subj, row.positionMask(subjSlot), obj, row.positionMask(objSlot))) {
            return EmptyCursor.INSTANCE;
        }
        long identity = subj != -1L ? subj : obj;
        // The membership check is skipped for a constant endpoint, or when any bound endpoint has
        // its substitution flag set.
        boolean requiresMembership = !constantEndpoint && (subj == -1L || !subjectSubstitution)
                && (obj == -1L || !objectSubstitution);
        if (requiresMembership && !isGraphNode(row, identity)) {
            return EmptyCursor.INSTANCE;
        }
        // An unbound endpoint takes the identity of the bound one.
        return new ZeroLengthIdentityCursor(row, subjSlot, subj != -1L ? subj : identity,
                objSlot, obj != -1L ? obj : identity);
    }

    // True when `identity` occurs as subject or object of some stored statement within the
    // accessible contexts: a point lookup per context for canonical ids, otherwise a term-level
    // scan.
    private boolean isGraphNode(RowState row, long identity) throws IOException {
        row.cancellation.check();
        // An empty context list makes nothing accessible; null means unrestricted.
        if (ctxIds != null && ctxIds.length == 0) {
            return false;
        }
        NativeLmdbQuerySource stored = row.source;
        boolean syntheticIdentity = false;
        // Peel off the synthetic layers. A synthetic id anywhere in the chain must be mapped back
        // to a stored id through its term.
        while (stored instanceof SyntheticValueSource) {
            syntheticIdentity |= ((SyntheticValueSource) stored).synthetic(identity);
            stored = ((SyntheticValueSource) stored).delegate;
        }
        int mask = row.positionMask(subjSlot) | row.positionMask(objSlot);
        if (stored.hasCanonicalIds()) {
            long storedId = syntheticIdentity
                    ? stored.idOf(row.source.lazyValue(identity, mask), mask)
                    : identity;
            // An id of -1 means the term isn't in the store, so it can't be a graph node.
            if (storedId == -1L) {
                return false;
            }
            if (ctxIds == null) {
                return hasNode(row, storedId, -1L);
            }
            int tick = 0;
            for (long ctx : ctxIds) {
                tick++;
                LmdbNativeProbeDeadline.poll(tick);
                row.cancellation.poll(tick);
                if (hasNode(row, storedId, ctx)) {
                    return true;
                }
            }
            return false;
        }
        Value term = row.source.lazyValue(identity, mask);
        if (term == null) {
            return false;
        }
        // Without canonical ids, matching is by term. That means a full scan of each accessible
        // context, comparing the subject and object of every statement.
        try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation())) {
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
                        Value subject = row.source.lazyValue(record[0], mask);
                        if (term.equals(subject) || term.equals(row.source.lazyValue(record[2], mask))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    private static boolean hasNode(RowState row, long id, long context) throws IOException {
        NativeLmdbQuerySource.CursorCancellation cancellation = row.cursorCancellation();
        // The node may occur in either the subject or the object position.
        return row.source.has(id, -1L, -1L, context, null, cancellation)
                || row.source.has(-1L, -1L, id, context, null, cancellation);
    }

    private static boolean canonicalStoredNodes(NativeLmdbQuerySource source) {
        NativeLmdbQuerySource current = source;
        while (current instanceof SyntheticValueSource) {
            current = ((SyntheticValueSource) current).delegate;
        }
        return current.hasCanonicalIds();
    }

    private static boolean fixedValueCompatible(RowState row, long bound, long fixed, int slot) {
        // An id of -1 on either side leaves the endpoint unconstrained.
        return bound == -1L || fixed == -1L || sameTerm(row, bound, row.positionMask(slot), fixed, 0);
    }

    /**
     * True when two ids denote the same RDF term.
     */
    static boolean sameTerm(RowState row, long left, long right) {
        return sameTerm(row, left, 0, right, 0);
    }

    /**
     * True when two ids denote the same RDF term, with a position mask for each lazily materialized side.
     */
    static boolean sameTerm(RowState row, long left, int leftPositionMask, long right, int rightPositionMask) {
        // Equal ids are a shortcut. Different ids may still denote the same term, so the terms are
        // compared.
        if (left == right) {
            return true;
        }
        Value a = row.source.lazyValue(left, leftPositionMask);
        Value b = row.source.lazyValue(right, rightPositionMask);
        return a != null && a.equals(b);
    }

    @Override
    public double estimateRows(RowState row, long boundMask) {
        // A bound endpoint makes the output at most one row. The unconstrained case scales the
        // statement count (each statement contributes at most two distinct endpoints).
        if (boundEndpoint(boundMask)) {
            return 1.0;
        }
        try {
            double statements;
            if (ctxIds == null) {
                statements = row.source.estimate(-1L, -1L, -1L, -1L);
            } else {
                statements = 0.0;
                for (long ctx : ctxIds) {
                    statements += row.source.estimate(-1L, -1L, -1L, ctx);
                }
            }
            // For example, 1000 statements estimate 2000 rows, never fewer than 1. A non-finite
            // count, or a failed estimate, gives infinity.
            return Double.isFinite(statements) ? Math.max(1.0, statements * 2.0) : Double.POSITIVE_INFINITY;
        } catch (RuntimeException e) {
            return Double.POSITIVE_INFINITY;
        }
    }

    @Override
    public LmdbNativeWork estimateWork(RowState row, long boundMask) {
        return LmdbNativeWork.exact(estimateRows(row, boundMask));
    }

    private boolean boundEndpoint(long boundMask) {
        // An endpoint without a row slot counts as bound.
        boolean subjBound = subjSlot < 0 || (boundMask & (1L << subjSlot)) != 0L;
        boolean objBound = objSlot < 0 || (boundMask & (1L << objSlot)) != 0L;
        return subjBound || objBound;
    }

    @Override
    public long producedMask() {
        return producedMask;
    }
}
