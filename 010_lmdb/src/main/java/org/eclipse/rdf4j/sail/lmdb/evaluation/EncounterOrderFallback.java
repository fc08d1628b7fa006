/*
 * A stack-trace-free exception tags an ordering-sensitive aggregate shape with one of four
 * reasons, and each reason has its own static factory. find walks a cause chain to locate such a
 * marker. realFailure gathers the suppressed throwables attached along a cause chain into one
 * primary throwable, with the others suppressed on it, so failures riding on a fallback can be
 * told apart from the marker itself.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Private sentinel for statically unserviceable ordering-sensitive aggregate shapes. It is never a user-visible
 * evaluation failure.
 */
@Experimental
final class EncounterOrderFallback extends RuntimeException {

	enum Reason {
		FLOATING_SUM_OR_AVG,
		DISTINCT_TERM_EXTREMA_TIE,
		GROUP_CONCAT_ORDER,
		CUSTOM_AGGREGATE_ORDER
	}

	private static final long serialVersionUID = 1L;
	final Reason reason;

	private EncounterOrderFallback(Reason reason) {
		// No cause, suppression enabled so addSuppressed still records entries, and
		// writableStackTrace false so no stack is filled in, which keeps construction cheap.
		super(reason.name(), null, true, false);
		this.reason = reason;
	}

	static EncounterOrderFallback floatingSumOrAvg() {
		return new EncounterOrderFallback(Reason.FLOATING_SUM_OR_AVG);
	}

	static EncounterOrderFallback distinctTermExtremaTie() {
		return new EncounterOrderFallback(Reason.DISTINCT_TERM_EXTREMA_TIE);
	}

	static EncounterOrderFallback groupConcatOrder() {
		return new EncounterOrderFallback(Reason.GROUP_CONCAT_ORDER);
	}

	static EncounterOrderFallback customAggregateOrder() {
		return new EncounterOrderFallback(Reason.CUSTOM_AGGREGATE_ORDER);
	}

	/**
	 * Returns the first marker along the getCause chain, or null; a throwable whose cause is
	 * itself ends the walk.
	 */
	static EncounterOrderFallback find(Throwable throwable) {
		Throwable current = throwable;
		while (current != null) {
			if (current instanceof EncounterOrderFallback) {
				return (EncounterOrderFallback) current;
			}
			final Throwable next = current.getCause();
			if (next == current) {
				break;
			}
			current = next;
		}
		return null;
	}

	/**
	 * Only suppressed entries are collected, never the chain members themselves, so a bare marker
	 * with nothing suppressed yields null; a marker carrying a suppressed IOException yields that
	 * IOException.
	 */
	static Throwable realFailure(Throwable throwable) {
		Throwable root = null;
		Throwable current = throwable;
		while (current != null) {
			for (Throwable suppressed : current.getSuppressed()) {
				// A suppressed throwable that itself wraps a marker is unwrapped recursively
				// rather than kept whole.
				final Throwable cleanSuppressed = find(suppressed) == null ? suppressed : realFailure(suppressed);
				root = retain(root, cleanSuppressed);
			}
			final Throwable next = current.getCause();
			if (next == current) {
				break;
			}
			current = next;
		}
		return root;
	}

	/**
	 * The first non-null candidate becomes primary and later ones are suppressed onto it; the
	 * identity check avoids addSuppressed on itself, which throws IllegalArgumentException.
	 */
	private static Throwable retain(Throwable primary, Throwable candidate) {
		if (candidate == null) {
			return primary;
		}
		if (primary == null) {
			return candidate;
		}
		if (primary != candidate) {
			primary.addSuppressed(candidate);
		}
		return primary;
	}
}
