/*
 * Builds DISTINCT evaluation steps for inputs grouped by one binding's value. Each evaluation
 * obtains a new collection factory from the supplier, creates the first membership set from it,
 * and hands both to LmdbPartitionedDistinctIteration, which from then on owns them and closes
 * them. When construction fails, the child iteration and the factory are closed here instead, and
 * the original throwable is rethrown.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.util.ExternalValuePreparation;

/**
 * Factory for evaluation steps that exploit an input order already partitioned by a binding value.
 */
@Experimental
@InternalUseOnly
public final class LmdbPartitionedDistinctSteps {

	private LmdbPartitionedDistinctSteps() {
	}

	/**
	 * Creates a {@code DISTINCT} step for an input grouped by {@code partitionBindingName}.
	 */
	@InternalUseOnly
	public static QueryEvaluationStep partitioned(QueryEvaluationStep child, String partitionBindingName,
			Supplier<CollectionFactory> collectionFactorySupplier) {
		// The identity snapshot stores partition values exactly as they arrive from the input.
		return partitioned(child, partitionBindingName, collectionFactorySupplier, Function.identity());
	}

	static QueryEvaluationStep partitioned(QueryEvaluationStep child, String partitionBindingName,
			Supplier<CollectionFactory> collectionFactorySupplier, Function<Value, Value> snapshotPartition) {
		return bindings -> {
			// A factory is taken per evaluation rather than per step, so concurrent evaluations do
			// not share membership storage.
			final CollectionFactory collectionFactory = collectionFactorySupplier.get();
			CloseableIteration<BindingSet> evaluate = null;
			try {
				evaluate = child.evaluate(bindings);
				return new LmdbPartitionedDistinctIteration(evaluate, collectionFactory.createSet(),
						partitionBindingName, collectionFactory, collectionFactorySupplier, snapshotPartition);
			} catch (RuntimeException | Error e) {
				// Closes whatever child iteration was obtained and adds any close failure to e.
				ExternalValuePreparation.closeWithSuppressed(evaluate, e);
				try {
					collectionFactory.close();
				} catch (RuntimeException | Error closeFailure) {
					// The guard avoids calling addSuppressed with the same throwable, which
					// Throwable rejects with an IllegalArgumentException.
					if (closeFailure != e) {
						e.addSuppressed(closeFailure);
					}
				}
				throw e;
			}
		};
	}
}
