/*
 * Builds and reads immutable native-memory shards, each holding a header, a fixed-width page
 * directory, radix bounds over the pages' first rows and an area of compact CSF pages. A shard is
 * built in one of two ways. Writer fills a fresh arena page by page against a precomputed Plan and
 * checks every page against it before finish hands the arena and reservation to the new shard.
 * compose assembles a shard from PageSpecs, pointing at pages inside existing shards (retaining
 * them) or copying pages in, and flattens into a self-contained copy when the chain grows too deep
 * or holds too much dead memory. Readers reach pages through page or validatedPageAddress, which
 * validate each page on its first access, and use floorPage to route a row to its page. A shard
 * starts with one reference, and the release that brings the count to zero frees the arena, its
 * dependencies and its reservation.
 */
package org.eclipse.rdf4j.sail.lmdb.csf;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One immutable native page arena for a contiguous CSF page interval.
 *
 * <h2>Layout</h2>
 * <p>
 * The arena starts with a 64-byte header, followed by one 32-byte directory entry per page. Each entry holds the
 * little-endian page address at {@code 0..7}, the page's first row at {@code 8..15}, the shard-local unique-row ordinal
 * base at {@code 16..23} and the unique-row count as a {@code U32} at {@code 24..27}. The radix bounds over the page
 * first rows follow the directory, and the page area begins at the next 256-byte boundary.
 * </p>
 *
 * <h2>Lifetime</h2>
 * <p>
 * Shards are reference counted. Pages shared from other shards keep those shards retained as dependencies; the final
 * release frees the arena, releases the dependencies and closes the memory reservation.
 * </p>
 */
final class CsfShard {
	/**
	 * Upper bound on pages per shard, enforced by nativeBytesFor, compose, Plan and the
	 * targetPages property range.
	 */
	static final int MAX_PAGES = 4096;
	/**
	 * Fixed Java-heap charge per shard that compose passes to the budget, on top of the dependency
	 * array size.
	 */
	static final long MODELED_JAVA_BYTES = 192L;

	/**
	 * Written with VERSION into the first eight header bytes by writeHeader; nothing in this class
	 * reads either back.
	 */
	private static final int MAGIC = 0x5343_5346;
	private static final int VERSION = 3;
	/**
	 * writeHeader fills bytes 0..11 and 16..47; bytes 12..15 and 48..63 stay zero because the
	 * region up to the page area is cleared before the header is written.
	 */
	private static final int HEADER_BYTES = 64;
	private static final int ENTRY_BYTES = 32;
	private static final int PAGE_ADDRESS_AT = 0;
	private static final int FIRST_ROW_AT = 8;
	private static final int FIRST_ROW_ORDINAL_AT = 16;
	/**
	 * The unique-row count is stored as a 32-bit int, so bytes 28..31 of each entry stay zero from
	 * the initial clear.
	 */
	private static final int UNIQUE_ROWS_AT = 24;
	/**
	 * Read once at class initialisation; a value outside 1..1024 throws there, so the class then
	 * fails to initialise.
	 */
	private static final int MAX_CHAIN_DEPTH = boundedProperty(
			"org.eclipse.rdf4j.sail.lmdb.directAdjacency.csfShardMaxChainDepth", 32, 1, 1024);
	/**
	 * Allowed retained waste as a percentage of the shard's logical bytes, accepted in 1..400.
	 */
	private static final int MAX_RETAINED_WASTE_PERCENT = boundedProperty(
			"org.eclipse.rdf4j.sail.lmdb.directAdjacency.csfShardMaxRetainedWastePercent", 25, 1, 400);
	/**
	 * Floor on the allowed waste, so small shards are not flattened merely because a percentage of
	 * a small size is tiny.
	 */
	private static final long MIN_RETAINED_WASTE_BYTES = longProperty(
			"org.eclipse.rdf4j.sail.lmdb.directAdjacency.csfShardMinRetainedWasteBytes", 4L * 1024L * 1024L, 0L,
			Long.MAX_VALUE);

	/**
	 * Base of the arena; the allocation is eight bytes longer than exclusiveNativeBytes.
	 */
	private final long address;
	/**
	 * Bytes this arena holds: directory region plus pages that were encoded or copied in; pages
	 * referenced in other shards are excluded.
	 */
	private final long exclusiveNativeBytes;
	/**
	 * Logical size: directory region plus the capacity of every page in the shard, shared or
	 * owned.
	 */
	private final long nativeBytes;
	private final long usedPageBytes;
	private final int pageCount;
	private final long rowCount;
	private final long quadCount;
	private final long firstRow;
	private final long lastRow;
	/**
	 * Zero when there is one page, because floorPage then compares against firstRow directly and
	 * never consults the radix.
	 */
	private final long pageRadixDescriptor;
	/**
	 * Distinct source shards, compared by identity, whose pages this directory points into; each
	 * is retained once and released once.
	 */
	private final CsfShard[] dependencies;
	/**
	 * 1 for a shard without dependencies, otherwise one more than its deepest dependency.
	 */
	private final int chainDepth;
	/**
	 * This shard's exclusive bytes plus the retainedPhysicalBytes of each direct dependency;
	 * shouldFlatten compares this sum with the logical size.
	 */
	private final long retainedPhysicalBytes;
	private final ImmutablePagedQuadCsfIndex.MemoryReservation reservation;
	/**
	 * Starts at one: the creator holds the first reference and must release it.
	 */
	private final AtomicLong references = new AtomicLong(1L);
	/**
	 * Per-page flag set after a page's first full validation so later accesses bind without
	 * re-checking.
	 */
	private final boolean[] validated;

	private CsfShard(final long address, final long exclusiveNativeBytes, final long nativeBytes,
			final long usedPageBytes, final int pageCount, final long rowCount, final long quadCount,
			final long firstRow, final long lastRow, final CsfShard[] dependencies, final int chainDepth,
			final long retainedPhysicalBytes,
			final ImmutablePagedQuadCsfIndex.MemoryReservation reservation) {
		this.address = address;
		this.exclusiveNativeBytes = exclusiveNativeBytes;
		this.nativeBytes = nativeBytes;
		this.usedPageBytes = usedPageBytes;
		this.pageCount = pageCount;
		this.rowCount = rowCount;
		this.quadCount = quadCount;
		this.firstRow = firstRow;
		this.lastRow = lastRow;
		// Reads the first rows of the first and last directory entries, so every entry must
		// already be written when the constructor runs; compose and Writer.finish both write the
		// directory first.
		this.pageRadixDescriptor = pageCount < 2 ? 0L
				: CsfRadixDirectory.descriptor(0, pageCount,
						UnsafeAccess.getLongLE(address + HEADER_BYTES + FIRST_ROW_AT),
						UnsafeAccess.getLongLE(address + HEADER_BYTES + (long) (pageCount - 1) * ENTRY_BYTES
								+ FIRST_ROW_AT));
		this.dependencies = dependencies;
		this.chainDepth = chainDepth;
		this.retainedPhysicalBytes = retainedPhysicalBytes;
		this.reservation = Objects.requireNonNull(reservation, "reservation");
		this.validated = new boolean[pageCount];
	}

	/**
	 * Returns the page-area offset plus page capacity. The offset is rounded up to 256 bytes, so a
	 * directory region of 4,300 bytes puts the page area at 4,352.
	 */
	static long nativeBytesFor(final int pageCount, final long pageCapacityBytes) {
		if (pageCount <= 0 || pageCount > MAX_PAGES || pageCapacityBytes < 0L) {
			throw new IllegalArgumentException(
					"invalid shard sizing: pages=" + pageCount + ", capacity=" + pageCapacityBytes);
		}
		return Math.addExact(pageAreaOffset(pageCount), pageCapacityBytes);
	}

	/**
	 * The reservation moves into the Writer; if allocating the arena fails, the Writer constructor
	 * closes it before rethrowing.
	 */
	static Writer writer(final Plan plan,
			final ImmutablePagedQuadCsfIndex.MemoryReservation reservation) {
		return new Writer(plan, reservation);
	}

	/**
	 * A source for one output page: either a page shared from an existing shard or a freshly encoded page image.
	 */
	static final class PageSpec {
		final CsfShard source;
		final int sourcePage;
		final CompactCsfPageEncoder.PageImage image;

		private PageSpec(final CsfShard source, final int sourcePage,
				final CompactCsfPageEncoder.PageImage image) {
			this.source = source;
			this.sourcePage = sourcePage;
			this.image = image;
		}

		/**
		 * The page index is checked against the source's page count here, so compose can index the
		 * source directory without further checks.
		 */
		static PageSpec shared(final CsfShard source, final int sourcePage) {
			Objects.requireNonNull(source, "source");
			if (sourcePage < 0 || sourcePage >= source.pageCount) {
				throw new IllegalArgumentException("shared page out of range: " + sourcePage);
			}
			return new PageSpec(source, sourcePage, null);
		}

		static PageSpec encoded(final CompactCsfPageEncoder.PageImage image) {
			return new PageSpec(null, -1, Objects.requireNonNull(image, "image"));
		}

		boolean shared() {
			return source != null;
		}
	}

	/**
	 * Compose [{@code from}, {@code to}) into one exact shard. The page slice must be 1..{@value #MAX_PAGES} pages.
	 * Shared pages are referenced in their retained source shards, unless the dependency chain is flattened, in which
	 * case they are copied into the new arena.
	 */
	static CsfShard compose(final PageSpec[] pages, final int from, final int to,
			final ImmutablePagedQuadCsfIndex.MemoryBudget budget) {
		Objects.requireNonNull(pages, "pages");
		Objects.requireNonNull(budget, "budget");
		if (from < 0 || to < from || to > pages.length || (to - from) <= 0 || (to - from) > MAX_PAGES) {
			throw new IllegalArgumentException("invalid CSF shard page slice: [" + from + "," + to + ")");
		}
		// Shared pages are counted as references here so that shouldFlatten can weigh the
		// dependencies this shard would keep alive.
		Metrics metrics = metrics(pages, from, to, false);
		final boolean flatten = shouldFlatten(metrics);
		if (flatten) {
			// The flattened pass counts every page as owned and records no dependencies, so the
			// arena grows to hold the copies.
			metrics = metrics(pages, from, to, true);
		}
		// With three dependencies arrayBytes gives 16 + 3 * 8 = 40 bytes, so 232 bytes are
		// modeled; after flattening the list is empty and only the 16-byte array header is added.
		final long modeledJavaBytes = Math.addExact(MODELED_JAVA_BYTES,
				arrayBytes(metrics.dependencies.size(), Long.BYTES));
		// A refused reservation throws before anything has been acquired, so no cleanup is needed
		// on that path.
		final ImmutablePagedQuadCsfIndex.MemoryReservation reservation =
				requireReservation(budget.reserve(metrics.exclusiveNativeBytes, modeledJavaBytes));
		final CsfShard[] dependencies =
				flatten ? new CsfShard[0] : metrics.dependencies.toArray(new CsfShard[0]);
		// Counts successful retains so the failure path releases exactly those and no others.
		int retained = 0;
		long address = 0L;
		try {
			for (final CsfShard dependency : dependencies) {
				dependency.retain();
				retained++;
			}
			address = UnsafeAccess.allocate(Math.addExact(metrics.exclusiveNativeBytes, Long.BYTES));
			// Only the header, directory and radix region are cleared; owned pages overwrite their
			// slots in the page area.
			UnsafeAccess.clear(address, pageAreaOffset(metrics.pageCount));
			writeHeader(address, metrics.pageCount, metrics.rowCount, metrics.quadCount, metrics.firstRow,
					metrics.lastRow);
			long outputPageBytes = 0L;
			long rowOrdinal = 0L;
			// One reader is rebound for each shared page; binding it through page() also validates
			// that page in its source shard on first use.
			final CompactCsfPageReader sourceReader = new CompactCsfPageReader();
			for (int i = from; i < to; i++) {
				final PageSpec spec = pages[i];
				CompactCsfPageReader source = null;
				if (spec.shared()) {
					spec.source.page(spec.sourcePage, sourceReader);
					source = sourceReader;
				}
				final CompactCsfPageEncoder.PageImage image = spec.image;
				final int capacity = image != null ? image.capacity() : source.capacity();
				final int used = image != null ? image.usedBytes() : source.usedBytes();
				// Continuation pages contribute zero unique rows, so row ordinals advance only on
				// pages that start new rows.
				final int uniqueRows = image != null
						? image.continuation() ? 0 : image.rowCount()
						: spec.source.pageUniqueRows(spec.sourcePage);
				final long pageAddress;
				// A referenced page keeps its address in the source shard and adds nothing to
				// outputPageBytes.
				if (image == null && !flatten) {
					pageAddress = source.address();
				} else {
					// Owned pages sit back to back in slice order, each advancing the cursor by
					// its capacity rather than its used bytes.
					pageAddress = address + pageAreaOffset(metrics.pageCount) + outputPageBytes;
					if (image != null) {
						UnsafeAccess.copyFromArray(image.bytes(), 0, pageAddress, image.bytes().length);
					} else {
						// Only the source's used bytes are copied; the rest of the page's capacity
						// in the new arena is left as allocated.
						UnsafeAccess.copyMemory(source.address(), pageAddress, used);
					}
					outputPageBytes = Math.addExact(outputPageBytes, capacity);
				}
				// Entries are indexed relative to from, so the slice's first page becomes local
				// page 0.
				final long entry = address + HEADER_BYTES + (long) (i - from) * ENTRY_BYTES;
				UnsafeAccess.putLongLE(entry + PAGE_ADDRESS_AT, pageAddress);
				UnsafeAccess.putLongLE(entry + FIRST_ROW_AT,
						image != null ? image.firstRow() : spec.source.pageFirstRow(spec.sourcePage));
				// Each page's ordinal base is the sum of unique rows on earlier pages: unique rows
				// 5, 0 (continuation) and 3 give bases 0, 5 and 5, and a total of 8.
				UnsafeAccess.putLongLE(entry + FIRST_ROW_ORDINAL_AT, rowOrdinal);
				UnsafeAccess.putIntLE(entry + UNIQUE_ROWS_AT, uniqueRows);
				rowOrdinal = Math.addExact(rowOrdinal, uniqueRows);
			}
			// The write pass must reproduce the sizing pass exactly; otherwise the reservation and
			// allocation would not match the contents.
			if (outputPageBytes != metrics.ownedPageCapacityBytes || rowOrdinal != metrics.rowCount) {
				throw new IllegalStateException("CSF shard composition did not match its exact sizing pass");
			}
			// The radix bounds are built from the first-row fences, so they can only be built once
			// every entry is written.
			buildPageRadixDirectory(address, metrics.pageCount);
			final int chainDepth = dependencies.length == 0 ? 1 : metrics.maxDependencyDepth + 1;
			long retainedPhysical = metrics.exclusiveNativeBytes;
			for (final CsfShard dependency : dependencies) {
				retainedPhysical = Math.addExact(retainedPhysical, dependency.retainedPhysicalBytes);
			}
			return new CsfShard(address, metrics.exclusiveNativeBytes, metrics.logicalNativeBytes,
					metrics.usedPageBytes, metrics.pageCount, metrics.rowCount, metrics.quadCount, metrics.firstRow,
					metrics.lastRow, dependencies, chainDepth, retainedPhysical, reservation);
		} catch (RuntimeException | Error failure) {
			UnsafeAccess.free(address);
			for (int i = 0; i < retained; i++) {
				dependencies[i].release();
			}
			reservation.close();
			throw failure;
		}
	}

	long nativeBytes() {
		return nativeBytes;
	}

	long exclusiveNativeBytes() {
		return exclusiveNativeBytes;
	}

	long usedPageBytes() {
		return usedPageBytes;
	}

	int pageCount() {
		return pageCount;
	}

	long rowCount() {
		return rowCount;
	}

	long quadCount() {
		return quadCount;
	}

	long firstRow() {
		return firstRow;
	}

	long lastRow() {
		return lastRow;
	}

	int chainDepth() {
		return chainDepth;
	}

	long retainedPhysicalBytes() {
		return retainedPhysicalBytes;
	}

	/** Open a shard-local page without materializing quads or copying compact payloads. */
	void page(final int localPage, final CompactCsfPageReader target) {
		if (localPage < 0 || localPage >= pageCount) {
			throw new IllegalArgumentException("local page out of range: " + localPage + " of " + pageCount);
		}
		final long pageAddress = UnsafeAccess.getLongLE(entry(localPage) + PAGE_ADDRESS_AT);
		if (pageAddress == 0L) {
			throw new IllegalStateException("CSF shard page address is null");
		}
		if (validated[localPage]) {
			target.bindTrusted(pageAddress);
		} else {
			target.resolve(pageAddress);
			validated[localPage] = true;
		}
	}

	/** Returns the page address, validating the page on its first access. */
	long validatedPageAddress(final int localPage) {
		if (localPage < 0 || localPage >= pageCount) {
			throw new IllegalArgumentException("local page out of range: " + localPage + " of " + pageCount);
		}
		final long pageAddress = UnsafeAccess.getLongLE(entry(localPage) + PAGE_ADDRESS_AT);
		if (pageAddress == 0L) {
			throw new IllegalStateException("CSF shard page address is null");
		}
		if (!validated[localPage]) {
			CompactCsfPageReader.validatePage(pageAddress);
			validated[localPage] = true;
		}
		return pageAddress;
	}

	/** Read a row from a page that has been validated. */
	long rowAt(final int localPage, final int localRow) {
		return CompactCsfPageReader.trustedRowAt(validatedPageAddress(localPage), localRow);
	}

	/**
	 * Bit 0 of the unsigned 16-bit field at page offset 6 is the same continuation flag
	 * Writer.commit reads from a layout's flags.
	 */
	boolean pageIsContinuation(final int localPage) {
		final long pageAddress = validatedPageAddress(localPage);
		return (UnsafeAccess.getUnsignedShortLE(pageAddress + 6L) & 1) != 0;
	}

	/**
	 * True only if the page is a continuation and the 64-bit value at page offset 40 equals
	 * expectedRow.
	 */
	boolean pageIsContinuation(final int localPage, final long expectedRow) {
		final long pageAddress = validatedPageAddress(localPage);
		return (UnsafeAccess.getUnsignedShortLE(pageAddress + 6L) & 1) != 0
				&& UnsafeAccess.getLongLE(pageAddress + 40L) == expectedRow;
	}

	/**
	 * Returns the 64-bit value at page offset 48 of the validated page.
	 */
	long pageLastRow(final int localPage) {
		return UnsafeAccess.getLongLE(validatedPageAddress(localPage) + 48L);
	}

	/**
	 * Binary-search the page's row ids for {@code row}, using the page's row radix when it has one.
	 */
	int findRow(final int localPage, final long row) {
		final long pageAddress = validatedPageAddress(localPage);
		final int rows = UnsafeAccess.getIntLE(pageAddress + 24L);
		final long rowIds = pageAddress + UnsafeAccess.getIntLE(pageAddress + 80L);
		final int descriptor = UnsafeAccess.getIntLE(pageAddress + 156L);
		final int bits = CompactCsfPageAccelerators.rowRadixBits(descriptor);
		if (bits == 0) {
			return PackedLongVector.nativeBinarySearchUnsigned(rowIds, rows, row);
		}
		final long radix = pageAddress + UnsafeAccess.getIntLE(pageAddress + 148L);
		return PackedLongVector.nativeBinarySearchUnsigned(rowIds, rows, row, radix, bits);
	}

	/**
	 * This getter and the next two read the directory entry directly and require localPage in
	 * 0..pageCount-1.
	 */
	long pageFirstRow(final int localPage) {
		return UnsafeAccess.getLongLE(entry(localPage) + FIRST_ROW_AT);
	}

	long pageFirstRowOrdinal(final int localPage) {
		return UnsafeAccess.getLongLE(entry(localPage) + FIRST_ROW_ORDINAL_AT);
	}

	int pageUniqueRows(final int localPage) {
		return UnsafeAccess.getIntLE(entry(localPage) + UNIQUE_ROWS_AT);
	}

	/** The largest local page whose first row is no greater than {@code row}, or {@code -1}. */
	int floorPage(final long row) {
		if (pageCount == 1) {
			return Long.compareUnsigned(row, firstRow) < 0 ? -1 : 0;
		}
		return floorPageRadix(row);
	}

	/**
	 * Searches the 32-byte entries' first-row field using the radix bounds stored directly after
	 * the directory.
	 */
	private int floorPageRadix(final long row) {
		return CsfRadixDirectory.floorNative(address + HEADER_BYTES, pageCount, ENTRY_BYTES, FIRST_ROW_AT,
				pageRadixBoundsAddress(address, pageCount), pageRadixDescriptor, row);
	}

	/** The extra directory bytes the radix routing layout adds over a plain page directory. */
	long routingLayoutBytesForTest() {
		return routingLayoutBytesFor(pageCount);
	}

	/**
	 * The compare-and-set loop never increments from zero or below, so a fully released shard
	 * cannot be revived.
	 */
	void retain() {
		for (;;) {
			long current = references.get();
			if (current <= 0L) {
				throw new IllegalStateException("CSF shard is already released");
			}
			if (references.compareAndSet(current, current + 1L)) {
				return;
			}
		}
	}

	/**
	 * The release that brings the count to zero frees the arena, then releases each dependency
	 * (which may free them in turn), then closes the reservation.
	 */
	void release() {
		final long remaining = references.decrementAndGet();
		if (remaining < 0L) {
			throw new IllegalStateException("CSF shard released more times than retained");
		}
		if (remaining == 0L) {
			UnsafeAccess.free(address);
			for (final CsfShard dependency : dependencies) {
				dependency.release();
			}
			reservation.close();
		}
	}

	long referenceCount() {
		return references.get();
	}

	private long entry(final int localPage) {
		return address + HEADER_BYTES + (long) localPage * ENTRY_BYTES;
	}

	/**
	 * Walks the slice once, reading shared pages through their source shard. firstRow comes from
	 * the first page and lastRow from the last. Capacity counts every page, owned capacity only
	 * encoded pages or all pages when flattening. Dependencies are kept in order of first
	 * appearance without duplicates, and maxDepth is the deepest among them.
	 */
	private static Metrics metrics(final PageSpec[] pages, final int from, final int to,
			final boolean flatten) {
		final List<CsfShard> dependencies = new ArrayList<>();
		long capacity = 0L;
		long ownedCapacity = 0L;
		long used = 0L;
		long rows = 0L;
		long quads = 0L;
		long firstRow = 0L;
		long lastRow = 0L;
		int maxDepth = 0;
		final CompactCsfPageReader sourceReader = new CompactCsfPageReader();
		for (int i = from; i < to; i++) {
			final PageSpec spec = pages[i];
			CompactCsfPageReader source = null;
			if (spec.shared()) {
				spec.source.page(spec.sourcePage, sourceReader);
				source = sourceReader;
			}
			final CompactCsfPageEncoder.PageImage image = spec.image;
			final int pageCapacity = image != null ? image.capacity() : source.capacity();
			final int pageUsed = image != null ? image.usedBytes() : source.usedBytes();
			final long pageFirst = image != null ? image.firstRow() : spec.source.pageFirstRow(spec.sourcePage);
			final long pageLast = image != null ? image.lastRow() : source.lastRow();
			final int uniqueRows = image != null
					? image.continuation() ? 0 : image.rowCount()
					: spec.source.pageUniqueRows(spec.sourcePage);
			final int pageQuads = image != null ? image.quadCount() : source.quadCount();
			if (i == from) {
				firstRow = pageFirst;
			}
			lastRow = pageLast;
			capacity = Math.addExact(capacity, pageCapacity);
			if (image != null || flatten) {
				ownedCapacity = Math.addExact(ownedCapacity, pageCapacity);
			}
			used = Math.addExact(used, pageUsed);
			rows = Math.addExact(rows, uniqueRows);
			quads = Math.addExact(quads, pageQuads);
			if (spec.shared() && !flatten && !containsIdentity(dependencies, spec.source)) {
				dependencies.add(spec.source);
				maxDepth = Math.max(maxDepth, spec.source.chainDepth);
			}
		}
		// Exclusive bytes add only owned pages to the directory region, while logical bytes add
		// every page; without shared pages the two are equal.
		final int pageCount = to - from;
		final long directoryBytes = pageAreaOffset(pageCount);
		final long exclusive = Math.addExact(directoryBytes, ownedCapacity);
		final long logical = Math.addExact(directoryBytes, capacity);
		return new Metrics(pageCount, capacity, ownedCapacity, used, rows, quads, firstRow, lastRow, exclusive,
				logical, dependencies, maxDepth);
	}

	/**
	 * With 100 MiB logical, the allowed waste is max(4 MiB, 25 MiB) = 25 MiB. Exclusive 10 MiB
	 * plus 150 MiB retained by dependencies gives 160 MiB, so the waste is 60 MiB and the shard is
	 * flattened. With default settings a deepest dependency of depth 32 also forces flattening,
	 * since 33 exceeds 32.
	 */
	private static boolean shouldFlatten(final Metrics metrics) {
		if (metrics.dependencies.isEmpty()) {
			return false;
		}
		long retained = metrics.exclusiveNativeBytes;
		for (final CsfShard dependency : metrics.dependencies) {
			// Saturating addition keeps a huge sum from wrapping negative and hiding the waste.
			retained = saturatedAdd(retained, dependency.retainedPhysicalBytes);
		}
		final long waste = Math.max(0L, retained - metrics.logicalNativeBytes);
		final long allowedPercent = saturatedMultiplyDivide(metrics.logicalNativeBytes,
				MAX_RETAINED_WASTE_PERCENT, 100L);
		final long allowed = Math.max(MIN_RETAINED_WASTE_BYTES, allowedPercent);
		return metrics.maxDependencyDepth + 1 > MAX_CHAIN_DEPTH || waste > allowed;
	}

	private static boolean containsIdentity(final List<CsfShard> shards, final CsfShard candidate) {
		for (final CsfShard shard : shards) {
			if (shard == candidate) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For non-negative inputs an overflow wraps to a negative value or one below left; either case
	 * clamps to Long.MAX_VALUE.
	 */
	private static long saturatedAdd(final long left, final long right) {
		final long result = left + right;
		return result >= 0L && result >= left ? result : Long.MAX_VALUE;
	}

	/**
	 * Computes value * multiplier / divisor by splitting value into quotient and remainder. For
	 * 1,000,003 * 25 / 100 that is 10,000 * 25 + 3 * 25 / 100 = 250,000, the floor of 250,000.75.
	 * The remainder term stays small because the remainder is below the divisor.
	 */
	private static long saturatedMultiplyDivide(final long value, final long multiplier,
			final long divisor) {
		if (value == 0L || multiplier == 0L) {
			return 0L;
		}
		final long quotient = value / divisor;
		final long remainder = value % divisor;
		final long scaledQuotient = quotient > Long.MAX_VALUE / multiplier
				? Long.MAX_VALUE : quotient * multiplier;
		final long remainderTerm = remainder * multiplier / divisor;
		return saturatedAdd(scaledQuotient, remainderTerm);
	}

	/**
	 * Header fields: magic at 0, version at 4, page count at 8, then row count, quad count, first
	 * row and last row as 64-bit values at 16, 24, 32 and 40.
	 */
	private static void writeHeader(final long address, final int pageCount, final long rowCount,
			final long quadCount, final long firstRow, final long lastRow) {
		UnsafeAccess.putIntLE(address, MAGIC);
		UnsafeAccess.putIntLE(address + 4L, VERSION);
		UnsafeAccess.putIntLE(address + 8L, pageCount);
		UnsafeAccess.putLongLE(address + 16L, rowCount);
		UnsafeAccess.putLongLE(address + 24L, quadCount);
		UnsafeAccess.putLongLE(address + 32L, firstRow);
		UnsafeAccess.putLongLE(address + 40L, lastRow);
	}

	/**
	 * Header, directory and radix bounds, rounded up to 256 bytes; the page area starts here.
	 */
	private static long pageAreaOffset(final int pageCount) {
		return align256(Math.addExact(pageRadixBoundsAddress(0L, pageCount),
				CsfRadixDirectory.nativeShortBoundsBytes(pageCount)));
	}

	/**
	 * The same region without radix bounds: one page gives 64 + 32 = 96, which rounds up to 256.
	 */
	private static long legacyPageAreaOffset(final int pageCount) {
		return align256(Math.addExact(HEADER_BYTES, Math.multiplyExact((long) pageCount, ENTRY_BYTES)));
	}

	static long routingLayoutBytesFor(final int pageCount) {
		return Math.subtractExact(pageAreaOffset(pageCount), legacyPageAreaOffset(pageCount));
	}

	/**
	 * The bounds start directly after the last directory entry; with address 0 the result is an
	 * offset within the arena.
	 */
	private static long pageRadixBoundsAddress(final long address, final int pageCount) {
		return Math.addExact(address,
				Math.addExact(HEADER_BYTES, Math.multiplyExact((long) pageCount, ENTRY_BYTES)));
	}

	/** Builds the radix bounds over the page first-row fences in place. */
	private static void buildPageRadixDirectory(final long address, final int pageCount) {
		if (pageCount < 2) {
			return;
		}
		final long entries = address + HEADER_BYTES;
		final long descriptor = CsfRadixDirectory.descriptor(0, pageCount,
				UnsafeAccess.getLongLE(entries + FIRST_ROW_AT),
				UnsafeAccess.getLongLE(entries + (long) (pageCount - 1) * ENTRY_BYTES + FIRST_ROW_AT));
		CsfRadixDirectory.buildNativeBounds(entries, pageCount, ENTRY_BYTES, FIRST_ROW_AT,
				pageRadixBoundsAddress(address, pageCount), descriptor);
	}

	/**
	 * Rounds up to a multiple of 256: 300 becomes 512 and 256 stays 256.
	 */
	private static long align256(final long value) {
		return (Math.addExact(value, 255L)) & ~255L;
	}

	/**
	 * Read on every call, unlike the static limits, so changing the property affects later calls;
	 * the default is 256 pages.
	 */
	static int targetPages() {
		return boundedProperty("org.eclipse.rdf4j.sail.lmdb.directAdjacency.csfShardTargetPages", 256, 1, MAX_PAGES);
	}

	private static int boundedProperty(final String name, final int defaultValue, final int minimum,
			final int maximum) {
		// Integer.getInteger returns the default when the property is absent or not a valid
		// integer; only a parsed value outside the range throws.
		final int configured = Integer.getInteger(name, defaultValue);
		if (configured < minimum || configured > maximum) {
			throw new IllegalArgumentException(name + " out of range: " + configured);
		}
		return configured;
	}

	private static long longProperty(final String name, final long defaultValue, final long minimum,
			final long maximum) {
		// Long.getLong likewise falls back to the default for an absent or unparseable property.
		final long configured = Long.getLong(name, defaultValue);
		if (configured < minimum || configured > maximum) {
			throw new IllegalArgumentException(name + " out of range: " + configured);
		}
		return configured;
	}

	private static long arrayBytes(final long length, final long width) {
		// Models an array as a 16-byte header plus elements, rounded up to 8: one long gives 24
		// bytes.
		return (Math.addExact(16L, Math.multiplyExact(length, width)) + 7L) & ~7L;
	}

	private static ImmutablePagedQuadCsfIndex.MemoryReservation requireReservation(
			final ImmutablePagedQuadCsfIndex.MemoryReservation reservation) {
		if (reservation == null) {
			throw new IllegalStateException("CSF memory budget refused an exact reservation");
		}
		return reservation;
	}

	private record Metrics(int pageCount, long pageCapacityBytes, long ownedPageCapacityBytes,
			long usedPageBytes, long rowCount, long quadCount, long firstRow, long lastRow,
			long exclusiveNativeBytes, long logicalNativeBytes, List<CsfShard> dependencies,
			int maxDependencyDepth) {
	}

	/** Exact sizing for one shard; every emitted page is checked against it. */
	static final class Plan {
		final int pageCount;
		final long pageCapacityBytes;
		final long usedPageBytes;
		final long rowCount;
		final long quadCount;
		final long firstRow;
		final long lastRow;
		final boolean startsWithContinuation;
		/**
		 * Kept as passed in; Writer compares each reserved page's fingerprint with the entry at
		 * that page's index.
		 */
		final long[] pageFingerprints;

		Plan(final int pageCount, final long pageCapacityBytes, final long usedPageBytes, final long rowCount,
				final long quadCount, final long firstRow, final long lastRow,
				final boolean startsWithContinuation, final long[] pageFingerprints) {
			if (pageCount <= 0 || pageCount > MAX_PAGES || rowCount < 0L || quadCount <= 0L
					|| quadCount < rowCount) {
				throw new IllegalArgumentException("invalid CSF shard plan");
			}
			if (Long.compareUnsigned(firstRow, lastRow) > 0) {
				throw new IllegalArgumentException("CSF shard row fences are reversed");
			}
			if (pageFingerprints == null || pageFingerprints.length != pageCount) {
				throw new IllegalArgumentException(
						"CSF shard plan must retain one fingerprint per page");
			}
			this.pageCount = pageCount;
			this.pageCapacityBytes = pageCapacityBytes;
			this.usedPageBytes = usedPageBytes;
			this.rowCount = rowCount;
			this.quadCount = quadCount;
			this.firstRow = firstRow;
			this.lastRow = lastRow;
			this.startsWithContinuation = startsWithContinuation;
			this.pageFingerprints = pageFingerprints;
		}

		/**
		 * Recomputed on each call from the page count and capacity.
		 */
		long nativeBytes() {
			return nativeBytesFor(pageCount, pageCapacityBytes);
		}
	}

	/** Builder for one immutable shard; {@link #finish()} transfers the allocation and reservation to the shard. */
	static final class Writer implements AutoCloseable {
		private final Plan plan;
		private final ImmutablePagedQuadCsfIndex.MemoryReservation reservation;
		private final long address;
		private final long pageArea;
		private int emittedPages;
		private long emittedCapacity;
		private long emittedUsed;
		private long emittedRows;
		private long emittedQuads;
		/**
		 * True between reservePage and commitPage; blocks a second reservation and a commit
		 * without reservation.
		 */
		private boolean pageReserved;
		private boolean transferred;

		private Writer(final Plan plan,
				final ImmutablePagedQuadCsfIndex.MemoryReservation reservation) {
			this.plan = Objects.requireNonNull(plan, "plan");
			this.reservation = Objects.requireNonNull(reservation, "reservation");
			long allocated = 0L;
			try {
				allocated = UnsafeAccess.allocate(Math.addExact(plan.nativeBytes(), Long.BYTES));
				UnsafeAccess.clear(allocated, pageAreaOffset(plan.pageCount));
				writeHeader(allocated, plan.pageCount, plan.rowCount, plan.quadCount, plan.firstRow,
						plan.lastRow);
			} catch (RuntimeException | Error failure) {
				UnsafeAccess.free(allocated);
				reservation.close();
				throw failure;
			}
			this.address = allocated;
			this.pageArea = pageAreaOffset(plan.pageCount);
		}

		/**
		 * The fingerprint is taken from the image's actual bytes, so any change in content since
		 * planning is caught before anything is written.
		 */
		void emit(final CompactCsfPageEncoder.PageImage image, final long firstRowOrdinal,
				final int uniqueRows) {
			final long pageAddress = reservePage(image.capacity(), pageFingerprint(image.bytes()));
			final byte[] bytes = image.bytes();
			UnsafeAccess.copyFromArray(bytes, 0, pageAddress, bytes.length);
			commitPage(image.firstRow(), image.capacity(), image.usedBytes(), image.quadCount(),
					firstRowOrdinal, uniqueRows, image.continuation());
		}

		/**
		 * Returns the absolute address where the caller writes the page; the fingerprint is taken
		 * from the layout, not from bytes written later.
		 */
		long reserve(final CompactCsfPageEncoder.Layout layout) {
			return reservePage(layout.capacity, layout.fingerprint);
		}

		void commit(final CompactCsfPageEncoder.Layout layout, final long firstRowOrdinal,
				final int uniqueRows) {
			// flag bit 0 marks a continuation page
			commitPage(layout.firstRow, layout.capacity, layout.usedBytes, layout.quadCount, firstRowOrdinal,
					uniqueRows, (layout.flags & 1) != 0);
		}

		/**
		 * Checks order, page count and fingerprint, then bounds. With the page area at 512, 8,192
		 * bytes already emitted and a 4,096-byte page, the page ends at 12,800 and must not exceed
		 * the planned native bytes.
		 */
		private long reservePage(final int capacity, final long fingerprint) {
			if (pageReserved) {
				throw mismatch("already has a reserved page");
			}
			if (emittedPages >= plan.pageCount) {
				throw mismatch("emitted too many pages");
			}
			if (plan.pageFingerprints[emittedPages] != fingerprint) {
				throw mismatch("page " + emittedPages + " layout/content fingerprint changed");
			}
			final long offset = Math.addExact(pageArea, emittedCapacity);
			if (offset + capacity > plan.nativeBytes()) {
				throw mismatch("page capacities exceed the exact plan");
			}
			pageReserved = true;
			return address + offset;
		}

		/**
		 * emittedCapacity does not change between reserve and commit, so the address recomputed
		 * here is the one reservePage returned. Only the first page's continuation flag is checked
		 * against the plan.
		 */
		private void commitPage(final long firstRow, final int capacity, final int usedBytes,
				final int quadCount, final long firstRowOrdinal, final int uniqueRows,
				final boolean continuation) {
			if (!pageReserved) {
				throw mismatch("page was not reserved before commit");
			}
			if (emittedPages == 0 && continuation != plan.startsWithContinuation) {
				throw mismatch("continuation start changed after sizing");
			}
			final long pageAddress = address + Math.addExact(pageArea, emittedCapacity);
			final long entry = address + HEADER_BYTES + (long) emittedPages * ENTRY_BYTES;
			UnsafeAccess.putLongLE(entry + PAGE_ADDRESS_AT, pageAddress);
			UnsafeAccess.putLongLE(entry + FIRST_ROW_AT, firstRow);
			UnsafeAccess.putLongLE(entry + FIRST_ROW_ORDINAL_AT, firstRowOrdinal);
			UnsafeAccess.putIntLE(entry + UNIQUE_ROWS_AT, uniqueRows);
			emittedPages++;
			emittedCapacity = Math.addExact(emittedCapacity, capacity);
			emittedUsed = Math.addExact(emittedUsed, usedBytes);
			emittedRows = Math.addExact(emittedRows, uniqueRows);
			emittedQuads = Math.addExact(emittedQuads, quadCount);
			pageReserved = false;
		}

		/**
		 * Every total must match the plan exactly. The shard has no dependencies, depth 1, and
		 * equal exclusive, logical and retained sizes. transferred is set only after the
		 * constructor returns, so if construction throws, close still frees the arena.
		 */
		CsfShard finish() {
			if (emittedPages != plan.pageCount || emittedCapacity != plan.pageCapacityBytes
					|| emittedUsed != plan.usedPageBytes || emittedRows != plan.rowCount
					|| emittedQuads != plan.quadCount) {
				throw new IllegalStateException("CSF shard sizing/materialization mismatch: pages "
						+ emittedPages + "/" + plan.pageCount + ", capacity " + emittedCapacity + "/"
						+ plan.pageCapacityBytes + ", used " + emittedUsed + "/" + plan.usedPageBytes
						+ ", rows " + emittedRows + "/" + plan.rowCount + ", quads " + emittedQuads + "/"
						+ plan.quadCount);
			}
			buildPageRadixDirectory(address, emittedPages);
			final CsfShard shard = new CsfShard(address, plan.nativeBytes(), plan.nativeBytes(), emittedUsed,
					emittedPages, emittedRows, emittedQuads, plan.firstRow, plan.lastRow,
					new CsfShard[0], 1, plan.nativeBytes(), reservation);
			transferred = true;
			return shard;
		}

		private static IllegalStateException mismatch(final String detail) {
			return new IllegalStateException("CSF shard sizing/materialization mismatch: " + detail);
		}

		/**
		 * 64-bit FNV-1a over the page bytes, matching the per-page fingerprints stored in the
		 * plan.
		 */
		private static long pageFingerprint(final byte[] bytes) {
			long fingerprint = 0xcbf2_9ce4_8422_2325L;
			for (final byte value : bytes) {
				fingerprint = (fingerprint ^ Byte.toUnsignedLong(value)) * 0x0000_0100_0000_01B3L;
			}
			return fingerprint;
		}

		@Override
		public void close() {
			if (!transferred) {
				UnsafeAccess.free(address);
				reservation.close();
				transferred = true;
			}
		}
	}
}
