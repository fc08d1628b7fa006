package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;

/**
 * Per-frame state carried on a {@link BindingSet} that implements {@link Carrier}: the graph parameters that
 * were explicitly supplied, keyed by binding name. Overwriting or removing one of those bindings on a carrying
 * binding set drops the parameter from the frame state.
 */
@InternalUseOnly
public final class GraphFrameBindings implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Shared instance carrying no supplied parameters. */
	public static final GraphFrameBindings EMPTY = new GraphFrameBindings(Map.of());

	private final Map<String, Value> parameters;

	private GraphFrameBindings(Map<String, Value> parameters) {
		// Map.copyOf makes the state immutable and shareable across binding sets. A null key or
		// value throws NullPointerException.
		this.parameters = Map.copyOf(parameters);
	}

	/** Returns the frame bindings carried on {@code bindings}, or {@link #EMPTY} when none are present. */
	public static GraphFrameBindings from(BindingSet bindings) {
		// A carrier whose state is null is treated like a non-carrier and yields EMPTY.
		if (bindings instanceof Carrier carrier && carrier.getGraphFrameBindings() != null) {
			return carrier.getGraphFrameBindings();
		}
		return EMPTY;
	}

	/**
	 * Returns {@code true} when {@code parameter} was <em>explicitly</em> supplied and is still bound to the
	 * supplied value.
	 */
	public static boolean isSupplied(BindingSet bindings, String parameter) {
		Value supplied = from(bindings).parameters.get(parameter);
		// Both conditions must hold: the parameter was supplied, and the current binding still
		// equals that value. If the binding was later changed, for example from g1 to g2, this
		// returns false.
		return supplied != null && supplied.equals(bindings.getValue(parameter));
	}

	/** Returns the frame bindings this one extended by everything {@code other} supplies. */
	public GraphFrameBindings merge(GraphFrameBindings other) {
		// The original instances are returned without copying when either side is empty or both
		// are the same.
		if (other.parameters.isEmpty() || this == other) {
			return this;
		}
		if (parameters.isEmpty()) {
			return other;
		}
		Map<String, Value> combined = new HashMap<>(parameters);
		// Entries from other win on a shared key: {g=a} merged with {g=b} gives {g=b}.
		combined.putAll(other.parameters);
		return new GraphFrameBindings(combined);
	}

	/** Returns the frame bindings this one without {@code parameter}. */
	public GraphFrameBindings without(String parameter) {
		if (!parameters.containsKey(parameter)) {
			return this;
		}
		if (parameters.size() == 1) {
			// Removing the only entry returns the shared EMPTY instance instead of allocating an
			// empty copy.
			return EMPTY;
		}
		Map<String, Value> remaining = new HashMap<>(parameters);
		remaining.remove(parameter);
		return new GraphFrameBindings(remaining);
	}

	/**
	 * Applies {@code graph} to {@code parameter} on {@code bindings}, both as an ordinary binding and as a frame
	 * parameter that is explicitly supplied. Returns the binding set to use going forward: {@code bindings}
	 * itself when it already carries this supplied state, otherwise a binding set with the same content and the
	 * frame parameters attached.
	 */
	public static MutableBindingSet supply(MutableBindingSet bindings, String parameter, Value graph) {
		// The plain binding must be set before reading the frame state. On a SuppliedBindings,
		// setBinding drops the parameter from the frames, so doing it after attaching would erase
		// the supplied mark.
		bindings.setBinding(parameter, graph);
		GraphFrameBindings current = from(bindings);
		// If the same value is already recorded as supplied, nothing changes and the same instance
		// is returned.
		if (graph.equals(current.parameters.get(parameter))) {
			return bindings;
		}
		Map<String, Value> combined = new HashMap<>(current.parameters);
		combined.put(parameter, graph);
		return attach(bindings, new GraphFrameBindings(combined));
	}

	/**
	 * Copies the frame bindings carried by {@code original} onto {@code copy}, for binding-set copies that lose
	 * the carried state. Returns a binding set with the same content as {@code copy} and the combined frame
	 * state; when neither carries any state, {@code copy} is returned unchanged.
	 */
	public static MutableBindingSet preserve(BindingSet original, MutableBindingSet copy) {
		// The copy's own state is kept, and the original's entries override it on a shared key.
		return attach(copy, from(copy).merge(from(original)));
	}

	private static MutableBindingSet attach(MutableBindingSet bindings, GraphFrameBindings frames) {
		// With no parameters nothing is attached, so the caller gets the same instance back.
		if (frames.parameters.isEmpty()) {
			return bindings;
		}
		// A mutable carrier is updated in place and keeps its identity. Any other binding set gets
		// a new wrapper, so callers must use the returned reference.
		if (bindings instanceof MutableCarrier carrier) {
			carrier.setGraphFrameBindings(frames);
			return bindings;
		}
		// Binding sets that cannot hold frame state are wrapped so the state rides along with them.
		return new SuppliedBindings(bindings, frames);
	}

	/** A binding set that carries frame-scoped state. */
	public interface Carrier {

		GraphFrameBindings getGraphFrameBindings();
	}

	/** A {@link Carrier} that also permits attaching frame state after construction. */
	public interface MutableCarrier extends Carrier {

		void setGraphFrameBindings(GraphFrameBindings frames);
	}

	/**
	 * All reads forward to the delegate. Every write first drops the named parameter from the
	 * frames, so overwriting or removing a supplied graph parameter clears its supplied mark.
	 */
	private static final class SuppliedBindings extends AbstractBindingSet implements MutableBindingSet, MutableCarrier {

		private static final long serialVersionUID = 1L;

		private final MutableBindingSet delegate;

		private GraphFrameBindings frames;

		private SuppliedBindings(MutableBindingSet delegate, GraphFrameBindings frames) {
			this.delegate = delegate;
			this.frames = frames;
		}

		@Override
		public GraphFrameBindings getGraphFrameBindings() {
			return frames;
		}

		@Override
		public void setGraphFrameBindings(GraphFrameBindings frames) {
			this.frames = frames;
		}

		@Override
		public Iterator<Binding> iterator() {
			return delegate.iterator();
		}

		@Override
		public Set<String> getBindingNames() {
			return delegate.getBindingNames();
		}

		@Override
		public Binding getBinding(String bindingName) {
			return delegate.getBinding(bindingName);
		}

		@Override
		public boolean hasBinding(String bindingName) {
			return delegate.hasBinding(bindingName);
		}

		@Override
		public Value getValue(String bindingName) {
			return delegate.getValue(bindingName);
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		public void addBinding(Binding binding) {
			// The parameter is dropped even when the new value equals the supplied one. supply()
			// re-adds it after its own setBinding.
			frames = frames.without(binding.getName());
			delegate.addBinding(binding);
		}

		@Override
		public void setBinding(String name, Value value) {
			frames = frames.without(name);
			delegate.setBinding(name, value);
		}

		@Override
		public void setBinding(Binding binding) {
			frames = frames.without(binding.getName());
			delegate.setBinding(binding);
		}

		@Override
		public void removeBinding(String name) {
			frames = frames.without(name);
			delegate.removeBinding(name);
		}
	}
}
