/*
 * Builds and serves a node-first predicate projection: for each stored plane, one row per node
 * lists the raw predicates whose adjacency key domain holds that node. All rows sit under the
 * single synthetic CSF predicate 0. The build runs the same k-way merge over the per-predicate key
 * cursors twice. The first pass goes through a sizing builder to get a plan. The second goes
 * through a materializing builder, after native and Java memory for that plan has been reserved
 * from the account. Each instance owns one reference to its CSF and releases it on close or when
 * construction is rejected.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node-first predicate projection backed by the adjacency CSF representation.
 * <p>
 * The projection reuses {@link ImmutablePagedQuadCsfIndex}: the raw database-node identifier is the CSF subject and a
 * synthetic ordinal 0 is the only CSF predicate.
 */
final class LmdbNodePredicateIndex implements AutoCloseable {

	/**
	 * The constructor enforces that this is the only predicate in the projection CSF.
	 */
	private static final long SYNTHETIC_PREDICATE_ORDINAL = 0L;
	private static final Logger logger = LoggerFactory.getLogger(LmdbNodePredicateIndex.class);

	// Test hook: {plane, node, rawPredicate} appends an extra predicate to the matching row during a build.
	private static volatile long[] corruptionForTest;

	/**
	 * The triple is replaced as a whole array and emitPlane reads the reference once per row, so a
	 * build sees either the old triple or the new one. It stays in effect until
	 * clearCorruptionForTest.
	 */
	static void injectCorruptionForTest(int plane, long node, long rawPredicate) {
		corruptionForTest = new long[] { plane, node, rawPredicate };
	}

	static void clearCorruptionForTest() {
		corruptionForTest = null;
	}

	private final ImmutablePagedQuadCsfIndex csf;
	private final int planeMask;

	/**
	 * Rejection here does not close csf; wrap and retainedCopy do that for their callers.
	 */
	private LmdbNodePredicateIndex(ImmutablePagedQuadCsfIndex csf, int planeMask) {
		this.csf = Objects.requireNonNull(csf, "csf");
		if (csf.predicateCount() != 1) {
			throw new IllegalArgumentException(
					"node-predicate CSF must have exactly one synthetic predicate");
		}
		if (planeMask == 0) {
			throw new IllegalArgumentException("node-predicate projection must store at least one plane");
		}
		this.planeMask = planeMask;
	}

	static LmdbNodePredicateIndex build(ImmutablePagedQuadCsfIndex adjacency,
			LmdbAdjacencyPredicateCatalog predicates, LmdbAdjacencyMemoryAccount account,
			LmdbNodePredicateOptions options) {
		Objects.requireNonNull(adjacency, "adjacency");
		Objects.requireNonNull(predicates, "predicates");
		Objects.requireNonNull(account, "account");
		Objects.requireNonNull(options, "options");
		if (!options.enabled()) {
			throw new IllegalArgumentException("node-predicate projection build requires an enabled option set");
		}
		// Adjacency predicate ordinals 0..size-1 are used by emit as catalog ordinals for
		// rawForOrdinal, so the two counts must match.
		if (adjacency.predicateCount() != predicates.size()) {
			throw new IllegalArgumentException("predicate catalog and adjacency CSF disagree: "
					+ predicates.size() + " versus " + adjacency.predicateCount());
		}
		long startedNanos = System.nanoTime();
		int planeMask = options.planeMask();
		logger.info("Building LMDB node-predicate projection: predicates={}, planeMask=0x{}", predicates.size(),
				Integer.toHexString(planeMask));

		final ImmutablePagedQuadCsfIndex.BuildPlan plan;
		// The first pass only measures, with one predicate slot. Its plan fixes the sizes the
		// second pass is materialized into.
		try (ImmutablePagedQuadCsfIndex.Builder sizing = ImmutablePagedQuadCsfIndex.sizingBuilder(1)) {
			emit(adjacency, predicates, sizing, planeMask);
			plan = sizing.finishPlan();
		}
		logger.info("Sized LMDB node-predicate projection: nativeBytes={}, modeledJavaBytes={}, elapsedMillis={}",
				plan.nativeBytes(), plan.modeledJavaBytes(), elapsedMillis(startedNanos));

		// A null Charge means refusal. The Java charge is only attempted once the native one
		// succeeded, and try-with-resources skips closing null resources.
		try (LmdbAdjacencyMemoryAccount.Charge nativeReservation = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE, plan.nativeBytes());
				LmdbAdjacencyMemoryAccount.Charge javaReservation = nativeReservation == null ? null
						: account.tryCharge(
								LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA,
								plan.modeledJavaBytes())) {
			if (nativeReservation == null) {
				throw new LmdbAdjacencyMemoryRefusedException(
						"node-predicate CSF native reservation of " + plan.nativeBytes() + " bytes refused");
			}
			if (javaReservation == null) {
				throw new LmdbAdjacencyMemoryRefusedException("node-predicate CSF metadata reservation of "
						+ plan.modeledJavaBytes() + " bytes refused");
			}
			try (LmdbAdjacencyCsfMemoryBudget budget = new LmdbAdjacencyCsfMemoryBudget(
					nativeReservation.transfer(), javaReservation.transfer());
					ImmutablePagedQuadCsfIndex.Builder builder = ImmutablePagedQuadCsfIndex
							.materializingBuilder(plan, budget)) {
				emit(adjacency, predicates, builder, planeMask);
				ImmutablePagedQuadCsfIndex csf = builder.finishIndex();
				boolean success = false;
				try {
					// If the budget check, the constructor or the counting throws, the finally
					// closes the new csf so it is not leaked.
					budget.assertExhausted();
					LmdbNodePredicateIndex result = new LmdbNodePredicateIndex(csf, planeMask);
					long rowCount = 0L, incidenceCount = 0L;
					// Unstored planes add 0 here; addExact throws on overflow instead of wrapping.
					for (int plane = 0; plane < 4; plane++) {
						rowCount = Math.addExact(rowCount, result.rowCount(plane));
						incidenceCount = Math.addExact(incidenceCount, result.incidenceCount(plane));
					}
					logger.info(
							"Built LMDB node-predicate projection: rows={}, incidences={}, nativeBytes={}, modeledJavaBytes={}, elapsedMillis={}",
							rowCount, incidenceCount, result.nativeBytes(), result.modeledJavaBytes(),
							elapsedMillis(startedNanos));
					success = true;
					return result;
				} finally {
					if (!success) {
						csf.close();
					}
				}
			}
		}
	}

	/**
	 * Negative spans are clamped to zero. For example, 2_500_000 ns gives 2 ms.
	 */
	private static long elapsedMillis(long startedNanos) {
		return Math.max(0L, System.nanoTime() - startedNanos) / 1_000_000L;
	}

	/**
	 * Takes ownership of csf: if the constructor rejects it, csf is closed before the exception
	 * propagates.
	 */
	static LmdbNodePredicateIndex wrap(ImmutablePagedQuadCsfIndex csf, int planeMask) {
		Objects.requireNonNull(csf, "csf");
		boolean success = false;
		try {
			LmdbNodePredicateIndex result = new LmdbNodePredicateIndex(csf, planeMask);
			success = true;
			return result;
		} finally {
			if (!success) {
				csf.close();
			}
		}
	}

	boolean supportsPlane(int plane) {
		return LmdbNodePredicateOptions.maskSupportsPlane(planeMask, plane);
	}

	int planeMask() {
		return planeMask;
	}

	/**
	 * Unstored planes throw rather than report absence. LmdbNodePredicateRowCursor treats a result
	 * of 0 as no row for the node.
	 */
	long findLocalReference(int plane, long rawNode, ImmutablePagedQuadCsfIndex.LookupCursor cursor) {
		if (!supportsPlane(plane)) {
			throw new IllegalArgumentException(
					"node-predicate projection does not store plane " + plane);
		}
		return csf.findLocalReference(SYNTHETIC_PREDICATE_ORDINAL, plane, rawNode, cursor);
	}

	void resolve(long localReference, ImmutablePagedQuadCsfIndex.RowCursor cursor) {
		csf.resolve(localReference, cursor);
	}

	/**
	 * Unlike findLocalReference, an unstored plane yields 0 instead of throwing.
	 */
	long rowCount(int plane) {
		return supportsPlane(plane) ? csf.rowCount(SYNTHETIC_PREDICATE_ORDINAL, plane) : 0L;
	}

	long incidenceCount(int plane) {
		return supportsPlane(plane) ? csf.quadCount(SYNTHETIC_PREDICATE_ORDINAL, plane) : 0L;
	}

	long nativeBytes() {
		return csf.nativeBytes();
	}

	long modeledJavaBytes() {
		return csf.modeledJavaBytes();
	}

	/**
	 * The retain comes first so the copy and this instance each hold a reference. If construction
	 * fails, that extra reference is released again.
	 */
	LmdbNodePredicateIndex retainedCopy() {
		csf.retain();
		boolean success = false;
		try {
			LmdbNodePredicateIndex result = new LmdbNodePredicateIndex(csf, planeMask);
			success = true;
			return result;
		} finally {
			if (!success) {
				csf.close();
			}
		}
	}

	ImmutablePagedQuadCsfIndex.RewriteResult rewrite(ImmutablePagedQuadCsfIndex.RowUpdateSource updates,
			ImmutablePagedQuadCsfIndex.MemoryBudget budget) {
		// By the constructor's check this count is always 1.
		return csf.rewrite(csf.predicateCount(), updates, budget);
	}

	@Override
	public void close() {
		csf.close();
	}

	private static void emit(ImmutablePagedQuadCsfIndex adjacency, LmdbAdjacencyPredicateCatalog predicates,
			ImmutablePagedQuadCsfIndex.Builder builder, int planeMask) {
		// A source index is an adjacency predicate ordinal. rawPredicates maps it to the raw id
		// written into rows and used to break ties.
		int sourceCount = Math.toIntExact(predicates.size());
		MergeScratch scratch = new MergeScratch(sourceCount);
		for (int source = 0; source < sourceCount; source++) {
			scratch.rawPredicates[source] = predicates.rawForOrdinal(source);
		}
		for (int plane = 0; plane < 4; plane++) {
			if (LmdbNodePredicateOptions.maskSupportsPlane(planeMask, plane)) {
				emitPlane(adjacency, plane, builder, scratch);
			}
		}
	}

	/**
	 * Merges the plane's per-predicate key streams into node rows. The smallest unsigned key forms
	 * the row, and predicates with equal keys are emitted in ascending unsigned raw order, each
	 * paired with 0. Example: source 0 (raw 9) has keys {5,7} and source 1 (raw 3) has keys {5};
	 * row 5 gets 3 then 9, and row 7 gets 9.
	 */
	private static void emitPlane(ImmutablePagedQuadCsfIndex adjacency, int plane,
			ImmutablePagedQuadCsfIndex.Builder builder, MergeScratch scratch) {
		int activeCount = 0;
		for (int source = 0; source < scratch.cursors.length; source++) {
			ImmutablePagedQuadCsfIndex.KeyDomain domain = adjacency.keyDomain(source, plane);
			// Empty domains never enter the heap. The slot is nulled so a cursor left from an
			// earlier plane is not reused.
			if (domain.keyCount() == 0L) {
				scratch.cursors[source] = null;
				continue;
			}
			ImmutablePagedQuadCsfIndex.KeyCursor cursor = domain.cursor();
			// A non-empty domain must supply a first key, since its source is pushed onto the heap
			// with that key.
			if (!cursor.advance()) {
				throw new IllegalStateException("non-empty adjacency key domain produced no first key");
			}
			scratch.cursors[source] = cursor;
			scratch.keys[source] = cursor.key();
			scratch.heap[activeCount++] = source;
		}
		heapify(scratch.heap, activeCount, scratch.keys, scratch.rawPredicates);

		while (activeCount > 0) {
			long nodeId = scratch.keys[scratch.heap[0]];
			builder.beginRow(SYNTHETIC_PREDICATE_ORDINAL, plane, nodeId);
			// Drains every source whose current key equals nodeId. An advancing source is
			// re-sifted from the root, and an exhausted one is removed, shrinking activeCount.
			do {
				int source = scratch.heap[0];
				builder.pair(scratch.rawPredicates[source], 0L);
				ImmutablePagedQuadCsfIndex.KeyCursor cursor = scratch.cursors[source];
				if (cursor.advance()) {
					scratch.keys[source] = cursor.key();
					heapKeyIncreased(scratch.heap, activeCount, scratch.keys, scratch.rawPredicates);
				} else {
					activeCount = heapRemoveRoot(scratch.heap, activeCount, scratch.keys,
							scratch.rawPredicates);
				}
			} while (activeCount > 0 && scratch.keys[scratch.heap[0]] == nodeId);
			long[] corruption = corruptionForTest;
			if (corruption != null && corruption[0] == plane && corruption[1] == nodeId) {
				builder.pair(corruption[2], 0L);
			}
			builder.endRow();
		}
		// Called once per plane, after all of that plane's rows.
		builder.finishPlane(plane);
	}

	/**
	 * Bottom-up build that sifts down each parent from the last one, (size/2)-1, to the root. For
	 * size 5 that is indexes 1 then 0; sizes 0 and 1 do nothing.
	 */
	private static void heapify(int[] heap, int size, long[] keys, long[] predicates) {
		for (int index = (size >>> 1) - 1; index >= 0; index--) {
			siftDown(heap, size, index, heap[index], keys, predicates);
		}
	}

	/**
	 * Only the root's key changed and it only grew, so a sift-down from the root restores the
	 * heap.
	 */
	private static void heapKeyIncreased(int[] heap, int size, long[] keys, long[] predicates) {
		siftDown(heap, size, 0, heap[0], keys, predicates);
	}

	/**
	 * Moves the last entry into the root and sifts it over size-1 entries, returning the new size.
	 * For size 1 it returns 0 with no sift.
	 */
	private static int heapRemoveRoot(int[] heap, int size, long[] keys, long[] predicates) {
		int lastIndex = size - 1;
		if (lastIndex > 0) {
			siftDown(heap, lastIndex, 0, heap[lastIndex], keys, predicates);
		}
		return lastIndex;
	}

	/**
	 * Holds sourceOrdinal aside while the smaller child of each hole (children 2i+1 and 2i+2)
	 * moves up, then writes it once. A tie with the child stops the descent.
	 */
	private static void siftDown(int[] heap, int size, int parent, int sourceOrdinal, long[] keys,
			long[] predicates) {
		while (true) {
			int firstChild = (parent << 1) + 1;
			if (firstChild >= size) {
				break;
			}
			int bestChild = firstChild;
			int secondChild = firstChild + 1;
			if (secondChild < size
					&& compareSource(heap[secondChild], heap[firstChild], keys, predicates) < 0) {
				bestChild = secondChild;
			}
			if (compareSource(sourceOrdinal, heap[bestChild], keys, predicates) <= 0) {
				break;
			}
			heap[parent] = heap[bestChild];
			parent = bestChild;
		}
		heap[parent] = sourceOrdinal;
	}

	// Per-build cursor, key and heap arrays for the k-way merge over the per-predicate key streams.
	private static final class MergeScratch {
		final ImmutablePagedQuadCsfIndex.KeyCursor[] cursors;
		/**
		 * Current key per source, only meaningful while that source is in the heap.
		 */
		final long[] keys;
		/**
		 * Fixed for the whole build; it is the secondary sort key.
		 */
		final long[] rawPredicates;
		/**
		 * The first activeCount entries form a min-heap of source indexes.
		 */
		final int[] heap;

		MergeScratch(int sourceCount) {
			cursors = new ImmutablePagedQuadCsfIndex.KeyCursor[sourceCount];
			keys = new long[sourceCount];
			rawPredicates = new long[sourceCount];
			heap = new int[sourceCount];
		}
	}

	/**
	 * The comparison is unsigned, so a key of -1L (all bits set) sorts after 1.
	 */
	private static int compareSource(int leftSource, int rightSource, long[] keys, long[] predicates) {
		int rowOrder = Long.compareUnsigned(keys[leftSource], keys[rightSource]);
		return rowOrder != 0 ? rowOrder : Long.compareUnsigned(predicates[leftSource], predicates[rightSource]);
	}
}
