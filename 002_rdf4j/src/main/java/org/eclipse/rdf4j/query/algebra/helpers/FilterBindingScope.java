/*
 * Decides which bindings a Filter condition may see, turning an AUTO scope into ALL or a retained
 * set of names and passing an explicit scope through unchanged. forGate starts from the argument's
 * bindings and, when the condition reads names beyond them, climbs the parent chain gathering
 * left-sibling bindings of joins and laterals until the names are covered or a variable scope
 * change stops it. conditionBindingReads lists what a condition reads and flags node classes
 * without an explicit contract, and allowsAllConditionBindings checks that list against the
 * resolved scope.
 */
package org.eclipse.rdf4j.query.algebra.helpers;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.query.algebra.And;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.Bound;
import org.eclipse.rdf4j.query.algebra.Coalesce;
import org.eclipse.rdf4j.query.algebra.Compare;
import org.eclipse.rdf4j.query.algebra.Datatype;
import org.eclipse.rdf4j.query.algebra.Difference;
import org.eclipse.rdf4j.query.algebra.Distinct;
import org.eclipse.rdf4j.query.algebra.EmptySet;
import org.eclipse.rdf4j.query.algebra.Exists;
import org.eclipse.rdf4j.query.algebra.Extension;
import org.eclipse.rdf4j.query.algebra.Filter;
import org.eclipse.rdf4j.query.algebra.FunctionCall;
import org.eclipse.rdf4j.query.algebra.Group;
import org.eclipse.rdf4j.query.algebra.If;
import org.eclipse.rdf4j.query.algebra.Intersection;
import org.eclipse.rdf4j.query.algebra.IsLiteral;
import org.eclipse.rdf4j.query.algebra.IsNumeric;
import org.eclipse.rdf4j.query.algebra.IsURI;
import org.eclipse.rdf4j.query.algebra.Join;
import org.eclipse.rdf4j.query.algebra.Lang;
import org.eclipse.rdf4j.query.algebra.LangMatches;
import org.eclipse.rdf4j.query.algebra.Lateral;
import org.eclipse.rdf4j.query.algebra.LeftJoin;
import org.eclipse.rdf4j.query.algebra.ListMemberOperator;
import org.eclipse.rdf4j.query.algebra.MathExpr;
import org.eclipse.rdf4j.query.algebra.MultiProjection;
import org.eclipse.rdf4j.query.algebra.Not;
import org.eclipse.rdf4j.query.algebra.Or;
import org.eclipse.rdf4j.query.algebra.Order;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.QueryRoot;
import org.eclipse.rdf4j.query.algebra.Reduced;
import org.eclipse.rdf4j.query.algebra.Regex;
import org.eclipse.rdf4j.query.algebra.SameTerm;
import org.eclipse.rdf4j.query.algebra.SingletonSet;
import org.eclipse.rdf4j.query.algebra.Slice;
import org.eclipse.rdf4j.query.algebra.StatementPattern;
import org.eclipse.rdf4j.query.algebra.Str;
import org.eclipse.rdf4j.query.algebra.SubQueryValueOperator;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.collectors.VarNameCollector;

/** Query-semantic analysis for {@link Filter} condition binding scopes. */
public final class FilterBindingScope {

	/**
	 * Exact runtime classes, matched by getClass, whose scalar reads count as explicit; a subclass
	 * of a listed type makes conditionBindingReads report an incomplete result.
	 */
	private static final Set<Class<?>> SCALAR_READS_ARE_EXPLICIT = Set.of(Var.class, ValueConstant.class,
			Bound.class, And.class, Or.class, Not.class, Compare.class, SameTerm.class, MathExpr.class, If.class,
			Coalesce.class, FunctionCall.class, Exists.class, ListMemberOperator.class, Str.class, Lang.class,
			Datatype.class, Regex.class, LangMatches.class, IsLiteral.class, IsNumeric.class, IsURI.class);

	/**
	 * Tuple counterpart of the set above; for a listed tuple node, the names it binds are added to
	 * the read set.
	 */
	private static final Set<Class<?>> TUPLE_READS_ARE_EXPLICIT = Set.of(StatementPattern.class,
			BindingSetAssignment.class, SingletonSet.class, EmptySet.class, Join.class,
			LeftJoin.class, Union.class, Difference.class, Intersection.class, Filter.class, Extension.class,
			Projection.class, MultiProjection.class, Group.class, Order.class, Slice.class, Distinct.class,
			Reduced.class, QueryRoot.class, Lateral.class);

	private FilterBindingScope() {
	}

	public static Filter.ConditionBindingScope resolve(Filter filter) {
		return forGate(filter, filter.getArg(), filter.isVariableScopeChange(), TupleExpr::getBindingNames);
	}

	/** Whether every binding supplied to a filter condition is accessible through the explicit scope API. */
	public static boolean allowsAllConditionBindings(Filter filter) {
		Filter.ConditionBindingScope scope = resolve(filter);
		if (scope.retainsAllBindings()) {
			return true;
		}
		// A narrowed scope admits all bindings only when the read set is complete and lies inside
		// the retained names; an incomplete read set yields false even if its names happen to fit.
		ConditionBindingReads reads = conditionBindingReads(filter.getCondition());
		return reads.complete() && scope.bindingNames().containsAll(reads.bindingNames());
	}

	public record ConditionBindingReads(Set<String> bindingNames, boolean complete) {
		public ConditionBindingReads {
			bindingNames = Set.copyOf(bindingNames);
		}
	}

	/**
	 * Collects every binding name a filter condition may read and whether every AST relationship has an explicit
	 * binding contract.
	 */
	public static ConditionBindingReads conditionBindingReads(ValueExpr condition) {
		boolean[] complete = { true };
		// Starts from VarNameCollector's names; the visitor then adds names bound by tuple nodes
		// inside the condition, such as an EXISTS subquery, and VALUES names that only some rows
		// bind.
		Set<String> names = new LinkedHashSet<>(VarNameCollector.process(condition));
		condition.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				// An unlisted node marks the result incomplete, and returning before
				// super.meetNode skips its whole subtree, since no contract describes what it
				// reads.
				if (node instanceof ValueExpr && !SCALAR_READS_ARE_EXPLICIT.contains(node.getClass())) {
					complete[0] = false;
					return;
				}
				if (node instanceof TupleExpr tuple) {
					if (!TUPLE_READS_ARE_EXPLICIT.contains(node.getClass())) {
						complete[0] = false;
						return;
					}
					names.addAll(tuple.getBindingNames());
					if (tuple instanceof BindingSetAssignment values) {
						names.addAll(values.getPossibleBindingNames());
					}
				}
				super.meetNode(node);
			}
		});
		return new ConditionBindingReads(names, complete[0]);
	}

	public static void preserve(Filter filter, Filter.ConditionBindingScope original) {
		// Restore the original scope unless the filter's AUTO scope still resolves to it.
		if (!filter.getConditionBindingScope().isAuto() || !resolve(filter).equals(original)) {
			// Once set, a non-AUTO original is returned by later resolve calls as is, not
			// recomputed from the tree.
			filter.setConditionBindingScope(original);
		}
	}

	/**
	 * Wraps an EXISTS condition whose subquery binds names outside the given declarations in a double negation;
	 * any other condition is returned unchanged.
	 */
	public static ValueExpr conditionPreservingDeclarations(ValueExpr ownedCondition,
			Set<String> declarations) {
		// The double negation keeps the truth value but the condition is no longer an Exists at
		// the top, so forGate stops adding the subquery's bindings to the retained set;
		// unwrapBooleanExists removes exactly this wrapper.
		if (ownedCondition instanceof Exists exists
				&& !declarations.containsAll(exists.getSubQuery().getBindingNames())) {
			return new Not(new Not(ownedCondition));
		}
		return ownedCondition;
	}

	/**
	 * Returns the Exists under a Not(Not(Exists)) pair, the shape conditionPreservingDeclarations
	 * builds; any other expression, including a single Not, is returned as is.
	 */
	public static ValueExpr unwrapBooleanExists(ValueExpr expression) {
		if (expression instanceof Not outer && outer.getArg() instanceof Not inner
				&& inner.getArg() instanceof Exists) {
			return inner.getArg();
		}
		return expression;
	}

	public static Filter.ConditionBindingScope forGate(Filter filter, TupleExpr argument, boolean scopeChange,
			Function<TupleExpr, Set<String>> bindingNames) {
		Filter.ConditionBindingScope explicit = filter.getConditionBindingScope();
		if (!explicit.isAuto()) {
			// An explicit scope is returned as is.
			return explicit;
		}

		Set<String> names = VarNameCollector.process(filter.getCondition());
		boolean[] containsSubquery = { false };
		// The visitor only records whether the condition contains a subquery operator; it does not
		// descend into one and stops descending once one is found.
		filter.getCondition().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				if (node instanceof SubQueryValueOperator) {
					containsSubquery[0] = true;
				} else if (!containsSubquery[0]) {
					super.meetNode(node);
				}
			}
		});
		// Inside a subquery, or when a subquery-free condition only reads the argument's bindings, all bindings stay.
		if (isPartOfSubQuery(argument) || !containsSubquery[0] && bindingNames.apply(argument).containsAll(names)) {
			return Filter.ConditionBindingScope.ALL;
		}

		// Retained starts with the argument's bindings, plus the subquery's bindings when the
		// condition itself is an Exists.
		Set<String> retained = new LinkedHashSet<>(bindingNames.apply(argument));
		if (filter.getCondition() instanceof Exists exists) {
			retained.addAll(bindingNames.apply(exists.getSubQuery()));
		}
		// Walk up the tree, adding bindings of left siblings, until the condition's names are covered or the
		// variable scope changes.
		QueryModelNode child = argument;
		QueryModelNode parent = child.getParentNode();
		// The first step, from the argument to its parent, uses the caller's scopeChange flag;
		// later steps test the child with TupleExprs, and the filter node itself is never tested
		// there.
		boolean prospectiveGate = true;
		while (parent != null && !retained.containsAll(names)) {
			boolean changesScope;
			if (prospectiveGate) {
				changesScope = scopeChange;
			} else {
				changesScope = child != filter && child instanceof TupleExpr tuple
						&& TupleExprs.isVariableScopeChange(tuple);
			}
			if (changesScope) {
				break;
			}
			// For Join(A binding ?x, Filter(B binding ?y, ?x = ?y)): names {x, y}, retained {y};
			// the step from B to the filter adds nothing, the step from the filter to the Join
			// adds A's {x}, the names are covered and the loop ends with retain({y, x}).
			if (parent instanceof Join join && join.getRightArg() == child) {
				retained.addAll(bindingNames.apply(join.getLeftArg()));
			} else if (parent instanceof LeftJoin leftJoin && leftJoin.getRightArg() == child) {
				retained.addAll(bindingNames.apply(leftJoin.getLeftArg()));
			} else if (parent instanceof Lateral lateral && lateral.getRightArg() == child) {
				// For a Lateral, the right side gains the lateral's right-input binding names
				// rather than every binding of its left argument.
				retained.addAll(lateral.getRightInputBindingNames());
			}
			prospectiveGate = false;
			child = parent;
			parent = child.getParentNode();
		}
		// If the root or a scope change is reached first, the returned set may still miss some
		// condition names.
		return Filter.ConditionBindingScope.retain(retained);
	}

	/**
	 * True when the node itself or any ancestor is a subquery operator.
	 */
	public static boolean isPartOfSubQuery(QueryModelNode node) {
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current instanceof SubQueryValueOperator) {
				return true;
			}
		}
		return false;
	}
}
