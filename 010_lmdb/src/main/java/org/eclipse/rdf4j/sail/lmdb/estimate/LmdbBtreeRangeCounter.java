/*
 * Counts or estimates how many LMDB entries lie between two keys of one B+-tree by reading its
 * pages directly. Every entry point first descends from the root to a cursor for each bound, and
 * rangePlan turns the two cursors into two boundary leaf slices plus SiblingSpan subtrees lying
 * wholly between them. Exact paths (countEntriesExact, ExactWalker, and preparePlan while within
 * its leaf budget) visit every leaf involved, while larger ranges go to sampleSpans, which draws
 * weighted leaves from the spans, optionally filtered by a GroupMatcher. The results fill a
 * RangeCountResult with the estimate, hard bounds and reliability diagnostics. Page reads pass
 * through a per-call LocalPageCache in front of the shared LmdbPageCache, and every sampling seed
 * comes from samplingSeed, so repeated calls on the same range sample the same leaves.
 */
package org.eclipse.rdf4j.sail.lmdb.estimate;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

import org.eclipse.rdf4j.sail.lmdb.Varint;
import org.eclipse.rdf4j.sail.lmdb.util.GroupMatcher;

/**
 * Cardinality estimator for a key interval within one LMDB B+-tree.
 *
 * <p>
 * Small ranges are counted exactly from their leaf pages. Larger ranges are decomposed into sibling subtree spans
 * below the two boundary paths, which are sampled, or the complement of the range is sampled when it is smaller.
 * Estimates carry hard lower and upper bounds together with reliability and disagreement diagnostics.
 */
final class LmdbBtreeRangeCounter {

    /**
     * Upper size of rankPageCache; once it is reached the whole map is emptied before the next
     * page is stored, rather than evicting single pages.
     */
    private static final int RANK_PAGE_CACHE_LIMIT = 256;

    /**
     * Largest number of leaf pages, boundary leaves included, that preparePlan measures one by one
     * before it falls back to sampling; every tunable below is read once at class load from a
     * system property and clamped to the range given.
     */
    private static final int EXACT_RANGE_LEAF_BUDGET = property("exactLeafBudget", 32, 1, 65_536);
    /**
     * Probe budgets for the matcher-free physical sample, chosen by physicalBudget according to
     * whether the database is DUPSORT.
     */
    private static final int PHYSICAL_SAMPLE_BUDGET = property("physicalProbeBudget", 32, 1, 65_536);
    private static final int DUPSORT_PHYSICAL_SAMPLE_BUDGET = property("dupSortPhysicalProbeBudget", 64, 1, 65_536);
    /**
     * Budgets for the second physical sample drawn when the first is judged difficult;
     * samplePhysicalWithConditionalEvidence uses the larger of this and the primary budget.
     */
    private static final int PHYSICAL_CONFIRMATION_BUDGET = property("physicalConfirmationBudget", 64, 1, 65_536);
    private static final int DUPSORT_PHYSICAL_CONFIRMATION_BUDGET = property("dupSortPhysicalConfirmationBudget",
            128, 1, 65_536);
    /**
     * Budget of the first matcher sample in estimateResidual; residualPilotBudget doubles it for
     * DUPSORT databases, capped at the rare tier.
     */
    private static final int RESIDUAL_PILOT_BUDGET = property("residualPilotBudget", 16, 1, 65_536);
    /**
     * Final residual budget tiers, picked from the pilot's match ratio by chooseResidualBudget and
     * stepped up one tier at a time by nextResidualBudget; the rare tier is the ceiling.
     */
    private static final int RESIDUAL_COMMON_BUDGET = property("residualCommonBudget", 32, 1, 65_536);
    private static final int RESIDUAL_MODERATE_BUDGET = property("residualModerateBudget", 64, 1, 65_536);
    private static final int RESIDUAL_SELECTIVE_BUDGET = property("residualSelectiveBudget", 128, 1, 65_536);
    private static final int RESIDUAL_RARE_BUDGET = property("residualRareBudget", 256, 1, 65_536);
    /**
     * Ceiling on the table size that localCacheCapacity requests for a LocalPageCache.
     */
    private static final int MAX_LOCAL_PAGE_CACHE = property("localPageCacheEntries", 4096, 64, 1_048_576);

    /**
     * The complement of a range is sampled only when its modeled leaf mass is below this fraction
     * of the direct range's modeled mass.
     */
    private static final double COMPLEMENT_RATIO = doubleProperty("complementRatio", 0.70, 0.05, 0.95);
    /**
     * Thresholds used by assessReliability: a minimum effective sample size, the minimum share of
     * probes that the effective size must reach, and the minimum share of probes that must land on
     * distinct leaves.
     */
    private static final double MIN_EFFECTIVE_SAMPLE_SIZE = doubleProperty("minEffectiveSampleSize", 8.0, 1.0, 65_536.0);
    private static final double MIN_EFFECTIVE_SAMPLE_FRACTION = doubleProperty("minEffectiveSampleFraction", 0.25, 0.01,
            1.0);
    private static final double MIN_UNIQUE_SAMPLE_FRACTION = doubleProperty("minUniqueSampleFraction", 0.50, 0.01, 1.0);
    /**
     * When sampled leaves carry less than this share of the estimated mass, assessReliability
     * never marks the sample difficult, because the exactly measured part dominates.
     */
    private static final double MIN_UNCERTAIN_MASS_FRACTION = doubleProperty("minUncertainMassFraction", 0.05, 0.0, 1.0);
    /**
     * Relative standard error limits for physical totals and for matcher ratios; a sample above
     * its limit is marked difficult.
     */
    private static final double MAX_PHYSICAL_RELATIVE_STANDARD_ERROR = doubleProperty("maxPhysicalRelativeError", 0.40,
            0.01, 4.0);
    private static final double MAX_RESIDUAL_RELATIVE_STANDARD_ERROR = doubleProperty("maxResidualRelativeError", 0.60,
            0.01, 8.0);
    /**
     * Largest acceptable multiplicative disagreement between two estimates of one quantity; its
     * square is the level at which chooseResidualBudget jumps to the rare budget and
     * estimateResidual recommends secondary evidence.
     */
    private static final double MAX_STREAM_DISAGREEMENT = doubleProperty("maxStreamDisagreement", 2.50, 1.01, 100.0);
    /**
     * Disagreement allowed between the ratio and direct residual predictions before assessment
     * marks the sample difficult and robustResidualBlend starts mixing the two.
     */
    private static final double MAX_DIRECT_RATIO_DISAGREEMENT = doubleProperty("maxDirectRatioDisagreement", 3.00, 1.01,
            100.0);

    /**
     * Folded into every sampling seed, so a different value gives different but still
     * deterministic probe positions.
     */
    private static final long SAMPLER_VERSION = 5498125771510862900L;

    /**
     * Stream tags are XORed into the range seed before mixing, so each sampling pass (physical,
     * physical confirmation, complement sides, residual pilot, final and confirmation) gets its
     * own coordinate sequence for the same range.
     */
    private static final int STREAM_PHYSICAL = 0x11;
    private static final int STREAM_PHYSICAL_CONFIRM = 0x12;
    private static final int STREAM_COMPLEMENT_LEFT = 0x21;
    private static final int STREAM_COMPLEMENT_RIGHT = 0x22;
    private static final int STREAM_RESIDUAL_PILOT = 0x31;
    private static final int STREAM_RESIDUAL_FINAL = 0x32;
    private static final int STREAM_RESIDUAL_CONFIRM = 0x33;

    /**
     * Sentinel marking an unused slot in the open-addressing tables below, so this value is
     * reserved and never used as a page key.
     */
    private static final long EMPTY_PAGE = Long.MIN_VALUE;

    private final LmdbDataFile dataFile;
    private final LmdbMeta meta;
    private final LmdbPageCache sharedCache;
    /**
     * Mixed into samplingSeed so the same key range in different databases leads to different
     * probe positions.
     */
    private final long databaseIdentity;
    /**
     * Pages read by estimateRankFraction, kept across calls on this instance and separate from
     * both the shared cache and the per-call local caches.
     */
    private final Map<Long, LmdbPage> rankPageCache = new HashMap<>();

    /**
     * Builds a counter around a new LmdbPageCache(0, 0) and database identity zero, so sampling
     * seeds then depend only on the database header fields and the keys.
     */
    LmdbBtreeRangeCounter(LmdbDataFile dataFile, LmdbMeta meta) {
        this(dataFile, meta, new LmdbPageCache(0, 0), 0L);
    }

    LmdbBtreeRangeCounter(LmdbDataFile dataFile, LmdbMeta meta, LmdbPageCache sharedCache, long databaseIdentity) {
        this.dataFile = dataFile;
        this.meta = meta;
        this.sharedCache = sharedCache;
        this.databaseIdentity = databaseIdentity;
    }

    /**
     * Counts the entries between two bounds by visiting leaves, where a null key means that side
     * is unbounded. It seeks both bounds, plans the range, then adds the boundary slices and every
     * subtree in the spans. The result carries page-read statistics, and null is returned for
     * databases with any flags set.
     */
    LmdbPageCardinalityEstimator.ExactCount countEntriesExact(
            LmdbDb db,
            byte[] minKey,
            int minKeyLength,
            boolean minInclusive,
            byte[] maxKey,
            int maxKeyLength,
            boolean maxInclusive,
            BooleanSupplier cancelled) throws IOException {
        // Cancellation is checked before validation or any read, and again per branch level while
        // seeking and per subtree while counting.
        checkCancelled(cancelled);
        validateExactBounds(minKey, minKeyLength, maxKey, maxKeyLength);
        RangeCountResult work = new RangeCountResult();
        // A null or empty database counts zero without reading pages; validateDatabase runs only
        // afterwards, so empty metadata is never rejected.
        if (db == null || db.isEmpty()) {
            return new LmdbPageCardinalityEstimator.ExactCount(0L, exactWork(work, 0L));
        }
        validateDatabase(db);
        // Exact counts are only supported for databases without any flags.
        if (db.flags() != 0) {
            return null;
        }
        // With both sides unbounded the header's entry count is the answer and no page is read.
        if (minKey == null && maxKey == null) {
            return new LmdbPageCardinalityEstimator.ExactCount(db.entries(), exactWork(work, 0L));
        }
        // One local cache serves both seeks and the subtree walk, so the root and the shared upper
        // branch pages are read only once.
        LocalPageCache localPages = new LocalPageCache(localCacheCapacity(db.depth()));
        // The lower seek passes !minInclusive as strictUpperBound, so an exclusive lower bound
        // that hits a key exactly steps past it; the upper seek passes maxInclusive, so an
        // inclusive upper bound moves past an equal key. Afterwards lower.leafIndex is the first
        // included position and upper.leafIndex the first excluded one.
        SeekCursor lower = seekExact(db, minKey, minKeyLength, !minInclusive, false, localPages, work, cancelled);
        SeekCursor upper = seekExact(db, maxKey, maxKeyLength, maxInclusive, true, localPages, work, cancelled);
        RangePlan range = rangePlan(lower, upper);
        if (range.empty) {
            return new LmdbPageCardinalityEstimator.ExactCount(0L, exactWork(work, 0L));
        }
        // When both cursors sit on the outermost edges of the tree the range is the whole
        // database, and the header count avoids walking it.
        if (coversWholeDatabase(lower, upper)) {
            return new LmdbPageCardinalityEstimator.ExactCount(db.entries(), exactWork(work, 0L));
        }
        long total;
        // Within one leaf the count is the index difference, e.g. lower 3 and upper 10 select keys
        // 3 to 9, which is 7.
        if (range.sameLeaf) {
            total = upper.leafIndex - lower.leafIndex;
        } else {
            // Across leaves the count is the tail of the lower leaf plus the head of the upper
            // leaf, e.g. a 40-key lower leaf at index 35 gives 5, and an upper index 7 adds 7.
            // Every subtree named by the spans is then counted whole, and addExact turns a long
            // overflow into an IOException.
            total = (long) lower.leafPage.numKeys - lower.leafIndex + upper.leafIndex;
            for (SiblingSpan span : range.spans) {
                for (int child = span.fromInclusive; child < span.toExclusive; child++) {
                    total = addExact(
                            total,
                            countSubtreeExact(
                                    branchChildPage(span.parent, child),
                                    span.remainingBranchLevels,
                                    localPages,
                                    work,
                                    cancelled));
                }
            }
        }
        return new LmdbPageCardinalityEstimator.ExactCount(total, exactWork(work, 0L));
    }

    /**
     * Validates the bounds and field count, then hands the walk to an ExactWalker that reports
     * runs of consecutive keys sharing their first varintFields fields. A null or empty database
     * still yields a walker, one that reports nothing, while a database with any flags set yields
     * null.
     */
    LmdbPageCardinalityEstimator.ExactPrefixCursor prefixRunsExact(
            LmdbDb db,
            byte[] minKey,
            int minKeyLength,
            boolean minInclusive,
            byte[] maxKey,
            int maxKeyLength,
            boolean maxInclusive,
            int varintFields,
            BooleanSupplier cancelled)
            throws IOException {
        checkCancelled(cancelled);
        validateExactBounds(minKey, minKeyLength, maxKey, maxKeyLength);
        // A prefix covers one to four varint fields; other counts are rejected before any page is
        // read.
        if (varintFields < 1 || varintFields > 4) {
            throw new IllegalArgumentException("A statement prefix must contain one to four fields");
        }
        // Database validation applies only to non-empty databases; the walker itself handles null
        // and empty ones.
        if (db != null && !db.isEmpty()) {
            validateDatabase(db);
            // Exact prefix walks are only supported for databases without any flags.
            if (db.flags() != 0) {
                return null;
            }
        }
        return new ExactWalker(
                db,
                minKey,
                minKeyLength,
                minInclusive,
                maxKey,
                maxKeyLength,
                maxInclusive,
                varintFields,
                cancelled);
    }

    /**
     * Counts all entries below one subtree root, where remainingBranchLevels is the number of
     * branch levels still below pgno. At zero, pgno is a leaf whose count comes from
     * readLeafEntryCount, which may need only the page header. A non-branch or empty page found
     * where a branch is expected means the tree disagrees with the span's depth, and that is
     * reported as an IOException.
     */
    private long countSubtreeExact(
            long pgno,
            int remainingBranchLevels,
            LocalPageCache localPages,
            RangeCountResult work,
            BooleanSupplier cancelled) throws IOException {
        checkCancelled(cancelled);
        if (remainingBranchLevels == 0) {
            return readLeafEntryCount(pgno, localPages, work);
        }
        LmdbPage branch = readPage(pgno, localPages, work);
        if (!branch.isBranch() || branch.numKeys == 0) {
            throw new IOException("Invalid branch in exact range on page " + pgno);
        }
        long total = 0L;
        for (int child = 0; child < branch.numKeys; child++) {
            total = addExact(
                    total,
                    countSubtreeExact(
                            branchChildPage(branch, child),
                            remainingBranchLevels - 1,
                            localPages,
                            work,
                            cancelled));
        }
        return total;
    }

    /**
     * Descends from the root to the leaf that holds key, recording one BranchFrame per branch
     * level, and returns the leaf and position. A null key goes to the leftmost leaf at index 0,
     * or with unboundedChildAtEnd to the rightmost leaf at its end. Unlike seekRaw it checks the
     * descent against db.depth() at every level.
     */
    private SeekCursor seekExact(
            LmdbDb db,
            byte[] key,
            int keyLength,
            boolean strictUpperBound,
            boolean unboundedChildAtEnd,
            LocalPageCache localPages,
            RangeCountResult work,
            BooleanSupplier cancelled) throws IOException {
        List<BranchFrame> branchPath = new ArrayList<>(Math.max(0, db.depth() - 1));
        LmdbPage page = readPage(db.rootPgno(), localPages, work);
        while (page.isBranch()) {
            checkCancelled(cancelled);
            // A branch page found once depth-1 frames are already recorded means the tree is
            // deeper than its metadata says; the check also bounds the loop on a cyclic page
            // chain.
            if (page.numKeys == 0 || branchPath.size() >= db.depth() - 1) {
                throw new IOException("Invalid exact B-tree depth/branch on page " + page.expectedPgno);
            }
            int childIndex;
            if (key == null) {
                childIndex = unboundedChildAtEnd ? page.numKeys - 1 : 0;
            } else {
                // An exact match on a separator descends into that child, a search that runs past
                // the last separator takes the last child, and otherwise the child before the
                // insertion point is taken. For example, insertion point 2 without an exact match
                // descends into child 1. Index 0 of a branch is never compared, so the insertion
                // point is at least 1 and the child index is never negative.
                SearchResult search = findFirstGreaterOrEqual(page, key, keyLength, false, db.flags());
                childIndex = search.index >= page.numKeys ? page.numKeys - 1
                        : (search.exact ? search.index : search.index - 1);
            }
            branchPath.add(new BranchFrame(page, childIndex));
            page = readPage(branchChildPage(page, childIndex), localPages, work);
        }
        ensureOuterLeaf(page);
        // A leaf must lie exactly depth-1 branch levels below the root, or the walk and the
        // metadata disagree.
        if (branchPath.size() != db.depth() - 1) {
            throw new IOException(
                    "Exact leaf depth disagrees with database metadata on page " + page.expectedPgno);
        }
        int leafIndex;
        if (key == null) {
            // An unbounded lower side starts at index 0, and an unbounded upper side ends at
            // numKeys, one past the last key.
            leafIndex = unboundedChildAtEnd ? page.numKeys : 0;
        } else {
            SearchResult search = findFirstGreaterOrEqual(page, key, keyLength, true, db.flags());
            // With strictUpperBound and an exact match the index moves one past the equal key,
            // turning the position into an exclusive end.
            leafIndex = search.index + (strictUpperBound && search.exact ? 1 : 0);
        }
        return new SeekCursor(page, leafIndex, branchPath);
    }

    /**
     * A null bound means unbounded and must come with length zero, which is reported as an
     * IllegalArgumentException; a non-null bound is checked by validateKey and reported as an
     * IOException.
     */
    private void validateExactBounds(byte[] minKey, int minKeyLength, byte[] maxKey, int maxKeyLength)
            throws IOException {
        if (minKey != null) {
            validateKey(minKey, minKeyLength, "lower");
        } else if (minKeyLength != 0) {
            throw new IllegalArgumentException("An unbounded lower key has zero length");
        }
        if (maxKey != null) {
            validateKey(maxKey, maxKeyLength, "upper");
        } else if (maxKeyLength != 0) {
            throw new IllegalArgumentException("An unbounded upper key has zero length");
        }
    }

    /**
     * Throws the unchecked CancellationException, so it passes through the IOException-only
     * signatures of every caller; it is static so callers outside this class can share it.
     */
    static void checkCancelled(BooleanSupplier cancelled) {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException("Exact LMDB index walk cancelled");
        }
    }

    /**
     * Exact counts must never wrap silently; an overflow past Long.MAX_VALUE becomes an
     * IOException with the ArithmeticException as its cause.
     */
    private static long addExact(long left, long right) throws IOException {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException overflow) {
            throw new IOException("Exact LMDB key cardinality exceeds a signed long", overflow);
        }
    }

    /**
     * Copies the page counters of a RangeCountResult into an ExactWork; plain counts pass zero
     * varint prefixes, and the walker passes its own decode count.
     */
    private static LmdbPageCardinalityEstimator.ExactWork exactWork(
            RangeCountResult stats,
            long varintPrefixesDecoded) {
        return new LmdbPageCardinalityEstimator.ExactWork(
                stats.branchPagesRead,
                stats.leafPagesRead,
                stats.headerOnlyReads,
                varintPrefixesDecoded,
                stats.pageCacheHits);
    }

    /**
     * Cursor that yields PrefixRun objects in key order. Its state is the current leaf, the next
     * unreported index and the branch path to that leaf; it stops at the upper cursor's leaf and
     * exclusive index. Each walker has its own page cache and statistics.
     */
    private final class ExactWalker implements LmdbPageCardinalityEstimator.ExactPrefixCursor {

        private final BooleanSupplier cancelled;
        private final int fields;
        private final int depth;
        private final LocalPageCache pages;
        private final RangeCountResult work = new RangeCountResult();
        private final List<BranchFrame> path = new ArrayList<>();
        /**
         * The leaf and the index of the next key not yet reported; index may reach the leaf's end
         * before hasSelectedKey moves on.
         */
        private LmdbPage leaf;
        private int index;
        /**
         * Page number of the upper cursor's leaf; together with finalIndex it marks the exclusive
         * end of the walk.
         */
        private long finalLeaf;
        private int finalIndex;
        /**
         * Number of prefixLength calls, reported through work().
         */
        private long prefixesDecoded;
        private boolean finished;

        /**
         * For a null database depth is zero and the cache is sized as for depth two; a null or
         * empty database finishes immediately without any seek.
         */
        private ExactWalker(
                LmdbDb db,
                byte[] minKey,
                int minKeyLength,
                boolean minInclusive,
                byte[] maxKey,
                int maxKeyLength,
                boolean maxInclusive,
                int fields,
                BooleanSupplier cancelled) throws IOException {
            this.cancelled = cancelled;
            this.fields = fields;
            this.depth = db == null ? 0 : db.depth();
            pages = new LocalPageCache(localCacheCapacity(db == null ? 0 : db.depth()));
            if (db == null || db.isEmpty()) {
                finished = true;
                return;
            }
            SeekCursor lower = seekExact(
                    db,
                    minKey,
                    minKeyLength,
                    !minInclusive,
                    false,
                    pages,
                    work,
                    cancelled);
            SeekCursor upper = seekExact(
                    db,
                    maxKey,
                    maxKeyLength,
                    maxInclusive,
                    true,
                    pages,
                    work,
                    cancelled);
            RangePlan range = rangePlan(lower, upper);
            // An empty range finishes the walker at once; the cursor fields are still set, but
            // hasSelectedKey never reads them.
            finished = range.empty;
            leaf = lower.leafPage;
            index = lower.leafIndex;
            // The walk starts on the lower cursor's branch path, which advanceLeaf then edits in
            // place as it moves right.
            path.addAll(lower.branchPath);
            finalLeaf = upper.leafPage.expectedPgno;
            finalIndex = upper.leafIndex;
        }

        /**
         * Returns one run: the full bytes of its first key and the count of consecutive selected
         * keys whose first fields varints equal that key's, possibly across several leaves.
         * Returns null once the range is exhausted.
         */
        @Override
        public LmdbPageCardinalityEstimator.PrefixRun next() throws IOException {
            checkCancelled(cancelled);
            if (!hasSelectedKey()) {
                return null;
            }
            // The first key is copied out of the page before the walk, because the loop below may
            // move to later leaves.
            int firstNode = leaf.nodeOffset(index);
            int firstKeyLength = leaf.keySizeAt(firstNode);
            byte[] firstKey = new byte[firstKeyLength];
            int keyOffset = leaf.keyOffsetAt(firstNode);
            ByteBuffer buffer = leaf.buffer.duplicate();
            buffer.position(keyOffset);
            buffer.get(firstKey);
            int prefixLength = prefixLength(leaf, index);
            byte[] prefix = Arrays.copyOf(firstKey, prefixLength);
            long count = 0L;
            // If the last selected key of this leaf still has the prefix, every key from index to
            // there has it too, because keys with equal leading bytes are adjacent in order. The
            // whole remainder is then added and hasSelectedKey moves to the next leaf, where the
            // loop goes on only if that leaf starts with the prefix. Otherwise the run ends inside
            // this leaf and runEnd finds where.
            while (hasSelectedKey() && samePrefix(index, prefix)) {
                int currentEnd = selectedEnd();
                if (samePrefix(currentEnd - 1, prefix)) {
                    count = addExact(count, currentEnd - index);
                    index = currentEnd;
                    continue;
                }
                int runEnd = runEnd(prefix, currentEnd);
                count = addExact(count, runEnd - index);
                index = runEnd;
                break;
            }
            return new LmdbPageCardinalityEstimator.PrefixRun(firstKey, count);
        }

        /**
         * Returns the first index in [index+1, limit] whose key lacks the prefix, given that the
         * key at index has it. It gallops with doubling steps, then binary-searches between the
         * last match and the first miss. Example: index 0, limit 100, matches at 0 to 12: probes
         * 1, 2, 4 and 8 match and 16 misses, then the search checks 12, 14 and 13 and returns 13.
         */
        private int runEnd(byte[] prefix, int limit) throws IOException {
            int low = index + 1;
            if (low >= limit || !samePrefix(low, prefix)) {
                return low;
            }
            int step = 1;
            int probe = low + 1;
            while (probe < limit && samePrefix(probe, prefix)) {
                low = probe;
                // The step is capped at limit - low, so a probe never passes limit.
                step = Math.min(limit - low, step * 2);
                probe = low + step;
            }
            // high is the first probe known to miss, or limit if the gallop reached it.
            int high = Math.min(probe, limit);
            while (low + 1 < high) {
                int middle = low + ((high - low) / 2);
                if (samePrefix(middle, prefix)) {
                    low = middle;
                } else {
                    high = middle;
                }
            }
            return high;
        }

        /**
         * Byte length of a key's first fields varints, each length read from its first byte with
         * Varint.firstToLength; e.g. fields of 1 and 3 bytes give 4. Each call checks
         * cancellation, so long runs of comparisons stay interruptible, and a key too short for
         * its fields is reported as an IOException.
         */
        private int prefixLength(LmdbPage page, int logicalIndex) throws IOException {
            checkCancelled(cancelled);
            prefixesDecoded++;
            int node = page.nodeOffset(logicalIndex);
            int keyOffset = page.keyOffsetAt(node);
            int keyLength = page.keySizeAt(node);
            int prefixLength = 0;
            for (int field = 0; field < fields; field++) {
                if (prefixLength >= keyLength) {
                    throw new IOException("Truncated statement prefix on page " + page.expectedPgno);
                }
                int encodedLength = Varint.firstToLength(page.buffer.get(keyOffset + prefixLength));
                prefixLength += encodedLength;
                if (prefixLength > keyLength) {
                    throw new IOException("Truncated statement Varint on page " + page.expectedPgno);
                }
            }
            return prefixLength;
        }

        /**
         * Keys whose prefixes differ in length cannot match; otherwise the prefix bytes are
         * compared in place in the current leaf without copying.
         */
        private boolean samePrefix(int logicalIndex, byte[] prefix) throws IOException {
            if (prefixLength(leaf, logicalIndex) != prefix.length) {
                return false;
            }
            int keyOffset = leaf.keyOffsetAt(leaf.nodeOffset(logicalIndex));
            for (int i = 0; i < prefix.length; i++) {
                if (leaf.buffer.get(keyOffset + i) != prefix[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Exclusive end of the selected keys in the current leaf: finalIndex on the final leaf,
         * the whole leaf elsewhere.
         */
        private int selectedEnd() {
            return leaf.expectedPgno == finalLeaf ? finalIndex : leaf.numKeys;
        }

        /**
         * Moves past leaves whose selected keys are used up, finishing once the final leaf is
         * exhausted; it returns whether a key remains at leaf and index.
         */
        private boolean hasSelectedKey() throws IOException {
            while (!finished && index >= selectedEnd()) {
                checkCancelled(cancelled);
                if (leaf.expectedPgno == finalLeaf) {
                    finished = true;
                    break;
                }
                advanceLeaf();
            }
            return !finished;
        }

        /**
         * Moves to the next leaf to the right. It climbs the path from the deepest frame to the
         * first one with an unvisited child, replaces that frame, drops the deeper frames and
         * descends leftmost, rebuilding the path. For example, from [root child 2, B child 7] with
         * B holding 8 children it moves to root child 3, then to child 0 of each lower level.
         * Running off the root's last child finishes the walk.
         */
        private void advanceLeaf() throws IOException {
            for (int branchIndex = path.size() - 1; branchIndex >= 0; branchIndex--) {
                BranchFrame frame = path.get(branchIndex);
                int nextChild = frame.childIndex + 1;
                if (nextChild < frame.page.numKeys) {
                    path.set(branchIndex, new BranchFrame(frame.page, nextChild));
                    path.subList(branchIndex + 1, path.size()).clear();
                    LmdbPage descendant = readPage(branchChildPage(frame.page, nextChild), pages, work);
                    while (descendant.isBranch()) {
                        checkCancelled(cancelled);
                        // The same depth guard as seekExact: a rebuilt path must not grow past
                        // depth-1 frames and must end at a leaf exactly there.
                        if (descendant.numKeys == 0 || path.size() >= depth - 1) {
                            throw new IOException("Empty branch in exact prefix walk on page "
                                    + descendant.expectedPgno);
                        }
                        path.add(new BranchFrame(descendant, 0));
                        descendant = readPage(branchChildPage(descendant, 0), pages, work);
                    }
                    ensureOuterLeaf(descendant);
                    if (path.size() != depth - 1) {
                        throw new IOException("Exact prefix leaf depth disagrees with database metadata");
                    }
                    leaf = descendant;
                    index = 0;
                    return;
                }
            }
            finished = true;
        }

        @Override
        public LmdbPageCardinalityEstimator.ExactWork work() {
            return exactWork(work, prefixesDecoded);
        }

        /**
         * Marks the walker finished so next() returns null, and drops the leaf and path
         * references.
         */
        @Override
        public void close() {
            finished = true;
            leaf = null;
            path.clear();
        }
    }

    /**
     * Estimates where minKey falls in key order as a fraction of the tree, assuming equal-sized
     * subtrees under every branch. Each branch level adds childIndex/numKeys times the product of
     * 1/numKeys of the levels above, and the leaf adds its insertion index the same way. It reads
     * through rankPageCache, not the shared or local caches, and records no statistics.
     */
    double estimateRankFraction(LmdbDb db, byte[] minKey, int minKeyLength) throws IOException {
        if (db.isEmpty()) {
            return 0.0;
        }
        LmdbPage page = rankPage(db.rootPgno());
        double fraction = 0.0;
        double scale = 1.0;
        while (page.isBranch()) {
            if (page.numKeys == 0) {
                throw new IOException("Corrupt branch page with zero keys: " + page.expectedPgno);
            }
            SearchResult search = findFirstGreaterOrEqual(page, minKey, minKeyLength, false, db.flags());
            int childIndex;
            if (search.index >= page.numKeys) {
                childIndex = page.numKeys - 1;
            } else {
                childIndex = search.index;
                if (!search.exact) {
                    childIndex--;
                }
            }
            if (childIndex < 0 || childIndex >= page.numKeys) {
                throw new IOException(
                        "Corrupt branch descent index " + childIndex + " for page " + page.expectedPgno);
            }
            // Example: child 2 of a 4-key root adds 0.5 and leaves scale 0.25, child 1 of an 8-key
            // branch adds 0.03125, and index 4 in a 10-key leaf adds 0.0125, giving 0.54375.
            fraction += scale * childIndex / page.numKeys;
            scale /= page.numKeys;
            page = rankPage(page.branchPgnoAt(page.nodeOffset(childIndex)));
        }
        if (!page.isLeaf() && !page.isLeaf2()) {
            throw new IOException(
                    "Expected leaf page, found flags=" + page.flags + " on page " + page.expectedPgno);
        }
        if (page.numKeys > 0) {
            SearchResult search = findFirstGreaterOrEqual(page, minKey, minKeyLength, true, db.flags());
            // The insertion index may equal numKeys when minKey is past every key of the leaf; the
            // final clamp keeps the result in [0, 1].
            int childIndex = Math.max(0, Math.min(search.index, page.numKeys));
            fraction += scale * childIndex / page.numKeys;
        }
        return Math.max(0.0, Math.min(1.0, fraction));
    }

    /**
     * Reads directly from dataFile; when the cache is full it is cleared in one step, so memory
     * stays bounded by RANK_PAGE_CACHE_LIMIT pages.
     */
    private LmdbPage rankPage(long pgno) throws IOException {
        LmdbPage cached = rankPageCache.get(pgno);
        if (cached != null) {
            return cached;
        }
        LmdbPage page = dataFile.readPage(pgno, meta);
        if (rankPageCache.size() >= RANK_PAGE_CACHE_LIMIT) {
            rankPageCache.clear();
        }
        rankPageCache.put(pgno, page);
        return page;
    }

    /**
     * Treats a present matcher as filtering one residual field and no matcher as none.
     */
    RangeCountResult estimateRange(
            LmdbDb db,
            byte[] minKey,
            int minKeyLength,
            byte[] maxKey,
            int maxKeyLength,
            GroupMatcher matcher) throws IOException {
        return estimateRange(
                db,
                minKey,
                minKeyLength,
                maxKey,
                maxKeyLength,
                matcher,
                matcher == null ? 0 : 1);
    }

    /**
     * Estimates the entries in [minKey, maxKey], both inclusive and both required, optionally
     * counting only keys the matcher accepts. It handles the empty and whole-database cases first,
     * measures the boundary leaves exactly, counts exactly when the leaves fit the exact budget,
     * and otherwise samples with or without the matcher. The estimate is finally clamped into the
     * hard bounds recorded on the result.
     */
    RangeCountResult estimateRange(
            LmdbDb db,
            byte[] minKey,
            int minKeyLength,
            byte[] maxKey,
            int maxKeyLength,
            GroupMatcher matcher,
            int residualFieldCount) throws IOException {
        RangeCountResult result = new RangeCountResult();

        if (db.isEmpty()) {
            result.entries = 0L;
            markExact(result, RangeCountResult.Mode.EXACT_EMPTY);
            return result;
        }

        validateDatabase(db);
        validateKey(minKey, minKeyLength, "minimum");
        validateKey(maxKey, maxKeyLength, "maximum");
        // Until narrowed, the only upper bound is the database's total entry count.
        result.hardUpperBound = db.entries();

        boolean duplicateDatabase = db.isDupSort();
        LocalPageCache localPages = new LocalPageCache(localCacheCapacity(db.depth()));

        // The minimum seek is non-strict, so it lands on the first key at or above minKey; the
        // maximum seek is strict, so it steps past a key equal to maxKey and both ends are
        // inclusive.
        SeekCursor minimum = seekRaw(db, minKey, minKeyLength, false, localPages, result);
        SeekCursor maximum = seekRaw(db, maxKey, maxKeyLength, true, localPages, result);
        RangePlan plan = rangePlan(minimum, maximum);

        if (plan.empty) {
            result.entries = 0L;
            markExact(result, RangeCountResult.Mode.EXACT_EMPTY);
            return result;
        }
        // The whole-database shortcut applies only without a matcher, because a matcher may reject
        // some entries.
        if (matcher == null && coversWholeDatabase(minimum, maximum)) {
            result.entries = db.entries();
            markExact(result, RangeCountResult.Mode.EXACT_WHOLE_DATABASE);
            return result;
        }

        // One measurement cache is shared by preparePlan and every residual sampling pass, so a
        // leaf scanned with the matcher is not scanned again.
        LeafMeasurementCache matcherMeasurements = new LeafMeasurementCache(maxMeasurementCapacity());
        PreparedPlan prepared = preparePlan(
                plan,
                matcher,
                duplicateDatabase,
                matcherMeasurements,
                localPages,
                result);
        // The boundary slices are measured exactly, so their matched count is a hard lower bound.
        result.hardLowerBound = prepared.boundary.matchedEntries;

        if (prepared.exact) {
            // An exact measurement is still capped at the header count; the mode records whether
            // the range was one leaf or a small multi-leaf range.
            result.entries = Math.min(db.entries(), prepared.exactMeasurement.matchedEntries);
            markExact(
                    result,
                    plan.sameLeaf
                            ? RangeCountResult.Mode.EXACT_SAME_LEAF
                            : RangeCountResult.Mode.EXACT_SMALL_RANGE);
            return result;
        }

        long estimate = matcher == null
                ? estimateMatcherFree(
                        db,
                        plan,
                        prepared,
                        duplicateDatabase,
                        minKey,
                        minKeyLength,
                        maxKey,
                        maxKeyLength,
                        localPages,
                        result)
                : estimateResidual(
                        db,
                        plan,
                        prepared,
                        duplicateDatabase,
                        minKey,
                        minKeyLength,
                        maxKey,
                        maxKeyLength,
                        matcher,
                        Math.max(1, residualFieldCount),
                        matcherMeasurements,
                        localPages,
                        result);
        // Sampling can overshoot, so the estimate is pulled into [hardLowerBound, hardUpperBound].
        result.entries = clampToHardBounds(estimate, result);
        return result;
    }

    /**
     * Returns the value stored under exactly key, or null when it is absent or the database is
     * empty. For a big-data node only the eight inline bytes naming the overflow page are
     * returned, not the overflow data. Page statistics go to ioStats.
     */
    byte[] findValueByExactKey(LmdbDb db, byte[] key, int keyLength, RangeCountResult ioStats) throws IOException {
        if (db.isEmpty()) {
            return null;
        }
        validateDatabase(db);
        validateKey(key, keyLength, "lookup");
        LocalPageCache localPages = new LocalPageCache(localCacheCapacity(db.depth()));
        SeekCursor cursor = seekRaw(db, key, keyLength, false, localPages, ioStats);
        // The search ran past the last key of the reached leaf, so no key at or above the lookup
        // key is there.
        if (cursor.leafIndex >= cursor.leafPage.numKeys) {
            return null;
        }

        int nodeOffset = cursor.leafPage.nodeOffset(cursor.leafIndex);
        int keySize = cursor.leafPage.keySizeAt(nodeOffset);
        // The insertion point may hold a larger key; only an equal comparison under the database's
        // comparator counts as a hit.
        int compare = LmdbKeyComparator.compare(
                key,
                keyLength,
                cursor.leafPage.buffer,
                cursor.leafPage.keyOffsetAt(nodeOffset),
                keySize,
                db.flags(),
                meta.byteOrder());
        if (compare != 0) {
            return null;
        }

        int nodeFlags = cursor.leafPage.nodeFlagsAt(nodeOffset);
        int dataSize = cursor.leafPage.valueSizeAt(nodeOffset);
        // A big-data node (flag 0x01) stores only the eight-byte overflow page number inline.
        if ((nodeFlags & 1) != 0) {
            dataSize = 8;
        }
        int dataOffset = cursor.leafPage.valueOffsetAt(nodeOffset, keySize);
        // The value must lie inside the page before it is copied, or a corrupt size would read
        // past the page.
        if (dataSize < 0
                || dataOffset < 0
                || dataSize > cursor.leafPage.pageSize - dataOffset) {
            throw new IOException(
                    "Value exceeds page bounds for exact lookup on page " + cursor.leafPage.expectedPgno);
        }
        // A duplicate of the page buffer is positioned, so the shared page buffer's position stays
        // unchanged.
        byte[] value = new byte[dataSize];
        ByteBuffer source = cursor.leafPage.buffer.duplicate();
        source.position(dataOffset);
        source.get(value);
        return value;
    }

    /**
     * Estimates a range without a matcher, either by sampling the complement of the range and
     * subtracting it from the total, or by sampling the spans directly and adding the exactly
     * measured boundary. It sets mode, exactness and hard bounds on the result.
     */
    private long estimateMatcherFree(
            LmdbDb db,
            RangePlan plan,
            PreparedPlan prepared,
            boolean duplicateDatabase,
            byte[] minKey,
            int minKeyLength,
            byte[] maxKey,
            int maxKeyLength,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        int budget = physicalBudget(duplicateDatabase);
        long seed = samplingSeed(db, minKey, minKeyLength, maxKey, maxKeyLength);
        // The complement is the part of the tree outside the range: from the first entry up to the
        // range's first included position, and from the range's exclusive end to the last entry.
        if (shouldUseComplement(db, plan, prepared, duplicateDatabase, localPages, result)) {
            SeekCursor first = extremeCursor(db, false, localPages, result);
            SeekCursor last = extremeCursor(db, true, localPages, result);
            RangePlan left = rangePlan(first, plan.lower);
            RangePlan right = rangePlan(plan.upper, last);

            double leftMass = modeledLeafMass(db, left, duplicateDatabase);
            double rightMass = modeledLeafMass(db, right, duplicateDatabase);
            // The budget is split by modeled mass, with ceiling on the left and floor on the right
            // so the two shares add up to the total. For example, total 32 with masses 1 and 2
            // gives 11 and 21.
            int leftBudget = splitBudget(budget, leftMass, rightMass, true);
            int rightBudget = splitBudget(budget, rightMass, leftMass, false);

            EstimateValue leftEstimate = estimatePhysicalPlan(
                    db,
                    left,
                    duplicateDatabase,
                    leftBudget,
                    mix64(seed ^ STREAM_COMPLEMENT_LEFT),
                    localPages,
                    result);
            EstimateValue rightEstimate = estimatePhysicalPlan(
                    db,
                    right,
                    duplicateDatabase,
                    rightBudget,
                    mix64(seed ^ STREAM_COMPLEMENT_RIGHT),
                    localPages,
                    result);
            // Sums saturate rather than wrap. Bounds on the excluded part become bounds on the
            // range: with 1000 entries, excluded lower bounds 90 and 40 and an excluded upper
            // bound capped at 1000, the range lies in [0, 870].
            long excluded = saturatedAdd(leftEstimate.entries, rightEstimate.entries);
            long excludedLower = saturatedAdd(leftEstimate.hardLowerBound, rightEstimate.hardLowerBound);
            long excludedUpper = Math.min(
                    db.entries(),
                    saturatedAdd(leftEstimate.hardUpperBound, rightEstimate.hardUpperBound));
            result.hardLowerBound = Math.max(
                    result.hardLowerBound,
                    Math.max(0L, db.entries() - excludedUpper));
            result.hardUpperBound = Math.min(
                    result.hardUpperBound,
                    Math.max(0L, db.entries() - Math.min(db.entries(), excludedLower)));
            result.complementUsed = true;
            result.mode = RangeCountResult.Mode.SAMPLED_COMPLEMENT;
            result.exact = leftEstimate.exact && rightEstimate.exact;
            result.exhaustive = leftEstimate.exhaustive && rightEstimate.exhaustive;
            // If the sampled complement reaches the total, the estimate is zero rather than
            // negative.
            long estimate = excluded >= db.entries() ? 0L : db.entries() - excluded;
            // When both sides were measured exactly, the subtraction is exact and both bounds
            // collapse onto it.
            if (result.exact) {
                result.hardLowerBound = estimate;
                result.hardUpperBound = estimate;
            }
            return estimate;
        }

        SampleAggregate sample = samplePhysicalWithConditionalEvidence(
                db,
                plan.spans,
                duplicateDatabase,
                budget,
                mix64(seed ^ STREAM_PHYSICAL),
                new LeafMeasurementCache(maxMeasurementCapacity()),
                localPages,
                result);
        // Boundary entries are counted exactly; only the span part is sampled.
        double estimate = prepared.boundary.logicalEntries + sample.estimatedLogicalEntries;
        result.mode = RangeCountResult.Mode.SAMPLED_DIRECT_RANGE;
        result.exact = sample.exhaustive;
        result.exhaustive = sample.exhaustive;
        // Entries in boundary leaves and in leaves measured exactly during sampling are certain,
        // so together they form a hard lower bound.
        result.hardLowerBound = Math.max(
                result.hardLowerBound,
                saturatedAdd(prepared.boundary.logicalEntries, sample.exactLogicalEntries));
        long rounded = finiteClampedRound(estimate, db.entries());
        // An exhaustive sample leaves no uncertainty, so both bounds equal the rounded value.
        if (sample.exhaustive) {
            result.hardLowerBound = rounded;
            result.hardUpperBound = rounded;
        }
        return rounded;
    }

    /**
     * Estimates matcher-filtered entries as a ratio estimate: a physical count of the span region
     * multiplied by the match density seen in sampled span leaves. It runs a physical sample, a
     * pilot matcher sample that chooses the final budget, the final sample, and an optional
     * confirmation sample. Zero observed matches fall back to a sparse prior, and the boundary's
     * exact matches are added at the end.
     */
    private long estimateResidual(
            LmdbDb db,
            RangePlan plan,
            PreparedPlan prepared,
            boolean duplicateDatabase,
            byte[] minKey,
            int minKeyLength,
            byte[] maxKey,
            int maxKeyLength,
            GroupMatcher matcher,
            int residualFieldCount,
            LeafMeasurementCache matcherMeasurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        long seed = samplingSeed(db, minKey, minKeyLength, maxKey, maxKeyLength);
        // The residual estimator is a ratio estimator: a physical middle count multiplied by the matcher density
        // observed in sampled middle leaves.
        long middlePhysicalCount;
        boolean middlePhysicalExact;
        if (coversWholeDatabase(plan.lower, plan.upper)) {
            middlePhysicalCount = db.entries();
            middlePhysicalExact = true;
        } else {
            SampleAggregate physical = samplePhysicalWithConditionalEvidence(
                    db,
                    plan.spans,
                    duplicateDatabase,
                    physicalBudget(duplicateDatabase),
                    mix64(seed ^ STREAM_PHYSICAL),
                    new LeafMeasurementCache(maxMeasurementCapacity()),
                    localPages,
                    result);
            middlePhysicalCount = finiteClampedRound(
                    prepared.boundary.logicalEntries + physical.estimatedLogicalEntries,
                    db.entries());
            middlePhysicalExact = physical.exhaustive;
        }
        // Only an exhaustive physical count can cap the hard upper bound, since matched entries
        // never exceed physical ones.
        if (middlePhysicalExact) {
            result.hardUpperBound = Math.min(result.hardUpperBound, middlePhysicalCount);
        }

        double middleCandidateCount = Math.max(0.0, middlePhysicalCount - prepared.boundary.logicalEntries);

        int pilotBudget = residualPilotBudget(duplicateDatabase);
        result.residualPilotProbeBudgetUsed += pilotBudget;
        SampleAggregate pilot = sampleSpans(
                db,
                plan.spans,
                matcher,
                duplicateDatabase,
                pilotBudget,
                mix64(seed ^ STREAM_RESIDUAL_PILOT),
                matcherMeasurements,
                localPages,
                result);

        // The physical sample and the pilot both estimate the span entries independently; a large
        // ratio between them signals skew and raises the budget chosen next.
        double physicalPilotDisagreement = multiplicativeDisagreement(
                middleCandidateCount,
                pilot.estimatedLogicalEntries);
        result.physicalPilotDisagreement = Math.max(
                result.physicalPilotDisagreement,
                physicalPilotDisagreement);
        recordDisagreement(result, physicalPilotDisagreement);

        int baseBudget = chooseResidualBudget(
                pilot,
                residualFieldCount,
                duplicateDatabase,
                physicalPilotDisagreement);
        int finalBudget = baseBudget;
        result.residualFinalProbeBudgetUsed += finalBudget;
        SampleAggregate finalSample = sampleSpans(
                db,
                plan.spans,
                matcher,
                duplicateDatabase,
                finalBudget,
                mix64(seed ^ STREAM_RESIDUAL_FINAL),
                matcherMeasurements,
                localPages,
                result);

        ResidualAssessment assessment = assessResidualEvidence(
                middleCandidateCount,
                pilot,
                finalSample);
        // A difficult final sample below the rare tier triggers one more sample at the next tier
        // on its own stream. It replaces the final sample, and its disagreement with the first is
        // recorded.
        if (!finalSample.exhaustive && assessment.difficult && baseBudget < RESIDUAL_RARE_BUDGET) {
            int confirmationBudget = nextResidualBudget(baseBudget);
            result.additionalEvidenceUsed = true;
            result.conditionalProbeBudgetUsed += confirmationBudget;
            SampleAggregate confirmation = sampleSpans(
                    db,
                    plan.spans,
                    matcher,
                    duplicateDatabase,
                    confirmationBudget,
                    mix64(seed ^ STREAM_RESIDUAL_CONFIRM),
                    matcherMeasurements,
                    localPages,
                    result);
            double firstEstimate = middleCandidateCount * finalSample.ratio();
            double second = middleCandidateCount * confirmation.ratio();
            double estimateDisagreement = multiplicativeDisagreement(firstEstimate, second);
            recordDisagreement(result, estimateDisagreement);
            finalSample = confirmation;
            assessment = assessResidualEvidence(
                    middleCandidateCount,
                    pilot,
                    finalSample);
        }
        recordResidualAssessment(result, assessment);

        double middleEstimate;
        if (finalSample.exhaustive) {
            middleEstimate = finalSample.estimatedMatchedEntries;
        } else if (finalSample.estimatedLogicalEntries > 0.0) {
            // The ratio prediction scales the span count by the sampled match share, e.g. 10,000
            // candidates at ratio 0.03 give 300; the direct prediction is the sum of weighted
            // matched counts.
            double ratioPrediction = middleCandidateCount * finalSample.ratio();
            double directPrediction = finalSample.estimatedMatchedEntries;
            double directRatioDisagreement = multiplicativeDisagreement(ratioPrediction, directPrediction);
            result.directRatioDisagreement = Math.max(
                    result.directRatioDisagreement,
                    directRatioDisagreement);
            recordDisagreement(result, directRatioDisagreement);
            middleEstimate = robustResidualBlend(
                    ratioPrediction,
                    directPrediction,
                    assessment.physicalFinalDisagreement,
                    directRatioDisagreement);
        } else {
            middleEstimate = 0.0;
        }

        // With no matched key seen, a prior keeps the estimate off zero. Example: 1,000,000
        // candidates and 5,000 sampled entries give one hit per 200, whose (fields+1)-th root with
        // one field is about 14.1, capped at 1% of the candidates. Here the cap is 10,000, so
        // about 14.1 is used if the estimate was lower.
        if (!finalSample.exhaustive
                && finalSample.rawMatchedEntries == 0L
                && middleCandidateCount > 0.0) {
            double oneHitEquivalent = Math.max(
                    1.0,
                    middleCandidateCount / Math.max(1.0, finalSample.rawLogicalEntries));
            double priorMatchedCount = Math.pow(oneHitEquivalent, 1.0 / (residualFieldCount + 1.0));
            priorMatchedCount = Math.min(priorMatchedCount, Math.max(1.0, middleCandidateCount * 0.01));
            if (middleEstimate < priorMatchedCount) {
                middleEstimate = priorMatchedCount;
                result.sparsePriorUsed = true;
            }
        }

        // Matched boundary entries are exact; only the span part is estimated.
        double total = prepared.boundary.matchedEntries + middleEstimate;
        result.mode = RangeCountResult.Mode.SAMPLED_RESIDUAL;
        result.exact = finalSample.exhaustive;
        result.exhaustive = finalSample.exhaustive;
        result.hardLowerBound = Math.max(
                result.hardLowerBound,
                saturatedAdd(prepared.boundary.matchedEntries, finalSample.exactMatchedEntries));
        // Rounding is clamped to the current hard upper bound, which an exhaustive physical count
        // may already have lowered.
        long rounded = finiteClampedRound(total, result.hardUpperBound);
        if (finalSample.exhaustive) {
            result.hardLowerBound = rounded;
            result.hardUpperBound = rounded;
            result.secondaryEvidenceRecommended = false;
        } else {
            // The flag is OR-ed so an earlier recommendation stays set; the recommendation follows
            // difficulty, use of the prior, a low effective sample, or disagreement above the
            // squared stream limit.
            result.secondaryEvidenceRecommended |= assessment.difficult
                    || result.sparsePriorUsed
                    || result.lowEffectiveSample
                    || result.disagreement > MAX_STREAM_DISAGREEMENT * MAX_STREAM_DISAGREEMENT;
        }
        return rounded;
    }

    /**
     * Estimates one side of a complement, for which only physical counts matter. An empty side is
     * exact zero, a side whose leaves fit the exact budget is exact, and otherwise the spans are
     * sampled, with the database total as the only upper bound.
     */
    private EstimateValue estimatePhysicalPlan(
            LmdbDb db,
            RangePlan plan,
            boolean duplicateDatabase,
            int budget,
            long seed,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (plan.empty) {
            return new EstimateValue(0L, true, true, 0L, 0L);
        }
        PreparedPlan prepared = preparePlan(
                plan,
                null,
                duplicateDatabase,
                new LeafMeasurementCache(measurementCapacityForBudget(budget)),
                localPages,
                result);
        if (prepared.exact) {
            long exact = prepared.exactMeasurement.logicalEntries;
            return new EstimateValue(exact, true, true, exact, exact);
        }
        SampleAggregate sample = samplePhysicalWithConditionalEvidence(
                db,
                plan.spans,
                duplicateDatabase,
                Math.max(1, budget),
                seed,
                new LeafMeasurementCache(maxMeasurementCapacity()),
                localPages,
                result);
        long estimate = finiteClampedRound(
                prepared.boundary.logicalEntries + sample.estimatedLogicalEntries,
                db.entries());
        long lower = saturatedAdd(prepared.boundary.logicalEntries, sample.exactLogicalEntries);
        long upper = db.entries();
        if (sample.exhaustive) {
            lower = estimate;
            upper = estimate;
        }
        return new EstimateValue(estimate, sample.exhaustive, sample.exhaustive, lower, upper);
    }

    /**
     * Measures the boundary slices exactly and, when every interior leaf fits within the leaf
     * budget, the whole range too. It returns the boundary measurement, whether the result is
     * exact, and the full exact measurement, or ZERO when it is not exact.
     */
    private PreparedPlan preparePlan(
            RangePlan plan,
            GroupMatcher matcher,
            boolean duplicateDatabase,
            LeafMeasurementCache measurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (plan.empty) {
            return new PreparedPlan(LeafMeasurement.ZERO, true, LeafMeasurement.ZERO);
        }
        // A single-leaf range is fully described by one slice, so it is always exact.
        if (plan.sameLeaf) {
            LeafMeasurement exact = measureLeafSlice(
                    plan.lower.leafPage,
                    plan.lower.leafIndex,
                    plan.upper.leafIndex,
                    matcher,
                    duplicateDatabase,
                    result);
            return new PreparedPlan(exact, true, exact);
        }

        LeafMeasurement lowerBoundary = measureLeafSlice(
                plan.lower.leafPage,
                plan.lower.leafIndex,
                plan.lower.leafPage.numKeys,
                matcher,
                duplicateDatabase,
                result);
        LeafMeasurement upperBoundary = measureLeafSlice(
                plan.upper.leafPage,
                0,
                plan.upper.leafIndex,
                matcher,
                duplicateDatabase,
                result);
        LeafMeasurement boundary = lowerBoundary.add(upperBoundary);

        // Interior leaves are measured exactly only while they fit in the leaf budget left after the boundary
        // leaves.
        int boundaryLeaves = (plan.lower.leafIndex < plan.lower.leafPage.numKeys ? 1 : 0)
                + (plan.upper.leafIndex > 0 ? 1 : 0);
        ExactLeafPlan exactLeafPlan = collectExactLeafPlan(
                plan.spans,
                EXACT_RANGE_LEAF_BUDGET - boundaryLeaves,
                localPages,
                result);
        // Null means the spans hold more leaves than the budget allows, so the caller has to
        // sample.
        if (exactLeafPlan == null) {
            return new PreparedPlan(boundary, false, LeafMeasurement.ZERO);
        }

        // The sum starts from the boundary, so exactMeasurement covers the whole range.
        LeafMeasurement interior = boundary;
        for (long leafPage : exactLeafPlan.leafPages) {
            LeafMeasurement measurement = measureLeafPage(
                    leafPage,
                    matcher,
                    duplicateDatabase,
                    measurements,
                    localPages,
                    result);
            interior = interior.add(measurement);
        }
        return new PreparedPlan(boundary, true, interior);
    }

    /**
     * Builds the plan for a lower and upper cursor. On one leaf the range is empty when the lower
     * index is not below the upper. On different leaves it is empty when the lower path does not
     * come before the upper path, as when minKey is above maxKey. Otherwise the range is split
     * into sibling spans.
     */
    private RangePlan rangePlan(SeekCursor minimum, SeekCursor maximum) throws IOException {
        if (sameLeaf(minimum, maximum)) {
            return new RangePlan(
                    minimum,
                    maximum,
                    List.of(),
                    minimum.leafIndex >= maximum.leafIndex,
                    true);
        }
        if (comparePaths(minimum.branchPath, maximum.branchPath) >= 0) {
            return new RangePlan(minimum, maximum, List.of(), true, false);
        }
        return new RangePlan(minimum, maximum, decomposeRange(minimum, maximum), false, false);
    }

    /**
     * Descends to the leaf for a required key, recording the branch path; with strictUpperBound an
     * exact leaf match steps past the equal key. It checks the child index range but does not
     * compare the path length with the database depth.
     */
    private SeekCursor seekRaw(
            LmdbDb db,
            byte[] key,
            int keyLength,
            boolean strictUpperBound,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        List<BranchFrame> branchPath = new ArrayList<>(Math.max(0, db.depth() - 1));
        LmdbPage page = readPage(db.rootPgno(), localPages, result);
        while (page.isBranch()) {
            if (page.numKeys == 0) {
                throw new IOException("Corrupt branch page with zero keys: " + page.expectedPgno);
            }
            SearchResult search = findFirstGreaterOrEqual(page, key, keyLength, false, db.flags());
            int childIndex = search.index >= page.numKeys ? page.numKeys - 1
                    : (search.exact ? search.index : search.index - 1);
            if (childIndex < 0 || childIndex >= page.numKeys) {
                throw new IOException(
                        "Corrupt branch descent index " + childIndex + " for page " + page.expectedPgno);
            }
            branchPath.add(new BranchFrame(page, childIndex));
            page = readPage(branchChildPage(page, childIndex), localPages, result);
        }
        ensureOuterLeaf(page);
        SearchResult leafSearch = findFirstGreaterOrEqual(page, key, keyLength, true, db.flags());
        int leafIndex = leafSearch.index + (strictUpperBound && leafSearch.exact ? 1 : 0);
        return new SeekCursor(page, leafIndex, branchPath);
    }

    /**
     * Descends along the first or last child at every level; the leaf index 0 or numKeys matches
     * an unbounded lower or upper cursor.
     */
    private SeekCursor extremeCursor(
            LmdbDb db,
            boolean rightMost,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        List<BranchFrame> branchPath = new ArrayList<>(Math.max(0, db.depth() - 1));
        LmdbPage page = readPage(db.rootPgno(), localPages, result);
        while (page.isBranch()) {
            if (page.numKeys == 0) {
                throw new IOException("Corrupt branch page with zero keys: " + page.expectedPgno);
            }
            int childIndex = rightMost ? page.numKeys - 1 : 0;
            branchPath.add(new BranchFrame(page, childIndex));
            page = readPage(branchChildPage(page, childIndex), localPages, result);
        }
        ensureOuterLeaf(page);
        return new SeekCursor(page, rightMost ? page.numKeys : 0, branchPath);
    }

    /**
     * Splits the tree between two cursors on different leaves into spans of whole subtrees.
     * Example with two branch levels: a lower path [root child 1, B child 3] and an upper path
     * [root child 4, C child 2] give B's children 4 to the end as leaves, root children 2 and 3
     * with one branch level each, and C's children 0 and 1 as leaves.
     */
    private List<SiblingSpan> decomposeRange(
            SeekCursor minimum,
            SeekCursor maximum) throws IOException {
        List<BranchFrame> lowerPath = minimum.branchPath;
        List<BranchFrame> upperPath = maximum.branchPath;
        if (lowerPath.size() != upperPath.size()) {
            throw new IOException("Boundary paths have different depths");
        }

        // The divergence level is the first one where the paths pick different children; above it
        // both paths must pass through the same pages.
        int divergence = -1;
        for (int depth = 0; depth < lowerPath.size(); depth++) {
            BranchFrame lower = lowerPath.get(depth);
            BranchFrame upper = upperPath.get(depth);
            if (lower.page.expectedPgno != upper.page.expectedPgno) {
                throw new IOException("Boundary paths diverged without a shared parent at level " + depth);
            }
            if (lower.childIndex != upper.childIndex) {
                divergence = depth;
                break;
            }
        }
        if (divergence < 0) {
            throw new IOException("Different boundary leaves have identical branch paths");
        }

        // lastDepth is the frame whose children are leaves, so a frame at depth d has lastDepth -
        // d branch levels under each child; at most two spans per level below the divergence plus
        // one at it are created.
        int lastDepth = lowerPath.size() - 1;
        List<SiblingSpan> spans = new ArrayList<>(lowerPath.size() * 2 - 1);

        // The boundary leaves are measured separately; spans along the lower path start after its children.
        for (int depth = lastDepth; depth > divergence; depth--) {
            BranchFrame lower = lowerPath.get(depth);
            addSpan(
                    spans,
                    lower.page,
                    lower.childIndex + 1,
                    lower.page.numKeys,
                    lastDepth - depth);
        }

        // At the divergence level only the children strictly between the two paths' children lie
        // wholly inside the range.
        BranchFrame lowerDivergence = lowerPath.get(divergence);
        addSpan(
                spans,
                lowerDivergence.page,
                lowerDivergence.childIndex + 1,
                upperPath.get(divergence).childIndex,
                lastDepth - divergence);

        // Left siblings along the upper path lie entirely within the range.
        for (int depth = divergence + 1; depth <= lastDepth; depth++) {
            BranchFrame upper = upperPath.get(depth);
            addSpan(spans, upper.page, 0, upper.childIndex, lastDepth - depth);
        }
        return spans;
    }

    /**
     * Empty spans are dropped, so every span holds at least one child.
     */
    private void addSpan(
            List<SiblingSpan> spans,
            LmdbPage parent,
            int from,
            int to,
            int remainingBranchLevels) {
        if (from < to) {
            spans.add(new SiblingSpan(parent, from, to, remainingBranchLevels));
        }
    }

    /**
     * Lists the leaf page numbers of all spans in order, stopping with null as soon as more than
     * maxLeafPages are found or the budget is negative. Only branch pages are read, not the leaves
     * themselves.
     */
    private ExactLeafPlan collectExactLeafPlan(
            List<SiblingSpan> spans,
            int maxLeafPages,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (maxLeafPages < 0) {
            return null;
        }
        LeafPageCollector collector = new LeafPageCollector(maxLeafPages);
        for (SiblingSpan span : spans) {
            for (int child = span.fromInclusive; child < span.toExclusive; child++) {
                long childPage = branchChildPage(span.parent, child);
                if (!collectSubtreeLeaves(
                        childPage,
                        span.remainingBranchLevels,
                        collector,
                        localPages,
                        result)) {
                    return null;
                }
            }
        }
        return new ExactLeafPlan(Arrays.copyOf(collector.pages, collector.size));
    }

    /**
     * Collects leaves depth-first, stopping at the first leaf that does not fit, so a range over
     * budget reads only the branches visited up to that point.
     */
    private boolean collectSubtreeLeaves(
            long pgno,
            int remainingBranchLevels,
            LeafPageCollector collector,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (remainingBranchLevels == 0) {
            return collector.add(pgno);
        }
        LmdbPage branch = readPage(pgno, localPages, result);
        if (!branch.isBranch() || branch.numKeys == 0) {
            throw new IOException("Expected non-empty branch at remaining depth " + remainingBranchLevels
                    + ", page=" + pgno + ", flags=0x" + Integer.toHexString(branch.flags));
        }
        for (int child = 0; child < branch.numKeys; child++) {
            if (!collectSubtreeLeaves(
                    branchChildPage(branch, child),
                    remainingBranchLevels - 1,
                    collector,
                    localPages,
                    result)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Samples leaves under the spans and aggregates weighted counts. Probes are spread across
     * spans by allocateProbes; a leaf-level span with at least one probe per leaf is measured
     * exactly, and any other span is cut into bands with one stratified estimate each. The
     * aggregate is exhaustive only if every span was measured exactly.
     */
    private SampleAggregate sampleSpans(
            LmdbDb db,
            List<SiblingSpan> spans,
            GroupMatcher matcher,
            boolean duplicateDatabase,
            int totalBudget,
            long seed,
            LeafMeasurementCache measurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (spans.isEmpty()) {
            return SampleAggregate.EMPTY_EXACT;
        }
        // Every span gets at least one probe, even when the budget is smaller than the number of
        // spans.
        int effectiveBudget = Math.max(totalBudget, spans.size());
        int[] allocation = allocateProbes(db, spans, effectiveBudget, duplicateDatabase);
        // The seen set tracks distinct leaves; if it fills, later leaves all count as new, which
        // only overstates uniqueness.
        SeenLeafSet seenPages = new SeenLeafSet(Math.max(16, totalBudget * 2));
        SampleAggregate aggregate = new SampleAggregate();
        aggregate.exhaustive = true;

        for (int spanIndex = 0; spanIndex < spans.size(); spanIndex++) {
            SiblingSpan span = spans.get(spanIndex);
            int probes = allocation[spanIndex];

            // A span of leaf pages with at least one probe per leaf is measured exactly instead of sampled.
            if (span.remainingBranchLevels == 0 && probes >= span.width()) {
                for (int child = span.fromInclusive; child < span.toExclusive; child++) {
                    long leafPage = branchChildPage(span.parent, child);
                    LeafMeasurement measurement = measureLeafPage(
                            leafPage,
                            matcher,
                            duplicateDatabase,
                            measurements,
                            localPages,
                            result);
                    aggregate.addExact(measurement);
                }
                continue;
            }

            aggregate.exhaustive = false;
            // Bands split the span's children in proportion, e.g. width 10 with 4 probes gives
            // bands [0,2), [2,5), [5,7) and [7,10) with one probe each; leftover probes go to the
            // first bands.
            int bandCount = Math.min(probes, span.width());
            int base = probes / bandCount;
            int remainder = probes % bandCount;
            for (int band = 0; band < bandCount; band++) {
                int bandStart = span.fromInclusive + band * span.width() / bandCount;
                int bandEnd = span.fromInclusive + (band + 1) * span.width() / bandCount;
                int bandProbes = base + (band < remainder ? 1 : 0);

                double logical = 0.0;
                double matched = 0.0;
                double outerKeys = 0.0;
                double logicalSquares = 0.0;
                double matchedSquares = 0.0;
                double logicalMatchedProducts = 0.0;
                // The band seed mixes span index, band bounds and band number, so each band gets
                // its own coordinate sequence that stays stable for the same range.
                long bandSeed = mix64(seed ^ ((long) spanIndex << 40)
                        ^ ((long) bandStart << 20)
                        ^ bandEnd
                        ^ band);
                for (int sampleIndex = 0; sampleIndex < bandProbes; sampleIndex++) {
                    double uOnBranch = lowDiscrepancyCoordinate(bandSeed, sampleIndex);
                    WeightedLeaf weighted = sampleLeaf(
                            span,
                            bandStart,
                            bandEnd,
                            uOnBranch,
                            matcher,
                            duplicateDatabase,
                            measurements,
                            localPages,
                            result);
                    // Each probe estimates the whole band as weight times leaf count; the squared
                    // and cross sums feed the variance and covariance in addBand.
                    double scaledLogical = weighted.weight * weighted.measurement.logicalEntries;
                    double scaledMatched = weighted.weight * weighted.measurement.matchedEntries;
                    double scaledOuterKeys = weighted.weight * weighted.measurement.outerKeys;
                    logical += scaledLogical;
                    matched += scaledMatched;
                    outerKeys += scaledOuterKeys;
                    logicalSquares += scaledLogical * scaledLogical;
                    matchedSquares += scaledMatched * scaledMatched;
                    logicalMatchedProducts += scaledLogical * scaledMatched;
                    // Raw totals and uniqueness count each distinct leaf once, however often it
                    // was probed.
                    aggregate.addSampleObservation(
                            weighted.pgno,
                            weighted.measurement,
                            seenPages);
                    result.leafSampleProbes++;
                }
                aggregate.addBand(
                        logical,
                        matched,
                        outerKeys,
                        logicalSquares,
                        matchedSquares,
                        logicalMatchedProducts,
                        bandProbes);
            }
        }
        return aggregate;
    }

    /**
     * Picks one leaf under a band from a coordinate in [0, 1). The integer part selects the child,
     * and the fractional remainder is reused to choose at each deeper branch, while weight
     * multiplies the band size by every fanout passed, the inverse of the leaf's selection
     * probability. Example: band size 3 and coordinate 0.7 select child 2 with remainder about
     * 0.1; a 50-key branch then picks about child 5, for weight 150.
     */
    private WeightedLeaf sampleLeaf(
            SiblingSpan span,
            int bandStart,
            int bandEnd,
            double coordinate,
            GroupMatcher matcher,
            boolean duplicateDatabase,
            LeafMeasurementCache measurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        int bandSize = bandEnd - bandStart;
        double scaled = coordinate * bandSize;
        // Rounding could push the scaled coordinate up to bandSize; the minimum keeps the choice
        // inside the band.
        int selected = Math.min((int) scaled, bandSize - 1);
        double localU = scaled - selected;
        int childIndex = bandStart + selected;
        double weight = bandSize;
        long pgno = branchChildPage(span.parent, childIndex);

        for (int level = 0; level < span.remainingBranchLevels; level++) {
            LmdbPage branch = readPage(pgno, localPages, result);
            if (!branch.isBranch() || branch.numKeys == 0) {
                throw new IOException("Expected non-empty sampled branch page " + pgno + " at level "
                        + level);
            }
            weight *= branch.numKeys;
            double childScaled = localU * branch.numKeys;
            int childSelected = Math.min((int) childScaled, branch.numKeys - 1);
            localU = childScaled - childSelected;
            pgno = branchChildPage(branch, childSelected);
        }

        // The reached page is a leaf; measuring it adds no further selection weight.
        LeafMeasurement measurement = measureLeafPage(
                pgno,
                matcher,
                duplicateDatabase,
                measurements,
                localPages,
                result);
        return new WeightedLeaf(pgno, weight, measurement);
    }

    /**
     * Gives each span one probe, then hands out the rest one at a time to the span with the
     * largest gain: modeled mass over n(n+1) times the square root of the branch levels plus one.
     * Example: leaf span of mass 100 against a one-level span of mass 400 gives gains 50 and about
     * 141, so the second span wins; with two probes its gain falls to about 47 and the next probe
     * goes to the first span.
     */
    private int[] allocateProbes(
            LmdbDb db,
            List<SiblingSpan> spans,
            int totalBudget,
            boolean duplicateDatabase) {
        int spanCount = spans.size();
        int[] allocation = new int[spanCount];
        if (spanCount == 0) {
            return allocation;
        }
        totalBudget = Math.max(totalBudget, spanCount);
        for (int index = 0; index < spanCount; index++) {
            allocation[index] = 1;
        }

        double[] modeledMass = new double[spanCount];
        for (int index = 0; index < spanCount; index++) {
            modeledMass[index] = modeledLeafMass(db, spans.get(index), duplicateDatabase);
        }

        for (int remaining = totalBudget - spanCount; remaining > 0; remaining--) {
            int chosen = -1;
            double bestGain = Double.NEGATIVE_INFINITY;
            for (int index = 0; index < spanCount; index++) {
                SiblingSpan span = spans.get(index);
                // A leaf-level span stops taking probes once it has one per leaf, because that
                // already makes it exact.
                if (span.remainingBranchLevels != 0 || allocation[index] < span.width()) {
                    double n = allocation[index];
                    // The gain of another probe shrinks with the probes already assigned; deeper descents cost more.
                    double scatterPenalty = Math.sqrt(span.remainingBranchLevels + 1.0);
                    double gain = modeledMass[index] / (n * (n + 1.0) * scatterPenalty);
                    if (gain > bestGain) {
                        bestGain = gain;
                        chosen = index;
                    }
                }
            }
            // When every span is saturated the remaining budget is left unused.
            if (chosen < 0) {
                break;
            }
            allocation[chosen]++;
        }
        return allocation;
    }

    /**
     * Returns a leaf's measurement, computing and caching it on first use. Without duplicates or a
     * matcher, the entry count alone suffices and readLeafEntryCount may need only the header;
     * otherwise the whole leaf is loaded and scanned.
     */
    private LeafMeasurement measureLeafPage(
            long pgno,
            GroupMatcher matcher,
            boolean duplicateDatabase,
            LeafMeasurementCache measurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        LeafMeasurement cached = measurements.get(pgno);
        if (cached != null) {
            return cached;
        }
        final LeafMeasurement value;
        // Leaf node counts already belong to the outer entry set for a non-DUPSORT database. Avoid opening every
        // sampled value just to obtain a multiplicity of one.
        if (!duplicateDatabase && matcher == null) {
            int leafEntries = readLeafEntryCount(pgno, localPages, result);
            value = new LeafMeasurement(leafEntries, leafEntries, leafEntries);
        } else {
            LmdbPage leaf = readPage(pgno, localPages, result);
            ensureOuterLeaf(leaf);
            value = measureLeafSlice(leaf, 0, leaf.numKeys, matcher, duplicateDatabase, result);
        }
        measurements.put(pgno, value);
        return value;
    }

    /**
     * Measures keys [fromInclusive, toExclusive) of an outer leaf: logical entries count
     * duplicates, matched entries count only keys the matcher accepts (all of them without one),
     * and outerKeys counts nodes. An out-of-range slice is reported as an IOException.
     */
    private LeafMeasurement measureLeafSlice(
            LmdbPage leaf,
            int fromInclusive,
            int toExclusive,
            GroupMatcher matcher,
            boolean duplicateDatabase,
            RangeCountResult result) throws IOException {
        ensureOuterLeaf(leaf);
        if (fromInclusive < 0 || fromInclusive > toExclusive || toExclusive > leaf.numKeys) {
            throw new IOException("Invalid leaf slice [" + fromInclusive + "," + toExclusive
                    + ") for page " + leaf.expectedPgno + " with " + leaf.numKeys + " keys");
        }
        long outer = toExclusive - fromInclusive;
        if (outer == 0) {
            return LeafMeasurement.ZERO;
        }
        if (!duplicateDatabase && matcher == null) {
            return new LeafMeasurement(outer, outer, outer);
        }

        if (matcher != null) {
            result.matcherLeafScans++;
            result.matcherOuterKeysScanned += outer;
        }
        // A duplicate view with the page's byte order lets matches() set position and limit per
        // key without disturbing the page buffer.
        ByteBuffer matcherView = matcher == null
                ? null
                : leaf.buffer.duplicate().order(leaf.buffer.order());
        long logical = 0L;
        long matched = 0L;
        for (int index = fromInclusive; index < toExclusive; index++) {
            int nodeOffset = leaf.nodeOffset(index);
            int keySize = leaf.keySizeAt(nodeOffset);
            // In a DUPSORT database each node stands for its whole duplicate set, so the node's
            // multiplicity is added to both sums.
            long multiplicity = duplicateDatabase
                    ? duplicateMultiplicity(leaf, nodeOffset, keySize)
                    : 1L;
            logical = saturatedAdd(logical, multiplicity);
            if (matcher == null || matches(leaf, nodeOffset, keySize, matcherView, matcher)) {
                matched = saturatedAdd(matched, multiplicity);
            }
        }
        return new LeafMeasurement(logical, matched, outer);
    }

    /**
     * Limits the view to exactly the key's bytes, so the matcher sees the key alone.
     */
    private boolean matches(
            LmdbPage leaf,
            int nodeOffset,
            int keySize,
            ByteBuffer matcherView,
            GroupMatcher matcher) {
        int keyOffset = leaf.keyOffsetAt(nodeOffset);
        matcherView.clear();
        matcherView.position(keyOffset);
        matcherView.limit(keyOffset + keySize);
        return matcher.matches(matcherView);
    }

    /**
     * Returns how many values a DUPSORT node holds: one for a plain node, the entry count of a
     * sub-database descriptor, or the entry count of an embedded sub-page. Every inline value is
     * bounds-checked before it is parsed.
     */
    private long duplicateMultiplicity(LmdbPage leaf, int nodeOffset, int keySize) throws IOException {
        int flags = leaf.nodeFlagsAt(nodeOffset);
        // Node flags: 0x01 big data, 0x02 sub-database, 0x04 duplicate data.
        if ((flags & 4) == 0) {
            return 1L;
        }
        if ((flags & 1) != 0) {
            throw new IOException("Corrupt DUPSORT node combines F_DUPDATA and F_BIGDATA on page "
                    + leaf.expectedPgno);
        }
        int dataSize = leaf.valueSizeAt(nodeOffset);
        int dataOffset = leaf.valueOffsetAt(nodeOffset, keySize);
        validateInlineValueBounds(leaf, dataOffset, dataSize);
        if ((flags & 2) != 0) {
            // A duplicate sub-database descriptor occupies 48 bytes.
            if (dataSize < 48) {
                throw new IOException("Truncated duplicate sub-database descriptor on page "
                        + leaf.expectedPgno + ": " + dataSize + " bytes");
            }
            LmdbDb duplicateDatabase = LmdbDb.parse(leaf.buffer, dataOffset);
            validateDuplicateSubDatabase(duplicateDatabase, leaf.expectedPgno);
            return duplicateDatabase.entries();
        }
        return embeddedDuplicateCount(leaf.buffer, dataOffset, dataSize, leaf.expectedPgno);
    }

    /**
     * Counts the entries of an embedded duplicate sub-page after checking its header: the kind
     * flags, the lower and upper offsets within the value, and that the entry table fits. The
     * count comes from LmdbFormat.numKeys on the lower offset.
     */
    private long embeddedDuplicateCount(
            ByteBuffer buffer,
            int offset,
            int length,
            long outerPageNumber) throws IOException {
        // The embedded sub-page starts with a 16-byte page header.
        if (length < 16 || offset < 0 || offset > buffer.limit()
                || length > buffer.limit() - offset) {
            throw new IOException("Truncated embedded duplicate page on outer page " + outerPageNumber);
        }
        int flags = LmdbFormat.unsignedShort(buffer, offset + 10);
        // Ignore the dirty and loose bits; a sub-page must be a leaf sub-page (0x42), optionally LEAF2 (0x20).
        int pageKind = flags & 0x6f;
        if (pageKind != 0x42 && pageKind != (0x42 | 0x20)) {
            throw new IOException("Invalid embedded duplicate flags 0x" + Integer.toHexString(flags)
                    + " on outer page " + outerPageNumber);
        }
        int lower = LmdbFormat.unsignedShort(buffer, offset + 12);
        int upper = LmdbFormat.unsignedShort(buffer, offset + 14);
        if (lower < 16 || lower > length
                || upper < lower || upper > length) {
            throw new IOException("Corrupt embedded duplicate bounds on outer page " + outerPageNumber
                    + ": lower=" + lower + ", upper=" + upper + ", length=" + length);
        }
        // A node flagged as holding duplicates must hold at least one, so an empty sub-page is
        // reported as corrupt.
        int entries = LmdbFormat.numKeys(lower);
        if (entries <= 0) {
            throw new IOException("Empty embedded duplicate page on outer page " + outerPageNumber);
        }
        // LEAF2 sub-pages pack fixed-size values after the header, with the size at offset 8, so
        // entries times size must fit in the value; other sub-pages keep a two-byte pointer per
        // entry that must end at or below lower.
        if ((flags & 0x20) != 0) {
            int valueSize = LmdbFormat.unsignedShort(buffer, offset + 8);
            if (valueSize <= 0
                    || 16L
                            + ((long) entries * valueSize) > length) {
                throw new IOException("Corrupt LEAF2 duplicate page on outer page " + outerPageNumber);
            }
        } else if (16L
                + (entries * 2L) > lower) {
            throw new IOException("Corrupt duplicate node table on outer page " + outerPageNumber);
        }
        return entries;
    }

    /**
     * Rejects negative sizes and offsets and values running past the page end; the size is printed
     * unsigned in the message.
     */
    private void validateInlineValueBounds(LmdbPage leaf, int dataOffset, int dataSize) throws IOException {
        if (dataSize < 0
                || dataOffset < 0
                || dataOffset > leaf.pageSize
                || dataSize > leaf.pageSize - dataOffset) {
            throw new IOException("Inline value exceeds page bounds on page " + leaf.expectedPgno
                    + ": offset=" + dataOffset + ", size=" + Integer.toUnsignedLong(dataSize));
        }
    }

    /**
     * A duplicate sub-database must describe a non-empty tree with a root, positive depth and leaf
     * pages, and non-negative page counts.
     */
    private void validateDuplicateSubDatabase(LmdbDb db, long outerPageNumber) throws IOException {
        if (db.entries() <= 0L || db.depth() <= 0 || db.leafPages() <= 0L
                || db.rootPgno() == -1L
                || db.branchPages() < 0L || db.overflowPages() < 0L) {
            throw new IOException("Invalid duplicate sub-database metadata on outer page "
                    + outerPageNumber);
        }
    }

    /**
     * Chooses complement sampling when the leaves outside the range are modeled as markedly fewer
     * than those inside. Example: a direct mass of 100 against a complement of 50 uses the
     * complement, since 50 is below 70. A one-leaf range or one without spans always samples
     * directly.
     */
    private boolean shouldUseComplement(
            LmdbDb db,
            RangePlan plan,
            PreparedPlan prepared,
            boolean duplicateDatabase,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        if (plan.sameLeaf || plan.spans.isEmpty()) {
            return false;
        }
        SeekCursor minimum = extremeCursor(db, false, localPages, result);
        SeekCursor maximum = extremeCursor(db, true, localPages, result);
        RangePlan leftComplement = rangePlan(minimum, plan.lower);
        RangePlan rightComplement = rangePlan(plan.upper, maximum);

        double directMass = Math.max(1.0, modeledLeafMass(db, plan, duplicateDatabase));
        double complementMass = modeledLeafMass(db, leftComplement, duplicateDatabase)
                + modeledLeafMass(db, rightComplement, duplicateDatabase);
        return complementMass < directMass * COMPLEMENT_RATIO;
    }

    /**
     * Models the number of leaves a plan touches: 1 for a single leaf, 1 per non-empty boundary
     * slice, plus each span's modeled mass.
     */
    private double modeledLeafMass(LmdbDb db, RangePlan plan, boolean duplicateDatabase) {
        if (plan.empty) {
            return 0.0;
        }
        if (plan.sameLeaf) {
            return 1.0;
        }
        double total = (plan.lower.leafIndex < plan.lower.leafPage.numKeys ? 1.0 : 0.0)
                + (plan.upper.leafIndex > 0 ? 1.0 : 0.0);
        for (SiblingSpan span : plan.spans) {
            total += modeledLeafMass(db, span, duplicateDatabase);
        }
        return total;
    }

    /**
     * Models the leaves under a span as width times fanout to the power of its branch levels.
     * Without DUPSORT and with branch pages, the fanout is the geometric mean of the global fanout
     * and the parent's key count, e.g. 10 branches and 991 leaves give 100, with a 64-key parent
     * giving 80. An overflowing product returns Double.MAX_VALUE.
     */
    private double modeledLeafMass(LmdbDb db, SiblingSpan span, boolean duplicateDatabase) {
        double averageFanout;
        if (duplicateDatabase || db.branchPages() <= 0L) {
            averageFanout = Math.max(1.0, span.parent.numKeys);
        } else {
            double globalFanout = Math.max(
                    1.0,
                    ((double) db.branchPages() + (double) db.leafPages() - 1.0)
                            / (double) db.branchPages());
            averageFanout = Math.sqrt(globalFanout * Math.max(1.0, span.parent.numKeys));
        }
        double mass = span.width();
        for (int level = 0; level < span.remainingBranchLevels; level++) {
            mass *= averageFanout;
            if (!Double.isFinite(mass)) {
                return Double.MAX_VALUE;
            }
        }
        return mass;
    }

    /**
     * Draws the matcher-free sample and, if it is judged difficult and not exhaustive, draws a
     * larger confirmation sample on its own stream. The confirmation replaces the primary rather
     * than being merged, and the disagreement between the two is recorded.
     */
    private SampleAggregate samplePhysicalWithConditionalEvidence(
            LmdbDb db,
            List<SiblingSpan> spans,
            boolean duplicateDatabase,
            int budget,
            long seed,
            LeafMeasurementCache measurements,
            LocalPageCache localPages,
            RangeCountResult result) throws IOException {
        result.physicalProbeBudgetUsed += budget;
        SampleAggregate primary = sampleSpans(
                db,
                spans,
                null,
                duplicateDatabase,
                budget,
                seed,
                measurements,
                localPages,
                result);
        Reliability primaryReliability = assessReliability(primary, false);
        if (!primary.exhaustive && primaryReliability.difficult) {
            int confirmationBudget = Math.max(
                    budget,
                    physicalConfirmationBudget(duplicateDatabase));
            result.additionalEvidenceUsed = true;
            result.conditionalProbeBudgetUsed += confirmationBudget;
            SampleAggregate confirmation = sampleSpans(
                    db,
                    spans,
                    null,
                    duplicateDatabase,
                    confirmationBudget,
                    mix64(seed ^ STREAM_PHYSICAL_CONFIRM),
                    measurements,
                    localPages,
                    result);
            double disagreement = multiplicativeDisagreement(
                    primary.estimatedLogicalEntries,
                    confirmation.estimatedLogicalEntries);
            recordDisagreement(result, disagreement);
            Reliability confirmationReliability = assessReliability(confirmation, false);
            recordReliability(result, confirmationReliability);
            return confirmation;
        }
        recordReliability(result, primaryReliability);
        return primary;
    }

    /**
     * Judges a sample by effective size, share of distinct leaves and relative standard error,
     * using ratio error for matcher samples and logical error otherwise. Exhaustive samples are
     * always reliable, and a sample carrying under the minimum mass share is never marked
     * difficult.
     */
    private Reliability assessReliability(SampleAggregate sample, boolean residualRatio) {
        if (sample.exhaustive) {
            return Reliability.EXACT;
        }
        double effectiveSize = sample.logicalEffectiveSampleSize();
        double effectiveFraction = sample.effectiveSampleFraction();
        double uniqueFraction = sample.uniqueSampleFraction();
        double massFraction = sample.sampledMassFraction();
        double relativeError = residualRatio
                ? sample.ratioRelativeStandardError()
                : sample.logicalRelativeStandardError();
        // The required effective size is at least 8 or a quarter of the probes, but never more
        // than the probes; e.g. 32 probes require 8 and 4 probes require 4.
        double minimumEffectiveSize = Math.min(
                Math.max(1, sample.sampleProbes),
                Math.max(
                        MIN_EFFECTIVE_SAMPLE_SIZE,
                        sample.sampleProbes * MIN_EFFECTIVE_SAMPLE_FRACTION));
        boolean uncertainty = massFraction >= MIN_UNCERTAIN_MASS_FRACTION;
        boolean lowEffectiveSample = uncertainty
                && (effectiveSize < minimumEffectiveSize
                        || effectiveFraction < MIN_EFFECTIVE_SAMPLE_FRACTION
                        || uniqueFraction < MIN_UNIQUE_SAMPLE_FRACTION);
        double maximumError = residualRatio
                ? MAX_RESIDUAL_RELATIVE_STANDARD_ERROR
                : MAX_PHYSICAL_RELATIVE_STANDARD_ERROR;
        boolean highRelativeError = uncertainty
                && (!Double.isFinite(relativeError) || relativeError > maximumError);
        boolean difficult = lowEffectiveSample || highRelativeError;
        return new Reliability(
                effectiveSize,
                effectiveFraction,
                uniqueFraction,
                massFraction,
                relativeError,
                lowEffectiveSample,
                highRelativeError,
                difficult);
    }

    /**
     * Combines the ratio reliability of a residual sample with three disagreements: between the
     * pilot's and this sample's predictions, between the physical count and this sample's logical
     * estimate, and between this sample's ratio and direct predictions.
     */
    private ResidualAssessment assessResidualEvidence(
            double middleCandidateCount,
            SampleAggregate pilot,
            SampleAggregate first) {
        Reliability reliability = assessReliability(first, true);
        double pilotPrediction = middleCandidateCount * pilot.ratio();
        double firstPrediction = middleCandidateCount * first.ratio();
        double pilotFirstDisagreement = multiplicativeDisagreement(
                pilotPrediction,
                firstPrediction);
        double physicalFirstDisagreement = multiplicativeDisagreement(
                middleCandidateCount,
                first.estimatedLogicalEntries);
        double directRatioDisagreement = multiplicativeDisagreement(
                firstPrediction,
                first.estimatedMatchedEntries);
        boolean difficult = reliability.difficult
                || pilotFirstDisagreement > MAX_STREAM_DISAGREEMENT
                || physicalFirstDisagreement > MAX_STREAM_DISAGREEMENT
                || directRatioDisagreement > MAX_DIRECT_RATIO_DISAGREEMENT;
        return new ResidualAssessment(
                reliability,
                pilotFirstDisagreement,
                physicalFirstDisagreement,
                directRatioDisagreement,
                difficult);
    }

    /**
     * Folds one reliability into the result conservatively: effective sizes keep their minimum,
     * mass fraction and error their maximum, and the low-sample flag is OR-ed.
     */
    private void recordReliability(RangeCountResult result, Reliability reliability) {
        result.effectiveSampleSize = Math.min(
                result.effectiveSampleSize,
                reliability.effectiveSampleSize);
        result.effectiveSampleFraction = Math.min(
                result.effectiveSampleFraction,
                reliability.effectiveSampleFraction);
        result.sampledMassFraction = Math.max(
                result.sampledMassFraction,
                reliability.sampledMassFraction);
        result.relativeStandardError = Math.max(
                result.relativeStandardError,
                reliability.relativeStandardError);
        result.lowEffectiveSample |= reliability.lowEffectiveSample;
    }

    private void recordResidualAssessment(
            RangeCountResult result,
            ResidualAssessment assessment) {
        recordReliability(result, assessment.reliability);
        result.pilotFinalDisagreement = Math.max(
                result.pilotFinalDisagreement,
                assessment.pilotFinalDisagreement);
        result.directRatioDisagreement = Math.max(
                result.directRatioDisagreement,
                assessment.directRatioDisagreement);
        recordDisagreement(result, assessment.pilotFinalDisagreement);
        recordDisagreement(result, assessment.physicalFinalDisagreement);
        recordDisagreement(result, assessment.directRatioDisagreement);
    }

    /**
     * Keeps the largest disagreement seen, treating non-finite values as infinite, and flags the
     * result once any disagreement exceeds the stream limit.
     */
    private void recordDisagreement(RangeCountResult result, double value) {
        if (!Double.isFinite(value)) {
            value = Double.POSITIVE_INFINITY;
        }
        result.disagreement = Math.max(result.disagreement, value);
        if (value > MAX_STREAM_DISAGREEMENT) {
            result.disagreementDetected = true;
        }
    }

    /**
     * Uses the ratio prediction unless both predictions are positive and differ by more than the
     * direct-ratio limit; then it blends them in log1p space, weighting the ratio 0.7, or 0.5 when
     * physical counts also disagree. Example: 1000 and 100 with weight 0.7 give about 502.
     */
    private double robustResidualBlend(
            double ratioPrediction,
            double directPrediction,
            double physicalFinalDisagreement,
            double directRatioDisagreement) {
        if (ratioPrediction <= 0.0 || directPrediction <= 0.0 || directRatioDisagreement <= MAX_DIRECT_RATIO_DISAGREEMENT) {
            return ratioPrediction;
        }
        double ratioWeight = physicalFinalDisagreement > MAX_STREAM_DISAGREEMENT ? 0.50 : 0.70;
        return Math.expm1(
                ratioWeight * Math.log1p(ratioPrediction)
                        + (1.0 - ratioWeight) * Math.log1p(directPrediction));
    }

    /**
     * Symmetric ratio of the two values each plus one, always at least 1; e.g. 99 and 24 give 4.
     * Adding one keeps zeros finite, and two non-positive values count as agreeing.
     */
    private double multiplicativeDisagreement(double first, double second) {
        if (first <= 0.0 && second <= 0.0) {
            return 1.0;
        }
        double normalizedFirst = Math.max(0.0, first) + 1.0;
        double normalizedSecond = Math.max(0.0, second) + 1.0;
        return Math.max(normalizedFirst / normalizedSecond, normalizedSecond / normalizedFirst);
    }

    /**
     * Steps a budget up one residual tier, never above the rare tier.
     */
    private int nextResidualBudget(int budget) {
        if (budget < RESIDUAL_MODERATE_BUDGET) {
            return RESIDUAL_MODERATE_BUDGET;
        }
        if (budget < RESIDUAL_SELECTIVE_BUDGET) {
            return RESIDUAL_SELECTIVE_BUDGET;
        }
        return RESIDUAL_RARE_BUDGET;
    }

    private int physicalConfirmationBudget(boolean duplicateDatabase) {
        return duplicateDatabase
                ? DUPSORT_PHYSICAL_CONFIRMATION_BUDGET
                : PHYSICAL_CONFIRMATION_BUDGET;
    }

    /**
     * Pulls a value into [lower, upper]; when the upper bound is below the lower, the lower bound
     * wins.
     */
    private long clampToHardBounds(long value, RangeCountResult result) {
        long lower = Math.max(0L, result.hardLowerBound);
        long upper = Math.max(lower, result.hardUpperBound);
        if (value <= lower) {
            return lower;
        }
        return Math.min(value, upper);
    }

    /**
     * Picks the final residual budget from the pilot's match ratio: rare below 0.001 or with no
     * hits, selective below 0.02, moderate below 0.15, common otherwise. It steps up for
     * multi-field residuals, for DUPSORT and for a difficult pilot, and jumps to rare on severe
     * disagreement. Example: ratio 0.05 gives 64, two fields 128, DUPSORT 256.
     */
    private int chooseResidualBudget(
            SampleAggregate pilot,
            int residualFieldCount,
            boolean duplicateDatabase,
            double physicalPilotDisagreement) {
        double ratio = pilot.ratio();
        int budget;
        if (pilot.rawMatchedEntries == 0L || ratio < 0.001) {
            budget = RESIDUAL_RARE_BUDGET;
        } else if (ratio < 0.02) {
            budget = RESIDUAL_SELECTIVE_BUDGET;
        } else if (ratio < 0.15) {
            budget = RESIDUAL_MODERATE_BUDGET;
        } else {
            budget = RESIDUAL_COMMON_BUDGET;
        }

        if (residualFieldCount >= 2 && budget < RESIDUAL_RARE_BUDGET) {
            budget = nextResidualBudget(budget);
        }
        if (duplicateDatabase && budget < RESIDUAL_RARE_BUDGET) {
            budget = nextResidualBudget(budget);
        }
        Reliability pilotReliability = assessReliability(pilot, true);
        if ((pilotReliability.difficult
                || physicalPilotDisagreement > MAX_STREAM_DISAGREEMENT)
                && budget < RESIDUAL_RARE_BUDGET) {
            budget = nextResidualBudget(budget);
        }
        if (physicalPilotDisagreement
                > MAX_STREAM_DISAGREEMENT * MAX_STREAM_DISAGREEMENT) {
            budget = RESIDUAL_RARE_BUDGET;
        }
        return budget;
    }

    private int physicalBudget(boolean duplicateDatabase) {
        return duplicateDatabase ? DUPSORT_PHYSICAL_SAMPLE_BUDGET : PHYSICAL_SAMPLE_BUDGET;
    }

    /**
     * DUPSORT pilots get twice the pilot budget, capped at the rare tier.
     */
    private int residualPilotBudget(boolean duplicateDatabase) {
        return duplicateDatabase ? Math.min(RESIDUAL_RARE_BUDGET, RESIDUAL_PILOT_BUDGET << 1)
                : RESIDUAL_PILOT_BUDGET;
    }

    /**
     * Gives one side its share of the total by mass, at least 1 and at most total-1 when both
     * masses are positive; a side with no mass gets 1, and a side facing zero complement mass gets
     * the whole total.
     */
    private int splitBudget(
            int total,
            double minimumMass,
            double complementMass,
            boolean minimumSide) {
        if (minimumMass <= 0.0) {
            return 1;
        }
        if (complementMass <= 0.0) {
            return total;
        }
        double share = total * minimumMass / (minimumMass + complementMass);
        int value = minimumSide ? (int) Math.ceil(share) : (int) Math.floor(share);
        return Math.max(1, Math.min(total - 1, value));
    }

    /**
     * Binary search for a key on an outer page, returning an exact match index or, failing that,
     * the insertion point. LEAF2 pages are rejected because outer trees here never use them.
     */
    private SearchResult findFirstGreaterOrEqual(
            LmdbPage page,
            byte[] key,
            int keyLength,
            boolean leaf,
            int comparatorFlags) throws IOException {
        if (page.numKeys == 0) {
            return new SearchResult(0, false);
        }
        if (page.isLeaf2()) {
            throw new IOException(
                    "LEAF2 cannot be used as an outer database page: " + page.expectedPgno);
        }

        // On branch pages index 0 is never compared, so any key below the first compared separator
        // descends into child 0.
        int low = leaf || page.isLeaf() ? 0 : 1;
        int high = page.numKeys - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int nodeOffset = page.nodeOffset(middle);
            int keySize = page.keySizeAt(nodeOffset);
            int comparison = LmdbKeyComparator.compare(
                    key,
                    keyLength,
                    page.buffer,
                    page.keyOffsetAt(nodeOffset),
                    keySize,
                    comparatorFlags,
                    meta.byteOrder());
            if (comparison == 0) {
                return new SearchResult(middle, true);
            }
            if (comparison > 0) {
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        // low ends at the first key greater than the search key, or numKeys if there is none.
        return new SearchResult(low, false);
    }

    /**
     * Compares branch paths by child index, level by level; the first differing level decides the
     * order.
     */
    private int comparePaths(List<BranchFrame> lower, List<BranchFrame> upper) throws IOException {
        if (lower.size() != upper.size()) {
            throw new IOException("Boundary paths have different depths");
        }
        for (int level = 0; level < lower.size(); level++) {
            int result = Integer.compare(lower.get(level).childIndex, upper.get(level).childIndex);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /**
     * True only when the lower cursor is at index 0 of the leftmost leaf and the upper cursor at
     * the end of the rightmost leaf.
     */
    private boolean coversWholeDatabase(SeekCursor minimum, SeekCursor maximum) {
        if (minimum.leafIndex != 0
                || maximum.leafIndex != maximum.leafPage.numKeys) {
            return false;
        }
        for (BranchFrame frame : minimum.branchPath) {
            if (frame.childIndex != 0) {
                return false;
            }
        }
        for (BranchFrame frame : maximum.branchPath) {
            if (frame.childIndex != frame.page.numKeys - 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves are identified by their page number.
     */
    private boolean sameLeaf(SeekCursor minimum, SeekCursor maximum) {
        return minimum.leafPage.expectedPgno == maximum.leafPage.expectedPgno;
    }

    /**
     * Reads a child page number, refusing non-branch pages so a wrong level is reported rather
     * than misread.
     */
    private long branchChildPage(LmdbPage parent, int childIndex) throws IOException {
        if (!parent.isBranch()) {
            throw new IOException("Expected branch page, flags=0x" + Integer.toHexString(parent.flags)
                    + ", page=" + parent.expectedPgno);
        }
        return parent.branchPgnoAt(parent.nodeOffset(childIndex));
    }

    /**
     * Outer trees must end in ordinary leaves; LEAF2 and non-leaf pages are reported as
     * IOExceptions.
     */
    private void ensureOuterLeaf(LmdbPage page) throws IOException {
        if (!page.isLeaf() || page.isLeaf2()) {
            throw new IOException("Expected ordinary outer leaf, flags=0x" + Integer.toHexString(page.flags)
                    + ", page=" + page.expectedPgno);
        }
    }

    /**
     * Checks header metadata before a walk: duplicate flags require DUPSORT, and a non-empty tree
     * needs non-negative entries, positive depth, leaf pages and a root.
     */
    private void validateDatabase(LmdbDb db) throws IOException {
        // DUPFIXED, INTEGERDUP and REVERSEDUP (0x70) are only valid together with DUPSORT.
        int dupFlags = db.flags() & 0x70;
        if (dupFlags != 0 && !db.isDupSort()) {
            throw new IOException(
                    "LMDB duplicate flags require MDB_DUPSORT: 0x"
                            + Integer.toHexString(db.flags()));
        }
        if (db.entries() < 0L
                || db.depth() <= 0
                || db.leafPages() <= 0L
                || db.rootPgno() == -1L) {
            throw new IOException("Invalid non-empty LMDB database metadata: " + db);
        }
    }

    /**
     * Bounded keys must be non-null and use at most their array's length.
     */
    private void validateKey(byte[] key, int length, String label) throws IOException {
        if (key == null || length < 0 || length > key.length) {
            throw new IOException("Invalid " + label + " key length " + length);
        }
    }

    /**
     * Looks in the local cache, then the shared cache, then the file, counting cache hits, and
     * branch, leaf or overflow reads only for pages read from the file.
     */
    private LmdbPage readPage(long pgno, LocalPageCache localPages, RangeCountResult result)
            throws IOException {
        LmdbPage local = localPages.get(pgno);
        if (local != null) {
            result.pageCacheHits++;
            return local;
        }
        LmdbPage shared = sharedCache.getPage(pgno);
        if (shared != null) {
            result.pageCacheHits++;
            localPages.put(pgno, shared);
            return shared;
        }
        LmdbPage read = dataFile.readPage(pgno, meta);
        // The page returned by putPage is used from here on, so the local and shared caches hold
        // the same instance.
        read = sharedCache.putPage(pgno, read);
        localPages.put(pgno, read);
        if (read.isBranch()) {
            result.branchPagesRead++;
        } else if (read.isLeaf() || read.isLeaf2()) {
            result.leafPagesRead++;
        } else if (read.isOverflow()) {
            result.overflowPagesRead += Math.max(read.overflowPages, 1);
        }
        return read;
    }

    /**
     * Finds a leaf's entry count as cheaply as possible: a loaded page from either cache, then a
     * cached count, then a header-only read whose count is stored for later calls. Only loaded
     * pages are checked to be ordinary leaves.
     */
    private int readLeafEntryCount(long pgno, LocalPageCache localPages, RangeCountResult result)
            throws IOException {
        LmdbPage localLeaf = localPages.get(pgno);
        if (localLeaf != null) {
            result.pageCacheHits++;
            ensureOuterLeaf(localLeaf);
            return localLeaf.numKeys;
        }

        LmdbPage sharedLeaf = sharedCache.getPage(pgno);
        if (sharedLeaf != null) {
            result.pageCacheHits++;
            localPages.put(pgno, sharedLeaf);
            ensureOuterLeaf(sharedLeaf);
            return sharedLeaf.numKeys;
        }

        // A negative value means no count is cached for this page.
        int cachedCount = sharedCache.getLeafEntryCount(pgno);
        if (cachedCount >= 0) {
            result.pageCacheHits++;
            return cachedCount;
        }

        int leafEntries = dataFile.readLeafEntryCount(pgno, meta);
        result.headerOnlyReads++;
        sharedCache.putLeafEntryCount(pgno, leafEntries);
        return leafEntries;
    }

    /**
     * Derives a seed from the sampler version, database identity, flags, depth and both bound
     * keys; nothing random enters, so the same range always samples the same leaves.
     */
    private long samplingSeed(
            LmdbDb db,
            byte[] minKey,
            int minKeyLength,
            byte[] maxKey,
            int maxKeyLength) {
        long seed = mix64(SAMPLER_VERSION
                ^ databaseIdentity
                ^ ((long) db.flags() << 32)
                ^ db.depth());
        seed = hashBytes(seed, minKey, minKeyLength);
        return hashBytes(seed, maxKey, maxKeyLength);
    }

    /**
     * Folds each byte into the seed with an xor and a multiply, then mixes in the length so keys
     * that differ only in length differ.
     */
    private long hashBytes(long seed, byte[] bytes, int length) {
        long result = seed;
        for (int i = 0; i < length; i++) {
            result ^= bytes[i] & 0xFFL;
            result *= 0x100000001B3L;
        }
        return mix64(result ^ length);
    }

    /**
     * Turns a band seed and sample index into a coordinate in [0, 1). The index is bit-reversed,
     * so indices 0 and 1 differ in the top bit and land in opposite halves, indices 2 and 3 split
     * the quarters, and so on. Xor with one fixed scramble per band keeps that spread, and the top
     * 53 bits give the fraction.
     */
    private double lowDiscrepancyCoordinate(long rangeSeed, int sampleIndex) {
        long reversed = Long.reverse(Integer.toUnsignedLong(sampleIndex));
        long scrambled = reversed ^ mix64(rangeSeed);
        return (scrambled >>> 11) * 0x1.0p-53;
    }

    /**
     * Bit mixer: each xorshift and odd multiply step is invertible, so distinct inputs keep
     * distinct outputs.
     */
    private long mix64(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Adds with a cap at Long.MAX_VALUE; non-positive right values are ignored, so a negative
     * addend never lowers the sum.
     */
    private long saturatedAdd(long left, long right) {
        if (right <= 0L) {
            return left;
        }
        return left >= Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    /**
     * Rejects NaN and infinities, maps non-positive values to 0, caps at upperBound, and rounds
     * anything in between.
     */
    private long finiteClampedRound(double estimate, long upperBound) throws IOException {
        if (!Double.isFinite(estimate)) {
            throw new IOException("Non-finite LMDB cardinality estimate: " + estimate);
        }
        if (estimate <= 0.0) {
            return 0L;
        }
        if (estimate >= upperBound) {
            return upperBound;
        }
        return Math.round(estimate);
    }

    /**
     * Marks an exact answer: both hard bounds equal entries, infinite effective size, zero error,
     * and no secondary evidence; entries must be set before this call.
     */
    private void markExact(RangeCountResult result, RangeCountResult.Mode mode) {
        result.exact = true;
        result.exhaustive = true;
        result.hardLowerBound = result.entries;
        result.hardUpperBound = result.entries;
        result.effectiveSampleSize = Double.POSITIVE_INFINITY;
        result.effectiveSampleFraction = 1.0;
        result.sampledMassFraction = 0.0;
        result.relativeStandardError = 0.0;
        result.secondaryEvidenceRecommended = false;
        result.mode = mode;
    }

    /**
     * Sizes the local page cache for the largest probe total a call can reach, times the path
     * length; with the defaults (256 + 32 + 128 + 32) × depth gives 1344 for depth 3, capped at
     * MAX_LOCAL_PAGE_CACHE.
     */
    private int localCacheCapacity(int txnDepth) {
        int maxPhysicalProbes = Math.max(
                Math.max(PHYSICAL_SAMPLE_BUDGET, DUPSORT_PHYSICAL_SAMPLE_BUDGET),
                Math.max(
                        PHYSICAL_CONFIRMATION_BUDGET,
                        DUPSORT_PHYSICAL_CONFIRMATION_BUDGET));
        int maxResidualPilot = Math.min(
                RESIDUAL_RARE_BUDGET,
                RESIDUAL_PILOT_BUDGET << 1);
        long expected = Math.max(
                64L,
                (long) (RESIDUAL_RARE_BUDGET + maxResidualPilot + maxPhysicalProbes + 32)
                        * Math.max(2, txnDepth));
        return (int) Math.min(MAX_LOCAL_PAGE_CACHE, expected);
    }

    /**
     * Sizes a measurement cache for every probe a residual estimate can make; with the defaults it
     * requests 832 entries.
     */
    private int maxMeasurementCapacity() {
        int maxPhysicalProbes = Math.max(
                Math.max(PHYSICAL_SAMPLE_BUDGET, DUPSORT_PHYSICAL_SAMPLE_BUDGET),
                Math.max(
                        PHYSICAL_CONFIRMATION_BUDGET,
                        DUPSORT_PHYSICAL_CONFIRMATION_BUDGET));
        int maxResidualPilot = Math.min(
                RESIDUAL_RARE_BUDGET,
                RESIDUAL_PILOT_BUDGET << 1);
        long expected = 2L * (RESIDUAL_RARE_BUDGET + maxResidualPilot + maxPhysicalProbes);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(64L, expected));
    }

    /**
     * Twice the budget, with at least 64 entries.
     */
    private int measurementCapacityForBudget(int budget) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(64L, budget * 2L));
    }

    /**
     * Reads a tunable from a system property with the estimator prefix; blank or unparsable values
     * fall back to the default, and others are clamped into [min, max].
     */
    private static int property(String name, int defaultValue, int min, int max) {
        String fullName = "org.eclipse.rdf4j.sail.lmdb.estimator." + name;
        String value = System.getProperty(fullName);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return clampInt(Integer.parseInt(value), min, max);
        } catch (@SuppressWarnings("unused") NumberFormatException ignored) {
            return defaultValue;
        }
    }

    private static double doubleProperty(String name, double defaultValue, double min, double max) {
        String fullName = "org.eclipse.rdf4j.sail.lmdb.estimator." + name;
        String value = System.getProperty(fullName);
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        try {
            return clampDouble(Double.parseDouble(value), min, max);
        } catch (@SuppressWarnings("unused") NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * A NaN double compares false against min, so clampDouble lets it through to Math.min, which
     * returns NaN.
     */
    private static int clampInt(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    private static double clampDouble(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /**
     * Insertion point or match index from findFirstGreaterOrEqual, with whether the key matched
     * exactly.
     */
    private record SearchResult(int index, boolean exact) {}

    /**
     * One step of a descent: a branch page and the child taken from it.
     */
    private record BranchFrame(LmdbPage page, int childIndex) {}

    /**
     * Position in a leaf plus the branch path leading there, root first.
     */
    private record SeekCursor(LmdbPage leafPage, int leafIndex, List<BranchFrame> branchPath) {}

    /**
     * Children [fromInclusive, toExclusive) of a branch, each rooting a subtree with
     * remainingBranchLevels branch levels above its leaves.
     */
    private record SiblingSpan(LmdbPage parent, int fromInclusive, int toExclusive, int remainingBranchLevels) {
        int width() {
            return toExclusive - fromInclusive;
        }
    }

    /**
     * Boundary cursors and the sibling spans between them; spans stay empty when the range is
     * empty or lies in one leaf.
     */
    private record RangePlan(SeekCursor lower, SeekCursor upper, List<SiblingSpan> spans, boolean empty,
            boolean sameLeaf) {}

    private record ExactLeafPlan(long[] leafPages) {}

    /**
     * exactMeasurement is meaningful only when exact is set.
     */
    private record PreparedPlan(LeafMeasurement boundary, boolean exact, LeafMeasurement exactMeasurement) {}

    private record EstimateValue(long entries, boolean exact, boolean exhaustive, long hardLowerBound,
            long hardUpperBound) {}

    /**
     * A sampled leaf, its inverse selection probability and its measurement.
     */
    private record WeightedLeaf(long pgno, double weight, LeafMeasurement measurement) {}

    private record Reliability(double effectiveSampleSize, double effectiveSampleFraction,
            double uniqueSampleFraction, double sampledMassFraction, double relativeStandardError,
            boolean lowEffectiveSample, boolean highRelativeError, boolean difficult) {

        /**
         * Result given to exhaustive samples: infinite effective size, full fractions, zero error
         * and never difficult.
         */
        private static final Reliability EXACT = new Reliability(Double.POSITIVE_INFINITY,
                1.0,
                1.0,
                0.0,
                0.0,
                false,
                false,
                false);
    }

    private record ResidualAssessment(Reliability reliability, double pilotFinalDisagreement,
            double physicalFinalDisagreement, double directRatioDisagreement, boolean difficult) {}

    /**
     * logicalEntries counts every value including duplicates, matchedEntries those the matcher
     * accepts, and outerKeys the leaf nodes.
     */
    private record LeafMeasurement(long logicalEntries, long matchedEntries, long outerKeys) {
        private static final LeafMeasurement ZERO = new LeafMeasurement(0L, 0L, 0L);

        LeafMeasurement add(LeafMeasurement that) {
            return new LeafMeasurement(
                    saturating(logicalEntries, that.logicalEntries),
                    saturating(matchedEntries, that.matchedEntries),
                    saturating(outerKeys, that.outerKeys));
        }

        /**
         * Saturating add used by the measurements and the aggregate; a non-positive right value
         * never triggers the cap.
         */
        private static long saturating(long left, long right) {
            return right > 0L && left >= Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
        }
    }

    /**
     * Running totals of one sampleSpans pass: exact parts, per-band means, raw totals of distinct
     * leaves, and the sums behind variance and effective sample size.
     */
    private static final class SampleAggregate {

        private static final SampleAggregate EMPTY_EXACT = exactEmpty();

        /**
         * Estimates of the full region: exact leaves plus the band means.
         */
        double estimatedLogicalEntries;
        double estimatedMatchedEntries;
        double estimatedOuterKeys;
        long exactLogicalEntries;
        long exactMatchedEntries;
        /**
         * Only the sampled part, excluding exactly measured leaves.
         */
        double sampledLogicalEntries;
        double sampledMatchedEntries;
        /**
         * Sums of squared per-probe influences, where each probe's scaled value is divided by its
         * band's probe count; they are the denominators of the effective sample size.
         */
        double logicalInfluenceSquared;
        double matchedInfluenceSquared;
        /**
         * Variances and covariance of the band-mean estimators, summed over bands.
         */
        double logicalVariance;
        double matchedVariance;
        double logicalMatchedCovariance;
        /**
         * Totals over distinct sampled leaves, without weights.
         */
        long rawLogicalEntries;
        long rawMatchedEntries;
        long rawOuterKeys;
        int sampleProbes;
        int uniqueSampledLeaves;
        int sampledBands;
        int singletonBands;
        boolean exhaustive;

        /**
         * Exact leaves count both as certain entries and toward the estimate.
         */
        void addExact(LeafMeasurement measurement) {
            exactLogicalEntries = LeafMeasurement.saturating(
                    exactLogicalEntries,
                    measurement.logicalEntries);
            exactMatchedEntries = LeafMeasurement.saturating(
                    exactMatchedEntries,
                    measurement.matchedEntries);
            estimatedLogicalEntries += measurement.logicalEntries;
            estimatedMatchedEntries += measurement.matchedEntries;
            estimatedOuterKeys += measurement.outerKeys;
        }

        /**
         * Each probe counts, but raw totals grow only on the first visit to a leaf.
         */
        void addSampleObservation(long pgno, LeafMeasurement measurement, SeenLeafSet seenPages) {
            sampleProbes++;
            if (seenPages.add(pgno)) {
                uniqueSampledLeaves++;
                rawLogicalEntries = LeafMeasurement.saturating(
                        rawLogicalEntries,
                        measurement.logicalEntries);
                rawMatchedEntries = LeafMeasurement.saturating(
                        rawMatchedEntries,
                        measurement.matchedEntries);
                rawOuterKeys = LeafMeasurement.saturating(
                        rawOuterKeys,
                        measurement.outerKeys);
            }
        }

        /**
         * Adds a band's mean to the estimates and its squared influence to the totals. The sample
         * variance of the mean is (Σx² - (Σx)²/n) / (n(n-1)), e.g. values 100 and 200 give 5000/2
         * = 2500. Single-probe bands contribute no variance and are only counted.
         */
        void addBand(
                double logicalSum,
                double matchedSum,
                double outerKeysSum,
                double logicalSquareSum,
                double matchedSquareSum,
                double logicalMatchedProductSum,
                int probes) {
            if (probes <= 0) {
                return;
            }
            double inverse = 1.0 / probes;
            double logicalMean = logicalSum * inverse;
            double matchedMean = matchedSum * inverse;
            double outerKeysMean = outerKeysSum * inverse;
            sampledLogicalEntries += logicalMean;
            sampledMatchedEntries += matchedMean;
            estimatedLogicalEntries += logicalMean;
            estimatedMatchedEntries += matchedMean;
            estimatedOuterKeys += outerKeysMean;
            logicalInfluenceSquared += logicalSquareSum * inverse * inverse;
            matchedInfluenceSquared += matchedSquareSum * inverse * inverse;
            sampledBands++;
            if (probes == 1) {
                singletonBands++;
                return;
            }
            double denominator = (double) probes * (probes - 1);
            logicalVariance += nonNegative(
                    logicalSquareSum - logicalSum * logicalSum * inverse) / denominator;
            matchedVariance += nonNegative(
                    matchedSquareSum - matchedSum * matchedSum * inverse) / denominator;
            logicalMatchedCovariance += (logicalMatchedProductSum
                    - logicalSum * matchedSum * inverse) / denominator;
        }

        /**
         * Matched share of the estimated logical entries, clamped to [0, 1]; zero when nothing
         * logical was estimated.
         */
        double ratio() {
            return estimatedLogicalEntries > 0.0
                    ? clampUnit(estimatedMatchedEntries / estimatedLogicalEntries)
                    : 0.0;
        }

        /**
         * (Σ means)² over Σ squared influences, capped at the probe count. Four equal probes of
         * 100 give 4, while 400, 0, 0 and 0 give 1. No probes count as infinitely effective, and
         * no sampled mass counts as zero.
         */
        double logicalEffectiveSampleSize() {
            if (sampleProbes == 0 || sampledLogicalEntries <= 0.0
                    || logicalInfluenceSquared <= 0.0) {
                return sampleProbes == 0 ? Double.POSITIVE_INFINITY : 0.0;
            }
            double effective = (sampledLogicalEntries * sampledLogicalEntries)
                    / logicalInfluenceSquared;
            return Math.min(sampleProbes, Math.max(0.0, effective));
        }

        double effectiveSampleFraction() {
            return sampleProbes == 0
                    ? 1.0
                    : logicalEffectiveSampleSize() / sampleProbes;
        }

        double uniqueSampleFraction() {
            return sampleProbes == 0
                    ? 1.0
                    : uniqueSampledLeaves / (double) sampleProbes;
        }

        double sampledMassFraction() {
            return estimatedLogicalEntries <= 0.0
                    ? 0.0
                    : clampUnit(sampledLogicalEntries / estimatedLogicalEntries);
        }

        /**
         * The larger of the observed standard error and a floor of sampled mass share over
         * √(effective size), which still counts when every band has one probe. Example: full mass
         * and effective size 4 give 0.5, above the physical limit.
         */
        double logicalRelativeStandardError() {
            if (sampleProbes == 0 || estimatedLogicalEntries <= 0.0) {
                return 0.0;
            }
            double effectiveSize = logicalEffectiveSampleSize();
            double concentrationFloor = effectiveSize > 0.0 && Double.isFinite(effectiveSize)
                    ? sampledMassFraction() / Math.sqrt(effectiveSize)
                    : Double.POSITIVE_INFINITY;
            double observed = Math.sqrt(Math.max(0.0, logicalVariance))
                    / estimatedLogicalEntries;
            return Math.max(concentrationFloor, observed);
        }

        /**
         * Relative error of the match ratio: the larger of the variance of matched minus ratio
         * times logical, and a binomial-style floor. Example: ratio 0.01 and effective size 16 at
         * full mass give about 2.49. A zero ratio counts as infinitely uncertain.
         */
        double ratioRelativeStandardError() {
            if (sampleProbes == 0 || sampledMassFraction() == 0.0) {
                return 0.0;
            }
            double ratio = ratio();
            if (ratio <= 0.0 || estimatedLogicalEntries <= 0.0) {
                return Double.POSITIVE_INFINITY;
            }
            double effectiveSize = logicalEffectiveSampleSize();
            double bernoulliFloor = effectiveSize > 0.0 && Double.isFinite(effectiveSize)
                    ? sampledMassFraction()
                            * Math.sqrt(Math.max(0.0, 1.0 - ratio) / (ratio * effectiveSize))
                    : Double.POSITIVE_INFINITY;
            double deltaVariance = matchedVariance + ratio * ratio * logicalVariance
                    - 2.0 * ratio * logicalMatchedCovariance;
            double observed = Math.sqrt(Math.max(0.0, deltaVariance))
                    / Math.max(1.0, estimatedLogicalEntries * ratio);
            return Math.max(bernoulliFloor, observed);
        }

        private static double nonNegative(double value) {
            return value > 0.0 && Double.isFinite(value) ? value : 0.0;
        }

        private static double clampUnit(double value) {
            return value <= 0.0 ? 0.0 : Math.min(1.0, value);
        }

        private static SampleAggregate exactEmpty() {
            SampleAggregate aggregate = new SampleAggregate();
            aggregate.exhaustive = true;
            return aggregate;
        }
    }

    /**
     * Fixed-capacity list of leaf pages; add reports false once full, which tells the collector
     * the exact budget is exceeded.
     */
    private static final class LeafPageCollector {

        private final long[] pages;
        private int size;

        private LeafPageCollector(int capacity) {
            pages = new long[Math.max(0, capacity)];
        }

        private boolean add(long pgno) {
            if (size == pages.length) {
                return false;
            }
            pages[size++] = pgno;
            return true;
        }
    }

    /**
     * Per-call open-addressing map from page number to page with linear probing; it never removes
     * entries.
     */
    private static final class LocalPageCache {

        private final long[] keys;
        private final LmdbPage[] values;
        private final int mask;
        private int size;

        private LocalPageCache(int expectedEntries) {
            int capacity = tableCapacity(expectedEntries);
            keys = new long[capacity];
            Arrays.fill(keys, EMPTY_PAGE);
            values = new LmdbPage[capacity];
            mask = capacity - 1;
        }

        private LmdbPage get(long pgno) {
            int index = slot(pgno, mask);
            for (int probe = 0; probe <= mask; probe++) {
                long key = keys[index];
                if (key == pgno) {
                    return values[index];
                }
                if (key == EMPTY_PAGE) {
                    return null;
                }
                index = (index + 1) & mask;
            }
            return null;
        }

        private void put(long pgno, LmdbPage page) {
            // Above 70% load new pages are silently not stored; lookups still work and callers
            // read again.
            if (size * 10 >= keys.length * 7) {
                return;
            }
            int index = slot(pgno, mask);
            while (keys[index] != EMPTY_PAGE && keys[index] != pgno) {
                index = (index + 1) & mask;
            }
            if (keys[index] == EMPTY_PAGE) {
                keys[index] = pgno;
                size++;
            }
            values[index] = page;
        }
    }

    /**
     * Same table layout as LocalPageCache, but storing a measurement's three counts in parallel
     * arrays and rebuilding the record on lookup.
     */
    private static final class LeafMeasurementCache {

        private final long[] pages;
        private final long[] logical;
        private final long[] matched;
        private final long[] outerKeys;
        private final int mask;
        private int size;

        private LeafMeasurementCache(int expectedEntries) {
            int capacity = tableCapacity(expectedEntries);
            pages = new long[capacity];
            Arrays.fill(pages, EMPTY_PAGE);
            logical = new long[capacity];
            matched = new long[capacity];
            outerKeys = new long[capacity];
            mask = capacity - 1;
        }

        private LeafMeasurement get(long pgno) {
            int index = slot(pgno, mask);
            for (int probe = 0; probe <= mask; probe++) {
                long page = pages[index];
                if (page == pgno) {
                    return new LeafMeasurement(logical[index], matched[index],
                            outerKeys[index]);
                }
                if (page == EMPTY_PAGE) {
                    return null;
                }
                index = (index + 1) & mask;
            }
            return null;
        }

        private void put(long pgno, LeafMeasurement measurement) {
            if (size * 10 >= pages.length * 7) {
                return;
            }
            int index = slot(pgno, mask);
            while (pages[index] != EMPTY_PAGE && pages[index] != pgno) {
                index = (index + 1) & mask;
            }
            if (pages[index] == EMPTY_PAGE) {
                pages[index] = pgno;
                size++;
            }
            logical[index] = measurement.logicalEntries;
            matched[index] = measurement.matchedEntries;
            outerKeys[index] = measurement.outerKeys;
        }
    }

    /**
     * Set of sampled leaf page numbers, used to count distinct leaves.
     */
    private static final class SeenLeafSet {

        private final long[] pages;
        private final int mask;
        private int size;

        private SeenLeafSet(int expectedEntries) {
            int capacity = tableCapacity(expectedEntries);
            pages = new long[capacity];
            Arrays.fill(pages, EMPTY_PAGE);
            mask = capacity - 1;
        }

        private boolean add(long pgno) {
            // Once 70% full, every page is reported as new, so uniqueness can only be overstated.
            if (size * 10 >= pages.length * 7) {
                return true;
            }
            int index = slot(pgno, mask);
            while (pages[index] != EMPTY_PAGE) {
                if (pages[index] == pgno) {
                    return false;
                }
                index = (index + 1) & mask;
            }
            pages[index] = pgno;
            size++;
            return true;
        }
    }

    /**
     * Requests 1.5 times the entries plus one, rounded up to a power of two for masking; e.g. 64
     * becomes 128, which holds 90 entries before the load cap.
     */
    private static int tableCapacity(int expectedEntries) {
        int requested = Math.max(4, expectedEntries + (expectedEntries >>> 1) + 1);
        int capacity = 1;
        while (capacity < requested && capacity < (1 << 30)) {
            capacity <<= 1;
        }
        return capacity;
    }

    /**
     * Mixes the page number so consecutive pages spread across the table before masking.
     */
    private static int slot(long pgno, int mask) {
        long mixed = pgno;
        mixed ^= mixed >>> 33;
        mixed *= 0xFF51AFD7ED558CCDL;
        mixed ^= mixed >>> 33;
        return (int) mixed & mask;
    }
}
