/*
 * Presents a row's native slot ids as an RDF4J BindingSet layered over an optional base binding
 * set, where a bound slot shadows any base binding of the same name. Values are decoded lazily
 * through the query source, and unstable views keep a one-entry memo per slot. The row calls the
 * slotBound, slotCleared and slotReplaced hooks whenever it changes a slot, so the bound count,
 * the emptiness flag and the cached size and names stay current. Query-index accessors map a
 * query-wide index to a local slot. When no slot exists, they fall back to the base, taking its
 * slot-view fast path when both share one query layout.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.SimpleBinding;

/// BindingSet view over a row's native slot ids, layered over an optional base binding set.
///
/// Native slot ids are decoded to RDF4J values on demand.
@Experimental
final class RowBindingSetView extends AbstractBindingSet
		implements
		Serializable,
		SlotBindingSetView,
		GraphFrameBindings.Carrier {
	private static final long serialVersionUID = 1L;
	/**
	 * Marks an unbound slot; every other id, zero included, counts as bound in counts and name
	 * sets.
	 */
	private static final long UNKNOWN = -1L;
	/**
	 * value() returns null for this id instead of decoding it, so appendSlotBinding skips such a
	 * slot.
	 */
	private static final long NULL_CONTEXT_ID = 0L;

	private final NativeLmdbQuerySource source;
	private final NativeSlotLayout layout;
	private final BindingSet base;
	private final boolean baseEmpty;
	private final long[] slots;
	/**
	 * When true, no memo arrays are allocated, the binding-name set is cached for good, and every
	 * mutation hook returns early.
	 */
	private final boolean stable;
	private final transient RowState row;
	/**
	 * Parallel to memoValues: the id last decoded for each slot, or UNKNOWN if that slot was never
	 * decoded.
	 */
	private final transient long[] memoIds;
	private final transient Value[] memoValues;
	private transient Set<String> bindingNamesCache;
	/**
	 * Adjusted by the mutation hooks instead of rescanning slots on every change.
	 */
	private int boundSlotCount;
	private boolean empty;
	/**
	 * A value of -1 means the size has not been computed since the last eviction.
	 */
	private transient int sizeCache;

	@Override
	public GraphFrameBindings getGraphFrameBindings() {
		return GraphFrameBindings.from(base);
	}

	RowBindingSetView(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base, long[] slots,
			boolean stable) {
		this(source, layout, base, slots, stable, null);
	}

	RowBindingSetView(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base, long[] slots,
			boolean stable, RowState row) {
		this.sizeCache = -1;
		this.source = source;
		this.layout = layout;
		this.base = base;
		this.baseEmpty = (base == null || base.isEmpty());
		this.slots = slots;
		this.stable = stable;
		this.row = row;
		// A stable view's ids do not change, so it decodes on each call without memoising.
		if (stable) {
			this.memoIds = null;
			this.memoValues = null;
		} else {
			this.memoIds = new long[slots.length];
			Arrays.fill(memoIds, UNKNOWN);
			this.memoValues = new Value[slots.length];
		}
		// A slot whose id is still UNKNOWN but whose row summary cell is BOUND also counts as
		// bound here.
		this.boundSlotCount = countBoundSlots();
		this.empty = baseEmpty && boundSlotCount == 0;
	}

	@Override
	public Iterator<Binding> iterator() {
		// Base names come first, and a bound slot replaces the base value for the same name.
		// Remaining bound slots follow. For example, base {x=a, y=b} plus slot x bound to c gives
		// x=c, y=b.
		requireRdfTerms();
		ArrayDeque<Binding> bindings = new ArrayDeque<>(size());
		Set<String> baseNames = base == null ? Set.of() : base.getBindingNames();
		if (!baseNames.isEmpty()) {
			appendBaseBindings(bindings, baseNames);
		}
		String[] slotNames = layout.slotNames();
		for (int i = 0; i < slotNames.length; i++) {
			String name = slotNames[i];
			if (isBoundValueId(slots[i]) && !baseNames.contains(name)) {
				appendSlotBinding(bindings, name, i);
			}
		}
		return bindings.iterator();
	}

	private void appendBaseBindings(ArrayDeque<Binding> bindings, Set<String> baseNames) {
		// Copies the base once, so each name lookup below is a map hit rather than a fresh scan of
		// the base.
		Map<String, Value> inherited = new HashMap<>();
		for (Binding binding : base) {
			inherited.put(binding.getName(), binding.getValue());
		}
		for (String name : baseNames) {
			int slot = slot(name);
			if (slot >= 0 && isBoundValueId(slots[slot])) {
				appendSlotBinding(bindings, name, slot);
			} else {
				Value value = inherited.get(name);
				if (value != null) {
					bindings.add(new SimpleBinding(name, value));
				}
			}
		}
	}

	private void appendSlotBinding(ArrayDeque<Binding> bindings, String name, int slot) {
		Value value = value(slot);
		if (value != null) {
			bindings.add(new SimpleBinding(name, value));
		}
	}

	@Override
	public Set<String> getBindingNames() {
		requireRdfTerms();
		// Only stable views reuse the set, because an unstable row may bind or clear slots between
		// calls.
		if (stable && bindingNamesCache != null) {
			return bindingNamesCache;
		}
		LinkedHashSet<String> names = new LinkedHashSet<>();
		if (base != null) {
			names.addAll(base.getBindingNames());
		}
		String[] slotNames = layout.slotNames();
		for (int i = 0; i < slotNames.length; i++) {
			if (isBoundValueId(slots[i])) {
				names.add(slotNames[i]);
			}
		}
		Set<String> result = Collections.unmodifiableSet(names);
		if (stable) {
			bindingNamesCache = result;
		}
		return result;
	}

	@Override
	public Binding getBinding(String bindingName) {
		Value value = getValue(bindingName);
		return value == null ? null : new SimpleBinding(bindingName, value);
	}

	@Override
	public boolean hasBinding(String bindingName) {
		// slot() yields -1 for names outside the layout, and requireRdfTerm ignores negative
		// slots.
		int slot = slot(bindingName);
		requireRdfTerm(slot);
		if (slot >= 0 && isBoundValueId(slots[slot])) {
			return true;
		}
		return base != null && base.hasBinding(bindingName);
	}

	@Override
	public Value getValue(String bindingName) {
		int slot = slot(bindingName);
		requireRdfTerm(slot);
		if (slot >= 0 && isBoundValueId(slots[slot])) {
			return value(slot);
		}
		return base == null ? null : base.getValue(bindingName);
	}

	@Override
	public boolean hasBindingBySlot(int slot) {
		requireRdfTerm(slot);
		if (isBoundValueId(slots[slot])) {
			return true;
		}
		// Fall back to the base row's inherited binding for the slot's name.
		return base != null && base.hasBinding(layout.slotName(slot));
	}

	@Override
	public Value valueBySlot(int slot) {
		requireRdfTerm(slot);
		if (isBoundValueId(slots[slot])) {
			return value(slot);
		}
		return base == null ? null : base.getValue(layout.slotName(slot));
	}

	@Override
	public Binding bindingBySlot(int slot) {
		Value value = valueBySlot(slot);
		return value == null ? null : new SimpleBinding(layout.slotName(slot), value);
	}

	@Override
	public NativeSlotLayout planLayout() {
		return layout;
	}

	@Override
	public QueryWideVarLayout queryLayout() {
		return layout.queryLayout();
	}

	@Override
	public boolean hasBindingByQueryIndex(int queryIndex) {
		int slot = layout.slotForQueryIndex(queryIndex);
		if (slot >= 0) {
			return hasBindingBySlot(slot);
		}
		return baseHasBindingByQueryIndex(queryIndex);
	}

	@Override
	public Value valueByQueryIndex(int queryIndex) {
		int slot = layout.slotForQueryIndex(queryIndex);
		if (slot >= 0) {
			return valueBySlot(slot);
		}
		return baseValueByQueryIndex(queryIndex);
	}

	@Override
	public Binding bindingByQueryIndex(int queryIndex) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout == null) {
			return null;
		}
		String name = queryLayout.nameOf(queryIndex);
		int slot = layout.slotForQueryIndex(queryIndex);
		// The slot may be negative here. In that case the lookup goes to the base by name or by
		// query index.
		requireRdfTerm(slot);
		if (slot >= 0 && isBoundValueId(slots[slot])) {
			Value value = value(slot);
			return value == null ? null : new SimpleBinding(name, value);
		}
		// Reuses the base's indexed lookup only when it resolves indices against the very same
		// query layout.
		if (base instanceof SlotBindingSetView && ((SlotBindingSetView) base).queryLayout() == queryLayout) {
			return ((SlotBindingSetView) base).bindingByQueryIndex(queryIndex);
		}
		return base == null ? null : base.getBinding(name);
	}

	@Override
	public long nativeIdByQueryIndex(int queryIndex) {
		int slot = layout.slotForQueryIndex(queryIndex);
		requireRdfTerm(slot);
		// Returns the raw id, zero included, without decoding it.
		if (slot >= 0 && slots[slot] != UNKNOWN) {
			return slots[slot];
		}
		QueryWideVarLayout queryLayout = layout.queryLayout();
		// The base's id is forwarded only when both views share an id space. Otherwise UNKNOWN is
		// returned, because an id from another space would not match this source's ids.
		if (base instanceof SlotBindingSetView && ((SlotBindingSetView) base).queryLayout() == queryLayout
				&& ((SlotBindingSetView) base).sameIdSpace(source)) {
			return ((SlotBindingSetView) base).nativeIdByQueryIndex(queryIndex);
		}
		return UNKNOWN;
	}

	@Override
	public boolean sameIdSpace(NativeLmdbQuerySource other) {
		// Identity is checked first, which spares the idSpace calls when both views use one
		// source.
		return source == other || source.idSpace() == other.idSpace();
	}

	@Override
	public boolean isEmpty() {
		requireRdfTerms();
		return this.empty;
	}

	@Override
	public int size() {
		requireRdfTerms();
		if (sizeCache >= 0) {
			return sizeCache;
		}
		// The empty flag is kept current by the hooks, so an empty view skips the scan.
		if (this.empty) {
			sizeCache = 0;
			return sizeCache;
		}
		int baseSize = base == null ? 0 : base.size();
		int nativeSize = 0;
		for (long id : slots) {
			if (isBoundValueId(id)) {
				nativeSize++;
			}
		}
		// Overlaps are counted only when both sides are non-empty. For example, base {x, y} with
		// slots x and z bound gives 2 + 2 - 1 = 3.
		int shadowed = baseSize == 0 || nativeSize == 0 ? 0 : countShadowedBindings(baseSize);
		sizeCache = baseSize + nativeSize - shadowed;
		return sizeCache;
	}

	private int countShadowedBindings(int baseSize) {
		Set<String> possibleNames = base.getBindingNames();
		// Exact when each name reported by the base is actually bound, so a name check alone
		// proves an overlap.
		boolean exactDomain = possibleNames.size() == baseSize;
		// Otherwise the walk counts overlaps directly. It falls through to the name loop only if
		// the walk saw fewer bindings than size() reported.
		if (!exactDomain) {
			int visited = 0;
			int shadowed = 0;
			for (Binding binding : base) {
				int slot = slot(binding.getName());
				if (slot >= 0 && isBoundValueId(slots[slot])) {
					shadowed++;
				}
				visited++;
			}
			if (visited == baseSize) {
				// The walk over the base already counted every overlap.
				return shadowed;
			}
		}
		int shadowed = 0;
		String[] slotNames = layout.slotNames();
		for (int i = 0; i < slotNames.length; i++) {
			String name = slotNames[i];
			// Outside an exact domain, a listed name is confirmed with hasBinding before it counts
			// as shadowed.
			if (isBoundValueId(slots[i]) && possibleNames.contains(name) && (exactDomain || base.hasBinding(name))) {
				shadowed++;
			}
		}
		return shadowed;
	}

	boolean hasNativeId(String name) {
		int slot = slot(name);
		requireRdfTerm(slot);
		return slot >= 0 && slots[slot] != UNKNOWN;
	}

	Object nativeIdSpace() {
		return source.idSpace();
	}

	BindingSet baseBindings() {
		return base;
	}

	long nativeId(String name) {
		int slot = slot(name);
		requireRdfTerm(slot);
		return slot >= 0 ? slots[slot] : UNKNOWN;
	}

	/**
	 * Stable views ignore this hook. An unstable view marks itself non-empty and drops its size
	 * and name caches.
	 */
	void slotBound() {
		if (!stable) {
			boundSlotCount++;
			this.empty = false;
			this.evictTransientCaches();
		}
	}

	void slotCleared() {
		if (!stable) {
			boundSlotCount--;
			// Emptiness is recomputed because the base alone may still hold bindings.
			this.empty = baseEmpty && boundSlotCount == 0;
			this.evictTransientCaches();
		}
	}

	void slotReplaced(boolean wasBound, boolean isBound) {
		// The count changes only when the slot flips between bound and unbound. A rebinding to a
		// new id leaves the caches alone, since size and names depend only on boundness.
		if (!stable && wasBound != isBound) {
			boundSlotCount += isBound ? 1 : -1;
			this.empty = baseEmpty && boundSlotCount == 0;
			this.evictTransientCaches();
		}
	}

	/**
	 * Recounts every slot, summary cells included, after a bulk replacement.
	 */
	void slotsReplaced() {
		if (!stable) {
			updateBoundSlotCount(countBoundSlots());
		}
	}

	/**
	 * Takes a bound count already known to the caller, which avoids the rescan.
	 */
	void slotsReplaced(int count) {
		if (!stable) {
			updateBoundSlotCount(count);
		}
	}

	private void updateBoundSlotCount(int count) {
		this.boundSlotCount = count;
		this.empty = baseEmpty && boundSlotCount == 0;
		this.evictTransientCaches();
	}

	private int countBoundSlots() {
		int count = 0;
		for (int slot = 0; slot < slots.length; slot++) {
			if (isBoundValueId(slots[slot])
					|| row != null && row.summaryCell(slot) != null
							&& row.summaryCell(slot).state() == NativeResultCell.State.BOUND) {
				count++;
			}
		}
		return count;
	}

	private void evictTransientCaches() {
		this.sizeCache = -1;
		this.bindingNamesCache = null;
	}

	private boolean baseHasBindingByQueryIndex(int queryIndex) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout == null || base == null) {
			return false;
		}
		if (base instanceof SlotBindingSetView && ((SlotBindingSetView) base).queryLayout() == queryLayout) {
			return ((SlotBindingSetView) base).hasBindingByQueryIndex(queryIndex);
		}
		return base.hasBinding(queryLayout.nameOf(queryIndex));
	}

	private Value baseValueByQueryIndex(int queryIndex) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout == null || base == null) {
			return null;
		}
		if (base instanceof SlotBindingSetView && ((SlotBindingSetView) base).queryLayout() == queryLayout) {
			return ((SlotBindingSetView) base).valueByQueryIndex(queryIndex);
		}
		return base.getValue(queryLayout.nameOf(queryIndex));
	}

	private int slot(String name) {
		Integer slot = layout.slot(name);
		return slot == null ? -1 : slot;
	}

	private static boolean isBoundValueId(long id) {
		return id != UNKNOWN;
	}

	private Value value(int slot) {
		requireRdfTerm(slot);
		long id = slots[slot];
		// Both the null-context id and UNKNOWN map to a null value, so callers see no binding.
		if (id == NULL_CONTEXT_ID || id == UNKNOWN) {
			return null;
		}
		// Unstable views memoise the last decoded value per slot.
		if (memoIds != null) {
			// A hit requires the slot's id to be unchanged since it was last decoded, so a rebound
			// slot decodes afresh.
			if (memoIds[slot] == id) {
				return memoValues[slot];
			}
			Value v = source.lazyValue(id, layout.positionMask(slot));
			memoIds[slot] = id;
			memoValues[slot] = v;
			return v;
		}
		return source.lazyValue(id, layout.positionMask(slot));
	}

	private void requireRdfTerm(int slot) {
		// Lets the row prepare the slot before it is read. A negative slot means the name is not
		// in the layout, so nothing is asked of the row.
		if (row != null && slot >= 0) {
			row.requireRdfTerm(slot);
		}
	}

	private void requireRdfTerms() {
		if (row != null) {
			row.requireRdfTerms();
		}
	}
}
