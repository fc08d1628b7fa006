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

/**
 * Resolution and preservation of the {@link Filter.ConditionBindingScope} of a filter.
 *
 * <p>
 * When a filter has an explicit {@link Filter.ConditionBindingScope}, that decision is authoritative. Otherwise the
 * retained binding names are derived from the filter argument and the enclosing nodes up to the nearest scope change.
 */
public final class FilterBindingScope {

	/**
	 * Membership is tested with getClass(), so subclasses of these types are not treated as
	 * explicit.
	 */
	private static final Set<Class<?>> SCALAR_READS_ARE_EXPLICIT = Set.of(Var.class, ValueConstant.class,
			Bound.class, And.class, Or.class, Not.class, Compare.class, SameTerm.class, MathExpr.class,
			If.class, Coalesce.class, FunctionCall.class, Exists.class, ListMemberOperator.class, Str.class,
			Lang.class, Datatype.class, Regex.class, LangMatches.class, IsLiteral.class, IsNumeric.class,
			IsURI.class);

	private static final Set<Class<?>> TUPLE_READS_ARE_EXPLICIT = Set.of(StatementPattern.class,
			BindingSetAssignment.class, SingletonSet.class, EmptySet.class, Join.class, LeftJoin.class,
			Union.class, Difference.class, Intersection.class, Filter.class, Extension.class, Projection.class,
			MultiProjection.class, Group.class, Order.class, Slice.class, Distinct.class, Reduced.class,
			QueryRoot.class, Lateral.class);

	private FilterBindingScope() {
	}

	/**
	 * Resolve the scope of {@code filter} at its current position.
	 *
	 * @return the explicit decision, or the decision derived from the filter's current argument
	 */
	public static Filter.ConditionBindingScope resolve(Filter filter) {
		return forGate(filter, filter.getArg(), filter.isVariableScopeChange(), TupleExpr::getBindingNames);
	}

	/**
	 * Whether every binding read by the filter condition is retained by the resolved scope.
	 *
	 * @param filter the filter whose placement defines the scope boundary
	 * @return {@code true} when the resolved scope retains all bindings, or when the condition contains no construct
	 *         whose reads are unknown and every name it reads is in the resolved scope
	 */
	public static boolean allowsAllConditionBindings(Filter filter) {
		Filter.ConditionBindingScope scope = resolve(filter);
		if (scope.retainsAllBindings()) {
			return true;
		}
		ConditionBindingReads reads = conditionBindingReads(filter.getCondition());
		// If any read is of an unknown kind, the answer is false even when every collected name is
		// retained.
		return reads.complete() && scope.bindingNames().containsAll(reads.bindingNames());
	}

	/**
	 * Every projected name read by a condition together with a fail-closed completeness fact.
	 */
	public record ConditionBindingReads(Set<String> bindingNames, boolean complete) {

		public ConditionBindingReads {
			bindingNames = Set.copyOf(bindingNames);
		}
	}

	/**
	 * Collect every named binding read by this condition. Unknown {@link ValueExpr} implementations leave the result
	 * incomplete; unknown relation implementations also leave it incomplete, but their names may still be walked by
	 * {@link VarNameCollector}.
	 */
	public static ConditionBindingReads conditionBindingReads(ValueExpr condition) {
		// This is a one-element array so the anonymous visitor can update it.
		boolean[] complete = { true };
		// These names are collected up front, including those under nodes whose children are
		// skipped below.
		Set<String> names = new LinkedHashSet<>(VarNameCollector.process(condition));
		condition.visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				// FunctionCall is matched with instanceof, so its subclasses count as explicit
				// too.
				if (node instanceof ValueExpr && !(node instanceof FunctionCall)
						&& !SCALAR_READS_ARE_EXPLICIT.contains(node.getClass())) {
					// Returning without super.meetNode skips this node's children. The result is
					// already marked incomplete.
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
						// VALUES may declare names beyond getBindingNames, so its possible names
						// are read as well.
						names.addAll(values.getPossibleBindingNames());
					}
				}
				super.meetNode(node);
			}
		});
		return new ConditionBindingReads(names, complete[0]);
	}

	/**
	 * Restore {@code original} on the filter unless the filter is still {@code Auto} and resolves to the same scope.
	 * Explicit decisions on the filter are always replaced by {@code original}.
	 */
	public static void preserve(Filter filter, Filter.ConditionBindingScope original) {
		// An Auto filter that still resolves to the same scope is left Auto, so it keeps tracking
		// its position.
		if (!filter.getConditionBindingScope().isAuto() || !resolve(filter).equals(original)) {
			filter.setConditionBindingScope(original);
		}
	}

	/**
	 * Wrap a top-level {@code EXISTS} condition in a double negation when its subquery binds names outside
	 * {@code declarations}; any other condition is returned unchanged.
	 * <p>
	 * The input must already be owned by the filter: do not pass detached or shared user pieces.
	 */
	public static ValueExpr conditionPreservingDeclarations(ValueExpr ownedCondition, Set<String> declarations) {
		// Nesting the EXISTS in Not(Not(...)) stops forGate from seeing a top-level Exists, so the
		// subquery's extra names are not added to the retained scope.
		if (ownedCondition instanceof Exists exists && !declarations.containsAll(exists.getSubQuery().getBindingNames())) {
			return new Not(new Not(ownedCondition));
		}
		return ownedCondition;
	}

	/**
	 * Remove a double negation directly around an {@code EXISTS}.
	 *
	 * @return the bare {@code Exists} for {@code !(!(EXISTS...))}; otherwise the original
	 */
	public static ValueExpr unwrapBooleanExists(ValueExpr expression) {
		if (expression instanceof Not outer && outer.getArg() instanceof Not inner
				&& inner.getArg() instanceof Exists) {
			return inner.getArg();
		}
		return expression;
	}

	/**
	 * Resolve using caller-supplied gate facts for a target argument that is not necessarily attached to
	 * {@code filter}. {@code scopeChange} is supplied separately because the new gate may represent a different
	 * operation.
	 *
	 * <p>
	 * Returns the explicit scope if set. Otherwise, when the argument is outside a subquery and the condition contains
	 * a subquery or reads names the argument does not bind, the retained names are collected from the argument, a
	 * top-level {@code EXISTS} subquery and the left-hand sides of enclosing joins up to the first scope change. In all
	 * other cases every binding is retained.
	 */
	public static Filter.ConditionBindingScope forGate(Filter filter, TupleExpr argument, boolean scopeChange,
			Function<TupleExpr, Set<String>> bindingNames) {
		Filter.ConditionBindingScope explicit = filter.getConditionBindingScope();
		if (!explicit.isAuto()) {
			return explicit;
		}
		Set<String> names = VarNameCollector.process(filter.getCondition());
		boolean[] containsSubquery = { false };
		filter.getCondition().visit(new AbstractQueryModelVisitor<RuntimeException>() {
			@Override
			protected void meetNode(QueryModelNode node) {
				// Descent stops at the first subquery operator. Names inside it were already
				// gathered by VarNameCollector.
				if (node instanceof SubQueryValueOperator) {
					containsSubquery[0] = true;
				} else if (!containsSubquery[0]) {
					super.meetNode(node);
				}
			}
		});

		// Inside a subquery, or when the argument binds every read name and there is no subquery,
		// all bindings are retained.
		if (!isPartOfSubQuery(argument)
				&& (containsSubquery[0] || !bindingNames.apply(argument).containsAll(names))) {
			Set<String> retained = new LinkedHashSet<>(bindingNames.apply(argument));
			if (filter.getCondition() instanceof Exists exists) {
				retained.addAll(bindingNames.apply(exists.getSubQuery()));
			}
			// Walk upwards until every read name is retained or a scope change is reached.
			QueryModelNode child = argument;
			QueryModelNode parent = child.getParentNode();
			boolean prospectiveGate = true;
			while (parent != null && !retained.containsAll(names)) {
				// The first step uses the caller's scopeChange because the argument may not yet
				// sit under this filter. The filter's own flag is skipped for the same reason.
				boolean changesScope = prospectiveGate ? scopeChange
						: child != filter && child instanceof TupleExpr tuple
						&& TupleExprs.isVariableScopeChange(tuple);
				if (changesScope) {
					break;
				}
				// Only the right side of a join sees the left side's bindings; a left child gains
				// nothing.
				if (parent instanceof Join join && join.getRightArg() == child) {
					retained.addAll(bindingNames.apply(join.getLeftArg()));
				} else if (parent instanceof LeftJoin leftJoin && leftJoin.getRightArg() == child) {
					retained.addAll(bindingNames.apply(leftJoin.getLeftArg()));
				} else if (parent instanceof Lateral lateral && lateral.getRightArg() == child) {
					// The right side of a lateral sees only its declared input names.
					retained.addAll(lateral.getRightInputBindingNames());
				}
				prospectiveGate = false;
				child = parent;
				parent = child.getParentNode();
			}
			return Filter.ConditionBindingScope.retain(retained);
		}
		return Filter.ConditionBindingScope.ALL;
	}

	/**
	 * Whether {@code node} executes inside a {@link SubQueryValueOperator}.
	 */
	public static boolean isPartOfSubQuery(QueryModelNode node) {
		// The node itself counts, so a SubQueryValueOperator passed in directly returns true.
		for (QueryModelNode current = node; current != null; current = current.getParentNode()) {
			if (current instanceof SubQueryValueOperator) {
				return true;
			}
		}
		return false;
	}
}
