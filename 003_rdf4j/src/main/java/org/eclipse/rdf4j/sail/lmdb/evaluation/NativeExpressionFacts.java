/*
 * Derives facts about a value expression without evaluating it: the variable names it reads (after
 * alias resolution), whether it is repeatable, whether it may raise an error, whether it contains
 * `EXISTS`, and whether its read set is complete. The main analysis is `possibleEbv`, which
 * computes the set of effective boolean values the expression could take when the given variables
 * are left unbound by null extension, and combines the results of sub-expressions with
 * three-valued logic. `conjuncts` splits an `And` tree into separate facts that share the same
 * aliases. `trueImpossibleWhen` tells callers that a filter can never pass on such null-extended
 * rows.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.FilterBindingScope;

/** Static facts about a value expression, derived without evaluating it. */
final class NativeExpressionFacts {
	/**
	 * The possible outcomes of effective boolean value evaluation, with ERROR standing for an
	 * evaluation error.
	 */
	enum Ebv {
		TRUE, FALSE, ERROR
	}

	/**
	 * Shared constant; it is cloned before every return because `EnumSet` is mutable.
	 */
	private static final EnumSet<Ebv> UNKNOWN_EBV = EnumSet.allOf(Ebv.class);

	private final ValueExpr expression;
	private final Set<String> requiredNames;
	private final boolean repeatable;
	private final boolean mayError;
	private final boolean scopeChanging;
	private final boolean readsComplete;
	private final Map<String, String> aliases;

	private NativeExpressionFacts(ValueExpr expression, Set<String> requiredNames, boolean repeatable, boolean mayError,
			boolean scopeChanging, boolean readsComplete, Map<String, String> aliases) {
		this.expression = expression;
		this.requiredNames = Collections.unmodifiableSet(requiredNames);
		this.repeatable = repeatable;
		this.mayError = mayError;
		this.scopeChanging = scopeChanging;
		this.readsComplete = readsComplete;
		// `Map.copyOf` throws a `NullPointerException` on null keys or values.
		this.aliases = Map.copyOf(aliases);
	}

	static NativeExpressionFacts of(ValueExpr expression) {
		return of(expression, Map.of());
	}

	static NativeExpressionFacts of(ValueExpr expression, Map<String, String> aliases) {
		// Names that are read are replaced by their alias targets: with aliases {a→b}, reading
		// `?a` requires `b`.
		FilterBindingScope.ConditionBindingReads reads = FilterBindingScope.conditionBindingReads(expression);
		Set<String> names = new HashSet<>();
		for (String name : reads.bindingNames()) {
			names.add(resolveAlias(name, aliases));
		}
		return new NativeExpressionFacts(expression, names, isNativeRepeatable(expression), mayError(expression),
				containsScopeChange(expression), reads.complete(), aliases);
	}

	Set<String> requiredNames() {
		return requiredNames;
	}

	boolean repeatable() {
		return repeatable;
	}

	boolean mayError() {
		return mayError;
	}

	boolean scopeChanging() {
		return scopeChanging;
	}

	boolean readsComplete() {
		return readsComplete;
	}

	/**
	 * Flattens nested `And` nodes from left to right, so `(A && B) && C` yields facts for A, B and
	 * C, and an expression with no `And` yields a single-element list; each conjunct is analysed
	 * again with the same aliases.
	 */
	List<NativeExpressionFacts> conjuncts() {
		List<ValueExpr> expressions = new ArrayList<>();
		flattenConjuncts(expression, expressions);
		List<NativeExpressionFacts> facts = new ArrayList<>(expressions.size());
		for (ValueExpr conjunct : expressions) {
			facts.add(of(conjunct, aliases));
		}
		return List.copyOf(facts);
	}

	/**
	 * @param nullExtendedNames names left unbound by null extension. Expression shapes that are not recognised yield
	 *                          {@code {TRUE, FALSE, ERROR}}.
	 */
	EnumSet<Ebv> possibleEbvWhenNullExtended(Set<String> nullExtendedNames) {
		return possibleEbv(expression, nullExtendedNames, aliases);
	}

	boolean trueImpossibleWhen(Set<String> nullExtendedNames) {
		return !possibleEbvWhenNullExtended(nullExtendedNames).contains(Ebv.TRUE);
	}

	private static EnumSet<Ebv> possibleEbv(ValueExpr expression, Set<String> nullExtendedNames,
			Map<String, String> aliases) {
		if (expression instanceof And and) {
			return combineAnd(possibleEbv(and.getLeftArg(), nullExtendedNames, aliases),
					possibleEbv(and.getRightArg(), nullExtendedNames, aliases));
		}
		if (expression instanceof Or or) {
			return combineOr(possibleEbv(or.getLeftArg(), nullExtendedNames, aliases),
					possibleEbv(or.getRightArg(), nullExtendedNames, aliases));
		}
		// Negation swaps TRUE and FALSE, while ERROR stays ERROR.
		if (expression instanceof Not) {
			EnumSet<Ebv> result = EnumSet.noneOf(Ebv.class);
			for (Ebv ebv : possibleEbv(((Not) expression).getArg(), nullExtendedNames, aliases)) {
				result.add(ebv == Ebv.TRUE ? Ebv.FALSE : ebv == Ebv.FALSE ? Ebv.TRUE : Ebv.ERROR);
			}
			return result;
		}
		// A `Bound` on a variable that holds no constant value and is null-extended can only be
		// FALSE; a `Bound` is never an error.
		if (expression instanceof Bound) {
			var variable = ((Bound) expression).getArg();
			if (variable != null && !variable.hasValue()
					&& nullExtendedNames.contains(resolveAlias(variable.getName(), aliases))) {
				return EnumSet.of(Ebv.FALSE);
			}
			return EnumSet.of(Ebv.TRUE, Ebv.FALSE);
		}
		if (expression instanceof Exists) {
			return EnumSet.of(Ebv.TRUE, Ebv.FALSE);
		}
		// A comparison is certainly an error when either side errors on null extension; otherwise
		// any outcome stays possible.
		if (expression instanceof Compare) {
			var compare = (Compare) expression;
			if (errorsOnNullExtension(compare.getLeftArg(), nullExtendedNames, aliases)
					|| errorsOnNullExtension(compare.getRightArg(), nullExtendedNames, aliases)) {
				return EnumSet.of(Ebv.ERROR);
			}
			return UNKNOWN_EBV.clone();
		}
		if (expression instanceof SameTerm) {
			var sameTerm = (SameTerm) expression;
			if (errorsOnNullExtension(sameTerm.getLeftArg(), nullExtendedNames, aliases)
					|| errorsOnNullExtension(sameTerm.getRightArg(), nullExtendedNames, aliases)) {
				return EnumSet.of(Ebv.ERROR);
			}
			return UNKNOWN_EBV.clone();
		}
		// Only the first argument, the value being tested, is checked; the list members are not.
		if (expression instanceof ListMemberOperator) {
			List<ValueExpr> arguments = ((ListMemberOperator) expression).getArguments();
			if (!arguments.isEmpty()
					&& errorsOnNullExtension(arguments.get(0), nullExtendedNames, aliases)) {
				return EnumSet.of(Ebv.ERROR);
			}
			return UNKNOWN_EBV.clone();
		}
		// Any other shape, such as a bare variable or `Str(?x)`, is certainly an error when its
		// operand chain reaches a null-extended variable.
		if (errorsOnNullExtension(expression, nullExtendedNames, aliases)) {
			return EnumSet.of(Ebv.ERROR);
		}
		return UNKNOWN_EBV.clone();
	}

	/**
	 * FALSE wins over ERROR, which wins over TRUE, for every pair: {TRUE, ERROR} && {FALSE} gives
	 * {FALSE}, and {TRUE} && {ERROR} gives {ERROR}.
	 */
	private static EnumSet<Ebv> combineAnd(EnumSet<Ebv> left, EnumSet<Ebv> right) {
		EnumSet<Ebv> result = EnumSet.noneOf(Ebv.class);
		for (Ebv l : left) {
			for (Ebv r : right) {
				if (l == Ebv.FALSE || r == Ebv.FALSE) {
					result.add(Ebv.FALSE);
				} else if (l == Ebv.ERROR || r == Ebv.ERROR) {
					result.add(Ebv.ERROR);
				} else {
					result.add(Ebv.TRUE);
				}
			}
		}
		return result;
	}

	/**
	 * TRUE wins over ERROR, which wins over FALSE: {ERROR} || {TRUE, FALSE} gives {TRUE, ERROR}.
	 */
	private static EnumSet<Ebv> combineOr(EnumSet<Ebv> left, EnumSet<Ebv> right) {
		EnumSet<Ebv> result = EnumSet.noneOf(Ebv.class);
		for (Ebv l : left) {
			for (Ebv r : right) {
				if (l == Ebv.TRUE || r == Ebv.TRUE) {
					result.add(Ebv.TRUE);
				} else if (l == Ebv.ERROR || r == Ebv.ERROR) {
					result.add(Ebv.ERROR);
				} else {
					result.add(Ebv.FALSE);
				}
			}
		}
		return result;
	}

	/**
	 * True when a null-extended variable with no constant value is reached through arithmetic,
	 * `Str`, `Lang` or `Datatype`; `Str(?x + 1)` with x null-extended gives true, and any other
	 * node gives false.
	 */
	private static boolean errorsOnNullExtension(ValueExpr expression, Set<String> nullExtendedNames,
			Map<String, String> aliases) {
		if (expression instanceof Var) {
			var variable = (Var) expression;
			return !variable.hasValue()
					&& nullExtendedNames.contains(resolveAlias(variable.getName(), aliases));
		}
		if (expression instanceof MathExpr) {
			var math = (MathExpr) expression;
			return errorsOnNullExtension(math.getLeftArg(), nullExtendedNames, aliases)
					|| errorsOnNullExtension(math.getRightArg(), nullExtendedNames, aliases);
		}
		if (expression instanceof Str) {
			return errorsOnNullExtension(((Str) expression).getArg(), nullExtendedNames, aliases);
		}
		if (expression instanceof Lang) {
			return errorsOnNullExtension(((Lang) expression).getArg(), nullExtendedNames, aliases);
		}
		if (expression instanceof Datatype) {
			return errorsOnNullExtension(((Datatype) expression).getArg(), nullExtendedNames, aliases);
		}
		return false;
	}

	private static boolean isNativeRepeatable(ValueExpr expression) {
		return QueryEvaluationUtility.isRepeatableWithinPreparation(expression);
	}

	/**
	 * Conservative: only `Bound`, `Exists` and `And`/`Or`/`Not` trees built from them count as
	 * error-free, and anything else, even a bare variable, may error.
	 */
	private static boolean mayError(ValueExpr expression) {
		if (expression instanceof Bound || expression instanceof Exists) {
			return false;
		}
		if (expression instanceof And) {
			return mayError(((And) expression).getLeftArg()) || mayError(((And) expression).getRightArg());
		}
		if (expression instanceof Or) {
			return mayError(((Or) expression).getLeftArg()) || mayError(((Or) expression).getRightArg());
		}
		if (expression instanceof Not) {
			return mayError(((Not) expression).getArg());
		}
		return true;
	}

	/**
	 * True only when an `Exists` is reachable through `And`, `Or` and `Not` nodes.
	 */
	private static boolean containsScopeChange(ValueExpr expression) {
		if (expression instanceof Exists) {
			return true;
		}
		if (expression instanceof And) {
			return containsScopeChange(((And) expression).getLeftArg())
					|| containsScopeChange(((And) expression).getRightArg());
		}
		if (expression instanceof Or) {
			return containsScopeChange(((Or) expression).getLeftArg())
					|| containsScopeChange(((Or) expression).getRightArg());
		}
		if (expression instanceof Not) {
			return containsScopeChange(((Not) expression).getArg());
		}
		return false;
	}

	private static void flattenConjuncts(ValueExpr expression, List<ValueExpr> output) {
		if (expression instanceof And) {
			flattenConjuncts(((And) expression).getLeftArg(), output);
			flattenConjuncts(((And) expression).getRightArg(), output);
		} else {
			output.add(expression);
		}
	}

	/**
	 * Follows the alias chain until a name has no alias, and stops when the chain loops: with
	 * {a→b, b→a}, starting at a visits b and then a again, which is already seen, so it returns a.
	 */
	private static String resolveAlias(String name, Map<String, String> aliases) {
		Set<String> seen = new HashSet<>();
		String resolved = name;
		while (seen.add(resolved)) {
			String next = aliases.get(resolved);
			if (next == null) {
				return resolved;
			}
			resolved = next;
		}
		return resolved;
	}
}
