/*
 * Works out which boolean outcomes (true, false, error) a caller's condition can have on one
 * adjacency page, given the term kinds the page header says a column may hold. possibleTermKinds
 * reads the header mask and widens any mask it does not understand to ALL_TERM_KINDS.
 * possibleOutcomes and termKindFilterOutcomes fold per-kind outcomes into an OutcomeMask, falling
 * back to ALL whenever a kind's outcome is unknown. and, or and not combine masks with
 * three-valued logic, so the caller can build compound conditions. cannotAccept chains these steps
 * to show that a term-kind test can never be true on a page.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Relates native page-header term-kind masks to the boolean outcomes a condition may have. A condition deliberately
 * remains part of the caller's grammar: this class is not a boolean-expression compiler.
 */
@Experimental
@InternalUseOnly
public final class LmdbNativePageProof {

	public static final int TERM_KIND_COUNT = 6;

	/**
	 * One bit per kind 0..5, so the value is 0b111111, which is 63.
	 */
	public static final int ALL_TERM_KINDS = (1 << TERM_KIND_COUNT) - 1;

	public static final int ALL_OUTCOMES = OutcomeMask.TRUE_BIT
			| OutcomeMask.FALSE_BIT
			| OutcomeMask.ERROR_BIT;

	private static final int KNOWN_TERM_KIND_MAX = 4;

	private LmdbNativePageProof() {
	}

	public static int possibleTermKinds(
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page,
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn column) {
		Objects.requireNonNull(page, "page");
		Objects.requireNonNull(column, "column");
		final int mask = page.headerTermKindMask(column);
		// A negative mask, or bits above kind 5, are not understood, so every kind is treated as
		// possible.
		if (mask < 0 || (mask & ~ALL_TERM_KINDS) != 0) {
			return ALL_TERM_KINDS;
		}
		// kinds 0 and 5 lie outside the known kinds 1..4
		if ((mask & 0x21) != 0) {
			return ALL_TERM_KINDS;
		}
		return mask;
	}

	/**
	 * Returns the boolean outcomes of a condition only after accounting for the caller's outcomes on every possible
	 * term kind. Unknown kinds or missing outcomes return {@link OutcomeMask#ALL}.
	 */
	public static OutcomeMask possibleOutcomes(
			final int possibleKinds,
			final OutcomeMask[] outcomesByKind) {
		// An empty kind set means the page holds no terms, so the condition has no outcome at all.
		if (possibleKinds == 0) {
			return OutcomeMask.NONE;
		}
		if (possibleKinds < 0 || (possibleKinds & ~ALL_TERM_KINDS) != 0
				|| (possibleKinds & 0x21) != 0) {
			return OutcomeMask.ALL;
		}
		int outcomes = 0;
		for (int kind = 1; kind <= KNOWN_TERM_KIND_MAX; kind++) {
			if ((possibleKinds & (1 << kind)) == 0) {
				continue;
			}
			// A possible kind with no supplied outcome makes the result unknown. For example,
			// kinds {1, 3} (mask 0b1010) with a null outcomesByKind[3] return ALL.
			if (outcomesByKind == null || kind >= outcomesByKind.length || outcomesByKind[kind] == null) {
				return OutcomeMask.ALL;
			}
			outcomes |= outcomesByKind[kind].bits();
		}
		return OutcomeMask.ofBits(outcomes);
	}

	/**
	 * Outcomes for tests reduced to one term-kind set: {@code true} for accepted known kinds and {@code false}
	 * otherwise.
	 */
	public static OutcomeMask termKindFilterOutcomes(final int possibleKinds, final int acceptedKinds) {
		if (possibleKinds == 0) {
			return OutcomeMask.NONE;
		}
		if (possibleKinds < 0 || (possibleKinds & ~ALL_TERM_KINDS) != 0
				|| (possibleKinds & 0x21) != 0) {
			return OutcomeMask.ALL;
		}
		int outcomes = 0;
		int remaining = possibleKinds;
		while (remaining != 0) {
			// Isolates the lowest set bit, so each possible kind is visited once. For example,
			// remaining 0b10100 yields 0b100 first and then 0b10000. With possibleKinds 0b0110 and
			// acceptedKinds 0b0010, the result is TRUE|FALSE.
			final int lsb = remaining & -remaining;
			remaining -= lsb;
			outcomes |= ((acceptedKinds & lsb) != 0) ? OutcomeMask.TRUE_BIT : OutcomeMask.FALSE_BIT;
		}
		return OutcomeMask.ofBits(outcomes);
	}

	/**
	 * Conservative every-term proof for tests reduced to accepted known kinds. A mixed or unknown page returns
	 * {@code false}.
	 */
	public static boolean cannotAccept(
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page,
			final NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor.TermKindColumn column,
			final int acceptedKinds) {
		// Unknown or mixed headers produce a mask that includes TRUE, so the answer is false. An
		// empty page produces NONE, so the answer is true.
		return !termKindFilterOutcomes(possibleTermKinds(page, column), acceptedKinds).mayBeTrue();
	}

	public static OutcomeMask and(final OutcomeMask left, final OutcomeMask right) {
		return combine(left, right, true);
	}

	public static OutcomeMask or(final OutcomeMask left, final OutcomeMask right) {
		return combine(left, right, false);
	}

	/**
	 * Swaps true and false; an error stays an error.
	 */
	public static OutcomeMask not(final OutcomeMask input) {
		Objects.requireNonNull(input, "input");
		int outcomes = 0;
		if (input.mayBe(Outcome.TRUE)) {
			outcomes |= OutcomeMask.FALSE_BIT;
		}
		if (input.mayBe(Outcome.FALSE)) {
			outcomes |= OutcomeMask.TRUE_BIT;
		}
		if (input.mayBe(Outcome.ERROR)) {
			outcomes |= OutcomeMask.ERROR_BIT;
		}
		return OutcomeMask.ofBits(outcomes);
	}

	/**
	 * Tries every pair of possible left and right outcomes. For AND, FALSE beats ERROR, which
	 * beats TRUE; for OR, TRUE beats ERROR, which beats FALSE. For example, and(TRUE|ERROR, FALSE)
	 * gives FALSE, while and(TRUE|ERROR, TRUE) gives TRUE|ERROR.
	 */
	private static OutcomeMask combine(final OutcomeMask left, final OutcomeMask right, final boolean and) {
		Objects.requireNonNull(left, "left");
		Objects.requireNonNull(right, "right");
		int outcomes = 0;
		for (final Outcome leftOutcome : Outcome.values()) {
			if (!left.mayBe(leftOutcome)) {
				continue;
			}
			for (final Outcome rightOutcome : Outcome.values()) {
				if (!right.mayBe(rightOutcome)) {
					continue;
				}
				final Outcome result;
				if (and) {
					result = leftOutcome == Outcome.FALSE || rightOutcome == Outcome.FALSE ? Outcome.FALSE
							: leftOutcome == Outcome.ERROR || rightOutcome == Outcome.ERROR ? Outcome.ERROR
							: Outcome.TRUE;
				} else {
					result = leftOutcome == Outcome.TRUE || rightOutcome == Outcome.TRUE ? Outcome.TRUE
							: leftOutcome == Outcome.ERROR || rightOutcome == Outcome.ERROR ? Outcome.ERROR
							: Outcome.FALSE;
				}
				outcomes |= result.bit();
			}
		}
		return OutcomeMask.ofBits(outcomes);
	}

	@Experimental
	public enum Outcome {
		TRUE(OutcomeMask.TRUE_BIT),
		FALSE(OutcomeMask.FALSE_BIT),
		ERROR(OutcomeMask.ERROR_BIT);

		private final int bit;

		Outcome(final int bit) {
			this.bit = bit;
		}

		public int bit() {
			return bit;
		}
	}

	@Experimental
	public record OutcomeMask(int bits) {
		public static final int TRUE_BIT = 1 << 0;
		public static final int FALSE_BIT = 1 << 1;
		public static final int ERROR_BIT = 1 << 2;

		public static final OutcomeMask NONE = new OutcomeMask(0);
		public static final OutcomeMask TRUE = new OutcomeMask(TRUE_BIT);
		public static final OutcomeMask FALSE = new OutcomeMask(FALSE_BIT);
		public static final OutcomeMask ERROR = new OutcomeMask(ERROR_BIT);
		static final OutcomeMask ALL = new OutcomeMask(ALL_OUTCOMES);

		/**
		 * Rejects any bit outside the three outcome bits, so every mask stays within ALL_OUTCOMES.
		 */
		public OutcomeMask {
			if ((bits & ~ALL_OUTCOMES) != 0) {
				throw new IllegalArgumentException("unknown boolean outcome bits: " + bits);
			}
		}

		/**
		 * Returns the shared constants for the empty mask, the single-outcome masks and ALL. Any
		 * other combination gets a new record.
		 */
		public static OutcomeMask ofBits(final int bits) {
			return switch (bits) {
				case 0 -> NONE;
				case TRUE_BIT -> TRUE;
				case FALSE_BIT -> FALSE;
				case ERROR_BIT -> ERROR;
				case ALL_OUTCOMES -> ALL;
				default -> new OutcomeMask(bits);
			};
		}

		public static OutcomeMask of(final Outcome... outcomes) {
			Objects.requireNonNull(outcomes, "outcomes");
			int bits = 0;
			for (final Outcome outcome : outcomes) {
				bits |= Objects.requireNonNull(outcome, "outcome").bit();
			}
			return ofBits(bits);
		}

		public boolean mayBe(final Outcome outcome) {
			return (bits & Objects.requireNonNull(outcome, "outcome").bit()) != 0;
		}

		public boolean mayBeTrue() {
			return mayBe(Outcome.TRUE);
		}
	}
}
