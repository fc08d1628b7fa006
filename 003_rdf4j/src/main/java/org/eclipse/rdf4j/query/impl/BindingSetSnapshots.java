package org.eclipse.rdf4j.query.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Internal helpers for materializing and transforming binding sets.
 */
@InternalUseOnly
public final class BindingSetSnapshots {

	private BindingSetSnapshots() {
	}

	/** Marker for internally generated, immutable binding snapshots that are safe to reuse without copying. */
	public interface Snapshot extends BindingSet {
	}

	/**
	 * Copies the supplied binding set into an immutable snapshot. Empty and already-generated snapshots are returned
	 * unchanged.
	 */
	public static BindingSet copyOf(final BindingSet bindings) {
		Objects.requireNonNull(bindings, "bindings");
		// The empty singleton is matched by identity, and Snapshot instances are already
		// immutable, so both are returned without copying.
		return bindings == EmptyBindingSet.getInstance() || bindings instanceof Snapshot ? bindings
				: copyValues(bindings, Map.of(), Set.of());
	}

	/**
	 * Builds a snapshot that applies the mapper to every non-null value of the source's binding names. The source is
	 * returned unchanged if no value is replaced.
	 *
	 * @throws NullPointerException if the mapper returns {@code null}
	 */
	public static BindingSet mapValues(final BindingSet bindings,
			final BiFunction<String, Value, Value> mapper) {
		return mapValues(bindings, bindings.getBindingNames(), mapper);
	}

	/**
	 * Builds a snapshot that applies the mapper to every non-null value of the given names. The source is returned
	 * unchanged if no value is replaced.
	 *
	 * @throws NullPointerException if the mapper returns {@code null}
	 */
	public static BindingSet mapValues(final BindingSet bindings, final Iterable<String> names,
			final BiFunction<String, Value, Value> mapper) {
		Map<String, Value> replacements = null;
		for (final String name : names) {
			final Value value = bindings.getValue(name);
			if (value != null) {
				final Value replacement = Objects.requireNonNull(mapper.apply(name, value));
				// This compares by identity, so a mapper that returns an equal but distinct Value
				// still forces a copy.
				if (replacement != value) {
					if (replacements == null) {
						replacements = new HashMap<>();
					}
					replacements.put(name, replacement);
				}
			}
		}
		// When nothing is replaced, the source itself is returned, and it is not necessarily a
		// Snapshot.
		return replacements == null ? bindings : copyValues(bindings, replacements, Set.of());
	}

	/**
	 * Builds a snapshot exposing the source bindings and values, except for the explicitly excluded names.
	 */
	public static BindingSet without(final BindingSet bindings, final Set<String> excluded) {
		return copyValues(bindings, Map.of(), excluded);
	}

	private static BindingSet copyValues(final BindingSet bindings,
			final Map<String, Value> replacements,
			final Set<String> excluded) {
		// Binding names may include names without a binding, so names and bound names are tracked
		// separately.
		final List<String> names = new ArrayList<>(bindings.getBindingNames());
		if (!excluded.isEmpty()) {
			names.removeIf(excluded::contains);
		}
		final List<Value> values = new ArrayList<>(names.size());
		Set<String> boundNames = null;
		for (final String name : names) {
			// A replacement wins over the source value; an unbound name stores whatever getValue
			// returns for it.
			values.add(replacements.getOrDefault(name, bindings.getValue(name)));
			if (!bindings.hasBinding(name)) {
				// The bound set is only built once an unbound name appears; otherwise the snapshot
				// reuses its name set.
				if (boundNames == null) {
					boundNames = new LinkedHashSet<>(names);
				}
				boundNames.remove(name);
			}
		}
		// Without exclusions, the source's own size is kept; with exclusions, only the remaining
		// bound names are counted.
		final int size = excluded.isEmpty() ? bindings.size()
				: boundNames == null ? names.size() : boundNames.size();
		return new ValueSnapshot(names, values, boundNames, size);
	}

	/**
	 * Builds a snapshot where values from {@code primary} take precedence over values from {@code secondary}. Names
	 * bound in neither remain unbound in the snapshot.
	 */
	public static BindingSet mergeWithPrecedence(final BindingSet primary, final BindingSet secondary) {
		return mergeWithPrecedence(primary, secondary, null);
	}

	/**
	 * Builds a snapshot where values from {@code primary} take precedence over values from {@code secondary}. Names
	 * bound in neither remain unbound in the snapshot.
	 *
	 * @param secondaryControl name that is only taken from {@code primary} and ignored in {@code secondary}; may be
	 *                         {@code null}
	 */
	public static BindingSet mergeWithPrecedence(final BindingSet primary, final BindingSet secondary,
			final String secondaryControl) {
		final Set<String> names = new LinkedHashSet<>(primary.getBindingNames());
		for (final String name : secondary.getBindingNames()) {
			// secondaryControl is never taken from secondary; it appears only if primary lists it.
			if (!name.equals(secondaryControl)) {
				names.add(name);
			}
		}
		final List<Value> values = new ArrayList<>(names.size());
		Set<String> boundNames = null;
		// For example, primary {a=1} with secondary {a=2, b=3} and c unbound gives values [1, 3,
		// null] and size 2.
		for (final String name : names) {
			if (primary.hasBinding(name)) {
				values.add(primary.getValue(name));
			} else if (!name.equals(secondaryControl) && secondary.hasBinding(name)) {
				values.add(secondary.getValue(name));
			} else {
				values.add(null);
				if (boundNames == null) {
					boundNames = new LinkedHashSet<>(names);
				}
				boundNames.remove(name);
			}
		}
		final int size = boundNames == null ? names.size() : boundNames.size();
		return new ValueSnapshot(new ArrayList<>(names), values, boundNames, size);
	}

	private static final class ValueSnapshot extends ListBindingSet implements Snapshot {
		private static final long serialVersionUID = 1L;
		private final Set<String> names;
		private final Set<String> boundNames;
		private final int size;

		private ValueSnapshot(final List<String> names, final List<Value> values,
				final Set<String> boundNames, final int size) {
			// The lists are wrapped rather than copied, so callers must pass fresh lists they do
			// not keep.
			super(Collections.unmodifiableList(names), Collections.unmodifiableList(values));
			this.names = Collections.unmodifiableSet(new LinkedHashSet<>(names));
			// A null boundNames means every name is bound.
			this.boundNames = boundNames == null ? this.names : Collections.unmodifiableSet(boundNames);
			this.size = size;
		}

		@Override
		public Set<String> getBindingNames() {
			return names;
		}

		@Override
		public boolean hasBinding(final String bindingName) {
			return boundNames.contains(bindingName);
		}

		@Override
		public int size() {
			return size;
		}
	}
}
