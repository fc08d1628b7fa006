package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Generic-fallback descriptor for one fragment the native matcher does not plan. It works on a clone of the
 * fragment with its functions pinned, snapshots the strategy's value positions for that clone, and precompiles the
 * fragment inside that position snapshot.
 */
@Experimental
final class GenericSubplanDescriptor {

	/**
	 * A clone of the caller's fragment with functions pinned. The caller's tree is never modified
	 * here.
	 */
	private final QueryModelNode pinnedExpr;
	private final boolean shareableAcrossEvaluations;
	private final boolean repeatable;
	private final boolean mappingParameterized;
	private final NativeTupleFacts facts;
	private final LmdbNativeEvaluationStrategy positionOwner;
	private final NativeValuePositionAnalysis valuePositions;

	private GenericSubplanDescriptor(QueryModelNode pinnedExpr, boolean shareableAcrossEvaluations, boolean repeatable,
			boolean mappingParameterized, NativeTupleFacts facts, LmdbNativeEvaluationStrategy positionOwner,
			NativeValuePositionAnalysis valuePositions) {
		this.pinnedExpr = pinnedExpr;
		this.shareableAcrossEvaluations = shareableAcrossEvaluations;
		this.repeatable = repeatable;
		this.mappingParameterized = mappingParameterized;
		this.facts = facts;
		this.positionOwner = positionOwner;
		this.valuePositions = valuePositions;
	}

	static GenericSubplanDescriptor create(QueryModelNode expr) {
		return create(expr, null);
	}

	/** Builds the descriptor under a pre-analyzed position snapshot owned by {@code strategy}. */
	static GenericSubplanDescriptor create(QueryModelNode expr, LmdbNativeEvaluationStrategy strategy,
			NativeValuePositionAnalysis valuePositions) {
		// Without a strategy there is no position snapshot. Otherwise the build runs under
		// valuePositions, so the copy below reads them.
		return strategy == null ? create(expr)
				: strategy.withValuePositions(valuePositions, () -> create(expr, strategy));
	}

	static GenericSubplanDescriptor create(QueryModelNode expr, LmdbNativeEvaluationStrategy strategy) {
		QueryModelNode pinned = expr.clone();
		// Lexical scopes are carried from the original onto the clone.
		NativeGraphFusion.preserveLexicalScopes(expr, pinned);
		// Positions are copied onto the clone before functions are pinned. The pinned result then
		// replaces the clone.
		NativeValuePositionAnalysis positions = strategy == null ? null
				: strategy.copyValuePositions(expr, pinned);
		pinned = QueryEvaluationUtility.pinFunctions(pinned);
		if (pinned instanceof TupleExpr) {
			NativeTupleFacts facts = NativeTupleFacts.of((TupleExpr) pinned);
			return new GenericSubplanDescriptor(pinned, facts.shareableAcrossEvaluations(), facts.repeatable(),
					facts.mappingParameterized(), facts, strategy, positions);
		}
		// Value expressions have no tuple facts; a subplan is shareable only if it is repeatable and holds no
		// query-scoped-state node.
		boolean repeatable = QueryEvaluationUtility.isRepeatable(pinned);
		boolean shareable = repeatable && !NativeTupleFacts.containsQueryScopedState(pinned);
		// Value expressions are never mapping-parameterized and carry no facts.
		return new GenericSubplanDescriptor(pinned, shareable, repeatable, false, null, strategy, positions);
	}

	<T> T prepare(Supplier<T> factory) {
		// Runs the factory directly when no strategy owned the snapshot.
		return positionOwner == null ? factory.get() : positionOwner.withValuePositions(valuePositions, factory);
	}

	/** Precompiles the tuple fragment under the captured position snapshot. */
	QueryEvaluationStep precompile(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		// The given strategy runs under this descriptor's snapshot. It requires a TupleExpr
		// fragment; precompileValue requires a ValueExpr, and the cast fails otherwise.
		return strategy.withValuePositions(valuePositions,
				() -> strategy.precompile((TupleExpr) pinnedExpr(), context));
	}

	/** Precompiles a value expression under the captured position snapshot. */
	QueryValueEvaluationStep precompileValue(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		return strategy.withValuePositions(valuePositions,
				() -> strategy.precompile((ValueExpr) pinnedExpr(), context));
	}

	/** Precompiles the tuple fragment through the strategy's generic path, under the captured snapshot. */
	QueryEvaluationStep genericPrecompile(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		return strategy.withValuePositions(valuePositions,
				() -> strategy.genericPrecompile((TupleExpr) pinnedExpr(), context));
	}

	@SuppressWarnings("unchecked")
	<T extends QueryModelNode> T pinnedExpr() {
		return (T) pinnedExpr;
	}

	boolean shareableAcrossEvaluations() {
		return shareableAcrossEvaluations;
	}

	boolean repeatable() {
		return repeatable;
	}

	boolean mappingParameterized() {
		return mappingParameterized;
	}

	NativeTupleFacts facts() {
		return facts;
	}
}
