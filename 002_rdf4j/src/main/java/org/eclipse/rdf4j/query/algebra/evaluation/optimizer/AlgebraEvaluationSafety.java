/*
 * Decides whether algebra trees can be evaluated repeatedly by whitelisting node kinds and
 * recursing into their children. There are two tuple-level checks: isRepeatable accepts a broad
 * set of operators, and isPureRelational accepts only statement patterns, singleton and empty
 * sets, stable value tables, query roots, joins and unions. An overload checks value expressions
 * and likewise admits the listed operators, constants, named variables, and function calls whose
 * implementation is reported repeatable. Any unlisted node kind, a null node, or a subclass of a
 * matched tuple type yields false.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.optimizer;

import java.util.List;

import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BinaryValueOperator;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.CompareAll;
import org.eclipse.rdf4j.query.algebra.CompareAny;
import org.eclipse.rdf4j.query.algebra.CompareSubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.ExtensionElem;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.HasLang;
import org.eclipse.rdf4j.query.algebra.HasLangDir;
import org.eclipse.rdf4j.query.algebra.IRIFunction;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsBNode;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsResource;
import org.eclipse.rdf4j.query.algebra.IsTriple;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Label;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangDir;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.LocalName;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.NAryValueOperator;
import org.eclipse.rdf4j.query.algebra.Namespace;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.StrLangDir;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryValueOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;
import org.eclipse.rdf4j.query.algebra.helpers.TupleExprs;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.query.impl.ListBindingSet;

final class AlgebraEvaluationSafety {

	private static final String BUILT_IN_FUNCTION_PACKAGE = "org.eclipse.rdf4j.query.algebra.evaluation.function.";

	private AlgebraEvaluationSafety() {
	}

	/**
	 * Uses exact class equality, so subclasses of these node types are rejected; two-argument
	 * nodes need both sides to pass.
	 */
	static boolean isRepeatable(TupleExpr expr) {
		if (expr == null) {
			return false;
		}

		Class<?> exprClass = expr.getClass();
		if (exprClass == StatementPattern.class || exprClass == SingletonSet.class || exprClass == EmptySet.class) {
			return true;
		} else if (exprClass == BindingSetAssignment.class) {
			// A value table qualifies only through hasStableBindings.
			return hasStableBindings((BindingSetAssignment) expr);
		} else if (exprClass == QueryRoot.class) {
			return isRepeatable(((QueryRoot) expr).getArg());
		} else if (exprClass == Join.class) {
			Join join = (Join) expr;
			return isRepeatable(join.getLeftArg()) && isRepeatable(join.getRightArg());
		} else if (exprClass == Union.class) {
			Union union = (Union) expr;
			return isRepeatable(union.getLeftArg()) && isRepeatable(union.getRightArg());
		} else if (exprClass == Difference.class) {
			Difference difference = (Difference) expr;
			return isRepeatable(difference.getLeftArg()) && isRepeatable(difference.getRightArg());
		} else if (exprClass == Intersection.class) {
			Intersection intersection = (Intersection) expr;
			return isRepeatable(intersection.getLeftArg()) && isRepeatable(intersection.getRightArg());
		} else if (exprClass == LeftJoin.class) {
			LeftJoin leftJoin = (LeftJoin) expr;
			// A LeftJoin with a condition is rejected outright, while a Filter's condition is
			// checked through the value-expression overload.
			return !leftJoin.hasCondition() && isRepeatable(leftJoin.getLeftArg())
					&& isRepeatable(leftJoin.getRightArg());
		} else if (exprClass == Filter.class) {
			Filter filter = (Filter) expr;
			return isRepeatable(filter.getArg()) && isRepeatable(filter.getCondition());
		} else if (exprClass == Extension.class) {
			Extension extension = (Extension) expr;
			if (!isRepeatable(extension.getArg())) {
				return false;
			}
			for (ExtensionElem element : extension.getElements()) {
				// Only elements that TupleExprs reports as evaluated are checked; any other
				// element does not block the result.
				if (TupleExprs.isEvaluatedExtensionElement(element) && !isRepeatable(element.getExpr())) {
					return false;
				}
			}
			return true;
		} else if (exprClass == Projection.class) {
			// Projection, multi-projection, distinct, reduced and slice nodes are judged by their
			// argument alone.
			return isRepeatable(((Projection) expr).getArg());
		} else if (exprClass == MultiProjection.class) {
			return isRepeatable(((MultiProjection) expr).getArg());
		} else if (exprClass == Distinct.class) {
			return isRepeatable(((Distinct) expr).getArg());
		} else if (exprClass == Reduced.class) {
			return isRepeatable(((Reduced) expr).getArg());
		} else if (exprClass == Slice.class) {
			return isRepeatable(((Slice) expr).getArg());
		}
		return false;
	}

	/**
	 * Stricter than isRepeatable: filters, extensions, projections, left joins, differences and
	 * intersections all return false here.
	 */
	static boolean isPureRelational(TupleExpr expr) {
		if (expr == null) {
			return false;
		}

		Class<?> exprClass = expr.getClass();
		if (exprClass == StatementPattern.class || exprClass == SingletonSet.class || exprClass == EmptySet.class) {
			return true;
		} else if (exprClass == BindingSetAssignment.class) {
			return hasStableBindings((BindingSetAssignment) expr);
		} else if (exprClass == QueryRoot.class) {
			return isPureRelational(((QueryRoot) expr).getArg());
		} else if (exprClass == Join.class) {
			Join join = (Join) expr;
			return isPureRelational(join.getLeftArg()) && isPureRelational(join.getRightArg());
		} else if (exprClass == Union.class) {
			Union union = (Union) expr;
			return isPureRelational(union.getLeftArg()) && isPureRelational(union.getRightArg());
		}
		return false;
	}

	static boolean isRepeatable(ValueExpr expr) {
		if (expr == null) {
			return false;
		}

		Class<?> exprClass = expr.getClass();
		// Var and FunctionCall are matched with instanceof, so their subclasses pass, unlike the
		// exact-class checks below; a Var counts only when it has a name.
		if (expr instanceof Var var) {
			return var.getName() != null;
		} else if (exprClass == ValueConstant.class) {
			return true;
		} else if (expr instanceof FunctionCall functionCall) {
			return isRepeatableFunctionCall(functionCall);
		} else if (exprClass == Exists.class) {
			// EXISTS passes when its subquery passes the tuple-level check; CompareAny and
			// CompareAll also require the compared argument to pass.
			return isRepeatable(((SubQueryValueOperator) expr).getSubQuery());
		} else if (exprClass == CompareAny.class || exprClass == CompareAll.class) {
			CompareSubQueryValueOperator subQueryOperator = (CompareSubQueryValueOperator) expr;
			return isRepeatable(subQueryOperator.getArg()) && isRepeatable(subQueryOperator.getSubQuery());
		} else if (exprClass == Bound.class) {
			return isRepeatable(((Bound) expr).getArg());
		} else if (isRepeatableUnary(exprClass)) {
			return isRepeatable(((UnaryValueOperator) expr).getArg());
		} else if (exprClass == Regex.class) {
			Regex regex = (Regex) expr;
			// A null flags argument is accepted, but a null argument or pattern fails because
			// isRepeatable(null) returns false.
			return isRepeatable(regex.getArg()) && isRepeatable(regex.getPatternArg())
					&& (regex.getFlagsArg() == null || isRepeatable(regex.getFlagsArg()));
		} else if (isRepeatableBinary(exprClass)) {
			BinaryValueOperator binary = (BinaryValueOperator) expr;
			return isRepeatable(binary.getLeftArg()) && isRepeatable(binary.getRightArg());
		} else if (exprClass == If.class) {
			If ifExpr = (If) expr;
			// All three parts are required, so an If with a null alternative returns false.
			return isRepeatable(ifExpr.getCondition()) && isRepeatable(ifExpr.getResult())
					&& isRepeatable(ifExpr.getAlternative());
		} else if (exprClass == Coalesce.class || exprClass == ListMemberOperator.class
				|| exprClass == StrLangDir.class) {
			List<ValueExpr> args = ((NAryValueOperator) expr).getArguments();
			// An n-ary operator with no arguments is rejected, unlike a function call with an
			// empty argument list.
			if (args == null || args.isEmpty()) {
				return false;
			}
			for (ValueExpr arg : args) {
				if (!isRepeatable(arg)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isRepeatableFunctionCall(FunctionCall functionCall) {
		// A call passes only if it has a URI, a repeatable implementation and repeatable
		// arguments. Subclasses of FunctionCall are asked directly; a plain FunctionCall is
		// resolved through the FunctionRegistry, and a URI with no registered function fails.
		String uri = functionCall.getURI();
		if (uri == null) {
			return false;
		}

		if (functionCall.getClass() != FunctionCall.class) {
			if (!QueryEvaluationUtility.isRepeatable(functionCall)) {
				return false;
			}
		} else {
			Function function = FunctionRegistry.getInstance().get(uri).orElse(null);
			if (function == null || !QueryEvaluationUtility.isRepeatable(function)) {
				return false;
			}
		}

		List<ValueExpr> args = functionCall.getArgs();
		// A null argument list fails, while an empty one passes because the loop never runs.
		if (args == null) {
			return false;
		}
		for (ValueExpr arg : args) {
			if (!isRepeatable(arg)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact-class whitelist of single-argument operators, each judged by its argument.
	 */
	private static boolean isRepeatableUnary(Class<?> exprClass) {
		return exprClass == Datatype.class
				|| exprClass == HasLang.class
				|| exprClass == HasLangDir.class
				|| exprClass == IRIFunction.class
				|| exprClass == IsBNode.class
				|| exprClass == IsLiteral.class
				|| exprClass == IsNumeric.class
				|| exprClass == IsResource.class
				|| exprClass == IsTriple.class
				|| exprClass == IsURI.class
				|| exprClass == Label.class
				|| exprClass == Lang.class
				|| exprClass == LangDir.class
				|| exprClass == LocalName.class
				|| exprClass == Namespace.class
				|| exprClass == Not.class
				|| exprClass == Str.class;
	}

	/**
	 * Exact-class whitelist of two-argument operators, each judged by both sides.
	 */
	private static boolean isRepeatableBinary(Class<?> exprClass) {
		return exprClass == And.class
				|| exprClass == Compare.class
				|| exprClass == LangMatches.class
				|| exprClass == MathExpr.class
				|| exprClass == Or.class
				|| exprClass == SameTerm.class;
	}

	/**
	 * A RepeatableBindingSetSource passes without its rows being inspected. Example: a List
	 * holding only EmptyBindingSet and ListBindingSet rows passes, and so does an empty List; a
	 * List with any other BindingSet class, or an iterable that is not a List, fails.
	 */
	private static boolean hasStableBindings(BindingSetAssignment assignment) {
		Iterable<BindingSet> bindingSets = assignment.getBindingSets();
		if (bindingSets instanceof BindingSetAssignment.RepeatableBindingSetSource) {
			return true;
		}
		if (bindingSets instanceof List<?> rows) {
			for (Object row : rows) {
				if (!isStableBindingSet(row)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static boolean isStableBindingSet(Object row) {
		// The empty set is matched by identity with the shared instance, and an exact
		// ListBindingSet class is required, so its subclasses fail.
		return row == EmptyBindingSet.getInstance()
				|| (row instanceof BindingSet bs && bs.getClass() == ListBindingSet.class);
	}
}
