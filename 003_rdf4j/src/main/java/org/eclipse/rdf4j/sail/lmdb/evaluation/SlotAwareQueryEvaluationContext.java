/*
 * Wraps another QueryEvaluationContext and forwards every call to it, except reads of variables
 * that the plan layout maps to a slot. For those variables, hasBinding, getBinding and getValue
 * look up the slot once, when the accessor is built. At each call, the accessor reads by slot
 * index if the binding set is a SlotBindingSetView built on this same layout, and otherwise calls
 * the delegate's own accessor. getValue also requires the delegate to allow direct variable reads.
 * Writes, removals and binding-set creation always go to the delegate.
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
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

@Experimental
final class SlotAwareQueryEvaluationContext implements QueryEvaluationContext {
	/**
	 * Answers every call that is not served from slots, and supplies the fallback accessors.
	 */
	private final QueryEvaluationContext delegate;
	/**
	 * Compared by reference with each view's layout, so a view built on a different layout
	 * instance uses the fallback path even if the layouts are equal.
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
	public boolean allowsDirectVariableReads() {
		return delegate.allowsDirectVariableReads();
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
	public Object getExecutionIdentity() {
		return delegate.getExecutionIdentity();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return delegate.getSubstitutionBindingNames();
	}

	@Override
	public Set<String> getCorrelatedPathBindingNames() {
		return delegate.getCorrelatedPathBindingNames();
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
		// A null slot means the layout has no entry for the variable, so the delegate's predicate
		// is returned unchanged and calls pay no instanceof check.
		Integer slot = planLayout.slot(variableName);
		if (slot == null) {
			return delegate.hasBinding(variableName);
		}
		// Unboxed once here so the lambda captures a plain int rather than unboxing on every test.
		int index = slot;
		// Built eagerly, outside the lambda, so each test of a non-view binding set does not ask
		// the delegate for a new predicate.
		Predicate<BindingSet> fallback = delegate.hasBinding(variableName);
		// slot lookup only for views built on this same plan layout
		return bs -> {
			if (bs instanceof SlotBindingSetView && ((SlotBindingSetView) bs).planLayout() == planLayout) {
				return ((SlotBindingSetView) bs).hasBindingBySlot(index);
			}
			return fallback.test(bs);
		};
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String variableName) {
		Integer slot = planLayout.slot(variableName);
		if (slot == null) {
			return delegate.getBinding(variableName);
		}
		int index = slot;
		Function<BindingSet, Binding> fallback = delegate.getBinding(variableName);
		// Same dispatch as hasBinding: for example, a variable at slot 3 read from a view on this
		// layout returns bindingBySlot(3), and any other binding set goes to the delegate's
		// function.
		return bs -> {
			if (bs instanceof SlotBindingSetView && ((SlotBindingSetView) bs).planLayout() == planLayout) {
				return ((SlotBindingSetView) bs).bindingBySlot(index);
			}
			return fallback.apply(bs);
		};
	}

	@Override
	public QueryValueEvaluationStep prepareValueAccessor(String name, ValueFactory factory) {
		// When the delegate allows direct reads, the interface's default implementation is used
		// instead of the delegate's override. Otherwise the delegate prepares the accessor itself.
		return delegate.allowsDirectVariableReads()
				? QueryEvaluationContext.super.prepareValueAccessor(name, factory)
				: delegate.prepareValueAccessor(name, factory);
	}

	@Override
	public Function<BindingSet, Value> getValue(String variableName) {
		// This check comes before the slot lookup, so a delegate that forbids direct reads always
		// handles value reads itself, even for slotted variables.
		if (!delegate.allowsDirectVariableReads()) {
			return delegate.getValue(variableName);
		}
		Integer slot = planLayout.slot(variableName);
		if (slot == null) {
			return delegate.getValue(variableName);
		}
		int index = slot;
		Function<BindingSet, Value> fallback = delegate.getValue(variableName);
		return bs -> {
			// A view on this layout answers from its slot without going through the Binding
			// lookup. Any other binding set, including a view on another layout, uses the
			// delegate's reader.
			if (bs instanceof SlotBindingSetView && ((SlotBindingSetView) bs).planLayout() == planLayout) {
				return ((SlotBindingSetView) bs).valueBySlot(index);
			}
			return fallback.apply(bs);
		};
	}
}
