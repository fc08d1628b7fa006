/*
 * Evaluates a GRAPH pattern by running its inner expression once per selected graph name, with the
 * active graph set through an ActiveGraphQueryEvaluationContext built for each child step. The
 * constructor reads the dataset once to decide whether graph names come from its named-graph list
 * or from the triple source's context IDs. evaluate returns a lazy iteration that either resolves
 * one fixed name (a constant, a variable value or an incoming binding), checks membership and
 * opens one child, or walks the candidate names and opens one child per name. Non-constant graph
 * variables are bound on every returned row, and closing releases the child before the candidate
 * iterator.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ActiveGraphQueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Evaluates a graph pattern over the active dataset.
 *
 * <p>
 * Fixed graph names prepare the inner expression once for the selected graph. Variable graph names supply one inner
 * iterator at a time, one per candidate graph, and bind the selected graph on each result.
 */
public final class GraphQueryEvaluationStep implements QueryEvaluationStep {

	private final Graph graph;
	private final BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer;
	private final TripleSource source;
	private final QueryEvaluationContext context;
	/**
	 * Null when there is no dataset, or the dataset has no explicit read flag and lists no named
	 * or default graphs; otherwise an immutable copy of the named graphs. Null is removed first
	 * because Set.copyOf rejects null elements.
	 */
	private final Set<Resource> namedGraphs;
	/**
	 * May be null, in which case graph names are used unchanged.
	 */
	private final Function<Value, Value> capturer;

	public static QueryEvaluationStep supply(
			Graph expr,
			EvaluationStrategy strategy,
			TripleSource source,
			QueryEvaluationContext context) {
		return supply(expr, source, context, strategy::precompile);
	}

	public static QueryEvaluationStep supply(
			Graph expr,
			TripleSource source,
			QueryEvaluationContext context,
			BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer) {
		return new GraphQueryEvaluationStep(expr, source, context, childPreparer);
	}

	private GraphQueryEvaluationStep(
			Graph graph,
			TripleSource source,
			QueryEvaluationContext context,
			BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer) {
		this.graph = graph;
		this.childPreparer = childPreparer;
		this.source = source;
		this.context = context;
		Dataset dataset = context.getDataset();
		if (dataset != null && (dataset.isExplicitReadDataset()
				|| !dataset.getNamedGraphResources().isEmpty()
				|| !dataset.getDefaultGraphResources().isEmpty())) {
			Set<Resource> names = new HashSet<>(dataset.getNamedGraphResources());
			names.remove(null);
			this.namedGraphs = Set.copyOf(names);
		} else {
			this.namedGraphs = null;
		}
		this.capturer = source.getValueCapturer();
	}

	/**
	 * Maps the name through the source's capturer and keeps its provenance via
	 * RemoteBNode.preserveProvenance; without a capturer the name is returned as given.
	 */
	private Resource capture(Resource graphName) {
		return capturer == null ? graphName
				: (Resource) RemoteBNode.preserveProvenance(graphName, capturer.apply(graphName));
	}

	/**
	 * physicalDefault decides whether a default alias stays a real graph name. Example: with no
	 * dataset, a fixed rdf4j:nil gets a null active name, while rdf4j:nil met as an iterated
	 * context ID keeps its name; with a dataset, only a fixed name listed among its named graphs
	 * keeps it.
	 */
	private QueryEvaluationStep prepare(Resource graphName, boolean fixedGraph) {
		boolean physicalDefault = namedGraphs == null
				? !fixedGraph
				: fixedGraph && namedGraphs.contains(graphName);
		Resource activeName = isDefaultAlias(graphName) && !physicalDefault ? null : graphName;
		return childPreparer.apply(
				graph.getArg(),
				new ActiveGraphQueryEvaluationContext(
						context,
						new QueryEvaluationContext.ActiveGraph(graphName, activeName)));
	}

	private static boolean isDefaultAlias(Value graphName) {
		return RDF4J.NIL.equals(graphName) || SESAME.NIL.equals(graphName);
	}

	/**
	 * Scans with sameGraphIdentity rather than Set.contains, so RemoteBNode names match by
	 * identity instead of equals. Without a dataset, default aliases always count, and other names
	 * are looked up among the source's context IDs; try-with-resources closes that iterator on the
	 * early return.
	 */
	private boolean isMember(Resource graphName) {
		if (namedGraphs != null) {
			return namedGraphs.stream()
					.anyMatch(candidate -> sameGraphIdentity(graphName, candidate));
		}
		if (isDefaultAlias(graphName)) {
			return true;
		}
		try (CloseableIteration<? extends Resource> iterator = source.getContextIDs()) {
			while (iterator.hasNext()) {
				if (sameGraphIdentity(graphName, iterator.next())) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * A RemoteBNode matches only another RemoteBNode accepted by sameTrustedIdentity; pairing one
	 * with any other value never matches.
	 */
	private static boolean sameGraphIdentity(Value left, Value right) {
		if (left instanceof RemoteBNode || right instanceof RemoteBNode) {
			return left instanceof RemoteBNode leftBlank
					&& right instanceof RemoteBNode rightBlank
					&& RemoteBNode.sameTrustedIdentity(leftBlank, rightBlank);
		}
		return Objects.equals(left, right);
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return new LookAheadIteration<>() {
			// Stays null when the graph name is fixed, so the loop below ends once the single
			// child is exhausted.
			private CloseableIteration<? extends Resource> candidates;
			private CloseableIteration<BindingSet> child;
			private boolean childOwnsBindings;
			private Resource selected;
			private boolean initialized;

				@Override
				protected boolean forwardCancellation() {
				// Forward cancellation to the candidate iterator and the active child.
				return CooperativeCancellation.forwardAll(candidates, child);
				}

			private final Var graphNameVar = graph.getGraphName();
			private final BiConsumer<Value, MutableBindingSet> addGraphBinding =
					context.addBinding(graphNameVar.getName());
			private final BiConsumer<Value, MutableBindingSet> setGraphBinding =
					context.setBinding(graphNameVar.getName());

			@Override
			protected BindingSet getNextElement() {
				try {
				if (!initialized) {
					initialized = true;
					// A non-constant variable that already carries a value yields no rows if the
					// incoming bindings name a different graph.
					if (graphNameVar.hasValue() && !graphNameVar.isConstant()
							&& bindings.hasBinding(graphNameVar.getName())
							&& !sameGraphIdentity(graphNameVar.getValue(), bindings.getValue(graphNameVar.getName()))) {
						return null;
					}
					Value boundGraph = bindings.getValue(graphNameVar.getName());
					// An incoming binding overrides a non-constant variable's value, but a
					// constant wins over the binding: a constant <g1> with <g2> bound evaluates
					// <g1>.
					Value fixedGraph = boundGraph != null && !graphNameVar.isConstant()
							? boundGraph
							: graphNameVar.hasValue() ? graphNameVar.getValue() : boundGraph;
					if (fixedGraph != null) {
						if (!(fixedGraph instanceof Resource resource) || !isMember(resource)) {
							return null;
						}
						selected = capture(resource);
						openChild(true);
					} else if (bindings.hasBinding(graphNameVar.getName())) {
						return null;
					} else {
						candidates = namedGraphs == null
								? source.getContextIDs()
								: new CloseableIteratorIteration<>(namedGraphs.iterator());
					}
				}
				while (true) {
					// An exhausted child is closed before the next candidate is opened; null
					// candidates are skipped.
					if (child == null || !child.hasNext()) {
						closeChild();
					if (candidates == null || !candidates.hasNext()) {
						return null;
					}
					Resource candidate = candidates.next();
					if (candidate == null) {
						continue;
					}
					selected = capture(candidate);
					openChild(false);
					} else {
						BindingSet result = child.next();
						// A constant graph name is not rebound, so the child's row is returned as
						// is.
						if (graphNameVar.isConstant()) {
							return result;
						}
						Value existing = result.getValue(graphNameVar.getName());
						if (existing != null && !sameGraphIdentity(existing, selected)) {
							// A conflicting graph binding only skips this row.
							continue;
						}
						// Reuse the child's binding set when it owns it; otherwise bind on a copy.
						MutableBindingSet legacyResult = childOwnsBindings
								? (MutableBindingSet) result
								: context.createBindingSet(result);
						if (existing == null) {
							addGraphBinding.accept(selected, legacyResult);
							return legacyResult;
						}
						// Reference comparison: an existing value with the same identity but a
						// different object is overwritten so the row carries the captured name.
						if (existing != selected) {
							setGraphBinding.accept(selected, legacyResult);
						}
						return legacyResult;
					}
				}
				} catch (RuntimeException | Error failure) {
					try {
						close();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
			}

			private void openChild(boolean fixedGraph) {
				// Every child is evaluated against the original incoming bindings, not against
				// earlier rows.
				child = prepare(selected, fixedGraph).evaluate(bindings);
				childOwnsBindings = StatementPatternQueryEvaluationStep.ownsBindingSets(child);
			}

			// Fields are cleared before closing, so a failing close leaves no stale child or
			// selected name.
			private void closeChild() {
				CloseableIteration<BindingSet> current = child;
				child = null;
				childOwnsBindings = false;
				selected = null;
				if (current != null) {
					current.close();
				}
			}

			// The candidate iterator is closed even when closing the child throws.
			@Override
			protected void handleClose() {
				try {
					closeChild();
				} catch (RuntimeException | Error failure) {
					try {
						closeCandidates();
					} catch (RuntimeException | Error closeFailure) {
						if (failure != closeFailure) {
							failure.addSuppressed(closeFailure);
						}
					}
					throw failure;
				}
				closeCandidates();
			}

			private void closeCandidates() {
				CloseableIteration<? extends Resource> current = candidates;
				candidates = null;
				if (current != null) {
					current.close();
				}
			}
		};
	}
}
