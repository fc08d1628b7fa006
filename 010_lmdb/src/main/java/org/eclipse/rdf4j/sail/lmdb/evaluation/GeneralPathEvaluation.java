package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * Evaluation of a {@link GeneralPathPlan} over the slot model: a breadth-first expansion that probes the plan's step
 * pattern once per reached node.
 *
 * <p>
 * Endpoints flow in as slot ids and result pairs flow out as slot ids.
 */
@Experimental
final class GeneralPathEvaluation {

	private final RowState row;
	private final GeneralPathPlan plan;
	/**
	 * Flat pair buffer with the subject at 2i and the object at 2i+1. It starts at 8 pairs and
	 * doubles when full.
	 */
	private long[] pairs = new long[16];
	private int pairCount;

	GeneralPathEvaluation(RowState row, GeneralPathPlan plan) {
		this.row = row;
		this.plan = plan;
	}

	/**
	 * Evaluates the path for the given endpoints ({@code -1} = unbound) and returns the reachable pairs as consecutive
	 * {@code subject, object} ids.
	 */
	long[] evaluate(long subj, long obj) throws IOException {
		// -1 marks an unbound endpoint.
		if (subj != -1) {
			LongHashSet reached = reachableFrom(subj, true);
			if (obj != -1) {
				// both bound: evaluate the path from the start, then check the end
				boolean identity = plan.minLength == 0
						&& ZeroLengthPathPlan.sameTerm(row, subj, row.positionMask(plan.subjSlot), obj,
								row.positionMask(plan.objSlot));
				if (identity || reached.contains(obj)) {
					addPair(subj, obj);
				}
			} else {
				if (plan.minLength == 0) {
					addPair(subj, subj); // zero-length identity
				}
				// With minLength 0, emitReached skips the origin, so the identity pair above is
				// not emitted twice.
				emitReached(subj, reached, true);
			}
		} else if (obj != -1) {
			// unbound start, bound end: backward expansion over the step
			if (plan.minLength == 0) {
				addPair(obj, obj);
			}
			emitReached(obj, reachableFrom(obj, false), false);
		} else {
			evaluateBothFree();
		}
		// Trimmed to exactly pairCount * 2 longs.
		return Arrays.copyOf(pairs, pairCount * 2);
	}

	private void emitReached(long origin, LongHashSet reached, boolean forward) {
		long[] nodes = reached.values();
		for (long node : nodes) {
			if (plan.minLength == 0 && node == origin) {
				continue; // the zero-length identity is emitted by the caller
			}
			if (forward) {
				addPair(origin, node);
			} else {
				addPair(node, origin);
			}
		}
	}

	/**
	 * Both endpoints free: for a zero-length path, emit the identity for every subject and object term in scope
	 * (deduplicated), then evaluate the path once for each distinct start term. A same-variable endpoint keeps only the
	 * cyclic results.
	 */
	private void evaluateBothFree() throws IOException {
		boolean sameEndpoint = plan.subjSlot == plan.objSlot;
		LongHashSet identitySeen = new LongHashSet(64);
		long[] identityContexts = identityContexts();
		// An empty context list means no scope to scan and therefore no identities. A null list
		// means one scan over every context (ctx -1).
		if (plan.minLength == 0 && (identityContexts == null || identityContexts.length > 0)) {
			try (NativeLmdbQuerySource.NativeProbe probe = row.source.newProbe()) {
				int scopes = identityContexts == null ? 1 : identityContexts.length;
				for (int scope = 0; scope < scopes; scope++) {
					long ctx = identityContexts == null ? -1L : identityContexts[scope];
					RecordIterator statements = probe.open(-1L, -1L, -1L, ctx);
					try {
						long[] quad;
						while ((quad = statements.next()) != null) {
							// identitySeen spans all scopes, so each subject (quad[0]) or object
							// (quad[2]) term gets only one identity pair.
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
		// distinct starts: the step's subject values
		LongHashSet starts = new LongHashSet(64);
		collectStarts(starts);
		for (long start : starts.values()) {
			LongHashSet reached = reachableFrom(start, true);
			// When the same variable is at both ends, only x reachable from itself yields (x, x).
			// With minLength 0 the identities were already emitted above.
			if (sameEndpoint) {
				if (plan.minLength >= 1 && reached.contains(start)) {
					addPair(start, start);
				}
			} else {
				for (long node : reached.values()) {
					if (plan.minLength == 0 && node == start) {
						continue;
					}
					addPair(start, node);
				}
			}
		}
	}

	/** The contexts scanned for zero-length identities when both endpoints are free. */
	private long[] identityContexts() {
		// A bound graph variable narrows the scan to that single context.
		if (plan.ctxSlot >= 0) {
			long bound = row.slots[plan.ctxSlot];
			if (bound != -1) {
				return new long[] { bound };
			}
		}
		return plan.ctxIds; // null = every context
	}

	/** The distinct step-subject values over the whole matching space. */
	private void collectStarts(LongHashSet starts) throws IOException {
		// The step cursor binds slots in the shared row, and the rollback restores the row whether
		// or not iteration completes.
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

	/**
	 * The nodes reachable from {@code origin} through at least {@code max(1, minLength)} forward (or, with
	 * {@code forward == false}, backward) steps, breadth-first to a fixpoint.
	 */
	private LongHashSet reachableFrom(long origin, boolean forward) throws IOException {
		// stage 1: the first max(1, minLength) hops seed the closure set
		long seedSteps = Math.max(1L, plan.minLength);
		LongHashSet current = new LongHashSet(16);
		current.add(origin);
		for (long k = 0; k < seedSteps; k++) {
			LongHashSet next = new LongHashSet(Math.max(16, current.size));
			for (long node : current.values()) {
				expand(node, forward, next);
			}
			current = next;
			if (current.size == 0) {
				return current;
			}
		}
		// stage 2: the transitive closure — the seed set is the first visited
		// set, expansion continues from it until no new node appears
		LongHashSet reached = new LongHashSet(Math.max(16, current.size));
		long[] queue = new long[Math.max(16, current.size)];
		int queueSize = 0;
		for (long node : current.values()) {
			if (reached.add(node)) {
				queue = push(queue, queueSize++, node);
			}
		}
		LongHashSet neighbors = new LongHashSet(16); // reused across the BFS
		for (int head = 0; head < queueSize; head++) {
			neighbors.clear();
			expand(queue[head], forward, neighbors);
			long[] nextLocal = neighbors.values();
			for (long node : nextLocal) {
				if (reached.add(node)) {
					queue = push(queue, queueSize++, node);
				}
			}
		}
		return reached;
	}

	/** One step from {@code node}: collect the far endpoints into {@code into}. */
	private void expand(long node, boolean forward, LongHashSet into) throws IOException {
		int nearSlot = forward ? plan.stepSubjSlot : plan.stepObjSlot;
		int farSlot = forward ? plan.stepObjSlot : plan.stepSubjSlot;
		int mark = row.mark();
		// A bind that conflicts with the row's existing value means there is no step from this
		// node.
		if (!row.bind(nearSlot, node)) {
			row.rollback(mark);
			return;
		}
		try (RowCursor cursor = plan.step.open(row)) {
			while (cursor.next()) {
				long far = row.slots[farSlot];
				// Step rows that leave the far slot unbound add nothing.
				if (far != -1) {
					into.add(far);
				}
			}
		} finally {
			row.rollback(mark);
		}
	}

	private static long[] push(long[] queue, int size, long value) {
		if (size == queue.length) {
			queue = Arrays.copyOf(queue, queue.length * 2);
		}
		queue[size] = value;
		return queue;
	}

	private void addPair(long subj, long obj) {
		if (pairCount * 2 == pairs.length) { // grow on demand
			pairs = Arrays.copyOf(pairs, pairs.length * 2);
		}
		pairs[pairCount * 2] = subj;
		pairs[pairCount * 2 + 1] = obj;
		pairCount++;
	}
}
