/*
 * Pins one ActiveGraph onto an existing evaluation context. getActiveGraph answers with the graph
 * given at construction, and every other method forwards unchanged to the wrapped context. As a
 * result, binding accessors, binding-set creation, blank-node allocation, the comparator, the
 * dataset and the now literal all behave exactly as the delegate's, and only the reported graph
 * differs. Wrapping again with another graph shadows this one, because the outer wrapper never
 * asks its delegate for the graph.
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
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

public final class ActiveGraphQueryEvaluationContext implements QueryEvaluationContext {

	/**
	 * Receives every call except getActiveGraph; it is never null, because the constructor checks
	 * it.
	 */
	private final QueryEvaluationContext delegate;
	/**
	 * Returned as is on every getActiveGraph call, whatever graph the delegate itself would
	 * report.
	 */
	private final ActiveGraph activeGraph;

	/**
	 * Both arguments are required: a null for either throws NullPointerException with the
	 * parameter's name as its message, so no wrapper can exist with a missing part.
	 */
	public ActiveGraphQueryEvaluationContext(QueryEvaluationContext delegate, ActiveGraph activeGraph) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		this.activeGraph = Objects.requireNonNull(activeGraph, "activeGraph");
	}

	@Override
	public ActiveGraph getActiveGraph() {
		return activeGraph;
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		// Forwarded as is, like every remaining method. The binding accessor and setter functions
		// built by the delegate are handed back unwrapped, so later calls through them go straight
		// to the delegate's logic.
		return delegate.getSubstitutionBindingNames();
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
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public BNode getOrCreateBNode(String label, BindingSet bindings, ValueFactory factory) {
		return delegate.getOrCreateBNode(label, bindings, factory);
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
	public Predicate<BindingSet> hasBinding(String name) {
		return delegate.hasBinding(name);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String name) {
		return delegate.getBinding(name);
	}

	@Override
	public Function<BindingSet, Value> getValue(String name) {
		return delegate.getValue(name);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String name) {
		return delegate.setBinding(name);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String name) {
		return delegate.addBinding(name);
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String name) {
		return delegate.removeBinding(name);
	}
}
