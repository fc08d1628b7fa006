package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.AbstractAggregateOperator;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.BNodeGenerator;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;

/**
 * Evaluates, once at planning time, every value expression whose operands are all constants and replaces it by its
 * value. Expressions that give a new value on each call (functions that are not safe to fold at planning time, such
 * as RAND() or NOW(), BNODE(), aggregates, sub-queries) are left as they are, and so is an expression whose
 * evaluation fails: it fails again when it runs.
 */
public class ConstantOptimizer implements QueryOptimizer {

	private final EvaluationStrategy strategy;
	private final BindingSet bindings;

	public ConstantOptimizer(EvaluationStrategy strategy, BindingSet bindings) {
		this.strategy = strategy;
		this.bindings = bindings;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		if (strategy == null) {
			return;
		}
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				super.meetNode(node);
				if (node instanceof ValueExpr && node.getParentNode() != null && isFoldable(node)
						&& operandsConstant(node)) {
					try {
						Value value = strategy.evaluate((ValueExpr) node, ConstantOptimizer.this.bindings);
						if (value != null) {
							node.replaceWith(new ValueConstant(value));
						}
					} catch (QueryEvaluationException e) {
						// left in place: it fails again, with the same error, when it runs
					}
				}
			}
		});
	}

	private boolean isFoldable(QueryModelNode node) {
		if (node instanceof Var || node instanceof ValueConstant || node instanceof BNodeGenerator
				|| node instanceof AbstractAggregateOperator || node instanceof AggregateFunctionCall
				|| node instanceof SubQueryValueOperator) {
			return false;
		}
		if (node instanceof FunctionCall call) {
			Function function = QueryEvaluationUtility.resolveFunction(call).orElse(null);
			return function != null
					&& QueryEvaluationUtility.isSafeForPlanConstantFolding(function, strategy.getQueryExecutionPolicy());
		}
		return true;
	}

	private static boolean operandsConstant(QueryModelNode node) {
		boolean[] constant = { true };
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				if (!(child instanceof ValueConstant || child instanceof Var && ((Var) child).hasValue())) {
					constant[0] = false;
				}
			}
		});
		return constant[0];
	}
}
