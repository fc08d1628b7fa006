/*
 * Accepts a row when a compiled value evaluator returns a bound value whose effective boolean
 * value is true, and reports a fixed read mask for batching. The first constructor fixes one
 * evaluator for every row; the second defers compilation, asking the row's execution context for a
 * step built from the descriptor. Only when the row has no such context does it compile a single
 * shared fallback, on first use.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

@Experimental
final class NativeValueOutcomeBooleanFilter implements NativeBooleanFilter {

	private final NativeBindingSetValueEvaluator evaluator;
	private final long readMask;
	private final GenericSubplanDescriptor descriptor;
	private final Function<NativeExecutionContext, NativeBindingSetValueEvaluator> perEvaluationCompile;
	private final Supplier<NativeBindingSetValueEvaluator> sharedFallbackCompile;
	/**
	 * Volatile so the double-checked lazy initialisation in resolveEvaluator publishes a fully
	 * built evaluator to other threads.
	 */
	private volatile NativeBindingSetValueEvaluator sharedFallback;

	NativeValueOutcomeBooleanFilter(NativeBindingSetValueEvaluator evaluator, long readMask) {
		this.evaluator = evaluator;
		this.readMask = readMask;
		this.descriptor = null;
		this.perEvaluationCompile = null;
		this.sharedFallbackCompile = null;
	}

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
		// Only synthetic sources carry an execution context; any other source evaluates with a
		// null context.
		NativeExecutionContext executionContext = row.source instanceof SyntheticValueSource synthetic
				? synthetic.executionContext()
				: null;
		NativeValueOutcome outcome = resolveEvaluator(row).evaluate(row.view, executionContext);
		// An unbound outcome is rejected, and so is a value with no effective boolean value,
		// because the empty Optional falls back to false.
		return outcome.isBound() && QueryEvaluationUtility.getEffectiveBooleanValue(outcome.value()).orElse(false);
	}

	private NativeBindingSetValueEvaluator resolveEvaluator(RowState row) {
		if (evaluator != null) {
			return evaluator;
		}
		if (row.source instanceof SyntheticValueSource) {
			NativeExecutionContext context = ((SyntheticValueSource) row.source).executionContext();
			if (context != null) {
				// The context receives the descriptor plus a supplier, so compilation against this
				// context happens only if the context invokes it.
				return context.genericStep(
						descriptor,
						() -> perEvaluationCompile.apply(context));
			}
		}
		// lazily compiled once and shared when no per-evaluation context is available
		NativeBindingSetValueEvaluator shared = sharedFallback;
		if (shared == null) {
			synchronized (this) {
				// Re-read under the lock so that two threads racing past the first null check
				// compile the fallback only once.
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
}
