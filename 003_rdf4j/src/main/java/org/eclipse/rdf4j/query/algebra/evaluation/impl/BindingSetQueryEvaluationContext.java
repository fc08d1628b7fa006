/*
 * Gives a view of another context that reads variables by name straight from a BindingSet and can
 * narrow the set of path substitution names. When no substitution set is given, the substitution
 * names and the enclosing-projection flag come from the delegate. Otherwise the view reports its
 * own copies, and the correlated names are cut down to those that are also substitutions.
 * createBindingSet(BindingSet) copies into a QueryBindingSet. prepareValueAccessor uses the
 * interface default only when the delegate permits direct variable reads.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.BlankNodeEffects;
import org.eclipse.rdf4j.query.Dataset;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.impl.BlankNodeAllocationScope;

/**
 * A view of another context that reads values directly from {@link BindingSet}s and can narrow the path substitution
 * names.
 */
@InternalUseOnly
public final class BindingSetQueryEvaluationContext implements QueryEvaluationContext {

	private final QueryEvaluationContext delegate;
	/**
	 * Null means "not narrowed": the delegate's substitution names and projection flag are
	 * reported instead of this view's own fields.
	 */
	private final Set<String> pathSubstitutions;
	/**
	 * Computed once, at construction. When pathSubstitutions is non-null, this set is a subset of
	 * it.
	 */
	private final Set<String> pathCorrelations;
	/**
	 * Read only when pathSubstitutions is non-null; otherwise hasEnclosingProjection asks the
	 * delegate.
	 */
	private final boolean enclosingPathProjection;

	public BindingSetQueryEvaluationContext(QueryEvaluationContext delegate) {
		// With no narrowing, this view changes only how values are read and how binding sets are
		// copied.
		this(delegate, null, false);
	}

	public BindingSetQueryEvaluationContext(
			QueryEvaluationContext delegate,
			Set<String> pathSubstitutions,
			boolean enclosingPathProjection) {
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		// Set.copyOf makes an unmodifiable snapshot, so later changes to the caller's set are not
		// seen; it throws on a null element.
		this.pathSubstitutions = pathSubstitutions == null ? null : Set.copyOf(pathSubstitutions);
		Set<String> correlations = delegate.getCorrelatedPathBindingNames();
		// Example: the delegate correlates {a, b} and the substitutions are {b, c}, so retained
		// becomes {b}. If every correlated name is already a substitution, the delegate's set is
		// reused without copying.
		if (pathSubstitutions != null && !pathSubstitutions.containsAll(correlations)) {
			Set<String> retained = new HashSet<>(correlations);
			retained.retainAll(pathSubstitutions);
			correlations = Set.copyOf(retained);
		}
		this.pathCorrelations = correlations;
		this.enclosingPathProjection = enclosingPathProjection;
	}

	@Override
	public QueryEvaluationContext.ActiveGraph getActiveGraph() {
		return delegate.getActiveGraph();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return pathSubstitutions == null ? delegate.getSubstitutionBindingNames() : pathSubstitutions;
	}

	@Override
	public Set<String> getCorrelatedPathBindingNames() {
		return pathCorrelations;
	}

	@Override
	public boolean hasEnclosingProjection() {
		// Example: built with a set {x} and false, this returns false even when the delegate has
		// an enclosing projection.
		return pathSubstitutions == null ? delegate.hasEnclosingProjection() : enclosingPathProjection;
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
	public Function<BindingSet, Value> getValue(String bindingName) {
		// Ignores the delegate's accessor and returns whatever BindingSet.getValue gives for the
		// name on the bindings it is handed.
		return bindings -> bindings.getValue(bindingName);
	}

	@Override
	public QueryValueEvaluationStep prepareValueAccessor(String bindingName, ValueFactory valueFactory) {
		// The default interface accessor is used only when the delegate allows direct reads;
		// otherwise the delegate's own prepared accessor is kept.
		return delegate.allowsDirectVariableReads()
				? QueryEvaluationContext.super.prepareValueAccessor(bindingName, valueFactory)
				: delegate.prepareValueAccessor(bindingName, valueFactory);
	}

	@Override
	public ValueFactory blankNodeValueFactory(ValueFactory valueFactory, BlankNodeEffects effects) {
		return delegate.blankNodeValueFactory(valueFactory, effects);
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		int size = bindings.size();
		// Capacity rule: a size of 0 gets 1 slot, a size of 1 gets 2, and any larger size gets
		// exactly that many.
		QueryBindingSet copy = new QueryBindingSet(size < 2 ? size + 1 : size);
		// This is an exact class check, so a subclass of QueryBindingSet takes the name-by-name
		// path below. A plain QueryBindingSet is copied with addAll and returned without passing
		// through GraphFrameBindings.preserve.
		if (bindings.getClass() == QueryBindingSet.class) {
			copy.addAll(bindings);
			return copy;
		}
		// Any other implementation is copied one name at a time using getBindingNames and
		// getValue. The result is then passed to GraphFrameBindings.preserve together with the
		// source.
		for (String name : bindings.getBindingNames()) {
			copy.setBinding(name, bindings.getValue(name));
		}
		return GraphFrameBindings.preserve(bindings, copy);
	}
}
