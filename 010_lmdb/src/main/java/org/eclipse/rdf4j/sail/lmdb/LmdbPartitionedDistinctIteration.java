package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.collection.factory.api.CollectionFactory;
import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.FilterIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Streaming distinct filter that limits membership to one partition value at a time. The caller must provide bindings
 * grouped by the partition value; the seen set is cleared whenever the partition value changes. The collection factory
 * is closed when the iteration is closed.
 */
@Experimental
@InternalUseOnly
public final class LmdbPartitionedDistinctIteration extends FilterIteration<BindingSet> {

    private final String partitionBindingName;
    private final CollectionFactory collectionFactory;

    /**
     * Supplied by the caller and cleared, not replaced, on each partition change, so memory is
     * bounded by the largest partition.
     */
    private Set<BindingSet> seen;
    private Value currentPartitionValue;
    private boolean partitionInitialized;

    @InternalUseOnly
    public LmdbPartitionedDistinctIteration(final CloseableIteration<? extends BindingSet> iter,
            final Set<BindingSet> seen, final String partitionBindingName,
            final CollectionFactory collectionFactory) {
        super(iter);
        this.seen = seen;
        this.partitionBindingName = partitionBindingName;
        this.collectionFactory = collectionFactory;
    }

    @Override
    protected boolean accept(final BindingSet bindingSet) {
        final Value partitionValue = bindingSet.getValue(partitionBindingName);
        // The flag lets the first binding start a partition even when its value is null;
        // Objects.equals treats two nulls as the same partition.
        if (!partitionInitialized || !Objects.equals(currentPartitionValue, partitionValue)) {
            // If input is not grouped by partition, duplicates in non-adjacent runs of the same
            // value are emitted again.
            seen.clear();
            currentPartitionValue = partitionValue;
            partitionInitialized = true;
        }
        return seen.add(bindingSet);
    }

    @Override
    protected void handleClose() {
        try {
            collectionFactory.close();
        } finally {
            // State is cleared even when closing the factory throws.
            seen = null;
            currentPartitionValue = null;
            partitionInitialized = false;
        }
    }
}
