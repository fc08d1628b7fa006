/*
 * Describes a query expression so it can be compiled later against any context. create clones the
 * expression, pins its prepared functions in the clone, carries lexical scopes over, and copies
 * value-position analysis onto the clone when a position owner is given. Repeatable, shareable and
 * mapping-parameterized flags come from NativeTupleFacts for tuple expressions, or are worked out
 * directly for value expressions. Each compile method runs the strategy's precompile inside
 * withValuePositions whenever both strategy and positions are non-null.
 */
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

/** Context-free description of a generic subplan: a pinned copy of the expression plus its evaluation facts. */
@Experimental
final class GenericSubplanDescriptor {
	private final QueryModelNode pinnedExpr;
	private final boolean shareableAcrossEvaluations;
	private final boolean repeatable;
	private final boolean mappingParameterized;
	private final NativeTupleFacts facts;
	private final LmdbNativeEvaluationStrategy positionOwner;
	private final NativeValuePositionAnalysis valuePositions;

	private GenericSubplanDescriptor(QueryModelNode pinnedExpr, boolean shareableAcrossEvaluations,
			boolean repeatable, boolean mappingParameterized,
			NativeTupleFacts facts, LmdbNativeEvaluationStrategy positionOwner,
			NativeValuePositionAnalysis valuePositions) {
		this.pinnedExpr = pinnedExpr;
		this.shareableAcrossEvaluations = shareableAcrossEvaluations;
		this.repeatable = repeatable;
		this.mappingParameterized = mappingParameterized;
		this.facts = facts;
		this.positionOwner = positionOwner;
		this.valuePositions = valuePositions;
	}

	/**
	 * Passes a null owner, so the descriptor carries no value positions and later compiles run
	 * without withValuePositions.
	 */
	static GenericSubplanDescriptor create(QueryModelNode expr) {
		return create(expr, null);
	}

	static GenericSubplanDescriptor create(QueryModelNode expr, LmdbNativeEvaluationStrategy positionOwner,
			NativeValuePositionAnalysis valuePositions) {
		// The whole cloning and analysis runs under the supplied positions, so the copy made
		// inside create reads from them; if either argument is null it is a plain create.
		return prepareAtPositions(positionOwner, valuePositions, () -> create(expr, positionOwner));
	}

	static GenericSubplanDescriptor create(QueryModelNode expr, LmdbNativeEvaluationStrategy positionOwner) {
		// Pinning is applied to a clone, and preserveLexicalScopes then links the clone's scopes
		// back to expr.
		QueryModelNode pinnedExpr = QueryEvaluationUtility.pinPreparedFunctions(expr.clone());
		NativeGraphFusion.preserveLexicalScopes(expr, pinnedExpr);
		NativeValuePositionAnalysis valuePositions = positionOwner == null
				? null
				: positionOwner.copyValuePositions(expr, pinnedExpr);

		if (pinnedExpr instanceof TupleExpr tupleExpr) {
			NativeTupleFacts facts = NativeTupleFacts.of(tupleExpr);
			return new GenericSubplanDescriptor(pinnedExpr, facts.shareableAcrossEvaluations(),
					facts.repeatable(), facts.mappingParameterized(), facts, positionOwner, valuePositions);
		}

		// A value expression has no NativeTupleFacts, so facts stays null and mappingParameterized
		// is always false; it is shareable only when repeatable and free of query-scoped state.
		boolean repeatable = QueryEvaluationUtility.isRepeatable(pinnedExpr);
		boolean shareable = repeatable
				&& !NativeTupleFacts.containsQueryScopedState(pinnedExpr);
		return new GenericSubplanDescriptor(pinnedExpr, shareable, repeatable, false, null,
				positionOwner, valuePositions);
	}

	<T> T prepare(Supplier<T> preparation) {
		// Uses the owner captured at creation, unlike the precompile methods, which use the
		// strategy passed in.
		return prepareAtPositions(positionOwner, valuePositions, preparation);
	}

	QueryEvaluationStep precompile(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		// Casts to TupleExpr, so a descriptor built from a value expression fails here with a
		// ClassCastException.
		return prepareAtPositions(strategy, valuePositions,
				() -> strategy.precompile((TupleExpr) pinnedExpr(), context));
	}

	QueryValueEvaluationStep precompileValue(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		// The mirror of precompile: the cast requires that a value expression was pinned.
		return prepareAtPositions(strategy, valuePositions,
				() -> strategy.precompile((ValueExpr) pinnedExpr(), context));
	}

	QueryEvaluationStep genericPrecompile(LmdbNativeEvaluationStrategy strategy, QueryEvaluationContext context) {
		return prepareAtPositions(strategy, valuePositions,
				() -> strategy.genericPrecompile((TupleExpr) pinnedExpr(), context));
	}

	private static <T> T prepareAtPositions(LmdbNativeEvaluationStrategy strategy,
			NativeValuePositionAnalysis valuePositions, Supplier<T> preparation) {
		return strategy == null || valuePositions == null
				? preparation.get()
				: strategy.withValuePositions(valuePositions, preparation);
	}

	@SuppressWarnings("TypeParameterUnusedInFormals")
	<T extends QueryModelNode> T pinnedExpr() {
		// The caller picks T and the cast is unchecked, so a wrong choice fails where the result
		// is used.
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
