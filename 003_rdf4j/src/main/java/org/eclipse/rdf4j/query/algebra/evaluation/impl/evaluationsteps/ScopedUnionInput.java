/*
 * Keeps the values one operand received from outside, so nested operators can strip them or add
 * them back per row. open captures from the incoming bindings every name the layout lists that the
 * entry set does not bind, then evaluates the step inside call, which makes this instance the
 * thread's current scope. The returned iteration re-enters call on each hasNext, next, close and
 * cancellation, so static helpers such as argument, filterInput and projectionParent find the
 * right scope through current(). Scopes nest, because each instance records the scope that was
 * current when it was built.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.evaluationsteps;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IndexReportingIterator;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.Projection;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.Union;
import org.eclipse.rdf4j.query.algebra.ValueExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryValueEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.algebra.evaluation.util.QueryEvaluationUtility;

/**
 * Private-input scope for one Union operand. The active scope is tracked per thread while its iteration is driven.
 */
@InternalUseOnly
public final class ScopedUnionInput {

	/**
	 * Scope current on this thread. Only call sets and restores it, so it is non-null only while
	 * work runs through open or a ScopedIteration.
	 */
	private static final ThreadLocal<ScopedUnionInput> CURRENT = new ThreadLocal<>();
	/**
	 * Shared counter that gives each instance with row scopes a distinct positive id. Instances
	 * without row scopes use 0.
	 */
	private static final AtomicLong ROW_SCOPE_IDS = new AtomicLong();

	/**
	 * Of these three sets, only parameters is read here, and open captures it.
	 */
	record Scope(Set<String> parameters, Set<String> left, Set<String> right) {
	}

	/**
	 * argument strips the withheld names. scalarReads maps an expression to the names that
	 * prepareScalar and filterInput add back.
	 */
	record RowScope(Set<String> withheld, Map<ValueExpr, Set<String>> scalarReads) {
	}

	record Layout(Map<Union, Scope> unions, Map<Projection, Set<String>> projections,
			Map<TupleExpr, RowScope> rowScopes) {
	}

	private final BindingSet entry;
	private final Layout layout;
	private final QueryEvaluationContext context;
	/**
	 * Captured name to value. putIfAbsent keeps the first value seen, and restrict removes a
	 * binding only while it still equals this value.
	 */
	private final Map<String, Value> supplied = new HashMap<>();
	/**
	 * Scope that was current at construction. This forms the chain that tracksClearedSiblingInputs
	 * and clearedByAssignment walk, innermost first.
	 */
	private final ScopedUnionInput enclosing;
	private final long rowScope;

	ScopedUnionInput(BindingSet entry, Layout layout, QueryEvaluationContext context) {
		this.entry = entry;
		this.layout = layout;
		this.context = context;
		// Runs before this instance is installed, so it records the outer scope and not itself.
		this.enclosing = current();
		this.rowScope = hasRowScopes() ? ROW_SCOPE_IDS.incrementAndGet() : 0L;
	}

	static ScopedUnionInput current() {
		return CURRENT.get();
	}

	Scope scope(Union union) {
		return layout.unions().get(union);
	}

	boolean hasRowScopes() {
		return !layout.rowScopes().isEmpty();
	}

	public static boolean tracksClearedSiblingInputs() {
		for (ScopedUnionInput active = current(); active != null; active = active.enclosing) {
			if (active.hasRowScopes()) {
				return true;
			}
		}
		return false;
	}

	public static void clearedByAssignment(MutableBindingSet row, String name) {
		for (ScopedUnionInput active = current(); active != null; active = active.enclosing) {
			// Marks the name as cleared in the row under each supplying scope's row id, so
			// supplyScalar will not add the captured value back later.
			if (active.hasRowScopes() && active.supplied.containsKey(name)) {
				GraphFrameBindings.markSiblingInputCleared(row, active.rowScope, name);
			}
		}
	}

	public static boolean hasRowScope(TupleExpr owner) {
		ScopedUnionInput active = current();
		// Only the innermost scope is consulted, not the enclosing chain.
		return active != null && active.layout.rowScopes().containsKey(owner);
	}

	/** Removes the owner's withheld inputs that still carry the values supplied to this scope. */
	public static BindingSet argument(TupleExpr owner, BindingSet bindings) {
		ScopedUnionInput active = current();
		RowScope scope = active == null ? null : active.layout.rowScopes().get(owner);
		// With an empty retained set, every withheld name whose value still matches the captured
		// one is removed.
		return scope == null ? bindings : active.restrict(bindings, scope.withheld(), Set.of());
	}

	/** Injects field-scoped scalar inputs immediately before mapping-aware scalar evaluation. */
	public static BiFunction<BindingSet, BindingSet, Value> prepareScalar(TupleExpr owner, ValueExpr expression,
			QueryValueEvaluationStep step) {
		// Expressions without mapping-parameterized evaluation ignore the input argument and
		// evaluate the bindings unchanged.
		return QueryEvaluationUtility.usesMappingParameterizedEvaluation(expression)
				? (bindings, input) -> step.evaluate(scalar(owner, expression, bindings, input))
				: (bindings, input) -> step.evaluate(bindings);
	}

	private static BindingSet scalar(TupleExpr owner, ValueExpr expression, BindingSet bindings, BindingSet input) {
		ScopedUnionInput active = current();
		RowScope scope = active == null ? null : active.layout.rowScopes().get(owner);
		Set<String> names = scope == null ? null : scope.scalarReads().get(expression);
		// The same bindings serve both as the source for the cleared check and as the row that
		// gets values added.
		return names == null || input == null ? bindings : active.supplyScalar(names, input, bindings, bindings);
	}

	/** Adds field-scoped scalar inputs to each row after the retain function has been applied. */
	public static Function<BindingSet, BindingSet> filterInput(TupleExpr owner, ValueExpr expression,
			BindingSet invocation, Function<BindingSet, BindingSet> retain) {
		ScopedUnionInput active = current();
		RowScope scope = active == null ? null : active.layout.rowScopes().get(owner);
		Set<String> names = scope == null ? null : scope.scalarReads().get(expression);
		// The cleared check reads the original row, while values are added to the row that retain
		// produced. The values themselves come from invocation.
		return names == null ? retain : row -> active.supplyScalar(names, invocation, row, retain.apply(row));
	}

	private BindingSet supplyScalar(Set<String> names, BindingSet invocation, BindingSet source,
			BindingSet row) {
		MutableBindingSet selected = null;
		for (String name : names) {
			// Only names this scope captured are eligible, and the value is read from invocation,
			// not from supplied.
			Value value = supplied.containsKey(name) ? invocation.getValue(name) : null;
			// A name is added only if the row lacks it and it is not marked cleared under this
			// scope's id, so an assignment in the operand wins.
			if (value != null && !row.hasBinding(name)
					&& !GraphFrameBindings.isSiblingInputCleared(source, rowScope, name)) {
				if (selected == null) {
					selected = GraphFrameBindings.preserve(row, context.createBindingSet(row));
				}
				selected.setBinding(name, value);
			}
		}
		// A copy is made only on the first change, so an untouched row comes back as the same
		// object.
		return selected == null ? row : selected;
	}

	/** Removes the projection's scoped parameters that still carry the values supplied to this scope. */
	static BindingSet projectionParent(Projection projection, BindingSet bindings) {
		ScopedUnionInput active = current();
		if (active == null) {
			return bindings;
		}
		Set<String> parameters = active.layout.projections().get(projection);
		return parameters == null ? bindings : active.restrict(bindings, parameters, Set.of());
	}

	BindingSet restrict(BindingSet bindings, Set<String> parameters, Set<String> retained) {
		MutableBindingSet selected = null;
		for (String parameter : parameters) {
			Value original = supplied.get(parameter);
			// Example: supplied x=1. Bindings with x=1 lose x, while bindings with x=2 keep it
			// because the operand rebound it.
			if (!retained.contains(parameter) && original != null && original.equals(bindings.getValue(parameter))) {
				if (selected == null) {
					selected = GraphFrameBindings.preserve(bindings, context.createBindingSet(bindings));
				}
				selected.removeBinding(parameter);
			}
		}
		return selected == null ? bindings : selected;
	}

	CloseableIteration<BindingSet> open(QueryEvaluationStep step, BindingSet bindings) {
		// Every name set in the layout is captured before evaluation, so the helpers see the
		// values during evaluate and iteration.
		layout.unions().values().forEach(scope -> capture(bindings, scope.parameters()));
		layout.projections().values().forEach(parameters -> capture(bindings, parameters));
		layout.rowScopes().values().forEach(scope -> {
			capture(bindings, scope.withheld());
			scope.scalarReads().values().forEach(names -> capture(bindings, names));
		});
		// evaluate itself runs with this scope current, as does every later call on the returned
		// iteration.
		return call(() -> new ScopedIteration(step.evaluate(bindings)));
	}

	private void capture(BindingSet bindings, Set<String> parameters) {
		for (String name : parameters) {
			Value value = bindings.getValue(name);
			// Names the entry set already binds are never recorded, so restrict and supplyScalar
			// leave them alone.
			if (value != null && !entry.hasBinding(name)) {
				supplied.putIfAbsent(name, value);
			}
		}
	}

	private <T> T call(Supplier<T> action) {
		ScopedUnionInput previous = CURRENT.get();
		// Re-entrant case: already current, so the action runs without touching the thread-local.
		if (previous == this) {
			return action.get();
		}
		CURRENT.set(this);
		try {
			return action.get();
		} finally {
			// Restores the outer scope, or clears the thread-local when there was none, even if
			// the action throws.
			if (previous == null) {
				CURRENT.remove();
			} else {
				CURRENT.set(previous);
			}
		}
	}

	private final class ScopedIteration extends IterationWrapper<BindingSet> implements IndexReportingIterator {

		private final IndexReportingIterator sourceMetrics;

		private ScopedIteration(CloseableIteration<BindingSet> delegate) {
			super(delegate);
			// Metrics fall back to an empty index name and -1 counts when the delegate does not
			// report them.
			this.sourceMetrics = delegate instanceof IndexReportingIterator reporter ? reporter : null;
		}

		@Override
		public boolean hasNext() {
			return call(() -> super.hasNext());
		}

		@Override
		public BindingSet next() {
			return call(() -> super.next());
		}

		@Override
		protected void handleClose() {
			call(() -> {
				super.handleClose();
				return null;
			});
		}

		@Override
		public boolean requestCancellation() {
			return call(() -> super.requestCancellation());
		}

		@Override
		public String getIndexName() {
			return sourceMetrics == null ? "" : sourceMetrics.getIndexName();
		}

		@Override
		public long getSourceRowsScannedActual() {
			return sourceMetrics == null ? -1 : sourceMetrics.getSourceRowsScannedActual();
		}

		@Override
		public long getSourceRowsMatchedActual() {
			return sourceMetrics == null ? -1 : sourceMetrics.getSourceRowsMatchedActual();
		}

		@Override
		public long getSourceRowsFilteredActual() {
			return sourceMetrics == null ? -1 : sourceMetrics.getSourceRowsFilteredActual();
		}
	}
}
