package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Native boolean filter backed by a {@link NativeBindingSetValueEvaluator}; a row passes when the evaluated value is
 * bound and its effective boolean value is true.
 */
@Experimental
final class NativeValueOutcomeBooleanFilter implements NativeBooleanFilter {
	private final NativeBindingSetValueEvaluator evaluator;
	private final long readMask;
	private final GenericSubplanDescriptor descriptor;
	private final Function<NativeExecutionContext, NativeBindingSetValueEvaluator> perEvaluationCompile;
	private final Supplier<NativeBindingSetValueEvaluator> sharedFallbackCompile;
	/**
	 * Volatile for the double-checked lazy initialisation below.
	 */
	private volatile NativeBindingSetValueEvaluator sharedFallback;

	NativeValueOutcomeBooleanFilter(NativeBindingSetValueEvaluator evaluator, long readMask) {
		this.evaluator = evaluator;
		this.readMask = readMask;
		this.descriptor = null;
		this.perEvaluationCompile = null;
		this.sharedFallbackCompile = null;
	}

	/**
	 * Rows from a {@link SyntheticValueSource} with an execution context use an evaluator compiled once per evaluation
	 * and cached in that context; all other rows use a shared fallback compiled lazily on first use.
	 */
	NativeValueOutcomeBooleanFilter(GenericSubplanDescriptor descriptor,
			Function<NativeExecutionContext, NativeBindingSetValueEvaluator> perEvaluationCompile,
			Supplier<NativeBindingSetValueEvaluator> sharedFallbackCompile, long readMask) {
		this.evaluator = null;
		this.readMask = readMask;
		this.descriptor = descriptor;
		this.perEvaluationCompile = perEvaluationCompile;
		this.sharedFallbackCompile = sharedFallbackCompile;
	}

	@Override
	public boolean accept(RowState row) {
		// Null for non-synthetic sources. The evaluator receives the same context used to choose
		// it.
		NativeExecutionContext context = row.source instanceof SyntheticValueSource
				? ((SyntheticValueSource) row.source).executionContext()
				: null;
		NativeValueOutcome outcome = resolveEvaluator(row).evaluate(row.view, context);
		// An unbound result or a value with no effective boolean value rejects the row.
		return outcome.isBound()
				&& QueryEvaluationUtility.getEffectiveBooleanValue(outcome.value()).orElse(false);
	}

	/**
	 * A fixed evaluator wins. Otherwise an execution context caches a per-evaluation evaluator
	 * under the descriptor. Without a context, the shared fallback is used.
	 */
	private NativeBindingSetValueEvaluator resolveEvaluator(RowState row) {
		if (evaluator != null) {
			return evaluator;
		}
		if (row.source instanceof SyntheticValueSource) {
			NativeExecutionContext context = ((SyntheticValueSource) row.source).executionContext();
			if (context != null) {
				return context.genericStep(descriptor,
						() -> perEvaluationCompile.apply(context));
			}
		}
		NativeBindingSetValueEvaluator shared = sharedFallback;
		// Compiled at most once per filter on success. If compilation throws, the field stays null
		// and the next row retries.
		if (shared == null) {
			synchronized (this) {
				shared = sharedFallback;
				if (shared == null) {
					shared = sharedFallbackCompile.get();
					sharedFallback = shared;
				}
			}
		}
		return shared;
	}

	@Override
	public long batchReadMask() {
		return readMask;
	}

	@Override
	public NativePredicateCapabilities capabilities() {
		return NativePredicateCapabilities.semantic(readMask);
	}
}
