/*
 * Wraps another evaluation context and replaces only the active graph, which is fixed at
 * construction. Every method overridden here other than getActiveGraph passes its arguments to the
 * delegate and returns the delegate's result unchanged. As a result, the binding-set factories,
 * the accessors, the blank-node scope, the dataset and the execution identity are the delegate's
 * own. Wrapping one of these contexts in another replaces the graph again, because the outer
 * wrapper never asks the inner one for it.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Comparator;
import java.util.Objects;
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

public final class ActiveGraphQueryEvaluationContext implements QueryEvaluationContext {

	/**
	 * Receives every call except the active-graph lookup; the wrapper keeps no binding or
	 * blank-node state of its own.
	 */
	private final QueryEvaluationContext delegate;
	private final QueryEvaluationContext.ActiveGraph activeGraph;

	public ActiveGraphQueryEvaluationContext(
			QueryEvaluationContext delegate,
			QueryEvaluationContext.ActiveGraph activeGraph) {
		// Both arguments are checked here, so a null fails at construction with a
		// NullPointerException naming the argument, not later at the first forwarded call.
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		this.activeGraph = Objects.requireNonNull(activeGraph, "activeGraph");
	}

	@Override
	public QueryEvaluationContext.ActiveGraph getActiveGraph() {
		// Returns the graph given to the constructor without consulting the delegate, so whatever
		// graph the delegate reports is hidden from callers of this view.
		return activeGraph;
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		// Substitution and correlated names come from the delegate, so switching the graph does
		// not change which variables are treated as substituted in path evaluation.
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
		// The delegate's allocation scope is shared, so changing the graph does not start a fresh
		// blank-node scope; blank nodes made under different graphs come from the same scope.
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public BNode getOrCreateBNode(String bindingName, BindingSet bindings, ValueFactory valueFactory) {
		// Forwarded as is, so a binding name and bindings get the blank node the delegate's scope
		// would give them under any graph.
		return delegate.getOrCreateBNode(bindingName, bindings, valueFactory);
	}

	@Override
	public MutableBindingSet createBindingSet() {
		// Binding sets are built by the delegate, so the hasBinding, getBinding, setBinding,
		// addBinding and removeBinding functions below, which also come from the delegate, apply
		// to them.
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
