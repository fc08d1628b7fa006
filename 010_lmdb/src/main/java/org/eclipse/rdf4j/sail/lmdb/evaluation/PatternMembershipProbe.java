package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Answers repeated membership tests of a pattern for left rows by materializing the pattern's matches into a hash set
 * once runtime admission allows the build. Until then, distinct probes are counted toward admission.
 */
@Experimental
final class PatternMembershipProbe {

	/**
	 * Result of a membership test when this probe cannot answer for the row.
	 */
	static final int NOT_APPLICABLE = -1;

	/**
	 * Lower bound on the admission threshold: the system property can raise it, but the Math.max
	 * in the constructor never lets it drop below 64.
	 */
	private static final int MINIMUM_PROBES = 64;
	/**
	 * Scanned rows are reported to the admission in batches of this many, so budget checks happen
	 * per batch rather than per row.
	 */
	private static final int BUILD_BATCH_ROWS = 64;

	/** The tested pattern, answered as its full record set (no per-row range). */
	final PatternPlan pattern;

	/** Pattern-local slots the left row is expected to supply at each probe. */
	final int[] varyingSlots;

	final RuntimeBuildAdmission admission;
	/**
	 * A pattern has four terms, so at most four distinct varying slots can be bound at once.
	 */
	final int[] slotScratch = new int[4];
	/**
	 * Distinct probe keys seen before any build. It only exists to count new keys, and it is
	 * dropped when a build starts.
	 */
	KeyedMatches observedProbeKeys;
	int[] keySlots;
	/**
	 * Set only when test counted a new distinct probe, so recordDirectResult pays exactly one
	 * outcome per counted probe.
	 */
	boolean pendingProbeOutcome;
	boolean disabled;
	KeyedMatches membership;

	PatternMembershipProbe(PatternPlan pattern, int[] varyingSlots) {
		this.pattern = pattern;
		this.varyingSlots = varyingSlots;
		this.admission = new RuntimeBuildAdmission(Math.max(MINIMUM_PROBES,
				Integer.getInteger("rdf4j.lmdb.membership.missThreshold", MINIMUM_PROBES)));
	}

	/**
	 * Creates a probe handler for a structural pattern, or {@code null} when it cannot
	 * apply.
	 */
	static PatternMembershipProbe tryCreate(PatternPlan pattern) {
		if (pattern == null || pattern.range != null) {
			return null;
		}
		return tryCreate(pattern.s, pattern.p, pattern.o, pattern.c, pattern.contexts, pattern.namedContextScope);
	}

	/**
	 * Creates a probe handler for a pattern's four terms, or {@code null} when no slot
	 * varies or membership probing is switched off.
	 */
	static PatternMembershipProbe tryCreate(Term s, Term p, Term o, Term c, ContextConstraint contexts,
			boolean namedContextScope) {
		if ("off".equals(System.getProperty("rdf4j.lmdb.membership.impl", "hash"))) {
			return null;
		}
		Term[] terms = { s, p, o, c };
		int[] varying = new int[4];
		int n = 0;
		for (Term t : terms) {
			if (!t.isConstant() && t.hasSlot() && !contains(varying, n, t.slot)) {
				varying[n++] = t.slot;
			}
		}
		if (n == 0) {
			return null;
		}
		PatternPlan pattern = new PatternPlan(s, p, o, c, contexts, namedContextScope, Double.POSITIVE_INFINITY);
		return new PatternMembershipProbe(pattern, Arrays.copyOf(varying, n));
	}

	/**
	 * Tests the row against the pattern.
	 *
	 * @return {@code 1} or {@code 0} when admission materialized the pattern and
	 *         probed the row's key, or {@link #NOT_APPLICABLE} when this probe shape
	 *         is refused or admission declines this boundary.
	 */
	int test(RowState row) {
		// Cleared first so a result reported after an early return is never credited to an earlier
		// probe.
		pendingProbeOutcome = false;
		if (disabled) {
			return NOT_APPLICABLE;
		}
		int boundSlots = collectBoundSlots(row);
		// The key shape is fixed by the first lookup. Rows that bind a different subset of the
		// varying slots always fall back to direct evaluation.
		if (boundSlots == 0 || !sameOrCaptureKeyShape(boundSlots)) {
			return NOT_APPLICABLE;
		}
		if (membership == null) {
			if (!admission.tryStartBuild()) {
				// Only a key not seen before advances the admission, so repeated probes of one key
				// do not pay toward a build.
				if (recordDistinctProbe(row)) {
					admission.recordProbeBatch(1, 1, 0, 0);
					pendingProbeOutcome = true;
				}
				return NOT_APPLICABLE;
			}
			observedProbeKeys = null;
			if (!build(row)) {
				// A failed or refused build disables the probe for good, and every later test
				// returns NOT_APPLICABLE.
				disabled = true;
				return NOT_APPLICABLE;
			}
		}
		return membership.find(row.slots, keySlots) >= 0 ? 1 : 0;
	}

	/**
	 * Records the directly evaluated result of the last counted probe with the admission.
	 */
	void recordDirectResult(boolean matched) {
		if (!pendingProbeOutcome) {
			return;
		}
		pendingProbeOutcome = false;
		admission.recordProbeOutcome(matched ? 1L : 0L, matched ? 1L : 0L);
	}

	/**
	 * Collects the slots the row binds among the probe's correlation slots.
	 *
	 * @return the populated prefix of {@code slotScratch}, or {@code 0} when no
	 *         correlation slot is bound
	 */
	private int collectBoundSlots(RowState row) {
		int size = 0;
		for (int slot : varyingSlots) {
			// -1 marks an unbound slot.
			if (row.slots[slot] != -1L) {
				slotScratch[size++] = slot;
			}
		}
		return size;
	}

	/**
	 * Adopts the key-slot signature observed at the first lookup, then requires later
	 * probes to bind exactly the same slots.
	 */
	private boolean sameOrCaptureKeyShape(int size) {
		if (keySlots == null) {
			keySlots = Arrays.copyOf(slotScratch, size);
			return true;
		}
		if (keySlots.length != size) {
			return false;
		}
		for (int i = 0; i < size; i++) {
			if (keySlots[i] != slotScratch[i]) {
				return false;
			}
		}
		return true;
	}

	private boolean recordDistinctProbe(RowState row) {
		if (observedProbeKeys == null) {
			// The tracking set's initial capacity is the admission minimum clamped into 2..256.
			int expected = (int) Math.min(256, Math.max(2, admission.minimumDistinctProbes()));
			observedProbeKeys = new KeyedMatches(keySlots.length, expected);
		}
		if (observedProbeKeys.find(row.slots, keySlots) >= 0) {
			return false;
		}
		observedProbeKeys.findOrInsert(row.slots, keySlots);
		return true;
	}

	/**
	 * Materializes the pattern's full record set under the current left row and indexes it by
	 * the slots the row supplies, paying the admission for the scanned rows batch by batch.
	 */
	boolean build(RowState row) {
		// Only the hash implementation is supported; any other value refuses the build.
		if (!"hash".equals(System.getProperty("rdf4j.lmdb.membership.impl", "hash"))) {
			admission.refuse(RuntimeBuildAdmission.RefusalReason.FAILED);
			return false;
		}
		KeyedMatches set = new KeyedMatches(keySlots.length, 1024);
		final long maxSize = Long.getLong("rdf4j.lmdb.membership.maxSize", 4_000_000L);
		// The pattern binds everything but the probe's key slots, starting from the
		// left row's bindings.
		long[] seed = Arrays.copyOf(row.slots, row.slots.length);
		// One bit per key slot, so key slots are expected to be below 64.
		long keyMask = 0L;
		for (int slot : keySlots) {
			// Key slots are cleared so bind writes each record's key values into them instead of
			// comparing against the left row's values.
			seed[slot] = -1L;
			keyMask |= 1L << slot;
		}
		long[] scratch = new long[seed.length];
		long rows = 0L;
		try (var c = pattern.openRawUnbinding(row, keyMask, null)) {
			// One unit is paid for opening the scan, before any record is read.
			if (!admission.recordBuildBatch(1, 0, 0)) {
				return false;
			}
			// If admission declines to pay for one more row, the loop exits and the build is
			// refused as WORK_LIMIT.
			while (admission.canPayBuildWork(0, rows + 1)) {
				long[] q = c.next();
				if (q == null) {
					// The unpaid tail batch is paid before commit, so every scanned row is
					// accounted for.
					if (rows > 0 && !admission.recordBuildBatch(0, rows, rows)) {
						return false;
					}
					if (!admission.commit()) {
						return false;
					}
					membership = set;
					return true;
				}
				rows++;
				java.lang.System.arraycopy(seed, 0, scratch, 0, seed.length);
				// Records that fail the bind (a constant mismatch, repeated-variable inequality, a
				// refused null context) are not added to the set.
				if (bind(q, scratch)) {
					set.findOrInsert(scratch, keySlots);
				}
				// Once the set holds more keys than the limit (default 4,000,000), the outstanding
				// rows are paid and the build is refused as BUDGET.
				if (set.size() > maxSize) {
					if (!admission.recordBuildBatch(0, rows, rows)) {
						return false;
					}
					admission.refuseAfterBuildBoundary(RuntimeBuildAdmission.RefusalReason.BUDGET);
					return false;
				}
				if (rows == BUILD_BATCH_ROWS) {
					if (!admission.recordBuildBatch(0, rows, rows)) {
						return false;
					}
					// rows counts only the batch not yet paid.
					rows = 0;
				}
			}
			if (rows > 0 && !admission.recordBuildBatch(0, rows, rows)) {
				return false;
			}
			admission.refuseAfterBuildBoundary(RuntimeBuildAdmission.RefusalReason.WORK_LIMIT);
			return false;
		} catch (IOException e) {
			// Scan failure is absorbed fail-open: with no committed membership set,
			// the pattern evaluates directly.
			admission.refuse(RuntimeBuildAdmission.RefusalReason.FAILED);
			return false;
		}
	}

	/**
	 * Applies {@link PatternPlan#bind}'s admission rules to a raw record against a plain
	 * slot array.
	 */
	private boolean bind(long[] q, long[] slots) {
		// Under named-context scope without fixed contexts, context id 0 is refused.
		if (pattern.namedContextScope && !pattern.contexts.isFixed() && q[3] == 0L) {
			return false;
		}
		return bindTerm(pattern.s, q[0], slots)
				&& bindTerm(pattern.p, q[1], slots)
				&& bindTerm(pattern.o, q[2], slots)
				&& bindTerm(pattern.c, q[3], slots);
	}

	private static boolean bindTerm(Term term, long id, long[] slots) { // repeated-var equality
		if (term.isConstant()) {
			// A constant must equal the record's id. When bindConstant is set, the id is also
			// written into its slot.
			return term.constant == id && (!term.bindConstant || bindSlot(term.slot, id, slots));
		}
		// A negative slot binds nothing and accepts any id.
		return term.slot < 0 || bindSlot(term.slot, id, slots);
	}

	private static boolean bindSlot(int slot, long id, long[] slots) {
		long current = slots[slot];
		// An already bound slot must hold the same id, which enforces equality for repeated
		// variables.
		if (current != -1L) {
			return current == id;
		}
		slots[slot] = id;
		return true;
	}

	private static boolean contains(int[] values, int size, int candidate) {
		for (int i = 0; i < size; i++) {
			if (values[i] == candidate) {
				return true;
			}
		}
		return false;
	}
}
