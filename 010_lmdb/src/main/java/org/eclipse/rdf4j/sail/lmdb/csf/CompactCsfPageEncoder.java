/*
 * Turns one page of sorted row, neighbor and context ids into a compact v4 page image: a 160-byte
 * header and section table, up to eight packed vectors, and optional search accelerators that fill
 * spare room in the chosen size class. The native path is two calls in order: tryMeasure fills a
 * reusable Layout with flags, section offsets, size class and a fingerprint, then writeNative
 * writes the page at a native address by streaming each section through VectorValues. tryEncode
 * builds the same layout on the heap from materialized arrays and returns a PageImage. The scratch
 * buffers, view and legacy-id arrays are instance fields that every call overwrites.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Encodes a {@link CsfPageData} as one contiguous v4 CSF page.
 */
final class CompactCsfPageEncoder {

	/**
	 * Section indices, in the order the sections are laid out; each also indexes
	 * Layout.offsets/lengths and picks the 8-byte section-table entry at header offset 80 + 8 *
	 * index, so CONTEXT_TAILS (7) lands at 136.
	 */
	private static final int ROW_IDS = 0;
	private static final int ROW_FIBER_STARTS = 1;
	private static final int ROW_QUAD_COUNTS = 2;
	private static final int FIRST_NEIGHBORS = 3;
	private static final int NEIGHBOR_TAILS = 4;
	private static final int CONTEXT_COUNTS = 5;
	private static final int FIRST_CONTEXTS = 6;
	private static final int CONTEXT_TAILS = 7;

	/**
	 * Both are reused by every measure and write call, so one encoder instance serves one encoding
	 * at a time.
	 */
	private final PackedLongVector.WriteScratch vectorScratch = new PackedLongVector.WriteScratch();
	private final VectorValues vectorValues = new VectorValues();
	/**
	 * Shared by the whole-page overloads of tryMeasure and writeNative, which rebind it to the
	 * passed data on each call.
	 */
	private final CsfPageData.View wholeView = new CsfPageData.View();
	private final ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup;
	/**
	 * Grow in step through ensureLegacyCapacity: ids of literals with core tag 0 go into the first
	 * array, and the lookup writes their datatype ids into the second at the same indexes.
	 */
	private long[] legacyLiteralIds = new long[0];
	private long[] legacyDatatypeIds = new long[0];

	CompactCsfPageEncoder() {
		this(ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE);
	}

	CompactCsfPageEncoder(ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup literalDatatypeLookup) {
		this.literalDatatypeLookup = Objects.requireNonNull(literalDatatypeLookup, "literalDatatypeLookup");
	}

	boolean tryMeasure(CsfPageData data, boolean continuation, int pageId, Layout layout) {
		wholeView.whole(data);
		return tryMeasure(wholeView, continuation, pageId, layout);
	}

	/**
	 * Computes the layout of a view without encoding anything and reports whether it fits in one
	 * page: false when it has more than 1024 rows or no slab size class holds it, true after
	 * filling layout. An empty view is a caller error and throws.
	 */
	boolean tryMeasure(CsfPageData.View data, boolean continuation, int pageId, Layout layout) {
		if (data.isEmpty()) {
			throw new IllegalArgumentException("cannot encode an empty page");
		}
		// Returning false rather than throwing lets the caller fall back to a smaller slice of
		// rows.
		if (data.rowCount > 1024) {
			return false;
		}

		long fingerprint = -7046029254386353131L;
		boolean rowNeighborOne = true;
		boolean rowQuadEqualsNeighbor = true;
		// Computed before the loops because it scans the row ids separately and may call the
		// datatype lookup for tag-0 literals.
		final int rowTraitFlags = columnTraitFlags(data, true);
		for (int row = 0; row < data.rowCount; row++) {
			final int fibers = data.rowFiberCount(row);
			final int quads = data.rowQuadCount(row);
			rowNeighborOne &= fibers == 1;
			rowQuadEqualsNeighbor &= quads == fibers;
			fingerprint = mix(fingerprint, data.row(row));
			fingerprint = mix(fingerprint, fibers);
			fingerprint = mix(fingerprint, quads);
		}

		boolean contextCountOne = true;
		boolean allOrderedIntegers = true;
		final int neighborTraitFlags = columnTraitFlags(data, false);
		// Safe to read index 0 because the view is non-empty; the quad loop then checks every
		// context against it.
		final long commonContext = data.context(0);
		boolean oneCommonContext = true;
		for (int fiber = 0; fiber < data.fiberCount; fiber++) {
			final int contexts = data.fiberContextCount(fiber);
			final long neighbor = data.neighbor(fiber);
			contextCountOne &= contexts == 1;
			allOrderedIntegers &= isOrderedInteger(neighbor);
			fingerprint = mix(fingerprint, neighbor);
			fingerprint = mix(fingerprint, contexts);
		}
		for (int i = 0; i < data.quadCount; i++) {
			oneCommonContext &= data.context(i) == commonContext;
			fingerprint = mix(fingerprint, data.context(i));
		}
		// A shared context is only recorded when every fiber also has exactly one context, so
		// FIRST_CONTEXTS and CONTEXT_COUNTS can both be omitted together.
		oneCommonContext &= contextCountOne;

		layout.reset();
		// Bit layout of the 16-bit flags field: 1 continuation, 2 every row has one fiber, 4 every
		// row's quad count equals its fiber count, 8 every fiber has one context, 16 single shared
		// context, 32 every neighbor passes isOrderedInteger, then 64/128 and 256/512 from
		// columnTraitFlags for rows and neighbors.
		layout.flags = (continuation ? 1 : 0)
				| (rowNeighborOne ? 2 : 0)
				| (rowQuadEqualsNeighbor ? 4 : 0)
				| (contextCountOne ? 8 : 0)
				| (oneCommonContext ? 16 : 0)
				| (allOrderedIntegers ? 32 : 0)
				| rowTraitFlags
				| neighborTraitFlags;
		layout.pageId = pageId;
		layout.commonContext = oneCommonContext ? commonContext : 0L;
		layout.rowCount = data.rowCount;
		layout.fiberCount = data.fiberCount;
		layout.quadCount = data.quadCount;
		layout.firstRow = data.row(0);
		layout.lastRow = data.row(data.rowCount - 1);
		layout.firstNeighbor = data.neighbor(0);
		layout.lastNeighbor = data.neighbor(data.fiberCount - 1);

		// Sections start after the 160-byte header, each at the next multiple of 8; a 13-byte
		// ROW_IDS vector at 160 ends at 173, so the next section starts at 176.
		int cursor = 160;
		cursor = measureSection(data, layout, ROW_IDS, PackedLongVector.Hint.SORTED_RANDOM_ACCESS_IDS, cursor);
		// Skipped sections keep offset and length 0 from layout.reset(), and the flags tell a
		// reader that the values are implied (fiber start = row index, quad count = fiber count,
		// and so on).
		if (!rowNeighborOne) {
			cursor = measureSection(data, layout, ROW_FIBER_STARTS,
					PackedLongVector.Hint.SORTED_RANDOM_ACCESS_VALUES, cursor);
		}
		if (!rowQuadEqualsNeighbor) {
			cursor = measureSection(data, layout, ROW_QUAD_COUNTS, PackedLongVector.Hint.COUNTS_RANDOM_ACCESS,
					cursor);
		}
		cursor = measureSection(data, layout, FIRST_NEIGHBORS, PackedLongVector.Hint.UNSORTED_IDS, cursor);
		// Neighbor tails exist only when some row has more than one fiber; there are fiberCount -
		// rowCount of them, one per fiber beyond each row's first.
		if (data.fiberCount != data.rowCount) {
			cursor = measureSection(data, layout, NEIGHBOR_TAILS, PackedLongVector.Hint.CUMULATIVE_DELTAS, cursor);
		}
		if (!contextCountOne) {
			cursor = measureSection(data, layout, CONTEXT_COUNTS, PackedLongVector.Hint.CUMULATIVE_DELTAS, cursor);
		}
		if (!oneCommonContext) {
			cursor = measureSection(data, layout, FIRST_CONTEXTS, PackedLongVector.Hint.UNSORTED_IDS, cursor);
		}
		if (data.quadCount != data.fiberCount) {
			cursor = measureSection(data, layout, CONTEXT_TAILS, PackedLongVector.Hint.CUMULATIVE_DELTAS, cursor);
		}

		// The size class is chosen from the page without accelerators; a negative class means no
		// class is large enough.
		final int baselineUsedBytes = LeBytes.align8(cursor);
		layout.classIndex = NativeSlabAllocator.classForUsedBytes(baselineUsedBytes);
		if (layout.classIndex < 0) {
			return false;
		}
		layout.capacity = NativeSlabAllocator.capacityForClass(layout.classIndex);
		// Accelerators may only use the slack left inside the chosen class, so adding them never
		// changes the class or the capacity.
		selectFreeAccelerators(layout, layout.capacity - baselineUsedBytes);
		// An offset of 0 together with descriptor 0 marks a page with no accelerators.
		layout.acceleratorOffset = layout.acceleratorDescriptor == 0 ? 0 : baselineUsedBytes;
		layout.usedBytes = Math.addExact(baselineUsedBytes, layout.acceleratorLength);
		if (layout.usedBytes > layout.capacity) {
			throw new IllegalStateException(
					"zero-cost accelerator crossed the selected page capacity class");
		}
		// The final fingerprint folds in flags, page id and used size on top of the hash of every
		// row, count, neighbor and context, so two pages with equal content but different
		// placement hash differently.
		layout.fingerprint = mix(mix(mix(
				fingerprint,
				layout.flags),
				layout.pageId),
				layout.usedBytes);
		return true;
	}

	void writeNative(CsfPageData data, Layout layout, long address) {
		wholeView.whole(data);
		writeNative(wholeView, layout, address);
	}

	/**
	 * Must follow a successful tryMeasure on the same data; only counts and first and last row and
	 * neighbor are checked, so other changes in between go undetected and produce a page that
	 * disagrees with its layout.
	 */
	void writeNative(CsfPageData.View data, Layout layout, long address) {
		if (address == 0L) {
			throw new IllegalArgumentException("native page address must not be zero");
		}
		if (data.rowCount != layout.rowCount || data.fiberCount != layout.fiberCount
				|| data.quadCount != layout.quadCount || data.row(0) != layout.firstRow
				|| data.row(data.rowCount - 1) != layout.lastRow
				|| data.neighbor(0) != layout.firstNeighbor
				|| data.neighbor(data.fiberCount - 1) != layout.lastNeighbor) {
			throw new IllegalStateException("page data changed after native layout measurement");
		}

		// Zeroing first makes alignment padding, unused header bytes 36 to 39 and absent sections
		// read as zero.
		UnsafeAccess.clear(address, layout.usedBytes);
		// Fixed 32-bit marker followed by format version 4 as a short.
		UnsafeAccess.putIntLE(address, 1346589510);
		UnsafeAccess.putShortLE(address + 4, (short) 4);
		UnsafeAccess.putShortLE(address + 6, (short) layout.flags);
		UnsafeAccess.putIntLE(address + 8, layout.capacity);
		UnsafeAccess.putIntLE(address + 12, layout.usedBytes);
		UnsafeAccess.putIntLE(address + 16, layout.pageId);
		// Header field always written as -1 here.
		UnsafeAccess.putIntLE(address + 20, -1);
		UnsafeAccess.putIntLE(address + 24, layout.rowCount);
		UnsafeAccess.putIntLE(address + 28, layout.fiberCount);
		UnsafeAccess.putIntLE(address + 32, layout.quadCount);
		UnsafeAccess.putLongLE(address + 40, layout.firstRow);
		UnsafeAccess.putLongLE(address + 48, layout.lastRow);
		UnsafeAccess.putLongLE(address + 56, layout.firstNeighbor);
		UnsafeAccess.putLongLE(address + 64, layout.lastNeighbor);
		UnsafeAccess.putLongLE(address + 72, layout.commonContext);
		// Section table: for each section an int offset and an int length, zeros for sections that
		// were not measured.
		writeSection(address, 80, layout, ROW_IDS);
		writeSection(address, 88, layout, ROW_FIBER_STARTS);
		writeSection(address, 96, layout, ROW_QUAD_COUNTS);
		writeSection(address, 104, layout, FIRST_NEIGHBORS);
		writeSection(address, 112, layout, NEIGHBOR_TAILS);
		writeSection(address, 120, layout, CONTEXT_COUNTS);
		writeSection(address, 128, layout, FIRST_CONTEXTS);
		writeSection(address, 136, layout, CONTEXT_TAILS);
		// Second fixed marker, then the accelerator block's offset, length and descriptor.
		UnsafeAccess.putIntLE(address + 144, 768176310);
		UnsafeAccess.putIntLE(address + 148, layout.acceleratorOffset);
		UnsafeAccess.putIntLE(address + 152, layout.acceleratorLength);
		UnsafeAccess.putIntLE(address + 156, layout.acceleratorDescriptor);

		// Sections are re-streamed with the same hint used while measuring, so each vector fills
		// exactly the length tryMeasure reserved.
		for (int section = 0; section < layout.offsets.length; section++) {
			if (layout.lengths[section] > 0) {
				vectorValues.configure(data, section);
				PackedLongVector.writeNative(address + layout.offsets[section], layout.lengths[section],
						vectorValues, hint(section), vectorScratch);
			}
		}
		// Accelerators are written last because they are built by reading the packed sections
		// already in place.
		writeNativeAccelerators(layout, address);
	}

	/**
	 * Returns the end of the section; the offset is the 8-aligned cursor, and Math.addExact throws
	 * instead of wrapping on an oversized page.
	 */
	private int measureSection(CsfPageData.View data, Layout layout, int section,
			PackedLongVector.Hint hint, int cursor) {
		vectorValues.configure(data, section);
		final int length = PackedLongVector.measure(vectorValues, hint, vectorScratch);
		final int offset = LeBytes.align8(cursor);
		layout.offsets[section] = offset;
		layout.lengths[section] = length;
		return Math.addExact(offset, length);
	}

	/**
	 * Must give the same hint per section as tryMeasure and tryEncode, or written vectors would
	 * differ from the measured lengths.
	 */
	private static PackedLongVector.Hint hint(int section) {
		return switch (section) {
		case ROW_IDS -> PackedLongVector.Hint.SORTED_RANDOM_ACCESS_IDS;
		case ROW_FIBER_STARTS -> PackedLongVector.Hint.SORTED_RANDOM_ACCESS_VALUES;
		case ROW_QUAD_COUNTS -> PackedLongVector.Hint.COUNTS_RANDOM_ACCESS;
		case FIRST_NEIGHBORS, FIRST_CONTEXTS -> PackedLongVector.Hint.UNSORTED_IDS;
		case NEIGHBOR_TAILS, CONTEXT_COUNTS, CONTEXT_TAILS -> PackedLongVector.Hint.CUMULATIVE_DELTAS;
		default -> throw new IllegalArgumentException("unknown CSF page section: " + section);
		};
	}

	/**
	 * Heap version of measure plus write: builds every section as a long array, encodes each into
	 * its own byte array, lays them out the same way as tryMeasure and returns the finished bytes
	 * with their metadata, or null for more than 1024 rows or no fitting class. No fingerprint is
	 * computed here.
	 */
	PageImage tryEncode(CsfPageData data, boolean continuation, int pageId) {
		if (data.isEmpty()) {
			throw new IllegalArgumentException("cannot encode an empty page");
		}
		if (data.rowCount > 1024) {
			return null;
		}

		boolean rowNeighborOne = true;
		boolean rowQuadEqualsNeighbor = true;
		final int rowTraitFlags = columnTraitFlags(data, true);
		for (int row = 0; row < data.rowCount; row++) {
			rowNeighborOne &= data.rowFiberCounts[row] == 1;
			rowQuadEqualsNeighbor &= data.rowQuadCounts[row] == data.rowFiberCounts[row];
		}

		boolean contextCountOne = true;
		boolean allOrderedIntegers = true;
		final int neighborTraitFlags = columnTraitFlags(data, false);
		final long commonContext = data.contexts[0];
		boolean oneCommonContext = true;
		for (int fiber = 0; fiber < data.fiberCount; fiber++) {
			contextCountOne &= data.fiberContextCounts[fiber] == 1;
			allOrderedIntegers &= isOrderedInteger(data.neighbors[fiber]);
		}
		for (int i = 0; i < data.quadCount; i++) {
			oneCommonContext &= data.contexts[i] == commonContext;
		}
		oneCommonContext &= contextCountOne;

		// Sections are factorized per row: for a row whose neighbors are 10, 13 and 20,
		// firstNeighbors gets 10 and neighborTails gets the deltas 3 and 7.
		final long[] rowIds = Arrays.copyOf(data.rows, data.rowCount);
		final long[] rowFiberStarts = rowNeighborOne ? null : toLongs(data.rowFiberStarts, data.rowCount);
		final long[] rowQuadCounts = rowQuadEqualsNeighbor ? null : toLongs(data.rowQuadCounts, data.rowCount);
		final long[] firstNeighbors = new long[data.rowCount];
		final long[] neighborTails = new long[data.fiberCount - data.rowCount];
		int neighborTailAt = 0;
		for (int row = 0; row < data.rowCount; row++) {
			final int start = data.rowFiberStarts[row];
			final int count = data.rowFiberCounts[row];
			firstNeighbors[row] = data.neighbors[start];
			long previous = data.neighbors[start];
			for (int i = 1; i < count; i++) {
				final long current = data.neighbors[start + i];
				neighborTails[neighborTailAt++] = current - previous;
				previous = current;
			}
		}
		// Each row must contribute exactly count - 1 tails; a mismatch means the per-row counts do
		// not add up to fiberCount.
		if (neighborTailAt != neighborTails.length) {
			throw new IllegalStateException("neighbor-tail factorization mismatch");
		}

		// Contexts are factorized per fiber the same way: first context of each fiber, then deltas
		// to the previous context of that fiber.
		final long[] contextCounts = contextCountOne ? null : toLongs(data.fiberContextCounts, data.fiberCount);
		final long[] firstContexts = oneCommonContext ? null : new long[data.fiberCount];
		final long[] contextTails = new long[data.quadCount - data.fiberCount];
		int contextTailAt = 0;
		for (int fiber = 0; fiber < data.fiberCount; fiber++) {
			final int start = data.fiberContextStarts[fiber];
			final int count = data.fiberContextCounts[fiber];
			if (firstContexts != null) {
				firstContexts[fiber] = data.contexts[start];
			}
			long previous = data.contexts[start];
			for (int i = 1; i < count; i++) {
				final long current = data.contexts[start + i];
				contextTails[contextTailAt++] = current - previous;
				previous = current;
			}
		}
		if (contextTailAt != contextTails.length) {
			throw new IllegalStateException("context-tail factorization mismatch");
		}

		// Holds sections 0 to 5; slot 6 is left null, and first contexts and context tails are
		// kept in separate arrays and placed after this loop.
		final byte[][] vectors = new byte[7][];
		vectors[ROW_IDS] = PackedLongVector.encode(rowIds, 0, rowIds.length,
				PackedLongVector.Hint.SORTED_RANDOM_ACCESS_IDS);
		vectors[ROW_FIBER_STARTS] = rowFiberStarts == null ? null
				: PackedLongVector.encode(rowFiberStarts, 0, rowFiberStarts.length,
						PackedLongVector.Hint.SORTED_RANDOM_ACCESS_VALUES);
		vectors[ROW_QUAD_COUNTS] = rowQuadCounts == null ? null
				: PackedLongVector.encode(rowQuadCounts, 0, rowQuadCounts.length,
						PackedLongVector.Hint.COUNTS_RANDOM_ACCESS);
		vectors[FIRST_NEIGHBORS] = PackedLongVector.encode(firstNeighbors, 0, firstNeighbors.length,
				PackedLongVector.Hint.UNSORTED_IDS);
		vectors[NEIGHBOR_TAILS] = neighborTails.length == 0 ? null
				: PackedLongVector.encode(neighborTails, 0, neighborTails.length,
						PackedLongVector.Hint.CUMULATIVE_DELTAS);
		vectors[CONTEXT_COUNTS] = contextCounts == null ? null
				: PackedLongVector.encode(contextCounts, 0, contextCounts.length,
						PackedLongVector.Hint.CUMULATIVE_DELTAS);
		final byte[] encodedFirstContexts = firstContexts == null ? null
				: PackedLongVector.encode(firstContexts, 0, firstContexts.length, PackedLongVector.Hint.UNSORTED_IDS);
		final byte[] encodedContextTails = contextTails.length == 0 ? null
				: PackedLongVector.encode(contextTails, 0, contextTails.length,
						PackedLongVector.Hint.CUMULATIVE_DELTAS);

		// Sized 8 so indexes match the section constants; absent sections stay at offset and
		// length 0.
		final int[] offsets = new int[8];
		final int[] lengths = new int[8];
		int cursor = 160;
		for (int i = 0; i < vectors.length; i++) {
			if (vectors[i] != null) {
				cursor = LeBytes.align8(cursor);
				offsets[i] = cursor;
				lengths[i] = vectors[i].length;
				cursor = Math.addExact(cursor, vectors[i].length);
			}
		}
		// Placing FIRST_CONTEXTS and then CONTEXT_TAILS after sections 0 to 5 keeps the same
		// ascending order as tryMeasure.
		if (encodedFirstContexts != null) {
			cursor = LeBytes.align8(cursor);
			offsets[FIRST_CONTEXTS] = cursor;
			lengths[FIRST_CONTEXTS] = encodedFirstContexts.length;
			cursor = Math.addExact(cursor, encodedFirstContexts.length);
		}
		if (encodedContextTails != null) {
			cursor = LeBytes.align8(cursor);
			offsets[CONTEXT_TAILS] = cursor;
			lengths[CONTEXT_TAILS] = encodedContextTails.length;
			cursor = Math.addExact(cursor, encodedContextTails.length);
		}

		// Size class lookup on the page without accelerators, as in tryMeasure.
		final int baselineUsedBytes = LeBytes.align8(cursor);
		final int classIndex = NativeSlabAllocator.classForUsedBytes(baselineUsedBytes);
		if (classIndex < 0) {
			return null;
		}
		final int capacity = NativeSlabAllocator.capacityForClass(classIndex);
		// A throwaway Layout carrying only what selectFreeAccelerators and writeArrayAccelerators
		// read: offsets, lengths and the three counts.
		final Layout oracleLayout = new Layout();
		System.arraycopy(offsets, 0, oracleLayout.offsets, 0, offsets.length);
		System.arraycopy(lengths, 0, oracleLayout.lengths, 0, lengths.length);
		oracleLayout.rowCount = data.rowCount;
		oracleLayout.fiberCount = data.fiberCount;
		oracleLayout.quadCount = data.quadCount;
		selectFreeAccelerators(oracleLayout, capacity - baselineUsedBytes);
		oracleLayout.acceleratorOffset = oracleLayout.acceleratorDescriptor == 0 ? 0 : baselineUsedBytes;
		final int used = Math.addExact(baselineUsedBytes, oracleLayout.acceleratorLength);
		// Accelerators are sized from the class slack, so the grown page must still map to the
		// same class.
		if (NativeSlabAllocator.classForUsedBytes(used) != classIndex) {
			throw new IllegalStateException("heap-oracle accelerator crossed the original page capacity class");
		}
		// The array holds only the used bytes, not the full class capacity.
		final byte[] page = new byte[used];
		final int flags = (continuation ? 1 : 0)
				| (rowNeighborOne ? 2 : 0)
				| (rowQuadEqualsNeighbor ? 4 : 0)
				| (contextCountOne ? 8 : 0)
				| (oneCommonContext ? 16 : 0)
				| (allOrderedIntegers ? 32 : 0)
				| rowTraitFlags
				| neighborTraitFlags;
		LeBytes.putInt(page, 0, 1346589510);
		LeBytes.putShort(page, 4, 4);
		LeBytes.putShort(page, 6, flags);
		LeBytes.putInt(page, 8, capacity);
		LeBytes.putInt(page, 12, used);
		LeBytes.putInt(page, 16, pageId);
		LeBytes.putInt(page, 20, -1);
		LeBytes.putInt(page, 24, data.rowCount);
		LeBytes.putInt(page, 28, data.fiberCount);
		LeBytes.putInt(page, 32, data.quadCount);
		LeBytes.putLong(page, 40, data.rows[0]);
		LeBytes.putLong(page, 48, data.rows[data.rowCount - 1]);
		LeBytes.putLong(page, 56, data.neighbors[0]);
		LeBytes.putLong(page, 64, data.neighbors[data.fiberCount - 1]);
		LeBytes.putLong(page, 72, oneCommonContext ? commonContext : 0L);

		writeSection(page, 80, offsets[ROW_IDS], lengths[ROW_IDS]);
		writeSection(page, 88, offsets[ROW_FIBER_STARTS], lengths[ROW_FIBER_STARTS]);
		writeSection(page, 96, offsets[ROW_QUAD_COUNTS], lengths[ROW_QUAD_COUNTS]);
		writeSection(page, 104, offsets[FIRST_NEIGHBORS], lengths[FIRST_NEIGHBORS]);
		writeSection(page, 112, offsets[NEIGHBOR_TAILS], lengths[NEIGHBOR_TAILS]);
		writeSection(page, 120, offsets[CONTEXT_COUNTS], lengths[CONTEXT_COUNTS]);
		writeSection(page, 128, offsets[FIRST_CONTEXTS], lengths[FIRST_CONTEXTS]);
		writeSection(page, 136, offsets[CONTEXT_TAILS], lengths[CONTEXT_TAILS]);
		LeBytes.putInt(page, 144, 768176310);
		LeBytes.putInt(page, 148, oracleLayout.acceleratorOffset);
		LeBytes.putInt(page, 152, oracleLayout.acceleratorLength);
		LeBytes.putInt(page, 156, oracleLayout.acceleratorDescriptor);

		// Copies each encoded section into the page; fresh arrays are already zeroed, so padding
		// needs no clearing.
		for (int i = 0; i < vectors.length; i++) {
			if (vectors[i] != null) {
				System.arraycopy(vectors[i], 0, page, offsets[i], vectors[i].length);
			}
		}
		if (encodedFirstContexts != null) {
			System.arraycopy(encodedFirstContexts, 0, page, offsets[FIRST_CONTEXTS], encodedFirstContexts.length);
		}
		if (encodedContextTails != null) {
			System.arraycopy(encodedContextTails, 0, page, offsets[CONTEXT_TAILS], encodedContextTails.length);
		}
		// Must run after the section copies, because the accelerators are derived from the packed
		// ROW_IDS and offset sections inside the page.
		writeArrayAccelerators(oracleLayout, page);
		return new PageImage(page, classIndex, capacity, used,
				data.rows[0], data.rows[data.rowCount - 1], data.neighbors[0],
				data.neighbors[data.fiberCount - 1], data.rowCount, data.fiberCount, data.quadCount, continuation);
	}

	/**
	 * Spends up to slackBytes on optional lookup aids and records the result in
	 * layout.acceleratorDescriptor and layout.acceleratorLength. Row radix goes first at 4 bits,
	 * then one sparse prefix each for neighbor tails, context counts and context tails, then the
	 * radix widens to 7 bits at most, and finally the prefix strides are refined while bytes
	 * remain.
	 */
	private static void selectFreeAccelerators(Layout layout, int slackBytes) {
		// Slack is rounded down to a multiple of 8, so 100 spare bytes give 96 usable.
		int available = slackBytes & ~7;
		int used = 0;
		int descriptor = 0;
		int rowBits = 0;
		// A row radix is only considered for pages with at least 64 rows.
		if (layout.rowCount >= 64) {
			final int bytes = PackedLongVector.externalSearchRadixBytes(layout.rowCount, 4);
			if (bytes <= available) {
				rowBits = 4;
				descriptor = CompactCsfPageAccelerators.withCode(descriptor, 0,
						CompactCsfPageAccelerators.rowRadixCode(rowBits));
				available -= bytes;
				used += bytes;
			}
		}

		// Provision one sparse prefix accelerator for each offset vector, at the
		// coarsest level that fits the remaining same-class slack.
		int neighborShift = provisionSparsePrefix(layout.fiberCount - layout.rowCount, available);
		// A negative shift means the vector is too short or nothing fits; that slot's code then
		// stays 0 in the descriptor.
		if (neighborShift >= 0) {
			final int bytes = PackedLongVector.externalPrefixBytes(layout.fiberCount - layout.rowCount, neighborShift);
			descriptor = CompactCsfPageAccelerators.withCode(descriptor, 3,
					CompactCsfPageAccelerators.prefixCode(neighborShift));
			available -= bytes;
			used += bytes;
		}
		// Passing 0 when the CONTEXT_COUNTS section is absent makes provisionSparsePrefix return
		// -1.
		int contextCountShift = provisionSparsePrefix(layout.lengths[CONTEXT_COUNTS] == 0 ? 0 : layout.fiberCount,
				available);
		if (contextCountShift >= 0) {
			final int bytes = PackedLongVector.externalPrefixBytes(layout.fiberCount, contextCountShift);
			descriptor = CompactCsfPageAccelerators.withCode(descriptor, 6,
					CompactCsfPageAccelerators.prefixCode(contextCountShift));
			available -= bytes;
			used += bytes;
		}
		// Descriptor slots 0, 3, 6 and 9 hold the row radix and the three prefix codes; the
		// writers read them back through the same slots.
		final int contextTailCount = layout.quadCount - layout.fiberCount;
		int contextTailShift = provisionSparsePrefix(contextTailCount, available);
		if (contextTailShift >= 0) {
			final int bytes = PackedLongVector.externalPrefixBytes(contextTailCount, contextTailShift);
			descriptor = CompactCsfPageAccelerators.withCode(descriptor, 9,
					CompactCsfPageAccelerators.prefixCode(contextTailShift));
			available -= bytes;
			used += bytes;
		}

		// Spend remaining slack on a wider row radix, one bit at a time, while
		// each upgrade still fits.
		while (rowBits != 0 && rowBits < 7) {
			// Each step pays only the difference between the next and current radix size.
			final int current = PackedLongVector.externalSearchRadixBytes(layout.rowCount, rowBits);
			final int next = PackedLongVector.externalSearchRadixBytes(layout.rowCount, rowBits + 1);
			final int delta = next - current;
			if (delta > available) {
				break;
			}
			rowBits++;
			descriptor = CompactCsfPageAccelerators.withCode(descriptor, 0,
					CompactCsfPageAccelerators.rowRadixCode(rowBits));
			available -= delta;
			used += delta;
		}

		// Once no stronger row-radix stride fits, retain any leftover slack by
		// increasing the prefix granularity of every already-provisioned
		// prefix accelerator.
		boolean upgraded;
		// Repeats rounds that lower each positive shift by one while its extra cost fits; the loop
		// stops after a round in which no prefix changed.
		do {
			upgraded = false;
			if (neighborShift > 0) {
				final int current = PackedLongVector.externalPrefixBytes(layout.fiberCount - layout.rowCount,
						neighborShift);
				final int next = PackedLongVector.externalPrefixBytes(layout.fiberCount - layout.rowCount,
						neighborShift - 1);
				final int delta = next - current;
				if (delta <= available) {
					neighborShift--;
					descriptor = CompactCsfPageAccelerators.withCode(descriptor, 3,
							CompactCsfPageAccelerators.prefixCode(neighborShift));
					available -= delta;
					used += delta;
					upgraded = true;
				}
			}
			if (contextCountShift > 0) {
				final int current = PackedLongVector.externalPrefixBytes(layout.fiberCount, contextCountShift);
				final int next = PackedLongVector.externalPrefixBytes(layout.fiberCount, contextCountShift - 1);
				final int delta = next - current;
				if (delta <= available) {
					contextCountShift--;
					descriptor = CompactCsfPageAccelerators.withCode(descriptor, 6,
							CompactCsfPageAccelerators.prefixCode(contextCountShift));
					available -= delta;
					used += delta;
					upgraded = true;
				}
			}
			if (contextTailShift > 0) {
				final int current = PackedLongVector.externalPrefixBytes(contextTailCount, contextTailShift);
				final int next = PackedLongVector.externalPrefixBytes(contextTailCount, contextTailShift - 1);
				final int delta = next - current;
				if (delta <= available) {
					contextTailShift--;
					descriptor = CompactCsfPageAccelerators.withCode(descriptor, 9,
							CompactCsfPageAccelerators.prefixCode(contextTailShift));
					available -= delta;
					used += delta;
					upgraded = true;
				}
			}
		} while (upgraded);
		// The bytes used are appended at the 8-aligned end of the sections, so the page grows by
		// exactly this length.
		layout.acceleratorDescriptor = descriptor;
		layout.acceleratorLength = used;
	}

	/**
	 * Picks the largest stride shift, from min(6, floor(log2(blocks))) down to 0, whose prefix
	 * fits availableBytes, where blocks are groups of 256 values. For 1000 values: blocks = 4,
	 * shifts 2, 1, 0 are tried. Fewer than 2 blocks (256 values or fewer) gives -1.
	 */
	private static int provisionSparsePrefix(int valueCount, int availableBytes) {
		final int blockCount = (valueCount + 256 - 1) / 256;
		if (blockCount < 2) {
			return -1;
		}
		for (int shift = Math.min(6, 31 - Integer.numberOfLeadingZeros(blockCount)); shift >= 0; shift--) {
			final int bytes = PackedLongVector.externalPrefixBytes(valueCount, shift);
			// A size of zero is treated as not provisioned.
			if (bytes > 0 && bytes <= availableBytes) {
				return shift;
			}
		}
		return -1;
	}

	/**
	 * Writes the accelerator block in the fixed order row radix, neighbor-tail prefix,
	 * context-count prefix, context-tail prefix, matching the order in which
	 * selectFreeAccelerators summed their sizes.
	 */
	private static void writeNativeAccelerators(Layout layout, long pageAddress) {
		if (layout.acceleratorDescriptor == 0) {
			return;
		}
		final int descriptor = layout.acceleratorDescriptor;
		long cursor = pageAddress + layout.acceleratorOffset;
		final int rowBits = CompactCsfPageAccelerators.rowRadixBits(descriptor);
		if (rowBits != 0) {
			// The radix is built from the packed ROW_IDS vector already written at its section
			// offset.
			PackedLongVector.writeExternalSearchRadix(pageAddress + layout.offsets[ROW_IDS],
					layout.rowCount, cursor, rowBits);
			cursor += PackedLongVector.externalSearchRadixBytes(layout.rowCount, rowBits);
		}
		cursor = writeNativePrefix(layout, pageAddress, cursor, NEIGHBOR_TAILS,
				layout.fiberCount - layout.rowCount, 3);
		cursor = writeNativePrefix(layout, pageAddress, cursor, CONTEXT_COUNTS,
				layout.lengths[CONTEXT_COUNTS] == 0 ? 0 : layout.fiberCount, 6);
		cursor = writeNativePrefix(layout, pageAddress, cursor, CONTEXT_TAILS,
				layout.quadCount - layout.fiberCount, 9);
		// The summed sizes must land exactly at the end recorded in the layout, else the
		// descriptor and length disagree.
		if (cursor != pageAddress + layout.acceleratorOffset + layout.acceleratorLength) {
			throw new IllegalStateException("native accelerator encoder length mismatch");
		}
	}

	/**
	 * Writes one prefix block for a section when its descriptor slot carries a stride, and returns
	 * the cursor after it; without one, the cursor is returned unchanged.
	 */
	private static long writeNativePrefix(Layout layout, long pageAddress, long cursor, int section,
			int valueCount, int descriptorShift) {
		final int shift = CompactCsfPageAccelerators.prefixStrideShift(layout.acceleratorDescriptor, descriptorShift);
		if (shift < 0) {
			return cursor;
		}
		PackedLongVector.writeExternalBlockPrefixes(pageAddress + layout.offsets[section], valueCount, cursor, shift);
		return cursor + PackedLongVector.externalPrefixBytes(valueCount, shift);
	}

	/**
	 * Byte-array counterpart of writeNativeAccelerators with the same order and end check.
	 */
	private static void writeArrayAccelerators(Layout layout, byte[] page) {
		if (layout.acceleratorDescriptor == 0) {
			return;
		}
		final int descriptor = layout.acceleratorDescriptor;
		int cursor = layout.acceleratorOffset;
		final int rowBits = CompactCsfPageAccelerators.rowRadixBits(descriptor);
		if (rowBits != 0) {
			PackedLongVector.writeExternalSearchRadix(page, layout.offsets[ROW_IDS], layout.rowCount,
					cursor, rowBits);
			cursor += PackedLongVector.externalSearchRadixBytes(layout.rowCount, rowBits);
		}
		cursor = writeArrayPrefix(layout, page, cursor, NEIGHBOR_TAILS, layout.fiberCount - layout.rowCount, 3);
		cursor = writeArrayPrefix(layout, page, cursor, CONTEXT_COUNTS,
				layout.lengths[CONTEXT_COUNTS] == 0 ? 0 : layout.fiberCount, 6);
		cursor = writeArrayPrefix(layout, page, cursor, CONTEXT_TAILS, layout.quadCount - layout.fiberCount, 9);
		if (cursor != layout.acceleratorOffset + layout.acceleratorLength) {
			throw new IllegalStateException("array accelerator encoder length mismatch");
		}
	}

	private static int writeArrayPrefix(Layout layout, byte[] page, int cursor, int section,
			int valueCount, int descriptorShift) {
		final int shift = CompactCsfPageAccelerators.prefixStrideShift(layout.acceleratorDescriptor, descriptorShift);
		if (shift < 0) {
			return cursor;
		}
		PackedLongVector.writeExternalBlockPrefixes(page, layout.offsets[section], valueCount,
				cursor, shift);
		return cursor + PackedLongVector.externalPrefixBytes(valueCount, shift);
	}

	/**
	 * Stores one section-table entry: offset at offsetField and length four bytes after it.
	 */
	private static void writeSection(byte[] page, int offsetField, int offset, int length) {
		LeBytes.putInt(page, offsetField, offset);
		LeBytes.putInt(page, offsetField + 4, length);
	}

	private static void writeSection(long address, int offsetField, Layout layout, int section) {
		UnsafeAccess.putIntLE(address + offsetField, layout.offsets[section]);
		UnsafeAccess.putIntLE(address + offsetField + 4, layout.lengths[section]);
	}

	/**
	 * Counts and starts are widened as unsigned ints, so negative ints become values from 2^31 to
	 * 2^32 - 1 instead of negative longs.
	 */
	private static long[] toLongs(int[] source, int length) {
		final long[] values = new long[length];
		for (int i = 0; i < length; i++) {
			values[i] = Integer.toUnsignedLong(source[i]);
		}
		return values;
	}

	/**
	 * An id qualifies only when its lowest bit is clear and the six bits above it hold a value
	 * from 36 to 44; id 80 gives (80 >>> 1) & 63 = 40 and passes, while 81 fails on its low bit.
	 */
	private static boolean isOrderedInteger(long id) {
		if ((id & 1L) != 0L) {
			return false;
		}
		final int type = (int) ((id >>> 1) & 0x3FL);
		return type >= 36 && type <= 44;
	}

	/**
	 * Returns the uniform-kind flag (64 for rows, 256 for neighbors) when every id has the first
	 * id's term kind. It returns the uniform-datatype flag (128 or 512) when all kind-2 ids share
	 * one core datatype tag or, for tag 0, resolve through the lookup to one datatype. Ids of
	 * other kinds do not affect the datatype check, but at least one kind-2 id is required.
	 */
	private int columnTraitFlags(CsfPageData.View data, boolean rows) {
		final int size = rows ? data.rowCount : data.fiberCount;
		final int firstKind = ValueIds.termKind(rows ? data.row(0) : data.neighbor(0));
		boolean uniformKind = true;
		int firstTag = -1;
		boolean uniformDatatype = true;
		int legacyCount = 0;
		for (int i = 0; i < size; i++) {
			final long id = rows ? data.row(i) : data.neighbor(i);
			final int kind = ValueIds.termKind(id);
			uniformKind &= kind == firstKind;
			// Once a differing tag is seen, later ids are no longer inspected for datatype; only
			// their kind is still compared.
			if (kind == 2 && uniformDatatype) {
				final int tag = ValueIds.encodedCoreDatatypeTag(id);
				if (firstTag < 0) {
					firstTag = tag;
				} else if (tag != firstTag) {
					uniformDatatype = false;
					continue;
				}
				// Tag-0 literals are collected so their datatypes can be resolved in one lookup
				// call after the scan.
				if (tag == 0) {
					ensureLegacyCapacity(legacyCount + 1);
					legacyLiteralIds[legacyCount++] = id;
				}
			}
		}
		// Tag 0 carries no inline datatype; such literals are resolved through the lookup.
		uniformDatatype &= firstTag >= 0;
		// Reaching here with tag 0 means the first kind-2 id was stored, so legacyCount is at
		// least 1.
		if (uniformDatatype && firstTag == 0) {
			uniformDatatype = resolveUniformLegacyDatatype(legacyCount);
		}
		final int uniformKindFlag = rows ? 64 : 256;
		final int uniformDatatypeFlag = rows ? 128 : 512;
		return (uniformKind ? uniformKindFlag : 0) | (uniformDatatype ? uniformDatatypeFlag : 0);
	}

	/**
	 * True only if the lookup resolves all count ids, the first datatype id is non-negative and
	 * every other one equals it. An IOException from the lookup is rethrown unchecked, which ends
	 * the measure or encode call.
	 */
	private boolean resolveUniformLegacyDatatype(int count) {
		try {
			if (literalDatatypeLookup.lookup(legacyLiteralIds, 0, count, legacyDatatypeIds, 0) != count) {
				return false;
			}
		} catch (IOException e) {
			throw new UncheckedIOException(
					"unable to classify legacy literal datatypes while building CSF page", e);
		}
		// A negative datatype id is taken as unresolved and cancels the uniform flag.
		final long first = legacyDatatypeIds[0];
		if (first < 0L) {
			return false;
		}
		for (int i = 1; i < count; i++) {
			if (legacyDatatypeIds[i] != first) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Growth example: from length 0 with 1 required, capacity becomes max(1, max(16, 0)) = 16; at
	 * 16 with 17 required, it doubles to 32.
	 */
	private void ensureLegacyCapacity(int required) {
		if (legacyLiteralIds.length >= required) {
			return;
		}
		final int capacity = Math.max(required, Math.max(16, legacyLiteralIds.length * 2));
		legacyLiteralIds = Arrays.copyOf(legacyLiteralIds, capacity);
		legacyDatatypeIds = Arrays.copyOf(legacyDatatypeIds, capacity);
	}

	/**
	 * Builds its own whole-page view rather than rebinding wholeView.
	 */
	private int columnTraitFlags(CsfPageData data, boolean rows) {
		CsfPageData.View view = new CsfPageData.View();
		view.whole(data);
		return columnTraitFlags(view, rows);
	}

	/**
	 * Hash step used for the fingerprint: XOR with the scaled value, rotate by 27, then multiply
	 * and add; the order of mix calls matters, so the same values in another order give another
	 * fingerprint.
	 */
	private static long mix(long fingerprint, long value) {
		long mixed = fingerprint ^ value * -7046029254386353131L;
		return Long.rotateLeft(mixed, 27) * -7723592293110705685L + 2685821657736338717L;
	}

	/**
	 * Mutable result of tryMeasure that writeNative consumes; reused across pages, so reset clears
	 * every field, with classIndex set to -1 until a class is chosen.
	 */
	static final class Layout {

		final int[] offsets = new int[8];
		final int[] lengths = new int[8];
		int flags;
		int classIndex;
		int capacity;
		int usedBytes;
		int acceleratorOffset;
		int acceleratorLength;
		int acceleratorDescriptor;
		int pageId;
		long commonContext;
		long firstRow;
		long lastRow;
		long firstNeighbor;
		long lastNeighbor;
		int rowCount;
		int fiberCount;
		int quadCount;
		long fingerprint;

		void reset() {
			Arrays.fill(offsets, 0);
			Arrays.fill(lengths, 0);
			flags = 0;
			classIndex = -1;
			capacity = 0;
			usedBytes = 0;
			acceleratorOffset = 0;
			acceleratorLength = 0;
			acceleratorDescriptor = 0;
			pageId = 0;
			commonContext = 0L;
			firstRow = 0L;
			lastRow = 0L;
			firstNeighbor = 0L;
			lastNeighbor = 0L;
			rowCount = 0;
			fiberCount = 0;
			quadCount = 0;
			fingerprint = 0L;
		}
	}

	/**
	 * Exposes one logical v4 section without first copying it into a scratch
	 * array.
	 */
	private static final class VectorValues implements PackedLongVector.SequentialValues {

		/**
		 * group and withinGroup form the cursor for the two tail sections: the current row or
		 * fiber and the lane inside it, where lane 0 is the first value kept in FIRST_NEIGHBORS or
		 * FIRST_CONTEXTS.
		 */
		private CsfPageData.View data;
		private int section;
		private int size;
		private int index;
		private int group;
		private int withinGroup;

		/**
		 * The size must equal the value count the section needs, because PackedLongVector reads
		 * exactly size() values and next throws beyond it.
		 */
		void configure(CsfPageData.View data, int section) {
			this.data = data;
			this.section = section;
			size = switch (section) {
			case ROW_IDS, ROW_FIBER_STARTS, ROW_QUAD_COUNTS, FIRST_NEIGHBORS -> data.rowCount;
			case NEIGHBOR_TAILS -> data.fiberCount - data.rowCount;
			case CONTEXT_COUNTS, FIRST_CONTEXTS -> data.fiberCount;
			case CONTEXT_TAILS -> data.quadCount - data.fiberCount;
			default -> throw new IllegalArgumentException("unknown CSF page section: " + section);
			};
			reset();
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public void reset() {
			// Lanes start at 1 because each group's first value is stored elsewhere and only later
			// lanes yield deltas.
			index = 0;
			group = 0;
			withinGroup = 1;
		}

		/**
		 * Returns the value at the current index for the configured section; the tail sections
		 * advance the group cursor through nextNeighborTail or nextContextTail.
		 */
		@Override
		public long next() {
			if (index >= size) {
				throw new IllegalStateException("packed-vector source advanced beyond its declared size");
			}
			index++;
			long row;
			switch (section) {
			case ROW_IDS:
				row = data.row(index - 1);
				break;
			case ROW_FIBER_STARTS:
				row = Integer.toUnsignedLong(data.rowFiberStart(index - 1));
				break;
			case ROW_QUAD_COUNTS:
				row = Integer.toUnsignedLong(data.rowQuadCount(index - 1));
				break;
			case FIRST_NEIGHBORS:
				row = data.neighbor(data.rowFiberStart(index - 1));
				break;
			case NEIGHBOR_TAILS:
				row = nextNeighborTail();
				break;
			case CONTEXT_COUNTS:
				row = Integer.toUnsignedLong(data.fiberContextCount(index - 1));
				break;
			case FIRST_CONTEXTS:
				row = data.context(data.fiberContextStart(index - 1));
				break;
			case CONTEXT_TAILS:
				row = nextContextTail();
				break;
			default:
				throw new IllegalStateException("unknown CSF page section: " + section);
			}
			return row;
		}

		/**
		 * Fills a destination block from the source columns.
		 */
		@Override
		public void nextBlock(long[] target, int count) {
			// Fills count values from the current index and advances it by count; for tail
			// sections the copy helpers carry the group cursor forward, so next and nextBlock
			// calls can be interleaved.
			Objects.checkFromIndexSize(0, count, target.length);
			if (count > size - index) {
				throw new IllegalStateException("packed-vector source advanced beyond its declared size");
			}
			final int from = index;
			switch (section) {
			case ROW_IDS:
				for (int i = 0; i < count; i++) {
					target[i] = data.row(from + i);
				}
				break;
			case ROW_FIBER_STARTS:
				for (int i = 0; i < count; i++) {
					target[i] = Integer.toUnsignedLong(data.rowFiberStart(from + i));
				}
				break;
			case ROW_QUAD_COUNTS:
				for (int i = 0; i < count; i++) {
					target[i] = Integer.toUnsignedLong(data.rowQuadCount(from + i));
				}
				break;
			case FIRST_NEIGHBORS:
				for (int i = 0; i < count; i++) {
					target[i] = data.neighbor(data.rowFiberStart(from + i));
				}
				break;
			case NEIGHBOR_TAILS:
				copyNeighborTails(target, count);
				break;
			case CONTEXT_COUNTS:
				for (int i = 0; i < count; i++) {
					target[i] = Integer.toUnsignedLong(data.fiberContextCount(from + i));
				}
				break;
			case FIRST_CONTEXTS:
				for (int i = 0; i < count; i++) {
					target[i] = data.context(data.fiberContextStart(from + i));
				}
				break;
			case CONTEXT_TAILS:
				copyContextTails(target, count);
				break;
			default:
				throw new IllegalStateException("unknown CSF page section: " + section);
			}
			index = from + count;
		}

		/**
		 * Walks rows from the saved cursor and emits neighbor deltas in runs; a row whose fibers
		 * are all consumed (or that has one fiber) is skipped by moving to the next row at lane 1.
		 */
		private void copyNeighborTails(long[] target, int count) {
			int row = group;
			int lane = withinGroup;
			int out = 0;
			while (out < count) {
				final int fibers = data.rowFiberCount(row);
				if (lane >= fibers) {
					row++;
					lane = 1;
					continue;
				}
				// Takes as many deltas from this row as both the output and the row still allow,
				// so one call may span several rows or stop part-way through one.
				final int take = Math.min(count - out, fibers - lane);
				final int at = data.rowFiberStart(row) + lane;
				long previous = data.neighbor(at - 1);
				for (int i = 0; i < take; i++) {
					final long value = data.neighbor(at + i);
					target[out++] = value - previous;
					previous = value;
				}
				lane += take;
			}
			// Saves the cursor so the next block continues at the same row and lane.
			group = row;
			withinGroup = lane;
		}

		/**
		 * Same walk as copyNeighborTails, over the contexts of each fiber.
		 */
		private void copyContextTails(long[] target, int count) {
			int fiber = group;
			int lane = withinGroup;
			int out = 0;
			while (out < count) {
				final int contexts = data.fiberContextCount(fiber);
				if (lane >= contexts) {
					fiber++;
					lane = 1;
					continue;
				}
				final int take = Math.min(count - out, contexts - lane);
				final int at = data.fiberContextStart(fiber) + lane;
				long previous = data.context(at - 1);
				for (int i = 0; i < take; i++) {
					final long value = data.context(at + i);
					target[out++] = value - previous;
					previous = value;
				}
				lane += take;
			}
			group = fiber;
			withinGroup = lane;
		}

		/**
		 * Skips groups with no remaining lanes, then returns the delta from the previous neighbor
		 * of the same row; for neighbors 10, 13, 20 the lanes 1 and 2 give 3 and 7.
		 */
		private long nextNeighborTail() {
			while (withinGroup >= data.rowFiberCount(group)) {
				group++;
				withinGroup = 1;
			}
			final int at = data.rowFiberStart(group) + withinGroup++;
			return data.neighbor(at) - data.neighbor(at - 1);
		}

		/**
		 * Context counterpart of nextNeighborTail, yielding deltas within one fiber's contexts.
		 */
		private long nextContextTail() {
			while (withinGroup >= data.fiberContextCount(group)) {
				group++;
				withinGroup = 1;
			}
			final int at = data.fiberContextStart(group) + withinGroup++;
			return data.context(at) - data.context(at - 1);
		}
	}

	/**
	 * Result of tryEncode: the page bytes (exactly usedBytes long), the size class and capacity,
	 * and the counts and boundary ids also written into the header.
	 */
	record PageImage(byte[] bytes, int classIndex, int capacity, int usedBytes,
			long firstRow, long lastRow, long firstNeighbor, long lastNeighbor,
			int rowCount, int fiberCount, int quadCount, boolean continuation) {
	}
}
