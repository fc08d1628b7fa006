package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.order.StatementOrder;

/**
 * Batch-at-a-time native execution of a flattened prefix of pattern joins.
 *
 * <p>
 * Enabled unless {@code -Drdf4j.lmdb.chunkPipeline.enabled=false} is set.
 */
@Experimental
final class LmdbNativeChunkPipeline {
	static final String EXTERNAL_ROOT_CANDIDATE_PROPERTY = "rdf4j.lmdb.chunkPipeline.externalRoot.experimental";

	static boolean enabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.chunkPipeline.enabled"));
	}

	static boolean externalRootCandidateEnabled() {
		return !"false".equals(System.getProperty(EXTERNAL_ROOT_CANDIDATE_PROPERTY));
	}

	static final AtomicLong ENGAGED = new AtomicLong();
	static final AtomicLong RUN_REPLAYS = new AtomicLong();
	static final AtomicLong MEMO_REPLAYS = new AtomicLong();
	static final AtomicLong HASH_BUILDS = new AtomicLong();
	static final AtomicLong CSR_BACKED_PROBES = new AtomicLong();
	static final AtomicLong HASH_REPLAY_ROWS = new AtomicLong();

	static boolean mergeEnabled() {
		return !"false".equals(System.getProperty("rdf4j.lmdb.chunkPipeline.merge.enabled"));
	}

	static final AtomicLong MERGE_WALKS = new AtomicLong();
	static final AtomicLong MERGE_SEEKS = new AtomicLong();
	static final AtomicLong MERGE_FALLBACKS = new AtomicLong();

	static final String SIP_PROPERTY = "rdf4j.lmdb.chunkPipeline.sip.enabled";

	/**
	 * Default-on switch for adjacency-key domain masks. {@code -Drdf4j.lmdb.sip.adjacencyMasks.enabled=false} disables
	 * only that path; the SIP masks selected by {@link #SIP_PROPERTY} are unchanged.
	 */
	static final String ADJACENCY_SIP_MASK_PROPERTY = "rdf4j.lmdb.sip.adjacencyMasks.enabled";

	static boolean sipEnabled() {
		return !"false".equals(System.getProperty(SIP_PROPERTY));
	}

	static boolean adjacencySipMasksEnabled() {
		// Unlike the other switches, this one accepts "false" in any case.
		return !"false".equalsIgnoreCase(System.getProperty(ADJACENCY_SIP_MASK_PROPERTY));
	}

	static final AtomicLong SIP_MASKS = new AtomicLong();
	static final AtomicLong SIP_MASKED_ROWS = new AtomicLong();
	static final AtomicLong SIP_SEEKS = new AtomicLong();

	/** Rows per batch and per raw cursor fill. */
	static final int BATCH_ROWS = 1024;

	/**
	 * Per-key replay cap: a key matching more rows than this is not cached; the rows already emitted stand.
	 */
	static final int MAX_REPLAY_MATCHES = 16384;

	/**
	 * Open probes per stage before the hash table may be built.
	 */
	static final int HASH_BUILD_MIN_PROBES = 1024;

	/**
	 * Rough cost of one seek, counted in sequentially read keys.
	 */
	static final int SEEK_COST_KEYS = 8;

	private LmdbNativeChunkPipeline() {
	}

	/**
	 * Opens a batch pipeline over the first {@code flatCount} patterns of {@code derived}, or returns null when the
	 * pipeline is disabled or an element of that prefix is not a pattern.
	 */
	static RowCursor tryOpenPrefix(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, int flatCount,
			RowState row, FactorizedTail.MemoBudget memoBudget) throws IOException {
		if (!enabled() || flatCount == 0 || row.source == null) {
			return null;
		}
		for (int d = 0; d < flatCount; d++) {
			if (!(derived.order[d] instanceof PatternPlan)) {
				return null;
			}
		}
		if (row.runtimePlan != null) {
			row.runtimePlan.actualOrder(derived.order);
			if (!adjacencySipMasksEnabled()) {
				row.runtimePlan.adjacencyDecision("NOT_CONSIDERED", "FEATURE_DISABLED[" + ADJACENCY_SIP_MASK_PROPERTY
						+ "=false]", null);
			} else if (!sipEnabled()) {
				row.runtimePlan.adjacencyDecision("NOT_CONSIDERED", "FEATURE_DISABLED[" + SIP_PROPERTY + "=false]",
						null);
			}
		}
		PatternPlan root = (PatternPlan) derived.order[0];

		// On a construction failure, the stages built so far and the arena are released.
		LmdbNativeAttemptMetrics metrics = memoBudget.metrics;
		BatchStage stage = null;
		LmdbNativeLongArena arena = null;
		try {
			ScanStage rootStage = new ScanStage(root, row, metrics);
			stage = rootStage;
			stage = appendDepthFilters(stage, plan, derived, 0, row);
			// bound holds the slots bound before each stage: the outer row plus everything
			// produced by earlier patterns.
			long bound = row.boundMask() | derived.order[0].producedMask();
			// The arena holds memoized replay values; it is only needed when a probe stage exists.
			arena = flatCount > 1 ? new LmdbNativeLongArena() : null;
			int mergeStages = 0;
			for (int d = 1; d < flatCount; d++) {
				PatternPlan p = (PatternPlan) derived.order[d];

				MergePlan merge = tryPlanMerge(root, p, bound, row);
				if (merge != null) {
					mergeStages++;
				}
				// SIP masks are only planned for stages that do not merge.
				SipTarget[] sip = merge == null ? trySipTarget(root, p, bound, row) : null;
				stage = new ProbeStage(stage, p, row, bound, memoBudget, arena, merge, rootStage, sip);
				stage = appendDepthFilters(stage, plan, derived, d, row);
				bound |= p.producedMask();
			}
			ChunkPrefixRowCursor cursor = new ChunkPrefixRowCursor(stage, row);
			cursor.mergeStages = mergeStages;
			metrics.recordChunkEngaged();
			return cursor;
		} catch (RuntimeException | Error problem) {
			unwindConstruction(stage, arena, problem);
			throw problem;
		}
	}

	static RowCursor tryOpenPrefixFrom(MultiJoinPlan plan, MultiJoinPlan.OrderedPlan derived, int flatCount,
			RowState row, RowCursor leftmost, FactorizedTail.MemoBudget memoBudget) {
		if (!enabled() || flatCount == 0 || row.source == null) {
			return null;
		}
		for (int d = 0; d < flatCount; d++) {
			if (!(derived.order[d] instanceof PatternPlan)) {
				return null;
			}
		}
		LmdbNativeAttemptMetrics metrics = memoBudget.metrics;
		BatchStage stage = null;
		LmdbNativeLongArena arena = null;
		try {
			stage = new ExternalRootBatchStage(leftmost, row, derived.order[0].producedMask());
			stage = appendDepthFilters(stage, plan, derived, 0, row);
			long bound = row.boundMask() | derived.order[0].producedMask();
			arena = flatCount > 1 ? new LmdbNativeLongArena() : null;
			for (int d = 1; d < flatCount; d++) {
				PatternPlan p = (PatternPlan) derived.order[d];
				// External roots get no merge walk, no SIP masks and no hash build.
				stage = new ProbeStage(stage, p, row, bound, memoBudget, arena, null, null, null, false);
				stage = appendDepthFilters(stage, plan, derived, d, row);
				bound |= p.producedMask();
			}
			ChunkPrefixRowCursor cursor = new ChunkPrefixRowCursor(stage, row);
			metrics.recordChunkEngaged();
			return cursor;
		} catch (RuntimeException | Error problem) {
			unwindConstruction(stage, arena, problem);
			throw problem;
		}
	}

	/**
	 * Plans a merge walk of {@code pattern} in the key order of the root scan, or returns null when the two index
	 * orders do not line up on the join key.
	 */
	static MergePlan tryPlanMerge(PatternPlan root, PatternPlan pattern, long boundBefore, RowState row) {
		if (!mergeEnabled()) {
			return null;
		}
		long keyMask = pattern.producedMask() & boundBefore;
		int keyWidth = Long.bitCount(keyMask);
		// Merge keys have one to four slots, and a repeated slot in either pattern rules the merge
		// out.
		if (keyWidth == 0 || keyWidth > 4 || pattern.hasRepeatedSlot() || root.hasRepeatedSlot()) {
			return null;
		}
		// Every key slot must be produced by the root, not bound by the outer row.
		if ((keyMask & row.boundMask()) != 0 || (keyMask & ~root.producedMask()) != 0) {
			return null;
		}
		// A root or pattern spanning several fixed contexts is not merged.
		if (root.contexts.isFixed() && root.contexts.ids.length > 1
				|| pattern.contexts.isFixed() && pattern.contexts.ids.length > 1) {
			return null;
		}
		long rootSubj = root.s.lookup(row.slots);
		long rootPred = root.p.lookup(row.slots);
		long rootObj = root.o.lookup(row.slots);
		long rootCtx = root.c.lookup(row.slots);
		String rootIndex = root.statementOrder == null ? row.source.indexName(rootSubj, rootPred, rootObj, rootCtx)
				: row.source.indexName(root.statementOrder, rootSubj, rootPred, rootObj, rootCtx);
		if (keyWidth > 1 && row.source.indexName(rootSubj, rootPred, rootObj, rootCtx).isEmpty()) {
			return null;
		}
		int[] keySeqSlots = leadingKeySequence(rootIndex, root, row, keyMask);
		if (keySeqSlots == null) {
			return null;
		}
		// The sweep is ordered by the quad position, in this pattern, of the first key slot.
		StatementOrder order = statementOrderOf(pattern.quadPositionOfSlot(keySeqSlots[0]));
		if (order == null) {
			return null;
		}
		long sweepSubj = PatternPlan.lookupUnbinding(pattern.s, row.slots, keyMask);
		long sweepPred = PatternPlan.lookupUnbinding(pattern.p, row.slots, keyMask);
		long sweepObj = PatternPlan.lookupUnbinding(pattern.o, row.slots, keyMask);
		long sweepCtx = PatternPlan.lookupUnbinding(pattern.c, row.slots, keyMask);
		if (keyWidth > 1 && row.source.indexName(sweepSubj, sweepPred, sweepObj, sweepCtx).isEmpty()) {
			return null;
		}
		String sweepIndex = row.source.indexName(order, sweepSubj, sweepPred, sweepObj, sweepCtx);
		if (!sweepAligned(sweepIndex, pattern, row, keySeqSlots, keyMask)) {
			return null;
		}
		int[] keyQuadPos = new int[keySeqSlots.length];
		for (int i = 0; i < keySeqSlots.length; i++) {
			keyQuadPos[i] = pattern.quadPositionOfSlot(keySeqSlots[i]);
		}
		long[] targetTemplate = new long[4];
		// Unbound positions become 0 in the template, so a seek starts at the smallest id in each
		// of them.
		targetTemplate[0] = sweepSubj == -1L ? 0L : sweepSubj;
		targetTemplate[1] = sweepPred == -1L ? 0L : sweepPred;
		targetTemplate[2] = sweepObj == -1L ? 0L : sweepObj;
		targetTemplate[3] = sweepCtx == -1L ? 0L : sweepCtx;
		PatternPlan sweepPlan = pattern.withOrder(order, sweepIndex);
		return new MergePlan(sweepPlan, keySeqSlots, keyQuadPos, keyMask, targetTemplate);
	}

	/**
	 * The key slots in the order the root index scans them, when they are exactly the leading unbound positions of
	 * that index; otherwise null.
	 */
	static int[] leadingKeySequence(String rootIndex, PatternPlan root, RowState row, long keyMask) {
		// Only four-letter index names are walked.
		if (rootIndex.length() != 4) {
			return null;
		}
		int[] sequence = new int[Long.bitCount(keyMask)];
		int n = 0;
		long remaining = keyMask;
		// The root index is walked letter by letter. Constants, positions bound by the outer row
		// and a single fixed context do not affect the order, so they are skipped. Every other
		// position must be a key slot until all key slots are seen. Example: index "posc" with a
		// constant predicate and the key on the object gives [objectSlot]. The key on the subject
		// with an unbound non-key object gives null.
		for (int i = 0; i < rootIndex.length() && remaining != 0; i++) {
			int field = quadField(rootIndex.charAt(i));
			Term term = termOf(root, field);
			if (term.isConstant() || term.hasSlot() && row.slots[term.slot] != -1L) {
				continue;
			}
			if (field == 3 && root.contexts.isFixed() && root.contexts.ids.length == 1) {
				continue;
			}
			if (!term.hasSlot()) {
				return null;
			}
			long bit = 1L << term.slot;
			if ((remaining & bit) == 0) {
				return null;
			}
			sequence[n++] = term.slot;
			remaining &= ~bit;
		}
		return remaining == 0 ? sequence : null;
	}

	/** Whether the sweep index leads with the key slots in {@code keySeqSlots} order. */
	static boolean sweepAligned(String sweepIndex, PatternPlan pattern, RowState row, int[] keySeqSlots,
			long keyMask) {
		if (sweepIndex.length() != 4) {
			return false;
		}
		int next = 0;
		// This follows the same rule as leadingKeySequence, except that key slots count as unbound
		// even though they are bound now.
		for (int i = 0; i < sweepIndex.length() && next < keySeqSlots.length; i++) {
			int field = quadField(sweepIndex.charAt(i));
			Term term = termOf(pattern, field);
			if (term.isConstant() || field == 3 && pattern.contexts.isFixed() && pattern.contexts.ids.length == 1) {
				continue;
			}
			// Key slots count as unbound for the sweep.
			if (term.hasSlot() && (keyMask & 1L << term.slot) == 0 && row.slots[term.slot] != -1L) {
				continue;
			}
			if (!term.hasSlot() || term.slot != keySeqSlots[next]) {
				return false;
			}
			next++;
		}
		return next == keySeqSlots.length;
	}

	private static int quadField(char field) {
		switch (field) {
		case 's':
			return 0;
		case 'p':
			return 1;
		case 'o':
			return 2;
		case 'c':
			return 3;
		default:
			return -1;
		}
	}

	private static Term termOf(PatternPlan pattern, int field) {
		switch (field) {
		case 0:
			return pattern.s;
		case 1:
			return pattern.p;
		case 2:
			return pattern.o;
		case 3:
			return pattern.c;
		default:
			throw new IllegalArgumentException("Unknown quad field: " + field);
		}
	}

	static StatementOrder statementOrderOf(int field) {
		switch (field) {
		case 0:
			return StatementOrder.S;
		case 1:
			return StatementOrder.P;
		case 2:
			return StatementOrder.O;
		case 3:
			return StatementOrder.C;
		default:
			return null;
		}
	}

	/**
	 * Plan for merge-joining a probe stage against the key order of the root scan.
	 */
	static final class MergePlan {
		final PatternPlan sweepPlan; // the pattern re-ordered for the key-ordered sweep
		final int[] keySlots; // key slots in leading-key order
		final int[] keyQuadPos; // matching quad positions (0=s,1=p,2=o,3=c)
		final long keyMask;
		final long[] targetTemplate; // s,p,o,c bound ids, unbound and key positions zeroed

		MergePlan(PatternPlan sweepPlan, int[] keySlots, int[] keyQuadPos, long keyMask, long[] targetTemplate) {
			this.sweepPlan = sweepPlan;
			this.keySlots = keySlots;
			this.keyQuadPos = keyQuadPos;
			this.keyMask = keyMask;
			this.targetTemplate = targetTemplate;
		}
	}

	/** Wraps the filters assigned to this prefix depth around the stage. */
	private static BatchStage appendDepthFilters(BatchStage stage, MultiJoinPlan plan,
			MultiJoinPlan.OrderedPlan derived, int depth, RowState row) {
		try {
			for (int f = 0; f < derived.filterDepth.length; f++) {
				if (derived.filterDepth[f] == depth) {
					stage = new FilterStage(stage, plan.filters[f].filter, row, plan.filters[f].mask);
				}
			}
			return stage;
		} catch (RuntimeException | Error problem) {
			unwindConstruction(stage, null, problem);
			throw problem;
		}
	}

	private static void unwindConstruction(BatchStage stage, LmdbNativeLongArena arena, Throwable problem) {
		// Closing the outermost stage closes every stage upstream of it. Each close returns early
		// once closed, so unwinding a chain that appendDepthFilters already unwound does nothing
		// more.
		if (stage != null) {
			try {
				stage.close();
			} catch (RuntimeException | Error cleanupFailure) {
				recordFailure(problem, cleanupFailure);
			}
		}
		// The arena is reset here because no cursor has taken it over.
		if (arena != null) {
			try {
				arena.reset();
			} catch (RuntimeException | Error cleanupFailure) {
				recordFailure(problem, cleanupFailure);
			}
		}
	}

	/**
	 * Whether a key domain of the given upper-bound size could reject more than one eighth of the estimated root
	 * rows.
	 */
	static boolean adjacencyMaskEstimatedWorthwhile(long domainCardinalityUpperBound, double rootRowsEstimate) {
		if (domainCardinalityUpperBound < 0L || !Double.isFinite(rootRowsEstimate) || rootRowsEstimate <= 0.0) {
			return false;
		}
		// A fractional estimate rounds up, anything below one counts as one row, and estimates at
		// or past Long.MAX_VALUE clamp to it.
		long rootRows = rootRowsEstimate >= Long.MAX_VALUE ? Long.MAX_VALUE
				: Math.max(1L, (long) Math.ceil(rootRowsEstimate));
		if (domainCardinalityUpperBound >= rootRows) {
			return false;
		}
		// Example: 1000 root rows and a domain of at most 800 keys can reject up to 200 rows. That
		// is more than 1000 / 8 = 125, so the mask is worthwhile. A domain of 900 leaves only 100
		// and is not.
		long maximumRejectedRows = rootRows - domainCardinalityUpperBound;
		return maximumRejectedRows > rootRows / 8L;
	}

	/**
	 * One SIP target per key slot that the root produces and the outer row does not bind, or null when there is
	 * none.
	 */
	static SipTarget[] trySipTarget(PatternPlan root, PatternPlan pattern, long boundBefore, RowState row) {
		if (!sipEnabled()) {
			return null;
		}
		long keyMask = pattern.producedMask() & boundBefore;
		if (keyMask == 0 || root.hasRepeatedSlot()) {
			return null;
		}
		String rootIndex = null;
		// A root over several fixed contexts gets no index name, so none of its targets is
		// seekable.
		if (!root.contexts.isFixed() || root.contexts.ids.length <= 1) {
			long rootSubj = root.s.lookup(row.slots);
			long rootPred = root.p.lookup(row.slots);
			long rootObj = root.o.lookup(row.slots);
			long rootCtx = root.c.lookup(row.slots);
			rootIndex = root.statementOrder == null ? row.source.indexName(rootSubj, rootPred, rootObj, rootCtx)
					: row.source.indexName(root.statementOrder, rootSubj, rootPred, rootObj, rootCtx);
		}
		long[] template = null;
		ArrayList<SipTarget> targets = null;
		int keyIndex = -1;
		for (long remaining = keyMask; remaining != 0; remaining &= remaining - 1) {
			// keyIndex advances for every bit of keyMask, skipped or not. It stays the bit's rank
			// in keyMask and picks that component of the probe key.
			keyIndex++;
			long slotBit = Long.lowestOneBit(remaining);
			if ((slotBit & row.boundMask()) != 0 || (slotBit & ~root.producedMask()) != 0) {
				continue;
			}
			int quadPos = root.quadPositionOfSlot(Long.numberOfTrailingZeros(slotBit));
			if (quadPos < 0) {
				continue;
			}
			// A target is seekable only when this slot alone is the leading unbound position of
			// the root index, so a seek on it moves forward in scan order.
			boolean seekable = rootIndex != null && leadingKeySequence(rootIndex, root, row, slotBit) != null;
			// All targets share one template of the root's bound ids, with zero where a position
			// is unbound.
			if (template == null) {
				template = new long[4];
				template[0] = boundOrZero(root.s, row);
				template[1] = boundOrZero(root.p, row);
				template[2] = boundOrZero(root.o, row);
				template[3] = boundOrZero(root.c, row);
				targets = new ArrayList<>(1);
			}
			targets.add(new SipTarget(quadPos, seekable, template, keyIndex));
		}
		return targets == null ? null : targets.toArray(new SipTarget[0]);
	}

	private static long boundOrZero(Term term, RowState row) {
		long value = term.lookup(row.slots);
		return value == -1L ? 0L : value;
	}

	/**
	 * A root quad position that a SIP mask can filter, and whether the root scan can seek on it.
	 */
	static final class SipTarget {
		final int quadPos;
		final boolean seekable;
		final long[] template;
		/** Which component of the probe key feeds this target's mask. */
		final int keyIndex;

		SipTarget(int quadPos, boolean seekable, long[] template) {
			this(quadPos, seekable, template, 0);
		}

		SipTarget(int quadPos, boolean seekable, long[] template, int keyIndex) {
			this.quadPos = quadPos;
			this.seekable = seekable;
			this.template = template;
			this.keyIndex = keyIndex;
		}
	}

	/**
	 * A sorted key domain filtering the root scan. It is either borrowed, or built by {@link #tryCreate} from a hash
	 * table's keys and charged to the memo budget.
	 */
	static final class SipMask {
		LmdbNativeIdDomain domain;
		final int quadPos;
		final boolean seekable;
		final long[] template;
		final FactorizedTail.MemoBudget budget;
		final long retainedValues;
		final String where;

		// Sampled membership checks deciding whether the mask is worth keeping.
		long admissionChecks;
		long admissionMisses;
		boolean admissionResolved;

		private SipMask(LmdbNativeIdDomain domain, SipTarget target, FactorizedTail.MemoBudget budget,
				long retainedValues, String where) {
			this.domain = domain;
			this.quadPos = target.quadPos;
			this.seekable = target.seekable;
			this.template = target.template;
			this.budget = budget;
			this.retainedValues = retainedValues;
			this.where = where;
		}

		static SipMask borrowDomain(LmdbNativeIdDomain domain, SipTarget target) {
			return borrowDomain(domain, target, null);
		}

		static SipMask borrowDomain(LmdbNativeIdDomain domain, SipTarget target, String where) {
			return new SipMask(domain, target, null, 0, where);
		}

		/**
		 * Sorts and deduplicates one key component and charges it to the budget; null when the budget refuses.
		 */
		static SipMask tryCreate(Set<GroupKey> keys, SipTarget target, FactorizedTail.MemoBudget budget) {
			int capacity = keys.size();
			// One entry, and one value per key, are reserved up front.
			if (!budget.tryReserve(1, capacity)) {
				return null;
			}
			try {
				long[] sortedKeys = new long[capacity];
				int index = 0;
				for (GroupKey key : keys) {
					// Only this target's component is taken, so distinct keys can share an id.
					sortedKeys[index++] = key.ids[target.keyIndex];
				}
				if (index != capacity) {
					throw new IllegalStateException("SIP key set changed while materializing its mask");
				}
				// The domain is kept in unsigned id order.
				sortUnsigned(sortedKeys);
				int distinct = dedupeSorted(sortedKeys);
				long[] domainKeys = distinct == capacity ? sortedKeys : Arrays.copyOf(sortedKeys, distinct);
				SipMask mask = new SipMask(LmdbNativeIdDomain.sortedDistinct(domainKeys), target, budget, distinct,
						null);
				// The surplus is released after dedup, so retainedValues, which close releases,
				// equals the distinct count. Example: 10 keys with 4 distinct ids release 6 now
				// and 4 on close.
				if (distinct != capacity) {
					budget.release(0, capacity - distinct);
				}
				return mask;
			} catch (RuntimeException | Error problem) {
				// On failure the whole up-front reservation is returned.
				budget.release(1, capacity);
				throw problem;
			}
		}

		private static int dedupeSorted(long[] sorted) {
			if (sorted.length == 0) {
				return 0;
			}
			// The array is compacted in place: [3, 3, 5] becomes [3, 5, 5] and 2 is returned.
			int distinct = 1;
			for (int i = 1; i < sorted.length; i++) {
				if (sorted[i] != sorted[distinct - 1]) {
					sorted[distinct++] = sorted[i];
				}
			}
			return distinct;
		}

		/**
		 * After eight samples, returns false (retire) if at most one check in eight missed; otherwise the mask is kept
		 * for good.
		 */
		boolean retainAfterAdmissionSample(boolean miss) {
			if (admissionResolved) {
				return true;
			}
			admissionChecks++;
			if (miss) {
				admissionMisses++;
			}
			if (admissionChecks < 8L) {
				return true;
			}
			// Example: one miss in eight gives 8 <= 8 and retires the mask; two misses give 16 > 8
			// and keep it. Once resolved, the mask is never sampled again.
			if (admissionMisses * 8L <= admissionChecks) {
				return false;
			}
			admissionResolved = true;
			return true;
		}

		void close() {
			LmdbNativeIdDomain retainedDomain = domain;
			if (retainedDomain == null) {
				return;
			}
			// Clearing domain first makes a second close do nothing. The budget is released even
			// if closing the domain throws, and a borrowed domain has no budget to release.
			domain = null;
			try {
				retainedDomain.close();
			} finally {
				if (budget != null) {
					budget.release(1, retainedValues);
				}
			}
		}
	}

	/** Sorts ids in unsigned order: values with the high bit set follow the others. */
	static void sortUnsigned(long[] keys) {
		// Arrays.sort puts ids with the high bit set at the front, as negatives. Three reversals
		// move that block to the end and keep the order inside each block. Example: [-5, -1, 3, 7]
		// has two negatives. The reversals give [-1, -5, 3, 7], then [-1, -5, 7, 3], then [3, 7,
		// -5, -1], which is ascending as unsigned values.
		Arrays.sort(keys);
		int negatives = 0;
		while (negatives < keys.length && keys[negatives] < 0L) {
			negatives++;
		}
		// With no negatives, or only negatives, signed order already equals unsigned order.
		if (negatives > 0 && negatives < keys.length) {
			reverse(keys, 0, negatives);
			reverse(keys, negatives, keys.length);
			reverse(keys, 0, keys.length);
		}
	}

	private static void reverse(long[] values, int from, int to) {
		for (int left = from, right = to - 1; left < right; left++, right--) {
			long swap = values[left];
			values[left] = values[right];
			values[right] = swap;
		}
	}

	/** Binary membership under unsigned ordering. */
	static boolean unsignedContains(long[] keys, long key) {
		// keys must be in the order sortUnsigned produces.
		int low = 0;
		int high = keys.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = Long.compareUnsigned(keys[mid], key);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return true;
			}
		}
		return false;
	}

	/** A producer of row batches in the pipeline chain. */
	interface BatchStage {
		/** Fills {@code out}; zero means exhausted. */
		int fill(NativeBatch out) throws IOException;

		void close();

		/** The first arena owned by this stage or a stage upstream of it. */
		default LmdbNativeLongArena ownedArena() {
			return null;
		}
	}

	/**
	 * Feeds the rows of an external cursor into the batch protocol: each row starts from the seed slots and takes the
	 * root-produced slots from the cursor's current row.
	 */
	static final class ExternalRootBatchStage implements BatchStage {
		final RowCursor input;
		final RowState row;
		final long[] seedSlots;
		final int[] rootProducedSlots;
		boolean closed;

		ExternalRootBatchStage(RowCursor input, RowState row, long rootProducedMask) {
			this.input = input;
			this.row = row;
			// The seed is copied at construction, so every row starts from the bindings present
			// when the pipeline was opened.
			this.seedSlots = Arrays.copyOf(row.slots, row.slots.length);
			this.rootProducedSlots = LmdbNativeAggregateCompiler.slotsOf(rootProducedMask);
		}

		@Override
		public int fill(NativeBatch out) throws IOException {
			out.clear();
			if (closed) {
				return 0;
			}
			int rows = 0;
			while (rows < out.capacity && input.next()) {
				int target = rows++;
				out.copyFromRow(seedSlots, target);
				for (int slot : rootProducedSlots) {
					out.set(slot, target, row.slots[slot]);
				}
			}
			out.finishRows(rows);
			if (rows == 0) {
				// The input cursor is closed as soon as it yields no row.
				close();
			}
			return rows;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				input.close();
			}
		}
	}

	// --- Root scan ------------------------------------------------------------------------------

	/**
	 * The chain's root: scans the pattern and binds each quad, skipping rows rejected by published SIP masks and
	 * seeking past runs of them.
	 */
	static final class ScanStage implements BatchStage {
		// Verdicts of masksVerdict.
		static final int MASK_ACCEPT = 0;
		static final int MASK_SKIP = 1;
		static final int MASK_SEEK = 2;
		static final int MASK_EXHAUSTED = 3;
		final PatternPlan pattern;
		final RowState row;
		final LmdbNativeAttemptMetrics metrics;
		final long[] seedSlots;
		final long[] quads = new long[BATCH_ROWS * 4];
		// SIP masks published by later stages.
		final ArrayList<SipMask> masks = new ArrayList<>(1);
		final long[] seekTarget = new long[4];

		int consecutiveMaskMisses;
		PatternCursor cursor;
		boolean opened;
		boolean closed;

		ScanStage(PatternPlan pattern, RowState row, LmdbNativeAttemptMetrics metrics) {
			this.pattern = pattern;
			this.row = row;
			this.metrics = metrics;
			this.seedSlots = Arrays.copyOf(row.slots, row.slots.length);
		}

		/** Adopts a mask; the mask is closed if it cannot be added. */
		void publishMask(SipMask mask) {
			// Ownership passes to the scan, which closes the mask when it is retired or when the
			// scan closes.
			try {
				masks.add(mask);
			} catch (RuntimeException | Error problem) {
				mask.close();
				throw problem;
			}
			metrics.recordChunkSipMask();
		}

		@Override
		public int fill(NativeBatch out) throws IOException {
			out.clear();
			if (closed) {
				return 0;
			}
			if (!opened) {
				opened = true;
				cursor = pattern.openRaw(row);
			}
			int outputRows = 0;
			while (outputRows < out.capacity) {
				int requestedRows = out.capacity - outputRows;
				if (!masks.isEmpty()) {
					// While masks are active, read few rows at a time so a seek can follow a miss run soon.
					requestedRows = Math.min(requestedRows, Math.max(1, SEEK_COST_KEYS - consecutiveMaskMisses));
				}
				// Example: after 5 misses in a row, at most max(1, 8 - 5) = 3 rows are read, so a
				// following seek discards few rows that were already read.
				int rawRows = cursor.fill(quads, requestedRows);
				if (rawRows == 0) {
					close();
					break;
				}
				for (int rawRow = 0; rawRow < rawRows; rawRow++) {
					int offset = rawRow * 4;
					if (!masks.isEmpty()) {
						int verdict = masksVerdict(offset);
						// Verdicts 1, 2 and 3 are MASK_SKIP, MASK_SEEK and MASK_EXHAUSTED.
						if (verdict == MASK_SKIP) {
							continue;
						}
						if (verdict == MASK_SEEK) {
							break;
						}
						if (verdict == MASK_EXHAUSTED) {
							close();
							out.finishRows(outputRows);
							return outputRows;
						}
					}
					// The row is seeded first and bindQuad then fills the pattern's slots. A row
					// that fails to bind is not counted, so the next raw row overwrites it.
					out.copyFromRow(seedSlots, outputRows);
					if (bindQuad(pattern, quads, offset, out, outputRows)) {
						outputRows++;
					}
				}
			}
			out.finishRows(outputRows);
			return outputRows;
		}

		/**
		 * Checks one raw row against the masks: 0 accept, 1 skip, 2 the cursor sought forward, 3 no key can match any
		 * more. Masks that reject too rarely are retired.
		 */
		private int masksVerdict(int offset) {
			// A row is accepted only when every mask holds its key. The first mask that misses
			// decides the verdict, and later masks are not checked for that row.
			int m = 0;
			while (m < masks.size()) {
				SipMask mask = masks.get(m);
				long key = quads[offset + mask.quadPos];
				boolean candidate = mask.domain.seekAtLeast(key);
				boolean miss = !candidate || mask.domain.current() != key;
				if (row.runtimePlan != null && mask.where != null) {
					row.runtimePlan.adjacencyMembershipCheck(mask.where, miss);
				}
				if (!mask.retainAfterAdmissionSample(miss)) {
					if (row.runtimePlan != null && mask.where != null) {
						row.runtimePlan.adjacencyRetired(mask.admissionChecks, mask.admissionMisses);
					}
					// The mask at m was removed, so the next mask now sits at m and m is not
					// advanced.
					masks.remove(m);
					mask.close();
					consecutiveMaskMisses = 0;
					continue;
				}
				if (!miss) {
					m++;
					continue;
				}
				metrics.recordChunkSipMaskedRow();
				// A seek is tried only on a seekable mask, after SEEK_COST_KEYS (8) misses in a
				// row, where one seek is taken to cost about as much as reading on.
				if (mask.seekable && ++consecutiveMaskMisses >= SEEK_COST_KEYS) {
					consecutiveMaskMisses = 0;
					// No domain key lies at or above the current key. The root scan runs in this
					// key's order, so no later row can match.
					if (!candidate) {
						return MASK_EXHAUSTED;
					}
					// The seek target keeps the root's bound ids, puts the next domain key at the
					// mask position and zero at the other unbound positions. The cursor thus lands
					// on the first entry with that key.
					System.arraycopy(mask.template, 0, seekTarget, 0, 4);
					seekTarget[mask.quadPos] = mask.domain.current();
					// After a successful seek, the raw rows still in quads lie before the new
					// position, and the caller drops them. A failed seek only skips this row.
					if (cursor.seekForward(seekTarget[0], seekTarget[1], seekTarget[2], seekTarget[3])) {
						metrics.recordChunkSipSeek();
						return MASK_SEEK;
					}
				}
				return MASK_SKIP;
			}
			consecutiveMaskMisses = 0;
			return MASK_ACCEPT;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			PatternCursor active = cursor;
			cursor = null;
			if (active != null) {
				try {
					active.close();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			for (int i = 0; i < masks.size(); i++) {
				try {
					masks.get(i).close();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			masks.clear();
			if (row.runtimePlan != null) {
				row.runtimePlan.publish();
			}
			throwFailure(failure);
		}
	}

	// --- Probe stage: batch-amortized lookup expansion ------------------------------------------

	/**
	 * Expands each upstream row by probing the pattern with the row's bindings. Repeated keys are replayed from the
	 * previous probe, the memo arena or a hash table built from one full sweep; a merge plan instead walks one cursor
	 * in key order.
	 */
	static final class ProbeStage implements BatchStage {
		/**
		 * These sentinels are compared by reference, so no stored memo value may be one of these
		 * two instances.
		 */
		static final long[] SEEN_ONCE = new long[0];
		static final long[] UNCACHEABLE = { -1L };

		/** Shared empty replay buffer. */
		static final long[] NO_REPLAY_VALUES = new long[0];
		/** Initial replay buffer size, in values. */
		static final int INITIAL_REPLAY_CAPACITY = 256;

		final BatchStage upstream;
		final PatternPlan pattern;
		final RowState row;
		final int[] keySlots;
		final int[] freshSlots;
		final boolean rejectNullContext;
		final NativeBatch input;
		final long[] scratch;
		final long[] quads = new long[BATCH_ROWS * 4];
		// Key of the previous input row, used to detect runs of equal keys.
		final long[] lastKey;
		final FactorizedTail.MemoBudget memoBudget;
		final LmdbNativeAttemptMetrics metrics;
		final LmdbNativeLongArena arena;
		final HashMap<GroupKey, long[]> memo = new HashMap<>();
		final GroupKey probeKey;
		// Quad positions of the key and fresh slots; null when no hash table can be built.
		final int[] keyQuadPos;
		final int[] freshQuadPos;

		/**
		 * Merge walk state; {@code merge} is null when the stage probes instead.
		 */
		final MergePlan merge;
		final long[] mergeTarget = new long[4];
		final long[] mergePending = new long[4];
		PatternCursor mergeCursor;
		boolean mergePendingValid;
		boolean mergeExhausted;
		boolean mergeDraining;
		final long[] mergeLastTarget = new long[4];
		boolean mergeLastTargetValid;

		/**
		 * The root scan that receives this stage's SIP masks; null for external roots.
		 */
		final ScanStage rootStage;
		final SipTarget[] sip;

		int inputIndex;
		int inputCount;
		NativeLmdbQuerySource.NativeProbe probe;
		PatternCursor open;
		int quadCount;
		int quadIndex;
		boolean lastKeyValid;
		long[] replay;
		long replayReservedValues;
		long[] bucketReplayValues;
		boolean hashBucketReplay;
		long arenaReplayOffset = -1;
		long replayMatches;
		boolean replayComplete;
		boolean lastKeyReplayUncacheable;
		long replayEmit = -1;
		boolean closed;
		// Hash table and the budget reserved for it, kept until close.
		HashMap<GroupKey, HashBucket> hashTable;
		int hashReservedEntries;
		long hashReservedValues;
		boolean hashBuildRefused;
		boolean probeCacheBacked;
		boolean adjacencyMaskPublished;
		boolean adjacencyMaskAttempted;
		boolean pendingHashBuild;
		int storeProbes;
		long cumulativeScanned;

		ProbeStage(BatchStage upstream, PatternPlan pattern, RowState row, long boundBefore,
				FactorizedTail.MemoBudget memoBudget, LmdbNativeLongArena arena, MergePlan merge,
				ScanStage rootStage, SipTarget[] sip) {
			this(upstream, pattern, row, boundBefore, memoBudget, arena, merge, rootStage, sip, true);
		}

		ProbeStage(BatchStage upstream, PatternPlan pattern, RowState row, long boundBefore,
				FactorizedTail.MemoBudget memoBudget, LmdbNativeLongArena arena, MergePlan merge,
				ScanStage rootStage, SipTarget[] sip, boolean allowHashBuild) {
			this.upstream = upstream;
			this.pattern = pattern;
			this.row = row;
			// Key slots are produced by this pattern and already bound. Fresh slots are bound here
			// for the first time.
			this.keySlots = LmdbNativeAggregateCompiler.slotsOf(pattern.producedMask() & boundBefore);
			this.freshSlots = LmdbNativeAggregateCompiler.slotsOf(pattern.producedMask() & ~boundBefore);
			this.rejectNullContext = pattern.rejectsNullContextAtBind();
			this.input = new NativeBatch(row.slots.length, BATCH_ROWS);
			this.scratch = new long[row.slots.length];
			this.lastKey = new long[keySlots.length];
			this.memoBudget = memoBudget;
			this.metrics = memoBudget.metrics;
			this.arena = arena;
			if (arena != null) {
				// Every probe stage attaches the memo budget to the shared arena.
				arena.attachCapacityBudget(memoBudget);
			}
			this.probeKey = new GroupKey(new long[keySlots.length]);
			if (allowHashBuild && merge == null && keySlots.length > 0 && !pattern.hasRepeatedSlot()) {
				keyQuadPos = new int[keySlots.length];
				for (int i = 0; i < keySlots.length; i++) {
					keyQuadPos[i] = pattern.quadPositionOfSlot(keySlots[i]);
				}
				freshQuadPos = new int[freshSlots.length];
				for (int i = 0; i < freshSlots.length; i++) {
					freshQuadPos[i] = pattern.quadPositionOfSlot(freshSlots[i]);
				}
			} else {
				// No hash table: it is disabled, a merge is used, there is no key, or a repeated slot
				// would need a check the buckets cannot make.
				keyQuadPos = null;
				freshQuadPos = null;
			}
			// Only stages with fresh slots reserve a replay buffer.
			replay = allocateInitialReplay();
			this.merge = merge;
			if (!allowHashBuild || merge != null) {
				hashBuildRefused = true;
			}
			this.rootStage = rootStage;
			this.sip = sip;
		}

		@Override
		public LmdbNativeLongArena ownedArena() {
			return arena != null ? arena : upstream.ownedArena();
		}

		@Override
		public int fill(NativeBatch out) throws IOException {
			out.clear();
			if (closed) {
				return 0;
			}
			// A build deferred by drainOpenProbe runs at the start of the next fill, after the
			// rows already produced have been returned.
			if (pendingHashBuild) {
				pendingHashBuild = false;
				if (hashTable == null && shouldBuildHashTable()) {
					buildHashTable();
				}
			}
			int outputRows = 0;
			while (outputRows < out.capacity) {
				if (replayEmit >= 0) {
					outputRows = emitReplay(out, outputRows);
				} else if (mergeDraining) {
					outputRows = drainMergeKey(out, outputRows);
				} else if (open != null) {
					outputRows = drainOpenProbe(out, outputRows);
					// The rows produced so far are returned now; the deferred build runs on the
					// next call.
					if (pendingHashBuild && outputRows > 0) {
						break;
					}
				} else {
					if (inputIndex >= inputCount) {
						inputCount = upstream.fill(input);
						inputIndex = 0;
						if (inputCount == 0) {
							close();
							break;
						}
					}
					startRow();
				}
			}
			out.finishRows(outputRows);
			return outputRows;
		}

		private void startRow() throws IOException {
			// selection lists the rows that survived upstream; filtered rows are never probed.
			int inputRow = input.selection[inputIndex];
			input.copyToRow(inputRow, scratch);

			boolean sameKey = lastKeyValid;
			for (int i = 0; i < keySlots.length && sameKey; i++) {
				sameKey = lastKey[i] == scratch[keySlots[i]];
			}

			// A repeat of the previous key replays its completed matches.
			if (sameKey && replayComplete) {
				metrics.recordChunkRunReplay();
				replayEmit = 0;
				return;
			}
			if (!sameKey) {
				lastKeyReplayUncacheable = false;
			}
			for (int i = 0; i < keySlots.length; i++) {
				lastKey[i] = scratch[keySlots[i]];
			}
			lastKeyValid = true;
			this.collectKey = null;

			if (merge != null) {
				startMergeRow(sameKey);
				return;
			}
			if (hashTable == null && shouldBuildHashTable()) {
				buildHashTable();
			}
			if (hashTable != null) {
				replayFromBucket(hashTable.get(probeKey.refill(scratch, keySlots)));
				return;
			}
			long[] memoized = keySlots.length == 0 || probeCacheBacked ? null
					: memo.get(probeKey.refill(scratch, keySlots));
			// Memo values are told apart by identity. SEEN_ONCE marks a key probed once, and
			// UNCACHEABLE marks a key whose matches cannot be stored. Any other array is {arena
			// offset, match count}. So a key is collected on its second probe and replayed from
			// the arena from its third sighting on.
			if (memoized != null && memoized != SEEN_ONCE && memoized != UNCACHEABLE) {
				metrics.recordChunkMemoReplay();
				replayFromEntry(memoized);
				return;
			}
			// With fresh slots, collection needs a replay buffer. If the initial reservation was
			// refused, the buffer is empty and nothing is collected.
			boolean replayCollectable = memoized != UNCACHEABLE
					&& (freshSlots.length == 0 || replay.length != 0);
			lastKeyReplayUncacheable = !replayCollectable;
			startReplayCollection(replayCollectable);
			GroupKey publishedMarker = null;
			boolean markerReserved = false;
			try {
				// A key seen once before is collected for the memo; a new key only gets a marker.
				if (memoized == SEEN_ONCE) {
					collectKey = probeKey.storedCopy();
					replayMemoKey = collectKey;
				} else if (memoized == null && replayCollectable && keySlots.length > 0 && !probeCacheBacked
						&& memoBudget.tryReserve(1, 0)) {
					markerReserved = true;
					publishedMarker = probeKey.storedCopy();
					memo.put(publishedMarker, SEEN_ONCE);
					replayMemoKey = publishedMarker;
				}

				if (probe == null) {
					probe = row.source.newProbe();
				}
				// The probe is opened against row.slots, so the current input row is copied there
				// first.
				System.arraycopy(scratch, 0, row.slots, 0, scratch.length);
				open = pattern.openRaw(row, probe);
				storeProbes++;
				// The adjacency mask is considered once per stage, on its first store probe.
				if (!adjacencyMaskAttempted) {
					adjacencyMaskAttempted = true;
					if (!adjacencySipMasksEnabled()) {
						adjacencyDecision("NOT_CONSIDERED",
								"FEATURE_DISABLED[" + ADJACENCY_SIP_MASK_PROPERTY + "=false]");
					} else if (adjacencyMaskEstimatedWorthTrying()) {
						publishAdjacencyMask(probe.adjacencyCacheKeyDomain());
					}
				}
				// Once a probe reports adjacency-cache backing, memo lookups stop and this stage
				// never builds a hash table.
				if (!probeCacheBacked && probe.adjacencyCacheBacked()) {
					probeCacheBacked = true;
					hashBuildRefused = true;
					metrics.recordChunkCsrBackedProbe();
				}
				quadCount = 0;
				quadIndex = 0;
			} catch (IOException | RuntimeException | Error problem) {
				// On failure the marker and its one-entry reservation are undone. remove drops the
				// entry only while it still holds the marker.
				if (markerReserved) {
					if (publishedMarker != null) {
						memo.remove(publishedMarker, SEEN_ONCE);
					}
					memoBudget.release(1, 0);
				}
				replayMemoKey = null;
				throw problem;
			}
		}

		/**
		 * The single SIP target usable for an adjacency mask, or null.
		 */
		private SipTarget adjacencySipTarget() {
			return sip != null && sip.length == 1 && keySlots.length == 1 ? sip[0] : null;
		}

		private boolean adjacencyMaskEstimatedWorthTrying() {
			if (adjacencyMaskPublished) {
				return false;
			}
			if (!sipEnabled()) {
				adjacencyDecision("NOT_CONSIDERED", "FEATURE_DISABLED[" + SIP_PROPERTY + "=false]");
				return false;
			}
			SipTarget sip = adjacencySipTarget();
			if (sip == null) {
				adjacencyDecision("REJECTED", "SHAPE_REJECTED[probe key is not one root-produced slot]");
				return false;
			}
			if (!sip.seekable) {
				adjacencyDecision("REJECTED", "ROOT_SCAN_NOT_SEEKABLE[index=" + rootStage.pattern.indexName + "]");
				return false;
			}
			long subject = pattern.s.lookup(row.slots);
			long predicate = pattern.p.lookup(row.slots);
			long object = pattern.o.lookup(row.slots);
			if (subject <= 0 || predicate <= 0 || object > 0) {
				adjacencyDecision("REJECTED",
						"PROBE_SHAPE_REJECTED[subject=" + subject + ",predicate=" + predicate + ",object=" + object
								+ "; requires bound subject, constant predicate, fresh object]");
				return false;
			}
			OptionalLong cardinality = row.source.adjacencyKeyDomainCardinality(predicate, true);
			if (cardinality.isEmpty()) {
				adjacencyDecision("REJECTED",
						"ADJACENCY_DOMAIN_CARDINALITY_UNAVAILABLE[predicate=" + predicate + "]");
				return false;
			}
			long domainCardinality = cardinality.getAsLong();
			if (!adjacencyMaskEstimatedWorthwhile(domainCardinality, rootStage.pattern.staticEstimate)) {
				adjacencyDecision("REJECTED",
						"STATIC_COST_REJECTED[domainCardinality=" + domainCardinality
								+ ",rootRowsEstimate=" + rootStage.pattern.staticEstimate
								+ ",seekCostKeys=" + SEEK_COST_KEYS + "]");
				return false;
			}
			adjacencyDecision("ADMITTED", "STATIC_COST_ADMITTED[domainCardinality=" + domainCardinality
					+ ",rootRowsEstimate=" + rootStage.pattern.staticEstimate + "]");
			return true;
		}

		private void publishAdjacencyMask(LmdbNativeIdDomain domain) {
			if (domain == null) {
				adjacencyDecision("REJECTED", "ADJACENCY_DOMAIN_CURSOR_UNAVAILABLE");
				return;
			}
			SipTarget sip = adjacencySipTarget();
			if (adjacencyMaskPublished || sip == null || !sip.seekable || !sipEnabled()
					|| !adjacencySipMasksEnabled()) {
				adjacencyDecision("REJECTED",
						"ADMISSION_INVALIDATED[enabled=" + adjacencySipMasksEnabled()
								+ ",sipEnabled=" + sipEnabled() + ",target=" + (sip != null)
								+ ",seekable=" + (sip != null && sip.seekable) + "]");
				domain.close();
				return;
			}
			if (!adjacencyMaskEstimatedWorthwhile(domain.cardinalityUpperBound(), rootStage.pattern.staticEstimate)) {
				adjacencyDecision("REJECTED",
						"STATIC_COST_REJECTED[domainCardinality=" + domain.cardinalityUpperBound()
								+ ",rootRowsEstimate=" + rootStage.pattern.staticEstimate
								+ ",seekCostKeys=" + SEEK_COST_KEYS + "]");
				domain.close();
				return;
			}
			adjacencyMaskPublished = true;
			rootStage.publishMask(SipMask.borrowDomain(domain, sip, adjacencyWhere()));
		}

		private void adjacencyDecision(String state, String reason) {
			if (row.runtimePlan != null) {
				row.runtimePlan.adjacencyDecision(state, reason, adjacencyWhere());
			}
		}

		private String adjacencyWhere() {
			return LmdbNativeExplain.describe(pattern, row.layout);
		}

		/** New ascending keys advance the merge walk; repeated or descending keys fall back to a plain probe. */
		private void startMergeRow(boolean sameKey) throws IOException {
			boolean replayCollectable = !lastKeyReplayUncacheable
					&& (freshSlots.length == 0 || replay.length != 0);
			lastKeyReplayUncacheable = !replayCollectable;
			startReplayCollection(replayCollectable);

			computeMergeTarget();
			// The walk only moves forward. A target at or below the last walked one cannot be reached
			// by it and goes to a classic probe.
			boolean descending = mergeLastTargetValid && compareTargets(mergeTarget, mergeLastTarget) <= 0;
			// A repeated key also probes classically, because the walk has already consumed that
			// key's entries.
			if (sameKey || descending) {
				if (descending) {
					metrics.recordChunkMergeFallback();
				}
				openClassicProbe();
				return;
			}

			// The last target is recorded only for keys handled by the walk; fallbacks leave it
			// unchanged.
			System.arraycopy(mergeTarget, 0, mergeLastTarget, 0, 4);
			mergeLastTargetValid = true;
			// An exhausted walk has no entries left. replayEmit 0 with zero matches emits nothing
			// and moves to the next input row.
			if (mergeExhausted) {
				replayEmit = 0;
				return;
			}

			if (mergeCursor == null) {
				System.arraycopy(scratch, 0, row.slots, 0, scratch.length);
				// The walk is opened once, from the first key's row with the key slots unbound,
				// and later keys continue on it.
				mergeCursor = merge.sweepPlan.openRawUnbinding(row, merge.keyMask, null);
				metrics.recordChunkMergeWalk();
			}
			if (!advanceToTarget()) {
				replayEmit = 0;
				return;
			}
			mergeDraining = true;
		}

		private void startReplayCollection(boolean collectable) {
			this.bucketReplayValues = null;
			this.hashBucketReplay = false;
			this.arenaReplayOffset = -1;
			this.replayMatches = 0L;
			this.replayComplete = collectable;
			this.replayEmit = -1;
		}

		private void openClassicProbe() throws IOException {
			if (probe == null) {
				probe = row.source.newProbe();
			}
			System.arraycopy(scratch, 0, row.slots, 0, scratch.length);
			open = pattern.openRaw(row, probe);
			storeProbes++;
			quadCount = 0;
			quadIndex = 0;
		}

		private void computeMergeTarget() {
			System.arraycopy(merge.targetTemplate, 0, mergeTarget, 0, 4);
			for (int i = 0; i < merge.keySlots.length; i++) {
				mergeTarget[merge.keyQuadPos[i]] = scratch[merge.keySlots[i]];
			}
		}

		private int compareTargets(long[] left, long[] right) {
			// Only key positions are compared, in leading-key order and as unsigned ids, matching
			// the order of the sweep index.
			for (int i = 0; i < merge.keyQuadPos.length; i++) {
				int cmp = Long.compareUnsigned(left[merge.keyQuadPos[i]], right[merge.keyQuadPos[i]]);
				if (cmp != 0) {
					return cmp;
				}
			}
			return 0;
		}

		/**
		 * Advances the walk to {@link #mergeTarget}. Returns true when the pending entry carries the target key, false
		 * when the walk is exhausted or has passed the target.
		 */
		private boolean advanceToTarget() throws IOException {
			int discarded = 0;
			boolean sought = false;
			while (true) {
				if (!mergePendingValid) {
					long[] quad = mergeCursor.next();
					if (quad == null) {
						// Exhaustion is final: the walk is closed and every later key gets no
						// matches.
						mergeExhausted = true;
						mergeCursor.close();
						mergeCursor = null;
						return false;
					}
					System.arraycopy(quad, 0, mergePending, 0, 4);
					mergePendingValid = true;
				}
				int cmp = compareTargets(mergePending, mergeTarget);
				if (cmp == 0) {
					return true;
				}
				// An entry past the target stays pending for a later key.
				if (cmp > 0) {
					return false;
				}
				mergePendingValid = false;
				// After eight discarded entries, one seek is tried. Later discards in the same
				// advance are read linearly.
				if (!sought && ++discarded >= SEEK_COST_KEYS) {
					sought = true; // at most one seek per advance
					if (mergeCursor.seekForward(mergeTarget[0], mergeTarget[1], mergeTarget[2],
							mergeTarget[3])) {
						metrics.recordChunkMergeSeek();
					}
				}
			}
		}

		/** Emits the walk's entries while they carry the current key's target. */
		private int drainMergeKey(NativeBatch out, int outputRows) throws IOException {
			while (outputRows < out.capacity) {
				if (!mergePendingValid) {
					long[] quad = mergeCursor == null ? null : mergeCursor.next();
					if (quad == null) {
						mergeExhausted = true;
						if (mergeCursor != null) {
							mergeCursor.close();
							mergeCursor = null;
						}
						endMergeKey();
						return outputRows;
					}
					System.arraycopy(quad, 0, mergePending, 0, 4);
					mergePendingValid = true;
				}
				if (compareTargets(mergePending, mergeTarget) != 0) {
					// The pending entry belongs to a later key; it is kept for that key.
					endMergeKey();
					return outputRows;
				}
				// Entries with context id 0 are dropped when rejectNullContext is set.
				if (rejectNullContext && mergePending[3] == 0L) {
					mergePendingValid = false;
					continue;
				}
				out.copyFromRow(scratch, outputRows);
				if (bindQuad(pattern, mergePending, 0, out, outputRows)) {
					// The recorded matches serve a repeat of this key as a run replay. Merge keys
					// are never stored in the memo, because collectKey is null.
					recordReplay(out, outputRows);
					outputRows++;
				}
				mergePendingValid = false;
			}
			return outputRows;
		}

		private void endMergeKey() {
			mergeDraining = false;
			inputIndex++;
		}

		/** Replays a memoized key's matches from the arena. */
		private void replayFromEntry(long[] entry) {
			long matches = entry == null ? 0 : entry[1];
			if (matches < 0 || matches > MAX_REPLAY_MATCHES) {
				throw new IllegalStateException("Invalid memo replay match count: " + matches);
			}
			this.bucketReplayValues = null;
			this.hashBucketReplay = false;
			this.arenaReplayOffset = entry[0];
			this.replayMatches = matches;
			this.replayComplete = true;
			this.replayEmit = 0;
		}

		private void replayFromBucket(HashBucket bucket) {
			// A key absent from the full sweep has no bucket and replays zero matches.
			long matches = bucket == null ? 0 : bucket.matches;
			int stride = freshSlots.length;
			// A bucket must hold exactly matches * stride values. The division keeps that product
			// within int range before it is compared.
			if (matches < 0 || (bucket != null && stride > 0
					&& (matches > Integer.MAX_VALUE / stride || matches * stride != bucket.length))) {
				throw new IllegalStateException("Invalid hash-bucket replay shape");
			}
			this.bucketReplayValues = bucket == null ? HashBucket.EMPTY_VALUES : bucket.values;
			this.hashBucketReplay = bucket != null;
			this.arenaReplayOffset = -1;
			this.replayMatches = matches;
			this.replayComplete = true;
			this.replayEmit = 0;
		}

		private long[] allocateInitialReplay() {
			if (freshSlots.length == 0 || !memoBudget.tryReserve(0, INITIAL_REPLAY_CAPACITY)) {
				return NO_REPLAY_VALUES;
			}
			try {
				long[] allocated = new long[INITIAL_REPLAY_CAPACITY];
				replayReservedValues = INITIAL_REPLAY_CAPACITY;
				return allocated;
			} catch (RuntimeException | Error problem) {
				memoBudget.release(0, INITIAL_REPLAY_CAPACITY);
				throw problem;
			}
		}

		private boolean ensureReplayCapacity(int needed) {
			if (needed <= replay.length) {
				return true;
			}
			// Capacity doubles, or goes straight to needed when that is larger. Example: 256
			// values and needed 600 give 600; needed 300 gives 512. Only the added part is
			// reserved, and a refusal makes the caller mark the replay uncacheable.
			int doubled = replay.length <= Integer.MAX_VALUE / 2 ? replay.length * 2 : Integer.MAX_VALUE;
			int capacity = Math.max(doubled, needed);
			long addedCapacity = (long) capacity - replay.length;
			if (!memoBudget.tryReserve(0, addedCapacity)) {
				return false;
			}
			long[] grown;
			try {
				grown = Arrays.copyOf(replay, capacity);
			} catch (RuntimeException | Error problem) {
				memoBudget.release(0, addedCapacity);
				throw problem;
			}
			replay = grown;
			replayReservedValues += addedCapacity;
			return true;
		}

		/**
		 * The hash table is built after {@link #HASH_BUILD_MIN_PROBES} probes, once their estimated cost (seeks plus
		 * scanned rows) reaches the pattern's static estimate.
		 */
		private boolean shouldBuildHashTable() {
			if (hashBuildRefused || keyQuadPos == null || storeProbes < HASH_BUILD_MIN_PROBES) {
				return false;
			}
			double sweepEstimate = pattern.staticEstimate;
			// Each probe is charged SEEK_COST_KEYS keys plus the rows it scanned. Example: 1024
			// probes cost 8192; adding 2000 scanned rows gives 10192, which reaches an estimate of
			// 10000 and triggers the build. A non-finite or non-positive estimate never builds.
			return Double.isFinite(sweepEstimate) && sweepEstimate > 0.0
					&& storeProbes * (long) SEEK_COST_KEYS + cumulativeScanned >= (long) sweepEstimate;
		}

		/**
		 * Sweeps the pattern once with the key slots unbound, collecting the fresh values into one bucket per key in
		 * cursor order. May also build SIP masks for the root scan from the bucket keys.
		 */
		private void buildHashTable() throws IOException {
			long unboundMask = 0;
			for (int slot : keySlots) {
				unboundMask |= 1L << slot;
			}
			int stride = freshSlots.length;
			HashMap<GroupKey, HashBucket> buckets = new HashMap<>();
			GroupKey sweepKey = new GroupKey(new long[keySlots.length]);
			int reservedEntries = 0;
			long reservedValues = 0;
			boolean published = false;
			SipMask[] masks = null;
			if (probe == null) {
				probe = row.source.newProbe();
			}
			System.arraycopy(scratch, 0, row.slots, 0, scratch.length);
			// In a named-context scope whose contexts are not fixed, rows with context id 0 are
			// also dropped.
			boolean namedContextCheck = pattern.namedContextScope && !pattern.contexts.isFixed();
			try {
				try (PatternCursor cursor = pattern.openRawUnbinding(row, unboundMask, probe)) {
					int rows;
					while ((rows = cursor.fill(quads, BATCH_ROWS)) > 0) {
						for (int i = 0; i < rows; i++) {
							int offset = i * 4;
							long context = quads[offset + 3];
							if ((rejectNullContext || namedContextCheck) && context == 0L) {
								continue;
							}
							if (!pattern.matchesRangeAndContext(quads, offset)) {
								continue;
							}
							for (int k = 0; k < keyQuadPos.length; k++) {
								sweepKey.ids[k] = quads[offset + keyQuadPos[k]];
							}
							// sweepKey is reused for every row, so it is rehashed after refilling
							// and copied before it goes into the map.
							sweepKey.rehash();
							HashBucket bucket = buckets.get(sweepKey);
							boolean addedEntry = bucket == null;
							if (bucket == null) {
								bucket = new HashBucket();
							}
							int oldCapacity = bucket.values.length;
							int newCapacity = bucket.capacityFor(stride);
							long addedCapacity = (long) newCapacity - oldCapacity;
							// A refused reservation ends the build for good, since
							// hashBuildRefused stays set. The return still closes the cursor, and
							// the finally block releases what was reserved. A new bucket enters
							// the map only after its reservation succeeds.
							if ((addedEntry || addedCapacity != 0L)
									&& !memoBudget.tryReserve(addedEntry ? 1 : 0, addedCapacity)) {
								hashBuildRefused = true;
								return;
							}
							reservedEntries += addedEntry ? 1 : 0;
							reservedValues += addedCapacity;
							bucket.growTo(newCapacity);
							if (addedEntry) {
								buckets.put(sweepKey.storedCopy(), bucket);
							}
							// Matches are counted even when there are no fresh values to store.
							if (stride > 0) {
								for (int j = 0; j < stride; j++) {
									bucket.values[bucket.length++] = quads[offset + freshQuadPos[j]];
								}
							}
							bucket.matches = Math.addExact(bucket.matches, 1L);
						}
					}
				}
				if (sip != null && sipEnabled()) {
					masks = new SipMask[sip.length];
					for (int t = 0; t < sip.length; t++) {
						masks[t] = SipMask.tryCreate(buckets.keySet(), sip[t], memoBudget);
					}
				}
				// The table answers every later key, since startRow checks it first, so the memo
				// entries and their budget are dropped.
				int memoEntries = memo.size();
				memo.clear();
				memoBudget.release(memoEntries, 0);
				hashTable = buckets;
				hashReservedEntries = reservedEntries;
				hashReservedValues = reservedValues;
				published = true;
				metrics.recordChunkHashBuild();
				if (masks != null) {
					for (int t = 0; t < masks.length; t++) {
						SipMask retainedMask = masks[t];
						if (retainedMask != null) {
							// Ownership moves to the root scan. The slot is cleared first so the
							// finally block never closes a handed-over mask, even if publishMask
							// throws after closing it.
							masks[t] = null;
							rootStage.publishMask(retainedMask);
						}
					}
				}
			} finally {
				// Any mask still held here was not handed to the root scan.
				if (masks != null) {
					for (SipMask unpublished : masks) {
						if (unpublished != null) {
							unpublished.close();
						}
					}
				}
				if (!published) {
					memoBudget.release(reservedEntries, reservedValues);
				}
			}
		}

		/** Stores the finished probe's replay in the memo, or marks its key uncacheable. */
		private void commitMemo() {
			GroupKey key = collectKey;
			collectKey = null;
			replayMemoKey = null;
			if (key == null) {
				return;
			}
			// An incomplete collection, from the cap or a refused buffer, marks the key so it is
			// never collected again.
			if (!replayComplete) {
				memo.put(key, UNCACHEABLE);
				return;
			}
			int stored = Math.toIntExact(replayMatches * freshSlots.length);
			// The arena returns -1 when it cannot take the values. Example: 3 matches with 2 fresh
			// slots store 6 values at the returned offset.
			long offset = arena.append(replay, 0, stored);
			if (offset == -1L) {
				memo.put(key, UNCACHEABLE);
				lastKeyReplayUncacheable = true;
				return;
			}
			memo.put(key, new long[] { offset, replayMatches });
		}

		GroupKey collectKey;
		GroupKey replayMemoKey;

		private void recordReplay(NativeBatch out, int outputRow) {
			if (!replayComplete) {
				return;
			}
			// A key reaching MAX_REPLAY_MATCHES (16384) matches stops recording, and the rows
			// already emitted stand.
			if (replayMatches >= MAX_REPLAY_MATCHES) {
				markReplayUncacheable();
				return;
			}
			int match = (int) replayMatches;
			int stride = freshSlots.length;
			if (stride > 0) {
				// The fresh values of match m sit at [m * stride, (m + 1) * stride).
				int needed = Math.multiplyExact(match + 1, stride);
				if (!ensureReplayCapacity(needed)) {
					markReplayUncacheable();
					return;
				}
				int at = Math.multiplyExact(match, stride);
				for (int i = 0; i < stride; i++) {
					replay[at + i] = out.get(freshSlots[i], outputRow);
				}
			}
			replayMatches = match + 1;
		}

		private void markReplayUncacheable() {
			replayComplete = false;
			lastKeyReplayUncacheable = true;
			GroupKey key = replayMemoKey;
			replayMemoKey = null;
			collectKey = null;
			// Only a first-seen marker is downgraded.
			if (key != null && memo.get(key) == SEEN_ONCE) {
				memo.put(key, UNCACHEABLE);
			}
		}

		/** Emits replay matches: hash bucket, arena slice, or inline recording. */
		private int emitReplay(NativeBatch out, int outputRows) {
			int outputRowsBeforeReplay = outputRows;
			int stride = freshSlots.length;
			// Values come from the hash bucket first, then from the arena slice at
			// arenaReplayOffset, then from the inline replay buffer.
			while (replayEmit < replayMatches && outputRows < out.capacity) {
				out.copyFromRow(scratch, outputRows);
				if (stride > 0) {
					int base = (int) (replayEmit * stride);
					for (int i = 0; i < stride; i++) {
						long value;
						if (bucketReplayValues != null) {
							value = bucketReplayValues[base + i];
						} else if (arenaReplayOffset != -1) {
							value = arena.get(arenaReplayOffset + base + i);
						} else {
							value = replay[base + i];
						}
						out.set(freshSlots[i], outputRows, value);
					}
				}
				replayEmit++;
				outputRows++;
			}
			// The input row is finished only once every match has been emitted; otherwise the next
			// fill resumes at replayEmit.
			if (replayEmit >= replayMatches) {
				replayEmit = -1;
				inputIndex++;
			}
			if (hashBucketReplay) {
				metrics.recordChunkHashReplayRows(outputRows - outputRowsBeforeReplay);
			}
			return outputRows;
		}

		private int drainOpenProbe(NativeBatch out, int outputRows) throws IOException {
			while (outputRows < out.capacity) {
				if (quadIndex >= quadCount) {
					quadCount = open.fill(quads, BATCH_ROWS);
					quadIndex = 0;
					// Scanned rows feed the cost estimate for the hash build.
					cumulativeScanned += quadCount;
					if (quadCount == 0) {
						// Probe exhausted: store its replay, then maybe build the hash table, deferring
						// the build when rows are already waiting in this batch.
						open.close();
						open = null;
						commitMemo();
						inputIndex++;
						if (hashTable == null && shouldBuildHashTable()) {
							if (outputRows > 0) {
								pendingHashBuild = true;
							} else {
								buildHashTable();
							}
						}
						return outputRows;
					}
				}
				int offset = quadIndex * 4;
				quadIndex++;
				if (rejectNullContext && quads[offset + 3] == 0L) {
					continue;
				}
				out.copyFromRow(scratch, outputRows);
				if (!bindQuad(pattern, quads, offset, out, outputRows)) {
					continue;
				}
				recordReplay(out, outputRows);
				outputRows++;
			}
			return outputRows;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			PatternCursor active = open;
			open = null;
			if (active != null) {
				try {
					active.close();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			PatternCursor mergeWalk = mergeCursor;
			mergeCursor = null;
			if (mergeWalk != null) {
				try {
					mergeWalk.close();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			NativeLmdbQuerySource.NativeProbe retainedProbe = probe;
			probe = null;
			if (retainedProbe != null) {
				try {
					retainedProbe.close();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			// Budget is released for memo entries, the replay buffer and the hash table, matching
			// what was reserved. The shared arena is reset by ChunkPrefixRowCursor, not here.
			int memoEntries = memo.size();
			memo.clear();
			if (memoEntries != 0) {
				memoBudget.release(memoEntries, 0L);
			}
			collectKey = null;
			replayMemoKey = null;
			bucketReplayValues = null;
			hashBucketReplay = false;
			arenaReplayOffset = -1;
			replayMatches = 0L;
			replayEmit = -1;
			long retainedReplayValues = replayReservedValues;
			replayReservedValues = 0L;
			replay = NO_REPLAY_VALUES;
			if (retainedReplayValues != 0L) {
				memoBudget.release(0, retainedReplayValues);
			}
			HashMap<GroupKey, HashBucket> retainedHash = hashTable;
			hashTable = null;
			int retainedHashEntries = hashReservedEntries;
			long retainedHashValues = hashReservedValues;
			hashReservedEntries = 0;
			hashReservedValues = 0;
			if (retainedHash != null) {
				retainedHash.clear();
			}
			if (retainedHashEntries != 0 || retainedHashValues != 0L) {
				memoBudget.release(retainedHashEntries, retainedHashValues);
			}
			try {
				// Upstream is closed even when closing this stage's own resources failed. The
				// first failure is thrown, with later ones suppressed.
				upstream.close();
			} catch (RuntimeException | Error e) {
				failure = recordFailure(failure, e);
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure != null) {
				throw (Error) failure;
			}
		}

		private static Throwable recordFailure(Throwable first, Throwable next) {
			if (first == null) {
				return next;
			}
			if (first != next) {
				first.addSuppressed(next);
			}
			return first;
		}
	}

	// --- Predicate filter stage -----------------------------------------------------------------

	static final class FilterStage implements BatchStage {
		final BatchStage upstream;
		final NativeBooleanFilter filter;
		final RowState row;
		final long readMask;
		long observedRows;
		boolean closed;

		FilterStage(BatchStage upstream, NativeBooleanFilter filter, RowState row) {
			this(upstream, filter, row, LmdbNativeSpecialization.allSlotsMask(row.slots.length));
		}

		FilterStage(BatchStage upstream, NativeBooleanFilter filter, RowState row, long readMask) {
			this.upstream = upstream;
			this.filter = filter;
			this.row = row;
			this.readMask = readMask;
		}

		@Override
		public int fill(NativeBatch out) throws IOException {
			if (closed) {
				return 0;
			}
			while (true) {
				int rows = upstream.fill(out);
				if (rows == 0) {
					return 0;
				}
				// Rows are counted before filtering, so the count covers every row seen.
				observedRows += out.selectedCount;
				int kept = LmdbNativeSpecialization.applyFilter(out, row, filter, observedRows, readMask);
				// Batches whose rows are all filtered out are skipped, so zero is returned only
				// when upstream is exhausted.
				if (kept > 0) {
					return kept;
				}
			}
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				upstream.close();
			} catch (RuntimeException | Error e) {
				failure = e;
			}
			try {
				filter.close();
			} catch (RuntimeException | Error e) {
				failure = recordFailure(failure, e);
			}
			throwFailure(failure);
		}

		@Override
		public LmdbNativeLongArena ownedArena() {
			return upstream.ownedArena();
		}
	}

	/**
	 * The fresh values and match count of one key in the hash table.
	 */
	static final class HashBucket {
		long[] values = HashBucket.EMPTY_VALUES;
		int length;
		long matches;

		static final long[] EMPTY_VALUES = new long[0];

		int capacityFor(int addedValues) {
			int required = Math.addExact(length, addedValues);
			if (required <= values.length) {
				return values.length;
			}
			// Stay below the usual maximum array length.
			if (required > Integer.MAX_VALUE - 8) {
				throw new IllegalStateException("Hash bucket exceeds the maximum safe array length");
			}
			// Example: an empty bucket with stride 3 grows to 8; a full bucket of 8 with stride 2
			// grows to 16. With stride 0 the required length never exceeds capacity, so nothing is
			// reserved.
			long grown = Math.max((long) required, Math.max(8L, 2L * values.length));
			return (int) Math.min(grown, Integer.MAX_VALUE - 8);
		}

		void growTo(int capacity) {
			if (capacity != values.length) {
				values = Arrays.copyOf(values, capacity);
			}
		}
	}

	// --- Binding kernel -------------------------------------------------------------------------

	static boolean bindQuad(PatternPlan pattern, long[] quads, int offset, NativeBatch out, int row) {
		// Range and context checks come first.
		if (!pattern.matchesRangeAndContext(quads, offset)) {
			return false;
		}
		return bindTerm(pattern.s, quads[offset + 0], out, row)
				&& bindTerm(pattern.p, quads[offset + 1], out, row)
				&& bindTerm(pattern.o, quads[offset + 2], out, row)
				&& bindTerm(pattern.c, quads[offset + 3], out, row);
	}

	static boolean bindTerm(Term term, long id, NativeBatch out, int row) {
		if (term.isConstant()) {
			// A constant must equal the id, and with bindConstant it is also written to its slot.
			// A variable term with slot < 0 matches any id.
			return term.constant == id && (!term.bindConstant || bindSlot(term.slot, id, out, row));
		}
		return term.slot < 0 || bindSlot(term.slot, id, out, row);
	}

	static boolean bindSlot(int slot, long id, NativeBatch out, int row) {
		long current = out.get(slot, row);
		// -1 marks an unbound slot. A slot already bound, by the seed row or by an earlier term of
		// the same quad, must equal id.
		if (current != -1L) {
			return current == id;
		}
		out.set(slot, row, id);
		return true;
	}

	/** Exposes the final stage's batches as rows in the shared row state. */
	static final class ChunkPrefixRowCursor implements RowCursor {
		final BatchStage stage;
		final RowState row;
		final NativeBatch batch;
		// Arena reset on close.
		final LmdbNativeLongArena arena;
		// Row state at entry, restored on close.
		final long[] entrySlots;
		final int entryMark;
		int mergeStages;
		int index;
		int count;
		boolean closed;

		ChunkPrefixRowCursor(BatchStage stage, RowState row) {
			this.stage = stage;
			this.row = row;
			this.batch = new NativeBatch(row.slots.length, BATCH_ROWS);
			// The cursor takes the first arena in the chain and resets it on close.
			this.arena = stage.ownedArena();
			this.entrySlots = row.slots.clone();
			this.entryMark = row.mark();
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			if (index >= count) {
				count = stage.fill(batch);
				index = 0;
				if (count == 0) {
					close();
					return false;
				}
			}
			batch.copyToRow(batch.selection[index++], row.slots);
			// The slots were overwritten wholesale, so the bound mask is recomputed.
			row.recomputeBoundMask();
			return true;
		}

		@Override
		public void close() {
			if (closed) {
				return;
			}
			closed = true;
			Throwable failure = null;
			try {
				stage.close();
			} catch (RuntimeException | Error e) {
				failure = e;
			}
			if (arena != null) {
				try {
					arena.reset();
				} catch (RuntimeException | Error e) {
					failure = recordFailure(failure, e);
				}
			}
			// Close restores the row state captured at construction.
			row.rollback(entryMark);
			System.arraycopy(entrySlots, 0, row.slots, 0, entrySlots.length);
			row.recomputeBoundMask();
			throwFailure(failure);
		}
	}

	private static Throwable recordFailure(Throwable first, Throwable next) {
		if (first == null) {
			return next;
		}
		if (first != next) {
			first.addSuppressed(next);
		}
		return first;
	}

	private static void throwFailure(Throwable failure) {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure != null) {
			throw (Error) failure;
		}
	}
}
