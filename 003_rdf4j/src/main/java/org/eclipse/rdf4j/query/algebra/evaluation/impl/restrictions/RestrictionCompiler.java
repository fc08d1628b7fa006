/*
 * Builds restriction plans that let a query evaluation step be probed with a frame of requested
 * values, while its standard evaluation stays unchanged. Each plan pairs a blueprint (rule name,
 * realization, demand and slot maps) and a layout of the node's binding names with an opener.
 * Given input bindings and an owner, the opener yields a RestrictedInvocation whose probe takes a
 * frame. Unary and binary builders look up their children's plans and map each parent slot to a
 * child slot with transfer. On every probe they translate the frame into the child layouts and
 * wrap the output in residual, which drops rows the frame does not accept. When a child has no
 * plan, replay or rows fall back to re-evaluating the standard producer. A separate recursive
 * walk, potentialSeeks, decides which unbound variables a driver could feed in as seek keys.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.iteration.LookAheadIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.BinaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Graph;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.function.TupleFunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.AdaptiveFilterEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.MinusQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.UnionQueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.optimizer.TupleFunctionMagicPropertyOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;

/**
 * Source-independent restriction certificates and replay backstops.
 */
public final class RestrictionCompiler {

	private RestrictionCompiler() {
	}

	/**
	 * True only when the strategy has a policy whose graph join optimization mode is AUTO or
	 * REQUIRE_RESTRICTED; a null policy disables restrictions.
	 */
	public static boolean enabled(EvaluationStrategy strategy) {
		QueryExecutionPolicy policy = strategy.getQueryExecutionPolicy();
		if (policy == null) {
			return false;
		}

		QueryExecutionPolicy.GraphJoinOptimization mode = policy.graphJoinOptimization();
		return mode == QueryExecutionPolicy.GraphJoinOptimization.AUTO
				|| mode == QueryExecutionPolicy.GraphJoinOptimization.REQUIRE_RESTRICTED;
	}

	/**
	 * Both the policy check and the context's graph restriction region check must hold.
	 */
	public static boolean enabled(EvaluationStrategy strategy, QueryEvaluationContext context) {
		return enabled(strategy) && AdaptiveFilterEvaluationStep.includesGraphRestrictionRegion(context);
	}

	/**
	 * Attaches prepared metadata while preserving the standard evaluation contract.
	 */
	public static QueryEvaluationStep attach(final QueryEvaluationStep standard, final PreparedRestrictionPlan plan) {
		// A null plan returns the standard step unchanged, so callers may pass whatever plan
		// lookup produced.
		if (plan == null) {
			return standard;
		}
		// An AttachableStep rebuilds itself with the plan. Any other step is wrapped in
		// PreparedStep, which evaluates exactly like the standard step but carries the plan.
		return standard instanceof AttachableStep attachable ? attachable.attachRestriction(plan)
				: new PreparedStep(standard, plan);
	}

	public static QueryEvaluationStep decorate(final QueryEvaluationStep step,
			final Function<QueryEvaluationStep, QueryEvaluationStep> decorator) {
		// The decorator is applied twice: here to the standard step, and through decoratePlan
		// around every restricted probe, so both paths are decorated. The plan is looked up on the
		// undecorated step.
		return attach(decorator.apply(step), decoratePlan(RestrictionPlanProvider.find(step), decorator));
	}

	public static PreparedRestrictionPlan decoratePlan(final PreparedRestrictionPlan plan,
			final Function<QueryEvaluationStep, QueryEvaluationStep> decorator) {
		if (plan == null) {
			return null;
		}
		// Only the opener is replaced. Each opened invocation forwards its lifecycle calls to the
		// original invocation and routes probes through the decorator.
		return plan.withOpener((input, owner) -> {
			final RestrictedInvocation delegate = plan.open(input, owner);
			return new RestrictedInvocation() {
				@Override
				public CloseableIteration<BindingSet> probe(final RestrictionFrame frame) {
					// The delegate's probe for this frame is wrapped as a step that ignores its
					// bindings, then decorated, then evaluated with the invocation's input. The
					// delegate probe therefore runs inside whatever the decorator adds.
					QueryEvaluationStep instrumented = decorator
							.apply(ignored -> delegate.probe(frame));
					return instrumented.evaluate(input);
				}

				@Override
				public void completeNormally() {
					delegate.completeNormally();
				}

				@Override
				public boolean requiresReplay() {
					return delegate.requiresReplay();
				}

				@Override
				public boolean hasSeekCapability() {
					return delegate.hasSeekCapability();
				}

				@Override
				public boolean requestCancellation() {
					return delegate.requestCancellation();
				}

				@Override
				public void close() {
					delegate.close();
				}
			};
		});
	}

	/** An optimized child that can recreate itself with a retained restriction. */
	@InternalUseOnly
	public interface AttachableStep extends QueryEvaluationStep, RestrictionPlanProvider {
		/**
		 * Returns a step equivalent to this one that also carries the given plan; attach calls
		 * this instead of wrapping the step.
		 */
		QueryEvaluationStep attachRestriction(PreparedRestrictionPlan plan);
	}

	/**
	 * Evaluation goes straight to the standard step; the restriction plan only travels alongside
	 * it.
	 */
	private record PreparedStep(QueryEvaluationStep standard, PreparedRestrictionPlan restrictionPlan)
			implements QueryEvaluationStep, RestrictionPlanProvider {

		@Override
		public CloseableIteration<BindingSet> evaluate(final BindingSet bindings) {
			return standard.evaluate(bindings);
		}
	}

	/**
	 * A node is movable when it is repeatable and cannot raise a query-fatal error.
	 */
	public static boolean movable(final QueryModelNode node) {
		// Safety metadata is always computed under the EXPERIMENTAL policy, whatever the
		// strategy's own policy is.
		QueryEvaluationUtility.QuerySafetySnapshot metadata = QueryEvaluationUtility.querySafetySnapshot(node,
				QueryExecutionPolicy.EXPERIMENTAL);
		return metadata.isRepeatable(node) && !metadata.mayRaiseQueryFatalError(node);
	}

	/**
	 * Constructs a replay backstop.
	 */
	public static PreparedRestrictionPlan replay(final String certificate, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep producer,
			final Supplier<CollectionFactory> collections) {
		// Same as the full overload, with no capture function.
		return replay(certificate, node, context, producer, collections, null);
	}

	public static PreparedRestrictionPlan replay(final String certificate, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep producer,
			final Supplier<CollectionFactory> collections, final Function<Value, Value> capture) {
		// The plan has no seek names and REPLAY realization. Each open creates a fresh
		// RestrictionReplay over the producer with that open's input.
		RestrictionLayout layout = new RestrictionLayout(node.getBindingNames(), context);
		return new PreparedRestrictionPlan(
				new RestrictionBlueprint(certificate, RestrictionBlueprint.Realization.REPLAY), layout, context,
				Set.of(), (input, owner) -> replayInvocation(producer, input, collections, capture, node));
	}

	/**
	 * Creates an invocation that replays the original producer step.
	 */
	public static RestrictedInvocation replayInvocation(final QueryEvaluationStep producer,
			final BindingSet originalInput, final Supplier<CollectionFactory> collections,
			final Function<Value, Value> capture, final QueryModelNode telemetry) {
		return new RestrictionReplay(producer, originalInput, collections, capture, telemetry);
	}

	/** Re-evaluates the producer per probe and filters its rows by the requested frame. */
	public static PreparedRestrictionPlan rows(final String certificate, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep producer) {
		// STABLE realization with no seek names. Every probe evaluates the producer again with the
		// open's input and filters its rows through residual, so the producer runs once per probe.
		RestrictionLayout layout = new RestrictionLayout(node.getBindingNames(), context);
		return new PreparedRestrictionPlan(
				new RestrictionBlueprint(certificate, RestrictionBlueprint.Realization.STABLE), layout, context,
				Set.of(), (input, owner) -> PreparedRestrictionPlan
						.iteratorInvocation(frame -> residual(producer.evaluate(input), frame)));
	}

	/** Restricts a unary operator by transferring the requested frame to its child's plan. */
	public static PreparedRestrictionPlan unary(final String certificate, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep child,
			final Function<String, String> sourceSlot,
			final BiFunction<BindingSet, CloseableIteration<BindingSet>, CloseableIteration<BindingSet>> operation) {
		// The child receives the same input bindings as this node.
		return unary(certificate, node, context, child, sourceSlot, Function.identity(), operation);
	}

	public static PreparedRestrictionPlan unary(final String certificate, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep child,
			final Function<String, String> sourceSlot, final Function<BindingSet, BindingSet> childInput,
			final BiFunction<BindingSet, CloseableIteration<BindingSet>, CloseableIteration<BindingSet>> operation) {
		// Without a child plan this operator cannot be restricted, and the caller receives null.
		PreparedRestrictionPlan childPlan = RestrictionPlanProvider.find(child);
		if (childPlan == null) {
			return null;
		}
		RestrictionLayout layout = new RestrictionLayout(node.getBindingNames(), context);
		// The transfer maps each slot of this node's layout to a child slot through sourceSlot. A
		// name whose source is null maps to -1.
		int[] transfer = transfer(layout, childPlan.layout(), sourceSlot);
		// A slot becomes a seek here only when its mapped child slot names one of the child's seek
		// names.
		Set<String> seeks = mappedSeeks(layout, childPlan, transfer);
		// Realization is inherited from the child, and a single slot map records the transfer.
		RestrictionBlueprint blueprint = new RestrictionBlueprint(certificate, childPlan.blueprint().realization(),
				RestrictionBlueprint.Demand.DISCARDABLE, slotMaps(transfer));
		return new PreparedRestrictionPlan(blueprint, layout, context, seeks, (input, owner) -> {
			// The child is opened once per open of this plan, with childInput applied and
			// owner.child() as its owner.
			RestrictedInvocation originalChild = childPlan.open(childInput.apply(input), owner.child());
			return new RestrictedInvocation() {
				@Override
				public CloseableIteration<BindingSet> probe(final RestrictionFrame frame) {
					// The frame is translated into the child's layout before probing. The
					// operation then runs on the child cursor, and residual filters its output
					// again by the parent frame.
					CloseableIteration<BindingSet> cursor = originalChild
							.probe(frame.transfer(childPlan.layout(), transfer));
					try {
						return residual(operation.apply(input, cursor), frame);
					} catch (RuntimeException | Error failure) {
						ExternalValuePreparation.closeWithSuppressed(cursor, failure);
						throw failure;
					}
				}

				@Override
				public void completeNormally() {
					originalChild.completeNormally();
				}

				@Override
				public boolean requiresReplay() {
					return originalChild.requiresReplay();
				}

				@Override
				public boolean hasSeekCapability() {
					return originalChild.hasSeekCapability();
				}

				@Override
				public boolean requestCancellation() {
					return originalChild.requestCancellation();
				}

				@Override
				public void close() {
					originalChild.close();
				}
			};
		});
	}

	/**
	 * Maps each output name to the name it reads from; a target written by more than one element
	 * is dropped. Example: ?a AS ?x plus ?b AS ?x removes x, while an unaliased ?c gives c to c.
	 */
	public static Map<String, String> projectionSources(final Projection node) {
		Map<String, String> sources = new HashMap<>();
		Set<String> overwritten = new HashSet<>();
		for (ProjectionElem element : node.getProjectionElemList().getElements()) {
			String target = element.getProjectionAlias().orElse(element.getName());
			if (sources.putIfAbsent(target, element.getName()) != null) {
				overwritten.add(target);
			}
		}
		overwritten.forEach(sources::remove);
		return sources;
	}

	/**
	 * Only evaluated elements are recorded. A bare unbound Var follows earlier writes to its own
	 * source; any other expression records null, meaning no source. Unwritten names map to
	 * themselves. Example: BIND(?a AS ?b) then BIND(?b AS ?c) gives c to a, and BIND(1 AS ?d)
	 * gives d to null.
	 */
	public static Function<String, String> extensionSources(final Extension node) {
		Map<String, String> writes = new HashMap<>();
		for (ExtensionElem element : node.getElements()) {
			if (!TupleExprs.isEvaluatedExtensionElement(element)) {
				continue;
			}
			String source = element.getExpr() instanceof Var var && !var.hasValue()
					? writes.getOrDefault(var.getName(), var.getName())
					: null;
			writes.put(element.getName(), source);
		}
		return target -> writes.getOrDefault(target, target);
	}

	public static PreparedRestrictionPlan union(final TupleExpr node, final QueryEvaluationContext context,
			final QueryEvaluationStep left, final QueryEvaluationStep right,
			final Supplier<CollectionFactory> collections, final Function<Value, Value> capturer) {
		// Each side is probed with its own translated frame, and UnionQueryEvaluationStep
		// concatenates the two cursors; the bindings it passes are ignored.
		return binary("union/compatible-output", node, context, left, right, collections, capturer,
				(input, l, r, frame, leftFrame, rightFrame) -> new UnionQueryEvaluationStep(
						ignored -> l.probe(leftFrame), ignored -> r.probe(rightFrame))
						.evaluate(input));
	}

	public static PreparedRestrictionPlan join(final TupleExpr node, final QueryEvaluationContext context,
			final QueryEvaluationStep left, final QueryEvaluationStep right,
			final Supplier<CollectionFactory> collections, final Function<Value, Value> capturer,
			final RestrictionBindJoinIteration.Mode mode, final QueryValueEvaluationStep condition,
			final TupleExpr leftArg, final TupleExpr rightArg) {
		// For MINUS the comparison names come from the two argument trees; the other modes use an
		// empty set.
		Set<String> minusNames = mode == RestrictionBindJoinIteration.Mode.MINUS
				? MinusQueryEvaluationStep.comparisonBindingNames(leftArg, rightArg)
				: Set.of();
		// The rule name chosen for the mode becomes the plan's certificate.
		String ruleName = switch (mode) {
		case INNER -> "join/compatible-merge";
		case OPTIONAL -> "optional/original-left-witness";
		case MINUS -> "minus/original-domain-witness";
		};
		return binary(ruleName, node, context, left, right, collections, capturer,
				(input, l, r, frame, leftFrame, rightFrame) -> {
					// For optional and minus joins under a frame that actually restricts, a string
					// metric is recorded on the node naming the original-witness residual.
					if (mode != RestrictionBindJoinIteration.Mode.INNER && !frame.isUnrestricted()) {
						node.setStringMetricActual("graphRestrictionResidual", "original-witness");
					}
					// The left side is probed lazily through a supplier. The right invocation and
					// its frame are handed to the bind join, which probes the right side itself.
					return new RestrictionBindJoinIteration(() -> l.probe(leftFrame), r, rightFrame, context,
							capturer, mode, condition, minusNames, false, false);
				});
	}

	@FunctionalInterface
	private interface BinaryProbe {
		/**
		 * Receives the invocation input, both child invocations, the parent frame and the frames
		 * already translated into each child's layout.
		 */
		CloseableIteration<BindingSet> apply(BindingSet input, RestrictedInvocation left, RestrictedInvocation right,
				RestrictionFrame requested, RestrictionFrame leftFrame, RestrictionFrame rightFrame);
	}

	private static PreparedRestrictionPlan binary(final String rule, final TupleExpr node,
			final QueryEvaluationContext context, final QueryEvaluationStep leftStep,
			final QueryEvaluationStep rightStep, final Supplier<CollectionFactory> collections,
			final Function<Value, Value> capturer, final BinaryProbe probe) {
		// Only binary operators are accepted; anything else throws IllegalArgumentException.
		if (!(node instanceof BinaryTupleOperator original)) {
			throw new IllegalArgumentException("Restriction rule requires a binary operator");
		}
		// A child plan is either found on the step or built as a replay; it is null when the child
		// cannot be discarded without evaluation.
		PreparedRestrictionPlan left = childPlan(original.getLeftArg(), context, leftStep, collections, capturer);
		PreparedRestrictionPlan right = childPlan(original.getRightArg(), context, rightStep, collections, capturer);
		// Returns null when either child has no plan, or when neither child offers any seek name,
		// since then there is nothing to seek. The && groups before the ||.
		if (left == null || right == null || left.seekNames().isEmpty() && right.seekNames().isEmpty()) {
			return null;
		}
		RestrictionLayout layout = new RestrictionLayout(node.getBindingNames(), context);
		int[] leftSlots = transfer(layout, left.layout(), Function.identity());
		// For LeftJoin and Difference every right slot maps to -1, so the requested frame passes
		// no values into the right side.
		int[] rightSlots = transfer(
				layout,
				right.layout(),
				(original instanceof LeftJoin || original instanceof Difference) ? name -> null : Function.identity());
		Set<String> leftSeeks = mappedSeeks(layout, left, leftSlots);
		// Right seeks are kept only where externalRightSeeks allows them for this operator.
		Set<String> rightSeeks = externalRightSeeks(original, right.seekNames());
		Set<String> seeks = new HashSet<>(leftSeeks);
		seeks.addAll(rightSeeks);
		// The result is STABLE only when both children are STABLE; otherwise it is REPLAY.
		RestrictionBlueprint.Realization realization = left.blueprint()
				.realization() == RestrictionBlueprint.Realization.STABLE
				&& right.blueprint().realization() == RestrictionBlueprint.Realization.STABLE
						? RestrictionBlueprint.Realization.STABLE
						: RestrictionBlueprint.Realization.REPLAY;
		RestrictionBlueprint blueprint = new RestrictionBlueprint(rule, realization,
				RestrictionBlueprint.Demand.DISCARDABLE, slotMaps(leftSlots, rightSlots));
		return new PreparedRestrictionPlan(blueprint, layout, context, seeks, (input, owner) -> {
			// The left child is opened first. If opening the right child fails, the left child is
			// closed, any close failure is suppressed onto the original one, and the original is
			// rethrown.
			RestrictedInvocation originalLeft = left.open(input, owner.child());
			RestrictedInvocation originalRight;
			try {
				originalRight = right.open(input, owner.child());
			} catch (RuntimeException | Error failure) {
				try {
					originalLeft.close();
				} catch (RuntimeException | Error closeFailure) {
					// addSuppressed throws when given the same throwable, so self-suppression is
					// skipped.
					if (failure != closeFailure) {
						failure.addSuppressed(closeFailure);
					}
				}
				throw failure;
			}
			return new RestrictedInvocation() {
				@Override
				public CloseableIteration<BindingSet> probe(final RestrictionFrame frame) {
					// Each probe translates the frame into both child layouts, runs the rule's
					// probe, then filters the combined output by the parent frame.
					return residual(probe.apply(input, originalLeft, originalRight, frame,
							frame.transfer(left.layout(), leftSlots), frame.transfer(right.layout(), rightSlots)),
							frame);
				}

				@Override
				public void completeNormally() {
					originalLeft.completeNormally();
					originalRight.completeNormally();
				}

				@Override
				public boolean requiresReplay() {
					return originalLeft.requiresReplay() || originalRight.requiresReplay();
				}

				@Override
				public boolean hasSeekCapability() {
					// A side counts only when it contributed seek names and its invocation reports
					// seek capability.
					return !leftSeeks.isEmpty() && originalLeft.hasSeekCapability()
							|| !rightSeeks.isEmpty() && originalRight.hasSeekCapability();
				}

				@Override
				public boolean requestCancellation() {
					// The non-short-circuit | sends the cancellation request to both children even
					// when the left one already returns true.
					return originalLeft.requestCancellation() | originalRight.requestCancellation();
				}

				@Override
				public void close() {
					// Try-with-resources closes the right child first, then the left one. The left
					// is closed even if the right close throws, with the later failure suppressed.
					try (originalLeft;
							var ignored = originalRight) {
					}
				}
			};
		});
	}

	private static PreparedRestrictionPlan childPlan(final TupleExpr child, final QueryEvaluationContext context,
			final QueryEvaluationStep standard, final Supplier<CollectionFactory> collections,
			final Function<Value, Value> capturer) {
		// A child that cannot be discarded without evaluation gets no plan, which makes binary
		// return null.
		if (!QueryEvaluationUtility.canDiscardWithoutEvaluation(child)) {
			return null;
		}
		PreparedRestrictionPlan plan = RestrictionPlanProvider.find(standard);
		// An existing plan on the step is reused; otherwise the step is replayed under the
		// opaque-output certificate.
		return plan != null
				? plan
				: replay("realization/opaque-output", child, context, standard, collections, capturer);
	}

	public static boolean hasPotentialSeekFrom(final TupleExpr operand, final TupleExpr driver) {
		return hasPotentialSeekFrom(operand, driver, Set.of());
	}

	public static boolean hasPotentialSeekFrom(final TupleExpr operand, final TupleExpr driver,
			final Set<StatementPattern> consumed) {
		return hasPotentialSeekFrom(potentialSeeks(operand, consumed), driver);
	}

	/**
	 * After the basic key overlap test, a Graph operand may still be refused when
	 * RestrictionJoinCost rejects broad values. In that case an independent-cost refusal is
	 * recorded on a parent Join that has telemetry enabled.
	 */
	public static boolean hasPotentialProfitableSeekFrom(final TupleExpr operand, final TupleExpr driver,
			final EvaluationStatistics statistics) {
		Set<String> keys = potentialSeeks(operand, Set.of());
		if (!hasPotentialSeekFrom(keys, driver)) {
			return false;
		}
		if (operand instanceof Graph graph
				&& RestrictionJoinCost.rejectsBroadValues(driver, graph, keys, statistics)) {
			if (graph.getParentNode() instanceof Join join && join.isRuntimeTelemetryEnabled()) {
				join.setStringMetricPlanned("graphRestrictionRefusal", "independent-cost");
			}
			return false;
		}
		return true;
	}

	private static boolean hasPotentialSeekFrom(final Set<String> keys, final TupleExpr driver) {
		// For a VALUES driver with repeatable binding sets, the keys must overlap its possible
		// binding names; otherwise any key at all is enough. Other drivers need overlap with their
		// binding names.
		if (driver instanceof BindingSetAssignment values) {
			return values.hasRepeatableBindingSets()
					? !Collections.disjoint(keys, values.getPossibleBindingNames())
					: !keys.isEmpty();
		}
		return !Collections.disjoint(keys, driver.getBindingNames());
	}

	public static Set<String> potentialGraphSeeks(final Graph graph) {
		return potentialGraphSeeks(graph, Set.of());
	}

	private static Set<String> potentialGraphSeeks(final Graph graph, final Set<StatementPattern> consumed) {
		Set<String> names = new HashSet<>(potentialSeeks(graph.getArg(), consumed));
		// The graph name variable becomes a key only when it is neither constant nor already
		// bound.
		if (!graph.getGraphName().isConstant() && !graph.getGraphName().hasValue()) {
			names.add(graph.getGraphName().getName());
		}
		return names;
	}

	private static Set<String> potentialSeeks(final TupleExpr node, final Set<StatementPattern> consumed) {
		// For a path region, only start and end endpoints that are not fixed and that the node
		// exports become keys; variables inside the path are not considered.
		org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor path = org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor
				.forRegion(node);
		if (path != null) {
			Set<String> exported = node.getBindingNames();
			Set<String> ends = new HashSet<>();
			for (var endpoint : java.util.List.of(path.start(), path.end())) {
				if (endpoint.fixed() == null && exported.contains(endpoint.name())) {
					ends.add(endpoint.name());
				}
			}
			return ends;
		}
		if (node instanceof StatementPattern pattern) {
			// Patterns with a context variable, patterns already consumed, and magic-property
			// patterns yield no keys. Otherwise each unbound subject, predicate or object variable
			// is a key.
			if (pattern.getContextVar() != null || consumed.contains(pattern)
					|| TupleFunctionMagicPropertyOptimizer.isMagicProperty(pattern,
							TupleFunctionRegistry.getInstance())) {
				return Set.of();
			}
			Set<String> names = new HashSet<>();
			for (Var variable : java.util.List.of(pattern.getSubjectVar(), pattern.getPredicateVar(),
					pattern.getObjectVar())) {
				if (!variable.hasValue()) {
					names.add(variable.getName());
				}
			}
			return names;
		}
		if (node instanceof Graph graph) {
			return potentialGraphSeeks(graph, consumed);
		}
		if (node instanceof Projection projection) {
			// An output name counts when its single source is a child key. Targets with duplicate
			// writers are absent from the map, so get returns null and they are skipped.
			return projectNames(projection.getBindingNames(), projectionSources(projection)::get,
					potentialSeeks(projection.getArg(), consumed));
		}
		// An extension passes keys through only when every element expression is movable;
		// otherwise no later case matches it, and it yields no keys.
		if (node instanceof Extension extension
				&& extension.getElements().stream().allMatch(element -> movable(element.getExpr()))) {
			return projectNames(extension.getBindingNames(), extensionSources(extension),
					potentialSeeks(extension.getArg(), consumed));
		}
		if (node instanceof Filter filter && movable(filter.getCondition())) {
			return potentialSeeks(filter.getArg(), consumed);
		}
		if (node instanceof Distinct distinct) {
			return potentialSeeks(distinct.getArg(), consumed);
		}
		// Order, slice and group pass keys through only when the modifier rules accept them; a
		// group keeps just its group binding names.
		if (node instanceof Order order && RestrictionModifierRules.sortedBag(order)) {
			return potentialSeeks(order.getArg(), consumed);
		}
		if (node instanceof Slice slice && RestrictionModifierRules.noOpSlice(slice)) {
			return potentialSeeks(slice.getArg(), consumed);
		}
		if (node instanceof Group group && RestrictionModifierRules.wholeGroups(group)) {
			Set<String> names = new HashSet<>(potentialSeeks(group.getArg(), consumed));
			names.retainAll(group.getGroupBindingNames());
			return names;
		}
		// Left keys plus the right keys allowed by externalRightSeeks, limited to names the
		// operator outputs.
		if (node instanceof Join || node instanceof Union || node instanceof LeftJoin
				|| node instanceof Difference) {
			BinaryTupleOperator binary = (BinaryTupleOperator) node;
			Set<String> names = new HashSet<>(potentialSeeks(binary.getLeftArg(), consumed));
			names.addAll(externalRightSeeks(binary, potentialSeeks(binary.getRightArg(), consumed)));
			names.retainAll(node.getBindingNames());
			return names;
		}
		return Set.of();
	}

	/**
	 * For LeftJoin, right candidates survive only if the left side also binds them; for
	 * Difference, only the minus comparison names survive. In every case the operator's output
	 * names bound the result.
	 */
	private static Set<String> externalRightSeeks(final BinaryTupleOperator operator, final Set<String> candidates) {
		Set<String> names = new HashSet<>(candidates);
		if (operator instanceof LeftJoin) {
			names.retainAll(operator.getLeftArg().getBindingNames());
		} else if (operator instanceof Difference) {
			names.retainAll(MinusQueryEvaluationStep
					.comparisonBindingNames(operator.getLeftArg(), operator.getRightArg()));
		}
		names.retainAll(operator.getBindingNames());
		return names;
	}

	/**
	 * Example: output {x, y}, sources x to a and y to null, child {a} gives {x}.
	 */
	private static Set<String> projectNames(final Set<String> output, final Function<String, String> sources,
			final Set<String> child) {
		Set<String> names = new HashSet<>();
		for (String name : output) {
			String source = sources.apply(name);
			if (source != null && child.contains(source)) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * The result is indexed by source slot and holds -1 where the map returns null. Example:
	 * source [x, y] with y mapped to null and x at target slot 2 gives [2, -1].
	 */
	public static int[] transfer(final RestrictionLayout source, final RestrictionLayout target,
			final Function<String, String> map) {
		int[] transfer = new int[source.size()];
		for (int i = 0; i < transfer.length; i++) {
			String name = map.apply(source.name(i));
			transfer[i] = name == null ? -1 : target.slot(name);
		}
		return transfer;
	}

	/**
	 * Boxes each transfer array into a list, one list per argument, in argument order.
	 */
	private static List<List<Integer>> slotMaps(final int[]... transfers) {
		return java.util.Arrays.stream(transfers)
				.map(map -> java.util.Arrays.stream(map).boxed().toList())
				.toList();
	}

	/**
	 * Returns the names of this node's slots whose mapped child slot is a child seek name; slots
	 * mapped to -1 are skipped.
	 */
	private static Set<String> mappedSeeks(final RestrictionLayout layout,
			final PreparedRestrictionPlan child, final int[] transfer) {
		Set<String> names = new HashSet<>();
		for (int slot = 0; slot < transfer.length; slot++) {
			if (transfer[slot] >= 0 && child.seekNames().contains(child.layout().name(transfer[slot]))) {
				names.add(layout.name(slot));
			}
		}
		return names;
	}

	/** Keeps original execution and applies the retained demand to the iteration boundary. */
	public static CloseableIteration<BindingSet> residual(final CloseableIteration<BindingSet> original,
			final RestrictionFrame frame) {
		// An unrestricted frame returns the original cursor without any wrapping.
		if (frame.isUnrestricted()) {
			return original;
		}
		return new ResidualIteration(original, frame);
	}

	/**
	 * Pulls rows from the original cursor and keeps only those the frame accepts. Index statistics
	 * come from the original when it reports them; otherwise the name is empty and the counts are
	 * -1.
	 */
	private static final class ResidualIteration extends LookAheadIteration<BindingSet>
			implements IndexReportingIterator {

		private final CloseableIteration<BindingSet> original;
		private final RestrictionFrame frame;
		private final IndexReportingIterator reporter;

		private ResidualIteration(final CloseableIteration<BindingSet> original, final RestrictionFrame frame) {
			this.original = original;
			this.frame = frame;
			reporter = original instanceof IndexReportingIterator index ? index : null;
		}

		@Override
		protected BindingSet getNextElement() {
			// Cancellation is checked both before and after hasNext, which may take long.
			// Returning null ends the iteration early.
			while (!isCancellationRequested() && original.hasNext()) {
				if (isCancellationRequested()) {
					return null;
				}
				BindingSet row = original.next();
				if (frame.accepts(row)) {
					return row;
				}
			}
			return null;
		}

		@Override
		protected boolean forwardCancellation() {
			// Cancellation is passed on to the wrapped cursor, and true reports that it was
			// forwarded.
			CooperativeCancellation.forward(original);
			return true;
		}

		@Override
		protected void handleClose() {
			// Closing this iteration always closes the wrapped cursor.
			original.close();
		}

		@Override
		public String getIndexName() {
			return reporter == null ? "" : reporter.getIndexName();
		}

		@Override
		public long getSourceRowsScannedActual() {
			return reporter == null ? -1L : reporter.getSourceRowsScannedActual();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return reporter == null ? -1L : reporter.getSourceRowsMatchedActual();
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return reporter == null ? -1L : reporter.getSourceRowsFilteredActual();
		}
	}
}
