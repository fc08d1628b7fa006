package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.EmptyBindingSet;
import org.eclipse.rdf4j.sail.lmdb.model.RdfTermKey;

/**
 * A binding set holding a copy of the values plus a native id per binding name, tagged with the id
 * space those ids came from. snapshot turns a RowBindingSetView into one, merging ids inherited
 * from the view's base (when the id space is the same) with ids the view carries itself. Other
 * binding sets become plain value copies. preserve and preserveFrame build derived sets that keep
 * an id only where the name's value still matches the original term by RdfTermKey, so a rebound
 * name never keeps a stale id.
 */
final class NativeEntryBindings extends AbstractBindingSet implements GraphFrameBindings.Carrier {
	private static final long serialVersionUID = 1L;

	private final QueryBindingSet values;
	/**
	 * Compared by reference only, so ids are used only with the very same id space object.
	 */
	private final Object idSpace;
	private final Map<String, Long> nativeIds;

	private NativeEntryBindings(BindingSet values, Object idSpace, Map<String, Long> nativeIds) {
		this.values = copyValues(values);
		this.idSpace = idSpace;
		this.nativeIds = Map.copyOf(nativeIds);
	}

	static BindingSet snapshot(BindingSet bindings) {
		if (bindings == null) {
			return EmptyBindingSet.getInstance();
		}
		if (bindings instanceof NativeEntryBindings) {
			return bindings;
		}
		if (bindings instanceof RowBindingSetView nativeBindings) {
			final HashMap<String, Long> ids = new HashMap<>();
			// Snapshots the base recursively, so ids from any depth of views can be inherited.
			final BindingSet inherited = snapshot(nativeBindings.baseBindings());
			if (inherited instanceof NativeEntryBindings entry && entry.idSpace == nativeBindings.nativeIdSpace()) {
				for (Map.Entry<String, Long> id : entry.nativeIds.entrySet()) {
					if (bindings.hasBinding(id.getKey())
							&& sameSpelling(entry.getValue(id.getKey()), bindings.getValue(id.getKey()))) {
						ids.put(id.getKey(), id.getValue());
					}
				}
			}
			// The view's own ids are put after the inherited ones, so they win when a name appears
			// in both.
			for (String name : bindings.getBindingNames()) {
				if (nativeBindings.hasNativeId(name)) {
					ids.put(name, nativeBindings.nativeId(name));
				}
			}
			return new NativeEntryBindings(bindings, nativeBindings.nativeIdSpace(), ids);
		}
		// Plain binding sets keep their values and graph frame bindings but carry no ids.
		return copyValues(bindings);
	}

	static QueryBindingSet copyValues(BindingSet bindings) {
		final QueryBindingSet copy = new QueryBindingSet(bindings.size());
		for (String name : bindings.getBindingNames()) {
			copy.setBinding(name, bindings.getValue(name));
		}
		copy.setGraphFrameBindings(GraphFrameBindings.from(bindings));
		return copy;
	}

	static BindingSet preserve(BindingSet original, BindingSet changed) {
		// Only these two types can carry ids, so any other original lets the changed set pass
		// through untouched.
		if (!(original instanceof NativeEntryBindings) && !(original instanceof RowBindingSetView)) {
			return changed;
		}
		final BindingSet snapshot = snapshot(original);
		if (!(snapshot instanceof NativeEntryBindings entry)) {
			return changed;
		}
		// An unchanged set reuses the snapshot with all its ids.
		if (original == changed) {
			return entry;
		}
		final HashMap<String, Long> ids = new HashMap<>();
		for (Map.Entry<String, Long> id : entry.nativeIds.entrySet()) {
			if (changed.hasBinding(id.getKey())
					&& sameSpelling(entry.getValue(id.getKey()), changed.getValue(id.getKey()))) {
				ids.put(id.getKey(), id.getValue());
			}
		}
		return new NativeEntryBindings(changed, entry.idSpace, ids);
	}

	static BindingSet preserveFrame(BindingSet original, BindingSet changed, RowBindingSetView current,
			String[] sourceNames, String[] parameterNames) {
		// current is a RowBindingSetView, and snapshot always turns one into a
		// NativeEntryBindings, so the cast holds for a non-null view.
		final NativeEntryBindings row = (NativeEntryBindings) snapshot(current);
		final HashMap<String, Long> ids = new HashMap<>();
		final BindingSet inherited = snapshot(original);
		if (inherited instanceof NativeEntryBindings entry && entry.idSpace == row.idSpace) {
			for (Map.Entry<String, Long> id : entry.nativeIds.entrySet()) {
				if (changed.hasBinding(id.getKey())
						&& sameSpelling(entry.getValue(id.getKey()), changed.getValue(id.getKey()))) {
					ids.put(id.getKey(), id.getValue());
				}
			}
		}
		// Moves ids across a rename. If source "x" has id 42 and parameter "p" is bound to the
		// same term, "p" gets 42. These entries overwrite inherited ones.
		for (int i = 0; i < sourceNames.length; i++) {
			final Long id = row.nativeIds.get(sourceNames[i]);
			if (id != null && changed.hasBinding(parameterNames[i])
					&& sameSpelling(row.getValue(sourceNames[i]), changed.getValue(parameterNames[i]))) {
				ids.put(parameterNames[i], id);
			}
		}
		return new NativeEntryBindings(changed, row.idSpace, ids);
	}

	private static boolean sameSpelling(Value original, Value changed) {
		// A null original matches only a null changed value.
		return original == changed
				|| original != null && RdfTermKey.of(original).matches(changed);
	}

	long nativeId(String name, NativeLmdbQuerySource source) {
		// Returns -1 for a name without an id, or when the source uses a different id space.
		return idSpace == source.idSpace() ? nativeIds.getOrDefault(name, -1L) : -1L;
	}

	@Override
	public GraphFrameBindings getGraphFrameBindings() {
		return GraphFrameBindings.from(values);
	}

	@Override
	public Iterator<Binding> iterator() {
		return values.getBindingNames().stream().map(values::getBinding).filter(Objects::nonNull).iterator();
	}

	@Override
	public Set<String> getBindingNames() {
		// Returns an unmodifiable copy, so callers cannot change the names through it.
		return Set.copyOf(values.getBindingNames());
	}

	@Override
	public Binding getBinding(String name) {
		return values.getBinding(name);
	}

	@Override
	public boolean hasBinding(String name) {
		return values.hasBinding(name);
	}

	@Override
	public Value getValue(String name) {
		return values.getValue(name);
	}

	@Override
	public int size() {
		return values.size();
	}
}
