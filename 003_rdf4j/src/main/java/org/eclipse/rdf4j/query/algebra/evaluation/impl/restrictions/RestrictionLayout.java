/*
 * Assigns each binding name a slot index in list order, prepares one value getter per slot from
 * the evaluation context, and turns rows into RestrictionFrames over those slots. One shared
 * unrestricted frame means frames with no active slot are the same instance, which
 * RestrictionFrame.isUnrestricted checks by identity.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.impl.restrictions;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.query.impl.RemoteBNode;

/** Maps binding names to restriction slots and reads their values from rows. */
@InternalUseOnly
public final class RestrictionLayout {
	private final List<String> names;
	private final Map<String, Integer> slots;
	private final List<Function<BindingSet, Value>> getters;
	private final RestrictionFrame unrestricted;

	public RestrictionLayout(Collection<String> names, QueryEvaluationContext context) {
		this.names = List.copyOf(names);
		this.slots = new HashMap<>(this.names.size());
		for (int i = 0; i < this.names.size(); i++) {
			// Each name must map to exactly one slot, so a repeated name is rejected.
			if (slots.put(this.names.get(i), i) != null) {
				throw new IllegalArgumentException("Duplicate restriction slot " + this.names.get(i));
			}
		}
		this.getters = this.names.stream().map(context::getValue).toList();
		// Holds one active bit per slot in 64-bit words; for example, 70 slots need (70 + 63) >>>
		// 6 = 2 words.
		this.unrestricted = new RestrictionFrame(this, new long[(size() + 63) >>> 6], new Value[size()]);
	}

	public int size() {
		return names.size();
	}

	public String name(int slot) {
		return names.get(slot);
	}

	public int slot(String name) {
		return slots.getOrDefault(name, -1);
	}

	Value get(int slot, BindingSet bindings) {
		return getters.get(slot)
				.apply(bindings);
	}

	public RestrictionFrame unrestricted() {
		return unrestricted;
	}

	public RestrictionFrame capture(BindingSet bindings, Function<Value, Value> originPin) {
		// The arrays are created only at the first bound slot, so an empty row and a row binding
		// none of the names both yield the shared unrestricted frame.
		if (bindings.isEmpty()) {
			return unrestricted;
		}
		long[] active = null;
		Value[] terms = null;
		for (int i = 0; i < size(); i++) {
			Value value = get(i, bindings);
			if (value != null) {
				if (active == null) {
					active = new long[(size() + 63) >>> 6];
					terms = new Value[size()];
				}
				active[i >>> 6] |= 1L << i;
				// With originPin, the stored term is preserveProvenance of the value and its
				// pinned form, and it must not be null.
				terms[i] = originPin == null ? value
						: Objects
								.requireNonNull(RemoteBNode.preserveProvenance(value, originPin.apply(value)));
			}
		}
		return active == null ? unrestricted : new RestrictionFrame(this, active, terms);
	}
}
