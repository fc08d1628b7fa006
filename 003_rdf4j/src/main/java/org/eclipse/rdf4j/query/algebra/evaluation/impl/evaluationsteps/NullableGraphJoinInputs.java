/*
 * Splits a join input into arms that can each be evaluated for a row whose frame binding may be
 * unbound, and returns null when any part of the expression observes that binding. analyze
 * recurses through Union and row-local operators (Extension, Filter and plain Projection),
 * recording for each arm the frame parameters it reads. When the prepared step exposes its
 * children, analyze rebuilds that step around each arm. Names a row-local operator reads that its
 * argument also binds, and names read by only one Union branch, are collected into a
 * ScopedUnionInput layout. At run time Arm.bind adds the frame values to the entry bindings and
 * evaluates the arm's step, either directly or through that layout.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/// A set of join inputs for rows that carry one possibly unbound frame binding.
///
/// The analysis either admits every input or returns null.
record NullableGraphJoinInputs(Set<String> parameters, List<Arm> arms) {

	/**
	 * Analyses without a collector for delegated scopes.
	 */
	static NullableGraphJoinInputs analyze(TupleExpr expression, Set<String> candidates,
			Predicate<StatementPattern> defaultContextScan, QueryEvaluationStep prepared) {
		return analyze(expression, candidates, defaultContextScan, prepared, null);
	}

	/**
	 * delegatedScopes, when non-null, collects the union and row scopes found during a purely
	 * logical pass. A null result from any child makes the whole result null.
	 */
	private static NullableGraphJoinInputs analyze(TupleExpr expression, Set<String> candidates,
			Predicate<StatementPattern> defaultContextScan, QueryEvaluationStep prepared,
			DelegatedScopes delegatedScopes) {
		// With no candidate names there is nothing to bind, so the expression becomes one input
		// that reads no parameters; the observation check in indivisible still applies.
		if (candidates.isEmpty()) {
			return indivisible(expression, Set.of(), defaultContextScan, prepared);
		}
		var physical = RebindableQueryEvaluationStep.from(expression, prepared);
		if (prepared != null && physical == null) {
			// The prepared evaluator does not expose its child steps. Analyse the algebra alone to collect the
			// scopes that the prepared Union/Projection can apply at execution time.
			if (expression instanceof Union || rowLocalArgument(expression) != null) {
				var rootDelegations = new DelegatedScopes();
				// The logical pass runs with a null prepared step, so its arms carry no step; only
				// its parameters and collected scopes are used.
				var logical = analyze(expression, candidates, defaultContextScan, null, rootDelegations);
				if (logical != null && !rootDelegations.isEmpty()) {
					// A single arm runs the whole prepared step with the collected layout, and it
					// is always marked not repeatable.
					var root = new Arm(prepared, logical.parameters, false,
							QueryEvaluationUtility.canDiscardWithoutEvaluation(expression), rootDelegations.layout(),
							logical.inheritedParameters());
					return new NullableGraphJoinInputs(logical.parameters, List.of(root));
				}
			}
			// Without delegated scopes the prepared step is kept as a single input.
			return indivisible(expression, QueryEvaluationUtility.mappingParameterNames(expression, candidates),
					defaultContextScan, prepared);
		}
		if (expression instanceof Union union) {
			NullableGraphJoinInputs left = analyze(union.getLeftArg(), candidates, defaultContextScan,
					physical == null ? null : physical.left(), delegatedScopes);
			NullableGraphJoinInputs right = analyze(union.getRightArg(), candidates, defaultContextScan,
					physical == null ? null : physical.right(), delegatedScopes);
			if (left == null || right == null) {
				return null;
			}
			// For example, left {g} and right {} give frames {g}; union returns the non-empty
			// operand itself.
			var frames = union(left.parameters, right.parameters);
			if (frames.isEmpty()) {
				// No branch reads a frame parameter, so the union is treated as one input.
				return indivisible(expression, frames, defaultContextScan, prepared);
			}
			if (delegatedScopes != null) {
				// The scope keeps each branch's own parameters so that the layout can later
				// withhold the names read on only one side.
				delegatedScopes.unions.put(union, new ScopedUnionInput.Scope(frames, left.parameters, right.parameters));
			}
			var arms = new ArrayList<>(left.arms);
			arms.addAll(right.arms);
			// Each branch arm is rebuilt inside the union's physical step; the union adds no
			// parameters and passes true, so each arm keeps its own flags.
			arms.replaceAll(arm -> wrap(physical, arm, Set.of(), true, true));
			return new NullableGraphJoinInputs(frames, List.copyOf(arms));
		}

		// Non-null only for Extension, Filter, and a Projection that is not a subquery and has no
		// inherited graph parameter.
		TupleExpr argument = rowLocalArgument(expression);
		if (argument != null) {
			var child = analyze(argument, candidates, defaultContextScan,
					physical == null ? null : physical.left(), delegatedScopes);
			if (child == null) {
				return null;
			}
			// Parameters read by the operator's own expressions, excluding names it derives itself.
			var local = rowExpressions(expression, candidates);
			// Delegated names are parameters the operator reads that its argument also binds or
			// mentions, so their values may come from the argument's rows rather than from the
			// frame.
			var delegated = overlappingParameters(local.parameters, argument);
			var frames = union(child.parameters, local.parameters);
			// A child that is already split into several arms, or that carries a layout, must stay
			// split even when this operator delegates nothing.
			var scopedChild = child.arms.size() != 1 || child.arms.getFirst().scopedLayout != null;
			if (delegated.isEmpty() && !scopedChild) {
				return indivisible(expression, frames, defaultContextScan, prepared);
			}
			if (delegatedScopes != null && !delegated.isEmpty()) {
				delegatedScopes.rows.put(expression, local.scope(delegated, child.parameters));
			}
			// Names that only this operator reads, and its argument does not, stay inherited
			// straight from the frame.
			var inherited = difference(local.parameters, delegated);
			var arms = child.arms.stream()
					.map(arm -> {
						var scoped = wrap(physical, arm, local.parameters, local.repeatable, local.discardable);
						if (delegated.isEmpty()) {
							return scoped;
						}
						// Each arm gets its own row scope, which withholds the delegated names
						// that this arm does not read as frame parameters.
						return scoped.withRows(expression, local.scope(delegated, arm.parameters),
								union(arm.inheritedParameters, inherited));
					})
					.toList();
			// Projection scopes are attached per arm only after a physical rebuild; in the logical
			// pass they come from DelegatedScopes.layout instead.
			if (physical != null
					&& expression instanceof Projection projection) {
				arms = scopeProjection(projection, child, arms);
			}
			return new NullableGraphJoinInputs(frames, arms);
		}

		return indivisible(expression, QueryEvaluationUtility.mappingParameterNames(expression, candidates),
				defaultContextScan, prepared);
	}

	/**
	 * Withholds at this projection every child parameter that not all child arms inherit; when
	 * there is none, the arms are returned unchanged.
	 */
	private static List<Arm> scopeProjection(Projection projection, NullableGraphJoinInputs child,
			List<Arm> arms) {
		var withheld = new TreeSet<>(child.parameters);
		withheld.removeAll(child.inheritedParameters());
		return withheld.isEmpty()
				? arms
				: arms.stream().map(arm -> arm.withProjection(projection, withheld)).toList();
	}

	/**
	 * A parameter counts as inherited only if every arm inherits it.
	 */
	private Set<String> inheritedParameters() {
		var inherited = new HashSet<>(parameters);
		for (var arm : arms) {
			inherited.retainAll(arm.inheritedParameters);
		}
		return inherited;
	}

	private static class DelegatedScopes {
		private final Map<Union, ScopedUnionInput.Scope> unions = new IdentityHashMap<>();
		private final Map<TupleExpr, ScopedUnionInput.RowScope> rows = new IdentityHashMap<>();

		boolean isEmpty() {
			return unions.isEmpty() && rows.isEmpty();
		}

		/**
		 * Builds projection scopes from the recorded union and row scopes and wraps all three maps
		 * as unmodifiable views without copying them.
		 */
		ScopedUnionInput.Layout layout() {
			var projections = new IdentityHashMap<Projection, Set<String>>();
			unions.forEach((union, scope) -> {
				var withheld = new TreeSet<>(scope.parameters());
				// A union withholds only names that both branches do not read: left {g} with right
				// {} withholds {g}, while left {g} with right {g} withholds nothing.
				withheld.removeIf(name -> scope.left().contains(name) && scope.right().contains(name));
				noteProjectionScopes(projections, union, withheld);
			});
			rows.forEach((owner, scope) -> noteProjectionScopes(projections, owner, scope.withheld()));
			return new ScopedUnionInput.Layout(Collections.unmodifiableMap(unions),
					Collections.unmodifiableMap(projections), Collections.unmodifiableMap(rows));
		}
	}

	/**
	 * Merges the withheld names into each Projection among the node's unbroken chain of Union or
	 * row-local ancestors, and stops at the first ancestor of any other kind.
	 */
	private static void noteProjectionScopes(Map<Projection, Set<String>> projections, TupleExpr child,
			Set<String> withheld) {
		if (withheld.isEmpty()) {
			return;
		}
		QueryModelNode parent = child.getParentNode();
		while (parent instanceof TupleExpr tuple
				&& (tuple instanceof Union || rowLocalArgument(tuple) != null)) {
			if (tuple instanceof Projection projection) {
				projections.merge(projection, withheld, NullableGraphJoinInputs::union);
			}
			parent = parent.getParentNode();
		}
	}

	/**
	 * Wraps the expression as a single arm that reads the given parameters and inherits all of
	 * them from the frame.
	 */
	private static NullableGraphJoinInputs indivisible(TupleExpr expression, Set<String> parameters,
			Predicate<StatementPattern> defaultContextScan, QueryEvaluationStep prepared) {
		// An expression that observes the nullable graph binding rejects the entire join.
		if (JoinQueryEvaluationStep.observesNullableGraphBinding(expression, parameters, defaultContextScan)) {
			return null;
		}
		var arm = new Arm(prepared, parameters, QueryEvaluationUtility.isRepeatable(expression),
				QueryEvaluationUtility.canDiscardWithoutEvaluation(expression), null, parameters);
		return new NullableGraphJoinInputs(parameters, List.of(arm));
	}

	private static TupleExpr rowLocalArgument(TupleExpr expression) {
		if (expression instanceof Extension || expression instanceof Filter
				|| (expression instanceof Projection projection && !projection.isSubquery()
						&& projection.getInheritedGraphParameter() == null)) {
			return ((UnaryTupleOperator) expression).getArg();
		}
		return null;
	}

	/**
	 * Collects the candidate names read by each evaluated Extension element or by a Filter
	 * condition. A Projection yields no expressions, so its parameters are empty and both flags
	 * are true, because allMatch on an empty stream is true.
	 */
	private static RowExpressions rowExpressions(TupleExpr expression, Set<String> candidates) {
		var reads = new IdentityHashMap<ValueExpr, Set<String>>();
		var derived = new HashSet<String>();
		var expressions = new ArrayList<ValueExpr>();
		if (expression instanceof Extension extension) {
			for (var element : extension.getElements()) {
				if (TupleExprs.isEvaluatedExtensionElement(element)) {
					var value = element.getExpr();
					expressions.add(value);
					// Names bound by earlier elements of the same Extension are subtracted. After
					// BIND(?g AS ?x), a later element that reads a candidate ?x does not count ?x
					// as a frame parameter.
					reads.put(value, difference(QueryEvaluationUtility.mappingParameterNames(value, candidates),
							derived));
					derived.add(element.getName());
				}
			}
		}
		if (expression instanceof Filter filter) {
			var condition = filter.getCondition();
			expressions.add(condition);
			var conditionParameters = QueryEvaluationUtility.mappingParameterNames(condition, candidates);
			// When the filter's binding scope does not keep all bindings, only the names visible
			// in that scope count as reads.
			var bindingScope = FilterBindingScope.resolve(filter);
			reads.put(condition, bindingScope.retainsAllBindings()
					? conditionParameters
					: intersection(conditionParameters, bindingScope.bindingNames()));
		}
		var parameters = new TreeSet<String>();
		reads.values().forEach(parameters::addAll);
		return new RowExpressions(parameters, reads,
				expressions.stream().allMatch(QueryEvaluationUtility::isRepeatable),
				expressions.stream().allMatch(QueryEvaluationUtility::canDiscardWithoutEvaluation));
	}

	private record RowExpressions(Set<String> parameters, Map<ValueExpr, Set<String>> reads, boolean repeatable,
			boolean discardable) {
		/**
		 * rowReads maps each expression to the delegated names it reads and omits any expression
		 * that reads none of them.
		 */
		ScopedUnionInput.RowScope scope(Set<String> delegated, Set<String> childParameters) {
			var withheld = difference(delegated, childParameters);
			var rowReads = new IdentityHashMap<ValueExpr, Set<String>>();
			reads.forEach((value, parameters) -> {
				var delegatedReads = intersection(delegated, parameters);
				if (!delegatedReads.isEmpty()) {
					rowReads.put(value, delegatedReads);
				}
			});
			return new ScopedUnionInput.RowScope(withheld, Collections.unmodifiableMap(rowReads));
		}
	}

	/**
	 * Keeps the operator's parameters that the argument lists as a binding name or uses as a
	 * variable.
	 */
	private static Set<String> overlappingParameters(Set<String> candidateParameters, TupleExpr argument) {
		if (candidateParameters.isEmpty()) {
			return Set.of();
		}
		return intersection(candidateParameters, union(argument.getBindingNames(),
				VarNameCollector.process(argument)));
	}

	/**
	 * Operator parameters are added to both the read set and the inherited set, and the flags are
	 * combined with logical and. The step stays null when there is no physical step.
	 */
	private static Arm wrap(RebindableQueryEvaluationStep physical, Arm arm, Set<String> operatorParameters,
			boolean repeatable, boolean discardable) {
		QueryEvaluationStep step = physical == null ? null : physical.withArgument(arm.step);
		return new Arm(step, union(arm.parameters, operatorParameters), arm.repeatable && repeatable,
				arm.discardable && discardable, arm.scopedLayout, union(arm.inheritedParameters, operatorParameters));
	}

	private static Set<String> intersection(Set<String> first, Set<String> second) {
		var result = new HashSet<>(first);
		result.retainAll(second);
		return result;
	}

	private static Set<String> difference(Set<String> first, Set<String> second) {
		var result = new HashSet<>(first);
		result.removeAll(second);
		return result;
	}

	/**
	 * May return one of its arguments itself rather than a copy, so the result must not be
	 * mutated.
	 */
	private static Set<String> union(Set<String> first, Set<String> second) {
		if (first.isEmpty()) {
			return second;
		}
		if (second.isEmpty()) {
			return first;
		}
		Set<String> result = new TreeSet<>(first);
		result.addAll(second);
		return result;
	}

	/**
	 * One separately evaluable input. inheritedParameters holds the names taken straight from the
	 * frame, and scopedLayout is null when the step is evaluated directly.
	 */
	record Arm(QueryEvaluationStep step, Set<String> parameters, boolean repeatable, boolean discardable,
			ScopedUnionInput.Layout scopedLayout, Set<String> inheritedParameters) {
		private ScopedUnionInput.Layout layout() {
			return scopedLayout == null
					? new ScopedUnionInput.Layout(Map.of(), Map.of(), Map.of())
					: scopedLayout;
		}

		Arm withProjection(Projection projection, Set<String> parameters) {
			var existing = layout();
			var projections = new IdentityHashMap<Projection, Set<String>>(existing.projections());
			projections.merge(projection, parameters, NullableGraphJoinInputs::union);
			var layout = new ScopedUnionInput.Layout(existing.unions(), Collections.unmodifiableMap(projections),
					existing.rowScopes());
			return new Arm(step, this.parameters, repeatable, discardable, layout, inheritedParameters);
		}

		/**
		 * Replaces the row scope stored for owner, and replaces the inherited parameters rather
		 * than adding to them.
		 */
		Arm withRows(TupleExpr owner, ScopedUnionInput.RowScope scope, Set<String> inherited) {
			var existing = layout();
			var rows = new IdentityHashMap<TupleExpr, ScopedUnionInput.RowScope>(existing.rowScopes());
			rows.put(owner, scope);
			var layout = new ScopedUnionInput.Layout(existing.unions(), existing.projections(),
					Collections.unmodifiableMap(rows));
			return new Arm(step, parameters, repeatable, discardable, layout, inherited);
		}

		/**
		 * The returned step takes the frame row as its argument, while the entry bindings are
		 * fixed when bind is called.
		 */
		QueryEvaluationStep bind(BindingSet entryBindings, QueryEvaluationContext context) {
			return frameBindings -> {
				var bindings = bindParameters(entryBindings, frameBindings, context);
				return scopedLayout == null
						? step.evaluate(bindings)
						: new ScopedUnionInput(entryBindings, scopedLayout, context).open(step, bindings);
			};
		}

		private BindingSet bindParameters(BindingSet entryBindings, BindingSet frameBindings,
				QueryEvaluationContext context) {
			MutableBindingSet rowBindings = null;
			for (var name : parameters) {
				// A name already bound on entry keeps its value, and the frame never overrides it.
				if (entryBindings.hasBinding(name)) {
					continue;
				}
				Value value = frameBindings.getValue(name);
				// A frame row with no value for the name leaves it unbound; this is the nullable
				// case the analysis admits.
				if (value != null) {
					// The copy is made on the first value that is set, so a row that adds nothing
					// reuses entryBindings as they are.
					if (rowBindings == null) {
						rowBindings = GraphFrameBindings.preserve(entryBindings,
								context.createBindingSet(entryBindings));
					}
					rowBindings.setBinding(name, value);
				}
			}
			return rowBindings == null ? entryBindings : rowBindings;
		}
	}
}
