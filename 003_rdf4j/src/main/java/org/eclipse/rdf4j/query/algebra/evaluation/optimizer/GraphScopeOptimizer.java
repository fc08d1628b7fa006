/*
 * Rewrites a GRAPH block over a fixed graph name into the same statement patterns, each bound to
 * that graph as a named-context pattern. optimize walks the tree, skipping Service operands, and
 * checks each Graph node's name, incoming bindings, dataset and body shape before lowering it in
 * place and invalidating the shared binding analysis. The join helpers decide whether a Graph that
 * sits in a join stays intact under the configured mode. The public lower methods apply the same
 * rules to a clone of the body.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Lowers safe positive named-graph basic graph patterns from {@link Graph} to graph-fixed {@link StatementPattern}.
 */
public class GraphScopeOptimizer implements QueryOptimizer {

	/**
	 * Taken from the policy at construction. OFF never keeps a Graph for join restriction and
	 * FORCE_INDEPENDENT always does. AUTO asks the restriction compiler, and any other value falls
	 * back to shared binding names.
	 */
	private final QueryExecutionPolicy.GraphJoinOptimization mode;

	public GraphScopeOptimizer() {
		this(QueryExecutionPolicy.DEFAULT);
	}

	public GraphScopeOptimizer(QueryExecutionPolicy policy) {
		this.mode = policy.graphJoinOptimization();
	}

	/**
	 * Checks for any Graph in the subtree, outside Service operands, that is joined with a sibling
	 * sharing at least one binding name.
	 */
	public static boolean hasRestrictionJoin(TupleExpr subtree) {
		return hasRestrictionJoin(subtree, (Graph graph) -> true);
	}

	public static boolean hasRestrictionJoin(TupleExpr subtree, Predicate<Graph> graphFilter) {
		return hasRestrictionJoin(subtree, graphFilter, GraphScopeOptimizer::sharesBindingName);
	}

	/**
	 * The visitor stops descending once found is set. meetNode skips every further node, and
	 * meet(Graph) visits a Graph's own body only while nothing has matched, so a nested Graph is
	 * reached only if its enclosing one failed the test.
	 */
	public static boolean hasRestrictionJoin(TupleExpr subtree, Predicate<Graph> graphFilter,
			BiPredicate<TupleExpr, TupleExpr> joinFilter) {
		class Finder extends AbstractQueryModelVisitor<RuntimeException> {
			boolean found;

			@Override
			public void meet(Service service) {
				// service operands are evaluated remotely
			}

			@Override
			public void meet(Graph graph) {
				found |= graphFilter.test(graph) && participatesInJoin(graph, subtree, joinFilter);
				if (!found) {
					super.meet(graph);
				}
			}

			@Override
			protected void meetNode(QueryModelNode node) {
				if (!found) {
					super.meetNode(node);
				}
			}
		}

		Finder finder = new Finder();
		subtree.visit(finder);
		return finder.found;
	}

	/**
	 * For example, operand names {s, o} and driver names {o, x} intersect on o, so the pair counts
	 * as a join.
	 */
	private static boolean sharesBindingName(TupleExpr operand, TupleExpr driver) {
		return !Collections.disjoint(operand.getBindingNames(), driver.getBindingNames());
	}

	/**
	 * Walks up from the Graph through TupleExpr ancestors until it reaches the root, a Service or
	 * a non-TupleExpr parent. At each Join on the way it tests the branch holding the Graph
	 * against the other argument, so Join(Join(Graph, A), B) tests (Graph, A) and then
	 * (Join(Graph, A), B).
	 */
	private static boolean participatesInJoin(Graph graph, QueryModelNode root,
			BiPredicate<TupleExpr, TupleExpr> joinFilter) {
		QueryModelNode branch = graph;
		while (branch != root && branch.getParentNode() instanceof TupleExpr) {
			TupleExpr parent = (TupleExpr) branch.getParentNode();
			if (parent instanceof Service) {
				break;
			}
			if (parent instanceof Join) {
				Join join = (Join) parent;
				TupleExpr sibling = branch == join.getLeftArg() ? join.getRightArg() : join.getLeftArg();
				if (joinFilter.test((TupleExpr) branch, sibling)) {
					return true;
				}
			}
			branch = parent;
		}
		return false;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		QueryAlgebraBindingAnalysis analysis = QueryAlgebraBindingAnalysis.withBindingValues(tupleExpr, bindings);
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			private Set<StatementPattern> magicStatements;

			// Computed on first use and then reused for the rest of this optimize call.
			private Set<StatementPattern> magicStatements() {
				if (magicStatements == null) {
					magicStatements = TupleFunctionMagicPropertyOptimizer.consumedStatements(tupleExpr,
							TupleFunctionRegistry.getInstance());
				}
				return magicStatements;
			}

			private boolean hasPotentialSeekFrom(TupleExpr operand, TupleExpr driver) {
				return RestrictionCompiler.hasPotentialSeekFrom(operand, driver, magicStatements());
			}

			@Override
			public void meet(Service service) {
				// service operands are evaluated remotely and must not be rewritten
			}

			@Override
			public void meet(Graph graph) {
				// The input context is read before the body is visited, so it describes this node
				// before any nested Graph is lowered and the analysis invalidated.
				QueryAlgebraBindingAnalysis.ReadOnlyContext input = analysis.contextAt(graph);
				super.meet(graph);
				Value name = graph.getGraphName().getValue();
				// Lowering is skipped in several cases: a root Graph, which has no parent to
				// replace into, a name without a Resource value, or a name needing semantic
				// selection. It is also skipped when the input bindings do not pin the name, when
				// the dataset has no named graphs or a special one among them, or when the body is
				// not a plain join of statement patterns.
				if (graph.getParentNode() == null || !(name instanceof Resource)
						|| requiresSemanticSelection(name)
						|| !hasCompatibleInput(graph.getGraphName(), input)
						|| dataset != null && (dataset.getNamedGraphResources().isEmpty()
								|| dataset.getNamedGraphResources().stream()
										.anyMatch(GraphScopeOptimizer::requiresSemanticSelection))
						|| !isPositiveBasicGraphPattern(graph.getArg(), graph.getGraphName())) {
					return;
				}

				// With mode AUTO and Join(Graph, SP), the Graph is kept when the restriction
				// compiler reports a possible seek from SP into it. With OFF this expression is
				// always false.
				boolean retainForRestriction = mode == QueryExecutionPolicy.GraphJoinOptimization.FORCE_INDEPENDENT
						|| mode != QueryExecutionPolicy.GraphJoinOptimization.OFF && participatesInJoin(graph, tupleExpr,
								mode == QueryExecutionPolicy.GraphJoinOptimization.AUTO
										? this::hasPotentialSeekFrom
										: GraphScopeOptimizer::sharesBindingName);
				// A retained Graph is still lowered when its body holds only statements that the
				// tuple-function optimizer will consume.
				if (retainForRestriction && !onlyMagicStatements(graph.getArg(), magicStatements())) {
					return;
				}

				// The body is lowered in place: its Join nodes are reused and only the statement
				// patterns are replaced. The result is then marked as a variable scope change
				// before it takes the Graph's place.
				TupleExpr lowered = lowerBasicGraphPattern(graph.getArg(), graph.getGraphName());
				((VariableScopeChange) lowered).setVariableScopeChange(true);
				graph.replaceWith(lowered);
				// Later contextAt calls must recompute against the rewritten tree.
				analysis.invalidate();
			}
		});
	}

	/**
	 * True only when every leaf of the join chain is in the identity set. A non-Join leaf that is
	 * not consumed makes the result false.
	 */
	private static boolean onlyMagicStatements(TupleExpr expression, Set<StatementPattern> consumed) {
		if (expression instanceof Join) {
			Join join = (Join) expression;
			return onlyMagicStatements(join.getLeftArg(), consumed)
					&& onlyMagicStatements(join.getRightArg(), consumed);
		}
		return consumed.contains(expression);
	}

	@InternalUseOnly
	public static boolean requiresSemanticSelection(Value value) {
		return value instanceof RemoteBNode || RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	/**
	 * A constant name always qualifies. Otherwise the binding domain must be known, and either the
	 * name comes from API input and may not be bound here, or it is guaranteed bound to exactly
	 * the same non-blank value.
	 */
	private static boolean hasCompatibleInput(Var graphName, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
		return graphName.isConstant()
				|| input.bindingDomainKnown()
						&& ((graphName.hasApiInputOrigin()
								&& !input.maybeBoundNames().contains(graphName.getName()))
								|| (!graphName.getValue().isBNode()
										&& input.guaranteedNames().contains(graphName.getName())
										&& graphName.getValue().equals(
												input.fixedValues().get(graphName.getName()))));
	}

	private static boolean isPositiveBasicGraphPattern(TupleExpr expression, Var graphName) {
		return isPositiveGraphPattern(expression, graphName, false);
	}

	/**
	 * A VALUES leaf qualifies only when its rows are repeatable and the graph variable is neither
	 * declared nor bound in any row.
	 */
	private static boolean isSelectorFreeValues(BindingSetAssignment values, String selector) {
		if (!values.hasRepeatableBindingSets() || values.getDeclaredBindingNames().contains(selector)) {
			return false;
		}
		for (BindingSet row : values.getBindingSets()) {
			if (row.hasBinding(selector)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact class checks reject subclasses of Join, StatementPattern and BindingSetAssignment, and
	 * any other operator fails the whole pattern.
	 */
	private static boolean isPositiveGraphPattern(TupleExpr expression, Var graphName, boolean allowValues) {
		if (allowValues && expression.getClass() == BindingSetAssignment.class) {
			return isSelectorFreeValues((BindingSetAssignment) expression, graphName.getName());
		}
		if (expression.getClass() == StatementPattern.class) {
			StatementPattern statement = (StatementPattern) expression;
			// A statement that already has its own scope or context variable cannot take the graph
			// name as its context.
			if (statement.getScope() != StatementPattern.Scope.DEFAULT_CONTEXTS
					|| statement.getContextVar() != null) {
				return false;
			}
			// A non-constant statement variable with the graph variable's name is accepted only
			// when the graph variable carries that same value.
			if (!graphName.isConstant()) {
				for (Var variable : statement.getVarList()) {
					if (!variable.isConstant() && graphName.getName().equals(variable.getName())
							&& (!graphName.hasValue() || !graphName.getValue().equals(variable.getValue()))) {
						return false;
					}
				}
			}
			return true;
		}
		return expression.getClass() == Join.class
				&& isPositiveGraphPattern(((Join) expression).getLeftArg(), graphName, allowValues)
				&& isPositiveGraphPattern(((Join) expression).getRightArg(), graphName, allowValues);
	}

	/**
	 * Used to reject a body made only of VALUES leaves, which has no statement to bind to the
	 * graph.
	 */
	private static boolean containsStatementPattern(TupleExpr expression) {
		return expression instanceof StatementPattern
				|| expression instanceof Join && (containsStatementPattern(((Join) expression).getLeftArg())
						|| containsStatementPattern(((Join) expression).getRightArg()));
	}

	/**
	 * Returns whether the graph's basic graph pattern can be lowered.
	 */
	public static boolean canLowerPositiveBasicGraphPattern(Graph graph) {
		return isPositiveBasicGraphPattern(graph.getArg(), graph.getGraphName());
	}

	/**
	 * Lowers a cloned positive graph expression, or returns null when the expression is outside the lowering contract.
	 */
	public static TupleExpr lowerPositiveBasicGraphPattern(Graph graph) {
		// The argument is cloned first, so the source Graph keeps its original body.
		return canLowerPositiveBasicGraphPattern(graph)
				? lowerBasicGraphPattern(graph.getArg().clone(), graph.getGraphName())
				: null;
	}

	/**
	 * Returns whether the graph expression, which may also contain VALUES leaves, can be lowered.
	 */
	public static boolean canLowerPositiveGraphPattern(Graph graph) {
		return isPositiveGraphPattern(graph.getArg(), graph.getGraphName(), true)
				&& containsStatementPattern(graph.getArg());
	}

	/**
	 * Lowers a cloned positive graph expression with either BasicGraphPattern or Values leaves, leaving the source
	 * Graph operator unchanged, or returns null when the expression cannot be lowered.
	 */
	public static TupleExpr lowerPositiveGraphPattern(Graph graph) {
		return canLowerPositiveGraphPattern(graph)
				? lowerBasicGraphPattern(graph.getArg().clone(), graph.getGraphName())
				: null;
	}

	/**
	 * Expects an expression that passed the positive-pattern check; any other node type reaching
	 * the Join cast throws ClassCastException.
	 */
	private static TupleExpr lowerBasicGraphPattern(TupleExpr expression, Var graphName) {
		if (expression instanceof StatementPattern) {
			StatementPattern statement = (StatementPattern) expression;
			// Each statement becomes a named-context pattern whose context is a clone of the graph
			// variable, so a constant graph name fixes the context.
			StatementPattern lowered = new StatementPattern(StatementPattern.Scope.NAMED_CONTEXTS,
					statement.getSubjectVar().clone(), statement.getPredicateVar().clone(),
					statement.getObjectVar().clone(), graphName.clone());
			// Carry over the statement's scope barrier, index name and order.
			lowered.setVariableScopeChange(statement.isVariableScopeChange());
			lowered.setIndexName(statement.getIndexName());
			// Order is copied only when a statement order is set.
			if (statement.getStatementOrder() != null) {
				lowered.setOrder(statement.getOrder());
			}
			return lowered;
		}
		// VALUES leaves are returned unchanged, since they have no context position.
		if (expression instanceof BindingSetAssignment) {
			return expression;
		}
		Join join = (Join) expression;
		join.setLeftArg(lowerBasicGraphPattern(join.getLeftArg(), graphName));
		join.setRightArg(lowerBasicGraphPattern(join.getRightArg(), graphName));
		return join;
	}
}
