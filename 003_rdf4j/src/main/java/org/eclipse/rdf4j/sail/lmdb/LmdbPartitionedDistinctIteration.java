/*
 * Removes duplicate binding sets within runs of equal partition values. accept compares each row's
 * partition value with the stored one and resets membership whenever the value changes. This means
 * a value that reappears after a different one starts a fresh run and is not deduplicated against
 * its earlier run. hasNext and next close the iteration when the underlying iteration fails.
 * handleClose releases the collection factory that owns the membership set.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.DistinctIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.DistinctBindingSetKey;

/**
 * Distinct-filters an input that is already grouped by the values of one binding. Membership can therefore be reset at
 * each partition boundary. The set is cleared and reused unless the finished partition was less than half the peak
 * size, in which case a fresh collection factory and set replace it.
 */
@Experimental
@InternalUseOnly
final class LmdbPartitionedDistinctIteration extends FilterIteration<BindingSet> {

	private final String partitionBindingName;
	private final Supplier<CollectionFactory> collectionFactorySupplier;
	/**
	 * Applied to the stored partition value only. The public step factory passes the identity
	 * function here.
	 */
	private final Function<Value, Value> snapshotPartition;
	private CollectionFactory collectionFactory;
	private Set<DistinctBindingSetKey> seen;
	/**
	 * Starts at 0, so the first reset always takes the clearing path and records that partition's
	 * size.
	 */
	private int peakPartitionSize;

	private Value currentPartitionValue;
	private boolean partitionInitialized;

	LmdbPartitionedDistinctIteration(CloseableIteration<? extends BindingSet> iter,
			Set<DistinctBindingSetKey> seen, String partitionBindingName, CollectionFactory collectionFactory,
			Supplier<CollectionFactory> collectionFactorySupplier, Function<Value, Value> snapshotPartition) {
		super(iter);
		this.seen = seen;
		this.partitionBindingName = partitionBindingName;
		this.collectionFactory = collectionFactory;
		this.collectionFactorySupplier = collectionFactorySupplier;
		this.snapshotPartition = snapshotPartition;
	}

	@Override
	public boolean hasNext() {
		try {
			return super.hasNext();
		} catch (RuntimeException | Error failure) {
			// The iteration is closed with the failure attached before the same throwable is
			// rethrown.
			closeWithSuppressed(failure);
			throw failure;
		}
	}

	@Override
	public BindingSet next() {
		try {
			return super.next();
		} catch (RuntimeException | Error failure) {
			closeWithSuppressed(failure);
			throw failure;
		}
	}

	@Override
	protected boolean accept(BindingSet bindingSet) {
		// Checked once per row before any membership work is done.
		DistinctIteration.checkExecution();

		Value partitionValue = bindingSet.getValue(partitionBindingName);
		// Objects.equals treats two null partition values as the same partition, and a null value
		// is stored without being snapshotted.
		if (!partitionInitialized || !Objects.equals(currentPartitionValue, partitionValue)) {
			if (partitionInitialized) {
				resetMembership();
			}
			currentPartitionValue = partitionValue == null ? null : snapshotPartition.apply(partitionValue);
			partitionInitialized = true;
		}
		// A key that is already present makes add return false, and the filter then drops the row.
		return seen.add(new DistinctBindingSetKey(bindingSet));
	}

	private void resetMembership() {
		final int finishedSize = seen.size();
		// Worked example: with a peak of 100, a finished size of 60 gives 120 ≥ 100, so the set is
		// cleared and the peak stays 100. A finished size of 40 gives 80, so the set is replaced
		// and the peak drops to 0. Using a long keeps the doubling from overflowing int.
		if (2L * finishedSize >= peakPartitionSize) {
			seen.clear();
			peakPartitionSize = Math.max(peakPartitionSize, finishedSize);
			return;
		}

		closeMembership();
		collectionFactory = collectionFactorySupplier.get();
		seen = collectionFactory.createSet();
		peakPartitionSize = 0;
	}

	private void closeMembership() {
		CollectionFactory factory = collectionFactory;
		// The fields are nulled before close, so a second call finds no factory and closes
		// nothing.
		collectionFactory = null;
		seen = null;
		if (factory != null) {
			factory.close();
		}
	}

	@Override
	protected void handleClose() {
		try {
			closeMembership();
		} finally {
			// Runs even if the factory close throws, leaving the partition state reset either way.
			currentPartitionValue = null;
			partitionInitialized = false;
		}
	}
}
