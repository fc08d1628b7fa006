/*
 * Rewrites the FILTER nodes of a query algebra tree in place, handling each nested variable scope
 * on its own before the scope that encloses it. Within a scope, filters are visited bottom-up:
 * directly stacked filters are merged into one And condition, and then each filter's conjuncts are
 * examined for equality or list-membership tests that can become single-binding
 * BindingSetAssignment anchors joined in front of the filtered expression. Before anchoring, a
 * conjunct on a binding produced only by the optional side of a condition-free LeftJoin can turn
 * that LeftJoin into an inner Join that carries the anchor. An anchored conjunct is removed when
 * the statistics do not rate it selective and the enclosing join region holds fewer than two
 * statement patterns; a filter left with no conjuncts is replaced by its argument. When statistics
 * are supplied, each visited filter gets planned pass-ratio metrics, which are refreshed whenever
 * its condition changes.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.VariableScopeChange;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryOptimizer;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.EvaluationStatistics;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.impl.MapBindingSet;

/**
 * Holds no per-query state besides the statistics, which may be null; in that case the rewrites
 * still run and only the metric annotation is skipped.
 */
final class LmdbFilterSimplifierOptimizer implements QueryOptimizer {

	private final EvaluationStatistics statistics;

	LmdbFilterSimplifierOptimizer(EvaluationStatistics statistics) {
		this.statistics = statistics;
	}

	@Override
	public void optimize(TupleExpr tupleExpr, Dataset dataset, BindingSet bindings) {
		Objects.requireNonNull(tupleExpr, "tupleExpr must not be null");
		// Nested scopes are optimized first by the first visitor in optimizeScope, and only then
		// is FilterMerger run over the whole tree.
		optimizeScope(tupleExpr);
	}

	private void optimizeScope(TupleExpr expr) {
		// Does not descend into a nested scope; it recurses into optimizeScope for it instead, so
		// the innermost scopes are rewritten first.
		expr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			final TupleExpr current = expr;

			@Override
			protected void meetNode(QueryModelNode node) {
				// The root itself is excluded; otherwise a root that changes scope would call
				// optimizeScope on itself forever.
				if (node != current && (node instanceof TupleExpr) && (node instanceof VariableScopeChange)
						&& ((VariableScopeChange) node).isVariableScopeChange()) {
					optimizeScope((TupleExpr) node);
				} else {
					super.meetNode(node);
				}
			}
		});
		expr.visit(new FilterMerger());
	}

	private final class FilterMerger extends AbstractSimpleQueryModelVisitor<RuntimeException> {

		private FilterMerger() {
			super(false);
		}

		@Override
		public void meet(Filter filter) {
			// Children are visited first, so a chain Filter(A, Filter(B, Filter(C, x))) collapses
			// from the inside: the middle filter absorbs C, and the outer one then absorbs that
			// result, giving a single filter over x, provided canMerge holds at each step.
			super.meet(filter);
			annotateFilter(filter);
			if (filter.getArg() instanceof Filter childFilter && canMerge(filter, (Filter) filter.getArg())) {
				// The binding scope is read before the argument is replaced and is passed back
				// through FilterBindingScope.preserve afterwards, so the merged filter keeps the
				// scope the parent had.
				Filter.ConditionBindingScope bindingScope = FilterBindingScope.resolve(filter);
				filter.setCondition(mergeConditions(childFilter.getCondition(), filter.getCondition()));
				filter.setArg(childFilter.getArg());
				FilterBindingScope.preserve(filter, bindingScope);
				// Refresh is forced because the condition has changed and any ratio stored by the
				// earlier annotate call is stale.
				annotateFilter(filter, true);
			}
			// Runs even when no merge happened, so every filter that reaches this point is
			// considered for anchoring.
			rewriteSmallLiteralFilterAnchors(filter);
		}
	}

	/**
	 * Merging requires that neither filter changes scope, that both conditions are repeatable, and
	 * that both resolve to the same binding scope. A trial Filter built on a clone of the child's
	 * argument must also expose the parent's binding names; the clone keeps this trial Filter from
	 * attaching the live argument to itself.
	 */
	private static boolean canMerge(Filter parent, Filter child) {
		return !isVariableScopeChange(parent) && !isVariableScopeChange(child)
				&& QueryEvaluationUtility.isRepeatable(parent.getCondition())
				&& QueryEvaluationUtility.isRepeatable(child.getCondition())
				&& FilterBindingScope.resolve(parent).equals(FilterBindingScope.resolve(child))
				&& new Filter(child.getArg().clone(), mergeConditions(child.getCondition(), parent.getCondition()))
						.getBindingNames()
						.equals(parent.getBindingNames());
	}

	private static boolean isVariableScopeChange(Filter filter) {
		return filter instanceof VariableScopeChange && ((VariableScopeChange) filter).isVariableScopeChange();
	}

	/**
	 * Places the cheaper condition first according to conditionCostClass, and puts the child
	 * condition (left) first on a tie. For example, merging a child EXISTS (class 1) with a parent
	 * ?x = 1 (class 0) yields And(?x = 1, EXISTS).
	 */
	private static And mergeConditions(ValueExpr leftCondition, ValueExpr rightCondition) {
		leftCondition = FilterBindingScope.unwrapBooleanExists(leftCondition);
		rightCondition = FilterBindingScope.unwrapBooleanExists(rightCondition);
		if (conditionCostClass(leftCondition) <= conditionCostClass(rightCondition)) {
			return new And(leftCondition.clone(), rightCondition.clone());
		}
		return new And(rightCondition.clone(), leftCondition.clone());
	}

	/**
	 * Must run only after the merge step, because it splits the filter's final condition into
	 * conjuncts and may replace the filter node entirely.
	 */
	private void rewriteSmallLiteralFilterAnchors(Filter filter) {
		if (isVariableScopeChange(filter) || !QueryEvaluationUtility.isRepeatable(filter.getCondition())
				|| !FilterBindingScope.allowsAllConditionBindings(filter)) {
			return;
		}

		TupleExpr arg = filter.getArg();
		List<ValueExpr> conditions = LmdbJoinPlanSupport.splitConjuncts(filter.getCondition());
		Set<String> mandatoryOptionalAnchorBindings = new HashSet<>();
		Set<String> removableMandatoryOptionalAnchorBindings = new HashSet<>();
		// The two sets come back filled: the first with bindings whose optional producer was made
		// mandatory, the second with those among them whose filter is now redundant.
		TupleExpr mandatoryArg = makeUnboundRejectingOptionalsMandatory(arg, conditions, mandatoryOptionalAnchorBindings,
				removableMandatoryOptionalAnchorBindings);
		if (mandatoryArg != arg) {
			arg = mandatoryArg;
			// The LeftJoin-to-Join rewrite is kept even if no anchor is produced later on.
			filter.setArg(arg);
		}
		if (!QueryEvaluationUtility.isRepeatable(arg)) {
			return;
		}
		// An anchor may only be placed on a binding that the argument always binds;
		// canMaterializeSmallLiteralFilterAnchor checks against this set.
		Set<String> assuredBindings = arg.getAssuredBindingNames();
		Map<String, LinkedHashSet<Value>> assignmentValues = collectSmallLiteralAssignmentValues(arg);
		List<BindingSetAssignment> anchors = new ArrayList<>();
		List<ValueExpr> remainingConditions = new ArrayList<>();
		for (ValueExpr condition : conditions) {
			// First tries to derive an anchor from a variable that already has VALUES in the
			// argument, e.g. ?y = ?v with VALUES ?v {1 2} gives an anchor for ?y with {1, 2}; such
			// conjuncts are always kept as conditions.
			BindingSetAssignment valuesVariableAnchor = valuesVariableFilterAnchor(condition, assignmentValues);
			if (valuesVariableAnchor != null && isSelectiveSmallLiteralAnchor(filter, condition)
					&& canMaterializeSmallLiteralFilterAnchor(filter, condition, valuesVariableAnchor,
							assuredBindings)) {
				anchors.add(valuesVariableAnchor);
				remainingConditions.add(condition);
				continue;
			}

			// Otherwise the conjunct must itself compare a single binding against literals.
			BindingSetAssignment anchor = LmdbJoinPlanSupport.smallLiteralFilterAnchor(condition);
			// The conjunct is dropped outright when an anchor on the BIND source binding already
			// enforces it inside the former optional side.
			if (shouldDropMandatoryOptionalFilter(anchor, mandatoryOptionalAnchorBindings,
					removableMandatoryOptionalAnchorBindings)) {
				continue;
			}
			// The binding was made mandatory with the anchor on the binding itself; the conjunct
			// stays as a condition and no second anchor is added.
			if (shouldRetainMandatoryOptionalFilter(anchor, mandatoryOptionalAnchorBindings,
					removableMandatoryOptionalAnchorBindings)) {
				remainingConditions.add(condition);
				continue;
			}
			if (anchor != null && canMaterializeSmallLiteralFilterAnchor(filter, condition, anchor, assuredBindings)) {
				// No anchor is added when an existing VALUES block for the same binding holds
				// exactly the same value set, since it would duplicate that block.
				if (!equivalentSmallLiteralAssignmentExists(anchor, assignmentValues)) {
					anchors.add(anchor);
				}
				// The anchor is kept either way; the conjunct survives only if it is selective or
				// the enclosing join region has at least two statement patterns.
				if (shouldRetainSmallLiteralAnchorFilter(filter, condition)) {
					remainingConditions.add(condition);
				}
				continue;
			}

			remainingConditions.add(condition);
		}

		// Every conjunct was absorbed or dropped, so the filter node is removed; with no anchors,
		// the (possibly rewritten) argument takes its place directly.
		if (remainingConditions.isEmpty()) {
			filter.replaceWith(anchors.isEmpty() ? arg : prependAnchors(arg, anchors));
			return;
		}
		// Conjuncts remain but nothing was anchored, so the filter stays, apart from any optional
		// rewrite already applied to its argument.
		if (anchors.isEmpty()) {
			return;
		}

		TupleExpr anchoredArg = prependAnchors(arg, anchors);
		filter.setArg(anchoredArg);
		filter.setCondition(LmdbJoinPlanSupport.combinedCondition(remainingConditions));
		// The condition now holds only the remaining conjuncts, so the stored pass ratio is
		// recomputed.
		annotateFilter(filter, true);
	}

	/**
	 * Only a LeftJoin root is ever rewritten and every rewrite yields a Join, so after the first
	 * conjunct that changes the tree, later conjuncts find no LeftJoin and leave it alone.
	 */
	private static TupleExpr makeUnboundRejectingOptionalsMandatory(TupleExpr arg, List<ValueExpr> conditions,
			Set<String> mandatoryOptionalAnchorBindings, Set<String> removableMandatoryOptionalAnchorBindings) {
		TupleExpr current = arg;
		for (ValueExpr condition : conditions) {
			BindingSetAssignment anchor = LmdbJoinPlanSupport.smallLiteralFilterAnchor(condition);
			// Null when the conjunct yields no anchor or one over several bindings, so such
			// conjuncts never trigger the rewrite.
			String bindingName = singleBindingName(anchor);
			if (bindingName == null) {
				continue;
			}

			MandatoryOptionalRewrite rewrite = makeOptionalBindingMandatory(current, bindingName, anchor);
			// Reference comparison detects a rewrite, since the unchanged case returns the same
			// instance.
			if (rewrite.tupleExpr != current) {
				current = rewrite.tupleExpr;
				mandatoryOptionalAnchorBindings.add(bindingName);
				if (rewrite.aliasFilterIsRedundant) {
					removableMandatoryOptionalAnchorBindings.add(bindingName);
				}
			}
		}
		return current;
	}

	private static MandatoryOptionalRewrite makeOptionalBindingMandatory(TupleExpr arg, String bindingName,
			BindingSetAssignment anchor) {
		// The LeftJoin must have no join condition and a repeatable right side, and the binding
		// must come from the right side alone; the conversion relies on the filter discarding rows
		// in which that binding is left unbound.
		if (arg instanceof LeftJoin leftJoin) {
			if (leftJoin.hasCondition() || !QueryEvaluationUtility.isRepeatable(leftJoin.getRightArg())
					|| leftJoin.getLeftArg().getBindingNames().contains(bindingName)
					|| !leftJoin.getRightArg().getBindingNames().contains(bindingName)) {
				return MandatoryOptionalRewrite.unchanged(arg);
			}
			// If the right side binds the name through BIND(?src AS ?name), the anchor is renamed
			// onto ?src. For example, OPTIONAL { ?s :p ?o BIND(?o AS ?x) } with FILTER(?x = "a")
			// places an anchor for ?o with value "a" on the right side, and the ?x conjunct
			// becomes redundant.
			BindingSetAssignment placementAnchor = directExtensionSourceAnchor(bindingName, anchor,
					leftJoin.getRightArg());
			if (placementAnchor == null && extensionElementNames(leftJoin.getRightArg()).contains(bindingName)) {
				// An optional-side extension produces this binding; the left join is left intact.
				return MandatoryOptionalRewrite.unchanged(arg);
			}
			// Only a renamed anchor makes the alias filter redundant; an anchor on the binding
			// itself leaves the conjunct in place.
			boolean aliasFilterIsRedundant = placementAnchor != null;
			if (placementAnchor == null) {
				placementAnchor = anchor;
			}
			TupleExpr hoisted = hoistMandatoryRightArgAheadOfScopedFanout(leftJoin.getLeftArg(), placementAnchor,
					leftJoin.getRightArg());
			if (hoisted != null) {
				return new MandatoryOptionalRewrite(hoisted, aliasFilterIsRedundant);
			}
			// Fallback shape: Join(left, Join(anchor, right)), with the anchor joined directly
			// onto the formerly optional side.
			return new MandatoryOptionalRewrite(
					new Join(leftJoin.getLeftArg(), new Join(placementAnchor, leftJoin.getRightArg())),
					aliasFilterIsRedundant);
		}
		return MandatoryOptionalRewrite.unchanged(arg);
	}

	/**
	 * Pairs the possibly rewritten expression with whether the filter conjunct on the aliased
	 * binding can be dropped.
	 */
	private record MandatoryOptionalRewrite(TupleExpr tupleExpr, boolean aliasFilterIsRedundant) {
		private static MandatoryOptionalRewrite unchanged(TupleExpr tupleExpr) {
			return new MandatoryOptionalRewrite(tupleExpr, false);
		}
	}

	/**
	 * Returns null, meaning no rename, unless the anchor binds exactly bindingName and the name
	 * has one distinct source variable that is neither the same name nor itself produced by an
	 * extension.
	 */
	private static BindingSetAssignment directExtensionSourceAnchor(String bindingName, BindingSetAssignment anchor,
			TupleExpr tupleExpr) {
		if (anchor == null || anchor.getBindingNames().size() != 1
				|| !anchor.getBindingNames().contains(bindingName)) {
			return null;
		}
		String sourceBindingName = directExtensionSourceName(tupleExpr, bindingName);
		if (sourceBindingName == null || sourceBindingName.equals(bindingName)
				|| extensionElementNames(tupleExpr).contains(sourceBindingName)) {
			return null;
		}
		return renameAnchor(anchor, bindingName, sourceBindingName);
	}

	/**
	 * Collects the unbound Var sources of every extension element with this name anywhere in the
	 * subtree, nested extensions included.
	 */
	private static String directExtensionSourceName(TupleExpr tupleExpr, String extensionName) {
		Set<String> sourceNames = new LinkedHashSet<>();
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Extension extension) {
				for (ExtensionElem element : extension.getElements()) {
					if (extensionName.equals(element.getName()) && element.getExpr() instanceof Var sourceVar
							&& !sourceVar.hasValue() && sourceVar.getName() != null) {
						sourceNames.add(sourceVar.getName());
					}
				}
				extension.visitChildren(this);
			}
		});
		// Zero or several distinct sources, e.g. two BINDs into ?x from ?a and ?b, give null.
		return sourceNames.size() == 1 ? sourceNames.iterator().next() : null;
	}

	/**
	 * Reads each value under the first name parameter and writes it under the second; callers pass
	 * the aliased name first and the BIND source name second.
	 */
	private static BindingSetAssignment renameAnchor(BindingSetAssignment anchor, String sourceBindingName,
			String targetBindingName) {
		BindingSetAssignment renamed = new BindingSetAssignment();
		renamed.setBindingNames(Set.of(targetBindingName));
		List<BindingSet> bindingSets = new ArrayList<>();
		for (BindingSet bindingSet : anchor.getBindingSets()) {
			org.eclipse.rdf4j.model.Value value = bindingSet.getValue(sourceBindingName);
			// A single unsafe value rejects the whole rename; the caller then sees null, finds the
			// name among the extension elements, and leaves the LeftJoin unchanged.
			if (!LmdbJoinPlanSupport.isSafeValuesAnchorValue(value)) {
				return null;
			}
			MapBindingSet renamedBindingSet = new MapBindingSet(1);
			renamedBindingSet.addBinding(targetBindingName, value);
			bindingSets.add(renamedBindingSet);
		}
		// An anchor with no binding sets is not renamed, so null is returned.
		if (bindingSets.isEmpty()) {
			return null;
		}
		renamed.setBindingSets(bindingSets);
		return renamed;
	}

	/**
	 * Handles a left side of the form Join(seed, fanout), where fanout is a Union or a
	 * scope-changing node, and rebuilds it as Join(Join(seed, Join(anchor, right)), fanout).
	 * Returns null when that shape or the binding checks do not apply.
	 */
	private static TupleExpr hoistMandatoryRightArgAheadOfScopedFanout(TupleExpr leftArg, BindingSetAssignment anchor,
			TupleExpr rightArg) {
		if (!(leftArg instanceof Join leftJoin)) {
			return null;
		}
		TupleExpr seedArg = leftJoin.getLeftArg();
		TupleExpr fanoutArg = leftJoin.getRightArg();
		if (!(fanoutArg instanceof Union)
				&& !(fanoutArg instanceof VariableScopeChange && ((VariableScopeChange) fanoutArg)
						.isVariableScopeChange())) {
			return null;
		}
		if (!QueryEvaluationUtility.isRepeatable(fanoutArg)) {
			return null;
		}

		// The shared names are those of the right side and the anchor that also occur on the left
		// side.
		Set<String> sharedBindingNames = new HashSet<>(rightArg.getBindingNames());
		sharedBindingNames.addAll(anchor.getBindingNames());
		sharedBindingNames.retainAll(leftArg.getBindingNames());
		// Every shared name must be assured by seed alone, so joining the mandatory side to seed
		// still constrains it on all shared bindings; with no shared names, null is returned.
		if (sharedBindingNames.isEmpty() || !seedArg.getAssuredBindingNames().containsAll(sharedBindingNames)) {
			return null;
		}

		TupleExpr mandatoryRightArg = new Join(anchor, rightArg);
		return new Join(new Join(seedArg, mandatoryRightArg), fanoutArg);
	}

	private static boolean shouldRetainMandatoryOptionalFilter(BindingSetAssignment anchor,
			Set<String> mandatoryOptionalAnchorBindings, Set<String> removableMandatoryOptionalAnchorBindings) {
		String bindingName = singleBindingName(anchor);
		return bindingName != null && mandatoryOptionalAnchorBindings.contains(bindingName)
				&& !removableMandatoryOptionalAnchorBindings.contains(bindingName);
	}

	private static boolean shouldDropMandatoryOptionalFilter(BindingSetAssignment anchor,
			Set<String> mandatoryOptionalAnchorBindings, Set<String> removableMandatoryOptionalAnchorBindings) {
		String bindingName = singleBindingName(anchor);
		return bindingName != null && mandatoryOptionalAnchorBindings.contains(bindingName)
				&& removableMandatoryOptionalAnchorBindings.contains(bindingName);
	}

	/**
	 * Null for a missing anchor and for any anchor that spans zero or several bindings.
	 */
	private static String singleBindingName(BindingSetAssignment anchor) {
		return (anchor != null && anchor.getBindingNames().size() == 1)
				? anchor.getBindingNames().iterator().next()
				: null;
	}

	/**
	 * Compares as sets, so order is ignored: existing {a, b} matches anchor values {b, a}; a
	 * binding set lacking the name gives false.
	 */
	private static boolean equivalentSmallLiteralAssignmentExists(BindingSetAssignment anchor,
			Map<String, LinkedHashSet<Value>> assignmentValues) {
		String bindingName = singleBindingName(anchor);
		if (bindingName == null) {
			return false;
		}
		LinkedHashSet<Value> existingValues = assignmentValues.get(bindingName);
		if (existingValues == null) {
			return false;
		}
		LinkedHashSet<Value> anchorValues = new LinkedHashSet<>();
		for (BindingSet bindingSet : anchor.getBindingSets()) {
			Value value = bindingSet.getValue(bindingName);
			if (value == null) {
				return false;
			}
			anchorValues.add(value);
		}
		return existingValues.equals(anchorValues);
	}

	private static Map<String, LinkedHashSet<Value>> collectSmallLiteralAssignmentValues(TupleExpr tupleExpr) {
		Map<String, LinkedHashSet<Value>> valuesByBinding = new HashMap<>();
		collectSmallLiteralAssignmentValues(tupleExpr, valuesByBinding);
		return valuesByBinding;
	}

	/**
	 * Walks only through Filter arguments, both sides of a Join and the left side of a LeftJoin;
	 * any other node contributes nothing.
	 */
	private static void collectSmallLiteralAssignmentValues(TupleExpr tupleExpr,
			Map<String, LinkedHashSet<Value>> valuesByBinding) {
		// VALUES inside a nested scope are not visible here, so the walk stops at scope
		// boundaries.
		if (tupleExpr instanceof VariableScopeChange && ((VariableScopeChange) tupleExpr).isVariableScopeChange()) {
			return;
		}
		if (tupleExpr instanceof BindingSetAssignment) {
			collectSmallLiteralAssignmentValues((BindingSetAssignment) tupleExpr, valuesByBinding);
			return;
		}
		if (tupleExpr instanceof Filter) {
			collectSmallLiteralAssignmentValues(((Filter) tupleExpr).getArg(), valuesByBinding);
			return;
		}
		if (tupleExpr instanceof Join join) {
			collectSmallLiteralAssignmentValues(join.getLeftArg(), valuesByBinding);
			collectSmallLiteralAssignmentValues(join.getRightArg(), valuesByBinding);
			return;
		}
		// The optional right side is skipped because it may leave its bindings unbound.
		if (tupleExpr instanceof LeftJoin) {
			collectSmallLiteralAssignmentValues(((LeftJoin) tupleExpr).getLeftArg(), valuesByBinding);
		}
	}

	private static void collectSmallLiteralAssignmentValues(BindingSetAssignment assignment,
			Map<String, LinkedHashSet<Value>> valuesByBinding) {
		// Only repeatable, single-binding assignments are used; one unsafe value discards the
		// whole assignment.
		if (!assignment.hasRepeatableBindingSets() || assignment.getBindingNames().size() != 1) {
			return;
		}
		String bindingName = assignment.getBindingNames().iterator().next();
		LinkedHashSet<Value> values = new LinkedHashSet<>();
		for (BindingSet bindingSet : assignment.getBindingSets()) {
			Value value = bindingSet.getValue(bindingName);
			if (!LmdbJoinPlanSupport.isSafeValuesAnchorValue(value)) {
				return;
			}
			values.add(value);
		}
		if (values.isEmpty()) {
			return;
		}
		// Several blocks for the same binding are combined by adding their values to one set.
		valuesByBinding.computeIfAbsent(bindingName, ignored -> new LinkedHashSet<>()).addAll(values);
	}

	/**
	 * Returns an anchor only when the whole condition describes one binding, and that binding is
	 * not itself a VALUES binding.
	 */
	private static BindingSetAssignment valuesVariableFilterAnchor(ValueExpr condition,
			Map<String, LinkedHashSet<Value>> assignmentValues) {
		if (assignmentValues.isEmpty()) {
			return null;
		}
		ValuesVariableAnchorCollector collector = new ValuesVariableAnchorCollector(assignmentValues);
		if (!collectValuesVariableAnchor(condition, collector) || collector.bindingName == null
				|| collector.values.isEmpty() || assignmentValues.containsKey(collector.bindingName)) {
			return null;
		}
		return LmdbJoinPlanSupport.smallLiteralFilterAnchor(collector.bindingName, collector.values);
	}

	private static boolean collectValuesVariableAnchor(ValueExpr condition, ValuesVariableAnchorCollector collector) {
		// Both branches of an Or must succeed, and the collector requires them to name the same
		// binding. FILTER(?y = ?v || ?y = 5) with VALUES ?v {1 2} gives ?y in {1, 2, 5}, provided
		// each value passes isSafeValuesAnchorValue.
		if (condition instanceof Or or) {
			return collectValuesVariableAnchor(or.getLeftArg(), collector)
					&& collectValuesVariableAnchor(or.getRightArg(), collector);
		}
		if (condition instanceof Compare compare && ((Compare) condition).getOperator() == Compare.CompareOp.EQ) {
			return collectValuesVariableAnchorValue(compare.getLeftArg(), compare.getRightArg(), collector);
		}
		if (condition instanceof SameTerm sameTerm) {
			return collectValuesVariableAnchorValue(sameTerm.getLeftArg(), sameTerm.getRightArg(), collector);
		}
		if (condition instanceof ListMemberOperator list) {
			return collectValuesVariableAnchorValues(list, collector);
		}
		// Any other expression, including non-EQ comparisons and And, blocks the anchor.
		return false;
	}

	private static boolean collectValuesVariableAnchorValues(ListMemberOperator list,
			ValuesVariableAnchorCollector collector) {
		List<ValueExpr> arguments = list.getArguments();
		// Needs a variable followed by at least one member; every member must be a constant or a
		// variable that has VALUES, or the whole list is rejected.
		if (arguments.size() < 2 || !(arguments.get(0) instanceof Var filterVar)) {
			return false;
		}
		for (int i = 1; i < arguments.size(); i++) {
			ValueExpr argument = arguments.get(i);
			if (argument instanceof ValueConstant valueConstant) {
				if (!collector.addLiteral(filterVar, valueConstant.getValue())) {
					return false;
				}
			} else if (argument instanceof Var memberVar) {
				if (!collector.addMemberValues(filterVar, memberVar)) {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private static boolean collectValuesVariableAnchorValue(ValueExpr leftArg, ValueExpr rightArg,
			ValuesVariableAnchorCollector collector) {
		// A constant on either side becomes a literal value; two variables are handled by
		// addVariableEquality.
		if (leftArg instanceof Var && rightArg instanceof ValueConstant) {
			return collector.addLiteral((Var) leftArg, ((ValueConstant) rightArg).getValue());
		}
		if (rightArg instanceof Var && leftArg instanceof ValueConstant) {
			return collector.addLiteral((Var) rightArg, ((ValueConstant) leftArg).getValue());
		}
		if (leftArg instanceof Var && rightArg instanceof Var) {
			return collector.addVariableEquality((Var) leftArg, (Var) rightArg);
		}
		return false;
	}

	/**
	 * The binding must be assured by the argument and must not be produced by an extension, bound
	 * by a nested scope, or used as a path context; the LmdbJoinPlanSupport check then decides.
	 */
	private boolean canMaterializeSmallLiteralFilterAnchor(Filter filter, ValueExpr condition,
			BindingSetAssignment anchor, Set<String> assuredBindings) {
		if (anchor.getBindingNames().size() != 1) {
			return false;
		}
		String bindingName = anchor.getBindingNames().iterator().next();
		return assuredBindings.contains(bindingName)
				&& !extensionElementNames(filter.getArg()).contains(bindingName)
				&& !containsVariableScopeChangeBinding(filter.getArg(), bindingName)
				&& !LmdbJoinPlanSupport.containsPathContextBinding(filter.getArg(), bindingName)
				&& LmdbJoinPlanSupport.canMaterializeSmallLiteralFilterAnchor(filter, condition, anchor);
	}

	private static boolean containsVariableScopeChangeBinding(TupleExpr tupleExpr, String bindingName) {
		// One-element array so that the anonymous visitor can set the result.
		boolean[] contains = new boolean[] { false };
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				// Stops visiting once a match is found.
				if (contains[0]) {
					return;
				}
				// Also checks the root itself when the root is a scope-changing expression.
				if (node instanceof TupleExpr candidate && node instanceof VariableScopeChange
						&& ((VariableScopeChange) node).isVariableScopeChange()
						&& candidate.getBindingNames().contains(bindingName)) {
					contains[0] = true;
					return;
				}
				super.meetNode(node);
			}
		});
		return contains[0];
	}

	/**
	 * Includes names from nested extensions, since each extension also visits its children.
	 */
	private static Set<String> extensionElementNames(TupleExpr tupleExpr) {
		Set<String> names = new HashSet<>();
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Extension extension) {
				for (ExtensionElem element : extension.getElements()) {
					names.add(element.getName());
				}
				extension.visitChildren(this);
			}
		});
		return names;
	}

	private boolean isSelectiveSmallLiteralAnchor(Filter filter, ValueExpr condition) {
		return LmdbJoinPlanSupport.isSelectiveSmallLiteralFilterAnchor(statistics, filter, condition);
	}

	/**
	 * Keeps the conjunct when it is selective by itself, or when the surrounding join region is
	 * large enough.
	 */
	private boolean shouldRetainSmallLiteralAnchorFilter(Filter filter, ValueExpr condition) {
		return isSelectiveSmallLiteralAnchor(filter, condition) || containsMultipleStatementPatterns(filter);
	}

	private static boolean containsMultipleStatementPatterns(Filter filter) {
		TupleExpr scope = filter.getArg();
		QueryModelNode node = filter;
		// Climbs through Join, LeftJoin and Filter parents and counts statement patterns in the
		// topmost such ancestor, or in the filter's argument if there is none.
		for (QueryModelNode parent = node.getParentNode(); parent instanceof Join || parent instanceof LeftJoin
				|| parent instanceof Filter; parent = node.getParentNode()) {
			scope = (TupleExpr) parent;
			node = parent;
		}
		return containsMultipleStatementPatterns(scope);
	}

	private static boolean containsMultipleStatementPatterns(TupleExpr tupleExpr) {
		int[] count = new int[] { 0 };
		tupleExpr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Filter node) {
				// Visits only the filter argument, so statement patterns inside conditions such as
				// EXISTS are not counted.
				node.getArg().visit(this);
			}

			@Override
			protected void meetNode(QueryModelNode node) {
				// Counting stops at two, since only that threshold matters.
				if (count[0] >= 2) {
					return;
				}
				// Nested scopes other than the root are not entered.
				if (node != tupleExpr && node instanceof TupleExpr && node instanceof VariableScopeChange
						&& ((VariableScopeChange) node).isVariableScopeChange()) {
					return;
				}
				super.meetNode(node);
			}

			@Override
			public void meet(StatementPattern node) {
				count[0]++;
			}
		});
		return count[0] >= 2;
	}

	/**
	 * Iterates backwards so the first anchor ends up outermost: anchors [A, B] give Join(A,
	 * Join(B, arg)).
	 */
	private static TupleExpr prependAnchors(TupleExpr arg, List<BindingSetAssignment> anchors) {
		TupleExpr anchoredArg = arg;
		for (int i = anchors.size() - 1; i >= 0; i--) {
			anchoredArg = new Join(anchors.get(i), anchoredArg);
		}
		return anchoredArg;
	}

	/**
	 * Class 1 for EXISTS, NOT EXISTS, ANY and ALL comparisons, and for any And that contains one
	 * of them; every other condition is class 0.
	 */
	private static int conditionCostClass(ValueExpr condition) {
		if (condition instanceof And and) {
			return Math.max(conditionCostClass(and.getLeftArg()), conditionCostClass(and.getRightArg()));
		}
		if (condition instanceof Exists || condition instanceof CompareAny || condition instanceof CompareAll) {
			return 1;
		}
		if (condition instanceof Not && ((Not) condition).getArg() instanceof Exists) {
			return 1;
		}
		return 0;
	}

	/**
	 * A valid ratio already on the filter is kept unless a refresh is requested, and otherwise
	 * estimation happens only when the ratio is missing or outside [0, 1]. Nothing is written if
	 * the estimate's raw ratio is invalid. The main key receives the planning ratio, while the raw
	 * ratio goes to its own key.
	 */
	private void annotateFilter(Filter filter) {
		annotateFilter(filter, false);
	}

	private void annotateFilter(Filter filter, boolean refresh) {
		// Without statistics, no metrics are written at all.
		if (statistics == null) {
			return;
		}
		double passRatio = filter.getDoubleMetricPlanned("plannedFilterPassRatio");
		EvaluationStatistics.FilterPassEstimate estimate = !refresh && isValidPassRatio(passRatio) ? null
				: statistics.estimateFilterPass(filter);
		if (estimate != null && isValidPassRatio(estimate.getPassRatio())) {
			filter.setDoubleMetricPlanned("plannedFilterPassRatio", estimate.getPlanningPassRatio());
			filter.setDoubleMetricPlanned("plannedFilterPassRatioRaw", estimate.getPassRatio());
			filter.setDoubleMetricPlanned("plannedFilterPassRatioLower", estimate.getLower95PassRatio());
			filter.setDoubleMetricPlanned("plannedFilterPassRatioUpper", estimate.getUpper95PassRatio());
			filter.setDoubleMetricPlanned("plannedFilterConfidence", estimate.getConfidenceScore());
			filter.setStringMetricPlanned("filterSelectivitySource", estimate.getSource().name().toLowerCase());
			filter.setStringMetricPlanned("plannedEstimateSource", estimate.getSource().name().toLowerCase());
			// A negative evidence count is not stored; the other metrics are written regardless.
			if (estimate.getEvidenceCount() >= 0) {
				filter.setLongMetricPlanned("plannedFilterEvidenceCount", estimate.getEvidenceCount());
			}
		}
	}

	/**
	 * Rejects NaN, infinities and any value outside [0, 1], which includes an unset metric
	 * reported as NaN.
	 */
	private static boolean isValidPassRatio(double passRatio) {
		return Double.isFinite(passRatio) && passRatio >= 0d && passRatio <= 1d;
	}

	/**
	 * Accumulates the values of one binding across the parts of an Or, an IN list or an equality;
	 * bindingName starts as null, is fixed by the first successful add, and every later add must
	 * name the same binding.
	 */
	private static final class ValuesVariableAnchorCollector {
		private final Map<String, LinkedHashSet<Value>> assignmentValues;
		private final LinkedHashSet<Value> values = new LinkedHashSet<>();
		private String bindingName;

		private ValuesVariableAnchorCollector(Map<String, LinkedHashSet<Value>> assignmentValues) {
			this.assignmentValues = assignmentValues;
		}

		private boolean addLiteral(Var filterVar, Value value) {
			String nextBindingName = unboundName(filterVar);
			if (nextBindingName == null || !LmdbJoinPlanSupport.isSafeValuesAnchorValue(value)) {
				return false;
			}
			if (!setBindingName(nextBindingName)) {
				return false;
			}
			values.add(value);
			return true;
		}

		private boolean addMemberValues(Var filterVar, Var memberVar) {
			String bindingName = unboundName(filterVar);
			String memberName = unboundName(memberVar);
			if (bindingName == null || memberName == null) {
				return false;
			}
			return addValues(bindingName, assignmentValues.get(memberName));
		}

		/**
		 * Exactly one side must be a VALUES binding; its values are added to the other side, so ?y
		 * = ?v with VALUES ?v {1 2} gives ?y with {1, 2}, while two VALUES bindings or none are
		 * rejected.
		 */
		private boolean addVariableEquality(Var left, Var right) {
			String leftName = unboundName(left);
			String rightName = unboundName(right);
			LinkedHashSet<Value> leftValues = assignmentValues.get(leftName);
			LinkedHashSet<Value> rightValues = assignmentValues.get(rightName);
			if (leftValues != null && rightValues == null) {
				return addValues(rightName, leftValues);
			}
			if (rightValues != null && leftValues == null) {
				return addValues(leftName, rightValues);
			}
			return false;
		}

		private boolean addValues(String nextBindingName, LinkedHashSet<Value> nextValues) {
			// A missing or empty value set, a missing name or a conflicting binding rejects the
			// add, and so does any unsafe value.
			if (nextBindingName == null || nextValues == null || nextValues.isEmpty() || !setBindingName(nextBindingName)) {
				return false;
			}
			for (Value value : nextValues) {
				if (!LmdbJoinPlanSupport.isSafeValuesAnchorValue(value)) {
					return false;
				}
			}
			values.addAll(nextValues);
			return true;
		}

		/**
		 * True only when the collector was empty or already holds this same binding, which keeps
		 * an Or over two different variables from producing an anchor.
		 */
		private boolean setBindingName(String nextBindingName) {
			if (bindingName == null) {
				bindingName = nextBindingName;
				return true;
			}
			return bindingName.equals(nextBindingName);
		}

		private static String unboundName(Var var) {
			// Variables that already carry a value give null and are treated as non-variables.
			return var != null && !var.hasValue() ? var.getName() : null;
		}
	}
}
