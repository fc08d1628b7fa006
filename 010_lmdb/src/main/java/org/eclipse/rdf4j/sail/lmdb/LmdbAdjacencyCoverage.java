/*
 * Records which raw predicate IDs an adjacency world covers. The FULL singleton, marked by a null
 * array, covers every predicate, while selected instances hold a strictly ascending unsigned-order
 * ID array searched by binary search. The factory methods copy their input arrays, and
 * withAdditionalSelected merges further IDs into a new instance rather than changing the existing
 * one. FULL coverage has no array, so the selected-array accessors throw or return null for it.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import org.eclipse.rdf4j.model.IRI;

/**
 * Immutable predicate coverage for an adjacency world.
 * <p>
 * {@link #FULL} represents a whole-store build. A selective build keeps a strictly ascending unsigned-order raw
 * predicate-ID array. Configured IRIs absent from the dictionary are retained as unresolved.
 * </p>
 */
final class LmdbAdjacencyCoverage {

    /**
     * Built once and shared, so full() returns the same instance every time, and isFull is simply
     * a null check on the array.
     */
    private static final LmdbAdjacencyCoverage FULL = new LmdbAdjacencyCoverage(null, Set.of(), new long[0]);

    private final long[] selectedRawPredicateIds;
    private final Set<IRI> unresolvedConfiguredIris;
    /**
     * Every factory here creates this empty, and withAdditionalSelected carries it over unchanged.
     */
    private final long[] classifiedUnselectedRawPredicateIds;

    private LmdbAdjacencyCoverage(long[] selectedRawPredicateIds, Set<IRI> unresolvedConfiguredIris,
            long[] classifiedUnselectedRawPredicateIds) {
        this.selectedRawPredicateIds = selectedRawPredicateIds;
        this.unresolvedConfiguredIris = unresolvedConfiguredIris;
        this.classifiedUnselectedRawPredicateIds = classifiedUnselectedRawPredicateIds;
    }

    static LmdbAdjacencyCoverage full() {
        return FULL;
    }

    static LmdbAdjacencyCoverage selected(long[] sortedSelectedRawPredicateIds,
            Set<IRI> unresolvedConfiguredIris) {
        Objects.requireNonNull(sortedSelectedRawPredicateIds, "sortedSelectedRawPredicateIds");
        Objects.requireNonNull(unresolvedConfiguredIris, "unresolvedConfiguredIris");
        // Strict comparison rejects duplicates as well as out-of-order IDs, and it compares
        // unsigned to match the binary searches.
        for (int i = 1; i < sortedSelectedRawPredicateIds.length; i++) {
            if (Long.compareUnsigned(sortedSelectedRawPredicateIds[i - 1], sortedSelectedRawPredicateIds[i]) >= 0) {
                throw new IllegalArgumentException(
                        "selected raw predicate IDs must be strictly unsigned ascending");
            }
        }
        // Both inputs are copied, so later changes by the caller cannot affect this instance;
        // Set.copyOf also rejects null elements.
        return new LmdbAdjacencyCoverage(sortedSelectedRawPredicateIds.clone(),
                Set.copyOf(unresolvedConfiguredIris), new long[0]);
    }

    /** Selected coverage over a copy of one range of a sorted raw predicate-ID array. */
    static LmdbAdjacencyCoverage selectedRange(long[] sortedRawPredicateIds, int fromInclusive,
            int toExclusive) {
        // The range is bounds-checked but its ordering is not re-checked, so the source array must
        // already be strictly ascending in unsigned order.
        Objects.checkFromToIndex(fromInclusive, toExclusive, sortedRawPredicateIds.length);
        return new LmdbAdjacencyCoverage(
                java.util.Arrays.copyOfRange(sortedRawPredicateIds, fromInclusive, toExclusive), Set.of(),
                new long[0]);
    }

    boolean isFull() {
        return selectedRawPredicateIds == null;
    }

    boolean covers(long rawPredicateId) {
        if (selectedRawPredicateIds == null) {
            return true;
        }
        // A selected coverage with no IDs covers nothing.
        return unsignedBinarySearch(selectedRawPredicateIds, rawPredicateId) >= 0;
    }

    Set<IRI> unresolvedConfiguredIris() {
        return unresolvedConfiguredIris;
    }

    /** Returns a defensive copy; null for FULL. */
    long[] selectedRawPredicateIdsCopy() {
        return selectedRawPredicateIds == null ? null
                : java.util.Arrays.copyOf(selectedRawPredicateIds, selectedRawPredicateIds.length);
    }

    int selectedPredicateCount() {
        // Returns 0 for FULL as well as for an empty selection, so callers use isFull to tell the
        // two apart.
        return selectedRawPredicateIds == null ? 0 : selectedRawPredicateIds.length;
    }

    long selectedPredicateAt(int index) {
        if (selectedRawPredicateIds == null) {
            throw new IllegalStateException("FULL coverage has no selected-predicate array");
        }
        return selectedRawPredicateIds[index];
    }

    /** Returns the index of the first selected ID strictly greater than {@code rawPredicateId}. */
    int firstSelectedPredicateAfter(long rawPredicateId) {
        if (selectedRawPredicateIds == null) {
            throw new IllegalStateException("FULL coverage has no selected-predicate successor");
        }
        // Upper-bound search. Example: [2, 5, 9] with key 5: mid 1 holds 5, which is not greater,
        // so low becomes 2; mid 2 holds 9, so high becomes 2, and the result is index 2. A key at
        // or above the last ID returns the array length.
        int low = 0;
        int high = selectedRawPredicateIds.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (Long.compareUnsigned(selectedRawPredicateIds[middle], rawPredicateId) <= 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }

    LmdbAdjacencyCoverage withAdditionalSelected(long[] sortedAdditionalRawPredicateIds) {
        Objects.requireNonNull(sortedAdditionalRawPredicateIds, "sortedAdditionalRawPredicateIds");
        // FULL already covers everything, and an empty addition changes nothing, so both return
        // this unchanged.
        if (isFull() || sortedAdditionalRawPredicateIds.length == 0) {
            return this;
        }
        for (int i = 1; i < sortedAdditionalRawPredicateIds.length; i++) {
            if (Long.compareUnsigned(sortedAdditionalRawPredicateIds[i - 1],
                    sortedAdditionalRawPredicateIds[i]) >= 0) {
                throw new IllegalArgumentException(
                        "additional raw predicate IDs must be strictly unsigned ascending");
            }
        }
        // Sized for the worst case of no overlap; shared IDs are written once, and the copyOf trim
        // below drops the unused tail. Example: [3, 7] merged with [5, 7] yields 3, 5, 7, so four
        // slots are trimmed to three.
        long[] merged = new long[Math.addExact(selectedRawPredicateIds.length,
                sortedAdditionalRawPredicateIds.length)];
        int left = 0;
        int right = 0;
        int output = 0;
        while (left < selectedRawPredicateIds.length
                || right < sortedAdditionalRawPredicateIds.length) {
            long candidate;
            // The existing ID is taken when the additions are used up or the existing ID is
            // smaller in unsigned order.
            if (right >= sortedAdditionalRawPredicateIds.length
                    || (left < selectedRawPredicateIds.length && Long.compareUnsigned(
                            selectedRawPredicateIds[left], sortedAdditionalRawPredicateIds[right]) < 0)) {
                candidate = selectedRawPredicateIds[left++];
            } else if (left < selectedRawPredicateIds.length && Long.compareUnsigned(
                    selectedRawPredicateIds[left], sortedAdditionalRawPredicateIds[right]) == 0) {
                candidate = selectedRawPredicateIds[left++];
                right++;
            } else {
                candidate = sortedAdditionalRawPredicateIds[right++];
            }
            merged[output++] = candidate;
        }
        return new LmdbAdjacencyCoverage(Arrays.copyOf(merged, output), unresolvedConfiguredIris,
                classifiedUnselectedRawPredicateIds);
    }

    /**
     * Returns the matching index, or -1 when the key is absent; an empty array returns -1 at once.
     */
    private static int unsignedBinarySearch(long[] sorted, long key) {
        int low = 0;
        int high = sorted.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = Long.compareUnsigned(sorted[mid], key);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }
}
