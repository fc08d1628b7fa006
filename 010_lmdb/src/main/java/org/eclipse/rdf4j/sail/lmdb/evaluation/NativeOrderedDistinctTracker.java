/*
 * Decides, row by row or over a batch selection, whether a row is new under a
 * NativeTupleDistinctPlan. GLOBAL_HASH hands every row to one NativeDistinctTracker over the key
 * slots. ADJACENT keeps only the last accepted key, so it drops only duplicates that arrive one
 * after another. PARTITIONED_HASH watches the partition slots and clears a hash tracker over the
 * residual slots each time they change, before asking that tracker. The previous array,
 * initialized and emptySeen are shared by add and selectBatch, so mixing both calls on one tracker
 * continues the same run.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeOrderedDistinctTracker {
	final NativeTupleDistinctPlan plan;
	final NativeTermAuthority authority;
	final NativeDistinctTracker residual;
	final long[] previous;
	boolean initialized;
	boolean emptySeen;

	NativeOrderedDistinctTracker(NativeTupleDistinctPlan plan) {
		this(plan, null);
	}

	NativeOrderedDistinctTracker(NativeTupleDistinctPlan plan, NativeTermAuthority authority) {
		this.plan = plan;
		this.authority = authority;
		// Only the two hash strategies get a residual tracker. It stays null for ADJACENT, which
		// never reads it.
		residual = plan.strategy == NativeDistinctStrategy.GLOBAL_HASH
				? new NativeDistinctTracker(plan.keySlots, authority)
				: plan.strategy == NativeDistinctStrategy.PARTITIONED_HASH
						? new NativeDistinctTracker(plan.residualSlots, authority)
						: null;
		// previous holds the last seen values: the key slots for ADJACENT and the partition slots
		// otherwise. GLOBAL_HASH never reads it.
		int previousWidth = plan.strategy == NativeDistinctStrategy.ADJACENT
				? plan.keySlots.length
				: plan.partitionSlots.length;
		previous = new long[previousWidth];
	}

	boolean add(long[] row) {
		boolean fresh = switch (plan.strategy) {
		case GLOBAL_HASH -> residual.add(row);
		case ADJACENT -> transition(row, plan.keySlots);
		case PARTITIONED_HASH -> {
			if (transition(row, plan.partitionSlots)) {
				residual.clear();
			}
			yield residual.add(row);
		}
		};
		// emptySeen records that at least one row was accepted while the key has no slots.
		if (plan.keySlots.length == 0 && fresh) {
			emptySeen = true;
		}
		return fresh;
	}

	int selectBatch(NativeBatch batch, int[] selection, int count) {
		if (plan.strategy == NativeDistinctStrategy.GLOBAL_HASH) {
			int accepted = residual.selectBatch(batch, selection, count);
			if (plan.keySlots.length == 0 && accepted > 0) {
				emptySeen = true;
			}
			return accepted;
		}
		int accepted = 0;
		// Accepted rows are packed in place at the front of selection, which works because
		// accepted never passes i. For example, [3,4,5] with row 4 rejected becomes [3,5,...] and
		// 2 is returned.
		for (int i = 0; i < count; i++) {
			int row = selection[i];
			boolean fresh = switch (plan.strategy) {
			// Unreachable, since GLOBAL_HASH returned above. The case is only there to keep the
			// switch exhaustive.
			case GLOBAL_HASH -> throw new AssertionError();
			case ADJACENT -> transition(batch, row, plan.keySlots);
			case PARTITIONED_HASH -> {
				if (transition(batch, row, plan.partitionSlots)) {
					residual.clear();
				}
				yield residual.add(batch, row);
			}
			};
			if (fresh) {
				selection[accepted++] = row;
			}
		}
		if (plan.keySlots.length == 0 && accepted > 0) {
			emptySeen = true;
		}
		return accepted;
	}

	void commitMetrics() {
		if (residual != null) {
			residual.commitMetrics();
		}
	}

	/**
	 * Reports whether the row starts a new run: true for the very first row, or when any slot
	 * differs from previous under sameTerm, and on a change previous is overwritten. For example,
	 * previous [5,7] and row values [5,8] give true, and previous becomes [5,8].
	 */
	private boolean transition(long[] row, int[] slots) {
		boolean changed = !initialized;
		for (int i = 0; i < slots.length; i++) {
			long value = normalize(row[slots[i]]);
			if (!changed && !sameTerm(previous[i], value)) {
				changed = true;
			}
		}
		if (changed) {
			for (int i = 0; i < slots.length; i++) {
				previous[i] = normalize(row[slots[i]]);
			}
			initialized = true;
		}
		return changed;
	}

	private boolean transition(NativeBatch batch, int row, int[] slots) {
		boolean changed = !initialized;
		for (int i = 0; i < slots.length; i++) {
			long value = normalize(batch.get(slots[i], row));
			if (!changed && !sameTerm(previous[i], value)) {
				changed = true;
			}
		}
		if (changed) {
			for (int i = 0; i < slots.length; i++) {
				previous[i] = normalize(batch.get(slots[i], row));
			}
			initialized = true;
		}
		return changed;
	}

	/**
	 * Zero is compared and stored as -1, so a 0 and a -1 in the same slot count as the same value.
	 */
	private long normalize(long value) {
		return value == 0L ? -1L : value;
	}

	/**
	 * Equal ids match directly. With an authority, different ids that sameRdfTerm accepts also
	 * match, so no run break is reported for them.
	 */
	private boolean sameTerm(long left, long right) {
		return left == right || authority != null && authority.sameRdfTerm(left, right);
	}
}
