/*
 * Open needs a SyntheticValueSource carrying a per-evaluation execution context; it builds the
 * compiled step through that context's genericStep and snapshots the row's extra bindings as
 * input. It then picks one of three strategies. Streaming evaluates the step afresh. Whole-result
 * buffering is used when no plan variable is bound beyond the base. Per-key memoization applies to
 * correlated rows when the fragment's facts allow it. Buffers live in an
 * IslandMaterializationState keyed by plan, source, base bindings and lateral occurrence, held by
 * the occurrence when one is active, else by the execution context.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * A slot plan that defers to the generic evaluation strategy for a fragment it does not plan natively. The
 * descriptor's expression is compiled once per execution, then evaluated per outer row, seeded with the row's bound
 * inputs; results are either streamed, materialized once (uncorrelated) or memoized per relevant input key.
 */
@Experimental
final class GenericEvalPlan implements SlotPlan {

	/**
	 * "REEVALUATE_PER_INPUT" turns memoization off and streams uncorrelated rows when the fragment
	 * is repeatable; "MEMOIZE_BY_KEY" memoizes even when MEMO_FLAG is "false".
	 */
	static final String FORCE_REUSE_MODE = "rdf4j.lmdb.islands.forceReuseMode";

	/**
	 * Memoization is on unless this property is exactly "false"; a state stops adding keys once it
	 * holds MEMO_MAX_KEYS (256) of them.
	 */
	static final String MEMO_FLAG = "rdf4j.lmdb.islands.memo.enabled";
	static final int MEMO_MAX_KEYS = 256;

	final GenericSubplanDescriptor descriptor;
	final String nodeName;
	final int[] outSlots;
	final String[] outNames;
	final Set<String> varNames;

	/**
	 * One bit per output slot, e.g. outSlots {0, 3} gives 0b1001 = 9.
	 */
	final long producedMask;
	final LmdbNativeEvaluationStrategy strategy;
	final QueryEvaluationContext compileContext;

	GenericEvalPlan(GenericSubplanDescriptor descriptor, String nodeName, int[] outSlots, String[] outNames,
			Set<String> varNames, LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext compileContext) {
		this.descriptor = descriptor;
		this.nodeName = nodeName;
		this.outSlots = outSlots;
		this.outNames = outNames;
		this.varNames = varNames;
		long mask = 0L;
		for (int slot : outSlots) {
			mask |= 1L << slot;
		}
		this.producedMask = mask;
		this.strategy = strategy;
		this.compileContext = compileContext;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		LmdbNativeAggregateCompiler.ISLAND_OPENS.incrementAndGet();
		// Throws IllegalStateException when the row's source supplies no execution context.
		NativeExecutionContext execution = executionContext(row);
		IslandEvaluationState prepared;
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource
				.attachEvaluation(row.source)) {
			// The factory compiles via prepare under an evaluation scope bound to this row's
			// source.
			prepared = execution.genericStep(descriptor, () -> new IslandEvaluationState(prepare(execution)));
		}
		// Per-row evaluation uses the row's current query source.
		final QueryBindingSet input;
		try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource
				.attachEvaluation(row.source)) {
			input = snapshotInput(row);
		}
		// Mapping-parameterized fragments always stream and never reuse a buffer.
		if (descriptor.mappingParameterized()) {
			return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
		}
		boolean correlated = correlated(row);
		String forced = System.getProperty(FORCE_REUSE_MODE);
		// Uncorrelated: the result depends only on the base bindings, so it is drained once per
		// materialization key and replayed for every row.
		if (!correlated) {
			// A non-repeatable fragment is still buffered here even when re-evaluation is forced.
			if ("REEVALUATE_PER_INPUT".equals(forced) && descriptor.repeatable()) {
				return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
			}
			IslandMaterializationState materialized = materializationState(execution, row);
			return new IslandCursor(this, row,
					null, materialized.entryRows(prepared, input, row.source).iterator());
		}
		if (memoEligible(forced)) {
			IslandMaterializationState materialized = materializationState(execution, row);
			// The memo key keeps only this plan's variables, so rows that differ elsewhere share
			// one entry. A null result means the key cap was reached, and the row then streams
			// below.
			List<BindingSet> rows = materialized.keyedRowsBounded(prepared, relevantInput(input), input, row.source);
			if (rows != null) {
				return new IslandCursor(this, row, null, rows.iterator());
			}
		}
		return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
	}

	private IslandMaterializationState materializationState(NativeExecutionContext execution, RowState row) {
		RowState.LateralOccurrence occurrence = row.activeLateralOccurrence();
		MaterializationKey key = new MaterializationKey(this, row.source,
				new QueryBindingSet(row.base), occurrence);
		// An active lateral occurrence owns its own states, so buffers are never shared across
		// occurrences.
		if (occurrence != null) {
			return occurrence.state(key, IslandMaterializationState::new);
		}
		return execution.nativeState(key, IslandMaterializationState::new);
	}

	private boolean memoEligible(String forced) {
		if ("REEVALUATE_PER_INPUT".equals(forced)) {
			return false;
		}
		NativeTupleFacts facts = descriptor.facts();
		// Descriptors built from value expressions have null facts and so never memoize.
		boolean legal = facts != null
				&& facts.repeatable()
				&& !facts.mappingParameterized()
				&& !facts.mayRaiseQueryFatalError();
		if (!legal) {
			return false;
		}
		return "MEMOIZE_BY_KEY".equals(forced)
				|| !"false".equals(System.getProperty(MEMO_FLAG));
	}

	private QueryBindingSet relevantInput(QueryBindingSet input) {
		QueryBindingSet key = new QueryBindingSet(input.size());
		for (Binding binding : input) {
			if (varNames.contains(binding.getName())) {
				key.setBinding(binding);
			}
		}
		return key;
	}

	private NativeExecutionContext executionContext(RowState row) {
		if (row.source instanceof SyntheticValueSource) {
			NativeExecutionContext context = ((SyntheticValueSource) row.source).executionContext();
			if (context != null) {
				return context;
			}
		}
		throw new IllegalStateException("generic island evaluated without a per-evaluation execution context");
	}

	/**
	 * True iff any of this plan's variables is bound in the row beyond its base bindings.
	 */
	private boolean correlated(RowState row) {
		// Visits set bits lowest first: numberOfTrailingZeros gives the slot and extra &= extra -
		// 1 clears it, e.g. 0b1010 yields slots 1 then 3.
		long extra = row.boundMask() & ~row.baseBindingMask;
		String[] slotNames = row.layout.slotNames();
		while (extra != 0L) {
			int slot = Long.numberOfTrailingZeros(extra);
			extra &= extra - 1L;
			if (varNames.contains(slotNames[slot])) {
				return true;
			}
		}
		return false;
	}

	private QueryEvaluationStep prepare(NativeExecutionContext execution) {
		QueryEvaluationContext scoped = execution.genericContext(compileContext, strategy);
		return descriptor.precompile(strategy, scoped);
	}

	/**
	 * Snapshot the row's slots bound beyond its base bindings back into name-keyed {@link Binding}s, seeded onto the
	 * row's original bindings.
	 */
	private QueryBindingSet snapshotInput(RowState row) {
		QueryBindingSet input = new QueryBindingSet(row.base);
		long extra = row.boundMask() & ~row.baseBindingMask;
		String[] slotNames = row.layout.slotNames();
		while (extra != 0L) {
			int slot = Long.numberOfTrailingZeros(extra);
			extra &= extra - 1L;
			// Slots whose lazy value is null are left out of the input.
			Value value = row.source.lazyValue(row.slots[slot], row.layout.positionMask(slot));
			if (value != null) {
				input.setBinding(slotNames[slot], value);
			}
		}
		return input;
	}

	/**
	 * Intern a value produced by the generic sub-plan into the synthetic id space so it can travel in a long slot.
	 *
	 * @param targetSlot the row slot that will carry the value, whose position mask is passed to the source
	 */
	long idOfOrIntern(RowState row, Value value, int targetSlot) {
		// Casts the source to SyntheticValueSource, which open already requires through
		// executionContext.
		return ((SyntheticValueSource) row.source).internComputedValue(value, row.positionMask(targetSlot));
	}

	@Override
	public String toString() {
		return "GenericEvalPlan(" + nodeName + ")";
	}

	static final class IslandEvaluationState {
		private final QueryEvaluationStep step;

		IslandEvaluationState(QueryEvaluationStep step) {
			this.step = step;
		}

		CloseableIteration<BindingSet> evaluate(BindingSet input, NativeLmdbQuerySource source) {
			try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(source)) {
				return step.evaluate(input);
			}
		}
	}

	static final class IslandMaterializationState {
		/**
		 * Volatile so the double-checked read in entryRows sees a fully drained list. The buffer
		 * is filled at most once.
		 */
		private volatile List<BindingSet> entryBuffer;
		private final Map<BindingSet, List<BindingSet>> keyedBuffers = new ConcurrentHashMap<>();

		List<BindingSet> entryRows(IslandEvaluationState prepared, BindingSet input,
				NativeLmdbQuerySource source) {
			List<BindingSet> rows = entryBuffer;
			if (rows == null) {
				synchronized (this) {
					rows = entryBuffer;
					if (rows == null) {
						rows = drain(prepared, input, source);
						entryBuffer = rows;
					}
				}
			}
			return rows;
		}

		List<BindingSet> keyedRowsBounded(IslandEvaluationState prepared, BindingSet key, BindingSet input,
				NativeLmdbQuerySource source) {
			List<BindingSet> existing = keyedBuffers.get(key);
			if (existing != null) {
				return existing;
			}
			// Once MEMO_MAX_KEYS keys are stored, new keys get null, while keys already stored
			// still hit.
			if (keyedBuffers.size() >= MEMO_MAX_KEYS) {
				return null;
			}
			return keyedBuffers.computeIfAbsent(key, k -> drain(prepared, input, source));
		}

		private List<BindingSet> drain(IslandEvaluationState prepared, BindingSet input,
				NativeLmdbQuerySource source) {
			List<BindingSet> rows = new ArrayList<>();
			try (SyntheticValueSource.EvaluationScope ignored = SyntheticValueSource.attachEvaluation(source);
					CloseableIteration<BindingSet> iteration = prepared.evaluate(input, source)) {
				while (iteration.hasNext()) {
					// Each result is copied into its own QueryBindingSet before buffering.
					rows.add(new QueryBindingSet(iteration.next()));
				}
			}
			return rows;
		}
	}

	private static final class MaterializationKey {
		private final GenericEvalPlan plan;
		private final NativeLmdbQuerySource source;
		private final QueryBindingSet base;
		private final RowState.LateralOccurrence occurrence;

		MaterializationKey(GenericEvalPlan plan, NativeLmdbQuerySource source, QueryBindingSet base,
				RowState.LateralOccurrence occurrence) {
			this.plan = plan;
			this.source = source;
			this.base = base;
			this.occurrence = occurrence;
		}

		@Override
		public boolean equals(Object other) {
			if (other instanceof MaterializationKey) {
				MaterializationKey key = (MaterializationKey) other;
				// Plan, source and occurrence compare by identity and base by value, matching
				// hashCode's use of identityHashCode.
				return plan == key.plan && source == key.source
						&& occurrence == key.occurrence && base.equals(key.base);
			}
			return false;
		}

		@Override
		public int hashCode() {
			int result = 31 * System.identityHashCode(plan) + System.identityHashCode(source);
			result = 31 * result + System.identityHashCode(occurrence);
			return 31 * result + base.hashCode();
		}
	}
}
