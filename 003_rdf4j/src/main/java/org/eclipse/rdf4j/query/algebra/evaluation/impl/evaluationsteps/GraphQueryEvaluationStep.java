/*
 * Evaluates a GRAPH clause by choosing the graph names its body runs against and evaluating the
 * body once per chosen name. A single name comes from a constant, a prepared value or an input
 * binding and must pass a membership check against the dataset's named graphs or the source's
 * context IDs; with no such name, the names are enumerated from the same catalog. Each name is
 * turned into an active-graph context for childPreparer, and each resulting row gets the graph
 * variable bound or replaced. When the strategy enables restrictions and the source can prepare
 * graph restrictions, a PreparedRestrictionPlan is also exposed, whose SelectedBodies invocations
 * cache prepared bodies per selection and share one lazily read catalog. The constant-name body
 * and the constant-name membership result are built at most once, using volatile fields and
 * synchronized preparation.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteratorIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.common.iteration.SingletonIteration;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.ActiveGraphQueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DefaultEvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.InvocationOwner;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.PreparedRestrictionPlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictedInvocation;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionBlueprint;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionCompiler;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionFrame;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionLayout;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.RestrictionPlanProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourcePlan;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourceProvider;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions.StatementRestrictionSourceView;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

public final class GraphQueryEvaluationStep implements QueryEvaluationStep, RestrictionPlanProvider {
	/**
	 * Upper bound on reusable prepared bodies per SelectedBodies invocation; bodies that require
	 * replay are kept in a separate map and do not count toward it.
	 */
	private static final int PREPARED_BODY_CACHE_SIZE = 32;
	private final Graph graph;
	/**
	 * Turns the GRAPH body and an active-graph context into an evaluation step; without a cached
	 * fixed body it is called once per selected graph.
	 */
	private final java.util.function.BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer;
	private final TripleSource source;
	private final QueryEvaluationContext context;
	/**
	 * Named graphs of a dataset that is explicit or lists graphs, with null removed; null means no
	 * dataset applies, so membership and enumeration use the source's context IDs instead.
	 */
	private final Set<Resource> namedGraphs;
	/**
	 * The source's value capturer, possibly null, applied to graph names through capture.
	 */
	private final java.util.function.Function<Value, Value> capturer;
	private final EvaluationStrategy strategy;
	private final BodyRestrictionSpecializer specializer;
	private final PreparedRestrictionPlan restrictionPlan;
	/**
	 * Non-null only when the constructor's conditions hold; it enables both the fixedBody cache
	 * and the cachedFixedSelection cache.
	 */
	private final Runnable fixedBodyValidator;
	/**
	 * Null means membership is not yet resolved; Optional.empty records a constant name that is
	 * not a member.
	 */
	private volatile Optional<Resource> cachedFixedSelection;
	private volatile QueryEvaluationStep fixedBody;

	public static QueryEvaluationStep supply(Graph graph, EvaluationStrategy strategy, TripleSource source,
			QueryEvaluationContext context) {
		// The default specializer returns the generic plan unchanged.
		return supply(graph, strategy, source, context, (body, selected, generic) -> generic);
	}

	public static QueryEvaluationStep supply(Graph graph, TripleSource source, QueryEvaluationContext context,
			java.util.function.BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer) {
		// With a null strategy, prepareRestrictionPlan returns null and no fixed-body validator is
		// kept, so this overload only ever evaluates through the ordinary path.
		return new GraphQueryEvaluationStep(graph, source, context, childPreparer, null, null, null);
	}

	public static QueryEvaluationStep supply(Graph graph, EvaluationStrategy strategy, TripleSource source,
			QueryEvaluationContext context, BodyRestrictionSpecializer specializer) {
		return supply(graph, strategy, source, context, specializer, null);
	}

	@InternalUseOnly
	public static QueryEvaluationStep supply(Graph graph, EvaluationStrategy strategy, TripleSource source,
			QueryEvaluationContext context, BodyRestrictionSpecializer specializer, Runnable fixedBodyValidator) {
		return new GraphQueryEvaluationStep(graph, source, context,
				(operand, operandContext) -> DefaultEvaluationStrategy
						.precompileWithAdmittedInputs(strategy, operand, operandContext),
				strategy, specializer, fixedBodyValidator);
	}

	private GraphQueryEvaluationStep(Graph graph, TripleSource source, QueryEvaluationContext context,
			java.util.function.BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> childPreparer,
			EvaluationStrategy strategy, BodyRestrictionSpecializer specializer, Runnable fixedBodyValidator) {
		this.graph = graph;
		this.childPreparer = childPreparer;
		this.source = source;
		this.context = context;
		var dataset = context.getDataset();
		// A dataset that is not explicit and lists no graphs at all is treated like no dataset.
		if (dataset != null && (dataset.isExplicitReadDataset() || !dataset.getNamedGraphResources().isEmpty()
				|| !dataset.getDefaultGraphResources().isEmpty())) {
			Set<Resource> names = new HashSet<>(dataset.getNamedGraphResources());
			// Set.copyOf rejects null elements, so a null entry must be removed first.
			names.remove(null);
			namedGraphs = Set.copyOf(names);
		} else {
			namedGraphs = null;
		}
		this.capturer = source.getValueCapturer();
		this.strategy = strategy;
		this.specializer = specializer;
		// The validator is kept only for a plain Graph node whose name is a constant IRI Var not
		// taken from API input, with telemetry, time tracking and result-size tracking all off and
		// a body made only of reusable patterns; in every other case fixed-name caching is
		// disabled.
		this.fixedBodyValidator = fixedBodyValidator != null
				&& graph.getClass() == Graph.class
				&& graph.getGraphName().getClass() == Var.class
				&& graph.getGraphName().isConstant()
				&& graph.getGraphName().getValue() instanceof IRI
				&& !graph.getGraphName().hasApiInputOrigin()
				&& !graph.isRuntimeTelemetryEnabled()
				&& !strategy.isTrackTime()
				&& !strategy.isTrackResultSize()
				&& isReusableFixedBody(graph.getArg()) ? fixedBodyValidator : null;
		// Must run last, because it reads the graph, source, context and strategy fields assigned
		// above.
		this.restrictionPlan = prepareRestrictionPlan();
	}

	/** A fixed body is reusable only when built from plain default-context statement patterns, possibly in unions. */
	private static boolean isReusableFixedBody(TupleExpr body) {
		if (body.isRuntimeTelemetryEnabled()) {
			return false;
		}
		// Exact class checks exclude subclasses of Union, StatementPattern and Var; a union
		// qualifies only if both sides qualify.
		if (body.getClass() == Union.class) {
			Union union = (Union) body;
			return isReusableFixedBody(union.getLeftArg()) && isReusableFixedBody(union.getRightArg());
		}
		if (body.getClass() != StatementPattern.class) {
			return false;
		}
		StatementPattern pattern = (StatementPattern) body;
		return pattern.getScope() == StatementPattern.Scope.DEFAULT_CONTEXTS
				&& pattern.getContextVar() == null
				&& pattern.getSubjectVar().getClass() == Var.class
				&& pattern.getPredicateVar().getClass() == Var.class
				&& pattern.getObjectVar().getClass() == Var.class;
	}

	/**
	 * For a constant name with a validator, the shared fixed body is returned, and the validator
	 * runs first only when a dataset is set; any other origin prepares a new body on each call,
	 * and every non-enumerated origin counts as a fixed selection.
	 */
	private QueryEvaluationStep ordinaryBody(Resource selected, SelectorOrigin origin) {
		if (fixedBodyValidator != null && origin == SelectorOrigin.CONSTANT) {
			if (namedGraphs != null) {
				fixedBodyValidator.run();
			}
			// Reads the volatile field once; prepareFixedBody checks again under the lock, so at
			// most one fixed body is built.
			QueryEvaluationStep prepared = fixedBody;
			return prepared != null ? prepared : prepareFixedBody(selected);
		}
		return prepareBody(selection(selected, origin != SelectorOrigin.ENUMERATED));
	}

	private synchronized QueryEvaluationStep prepareFixedBody(Resource selected) {
		if (fixedBody == null) {
			fixedBody = prepareBody(selection(selected, true));
		}
		return fixedBody;
	}

	private QueryEvaluationStep prepareBody(QueryEvaluationContext.ActiveGraph active) {
		return childPreparer.apply(graph.getArg(), new ActiveGraphQueryEvaluationContext(context, active));
	}

	/**
	 * Used only when there is no dataset; the validator runs on every call, but the context-ID
	 * scan happens only on the first call.
	 */
	private Resource selectFixedCatalog(Resource resource) {
		fixedBodyValidator.run();
		Optional<Resource> selected = cachedFixedSelection;
		return (selected != null ? selected : prepareFixedCatalogSelection(resource)).orElse(null);
	}

	private synchronized Optional<Resource> prepareFixedCatalogSelection(Resource resource) {
		if (cachedFixedSelection == null) {
			// On success the captured form of the name is cached, so every later call returns that
			// same instance.
			cachedFixedSelection = isMember(resource) ? Optional.of(capture(resource)) : Optional.empty();
		}
		return cachedFixedSelection;
	}

	private Resource capture(Resource resource) {
		// Without a capturer the name is used as is; otherwise the captured value keeps the
		// provenance of the original resource.
		return capturer == null ? resource
				: (Resource) RemoteBNode.preserveProvenance(resource, capturer.apply(resource));
	}

	/**
	 * Maps a default alias (rdf4j:nil or sesame:nil) to a null physical graph unless the alias
	 * should name a physical context. Example: with no dataset, a constant rdf4j:nil is a fixed
	 * selection, so aliasUsesPhysicalContext is false and physical is null; an enumerated
	 * rdf4j:nil keeps rdf4j:nil as its physical graph.
	 */
	private QueryEvaluationContext.ActiveGraph selection(Resource name, boolean fixedSelection) {
		boolean aliasUsesPhysicalContext = namedGraphs == null ? !fixedSelection
				: fixedSelection && namedGraphs.contains(name);
		Resource physical = isDefaultAlias(name) && !aliasUsesPhysicalContext ? null : name;
		return new QueryEvaluationContext.ActiveGraph(name, physical);
	}

	private static boolean isDefaultAlias(Value value) {
		return RDF4J.NIL.equals(value) || SESAME.NIL.equals(value);
	}

	/**
	 * Dataset names are compared by graph identity. With no dataset, a default alias is a member;
	 * any other name must appear in the context IDs, and try-with-resources closes that iteration
	 * even on the early return.
	 */
	private boolean isMember(Resource graphName) {
		if (namedGraphs != null) {
			return namedGraphs.stream().anyMatch(candidate -> sameGraphIdentity(graphName, candidate));
		}
		if (isDefaultAlias(graphName)) {
			return true;
		}
		try (var names = source.getContextIDs()) {
			while (names.hasNext()) {
				if (sameGraphIdentity(graphName, names.next())) {
					return true;
				}
			}
			return false;
		}
	}

	/** A remote blank node only matches another remote blank node with a trusted shared identity. */
	private static boolean sameGraphIdentity(Value first, Value second) {
		// A remote and a non-remote value never match here, whatever equals would report.
		if (first instanceof RemoteBNode || second instanceof RemoteBNode) {
			return first instanceof RemoteBNode firstRemote && second instanceof RemoteBNode secondRemote
					&& RemoteBNode.sameTrustedIdentity(firstRemote, secondRemote);
		}
		return Objects.equals(first, second);
	}

	@Override
	public PreparedRestrictionPlan restrictionPlan() {
		return restrictionPlan;
	}

	private PreparedRestrictionPlan prepareRestrictionPlan() {
		// Each refusal below records a planned reason metric and returns null, so evaluation stays
		// on the unrestricted path.
		if (strategy == null || !RestrictionCompiler.enabled(strategy, context)) {
			return null;
		}
		// The body must be discardable without evaluation for restricted probing to skip
		// selections.
		if (!QueryEvaluationUtility.canDiscardWithoutEvaluation(graph.getArg())) {
			graph.setStringMetricPlanned("graphRestrictionRefusal", "demand-barrier");
			return null;
		}
		if (!(source instanceof StatementRestrictionSourceProvider provider)) {
			graph.setStringMetricPlanned("graphRestrictionRefusal", "source-capability-missing");
			return null;
		}
		RestrictionLayout layout = new RestrictionLayout(graph.getBindingNames(), context);
		StatementRestrictionSourcePlan sourcePlan = provider.prepareGraphRestriction(graph, context, layout);
		if (sourcePlan == null) {
			graph.setStringMetricPlanned("graphRestrictionRefusal", "source-capability-missing");
			return null;
		}
		// Without a seek candidate, restricting the GRAPH node has no benefit.
		Set<String> seekNames = RestrictionCompiler.potentialGraphSeeks(graph);
		if (seekNames.isEmpty()) {
			graph.setStringMetricPlanned("graphRestrictionRefusal", "no-useful-seek");
			return null;
		}
		// Each open of the plan yields SelectedBodies only when the source view is backed by this
		// very source instance, checked by reference; any other outcome replays the unrestricted
		// evaluation.
		return new PreparedRestrictionPlan(
				new RestrictionBlueprint("graph/original-selector", RestrictionBlueprint.Realization.REPLAY), layout,
				context, seekNames, (input, owner) -> {
					StatementRestrictionSourceView view = sourcePlan.open(owner);
					if (view != null && view.source() == source) {
						return new SelectedBodies(input, owner, layout, seekNames);
					}
					// The source view could not be certified: fall back to replay unless restriction is required.
					graph.setStringMetricActual("graphRestrictionRefusal", "source-capability-missing");
					if (requiresRestriction()) {
						throw new QueryEvaluationException("Required GRAPH source view could not be certified");
					}
					// Replay is allowed only when the policy does not require restriction.
					return RestrictionCompiler.replayInvocation(this, input, strategy.getCollectionFactory(),
							capturer, graph);
				});
	}

	private boolean requiresRestriction() {
		// Under REQUIRE_RESTRICTED, a missing source view or a body without seek capability
		// becomes an exception instead of a fallback.
		return strategy.getQueryExecutionPolicy()
				.graphJoinOptimization() == QueryExecutionPolicy.GraphJoinOptimization.REQUIRE_RESTRICTED;
	}

	@FunctionalInterface
	public interface BodyRestrictionSpecializer {
		PreparedRestrictionPlan specialize(TupleExpr body, QueryEvaluationContext context,
				PreparedRestrictionPlan genericPlan);
	}

	/**
	 * CONSTANT is a constant graph Var, PREPARED a Var with a value, SEMANTIC_INPUT a name taken
	 * from the input bindings, and ENUMERATED a catalog entry; every origin except ENUMERATED
	 * counts as a fixed selection.
	 */
	private enum SelectorOrigin {
		CONSTANT,
		PREPARED,
		SEMANTIC_INPUT,
		ENUMERATED
	}

	/**
	 * Equality uses graph identity. hashCode ignores the physical graph and gives 0 for a remote
	 * logical graph, so remote names that equals treats as the same share a hash.
	 */
	private record GraphSelection(SelectorOrigin origin, QueryEvaluationContext.ActiveGraph graph) {
		@Override
		public boolean equals(Object other) {
			return other instanceof GraphSelection selection
					&& origin == selection.origin
					&& sameGraphIdentity(graph.logicalGraph(), selection.graph.logicalGraph())
					&& sameGraphIdentity(graph.physicalGraph(), selection.graph.physicalGraph());
		}

		@Override
		public int hashCode() {
			Value logical = graph.logicalGraph();
			return 31 * origin.hashCode() + (logical instanceof RemoteBNode ? 0 : logical.hashCode());
		}
	}

	/**
	 * slotTransfer maps the outer restriction layout onto the body plan's layout.
	 */
	private record PreparedBody(PreparedRestrictionPlan plan, RestrictedInvocation invocation,
			int[] slotTransfer) {
	}

	/**
	 * Created for each certified plan open; it holds the prepared-body caches and the catalog read
	 * so far for one input binding set and owner.
	 */
	private final class SelectedBodies implements RestrictedInvocation {
		private final BindingSet input;
		private final InvocationOwner owner;
		private final RestrictionLayout layout;
		/**
		 * -1 when the graph name is a constant, which turns off every graph-slot check.
		 */
		private final int graphSlot;
		private final int[] candidateSlots;
		/**
		 * Access-ordered, so pollFirstEntry removes the least recently used body.
		 */
		private final LinkedHashMap<GraphSelection, PreparedBody> reusable = new LinkedHashMap<>(16, 0.75f, true);
		private final Map<GraphSelection, PreparedBody> barriers = new LinkedHashMap<>();
		// Catalog entries read so far, shared by every enumeration within this invocation.
		private final List<Resource> catalogPrefix = new ArrayList<>();
		/**
		 * Maps each captured name to itself, so a lookup by an equal name returns the captured
		 * instance.
		 */
		private final Map<Resource, Resource> catalogByName = new HashMap<>();
		private volatile CloseableIteration<? extends Resource> catalogSource;
		/**
		 * Volatile so that a cancellation request set from another thread stops catalog reading.
		 */
		private volatile boolean catalogCancelled;
		private boolean catalogExhausted;
		/**
		 * Null until the first membership check.
		 */
		private Boolean fixedMember;

		private SelectedBodies(BindingSet input, InvocationOwner owner, RestrictionLayout layout,
				Set<String> seekNames) {
			this.input = input;
			this.owner = owner;
			this.layout = layout;
			this.graphSlot = graph.getGraphName().isConstant() ? -1
					: layout.slot(graph.getGraphName().getName());
			// Seek names that are missing from the layout, with slot below zero, are dropped.
			this.candidateSlots = seekNames.stream().mapToInt(layout::slot).filter(slot -> slot >= 0).toArray();
		}

		@Override
		public CloseableIteration<BindingSet> probe(RestrictionFrame frame) {
			// An unbound-only graph slot or a non-resource graph value can match no GRAPH row.
			if (graphSlot >= 0 && (frame.unboundOnly(graphSlot)
					|| frame.value(graphSlot) != null && !(frame.value(graphSlot) instanceof Resource))) {
				return QueryEvaluationStep.EMPTY_ITERATION;
			}
			// The residual step filters the rows against the frame.
			return RestrictionCompiler.residual(GraphQueryEvaluationStep.this.evaluate(input, this, frame), frame);
		}

		/** Whether the graph name satisfies the frame's restriction on the graph slot. */
		private boolean selects(Resource name, RestrictionFrame frame) {
			if (graphSlot < 0) {
				return true;
			}
			Value required = frame.value(graphSlot);
			// An unbound-only restriction is complementary to a definite value.
			return !frame.unboundOnly(graphSlot)
					&& (required == null || RestrictionFrame.sameTerm(name, required));
		}

		/** Membership of the fixed graph name is checked once per invocation and then cached. */
		private boolean fixedMember(Resource name) {
			if (fixedMember == null) {
				fixedMember = isMember(name);
			}
			return fixedMember;
		}

		/** The whole catalog when the graph slot is unbound, otherwise only the matching catalog entry. */
		private CloseableIteration<? extends Resource> catalogCandidates(RestrictionFrame frame) {
			// The cast relies on probe having already returned empty when the graph slot holds a
			// non-resource value.
			Resource required = graphSlot < 0 ? null : (Resource) frame.value(graphSlot);
			if (required == null) {
				// Each enumeration walks the shared prefix by its own index and reads a new
				// catalog entry only after passing the prefix's end, so several enumerations in
				// one invocation read the source once.
				return new LookAheadIteration<>() {
					private int index;

					@Override
					protected Resource getNextElement() {
						if (index >= catalogPrefix.size() && readCatalogEntry() == null) {
							return null;
						}
						return catalogPrefix.get(index++);
					}

					@Override
					protected void handleClose() {
						// Cached prefix is cleared by the shared restriction owner.
					}
				};
			}
			// The cache is checked first; otherwise reading continues until a match or exhaustion,
			// and every entry read stays in the prefix for later enumerations.
			Resource selected = catalogByName.get(required);
			for (Resource next; selected == null && (next = readCatalogEntry()) != null;) {
				if (RestrictionFrame.sameTerm(next, required)) {
					selected = next;
				}
			}
			return selected == null ? new EmptyIteration<>() : new SingletonIteration<>(selected);
		}

		private Resource readCatalogEntry() {
			// Once exhausted or cancelled, the catalog is never reopened.
			if (catalogExhausted || catalogCancelled) {
				return null;
			}
			CloseableIteration<? extends Resource> current = catalogSource;
			if (current == null) {
				// Opened lazily on the first read, from the dataset's names when one is set and
				// from the context IDs otherwise.
				current = namedGraphs == null ? source.getContextIDs()
						: new CloseableIteratorIteration<>(namedGraphs.iterator());
				catalogSource = current;
			}
			while (!catalogCancelled && current.hasNext()) {
				Resource graphName = current.next();
				// Null names are skipped and never cached.
				if (graphName == null) {
					continue;
				}
				Resource owned = capture(graphName);
				catalogPrefix.add(owned);
				catalogByName.put(owned, owned);
				return owned;
			}
			// Closing also marks the catalog exhausted, which keeps later calls from reopening it.
			closeCatalog();
			return null;
		}

		private void closeCatalog() {
			catalogExhausted = true;
			CloseableIteration<? extends Resource> current = catalogSource;
			catalogSource = null;
			if (current != null) {
				current.close();
			}
		}

		@Override
		public boolean requestCancellation() {
			// The flag is set before forwarding, so the read loop stops at its next check even if
			// forwarding has no effect.
			catalogCancelled = true;
			CooperativeCancellation.forward(catalogSource);
			return true;
		}

		/**
		 * On a cache miss the body is prepared for the selected context and its plan is found or
		 * replayed, then opened, stored and probed with the frame carried over.
		 */
		private CloseableIteration<BindingSet> openBody(GraphSelection selection, RestrictionFrame frame) {
			PreparedBody body = reusable.get(selection);
			if (body == null) {
				body = barriers.get(selection);
			}
			if (body == null) {
				var selectedContext = new ActiveGraphQueryEvaluationContext(context, selection.graph());
				var child = childPreparer.apply(graph.getArg(), selectedContext);
				PreparedRestrictionPlan plan = RestrictionPlanProvider.find(child);
				if (plan == null) {
					plan = RestrictionCompiler.replay("graph/body-output", graph.getArg(), selectedContext, child,
							strategy.getCollectionFactory(), capturer);
				} else {
					plan = specializer.specialize(graph.getArg(), selectedContext, plan);
				}
				// The graph variable's name maps to null, so the outer graph value is not
				// transferred by name; the selected name is applied to the body frame below
				// instead.
				int[] transfer = RestrictionCompiler.transfer(layout, plan.layout(),
						candidateName -> graphSlot >= 0 && candidateName.equals(layout.name(graphSlot)) ? null
								: candidateName);
				body = new PreparedBody(plan, plan.open(input, owner.child()), transfer);
				graph.setStringMetricActual("graphRestrictionBodyCertificate", plan.blueprint().certificate());
				if (body.invocation().requiresReplay()) {
					// Bodies that require replay are kept apart and never evicted.
					barriers.put(selection, body);
				} else {
					reusable.put(selection, body);
					// Example: the 33rd distinct reusable selection raises the size to 33, so the
					// least recently used body is removed and closed.
					if (reusable.size() > PREPARED_BODY_CACHE_SIZE) {
						var evicted = reusable.pollFirstEntry().getValue();
						evicted.invocation().close();
					}
				}
			} else {
				graph.incrementLongMetricActual("graphRestrictionBodyCacheHits");
			}
			// Report a body without seek capability when the frame restricts one of the seek candidates.
			if (!body.invocation().hasSeekCapability() && requiresBodySeek(selection, frame)) {
				graph.setStringMetricActual("graphRestrictionRefusal", "body-capability-missing");
				if (requiresRestriction()) {
					throw new QueryEvaluationException("Required GRAPH body restriction could not be certified");
				}
			}
			RestrictionFrame bodyFrame = frame.transfer(body.plan().layout(), body.slotTransfer());
			Resource name = selection.graph().logicalGraph();
			// Restrict the body's graph slot to the selected name unless that name is a remote blank node.
			if (graphSlot >= 0 && !(name instanceof RemoteBNode)) {
				int bodySlot = bodyFrame.layout().slot(layout.name(graphSlot));
				if (bodySlot >= 0) {
					bodyFrame = bodyFrame.restrict(bodySlot, name);
				}
			}
			return body.invocation().probe(bodyFrame);
		}

		private boolean requiresBodySeek(GraphSelection selection, RestrictionFrame frame) {
			// For an enumerated selection under a bound graph slot, the name already fixes the
			// graph, so only the other seek candidates would need a body seek; this case returns
			// false.
			if (graphSlot >= 0 && frame.value(graphSlot) != null
					&& selection.origin() == SelectorOrigin.ENUMERATED) {
				return false;
			}
			for (int slot : candidateSlots) {
				if (frame.value(slot) != null || frame.unboundOnly(slot)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void completeNormally() {
			// Completion is passed on to every cached body, reusable and barrier alike.
			reusable.values().forEach(body -> body.invocation().completeNormally());
			barriers.values().forEach(body -> body.invocation().completeNormally());
		}

		@Override
		public void close() {
			// Close every body and the catalog, keeping the first failure and suppressing later ones.
			Throwable failure = closeBodies(reusable, null);
			failure = closeBodies(barriers, failure);
			try {
				closeCatalog();
			} catch (RuntimeException | Error closeFailure) {
				if (failure == null) {
					failure = closeFailure;
				} else if (failure != closeFailure) {
					failure.addSuppressed(closeFailure);
				}
			} finally {
				// The catalog caches are cleared in finally, even when closing throws.
				catalogPrefix.clear();
				catalogByName.clear();
			}
			if (failure instanceof RuntimeException exception) {
				throw exception;
			}
			if (failure instanceof Error error) {
				throw error;
			}
		}

		private Throwable closeBodies(Map<GraphSelection, PreparedBody> bodies, Throwable failure) {
			for (var body : bodies.values()) {
				try {
					body.invocation().close();
				} catch (RuntimeException | Error closeFailure) {
					if (failure == null) {
						failure = closeFailure;
					} else if (failure != closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
			}
			// The map is cleared only after every body has been tried, so one failing close does
			// not leave the rest open.
			bodies.clear();
			return failure;
		}
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// Unrestricted evaluation passes no SelectedBodies and no frame.
		return evaluate(bindings, null, null);
	}

	private CloseableIteration<BindingSet> evaluate(BindingSet bindings, SelectedBodies restricted,
			RestrictionFrame frame) {
		// The selection is decided lazily on the first getNextElement call; the iteration then
		// returns body rows with the graph binding adjusted and moves from candidate to candidate.
		return new LookAheadIteration<>() {
			private CloseableIteration<? extends Resource> candidates;
			private CloseableIteration<BindingSet> child;
			private boolean childOwnsBindings;
			private Resource selected;
			private boolean initialized;

			@Override
			protected boolean forwardCancellation() {
				boolean forwarded = CooperativeCancellation.forwardAll(candidates, child);
				// In restricted mode the return value is that of the invocation's cancellation
				// request.
				return restricted == null ? forwarded : restricted.requestCancellation();
			}
			private final Var graphName = graph.getGraphName();
			private final BiConsumer<Value, MutableBindingSet> addGraph = context
					.addBinding(graphName.getName());
			private final BiConsumer<Value, MutableBindingSet> setGraph = context
					.setBinding(graphName.getName());

			@Override
			protected BindingSet getNextElement() {
				// On failure, close the child and candidate iterators and rethrow the original failure.
				try {
					if (isCancellationRequested()) {
						return null;
					}
					if (!initialized) {
						initialized = true;
						// A prepared graph value that contradicts the supplied binding yields no rows.
						if (graphName.hasValue() && !graphName.isConstant()
								&& bindings.hasBinding(graphName.getName())
								&& !sameGraphIdentity(graphName.getValue(), bindings.getValue(graphName.getName()))) {
							return null;
						}
						Value supplied = bindings.getValue(graphName.getName());
						// A supplied binding takes precedence unless the graph name is a constant.
						Value fixed = supplied != null && !graphName.isConstant()
								? supplied
								: graphName.hasValue() ? graphName.getValue() : supplied;
						if (fixed != null) {
							if (!(fixed instanceof Resource resource)) {
								return null;
							}
							SelectorOrigin origin = graphName.isConstant() ? SelectorOrigin.CONSTANT
									: supplied != null ? SelectorOrigin.SEMANTIC_INPUT
											: SelectorOrigin.PREPARED;
							// The cached catalog selection is used only with no restriction, no
							// dataset, a validator and a constant name.
							if (restricted == null && namedGraphs == null && fixedBodyValidator != null
									&& origin == SelectorOrigin.CONSTANT) {
								selected = selectFixedCatalog(resource);
								if (selected == null) {
									return null;
								}
							} else {
								// Parsed as (restricted and not selected) or membership failure;
								// the restricted path uses the per-invocation membership cache.
								if (restricted != null && !restricted.selects(resource, frame)
										|| (restricted == null ? !isMember(resource) : !restricted.fixedMember(resource))) {
									return null;
								}
								selected = capture(resource);
							}
							openChild(origin);
						} else {
							// A binding present without a usable value yields no rows instead of
							// enumerating.
							if (bindings.hasBinding(graphName.getName())) {
								return null;
							}
							candidates = restricted != null ? restricted.catalogCandidates(frame)
									: namedGraphs == null ? source.getContextIDs()
											: new CloseableIteratorIteration<>(namedGraphs.iterator());
						}
					}
					while (!isCancellationRequested()) {
						while (!isCancellationRequested() && child != null && child.hasNext()) {
							if (isCancellationRequested()) {
								return null;
							}
							BindingSet row = child.next();
							// With a constant graph name, rows are returned unchanged and no graph
							// binding is added.
							if (graphName.isConstant()) {
								return row;
							}
							Value existing = row.getValue(graphName.getName());
							// Rows whose own graph value differs by identity from the selected
							// name are skipped.
							if (existing != null && !sameGraphIdentity(existing, selected)) {
								continue;
							}
							// Reuse the child's binding set when the child owns it, otherwise copy it.
							MutableBindingSet result = childOwnsBindings ? (MutableBindingSet) row
									: context.createBindingSet(row);
							if (existing == null) {
								addGraph.accept(selected, result);
							} else if (existing != selected) {
								setGraph.accept(selected, result);
							}
							return result;
						}
						// The current child is exhausted, so the loop moves on to the next
						// candidate.
						closeChild();
						if (isCancellationRequested() || candidates == null || !candidates.hasNext()) {
							return null;
						}
						// Skip null candidates and those excluded by the restriction frame.
						Resource candidate = candidates.next();
						if (candidate != null && (restricted == null || restricted.selects(candidate, frame))) {
							// Restricted candidates come from readCatalogEntry and are already
							// captured.
							selected = restricted == null ? capture(candidate) : candidate;
							openChild(SelectorOrigin.ENUMERATED);
						}
					}
					return null;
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

			private void openChild(SelectorOrigin origin) {
				if (isCancellationRequested()) {
					return;
				}
				if (restricted == null) {
					// Each ordinary body is evaluated with the original input bindings.
					child = ordinaryBody(selected, origin).evaluate(bindings);
				} else {
					graph.setStringMetricActual("graphRestrictionSelectorOrigin", origin.name());
					graph.incrementLongMetricActual("graphRestrictionSelections");
					QueryEvaluationContext.ActiveGraph active = selection(selected, origin != SelectorOrigin.ENUMERATED);
					child = restricted.openBody(new GraphSelection(origin, active), frame);
				}
				// Recomputed for each child, since successive bodies may differ in binding
				// ownership.
				childOwnsBindings = StatementPatternQueryEvaluationStep.ownsBindingSets(child);
			}

			private void closeChild() {
				var previous = child;
				child = null;
				childOwnsBindings = false;
				// Clearing selected keeps a stale name from being attached to rows of the next
				// child.
				selected = null;
				if (previous != null) {
					previous.close();
				}
			}

			@Override
			protected void handleClose() {
				// Close the child first and the candidates second, suppressing a second failure into the first.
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
				var previous = candidates;
				candidates = null;
				if (previous != null) {
					previous.close();
				}
			}
		};
	}
}
