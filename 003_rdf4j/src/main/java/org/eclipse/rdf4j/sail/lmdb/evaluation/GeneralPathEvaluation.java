/*
 * Materializes the subject/object pairs of a path closure as one flat array, picking a strategy by
 * which endpoints are bound. Each traversal goes through reachableFrom, which first advances
 * max(1, minLength) exact steps level by level and then runs a breadth-first search from that
 * frontier. The search records nodes in a visited set, so cycles end it. Single steps go through
 * expand, which binds one step endpoint in the shared row, opens the step plan, reads the other
 * endpoint and rolls the row back to its mark. Results pile up in pairs through addPair, and
 * evaluate returns a trimmed copy.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Evaluates a path closure over ids, with cycle-safe breadth-first search: a visited set bounds each traversal to the
 * reachable closure, so cyclic graphs cannot loop.
 */
@Experimental
final class GeneralPathEvaluation {

	private final RowState row;
	private final GeneralPathPlan plan;
	/** Materialized (subject, object) result pairs. */
	private long[] pairs = new long[16];
	private int pairCount;

	GeneralPathEvaluation(RowState row, GeneralPathPlan plan) {
		this.row = row;
		this.plan = plan;
	}

	/** Evaluates the path for the given bound endpoints (-1 = unbound). Returns {@code [s, o, s, o, ...]}. */
	long[] evaluate(long subj, long obj) throws IOException {
		// With the subject bound, the closure is walked forward from it; if the object is bound
		// too, only that single pair is tested.
		if (subj != -1) {
			LongHashSet reached = reachableFrom(subj, true);
			if (obj != -1) {
				// When zero steps are allowed, equal endpoint terms form a pair even if the object
				// was never reached; sameTerm receives each slot's position mask.
				boolean identity = plan.minLength == 0
						&& ZeroLengthPathPlan.sameTerm(row, subj, row.positionMask(plan.subjSlot), obj,
								row.positionMask(plan.objSlot));
				if (identity || reached.contains(obj)) {
					addPair(subj, obj);
				}
			} else {
				// The zero-length identity for the subject is added here, and emitReached then
				// skips the origin so it is not emitted twice.
				if (plan.minLength == 0) {
					addPair(subj, subj);
				}
				emitReached(subj, reached, true);
			}
		} else if (obj != -1) {
			if (plan.minLength == 0) {
				addPair(obj, obj);
			}
			// The object-only case walks the step backwards, and each reached node becomes the
			// pair's subject.
			emitReached(obj, reachableFrom(obj, false), false);
		} else {
			evaluateBothFree();
		}
		// Trims to two longs per pair, e.g. 3 pairs give an array of length 6.
		return Arrays.copyOf(pairs, pairCount * 2);
	}

	private void emitReached(long origin, LongHashSet reached, boolean forward) {
		for (long node : reached.values()) {
			if (plan.minLength == 0 && node == origin) {
				continue;
			}
			if (forward) {
				addPair(origin, node);
			} else {
				addPair(node, origin);
			}
		}
	}

	/**
	 * The case with both endpoints unbound: zero-length identities come from the statement subjects and objects, and
	 * every subject of the step reaches its closure.
	 */
	private void evaluateBothFree() throws IOException {
		boolean sameEndpoint = plan.subjSlot == plan.objSlot;
		LongHashSet identitySeen = new LongHashSet(64);
		long[] identityContexts = identityContexts();
		// Identity pairs need a scan of all statements: a single unscoped pass when the context
		// array is null, or one pass per context id; an empty array means no scope matches, so no
		// identities.
		if (plan.minLength == 0 && (identityContexts == null || identityContexts.length > 0)) {
			try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe(row.cursorCancellation())) {
				int scopes = identityContexts == null ? 1 : identityContexts.length;
				for (int scope = 0; scope < scopes; scope++) {
					long ctx = identityContexts == null ? -1 : identityContexts[scope];
					RecordIterator statements = probe.open(-1, -1, -1, ctx);
					try {
						long[] quad;
						while ((quad = statements.next()) != null) {
							// identitySeen keeps each term's identity pair single when the term
							// occurs as both subject and object or in several contexts.
							if (identitySeen.add(quad[0])) {
								addPair(quad[0], quad[0]);
							}
							if (identitySeen.add(quad[2])) {
								addPair(quad[2], quad[2]);
							}
						}
					} finally {
						statements.close();
					}
				}
			}
		}
		// gather start nodes by evaluating the step once
		LongHashSet starts = new LongHashSet(64);
		collectStarts(starts);
		for (long start : starts.values()) {
			LongHashSet reached = reachableFrom(start, true);
			if (sameEndpoint) {
				// With one shared slot, a start pairs with itself only when a cycle of at least
				// one step leads back to it; for minLength 0 the statement scan above supplies
				// identities.
				if (plan.minLength >= 1 && reached.contains(start)) {
					addPair(start, start);
				}
			} else {
				for (long node : reached.values()) {
					// For minLength 0 the start's identity is skipped because identities come only
					// from the statement scan.
					if (plan.minLength == 0 && node == start) {
						continue;
					}
					addPair(start, node);
				}
			}
		}
	}

	/**
	 * A bound context slot narrows the scan to that one context; otherwise the plan's context ids
	 * apply, null meaning unscoped.
	 */
	private long[] identityContexts() {
		if (plan.ctxSlot >= 0) {
			long bound = row.slots[plan.ctxSlot];
			if (bound != -1) {
				return new long[] { bound };
			}
		}
		return plan.ctxIds;
	}

	private void collectStarts(LongHashSet starts) throws IOException {
		// Rolling back to the mark undoes the bindings the step made while it ran.
		int mark = row.mark();
		try (RowCursor cursor = plan.step.open(row)) {
			while (cursor.next()) {
				long start = row.slots[plan.stepSubjSlot];
				if (start != -1) {
					starts.add(start);
				}
			}
		} finally {
			row.rollback(mark);
		}
	}

	/** Nodes reachable from {@code origin} via at least {@code max(1, minLength)} steps (BFS, cycle-safe). */
	private LongHashSet reachableFrom(long origin, boolean forward) throws IOException {
		// Example: minLength 3 runs three exact-step levels, then the search adds everything
		// reachable from that frontier. For minLength 0 or 1 one step is taken, so the origin is
		// in the result only when it lies on a cycle.
		long seedSteps = Math.max(1, plan.minLength);
		LongHashSet current = new LongHashSet(16);
		current.add(origin);
		for (long k = 0; k < seedSteps; k++) {
			LongHashSet next = new LongHashSet(Math.max(16, current.size));
			for (long node : current.values()) {
				expand(node, forward, next);
			}
			current = next;
			// An empty frontier means no walk of the required length exists, so the result is
			// empty.
			if (current.size == 0) {
				return current;
			}
		}
		LongHashSet reached = new LongHashSet(Math.max(16, current.size));
		long[] queue = new long[Math.max(16, current.size)];
		int queueSize = 0;
		for (long node : current.values()) {
			if (reached.add(node)) {
				queue = push(queue, queueSize++, node);
			}
		}
		LongHashSet neighbors = new LongHashSet(16);
		for (int head = 0; head < queueSize; head++) {
			neighbors.clear();
			expand(queue[head], forward, neighbors);
			for (long node : neighbors.values()) {
				if (reached.add(node)) {
					queue = push(queue, queueSize++, node);
				}
			}
		}
		return reached;
	}

	/** Adds the one-step neighbors of {@code node} into {@code into} via the step plan (forward = subj->obj). */
	private void expand(long node, boolean forward, LongHashSet into) throws IOException {
		int nearSlot = forward ? plan.stepSubjSlot : plan.stepObjSlot;
		int farSlot = forward ? plan.stepObjSlot : plan.stepSubjSlot;
		int mark = row.mark();
		// A node that conflicts with the near slot's current value fails to bind and gives no
		// neighbors.
		if (!row.bind(nearSlot, node)) {
			row.rollback(mark);
			return;
		}
		try (RowCursor cursor = plan.step.open(row)) {
			while (cursor.next()) {
				long far = row.slots[farSlot];
				// Unbound far values (-1) are not neighbors.
				if (far != -1) {
					into.add(far);
				}
			}
		} finally {
			row.rollback(mark);
		}
	}

	private static long[] push(long[] queue, int size, long value) {
		// Doubles the capacity when full; the array may be replaced, so callers must keep the
		// return value.
		if (size == queue.length) {
			queue = Arrays.copyOf(queue, queue.length * 2);
		}
		queue[size] = value;
		return queue;
	}

	private void addPair(long subj, long obj) {
		// Subjects sit at even indexes and objects at odd ones; the array doubles when full.
		if (pairCount * 2 == pairs.length) {
			pairs = Arrays.copyOf(pairs, pairs.length * 2);
		}
		pairs[pairCount * 2] = subj;
		pairs[pairCount * 2 + 1] = obj;
		pairCount++;
	}
}
