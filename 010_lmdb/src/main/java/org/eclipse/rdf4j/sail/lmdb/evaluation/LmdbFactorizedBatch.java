package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Experimental factorized batch: a set of roots followed by trie-shaped expansion levels.
 * <p>
 * The batch is append-only and reusable: {@link #clear()} discards the current content while retaining all
 * allocations.
 */
@Experimental
public final class LmdbFactorizedBatch {

	/**
	 * Null rows store this value. Only the validity bit, not the value, marks a row as unbound.
	 */
	public static final long UNBOUND = 0L;

	/**
	 * Random-access range provider: {@link #bindSize(long)} positions the reader on the range for {@code key} and
	 * returns its size; the other methods read entries of that range.
	 */
	@Experimental
	public interface RunReader {

		int bindSize(long key);

		long neighborAt(int ordinal);

		/**
		 * Without an override, each entry counts as one row.
		 */
		default long multiplicityAt(int ordinal) {
			return 1L;
		}
	}

	@Experimental
	public interface LongPredicate {

		boolean test(long value);
	}

	@FunctionalInterface
	interface MemoryAccount {

		boolean claim(long deltaBytes);
	}

	/**
	 * Raised when the memory account refuses an allocation of the factorized structure.
	 */
	@Experimental
	public static final class FactorizationRefused extends RuntimeException {

		private static final long serialVersionUID = 1L;

		FactorizationRefused() {
			// No message, no cause, and no suppression or stack trace, so the exception is cheap
			// to throw.
			super(null, null, false, false);
		}
	}

	/**
	 * This account grants every claim.
	 */
	private static final MemoryAccount UNBOUNDED = deltaBytes -> true;

	/** Shared byte budget across roots and levels. */
	private final MemoryAccount memory;

	/** Root identifiers with their multiplicities; only prefix {@link #rootCount} is live. */
	private long[] roots;
	private long[] rootMultiplicity;
	private long[] rootSurvival;
	private int rootCount;

	/** Retained storage for one level per expansion; only prefix {@link #levelCount} is live. */
	private Level[] levels;
	private int levelCount;

	public LmdbFactorizedBatch(int rootCapacity, int levelCapacity) {
		this(rootCapacity, levelCapacity, UNBOUNDED);
	}

	LmdbFactorizedBatch(int rootCapacity, int levelCapacity, MemoryAccount memory) {
		this.memory = memory;
		int rootsCapacity = Math.max(1, rootCapacity);
		int levelsCapacity = Math.max(1, levelCapacity);
		// Each root costs 16 bytes (value plus multiplicity), one survival word per 64 roots, and
		// 8 bytes per level slot. For example, 100 roots and 4 levels claim 1600 + 16 + 32 = 1648
		// bytes.
		long bytes = rootsCapacity * 16L + ((rootsCapacity + 63L) >>> 6) * 8L + levelsCapacity * 8L;
		if (!memory.claim(bytes)) {
			throw new FactorizationRefused();
		}
		this.roots = new long[rootsCapacity];
		this.rootMultiplicity = new long[roots.length];
		this.rootSurvival = new long[(roots.length + 63) >>> 6];
		this.levels = new Level[levelsCapacity];
	}

	/** Discards the current roots and levels while retaining all previous allocations. */
	public void clear() {
		// Claimed bytes are not returned, because the arrays are kept for reuse.
		rootCount = 0;
		levelCount = 0;
	}

	public int rootCount() {
		return rootCount;
	}

	public long rootAt(int ordinal) {
		return roots[ordinal];
	}

	public long rootMultiplicityAt(int ordinal) {
		return rootMultiplicity[ordinal];
	}

	public void addRoot(long value) {
		addRoot(value, 1L);
	}

	public void addRoot(long value, long multiplicity) {
		ensureRoots(rootCount + 1);
		roots[rootCount] = value;
		rootMultiplicity[rootCount] = multiplicity;
		rootCount++;
	}

	public Level level(int ordinal) {
		if (ordinal < 0 || ordinal >= levelCount) {
			throw new IndexOutOfBoundsException(ordinal);
		}
		return levels[ordinal];
	}

	public int levelCount() {
		return levelCount;
	}

	/** Expands the current leaf, or the roots after {@link #clear()}, by one range-reader lookup per live parent. */
	public Level expand(RunReader reader, boolean optional) {
		return expandFused(reader, optional, LmdbNativeSipFilter.ALL, null);
	}

	/**
	 * Expands the current leaf while applying the SIP domain and an optional relocated filter to each candidate.
	 * Rejections are never appended as valid values, so optional expansions keep their null row for parents whose
	 * every candidate was pruned.
	 */
	public Level expandFused(RunReader reader, boolean optional, LmdbNativeSipFilter.Domain sip,
			LongPredicate relocatedFilter) {
		Objects.requireNonNull(reader);
		Objects.requireNonNull(sip);
		int parentCount = levelCount == 0 ? rootCount : levels[levelCount - 1].valueCount;
		// Levels retained after clear() are reused; a new one is allocated only for a slot never
		// filled.
		Level level = levelCount < levels.length ? levels[levelCount] : null;
		if (level == null) {
			level = new Level(parentCount, Math.max(8, parentCount), memory);
			if (levelCount == levels.length) {
				// Doubling adds levels.length slots of 8 bytes each, which is the amount claimed
				// here.
				if (!memory.claim((long) levels.length * Long.BYTES)) {
					throw new FactorizationRefused();
				}
				levels = Arrays.copyOf(levels, levels.length << 1);
			}
			levels[levelCount] = level;
		}
		// The level must be reset before the loop. Reset zeroes offsets[0] as the first range
		// start and clears validity bits left by an earlier use.
		level.reset(parentCount, optional);

		long[] parents = levelCount == 0 ? roots : levels[levelCount - 1].values;
		Level previous = levelCount == 0 ? null : levels[levelCount - 1];
		long rejected = 0L;
		long candidates = 0L;
		long optionalNulls = 0L;
		long flatEquivalent = 0L;
		long multiplicityExtra = 0L;

		for (int parent = 0; parent < parentCount; parent++) {
			long key = parents[parent];
			int rootOrdinal = previous == null ? parent : previous.rootOrdinals[parent];
			long parentMultiplicity = previous == null ? rootMultiplicity[parent] : previous.multiplicities[parent];
			// A null parent is never looked up. An optional level carries it forward as a null
			// child, while a required level gives it an empty range.
			if (previous != null && !previous.validAt(parent)) {
				if (optional) {
					level.append(UNBOUND, parentMultiplicity, rootOrdinal, parent, false);
					optionalNulls++;
					flatEquivalent = saturatedAdd(flatEquivalent, parentMultiplicity);
				}
				// The range end is still recorded for a skipped parent, so the CSR boundaries stay
				// contiguous.
				level.offsets[parent + 1] = level.valueCount;
				continue;
			}

			int size = reader.bindSize(key);
			// A negative size counts as no candidates, and the loop below does not run.
			candidates += Math.max(0, size);
			int before = level.valueCount;
			for (int i = 0; i < size; i++) {
				long value = reader.neighborAt(i);
				if (sip.mayContain(value) && (relocatedFilter == null || relocatedFilter.test(value))) {
					long multiplicity = saturatedMultiply(parentMultiplicity, reader.multiplicityAt(i));
					level.append(value, multiplicity, rootOrdinal, parent, true);
					flatEquivalent = saturatedAdd(flatEquivalent, multiplicity);
					if (multiplicity > 1L) {
						multiplicityExtra = saturatedAdd(multiplicityExtra, multiplicity - 1L);
					}
				} else {
					rejected++;
				}
			}
			// A null row is added both when the range was empty and when every candidate was
			// rejected, so an optional parent always keeps at least one row.
			if (level.valueCount == before && optional) {
				level.append(UNBOUND, parentMultiplicity, rootOrdinal, parent, false);
				optionalNulls++;
				flatEquivalent = saturatedAdd(flatEquivalent, parentMultiplicity);
			}
			level.offsets[parent + 1] = level.valueCount;
		}
		levelCount++;
		LmdbFusedKernelRuntime.recordFactorizedLevel(rootCount, parentCount, candidates, level.valueCount, rejected,
				optionalNulls, flatEquivalent, multiplicityExtra);
		if (rejected > 0L) {
			LmdbFusedKernelRuntime.factorizedRowsAvoided(rejected);
		}
		return level;
	}

	/**
	 * Drops values the domain excludes inside each parent range; null values are kept, and an optional level gets a
	 * null row for every range that became empty.
	 */
	public int applySip(int levelOrdinal, LmdbNativeSipFilter.Domain domain) {
		Level level = level(levelOrdinal);
		// An identity check against ALL skips the pass, since nothing could be dropped.
		if (domain == LmdbNativeSipFilter.ALL) {
			return level.valueCount;
		}
		int originalCount = level.valueCount;
		int out = 0;
		int inputStart = 0;
		for (int parent = 0; parent < level.parentCount; parent++) {
			int parentOut = out;
			int start = inputStart;
			int end = level.offsets[parent + 1];
			// The original range end is carried forward in inputStart because offsets[parent + 1]
			// is overwritten below, and the next parent's start can no longer be read from
			// offsets.
			inputStart = end;
			// Optional empty ranges retain the parent's logical root.
			int parentRoot = start < end ? level.rootOrdinals[start]
					: levelOrdinal == 0 ? parent : levels[levelOrdinal - 1].rootOrdinals[parent];
			long parentMultiplicity = levelOrdinal == 0 ? rootMultiplicity[parent] :
					levels[levelOrdinal - 1].multiplicities[parent];
			// Compaction is in place and out never passes i, so each copy reads a slot before
			// anything overwrites it.
			for (int i = start; i < end; i++) {
				long value = level.values[i];
				boolean valid = level.validAt(i);
				// Null rows survive regardless of the domain; only valid values are tested.
				if (!valid || domain.mayContain(value)) {
					level.copyValue(i, out++);
				}
			}
			if (out == parentOut && level.optional) {
				level.appendAt(out++, UNBOUND, parentMultiplicity, parentRoot, parent, false);
			}
			level.offsets[parent + 1] = out;
		}
		level.valueCount = out;
		long rejected = originalCount - out;
		if (rejected > 0L) {
			LmdbFusedKernelRuntime.factorizedRowsAvoided(rejected);
		}
		return out;
	}

	/**
	 * Keeps valid values accepted by the predicate inside each parent range, optionally restoring an empty range with
	 * null.
	 */
	public int filter(int levelOrdinal, LongPredicate predicate, boolean preserveOptional) {
		Level level = level(levelOrdinal);
		int originalCount = level.valueCount;
		int out = 0;
		int inputStart = 0;
		for (int parent = 0; parent < level.parentCount; parent++) {
			int start = inputStart;
			int end = level.offsets[parent + 1];
			inputStart = end;
			int parentOut = out;
			int parentRoot = start < end ? level.rootOrdinals[start]
					: levelOrdinal == 0 ? parent : levels[levelOrdinal - 1].rootOrdinals[parent];
			long parentMultiplicity = levelOrdinal == 0
					? rootMultiplicity[parent]
					: levels[levelOrdinal - 1].multiplicities[parent];
			for (int i = start; i < end; i++) {
				// Unlike applySip, null rows are dropped here, so preserveOptional decides whether
				// an emptied range gets a fresh null row.
				if (level.validAt(i) && predicate.test(level.values[i])) {
					level.copyValue(i, out++);
				}
			}
			if (out == parentOut && preserveOptional) {
				level.appendAt(out++, UNBOUND, parentMultiplicity, parentRoot, parent, false);
			}
			level.offsets[parent + 1] = out;
		}
		level.valueCount = out;
		long rejected = originalCount - out;
		if (rejected > 0L) {
			LmdbFusedKernelRuntime.factorizedRowsAvoided(rejected);
		}
		return out;
	}

	/** Counts the roots that have at least one valid leaf value, or all roots when nothing was expanded. */
	public long countDistinctRoots() {
		if (levelCount == 0) {
			return rootCount;
		}
		int words = (rootCount + 63) >>> 6;
		// Only the words covering live roots are cleared; words past them are never read.
		Arrays.fill(rootSurvival, 0, words, 0L);
		Level leaf = levels[levelCount - 1];
		for (int ordinal = 0; ordinal < leaf.valueCount; ordinal++) {
			if (leaf.validAt(ordinal)) {
				int root = leaf.rootOrdinals[ordinal];
				// Java masks a long shift count to its low 6 bits, so this sets bit root % 64
				// within word root / 64; for example, root 70 sets bit 6 of word 1.
				rootSurvival[root >>> 6] |= 1L << root;
			}
		}
		long count = 0L;
		for (int word = 0; word < words; word++) {
			count += Long.bitCount(rootSurvival[word]);
		}
		return count;
	}

	/** Saturated flat row count represented by the current trie, instead of materializing those rows. */
	public long sumLeafMultiplicity() {
		if (levelCount == 0) {
			long result = 0L;
			for (int i = 0; i < rootCount; i++) {
				result = saturatedAdd(result, rootMultiplicity[i]);
			}
			return result;
		}
		Level leaf = levels[levelCount - 1];
		long result = 0L;
		for (int i = 0; i < leaf.valueCount; i++) {
			result = saturatedAdd(result, leaf.multiplicities[i]);
		}
		return result;
	}

	/**
	 * Creates a lazy flat-leaf cursor. Each {@link FlatCursor#advance()} represents one materialized row, follows
	 * parent ordinals during upward lookup, and allocates no rows or intermediate collection.
	 */
	public FlatCursor flatCursor() {
		// The runtime is told how many flat rows the cursor represents before iteration starts.
		LmdbFusedKernelRuntime.materializationBoundary(sumLeafMultiplicity());
		return new FlatCursor(this);
	}

	/** Streaming flat-row view over the leaf; ancestors are reached through parent ordinals and never materialized. */
	@Experimental
	public static final class FlatCursor {

		private final LmdbFactorizedBatch batch;
		/**
		 * The cursor starts before the first row, so advance() must be called before any accessor.
		 */
		private int leafOrdinal = -1;

		/**
		 * The cursor reads the batch live, so changes made to the batch after creation are visible
		 * through it.
		 */
		FlatCursor(LmdbFactorizedBatch batch) {
			this.batch = batch;
		}

		public boolean advance() {
			if (batch.levelCount == 0) {
				return ++leafOrdinal < batch.rootCount;
			}
			return ++leafOrdinal < batch.levels[batch.levelCount - 1].valueCount;
		}

		public long root() {
			return batch.levelCount == 0
					? batch.roots[leafOrdinal]
					: batch.roots[batch.levels[batch.levelCount - 1].rootOrdinals[leafOrdinal]];
		}

		public long value(int levelOrdinal) {
			if (levelOrdinal < 0 || levelOrdinal >= batch.levelCount) {
				throw new IndexOutOfBoundsException(levelOrdinal);
			}
			int ordinal = leafOrdinal;
			// The loop walks parent ordinals up from the leaf to the requested level. A null row
			// there yields UNBOUND, and bound() tells it apart.
			for (int level = batch.levelCount - 1; level > levelOrdinal; level--) {
				ordinal = batch.levels[level].parentOrdinals[ordinal];
			}
			return batch.levels[levelOrdinal].values[ordinal];
		}

		public boolean bound(int levelOrdinal) {
			if (levelOrdinal < 0 || levelOrdinal >= batch.levelCount) {
				throw new IndexOutOfBoundsException(levelOrdinal);
			}
			int ordinal = leafOrdinal;
			for (int level = batch.levelCount - 1; level > levelOrdinal; level--) {
				ordinal = batch.levels[level].parentOrdinals[ordinal];
			}
			return batch.levels[levelOrdinal].validAt(ordinal);
		}

		public long multiplicity() {
			return batch.levelCount == 0
					? batch.rootMultiplicity[leafOrdinal]
					: batch.levels[batch.levelCount - 1].multiplicities[leafOrdinal];
		}
	}

	private void ensureRoots(int required) {
		if (required > roots.length) {
			// Growth is 1.5x plus one slot; a capacity of 10 grows to at least 16.
			int size = Math.max(required, roots.length + (roots.length >>> 1) + 1);
			// Only the added root slots and added survival words are claimed, not the whole new
			// arrays.
			long delta = (size - roots.length) * 16L + (((size + 63L) >>> 6) - rootSurvival.length) * 8L;
			if (!memory.claim(delta)) {
				throw new FactorizationRefused();
			}
			roots = Arrays.copyOf(roots, size);
			rootMultiplicity = Arrays.copyOf(rootMultiplicity, size);
			rootSurvival = Arrays.copyOf(rootSurvival, (size + 63) >>> 6);
		}
	}

	private static long saturatedMultiply(long left, long right) {
		// A non-positive multiplicity on either side yields 0.
		if (left <= 0L || right <= 0L) {
			return 0L;
		}
		long result = left * right;
		// left is positive here, so the division is safe. A mismatch means the product wrapped,
		// and the result clamps to Long.MAX_VALUE.
		return result / left == right ? result : Long.MAX_VALUE;
	}

	private static long saturatedAdd(long left, long right) {
		long result = left + right;
		// A wrapped or negative sum clamps to Long.MAX_VALUE; for example, Long.MAX_VALUE + 1
		// yields Long.MAX_VALUE.
		return result >= 0L && Long.compareUnsigned(result, left) >= 0 ? result : Long.MAX_VALUE;
	}

	/** One CSR-compressed trie relation whose parent is the immediately preceding level or root set. */
	@Experimental
	public static final class Level {

		/** Memory budget shared with the owning batch and its sibling levels. */
		private final MemoryAccount memory;
		private int parentCount;
		/** CSR boundaries: parent {@code p} owns {@code offsets[p] <= i < offsets[p + 1]}. */
		private int[] offsets;
		private long[] values;
		private long[] multiplicities;
		private int[] rootOrdinals;
		private int[] parentOrdinals;
		/** Bit per value; absence represents a null (unbound) optional row. */
		private long[] validity;
		private int valueCount;
		private boolean optional;

		Level(int parentCapacity, int valueCapacity, MemoryAccount memory) {
			this.memory = memory;
			int offsetCapacity = Math.max(2, parentCapacity + 1);
			int valuesCapacity = Math.max(1, valueCapacity);
			// Each value costs 24 bytes: 8 for the value, 8 for its multiplicity and 4 each for
			// the root and parent ordinals.
			long bytes = offsetCapacity * Integer.BYTES + (long) valuesCapacity * 24L
					+ ((valuesCapacity + 63L) >>> 6) * 8L;
			if (!memory.claim(bytes)) {
				throw new FactorizationRefused();
			}
			this.offsets = new int[offsetCapacity];
			this.values = new long[valuesCapacity];
			this.multiplicities = new long[values.length];
			this.rootOrdinals = new int[values.length];
			this.parentOrdinals = new int[values.length];
			this.validity = new long[(values.length + 63) >>> 6];
		}

		void reset(int parents, boolean optional) {
			if (offsets.length < parents + 1) {
				// Only the growth of offsets is claimed.
				if (!memory.claim(((long) parents + 1L - offsets.length) * Integer.BYTES)) {
					throw new FactorizationRefused();
				}
				this.offsets = new int[parents + 1];
			} else {
				Arrays.fill(offsets, 0, parents + 1, 0);
			}
			Arrays.fill(validity, 0L);
			this.parentCount = parents;
			this.valueCount = 0;
			this.optional = optional;
		}

		public int parentCount() {
			return parentCount;
		}

		public int valueCount() {
			return valueCount;
		}

		public int start(int parent) {
			return offsets[parent];
		}

		public int end(int parent) {
			return offsets[parent + 1];
		}

		public long valueAt(int ordinal) {
			return values[ordinal];
		}

		public long multiplicityAt(int ordinal) {
			return multiplicities[ordinal];
		}

		public int rootOrdinalAt(int ordinal) {
			return rootOrdinals[ordinal];
		}

		public int parentOrdinalAt(int ordinal) {
			return parentOrdinals[ordinal];
		}

		public boolean validAt(int ordinal) {
			// The shift count is masked to ordinal % 64 and the word is chosen by ordinal / 64, so
			// each value owns exactly one validity bit.
			return (validity[ordinal >>> 6] & (1L << ordinal)) != 0L;
		}

		private void append(long value, long multiplicity, int rootOrdinal, int parentOrdinal, boolean valid) {
			appendAt(valueCount++, value, multiplicity, rootOrdinal, parentOrdinal, valid);
		}

		private void appendAt(int ordinal, long value, long multiplicity, int rootOrdinal, int parentOrdinal,
				boolean valid) {
			ensureValues(ordinal + 1);
			values[ordinal] = value;
			multiplicities[ordinal] = multiplicity;
			rootOrdinals[ordinal] = rootOrdinal;
			parentOrdinals[ordinal] = parentOrdinal;
			setValid(ordinal, valid);
		}

		private void copyValue(int from, int to) {
			values[to] = values[from];
			multiplicities[to] = multiplicities[from];
			rootOrdinals[to] = rootOrdinals[from];
			parentOrdinals[to] = parentOrdinals[from];
			setValid(to, validAt(from));
		}

		private void setValid(int ordinal, boolean valid) {
			long mask = 1L << ordinal;
			int word = ordinal >>> 6;
			if (valid) {
				validity[word] |= mask;
			} else {
				validity[word] &= ~mask;
			}
		}

		private void ensureValues(int required) {
			if (required > values.length) {
				int size = Math.max(required, values.length + (values.length >>> 1) + 1);
				// The claim covers only the added value slots and added validity words.
				long delta = (size - values.length) * 24L + (((size + 63L) >>> 6) - validity.length) * 8L;
				if (!memory.claim(delta)) {
					throw new FactorizationRefused();
				}
				values = Arrays.copyOf(values, size);
				multiplicities = Arrays.copyOf(multiplicities, size);
				rootOrdinals = Arrays.copyOf(rootOrdinals, size);
				parentOrdinals = Arrays.copyOf(parentOrdinals, size);
				validity = Arrays.copyOf(validity, (size + 63) >>> 6);
			}
		}
	}
}
