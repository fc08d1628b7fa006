/*
 * Wraps another QueryEvaluationContext and forwards every call to it, except hasBinding,
 * getBinding and getValue, which consult a QueryWideVarLayout. For a variable the layout knows,
 * those three return lambdas that read a SlotBindingSetView directly by its query-wide index when
 * the view was built against this same layout instance, and otherwise use the delegate's accessor.
 * layoutOf recovers the layout from a context, unwrapping SlotAwareQueryEvaluationContext layers,
 * so callers can tell whether slot-indexed access is available.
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

@Experimental
final class LmdbQueryEvaluationContext implements QueryEvaluationContext {

	private final QueryEvaluationContext delegate;
	/**
	 * Query-wide variable numbering; binding set views are matched against it by reference
	 * identity, not equality.
	 */
	private final QueryWideVarLayout layout;

	LmdbQueryEvaluationContext(QueryEvaluationContext delegate, QueryWideVarLayout layout) {
		this.delegate = delegate;
		this.layout = layout;
	}

	/**
	 * Recurses through any depth of SlotAwareQueryEvaluationContext wrappers; any other context
	 * type yields null, so callers must handle the no-layout case.
	 */
	static QueryWideVarLayout layoutOf(QueryEvaluationContext context) {
		if (context instanceof LmdbQueryEvaluationContext) {
			return ((LmdbQueryEvaluationContext) context).layout;
		}
		if (context instanceof SlotAwareQueryEvaluationContext) {
			return layoutOf(((SlotAwareQueryEvaluationContext) context).delegate());
		}
		return null;
	}

	QueryEvaluationContext delegate() {
		return delegate;
	}

	QueryWideVarLayout layout() {
		return layout;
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
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return delegate.getBlankNodeAllocationScope();
	}

	@Override
	public QueryEvaluationContext.ActiveGraph getActiveGraph() {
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
	public Dataset getDataset() {
		return delegate.getDataset();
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
		// A negative index means the layout has no slot for this variable, so the delegate's
		// predicate is returned as is and no per-row type check is added.
		int queryIndex = layout.indexOf(variableName);
		if (queryIndex < 0) {
			return delegate.hasBinding(variableName);
		}
		// The fallback is built once, outside the lambda, so the delegate is not asked again for
		// each tested binding set.
		Predicate<BindingSet> fallback = delegate.hasBinding(variableName);
		// The identity check ensures the query index is only applied to views that use this exact
		// numbering; views from another layout and plain BindingSets both go through the delegate.
		return bs -> bs instanceof SlotBindingSetView
				&& ((SlotBindingSetView) bs).queryLayout() == layout
						? ((SlotBindingSetView) bs).hasBindingByQueryIndex(queryIndex)
						: fallback.test(bs);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String variableName) {
		int queryIndex = layout.indexOf(variableName);
		if (queryIndex < 0) {
			return delegate.getBinding(variableName);
		}
		// Same split as hasBinding: the delegate accessor is resolved once and used only for
		// binding sets that are not views over this layout.
		Function<BindingSet, Binding> fallback = delegate.getBinding(variableName);
		return bs -> bs instanceof SlotBindingSetView
				&& ((SlotBindingSetView) bs).queryLayout() == layout
						? ((SlotBindingSetView) bs).bindingByQueryIndex(queryIndex)
						: fallback.apply(bs);
	}

	@Override
	public Function<BindingSet, Value> getValue(String variableName) {
		int queryIndex = layout.indexOf(variableName);
		if (queryIndex < 0) {
			return delegate.getValue(variableName);
		}
		// A view over this layout answers by index directly, without building a Binding first.
		Function<BindingSet, Value> fallback = delegate.getValue(variableName);
		return bs -> bs instanceof SlotBindingSetView
				&& ((SlotBindingSetView) bs).queryLayout() == layout
						? ((SlotBindingSetView) bs).valueByQueryIndex(queryIndex)
						: fallback.apply(bs);
	}
}
