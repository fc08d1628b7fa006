/*
 * Tracks, beside a query binding set, which variable values were supplied as graph inputs and
 * which sibling inputs were marked cleared within a numbered scope. The state lives in immutable
 * GraphFrameBindings instances reached through the Carrier interfaces. Rows that cannot carry it
 * are wrapped in SuppliedBindings by attach or trackClearedSiblingInputs. Static helpers read the
 * state with from, add to it with supply and markSiblingInputCleared, and copy it between rows
 * with preserve and preserveClearedSiblingInputs. A write of a name through the wrapper drops that
 * name's supplied value and its cleared marks, so a reassigned name stops counting as supplied or
 * cleared.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.MutableBindingSet;

@InternalUseOnly
public final class GraphFrameBindings implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Returned by from for rows without tracked state, and by without once nothing is left.
	 */
	public static final GraphFrameBindings EMPTY = new GraphFrameBindings(Map.of());

	/**
	 * Maps a parameter name to the graph value recorded as supplied for it.
	 */
	private final Map<String, Value> parameters;
	/**
	 * Pairs of scope number and variable name marked cleared; the scope keeps marks for the same
	 * name in different scopes apart.
	 */
	private final Set<ClearedInput> clearedSiblingInputs;

	private GraphFrameBindings(Map<String, Value> parameters) {
		this(parameters, Set.of());
	}

	private GraphFrameBindings(
			Map<String, Value> parameters,
			Set<ClearedInput> clearedSiblingInputs
	) {
		// The copies make each instance immutable, so one instance can be attached to several
		// rows; Map.copyOf and Set.copyOf reject null keys, values and elements with
		// NullPointerException.
		this.parameters = Map.copyOf(parameters);
		this.clearedSiblingInputs = Set.copyOf(clearedSiblingInputs);
	}

	public static GraphFrameBindings from(BindingSet bindings) {
		if (bindings instanceof Carrier carrier && carrier.getGraphFrameBindings() != null) {
			return carrier.getGraphFrameBindings();
		}
		return EMPTY;
	}

	public static boolean isSupplied(BindingSet bindings, String parameter) {
		// A recorded value counts only while the row still holds that same value: supplied g=a
		// with the row now at g=b gives false, and an unbound name gives false.
		Value supplied = from(bindings).parameters.get(parameter);
		return supplied != null && supplied.equals(bindings.getValue(parameter));
	}

	public GraphFrameBindings merge(GraphFrameBindings other) {
		// The other side's entries win on a key clash and cleared marks are unioned: {g=a} merged
		// with {g=b, h=c} gives {g=b, h=c}.
		if (other.isEmpty() || this == other) {
			return this;
		}
		if (isEmpty()) {
			return other;
		}
		Map<String, Value> combined = new HashMap<>(parameters);
		combined.putAll(other.parameters);
		return new GraphFrameBindings(combined, mergeCleared(other));
	}

	public GraphFrameBindings without(String parameter) {
		// Removes the parameter's supplied value and its cleared marks in every scope, returning
		// this when nothing would change and EMPTY when nothing is left, e.g. {g=a} with no marks,
		// minus g, gives EMPTY.
		boolean graphInput = parameters.containsKey(parameter);
		Set<ClearedInput> cleared = clearedInputs();
		if (!graphInput && cleared.isEmpty()) {
			return this;
		}
		if (graphInput && parameters.size() == 1 && cleared.isEmpty()) {
			return EMPTY;
		}
		Map<String, Value> remaining = parameters;
		if (graphInput) {
			remaining = new HashMap<>(parameters);
			remaining.remove(parameter);
		}
		Set<ClearedInput> remainingCleared = cleared;
		if (!cleared.isEmpty()) {
			remainingCleared = new HashSet<>(cleared);
			remainingCleared.removeIf(input -> parameter.equals(input.name()));
		}
		return remaining.isEmpty() && remainingCleared.isEmpty()
				? EMPTY
				: new GraphFrameBindings(remaining, remainingCleared);
	}

	public static MutableBindingSet supply(MutableBindingSet bindings, String parameter, Value graph) {
		// The binding is written first because on a SuppliedBindings setBinding drops the name
		// from the frames; recording afterwards puts it back.
		bindings.setBinding(parameter, graph);
		GraphFrameBindings current = from(bindings);
		// If the same value is already recorded, the row is returned unchanged.
		if (graph.equals(current.parameters.get(parameter))) {
			return bindings;
		}
		Map<String, Value> combined = new HashMap<>(current.parameters);
		combined.put(parameter, graph);
		return attach(bindings, new GraphFrameBindings(combined, current.clearedInputs()));
	}

	public static MutableBindingSet preserve(BindingSet original, MutableBindingSet copy) {
		// The copy keeps its own state, but the original's supplied values override it on a clash
		// because they are merged in second.
		return attach(copy, from(copy).merge(from(original)));
	}

	public static boolean isSiblingInputCleared(BindingSet bindings, long scope, String name) {
		Set<ClearedInput> cleared = from(bindings).clearedInputs();
		return !cleared.isEmpty() && cleared.contains(new ClearedInput(scope, name));
	}

	public static void markSiblingInputCleared(MutableBindingSet bindings, long scope, String name) {
		// Precondition: the row must be a MutableCarrier, such as the result of
		// trackClearedSiblingInputs; any other row fails this cast with ClassCastException. The
		// new frames replace the old ones in place, so the caller keeps the same row.
		MutableCarrier carrier = (MutableCarrier) bindings;
		GraphFrameBindings frames = from(bindings);
		Set<ClearedInput> cleared = new HashSet<>(frames.clearedInputs());
		cleared.add(new ClearedInput(scope, name));
		carrier.setGraphFrameBindings(new GraphFrameBindings(frames.parameters, cleared));
	}

	public static MutableBindingSet trackClearedSiblingInputs(MutableBindingSet bindings) {
		// Wraps a row that cannot hold frames so later marks have a place to go; the wrapper
		// starts with whatever frames the row already reports.
		return bindings instanceof MutableCarrier ? bindings : new SuppliedBindings(bindings, from(bindings));
	}

	public static BindingSet contextRow(BindingSet bindings) {
		// Unwraps to the underlying row, so callers pass on the plain binding set without the
		// tracked state.
		return bindings instanceof SuppliedBindings supplied ? supplied.delegate : bindings;
	}

	public static MutableBindingSet contextRow(MutableBindingSet bindings) {
		return bindings instanceof SuppliedBindings supplied ? supplied.delegate : bindings;
	}

	public static MutableBindingSet assignmentTarget(MutableBindingSet bindings, String name) {
		// Drops the name's state on the wrapper and hands back the delegate, so the caller's next
		// write goes straight to the row.
		if (bindings instanceof SuppliedBindings supplied) {
			supplied.frames = supplied.frames.without(name);
			return supplied.delegate;
		}
		return bindings;
	}

	public static void removeClearsForBoundNames(MutableBindingSet bindings) {
		if (bindings instanceof SuppliedBindings supplied) {
			GraphFrameBindings frames = supplied.frames;
			Set<ClearedInput> cleared = frames.clearedInputs();
			if (!cleared.isEmpty()) {
				Set<ClearedInput> remaining = new HashSet<>(cleared);
				// A mark is lifted once the delegate holds a value for its name; the frames are
				// replaced only if at least one mark was removed.
				if (remaining.removeIf(input -> supplied.delegate.getValue(input.name()) != null)) {
					supplied.frames = new GraphFrameBindings(frames.parameters, remaining);
				}
			}
		}
	}

	public static MutableBindingSet preserveClearedSiblingInputs(
			BindingSet source, MutableBindingSet target
	) {
		// Only cleared marks travel from the source; the target keeps its own supplied values, and
		// both mark sets are unioned.
		GraphFrameBindings projected = from(source);
		if (projected.clearedInputs().isEmpty()) {
			return target;
		}
		GraphFrameBindings existing = from(target);
		return attach(target, new GraphFrameBindings(existing.parameters, existing.mergeCleared(projected)));
	}

	private boolean isEmpty() {
		return parameters.isEmpty() && clearedInputs().isEmpty();
	}

	private Set<ClearedInput> clearedInputs() {
		// A null set is read as empty, so callers never receive null.
		return clearedSiblingInputs == null ? Set.of() : clearedSiblingInputs;
	}

	private Set<ClearedInput> mergeCleared(GraphFrameBindings other) {
		// Returns one side unchanged when the other has no marks, and copies only when both have
		// some.
		if (other.clearedInputs().isEmpty()) {
			return clearedInputs();
		}
		if (clearedInputs().isEmpty()) {
			return other.clearedInputs();
		}
		Set<ClearedInput> merged = new HashSet<>(clearedInputs());
		merged.addAll(other.clearedInputs());
		return merged;
	}

	private static MutableBindingSet attach(MutableBindingSet bindings, GraphFrameBindings frames) {
		// Empty state is never attached, so untracked rows stay unwrapped; a MutableCarrier is
		// updated in place and any other row gets a new wrapper.
		if (frames.isEmpty()) {
			return bindings;
		}
		if (bindings instanceof MutableCarrier carrier) {
			carrier.setGraphFrameBindings(frames);
			return bindings;
		}
		return new SuppliedBindings(bindings, frames);
	}

	private record ClearedInput(long scope, String name) implements Serializable {
	}

	public interface Carrier {
		GraphFrameBindings getGraphFrameBindings();
	}

	public interface MutableCarrier extends Carrier {
		void setGraphFrameBindings(GraphFrameBindings frames);
	}

	/**
	 * Forwards every read to the delegate and keeps the frames in a mutable field that the static
	 * helpers replace.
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
		public org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings getGraphFrameBindings() {
			return frames;
		}

		@Override
		public void setGraphFrameBindings(
				org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings frames
		) {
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
		public Binding getBinding(String name) {
			return delegate.getBinding(name);
		}

		@Override
		public boolean hasBinding(String name) {
			return delegate.hasBinding(name);
		}

		@Override
		public Value getValue(String name) {
			return delegate.getValue(name);
		}

		@Override
		public int size() {
			return delegate.size();
		}

		@Override
		public void addBinding(Binding binding) {
			// Each write first drops that name's state, so a value reassigned after supply no
			// longer counts as supplied or cleared.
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
