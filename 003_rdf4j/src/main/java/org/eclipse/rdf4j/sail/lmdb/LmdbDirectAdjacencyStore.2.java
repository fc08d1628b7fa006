package org.eclipse.rdf4j.sail.lmdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {
	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	private final TripleStore tripleStore;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;
	private final long workspaceRegionBytes;
	private final AdjacencyCommitLog log;
	private final ThreadApplierScheduler scheduler;
	private final ExecutorAdjacencyWorkerPool workers;
	private final ExecutorService accelerationExecutor;
	private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;
	private volatile boolean inlineSmallPrepares = true;
	private volatile boolean coalescePrepares = true;
	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();
	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();
	private final AtomicInteger admissionWaiters = new AtomicInteger();
	private volatile boolean committersWaitWhilePaused;
	private volatile boolean closed;

	int queuedCommitCount() {
		if (closed) {
			return 0;
		}
		// Clamped at zero so that an applier ahead of the sampled head never reports a negative
		// count.
		return (int) Math.max(0L, log.headRevision() - applierState().appliedRevision());
	}

	long backlogBytes() {
		return log.unappliedBytes();
	}

	long lastCutoverNanos() {
		return 0L;
	}

	long lastCutoverRevisions() {
		return 0L;
	}

	int lastCutoverQueuedCommits() {
		return 0;
	}

	String publicationDiagnostics() {
		StringBuilder records = new StringBuilder();
		log.forEachAfter(log.floorRevision(), log.headRevision(), record -> records.append(' ').append(record));
		return " applier=" + applierState() + ", logHead=" + log.headRevision()
				+ ", logFloor=" + log.floorRevision()
				+ ", unappliedBytes=" + log.unappliedBytes()
				+ ", buildsStarted=" + snapshotMetrics().buildsStarted
				+ ", buildsCompleted=" + snapshotMetrics().buildsCompleted
				+ ", records=[" + records + " ]";
	}

	boolean buildNowForTest() {
		// With memory refused or the store closed, no build is attempted.
		if (closed || options.memoryRefused()) {
			return false;
		}
		// A paused scheduler would never run the rebuild, so it is resumed for the duration and
		// paused again in finally.
		boolean paused = scheduler.isPaused();
		if (paused) {
			scheduler.resume();
		}
		try {
			applier.requestRebuild();
			boolean serving = awaitServingOrSettled(120L, TimeUnit.SECONDS);
			awaitApplierIdleForTest(120L, TimeUnit.SECONDS);
			return serving && applierState().status() == AdjacencyState.Status.SERVING;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while building direct adjacency", e);
		} finally {
			if (paused) {
				scheduler.pause();
			}
		}
	}

	boolean rebuildNowForTest() {
		return buildNowForTest();
	}

	private boolean awaitServingOrSettled(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// The target revision is sampled once; commits that arrive during the wait are not
		// awaited.
		long revision = tripleStore.getDataRevision();
		while (true) {
			if (applier.awaitServing(revision, 10L, TimeUnit.MILLISECONDS)) {
				return true;
			}
			// Once the applier and workers are idle, waiting longer cannot change the outcome, so
			// a final short check decides instead of running out the full timeout.
			if (applier.idle() && awaitWorkersIdleForTest(1L, TimeUnit.MILLISECONDS)) {
				return applier.awaitServing(revision, 1L, TimeUnit.MILLISECONDS);
			}
			if (System.nanoTime() > deadline) {
				return false;
			}
		}
	}

	void pauseApplierForTest(boolean paused) {
		if (paused) {
			scheduler.pause();
		} else {
			scheduler.resume();
			awaitHeadAppliedForTest(30L, TimeUnit.SECONDS);
		}
	}

	private boolean awaitHeadSealed(long timeout, TimeUnit unit) {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (true) {
			boolean sealed = true;
			long head = log.headRevision();
			for (long revision = applierState().appliedRevision()
					+ 1L; revision <= head; revision++) {
				AdjacencyCommitLog.Record record = log.record(revision);
				// Revisions without a record are treated as sealed.
				if (record != null && !record.sealed()) {
					sealed = false;
					break;
				}
			}
			// Returns false on close or timeout while any unapplied record is still unsealed.
			if (sealed || closed || System.nanoTime() > deadline) {
				return sealed;
			}
			Thread.onSpinWait();
		}
	}

	boolean awaitHeadSealedForTest(long timeout, TimeUnit unit) {
		return awaitHeadSealed(timeout, unit);
	}

	boolean awaitHeadAppliedForTest(long timeout, TimeUnit unit) {
		if (closed) {
			return false;
		}
		try {
			return applier.awaitApplied(log.headRevision(), timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	boolean stepApplierForTest() {
		return scheduler.stepWhilePaused();
	}

	boolean awaitApplierIdleForTest(long timeout, TimeUnit unit) {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!applier.idle() || !awaitWorkersIdleForTest(1L, TimeUnit.MILLISECONDS)) {
			if (System.nanoTime() > deadline) {
				return false;
			}
			Thread.onSpinWait();
		}
		return true;
	}

	boolean buildInFlightForTest() {
		return applier.buildInFlight();
	}

	void inlineSmallPreparesForTest(boolean inline) {
		inlineSmallPrepares = inline;
	}

	void coalescePreparesForTest(boolean coalesce) {
		coalescePrepares = coalesce;
	}

	PreparedApply mergeForTest(int from, int toInclusive) throws Exception {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return new IndexOps().merge(state.base(), state.overlays(), from, toInclusive);
	}

	boolean prepareInFlightForTest() {
		return applier.prepareInFlight();
	}

	boolean awaitWorkersIdleForTest(long timeout, TimeUnit unit) {
		try {
			return workers.awaitIdle(timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	boolean awaitServingForTest(long timeout, TimeUnit unit) {
		try {
			return applier.awaitServing(tripleStore.getDataRevision(), timeout, unit);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	void awaitCommitCleanupForTest() {
		try {
			awaitApplierIdleForTest(60L, TimeUnit.SECONDS);
			// Idle is checked again after the head is applied, because applying it can start more
			// work.
			applier.awaitApplied(log.headRevision(), 60L, TimeUnit.SECONDS);
			awaitApplierIdleForTest(60L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void awaitCompactionForTest() {
		awaitApplierIdleForTest(60L, TimeUnit.SECONDS);
	}

	boolean compactionInFlightForTest() {
		return applier.compactionInFlight();
	}

	void injectBuildFailureForTest(RuntimeException failure, int times) {
		injectedBuildFailuresLeft.set(times);
		// A count of zero or less clears the injected failure.
		injectedBuildFailure.set(times > 0 ? failure : null);
	}

	void injectPrepareFailureForTest(RuntimeException failure) {
		injectedPrepareFailure.set(failure);
	}

	void injectAcquireFailureForTest(RuntimeException failure) {
		injectedAcquireFailure.set(failure);
	}

	int admissionWaitersForTest() {
		return admissionWaiters.get();
	}

	void committersWaitWhilePausedForTest(boolean wait) {
		committersWaitWhilePaused = wait;
	}

	void requestFoldForTest() {
		applier.requestFold();
	}

	void requestCompactionForTest() {
		applier.requestCompaction();
		awaitCompactionForTest();
	}

	void consolidateNowForTest() {
		applier.requestFold();
		awaitCompactionForTest();
	}

	void consolidatePrefixNowForTest(int prefixCount) {
		applier.requestFold(prefixCount);
		awaitCompactionForTest();
	}

	int queuedCommitsForTest() {
		return queuedCommitCount();
	}

	boolean synchronousUpdatesActivatedForTest() {
		return synchronousUpdatesActivated();
	}

	void awaitAdaptiveAccelerationForTest() {
		try {
			// An empty task works as a barrier for tasks queued before it only if the executor
			// runs them in order.
			accelerationExecutor.submit(() -> {
			}).get(60L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
			// Ignored: the wait is best effort.
		}
	}

	private void scheduleAdaptiveAcceleration(Runnable acceleration) {
		if (closed) {
			return;
		}
		try {
			// Closure is checked again inside the task, since the store may close between
			// submission and execution.
			accelerationExecutor.execute(() -> {
				if (closed) {
					return;
				}
				try {
					acceleration.run();
				} catch (RuntimeException | Error failure) {
					// Failures are logged and not rethrown; the acceleration is optional, and the
					// path without it stays in use.
					logger.warn("Optional direct-adjacency acceleration failed; retaining the exact packed path",
							failure);
				}
			});
		} catch (RejectedExecutionException closing) {
			// The executor no longer accepts work; the acceleration is optional and is skipped.
		}
	}

	/**
	 * Holds the output of one prepare until it is applied; whoever owns the instance must close it
	 * exactly once, or hand it off.
	 */
	static final class PreparedApply implements AutoCloseable {
		final LmdbAdjacencyDeltaGeneration generation;
		final LmdbAdjacencyContextCatalog contextCatalog;
		final boolean ownsContextCatalog;
		final long[] extraSelected;
		final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate;
		final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats;
		final LmdbAdjacencyPlaneStatistics baseStatistics;
		LmdbAdjacencyOverlaySet replacedOverlays;
		int premiseGenerationCount;
		private boolean transferred;

		PreparedApply(LmdbAdjacencyDeltaGeneration generation, LmdbAdjacencyContextCatalog contextCatalog,
				boolean ownsContextCatalog, long[] extraSelected,
				LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate,
				LmdbAdjacencyDeltaApplier.StructuralStats structuralStats,
				LmdbAdjacencyPlaneStatistics baseStatistics) {
			this.generation = generation;
			this.contextCatalog = contextCatalog;
			this.ownsContextCatalog = ownsContextCatalog;
			this.extraSelected = extraSelected;
			this.planeStatisticsUpdate = planeStatisticsUpdate;
			this.structuralStats = structuralStats;
			this.baseStatistics = baseStatistics;
		}

		@Override
		public void close() {
			// The flag doubles as a closed marker, so a second close releases nothing twice.
			if (transferred) {
				return;
			}
			if (replacedOverlays != null) {
				replacedOverlays.release();
				replacedOverlays = null;
			}
			if (generation != null) {
				generation.release();
			}
			// The context catalog is released only when this instance owns it; a shared catalog is
			// left alone.
			if (ownsContextCatalog) {
				contextCatalog.release();
			}
			transferred = true;
		}

	}

	/** Selects compaction plans through the tiered compaction policy. */
	private final class CompactionPolicy implements
			AdjacencyCompactionPolicy<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {
		private final LmdbAdjacencyTieredCompactionPolicy.Candidate candidate =
				new LmdbAdjacencyTieredCompactionPolicy.Candidate();

		@Override
		public AdjacencyCompactionPlan select(LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays,
				AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> ops) {
			// Without both a base and an overlay set there is nothing to compact.
			if (base == null || overlays == null) {
				return AdjacencyCompactionPlan.none();
			}
			LmdbAdjacencyArenaCatalog catalog = base.arenaCatalog();
			return LmdbAdjacencyTieredCompactionPolicy.plan(overlays, options.maxDeltaGenerations(), candidate,
					catalog.hasSourceCapacityFor(1),
					!catalog.hasSourceCapacityFor(2), workspaceRegionBytes, base.retainedBytes(),
					LmdbAdjacencyTieredCompactionPolicy.shouldFoldForShape(overlays.liveLogicalBytes(),
							base.incidenceCount()));
		}
	}

	@FunctionalInterface
	private interface MergedRowConsumer {
		void accept(LmdbAdjacencyDeltaGeneration source, int sourceIndex, int rowIndex);
	}

	/** Merges the delta generations in [from, to) into one generation backed by a newly sized arena. */
	private LmdbAdjacencyDeltaGeneration mergeGenerationRange(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays, int from, int to) {
		LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
		LmdbAdjacencyArenaCatalog baseCatalog = base.arenaCatalog();
		LmdbAdjacencySourceRegistry targetRegistry = baseCatalog.sourceRegistry();
		LmdbAdjacencyArenaSizingPlan sizingPlan = new LmdbAdjacencyArenaSizingPlan(workspaceRegionBytes);
		// Single-element arrays let the lambdas below update counters and positions.
		int[] rowCount = new int[] { 0 };
		List<LmdbAdjacencyRunCodec.SourceSlice> retainedSources = new ArrayList<>();
		// First pass only sizes the arena. The second pass must visit the same rows in the same
		// order, because retainedSources is consumed by position through retained[0].
		forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
			// Tombstones count as rows, since every row gets a key slot; incrementExact throws
			// instead of wrapping past Integer.MAX_VALUE, which would corrupt the array sizes.
			rowCount[0] = Math.incrementExact(rowCount[0]);
			if (source.tombstoneAt(rowIndex)) {
				return;
			}
			LmdbAdjacencyRunCodec.SourceSlice retainedSource = LmdbAdjacencyRunCodec.wholePersistentSource(
					source.catalog(), contexts, source.handleAt(rowIndex));
			// A row from the base's own source registry is kept by reference and needs only one
			// persistent node with long alignment; any other row is copied in encoded form.
			if (source.catalog().sourceRegistry() == targetRegistry) {
				retainedSources.add(retainedSource);
				sizingPlan.allocate(LmdbAdjacencyRunCodec.persistentNodeBytes(1), Long.BYTES);
			} else {
				LmdbAdjacencyRunCodec.planEncodedCopy(source.catalog(), contexts, source.handleAt(rowIndex),
						sizingPlan);
			}
		});
		// From here the capacity is fixed, so both charges below can be sized before anything is
		// allocated.
		sizingPlan.seal();
		long nativeBytes = sizingPlan.capacityBytes();
		long metadataBytes = LmdbAdjacencyDeltaGeneration.modeledJavaBytes(rowCount[0]);
		LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, nativeBytes);
		if (nativeCharge == null) {
			throw new LmdbAdjacencyMemoryRefusedException(
					"delta compaction output reservation of " + nativeBytes + " bytes refused");
		}
		LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, metadataBytes);
		// The native charge is released here because the finally block cannot see a charge that
		// failed; a refusal leaves no reservation behind.
		if (metadataCharge == null) {
			nativeCharge.close();
			throw new LmdbAdjacencyMemoryRefusedException(
					"delta compaction metadata reservation of " + metadataBytes + " bytes refused");
		}
		LmdbAdjacencyArena arena = null;
		LmdbAdjacencyDeltaArenaOwner arenaOwner = null;
		LmdbAdjacencyArenaCatalog catalog = null;
		boolean constructorOwnsResources = false;
		try {
			arena = new LmdbAdjacencyArena(sizingPlan);
			arenaOwner = new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge.transfer());
			catalog = LmdbAdjacencyArenaCatalog.composed(baseCatalog, arenaOwner, retainedSources);
			long[] keys = new long[rowCount[0]];
			byte[] planes = new byte[rowCount[0]];
			long[] predicates = new long[rowCount[0]];
			long[] runRefs = new long[rowCount[0]];
			int[] output = new int[] { 0 };
			int[] retained = new int[] { 0 };
			LmdbAdjacencyArena outputArena = arena;
			LmdbAdjacencyArenaCatalog outputCatalog = catalog;
			forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
				// Every row fills key, plane and predicate, but a tombstone keeps runRefs at its
				// default 0.
				int target = output[0]++;
				keys[target] = source.rowKeyAt(rowIndex);
				planes[target] = (byte) source.rowPlaneAt(rowIndex);
				predicates[target] = source.rowPredicateAt(rowIndex);
				if (source.tombstoneAt(rowIndex)) {
					return;
				}
				if (source.catalog().sourceRegistry() != targetRegistry) {
					runRefs[target] = LmdbAdjacencyRunCodec.writeEncodedCopy(source.catalog(), contexts,
							source.handleAt(rowIndex), outputArena).rootRef;
					return;
				}
				LmdbAdjacencyRunCodec.SourceSlice retainedSource = retainedSources.get(retained[0]++);
				LmdbAdjacencyRunCodec.PersistentChild child = new LmdbAdjacencyRunCodec.PersistentChild(
						retainedSource.firstNeighbor, retainedSource.firstContext, retainedSource.count,
						retainedSource.sourceOrdinal, retainedSource.sourceId, retainedSource.sourceRef,
						retainedSource.kind);
				int level = LmdbAdjacencyRunCodec.persistentSingletonLevel(retainedSource);
				runRefs[target] = LmdbAdjacencyRunCodec.writePersistentSingletonNode(outputArena,
						outputCatalog.sourceRegistry(), level, child, LmdbAdjacencyRunCodec.contextsPresent(
								retainedSource),
						LmdbAdjacencyRunCodec.orderedIntegerDomain(retainedSource));
			});
			// A mismatch means the sizing pass and the writing pass disagreed about the rows or
			// their encoding.
			if (arena.capacityBytes() != nativeBytes) {
				throw new IllegalStateException(
						"delta compaction planned " + nativeBytes + " native bytes but wrote "
								+ arena.capacityBytes());
			}
			long weight = 0L;
			for (int i = from; i < to; i++) {
				// Saturating add keeps the summed weight at Long.MAX_VALUE instead of wrapping
				// negative.
				weight = saturatingAdd(weight, overlays.generation(i).compactionWeightBytes());
			}
			LmdbAdjacencyMemoryAccount.Charge generationMetadataCharge = metadataCharge.transfer();
			// From here on the merged generation is meant to own the arena owner, catalog and
			// metadata charge, so the finally block stops closing them.
			constructorOwnsResources = true;
			// The merged generation carries the revision of its newest input, to - 1. For example,
			// from = 2 and to = 5 yields generation 4's revision, covering back to generation 2's
			// first revision.
			LmdbAdjacencyDeltaGeneration merged = new LmdbAdjacencyDeltaGeneration(
					overlays.generation(to - 1).revision(), arenaOwner, catalog, generationMetadataCharge, weight,
					keys, planes, predicates, runRefs);
			merged.coversFrom(overlays.generation(from).firstRevision());
			return merged;
		} finally {
			// Runs on every path. On success both charges were handed on through transfer() first.
			nativeCharge.close();
			metadataCharge.close();
			if (!constructorOwnsResources) {
				if (catalog != null) {
					catalog.close();
				}
				// The arena owner already holds the arena, so only one of the two is closed.
				if (arenaOwner != null) {
					arenaOwner.close();
				} else if (arena != null) {
					arena.close();
				}
			}
		}
	}

	/**
	 * Visits each distinct (key, plane, predicate) row of the generation range once, taking the row from the source
	 * at the top of the heap and skipping the equal rows of the other sources.
	 */
	private static void forEachMergedRow(LmdbAdjacencyOverlaySet overlays, int from, int to,
			MergedRowConsumer consumer) {
		// An empty range (from == to) visits nothing, and generations with no rows never enter the
		// heap.
		int count = to - from;
		LmdbAdjacencyDeltaGeneration[] all = overlays.generationsSnapshot();
		LmdbAdjacencyDeltaGeneration[] sources = Arrays.copyOfRange(all, from, to);
		int[] positions = new int[count];
		int[] heap = new int[count];
		int size = 0;
		for (int local = 0; local < count; local++) {
			if (sources[local].rowCount() > 0L) {
				heap[size++] = local;
				siftUp(heap, size - 1, sources, positions);
			}
		}
		while (size > 0) {
			int newest = heap[0];
			int newestRow = positions[newest];
			long key = sources[newest].rowKeyAt(newestRow);
			int plane = sources[newest].rowPlaneAt(newestRow);
			long predicate = sources[newest].rowPredicateAt(newestRow);
			// The current row is captured before advancing, because advanceTop moves the position
			// past it.
			size = advanceTop(heap, size, sources, positions);
			// Equal rows of other sources are dropped only while they come up at the top one after
			// another. The heap order must therefore bring equal (key, plane, predicate) triples
			// together.
			while (size > 0) {
				int top = heap[0];
				int position = positions[top];
				if (sources[top].rowKeyAt(position) != key || sources[top].rowPlaneAt(position) != plane
						|| sources[top].rowPredicateAt(position) != predicate) {
					break;
				}
				size = advanceTop(heap, size, sources, positions);
			}
			// sourceIndex is passed as an absolute index into the overlay set, not as a position
			// within the range.
			consumer.accept(sources[newest], from + newest, newestRow);
		}
	}

	private static int advanceTop(int[] heap, int size, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		int top = heap[0];
		positions[top]++;
		// An exhausted source is replaced by the last heap entry and the heap shrinks, so it is
		// never read again.
		if (positions[top] >= sources[top].rowCount()) {
			size--;
			heap[0] = heap[size];
		}
		if (size > 0) {
			siftDown(heap, 0, size, sources, positions);
		}
		return size;
	}

}
