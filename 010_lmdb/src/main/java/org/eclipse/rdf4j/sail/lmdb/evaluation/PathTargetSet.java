/*
 * Collects the distinct ids a provider yields for one target slot into a LongHashSet, capped at a
 * maximum count. collect fills the set and returns false as soon as the cap or a missing binding
 * makes the set unusable. contains and size then query it. close reports the target count and rows
 * read, while discard drops the set without reporting anything.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.TupleExpr;

@Experimental
final class PathTargetSet {
	static final long DEFAULT_MAX_VALUES = 65_536L;

	final PathPlan path;
	final int targetSlot;
	final TupleExpr telemetryTarget;
	LongHashSet ids;
	long providerRows;
	boolean closed;

	PathTargetSet(PathPlan path, int targetSlot, RowState row, int expectedSize) {
		this.path = path;
		this.targetSlot = targetSlot;
		this.telemetryTarget = row.telemetryTarget;
		// The initial capacity is at least 4, even when the expected size is 0.
		this.ids = new LongHashSet(Math.max(4, expectedSize));
	}

	boolean collect(SlotPlan provider, RowState row, int maxValues) throws IOException {
		if (provider instanceof ValuesPlan) {
			// A values plan with more rows than the limit is refused before any id is read.
			if (((ValuesPlan) provider).rows.length > maxValues) {
				return false;
			}
			for (ValuesRow valuesRow : ((ValuesPlan) provider).rows) {
				int index = slotIndex(valuesRow.slots, targetSlot);
				// A values row that does not bind the target slot refuses the whole set.
				if (index < 0) {
					return false;
				}
				providerRows++;
				// Only a newly added id can push the size over the limit, so duplicates are free
				// here.
				if (ids.add(valuesRow.values[index]) && ids.size() > maxValues) {
					return false;
				}
			}
			return true;
		}
		try (RowCursor cursor = provider.open(row)) {
			while (cursor.next()) {
				// Cursor rows are counted, not distinct ids. With maxValues 3, four rows that
				// carry the same id are refused.
				if (++providerRows > maxValues) {
					return false;
				}
				long id = row.slots[targetSlot];
				// -1 marks an unbound slot, and an unbound target refuses the set.
				if (id == -1L || (ids.add(id) && ids.size() > maxValues)) {
					return false;
				}
			}
		}
		return true;
	}

	private static int slotIndex(int[] slots, int targetSlot) {
		for (int index = 0; index < slots.length; index++) {
			if (slots[index] == targetSlot) {
				return index;
			}
		}
		return -1;
	}

	void discard() {
		ids = null;
	}

	boolean contains(long id) {
		return ids.contains(id);
	}

	int size() {
		return ids.size;
	}

	void close() {
		if (closed) {
			return;
		}
		closed = true;
		int targetCount = ids.size;
		ids = null;
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathTargetsActual", targetCount);
		LmdbNativeExplain.addRuntimeMetric(telemetryTarget, "nativePathTargetBuildRowsActual", providerRows);
	}
}
