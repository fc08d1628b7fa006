/*
 * A filter node holds one condition child over one argument, plus a scope value saying which
 * bindings that condition may read. The nested scope type has three kinds, told apart by its two
 * fields: AUTO has neither the flag nor names, ALL has the flag set, and a retained scope has a
 * name set. Scope values have final fields and an unmodifiable set, so clone keeps the same scope
 * while copying the condition.
 */
package org.eclipse.rdf4j.query.algebra;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Keeps the results of its argument for which the condition is true.
 */
public class Filter extends UnaryTupleOperator {

	private static final long serialVersionUID = 1L;

	/**
	 * The bindings that the condition of a filter may read: all bindings of the row, only a retained set of names, or
	 * (AUTO) whatever the filter's position decides.
	 */
	public static final class ConditionBindingScope implements Serializable {

		private static final long serialVersionUID = 1L;

		public static final ConditionBindingScope AUTO = new ConditionBindingScope(false, null);

		public static final ConditionBindingScope ALL = new ConditionBindingScope(true, null);

		private final boolean all;

		private final Set<String> bindingNames;

		private ConditionBindingScope(boolean all, Set<String> bindingNames) {
			this.all = all;
			this.bindingNames = bindingNames;
		}

		/**
		 * A scope that keeps only the given names.
		 */
		public static ConditionBindingScope retain(Set<String> bindingNames) {
			// Copies the names in their given order and wraps the copy as unmodifiable, so later
			// changes to the caller's set do not reach the scope. A scope retaining an empty set
			// is still distinct from AUTO, whose names are null.
			return new ConditionBindingScope(false, Collections.unmodifiableSet(new LinkedHashSet<>(bindingNames)));
		}

		public boolean isAuto() {
			// This is an identity test; it stays true for deserialized values only because
			// readResolve maps them back to the singleton.
			return this == AUTO;
		}

		public boolean retainsAllBindings() {
			return all;
		}

		/**
		 * The retained names; empty for AUTO and ALL.
		 */
		public Set<String> bindingNames() {
			return bindingNames == null ? Set.of() : bindingNames;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof ConditionBindingScope scope && all == scope.all
					&& Objects.equals(bindingNames, scope.bindingNames);
		}

		@Override
		public int hashCode() {
			return Objects.hash(all, bindingNames);
		}

		@Override
		public String toString() {
			// Yields AUTO, ALL, or for example retain[a, b] when a then b are retained.
			return isAuto() ? "AUTO" : all ? "ALL" : "retain" + bindingNames;
		}

		private Object readResolve() {
			// A value without names becomes the matching singleton again.
			return bindingNames != null ? this : all ? ALL : AUTO;
		}
	}

	private ValueExpr condition;

	private ConditionBindingScope conditionBindingScope = ConditionBindingScope.AUTO;

	public Filter(TupleExpr arg, ValueExpr condition) {
		super(arg);
		setCondition(condition);
	}

	public ValueExpr getCondition() {
		return condition;
	}

	public void setCondition(ValueExpr condition) {
		this.condition = adopt(condition);
	}

	public ConditionBindingScope getConditionBindingScope() {
		return conditionBindingScope;
	}

	public void setConditionBindingScope(ConditionBindingScope conditionBindingScope) {
		this.conditionBindingScope = Objects.requireNonNull(conditionBindingScope);
	}

	@Override
	public <X extends Exception> void visit(QueryModelVisitor<X> visitor) throws X {
		visitor.meet(this);
	}

	@Override
	public <X extends Exception> void visitChildren(QueryModelVisitor<X> visitor) throws X {
		// The condition is visited before the argument.
		condition.visit(visitor);
		super.visitChildren(visitor);
	}

	@Override
	public void replaceChildNode(QueryModelNode current, QueryModelNode replacement) {
		if (condition == current) {
			setCondition((ValueExpr) replacement);
		} else {
			super.replaceChildNode(current, replacement);
		}
	}

	@Override
	public String getSignature() {
		// The default AUTO scope adds nothing to the signature; any other scope is appended,
		// giving for example Filter ALL or Filter retain[x].
		return conditionBindingScope.isAuto() ? "Filter" : "Filter " + conditionBindingScope;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && condition.equals(((Filter) other).condition);
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ condition.hashCode();
	}

	@Override
	public Filter clone() {
		Filter copy = (Filter) super.clone();
		copy.setCondition(condition.clone());
		return copy;
	}
}
