package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LMDB adjacency acceleration lifecycle. Source truth remains LMDB; a failed maintenance step degrades only
 * acceleration.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);
	/** System properties switching individual direct adjacency features. */
	static final String ROOT_SCAN_PROPERTY = "rdf4j.lmdb.directAdjacency.rootScan.enabled";
	static final String BOUND_PROBE_PROPERTY = "rdf4j.lmdb.directAdjacency.boundProbe.enabled";
	static final String CLEAN_TXN_READS_PROPERTY = "rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled";
	static final String PARALLEL_ROW_PATH_PROPERTY = "rdf4j.lmdb.directAdjacency.parallelRowPath.enabled";
	static final String SCAN_AGGREGATES_PROPERTY = "rdf4j.lmdb.directAdjacency.scanAggregates.enabled";
	static final String PLANNER_STATS_PROPERTY = "rdf4j.lmdb.directAdjacency.plannerStats.enabled";
	static final String NODE_PREDICATE_SERVE_PROPERTY = "rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled";
	private static final String ARBITRATED_INDEX_PREFIX = "arbitrated-";
	private static final String DIRECT_INDEX_PREFIX = "direct-";
	private static final int MAX_PENDING_TABLES = 64;
	private static final long GAP_RECOVERY_NEVER_ATTEMPTED = Long.MIN_VALUE;
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();
	static final AtomicLong DECODED_KERNEL_VIEWS_SERVED = new AtomicLong();
	private final TripleStore tripleStore;
	private final ValueStore valueStore;
	private final AtomicBoolean storeTxnStarted;
	private final AtomicBoolean storeTxnDirty;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;

	enum MaintenanceState {
		EMPTY,
		BUILDING,
		CATCHING_UP,
		ACTIVE,
		CONSOLIDATING,
		APPLY_STALLED,
		DEGRADED_GAP,
		QUIESCING_FOR_REBUILD,
		MEMORY_REFUSED,
		FAILED_CORRUPT,
		CLOSED
	}

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private final long baseArenaRegionBytes;
	private final long workspaceRegionBytes;
	private final AdjacencyCommitLog log;
	private final ThreadApplierScheduler scheduler;
	private final ExecutorAdjacencyWorkerPool workers;
	private final ExecutorService workerExecutor;
	private final ExecutorService captureExecutor;
	private final ExecutorService accelerationExecutor;
	private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;
	private final AtomicLong shadowProbes = new AtomicLong();
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();
	private final AtomicLong activeViews = new AtomicLong();
	private volatile Throwable unexpectedMaintenanceFailure;
	private volatile boolean awaitStartupBuild;
	private volatile boolean inlineSmallPrepares = true;
	private static final long INLINE_PREPARE_MAX_BYTES = 16L * 1024L;
	private volatile boolean coalescePrepares = true;

	private static final long COALESCE_MAX_BYTES = 1024L * 1024L;
	private volatile boolean startupBuildRequested;
	private final ThreadLocal<Integer> logicalCommitBatchDepth = ThreadLocal.withInitial(() -> 0);
	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();
	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();
	private final AtomicInteger admissionWaiters = new AtomicInteger();
	private volatile boolean committersWaitWhilePaused;
	private volatile CompletableFuture<Void> startupScheduling;
	private volatile boolean closed;

	LmdbDirectAdjacencyStore(TripleStore tripleStore, ValueStore valueStore, AtomicBoolean storeTxnStarted,
			LmdbDirectAdjacencyOptions options) {
		// This constructor creates a dirty flag that no caller shares.
		this(tripleStore, valueStore, storeTxnStarted, new AtomicBoolean(), options);
	}

	LmdbDirectAdjacencyStore(TripleStore tripleStore, ValueStore valueStore, AtomicBoolean storeTxnStarted,
			AtomicBoolean storeTxnDirty, LmdbDirectAdjacencyOptions options) {
		this.tripleStore = tripleStore;
		this.valueStore = valueStore;
		this.storeTxnStarted = storeTxnStarted;
		this.storeTxnDirty = storeTxnDirty;
		this.options = options;
		this.account = new LmdbAdjacencyMemoryAccount(options.effectiveMaxBytes());
		// Halve the region from 1 GiB (not below 1 MiB) until four regions fit within the memory cap.
		long region = 1024L * 1024L * 1024L;
		while (region > 1024L * 1024L && region * 4L > options.effectiveMaxBytes()) {
			region >>>= 1;
		}
		// Worked example: a 1 GiB cap gives 1 GiB, then 512 MiB, then 256 MiB, where four regions
		// equal the cap. The region is 256 MiB and the workspace is 32 MiB. The smallest region is
		// 1 MiB, which gives a 128 KiB workspace.
		this.baseArenaRegionBytes = region;
		this.workspaceRegionBytes = Math.max(64L * 1024L, region >>> 3);
		this.log = tripleStore.adjacencyCommitLog();
		this.scheduler = new ThreadApplierScheduler("lmdb-direct-adjacency-applier");
		this.workerExecutor = Executors.newFixedThreadPool(2, daemonThreads("lmdb-direct-adjacency-worker"));
		this.workers = new ExecutorAdjacencyWorkerPool(workerExecutor);
		this.captureExecutor = Executors
				.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-capture"));
		this.accelerationExecutor = Executors
				.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-acceleration"));
		this.applier = new AdjacencyApplier<>(log, new IndexOps(), new CompactionPolicy(), workers,
				scheduler, options.backlogMaxBytes(), options.buildRetryMillis());
		// The committing thread runs one applier unit itself only when maintenance is synchronous,
		// memory was not refused, the store is open, no logical batch is open on this thread, the
		// scheduler is not paused and adjacency is serving. Returning true records the unit as
		// helped.
		applier.confirmedRecordHandledOnCommitter(() -> {
			if (options.synchronousMaintenance() && !options.memoryRefused() && !closed && logicalCommitBatchDepth.get() == 0 && !scheduler.isPaused()
					&& applierState().status() == AdjacencyState.Status.SERVING
					&& scheduler.helpOnce()) {
				metrics.recordHelpedUnit();
				return true;
			}
			return false;
		});
		if (options.memoryRefused()) {
			logger.warn("Direct adjacency stays unavailable: the effective memory cap {} bytes is below "
					+ "the {}-byte minimum; the store remains fully usable through LMDB",
					options.effectiveMaxBytes(), 268435456L);
		}
		// Only a store that opens empty makes committers wait for the startup build. An unreadable
		// emptiness check counts as not empty.
		awaitStartupBuild = !options.memoryRefused() && openedEmpty(tripleStore);
		applier.start();
	}

	/**
	 * Whether the store's backing file opens with no committed statements.
	 */
	private static boolean openedEmpty(TripleStore tripleStore) {
		try {
			return tripleStore.isEmpty();
		} catch (IOException e) {
			logger.warn("Could not tell whether the store is empty; its committers will not wait for the "
					+ "startup adjacency build", e);
			return false;
		}
	}

	private static ThreadFactory daemonThreads(String name) {
		AtomicInteger counter = new AtomicInteger();
		// Each factory numbers its own threads from 1. Daemon threads do not keep the JVM running.
		return runnable -> {
			Thread thread = new Thread(runnable, name + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		};
	}

	LmdbDirectAdjacencyOptions options() {
		return options;
	}

	private AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> applierState() {
		return applier.state();
	}

	/**
	 * Refused memory is reported before the applier phase is consulted. An ACTIVE phase with a
	 * compaction in flight reports CONSOLIDATING, and any phase not listed reports EMPTY.
	 */
	MaintenanceState maintenanceState() {
		if (options.memoryRefused()) {
			return MaintenanceState.MEMORY_REFUSED;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return switch (state.phase()) {
			case BUILDING -> MaintenanceState.BUILDING;
			case ACTIVE -> applier.compactionInFlight() ? MaintenanceState.CONSOLIDATING : MaintenanceState.ACTIVE;
			case CONSOLIDATING -> MaintenanceState.CONSOLIDATING;
			case DEGRADED_GAP -> MaintenanceState.DEGRADED_GAP;
			case MEMORY_REFUSED -> MaintenanceState.MEMORY_REFUSED;
			case CLOSED -> MaintenanceState.CLOSED;
			default -> MaintenanceState.EMPTY;
		};
	}

	/**
	 * @return whether adjacency maintenance for this store is still pending or in flight: the startup scheduling,
	 *         a build, or revisions not yet applied.
	 */
	boolean hasPendingMaintenance() {
		// A startup scheduling that is still running counts as pending even after close or memory
		// refusal. Serving counts as pending while behind the log head or while the applier has
		// work. Any other status short of CLOSED also counts as pending.
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null && !scheduling.isDone()) {
			return true;
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		if (state.status() == AdjacencyState.Status.SERVING) {
			return state.appliedRevision() < log.headRevision() || applier.hasWork();
		}
		return state.status() != AdjacencyState.Status.CLOSED;
	}

	/**
	 * Records the future that schedules the startup build.
	 */
	void setStartupScheduling(CompletableFuture<Void> scheduling) {
		this.startupScheduling = Objects.requireNonNull(scheduling);
	}

	long epochCount() {
		return applierState().epoch();
	}

	String lastBuildFailureDescription() {
		String reason = applierState().reason();
		return reason == null ? "<none>" : reason;
	}

	LmdbAdjacencyMemoryAccount memoryAccount() {
		return account;
	}

	AtomicBoolean storeTxnStartedFlag() {
		return storeTxnStarted;
	}

	AtomicBoolean storeTxnDirtyFlag() {
		return storeTxnDirty;
	}

	long helpedUnitsForTest() {
		return metrics.helpedUnits();
	}

	long workspaceRegionBytesForTest() {
		return workspaceRegionBytes;
	}

	LmdbAdjacencyPublishedState publishedStateForTest() {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return project(state, pendingTablesAbove(state.appliedRevision(), log.headRevision()));
	}

	AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> applierStateForTest() {
		return applierState();
	}

	private LmdbDirectAdjacencyCommitDelta.PendingTable[] pendingTablesAbove(long appliedRevision, long toInclusive) {
		List<LmdbDirectAdjacencyCommitDelta.PendingTable> pending = new ArrayList<>();
		// Only DELTA records that carry a pending table are collected, and other records are
		// skipped. An empty array means nothing is pending.
		log.forEachAfter(appliedRevision, toInclusive, record -> {
			if (record.kind() == AdjacencyCommitLog.Kind.DELTA
					&& record.pending() instanceof LmdbDirectAdjacencyCommitDelta.PendingTable table) {
				pending.add(table);
			}
		});
		return pending.toArray(new LmdbDirectAdjacencyCommitDelta.PendingTable[0]);
	}

	private static LmdbAdjacencyPublishedState project(
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state,
			LmdbDirectAdjacencyCommitDelta.PendingTable[] pending) {
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		// Overlay statistics take precedence over base statistics, with empty statistics as the
		// last fallback.
		LmdbAdjacencyPlaneStatistics statistics = overlays != null && overlays.planeStatistics() != null
				? overlays.planeStatistics()
				: base != null ? base.planeStatistics() : LmdbAdjacencyPlaneStatistics.empty();
		// Only SERVING maps to ROW_EXACT; every other status except CLOSED is UNAVAILABLE.
		LmdbAdjacencyPublishedState.AdjacencyServingState serving = switch (state.status()) {
			case SERVING -> LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT;
			case CLOSED -> LmdbAdjacencyPublishedState.AdjacencyServingState.CLOSED;
			default -> LmdbAdjacencyPublishedState.AdjacencyServingState.UNAVAILABLE;
		};
		return new LmdbAdjacencyPublishedState(state.epoch(), base, overlays, pending, state.appliedRevision(),
				state.gapFromRevision(), serving, state.minSnapshotRevision(), statistics);
	}

	LmdbDirectAdjacencyCommitDelta newCommitDelta() {
		return new LmdbDirectAdjacencyCommitDelta(account, options.commitMaxBytes(), storeTxnDirty,
				captureExecutor, null, null, () -> account);
	}

	TripleStore.DirectAdjacencyCommitListener commitListener() {
		return null;
	}

	/**
	 * Releases a sealed delta and, outside a logical commit batch, waits for the commit's publication.
	 */
	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
		applyCommitted(sealed, true);
	}

	/**
	 * A null sealed delta is allowed. The delta is closed before any wait, and the wait is skipped
	 * when asked for or while a logical batch is open on this thread.
	 */
	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, boolean awaitPublication) {
		if (sealed != null) {
			sealed.close();
		}
		if (awaitPublication && logicalCommitBatchDepth.get() == 0) {
			awaitBackingWritePublication();
		}
	}

	void captureBackingWritePublication() {
	}

	void awaitBackingWritePublication() {
		if (logicalCommitBatchDepth.get() == 0) {
			awaitCommitPublication();
		}
	}

	void beginLogicalCommitBatch() {
		logicalCommitBatchDepth.set(logicalCommitBatchDepth.get() + 1);
	}

	/**
	 * An unbalanced end with no matching begin also reaches depth zero or below and waits. At
	 * depth zero the thread-local value is removed, so pooled threads keep no stale depth, and the
	 * whole batch waits for publication once.
	 */
	void endLogicalCommitBatch() {
		int depth = logicalCommitBatchDepth.get() - 1;
		if (depth <= 0) {
			logicalCommitBatchDepth.remove();
			awaitCommitPublication();
		} else {
			logicalCommitBatchDepth.set(depth);
		}
	}

	private void awaitCommitPublication() {
		// While the scheduler is paused, and committers are not told to wait, only a bounded
		// 10-second wait for the sealed head is made. A commit therefore never blocks indefinitely
		// on a paused applier, and strict failures are still rethrown.
		if (scheduler.isPaused() && !committersWaitWhilePaused) {
			awaitHeadSealed(10L, TimeUnit.SECONDS);
			throwIfStrictMaintenanceFailed();
			return;
		}
		if (!closed && options.synchronousMaintenance() && !options.memoryRefused()) {
			awaitRevisionPublication(tripleStore.getDataRevision());
		}
		throwIfStrictMaintenanceFailed();
	}

	/**
	 * Loops until the revision is applied, the store closes, or adjacency stops serving without a
	 * startup build pending. Each pass first runs one applier unit on this thread, and only then
	 * wakes the scheduler and waits in one-second slices, so a close or phase change is seen
	 * within about a second. A warning is logged every 30 seconds of waiting. On interrupt the
	 * flag is restored and the method returns without publication.
	 */
	private void awaitRevisionPublication(long revision) {
		long waitStarted = System.nanoTime();
		long warnAt = waitStarted + TimeUnit.SECONDS.toNanos(30L);
		try {
			for (;;) {
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
				if (closed) {
					return;
				}
				if (state.status() == AdjacencyState.Status.SERVING) {
					// A gap starting at or before the awaited revision also ends the wait, so a
					// commit is not held on revisions behind a recorded gap.
					if (state.appliedRevision() >= revision || state.gapFromRevision() <= revision) {
						return;
					}
					if (scheduler.helpOnce()) {
						metrics.recordHelpedUnit();
						continue;
					}
					scheduler.wake();
					if (applier.awaitApplied(revision, 1L, TimeUnit.SECONDS)) {
						return;
					}
				} else if (awaitingStartupBuild(state)) {
					applier.awaitServing(revision, 1L, TimeUnit.SECONDS);
				} else {
					return;
				}
				if (System.nanoTime() >= warnAt) {
					warnAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
					logger.warn("Commit at revision {} has waited {} ms for adjacency publication; applier state {}",
							revision, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStarted), state);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Whether commits should wait for the startup build to publish. */
	private boolean awaitingStartupBuild(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state) {
		// Once maintenance is deferred for an initial import, this stays false for good, and a
		// suspended applier never makes commits wait. In the EMPTY phase commits wait only if a
		// rebuild was requested or startup scheduling is still running.
		if (!awaitStartupBuild || applier.suspended()) {
			return false;
		}
		return switch (state.phase()) {
			case BUILDING -> true;
			case EMPTY -> {
				CompletableFuture<Void> scheduling = startupScheduling;
				yield startupBuildRequested || scheduling != null && !scheduling.isDone();
			}
			default -> false;
		};
	}

	/**
	 * Applies only in strict mode. A recorded unexpected failure is reported before a FAILED
	 * applier phase.
	 */
	private void throwIfStrictMaintenanceFailed() {
		if (!options.failOnMaintenanceError()) {
			return;
		}
		Throwable failure = unexpectedMaintenanceFailure;
		if (failure != null) {
			throw new IllegalStateException("Unexpected direct adjacency maintenance failure", failure);
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		if (state.phase() == AdjacencyState.Phase.FAILED) {
			throw new IllegalStateException("Unexpected direct adjacency maintenance failure: " + state.reason());
		}
	}

	/**
	 * Once closed, writes are always admitted because no adjacency is left to protect. This check
	 * never blocks.
	 */
	boolean tryBeginBackingWrite() {
		return closed || applier.writeAdmitted();
	}

	void beginConnectionWrite() throws InterruptedException {
		awaitWriteAdmission();
	}

	void endConnectionWrite() {
	}

	void awaitWriteAdmission() throws InterruptedException {
		if (closed) {
			return;
		}
		if (applier.writeAdmitted()) {
			return;
		}
		// Counts blocked threads; the finally block decrements even when the wait is interrupted.
		admissionWaiters.incrementAndGet();
		try {
			applier.awaitWriteAdmission();
		} finally {
			admissionWaiters.decrementAndGet();
		}
	}

	void endBackingWrite() {
	}

	void triggerBuild() {
		requestRebuild();
	}

	/**
	 * Asks the applier for a rebuild unless the store is closed or adjacency memory was refused.
	 */
	void requestRebuild() {
		if (closed || options.memoryRefused()) {
			return;
		}
		// The flag is set before the applier is asked, so a committer that still sees the EMPTY
		// phase already treats the startup build as pending.
		startupBuildRequested = true;
		applier.requestRebuild();
	}

	/**
	 * Requests a rebuild; see {@link #requestRebuild()}.
	 */
	void scheduleQuiescentRebuild() {
		requestRebuild();
	}

	void reportCorruption(long revision, String reason) {
		if (closed) {
			return;
		}
		applier.reportCorruption(revision, reason);
	}

	/**
	 * A gap is reported to the applier as corruption starting at that revision.
	 */
	void markGap(long fromRevision) {
		reportCorruption(fromRevision, "gap recorded");
	}

	void deferMaintenanceForInitialImport() {
		awaitStartupBuild = false;
		applier.suspend();
	}

	void resumeMaintenanceAfterInitialImport() {
		applier.resume();
	}

	/**
	 * Waits until maintenance serves the current store revision; returns false on timeout or once nothing left in
	 * flight could make it serve.
	 */
	boolean awaitCurrentRevisionReady(long timeout, TimeUnit unit) throws InterruptedException {
		java.util.Objects.requireNonNull(unit, "unit");
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must be non-negative");
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		// One deadline covers both the startup scheduling and the serving wait. A scheduling that
		// fails, is cancelled or times out returns false.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null) {
			try {
				scheduling.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (TimeoutException | ExecutionException | CancellationException unavailable) {
				return false;
			}
		}
		// The target revision is read only after startup scheduling finishes, so it includes
		// anything written during that step.
		long revision = tripleStore.getDataRevision();
		for (;;) {
			if (options.failOnMaintenanceError() && unexpectedMaintenanceFailure != null) {
				return false;
			}
			// Polls in slices of at most 100 ms. The serving check runs once before the deadline
			// test, so a zero timeout still gets one non-blocking attempt.
			long remaining = deadline - System.nanoTime();
			if (applier.awaitServing(revision, Math.min(Math.max(0L, remaining),
					TimeUnit.MILLISECONDS.toNanos(100L)), TimeUnit.NANOSECONDS)) {
				// Serving alone is not enough: a blocking write transaction still yields false.
				return !writeTransactionBlocksAdjacency();
			}
			if (remaining <= 0 || closed) {
				return false;
			}
			// Not serving and nothing in flight or pending that could make it serve: stop waiting.
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
			if (state.status() != AdjacencyState.Status.SERVING
					&& applier.idle() && !applier.retryPending() && !applier.buildInFlight() && !applier.suspended()) {
				return false;
			}
		}
	}

	/** Whether commits wait for adjacency publication. */
	boolean synchronousUpdatesActivated() {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return state.status() == AdjacencyState.Status.SERVING || awaitingStartupBuild(state);
	}

	int queuedCommitCount() {
		if (closed) {
			return 0;
		}
		// Clamped at zero so an applied revision ahead of the head never gives a negative count.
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
		// Lists every retained log record from the floor to the head.
		log.forEachAfter(log.floorRevision(), log.headRevision(), record -> records.append(' ').append(record));
		return " applier=" + applierState()
				+ ", logHead=" + log.headRevision()
				+ ", logFloor=" + log.floorRevision()
				+ ", unappliedBytes=" + log.unappliedBytes()
				+ ", buildsStarted=" + snapshotMetrics().buildsStarted
				+ ", buildsCompleted=" + snapshotMetrics().buildsCompleted
				+ ", records=[" + records + " ]";
	}

}
