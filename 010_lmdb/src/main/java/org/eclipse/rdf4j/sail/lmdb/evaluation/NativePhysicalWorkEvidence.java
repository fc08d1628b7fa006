/*
 * Records exact per-feature counts of a physical plan's work in two disjoint scopes. Fixed facts
 * hold however far the result is read, and full-drain facts hold only once it is drained. A
 * completeness flag goes with them, plus a reason text when the work is incomplete. Each scope is
 * an ExactFacts: a long bitmask with one bit per feature ordinal, plus a cost vector whose
 * selected features have equal low, expected and high values. combine, inherited, forConsumption,
 * withMissingProof and factsFor derive new instances through the constructor, which re-checks that
 * the scopes do not overlap.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

/** Exact owned feature counts of a physical plan's work, with a reason when the work is incomplete. */
final class NativePhysicalWorkEvidence {

	private static final LmdbNativeCostVector.Feature[] FEATURES = LmdbNativeCostVector.Feature.values();
	/**
	 * Java masks shift distances to six bits, so 1L << 64 would give 1 and the mask would collapse
	 * to 0; exactly 64 features therefore use -1. With 5 features the mask is 0b11111.
	 */
	private static final long ALL_FEATURES = FEATURES.length == Long.SIZE
			? -1L
			: (1L << FEATURES.length) - 1L;
	private static final ExactFacts NO_FACTS = new ExactFacts(0L, LmdbNativeCostVector.zero());
	private static final NativePhysicalWorkEvidence COMPLETE = new NativePhysicalWorkEvidence(
			true, NO_FACTS, NO_FACTS, null);

	static {
		// A feature beyond the 64th would have no bit in a long mask.
		if (FEATURES.length > Long.SIZE) {
			throw new ExceptionInInitializerError("Physical feature facts require at most "
					+ Long.SIZE + " feature kinds");
		}
	}

	/** A feature mask plus an exact count for every selected feature. */
	record ExactFacts(long mask, LmdbNativeCostVector counts) {

		ExactFacts {
			Objects.requireNonNull(counts);
			// Bits above the last feature ordinal name no feature.
			if ((mask & ~ALL_FEATURES) != 0L) {
				throw new IllegalArgumentException("Unknown physical feature fact");
			}
			for (LmdbNativeCostVector.Feature feature : FEATURES) {
				boolean present = (mask & bit(feature)) != 0L;
				// A selected feature must be a point value, with low, expected and high equal; an
				// unselected feature must have a high bound of zero.
				if (present ? counts.low(feature) != counts.expected(feature)
						|| counts.high(feature) != counts.expected(feature)
						: counts.high(feature) != 0.0d) {
					throw new IllegalArgumentException(
							"An owned fact is an explicit exact count: " + feature);
				}
			}
		}

		static ExactFacts empty() {
			return NO_FACTS;
		}

		static ExactFacts of(LmdbNativeCostVector.Feature feature, double count) {
			return new ExactFacts(bit(feature), LmdbNativeCostVector.point(feature, count));
		}

		boolean contains(LmdbNativeCostVector.Feature feature) {
			return (mask & bit(feature)) != 0L;
		}
	}

	private final boolean complete;
	private final ExactFacts fixedFacts;
	private final ExactFacts fullDrainFacts;
	private final String missingProof;

	private NativePhysicalWorkEvidence(boolean complete, ExactFacts fixed, ExactFacts drained,
			String missing) {
		this.complete = complete;
		this.fixedFacts = Objects.requireNonNull(fixed);
		this.fullDrainFacts = Objects.requireNonNull(drained);
		// A feature counted in both scopes would be summed twice by factsFor.
		if ((fixed.mask() & drained.mask()) != 0L) {
			throw new IllegalArgumentException("One owned feature total has one completion scope");
		}
		if (!complete && (missing == null || missing.isBlank())) {
			throw new IllegalArgumentException("Incomplete work needs its missing proof");
		}
		// A complete instance drops any reason text, so its missingProof is always null.
		this.missingProof = complete ? null : missing;
	}

	static NativePhysicalWorkEvidence complete() {
		return COMPLETE;
	}

	static NativePhysicalWorkEvidence complete(ExactFacts fixed, ExactFacts drained) {
		return new NativePhysicalWorkEvidence(true, fixed, drained, null);
	}

	static NativePhysicalWorkEvidence incomplete(String reason) {
		return incomplete(NO_FACTS, NO_FACTS, reason);
	}

	static NativePhysicalWorkEvidence incomplete(ExactFacts fixed, ExactFacts drained, String reason) {
		return new NativePhysicalWorkEvidence(false, fixed, drained, reason);
	}

	boolean isComplete() {
		return complete;
	}

	ExactFacts fixedFacts() {
		return fixedFacts;
	}

	ExactFacts fullDrainFacts() {
		return fullDrainFacts;
	}

	String missingProof() {
		return missingProof;
	}

	/**
	 * A feature stays fixed only when both sides fix it. It becomes drained when both own it but
	 * not both as fixed, and it is dropped when only one side owns it. For example, this fixed {A}
	 * and drained {B} combined with other fixed {A,B} gives fixed {A} and drained {B}, with each
	 * count summed.
	 */
	NativePhysicalWorkEvidence combine(NativePhysicalWorkEvidence other) {
		Objects.requireNonNull(other);
		long fixed = fixedFacts.mask() & other.fixedFacts.mask();
		long drained = ownedMask() & other.ownedMask() & ~fixed;
		LmdbNativeCostVector.Builder fixedCounts = LmdbNativeCostVector.builder();
		LmdbNativeCostVector.Builder drainCounts = LmdbNativeCostVector.builder();
		for (LmdbNativeCostVector.Feature feature : FEATURES) {
			long bit = bit(feature);
			if (((fixed | drained) & bit) == 0L) {
				continue;
			}
			double total = ownedCount(feature) + other.ownedCount(feature);
			// Two finite counts can sum to infinity, which would break the exact-count rule.
			if (!Double.isFinite(total)) {
				throw new IllegalArgumentException("Owned physical count overflow");
			}
			((fixed & bit) != 0L ? fixedCounts : drainCounts).add(feature, total);
		}
		// The result is complete only when both inputs are, and it keeps both reasons.
		return new NativePhysicalWorkEvidence(complete && other.complete,
				new ExactFacts(fixed, fixedCounts.build()),
				new ExactFacts(drained, drainCounts.build()), joinReason(missingProof, other.missingProof));
	}

	/** Moves all owned work into the full-drain scope. */
	NativePhysicalWorkEvidence inherited() {
		return new NativePhysicalWorkEvidence(complete, NO_FACTS,
				new ExactFacts(ownedMask(), fixedFacts.counts().plus(fullDrainFacts.counts())),
				missingProof);
	}

	/** Keeps only the fixed facts, dropping those that depend on a full drain. */
	NativePhysicalWorkEvidence forConsumption() {
		return new NativePhysicalWorkEvidence(complete, fixedFacts, NO_FACTS, missingProof);
	}

	NativePhysicalWorkEvidence withMissingProof(String reason) {
		return incomplete(fixedFacts, fullDrainFacts,
				joinReason(missingProof, Objects.requireNonNull(reason)));
	}

	/**
	 * A full drain makes every owned feature exact, so both masks are joined and both count
	 * vectors are added.
	 */
	ExactFacts factsFor(boolean fullyDrained) {
		return fullyDrained
				? new ExactFacts(ownedMask(), fixedFacts.counts().plus(fullDrainFacts.counts()))
				: fixedFacts;
	}

	private long ownedMask() {
		return fixedFacts.mask() | fullDrainFacts.mask();
	}

	private double ownedCount(LmdbNativeCostVector.Feature feature) {
		// Reads the count from whichever scope selects the feature, trying the fixed scope first.
		return fixedFacts.contains(feature) ? fixedFacts.counts().expected(feature)
				: fullDrainFacts.counts().expected(feature);
	}

	static long bit(LmdbNativeCostVector.Feature feature) {
		return 1L << feature.ordinal();
	}

	private static String joinReason(String first, String second) {
		// null and "x" give "x"; "a" and "a" give "a"; "a" and "b" give "a; b".
		return first == null ? second
				: (second == null || first.equals(second) ? first : first + "; " + second);
	}

	@Override
	public boolean equals(Object other) {
		// Two instances are equal when completeness, both scopes and the reason text all match.
		return other instanceof NativePhysicalWorkEvidence evidence
				&& complete == evidence.complete
				&& fixedFacts.equals(evidence.fixedFacts)
				&& fullDrainFacts.equals(evidence.fullDrainFacts)
				&& Objects.equals(missingProof, evidence.missingProof);
	}

	@Override
	public int hashCode() {
		return Objects.hash(complete, fixedFacts, fullDrainFacts, missingProof);
	}

	@Override
	public String toString() {
		// An incomplete instance shows its reason text; every complete one prints the same fixed
		// text.
		return complete
				? "COMPLETE_WORK_SCHEMA"
				: "INCOMPLETE_WORK[" + missingProof + ']';
	}
}
