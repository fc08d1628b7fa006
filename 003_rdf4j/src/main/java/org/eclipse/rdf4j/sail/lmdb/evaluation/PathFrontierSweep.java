/*
 * Finds the neighbours of a batch of path-frontier nodes along one step, using one cursor ordered
 * by the near position (subject or object), with a fixed predicate and, when constant, a fixed
 * context. Each expand call walks the given frontier keys and reads the matching records. It seeks
 * forward only when the buffered record lies below the current key, and otherwise reuses that
 * record. The record read past the last key is kept in pending for the next call. So keys must
 * ascend in unsigned order within and across calls, because records already passed are never
 * revisited.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Streams the index of one path step as the search frontier advances through it, seeking forward between the
 * frontier's keys on a single cursor rather than re-opening a cursor per node.
 */
@Experimental
final class PathFrontierSweep implements AutoCloseable {

	private final PathPlan plan;
	private final RecordIterator cursor;
	private final int nearPos;
	private final int farPos;
	private final long predicate;
	private final long context;
	/**
	 * Record read but not yet consumed, carried across expand calls; null means the cursor must be
	 * positioned by a seek before reading.
	 */
	private long[] pending;
	/**
	 * Becomes true once any seek has positioned the cursor, so expand can tell "never positioned"
	 * from "exhausted".
	 */
	private boolean sought;

	private PathFrontierSweep(PathPlan plan, RecordIterator cursor, int nearPos, int farPos, long predicate,
			long context) {
		this.plan = plan;
		this.cursor = cursor;
		this.nearPos = nearPos;
		this.farPos = farPos;
		this.predicate = predicate;
		this.context = context;
	}

	/**
	 * Opens a sweep over the step's near..far direction, or returns null when the source does not support such a
	 * cursor.
	 */
	static PathFrontierSweep tryOpen(PathPlan plan, NativeLmdbQuerySource source, PathStep step, boolean backward,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		int nearPos = step.nearPos(backward);
		int farPos = step.farPos(backward);
		long predicate = step.predicate;
		StatementOrder order = nearPos == 0 ? StatementOrder.S : StatementOrder.O;
		// -1 stands for an unbound context throughout this class.
		long context = plan.ctx.isConstant() ? plan.ctx.constant : -1L;
		try {
			RecordIterator cursor = source.statements(order, -1L, predicate, -1L, context, null, cancellation);
			return new PathFrontierSweep(plan, cursor, nearPos, farPos, predicate, context);
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	/**
	 * Expands the frontier entries from..to into the not yet discovered neighbours of the step.
	 *
	 * @return the neighbour values found, or null when no seek has ever positioned the cursor.
	 */
	long[] expand(long[] frontier, int from, int to, PathDiscoveredRuns discovered) throws IOException {
		// Starts at twice the key count, at least 16, and doubles when full.
		long[] delta = new long[Math.max(16, (to - from) * 2)];
		int size = 0;
		for (int i = from; i < to; i++) {
			long near = frontier[i];
			if (pending == null) {
				if (!seek(near)) {
					return sought ? Arrays.copyOf(delta, size) : null;
				}
				pending = cursor.next();
			} else {
				int compare = Long.compareUnsigned(pending[nearPos], near);
				// A pending record at or beyond near is reused instead of seeking.
				if (compare < 0) {
					if (!seek(near)) {
						return Arrays.copyOf(delta, size);
					}
					pending = cursor.next();
				}
			}
			// Skips records still below near, so the loop below sees only exact matches.
			while (pending != null && Long.compareUnsigned(pending[nearPos], near) < 0) {
				pending = cursor.next();
			}
			while (pending != null && pending[nearPos] == near) {
				if (plan.acceptsContext(pending[3])) {
					long far = pending[farPos];
					if (!discovered.contains(far)) {
						if (size == delta.length) {
							delta = Arrays.copyOf(delta, delta.length * 2);
						}
						delta[size++] = far;
					}
				}
				pending = cursor.next();
			}
			// The cursor is exhausted, so later keys can have no records.
			if (pending == null) {
				break;
			}
		}
		return Arrays.copyOf(delta, size);
	}

	private boolean seek(long near) {
		// Positions other than the near one seek from 0, the lowest key.
		long subj = nearPos == 0 ? near : 0L;
		long obj = nearPos == 2 ? near : 0L;
		// An unbound context seeks from context 0.
		boolean positioned = cursor.seekForward(subj, predicate, obj, context == -1 ? 0 : context);
		sought |= positioned;
		return positioned;
	}

	@Override
	public void close() {
		cursor.close();
	}
}
