/*
 * Wraps an existing query evaluation context so that algebra evaluation sees another dataset,
 * while all other query-level services still come from the wrapped context. Every method forwards
 * to the delegate except getDataset and hasEnclosingProjection, which return values fixed at
 * construction. Binding accessors, binding-set creation, blank-node allocation, the value
 * comparator and the NOW literal therefore stay shared with the delegate. Nodes and bindings made
 * through the wrapper come from the same sources as those made through the delegate.
 */
package org.eclipse.rdf4j.federated.evaluation;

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
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

/** Delegates query state while replacing only the dataset observed by algebra evaluation. */
final class DatasetQueryEvaluationContext implements QueryEvaluationContext {

	private final QueryEvaluationContext delegate;

	private final Dataset dataset;

	private final boolean enclosingProjection;

	DatasetQueryEvaluationContext(QueryEvaluationContext delegate, Dataset dataset) {
		// Reads the delegate's enclosing-projection flag once, here. Later changes in the delegate
		// are not followed by this wrapper.
		this(delegate, dataset, delegate.hasEnclosingProjection());
	}

	/**
	 * Only the delegate must be non-null. The dataset is stored as given and may be null.
	 */
	DatasetQueryEvaluationContext(QueryEvaluationContext delegate, Dataset dataset, boolean enclosingProjection) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		this.dataset = dataset;
		this.enclosingProjection = enclosingProjection;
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
	public ActiveGraph getActiveGraph() {
		return delegate.getActiveGraph();
	}

	@Override
	public boolean hasEnclosingProjection() {
		// Answers from the stored flag, not from the delegate, so the three-argument constructor
		// can set projection state independently of the dataset.
		return enclosingProjection;
	}

	@Override
	public Literal getNow() {
		return delegate.getNow();
	}

	@Override
	public Value captureConstant(Value value, Function<Value, Value> capture) {
		return delegate.captureConstant(value, capture);
	}

	@Override
	public Dataset getDataset() {
		// The one replaced value. Evaluation under this context reads this dataset, possibly null,
		// instead of the delegate's.
		return dataset;
	}

	@Override
	public Comparator<Value> getComparator() {
		return delegate.getComparator();
	}

	@Override
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		// Allocation scope and bnode creation both forward, so blank nodes requested through this
		// wrapper and through the delegate share one allocation state.
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public BNode getOrCreateBNode(String id, BindingSet anonymousNodeKey, ValueFactory factory) {
		return delegate.getOrCreateBNode(id, anonymousNodeKey, factory);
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
