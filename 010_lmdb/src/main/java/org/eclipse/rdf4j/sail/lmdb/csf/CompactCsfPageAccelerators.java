/*
 * Packs four three-bit index codes into a twelve-bit accelerator descriptor, unpacks them, and
 * derives the byte layout of the accelerator area. Code zero marks an index as absent. The area
 * holds the row radix index first, followed by the neighbour, context-count and context-tail
 * prefix directories in that order, so each offset is the previous offset plus the previous
 * section's size. expectedLength checks the descriptor and the counts before it adds up all four
 * sizes, and returns -1 for any combination it rejects.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

/**
 * Optional search indexes for compact CSF LMDB pages.
 *
 * <p>
 * The header descriptor packs four three-bit codes: the row radix width and the prefix stride shifts for the
 * neighbour, context-count and context-tail directories. Code zero disables the corresponding index.
 * </p>
 */
final class CompactCsfPageAccelerators {

	/**
	 * Bit positions of the four codes, three bits each, which together fill the twelve bits of
	 * DESCRIPTOR_MASK.
	 */
	static final int ROW_RADIX_CODE_SHIFT = 0;
	static final int NEIGHBOR_PREFIX_CODE_SHIFT = 3;
	static final int CONTEXT_COUNT_PREFIX_CODE_SHIFT = 6;
	static final int CONTEXT_TAIL_PREFIX_CODE_SHIFT = 9;
	static final int CODE_MASK = 7;
	static final int DESCRIPTOR_MASK = 0xfff;

	/**
	 * Smallest row radix width a descriptor can encode.
	 */
	static final int MIN_ROW_RADIX_BITS = 4;
	/**
	 * Largest row radix width a descriptor can encode.
	 */
	static final int MAX_ROW_RADIX_BITS = 7;
	/**
	 * Prefix codes 1 to 7 decode to stride shifts 0 to 6.
	 */
	static final int MAX_PREFIX_STRIDE_SHIFT = 6;
	/**
	 * Smallest row count for which a row radix index is allowed.
	 */
	static final int MIN_INDEXED_ROWS = 64;

	private CompactCsfPageAccelerators() {
	}

	static int code(int descriptor, int shift) {
		return (descriptor >>> shift) & CODE_MASK;
	}

	/**
	 * Clears the three bits at shift and then ORs in the code without masking it, so the code must
	 * lie in 0 to 7.
	 */
	static int withCode(int descriptor, int shift, int code) {
		return (descriptor & ~(CODE_MASK << shift)) | (code << shift);
	}

	/**
	 * Widths 4 to 7 map to codes 1 to 4, and 0 means no index. For example, 5 bits gives code 2,
	 * and rowRadixBits turns code 2 back into 5.
	 */
	static int rowRadixCode(int radixBits) {
		return radixBits == 0 ? 0 : radixBits - MIN_ROW_RADIX_BITS + 1;
	}

	/**
	 * Any negative shift disables the directory (code 0). Shift 2 becomes code 3, and
	 * prefixStrideShift turns 3 back into 2.
	 */
	static int prefixCode(int strideShift) {
		return strideShift < 0 ? 0 : strideShift + 1;
	}

	static int rowRadixBits(int descriptor) {
		int code = code(descriptor, ROW_RADIX_CODE_SHIFT);
		return code == 0 ? 0 : MIN_ROW_RADIX_BITS + code - 1;
	}

	static int prefixStrideShift(int descriptor, int descriptorShift) {
		int code = code(descriptor, descriptorShift);
		return code == 0 ? -1 : code - 1;
	}

	/**
	 * Rejects any bit above the twelve-bit field and radix codes 5 to 7, which would decode to
	 * widths above MAX_ROW_RADIX_BITS.
	 */
	static boolean validDescriptor(int descriptor) {
		return (descriptor & ~DESCRIPTOR_MASK) == 0
				&& code(descriptor, ROW_RADIX_CODE_SHIFT) <= MAX_ROW_RADIX_BITS - MIN_ROW_RADIX_BITS + 1
				&& code(descriptor,
						NEIGHBOR_PREFIX_CODE_SHIFT) <= MAX_PREFIX_STRIDE_SHIFT + 1
				&& code(descriptor,
						CONTEXT_COUNT_PREFIX_CODE_SHIFT) <= MAX_PREFIX_STRIDE_SHIFT + 1
				&& code(descriptor, CONTEXT_TAIL_PREFIX_CODE_SHIFT) <= MAX_PREFIX_STRIDE_SHIFT + 1;
	}

	static int rowRadixBytes(int descriptor, int rowCount) {
		int bits = rowRadixBits(descriptor);
		return bits == 0 ? 0 : PackedLongVector.externalSearchRadixBytes(rowCount, bits);
	}

	static int prefixBytes(int descriptor, int descriptorShift, int valueCount) {
		int shift = prefixStrideShift(descriptor, descriptorShift);
		return shift < 0 ? 0 : PackedLongVector.externalPrefixBytes(valueCount, shift);
	}

	static int neighborPrefixOffset(int descriptor, int rowCount) {
		return rowRadixBytes(descriptor, rowCount);
	}

	/**
	 * addExact throws ArithmeticException instead of wrapping when the summed section sizes pass
	 * int range.
	 */
	static int contextCountPrefixOffset(int descriptor, int rowCount, int neighborValueCount) {
		return Math.addExact(neighborPrefixOffset(descriptor, rowCount),
				prefixBytes(descriptor, NEIGHBOR_PREFIX_CODE_SHIFT, neighborValueCount));
	}

	static int contextTailPrefixOffset(int descriptor, int rowCount, int neighborValueCount,
			int contextCountValueCount) {
		return Math.addExact(contextCountPrefixOffset(descriptor, rowCount, neighborValueCount),
				prefixBytes(descriptor, CONTEXT_COUNT_PREFIX_CODE_SHIFT, contextCountValueCount));
	}

	static int expectedLength(int descriptor, int rowCount, int neighborValueCount, int contextCountValueCount,
			int contextTailValueCount) {
		if (!validDescriptor(descriptor)) {
			return -1;
		}
		int rowBits = rowRadixBits(descriptor);
		// A radix index is allowed only with at least 64 rows. For example, 63 rows with a nonzero
		// radix code gives -1.
		if (rowBits != 0 && rowCount < MIN_INDEXED_ROWS) {
			return -1;
		}
		if (!validPrefix(descriptor, NEIGHBOR_PREFIX_CODE_SHIFT, neighborValueCount)
				|| !validPrefix(descriptor, CONTEXT_COUNT_PREFIX_CODE_SHIFT, contextCountValueCount)
				|| !validPrefix(descriptor, CONTEXT_TAIL_PREFIX_CODE_SHIFT, contextTailValueCount)) {
			return -1;
		}
		int length = contextTailPrefixOffset(descriptor, rowCount, neighborValueCount, contextCountValueCount);
		return Math.addExact(length,
				prefixBytes(descriptor, CONTEXT_TAIL_PREFIX_CODE_SHIFT, contextTailValueCount));
	}

	/**
	 * An absent directory always passes. An enabled one needs at least one value and a nonzero
	 * encoded size.
	 */
	private static boolean validPrefix(int descriptor, int descriptorShift, int valueCount) {
		int shift = prefixStrideShift(descriptor, descriptorShift);
		return shift < 0 || (valueCount > 0 && PackedLongVector.externalPrefixBytes(valueCount, shift) > 0);
	}
}
