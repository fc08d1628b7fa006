/*
 * Decides how the stacked overlay generations of an adjacency index get compacted: a partial merge
 * of a few adjacent generations, a fold of all of them, or nothing. plan tries a shape-driven fold
 * first, then a range merge chosen by select, then a full fold when source capacity, base-size
 * pressure or physical space debt calls for it. select writes its choice into a caller-owned
 * Candidate, which it clears once the arguments are accepted. The threshold helpers are pure
 * arithmetic on byte counts and saturate instead of overflowing.
 */
package org.eclipse.rdf4j.sail.lmdb;

final class LmdbAdjacencyTieredCompactionPolicy {

	/**
	 * Number of adjacent generations a normal merge needs, and also the largest window a pressure
	 * merge may pick.
	 */
	static final int FANOUT = 4;
	/**
	 * A window is in the normal band when its largest weight is at most twice its smallest:
	 * weights 10 and 20 fit, but 10 and 21 do not.
	 */
	static final long MAX_WEIGHT_SKEW = 2L;
	static final long LIVE_PAIR_BYTES = 16L;
	/**
	 * Floor of the shape fold threshold: 262144 bytes.
	 */
	static final long SHAPE_FOLD_FLOOR_BYTES = 256L * 1024L;

	/**
	 * Reusable holder for one half-open index range [fromInclusive, toExclusive); every getter
	 * except selected() throws until set has been called.
	 */
	static final class Candidate {

		private int fromInclusive;
		private int toExclusive;
		private boolean normal;
		private boolean selected;

		int fromInclusive() {
			ensureSelected();
			return fromInclusive;
		}

		int toExclusive() {
			ensureSelected();
			return toExclusive;
		}

		boolean normal() {
			ensureSelected();
			return normal;
		}

		int size() {
			ensureSelected();
			return toExclusive - fromInclusive;
		}

		boolean selected() {
			return selected;
		}

		private void set(int fromInclusive, int toExclusive, boolean normal) {
			this.fromInclusive = fromInclusive;
			this.toExclusive = toExclusive;
			this.normal = normal;
			selected = true;
		}

		private void clear() {
			fromInclusive = 0;
			toExclusive = 0;
			normal = false;
			selected = false;
		}

		private void ensureSelected() {
			if (!selected) {
				throw new IllegalStateException("no compaction candidate is selected");
			}
		}
	}

	private LmdbAdjacencyTieredCompactionPolicy() {
	}

	/**
	 * The checks run in order, so a shape fold beats any range merge, and a range merge beats a
	 * full fold.
	 */
	static AdjacencyCompactionPlan plan(LmdbAdjacencyOverlaySet overlays, int targetGenerationCount,
			Candidate candidate, boolean sourceCapacityForMerge, boolean sourceCapacityExhausted,
			long workspaceRegionBytes, long baseRetainedBytes, boolean foldForShape) {
		int generations = overlays.generationCount();
		if (generations == 0) {
			return AdjacencyCompactionPlan.none();
		}
		if (foldForShape) {
			return AdjacencyCompactionPlan.fold(generations);
		}
		// If merge capacity is missing, select is skipped and the candidate keeps whatever it held
		// before.
		if (generations >= 2 && sourceCapacityForMerge && select(overlays, targetGenerationCount, candidate)) {
			// The plan range has an inclusive end, so a candidate [1,5) becomes range(1, 4).
			return AdjacencyCompactionPlan.range(candidate.fromInclusive(),
					candidate.toExclusive() - 1);
		}
		boolean basePressure = shouldFoldBase(overlays.retainedBytes(), workspaceRegionBytes, baseRetainedBytes);
		boolean retainedDebt = shouldPhysicallyFlatten(overlays.nativeBytes(), overlays.liveLogicalBytes(),
				workspaceRegionBytes);
		if (sourceCapacityExhausted || basePressure || retainedDebt) {
			return AdjacencyCompactionPlan.fold(generations);
		}
		return AdjacencyCompactionPlan.none();
	}

	static boolean select(LmdbAdjacencyOverlaySet generations, int targetGenerationCount, Candidate result) {
		if (generations == null || result == null) {
			throw new NullPointerException(generations == null ? "generations" : "result");
		}
		if (targetGenerationCount < 1) {
			throw new IllegalArgumentException("targetGenerationCount must be positive");
		}
		result.clear();
		LmdbAdjacencyDeltaGeneration[] snapshot = generations.generationsSnapshot();
		int generationCount = snapshot.length;
		long[] weights = new long[generationCount];
		long[] retained = new long[generationCount];
		for (int i = 0; i < generationCount; i++) {
			retained[i] = snapshot[i].retainedBytes();
			validate(snapshot[i], retained[i]);
			weights[i] = snapshot[i].compactionWeightBytes();
		}
		// Windows are scanned from the lowest index, and the first FANOUT-wide window in the band
		// wins. Example: weights 100,150,180,190,90 give window [0,4) (max 190 ≤ 200). Adding 90
		// would allow only 180, so the band ends at 4.
		for (int from = 0; from + FANOUT <= generationCount; from++) {
			if (withinNormalBand(weights, from, from + FANOUT)) {
				result.set(from, extendNormalBand(weights, from, from + FANOUT), true);
				return true;
			}
		}
		// With no normal band and no more generations than the target, no pressure merge is
		// forced.
		if (generationCount <= targetGenerationCount) {
			return false;
		}
		// Pressure merges only consider generations older than the newest weight tier,
		// unless fewer than two generations precede that tier.
		int newestTierStart = newestTierStart(weights);
		// Example: for weights 1000,900,50,40,60 the newest tier starts at index 2, so only [0,2)
		// is considered. If the tier began at 0 or 1, every index would qualify.
		int pressureLimit = newestTierStart >= 2 ? newestTierStart : generationCount;
		boolean bestReclaimable = false;
		double bestSkew = 0.0d;
		long bestRetainedBytes = 0L;
		long bestOldestRevision = 0L;
		for (int size = 2; size <= Math.min(FANOUT, pressureLimit); size++) {
			for (int from = 0; from + size <= pressureLimit; from++) {
				int to = from + size;
				boolean reclaimable = true;
				long minimumWeight = Long.MAX_VALUE;
				long maximumWeight = 0L;
				long retainedBytes = 0L;
				for (int i = from; i < to; i++) {
					LmdbAdjacencyDeltaGeneration generation = snapshot[i];
					// A window is reclaimable only when every generation in it has a reference
					// count of exactly one.
					reclaimable &= generation.referenceCount() == 1L;
					minimumWeight = Math.min(minimumWeight, weights[i]);
					maximumWeight = Math.max(maximumWeight, weights[i]);
					retainedBytes = saturatingAdd(retainedBytes, retained[i]);
				}
				// validate guarantees that minimumWeight is positive, so this division is finite
				// and at least 1.
				double skew = maximumWeight / (double) minimumWeight;
				long oldestRevision = snapshot[from].revision();
				// The first window is always taken, and later ones replace it only when strictly
				// better. Ties therefore keep the smaller size and lower start.
				if (!result.selected() || betterScore(reclaimable, skew, retainedBytes, oldestRevision,
						bestReclaimable, bestSkew, bestRetainedBytes, bestOldestRevision)) {
					result.set(from, to, false);
					bestReclaimable = reclaimable;
					bestSkew = skew;
					bestRetainedBytes = retainedBytes;
					bestOldestRevision = oldestRevision;
				}
			}
		}
		return result.selected();
	}

	/**
	 * Example: base 10 gives a ceiling quarter of 3, and workspace 2 yields a threshold of 3.
	 */
	static long baseFoldThreshold(long workspaceRegionBytes, long baseRetainedBytes) {
		if (workspaceRegionBytes < 0L || baseRetainedBytes < 0L) {
			throw new IllegalArgumentException("retained byte counts must not be negative");
		}
		// Ceiling of base / 4.
		long quarterBase = (baseRetainedBytes / 4L) + ((baseRetainedBytes % 4L) == 0L ? 0L : 1L);
		return Math.max(workspaceRegionBytes, quarterBase);
	}

	static boolean shouldFoldBase(long overlayRetainedBytes, long workspaceRegionBytes, long baseRetainedBytes) {
		if (overlayRetainedBytes < 0L) {
			throw new IllegalArgumentException("overlayRetainedBytes must not be negative");
		}
		return overlayRetainedBytes >= baseFoldThreshold(workspaceRegionBytes, baseRetainedBytes);
	}

	static boolean shouldPhysicallyFlatten(long retainedPhysicalBytes, long liveLogicalBytes,
			long workspaceRegionBytes) {
		if (retainedPhysicalBytes < 0L || liveLogicalBytes < 0L || workspaceRegionBytes < 0L) {
			throw new IllegalArgumentException("byte counts must not be negative");
		}
		// Doubling would overflow, so very large live counts never trigger flattening.
		if (liveLogicalBytes > Long.MAX_VALUE / 2L) {
			return false;
		}
		long twiceLive = liveLogicalBytes * 2L;
		// Both conditions must hold. Example: physical 300, live 100 and workspace 150 flatten
		// because 300 ≥ 200 and 200 ≥ 150.
		return retainedPhysicalBytes >= twiceLive
				&& retainedPhysicalBytes - liveLogicalBytes >= workspaceRegionBytes;
	}

	/**
	 * Grows the band toward higher indices while max ≤ 2 × min still holds, and returns the new
	 * exclusive end.
	 */
	private static int extendNormalBand(long[] weights, int from, int to) {
		long minimum = Long.MAX_VALUE;
		long maximum = 0L;
		for (int i = from; i < to; i++) {
			minimum = Math.min(minimum, weights[i]);
			maximum = Math.max(maximum, weights[i]);
		}
		int end = to;
		while (end < weights.length) {
			long nextMinimum = Math.min(minimum, weights[end]);
			long nextMaximum = Math.max(maximum, weights[end]);
			long maximumAllowed = nextMinimum > Long.MAX_VALUE / MAX_WEIGHT_SKEW
					? Long.MAX_VALUE
					: nextMinimum * MAX_WEIGHT_SKEW;
			if (nextMaximum > maximumAllowed) {
				break;
			}
			minimum = nextMinimum;
			maximum = nextMaximum;
			end++;
		}
		return end;
	}

	/**
	 * Grows a band leftward from the last weight and returns its first index. The array must be
	 * non-empty, which select guarantees because it only calls this with more than the positive
	 * target count.
	 */
	private static int newestTierStart(long[] weights) {
		int start = weights.length - 1;
		long minimum = weights[start];
		long maximum = weights[start];
		while (start > 0) {
			long nextMinimum = Math.min(minimum, weights[start - 1]);
			long nextMaximum = Math.max(maximum, weights[start - 1]);
			long maximumAllowed = nextMinimum > Long.MAX_VALUE / MAX_WEIGHT_SKEW
					? Long.MAX_VALUE
					: nextMinimum * MAX_WEIGHT_SKEW;
			if (nextMaximum > maximumAllowed) {
				break;
			}
			minimum = nextMinimum;
			maximum = nextMaximum;
			start--;
		}
		return start;
	}

	static long shapeFoldThreshold(long baseIncidenceCount) {
		if (baseIncidenceCount < 0L) {
			throw new IllegalArgumentException("baseIncidenceCount must not be negative");
		}
		// Example: 100000 incidences give 25000 pairs × 16 = 400000 bytes, above the floor. Zero
		// incidences give the 262144 floor.
		long quarterPairs = (baseIncidenceCount / 4L) + ((baseIncidenceCount % 4L) == 0L ? 0L : 1L);
		long quarterBytes = quarterPairs > Long.MAX_VALUE / LIVE_PAIR_BYTES ? Long.MAX_VALUE
				: quarterPairs * LIVE_PAIR_BYTES;
		return Math.max(SHAPE_FOLD_FLOOR_BYTES, quarterBytes);
	}

	static boolean shouldFoldForShape(long overlayLiveLogicalBytes, long baseIncidenceCount) {
		if (overlayLiveLogicalBytes < 0L) {
			throw new IllegalArgumentException("overlayLiveLogicalBytes must not be negative");
		}
		return overlayLiveLogicalBytes >= shapeFoldThreshold(baseIncidenceCount);
	}

	private static boolean withinNormalBand(long[] weights, int from, int to) {
		long minimum = Long.MAX_VALUE;
		long maximum = 0L;
		for (int i = from; i < to; i++) {
			minimum = Math.min(minimum, weights[i]);
			maximum = Math.max(maximum, weights[i]);
		}
		// Saturate the allowed maximum when doubling the minimum would overflow.
		long maximumAllowed = minimum > Long.MAX_VALUE / MAX_WEIGHT_SKEW
				? Long.MAX_VALUE
				: minimum * MAX_WEIGHT_SKEW;
		return maximum <= maximumAllowed;
	}

	private static void validate(LmdbAdjacencyDeltaGeneration generation, long retainedBytes) {
		if (generation == null) {
			throw new NullPointerException("generation");
		}
		// A positive weight keeps skew division safe, and a reference count of at least one makes
		// the reclaimable test meaningful.
		if (retainedBytes < 0L || generation.compactionWeightBytes() <= 0L || generation.referenceCount() < 1L) {
			throw new IllegalArgumentException("invalid generation compaction measurements at revision "
					+ generation.revision());
		}
	}

	/**
	 * Ranks windows by reclaimable first, then lower skew, then fewer retained bytes, then older
	 * revision at the window start.
	 */
	private static boolean betterScore(boolean reclaimable, double skew, long retainedBytes, long oldestRevision,
			boolean bestReclaimable, double bestSkew, long bestRetainedBytes, long bestOldestRevision) {
		if (reclaimable != bestReclaimable) {
			return reclaimable;
		}
		int comparison = Double.compare(skew, bestSkew);
		if (comparison != 0) {
			return comparison < 0;
		}
		comparison = Long.compare(retainedBytes, bestRetainedBytes);
		if (comparison != 0) {
			return comparison < 0;
		}
		return Long.compare(oldestRevision, bestOldestRevision) < 0;
	}

	private static long saturatingAdd(long left, long right) {
		// Assumes right is non-negative, which validate ensures for retained bytes, so the sum
		// caps at Long.MAX_VALUE.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}
}
