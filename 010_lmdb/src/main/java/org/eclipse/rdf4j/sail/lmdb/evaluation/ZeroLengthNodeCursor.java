package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.HashSet;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Streams the distinct node set (subjects and objects, over the requested contexts) off a statement scan, binding
 * each node to both the subject and object slots. Nodes are deduplicated by id, and additionally by Value equality
 * when ids are not canonical.
 */
@Experimental
final class ZeroLengthNodeCursor implements RowCursor {

	private final RowState row;
	private final ZeroLengthPathPlan plan;
	/**
	 * Holds every distinct node id seen so far, across all contexts.
	 */
	private final LongHashSet seenIds = new LongHashSet(256);
	private final HashSet<Value> seenTerms;

	private NativeLmdbQuerySource.NativeProbe probeHandle;
	private RecordIterator it;
	private int contextIndex;
	private boolean exhausted;
	private long pendingNode;
	private boolean pendingSet;

	private int mark = -1;

	ZeroLengthNodeCursor(RowState row, ZeroLengthPathPlan plan, boolean canonicalInterning) {
		this.row = row;
		this.plan = plan;
		// With canonical ids the id set alone deduplicates; otherwise equal terms are
		// also folded by Value equality.
		this.seenTerms = canonicalInterning ? null : new HashSet<>();
	}

	@Override
	public boolean next() throws IOException {
		release();
		long id;
		// A value of -1 marks the end of candidates.
		while ((id = nextCandidate()) != -1L) {
			int m = row.mark();
			// Binding fails when a slot already holds another term. The node is then rolled back
			// and skipped.
			if (row.bind(plan.subjSlot, id) && row.bind(plan.objSlot, id)) {
				mark = m;
				return true;
			}
			row.rollback(m);
		}
		return false;
	}

	private long nextCandidate() throws IOException {
		while (true) {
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
			if (it == null) {
				// When ctxIds is null, a single scan covers every context. Otherwise one scan runs
				// per listed context, in order.
				if (plan.ctxIds != null && contextIndex >= plan.ctxIds.length) {
					exhausted = true;
					return -1L;
				}
				// The probe is opened lazily and kept until this cursor is closed.
				if (probeHandle == null) {
					probeHandle = row.source.newProbe();
				}
				// Passing -1 for subject, predicate and object leaves them open, so every
				// statement in the context is read.
				it = probeHandle.open(-1L, -1L, -1L,
						plan.ctxIds == null ? -1L : plan.ctxIds[contextIndex]);
			}
			long[] quad = it.next();
			if (quad == null) {
				it.close();
				it = null;
				if (plan.ctxIds == null) {
					exhausted = true;
					return -1L;
				}
				contextIndex++;
				continue;
			}
			// Subject and object only; the predicate is not a node of the path.
			pendingNode = quad[2];
			// The object is queued and returned on the following call, after the subject. It is
			// taken at once if the subject is rejected.
			pendingSet = true;
			if (accept(quad[0])) {
				return quad[0];
			}
		}
	}

	private boolean accept(long id) {
		// The id is recorded before decoding, so an id whose term decodes to null is never
		// reconsidered.
		if (!seenIds.add(id)) {
			return false;
		}
		if (seenTerms == null) {
			return true;
		}
		// The node is bound to both slots, so it is decoded with both slots' position masks.
		Value term = row.source.lazyValue(id, row.layout.positionMask(plan.subjSlot)
				| row.layout.positionMask(plan.objSlot));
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
		release();
		// The iterator is closed before the probe it came from.
		if (it != null) {
			it.close();
			it = null;
		}
		if (probeHandle != null) {
			probeHandle.close();
			probeHandle = null;
		}
	}
}
