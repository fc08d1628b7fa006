package org.eclipse.rdf4j.sail.lmdb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

/**
 * Decides whether a mutation is protected by transaction replay.
 *
 * <p>Each index tracks its mutated byte high-water mark relative to its LMDB map size. Replay is skipped
 * only while every index stays below its fill bound and keeps enough headroom for the forecast growth of the
 * horizon, and it resumes as soon as any index fails either check. Entering the skipping state uses the
 * stricter enter bound and the longer horizon; staying in it uses the exit bound and the shorter horizon.</p>
 */
final class TxnReplayPolicy {

	/** Minimum map size for which replay may be skipped. */
	static final long MIN_MAP_BYTES = 64L << 20;

	/** Number of recent mutating commits consulted by the growth forecast. */
	static final int HISTORY_LENGTH = 32;

	/** Number of forecast commits of headroom required before skipping replay. */
	static final int ENTER_HORIZON = 64;

	/** Number of forecast commits of headroom required to keep skipping replay. */
	static final int EXIT_HORIZON = 32;

	private final FillBoundsCache tripleFillBounds;
	private final FillBoundsCache valueFillBounds;
	private final GrowthHistory triples = new GrowthHistory();
	private final GrowthHistory values = new GrowthHistory();
	private boolean skipping;
	private boolean recoveryRequired;

	TxnReplayPolicy() {
		// Clamps the percentage to 1..100 and turns it into a fraction, so 80 becomes 0.8.
		this(Math.max(1, Math.min(100, LmdbUtil.PERCENTAGE_FULL_TRIGGERS_RESIZE)) / 100.0);
	}

	/**
	 * @param mapGrowthThreshold map fill fraction in the range (0,1)
	 */
	TxnReplayPolicy(double mapGrowthThreshold) {
		if (!Double.isFinite(mapGrowthThreshold) || mapGrowthThreshold <= 0.0 || mapGrowthThreshold >= 1.0) {
			throw new IllegalArgumentException("mapGrowthThreshold must be finite and between 0 and 1");
		}
		// BigDecimal.valueOf takes the double's shortest decimal form, so 0.8 stays exactly 0.8
		// and the bounds avoid binary rounding.
		var threshold = BigDecimal.valueOf(mapGrowthThreshold);
		tripleFillBounds = new FillBoundsCache(threshold);
		valueFillBounds = new FillBoundsCache(threshold);
	}

	/** Decides whether a mutation must appear in the transaction log. */
	synchronized boolean shouldTrack(
			long tripleMapBytes, long tripleHighWaterBytes, long valueMapBytes, long valueHighWaterBytes) {
		// Hysteresis: entering the skipping state needs 64 forecast commits of headroom, while
		// staying in it needs only 32.
		int horizon = skipping ? EXIT_HORIZON : ENTER_HORIZON;
		long tripleFillBound = tripleFillBounds.get(tripleMapBytes, skipping);
		long valueFillBound = valueFillBounds.get(valueMapBytes, skipping);
		// A pending recovery forces tracking whatever the sizes are. Any failed check leaves the
		// skipping state at once.
		if (recoveryRequired
				|| !eligible(triples, tripleMapBytes, tripleHighWaterBytes, tripleFillBound, horizon)
				|| !eligible(values, valueMapBytes, valueHighWaterBytes, valueFillBound, horizon)) {
			skipping = false;
			return true;
		}
		skipping = true;
		return false;
	}

	private static boolean eligible(
			GrowthHistory history, long mapBytes, long highWaterBytes, long fillBound, int horizon) {
		// A negative high-water mark, or one at or past the map size, disqualifies the index. So
		// does a history of fewer than 32 mutating commits.
		if (mapBytes < MIN_MAP_BYTES
				|| highWaterBytes < 0
				|| highWaterBytes >= mapBytes
				|| highWaterBytes > fillBound
				|| history.size < HISTORY_LENGTH) {
			return false;
		}
		// The forecast never goes below 512 KiB. For example, a 1 MiB peak with horizon 64 needs
		// more than 64 MiB free.
		long forecast = Math.max(524288L, history.peak());
		// This checks for overflow before the multiplication below.
		return forecast <= Long.MAX_VALUE / horizon
				&& mapBytes - highWaterBytes > forecast * horizon;
	}

	private static final class FillBoundsCache {
		/**
		 * The enter bound is half the threshold fraction and the exit bound three quarters of it.
		 * With threshold 0.8 and a 1 GiB map, enter is 429496729 bytes and exit is 644245094
		 * bytes, both truncated.
		 */
		private static final BigDecimal ENTER_FACTOR = BigDecimal.valueOf(5, 1);
		private static final BigDecimal EXIT_FACTOR = BigDecimal.valueOf(75, 2);

		private final BigDecimal enterRatio;
		private final BigDecimal exitRatio;
		private long cachedMapBytes = Long.MIN_VALUE;
		private long enterBound;
		private long exitBound;

		private FillBoundsCache(BigDecimal mapGrowthThreshold) {
			this.enterRatio = mapGrowthThreshold.multiply(ENTER_FACTOR);
			this.exitRatio = mapGrowthThreshold.multiply(EXIT_FACTOR);
		}

		long get(long mapBytes, boolean currentlySkipping) {
			// Bounds are recomputed only when the map size changes. The Long.MIN_VALUE start value
			// forces the first computation. Both ratios are below 1, so the product fits in a long
			// for longValueExact.
			if (cachedMapBytes != mapBytes) {
				BigDecimal mapSize = BigDecimal.valueOf(mapBytes);
				enterBound = enterRatio.multiply(mapSize).setScale(0, RoundingMode.DOWN).longValueExact();
				exitBound = exitRatio.multiply(mapSize).setScale(0, RoundingMode.DOWN).longValueExact();
				cachedMapBytes = mapBytes;
			}
			return currentlySkipping ? exitBound : enterBound;
		}
	}

	/** Records the growth of a committed transaction. */
	synchronized void committed(
			long tripleGrowth, boolean tripleMutated, long valueGrowth, boolean valueMutated, boolean tracked) {
		// Only mutating commits enter the history, including ones that grew by zero bytes.
		if (tripleMutated) {
			triples.add(tripleGrowth);
		}
		if (valueMutated) {
			values.add(valueGrowth);
		}
		// Recovery ends only when a tracked commit actually mutated an index.
		if (tracked && (tripleMutated || valueMutated)) {
			recoveryRequired = false;
		}
	}

	/**
	 * Marks durable state as uncertain after a capacity fault: replay stays required until a tracked mutation
	 * commits, and the growth history is discarded.
	 */
	synchronized void capacityFailure() {
		recoveryRequired = true;
		skipping = false;
		// With the history cleared, 32 new mutating commits per index are needed before replay can
		// be skipped again.
		triples.clear();
		values.clear();
	}

	private static final class GrowthHistory {
		private final long[] growth = new long[HISTORY_LENGTH];
		private int size;
		private int next;

		void add(long bytes) {
			// Shrinkage is stored as 0. The buffer is a ring that overwrites the oldest slot once
			// 32 entries exist.
			growth[next] = Math.max(0L, bytes);
			next = (next + 1) % HISTORY_LENGTH;
			size = Math.min(HISTORY_LENGTH, size + 1);
		}

		long peak() {
			long peak = 0L;
			// All slots are scanned. Unused slots hold 0, so they never raise the peak.
			for (long bytes : growth) {
				peak = Math.max(peak, bytes);
			}
			return peak;
		}

		void clear() {
			// Slots must be zeroed because peak() reads the whole array, not just size entries.
			Arrays.fill(growth, 0L);
			size = 0;
			next = 0;
		}
	}

	/** Describes the durability obligation for one top-level commit. */
	static final class Decision {
		final boolean track;

		final boolean checkpoint;

		final boolean observe;

		final boolean frozenReplay;

		/** Triple-store high-water stamp at admission. */
		final long tripleHighWater;

		/** Value-store high-water stamp at admission. */
		final long valueHighWater;

		/** Value-store mutation generation observed at admission. */
		final long valueMutationGeneration;

		private final TxnReplayPolicy policy;
		/**
		 * This is volatile so that check() and failed() can read it without the monitor.
		 */
		private volatile LmdbTransactionRetryException failure;

		Decision(TxnReplayPolicy policy, boolean track, boolean observe, long tripleHighWater,
				long valueHighWater, long valueMutationGeneration) {
			// Public construction never sets checkpoint or frozenReplay. Only the copy methods
			// below do.
			this(policy, track, false, observe, false, tripleHighWater, valueHighWater, valueMutationGeneration);
		}

		private Decision(TxnReplayPolicy policy, boolean track, boolean checkpoint, boolean observe,
				boolean frozenReplay, long tripleHighWater, long valueHighWater, long valueMutationGeneration) {
			this.policy = policy;
			this.track = track;
			this.checkpoint = checkpoint;
			this.observe = observe;
			this.frozenReplay = frozenReplay;
			this.tripleHighWater = tripleHighWater;
			this.valueHighWater = valueHighWater;
			this.valueMutationGeneration = valueMutationGeneration;
		}

		/** An untracked decision that requires a checkpoint. */
		Decision forNativeCheckpoints() {
			return new Decision(policy, false, true, false, false,
					tripleHighWater, valueHighWater, valueMutationGeneration);
		}

		/** An untracked decision marked for frozen replay. */
		Decision forFrozenReplay() {
			return new Decision(policy, false, false, false, true,
					tripleHighWater, valueHighWater, valueMutationGeneration);
		}

		/** Throws the recorded capacity fault, if any. */
		void check() throws LmdbTransactionRetryException {
			if (failure != null) {
				throw failure;
			}
		}

		boolean failed() {
			return failure != null;
		}

		/** Records the first capacity fault and marks durability uncertain. */
		synchronized LmdbTransactionRetryException capacityFailure(String environment, Throwable cause) {
			// Only the first fault is kept, and the policy is notified once. Later calls return
			// that same exception.
			if (failure == null) {
				failure = new LmdbTransactionRetryException(environment, cause);
				policy.capacityFailure();
			}
			return failure;
		}
	}
}
