/*
 * Wraps a query evaluation context and forwards every call to it, except the three binding
 * accessors, which read by slot for rows shaped by one plan layout. Each accessor looks up the
 * variable's slot once, when the accessor is built. At call time, it reads by slot if the binding
 * set is a SlotBindingSetView with this very layout; otherwise it uses the delegate's accessor.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

/**
 * Query-plan-scoped {@link QueryEvaluationContext} that reads bindings by slot when the current {@link BindingSet} is a
 * {@link SlotBindingSetView} from the matching plan layout.
 */
@Experimental
final class SlotAwareQueryEvaluationContext implements QueryEvaluationContext {

	private final QueryEvaluationContext delegate;
	/**
	 * Matched by identity against a view's layout, because a slot number is only meaningful within
	 * the layout that assigned it.
	 */
	private final NativeSlotLayout planLayout;

	SlotAwareQueryEvaluationContext(QueryEvaluationContext delegate, NativeSlotLayout planLayout) {
		this.delegate = delegate;
		this.planLayout = planLayout;
	}

	QueryEvaluationContext delegate() {
		return delegate;
	}

	NativeSlotLayout planLayout() {
		return planLayout;
	}

	@Override
	public Literal getNow() {
		return delegate.getNow();
	}

	@Override
	public Value captureConstant(Value value, Function<Value, Value> capturer) {
		return delegate.captureConstant(value, capturer);
	}

	@Override
	public Dataset getDataset() {
		return delegate.getDataset();
	}

	@Override
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public ActiveGraph getActiveGraph() {
		return delegate.getActiveGraph();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return delegate.getSubstitutionBindingNames();
	}

	@Override
	public boolean hasEnclosingProjection() {
		return delegate.hasEnclosingProjection();
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String variableName) {
		return delegate.removeBinding(variableName);
	}

	@Override
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public BNode getOrCreateBNode(String nodeLabel, BindingSet bindings, ValueFactory valueFactory) {
		return delegate.getOrCreateBNode(nodeLabel, bindings, valueFactory);
	}

	@Override
	public MutableBindingSet createBindingSet() {
		return delegate.createBindingSet();
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		return delegate.createBindingSet(bindings);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String variableName) {
		return delegate.setBinding(variableName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String variableName) {
		return delegate.addBinding(variableName);
	}

	@Override
	public Predicate<BindingSet> hasBinding(String variableName) {
		Integer slot = planLayout.slot(variableName);
		// Variables outside the layout get the delegate's accessor unchanged, with no per-call
		// type check.
		if (slot == null) {
			return delegate.hasBinding(variableName);
		}
		int s = slot;
		// The fallback is built up front, so binding sets of other kinds or other layouts still
		// resolve by name without building an accessor on each call.
		Predicate<BindingSet> fallback = delegate.hasBinding(variableName);
		return bs -> {
			// Reference equality decides here. A view with a different layout object, even one
			// that compares equal, goes through the fallback.
			if (bs instanceof SlotBindingSetView v && v.planLayout() == planLayout) {
				return v.hasBindingBySlot(s);
			}
			return fallback.test(bs);
		};
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String variableName) {
		Integer slot = planLayout.slot(variableName);
		// Same scheme as hasBinding, returning the Binding from the slot when the layout matches.
		if (slot == null) {
			return delegate.getBinding(variableName);
		}
		int s = slot;
		Function<BindingSet, Binding> fallback = delegate.getBinding(variableName);
		return bs -> {
			if (bs instanceof SlotBindingSetView v && v.planLayout() == planLayout) {
				return v.bindingBySlot(s);
			}
			return fallback.apply(bs);
		};
	}

	@Override
	public Function<BindingSet, Value> getValue(String variableName) {
		Integer slot = planLayout.slot(variableName);
		// Same scheme as hasBinding, returning only the Value from the slot when the layout
		// matches.
		if (slot == null) {
			return delegate.getValue(variableName);
		}
		int s = slot;
		Function<BindingSet, Value> fallback = delegate.getValue(variableName);
		return bs -> {
			if (bs instanceof SlotBindingSetView v && v.planLayout() == planLayout) {
				return v.valueBySlot(s);
			}
			return fallback.apply(bs);
		};
	}
}
