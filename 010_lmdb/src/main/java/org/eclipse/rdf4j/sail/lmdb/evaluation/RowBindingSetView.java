/*
 * Presents one row of native slot ids as an RDF4J BindingSet, layered over an optional base
 * binding set. A slot holding any id other than -1 counts as bound and wins over a base binding of
 * the same name; names missing from the layout or unbound in the slots fall through to the base.
 * Values are resolved lazily from the source by id and the slot's position mask. Non-stable views
 * memoize one value per slot and rely on the slot* hooks, called by whoever mutates the slots, to
 * keep their count and caches current; stable views instead cache binding names and size once.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.AbstractBindingSet;
import org.eclipse.rdf4j.query.Binding;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.GraphFrameBindings;
import org.eclipse.rdf4j.query.impl.SimpleBinding;

@Experimental
final class RowBindingSetView extends AbstractBindingSet implements Serializable, SlotBindingSetView,
		GraphFrameBindings.Carrier {

	/**
	 * Graph-frame bindings come only from the base; the slot values take no part.
	 */
	@Override
	public GraphFrameBindings getGraphFrameBindings() {
		return GraphFrameBindings.from(base);
	}

	private static final long serialVersionUID = 1L;
	/**
	 * -1 marks an unbound slot; an id of 0 still counts as bound, but value() resolves it to null.
	 */
	private static final long UNKNOWN = -1L;
	private static final long NULL_CONTEXT_ID = 0L;

	private final NativeLmdbQuerySource source;
	private final NativeSlotLayout layout;
	private final BindingSet base;
	/**
	 * Fixed at construction, so later emptiness checks only need to look at the bound-slot count.
	 */
	private final boolean baseEmpty;
	private final long[] slots;
	private final boolean stable;
	private final transient RowState row;
	private final transient long[] memoIds;
	private final transient Value[] memoValues;
	/**
	 * Only filled for stable views; non-stable views drop it on every hook call.
	 */
	private transient Set<String> bindingNamesCache;
	private int boundSlotCount;
	private boolean empty;
	/**
	 * -1 means not yet computed; stable views never reset it, so a stable view's slots must not
	 * change after the first size() call.
	 */
	private transient int sizeCache = -1;

	RowBindingSetView(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base, long[] slots,
			boolean stable) {
		this(source, layout, base, slots, stable, null);
	}

	RowBindingSetView(NativeLmdbQuerySource source, NativeSlotLayout layout, BindingSet base, long[] slots,
			boolean stable, RowState row) {
		this.source = source;
		this.layout = layout;
		this.base = base;
		this.baseEmpty = base == null || base.isEmpty();
		this.slots = slots;
		this.stable = stable;
		this.row = row;
		// A stable view resolves values on every access, so memo arrays would only cost memory.
		if (stable) {
			// stable views keep no value memo; values are resolved on each access.
			this.memoIds = null;
			this.memoValues = null;
		} else {
			this.memoIds = new long[slots.length];
			Arrays.fill(memoIds, UNKNOWN);
			this.memoValues = new Value[slots.length];
		}
		// Counts both bound ids and summary cells in state BOUND, which can raise the count even
		// for a slot whose id is -1.
		this.boundSlotCount = countBoundSlots();
		this.empty = baseEmpty && boundSlotCount == 0;
	}

	@Override
	public Iterator<Binding> iterator() {
		requireRdfTerms();
		// size() gives the exact number of bindings, so the deque never needs to grow.
		ArrayDeque<Binding> bindings = new ArrayDeque<>(size());
		// Base names are emitted first through getBinding, so a name bound in both places yields
		// the slot value in the base's position.
		if (base != null) {
			for (String name : base.getBindingNames()) {
				Binding effective = getBinding(name);
				if (effective != null) {
					bindings.add(effective);
				}
			}
		}
		String[] slotNames = layout.slotNames();
		for (int i = 0; i < slotNames.length; i++) {
			String name = slotNames[i];
			// Slot-only names are appended; a null value (id 0) is skipped, so iteration can yield
			// fewer bindings than size() reports.
			if (isBoundValueId(slots[i]) && (base == null || !base.hasBinding(name))) {
				Value value = value(i);
				if (value != null) {
					bindings.add(new SimpleBinding(name, value));
				}
			}
		}
		return bindings.iterator();
	}

	@Override
	public Set<String> getBindingNames() {
		requireRdfTerms();
		// Names are built from the base first, so base ordering is kept and slot names are
		// de-duplicated by the LinkedHashSet.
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
		int slot = slot(bindingName);
		requireRdfTerm(slot);
		return (slot >= 0 && isBoundValueId(slots[slot])) || (base != null && base.hasBinding(bindingName));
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
		// An unbound slot still answers true when the base binds the slot's name.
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
		// A negative slot means the variable is not in this plan's layout, so only the base can
		// hold it.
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
			return null; // no query layout, so no name to bind
		}
		String name = queryLayout.nameOf(queryIndex);
		int slot = layout.slotForQueryIndex(queryIndex);
		requireRdfTerm(slot);
		if (slot >= 0 && isBoundValueId(slots[slot])) {
			Value value = value(slot);
			return value == null ? null : new SimpleBinding(name, value);
		}
		// When the base shares this exact query layout instance, it is asked by index rather than
		// by name, which skips the name lookup.
		if (base instanceof SlotBindingSetView
				&& ((SlotBindingSetView) base).queryLayout() == queryLayout) {
			return ((SlotBindingSetView) base).bindingByQueryIndex(queryIndex);
		}
		return base == null ? null : base.getBinding(name);
	}

	@Override
	public long nativeIdByQueryIndex(int queryIndex) {
		int slot = layout.slotForQueryIndex(queryIndex);
		requireRdfTerm(slot);
		// Unlike value(), the raw id is returned even when it is 0.
		if (slot >= 0 && slots[slot] != UNKNOWN) {
			return slots[slot];
		}
		QueryWideVarLayout queryLayout = layout.queryLayout();
		// Base ids are only passed on when both sources share an id space; otherwise the same
		// number could denote a different term.
		if (base instanceof SlotBindingSetView
				&& ((SlotBindingSetView) base).queryLayout() == queryLayout
				&& ((SlotBindingSetView) base).sameIdSpace(source)) {
			return ((SlotBindingSetView) base).nativeIdByQueryIndex(queryIndex);
		}
		return -1L;
	}

	@Override
	public boolean sameIdSpace(NativeLmdbQuerySource other) {
		// Identical sources short-circuit before idSpace() is called.
		return source == other || source.idSpace() == other.idSpace();
	}

	@Override
	public boolean isEmpty() {
		requireRdfTerms();
		return empty;
	}

	@Override
	public int size() {
		requireRdfTerms();
		if (sizeCache >= 0) {
			return sizeCache;
		}
		if (empty) {
			sizeCache = 0;
			return 0;
		}
		// Example: base binds a and b, slots bind b and c; b is counted once through the base,
		// giving 2 + 1 = 3.
		int size = base == null ? 0 : base.size();
		String[] slotNames = layout.slotNames();
		for (int i = 0; i < slotNames.length; i++) {
			if (isBoundValueId(slots[i]) && (base == null || !base.hasBinding(slotNames[i]))) {
				size++;
			}
		}
		sizeCache = size;
		return size;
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
	 * Incremental hooks for non-stable views: they keep the bound-slot count and emptiness current and drop the cached
	 * size and binding names.
	 */
	void slotBound() {
		// Hooks only adjust state for non-stable views; each one must be called once per slot
		// change, or boundSlotCount drifts from the slots.
		if (!stable) {
			boundSlotCount++;
			empty = false;
			evictTransientCaches();
		}
	}

	void slotCleared() {
		if (!stable) {
			boundSlotCount--;
			empty = baseEmpty && boundSlotCount == 0;
			evictTransientCaches();
		}
	}

	void slotReplaced(boolean wasBound, boolean isBound) {
		// The count only moves when bound-ness flips; replacing one bound id with another just
		// evicts nothing and keeps the count.
		if (!stable && wasBound != isBound) {
			boundSlotCount += isBound ? 1 : -1;
			empty = baseEmpty && boundSlotCount == 0;
			evictTransientCaches();
		}
	}

	void slotsReplaced() {
		if (!stable) {
			// Bulk replacement recounts from scratch, since the per-slot transitions are not
			// known.
			boundSlotCount = countBoundSlots();
			empty = baseEmpty && boundSlotCount == 0;
			evictTransientCaches();
		}
	}

	private int countBoundSlots() {
		int count = 0;
		for (int slot = 0; slot < slots.length; slot++) {
			if (isBoundValueId(slots[slot])
					|| (row != null && row.summaryCell(slot) != null
							&& row.summaryCell(slot).state() == NativeResultCell.State.BOUND)) {
				count++;
			}
		}
		return count;
	}

	private void evictTransientCaches() {
		sizeCache = -1;
		bindingNamesCache = null;
	}

	private boolean baseHasBindingByQueryIndex(int queryIndex) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout != null && base != null) {
			if (base instanceof SlotBindingSetView
					&& ((SlotBindingSetView) base).queryLayout() == queryLayout) {
				return ((SlotBindingSetView) base).hasBindingByQueryIndex(queryIndex);
			}
			return base.hasBinding(queryLayout.nameOf(queryIndex));
		}
		return false;
	}

	private Value baseValueByQueryIndex(int queryIndex) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout != null && base != null) {
			if (base instanceof SlotBindingSetView
					&& ((SlotBindingSetView) base).queryLayout() == queryLayout) {
				return ((SlotBindingSetView) base).valueByQueryIndex(queryIndex);
			}
			return base.getValue(queryLayout.nameOf(queryIndex));
		}
		return null;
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
		// Both 0 and -1 resolve to null here, so callers see no value for either.
		if (id == NULL_CONTEXT_ID || id == UNKNOWN) {
			return null;
		}
		if (memoIds != null) {
			// The memo keeps only the last id per slot; a changed id replaces the entry rather
			// than adding one.
			if (memoIds[slot] == id) {
				return memoValues[slot];
			}
			// The position mask from the layout is passed with the id so the source can resolve it
			// for the roles that slot plays.
			Value value = source.lazyValue(id, layout.positionMask(slot));
			memoIds[slot] = id;
			memoValues[slot] = value;
			return value;
		}
		// stable views have no memo: resolve on each access.
		return source.lazyValue(id, layout.positionMask(slot));
	}

	private void requireRdfTerm(int slot) {
		if (row != null && slot >= 0) {
			// Each slot read is preceded by this call on the attached row; views without a row,
			// and names absent from the layout (slot -1), skip it.
			row.requireRdfTerm(slot);
		}
	}

	private void requireRdfTerms() {
		if (row != null) {
			// Whole-view operations such as iteration, size and names ask the row to prepare every
			// slot at once.
			row.requireRdfTerms();
		}
	}
}
