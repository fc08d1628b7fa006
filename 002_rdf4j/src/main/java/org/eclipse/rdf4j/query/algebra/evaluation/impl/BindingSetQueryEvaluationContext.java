/*
 * Wraps an evaluation context so that copying a binding set keeps the graph frame parameters the
 * source carried. Every method forwards to the delegate except createBindingSet(BindingSet). That
 * method builds its own QueryBindingSet copy, then has GraphFrameBindings.preserve re-attach the
 * source's supplied parameters. The no-argument createBindingSet still comes from the delegate,
 * since a fresh set has no source whose state needs keeping.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

@InternalUseOnly
public final class BindingSetQueryEvaluationContext implements QueryEvaluationContext {

	/**
	 * Source of every answer except the copying createBindingSet; a null delegate is rejected at
	 * construction with NullPointerException.
	 */
	private final QueryEvaluationContext delegate;

	public BindingSetQueryEvaluationContext(QueryEvaluationContext delegate) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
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
	public Predicate<BindingSet> hasBinding(String variableName) {
		return delegate.hasBinding(variableName);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String variableName) {
		return delegate.getBinding(variableName);
	}

	@Override
	public Function<BindingSet, Value> getValue(String variableName) {
		return delegate.getValue(variableName);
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
	public MutableBindingSet createBindingSet() {
		return delegate.createBindingSet();
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		QueryBindingSet copy = new QueryBindingSet(bindings.size());
		// The loop copies only names and values, one pair per name the source reports. Any frame
		// state held by the source object is not transferred here, which is why preserve runs
		// afterwards.
		for (String name : bindings.getBindingNames()) {
			copy.setBinding(name, bindings.getValue(name));
		}
		// preserve lays the source's frame parameters over any the copy already carries. For
		// example, if the source carries supplied g=<x>, the result holds g=<x>: it is set
		// directly on the copy if the copy accepts frame state, and otherwise the copy is wrapped.
		// When neither side carries anything, the plain copy is returned.
		return GraphFrameBindings.preserve(bindings, copy);
	}
}
