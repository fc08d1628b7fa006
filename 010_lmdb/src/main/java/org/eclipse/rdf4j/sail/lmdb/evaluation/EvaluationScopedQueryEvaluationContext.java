/*
 * Splits a query evaluation context into two parts. Binding accessors, dataset, comparator and
 * active graph go to a replaceable structural context. Constants, blank nodes and NOW come from a
 * QueryScope that holds its own Minimal context. Views made by withStructuralContext share one
 * QueryScope, so they agree on NOW and on captured constants. NOW is computed once, optionally
 * passed through a capturer, and handed to a registrar at most once, whichever of getNow or
 * registrar installation happens second. All QueryScope state is guarded by its own monitor.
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
final class EvaluationScopedQueryEvaluationContext implements QueryEvaluationContext {
	private final QueryEvaluationContext structural;

	/**
	 * State shared by every view of one query, mutated only under synchronized(queryScope).
	 */
	private static final class QueryScope {
		final QueryEvaluationContext values;
		Consumer<Value> registrar;
		Function<Value, Value> capturer;
		Literal now;
		/**
		 * Stays true once NOW has been delivered, even after the registrar is cleared, so NOW is
		 * never delivered twice.
		 */
		boolean nowRegistered;

		QueryScope(QueryEvaluationContext structural, Function<Value, Value> capturer) {
			// The Minimal context is built while a fresh evaluation scope derived from the
			// structural blank-node allocation scope is active; leaving the try deactivates it.
			try (var scope = structural.getBlankNodeAllocationScope().newEvaluationScope().activate()) {
				values = new QueryEvaluationContext.Minimal((Dataset) null);
			}
			this.capturer = capturer;
		}
	}

	private final QueryScope queryScope;

	EvaluationScopedQueryEvaluationContext(QueryEvaluationContext structural) {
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

	EvaluationScopedQueryEvaluationContext withStructuralContext(QueryEvaluationContext replacement) {
		// The same structural context returns this; otherwise a new view shares the existing
		// QueryScope, keeping NOW and captured values consistent.
		return replacement == structural ? this : new EvaluationScopedQueryEvaluationContext(replacement, queryScope);
	}

	static QueryEvaluationContext create(QueryEvaluationContext structural, LmdbNativeEvaluationStrategy evaluator) {
		// Without an evaluator a standalone scope is created; otherwise the evaluator supplies the
		// context.
		return evaluator == null
				? new EvaluationScopedQueryEvaluationContext(structural)
				: evaluator.evaluationContext(structural);
	}

	/**
	 * Only the first non-null capturer is kept, including one given at construction; later calls
	 * are ignored.
	 */
	void installValueCapturer(Function<Value, Value> capturer) {
		synchronized (queryScope) {
			if (queryScope.capturer == null) {
				queryScope.capturer = capturer;
			}
		}
	}

	@Override
	public Value captureConstant(Value value, Function<Value, Value> allocator) {
		return queryScope.values.captureConstant(value, allocator);
	}

	@Override
	public Literal getNow() {
		synchronized (queryScope) {
			// The capturer is applied only when NOW is first computed, so a capturer installed
			// afterwards never affects it.
			if (queryScope.now == null) {
				queryScope.now = queryScope.values.getNow();
				if (queryScope.capturer != null) {
					queryScope.now =
							(Literal) queryScope.values.captureConstant(queryScope.now, queryScope.capturer);
				}
			}
			if (!queryScope.nowRegistered && queryScope.registrar != null) {
				queryScope.registrar.accept(queryScope.now);
				queryScope.nowRegistered = true;
			}
			return queryScope.now;
		}
	}

	/**
	 * A null registrar is ignored and an existing one is kept; if NOW was already computed it is
	 * delivered right away.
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

	/**
	 * nowRegistered is left as is, so a registrar installed later does not receive an already
	 * delivered NOW.
	 */
	void clearQueryScopedValueRegistrar() {
		synchronized (queryScope) {
			queryScope.registrar = null;
		}
	}

	@Override
	public BNode getOrCreateBNode(String nodeLabel, BindingSet bindingSet, ValueFactory valueFactory) {
		// Blank nodes come from the query-scoped context, not the structural one.
		return queryScope.values.getOrCreateBNode(nodeLabel, bindingSet, valueFactory);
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
	public boolean hasEnclosingProjection() {
		return structural.hasEnclosingProjection();
	}

	@Override
	public Consumer<MutableBindingSet> removeBinding(String bindingName) {
		return structural.removeBinding(bindingName);
	}

	@Override
	public Dataset getDataset() {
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
	public MutableBindingSet createBindingSet(BindingSet base) {
		return structural.createBindingSet(base);
	}

	@Override
	public Predicate<BindingSet> hasBinding(String bindingName) {
		return structural.hasBinding(bindingName);
	}

	@Override
	public Function<BindingSet, Binding> getBinding(String bindingName) {
		return structural.getBinding(bindingName);
	}

	@Override
	public Function<BindingSet, Value> getValue(String bindingName) {
		return structural.getValue(bindingName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> setBinding(String bindingName) {
		return structural.setBinding(bindingName);
	}

	@Override
	public BiConsumer<Value, MutableBindingSet> addBinding(String bindingName) {
		return structural.addBinding(bindingName);
	}
}
