/*
 * Emits node ids from native node-domain intersections, binding each id to both the subject and
 * object slots. Subject partitions are walked first, then object partitions, with object ids also
 * present among subjects skipped so a node in both is emitted once. tryOpen yields null when
 * either intersection is unavailable. The cursor owns its probe, releasing it in close, which also
 * adds the emitted count to a shared counter.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Streams the native node-domain partitions: subjects first, then objects, skipping objects that are also subjects.
 */
@Experimental
final class ZeroLengthNodeDomainCursor implements RowCursor {

	private final RowState row;
	private final ZeroLengthPathPlan plan;
	private final NativeLmdbQuerySource.NativeProbe probe;
	private final NativeLmdbQuerySource.NodeDomainIntersection subjects;
	private final NativeLmdbQuerySource.NodeDomainIntersection objects;
	private NativeLmdbQuerySource.NodeDomainIntersection.Cursor current;
	private int partition;
	private boolean objectPhase;
	private boolean closed;
	private int mark = -1;
	private int pollTick;
	private long emitted;

	static RowCursor tryOpen(RowState row, ZeroLengthPathPlan plan) throws IOException {
		row.cancellation.check();
		NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe();
		boolean opened = false;
		// The probe is closed on every path that does not hand it to a new cursor, including null
		// domains and exceptions.
		try {
			NativeLmdbQuerySource.NodeDomainIntersection subjects = probe.nodeDomainIntersection(true, true);
			NativeLmdbQuerySource.NodeDomainIntersection objects = probe.nodeDomainIntersection(false, false);
			if (subjects == null || objects == null) {
				return null;
			}
			RowCursor cursor = new ZeroLengthNodeDomainCursor(row, plan, probe, subjects, objects);
			opened = true;
			ZeroLengthPathPlan.NODE_DOMAIN_OPENS.incrementAndGet();
			return cursor;
		} finally {
			if (!opened) {
				probe.close();
			}
		}
	}

	private ZeroLengthNodeDomainCursor(RowState row, ZeroLengthPathPlan plan,
			NativeLmdbQuerySource.NativeProbe probe,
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
				// All partitions of the current phase are used: the subject phase switches to
				// objects from partition 0, while the object phase closes the cursor.
				if (partition >= domain.partitionCount()) {
					if (objectPhase) {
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
			// Subject-side ids were already emitted in the first phase.
			if (objectPhase && subjects.contains(id)) {
				continue;
			}
			int candidateMark = row.mark();
			// Both slots must accept the same id; a failure on either rolls back everything bound
			// since the candidate mark.
			if (!row.bind(plan.subjSlot, id) || !row.bind(plan.objSlot, id)) {
				row.rollback(candidateMark);
				continue;
			}
			// The mark is kept so the next call to next or close removes this row's bindings.
			mark = candidateMark;
			emitted++;
			return true;
		}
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
		// The closed flag ensures the counter is added and the probe closed only once, even when
		// close follows the internal close from next.
		if (!closed) {
			closed = true;
			current = null;
			ZeroLengthPathPlan.NODE_DOMAIN_ROWS.addAndGet(emitted);
			probe.close();
		}
	}
}
