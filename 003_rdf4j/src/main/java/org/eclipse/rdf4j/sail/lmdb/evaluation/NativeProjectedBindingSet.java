/*
 * Holds one query result row as native value ids, one per projected name, and turns ids into RDF
 * values only when a value is read or a capture call asks for every value. A ProjectionLayout
 * merges duplicate names and copies the row's ids into place, and reads go through value(int),
 * which resolves an id against the source and keeps it in values. Capture calls resolve all bound
 * columns, reuse values from duplicate columns through a small open-addressing index, and reuse
 * values from the previous row through a CaptureState borrowed from a CaptureScratch; afterwards
 * they drop the source. The repository path first tries a per-scratch DetachedProjection cache
 * guarded by a snapshot and an epoch, and falls back to the plain capture when that check fails.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.impl.MapBindingSet;
import org.eclipse.rdf4j.query.impl.SimpleBinding;
import org.eclipse.rdf4j.sail.lmdb.ValueResolutionScope;
import org.eclipse.rdf4j.sail.lmdb.ValueStore;

/**
 * Compact projection of one native result row whose values are resolved lazily.
 */
@Experimental
@InternalUseOnly
public final class NativeProjectedBindingSet extends AbstractBindingSet {
	private static final long serialVersionUID = -7813114252830058655L;
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeLazyResults.enabled";
	static final String BATCH_CAPTURE_ENABLED_PROPERTY = "rdf4j.lmdb.nativeLazyResults.batchCapture.enabled";

	/**
	 * Process-wide counters: CREATED counts constructed rows, and MATERIALIZED_VALUES counts ids
	 * that were actually resolved rather than reused.
	 */
	static final AtomicLong CREATED = new AtomicLong();
	static final AtomicLong MATERIALIZED_VALUES = new AtomicLong();

	/**
	 * Identity sentinel: collectMaterializationValues recognises this exact instance as a
	 * capture-only call, which is the only case in which the batched capture path may run.
	 */
	private static final Consumer<Value> IGNORE_VALUE = value -> {
	};
	/**
	 * Shared empty array meaning a capture is running without a hash index; captureIndex still
	 * becomes non-null, so nested calls see a capture in progress, but no bucket is ever computed
	 * against it.
	 */
	private static final int[] CAPTURING_WITHOUT_INDEX = new int[0];
	/**
	 * Largest size that gets an index: at 2^29 bindings captureCapacity yields 2^30, and one more
	 * binding would shift past the int range.
	 */
	private static final int MAX_INDEXED_BINDINGS = 1 << 29;
	NativeLmdbQuerySource source;
	final String[] names;
	/**
	 * One id per unique name, in layout order; 0 and -1 mean unbound (see isBound).
	 */
	final long[] ids;
	/**
	 * Resolved value per column; null for a bound id means it has not been resolved yet.
	 */
	private final Value[] values;
	/**
	 * Taken from the layout, so all rows built from one layout share the same array instance;
	 * captureDetached relies on that identity to know that two rows have the same columns.
	 */
	private final int[] positionMasks;
	private transient MapBindingSet.CompactLayout snapshotLayout;
	/**
	 * Number of bound ids, fixed at construction; it drives size(), isEmpty() and the index
	 * capacity.
	 */
	final int size;
	Set<String> bindingNames;
	/**
	 * True once a capture resolved every bound column; snapshotIfFullyCaptured and
	 * capturedRootsRequiringPreparation depend on it.
	 */
	private transient boolean fullyCaptured;
	/**
	 * Set as soon as any column holds a value; a set flag blocks the detached repository path and
	 * makes the next capture seed its index with existing values.
	 */
	private transient boolean hasCapturedValue;
	/**
	 * Marks rows filled by captureDetached, whose new values are already listed in
	 * newProjectionRoots.
	 */
	private transient boolean detachedProjection;
	/**
	 * Values that captureDetached looked up for this row rather than taking from the cache, the
	 * previous row or a duplicate column.
	 */
	private transient java.util.List<Value> newProjectionRoots;
	/**
	 * Non-null only while a capture runs. Entry 0 is empty, -(i+1) reserves a bucket for column i
	 * with no value yet, and i+1 points at column i holding the value.
	 */
	private transient int[] captureIndex;
	/**
	 * Probe mask and hash shift for the current index; they are valid only while captureIndex is a
	 * real index.
	 */
	private transient int captureIndexMask;
	private transient int captureHashShift;

	NativeProjectedBindingSet(NativeLmdbQuerySource source, String[] names, int[] sourceSlots, long[] row) {
		this(source, ProjectionLayout.create(names, sourceSlots), row);
	}

	/**
	 * Copies the ids through the layout, leaves every value unresolved, and counts the bound ids
	 * once so that size() stays constant.
	 */
	NativeProjectedBindingSet(NativeLmdbQuerySource source, ProjectionLayout layout, long[] row) {
		this.source = source;
		this.names = layout.names;
		this.positionMasks = layout.positionMasks;
		this.snapshotLayout = layout.snapshotLayout;
		this.ids = new long[layout.names.length];
		layout.copyIds(row, ids);
		this.values = new Value[ids.length];
		int bound = 0;
		for (long id : ids) {
			if (isBound(id)) {
				bound++;
			}
		}
		this.size = bound;
		CREATED.incrementAndGet();
	}

	/**
	 * Linear search over the first length entries only, so it can search the unique names
	 * collected so far.
	 */
	private static int indexOf(String[] names, int length, String name) {
		for (int i = 0; i < length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Maps source row slots onto unique projected names; targets stays null when no name repeats,
	 * so the common case copies slots one to one.
	 */
	static final class ProjectionLayout {
		final String[] names;
		final int[] sourceSlots;
		final int[] positionMasks;
		private final MapBindingSet.CompactLayout snapshotLayout;
		final int[] targets;

		private ProjectionLayout(String[] names, int[] sourceSlots, int[] targets, int[] positionMasks) {
			this.names = names.clone();
			this.sourceSlots = sourceSlots.clone();
			this.targets = targets;
			this.positionMasks = positionMasks;
			this.snapshotLayout = new MapBindingSet.CompactLayout(this.names);
		}

		/**
		 * Convenience form with all position masks zero.
		 */
		static ProjectionLayout create(String[] names, int[] sourceSlots) {
			return create(names, sourceSlots, new int[names.length]);
		}

		/**
		 * Example: names [a, b, a] give unique names [a, b], targets [0, 1, 0], and a mask for a
		 * that is masks[0] | masks[2]; with no repeated name the original names and the merged
		 * masks are kept.
		 */
		static ProjectionLayout create(String[] names, int[] sourceSlots, int[] sourcePositionMasks) {
			if (names.length != sourceSlots.length || names.length != sourcePositionMasks.length) {
				throw new IllegalArgumentException("projection metadata lengths differ");
			}
			int[] targets = null;
			String[] uniqueNames = new String[names.length];
			int[] uniqueMasks = new int[names.length];
			int uniqueCount = 0;
			for (int i = 0; i < names.length; i++) {
				int target = indexOf(uniqueNames, uniqueCount, names[i]);
				if (target < 0) {
					target = uniqueCount++;
					uniqueNames[target] = names[i];
				} else if (targets == null) {
					targets = new int[names.length];
					for (int prior = 0; prior < i; prior++) {
						targets[prior] = indexOf(uniqueNames, uniqueCount, names[prior]);
					}
				}
				if (targets != null) {
					targets[i] = target;
				}
				// Columns merged under one name share one id slot, so their masks are OR-ed
				// together.
				uniqueMasks[target] |= sourcePositionMasks[i];
			}
			return targets == null
					? new ProjectionLayout(names, sourceSlots, null, uniqueMasks)
					: new ProjectionLayout(Arrays.copyOf(uniqueNames, uniqueCount), sourceSlots, targets,
							Arrays.copyOf(uniqueMasks, uniqueCount));
		}

		void copyIds(long[] row, long[] ids) {
			if (targets == null) {
				for (int i = 0; i < sourceSlots.length; i++) {
					ids[i] = row[sourceSlots[i]];
				}
				return;
			}
			// Starting from -1 keeps a merged column unbound when none of its sources is bound;
			// later bound sources overwrite earlier ones, so the last bound slot wins.
			Arrays.fill(ids, -1L);
			for (int i = 0; i < sourceSlots.length; i++) {
				long id = row[sourceSlots[i]];
				if (isBound(id)) {
					ids[targets[i]] = id;
				}
			}
		}
	}

	/**
	 * Defaults to true when the system property is absent; any value other than "true" (ignoring
	 * case) disables it.
	 */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	@Override
	public Iterator<Binding> iterator() {
		return new Iterator<>() {
			// The cursor always rests on a bound column or at ids.length, so hasNext is a plain
			// bounds check.
			int index = nextBound(0);

			@Override
			public boolean hasNext() {
				return index < ids.length;
			}

			@Override
			public Binding next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				int current = index;
				index = nextBound(current + 1);
				// Each next() resolves its value through value(int), which can hit the source or
				// throw when the row is detached.
				return new SimpleBinding(names[current], value(current));
			}
		};
	}

	@Override
	public Set<String> getBindingNames() {
		// Built on first use and then cached; the set keeps layout order and is unmodifiable.
		if (bindingNames == null) {
			LinkedHashSet<String> bound = new LinkedHashSet<>(size);
			for (int i = 0; i < ids.length; i++) {
				if (isBound(ids[i])) {
					bound.add(names[i]);
				}
			}
			bindingNames = Collections.unmodifiableSet(bound);
		}
		return bindingNames;
	}

	@Override
	public Binding getBinding(String bindingName) {
		int index = indexOf(bindingName);
		// Unknown and unbound names both give null, and a bound value is resolved lazily.
		return index >= 0 && isBound(ids[index]) ? new SimpleBinding(names[index], value(index)) : null;
	}

	@Override
	public boolean hasBinding(String bindingName) {
		int index = indexOf(bindingName);
		return index >= 0 && isBound(ids[index]);
	}

	@Override
	public Value getValue(String bindingName) {
		int index = indexOf(bindingName);
		return index >= 0 && isBound(ids[index]) ? value(index) : null;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Convert a fully captured, detached projection to RDF4J's compact row, or return null otherwise.
	 */
	public MapBindingSet snapshotIfFullyCaptured() {
		// Requires a detached row whose capture finished and is not in progress; any other state
		// returns null so that the caller keeps this object.
		return source == null && fullyCaptured && captureIndex == null ? snapshotLayout.snapshot(values, size) : null;
	}

	/**
	 * Captured values that still need preparation according to {@code isPrepared}, or null when there are none.
	 */
	public java.util.List<Value> capturedRootsRequiringPreparation(
			java.util.function.Predicate<? super Value> isPrepared) {
		assert source == null && fullyCaptured && captureIndex == null;
		// For detached projections the list is handed over once: the field is cleared, so a second
		// call returns null.
		if (detachedProjection) {
			var roots = newProjectionRoots;
			newProjectionRoots = null;
			return roots;
		}
		java.util.List<Value> roots = null;
		for (int i = 0; i < values.length; i++) {
			Value value = values[i];
			if (value != null) {
				boolean prepared = isPrepared.test(value);
				// Once any value is unprepared, every non-null value is returned, including
				// earlier prepared ones that are back-filled here; null means that all values were
				// prepared.
				if (!prepared && roots == null) {
					roots = new java.util.ArrayList<>(size);
					for (int earlier = 0; earlier < i; earlier++) {
						if (values[earlier] != null) {
							roots.add(values[earlier]);
						}
					}
				}
				if (roots != null) {
					roots.add(value);
				}
			}
		}
		return roots;
	}

	/**
	 * Materialize every bound value and detach from the native source.
	 */
	public void materializeAndDetach() {
		// Already detached rows have nothing to resolve; otherwise each LmdbValue is initialised
		// before the source is dropped.
		if (source == null) {
			return;
		}
		collectMaterializationValues(value -> {
			if (value instanceof org.eclipse.rdf4j.sail.lmdb.model.LmdbValue lmdbValue) {
				lmdbValue.init();
			}
		});
		source = null;
	}

	/** Resolve every bound value and pass it to the consumer without detaching from the source. */
	public void collectMaterializationValues(Consumer<? super Value> consumer) {
		collectMaterializationValues(consumer, null, false, null);
	}

	/**
	 * Capture every bound value in the given scope, then detach from the source.
	 */
	public void captureAndDetach(ValueResolutionScope valueScope, CaptureScratch scratch) {
		// A repeated call on a detached row only clears the scratch's previous-row state, because
		// the collection step below returns at once without a source.
		if (source == null && scratch != null) {
			scratch.discardPrevious();
		}
		collectMaterializationValues(IGNORE_VALUE, valueScope, true, scratch);
		detachAfterMaterialization();
	}

	/**
	 * Capture every bound value in the given scope through the detached projection cache when possible, otherwise
	 * fall back to {@link #captureAndDetach(ValueResolutionScope, CaptureScratch)}.
	 */
	public void captureRepositoryAndDetach(ValueResolutionScope valueScope, CaptureScratch scratch) {
		// The detached cache is tried only while nothing is captured yet, batch capture is on, and
		// the scratch's state is free; otherwise it goes straight to captureAndDetach.
		NativeLmdbQuerySource current = source;
		CaptureState state = current != null && !hasCapturedValue && scratch.batchCapture
				? scratch.acquire() : null;
		if (state != null) {
			boolean detached = false;
			try {
				detached = current.withProjectedValueAccess(valueScope,
						access -> {
							long epoch = access.detachedProjectionEpoch();
							// A negative epoch disables the path, and comparing the epoch again
							// after capture rejects a row whose values may belong to a changed
							// projection.
							return epoch >= 0L
									&& captureDetached(current, access, valueScope, state, epoch)
									&& epoch == access.detachedProjectionEpoch();
						});
				if (detached) {
					detachedProjection = true;
					fullyCaptured = true;
					source = null;
				}
			} finally {
				// On any failure, including an exception, the partial values, the roots and the
				// cache are dropped, so the fallback starts from a clean row.
				if (!detached) {
					state.discardDetached();
					Arrays.fill(values, null);
					newProjectionRoots = null;
				}
				scratch.release(state);
			}
			if (detached) {
				return;
			}
		}
		captureAndDetach(valueScope, scratch);
	}

	/**
	 * Fills values from, in order: the previous row of the same layout, the shared cache, a
	 * duplicate column, and finally a detached lookup; false means the caller must fall back.
	 */
	private boolean captureDetached(NativeLmdbQuerySource current, NativeLmdbQuerySource.ProjectedValueAccess access,
			ValueResolutionScope scope, CaptureState state, long epoch) {
		Object snapshot = access.snapshot();
		if (snapshot == null) {
			return false;
		}
		DetachedProjection cache = state.detached;
		// The cache is rebuilt when the source, snapshot or scope object changes, and only emptied
		// when just the epoch moved.
		if (cache == null || !cache.matches(current, snapshot, scope)) {
			state.detached = cache = new DetachedProjection(current, snapshot, scope, epoch);
		} else if (cache.epoch != epoch) {
			cache.clear(epoch);
		}
		NativeProjectedBindingSet previous = cache.previous;
		int first = 0;
		// Example: previous ids [5, 7, 9] and current [5, 8, 9] give first = 1, so column 0 is
		// copied, column 2 is copied by the loop, and only column 1 is looked up.
		if (previous != null && positionMasks == previous.positionMasks) {
			// Reuse the values of columns whose ids match the previous row.
			first = Arrays.mismatch(ids, previous.ids);
			// Identical ids reuse the whole row without any lookup, and this row becomes the new
			// comparison base.
			if (first < 0) {
				System.arraycopy(previous.values, 0, values, 0, values.length);
				cache.previous = this;
				return true;
			}
			System.arraycopy(previous.values, 0, values, 0, first);
			for (int i = first + 1; i < ids.length; i++) {
				if (ids[i] == previous.ids[i]) {
					values[i] = previous.values[i];
				}
			}
		}
		int lookedUp = 0;
		try {
			for (int i = first; i < ids.length; i++) {
				long id = ids[i];
				if (values[i] != null || !isBound(id)) {
					continue;
				}
				int mask = positionMasks[i];
				int bucket = DetachedProjection.bucket(id, mask);
				Value value = cache.value(bucket, id, mask);
				if (value == null) {
					// The cache slot may have been overwritten by a colliding id, so an equal id
					// in an earlier column of this row is checked before a lookup.
					int duplicate = firstMaterializedDuplicate(i);
					if (duplicate >= 0) {
						value = values[duplicate];
					} else {
						value = access.lookupDetached(id, mask, scope);
						// A failed lookup aborts the whole row; the caller then clears the values
						// it partly filled.
						if (value == null) {
							return false;
						}
						lookedUp++;
						if (newProjectionRoots == null) {
							newProjectionRoots = new java.util.ArrayList<>();
						}
						newProjectionRoots.add(value);
					}
					cache.put(bucket, id, mask, value);
				}
				values[i] = value;
			}
			cache.previous = this;
			return true;
		} finally {
			if (lookedUp != 0) {
				MATERIALIZED_VALUES.addAndGet(lookedUp);
			}
		}
	}

	/**
	 * Direct-mapped cache of 1024 slots: a colliding key simply overwrites the slot, so a miss
	 * costs only a lookup.
	 */
	private static final class DetachedProjection {
		private static final int CAPACITY = 1024;
		private final NativeLmdbQuerySource source;
		private final Object snapshot;
		private final ValueResolutionScope scope;
		private long epoch;
		private final long[] ids = new long[CAPACITY];
		private final int[] masks = new int[CAPACITY];
		private final Value[] values = new Value[CAPACITY];
		private NativeProjectedBindingSet previous;

		DetachedProjection(NativeLmdbQuerySource source, Object snapshot,
				ValueResolutionScope scope, long epoch) {
			this.source = source;
			this.snapshot = snapshot;
			this.scope = scope;
			this.epoch = epoch;
		}

		boolean matches(NativeLmdbQuerySource source, Object snapshot, ValueResolutionScope scope) {
			return this.source == source && this.snapshot == snapshot && this.scope == scope;
		}

		/**
		 * Only values are cleared; stale ids and masks are harmless because value() returns the
		 * null slot, and previous is reset so rows from the old epoch are not copied.
		 */
		void clear(long epoch) {
			Arrays.fill(values, null);
			previous = null;
			this.epoch = epoch;
		}

		/**
		 * Multiplicative hash over id and mask, keeping the top 10 bits because CAPACITY is 1024,
		 * so the result always lies in 0..1023.
		 */
		static int bucket(long id, int mask) {
			long hash = (id ^ ((long) mask << 32)) * 0x9E3779B97F4A7C15L;
			int bits = Integer.numberOfTrailingZeros(CAPACITY);
			return (int) (hash >>> (Long.SIZE - bits));
		}

		Value value(int bucket, long id, int mask) {
			return ids[bucket] == id && masks[bucket] == mask ? values[bucket] : null;
		}

		void put(int bucket, long id, int mask, Value value) {
			ids[bucket] = id;
			masks[bucket] = mask;
			values[bucket] = value;
		}
	}

	/**
	 * Resolves every bound column and passes each value to the consumer. explicitScope chooses the
	 * scoped lazyValue, and scratch, when its state is free, enables reuse from the previous row
	 * of the same source and snapshot.
	 */
	private void collectMaterializationValues(Consumer<? super Value> consumer, ValueResolutionScope valueScope,
			boolean explicitScope, CaptureScratch scratch) {
		NativeLmdbQuerySource currentSource = source;
		if (currentSource == null) {
			return;
		}
		int[] entries = captureIndex;
		// A call made while another capture on this row is running reuses that capture's index and
		// leaves setup and teardown to it.
		boolean outermost = entries == null;
		CaptureState state = outermost && scratch != null ? scratch.acquire() : null;
		int materializedValues = 0;
		boolean complete = true;
		boolean keepPrevious = false;
		try {
			if (outermost) {
				if (size > 1 && size <= MAX_INDEXED_BINDINGS) {
					// Example: size 3 gives 2*3-1 = 5, highestOneBit 4, capacity 8 and shift 61,
					// so at most half of the buckets are ever used.
					int capacity = captureCapacity();
					captureIndexMask = capacity - 1;
					captureHashShift = Long.SIZE - Integer.numberOfTrailingZeros(capacity);
					entries = state == null ? new int[capacity] : state.index(capacity);
				} else {
					entries = CAPTURING_WITHOUT_INDEX;
				}
				captureIndex = entries;
			}
			// Rows without a borrowed state or without bound columns skip snapshot-based reuse
			// entirely.
			Object snapshot = state == null || size == 0 ? null : currentSource.projectedValueSnapshot();
			// Reuse applies only when the previous published row came from the same source,
			// snapshot object and scope.
			boolean reusePrevious = snapshot != null && state.matches(currentSource, snapshot, valueScope);
			if (snapshot != null) {
				state.ensureCandidateCapacity(ids.length);
			}
			if (outermost && hasCapturedValue && entries != CAPTURING_WITHOUT_INDEX) {
				// Seed the index with already captured values so duplicate columns reuse them.
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						int bucket = findOrReserveCaptureBucket(i, entries);
						if (entries[bucket] < 0) {
							entries[bucket] = i + 1;
						}
					}
				}
			}
			int[] activeIndex = entries;
			// Batching needs a snapshot, an explicit scope, the capture-only consumer and the
			// batch switch, and the access call must succeed; otherwise, or after a failed batch,
			// the per-column loop completes the columns still missing.
			if (snapshot == null || !explicitScope || consumer != IGNORE_VALUE || !scratch.batchCapture
					|| !currentSource.withProjectedValueAccess(valueScope,
							access -> captureUnderSnapshot(access, snapshot, valueScope, state, reusePrevious,
									activeIndex))) {
				for (int i = 0; i < ids.length; i++) {
					if (!isBound(ids[i])) {
						if (snapshot != null) {
							state.candidates[i] = null;
						}
						continue;
					}
					Value value = values[i];
					boolean resolvedHere = false;
					if (value == null) {
						int bucket = entries == CAPTURING_WITHOUT_INDEX ? -1
								: findOrReserveCaptureBucket(i, entries);
						value = materializedDuplicate(i, entries, bucket);
						if (value == null) {
							long id = ids[i];
							int mask = positionMasks[i];
							// A reused value still counts as resolved here so that its candidate
							// and version are recorded again below.
							if (reusePrevious) {
								value = state.reuse(i, id, mask);
							}
							if (value == null) {
								value = explicitScope ? currentSource.lazyValue(id, mask, valueScope)
										: currentSource.lazyValue(id, mask);
								materializedValues++;
							}
							resolvedHere = true;
						}
						assignValue(i, value, entries, bucket);
					}
					if (snapshot != null) {
						// Values that were not resolved in this call are recorded as null so that
						// stale candidates are not reused.
						state.recordCandidate(i, resolvedHere ? value : null);
					}
					complete &= value != null;
					consumer.accept(value);
				}
			} else {
				// Versions for batched candidates are read only after the access callback has
				// returned.
				state.finishBatchedVersions();
			}
			if (outermost) {
				fullyCaptured = complete;
			}
			// Only a complete row is kept as the base for the next row; otherwise the finally
			// block discards the previous-row state.
			if (complete && snapshot != null) {
				state.publish(currentSource, snapshot, valueScope, ids, positionMasks);
				keepPrevious = true;
			}
		} finally {
			if (outermost) {
				// The outermost call always clears captureIndex, even after an exception, so later
				// reads of value(int) go back to linear duplicate scans.
				captureIndex = null;
				if (state != null) {
					if (!keepPrevious) {
						state.discardPrevious();
					}
					scratch.release(state);
				}
			}
			if (materializedValues > 0) {
				MATERIALIZED_VALUES.addAndGet(materializedValues);
			}
		}
	}

	/**
	 * Resolves all missing columns in one access session; returns false when the access sees
	 * another snapshot or a lookup yields null, leaving values already assigned in place.
	 */
	private boolean captureUnderSnapshot(NativeLmdbQuerySource.ProjectedValueAccess access,
			Object snapshot, ValueResolutionScope scope, CaptureState state, boolean reusePrevious, int[] entries) {
		if (access.snapshot() != snapshot) {
			return false;
		}
		state.batchedVersionCount = 0;
		int lookups = 0;
		try {
			for (int i = 0; i < ids.length; i++) {
				if (!isBound(ids[i]) || values[i] != null) {
					state.candidates[i] = null;
					continue;
				}
				int bucket = entries == CAPTURING_WITHOUT_INDEX ? -1 : findOrReserveCaptureBucket(i, entries);
				Value value = materializedDuplicate(i, entries, bucket);
				if (value == null) {
					long id = ids[i];
					int mask = positionMasks[i];
					if (reusePrevious) {
						// A reused value leaves the candidate and its stored version unchanged,
						// since they still describe the same value.
						value = state.reuseBatched(i, id, mask, scope, access);
					}
					if (value == null) {
						value = access.lookup(id, mask, scope);
						if (value == null) {
							return false;
						}
						lookups++;
						// The version of a new candidate is filled in later by
						// finishBatchedVersions.
						state.rememberBatchedCandidate(i, value);
					}
				} else {
					state.candidates[i] = null;
				}
				assignValue(i, value, entries, bucket);
			}
			return true;
		} finally {
			if (lookups > 0) {
				MATERIALIZED_VALUES.addAndGet(lookups);
			}
		}
	}

	/**
	 * Owns one CaptureState that is lent to a single capture at a time; a borrower that finds it
	 * taken or closed works without previous-row reuse.
	 */
	public static final class CaptureScratch {
		private static final CaptureState CLOSED = new CaptureState();
		private final java.util.concurrent.atomic.AtomicReference<CaptureState> available =
				new java.util.concurrent.atomic.AtomicReference<>(new CaptureState());
		private final boolean batchCapture = Boolean
				.parseBoolean(System.getProperty("rdf4j.lmdb.nativeLazyResults.batchCapture.enabled", "true"));

		private CaptureState acquire() {
			// Takes the shared state exclusively; null when it is already in use or the scratch is closed.
			var state = available.get();
			return state != null && state != CLOSED && available.compareAndSet(state, null) ? state : null;
		}

		/**
		 * Puts the state back only while the slot is empty, so a close() made in the meantime
		 * stays in effect.
		 */
		private void release(CaptureState state) {
			available.compareAndSet(null, state);
		}

		public void discardPrevious() {
			CaptureState state = acquire();
			if (state != null) {
				state.discardPrevious();
				release(state);
			}
		}

		/**
		 * Later acquire calls return null from now on, so captures no longer keep state.
		 */
		public void close() {
			available.set(CLOSED);
		}
	}

	/**
	 * Scratch buffers and previous-row data reused across rows; its fields are valid only after
	 * publish and until discardPrevious.
	 */
	private static final class CaptureState {
		private int[] entries = CAPTURING_WITHOUT_INDEX;
		private NativeLmdbQuerySource source;
		private Object snapshot;
		private ValueResolutionScope valueScope;
		private long[] previousIds;
		private int[] previousMasks;
		private org.eclipse.rdf4j.sail.lmdb.model.LmdbValue[] candidates;
		private long[] versions;
		private int[] batchedVersionSlots;
		private int batchedVersionCount;
		private DetachedProjection detached;

		/**
		 * Grows the index only when it is too small, and otherwise zeroes just the prefix that
		 * will be used.
		 */
		int[] index(int capacity) {
			if (entries.length < capacity) {
				entries = new int[capacity];
			} else {
				Arrays.fill(entries, 0, capacity, 0);
			}
			return entries;
		}

		boolean matches(NativeLmdbQuerySource source, Object snapshot, ValueResolutionScope valueScope) {
			return this.source == source && this.snapshot == snapshot && this.valueScope == valueScope;
		}

		/**
		 * Candidates and versions keep their contents when they grow, while batchedVersionSlots is
		 * rebuilt per batch and needs no copy.
		 */
		void ensureCandidateCapacity(int width) {
			if (candidates == null) {
				candidates = new org.eclipse.rdf4j.sail.lmdb.model.LmdbValue[width];
				versions = new long[width];
				batchedVersionSlots = new int[width];
			} else if (candidates.length < width) {
				candidates = Arrays.copyOf(candidates, width);
				versions = Arrays.copyOf(versions, width);
				batchedVersionSlots = new int[width];
			}
		}

		/**
		 * Reuse requires that the same column held the same id and mask in the previous row and
		 * that a candidate was recorded there; the source then decides whether the value is still
		 * valid at the stored version.
		 */
		Value reuse(int index, long id, int mask) {
			if (index >= previousIds.length || previousIds[index] != id
					|| previousMasks[index] != mask) {
				return null;
			}
			var candidate = candidates[index];
			return candidate == null ? null : source.reuseProjectedValue(snapshot, id, mask,
					valueScope, candidate, versions[index]);
		}

		Value reuseBatched(int index, long id, int mask, ValueResolutionScope scope,
				NativeLmdbQuerySource.ProjectedValueAccess access) {
			if (index >= previousIds.length || previousIds[index] != id
					|| previousMasks[index] != mask) {
				return null;
			}
			var candidate = candidates[index];
			return candidate == null ? null : access.reuse(id, mask, scope, candidate, versions[index]);
		}

		void rememberBatchedCandidate(int index, Value value) {
			if (ValueStore.canReuseNativeProjectedValue(value)) {
				candidates[index] = (org.eclipse.rdf4j.sail.lmdb.model.LmdbValue) value;
				batchedVersionSlots[batchedVersionCount++] = index;
			} else {
				candidates[index] = null;
			}
		}

		/**
		 * Reads the semantic version of each value looked up in the batch, listed in
		 * batchedVersionSlots.
		 */
		void finishBatchedVersions() {
			for (int i = 0; i < batchedVersionCount; i++) {
				int column = batchedVersionSlots[i];
				versions[column] = candidates[column].getSemanticVersion();
			}
		}

		void recordCandidate(int index, Value value) {
			if (ValueStore.canReuseNativeProjectedValue(value)) {
				var candidate = (org.eclipse.rdf4j.sail.lmdb.model.LmdbValue) value;
				candidates[index] = candidate;
				versions[index] = candidate.getSemanticVersion();
			} else {
				candidates[index] = null;
			}
		}

		void publish(NativeLmdbQuerySource source, Object snapshot,
				ValueResolutionScope valueScope, long[] ids, int[] masks) {
			// A previous wider row may contain carriers absent from this row. Drop only those references.
			if (previousIds != null && previousIds.length > ids.length) {
				Arrays.fill(candidates, ids.length, previousIds.length, null);
			}
			this.source = source;
			this.snapshot = snapshot;
			this.valueScope = valueScope;
			// Keeps references to this row's arrays rather than copies, as the next row's
			// comparison base.
			previousIds = ids;
			previousMasks = masks;
		}

		/**
		 * Forgets everything about the previous row so that no candidate is reused against another
		 * source or snapshot.
		 */
		void discardPrevious() {
			discardDetached();
			source = null;
			snapshot = null;
			valueScope = null;
			previousIds = null;
			previousMasks = null;
			if (candidates != null) {
				Arrays.fill(candidates, null);
			}
		}

		void discardDetached() {
			detached = null;
		}
	}

	/** Drop the reference to the native source. */
	public void detachAfterMaterialization() {
		source = null;
	}

	/**
	 * Returns the first bound index at or after from, or ids.length when none is left.
	 */
	int nextBound(int from) {
		int index = from;
		while (index < ids.length && !isBound(ids[index])) {
			index++;
		}
		return index;
	}

	int indexOf(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Resolves one column on demand: it first takes a value from an equal id and mask in another
	 * column, and otherwise resolves it through the source and stores it for later reads.
	 */
	Value value(int index) {
		Value value = values[index];
		if (value == null) {
			long id = ids[index];
			int[] entries = captureIndex;
			int bucket = entries == null || entries == CAPTURING_WITHOUT_INDEX ? -1
					: findOrReserveCaptureBucket(index, entries);
			value = materializedDuplicate(index, entries, bucket);
			if (value != null) {
				assignValue(index, value, entries, bucket);
				return value;
			}
			NativeLmdbQuerySource currentSource = source;
			if (currentSource == null) {
				// A detached row cannot resolve anything further, so reading a column that was
				// never captured fails here.
				throw new IllegalStateException("detached native result has an unresolved value");
			}
			value = currentSource.lazyValue(id, positionMasks[index]);
			assignValue(index, value, entries, bucket);
			MATERIALIZED_VALUES.incrementAndGet();
		}
		return value;
	}

	/**
	 * Smallest power of two that is at least twice size, which keeps the table at most half full.
	 */
	private int captureCapacity() {
		return Integer.highestOneBit((2 * size) - 1) << 1;
	}

	/**
	 * Linear probing keyed by id and mask. Only bound columns are inserted and there are at most
	 * size of them in at least 2*size buckets, so an empty bucket always exists and the loop ends.
	 */
	private int findOrReserveCaptureBucket(int index, int[] entries) {
		long id = ids[index];
		int positionMask = positionMasks[index];
		long hash = (id ^ ((long) positionMask << 32)) * 0x9E3779B97F4A7C15L;
		int bucket = (int) (hash >>> captureHashShift);
		while (entries[bucket] != 0) {
			int candidate = Math.abs(entries[bucket]) - 1;
			if (ids[candidate] == id && positionMasks[candidate] == positionMask) {
				return bucket;
			}
			bucket = (bucket + 1) & captureIndexMask;
		}
		// A negative entry reserves the bucket for a column without a value yet; a positive entry points at the
		// column holding the value.
		entries[bucket] = -(index + 1);
		return bucket;
	}

	/**
	 * Without an index it scans linearly; with one, a reserved bucket gives a negative column and
	 * thus null.
	 */
	private Value materializedDuplicate(int index, int[] entries, int bucket) {
		int duplicate = bucket < 0 ? firstMaterializedDuplicate(index) : entries[bucket] - 1;
		return duplicate >= 0 ? values[duplicate] : null;
	}

	private void assignValue(int index, Value value, int[] entries, int bucket) {
		values[index] = value;
		hasCapturedValue |= value != null;
		if (bucket < 0) {
			return;
		}
		int entry = entries[bucket];
		if (value != null) {
			// The bucket always points at the lowest column that holds the value.
			if (entry < 0 || index + 1 < entry) {
				entries[bucket] = index + 1;
			}
		} else if (entry == index + 1) {
			// Point the bucket at another column holding the value, or keep it reserved for this column.
			int duplicate = firstMaterializedDuplicate(index);
			entries[bucket] = duplicate >= 0 ? duplicate + 1 : -(index + 1);
		}
	}

	/**
	 * A row with at most one binding cannot have two bound columns with equal ids, so the scan is
	 * skipped.
	 */
	private int firstMaterializedDuplicate(int index) {
		if (size <= 1) {
			return -1;
		}
		long id = ids[index];
		int positionMask = positionMasks[index];
		for (int i = 0; i < values.length; i++) {
			if (i != index && ids[i] == id && positionMasks[i] == positionMask
					&& values[i] != null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Both 0 and -1 count as unbound; -1 is also the value copyIds uses for merged columns without
	 * a bound source.
	 */
	static boolean isBound(long id) {
		return id != -1L && id != 0;
	}

	/**
	 * Rebuilds the transient layout and marks a detached row as fully captured only when every
	 * bound column already has a value.
	 */
	private void readObject(ObjectInputStream input) throws IOException, ClassNotFoundException {
		input.defaultReadObject();
		snapshotLayout = new MapBindingSet.CompactLayout(names);
		if (source == null) {
			for (int i = 0; i < ids.length; i++) {
				if (isBound(ids[i]) && values[i] == null) {
					return;
				}
			}
			fullyCaptured = true;
		}
	}
}
