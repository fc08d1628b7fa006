/*
 * Pulls the bindings for optional-only names out of an incoming binding set, turns their values
 * into native ids, and removes those names from a copy of the base. wrap passes the chosen slots,
 * their ids and a bitmask of the slots to an EntryBindingCompatibilityPlan around a given plan.
 * tryCreate returns null when the variant cannot be built. That happens with no source, an empty
 * or null base, no optional-only names, no bound optional-only slot name, a null value, or an id
 * lookup that returns -1.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;

@Experimental
final class NativeEntryBindingVariant {
	final BindingSet filteredBase;
	final int[] slots;
	final long[] ids;
	/**
	 * Bit s is set for each slot s taken out of the base.
	 */
	final long slotMask;

	private NativeEntryBindingVariant(BindingSet filteredBase, int[] slots, long[] ids, long slotMask) {
		this.filteredBase = filteredBase;
		this.slots = slots;
		this.ids = ids;
		this.slotMask = slotMask;
	}

	static NativeEntryBindingVariant tryCreate(NativeLmdbQuerySource source, NativeSlotLayout layout,
			BindingSet base, String[] optionalOnlyNames) {
		if (source == null || base == null || base.isEmpty() || optionalOnlyNames.length == 0) {
			return null;
		}
		// The first pass only counts matches, so the slot and id arrays are sized exactly.
		int count = 0;
		final String[] names = layout.slotNames();
		for (String name : names) {
			if (base.hasBinding(name) && contains(optionalOnlyNames, name)) {
				count++;
			}
		}
		if (count == 0) {
			return null;
		}
		final int[] slots = new int[count];
		final long[] ids = new long[count];
		final QueryBindingSet filtered = new QueryBindingSet(base);
		long slotMask = 0L;
		int at = 0;
		for (int slot = 0; slot < names.length; slot++) {
			final String name = names[slot];
			if (!base.hasBinding(name) || !contains(optionalOnlyNames, name)) {
				continue;
			}
			final Value value = base.getValue(name);
			if (value == null) {
				return null;
			}
			// The slot's position mask is passed along with the value for the id lookup.
			final long id = source.idOf(value, layout.positionMask(slot));
			if (id == -1L) {
				return null;
			}
			slots[at] = slot;
			ids[at] = id;
			at++;
			// Taking slots 1 and 3 gives mask 0b1010, which executionPath reports as "mask=0xa".
			slotMask |= 1L << slot;
			filtered.removeBinding(name);
		}
		return new NativeEntryBindingVariant(filtered, slots, ids, slotMask);
	}

	SlotPlan wrap(SlotPlan arg) {
		return new EntryBindingCompatibilityPlan(arg, slots, ids, slotMask);
	}

	String executionPath() {
		return "nativeEntryBindingVariant(mask=0x" + Long.toHexString(slotMask) + ")";
	}

	private static boolean contains(String[] values, String sought) {
		for (String value : values) {
			if (sought.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
