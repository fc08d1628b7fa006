package org.eclipse.rdf4j.query.algebra.evaluation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.SimpleBinding;

/**
 * A binding set that keeps the values of the variables of a query in an array, one slot per variable of its
 * {@link IndexedLayout}; names outside the layout are kept beside it.
 */
public class ArrayBindingSet extends AbstractBindingSet implements MutableBindingSet, GraphFrameBindings.MutableCarrier {

	private static final long serialVersionUID = 1L;

	private final IndexedLayout layout;
	private final Value[] values;
	private Map<String, Value> others;
	private GraphFrameBindings graphFrameBindings;

	private ArrayBindingSet(IndexedLayout layout, Value[] values, Map<String, Value> others) {
		this.layout = layout;
		this.values = values;
		this.others = others;
	}

	@Override
	public Set<String> getBindingNames() {
		Set<String> names = new LinkedHashSet<>();
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				names.add(layout.names[i]);
			}
		}
		if (others != null) {
			names.addAll(others.keySet());
		}
		return names;
	}

	@Override
	public Value getValue(String bindingName) {
		int slot = layout.slot(bindingName);
		if (slot >= 0) {
			return values[slot];
		}
		return others == null ? null : others.get(bindingName);
	}

	@Override
	public Binding getBinding(String bindingName) {
		Value value = getValue(bindingName);
		return value == null ? null : new SimpleBinding(bindingName, value);
	}

	@Override
	public boolean hasBinding(String bindingName) {
		return getValue(bindingName) != null;
	}

	@Override
	public Iterator<Binding> iterator() {
		List<Binding> bindings = new ArrayList<>();
		for (String name : getBindingNames()) {
			bindings.add(getBinding(name));
		}
		return Collections.unmodifiableList(bindings).iterator();
	}

	@Override
	public int size() {
		int size = others == null ? 0 : others.size();
		for (Value value : values) {
			if (value != null) {
				size++;
			}
		}
		return size;
	}

	@Override
	public void addBinding(Binding binding) {
		setBinding(binding.getName(), binding.getValue());
	}

	@Override
	public void setBinding(Binding binding) {
		setBinding(binding.getName(), binding.getValue());
	}

	@Override
	public void setBinding(String name, Value value) {
		int slot = layout.slot(name);
		if (slot >= 0) {
			values[slot] = value;
		} else if (value == null) {
			removeBinding(name);
		} else {
			if (others == null) {
				others = new LinkedHashMap<>();
			}
			others.put(name, value);
		}
	}

	@Override
	public void removeBinding(String name) {
		int slot = layout.slot(name);
		if (slot >= 0) {
			values[slot] = null;
		} else if (others != null) {
			others.remove(name);
		}
	}

	@Override
	public GraphFrameBindings getGraphFrameBindings() {
		return graphFrameBindings;
	}

	@Override
	public void setGraphFrameBindings(GraphFrameBindings frames) {
		this.graphFrameBindings = frames;
	}

	/**
	 * The variables of a query, each with its slot. A layout may capture the values that are replayed into its rows,
	 * and knows the token that marks values as owned by the current evaluation.
	 */
	public static final class IndexedLayout {

		private final String[] names;
		private final Map<String, Integer> slots;
		private final Function<Value, Value> capture;
		private final Supplier<Object> ownershipToken;

		public IndexedLayout(String... names) {
			this(names.clone(), index(names), null, null);
		}

		private IndexedLayout(String[] names, Map<String, Integer> slots, Function<Value, Value> capture,
				Supplier<Object> ownershipToken) {
			this.names = names;
			this.slots = slots;
			this.capture = capture;
			this.ownershipToken = ownershipToken;
		}

		private static Map<String, Integer> index(String[] names) {
			Map<String, Integer> slots = new HashMap<>();
			for (int i = 0; i < names.length; i++) {
				slots.putIfAbsent(names[i], i);
			}
			return slots;
		}

		/**
		 * The slot of the name, or -1 when the layout does not hold it.
		 */
		public int slot(String name) {
			Integer slot = slots.get(name);
			return slot == null ? -1 : slot;
		}

		/**
		 * The same slots, with values replayed into its rows captured by the function, and values owned under the
		 * token of the supplier taken as they are.
		 */
		public IndexedLayout withCapture(Function<Value, Value> capture, Supplier<Object> ownershipToken) {
			return new IndexedLayout(names, slots, capture, ownershipToken);
		}

		public ArrayBindingSet createBindingSet() {
			return new ArrayBindingSet(this, new Value[names.length], null);
		}

		/**
		 * A row of this layout with the bindings of the given set.
		 */
		public ArrayBindingSet createBindingSet(BindingSet bindings) {
			ArrayBindingSet copy;
			if (bindings instanceof ArrayBindingSet array && array.layout.names == names) {
				copy = new ArrayBindingSet(this, array.values.clone(),
						array.others == null ? null : new LinkedHashMap<>(array.others));
			} else {
				copy = createBindingSet();
				for (Binding binding : bindings) {
					copy.setBinding(binding.getName(), binding.getValue());
				}
			}
			if (bindings instanceof GraphFrameBindings.Carrier carrier) {
				copy.graphFrameBindings = carrier.getGraphFrameBindings();
			}
			return copy;
		}

		/**
		 * Stores a value owned under the token into a row of this layout as it is; false, leaving the row as it is,
		 * when the row is not one of this layout.
		 */
		public boolean setOwned(MutableBindingSet bindings, int slot, Value value, Object token) {
			if (!(bindings instanceof ArrayBindingSet array) || array.layout.names != names || slot < 0
					|| slot >= names.length || token == null) {
				return false;
			}
			array.values[slot] = value;
			return true;
		}

		/**
		 * The left row with the non-null additions put into the given slots; null, to have the caller join them
		 * itself, when the left row is not one of this layout or the additions are not owned by the current
		 * evaluation.
		 */
		public ArrayBindingSet replay(BindingSet left, int[] slotsOfAdditions, Value[] additions, Object owner) {
			if (!(left instanceof ArrayBindingSet array) || array.layout.names != names
					|| ownershipToken != null && owner != ownershipToken.get()) {
				return null;
			}
			ArrayBindingSet merged = createBindingSet(array);
			for (int i = 0; i < additions.length; i++) {
				Value value = additions[i];
				if (value != null && slotsOfAdditions[i] >= 0) {
					merged.values[slotsOfAdditions[i]] = capture == null ? value : capture.apply(value);
				}
			}
			return merged;
		}

		@Override
		public String toString() {
			return Arrays.toString(names);
		}
	}
}
