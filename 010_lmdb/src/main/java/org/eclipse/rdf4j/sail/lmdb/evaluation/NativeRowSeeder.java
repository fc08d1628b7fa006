package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.query.BindingSet;

/**
 * Seeds slot ids from an outer RDF {@link BindingSet}.
 */
@Experimental
final class NativeRowSeeder {

	/**
	 * UNKNOWN marks a slot with no id. NULL_CONTEXT_ID is used for a binding present with a null
	 * value.
	 */
	private static final long UNKNOWN = -1L;
	private static final long NULL_CONTEXT_ID = 0L;

	private NativeRowSeeder() {
	}

	/**
	 * Fills {@code slots} from {@code base} bindings.
	 *
	 * @param slots            output buffer; unknown variables are filled with {@link #UNKNOWN}
	 * @param layout           active slot layout for this runtime fragment
	 * @param base             outer bindings, possibly empty or {@code null}
	 * @param source           id/value bridge used to resolve RDF terms to dictionary ids
	 * @return {@code true} when the row can be evaluated in native id space; {@code false} when a bound variable
	 *         cannot be resolved to a native id
	 */
	static boolean seed(long[] slots, NativeSlotLayout layout, BindingSet base, NativeLmdbQuerySource source) {
		// Reset first so a reused buffer never carries ids from an earlier row, even on the early
		// return.
		Arrays.fill(slots, UNKNOWN);
		if (base == null || base.isEmpty()) {
			return true;
		}
		for (int slot = 0; slot < slots.length; slot++) {
			long id = resolve(slot, layout, base, source);
			// A variable bound in base but unresolvable makes the whole row unseedable; slots
			// filled so far are left as they are.
			if (id == UNKNOWN && base.hasBinding(layout.slotNames()[slot])) {
				return false;
			}
			slots[slot] = id;
		}
		return true;
	}

	/**
	 * @return whether all bound variables in the current layout can be seeded in native id space
	 */
	static boolean supports(BindingSet base, NativeSlotLayout layout, NativeLmdbQuerySource source) {
		if (base == null || base.isEmpty()) {
			return true;
		}
		for (int slot = 0; slot < layout.slotNames().length; slot++) {
			if (resolve(slot, layout, base, source) == UNKNOWN
					&& base.hasBinding(layout.slotNames()[slot])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries, in order: query-wide native ids when the layout and id space match, an entry
	 * binding's id, a row view's id, then a lookup by value. Each shortcut falls through on
	 * UNKNOWN.
	 */
	private static long resolve(int slot, NativeSlotLayout layout, BindingSet base, NativeLmdbQuerySource source) {
		QueryWideVarLayout queryLayout = layout.queryLayout();
		if (queryLayout != null && base instanceof SlotBindingSetView nativeBase) {
			if (nativeBase.queryLayout() == queryLayout && nativeBase.sameIdSpace(source)) {
				int queryIndex = layout.queryIndexForSlot(slot);
				if (queryIndex >= 0) {
					long id = nativeBase.nativeIdByQueryIndex(queryIndex);
					if (id != UNKNOWN) {
						return id;
					}
				}
			}
		}
		String name = layout.slotNames()[slot];
		if (base instanceof NativeEntryBindings entry) {
			long id = entry.nativeId(name, source);
			if (id != UNKNOWN) {
				return id;
			}
		}
		if (base instanceof RowBindingSetView rowBase) {
			if (rowBase.sameIdSpace(source) && rowBase.hasNativeId(name)) {
				return rowBase.nativeId(name);
			}
		}
		if (!base.hasBinding(name)) {
			return UNKNOWN;
		}
		Value value = base.getValue(name);
		if (value == null) {
			return NULL_CONTEXT_ID;
		}
		long id = source.idOf(value, layout.positionMask(slot));
		// Synthetic sources intern values the dictionary does not know, so such bindings can still
		// be seeded.
		if (id == UNKNOWN && source instanceof SyntheticValueSource synthetic) {
			id = synthetic.internEntryBinding(value);
		}
		return id;
	}
}
