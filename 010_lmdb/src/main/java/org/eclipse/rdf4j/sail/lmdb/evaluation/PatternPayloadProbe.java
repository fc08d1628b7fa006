package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Keyed-match builder and probe for a simple pattern's {@code OPTIONAL} arm: one triple
 * pattern with at least two slots varying, one of which the left row binds (the key) while
 * the others are the payload. Once enough left rows have probed the arm (or immediately,
 * when a sweep is justified), the arm is built once under the row's pre-bound constants,
 * and every later left row probes it by its key binding.
 */
@Experimental
final class PatternPayloadProbe {

	/**
	 * The tested pattern of the right side, either plain or under a native filter.
	 */
	final PatternPlan pattern;

	/** Non-null for a native-filtered pattern, applied to each payload row before it is emitted. */
	final NativeBooleanFilter filter;
	final Term[] terms; // accepted snapshot terms [s,p,o,c]
	final int[] varyingIdx; // term positions that vary at build time

	/**
	 * Whether the pattern's bind refuses null-context records, so the build may skip them.
	 */
	final boolean rejectNullContext;
	/**
	 * Each raw record takes four longs, in s, p, o, c order.
	 */
	final long[] batch = new long[FILL_ROWS * 4]; // FILL_ROWS raw records per segment
	NativeLmdbQuerySource.NativeProbe probe;
	int builtIdx = -1; // the key index of the current build; -1 = not built
	int[] payloadSlots;
	int[] payloadQuadIdx; // quad index per payload slot
	KeyedMatches matches;
	boolean disabled;
	int probes; // left rows that evaluated this arm without a build
	long cumulativeMatched; // direct matches counted before a build
	boolean buildImmediately;

	PatternPayloadProbe(PatternPlan pattern, NativeBooleanFilter filter, int[] varyingIdx) { // tryCreate only
		this.pattern = pattern;
		this.filter = filter;
		terms = new Term[] { pattern.s, pattern.p, pattern.o, pattern.c };
		this.varyingIdx = varyingIdx;
		rejectNullContext = pattern.rejectsNullContextAtBind();
	}

	/** Raw records per build-scan segment. */
	static final int FILL_ROWS = 64;

	/**
	 * Assumed scan cost of one direct probe, weighed against the arm estimate before building.
	 */
	static final int SEEK_COST_KEYS = 8;

	/**
	 * Admits the optional arm, marking it to build on its first eligible left row when a
	 * sweep is justified for the expected probes.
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

	static PatternPayloadProbe tryCreate(SlotPlan right) {
		// Defaults to enabled. Any value other than "true" turns hashing off.
		if (!Boolean.parseBoolean(System.getProperty("rdf4j.lmdb.leftjoin.hash.enabled", "true"))) {
			return null; // kill switch
		}
		PatternPlan pattern;
		NativeBooleanFilter filter = null;
		if (right instanceof PatternPlan) {
			pattern = (PatternPlan) right;
		} else if (right instanceof FilterPlan && ((FilterPlan) right).arg instanceof PatternPlan
				&& ((FilterPlan) right).filterMask >= 0L) {
			FilterPlan fp = (FilterPlan) right;
			pattern = (PatternPlan) fp.arg;
			filter = fp.filter;
		} else {
			return null;
		}
		// Only unrestricted context scans with no repeated slot and no context variable qualify,
		// so keys and payloads come from s, p and o only.
		if (pattern.namedContextScope || pattern.contexts != ContextConstraint.UNRESTRICTED
				|| pattern.hasRepeatedSlot() || pattern.c.hasSlot()) {
			return null;
		}
		Term[] ts = { pattern.s, pattern.p, pattern.o };
		int[] varying = new int[3];
		int n = 0;
		for (int i = 0; i < ts.length; i++) {
			if (!ts[i].isConstant() && ts[i].hasSlot()) {
				varying[n++] = i;
			}
		}
		// At least two varying terms are required: one key and at least one payload.
		if (n <= 1) {
			return null;
		}
		return new PatternPayloadProbe(pattern, filter, Arrays.copyOf(varying, n));
	}

	/**
	 * Probes the built arm for the row, building it first once enough rows have probed,
	 * or returns {@code null} when the arm must be evaluated directly: disabled, no single
	 * key bound under the row, not yet worth building, built for another key, or the key
	 * is present while payload rows were dropped.
	 */
	RowCursor open(RowState row) throws IOException {
		if (disabled) {
			return null;
		}
		int keyIdx = boundIdx(row);
		if (keyIdx < 0) {
			return null; // no key binding (= not applicable) or too many
		}
		if (matches == null) {
			// probes only grows until a build exists.
			probes++;
			if (!buildImmediately) {
				long estimate = LmdbNativeAggregateCompiler.normalizedEstimate(pattern.staticEstimate);
				int minProbes = Integer.getInteger("rdf4j.lmdb.leftjoin.hash.minProbes", 1024);
				// Build only when both probes reach minProbes (default 1024) and probes*8 plus
				// direct matches reach the estimate. Example: with an estimate of 20,000, after
				// 1024 probes and 12,000 matches, 8192 + 12,000 = 20,192, so the build proceeds.
				if (probes < minProbes || probes * (long) SEEK_COST_KEYS + cumulativeMatched < estimate) {
					return null;
				}
			}
			build(row, keyIdx);
			if (disabled) { // caps blown: decline, and future rows short-circuit above
				return null;
			}
		}
		// One build per probe. Rows that bind another key position are evaluated directly.
		if (builtIdx != keyIdx) {
			return null; // a different key index would need another build
		}
		long key = terms[keyIdx].lookup(row.slots);
		// With rows retained, the key's payload chain is walked. Otherwise only key presence is
		// known.
		if (matches.rowsActive()) {
			return new PayloadCursor(row, matches, matches.head(key), payloadSlots, filter);
		}
		// Without retained rows only key presence is known: a present key falls back to direct evaluation.
		return matches.contains(key) ? null : PayloadCursor.miss(row);
	}

	/**
	 * Requires exactly one varying position bound within {@link #varyingIdx}
	 * under this row, and returns it, or -1.
	 */
	int boundIdx(RowState row) {
		int found = -1;
		for (int idx : varyingIdx) {
			if (terms[idx].lookup(row.slots) != -1L) {
				if (found >= 0) {
					return -1;
				}
				found = idx;
			}
		}
		return found;
	}

	/**
	 * Counts one direct match seen before the arm is built.
	 */
	void recordDirectMatch() {
		if (matches == null && !disabled) {
			cumulativeMatched++;
		}
	}

	/**
	 * The one unfiltered build over the pattern under the row's pre-bound constants,
	 * keyed by the term at {@code keyIdx} with the other varying terms as payload.
	 */
	void build(RowState row, int keyIdx) throws IOException {
		// The key is excluded from the payload, so this is one or two slots.
		int payloadCount = varyingIdx.length - 1;
		int[] slots = new int[payloadCount];
		int[] quadIdx = new int[payloadCount];
		int n = 0;
		for (int idx : varyingIdx) {
			if (idx != keyIdx) {
				slots[n] = terms[idx].slot; // payload ordinal == index order by construction
				quadIdx[n] = idx;
				n++;
			}
		}
		// Initial capacity follows the arm estimate, clamped.
		KeyedMatches built = new KeyedMatches(1,
				(int) Math.min(Math.max(16, LmdbNativeAggregateCompiler.normalizedEstimate(pattern.staticEstimate)),
						1 << 20));
		built.initRows(payloadCount); // active until maxRows has excluded at least one row
		// Exceeding maxKeys disables the build; past maxRows the payloads are dropped and
		// only the keys remain.
		final long maxRows = Long.getLong("rdf4j.lmdb.leftjoin.hash.maxRows", 1_000_000L);
		final long maxKeys = Long.getLong("rdf4j.lmdb.membership.maxSize", 4_000_000L);
		// Only the key slot is unbound, so the scan yields every key value under the row's other
		// bindings.
		try (PatternCursor c = pattern.openRawUnbinding(row, 1L << terms[keyIdx].slot, probe(row))) {
			int m;
			while ((m = c.fill(batch, FILL_ROWS)) > 0) {
				for (int i = 0; i < m; i++) {
					int at = i * 4;
					if (rejectNullContext && batch[at + 3] == 0L) {
						continue; // the bind would refuse these anyway
					}
					long key = batch[at + keyIdx];
					// Duplicate keys map to one entry id, and their payload rows are chained under
					// it.
					int id = built.findOrInsert(key);
					if (built.size() > maxKeys) {
						disabled = true;
						return; // the partial build is discarded
					}
					if (built.rowsActive()) {
						// Once rowCount reaches maxRows (default 1,000,000), the payloads are
						// dropped, rowsActive turns false, and later records add keys only.
						if (built.rowCount() >= maxRows) {
							built.dropRows(); // from now on only keys are kept
						} else {
							built.addRowAt(id, batch, at, quadIdx);
						}
					}
				}
			}
		}
		// Counted only for a completed build. The disabled return and scan failures skip it.
		LmdbNativeAggregateCompiler.LEFTJOIN_HASH_BUILDS.incrementAndGet();
		// These fields are set only after the scan finishes, so a disabled build or an IOException
		// leaves matches null.
		builtIdx = keyIdx;
		payloadSlots = slots;
		payloadQuadIdx = quadIdx;
		matches = built;
	}

	NativeLmdbQuerySource.NativeProbe probe(RowState row) {
		if (probe == null) {
			// Created once from the first row's source and reused for every build until close.
			probe = row.source.newProbe();
		}
		return probe;
	}

	void close() {
		if (probe != null) {
			probe.close();
			probe = null;
		}
	}
}
