/*
 * Produces zero-length rows from two node-domain intersections opened on one probe. It walks every
 * partition of the subject domain, then every partition of the object domain, skipping object ids
 * that the subject domain contains so each node is emitted once. tryOpen returns null when either
 * domain is unavailable and closes the probe unless the new cursor took ownership of it. next()
 * binds each id to both endpoint slots and keeps the row mark, which the following next() or
 * close() rolls back. close() adds the emitted count to the shared counter and closes the probe.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Emits zero-length bindings from the subject node domain followed by the object node domain, skipping object nodes
 * that already occur as subjects. The caller selects this path only for canonical dictionaries.
 */
@Experimental
final class ZeroLengthNodeDomainCursor implements RowCursor {

    private final RowState row;
    private final ZeroLengthPathPlan plan;
    /**
     * Owned by this cursor from construction on and closed only in close().
     */
    private final NativeLmdbQuerySource.NativeProbe probe;
    private final NativeLmdbQuerySource.NodeDomainIntersection subjects;
    private final NativeLmdbQuerySource.NodeDomainIntersection objects;
    /**
     * Cursor over the partition in progress; null between partitions, which makes next() open the
     * following one.
     */
    private NativeLmdbQuerySource.NodeDomainIntersection.Cursor current;
    private int partition;
    private boolean objectPhase;
    private boolean closed;
    private int mark = -1;
    /**
     * Incremented on each loop pass and handed to the deadline and cancellation polls.
     */
    private int pollTick;
    /**
     * Rows emitted so far, added to NODE_DOMAIN_ROWS once at close.
     */
    private long emitted;

    static RowCursor tryOpen(RowState row, ZeroLengthPathPlan plan) throws IOException {
        row.cancellation.check();
        NativeLmdbQuerySource.CursorCancellation cancellation = row.cursorCancellation();
        NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(cancellation);
        // Stays false on every early return or exception, so the finally block closes the probe
        // that no cursor owns.
        boolean transferred = false;
        try {
            NativeLmdbQuerySource.NodeDomainIntersection subjects = probe.nodeDomainIntersection(true, true);
            NativeLmdbQuerySource.NodeDomainIntersection objects = probe.nodeDomainIntersection(false, false);
            if (subjects == null || objects == null) {
                return null;
            }
            ZeroLengthNodeDomainCursor result = new ZeroLengthNodeDomainCursor(row, plan, probe, subjects, objects);
            transferred = true;
            ZeroLengthPathPlan.NODE_DOMAIN_OPENS.incrementAndGet();
            return result;
        } finally {
            if (!transferred) {
                probe.close();
            }
        }
    }

    private ZeroLengthNodeDomainCursor(RowState row, ZeroLengthPathPlan plan, NativeLmdbQuerySource.NativeProbe probe,
            NativeLmdbQuerySource.NodeDomainIntersection subjects,
            NativeLmdbQuerySource.NodeDomainIntersection objects) {
        this.row = row;
        this.plan = plan;
        this.probe = probe;
        this.subjects = subjects;
        this.objects = objects;
    }

    @Override
    public boolean next() {
        release();
        while (!closed) {
            if (current == null) {
                row.cancellation.check();
                NativeLmdbQuerySource.NodeDomainIntersection domain = objectPhase ? objects : subjects;
                // With three subject partitions, indexes 0 to 2 are read, then index 3 switches to
                // the object phase at partition 0; running past the object partitions ends the
                // cursor.
                if (partition >= domain.partitionCount()) {
                    if (objectPhase) {
                        // Closing here releases the probe as soon as the domains are exhausted,
                        // and later calls return false because closed is set.
                        close();
                        return false;
                    }
                    objectPhase = true;
                    partition = 0;
                    continue;
                }
                current = domain.cursor(partition++);
            }
            LmdbNativeProbeDeadline.poll(++pollTick);
            row.cancellation.poll(pollTick);
            if (!current.next()) {
                current = null;
                continue;
            }
            long id = current.nodeId();
            // These ids were already emitted during the subject phase.
            if (objectPhase && subjects.contains(id)) {
                continue;
            }
            int m = row.mark();
            // A conflicting existing binding makes bind fail; the rollback restores the row before
            // the next id is tried.
            if (row.bind(plan.subjSlot, id) && row.bind(plan.objSlot, id)) {
                mark = m;
                emitted++;
                return true;
            }
            row.rollback(m);
        }
        // Reached only after close() has run.
        return false;
    }

    private void release() {
        if (mark >= 0) {
            row.rollback(mark);
            mark = -1;
        }
    }

    @Override
    public void close() {
        release();
        // The flag keeps a repeated close() from counting the rows twice or closing the probe
        // again.
        if (!closed) {
            closed = true;
            current = null;
            ZeroLengthPathPlan.NODE_DOMAIN_ROWS.addAndGet(emitted);
            probe.close();
        }
    }
}
