/*
 * Reads one compact CSF page in native memory, where each row id owns a run of fibres (one
 * neighbour each) and each fibre owns one or more contexts, giving one quad per (row, neighbour,
 * context) triple. A caller binds a page address with resolve, which validates the header, vector
 * sections and accelerator layout first, or with bindTrusted, which skips validation. Binding
 * caches the counts, the flags and the eight vector offsets. Every accessor then decodes values
 * lane by lane from packed delta vectors: neighbours and contexts are a first value plus
 * cumulative tail deltas, and long delta sums use either the page's accelerator prefixes or a
 * per-reader prefix index built after repeated deep seeks. The reader holds per-page mutable
 * state, so one instance serves one bound page at a time.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.concurrent.atomic.LongAdder;

import org.eclipse.rdf4j.sail.lmdb.LmdbRuntimeProperties;

/**
 * Direct-page reader for one CSF v4 page. Values are decoded lane-by-lane from the page's packed vectors.
 */
class CompactCsfPageReader {
	/**
	 * Base address of the bound page; zero until the first bind, and compared by resolve and
	 * bindTrusted to skip rebinding the same page.
	 */
	private long address;
	/**
	 * Header flag bits read from the 16-bit word at offset 6; validatePage rejects any bit above
	 * the low ten.
	 */
	private int flags;

	final long nativeAddress() {
		return address;
	}

	// Header words are cached at bind time.
	private int usedBytes;
	/**
	 * Number of row ids on the page; validatePage keeps it in 1..1024, and fibreCount >= rowCount
	 * and quadCount >= fibreCount.
	 */
	private int rowCount;
	private int fiberCount;
	private int quadCount;
	/**
	 * Page-relative vector offsets kept as char, which holds them because validateVectorSections
	 * limits every offset to 0xffff; an omitted vector has offset zero.
	 */
	private char rowIdsOffset;
	private char rowFiberStartsOffset;
	private char rowQuadCountsOffset;
	private char firstNeighborsOffset;
	private char neighborTailsOffset;
	private char contextCountsOffset;
	private char firstContextsOffset;
	private char contextTailsOffset;

	/** Descriptor in the upper word; page-relative accelerator offset in the lower word. */
	private int acceleratorState;
	private AdaptiveNeighborState adaptiveNeighbor;
	/**
	 * Header fields holding the offset of each of the eight vector sections, in section order: row
	 * ids, row fibre starts, row quad counts, first neighbours, neighbour tails, context counts,
	 * first contexts, context tails. Each section's byte length sits four bytes after its offset
	 * field.
	 */
	private static final int[] VECTOR_OFFSET_FIELDS = { 80, 88, 96, 104, 112, 120, 128, 136 };

	/**
	 * Counts page binds, and only while hot counters are enabled.
	 */
	static final LongAdder DECODES = new LongAdder();

	CompactCsfPageReader() {
	}

	CompactCsfPageReader(final long address) {
		resolve(address);
	}

	/**
	 * Rebinding the already bound address is skipped, so validation runs once per page change
	 * rather than once per call.
	 */
	void resolve(final long address) {
		if (this.address == address)
			return;
		validatePage(address);
		bind(address);
	}

	/**
	 * Binds without validatePage; the caller must already know the page is well formed, since
	 * every later read trusts the header offsets.
	 */
	void bindTrusted(final long address) {
		if (this.address != address)
			bind(address);
	}

	/**
	 * Caches the header, resets the adaptive prefix state and packs the accelerator descriptor and
	 * offset into one int.
	 */
	private void bind(final long address) {
		if (LmdbRuntimeProperties.hotCountersEnabled())
			DECODES.increment();
		final AdaptiveNeighborState adaptive = adaptiveNeighbor;
		if (adaptive != null) {
			// Under memory pressure the prefix array is dropped and its memory reported as
			// released; otherwise it is kept so the next build can hand it back to tryLongArray.
			if (CsfAdaptiveMemory.underPressure() && adaptive.prefixes != null) {
				adaptive.prefixes = null;
				CsfAdaptiveMemory.released();
			}
			// Prefixes built for the previous page are not valid for the new one, so the state is
			// cleared before any read of the new page.
			adaptive.resetForPage();
		}
		this.address = address;
		flags = UnsafeAccess.getUnsignedShortLE(address + 6);
		usedBytes = UnsafeAccess.getIntLE(address + 12);
		rowCount = UnsafeAccess.getIntLE(address + 24);
		fiberCount = UnsafeAccess.getIntLE(address + 28);
		quadCount = UnsafeAccess.getIntLE(address + 32);
		rowIdsOffset = vectorOffset(80);
		rowFiberStartsOffset = vectorOffset(88);
		rowQuadCountsOffset = vectorOffset(96);
		firstNeighborsOffset = vectorOffset(104);
		neighborTailsOffset = vectorOffset(112);
		contextCountsOffset = vectorOffset(120);
		firstContextsOffset = vectorOffset(128);
		contextTailsOffset = vectorOffset(136);
		final int descriptor = UnsafeAccess.getIntLE(address + 156);
		final int offset = UnsafeAccess.getIntLE(address + 148);
		// A zero descriptor leaves acceleratorState at zero, which rowRadixAddress treats as no
		// accelerator; the offset fits the lower 16 bits because validation limits it to 0xffff.
		acceleratorState = descriptor == 0 ? 0 : (descriptor << 16) | offset;
	}

	private char vectorOffset(final int offsetField) {
		return (char) UnsafeAccess.getIntLE(address + offsetField);
	}

	private long rowIdsAddress() {
		return address + rowIdsOffset;
	}

	private long rowFiberStartsAddress() {
		return address + rowFiberStartsOffset;
	}

	private long rowQuadCountsAddress() {
		return address + rowQuadCountsOffset;
	}

	private long firstNeighborsAddress() {
		return address + firstNeighborsOffset;
	}

	private long neighborTailsAddress() {
		return address + neighborTailsOffset;
	}

	private long contextCountsAddress() {
		return address + contextCountsOffset;
	}

	private long firstContextsAddress() {
		return address + firstContextsOffset;
	}

	private long contextTailsAddress() {
		return address + contextTailsOffset;
	}

	private int acceleratorDescriptor() {
		return acceleratorState >>> 16;
	}

	private long acceleratorAddress() {
		return address + (acceleratorState & 0xffff);
	}

	/**
	 * Zero bits means no row radix table, and findRow then falls back to a plain binary search.
	 */
	private int rowRadixBits() {
		return CompactCsfPageAccelerators.rowRadixBits(acceleratorDescriptor());
	}

	private long rowRadixAddress() {
		return acceleratorState == 0 ? 0L : acceleratorAddress();
	}

	/**
	 * A negative shift means the descriptor holds no neighbour-tail prefix table, and the address
	 * method then returns zero.
	 */
	private int neighborPrefixShift() {
		return CompactCsfPageAccelerators.prefixStrideShift(acceleratorDescriptor(), 3);
	}

	/**
	 * The neighbour prefix table sits after the row radix data inside the accelerator, so its
	 * offset depends on the row count.
	 */
	private long neighborPrefixAddress() {
		if (neighborPrefixShift() < 0) {
			return 0L;
		}
		return acceleratorAddress() + CompactCsfPageAccelerators.neighborPrefixOffset(acceleratorDescriptor(),
				rowCount);
	}

	private int contextCountPrefixShift() {
		return CompactCsfPageAccelerators.prefixStrideShift(acceleratorDescriptor(), 6);
	}

	/**
	 * Context-count prefixes follow the row and neighbour-tail tables; the neighbour table's size
	 * comes from fibreCount - rowCount tail values.
	 */
	private long contextCountPrefixAddress() {
		if (contextCountPrefixShift() < 0) {
			return 0L;
		}
		return acceleratorAddress() + CompactCsfPageAccelerators
				.contextCountPrefixOffset(acceleratorDescriptor(), rowCount, fiberCount - rowCount);
	}

	private int contextTailPrefixShift() {
		return CompactCsfPageAccelerators.prefixStrideShift(acceleratorDescriptor(), 9);
	}

	private long contextTailPrefixAddress() {
		if (contextTailPrefixShift() < 0) {
			return 0L;
		}
		// Pages with flag 8 store no context-count vector, so no context-count prefixes come
		// before the context-tail prefixes.
		final int contextCountValues = flag(8) ? 0 : fiberCount;
		return acceleratorAddress() + CompactCsfPageAccelerators
				.contextTailPrefixOffset(acceleratorDescriptor(), rowCount, fiberCount - rowCount,
						contextCountValues);
	}

	long address() {
		return address;
	}

	int pageId() {
		return UnsafeAccess.getIntLE(address + 16);
	}

	int nextExtentPageId() {
		return UnsafeAccess.getIntLE(address + 20);
	}

	/**
	 * Writes into the page memory itself, not into cached state.
	 */
	void setNextExtentPageId(final int pageId) {
		UnsafeAccess.putIntLE(address + 20, pageId);
	}

	boolean continuation() {
		return flag(1);
	}

	boolean allOrderedIntegerNeighbors() {
		return flag(32);
	}

	boolean uniformRowTermKind() {
		return flag(64);
	}

	boolean uniformRowLiteralDatatype() {
		return flag(128);
	}

	boolean uniformNeighborTermKind() {
		return flag(256);
	}

	boolean uniformNeighborLiteralDatatype() {
		return flag(512);
	}

	int rowCount() {
		return rowCount;
	}

	int fiberCount() {
		return fiberCount;
	}

	int quadCount() {
		return quadCount;
	}

	int capacity() {
		return UnsafeAccess.getIntLE(address + 8);
	}

	int usedBytes() {
		return usedBytes;
	}

	long firstRow() {
		return UnsafeAccess.getLongLE(address + 40);
	}

	long lastRow() {
		return UnsafeAccess.getLongLE(address + 48);
	}

	long firstNeighbor() {
		return UnsafeAccess.getLongLE(address + 56);
	}

	boolean hasCommonContext() {
		return flag(16);
	}

	/**
	 * Page pruning check: false only when the page has a common context that differs from {@code rawContext};
	 * negative contexts match any page.
	 */
	static boolean mayContainContext(final long pageAddress, final long rawContext) {
		// Flag 0x10 is the common-context bit; without it the page may hold any context, so only a
		// page whose shared context differs from rawContext is ruled out.
		return rawContext < 0 || (UnsafeAccess.getUnsignedShortLE(pageAddress + 6)
				& 0x10) == 0
				|| UnsafeAccess.getLongLE(pageAddress + 72) == rawContext;
	}

	long commonContext() {
		if (!hasCommonContext()) {
			throw new IllegalStateException("page does not have a common context");
		}
		return UnsafeAccess.getLongLE(address + 72);
	}

	long lastNeighbor() {
		return UnsafeAccess.getLongLE(address + 64);
	}

	/**
	 * Row ids are read from the packed row-id vector, which findRow searches as unsigned values.
	 */
	long rowAt(final int rowIndex) {
		checkRow(rowIndex);
		return PackedLongVector.nativeGet(rowIdsAddress(), rowIndex);
	}

	/** Reads one row id directly from an unbound page. */
	static long trustedRowAt(final long pageAddress, final int rowIndex) {
		// Reads the header directly because the page is not bound to a reader; the row vector
		// offset is taken from section field 80.
		final int rows = UnsafeAccess.getIntLE(pageAddress + 24);
		if (rowIndex < 0 || rowIndex >= rows) {
			throw new IllegalArgumentException("row index out of range: " + rowIndex + " of " + rows);
		}
		final int vectorOffset = UnsafeAccess.getIntLE(pageAddress + 80);
		return PackedLongVector.nativeGet(pageAddress + vectorOffset, rowIndex);
	}

	/** Reads one row's quad count directly from an unbound page without checking the row index. */
	static int trustedRowQuadCount(final long pageAddress, final int rowIndex) {
		final int rows = UnsafeAccess.getIntLE(pageAddress + 24);
		// A single-row page owns every quad, so the header quad count is the answer without
		// touching any vector.
		if (rows == 1) {
			return UnsafeAccess.getIntLE(pageAddress + 32);
		}
		final int flags = UnsafeAccess.getUnsignedShortLE(pageAddress + 6);
		if ((flags & 4) == 0) {
			final long counts = pageAddress + UnsafeAccess.getIntLE(pageAddress + 96);
			return Math.toIntExact(PackedLongVector.nativeGet(counts, rowIndex));
		}
		// With flag 2 every row has one fibre, and flag 4 makes quads equal fibres, so each row
		// has exactly one quad.
		if ((flags & 2) != 0) {
			return 1;
		}
		// Otherwise the count is the distance between this row's fibre start and the next one,
		// with the page fibre count as the end of the last row.
		final long starts = pageAddress + UnsafeAccess.getIntLE(pageAddress + 88);
		final long from = PackedLongVector.nativeGet(starts, rowIndex);
		final long to = rowIndex + 1 == rows
				? UnsafeAccess.getIntLE(pageAddress + 28)
				: PackedLongVector.nativeGet(starts, rowIndex + 1);
		return Math.toIntExact(to - from);
	}

	/**
	 * Searches the row-id vector as unsigned values, passing the accelerator's radix table when
	 * the page has one to narrow the search.
	 */
	int findRow(final long row) {
		final int bits = rowRadixBits();
		return bits == 0 ? PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress(), rowCount, row)
				: PackedLongVector.nativeBinarySearchUnsigned(rowIdsAddress(), rowCount, row, rowRadixAddress(),
						bits);
	}

	void copyRowsTo(final long[] target) {
		if (target.length < rowCount) {
			throw new IllegalArgumentException(
					"row target contains " + target.length + " lanes, expected " + rowCount);
		}
		copyRows(0, rowCount, target, 0);
	}

	/**
	 * Bounds are checked before the native copy, so a bad range fails with an exception instead of
	 * writing past the target array.
	 */
	void copyRows(final int fromRow, final int length, final long[] target, final int targetOffset) {
		checkRowRange(fromRow, length, target, targetOffset);
		PackedLongVector.nativeCopy(rowIdsAddress(), rowCount, fromRow, length, target, targetOffset);
	}

	/** Copies per-row quad counts, deriving them from the fibre-start vector when no count vector is stored. */
	void copyRowQuadCounts(final int fromRow, final int length, final long[] target, final int targetOffset) {
		checkRowRange(fromRow, length, target, targetOffset);
		if (length == 0) {
			return;
		}
		// Without flag 4 the counts are stored and copied directly.
		if (!flag(4)) {
			PackedLongVector.nativeCopy(rowQuadCountsAddress(), rowCount, fromRow, length, target,
					targetOffset);
			return;
		}
		// Flag 2 combined with flag 4 means one fibre and one quad per row.
		if (flag(2)) {
			Arrays.fill(target, targetOffset, targetOffset + length, 1L);
			return;
		}
		// The fibre starts are copied into the target first and then turned into differences in
		// place, walking backwards so each start is read before it is overwritten. Example: starts
		// [0, 2, 5] and fibreCount 7 give next = 7, then 7-5=2, 5-2=3 and 2-0=2, so the counts are
		// [2, 3, 2].
		PackedLongVector.nativeCopy(rowFiberStartsAddress(), rowCount, fromRow, length, target,
				targetOffset);
		// The end of the last copied row is the next row's start, or the page fibre count when the
		// range reaches the final row.
		long next = fromRow + length == rowCount
				? (long) fiberCount
				: PackedLongVector.nativeGet(rowFiberStartsAddress(), fromRow + length);
		for (int lane = length - 1; lane >= 0; lane--) {
			final int output = targetOffset + lane;
			final long current = target[output];
			target[output] = next - current;
			next = current;
		}
	}

	int rowNeighborCount(final int rowIndex) {
		checkRow(rowIndex);
		return rowFiberOffset(rowIndex + 1) - rowFiberOffset(rowIndex);
	}

	/**
	 * With flag 4 every fibre holds one quad, so the quad count equals the fibre count of the row.
	 */
	int rowQuadCount(final int rowIndex) {
		checkRow(rowIndex);
		return flag(4)
				? rowFiberOffset(rowIndex + 1) - rowFiberOffset(rowIndex)
				: Math.toIntExact(PackedLongVector.nativeGet(rowQuadCountsAddress(), rowIndex));
	}

	int rowFiberStart(final int rowIndex) {
		checkRow(rowIndex);
		return rowFiberOffset(rowIndex);
	}

	/**
	 * The ordinal is page-wide across all rows, not local to one row.
	 */
	int fiberContextCount(final int fiberOrdinal) {
		checkFiber(fiberOrdinal);
		return flag(8)
				? 1
				: Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(), fiberOrdinal));
	}

	/** One direct neighbour-delta seek. */
	long neighborAtFiber(final int rowIndex, final int localFiber) {
		// Neighbours are stored as one first value per row plus one delta per later fibre, so
		// fibre k of a row is the first neighbour plus the first k deltas of that row.
		checkRow(rowIndex);
		final int rowFiberStart = rowFiberOffset(rowIndex);
		final int count = rowFiberOffset(rowIndex + 1) - rowFiberStart;
		if (localFiber < 0 || localFiber >= count) {
			throw new IllegalArgumentException("local fiber out of range: " + localFiber + " of " + count);
		}
		final long neighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
		if (localFiber == 0) {
			return neighbor;
		}
		// The tail index subtracts the row index because every earlier row stored its first
		// neighbour separately and kept fibres minus one deltas. Example: fibre starts 0, 2, 5 put
		// row 2's deltas at index 5 - 2 = 3.
		final int tail = rowFiberStart - rowIndex;
		return neighbor + neighborRangeSum(tail, localFiber);
	}

	/**
	 * Copies neighbour/multiplicity pairs for the fibres of one row. One-context pages use an implicit all-ones
	 * multiplicity vector instead of reading a physical count vector.
	 */
	int copyFibers(final int rowIndex, final int fromFiber, final int length,
			final long[] neighborTarget, final int neighborOffset,
			final long[] multiplicityTarget, final int multiplicityOffset) {
		checkRow(rowIndex);
		// Range checks use subtraction against array lengths so large offsets cannot overflow int
		// arithmetic.
		if (length < 0 || neighborTarget == null || multiplicityTarget == null) {
			throw new IllegalArgumentException(
					"fiber copy requires non-null targets and a non-negative length");
		}
		final int start = rowFiberOffset(rowIndex);
		final int fibers = rowFiberOffset(rowIndex + 1) - start;
		if (fromFiber < 0 || fromFiber > fibers) {
			throw new IllegalArgumentException("fiber offset out of range: " + fromFiber + " of " + fibers);
		}
		// The copy is clipped to the fibres left in the row, so a length larger than the row is
		// allowed.
		final int copied = Math.min(length, fibers - fromFiber);
		if (neighborOffset < 0 || neighborOffset > neighborTarget.length - copied
				|| multiplicityOffset < 0
				|| multiplicityOffset > multiplicityTarget.length - copied) {
			throw new IllegalArgumentException("fiber copy target range is out of bounds");
		}
		if (copied == 0) {
			return 0;
		}

		final int neighborTailStart = start - rowIndex;
		final long firstNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
		final boolean oneContext = flag(8);
		// Short copies from the row start sum the deltas one by one; longer or offset copies go
		// through copyNeighborCumulative, which can use a prefix index to skip the leading deltas.
		if (fromFiber == 0 && copied <= 16) {
			long neighbor = firstNeighbor;
			for (int i = 0; i < copied; i++) {
				if (i > 0) {
					neighbor += PackedLongVector.nativeGet(neighborTailsAddress(),
							neighborTailStart + i - 1);
				}
				neighborTarget[neighborOffset + i] = neighbor;
				multiplicityTarget[multiplicityOffset + i] = oneContext
						? 1L
						: PackedLongVector.nativeGet(contextCountsAddress(), start + i);
			}
			return copied;
		}

		copyNeighborCumulative(neighborTailStart, fromFiber, copied, firstNeighbor, neighborTarget,
				neighborOffset);
		if (oneContext) {
			Arrays.fill(multiplicityTarget, multiplicityOffset, multiplicityOffset + copied, 1L);
		} else {
			PackedLongVector.nativeCopy(contextCountsAddress(), fiberCount, start + fromFiber, copied,
					multiplicityTarget, multiplicityOffset);
		}
		return copied;
	}

	/**
	 * Skips quads from a fibre position within one row. The result holds the reached fibre in the upper word and the
	 * quads still to skip inside that fibre in the lower word.
	 */
	long seekFollowingFiber(final int rowIndex, final int fromFiber, final int skipQuads) {
		// With flag 8 each fibre is one quad, so the skip moves straight forward by that many
		// fibres with nothing left inside the target fibre.
		checkRow(rowIndex);
		final int start = rowFiberOffset(rowIndex);
		final int count = rowFiberOffset(rowIndex + 1) - start;
		if (fromFiber < 0 || fromFiber > count || skipQuads < 0) {
			throw new IllegalArgumentException("invalid positioned fiber seek");
		}
		if (flag(8)) {
			final int target = Math.addExact(fromFiber, skipQuads);
			if (target > count) {
				throw new IllegalArgumentException("fiber seek beyond row");
			}
			return (long) target << 32;
		}
		int fiber = fromFiber;
		int remaining = skipQuads;
		// Walks whole fibres while the remaining skip covers each fibre's context count. Example:
		// counts [3, 2] from fibre 0 with skip 4 skip fibre 0 (remaining 1), then stop in fibre 1
		// because 1 < 2, returning fibre 1 with 1 quad still to skip.
		while (remaining > 0 && fiber < count) {
			final int contexts = fiberContextCount(start + fiber);
			if (remaining < contexts) {
				break;
			}
			remaining -= contexts;
			fiber++;
		}
		// Landing exactly on the row end with nothing left is allowed; anything still left past
		// the end is an error.
		if (fiber == count && remaining != 0) {
			throw new IllegalArgumentException("fiber seek beyond row");
		}
		// The remaining count is widened without sign extension, so it cannot spill into the fibre
		// word above it.
		return ((long) fiber << 32) | Integer.toUnsignedLong(remaining);
	}

	/**
	 * Returns the neighbour of fibre toFiber - 1, given previousNeighbor as the neighbour of fibre
	 * fromFiber - 1.
	 */
	long neighborBeforeFollowingFiber(final int rowIndex, final int fromFiber, final int toFiber,
			final long previousNeighbor) {
		if (toFiber == fromFiber) {
			return previousNeighbor;
		}
		// At the row start there is no previous neighbour to extend, so the value is decoded
		// directly.
		if (fromFiber == 0) {
			return neighborAtFiber(rowIndex, toFiber - 1);
		}
		// Adds the deltas for fibres fromFiber through toFiber - 1. Example: fromFiber 2 and
		// toFiber 5 add three deltas to fibre 1's neighbour, giving fibre 4's neighbour.
		final int tail = rowFiberStart(rowIndex) - rowIndex + fromFiber - 1;
		return previousNeighbor + neighborRangeSum(tail, toFiber - fromFiber);
	}

	/**
	 * Copies following neighbour/multiplicity pairs, continuing the cumulative neighbour sum from the neighbour that
	 * precedes {@code fromFiber}.
	 */
	int copyFollowingFibers(final int rowIndex, final int fromFiber, final int maximum,
			final long previousNeighbor, final long[] neighbors, final int neighborOffset,
			final long[] weights, final int weightOffset) {
		if (fromFiber == 0) {
			return copyFibers(rowIndex, 0, maximum, neighbors, neighborOffset, weights, weightOffset);
		}
		checkRow(rowIndex);
		final int start = rowFiberOffset(rowIndex);
		final int count = rowFiberOffset(rowIndex + 1) - start;
		if (fromFiber < 0 || fromFiber > count || maximum < 0) {
			throw new IllegalArgumentException("invalid fiber range");
		}
		final int copied = Math.min(maximum, count - fromFiber);
		if (neighborOffset < 0 || neighborOffset > neighbors.length - copied || weightOffset < 0
				|| weightOffset > weights.length - copied) {
			throw new IllegalArgumentException("invalid fiber targets");
		}
		if (copied == 0) {
			return 0;
		}
		// Starts at the delta that leads into fibre fromFiber and uses previousNeighbor (fibre
		// fromFiber - 1) as the running sum, so one delta is applied before the first output.
		PackedLongVector.nativeCopyCumulative(neighborTailsAddress(), fiberCount - rowCount,
				start - rowIndex + fromFiber - 1, 1, copied, previousNeighbor, neighbors, neighborOffset);
		if (flag(8)) {
			Arrays.fill(weights, weightOffset, weightOffset + copied, 1L);
		} else {
			PackedLongVector.nativeCopy(contextCountsAddress(), fiberCount, start + fromFiber, copied,
					weights, weightOffset);
		}
		return copied;
	}

	/**
	 * Copies the fibres of one row starting at a quad offset; the first fibre's multiplicity excludes the contexts
	 * before that offset.
	 */
	int copyFibersFromQuadOffset(final int rowIndex, final int fromOrdinal, final int length,
			final long[] neighborTarget, final int neighborOffset,
			final long[] multiplicityTarget, final int multiplicityOffset) {
		checkRow(rowIndex);
		if (fromOrdinal < 0 || length < 0 || neighborTarget == null || multiplicityTarget == null) {
			throw new IllegalArgumentException(
					"physical fiber copy requires valid offsets and non-null targets");
		}
		final int rowFiberStart = rowFiberOffset(rowIndex);
		final int rowFiberEnd = rowFiberOffset(rowIndex + 1);
		final int rowFibers = rowFiberEnd - rowFiberStart;
		// Quad ordinals count contexts, so the bound uses the row's quad count; with flag 4 that
		// equals its fibre count.
		final int rowQuads = flag(4)
				? rowFibers
				: Math.toIntExact(PackedLongVector.nativeGet(rowQuadCountsAddress(), rowIndex));
		if (fromOrdinal > rowQuads) {
			throw new IllegalArgumentException(
					"quad offset out of range: " + fromOrdinal + " of " + rowQuads);
		}
		// Output is at most one pair per fibre, so the target check uses the fibre count rather
		// than the quad count.
		final int maximum = Math.min(length, rowFibers);
		if (neighborOffset < 0 || neighborOffset > neighborTarget.length - maximum
				|| multiplicityOffset < 0
				|| multiplicityOffset > multiplicityTarget.length - maximum) {
			throw new IllegalArgumentException("physical fiber target range is out of bounds");
		}
		if (maximum == 0 || fromOrdinal == rowQuads) {
			return 0;
		}
		// With flag 8 a quad ordinal equals a fibre index, so the plain fibre copy gives the same
		// result.
		if (flag(8)) {
			return copyFibers(rowIndex, fromOrdinal, maximum, neighborTarget, neighborOffset,
					multiplicityTarget, multiplicityOffset);
		}

		final int neighborTailStart = rowFiberStart - rowIndex;
		long neighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
		int ordinal = 0;
		int copied = 0;
		// Fibres ending at or before fromOrdinal are skipped, and the first overlapping fibre
		// counts only the contexts from fromOrdinal on. Example: counts [3, 2, 4] with fromOrdinal
		// 4 skip fibre 0, give fibre 1 a multiplicity of 5 - 4 = 1 and fibre 2 all 4.
		for (int localFiber = 0; localFiber < rowFibers && copied < maximum; localFiber++) {
			if (localFiber > 0) {
				neighbor += PackedLongVector.nativeGet(neighborTailsAddress(),
						neighborTailStart + localFiber - 1);
			}
			final int contexts = Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(),
					rowFiberStart + localFiber));
			final int end = Math.addExact(ordinal, contexts);
			if (end > fromOrdinal) {
				neighborTarget[neighborOffset + copied] = neighbor;
				multiplicityTarget[multiplicityOffset + copied] = end - Math.max(ordinal, fromOrdinal);
				copied++;
			}
			ordinal = end;
		}
		return copied;
	}

	long contextAt(final int fiberOrdinal, final int localContext) {
		checkFiber(fiberOrdinal);
		final int count = flag(8)
				? 1
				: Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(), fiberOrdinal));
		if (localContext < 0 || localContext >= count) {
			throw new IllegalArgumentException("local context out of range: " + localContext + " of " + count);
		}
		// With a common context every fibre's single context is the header value at offset 72;
		// otherwise it is the fibre's first context.
		final long context = flag(16)
				? UnsafeAccess.getLongLE(address + 72)
				: PackedLongVector.nativeGet(firstContextsAddress(), fiberOrdinal);
		if (localContext == 0) {
			return context;
		}
		// Context tails follow the same scheme as neighbour tails: a fibre's deltas start at its
		// context start minus its ordinal, since each fibre's first context is stored elsewhere.
		final int tail = contextStart(fiberOrdinal) - fiberOrdinal;
		final long prefix = contextTailPrefixAddress();
		final int shift = contextTailPrefixShift();
		// Uses the accelerator's context-tail prefixes when present to skip long runs of deltas;
		// otherwise sums them directly.
		return context + (prefix == 0
				? PackedLongVector.nativeRangeSum(contextTailsAddress(), quadCount - fiberCount, tail,
				localContext)
				: PackedLongVector.nativeRangeSum(contextTailsAddress(), quadCount - fiberCount, tail,
				localContext, prefix, shift));
	}

	long neighborAtOrdinal(final int rowIndex, final int ordinal) {
		return pairAtOrdinal(rowIndex, ordinal, false);
	}

	long contextAtOrdinal(final int rowIndex, final int ordinal) {
		return pairAtOrdinal(rowIndex, ordinal, true);
	}

	/**
	 * Copies one complete row range directly from the page. Either target may be {@code null} when only one axis is
	 * required. A common context is broadcast into the context target.
	 *
	 * @return the number of logical quads copied
	 */
	int copyRow(final int rowIndex, final int fromOrdinal, final int length, final long[] neighborTarget,
			final int neighborOffset, final long[] contextTarget, final int contextOffset) {
		checkRow(rowIndex);
		final int rowFiberStart = rowFiberOffset(rowIndex);
		final int rowFiberEnd = rowFiberOffset(rowIndex + 1);
		final int rowFibers = rowFiberEnd - rowFiberStart;
		// The range is checked against quads, because each fibre expands into one quad per
		// context.
		final int rowQuads = flag(4)
				? rowFibers
				: Math.toIntExact(PackedLongVector.nativeGet(rowQuadCountsAddress(), rowIndex));
		if (fromOrdinal < 0 || fromOrdinal > rowQuads || length < 0) {
			throw new IllegalArgumentException("invalid row copy range");
		}
		// Copies are clipped to the quads left in the row; a null target skips both its bounds
		// check and its writes.
		final int copied = Math.min(length, rowQuads - fromOrdinal);
		if (neighborTarget != null && (neighborOffset < 0 || neighborOffset > neighborTarget.length - copied)) {
			throw new IllegalArgumentException("neighbor target range out of bounds");
		}
		if (contextTarget != null && (contextOffset < 0 || contextOffset > contextTarget.length - copied)) {
			throw new IllegalArgumentException("context target range out of bounds");
		}
		if (copied == 0) {
			return 0;
		}

		// One context per fibre and one quad per fibre mean ordinals map straight onto fibres, so
		// the per-context walk is not needed.
		if (flag(8) && flag(4)) {
			copySingleContextRange(rowIndex, rowFiberStart, fromOrdinal, copied, neighborTarget, neighborOffset,
					contextTarget, contextOffset);
			return copied;
		}

		// Context deltas are indexed from the first fibre of the row, so the running start must be
		// advanced past each skipped fibre as well.
		int fiberContextStart = contextStart(rowFiberStart);
		final int neighborTailStart = rowFiberStart - rowIndex;
		long currentNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
		int ordinal = 0;
		int out = 0;
		for (int localFiber = 0; localFiber < rowFibers && out < copied; localFiber++) {
			if (localFiber > 0) {
				currentNeighbor += PackedLongVector.nativeGet(neighborTailsAddress(),
						neighborTailStart + localFiber - 1);
			}
			final int fiber = rowFiberStart + localFiber;
			final int contexts = flag(8)
					? 1
					: Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(), fiber));
			final int end = ordinal + contexts;
			// Fibres wholly before fromOrdinal advance both the ordinal and the context start
			// without decoding any context.
			if (end <= fromOrdinal) {
				ordinal = end;
				fiberContextStart += contexts;
				continue;
			}

			final int contextFrom = Math.max(0, fromOrdinal - ordinal);
			long currentContext = 0L;
			final int contextTailStart = fiberContextStart - fiber;
			// Contexts are decoded only when a context target was given; a neighbour-only copy
			// leaves currentContext unused.
			if (contextTarget != null) {
				currentContext =
						flag(16) ? UnsafeAccess.getLongLE(address + 72)
								: PackedLongVector.nativeGet(firstContextsAddress(), fiber);
			}
			// Contexts before contextFrom are still summed, because every later context depends on
			// the earlier deltas.
			for (int c = 0; c < contexts && out < copied; c++) {
				if (contextTarget != null && c > 0) {
					currentContext += PackedLongVector.nativeGet(contextTailsAddress(),
							contextTailStart + c - 1);
				}
				if (c >= contextFrom) {
					if (neighborTarget != null) {
						neighborTarget[neighborOffset + out] = currentNeighbor;
					}
					if (contextTarget != null) {
						contextTarget[contextOffset + out] = currentContext;
					}
					out++;
				}
			}
			ordinal = end;
			fiberContextStart += contexts;
		}
		// A mismatch means the stored counts disagree with the row quad count.
		if (out != copied) {
			throw new IllegalStateException("CSF row copy produced " + out + " of " + copied + " values");
		}
		return copied;
	}

	/** Each fibre owns exactly one quad: neighbours are cumulative, contexts are copied or broadcast. */
	private void copySingleContextRange(final int rowIndex, final int rowFiberStart, final int fromOrdinal,
			final int length, final long[] neighborTarget, final int neighborOffset, final long[] contextTarget,
			final int contextOffset) {
		// Here a quad ordinal equals a local fibre index, so the first copied fibre is the row's
		// fibre start plus fromOrdinal.
		final int firstFiber = rowFiberStart + fromOrdinal;
		if (neighborTarget != null) {
			final int neighborTailStart = rowFiberStart - rowIndex;
			final long firstNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
			copyNeighborCumulative(neighborTailStart, fromOrdinal, length, firstNeighbor, neighborTarget,
					neighborOffset);
		}
		if (contextTarget != null) {
			if (flag(16)) {
				final long commonContext = UnsafeAccess.getLongLE(address + 72);
				Arrays.fill(contextTarget, contextOffset, contextOffset + length, commonContext);
			} else {
				PackedLongVector.nativeCopy(firstContextsAddress(), fiberCount, firstFiber, length,
						contextTarget, contextOffset);
			}
		}
	}

	/** Physical-row lower bound by physical neighbour, context, then physical-row ordinal. */
	int lowerBound(final int rowIndex, final int fromOrdinal, final long neighbor, final long context) {
		// Returns the first row ordinal at or after fromOrdinal whose neighbour, then context,
		// compares unsigned at or above the key, or the row quad count when none does; the walk
		// expects fibres in ascending unsigned neighbour order and contexts ascending within each
		// fibre.
		checkRow(rowIndex);
		final int rowFiberStart = rowFiberOffset(rowIndex);
		final int rowFiberEnd = rowFiberOffset(rowIndex + 1);
		final int rowFibers = rowFiberEnd - rowFiberStart;
		final int rowQuads = flag(4)
				? rowFibers
				: Math.toIntExact(PackedLongVector.nativeGet(rowQuadCountsAddress(), rowIndex));
		if (fromOrdinal < 0 || fromOrdinal > rowQuads) {
			throw new IllegalArgumentException("fromOrdinal out of range");
		}
		int fiberContextStart = contextStart(rowFiberStart);
		final int neighborTailStart = rowFiberStart - rowIndex;
		long currentNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
		int ordinal = 0;
		for (int localFiber = 0; localFiber < rowFibers; localFiber++) {
			if (localFiber > 0) {
				currentNeighbor += PackedLongVector.nativeGet(neighborTailsAddress(),
						neighborTailStart + localFiber - 1);
			}
			final int fiber = rowFiberStart + localFiber;
			final int contexts = flag(8)
					? 1
					: Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(), fiber));
			final int end = ordinal + contexts;
			final int neighborCmp = Long.compareUnsigned(currentNeighbor, neighbor);
			// Fibres whose neighbour is below the key, or that end before fromOrdinal, cannot hold
			// the bound and are skipped.
			if (neighborCmp < 0 || end <= fromOrdinal) {
				ordinal = end;
				fiberContextStart += contexts;
				continue;
			}
			// A larger neighbour sorts above every context of the key, so the first reachable
			// ordinal of this fibre is the bound.
			if (neighborCmp > 0) {
				return Math.max(ordinal, fromOrdinal);
			}

			final int startContext = Math.max(0, fromOrdinal - ordinal);
			long currentContext =
					flag(16) ? UnsafeAccess.getLongLE(address + 72)
							: PackedLongVector.nativeGet(firstContextsAddress(), fiber);
			final int contextTailStart = fiberContextStart - fiber;
			for (int c = 0; c < contexts; c++) {
				if (c > 0) {
					currentContext += PackedLongVector.nativeGet(contextTailsAddress(),
							contextTailStart + c - 1);
				}
				// An equal neighbour falls through to the contexts; if all are below the key, the
				// loop moves on and the next fibre, whose neighbour is larger, gives the bound.
				if (c >= startContext && Long.compareUnsigned(currentContext, context) >= 0) {
					return ordinal + c;
				}
			}
			ordinal = end;
			fiberContextStart += contexts;
		}
		return rowQuads;
	}

	/**
	 * Maps a row-local quad ordinal to its neighbour or its context by finding the fibre whose
	 * context range contains it.
	 */
	private long pairAtOrdinal(final int rowIndex, final int target, final boolean context) {
		checkRow(rowIndex);
		final int start = rowFiberOffset(rowIndex);
		final int end = rowFiberOffset(rowIndex + 1);
		final int fibers = end - start;
		final int quads = flag(4)
				? fibers
				: Math.toIntExact(PackedLongVector.nativeGet(rowQuadCountsAddress(), rowIndex));
		if (target < 0 || target >= quads) {
			throw new IllegalArgumentException("row ordinal out of range: " + target + " of " + quads);
		}
		// When quads equal fibres and each fibre has one context, the ordinal is the local fibre
		// index and no scan is needed.
		if (flag(8) && flag(4)) {
			if (context) {
				return flag(16)
						? UnsafeAccess.getLongLE(address + 72)
						: PackedLongVector.nativeGet(firstContextsAddress(), start + target);
			}
			final long firstNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
			return target == 0
					? firstNeighbor
					: firstNeighbor + neighborRangeSum(start - rowIndex, target);
		}
		final int neighborTailStart = start - rowIndex;
		int ordinal = 0;
		// Scans fibres, adding context counts until the target falls inside one. Example: counts
		// [3, 2] and target 4 pass fibre 0 (ordinal 3) and stop in fibre 1 at local context 1.
		for (int localFiber = 0; localFiber < fibers; localFiber++) {
			final int fiber = start + localFiber;
			final int contexts = flag(8)
					? 1
					: Math.toIntExact(PackedLongVector.nativeGet(contextCountsAddress(), fiber));
			if (target < ordinal + contexts) {
				if (!context) {
					final long firstNeighbor = PackedLongVector.nativeGet(firstNeighborsAddress(), rowIndex);
					return localFiber == 0
							? firstNeighbor
							: firstNeighbor + neighborRangeSum(neighborTailStart, localFiber);
				}
				return contextAt(fiber, target - ordinal);
			}
			ordinal += contexts;
		}
		throw new IllegalStateException("row ordinal was not mapped to a fibre");
	}

	/**
	 * Gives the page-wide index of a row's first fibre; asking for row rowCount returns
	 * fibreCount, which lets callers read one row past the end to get a row's fibre span.
	 */
	private int rowFiberOffset(final int rowOrdinal) {
		if (flag(2)) {
			return rowOrdinal;
		}
		return rowOrdinal == rowCount
				? fiberCount
				: Math.toIntExact(PackedLongVector.nativeGet(rowFiberStartsAddress(), rowOrdinal));
	}

	private void checkRowRange(final int fromRow, final int length, final long[] target,
			final int targetOffset) {
		// Written as subtractions so fromRow + length or targetOffset + length cannot overflow int
		// before the comparison.
		if (target == null || fromRow < 0 || length < 0 || fromRow > rowCount - length || targetOffset < 0
				|| targetOffset > target.length - length) {
			throw new IllegalArgumentException("invalid row-vector copy range");
		}
	}

	/**
	 * Prefers the page accelerator's neighbour prefixes, then a ready adaptive index, and
	 * otherwise sums the deltas one by one.
	 */
	private long neighborRangeSum(final int fromOrdinal, final int length) {
		final int valueCount = fiberCount - rowCount;
		final long nativePrefix = neighborPrefixAddress();
		if (nativePrefix != 0L) {
			return PackedLongVector.nativeRangeSum(neighborTailsAddress(), valueCount, fromOrdinal, length,
					nativePrefix, neighborPrefixShift());
		}
		// Each call counts as work toward building the adaptive index, so repeated deep seeks on
		// one page eventually make them cheaper.
		final AdaptiveNeighborState adaptive = adaptiveNeighborPrefix(valueCount, length);
		return adaptive != null && adaptive.ready
				? PackedLongVector.nativeRangeSum(neighborTailsAddress(), valueCount, fromOrdinal, length,
				adaptive.prefixes, adaptive.prefixShift)
				: PackedLongVector.nativeRangeSum(neighborTailsAddress(), valueCount, fromOrdinal, length);
	}

	private void copyNeighborCumulative(final int fromOrdinal, final int skipped, final int length,
			final long initial, final long[] target, final int targetOffset) {
		final int valueCount = fiberCount - rowCount;
		final long nativePrefix = neighborPrefixAddress();
		if (nativePrefix != 0L) {
			PackedLongVector.nativeCopyCumulative(neighborTailsAddress(), valueCount, fromOrdinal, skipped,
					length, initial, target, targetOffset, nativePrefix, neighborPrefixShift());
			return;
		}
		// The number of leading deltas skipped decides whether this call counts as a deep seek.
		final AdaptiveNeighborState adaptive = adaptiveNeighborPrefix(valueCount, skipped);
		if (adaptive != null && adaptive.ready) {
			PackedLongVector.nativeCopyCumulative(neighborTailsAddress(), valueCount, fromOrdinal, skipped,
					length, initial, target, targetOffset, adaptive.prefixes, adaptive.prefixShift);
		} else {
			PackedLongVector.nativeCopyCumulative(neighborTailsAddress(), valueCount, fromOrdinal, skipped,
					length, initial, target, targetOffset);
		}
	}

	/**
	 * Builds an external prefix index over the neighbour tails after repeated deep seeks. When no memory is granted
	 * the state is marked refused and callers keep using plain range sums.
	 */
	private AdaptiveNeighborState adaptiveNeighborPrefix(final int valueCount, final int skipped) {
		// Small vectors or short skips are not counted, but any index already built is still
		// returned and used.
		if (valueCount < 512 || skipped < 256) {
			return adaptiveNeighbor;
		}
		AdaptiveNeighborState state = adaptiveNeighbor;
		if (state == null) {
			state = new AdaptiveNeighborState();
			adaptiveNeighbor = state;
		}
		if (state.ready || state.refused) {
			return state;
		}

		state.deepUses++;
		state.skippedWork += skipped;
		// The index is built only after at least three deep seeks whose skipped deltas add up to
		// twice the vector length. Example: 1000 tail values need three calls skipping 700 each,
		// 2100 in total.
		if (state.deepUses < 3 || state.skippedWork < 2L * valueCount) {
			return state;
		}
		// Tries shifts from 0 to 6 in order and takes the first one that has entries and whose
		// array CsfAdaptiveMemory grants.
		for (int shift = 0; shift <= 6; shift++) {
			final int entries = PackedLongVector.externalPrefixEntries(valueCount, shift);
			if (entries == 0) {
				continue;
			}
			final long[] prefixes = CsfAdaptiveMemory.tryLongArray(state.prefixes, entries);
			if (prefixes == null) {
				continue;
			}
			PackedLongVector.writeExternalBlockPrefixes(neighborTailsAddress(), valueCount, prefixes, shift);
			state.prefixes = prefixes;
			state.prefixShift = (byte) shift;
			state.ready = true;
			return state;
		}
		// Once every shift fails, the state stays refused and no further build is tried until
		// another page is bound.
		state.refused = true;
		return state;
	}

	/**
	 * Returns the page-wide index of a fibre's first context; with flag 8 each fibre has one
	 * context, so it is the fibre ordinal.
	 */
	private int contextStart(final int fiberOrdinal) {
		if (flag(8)) {
			return fiberOrdinal;
		}
		final long prefix = contextCountPrefixAddress();
		final int shift = contextCountPrefixShift();
		// Without accelerator prefixes the counts before the fibre are summed directly.
		return Math.toIntExact(prefix == 0
				? PackedLongVector.nativePrefixValue(contextCountsAddress(), fiberCount, fiberOrdinal)
				: PackedLongVector.nativeRangeSum(contextCountsAddress(), fiberCount, 0, fiberOrdinal, prefix,
				shift));
	}

	// Checks the header counts, the vector sections and the accelerator layout of a page.
	static void validatePage(final long address) {
		// Rejects a null address, then checks the fixed magic, version 4 and format hash before
		// trusting any other header field.
		if (address == 0) {
			throw new IllegalStateException("CSF page address is null");
		}
		if (UnsafeAccess.getIntLE(address) != 1346589510) {
			throw new IllegalStateException("malformed CSF page magic");
		}
		if (UnsafeAccess.getUnsignedShortLE(address + 4) != 4) {
			throw new IllegalStateException("unsupported CSF page version");
		}
		if (UnsafeAccess.getIntLE(address + 144) != 768176310) {
			throw new IllegalStateException("unsupported CSF page format hash");
		}

		final int flags = UnsafeAccess.getUnsignedShortLE(address + 6);
		final int capacity = UnsafeAccess.getIntLE(address + 8);
		final int usedBytes = UnsafeAccess.getIntLE(address + 12);
		final int pageId = UnsafeAccess.getIntLE(address + 16);
		final int nextExtent = UnsafeAccess.getIntLE(address + 20);
		final int rowCount = UnsafeAccess.getIntLE(address + 24);
		final int fiberCount = UnsafeAccess.getIntLE(address + 28);
		final int quadCount = UnsafeAccess.getIntLE(address + 32);
		// Capacity must be a multiple of 256 in 256..65536, the used bytes 8-aligned and at least
		// the 160-byte header, and the counts must rise from rows to fibres to quads. The word at
		// 36 must be zero, and the flags must match the counts: flag 2 needs equal rows and
		// fibres, flags 4 and 8 need equal fibres and quads, and flag 16 needs flag 8.
		if (capacity < 256 || capacity > 65536
				|| capacity % 256 != 0
				|| usedBytes < 160 || usedBytes > capacity || (usedBytes & 7) != 0
				|| rowCount <= 0
				|| rowCount > 1024 || fiberCount < rowCount || quadCount < fiberCount || pageId < 0
				|| nextExtent < -1 || UnsafeAccess.getIntLE(address + 36) != 0
				|| (flags & ~0x3ff) != 0
				|| (hasFlag(flags, 2) && fiberCount != rowCount)
				|| (hasFlag(flags, 4) && quadCount != fiberCount)
				|| (hasFlag(flags, 8) && quadCount != fiberCount)
				|| (hasFlag(flags, 16) && !hasFlag(flags, 8))) {
			throw new IllegalStateException("malformed CSF page counts/capacity");
		}
		// Flag 1 marks a continuation page, which is allowed only one row whose first and last row
		// ids are equal.
		if (hasFlag(flags, 1)
				&& (rowCount != 1 || UnsafeAccess.getLongLE(address + 40) != UnsafeAccess.getLongLE(address + 48))) {
			throw new IllegalStateException("a continuation page must contain one logical row");
		}
		validateVectorSections(address, flags, usedBytes, rowCount, fiberCount, quadCount);
		// Fibre starts must begin at zero and keep the last row's start below the fibre count.
		if (!hasFlag(flags, 2)) {
			final int offset = UnsafeAccess.getIntLE(address + 88);
			final long vectorAddress = address + offset;
			if (PackedLongVector.nativeGet(vectorAddress, 0) != 0
					|| PackedLongVector.nativeGet(vectorAddress, rowCount - 1) >= fiberCount) {
				throw new IllegalStateException("row-fibre starts do not span the page fibre count");
			}
		}
	}

	private static void validateVectorSections(final long address, final int flags, final int usedBytes,
			final int rowCount, final int fiberCount, final int quadCount) {
		// Sections must appear in field order without overlap, so each offset is checked against
		// the end of the previous section, starting at the 160-byte header end.
		int previousEnd = 160;
		for (int section = 0; section < VECTOR_OFFSET_FIELDS.length; section++) {
			final int offsetField = VECTOR_OFFSET_FIELDS[section];
			final int offset = UnsafeAccess.getIntLE(address + offsetField);
			final int length = UnsafeAccess.getIntLE(address + offsetField + 4);
			final boolean required = sectionRequired(section, flags, rowCount, fiberCount, quadCount);
			// An omitted vector must leave both its offset and its length at zero.
			if (!required) {
				if (offset != 0 || length != 0) {
					throw new IllegalStateException(
							"omitted CSF vector has a physical section at field " + offsetField);
				}
				continue;
			}
			// A present section must be 8-aligned, at least 12 bytes long, addressable in 16 bits
			// and fully inside the used bytes.
			if (offset < 160 || offset > 0xffff || (offset & 7) != 0 ||
					length < 12 || offset < previousEnd || offset > usedBytes - length) {
				throw new IllegalStateException(
						"malformed or overlapping CSF vector at field " + offsetField);
			}
			final int expected = expectedVectorSize(section, rowCount, fiberCount, quadCount);
			// The value count decoded from the packed section must match the count implied by the
			// header.
			final int actual = PackedLongVector.nativeSize(address + offset, length, true);
			if (actual != expected) {
				throw new IllegalStateException(
						"CSF vector contains " + actual + " values, expected " + expected);
			}
			previousEnd = Math.addExact(offset, length);
		}
		// The accelerator, if present, must start at the 8-aligned end of the last vector and
		// finish exactly at usedBytes; without one, the vectors alone must fill usedBytes.
		final int vectorEnd = LeBytes.align8(previousEnd);
		final int descriptor = UnsafeAccess.getIntLE(address + 156);
		final int acceleratorOffset = UnsafeAccess.getIntLE(address + 148);
		final int acceleratorLength = UnsafeAccess.getIntLE(address + 152);
		if (descriptor == 0) {
			if (acceleratorOffset != 0 || acceleratorLength != 0 || vectorEnd != usedBytes) {
				throw new IllegalStateException("malformed absent CSF page accelerator");
			}
			return;
		}
		// The accelerator's expected length depends on how many values each prefixed vector holds,
		// and a page with flag 8 has no context-count values.
		final int neighborValues = fiberCount - rowCount;
		final int contextCountValues = hasFlag(flags, 8)
				? 0
				: fiberCount;
		final int contextTailValues = quadCount - fiberCount;
		final int expectedLength = CompactCsfPageAccelerators
				.expectedLength(descriptor, rowCount, neighborValues, contextCountValues, contextTailValues);
		if (expectedLength <= 0 || acceleratorOffset != vectorEnd || acceleratorOffset > 0xffff
				|| (acceleratorOffset & 7) != 0 || acceleratorLength != expectedLength
				|| acceleratorOffset > usedBytes - acceleratorLength
				|| acceleratorOffset + acceleratorLength != usedBytes) {
			throw new IllegalStateException("malformed CSF page accelerator section");
		}
	}

	/**
	 * Value counts per section: the four row-level vectors hold one value per row, neighbour tails
	 * one per fibre beyond each row's first, context counts and first contexts one per fibre, and
	 * context tails one per quad beyond each fibre's first.
	 */
	private static int expectedVectorSize(final int section, final int rowCount, final int fiberCount,
			final int quadCount) {
		return switch (section) {
			case 0, 1, 2, 3 -> rowCount;
			case 4 -> fiberCount - rowCount;
			case 5, 6 -> fiberCount;
			case 7 -> quadCount - fiberCount;
			default -> throw new IllegalArgumentException("unknown CSF vector section: " + section);
		};
	}

	private static boolean sectionRequired(final int section, final int flags, final int rowCount,
			final int fiberCount, final int quadCount) {
		// Row ids and first neighbours are always stored; the other vectors are omitted when a
		// flag or equal counts make them implied.
		return switch (section) {
			case 0, 3 -> true;
			case 1 -> !hasFlag(flags, 2);
			case 2 -> !hasFlag(flags, 4);
			case 4 -> fiberCount != rowCount;
			case 5 -> !hasFlag(flags, 8);
			case 6 -> !hasFlag(flags, 16);
			case 7 -> quadCount != fiberCount;
			default -> throw new IllegalArgumentException("unknown CSF vector section: " + section);
		};
	}

	private static boolean hasFlag(final int flags, final int flag) {
		return (flags & flag) != 0;
	}

	private boolean flag(final int flag) {
		return (flags & flag) != 0;
	}

	private void checkRow(final int rowIndex) {
		if (rowIndex < 0 || rowIndex >= rowCount) {
			throw new IllegalArgumentException(
					"row index out of range: " + rowIndex + " of " + rowCount);
		}
	}

	private void checkFiber(final int fiberOrdinal) {
		if (fiberOrdinal < 0 || fiberOrdinal >= fiberCount) {
			throw new IllegalArgumentException("fiber ordinal out of range: " + fiberOrdinal);
		}
	}

	/**
	 * Per-reader adaptive prefix state for the neighbour tails of the bound page; it is reset whenever another page
	 * is bound.
	 */
	private static final class AdaptiveNeighborState {
		/**
		 * Built prefix array; it is kept across page resets so the next build can offer it back to
		 * CsfAdaptiveMemory.
		 */
		long[] prefixes;
		/**
		 * Total deltas skipped by counted deep seeks since the last page bind.
		 */
		long skippedWork;
		int deepUses;
		/**
		 * Shift chosen for the prefix array; -1 while nothing is built.
		 */
		byte prefixShift = -1;
		boolean ready;
		boolean refused;

		/**
		 * Clears the counters and flags but keeps the prefix array, since bind decides separately
		 * whether to release it.
		 */
		void resetForPage() {
			skippedWork = 0L;
			deepUses = 0;
			prefixShift = -1;
			ready = false;
			refused = false;
		}
	}
}
