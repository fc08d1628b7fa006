/*
 * Builds and serves an in-memory set of the root identifiers of one plane of an adjacency index,
 * together with each root's summed quad count. build first runs a RootMerge pass that only gathers
 * per-type statistics. Layout then sizes every array and picks a bitmap or a sorted id array for
 * each type against the byte limit. After the memory account is charged, a second RootMerge pass
 * fills those arrays. From then on contains, Cursor and the intersection helpers only read the
 * arrays, and close releases a lazily built DatatypeSummary together with the synopsis's own
 * charge.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;

import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Immutable complete node-domain membership over one immutable base adjacency plane. Dense identifier spans
 * materialize a presence bitmap, sparse identifier spans materialize sorted identifiers without a presence bitmap.
 * Membership requires only one binary search or bit probe.
 *
 * <p>
 * The synopsis is built only under the caller's materialized-memory budget, from exact key-domain statistics
 * collected in a first unsigned-ordered pass, so every array is exactly sized before the second pass fills it. Each
 * root's positive quad multiplicity is stored as an unsigned variable-length value, in root order.
 * </p>
 */
final class LmdbNodeDomainSynopsis implements NativeLmdbQuerySource.NodeDomainSynopsis, AutoCloseable {

	/**
	 * Type codes from ValueIds.getIdType are held in per-type arrays indexed 0 to 63; contains
	 * treats any code outside that range as absent.
	 */
	private static final int TYPE_SLOTS = 64;
	/**
	 * Keeps the low 56 bits of ValueIds.getValue, so dense offsets and spans are computed on that
	 * masked ordinal.
	 */
	private static final long VALUE_MASK = 0xFFFFFFFFFFFFFFL;
	// a dense span may cover at most this multiple of the type's cardinality
	private static final int MAX_SPAN_TO_CARDINALITY = 16;
	/**
	 * Number of type 2 literals gathered before one LiteralDatatypeLookup call, which bounds the
	 * three batch buffers of DatatypeSummary.build.
	 */
	private static final int LITERAL_HEADER_BATCH_SIZE = 8192;
	/**
	 * Per-array header cost assumed by arrayBytes when modeling memory; it is an estimate, not a
	 * measured size.
	 */
	private static final int OBJECT_HEADER_BYTES = 16;
	/**
	 * Written only by Layout.select, with either the size breakdown or an overflow note; the early
	 * null returns in build leave the previous text in place.
	 */
	private static volatile String lastBuildDiagnostic = "not attempted";

	@FunctionalInterface
	interface LiteralDatatypeLookup {

		/**
		 * Resolve datatype identifiers of a batch of literals into a preallocated result buffer and return the number
		 * of resolved entries. A result is {@code -1} when the literal's datatype reference is unavailable.
		 */
		int lookup(long[] literalIds, int literalOffset, int length, long[] datatypeIds, int datatypeOffset)
				throws IOException;
	}

	/**
	 * Per type, the masked ordinal that bit 0 of the dense bitmap stands for; it is left 0 for
	 * types with no roots.
	 */
	private final long[] firstOrdinals;
	/**
	 * A non-zero span marks a type as dense. Every present type has a span of at least 1, so 0 can
	 * only mean sparse or empty.
	 */
	private final int[] spans;
	/**
	 * Exact per-type root counts from the first pass; fill and Cursor rely on them to know where
	 * each type ends.
	 */
	private final int[] cardinalities;
	private final long[][] densePresence;
	/**
	 * Per type, the varint multiplicities of its roots back to back, in the same order Cursor
	 * visits the roots, because Cursor decodes them strictly in sequence.
	 */
	private final byte[][] encodedMultiplicities;
	/**
	 * Sorted in unsigned order because they are copied in RootMerge order; unsignedBinarySearch
	 * depends on that.
	 */
	private final long[][] sparseIds;
	/**
	 * Double roots are kept apart from the per-type slots and are always looked up by binary
	 * search.
	 */
	private final long[] doubleIds;
	private final byte[] encodedDoubleMultiplicities;
	private final long cardinality;
	private final LmdbAdjacencyMemoryAccount.Charge charge;
	/**
	 * Guarded by the synchronized datatypeSummary method.
	 */
	private DatatypeSummary datatypeSummary;
	private boolean datatypeSummaryRefused;

	private LmdbNodeDomainSynopsis(long[] firstOrdinals, int[] spans, int[] cardinalities, long[][] densePresence,
			byte[][] encodedMultiplicities, long[][] sparseIds, long[] doubleIds,
			byte[] encodedDoubleMultiplicities, long cardinality, LmdbAdjacencyMemoryAccount.Charge charge) {
		this.firstOrdinals = firstOrdinals;
		this.spans = spans;
		this.cardinalities = cardinalities;
		this.densePresence = densePresence;
		this.encodedMultiplicities = encodedMultiplicities;
		this.sparseIds = sparseIds;
		this.doubleIds = doubleIds;
		this.encodedDoubleMultiplicities = encodedDoubleMultiplicities;
		this.cardinality = cardinality;
		this.charge = charge;
	}

	/**
	 * Build a synopsis over one complete base snapshot, or return null when the modeled size exceeds
	 * {@code maximumBytes}, the memory account refuses the charge, or the size computation overflows.
	 */
	static LmdbNodeDomainSynopsis build(LmdbInMemoryAdjacencyIndex base, int plane,
			LmdbAdjacencyMemoryAccount account, long maximumBytes) {
		// A plane outside 0..3 or a non-positive limit returns null before any pass over the index
		// is made.
		Objects.requireNonNull(base, "base");
		Objects.requireNonNull(account, "account");
		if (plane < 0 || plane >= 4 || maximumBytes <= 0L) {
			return null;
		}
		try {
			// The first pass makes the array sizes exact, so fill never needs to grow an array.
			Statistics statistics = collectStatistics(base, plane);
			// Overflow while modeling is caught inside select, so a null here means the size is
			// too large or did not fit in an int.
			Layout layout = Layout.select(statistics, maximumBytes);
			if (layout == null) {
				return null;
			}
			LmdbAdjacencyMemoryAccount.Charge charge = account
					.tryCharge(LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS, layout.modeledBytes);
			if (charge == null) {
				return null;
			}
			try {
				// If allocation or fill fails, for example with IllegalStateException because the
				// counts changed between passes, the charge is released and the failure is
				// rethrown.
				LmdbNodeDomainSynopsis synopsis = layout.allocate(charge);
				synopsis.fill(base, plane);
				return synopsis;
			} catch (RuntimeException | Error failure) {
				charge.close();
				throw failure;
			}
		} catch (ArithmeticException refused) {
			return null;
		}
	}

	/**
	 * Returns the diagnostic of the most recent build attempt.
	 */
	static String lastBuildDiagnostic() {
		return lastBuildDiagnostic;
	}

	@Override
	public long cardinality() {
		return cardinality;
	}

	@Override
	public boolean contains(long rootId) {
		if (ValueIds.isDouble(rootId)) {
			return unsignedBinarySearch(doubleIds, rootId) >= 0;
		}
		int type = ValueIds.getIdType(rootId);
		if (type < 0 || type >= TYPE_SLOTS || cardinalities[type] == 0) {
			return false;
		}
		if (spans[type] != 0) {
			// The subtraction can go negative for ordinals below the span. The range check before
			// bitIsSet keeps the probe inside the bitmap.
			long offset = valueOrdinal(rootId) - firstOrdinals[type];
			return offset >= 0L && offset < spans[type] && bitIsSet(densePresence[type], offset);
		}
		return unsignedBinarySearch(sparseIds[type], rootId) >= 0;
	}

	@Override
	public long intersectionCardinality(NativeLmdbQuerySource.NodeDomainPresence other) {
		// Hands over the raw arrays so that the presence side can walk them directly; -1 tells the
		// caller that no count is available for other presence kinds.
		if (other instanceof LmdbNodeDomainPresence presence) {
			return presence.intersectionCardinality(firstOrdinals, spans, densePresence, sparseIds, doubleIds);
		}
		return -1L;
	}

	@Override
	public NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor cursor() {
		return new Cursor();
	}

	@Override
	public NativeLmdbQuerySource.NodeDomainIntersection intersection(NativeLmdbQuerySource.NodeDomainPresence other) {
		if (other == this) {
			return LmdbNodeDomainIntersection.create(this, this);
		}
		if (other instanceof LmdbNodeDomainSynopsis synopsis) {
			return LmdbNodeDomainIntersection.create(this, synopsis);
		}
		if (other instanceof LmdbNodeDomainPresence presence) {
			return LmdbNodeDomainIntersection.create(this, presence);
		}
		return null;
	}

	/**
	 * These accessors return the internal arrays themselves, not copies, so callers must treat
	 * them as read-only.
	 */
	long[] intersectionFirstOrdinals() {
		return firstOrdinals;
	}

	int[] intersectionSpans() {
		return spans;
	}

	long[][] intersectionDensePresence() {
		return densePresence;
	}

	long[][] intersectionSparseIds() {
		return sparseIds;
	}

	long[] intersectionDoubleIds() {
		return doubleIds;
	}

	@Override
	public void close() {
		if (datatypeSummary != null) {
			datatypeSummary.close();
			datatypeSummary = null;
		}
		charge.close();
	}

	/**
	 * Builds once and then returns this snapshot's datatype summary, or null when the build was refused; a refusal is
	 * remembered.
	 */
	synchronized NativeLmdbQuerySource.DatatypeSummary datatypeSummary(LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer, LmdbAdjacencyMemoryAccount account,
			long maximumBytes)
			throws IOException {
		if (datatypeSummary != null) {
			return datatypeSummary;
		}
		// A non-positive limit returns null without marking a refusal, so a later call with a
		// positive limit can still build. An IOException from the build also leaves the flag
		// unset.
		if (datatypeSummaryRefused || maximumBytes <= 0L) {
			return null;
		}
		DatatypeSummary built = DatatypeSummary.build(this, lookup, observer, account, maximumBytes);
		if (built == null) {
			datatypeSummaryRefused = true;
			return null;
		}
		datatypeSummary = built;
		return built;
	}

	private void fill(LmdbInMemoryAdjacencyIndex base, int plane) {
		// Per-type write cursors: positions counts the roots seen so far, and multiplicityOffsets
		// is the next free byte in that type's varint array.
		int[] positions = new int[TYPE_SLOTS];
		int[] multiplicityOffsets = new int[TYPE_SLOTS];
		int doublePosition = 0;
		int doubleMultiplicityOffset = 0;
		RootMerge roots = new RootMerge(base, plane);
		// RootMerge yields roots in unsigned ascending order, which keeps sparseIds and doubleIds
		// sorted without any extra sort.
		while (roots.advance()) {
			long rootId = roots.rootId();
			long multiplicity = roots.quadMultiplicity();
			if (ValueIds.isDouble(rootId)) {
				doubleIds[doublePosition] = rootId;
				doubleMultiplicityOffset = writeUnsignedVarLong(encodedDoubleMultiplicities,
						doubleMultiplicityOffset, multiplicity);
				doublePosition++;
				continue;
			}
			int type = ValueIds.getIdType(rootId);
			// The position is still counted for dense types, even though they only set a bit, so
			// the count check after the loop covers both layouts.
			int position = positions[type]++;
			if (spans[type] != 0) {
				// The offset is at least 0 and below the span, because firstOrdinals and the span
				// came from the minimum and maximum seen over the same roots.
				long offset = valueOrdinal(rootId) - firstOrdinals[type];
				setBit(densePresence[type], offset);
			}
			else {
				sparseIds[type][position] = rootId;
			}
			multiplicityOffsets[type] = writeUnsignedVarLong(encodedMultiplicities[type],
					multiplicityOffsets[type], multiplicity);
		}
		// Both the root count and the exact encoded byte length must match the first pass; a
		// mismatch means the two passes saw different data.
		if (doublePosition != doubleIds.length || doubleMultiplicityOffset != encodedDoubleMultiplicities.length) {
			throw new IllegalStateException(
					"double root cardinality changed between immutable synopsis passes");
		}
		for (int type = 0; type < TYPE_SLOTS; type++) {
			// Empty types are skipped in the byte check because their multiplicity array is null.
			if (positions[type] != cardinalities[type]
					|| cardinalities[type] != 0
							&& multiplicityOffsets[type] != encodedMultiplicities[type].length) {
				throw new IllegalStateException(
						"root cardinality changed between immutable synopsis passes for type " + type);
			}
		}
	}

	private static Statistics collectStatistics(LmdbInMemoryAdjacencyIndex base, int plane) {
		Statistics statistics = new Statistics();
		RootMerge roots = new RootMerge(base, plane);
		while (roots.advance()) {
			statistics.observe(roots.rootId(), roots.quadMultiplicity());
		}
		return statistics;
	}

	private static long valueOrdinal(long id) {
		return ValueIds.getValue(id) & VALUE_MASK;
	}

	/**
	 * Number of 7-bit groups in the value. For 300, which needs 9 bits, (9 + 6) / 7 = 2 bytes.
	 * Zero or negative multiplicities are rejected, because every root must carry at least one
	 * quad.
	 */
	private static int unsignedVarLongBytes(long value) {
		if (value <= 0L) {
			throw new IllegalArgumentException("multiplicity must be positive: " + value);
		}
		// Math.max also returns 1 for any value that has at least one bit set.
		return Math.max(1, (64 - Long.numberOfLeadingZeros(value) + 6) / 7);
	}

	private static int bitsRequired(long value) {
		return 64 - Long.numberOfLeadingZeros(value);
	}

	/**
	 * Writes low 7-bit groups first, with bit 7 set on every byte except the last. For 300 it
	 * writes 0xAC and then 0x02, and returns the offset just past them.
	 */
	private static int writeUnsignedVarLong(byte[] target, int offset, long value) {
		while ((value & ~0x7FL) != 0L) {
			target[offset++] = (byte) (value | 0x80L);
			value >>>= 7;
		}
		target[offset++] = (byte) value;
		return offset;
	}

	private static long bitmapArrayBytes(long entries) {
		return arrayBytes(bitmapWordCount(entries), Long.BYTES);
	}

	private static int bitmapWordCount(long entries) {
		// Rounds up to whole 64-bit words. For example 130 entries give (130 + 63) / 64 = 3 words.
		return Math.toIntExact(Math.addExact(entries, 63L) / 64L);
	}

	private static void setBit(long[] words, long index) {
		// The upper bits of the index pick the word and the low 6 bits pick the bit; toIntExact
		// fails instead of wrapping on an index that is too large.
		words[Math.toIntExact(index >>> 6)] |= 1L << ((int) index & 63);
	}

	private static boolean bitIsSet(long[] words, long index) {
		return (words[Math.toIntExact(index >>> 6)] & (1L << ((int) index & 63))) != 0L;
	}

	/**
	 * Returns the index of the match, or -1 when it is absent. The array must be sorted by
	 * Long.compareUnsigned, and an empty array returns -1 at once.
	 */
	private static int unsignedBinarySearch(long[] values, long target) {
		int low = 0;
		int high = values.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int comparison = Long.compareUnsigned(values[mid], target);
			if (comparison < 0) {
				low = mid + 1;
			}
			else if (comparison > 0) {
				high = mid - 1;
			}
			else {
				return mid;
			}
		}
		return -1;
	}

	/**
	 * Modeled array size: a header plus length times width, rounded up to 8 bytes. Three longs
	 * give 16 + 24 = 40, and five bytes give 21, which rounds to 24.
	 */
	private static long arrayBytes(long length, long width) {
		return align8(Math.addExact(OBJECT_HEADER_BYTES,
				Math.multiplyExact(length, width)));
	}

	private static long align8(long bytes) {
		// Adds 7 and clears the low three bits. For example 21 becomes 24, while 40 stays 40.
		return Math.addExact(bytes, 7L) & ~7L;
	}

	/**
	 * Walks the types in ascending code and, within each type, its roots in ascending bitmap
	 * offset or array order, then emits all double roots last. Multiplicities are decoded in step
	 * with that walk.
	 */
	private final class Cursor
			implements
				NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor {

		private int type;
		private int position;
		private int multiplicityOffset;
		private int doublePosition;
		private int doubleMultiplicityOffset;
		private long rootId;
		private long multiplicity;

		@Override
		public boolean next() {
			while (type < TYPE_SLOTS) {
				if (spans[type] != 0) {
					// Skips clear bits one by one, so a dense type costs time proportional to its
					// span, not to its root count.
					while (position < spans[type]) {
						int densePosition = position++;
						if (bitIsSet(densePresence[type], densePosition)) {
							// Rebuilds the id from the type and the ordinal. This gives the same
							// id only when the id holds nothing beyond those two and the masked
							// value.
							rootId = ValueIds.createId(type, firstOrdinals[type] + densePosition);
							multiplicity = readMultiplicity(encodedMultiplicities[type], false);
							return true;
						}
					}
				}
				else if (position < cardinalities[type]) {
					rootId = sparseIds[type][position];
					multiplicity = readMultiplicity(encodedMultiplicities[type], false);
					position++;
					return true;
				}
				type++;
				// Both per-type offsets restart at 0 because every type has its own multiplicity
				// array.
				position = 0;
				multiplicityOffset = 0;
			}
			if (doublePosition < doubleIds.length) {
				rootId = doubleIds[doublePosition];
				multiplicity = readMultiplicity(encodedDoubleMultiplicities, true);
				doublePosition++;
				return true;
			}
			return false;
		}

		/**
		 * Decodes one varint and moves the matching offset forward. A byte that is not negative as
		 * a signed byte has its top bit clear, so it ends the value.
		 */
		private long readMultiplicity(byte[] source, boolean doubles) {
			int offset = doubles ? doubleMultiplicityOffset : multiplicityOffset;
			long value = 0L;
			for (int shift = 0;; shift += 7) {
				byte next = source[offset++];
				value |= (long) (next & 0x7F) << shift;
				if (next >= 0) {
					break;
				}
			}
			if (doubles) {
				doubleMultiplicityOffset = offset;
			}
			else {
				multiplicityOffset = offset;
			}
			return value;
		}

		@Override
		public long rootId() {
			return rootId;
		}

		@Override
		public long quadMultiplicity() {
			return multiplicity;
		}
	}

	private static final class Statistics {

		/**
		 * Starts at Long.MAX_VALUE, which the constructor sets, so the first Math.min for a type
		 * takes the observed ordinal.
		 */
		final long[] minimumOrdinals = new long[TYPE_SLOTS];
		final long[] maximumOrdinals = new long[TYPE_SLOTS];
		final long[] cardinalities = new long[TYPE_SLOTS];
		final long[] maximumMultiplicities = new long[TYPE_SLOTS];
		/**
		 * The exact total of varint lengths, later used as the length of each type's multiplicity
		 * array.
		 */
		final long[] encodedMultiplicityBytes = new long[TYPE_SLOTS];
		long doubleCardinality;
		long maximumDoubleMultiplicity;
		long encodedDoubleMultiplicityBytes;
		long cardinality;

		Statistics() {
			Arrays.fill(minimumOrdinals, Long.MAX_VALUE);
		}

		void observe(long rootId, long multiplicity) {
			// The non-positive check runs before any counter changes, so a rejected root leaves
			// the statistics unchanged.
			if (multiplicity <= 0L) {
				throw new IllegalStateException(
						"root with non-positive quad multiplicity: " + multiplicity);
			}
			cardinality = Math.addExact(cardinality, 1L);
			if (ValueIds.isDouble(rootId)) {
				doubleCardinality = Math.addExact(doubleCardinality, 1L);
				maximumDoubleMultiplicity = Math.max(maximumDoubleMultiplicity, multiplicity);
				encodedDoubleMultiplicityBytes = Math.addExact(encodedDoubleMultiplicityBytes,
						unsignedVarLongBytes(multiplicity));
				return;
			}
			int type = ValueIds.getIdType(rootId);
			long ordinal = valueOrdinal(rootId);
			minimumOrdinals[type] = Math.min(minimumOrdinals[type], ordinal);
			maximumOrdinals[type] = Math.max(maximumOrdinals[type], ordinal);
			cardinalities[type] = Math.addExact(cardinalities[type], 1L);
			maximumMultiplicities[type] = Math.max(maximumMultiplicities[type], multiplicity);
			encodedMultiplicityBytes[type] = Math.addExact(encodedMultiplicityBytes[type],
					unsignedVarLongBytes(multiplicity));
		}
	}

	/**
	 * Groups every root by datatype: one group for all doubles, one per inline literal type, one
	 * per core datatype tag, and one per referenced datatype id. Each group keeps one
	 * representative root and the summed quad multiplicity.
	 */
	private static final class DatatypeSummary
			implements
				NativeLmdbQuerySource.DatatypeSummary,
				AutoCloseable {

		/**
		 * The default value of a new byte array, so every group that is not referenced reads as
		 * INLINE without being written.
		 */
		private static final byte INLINE = 0;
		private static final byte REFERENCED = 1;

		private final long[] representativeIds;
		private final long[] datatypeIds;
		private final long[] multiplicities;
		private final byte[] kinds;
		private final LmdbAdjacencyMemoryAccount.Charge charge;

		private DatatypeSummary(long[] representativeIds, long[] datatypeIds, long[] multiplicities, byte[] kinds,
				LmdbAdjacencyMemoryAccount.Charge charge) {
			this.representativeIds = representativeIds;
			this.datatypeIds = datatypeIds;
			this.multiplicities = multiplicities;
			this.kinds = kinds;
			this.charge = charge;
		}

		static DatatypeSummary build(LmdbNodeDomainSynopsis roots, LiteralDatatypeLookup lookup,
				NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer, LmdbAdjacencyMemoryAccount account,
				long maximumBytes)
				throws IOException {
			// Build makes one pass over the synopsis Cursor and returns null without charging
			// anything if it meets a type it does not handle, a core literal with no usable
			// datatype, or a literal whose datatype cannot be resolved.
			long[] inlineMultiplicities = new long[TYPE_SLOTS];
			long[] inlineRepresentatives = new long[TYPE_SLOTS];
			long[] coreReferenceMultiplicities = new long[64];
			long[] coreReferenceRepresentatives = new long[64];
			long doubleMultiplicity = 0L;
			long doubleRepresentative = 0L;
			Map<Long, ReferencedAccumulator> referenced = new HashMap<>();
			long[] literalIds = new long[LITERAL_HEADER_BATCH_SIZE];
			long[] literalMultiplicities = new long[LITERAL_HEADER_BATCH_SIZE];
			long[] literalDatatypeIds = new long[LITERAL_HEADER_BATCH_SIZE];
			int literalCount = 0;
			NativeLmdbQuerySource.NodeDomainSynopsis.RootCursor cursor = roots.cursor();
			while (cursor.next()) {
				long id = cursor.rootId();
				long multiplicity = cursor.quadMultiplicity();
				if (ValueIds.isDouble(id)) {
					doubleMultiplicity = Math.addExact(doubleMultiplicity, multiplicity);
					// For doubles, inline types and core tags the representative is the last root
					// seen; for referenced datatypes it is the first.
					doubleRepresentative = id;
					continue;
				}
				int type = ValueIds.getIdType(id);
				// Type 5 roots are grouped by their core datatype tag. Tag 0, or a tag that maps
				// to CoreDatatype.NONE, refuses the whole summary.
				if (type == 5) {
					int tag = ValueIds.coreDatatypeTagOfCoreLiteral(id);
					if (tag == 0 || ValueIds.coreDatatypeOfCoreLiteral(id) == CoreDatatype.NONE) {
						return null;
					}
					coreReferenceMultiplicities[tag] = Math
							.addExact(coreReferenceMultiplicities[tag], multiplicity);
					coreReferenceRepresentatives[tag] = id;
				}
				else if (type == 2) {
					literalIds[literalCount] = id;
					literalMultiplicities[literalCount] = multiplicity;
					literalCount++;
					if (literalCount == literalIds.length) {
						if (!collectReferenced(lookup, observer, referenced, literalIds, literalMultiplicities,
								literalDatatypeIds, literalCount)) {
							return null;
						}
						literalCount = 0;
					}
				}
				else if (type >= 16 && type <= 44) {
					inlineMultiplicities[type] = Math.addExact(inlineMultiplicities[type], multiplicity);
					inlineRepresentatives[type] = id;
				}
				else if (type != 1 && type != 3 && type != 4 && type != 0) {
					return null;
				}
			}
			// Flushes the last partial batch. Without this, up to 8191 trailing literals would be
			// left out.
			if (literalCount != 0
					&& !collectReferenced(lookup, observer, referenced, literalIds, literalMultiplicities,
							literalDatatypeIds, literalCount)) {
				return null;
			}
			int groupCount = doubleMultiplicity == 0L ? 0 : 1;
			for (long multiplicity : inlineMultiplicities) {
				groupCount += multiplicity == 0L ? 0 : 1;
			}
			for (long multiplicity : coreReferenceMultiplicities) {
				groupCount += multiplicity == 0L ? 0 : 1;
			}
			groupCount = Math.addExact(groupCount, referenced.size());
			// Modeled cost: the object with five field slots, three long arrays and one byte array
			// of groupCount entries. With 4 groups that is 56 + 3 × 48 + 24 = 224 bytes.
			long modeledBytes = align8(OBJECT_HEADER_BYTES + 5L * Long.BYTES);
			modeledBytes = Math.addExact(modeledBytes, arrayBytes(groupCount, Long.BYTES) * 3L);
			modeledBytes = Math.addExact(modeledBytes, arrayBytes(groupCount, Byte.BYTES));
			if (modeledBytes > maximumBytes) {
				return null;
			}
			LmdbAdjacencyMemoryAccount.Charge charge = account.tryCharge(
					LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS, modeledBytes);
			if (charge == null) {
				return null;
			}
			try {
				long[] representatives = new long[groupCount];
				long[] datatypeIds = new long[groupCount];
				long[] multiplicities = new long[groupCount];
				byte[] kinds = new byte[groupCount];
				// Group order is fixed: the double group, then inline groups by type, then core
				// groups by tag, then referenced groups by unsigned datatype id.
				int position = 0;
				if (doubleMultiplicity != 0L) {
					representatives[position] = doubleRepresentative;
					multiplicities[position] = doubleMultiplicity;
					position++;
				}
				for (int type = 0; type < TYPE_SLOTS; type++) {
					if (inlineMultiplicities[type] != 0L) {
						representatives[position] = inlineRepresentatives[type];
						multiplicities[position] = inlineMultiplicities[type];
						position++;
					}
				}
				// Tag 0 is skipped because a tag of 0 already refused the build, so that slot is
				// always 0.
				for (int tag = 1; tag < coreReferenceMultiplicities.length; tag++) {
					if (coreReferenceMultiplicities[tag] != 0L) {
						representatives[position] = coreReferenceRepresentatives[tag];
						multiplicities[position] = coreReferenceMultiplicities[tag];
						position++;
					}
				}
				long[] referencedIds = new long[referenced.size()];
				int referencedPosition = 0;
				for (long datatypeId : referenced.keySet()) {
					referencedIds[referencedPosition++] = datatypeId;
				}
				// HashMap iteration order is not defined, so the ids are sorted to give a stable
				// group order.
				sortUnsigned(referencedIds);
				for (long datatypeId : referencedIds) {
					ReferencedAccumulator accumulator = referenced.get(datatypeId);
					representatives[position] = accumulator.representativeId;
					datatypeIds[position] = datatypeId;
					multiplicities[position] = accumulator.multiplicity;
					kinds[position] = REFERENCED;
					position++;
				}
				// A mismatch here would mean the counted groups and the written groups differ.
				if (position != groupCount) {
					throw new IllegalStateException(
							"datatype group count changed during immutable summary build");
				}
				return new DatatypeSummary(representatives, datatypeIds, multiplicities, kinds, charge);
			} catch (RuntimeException | Error failure) {
				charge.close();
				throw failure;
			}
		}

		/**
		 * Resolves one batch and adds each literal's multiplicity to its datatype's accumulator.
		 * It returns false when the lookup resolves fewer or more than length entries, or when any
		 * entry is -1.
		 */
		private static boolean collectReferenced(LiteralDatatypeLookup lookup,
				NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer,
				Map<Long, ReferencedAccumulator> referenced,
				long[] literalIds, long[] literalMultiplicities, long[] datatypeIds, int length)
				throws IOException {
			if (lookup.lookup(literalIds, 0, length, datatypeIds, 0) != length) {
				return false;
			}
			// A batch counts as uniform when every entry equals the first and the first is not -1.
			// The observer hears this before the -1 check below can reject the batch.
			long uniformDatatype = datatypeIds[0];
			boolean uniform = uniformDatatype != -1L;
			for (int i = 1; uniform && i < length; i++) {
				uniform = datatypeIds[i] == uniformDatatype;
			}
			if (observer != null) {
				observer.literalHeaderBatch(uniform);
			}
			for (int index = 0; index < length; index++) {
				long datatypeId = datatypeIds[index];
				if (datatypeId == -1L) {
					return false;
				}
				ReferencedAccumulator accumulator = referenced.get(datatypeId);
				if (accumulator == null) {
					accumulator = new ReferencedAccumulator(literalIds[index]);
					referenced.put(datatypeId, accumulator);
				}
				accumulator.multiplicity = Math
						.addExact(accumulator.multiplicity, literalMultiplicities[index]);
			}
			return true;
		}

		/**
		 * Insertion sort by Long.compareUnsigned. Its cost grows with the square of the number of
		 * distinct referenced datatypes.
		 */
		private static void sortUnsigned(long[] values) {
			for (int i = 1; i < values.length; i++) {
				long value = values[i];
				int position = i;
				while (position > 0 && Long.compareUnsigned(values[position - 1], value) > 0) {
					values[position] = values[position - 1];
					position--;
				}
				values[position] = value;
			}
		}

		@Override
		public NativeLmdbQuerySource.DatatypeSummary.GroupCursor cursor() {
			return new NativeLmdbQuerySource.DatatypeSummary.GroupCursor() {
				// Starts before the first group, so the first call to next lands on index 0. The
				// accessors are only valid after next has returned true.
				private int position = -1;

				@Override
				public boolean next() {
					return ++position < multiplicities.length;
				}

				@Override
				public long representativeId() {
					return representativeIds[position];
				}

				@Override
				public long datatypeId() {
					return datatypeIds[position];
				}

				@Override
				public boolean referenced() {
					return kinds[position] == REFERENCED;
				}

				@Override
				public long quadMultiplicity() {
					return multiplicities[position];
				}
			};
		}

		@Override
		public void close() {
			charge.close();
		}
	}

	private static final class ReferencedAccumulator {

		final long representativeId;
		long multiplicity;

		private ReferencedAccumulator(long representativeId) {
			this.representativeId = representativeId;
		}
	}

	/**
	 * Turns the statistics into exact array sizes and a total modeled byte count. For each type it
	 * chooses a dense bitmap when that is allowed and costs no more than a sorted id array.
	 */
	private static final class Layout {

		final Statistics statistics;
		final boolean[] dense = new boolean[TYPE_SLOTS];
		final int[] spans = new int[TYPE_SLOTS];
		final int[] cardinalities = new int[TYPE_SLOTS];
		/**
		 * Bit widths of the largest multiplicities; only the diagnostic uses them.
		 */
		final int[] bits = new int[TYPE_SLOTS];
		final int[] multiplicityBytes = new int[TYPE_SLOTS];
		final int doubleCardinality;
		final int doubleBits;
		final int doubleMultiplicityBytes;
		final long modeledBytes;

		private Layout(Statistics statistics) {
			this.statistics = statistics;
			doubleCardinality = Math.toIntExact(statistics.doubleCardinality);
			doubleBits = doubleCardinality == 0 ? 0
					: bitsRequired(statistics.maximumDoubleMultiplicity);
			doubleMultiplicityBytes = Math.toIntExact(statistics.encodedDoubleMultiplicityBytes);
			// Fixed cost of the synopsis object, plus the 64-entry firstOrdinals, spans and
			// cardinalities arrays, plus the three 64-slot outer arrays, each slot counted as 8
			// bytes.
			long bytes = align8(104L);
			bytes = Math.addExact(bytes, arrayBytes(TYPE_SLOTS, Long.BYTES));
			bytes = Math.addExact(bytes, arrayBytes(TYPE_SLOTS, Integer.BYTES) * 2L);
			bytes = Math.addExact(bytes, arrayBytes(TYPE_SLOTS, Long.BYTES) * 3L);
			for (int type = 0; type < TYPE_SLOTS; type++) {
				long cardinality = statistics.cardinalities[type];
				if (cardinality == 0L) {
					continue;
				}
				cardinalities[type] = Math.toIntExact(cardinality);
				bits[type] = bitsRequired(statistics.maximumMultiplicities[type]);
				multiplicityBytes[type] = Math.toIntExact(statistics.encodedMultiplicityBytes[type]);
				long span = Math.addExact(
						Math.subtractExact(statistics.maximumOrdinals[type],
								statistics.minimumOrdinals[type]),
						1L);
				long denseBytes = Long.MAX_VALUE;
				// Dense is allowed only when the span fits an int and is at most 16 times the
				// cardinality. With 100 roots over a span of 1000, the bitmap costs 144 bytes
				// against 816 for ids, so dense wins; with a span of 2000, sparse is forced.
				if (span <= Integer.MAX_VALUE
						&& span <= Math.multiplyExact(cardinality, MAX_SPAN_TO_CARDINALITY)) {
					denseBytes = Math.addExact(bitmapArrayBytes(span),
							arrayBytes(multiplicityBytes[type], Byte.BYTES));
				}
				long sparseBytes = Math.addExact(arrayBytes(cardinality, Long.BYTES),
						arrayBytes(multiplicityBytes[type], Byte.BYTES));
				// Multiplicity bytes are added to both sides, so the choice comes down to bitmap
				// size against id-array size, and a tie goes to dense.
				dense[type] = denseBytes <= sparseBytes;
				if (dense[type]) {
					// spans is only written for dense types, which keeps the convention that a
					// zero span means sparse.
					spans[type] = Math.toIntExact(span);
					bytes = Math.addExact(bytes, denseBytes);
				}
				else {
					bytes = Math.addExact(bytes, sparseBytes);
				}
			}
			if (doubleCardinality != 0) {
				bytes = Math.addExact(bytes, arrayBytes(doubleCardinality, Long.BYTES));
				bytes = Math.addExact(bytes, arrayBytes(doubleMultiplicityBytes, Byte.BYTES));
			}
			modeledBytes = bytes;
		}

		static Layout select(Statistics statistics, long maximumBytes) {
			try {
				Layout layout = new Layout(statistics);
				lastBuildDiagnostic = layout.diagnostic(maximumBytes);
				// The diagnostic is recorded even when the layout is rejected for size, so callers
				// can see why a build returned null.
				return layout.modeledBytes <= maximumBytes ? layout : null;
			} catch (ArithmeticException refused) {
				lastBuildDiagnostic = "overflow; maximumBytes=" + maximumBytes + "; cardinality="
						+ statistics.cardinality;
				return null;
			}
		}

		private String diagnostic(long maximumBytes) {
			StringBuilder result = new StringBuilder(256)
					.append("cardinality=").append(statistics.cardinality)
					.append("; modeledBytes=").append(modeledBytes)
					.append("; maximumBytes=").append(maximumBytes);
			for (int type = 0; type < TYPE_SLOTS; type++) {
				if (cardinalities[type] == 0) {
					continue;
				}
				result.append("; type=").append(type)
						.append(",cardinality=").append(cardinalities[type])
						.append(",span=")
						.append(statistics.maximumOrdinals[type] - statistics.minimumOrdinals[type] + 1L)
						.append(",bits=").append(bits[type])
						.append(",multiplicityBytes=").append(multiplicityBytes[type])
						.append(",dense=").append(dense[type]);
			}
			if (doubleCardinality != 0) {
				result.append("; doubles=").append(doubleCardinality)
						.append(",bits=").append(doubleBits)
						.append(",multiplicityBytes=").append(doubleMultiplicityBytes);
			}
			return result.toString();
		}

		/**
		 * Allocates arrays only for types that have roots. Empty types keep null inner arrays, and
		 * contains and fill never touch those because of the cardinality checks.
		 */
		LmdbNodeDomainSynopsis allocate(LmdbAdjacencyMemoryAccount.Charge charge) {
			long[] firstOrdinals = new long[TYPE_SLOTS];
			long[][] densePresence = new long[TYPE_SLOTS][];
			byte[][] encodedMultiplicities = new byte[TYPE_SLOTS][];
			long[][] sparseIds = new long[TYPE_SLOTS][];
			for (int type = 0; type < TYPE_SLOTS; type++) {
				if (cardinalities[type] == 0) {
					continue;
				}
				firstOrdinals[type] = statistics.minimumOrdinals[type];
				encodedMultiplicities[type] = new byte[multiplicityBytes[type]];
				if (dense[type]) {
					densePresence[type] = new long[bitmapWordCount(spans[type])];
				}
				else {
					sparseIds[type] = new long[cardinalities[type]];
				}
			}
			long[] doubleIds = new long[doubleCardinality];
			byte[] encodedDoubles = new byte[doubleMultiplicityBytes];
			// spans and cardinalities are cloned, so the synopsis does not share mutable arrays
			// with this Layout.
			return new LmdbNodeDomainSynopsis(
					firstOrdinals, spans.clone(), cardinalities.clone(), densePresence,
					encodedMultiplicities,
					sparseIds, doubleIds, encodedDoubles, statistics.cardinality, charge);
		}
	}

	/**
	 * K-way merge over the per-predicate key cursors of one plane. It turns keys repeated across
	 * predicates into a single root and sums their edge counts into that root's quad multiplicity.
	 */
	private static final class RootMerge {

		private static final Comparator<PlaneCursor> UNSIGNED_KEY_ORDER = (left, right) -> Long
				.compareUnsigned(left.key(), right.key());
		private final PriorityQueue<PlaneCursor> heap;
		private long rootId;
		private long quadMultiplicity;

		RootMerge(LmdbInMemoryAdjacencyIndex base, int plane) {
			int predicates = Math.toIntExact(base.predicateCatalog().size());
			// PriorityQueue rejects an initial capacity below 1, hence the Math.max for an empty
			// predicate catalog.
			heap = new PriorityQueue<>(Math.max(1, predicates), UNSIGNED_KEY_ORDER);
			for (int predicate = 0; predicate < predicates; predicate++) {
				ImmutablePagedQuadCsfIndex.KeyDomain domain = base.keyDomain(predicate, plane);
				if (domain == null || domain.keyCount() == 0L) {
					continue;
				}
				PlaneCursor cursor = new PlaneCursor(domain.cursor());
				// Each cursor is advanced onto its first key before it enters the heap, so key()
				// is valid for every queued cursor.
				if (cursor.advance()) {
					heap.add(cursor);
				}
			}
		}

		boolean advance() {
			if (heap.isEmpty()) {
				return false;
			}
			rootId = heap.peek().key();
			quadMultiplicity = 0L;
			// Drains every cursor sitting on the current key. If key K has 3 edges under one
			// predicate and 5 under another, one root K with multiplicity 8 results. This only
			// merges duplicates correctly when each cursor yields keys in ascending unsigned
			// order.
			do {
				PlaneCursor cursor = heap.remove();
				quadMultiplicity = Math.addExact(quadMultiplicity, cursor.edgeCount());
				if (cursor.advance()) {
					heap.add(cursor);
				}
			} while (!heap.isEmpty() && heap.peek().key() == rootId);
			return true;
		}

		long rootId() {
			return rootId;
		}

		long quadMultiplicity() {
			return quadMultiplicity;
		}
	}

	/**
	 * Thin wrapper so the heap compares and advances the underlying key cursor through one small
	 * type.
	 */
	private static final class PlaneCursor {

		private final ImmutablePagedQuadCsfIndex.KeyCursor cursor;

		PlaneCursor(ImmutablePagedQuadCsfIndex.KeyCursor cursor) {
			this.cursor = cursor;
		}

		boolean advance() {
			return cursor.advance();
		}

		long key() {
			return cursor.key();
		}

		long edgeCount() {
			return cursor.edgeCount();
		}
	}
}
