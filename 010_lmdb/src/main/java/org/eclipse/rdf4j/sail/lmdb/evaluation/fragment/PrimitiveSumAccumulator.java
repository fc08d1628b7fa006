package org.eclipse.rdf4j.sail.lmdb.evaluation.fragment;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Dense primitive fold state for generated-code numeric sums. The ordered-integer fast path accumulates
 * ordered-integer ids exactly and detects signed {@code long} overflow. Mode transitions are absorbing and monotonic;
 * unbound or non-ordered-integer ids and overflow promote to the exact interpreter accumulator rather than overwriting
 * any primitive result.
 */
@Experimental
public final class PrimitiveSumAccumulator implements FragmentBinding.ForkableFragmentState {

	private final int aggregateSite;
	private final NumericAggregateEscape escape;
	private long[] sums;
	private long[] counts;
	private boolean[] exactMode;

	public PrimitiveSumAccumulator(int aggregateSite, NumericAggregateEscape escape) {
		this(aggregateSite, escape, 16);
	}

	public PrimitiveSumAccumulator(int aggregateSite, NumericAggregateEscape escape, int expectedGroups) {
		this.aggregateSite = aggregateSite;
		this.escape = escape;
		// The minimum of 2 keeps capacity positive, so the doubling loop in ensure always grows.
		final int capacity = Math.max(2, expectedGroups);
		this.sums = new long[capacity];
		this.counts = new long[capacity];
		this.exactMode = new boolean[capacity];
	}

	public void accumulate(int group, long valueId) {
		ensure(group);
		// An unbound (-1) or non-ordered-integer value, or a group already in exact mode, skips
		// the fast path and goes to the exact accumulator.
		if (!exactMode[group] && valueId != -1L
				&& ValueIds.isOrderedInteger(valueId)) {
			final long value = ValueIds.orderedIntegerValue(valueId);
			final long result = sums[group] + value;
			// Overflow happens only when the result's sign differs from both operands. Example:
			// Long.MAX_VALUE + 1 wraps negative, so both XORs are negative and the AND is
			// negative.
			if (((sums[group] ^ result) & (value ^ result)) >= 0) {
				sums[group] = result;
				counts[group]++;
				return;
			}
		}
		// The primitive sum and count are handed over before this value, so the exact side
		// receives them first. The sum is left unchanged afterwards.
		degradeToExact(group);
		escape.accumulateExact(aggregateSite, group, valueId);
	}

	public boolean primitive(int group) {
		// A group never touched, including one beyond capacity, still counts as primitive, with
		// sum and count 0.
		return group >= exactMode.length || !exactMode[group];
	}

	public long sum(int group) {
		return group < sums.length ? sums[group] : 0L;
	}

	public long count(int group) {
		return group < counts.length ? counts[group] : 0L;
	}

	/** Promotes every group that still holds primitive updates to the exact accumulator. */
	public void promoteAll() {
		for (int group = 0; group < exactMode.length; group++) {
			// Groups with no primitive updates are not promoted, so the exact side gets no empty
			// promotions.
			if (!exactMode[group] && counts[group] > 0) {
				degradeToExact(group);
			}
		}
	}

	private void degradeToExact(int group) {
		// Promotion happens at most once per group; exact mode is never cleared.
		if (exactMode[group]) {
			return;
		}
		escape.promoteScaledLong(aggregateSite, group, sums[group], 0, counts[group]);
		exactMode[group] = true;
	}

	private void ensure(int group) {
		if (group < sums.length) {
			return;
		}
		int newCapacity = sums.length;
		// Doubles until the group fits; multiplyExact throws instead of wrapping if capacity would
		// overflow int.
		while (newCapacity <= group) {
			newCapacity = Math.multiplyExact(newCapacity, 2);
		}
		sums = Arrays.copyOf(sums, newCapacity);
		counts = Arrays.copyOf(counts, newCapacity);
		exactMode = Arrays.copyOf(exactMode, newCapacity);
	}

	@Override
	public Object forkForParallelWorker() {
		// A fork keeps the site, escape and capacity but starts with empty sums, counts and modes.
		return new PrimitiveSumAccumulator(aggregateSite, escape, sums.length);
	}
}
