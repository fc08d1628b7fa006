/*
 * Turns a value expression into an evaluator, taking the first form that fits. The first is a
 * scalar-subquery evaluator. The second builds its step per evaluation, used when the expression's
 * subplan descriptor is not shareable across evaluations. The third is one precompiled step reused
 * by every call. Each evaluator maps a ValueExprEvaluationException to NativeValueOutcome.ERROR
 * and attaches the execution context's evaluation source to SyntheticValueSource for the duration
 * of the call.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * Compiles a scalar expression into an evaluator over binding sets.
 */
final class NativeBindingSetValueCompiler {

	private NativeBindingSetValueCompiler() {
	}

	static NativeBindingSetValueEvaluator compile(
			ValueExpr expression,
			LmdbNativeEvaluationStrategy strategy,
			QueryEvaluationContext context) {
		// A non-null result from tryCompile takes precedence over both generic forms.
		var scalarSubquery = NativeScalarSubqueryValueEvaluator.tryCompile(expression, strategy, context);
		if (scalarSubquery != null) {
			return scalarSubquery;
		}
		GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(expression, strategy);
		if (!descriptor.shareableAcrossEvaluations()) {
			return new EvaluationScopedValueEvaluator(descriptor, strategy, context);
		}
		// Shareable expressions are precompiled once here, and the step is captured by the
		// returned evaluator.
		QueryValueEvaluationStep valueStep = strategy.precompile(expression, context);
		return new NativeBindingSetValueEvaluator() {
			@Override
			public NativeValueOutcome evaluate(BindingSet bindings) {
				return evaluate(bindings, null);
			}

			@Override
			public NativeValueOutcome evaluate(BindingSet bindings, NativeExecutionContext executionContext) {
				var source = executionContext == null ? null : executionContext.evaluationSource();
				// try-with-resources ends the attachment after the step returns or throws. Without
				// a context, null is passed.
				try (var ignored = SyntheticValueSource.attachEvaluation(source)) {
					try {
						return NativeValueOutcome.bound(valueStep.evaluate(bindings));
					} catch (ValueExprEvaluationException e) {
						return NativeValueOutcome.ERROR;
					}
				}
			}
		};
	}

	/**
	 * Defers precompilation to evaluation time. With an execution context, the step comes from
	 * genericStep, keyed by the descriptor and built against a context-scoped
	 * QueryEvaluationContext. Without a context, it is precompiled on every call.
	 */
	private static final class EvaluationScopedValueEvaluator implements NativeBindingSetValueEvaluator {
		private final GenericSubplanDescriptor descriptor;
		private final LmdbNativeEvaluationStrategy strategy;
		private final QueryEvaluationContext compileContext;

		private EvaluationScopedValueEvaluator(GenericSubplanDescriptor descriptor,
				LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext compileContext) {
			this.descriptor = descriptor;
			this.strategy = strategy;
			this.compileContext = compileContext;
		}

		@Override
		public NativeValueOutcome evaluate(BindingSet bindings) {
			return evaluate(bindings, null);
		}

		@Override
		public NativeValueOutcome evaluate(BindingSet bindings, NativeExecutionContext executionContext) {
			QueryValueEvaluationStep valueStep = executionContext == null
					? descriptor.precompileValue(strategy, compileContext)
					: executionContext.genericStep(descriptor, () -> {
						var scoped = executionContext.genericContext(compileContext, strategy);
						return descriptor.precompileValue(strategy, scoped);
					});
			var source = executionContext == null ? null : executionContext.evaluationSource();
			try (var ignored = SyntheticValueSource.attachEvaluation(source)) {
				try {
					return NativeValueOutcome.bound(valueStep.evaluate(bindings));
				} catch (ValueExprEvaluationException e) {
					return NativeValueOutcome.ERROR;
				}
			}
		}
	}
}
