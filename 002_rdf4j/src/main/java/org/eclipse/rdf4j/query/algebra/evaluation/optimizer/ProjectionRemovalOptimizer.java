package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.Set;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Removes a sub-select projection that sits directly under another projection and passes on every name of its
 * argument unrenamed: it drops and renames nothing, and the outer projection still closes the scope.
 */
public class ProjectionRemovalOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>(false) {
			@Override
			public void meet(Projection projection) {
				super.meet(projection);
				if (projection.isSubquery() && projection.getParentNode() instanceof Projection
						&& projection.getProjectionContext() == null && passesEverything(projection)) {
					projection.replaceWith(projection.getArg());
				}
			}
		});
	}

	private static boolean passesEverything(Projection projection) {
		for (ProjectionElem element : projection.getProjectionElemList().getElements()) {
			if (element.getProjectionAlias().isPresent() && !element.getProjectionAlias().get().equals(element.getName())) {
				return false;
			}
		}
		Set<String> projected = projection.getProjectionElemList().getProjectedNames();
		return projected.equals(projection.getArg().getBindingNames());
	}
}
