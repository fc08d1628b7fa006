/*
 * Rewrites a GRAPH block whose body is a join tree of plain default-context statement patterns
 * into that tree with named-context patterns that carry the graph variable as context. This
 * happens only when the graph name is a non-alias resource, consistent with the input bindings,
 * and the dataset has usable named graphs. The visitor skips SERVICE subtrees and handles nested
 * GRAPH blocks first. After each replacement it invalidates the binding analysis so that later
 * lookups see the changed tree. The public static helpers expose the same body check and a
 * clone-based lowering that leaves the graph unchanged.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;

public class GraphScopeOptimizer implements QueryOptimizer {

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(tupleExpr, bindings);
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				// GRAPH blocks inside a SERVICE are left untouched.
			}

			@Override
			public void meet(Graph graph) {
				// The input context is read before descending, because nested rewrites invalidate
				// the analysis.
				QueryAlgebraBindingAnalysis.ReadOnlyContext input = analysis.contextAt(graph);
				super.meet(graph);

				Value name = graph.getGraphName().getValue();
				// The block is kept when it has no parent, when its name is unbound or not a
				// Resource, when the name is a nil alias, or when the input bindings may conflict.
				// It is also kept when a dataset lists no named graphs or lists an alias among
				// them, or when the body is not a plain join of patterns.
				if (graph.getParentNode() == null || !(name instanceof Resource)
						|| isDefaultAlias(name)
						|| !hasCompatibleInput(graph.getGraphName(), input)
						|| (dataset != null && (dataset.getNamedGraphResources().isEmpty()
								|| !dataset.getNamedGraphResources().stream().noneMatch(GraphScopeOptimizer::isDefaultAlias)))
						|| !isPositiveBasicGraphPattern(graph.getArg(), graph.getGraphName())) {
					return;
				}

				TupleExpr lowered = lowerBasicGraphPattern(graph.getArg(), graph.getGraphName());
				((VariableScopeChange) lowered).setVariableScopeChange(true);
				graph.replaceWith(lowered);
				analysis.invalidate();
			}
		});
	}

	private static boolean isDefaultAlias(Value value) {
		return RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	private static boolean hasCompatibleInput(Var graphName, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
		// A variable name is compatible when the binding domain is known and either of two cases
		// holds. In the first, the name comes from API input and cannot be bound inside. In the
		// second, the name is always bound to exactly the graph's value.
		return graphName.isConstant()
				|| (input.bindingDomainKnown()
						&& ((graphName.hasApiInputOrigin()
								&& !input.maybeBoundNames().contains(graphName.getName()))
								|| (input.guaranteedNames().contains(graphName.getName())
										&& graphName.getValue().equals(input.fixedValues().get(graphName.getName())))));
	}

	private static boolean isPositiveBasicGraphPattern(TupleExpr expr, Var graphName) {
		// Exact class checks exclude subclasses of StatementPattern and Join.
		if (expr.getClass() == StatementPattern.class) {
			StatementPattern sp = (StatementPattern) expr;
			// Patterns that already carry a context or a named-graph scope are not lowered.
			if (sp.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS || sp.getContextVar() != null) {
				return false;
			}
			if (!graphName.isConstant()) {
				// A pattern variable with the graph variable's name would become bound to the
				// context after lowering. This is rejected unless both hold the same value.
				for (Var var : sp.getVarList()) {
					if (!var.isConstant() && graphName.getName().equals(var.getName())
							&& (!graphName.hasValue() || !graphName.getValue().equals(var.getValue()))) {
						return false;
					}
				}
			}
			return true;
		}
		return expr.getClass() == Join.class
				&& isPositiveBasicGraphPattern(((Join) expr).getLeftArg(), graphName)
				&& isPositiveBasicGraphPattern(((Join) expr).getRightArg(), graphName);
	}

	public static boolean canLowerPositiveBasicGraphPattern(Graph graph) {
		return isPositiveBasicGraphPattern(graph.getArg(), graph.getGraphName());
	}

	public static TupleExpr lowerPositiveBasicGraphPattern(Graph graph) {
		// The body is cloned, so the graph is left unchanged, and null is returned when it cannot
		// be lowered.
		return canLowerPositiveBasicGraphPattern(graph)
				? lowerBasicGraphPattern(graph.getArg().clone(), graph.getGraphName())
				: null;
	}

	/**
	 * Expects a tree that passed isPositiveBasicGraphPattern, since every non-pattern node is cast
	 * to Join. Joins are reused in place, while patterns are rebuilt from cloned variables with
	 * the graph variable as context.
	 */
	private static TupleExpr lowerBasicGraphPattern(TupleExpr expr, Var graphName) {
		if (expr instanceof StatementPattern) {
			StatementPattern sp = (StatementPattern) expr;
			StatementPattern lowered = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS,
					sp.getSubjectVar().clone(), sp.getPredicateVar().clone(), sp.getObjectVar().clone(),
					graphName.clone());
			lowered.setVariableScopeChange(sp.isVariableScopeChange());
			lowered.setIndexName(sp.getIndexName());
			// The pattern's order is copied only when a statement order is present.
			if (sp.getStatementOrder() != null) {
				lowered.setOrder(sp.getOrder());
			}
			return lowered;
		}

		Join join = (Join) expr;
		join.setLeftArg(lowerBasicGraphPattern(join.getLeftArg(), graphName));
		join.setRightArg(lowerBasicGraphPattern(join.getRightArg(), graphName));
		return join;
	}
}
