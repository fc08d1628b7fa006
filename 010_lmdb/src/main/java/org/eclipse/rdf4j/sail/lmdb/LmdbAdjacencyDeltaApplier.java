/*
 * Applies a sealed batch of edge add and remove events by rebuilding only the rows they touch,
 * where a row is the neighbor/context pairs for one key, plane and covered predicate. Events are
 * sorted once per direction, outgoing keyed by subject and incoming keyed by object. Three passes
 * then walk those orders and must visit rows identically: subpass A merges against old rows and
 * records each row's outcome and size, a planning replay feeds those outcomes into an arena sizing
 * plan, and subpass B writes runs into a newly reserved arena. Counts from each pass are
 * cross-checked, and any mismatch throws IllegalStateException.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongPredicate;

/**
 * Merges the sealed delta events of both directions into copied old rows. Old encoded runs are decoded with the
 * previous context catalog and encoded with the new catalog while the merge cursor advances.
 */
final class LmdbAdjacencyDeltaApplier {

	/**
	 * Default supernode threshold; the short apply overload passes it both as the edge count at
	 * which an old row takes the structural rewrite path and as the chunk size given to the
	 * supernode rewriter.
	 */
	private static final long DEFAULT_PERSISTENT_ROW_EDGES = 4_096L;
	/**
	 * Default target leaf size passed to the supernode rewriter by the short apply overload: 64 *
	 * 1024 = 65,536 bytes.
	 */
	private static final long DEFAULT_PERSISTENT_LEAF_BYTES = 64L * 1024L;

	/**
	 * Looks up the existing encoded row for a key, plane and predicate; a null return is treated
	 * as a row with no old edges.
	 */
	interface PreviousRows {
		OldRun find(long key, int plane, long predicate);
	}

	/**
	 * Locates one old row: the pair cursor is reset with catalog, contexts and handle together
	 * when the row is read.
	 */
	static final class OldRun {
		final LmdbAdjacencyArenaCatalog catalog;
		final ContextCatalog contexts;
		final long handle;

		OldRun(LmdbAdjacencyArenaCatalog catalog, ContextCatalog contexts, long handle) {
			this.catalog = catalog;
			this.contexts = contexts;
			this.handle = handle;
		}
	}

	/**
	 * Output of apply; generation is null when no covered row changed, and contextCatalog is then
	 * the previous catalog, while extraSelectedAfter is passed through unchanged.
	 */
	static final class Result {
		final LmdbAdjacencyDeltaGeneration generation;
		final LmdbAdjacencyContextCatalog contextCatalog;
		final long[] extraSelectedAfter;
		final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate;
		final StructuralStats structuralStats;

		Result(LmdbAdjacencyDeltaGeneration generation, LmdbAdjacencyContextCatalog contextCatalog,
				long[] extraSelectedAfter, LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate,
				StructuralStats structuralStats) {
			this.generation = generation;
			this.contextCatalog = contextCatalog;
			this.extraSelectedAfter = extraSelectedAfter;
			this.planeStatisticsUpdate = planeStatisticsUpdate;
			this.structuralStats = structuralStats;
		}
	}

	/**
	 * Totals summed over every supernode row rewritten in subpass A, one recordStructural call per
	 * row.
	 */
	record StructuralStats(long rows, long reusedLeaves, long rewrittenLeaves, long fenceProbes, long decodedPairs,
			long encodedPairs, long directoryBytes, long sharedLogicalBytes) {

		static final StructuralStats EMPTY = new StructuralStats(0, 0, 0, 0, 0, 0, 0, 0);
	}

	private final LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed;
	private final LmdbInMemoryAdjacencyIndex base;
	private final LmdbAdjacencyContextCatalog previousContexts;
	private final PreviousRows previousRows;
	/**
	 * Predicates rejected by this test are skipped by every pass: they get no recorded outcome and
	 * no directory entry, and they contribute no new contexts.
	 */
	private final LongPredicate covered;
	private final LmdbAdjacencyMemoryAccount account;
	/**
	 * Serves three roles: the prepared-run cache budget of subpass A, the region size of the arena
	 * sizing plan, and the region size passed when extending the context catalog.
	 */
	private final long arenaRegionBytes;
	/**
	 * Old rows with at least this many edges, or already structurally sliced, go through the
	 * supernode rewriter instead of a full merge.
	 */
	private final long supernodeEdges;
	private final long supernodeChunkEdges;
	private final long supernodeTargetBytes;
	private final LmdbAdjacencyMemoryAccount.MemoryKind nativeOutputKind;
	private final LmdbAdjacencyMemoryAccount.MemoryKind metadataOutputKind;
	/**
	 * Filled only during subpass A, so the replay passes that revisit the same rows do not count
	 * their edge changes twice.
	 */
	private final LmdbAdjacencyPlaneStatistics.UpdateBuilder planeStatistics = new LmdbAdjacencyPlaneStatistics.UpdateBuilder();

	private LmdbAdjacencyDeltaApplier(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyContextCatalog previousContexts,
			PreviousRows previousRows, LongPredicate covered, LmdbAdjacencyMemoryAccount account,
			long arenaRegionBytes, long supernodeEdges, long supernodeChunkEdges, long supernodeTargetBytes,
			LmdbAdjacencyMemoryAccount.MemoryKind nativeOutputKind,
			LmdbAdjacencyMemoryAccount.MemoryKind metadataOutputKind) {
		this.sealed = sealed;
		this.base = base;
		this.previousContexts = previousContexts;
		this.previousRows = previousRows;
		this.covered = covered;
		this.account = account;
		this.arenaRegionBytes = arenaRegionBytes;
		this.supernodeEdges = supernodeEdges;
		this.supernodeChunkEdges = supernodeChunkEdges;
		this.supernodeTargetBytes = supernodeTargetBytes;
		this.nativeOutputKind = nativeOutputKind;
		this.metadataOutputKind = metadataOutputKind;
	}

	/**
	 * Uses the default supernode settings and charges native output as DELTA and directory
	 * metadata as JAVA_METADATA.
	 */
	static Result apply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyContextCatalog previousContexts,
			PreviousRows previousRows, LongPredicate covered, long[] extraSelectedAfter,
			LmdbAdjacencyMemoryAccount account, long arenaRegionBytes) {
		return apply(sealed, base, previousContexts, previousRows, covered, extraSelectedAfter, account,
				arenaRegionBytes, DEFAULT_PERSISTENT_ROW_EDGES, DEFAULT_PERSISTENT_ROW_EDGES,
				DEFAULT_PERSISTENT_LEAF_BYTES);
	}

	static Result apply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyContextCatalog previousContexts,
			PreviousRows previousRows, LongPredicate covered, long[] extraSelectedAfter,
			LmdbAdjacencyMemoryAccount account, long arenaRegionBytes, long supernodeEdges,
			long supernodeChunkEdges, long supernodeTargetBytes) {
		return new LmdbAdjacencyDeltaApplier(sealed, base, previousContexts, previousRows, covered,
				account, arenaRegionBytes, supernodeEdges, supernodeChunkEdges, supernodeTargetBytes,
				LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
				LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA).run(extraSelectedAfter);
	}

	static Result apply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyContextCatalog previousContexts,
			PreviousRows previousRows, LongPredicate covered, long[] extraSelectedAfter,
			LmdbAdjacencyMemoryAccount account, long arenaRegionBytes, long supernodeEdges,
			long supernodeChunkEdges, long supernodeTargetBytes,
			LmdbAdjacencyMemoryAccount.MemoryKind nativeOutputKind,
			LmdbAdjacencyMemoryAccount.MemoryKind metadataOutputKind) {
		return new LmdbAdjacencyDeltaApplier(sealed, base, previousContexts, previousRows, covered,
				account, arenaRegionBytes, supernodeEdges, supernodeChunkEdges, supernodeTargetBytes,
				nativeOutputKind, metadataOutputKind).run(extraSelectedAfter);
	}

	/**
	 * plan is written by subpass A and then read twice, once by the planning replay and once by
	 * subpass B after rewind. Both readers must therefore group rows and apply the covered test
	 * exactly as subpass A did, and the cursor checks after each pass enforce that every recorded
	 * outcome and cached row was consumed.
	 */
	private Result run(long[] extraSelectedAfter) {
		int events = sealed.eventCount;
		int[] outgoing = sortedOrder(true);
		int[] incoming = sortedOrder(false);
		// A single cursor serves every merge, which works because each mergeRow call resets it
		// before reading an old row.
		LmdbAdjacencyRunCodec.PairCursor oldCursor = new LmdbAdjacencyRunCodec.PairCursor();
		long[] newContexts = collectNewContexts();
		// The sizing passes encode against a read-only view that appends the new contexts after
		// the previous ones; the real extended catalog is built only after memory has been
		// reserved.
		ContextCatalog sizingContexts = newContexts.length == 0 ? previousContexts
				: new ExtendedView(previousContexts, newContexts);
		RowPlan plan = new RowPlan(arenaRegionBytes);
		mergeDirection(outgoing, true, sizingContexts, plan, plan, null, oldCursor);
		mergeDirection(incoming, false, sizingContexts, plan, plan, null, oldCursor);
		// Nothing to write: the early Result carries only the plane statistics gathered in subpass
		// A and allocates no arena or catalog.
		if (plan.changedRows == 0) {
			return new Result(null, previousContexts, extraSelectedAfter, planeStatistics.build(),
					StructuralStats.EMPTY);
		}
		LmdbAdjacencyArenaSizingPlan sizingPlan = new LmdbAdjacencyArenaSizingPlan(arenaRegionBytes);
		// Budget 0 keeps nothing cached; this plan only counts the rows and bytes the replay
		// emits, so they can be compared with subpass A.
		RowPlan planned = new RowPlan(0L);
		planDirection(outgoing, true, sizingContexts, plan, planned, sizingPlan, oldCursor);
		planDirection(incoming, false, sizingContexts, plan, planned, sizingPlan, oldCursor);
		if (planned.changedRows != plan.changedRows
				|| planned.changedRunBytes != plan.changedRunBytes
				|| plan.cursor != plan.size
				|| plan.cachedChangedRowCursor != plan.cachedChangedRowCount) {
			throw new IllegalStateException("planning replay emitted " + planned.changedRows + " rows/"
					+ planned.changedRunBytes + " bytes over " + plan.cursor
					+ " visited rows and consumed " + plan.cachedChangedRowCursor
					+ " cached changed rows, but subpass A predicted " + plan.changedRows + "/"
					+ plan.changedRunBytes + " over " + plan.size + " rows and "
					+ plan.cachedChangedRowCount
					+ " cached changed rows");
		}
		// Compares the bytes handed to the sizing plan with the run bytes subpass A predicted; a
		// difference means the planning encoders and the sizing encoders disagree.
		if (sizingPlan.allocatedBytes() != plan.changedRunBytes) {
			throw new IllegalStateException("planning replay allocated " + sizingPlan.allocatedBytes()
					+ " logical bytes, but the sizing pass predicted " + plan.changedRunBytes);
		}
		// Both cursors return to the start so subpass B can consume the same outcome and
		// cached-row sequences again.
		plan.rewind();
		sizingPlan.seal();
		// The native reservation covers the sealed plan's capacity, and the check after subpass B
		// requires the arena's capacity to equal it exactly.
		long reservedBytes = sizingPlan.capacityBytes();
		LmdbAdjacencyMemoryAccount.Charge reservation = account.tryCharge(nativeOutputKind, reservedBytes);
		if (reservation == null) {
			throw new LmdbAdjacencyMemoryRefusedException(
					"delta generation reservation of " + reservedBytes + " bytes refused");
		}
		long metadataBytes = LmdbAdjacencyDeltaGeneration.modeledJavaBytes(plan.changedRows);
		LmdbAdjacencyMemoryAccount.Charge metadataReservation = account.tryCharge(metadataOutputKind,
				metadataBytes);
		// The native reservation is closed here because the try-with-resources that would
		// otherwise close it has not yet been entered.
		if (metadataReservation == null) {
			reservation.close();
			throw new LmdbAdjacencyMemoryRefusedException(
					"delta generation directory metadata reservation of " + metadataBytes
							+ " bytes refused");
		}
		LmdbAdjacencyArena arena = null;
		LmdbAdjacencyDeltaArenaOwner arenaOwner = null;
		LmdbAdjacencyArenaCatalog catalog = null;
		LmdbAdjacencyContextCatalog extendedContexts = previousContexts;
		boolean ownsExtendedContexts = false;
		boolean success = false;
		// Both reservations are closed on exit whether or not the generation is built; the arena
		// owner and the generation receive transferred charges instead.
		try (LmdbAdjacencyMemoryAccount.Charge charge = reservation;
				LmdbAdjacencyMemoryAccount.Charge closeMetadata = metadataReservation) {
			// The extended catalog belongs to this method until success, so the finally block
			// releases it if any later step fails.
			if (newContexts.length > 0) {
				extendedContexts = previousContexts.extend(account, arenaRegionBytes, newContexts,
						nativeOutputKind, metadataOutputKind);
				ownsExtendedContexts = true;
			}
			arena = new LmdbAdjacencyArena(sizingPlan);
			arenaOwner = new LmdbAdjacencyDeltaArenaOwner(arena, reservation.transfer());
			// Combines the base catalog with the new arena and the old leaf slices that supernode
			// rewrites reuse instead of copying.
			catalog = LmdbAdjacencyArenaCatalog.composed(base.arenaCatalog(), arenaOwner,
					plan.reusedSlices());
			// Counts what subpass B actually writes; plan is passed as the recorded source, so its
			// cursors advance while emit accumulates the totals.
			RowPlan emit = new RowPlan(0L);
			EmitState emitState = new EmitState(arena, catalog, extendedContexts);
			mergeDirection(outgoing, true, extendedContexts, emit, plan, emitState, oldCursor);
			mergeDirection(incoming, false, extendedContexts, emit, plan, emitState, oldCursor);
			if (emit.changedRows != plan.changedRows
					|| emit.changedRunBytes != plan.changedRunBytes
					|| plan.cursor != plan.size
					|| plan.cachedChangedRowCursor != plan.cachedChangedRowCount) {
				throw new IllegalStateException("subpass B emitted " + emit.changedRows + " rows/"
						+ emit.changedRunBytes + " bytes over " + plan.cursor
						+ " visited rows and consumed " + plan.cachedChangedRowCursor
						+ " cached changed rows, but subpass A predicted " + plan.changedRows + "/"
						+ plan.changedRunBytes + " over " + plan.size + " rows and "
						+ plan.cachedChangedRowCount
						+ " cached changed rows");
			}
			// Subpass B fills the directory in outgoing order and then in incoming order, so
			// entries for one key can be split apart; sorting by key, plane and predicate brings
			// them together. Example: an outgoing row for key 5, emitted before an incoming row
			// for key 3, ends up after it.
			Directory directory = emitState.directory.sortedCopy();
			long actualBytes = arena.capacityBytes();
			if (actualBytes != reservedBytes) {
				throw new IllegalStateException("delta generation materialized " + actualBytes
						+ " native bytes, but its sealed sizing plan reserved " + reservedBytes);
			}
			// The metadata charge moves into the generation. If the constructor throws, catalog
			// and arenaOwner are cleared before rethrowing, so the finally block closes neither of
			// them and instead reaches the branch that closes the bare arena.
			LmdbAdjacencyMemoryAccount.Charge generationMetadataCharge = metadataReservation.transfer();
			LmdbAdjacencyDeltaGeneration generation;
			try {
				generation = new LmdbAdjacencyDeltaGeneration(sealed.revision(), arenaOwner, catalog,
						generationMetadataCharge, directory.keys, directory.planes, directory.predicates,
						directory.runRefs);
			} catch (RuntimeException | Error failure) {
				catalog = null;
				arenaOwner = null;
				throw failure;
			}
			success = true;
			return new Result(generation, extendedContexts, extraSelectedAfter, planeStatistics.build(),
					plan.structuralStats());
		} finally {
			if (!success && catalog != null) {
				catalog.close();
			}
			if (!success && arenaOwner != null) {
				arenaOwner.close();
			} else if (!success && arena != null) {
				arena.close();
			}
			if (!success && ownsExtendedContexts) {
				extendedContexts.release();
			}
		}
	}

	/**
	 * The outgoing direction keys rows by subject and lists objects as neighbors; the incoming
	 * direction swaps the two.
	 */
	private long keyOf(int event, boolean outgoingDirection) {
		return outgoingDirection ? sealed.subjects[event] : sealed.objects[event];
	}

	private long neighborOf(int event, boolean outgoingDirection) {
		return outgoingDirection ? sealed.objects[event] : sealed.subjects[event];
	}

	/**
	 * Planes split rows by direction and by the explicit flag: outgoing explicit 0, incoming
	 * explicit 1, outgoing non-explicit 2, incoming non-explicit 3. Because the two directions use
	 * disjoint planes, rows from different directions never collide in the directory.
	 */
	private int planeOf(int event, boolean outgoingDirection) {
		boolean explicit = sealed.explicitOf(event);
		if (outgoingDirection) {
			return explicit ? 0 : 2;
		}
		return explicit ? 1 : 3;
	}

	/**
	 * Orders events so that each row (key, plane, predicate) is contiguous and, within it, events
	 * follow the unsigned neighbor-then-context order used when merging old runs. The final
	 * tie-break on event index keeps repeated events for one pair in index order, which mergeRow
	 * relies on when it takes the last event's add flag as the outcome.
	 */
	private int compareEvents(int a, int b, boolean outgoingDirection) {
		int cmp = Long.compareUnsigned(keyOf(a, outgoingDirection), keyOf(b, outgoingDirection));
		if (cmp != 0) {
			return cmp;
		}
		cmp = Integer.compare(planeOf(a, outgoingDirection), planeOf(b, outgoingDirection));
		if (cmp != 0) {
			return cmp;
		}
		cmp = Long.compareUnsigned(sealed.predicates[a], sealed.predicates[b]);
		if (cmp != 0) {
			return cmp;
		}
		cmp = Long.compareUnsigned(neighborOf(a, outgoingDirection), neighborOf(b, outgoingDirection));
		if (cmp != 0) {
			return cmp;
		}
		cmp = Long.compareUnsigned(sealed.contexts[a], sealed.contexts[b]);
		if (cmp != 0) {
			return cmp;
		}
		return Integer.compare(a, b);
	}

	/**
	 * Returns a permutation of event indices rather than rearranging the parallel event arrays, so
	 * the sealed delta itself is only read.
	 */
	private int[] sortedOrder(boolean outgoingDirection) {
		int[] order = new int[sealed.eventCount];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		mergeSort(order, new int[order.length], 0, order.length, outgoingDirection);
		return order;
	}

	/**
	 * Top-down merge sort over the index range [from, to): each range is copied to scratch and
	 * merged back, and taking the left element on ties keeps the sort stable.
	 */
	private void mergeSort(int[] values, int[] scratch, int from, int to, boolean outgoingDirection) {
		if (to - from <= 1) {
			return;
		}
		// The unsigned shift keeps the midpoint correct even if from + to exceeds
		// Integer.MAX_VALUE.
		int mid = (from + to) >>> 1;
		mergeSort(values, scratch, from, mid, outgoingDirection);
		mergeSort(values, scratch, mid, to, outgoingDirection);
		System.arraycopy(values, from, scratch, from, to - from);
		int left = from;
		int right = mid;
		for (int i = from; i < to; i++) {
			if (left < mid
					&& (right >= to
							|| compareEvents(scratch[left], scratch[right], outgoingDirection) <= 0)) {
				values[i] = scratch[left++];
			} else {
				values[i] = scratch[right++];
			}
		}
	}

	/**
	 * Gathers distinct nonzero context ids on covered predicates that the previous catalog does
	 * not know, returned in unsigned ascending order so that ExtendedView can binary search them.
	 * Deduplication is a linear scan, so cost grows with the number of events times the number of
	 * distinct new contexts.
	 */
	private long[] collectNewContexts() {
		long[] candidates = new long[8];
		int count = 0;
		for (int i = 0; i < sealed.eventCount; i++) {
			long context = sealed.contexts[i];
			if (context == 0L || previousContexts.ordinalForRaw(context) >= 0
					|| !covered.test(sealed.predicates[i])) {
				continue;
			}
			boolean seen = false;
			for (int j = 0; j < count; j++) {
				if (candidates[j] == context) {
					seen = true;
					break;
				}
			}
			if (!seen) {
				if (count == candidates.length) {
					candidates = Arrays.copyOf(candidates, candidates.length * 2);
				}
				candidates[count++] = context;
			}
		}
		long[] result = Arrays.copyOf(candidates, count);
		sortUnsigned(result);
		return result;
	}

	/**
	 * Flipping the sign bit maps unsigned order onto signed order, so a signed sort followed by
	 * flipping back yields unsigned ascending order. Example: 1 becomes 0x8000000000000001, near
	 * Long.MIN_VALUE, while -1 (the largest unsigned value) becomes Long.MAX_VALUE, so 1 sorts
	 * first.
	 */
	private static void sortUnsigned(long[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] ^= Long.MIN_VALUE;
		}
	}

	/**
	 * Per-pass bookkeeping. Subpass A appends one outcome per covered row and, for each CHANGED
	 * row, one cached ChangedRow. The later passes read both sequences back in order through
	 * cursor and cachedChangedRowCursor. The counters total rows and run bytes for the
	 * cross-checks in run, and the structural fields feed StructuralStats.
	 */
	private static final class RowPlan {
		static final byte UNCHANGED = 0;
		static final byte CHANGED = 1;
		static final byte TOMBSTONE = 2;

		/**
		 * One outcome per covered row in visit order; the array grows by doubling from 16.
		 */
		byte[] outcomes = new byte[16];
		ChangedRow[] cachedChangedRows;
		final long preparedRunBudgetBytes;
		int size;
		int cursor;
		int cachedChangedRowCount;
		int cachedChangedRowCursor;
		long changedRows;
		long changedRunBytes;
		long preparedRunBytes;
		long structuralRows;
		long reusedLeaves;
		long rewrittenLeaves;
		long fenceProbes;
		long decodedPairs;
		long encodedPairs;
		long directoryBytes;
		long sharedLogicalBytes;

		RowPlan(long preparedRunBudgetBytes) {
			this.preparedRunBudgetBytes = preparedRunBudgetBytes;
		}

		void record(byte outcome) {
			if (size == outcomes.length) {
				outcomes = Arrays.copyOf(outcomes, outcomes.length * 2);
			}
			outcomes[size++] = outcome;
		}

		/**
		 * A prepared run is cached only while the running total stays within
		 * preparedRunBudgetBytes; otherwise it is dropped and the later passes merge the row again
		 * from old. The check subtracts instead of adding, which avoids overflow. Example: a
		 * budget of 1000 with 700 used keeps a 300-byte run (total 1000) but drops a 400-byte one.
		 */
		void recordChanged(OldRun old, LmdbAdjacencyRunCodec.PreparedRun preparedRun,
				LmdbAdjacencySupernodeRewriter.RewritePlan rewritePlan) {
			record(CHANGED);
			if (preparedRun == null || preparedRun.totalBytes() > preparedRunBudgetBytes - preparedRunBytes) {
				preparedRun = null;
			} else {
				preparedRunBytes = Math.addExact(preparedRunBytes, preparedRun.totalBytes());
			}
			if (cachedChangedRows == null) {
				cachedChangedRows = new ChangedRow[16];
			} else if (cachedChangedRowCount == cachedChangedRows.length) {
				cachedChangedRows = Arrays.copyOf(cachedChangedRows, cachedChangedRows.length * 2);
			}
			cachedChangedRows[cachedChangedRowCount++] = new ChangedRow(old, preparedRun, rewritePlan);
		}

		byte consume() {
			if (cursor >= size) {
				throw new IllegalStateException("subpass B visited more rows than subpass A recorded");
			}
			return outcomes[cursor++];
		}

		/**
		 * Returns cached rows in the order recordChanged stored them, and throws when a replay
		 * asks for more than were cached.
		 */
		ChangedRow consumeChangedRow() {
			if (cachedChangedRowCursor >= cachedChangedRowCount) {
				throw new IllegalStateException("subpass B consumed more changed rows than subpass A cached");
			}
			return cachedChangedRows[cachedChangedRowCursor++];
		}

		void rewind() {
			cursor = 0;
			cachedChangedRowCursor = 0;
		}

		/**
		 * Collects the old leaf slices that supernode rewrite plans reuse, so the composed arena
		 * catalog can resolve references to them.
		 */
		List<LmdbAdjacencyRunCodec.SourceSlice> reusedSlices() {
			ArrayList<LmdbAdjacencyRunCodec.SourceSlice> slices = new ArrayList<>();
			for (int i = 0; i < cachedChangedRowCount; i++) {
				if (cachedChangedRows[i].rewritePlan != null) {
					slices.addAll(cachedChangedRows[i].rewritePlan.reusedSlices());
				}
			}
			return slices;
		}

		/**
		 * Adds one rewrite's leaf, probe, pair and byte counters; addExact throws on overflow
		 * rather than wrapping.
		 */
		void recordStructural(LmdbAdjacencySupernodeRewriter.RewritePlan rewrite) {
			structuralRows++;
			reusedLeaves = Math.addExact(reusedLeaves, rewrite.reusedLeafCount());
			rewrittenLeaves = Math.addExact(rewrittenLeaves, rewrite.rewrittenLeafCount());
			fenceProbes = Math.addExact(fenceProbes, rewrite.fenceProbes());
			decodedPairs = Math.addExact(decodedPairs, rewrite.decodedPairs());
			encodedPairs = Math.addExact(encodedPairs, rewrite.encodedPairs());
			directoryBytes = Math.addExact(directoryBytes, rewrite.directoryBytes());
			sharedLogicalBytes = Math.addExact(sharedLogicalBytes, rewrite.sharedLogicalBytes());
		}

		StructuralStats structuralStats() {
			return new StructuralStats(structuralRows, reusedLeaves, rewrittenLeaves, fenceProbes,
					decodedPairs, encodedPairs, directoryBytes, sharedLogicalBytes);
		}
	}

	/**
	 * Cached state for one CHANGED row. Subpass A sets at most one of rewritePlan and preparedRun;
	 * when both are null, the replays merge the row again from old.
	 */
	private static final class ChangedRow {
		final OldRun old;
		final LmdbAdjacencyRunCodec.PreparedRun preparedRun;
		final LmdbAdjacencySupernodeRewriter.RewritePlan rewritePlan;

		ChangedRow(OldRun old, LmdbAdjacencyRunCodec.PreparedRun preparedRun,
				LmdbAdjacencySupernodeRewriter.RewritePlan rewritePlan) {
			this.old = old;
			this.preparedRun = preparedRun;
			this.rewritePlan = rewritePlan;
		}
	}

	/**
	 * Set only in subpass B: the arena runs are written to, the catalog passed to rewrite plans,
	 * and the directory that collects one entry per changed row.
	 */
	private static final class EmitState {
		final LmdbAdjacencyArena arena;
		final LmdbAdjacencyArenaCatalog catalog;
		final LmdbAdjacencyContextCatalog contexts;
		final Directory directory = new Directory();

		EmitState(LmdbAdjacencyArena arena, LmdbAdjacencyArenaCatalog catalog,
				LmdbAdjacencyContextCatalog contexts) {
			this.arena = arena;
			this.catalog = catalog;
			this.contexts = contexts;
		}
	}

	/**
	 * Growable parallel arrays with one index per changed row; tombstones are added with runRef 0.
	 */
	private static final class Directory {
		long[] keys = new long[8];
		byte[] planes = new byte[8];
		long[] predicates = new long[8];
		long[] runRefs = new long[8];
		int size;

		void add(long key, int plane, long predicate, long runRef) {
			if (size == keys.length) {
				keys = Arrays.copyOf(keys, keys.length * 2);
				planes = Arrays.copyOf(planes, planes.length * 2);
				predicates = Arrays.copyOf(predicates, predicates.length * 2);
				runRefs = Arrays.copyOf(runRefs, runRefs.length * 2);
			}
			keys[size] = key;
			planes[size] = (byte) plane;
			predicates[size] = predicate;
			runRefs[size] = runRef;
			size++;
		}

		/**
		 * Sorts boxed indices with a comparator, which Arrays.sort does stably, then copies each
		 * array into exact-size arrays in that order.
		 */
		Directory sortedCopy() {
			Integer[] order = new Integer[size];
			for (int i = 0; i < size; i++) {
				order[i] = i;
			}
			Arrays.sort(order, (a, b) -> {
				int cmp = Long.compareUnsigned(keys[a], keys[b]);
				if (cmp != 0) {
					return cmp;
				}
				cmp = Byte.compare(planes[a], planes[b]);
				if (cmp != 0) {
					return cmp;
				}
				return Long.compareUnsigned(predicates[a], predicates[b]);
			});
			Directory sorted = new Directory();
			sorted.keys = new long[size];
			sorted.planes = new byte[size];
			sorted.predicates = new long[size];
			sorted.runRefs = new long[size];
			sorted.size = size;
			for (int i = 0; i < size; i++) {
				sorted.keys[i] = keys[order[i]];
				sorted.planes[i] = planes[order[i]];
				sorted.predicates[i] = predicates[order[i]];
				sorted.runRefs[i] = runRefs[order[i]];
			}
			return sorted;
		}
	}

	/**
	 * Walks the sorted events one row group at a time. With emitState null this is subpass A: it
	 * looks up the old row, chooses the supernode rewrite or a full merge, and records an outcome
	 * in plan. With emitState set this is subpass B: recorded supplies the outcomes from subpass A
	 * and plan counts what is emitted.
	 */
	private void mergeDirection(int[] order, boolean outgoingDirection, ContextCatalog encodeContexts,
			RowPlan plan, RowPlan recorded, EmitState emitState,
			LmdbAdjacencyRunCodec.PairCursor oldCursor) {
		for (int i = 0; i < order.length;) {
			int first = order[i];
			long key = keyOf(first, outgoingDirection);
			int plane = planeOf(first, outgoingDirection);
			long predicate = sealed.predicates[first];
			int end = i;
			// The events of one row are contiguous because compareEvents sorts by key, plane and
			// predicate first.
			while (end < order.length && keyOf(order[end], outgoingDirection) == key
					&& planeOf(order[end], outgoingDirection) == plane
					&& sealed.predicates[order[end]] == predicate) {
				end++;
			}
			if (covered.test(predicate)) {
				if (emitState == null) {
					OldRun old = previousRows.find(key, plane, predicate);
					// A row whose catalog uses a different source registry from the base is never
					// rewritten structurally. Such a row is fully merged instead, with a sizing
					// encoder if it met the structural test and a preparing encoder otherwise.
					boolean structural = old != null && (LmdbAdjacencyRunCodec.edgeCount(old.catalog, old.handle) >= supernodeEdges
							|| LmdbAdjacencyRunCodec.structurallySliced(old.catalog, old.handle));
					boolean foreign = old != null && old.catalog
							.sourceRegistry() != base.arenaCatalog().sourceRegistry();
					if (structural && !foreign) {
						planSupernodeRow(order, i, end, key, plane, predicate, outgoingDirection, old,
								encodeContexts, plan);
					} else {
						LmdbAdjacencyRunCodec.Encoder encoder = structural
								? LmdbAdjacencyRunCodec.sizingEncoder(encodeContexts)
								: LmdbAdjacencyRunCodec.preparingEncoder(encodeContexts);
						mergeRow(order, i, end, key, plane, predicate, outgoingDirection, old, oldCursor,
								encoder, plan, null);
					}
				} else {
					// UNCHANGED rows fall through with nothing written, matching subpass A, which
					// recorded them but counted no changed row.
					byte outcome = recorded.consume();
					if (outcome == RowPlan.TOMBSTONE) {
						plan.changedRows++;
						emitState.directory.add(key, plane, predicate, 0L);
					} else if (outcome == RowPlan.CHANGED) {
						ChangedRow changed = recorded.consumeChangedRow();
						if (changed.rewritePlan != null) {
							long ref = changed.rewritePlan.write(emitState.arena, emitState.catalog);
							plan.changedRows++;
							plan.changedRunBytes = Math.addExact(plan.changedRunBytes,
									changed.rewritePlan.totalBytes());
							emitState.directory.add(key, plane, predicate, ref);
						} else if (changed.preparedRun != null) {
							LmdbAdjacencyRunCodec.Encoder.Result result = changed.preparedRun
									.write(emitState.arena);
							plan.changedRows++;
							plan.changedRunBytes = Math.addExact(plan.changedRunBytes, result.totalBytes);
							emitState.directory.add(key, plane, predicate, result.rootRef);
						} else {
							// No cached result survived the budget, so the row is merged again
							// from its old run, this time encoding straight into the arena.
							mergeRow(order, i, end, key, plane, predicate, outgoingDirection,
									changed.old, oldCursor,
									LmdbAdjacencyRunCodec.writingEncoder(emitState.contexts,
											emitState.arena),
									plan, emitState);
						}
					}
				}
			}
			i = end;
		}
	}

	/**
	 * Mirrors the row grouping and covered test of mergeDirection, reading subpass A's outcomes to
	 * charge each changed row's bytes to sizingPlan. Rewrites and prepared runs plan themselves,
	 * uncached rows are re-merged with a planning encoder, and tombstones count a row but allocate
	 * nothing.
	 */
	private void planDirection(int[] order, boolean outgoingDirection, ContextCatalog encodeContexts,
			RowPlan recorded, RowPlan planned, LmdbAdjacencyArenaSizingPlan sizingPlan,
			LmdbAdjacencyRunCodec.PairCursor oldCursor) {
		for (int i = 0; i < order.length;) {
			int first = order[i];
			long key = keyOf(first, outgoingDirection);
			int plane = planeOf(first, outgoingDirection);
			long predicate = sealed.predicates[first];
			int end = i;
			while (end < order.length && keyOf(order[end], outgoingDirection) == key
					&& planeOf(order[end], outgoingDirection) == plane
					&& sealed.predicates[order[end]] == predicate) {
				end++;
			}
			if (covered.test(predicate)) {
				byte outcome = recorded.consume();
				if (outcome == RowPlan.TOMBSTONE) {
					planned.changedRows++;
				} else if (outcome == RowPlan.CHANGED) {
					ChangedRow changed = recorded.consumeChangedRow();
					if (changed.rewritePlan != null) {
						changed.rewritePlan.plan(sizingPlan);
						planned.changedRows++;
						planned.changedRunBytes = Math.addExact(planned.changedRunBytes,
								changed.rewritePlan.totalBytes());
					} else if (changed.preparedRun != null) {
						LmdbAdjacencyRunCodec.Encoder.Result result = changed.preparedRun.plan(sizingPlan);
						planned.changedRows++;
						planned.changedRunBytes = Math.addExact(planned.changedRunBytes, result.totalBytes);
					} else {
						mergeRow(order, i, end, key, plane, predicate, outgoingDirection, changed.old,
								oldCursor, LmdbAdjacencyRunCodec.planningEncoder(encodeContexts,
										sizingPlan),
								planned, null, true);
					}
				}
			}
			i = end;
		}
	}

	private void mergeRow(int[] order, int from, int end, long key, int plane, long predicate,
			boolean outgoingDirection, OldRun old, LmdbAdjacencyRunCodec.PairCursor oldCursor,
			LmdbAdjacencyRunCodec.Encoder encoder, RowPlan plan, EmitState emitState) {
		mergeRow(order, from, end, key, plane, predicate, outgoingDirection, old, oldCursor, encoder,
				plan, emitState, false);
	}

	/**
	 * Merges the old row's (neighbor, context) pairs, read through oldCursor, with this row's
	 * sorted events, feeding every surviving pair to encoder in order. Events for the same pair
	 * collapse to the add flag of the last one. The encoder passed in decides whether this call
	 * sizes, prepares, plans or writes the run.
	 */
	private void mergeRow(int[] order, int from, int end, long key, int plane, long predicate,
			boolean outgoingDirection, OldRun old, LmdbAdjacencyRunCodec.PairCursor oldCursor,
			LmdbAdjacencyRunCodec.Encoder encoder, RowPlan plan, EmitState emitState,
			boolean planningReplay) {
		long oldCount = 0L;
		if (old != null) {
			oldCursor.reset(old.catalog, old.contexts, old.handle);
			oldCount = oldCursor.edgeCount();
		}
		boolean anyChange = false;
		long emitted = 0L;
		long oldPos = 0L;
		// The cursor's current pair stays loaded across iterations until it is consumed, because
		// it may first be compared with several inserted mutations.
		boolean oldLoaded = false;
		int mut = from;
		while (oldPos < oldCount || mut < end) {
			long oldNeighbor = 0L;
			long oldContext = 0L;
			if (oldPos < oldCount) {
				if (!oldLoaded && !oldCursor.next()) {
					throw new IllegalStateException("old row ended before its encoded edge count");
				}
				oldLoaded = true;
				oldNeighbor = oldCursor.neighbor();
				oldContext = oldCursor.context();
			}
			if (mut >= end) {
				encoder.accept(oldNeighbor, oldContext);
				emitted++;
				oldPos++;
				oldLoaded = false;
				continue;
			}
			int event = order[mut];
			long mutNeighbor = neighborOf(event, outgoingDirection);
			long mutContext = sealed.contexts[event];
			// Once the old pairs are exhausted, every mutation compares as larger and is treated
			// as a pair absent from the old row.
			int cmp = oldPos >= oldCount ? 1
					: LmdbAdjacencyRunCodec.comparePairsUnsigned(oldNeighbor, oldContext, mutNeighbor,
							mutContext);
			if (cmp < 0) {
				encoder.accept(oldNeighbor, oldContext);
				emitted++;
				oldPos++;
				oldLoaded = false;
				continue;
			}
			boolean finalAdd = sealed.addOf(event);
			int next = mut + 1;
			while (next < end) {
				int nextEvent = order[next];
				if (neighborOf(nextEvent, outgoingDirection) != mutNeighbor
						|| sealed.contexts[nextEvent] != mutContext) {
					break;
				}
				finalAdd = sealed.addOf(nextEvent);
				next++;
			}
			mut = next;
			// Existing pair: a final add keeps it without counting as a change, and a final remove
			// drops it. New pair: a final add inserts it, and a final remove is a no-op. Example:
			// old [(7,c)] with events add(7,c), remove(7,c) drops the pair, emitted stays 0 and
			// the row becomes a tombstone.
			if (cmp == 0) {
				if (finalAdd) {
					encoder.accept(mutNeighbor, mutContext);
					emitted++;
				} else {
					anyChange = true;
				}
				oldPos++;
				oldLoaded = false;
			} else if (finalAdd) {
				encoder.accept(mutNeighbor, mutContext);
				emitted++;
				anyChange = true;
			}
		}
		// The replays re-merge only rows that subpass A recorded as CHANGED, so finding no change
		// here means the passes diverged.
		if ((emitState != null || planningReplay) && !anyChange) {
			throw new IllegalStateException("replay merged a row that subpass A recorded as changed");
		}
		if (!anyChange) {
			plan.record(RowPlan.UNCHANGED);
			return;
		}
		if (emitState == null && !planningReplay) {
			// The key delta is +1 when the row did not exist before, -1 when it is now empty, and
			// 0 otherwise. Example: 3 old edges and 5 emitted give an edge delta of +2 and a key
			// delta of 0.
			long keyDelta = oldCount == 0L ? 1L : emitted == 0L ? -1L : 0L;
			planeStatistics.add(predicate, plane, Math.subtractExact(emitted, oldCount), keyDelta);
		}
		if (emitted == 0L) {
			// Tombstones are never cached as CHANGED rows, so the planning replay should never
			// reach one.
			if (planningReplay) {
				throw new IllegalStateException("planning replay received a tombstone row");
			}
			plan.changedRows++;
			if (emitState == null) {
				plan.record(RowPlan.TOMBSTONE);
			} else {
				emitState.directory.add(key, plane, predicate, 0L);
			}
			return;
		}
		LmdbAdjacencyRunCodec.Encoder.Result result = encoder.finish();
		plan.changedRows++;
		plan.changedRunBytes = Math.addExact(plan.changedRunBytes, result.totalBytes);
		if (emitState == null && !planningReplay) {
			plan.recordChanged(old, result.preparedRun, null);
		} else if (emitState != null) {
			emitState.directory.add(key, plane, predicate, result.rootRef);
		}
	}

	/**
	 * Subpass A path for large rows: collapses the row's events and lets the supernode rewriter
	 * plan which leaves to reuse or rewrite. The key delta is only ever 0 or -1, because an old
	 * row exists. Tombstones count as changed rows but add no bytes and no structural stats.
	 */
	private void planSupernodeRow(int[] order, int from, int end, long key, int plane, long predicate,
			boolean outgoingDirection, OldRun old, ContextCatalog contexts, RowPlan plan) {
		RowMutations mutations = new RowMutations(order, from, end, outgoingDirection);
		LmdbAdjacencySupernodeRewriter.RewritePlan rewrite = LmdbAdjacencySupernodeRewriter.plan(old,
				mutations, contexts, supernodeChunkEdges, supernodeTargetBytes,
				base.arenaCatalog().sourceRegistry());
		if (!rewrite.changed()) {
			plan.record(RowPlan.UNCHANGED);
			return;
		}
		long oldCount = LmdbAdjacencyRunCodec.edgeCount(old.catalog, old.handle);
		planeStatistics.add(predicate, plane, rewrite.edgeCount() - oldCount,
				rewrite.edgeCount() == 0L ? -1L : 0L);
		plan.changedRows++;
		if (rewrite.tombstone()) {
			plan.record(RowPlan.TOMBSTONE);
			return;
		}
		plan.changedRunBytes = Math.addExact(plan.changedRunBytes, rewrite.totalBytes());
		plan.recordStructural(rewrite);
		plan.recordChanged(old, null, rewrite);
	}

	/**
	 * Collapses a row's events to one entry per (neighbor, context) pair, keeping the last event's
	 * add flag just as mergeRow does. The arrays are sized to the event count as an upper bound,
	 * and size holds the number of entries used. The class is inner rather than static so it can
	 * read the sealed delta.
	 */
	private final class RowMutations implements LmdbAdjacencySupernodeRewriter.SortedMutationSource {
		private final long[] neighbors;
		private final long[] contexts;
		private final boolean[] adds;
		private final int size;

		RowMutations(int[] order, int from, int end, boolean outgoing) {
			neighbors = new long[end - from];
			contexts = new long[end - from];
			adds = new boolean[end - from];
			int size = 0;
			for (int i = from; i < end;) {
				int event = order[i];
				long neighbor = neighborOf(event, outgoing);
				long context = sealed.contexts[event];
				boolean add = sealed.addOf(event);
				int next = i + 1;
				while (next < end && neighborOf(order[next], outgoing) == neighbor
						&& sealed.contexts[order[next]] == context) {
					add = sealed.addOf(order[next++]);
				}
				neighbors[size] = neighbor;
				contexts[size] = context;
				adds[size++] = add;
				i = next;
			}
			this.size = size;
		}

		@Override
		public int size() {
			return size;
		}

		@Override
		public long neighborAt(int index) {
			return neighbors[index];
		}

		@Override
		public long contextAt(int index) {
			return contexts[index];
		}

		@Override
		public boolean addAt(int index) {
			return adds[index];
		}
	}

	/**
	 * Read-only catalog for the sizing passes. Previous ordinals come first, and each new raw id
	 * gets previous.size() plus its index in the sorted array. Example: with 10 previous contexts
	 * and new ids [4, 9], raw 9 maps to ordinal 11 and ordinal 10 maps back to 4. Subpass B
	 * encodes with the catalog returned by extend, and the byte checks in run throw if that yields
	 * different sizes.
	 */
	private static final class ExtendedView implements ContextCatalog {
		private final ContextCatalog previous;
		private final long[] sortedNewRawIds;

		ExtendedView(ContextCatalog previous, long[] sortedNewRawIds) {
			this.previous = previous;
			this.sortedNewRawIds = sortedNewRawIds;
		}

		@Override
		public long size() {
			return previous.size() + sortedNewRawIds.length;
		}

		@Override
		public long ordinalForRaw(long rawContext) {
			long ordinal = previous.ordinalForRaw(rawContext);
			if (ordinal >= 0) {
				return ordinal;
			}
			int low = 0;
			int high = sortedNewRawIds.length - 1;
			while (low <= high) {
				int mid = (low + high) >>> 1;
				int cmp = Long.compareUnsigned(sortedNewRawIds[mid], rawContext);
				if (cmp < 0) {
					low = mid + 1;
				} else if (cmp > 0) {
					high = mid - 1;
				} else {
					return previous.size() + mid;
				}
			}
			return -1L;
		}

		@Override
		public long rawForOrdinal(long ordinal) {
			if (ordinal < previous.size()) {
				return previous.rawForOrdinal(ordinal);
			}
			long index = ordinal - previous.size();
			if (index >= sortedNewRawIds.length) {
				throw new IllegalArgumentException("context ordinal out of range: " + ordinal);
			}
			return sortedNewRawIds[(int) index];
		}
	}
}
