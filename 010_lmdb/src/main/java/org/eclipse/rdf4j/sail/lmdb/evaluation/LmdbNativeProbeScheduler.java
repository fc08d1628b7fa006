/*
 * Tracks probe state per (variant, regime) key in a bounded entry map, plus a map holding at most
 * one in-flight probe per key. Callers check mayProbe, open a flight with tryBeginProbe or
 * beginProbe, then report one outcome: completed, censored, capacityExceeded, quarantine or
 * probeAbandoned. The outcome releases the flight and writes the terminal entry. Each entry
 * carries the regime epoch it was written under. An older entry becomes probe eligible again, and
 * an entry from a later epoch than the caller's reads as dormant. snapshotCooldowns and
 * restoreCooldowns export and reload only dormant entries and unexpired time-bounded ones.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.LongSupplier;

final class LmdbNativeProbeScheduler {

	/**
	 * Caps the number of tracked keys. Once reached, begin refuses new keys and put ignores them,
	 * while existing keys still update.
	 */
	private static final int MAX_ENTRIES = 4096;
	/**
	 * A quarantine lasts ten times cooldownBaseMillis.
	 */
	private static final long QUARANTINE_MULTIPLIER = 10L;
	/**
	 * Caps the cooldown backoff shift, so the multiplier never exceeds 1 << 6 = 64.
	 */
	private static final long MAX_STRIKE_SHIFT = 6L;

	static boolean shouldQuarantine(boolean timeoutOvershoot) {
		return timeoutOvershoot;
	}

	/**
	 * eligible() admits a probe only for UNKNOWN, PROBE_ELIGIBLE and ACTIVE; every other state
	 * blocks it.
	 */
	enum State {
		UNKNOWN, PROBE_ELIGIBLE, PROBING, ACTIVE, COOLDOWN, DORMANT_UNTIL_EPOCH, QUARANTINED
	}

	record Key(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime) {
	}

	record CooldownEntry(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			State state, long untilWallMillis, int strikes, long epoch) {
	}

	private final long cooldownBaseMillis;
	private final long coldStartCooldownMillis;
	private final LongSupplier wallMillis;

	/**
	 * Latest entry per key. PROBING entries have no deadline, so untilWallMillis is 0.
	 */
	private final Map<Key, Entry> entries = new HashMap<Key, Entry>();
	/**
	 * A key present here reads as PROBING in state(), which keeps a second begin from succeeding
	 * while one probe runs.
	 */
	private final Map<Key, Flight> flights = new HashMap<Key, Flight>();

	/**
	 * Token held by the probe owner. Flight does not override equals, so release matches by
	 * identity, and a stale token can never publish over a newer flight.
	 */
	static final class Flight {
		private final Key key;
		private final long epoch;
		/**
		 * Only flights begun through beginProbe are legacy, and only these can be cleared by the
		 * key-based outcome methods through releaseLegacy.
		 */
		private final boolean legacy;
		/**
		 * When set, a censored outcome backs off with coldStartCooldownMillis instead of
		 * cooldownBaseMillis.
		 */
		private final boolean coldStart;

		private Flight(Key key, long epoch, boolean legacy, boolean coldStart) {
			this.key = key;
			this.epoch = epoch;
			this.legacy = legacy;
			this.coldStart = coldStart;
		}

		boolean coldStart() {
			return coldStart;
		}
	}

	LmdbNativeProbeScheduler(
			LmdbNativeProbeConfig config, LongSupplier wallMillis) {
		this.cooldownBaseMillis = config.cooldownBaseMillis();
		this.coldStartCooldownMillis = config.coldStartCooldownMillis();
		if (cooldownBaseMillis <= 0L || coldStartCooldownMillis <= 0L) {
			throw new IllegalArgumentException("positive cooldowns required");
		}
		this.wallMillis = Objects.requireNonNull(wallMillis, "wallMillis");
	}

	synchronized State state(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime, long regimeEpoch) {
		return state(new Key(variant, regime), regimeEpoch, wallMillis.getAsLong());
	}

	/**
	 * Check order matters. For example, an entry at epoch 5 queried at epoch 3 is
	 * DORMANT_UNTIL_EPOCH even while a flight exists. An entry at epoch 2 queried at epoch 3 is
	 * PROBE_ELIGIBLE whatever state it stored.
	 */
	private State state(Key key, long regimeEpoch, long wallMillis) {
		Entry entry = entries.get(key);
		if (entry != null && entry.epoch > regimeEpoch) {
			return State.DORMANT_UNTIL_EPOCH;
		}
		// A running quarantine from the same epoch still wins over an in-flight flag.
		if (flights.containsKey(key)) {
			// A single-flight flag is never persisted.
			if (entry != null && entry.epoch == regimeEpoch && entry.state == State.QUARANTINED
					&& wallMillis < entry.untilWallMillis) {
				return State.QUARANTINED;
			}
			return State.PROBING;
		}
		if (entry == null) {
			return State.UNKNOWN;
		}
		if (entry.epoch < regimeEpoch) {
			return State.PROBE_ELIGIBLE;
		}
		// Expiry is inclusive: with untilWallMillis 1000 and now 1000 the key is eligible again.
		if ((entry.state == State.COOLDOWN || entry.state == State.QUARANTINED)
				&& wallMillis >= entry.untilWallMillis) {
			return State.PROBE_ELIGIBLE;
		}
		// A stored PROBING entry with no flight stays PROBING here, which blocks new probes.
		return entry.state;
	}

	// Read-only. A miss may probe only when a tracking slot is available or an
	// already owned entry can be updated in place.
	synchronized boolean mayProbe(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		Key key = new Key(variant, regime);
		// The capacity check comes first, so a new key is refused at 4096 entries even when
		// eligible.
		return (entries.containsKey(key) || entries.size() < MAX_ENTRIES)
				&& eligible(state(key, regimeEpoch, wallMillis.getAsLong()));
	}

	private static boolean eligible(State state) {
		return state == State.UNKNOWN || state == State.PROBE_ELIGIBLE || state == State.ACTIVE;
	}

	// Grants exclusive authority to publish one terminal mutation. Every returned
	// Flight must eventually be passed to exactly one of the Flight completion or
	// release methods below.
	synchronized Flight tryBeginProbe(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		return begin(variant, regime, regimeEpoch, false, false);
	}

	synchronized Flight tryBeginProbe(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch, boolean coldStart) {
		return begin(variant, regime, regimeEpoch, false, coldStart);
	}

	synchronized boolean beginProbe(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		return begin(variant, regime, regimeEpoch, true, false) != null;
	}

	/**
	 * Because eligible states exclude PROBING, flights.put never replaces a running flight. The
	 * entry is written directly because the capacity was already checked.
	 */
	private Flight begin(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch, boolean legacy, boolean coldStart) {
		Key key = new Key(variant, regime);
		Entry previous = entries.get(key);
		if ((previous == null && entries.size() >= MAX_ENTRIES)
				|| !eligible(state(key, regimeEpoch, wallMillis.getAsLong()))) {
			return null;
		}
		// Also true when no entry exists or the stored entry predates this epoch.
		boolean firstOldGeneration = coldStart || previous == null || previous.epoch < regimeEpoch;
		Flight flight = new Flight(key, regimeEpoch, legacy, firstOldGeneration);
		flights.put(key, flight);
		// Strikes carry over only within the same epoch and reset to 0 when the epoch has
		// advanced.
		entries.put(key, new Entry(
				State.PROBING, 0L, previous == null || previous.epoch < regimeEpoch ? 0 : previous.strikes,
				regimeEpoch));
		return flight;
	}

	/**
	 * Returns false for null or a flight no longer registered, so each Flight publishes at most
	 * one outcome.
	 */
	private boolean release(Flight flight) {
		return flight != null && flights.remove(flight.key, flight);
	}

	/**
	 * Clears only a legacy flight of the same epoch; a Flight from tryBeginProbe stays registered.
	 */
	private void releaseLegacy(Key key, long epoch) {
		Flight flight = flights.get(key);
		if (flight != null && flight.legacy && flight.epoch == epoch) {
			flights.remove(key);
		}
	}

	synchronized void probeAbandoned(Flight flight) {
		if (release(flight)) {
			abandon(flight.key, flight.epoch);
		}
	}

	synchronized void probeAbandoned(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		Key key = new Key(variant, regime);
		Flight flight = flights.get(key);
		if (flight != null && flight.legacy && flight.epoch == regimeEpoch) {
			probeAbandoned(flight);
		}
	}

	/**
	 * Reverts a still-PROBING entry of the same epoch: to PROBE_ELIGIBLE if it has strikes,
	 * otherwise to UNKNOWN. Any other state is left alone.
	 */
	private void abandon(Key key, long epoch) {
		Entry previous = entries.get(key);
		if (previous != null && previous.epoch == epoch && previous.state == State.PROBING) {
			entries.put(key, new Entry(
					previous.strikes > 0 ? State.PROBE_ELIGIBLE : State.UNKNOWN, 0L,
					previous.strikes, epoch));
		}
	}

	/**
	 * Takes the wall clock from the caller instead of the supplier.
	 */
	synchronized boolean quarantinedAt(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long epoch, long wallMillis) {
		return state(new Key(variant, regime), epoch, wallMillis) == State.QUARANTINED;
	}

	synchronized boolean quarantined(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		return state(variant, regime, regimeEpoch) == State.QUARANTINED;
	}

	synchronized void quarantine(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		Key key = new Key(variant, regime);
		releaseLegacy(key, regimeEpoch);
		// Resets strikes to 0. put drops the write if a newer epoch is already stored.
		put(key, new Entry(State.QUARANTINED, deadline(QUARANTINE_MULTIPLIER), 0, regimeEpoch));
	}

	synchronized void completed(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch, boolean slowButCompleted) {
		Key key = new Key(variant, regime);
		releaseLegacy(key, regimeEpoch);
		if (slowButCompleted) {
			strike(key, regimeEpoch, false, false);
		} else {
			// A fast completion clears all strikes.
			put(key, new Entry(State.ACTIVE, 0L, 0, regimeEpoch));
		}
	}

	synchronized void censored(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch, boolean timeoutOvershoot) {
		Key key = new Key(variant, regime);
		releaseLegacy(key, regimeEpoch);
		strike(key, regimeEpoch, timeoutOvershoot, false);
	}

	synchronized void capacityExceeded(LmdbNativePhysicalVariantKey variant, LmdbNativeRegimeKey regime,
			long regimeEpoch) {
		Key key = new Key(variant, regime);
		releaseLegacy(key, regimeEpoch);
		Entry previous = entries.get(key);
		// Adds no strike and applies a single base cooldown. Strikes are kept only from the same
		// or a later epoch.
		int strikes = previous != null && previous.epoch >= regimeEpoch ? previous.strikes : 0;
		put(key, new Entry(State.COOLDOWN, deadline(1L), strikes, regimeEpoch));
	}

	/**
	 * Each Flight variant acts only if release succeeds. The delegate's releaseLegacy then finds
	 * no flight and does nothing.
	 */
	synchronized void completed(Flight flight, boolean slowButCompleted) {
		if (release(flight)) {
			completed(flight.key.variant, flight.key.regime, flight.epoch, slowButCompleted);
		}
	}

	synchronized void censored(Flight flight, boolean timeoutOvershoot) {
		if (release(flight)) {
			// Unlike the key-based censored, this passes the flight's cold-start flag.
			strike(flight.key, flight.epoch, timeoutOvershoot, flight.coldStart);
		}
	}

	synchronized void capacityExceeded(Flight flight) {
		if (release(flight)) {
			capacityExceeded(flight.key.variant, flight.key.regime, flight.epoch);
		}
	}

	synchronized void quarantine(Flight flight) {
		if (release(flight)) {
			quarantine(flight.key.variant, flight.key.regime, flight.epoch);
		}
	}

	synchronized List<CooldownEntry> snapshotCooldowns() {
		List<CooldownEntry> snapshot = new ArrayList<CooldownEntry>();
		long now = wallMillis.getAsLong();
		// DORMANT_UNTIL_EPOCH entries are always exported; COOLDOWN and QUARANTINED entries only
		// before they expire.
		entries.forEach((key, entry) -> {
			boolean live = entry.state == State.DORMANT_UNTIL_EPOCH
					|| (entry.state == State.COOLDOWN || entry.state == State.QUARANTINED)
							&& entry.untilWallMillis > now;
			if (live) {
				snapshot.add(new CooldownEntry(key.variant, key.regime, entry.state,
						entry.untilWallMillis, entry.strikes, entry.epoch));
			}
		});
		// Sorting by regime text, then by variant, gives a deterministic order.
		snapshot.sort(Comparator.<CooldownEntry, String> comparing(
				cooldown -> cooldown.regime().toString()).thenComparing(CooldownEntry::variant));
		return snapshot;
	}

	/**
	 * An invalid entry throws in the middle of the loop, leaving the entries before it already
	 * applied. Expired entries are skipped, and put still enforces epoch order and capacity.
	 */
	synchronized void restoreCooldowns(List<CooldownEntry> cooldowns, long currentWallMillis) {
		for (CooldownEntry cooldown : cooldowns) {
			if (cooldown.state() != State.COOLDOWN && cooldown.state() != State.DORMANT_UNTIL_EPOCH
					&& cooldown.state() != State.QUARANTINED) {
				throw new IllegalArgumentException("non-persistent scheduler state");
			}
			if (cooldown.strikes() < 0 || cooldown.epoch() < 0L) {
				throw new IllegalArgumentException("invalid scheduler counters");
			}
			boolean expired = cooldown.state() != State.DORMANT_UNTIL_EPOCH
					&& cooldown.untilWallMillis() <= currentWallMillis;
			if (!expired) {
				put(new Key(cooldown.variant(), cooldown.regime()),
						new Entry(cooldown.state(), cooldown.untilWallMillis(), cooldown.strikes(),
								cooldown.epoch()));
			}
		}
	}

	synchronized int trackedArms() {
		return entries.size();
	}

	/**
	 * Trace: the first censored probe in an epoch gives strikes 1 and a cooldown. The second gives
	 * strikes 2 and DORMANT_UNTIL_EPOCH, which lasts until a later epoch makes the key eligible
	 * again. A report from an older epoch than the stored one is ignored.
	 */
	private void strike(Key key, long epoch, boolean timeoutOvershoot, boolean coldStart) {
		Entry previous = entries.get(key);
		if (previous != null && previous.epoch > epoch) {
			return;
		}
		int strikes = previous != null && previous.epoch >= epoch ? previous.strikes : 0;
		// Saturates instead of overflowing to a negative count.
		strikes = strikes == Integer.MAX_VALUE ? strikes : strikes + 1;
		if (timeoutOvershoot) {
			put(key, new Entry(
					State.QUARANTINED, deadline(QUARANTINE_MULTIPLIER), strikes, epoch));
		} else if (strikes >= 2) {
			put(key, new Entry(
					State.DORMANT_UNTIL_EPOCH, 0L, strikes, epoch));
		} else {
			// Successful but slow and deadline-censored probes share the same bounded
			// exponential backoff. Quarantine remains reserved for timeout overshoot.
			long cooldownBase = coldStart ? coldStartCooldownMillis : cooldownBaseMillis;
			// Only strikes equal to 1 reach this branch, so the shift is 0 and the multiplier 1.
			long multiplier = 1L << (int) Math.min(MAX_STRIKE_SHIFT, strikes - 1);
			put(key, new Entry(
					State.COOLDOWN, deadline(cooldownBase, multiplier), strikes, epoch));
		}
	}

	private long deadline(long multiplier) {
		return deadline(cooldownBaseMillis, multiplier);
	}

	/**
	 * Saturating arithmetic. For example, base 1000 with multiplier 10 at now 5000 gives 15000. A
	 * product or sum past Long.MAX_VALUE clamps to Long.MAX_VALUE.
	 */
	private long deadline(long baseMillis, long multiplier) {
		long duration = baseMillis > Long.MAX_VALUE / multiplier ? Long.MAX_VALUE : baseMillis * multiplier;
		long now = wallMillis.getAsLong();
		return now > Long.MAX_VALUE - duration ? Long.MAX_VALUE : now + duration;
	}

	/**
	 * Drops writes older than the stored epoch and adds new keys only below MAX_ENTRIES.
	 */
	private void put(Key key, Entry entry) {
		Entry previous = entries.get(key);
		if (previous != null && previous.epoch > entry.epoch) {
			return;
		}
		if (previous != null || entries.size() < MAX_ENTRIES) {
			entries.put(key, entry);
		}
	}

	private record Entry(State state, long untilWallMillis, int strikes, long epoch) {
	}
}
