/*
 * Enumerates the subject and object ids of stored statements in scan order and binds each node not
 * seen before to both endpoint slots of the row. next() pulls candidates from nextCandidate().
 * That method opens one statement iterator per listed context, or a single unrestricted one, and
 * offers each quad's subject at once while parking its object for the following call. accept()
 * drops repeats by id and, for non-canonical dictionaries, also by materialized term. Each emitted
 * binding is kept as a row mark, which the next call or close() rolls back first.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * The general zero-length scan: enumerate the subject and object positions of the stored statements and bind each
 * distinct node to both endpoints. Canonical dictionaries deduplicate by id alone; other dictionaries additionally
 * deduplicate by RDF term.
 */
@Experimental
final class ZeroLengthNodeCursor implements RowCursor {
    private final RowState row;
    private final ZeroLengthPathPlan plan;
    /**
     * Every offered id is added here before any term check, so an id is tested at most once per
     * cursor even when its term lookup rejects it.
     */
    private final LongHashSet seenIds = new LongHashSet(256);
    /**
     * Term-level deduplication for dictionaries without canonical ids; null when ids are canonical.
     */
    private final HashSet<Value> seenTerms;
    private NativeLmdbQuerySource.NativeProbe probe;
    private RecordIterator statements;
    private int contextIndex;
    private boolean exhausted;
    /**
     * Object id of the last fetched quad, still to be offered after its subject while pendingSet
     * is true.
     */
    private long pendingNode;
    private boolean pendingSet;
    /**
     * Row mark taken before the current emission's bindings; -1 when nothing is bound.
     */
    private int mark = -1;

    ZeroLengthNodeCursor(RowState row, ZeroLengthPathPlan plan, boolean canonicalNodes) {
        this.row = row;
        this.plan = plan;
        seenTerms = canonicalNodes ? null : new HashSet<>();
    }

    @Override
    public boolean next() throws IOException {
        release();
        for (;;) {
            long candidate = nextCandidate();
            if (candidate == -1L) {
                return false;
            }
            int m = row.mark();
            // A bind fails when the slot already holds a conflicting value; rolling back to m
            // discards the partial binding and the loop tries the next node.
            if (row.bind(plan.subjSlot, candidate) && row.bind(plan.objSlot, candidate)) {
                mark = m;
                return true;
            }
            row.rollback(m);
        }
    }

    private long nextCandidate() throws IOException {
        for (;;) {
            // The parked object is consumed before another quad is fetched, so no object id is
            // lost when its subject was accepted.
            if (pendingSet) {
                pendingSet = false;
                if (accept(pendingNode)) {
                    return pendingNode;
                }
                continue;
            }
            if (exhausted) {
                return -1L;
            }
            if (statements == null) {
                // With a context list the scan stops after the last entry; for example, two
                // contexts are scanned at indexes 0 and 1, and index 2 ends it.
                if (plan.ctxIds != null && contextIndex >= plan.ctxIds.length) {
                    exhausted = true;
                    return -1L;
                }
                if (probe == null) {
                    // The probe is created once and reused for every context's iterator.
                    probe = row.source.newProbe(row.cursorCancellation());
                }
                statements = probe.open(-1L, -1L, -1L, plan.ctxIds == null ? -1L : plan.ctxIds[contextIndex]);
            }
            long[] quad = statements.next();
            if (quad == null) {
                statements.close();
                statements = null;
                if (plan.ctxIds == null) {
                    exhausted = true;
                    return -1L;
                }
                contextIndex++;
                continue;
            }
            pendingNode = quad[2];
            pendingSet = true;
            if (accept(quad[0])) {
                return quad[0];
            }
        }
    }

    private boolean accept(long id) {
        if (!seenIds.add(id)) {
            return false;
        }
        if (seenTerms == null) {
            return true;
        }
        // Both endpoints' position masks are passed because the node is bound to both slots; a
        // null term rejects the id.
        Value term = row.source.lazyValue(id,
                row.layout.positionMask(plan.subjSlot) | row.layout.positionMask(plan.objSlot));
        return term != null && seenTerms.add(term);
    }

    private void release() {
        if (mark >= 0) {
            row.rollback(mark);
            mark = -1;
        }
    }

    @Override
    public void close() {
        // Undoes the bindings before closing the iterator and then the probe.
        release();
        if (statements != null) {
            statements.close();
            statements = null;
        }
        if (probe != null) {
            probe.close();
            probe = null;
        }
    }
}
