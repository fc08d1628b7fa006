/*
 * Hands out and resolves 40-bit encoded references into native memory regions that come from one
 * shared Arena. Writers call allocateRef, or reserve Partitions for parallel writers; the
 * allocation cursor, a sizing plan, yields a reference, and the region holding it is created on
 * demand. Readers go through slice, region, resolve or expand, which check the reference and the
 * byte range against the volatile regions array. An owner count governs lifetime: retainOwner adds
 * an owner, each close removes one, and the last close passes the native arena to
 * LmdbAdjacencyArenaReaper.closeLater. U40Table and the readU40/writeU40 helpers store 5-byte
 * values in slabs taken from the arena.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Owns the native regions and handle-to-segment mapping backing an adjacency generation.
 *
 * <p>
 * References are encoded as {@code virtualAddress >>> 3}. Using native regions of at most 2^30 bytes leaves the top
 * three virtual-address bits unused, so references fit in a u40 while avoiding a Java array index.
 */
final class LmdbAdjacencyArena implements AutoCloseable {
	static final long MAX_REGION_BYTES = 1L << 30;
	/**
	 * Largest encoded reference, 2^40 - 1; valid references run from 1 up to this value, so zero
	 * never names an allocation.
	 */
	static final long MAX_U40_VALUE = (1L << 40) - 1L;

	/**
	 * Unaligned little-endian layouts let values be read at any byte offset, such as a u40 entry
	 * starting at offset 5.
	 */
	static final ValueLayout.OfShort U16_LE =
			ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
	static final ValueLayout.OfInt U32_LE = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
	static final ValueLayout.OfLong U64_LE = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
	static final ValueLayout.OfByte U8 = ValueLayout.JAVA_BYTE;

	private final long regionBytes;
	/**
	 * Every index and offset in this class uses this shift together with the mask regionBytes - 1,
	 * which assumes regionBytes is a power of two; for example, 2^20 gives a shift of 20.
	 */
	private final int regionShift;
	private final LmdbAdjacencyArenaSizingPlan cursor;
	/**
	 * Null in growth mode; set only by the sealed-plan constructor, which caps the region count
	 * and per-region capacity.
	 */
	private final LmdbAdjacencyArenaSizingPlan sizingPlan;
	private final Arena nativeArena = Arena.ofShared();

	/**
	 * The array is replaced as a whole, never changed in place, so unsynchronized readers see
	 * either the old array or the complete new one.
	 */
	private volatile MemorySegment[] regions = new MemorySegment[0];
	/**
	 * Starts at 1 for the creator; close removes one owner at a time.
	 */
	private final AtomicLong owners = new AtomicLong(1);
	/**
	 * Partition bytes are counted in full from their sealed plans when they are reserved, not as
	 * partitions write.
	 */
	private long partitionAllocatedBytes;
	private volatile boolean closed;

	/**
	 * Reusable translation from an encoded reference to one active native region.
	 *
	 * <p>
	 * The cursor stores the segment, encoded reference, region base offset, and contiguous length validated by the
	 * last resolution. A later check beyond the current span may only expand it.
	 */
	static final class ReadCursor {
		private MemorySegment segment;
		private long reference;
		private long baseOffset;
		private long validatedBytes;

		MemorySegment segment() {
			return segment;
		}

		long baseOffset() {
			return baseOffset;
		}

		long validatedBytes() {
			return validatedBytes;
		}

		/**
		 * A cursor that validated 64 bytes at this reference covers a 32-byte read but not a
		 * 128-byte one; the caller must then call expand or resolve.
		 */
		boolean covers(final long encodedRef, final long bytes) {
			return segment != null
					&& reference == encodedRef
					&& bytes >= 0
					&& bytes <= validatedBytes;
		}

		private void resolved(final MemorySegment segment, final long encodedRef, final long baseOffset,
				final long bytes) {
			this.segment = segment;
			this.reference = encodedRef;
			this.baseOffset = baseOffset;
			this.validatedBytes = bytes;
		}
	}

	/**
	 * Creates a growable arena using the supplied region capacity.
	 */
	LmdbAdjacencyArena(final long regionBytes) {
		this.cursor = new LmdbAdjacencyArenaSizingPlan(regionBytes);
		this.regionBytes = regionBytes;
		this.regionShift = Long.numberOfTrailingZeros(regionBytes);
		this.sizingPlan = null;
	}

	/**
	 * Creates a fixed-size arena from a sealed layout plan. The arena lazily materializes only the regions in the plan
	 * and every allocation is checked against the plan's region count and physical capacity.
	 */
	LmdbAdjacencyArena(final LmdbAdjacencyArenaSizingPlan sizingPlan) {
		if (!sizingPlan.isSealed()) {
			throw new IllegalArgumentException("sizing plan must be sealed before constructing its arena");
		}
		this.cursor = new LmdbAdjacencyArenaSizingPlan(sizingPlan.regionBytes());
		this.regionBytes = sizingPlan.regionBytes();
		this.regionShift = Long.numberOfTrailingZeros(regionBytes);
		this.sizingPlan = sizingPlan;
	}

	/**
	 * Synchronized, so cursor advancement and region growth happen as one step.
	 */
	synchronized long allocateRef(final long bytes, final long alignment) {
		checkOpen();
		final long encodedRef = cursor.allocate(bytes, alignment);
		// References count 8-byte units, so shifting left by three restores the byte address.
		final long virtualAddress = encodedRef << 3;
		// Example with 2^20-byte regions: reference 0x30000 gives address 0x180000, which is
		// region 1 at offset 0x80000.
		final int regionIndex = (int) (virtualAddress >>> regionShift);
		if (sizingPlan != null && regionIndex >= sizingPlan.regionCount()) {
			throw new IllegalStateException("allocation exceeds the sealed sizing plan's " + sizingPlan.regionCount()
					+ " region(s); predicted and actual layouts diverged");
		}
		MemorySegment[] current = regions;
		// Regions are appended one at a time until the index exists; in plan mode each new region
		// gets the plan's capacity, which can be smaller than regionBytes.
		while (current.length <= regionIndex) {
			final long capacity = sizingPlan != null
					? sizingPlan.regionCapacity(current.length)
					: regionBytes;
			final MemorySegment[] expanded = Arrays.copyOf(current, current.length + 1);
			expanded[current.length] = nativeArena.allocate(capacity, 8);
			regions = expanded;
			current = expanded;
		}
		final long offset = virtualAddress & (regionBytes - 1L);
		// Catches an allocation that fits the virtual region but runs past a smaller planned
		// physical capacity.
		if (offset + bytes > current[regionIndex].byteSize()) {
			throw new IllegalStateException("allocation of " + bytes + " bytes at region " + regionIndex
					+ " offset " + offset + " exceeds the planned physical capacity; predicted and actual layouts diverged");
		}
		return encodedRef;
	}

	/**
	 * Reserves disjoint handle ranges on the owner's region boundaries for independent partition writers.
	 */
	synchronized Partition[] allocatePartitions(final LmdbAdjacencyArenaSizingPlan[] plans) {
		checkOpen();
		if (sizingPlan != null) {
			throw new IllegalStateException("partitions require a growth-mode arena");
		}
		Objects.requireNonNull(plans, "plans");
		final Partition[] partitions = new Partition[plans.length];
		int requiredRegions = regions.length;
		for (int ix = 0; ix < plans.length; ix++) {
			final LmdbAdjacencyArenaSizingPlan plan = Objects.requireNonNull(plans[ix], "plans[" + ix + "]");
			if (!plan.isSealed()) {
				throw new IllegalArgumentException("partition sizing plan " + ix + " must be sealed");
			}
			// The plan's region size must divide the owner's: 2^28 inside 2^30 is accepted, but a
			// plan larger than the owner's regions is rejected.
			if (plan.regionBytes() > regionBytes || regionBytes % plan.regionBytes() != 0) {
				throw new IllegalArgumentException(
						"partition sizing plan " + ix + " uses incompatible region size " + plan.regionBytes()
								+ " for owner region size " + regionBytes);
			}
			// The returned start is a byte address that becomes the partition's base.
			final long start = cursor.reserveAlignedBlocks(plan.regionBytes(), plan.regionCount());
			requiredRegions = Math.max(requiredRegions, cursor.regionCount());
			partitions[ix] = new Partition(this, start, plan);
			partitionAllocatedBytes = Math.addExact(partitionAllocatedBytes, plan.allocatedBytes());
		}
		// All reserved regions are created up front at full regionBytes, so partition writers
		// never need to grow the array.
		ensureGrowthRegionCount(requiredRegions);
		return partitions;
	}

	private void ensureGrowthRegionCount(final int requiredRegions) {
		final MemorySegment[] current = regions;
		if (current.length >= requiredRegions) {
			return;
		}
		final MemorySegment[] expanded = Arrays.copyOf(current, requiredRegions);
		for (int ix = current.length; ix < requiredRegions; ix++) {
			expanded[ix] = nativeArena.allocate(regionBytes, 8);
		}
		regions = expanded;
	}

	/**
	 * Region-local allocator for one reserved partition. Each call still enforces the sealed plan, but no arena-wide
	 * cursor lock is held while neighboring partitions allocate.
	 */
	static final class Partition {
		private final LmdbAdjacencyArena owner;
		private final long baseVirtualAddress;
		private final LmdbAdjacencyArenaSizingPlan expected;
		private final LmdbAdjacencyArenaSizingPlan cursor;

		private Partition(final LmdbAdjacencyArena owner, final long baseVirtualAddress,
				final LmdbAdjacencyArenaSizingPlan expected) {
			this.owner = owner;
			this.baseVirtualAddress = baseVirtualAddress;
			this.expected = expected;
			this.cursor = new LmdbAdjacencyArenaSizingPlan(expected.regionBytes());
		}

		/**
		 * Allocates from the partition's own cursor, checks the sealed limits, then moves the
		 * local address by the base: base 0x40000000 with local reference 2 gives address
		 * 0x40000010, which is global reference 0x8000002.
		 */
		long allocateRef(final long bytes, final long alignment) {
			owner.checkOpen();
			final long localRef = cursor.allocate(bytes, alignment);
			// The check runs after the cursor has advanced, so an allocation that fails still
			// leaves the cursor advanced.
			if (cursor.regionCount() > expected.regionCount()
					|| cursor.capacityBytes() > expected.capacityBytes()
					|| cursor.allocatedBytes() > expected.allocatedBytes()) {
				throw new IllegalStateException(
						"partition allocation exceeded its sealed " + expected.regionCount() + "-region plan");
			}
			final long globalAddress = Math.addExact(baseVirtualAddress, localRef << 3);
			final long globalRef = globalAddress >>> 3;
			if (globalRef <= 0 || globalRef > MAX_U40_VALUE) {
				throw new IllegalStateException("partition reference exceeds u40: " + globalRef);
			}
			return globalRef;
		}

		/**
		 * Delegates to the owner, which checks only region bounds, not this partition's range.
		 */
		MemorySegment slice(final long encodedRef, final long bytes) {
			return owner.slice(encodedRef, bytes);
		}

		/**
		 * Call after the last allocation; any difference from the plan in any of the four totals
		 * means the layout diverged.
		 */
		void verifyComplete() {
			if (cursor.allocatedBytes() != expected.allocatedBytes()
					|| cursor.slackBytes() != expected.slackBytes()
					|| cursor.regionCount() != expected.regionCount()
					|| cursor.capacityBytes() != expected.capacityBytes()) {
				throw new IllegalStateException(
						"partition allocation sequence diverged from its sealed sizing plan");
			}
		}
	}

	/**
	 * The region is checked first, so asSlice receives an offset and length already known to fit.
	 */
	MemorySegment slice(final long encodedRef, final long bytes) {
		final MemorySegment region = region(encodedRef, bytes);
		return region.asSlice(regionOffsetUnchecked(encodedRef), bytes);
	}

	/**
	 * Resolves the region holding a contiguous interval identified by its encoded reference.
	 */
	MemorySegment region(final long encodedRef, final long bytes) {
		return checkedRegion(encodedRef, bytes);
	}

	/**
	 * Resolves a contiguous interval into the supplied read cursor.
	 */
	void resolve(final long encodedRef, final long bytes, final ReadCursor target) {
		if (target == null) {
			throw new NullPointerException("target");
		}
		final MemorySegment region = checkedRegion(encodedRef, bytes);
		target.resolved(region, encodedRef, regionOffsetUnchecked(encodedRef), bytes);
	}

	/**
	 * Expands an already-resolved cursor to a longer interval at the same reference, using the cursor's own segment
	 * and offset.
	 */
	void expand(final long encodedRef, final long bytes, final ReadCursor target) {
		if (target == null || target.segment == null || target.reference != encodedRef) {
			throw new IllegalArgumentException("read cursor does not resolve reference " + encodedRef);
		}
		checkRange(encodedRef, bytes, target.segment, target.baseOffset);
		if (bytes > target.validatedBytes) {
			target.validatedBytes = bytes;
		}
	}

	/**
	 * Checks run in this order: open, reference range, non-negative length, region index, then
	 * span.
	 */
	private MemorySegment checkedRegion(final long encodedRef, final long bytes) {
		checkOpen();
		checkEncodedReference(encodedRef);
		if (bytes < 0) {
			throw new IllegalArgumentException("bytes must not be negative: " + bytes);
		}
		final long virtualAddress = encodedRef << 3;
		final long regionIndex = virtualAddress >>> regionShift;
		final MemorySegment[] current = regions;
		if (regionIndex >= current.length) {
			throw new IllegalArgumentException("reference " + encodedRef + " is outside the allocated region range");
		}
		final long offset = virtualAddress & (regionBytes - 1L);
		final MemorySegment region = current[(int) regionIndex];
		checkRange(encodedRef, bytes, region, offset);
		return region;
	}

	private void checkRange(final long encodedRef, final long bytes, final MemorySegment region, final long offset) {
		if (bytes < 0) {
			throw new IllegalArgumentException("bytes must not be negative: " + bytes);
		}
		// The checks are written as subtractions so that offset + bytes cannot overflow.
		if (offset > regionBytes || bytes > regionBytes - offset) {
			throw new IllegalArgumentException("range of " + bytes + " bytes at reference " + encodedRef
					+ " crosses a region boundary");
		}
		final long physicalBytes = region.byteSize();
		// Physical size can be below regionBytes for regions created from a sealed plan.
		if (offset > physicalBytes || bytes > physicalBytes - offset) {
			throw new IllegalArgumentException("range of " + bytes + " bytes at reference " + encodedRef
					+ " exceeds the physical region");
		}
	}

	long regionOffset(final long encodedRef) {
		checkEncodedReference(encodedRef);
		return regionOffsetUnchecked(encodedRef);
	}

	private long regionOffsetUnchecked(final long encodedRef) {
		return (encodedRef << 3) & (regionBytes - 1L);
	}

	/**
	 * Adds partition plan totals to the cursor's own total; addExact throws on overflow rather
	 * than wrapping.
	 */
	long allocatedBytes() {
		return Math.addExact(cursor.allocatedBytes(), partitionAllocatedBytes);
	}

	/**
	 * Sums only the regions created so far, not the planned capacity.
	 */
	long capacityBytes() {
		long total = 0;
		for (final MemorySegment region : regions) {
			total = Math.addExact(total, region.byteSize());
		}
		return total;
	}

	long regionBytes() {
		return regionBytes;
	}

	boolean isClosed() {
		return closed;
	}

	/**
	 * The compare-and-set loop refuses to raise a count that has already reached zero, so a closed
	 * arena cannot be reopened.
	 */
	void retainOwner() {
		long current;
		do {
			current = owners.get();
			if (current <= 0) {
				throw new IllegalStateException("arena is already closed");
			}
		} while (!owners.compareAndSet(current, current + 1));
	}

	long ownerCount() {
		return Math.max(0, owners.get());
	}

	/**
	 * Each call removes one owner; only the call that takes the count from 1 to 0 marks the arena
	 * closed and passes on the native arena, and calls after that return silently.
	 */
	@Override
	public void close() {
		long current;
		do {
			current = owners.get();
			if (current <= 0) {
				return;
			}
		} while (!owners.compareAndSet(current, current - 1));
		if (current == 1) {
			closed = true;
			LmdbAdjacencyArenaReaper.closeLater(nativeArena);
		}
	}

	private void checkOpen() {
		if (closed || owners.get() <= 0) {
			throw new IllegalStateException("arena is closed");
		}
	}

	private static void checkEncodedReference(final long encodedRef) {
		if (encodedRef <= 0 || encodedRef > MAX_U40_VALUE) {
			throw new IllegalArgumentException("invalid encoded reference: " + encodedRef);
		}
	}

	/**
	 * Fixed-length array of u40 values split across arena slabs, with no slab crossing a region
	 * boundary.
	 */
	static final class U40Table {
		private final MemorySegment[] slabs;
		private final long entriesPerSlab;
		private final long entryCount;

		private U40Table(final MemorySegment[] slabs, final long entriesPerSlab, final long entryCount) {
			this.slabs = slabs;
			this.entriesPerSlab = entriesPerSlab;
			this.entryCount = entryCount;
		}

		static U40Table allocate(final LmdbAdjacencyArena arena, final long entryCount) {
			if (entryCount < 0) {
				throw new IllegalArgumentException("entryCount must not be negative: " + entryCount);
			}
			// each u40 entry occupies 5 bytes
			final long entriesPerSlab = Math.max(1L, arena.regionBytes() / 5L);
			// Ceiling division: 500000 entries give 3 slabs, the last holding 80570 entries.
			final int slabCount = entryCount == 0 ? 0
					: (int) ((entryCount - 1L) / entriesPerSlab + 1L);
			final MemorySegment[] slabs = new MemorySegment[slabCount];
			for (int ix = 0; ix < slabCount; ix++) {
				final long entries = Math.min(entriesPerSlab, entryCount - ix * entriesPerSlab);
				final long bytes = entries * 5L;
				final long ref = arena.allocateRef(bytes, 8);
				slabs[ix] = arena.slice(ref, bytes);
			}
			return new U40Table(slabs, entriesPerSlab, entryCount);
		}

		long size() {
			return entryCount;
		}

		/**
		 * Index 209716 with 209715 entries per slab maps to slab 1 at byte offset 5.
		 */
		long get(final long index) {
			checkIndex(index);
			return readU40(slabs[(int) (index / entriesPerSlab)],
					(index % entriesPerSlab) * 5L);
		}

		void set(final long index, final long value) {
			checkIndex(index);
			writeU40(slabs[(int) (index / entriesPerSlab)],
					(index % entriesPerSlab) * 5L, value);
		}

		private void checkIndex(final long index) {
			if (index < 0 || index >= entryCount) {
				throw new IllegalArgumentException("u40 table index out of range: " + index);
			}
		}
	}

	/**
	 * Reads the low 32 bits from the first four bytes and the top 8 bits from the fifth, all
	 * little-endian.
	 */
	static long readU40(final MemorySegment segment, final long offset) {
		final long low = Integer.toUnsignedLong(segment.get(U32_LE, offset));
		final long high = Byte.toUnsignedLong(segment.get(U8, offset + 4));
		return high << 32 | low;
	}

	/**
	 * Values are range-checked before the split write, so an out-of-range value never leaves a
	 * partly written entry.
	 */
	static void writeU40(final MemorySegment segment, final long offset, final long value) {
		if (value < 0 || value > MAX_U40_VALUE) {
			throw new IllegalArgumentException("value outside u40 range: " + value);
		}
		segment.set(U32_LE, offset, (int) value);
		segment.set(U8, offset + 4, (byte) (value >>> 32));
	}
}
