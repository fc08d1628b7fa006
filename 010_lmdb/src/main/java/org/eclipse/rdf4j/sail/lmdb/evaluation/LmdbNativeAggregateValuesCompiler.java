package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Compiles VALUES leaves and the constant-filter VALUES idioms (filter folding, optimizer-exact domains and
 * folding through wrapper filters) for the native aggregate plan. The optimizer-exact constant-filter path
 * ({@link #compileJoinWithOptimizerExactValues(Join, boolean)}) is not duplicate-gated — an empty domain
 * short-circuits to an empty plan; the wrapper-folding family
 * ({@link #compileJoinWithValuesObservedBelow(Join, boolean)}) requires {@code duplicateInsensitive}.
 */
@Experimental
abstract class LmdbNativeAggregateValuesCompiler extends LmdbNativeAggregatePatternCompiler {

	/**
	 * A compiled join arm together with whether it has been rewritten to consume the value domain; the join
	 * uses this to decide which arm becomes the driver.
	 */
	private record DomainDrivenPlan(SlotPlan plan, boolean driven) {
	}

	/**
	 * The single optimizer-exact VALUES column resolved to ids plus the count of {@code VALUES} rows.
	 */
	private record OptimizerExactDomain(ConstantFilter filter, int logicalProbeCount) {
	}

	LmdbNativeAggregateValuesCompiler(QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
			NativeLmdbQuerySource source) {
		super(context, strategy, source);
	}

	/**
	 * Compiles Filter(VALUES join P, ValueSet(valuesVar, Y)) by dropping the VALUES leaf from the join tree
	 * and restricting Y to the folded value set, either pushed into a branch that binds Y or applied as a
	 * value-set filter over the result. Only applied when duplicate-insensitive and the filter condition
	 * sees all bindings.
	 */
	SlotPlan compileFilterOverJoinedValues(Filter filter, boolean duplicateInsensitive) {
		// Dropping the VALUES leaf loses its row multiplicity, so this fold is only valid when
		// duplicates cannot change the aggregate. The condition must also see every binding,
		// because it is re-applied as a plain value-set restriction over the whole result.
		if (!duplicateInsensitive || !FilterBindingScope.allowsAllConditionBindings(filter)) {
			return null;
		}
		BindingSetAssignment values = singleValuesLeaf(filter.getArg());
		if (values == null) {
			return null;
		}
		FoldedValueSet folded = extractFoldedValuesFilter(filter.getCondition(), values);
		// If an aggregate needs the VALUES variable itself, the leaf cannot be dropped, since
		// nothing else would bind that variable.
		if (folded == null || requiredAggregateNames.contains(folded.valuesVariable)
				|| referencesOutsideValues(filter.getArg(), values, folded.valuesVariable)) {
			return null;
		}
		// The filtered variable is marked as required while the data side compiles, so its slot
		// stays bound for the value-set filter. The previous set is restored in the finally block
		// on every path.
		Set<String> previousRequired = requiredAggregateNames;
		HashSet<String> required = new HashSet<>(previousRequired);
		required.add(folded.filteredVariable);
		requiredAggregateNames = required;
		try {
			// Single-element array used as a mutable out-flag across the recursive compile, so at
			// most one branch takes the restriction.
			boolean[] pushed = { false };
			SlotPlan data = compileJoinTreeWithoutValues(filter.getArg(), values, folded, duplicateInsensitive, pushed);
			if (data == null) {
				return null;
			}
			if (pushed[0]) {
				return data;
			}
			NativeBooleanFilter valueSet = new ValueSetFilter(source, slot(folded.filteredVariable), folded.ids,
					folded.values);
			// The mask names the only slot this filter reads, so the filter can be placed wherever
			// that slot is bound.
			return SlotPlan.filter(data,
					recordFilterOutcomes(feedbackFilterForValuesFold(filter.getArg(), filter), valueSet),
					1L << slot(folded.filteredVariable));
		} finally {
			requiredAggregateNames = previousRequired;
		}
	}

	/**
	 * Compiles a join containing a VALUES leaf that the optimizer marked as an exact single-variable domain.
	 * The domain is pushed into an arm that binds its variable, which then drives the join. An empty domain
	 * yields an empty plan; if no arm can consume the domain, {@code null} is returned.
	 */
	SlotPlan compileJoinWithOptimizerExactValues(Join join, boolean duplicateInsensitive) {
		BindingSetAssignment exactValues = firstOptimizerExactValuesLeaf(join);
		if (exactValues == null) {
			return null;
		}
		OptimizerExactDomain optimizerDomain = optimizerExactDomain(exactValues);
		ConstantFilter domain = optimizerDomain == null ? null : optimizerDomain.filter;
		if (domain == null) {
			return null;
		}
		// An empty id list means every VALUES row named a value unknown to the store. No stored
		// statement can match, so the whole join is empty.
		if (domain.ids.length == 0) {
			return SlotPlan.empty();
		}
		DomainDrivenPlan compiled = compileJoinTreeWithoutExactValues(join, exactValues, domain,
				optimizerDomain.logicalProbeCount, duplicateInsensitive);
		// A plan where no arm took the domain would silently drop the VALUES restriction, so it is
		// rejected and the caller falls back.
		return compiled != null && compiled.driven ? compiled.plan : null;
	}

	/**
	 * The first join-spine leaf marked by the optimizer as an exact domain with a single declared column.
	 */
	private BindingSetAssignment firstOptimizerExactValuesLeaf(TupleExpr expr) {
		if (expr instanceof BindingSetAssignment values) {
			// Only a leaf with the planned metric exactly 1, one declared column and repeatable
			// bindings qualifies. The left arm is searched before the right.
			return values.getLongMetricPlanned("optimizer.exactValues") == 1L
					&& values.getBindingNames().size() == 1
					&& hasOnlyDeclaredColumns(values) ? values : null;
		}
		if (expr instanceof Join join) {
			BindingSetAssignment left = firstOptimizerExactValuesLeaf(join.getLeftArg());
			return left != null ? left : firstOptimizerExactValuesLeaf(join.getRightArg());
		}
		return null;
	}

	/**
	 * The single optimizer-exact column resolved to ids, or {@code null} if a row leaves the column unbound
	 * or a known id is not value-probe safe. Values unknown to the store are skipped.
	 */
	private OptimizerExactDomain optimizerExactDomain(BindingSetAssignment values) {
		// The caller guarantees exactly one binding name.
		String variable = values.getBindingNames().iterator().next();
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<Value> queryValues = new ArrayList<>();
		int logicalProbeCount = 0;
		for (BindingSet row : values.getBindingSets()) {
			Value value = row.getValue(variable);
			if (value == null) {
				return null;
			}
			// Counted before unknown values are skipped, so this is the number of VALUES rows, not
			// of ids. For example, rows {a, b, a, c} with c unknown give a count of 4.
			++logicalProbeCount;
			long id = idOf(value, layout.positionMask(variable));
			// A value the store does not know cannot match any statement, so it is dropped from
			// the domain instead of failing the rewrite.
			if (id == -1L) {
				continue;
			}
			if (!LmdbNativeAggregateCompiler.valueProbeSafeId(id, value)) {
				return null;
			}
			ids.add(id);
			queryValues.add(value);
		}
		return new OptimizerExactDomain(uniqueConstantFilter(variable, ids, queryValues), logicalProbeCount);
	}

	/**
	 * Rebuilds the join tree without the exact VALUES leaf. Arms that bind {@code domain.variable} are
	 * compiled with the domain as a constant filter (or as a constant-anchored pattern) and marked driven;
	 * at each join a driven arm is placed first. Other arms are compiled ordinarily.
	 */
	private DomainDrivenPlan compileJoinTreeWithoutExactValues(TupleExpr expr,
			BindingSetAssignment exactValues, ConstantFilter domain, int logicalProbeCount,
			boolean duplicateInsensitive) {
		// The exact leaf is matched by identity and replaced by the singleton plan, so removing it
		// keeps every other row of the join.
		if (expr == exactValues) {
			return new DomainDrivenPlan(SlotPlan.singleton(), false);
		}
		if (expr instanceof Join join) {
			DomainDrivenPlan left = compileJoinTreeWithoutExactValues(join.getLeftArg(), exactValues, domain,
					logicalProbeCount, duplicateInsensitive);
			DomainDrivenPlan right = compileJoinTreeWithoutExactValues(join.getRightArg(), exactValues, domain,
					logicalProbeCount, duplicateInsensitive);
			if (left == null || right == null) {
				return null;
			}
			// A driven arm is moved to the front so the domain-restricted scan feeds the rest of
			// the join.
			if (right.driven && !left.driven) {
				return new DomainDrivenPlan(SlotPlan.join(right.plan, left.plan), true);
			}
			return new DomainDrivenPlan(SlotPlan.join(left.plan, right.plan), left.driven || right.driven);
		}
		// Only arms that bind the domain variable can take the domain. If neither rewrite applies,
		// the arm is compiled ordinarily and stays undriven.
		if (expr.getBindingNames().contains(domain.variable)) {
			SlotPlan driven = compileTupleWithConstantFilter(expr, domain.variable, domain.ids, domain.values,
					duplicateInsensitive, true, logicalProbeCount);
			if (driven != null) {
				return new DomainDrivenPlan(driven, true);
			}
			SlotPlan constantAnchored = compileConstantAnchoredPattern(expr, domain, logicalProbeCount);
			if (constantAnchored != null) {
				return new DomainDrivenPlan(constantAnchored, true);
			}
		}
		SlotPlan ordinary = compileTuple(expr, duplicateInsensitive);
		return ordinary == null ? null : new DomainDrivenPlan(ordinary, false);
	}

	/**
	 * A statement pattern that names the restricted variable only as a constant. With exactly one domain
	 * row and one id, the pattern either matches that constant (and compiles as a plain pattern) or
	 * matches nothing. Any other shape returns {@code null}.
	 */
	private SlotPlan compileConstantAnchoredPattern(TupleExpr expr, ConstantFilter domain,
			int logicalProbeCount) {
		// Only the trivial case is handled: one VALUES row whose value is known, against a plain
		// statement pattern.
		if (logicalProbeCount != 1 || domain.ids.length != 1 || !(expr instanceof StatementPattern pattern)) {
			return null;
		}
		Var anchored = null;
		for (Var var : pattern.getVarList()) {
			// A named constant var carrying the domain variable's name means the pattern was
			// already specialised to a fixed value for that variable.
			if (var.hasValue() && !var.isAnonymous() && domain.variable.equals(var.getName())) {
				anchored = var;
				break;
			}
		}
		if (anchored == null) {
			return null;
		}
		long id = idOf(anchored.getValue(), layout.positionMask(domain.variable));
		// A constant whose id differs from the single domain id, including an unknown constant (-1),
		// matches no domain row, so the plan is empty.
		if (id != domain.ids[0]) {
			return SlotPlan.empty();
		}
		// The constant already pins the position, so no extra domain filter is needed.
		return compileStatementPattern(pattern);
	}

	/**
	 * Compiles a join spine with a single VALUES leaf, optionally below a filter wrapper, whose variable is
	 * only observed by folding filters elsewhere in the tree. Each folding filter becomes a constant-filter
	 * scan of its argument where possible, and the wrapper's value set is pushed into a branch that binds
	 * its filtered variable or applied as a value-set filter over the result. Requires
	 * {@code duplicateInsensitive}.
	 */
	SlotPlan compileJoinWithValuesObservedBelow(Join join, boolean duplicateInsensitive) {
		// This family replaces the VALUES leaf by the singleton plan, which is only sound when
		// duplicate rows do not change the aggregate.
		if (!duplicateInsensitive) {
			return null;
		}
		ValuesLeaf leaf = singleValuesLeafThroughWrapper(join);
		if (leaf == null) {
			return null;
		}
		BindingSetAssignment values = leaf.values();
		if (!hasOnlyDeclaredColumns(values) || values.getBindingNames().size() != 1) {
			return null;
		}
		String valuesVariable = values.getBindingNames().iterator().next();
		// The leaf is about to be removed, so an aggregate that needs its variable cannot be
		// served.
		if (requiredAggregateNames.contains(valuesVariable)) {
			return null;
		}
		// Every row must bind the VALUES variable, and there must be at least one row.
		boolean anyRow = false;
		for (BindingSet row : values.getBindingSets()) {
			if (row.getValue(valuesVariable) == null) {
				return null;
			}
			anyRow = true;
		}
		// An empty VALUES would make the whole join empty, whereas replacing the leaf by the
		// singleton would not.
		if (!anyRow) {
			return null;
		}
		FoldedValueSet wrapperFold = null;
		if (leaf.wrapper() != null) {
			wrapperFold = extractFoldedValuesFilter(leaf.wrapper().getCondition(), values);
			if (wrapperFold == null) {
				return null;
			}
		}
		IdentityHashMap<Filter, FoldedValueSet> folds = new IdentityHashMap<>();
		if (!collectValuesObservers(join, leaf, values, valuesVariable, folds)) {
			return null;
		}
		// Nothing folds the VALUES variable, so this rewrite has nothing to offer and the caller's
		// other paths apply.
		if (folds.isEmpty() && wrapperFold == null) {
			return null;
		}
		Set<String> previousRequired = requiredAggregateNames;
		if (wrapperFold != null) {
			HashSet<String> required = new HashSet<>(previousRequired);
			required.add(wrapperFold.filteredVariable);
			requiredAggregateNames = required;
		}
		try {
			boolean[] wrapperPushed = { false };
			DomainDrivenPlan plan = compileFoldingValues(join, leaf, values, valuesVariable, folds, wrapperFold,
					wrapperPushed, duplicateInsensitive);
			if (plan == null) {
				return null;
			}
			if (wrapperFold != null && !wrapperPushed[0]) {
				NativeBooleanFilter valueSet = new ValueSetFilter(source, slot(wrapperFold.filteredVariable),
						wrapperFold.ids, wrapperFold.values);
				// Outcomes are recorded against a clone of the join under the wrapper's condition
				// and binding scope, so they describe the query as written rather than the
				// rewritten plan.
				Filter feedback = new Filter(join.clone(), leaf.wrapper().getCondition().clone());
				feedback.setConditionBindingScope(FilterBindingScope.resolve(leaf.wrapper()));
				return SlotPlan.filter(plan.plan(), recordFilterOutcomes(feedback, valueSet),
						1L << slot(wrapperFold.filteredVariable));
			}
			return plan.plan();
		} finally {
			requiredAggregateNames = previousRequired;
		}
	}

	/**
	 * node() is the subtree to treat as the leaf: the wrapper filter when present, otherwise the
	 * VALUES itself.
	 */
	private record ValuesLeaf(BindingSetAssignment values, Filter wrapper) {
		TupleExpr node() {
			return wrapper != null ? wrapper : values;
		}
	}

	/**
	 * The single VALUES leaf of a join spine, looking through one {@code Filter(VALUES)} wrapper whose
	 * condition sees all bindings, or {@code null} when absent or more than one.
	 */
	private ValuesLeaf singleValuesLeafThroughWrapper(TupleExpr expr) {
		ArrayList<ValuesLeaf> found = new ArrayList<>(2);
		collectValuesLeavesThroughWrapper(expr, found);
		return found.size() == 1 ? found.get(0) : null;
	}

	private void collectValuesLeavesThroughWrapper(TupleExpr expr, ArrayList<ValuesLeaf> found) {
		// Collection stops once a second leaf is found, because the caller then rejects anyway.
		if (found.size() > 1) {
			return;
		}
		if (expr instanceof BindingSetAssignment values) {
			found.add(new ValuesLeaf(values, null));
			return;
		}
		if (expr instanceof Filter filter
				&& filter.getArg() instanceof BindingSetAssignment leafValues
				&& FilterBindingScope.allowsAllConditionBindings(filter)) {
			found.add(new ValuesLeaf(leafValues, filter));
			return;
		}
		if (expr instanceof Join join) {
			collectValuesLeavesThroughWrapper(join.getLeftArg(), found);
			collectValuesLeavesThroughWrapper(join.getRightArg(), found);
		}
	}

	/**
	 * Checks that every node referencing the VALUES variable is a join, a union, a filter not mentioning it
	 * in its condition, or a folding filter whose argument does not reference it, and collects the folding
	 * filters. Returns {@code false} for any other observer.
	 */
	private boolean collectValuesObservers(TupleExpr expr, ValuesLeaf leaf,
			BindingSetAssignment values, String valuesVariable,
			IdentityHashMap<Filter, FoldedValueSet> folds) {
		if (expr == leaf.node()) {
			return true;
		}
		// Subtrees that never mention the VALUES variable cannot observe it and are accepted as
		// they are.
		if (!references(expr, valuesVariable)) {
			return true;
		}
		if (expr instanceof Join join) {
			return collectValuesObservers(join.getLeftArg(), leaf, values, valuesVariable, folds)
					&& collectValuesObservers(join.getRightArg(), leaf, values, valuesVariable, folds);
		}
		if (expr instanceof Union union) {
			return collectValuesObservers(union.getLeftArg(), leaf, values, valuesVariable, folds)
					&& collectValuesObservers(union.getRightArg(), leaf, values, valuesVariable, folds);
		}
		if (expr instanceof Filter filter) {
			// A filter whose condition cannot see every binding cannot be looked through safely.
			if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
				return false;
			}
			if (!VarNameCollector.process(filter.getCondition()).contains(valuesVariable)) {
				return collectValuesObservers(filter.getArg(), leaf, values, valuesVariable, folds);
			}
			FoldedValueSet fold = extractFoldedValuesFilter(filter.getCondition(), values);
			// After folding, the argument must not see the VALUES variable at all. Otherwise
			// removing the leaf would change what the argument joins with.
			if (fold == null || references(filter.getArg(), valuesVariable)) {
				return false;
			}
			folds.put(filter, fold);
			return true;
		}
		// Any other node type that references the variable is an observer this rewrite cannot
		// express.
		return false;
	}

	private static boolean referencesOutsideValues(TupleExpr expr, BindingSetAssignment values, String variable) {
		if (expr == values) {
			return false;
		}
		if (expr instanceof Join join) {
			return referencesOutsideValues(join.getLeftArg(), values, variable)
					|| referencesOutsideValues(join.getRightArg(), values, variable);
		}
		return references(expr, variable);
	}

	private static boolean references(TupleExpr expr, String variable) {
		// Checks mentions as well as binding names, so a variable used only inside a nested
		// condition still counts.
		return expr.getBindingNames().contains(variable)
				|| VarNameCollector.process(expr).contains(variable);
	}

	private DomainDrivenPlan compileFoldingValues(TupleExpr expr, ValuesLeaf leaf,
			BindingSetAssignment values, String valuesVariable,
			IdentityHashMap<Filter, FoldedValueSet> folds, FoldedValueSet wrapperFold,
			boolean[] wrapperPushed, boolean duplicateInsensitive) {
		if (expr == leaf.node()) {
			return new DomainDrivenPlan(SlotPlan.singleton(), false);
		}
		// Folding filters are looked up before the reference check, because their own condition
		// always references the VALUES variable.
		FoldedValueSet fold = folds.get(expr);
		if (fold != null) {
			return compileFoldedFilter((Filter) expr, fold, values, duplicateInsensitive);
		}
		if (!references(expr, valuesVariable)) {
			// The wrapper's value set goes into the first arm, in traversal order, that binds its
			// filtered variable and accepts a constant-filter scan, and only once.
			if (wrapperFold != null && !wrapperPushed[0]
					&& expr.getBindingNames().contains(wrapperFold.filteredVariable)) {
				SlotPlan driven = compileTupleWithConstantFilter(expr, wrapperFold.filteredVariable,
						wrapperFold.ids, wrapperFold.values, duplicateInsensitive);
				if (driven != null) {
					wrapperPushed[0] = true;
					return new DomainDrivenPlan(driven, true);
				}
			}
			SlotPlan ordinary = compileTuple(expr, duplicateInsensitive);
			return ordinary == null ? null : new DomainDrivenPlan(ordinary, false);
		}
		if (expr instanceof Join join) {
			Set<String> shared = observedAcrossNames(join.getLeftArg(), join.getRightArg());
			Set<String> previousRequired = requiredAggregateNames;
			DomainDrivenPlan left;
			DomainDrivenPlan right;
			try {
				// Names shared by both arms are kept required so their join slots stay bound on
				// each side.
				requiredAggregateNames = withRequired(previousRequired, shared);
				left = compileFoldingValues(join.getLeftArg(), leaf, values, valuesVariable, folds,
						wrapperFold, wrapperPushed, duplicateInsensitive);
				// The set is rebuilt from the saved state so the right arm starts from the same
				// requirements as the left.
				requiredAggregateNames = withRequired(previousRequired, shared);
				right = compileFoldingValues(join.getRightArg(), leaf, values, valuesVariable, folds,
						wrapperFold, wrapperPushed, duplicateInsensitive);
			} finally {
				requiredAggregateNames = previousRequired;
			}
			if (left == null || right == null) {
				return null;
			}
			// As in the exact-domain join, a driven arm goes first.
			if (right.driven() && !left.driven()) {
				return new DomainDrivenPlan(SlotPlan.join(right.plan(), left.plan()), true);
			}
			return new DomainDrivenPlan(SlotPlan.join(left.plan(), right.plan()),
					left.driven() || right.driven());
		}
		if (expr instanceof Union union) {
			// A push into one union arm restricts only that arm, so it is kept local and the caller
			// still applies the wrapper's value set over the result.
			boolean[] unionPushed = { wrapperPushed[0] };
			DomainDrivenPlan left = compileFoldingValues(union.getLeftArg(), leaf, values, valuesVariable,
					folds, wrapperFold, unionPushed, duplicateInsensitive);
			DomainDrivenPlan right = compileFoldingValues(union.getRightArg(), leaf, values, valuesVariable,
					folds, wrapperFold, unionPushed, duplicateInsensitive);
			if (left == null || right == null) {
				return null;
			}
			return new DomainDrivenPlan(SlotPlan.union(left.plan(), right.plan()),
					left.driven() || right.driven());
		}
		if (expr instanceof Filter filter) {
			if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
				return null;
			}
			DomainDrivenPlan arg = compileFoldingValues(filter.getArg(), leaf, values, valuesVariable,
					folds, wrapperFold, wrapperPushed, duplicateInsensitive);
			if (arg == null) {
				return null;
			}
			// The condition is compiled only against slots the argument's plan is assured to bind.
			NativeBooleanFilter condition = compileBoolean(filter.getCondition(),
					SlotPlan.assuredMask(arg.plan()));
			if (condition == null) {
				return null;
			}
			return new DomainDrivenPlan(
					SlotPlan.filter(arg.plan(), recordFilterOutcomes(filter, condition),
							placeableFilterMask(filter)),
					arg.driven());
		}
		return null;
	}

	/**
	 * One folding filter {@code Filter(P, cond)}: P is compiled with the folded value set as a constant
	 * filter when possible (driven); otherwise P is compiled ordinarily and the value set is applied as a
	 * filter whose outcomes are recorded against {@code Filter(Join(P, VALUES), cond)}.
	 */
	private DomainDrivenPlan compileFoldedFilter(Filter filter, FoldedValueSet fold,
			BindingSetAssignment values, boolean duplicateInsensitive) {
		Set<String> previousRequired = requiredAggregateNames;
		HashSet<String> required = new HashSet<>(previousRequired);
		required.add(fold.filteredVariable);
		requiredAggregateNames = required;
		try {
			SlotPlan driven = compileTupleWithConstantFilter(filter.getArg(), fold.filteredVariable,
					fold.ids, fold.values, duplicateInsensitive);
			if (driven != null) {
				return new DomainDrivenPlan(driven, true);
			}
			SlotPlan data = compileTuple(filter.getArg(), duplicateInsensitive);
			if (data == null) {
				return null;
			}
			NativeBooleanFilter valueSet = new ValueSetFilter(source, slot(fold.filteredVariable),
					fold.ids, fold.values);
			// Outcomes are recorded as if the original Filter(Join(P, VALUES), cond) had run, with
			// a clone of the filter's binding scope.
			Filter feedback = new Filter(new Join(filter.getArg().clone(), values.clone()),
					filter.getCondition().clone());
			feedback.setConditionBindingScope(FilterBindingScope.resolve(filter));
			return new DomainDrivenPlan(
					SlotPlan.filter(data, recordFilterOutcomes(feedback, valueSet),
							1L << slot(fold.filteredVariable)),
					false);
		} finally {
			requiredAggregateNames = previousRequired;
		}
	}

	/**
	 * The single VALUES leaf of an inner-join spine, or {@code null} when absent or duplicated.
	 */
	private BindingSetAssignment singleValuesLeaf(TupleExpr expr) {
		ArrayList<BindingSetAssignment> found = new ArrayList<>(2);
		collectValuesLeaves(expr, found);
		return found.size() == 1 ? found.get(0) : null;
	}

	private void collectValuesLeaves(TupleExpr expr, ArrayList<BindingSetAssignment> found) {
		if (found.size() > 1) {
			return;
		}
		if (expr instanceof BindingSetAssignment) {
			found.add((BindingSetAssignment) expr);
		} else if (expr instanceof Join) {
			collectValuesLeaves(((Join) expr).getLeftArg(), found);
			collectValuesLeaves(((Join) expr).getRightArg(), found);
		}
	}

	/**
	 * Compiles the non-VALUES part of a join tree, pushing the value-set restriction on
	 * {@code folded.filteredVariable} into at most one branch as a constant-filter scan. {@code pushed[0]}
	 * records whether that happened; if not, the caller applies the value set as a filter.
	 */
	private SlotPlan compileJoinTreeWithoutValues(TupleExpr expr, BindingSetAssignment values,
			FoldedValueSet folded, boolean duplicateInsensitive, boolean[] pushed) {
		if (expr == values) {
			return SlotPlan.singleton();
		}
		if (expr instanceof Join) {
			SlotPlan left = compileJoinTreeWithoutValues(((Join) expr).getLeftArg(), values, folded,
					duplicateInsensitive, pushed);
			SlotPlan right = compileJoinTreeWithoutValues(((Join) expr).getRightArg(), values, folded,
					duplicateInsensitive, pushed);
			return left != null && right != null ? SlotPlan.join(left, right) : null;
		}
		// Only the first branch that accepts the constant-filter scan takes the restriction; later
		// branches compile ordinarily.
		if (!pushed[0] && expr.getBindingNames().contains(folded.filteredVariable)) {
			SlotPlan constrained = compileTupleWithConstantFilter(expr, folded.filteredVariable,
					folded.ids, folded.values, duplicateInsensitive);
			if (constrained != null) {
				pushed[0] = true;
				return constrained;
			}
		}
		return compileTuple(expr, duplicateInsensitive);
	}

	/**
	 * Compiles Join(P, Filter(VALUES, ValueSet)) as a constant-valued scan of P, trying both arm orders.
	 * Requires {@code duplicateInsensitive}.
	 */
	SlotPlan compileJoinWithValuesFilter(Join join, boolean duplicateInsensitive) {
		// The VALUES filter may be either arm, so both orders are tried and the first success
		// wins.
		SlotPlan folded = compileJoinWithValuesFilter(join.getLeftArg(), join.getRightArg(),
				duplicateInsensitive);
		return folded != null
				? folded
				: compileJoinWithValuesFilter(join.getRightArg(), join.getLeftArg(), duplicateInsensitive);
	}

	/**
	 * Attempts the pushdown rewrite for Join(dataExpr, maybeValuesFilter) with the given arm order.
	 */
	SlotPlan compileJoinWithValuesFilter(TupleExpr dataExpr, TupleExpr maybeValuesFilter,
			boolean duplicateInsensitive) {
		if (!duplicateInsensitive || !(maybeValuesFilter instanceof Filter filter)) {
			return null;
		}
		if (!(filter.getArg() instanceof BindingSetAssignment)
				|| !FilterBindingScope.allowsAllConditionBindings(filter)) {
			return null;
		}
		FoldedValueSet folded = extractFoldedValuesFilter(filter.getCondition(),
				(BindingSetAssignment) filter.getArg());
		if (folded == null || requiredAggregateNames.contains(folded.valuesVariable)) {
			return null;
		}
		Set<String> previousRequired = requiredAggregateNames;
		HashSet<String> required = new HashSet<>(previousRequired);
		required.add(folded.filteredVariable);
		requiredAggregateNames = required;
		SlotPlan data;
		try {
			data = compileTupleWithConstantFilter(dataExpr, folded.filteredVariable, folded.ids,
					folded.values, duplicateInsensitive);
			if (data != null) {
				return data;
			}
			// With no constant-filter scan available, the data arm is compiled ordinarily and the
			// value set becomes a filter over it.
			data = compileTuple(dataExpr, duplicateInsensitive);
		} finally {
			requiredAggregateNames = previousRequired;
		}
		if (data == null) {
			return null;
		}
		NativeBooleanFilter valueSet = new ValueSetFilter(source, slot(folded.filteredVariable), folded.ids,
				folded.values);
		return SlotPlan.filter(data,
				recordFilterOutcomes(feedbackFilterForValuesFold(dataExpr, filter), valueSet),
				1L << slot(folded.filteredVariable));
	}

	/**
	 * Compiles an expression only when some branch can consume {@code variable == constants} as a
	 * constant-filter scan. A tuple that does not bind {@code variable} yields {@code null}; callers fall
	 * back to ordinary compilation or reject.
	 */
	SlotPlan compileTupleWithConstantFilter(TupleExpr expr, String variable, long[] ids,
			boolean duplicateInsensitive) {
		return compileTupleWithConstantFilter(expr, variable, ids, null, duplicateInsensitive);
	}

	SlotPlan compileTupleWithConstantFilter(TupleExpr expr, String variable, long[] ids,
			Value[] values, boolean duplicateInsensitive) {
		return compileTupleWithConstantFilter(expr, variable, ids, values, duplicateInsensitive, false, 0);
	}

	private SlotPlan compileTupleWithConstantFilter(TupleExpr expr, String variable, long[] ids,
			Value[] values, boolean duplicateInsensitive, boolean exactFilterRewrite, int exactProbeCount) {
		if (!expr.getBindingNames().contains(variable)) {
			return null;
		}
		// Value-backed domains need value-probe-safe ids; id-only domains need exact-safe ids.
		if (values != null
				? !LmdbNativeAggregateCompiler.allValueProbeSafeIds(ids, values)
				: !LmdbNativeAggregateCompiler.allSafeExactIds(ids)) {
			return null;
		}
		if (expr instanceof StatementPattern pattern) {
			if (!patternContainsVariable(pattern, variable)) {
				return null;
			}
			return compileMultiValueStatementPattern(pattern, variable, ids, values, true, true, exactFilterRewrite,
					exactProbeCount);
		}
		if (expr instanceof Join join) {
			SlotPlan leftConstrained = compileTupleWithConstantFilter(join.getLeftArg(), variable, ids, values,
					duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			// The constrained arm is always placed first in the join, whichever side it came from.
			if (leftConstrained != null) {
				SlotPlan right = compileTuple(join.getRightArg(), duplicateInsensitive);
				return right == null ? null : SlotPlan.join(leftConstrained, right);
			}
			SlotPlan rightConstrained = compileTupleWithConstantFilter(join.getRightArg(), variable, ids, values,
					duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			if (rightConstrained != null) {
				SlotPlan left = compileTuple(join.getLeftArg(), duplicateInsensitive);
				return left == null ? null : SlotPlan.join(rightConstrained, left);
			}
			return null;
		}
		if (expr instanceof Filter filter) {
			if (!FilterBindingScope.allowsAllConditionBindings(filter)) {
				return null;
			}
			SlotPlan arg = compileTupleWithConstantFilter(filter.getArg(), variable, ids, values,
					duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			if (arg == null) {
				return null;
			}
			NativeBooleanFilter condition = compileBoolean(filter.getCondition(), SlotPlan.assuredMask(arg));
			return condition == null
					? null
					: SlotPlan.filter(arg, recordFilterOutcomes(filter, condition),
							placeableFilterMask(filter));
		}
		if (expr instanceof Extension extension) {
			SlotPlan arg = compileTupleWithConstantFilter(extension.getArg(), variable, ids, values,
					duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			if (arg == null) {
				return null;
			}
			// Extension elements become slot copies. A constant whose id is unknown cannot be
			// represented, so the rewrite is rejected.
			CopyBinding[] copies = new CopyBinding[extension.getElements().size()];
			for (int i = 0; i < copies.length; i++) {
				ExtensionElem elem = extension.getElements().get(i);
				ValueExpr expression = elem.getExpr();
				if (expression instanceof Var sourceVar) {
					if (sourceVar.hasValue()) {
						long id = idOf(sourceVar.getValue(), layout.positionMask(elem.getName()));
						if (id == -1L) {
							return null;
						}
						copies[i] = CopyBinding.constant(slot(elem.getName()), id);
					} else {
						copies[i] = CopyBinding.slot(slot(elem.getName()), slot(sourceVar.getName()));
					}
				} else {
					LmdbNativeCompiledInlineId computed = LmdbNativeExpressionCompiler.compileInlineId(
							expression, source, this::slot,
							strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT);
					if (computed == null) {
						return null;
					}
					copies[i] = CopyBinding.computed(slot(elem.getName()), computed);
				}
			}
			return SlotPlan.extension(arg, configureExtensionErrorMode(extension, copies));
		}
		if (expr instanceof Union) {
			SlotPlan left = compileTupleWithConstantFilter(((Union) expr).getLeftArg(), variable, ids,
					values, duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			SlotPlan right = compileTupleWithConstantFilter(((Union) expr).getRightArg(), variable, ids,
					values, duplicateInsensitive, exactFilterRewrite, exactProbeCount);
			// Both union arms must take the restriction, otherwise the unrestricted arm would let
			// values outside the set through.
			return left != null && right != null ? SlotPlan.union(left, right) : null;
		}
		return null;
	}

	FoldedValueSet extractFoldedValuesFilter(ValueExpr condition, BindingSetAssignment values) {
		Set<String> bindingNames = values.getBindingNames();
		if (bindingNames.size() != 1 || !hasOnlyDeclaredColumns(values)) {
			return null;
		}
		String valuesVariable = bindingNames.iterator().next();
		ArrayList<Long> ids = new ArrayList<>();
		ArrayList<Value> queryValues = new ArrayList<>();
		String filteredVariable = collectFoldedValueSet(condition, values, valuesVariable, ids, queryValues, null);
		// An empty id set, or a condition comparing the VALUES variable with itself, cannot become
		// a restriction on another variable.
		if (filteredVariable == null || ids.isEmpty()
				|| filteredVariable.equals(valuesVariable)) {
			return null;
		}
		ConstantFilter unique = uniqueConstantFilter(filteredVariable, ids, queryValues);
		// SameTerm conditions additionally need every folded id to pass the value-probe-safety
		// check.
		if (containsSameTerm(condition)
				&& !LmdbNativeAggregateCompiler.allValueProbeSafeIds(unique.ids, unique.values)) {
			return null;
		}
		return new FoldedValueSet(filteredVariable, valuesVariable, unique.ids, unique.values);
	}

	String collectFoldedValueSet(ValueExpr expr, BindingSetAssignment values, String valuesVariable,
			ArrayList<Long> ids, ArrayList<Value> queryValues, String currentFilteredVariable) {
		if (expr instanceof Or) {
			String left = collectFoldedValueSet(((Or) expr).getLeftArg(), values, valuesVariable, ids,
					queryValues, currentFilteredVariable);
			// The left disjunct fixes the filtered variable, and the right one must restrict that
			// same variable.
			return left == null
					? null
					: collectFoldedValueSet(((Or) expr).getRightArg(), values, valuesVariable, ids,
							queryValues, left);
		}
		if (expr instanceof ListMemberOperator member) {
			List<ValueExpr> arguments = member.getArguments();
			// The first argument of IN is the filtered side, and at least one candidate must
			// follow it.
			if (arguments.size() < 2) {
				return null;
			}
			String filtered = null;
			for (int i = 1; i < arguments.size(); i++) {
				String candidate = collectFoldedEquality(arguments.get(0), arguments.get(i), values,
						valuesVariable, ids, queryValues);
				if (candidate == null) {
					return null;
				}
				filtered = candidate;
			}
			// Every IN candidate must restrict the same variable as any enclosing disjunct.
			return currentFilteredVariable == null || currentFilteredVariable.equals(filtered)
					? filtered
					: null;
		}
		ValueExpr leftArg;
		ValueExpr rightArg;
		if (expr instanceof Compare compare && compare.getOperator() == Compare.CompareOp.EQ) {
			leftArg = compare.getLeftArg();
			rightArg = compare.getRightArg();
		} else if (expr instanceof SameTerm sameTerm) {
			leftArg = sameTerm.getLeftArg();
			rightArg = sameTerm.getRightArg();
		} else {
			return null;
		}
		// Equality is symmetric, so both orientations are tried.
		String filtered = collectFoldedEquality(leftArg, rightArg, values, valuesVariable, ids, queryValues);
		if (filtered == null) {
			filtered = collectFoldedEquality(rightArg, leftArg, values, valuesVariable, ids, queryValues);
		}
		if (filtered == null
				|| (currentFilteredVariable != null && !currentFilteredVariable.equals(filtered))) {
			return null;
		}
		return filtered;
	}

	String collectFoldedEquality(ValueExpr filteredExpr, ValueExpr candidateExpr, BindingSetAssignment values,
			String valuesVariable, ArrayList<Long> ids, ArrayList<Value> queryValues) {
		// Only an unbound variable can be the filtered side.
		if (!(filteredExpr instanceof Var) || ((Var) filteredExpr).hasValue()) {
			return null;
		}
		String filteredVariable = ((Var) filteredExpr).getName();
		if (candidateExpr instanceof Var && !((Var) candidateExpr).hasValue()
				&& valuesVariable.equals(((Var) candidateExpr).getName())) {
			for (BindingSet row : values.getBindingSets()) {
				Value value = row.getValue(valuesVariable);
				if (value == null) {
					continue;
				}
				long id = idOf(value, layout.positionMask(filteredVariable));
				// Unlike the optimizer-exact domain, an unknown VALUES value aborts the fold
				// rather than being skipped.
				if (id == -1L) {
					return null;
				}
				ids.add(id);
				queryValues.add(value);
			}
			return filteredVariable;
		}
		Value constant = constantValue(candidateExpr);
		if (constant == null) {
			return null;
		}
		long id = idOf(constant, layout.positionMask(filteredVariable));
		if (id == -1L) {
			return null;
		}
		ids.add(id);
		queryValues.add(constant);
		return filteredVariable;
	}

	private static boolean containsSameTerm(ValueExpr expr) {
		if (expr instanceof SameTerm) {
			return true;
		}
		// Only Or is searched; IN and Compare nodes never contain a SameTerm that reaches the
		// fold.
		return expr instanceof Or or
				&& (containsSameTerm(or.getLeftArg()) || containsSameTerm(or.getRightArg()));
	}

	long[] toLongArray(ArrayList<Long> ids) {
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	SlotPlan compileValues(BindingSetAssignment values) {
		// Rows are materialised so the row count is known before the single-row guard check.
		ArrayList<BindingSet> bindingSets = new ArrayList<>();
		for (BindingSet bindingSet : values.getBindingSets()) {
			bindingSets.add(bindingSet);
		}
		ValuesRow[] rows = new ValuesRow[bindingSets.size()];
		for (int i = 0; i < bindingSets.size(); i++) {
			BindingSet bindings = bindingSets.get(i);
			// Arrays are sized for every binding and trimmed below, because guarded bindings are
			// left out of the row.
			int[] rowSlots = new int[bindings.size()];
			long[] rowValues = new long[bindings.size()];
			int size = 0;
			for (Binding binding : bindings) {
				Value value = binding.getValue();
				long id = idOf(value, layout.positionMask(binding.getName()));
				// An id that is not safe for term probes is replaced by a plan-local synthetic id for
				// synthetic variables, or, for a single-row assignment, by a pending value guard.
				if (!termProbeSafeId(id, value)) {
					long synthetic = syntheticVarNames.contains(binding.getName())
							? planValueCatalog.idOf(value)
							: -1L;
					if (synthetic == -1L) {
						// A pending guard applies to the whole assignment, so it is only used when
						// there is exactly one row.
						if (valueGuardsSupported && bindingSets.size() == 1) {
							planValueCatalog.internConstant(value);
							long guardId = planValueCatalog.idOf(value);
							if (guardId != -1L) {
								pendingValueGuards.add(new LmdbNativeAggregatePlannerBase.PendingValueGuard(
										values, binding.getName(),
										slot(binding.getName()), guardId));
								// The binding is omitted from the row and enforced by the guard
								// instead.
								continue;
							}
						}
						// The value can be neither encoded nor guarded, so the assignment cannot
						// be compiled natively.
						return null;
					}
					id = synthetic;
				}
				rowSlots[size] = slot(binding.getName());
				rowValues[size] = id;
				size++;
			}
			rows[i] = new ValuesRow(Arrays.copyOf(rowSlots, size), Arrays.copyOf(rowValues, size));
		}
		return SlotPlan.values(rows,
				values.getLongMetricPlanned("optimizer.exactValues") == 1L);
	}

	SlotPlan compileValuesOrIdentity(BindingSetAssignment values, boolean duplicateInsensitive) {
		// When duplicates don't matter and no aggregate needs its variables, VALUES only
		// contributes existence. It reduces to the singleton plan if it has at least one row, and
		// to the empty plan otherwise.
		if (duplicateInsensitive && values.hasRepeatableBindingSets()
				&& Collections.disjoint(values.getPossibleBindingNames(), requiredAggregateNames)) {
			return values.getBindingSets().iterator().hasNext() ? SlotPlan.singleton() : SlotPlan.empty();
		}
		return compileValues(values);
	}

	/**
	 * True when the binding sets can be iterated repeatedly and every possible binding name is a declared
	 * binding name.
	 */
	private static boolean hasOnlyDeclaredColumns(BindingSetAssignment values) {
		// Repeatable bindings are required because callers iterate the rows more than once.
		return values.hasRepeatableBindingSets()
				&& values.getBindingNames().containsAll(values.getPossibleBindingNames());
	}
}
