package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.query.explanation.StrategyDecision;

/**
 * One native choice-point occurrence: the candidate entries in order, admitted or declined, and the index of
 * the winner (negative when there is none).
 */
record LmdbNativeDecisionRecord(LmdbNativeDecisionPoint point, String mode, List<Entry> entries, int winner,
		String reason) {

	/** One candidate, either admitted and priced or declined with a reason. */
	record Entry(String id, boolean admitted, String declineReason, LmdbNativeWork nanos, double expectedNanos,
			/** Why an admitted candidate lost; {@code null} when it was not eliminated. */
			String eliminatedBy,
			/** Feature counts behind the price; may be {@code null}. */
			LmdbNativeCostVector features,
			/** Quoted expected cost; equal to {@code expectedNanos} when the price was not advised. */
			double quotedExpectedNanos,
			/** Interval rendered in place of {@code nanos} when present. */
			LmdbNativeWork estimated) {

		/**
		 * A declined entry has no work and NaN prices; provenance() returns null for it before any
		 * comparison.
		 */
		static Entry declined(final String id, final String reason) {
			return new Entry(id, false, reason, null, Double.NaN, null, null, Double.NaN, null);
		}

		/**
		 * This compares the two prices exactly. Any difference, however small, makes the result
		 * "advised".
		 */
		String provenance() {
			if (!admitted) {
				return null;
			}
			return expectedNanos == quotedExpectedNanos ? "quoted" : "advised";
		}
	}

	LmdbNativeDecisionRecord {
		// List.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
		// the caller's list are not seen.
		entries = List.copyOf(entries);
	}

	String winnerId() {
		// A negative winner means none. An index past the end throws instead of returning null.
		return winner < 0 ? null : entries.get(winner).id();
	}

	/** Multi-line text: candidates on indented lines, the winner starred. */
	String describe(final String label) {
		final StringBuilder out = new StringBuilder("native decision ").append(label)
				.append(" [").append(mode).append("] winner=").append(winnerId())
				.append(" reason=").append(reason);
		for (int i = 0; i < entries.size(); i++) {
			final Entry entry = entries.get(i);
			out.append("\n  ").append(i == winner ? "* " : "  ").append(entry.id());
			if (!entry.admitted()) {
				out.append(" declined: ").append(entry.declineReason());
			} else {
				out.append(' ').append(render(entry));
				if (entry.eliminatedBy() != null) {
					out.append(" eliminated: ").append(entry.eliminatedBy());
				}
			}
		}
		return out.toString();
	}

	String metric() {
		final StringBuilder out = new StringBuilder("winner=").append(winnerId())
				.append("; mode=").append(mode)
				.append("; reason=").append(reason);
		for (int i = 0; i < entries.size(); i++) {
			final Entry entry = entries.get(i);
			out.append("; ").append(entry.id()).append(' ');
			if (!entry.admitted()) {
				out.append("declined: ").append(entry.declineReason());
				continue;
			}
			out.append(render(entry));
			if (i == winner) {
				out.append(" WINNER");
			} else if (entry.eliminatedBy() != null) {
				out.append(" eliminated: ").append(entry.eliminatedBy());
			}
		}
		return out.toString();
	}

	/** Projects this record into the diagnostic vocabulary without asserting execution. */
	StrategyDecision toStrategyDecision(final String decisionPointLabel) {
		final List<StrategyDecision.Candidate> candidates = new ArrayList<>(entries.size());
		int priority = 1;
		if (winner >= 0) {
			candidates.add(new StrategyDecision.Candidate(entries.get(winner).id(), priority++, true,
					"Would select now", null, "Execution-time binding and admission must still succeed"));
		}
		for (int i = 0; i < entries.size(); i++) {
			final Entry entry = entries.get(i);
			if (i != winner && entry.admitted()) {
				final boolean eliminated = entry.eliminatedBy() != null;
				candidates.add(new StrategyDecision.Candidate(entry.id(), priority++, true,
						eliminated ? "Eliminated" : "Eligible", null,
						eliminated ? entry.eliminatedBy() : "Priced " + render(entry)));
			}
		}
		for (final Entry entry : entries) {
			if (!entry.admitted()) {
				candidates.add(new StrategyDecision.Candidate(entry.id(), null, false, "Declined",
						entry.declineReason(), null));
			}
		}
		// The timestamp is read on each call, so two projections of the same record can differ.
		return new StrategyDecision(decisionPointLabel, System.currentTimeMillis(), mode, winnerId(), null,
				reason, candidates);
	}

	/**
	 * Entries without nanos print as "unpriced". Otherwise the estimated interval, when present,
	 * replaces nanos in the printed range.
	 */
	private static String render(final Entry entry) {
		if (entry.nanos() == null) {
			return "unpriced";
		}
		final LmdbNativeWork interval = entry.estimated() == null ? entry.nanos() : entry.estimated();
		String rendered = String.format("%.0f..%s ns (expected %.0f)",
				interval.low(),
				interval.known() ? String.format("%.0f", interval.high()) : "unbounded",
				entry.expectedNanos());
		// Only when the ceiling is unknown are features with an infinite high end listed, as the
		// source of the missing bound.
		if (!interval.known() && entry.features() != null) {
			final StringBuilder unbounded = new StringBuilder();
			for (final LmdbNativeCostVector.Feature feature : LmdbNativeCostVector.Feature.values()) {
				if (Double.isInfinite(entry.features().high(feature))) {
					unbounded.append(unbounded.isEmpty() ? " [no ceiling on " : ", ").append(feature);
				}
			}
			if (!unbounded.isEmpty()) {
				rendered += unbounded.append(']');
			}
		}
		return rendered;
	}
}
