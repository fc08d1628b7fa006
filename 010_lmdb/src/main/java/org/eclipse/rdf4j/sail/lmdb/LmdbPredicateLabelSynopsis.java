/*
 * Builds a compact map from subject ids to the exact run of values copied from each subject's row
 * in a key domain, and serves those runs back by id. The first pass checks each key's type, tracks
 * per-type minimum, maximum and count of ordinals, and interns each distinct run in a PatternTable
 * under a 1-based code. The footprint is then modeled and charged to the memory account before any
 * packed array is allocated. The second pass replays the domain, looks each run up again and
 * bit-packs its code at the subject's offset within its type. Lookups decode that code into a
 * slice of one flattened value array, and close releases the charge.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Exact immutable label synopsis for immediate subjects of one fixed internal predicate.
 */
final class LmdbPredicateLabelSynopsis implements NativeLmdbQuerySource.LabelSynopsis, AutoCloseable {

	/**
	 * Slots are indexed directly by id type; only types 1, 3 and 4 are ever filled, so every other
	 * slot keeps a span of zero.
	 */
	private static final int TYPE_SLOTS = 5;
	/**
	 * Keeps the low 56 bits of an id's value as the ordinal that places its code.
	 */
	private static final long VALUE_MASK = (1L << 56) - 1L;
	private static final long[] EMPTY_LABELS = new long[0];
	private static final int MAX_SPAN_TO_CARDINALITY = 16;
	/**
	 * Per-object header assumed by the byte model; arrays add their element bytes and each total
	 * is rounded up to 8.
	 */
	private static final int OBJECT_HEADER_BYTES = 16;

	private final long[] firstOrdinals;
	private final int[] spans;
	/**
	 * One word array per type; the code for relative ordinal o starts at bit o * bitsPerCode.
	 */
	private final long[][] packedCodes;
	private final int bitsPerCode;
	private final long codeMask;
	/**
	 * Holds size + 1 entries, so pattern code c spans patternValues from patternOffsets[c - 1] up
	 * to, but not including, patternOffsets[c].
	 */
	private final int[] patternOffsets;
	private final long[] patternValues;
	private final LmdbAdjacencyMemoryAccount.Charge charge;

	private LmdbPredicateLabelSynopsis(long[] firstOrdinals, int[] spans, long[][] packedCodes, int bitsPerCode,
			int[] patternOffsets, long[] patternValues, LmdbAdjacencyMemoryAccount.Charge charge) {
		this.firstOrdinals = firstOrdinals;
		this.spans = spans;
		this.packedCodes = packedCodes;
		this.bitsPerCode = bitsPerCode;
		this.codeMask = (1L << bitsPerCode) - 1L;
		this.patternOffsets = patternOffsets;
		this.patternValues = patternValues;
		this.charge = charge;
	}

	/**
	 * Returns null rather than throwing when the domain does not fit: a non-positive budget, an
	 * empty domain, an unsupported subject type, an empty or oversized run, a short copy, sparse
	 * ordinals, an exceeded budget or a refused charge.
	 */
	static LmdbPredicateLabelSynopsis build(ImmutablePagedQuadCsfIndex.KeyDomain domain,
			LmdbAdjacencyMemoryAccount account, long maximumBytes) {
		Objects.requireNonNull(domain, "domain");
		Objects.requireNonNull(account, "account");
		if (maximumBytes <= 0L || domain.keyCount() <= 0L) {
			return null;
		}

		long[] minimum = new long[TYPE_SLOTS];
		long[] maximum = new long[TYPE_SLOTS];
		long[] cardinality = new long[TYPE_SLOTS];
		Arrays.fill(minimum, Long.MAX_VALUE);
		PatternTable patterns = new PatternTable();
		long[] scratch = new long[8];

		ImmutablePagedQuadCsfIndex.KeyCursor pass = domain.cursor();
		while (pass.advance()) {
			int type = subjectType(pass.key());
			if (type < 0) {
				return null;
			}
			long ordinal = valueOrdinal(pass.key());
			minimum[type] = Math.min(minimum[type], ordinal);
			maximum[type] = Math.max(maximum[type], ordinal);
			cardinality[type]++;

			long run = pass.edgeCount();
			// A run longer than maximumBytes / 8 could not even be copied as longs within the
			// budget.
			if (run <= 0L || run > Integer.MAX_VALUE || run > maximumBytes / Long.BYTES) {
				return null;
			}
			int runLength = (int) run;
			if (scratch.length < runLength) {
				int capacity = growCapacity(scratch.length, runLength);
				if (arrayBytes(capacity, Long.BYTES) > maximumBytes) {
					return null;
				}
				scratch = new long[capacity];
			}
			int copied = pass.copyPairs(0L, runLength, scratch, 0, null, 0);
			// findOrAdd returns 0 only when the pattern would break the budget or the table is
			// full, so 0 aborts the build.
			if (copied != runLength || patterns.findOrAdd(scratch, runLength, maximumBytes) == 0) {
				return null;
			}
		}
		if (patterns.size() == 0) {
			return null;
		}

		// Codes run from 1 to size, with 0 meaning no pattern, so the width must hold size itself;
		// a size of 5 (binary 101) gives 3 bits.
		int bitsPerCode = 32 - Integer.numberOfLeadingZeros(patterns.size());
		if (bitsPerCode <= 0 || bitsPerCode >= 64) {
			return null;
		}

		// Sparse ordinal ranges are rejected: a type's span may exceed its cardinality by at most
		// MAX_SPAN_TO_CARDINALITY times.
		int[] wordCounts = new int[TYPE_SLOTS];
		// Models the synopsis object with 40 bytes of fields, then its per-type ordinal, span and
		// packed-array arrays.
		long modeled = objectBytes(40L);
		modeled = Math.addExact(modeled, arrayBytes(TYPE_SLOTS, Long.BYTES));
		modeled = Math.addExact(modeled, arrayBytes(TYPE_SLOTS, Integer.BYTES));
		modeled = Math.addExact(modeled, arrayBytes(TYPE_SLOTS, Long.BYTES));
		for (int type : new int[] { 1, 3, 4 }) {
			if (cardinality[type] == 0L) {
				continue;
			}
			long span = Math.addExact(Math.subtractExact(maximum[type], minimum[type]), 1L);
			if (span > Integer.MAX_VALUE || span > Math.multiplyExact(cardinality[type], MAX_SPAN_TO_CARDINALITY)) {
				return null;
			}
			// Rounds span * bits up to whole 64-bit words; a span of 10 at 3 bits is 30 bits,
			// which is one word.
			long words = Math.addExact(Math.multiplyExact(span, bitsPerCode), 63L) / 64L;
			modeled = Math.addExact(modeled, arrayBytes(words, Long.BYTES));
			if (modeled > maximumBytes) {
				return null;
			}
			wordCounts[type] = Math.toIntExact(words);
		}
		modeled = Math.addExact(modeled,
				arrayBytes(Math.addExact(patterns.size(), 1L), Integer.BYTES));
		modeled = Math.addExact(modeled, arrayBytes(patterns.valueCount(), Long.BYTES));
		if (modeled > maximumBytes) {
			return null;
		}

		// The charge is held until close; if the second pass fails, the catch below releases it
		// before rethrowing.
		LmdbAdjacencyMemoryAccount.Charge charge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.LABEL_SYNOPSIS, modeled);
		if (charge == null) {
			return null;
		}
		try {
			long[] firsts = new long[TYPE_SLOTS];
			int[] spans = new int[TYPE_SLOTS];
			long[][] packed = new long[TYPE_SLOTS][];
			for (int type : new int[] { 1, 3, 4 }) {
				if (cardinality[type] == 0L) {
					continue;
				}
				firsts[type] = minimum[type];
				spans[type] = Math.toIntExact(Math.addExact(Math.subtractExact(maximum[type], minimum[type]), 1L));
				packed[type] = new long[wordCounts[type]];
			}
			int[] offsets = patterns.offsets();
			long[] values = patterns.flatten();

			// A fresh cursor replays the same domain, so a short copy or a run missing from the
			// table is treated as an illegal state rather than a null result.
			pass = domain.cursor();
			while (pass.advance()) {
				int type = subjectType(pass.key());
				// The first pass already kept edgeCount within int range, so toIntExact fails here
				// only if the row changed.
				int runLength = Math.toIntExact(pass.edgeCount());
				if (scratch.length < runLength) {
					scratch = new long[growCapacity(scratch.length, runLength)];
				}
				int copied = pass.copyPairs(0L, runLength, scratch, 0, null, 0);
				if (copied != runLength) {
					throw new IllegalStateException(
							"fixed-predicate synopsis could not replay a completed CSF row");
				}
				int code = patterns.find(scratch, runLength);
				if (code <= 0) {
					throw new IllegalStateException(
							"fixed-predicate synopsis pattern changed between immutable passes");
				}
				// Subtracting the type's minimum keeps the relative ordinal between 0 and span -
				// 1.
				long ordinal = valueOrdinal(pass.key()) - firsts[type];
				writeCode(packed[type], ordinal, bitsPerCode, code);
			}
			return new LmdbPredicateLabelSynopsis(firsts, spans, packed, bitsPerCode, offsets, values, charge);
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	@Override
	public boolean borrowLabels(long rootId, NativeLmdbQuerySource.NativeAdjacency.NeighborSlice target) {
		Objects.requireNonNull(target, "target");
		int type = subjectType(rootId);
		// Unsupported ids and types with no subjects bind an empty slice; every path returns true.
		if (type < 0 || spans[type] == 0) {
			target.bind(EMPTY_LABELS, 0, 0);
			return true;
		}
		long ordinal = valueOrdinal(rootId) - firstOrdinals[type];
		// Ordinals outside the type's minimum-to-maximum range never had a code written.
		if (ordinal < 0L || ordinal >= spans[type]) {
			target.bind(EMPTY_LABELS, 0, 0);
			return true;
		}
		int code = readCode(packedCodes[type], ordinal, bitsPerCode, codeMask);
		// Zero means no code was written here, as for an id inside the range that did not occur in
		// the domain.
		if (code == 0) {
			target.bind(EMPTY_LABELS, 0, 0);
		} else {
			int start = patternOffsets[code - 1];
			target.bind(patternValues, start, patternOffsets[code] - start);
		}
		return true;
	}

	@Override
	public void close() {
		charge.close();
	}

	private static int subjectType(long id) {
		// Double-encoded ids are rejected before their type bits are read.
		if (ValueIds.isDouble(id)) {
			return -1;
		}
		int type = ValueIds.getIdType(id);
		switch (type) {
		case 1:
		case 3:
		case 4:
			return type;
		default:
			return -1;
		}
	}

	private static long valueOrdinal(long id) {
		return ValueIds.getValue(id) & VALUE_MASK;
	}

	private static void writeCode(long[] words, long ordinal, int bits, int code) {
		// The code starts at bit ordinal * bits, in word bit / 64 at offset bit % 64; ordinal 21
		// at 3 bits gives bit 63, word 0, offset 63.
		long bit = Math.multiplyExact(ordinal, bits);
		int word = Math.toIntExact(bit >>> 6);
		int offset = (int) bit & 63;
		// Codes are ORed in, which relies on the target bits still being zero as in a freshly
		// allocated array.
		words[word] |= ((long) code) << offset;
		// A code crossing a word boundary spills its high bits into the next word; at offset 63
		// with 3 bits, the upper two bits land in bits 0 and 1 of the next word.
		if (offset + bits > 64) {
			words[word + 1] |= (Integer.toUnsignedLong(code) >>> (64 - offset));
		}
	}

	private static int readCode(long[] words, long ordinal, int bits, long mask) {
		long bit = Math.multiplyExact(ordinal, bits);
		int word = Math.toIntExact(bit >>> 6);
		int offset = (int) bit & 63;
		long value = words[word] >>> offset;
		if (offset + bits > 64) {
			// Mirrors writeCode by pulling the spilled high bits back from the next word before
			// masking.
			value |= words[word + 1] << (64 - offset);
		}
		return (int) (value & mask);
	}

	/**
	 * Grows by about half plus one until the requirement is met, for example 8 to 13 to 20; on int
	 * overflow it jumps straight to the required size.
	 */
	private static int growCapacity(int current, int required) {
		int capacity = Math.max(1, current);
		while (capacity < required) {
			int next = capacity + (capacity >>> 1) + 1;
			capacity = next < 0 ? required : next;
		}
		return capacity;
	}

	static long arrayBytes(long length, long width) {
		// For example, five longs give align8(16 + 40) = 56 bytes.
		return align8(Math.addExact(OBJECT_HEADER_BYTES, Math.multiplyExact(length, width)));
	}

	private static long objectBytes(long fields) {
		return align8(Math.addExact(OBJECT_HEADER_BYTES, fields));
	}

	private static long align8(long value) {
		// Adding 7 and clearing the low three bits rounds up to a multiple of 8, so 57 becomes 64.
		return Math.addExact(value, 7L) & ~7L;
	}

	/**
	 * Open-addressing table that interns distinct runs; a code is a 1-based index into patterns,
	 * and 0 in a slot marks it empty.
	 */
	private static final class PatternTable {

		private long[][] patterns = new long[8][];
		private long[] hashes = new long[8];
		/**
		 * The slot count stays a power of two so masking replaces modulo, and is kept more than
		 * twice the size so probing always reaches an empty slot.
		 */
		private int[] slots = new int[16];
		private int size;
		private long valueCount;

		int size() {
			return size;
		}

		long valueCount() {
			return valueCount;
		}

		int findOrAdd(long[] candidate, int length, long maximumBytes) {
			long hash = hash(candidate, length);
			int existing = find(candidate, length, hash);
			if (existing != 0) {
				return existing;
			}

			// Conservative estimate of the table's footprint once this pattern is added.
			long nextValues = Math.addExact(valueCount, (long) length);
			// The estimate counts the flattened values, the pattern and hash arrays at twice the
			// pattern count, and the slot array at four times it.
			long reserve = Math.addExact(arrayBytes(nextValues, Long.BYTES),
					Math.addExact(arrayBytes((long) (size + 1) * 2L, Long.BYTES),
							arrayBytes((long) (size + 1) * 4L, Integer.BYTES)));
			if (reserve > maximumBytes || size == Integer.MAX_VALUE - 1) {
				return 0;
			}
			ensurePatternCapacity(size + 1);
			// Doubling before the load reaches one half keeps probe sequences short and guarantees
			// an empty slot.
			if ((size + 1) * 2 >= slots.length) {
				rehash(slots.length << 1);
			}

			long[] stored = Arrays.copyOf(candidate, length);
			patterns[size] = stored;
			hashes[size] = hash;
			size++;
			valueCount = nextValues;
			// Inserted after the increment, so the stored code is the new 1-based size.
			insert(size, hash);
			return size;
		}

		int find(long[] candidate, int length) {
			return find(candidate, length, hash(candidate, length));
		}

		private int find(long[] candidate, int length, long hash) {
			int mask = slots.length - 1;
			int slot = smear(hash) & mask;
			while (true) {
				int code = slots[slot];
				if (code == 0) {
					return 0;
				}
				long[] stored = patterns[code - 1];
				// Comparing the stored hash and length first avoids most element-by-element
				// comparisons.
				if (hashes[code - 1] == hash && stored.length == length && equals(stored, candidate, length)) {
					return code;
				}
				slot = (slot + 1) & mask;
			}
		}

		int[] offsets() {
			int[] result = new int[size + 1];
			long total = 0L;
			for (int i = 0; i < size; i++) {
				total = Math.addExact(total, patterns[i].length);
				result[i + 1] = Math.toIntExact(total);
			}
			return result;
		}

		long[] flatten() {
			// valueCount is the running sum of stored lengths, so the result is filled exactly.
			long[] result = new long[Math.toIntExact(valueCount)];
			int cursor = 0;
			for (int i = 0; i < size; i++) {
				System.arraycopy(patterns[i], 0, result, cursor, patterns[i].length);
				cursor += patterns[i].length;
			}
			return result;
		}

		private void ensurePatternCapacity(int required) {
			if (required <= patterns.length) {
				return;
			}
			int capacity = growCapacity(patterns.length, required);
			patterns = Arrays.copyOf(patterns, capacity);
			hashes = Arrays.copyOf(hashes, capacity);
		}

		private void rehash(int capacity) {
			slots = new int[capacity];
			for (int code = 1; code <= size; code++) {
				insert(code, hashes[code - 1]);
			}
		}

		private void insert(int code, long hash) {
			int mask = slots.length - 1;
			int slot = smear(hash) & mask;
			while (slots[slot] != 0) {
				slot = (slot + 1) & mask;
			}
			slots[slot] = code;
		}

		private static boolean equals(long[] stored, long[] candidate, int length) {
			for (int i = 0; i < length; i++) {
				if (stored[i] != candidate[i]) {
					return false;
				}
			}
			return true;
		}

		private static long hash(long[] values, int length) {
			// The length seeds the hash, and each value is mixed before a rotate, multiply and
			// add, so element order affects the result.
			long hash = 0x9e3779b97f4a7c15L ^ length;
			for (int i = 0; i < length; i++) {
				long value = values[i];
				value ^= value >>> 33;
				value *= 0xff51afd7ed558ccdL;
				value ^= value >>> 33;
				hash ^= value;
				hash = Long.rotateLeft(hash, 27) * 5L + 0x52dce729L;
			}
			return hash;
		}

		private static int smear(long hash) {
			// Folds the high half into the low half so that masking for small tables still depends
			// on all 64 bits.
			return (int) (hash ^ (hash >>> 32));
		}
	}
}
