package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Sorted distinct runs kept in power-of-two size tiers.
 *
 * <p>Adding a run to an occupied tier merges the two runs and moves the result to the tier of its new size, so
 * membership needs one lookup per tier.</p>
 */
@Experimental
final class PathDiscoveredRuns {
	private long[][] tiers = new long[8][];

	boolean contains(long id) {
		for (long[] run : tiers) {
			// Runs are kept sorted unsigned, which the lookup relies on.
			if (run != null && LmdbNativeChunkPipeline.unsignedContains(run, id)) {
				return true;
			}
		}
		return false;
	}

	void addSortedDistinct(long[] run) {
		if (run.length == 0) {
			return;
		}
		int tier = sizeTier(run.length);
		for (;;) {
			ensureTier(tier);
			long[] existing = tiers[tier];
			if (existing == null) {
				tiers[tier] = run;
				return;
			}
			// The tier is emptied before merging; the merged run may land in a higher occupied
			// tier, and the loop keeps merging upward.
			tiers[tier] = null;
			run = mergeDistinct(existing, run);
			tier = sizeTier(run.length);
		}
	}

	private void ensureTier(int tier) {
		if (tier >= tiers.length) {
			tiers = Arrays.copyOf(tiers, Math.max(tier + 1, tiers.length * 2));
		}
	}

	private static int sizeTier(int length) {
		// Floor of log2: lengths 4 to 7 give tier 2, and a merged run of 9 moves to tier 3.
		return 31 - Integer.numberOfLeadingZeros(length);
	}

	static long[] mergeDistinct(long[] a, long[] b) {
		// Throws on int overflow of the combined length.
		long[] merged = new long[Math.addExact(a.length, b.length)];
		int i = 0;
		int j = 0;
		int size = 0;
		while (i < a.length || j < b.length) {
			long value;
			if (j >= b.length || (i < a.length && Long.compareUnsigned(a[i], b[j]) < 0)) {
				value = a[i++];
			} else if (i >= a.length || Long.compareUnsigned(b[j], a[i]) < 0) {
				value = b[j++];
			} else {
				// Equal heads emit one copy and advance both inputs.
				value = a[i++];
				j++;
			}
			if (size == 0 || merged[size - 1] != value) {
				merged[size++] = value;
			}
		}
		// Trimmed only when duplicates were dropped.
		return size == merged.length ? merged : Arrays.copyOf(merged, size);
	}
}
