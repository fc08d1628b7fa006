/*
 * Reserves native memory up front for a fixed plan of page counts per size class, then hands out
 * page addresses one at a time in order. The constructor builds one ClassState per class; each
 * ClassState splits its planned pages into slabs of at most MAX_SLAB_BYTES and allocates them
 * through UnsafeAccess. allocatePage returns the next address within a class, and verifyComplete
 * checks that every planned page was handed out. close frees every slab once. If a slab allocation
 * fails or a byte total overflows, the slabs already allocated are freed before the error
 * propagates.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sequentially assigns pages to class-specific slabs after exact CSF planning.
 */
final class NativeSlabAllocator implements AutoCloseable {

	static final int PAGE_GRANULARITY = 256;
	static final int MAX_PAGE_BYTES = 64 * 1024;
	/**
	 * There are 256 classes, and class i holds pages of (i+1)*256 bytes, so class 0 is 256 bytes
	 * and class 255 is 65536 bytes.
	 */
	static final int CLASS_COUNT = MAX_PAGE_BYTES / PAGE_GRANULARITY;
	static final long MAX_SLAB_BYTES = 1L << 30;

	private final ClassState[] classes = new ClassState[CLASS_COUNT];
	private final AtomicBoolean closed = new AtomicBoolean();
	private final long allocatedBytes;

	NativeSlabAllocator(long[] pageCounts) {
		if (pageCounts.length != CLASS_COUNT) {
			throw new IllegalArgumentException("expected " + CLASS_COUNT + " page-class counts");
		}
		long total = 0;
		int initialized = 0;
		try {
			for (int i = 0; i < CLASS_COUNT; i++) {
				classes[i] = new ClassState(i, pageCounts[i]);
				// addExact throws on an overflowing total, and the catch below then releases every
				// class built so far.
				total = Math.addExact(total, classes[i].allocatedBytes);
				initialized = i + 1;
			}
		} catch (Throwable t) {
			// Only fully constructed classes are closed here; a ClassState that failed inside its
			// own constructor has already freed its slabs.
			for (int i = 0; i < initialized; i++) {
				classes[i].close();
			}
			throw t;
		}
		allocatedBytes = total;
	}

	static int capacityForClass(int classIndex) {
		if (classIndex < 0 || classIndex >= CLASS_COUNT) {
			throw new IllegalArgumentException("page class out of range: " + classIndex);
		}
		return Math.multiplyExact(classIndex + 1, PAGE_GRANULARITY);
	}

	/**
	 * Returns the smallest page class that can hold {@code usedBytes}, or -1 if none fits.
	 */
	static int classForUsedBytes(int usedBytes) {
		if (usedBytes < 0 || usedBytes > MAX_PAGE_BYTES) {
			return -1;
		}
		// Worked example: usedBytes 0 or 256 gives class 0, 257 gives (256)/256 = class 1, and
		// 65536 gives 65535/256 = class 255.
		int normalized = Math.max(PAGE_GRANULARITY, usedBytes);
		int classIndex = (normalized - 1) / PAGE_GRANULARITY;
		return classIndex < CLASS_COUNT ? classIndex : -1;
	}

	long allocatePage(int classIndex) {
		if (closed.get()) {
			throw new IllegalStateException("slab allocator is closed");
		}
		// classIndex is not range-checked here, so a value outside 0..255 throws
		// ArrayIndexOutOfBoundsException.
		return classes[classIndex].nextPage();
	}

	void verifyComplete() {
		for (ClassState state : classes) {
			state.verifyComplete();
		}
	}

	long allocatedBytes() {
		return allocatedBytes;
	}

	@Override
	public void close() {
		// compareAndSet lets only the first caller free the slabs, so repeated close calls do
		// nothing.
		if (!closed.compareAndSet(false, true)) {
			return;
		}
		for (ClassState state : classes) {
			state.close();
		}
	}

	private static final class ClassState implements AutoCloseable {
		final int capacity;
		final long plannedPages;
		final long pagesPerFullSlab;
		final long[] slabAddresses;
		final long[] slabBytes;
		final long allocatedBytes;
		long nextPage;

		ClassState(int classIndex, long plannedPages) {
			if (plannedPages < 0) {
				throw new IllegalArgumentException("page count must not be negative: " + plannedPages);
			}
			this.capacity = capacityForClass(classIndex);
			this.plannedPages = plannedPages;
			// For the 65536-byte class this is 2^30/65536 = 16384 pages per slab, and a slab's
			// byte size never exceeds MAX_SLAB_BYTES.
			this.pagesPerFullSlab = Math.max(1L, MAX_SLAB_BYTES / capacity);
			if (plannedPages == 0) {
				this.slabAddresses = new long[0];
				this.slabBytes = new long[0];
				this.allocatedBytes = 0;
				return;
			}

			// Ceiling division: 20000 pages at 16384 per slab gives 2 slabs, and the last slab
			// holds the remaining 3616 pages.
			int slabCount = Math.toIntExact((plannedPages + pagesPerFullSlab - 1) / pagesPerFullSlab);
			this.slabAddresses = new long[slabCount];
			this.slabBytes = new long[slabCount];
			long remaining = plannedPages;
			long total = 0;
			int allocated = 0;
			try {
				for (int slab = 0; slab < slabCount; slab++) {
					long pages = Math.min(remaining, pagesPerFullSlab);
					long bytes = Math.multiplyExact(pages, capacity);
					slabAddresses[slab] = UnsafeAccess.allocate(bytes);
					slabBytes[slab] = bytes;
					total = Math.addExact(total, bytes);
					remaining -= pages;
					allocated = slab + 1;
				}
			} catch (Throwable t) {
				// Frees only the slabs allocated so far and zeroes their slots.
				for (int i = 0; i < allocated; i++) {
					UnsafeAccess.free(slabAddresses[i]);
					slabAddresses[i] = 0;
				}
				throw t;
			}
			this.allocatedBytes = total;
		}

		long nextPage() {
			if (nextPage >= plannedPages) {
				throw new IllegalStateException(
						"page class emitted more pages than planned: " + capacity);
			}
			long ordinal = nextPage++;
			// Ordinals run across slabs in order; in the 65536-byte class, ordinal 16385 maps to
			// slab 1 at byte offset 65536.
			int slab = Math.toIntExact(ordinal / pagesPerFullSlab);
			long within = ordinal % pagesPerFullSlab;
			long address = slabAddresses[slab] + (within * (long) capacity);
			// Rejects any address whose page would not lie entirely inside its slab.
			if (address < slabAddresses[slab] || address + capacity > slabAddresses[slab] + slabBytes[slab]) {
				throw new IllegalStateException("computed page address outside its slab");
			}
			return address;
		}

		void verifyComplete() {
			if (nextPage != plannedPages) {
				throw new IllegalStateException("page class " + capacity + " emitted " + nextPage
						+ " of " + plannedPages + " planned pages");
			}
		}

		@Override
		public void close() {
			// Zeroing the slots makes a repeated close harmless, because UnsafeAccess.free skips
			// address 0.
			for (int i = 0; i < slabAddresses.length; i++) {
				UnsafeAccess.free(slabAddresses[i]);
				slabAddresses[i] = 0;
			}
			Arrays.fill(slabBytes, 0);
		}
	}
}
