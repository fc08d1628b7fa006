/*
 * Holds the mutable state one native LMDB aggregate plan is compiled with, plus the analysis
 * helpers its subclasses call while compiling. Variable names get dense integer slots through
 * slot(), which keeps the slots map and slotNames aligned, and the NativeSlotLayout is built over
 * that same map. Subclasses supply compileTuple and compileBoolean. This base turns GROUP
 * aggregates into AggregateSpec arrays, graph scopes into ContextConstraints and pattern variables
 * into Terms, and falls back to generic-engine islands. Other helpers decide whether VALUES
 * guards, left joins and nested variable scopes permit native evaluation. Several steps record
 * side effects in shared fields: interned synthetic values, pending aggregate expressions and
 * island flags.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.transaction.QueryEvaluationMode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Resource;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.RDF4J;
import org.eclipse.rdf4j.model.vocabulary.SESAME;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.AbstractAggregateOperator;
import org.eclipse.rdf4j.query.algebra.AggregateFunctionCall;
import org.eclipse.rdf4j.query.algebra.AggregateOperator;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Avg;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.GroupConcat;
import org.eclipse.rdf4j.query.algebra.GroupElem;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Max;
import org.eclipse.rdf4j.query.algebra.Min;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Sample;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Sum;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.AggregateNAryFunctionFactory;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateFunctionRegistry;
import org.eclipse.rdf4j.query.parser.sparql.aggregate.CustomAggregateNAryFunctionRegistry;

/**
 * Shared planning state for native LMDB aggregate compilation: the plan-wide slot table, the evaluation context, the
 * slot-aware context adapter, and the small helpers the compilers use.
 */
@Experimental
abstract class LmdbNativeAggregatePlannerBase {

	/**
	 * Pairs a non-variable aggregate argument with the hidden "#aggExpr" slot that
	 * compileAggregates allocates for it. The aggregate spec then reads that slot instead of an
	 * input variable.
	 */
	static final class PendingAggregateExpression {
		final int slot;
		final ValueExpr expression;

		PendingAggregateExpression(int slot, ValueExpr expression) {
			this.slot = slot;
			this.expression = expression;
		}
	}

	final QueryEvaluationContext context;
	final LmdbNativeEvaluationStrategy strategy;
	final NativeLmdbQuerySource source;
	/**
	 * True only when the strategy evaluates in STRICT mode; any other mode answers false.
	 */
	boolean strictCompare() {
		return strategy.getQueryEvaluationMode() == QueryEvaluationMode.STRICT;
	}
	/**
	 * Name to slot index, filled only by slot(), so indices run 0..size-1 in allocation order.
	 */
	final Map<String, Integer> slots = new HashMap<>();
	/**
	 * Created in the constructor over the same slots map, together with the layout taken from the
	 * evaluation context.
	 */
	final NativeSlotLayout layout;
	QueryEvaluationContext slotAwareContext;

	/**
	 * Built on first use and cached, so every compiled argument evaluator shares one adapter over
	 * the plan's layout.
	 */
	QueryEvaluationContext slotAwareContext() {
		if (slotAwareContext == null) {
			slotAwareContext = new SlotAwareQueryEvaluationContext(context, layout);
		}
		return slotAwareContext;
	}
	/**
	 * The name behind each allocated slot, index-aligned with the slot numbers (each name is allocated at most once,
	 * so the list is a slot-number-to-name map).
	 */
	final ArrayList<String> slotNames = new ArrayList<>();
	Set<String> requiredAggregateNames = Set.of();
	/**
	 * Collects constants with no store id that are given plan-local values, through
	 * collectSyntheticValues and idOfExtensionConstant.
	 */
	final PlanValueCatalog.Builder planValueCatalog = new PlanValueCatalog.Builder();
	/**
	 * Names whose constants were interned into planValueCatalog rather than resolved to store ids.
	 */
	final HashSet<String> syntheticVarNames = new HashSet<>();
	boolean rootEvaluationScoped;
	/**
	 * Set once an island ({@link GenericEvalPlan}) has been compiled, since islands evaluate against the execution
	 * context.
	 */
	boolean requiresExecutionContext;
	/**
	 * Keeps islands enabled even when the islands property is switched off.
	 */
	final boolean forceInteriorIslands = Boolean.getBoolean("rdf4j.lmdb.nativeQueryEngine.forceInteriorIslands");
	/**
	 * Enabled unless the property is exactly "false", ignoring case; an absent property leaves
	 * islands on, and the force flag overrides even "false".
	 */
	final boolean islandsEnabled = forceInteriorIslands
			|| !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.islands.enabled"));
	/**
	 * Same default-on rule: only an explicit "false" disables it.
	 */
	final boolean rowPathComputedInternEnabled = !"false"
			.equalsIgnoreCase(System.getProperty("rdf4j.lmdb.computedIntern.rowPath.enabled"));
	boolean islandsSuppressed;
	boolean sawIsland;
	boolean islandScopeChanges;
	TupleExpr lexicalCompileRoot;
	Set<LeftJoin> forcedIslandLeftJoins = Collections.emptySet();
	Map<TupleExpr, Set<String>> demotedIslands = Collections.emptyMap();
	/**
	 * Set by island() when the slot table grows past its limit; the island is then declined.
	 */
	boolean slotBudgetExceeded;
	final List<PendingAggregateExpression> pendingAggregateExpressions = new ArrayList<>();
	final List<PendingValueGuard> pendingValueGuards = new ArrayList<>();
	boolean valueGuardsSupported;
	/**
	 * Post-incremented by recordFilterOutcomes, so each recorded filter of this planner gets a
	 * distinct id starting at 0.
	 */
	private int nextAdaptiveFilterId;

	/**
	 * One VALUES binding to be enforced as a guard: the BindingSetAssignment it came from, the
	 * variable name, its slot and the id of the constant checked there.
	 */
	static final class PendingValueGuard {
		final BindingSetAssignment occurrence;
		final String name;
		final int slot;
		final long guardId;

		PendingValueGuard(BindingSetAssignment occurrence, String name, int slot, long guardId) {
			this.occurrence = occurrence;
			this.name = name;
			this.slot = slot;
			this.guardId = guardId;
		}
	}

	/**
	 * Wraps the plan in one extension that writes each guard's constant id into its slot with a
	 * term check, in list order. With no guards the plan is returned unchanged, with no wrapper
	 * added.
	 */
	SlotPlan applyValueGuards(SlotPlan arg) {
		if (pendingValueGuards.isEmpty()) {
			return arg;
		}
		CopyBinding[] copies = new CopyBinding[pendingValueGuards.size()];
		for (int i = 0; i < copies.length; i++) {
			PendingValueGuard guard = pendingValueGuards.get(i);
			copies[i] = CopyBinding.termCheckedConstant(guard.slot, guard.guardId);
		}
		return SlotPlan.extension(arg, copies);
	}

	/**
	 * Answers true only if every guard is injectable. Each occurrence must sit on a mandatory path
	 * to root, and the query safety snapshot must allow injecting the guarded names, be repeatable
	 * and raise no fatal error. No operator may then read or rebind a guarded name where that
	 * would change meaning: filter conditions, BIND targets or expressions, left-join conditions
	 * or optional sides, MINUS right sides, and anything under a UNION or projection. With no
	 * guards the answer is true without inspecting root.
	 */
	boolean valueGuardsSafeFor(TupleExpr root) {
		if (pendingValueGuards.isEmpty()) {
			return true;
		}
		HashSet<String> guarded = new HashSet<>();
		for (PendingValueGuard guard : pendingValueGuards) {
			if (!mandatoryValueGuardOccurrence(guard, root)) {
				return false;
			}
			guarded.add(guard.name);
		}
		QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility.querySafetySnapshot(root,
				QueryExecutionPolicy.EXPERIMENTAL);
		if (!safety.permitsBindingInjection(root, guarded) || !safety.isRepeatable(root)
				|| safety.mayRaiseQueryFatalError(root)) {
			return false;
		}
		// A one-element array lets the anonymous visitor set the flag; the visit is not stopped
		// early, so the whole tree is walked.
		boolean[] unsafe = { false };
		root.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {

			@Override
			public void meet(Filter node) {
				if (!Collections.disjoint(
						org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector
								.process(node.getCondition()),
						guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(ExtensionElem node) {
				if (guarded.contains(node.getName()) || !Collections.disjoint(
						org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector
								.process(node.getExpr()),
						guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(LeftJoin node) {
				if (node.getCondition() != null && !Collections.disjoint(
						org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector
								.process(node.getCondition()),
						guarded)) {
					unsafe[0] = true;
				}
				// A guarded name bound on the optional side would only sometimes be bound, so a
				// guarded value injected there could turn non-matches into matches.
				if (!Collections.disjoint(node.getRightArg().getBindingNames(), guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(Difference node) {
				if (!Collections.disjoint(node.getRightArg().getBindingNames(), guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(Union node) {
				// Collects every variable under the union, not just the union's output names, so a
				// guard used in either branch is rejected.
				if (!Collections.disjoint(
						org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector.process(node),
						guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}

			@Override
			public void meet(Projection node) {
				if (!Collections.disjoint(
						org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector.process(node),
						guarded)) {
					unsafe[0] = true;
				}
				super.meet(node);
			}
		});
		return !unsafe[0];
	}

	/**
	 * Climbs parent links from the guard's VALUES node to root. Each step must be one whose rows
	 * all pass through the child: either side of a Join, the left side of a LeftJoin or
	 * Difference, or the argument of a Filter or Extension. Any other parent, for example a Union
	 * or an optional right side, makes the guard non-mandatory. The occurrence must lie under root
	 * for the climb to reach it.
	 */
	private static boolean mandatoryValueGuardOccurrence(PendingValueGuard guard, TupleExpr root) {
		QueryModelNode child = guard.occurrence;
		while (child != root) {
			QueryModelNode parent = child.getParentNode();
			boolean mandatory = (parent instanceof Join && (((Join) parent).getLeftArg() == child
					|| ((Join) parent).getRightArg() == child))
					|| (parent instanceof LeftJoin && ((LeftJoin) parent).getLeftArg() == child)
					|| (parent instanceof Difference && ((Difference) parent).getLeftArg() == child)
					|| (parent instanceof Filter && ((Filter) parent).getArg() == child)
					|| (parent instanceof Extension && ((Extension) parent).getArg() == child);
			if (!mandatory) {
				return false;
			}
			child = parent;
		}
		return true;
	}

	/**
	 * Returns a fresh set, so two guards on the same name collapse to one entry; with no guards it
	 * returns an immutable empty set.
	 */
	Set<String> valueGuardedNames() {
		if (pendingValueGuards.isEmpty()) {
			return Set.of();
		}
		HashSet<String> names = new HashSet<>();
		for (PendingValueGuard guard : pendingValueGuards) {
			names.add(guard.name);
		}
		return names;
	}

	/**
	 * The layout pairs this planner's slot map with the layout derived from the incoming
	 * evaluation context.
	 */
	LmdbNativeAggregatePlannerBase(
			QueryEvaluationContext context, LmdbNativeEvaluationStrategy strategy, NativeLmdbQuerySource source) {
		this.context = context;
		this.strategy = strategy;
		this.source = source;
		this.layout = new NativeSlotLayout(slots, LmdbQueryEvaluationContext.layoutOf(context));
	}

	/**
	 * Compiles natively or returns null; compileTupleOrIsland and islandPreferred rely on null
	 * meaning "not compiled".
	 */
	abstract SlotPlan compileTuple(TupleExpr expr, boolean duplicateInsensitive);

	abstract NativeBooleanFilter compileBoolean(ValueExpr expr);

	abstract NativeBooleanFilter compileBoolean(ValueExpr expr, long knownSlots);

	abstract long placeableFilterMask(ValueExpr expr);

	/**
	 * Overridable hook. The base version turns off null-on-error for every copy, so an expression
	 * error is not turned into an unbound value. It modifies the given copies in place and returns
	 * the same array.
	 */
	CopyBinding[] configureExtensionErrorMode(Extension extension, CopyBinding[] copies) {
		for (CopyBinding copy : copies) {
			copy.setNullOnError = false;
		}
		return copies;
	}

	/**
	 * Gathers the unbound variables the condition reads, with EXISTS subtrees skipped by the empty
	 * override. If a name is bound neither by the filter's argument nor by an enclosing join's
	 * left side, it returns -1 so the filter is not placed. For example, FILTER(?x > ?y) over a
	 * pattern binding only ?x passes the check only when a join above assures ?y from its left
	 * side. Otherwise it delegates to the expression mask.
	 */
	long placeableFilterMask(Filter filter) {
		HashSet<String> lexicalReads = new HashSet<>();
		filter.getCondition().visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Var node) {
				if (!node.hasValue()) {
					lexicalReads.add(node.getName());
				}
			}

			@Override
			public void meet(Exists node) {
			}
		});
		Set<String> visible = filter.getArg().getBindingNames();
		if (!visible.containsAll(lexicalReads)) {
			Set<String> frame = enclosingAssuredBindingNames(filter);
			for (String name : lexicalReads) {
				if (!visible.contains(name) && !frame.contains(name)) {
					return -1L;
				}
			}
		}
		return placeableFilterMask(filter.getCondition());
	}

	/**
	 * Walks up through Filter and Extension parents. At a Join it is entered from the right, it
	 * adds the left side's assured names; a Join entered from the left adds nothing but the climb
	 * continues. The walk stops at the first other tuple operator or at a non-tuple parent.
	 */
	static Set<String> enclosingAssuredBindingNames(TupleExpr node) {
		Set<String> names = new HashSet<>();
		QueryModelNode child = node;
		QueryModelNode parent = node.getParentNode();
		while (parent instanceof TupleExpr) {
			if (parent instanceof Join) {
				if (child == ((Join) parent).getRightArg()) {
					names.addAll(((Join) parent).getLeftArg().getAssuredBindingNames());
				}
			} else if (!(parent instanceof Filter) && !(parent instanceof Extension)) {
				break;
			}
			child = parent;
			parent = parent.getParentNode();
		}
		return names;
	}

	/**
	 * Returns the delegate unwrapped when no filter is given or the strategy collects no
	 * statistics. Otherwise each wrapper gets a fresh id from nextAdaptiveFilterId.
	 */
	NativeBooleanFilter recordFilterOutcomes(Filter filter, NativeBooleanFilter delegate) {
		if (filter == null || strategy.evaluationStatistics() == null) {
			return delegate;
		}
		return new RecordingNativeBooleanFilter(delegate, filter, strategy.evaluationStatistics(),
				AdaptiveFilterMetadata.forFilter(nextAdaptiveFilterId++, filter));
	}

	/**
	 * Builds a detached filter over a join of the data expression and the VALUES filter's
	 * argument, all cloned so the live tree is untouched. The binding scope is resolved from the
	 * original filter in its tree, because the new filter has no parent to resolve from.
	 */
	Filter feedbackFilterForValuesFold(TupleExpr dataExpr, Filter valuesFilter) {
		Filter feedback = new Filter(
				new Join(dataExpr.clone(), valuesFilter.getArg().clone()),
				valuesFilter.getCondition().clone());
		feedback.setConditionBindingScope(
				org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope.resolve(valuesFilter));
		return feedback;
	}

	Set<String> wellDesignedOptionalOnlyNames(TupleExpr root) {
		return wellDesignedOptionalOnlyNames(root, Collections.emptySet());
	}

	/**
	 * Unlike the property-gated wellDesignedOptionalOnlyNames, this collects every violating left
	 * join, not just the first, and is always active. An identity set is used so structurally
	 * equal but distinct nodes stay separate.
	 */
	Set<LeftJoin> nonWellDesignedLeftJoins(TupleExpr root) {
		Set<LeftJoin> violators = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
		for (LeftJoin leftJoin : candidateLeftJoins(root)) {
			Set<String> optionalOnly = leftJoinOptionalOnlyNames(leftJoin);
			if (optionalOnly.isEmpty()) {
				continue;
			}
			Set<String> outside = bindingNamesOutside(root, leftJoin);
			for (String name : optionalOnly) {
				if (outside.contains(name)) {
					violators.add(leftJoin);
					break;
				}
			}
		}
		return violators;
	}

	/**
	 * Collects the optional-only names of every candidate left join, or returns null when one of them is also bound
	 * outside its left join. Left joins under a filter that rejects their unmatched rows are not candidates. Returns
	 * an empty set when the check is switched off.
	 */
	Set<String> wellDesignedOptionalOnlyNames(TupleExpr root, Set<LeftJoin> excluded) {
		// Boolean.parseBoolean makes any value other than "true", ignoring case, disable the
		// check; an absent property defaults to enabled.
		if (!Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.wellDesignedCheck", "true"))) {
			return Set.of();
		}
		HashSet<String> allOptionalOnly = new HashSet<>();
		for (LeftJoin leftJoin : candidateLeftJoins(root)) {
			if (excluded.contains(leftJoin)) {
				continue;
			}
			Set<String> optionalOnly = leftJoinOptionalOnlyNames(leftJoin);
			if (optionalOnly.isEmpty()) {
				continue;
			}
			Set<String> outside = bindingNamesOutside(root, leftJoin);
			for (String name : optionalOnly) {
				if (outside.contains(name)) {
					// Null, not an empty set, signals a violation, because an empty set already
					// means "none found" or "check disabled".
					return null;
				}
			}
			allOptionalOnly.addAll(optionalOnly);
		}
		return allOptionalOnly;
	}

	/**
	 * The first pass marks left joins that sit directly under a filter which cannot be true while
	 * their optional-only names are unbound. Both that filter and any join condition must be
	 * repeatable. plainAliases lets the facts treat BIND(?a AS ?b) aliases on the optional side as
	 * the same variable. The second pass returns all unmarked left joins in visit order.
	 */
	private List<LeftJoin> candidateLeftJoins(TupleExpr root) {
		Set<LeftJoin> nullRejected = Collections.newSetFromMap(new IdentityHashMap<>());
		root.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(Filter node) {
				if (node.getArg() instanceof LeftJoin) {
					LeftJoin leftJoin = (LeftJoin) node.getArg();
					Set<String> rightOnly = leftJoinOptionalOnlyNames(leftJoin);
					NativeExpressionFacts facts = NativeExpressionFacts.of(node.getCondition(),
							plainAliases(leftJoin.getRightArg()));
					boolean joinConditionRepeatable = !leftJoin.hasCondition()
							|| NativeExpressionFacts.of(leftJoin.getCondition()).repeatable();
					if (!rightOnly.isEmpty() && facts.repeatable() && joinConditionRepeatable
							&& facts.trueImpossibleWhen(rightOnly)) {
						nullRejected.add(leftJoin);
					}
				}
				super.meet(node);
			}
		});
		ArrayList<LeftJoin> leftJoins = new ArrayList<>();
		root.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(LeftJoin node) {
				if (!nullRejected.contains(node)) {
					leftJoins.add(node);
				}
				super.meet(node);
			}
		});
		return leftJoins;
	}

	/**
	 * Takes every name the optional side mentions or BINDs, plus the join condition's variables,
	 * and removes the left side's binding names. For example, a left side binding ?s, a right side
	 * binding ?s and ?o, and a condition reading ?z give {?o, ?z}. The result is a fresh mutable
	 * set.
	 */
	Set<String> leftJoinOptionalOnlyNames(LeftJoin leftJoin) {
		Set<String> rightNames = bindingAndExtensionNames(leftJoin.getRightArg());
		if (leftJoin.hasCondition()) {
			rightNames.addAll(VarNameCollector.process(leftJoin.getCondition()));
		}
		HashSet<String> optionalOnly = new HashSet<>(rightNames);
		optionalOnly.removeAll(leftJoin.getLeftArg().getBindingNames());
		return optionalOnly;
	}

	/**
	 * Returns a fresh mutable set; island() adds its published names to it.
	 */
	Set<String> bindingAndExtensionNames(TupleExpr expression) {
		HashSet<String> names = new HashSet<>(VarNameCollector.process(expression));
		expression.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ExtensionElem node) {
				names.add(node.getName());
				super.meet(node);
			}
		});
		return names;
	}

	/**
	 * Records only BINDs whose expression is a plain unbound variable. A later element with the
	 * same target name overwrites an earlier one.
	 */
	Map<String, String> plainAliases(TupleExpr expression) {
		Map<String, String> aliases = new HashMap<>();
		expression.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ExtensionElem node) {
				if (node.getExpr() instanceof Var && !((Var) node.getExpr()).hasValue()) {
					aliases.put(node.getName(), ((Var) node.getExpr()).getName());
				}
				super.meet(node);
			}
		});
		return aliases;
	}

	/**
	 * Gathers names bound by statement patterns, VALUES blocks and BIND targets everywhere under
	 * root except the excluded left join. Its whole subtree, both sides, is skipped by returning
	 * without descending.
	 */
	Set<String> bindingNamesOutside(TupleExpr root, QueryModelNode excluded) {
		HashSet<String> names = new HashSet<>();
		root.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(LeftJoin node) {
				if (node == excluded) {
					return;
				}
				super.meet(node);
			}

			@Override
			public void meet(StatementPattern node) {
				for (Var var : node.getVarList()) {
					if (!var.hasValue()) {
						names.add(var.getName());
					}
				}
			}

			@Override
			public void meet(org.eclipse.rdf4j.query.algebra.BindingSetAssignment node) {
				names.addAll(node.getBindingNames());
			}

			@Override
			public void meet(ExtensionElem node) {
				names.add(node.getName());
				super.meet(node);
			}
		});
		return names;
	}

	/**
	 * The first pass collects names that patterns or BIND copies read or write. The second decides
	 * each VALUES binding. A value with no store id for the layout's positions is interned, unless
	 * its name is a pattern or copy name and the value lacks a safe absence proof; then it is left
	 * alone. A known value without a safe proof is interned only when its name is not such a name.
	 * Every interned binding's name is marked synthetic.
	 */
	void collectSyntheticValues(TupleExpr expr) {
		HashSet<String> patternOrCopyVars = new HashSet<>();
		expr.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(StatementPattern node) {
				for (Var var : node.getVarList()) {
					if (var.getName() != null && !var.isAnonymous() && !var.isConstant()) {
						patternOrCopyVars.add(var.getName());
					}
				}
			}

			@Override
			public void meet(ExtensionElem node) {
				patternOrCopyVars.add(node.getName());
				if (node.getExpr() instanceof Var) {
					patternOrCopyVars.add(((Var) node.getExpr()).getName());
				}
				super.meet(node);
			}
		});
		expr.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(org.eclipse.rdf4j.query.algebra.BindingSetAssignment node) {
				for (org.eclipse.rdf4j.query.BindingSet bindings : node.getBindingSets()) {
					for (org.eclipse.rdf4j.query.Binding binding : bindings) {
						org.eclipse.rdf4j.model.Value value = binding.getValue();
						long id = idOf(value, layout.positionMask(binding.getName()));
						boolean unknown = id == -1L;
						// termProbeSafeId reduces to termSafeAbsenceProof here, because id is
						// already known not to be -1.
						boolean unsafeEligible = !unknown && !termProbeSafeId(id, value)
								&& !patternOrCopyVars.contains(binding.getName());
						// For example, a language-tagged literal with no id under a name a pattern
						// reads is skipped; an IRI with no id is interned.
						if (unknown && !termSafeAbsenceProof(value) && patternOrCopyVars.contains(binding.getName())) {
							continue;
						}
						if (unknown || unsafeEligible) {
							planValueCatalog.internConstant(value);
							syntheticVarNames.add(binding.getName());
						}
					}
				}
			}
		});
	}

	/**
	 * True only for a known id whose value also has a safe absence proof.
	 */
	static boolean termProbeSafeId(long id, org.eclipse.rdf4j.model.Value value) {
		return id != -1L && termSafeAbsenceProof(value);
	}

	/**
	 * True for IRIs, blank nodes and literals without a language tag, and for triple terms whose
	 * nested components all qualify. Nested triples are unrolled with an explicit stack instead of
	 * recursion. Null and language-tagged values answer false.
	 */
	static boolean termSafeAbsenceProof(org.eclipse.rdf4j.model.Value value) {
		if (value instanceof org.eclipse.rdf4j.model.Literal) {
			return ((org.eclipse.rdf4j.model.Literal) value).getLanguage().isEmpty();
		}
		if (value instanceof org.eclipse.rdf4j.model.TripleTerm) {
			ArrayDeque<org.eclipse.rdf4j.model.Value> pending = new ArrayDeque<>();
			pending.add(value);
			while (!pending.isEmpty()) {
				org.eclipse.rdf4j.model.Value component = pending.removeLast();
				if (component instanceof org.eclipse.rdf4j.model.TripleTerm) {
					org.eclipse.rdf4j.model.TripleTerm triple = (org.eclipse.rdf4j.model.TripleTerm) component;
					pending.add(triple.getSubject());
					pending.add(triple.getPredicate());
					pending.add(triple.getObject());
				} else if (component instanceof org.eclipse.rdf4j.model.Literal) {
					if (((org.eclipse.rdf4j.model.Literal) component).getLanguage().isPresent()) {
						return false;
					}
				} else if (!component.isIRI() && !component.isBNode()) {
					return false;
				}
			}
			return true;
		}
		return value != null && (value.isIRI() || value.isBNode());
	}

	/**
	 * Whether a nested variable-scope change inside the subtree could observe or hide bindings made visible from
	 * outside it.
	 */
	boolean containsUnsafeNestedVariableScopeChange(TupleExpr root) {
		// Nested is false at the start, so a scope change at the root itself is not counted; only
		// scope changes below it are.
		return containsUnsafeScopeChange(root, Set.of(), Set.of(), false);
	}

	/**
	 * Like {@link #containsUnsafeNestedVariableScopeChange(TupleExpr)}, but also rejects any MINUS whose shared
	 * names are not assured on both sides.
	 */
	boolean containsUnsafeExistsScope(TupleExpr root) {
		// Each child is checked again as a new root, so the nested-scope walk also runs from every
		// descendant, and every MINUS at any depth gets the assured-names test.
		if (containsUnsafeNestedVariableScopeChange(root)) {
			return true;
		}
		if (root instanceof Difference) {
			Difference difference = (Difference) root;
			Set<String> shared = sharedBindingNames(difference.getLeftArg(), difference.getRightArg());
			// For example, a MINUS whose left side binds a shared ?x only in an OPTIONAL fails
			// here, because ?x is not assured on that side.
			if (!difference.getLeftArg().getAssuredBindingNames().containsAll(shared)
					|| !difference.getRightArg().getAssuredBindingNames().containsAll(shared)) {
				return true;
			}
		}
		for (TupleExpr child : TupleExprs.getChildren(root)) {
			if (containsUnsafeExistsScope(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike containsUnsafeNestedVariableScopeChange, a scope change at root itself counts, and
	 * nothing else is checked.
	 */
	boolean containsVariableScopeChange(TupleExpr root) {
		if (TupleExprs.isVariableScopeChange(root)) {
			return true;
		}
		for (TupleExpr child : TupleExprs.getChildren(root)) {
			if (containsVariableScopeChange(child)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On unless the property is exactly "false", ignoring case.
	 */
	static boolean nativeLateralEnabled() {
		return !"false".equalsIgnoreCase(System.getProperty("rdf4j.lmdb.nativeLateral.enabled"));
	}

	/**
	 * Whether every name the right side shares with the left side, and every right-side name already available, is
	 * a declared right input of the lateral.
	 */
	boolean lateralVisibilityExact(Lateral lateral, Set<String> available) {
		// For example, a left side binding ?a and ?b, a right side binding ?b and ?c, and inputs
		// {?b} pass the first loop. They fail the second if ?c is already available from outside,
		// because ?c would leak in without being a declared input.
		Set<String> rightNames = lateral.getRightArg().getBindingNames();
		Set<String> inputs = lateral.getRightInputBindingNames();
		for (String shared : sharedBindingNames(lateral.getLeftArg(), lateral.getRightArg())) {
			if (!inputs.contains(shared)) {
				return false;
			}
		}
		for (String name : rightNames) {
			if (!inputs.contains(name) && available.contains(name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Walks the tree, tracking the names available from enclosing operators and the names hidden by nested
	 * variable-scope changes.
	 */
	private boolean containsUnsafeScopeChange(TupleExpr node, Set<String> available, Set<String> hidden,
			boolean nested) {
		// Available holds names bound by operators evaluated before this node, such as join left
		// sides and lateral inputs. Hidden holds names a scope change above has cut off from this
		// subtree. Laterals are handled specially only when native lateral is enabled; otherwise
		// they fall through to the generic child loop.
		Set<String> effectiveHidden = hidden;
		if (node instanceof Lateral && nativeLateralEnabled()) {
			Lateral lateral = (Lateral) node;
			if (!lateralVisibilityExact(lateral, available)) {
				return true;
			}
			if (containsUnsafeScopeChange(lateral.getLeftArg(), available, effectiveHidden, true)) {
				return true;
			}
			return containsUnsafeScopeChange(lateral.getRightArg(),
					unionNames(available, lateral.getRightInputBindingNames()),
					effectiveHidden, true);
		}
		// Below a nested scope change, names available from outside become hidden, and the subtree
		// must also be repeatable and not use mapping-parameterized evaluation. With nothing
		// available, there is nothing to hide and no extra test.
		if (nested && TupleExprs.isVariableScopeChange(node)) {
			if (!available.isEmpty()) {
				effectiveHidden = unionNames(hidden, available);
				if (!QueryEvaluationUtility.isRepeatable(node)
						|| QueryEvaluationUtility.usesMappingParameterizedEvaluation(node)) {
					return true;
				}
			}
		}
		// A condition reading a hidden name that its own argument does not assure would see a
		// value the scope change is meant to hide.
		if (node instanceof Filter) {
			Filter filter = (Filter) node;
			if (expressionObservesHidden(filter.getCondition(), filter.getArg().getAssuredBindingNames(),
					effectiveHidden)) {
				return true;
			}
			return containsUnsafeScopeChange(filter.getArg(), available, effectiveHidden, true);
		}
		if (node instanceof Extension) {
			Extension extension = (Extension) node;
			Set<String> assured = extension.getArg().getAssuredBindingNames();
			for (ExtensionElem elem : extension.getElements()) {
				if (effectiveHidden.contains(elem.getName())
						|| expressionObservesHidden(elem.getExpr(), assured, effectiveHidden)) {
					return true;
				}
			}
			return containsUnsafeScopeChange(extension.getArg(), available, effectiveHidden, true);
		}
		// The right side of Join, LeftJoin and Difference sees the left side's binding names as
		// available; both Union branches see only what the union itself sees.
		if (node instanceof Join) {
			return containsUnsafeScopeChange(((Join) node).getLeftArg(), available, effectiveHidden, true)
					|| containsUnsafeScopeChange(((Join) node).getRightArg(),
							unionNames(available, ((Join) node).getLeftArg().getBindingNames()),
							effectiveHidden, true);
		}
		if (node instanceof LeftJoin) {
			LeftJoin leftJoin = (LeftJoin) node;
			if (leftJoin.hasCondition() && expressionObservesHidden(leftJoin.getCondition(),
					leftJoin.getAssuredBindingNames(), effectiveHidden)) {
				return true;
			}
			return containsUnsafeScopeChange(leftJoin.getLeftArg(), available, effectiveHidden, true)
					|| containsUnsafeScopeChange(leftJoin.getRightArg(),
							unionNames(available, leftJoin.getLeftArg().getBindingNames()),
							effectiveHidden, true);
		}
		if (node instanceof Difference) {
			return containsUnsafeScopeChange(((Difference) node).getLeftArg(), available, effectiveHidden, true)
					|| containsUnsafeScopeChange(((Difference) node).getRightArg(),
							unionNames(available, ((Difference) node).getLeftArg().getBindingNames()),
							effectiveHidden, true);
		}
		if (node instanceof Union) {
			return containsUnsafeScopeChange(((Union) node).getLeftArg(), available, effectiveHidden, true)
					|| containsUnsafeScopeChange(((Union) node).getRightArg(), available, effectiveHidden, true);
		}
		for (TupleExpr child : TupleExprs.getChildren(node)) {
			if (containsUnsafeScopeChange(child, available, effectiveHidden, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A name counts only if it is hidden and not assured by the local operator's input, which
	 * would rebind it.
	 */
	private boolean expressionObservesHidden(ValueExpr expression, Set<String> assured, Set<String> hidden) {
		for (String name : VarNameCollector.process(expression)) {
			if (hidden.contains(name) && !assured.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns one of the inputs when it already covers the union, to avoid copying, so the result
	 * may alias an argument and callers do not mutate it.
	 */
	private Set<String> unionNames(Set<String> left, Set<String> right) {
		if (left.isEmpty()) {
			return right;
		}
		if (right.isEmpty() || left.containsAll(right)) {
			return left;
		}
		HashSet<String> union = new HashSet<>(left);
		union.addAll(right);
		return union;
	}

	/**
	 * Whether an aggregate argument variable reads an input slot rather than a constant that the group's input does
	 * not bind.
	 */
	static boolean readsInputSlot(Var var, Group group) {
		return !var.hasValue() || group.getArg().getBindingNames().contains(var.getName());
	}

	/**
	 * Starts from the group keys and adds each aggregate argument's variables, including every
	 * input name for COUNT(DISTINCT *). It then follows BIND definitions inside the group input,
	 * so names those arguments derive from are kept too.
	 */
	Set<String> aggregateRequiredNames(Group group) {
		HashSet<String> names = new HashSet<>(group.getGroupBindingNames());
		for (GroupElem elem : group.getGroupElements()) {
			AggregateOperator op = elem.getOperator();
			if (op instanceof AbstractAggregateOperator) {
				ValueExpr arg = ((AbstractAggregateOperator) op).getArg();
				if (arg instanceof Var && readsInputSlot((Var) arg, group)) {
					names.add(((Var) arg).getName());
				} else if (arg != null) {
					names.addAll(VarNameCollector.process(arg));
				}
				if (arg == null && op.isDistinct()) {
					// COUNT(DISTINCT *) observes every input slot even though the unbound operator has no named argument.
					names.addAll(group.getArg().getBindingNames());
				}
			} else if (op instanceof AggregateFunctionCall) {
				for (ValueExpr arg : ((AggregateFunctionCall) op).getArguments()) {
					names.addAll(VarNameCollector.process(arg));
				}
			}
		}
		closeOverExtensionDependencies(group.getArg(), names);
		return names;
	}

	/**
	 * Maps each BIND target to the names its expression reads, merging repeated targets, then
	 * repeats until no pass adds a name. For example, BIND(?a+1 AS ?b) and BIND(?b*2 AS ?c) with
	 * names {?c} grow to {?c, ?b} and then {?c, ?b, ?a}. It ends because names only grow within a
	 * finite set.
	 */
	private void closeOverExtensionDependencies(TupleExpr tupleExpr, Set<String> names) {
		Map<String, Set<String>> dependencies = new HashMap<>();
		tupleExpr.visit(new org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor<RuntimeException>() {

			@Override
			public void meet(ExtensionElem elem) {
				dependencies.computeIfAbsent(elem.getName(), ignored -> new HashSet<>())
						.addAll(VarNameCollector.process(elem.getExpr()));
				super.meet(elem);
			}
		});
		boolean changed;
		do {
			changed = false;
			for (Map.Entry<String, Set<String>> dependency : dependencies.entrySet()) {
				if (names.contains(dependency.getKey())) {
					changed |= names.addAll(dependency.getValue());
				}
			}
		} while (changed);
	}

	/**
	 * Returns whether duplicate input rows can change an aggregate's result.
	 *
	 * <p>MIN, MAX, SAMPLE, and DISTINCT operators are duplicate-insensitive; COUNT is only when the HAVING condition
	 * proves a lower bound of at least one. Row-based aggregates always count as duplicate-sensitive.
	 */
	boolean duplicatesMatter(AggregateSpec[] aggregates, ValueExpr havingCondition) {
		for (AggregateSpec aggregate : aggregates) {
			if (aggregate.rowSlots != null) {
				return true;
			}
			if (aggregate.kind == AggKind.MIN || aggregate.kind == AggKind.MAX
					|| aggregate.kind == AggKind.SAMPLE || aggregate.distinct) {
				continue;
			}
			if (aggregate.kind == AggKind.COUNT
					&& duplicateInsensitiveLowerBound(aggregate, havingCondition)) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Whether the HAVING condition only requires an anonymous HAVING aggregate to be at least one, compared against
	 * an integer constant on either side (conjunctions must hold on both arms).
	 */
	boolean duplicateInsensitiveLowerBound(AggregateSpec aggregate, ValueExpr havingCondition) {
		// Only aggregates whose generated name has the anonymous HAVING prefix qualify; named
		// aggregates may be projected, so their exact counts matter.
		if (havingCondition == null || !aggregate.name.startsWith("_anon_having_")) {
			return false;
		}
		if (havingCondition instanceof And) {
			return duplicateInsensitiveLowerBound(aggregate, ((And) havingCondition).getLeftArg())
					&& duplicateInsensitiveLowerBound(aggregate, ((And) havingCondition).getRightArg());
		}
		if (!(havingCondition instanceof Compare)) {
			return false;
		}
		Compare compare = (Compare) havingCondition;
		// The aggregate variable on the left and an integer on the right, as in ?agg >= 1.
		String leftName = varName(compare.getLeftArg());
		Long right = integerConstant(compare.getRightArg());
		if (aggregate.name.equals(leftName) && right != null) {
			return lowerBoundAtLeastOne(compare.getOperator(), right.longValue());
		}
		// With the constant on the left, "c <= ?agg" is accepted for c <= 1 and "c < ?agg" for c <
		// 1. Any other operator, or a non-integer side, answers false.
		String rightName = varName(compare.getRightArg());
		Long left = integerConstant(compare.getLeftArg());
		return aggregate.name.equals(rightName) && left != null
				&& reversedLowerBoundAtLeastOne(compare.getOperator(), left.longValue());
	}

	/**
	 * Null for constants and non-variable expressions, so such sides never match an aggregate
	 * name.
	 */
	String varName(ValueExpr expr) {
		return expr instanceof Var && !((Var) expr).hasValue() ? ((Var) expr).getName() : null;
	}

	/**
	 * A literal whose label does not parse as a long throws, and that is reported as null rather
	 * than propagated.
	 */
	Long integerConstant(ValueExpr expr) {
		if (expr instanceof ValueConstant && ((ValueConstant) expr).getValue() instanceof Literal) {
			try {
				return ((Literal) ((ValueConstant) expr).getValue()).longValue();
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		return null;
	}

	/**
	 * With the constant at most 1, a group passes exactly when it has any row, so removing
	 * duplicate rows cannot flip it. For example, >= 1 and > 0 qualify, while >= 2 does not,
	 * because duplicates could lift a count from 1 to 2.
	 */
	boolean lowerBoundAtLeastOne(Compare.CompareOp op, long constant) {
		return (op == Compare.CompareOp.GE && constant <= 1L)
				|| (op == Compare.CompareOp.GT && constant < 1L);
	}

	/**
	 * Mirror of lowerBoundAtLeastOne for the constant on the left: 1 <= ?agg qualifies, 1 < ?agg
	 * does not.
	 */
	boolean reversedLowerBoundAtLeastOne(Compare.CompareOp op, long constant) {
		return (op == Compare.CompareOp.LE && constant <= 1L)
				|| (op == Compare.CompareOp.LT && constant < 1L);
	}

	/** Maps aggregate group elements to accumulator rules; any unsupported op or argument shape declines the whole plan. */
	AggregateSpec[] compileAggregates(Group group) {
		List<GroupElem> groupElements = group.getGroupElements();
		AggregateSpec[] specs = new AggregateSpec[groupElements.size()];
		for (int i = 0; i < groupElements.size(); i++) {
			GroupElem elem = groupElements.get(i);
			AggregateOperator op = elem.getOperator();
			// An operator with no native kind, including an unregistered custom function, declines
			// the whole plan.
			AggKind kind = aggKindOf(op);
			if (kind == null) {
				return null;
			}
			if (kind == AggKind.CUSTOM) {
				AggregateSpec custom = compileCustomAggregate(elem.getName(), (AggregateFunctionCall) op);
				if (custom == null) {
					return null;
				}
				specs[i] = custom;
				continue;
			}
			ValueExpr arg = ((AbstractAggregateOperator) op).getArg();
			if (arg == null) {
				// Only COUNT(*) has no argument; other aggregates cannot accumulate it.
				if (kind != AggKind.COUNT) {
					return null;
				}
				// COUNT(*) observes the entire row; DISTINCT compares that complete row.
				java.util.TreeSet<String> visible = new java.util.TreeSet<>(group.getArg().getBindingNames());
				int[] rowSlots = new int[visible.size()];
				int slotIndex = 0;
				for (String name : visible) {
					rowSlots[slotIndex++] = slot(name);
				}
				specs[i] = op.isDistinct()
						? AggregateSpec.starDistinct(elem.getName(), rowSlots) : AggregateSpec.star(elem.getName(), rowSlots);
			} else if (!(arg instanceof Var)) {
				// The hidden slot is named by the element's index; slot() allocates it when the
				// name is first seen.
				int hidden = slot("#aggExpr" + i);
				pendingAggregateExpressions.add(new PendingAggregateExpression(hidden, arg));
				if (kind == AggKind.GROUP_CONCAT) {
					String separator = groupConcatSeparator((GroupConcat) op);
					if (separator == null) {
						return null;
					}
					specs[i] = AggregateSpec.groupConcat(elem.getName(), hidden, op.isDistinct(), separator);
				} else {
					specs[i] = AggregateSpec.slot(elem.getName(), hidden, op.isDistinct(), kind);
				}
			} else if (!readsInputSlot((Var) arg, group)) {
				if (kind != AggKind.COUNT) {
					return null;
				}
				long id = idOf(((Var) arg).getValue());
				if (id == -1L) {
					return null;
				}
				specs[i] = AggregateSpec.constant(elem.getName(), id, op.isDistinct());
			} else {
				if (kind == AggKind.GROUP_CONCAT) {
					String separator = groupConcatSeparator((GroupConcat) op);
					if (separator == null) {
						return null;
					}
					specs[i] = AggregateSpec.groupConcat(elem.getName(), slot(((Var) arg).getName()),
							op.isDistinct(), separator);
				} else {
					specs[i] = AggregateSpec.slot(
							elem.getName(), slot(((Var) arg).getName()), op.isDistinct(), kind);
				}
			}
		}
		// The second pass attaches the storage positions of the variable each slot holds. Specs
		// with a negative slot, or names absent from the map, get mask 0. It also attaches the
		// result demand and definition the strategy reports for the element.
		Map<String, Integer> inputPositions = strategy.valuePositionMasks(group.getArg());
		for (int i = 0; i < specs.length; i++) {
			int positionMask = specs[i].slot < 0 ? 0
					: inputPositions.getOrDefault(slotNames.get(specs[i].slot), 0);
			specs[i] = specs[i]
					.withPositionMask(positionMask).withResultDemand(strategy.aggregateResultDemand(groupElements.get(i)))
					.withDefinition(strategy.aggregateDefinition(groupElements.get(i)));
		}
		return specs;
	}

	/**
	 * No separator means a single space; only a literal constant is accepted, and anything else
	 * returns null, which declines the aggregate.
	 */
	private static String groupConcatSeparator(GroupConcat op) {
		ValueExpr separator = op.getSeparator();
		if (separator == null) {
			return " ";
		}
		if (separator instanceof ValueConstant && ((ValueConstant) separator).getValue() instanceof Literal) {
			return ((Literal) ((ValueConstant) separator).getValue()).getLabel();
		}
		return null;
	}

	/**
	 * Disabled only by an explicit "false" property. Every argument is compiled against the
	 * slot-aware context first, and an evaluation exception there declines. A unary factory wins
	 * when there is exactly one argument; otherwise an n-ary factory must accept the argument
	 * count. For example, minimum 2 and maximum 3 with one argument return null.
	 */
	AggregateSpec compileCustomAggregate(String name, AggregateFunctionCall call) {
		if ("false".equalsIgnoreCase(
				System.getProperty("rdf4j.lmdb.customAggregates.native.enabled"))) {
			return null;
		}
		List<ValueExpr> args = call.getArguments();
		Optional<AggregateFunctionFactory> unaryFactory = CustomAggregateFunctionRegistry.getInstance()
				.get(call.getIRI());
		Optional<AggregateNAryFunctionFactory> nAryFactory = CustomAggregateNAryFunctionRegistry.getInstance()
				.get(call.getIRI());
		NativeBindingSetValueEvaluator[] argumentEvaluators = new NativeBindingSetValueEvaluator[args.size()];
		try {
			for (int i = 0; i < args.size(); i++) {
				argumentEvaluators[i] = NativeBindingSetValueCompiler.compile(args.get(i), strategy,
						slotAwareContext());
			}
		} catch (QueryEvaluationException e) {
			return null;
		}
		if (args.size() == 1 && unaryFactory.isPresent()) {
			AggregateFunctionFactory factory = unaryFactory.get();
			return AggregateSpec.custom(name,
					new NativeCustomAggregate(factory, null, argumentEvaluators, factory::getCollector, false,
							call.isDistinct()));
		}
		if (nAryFactory.isPresent()) {
			AggregateNAryFunctionFactory factory = nAryFactory.get();
			int minimum = factory.getMinNumberOfArguments();
			int maximum = factory.getMaxNumberOfArguments();
			if (minimum < 0 || maximum < minimum || args.size() < minimum || args.size() > maximum) {
				return null;
			}
			return AggregateSpec.custom(name,
					new NativeCustomAggregate(null, factory, argumentEvaluators, factory::getCollector, true,
							call.isDistinct()));
		}
		return null;
	}

	/**
	 * A function call maps to CUSTOM only when its IRI is registered in either registry; any
	 * unlisted operator gives null.
	 */
	static AggKind aggKindOf(AggregateOperator op) {
		if (op instanceof AggregateFunctionCall) {
			String iri = ((AggregateFunctionCall) op).getIRI();
			boolean resolvable = CustomAggregateFunctionRegistry.getInstance().get(iri).isPresent()
					|| CustomAggregateNAryFunctionRegistry.getInstance().get(iri).isPresent();
			return resolvable ? AggKind.CUSTOM : null;
		}
		if (op instanceof Count) {
			return AggKind.COUNT;
		}
		if (op instanceof Sample) {
			return AggKind.SAMPLE;
		}
		if (op instanceof GroupConcat) {
			return AggKind.GROUP_CONCAT;
		}
		if (op instanceof Sum) {
			return AggKind.SUM;
		}
		if (op instanceof Min) {
			return AggKind.MIN;
		}
		if (op instanceof Max) {
			return AggKind.MAX;
		}
		if (op instanceof Avg) {
			return AggKind.AVG;
		}
		return null;
	}

	/**
	 * Slots follow the set's iteration order, and names not seen before are allocated on the spot.
	 */
	int[] compileGroupSlots(Set<String> groupBindingNames) {
		int[] groupSlots = new int[groupBindingNames.size()];
		int i = 0;
		for (String name : groupBindingNames) {
			groupSlots[i++] = slot(name);
		}
		return groupSlots;
	}


	/**
	 * Counts only binding names, unlike leftJoinOptionalOnlyNames, which also includes BIND
	 * targets and condition variables.
	 */
	Set<String> rightOnlyBindingNames(LeftJoin leftJoin) {
		HashSet<String> rightOnly = new HashSet<>(leftJoin.getRightArg().getBindingNames());
		rightOnly.removeAll(leftJoin.getLeftArg().getBindingNames());
		return rightOnly;
	}

	/** Names bound on both sides. */
	Set<String> sharedBindingNames(TupleExpr left, TupleExpr right) {
		HashSet<String> shared = new HashSet<>(left.getBindingNames());
		shared.retainAll(right.getBindingNames());
		return shared;
	}

	/**
	 * Returns base itself when there is nothing to add, so the result may alias the caller's set.
	 */
	Set<String> withRequired(Set<String> base, Set<String> extra) {
		if (extra.isEmpty()) {
			return base;
		}
		HashSet<String> required = new HashSet<>(base);
		required.addAll(extra);
		return required;
	}

	/**
	 * Names bound on both sides, plus names either side mentions anywhere that the other side
	 * binds. For example, a left side binding ?a and a right side binding ?b that filters on ?a
	 * give {?a}.
	 */
	Set<String> observedAcrossNames(TupleExpr left, TupleExpr right) {
		Set<String> leftBound = left.getBindingNames();
		Set<String> rightBound = right.getBindingNames();
		HashSet<String> observed = new HashSet<>(leftBound);
		observed.retainAll(rightBound);
		for (String name : VarNameCollector.process(right)) {
			if (leftBound.contains(name)) {
				observed.add(name);
			}
		}
		for (String name : VarNameCollector.process(left)) {
			if (rightBound.contains(name)) {
				observed.add(name);
			}
		}
		return observed;
	}

	ContextConstraint compileContextConstraint(StatementPattern sp, Dataset dataset) {
		return compileContextConstraint(sp.getScope(), dataset);
	}

	/**
	 * An active graph overrides the dataset for default-scope patterns: only its physical graph id
	 * is allowed, with a missing physical graph mapped to 0, and an unknown id gives EMPTY.
	 * Without a dataset, nothing is restricted. An empty graph list for the scope means no matches
	 * when the dataset is an explicit read dataset or lists graphs for the other scope; otherwise
	 * it means unrestricted.
	 */
	ContextConstraint compileContextConstraint(StatementPattern.Scope scope, Dataset dataset) {
		QueryEvaluationContext.ActiveGraph active = context.getActiveGraph();
		if (active != null && scope == StatementPattern.Scope.DEFAULT_CONTEXTS) {
			Resource physical = active.physicalGraph();
			long id = physical == null ? 0L : idOf(physical, 8);
			return id == -1L ? ContextConstraint.EMPTY : new ContextConstraint(new long[] { id });
		}
		if (dataset == null) {
			return ContextConstraint.UNRESTRICTED;
		}
		Set<Resource> graphs;
		boolean emptyGraph;
		if (scope == StatementPattern.Scope.DEFAULT_CONTEXTS) {
			graphs = dataset.getDefaultGraphResources();
			emptyGraph = graphs.isEmpty()
					&& (dataset.isExplicitReadDataset() || !dataset.getNamedGraphResources().isEmpty());
		} else {
			graphs = dataset.getNamedGraphResources();
			emptyGraph = graphs.isEmpty()
					&& (dataset.isExplicitReadDataset() || !dataset.getDefaultGraphResources().isEmpty());
		}
		if (emptyGraph) {
			return ContextConstraint.EMPTY;
		}
		// Reached only when the empty list was not declared empty above, so an empty list here
		// means all graphs.
		if (graphs == null || graphs.isEmpty()) {
			return ContextConstraint.UNRESTRICTED;
		}
		long[] ids = new long[graphs.size()];
		int size = 0;
		// A null named graph is skipped; in default scope null and the nil IRIs map to id 0.
		// Unknown graph ids are dropped, so for example FROM <g1> FROM <g2> with g2 absent from
		// the store keeps only g1's id. If none remain, the result is EMPTY.
		for (Resource graph : graphs) {
			if (graph == null && scope == StatementPattern.Scope.NAMED_CONTEXTS) {
				continue;
			}
			long id;
			if (graph == null || RDF4J.NIL.equals(graph) || SESAME.NIL.equals(graph)) {
				id = 0L;
			} else {
				id = idOf(graph, 8);
				if (id == -1L) {
					continue;
				}
			}
			ids[size++] = id;
		}
		return size == 0 ? ContextConstraint.EMPTY : new ContextConstraint(java.util.Arrays.copyOf(ids, size));
	}

	/**
	 * A missing variable matches anything. A named, non-constant variable first records the
	 * field's bit in the layout as one of its pattern positions. Null means the pattern cannot be
	 * compiled natively: the value is invalid for the field or has no store id.
	 */
	Term compileTerm(Var var, NativePatternField field) {
		if (var == null) {
			return Term.unbound();
		}
		if (var.isConstant() || (var.hasValue() && var.isAnonymous())) {
			// Constants and anonymous vars with a value record no pattern position.
		} else {
			layout.patternPosition(var.getName(), 1 << field.ordinal());
		}
		if (var.hasValue()) {
			Value value = var.getValue();
			if (!LmdbNativeAggregateCompiler.validValueForField(value, field)) {
				return null;
			}
			if (field == NativePatternField.CONTEXT && LmdbNativeAggregateCompiler.isNullContextValue(value)) {
				// Null context values map to the default-graph id.
				return Term.constant(0L);
			}
			long id = idOf(value, 1 << field.ordinal());
			if (id == -1L) {
				return null;
			}
			// An anonymous variable with a value only filters; a named one also needs its slot
			// filled with the same id, so constantSlot carries both.
			if (var.isAnonymous()) {
				return Term.constant(id);
			}
			return Term.constantSlot(slot(var.getName()), id);
		}
		if (var.isConstant()) {
			// A constant var without a value matches anything.
			return Term.unbound();
		}
		return Term.slot(slot(var.getName()));
	}

	/**
	 * Compiles a subtree as an island evaluated by the generic engine ({@link GenericEvalPlan}), publishing all of
	 * its binding names. Returns null when islands are disabled or suppressed, or the slot budget is exceeded.
	 */
	SlotPlan island(TupleExpr expr) {
		return island(expr, null);
	}

	/**
	 * {@link #island(TupleExpr)} publishing only the binding names in {@code restrictTo}, when it is not null.
	 */
	SlotPlan island(TupleExpr expr, Set<String> restrictTo) {
		if (!islandsEnabled || islandsSuppressed) {
			return null;
		}
		Set<String> names = expr.getBindingNames();
		if (restrictTo != null) {
			Set<String> visible = new HashSet<String>(names);
			visible.retainAll(restrictTo);
			names = visible;
		}
		// Output slots are allocated before the budget check, so a declined island still leaves
		// its names in the slot table.
		int[] outSlots = new int[names.size()];
		String[] outNames = new String[names.size()];
		int i = 0;
		for (String name : names) {
			outNames[i] = name;
			outSlots[i] = slot(name);
			i++;
		}
		// The limit counts every slot allocated so far in the plan, not only this island's
		// outputs.
		if (slotNames.size() > 60) {
			// Too many slots for a native plan: decline and report it.
			slotBudgetExceeded = true;
			return null;
		}
		// These flags are set only after the island is accepted.
		requiresExecutionContext = true;
		sawIsland = true;
		LmdbNativeAggregateCompiler.ISLANDS_COMPILED.incrementAndGet();
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[native-island] " + expr.getClass().getSimpleName() + " " + expr);
		}
		// Every variable the subtree mentions, plus the published names.
		Set<String> varNames = bindingAndExtensionNames(expr);
		varNames.addAll(names);
		return new GenericEvalPlan(
				GenericSubplanDescriptor.create(expr, strategy),
				expr.getClass().getSimpleName(), outSlots,
				outNames, varNames, strategy, context);
	}

	/**
	 * Compiles a subtree natively where possible, else as an island.
	 */
	SlotPlan compileTupleOrIsland(TupleExpr expr, boolean duplicateInsensitive) {
		// Native first; null from compileTuple falls back to an island, which may itself be null.
		SlotPlan plan = compileTuple(expr, duplicateInsensitive);
		return plan != null ? plan : island(expr);
	}

	/**
	 * Compiles a subtree as an island where possible, else natively.
	 */
	SlotPlan islandPreferred(TupleExpr expr, boolean duplicateInsensitive) {
		// Island first; when islands are off, suppressed or over budget, native compilation is
		// tried instead.
		SlotPlan forced = island(expr);
		return forced != null ? forced : compileTuple(expr, duplicateInsensitive);
	}

	/** Whether a branch may be discarded without evaluating it. */
	static boolean canDiscardWithoutEvaluation(TupleExpr expr) {
		return QueryEvaluationUtility.canDiscardWithoutEvaluation(expr);
	}

	/**
	 * Returns the existing index or appends one; for example "a" gives 0, "b" gives 1, and "a"
	 * again gives 0. Appending to slotNames here keeps it index-aligned with the map.
	 */
	int slot(String name) {
		Integer existing = slots.get(name);
		if (existing != null) {
			return existing;
		}
		int next = slots.size();
		slots.put(name, next);
		slotNames.add(name);
		return next;
	}

	/**
	 * Lookup only: -1 for an unseen name, and nothing is allocated.
	 */
	int existingSlot(String name) {
		Integer existing = slots.get(name);
		return existing == null ? -1 : existing;
	}

	/**
	 * -1 means the store has no id for the value; callers throughout treat it as unknown.
	 */
	long idOf(Value value) {
		return source.idOf(value);
	}

	long idOf(Value value, int positionMask) {
		return source.idOf(value, positionMask);
	}

	/**
	 * Looks up the id of a BIND constant for the target's storage positions; an unknown constant that is safe to
	 * treat as absent is interned as a synthetic value instead.
	 */
	long idOfExtensionConstant(Value value, String targetName) {
		long id = idOf(value, layout.positionMask(targetName));
		// A value without a safe absence proof, such as a language-tagged literal, keeps -1, and
		// the caller must handle that.
		if (id == -1L && termSafeAbsenceProof(value)) {
			syntheticVarNames.add(targetName);
			return planValueCatalog.internConstant(value);
		}
		return id;
	}
}
