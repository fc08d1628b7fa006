package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/**
 * Runtime wrapper for a fused GRAPH plan whose selectors may be bound to a default-graph alias. A binding to such an
 * alias is evaluated by the semantic alternative, every other binding by the fused plan.
 */
final class NativeGraphAliasGuardStep implements QueryEvaluationStep, LmdbNativePhysicalPlan {
	private final QueryEvaluationStep fused;
	private final Set<String> selectors;
	private final Supplier<QueryEvaluationStep> semanticCompiler;
	private volatile QueryEvaluationStep semantic;

	NativeGraphAliasGuardStep(QueryEvaluationStep fused, Set<String> selectors,
			Supplier<QueryEvaluationStep> semanticCompiler) {
		this.fused = fused;
		this.selectors = selectors;
		this.semanticCompiler = semanticCompiler;
	}

	/**
	 * An unbound selector has no value, is not an alias, and so goes to the fused plan.
	 */
	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		for (String selector : selectors) {
			if (NativeGraphFusion.isDefaultAlias(bindings.getValue(selector))) {
				return semantic().evaluate(bindings);
			}
		}
		return fused.evaluate(bindings);
	}

	/**
	 * Double-checked lazy init: the volatile field publishes the compiled step once. A null result
	 * is not cached, so a later call tries compiling again.
	 */
	private QueryEvaluationStep semantic() {
		QueryEvaluationStep current = semantic;
		if (current == null) {
			synchronized (this) {
				current = semantic;
				if (current == null) {
					// The fallback is compiled lazily, with GRAPH fusion disabled.
					current = NativeGraphFusion.withSemanticBoundaries(semanticCompiler);
					if (current == null) {
						throw new IllegalStateException("fused GRAPH plan has no semantic alternative");
					}
					semantic = current;
				}
			}
		}
		return current;
	}

	@Override
	public String nativePhysicalPlan() {
		return "GraphAliasGuard(selectors=" + selectors + ", "
				+ (fused instanceof LmdbNativePhysicalPlan physical
						? physical.nativePhysicalPlan()
						: fused.getClass().getSimpleName())
				+ ")";
	}

	/**
	 * Only the fused plan is previewed. The semantic alternative may never be compiled.
	 */
	@Override
	public void explainStrategies() {
		LmdbNativeStrategyPreview.inspect(fused);
	}
}
