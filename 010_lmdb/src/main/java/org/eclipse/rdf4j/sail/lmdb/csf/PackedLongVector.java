/*
 * Encodes sequences of 64-bit values into a block layout, either in a heap byte array or at a raw
 * native address, and reads them back by point decode, range copy, unsigned search, range sums and
 * running totals. A vector is an 8-byte header, a directory of blockCount + 1 byte offsets,
 * optional radix and prefix sections, and then blocks of up to 256 values, each a 12-byte header
 * followed by bit-packed residuals. Each block's encoding is chosen by planBlock, and the native
 * writer needs two passes: measure first, then writeNative with the same values, hint and returned
 * length. Reader, ArrayReader and NativeSearchState decode the finished layout, while the external
 * radix and prefix tables are built afterwards from a finished vector to speed up searches and
 * sums.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.Objects;

/**
 * Compact, read-only representation of one immutable fixed-width long vector.
 *
 * <p>
 * Values are stored in blocks that use frame-of-reference or delta encoding. The compound-ID payload transform is only
 * used when every value in a block shares the same low seven bits.
 */
final class PackedLongVector {

	/**
	 * Describes the values to the writers. planBlock tries the delta modes only for
	 * SORTED_SEQUENTIAL_IDS. The hint is also passed to searchIndexed and prefixIndexed, which
	 * decide whether the radix and prefix sections are written.
	 */
	enum Hint {
		UNSORTED_IDS,
		SORTED_SEQUENTIAL_IDS,
		SORTED_RANDOM_ACCESS_IDS,
		SORTED_RANDOM_ACCESS_VALUES,
		COUNTS_RANDOM_ACCESS,
		CUMULATIVE_DELTAS
	}

	/** Values encoded as one unit. */
	static final int BLOCK_SIZE = 256;

	/**
	 * The header holds the little-endian int size at offset 0 and the stored block count at offset
	 * 4. The top bits of the stored count carry the section flags below.
	 */
	private static final int HEADER_BYTES = 8; // size + blockCount
	/**
	 * Byte 0 holds the mode in bits 0-1 and the compound type in bits 2-7. Byte 1 holds the width,
	 * bytes 2-3 the lane count as an unsigned short, and bytes 4-11 the base. Read as one
	 * little-endian int, the first four bytes give mode (bits 0-1), type (2-7), width (8-15) and
	 * count (16-31), which is how the native readers decode them.
	 */
	private static final int BLOCK_HEADER_BYTES = 12; // mode/type, width, count, base
	/** Bounded overread used by native readers that load eight bytes at a time. */
	static final int READ_TAIL_PADDING = Long.BYTES;

	/**
	 * Bit 0 of a mode marks the typed payload transform and bit 1 marks delta encoding. A test
	 * such as mode & MODE_DELTA_RAW therefore matches both delta variants.
	 */
	private static final int MODE_FOR_RAW = 0;
	private static final int MODE_FOR_TYPED_PAYLOAD = 1;
	private static final int MODE_DELTA_RAW = 2;
	private static final int MODE_DELTA_TYPED_PAYLOAD = 3;
	private static final int MODE_MASK = 3;
	private static final int TYPE_SHIFT = 2;

	/**
	 * High bit of the stored block count. When present, the directory is followed by a lane radix for each block that
	 * speeds up the block-local search.
	 */
	private static final int SEARCH_INDEXED_FLAG = 0x8000_0000;
	/** Bits 29 and 30 store the radix width minus the minimum radix width. */
	private static final int SEARCH_RADIX_BITS_SHIFT = 29;
	/**
	 * The two bits can store radix widths 8 to 11, but searchRadixBits only produces 8, 9 or 10.
	 */
	private static final int SEARCH_RADIX_BITS_MASK = 3 << SEARCH_RADIX_BITS_SHIFT;
	/** When set, the header declares a per-block prefix-sum table followed by block-local micro prefixes. */
	private static final int PREFIX_SUM_INDEXED_FLAG = 0x1000_0000;
	/**
	 * Bits 28-31 are flags, so the block count keeps 28 bits and a vector holds at most 2^28 - 1
	 * blocks.
	 */
	private static final int BLOCK_COUNT_MASK = 0x0FFF_FFFF;

	private static final int MIN_SEARCH_RADIX_BITS = 8;
	/** Three bounded u16 block-local prefixes at lanes 64, 128, and 192. */
	private static final int MICRO_PREFIX_1 = 64;
	private static final int MICRO_PREFIX_2 = 128;
	private static final int MICRO_PREFIX_3 = 192;
	/**
	 * Each block gets three unsigned 16-bit checkpoint sums, 6 bytes in all.
	 */
	private static final int MICRO_PREFIX_BYTES_PER_BLOCK = 3 * Short.BYTES;
	/**
	 * The largest local sum that can be stored is 65534. With the plus-one bias it becomes 65535,
	 * which still fits in an unsigned short.
	 */
	private static final long MAX_ENCODED_MICRO_PREFIX = Short.toUnsignedLong((short) -2);

	/** Provide values one block at a time instead of materializing every vector. */
	interface SequentialValues {
		/**
		 * The number of values one full pass yields. measure and writeNative derive the block
		 * count from it.
		 */
		int size();

		/**
		 * Rewinds to the first value. measure and writeNative each call it once before their pass,
		 * so both passes must see exactly the same sequence.
		 */
		void reset();

		/** Returns the next value of the current pass. */
		long next();

		/** Fill the start of {@code values} with the next {@code count} values. */
		default void nextBlock(long[] values, int count) {
			// Rejects a count larger than the buffer before any value is consumed.
			Objects.checkFromIndexSize(0, count, values.length);
			for (int i = 0; i < count; i++) {
				values[i] = next();
			}
		}
	}

	/** Reusable planning and block-materialization storage. */
	static final class WriteScratch {
		/**
		 * A 256-slot buffer reused for every block of a streamed pass. encode builds its scratch
		 * with a null buffer because it plans straight from the caller's array.
		 */
		private final long[] block;

		/**
		 * These fields hold the plan from the latest planBlock call, which writeBlockNative,
		 * writeSearchRadixNative and the size totals read back. mode through base mirror a block
		 * header. lanes is count for FOR blocks and count - 1 for delta blocks.
		 */
		private int mode;
		private int type;
		private int width;
		private int count;
		private long base;
		private int lanes;
		/**
		 * Header bytes plus packed payload bytes for the current plan. considerPlan minimises this
		 * value.
		 */
		private int encodedBytes;

		WriteScratch() {
			this(new long[BLOCK_SIZE]);
		}

		private WriteScratch(long[] block) {
			this.block = block;
		}
	}

	private PackedLongVector() {
	}

	/** Return the exact native-byte size without retaining the source values. */
	static int measure(final SequentialValues values, final Hint hint, final WriteScratch scratch) {
		// Repeats writeNative's layout arithmetic exactly. The two must agree byte for byte, or
		// writeNative throws.
		final int count = values.size();
		if (count < 0) {
			throw new IllegalArgumentException("vector size must not be negative: " + count);
		}
		// Ceiling division in long, so a count near Integer.MAX_VALUE does not overflow. For
		// example, 600 values give (600 + 255) / 256 = 3 blocks.
		final int blockCount = (int) ((count + (long) BLOCK_SIZE - 1) / BLOCK_SIZE);
		// There are blockCount + 1 offsets because the last entry records the end of the final
		// block. Three blocks take 16 bytes, so without optional sections the block data starts at
		// 8 + 16 = 24.
		final int directoryBytes = Math.multiplyExact(blockCount + 1, Integer.BYTES);
		final boolean indexed = searchIndexed(hint, blockCount);
		final boolean prefixIndexed = prefixIndexed(hint, blockCount);
		int total = Math.addExact(HEADER_BYTES, directoryBytes);
		if (indexed) {
			// Each block gets 2^radixBits radix bytes, for example 512 bytes per block when two
			// blocks use 9 bits.
			final int radixBytes = 1 << searchRadixBits(blockCount);
			total = Math.addExact(total, Math.multiplyExact(blockCount, radixBytes));
		}
		if (prefixIndexed) {
			total = Math.addExact(total, prefixMetadataBytes(blockCount));
		}
		// Every block is planned exactly as writeNative will plan it, so the total equals the
		// bytes writeNative must fill.
		values.reset();
		for (int block = 0; block < blockCount; ++block) {
			// Only the last block can be short. With 600 values the third block has 600 - 512 = 88
			// lanes.
			final int blockLength = Math.min(BLOCK_SIZE, count - (block * BLOCK_SIZE));
			fillBlock(values, scratch.block, blockLength);
			planBlock(scratch.block, blockLength, hint, scratch);
			total = Math.addExact(total, scratch.encodedBytes);
		}
		return total;
	}

	/**
	 * Stream the encoded vector to native memory. The caller-provided scratch prevents retaining a heap-sized plan or
	 * heap-sized block buffer.
	 */
	static void writeNative(final long address, final int byteLength, final SequentialValues values, final Hint hint,
			final WriteScratch scratch) {
		// Arguments are checked before anything is written to memory.
		if (address == 0) {
			throw new IllegalArgumentException("native vector address must not be zero");
		}
		final int count = values.size();
		if (count < 0) {
			throw new IllegalArgumentException("vector size must not be negative: " + count);
		}
		final int blockCount = (int) ((count + (long) BLOCK_SIZE - 1) / BLOCK_SIZE);
		final int directoryBytes = Math.multiplyExact(blockCount + 1, Integer.BYTES);
		final boolean indexed = searchIndexed(hint, blockCount);
		final boolean prefixIndexed = prefixIndexed(hint, blockCount);
		final int radixBits = searchRadixBits(blockCount);
		final int radixStride = 1 << radixBits;
		final int radixBytes = indexed ? Math.multiplyExact(blockCount, radixStride) : 0;
		final int prefixBytes = prefixIndexed ? prefixMetadataBytes(blockCount) : 0;
		// Block data starts after the header, the directory and any radix and prefix sections.
		int blockAt = Math.addExact(
				Math.addExact(Math.addExact(HEADER_BYTES, directoryBytes), radixBytes),
				prefixBytes);
		// byteLength must come from measure with the same values and hint. The fixed part is
		// checked here, and each block is checked in the loop.
		if (byteLength < blockAt) {
			throw new IllegalArgumentException("native vector is shorter than its header and directory");
		}
		// Zeroing these sections first leaves each block's bucket-0 radix byte and the alignment
		// padding after the micro prefixes at zero, because the loop below never writes them.
		if (radixBytes + prefixBytes != 0) {
			UnsafeAccess.clear(address + HEADER_BYTES + directoryBytes, radixBytes + prefixBytes);
		}
		UnsafeAccess.putIntLE(address, count);
		// Flag bits are ORed into the count: the search index in bit 31 with the radix width in
		// bits 29-30, and the prefix index in bit 28.
		int storedBlockCount = indexed ? encodeStoredBlockCount(blockCount, radixBits) : blockCount;
		if (prefixIndexed) {
			storedBlockCount |= PREFIX_SUM_INDEXED_FLAG;
		}
		UnsafeAccess.putIntLE(address + Integer.BYTES, storedBlockCount);
		final long radixBase = address + HEADER_BYTES + directoryBytes;
		final long prefixBase = radixBase + radixBytes;
		long prefix = 0;
		if (prefixIndexed) {
			// Prefix entry 0 is the empty sum. Entry b + 1 is written after block b, and the total
			// after the last block is not stored.
			UnsafeAccess.putLongLE(prefixBase, 0L);
		}
		values.reset();
		for (int block = 0; block < blockCount; ++block) {
			// The directory entry gives the block's byte offset from the vector start and is
			// written before the block itself.
			UnsafeAccess.putIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES), blockAt);
			final int blockLength = Math.min(BLOCK_SIZE, count - (block * BLOCK_SIZE));
			fillBlock(values, scratch.block, blockLength);
			planBlock(scratch.block, blockLength, hint, scratch);
			final int nextBlockAt = Math.addExact(blockAt, scratch.encodedBytes);
			// Throws if the values yielded now encode larger than they did during measure.
			if (nextBlockAt > byteLength) {
				throw new IllegalStateException(
						"native vector block exceeds measured length: " + byteLength);
			}
			// The radix and prefix entries are built from the still-buffered block before it is
			// packed, because the next fillBlock overwrites the buffer.
			if (indexed) {
				writeSearchRadixNative(
						radixBase + ((long) block * radixStride), scratch.block, scratch, radixBits);
			}
			if (prefixIndexed) {
				writeMicroPrefixesNative(prefixBase, blockCount, block, scratch.block, blockLength);
				// After block b, prefix holds the sum of blocks 0..b. It is stored as entry b + 1
				// unless b is the last block.
				prefix = addBlockValues(prefix, scratch.block, blockLength);
				if (block + 1 < blockCount) {
					UnsafeAccess.putLongLE(prefixBase + ((long) (block + 1) * Long.BYTES), prefix);
				}
			}
			writeBlockNative(address + blockAt, scratch.block, scratch);
			blockAt = nextBlockAt;
		}
		// The terminal directory entry equals the total byte length, as validateTerminalOffset
		// later requires.
		UnsafeAccess.putIntLE(address + HEADER_BYTES + ((long) blockCount * Integer.BYTES), blockAt);
		// Output shorter than measured is rejected too, because validation requires the terminal
		// offset to equal the declared length.
		if (blockAt != byteLength) {
			throw new IllegalStateException("native vector encoder length mismatch: measured="
					+ byteLength + ", written=" + blockAt);
		}
	}

	/**
	 * Works in two passes over values[from, from + count). The first pass plans every block and
	 * keeps its BlockPlan so the exact array size is known. The second writes the header,
	 * directory, optional sections and blocks into one array. A range outside the array throws.
	 */
	static byte[] encode(
			final long[] values,
			final int from,
			final int count,
			final Hint hint) {
		if (from < 0 || count < 0 || from > values.length - count) {
			throw new IllegalArgumentException("invalid vector range");
		}
		final int blockCount = (int) ((count + (long) BLOCK_SIZE - 1) / BLOCK_SIZE);
		// An empty vector is 12 bytes: size 0, block count 0, and one directory entry equal to 12.
		// That is the same length measure returns for zero values.
		if (blockCount == 0) {
			final byte[] empty = new byte[HEADER_BYTES + Integer.BYTES];
			LeBytes.putInt(empty, 0, 0);
			LeBytes.putInt(empty, Integer.BYTES, 0);
			LeBytes.putInt(empty, HEADER_BYTES, HEADER_BYTES + Integer.BYTES);
			return empty;
		}
		final BlockPlan[] plans = new BlockPlan[blockCount];
		// The null buffer works because planBlock reads the caller's array directly at blockFrom.
		final WriteScratch planScratch = new WriteScratch(null);
		final int directoryBytes = Math.multiplyExact(blockCount + 1, Integer.BYTES);
		final boolean indexed = searchIndexed(hint, blockCount);
		final boolean prefixIndexed = prefixIndexed(hint, blockCount);
		final int radixBits = searchRadixBits(blockCount);
		final int radixStride = 1 << radixBits;
		final int radixBytes = indexed ? Math.multiplyExact(blockCount, radixStride) : 0;
		final int prefixBytes = prefixIndexed ? prefixMetadataBytes(blockCount) : 0;
		int total = Math.addExact(
				Math.addExact(Math.addExact(HEADER_BYTES, directoryBytes), radixBytes),
				prefixBytes);
		for (int block = 0; block < blockCount; ++block) {
			final int blockFrom = from + (block * BLOCK_SIZE);
			final int blockLength = Math.min(BLOCK_SIZE, count - (block * BLOCK_SIZE));
			planBlock(values, blockFrom, blockLength, hint, planScratch);
			// The scratch is overwritten by the next block, so its fields are frozen into a
			// BlockPlan here.
			final BlockPlan plan = new BlockPlan(planScratch.mode, planScratch.type, planScratch.width,
					planScratch.count, planScratch.base, planScratch.lanes, planScratch.encodedBytes);
			plans[block] = plan;
			total = Math.addExact(total, plan.encodedBytes());
		}

		final byte[] encoded = new byte[total];
		LeBytes.putInt(encoded, 0, count);
		int storedBlockCount = indexed ? encodeStoredBlockCount(blockCount, radixBits) : blockCount;
		if (prefixIndexed) {
			storedBlockCount |= PREFIX_SUM_INDEXED_FLAG;
		}
		LeBytes.putInt(encoded, Integer.BYTES, storedBlockCount);
		int blockAt = HEADER_BYTES + directoryBytes + radixBytes + prefixBytes;
		final int radixAt = HEADER_BYTES + directoryBytes;
		final int prefixAt = radixAt + radixBytes;
		long prefix = 0;
		if (prefixIndexed) {
			LeBytes.putLong(encoded, prefixAt, 0L);
		}
		for (int block = 0; block < blockCount; ++block) {
			LeBytes.putInt(encoded, HEADER_BYTES + (block * Integer.BYTES), blockAt);
			final int blockFrom = from + (block * BLOCK_SIZE);
			final BlockPlan plan = plans[block];
			if (indexed) {
				writeSearchRadix(encoded, radixAt + (block * radixStride), values, blockFrom, plan,
						radixBits);
			}
			if (prefixIndexed) {
				writeMicroPrefixes(encoded, prefixAt, blockCount, block, values, blockFrom, plan.count);
				// This keeps the same running exclusive prefix as writeNative, computed from the
				// source array.
				prefix = addBlockValues(prefix, values, blockFrom, plan.count);
				if (block + 1 < blockCount) {
					LeBytes.putLong(encoded, prefixAt + ((block + 1) * Long.BYTES), prefix);
				}
			}
			writeBlock(encoded, blockAt, values, blockFrom, plan);
			blockAt += plan.encodedBytes();
		}
		LeBytes.putInt(encoded, HEADER_BYTES + (blockCount * Integer.BYTES), blockAt);
		// Checks that the planned sizes match the bytes actually written.
		if (blockAt != encoded.length) {
			throw new IllegalStateException("vector encoder length mismatch");
		}
		return encoded;
	}

	/** Reader over an encoded vector in native memory; the layout is validated on resolve. */
	static Reader reader(final long address, final int byteLength) {
		return new Reader(address, byteLength);
	}

	/** Reader over a private copy of an encoded byte array. */
	static ArrayReader reader(final byte[] encoded) {
		return new ArrayReader(encoded);
	}

	/** Return the logical vector size, optionally validating the whole native layout first. */
	static int nativeSize(final long address, final int byteLength, final boolean validate) {
		// Only the header is read unless validate is set. The 12-byte minimum covers the header
		// plus the single directory entry of an empty vector.
		if (address == 0 || byteLength < HEADER_BYTES + Integer.BYTES) {
			throw new IllegalStateException("packed vector is shorter than its header and directory");
		}
		final int size = UnsafeAccess.getIntLE(address);
		final int storedBlockCount = UnsafeAccess.getIntLE(address + Integer.BYTES);
		// Bit 31 set makes the int negative, which is how the search-index flag is tested.
		final boolean indexed = storedBlockCount < 0;
		final boolean prefixIndexed = (storedBlockCount & PREFIX_SUM_INDEXED_FLAG) != 0;
		final int radixBits = indexed ? decodeSearchRadixBits(storedBlockCount) : MIN_SEARCH_RADIX_BITS;
		// The low 28 bits give the block count; the flags are stripped.
		final int blockCount = storedBlockCount & BLOCK_COUNT_MASK;
		if (validate) {
			validateNativeLayout(address, size, blockCount, byteLength, indexed, prefixIndexed,
					radixBits);
		}
		return size;
	}

	/**
	 * No range check is done. ordinal >>> 8 selects the directory entry and the low 8 bits select
	 * the lane, so ordinal 600 reads block 2, lane 88. The caller must keep ordinal below the
	 * vector size.
	 */
	static long nativeGet(final long address, final int ordinal) {
		final int block = ordinal >>> 8;
		final int blockAt = UnsafeAccess.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
		return PackedLongVector.decodeNative(address + blockAt, ordinal & (BLOCK_SIZE - 1));
	}

	/** Decode {@code length} values starting at {@code fromOrdinal} into {@code values}. */
	static int nativeCopy(final long address, final int size, final int fromOrdinal, final int length,
			final long[] values, final int targetOffset) {
		// Decodes block by block, taking at most the rest of the current block each step. For
		// example, fromOrdinal 250 with length 10 takes lanes 250-255 of block 0, then lanes 0-3
		// of block 1. No bounds are checked, and size gives each block's lane count.
		int source = fromOrdinal;
		int output = targetOffset;
		int remaining = length;
		while (remaining > 0) {
			final int block = source >>> 8;
			final int lane = source & (BLOCK_SIZE - 1);
			final int blockValueCount = expectedBlockCount(size, block);
			final int take = Math.min(remaining, blockValueCount - lane);
			final int blockAt = UnsafeAccess.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
			PackedLongVector.decodeNativeRange(address + blockAt, blockValueCount, lane, take, values, output);
			source += take;
			output += take;
			remaining -= take;
		}
		return length;
	}

	static int nativeBinarySearchUnsigned(final long address, final int size, final long target) {
		// Searches without any radix: the private overload gets neither an external radix address
		// nor an array.
		return nativeBinarySearchUnsigned(address, size, target, 0L, null, 0);
	}

	static int nativeBinarySearchUnsigned(final long address, final int size, final long target,
			final long externalSearchRadixAddress, final int externalRadixBits) {
		// Finds an ordinal holding target among values ascending in unsigned order, or returns -1.
		// The block count comes from size, not from the stored header. The chosen block is the
		// last one whose first value does not exceed target. Its payload is read as FOR residuals,
		// narrowed with the external radix at externalSearchRadixAddress.
		final int blockCount = (size + BLOCK_SIZE - 1) >>> 8;
		if (blockCount == 0) {
			return -1;
		}

		final long directory = address + HEADER_BYTES;
		int block;
		long blockAddress;
		int header;
		long base;
		// One to four blocks are handled by unrolled comparisons against the first values of
		// selected blocks. Larger vectors use the binary search in the final branch.
		if (blockCount == 1) {
			block = 0;
			blockAddress = address + UnsafeAccess.getIntLE(directory);
			header = UnsafeAccess.getIntLE(blockAddress);
			base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
		} else if (blockCount == 2) {
			final long probeAddress = address + UnsafeAccess.getIntLE(directory + Integer.BYTES);
			final int probeHeader = UnsafeAccess.getIntLE(probeAddress);
			final long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
			// A target below block 1's first value can only be in block 0. If it is absent there,
			// the residual checks below detect it.
			if (Long.compareUnsigned(target, firstNativeValue(probeHeader, probeBase)) < 0) {
				block = 0;
				blockAddress = address + UnsafeAccess.getIntLE(directory);
				header = UnsafeAccess.getIntLE(blockAddress);
				base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
			} else {
				block = 1;
				blockAddress = probeAddress;
				header = probeHeader;
				base = probeBase;
			}
		} else if (blockCount == 3) {
			long probeAddress = address + UnsafeAccess.getIntLE(directory + Integer.BYTES);
			int probeHeader = UnsafeAccess.getIntLE(probeAddress);
			long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
			if (Long.compareUnsigned(target, firstNativeValue(probeHeader, probeBase)) < 0) {
				block = 0;
				blockAddress = address + UnsafeAccess.getIntLE(directory);
				header = UnsafeAccess.getIntLE(blockAddress);
				base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
			} else {
				final long thirdAddress = address + UnsafeAccess.getIntLE(directory + 8L);
				final int thirdHeader = UnsafeAccess.getIntLE(thirdAddress);
				final long thirdBase = UnsafeAccess.getLongLE(thirdAddress + Integer.BYTES);
				if (Long.compareUnsigned(target, firstNativeValue(thirdHeader, thirdBase)) < 0) {
					block = 1;
					blockAddress = probeAddress;
					header = probeHeader;
					base = probeBase;
				} else {
					block = 2;
					blockAddress = thirdAddress;
					header = thirdHeader;
					base = thirdBase;
				}
			}
		} else if (blockCount == 4) {
			// With four blocks, block 2 is probed first, then block 1 or block 3, so every target
			// takes two comparisons.
			final long middleAddress = address + UnsafeAccess.getIntLE(directory + 8L);
			final int middleHeader = UnsafeAccess.getIntLE(middleAddress);
			final long middleBase = UnsafeAccess.getLongLE(middleAddress + Integer.BYTES);
			if (Long.compareUnsigned(target, firstNativeValue(middleHeader, middleBase)) < 0) {
				long secondAddress = address + UnsafeAccess.getIntLE(directory + Integer.BYTES);
				int secondHeader = UnsafeAccess.getIntLE(secondAddress);
				long secondBase = UnsafeAccess.getLongLE(secondAddress + Integer.BYTES);
				if (Long.compareUnsigned(target, firstNativeValue(secondHeader, secondBase)) < 0) {
					block = 0;
					blockAddress = address + UnsafeAccess.getIntLE(directory);
					header = UnsafeAccess.getIntLE(blockAddress);
					base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
				} else {
					block = 1;
					blockAddress = secondAddress;
					header = secondHeader;
					base = secondBase;
				}
			} else {
				final long fourthAddress = address + UnsafeAccess.getIntLE(directory + 12L);
				final int fourthHeader = UnsafeAccess.getIntLE(fourthAddress);
				final long fourthBase = UnsafeAccess.getLongLE(fourthAddress + Integer.BYTES);
				if (Long.compareUnsigned(target, firstNativeValue(fourthHeader, fourthBase)) < 0) {
					block = 2;
					blockAddress = middleAddress;
					header = middleHeader;
					base = middleBase;
				} else {
					block = 3;
					blockAddress = fourthAddress;
					header = fourthHeader;
					base = fourthBase;
				}
			}
		} else {
			int lowBlock = 0;
			int highBlock = blockCount - 1;
			int candidate = -1;
			blockAddress = 0;
			header = 0;
			base = 0;
			while (lowBlock <= highBlock) {
				final int probe = (lowBlock + highBlock) >>> 1;
				final long probeAddress = address + UnsafeAccess
						.getIntLE(directory + ((long) probe * Integer.BYTES));
				final int probeHeader = UnsafeAccess.getIntLE(probeAddress);
				final long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
				// Keeps the rightmost block whose first value is at most target. candidate stays
				// -1 when target is below every block.
				if (Long.compareUnsigned(firstNativeValue(probeHeader, probeBase), target) <= 0) {
					candidate = probe;
					blockAddress = probeAddress;
					header = probeHeader;
					base = probeBase;
					lowBlock = probe + 1;
				} else {
					highBlock = probe - 1;
				}
			}
			if (candidate < 0) {
				return -1;
			}
			block = candidate;
		}
		final int mode = header & MODE_MASK;
		final int width = (header >>> 8) & 0xFF;
		final int count = header >>> 16;
		final int type = (header >>> TYPE_SHIFT) & 0x3F;
		final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
		final long targetResidual;
		if (typed) {
			// A typed block holds only values whose low 7 bits equal type << 1, so any other
			// target is absent. For example, type 18 requires low bits 36.
			if ((target & 0x7FL) != ((long) type << 1)) {
				return -1;
			}
			final long payloadTarget = target >>> 7;
			if (payloadTarget < base) {
				return -1;
			}
			targetResidual = payloadTarget - base;
		} else {
			if (Long.compareUnsigned(target, base) < 0) {
				return -1;
			}
			targetResidual = target - base;
		}
		final int blockStart = block << 8;
		if (width == 0) {
			return targetResidual == 0L ? blockStart : -1;
		}
		// A residual wider than the block's width cannot be present. Width 64 is exempt because a
		// shift by 64 would act as a shift by 0.
		if (width < 64 && (targetResidual >>> width) != 0L) {
			return -1;
		}

		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		final int stride = 1 << externalRadixBits;
		// The bucket is the top externalRadixBits bits of the residual at this width.
		final int bucket = radixBucket(targetResidual, width, externalRadixBits);
		final long blockRadix = externalSearchRadixAddress + ((long) block * stride);
		// Radix byte b holds the first lane whose bucket is at least b. A byte stores lane
		// positions modulo 256, so a zero at a nonzero bucket is read as 256 here. Bucket 0 always
		// starts at lane 0.
		int low = bucket == 0 ? 0 : UnsafeAccess.getUnsignedByte(blockRadix + bucket);
		if (low == 0 && bucket != 0) {
			low = BLOCK_SIZE;
		}
		final int nextBucket = bucket + 1;
		// The bucket after the last one ends at count.
		int end = nextBucket == stride ? count : UnsafeAccess.getUnsignedByte(blockRadix + nextBucket);
		if (end == 0 && nextBucket != 0) {
			end = BLOCK_SIZE;
		}
		// Clamps a boundary of 256 to the real lane count of a short block.
		if (end > count) {
			end = count;
		}
		int high = end - 1;
		if (high < low) {
			return -1;
		}
		// The last lane of the bucket is checked first. An equal value is a hit. A smaller value
		// means every lane in the bucket is below target. Otherwise the rest of the bucket is
		// binary searched.
		long residual = readBits(payload, high * width, width);
		if (residual == targetResidual) {
			return blockStart + high;
		}
		if (Long.compareUnsigned(residual, targetResidual) < 0) {
			return -1;
		}
		--high;
		while (low <= high) {
			final int lane = (low + high) >>> 1;
			residual = readBits(payload, lane * width, width);
			final int comparison = Long.compareUnsigned(residual, targetResidual);
			if (comparison < 0) {
				low = lane + 1;
			} else if (comparison > 0) {
				high = lane - 1;
			} else {
				return blockStart + lane;
			}
		}
		return -1;
	}

	static int nativeBinarySearchUnsigned(final long address, final int size, final long target,
			final byte[] externalSearchRadix, final int externalRadixBits) {
		// Same search with the radix held in a heap array; the native radix address argument is
		// passed as 0.
		return nativeBinarySearchUnsigned(address, size, target, 0, externalSearchRadix,
				externalRadixBits);
	}

	private static int nativeBinarySearchUnsigned(final long address, final int size, final long target,
			final long externalSearchRadixAddress, final byte[] externalSearchRadix,
			final int externalRadixBits) {
		// Shared search for the unindexed case and both radix forms; only one of the two external
		// radix arguments is expected to be set. Unlike the public overload above, the block count
		// comes from the stored header, and delta blocks are handled by a linear scan.
		final int storedBlockCount = UnsafeAccess.getIntLE(address + Integer.BYTES);
		final int blockCount = storedBlockCount & BLOCK_COUNT_MASK;
		if (blockCount == 0) {
			return -1;
		}

		int candidate = -1;
		long blockAddress = 0;
		int header = 0;
		long base = 0;
		// Up to four blocks are scanned in order, stopping at the first block whose first value
		// exceeds target.
		if (blockCount <= 4) {
			for (int block = 0; block < blockCount; ++block) {
				final long probeAddress = address + UnsafeAccess
						.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
				final int probeHeader = UnsafeAccess.getIntLE(probeAddress);
				final long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
				if (Long.compareUnsigned(firstNativeValue(probeHeader, probeBase), target) > 0) {
					break;
				}
				candidate = block;
				blockAddress = probeAddress;
				header = probeHeader;
				base = probeBase;
			}
		} else {
			int lowBlock = 0;
			int highBlock = blockCount - 1;
			while (lowBlock <= highBlock) {
				final int probe = (lowBlock + highBlock) >>> 1;
				final long probeAddress = address + UnsafeAccess
						.getIntLE(address + HEADER_BYTES + ((long) probe * Integer.BYTES));
				final int probeHeader = UnsafeAccess.getIntLE(probeAddress);
				final long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
				if (Long.compareUnsigned(firstNativeValue(probeHeader, probeBase), target) <= 0) {
					candidate = probe;
					blockAddress = probeAddress;
					header = probeHeader;
					base = probeBase;
					lowBlock = probe + 1;
				} else {
					highBlock = probe - 1;
				}
			}
		}
		if (candidate < 0) {
			return -1;
		}
		final int mode = header & MODE_MASK;
		final int width = (header >>> 8) & 0xFF;
		final int count = header >>> 16;
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		final int blockStart = candidate << 8;
		// Delta blocks are decoded forward from the base, adding one packed delta per lane.
		// Because values are sorted, the scan stops at the first value above target. For example,
		// base 100 with deltas 3 and 4 visits 100, 103, 107.
		if ((mode & MODE_DELTA_RAW) != 0) {
			final boolean typed = mode == MODE_DELTA_TYPED_PAYLOAD;
			final int type = (header >>> TYPE_SHIFT) & 0x3F;
			long value = base;
			for (int lane = 0; lane < count; ++lane) {
				final long restored = typed ? restoreTypedId(value, type) : value;
				final int comparison = Long.compareUnsigned(restored, target);
				if (comparison == 0) {
					return blockStart + lane;
				}
				if (comparison > 0) {
					return -1;
				}
				if (lane + 1 < count && width != 0) {
					value += readBits(payload, lane * width, width);
				}
			}
			return -1;
		}
		final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
		final int type = (header >>> TYPE_SHIFT) & 0x3F;
		// prefix is the block's smallest value without its type bits. Keys are rebuilt per lane as
		// residual << 7 | type << 1 for typed blocks and compared with targetKey = target -
		// prefix.
		final long prefix = typed ? (base << 7) : base;
		final long targetKey = target - prefix;
		final long targetResidual = typed ? (targetKey >>> 7) : targetKey;
		// With width 0 every lane equals the base, so a match returns the first lane.
		if (width == 0) {
			final long key = typed ? ((long) type << 1) : 0L;
			return targetKey == key ? blockStart : -1;
		}
		if (width < 64 && (targetResidual >>> width) != 0L) {
			return -1;
		}

		int low = 0;
		int high = count - 1;
		final boolean externalRadix = externalSearchRadixAddress != 0L || externalSearchRadix != null;
		// A radix is used when an external one is supplied or the vector stores its own, shown by
		// bit 31 in the stored count.
		if (externalRadix || storedBlockCount < 0) {
			final int radixBits = externalRadix ? externalRadixBits
					: decodeSearchRadixBits(storedBlockCount);
			final int stride = 1 << radixBits;
			final int bucket = radixBucket(targetResidual, width, radixBits);
			if (externalSearchRadix != null) {
				final int radixAt = candidate * stride;
				low = arraySearchBoundary(externalSearchRadix, radixAt, bucket, count, stride, payload,
						width, radixBits);
				final int end = arraySearchBoundary(externalSearchRadix, radixAt, bucket + 1, count, stride,
						payload, width, radixBits);
				// verifyRadixTail either finishes the search, with a hit encoded below -1 or a
				// miss as -1, or returns the new upper lane for the binary search.
				high = verifyRadixTail(payload, width, typed, type, targetKey, blockStart, low, end);
				if (high < -1) {
					return -high - 2;
				}
			} else {
				// The in-vector radix sits right after the directory, one stride per block.
				final long radixAddress = externalSearchRadixAddress != 0L
						? externalSearchRadixAddress + ((long) candidate * stride)
						: address + HEADER_BYTES + ((long) (blockCount + 1) * Integer.BYTES)
								+ ((long) candidate * ((long) stride));
				low = nativeSearchBoundary(radixAddress, bucket, count, stride, payload, width, radixBits);
				final int end = nativeSearchBoundary(radixAddress, bucket + 1, count, stride, payload, width,
						radixBits);
				high = verifyRadixTail(payload, width, typed, type, targetKey, blockStart, low, end);
				if (high < -1) {
					return -high - 2;
				}
			}
		}

		while (low <= high) {
			final int lane = (low + high) >>> 1;
			final long residual = readBits(payload, lane * width, width);
			final long key = typed ? ((residual << 7) | ((long) type << 1)) : residual;
			final int comparison = Long.compareUnsigned(key, targetKey);
			if (comparison < 0) {
				low = lane + 1;
			} else if (comparison > 0) {
				high = lane - 1;
			} else {
				return blockStart + lane;
			}
		}
		return -1;
	}

	private static int verifyRadixTail(final long payload, final int width, final boolean typed, final int type,
			final long targetKey, final int blockStart, final int low, final int end) {
		// Checks the last lane of the radix range [low, end). On a hit it returns -(ordinal + 2):
		// ordinal 300 becomes -302, and the caller recovers 300 as -(-302) - 2. It returns -1 when
		// the range is empty or its last key is below targetKey. Otherwise it returns lane - 1,
		// the inclusive upper bound for the remaining search.
		final int lane = end - 1;
		if (lane < low) {
			return -1;
		}
		final long residual = readBits(payload, lane * width, width);
		final long key = typed ? ((residual << 7) | ((long) type << 1)) : residual;
		final int comparison = Long.compareUnsigned(key, targetKey);
		return comparison == 0 ? -((blockStart + lane) + 2) : comparison < 0 ? -1 : lane - 1;
	}

	private static int nativeSearchBoundary(final long radixAddress, final int bucket, final int count,
			final int stride, final long payload, final int width, final int radixBits) {
		// Returns the lane boundary for bucket: 0 below the first bucket and count past the last.
		// In a full 256-lane block a stored zero could mean lane 0 or lane 256, so
		// zeroSearchBoundary decides from the first lane's bucket. In shorter blocks a zero is
		// taken literally.
		if (bucket <= 0) {
			return 0;
		}
		if (bucket >= stride) {
			return count;
		}
		final int boundary = UnsafeAccess.getUnsignedByte(radixAddress + bucket);
		return boundary == 0 && count >= BLOCK_SIZE
				? zeroSearchBoundary(bucket, payload, width, radixBits)
				: boundary;
	}

	private static int arraySearchBoundary(final byte[] radix, final int radixAt, final int bucket, final int count,
			final int stride, final long payload, final int width, final int radixBits) {
		// Same boundary rule as nativeSearchBoundary, with the radix in a heap array starting at
		// radixAt.
		if (bucket <= 0) {
			return 0;
		}
		if (bucket >= stride) {
			return count;
		}
		final int boundary = UnsafeAccess.getUnsignedByte(radix, radixAt + bucket);
		return boundary == 0 && count >= BLOCK_SIZE
				? zeroSearchBoundary(bucket, payload, width, radixBits)
				: boundary;
	}

	private static int zeroSearchBoundary(final int bucket, final long payload, final int width,
			final int radixBits) {
		// Lanes are sorted, so if lane 0 already falls in bucket or later, every lane does and the
		// boundary is 0. Otherwise no lane reaches the bucket and the boundary is 256.
		final long firstResidual = width == 0 ? 0L : readBits(payload, 0, width);
		return radixBucket(firstResidual, width, radixBits) >= bucket ? 0 : BLOCK_SIZE;
	}

	static int nativeBlockCount(final long address) {
		// Strips the flag bits from the stored count at offset 4.
		return UnsafeAccess.getIntLE(address + Integer.BYTES) & BLOCK_COUNT_MASK;
	}

	/** Byte size of an external lane-position radix: 2^radixBits unsigned-byte boundaries per block. */
	static int externalSearchRadixBytes(final int size, final int radixBits) {
		// Accepts 1 to 12 bits, which is at most 4096 bytes per block. For example, 600 values
		// with 8 bits need 3 * 256 = 768 bytes.
		if (radixBits < 1 || radixBits > 12) {
			throw new IllegalArgumentException("search radix bits out of range: " + radixBits);
		}
		final int blockCount = (size + BLOCK_SIZE - 1) >>> 8;
		return Math.multiplyExact(blockCount, 1 << radixBits);
	}

	/**
	 * Populate one external lane-position radix. Each block contributes 2^radixBits unsigned-byte boundaries. Only FOR
	 * and typed-FOR blocks are supported; delta blocks are rejected.
	 */
	static void writeExternalSearchRadix(final long vectorAddress, final int size,
			final long externalSearchRadixAddress, final int radixBits) {
		final int bytes = externalSearchRadixBytes(size, radixBits);
		// Clears the target first so each block's bucket-0 byte stays zero.
		UnsafeAccess.clear(externalSearchRadixAddress, bytes);
		final int stride = 1 << radixBits;
		// The block count is read from the vector header while the byte size comes from size; the
		// two agree for a valid vector.
		final int blockCount = nativeBlockCount(vectorAddress);
		for (int block = 0; block < blockCount; ++block) {
			final long blockAddress = vectorAddress + UnsafeAccess.getIntLE(
					vectorAddress + HEADER_BYTES + ((long) block * Integer.BYTES));
			writeExternalSearchRadixBlock(blockAddress, externalSearchRadixAddress + ((long) block * stride),
					null, 0, radixBits);
		}
	}

	static void writeExternalSearchRadix(final long vectorAddress, final int size, final byte[] externalSearchRadix,
			final int radixBits) {
		final int bytes = externalSearchRadixBytes(size, radixBits);
		if (externalSearchRadix.length < bytes) {
			throw new IllegalArgumentException("search radix target is too small: "
					+ externalSearchRadix.length + " < " + bytes);
		}
		// Only the bytes for this vector are cleared; any tail of a larger array is left as it
		// was.
		Arrays.fill(externalSearchRadix, 0, bytes, (byte) 0);
		final int stride = 1 << radixBits;
		final int blockCount = nativeBlockCount(vectorAddress);
		for (int block = 0; block < blockCount; ++block) {
			final long blockAddress = vectorAddress + UnsafeAccess.getIntLE(
					vectorAddress + HEADER_BYTES + ((long) block * Integer.BYTES));
			writeExternalSearchRadixBlock(blockAddress, 0L, externalSearchRadix, block * stride, radixBits);
		}
	}

	/**
	 * Builds the same table for a vector embedded in a heap page at vectorAt, with the radix at
	 * externalSearchRadixAt in the same page. Directory offsets are relative to vectorAt, and the
	 * block count is derived from size.
	 */
	static void writeExternalSearchRadix(final byte[] page, final int vectorAt, final int size,
			final int externalSearchRadixAt, final int radixBits) {
		final int bytes = externalSearchRadixBytes(size, radixBits);
		Arrays.fill(page, externalSearchRadixAt, externalSearchRadixAt + bytes, (byte) 0);
		final int stride = 1 << radixBits;
		final int blockCount = (size + BLOCK_SIZE - 1) >>> 8;
		for (int block = 0; block < blockCount; ++block) {
			final int blockAt = vectorAt + LeBytes.getInt(page, vectorAt + HEADER_BYTES
					+ (block * Integer.BYTES));
			final int mode = page[blockAt] & MODE_MASK;
			if ((mode & MODE_DELTA_RAW) != 0) {
				throw new IllegalStateException("external search radix requires FOR blocks");
			}
			final int width = page[blockAt + 1] & 0xFF;
			final int count = LeBytes.getUnsignedShort(page, blockAt + 2);
			final int payloadAt = blockAt + BLOCK_HEADER_BYTES;
			// previous is the next radix byte to fill. Each lane writes its lane number into every
			// unfilled bucket up to its own, so byte b ends up as the first lane whose bucket is
			// at least b. For example, buckets 0, 0 and 3 for lanes 0-2 set bytes 1-3 to 2.
			int previous = 1;
			for (int lane = 0; lane < count; ++lane) {
				final long residual = width == 0 ? 0L : readBits(page, payloadAt, (long) lane * width, width);
				final int bucket = radixBucket(residual, width, radixBits);
				while (previous <= bucket) {
					page[externalSearchRadixAt + (block * stride) + previous] = (byte) lane;
					++previous;
				}
			}
			// Buckets above the highest lane's bucket get count. A full block stores 256 as byte
			// 0.
			while (previous < stride) {
				page[externalSearchRadixAt + (block * stride) + previous] = (byte) count;
				++previous;
			}
		}
	}

	private static void writeExternalSearchRadixBlock(final long blockAddress, final long nativeRadixAddress,
			final byte[] heapRadix, final int heapRadixAt, final int radixBits) {
		// Builds one block's radix into native memory when heapRadix is null, otherwise into
		// heapRadix at heapRadixAt. Delta blocks throw because their payload holds neighbour
		// differences, not residuals ordered like the values.
		final int header = UnsafeAccess.getIntLE(blockAddress);
		final int mode = header & MODE_MASK;
		if ((mode & MODE_DELTA_RAW) != 0) {
			throw new IllegalStateException("external search radix requires FOR blocks");
		}
		final int width = (header >>> 8) & 0xFF;
		final int count = header >>> 16;
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		final int stride = 1 << radixBits;
		int previous = 1;
		for (int lane = 0; lane < count; ++lane) {
			final long residual = width == 0 ? 0L : readBits(payload, lane * width, width);
			final int bucket = radixBucket(residual, width, radixBits);
			while (previous <= bucket) {
				if (heapRadix == null) {
					UnsafeAccess.putByte(nativeRadixAddress + previous, (byte) lane);
				} else {
					heapRadix[heapRadixAt + previous] = (byte) lane;
				}
				++previous;
			}
		}
		while (previous < stride) {
			if (heapRadix == null) {
				UnsafeAccess.putByte(nativeRadixAddress + previous, (byte) count);
			} else {
				heapRadix[heapRadixAt + previous] = (byte) count;
			}
			++previous;
		}
	}

	/**
	 * Number of inclusive block prefixes for a power-of-two side table. A stride shift of {@code k} records one entry
	 * per 2^k blocks.
	 */
	static int externalPrefixEntries(final int size, final int strideShift) {
		// Only completed strides get an entry. For example, 7 blocks with shift 2 give 7 >>> 2 = 1
		// entry covering blocks 0-3, and the trailing blocks are summed at query time.
		if (strideShift < 0 || strideShift > 6) {
			throw new IllegalArgumentException("prefix stride shift out of range: " + strideShift);
		}
		final int blockCount = (size + BLOCK_SIZE - 1) >>> 8;
		return blockCount >>> strideShift;
	}

	static int externalPrefixBytes(final int size, final int strideShift) {
		// Eight bytes per entry.
		return Math.multiplyExact(externalPrefixEntries(size, strideShift), Long.BYTES);
	}

	static void writeExternalBlockPrefixes(final long vectorAddress, final int size,
			final long externalPrefixAddress, final int strideShift) {
		// Entry j holds the inclusive sum of blocks 0 .. (j + 1) * 2^strideShift - 1. It is
		// written as soon as each stride completes.
		final int entries = externalPrefixEntries(size, strideShift);
		UnsafeAccess.clear(externalPrefixAddress, (long) entries * Long.BYTES);
		final int stride = 1 << strideShift;
		final int blockCount = nativeBlockCount(vectorAddress);
		long sum = 0L;
		int output = 0;
		for (int block = 0; block < blockCount; ++block) {
			final long blockAddress = vectorAddress + UnsafeAccess.getIntLE(
					vectorAddress + HEADER_BYTES + ((long) block * Integer.BYTES));
			sum = sumNativeBlock(blockAddress, 0, expectedBlockCount(size, block), sum);
			// True when block + 1 is a multiple of the stride; with stride 4 that is after blocks
			// 3, 7, 11 and so on.
			if (((block + 1) & (stride - 1)) == 0) {
				UnsafeAccess.putLongLE(externalPrefixAddress + ((long) output++ * Long.BYTES), sum);
			}
		}
		// Cross-check between entries written and externalPrefixEntries.
		if (output != entries) {
			throw new IllegalStateException("external prefix encoder length mismatch");
		}
	}

	static void writeExternalBlockPrefixes(final long vectorAddress, final int size, final long[] externalPrefixes,
			final int strideShift) {
		// Same table written into a long array. Unlike the native variant, the target is not
		// cleared; only its first entries are written.
		final int entries = externalPrefixEntries(size, strideShift);
		if (externalPrefixes.length < entries) {
			throw new IllegalArgumentException("prefix target is too small: "
					+ externalPrefixes.length + " < " + entries);
		}
		final int stride = 1 << strideShift;
		final int blockCount = nativeBlockCount(vectorAddress);
		long sum = 0L;
		int output = 0;
		for (int block = 0; block < blockCount; ++block) {
			final long blockAddress = vectorAddress + UnsafeAccess.getIntLE(
					vectorAddress + HEADER_BYTES + ((long) block * Integer.BYTES));
			sum = sumNativeBlock(blockAddress, 0, expectedBlockCount(size, block), sum);
			if (((block + 1) & (stride - 1)) == 0) {
				externalPrefixes[output++] = sum;
			}
		}
		if (output != entries) {
			throw new IllegalStateException("external prefix encoder length mismatch");
		}
	}

	static void writeExternalBlockPrefixes(final byte[] page, final int vectorAt, final int size,
			final int externalPrefixAt, final int strideShift) {
		// Heap-page variant: block offsets are relative to vectorAt, block sums come from
		// sumArrayBlock, and entries are stored little-endian at externalPrefixAt.
		final int entries = externalPrefixEntries(size, strideShift);
		Arrays.fill(page, externalPrefixAt, externalPrefixAt + (entries * Long.BYTES), (byte) 0);
		final int stride = 1 << strideShift;
		final int blockCount = (size + BLOCK_SIZE - 1) >>> 8;
		long sum = 0L;
		int output = 0;
		for (int block = 0; block < blockCount; ++block) {
			final int blockAt = vectorAt + LeBytes.getInt(page, vectorAt + HEADER_BYTES
					+ (block * Integer.BYTES));
			sum = sumArrayBlock(page, blockAt, expectedBlockCount(size, block), sum);
			if (((block + 1) & (stride - 1)) == 0) {
				LeBytes.putLong(page, externalPrefixAt + (output++ * Long.BYTES), sum);
			}
		}
		if (output != entries) {
			throw new IllegalStateException("external prefix encoder length mismatch");
		}
	}

	static void nativeCopyCumulative(final long address, final int size, final int fromOrdinal,
			final int skipped, final int length, final long initial, final long[] values,
			final int targetOffset) {
		// Writes running totals. values[targetOffset] is initial plus the sum of the skipped
		// values starting at fromOrdinal, and each later slot adds the next value. For example,
		// values 5, 7, 9 with fromOrdinal 0, skipped 1, length 3 and initial 10 give 15, 22, 31.
		// The first slot is written even when length is 0.
		final long value = initial + nativeRangeSum(address, size, fromOrdinal, skipped);
		values[targetOffset] = value;
		if (length > 1) {
			nativePrefixSum(address, size, fromOrdinal + skipped, length - 1, value, values,
					targetOffset + 1);
		}
	}

	static void nativeCopyCumulative(final long address, final int size, final int fromOrdinal,
			final int skipped, final int length, final long initial, final long[] values,
			final int targetOffset, final long externalPrefixAddress, final int prefixStrideShift) {
		// Same running totals, but the skipped part is summed with the native external prefix
		// table.
		final long value = initial + nativeRangeSum(address, size, fromOrdinal, skipped,
				externalPrefixAddress, prefixStrideShift);
		values[targetOffset] = value;
		if (length > 1) {
			nativePrefixSum(address, size, fromOrdinal + skipped, length - 1, value, values,
					targetOffset + 1);
		}
	}

	static void nativeCopyCumulative(final long address, final int size, final int fromOrdinal,
			final int skipped, final int length, final long initial, final long[] values,
			final int targetOffset, final long[] externalPrefixes, final int prefixStrideShift) {
		// Same running totals, but the skipped part is summed with the heap external prefix table.
		final long value = initial + nativeRangeSum(address, size, fromOrdinal, skipped, externalPrefixes,
				prefixStrideShift);
		values[targetOffset] = value;
		if (length > 1) {
			nativePrefixSum(address, size, fromOrdinal + skipped, length - 1, value, values,
					targetOffset + 1);
		}
	}

	/** Sum the half-open logical range [fromOrdinal, fromOrdinal + length). */
	static long nativeRangeSum(final long address, final int size, final int fromOrdinal, final int length) {
		// Sums wrap like long arithmetic. The difference of two wrapped prefixes still gives the
		// wrapped range sum, so the prefix path and direct summing agree.
		if (length == 0) {
			return 0L;
		}
		final int storedBlockCount = UnsafeAccess.getIntLE(address + Integer.BYTES);
		// The in-vector prefix table is used only when it exists, the range is longer than 32
		// values, and the range crosses a 64-lane quarter. Shorter or local ranges are summed
		// directly.
		if ((storedBlockCount & PREFIX_SUM_INDEXED_FLAG) != 0 && length > 32
				&& prefixSegment(fromOrdinal) != prefixSegment(fromOrdinal + length - 1)) {
			return nativePrefixValue(address, size, fromOrdinal + length)
					- nativePrefixValue(address, size, fromOrdinal);
		}
		return nativeSum(address, size, fromOrdinal, length, 0L);
	}

	static long nativeRangeSum(final long address, final int size, final int fromOrdinal, final int length,
			final long externalPrefixAddress, final int prefixStrideShift) {
		// Without an external table this falls back to the in-vector path above.
		if (externalPrefixAddress == 0L || length == 0) {
			return nativeRangeSum(address, size, fromOrdinal, length);
		}
		// Short ranges inside one block are summed directly instead of rebuilding two prefixes.
		if (length <= 32 && (fromOrdinal >>> 8) == ((fromOrdinal + length - 1) >>> 8)) {
			return nativeSum(address, size, fromOrdinal, length, 0L);
		}
		return nativeExternalPrefixValue(address, size, fromOrdinal + length, externalPrefixAddress, null,
				prefixStrideShift)
				- nativeExternalPrefixValue(address, size, fromOrdinal, externalPrefixAddress, null,
						prefixStrideShift);
	}

	static long nativeRangeSum(final long address, final int size, final int fromOrdinal, final int length,
			final long[] externalPrefixes, final int prefixStrideShift) {
		if (externalPrefixes == null || length == 0) {
			return nativeRangeSum(address, size, fromOrdinal, length);
		}
		if (length <= 32 && (fromOrdinal >>> 8) == ((fromOrdinal + length - 1) >>> 8)) {
			return nativeSum(address, size, fromOrdinal, length, 0L);
		}
		return nativeExternalPrefixValue(address, size, fromOrdinal + length, 0L, externalPrefixes,
				prefixStrideShift)
				- nativeExternalPrefixValue(address, size, fromOrdinal, 0L, externalPrefixes,
						prefixStrideShift);
	}

	private static long nativeExternalPrefixValue(final long address, final int size, final int endOrdinal,
			final long prefixAddress, final long[] prefixes, final int strideShift) {
		// Computes the exclusive prefix [0, endOrdinal) from the nearest stored entry plus decoded
		// blocks. For example, with stride shift 2 and endOrdinal 1500, block is 5, lane 220 and
		// anchor 4. Entry 0 supplies blocks 0-3, block 4 is summed whole, then lanes 0-219 of
		// block 5 are added.
		if (endOrdinal <= 0) {
			return 0L;
		}
		final int blockCount = nativeBlockCount(address);
		final int block = endOrdinal >>> 8;
		final int lane = endOrdinal & (BLOCK_SIZE - 1);
		// endOrdinal may reach blockCount * 256 (block == blockCount with lane 0) but may not go
		// past it.
		if (block > blockCount || (block == blockCount && lane != 0)) {
			throw new IllegalArgumentException("prefix ordinal out of range: " + endOrdinal + " of " + size);
		}
		final int stride = 1 << strideShift;
		// block & -stride rounds down to a multiple of the power-of-two stride.
		final int anchor = block & -stride;
		long sum = 0L;
		if (anchor != 0) {
			final int prefixIndex = (anchor / stride) - 1;
			sum = prefixes == null ? UnsafeAccess.getLongLE(prefixAddress + (prefixIndex * ((long) Long.BYTES)))
					: prefixes[prefixIndex];
		}
		for (int b = anchor; b < block; ++b) {
			final long blockAddress = address + UnsafeAccess.getIntLE(address + HEADER_BYTES
					+ ((long) b * Integer.BYTES));
			sum = sumNativeBlock(blockAddress, 0, expectedBlockCount(size, b), sum);
		}
		if (lane != 0) {
			final long blockAddress = address + UnsafeAccess.getIntLE(address + HEADER_BYTES
					+ ((long) block * Integer.BYTES));
			sum = sumNativeBlock(blockAddress, 0, lane, sum);
		}
		return sum;
	}

	/** Sum the exclusive logical ordinal prefix [0, endOrdinal). */
	static long nativePrefixValue(final long address, final int size, final int endOrdinal) {
		if (endOrdinal <= 0) {
			return 0L;
		}
		final int storedBlockCount = UnsafeAccess.getIntLE(address + Integer.BYTES);
		final int blockCount = storedBlockCount & BLOCK_COUNT_MASK;
		// Without the prefix flag, [0, endOrdinal) is summed block by block.
		if ((storedBlockCount & PREFIX_SUM_INDEXED_FLAG) == 0) {
			return nativeSum(address, size, 0, endOrdinal, 0L);
		}
		int block = endOrdinal >>> 8;
		int lane = endOrdinal & (BLOCK_SIZE - 1);
		final long prefixAddress = prefixIndexAddress(address, storedBlockCount, blockCount);
		// An endOrdinal at the very end of the vector points one block past the table. The code
		// steps back to the last block with lane set to its count, so with 768 values, endOrdinal
		// 768 becomes block 2, lane 256.
		if (block == blockCount) {
			--block;
			lane = expectedBlockCount(size, block);
		}
		long prefix = UnsafeAccess.getLongLE(prefixAddress + ((long) block * Long.BYTES));
		if (lane == 0) {
			return prefix;
		}
		final long blockAddress = address + UnsafeAccess.getIntLE(
				address + HEADER_BYTES + ((long) block * Integer.BYTES));
		final long microAddress = microPrefixAddress(prefixAddress, blockCount, block);
		int fromLane = 0;
		// Starts from the largest checkpoint at or below lane whose stored value is nonzero, then
		// decodes only the lanes after it. For example, lane 188 uses the 128 checkpoint and sums
		// lanes 128-187.
		if (lane >= MICRO_PREFIX_3) {
			final int encoded = UnsafeAccess.getUnsignedShortLE(microAddress + 4L);
			if (encoded != 0) {
				// Stored checkpoints carry a plus-one bias. Zero means the block was too short or
				// the sum exceeded 65534, so the next smaller checkpoint is tried.
				prefix += Integer.toUnsignedLong(encoded - 1);
				fromLane = MICRO_PREFIX_3;
			}
		}
		if (fromLane == 0 && lane >= MICRO_PREFIX_2) {
			final int encoded = UnsafeAccess.getUnsignedShortLE(microAddress + 2L);
			if (encoded != 0) {
				prefix += Integer.toUnsignedLong(encoded - 1);
				fromLane = MICRO_PREFIX_2;
			}
		}
		if (fromLane == 0 && lane >= MICRO_PREFIX_1) {
			final int encoded = UnsafeAccess.getUnsignedShortLE(microAddress);
			if (encoded != 0) {
				prefix += Integer.toUnsignedLong(encoded - 1);
				fromLane = MICRO_PREFIX_1;
			}
		}
		return sumNativeBlock(blockAddress, fromLane, lane - fromLane, prefix);
	}

	private static int prefixSegment(final int ordinal) {
		// Numbers the 64-lane quarters across the vector as block * 4 + quarter. Ordinal 300 is
		// block 1, lane 44, which is segment 4.
		final int lane = ordinal & (BLOCK_SIZE - 1);
		return (ordinal >>> 8) * 4 + (lane < MICRO_PREFIX_1 ? 0
				: lane < MICRO_PREFIX_2 ? 1 : lane < MICRO_PREFIX_3 ? 2 : 3);
	}

	private static long nativeSum(final long address, final int size, final int fromOrdinal, final int length,
			final long initial) {
		// Uses the same block-by-block chunking as nativeCopy, adding each piece with
		// sumNativeBlock.
		long sum = initial;
		int source = fromOrdinal;
		int remaining = length;
		while (remaining > 0) {
			final int block = source >>> 8;
			final int lane = source & (BLOCK_SIZE - 1);
			final int take = Math.min(remaining, expectedBlockCount(size, block) - lane);
			final long blockAddress = address + UnsafeAccess.getIntLE(
					address + HEADER_BYTES + ((long) block * Integer.BYTES));
			sum = sumNativeBlock(blockAddress, lane, take, sum);
			source += take;
			remaining -= take;
		}
		return sum;
	}

	private static void nativePrefixSum(final long address, final int size, final int fromOrdinal,
			final int length, final long initial, final long[] values, final int targetOffset) {
		// Like nativeSum, but stores the running total after each value; prefixNativeBlock returns
		// the total that carries into the next block.
		long value = initial;
		int source = fromOrdinal;
		int output = targetOffset;
		int remaining = length;
		while (remaining > 0) {
			final int block = source >>> 8;
			final int lane = source & (BLOCK_SIZE - 1);
			final int take = Math.min(remaining, expectedBlockCount(size, block) - lane);
			final long blockAddress = address + UnsafeAccess.getIntLE(
					address + HEADER_BYTES + ((long) block * Integer.BYTES));
			value = prefixNativeBlock(blockAddress, lane, take, value, values, output);
			source += take;
			output += take;
			remaining -= take;
		}
	}

	/**
	 * Frozen copy of WriteScratch's plan fields for one block during encode.
	 */
	private record BlockPlan(int mode, int type, int width, int count, long base, int lanes, int encodedBytes) {
	}

	private static boolean searchIndexed(final Hint hint, final int blockCount) {
		return false;
	}

	private static boolean prefixIndexed(final Hint hint, final int blockCount) {
		return false;
	}

	private static long addBlockValues(long sum, final long[] values, final int count) {
		// Sums the first count entries of the scratch buffer, wrapping like long arithmetic.
		for (int i = 0; i < count; i++) {
			sum += values[i];
		}
		return sum;
	}

	private static long addBlockValues(long sum, final long[] values, final int from, final int count) {
		final int end = from + count;
		for (int i = from; i < end; i++) {
			sum += values[i];
		}
		return sum;
	}

	private static int prefixMetadataBytes(final int blockCount) {
		// Covers blockCount exclusive prefix longs followed by 6 micro-prefix bytes per block,
		// rounded up to a multiple of 8. Three blocks take 24 + 18 = 42 bytes, rounded to 48.
		final int bytes = Math.addExact(Math.multiplyExact(blockCount, Long.BYTES),
				Math.multiplyExact(blockCount, MICRO_PREFIX_BYTES_PER_BLOCK));
		return (bytes + Long.BYTES - 1) & ~(Long.BYTES - 1);
	}

	private static long microPrefixAddress(final long prefixAddress, final int blockCount, final int block) {
		// The micro prefixes follow all blockCount prefix longs.
		return prefixAddress + ((long) blockCount * Long.BYTES)
				+ ((long) block * MICRO_PREFIX_BYTES_PER_BLOCK);
	}

	/** Bias present prefixes by one so that zero marks an absent or unrepresentable prefix. */
	private static int encodeMicroPrefix(final long value) {
		// The cast and + 1 cannot overflow because value is at most 65534 here; a sum of 70000
		// returns 0.
		return Long.compareUnsigned(value, MAX_ENCODED_MICRO_PREFIX) <= 0 ? (int) value + 1 : 0;
	}

	/** Sum of the first {@code checkpoint} values, or -1 when the block is shorter than the checkpoint. */
	private static long localPrefix(final long[] values, final int from, final int count, final int checkpoint) {
		if (count < checkpoint) {
			return -1L;
		}
		long sum = 0L;
		for (int lane = 0; lane < checkpoint; lane++) {
			sum += values[from + lane];
		}
		return sum;
	}

	private static void writeMicroPrefixesNative(final long prefixAddress, final int blockCount,
			final int block, final long[] values, final int count) {
		final long at = microPrefixAddress(prefixAddress, blockCount, block);
		// Local sums at lanes 64, 128 and 192 of the buffered block. A checkpoint beyond count is
		// stored as 0.
		final long l64 = localPrefix(values, 0, count, MICRO_PREFIX_1);
		final long l128 = localPrefix(values, 0, count, MICRO_PREFIX_2);
		final long l192 = localPrefix(values, 0, count, MICRO_PREFIX_3);
		UnsafeAccess.putShortLE(at, (short) (l64 < 0 ? 0 : encodeMicroPrefix(l64)));
		UnsafeAccess.putShortLE(at + 2, (short) (l128 < 0 ? 0 : encodeMicroPrefix(l128)));
		UnsafeAccess.putShortLE(at + 4, (short) (l192 < 0 ? 0 : encodeMicroPrefix(l192)));
	}

	private static void writeMicroPrefixes(final byte[] target, final int prefixAt, final int blockCount,
			final int block, final long[] values, final int from, final int count) {
		final int at = prefixAt + (blockCount * Long.BYTES) + (block * MICRO_PREFIX_BYTES_PER_BLOCK);
		// Heap variant, with the micro-prefix slot computed from prefixAt the same way as
		// microPrefixAddress.
		final long l64 = localPrefix(values, from, count, MICRO_PREFIX_1);
		final long l128 = localPrefix(values, from, count, MICRO_PREFIX_2);
		final long l192 = localPrefix(values, from, count, MICRO_PREFIX_3);
		LeBytes.putShort(target, at, l64 < 0 ? 0 : encodeMicroPrefix(l64));
		LeBytes.putShort(target, at + 2, l128 < 0 ? 0 : encodeMicroPrefix(l128));
		LeBytes.putShort(target, at + 4, l192 < 0 ? 0 : encodeMicroPrefix(l192));
	}

	/** Two blocks use 9 radix bits, three or four blocks use 10, everything else uses 8. */
	private static int searchRadixBits(final int blockCount) {
		// Readers must reproduce this choice, because validateHeader rejects a stored radix width
		// that differs from it.
		if (blockCount == 2) {
			return 9;
		}
		if (blockCount == 3 || blockCount == 4) {
			return 10;
		}
		return MIN_SEARCH_RADIX_BITS;
	}

	private static int encodeStoredBlockCount(final int blockCount, final int radixBits) {
		// For example, 3 blocks with 10 bits give 0x8000_0000 | (2 << 29) | 3.
		return SEARCH_INDEXED_FLAG
				| ((radixBits - MIN_SEARCH_RADIX_BITS) << SEARCH_RADIX_BITS_SHIFT)
				| blockCount;
	}

	private static int decodeSearchRadixBits(final int storedBlockCount) {
		return MIN_SEARCH_RADIX_BITS
				+ ((storedBlockCount & SEARCH_RADIX_BITS_MASK) >>> SEARCH_RADIX_BITS_SHIFT);
	}

	private static long prefixIndexAddress(final long address, final int storedBlockCount, final int blockCount) {
		// The prefix section starts after the directory and, when bit 31 is set, also after
		// blockCount radix strides.
		long metadata = address + HEADER_BYTES + ((long) (blockCount + 1) * Integer.BYTES);
		if (storedBlockCount < 0) {
			metadata += (long) blockCount << decodeSearchRadixBits(storedBlockCount);
		}
		return metadata;
	}

	private static void fillBlock(final SequentialValues values, final long[] block, final int count) {
		// Delegates to nextBlock so a SequentialValues implementation can fill whole blocks at
		// once.
		values.nextBlock(block, count);
	}

	private static void planBlock(final long[] values, final int count, final Hint hint,
			final WriteScratch scratch) {
		planBlock(values, 0, count, hint, scratch);
	}

	private static void planBlock(
			final long[] values,
			final int from,
			final int count,
			final Hint hint,
			final WriteScratch scratch) {
		// Picks the smallest encoding for values[from, from + count), which requires count >= 1.
		// Starting from plain FOR, considerPlan replaces the plan only when the new one is
		// strictly smaller. Ties therefore keep the earlier mode in the order FOR, typed FOR,
		// delta, typed delta.
		final long first = values[from];
		// XOR with Long.MIN_VALUE flips the sign bit so that signed min and max order the values
		// as unsigned. The XOR is undone below to recover base and last.
		long minimum = first ^ Long.MIN_VALUE;
		long maximum = minimum;
		long varying = 0;
		final int end = from + count;
		for (int i = from + 1; i < end; ++i) {
			final long value = values[i];
			final long ordered = value ^ Long.MIN_VALUE;
			minimum = Math.min(minimum, ordered);
			maximum = Math.max(maximum, ordered);
			// varying collects every bit that differs from the first value; its low 7 bits decide
			// whether the typed transform applies.
			varying |= value ^ first;
		}
		final long base = minimum ^ Long.MIN_VALUE;
		final long last = maximum ^ Long.MIN_VALUE;
		// FOR stores value - base in width bits. Values 1000, 1003 and 1010 give base 1000, range
		// 10 and width 4. That is 3 * 4 = 12 bits, or 2 payload bytes, 14 bytes with the header.
		setPlan(scratch, MODE_FOR_RAW, 0, unsignedWidth(last - base), count, base, count);

		final int type = compoundType(first);
		// A block is typed only when the first value has bit 0 clear and every value shares its
		// low 7 bits. Its payload is then value >>> 7.
		final boolean typed = type >= 0 && (varying & 0x7FL) == 0;
		if (typed) {
			considerPlan(scratch, MODE_FOR_TYPED_PAYLOAD, type, unsignedWidth((last >>> 7) - (base >>> 7)),
					count, base >>> 7, count);
		}
		// Delta modes need ascending unsigned input and are tried only for this hint.
		if (hint != Hint.SORTED_SEQUENTIAL_IDS) {
			return;
		}
		long previous = first;
		long deltaBits = 0;
		for (int i = from + 1; i < end; ++i) {
			final long value = values[i];
			// A descending pair ends planning and keeps the FOR plan already chosen.
			if (Long.compareUnsigned(previous, value) > 0) {
				return;
			}
			// ORing the deltas keeps the highest bit of the largest delta, so the resulting width
			// fits every delta. Deltas 3 and 4 give 7, which is width 3.
			deltaBits |= value - previous;
			previous = value;
		}
		// Delta stores count - 1 deltas after the first value, which becomes the base.
		considerPlan(scratch, MODE_DELTA_RAW, 0, unsignedWidth(deltaBits), count, first, count - 1);
		// Typed values share their low 7 bits, so every delta has those bits clear, and deltaBits
		// >>> 7 bounds the payload deltas.
		if (typed) {
			considerPlan(scratch, MODE_DELTA_TYPED_PAYLOAD, type, unsignedWidth(deltaBits >>> 7), count,
					first >>> 7, count - 1);
		}
	}

	private static void setPlan(
			final WriteScratch scratch,
			final int mode,
			final int type,
			final int width,
			final int count,
			final long base,
			final int lanes) {
		scratch.mode = mode;
		scratch.type = type;
		scratch.width = width;
		scratch.count = count;
		scratch.base = base;
		scratch.lanes = lanes;
		// addExact guards the header plus payload total against int overflow.
		scratch.encodedBytes = Math.addExact(BLOCK_HEADER_BYTES, packedBytes(lanes, width));
	}

	private static void considerPlan(
			final WriteScratch scratch,
			final int mode,
			final int type,
			final int width,
			final int count,
			final long base,
			final int lanes) {
		final int encodedBytes = Math.addExact(BLOCK_HEADER_BYTES, packedBytes(lanes, width));
		// Strict comparison: an equally sized alternative never replaces the current plan.
		if (encodedBytes < scratch.encodedBytes) {
			setPlan(scratch, mode, type, width, count, base, lanes);
		}
	}

	/** Write one in-file lane-position radix for a FOR block. */
	private static void writeSearchRadix(
			final byte[] target,
			final int at,
			final long[] values,
			final int from,
			final BlockPlan plan,
			final int radixBits) {
		// Heap counterpart of writeSearchRadixNative used by encode, with the same fill rule as
		// writeExternalSearchRadix. Residuals are recomputed from the source values rather than
		// read back from the packed payload.
		int previous = 1;
		for (int lane = 0; lane < plan.count; ++lane) {
			final long residual;
			switch (plan.mode) {
				case MODE_FOR_RAW:
					residual = values[from + lane] - plan.base;
					break;
				case MODE_FOR_TYPED_PAYLOAD:
					residual = (values[from + lane] >>> 7) - plan.base;
					break;
				default:
					throw new IllegalStateException("search radix requires a FOR block");
			}
			final int bucket = radixBucket(residual, plan.width, radixBits);
			while (previous <= bucket) {
				target[at + previous++] = (byte) lane;
			}
		}
		while (previous < (1 << radixBits)) {
			target[at + previous++] = (byte) plan.count;
		}
	}

	private static void writeSearchRadixNative(
			final long address,
			final long[] values,
			final WriteScratch plan,
			final int radixBits) {
		// Fills one block's in-vector radix from the buffered values; byte 0 stays as cleared by
		// writeNative.
		int previous = 1;
		for (int lane = 0; lane < plan.count; ++lane) {
			final long residual;
			switch (plan.mode) {
				case MODE_FOR_RAW:
					residual = values[lane] - plan.base;
					break;
				case MODE_FOR_TYPED_PAYLOAD:
					residual = (values[lane] >>> 7) - plan.base;
					break;
				default:
					throw new IllegalStateException("search radix requires a FOR block");
			}
			final int bucket = radixBucket(residual, plan.width, radixBits);
			while (previous <= bucket) {
				UnsafeAccess.putByte(address + previous++, (byte) lane);
			}
		}
		while (previous < (1 << radixBits)) {
			UnsafeAccess.putByte(address + previous++, (byte) plan.count);
		}
	}

	private static int radixBucket(final long residual, final int width, final int radixBits) {
		// Takes the top radixBits bits of a width-bit residual; narrower residuals are shifted up
		// so the buckets still span the full range. With width 12 and 8 bits, residual 0x345 lands
		// in bucket 0x34. With width 4 and 8 bits, residual 5 lands in bucket 80.
		return width >= radixBits ? (int) (residual >>> (width - radixBits))
				: (int) (residual << (radixBits - width));
	}

	private static void writeBlock(
			final byte[] target,
			final int at,
			final long[] values,
			final int from,
			final BlockPlan plan) {
		// Writes the header fields in block-header order.
		target[at] = (byte) (plan.mode | (plan.type << TYPE_SHIFT));
		target[at + 1] = (byte) plan.width;
		LeBytes.putShort(target, at + 2, plan.count);
		LeBytes.putLong(target, at + 4, plan.base);
		// There is no payload for width 0 (all values equal) or for a one-value delta block, and
		// packedBytes returns 0 for both.
		if (plan.lanes != 0 && plan.width != 0) {
			packBlock(target, at + BLOCK_HEADER_BYTES, values, from, plan.count, plan.mode, plan.width,
					plan.base);
		}
	}

	private static void writeBlockNative(final long address, final long[] values, final WriteScratch plan) {
		// Native header write; the count goes into an unsigned 16-bit field, so 256 fits.
		UnsafeAccess.putByte(address, (byte) (plan.mode | (plan.type << TYPE_SHIFT)));
		UnsafeAccess.putByte(address + 1, (byte) plan.width);
		UnsafeAccess.putShortLE(address + 2, (short) plan.count);
		UnsafeAccess.putLongLE(address + 4, plan.base);
		if (plan.lanes != 0 && plan.width != 0) {
			packBlock(address + BLOCK_HEADER_BYTES, values, plan.count, plan.mode, plan.width, plan.base);
		}
	}

	private static int compoundType(final long value) {
		// Returns bits 1-6 as the type when bit 0 is clear, otherwise -1. For example, 420 has low
		// bits 0b0100100, which is type 18.
		if ((value & 1) != 0) {
			return -1;
		}
		return (int) ((value >>> 1) & 0x3FL);
	}

	private static long restoreTypedId(final long payload, final int type) {
		// Inverse of the typed transform: payload 3 with type 18 gives 3 << 7 | 36 = 420.
		return (payload << 7) | ((long) type << 1);
	}

	private static int unsignedWidth(final long value) {
		// Bits needed for value read as unsigned: 10 needs 4, 0 needs 0, and any negative value
		// needs 64.
		return value == 0 ? 0 : Long.SIZE - Long.numberOfLeadingZeros(value);
	}

	private static int packedBytes(final int lanes, final int width) {
		// Rounds lanes * width bits up to whole bytes; three 12-bit lanes need 5 bytes.
		if (lanes == 0 || width == 0) {
			return 0;
		}
		final long bits = Math.multiplyExact((long) lanes, width);
		return Math.toIntExact((bits + 7) >>> 3);
	}

	private static void packBlock(
			final byte[] target,
			int at,
			final long[] values,
			final int from,
			final int count,
			final int mode,
			final int width,
			long base) {
		// Packs residuals least significant bit first into a 64-bit accumulator, written
		// little-endian each time it fills. Bits that overflow the word are carried into the next
		// one. Delta mode starts at index 1 and moves base to the previous value, so each residual
		// is the difference between neighbours.
		final boolean delta = (mode & MODE_DELTA_RAW) != 0;
		final int shift = (mode & MODE_FOR_TYPED_PAYLOAD) == 0 ? 0 : 7;
		long word = 0;
		int used = 0;
		final int start = delta ? 1 : 0;
		for (int i = start; i < count; ++i) {
			final long current = values[from + i] >>> shift;
			final long residual = current - base;
			if (delta) {
				base = current;
			}
			word |= (residual << used);
			int next = used + width;
			if (next >= Long.SIZE) {
				LeBytes.putLong(target, at, word);
				at += Long.BYTES;
				// When a lane ends exactly on the word boundary nothing carries over. This also
				// covers width 64, where used is 0 and residual >>> 64 would return residual
				// unchanged.
				word = next == Long.SIZE ? 0 : residual >>> (Long.SIZE - used);
				next -= Long.SIZE;
			}
			used = next;
		}
		// The remaining bits are flushed one byte at a time, so the payload ends at exactly
		// packedBytes. Three 12-bit lanes are 36 bits and emit five bytes.
		for (int remaining = used; remaining > 0; remaining -= Byte.SIZE) {
			target[at++] = (byte) word;
			word >>>= Byte.SIZE;
		}
	}

	private static void packBlock(
			long address,
			final long[] values,
			final int count,
			final int mode,
			final int width,
			long base) {
		// Native counterpart of the heap packBlock, reading lanes from the start of the scratch
		// buffer.
		final boolean delta = (mode & MODE_DELTA_RAW) != 0;
		final int shift = (mode & MODE_FOR_TYPED_PAYLOAD) == 0 ? 0 : 7;
		long word = 0;
		int used = 0;
		final int start = delta ? 1 : 0;
		for (int i = start; i < count; ++i) {
			final long current = values[i] >>> shift;
			final long residual = current - base;
			if (delta) {
				base = current;
			}
			word |= (residual << used);
			int next = used + width;
			if (next >= Long.SIZE) {
				UnsafeAccess.putLongLE(address, word);
				address += Long.BYTES;
				word = next == Long.SIZE ? 0 : residual >>> (Long.SIZE - used);
				next -= Long.SIZE;
			}
			used = next;
		}
		for (int remaining = used; remaining > 0; remaining -= Byte.SIZE) {
			UnsafeAccess.putByte(address++, (byte) word);
			word >>>= Byte.SIZE;
		}
	}

	private static long readBits(final long payloadAddress, final int bitOffset, final int width) {
		// Extracts width bits at bitOffset by loading the eight bytes that start at the byte
		// holding the first bit, plus a ninth when the field straddles them (within + width > 64).
		// The load can touch bytes after the last payload byte.
		final long byteAddress = payloadAddress + (bitOffset >>> 3);
		final int within = bitOffset & 7;
		long value = UnsafeAccess.getLongLE(byteAddress) >>> within;
		if (within + width > Long.SIZE) {
			value |= (long) UnsafeAccess.getUnsignedByte(byteAddress + Long.BYTES) << (Long.SIZE - within);
		}
		// -1L >>> -width keeps the low width bits: width 5 shifts by 59, and width 64 shifts by 0,
		// giving a mask of all ones.
		return value & (-1L >>> -width);
	}

	/**
	 * Sums the first lanes packed values, which is how a delta block's value at a lane is rebuilt.
	 * It streams word by word instead of calling readBits for each lane.
	 */
	private static long sumPacked(final long payloadAddress, final int lanes, final int width) {
		if (lanes == 0 || width == 0) {
			return 0L;
		}
		// Width 64 is handled separately because the shared loop would compute word << 64, which
		// Java treats as a shift by 0.
		if (width == Long.SIZE) {
			long sum = 0L;
			for (long address = payloadAddress, lane = 0; lane < lanes; ++lane, address += Long.BYTES) {
				sum += UnsafeAccess.getLongLE(address);
			}
			return sum;
		}
		final long mask = -1L >>> -width;
		long wordAddress = payloadAddress;
		long word = UnsafeAccess.getLongLE(wordAddress);
		long sum = 0L;
		int shift = 0;
		for (int lane = 0; lane < lanes; ++lane) {
			int advanced = shift + width;
			long value = word >>> shift;
			// A value that crosses a word boundary takes its high bits from the next word.
			if (advanced >= Long.SIZE) {
				wordAddress += Long.BYTES;
				word = UnsafeAccess.getLongLE(wordAddress);
				value |= word << (Long.SIZE - shift);
				advanced -= Long.SIZE;
			}
			sum += value & mask;
			shift = advanced;
		}
		return sum;
	}

	private static long firstNativeValue(final int header, final long base) {
		// Returns a FOR block's base, its smallest value, or a delta block's first value, restored
		// with the type bits for typed modes. Block searches use it as the block's lower fence.
		return (header & MODE_FOR_TYPED_PAYLOAD) == 0 ? base
				: restoreTypedId(base, (header >>> TYPE_SHIFT) & 0x3F);
	}

	private static long decodeNative(final long blockAddress, final int lane) {
		final int header = UnsafeAccess.getIntLE(blockAddress);
		final int width = (header >>> 8) & 0xFF;
		final long base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		if ((header & MODE_DELTA_RAW) != 0) {
			// A delta lane costs a sum over all earlier deltas: lane 2 with base 100 and deltas 3,
			// 4 is 100 + 7 = 107.
			final long value = base + sumPacked(payload, lane, width);
			return (header & MODE_FOR_TYPED_PAYLOAD) == 0 ? value
					: restoreTypedId(value, (header >>> TYPE_SHIFT) & 0x3F);
		}
		if (width == 0) {
			return (header & MODE_FOR_TYPED_PAYLOAD) == 0 ? base
					: restoreTypedId(base, (header >>> TYPE_SHIFT) & 0x3F);
		}
		final long value = base + readBits(payload, lane * width, width);
		return (header & MODE_FOR_TYPED_PAYLOAD) == 0 ? value
				: restoreTypedId(value, (header >>> TYPE_SHIFT) & 0x3F);
	}

	private static void decodeNativeRange(final long blockAddress, final int valueCount, final int fromLane,
			final int length, final long[] values, final int targetOffset) {
		final int header = UnsafeAccess.getIntLE(blockAddress);
		final int mode = header & MODE_MASK;
		final int type = (header >>> TYPE_SHIFT) & 0x3F;
		final int width = (header >>> 8) & 0xFF;
		final long base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		// FOR modes go to the streaming unpackers. Delta modes compute the start value once with
		// sumPacked and then add one delta per further lane.
		switch (mode) {
			case MODE_FOR_RAW:
				unpackForRaw(payload, valueCount, fromLane, length, width, base, values, targetOffset);
				break;
			case MODE_FOR_TYPED_PAYLOAD:
				unpackForTyped(payload, valueCount, fromLane, length, width, base, type, values, targetOffset);
				break;
			case MODE_DELTA_RAW:
				if (width == 0) {
					Arrays.fill(values, targetOffset, targetOffset + length, base);
					break;
				}
				long value = base + sumPacked(payload, fromLane, width);
				for (int output = targetOffset, end = targetOffset + length, lane = fromLane; output < end;
						++output, ++lane) {
					if (output != targetOffset) {
						// Lane l's value is lane l - 1's value plus the delta stored at bit (l -
						// 1) * width.
						value += readBits(payload, (lane - 1) * width, width);
					}
					values[output] = value;
				}
				break;
			case MODE_DELTA_TYPED_PAYLOAD:
				if (width == 0) {
					Arrays.fill(values, targetOffset, targetOffset + length, restoreTypedId(base, type));
					break;
				}
				value = base + sumPacked(payload, fromLane, width);
				for (int output = targetOffset, end = targetOffset + length, lane = fromLane; output < end;
						++output, ++lane) {
					if (output != targetOffset) {
						value += readBits(payload, (lane - 1) * width, width);
					}
					values[output] = restoreTypedId(value, type);
				}
				break;
			default:
				throw new IllegalStateException("unknown packed-vector mode: " + mode);
		}
	}

	private static long sumNativeBlock(final long blockAddress, final int fromLane, final int length,
			final long sum) {
		// Adds the length decoded values from fromLane onward to sum. It has separate branches for
		// delta, width 0, width 64 and the general streaming path.
		final int header = UnsafeAccess.getIntLE(blockAddress);
		final int mode = header & MODE_MASK;
		final int type = (header >>> TYPE_SHIFT) & 0x3F;
		final int width = (header >>> 8) & 0xFF;
		final long base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
		if ((mode & MODE_DELTA_RAW) != 0) {
			if (width == 0) {
				final long decoded = typed ? restoreTypedId(base, type) : base;
				// A width-0 delta block repeats its base, so the sum is one multiplication.
				return sum + decoded * length;
			}
			long logical = base + sumPacked(payload, fromLane, width);
			long result = sum;
			for (int i = fromLane, end = fromLane + length; i < end; ++i) {
				result += typed ? restoreTypedId(logical, type) : logical;
				if (i + 1 < end) {
					logical += readBits(payload, i * width, width);
				}
			}
			return result;
		}
		if (width == 0) {
			final long value = typed ? restoreTypedId(base, type) : base;
			long result = sum;
			for (int i = 0; i < length; ++i) {
				result += value;
			}
			return result;
		}
		if (width == Long.SIZE) {
			long source = payload + (((long) fromLane) << 3);
			final long end = source + (((long) length) << 3);
			long result = sum;
			if (typed) {
				for (; source < end; source += Long.BYTES) {
					result += restoreTypedId(base + UnsafeAccess.getLongLE(source), type);
				}
			} else {
				for (; source < end; source += Long.BYTES) {
					result += base + UnsafeAccess.getLongLE(source);
				}
			}
			return result;
		}

		final long mask = -1L >>> -width;
		final long bitPosition = ((long) fromLane) * width;
		// Positions the stream at the word holding fromLane's first bit. Lane 10 at width 12
		// starts at bit 120, which is word 1 with shift 56.
		long wordAddress = payload + ((bitPosition >>> 6) << 3);
		long word = UnsafeAccess.getLongLE(wordAddress);
		int shift = ((int) bitPosition) & 63;
		long result = sum;
		for (int i = 0; i < length; ++i) {
			int advanced = shift + width;
			long residual = word >>> shift;
			if (advanced >= Long.SIZE) {
				wordAddress += Long.BYTES;
				word = UnsafeAccess.getLongLE(wordAddress);
				residual |= word << (Long.SIZE - shift);
				advanced -= Long.SIZE;
			}
			final long decoded = base + (residual & mask);
			result += typed ? restoreTypedId(decoded, type) : decoded;
			shift = advanced;
		}
		return result;
	}

	private static long sumArrayBlock(final byte[] encoded, final int blockAt, final int count, final long sum) {
		// Heap counterpart that sums the first count values of a block in an encoded array. It
		// serves the page prefix tables and array validation.
		final int encodedMode = encoded[blockAt] & 0xFF;
		final int mode = encodedMode & MODE_MASK;
		// No 0x3F mask is needed because the mode byte is already masked to 8 bits, leaving 6 type
		// bits after the shift.
		final int type = encodedMode >>> TYPE_SHIFT;
		final int width = encoded[blockAt + 1] & 0xFF;
		final long base = LeBytes.getLong(encoded, blockAt + 4);
		final int payloadAt = blockAt + BLOCK_HEADER_BYTES;
		final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
		if ((mode & MODE_DELTA_RAW) != 0) {
			long value = base;
			long result = sum;
			for (int lane = 0; lane < count; ++lane) {
				result += typed ? restoreTypedId(value, type) : value;
				if (lane + 1 < count) {
					value += readBits(encoded, payloadAt, ((long) lane) * width, width);
				}
			}
			return result;
		}
		long result = sum;
		for (int lane = 0; lane < count; ++lane) {
			final long value = base + readBits(encoded, payloadAt, ((long) lane) * width, width);
			result += typed ? restoreTypedId(value, type) : value;
		}
		return result;
	}

	private static long prefixNativeBlock(final long blockAddress, final int fromLane, final int length,
			final long sum, final long[] values, final int targetOffset) {
		// Like sumNativeBlock, but stores the running total after each value into values and
		// returns the final total for the next block.
		final int header = UnsafeAccess.getIntLE(blockAddress);
		final int mode = header & MODE_MASK;
		final int type = (header >>> TYPE_SHIFT) & 0x3F;
		final int width = (header >>> 8) & 0xFF;
		final long base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
		final long payload = blockAddress + BLOCK_HEADER_BYTES;
		final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
		long result = sum;
		if ((mode & MODE_DELTA_RAW) != 0) {
			if (width == 0) {
				final long decoded = typed ? restoreTypedId(base, type) : base;
				for (int i = 0; i < length; ++i) {
					result += decoded;
					values[targetOffset + i] = result;
				}
				return result;
			}
			long logical = base + sumPacked(payload, fromLane, width);
			for (int i = 0, lane = fromLane; i < length; ++i, ++lane) {
				result += typed ? restoreTypedId(logical, type) : logical;
				values[targetOffset + i] = result;
				if (i + 1 < length) {
					logical += readBits(payload, lane * width, width);
				}
			}
			return result;
		}
		if (width == 0) {
			final long decoded = typed ? restoreTypedId(base, type) : base;
			for (int output = targetOffset, end = targetOffset + length; output < end; ++output) {
				result += decoded;
				values[output] = result;
			}
			return result;
		}
		if (width == Long.SIZE) {
			long source = payload + (((long) fromLane) << 3);
			final int end = targetOffset + length;
			if (typed) {
				for (int output = targetOffset; output < end; ++output, source += Long.BYTES) {
					result += restoreTypedId(base + UnsafeAccess.getLongLE(source), type);
					values[output] = result;
				}
			} else {
				for (int output = targetOffset; output < end; ++output, source += Long.BYTES) {
					result += base + UnsafeAccess.getLongLE(source);
					values[output] = result;
				}
			}
			return result;
		}

		final long mask = -1L >>> -width;
		final long bitPosition = ((long) fromLane) * width;
		long wordAddress = payload + ((bitPosition >>> 6) << 3);
		long word = UnsafeAccess.getLongLE(wordAddress);
		int shift = ((int) bitPosition) & 63;
		for (int i = 0; i < length; ++i) {
			int advanced = shift + width;
			long residual = word >>> shift;
			if (advanced >= Long.SIZE) {
				wordAddress += Long.BYTES;
				word = UnsafeAccess.getLongLE(wordAddress);
				residual |= word << (Long.SIZE - shift);
				advanced -= Long.SIZE;
			}
			final long decoded = base + (residual & mask);
			result += typed ? restoreTypedId(decoded, type) : decoded;
			values[targetOffset + i] = result;
			shift = advanced;
		}
		return result;
	}

	private static long readLittleEndian(final long address, final int byteCount) {
		return UnsafeAccess.getLongLE(address) & (-1L >>> ((8 - byteCount) << 3));
	}

	private static void unpackForRaw(final long payload, final int valueCount, final int fromLane,
			final int length, final int width, final long base, final long[] values,
			final int targetOffset) {
		// Decodes FOR lanes fromLane through fromLane + length - 1 into values, streaming 64-bit
		// words as sumNativeBlock does.
		if (width == 0) {
			Arrays.fill(values, targetOffset, targetOffset + length, base);
			return;
		}
		if (width == Long.SIZE) {
			for (long address = payload + (((long) fromLane) << 3), output = targetOffset,
					end = targetOffset + length; output < end; ++output, address += Long.BYTES) {
				values[(int) output] = base + UnsafeAccess.getLongLE(address);
			}
			return;
		}
		final long mask = -1L >>> -width;
		final long bitPosition = ((long) fromLane) * width;
		long wordAddress = payload + ((bitPosition >>> 6) << 3);
		long word = UnsafeAccess.getLongLE(wordAddress);
		int shift = ((int) bitPosition) & 63;
		for (int output = targetOffset, end = targetOffset + length; output < end; ++output) {
			int advanced = shift + width;
			long residual = word >>> shift;
			if (advanced >= Long.SIZE) {
				wordAddress += Long.BYTES;
				word = UnsafeAccess.getLongLE(wordAddress);
				residual |= word << (Long.SIZE - shift);
				advanced -= Long.SIZE;
			}
			values[output] = base + (residual & mask);
			shift = advanced;
		}
	}

	private static void unpackForTyped(final long payload, final int valueCount, final int fromLane,
			final int length, final int width, final long base, final int type, final long[] values,
			final int targetOffset) {
		// Same stream as unpackForRaw, with restoreTypedId applied to each base + residual.
		if (width == 0) {
			Arrays.fill(values, targetOffset, targetOffset + length, restoreTypedId(base, type));
			return;
		}
		if (width == Long.SIZE) {
			for (long address = payload + (((long) fromLane) << 3), output = targetOffset,
					end = targetOffset + length; output < end; ++output, address += Long.BYTES) {
				values[(int) output] = restoreTypedId(base + UnsafeAccess.getLongLE(address), type);
			}
			return;
		}
		final long mask = -1L >>> -width;
		final long bitPosition = ((long) fromLane) * width;
		long wordAddress = payload + ((bitPosition >>> 6) << 3);
		long word = UnsafeAccess.getLongLE(wordAddress);
		int shift = ((int) bitPosition) & 63;
		for (int output = targetOffset, end = targetOffset + length; output < end; ++output) {
			int advanced = shift + width;
			long residual = word >>> shift;
			if (advanced >= Long.SIZE) {
				wordAddress += Long.BYTES;
				word = UnsafeAccess.getLongLE(wordAddress);
				residual |= word << (Long.SIZE - shift);
				advanced -= Long.SIZE;
			}
			values[output] = restoreTypedId(base + (residual & mask), type);
			shift = advanced;
		}
	}

	private static long readBits(final byte[] source, final int payloadAt, final long bitOffset, final int width) {
		// Heap bit reader. Width 0 yields 0, and a fast path is used when eight bytes from byteAt
		// lie inside the array.
		if (width == 0) {
			return 0L;
		}
		final int byteAt = payloadAt + Math.toIntExact(bitOffset >>> 3);
		if (byteAt <= source.length - Long.BYTES) {
			final int within = ((int) bitOffset) & 7;
			long value = LeBytes.getLong(source, byteAt) >>> within;
			if (within + width > Long.SIZE) {
				// A field straddling the eight loaded bytes takes its top bits from the ninth
				// byte.
				value |= ((long) source[byteAt + Long.BYTES] & 0xFFL) << (Long.SIZE - within);
			}
			return value & (-1L >>> -width);
		}
		// Near the array end, bits are gathered byte by byte. For example, width 12 at bitOffset 4
		// takes 4 bits from the first byte and 8 from the next.
		int remaining = width;
		long at = bitOffset;
		int shift = 0;
		long value = 0;
		while (remaining > 0) {
			final int byteIndex = Math.toIntExact(at >>> 3);
			final int within = (int) (at & 7);
			final int take = Math.min(remaining, Byte.SIZE - within);
			final int mask = (1 << take) - 1;
			final long bits = (((source[payloadAt + byteIndex] & 0xFFL) >>> within) & mask);
			value |= bits << shift;
			shift += take;
			remaining -= take;
			at += take;
		}
		return value;
	}

	private static void validateNativeLayout(final long address, final int size, final int blockCount,
			final int byteLength, final boolean indexed, final boolean prefixIndexed,
			final int radixBits) {
		// Checks the header, any radix section, and then the directory. For each block it verifies
		// the header, byte size, micro prefixes and prefix entry against sums recomputed from the
		// data, so the cost grows linearly with the vector size.
		final int blockDataStart = validateHeader(size, blockCount, byteLength, indexed, prefixIndexed,
				radixBits);
		if (indexed) {
			final int radixStride = 1 << radixBits;
			final long radixAddress = address + HEADER_BYTES + ((long) (blockCount + 1) * Integer.BYTES);
			for (int block = 0; block < blockCount; ++block) {
				validateNativeSearchRadix(radixAddress + ((long) block * radixStride),
						expectedBlockCount(size, block), radixStride);
			}
		}
		final long prefixAddress = prefixIndexed
				? prefixIndexAddress(address, UnsafeAccess.getIntLE(address + Integer.BYTES), blockCount)
				: 0L;
		long prefix = 0;
		// Prefix entry 0 must be zero, as both writers store it.
		if (prefixIndexed && UnsafeAccess.getLongLE(prefixAddress) != 0L) {
			throw new IllegalStateException("malformed packed-vector prefix-sum origin");
		}
		int previous = blockDataStart;
		for (int entry = 0; entry <= blockCount; ++entry) {
			final int offset = UnsafeAccess
					.getIntLE(address + HEADER_BYTES + ((long) entry * Integer.BYTES));
			validateDirectoryEntry(entry, offset, blockDataStart, previous, byteLength);
			if (entry > 0) {
				final int block = entry - 1;
				final int count = expectedBlockCount(size, block);
				final long blockAddress = address + previous;
				validateNativeBlock(blockAddress, offset - previous, count);
				if (prefixIndexed) {
					validateNativeMicroPrefixes(prefixAddress, blockCount, block, blockAddress, count);
					prefix = sumNativeBlock(blockAddress, 0, count, prefix);
					// Entry b + 1 must equal the sum of blocks 0..b. The last block's total is not
					// stored, hence the entry < blockCount guard.
					if (entry < blockCount
							&& UnsafeAccess.getLongLE(prefixAddress + ((long) entry * Long.BYTES)) != prefix) {
						throw new IllegalStateException(
								"malformed packed-vector prefix sum at block " + entry);
					}
				}
			}
			previous = offset;
		}
		validateTerminalOffset(previous, byteLength);
	}

	private static void validateNativeBlock(final long blockAddress, final int blockBytes,
			final int expectedCount) {
		// Reads the same block-header fields the decoders use and hands them to validateBlock.
		final int encodedMode = UnsafeAccess.getUnsignedByte(blockAddress);
		final int mode = encodedMode & MODE_MASK;
		final int width = UnsafeAccess.getUnsignedByte(blockAddress + 1);
		final int count = UnsafeAccess.getUnsignedShortLE(blockAddress + 2);
		validateBlock(encodedMode, mode, width, count, expectedCount, blockBytes);
	}

	private static void validateNativeMicroPrefixes(final long prefixAddress, final int blockCount,
			final int block, final long blockAddress, final int count) {
		// Compares each stored checkpoint with one recomputed from the block's decoded values.
		final long at = microPrefixAddress(prefixAddress, blockCount, block);
		validateMicroPrefix(UnsafeAccess.getUnsignedShortLE(at),
				nativeMicroPrefix(blockAddress, count, MICRO_PREFIX_1), block, MICRO_PREFIX_1);
		validateMicroPrefix(UnsafeAccess.getUnsignedShortLE(at + 2),
				nativeMicroPrefix(blockAddress, count, MICRO_PREFIX_2), block, MICRO_PREFIX_2);
		validateMicroPrefix(UnsafeAccess.getUnsignedShortLE(at + 4),
				nativeMicroPrefix(blockAddress, count, MICRO_PREFIX_3), block, MICRO_PREFIX_3);
	}

	private static int nativeMicroPrefix(final long blockAddress, final int count, final int checkpoint) {
		// The expected stored checkpoint is 0 when the block is shorter than the checkpoint,
		// otherwise the biased local sum.
		return count < checkpoint ? 0
				: encodeMicroPrefix(sumNativeBlock(blockAddress, 0, checkpoint, 0L));
	}

	private static void validateMicroPrefix(final int actual, final int expected, final int block,
			final int checkpoint) {
		if (actual != expected) {
			throw new IllegalStateException("malformed packed-vector micro prefix at block " + block
					+ ", lane " + checkpoint);
		}
	}

	private static void validateNativeSearchRadix(final long address, final int count, final int radixStride) {
		// Boundaries for buckets 1 through stride - 1 must be nondecreasing and at most count. A
		// zero byte is read as count.
		int previous = 0;
		for (int bucket = 1; bucket < radixStride; ++bucket) {
			final int raw = UnsafeAccess.getUnsignedByte(address + bucket);
			final int boundary = raw == 0 ? count : raw;
			if (boundary < previous || boundary > count) {
				throw new IllegalStateException(
						"malformed packed-vector search radix at bucket " + bucket);
			}
			previous = boundary;
		}
	}

	private static void validateArrayHeaderAndDirectory(final byte[] encoded, final int size, final int blockCount,
			final boolean indexed, final boolean prefixIndexed, final int radixBits) {
		// Heap counterpart of validateNativeLayout over the whole array, run once when an
		// ArrayReader is built.
		final int blockDataStart = validateHeader(size, blockCount, encoded.length, indexed, prefixIndexed,
				radixBits);
		if (indexed) {
			final int radixStride = 1 << radixBits;
			final int radixBase = HEADER_BYTES + ((blockCount + 1) * Integer.BYTES);
			for (int block = 0; block < blockCount; ++block) {
				validateArraySearchRadix(encoded, radixBase + (block * radixStride),
						expectedBlockCount(size, block), radixStride);
			}
		}
		// Prefix section offset in the array, past the directory and any radix strides.
		final int prefixAt = HEADER_BYTES + ((blockCount + 1) * Integer.BYTES)
				+ (indexed ? blockCount * (1 << radixBits) : 0);
		long prefix = 0;
		if (prefixIndexed && LeBytes.getLong(encoded, prefixAt) != 0L) {
			throw new IllegalStateException("malformed packed-vector prefix-sum origin");
		}
		int previous = blockDataStart;
		for (int entry = 0; entry <= blockCount; ++entry) {
			final int offset = LeBytes.getInt(encoded, HEADER_BYTES + (entry * Integer.BYTES));
			validateDirectoryEntry(entry, offset, blockDataStart, previous, encoded.length);
			if (entry > 0) {
				final int block = entry - 1;
				final int encodedMode = encoded[previous] & 0xFF;
				final int mode = encodedMode & MODE_MASK;
				final int width = encoded[previous + 1] & 0xFF;
				final int count = LeBytes.getUnsignedShort(encoded, previous + 2);
				validateBlock(encodedMode, mode, width, count, expectedBlockCount(size, block), offset - previous);
				if (prefixIndexed) {
					validateArrayMicroPrefixes(encoded, prefixAt, blockCount, block, previous, count);
					prefix = sumArrayBlock(encoded, previous, count, prefix);
					if (entry < blockCount && LeBytes.getLong(encoded, prefixAt + (entry * Long.BYTES)) != prefix) {
						throw new IllegalStateException("malformed packed-vector prefix sum at block " + entry);
					}
				}
			}
			previous = offset;
		}
		validateTerminalOffset(previous, encoded.length);
	}

	private static void validateArrayMicroPrefixes(final byte[] encoded, final int prefixAt, final int blockCount,
			final int block, final int blockAt, final int count) {
		final int at = prefixAt + (blockCount * Long.BYTES) + (block * MICRO_PREFIX_BYTES_PER_BLOCK);
		validateMicroPrefix(LeBytes.getUnsignedShort(encoded, at),
				arrayMicroPrefix(encoded, blockAt, count, MICRO_PREFIX_1), block, MICRO_PREFIX_1);
		validateMicroPrefix(LeBytes.getUnsignedShort(encoded, at + 2),
				arrayMicroPrefix(encoded, blockAt, count, MICRO_PREFIX_2), block, MICRO_PREFIX_2);
		validateMicroPrefix(LeBytes.getUnsignedShort(encoded, at + 4),
				arrayMicroPrefix(encoded, blockAt, count, MICRO_PREFIX_3), block, MICRO_PREFIX_3);
	}

	private static int arrayMicroPrefix(final byte[] encoded, final int blockAt, final int count,
			final int checkpoint) {
		// Array counterpart of nativeMicroPrefix.
		return count < checkpoint ? 0
				: encodeMicroPrefix(sumArrayBlock(encoded, blockAt, checkpoint, 0L));
	}

	private static void validateArraySearchRadix(final byte[] encoded, final int at, final int count,
			final int radixStride) {
		// Same nondecreasing-boundary rule as validateNativeSearchRadix, applied to the heap
		// array.
		int previous = 0;
		for (int bucket = 1; bucket < radixStride; ++bucket) {
			final int raw = encoded[at + bucket] & 0xFF;
			final int boundary = raw == 0 ? count : raw;
			if (boundary < previous || boundary > count) {
				throw new IllegalStateException("malformed packed-vector search radix at bucket " + bucket);
			}
			previous = boundary;
		}
	}

	private static int validateHeader(final int size, final int blockCount, final int byteLength,
			final boolean indexed, final boolean prefixIndexed, final int radixBits) {
		// Returns where the block data starts. The block count must equal ceil(size / 256), a
		// stored radix width must match searchRadixBits for that count, and a prefix table
		// requires at least two blocks.
		final long expectedBlocks = size < 0 ? -1L : (size + (long) BLOCK_SIZE - 1) / BLOCK_SIZE;
		if (size < 0 || blockCount < 0 || blockCount != expectedBlocks
				|| (indexed && radixBits != searchRadixBits(blockCount))
				|| (prefixIndexed && blockCount <= 1)) {
			throw new IllegalStateException(
					"malformed packed vector header: " + size + "/" + blockCount);
		}
		// Computed in long, so a corrupt block count cannot overflow before the length comparison.
		long blockDataStart = Math.addExact(HEADER_BYTES, Math.multiplyExact(blockCount + (long) 1,
				Integer.BYTES));
		if (indexed) {
			blockDataStart = Math.addExact(blockDataStart,
					Math.multiplyExact((long) blockCount, 1L << radixBits));
		}
		if (prefixIndexed) {
			blockDataStart = Math.addExact(blockDataStart, prefixMetadataBytes(blockCount));
		}
		if (blockDataStart > byteLength) {
			throw new IllegalStateException("packed vector directory exceeds its declared section");
		}
		return (int) blockDataStart;
	}

	private static void validateDirectoryEntry(final int entry, final int offset, final int blockDataStart,
			final int previous, final int byteLength) {
		// Entry 0 must sit exactly at the block-data start, and later entries must strictly
		// increase. Every real block meets this, since its header alone is 12 bytes.
		if (offset < blockDataStart || offset > byteLength || (entry == 0 && offset != blockDataStart)
				|| (entry > 0 && offset <= previous)) {
			throw new IllegalStateException(
					"malformed packed vector directory entry " + entry + ": " + offset);
		}
	}

	private static void validateTerminalOffset(final int terminalOffset, final int byteLength) {
		// The last directory entry must equal the declared byte length.
		if (terminalOffset != byteLength) {
			throw new IllegalStateException(
					"packed vector terminal offset does not match its declared length");
		}
	}

	private static void validateBlock(final int encodedMode, final int mode, final int width, final int count,
			final int expectedCount, final int blockBytes) {
		// width must be at most 64, the lane count must match the block's position, and the raw
		// modes must carry no type bits. The byte size must then equal the header plus the packed
		// lanes, with count - 1 lanes for delta modes.
		if (width > Long.SIZE || count != expectedCount || count <= 0
				|| ((mode == MODE_FOR_RAW || mode == MODE_DELTA_RAW) && (encodedMode >>> TYPE_SHIFT) != 0)) {
			throw new IllegalStateException("malformed packed block header");
		}
		final int lanes = mode == MODE_DELTA_RAW || mode == MODE_DELTA_TYPED_PAYLOAD ? count - 1 : count;
		final int expectedBytes = Math.addExact(BLOCK_HEADER_BYTES, packedBytes(lanes, width));
		if (blockBytes != expectedBytes) {
			throw new IllegalStateException(
					"packed block length " + blockBytes + " does not match " + expectedBytes);
		}
	}

	private static int expectedBlockCount(final int size, final int block) {
		// Gives the lane count of a block: 256 for all but the last. It is meaningful only for
		// existing blocks; with 600 values, block 2 gives 88.
		return Math.min(BLOCK_SIZE, size - (block * BLOCK_SIZE));
	}

	/**
	 * Native reader bound to one vector at a time, which resolve can rebind. Its unsigned search
	 * keeps an (ordinal, value) hint, a cached current block with its value range, and an adaptive
	 * radix built after enough searches.
	 */
	static final class Reader {
		private long address;
		private int size;
		private int blockCount;
		private boolean searchIndexed;
		private int searchRadixBits;
		private int searchRadixStride;
		private long searchRadixAddress;
		/**
		 * Ordinal known to hold searchHintValue, taken from the last hit or floor; -1 when there
		 * is none.
		 */
		private int searchHintIndex = -1;
		private long searchHintValue;
		private boolean smallDirectoryReady;
		/**
		 * For up to four blocks, each block offset as a 16-bit field, with block b at bits 16b.
		 */
		private long smallBlockOffsets;
		/**
		 * First value of each of up to four blocks, read by ensureSmallDirectory.
		 */
		private long searchFence0;
		private long searchFence1;
		private long searchFence2;
		private long searchFence3;
		/**
		 * Block whose header, base and payload address are cached. Targets in [cachedBlockFirst,
		 * cachedBlockUpper) go to it directly; the last block has no upper bound.
		 */
		private int cachedSearchBlock = -1;
		/**
		 * Radix built on promotion. It is kept across rebinding unless memory is under pressure,
		 * so a later promotion can reuse it.
		 */
		private byte[] adaptiveSearchRadix;
		/**
		 * 0 before any counted search, -n after n counted searches, the radix width once promoted,
		 * and Integer.MIN_VALUE once promotion is refused.
		 */
		private int adaptiveSearchState;
		private int cachedBlockHeader;
		private long cachedBlockBase;
		private long cachedBlockPayload;
		private long cachedBlockFirst;
		private long cachedBlockUpper;

		/**
		 * Unbound until resolve is called.
		 */
		Reader() {
		}

		Reader(final long address, final int byteLength) {
			resolve(address, byteLength);
		}

		void resolve(final long address, final int byteLength) {
			resolve(address, byteLength, true);
		}

		void resolve(final long address, final int byteLength, final boolean validate) {
			// With validate false the layout walk is skipped. Every field is replaced and the
			// search caches reset, so one Reader can serve vector after vector.
			if (address == 0 || byteLength < HEADER_BYTES + Integer.BYTES) {
				throw new IllegalStateException("packed vector is shorter than its header and directory");
			}
			final int resolvedSize = UnsafeAccess.getIntLE(address);
			final int storedBlockCount = UnsafeAccess.getIntLE(address + Integer.BYTES);
			final boolean indexed = storedBlockCount < 0;
			final boolean prefixIndexed = (storedBlockCount & PREFIX_SUM_INDEXED_FLAG) != 0;
			final int radixBits = indexed ? decodeSearchRadixBits(storedBlockCount)
					: MIN_SEARCH_RADIX_BITS;
			final int resolvedBlockCount = storedBlockCount & BLOCK_COUNT_MASK;
			if (validate) {
				validateNativeLayout(address, resolvedSize, resolvedBlockCount, byteLength, indexed,
						prefixIndexed, radixBits);
			}
			this.address = address;
			this.size = resolvedSize;
			this.blockCount = resolvedBlockCount;
			this.searchIndexed = indexed;
			searchRadixBits = radixBits;
			searchRadixStride = 1 << radixBits;
			// Address of the in-vector radix, meaningful only when searchIndexed.
			searchRadixAddress = address + HEADER_BYTES + ((long) (resolvedBlockCount + 1) * Integer.BYTES);
			resetSearchState();
		}

		void clear() {
			address = 0L;
			size = 0;
			blockCount = 0;
			searchIndexed = false;
			searchRadixBits = MIN_SEARCH_RADIX_BITS;
			searchRadixStride = 1 << MIN_SEARCH_RADIX_BITS;
			searchRadixAddress = 0L;
			resetSearchState();
		}

		private void resetSearchState() {
			searchHintIndex = -1;
			smallDirectoryReady = false;
			cachedSearchBlock = -1;
			adaptiveSearchState = 0;
			// The radix is dropped only under memory pressure; otherwise it stays for the next
			// promotion to pass to tryByteArray.
			if (adaptiveSearchRadix != null && CsfAdaptiveMemory.underPressure()) {
				adaptiveSearchRadix = null;
				CsfAdaptiveMemory.released();
			}
		}

		int size() {
			return size;
		}

		long get(final int ordinal) {
			// Range-checked, unlike nativeGet.
			if (ordinal < 0 || ordinal >= size) {
				throw new IllegalArgumentException("vector ordinal out of range: " + ordinal + " of " + size);
			}
			final int block = ordinal >>> 8;
			final int blockAt = UnsafeAccess.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
			return decodeNative(address + blockAt, ordinal & (BLOCK_SIZE - 1));
		}

		int binarySearchUnsigned(final long target) {
			// Returns an ordinal holding target or -1, for values ascending in unsigned order. A
			// target equal to the remembered value returns at once and does not count toward
			// promotion. Otherwise the cached block is searched when target falls in its range, or
			// the block is located afresh.
			final int hint = searchHintIndex;
			if (hint >= 0 && searchHintValue == target) {
				return hint;
			}
			final int block = cachedSearchBlock;
			final int result = block >= 0 && Long.compareUnsigned(target, cachedBlockFirst) >= 0
					&& (block + 1 == blockCount || Long.compareUnsigned(target, cachedBlockUpper) < 0)
							? searchCachedBlock(target)
							: searchWholeVector(target);
			recordAdaptiveSearchUse();
			return result;
		}

		private int searchWholeVector(final long target) {
			// Locates the block for target and caches it before searching it.
			if (blockCount == 0) {
				return -1;
			}
			final int block;
			final long blockAddress;
			final int header;
			final long base;
			// Small vectors use the fences loaded once by ensureSmallDirectory; a target below the
			// first fence cannot be present.
			if (blockCount <= 4) {
				ensureSmallDirectory();
				if (Long.compareUnsigned(target, searchFence0) < 0) {
					return -1;
				}
				block = switch (blockCount) {
					case 1 -> 0;
					case 2 -> Long.compareUnsigned(target, searchFence1) < 0 ? 0 : 1;
					case 3 -> Long.compareUnsigned(target, searchFence1) < 0 ? 0
							: Long.compareUnsigned(target, searchFence2) < 0 ? 1 : 2;
					case 4 -> Long.compareUnsigned(target, searchFence2) < 0
							? Long.compareUnsigned(target, searchFence1) < 0 ? 0 : 1
							: Long.compareUnsigned(target, searchFence3) < 0 ? 2 : 3;
					default -> throw new AssertionError();
				};
				// Extracts the chosen block's 16-bit offset: block 2 is bits 32-47.
				final int blockAt = (int) (smallBlockOffsets >>> (block << 4)) & 0xFFFF;
				blockAddress = address + blockAt;
				header = UnsafeAccess.getIntLE(blockAddress);
				base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
			} else {
				// Larger vectors binary search the directory for the rightmost block whose first
				// value is at most target.
				int lowBlock = 0;
				int highBlock = blockCount - 1;
				int candidate = -1;
				long foundAddress = 0;
				int foundHeader = 0;
				long foundBase = 0;
				while (lowBlock <= highBlock) {
					final int probe = (lowBlock + highBlock) >>> 1;
					final long probeAddress = address + UnsafeAccess
							.getIntLE(address + HEADER_BYTES + ((long) probe * Integer.BYTES));
					final int probeHeader = UnsafeAccess.getIntLE(probeAddress);
					final long probeBase = UnsafeAccess.getLongLE(probeAddress + Integer.BYTES);
					final long first = firstNativeValue(probeHeader, probeBase);
					if (Long.compareUnsigned(first, target) <= 0) {
						candidate = probe;
						foundAddress = probeAddress;
						foundHeader = probeHeader;
						foundBase = probeBase;
						lowBlock = probe + 1;
					} else {
						highBlock = probe - 1;
					}
				}
				if (candidate < 0) {
					return -1;
				}
				block = candidate;
				blockAddress = foundAddress;
				header = foundHeader;
				base = foundBase;
			}
			cacheSearchBlock(block, blockAddress, header, base);
			return searchCachedBlock(target);
		}

		private void ensureSmallDirectory() {
			// Loads the offsets and first values of up to four blocks once per binding. The
			// offsets must fit in 16 bits to be packed into one long.
			if (smallDirectoryReady) {
				return;
			}
			long packedOffsets = 0L;
			for (int block = 0; block < blockCount; ++block) {
				final int blockAt = UnsafeAccess
						.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
				if ((blockAt & ~0xFFFF) != 0) {
					throw new IllegalStateException("small packed vector exceeds its 16-bit local directory");
				}
				packedOffsets |= ((long) blockAt) << (block << 4);
				final long blockAddress = address + blockAt;
				final int header = UnsafeAccess.getIntLE(blockAddress);
				final long first = firstNativeValue(header, UnsafeAccess.getLongLE(blockAddress + Integer.BYTES));
				switch (block) {
					case 0 -> searchFence0 = first;
					case 1 -> searchFence1 = first;
					case 2 -> searchFence2 = first;
					case 3 -> searchFence3 = first;
					default -> throw new AssertionError();
				}
			}
			smallBlockOffsets = packedOffsets;
			smallDirectoryReady = true;
		}

		private void cacheSearchBlock(final int block, final long blockAddress, final int header,
				final long base) {
			// cachedBlockUpper is the next block's first value, taken from a fence for small
			// vectors. It is left unchanged for the last block, which binarySearchUnsigned never
			// bounds above.
			cachedSearchBlock = block;
			cachedBlockHeader = header;
			cachedBlockBase = base;
			cachedBlockPayload = blockAddress + BLOCK_HEADER_BYTES;
			cachedBlockFirst = firstNativeValue(header, base);
			if (block + 1 < blockCount) {
				if (blockCount <= 4) {
					cachedBlockUpper = switch (block + 1) {
						case 1 -> searchFence1;
						case 2 -> searchFence2;
						case 3 -> searchFence3;
						default -> throw new AssertionError();
					};
				} else {
					final long nextAddress = address + UnsafeAccess
							.getIntLE(address + HEADER_BYTES + ((long) (block + 1) * Integer.BYTES));
					final int nextHeader = UnsafeAccess.getIntLE(nextAddress);
					cachedBlockUpper = firstNativeValue(nextHeader,
							UnsafeAccess.getLongLE(nextAddress + Integer.BYTES));
				}
			}
		}

		private int searchCachedBlock(final long target) {
			// On a miss, the largest lane below target is recorded as the floor via rememberFloor,
			// so a later query for that exact value resolves from the hint.
			final int header = cachedBlockHeader;
			final int mode = header & MODE_MASK;
			final int width = (header >>> 8) & 0xFF;
			final int count = header >>> 16;
			if ((mode & MODE_DELTA_RAW) != 0) {
				return searchDeltaBlock(target, mode, width, count);
			}
			final int blockStart = cachedSearchBlock << 8;
			final boolean typed = (mode & MODE_FOR_TYPED_PAYLOAD) != 0;
			final int type = (header >>> TYPE_SHIFT) & 0x3F;
			final long base = cachedBlockBase;
			final long prefix = typed ? (base << 7) : base;
			if (Long.compareUnsigned(target, cachedBlockFirst) < 0) {
				return -1;
			}
			final long targetKey = target - prefix;
			final long targetResidual = typed ? (targetKey >>> 7) : targetKey;
			if (width == 0) {
				final long key = typed ? ((long) type << 1) : 0L;
				if (targetKey == key) {
					return rememberHit(blockStart, prefix + key);
				}
				return Long.compareUnsigned(key, targetKey) < 0
						? rememberFloor(blockStart + count - 1, prefix + key)
						: -1;
			}
			// The target lies beyond the block's residual range, so the last lane is the floor.
			if (width < 64 && (targetResidual >>> width) != 0L) {
				return rememberLastLane(blockStart, count, width, prefix, typed, type);
			}
			// Without a stored or adaptive radix, search the whole block directly.
			final int adaptiveBits = adaptiveSearchState > 0 ? adaptiveSearchState : 0;
			if (!searchIndexed && adaptiveBits == 0) {
				return binarySearchForBlock(targetKey, prefix, typed, type, width, blockStart, 0, count - 1);
			}

			// An adaptive radix takes precedence over the stored one.
			final int radixBits = adaptiveBits != 0 ? adaptiveBits : searchRadixBits;
			final int radixStride = 1 << radixBits;
			final int bucket = radixBucket(targetResidual, width, radixBits);
			final int end;
			final int low;
			if (adaptiveBits != 0) {
				final int radixAt = cachedSearchBlock * radixStride;
				end = arraySearchBoundary(adaptiveSearchRadix, radixAt, bucket + 1, count, radixStride,
						cachedBlockPayload, width, radixBits);
				low = arraySearchBoundary(adaptiveSearchRadix, radixAt, bucket, count, radixStride,
						cachedBlockPayload, width, radixBits);
			} else {
				final long radixAddress = searchRadixAddress + ((long) cachedSearchBlock * searchRadixStride);
				// The stored-radix boundary reads a zero byte as count.
				end = searchBoundary(radixAddress, bucket + 1, count);
				low = searchBoundary(radixAddress, bucket, count);
			}
			// The bucket's last lane is checked first. A smaller key there is the floor; otherwise
			// lanes [low, candidate - 1] are binary searched.
			final int candidate = end - 1;
			if (candidate < 0) {
				return -1;
			}
			final long residual = readBits(cachedBlockPayload, candidate * width, width);
			final long key = typed ? ((residual << 7) | ((long) type << 1)) : residual;
			final int comparison = Long.compareUnsigned(key, targetKey);
			if (comparison == 0) {
				return rememberHit(blockStart + candidate, prefix + key);
			}
			if (comparison < 0) {
				return rememberFloor(blockStart + candidate, prefix + key);
			}
			return binarySearchForBlock(targetKey, prefix, typed, type, width, blockStart, low, candidate - 1);
		}

		private void recordAdaptiveSearchUse() {
			// Counts searches on unindexed vectors of at least 64 values and promotes at a
			// break-even count. For size 1000: 8 packed probes, 6 saved per search, so max(32,
			// ceil(1000 / 6)) = 167 searches.
			if (searchIndexed || size < 64
					|| adaptiveSearchState > 0 || adaptiveSearchState == Integer.MIN_VALUE) {
				return;
			}
			final int lookups = adaptiveSearchState == 0 ? 1 : -adaptiveSearchState + 1;
			adaptiveSearchState = -lookups;
			// Bits needed for min(size, 256) - 1, which is about log2 of the lanes one block
			// search covers.
			final int packedProbes = Integer.SIZE
					- Integer.numberOfLeadingZeros(Math.min(size, BLOCK_SIZE) - 1);
			final int savedProbes = Math.max(1, packedProbes - 2);
			final int breakEven = Math.max(32, (size + savedProbes - 1) / savedProbes);
			if (lookups >= breakEven) {
				promoteAdaptiveSearchRadix();
			}
		}

		private void promoteAdaptiveSearchRadix() {
			// Promotion is refused if any block is delta-encoded; plain binary search then stays in use.
			for (int block = 0; block < blockCount; ++block) {
				final long blockAddress = address + UnsafeAccess
						.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
				if ((UnsafeAccess.getUnsignedByte(blockAddress) & MODE_DELTA_RAW) != 0) {
					adaptiveSearchState = Integer.MIN_VALUE;
					return;
				}
			}

			// Uses the same width rule as a stored radix. A null array from tryByteArray leaves
			// promotion refused until the next resolve.
			final int bits = PackedLongVector.searchRadixBits(blockCount);
			final int bytes = PackedLongVector.externalSearchRadixBytes(size, bits);
			final byte[] radix = CsfAdaptiveMemory.tryByteArray(adaptiveSearchRadix, bytes);
			if (radix == null) {
				adaptiveSearchState = Integer.MIN_VALUE;
				return;
			}
			PackedLongVector.writeExternalSearchRadix(address, size, radix, bits);
			adaptiveSearchRadix = radix;
			adaptiveSearchState = bits;
		}

		private int binarySearchForBlock(final long targetKey, final long prefix, final boolean typed,
				final int type, final int width, final int blockStart, final int initialLow,
				final int initialHigh) {
			// Binary searches lanes [initialLow, initialHigh] by key. On a miss the floor is the
			// last lane seen below target, or initialLow - 1 if no such lane was seen, in which
			// case that lane's key is read. It returns -1 when the floor lane is below 0.
			int low = initialLow;
			int high = initialHigh;
			int floorLane = low - 1;
			long floorKey = 0L;
			boolean floorKnown = false;
			while (low <= high) {
				final int lane = (low + high) >>> 1;
				final long residual = readBits(cachedBlockPayload, lane * width, width);
				final long key = typed ? ((residual << 7) | ((long) type << 1)) : residual;
				final int comparison = Long.compareUnsigned(key, targetKey);
				if (comparison < 0) {
					floorLane = lane;
					floorKey = key;
					floorKnown = true;
					low = lane + 1;
				} else if (comparison > 0) {
					high = lane - 1;
				} else {
					return rememberHit(blockStart + lane, prefix + key);
				}
			}
			if (floorLane < 0) {
				return -1;
			}
			if (!floorKnown) {
				final long residual = readBits(cachedBlockPayload, floorLane * width, width);
				floorKey = typed ? ((residual << 7) | ((long) type << 1)) : residual;
			}
			return rememberFloor(blockStart + floorLane, prefix + floorKey);
		}

		private int searchDeltaBlock(final long target, final int mode, final int width, final int count) {
			// Decodes linearly from the base and stops at the first value above target. With width
			// 0, all count values equal the base.
			final int blockStart = cachedSearchBlock << 8;
			final boolean typed = mode == MODE_DELTA_TYPED_PAYLOAD;
			final int type = (cachedBlockHeader >>> TYPE_SHIFT) & 0x3F;
			long value = cachedBlockBase;
			if (width == 0) {
				final long restored = typed ? restoreTypedId(value, type) : value;
				final int comparison = Long.compareUnsigned(restored, target);
				return comparison == 0 ? rememberHit(blockStart, restored)
						: comparison < 0 ? rememberFloor(blockStart + count - 1, restored) : -1;
			}
			int floorLane = -1;
			long floorValue = 0L;
			for (int lane = 0; lane < count; ++lane) {
				final long restored = typed ? restoreTypedId(value, type) : value;
				final int comparison = Long.compareUnsigned(restored, target);
				if (comparison == 0) {
					return rememberHit(blockStart + lane, restored);
				}
				if (comparison > 0) {
					break;
				}
				floorLane = lane;
				floorValue = restored;
				if (lane + 1 < count) {
					value += readBits(cachedBlockPayload, lane * width, width);
				}
			}
			return floorLane >= 0 ? rememberFloor(blockStart + floorLane, floorValue) : -1;
		}

		private int rememberLastLane(final int blockStart, final int count, final int width, final long prefix,
				final boolean typed, final int type) {
			final int lane = count - 1;
			// Reads the key of the block's last lane, which is below target here.
			final long residual = readBits(cachedBlockPayload, lane * width, width);
			final long key = typed ? ((residual << 7) | ((long) type << 1)) : residual;
			return rememberFloor(blockStart + lane, prefix + key);
		}

		private int rememberHit(final int ordinal, final long value) {
			// Stores an (ordinal, value) pair from the vector for a hit; rememberFloor stores one
			// for a miss.
			searchHintIndex = ordinal;
			searchHintValue = value;
			return ordinal;
		}

		private int rememberFloor(final int ordinal, final long value) {
			// Stores an (ordinal, value) pair from the vector but returns -1. binarySearchUnsigned
			// reuses it only when a later target equals that value.
			searchHintIndex = ordinal;
			searchHintValue = value;
			return -1;
		}

		private int searchBoundary(final long radixAddress, final int bucket, final int count) {
			// A zero byte means count here, without the lane-0 check of nativeSearchBoundary.
			if (bucket <= 0) {
				return 0;
			}
			if (bucket >= searchRadixStride) {
				return count;
			}
			final int boundary = UnsafeAccess.getUnsignedByte(radixAddress + bucket);
			return boundary == 0 ? count : boundary;
		}

		int copy(final int fromOrdinal, final int length, final long[] values, final int targetOffset) {
			// Range-checked version of nativeCopy over the bound vector.
			if (fromOrdinal < 0 || length < 0 || fromOrdinal > size - length) {
				throw new IllegalArgumentException("invalid packed-vector copy range");
			}
			if (targetOffset < 0 || targetOffset > values.length - length) {
				throw new IllegalArgumentException("packed-vector target range is out of bounds");
			}
			int source = fromOrdinal;
			int output = targetOffset;
			int remaining = length;
			while (remaining > 0) {
				final int block = source >>> 8;
				final int lane = source & (BLOCK_SIZE - 1);
				final int blockValueCount = expectedBlockCount(size, block);
				final int take = Math.min(remaining, blockValueCount - lane);
				final int blockAt = UnsafeAccess.getIntLE(address + HEADER_BYTES + ((long) block * Integer.BYTES));
				decodeNativeRange(address + blockAt, blockValueCount, lane, take, values, output);
				source += take;
				output += take;
				remaining -= take;
			}
			return length;
		}

		private long decodeNative(final long blockAddress, final int lane) {
			return PackedLongVector.decodeNative(blockAddress, lane);
		}

		private void decodeNativeRange(final long blockAddress, final int valueCount, final int fromLane,
				final int length, final long[] values, final int targetOffset) {
			PackedLongVector.decodeNativeRange(blockAddress, valueCount, fromLane, length, values, targetOffset);
		}
	}

	/**
	 * Heap reader over a private copy, validated in the constructor. get also rechecks the header
	 * and length of each block it reads.
	 */
	static final class ArrayReader {
		private final byte[] encoded;
		private final int size;
		private final int blockCount;

		ArrayReader(final byte[] encoded) {
			// Copying first means validation and later reads see the same bytes, whatever the
			// caller later does with its array.
			this.encoded = Arrays.copyOf(encoded, encoded.length);
			if (encoded.length < HEADER_BYTES + Integer.BYTES) {
				throw new IllegalStateException("packed vector is shorter than its header and directory");
			}
			size = LeBytes.getInt(this.encoded, 0);
			final int storedBlockCount = LeBytes.getInt(this.encoded, Integer.BYTES);
			final boolean indexed = storedBlockCount < 0;
			final boolean prefixIndexed = (storedBlockCount & PREFIX_SUM_INDEXED_FLAG) != 0;
			final int radixBits = indexed ? decodeSearchRadixBits(storedBlockCount)
					: MIN_SEARCH_RADIX_BITS;
			blockCount = storedBlockCount & BLOCK_COUNT_MASK;
			validateArrayHeaderAndDirectory(this.encoded, size, blockCount, indexed, prefixIndexed, radixBits);
		}

		int size() {
			return size;
		}

		long get(final int ordinal) {
			if (ordinal < 0 || ordinal >= size) {
				throw new IllegalArgumentException("vector ordinal out of range: " + ordinal + " of " + size);
			}
			final int block = ordinal >>> 8;
			final int lane = ordinal & (BLOCK_SIZE - 1);
			final int blockAt = LeBytes.getInt(encoded, HEADER_BYTES + (block * Integer.BYTES));
			final int blockEnd = LeBytes.getInt(encoded, HEADER_BYTES + ((block + 1) * Integer.BYTES));
			final int encodedMode = encoded[blockAt] & 0xFF;
			final int mode = encodedMode & MODE_MASK;
			final int type = encodedMode >>> TYPE_SHIFT;
			final int width = encoded[blockAt + 1] & 0xFF;
			final int count = LeBytes.getUnsignedShort(encoded, blockAt + 2);
			validateBlock(encodedMode, mode, width, count, expectedBlockCount(size, block), blockEnd - blockAt);
			final long base = LeBytes.getLong(encoded, blockAt + 4);
			final int payloadAt = blockAt + BLOCK_HEADER_BYTES;
			return switch (mode) {
				case MODE_FOR_RAW -> base + readBits(encoded, payloadAt, ((long) lane) * width, width);
				case MODE_FOR_TYPED_PAYLOAD -> restoreTypedId(base
						+ readBits(encoded, payloadAt, ((long) lane) * width, width), type);
				// A delta lane costs O(lane), because every earlier delta is read and added.
				case MODE_DELTA_RAW -> {
					long value = base;
					for (int i = 0; i < lane; ++i) {
						value += readBits(encoded, payloadAt, ((long) i) * width, width);
					}
					yield value;
				}
				case MODE_DELTA_TYPED_PAYLOAD -> {
					long payload = base;
					for (int i = 0; i < lane; ++i) {
						payload += readBits(encoded, payloadAt, ((long) i) * width, width);
					}
					yield restoreTypedId(payload, type);
				}
				default -> throw new IllegalStateException("unknown packed-vector mode: " + mode);
			};
		}
	}

	static int exactHashPromotionThreshold(final int size, final int radixBits) {
		// Sets the number of packed lookups before NativeSearchState builds its hash; a radix
		// makes packed search cheaper, so more lookups are required. For size 1000, no radix gives
		// max(32, ceil(1000 / 32)) = 32, and 8 bits gives ceil(1000 / 16) = 63.
		final int divisor = radixBits >= 7 ? 16 : radixBits >= 5 ? 24 : 32;
		return Math.max(32, (size + divisor - 1) / divisor);
	}

	static NativeSearchState tryNativeSearchState() {
		// Returns null when CsfAdaptiveMemory does not admit the 256-byte estimate or the
		// allocation fails with OutOfMemoryError.
		if (!CsfAdaptiveMemory.admitOptionalObject(256L)) {
			return null;
		}
		try {
			final NativeSearchState state = new NativeSearchState();
			CsfAdaptiveMemory.recordPromotion();
			return state;
		} catch (final OutOfMemoryError refused) {
			CsfAdaptiveMemory.recordRefusal();
			return null;
		}
	}

	/**
	 * Point-read search state over a vector of at most four blocks with u16 block offsets. After enough packed lookups
	 * it may promote to an exact hash over the decoded rows, backed by explicit byte claims.
	 */
	static final class NativeSearchState {
		/**
		 * The table has at least size << 3 slots, so it is at most one-eighth full.
		 */
		private static final int EXACT_HASH_LOAD_SHIFT = 3;

		private long searchAddress;
		private int searchSize;
		private int searchBlockCount;
		/**
		 * 16-bit offsets of up to four blocks, with block b at bits 16b.
		 */
		private long searchBlockOffsets;
		private long searchFence0;
		private long searchFence1;
		private long searchFence2;
		private long searchFence3;
		private long nativeRadixAddress;
		private int radixBits;
		private int radixStride;

		private int cachedBlock = -1;
		private int cachedHeader;
		private long cachedBase;
		private long cachedPayload;
		private long cachedFirst;
		private long cachedUpper;
		private long lastTarget;
		/**
		 * Result for lastTarget, misses included; Integer.MIN_VALUE means nothing is cached.
		 */
		private int lastResult = Integer.MIN_VALUE;

		/**
		 * Packed lookups since the last bind, compared with hashPromotionAt.
		 */
		private int packedLookups;
		private int hashPromotionAt;
		private boolean hashReady;
		private boolean hashRefused;
		private long[] decodedRows;
		/**
		 * Open-addressing table of ordinal + 1 values, with 0 marking an empty slot, probed
		 * linearly. 16-bit entries suffice because four blocks hold at most 1024 rows.
		 */
		private short[] exactHash;
		private int exactHashMask;
		/**
		 * Bytes claimed from CsfAdaptiveMemory for decodedRows and exactHash, released when the
		 * arrays are replaced or dropped.
		 */
		private long claimedBytes;
		private int pressureCheckCountdown;

		void bindNativeSearch(final long address, final int size, final long radixAddress, final int bits) {
			bindSearch(address, size, radixAddress, bits);
		}

		void bindUnindexedSearch(final long address, final int size) {
			bindSearch(address, size, 0L, 0);
		}

		private void bindSearch(final long address, final int size, final long radixAddress, final int bits) {
			// Rebinding resets lookup counting and marks the hash not ready, but keeps the arrays
			// and claim for a later promotion to reuse. While a claim is held, memory pressure is
			// polled every 64 binds and the hash is dropped under pressure.
			if (claimedBytes != 0 && --pressureCheckCountdown <= 0) {
				pressureCheckCountdown = 64;
				if (CsfAdaptiveMemory.underPressure()) {
					dropExactHash();
				}
			}
			this.searchAddress = address;
			this.searchSize = size;
			this.searchBlockCount = (size + BLOCK_SIZE - 1) >>> 8;
			this.nativeRadixAddress = radixAddress;
			this.radixBits = bits;
			// bits 0 means no radix; searchCachedForBlock then binary searches the whole block.
			this.radixStride = bits == 0 ? 0 : 1 << bits;
			this.cachedBlock = -1;
			this.lastResult = Integer.MIN_VALUE;
			this.packedLookups = 0;
			this.hashReady = false;
			this.hashRefused = false;
			this.hashPromotionAt = PackedLongVector.exactHashPromotionThreshold(size, bits);
			long offsets = 0L;
			final long directory = address + HEADER_BYTES;
			for (int block = 0; block < searchBlockCount; ++block) {
				final int blockAt = UnsafeAccess.getIntLE(directory + ((long) block * Integer.BYTES));
				// Only vectors of up to four blocks with 16-bit offsets can be bound.
				if ((blockAt & ~0xFFFF) != 0 || block >= 4) {
					throw new IllegalStateException(
							"compact row vector exceeds its four-block/u16 search state");
				}
				offsets |= ((long) blockAt) << (block << 4);
				final long blockAddress = address + blockAt;
				final int header = UnsafeAccess.getIntLE(blockAddress);
				final long first = firstNativeValue(header,
						UnsafeAccess.getLongLE(blockAddress + Integer.BYTES));
				switch (block) {
					case 0 -> searchFence0 = first;
					case 1 -> searchFence1 = first;
					case 2 -> searchFence2 = first;
					case 3 -> searchFence3 = first;
					default -> throw new AssertionError();
				}
			}
			searchBlockOffsets = offsets;
		}

		int binarySearchUnsigned(final long target) {
			// Returns the last target's result directly. On vectors of 64 or more values, the
			// lookup that makes packedLookups equal hashPromotionAt builds the hash, and later
			// lookups use it.
			if (lastResult != Integer.MIN_VALUE && target == lastTarget) {
				return lastResult;
			}
			if (hashReady) {
				return rememberSearch(target, searchExactHash(target));
			}
			final int result = searchPacked(target);
			if (!hashRefused && searchSize >= 64 && ++packedLookups == hashPromotionAt) {
				promoteExactHash();
			}
			return rememberSearch(target, result);
		}

		private int searchExactHash(final long target) {
			// Probes from the hashed slot until it finds target's row or an empty slot. Duplicates
			// share a probe path and were inserted in ascending order, so the lowest ordinal among
			// equal values is found.
			final short[] table = exactHash;
			final long[] rows = decodedRows;
			final int mask = exactHashMask;
			int slot = exactHash(target) & mask;
			while (true) {
				final int entry = table[slot] & 0xFFFF;
				if (entry == 0) {
					return -1;
				}
				final int ordinal = entry - 1;
				if (rows[ordinal] == target) {
					return ordinal;
				}
				slot = (slot + 1) & mask;
			}
		}

		private void promoteExactHash() {
			// Decodes every row, then inserts ordinals in ascending order. The table length is the
			// next power of two at or above size << 3: 1000 rows need 8000 slots, giving 8192.
			final int requiredSlots = searchSize << EXACT_HASH_LOAD_SHIFT;
			int tableLength = 1;
			while (tableLength < requiredSlots) {
				tableLength <<= 1;
			}
			long[] rows = decodedRows;
			short[] table = exactHash;
			// Existing arrays are reused when they are large enough.
			if (rows == null || rows.length < searchSize || table == null || table.length < tableLength) {
				// Claim bytes for both arrays before allocating; on refusal the previous arrays and claim are kept.
				final long newBytes = Math.addExact(CsfAdaptiveMemory.longArrayBytes(searchSize),
						CsfAdaptiveMemory.shortArrayBytes(tableLength));
				final long newClaim = CsfAdaptiveMemory.tryClaim(newBytes);
				if (newClaim == 0L) {
					hashRefused = true;
					return;
				}
				final long[] newRows = CsfAdaptiveMemory.tryLongArray(null, searchSize);
				final short[] newTable = CsfAdaptiveMemory.tryShortArray(null, tableLength);
				if (newRows == null || newTable == null) {
					// A failed allocation returns the fresh claim and keeps the old arrays and
					// claim.
					CsfAdaptiveMemory.releaseClaim(newClaim);
					hashRefused = true;
					return;
				}
				final long oldClaim = claimedBytes;
				rows = newRows;
				table = newTable;
				decodedRows = rows;
				exactHash = table;
				claimedBytes = newClaim;
				if (oldClaim != 0L) {
					CsfAdaptiveMemory.releaseClaim(oldClaim);
				}
			}
			PackedLongVector.nativeCopy(searchAddress, searchSize, 0, searchSize, rows, 0);
			// A reused table may be longer than tableLength; only the used part is cleared, and
			// the mask keeps probes inside it.
			java.util.Arrays.fill(table, 0, tableLength, (short) 0);
			final int mask = tableLength - 1;
			for (int ordinal = 0; ordinal < searchSize; ++ordinal) {
				final long value = rows[ordinal];
				int slot = exactHash(value) & mask;
				while (table[slot] != 0) {
					slot = (slot + 1) & mask;
				}
				table[slot] = (short) (ordinal + 1);
			}
			decodedRows = rows;
			exactHash = table;
			exactHashMask = mask;
			hashReady = true;
			pressureCheckCountdown = 64;
		}

		private void dropExactHash() {
			// Releases the claim after clearing the references; a later bind may promote again.
			hashReady = false;
			decodedRows = null;
			exactHash = null;
			exactHashMask = 0;
			final long claim = claimedBytes;
			claimedBytes = 0L;
			if (claim != 0L) {
				CsfAdaptiveMemory.releaseClaim(claim);
			}
		}

		void close() {
			// Drops the hash and unbinds the vector.
			dropExactHash();
			searchAddress = 0L;
			searchSize = 0;
			lastResult = Integer.MIN_VALUE;
		}

		private int searchPacked(final long target) {
			// Reuses the cached block while target lies in [cachedFirst, cachedUpper), with no
			// upper bound for the last block. Otherwise the block is picked with the fences, as
			// Reader does.
			int block = cachedBlock;
			if (block < 0 || Long.compareUnsigned(target, cachedFirst) < 0
					|| (block + 1 < searchBlockCount && Long.compareUnsigned(target, cachedUpper) >= 0)) {
				if (searchBlockCount == 0 || Long.compareUnsigned(target, searchFence0) < 0) {
					return -1;
				}
				block = switch (searchBlockCount) {
					case 1 -> 0;
					case 2 -> Long.compareUnsigned(target, searchFence1) < 0 ? 0 : 1;
					case 3 -> Long.compareUnsigned(target, searchFence1) < 0 ? 0
							: Long.compareUnsigned(target, searchFence2) < 0 ? 1 : 2;
					case 4 -> Long.compareUnsigned(target, searchFence2) < 0
							? Long.compareUnsigned(target, searchFence1) < 0 ? 0 : 1
							: Long.compareUnsigned(target, searchFence3) < 0 ? 2 : 3;
					default -> throw new AssertionError();
				};
				cacheBlock(block);
			}
			return searchCachedForBlock(target);
		}

		private void cacheBlock(final int block) {
			// Caches the header, base, payload address and value range of the chosen block.
			final int blockAt = (int) (searchBlockOffsets >>> (block << 4)) & 0xFFFF;
			final long blockAddress = searchAddress + blockAt;
			final int header = UnsafeAccess.getIntLE(blockAddress);
			final long base = UnsafeAccess.getLongLE(blockAddress + Integer.BYTES);
			cachedBlock = block;
			cachedHeader = header;
			cachedBase = base;
			cachedPayload = blockAddress + BLOCK_HEADER_BYTES;
			cachedFirst = firstNativeValue(header, base);
			if (block + 1 < searchBlockCount) {
				cachedUpper = switch (block + 1) {
					case 1 -> searchFence1;
					case 2 -> searchFence2;
					case 3 -> searchFence3;
					default -> throw new AssertionError();
				};
			}
		}

		private int searchCachedForBlock(final long target) {
			// Uses the same residual checks as the stored-radix search, but returns only hits or
			// -1 and tracks no floor.
			final int header = cachedHeader;
			final int width = (header >>> 8) & 0xFF;
			final int count = header >>> 16;
			final int type = (header >>> TYPE_SHIFT) & 0x3F;
			final boolean typed = (header & MODE_FOR_TYPED_PAYLOAD) != 0;
			final long targetResidual;
			if (typed) {
				if ((target & 0x7FL) != ((long) type << 1)) {
					return -1;
				}
				final long payloadTarget = target >>> 7;
				final long base = cachedBase;
				if (payloadTarget < base) {
					return -1;
				}
				targetResidual = payloadTarget - base;
			} else {
				final long base = cachedBase;
				if (Long.compareUnsigned(target, base) < 0) {
					return -1;
				}
				targetResidual = target - base;
			}
			final int blockStart = cachedBlock << 8;
			if (width == 0) {
				return targetResidual == 0L ? blockStart : -1;
			}
			if (width < 64 && (targetResidual >>> width) != 0L) {
				return -1;
			}
			if (radixBits == 0) {
				return binarySearchResidual(targetResidual, width, blockStart, 0, count - 1);
			}
			final int bucket = PackedLongVector.radixBucket(targetResidual, width, radixBits);
			final long radix = nativeRadixAddress + ((long) cachedBlock * radixStride);
			int low = bucket == 0 ? 0 : UnsafeAccess.getUnsignedByte(radix + bucket);
			final int next = bucket + 1;
			int end = next == radixStride ? count : UnsafeAccess.getUnsignedByte(radix + next);
			// Zero radix bytes past bucket 0 are read as 256 and then clamped to count.
			if (low == 0 && bucket != 0) {
				low = BLOCK_SIZE;
			}
			if (end == 0) {
				end = BLOCK_SIZE;
			}
			if (end > count) {
				end = count;
			}
			final int high = end - 1;
			if (high < low) {
				return -1;
			}
			long residual = PackedLongVector.readBits(cachedPayload, high * width, width);
			if (residual == targetResidual) {
				return blockStart + high;
			}
			if (Long.compareUnsigned(residual, targetResidual) < 0) {
				return -1;
			}
			// The last lane has been checked, so the binary search covers low to high - 1.
			return binarySearchResidual(targetResidual, width, blockStart, low, high - 1);
		}

		private int binarySearchResidual(final long targetResidual, final int width, final int blockStart,
				int low, int high) {
			while (low <= high) {
				final int lane = (low + high) >>> 1;
				final long residual = PackedLongVector.readBits(cachedPayload, lane * width, width);
				final int comparison = Long.compareUnsigned(residual, targetResidual);
				if (comparison < 0) {
					low = lane + 1;
				} else if (comparison > 0) {
					high = lane - 1;
				} else {
					return blockStart + lane;
				}
			}
			return -1;
		}

		private int rememberSearch(final long target, final int result) {
			lastTarget = target;
			lastResult = result;
			return result;
		}

		private static int exactHash(long value) {
			// Folds the high half into the low half, multiplies by an odd 64-bit constant, and
			// keeps the top 32 bits, so both high and low input bits affect the slot.
			value ^= value >>> 32;
			value *= 0x9E3779B97F4A7C15L;
			return (int) (value >>> 32);
		}

		boolean exactHashReady() {
			return hashReady;
		}
	}
}
