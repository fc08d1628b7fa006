package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Service;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.GraphScopeOptimizer;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;

/**
 * Lowers fusible GRAPH nodes into source-backed patterns. Selectors that are, or may be bound to, the legacy RDF4J and
 * Sesame null-graph aliases are not fused, or are remembered for a runtime guard.
 */
final class NativeGraphFusion {
	/**
	 * Any non-null value makes prepare return its input unfused on this thread.
	 */
	private static final ThreadLocal<Boolean> SEMANTIC_BOUNDARIES = new ThreadLocal<>();

	private NativeGraphFusion() {
	}

	/**
	 * The physical algebra, its value-position analysis, and the variable selectors that need a runtime default-alias
	 * guard.
	 */
	record Prepared(TupleExpr expression, NativeValuePositionAnalysis positions, Set<String> guardedSelectors) {
	}

	/**
	 * Without fusion, the input is returned uncloned with no position analysis or guards.
	 * Otherwise metadata is linked on the clone before any rewrite, because the linking requires
	 * both trees to have the same shape.
	 */
	static Prepared prepare(TupleExpr expression, Dataset dataset, LmdbNativeEvaluationStrategy strategy) {
		if (SEMANTIC_BOUNDARIES.get() != null || !containsFusibleGraph(expression, dataset)) {
			return new Prepared(expression, null, Set.of());
		}
		TupleExpr physical = expression.clone();
		linkLogicalOrigins(expression, physical);
		NativeValuePositionAnalysis positions = strategy.copyValuePositions(expression, physical);
		Map<Graph, TupleExpr> replacements = new IdentityHashMap<>();
		Set<String> guarded = new LinkedHashSet<>();
		// A GRAPH at the root has no parent to be replaced within, so the lowered root becomes the
		// result directly.
		if (physical instanceof Graph graph && canFuse(graph, dataset)) {
			rememberGuard(graph, dataset, guarded);
			physical = GraphScopeOptimizer.lowerPositiveBasicGraphPattern(graph);
			linkGraphReplacement(graph, physical);
			replacements.put(graph, physical);
			return new Prepared(physical,
					positions == null ? null : positions.withGraphReplacements(replacements), Set.copyOf(guarded));
		}
		physical.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			// SERVICE bodies are left as they are.
			@Override
			public void meet(Service service) {
			}

			@Override
			public void meet(Graph graph) {
				// Children are visited first, so nested GRAPH nodes are lowered before their
				// enclosing one is tested.
				super.meet(graph);
				if (canFuse(graph, dataset)) {
					rememberGuard(graph, dataset, guarded);
					TupleExpr lowered = GraphScopeOptimizer.lowerPositiveBasicGraphPattern(graph);
					linkGraphReplacement(graph, lowered);
					replacements.put(graph, lowered);
					graph.replaceWith(lowered);
				}
			}
		});
		return new Prepared(physical,
				positions == null ? null : positions.withGraphReplacements(replacements), Set.copyOf(guarded));
	}

	/**
	 * The lowered tree must match the shape of the GRAPH body, or linking throws. Its root is then
	 * bound to the GRAPH node itself.
	 */
	private static void linkGraphReplacement(Graph graph, TupleExpr lowered) {
		linkLogicalOrigins(graph.getArg(), lowered);
		LmdbNativeExplain.bindLogicalOrigin(lowered, graph);
	}

	/** Links cloned TupleExpr nodes without inventing logical-read roots for scalar children. */
	static void linkLogicalOrigins(QueryModelNode logical, QueryModelNode physical) {
		copyCompilationMetadata(logical, physical, true);
	}

	/** Restores lexical binding metadata on an internally produced algebra copy. */
	static void preserveLexicalScopes(QueryModelNode logical, QueryModelNode physical) {
		copyCompilationMetadata(logical, physical, false);
	}

	/**
	 * Copies filter binding scopes, and optionally logical origins, along two trees of the same shape; a differing
	 * child shape is rejected.
	 */
	private static void copyCompilationMetadata(QueryModelNode logical, QueryModelNode physical,
			boolean origins) {
		if (logical instanceof Filter original && physical instanceof Filter copied) {
			FilterBindingScope.preserve(copied, FilterBindingScope.resolve(original));
		}
		if (origins
				&& logical instanceof TupleExpr logicalTuple
				&& physical instanceof TupleExpr physicalTuple) {
			LmdbNativeExplain.bindLogicalOrigin(physicalTuple, logicalTuple);
		}
		// Recursion stops at statement patterns, so their children are never compared.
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

	/** Detects whether any GRAPH could be fused, without allocating a physical replacement that may not be used. */
	private static boolean containsFusibleGraph(TupleExpr expression, Dataset dataset) {
		// Single-element array so the visitor can set the flag.
		boolean[] found = { false };
		expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Service service) {
				// SERVICE bodies are not inspected.
			}

			@Override
			public void meet(Graph graph) {
				// A fusible GRAPH ends the search in that branch. A non-fusible one is searched
				// inside.
				if (canFuse(graph, dataset)) {
					found[0] = true;
				} else {
					super.meet(graph);
				}
			}
		});
		return found[0];
	}

	/**
	 * A null selector value is an unbound variable. A constant selector must be a non-alias
	 * resource. A dataset naming an alias as a named graph disables fusion entirely.
	 */
	private static boolean canFuse(Graph graph, Dataset dataset) {
		Value selector = graph.getGraphName().getValue();
		return (selector == null || selector instanceof Resource && !isDefaultAlias(selector))
				&& (dataset == null || dataset.getNamedGraphResources().stream()
						.noneMatch(NativeGraphFusion::isDefaultAlias))
				&& GraphScopeOptimizer.canLowerPositiveBasicGraphPattern(graph);
	}

	private static void rememberGuard(Graph graph, Dataset dataset, Set<String> guarded) {
		// Only variable selectors over an unrestricted dataset need a runtime default-alias guard.
		if (!graph.getGraphName().isConstant()
				&& (dataset == null
						|| !dataset.isExplicitReadDataset()
								&& dataset.getNamedGraphResources().isEmpty()
								&& dataset.getDefaultGraphResources().isEmpty())) {
			guarded.add(graph.getGraphName().getName());
		}
	}

	/**
	 * Null is never an alias.
	 */
	static boolean isDefaultAlias(Value value) {
		return RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	/**
	 * Runs the compiler with GRAPH fusion disabled on this thread, restoring the previous state afterwards.
	 */
	static <T> T withSemanticBoundaries(Supplier<T> compiler) {
		Boolean previous = SEMANTIC_BOUNDARIES.get();
		SEMANTIC_BOUNDARIES.set(Boolean.TRUE);
		try {
			return compiler.get();
		} finally {
			// Restoring rather than clearing keeps an enclosing call's flag set. Removing leaves
			// no entry on the thread.
			if (previous == null) {
				SEMANTIC_BOUNDARIES.remove();
			} else {
				SEMANTIC_BOUNDARIES.set(previous);
			}
		}
	}
}
