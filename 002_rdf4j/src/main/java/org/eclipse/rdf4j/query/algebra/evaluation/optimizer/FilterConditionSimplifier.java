/*
 * Simplifies a cloned filter condition bottom-up. For each subexpression it tracks which effective
 * boolean outcomes (TRUE, FALSE, ERROR) it can have for the local input, whether it can produce a
 * value at all, and any single value it must produce. A subtree is replaced by a constant only
 * when these facts fix its result and canDiscard accepts it. simplify runs a fresh Invocation,
 * whose safety snapshot and identity-keyed effects cache are shared by all its recursive calls,
 * and turns the residual's outcome set into a FilterVerdict. Scalar functions whose arguments all
 * fold to error-free constants are evaluated at planning time through the strategy, when one is
 * given.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.BooleanLiteral;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.QueryExecutionPolicy;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BinaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.HasLang;
import org.eclipse.rdf4j.query.algebra.HasLangDir;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.EvaluationStrategy;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtil;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractQueryModelVisitor;
import org.eclipse.rdf4j.query.algebra.helpers.QueryAlgebraBindingAnalysis;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;

/**
 * Replaces local Filter subexpressions whose effective-boolean result is fixed by SPARQL 1.2 local binding facts with
 * constants. Non-local bindings are always treated conservatively.
 */
final class FilterConditionSimplifier {

	/**
	 * Possible effective boolean results of an expression for one binding; ERROR covers both
	 * evaluation errors and values that have no effective boolean value.
	 */
	enum EbvOutcome {
		TRUE,
		FALSE,
		ERROR
	}

	/**
	 * Result of simplify: the detached residual condition, its verdict, and an immutable copy of
	 * its possible outcomes.
	 */
	record Simplification(ValueExpr condition, FilterVerdict verdict, Set<EbvOutcome> outcomes) {
	}

	/**
	 * simplify only picks a verdict other than UNKNOWN when the residual condition passes
	 * canDiscard.
	 */
	enum FilterVerdict {
		/** The Filter is the identity for every binding accepted by all enclosing local constraints. */
		ALWAYS_TRUE,
		/** Every accepted local binding is removed by this Filter. */
		ALWAYS_REJECTS,
		/** The condition may depend on non-local or otherwise unknown state. */
		UNKNOWN
	}

	/**
	 * Gives binding states, child inputs and output facts for the Var, Bound and Exists cases.
	 */
	private final QueryAlgebraBindingAnalysis analysis;
	/**
	 * When null, scalar never folds anything at planning time.
	 */
	private final EvaluationStrategy strategy;
	private final QueryExecutionPolicy policy;

	/**
	 * @param strategy may be {@code null}; in that case compile-time folding is simply unavailable.
	 */
	FilterConditionSimplifier(QueryAlgebraBindingAnalysis analysis, EvaluationStrategy strategy) {
		this.analysis = Objects.requireNonNull(analysis, "analysis");
		this.strategy = strategy;
		// With no strategy the EXPERIMENTAL policy is used; the policy feeds both the safety
		// snapshot and the function checks in safeToFold.
		this.policy = strategy == null ? QueryExecutionPolicy.EXPERIMENTAL : strategy.getQueryExecutionPolicy();
	}

	/**
	 * Simplifies a copy of the expression tree for a complete child input and classifies the resulting Filter
	 * verdict. The given expression itself is not modified.
	 */
	Simplification simplify(ValueExpr expression, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
		Objects.requireNonNull(input, "input");
		// The clone keeps the caller's tree unchanged even though simplifyOwned rewrites child
		// links in place.
		ValueExpr owned = QueryEvaluationUtility.pinFunctions(Objects.requireNonNull(expression, "expression").clone());
		// A new Invocation per call, so the effects cache and safety snapshot are never shared
		// between simplify calls.
		Invocation invocation = new Invocation();
		Facts result = invocation.simplifyOwned(owned, input);
		ValueExpr residual = detached(result.expression);
		Set<EbvOutcome> outcomes = Set.copyOf(result.outcomes());
		FilterVerdict verdict = FilterVerdict.UNKNOWN;
		// Example: outcomes {TRUE} gives ALWAYS_TRUE; {FALSE, ERROR} gives ALWAYS_REJECTS, because
		// a false result and an error both drop the binding; {TRUE, ERROR} stays UNKNOWN.
		if (invocation.canDiscard(residual)) {
			if (outcomes.equals(Set.of(EbvOutcome.TRUE))) {
				verdict = FilterVerdict.ALWAYS_TRUE;
			} else if (!outcomes.contains(EbvOutcome.TRUE)) {
				verdict = FilterVerdict.ALWAYS_REJECTS;
			}
		}
		return new Simplification(residual, verdict, outcomes);
	}

	/**
	 * Makes a node ready to be set as a child elsewhere or returned as a root. Callers must use
	 * the returned node, since it may be a copy.
	 */
	private static ValueExpr detached(ValueExpr expression) {
		// A Var that still has a parent is copied instead of being taken out of its tree.
		if (expression instanceof Var && expression.getParentNode() != null) {
			return ((Var) expression).clone();
		}
		expression.setParentNode(null);
		return expression;
	}

	/**
	 * expression is the simplified replacement; canSucceed means some evaluation yields a value;
	 * expressionError means some evaluation raises an error; successfulEbvs holds the EBVs of
	 * successful values; fixedValue is non-null only when every successful evaluation yields that
	 * one value.
	 */
	private record Facts(ValueExpr expression, boolean canSucceed, boolean expressionError,
			EnumSet<EbvOutcome> successfulEbvs, Value fixedValue) {
		/**
		 * Adds ERROR to the successful EBVs when the expression itself can raise an error.
		 */
		private EnumSet<EbvOutcome> outcomes() {
			EnumSet<EbvOutcome> result = successfulEbvs.clone();
			if (expressionError) {
				result.add(EbvOutcome.ERROR);
			}
			return result;
		}
	}

	private final class Invocation {
		/**
		 * Built once per Invocation from a FALSE constant and the policy; canDiscard asks it about
		 * repeatability and query-fatal errors.
		 */
		private final QueryEvaluationUtility.QuerySafetySnapshot safety = QueryEvaluationUtility.querySafetySnapshot(
				new ValueConstant(org.eclipse.rdf4j.model.impl.BooleanLiteral.FALSE), policy);
		/**
		 * Keyed by identity, so equal but distinct nodes are checked and cached separately.
		 */
		private final Map<QueryModelNode, Boolean> knownEffects = new IdentityHashMap<>();

		private Facts simplifyOwned(ValueExpr expression, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
			// Each subexpression is detached first so the caller can set the result back into its
			// parent or return it.
			expression = detached(expression);
			if (expression instanceof ValueConstant) {
				return constant(expression, ((ValueConstant) expression).getValue());
			}
			if (expression instanceof Var) {
				Var variable = (Var) expression;
				QueryAlgebraBindingAnalysis.BindingState state = analysis.bindingState(variable, input);
				// A Var with its own value wins over the input's fixed values. A BOUND variable
				// with no known value is unknown but cannot raise an error.
				Value value = variable.hasValue() ? variable.getValue() : input.fixedValues().get(variable.getName());
				if (state == QueryAlgebraBindingAnalysis.BindingState.BOUND && value != null) {
					return constant(new ValueConstant(value), value);
				}
				// Evaluating an unbound variable raises an evaluation error.
				return state == QueryAlgebraBindingAnalysis.BindingState.UNBOUND
						? error(expression)
						: unknown(expression, state != QueryAlgebraBindingAnalysis.BindingState.BOUND);
			}
			if (expression instanceof Bound) {
				Bound bound = (Bound) expression;
				// BOUND never raises an error; if the binding state is not decided, both TRUE and
				// FALSE remain possible.
				return switch (analysis.bindingState(bound.getArg(), input)) {
				case BOUND -> bool(true);
				case UNBOUND -> bool(false);
				case POSSIBLY_BOUND, UNKNOWN -> booleans(bound, EnumSet.of(EbvOutcome.TRUE, EbvOutcome.FALSE));
				};
			}
			if (expression instanceof Not) {
				Not not = (Not) expression;
				Facts argument = simplifyOwned(not.getArg(), input);
				// The simplified argument may be a different node, so it is written back into the
				// Not.
				not.setArg(argument.expression);
				EnumSet<EbvOutcome> outcomes = EnumSet.noneOf(EbvOutcome.class);
				// Example: argument outcomes {TRUE, ERROR} become {FALSE, ERROR}.
				for (EbvOutcome outcome : argument.outcomes()) {
					outcomes.add(switch (outcome) {
					case TRUE -> EbvOutcome.FALSE;
					case FALSE -> EbvOutcome.TRUE;
					case ERROR -> EbvOutcome.ERROR;
					});
				}
				return finishBoolean(not, outcomes);
			}
			if (expression instanceof And) {
				return logical((And) expression, true, input);
			}
			if (expression instanceof Or) {
				return logical((Or) expression, false, input);
			}
			if (expression instanceof If) {
				return conditional((If) expression, input);
			}
			if (expression instanceof Coalesce) {
				return coalesce((Coalesce) expression, input);
			}
			if (expression instanceof Exists) {
				// The subquery is only replaced by a constant when discarding it cannot hide
				// side effects or fatal errors.
				Exists exists = (Exists) expression;
				TupleExpr subquery = exists.getSubQuery();
				if (canDiscard(exists)) {
					// The subquery is analysed with the input as correlated through the Exists
					// node, not with the raw filter input.
					QueryAlgebraBindingAnalysis.ReadOnlyContext correlated = analysis.childInput(exists, subquery,
							input);
					if (analysis.outputFacts(subquery, correlated).isKnownEmpty()) {
						return bool(false);
					}
					// A bare singleton set always produces exactly one solution.
					if (subquery.getClass() == SingletonSet.class) {
						return bool(true);
					}
				}
				return booleans(exists, EnumSet.of(EbvOutcome.TRUE, EbvOutcome.FALSE));
			}
			return scalar(expression, input);
		}

		/**
		 * AND uses FALSE as the decisive value and TRUE as the identity; OR uses the opposite.
		 */
		private Facts logical(BinaryValueOperator expression, boolean conjunction,
				QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
			Facts left = simplifyOwned(expression.getLeftArg(), input);
			expression.setLeftArg(left.expression);
			EbvOutcome decisive = conjunction ? EbvOutcome.FALSE : EbvOutcome.TRUE;
			EbvOutcome identity = conjunction ? EbvOutcome.TRUE : EbvOutcome.FALSE;
			// Example: in an AND whose left side is always FALSE, the left side alone decides the
			// result, so the right operand is left as it was and the operator is dropped.
			if (left.outcomes().equals(Set.of(decisive))) {
				return asBoolean(left);
			}
			Facts right = simplifyOwned(expression.getRightArg(), input);
			expression.setRightArg(right.expression);

			// An operand that is always the identity value is dropped only if canDiscard accepts
			// it; the other operand then stands alone, coerced to its boolean value.
			if (left.outcomes().equals(Set.of(identity)) && canDiscard(left.expression)) {
				return asBoolean(right);
			}
			if (right.outcomes().equals(Set.of(identity)) && canDiscard(right.expression)) {
				return asBoolean(left);
			}
			// A decisive operand wins over an error in the other operand; otherwise any
			// error makes the combined result an error.
			EnumSet<EbvOutcome> outcomes = EnumSet.noneOf(EbvOutcome.class);
			// Example: an AND with left {TRUE, ERROR} and right {TRUE, FALSE} gives the pairs
			// TRUE, FALSE, ERROR and FALSE, so the outcomes are {TRUE, FALSE, ERROR}.
			for (EbvOutcome leftOutcome : left.outcomes()) {
				for (EbvOutcome rightOutcome : right.outcomes()) {
					if (leftOutcome == decisive || rightOutcome == decisive) {
						outcomes.add(decisive);
					} else if (leftOutcome == EbvOutcome.ERROR || rightOutcome == EbvOutcome.ERROR) {
						outcomes.add(EbvOutcome.ERROR);
					} else {
						outcomes.add(identity);
					}
				}
			}
			return finishBoolean(expression, outcomes);
		}

		private Facts conditional(If expression, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
			Facts condition = simplifyOwned(expression.getCondition(), input);
			expression.setCondition(condition.expression);
			Set<EbvOutcome> conditionOutcomes = condition.outcomes();
			// A condition that always errors makes the whole IF error, whatever the branches are.
			if (conditionOutcomes.equals(Set.of(EbvOutcome.ERROR))) {
				return asBoolean(condition);
			}
			if (conditionOutcomes.equals(Set.of(EbvOutcome.TRUE))
					&& canDiscard(condition.expression)) {
				// A condition that is always TRUE and can be dropped lets the result branch
				// replace the IF entirely; the alternative is thrown away.
				return simplifyOwned(expression.getResult(), input);
			}
			if (conditionOutcomes.equals(Set.of(EbvOutcome.FALSE))
					&& canDiscard(condition.expression)) {
				return simplifyOwned(expression.getAlternative(), input);
			}

			// Otherwise the IF is kept. A branch the condition can never choose is replaced by a
			// FALSE constant and left out of the merged facts. Example: condition {TRUE, ERROR}
			// keeps only the result branch and marks the merge as possibly erroring.
			List<Facts> values = new ArrayList<>(2);
			if (conditionOutcomes.contains(EbvOutcome.TRUE)) {
				Facts result = simplifyOwned(expression.getResult(), input);
				expression.setResult(result.expression);
				values.add(result);
			} else {
				expression.setResult(new ValueConstant(org.eclipse.rdf4j.model.impl.BooleanLiteral.FALSE));
			}
			if (conditionOutcomes.contains(EbvOutcome.FALSE)) {
				Facts alternative = simplifyOwned(expression.getAlternative(), input);
				expression.setAlternative(alternative.expression);
				values.add(alternative);
			} else {
				expression.setAlternative(new ValueConstant(org.eclipse.rdf4j.model.impl.BooleanLiteral.FALSE));
			}
			return mergeValues(expression, values, conditionOutcomes.contains(EbvOutcome.ERROR));
		}

		/**
		 * expressionError stays true only while every argument seen so far can error; scanning
		 * stops at the first argument that cannot error, so any later arguments are dropped.
		 */
		private Facts coalesce(Coalesce expression, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
			List<ValueExpr> arguments = new ArrayList<>();
			List<Facts> values = new ArrayList<>();
			boolean expressionError = true;
			for (ValueExpr argument : expression.getArguments()) {
				Facts value = simplifyOwned(argument, input);
				// An argument that never yields a value is removed when canDiscard allows it.
				// Example: for COALESCE(?u, 1, ?x) with ?u unbound, ?u is removed if discardable,
				// 1 stops the scan, and ?x is dropped.
				if (value.canSucceed || !canDiscard(value.expression)) {
					arguments.add(value.expression);
				}
				values.add(value);
				if (!value.expressionError) {
					expressionError = false;
					break;
				}
			}
			// A single remaining argument is the value of the COALESCE itself, so its facts
			// are returned unchanged.
			if (arguments.size() == 1) {
				for (Facts value : values) {
					// The surviving argument is found among the facts by identity.
					if (value.expression == arguments.getFirst()) {
						return value;
					}
				}
			}
			expression.setArguments(arguments);
			return mergeValues(expression, values, expressionError);
		}

		/**
		 * Merges branch facts for IF or COALESCE: the successful EBVs are united, and a fixed
		 * value survives only if every branch that can succeed has the same non-null value.
		 */
		private Facts mergeValues(ValueExpr expression, List<Facts> values, boolean expressionError) {
			EnumSet<EbvOutcome> successfulEbvs = EnumSet.noneOf(EbvOutcome.class);
			boolean canSucceed = false;
			boolean fixed = true;
			Value fixedValue = null;
			for (Facts value : values) {
				// COALESCE can continue after an erroring alternative. IF preserves that
				// alternative error separately from its TRUE and FALSE result EBVs.
				expressionError |= !(expression instanceof Coalesce) && value.expressionError;
				if (value.canSucceed) {
					successfulEbvs.addAll(value.successfulEbvs);
					// The check runs before canSucceed is updated, so the first succeeding branch
					// only needs a non-null value and later ones must equal it. Example: branches
					// 1 and 1 keep 1; branches 1 and 2 clear it.
					fixed &= value.fixedValue != null && (!canSucceed || value.fixedValue.equals(fixedValue));
					if (!canSucceed) {
						fixedValue = value.fixedValue;
					}
					canSucceed = true;
				}
			}
			// A shared value with no possible error folds the whole IF or COALESCE to that
			// constant.
			if (fixed && canSucceed && !expressionError && canDiscard(expression)) {
				return constant(new ValueConstant(fixedValue), fixedValue);
			}
			return new Facts(expression, canSucceed, expressionError, successfulEbvs,
					fixed ? fixedValue : null);
		}

		/**
		 * Expressions outside the strict scalar list are treated as able to give any outcome,
		 * including an error.
		 */
		private Facts scalar(ValueExpr expression, QueryAlgebraBindingAnalysis.ReadOnlyContext input) {
			if (!isStrictScalar(expression)) {
				return unknown(expression, true);
			}
			List<ValueExpr> arguments = new ArrayList<>();
			// meetNode is overridden without calling super, so only direct ValueExpr children are
			// collected, not deeper descendants.
			expression.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(QueryModelNode node) {
					if (node instanceof ValueExpr) {
						arguments.add((ValueExpr) node);
					}
				}
			});
			boolean closed = true;
			boolean canSucceed = true;
			for (ValueExpr argument : arguments) {
				Facts value = simplifyOwned(argument, input);
				expression.replaceChildNode(argument, value.expression);
				// Folding needs every argument to be an error-free fixed value. An argument that
				// can never succeed stops the scan, because a strict operator then always errors.
				closed &= value.fixedValue != null && !value.expressionError;
				canSucceed &= value.canSucceed;
				if (!canSucceed) {
					break;
				}
			}
			if (closed && strategy != null) {
				// The FunctionRegistry singleton's monitor is held across both the function checks
				// in safeToFold and the evaluation.
				synchronized (FunctionRegistry.getInstance()) {
					if (safeToFold(expression)) {
						try {
							// A pinned clone is evaluated against an empty binding set. A null
							// result or a value evaluation error becomes an error fact; any other
							// query evaluation error leaves the expression unknown.
							ValueExpr prepared = QueryEvaluationUtility.pinFunctions(expression.clone());
							Value value = strategy.precompile(prepared, new QueryEvaluationContext.Minimal(null))
									.evaluate(EmptyBindingSet.getInstance());
							if (value == null) {
								return error(expression);
							}
							return constant(new ValueConstant(value), value);
						} catch (ValueExprEvaluationException e) {
							return error(expression);
						} catch (QueryEvaluationException e) {
							return unknown(expression, true);
						}
					}
				}
			}
			// Unfolded strict expressions stay unknown, unless some argument can never succeed, in
			// which case the expression always errors.
			return canSucceed ? unknown(expression, true) : error(expression);
		}

		/**
		 * Every FunctionCall in the tree, nested ones included, must resolve to a function that
		 * the policy approves for plan-time constant folding.
		 */
		private boolean safeToFold(ValueExpr expression) {
			if (!canDiscard(expression)) {
				return false;
			}
			boolean[] safe = { true };
			expression.visit(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				public void meet(FunctionCall call) {
					Function function = QueryEvaluationUtility.resolveFunction(call).orElse(null);
					safe[0] &= function != null
							&& QueryEvaluationUtility.isSafeForPlanConstantFolding(function, policy);
					// super.meet keeps the visit going into the call's arguments, so nested calls
					// are checked as well.
					super.meet(call);
				}
			});
			return safe[0];
		}

		/**
		 * A node can be dropped or folded only if every node beneath it is of a known kind, it is
		 * repeatable, and it cannot raise a query-fatal error.
		 */
		private boolean canDiscard(QueryModelNode expression) {
			return hasKnownEffects(expression) && safety.isRepeatable(expression)
					&& !safety.mayRaiseQueryFatalError(expression);
		}

		/**
		 * Rejects non-core syntax nodes, including those hidden beneath otherwise core syntactic operators.
		 * Repeatability and fatal errors are checked separately through
		 * {@link QueryEvaluationUtility.QuerySafetySnapshot}.
		 */
		private boolean hasKnownEffects(QueryModelNode expression) {
			// Results are cached per node for the whole Invocation, because canDiscard is asked
			// about the same subtrees many times.
			Boolean known = knownEffects.get(expression);
			if (known != null) {
				return known;
			}
			if (expression instanceof ValueExpr) {
				ValueExpr value = (ValueExpr) expression;
				// A ValueExpr outside this list marks the subtree as unknown without looking at
				// its children.
				if (!((value instanceof ValueConstant) || (value instanceof Var) || (value instanceof Bound)
						|| (value instanceof Not) || (value instanceof And) || (value instanceof Or)
						|| (value instanceof If) || (value instanceof Coalesce) || (value instanceof Exists)
						|| isStrictScalar(value))) {
					knownEffects.put(expression, false);
					return false;
				}
			}
			boolean[] result = { true };
			// Non-ValueExpr nodes, such as the operators inside an EXISTS subquery, pass through
			// here and are judged only by their children.
			expression.visitChildren(new AbstractQueryModelVisitor<RuntimeException>() {
				@Override
				protected void meetNode(QueryModelNode child) {
					result[0] &= hasKnownEffects(child);
				}
			});
			knownEffects.put(expression, result[0]);
			return result[0];
		}

		/**
		 * The double Not turns the operand's value into its effective boolean value while keeping
		 * its outcomes; finishBoolean may then fold it.
		 */
		private Facts asBoolean(Facts value) {
			return finishBoolean(
					new Not(new Not(detached(value.expression))), value.outcomes());
		}

		private Facts finishBoolean(ValueExpr expression, Set<EbvOutcome> outcomes) {
			// Only a single outcome that is not an error, on a discardable node, becomes a
			// constant.
			if (outcomes.size() == 1 && !outcomes.contains(EbvOutcome.ERROR) && canDiscard(expression)) {
				return bool(outcomes.contains(EbvOutcome.TRUE));
			}
			return booleans(expression, outcomes);
		}

		/**
		 * ERROR is removed from the successful EBVs. A boolean fixed value exists only when
		 * exactly one successful EBV is left.
		 */
		private static Facts booleans(ValueExpr expression, Set<EbvOutcome> outcomes) {
			EnumSet<EbvOutcome> successful = EnumSet.noneOf(EbvOutcome.class);
			successful.addAll(outcomes);
			successful.remove(EbvOutcome.ERROR);
			Value fixed = successful.size() == 1
					? org.eclipse.rdf4j.model.impl.BooleanLiteral.valueOf(successful.contains(EbvOutcome.TRUE))
					: null;
			return new Facts(expression, !successful.isEmpty(), outcomes.contains(EbvOutcome.ERROR), successful,
					fixed);
		}

		private static Facts bool(boolean value) {
			org.eclipse.rdf4j.model.impl.BooleanLiteral literal = org.eclipse.rdf4j.model.impl.BooleanLiteral
					.valueOf(value);
			return constant(new ValueConstant(literal), literal);
		}

		/**
		 * A value without an effective boolean value records ERROR among the successful EBVs,
		 * while expressionError stays false.
		 */
		private static Facts constant(ValueExpr expression, Value value) {
			EbvOutcome outcome;
			try {
				outcome = QueryEvaluationUtil.getEffectiveBooleanValue(value)
						? EbvOutcome.TRUE
						: EbvOutcome.FALSE;
			} catch (ValueExprEvaluationException e) {
				outcome = EbvOutcome.ERROR;
			}
			return new Facts(expression, true, false, EnumSet.of(outcome), value);
		}

		/**
		 * Always errors: no successful value, no EBVs and no fixed value.
		 */
		private static Facts error(ValueExpr expression) {
			return new Facts(expression, false, true, EnumSet.noneOf(EbvOutcome.class), null);
		}

		/**
		 * Any of TRUE, FALSE or ERROR may result; expressionError says whether the expression
		 * itself may also error.
		 */
		private static Facts unknown(ValueExpr expression, boolean expressionError) {
			return new Facts(expression, true, expressionError, EnumSet.allOf(EbvOutcome.class), null);
		}

		/**
		 * FunctionCall matches its subclasses too; all other operators must match their exact
		 * class, so their subclasses are not treated as strict scalars.
		 */
		private static boolean isStrictScalar(ValueExpr expression) {
			Class<?> type = expression.getClass();
			return expression instanceof FunctionCall || type == Compare.class || type == SameTerm.class
					|| type == MathExpr.class || type == LangMatches.class || type == Regex.class
					|| type == Datatype.class || type == HasLang.class || type == HasLangDir.class
					|| type == IRIFunction.class || type == IsBNode.class || type == IsLiteral.class
					|| type == IsNumeric.class || type == IsResource.class || type == IsTriple.class
					|| type == IsURI.class || type == Label.class || type == Lang.class || type == LangDir.class
					|| type == LocalName.class || type == Namespace.class || type == Str.class;
		}
	}
}
