package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A growable store of {@code long} cells addressed by a stable synthetic offset. An offset stays valid while
 * blocks are added; growth appends a fresh block rather than moving existing cells.
 */
@Experimental
final class LmdbNativeLongArena {
	/** Returned by {@link #append} when the total cap or the capacity budget refuses the cells. */
	static final long REFUSED = -1L;

	/**
	 * 32,768 longs is 256 KiB per block; a longer append gets a block of exactly its length.
	 */
	static final int BLOCK_LONGS = 32_768;

	private final long maxTotalLongs;
	private final ArrayList<long[]> blocks = new ArrayList<>();
	private FactorizedTail.MemoBudget capacityBudget;
	private long allocatedLongs;
	private long[] blockStarts = new long[8];
	private long used;
	/**
	 * -1 means no block has been opened yet.
	 */
	private int fillBlock = -1;
	private int fillOffset;

	LmdbNativeLongArena() {
		this(Long.MAX_VALUE);
	}

	LmdbNativeLongArena(final long maxTotalLongs) {
		this.maxTotalLongs = maxTotalLongs;
	}

	long used() {
		return used;
	}

	void attachCapacityBudget(final FactorizedTail.MemoBudget budget) {
		// Reattaching the same budget is a no-op; any other change is only allowed before the
		// first allocation.
		if (capacityBudget == budget) {
			return;
		}
		if (capacityBudget != null || !blocks.isEmpty() || allocatedLongs != 0L) {
			throw new IllegalStateException(
					"Arena capacity budget cannot change after allocation");
		}
		capacityBudget = budget;
	}

	/**
	 * Appends {@code len} cells into a single block and returns their offset, or {@link #REFUSED} when the total
	 * cap or the capacity budget refuses them.
	 */
	long append(final long[] src, final int from, final int len) {
		if (len == 0) {
			// Offset 0 here addresses no cells and must only be used with a length of 0.
			return 0L;
		}
		if (!ensureRoom(len)) {
			return REFUSED;
		}
		final long[] block = blocks.get(fillBlock);
		// Offsets are global: the block start plus the position within the block.
		final long offset = blockStarts[fillBlock] + fillOffset;
		System.arraycopy(src, from, block, fillOffset, len);
		fillOffset += len;
		used += len;
		return offset;
	}

	long append(final long value) {
		if (!ensureRoom(1)) {
			return REFUSED;
		}
		final long[] block = blocks.get(fillBlock);
		final long offset = blockStarts[fillBlock] + fillOffset;
		block[fillOffset] = value;
		fillOffset += 1;
		used += 1L;
		return offset;
	}

	/** The cell at {@code offset}. */
	long get(final long offset) {
		final int blockIndex = blockIndexOf(offset);
		return blocks.get(blockIndex)[(int) (offset - blockStarts[blockIndex])];
	}

	/**
	 * Copies {@code len} cells starting at {@code offset}; the cells must lie in one block, as those written by a
	 * single append do.
	 */
	void copyTo(final long offset, final long[] dst, final int dstFrom, final int len) {
		if (len == 0) {
			return;
		}
		final int blockIndex = blockIndexOf(offset);
		System.arraycopy(blocks.get(blockIndex), (int) (offset - blockStarts[blockIndex]), dst,
				dstFrom, len);
	}

	void reset() {
		// blockStarts is kept; resetting fillBlock to -1 hides its stale entries from lookups.
		blocks.clear();
		used = 0L;
		fillBlock = -1;
		fillOffset = 0;
		final long releasedLongs = allocatedLongs;
		allocatedLongs = 0L;
		if (capacityBudget != null && releasedLongs != 0L) {
			capacityBudget.release(0, releasedLongs);
		}
	}

	// Ensures the active block can hold len cells, appending a fresh block on overflow. An append cannot be
	// split across two arrays, so a partially-filled tail wastes its free cells -- charge that waste as part
	// of the cap, or repeated overflow below a full block strands memory unaccounted.
	private boolean ensureRoom(final int len) {
		final long[] current = fillBlock >= 0 ? blocks.get(fillBlock) : null;
		final boolean fits = current != null && fillOffset + len <= current.length;
		// E.g. a 32,768-long block filled to 32,760 with an append of 10 wastes 8 cells, which are
		// checked against the cap.
		final long tailWaste = fits || current == null ? 0L : current.length - fillOffset;
		if (used + tailWaste + len > maxTotalLongs) {
			return false;
		}
		if (fits) {
			return true;
		}
		final int blockLength = Math.max(len, BLOCK_LONGS);
		// Budget is reserved before allocating and released if the allocation or list growth
		// throws.
		if (capacityBudget != null && !capacityBudget.tryReserve(0, blockLength)) {
			return false;
		}
		long[] grownBlockStarts = blockStarts;
		try {
			final long[] block = new long[blockLength];
			if (blocks.size() == blockStarts.length) {
				grownBlockStarts = Arrays.copyOf(blockStarts, blockStarts.length * 2);
			}
			blocks.add(block);
		} catch (RuntimeException | Error e) {
			if (capacityBudget != null) {
				capacityBudget.release(0, blockLength);
			}
			throw e;
		}
		// Waste is charged to used only once a new block actually opens.
		used += tailWaste;
		// Starts are contiguous over block lengths, so a second block after a full 32,768 block
		// starts at 32,768.
		final long start = current != null ? blockStarts[fillBlock] + current.length : 0L;
		// Assigned only after the add succeeds, so a failed growth leaves the block table
		// unchanged.
		blockStarts = grownBlockStarts;
		blockStarts[blocks.size() - 1] = start;
		fillBlock = blocks.size() - 1;
		fillOffset = 0;
		allocatedLongs += blockLength;
		return true;
	}

	// Binary search over block start offsets. The search is bounded by the last filling block, not the physical
	// array length: a recycled arena may retain stale starts beyond the active prefix.
	private int blockIndexOf(final long offset) {
		int lo = 0;
		int hi = fillBlock;
		while (lo < hi) {
			// Rounding mid up lets lo = mid make progress when hi = lo + 1.
			final int mid = (lo + hi + 1) >>> 1;
			if (blockStarts[mid] <= offset) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}
}
