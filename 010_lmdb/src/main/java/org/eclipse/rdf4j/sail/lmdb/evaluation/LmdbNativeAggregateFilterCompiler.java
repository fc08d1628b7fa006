package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BinaryValueOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.iterator.FilterIterator;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Filter, EXISTS and extension compilation for the native aggregate planner. Every compile method
 * returns null to decline native execution, so the caller can fall back to another path; a mask of
 * -1 means the read set is unknown and the filter cannot be placed by slot.
 */
@Experimental
abstract class LmdbNativeAggregateFilterCompiler extends LmdbNativeAggregateValuesCompiler {
	/////////////////////////////////////////////////////////////////////////////
	// Inputs
	/////////////////////////////////////////////////////////////////////////////

	/**
	 * Whether extension expressions without an inline-id form may be compiled as computed or semantic value copies.
	 */
	boolean allowComputedValueInterning;
	/**
	 * Set once a computed-value or semantic-value copy has been compiled for an extension element or a pending
	 * aggregate expression.
	 */
	boolean sawComputedValueCopy;

	LmdbNativeAggregateFilterCompiler(QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy,
										NativeLmdbQuerySource source) {
		super(context, strategy, source);
	}
	/////////////////////////////////////////////////////////////////////////////
	// Native compilation for vars, constants, and filters
	/////////////////////////////////////////////////////////////////////////////

	NativeBooleanFilter compileDirectExists(Exists exists) {
		return compileDirectExists(exists, Filter.ConditionBindingScope.ALL);
	}

	/**
	 * Compiles an EXISTS over a single statement pattern into a direct index probe. Outer
	 * variables in scope become slot terms, and condition-local variables become wildcards.
	 */
	private NativeBooleanFilter compileDirectExists(Exists exists,
			Filter.ConditionBindingScope bindingScope) {
		if (!(exists.getSubQuery() instanceof StatementPattern)) {
			return null;
		}

		StatementPattern pattern = (StatementPattern) exists.getSubQuery();
		Set<String> hidden = new HashSet<>();
		// A condition-local variable that occurs twice in the pattern would need its two positions
		// to be equal. Wildcard terms cannot express that, so the second occurrence declines.
		for (Var var : pattern.getVarList()) {
			if (!var.hasValue() && !bindingScope.retainsAllBindings()
					&& !bindingScope.bindingNames().contains(var.getName())
					&& !hidden.add(var.getName())) {
				return null;
			}
		}

		ContextConstraint contexts = compileContextConstraint(pattern, context.getDataset());
		// No graph in the dataset can match, so the EXISTS is false for every row.
		if (contexts == ContextConstraint.EMPTY) {
			return row -> false;
		}

		Term s = compileCorrelatedTerm(pattern.getSubjectVar(),
				NativePatternField.SUBJECT, bindingScope);
		Term p = compileCorrelatedTerm(pattern.getPredicateVar(),
				NativePatternField.PREDICATE, bindingScope);
		Term o = compileCorrelatedTerm(pattern.getObjectVar(),
				NativePatternField.OBJECT, bindingScope);
		Term c = compileCorrelatedTerm(pattern.getContextVar(), NativePatternField.CONTEXT,
				bindingScope);
		// Any term that could not be compiled, such as a constant with no id, declines the direct
		// probe.
		if (s == null || p == null || o == null || c == null) {
			return null;
		}
		return new StatementPatternExistsFilter(source, s, p, o, c, contexts,
				pattern.getScope() == StatementPattern.Scope.NAMED_CONTEXTS);
	}

	Term compileCorrelatedTerm(Var var, NativePatternField field) {
		return compileCorrelatedTerm(var, field, Filter.ConditionBindingScope.ALL);
	}

	private Term compileCorrelatedTerm(Var var, NativePatternField field,
			Filter.ConditionBindingScope bindingScope) {
		// A missing variable, as for an absent context, matches any value.
		if (var == null) {
			return Term.unbound();
		}
		if (var.hasValue()) {
			Value value = var.getValue();
			// A constant that cannot occur in this position declines rather than compiling a
			// probe.
			if (!LmdbNativeAggregateCompiler.validValueForField(value, field)) {
				return null;
			}
			// The null (default graph) context maps to id 0.
			if (field == NativePatternField.CONTEXT && LmdbNativeAggregateCompiler.isNullContextValue(value)) {
				return Term.constant(0);
			}
			long id = idOf(value);
			// An id of -1 means the value has no id, and the probe is declined.
			return id == -1 ? null : Term.constant(id);
		}

		if (!bindingScope.retainsAllBindings()
				&& !bindingScope.bindingNames().contains(var.getName())) {
			// This condition-local name refers to an inner EXISTS variable. It is
			// neither an outer aggregate slot nor a reason to decline native execution.
			return Term.unbound();
		}

		// An in-scope variable without a slot is never bound in the row, so it acts as a wildcard.
		Integer existing = slots.get(var.getName());
		return existing == null ? Term.unbound() : Term.slot(existing);
	}

	/**
	 * Rewrites FILTER(cond, LeftJoin(L, R)) as an inner join when cond can never be true with R's
	 * own names unbound. Null-extended optional rows would all be rejected anyway, so only matched
	 * rows survive.
	 */
	SlotPlan compileLeftJoinFilterAsInnerJoin(Filter filter, boolean duplicateInsensitive) {
		if (!(filter.getArg() instanceof LeftJoin) || !isNativeRepeatable(filter.getCondition())) {
			return null;
		}
		LeftJoin leftJoin = (LeftJoin) filter.getArg();
		if (leftJoin.hasCondition() && !isNativeRepeatable(leftJoin.getCondition())) {
			return null;
		}
		Set<String> rightOnly = rightOnlyBindingNames(leftJoin);
		// With no right-only names there is nothing to null-reject, so the rewrite cannot apply.
		if (rightOnly.isEmpty() || !nullRejects(filter.getCondition(), rightOnly)) {
			return null;
		}

		// Extensions directly on the left arg that only copy variables, and bind no name used by the right arg, the
		// outer filter or the left-join condition, are hoisted above the join and reapplied on top of the joined plan.
		// The list is collected outermost first.
		TupleExpr leftArg = leftJoin.getLeftArg();
		List<Extension> hoisted = new ArrayList<>();
		while (leftArg instanceof Extension
				&& extensionHoistableAbove((Extension) leftArg, leftJoin, filter.getCondition())) {
			hoisted.add((Extension) leftArg);
			leftArg = ((Extension) leftArg).getArg();
		}
		SlotPlan left;
		SlotPlan right = null;
		boolean conditionFolded = false;
		// Compile the arm subplans with the names observed across both arms, the filter and join condition names, and
		// the source variables of the hoisted extensions in the required set.
		Set<String> previousRequired = requiredAggregateNames;
		// requiredAggregateNames is widened only while the arms compile; the finally block
		// restores it on every exit, including the early return.
		try {
			HashSet<String> armNames = new HashSet<>(previousRequired);
			armNames.addAll(observedAcrossNames(leftArg, leftJoin.getRightArg()));
			armNames.addAll(VarNameCollector.process(filter.getCondition()));
			if (leftJoin.hasCondition()) {
				armNames.addAll(VarNameCollector.process(leftJoin.getCondition()));
			}
			for (Extension extension : hoisted) {
				for (ExtensionElem element : extension.getElements()) {
					// A hoisted copy reads its source variable after the join, so that source must
					// stay available from the arms.
					if (element.getExpr() instanceof Var && !((Var) element.getExpr()).hasValue()) {
						armNames.add(((Var) element.getExpr()).getName());
					}
				}
			}
			requiredAggregateNames = armNames;
			left = compileTuple(leftArg, duplicateInsensitive);
			if (left == null) {
				return null;
			}
			// When all filter variables are bound by the right arg, try to fold the filter into the right subplan as
			// a range filter first: filtering before an inner join is equivalent and shrinks the right side.
			Set<String> filterNames = VarNameCollector.process(filter.getCondition());
			// A filter with no variables gives an empty name set, which passes this test.
			boolean rightOnlyFilter = leftJoin.getRightArg().getBindingNames().containsAll(filterNames);
			if (rightOnlyFilter) {
				right = compileTupleWithRangeFilter(leftJoin.getRightArg(), filter.getCondition(),
						duplicateInsensitive);
				conditionFolded = right != null;
			}
			if (right == null && rightOnlyFilter) {
				// Otherwise fold a constant-set filter into the right subplan as a point scan.
				ConstantFilter constantFilter = extractConstantFilter(filter.getCondition());
				// An empty constant set would make a point scan with no keys, so that case keeps
				// the generic path.
				if (constantFilter != null && constantFilter.ids.length > 0) {
					right = compileTupleWithConstantFilter(leftJoin.getRightArg(), constantFilter.variable,
							constantFilter.ids, constantFilter.values, duplicateInsensitive);
					conditionFolded = right != null;
					if (conditionFolded) {
						LmdbNativeAggregateCompiler.FILTER_INTO_PATTERN_PUSHDOWNS.incrementAndGet();
					}
				}
			}
			if (right == null) {
				right = compileTuple(leftJoin.getRightArg(), duplicateInsensitive);
			}
		} finally {
			requiredAggregateNames = previousRequired;
		}
		// left is checked again because the finally block separates the early return from this
		// point.
		if (left == null || right == null) {
			return null;
		}

		// Apply the left-join condition and, unless it was already folded, the outer filter over the joined plan.
		SlotPlan joined = SlotPlan.join(left, right);
		if (leftJoin.hasCondition()) {
			NativeBooleanFilter joinCondition = compileBoolean(leftJoin.getCondition(), SlotPlan.assuredMask(joined));
			if (joinCondition == null) {
				return null;
			}
			long leftJoinMask = placeableFilterMask(leftJoin.getCondition());
			joined = SlotPlan.filter(joined, joinCondition, leftJoinMask);
		}
		// A folded filter already ran inside the right subplan and must not be applied twice.
		if (!conditionFolded) {
			NativeBooleanFilter outerCondition = compileBoolean(filter.getCondition(), SlotPlan.assuredMask(joined));
			if (outerCondition == null) {
				return null;
			}
			joined = SlotPlan.filter(joined, recordFilterOutcomes(filter, outerCondition), placeableFilterMask(filter));
		}
		// Layer the hoisted extensions back innermost-first so the outermost extension ends up on top.
		for (int h = hoisted.size() - 1; h >= 0; h--) {
			// A hoisted extension whose copies cannot be compiled declines the whole rewrite,
			// because its bindings would otherwise be lost.
			CopyBinding[] copies = compileExtensionCopies(hoisted.get(h));
			if (copies == null) {
				return null;
			}
			joined = SlotPlan.extension(joined, copies);
		}
		// The counter is only bumped once the rewrite has fully succeeded.
		LmdbNativeAggregateCompiler.LEFTJOIN_FILTER_INNER_JOIN_REWRITES.incrementAndGet();
		return joined;
	}

	/**
	 * Whether an extension layered directly on the left-join's left arg can be hoisted above the join: every element
	 * must be a variable copy and must not bind a name the right arg binds, the outer filter references, or the
	 * left-join condition references.
	 */
	boolean extensionHoistableAbove(Extension extension, LeftJoin leftJoin, ValueExpr filterCondition) {
		HashSet<String> blocked = new HashSet<>(leftJoin.getRightArg().getBindingNames());
		blocked.addAll(VarNameCollector.process(filterCondition));
		if (leftJoin.hasCondition()) {
			blocked.addAll(VarNameCollector.process(leftJoin.getCondition()));
		}
		for (ExtensionElem element : extension.getElements()) {
			// A computed element could depend on right-side values, so only plain variable copies
			// are hoisted.
			if (blocked.contains(element.getName()) || !(element.getExpr() instanceof Var)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compile an extension's element bindings as copy bindings: constants, slot copies, inline-id computations and,
	 * when {@link #allowComputedValueInterning} is set, computed or semantic values. Returns null when an element
	 * cannot be compiled.
	 */
	@Override
	CopyBinding[] compileExtensionCopies(Extension extension) {
		// Element order is preserved, so copies[i] binds the i-th element.
		CopyBinding[] copies = new CopyBinding[extension.getElements().size()];
		for (int i = 0; i < copies.length; i++) {
			ExtensionElem element = extension.getElements().get(i);
			ValueExpr expr = element.getExpr();
			// An aggregate has no per-row value to compute here; decline rather than copy it as a plain value.
			if (containsAggregateOperator(expr)) {
				return null;
			}
			long constant;
			// The id is assigned inside the condition. A constant with id -1 is not a Var, so it
			// reaches the computed branch below instead of declining.
			if (expr instanceof ValueConstant
					&& (constant = idOfExtensionConstant(((ValueConstant) expr).getValue(), element.getName())) != -1L) {
				// A constant with a known id is copied as a constant; others fall through to the computed cases.
				copies[i] = CopyBinding.constant(slot(element.getName()), constant);
			} else if (expr instanceof Var) {
				Var var = (Var) expr;
				if (var.hasValue()) {
					long id = idOfExtensionConstant(var.getValue(), element.getName());
					// A constant held in a Var that has no id declines, unlike a ValueConstant.
					if (id == -1L) {
						return null;
					}
					copies[i] = CopyBinding.constant(slot(element.getName()), id);
				} else {
					copies[i] = CopyBinding.slot(slot(element.getName()), slot(var.getName()));
				}
			} else {
				boolean nativeStrict =
						strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT;
				// Prefer an inline id; otherwise fall back to a computed or semantic value when allowed.
				LmdbNativeCompiledInlineId compiled = LmdbNativeExpressionCompiler
						.compileInlineId(expr, source, this::slot, nativeStrict);
				// An inline id needs no value interning, so it is used even when
				// allowComputedValueInterning is false.
				if (compiled != null) {
					copies[i] = CopyBinding.computed(slot(element.getName()), compiled);
				} else if (allowComputedValueInterning) {
					LmdbNativeCompiledValue computed = LmdbNativeExpressionCompiler
							.compileComputedValue(expr, source, this::slot, nativeStrict, context);
					// When neither native form compiles, the expression is evaluated generically
					// per row into the slot.
					if (computed == null) {
						NativeBindingSetValueEvaluator value = NativeBindingSetValueCompiler
								.compile(expr, strategy, context);
						copies[i] = CopyBinding.semanticValue(slot(element.getName()), value,
								isRepeatable(expr), keyReadMask(expr));
					} else {
						copies[i] = CopyBinding.computedValue(slot(element.getName()), computed,
								isRepeatable(expr));
					}
					// Marking the name as synthetic makes later boolean filters that read it take
					// the semantic path in compileBoolean.
					sawComputedValueCopy = true;
					syntheticVarNames.add(element.getName());
				} else {
					return null;
				}
			}
		}
		return configureExtensionErrorMode(extension, copies);
	}

	private static boolean containsAggregateOperator(ValueExpr expr) {
		// A one-element array lets the anonymous visitor set the result.
		final boolean[] found = {false};
		expr.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				// Descent stops at the first aggregate, since its arguments do not change the
				// answer.
				if (node instanceof AggregateOperator) {
					found[0] = true;
				} else {
					super.meetNode(node);
				}
			}
		});
		return found[0];
	}

	/**
	 * Compiles every pending aggregate expression as a copy binding into its slot: an inline id when possible,
	 * otherwise a computed value, otherwise a semantic value.
	 */
	SlotPlan applyAggregateExpressionCopies(SlotPlan arg) {
		// An empty pending list yields an extension with no copies. Unlike compileExtensionCopies,
		// no element here makes the method decline, and allowComputedValueInterning is not
		// consulted.
		CopyBinding[] copies = new CopyBinding[pendingAggregateExpressions.size()];
		boolean nativeStrict =
				strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT;
		for (int i = 0; i < copies.length; i++) {
			LmdbNativeAggregatePlannerBase.PendingAggregateExpression pending = pendingAggregateExpressions.get(i);
			LmdbNativeCompiledInlineId compiled = LmdbNativeExpressionCompiler
					.compileInlineId(pending.expression, source, this::slot, nativeStrict);
			if (compiled != null) {
				copies[i] = CopyBinding.computed(pending.slot, compiled);
				continue;
			}
			LmdbNativeCompiledValue value = LmdbNativeExpressionCompiler.compileComputedValue(
					pending.expression, source, this::slot, nativeStrict, context);
			if (value == null) {
				NativeBindingSetValueEvaluator evaluator = NativeBindingSetValueCompiler.compile(
						pending.expression, strategy, context);
				copies[i] = CopyBinding.semanticValue(pending.slot, evaluator,
						isRepeatable(pending.expression), keyReadMask(pending.expression));
			} else {
				copies[i] = CopyBinding.computedValue(pending.slot, value,
						isRepeatable(pending.expression));
			}
			sawComputedValueCopy = true;
		}
		return SlotPlan.extension(arg, copies);
	}

	/**
	 * Bit mask of the slots the expression reads, or -1 when that set is not known from slots
	 * alone. EXISTS reads its subquery, and an unslotted name cannot be keyed.
	 */
	private long keyReadMask(ValueExpr expression) {
		if (containsExists(expression)) {
			return -1L;
		}
		long mask = 0L;
		for (String variableName : VarNameCollector.process(expression)) {
			Integer index = slots.get(variableName);
			if (index == null) {
				return -1L;
			}
			mask |= 1L << index;
		}
		return mask;
	}

	/**
	 * Factorizing rewrite for a filtered left-join in duplicate-insensitive mode whose right-only bindings are not
	 * required above and are null-rejected by the filter: the left subplan is kept and filtered by the existence of a
	 * right match that satisfies the filter condition. Returns null to fall through to the inner-join rewrite.
	 */
	SlotPlan compileFactorizedLeftJoinFilter(Filter filter, boolean duplicateInsensitive) {
		// Dropping duplicate rows is only correct when duplicates do not matter above, which is
		// why this is limited to duplicate-insensitive mode.
		if (!duplicateInsensitive || !(filter.getArg() instanceof LeftJoin)
				|| !isNativeRepeatable(filter.getCondition())) {
			return null;
		}
		LeftJoin leftJoin = (LeftJoin) filter.getArg();
		if (leftJoin.hasCondition() && !isNativeRepeatable(leftJoin.getCondition())) {
			return null;
		}
		Set<String> rightOnly = rightOnlyBindingNames(leftJoin);
		// If a right-only name is required above, its values must be produced, so the inner-join
		// rewrite is needed instead.
		if (rightOnly.isEmpty() || !Collections.disjoint(rightOnly, requiredAggregateNames)
				|| !nullRejects(filter.getCondition(), rightOnly)) {
			// a right-arm binding is observable above, or the filter does not reject unbound right values
			return null;
		}
		// Both arms compile duplicate-insensitive because only the existence of a right match is
		// tested.
		SlotPlan left = compileTuple(leftJoin.getLeftArg(), true);
		SlotPlan right = compileTuple(leftJoin.getRightArg(), true);
		NativeBooleanFilter condition = left == null || right == null ? null
				: compileBoolean(filter.getCondition(),
						SlotPlan.assuredMask(left) | SlotPlan.assuredMask(right));
		if (left == null || right == null || condition == null) {
			return null;
		}
		// the filter condition is applied to the right match stream inside an EXISTS over the left rows
		return SlotPlan.filter(left, new ExistsFilter(SlotPlan.filter(right, condition,
				placeableFilterMask(filter.getCondition()))));
	}

	@Override
	Set<String> rightOnlyBindingNames(LeftJoin leftJoin) {
		// Names bound by extensions inside the right arg count as right-only too, unless the left
		// arg also binds them.
		HashSet<String> names = new HashSet<>(leftJoin.getRightArg().getBindingNames());
		names.addAll(bindingAndExtensionNames(leftJoin.getRightArg()));
		names.removeAll(leftJoin.getLeftArg().getBindingNames());
		return names;
	}

	@Override
	Set<String> sharedBindingNames(TupleExpr left, TupleExpr right) {
		HashSet<String> names = new HashSet<>(left.getBindingNames());
		names.retainAll(right.getBindingNames());
		return names;
	}

	@Override
	Set<String> withRequired(Set<String> required, Set<String> names) {
		if (names.isEmpty()) {
			// When names is empty this returns the given set itself rather than a copy, so callers
			// must not mutate the result.
			return required;
		}
		HashSet<String> combined = new HashSet<>(required);
		combined.addAll(names);
		return combined;
	}

	/**
	 * True iff the condition cannot be true when {@code names} are unbound, so it cannot hold for a null-extended
	 * optional row.
	 */
	boolean nullRejects(ValueExpr condition, Set<String> names) {
		return NativeExpressionFacts.of(condition).trueImpossibleWhen(names);
	}

	@Override
	NativeBooleanFilter compileBoolean(ValueExpr expr) {
		return compileBoolean(expr, 0L);
	}

	@Override
	NativeBooleanFilter compileBoolean(ValueExpr expr, long assuredMask) {
		// A synthetic name has no id in its slot, so an id-based compile would misjudge it. EXISTS
		// conditions are excluded because they must compile as subplans.
		if (!containsExists(expr) && !syntheticVarNames.isEmpty()
				&& !Collections.disjoint(VarNameCollector.process(expr), syntheticVarNames)) {
			return compileSemanticBoolean(expr);
		}
		if (expr instanceof Compare) {
			NativeBooleanFilter compiled = compileCompare((Compare) expr, assuredMask);
			if (compiled != null) {
				LmdbNativeExpressionCompiler.recordCompiledFilter();
				NativeScalarPlan operatorPlan = NativeScalarPlan.create(expr, this::existingSlot,
						NativeScalarPlan.ResultKind.BOOLEAN, strictCompare(), assuredMask, false, false);
				return compiled.plannedBy(operatorPlan);
			}
		}
		// And/Or compile when both operands compile; Not only over an operand that cannot raise an error.
		if (expr instanceof And) {
			NativeBooleanFilter left = compileBoolean(((And) expr).getLeftArg(), assuredMask);
			NativeBooleanFilter right = compileBoolean(((And) expr).getRightArg(), assuredMask);
			return left != null && right != null ? new BooleanCombinationFilter(left, right, true)
					: null;
		}
		if (expr instanceof Or) {
			NativeBooleanFilter left = compileBoolean(((Or) expr).getLeftArg(), assuredMask);
			NativeBooleanFilter right = compileBoolean(((Or) expr).getRightArg(), assuredMask);
			return left != null && right != null ? new BooleanCombinationFilter(left, right, false)
					: null;
		}
		if (expr instanceof Not
				&& cannotProduceError(((Not) expr).getArg())) {
			NativeBooleanFilter argument = compileBoolean(((Not) expr).getArg(), assuredMask);
			return argument == null ? null : new NegatedNativeBooleanFilter(argument, true);
		}
		LmdbNativeCompiledBoolean compiled = LmdbNativeExpressionCompiler
				.compileBoolean(expr, source, this::existingSlot, strictCompare(), assuredMask);
		if (compiled != null) {
			return fragmentBacked(expr, compiled);
		}
		if (expr instanceof Exists) {
			// value guards are switched off while compiling the EXISTS subplan
			final boolean savedValueGuardsSupported = valueGuardsSupported;
			valueGuardsSupported = false;
			try {
				NativeBooleanFilter directExists = compileDirectExists((Exists) expr);
				if (directExists != null) {
					return directExists;
				}
				SlotPlan subPlan = compileTuple(((Exists) expr).getSubQuery(), false);
				if (subPlan == null && Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					// debug output naming the sub-plan that could not be compiled
					System.err.println("[exists-compile] decline: sub-plan "
							+ ((Exists) expr).getSubQuery().getSignature());
				}
				if (subPlan != null && Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
					// debug output of the compiled sub-plan and its replay/worker gate results
					System.err.println("[exists-compile] replay="
							+ SlotPlan.encounterOrderReplaySafe(subPlan)
							+ " worker=" + NativeWorkerPlanBinder.canBind(subPlan)
							+ " plan=" + LmdbNativeExplain.describe(subPlan, slotNames.toArray(String[]::new), 0L));
				}
				return subPlan == null ? null : new ExistsFilter(subPlan);
			} finally {
				valueGuardsSupported = savedValueGuardsSupported;
			}
		}
		if (expr instanceof ListMemberOperator) {
			NativeBooleanFilter compiledMembership = compileListMember((ListMemberOperator) expr, assuredMask);
			if (compiledMembership != null) {
				return compiledMembership;
			}
		}
		// This is the last resort: a generic evaluation, optionally fragment-backed and guarded on
		// decisive unbound names.
		return guardConstantFalse(expr, fragmentBacked(expr, compileSemanticBoolean(expr)));
	}

	/**
	 * When fragments are enabled and the predicate translates, wraps the compiled filter in a
	 * {@link FragmentTruthFilter} over the translated IR; any argument without an existing slot keeps the compiled
	 * filter unchanged.
	 */
	private NativeBooleanFilter fragmentBacked(ValueExpr expr, NativeBooleanFilter nativeLeaf) {
		// The native leaf stays inside the wrapper, so whenever a wrapper is returned it can still
		// fall back to that filter.
		if (nativeLeaf == null || !LmdbNativeKernelHooks.fragmentsEnabled()) {
			return nativeLeaf;
		}
		LmdbNativeFragmentTranslator.Translation translation = LmdbNativeFragmentTranslator.translatePredicate(
				expr, this::idOf);
		if (translation == null) {
			return nativeLeaf;
		}
		int[] argumentSlots = new int[translation.argumentNames.size()];
		for (int i = 0; i < argumentSlots.length; i++) {
			int slot = existingSlot(translation.argumentNames.get(i));
			// A translated argument without a slot cannot be read from the row, so the
			// untranslated filter is kept.
			if (slot < 0) {
				return nativeLeaf;
			}
			argumentSlots[i] = slot;
		}
		return new FragmentTruthFilter(translation.ir, argumentSlots, translation.constants, nativeLeaf);
	}

	/**
	 * Wraps a semantically compiled condition so that it is known false while any decisive variable is unbound: a
	 * variable without a slot, not synthetic, whose absence alone makes the condition never true.
	 */
	private NativeBooleanFilter guardConstantFalse(ValueExpr expr, NativeBooleanFilter compiled) {
		List<String> decisive = null;
		for (String name : VarNameCollector.process(expr)) {
			// Only names without a slot qualify. A slotted name may be bound per row, so it cannot
			// decide the result in advance.
			if (slots.get(name) == null && !syntheticVarNames.contains(name) && neverTrueWhenUnbound(expr, name)) {
				if (decisive == null) {
					decisive = new ArrayList<>(2);
				}
				decisive.add(name);
			}
		}
		if (decisive == null) {
			return compiled;
		}
		return new NativeConstantFalseWhenUnboundFilter(decisive.toArray(String[]::new), compiled);
	}

	/**
	 * Whether the condition can never be true while {@code name} is unbound. Only And, Or, Compare and SameTerm are
	 * analysed; anything else is conservatively false.
	 */
	static boolean neverTrueWhenUnbound(ValueExpr expr, String name) {
		// A conjunction fails if either leg can never be true, while a disjunction needs both legs
		// to fail. For example, ?x > 1 || ?y > 1 still holds with ?x unbound.
		if (expr instanceof And) {
			return neverTrueWhenUnbound(((And) expr).getLeftArg(), name)
					|| neverTrueWhenUnbound(((And) expr).getRightArg(), name);
		}
		if (expr instanceof Or) {
			return neverTrueWhenUnbound(((Or) expr).getLeftArg(), name)
					&& neverTrueWhenUnbound(((Or) expr).getRightArg(), name);
		}
		// An operand that errors makes the comparison an error, which is never true. For example,
		// ?x + 1 > 3 errors whenever ?x is unbound.
		if (expr instanceof Compare || expr instanceof SameTerm) {
			BinaryValueOperator strict = (BinaryValueOperator) expr;
			return alwaysErrorsWhenUnbound(strict.getLeftArg(), name)
					|| alwaysErrorsWhenUnbound(strict.getRightArg(), name);
		}
		return false;
	}

	/**
	 * Whether evaluating this operand with {@code name} unbound always raises an error: a bare unbound Var with that
	 * name, or a MathExpr with such an operand.
	 */
	static boolean alwaysErrorsWhenUnbound(ValueExpr expr, String name) {
		if (expr instanceof Var) {
			return !((Var) expr).hasValue() && name.equals(((Var) expr).getName());
		}
		if (expr instanceof MathExpr) {
			return alwaysErrorsWhenUnbound(((MathExpr) expr).getLeftArg(), name)
					|| alwaysErrorsWhenUnbound(((MathExpr) expr).getRightArg(), name);
		}
		return false;
	}

	NativeBooleanFilter compileSemanticBoolean(ValueExpr expression) {
		// A descriptor that cannot be shared is re-prepared per execution context through the
		// factory; the fallback is used when no such context is available.
		GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(expression, strategy);
		if (!descriptor.shareableAcrossEvaluations()) {
			requiresExecutionContext = true;
			long readMask = genericReadMask(expression);
			// These values are copied into locals so the lambdas capture them rather than this
			// compiler instance.
			LmdbNativeEvaluationStrategy strategy = this.strategy;
			QueryEvaluationContext context = this.context;
			NativeSlotLayout layout = this.layout;
			ValueExpr pinnedExpression = (ValueExpr) descriptor.pinnedExpr();
			Function<NativeExecutionContext, NativeBindingSetValueEvaluator> factory = executionContext -> {
				QueryEvaluationContext nativeContext = executionContext.genericContext(context, strategy);
				return compileSemanticValue(strategy, pinnedExpression,
						new SlotAwareQueryEvaluationContext(nativeContext, layout));
			};
			Supplier<NativeBindingSetValueEvaluator> fallback = () -> descriptor.prepare(
					() -> compileSemanticValue(strategy, pinnedExpression,
							new SlotAwareQueryEvaluationContext(context, layout)));
			return new NativeValueOutcomeBooleanFilter(descriptor, factory, fallback, readMask);
		}
		NativeBindingSetValueEvaluator value = compileSemanticValue(strategy, expression, slotAwareContext());
		return new NativeValueOutcomeBooleanFilter(value, genericReadMask(expression));
	}

	/** Compile the remaining Filter condition over a condition-local view containing only source binding names. */
	NativeBooleanFilter compileProjectedFilter(Filter filter) {
		// The native projected form is tried first; the generic evaluator below sees only the
		// scope's bindings.
		Filter.ConditionBindingScope bindingScope = FilterBindingScope.resolve(filter);
		NativeBooleanFilter compiled = compileProjectedBoolean(filter.getCondition(), bindingScope);
		if (compiled != null) {
			return compiled;
		}
		GenericSubplanDescriptor descriptor = GenericSubplanDescriptor.create(filter.getCondition(),
				strategy);
		LmdbNativeEvaluationStrategy compiledStrategy = strategy;
		QueryEvaluationContext compiledContext = context;
		ValueExpr expression = (ValueExpr) descriptor.pinnedExpr();
		if (!descriptor.shareableAcrossEvaluations()) {
			requiresExecutionContext = true;
			Function<NativeExecutionContext, NativeBindingSetValueEvaluator> factory = executionContext -> compileProjectedValue(
					compiledStrategy, expression, executionContext.genericContext(compiledContext, compiledStrategy),
					bindingScope);
			Supplier<NativeBindingSetValueEvaluator> fallback = () -> descriptor.prepare(
					() -> compileProjectedValue(compiledStrategy, expression, compiledContext, bindingScope));
			// The generic evaluator's reads are not tracked, so the filter gets mask -1.
			return new NativeValueOutcomeBooleanFilter(descriptor, factory, fallback, -1L);
		}
		NativeBindingSetValueEvaluator value = compileProjectedValue(compiledStrategy, expression,
				compiledContext, bindingScope);
		return new NativeValueOutcomeBooleanFilter(value, -1L);
	}

	/**
	 * Binding names a projected filter may consume: the condition's reads when they are complete, otherwise those
	 * reads plus every name bound (or possibly bound, for VALUES) by a tuple expression in the filter's argument.
	 */
	Set<String> filterConditionInputNames(Filter filter) {
		FilterBindingScope.ConditionBindingReads reads = FilterBindingScope.conditionBindingReads(filter.getCondition());
		// When the reads are incomplete, every name the argument may bind is included so that none
		// can be missed.
		if (reads.complete()) {
			return reads.bindingNames();
		}
		HashSet<String> names = new HashSet<>(reads.bindingNames());
		filter.getArg().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof TupleExpr) {
					TupleExpr tuple = (TupleExpr) node;
					names.addAll(tuple.getBindingNames());
					// VALUES may bind names that getBindingNames does not list, so its possible
					// names are added as well.
					if (tuple instanceof BindingSetAssignment) {
						names.addAll(((BindingSetAssignment) tuple)
								.getPossibleBindingNames());
					}
				}
				super.meetNode(node);
			}
		});
		return names;
	}

	/**
	 * Compile an EXISTS condition, or an And/Or/Not tree over such conditions whose legs cannot raise an error,
	 * against the projected binding scope. Returns null when the condition has no native projected form.
	 */
	private NativeBooleanFilter compileProjectedBoolean(ValueExpr expression,
			Filter.ConditionBindingScope bindingScope) {
		if (expression instanceof Exists) {
			NativeBooleanFilter direct = compileDirectExists((Exists) expression, bindingScope);
			if (direct != null) {
				return direct;
			}
			boolean previousValueGuardsSupported = valueGuardsSupported;
			valueGuardsSupported = false;
			try {
				SlotPlan subPlan = compileTuple(((Exists) expression).getSubQuery(), false);
				// When the scope retains all bindings no name list is passed; otherwise the EXISTS
				// sees only the scope's names.
				return subPlan != null && projectedNativeFrameSupported(subPlan)
						? new ExistsFilter(subPlan,
								bindingScope.retainsAllBindings() ? null : bindingScope.bindingNames())
						: null;
			} finally {
				valueGuardsSupported = previousValueGuardsSupported;
			}
		}
		if (expression instanceof Not && cannotProduceError(((Not) expression).getArg())) {
			NativeBooleanFilter argument = compileProjectedBoolean(((Not) expression).getArg(), bindingScope);
			return argument == null ? null : new NegatedNativeBooleanFilter(argument, true);
		}
		if (expression instanceof And || expression instanceof Or) {
			// Combine only legs that cannot raise an error, so a native combination never masks an error.
			BinaryValueOperator binary = (BinaryValueOperator) expression;
			// A leg that can raise an error would turn into false inside a native And/Or and
			// change the result, so such legs decline.
			if (cannotProduceError(binary.getLeftArg()) && cannotProduceError(binary.getRightArg())) {
				NativeBooleanFilter left = compileProjectedBoolean(binary.getLeftArg(), bindingScope);
				NativeBooleanFilter right = compileProjectedBoolean(binary.getRightArg(), bindingScope);
				return left != null && right != null
						? new BooleanCombinationFilter(left, right, expression instanceof And) : null;
			}
			return null;
		}
		return null;
	}

	/**
	 * A projected EXISTS subplan is declined unless both gates pass.
	 */
	private static boolean projectedNativeFrameSupported(SlotPlan plan) {
		// The sub-plan must be bindable by a worker and safe to replay in encounter order.
		return NativeWorkerPlanBinder.canBind(plan) && SlotPlan.encounterOrderReplaySafe(plan);
	}

	long projectedFilterMask(Filter original, NativeBooleanFilter compiled) {
		// A generic outcome filter or a non-repeatable condition cannot be placed by slot, so it
		// gets -1.
		if (compiled instanceof NativeValueOutcomeBooleanFilter || !isNativeRepeatable(original.getCondition())) {
			return -1L;
		}
		Filter.ConditionBindingScope bindingScope = FilterBindingScope.resolve(original);
		FilterBindingScope.ConditionBindingReads reads = FilterBindingScope
				.conditionBindingReads(original.getCondition());
		// An unknown read set cannot be turned into a mask.
		if (!reads.complete()) {
			return -1L;
		}
		// Only slotted names visible in the condition's binding scope contribute to the mask.
		long mask = 0L;
		for (String variableName : reads.bindingNames()) {
			Integer slot = slots.get(variableName);
			if (slot != null && (bindingScope.retainsAllBindings()
					|| bindingScope.bindingNames().contains(variableName))) {
				mask |= 1L << slot;
			}
		}
		return mask;
	}

	/**
	 * Generic projected-value evaluator. Failed compilation yields an ERROR outcome; unless the scope retains all
	 * bindings, only the scope's binding names are passed to the condition.
	 */
	static NativeBindingSetValueEvaluator compileProjectedValue(
			LmdbNativeEvaluationStrategy strategy,
			ValueExpr condition,
			QueryEvaluationContext context,
			Filter.ConditionBindingScope bindingScope) {
		// A compile failure here already yields an evaluator that answers ERROR for every row.
		NativeBindingSetValueEvaluator evaluator = compileSemanticValue(strategy, condition, context);
		if (bindingScope.retainsAllBindings()) {
			return evaluator;
		}
		Function<BindingSet, BindingSet> retain = FilterIterator.retainBindings(
				bindingScope.bindingNames(), context);
		return new NativeBindingSetValueEvaluator() {
			@Override
			public NativeValueOutcome evaluate(BindingSet bindings) {
				return evaluator.evaluate(retain.apply(bindings));
			}

			@Override
			public NativeValueOutcome evaluate(BindingSet bindings, NativeExecutionContext executionContext) {
				// A null execution context is passed through unchanged; otherwise it is narrowed
				// to the condition scope, matching the retained bindings.
				NativeExecutionContext projectedContext = executionContext == null ? null
						: executionContext.forConditionBindings(bindingScope);
				return evaluator.evaluate(retain.apply(bindings), projectedContext);
			}
		};
	}

	static NativeBindingSetValueEvaluator compileSemanticValue(
			LmdbNativeEvaluationStrategy strategy,
			ValueExpr expr,
			QueryEvaluationContext evaluationContext) {
		// A compile-time evaluation error becomes an ERROR outcome for every row instead of
		// failing the whole plan.
		try {
			return NativeBindingSetValueCompiler.compile(expr, strategy, evaluationContext);
		} catch (ValueExprEvaluationException exception) {
			return bindings -> NativeValueOutcome.ERROR;
		}
	}

	private long genericReadMask(ValueExpr expr) {
		long mask = 0L;
		for (String name : VarNameCollector.process(expr)) {
			Integer slot = slots.get(name);
			// A long mask holds only slots 0 to 63, so a slot outside that range, or a missing
			// one, reports the read set as unknown.
			if (slot == null || slot < 0 || slot >= 64) {
				return -1L;
			}
			mask |= 1L << slot;
		}
		return mask;
	}

	static boolean cannotProduceError(ValueExpr expr) {
		// EXISTS and BOUND always yield a boolean, and an And, Or or Not built only from them
		// cannot error either. Anything else is assumed to possibly error.
		if (expr instanceof Exists || expr instanceof Bound) {
			return true;
		}
		if (expr instanceof Not) {
			return cannotProduceError(((Not) expr).getArg());
		}
		if (expr instanceof And) {
			return cannotProduceError(((And) expr).getLeftArg())
					&& cannotProduceError(((And) expr).getRightArg());
		}
		if (expr instanceof Or) {
			return cannotProduceError(((Or) expr).getLeftArg())
					&& cannotProduceError(((Or) expr).getRightArg());
		}
		return false;
	}

	@Override
	long placeableFilterMask(ValueExpr condition) {
		// For a condition with EXISTS, inner names that are not slotted are local to the subquery
		// and do not block placement. Outer names still must be slotted.
		if (containsExists(condition)) {
			if (!isNativeRepeatable(condition)) {
				return -1L;
			}
			// The condition's own variables outside EXISTS must all be slotted; variables inside EXISTS
			// subqueries contribute only when they already have a slot.
			long mask = 0L;
			for (String name : conditionVarNames(condition, false)) {
				Integer slot = slots.get(name);
				if (slot == null) {
					return -1L;
				}
				mask |= 1L << slot;
			}
			for (String name : conditionVarNames(condition, true)) {
				Integer slot = slots.get(name);
				if (slot != null) {
					mask |= 1L << slot;
				}
			}
			return mask;
		}
		// A non-repeatable condition cannot be moved, so it gets -1.
		if (!isRepeatable(condition)) {
			return -1L;
		}
		long mask = 0L;
		for (String name : VarNameCollector.process(condition)) {
			Integer slot = slots.get(name);
			if (slot == null) {
				return -1L;
			}
			mask |= 1L << slot;
		}
		return mask;
	}

	// Variable names occurring inside the condition's EXISTS subqueries (insideExists), or the unbound
	// variable names occurring outside any EXISTS otherwise.
	private static Set<String> conditionVarNames(ValueExpr condition, boolean insideExists) {
		// Because meet(Exists) does not descend, variables inside an EXISTS are never seen by
		// meet(Var) and are left out of the outside set. Constant Vars are skipped as well.
		class PositionedNames extends AbstractQueryModelVisitor<RuntimeException> {
			final HashSet<String> names = new HashSet<>();

			@Override
			public void meet(Var node) {
				if (insideExists == false && !node.hasValue()) {
					names.add(node.getName());
				}
			}

			@Override
			public void meet(Exists node) {
				if (insideExists) {
					names.addAll(VarNameCollector.process(node.getSubQuery()));
				}
			}
		}
		PositionedNames visitor = new PositionedNames();
		condition.visit(visitor);
		return visitor.names;
	}

	static boolean containsExists(ValueExpr expr) {
		class ExistsFinder extends AbstractQueryModelVisitor<RuntimeException> {
			boolean found;

			@Override
			public void meet(Exists node) {
				found = true;
			}
		}
		ExistsFinder finder = new ExistsFinder();
		expr.visit(finder);
		return finder.found;
	}


	/**
	 * Whether the expression is repeatable within a single query preparation.
	 */
	static boolean isRepeatable(ValueExpr expr) {
		return QueryEvaluationUtility.isRepeatableWithinPreparation(expr);
	}

	/**
	 * Whether the native expression facts mark the expression as repeatable.
	 */
	static boolean isNativeRepeatable(ValueExpr expr) {
		return NativeExpressionFacts.of(expr).repeatable();
	}

	// ==== Compare -> native filter ====

	NativeBooleanFilter compileListMember(ListMemberOperator list) {
		return compileListMember(list, 0L);
	}

	NativeBooleanFilter compileListMember(ListMemberOperator list, long assuredMask) {
		List<ValueExpr> args = list.getArguments();
		// The first argument is the tested term and the rest are candidates; at least one
		// candidate is needed.
		if (args.size() < 2 || !(args.get(0) instanceof Var)) {
			return null;
		}
		Var var = (Var) args.get(0);
		if (var.hasValue()) {
			return null;
		}
		int slot = existingSlot(var.getName());
		if (slot < 0) {
			return null;
		}
		long[] accepted = new long[args.size() - 1];
		Value[] acceptedValues = new Value[accepted.length];
		int count = 0;
		for (int i = 1; i < args.size(); i++) {
			ValueExpr arg = args.get(i);
			Value value;
			if (arg instanceof ValueConstant) {
				value = ((ValueConstant) arg).getValue();
			} else if (arg instanceof Var && ((Var) arg).hasValue()) {
				value = ((Var) arg).getValue();
			} else {
				return null;
			}
			// A candidate without an id declines the whole list rather than being dropped.
			long id = idOf(value);
			if (id == -1L) {
				return null;
			}
			accepted[count] = id;
			acceptedValues[count] = value;
			count++;
		}
		if (count == 0) {
			return row -> false;
		}
		// The bound check is kept only when the slot is not already assured by the plan.
		return new ValueSetFilter(source, slot,
				count == accepted.length ? accepted : Arrays.copyOf(accepted, count),
				count == acceptedValues.length
						? acceptedValues : Arrays.copyOf(acceptedValues, count),
				(assuredMask & (1L << slot)) == 0L);
	}

	NativeBooleanFilter compileCompare(Compare compare) {
		return compileCompare(compare, 0L);
	}

	NativeBooleanFilter compileCompare(Compare compare, long assuredMask) {
		Compare.CompareOp op = compare.getOperator();
		// Both operands must be an id constant or a slotted variable; anything else declines the
		// compare.
		IdOperand left = compileIdOperand(compare.getLeftArg(), assuredMask);
		IdOperand right = compileIdOperand(compare.getRightArg(), assuredMask);
		if (left == null || right == null) {
			return null;
		}

		if (op == Compare.CompareOp.EQ || op == Compare.CompareOp.NE) {
			Predicate<BindingSet> generic = strategy.precompile(compare, slotAwareContext()).asPredicate();
			NativeBooleanFilter cached = cachedCompareIfPossible(op, left, right, generic);
			if (cached != null) {
				return cached;
			}
			return row -> {
				long leftId = left.id(row);
				long rightId = right.id(row);
				// A row operand holding -1 is unbound, so the comparison errors and the row is
				// rejected.
				if ((left.checkBound() && leftId == -1L) ||
						(right.checkBound() && rightId == -1L)) {
					return false;
				}
				// For EQ/NE, ids decide only when both are resource ids. Other terms, such as
				// literals, can be equal in value with different ids, so the generic predicate
				// decides.
				if (LmdbNativeAggregateCompiler.safeResourceId(leftId)
						&& LmdbNativeAggregateCompiler.safeResourceId(rightId)) {
					return op == Compare.CompareOp.EQ ? leftId == rightId
							: leftId != rightId;
				}
				return generic.test(row.view);
			};
		}

		Predicate<BindingSet> fallback = strategy
				.precompile(compare, slotAwareContext()).asPredicate();
		NativeBooleanFilter cached = cachedCompareIfPossible(op, left, right, fallback);
		if (cached != null) {
			return cached;
		}
		return row -> {
			long leftId = left.id(row);
			long rightId = right.id(row);
			if ((left.checkBound() && leftId == -1L) ||
					(right.checkBound() && rightId == -1L)) {
				return false;
			}
			// Ordering compares cannot be decided from ids here, so each bound row uses the
			// generic predicate.
			return fallback.test(row.view);
		};
	}

	NativeBooleanFilter cachedCompareIfPossible(Compare.CompareOp op, IdOperand left,
			IdOperand right, Predicate<BindingSet> fallback) {
		boolean strict = strictCompare();
		// The flag passed is false when the slot is the left operand and true when the constant
		// is, so the comparison direction is preserved.
		if (left.isSlot() && right.isConstant()) {
			return new CachedCompareFilter(source, left.slot, right.constant, false, op, strict,
					fallback, left.checkBound());
		}
		if (left.isConstant() && right.isSlot()) {
			return new CachedCompareFilter(source, right.slot, left.constant, true, op, strict,
					fallback, right.checkBound());
		}
		if (left.isSlot() && right.isSlot()) {
			return new OrderedSlotCompareFilter(left.slot, right.slot, op, fallback, left.checkBound(),
					right.checkBound());
		}
		// Two constants, or any other mix, have no cached form and fall back to the row-level
		// filter.
		return null;
	}

	IdOperand compileIdOperand(ValueExpr expr) {
		return compileIdOperand(expr, 0L);
	}

	IdOperand compileIdOperand(ValueExpr expr, long assuredMask) {
		if (expr instanceof Var) {
			Var var = (Var) expr;
			if (var.hasValue()) {
				long id = idOf(var.getValue());
				return id == -1L ? null : IdOperand.constant(id);
			}
			// A variable without a slot cannot be read from a row, so it declines.
			int slot = existingSlot(var.getName());
			return slot < 0 ? null
					: IdOperand.slot(slot, (assuredMask & (1L << slot)) != 0L);
		}
		if (expr instanceof ValueConstant) {
			long id = idOf(((ValueConstant) expr).getValue());
			return id == -1L ? null : IdOperand.constant(id);
		}
		return null;
	}

}
