/*
 * Wraps a context so that a fixed set of names is reported both as the substitution binding names
 * and as the correlated path binding names. All other overridden methods forward unchanged to the
 * delegate, including the active graph, the projection flag, blank-node handling, binding-set
 * creation and the accessors. Only the reported name sets differ; how values are stored and read
 * in binding sets is left to the delegate.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

final class BindingSubstitutionQueryEvaluationContext implements QueryEvaluationContext {

	/**
	 * Used for every call other than the two name-set lookups; the constructor does not check it
	 * for null.
	 */
	private final QueryEvaluationContext delegate;
	private final Set<String> substitutionBindingNames;

	BindingSubstitutionQueryEvaluationContext(
			QueryEvaluationContext delegate,
			Set<String> substitutionBindingNames) {
		this.delegate = delegate;
		// Snapshot taken with Set.copyOf: it is unmodifiable, it ignores later changes to the
		// caller's set, and it throws on a null set or a null element.
		this.substitutionBindingNames = Set.copyOf(substitutionBindingNames);
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return substitutionBindingNames;
	}

	@Override
	public Set<String> getCorrelatedPathBindingNames() {
		// The same set is returned as the substitution names, so every substitution name is also
		// treated as correlated. BindingSetQueryEvaluationContext, by contrast, intersects the
		// two.
		return substitutionBindingNames;
	}

	@Override
	public QueryEvaluationContext.ActiveGraph getActiveGraph() {
		// The active graph comes from the delegate, so wrapping in an
		// ActiveGraphQueryEvaluationContext either before or after this one still yields a single
		// graph.
		return delegate.getActiveGraph();
	}

	@Override
	public boolean hasEnclosingProjection() {
		return delegate.hasEnclosingProjection();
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
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public Object getExecutionIdentity() {
		return delegate.getExecutionIdentity();
	}

	@Override
	public boolean allowsDirectVariableReads() {
		return delegate.allowsDirectVariableReads();
	}

	@Override
	public boolean allowsPathStepReuse() {
		return delegate.allowsPathStepReuse();
	}

	@Override
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public BNode getOrCreateBNode(String bindingName, BindingSet bindings, ValueFactory valueFactory) {
		return delegate.getOrCreateBNode(bindingName, bindings, valueFactory);
	}

	@Override
	public MutableBindingSet createBindingSet() {
		// Binding sets are created by the delegate, so the accessors forwarded below operate on
		// the layout the delegate expects.
		return delegate.createBindingSet();
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		return delegate.createBindingSet(bindings);
	}

	@Override
	public Predicate<BindingSet> hasBinding(String bindingName) {
		return delegate.hasBinding(bindingName);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String bindingName) {
		return delegate.getBinding(bindingName);
	}

	@Override
	public Function<BindingSet, Value> getValue(String bindingName) {
		return delegate.getValue(bindingName);
	}

	@Override
	public QueryValueEvaluationStep prepareValueAccessor(String bindingName, ValueFactory valueFactory) {
		return delegate.prepareValueAccessor(bindingName, valueFactory);
	}

	@Override
	public ValueFactory blankNodeValueFactory(ValueFactory valueFactory, BlankNodeEffects effects) {
		return delegate.blankNodeValueFactory(valueFactory, effects);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String bindingName) {
		return delegate.setBinding(bindingName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String bindingName) {
		return delegate.addBinding(bindingName);
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String bindingName) {
		return delegate.removeBinding(bindingName);
	}
}
