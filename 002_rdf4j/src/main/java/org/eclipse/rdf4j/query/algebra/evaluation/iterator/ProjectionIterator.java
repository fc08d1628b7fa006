package org.eclipse.rdf4j.query.algebra.evaluation.iterator;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.ProjectionElemList;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;

/**
 * The rows of a projection: each row keeps the projected variables, under their aliases. A projected variable that
 * the row leaves unbound keeps the value that the bindings from outside give it.
 */
public class ProjectionIterator extends ConvertingIteration<BindingSet, BindingSet> {

	private final ProjectionElemList elements;
	private final BindingSet parentBindings;
	private final QueryEvaluationContext context;

	public ProjectionIterator(Projection projection, CloseableIteration<BindingSet> iter, BindingSet parentBindings,
			QueryEvaluationContext context) {
		this(projection.getProjectionElemList(), iter, parentBindings, context);
	}

	public ProjectionIterator(ProjectionElemList elements, CloseableIteration<BindingSet> iter,
			BindingSet parentBindings, QueryEvaluationContext context) {
		super(iter);
		this.elements = elements;
		this.parentBindings = parentBindings;
		this.context = context;
	}

	@Override
	protected BindingSet convert(BindingSet row) {
		return project(elements, row, parentBindings, context);
	}

	public static BindingSet project(ProjectionElemList elements, BindingSet row, BindingSet parentBindings,
			QueryEvaluationContext context) {
		MutableBindingSet result = context.createBindingSet();
		for (ProjectionElem elem : elements.getElements()) {
			String target = elem.getProjectionAlias().orElse(elem.getName());
			Value value = row.getValue(elem.getName());
			if (value == null) {
				value = parentBindings.getValue(target);
			}
			if (value != null) {
				result.setBinding(target, value);
			}
		}
		return result;
	}

	/**
	 * Whether a projection encloses the expression, in its query tree or around the part of the query that the
	 * context prepares.
	 */
	public static boolean hasEnclosingProjection(TupleExpr expression, QueryEvaluationContext context) {
		for (QueryModelNode node = expression.getParentNode(); node != null; node = node.getParentNode()) {
			if (node instanceof Projection) {
				return true;
			}
		}
		return context != null && context.hasEnclosingProjection();
	}
}
