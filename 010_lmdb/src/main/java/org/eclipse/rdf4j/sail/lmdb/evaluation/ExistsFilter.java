package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.sail.SailException;

/**
 * Accepts a row when the sub-plan produces at least one row for it. A truth memo keyed on the sub-plan's key slots
 * makes repeated evaluation cheap.
 */
@Experimental
final class ExistsFilter implements NativeBooleanFilter {

	final SlotPlan subPlan;
	final NativeExistsPatternCursor.Plan existsPlan;
	private final NativeWorkerPlanBinder workerBinding;
	final Set<String> retainedBindingNames;

	/**
	 * Slots the sub-plan reads, used as the memo key; null when the sub-plan's read set is not known.
	 */
	final int[] memoSlots;

	ExistsFilter(SlotPlan subPlan) {
		this(subPlan, null);
	}

	ExistsFilter(SlotPlan subPlan, Set<String> retainedBindingNames) {
		this(subPlan, retainedBindingNames, null);
	}

	private ExistsFilter(SlotPlan subPlan, Set<String> retainedBindingNames, NativeWorkerPlanBinder workerBinding) {
		this.subPlan = subPlan;
		// Copied so later changes to the caller's set cannot alter the projection; null means rows
		// are passed to the sub-plan unprojected.
		this.retainedBindingNames = retainedBindingNames == null ? null : Set.copyOf(retainedBindingNames);
		this.workerBinding = workerBinding;
		this.existsPlan = NativeExistsPatternCursor.plan(subPlan);
		// A negative mask means the sub-plan's read set is unknown; memoSlots is then null and
		// every undecided row runs the nested evaluation with no memo.
		long mask = LmdbNativeAggregateCompiler.memoReadMask(subPlan);
		this.memoSlots = mask < 0 ? null : LmdbNativeAggregateCompiler.slotsOf(mask);
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		// Computed fresh on each call from the sub-plan, so the fork decision always reflects the
		// current plan.
		return NativePredicateCapabilities.snapshot(LmdbNativeAggregateCompiler.memoReadMask(subPlan),
				SlotPlan.encounterOrderReplaySafe(subPlan), NativeWorkerPlanBinder.canBind(subPlan));
	}

	@Override
	public boolean parallelWorkerForkable() {
		NativePredicateCapabilities proof = capabilities();
		return proof.replaySafe() && proof.workerBindable();
	}

	@Override
	public NativeBooleanFilter forkForParallelWorker(NativeScalarPlan.WorkerContext context) {
		// Null tells the caller that no worker copy could be made.
		if (context == null || !parallelWorkerForkable()) {
			return null;
		}
		// The copy owns this binder and closes it in close(). On any failure the binder is aborted
		// with the exact exception that is thrown, so the IOException is wrapped first.
		NativeWorkerPlanBinder binder = new NativeWorkerPlanBinder(context);
		try {
			return new ExistsFilter(binder.bind(subPlan), retainedBindingNames, binder);
		} catch (IOException failure) {
			SailException problem = new SailException(failure);
			binder.abort(problem);
			throw problem;
		} catch (RuntimeException | Error problem) {
			binder.abort(problem);
			throw problem;
		}
	}

	@Override
	public void close() {
		// Only forked copies hold a binder; on the original filter this is a no-op.
		if (workerBinding != null) {
			workerBinding.close();
		}
	}

	/**
	 * Per-execution state: the membership probe, the adjacency-intersection probe, the mark probe and the keyed truth
	 * memo, allocated once per execution and reused.
	 */
	private final class State implements AutoCloseable {
		final PatternMembershipProbe membershipProbe;
		final AdjacencyIntersectionProbe adjacencyProbe;
		SubplanMarkProbe markProbe;
		KeyedMatches memo;
		RowState projected;
		BindingSet projectedFromBase;
		NativeLmdbQuerySource projectedFromSource;

		RowState conditionInput(RowState row) {
			if (retainedBindingNames == null) {
				return row;
			}
			// Same base, source and layout as the last projection: reuse it and copy only the
			// retained bindings instead of projecting again.
			if (projected != null && projectedFromBase == row.base && projectedFromSource == row.source
					&& projected.layout == row.layout) {
				projected.copyConditionInput(row, retainedBindingNames);
				return projected;
			}
			// The previous projection's decoded inputs are released before it is replaced.
			if (projected != null) {
				projected.closeDecodedInputs();
			}
			RowState next = row.projectConditionInput(retainedBindingNames);
			// A new base makes cached verdicts and marks stale, so both are rebuilt. The first
			// projection (projected still null) keeps the memo and probe from construction.
			if (projected != null && !projected.base.equals(next.base)) {
				memo = null;
				markProbe = memoSlots == null ? null
						: SubplanMarkProbe.tryCreateExists(subPlan, memoSlots);
			}
			projected = next;
			projectedFromBase = row.base;
			projectedFromSource = row.source;
			return projected;
		}

		State() {
			// A sub-plan that is not a PatternPlan passes null to both probe factories.
			PatternPlan pattern = subPlan instanceof PatternPlan ? (PatternPlan) subPlan : null;
			this.membershipProbe = PatternMembershipProbe.tryCreate(pattern);
			this.adjacencyProbe = AdjacencyIntersectionProbe.tryCreate(pattern);
			this.markProbe = memoSlots != null
					? SubplanMarkProbe.tryCreateExists(subPlan, memoSlots)
					: null;
		}

		/**
		 * Created lazily and reused for the whole execution. Callers reach this only when
		 * memoSlots is non-null.
		 */
		KeyedMatches memo() {
			if (memo == null) {
				memo = new KeyedMatches(memoSlots.length, 256).withVerdicts();
			}
			return memo;
		}

		@Override
		public void close() {
			if (adjacencyProbe != null) {
				adjacencyProbe.close();
			}
			if (projected != null) {
				projected.closeDecodedInputs();
			}
		}
	}

	@Override
	public boolean accept(RowState row) {
		NativeExecutionContext execution = executionContext(row);
		// With an execution context the State is shared across rows, keyed by this filter. Without
		// one, a fresh State is built for this row and closed afterwards.
		State state = execution == null ? new State() : execution.nativeState(this, State::new);
		try {
			return accept(state.conditionInput(row), state);
		} finally {
			if (execution == null) {
				state.close();
			}
		}
	}

	private boolean accept(RowState row, State state) {
		// When an adjacency probe exists it takes precedence over the mark probe.
		if (state.adjacencyProbe != null) {
			return acceptWithAdjacency(row, state);
		}
		// A negative probe result means undecided; fall through to the exact paths below.
		if (state.membershipProbe != null) {
			int membership = state.membershipProbe.test(row);
			if (membership >= 0) {
				return membership == 1;
			}
		}
		if (memoSlots == null) {
			return exists(row);
		}
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGet(row.slots, memoSlots);
		if (cached != null) {
			return cached.booleanValue();
		}
		// use the mark probe when available; an undecided probe falls back to the nested evaluation
		int mark = state.markProbe != null ? state.markProbe.test(row) : -1;
		boolean verdict = mark >= 0 ? mark == 1 : exists(row);
		// Only verdicts decided here are fed back to the membership probe. Memo hits and
		// membership answers are not recorded again.
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(verdict);
		}
		memo.memoPut(row.slots, memoSlots, verdict);
		return verdict;
	}

	// Adjacency probe first, then the memo keyed on the sub-plan's key slots; an undecided
	// probe falls back to the nested evaluation. The verdict is recorded into the membership probe.
	private boolean acceptWithAdjacency(RowState row, State state) {
		if (state.membershipProbe != null) {
			int membership = state.membershipProbe.test(row);
			if (membership >= 0) {
				return membership == 1;
			}
		}
		KeyedMatches memo;
		if (memoSlots == null) {
			// No memo key is known here, so a decided probe answer is returned without caching.
			int hit = state.adjacencyProbe.test(row, -1L);
			if (hit >= 0) {
				boolean verdict = hit == 1;
				if (state.membershipProbe != null) {
					state.membershipProbe.recordDirectResult(verdict);
				}
				return verdict;
			}
			return exists(row);
		}
		memo = state.memo();
		Boolean cached = memo.memoGet(row.slots, memoSlots);
		if (cached != null) {
			return cached.booleanValue();
		}
		int hit = state.adjacencyProbe.test(row, -1L);
		boolean verdict = hit >= 0 ? hit == 1 : exists(row);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(verdict);
		}
		memo.memoPut(row.slots, memoSlots, verdict);
		return verdict;
	}

	/**
	 * Batch specialization: compact the selection vector down to the rows whose sub-plan has any rows, keeping the
	 * truth memo. The memo keys of all selected rows are prepared up front. Applies only with 2 to 4 memo slots and no
	 * binding projection; otherwise evaluates row-at-a-time like the base.
	 */
	@Override
	public int selectBatch(NativeBatch batch, int[] sel, int n, RowState scratch) {
		// The prepared-key batch path needs 2 to 4 memo slots and unprojected rows. Any other
		// shape uses the row-at-a-time default.
		if (retainedBindingNames != null || memoSlots == null || memoSlots.length < 2 || memoSlots.length > 4) {
			return NativeBooleanFilter.super.selectBatch(batch, sel, n, scratch);
		}
		NativeExecutionContext execution = executionContext(scratch);
		State state = execution == null ? new State() : execution.nativeState(this, State::new);
		KeyedMatches memo = state.memo();
		// Keys are prepared in selection order, so prepared index i matches sel[i].
		memo.prepareBatch(batch, sel, n, memoSlots);
		try {
			int kept = 0;
			for (int i = 0; i < n; i++) {
				int row = sel[i];
				// scratch is overwritten for each row, so its bound mask must be recomputed before
				// the probes read it.
				batch.copyToRow(row, scratch.slots);
				scratch.recomputeBoundMask();
				if (acceptPrepared(batch, row, i, scratch, state)) {
					// In-place compaction is sound because kept never exceeds i.
					sel[kept++] = row;
				}
			}
			return kept;
		} finally {
			if (execution == null) {
				state.close();
			}
		}
	}

	private boolean acceptPrepared(NativeBatch batch, int physicalRow, int preparedIndex, RowState row, State state) {
		if (state.adjacencyProbe != null) {
			return acceptPreparedWithAdjacency(batch, physicalRow, preparedIndex, row, state);
		}
		if (state.membershipProbe != null) {
			int membership = state.membershipProbe.test(row);
			if (membership >= 0) {
				return membership == 1;
			}
		}
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGetPrepared(batch, physicalRow, memoSlots, preparedIndex);
		if (cached != null) {
			return cached.booleanValue();
		}
		// same as accept: the mark when available, otherwise the nested evaluation;
		// the verdict is recorded into the membership probe
		int mark = state.markProbe != null ? state.markProbe.test(row) : -1;
		boolean verdict = mark >= 0 ? mark == 1 : exists(row);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(verdict);
		}
		memo.memoPutPrepared(row.slots, memoSlots, preparedIndex, verdict);
		return verdict;
	}

	// the batch path's adjacency variant: adjacency probe then memo keyed on the prepared key,
	// mirroring acceptPrepared
	private boolean acceptPreparedWithAdjacency(NativeBatch batch, int physicalRow, int preparedIndex,
			RowState row, State state) {
		if (state.membershipProbe != null) {
			int membership = state.membershipProbe.test(row);
			if (membership >= 0) {
				return membership == 1;
			}
		}
		KeyedMatches memo = state.memo();
		Boolean cached = memo.memoGetPrepared(batch, physicalRow, memoSlots, preparedIndex);
		if (cached != null) {
			return cached.booleanValue();
		}
		int hit = state.adjacencyProbe.test(row, -1L);
		boolean verdict = hit >= 0 ? hit == 1 : exists(row);
		if (state.membershipProbe != null) {
			state.membershipProbe.recordDirectResult(verdict);
		}
		memo.memoPutPrepared(row.slots, memoSlots, preparedIndex, verdict);
		return verdict;
	}

	/**
	 * Without a known read set the sub-plan runs on a freshly initialized invocation input. If
	 * initialization fails, the verdict is false.
	 */
	boolean exists(RowState row) {
		if (memoSlots == null) {
			// without a known read set, evaluate on a freshly initialized invocation input
			RowState init = row.invocationInput();
			try (NativeExecutionContext ignoredExecution = executionContext(init);
					SyntheticValueSource.EvaluationScope ignoredEvaluation = SyntheticValueSource
							.attachEvaluation(init.source)) {
				if (!LmdbNativeAggregateCompiler.initializeRow(init, init.base, init.source, init.layout)) {
					return false;
				}
				return existsInScope(init);
			} finally {
				// The invocation input's decoded inputs are released on every exit, including
				// exceptions.
				init.closeDecodedInputs();
			}
		}
		return existsInScope(row);
	}

	private boolean existsInScope(RowState row) {
		// The lexical scope is entered with the current bound mask and always restored, even when
		// the sub-plan throws.
		long lexicalInput = row.enterLexicalScope(row.boundMask());
		try {
			// The specialized exists cursor is preferred. Otherwise the general plan is opened and
			// only its first row is requested.
			if (existsPlan != null) {
				try (NativeExistsPatternCursor cursor = new NativeExistsPatternCursor(existsPlan, row)) {
					return cursor.exists();
				}
			}
			try (RowCursor cursor = subPlan.open(row)) {
				return cursor.next();
			}
		} catch (java.io.IOException e) {
			throw new org.eclipse.rdf4j.sail.SailException(e);
		} finally {
			row.restoreLexicalScope(lexicalInput);
		}
	}

	private static NativeExecutionContext executionContext(RowState row) {
		// Only rows backed by a SyntheticValueSource carry an execution context; other rows get
		// per-row State.
		if (row.source instanceof SyntheticValueSource) {
			return ((SyntheticValueSource) row.source).executionContext();
		}
		return null;
	}
}
