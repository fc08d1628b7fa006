/*
 * Holds one projected result row as storage ids copied from a source row, resolving each id to an
 * RDF Value only when it is first read and caching the result. ProjectionLayout maps projection
 * names to source slots and, when names repeat, collapses them into one field per name, OR-ing
 * their position masks. Ids of -1 or 0 count as unbound and are skipped by iteration, size and
 * lookups. Values come from the query source until it is detached; after that only cached values
 * can be read. Two static counters track sets created and values resolved through the source.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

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
import org.eclipse.rdf4j.query.impl.SimpleBinding;
import org.eclipse.rdf4j.sail.lmdb.model.LmdbValue;

/**
 * Compact representation of one query projection without retaining the canonical row slots.
 */
@Experimental
@InternalUseOnly
public final class NativeProjectedBindingSet extends AbstractBindingSet {
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.nativeLazyResults.enabled";

	/**
	 * Process-wide counters: sets constructed, and values fetched from the source; values reused
	 * from a matching field in the same set are not counted.
	 */
	static final AtomicLong CREATED = new AtomicLong();
	static final AtomicLong MATERIALIZED_VALUES = new AtomicLong();
	/**
	 * Not final because the detach methods clear it; after that an unresolved bound field throws
	 * when read.
	 */
	NativeLmdbQuerySource source;
	final String[] names;
	final long[] ids;
	final Value[] values;
	/**
	 * Passed with the id to lazyValue; two fields share a cached value only if both id and mask
	 * match.
	 */
	final int[] positionMasks;
	final int size;
	Set<String> bindingNames;

	NativeProjectedBindingSet(
			NativeLmdbQuerySource source, String[] names, int[] sourceSlots, long[] row) {
		this(source, ProjectionLayout.create(names, sourceSlots), row);
	}

	NativeProjectedBindingSet(
			NativeLmdbQuerySource source, ProjectionLayout layout, long[] row) {
		this.source = source;
		this.names = layout.names;
		this.positionMasks = layout.positionMasks;
		// One entry per unique name, so fewer than the source slots when names were collapsed.
		this.ids = new long[layout.names.length];
		layout.copyIds(row, this.ids);
		this.values = new Value[this.ids.length];
		// Bound fields are counted once here; ids never change afterwards, so size stays valid.
		int bound = 0;
		for (long id : this.ids)
			if (isBound(id))
				bound++;
		this.size = bound;
		CREATED.incrementAndGet();
	}

	/**
	 * Scans only the first length entries because the unique-name array is filled progressively.
	 */
	private static int indexOf(String[] names, int length, String name) {
		for (int i = 0; i < length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * Immutable field-position mapping and duplicate-name collapse decision for
	 * one normalized projection set.
	 */
	static final class ProjectionLayout {
		final String[] names;
		final int[] sourceSlots;
		final int[] positionMasks;
		final int[] targets;

		private ProjectionLayout(
				String[] names, int[] sourceSlots, int[] targets, int[] positionMasks) {
			this.names = names.clone();
			this.sourceSlots = sourceSlots.clone();
			this.targets = targets;
			this.positionMasks = positionMasks;
		}

		static ProjectionLayout create(String[] names, int[] sourceSlots) {
			// Without source masks every position mask is zero.
			return create(names, sourceSlots, new int[names.length]);
		}

		static ProjectionLayout create(
				String[] names, int[] sourceSlots, int[] sourcePositionMasks) {
			if (names.length != sourceSlots.length || names.length != sourcePositionMasks.length) {
				throw new IllegalArgumentException("projection metadata lengths differ");
			}
			// targets stays null while every name is new, so the common case keeps the given
			// names; at the first repeat it is built and backfilled for earlier names. E.g. names
			// [a,b,a] with masks [1,2,4] give unique names [a,b], targets [0,1,0] and masks [5,2].
			int[] targets = null;
			var uniqueNames = new String[names.length];
			var uniqueMasks = new int[names.length];
			int unique = 0;
			for (int i = 0; i < names.length; i++) {
				int target = indexOf(uniqueNames, unique, names[i]);
				if (target < 0) {
					target = unique++;
					uniqueNames[target] = names[i];
				} else if (targets == null) {
					targets = new int[names.length];
					for (int prior = 0; prior < i; prior++) {
						targets[prior] = indexOf(uniqueNames, unique, names[prior]);
					}
				}
				if (targets != null) {
					targets[i] = target;
				}
				uniqueMasks[target] |= sourcePositionMasks[i];
			}
			return targets == null
					? new ProjectionLayout(names, sourceSlots, null, uniqueMasks)
					: new ProjectionLayout(Arrays.copyOf(uniqueNames, unique), sourceSlots, targets,
							Arrays.copyOf(uniqueMasks, unique));
		}

		void copyIds(long[] row, long[] ids) {
			// Without duplicates each slot is copied to its field as is, unbound ids included.
			if (targets == null) {
				for (int i = 0; i < sourceSlots.length; i++) {
					ids[i] = row[sourceSlots[i]];
				}
				return;
			}
			// With duplicates each field starts unbound and takes a bound id from any of its
			// slots, the last one winning; e.g. targets [0,1,0] over slot ids [7,0,9] give [9,-1].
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
	 * Reports whether lazy native projection results are enabled; they are on by default.
	 */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	@Override
	public Iterator<Binding> iterator() {
		return new Iterator<>() {
			// Starts at the first bound field so unbound fields are never returned.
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
				return new SimpleBinding(names[current], value(current));
			}
		};
	}

	@Override
	public Set<String> getBindingNames() {
		// Built once, in field order, and cached as an unmodifiable set.
		if (bindingNames == null) {
			var bound = new LinkedHashSet<String>(size);
			for (int i = 0; i < ids.length; i++)
				if (isBound(ids[i]))
					bound.add(names[i]);
			bindingNames = Collections.unmodifiableSet(bound);
		}
		return bindingNames;
	}

	@Override
	public Binding getBinding(String bindingName) {
		int i = indexOf(bindingName);
		return i >= 0 && isBound(ids[i]) ? new SimpleBinding(names[i], value(i)) : null;
	}

	@Override
	public boolean hasBinding(String bindingName) {
		int i = indexOf(bindingName);
		return i >= 0 && isBound(ids[i]);
	}

	@Override
	public Value getValue(String bindingName) {
		int i = indexOf(bindingName);
		return i >= 0 && isBound(ids[i]) ? value(i) : null;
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
	 * Pre-resolves all bound values, initializes LMDB values, and drops the query source.
	 */
	public void materializeAndDetach() {
		// A second call after detaching is a no-op.
		if (source == null) {
			return;
		}
		collectMaterializationValues(value -> {
			if (value instanceof LmdbValue lmdbValue)
				lmdbValue.init();
		});
		source = null;
	}

	/**
	 * Resolves every bound field to a {@link Value} without detaching this set.
	 *
	 * <p>
	 * Duplicate storage ids with the same position mask reuse the value already
	 * materialized in this set. Does nothing once the source is detached.
	 *
	 * @param consumer
	 *            consumer of every bound value
	 */
	public void collectMaterializationValues(Consumer<? super Value> consumer) {
		// Read once into a local so a detach during the loop does not affect this pass.
		var currentSource = source;
		if (currentSource == null) {
			return;
		}
		int materializedValues = 0;
		try {
			for (int i = 0; i < ids.length; i++) {
				if (!isBound(ids[i])) {
					continue;
				}
				Value value = values[i];
				if (value == null) {
					// A value already cached for the same id and mask is reused before asking the
					// source; only source lookups are counted.
					value = findMaterializedDuplicate(i);
					if (value == null) {
						value = currentSource.lazyValue(ids[i], positionMasks[i]);
						materializedValues++;
					}
					values[i] = value;
				}
				consumer.accept(value);
			}
		} finally {
			if (materializedValues > 0) {
				MATERIALIZED_VALUES.addAndGet(materializedValues);
			}
		}
	}

	/**
	 * Detaches the query source; intended for use after every bound value has been pre-resolved.
	 */
	public void detachAfterMaterialization() {
		// Does not check that values were resolved; an unresolved bound field read later throws
		// IllegalStateException.
		source = null;
	}

	int nextBound(int from) {
		int i = from;
		while (i < ids.length && !isBound(ids[i]))
			i++;
		return i;
	}

	int indexOf(String name) {
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return i;
		return -1;
	}

	/**
	 * Callers check isBound first; this only resolves and caches, trying a matching field before
	 * the source.
	 */
	Value value(int index) {
		var value = values[index];
		if (value == null) {
			long id = ids[index];
			value = findMaterializedDuplicate(index);
			if (value != null) {
				values[index] = value;
				return value;
			}
			var currentSource = source;
			if (currentSource == null) {
				throw new IllegalStateException("detached native result has an unresolved value");
			}
			value = currentSource.lazyValue(id, positionMasks[index]);
			values[index] = value;
			MATERIALIZED_VALUES.incrementAndGet();
		}
		return value;
	}

	private Value findMaterializedDuplicate(int index) {
		long id = ids[index];
		for (int i = 0; i < values.length; i++) {
			if (i == index || ids[i] != id
					|| positionMasks[i] != positionMasks[index] || values[i] == null) {
				continue;
			}
			return values[i];
		}
		return null;
	}

	/**
	 * Both -1, the fill value for collapsed fields, and 0 mean unbound.
	 */
	static boolean isBound(long id) {
		return id != -1L && id != 0L;
	}
}
