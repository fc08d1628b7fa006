/*
 * Attaches a restriction plan to a whole property-path region, so that a probe frame restricting
 * the path's start or end is answered by a rewritten copy of the region in which those endpoints
 * arrive as fresh parameter bindings. attach keeps the standard step when there is no active
 * graph, when the source is not a restriction provider, when no catalog is prepared, or when
 * neither endpoint is a free layout slot. Each probe derives a mask from its restricted endpoints
 * and checks the path summary guard. It then reuses or compiles a Template cached per mask in a
 * shared four-entry array; other cases filter the standard step's output through
 * RestrictionCompiler.residual.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.ConvertingIteration;
import org.eclipse.rdf4j.common.iteration.EmptyIteration;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.ProjectionElem;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.TripleSource;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.BindingSetQueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps.AdaptiveFilterEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.ProjectionIterator;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.OriginalPathDescriptor;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/**
 * Attaches a restriction plan to a whole property-path region rather than to its component frontiers.
 */
public final class RestrictionPathPlan {
	private RestrictionPathPlan() {
		// Static planner.
	}

	public static QueryEvaluationStep attach(TupleExpr region, OriginalPathDescriptor path,
			QueryEvaluationStep standard, QueryEvaluationContext context, TripleSource source,
			BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> prepare,
			Supplier<CollectionFactory> collections) {
		if (context.getActiveGraph() == null || !(source instanceof StatementRestrictionSourceProvider)) {
			return standard;
		}
		RestrictionLayout layout = new RestrictionLayout(region.getBindingNames(), context);
		StatementRestrictionSourcePlan catalog = ((StatementRestrictionSourceProvider) source)
				.preparePathRestriction(path, context, layout);
		Set<String> seeks = new HashSet<>();
		// Only non-fixed endpoints that occupy a layout slot become seek names.
		for (OriginalPathDescriptor.Endpoint endpoint : new OriginalPathDescriptor.Endpoint[] { path.start(),
				path.end() }) {
			if (endpoint.fixed() == null && layout.slot(endpoint.name()) >= 0) {
				seeks.add(endpoint.name());
			}
		}
		if (catalog == null || seeks.isEmpty()) {
			return standard;
		}
		RestrictionBlueprint blueprint = new RestrictionBlueprint("path/whole-mask",
				RestrictionBlueprint.Realization.STABLE);
		// One entry per mask value 0 to 3; entry 0 stays empty because mask 0 always takes the
		// residual route.
		final Template[] templates = new Template[4];
		PreparedRestrictionPlan plan = new PreparedRestrictionPlan(blueprint, layout, context, seeks, (restriction,
				owner) -> {
			StatementRestrictionSourceView view = catalog.open(owner);
			// When the catalog opens no view for this owner, or the view belongs to another
			// source, the probe is served by replaying the standard step's rows.
			if (view == null || view.source() != source) {
				return RestrictionCompiler.replayInvocation(standard, restriction, collections, source
						.getValueCapturer(), region);
			}
			return frame -> {
				Value originalStart = original(path.start(), restriction);
				Value originalEnd = original(path.end(), restriction);
				int s = layout.slot(path.start().name());
				int e = layout.slot(path.end().name());
				// A free endpoint whose slot the frame restricts to unbound values only produces
				// an empty result.
				if ((s >= 0 && frame.unboundOnly(s) && path.start().fixed() == null)
						|| (e >= 0 && frame.unboundOnly(e) && path.end().fixed() == null)) {
					return new EmptyIteration<>();
				}
				// An endpoint takes the frame's value only when it has a slot and neither a fixed
				// value nor the row supplies it; otherwise it stays null.
				Value start = s >= 0 && originalStart == null ? frame.value(s) : null;
				Value end = e >= 0 && originalEnd == null ? frame.value(e) : null;
				// Bit 0 marks a restricted start and bit 1 a restricted end; example: only the end
				// restricted gives mask 2.
				int mask = (start == null ? 0 : 1) | (end == null ? 0 : 2);
				// Falls back to residual filtering of the standard result when nothing is
				// restricted, when a restricted value carries a remote identity, or when the row
				// has a binding for an endpoint name but no value for it.
				if (mask == 0 || RemoteBNode.containsRemoteIdentity(start)
						|| RemoteBNode.containsRemoteIdentity(end)
						|| (restriction.hasBinding(path.start().name()) && originalStart == null)
						|| (restriction.hasBinding(path.end().name()) && originalEnd == null)) {
					return RestrictionCompiler.residual(standard.evaluate(restriction), frame);
				}
				// A physical endpoint prefers the frame value and otherwise uses the fixed or row
				// value, so the guard sees every known endpoint.
				Value physicalStart = start == null ? originalStart : start;
				Value physicalEnd = end == null ? originalEnd : end;
				boolean startWasTerm = wasTerm(path.start(), restriction, context);
				boolean endWasTerm = wasTerm(path.end(), restriction, context);
				OriginalPathDescriptor.Summary guard = path.summary();
				if (!guard.admits(startWasTerm, endWasTerm, start != null, end != null, physicalStart, physicalEnd,
						false, false)) {
					// Retry the guard with the node membership of the restricted endpoints in the active graph.
					Resource graph = context.getActiveGraph().physicalGraph();
					// Membership means the value appears as a subject (for a resource) or as an
					// object of some statement in the active physical graph.
					boolean startMember = start != null && isNode(source, start, graph);
					// When both endpoints hold the same value, the start's membership is reused,
					// which saves one store lookup.
					boolean endMember = end != null
							&& (end.equals(start) ? startMember : isNode(source, end, graph));
					if (!guard.admits(startWasTerm, endWasTerm, start != null, end != null, physicalStart,
							physicalEnd, startMember, endMember)) {
						if (region.isRuntimeTelemetryEnabled()) {
							region.setStringMetricActual("graphRestrictionRefusal", "path-guard-failed");
							region.incrementLongMetricActual("graphRestrictionPathResidualProbes");
						}
						return RestrictionCompiler.residual(standard.evaluate(restriction), frame);
					}
				}
				Template template;
				// The lock guards the shared array against concurrent probes. The first probe for
				// a mask compiles the template, using its own row for the fresh prefix, and later
				// probes with that mask reuse it.
				synchronized (templates) {
					template = templates[mask];
					if (template == null) {
						templates[mask] = template = compile(region, path, mask, context, restriction, prepare);
					}
				}
				if (region.isRuntimeTelemetryEnabled()) {
					region.incrementLongMetricActual("graphRestrictionPathProbes");
				}
				// The template result still passes through residual, so the frame's remaining
				// constraints apply.
				return RestrictionCompiler.residual(template.evaluate(restriction, start, end, context, standard),
						frame);
			};
		});
		return RestrictionCompiler.attach(standard, plan);
	}

	private static Value original(OriginalPathDescriptor.Endpoint endpoint, BindingSet row) {
		// A fixed endpoint value takes precedence over the row's binding.
		return endpoint.fixed() != null ? endpoint.fixed() : row.getValue(endpoint.name());
	}

	private static boolean wasTerm(OriginalPathDescriptor.Endpoint endpoint, BindingSet input,
			QueryEvaluationContext context) {
		// An endpoint counts as a term when it is fixed or bound through a substitution binding.
		return endpoint.fixed() != null ||
				(input.getValue(endpoint.name()) != null
						&& context.getSubstitutionBindingNames().contains(endpoint.name()));
	}

	private static boolean isNode(TripleSource source, Value value, Resource graph) {
		return (value instanceof Resource && source.hasStatements((Resource) value, null, null, graph))
				|| source.hasStatements(null, null, value, graph);
	}

	/**
	 * Maps endpoint names to parameter names, keeps the parameter names for start and end, and
	 * holds the step prepared over the rewritten copy.
	 */
	private record Template(Map<String, String> parameters, String startKey, String endKey, QueryEvaluationStep step) {
		CloseableIteration<BindingSet> evaluate(BindingSet input, Value start, Value end,
				QueryEvaluationContext output, QueryEvaluationStep fallback) {
			// An input that already binds a parameter name could clash with the injected values,
			// so the fallback step evaluates that input unchanged.
			if (parameters.values().stream().anyMatch(input::hasBinding)) {
				return fallback.evaluate(input);
			}
			// Parameters are set on a new QueryBindingSet built from the input rather than on the
			// input itself.
			QueryBindingSet args = new QueryBindingSet(input);
			if (start != null) {
				args.setBinding(startKey, start);
			}
			if (end != null) {
				args.setBinding(endKey, end);
			}
			return new ConvertingIteration<>(step.evaluate(args)) {
				@Override
				protected BindingSet convert(BindingSet row) {
					// Each parameter binding is moved back under its endpoint name; example: a row
					// binding the start parameter to x comes out with the start name bound to x.
					QueryBindingSet original = new QueryBindingSet(row);
					parameters.forEach((name, parameter) -> {
						Value value = original.getValue(parameter);
						original.removeBinding(parameter);
						if (value != null) {
							original.setBinding(name, value);
						}
					});
					return output.createBindingSet(original);
				}
			};
		}
	}

	private static Template compile(TupleExpr region, OriginalPathDescriptor path, int mask,
			QueryEvaluationContext ctx, BindingSet input,
			BiFunction<TupleExpr, QueryEvaluationContext, QueryEvaluationStep> prepare) {
		// Parameter names are the fresh prefix followed by 0 for the start or 1 for the end.
		String prefix = AdaptiveFilterEvaluationStep.pathVariableScope(region, ctx).freshPrefix(input);
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < 2; i++) {
			String name = (i == 0 ? path.start() : path.end()).name();
			// When start and end share a name, containsKey gives them a single parameter from the
			// start index; example: mask 3 with both named x uses only prefix+0, so startKey
			// equals endKey.
			if ((mask & (1 << i)) != 0 && !params.containsKey(name)) {
				params.put(name, prefix + i);
			}
		}
		// The clone is rewritten under a temporary root, so the region itself stays untouched and
		// replaceWith has a parent even at the top.
		QueryRoot copy = new QueryRoot(region.clone());
		copy.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				node.removeQueryModelMetadata(OriginalPathDescriptor.class.getName());
				super.meetNode(node);
			}

			@Override
			public void meet(Var var) {
				String key = params.get(var.getName());
				// Only variables without a value are renamed; a Var that already holds a constant
				// keeps it.
				if (key != null && !var.hasValue()) {
					var.replaceWith(Var.of(key, var.isAnonymous()));
				}
			}

			@Override
			public void meet(ProjectionElem elem) {
				// Projection names and aliases are renamed as well, so the copy emits parameter
				// names, which Template.convert maps back.
				elem.getProjectionAlias().map(params::get).ifPresent(elem::setProjectionAlias);
				elem.setName(params.getOrDefault(elem.getName(), elem.getName()));
			}
		});
		// The parameter names are passed alongside the context's substitution binding names when
		// the private context is built.
		Set<String> constants = new HashSet<>(ctx.getSubstitutionBindingNames());
		constants.addAll(params.values());
		boolean enclosing = ProjectionIterator.hasEnclosingProjection(region, ctx);
		QueryEvaluationContext privateLayout = new BindingSetQueryEvaluationContext(ctx, constants, enclosing);
		// prepare runs on the copy's argument, which drops the temporary root.
		return new Template(Map.copyOf(params), params.get(path.start().name()), params.get(path.end().name()),
				prepare.apply(copy.getArg(), privateLayout));
	}
}
