/*
 * Lowers positive GRAPH patterns into a physical copy of the algebra so the native engine can fuse
 * them, while leaving the logical tree as it was. prepare first rules out cases it declines: the
 * context excludes the graph-restriction region, the thread is inside withSemanticBoundaries, the
 * policy forces independent joins, or no GRAPH can be fused. Otherwise it clones the tree and
 * links each copied node to its logical origin. One bottom-up visit collects lowerable GRAPH nodes
 * and all-positive plain joins. VALUES operands are then moved ahead of the GRAPH operands that
 * consume them, and each lowered GRAPH is spliced into the copy.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.AdaptiveFilterEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.OrderedEvaluation;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.GraphScopeOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Prepares native graph fusion by lowering positive GRAPH patterns into a physical copy of the algebra. SERVICE
 * subtrees are left untouched.
 */
final class NativeGraphFusion {

	/**
	 * Non-null only while withSemanticBoundaries runs on this thread; while it is set, prepare
	 * returns the expression unchanged.
	 */
	private static final ThreadLocal<Boolean> SEMANTIC_BOUNDARIES = new ThreadLocal<>();

	private NativeGraphFusion() {
	}

	/**
	 * When nothing is fused, expression is the input, positions is null and guardedSelectors is
	 * empty; otherwise guardedSelectors holds the names of the variable selectors of the lowered
	 * GRAPH nodes.
	 */
	record Prepared(TupleExpr expression, NativeValuePositionAnalysis positions, Set<String> guardedSelectors) {
	}

	static Prepared prepare(TupleExpr expression, QueryEvaluationContext context,
			LmdbNativeEvaluationStrategy strategy) {
		Dataset dataset = context.getDataset();
		QueryExecutionPolicy.GraphJoinOptimization mode = strategy.getQueryExecutionPolicy()
				.graphJoinOptimization();
		if (!AdaptiveFilterEvaluationStep.includesGraphRestrictionRegion(context)
				|| SEMANTIC_BOUNDARIES.get() != null
				|| mode == QueryExecutionPolicy.GraphJoinOptimization.FORCE_INDEPENDENT
				|| !containsFusibleGraph(expression, dataset)) {
			return new Prepared(expression, null, Set.of());
		}
		// Clone before any rewrite so the caller's logical tree stays intact; origins are linked
		// while both trees still have the same shape, which copyCompilationMetadata requires.
		TupleExpr physical = expression.clone();
		linkLogicalOrigins(expression, physical);
		// Analysis runs with no outer bindings and answers which names may already be bound on
		// entry to each node of the copy.
		QueryAlgebraBindingAnalysis inputs = QueryAlgebraBindingAnalysis.withBindingValues(physical,
				EmptyBindingSet.getInstance());
		// Both collections are keyed by identity, so two nodes that compare equal still count as
		// separate entries.
		Map<Graph, TupleExpr> replacements = new IdentityHashMap<>();
		Set<Join> positiveJoins = Collections.newSetFromMap(new IdentityHashMap<>());
		physical.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				// SERVICE subtrees are not visited.
			}

			@Override
			public void meet(Join join) {
				// Children are visited first, so nested joins and GRAPH nodes are already
				// classified when this join tests its operands.
				super.meet(join);
				// Only the exact Join class qualifies; subclasses, merge joins and
				// order-constrained joins are never treated as positive.
				if (join.getClass() == Join.class && !join.isMergeJoin() && !OrderedEvaluation.isRequired(join)
						&& isPositiveJoinOperand(join.getLeftArg(), positiveJoins, replacements)
						&& isPositiveJoinOperand(join.getRightArg(), positiveJoins, replacements)) {
					positiveJoins.add(join);
				}
			}

			@Override
			public void meet(Graph graph) {
				super.meet(graph);
				// A variable selector is lowered only when the analysis proves it unbound on
				// entry, so the lowered form selects graphs by itself.
				if (hasSafeSelectorAndDataset(graph, dataset) && hasEntrySelector(graph, inputs)) {
					TupleExpr lowered = GraphScopeOptimizer.lowerPositiveGraphPattern(graph);
					if (lowered != null) {
						replacements.put(graph, lowered);
					}
				}
			}
		});
		if (replacements.isEmpty()) {
			return new Prepared(expression, null, Set.of());
		}

		// Value positions are copied while the copy still mirrors the logical shape, before any
		// GRAPH node is replaced.
		NativeValuePositionAnalysis positions = strategy.copyValuePositions(expression, physical);
		// Reordering runs before splicing because placeValuesForLoweredGraphs recognises the
		// lowered operands as Graph instances and checks them against the replacements map.
		placeValuesForLoweredGraphs(physical, positiveJoins, replacements, inputs);
		Set<String> guarded = new LinkedHashSet<>();
		for (Map.Entry<Graph, TupleExpr> entry : replacements.entrySet()) {
			Graph graph = entry.getKey();
			TupleExpr lowered = entry.getValue();
			if (!graph.getGraphName().isConstant()) {
				guarded.add(graph.getGraphName().getName());
			}
			linkGraphReplacement(graph, lowered);
			// A GRAPH at the root has no parent to call replaceWith on, so the root reference
			// itself is swapped.
			if (physical == graph) {
				physical = lowered;
			} else {
				graph.replaceWith(lowered);
			}
		}
		return new Prepared(physical, positions == null ? null : positions.withGraphReplacements(replacements),
				Set.copyOf(guarded));
	}

	/**
	 * An operand counts as positive if it does not change variable scope, has no required order,
	 * and is a join already marked positive, an exact Graph being lowered whose body is positive,
	 * a plain StatementPattern with no statement order, or an exact VALUES block whose binding
	 * sets are repeatable.
	 */
	private static boolean isPositiveJoinOperand(TupleExpr arg, Set<Join> positiveJoins,
			Map<Graph, TupleExpr> replacements) {
		if (TupleExprs.isVariableScopeChange(arg) || OrderedEvaluation.isRequired(arg)) {
			return false;
		}
		return switch (arg) {
		case Join join -> positiveJoins.contains(join);
		case Graph graph -> graph.getClass() == Graph.class && replacements.containsKey(graph)
				&& isPositiveJoinOperand(graph.getArg(), positiveJoins, replacements);
		case StatementPattern statement -> statement.getClass() == StatementPattern.class
				&& statement.getStatementOrder() == null;
		case BindingSetAssignment values -> values.getClass() == BindingSetAssignment.class
				&& values.hasRepeatableBindingSets();
		default -> false;
		};
	}

	/**
	 * Inside each positive join tree with a Graph leaf, the leaves are flattened left to right and
	 * each VALUES leaf is rotated leftward to the first consumer position. Example: leaves [GRAPH
	 * ?g {?x ...}, SP(?y), VALUES ?x]; the VALUES at index 2 binds {x}, SP shares no name, and
	 * GRAPH at index 0 consumes x, so rotating the sublist from 0 to 2 gives [VALUES, GRAPH, SP].
	 */
	private static void placeValuesForLoweredGraphs(TupleExpr physical, Set<Join> positiveJoins,
			Map<Graph, TupleExpr> replacements, QueryAlgebraBindingAnalysis inputs) {
		physical.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				// SERVICE subtrees are not visited.
			}

			@Override
			public void meet(Graph graph) {
				// Bodies of GRAPH nodes being lowered are left unvisited.
				if (!replacements.containsKey(graph)) {
					super.meet(graph);
				}
			}

			@Override
			public void meet(Join join) {
				if (join.isMergeJoin() || OrderedEvaluation.isRequired(join)) {
					return;
				}
				// A join that is not positive may still contain positive joins, so the visit
				// descends into it.
				if (!positiveJoins.contains(join)) {
					super.meet(join);
					return;
				}
				List<JoinOperand> leaves = new ArrayList<>();
				collectOperands(join, leaves);
				if (leaves.stream().noneMatch(leaf -> leaf.expression() instanceof Graph)) {
					return;
				}
				List<JoinOperand> order = new ArrayList<>(leaves);
				// Index 0 is skipped because a VALUES already at the front cannot move further
				// left.
				for (int i = 1; i < order.size(); i++) {
					TupleExpr arg = order.get(i).expression();
					if (!(arg instanceof BindingSetAssignment)) {
						continue;
					}
					Set<String> names = inputs.outputFacts(arg, inputs.rootContext()).possibleOutputs();
					int consumer = firstConsumerForLowering(order, i, names);
					if (consumer >= 0) {
						Collections.rotate(order.subList(consumer, i + 1), 1);
					}
				}
				// leaves keeps each original parent and side, so any position whose occupant
				// changed is rewritten in place.
				for (int i = 0; i < order.size(); i++) {
					if (leaves.get(i) != order.get(i)) {
						leaves.get(i).replace(order.get(i).expression());
					}
				}
			}

			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof TupleExpr tuple && OrderedEvaluation.isRequired(tuple)) {
					// Nodes with a required evaluation order are not descended into.
					return;
				}
				super.meetNode(node);
			}
		});
	}

	/**
	 * Scans leftward from the VALUES until an operand whose variable selector the VALUES would
	 * bind, noting the leftmost operand that reads one of its names. It returns that index only if
	 * one of those consumers is a Graph, otherwise -1, so VALUES move only for the sake of a
	 * graph.
	 */
	private static int firstConsumerForLowering(List<JoinOperand> order, int valuesIndex, Set<String> names) {
		int first = -1;
		boolean graphConsumer = false;
		for (int i = valuesIndex - 1; i >= 0; i--) {
			JoinOperand operand = order.get(i);
			if (bindsSelector(names, operand.selector())) {
				break;
			}
			if (!Collections.disjoint(names, operand.consumerNames())) {
				first = i;
				graphConsumer |= operand.expression() instanceof Graph;
			}
		}
		return graphConsumer ? first : -1;
	}

	private static boolean bindsSelector(Set<String> names, Var selector) {
		return selector != null && !selector.isConstant() && names.contains(selector.getName());
	}

	private static void collectOperands(Join join, List<JoinOperand> operands) {
		collectOperand(join, join.getLeftArg(), true, operands);
		collectOperand(join, join.getRightArg(), false, operands);
	}

	/**
	 * Nested joins are flattened recursively. A Graph reads the binding names of its body and
	 * selects on its graph name, a statement pattern selects on its context variable, and any
	 * other operand reads nothing and has no selector.
	 */
	private static void collectOperand(Join parent, TupleExpr arg, boolean left, List<JoinOperand> operands) {
		if (arg instanceof Join join) {
			collectOperands(join, operands);
		} else if (arg instanceof Graph graph) {
			operands.add(new JoinOperand(parent, arg, left, graph.getArg().getBindingNames(),
					graph.getGraphName()));
		} else if (arg instanceof StatementPattern statement) {
			operands.add(new JoinOperand(parent, arg, left, statement.getBindingNames(),
					statement.getContextVar()));
		} else {
			operands.add(new JoinOperand(parent, arg, left, Set.of(), null));
		}
	}

	/**
	 * Records the parent and side each leaf came from, so a different expression can be written
	 * back into that exact slot.
	 */
	private record JoinOperand(Join parent, TupleExpr expression, boolean left, Set<String> consumerNames, Var selector) {

		void replace(TupleExpr arg) {
			if (left) {
				parent.setLeftArg(arg);
			} else {
				parent.setRightArg(arg);
			}
		}
	}

	/**
	 * OFF never needs one. AUTO needs one only where a restriction join has a graph that cannot be
	 * lowered safely and the statistics show a seek that may pay off. The two forcing modes need
	 * one whenever any restriction join exists.
	 */
	static boolean requiresSemanticRestrictionJoin(TupleExpr expression, Dataset dataset,
			QueryExecutionPolicy.GraphJoinOptimization mode, EvaluationStatistics statistics) {
		return switch (mode) {
		case OFF -> false;
		case AUTO -> GraphScopeOptimizer.hasRestrictionJoin(expression,
				graph -> !hasSafeSelectorAndDataset(graph, dataset)
						|| !GraphScopeOptimizer.canLowerPositiveBasicGraphPattern(graph),
				(operand, driver) -> RestrictionCompiler.hasPotentialProfitableSeekFrom(operand, driver, statistics));
		case FORCE_INDEPENDENT, REQUIRE_RESTRICTED -> GraphScopeOptimizer
				.hasRestrictionJoin(expression);
		};
	}

	/**
	 * The body's nodes are linked first, then the lowered root is bound to the GRAPH node itself,
	 * overriding whatever the body root gave it.
	 */
	private static void linkGraphReplacement(Graph graph, TupleExpr lowered) {
		linkLogicalOrigins(graph.getArg(), lowered);
		LmdbNativeExplain.bindLogicalOrigin(lowered, graph);
	}

	static void linkLogicalOrigins(QueryModelNode logical, QueryModelNode physical) {
		copyCompilationMetadata(logical, physical, true);
	}

	static void preserveLexicalScopes(QueryModelNode logical, QueryModelNode physical) {
		copyCompilationMetadata(logical, physical, false);
	}

	/**
	 * Walks both trees in step by child position, so any difference in child count throws. Filter
	 * binding scopes are always copied, while logical origins are bound only when origins is true.
	 */
	private static void copyCompilationMetadata(QueryModelNode logical, QueryModelNode physical, boolean origins) {
		if (logical instanceof Filter original && physical instanceof Filter copied) {
			FilterBindingScope.preserve(copied, FilterBindingScope.resolve(original));
		}
		if (origins && logical instanceof TupleExpr logicalTuple && physical instanceof TupleExpr physicalTuple) {
			LmdbNativeExplain.bindLogicalOrigin(physicalTuple, logicalTuple);
		}
		// Statement patterns end the walk; their children are not paired.
		if (logical instanceof StatementPattern && physical instanceof StatementPattern) {
			return;
		}
		List<QueryModelNode> originals = children(logical);
		List<QueryModelNode> copies = children(physical);
		if (originals.size() != copies.size()) {
			throw new IllegalArgumentException("physical algebra copy has a different child shape");
		}
		for (int i = 0; i < originals.size(); i++) {
			copyCompilationMetadata(originals.get(i), copies.get(i), origins);
		}
	}

	/**
	 * Collects only the immediate children, because meetNode does not call super.
	 */
	private static List<QueryModelNode> children(QueryModelNode node) {
		List<QueryModelNode> children = new ArrayList<>();
		node.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode child) {
				children.add(child);
			}
		});
		return children;
	}

	private static boolean containsFusibleGraph(TupleExpr expression, Dataset dataset) {
		// A one-element array lets the anonymous visitor set the result, since captured locals
		// must be effectively final.
		boolean[] found = new boolean[1];
		expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				// SERVICE subtrees are not visited.
			}

			@Override
			public void meet(Graph graph) {
				// Once a fusible GRAPH is found, its body is not searched further.
				if (canFuse(graph, dataset)) {
					found[0] = true;
				} else {
					super.meet(graph);
				}
			}
		});
		return found[0];
	}

	private static boolean canFuse(Graph graph, Dataset dataset) {
		return hasSafeSelectorAndDataset(graph, dataset)
				&& GraphScopeOptimizer.canLowerPositiveGraphPattern(graph);
	}

	private static boolean hasEntrySelector(Graph graph, QueryAlgebraBindingAnalysis inputs) {
		Var name = graph.getGraphName();
		// A constant selector needs no entry check.
		if (name.isConstant()) {
			return true;
		}
		QueryAlgebraBindingAnalysis.ReadOnlyContext input = inputs.contextAt(graph);
		return input.bindingDomainKnown() && !input.maybeBoundNames().contains(name.getName());
	}

	/**
	 * Passes when the selector is unbound or is a resource that needs no semantic selection, and
	 * the dataset is absent or none of its named graphs needs semantic selection.
	 */
	private static boolean hasSafeSelectorAndDataset(Graph graph, Dataset dataset) {
		Value selector = graph.getGraphName().getValue();
		return (selector == null || selector instanceof Resource
				&& !GraphScopeOptimizer.requiresSemanticSelection(selector))
				&& (dataset == null
						|| dataset.getNamedGraphResources().stream()
								.noneMatch(GraphScopeOptimizer::requiresSemanticSelection));
	}

	/**
	 * Runs compiler with the flag set, so any prepare call on this thread declines fusion. The
	 * previous value is restored afterwards to allow nesting, and the thread-local is removed when
	 * none was set before.
	 */
	static <T> T withSemanticBoundaries(Supplier<T> compiler) {
		Boolean previous = SEMANTIC_BOUNDARIES.get();
		SEMANTIC_BOUNDARIES.set(Boolean.TRUE);
		try {
			return compiler.get();
		} finally {
			if (previous == null) {
				SEMANTIC_BOUNDARIES.remove();
			} else {
				SEMANTIC_BOUNDARIES.set(previous);
			}
		}
	}
}
