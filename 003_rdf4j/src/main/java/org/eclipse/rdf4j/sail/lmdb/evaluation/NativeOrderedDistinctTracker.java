/*
 * Decides for each row whether it is new for a DISTINCT, under the plan's strategy. GLOBAL_HASH
 * keeps every key in a hash tracker. ADJACENT accepts a row only when its key slots differ from
 * the previous row's. PARTITIONED_HASH clears a hash tracker of residual slots each time the
 * partition slots change. The single-row path and the batch path share previous and initialized,
 * so calls to both can be mixed on one stream.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class NativeOrderedDistinctTracker {
	final NativeTupleDistinctPlan plan;
	final NativeTermAuthority authority;
	final NativeDistinctTracker residual;
	/**
	 * Normalized values of the last row's key slots for ADJACENT, or of its partition slots
	 * otherwise.
	 */
	final long[] previous;
	final boolean observe;
	boolean initialized;
	/**
	 * Set when the plan has no key slots and some row was accepted.
	 */
	boolean emptySeen;
	long inputRows;
	private long peakClosedPartitionKeys;

	NativeOrderedDistinctTracker(final NativeTupleDistinctPlan plan) {
		this(plan, null);
	}

	NativeOrderedDistinctTracker(final NativeTupleDistinctPlan plan, final NativeTermAuthority authority) {
		this(plan, authority, false);
	}

	NativeOrderedDistinctTracker(final NativeTupleDistinctPlan plan, final NativeTermAuthority authority,
			final boolean observe) {
		this.plan = plan;
		this.authority = authority;
		this.observe = observe;
		residual = plan.strategy == NativeDistinctStrategy.GLOBAL_HASH
				? new NativeDistinctTracker(plan.keySlots, authority)
				: plan.strategy == NativeDistinctStrategy.PARTITIONED_HASH
						? new NativeDistinctTracker(plan.residualSlots, authority)
						: null;
		int previousWidth = plan.strategy == NativeDistinctStrategy.ADJACENT ? plan.keySlots.length
				: plan.partitionSlots.length;
		previous = new long[previousWidth];
	}

	boolean add(final long[] row) {
		if (observe) {
			inputRows++;
		}
		boolean fresh = switch (plan.strategy) {
			case GLOBAL_HASH -> residual.add(row);
			case ADJACENT -> transition(row, plan.keySlots);
			case PARTITIONED_HASH -> {
				if (transition(row, plan.partitionSlots)) {
					clearPartition();
				}
				yield residual.add(row);
			}
		};
		// With no key slots, ADJACENT only accepts the first row, since a zero-width transition
		// reports a change only when uninitialized.
		if (plan.keySlots.length == 0 && fresh) {
			emptySeen = true;
		}
		return fresh;
	}

	/**
	 * Compacts selection in place, moving accepted rows to the front in their original order, and
	 * returns how many there are. For example, with [4, 7, 9] where only 7 is fresh, selection[0]
	 * becomes 7 and the result is 1.
	 */
	int selectBatch(final NativeBatch batch, final int[] selection, final int count) {
		if (observe) {
			inputRows += count;
		}
		if (plan.strategy == NativeDistinctStrategy.GLOBAL_HASH) {
			int accepted = residual.selectBatch(batch, selection, count);
			if (plan.keySlots.length == 0 && accepted > 0) {
				emptySeen = true;
			}
			return accepted;
		}
		int accepted = 0;
		for (int i = 0; i < count; i++) {
			int row = selection[i];
			boolean fresh = switch (plan.strategy) {
				case GLOBAL_HASH -> throw new AssertionError();
				case ADJACENT -> transition(batch, row, plan.keySlots);
				case PARTITIONED_HASH -> {
					if (transition(batch, row, plan.partitionSlots)) {
						clearPartition();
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
	 * Without a hash tracker the peak is one once any key has been seen. Otherwise it is the
	 * larger of the biggest closed partition, which is recorded only when observe is set, and the
	 * current tracker size.
	 */
	long peakKeys() {
		return residual == null ? initialized ? 1L : 0L
				: Math.max(peakClosedPartitionKeys, residual.size());
	}

	private void clearPartition() {
		if (observe) {
			peakClosedPartitionKeys = Math.max(peakClosedPartitionKeys, residual.size());
		}
		residual.clear();
	}

	/**
	 * The first row always counts as a change. Values are compared after normalization, and
	 * through authority when one is given. On a change every slot is copied into previous.
	 */
	private boolean transition(final long[] row, final int[] slots) {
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

	private boolean transition(final NativeBatch batch, final int row, final int[] slots) {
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
	 * Maps zero to -1, so a zero value and a stored -1 compare as the same term.
	 */
	private long normalize(final long value) {
		return value == 0L ? -1L : value;
	}

	private boolean sameTerm(final long left, final long right) {
		return left == right || authority != null && authority.sameRdfTerm(left, right);
	}
}
