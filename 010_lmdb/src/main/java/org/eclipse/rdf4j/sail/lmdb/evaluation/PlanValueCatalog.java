package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.sail.lmdb.model.RdfTermKey;

/**
 * Immutable value-to-id mapping for plan constants.
 *
 * <p>
 * Each physical plan owns one catalog, keyed by RDF value (not by term position — the same value resolves to the same
 * id wherever it is referenced). Ids are assigned in insertion order starting just above {@code Long.MIN_VALUE}.
 */
@Experimental
final class PlanValueCatalog {

	/**
	 * In the empty catalog, every lookup returns -1 and valueOf returns null.
	 */
	static final PlanValueCatalog EMPTY = new PlanValueCatalog(Map.of(), List.of());

	private final Map<RdfTermKey, Long> idsByValue;
	private final List<Value> valuesInOrder;

	private PlanValueCatalog(Map<RdfTermKey, Long> idsByValue, List<Value> valuesInOrder) {
		this.idsByValue = idsByValue;
		this.valuesInOrder = valuesInOrder;
	}

	/**
	 * The id assigned to a value, or -1 when the plan does not mention it.
	 */
	long idOf(Value value) {
		return idOfKey(RdfTermKey.of(value));
	}

	/**
	 * The id assigned to an already-canonical key, or -1 when the plan does not mention it.
	 */
	long idOfKey(RdfTermKey key) {
		Long id = idsByValue.get(key);
		// Real ids start near Long.MIN_VALUE, so -1 can never be an assigned id.
		return id != null ? id.longValue() : -1L;
	}

	/**
	 * The value for an id assigned by this catalog, or {@code null} for any id outside its range.
	 */
	Value valueOf(long id) {
		int index = indexOf(id);
		return index >= 0 && index < valuesInOrder.size() ? valuesInOrder.get(index) : null;
	}

	boolean contains(long id) {
		int index = indexOf(id);
		return index >= 0 && index < valuesInOrder.size();
	}

	int size() {
		return valuesInOrder.size();
	}

	boolean isEmpty() {
		return valuesInOrder.isEmpty();
	}

	private static int indexOf(long id) {
		// Ids start at Long.MIN_VALUE + 1024. For example, the third constant gets Long.MIN_VALUE
		// + 1026, which maps to index 2. Ids below the base or beyond int range give -1.
		long index = id - (Long.MIN_VALUE + 1024);
		return index >= 0 && index <= Integer.MAX_VALUE ? (int) index : -1;
	}

	/**
	 * Accumulates constants during planning and freezes them into an immutable catalog.
	 */
	static final class Builder {

		private final Map<RdfTermKey, Long> idsByValue = new HashMap<>();
		private final List<Value> valuesInOrder = new ArrayList<>();

		/**
		 * Assigns (or returns the existing) id for a constant term value.
		 */
		long internConstant(Value value) {
			// Keyed by RdfTermKey, so equal values are interned once and share one id.
			RdfTermKey key = RdfTermKey.of(value);
			Long existing = idsByValue.get(key);
			if (existing != null) {
				return existing;
			}
			long id = (Long.MIN_VALUE + 1024) + valuesInOrder.size();
			idsByValue.put(key, id);
			valuesInOrder.add(value);
			return id;
		}

		/**
		 * The id assigned to a value so far, or -1 when it was never interned.
		 */
		long idOf(Value value) {
			Long id = idsByValue.get(RdfTermKey.of(value));
			return id != null ? id : -1L;
		}

		boolean isEmpty() {
			return valuesInOrder.isEmpty();
		}

		/**
		 * Freezes the accumulated mapping into a catalog.
		 */
		PlanValueCatalog build() {
			// Copies are taken, so interning on the builder afterwards does not change a built
			// catalog.
			return new PlanValueCatalog(new HashMap<>(idsByValue), List.copyOf(valuesInOrder));
		}
	}
}
