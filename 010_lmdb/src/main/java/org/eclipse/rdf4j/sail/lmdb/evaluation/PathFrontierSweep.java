package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Forward sweep over the edges of one transitive-path step.
 *
 * <p>The frontier arrives in ascending (unsigned) near-slot order, so one cursor ordered on the near slot is
 * seeked forward for each vertex instead of opening a cursor per vertex.</p>
 */
@Experimental
final class PathFrontierSweep implements AutoCloseable {
	private final PathPlan plan;
	private final RecordIterator cursor;
	private final int nearPos;
	private final int farPos;
	private final long predicate;
	private final long context;
	private long[] pending;
	private boolean sought;

	private PathFrontierSweep(PathPlan plan, RecordIterator cursor, int nearPos, int farPos,
			long predicate, long context) {
		this.plan = plan;
		this.cursor = cursor;
		this.nearPos = nearPos;
		this.farPos = farPos;
		this.predicate = predicate;
		this.context = context;
	}

	static PathFrontierSweep tryOpen(PathPlan plan, NativeLmdbQuerySource source, PathStep step,
			boolean backward) throws IOException {
		int nearPos = step.nearPos(backward);
		int farPos = step.farPos(backward);
		long predicate = step.predicate;
		// A near position of 0 is the subject, so subject order is used; otherwise object order.
		StatementOrder order = nearPos == 0 ? StatementOrder.S : StatementOrder.O;
		// -1 means any context.
		long context = plan.ctx.isConstant() ? plan.ctx.constant : -1L;
		try {
			RecordIterator cursor = source.statements(order, -1L, predicate,
					-1L, context);
			return new PathFrontierSweep(plan, cursor, nearPos, farPos, predicate, context);
		} catch (UnsupportedOperationException unsupported) {
			return null;
		}
	}

	long[] expand(long[] frontier, int from, int to, PathDiscoveredRuns discovered)
			throws IOException {
		// Starts at twice the frontier slice, at least 16, and doubles when full.
		long[] delta = new long[Math.max(16, (to - from) * 2)];
		int size = 0;
		for (int frontierIndex = from; frontierIndex < to; frontierIndex++) {
			long near = frontier[frontierIndex];
			if (pending == null) {
				if (!seek(near)) {
					// No seek has ever succeeded: null lets the caller fall back.
					return sought ? Arrays.copyOf(delta, size) : null;
				}
				pending = cursor.next();
			} else if (Long.compareUnsigned(pending[nearPos], near) < 0) {
				// The frontier is sorted, so skipping forward past smaller vertices is safe.
				if (!seek(near)) {
					return Arrays.copyOf(delta, size);
				}
				pending = cursor.next();
			}
			// A seek may stop before the vertex, and rows left from earlier vertices are skipped
			// the same way.
			while (pending != null && Long.compareUnsigned(pending[nearPos], near) < 0) {
				pending = cursor.next();
			}
			// Collect every edge of the current near vertex.
			while (pending != null && pending[nearPos] == near) {
				// Context is filtered per edge, and far ids already discovered are dropped;
				// repeats within this delta may remain.
				if (plan.acceptsContext(pending[3])
						&& !discovered.contains(pending[farPos])) {
					if (size == delta.length) {
						delta = Arrays.copyOf(delta, delta.length * 2);
					}
					delta[size++] = pending[farPos];
				}
				pending = cursor.next();
			}
			// Cursor exhausted: no later frontier vertex can have edges.
			if (pending == null) {
				break;
			}
		}
		return Arrays.copyOf(delta, size);
	}

	private boolean seek(long near) {
		// Unbound key parts seek as 0, the lowest id, so the cursor lands on the first edge of the
		// vertex.
		long subj = nearPos == 0 ? near : 0L;
		long obj = nearPos == 2 ? near : 0L;
		boolean positioned = cursor.seekForward(subj, predicate, obj,
				context == -1L ? 0L : context);
		// Sticky: once any seek succeeds, later failures return the partial delta rather than
		// null.
		sought |= positioned;
		return positioned;
	}

	@Override
	public void close() {
		cursor.close();
	}
}
