/*
 * Maps raw RDF4J context IDs to dense ordinals and back, keeping raw IDs in one or more segments
 * of little-endian 64-bit values in native arenas, with each segment sorted in unsigned order. A
 * segment covers ordinals firstOrdinal through firstOrdinal+count-1, and the constructor checks
 * that segments run contiguously from ordinal 1, so size is one past the highest ordinal. base
 * builds the dictionary-backed first segment, and each extend call appends a segment that starts
 * at the current size, so existing ordinals keep their values. Catalogs built by the
 * account-charging extend own their arena and charges and hold a reference on their parent;
 * release frees these when the count reaches zero. copyExtensions, sized by extensionCopyPlan,
 * moves extension segments into one consolidation arena.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Immutable raw-context to compact-ordinal catalog.
 * <p>
 * Ordinal {@code 0} is reserved for the null RDF4J context represented by raw ID {@code 0}; every non-null raw context
 * receives a positive ordinal. Dictionary-backed raw IDs form the base segment, while contexts added later are appended
 * in new segments so no catalog ever has to renumber an existing context.
 * </p>
 * <p>
 * Lookups use unsigned binary search within each segment.
 * </p>
 */
final class LmdbAdjacencyContextCatalog implements ContextCatalog, AutoCloseable {

    /**
     * Fixed per-object byte estimates that modeledJavaBytes adds up when the catalog charges Java
     * metadata.
     */
    private static final long CATALOG_OBJECT_BYTES = 32L;
    private static final long SEGMENT_OBJECT_BYTES = 48L;

    /**
     * One contiguous run of ordinals: the entry at index i has ordinal firstOrdinal+i and its raw
     * ID is stored at byte offset i*8 of rawIds.
     */
    private static final class Segment {
        final long firstOrdinal;
        final long count;
        final MemorySegment rawIds;
        /**
         * Marks segments built by base; copyExtensions shares these unchanged and copies only the
         * others.
         */
        final boolean dictionaryBacked;

        Segment(long firstOrdinal, long count, MemorySegment rawIds, boolean dictionaryBacked) {
            this.firstOrdinal = firstOrdinal;
            this.count = count;
            this.rawIds = rawIds;
            this.dictionaryBacked = dictionaryBacked;
        }

        /**
         * The index is scaled by eight bytes, so index 3 reads bytes 24 to 31 as an unsigned
         * little-endian long.
         */
        long rawAt(long index) {
            return rawIds.get(LmdbAdjacencyArena.U64_LE, index * Long.BYTES);
        }

        /**
         * Unsigned binary search over the sorted raw IDs, returning firstOrdinal plus the matching
         * index, or -1 when the ID is absent. Example: raw IDs [5, 9, 12] with firstOrdinal 4,
         * looking up 12: mid 1 holds 9, which is below 12, so low becomes 2; mid 2 matches and the
         * result is 4+2 = 6.
         */
        long ordinalForRaw(long rawContext) {
            long low = 0L;
            // With a count of zero, high starts at -1, so the loop never runs and the lookup
            // returns -1.
            long high = count - 1L;
            while (low <= high) {
                // The unsigned shift keeps the midpoint non-negative even if low+high overflows.
                long mid = (low + high) >>> 1;
                // Unsigned comparison matches the order that writeSegmentArray enforces, so IDs
                // with the top bit set sort after all others.
                int cmp = Long.compareUnsigned(rawAt(mid), rawContext);
                if (cmp < 0) {
                    low = mid + 1L;
                } else if (cmp > 0) {
                    high = mid - 1L;
                } else {
                    return firstOrdinal + mid;
                }
            }
            return -1L;
        }
    }

    /**
     * Ordered by firstOrdinal; rawForOrdinal relies on this order when it takes the first segment
     * whose end lies past the ordinal.
     */
    private final Segment[] segments;
    /**
     * One past the highest ordinal, with reserved ordinal 0 counted, so a catalog with no segments
     * has size 1.
     */
    private final long size;
    // The optional parent and owned resources are released when the last reference to this
    // catalog is released.
    private final LmdbAdjacencyContextCatalog retainedParent;
    private final LmdbAdjacencyArena ownedArena;
    private final LmdbAdjacencyMemoryAccount.Charge nativeCharge;
    private final LmdbAdjacencyMemoryAccount.Charge metadataCharge;
    /**
     * Starts at 1 for the handle returned to the creator; close or release drops it.
     */
    private final AtomicLong refs = new AtomicLong(1L);

    /**
     * Used by base, the arena-supplied extend and copyExtensions, whose results own no arena or
     * charges and reference no parent.
     */
    private LmdbAdjacencyContextCatalog(Segment[] segments) {
        this(segments, null, null, null, null);
    }

    private LmdbAdjacencyContextCatalog(Segment[] segments, LmdbAdjacencyContextCatalog retainedParent,
            LmdbAdjacencyArena ownedArena, LmdbAdjacencyMemoryAccount.Charge nativeCharge,
            LmdbAdjacencyMemoryAccount.Charge metadataCharge) {
        this.segments = segments;
        this.retainedParent = retainedParent;
        this.ownedArena = ownedArena;
        this.nativeCharge = nativeCharge;
        this.metadataCharge = metadataCharge;
        // Ordinals must start at 1 and continue without gaps. Example: segments (first 1, count 3)
        // and (first 4, count 2) move nextOrdinal from 1 to 4 to 6, so size is 6 and ordinals 1 to
        // 5 are valid.
        long nextOrdinal = 1L;
        for (Segment segment : segments) {
            if (segment.firstOrdinal != nextOrdinal) {
                throw new IllegalArgumentException(
                        "segment ordinals are not contiguous at " + segment.firstOrdinal);
            }
            // addExact throws ArithmeticException rather than letting the ordinal range wrap.
            nextOrdinal = Math.addExact(nextOrdinal, segment.count);
        }
        size = nextOrdinal;
    }

    /**
     * Freezes a complete dictionary-ID set into one native segment. {@code 0} means the default context and is rejected
     * rather than silently skipped, so callers must normalize it to ordinal zero at their boundary.
     */
    static LmdbAdjacencyContextCatalog base(LmdbAdjacencyArena baseArena, long[] sortedNonzeroRawContextIds) {
        Objects.requireNonNull(baseArena, "baseArena");
        Objects.requireNonNull(sortedNonzeroRawContextIds, "sortedNonzeroRawContextIds");
        // With no IDs the catalog maps only raw 0 to ordinal 0 and has size 1.
        if (sortedNonzeroRawContextIds.length == 0) {
            return new LmdbAdjacencyContextCatalog(new Segment[0]);
        }
        // writeSegmentArray rejects zero and any ID that is not strictly above its predecessor, so
        // duplicates also fail here.
        MemorySegment slice = writeSegmentArray(baseArena, sortedNonzeroRawContextIds);
        return new LmdbAdjacencyContextCatalog(new Segment[] {
                new Segment(1L, sortedNonzeroRawContextIds.length, slice, true) });
    }

    /**
     * Appends one segment, written into the supplied arena, for contexts absent from all existing segments.
     */
    LmdbAdjacencyContextCatalog extend(LmdbAdjacencyArena targetArena, long[] sortedNewRawContextIds) {
        Objects.requireNonNull(targetArena, "targetArena");
        Objects.requireNonNull(sortedNewRawContextIds, "sortedNewRawContextIds");
        // Empty input returns this catalog itself, and the reference count stays as it is.
        if (sortedNewRawContextIds.length == 0) {
            return this;
        }
        // Checked against every existing segment before writing, so a rejected extension allocates
        // nothing in the target arena; repeats inside the new array fail in writeSegmentArray.
        for (long raw : sortedNewRawContextIds) {
            if (ordinalForRaw(raw) >= 0L) {
                throw new IllegalArgumentException("raw context already has an ordinal: " + raw);
            }
        }
        MemorySegment slice = writeSegmentArray(targetArena, sortedNewRawContextIds);
        Segment[] copy = Arrays.copyOf(segments, segments.length + 1);
        // The new segment begins at the current size, keeping ordinals contiguous. The result has
        // no parent reference or owned arena, so the caller keeps the target arena alive for as
        // long as the result is used.
        copy[segments.length] = new Segment(size, sortedNewRawContextIds.length, slice, false);
        return new LmdbAdjacencyContextCatalog(copy);
    }

    /**
     * Reserves memory for and publishes a new context extension in its own arena, charged as delta native memory and
     * Java metadata.
     */
    LmdbAdjacencyContextCatalog extend(LmdbAdjacencyMemoryAccount account, long regionBytes,
            long[] sortedNewRawContextIds) {
        return extend(account, regionBytes, sortedNewRawContextIds,
                LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
                LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
    }

    LmdbAdjacencyContextCatalog extend(LmdbAdjacencyMemoryAccount account, long regionBytes,
            long[] sortedNewRawContextIds, LmdbAdjacencyMemoryAccount.MemoryKind nativeKind,
            LmdbAdjacencyMemoryAccount.MemoryKind metadataKind) {
        Objects.requireNonNull(account, "account");
        Objects.requireNonNull(sortedNewRawContextIds, "sortedNewRawContextIds");
        Objects.requireNonNull(nativeKind, "nativeKind");
        Objects.requireNonNull(metadataKind, "metadataKind");
        // Returns this with one more reference, so the caller closes the result exactly as it
        // would close a newly built catalog.
        if (sortedNewRawContextIds.length == 0) {
            retain();
            return this;
        }
        // Validation runs before any reservation, so rejected input leaves the account unchanged.
        validateExtension(sortedNewRawContextIds);
        long byteLength = Math.multiplyExact((long) sortedNewRawContextIds.length, Long.BYTES);
        // The plan holds a single eight-byte-aligned allocation for the IDs, and its sealed
        // capacity is what gets charged as native memory.
        LmdbAdjacencyArenaSizingPlan plan = new LmdbAdjacencyArenaSizingPlan(regionBytes);
        plan.allocate(byteLength, Long.BYTES);
        plan.seal();
        LmdbAdjacencyMemoryAccount.Charge reservedNative = account.tryCharge(nativeKind,
                plan.capacityBytes());
        // tryCharge signals refusal with null, which is turned into
        // LmdbAdjacencyMemoryRefusedException.
        if (reservedNative == null) {
            throw new LmdbAdjacencyMemoryRefusedException("context extension reservation of "
                    + plan.capacityBytes() + " bytes refused");
        }
        // Metadata is modeled for the catalog with one more segment. Example: one existing segment
        // gives two, so 32 + arrayBytes(2, 8) + 2*48 = 32 + 32 + 96 = 160 bytes.
        long modeledMetadataBytes = modeledJavaBytes(segments.length + 1);
        LmdbAdjacencyMemoryAccount.Charge reservedMetadata = account.tryCharge(metadataKind,
                modeledMetadataBytes);
        if (reservedMetadata == null) {
            // The native charge is returned at once, so a refused metadata charge leaves nothing
            // reserved.
            reservedNative.close();
            throw new LmdbAdjacencyMemoryRefusedException("context extension metadata reservation of "
                    + modeledMetadataBytes + " bytes refused");
        }

        // These flags record what has been acquired, so the finally block undoes only those steps
        // when construction fails.
        LmdbAdjacencyArena extensionArena = null;
        boolean parentRetained = false;
        boolean success = false;
        try {
            extensionArena = new LmdbAdjacencyArena(plan);
            MemorySegment slice = writeSegmentArray(extensionArena, sortedNewRawContextIds);
            Segment[] copy = Arrays.copyOf(segments, segments.length + 1);
            copy[segments.length] = new Segment(size, sortedNewRawContextIds.length, slice, false);
            // The child shares this catalog's segments, so it takes a reference on this catalog,
            // and its own release passes that reference back.
            retain();
            parentRetained = true;
            LmdbAdjacencyContextCatalog extended = new LmdbAdjacencyContextCatalog(copy, this, extensionArena,
                    reservedNative, reservedMetadata);
            success = true;
            return extended;
        } finally {
            // On any failure the steps are undone in reverse: the parent reference, then the
            // arena, then both charges.
            if (!success) {
                if (parentRetained) {
                    release();
                }
                if (extensionArena != null) {
                    extensionArena.close();
                }
                reservedMetadata.close();
                reservedNative.close();
            }
        }
    }

    /** Reclassifies the exact native and modeled-Java charges owned directly by this catalog instance. */
    void reclassifyOwned(LmdbAdjacencyMemoryAccount.MemoryKind nativeKind,
            LmdbAdjacencyMemoryAccount.MemoryKind metadataKind) {
        if (nativeCharge != null) {
            nativeCharge.reclassify(nativeKind);
        }
        if (metadataCharge != null) {
            metadataCharge.reclassify(metadataKind);
        }
    }

    /**
     * Copies every non-dictionary-backed segment into the supplied arena; dictionary-backed segments are shared
     * unchanged. Returns this catalog when there are no extension segments.
     */
    LmdbAdjacencyContextCatalog copyExtensions(LmdbAdjacencyArena consolidationArena) {
        Objects.requireNonNull(consolidationArena, "consolidationArena");
        if (!hasExtensions()) {
            return this;
        }
        // The result references the consolidation arena's slices and any shared dictionary
        // segments, not this catalog, so the consolidation arena must outlive it.
        Segment[] copy = new Segment[segments.length];
        for (int i = 0; i < segments.length; i++) {
            Segment old = segments[i];
            if (old.dictionaryBacked) {
                copy[i] = old;
                continue;
            }
            // Each copied segment needs count*8 bytes in one eight-byte-aligned allocation, the
            // same size that extensionCopyPlan reserves for it.
            long byteLength = Math.multiplyExact(old.count, Long.BYTES);
            long ref = consolidationArena.allocateRef(byteLength, Long.BYTES);
            MemorySegment target = consolidationArena.slice(ref, byteLength);
            // The target slice is exactly as long as the source, so copyFrom transfers every raw
            // ID with no resizing.
            target.copyFrom(old.rawIds);
            copy[i] = new Segment(old.firstOrdinal, old.count, target, false);
        }
        return new LmdbAdjacencyContextCatalog(copy);
    }

    boolean hasExtensions() {
        for (Segment segment : segments) {
            if (!segment.dictionaryBacked) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds one allocation per extension segment, in the same order and with the same size and
     * alignment as copyExtensions uses, so an arena sized by this plan can hold the copy.
     */
    LmdbAdjacencyArenaSizingPlan extensionCopyPlan(long regionBytes) {
        LmdbAdjacencyArenaSizingPlan plan = new LmdbAdjacencyArenaSizingPlan(regionBytes);
        for (Segment segment : segments) {
            if (!segment.dictionaryBacked) {
                plan.allocate(Math.multiplyExact(segment.count, (long) Long.BYTES), Long.BYTES);
            }
        }
        plan.seal();
        return plan;
    }

    long modeledJavaBytes() {
        return modeledJavaBytes(segments.length);
    }

    /**
     * Sums the catalog object, the segment array with its header, and one estimate per segment.
     * Example: three segments give 32 + arrayBytes(3, 8) = 40 + 3*48 = 144, for 216 bytes.
     */
    private static long modeledJavaBytes(int segmentCount) {
        return Math.addExact(Math.addExact(CATALOG_OBJECT_BYTES, arrayBytes(segmentCount, Long.BYTES)),
                Math.multiplyExact((long) segmentCount, SEGMENT_OBJECT_BYTES));
    }

    @Override
    public long size() {
        return size;
    }

    @Override
    public long ordinalForRaw(long rawContext) {
        // Raw 0 is the default context and maps to ordinal 0 without any search.
        if (rawContext == 0L) {
            return 0L;
        }
        // Each segment costs one binary search. At most one segment can match, because both extend
        // methods reject IDs that already have an ordinal.
        for (Segment segment : segments) {
            long ordinal = segment.ordinalForRaw(rawContext);
            if (ordinal >= 0L) {
                return ordinal;
            }
        }
        return -1L;
    }

    @Override
    public long rawForOrdinal(long ordinal) {
        // Ordinal 0 maps back to raw 0, matching ordinalForRaw.
        if (ordinal == 0L) {
            return 0L;
        }
        if (ordinal < 0L || ordinal >= size) {
            throw new IllegalArgumentException("context ordinal out of range: " + ordinal);
        }
        // Example: segments (1, 3) and (4, 2) with ordinal 5: the first segment ends at 4, so it
        // is skipped; the second ends at 6, so the result is rawAt(5-4) = rawAt(1).
        for (Segment segment : segments) {
            if (ordinal < segment.firstOrdinal + segment.count) {
                return segment.rawAt(ordinal - segment.firstOrdinal);
            }
        }
        // Reached only if segments left a gap below size, which the constructor's contiguity check
        // prevents.
        throw new IllegalStateException("no segment contains ordinal " + ordinal);
    }

    int segmentCount() {
        return segments.length;
    }

    /**
     * The compare-and-set loop refuses to revive a catalog whose count has already reached zero,
     * even if another thread is releasing it at the same moment.
     */
    void retain() {
        long current;
        do {
            current = refs.get();
            if (current <= 0L) {
                throw new IllegalStateException("context catalog already released");
            }
        } while (!refs.compareAndSet(current, current + 1L));
    }

    /**
     * Whichever call brings the count to zero frees the owned arena and charges, then drops the
     * parent reference, which can release the parent chain in turn.
     */
    void release() {
        long remaining = refs.decrementAndGet();
        if (remaining < 0L) {
            throw new IllegalStateException("context catalog released more times than retained");
        }
        if (remaining == 0L) {
            if (ownedArena != null) {
                ownedArena.close();
            }
            if (metadataCharge != null) {
                metadataCharge.close();
            }
            if (nativeCharge != null) {
                nativeCharge.close();
            }
            if (retainedParent != null) {
                retainedParent.release();
            }
        }
    }

    /** Releases this handle. */
    @Override
    public void close() {
        release();
    }

    /**
     * Applies the same zero and strict-order checks as writeSegmentArray, plus the
     * existing-ordinal check, before the account-charging extend reserves any memory.
     */
    private void validateExtension(long[] sortedNewRawContextIds) {
        for (int i = 0; i < sortedNewRawContextIds.length; i++) {
            long raw = sortedNewRawContextIds[i];
            if (raw == 0L) {
                throw new IllegalArgumentException("raw context zero is always ordinal zero and is never stored");
            }
            if (i > 0 && Long.compareUnsigned(sortedNewRawContextIds[i - 1], raw) >= 0) {
                throw new IllegalArgumentException(
                        "raw context IDs must be strictly unsigned ascending within a segment");
            }
            if (ordinalForRaw(raw) >= 0L) {
                throw new IllegalArgumentException("raw context already has an ordinal: " + raw);
            }
        }
    }

    /**
     * Validates all IDs before allocating, then writes them into one eight-byte-aligned slice as
     * unsigned little-endian longs in the given order.
     */
    private static MemorySegment writeSegmentArray(LmdbAdjacencyArena arena, long[] sortedRawIds) {
        for (int i = 0; i < sortedRawIds.length; i++) {
            if (sortedRawIds[i] == 0L) {
                throw new IllegalArgumentException("raw context zero is always ordinal zero and is never stored");
            }
            if (i > 0 && Long.compareUnsigned(sortedRawIds[i - 1], sortedRawIds[i]) >= 0) {
                throw new IllegalArgumentException(
                        "raw context IDs must be strictly unsigned ascending within a segment");
            }
        }
        // The cast widens before multiplying, and multiplyExact throws instead of producing a
        // wrapped size.
        long byteLength = Math.multiplyExact(sortedRawIds.length, (long) Long.BYTES);
        long ref = arena.allocateRef(byteLength, Long.BYTES);
        MemorySegment slice = arena.slice(ref, byteLength);
        for (int i = 0; i < sortedRawIds.length; i++) {
            slice.set(LmdbAdjacencyArena.U64_LE, i * (long) Long.BYTES, sortedRawIds[i]);
        }
        return slice;
    }

    // Array header plus payload, rounded up to a multiple of eight bytes.
    private static long arrayBytes(long length, long width) {
        // Example: three longs give 16 + 24 = 40, which is already aligned; five ints give 16 + 20
        // = 36, which rounds up to 40.
        return (Math.addExact(16L, Math.multiplyExact(length, width)) + 7L) & ~7L;
    }
}
