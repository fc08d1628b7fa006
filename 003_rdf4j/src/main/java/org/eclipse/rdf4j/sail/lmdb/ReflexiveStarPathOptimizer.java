/*
 * Rewrites a narrow query shape: a filter whose condition is sameTerm of two variables, over a
 * zero-or-more path between those same two variables, becomes a zero-length path between them. The
 * visitor rewrites bottom-up, handling children before each filter, and replaces the filter only
 * after every shape check passes. The path must be the exact base class, with one
 * constant-predicate statement edge, default contexts, unbound endpoints of which exactly one is
 * anonymous, and no enclosing GRAPH clause. The replacement keeps the filter's planner estimates,
 * provenance metrics and scope-change flag. Any filter that fails a check is left unchanged.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.ArbitraryLengthPath;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.ZeroLengthPath;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Rewrites a sameTerm filter over a zero-or-more path between the same two endpoints into a zero-length path.
 */
final class ReflexiveStarPathOptimizer implements QueryOptimizer {
	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		tupleExpr.visit(new ReflexiveStarPathVisitor());
	}

	private static class ReflexiveStarPathVisitor extends AbstractSimpleQueryModelVisitor<RuntimeException> {
		// Planner provenance metrics copied onto the replacement node when present.
		private static final List<String> ESTIMATE_PROVENANCE = List.of("plannerId", "plannedEstimateSource");

		private ReflexiveStarPathVisitor() {
			super(false);
		}

		@Override
		public void meet(Filter filter) {
			// Children are visited first, so nested filters are rewritten before this one is
			// examined.
			super.meet(filter);
			if (!(filter.getCondition() instanceof SameTerm sameTerm)
					|| !(filter.getArg() instanceof ArbitraryLengthPath alp)
					|| !(sameTerm.getLeftArg() instanceof Var leftArg)
					|| !(sameTerm.getRightArg() instanceof Var rightArg)) {
				return;
			}

			// When the filter does not keep all bindings, both sameTerm variables must be in its
			// scope.
			Filter.ConditionBindingScope bindingScope = FilterBindingScope.resolve(filter);
			if (!bindingScope.retainsAllBindings()
					&& !bindingScope.bindingNames().containsAll(VarNameCollector.process(sameTerm))) {
				return;
			}

			// Both path endpoints must be sameTerm arguments; for example, sameTerm(?a, ?b) over a
			// path from ?b to ?a qualifies, but a path over ?a and ?c does not.
			List<Var> sameTermArgs = Arrays.asList(leftArg, rightArg);
			if (!sameTermArgs.contains(alp.getSubjectVar()) || !sameTermArgs.contains(alp.getObjectVar())
					|| !isReflexiveStarAlias(filter, alp)) {
				return;
			}

			// Endpoint variables are cloned so the new node does not share Var nodes with the path
			// being removed.
			ZeroLengthPath zeroLengthPath = new ZeroLengthPath(alp.getScope(), alp.getSubjectVar().clone(),
					alp.getObjectVar().clone(), null, true);
			keepPlannerEstimates(filter, zeroLengthPath);
			zeroLengthPath.setVariableScopeChange(filter.isVariableScopeChange());
			filter.replaceWith(zeroLengthPath);
		}

		/**
		 * Negative estimates count as unset and are not copied, and metrics are copied only when
		 * present.
		 */
		private static void keepPlannerEstimates(Filter filter, ZeroLengthPath zeroLengthPath) {
			if (filter.getResultSizeEstimate() >= 0) {
				zeroLengthPath.setResultSizeEstimate(filter.getResultSizeEstimate());
			}
			if (filter.getCostEstimate() >= 0) {
				zeroLengthPath.setCostEstimate(filter.getCostEstimate());
			}
			Double plannedWorkRows = filter.getDoubleMetricsPlanned().get("plannedWorkRows");
			if (plannedWorkRows != null) {
				zeroLengthPath.setDoubleMetricPlanned("plannedWorkRows", plannedWorkRows);
			}
			for (String provenance : ESTIMATE_PROVENANCE) {
				String value = filter.getStringMetricPlanned(provenance);
				if (value != null) {
					zeroLengthPath.setStringMetricPlanned(provenance, value);
				}
			}
		}

		private static boolean isReflexiveStarAlias(Filter filter, ArbitraryLengthPath alp) {
			// Only the exact direct shape over a single constant-predicate edge in the default contexts qualifies.
			if (alp.getClass() != ArbitraryLengthPath.class || alp.getMinLength() != 0 || alp.isVariableScopeChange()
					|| alp.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS || alp.getContextVar() != null) {
				return false;
			}

			Var subject = alp.getSubjectVar();
			Var object = alp.getObjectVar();
			// Endpoints must be plain unbound Var instances with different names, exactly one of
			// them anonymous.
			if (subject.getClass() != Var.class || object.getClass() != Var.class || subject.hasValue()
					|| object.hasValue() || subject.getName().equals(object.getName())
					|| subject.isAnonymous() == object.isAnonymous()) {
				return false;
			}

			if (!(alp.getPathExpression() instanceof StatementPattern edge)
					|| edge.getClass() != StatementPattern.class || edge.getScope() != alp.getScope()
					|| edge.getContextVar() != null || !edge.getPredicateVar().isConstant()
					|| !edge.getPredicateVar().hasValue()) {
				return false;
			}
			// Either direction matches; for example, an edge from ?x to ?y accepts a path from ?x
			// to ?y or from ?y to ?x.
			boolean matchingEndpoints = (edge.getSubjectVar().equals(subject) && edge.getObjectVar().equals(object))
					|| (edge.getSubjectVar().equals(object) && edge.getObjectVar().equals(subject));
			if (!matchingEndpoints) {
				return false;
			}

			// Every ancestor is checked, not only the direct parent.
			for (QueryModelNode parent = filter.getParentNode(); parent != null; parent = parent.getParentNode()) {
				if (parent instanceof Graph) {
					// Paths nested inside a GRAPH clause are left unchanged.
					return false;
				}
			}
			return true;
		}
	}
}
