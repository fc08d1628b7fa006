/*
 * Static predicates that decide whether a restriction may pass through a grouping, an ordering or
 * a slice, plus a conservative row-count bound that the slice test uses. upperBound walks the
 * tuple expression recursively and returns -1 whenever no bound is known or the arithmetic would
 * overflow. product and the union branch both keep that -1 convention.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Collection;

import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Count;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.UnaryTupleOperator;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Predicates which decide whether restrictions can pass through solution modifiers.
 */
public final class RestrictionModifierRules {
	private RestrictionModifierRules() {
		// Static rule helper.
	}

	/**
	 * A COUNT-only grouping over named group bindings composes with restrictions.
	 */
	public static boolean wholeGroups(Group group) {
		// Requires at least one group binding name. Every aggregate must also be exactly Count (a
		// subclass is refused), be movable according to RestrictionCompiler, and be named
		// differently from every group key. With group names present and no aggregates, the check
		// passes, because allMatch is true on an empty stream.
		return !group.getGroupBindingNames().isEmpty()
				&& group.getGroupElements()
						.stream()
						.allMatch(element -> element.getOperator().getClass() == Count.class
								&& RestrictionCompiler.movable(element.getOperator())
								&& !group.getGroupBindingNames().contains(element.getName()));
	}

	/**
	 * Ordering permutes rows without changing multiplicity.
	 */
	public static boolean sortedBag(Order order) {
		// Every sort expression must be movable; an Order with no elements passes, since allMatch
		// on an empty stream is true.
		return order.getElements()
				.stream()
				.allMatch(element -> RestrictionCompiler.movable(element.getExpr()));
	}

	/**
	 * Only slices without an offset are eligible, and a statically discardable subtree also needs a known row bound
	 * that fits within the limit.
	 */
	public static boolean noOpSlice(Slice slice) {
		// A positive offset refuses, and so does a subtree that QueryEvaluationUtility does not
		// report as discardable without evaluation.
		if (slice.getOffset() > 0 || !QueryEvaluationUtility.canDiscardWithoutEvaluation(slice.getArg())) {
			return false;
		}
		long maximum = upperBound(slice.getArg());
		// Without a limit the slice passes; with a limit, an unknown bound (-1) refuses. Example:
		// limit 5 over a union of a singleton and a three-row assignment gives a bound of 4, which
		// passes.
		return !slice.hasLimit() || (maximum >= 0 && maximum <= slice.getLimit());
	}

	/**
	 * The order of checks matters: a limited Slice and a keyless Group return their own bound
	 * before the generic unary branch recurses into the argument.
	 */
	static long upperBound(TupleExpr expression) {
		if (expression instanceof EmptySet) {
			return 0;
		}
		if (expression instanceof SingletonSet) {
			return 1;
		}
		// Rows are counted only when getBindingSets returns a Collection; any other Iterable falls
		// through to -1.
		if (expression instanceof BindingSetAssignment
				&& ((BindingSetAssignment) expression).getBindingSets() instanceof Collection) {
			return ((Collection<?>) ((BindingSetAssignment) expression).getBindingSets()).size();
		}
		if (expression instanceof Slice && ((Slice) expression).hasLimit()) {
			return ((Slice) expression).getLimit();
		}
		if (expression instanceof Group && ((Group) expression).getGroupBindingNames().isEmpty()) {
			return 1;
		}
		if (expression instanceof Projection || expression instanceof Filter || expression instanceof Distinct
				|| expression instanceof Group || expression instanceof Order || expression instanceof Extension
				|| expression instanceof Slice) {
			return upperBound(((UnaryTupleOperator) expression).getArg());
		}
		if (expression instanceof Difference) {
			// A difference can only remove rows of its left side, so the left bound holds.
			return upperBound(((Difference) expression).getLeftArg());
		}
		if (expression instanceof Union) {
			long left = upperBound(((Union) expression).getLeftArg());
			long right = upperBound(((Union) expression).getRightArg());
			// If either side is unknown, or the sum would pass Long.MAX_VALUE, the result is -1.
			return left >= 0 && right >= 0 && left <= Long.MAX_VALUE - right ? left + right : -1;
		}
		if (expression instanceof Join) {
			return product(upperBound(((Join) expression).getLeftArg()), upperBound(((Join) expression).getRightArg()));
		}
		if (expression instanceof LeftJoin) {
			long right = upperBound(((LeftJoin) expression).getRightArg());
			// Each left row survives at least once even without a match, so the right bound is
			// raised to at least 1; example: left 3 and right 0 gives 3.
			return right < 0 ? -1
					: product(upperBound(((LeftJoin) expression).getLeftArg()), Math.max(1, right));
		}
		return -1;
	}

	private static long product(long left, long right) {
		// Zero wins even against an unknown side, because an empty operand empties the join.
		// Otherwise a -1 operand or an overflowing product gives -1; example: 4 and 5 gives 20.
		if (left == 0 || right == 0) {
			return 0;
		}
		return left > 0 && right > 0 && left <= Long.MAX_VALUE / right ? left * right : -1;
	}
}
