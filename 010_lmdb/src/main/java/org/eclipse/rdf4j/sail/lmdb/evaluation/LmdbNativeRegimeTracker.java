package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Epoch authority for {@link LmdbNativeRegimeKey}. The epoch advances whenever the composed regime
 * changes.
 */
final class LmdbNativeRegimeTracker {

	record Snapshot(LmdbNativeRegimeKey regime, long epoch) {
	}

	private final LmdbNativeCostModelContext context;
	private final AtomicLong epoch = new AtomicLong();
	private volatile LmdbNativeRegimeKey cached = LmdbNativeRegimeKey.STEADY;

	LmdbNativeRegimeTracker(LmdbNativeCostModelContext context) {
		this.context = context;
	}

	/**
	 * Recomposes the current regime and returns it with the matching scheduler epoch.
	 */
	synchronized Snapshot snapshot() {
		// With no context the regime is always STEADY, so composition never advances the epoch.
		LmdbNativeRegimeKey composed = context == null ? LmdbNativeRegimeKey.STEADY : compose();
		// Repeated snapshots of an unchanged regime keep the same epoch.
		if (!composed.equals(cached)) {
			cached = composed;
			bump();
		}
		// Taken under the lock, so the regime and the epoch returned belong together.
		return new Snapshot(cached, epoch.get());
	}

	LmdbNativeRegimeKey current() {
		return snapshot().regime();
	}

	long epoch() {
		return epoch.get();
	}

	synchronized void forceEpochBump() {
		bump();
	}

	private void bump() {
		// Refuses to wrap, because the scheduler orders entries by epoch and a wrapped epoch would
		// look older.
		if (epoch.get() == Long.MAX_VALUE) {
			throw new IllegalStateException("regime epoch exhausted");
		}
		epoch.incrementAndGet();
	}

	private LmdbNativeRegimeKey compose() {
		boolean ready = LmdbNativeJaninoCodegen.kernelsReady();
		String raw = context.maintenancePhase().get();
		LmdbNativeRegimeKey.Phase phase = mapPhase(raw, ready);
		return new LmdbNativeRegimeKey(phase, context.adjacencyEpoch().getAsLong(),
				ready, context.dataGeneration().getAsLong());
	}

	/**
	 * Serving phases are warm only once kernels are ready; unknown maintenance states map to
	 * TRANSITIONAL_COLD.
	 */
	static LmdbNativeRegimeKey.Phase mapPhase(String rawPhase, boolean kernelReady) {
		// A null phase string throws NullPointerException from the switch.
		return switch (rawPhase) {
			case "BUILDING", "CATCHING_UP", "QUIESCING_FOR_REBUILD" ->
				LmdbNativeRegimeKey.Phase.BUILDING;
			case "ACTIVE", "EMPTY", "DISABLED" -> kernelReady
					? LmdbNativeRegimeKey.Phase.WARM_STABLE : LmdbNativeRegimeKey.Phase.TRANSITIONAL_COLD;
			default -> LmdbNativeRegimeKey.Phase.TRANSITIONAL_COLD;
		};
	}
}
