package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A keyed probe for a left-join pattern child: the pattern is swept once into a {@link KeyedMatches} store, then
 * answered per left row as a payload cursor.
 *
 * <p>
 * The key is the single varying term bound by the left row ({@code builtIdx}); the payload is a copy of the other
 * varying terms for every matching statement.
 */
@Experimental
final class PatternPayloadProbe {
    /**
     * Rows pulled per cursor fill while draining the sweep.
     */
    static final int FILL_ROWS = 64;

    /**
     * Each probe counts as this many keys read in the build gate; see open().
     */
    static final int SEEK_COST_KEYS = 8;

    final PatternPlan pattern;

    /** The fused boolean child predicate, or {@code null}. */
    final NativeBooleanFilter filter;

    /** The {@code s/p/o/c} terms, indexed by quad position. */
    final Term[] terms;

    /** Quad positions of the non-constant, slotted terms. */
    final int[] varyingIdx;

    /**
     * Whether rows with a null (0) context are rejected.
     */
    final boolean rejectNullContext;
    /**
     * Holds FILL_ROWS quads of four longs (256 longs), reused across every sweep fill.
     */
    final long[] batch = new long[FILL_ROWS * 4];

    /** The probe used for the sweep, created lazily. */
    NativeLmdbQuerySource.NativeProbe probe;

    /** Probe count before the store is built. */
    int probes;

    /**
     * Rows matched by direct scans before the store is built.
     */
    long cumulativeMatched;

    /** Set when the key budget is exceeded; the probe then no longer answers. */
    boolean disabled;

    /** Quad index of the key column the store answers; -1 until built. */
    int builtIdx = -1;

    /** The term slots copied into each key's payload row. */
    int[] payloadSlots;

    /** Quad index of each payload slot. */
    int[] payloadQuadIdx;
    /**
     * Null until built; a disabled build leaves it null, and open() then stops before using it.
     */
    KeyedMatches matches;

    /**
     * Whether the first eligible probe builds the store without waiting for the probe-count gate.
     */
    boolean buildImmediately;

    /**
     * @param pattern the pattern leaf
     * @param filter  the fused boolean predicate, or {@code null}
     * @param varying quad positions of the varying terms
     */
    PatternPayloadProbe(PatternPlan pattern, NativeBooleanFilter filter, int[] varying) {
        this.pattern = pattern;
        this.filter = filter;
        // Indexed by quad position, so varyingIdx entries and the key index address the raw quad
        // directly.
        this.terms = new Term[] { pattern.s, pattern.p, pattern.o, pattern.c };
        this.varyingIdx = varying;
        this.rejectNullContext = pattern.rejectsNullContextAtBind();
    }

    /**
     * As {@link #tryCreate(SlotPlan)}, and marks the probe to build immediately when the sweep is enabled and
     * justified for the given estimates.
     *
     * @param expectedProbes left rows expected to probe a key
     * @param perProbeRows   expected rows each probe emits for one key
     * @param sweepEstimate  estimated rows for the keyed pattern sweep
     */
    static PatternPayloadProbe tryCreate(SlotPlan right, double expectedProbes, double perProbeRows,
            double sweepEstimate) {
        PatternPayloadProbe probe = tryCreate(right);
        if (probe != null && RightMemoProbe.sweepEnabled()
                && RightMemoProbe.sweepJustified(expectedProbes, perProbeRows, sweepEstimate)) {
            probe.buildImmediately = true;
        }
        return probe;
    }

    /**
     * Creates the payload probe for a left-join child, or {@code null}: only a plain pattern, or a pattern under a
     * fused filter, with unrestricted contexts, no named-context scope, no repeated slot, no context slot and at least
     * two varying terms qualifies.
     *
     * @param right the left-join child
     * @return a keyed probe, or {@code null}
     * @see #tryCreate(SlotPlan, double, double, double)
     */
    static PatternPayloadProbe tryCreate(SlotPlan right) {
        if (!Boolean
                .parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.hash.enabled", "true"))) {
            return null;
        }
        NativeBooleanFilter filter = null;
        PatternPlan pp;
        if (right instanceof PatternPlan) {
            pp = (PatternPlan) right;
        } else if (right instanceof FilterPlan && ((FilterPlan) right).arg instanceof PatternPlan
                && ((FilterPlan) right).filterMask >= 0) {
            FilterPlan f = (FilterPlan) right;
            pp = (PatternPlan) f.arg;
            filter = f.filter;
        } else {
            return null;
        }
        if (pp.namedContextScope || pp.contexts != ContextConstraint.UNRESTRICTED
                || pp.hasRepeatedSlot() || pp.c.hasSlot()) {
            return null;
        }
        // The context term is left out because a context slot was already rejected above.
        Term[] terms = { pp.s, pp.p, pp.o };
        int[] varying = new int[3];
        int n = 0;
        for (int i = 0; i < terms.length; i++) {
            if (!terms[i].isConstant() && terms[i].hasSlot()) {
                varying[n++] = i;
            }
        }
        // One varying term becomes the key, so at least one more is needed for a non-empty
        // payload.
        if (n <= 1) {
            return null;
        }
        return new PatternPayloadProbe(pp, filter, Arrays.copyOf(varying, n));
    }

    /**
     * Opens this probe's payload cursor for one left row: {@code null} when the probe is disabled, the left row binds
     * zero or several varying terms, the store is not (yet) built or was built on another key; otherwise a cursor
     * over the stored payload rows for the key, or a miss cursor when only the key domain is kept and the key is
     * absent.
     */
    RowCursor open(RowState row) throws IOException {
        if (disabled) {
            return null;
        }
        int keyIdx = boundIdx(row);
        if (keyIdx < 0) {
            return null;
        }
        if (matches == null) {
            // Counted only before the build; once the store exists the count no longer matters.
            probes++;
            if (!buildImmediately) {
                long estimated = LmdbNativeAggregateCompiler.normalizedEstimate(pattern.staticEstimate);
                final int buildProbeThreshold = Integer.getInteger("rdf4j.lmdb.leftjoin.hash.minProbes", 1024);
                // Both gates must pass. Example: threshold 1024 and estimate 20000 build at 2000
                // probes with 4000 direct matches, since 2000 × 8 + 4000 = 20000.
                if (probes < buildProbeThreshold
                        || probes * (long) SEEK_COST_KEYS + cumulativeMatched < estimated) {
                    return null;
                }
            }
            build(row, keyIdx);
            // The key budget can disable the probe during the build; every later open then returns
            // null.
            if (disabled) {
                return null;
            }
        }
        // The store holds only keys of one column, so a row keyed on another column cannot be
        // answered.
        if (builtIdx != keyIdx) {
            return null;
        }
        long key = terms[keyIdx].lookup(row.slots);
        // Without payload rows a present key gets no cursor, and an absent key gets a miss cursor.
        return matches.rowsActive()
                ? new PayloadCursor(row, matches, matches.head(key), payloadSlots, filter)
                : (matches.contains(key) ? null : PayloadCursor.miss(row));
    }

    /**
     * The single bound varying quad position, or {@code -1} for zero or several bound terms.
     */
    int boundIdx(RowState row) {
        int key = -1;
        for (int qi : varyingIdx) {
            // -1L marks an unbound term.
            if (terms[qi].lookup(row.slots) != -1L) {
                if (key >= 0) {
                    return -1;
                }
                key = qi;
            }
        }
        return key;
    }

    /**
     * Counts a row matched by a direct scan while the store is not built.
     */
    void recordDirectMatch() {
        if (matches == null && !disabled) {
            cumulativeMatched++;
        }
    }

    /**
     * Sweeps the pattern once with the key term unbound, inserting each row's key into the store and copying its
     * payload terms into the store's rows. Disables the probe when the key budget is exceeded; drops the payload rows
     * (keeping the key domain) when the row budget is reached.
     */
    void build(RowState row, int keyIdx) throws IOException {
        // All varying terms except the key become payload columns; at least one remains because
        // tryCreate requires two varying terms.
        int np = varyingIdx.length - 1;
        int[] ps = new int[np];
        int[] pq = new int[np];
        int n = 0;
        for (int qi : varyingIdx) {
            if (qi != keyIdx) {
                ps[n] = terms[qi].slot;
                pq[n] = qi;
                n++;
            }
        }
        // Capacity is the estimate clamped to the range 16 to 1048576. Example: an estimate of 5
        // gives 16, and 5000000 gives 1048576.
        KeyedMatches table = new KeyedMatches(1,
                (int) Math.min(Math.max(16L, LmdbNativeAggregateCompiler.normalizedEstimate(pattern.staticEstimate)),
                        1048576L));
        table.initRows(np);
        long budget = Long.getLong("rdf4j.lmdb.leftjoin.hash.maxRows", 1000000L);
        long keyBudget = Long.getLong("rdf4j.lmdb.membership.maxSize", 4000000L);
        // The key slot's bit in the unbinding mask leaves the key free, so one sweep covers every
        // key. The slot must be below 64.
        try (PatternCursor raw = pattern.openRawUnbinding(row, 1L << terms[keyIdx].slot, probe(row))) {
            int n2;
            while ((n2 = raw.fill(batch, FILL_ROWS)) > 0) {
                for (int r = 0, b = 0; r < n2; r++, b += 4) {
                    // Index 3 of each quad is the context.
                    if (rejectNullContext && batch[b + 3] == 0) {
                        continue;
                    }
                    long key = batch[b + keyIdx];
                    int slot = table.findOrInsert(key);
                    // Returns before the store is published, so matches stays null and builtIdx
                    // stays -1.
                    if (table.size() > keyBudget) {
                        disabled = true;
                        return;
                    }
                    if (table.rowsActive()) {
                        // once the row budget is reached the key domain is kept while the payload rows are dropped
                        if (table.rowCount() >= budget) {
                            // After dropRows, rowsActive is false and no further payload rows are
                            // added; keys are still inserted.
                            table.dropRows();
                        } else {
                            table.addRowAt(slot, batch, b, pq);
                        }
                    }
                }
            }
        }
        // Counted only for builds that completed within the key budget.
        LmdbNativeAggregateCompiler.LEFTJOIN_HASH_BUILDS.incrementAndGet();
        builtIdx = keyIdx;
        payloadSlots = ps;
        payloadQuadIdx = pq;
        matches = table;
    }

    /**
     * The probe used by the sweep, created on first use from the row's source.
     *
     * @param row the probing left row
     */
    NativeLmdbQuerySource.NativeProbe probe(RowState row) {
        if (probe == null) {
            probe = row.source.newProbe(row.cursorCancellation());
        }
        return probe;
    }

    /**
     * Closes the retained probe.
     */
    void close() {
        if (probe != null) {
            probe.close();
            probe = null;
        }
    }
}
