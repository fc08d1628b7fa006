/*
 * Wraps a binding-set iteration so that the LMDB-backed values in each returned binding set are
 * initialized before the caller sees them. The first result is pulled and materialized on its own.
 * Later results are pulled in batches that start at min(INITIAL_BATCH_SIZE, maxBatchSize) and
 * double after each full batch, up to maxBatchSize. For each batch, uninitialized values are
 * gathered and deduplicated, known ids are radix-sorted and resolved together, and duplicate
 * instances are either rebound to one shared instance or copied from it afterwards. bufferLock
 * guards the buffer state, sourceLock guards calls on the source, and cancellation or closing is
 * checked between steps to stop traversal.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.eclipse.collections.impl.map.mutable.primitive.LongIntHashMap;
import org.eclipse.rdf4j.common.iteration.AbstractCloseableIteration;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.common.iteration.CooperativeCancellation;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeProjectedBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

final class LmdbValueMaterializingIteration extends AbstractCloseableIteration<BindingSet>
		implements CooperativeCancellation {

	/**
	 * With the defaults, batches grow 128, 256, 512, 1024, 2048, 4096 and then stay at 4096.
	 */
	static final int INITIAL_BATCH_SIZE = 128;
	static final int DEFAULT_MAX_BATCH_SIZE = 4096;

	private static final int INITIAL_COLLECTION_SIZE = 16;
	/**
	 * Returned by the find-or-add methods when the value was newly added, so no earlier instance
	 * exists to share.
	 */
	private static final int NO_INDEX = -1;

	private final CloseableIteration<? extends BindingSet> source;
	private final int maxBatchSize;
	private final Object bufferLock = new Object();
	private final Object sourceLock = new Object();
	/**
	 * Both flags are volatile because requestCancellation and handleClose write them without
	 * holding bufferLock, while traversal reads them inside the locks.
	 */
	private volatile boolean cancellationRequested;
	private volatile boolean sourceClosing;

	/**
	 * Maps an internal id to its slot in values, but only while every collected value shares one
	 * revision and cache bank; after that, scopedValueIndexes takes over.
	 */
	private final LongIntHashMap valueIndexesById = new LongIntHashMap(INITIAL_COLLECTION_SIZE);
	/**
	 * Identity sets, so each instance is recorded at most once even when it appears in several
	 * bindings.
	 */
	private final IdentityHashMap<LmdbValue, Boolean> unknownValuesByIdentity = new IdentityHashMap<>();
	private final IdentityHashMap<LmdbValue, Boolean> deferredValuesByIdentity = new IdentityHashMap<>();

	/**
	 * values, valueIds and valueRevisions are parallel arrays indexed by collection slot;
	 * valueOrder holds those slots sorted by id.
	 */
	private BindingSet[] buffer;
	private LmdbValue[] values;
	private long[] valueIds;
	private ValueStoreRevision[] valueRevisions;
	private int[] valueOrder;
	private int[] scratchValueOrder;
	private long[] scratchValueIds;
	private int[] radixCounts;
	private int[] radixOffsets;
	private LmdbValue[] unknownValues;
	private LmdbValue[] deferredValues;
	private int[] deferredSourceIndexes;
	/**
	 * Stays null until a batch mixes revisions or cache banks.
	 */
	private Map<ScopedId, Integer> scopedValueIndexes;

	/**
	 * The revision shared by all known values of the batch, or null once two differ; when it is
	 * set, the sorted values can be resolved in one call.
	 */
	private ValueStoreRevision commonRevision;
	private int commonCacheBank;
	private int bufferIndex;
	private int bufferSize;
	/**
	 * Size of the next batch; it grows only when a batch is filled completely.
	 */
	private int nextBufferCapacity;
	private int valueCount;
	private int unknownValueCount;
	private int deferredValueCount;
	/**
	 * False until the first result has been returned through the unbatched path.
	 */
	private boolean firstReturned;

	LmdbValueMaterializingIteration(CloseableIteration<? extends BindingSet> source, int maxBatchSize) {
		if (maxBatchSize <= 0) {
			throw new IllegalArgumentException("maxBatchSize must be positive");
		}
		this.source = source;
		this.maxBatchSize = maxBatchSize;
		this.nextBufferCapacity = Math.min(INITIAL_BATCH_SIZE, maxBatchSize);
	}

	/**
	 * Reports true while buffered results remain. Otherwise it only asks the source, without
	 * filling the buffer, and closes this iteration once the source is exhausted.
	 */
	@Override
	public boolean hasNext() {
		synchronized (bufferLock) {
			if (sourceClosing || isClosed() || closeIfCancelled()) {
				return false;
			}
			if (bufferIndex < bufferSize) {
				return true;
			}

			boolean hasNext = sourceHasNext();
			if (stopTraversal()) {
				return false;
			}
			if (!hasNext) {
				close();
			}
			return hasNext;
		}
	}

	/**
	 * The first call hands back the source's first result straight away, initialized on its own.
	 * Every later call serves from the buffer and refills it only when it is empty.
	 */
	@Override
	public BindingSet next() {
		synchronized (bufferLock) {
			if (sourceClosing || isClosed() || closeIfCancelled()) {
				throw new NoSuchElementException("The iteration has been closed.");
			}
			if (!firstReturned) {
				BindingSet first = sourceNext();
				if (stopTraversal()) {
					throw new NoSuchElementException("The iteration has been cancelled.");
				}
				firstReturned = true;
				materialize(first);
				if (closeIfCancelled()) {
					throw new NoSuchElementException("The iteration has been cancelled.");
				}
				return first;
			}

			if (bufferIndex >= bufferSize && !fillBuffer()) {
				throw new NoSuchElementException();
			}
			// Cancellation may arrive while fillBuffer is materializing, so the check is repeated
			// before a buffered element is handed out.
			if (closeIfCancelled() || bufferIndex >= bufferSize) {
				throw new NoSuchElementException();
			}

			BindingSet result = buffer[bufferIndex];
			// The slot is nulled so the buffer does not keep returned results reachable.
			buffer[bufferIndex++] = null;
			return result;
		}
	}

	/**
	 * Sets sourceClosing first so that traversal in progress stops at its next check, then asks
	 * the source to cancel before closing it under sourceLock. The nested finally blocks make sure
	 * the buffer is cleared even if cancellation or close throws.
	 */
	@Override
	protected void handleClose() {
		sourceClosing = true;
		try {
			requestSourceCancellation();
		} finally {
			try {
				synchronized (sourceLock) {
					source.close();
				}
			} finally {
				synchronized (bufferLock) {
					clearBuffer();
				}
			}
		}
	}

	/**
	 * Only sets a flag and forwards the request to the source. The actual close happens on the
	 * traversing thread in closeIfCancelled. Returns false when the iteration is already closing
	 * or closed.
	 */
	@Override
	public boolean requestCancellation() {
		if (sourceClosing || isClosed()) {
			return false;
		}

		cancellationRequested = true;
		requestSourceCancellation();
		return true;
	}

	private void requestSourceCancellation() {
		if (source instanceof CooperativeCancellation) {
			((CooperativeCancellation) source).requestCancellation();
		}
	}

	private boolean closeIfCancelled() {
		if (cancellationRequested) {
			close();
			return true;
		}
		return false;
	}

	private boolean stopTraversal() {
		return sourceClosing || closeIfCancelled();
	}

	private boolean sourceHasNext() {
		synchronized (sourceLock) {
			return !sourceClosing && !cancellationRequested && source.hasNext();
		}
	}

	/**
	 * Returns null only when closing or cancellation has begun, which callers detect through
	 * stopTraversal right after the call.
	 */
	private BindingSet sourceNext() {
		synchronized (sourceLock) {
			if (sourceClosing || cancellationRequested) {
				return null;
			}
			BindingSet next = source.next();
			if (next instanceof NativeProjectedBindingSet) {
				// Values are only visited here; nothing is collected.
				((NativeProjectedBindingSet) next).collectMaterializationValues(value -> {
				});
			}
			return next;
		}
	}

	/**
	 * Resets the read position, pulls up to nextBufferCapacity results and materializes them as
	 * one batch. It returns false, without materializing, when traversal must stop or the source
	 * had nothing left; the empty case also closes the iteration.
	 */
	private boolean fillBuffer() {
		bufferIndex = 0;
		bufferSize = 0;
		ensureBufferCapacity(nextBufferCapacity);

		while (bufferSize < nextBufferCapacity && sourceHasNext()) {
			if (stopTraversal()) {
				return false;
			}
			BindingSet next = sourceNext();
			if (stopTraversal()) {
				return false;
			}
			buffer[bufferSize++] = next;
		}
		if (stopTraversal()) {
			return false;
		}

		if (bufferSize == 0) {
			close();
			return false;
		}

		materializeBufferedValues();
		// Example: with maxBatchSize 300, a full batch of 256 raises the next capacity to min(300,
		// 512) = 300.
		if (bufferSize == nextBufferCapacity && nextBufferCapacity < maxBatchSize) {
			nextBufferCapacity = Math.min(maxBatchSize, doubleCapacity(nextBufferCapacity));
		}
		return true;
	}

	/**
	 * The order matters: known values are initialized before the deferred copies that read from
	 * them, and binding sets are detached only after all their values are set.
	 */
	private void materializeBufferedValues() {
		try {
			for (int i = 0; i < bufferSize; i++) {
				addValues(buffer[i]);
			}

			initializeKnownValues();
			initializeUnknownValues();
			copyDeferredValues();

			for (int i = 0; i < bufferSize; i++) {
				if (buffer[i] instanceof NativeProjectedBindingSet) {
					((NativeProjectedBindingSet) buffer[i]).detachAfterMaterialization();
				}
			}
		} finally {
			// Runs even if initialization throws, so the next batch never sees stale collection or
			// deduplication state.
			clearCollectedValues();
			clearDeduplicationState();
		}
	}

	/**
	 * A single value skips sorting. Otherwise the slots are sorted by id, and either resolved
	 * through the shared revision in one call or initialized one by one in ascending id order.
	 */
	private void initializeKnownValues() {
		if (valueCount == 0) {
			return;
		}
		if (valueCount == 1) {
			values[0].init();
			return;
		}

		ensureSortCapacity(valueCount);
		for (int i = 0; i < valueCount; i++) {
			valueOrder[i] = i;
		}
		LeadingFieldSorters.lsdRadixSort(valueOrder, valueIds, valueCount, scratchValueOrder, scratchValueIds,
				radixCounts, radixOffsets);

		if (commonRevision != null) {
			commonRevision.resolveValues(values, valueOrder, valueCount);
			return;
		}
		for (int i = 0; i < valueCount; i++) {
			values[valueOrder[i]].init();
		}
	}

	private void initializeUnknownValues() {
		for (int i = 0; i < unknownValueCount; i++) {
			unknownValues[i].init();
		}
	}

	/**
	 * Each duplicate instance takes its data from the value at its recorded slot, which
	 * initializeKnownValues has already set. The lock on the value and the isInitialized check
	 * skip instances that are already initialized.
	 */
	private void copyDeferredValues() {
		for (int i = 0; i < deferredValueCount; i++) {
			LmdbValue value = deferredValues[i];
			synchronized (value) {
				if (!value.isInitialized()) {
					value.setFromInitializedValue(values[deferredSourceIndexes[i]]);
				}
			}
		}
	}

	/**
	 * Used only for the first result. A projected binding set materializes itself; otherwise each
	 * uninitialized LMDB value is initialized individually.
	 */
	private void materialize(BindingSet bindingSet) {
		if (bindingSet instanceof NativeProjectedBindingSet) {
			((NativeProjectedBindingSet) bindingSet).materializeAndDetach();
			return;
		}
		for (Binding binding : bindingSet) {
			Value value = binding.getValue();
			if (value instanceof LmdbValue && !((LmdbValue) value).isInitialized()) {
				((LmdbValue) value).init();
			}
		}
	}

	/**
	 * Projected sets report their values without names or a mutable target, so their duplicates
	 * can only be deferred and never rebound.
	 */
	private void addValues(BindingSet bindingSet) {
		if (bindingSet instanceof NativeProjectedBindingSet) {
			((NativeProjectedBindingSet) bindingSet).collectMaterializationValues(value -> addValue(value, null, null));
			return;
		}

		MutableBindingSet mutable = bindingSet instanceof MutableBindingSet ? (MutableBindingSet) bindingSet : null;
		for (Binding binding : bindingSet) {
			addValue(binding.getValue(), mutable, binding.getName());
		}
	}

	/**
	 * Skips non-LMDB and already initialized values. Values with id -1 are collected once per
	 * instance. For a known id, a second instance either replaces the binding with the first
	 * instance when the set is mutable, or is queued to copy from the first instance after
	 * initialization.
	 */
	private void addValue(Value value, MutableBindingSet mutable, String bindingName) {
		if (!(value instanceof LmdbValue) || ((LmdbValue) value).isInitialized()) {
			return;
		}

		LmdbValue lmdbValue = (LmdbValue) value;
		long id = lmdbValue.getInternalID();
		if (id == -1L) {
			if (unknownValuesByIdentity.put(lmdbValue, Boolean.TRUE) == null) {
				addUnknownValue(lmdbValue);
			}
			return;
		}

		ValueStoreRevision revision = lmdbValue.getValueStoreRevision();
		int existingIndex = findOrAddKnownValue(lmdbValue, id, revision);
		// Example: two distinct instances with id 7 in one revision: the first gets slot 0 and
		// NO_INDEX; the second finds slot 0, which holds a different instance, so it is rebound or
		// deferred.
		if (existingIndex != NO_INDEX && values[existingIndex] != lmdbValue) {
			if (mutable != null) {
				mutable.setBinding(bindingName, values[existingIndex]);
			} else if (deferredValuesByIdentity.put(lmdbValue, Boolean.TRUE) == null) {
				addDeferredValue(lmdbValue, existingIndex);
			}
		}
	}

	/**
	 * Returns the existing slot for an equal key, or adds the value and returns NO_INDEX. The
	 * first value fixes the common revision and cache bank; the first mismatch in either switches
	 * permanently, for this batch, to scoped keys.
	 */
	private int findOrAddKnownValue(LmdbValue value, long id, ValueStoreRevision revision) {
		if (scopedValueIndexes != null) {
			return findOrAddScopedValue(value, id, revision);
		}

		if (valueCount == 0) {
			commonRevision = revision;
			commonCacheBank = cacheBank(revision);
		} else if (!sameRevision(commonRevision, revision) || commonCacheBank != cacheBank(revision)) {
			// A difference only in cache bank keeps commonRevision, so batch resolution is still
			// possible.
			if (!sameRevision(commonRevision, revision)) {
				commonRevision = null;
			}
			buildScopedValueIndexes();
			return findOrAddScopedValue(value, id, revision);
		}

		int existing = valueIndexesById.getIfAbsent(id, NO_INDEX);
		if (existing != NO_INDEX) {
			return existing;
		}

		int index = addKnownValue(value, id, revision);
		valueIndexesById.put(id, index);
		return NO_INDEX;
	}

	private int findOrAddScopedValue(LmdbValue value, long id, ValueStoreRevision revision) {
		if (commonRevision != null && !sameRevision(commonRevision, revision)) {
			commonRevision = null;
		}

		// The key includes revision and cache bank, so equal ids from different revisions or banks
		// stay separate entries.
		ScopedId key = new ScopedId(revision, id, cacheBank(revision));
		Integer existing = scopedValueIndexes.get(key);
		if (existing != null) {
			return existing;
		}

		int index = addKnownValue(value, id, revision);
		scopedValueIndexes.put(key, index);
		return NO_INDEX;
	}

	/**
	 * Re-keys every slot collected so far, so earlier values are still found after the switch; the
	 * id map is emptied because it is no longer consulted.
	 */
	private void buildScopedValueIndexes() {
		scopedValueIndexes = new HashMap<>(Math.max(INITIAL_COLLECTION_SIZE, valueCount * 2));
		for (int i = 0; i < valueCount; i++) {
			scopedValueIndexes.put(new ScopedId(valueRevisions[i], valueIds[i], cacheBank(valueRevisions[i])), i);
		}
		valueIndexesById.clear();
	}

	private int addKnownValue(LmdbValue value, long id, ValueStoreRevision revision) {
		ensureValueCapacity(valueCount + 1);
		int index = valueCount++;
		values[index] = value;
		valueIds[index] = id;
		valueRevisions[index] = revision;
		return index;
	}

	private void addUnknownValue(LmdbValue value) {
		ensureUnknownCapacity(unknownValueCount + 1);
		unknownValues[unknownValueCount++] = value;
	}

	private void addDeferredValue(LmdbValue value, int sourceIndex) {
		ensureDeferredCapacity(deferredValueCount + 1);
		deferredValues[deferredValueCount] = value;
		deferredSourceIndexes[deferredValueCount++] = sourceIndex;
	}

	/**
	 * Growth keeps existing entries. The buffer never shrinks, so capacity follows the largest
	 * batch so far.
	 */
	private void ensureBufferCapacity(int capacity) {
		if (buffer == null) {
			buffer = new BindingSet[capacity];
		} else if (buffer.length < capacity) {
			buffer = Arrays.copyOf(buffer, capacity);
		}
	}

	private void ensureValueCapacity(int capacity) {
		if (values == null) {
			int initial = Math.max(INITIAL_COLLECTION_SIZE, capacity);
			values = new LmdbValue[initial];
			valueIds = new long[initial];
			valueRevisions = new ValueStoreRevision[initial];
		} else if (values.length < capacity) {
			int expanded = expandedCapacity(values.length, capacity);
			values = Arrays.copyOf(values, expanded);
			valueIds = Arrays.copyOf(valueIds, expanded);
			valueRevisions = Arrays.copyOf(valueRevisions, expanded);
		}
	}

	/**
	 * The scratch arrays are reallocated without copying, because the sort fills them anew each
	 * time. The 256 radix counters are allocated once.
	 */
	private void ensureSortCapacity(int capacity) {
		if (valueOrder == null || valueOrder.length < capacity) {
			int current = valueOrder == null ? 0 : valueOrder.length;
			int expanded = expandedCapacity(current, capacity);
			valueOrder = new int[expanded];
			scratchValueOrder = new int[expanded];
			scratchValueIds = new long[expanded];
		}
		if (radixCounts == null) {
			radixCounts = new int[256];
			radixOffsets = new int[256];
		}
	}

	private void ensureUnknownCapacity(int capacity) {
		if (unknownValues == null) {
			unknownValues = new LmdbValue[Math.max(INITIAL_COLLECTION_SIZE, capacity)];
		} else if (unknownValues.length < capacity) {
			unknownValues = Arrays.copyOf(unknownValues, expandedCapacity(unknownValues.length, capacity));
		}
	}

	private void ensureDeferredCapacity(int capacity) {
		if (deferredValues == null) {
			int initial = Math.max(INITIAL_COLLECTION_SIZE, capacity);
			deferredValues = new LmdbValue[initial];
			deferredSourceIndexes = new int[initial];
		} else if (deferredValues.length < capacity) {
			int expanded = expandedCapacity(deferredValues.length, capacity);
			deferredValues = Arrays.copyOf(deferredValues, expanded);
			deferredSourceIndexes = Arrays.copyOf(deferredSourceIndexes, expanded);
		}
	}

	/**
	 * Nulls only the not yet returned slots, since returned slots were already cleared in next.
	 */
	private void clearBuffer() {
		if (buffer != null) {
			Arrays.fill(buffer, bufferIndex, bufferSize, null);
		}
		bufferIndex = 0;
		bufferSize = 0;
		clearCollectedValues();
		clearDeduplicationState();
	}

	/**
	 * Only reference arrays are nulled. valueIds hold primitives and are simply overwritten by the
	 * next batch.
	 */
	private void clearCollectedValues() {
		if (valueCount > 0) {
			Arrays.fill(values, 0, valueCount, null);
			Arrays.fill(valueRevisions, 0, valueCount, null);
			valueCount = 0;
		}
		if (unknownValueCount > 0) {
			Arrays.fill(unknownValues, 0, unknownValueCount, null);
			unknownValueCount = 0;
		}
		if (deferredValueCount > 0) {
			Arrays.fill(deferredValues, 0, deferredValueCount, null);
			deferredValueCount = 0;
		}
		commonRevision = null;
	}

	private void clearDeduplicationState() {
		valueIndexesById.clear();
		unknownValuesByIdentity.clear();
		deferredValuesByIdentity.clear();
		if (scopedValueIndexes != null) {
			scopedValueIndexes.clear();
			scopedValueIndexes = null;
		}
	}

	/**
	 * Example: current 16 and required 17 gives max(32, 17) = 32; current 0 gives at least
	 * INITIAL_COLLECTION_SIZE.
	 */
	private static int expandedCapacity(int current, int required) {
		int expanded = current <= 0 ? INITIAL_COLLECTION_SIZE : doubleCapacity(current);
		return Math.max(expanded, required);
	}

	/**
	 * Saturates at Integer.MAX_VALUE instead of overflowing to a negative size.
	 */
	private static int doubleCapacity(int current) {
		return current > (Integer.MAX_VALUE >> 1) ? Integer.MAX_VALUE : current << 1;
	}

	/**
	 * Treats two null revisions as the same and otherwise relies on equals.
	 */
	private static boolean sameRevision(ValueStoreRevision left, ValueStoreRevision right) {
		return left == right || (left != null && left.equals(right));
	}

	/**
	 * A null revision maps to the bank of position mask 0.
	 */
	private static int cacheBank(ValueStoreRevision revision) {
		return ValuePosition.cacheBank(revision == null ? 0 : revision.getPositionMask());
	}

	/**
	 * As a record, equality and hash code come from all three components, which is what makes it
	 * usable as a map key.
	 */
	private record ScopedId(ValueStoreRevision revision, long id, int cacheBank) {
	}
}
