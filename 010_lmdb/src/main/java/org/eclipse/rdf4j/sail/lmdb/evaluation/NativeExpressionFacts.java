/*
 * Computes immutable facts about a filter expression: the variable names it reads (resolved
 * through an alias map), whether it is repeatable, whether it may raise an error, and whether it
 * contains EXISTS. possibleEbv is a three-valued abstract evaluation. Given names that are unbound
 * through null extension, it yields the set of effective boolean values the expression can still
 * take, and trueImpossibleWhen builds on it. conjuncts splits top-level And nodes and recomputes
 * facts for each part with the same aliases.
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
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/**
 * Immutable boundary facts for expression optimizations.
 */
final class NativeExpressionFacts {

	enum Ebv {
		TRUE, FALSE, ERROR
	}

	/**
	 * Every outcome is possible; it is cloned before being returned because EnumSet is mutable.
	 */
	private static final EnumSet<Ebv> UNKNOWN_EBV = EnumSet.allOf(Ebv.class);

	private final ValueExpr expression;
	private final Set<String> requiredNames;
	private final boolean repeatable;
	private final boolean mayError;
	private final boolean scopeChanging;
	private final Map<String, String> aliases;

	private NativeExpressionFacts(
			ValueExpr expression,
			Set<String> requiredNames,
			boolean repeatable,
			boolean mayError,
			boolean scopeChanging,
			Map<String, String> aliases) {
		this.expression = expression;
		this.requiredNames = Collections.unmodifiableSet(requiredNames);
		this.repeatable = repeatable;
		this.mayError = mayError;
		this.scopeChanging = scopeChanging;
		// Map.copyOf throws NullPointerException on null keys or values, so the alias map must
		// have none.
		this.aliases = Map.copyOf(aliases);
	}

	static NativeExpressionFacts of(ValueExpr expression) {
		return of(expression, Map.of());
	}

	/**
	 * Each collected name is replaced by the end of its alias chain, so with alias b to a, a read
	 * of ?b is recorded as a.
	 */
	static NativeExpressionFacts of(ValueExpr expression, Map<String, String> aliases) {
		var names = new HashSet<String>();
		for (var name : VarNameCollector.process(expression)) {
			names.add(resolveAlias(name, aliases));
		}
		return new NativeExpressionFacts(
				expression,
				names,
				isNativeRepeatable(expression),
				mayError(expression),
				containsScopeChange(expression),
				aliases);
	}

	Set<String> requiredNames() { return requiredNames; }
	boolean repeatable() { return repeatable; }
	boolean mayError() { return mayError; }
	boolean scopeChanging() { return scopeChanging; }

	/**
	 * And(And(a, b), c) yields facts for a, b and c, in that order.
	 */
	List<NativeExpressionFacts> conjuncts() {
		var expressions = new ArrayList<ValueExpr>();
		flattenConjuncts(expression, expressions);
		var facts = new ArrayList<NativeExpressionFacts>(expressions.size());
		for (var conjunct : expressions) {
			facts.add(of(conjunct, aliases));
		}
		return List.copyOf(facts);
	}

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
		// Negation swaps TRUE and FALSE and keeps ERROR.
		if (expression instanceof Not) {
			var result = EnumSet.noneOf(Ebv.class);
			for (var ebv : possibleEbv(((Not) expression).getArg(), nullExtendedNames, aliases)) {
				result.add(ebv == Ebv.TRUE ? Ebv.FALSE : ebv == Ebv.FALSE ? Ebv.TRUE : Ebv.ERROR);
			}
			return result;
		}
		// bound() never errors. It is certainly FALSE only for an unbound variable whose resolved
		// name is null-extended.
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
		// all outcomes stay possible.
		if (expression instanceof Compare compare) {
			return errorsOnNullExtension(compare.getLeftArg(), nullExtendedNames, aliases)
					|| errorsOnNullExtension(compare.getRightArg(), nullExtendedNames, aliases)
							? EnumSet.of(Ebv.ERROR)
							: UNKNOWN_EBV.clone();
		}
		if (expression instanceof SameTerm sameTerm) {
			return errorsOnNullExtension(sameTerm.getLeftArg(), nullExtendedNames, aliases)
					|| errorsOnNullExtension(sameTerm.getRightArg(), nullExtendedNames, aliases)
							? EnumSet.of(Ebv.ERROR)
							: UNKNOWN_EBV.clone();
		}
		// Only the first operand of IN is tested for a null-extended error.
		if (expression instanceof ListMemberOperator) {
			var arguments = ((ListMemberOperator) expression).getArguments();
			if (!arguments.isEmpty()
					&& errorsOnNullExtension(arguments.get(0), nullExtendedNames, aliases)) {
				return EnumSet.of(Ebv.ERROR);
			}
			return UNKNOWN_EBV.clone();
		}
		return errorsOnNullExtension(expression, nullExtendedNames, aliases)
				? EnumSet.of(Ebv.ERROR)
				: UNKNOWN_EBV.clone();
	}

	/**
	 * FALSE dominates ERROR, and ERROR dominates TRUE. Left {TRUE, ERROR} with right {FALSE} gives
	 * {FALSE}; left {TRUE, ERROR} with right {TRUE} gives {TRUE, ERROR}.
	 */
	private static EnumSet<Ebv> combineAnd(EnumSet<Ebv> left, EnumSet<Ebv> right) {
		var result = EnumSet.noneOf(Ebv.class);
		for (var l : left) {
			for (var r : right) {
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
	 * TRUE dominates ERROR, and ERROR dominates FALSE. Left {ERROR} with right {TRUE, FALSE} gives
	 * {TRUE, ERROR}.
	 */
	private static EnumSet<Ebv> combineOr(EnumSet<Ebv> left, EnumSet<Ebv> right) {
		var result = EnumSet.noneOf(Ebv.class);
		for (var l : left) {
			for (var r : right) {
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
	 * True only when an unbound null-extended variable is reached directly or through math, str,
	 * lang or datatype; any other form returns false.
	 */
	private static boolean errorsOnNullExtension(ValueExpr expression, Set<String> nullExtendedNames,
			Map<String, String> aliases) {
		if (expression instanceof Var variable) {
			return !variable.hasValue() && nullExtendedNames.contains(resolveAlias(variable.getName(), aliases));
		}
		if (expression instanceof MathExpr math) {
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

	/**
	 * EXISTS counts as repeatable only over a single statement pattern. And, Or and Not need every
	 * branch to be repeatable, and all other forms defer to QueryEvaluationUtility.
	 */
	private static boolean isNativeRepeatable(ValueExpr expression) {
		if (expression instanceof Exists) {
			return ((Exists) expression).getSubQuery() instanceof StatementPattern;
		}
		if (expression instanceof Not) {
			return isNativeRepeatable(((Not) expression).getArg());
		}
		if (expression instanceof And) {
			return isNativeRepeatable(((And) expression).getLeftArg())
					&& isNativeRepeatable(((And) expression).getRightArg());
		}
		if (expression instanceof Or) {
			return isNativeRepeatable(((Or) expression).getLeftArg())
					&& isNativeRepeatable(((Or) expression).getRightArg());
		}
		return QueryEvaluationUtility.isRepeatableWithinPreparation(expression);
	}

	/**
	 * Bound and EXISTS never error, and connectives may error if any branch may; every other
	 * expression is assumed able to error.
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
	 * EXISTS is found only through And, Or and Not; one nested inside any other expression is not
	 * detected.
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
	 * Follows aliases until a name has no mapping; the seen set stops cycles. With a to b and b to
	 * a, starting at a visits b and then a again, and returns a.
	 */
	private static String resolveAlias(String name, Map<String, String> aliases) {
		var seen = new HashSet<String>();
		var resolved = name;
		while (seen.add(resolved)) {
			var next = aliases.get(resolved);
			if (next == null) {
				return resolved;
			}
			resolved = next;
		}
		return resolved;
	}
}
