package org.eclipse.rdf4j.query.algebra.evaluation.util;

import java.util.function.Consumer;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.IterationWrapper;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.BindingSetAssignment;
import org.eclipse.rdf4j.query.algebra.QueryModelNode;
import org.eclipse.rdf4j.query.algebra.ValueConstant;
import org.eclipse.rdf4j.query.algebra.Var;
import org.eclipse.rdf4j.query.algebra.helpers.AbstractSimpleQueryModelVisitor;

/**
 * Passes RDF values embedded in query models, as well as values produced by result iterations, to the external
 * value initializer of the current {@link org.eclipse.rdf4j.http.client.QueryExecutionContext}.
 */
public final class ExternalValuePreparation {

	private ExternalValuePreparation() {
		// static helper
	}

	/**
	 * Passes RDF values referenced by the provided {@link QueryModelNode} to the external value initializer of the
	 * current context. Nothing is done when no initializer is configured.
	 *
	 * @param expression the query model node to convert
	 */
	public static void initializeQueryModel(QueryModelNode expression) {
		// The initializer is read from the current context at call time.
		initializeQueryModel(expression, QueryExecutionContext.getExternalValueInitializer());
	}

	/**
	 * Visit the query model and convert embedded RDF values through the provided consumer.
	 *
	 * @param expression the query model node to convert
	 * @param initializer the initializer to apply to every value present in the query model
	 */
	public static void initializeQueryModel(QueryModelNode expression, Consumer<Value> initializer) {
		// A null initializer or node makes this a no-op.
		if (initializer == null || expression == null) {
			return;
		}

		expression.visit(new AbstractSimpleQueryModelVisitor<RuntimeException>() {
			@Override
			public void meet(ValueConstant node) {
				initializer.accept(node.getValue());
			}

			@Override
			public void meet(Var node) {
				if (node.hasValue()) {
					initializer.accept(node.getValue());
				}
			}

			@Override
			public void meet(BindingSetAssignment node) {
				if (!node.hasRepeatableBindingSets()) {
					// Non-repeatable binding sets would be consumed by iterating them here.
					return;
				}

				for (BindingSet bindings : node.getBindingSets()) {
					initializeBindings(bindings, initializer);
				}
			}
		});
	}

	/**
	 * Convert the bindings of the provided iteration.
	 *
	 * @param source the result iteration
	 * @return the decorated iteration
	 */
	public static CloseableIteration<BindingSet> initializeBindings(CloseableIteration<BindingSet> source) {
		// Read once, when the wrapper is created; a later change in the context does not affect
		// this iteration.
		Consumer<Value> initializer = QueryExecutionContext.getExternalValueInitializer();
		if (initializer == null) {
			return source;
		}
		// Only next is decorated; values reach the initializer when a binding set is handed out,
		// not on hasNext.
		return new IterationWrapper<>(source) {

			@Override
			public BindingSet next() {
				try {
					BindingSet bindings = super.next();
					initializeBindings(bindings, initializer);
					return bindings;
				} catch (RuntimeException | Error error) {
					try {
						// The iteration is closed before the failure is rethrown. A close failure
						// is attached as suppressed unless it is the same object, because
						// Throwable.addSuppressed rejects self-suppression.
						close();
					} catch (RuntimeException | Error closeError) {
						if (closeError != error) {
							error.addSuppressed(closeError);
						}
					}
					throw error;
				}
			}
		};
	}

	public static CloseableIteration<BindingSet> checkReplayAfterCalls(
			CloseableIteration<BindingSet> iteration) {
		// The delegate runs with replay safepoints deferred. The checkpoint runs only after the
		// activation has closed and only if the delegate returned normally. A failure from the
		// checkpoint also closes the iteration.
		return new IterationWrapper<>(iteration) {

			@Override
			public boolean hasNext() {
				try {
					boolean hasNext;
					try (QueryExecutionContext.Activation replaySafepoints = QueryExecutionContext
							.deferReplaySafepoints()) {
						hasNext = super.hasNext();
					}
					QueryExecutionContext.checkpointReplaySafepoint();
					return hasNext;
				} catch (RuntimeException | Error error) {
					closeWithSuppressed(this, error);
					throw error;
				}
			}

			@Override
			public BindingSet next() {
				try {
					BindingSet next;
					try (QueryExecutionContext.Activation replaySafepoints = QueryExecutionContext
							.deferReplaySafepoints()) {
						next = super.next();
					}
					QueryExecutionContext.checkpointReplaySafepoint();
					return next;
				} catch (RuntimeException | Error error) {
					closeWithSuppressed(this, error);
					throw error;
				}
			}
		};
	}

	/**
	 * Close the iteration, attaching any close failure to the given primary failure as a suppressed throwable.
	 */
	public static void closeWithSuppressed(CloseableIteration<?> iteration, Throwable primary) {
		// A null iteration is ignored, so the primary failure can still be rethrown.
		if (iteration == null) {
			return;
		}
		try {
			iteration.close();
		} catch (RuntimeException | Error closeError) {
			if (primary != closeError) {
				primary.addSuppressed(closeError);
			}
		}
	}

	private static void initializeBindings(BindingSet bindings, Consumer<Value> initializer) {
		for (Binding binding : bindings) {
			Value value = binding.getValue();
			// Bindings without a value are skipped.
			if (value != null) {
				initializer.accept(value);
			}
		}
	}

}
