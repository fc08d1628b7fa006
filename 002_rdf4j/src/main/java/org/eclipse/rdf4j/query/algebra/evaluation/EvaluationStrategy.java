package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.federation.FederatedServiceResolver;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * Evaluates query models against a triple source: optimizes a tree, prepares it into evaluation steps and runs them.
 */
public interface EvaluationStrategy {

	/**
	 * Runs the optimizer pipeline on the tree and returns the tree to evaluate.
	 */
	TupleExpr optimize(TupleExpr expr, EvaluationStatistics evaluationStatistics, BindingSet bindings);

	/**
	 * Prepares the tree for evaluation in a context of its own.
	 */
	QueryEvaluationStep precompile(TupleExpr expr);

	QueryEvaluationStep precompile(TupleExpr expr, QueryEvaluationContext context);

	QueryValueEvaluationStep precompile(ValueExpr expr, QueryEvaluationContext context)
			throws QueryEvaluationException;

	/**
	 * The solutions of the tree, given the bindings from outside.
	 */
	default CloseableIteration<BindingSet> evaluate(TupleExpr expr, BindingSet bindings)
			throws QueryEvaluationException {
		return precompile(expr).evaluate(bindings);
	}

	Value evaluate(ValueExpr expr, BindingSet bindings) throws QueryEvaluationException;

	void setOptimizerPipeline(QueryOptimizerPipeline pipeline);

	void setFederatedServiceResolver(FederatedServiceResolver resolver);

	boolean isTrackResultSize();

	void setTrackResultSize(boolean trackResultSize);

	boolean isTrackTime();

	void setTrackTime(boolean trackTime);

	Supplier<CollectionFactory> getCollectionFactory();

	void setCollectionFactory(Supplier<CollectionFactory> collectionFactory);

	QueryEvaluationMode getQueryEvaluationMode();

	void setQueryEvaluationMode(QueryEvaluationMode queryEvaluationMode);

	QueryExecutionPolicy getQueryExecutionPolicy();

	void setQueryExecutionPolicy(QueryExecutionPolicy queryExecutionPolicy);
}
