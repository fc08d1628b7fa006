package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Frozen {@code VarName -> slot} mapping for one compiled native sub-plan, with a translation to and from the
 * query-wide {@link QueryWideVarLayout} index space.
 */
@Experimental
final class NativeSlotLayout {

	/**
	 * slot(name) reads only this map; it is not rebuilt from the names given to freeze.
	 */
	private final Map<String, Integer> slotsByName;
	private final QueryWideVarLayout queryLayout;

	/**
	 * Before freeze, every lookup sees empty arrays and answers -1 or 0.
	 */
	private String[] slotNames = new String[0];
	private Set<String> nativeBindingNames = Set.of();
	/** slot -> query-wide index (or -1 when the slot name is not query-top-level). */
	private int[] slotToQueryIndex = new int[0];
	/** query-wide index -> slot (or -1 when the query index has no slot in this layout). */
	private int[] queryIndexToSlot = new int[0];

	/** Query-wide position mask of each variable, by binding name. */
	private Map<String, Integer> positionMasks = Map.of();
	private Set<String> analyzedInputNames = Set.of();
	private Map<String, Integer> inputPositionMasks = new HashMap<>();
	private int[] slotPositionMasks = new int[0];
	private boolean frozen;

	NativeSlotLayout(Map<String, Integer> slotsByName, QueryWideVarLayout queryLayout) {
		this.slotsByName = slotsByName;
		this.queryLayout = queryLayout;
	}

	/** Empty width-zero layout, for compiles that carry no bindings. */
	static NativeSlotLayout empty() {
		NativeSlotLayout layout = new NativeSlotLayout(Map.of(), null);
		layout.freeze(List.of());
		return layout;
	}

	/** Freezes the slot vector and its index-space translations. */
	void freeze(List<String> slotNames) {
		// A layout freezes once. Masks must be installed before this, because the mask setters
		// also reject a frozen layout.
		if (frozen) {
			throw new IllegalStateException("slot layout is already frozen");
		}
		this.frozen = true;
		// Making the map immutable closes off later merges. Map.copyOf rejects null keys and
		// values.
		this.inputPositionMasks = Map.copyOf(inputPositionMasks);
		this.slotNames = slotNames.toArray(String[]::new);
		this.slotPositionMasks = new int[this.slotNames.length];
		for (int slot = 0; slot < this.slotNames.length; slot++) {
			this.slotPositionMasks[slot] = inputPositionMasks.getOrDefault(this.slotNames[slot], 0);
		}
		// Insertion order follows the slots, and a repeated name appears once.
		this.nativeBindingNames = Collections.unmodifiableSet(new LinkedHashSet<>(slotNames));
		this.slotToQueryIndex = new int[this.slotNames.length];
		Arrays.fill(slotToQueryIndex, -1);
		// Without a query layout, every slot keeps -1 and no query index maps back.
		if (queryLayout == null) {
			this.queryIndexToSlot = new int[0];
			return;
		}
		queryIndexToSlot = new int[queryLayout.size()];
		Arrays.fill(queryIndexToSlot, -1);
		for (int i = 0; i < this.slotNames.length; i++) {
			int queryIndex = queryLayout.indexOf(this.slotNames[i]);
			slotToQueryIndex[i] = queryIndex;
			if (queryIndex >= 0) {
				// If two slots share a name, the later slot owns the query index.
				queryIndexToSlot[queryIndex] = i;
			}
		}
	}

	Integer slot(String name) {
		return slotsByName.get(name);
	}

	/** Installs the query-wide masks; analysed variables are exact while later observations can only merge. */
	void positionMasks(Map<String, Integer> masks, Map<String, Integer> inputMasks) {
		if (frozen) {
			throw new IllegalStateException("slot layout is already frozen");
		}
		this.positionMasks = Map.copyOf(masks);
		// A mutable copy lets patternPosition merge into it. The analysed names themselves stay
		// fixed.
		this.inputPositionMasks = new HashMap<>(inputMasks);
		this.analyzedInputNames = Set.copyOf(inputMasks.keySet());
	}

	/** Merges a pattern position mask for a name that the query-wide analysis did not cover. */
	void patternPosition(String name, int positionMask) {
		if (frozen) {
			throw new IllegalStateException("slot layout is already frozen");
		}
		if (!analyzedInputNames.contains(name)) {
			// Masks for unanalysed names accumulate by OR, so repeated positions only widen the
			// mask.
			inputPositionMasks.merge(name, positionMask, (left, right) -> left | right);
		}
	}

	/** Position mask of a slot, or {@code 0} when none is known. */
	int positionMask(int slot) {
		return slot >= 0 && slot < slotPositionMasks.length ? slotPositionMasks[slot] : 0;
	}

	/** Query-wide position mask of a named variable, or {@code 0} when absent. */
	int positionMask(String bindingName) {
		// An analysed mask takes precedence over a merged input mask for the same name.
		return positionMasks.getOrDefault(bindingName, inputPositionMasks.getOrDefault(bindingName, 0));
	}

	int[] positionMasks(int[] slots) {
		int[] result = new int[slots.length];
		for (int i = 0; i < slots.length; i++) {
			result[i] = positionMask(slots[i]);
		}
		return result;
	}

	String[] slotNames() {
		// This returns the backing array, not a copy.
		return slotNames;
	}

	String slotName(int slot) {
		// Unlike the other lookups, an out-of-range slot throws here instead of returning a
		// default.
		return slotNames[slot];
	}

	Set<String> nativeBindingNames() {
		return nativeBindingNames;
	}

	QueryWideVarLayout queryLayout() {
		return queryLayout;
	}

	int queryIndexForSlot(int slot) {
		return slot < slotToQueryIndex.length ? slotToQueryIndex[slot] : -1;
	}

	int slotForQueryIndex(int queryIndex) {
		return queryIndex >= 0 && queryIndex < queryIndexToSlot.length ? queryIndexToSlot[queryIndex] : -1;
	}
}
