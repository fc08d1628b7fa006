package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.ProjectionIterator;

/**
 * A projection: the rows of its argument with the projected variables only. A sub-select that inherits the graph of
 * an enclosing GRAPH clause gets that graph as its parameter.
 */
public class ProjectionQueryEvaluationStep implements QueryEvaluationStep {

	private final Projection projection;
	private final QueryEvaluationStep arg;
	private final QueryEvaluationContext context;

	public ProjectionQueryEvaluationStep(Projection projection, QueryEvaluationStep arg,
			QueryEvaluationContext context) {
		this.projection = projection;
		this.arg = arg;
		this.context = context;
	}

	/**
	 * The input of the projection's argument: the input with the inherited graph parameter bound to the graph of the
	 * enclosing GRAPH clause, where the projection has one and the input knows that graph.
	 */
	public static BindingSet withInheritedGraphInput(Projection projection, BindingSet input,
			QueryEvaluationContext context) {
		String parameter = projection.getInheritedGraphParameter();
		Var caller = projection.getProjectionContext();
		if (parameter == null || caller == null) {
			return input;
		}
		Value graph = caller.hasValue() ? caller.getValue() : input.getValue(caller.getName());
		if (graph == null) {
			return input;
		}
		MutableBindingSet extended = context.createBindingSet(input);
		extended.setBinding(parameter, graph);
		return extended;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return new ProjectionIterator(projection,
				arg.evaluate(withInheritedGraphInput(projection, bindings, context)), bindings, context);
	}
}
