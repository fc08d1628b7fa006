/*
 * Keeps a reference-counted snapshot of a stack of delta generations whose revisions strictly
 * ascend from oldest to newest. The generations live in a persistent sequence: full 64-generation
 * chunks are combined into a binary carry tower, and a linked tail holds the rest. Alongside it
 * sits a persistent AVL tree that maps each exact key, plane and predicate to its newest writing
 * row. appendRetained and withReplacedRange build successors that share unchanged structure with
 * their parent, so readers of the parent keep an unchanged view. Byte accounting, the
 * source-registry list and the append lineage are carried forward or recomputed on each step. The
 * last release() frees the generation sequence and the context catalog.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Immutable oldest-to-newest generation stack retained by one adjacency overlay snapshot.
 */
final class LmdbAdjacencyOverlaySet {
	/**
	 * Shared empty stack that the public constructors use when they are given null generations.
	 */
	private static final LmdbAdjacencyDeltaGeneration[] NO_GENERATIONS = new LmdbAdjacencyDeltaGeneration[0];
	/**
	 * Shared empty array for a null or empty predicate list, so extraSelected's binary search
	 * starts with high = -1 and returns false at once.
	 */
	private static final long[] NO_PREDICATES = new long[0];
	/**
	 * Chunk size is 1 << 6 = 64, and fromOwned rounds a length down to a whole number of chunks
	 * with the mask ~(64 - 1).
	 */
	private static final int GENERATION_CHUNK_SHIFT = 6;
	private static final int GENERATION_CHUNK_SIZE = 1 << GENERATION_CHUNK_SHIFT;
	/**
	 * Tower level i holds either nothing or one node of 64 * 2^i generations, just like bit i of a
	 * binary counter.
	 */
	private static final int GENERATION_LEVELS = 32;

	/**
	 * Stores the visible stack as immutable 64-generation chunks plus a binary carry tower and a short tail. A
	 * successor revises the tower in logarithmically many nodes, while a snapshot retains an older tower and shares
	 * every unchanged chunk.
	 */
	private final GenerationSequence generations;
	/**
	 * Released together with the generation sequence when the reference count of this set drops to
	 * zero.
	 */
	private final LmdbAdjacencyContextCatalog contextCatalog;
	/**
	 * extraSelected runs an unsigned binary search over this array, so it must be sorted ascending
	 * in unsigned order; nothing here sorts or checks it.
	 */
	private final long[] extraSelectedRawPredicateIds;
	/**
	 * Either supplied by the caller or computed by scanning for shadowed rows; appends take the
	 * caller's value as given.
	 */
	private final long liveLogicalBytes;
	/**
	 * Saturating sum of every generation's metadataBytes, carried forward incrementally on append.
	 */
	private final long metadataBytes;
	/**
	 * Distinct registries by identity, in the order first seen; generations without a catalog
	 * contribute none.
	 */
	private final LmdbAdjacencySourceRegistry[] sourceRegistries;
	/**
	 * Identity token shared by a set and every successor made by appendRetained; the public
	 * constructors and withReplacedRange each make a fresh one.
	 */
	private final Object appendLineage;
	/**
	 * Root of the latest-row AVL tree, or null when no generation has rows.
	 */
	private final LatestRowNode latestRows;
	/**
	 * Statistics describing the content this set can select.
	 */
	private final LmdbAdjacencyPlaneStatistics planeStatistics;
	/**
	 * Starts at one for the creator; release() at zero frees the generation sequence and catalog.
	 */
	private final AtomicLong refs = new AtomicLong(1L);

	LmdbAdjacencyOverlaySet(LmdbAdjacencyDeltaGeneration[] generations, LmdbAdjacencyContextCatalog contextCatalog,
			long[] extraSelectedRawPredicateIds) {
		// -1 selects computeLiveLogicalBytes in the full constructor.
		this(generations, contextCatalog, extraSelectedRawPredicateIds, -1);
	}

	LmdbAdjacencyOverlaySet(LmdbAdjacencyDeltaGeneration[] generations, LmdbAdjacencyContextCatalog contextCatalog,
			long[] extraSelectedRawPredicateIds, long liveLogicalBytes) {
		this(generations, contextCatalog, extraSelectedRawPredicateIds, liveLogicalBytes, null);
	}

	LmdbAdjacencyOverlaySet(LmdbAdjacencyDeltaGeneration[] generations, LmdbAdjacencyContextCatalog contextCatalog,
			long[] extraSelectedRawPredicateIds, long liveLogicalBytes, LmdbAdjacencyPlaneStatistics planeStatistics) {
		// The generation references are adopted without being retained; full chunks are copied
		// into leaves and the remainder is linked into the tail, so the caller's array is not
		// kept.
		final LmdbAdjacencyDeltaGeneration[] owned = generations == null ? NO_GENERATIONS : generations;
		// Throws IllegalStateException before any structure is built if two neighbours have equal
		// or falling revisions.
		validateAscending(owned);
		this.generations = GenerationSequence.fromOwned(owned);
		this.contextCatalog = contextCatalog;
		this.extraSelectedRawPredicateIds = extraSelectedRawPredicateIds == null
				|| extraSelectedRawPredicateIds.length == 0 ? NO_PREDICATES : extraSelectedRawPredicateIds;
		// A negative value asks for the live logical bytes to be computed from the generations.
		this.liveLogicalBytes = liveLogicalBytes >= 0 ? liveLogicalBytes : computeLiveLogicalBytes(owned);
		metadataBytes = computeMetadataBytes(owned);
		sourceRegistries = sourceRegistries(owned);
		appendLineage = new Object();
		// Generations are inserted oldest first, so the newer row replaces an older one for an
		// equal key.
		latestRows = latestRows(owned);
		this.planeStatistics = planeStatistics;
	}

	/**
	 * Used by appendRetained and withReplacedRange to pass in values they have already derived,
	 * avoiding a rescan of the whole stack.
	 */
	private LmdbAdjacencyOverlaySet(GenerationSequence generations, LmdbAdjacencyContextCatalog contextCatalog,
			long[] extraSelectedRawPredicateIds, long liveLogicalBytes, long metadataBytes,
			LmdbAdjacencySourceRegistry[] sourceRegistries, Object appendLineage, LatestRowNode latestRows,
			LmdbAdjacencyPlaneStatistics planeStatistics) {
		this.generations = generations;
		this.contextCatalog = contextCatalog;
		this.extraSelectedRawPredicateIds = extraSelectedRawPredicateIds == null
				|| extraSelectedRawPredicateIds.length == 0 ? NO_PREDICATES : extraSelectedRawPredicateIds;
		this.liveLogicalBytes = liveLogicalBytes;
		this.metadataBytes = metadataBytes;
		this.sourceRegistries = sourceRegistries;
		this.appendLineage = appendLineage;
		this.latestRows = latestRows;
		this.planeStatistics = planeStatistics;
	}

	/**
	 * Returns the planner statistics for this visible content, or {@code null} for a snapshot built without them.
	 */
	LmdbAdjacencyPlaneStatistics planeStatistics() {
		return planeStatistics;
	}

	int generationCount() {
		return generations.size;
	}

	LmdbAdjacencyDeltaGeneration generation(int index) {
		return generations.get(index);
	}

	/**
	 * Returns an independent array of the generations. Copying an L-generation stack costs O(L); use
	 * {@link #appendRetained} for appends instead.
	 */
	LmdbAdjacencyDeltaGeneration[] generationsSnapshot() {
		// Size the array exactly; copyTo throws if the sequence yields a different number of
		// generations.
		final LmdbAdjacencyDeltaGeneration[] snapshot = new LmdbAdjacencyDeltaGeneration[generations.size];
		generations.copyTo(snapshot);
		return snapshot;
	}

	/**
	 * Returns a successor exposing every existing oldest-to-newest generation plus one newest generation. The parent
	 * set is never changed: readers using it keep the complete stack they acquired.
	 */
	LmdbAdjacencyOverlaySet appendRetained(LmdbAdjacencyDeltaGeneration generation,
			LmdbAdjacencyContextCatalog contextCatalog, long[] extraSelectedRawPredicateIds, long liveLogicalBytes) {
		return appendRetained(generation, contextCatalog, extraSelectedRawPredicateIds, liveLogicalBytes, null);
	}

	/**
	 * Generation append preserving ancestry metadata while publishing the supplied statistics.
	 */
	LmdbAdjacencyOverlaySet appendRetained(LmdbAdjacencyDeltaGeneration generation,
			LmdbAdjacencyContextCatalog contextCatalog, long[] extraSelectedRawPredicateIds, long liveLogicalBytes,
			LmdbAdjacencyPlaneStatistics planeStatistics) {
		// The new generation must have a higher revision than the current newest one, which keeps
		// the stack strictly ascending without rescanning it.
		if (generationCount() > 0 && generation(generationCount() - 1).revision() >= generation.revision()) {
			throw new IllegalStateException("generations must be revision ascending");
		}
		final LmdbAdjacencySourceRegistry appendedRegistry = sourceRegistry(generation);
		// appendSourceRegistry returns the parent's array unchanged when the registry is null or
		// already present, so both sets share it.
		final LmdbAdjacencySourceRegistry[] registries = appendSourceRegistry(sourceRegistries, appendedRegistry);
		// The sequence append retains every shared tower node, the tail and the new generation, so
		// parent and successor each hold their own references. The new generation's index in the
		// tree is the old count, and the shared lineage keeps hasGenerationPrefix true against the
		// parent.
		return new LmdbAdjacencyOverlaySet(generations.appendRetained(generation), contextCatalog,
				extraSelectedRawPredicateIds, liveLogicalBytes,
				saturatingAdd(metadataBytes, generation.metadataBytes()), registries, appendLineage,
				with(latestRows, generation, generationCount()), planeStatistics);
	}

	/**
	 * Replaces one contiguous generation range with a single merged generation. The caller supplies every surviving
	 * generation by identity; the replacement holds the generations before the range, the merged generation, and the
	 * generations after the range.
	 *
	 * <p>
	 * The latest-row tree changes only along paths covering rows of the merged generation and of the generations after
	 * the range, whose indexes shift.
	 */
	LmdbAdjacencyOverlaySet withReplacedRange(LmdbAdjacencyDeltaGeneration[] replacement, int from, int toInclusive,
			LmdbAdjacencyContextCatalog contextCatalog, long[] extraSelectedRawPredicateIds, long liveLogicalBytes,
			LmdbAdjacencyPlaneStatistics planeStatistics) {
		final int count = generationCount();
		// The range must be non-empty and lie inside the stack.
		if (from < 0 || toInclusive < from || toInclusive >= count) {
			throw new IllegalArgumentException("range [" + from + ", " + toInclusive + "] outside " + count);
		}
		// For count 10 with range [3, 5], removed is 3 and replacement must hold 10 - 3 + 1 = 8
		// generations.
		final int removed = toInclusive - from + 1;
		if (replacement.length != count - removed + 1) {
			throw new IllegalArgumentException("replacement holds " + replacement.length + " generations, expected "
					+ (count - removed + 1));
		}
		// Generations before the range must be the same objects at the same positions.
		for (int i = 0; i < from; i++) {
			if (replacement[i] != generation(i)) {
				throw new IllegalArgumentException("replacement differs before the range at " + i);
			}
		}
		for (int i = toInclusive + 1; i < count; i++) {
			// After the range, positions shift left by removed - 1; with range [3, 5], old
			// generation 6 must sit at replacement[4].
			if (replacement[i - removed + 1] != generation(i)) {
				throw new IllegalArgumentException("replacement differs after the range at " + i);
			}
		}
		// This also forces the merged generation's revision to lie strictly between its
		// neighbours.
		validateAscending(replacement);
		final LmdbAdjacencyDeltaGeneration merged = replacement[from];
		// Merged rows are remapped while later generations still carry their old indexes. The test
		// generationIndex > toInclusive depends on that order: with range [3, 5], index 6 would
		// already be renumbered to 4 and wrongly look like part of the range.
		LatestRowNode root = latestRows;
		for (int row = 0; row < merged.rowCount(); row++) {
			root = remapMergedRow(root, merged, from, toInclusive, row);
		}
		// Later generations move down by removed - 1 positions, for example 6 to 4 when three
		// generations collapse into one.
		final int shift = removed - 1;
		for (int index = toInclusive + 1; index < count; index++) {
			final LmdbAdjacencyDeltaGeneration later = generation(index);
			for (int row = 0; row < later.rowCount(); row++) {
				// renumberRow changes only nodes whose generation is this later generation, so
				// keys already taken over by a newer generation stay as they are.
				root = renumberRow(root, later, index, index - shift, row);
			}
		}
		// Builds a new sequence from the adopted replacement array and a new lineage, so sets from
		// before the merge are no longer treated as prefixes of this one.
		return new LmdbAdjacencyOverlaySet(GenerationSequence.fromOwned(replacement), contextCatalog,
				extraSelectedRawPredicateIds == null || extraSelectedRawPredicateIds.length == 0 ? NO_PREDICATES
						: extraSelectedRawPredicateIds,
				liveLogicalBytes, computeMetadataBytes(replacement), sourceRegistries(replacement), new Object(), root,
				planeStatistics);
	}

	/**
	 * Counts latest-row index nodes shared between two stacks.
	 */
	int latestRowNodesSharedWithForTest(LmdbAdjacencyOverlaySet other) {
		// An identity set counts a node as shared only when both trees hold the very same object,
		// which path copying leaves in place for untouched subtrees.
		final Set<LatestRowNode> theirs = Collections.newSetFromMap(new IdentityHashMap<>());
		collectNodes(other.latestRows, theirs);
		final int[] shared = { 0 };
		forEachNode(latestRows, node -> {
			if (theirs.contains(node)) {
				shared[0]++;
			}
		});
		return shared[0];
	}

	private static void collectNodes(LatestRowNode node, Set<LatestRowNode> into) {
		forEachNode(node, into::add);
	}

	/**
	 * In-order recursion whose depth is bounded by the AVL height.
	 */
	private static void forEachNode(LatestRowNode node, Consumer<LatestRowNode> consumer) {
		if (node == null) {
			return;
		}
		forEachNode(node.left, consumer);
		consumer.accept(node);
		forEachNode(node.right, consumer);
	}

	/**
	 * Returns whether {@code expectedPrefix} is a prefix of this stack. Sets derived by appends share one lineage
	 * object, so this is an identity check plus a size comparison rather than a generation-array comparison.
	 */
	boolean hasGenerationPrefix(LmdbAdjacencyOverlaySet expectedPrefix) {
		// Only the count and lineage identity are compared; no generation is inspected. Chains
		// started by a constructor or a range replacement carry their own lineage and never match
		// one another.
		return expectedPrefix != null && generationCount() >= expectedPrefix.generationCount()
				&& appendLineage == expectedPrefix.appendLineage;
	}

	/**
	 * Current delta physical bytes of every distinct source registry reachable from this overlay.
	 */
	long nativeBytes() {
		long bytes = 0L;
		for (final LmdbAdjacencySourceRegistry registry : sourceRegistries) {
			// addExact throws ArithmeticException on overflow here, while retainedBytes saturates
			// only its final addition.
			bytes = Math.addExact(bytes, registry.currentDeltaPhysicalBytes());
		}
		return bytes;
	}

	/** Heap metadata retained by the generations. */
	long metadataBytes() {
		return metadataBytes;
	}

	/** Native plus metadata footprint, saturating at {@link Long#MAX_VALUE}. */
	long retainedBytes() {
		// nativeBytes may still throw before the saturating addition is reached.
		return saturatingAdd(nativeBytes(), metadataBytes());
	}

	/**
	 * Logical live bytes after latest-generation shadowing removes replaced rows and tombstones. Unlike {@link
	 * #nativeBytes()}, this excludes dead values still physically present in older generations.
	 */
	long liveLogicalBytes() {
		return liveLogicalBytes;
	}

	/**
	 * Projects live bytes after appending {@code appended}, adjusting only for the appended rows' keys rather than
	 * recomputing across the full overlay.
	 */
	long liveLogicalBytesAfterAppend(LmdbAdjacencyDeltaGeneration appended) {
		// Each appended row replaces the bytes of its key's newest live row in this set. For
		// example, with 100 live bytes, an older live row of 30 and a new row of 45, the result is
		// 100 - 30 + 45 = 115.
		long updated = liveLogicalBytes;
		// One lookup holder is reused across every row; it is read only when findLatest reports a
		// hit.
		final LatestRowLookup previous = new LatestRowLookup();
		for (int row = 0; row < appended.rowCount(); row++) {
			final boolean found = findLatest(appended.rowKeyAt(row), appended.rowPlaneAt(row),
					appended.rowPredicateAt(row), previous);
			// A tombstone, or a key with no earlier writer, removes nothing.
			final long previousBytes = found && !previous.generation.tombstoneAt(previous.rowIndex)
					? previous.generation.logicalBytesAt(previous.rowIndex)
					: 0L;
			// Checked before the subtraction so that the count can never go negative.
			if (previousBytes > updated) {
				throw new IllegalStateException("adjacency logical-byte accounting underflow");
			}
			updated -= previousBytes;
			updated = saturatingAdd(updated, appended.logicalBytesAt(row));
		}
		return updated;
	}

	/**
	 * Returns true when any retained generation is strictly after {@code snapshotRevision} but begins at or before it,
	 * so that generation has mixed visibility for that snapshot.
	 */
	boolean splitsSnapshot(long snapshotRevision) {
		int low = 0;
		int high = generationCount();
		// Finds the first generation whose revision is above the snapshot. With revisions 5, 9, 14
		// and snapshot 12, low ends at 2.
		while (low < high) {
			final int middle = (low + high) >>> 1;
			if (generation(middle).revision() <= snapshotRevision) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		// Only that first later generation is tested: if its firstRevision is 10 and the snapshot
		// is 12, it straddles the snapshot and the result is true.
		return low < generationCount() && generation(low).firstRevision() <= snapshotRevision;
	}

	/**
	 * Mutable result of a latest-row lookup: the generation, its index and the row index of the newest writer.
	 */
	static final class LatestRowLookup {
		/**
		 * The three fields are written only on a hit, so after a miss they keep their earlier
		 * values.
		 */
		private LmdbAdjacencyDeltaGeneration generation;
		private int rowIndex;
		private int generationIndex;

		LmdbAdjacencyDeltaGeneration generation() {
			return generation;
		}

		int rowIndex() {
			return rowIndex;
		}

		int generationIndex() {
			return generationIndex;
		}
	}

	@FunctionalInterface
	interface LatestRowConsumer {
		/**
		 * Called in ascending key order by forEachLatestRow.
		 */
		void accept(LmdbAdjacencyDeltaGeneration generation, int generationIndex, int rowIndex);
	}

	/**
	 * Lookup runs in O(log n) over the tree, independent of how many generations hold the key.
	 */
	boolean findLatest(long rawKey, int plane, long rawPredicateId, LatestRowLookup result) {
		return findLatest(latestRows, rawKey, plane, rawPredicateId, result);
	}

	int latestRowCount() {
		// The cached subtree size of the root gives the count without a walk.
		return latestRows == null ? 0 : latestRows.size;
	}

	void forEachLatestRow(LatestRowConsumer consumer) {
		forEachLatestRow(latestRows, consumer);
	}

	/**
	 * Returns the number of exact keys whose newest delta state has the supplied plane/predicate.
	 *
	 * @throws ArithmeticException if the latest-row cardinality exceeds an int
	 */
	int latestRowCount(int plane, long rawPredicateId) {
		return latestRowCount(latestRows, plane, rawPredicateId);
	}

	/**
	 * The tree is ordered by key before plane and predicate, so no subtree can be skipped and
	 * every node is visited.
	 */
	private static int latestRowCount(LatestRowNode node, int plane, long rawPredicateId) {
		if (node == null) {
			return 0;
		}
		int count = node.generation.rowPlaneAt(node.rowIndex) == plane
				&& node.generation.rowPredicateAt(node.rowIndex) == rawPredicateId ? 1 : 0;
		// addExact throws instead of wrapping if the total passes Integer.MAX_VALUE.
		count = Math.addExact(count,
				Math.addExact(latestRowCount(node.left, plane, rawPredicateId),
						latestRowCount(node.right, plane, rawPredicateId)));
		return count;
	}

	/**
	 * In-order walk, so the consumer sees rows in unsigned key, plane, unsigned predicate order.
	 */
	private static void forEachLatestRow(LatestRowNode node, LatestRowConsumer consumer) {
		if (node == null) {
			return;
		}
		forEachLatestRow(node.left, consumer);
		consumer.accept(node.generation, node.generationIndex, node.rowIndex);
		forEachLatestRow(node.right, consumer);
	}

	LmdbAdjacencyContextCatalog contextCatalog() {
		return contextCatalog;
	}

	boolean extraSelected(long rawPredicateId) {
		int low = 0;
		int high = extraSelectedRawPredicateIds.length - 1;
		while (low <= high) {
			final int mid = (low + high) >>> 1;
			// Unsigned comparison, so an id with the top bit set sorts after every id without it.
			final int cmp = Long.compareUnsigned(extraSelectedRawPredicateIds[mid], rawPredicateId);
			if (cmp < 0) {
				low = mid + 1;
			} else if (cmp > 0) {
				high = mid - 1;
			} else {
				return true;
			}
		}
		return false;
	}

	long[] extraSelectedSnapshot() {
		// A clone keeps callers from changing the shared array that is reused across successors.
		return extraSelectedRawPredicateIds.clone();
	}

	void retain() {
		long current;
		// The compare-and-set loop refuses to bring a set back from zero, which a plain increment
		// would allow.
		do {
			current = refs.get();
			if (current <= 0) {
				throw new IllegalStateException("overlay set already released");
			}
		} while (!refs.compareAndSet(current, current + 1));
	}

	void release() {
		// The decrement happens before any check, so an extra release leaves the counter negative
		// before it throws.
		final long remaining = refs.decrementAndGet();
		if (remaining < 0) {
			throw new IllegalStateException("overlay set released more times than retained");
		}
		if (remaining == 0) {
			// Only the drop to zero frees resources, and each owner frees its own references.
			generations.release();
			contextCatalog.release();
		}
	}

	private static long saturatingAdd(long left, long right) {
		// With non-negative operands, the result is capped at the maximum: Long.MAX_VALUE - 1 plus
		// 5 gives Long.MAX_VALUE.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private static long computeLiveLogicalBytes(LmdbAdjacencyDeltaGeneration[] generations) {
		long total = 0L;
		for (int generationIndex = 0; generationIndex < generations.length; generationIndex++) {
			final LmdbAdjacencyDeltaGeneration generation = generations[generationIndex];
			for (int row = 0; row < generation.rowCount(); row++) {
				boolean shadowed = false;
				for (int newer = generationIndex + 1; newer < generations.length; newer++) {
					// Any find result other than -3L counts as the key being present in a newer
					// generation, which shadows this row whether the newer row is live or a
					// tombstone.
					if (generations[newer].find(generation.rowKeyAt(row), generation.rowPlaneAt(row),
							generation.rowPredicateAt(row)) != -3L) {
						shadowed = true;
						break;
					}
				}
				// Only rows that are neither shadowed nor tombstones count as live.
				if (!shadowed && !generation.tombstoneAt(row)) {
					total = saturatingAdd(total, generation.logicalBytesAt(row));
				}
			}
		}
		return total;
	}

	private static long computeMetadataBytes(LmdbAdjacencyDeltaGeneration[] generations) {
		long total = 0L;
		for (final LmdbAdjacencyDeltaGeneration generation : generations) {
			total = saturatingAdd(total, generation.metadataBytes());
		}
		return total;
	}

	private static LmdbAdjacencySourceRegistry sourceRegistry(LmdbAdjacencyDeltaGeneration generation) {
		final LmdbAdjacencyArenaCatalog catalog = generation.catalog();
		// A generation without an arena catalog has no registry, and callers skip the null.
		return catalog == null ? null : catalog.sourceRegistry();
	}

	private static LmdbAdjacencySourceRegistry[] sourceRegistries(LmdbAdjacencyDeltaGeneration[] generations) {
		final LmdbAdjacencySourceRegistry[] registries = new LmdbAdjacencySourceRegistry[generations.length];
		int count = 0;
		for (final LmdbAdjacencyDeltaGeneration generation : generations) {
			final LmdbAdjacencySourceRegistry registry = sourceRegistry(generation);
			// Linear identity scan over the registries found so far; duplicates are dropped.
			if (registry != null && !contains(registries, count, registry)) {
				registries[count++] = registry;
			}
		}
		// Trim to the distinct count; an all-null stack yields an empty array.
		return Arrays.copyOf(registries, count);
	}

	private static LmdbAdjacencySourceRegistry[] appendSourceRegistry(LmdbAdjacencySourceRegistry[] registries,
			LmdbAdjacencySourceRegistry appended) {
		if (appended == null || contains(registries, registries.length, appended)) {
			return registries;
		}
		// Copy-on-extend keeps the parent's array unchanged for readers of the parent.
		final LmdbAdjacencySourceRegistry[] extended = Arrays.copyOf(registries, registries.length + 1);
		extended[registries.length] = appended;
		return extended;
	}

	private static boolean contains(LmdbAdjacencySourceRegistry[] registries, int count,
			LmdbAdjacencySourceRegistry candidate) {
		for (int i = 0; i < count; i++) {
			if (registries[i] == candidate) {
				return true;
			}
		}
		return false;
	}

	private static void validateAscending(LmdbAdjacencyDeltaGeneration[] generations) {
		for (int i = 1; i < generations.length; i++) {
			// Equal revisions are rejected too, so the order is strict.
			if (generations[i - 1].revision() >= generations[i].revision()) {
				throw new IllegalStateException("generations must be revision ascending");
			}
		}
	}

	/**
	 * Node of a persistent AVL tree ordered by unsigned raw key, plane and unsigned predicate, mapping each exact key
	 * to the newest row written for it across the generation stack.
	 */
	private static final class LatestRowNode {
		final LmdbAdjacencyDeltaGeneration generation;
		final int generationIndex;
		final int rowIndex;
		final LatestRowNode left;
		final LatestRowNode right;
		final int height;
		final int size;

		LatestRowNode(LmdbAdjacencyDeltaGeneration generation, int generationIndex, int rowIndex, LatestRowNode left,
				LatestRowNode right) {
			this.generation = generation;
			this.generationIndex = generationIndex;
			this.rowIndex = rowIndex;
			this.left = left;
			this.right = right;
			this.height = Math.max(height(left), height(right)) + 1;
			// addExact turns a size overflow into an ArithmeticException.
			this.size = Math.addExact(1, Math.addExact(left == null ? 0 : left.size, right == null ? 0 : right.size));
		}
	}

	private static boolean findLatest(LatestRowNode node, long rawKey, int plane, long rawPredicateId,
			LatestRowLookup result) {
		// Iterative descent using the same ordering as put, so any key stored by put is found.
		while (node != null) {
			final int comparison = compare(rawKey, plane, rawPredicateId, node.generation, node.rowIndex);
			if (comparison < 0) {
				node = node.left;
			} else if (comparison > 0) {
				node = node.right;
			} else {
				result.generation = node.generation;
				result.generationIndex = node.generationIndex;
				result.rowIndex = node.rowIndex;
				return true;
			}
		}
		return false;
	}

	private static LatestRowNode latestRows(LmdbAdjacencyDeltaGeneration[] generations) {
		LatestRowNode root = null;
		for (int generationIndex = 0; generationIndex < generations.length; generationIndex++) {
			root = with(root, generations[generationIndex], generationIndex);
		}
		return root;
	}

	/**
	 * Rows of one generation are inserted in row order, so if two rows share a key the later row
	 * index wins.
	 */
	private static LatestRowNode with(LatestRowNode root, LmdbAdjacencyDeltaGeneration generation, int generationIndex) {
		for (int row = 0; row < generation.rowCount(); row++) {
			root = put(root, generation, generationIndex, row);
		}
		return root;
	}

	private static LatestRowNode put(LatestRowNode node, LmdbAdjacencyDeltaGeneration generation, int generationIndex,
			int rowIndex) {
		// Path copying: every node on the descent path is rebuilt, and every subtree off the path
		// is shared.
		if (node == null) {
			return new LatestRowNode(generation, generationIndex, rowIndex, null, null);
		}
		final int comparison = compare(generation.rowKeyAt(rowIndex), generation.rowPlaneAt(rowIndex),
				generation.rowPredicateAt(rowIndex), node.generation, node.rowIndex);
		if (comparison < 0) {
			return balance(new LatestRowNode(node.generation, node.generationIndex, node.rowIndex,
					put(node.left, generation, generationIndex, rowIndex), node.right));
		}
		if (comparison > 0) {
			return balance(new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, node.left,
					put(node.right, generation, generationIndex, rowIndex)));
		}
		// An equal key swaps in the newer writer but keeps both children, so the shape and heights
		// stay the same and no rebalance is needed.
		return new LatestRowNode(generation, generationIndex, rowIndex, node.left, node.right);
	}

	private static LatestRowNode remapMergedRow(LatestRowNode node, LmdbAdjacencyDeltaGeneration merged, int from,
			int toInclusive, int row) {
		// Every merged row must already be in the tree, because its key was written by some
		// generation in the range.
		if (node == null) {
			throw new IllegalStateException("latest-row index lacks merged row " + row);
		}
		final int comparison = compare(merged.rowKeyAt(row), merged.rowPlaneAt(row), merged.rowPredicateAt(row),
				node.generation, node.rowIndex);
		if (comparison < 0) {
			final LatestRowNode left = remapMergedRow(node.left, merged, from, toInclusive, row);
			// Returning the same node when nothing below changed keeps whole unchanged paths
			// shared with the parent tree.
			return left == node.left ? node
					: new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, left, node.right);
		}
		if (comparison > 0) {
			final LatestRowNode right = remapMergedRow(node.right, merged, from, toInclusive, row);
			return right == node.right ? node
					: new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, node.left, right);
		}
		// A generation after the range still writes this key, so it stays the newest writer.
		if (node.generationIndex > toInclusive) {
			return node;
		}
		// A newest writer before the range would mean no range generation wrote a key the merged
		// generation holds.
		if (node.generationIndex < from) {
			throw new IllegalStateException("latest-row index names generation " + node.generationIndex
					+ " as the newest writer of a row the merged range [" + from + ", " + toInclusive + "] wrote");
		}
		// The merged generation takes index from, the slot where the range begins.
		return new LatestRowNode(merged, from, row, node.left, node.right);
	}

	private static LatestRowNode renumberRow(LatestRowNode node, LmdbAdjacencyDeltaGeneration generation, int oldIndex,
			int newIndex, int row) {
		// A key written by a later generation always has a node, since nothing removes keys from
		// the tree.
		if (node == null) {
			throw new IllegalStateException("latest-row index lacks a row of generation " + oldIndex);
		}
		final int comparison = compare(generation.rowKeyAt(row), generation.rowPlaneAt(row),
				generation.rowPredicateAt(row), node.generation, node.rowIndex);
		if (comparison < 0) {
			final LatestRowNode left = renumberRow(node.left, generation, oldIndex, newIndex, row);
			return left == node.left ? node
					: new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, left, node.right);
		}
		if (comparison > 0) {
			final LatestRowNode right = renumberRow(node.right, generation, oldIndex, newIndex, row);
			return right == node.right ? node
					: new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, node.left, right);
		}
		// A newer generation may have replaced this key; only a representative from this generation is renumbered.
		if (node.generation != generation) {
			return node;
		}
		// Keeps the stored row index and changes only the generation position.
		return new LatestRowNode(generation, newIndex, node.rowIndex, node.left, node.right);
	}

	private static LatestRowNode balance(LatestRowNode node) {
		final int balance = height(node.left) - height(node.right);
		// A left-heavy node whose left child leans right needs a double rotation: first rotate the
		// child left, then rotate this node right.
		if (balance > 1) {
			LatestRowNode left = node.left;
			if (height(left.left) < height(left.right)) {
				left = rotateLeft(left);
			}
			// The node is rebuilt around the possibly rotated child before rotating, because nodes
			// are immutable.
			return rotateRight(new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, left, node.right));
		}
		if (balance < -1) {
			LatestRowNode right = node.right;
			if (height(right.right) < height(right.left)) {
				right = rotateRight(right);
			}
			return rotateLeft(new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, node.left, right));
		}
		return node;
	}

	/**
	 * Both new nodes compute their heights and sizes in the constructor, the lower one first.
	 */
	private static LatestRowNode rotateLeft(LatestRowNode node) {
		final LatestRowNode right = node.right;
		final LatestRowNode moved = new LatestRowNode(node.generation, node.generationIndex, node.rowIndex, node.left,
				right.left);
		return new LatestRowNode(right.generation, right.generationIndex, right.rowIndex, moved, right.right);
	}

	private static LatestRowNode rotateRight(LatestRowNode node) {
		final LatestRowNode left = node.left;
		final LatestRowNode moved = new LatestRowNode(node.generation, node.generationIndex, node.rowIndex,
				left.right, node.right);
		return new LatestRowNode(left.generation, left.generationIndex, left.rowIndex, left.left, moved);
	}

	private static int compare(long rawKey, int plane, long rawPredicateId, LmdbAdjacencyDeltaGeneration generation,
			int rowIndex) {
		// Unsigned order, so a key of -1 (all bits set) sorts after key 1.
		int comparison = Long.compareUnsigned(rawKey, generation.rowKeyAt(rowIndex));
		if (comparison != 0) {
			return comparison;
		}
		// Plane is compared as a signed int, unlike the key and the predicate.
		comparison = Integer.compare(plane, generation.rowPlaneAt(rowIndex));
		return comparison != 0 ? comparison
				: Long.compareUnsigned(rawPredicateId, generation.rowPredicateAt(rowIndex));
	}

	private static int height(LatestRowNode node) {
		return node == null ? 0 : node.height;
	}

	/**
	 * Persistent chronological sequence of generations: full 64-generation chunks combined into a binary carry tower,
	 * followed by a tail of fewer than or exactly 64 generations.
	 */
	private static final class GenerationSequence {
		/**
		 * Higher non-null levels hold older generations. The chronological order is levels from
		 * the top down, then the tail.
		 */
		private final GenerationNode[] levels;
		private final GenerationTail tail;
		/**
		 * Total generation count over every level plus the tail.
		 */
		private final int size;

		private GenerationSequence(GenerationNode[] levels, GenerationTail tail, int size) {
			this.levels = levels;
			this.tail = tail;
			this.size = size;
		}

		/** Adopts the generation references already owned by {@code generations}; no reference count changes. */
		static GenerationSequence fromOwned(LmdbAdjacencyDeltaGeneration[] generations) {
			final GenerationNode[] levels = new GenerationNode[GENERATION_LEVELS];
			// For 200 generations, full is 192. The first leaf fills level 0; the second merges
			// with it into a 128-generation branch at level 1; the third fills level 0 again. The
			// tail then holds the last 8.
			final int full = generations.length & ~(GENERATION_CHUNK_SIZE - 1);
			for (int from = 0; from < full; from += GENERATION_CHUNK_SIZE) {
				GenerationNode carry = new GenerationLeaf(Arrays.copyOfRange(generations, from,
						from + GENERATION_CHUNK_SIZE));
				int level = 0;
				while (carry != null) {
					if (levels[level] == null) {
						levels[level] = carry;
						carry = null;
					} else {
						// The older node stays on the left, so first() and get() keep
						// chronological order.
						carry = new GenerationBranch(levels[level], carry);
						levels[level] = null;
					}
					level++;
				}
			}
			GenerationTail tail = null;
			for (int i = full; i < generations.length; i++) {
				tail = new GenerationTail(tail, generations[i]);
			}
			return new GenerationSequence(levels, tail, generations.length);
		}

		/** Incrementally revises the carry tower, sharing every unchanged node with this sequence. */
		GenerationSequence appendRetained(LmdbAdjacencyDeltaGeneration generation) {
			// Each shared tower node is retained because both the parent and the successor will
			// release it.
			final GenerationNode[] copy = new GenerationNode[levels.length];
			for (int i = 0; i < levels.length; i++) {
				if (levels[i] != null) {
					levels[i].retain();
					copy[i] = levels[i];
				}
			}
			// A tail with 64 generations is turned into a leaf and carried into the tower before
			// the new generation starts a fresh tail. The 65th append therefore produces a level-0
			// leaf plus a one-element tail.
			if (tail != null && tail.size >= GENERATION_CHUNK_SIZE) {
				// The leaf takes its own references to the 64 generations; the old tail stays
				// owned by the parent and is not retained here.
				GenerationNode carry = tail.toLeafRetained();
				int level = 0;
				while (carry != null) {
					if (copy[level] == null) {
						copy[level] = carry;
						carry = null;
					} else {
						final GenerationNode left = copy[level];
						copy[level] = null;
						// The branch takes over the references held by the copied slot and by the
						// carry, so no extra retain is needed.
						carry = new GenerationBranch(left, carry);
					}
					level++;
				}
				// The successor takes its own reference to the appended generation.
				generation.retain();
				return new GenerationSequence(copy, new GenerationTail(null, generation),
						Math.incrementExact(size));
			}
			// The tail itself is an immutable persistent list. Sharing it avoids copying its references on every
			// append while preserving the snapshot represented by the previous sequence value.
			if (tail != null) {
				// The new tail node links to the old one as previous and will release it in
				// closeOwned, so it needs its own reference.
				tail.retain();
			}
			generation.retain();
			return new GenerationSequence(copy, new GenerationTail(tail, generation), Math.incrementExact(size));
		}

		/**
		 * Indexes run from oldest (0) to newest (size - 1).
		 */
		LmdbAdjacencyDeltaGeneration get(int index) {
			if (index < 0 || index >= size) {
				throw new IndexOutOfBoundsException(index);
			}
			if (index == 0) {
				for (int level = levels.length - 1; level >= 0; level--) {
					if (levels[level] != null) {
						return levels[level].first();
					}
				}
				// With no tower levels the stack is all tail, and the bounds check above
				// guarantees the tail is non-empty.
				return tail.first();
			}
			if (index == size - 1) {
				if (tail != null) {
					return tail.last();
				}
				// With no tail, the lowest non-null level holds the newest generations.
				for (int level = 0; level < levels.length; level++) {
					if (levels[level] != null) {
						return levels[level].last();
					}
				}
			}
			int remaining = index;
			// With the 200-generation layout, index 150 skips the 128-generation level 1, leaving
			// 22, which level 0 answers.
			for (int level = levels.length - 1; level >= 0; level--) {
				final GenerationNode node = levels[level];
				if (node == null) {
					continue;
				}
				if (remaining < node.size) {
					return node.get(remaining);
				}
				remaining -= node.size;
			}
			// The tail walk goes back one link per step, so its cost is up to the tail length.
			return tail.get(remaining);
		}

		void copyTo(LmdbAdjacencyDeltaGeneration[] target) {
			int offset = 0;
			for (int level = levels.length - 1; level >= 0; level--) {
				final GenerationNode node = levels[level];
				if (node != null) {
					node.copyTo(target, offset);
					offset += node.size;
				}
			}
			if (tail != null) {
				tail.copyTo(target, offset);
				offset += tail.size;
			}
			// Guards against a tower and tail whose node sizes disagree with the recorded total.
			if (offset != size) {
				throw new IllegalStateException("generation sequence copy size mismatch");
			}
		}

		void release() {
			// Drops this sequence's single reference to each level and to the tail; shared nodes
			// survive while other sequences hold them.
			for (final GenerationNode level : levels) {
				if (level != null) {
					level.release();
				}
			}
			if (tail != null) {
				tail.release();
			}
		}
	}

	/** Reference-counted node in a persistent generation sequence. */
	private abstract static class GenerationNode {
		final int size;
		private final AtomicLong references = new AtomicLong(1L);

		GenerationNode(int size) {
			this.size = size;
		}

		abstract LmdbAdjacencyDeltaGeneration get(int index);

		abstract LmdbAdjacencyDeltaGeneration first();

		abstract LmdbAdjacencyDeltaGeneration last();

		abstract void copyTo(LmdbAdjacencyDeltaGeneration[] target, int offset);

		abstract void closeOwned();

		void retain() {
			long current;
			do {
				current = references.get();
				// Retaining is refused once the count reaches zero, and also at Long.MAX_VALUE, so
				// the count can never wrap.
				if (current <= 0 || current == Long.MAX_VALUE) {
					throw new IllegalStateException("generation sequence node cannot be retained");
				}
			} while (!references.compareAndSet(current, current + 1));
		}

		void release() {
			final long remaining = references.decrementAndGet();
			if (remaining < 0) {
				throw new IllegalStateException("generation sequence node released more times than retained");
			}
			if (remaining == 0) {
				closeOwned();
			}
		}
	}

	/**
	 * Every leaf holds exactly 64 generations, whether it comes from fromOwned or from a full
	 * tail.
	 */
	private static final class GenerationLeaf extends GenerationNode {
		private final LmdbAdjacencyDeltaGeneration[] generations;

		GenerationLeaf(LmdbAdjacencyDeltaGeneration[] generations) {
			super(generations.length);
			this.generations = generations;
		}

		@Override
		LmdbAdjacencyDeltaGeneration get(int index) {
			return generations[index];
		}

		@Override
		LmdbAdjacencyDeltaGeneration first() {
			return generations[0];
		}

		@Override
		LmdbAdjacencyDeltaGeneration last() {
			return generations[generations.length - 1];
		}

		@Override
		void copyTo(LmdbAdjacencyDeltaGeneration[] target, int offset) {
			System.arraycopy(generations, 0, target, offset, generations.length);
		}

		@Override
		void closeOwned() {
			for (final LmdbAdjacencyDeltaGeneration generation : generations) {
				generation.release();
			}
		}
	}

	/**
	 * Immutable linked list with its newest element last. Each node's size is its 1-based
	 * position, and successors share earlier nodes as previous.
	 */
	private static final class GenerationTail extends GenerationNode {
		private final GenerationTail previous;
		private final LmdbAdjacencyDeltaGeneration generation;

		GenerationTail(GenerationTail previous, LmdbAdjacencyDeltaGeneration generation) {
			super(previous == null ? 1 : Math.incrementExact(previous.size));
			this.previous = previous;
			this.generation = generation;
		}

		@Override
		LmdbAdjacencyDeltaGeneration get(int index) {
			// Walks back through previous until the position matches, so the cost grows with the
			// distance from the newest element.
			return index == size - 1 ? generation : previous.get(index);
		}

		@Override
		LmdbAdjacencyDeltaGeneration first() {
			return previous == null ? generation : previous.first();
		}

		@Override
		LmdbAdjacencyDeltaGeneration last() {
			return generation;
		}

		@Override
		void copyTo(LmdbAdjacencyDeltaGeneration[] target, int offset) {
			if (previous != null) {
				previous.copyTo(target, offset);
			}
			// previous has already filled offset through offset + size - 2, so this node writes
			// the last slot.
			target[offset + size - 1] = generation;
		}

		GenerationLeaf toLeafRetained() {
			final LmdbAdjacencyDeltaGeneration[] generations = new LmdbAdjacencyDeltaGeneration[size];
			// Copying first gives the leaf its own chronological array, separate from the shared
			// links.
			copyTo(generations, 0);
			for (final LmdbAdjacencyDeltaGeneration retained : generations) {
				retained.retain();
			}
			return new GenerationLeaf(generations);
		}

		@Override
		void closeOwned() {
			// Releases only this node's generation and its reference to previous; the earlier
			// generations are freed when previous reaches zero.
			generation.release();
			if (previous != null) {
				previous.release();
			}
		}
	}

	/**
	 * The left subtree holds the older generations and the right the newer, matching the carry
	 * order in which branches are built.
	 */
	private static final class GenerationBranch extends GenerationNode {
		private final GenerationNode left;
		private final GenerationNode right;

		GenerationBranch(GenerationNode left, GenerationNode right) {
			super(Math.addExact(left.size, right.size));
			this.left = left;
			this.right = right;
		}

		@Override
		LmdbAdjacencyDeltaGeneration get(int index) {
			// Index 70 in a 64 + 64 branch goes to the right child at index 6.
			return index < left.size ? left.get(index) : right.get(index - left.size);
		}

		@Override
		LmdbAdjacencyDeltaGeneration first() {
			return left.first();
		}

		@Override
		LmdbAdjacencyDeltaGeneration last() {
			return right.last();
		}

		@Override
		void copyTo(LmdbAdjacencyDeltaGeneration[] target, int offset) {
			left.copyTo(target, offset);
			right.copyTo(target, offset + left.size);
		}

		@Override
		void closeOwned() {
			// Each child drops one reference; a child shared with another sequence stays alive.
			right.release();
			left.release();
		}
	}
}
