/*
 * Paces probes with a nanosecond credit bank. earn adds eta times each committed elapsed time.
 * Reservations hold their worst-case cost as outstanding until commit charges the actual cost or
 * refund releases it. Spacing counters require a minimum number of decisions and a minimum elapsed
 * time between probes. All state, including Reservation settlement, is guarded by the ledger's
 * monitor.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;
import java.util.function.LongSupplier;

final class LmdbNativeSafetyLedger {

	private final double eta;
	private final int minSpacingDecisions;
	private final long minSpacingNanos;
	private final LongSupplier nanoTime;

	/**
	 * Can go negative, because commit charges the actual cost without checking the balance.
	 */
	private double creditNanos;
	private double outstandingNanos;
	private long decisionsSinceLastProbe;
	private long lastProbeNanos;

	LmdbNativeSafetyLedger(LmdbNativeProbeConfig config, LongSupplier nanoTime) {
		this.eta = config.eta();
		this.minSpacingDecisions = config.minSpacingDecisions();
		this.minSpacingNanos = config.minSpacingNanos();
		this.nanoTime = Objects.requireNonNull(nanoTime, "nanoTime");
		// Start with spacing already satisfied so the first probe is not delayed.
		this.decisionsSinceLastProbe = minSpacingDecisions;
		this.lastProbeNanos = nanoTime.getAsLong() - minSpacingNanos;
	}

	synchronized void earn(long committedElapsedNanos) {
		if (committedElapsedNanos > 0L) {
			creditNanos += eta * committedElapsedNanos;
		}
	}

	synchronized long availableNanos() {
		return (long) Math.max(0d, creditNanos - outstandingNanos);
	}

	synchronized Reservation tryReserve(long worstCaseNanos) {
		// Non-positive estimates are refused. Credit must cover the full worst case, e.g. credit
		// 900 and outstanding 500 cannot reserve 500.
		if (worstCaseNanos <= 0L || creditNanos - outstandingNanos < worstCaseNanos) {
			return null;
		}
		outstandingNanos += worstCaseNanos;
		return new Reservation(worstCaseNanos);
	}

	/**
	 * Bypasses credit, so outstanding may exceed credit; availableNanos then reports 0 rather than
	 * a negative value.
	 */
	synchronized Reservation reserveMandatory(long worstCaseNanos) {
		outstandingNanos += Math.max(0L, worstCaseNanos);
		return new Reservation(Math.max(0L, worstCaseNanos));
	}

	/**
	 * An expedited backstop still has to pass spacing. Spacing resets only when a reservation is
	 * actually returned.
	 */
	synchronized Reservation tryReserveProbe(long worstCaseNanos, boolean expeditedBackstop) {
		if (!canReserveProbe(worstCaseNanos, expeditedBackstop)) {
			return null;
		}
		Reservation reservation = expeditedBackstop ? reserveMandatory(worstCaseNanos)
				: tryReserve(worstCaseNanos);
		if (reservation != null) {
			noteProbeDecision();
		}
		return reservation;
	}

	// Side-effect-free admission check. Every probe must clear the spacing predicates;
	// only an expedited backstop may bypass the available credit check.
	synchronized boolean canReserveProbe(long worstCaseNanos, boolean expeditedBackstop) {
		return worstCaseNanos > 0L && spacingAllows()
				&& (expeditedBackstop || creditNanos - outstandingNanos >= worstCaseNanos);
	}

	// Counts decisions taken without a probe since the last probe decision.
	synchronized void noteNormalDecision() {
		if (decisionsSinceLastProbe < Long.MAX_VALUE) {
			decisionsSinceLastProbe++;
		}
	}

	synchronized boolean spacingAllows() {
		return decisionsSinceLastProbe >= minSpacingDecisions
				&& nanoTime.getAsLong() - lastProbeNanos >= minSpacingNanos;
	}

	synchronized void noteProbeDecision() {
		decisionsSinceLastProbe = 0L;
		lastProbeNanos = nanoTime.getAsLong();
	}

	final class Reservation implements AutoCloseable {
		private final long reservedNanos;
		/**
		 * Makes commit, refund and close idempotent, so close after commit refunds nothing.
		 */
		private boolean settled;

		private Reservation(long reservedNanos) {
			this.reservedNanos = reservedNanos;
		}

		long reservedNanos() {
			return reservedNanos;
		}

		/**
		 * Example: reserved 500 and actual 300 lowers outstanding by 500 and credit by 300.
		 */
		void commit(long actualChargeNanos) {
			synchronized (LmdbNativeSafetyLedger.this) {
				if (settled) {
					return;
				}
				settled = true;
				outstandingNanos -= reservedNanos;
				creditNanos -= Math.max(0L, actualChargeNanos);
			}
		}

		void refund() {
			synchronized (LmdbNativeSafetyLedger.this) {
				if (settled) {
					return;
				}
				settled = true;
				outstandingNanos -= reservedNanos;
			}
		}

		@Override
		public void close() {
			refund();
		}
	}
}
