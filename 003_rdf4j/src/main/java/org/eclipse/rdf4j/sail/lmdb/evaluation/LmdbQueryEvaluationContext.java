/*
 * Wraps another evaluation context and forwards almost every call to it, but answers binding
 * lookups from slots for variables that the query-wide layout knows. For such a variable,
 * hasBinding, getBinding and getValue return accessors that read straight from a
 * SlotBindingSetView built on this same layout object; any other binding set goes to the
 * delegate's own accessor. layoutOf finds the layout by unwrapping SlotAwareQueryEvaluationContext
 * wrappers. getValue and prepareValueAccessor take the slot path only when the delegate allows
 * direct variable reads.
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
final class LmdbQueryEvaluationContext implements QueryEvaluationContext {
    /**
     * Receives every call that the layout cannot answer, and supplies the fallback accessors.
     */
    private final QueryEvaluationContext delegate;
    /**
     * Maps variable names to query indexes; a negative index from indexOf means the variable has
     * no slot.
     */
    private final QueryWideVarLayout layout;

    LmdbQueryEvaluationContext(QueryEvaluationContext delegate, QueryWideVarLayout layout) {
        this.delegate = delegate;
        this.layout = layout;
    }

    /**
     * Unwraps recursively. For example, Slot(Slot(Lmdb)) recurses twice and returns the inner
     * layout, and a chain with no LmdbQueryEvaluationContext returns null.
     */
    static QueryWideVarLayout layoutOf(QueryEvaluationContext context) {
        if (context instanceof LmdbQueryEvaluationContext native_) {
            return native_.layout;
        }
        if (context instanceof SlotAwareQueryEvaluationContext slotContext) {
            return layoutOf(slotContext.delegate());
        }
        return null;
    }

    QueryEvaluationContext delegate() {
        return delegate;
    }

    QueryWideVarLayout layout() {
        return layout;
    }

    /**
     * From here through addBinding every method forwards unchanged; only hasBinding, getBinding,
     * prepareValueAccessor and getValue add behaviour.
     */
    @Override
    public Literal getNow() {
        return delegate.getNow();
    }

    @Override
    public Value captureConstant(Value value, Function<Value, Value> capturer) {
        return delegate.captureConstant(value, capturer);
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
    public Dataset getDataset() {
        return delegate.getDataset();
    }

    @Override
    public Comparator<Value> getComparator() {
        return delegate.getComparator();
    }

    @Override
    public BNode getOrCreateBNode(String nodeLabel, BindingSet bindings,
            ValueFactory valueFactory) {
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
        // The index is resolved once, when the accessor is prepared, so the returned predicate
        // does no name lookup per row.
        int queryIndex = layout.indexOf(variableName);
        if (queryIndex < 0) {
            return delegate.hasBinding(variableName);
        }

        // The fallback is prepared eagerly and handles any binding set that is not a slot view. It
        // also handles a view whose layout is equal but not the same object, because the check
        // uses ==.
        Predicate<BindingSet> fallback = delegate.hasBinding(variableName);
        return bs -> bs instanceof SlotBindingSetView view
                && view.queryLayout() == layout
                        ? view.hasBindingByQueryIndex(queryIndex)
                        : fallback.test(bs);
    }

    @Override
    public Function<BindingSet, Binding> getBinding(String variableName) {
        int queryIndex = layout.indexOf(variableName);
        if (queryIndex < 0) {
            return delegate.getBinding(variableName);
        }

        Function<BindingSet, Binding> fallback = delegate.getBinding(variableName);
        // Same dispatch as hasBinding: a matching slot view is read by index, and anything else
        // goes to the delegate.
        return bs -> bs instanceof SlotBindingSetView view
                && view.queryLayout() == layout
                        ? view.bindingByQueryIndex(queryIndex)
                        : fallback.apply(bs);
    }

    @Override
    public QueryValueEvaluationStep prepareValueAccessor(String name,
            ValueFactory valueFactory) {
        // When direct reads are allowed, the interface's default implementation is used instead of
        // the delegate's; otherwise the call is forwarded unchanged.
        return delegate.allowsDirectVariableReads() ? QueryEvaluationContext.super.prepareValueAccessor(name,
                valueFactory)
                : delegate.prepareValueAccessor(name, valueFactory);
    }

    @Override
    public Function<BindingSet, Value> getValue(String variableName) {
        // Unlike hasBinding and getBinding, value reads skip the slot shortcut entirely when the
        // delegate disallows direct reads.
        if (!delegate.allowsDirectVariableReads()) {
            return delegate.getValue(variableName);
        }

        int queryIndex = layout.indexOf(variableName);
        if (queryIndex < 0) {
            return delegate.getValue(variableName);
        }

        Function<BindingSet, Value> fallback = delegate.getValue(variableName);
        // The identity check on the layout keeps a view's indexes from being read through a
        // different layout's numbering.
        return bs -> bs instanceof SlotBindingSetView view
                && view.queryLayout() == layout
                        ? view.valueByQueryIndex(queryIndex)
                        : fallback.apply(bs);
    }
}
