/*
 * Builds a compact live column order from a wider plan row: distinct order-key slots first, then
 * source slots not already placed, with maps in both directions. pack copies a plan row into that
 * live order and remap translates plan slot lists into live positions. withAdditionalSlots appends
 * further plan slots after the existing ones without moving them, so keyWidth and earlier
 * positions stay valid.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Remaps live order and source slots into a dense sort row, with the order key slots first.
 */
@Experimental
final class NativeSortLayout {
	final int planWidth;
	final int[] liveToPlan;
	/**
	 * Holds -1 for plan slots absent from the live row.
	 */
	final int[] planToLive;
	final int[] sourceSlots;
	final int[] orderSlots;
	/**
	 * Number of distinct order slots, which occupy live positions 0 to keyWidth - 1.
	 */
	final int keyWidth;

	private NativeSortLayout(int planWidth, int[] liveToPlan, int[] planToLive, int[] sourceSlots,
			int[] orderSlots, int keyWidth) {
		this.planWidth = planWidth;
		this.liveToPlan = liveToPlan;
		this.planToLive = planToLive;
		this.sourceSlots = sourceSlots;
		this.orderSlots = orderSlots;
		this.keyWidth = keyWidth;
	}

	static NativeSortLayout create(int planWidth, int[] planSourceSlots, int[] planOrderSlots) {
		int[] planToLive = new int[planWidth];
		Arrays.fill(planToLive, -1);
		int[] live = new int[planSourceSlots.length + planOrderSlots.length];
		int size = 0;
		// Example: order slots [4,2,4] and source slots [2,7] give live [4,2,7], keyWidth 2,
		// orderSlots [0,1,0] and sourceSlots [1,2].
		for (int planSlot : planOrderSlots) {
			if (planToLive[planSlot] < 0) {
				planToLive[planSlot] = size;
				live[size++] = planSlot;
			}
		}
		int keyWidth = size;
		for (int planSlot : planSourceSlots) {
			if (planToLive[planSlot] < 0) {
				planToLive[planSlot] = size;
				live[size++] = planSlot;
			}
		}
		return new NativeSortLayout(planWidth, Arrays.copyOf(live, size), planToLive,
				remap(planSourceSlots, planToLive), remap(planOrderSlots, planToLive),
				keyWidth);
	}

	NativeSortLayout withAdditionalSlots(int[][] additionalPlanSlots) {
		int additions = 0;
		for (int[] slots : additionalPlanSlots) {
			additions += slots.length;
		}
		// Sized for the case with no duplicates and trimmed afterwards.
		int[] expanded = Arrays.copyOf(liveToPlan, liveToPlan.length + additions);
		int[] expandedPlanToLive = Arrays.copyOf(planToLive, planToLive.length);
		int size = liveToPlan.length;
		for (int[] slots : additionalPlanSlots) {
			for (int planSlot : slots) {
				if (expandedPlanToLive[planSlot] < 0) {
					expandedPlanToLive[planSlot] = size;
					expanded[size++] = planSlot;
				}
			}
		}
		// Returns this when nothing new was placed; existing source and order positions are
		// unchanged either way.
		return size == liveToPlan.length ? this : new NativeSortLayout(planWidth,
				Arrays.copyOf(expanded, size), expandedPlanToLive, sourceSlots, orderSlots, keyWidth);
	}

	int[][] remap(int[][] planSlots) {
		int[][] remapped = new int[planSlots.length][];
		for (int i = 0; i < planSlots.length; i++) {
			remapped[i] = remap(planSlots[i], planToLive);
		}
		return remapped;
	}

	/**
	 * target needs at least liveToPlan.length values.
	 */
	void pack(long[] planRow, long[] target) {
		for (int live = 0; live < liveToPlan.length; live++) {
			target[live] = planRow[liveToPlan[live]];
		}
	}

	/**
	 * Plan slots not in the live row map to -1.
	 */
	private static int[] remap(int[] planSlots, int[] planToLive) {
		int[] remapped = new int[planSlots.length];
		for (int i = 0; i < planSlots.length; i++) {
			remapped[i] = planToLive[planSlots[i]];
		}
		return remapped;
	}
}
