/*
 * Wraps a structural QueryEvaluationContext and forwards structural calls (dataset, comparator,
 * binding accessors) to it, while NOW, blank nodes and captured constants come from a QueryScope.
 * withStructuralContext makes contexts that share one QueryScope, so every derived context sees
 * the same NOW, the same blank-node scope and the same execution identity. The scope's mutable
 * fields are only changed while synchronized on the scope. An installed registrar receives NOW at
 * most once per scope, whether it is installed before or after NOW is first read.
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

/**
 * Execution-local context: structural services are delegated to a wrapped context, while query-scoped values (NOW,
 * blank nodes, captured constants) live in a scope shared by all contexts derived from it.
 */
@Experimental
final class EvaluationScopedQueryEvaluationContext implements QueryEvaluationContext {

	/**
	 * The values context is built while a new evaluation scope of the structural context's
	 * blank-node allocation scope is active; it has no dataset.
	 */
	private static final class QueryScope {
		final QueryEvaluationContext values;
		/**
		 * First non-null registrar wins; it receives NOW.
		 */
		Consumer<Value> registrar;
		/**
		 * Applied to NOW only if it is set when NOW is first computed.
		 */
		Function<Value, Value> capturer;
		Literal now;
		/**
		 * Stays true once NOW has been delivered, even after the registrar is cleared.
		 */
		boolean nowRegistered;

		QueryScope(QueryEvaluationContext structural, Function<Value, Value> capturer) {
			try (BlankNodeAllocationScope.Activation ignored = structural
					.getBlankNodeAllocationScope()
					.newEvaluationScope()
					.activate()) {
				values = new Minimal((Dataset) null);
			}
			this.capturer = capturer;
		}
	}

	private final QueryEvaluationContext structural;
	private final QueryScope queryScope;

	EvaluationScopedQueryEvaluationContext(QueryEvaluationContext structural) {
		// No capturer yet; installValueCapturer may add one later.
		this(structural, new QueryScope(structural, null));
	}

	EvaluationScopedQueryEvaluationContext(QueryEvaluationContext structural,
			Function<Value, Value> valueCapturer) {
		this(structural, new QueryScope(structural, valueCapturer));
	}

	private EvaluationScopedQueryEvaluationContext(QueryEvaluationContext structural, QueryScope queryScope) {
		this.structural = structural;
		this.queryScope = queryScope;
	}

	EvaluationScopedQueryEvaluationContext withStructuralContext(QueryEvaluationContext context) {
		// Same structural context returns this; otherwise a new wrapper shares this query scope.
		return context == structural
				? this
				: new EvaluationScopedQueryEvaluationContext(context, queryScope);
	}

	static QueryEvaluationContext create(QueryEvaluationContext structural,
			LmdbNativeEvaluationStrategy strategy) {
		// A strategy, when given, supplies its own context.
		return strategy == null
				? new EvaluationScopedQueryEvaluationContext(structural)
				: strategy.evaluationContext(structural);
	}

	/**
	 * Only the first capturer is kept; later calls are ignored.
	 */
	void installValueCapturer(Function<Value, Value> capturer) {
		synchronized (queryScope) {
			if (queryScope.capturer == null) {
				queryScope.capturer = capturer;
			}
		}
	}

	@Override
	public Value captureConstant(Value value, Function<Value, Value> capturer) {
		return queryScope.values.captureConstant(value, capturer);
	}

	@Override
	public Literal getNow() {
		synchronized (queryScope) {
			// NOW is computed once per scope and then cached; a capturer installed after this does
			// not change the cached value.
			if (queryScope.now == null) {
				queryScope.now = queryScope.values.getNow();
				if (queryScope.capturer != null) {
					queryScope.now = (Literal) queryScope.values.captureConstant(
							queryScope.now,
							queryScope.capturer);
				}
			}
			// A registrar installed earlier receives NOW here on the first read.
			if (!queryScope.nowRegistered && queryScope.registrar != null) {
				queryScope.registrar.accept(queryScope.now);
				queryScope.nowRegistered = true;
			}
			return queryScope.now;
		}
	}

	/**
	 * Null is ignored. If NOW was already computed and not yet delivered, the registrar receives
	 * it right away.
	 */
	void installQueryScopedValueRegistrar(Consumer<Value> registrar) {
		if (registrar == null) {
			return;
		}
		synchronized (queryScope) {
			if (queryScope.registrar == null) {
				queryScope.registrar = registrar;
			}
			if (!queryScope.nowRegistered && queryScope.now != null && queryScope.registrar != null) {
				queryScope.registrar.accept(queryScope.now);
				queryScope.nowRegistered = true;
			}
		}
	}

	void clearQueryScopedValueRegistrar() {
		synchronized (queryScope) {
			// nowRegistered is not reset, so a registrar installed later will not receive NOW
			// again.
			queryScope.registrar = null;
		}
	}

	@Override
	public BNode getOrCreateBNode(String nodeLabel, BindingSet bindings, ValueFactory valueFactory) {
		return queryScope.values.getOrCreateBNode(nodeLabel, bindings, valueFactory);
	}

	@Override
	public Object getExecutionIdentity() {
		// The shared scope, so every derived context reports the same identity.
		return queryScope;
	}

	@Override
	public boolean allowsDirectVariableReads() {
		return structural.allowsDirectVariableReads();
	}

	@Override
	public BlankNodeAllocationScope getBlankNodeAllocationScope() {
		return queryScope.values.getBlankNodeAllocationScope();
	}

	@Override
	public ActiveGraph getActiveGraph() {
		return structural.getActiveGraph();
	}

	@Override
	public Set<String> getSubstitutionBindingNames() {
		return structural.getSubstitutionBindingNames();
	}

	@Override
	public Set<String> getCorrelatedPathBindingNames() {
		return structural.getCorrelatedPathBindingNames();
	}

	@Override
	public boolean hasEnclosingProjection() {
		return structural.hasEnclosingProjection();
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String variableName) {
		return structural.removeBinding(variableName);
	}

	@Override
	public org.eclipse.rdf4j.query.Dataset getDataset() {
		return structural.getDataset();
	}

	@Override
	public Comparator<Value> getComparator() {
		return structural.getComparator();
	}

	@Override
	public MutableBindingSet createBindingSet() {
		return structural.createBindingSet();
	}

	@Override
	public MutableBindingSet createBindingSet(BindingSet bindings) {
		return structural.createBindingSet(bindings);
	}

	@Override
	public Predicate<BindingSet> hasBinding(String variableName) {
		return structural.hasBinding(variableName);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String variableName) {
		return structural.getBinding(variableName);
	}

	@Override
	public QueryValueEvaluationStep prepareValueAccessor(String name, ValueFactory factory) {
		// When direct variable reads are allowed, the interface default is used; otherwise the
		// structural context prepares the accessor.
		return structural.allowsDirectVariableReads()
				? QueryEvaluationContext.super.prepareValueAccessor(name, factory)
				: structural.prepareValueAccessor(name, factory);
	}

	@Override
	public Function<BindingSet, Value> getValue(String variableName) {
		return structural.getValue(variableName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String variableName) {
		return structural.setBinding(variableName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String variableName) {
		return structural.addBinding(variableName);
	}
}
