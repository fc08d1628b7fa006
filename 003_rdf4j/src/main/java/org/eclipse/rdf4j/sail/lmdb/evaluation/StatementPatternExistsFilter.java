/*
 * Filters rows by whether a statement matching the subject, predicate, object and context terms
 * exists in the store, where each term is either a constant id or read from a row slot. Single
 * rows go through accept and batches through selectBatch or selectBatchNegated; each gets a State
 * from the row's execution context, or builds a short-lived one and closes it after the call.
 * Before calling evaluate for a store lookup, each path tries the deciders kept in State (wildcard
 * batch for batches, membership and adjacency probes) and then a cached verdict keyed by the
 * varying slot values.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.SailException;
import org.eclipse.rdf4j.sail.lmdb.RecordIterator;

/**
 * A native boolean predicate that tests whether a statement pattern exists for a row whose slot positions are
 * substituted into the pattern's component terms.
 *
 * <p>
 * Each of the subject / predicate / object / context components is either a constant term id or a reference to a slot
 * in the row. Results are memoized per distinct combination of the varying slot values.
 */
@Experimental
final class StatementPatternExistsFilter implements NativeBooleanFilter {

	final Term s;
	final Term p;
	final Term o;
	final Term c;
	/**
	 * Graph constraint applied to existence probes; when fixed, only statements in one of the listed context ids match.
	 */
	final ContextConstraint contexts;
	final boolean namedContextScope;
	/**
	 * Slots of the terms that are not constant and have a slot, in s, p, o, c order; their values
	 * form the memo key and the capability read mask.
	 */
	final int[] varyingSlots;

	StatementPatternExistsFilter(NativeLmdbQuerySource source, Term s, Term p, Term o, Term c, ContextConstraint contexts,
			boolean namedContextScope) {
		this.s = s;
		this.p = p;
		this.o = o;
		this.c = c;
		this.contexts = contexts;
		this.namedContextScope = namedContextScope;

		// Four terms at most, so four entries suffice; e.g. a constant predicate and context with
		// s in slot 0 and o in slot 3 gives {0, 3}.
		int[] varying = new int[4];
		int n = 0;
		for (Term t : new Term[] { s, p, o, c }) {
			if (!t.isConstant() && t.hasSlot()) {
				varying[n++] = t.slot;
			}
		}
		this.varyingSlots = Arrays.copyOf(varying, n);
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		// One bit per varying slot; e.g. slots {0, 3} give mask 0b1001.
		long reads = 0L;
		for (int varyingSlot : varyingSlots) {
			reads |= 1L << varyingSlot;
		}
		return NativePredicateCapabilities.snapshot(reads, true, true);
	}

	@Override
	public boolean parallelWorkerForkable() {
		return capabilities().workerBindable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker() {
		// The constructor does not read its source argument, so null is passed; the fork shares
		// the terms and constraint.
		return new StatementPatternExistsFilter(null, s, p, o, c, contexts, namedContextScope);
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext workerContext) {
		// Returns null when no worker context is given, otherwise the same fork as the no-argument
		// overload.
		return workerContext == null ? null : forkForParallelWorker();
	}

	@Override
	public boolean variablePredicateExists() {
		return !p.isConstant();
	}

	@Override
	public boolean accept(RowState row) {
		NativeExecutionContext context = executionContext(row);
		// Without an execution context there is nowhere to keep State between calls, so a fresh
		// one is built and closed in the finally block, dropping its memo and probes after this
		// row.
		State state = context == null ? new State() : context.nativeState(this, State::new);
		try {
			return accept(row, state);
		} finally {
			if (context == null) {
				state.close();
			}
		}
	}

	private boolean accept(RowState row, State state) {
		// A zero in a varying slot marks it unbound; that path skips the probes and maps such
		// slots to -1 so they do not act as store wildcards.
		if (hasUnboundMarker(row)) {
			return acceptUnboundMarker(row, state);
		}
		if (state.adjacencyProbe != null) {
			return acceptWithAdjacency(row, state);
		}
		if (state.membershipProbe != null) {
			// A non-negative answer (1 meaning exists) decides the row; a negative one falls
			// through to the lookup below.
			int direct = state.membershipProbe.test(row);
			if (direct >= 0) {
				return direct == 1;
			}
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);

		// A named-graph scope rejects a row whose context is 0, the id evaluate treats as the
		// default graph.
		if (namedContextScope && context == 0L) {
			return false;
		}

		// With no varying slots every row gets the same answer, so it is computed once and kept in
		// constantResult as 1 (true) or 2 (false), 0 meaning not yet computed.
		if (varyingSlots.length == 0) {
			if (state.constantResult != 0) {
				return state.constantResult == 1;
			}
			boolean result = evaluate(row, subj, pred, obj, context);
			state.constantResult = result ? (byte) 1 : (byte) 2;
			return result;
		}

		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGet(row.slots, varyingSlots);
		if (cached != null) {
			return cached;
		}
		boolean result = evaluate(row, subj, pred, obj, context);
		if (state.membershipProbe != null) {
			// Reports the verdict the membership probe could not decide on its own.
			state.membershipProbe.recordDirectResult(result);
		}
		memo.memoPut(row.slots, varyingSlots, result);
		return result;
	}

	/**
	 * Follows the same order as accept, but before evaluate it asks the adjacency probe, whose
	 * non-negative answer (1 meaning exists) replaces the store lookup.
	 */
	private boolean acceptWithAdjacency(RowState row, State state) {
		if (state.membershipProbe != null) {
			int direct = state.membershipProbe.test(row);
			if (direct >= 0) {
				return direct == 1;
			}
		}
		long subj = s.lookup(row.slots);
		long pred = p.lookup(row.slots);
		long obj = o.lookup(row.slots);
		long context = c.lookup(row.slots);
		if (namedContextScope && context == 0) {
			return false;
		}
		if (varyingSlots.length == 0) {
			if (state.constantResult != 0) {
				return state.constantResult == 1;
			}
			int decided = state.adjacencyProbe.test(row, -1L);
			boolean result = decided >= 0 ? decided == 1 : evaluate(row, subj, pred, obj, context);
			state.constantResult = result ? (byte) 1 : (byte) 2;
			return result;
		}
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGet(row.slots, varyingSlots);
		if (cached != null) {
			return cached;
		}
		int decided = state.adjacencyProbe.test(row, -1L);
		boolean result = decided >= 0 ? decided == 1 : evaluate(row, subj, pred, obj, context);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(result);
		}
		memo.memoPut(row.slots, varyingSlots, result);
		return result;
	}

	/**
	 * Compacts the selection in place, keeping only the rows for which the pattern does not exist.
	 */
	int selectBatchNegated(NativeBatch batch, int[] sel, int n, RowState scratch) {
		NativeExecutionContext context = executionContext(scratch);
		State state = context == null ? new State() : context.nativeState(this, State::new);
		try {
			// A non-negative result is the new selection length from the wildcard batch; a
			// negative one means it could not be used and rows are tested one by one.
			int wildcard = state.selectWildcard(batch, sel, n, scratch, true);
			if (wildcard >= 0) {
				return wildcard;
			}
			return selectBatchScalar(batch, sel, n, scratch, state, true);
		} finally {
			if (context == null) {
				state.close();
			}
		}
	}

	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		NativeExecutionContext context = executionContext(scratch);
		State state = context == null ? new State() : context.nativeState(this, State::new);
		try {
			int wildcard = state.selectWildcard(batch, sel, n, scratch, false);
			if (wildcard >= 0) {
				return wildcard;
			}
			// The prepared memo path runs only with two to four varying slots; none or one use the
			// scalar loop.
			if (varyingSlots.length < 2 || varyingSlots.length > 4) {
				return selectBatchScalar(batch, sel, n, scratch, state, false);
			}
			KeyedMatches memo = state.memo();
			// Prepares memo keys for the selected rows once, so acceptPrepared can look each up by
			// its position i.
			memo.prepareBatch(batch, sel, n, varyingSlots);
			int j = 0;
			for (int i = 0; i < n; i++) {
				int row = sel[i];
				batch.copyToRow(row, scratch.slots);
				// copyToRow overwrites the scratch slots, so the bound mask is recomputed before
				// each row is tested.
				scratch.recomputeBoundMask();
				if (acceptPrepared(batch, row, i, scratch, state)) {
					// j never passes i, so writing kept rows to sel[j] overwrites only entries
					// already read.
					sel[j++] = row;
				}
			}
			return j;
		} finally {
			if (context == null) {
				state.close();
			}
		}
	}

	private int selectBatchScalar(NativeBatch batch, int[] sel, int n, RowState scratch, State state, boolean negated) {
		int j = 0;
		for (int i = 0; i < n; i++) {
			int row = sel[i];
			batch.copyToRow(row, scratch.slots);
			scratch.recomputeBoundMask();
			// Keeps rows where the pattern exists when negated is false, and rows where it does
			// not when negated is true.
			if (accept(scratch, state) != negated) {
				sel[j++] = row;
			}
		}
		return j;
	}

	private boolean acceptPrepared(NativeBatch batch, int row, int index, RowState scratch, State state) {
		if (hasUnboundMarker(scratch)) {
			return acceptPreparedUnboundMarker(batch, row, index, scratch, state);
		}
		if (state.adjacencyProbe != null) {
			return acceptPreparedWithAdjacency(batch, row, index, scratch, state);
		}
		if (state.membershipProbe != null) {
			int direct = state.membershipProbe.test(scratch);
			if (direct >= 0) {
				return direct == 1;
			}
		}
		long subj = s.lookup(scratch.slots),
				pred = p.lookup(scratch.slots),
				obj = o.lookup(scratch.slots),
				context = c.lookup(scratch.slots);
		if (namedContextScope && context == 0L) {
			return false;
		}
		KeyedMatches memo = state.memo();
		// Looks the verdict up by batch row and selection index, using the keys prepared in
		// selectBatch.
		Boolean cached = memo.memoGetPrepared(batch, row, varyingSlots, index);
		if (cached != null) {
			return cached;
		}
		boolean result = evaluate(scratch, subj, pred, obj, context);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(result);
		}
		memo.memoPutPrepared(scratch.slots, varyingSlots, index, result);
		return result;
	}

	private boolean acceptUnboundMarker(RowState row, State state) {
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGet(row.slots, varyingSlots);
		if (cached != null) {
			return cached;
		}
		boolean result = evaluate(row, lookupForExists(s, row.slots),
				lookupForExists(p, row.slots),
				lookupForExists(o, row.slots),
				lookupForExists(c, row.slots));
		memo.memoPut(row.slots, varyingSlots, result);
		return result;
	}

	private boolean acceptPreparedUnboundMarker(NativeBatch batch, int row, int index, RowState scratch,
			State state) {
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGetPrepared(batch, row, varyingSlots, index);
		if (cached != null) {
			return cached;
		}
		boolean result = evaluate(scratch, lookupForExists(s, scratch.slots),
				lookupForExists(p, scratch.slots),
				lookupForExists(o, scratch.slots),
				lookupForExists(c, scratch.slots));
		memo.memoPutPrepared(scratch.slots, varyingSlots, index, result);
		return result;
	}

	/**
	 * Only varying slots are checked; a zero in any of them counts as unbound.
	 */
	private boolean hasUnboundMarker(RowState row) {
		for (int slot : varyingSlots) {
			if (row.slots[slot] == 0L) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any selected row has a zero in a varying slot, which makes selectWildcard decline
	 * the whole batch.
	 */
	private boolean hasUnboundMarker(NativeBatch batch, int[] sel, int n) {
		for (int i = 0; i < n; i++) {
			int row = sel[i];
			for (int slot : varyingSlots) {
				if (batch.get(slot, row) == 0L) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A term id of zero acts as a wildcard in the store lookups. A slot that is unbound in the row is mapped to -1
	 * instead so it does not become that wildcard.
	 */
	private static long lookupForExists(Term term, long[] slots) {
		long id = term.lookup(slots);
		return term.hasSlot() && id == 0L ? -1L : id;
	}

	private boolean acceptPreparedWithAdjacency(NativeBatch batch, int row, int index, RowState scratch,
			State state) {
		if (state.membershipProbe != null) {
			int direct = state.membershipProbe.test(scratch);
			if (direct >= 0) {
				return direct == 1;
			}
		}
		long subj = s.lookup(scratch.slots);
		long pred = p.lookup(scratch.slots);
		long obj = o.lookup(scratch.slots);
		long context = c.lookup(scratch.slots);
		if (namedContextScope && context == 0L) {
			return false;
		}
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGetPrepared(batch, row, varyingSlots, index);
		if (cached != null) {
			return cached;
		}
		int decided = state.adjacencyProbe.test(scratch, -1L);
		boolean result = decided >= 0 ? decided == 1 : evaluate(scratch, subj, pred, obj, context);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(result);
		}
		memo.memoPutPrepared(scratch.slots, varyingSlots, index, result);
		return result;
	}

	boolean evaluate(RowState row, long subj, long pred, long obj, long context) {
		NativeLmdbQuerySource source = row.source;
		NativeLmdbQuerySource.CursorCancellation cc = row.cursorCancellation();
		try {
			// A fixed constraint restricts matches to its context ids; a named scope with an unbound context
			// accepts only statements outside the default graph.
			if (contexts.isFixed()) {
				// A known context must be one of the listed ids; e.g. with ids {5, 9}, context 9
				// is probed once and context 7 fails without a store call.
				if (context != -1L) {
					return contexts.contains(context) && source.has(subj, pred, obj, context, null, cc);
				}
				// Context -1 is tried against each listed id until one matches, so the cost grows
				// with the list length.
				for (long contextId : contexts.ids) {
					if (source.has(subj, pred, obj, contextId, null, cc)) {
						return true;
					}
				}
				return false;
			}
			if (namedContextScope && context == -1L) {
				// Only the first quad outside the default graph is needed, so the scan returns at
				// once; try-with-resources closes the iterator on every return.
				try (RecordIterator records = source.statements(subj, pred, obj, context, null, cc)) {
					long[] quad;
					int probePollTick = 0;
					while ((quad = records.next()) != null) {
						LmdbNativeProbeDeadline.poll(++probePollTick);
						if (quad[3] != 0L) {
							return true;
						}
					}
					return false;
				}
			}
			return source.has(subj, pred, obj, context, null, cc);
		} catch (IOException e) {
			// Store I/O failures surface as the unchecked SailException.
			throw new SailException(e);
		}
	}

	private static NativeExecutionContext executionContext(RowState row) {
		// Only a SyntheticValueSource supplies an execution context; any other source yields null
		// and a throwaway State.
		return row.source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
	}

	/**
	 * Per-filter scratch: the probes are built with the State and may be null, while the memo and
	 * wildcard batch are built on first use.
	 */
	private final class State implements AutoCloseable {
		final PatternMembershipProbe membershipProbe = PatternMembershipProbe.tryCreate(s, p, o, c, contexts,
				namedContextScope);
		final AdjacencyIntersectionProbe adjacencyProbe = AdjacencyIntersectionProbe.tryCreate(s, p, o, c,
				contexts, namedContextScope);
		KeyedMatches memo;
		LmdbWildcardPredicateBatch.ExistenceBatch wildcardBatch;
		boolean wildcardAttempted;
		byte constantResult;

		int selectWildcard(NativeBatch batch, int[] sel, int n, RowState scratch, boolean negated) {
			if (hasUnboundMarker(batch, sel, n)) {
				return -1;
			}
			// Creation is tried once per State; a null result is remembered, so later batches
			// return -1 without retrying.
			if (!wildcardAttempted) {
				wildcardAttempted = true;
				wildcardBatch = LmdbWildcardPredicateBatch.ExistenceBatch.tryCreate(s, p, o, c, contexts,
						namedContextScope, scratch, batch.capacity);
			}
			return wildcardBatch == null ? -1 : wildcardBatch.select(batch, sel, n, negated);
		}

		KeyedMatches memo() {
			if (memo == null) {
				// Built on first use, so rows decided by constantResult or the probes never
				// allocate it.
				memo = new KeyedMatches(varyingSlots.length, 256).withVerdicts();
			}
			return memo;
		}

		@Override
		public void close() {
			if (adjacencyProbe != null) {
				adjacencyProbe.close();
			}
			if (wildcardBatch != null) {
				wildcardBatch.close();
			}
		}
	}
}
