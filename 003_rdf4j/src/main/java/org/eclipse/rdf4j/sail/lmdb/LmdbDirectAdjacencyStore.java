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

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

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
		EMPTY, BUILDING, CATCHING_UP, ACTIVE, CONSOLIDATING, APPLY_STALLED, DEGRADED_GAP, QUIESCING_FOR_REBUILD,
		MEMORY_REFUSED, FAILED_CORRUPT, CLOSED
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

	private static final long INLINE_PREPARE_MAX_BYTES = 16 * 1024;

	private volatile boolean coalescePrepares = true;

	private static final long COALESCE_MAX_BYTES = 1024 * 1024;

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
		// The base region is the largest power of two from 1 MiB to 1 GiB whose fourfold fits the effective cap; the
		// workspace region is an eighth of it, at least 64 KiB.
		long region = 1024L * 1024L * 1024L;
		// With an effective cap of 256 MiB the region halves from 1 GiB to 64 MiB, since 64 MiB *
		// 4 fits the cap, and the workspace becomes 8 MiB. With any cap below 4 MiB the loop stops
		// at the 1 MiB floor.
		while (region > 1024L * 1024L && region * 4L > options.effectiveMaxBytes()) {
			region >>>= 1;
		}
		this.baseArenaRegionBytes = region;
		this.workspaceRegionBytes = Math.max(64 * 1024L, region >>> 3);
		this.log = tripleStore.adjacencyCommitLog();
		this.scheduler = new ThreadApplierScheduler("lmdb-direct-adjacency-applier");
		this.workerExecutor = Executors.newFixedThreadPool(2, daemonThreads("lmdb-direct-adjacency-worker"));
		this.workers = new ExecutorAdjacencyWorkerPool(workerExecutor);
		this.captureExecutor = Executors.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-capture"));
		this.accelerationExecutor = Executors
				.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-acceleration"));
		this.applier = new AdjacencyApplier<>(log, new IndexOps(), new CompactionPolicy(), workers, scheduler,
				options.backlogMaxBytes(), options.buildRetryMillis());
		// The committing thread helps the applier with one unit while synchronous maintenance is serving and no
		// logical commit batch is open.
		applier.confirmedRecordHandledOnCommitter(() -> {
			// The committer helps only when this returns true, which means it ran exactly one
			// applier unit. Any false result leaves all the work to the applier thread.
			if (options.synchronousMaintenance() && !options.memoryRefused() && !closed
					&& logicalCommitBatchDepth.get() == 0 && !scheduler.isPaused()
					&& applierState().status() == AdjacencyState.Status.SERVING && scheduler.helpOnce()) {
				metrics.recordHelpedUnit();
				return true;
			}
			return false;
		});
		if (options.memoryRefused()) {
			logger.warn(
					"Direct adjacency stays unavailable: the effective memory cap {} bytes is below the {}-byte minimum; the store remains fully usable through LMDB",
					options.effectiveMaxBytes(), 268435456L);
		}
		// Committers wait for the startup build only when the store opened empty.
		this.awaitStartupBuild = !options.memoryRefused() && openedEmpty(tripleStore);
		// The applier starts last, after the committer-help callback and every field above are in
		// place.
		applier.start();
	}

	private static boolean openedEmpty(TripleStore tripleStore) {
		try {
			return tripleStore.isEmpty();
		} catch (IOException e) {
			logger.warn(
					"Could not tell whether the store is empty; its committers will not wait for the startup adjacency build",
					e);
			// When emptiness cannot be read, committers fall back to not waiting for the startup
			// build.
			return false;
		}
	}

	private static ThreadFactory daemonThreads(String name) {
		AtomicInteger counter = new AtomicInteger();
		return runnable -> {
			// Threads are daemons so they never keep the JVM alive. The counter suffix gives each
			// pool member a distinct name.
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

	MaintenanceState maintenanceState() {
		if (options.memoryRefused()) {
			return MaintenanceState.MEMORY_REFUSED;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		switch (state.phase()) {
		case BUILDING:
			return MaintenanceState.BUILDING;
		case ACTIVE:
			// An ACTIVE phase is reported as CONSOLIDATING while a compaction is in flight.
			return applier.compactionInFlight() ? MaintenanceState.CONSOLIDATING : MaintenanceState.ACTIVE;
		case CONSOLIDATING:
			return MaintenanceState.CONSOLIDATING;
		case DEGRADED_GAP:
			return MaintenanceState.DEGRADED_GAP;
		case MEMORY_REFUSED:
			return MaintenanceState.MEMORY_REFUSED;
		case CLOSED:
			return MaintenanceState.CLOSED;
		// Every other phase, including FAILED, is reported as EMPTY.
		default:
			return MaintenanceState.EMPTY;
		}
	}

	// True while startup scheduling is still running, the applied revision lags the log head or the applier has work,
	// or the applier is neither serving nor closed.
	boolean hasPendingMaintenance() {
		// Running startup scheduling counts as pending even after close or memory refusal, because
		// it is checked first.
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
		// Only DELTA records that carry a pending table are kept, in log order, for revisions
		// after appliedRevision up to toInclusive.
		log.forEachAfter(appliedRevision, toInclusive, record -> {
			if (record.kind() == AdjacencyCommitLog.Kind.DELTA && record.pending()instanceof LmdbDirectAdjacencyCommitDelta.PendingTable table) {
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
		// Statistics come from the overlays when present, otherwise from the base, otherwise
		// empty.
		LmdbAdjacencyPlaneStatistics statistics = overlays != null && overlays.planeStatistics() != null
				? overlays.planeStatistics()
				: base != null ? base.planeStatistics() : LmdbAdjacencyPlaneStatistics.empty();
		LmdbAdjacencyPublishedState.AdjacencyServingState serving;
		// Only a serving applier is published as row-exact. Building, failed and gap states all
		// publish as unavailable.
		switch (state.status()) {
		case SERVING:
			serving = LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT;
			break;
		case CLOSED:
			serving = LmdbAdjacencyPublishedState.AdjacencyServingState.CLOSED;
			break;
		default:
			serving = LmdbAdjacencyPublishedState.AdjacencyServingState.UNAVAILABLE;
			break;
		}
		return new LmdbAdjacencyPublishedState(state.epoch(), base, overlays, pending, state.appliedRevision(),
				state.gapFromRevision(), serving, state.minSnapshotRevision(), statistics);
	}

	LmdbDirectAdjacencyCommitDelta newCommitDelta() {
		return new LmdbDirectAdjacencyCommitDelta(account, options.commitMaxBytes(), storeTxnDirty, captureExecutor,
				null, null, () -> account);
	}

	// No commit listener is registered.
	TripleStore.DirectAdjacencyCommitListener commitListener() {
		return null;
	}

	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta direct) {
		applyCommitted(direct, true);
	}

	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta direct, boolean awaitPublication) {
		if (direct != null) {
			direct.close();
		}
		// Inside an open logical commit batch the wait is deferred to endLogicalCommitBatch.
		if (awaitPublication && logicalCommitBatchDepth.get() == 0) {
			awaitBackingWritePublication();
		}
	}

	void captureBackingWritePublication() {
	}

	// Waits for the current data revision to be published unless a logical commit batch is open.
	void awaitBackingWritePublication() {
		if (logicalCommitBatchDepth.get() == 0) {
			awaitCommitPublication();
		}
	}

	void beginLogicalCommitBatch() {
		// The nesting depth is per thread, so batches on different connections do not affect each
		// other.
		logicalCommitBatchDepth.set(logicalCommitBatchDepth.get() + 1);
	}

	void endLogicalCommitBatch() {
		int depth = logicalCommitBatchDepth.get() - 1;
		// Only the outermost end waits for publication. An unbalanced extra end also clears the
		// depth and waits rather than going negative.
		if (depth <= 0) {
			logicalCommitBatchDepth.remove();
			awaitCommitPublication();
		} else {
			logicalCommitBatchDepth.set(depth);
		}
	}

	private void awaitCommitPublication() {
		// While the scheduler is paused and committers are not told to wait, the commit waits at
		// most 10 seconds for the head to be sealed. It then skips revision publication.
		if (scheduler.isPaused() && !committersWaitWhilePaused) {
			awaitHeadSealed(10, TimeUnit.SECONDS);
			throwIfStrictMaintenanceFailed();
			return;
		}
		if (!closed && options.synchronousMaintenance() && !options.memoryRefused()) {
			// The revision is read at wait time, so it may include commits that landed after this
			// one.
			awaitRevisionPublication(tripleStore.getDataRevision());
		}
		throwIfStrictMaintenanceFailed();
	}

	// Waits until the given revision is published, helping the applier one unit at a time. Returns on close, on a gap
	// at or below the revision, or when the applier is not serving and no startup build is awaited. Warns every 30
	// seconds while still waiting.
	private void awaitRevisionPublication(long revision) {
		long waitStarted = System.nanoTime();
		long warnAt = waitStarted + TimeUnit.SECONDS.toNanos(30);
		try {
			while (true) {
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
				if (closed) {
					return;
				}
				if (state.status() == AdjacencyState.Status.SERVING) {
					// A gap at or below the revision means it will not be published by incremental
					// apply, so waiting would not end.
					if (state.appliedRevision() >= revision || state.gapFromRevision() <= revision) {
						return;
					}
					// Helping comes before sleeping. After a helped unit the loop re-reads state
					// at once.
					if (scheduler.helpOnce()) {
						metrics.recordHelpedUnit();
						continue;
					}
					// The wait is bounded to one second, so close, a new gap or a state change is
					// noticed within that time.
					scheduler.wake();
					if (applier.awaitApplied(revision, 1, TimeUnit.SECONDS)) {
						return;
					}
				} else if (awaitingStartupBuild(state)) {
					// The result is ignored on purpose. The next pass re-reads state and decides
					// again.
					applier.awaitServing(revision, 1, TimeUnit.SECONDS);
				} else {
					return;
				}
				if (System.nanoTime() >= warnAt) {
					warnAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
					logger.warn("Commit at revision {} has waited {} ms for adjacency publication; applier state {}",
							revision, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStarted), state);
				}
			}
		} catch (InterruptedException e) {
			// An interrupt ends the wait without publication and keeps the flag set for the
			// caller.
			Thread.currentThread().interrupt();
		}
	}

	// True while committers are to wait for the startup build: it is building, or it is still empty and a build was
	// requested or startup scheduling is running.
	private boolean awaitingStartupBuild(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state) {
		// deferMaintenanceForInitialImport clears the flag for good, so after an import committers
		// never wait for the startup build, even once maintenance resumes.
		if (!awaitStartupBuild || applier.suspended()) {
			return false;
		}
		switch (state.phase()) {
		case BUILDING:
			return true;
		case EMPTY:
			CompletableFuture<Void> scheduling = startupScheduling;
			// This reads as startupBuildRequested || (scheduling != null && !scheduling.isDone()).
			return startupBuildRequested || scheduling != null && !scheduling.isDone();
		default:
			return false;
		}
	}

	private void throwIfStrictMaintenanceFailed() {
		// Failures are only raised to committers in strict mode. Otherwise maintenance errors
		// leave commits unaffected.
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

	// A closed store admits backing writes without waiting.
	boolean tryBeginBackingWrite() {
		return closed || applier.writeAdmitted();
	}

	void beginConnectionWrite() throws InterruptedException {
		awaitWriteAdmission();
	}

	void endConnectionWrite() {
	}

	// Blocks until the applier admits writes; returns at once when the store is closed.
	void awaitWriteAdmission() throws InterruptedException {
		if (closed || applier.writeAdmitted()) {
			return;
		}
		// admissionWaiters counts only threads that actually block, not those admitted at once.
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

	void requestRebuild() {
		if (closed || options.memoryRefused()) {
			return;
		}
		// The flag is set before the rebuild request, so a committer that sees the EMPTY phase
		// already treats the build as awaited.
		startupBuildRequested = true;
		applier.requestRebuild();
	}

	void scheduleQuiescentRebuild() {
		requestRebuild();
	}

	void reportCorruption(long revision, String reason) {
		if (closed) {
			return;
		}
		applier.reportCorruption(revision, reason);
	}

	void markGap(long fromRevision) {
		reportCorruption(fromRevision, "gap recorded");
	}

	void deferMaintenanceForInitialImport() {
		// The flag is cleared before suspending, so no committer starts waiting on a build that
		// suspension holds back.
		awaitStartupBuild = false;
		applier.suspend();
	}

	void resumeMaintenanceAfterInitialImport() {
		applier.resume();
	}

	// Waits up to the timeout until the current data revision is served. Returns false when closed, refused, on a
	// strict maintenance failure, on timeout, or once the applier has gone idle without serving.
	boolean awaitCurrentRevisionReady(long timeout, TimeUnit unit) throws InterruptedException {
		Objects.requireNonNull(unit, "unit");
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must be non-negative");
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		// A single deadline covers both the startup scheduling wait and the serving loop. For
		// example, a 5 second timeout with 3 seconds spent on scheduling leaves 2 seconds for
		// serving.
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null) {
			try {
				// A failed or cancelled scheduling future counts the same as a timeout: the
				// revision is reported not ready.
				scheduling.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (TimeoutException | ExecutionException | CancellationException unavailable) {
				return false;
			}
		}
		// The revision is sampled once, after scheduling. Later commits are not awaited.
		long revision = tripleStore.getDataRevision();
		while (true) {
			if (options.failOnMaintenanceError() && unexpectedMaintenanceFailure != null) {
				return false;
			}
			long remaining = deadline - System.nanoTime();
			// Polling in slices of at most 100 ms lets close, strict failures and an idle applier
			// end the wait early. A zero or negative remaining time still makes one non-blocking
			// check.
			if (applier.awaitServing(revision, Math.min(Math.max(0, remaining), TimeUnit.MILLISECONDS.toNanos(100)),
					TimeUnit.NANOSECONDS)) {
				// Even when the revision is served, an open write transaction that blocks
				// adjacency makes the result false.
				return !writeTransactionBlocksAdjacency();
			}
			if (remaining <= 0 || closed) {
				return false;
			}
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
			// The wait gives up early only when no progress can come: the applier is idle, with no
			// retry, build or suspension pending.
			if (state.status() != AdjacencyState.Status.SERVING && applier.idle() && !applier.retryPending()
					&& !applier.buildInFlight() && !applier.suspended()) {
				return false;
			}
		}
	}

	// True while the applier is serving or committers wait for the startup build.
	boolean synchronousUpdatesActivated() {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return state.status() == AdjacencyState.Status.SERVING || awaitingStartupBuild(state);
	}

}
