/*
 * Computes, without touching memory, how many bytes and regions an adjacency arena needs. Each
 * reservation advances a virtual address cursor that starts at 8 and pads it to the requested
 * alignment, and a scalar span that would straddle a region base is moved to the next region.
 * Padding and whole-block reservations are totalled as slack and scalar bytes as allocated, and
 * the per-region capacities are read back after the pass. seal() blocks both reservation methods
 * but leaves the readers usable.
 */
package org.eclipse.rdf4j.sail.lmdb;

/**
 * Deterministic counting pass for adjacency arena partitioning.
 * <p>
 * Scalar spans are never allowed to cross a region boundary, while aligned blocks start on their own aligned boundary
 * and may reserve whole regions.
 */
final class LmdbAdjacencyArenaSizingPlan {

    /**
     * Power of two from 4096 up to 1073741824, so regionShift and the mask regionBytes - 1 replace
     * division and remainder.
     */
    private final long regionBytes;
    private final int regionShift;
    private long nextVirtualAddress;
    private long allocatedBytes;
    /**
     * Starts at 8 to count the unused first word, then grows by every alignment gap, every
     * region-boundary skip and every byte reserved through reserveAlignedBlocks.
     */
    private long slackBytes;
    private boolean sealed;

    LmdbAdjacencyArenaSizingPlan(long regionBytes) {
        if (regionBytes < 4096L
                || Long.bitCount(regionBytes) != 1) {
            throw new IllegalArgumentException(
                    "regionBytes must be a power of two of at least 4096: " + regionBytes);
        }
        if (regionBytes > 1073741824L) {
            throw new IllegalArgumentException(
                    "regionBytes must not exceed 1073741824: " + regionBytes);
        }
        this.regionBytes = regionBytes;
        this.regionShift = Long.numberOfTrailingZeros(regionBytes);
        // Address zero is never handed out, so no encoded reference is zero.
        this.nextVirtualAddress = 8L;
        this.slackBytes = 8L;
    }

    long regionBytes() {
        return regionBytes;
    }

    /**
     * Reserves a scalar span that fits inside one region and returns its encoded reference.
     */
    long allocate(long bytes, long alignment) {
        if (sealed) {
            throw new IllegalStateException("sizing plan is sealed");
        }
        if (bytes <= 0) {
            throw new IllegalArgumentException("bytes must be positive: " + bytes);
        }
        if (alignment <= 0 || Long.bitCount(alignment) != 1) {
            throw new IllegalArgumentException("alignment must be a positive power of two: " + alignment);
        }
        final long effectiveAlignment = Math.max(alignment, 8L);
        if (effectiveAlignment > regionBytes) {
            throw new IllegalArgumentException(
                    "alignment " + effectiveAlignment + " exceeds region size " + regionBytes);
        }
        if (bytes > regionBytes) {
            throw new IllegalArgumentException(
                    "allocation of " + bytes + " bytes cannot fit one " + regionBytes + "-byte region");
        }

        // Example with 4096-byte regions: cursor 4000 and a 200-byte span give offset 4000, and
        // 4200 exceeds 4096, so the span moves to 4096 with 96 bytes of padding, returns reference
        // 512 and leaves the cursor at 4296.
        long address = alignUp(nextVirtualAddress, effectiveAlignment);
        long padding = address - nextVirtualAddress;
        final long offsetInRegion = address & (regionBytes - 1L);
        if (Math.addExact(offsetInRegion, bytes) > regionBytes) {
            final long regionBase = (address >>> regionShift) << regionShift;
            final long nextRegionBase = regionBase + regionBytes;
            padding = nextRegionBase - nextVirtualAddress;
            address = nextRegionBase;
        }
        final long end = Math.addExact(address, bytes);
        // The address is a multiple of at least 8, so shifting by 3 drops no set bits and the
        // reference counts 8-byte words.
        final long lastEncodedRef = address >>> 3;
        if (lastEncodedRef == 0L
                || lastEncodedRef > 1099511627775L) {
            throw new IllegalStateException("virtual address space exhausted at " + address);
        }

        slackBytes = Math.addExact(slackBytes, padding);
        allocatedBytes = Math.addExact(allocatedBytes, bytes);
        nextVirtualAddress = end;
        return lastEncodedRef;
    }

    void seal() {
        sealed = true;
    }

    boolean isSealed() {
        return sealed;
    }

    long allocatedBytes() {
        return allocatedBytes;
    }

    long slackBytes() {
        return slackBytes;
    }

    int regionCount() {
        // With the cursor still at its starting 8 nothing has been reserved, so no region is
        // needed.
        if (nextVirtualAddress == 8L && allocatedBytes == 0L) {
            return 0;
        }
        // Ceiling of the cursor over regionBytes: cursor 4296 with 4096-byte regions gives (4295
        // >>> 12) + 1 = 2.
        return (int) (((nextVirtualAddress - 1L) >>> regionShift) + 1L);
    }

    long regionCapacity(int regionIndex) {
        final int count = regionCount();
        if (regionIndex < 0 || regionIndex >= count) {
            throw new IllegalArgumentException("regionIndex out of range: " + regionIndex);
        }
        if (regionIndex < count - 1) {
            return regionBytes;
        }
        // Only the last region is trimmed, to the bytes the cursor used in it rounded up to 8:
        // cursor 4296 leaves 200 bytes in region 1.
        final long usedInLast = nextVirtualAddress - (((long) (count - 1)) << regionShift);
        return alignUp(usedInLast, 8L);
    }

    long capacityBytes() {
        final int count = regionCount();
        long total = 0L;
        for (int i = 0; i < count; i++) {
            total = Math.addExact(total, regionCapacity(i));
        }
        return total;
    }

    /**
     * Reserves N whole aligned regions.
     */
    long reserveWholeRegions(int count) {
        // Each block is as large as a region, so each one is a whole region starting on a region
        // base.
        return reserveAlignedBlocks(regionBytes, count);
    }

    /**
     * Reserves N contiguous blocks, each starting on the requested aligned boundary and thereby wholly inside a region
     * whose size is a multiple of that block size. Returns the start address of the first block.
     */
    long reserveAlignedBlocks(long blockBytes, int count) {
        if (sealed) {
            throw new IllegalStateException("sizing plan is sealed");
        }
        if (blockBytes < 4096L
                || Long.bitCount(blockBytes) != 1
                || blockBytes > regionBytes) {
            throw new IllegalArgumentException("blockBytes must be a power of two between 4096 and "
                    + regionBytes + ": " + blockBytes);
        }
        if (count < 0) {
            throw new IllegalArgumentException("block count must not be negative: " + count);
        }
        // A zero count reserves nothing and returns the unchanged cursor.
        if (count == 0) {
            return nextVirtualAddress;
        }
        final long start = alignUp(nextVirtualAddress, blockBytes);
        final long padding = start - nextVirtualAddress;
        final long reservedBytes = Math.multiplyExact((long) count, blockBytes);
        final long end = Math.addExact(start, reservedBytes);
        // Unlike allocate, this checks the last byte of the reservation, and the method returns a
        // raw address rather than an address shifted by 3.
        final long lastEncodedRef = (end - 1L) >>> 3;
        if (lastEncodedRef > 1099511627775L) {
            throw new IllegalStateException("virtual address space exhausted at " + end);
        }
        // Whole blocks count as slack, not as allocated bytes, so allocatedBytes covers only
        // scalar spans.
        slackBytes = Math.addExact(slackBytes, Math.addExact(padding, reservedBytes));
        nextVirtualAddress = end;
        return start;
    }

    private static long alignUp(long value, long alignment) {
        // Adding alignment - 1 and masking with -alignment clears the low bits, so 4090 aligned to
        // 8 gives 4096; addExact throws ArithmeticException instead of wrapping.
        return Math.addExact(value, alignment - 1L) & -alignment;
    }
}
