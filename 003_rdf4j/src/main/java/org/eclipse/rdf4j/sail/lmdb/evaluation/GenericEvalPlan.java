package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;

/**
 * Shared terminal implementation for {@link SlotPlan} islands that are evaluated through a generic subplan. The
 * SlotPlan pipeline remains the native row substrate, while this class opens the subplan against a scratch context and
 * bridges its bindings to and from a {@link RowState}.
 */
@Experimental
final class GenericEvalPlan implements SlotPlan {
	static final String FORCE_REUSE_MODE = "rdf4j.lmdb.islands.forceReuseMode";
	static final String MEMO_FLAG = "rdf4j.lmdb.islands.memo.enabled";
	/**
	 * Once this many distinct keys are buffered, rows with a new key are evaluated live instead of
	 * growing the memo.
	 */
	static final int MEMO_MAX_KEYS = 256;

	final GenericSubplanDescriptor descriptor;

	final String nodeName;
	final int[] outSlots;
	final String[] outNames;

	// The subplan touches at most these variable names, so the binding subset relevant to it is exactly what
	// buffering may be keyed on.
	final Set<String> varNames;

	/**
	 * Has one bit per produced slot, e.g. outSlots {1, 3} gives 0b1010 = 10. Slots must lie in
	 * 0..63, because Java takes the shift distance mod 64, so slot 64 would alias bit 0.
	 */
	final long producedMask;

	/** The strategy that runs the subplan. */
	final LmdbNativeEvaluationStrategy strategy;

	/** The shared evaluation context the scratch context is derived from. */
	final QueryEvaluationContext compileContext;

	private final boolean serviceJoinOperand;

	/**
	 * @param outSlots       produced variable slots
	 * @param outNames       variable names each produced slot reads from the subplan's binding set
	 * @param nodeName       short identifier for {@code toString}
	 * @param varNames       every variable name the subplan can observe
	 * @param strategy       the strategy that runs the subplan
	 * @param compileContext the shared evaluation context the scratch context is derived from
	 */
	GenericEvalPlan(GenericSubplanDescriptor descriptor, String nodeName, int[] outSlots, String[] outNames,
			Set<String> varNames, LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext compileContext) {
		this(descriptor, nodeName, outSlots, outNames, varNames, strategy, compileContext, false);
	}

	GenericEvalPlan(GenericSubplanDescriptor descriptor, String nodeName, int[] outSlots, String[] outNames,
			Set<String> varNames, LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext compileContext,
			boolean serviceJoinOperand) {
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
		this.serviceJoinOperand = serviceJoinOperand;
	}

	@Override
	public long producedMask() {
		return producedMask;
	}

	@Override
	public RowCursor open(RowState row) throws IOException {
		LmdbNativeAggregateCompiler.ISLAND_OPENS.incrementAndGet();

		NativeExecutionContext execution = executionContext(row);
		IslandEvaluationState prepared;
		try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			// The compiled step is looked up in the execution context by descriptor, with prepare
			// supplied as the factory, so it is not rebuilt for every row.
			prepared = execution.genericStep(descriptor, () -> new IslandEvaluationState(prepare(execution)));
		}

		// The input is read from the row before any scratch rows land in it, so the subplan sees the outer values.
		QueryBindingSet input;
		try (var ignored = SyntheticValueSource.attachEvaluation(row.source)) {
			input = snapshotInput(row);
		}

		// A mapping-parameterized subplan is always evaluated against this row's input.
		if (descriptor.mappingParameterized()) {
			try {
				return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
			} catch (RuntimeException failure) {
				throw normalizeServiceFailure(failure);
			}
		}

		// The property is read on every open, so changing it takes effect for rows opened
		// afterwards.
		String forced = System.getProperty(FORCE_REUSE_MODE);
		if (!correlated(row)) {
			// REEVALUATE_PER_INPUT forces the re-evaluate path even when the
			// subplan is input-independent.
			if ("REEVALUATE_PER_INPUT".equals(forced) && descriptor.repeatable()) {
				return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
			}
			// Nothing in the input reaches the subplan's variables, so its result is the same for every row this plan
			// sees. It is drained once on the first row and the bindings are replayed.
			IslandMaterializationState materialized = materializationState(execution, row);
			// Only the first row's input is used to drain the buffer. Reusing that buffer for
			// later rows is sound only because the input is uncorrelated.
			return new IslandCursor(this, row, null, materialized.entryRows(prepared, input, row.source).iterator());
		}

		// The input reaches the subplan's variables, so its result depends on their values. It can still be drained
		// once per distinct value of the variables the subplan can see, up to a bounded number of keys.
		if (memoEligible(forced)) {
			IslandMaterializationState materialized = materializationState(execution, row);
			// A null result means the memo is full, so evaluation falls through to the live path.
			List<BindingSet> rows = materialized.keyedRowsBounded(prepared, relevantInput(input), input, row.source);
			if (rows != null) {
				return new IslandCursor(this, row, null, rows.iterator());
			}
		}

		return new IslandCursor(this, row, prepared.evaluate(input, row.source), null);
	}

	/**
	 * Applies only to service join operands, where other runtime failures are wrapped as
	 * QueryEvaluationException. Cancellations and replay safepoint failures pass through unchanged
	 * so they keep their meaning.
	 */
	RuntimeException normalizeServiceFailure(RuntimeException failure) {
		if (serviceJoinOperand
				&& !(failure instanceof QueryEvaluationException)
				&& !(failure instanceof KernelQueryCancelledException)
				&& !(failure instanceof CancellationException)
				&& !QueryExecutionContext.isReplaySafepointFailure(failure)) {
			return new QueryEvaluationException(failure);
		}
		return failure;
	}

	private IslandMaterializationState materializationState(NativeExecutionContext execution, RowState row) {
		RowState.LateralOccurrence occurrence = row.activeLateralOccurrence();
		// The key holds a copy of the base bindings, so later changes to row.base cannot alter its
		// equality or hash. Buffers are therefore never shared across different bases, sources or
		// lateral occurrences.
		MaterializationKey key = new MaterializationKey(this, row.source, new QueryBindingSet(row.base), occurrence);
		if (occurrence != null) {
			// State for a lateral occurrence is held by that occurrence; otherwise it is held for
			// the whole execution.
			return occurrence.state(key, IslandMaterializationState::new);
		}
		return execution.nativeState(key, IslandMaterializationState::new);
	}

	/** Whether the per-key memo may cache this subplan's rows at all. */
	private boolean memoEligible(String forced) {
		// The parity mode turns caching off wholesale.
		if ("REEVALUATE_PER_INPUT".equals(forced)) {
			return false;
		}
		NativeTupleFacts facts = descriptor.facts();
		// Caching is only sound when the subplan is repeatable, not mapping-parameterized and cannot raise a
		// query-fatal error.
		boolean legal = facts != null && facts.repeatable()
				&& !facts.mappingParameterized() && !facts.mayRaiseQueryFatalError();
		if (!legal) {
			return false;
		}
		// The memo is on by default and only an explicit "false" turns it off. MEMOIZE_BY_KEY
		// enables it whatever the flag says.
		return "MEMOIZE_BY_KEY".equals(forced) || !"false".equals(System.getProperty(MEMO_FLAG));
	}

	/** The slice of an input that the subplan can possibly observe. */
	private QueryBindingSet relevantInput(QueryBindingSet input) {
		// Leaving out variables the subplan cannot see lets rows that differ only in those
		// variables share one buffer.
		QueryBindingSet key = new QueryBindingSet(input.size());
		for (Binding binding : input) {
			if (varNames.contains(binding.getName())) {
				key.setBinding(binding);
			}
		}
		return key;
	}

	/**
	 * Returns the per-evaluation execution context of the row's source; generic islands cannot be evaluated without
	 * one.
	 */
	private NativeExecutionContext executionContext(RowState row) {
		if (row.source instanceof SyntheticValueSource sv) {
			NativeExecutionContext context = sv.executionContext();
			if (context != null) {
				return context;
			}
		}
		throw new IllegalStateException(
				"generic island evaluated without a per-evaluation execution context");
	}

	/**
	 * Whether the input row binds any variable the subplan reads. Bindings the subplan never sees cannot change its
	 * result and are ignored, so they must not defeat the reuse.
	 */
	private boolean correlated(RowState row) {
		// Base bindings are left out here because they are already part of the materialization
		// key.
		long extra = row.boundMask() & ~row.baseBindingMask;
		String[] slotNames = row.layout.slotNames();
		// Visits each set bit once, e.g. 0b1010 yields slot 1 and then slot 3.
		while (extra != 0L) {
			// Read the lowest-set bit for the slot, then clear it.
			int slot = Long.numberOfTrailingZeros(extra);
			extra &= extra - 1L;
			if (varNames.contains(slotNames[slot])) {
				return true;
			}
		}
		return false;
	}

	/** Compiles the subplan against a context scoped to the given execution. */
	private QueryEvaluationStep prepare(NativeExecutionContext execution) {
		QueryEvaluationContext scoped = execution.genericContext(compileContext, strategy);
		return descriptor.precompile(strategy, scoped);
	}

	/** Renders the parent row's currently bound row-variables as a scratch binding set for the subplan. */
	private QueryBindingSet snapshotInput(RowState row) {
		// Starts from the base bindings and adds only the slots bound beyond them.
		QueryBindingSet input = new QueryBindingSet(row.base);
		long extra = row.boundMask() & ~row.baseBindingMask;
		String[] slotNames = row.layout.slotNames();
		while (extra != 0L) {
			// Read the lowest-set bit for the slot, then clear it.
			int slot = Long.numberOfTrailingZeros(extra);
			extra &= extra - 1L;
			Value value = row.source.lazyValue(row.slots[slot], row.layout.positionMask(slot));
			// A slot whose value does not resolve is left unbound in the input.
			if (value != null) {
				input.setBinding(slotNames[slot], value);
			}
		}
		return input;
	}

	/**
	 * The cast holds for any row that got through open, since executionContext rejects every other
	 * kind of source.
	 */
	long idOfOrIntern(RowState row, Value value, int targetSlot) {
		// Values the subplan hands back are interned with the target slot's position mask.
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
			try (var ignored = SyntheticValueSource.attachEvaluation(source)) {
				return step.evaluate(input);
			}
		}
	}

	/**
	 * Holds drained rows for one materialization key. entryBuffer is volatile so the
	 * double-checked lock publishes a fully built list.
	 */
	static final class IslandMaterializationState {
		private volatile List<BindingSet> entryBuffer;
		private final Map<BindingSet, List<BindingSet>> keyedBuffers = new ConcurrentHashMap<>();

		List<BindingSet> entryRows(IslandEvaluationState prepared, BindingSet input, NativeLmdbQuerySource source) {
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

		List<BindingSet> keyedRowsBounded(
				IslandEvaluationState prepared,
				BindingSet key,
				BindingSet input,
				NativeLmdbQuerySource source) {
			List<BindingSet> existing = keyedBuffers.get(key);
			if (existing != null) {
				return existing;
			}
			if (keyedBuffers.size() >= MEMO_MAX_KEYS) {
				return null;
			}
			// If drain throws, ConcurrentHashMap records no mapping, so a later row retries that
			// key.
			return keyedBuffers.computeIfAbsent(key, k -> drain(prepared, input, source));
		}

		private List<BindingSet> drain(IslandEvaluationState prepared, BindingSet input,
				NativeLmdbQuerySource source) {
			List<BindingSet> rows = new ArrayList<>();
			try (var ignored = SyntheticValueSource.attachEvaluation(source);
					CloseableIteration<BindingSet> iteration = prepared.evaluate(input, source)) {
				while (iteration.hasNext()) {
					// Each binding set is copied so the buffered rows do not depend on objects the
					// iteration may reuse.
					rows.add(new QueryBindingSet(iteration.next()));
				}
			}
			return rows;
		}
	}

	/**
	 * Plan, source and occurrence compare by identity and base by value. A null occurrence hashes
	 * to 0.
	 */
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
			if (!(other instanceof MaterializationKey key)) {
				return false;
			}
			return plan == key.plan && source == key.source && occurrence == key.occurrence
					&& base.equals(key.base);
		}

		@Override
		public int hashCode() {
			int result = System.identityHashCode(plan);
			result = 31 * result + System.identityHashCode(source);
			result = 31 * result + System.identityHashCode(occurrence);
			return 31 * result + base.hashCode();
		}
	}
}
