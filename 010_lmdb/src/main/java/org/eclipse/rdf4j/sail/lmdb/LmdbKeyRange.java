package org.eclipse.rdf4j.sail.lmdb;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * A key-range hint for an LMDB index scan, given as optional encoded low and exclusive high key bounds.
 * <p>
 * When both bounds are canonical varint prefixes they are decoded and compared field by field; otherwise candidate
 * rows are encoded and compared as unsigned byte keys.
 */
@Experimental
@InternalUseOnly
public final class LmdbKeyRange {

	private final byte[] lowKey;
	private final byte[] highKeyExclusive;
	private final String indexFieldSeq;
	private final int firstVaryingField;
	private final DecodedBounds decodedBounds;

	/**
	 * Create a range whose first varying field is unknown.
	 *
	 * @param lowKey          the inclusive low-key bound, or {@code null} for unbounded.
	 * @param highKeyExclusive the exclusive high-key bound, or {@code null} for unbounded.
	 * @param indexFieldSeq   the field sequence of the index the range targets.
	 */
	public LmdbKeyRange(byte[] lowKey, byte[] highKeyExclusive, String indexFieldSeq) {
		this(lowKey, highKeyExclusive, indexFieldSeq, -1);
	}

	/**
	 * @param lowKey           the inclusive low-key bound, or {@code null} for unbounded.
	 * @param highKeyExclusive the exclusive high-key bound, or {@code null} for unbounded.
	 * @param indexFieldSeq    the field sequence of the index the range targets.
	 * @param firstVaryingField {@code -1} when unknown, otherwise a field ordinal (0 subject, 1 predicate, 2 object,
	 *                          3 context).
	 */
	public LmdbKeyRange(byte[] lowKey, byte[] highKeyExclusive, String indexFieldSeq, int firstVaryingField) {
		this.lowKey = lowKey;
		this.highKeyExclusive = highKeyExclusive;
		this.indexFieldSeq = Objects.requireNonNull(indexFieldSeq, "indexFieldSeq");
		if (firstVaryingField < -1 || firstVaryingField > 3) {
			throw new IllegalArgumentException("invalid first varying field: " + firstVaryingField);
		}
		this.firstVaryingField = firstVaryingField;
		// Bounds longer than 36 bytes are rejected as exceeding the maximum index key length.
		if ((lowKey != null && lowKey.length > 36)
				|| (highKeyExclusive != null && highKeyExclusive.length > 36)) {
			throw new IllegalArgumentException("key bound exceeds maximum index key length");
		}
		long[] decodedLow = decodeCanonicalPrefix(lowKey);
		long[] decodedHigh = decodeCanonicalPrefix(highKeyExclusive);
		// One noncanonical bound drops decoding for both sides, and includes falls back to byte
		// comparison. Two null bounds give DecodedBounds with both prefixes null, which is
		// unbounded.
		this.decodedBounds = (lowKey != null && decodedLow == null) || (highKeyExclusive != null && decodedHigh == null)
				? null
				: new DecodedBounds(decodedLow, decodedHigh);
	}

	public byte[] lowKey() { return lowKey; }
	public byte[] highKeyExclusive() { return highKeyExclusive; }
	public String indexFieldSeq() { return indexFieldSeq; }
	public int firstVaryingField() { return firstVaryingField; }

	DecodedBounds decodedBounds() {
		return decodedBounds;
	}

	boolean usesField(int field) {
		if (decodedBounds == null) {
			// Undecoded bounds may constrain any field, so every field is reported as used.
			return true;
		}
		return prefixUsesField(decodedBounds.lowPrefix, field)
				|| prefixUsesField(decodedBounds.highPrefixExclusive, field);
	}

	/**
	 * Derive root bounds and, when present, root-plus-neighbor bounds for a single predicate scan. A bound whose
	 * predicate differs from the given one disables narrowing for that side.
	 */
	DirectionalBounds directionalBounds(long predicate, boolean outgoing) {
		if (decodedBounds == null) {
			return DirectionalBounds.NONE;
		}
		int rootField = outgoing ? 0 : 2;
		int neighborField = outgoing ? 2 : 0;
		// Narrowing applies only when the first varying field is the root or the neighbor of the
		// scan.
		if (firstVaryingField != rootField && firstVaryingField != neighborField) {
			return DirectionalBounds.NONE;
		}
		long[] low = directionalBound(decodedBounds.lowPrefix, predicate, rootField, neighborField);
		long[] high = directionalBound(decodedBounds.highPrefixExclusive, predicate, rootField, neighborField);
		return low == null && high == null ? DirectionalBounds.NONE : new DirectionalBounds(low, high);
	}

	final static class DirectionalBounds {
		static final DirectionalBounds NONE = new DirectionalBounds(null, null);
		final long[] lowInclusive;
		final long[] highExclusive;

		private DirectionalBounds(long[] lowInclusive, long[] highExclusive) {
			this.lowInclusive = lowInclusive;
			this.highExclusive = highExclusive;
		}
	}

	/**
	 * Test a quad against the bounds. When the bounds are not canonical prefixes, the quad is encoded and compared
	 * as a key.
	 */
	boolean includes(long[] quad) {
		return includes(quad, 0);
	}

	public boolean includes(long[] quad, int offset) {
		if (decodedBounds != null) {
			return decodedBounds.includes(indexFieldSeq, quad, offset);
		}
		byte[] encoded = TripleIndex.encodeKey(indexFieldSeq, quad[offset + 0], quad[offset + 1],
				quad[offset + 2], quad[offset + 3]);
		return (lowKey == null || Arrays.compareUnsigned(encoded, lowKey) >= 0)
				&& (highKeyExclusive == null || Arrays.compareUnsigned(encoded, highKeyExclusive) < 0);
	}

	/**
	 * Conservative selectivity hint in the closed interval [0,1].
	 */
	double selectivityHint() {
		if (lowKey == null && highKeyExclusive == null) return 1.0;
		// Fixed estimates: 1.0 unbounded, 0.25 with both bounds, 0.5 with one.
		if (lowKey != null && highKeyExclusive != null) return 0.25;
		return 0.5;
	}

	/**
	 * Decode a canonical varint prefix of at most four values; malformed or noncanonical bounds yield {@code null}.
	 */
	private static long[] decodeCanonicalPrefix(byte [] raw) {
		if (raw == null) {
			return null;
		}
		var input = ByteBuffer.wrap(raw);
		long[] decoded = new long[4];
		int size = 0;
		try {
			while (input.hasRemaining()) {
				// More than four values cannot be a prefix of a quad key.
				if (size == decoded.length) {
					return null;
				}
				decoded[size++] = Varint.readUnsigned(input);
			}
		} catch (IllegalArgumentException | BufferUnderflowException malformed) {
			return null;
		}
		// Re-encoding and comparing bytes rejects bounds that decode to valid values but are not
		// in canonical form. Field comparison of those could disagree with byte order.
		var canonical = ByteBuffer.allocate(raw.length);
		for (int index = 0; index < size; index++) {
			Varint.writeUnsigned(canonical, decoded[index]);
		}
		return canonical.position() == raw.length && Arrays.equals(raw, canonical.array())
				? Arrays.copyOf(decoded, size)
				: null;
	}

	private boolean prefixUsesField(long[] prefix, int field) {
		if (prefix == null) {
			return false;
		}
		for (int ordinal = 0; ordinal < prefix.length; ordinal++) {
			// indexFieldSeq must name at least as many fields as the prefix holds.
			if (component(indexFieldSeq.charAt(ordinal)) == field) {
				return true;
			}
		}
		return false;
	}

	private long[] directionalBound(long[] prefix, long predicate, int rootField, int neighborField) {
		if (prefix == null) {
			return null;
		}
		int varyingOrdinal = -1;
		int rootOrdinal = -1;
		for (int ordinal = 0; ordinal < prefix.length; ordinal++) {
			int field = component(indexFieldSeq.charAt(ordinal));
			// A bound fixing a different predicate gives no narrowing for that side.
			if (field == 1 && prefix[ordinal] != predicate) {
				return null;
			}
			if (field == rootField) {
				rootOrdinal = ordinal;
			}
			if (field == firstVaryingField) {
				varyingOrdinal = ordinal;
			}
		}
		// The varying field must be the last value in the prefix.
		if (varyingOrdinal < 0 || prefix.length != varyingOrdinal + 1) {
			return null;
		}
		if (firstVaryingField == rootField) {
			return new long[] { prefix[varyingOrdinal] };
		}
		// A neighbor bound needs the root fixed earlier in the prefix and yields {root, neighbor}.
		return firstVaryingField == neighborField && rootOrdinal >= 0 && rootOrdinal < varyingOrdinal
				? new long[] { prefix[rootOrdinal], prefix[varyingOrdinal] }
				: null;
	}

	final static class DecodedBounds {
		private final long[] lowPrefix;
		private final long[] highPrefixExclusive;

		private DecodedBounds(long[] lowPrefix, long[] highPrefixExclusive) {
			this.lowPrefix = lowPrefix;
			this.highPrefixExclusive = highPrefixExclusive;
		}

		private boolean includes(String fieldSequence, long[] quad, int offset) {
			return (lowPrefix == null || compareQuadToPrefix(fieldSequence, quad, offset, lowPrefix) >= 0)
					&& (highPrefixExclusive == null
							|| compareQuadToPrefix(fieldSequence, quad, offset, highPrefixExclusive) < 0);
		}

		private static int compareQuadToPrefix(String fieldSequence, long[] quad, int offset, long[] prefix) {
			for (int ordinal = 0; ordinal < prefix.length; ordinal++) {
				int component = LmdbKeyRange.component(fieldSequence.charAt(ordinal));
				// Unsigned comparison keeps field order consistent with unsigned byte order.
				int compared = Long.compareUnsigned(quad[offset + component], prefix[ordinal]);
				if (compared != 0) {
					return compared;
				}
			}
			// A quad matching the whole prefix sorts after a shorter prefix, as a longer key sorts
			// after its prefix. A two-value low bound equal on both fields returns 1, so the quad
			// is included. The same equality against a high bound excludes it.
			return Integer.compare(4, prefix.length);
		}
	}

	private static int component(char field) {
		return switch (field) {
			case 's' -> 0;
			case 'p' -> 1;
			case 'o' -> 2;
			case 'c' -> 3;
			default -> throw new IllegalArgumentException("unknown index field: " + field);
		};
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof LmdbKeyRange that)) {
			return false;
		}
		// decodedBounds is derived from the other fields, so it is left out of equality and
		// hashing.
		return firstVaryingField == that.firstVaryingField
				&& indexFieldSeq.equals(that.indexFieldSeq)
				&& Arrays.equals(lowKey, that.lowKey)
				&& Arrays.equals(highKeyExclusive, that.highKeyExclusive);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(indexFieldSeq, firstVaryingField);
		result = 31 * result + Arrays.hashCode(lowKey);
		result = 31 * result + Arrays.hashCode(highKeyExclusive);
		return result;
	}

	@Override
	public String toString() {
		return "LmdbKeyRange[" + indexFieldSeq
				+ ", low=" + (lowKey == null ? "-" : lowKey.length + "b")
				+ ", high=" + (highKeyExclusive == null ? "-" : highKeyExclusive.length + "b")
				+ ", firstVaryingField=" + firstVaryingField + "]";
	}
}
