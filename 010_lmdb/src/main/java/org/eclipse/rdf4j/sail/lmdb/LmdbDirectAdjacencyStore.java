/*
 * Keeps an in-memory adjacency index beside the LMDB quad store and answers reads from it whenever
 * it can answer exactly, returning null, -1 or an empty optional otherwise. Each commit stages its
 * changed statements as a delta in the shared commit log. An AdjacencyApplier, run by a single
 * scheduler thread and a two-thread worker pool, builds a paged-CSF base from a snapshot and
 * prepares each sealed delta into an overlay generation through IndexOps, which also merges and
 * folds generations as CompactionPolicy selects. Committers may wait until their revision is
 * published, and writers may wait for admission. Readers acquire a view pinned to a snapshot
 * revision; the open, count and binding methods then look a row up in visible pending tables
 * first, then in overlays from newest to oldest, and finally in the base. Shared state is the
 * applier's published state, the memory account, the metrics, the closed flag and the store
 * transaction flags.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongPredicate;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyCoverage;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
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
	/**
	 * When this property is unset or true, a store transaction that has started but is still clean
	 * may keep reading through adjacency; when it is false, any started transaction keeps reads on
	 * LMDB (see writeTransactionBlocksAdjacency).
	 */
	static final String CLEAN_TXN_READS_PROPERTY = "rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled";
	static final String PARALLEL_ROW_PATH_PROPERTY = "rdf4j.lmdb.directAdjacency.parallelRowPath.enabled";
	static final String SCAN_AGGREGATES_PROPERTY = "rdf4j.lmdb.directAdjacency.scanAggregates.enabled";
	static final String PLANNER_STATS_PROPERTY = "rdf4j.lmdb.directAdjacency.plannerStats.enabled";
	static final String NODE_PREDICATE_SERVE_PROPERTY = "rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled";
	private static final String ARBITRATED_INDEX_PREFIX = "arbitrated-";
	private static final String DIRECT_INDEX_PREFIX = "direct-";
	private static final int MAX_PENDING_TABLES = 64;
	private static final long GAP_RECOVERY_NEVER_ATTEMPTED = Long.MIN_VALUE;
	/**
	 * Process-wide count of bindings served by kernel-capable native views, counted while hot counters are enabled.
	 */
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();
	/**
	 * The part of {@link #KERNEL_VIEWS_SERVED} served as decoded shared partition lookups.
	 */
	static final AtomicLong DECODED_KERNEL_VIEWS_SERVED = new AtomicLong();
	/** The underlying quad store. */
	private final TripleStore tripleStore;
	/**
	 * May be null; coverage resolution then treats every configured predicate as unresolved, the
	 * selected-predicate captures return empty arrays, and the base build gets no literal datatype
	 * lookup.
	 */
	private final ValueStore valueStore;
	/**
	 * Shared with the owning store and set while a store transaction is open;
	 * writeTransactionBlocksAdjacency reads it to decide whether reads must stay on LMDB.
	 */
	private final AtomicBoolean storeTxnStarted;
	/**
	 * Handed to every commit delta this store creates, and read together with the started flag so
	 * that a dirty transaction always keeps reads off adjacency.
	 */
	private final AtomicBoolean storeTxnDirty;
	/** Mode and memory limits from configuration. */
	private final LmdbDirectAdjacencyOptions options;
	/** Memory account for adjacency allocations. */
	private final LmdbAdjacencyMemoryAccount account;

	/**
	 * Externally reported lifecycle. maintenanceState maps the applier phase onto these values,
	 * returns MEMORY_REFUSED from the options before asking the applier, and maps any phase it
	 * does not name to EMPTY.
	 */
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

	/** Hit, miss and fallback counters. */
	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	/**
	 * Arena region size for the base build, chosen in the constructor so that four regions fit
	 * under the effective memory cap.
	 */
	private final long baseArenaRegionBytes;
	/**
	 * Workspace size for delta applies, generation merges, folds and compaction planning; one
	 * eighth of the base region.
	 */
	private final long workspaceRegionBytes;
	/**
	 * The triple store's commit log; the applier compares its head revision with the applied
	 * revision to find unapplied work, and pending tables are read from its DELTA records.
	 */
	private final AdjacencyCommitLog log;
	/**
	 * The single applier thread. It can be paused, and helpOnce lets a committing thread run one
	 * unit of applier work itself.
	 */
	private final ThreadApplierScheduler scheduler;
	private final ExecutorAdjacencyWorkerPool workers;
	/**
	 * Two daemon threads that run prepares, merges and folds for the applier through the worker
	 * pool wrapper.
	 */
	private final ExecutorService workerExecutor;
	/**
	 * Single daemon thread handed to every commit delta; close shuts it down.
	 */
	private final ExecutorService captureExecutor;
	/**
	 * Single daemon thread for optional acceleration tasks; close calls shutdownNow on it, so
	 * queued tasks are dropped.
	 */
	private final ExecutorService accelerationExecutor;
	private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;
	/**
	 * Counts the shadow samples taken with a transaction; shadowSampleDue compares every Nth value
	 * against the configured rate.
	 */
	private final AtomicLong shadowProbes = new AtomicLong();
	/**
	 * Latched once by onNodePredicateInconsistency and cleared when a new base publishes; while
	 * set, nodePredicateServingEnabled returns false.
	 */
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();
	/** Number of active views, reported in the metrics snapshot. */
	private final AtomicLong activeViews = new AtomicLong();
	/**
	 * Holds the first unexpected maintenance failure when failOnMaintenanceError is on; acquire
	 * and commit publication waits then throw, and awaitCurrentRevisionReady returns false.
	 */
	private volatile Throwable unexpectedMaintenanceFailure;
	/**
	 * True when the store opened empty and memory was not refused, so commits also wait for the
	 * startup build. It is cleared when a build fails, when maintenance is deferred for an initial
	 * import, and when a new base publishes.
	 */
	private volatile boolean awaitStartupBuild;
	// When on, small sealed deltas are prepared inline instead of being queued.
	private volatile boolean inlineSmallPrepares = true;
	/**
	 * Sealed deltas up to 16 KiB are prepared inline when inlineSmallPrepares is on (see
	 * IndexOps.prepareInline).
	 */
	private static final long INLINE_PREPARE_MAX_BYTES = 16L * 1024L;
	// When on, several delta records may be coalesced into one preparation.
	private volatile boolean coalescePrepares = true;

	/**
	 * Upper bound in bytes that IndexOps reports to the applier for one coalesced preparation.
	 */
	private static final long COALESCE_MAX_BYTES = 1024L * 1024L;
	/**
	 * Set by requestRebuild; while the applier is still in the EMPTY phase it keeps
	 * awaitingStartupBuild true, so committers keep waiting for the requested build.
	 */
	private volatile boolean startupBuildRequested;
	/**
	 * Per-thread nesting depth of logical commit batches. Publication waits are skipped while it
	 * is above zero and are done once when the outermost batch ends.
	 */
	private final ThreadLocal<Integer> logicalCommitBatchDepth = ThreadLocal.withInitial(() -> 0);
	/**
	 * Failure injected into the next builds; injectedBuildFailuresLeft counts how many builds
	 * still throw it.
	 */
	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();
	/**
	 * One-shot failures: acquire and prepare take them with getAndSet(null), so each is thrown
	 * only once.
	 */
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();
	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();
	/**
	 * Number of threads currently blocked in awaitWriteAdmission.
	 */
	private final AtomicInteger admissionWaiters = new AtomicInteger();
	/**
	 * When false, committers do not wait for application while the scheduler is paused; they only
	 * wait for the head records to seal.
	 */
	private volatile boolean committersWaitWhilePaused;
	/**
	 * Future that schedules the startup build; while it is not done, hasPendingMaintenance reports
	 * pending work, and awaitCurrentRevisionReady waits on it first.
	 */
	private volatile CompletableFuture<Void> startupScheduling;
	/**
	 * Set once by close. Most entry points check it and decline, return early or serve a fallback.
	 */
	private volatile boolean closed;

	/**
	 * Creates a dirty flag of its own instead of taking the caller's; the commit deltas created
	 * here share that flag, so it still blocks reads once a delta marks it dirty.
	 */
	LmdbDirectAdjacencyStore(TripleStore tripleStore, ValueStore valueStore, AtomicBoolean storeTxnStarted,
			LmdbDirectAdjacencyOptions options) {
		this(tripleStore, valueStore, storeTxnStarted, new AtomicBoolean(), options);
	}

	/**
	 * The order matters: the account and region sizes exist before any delta capture is
	 * registered, and the applier gets its committer-help hook before start is called.
	 */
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
		// Worked example with a 1 GiB cap: 4 × 1 GiB is over the cap, so the region halves to 512
		// MiB, then to 256 MiB, where 4 × 256 MiB equals the cap and the loop stops. A 256 MiB cap
		// ends at 64 MiB.
		while (region > 1024L * 1024L && region * 4L > options.effectiveMaxBytes()) {
			region >>>= 1;
		}
		this.baseArenaRegionBytes = region;
		// One eighth of the region with a 64 KiB floor: a 256 MiB region gives a 32 MiB workspace,
		// and a 64 MiB region gives 8 MiB.
		this.workspaceRegionBytes = Math.max(64L * 1024L, region >>> 3);
		this.log = tripleStore.adjacencyCommitLog();
		this.scheduler = new ThreadApplierScheduler("lmdb-direct-adjacency-applier");
		// Worker threads are daemons named with a running suffix, so they never keep the JVM alive
		// on their own.
		this.workerExecutor = Executors.newFixedThreadPool(2, daemonThreads("lmdb-direct-adjacency-worker"));
		this.workers = new ExecutorAdjacencyWorkerPool(workerExecutor);
		this.captureExecutor = Executors
				.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-capture"));
		this.accelerationExecutor = Executors
				.newSingleThreadExecutor(daemonThreads("lmdb-direct-adjacency-acceleration"));
		// With memory refused, no capture delta is registered with the triple store, so commits
		// stage nothing for adjacency.
		if (!options.memoryRefused()) {
			// each commit's really changed statements are staged in the log as a delta for the applier
			tripleStore.captureAdjacencyDeltas(newCommitDelta());
		}
		// The applier receives the backlog byte limit and the retry delay for failed builds from
		// the options.
		this.applier = new AdjacencyApplier<>(log, new IndexOps(), new CompactionPolicy(), workers,
				scheduler, options.backlogMaxBytes(), options.buildRetryMillis());
		// Runs on a committing thread once its record is handled. It returns true only after that
		// thread ran one applier unit itself, which is possible only under synchronous
		// maintenance, outside any logical commit batch, with the scheduler unpaused and the
		// applier serving.
		applier.confirmedRecordHandledOnCommitter(() -> {
			if (options.synchronousMaintenance() && !options.memoryRefused() && !closed && logicalCommitBatchDepth.get() == 0 && !scheduler.isPaused()
					&& applierState().status() == AdjacencyState.Status.SERVING
					&& scheduler.helpOnce()) {
				metrics.recordHelpedUnit();
				return true;
			}
			return false;
		});
		// The literal is the 256 MiB minimum cap; below it adjacency stays off and every read uses
		// LMDB.
		if (options.memoryRefused()) {
			logger.warn("Direct adjacency stays unavailable: the effective memory cap {} bytes is below "
					+ "the {}-byte minimum; the store remains fully usable through LMDB",
					options.effectiveMaxBytes(), 268435456L);
		}
		// Only an empty store makes committers wait for the startup build, so the first commits
		// are published through adjacency.
		awaitStartupBuild = !options.memoryRefused() && openedEmpty(tripleStore);
		// Started last, after the capture registration and the committer hook are in place.
		applier.start();
	}

	/**
	 * Whether the store's backing file opens with no committed statements.
	 */
	private static boolean openedEmpty(TripleStore tripleStore) {
		// An IOException is logged and counts as not empty, so committers then do not wait for the
		// startup build.
		try {
			return tripleStore.isEmpty();
		} catch (IOException e) {
			logger.warn("Could not tell whether the store is empty; its committers will not wait for the "
					+ "startup adjacency build", e);
			return false;
		}
	}

	/**
	 * Each factory has its own counter, so thread names run -1, -2, and so on per executor.
	 */
	private static ThreadFactory daemonThreads(String name) {
		AtomicInteger counter = new AtomicInteger();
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

	MaintenanceState maintenanceState() {
		// The options are checked first because a refused store never gets a meaningful applier
		// state. ACTIVE shows as CONSOLIDATING while a compaction is in flight.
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
		// Startup scheduling is checked before the closed flag, so a store that closes while the
		// scheduling future is still running reports pending work until that future completes.
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null && !scheduling.isDone()) {
			return true;
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		// While serving, work is pending if the log head is past the applied revision or the
		// applier still has queued work; in any other status, it is pending unless the applier is
		// closed.
		if (state.status() == AdjacencyState.Status.SERVING) {
			return state.appliedRevision() < log.headRevision() || applier.hasWork();
		}
		return state.status() != AdjacencyState.Status.CLOSED;
	}

	/**
	 * Records the future that schedules the startup build.
	 */
	void setStartupScheduling(CompletableFuture<Void> scheduling) {
		// Rejects null; the future is read by hasPendingMaintenance, awaitingStartupBuild and
		// awaitCurrentRevisionReady.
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
		// Projects the current state with the pending tables of every logged revision after the
		// applied one up to the head.
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return project(state, pendingTablesAbove(state.appliedRevision(), log.headRevision()));
	}

	AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> applierStateForTest() {
		return applierState();
	}

	/**
	 * Collects the PendingTable payloads of DELTA records after appliedRevision up to toInclusive,
	 * in log order; records of other kinds or with other payloads are skipped.
	 */
	private LmdbDirectAdjacencyCommitDelta.PendingTable[] pendingTablesAbove(long appliedRevision, long toInclusive) {
		List<LmdbDirectAdjacencyCommitDelta.PendingTable> pending = new ArrayList<>();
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
		// Statistics come from the overlays when they carry any, else from the base, else an empty
		// set, so a state with no base still projects.
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		LmdbAdjacencyPlaneStatistics statistics = overlays != null && overlays.planeStatistics() != null
				? overlays.planeStatistics()
				: base != null ? base.planeStatistics() : LmdbAdjacencyPlaneStatistics.empty();
		// Only a SERVING applier projects as ROW_EXACT; every status other than SERVING and CLOSED
		// projects as UNAVAILABLE.
		LmdbAdjacencyPublishedState.AdjacencyServingState serving = switch (state.status()) {
			case SERVING -> LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT;
			case CLOSED -> LmdbAdjacencyPublishedState.AdjacencyServingState.CLOSED;
			default -> LmdbAdjacencyPublishedState.AdjacencyServingState.UNAVAILABLE;
		};
		return new LmdbAdjacencyPublishedState(state.epoch(), base, overlays, pending, state.appliedRevision(),
				state.gapFromRevision(), serving, state.minSnapshotRevision(), statistics);
	}

	LmdbDirectAdjacencyCommitDelta newCommitDelta() {
		// Each commit delta shares the account, per-commit byte limit, dirty flag and capture
		// thread of this store.
		return new LmdbDirectAdjacencyCommitDelta(account, options.commitMaxBytes(), storeTxnDirty,
				captureExecutor, null, null, () -> account);
	}

	TripleStore.DirectAdjacencyCommitListener commitListener() {
		// Always null; no separate commit listener is registered through this method.
		return null;
	}

	/**
	 * Releases a sealed delta and, outside a logical commit batch, waits for the commit's publication.
	 */
	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
		applyCommitted(sealed, true);
	}

	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, boolean awaitPublication) {
		// The sealed delta is closed before any wait, and a null delta just skips to the wait.
		if (sealed != null) {
			sealed.close();
		}
		// Inside a logical commit batch the wait is left to endLogicalCommitBatch.
		if (awaitPublication && logicalCommitBatchDepth.get() == 0) {
			awaitBackingWritePublication();
		}
	}

	/**
	 * Has an empty body.
	 */
	void captureBackingWritePublication() {
	}

	void awaitBackingWritePublication() {
		// Waits only outside a logical commit batch.
		if (logicalCommitBatchDepth.get() == 0) {
			awaitCommitPublication();
		}
	}

	void beginLogicalCommitBatch() {
		// Nested batches only count up; the publication wait happens when the outermost batch
		// ends.
		logicalCommitBatchDepth.set(logicalCommitBatchDepth.get() + 1);
	}

	void endLogicalCommitBatch() {
		// Example: begin, begin, end leaves depth 1 without waiting; the final end drops to 0,
		// removes the thread-local and waits. An unmatched end also drops to 0 or below and waits.
		int depth = logicalCommitBatchDepth.get() - 1;
		if (depth <= 0) {
			logicalCommitBatchDepth.remove();
			awaitCommitPublication();
		} else {
			logicalCommitBatchDepth.set(depth);
		}
	}

	private void awaitCommitPublication() {
		// While the scheduler is paused and committers are not asked to wait, the commit waits at
		// most 10 s for the unapplied records to seal, not for them to be applied.
		if (scheduler.isPaused() && !committersWaitWhilePaused) {
			awaitHeadSealed(10L, TimeUnit.SECONDS);
			throwIfStrictMaintenanceFailed();
			return;
		}
		// Otherwise only synchronous maintenance on an open, non-refused store waits for the
		// current data revision to be published.
		if (!closed && options.synchronousMaintenance() && !options.memoryRefused()) {
			awaitRevisionPublication(tripleStore.getDataRevision());
		}
		// Under failOnMaintenanceError a remembered or FAILED maintenance failure surfaces to the
		// committer here.
		throwIfStrictMaintenanceFailed();
	}

	private void awaitRevisionPublication(long revision) {
		// Loops until the revision is published or the wait is given up. Each pass either helps
		// the applier with one unit, wakes it and waits up to one second, or waits one second for
		// the startup build; a warning is logged every 30 s.
		long waitStarted = System.nanoTime();
		long warnAt = waitStarted + TimeUnit.SECONDS.toNanos(30L);
		try {
			for (;;) {
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
				// Closing ends the wait at once.
				if (closed) {
					return;
				}
				if (state.status() == AdjacencyState.Status.SERVING) {
					// A gap recorded at or before the revision is treated as nothing further to
					// wait for.
					if (state.appliedRevision() >= revision || state.gapFromRevision() <= revision) {
						return;
					}
					// helpOnce runs one applier unit on this thread; after it succeeds, the state
					// is read again without blocking.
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
			// An interrupt ends the wait early with the thread's interrupt flag restored; no
			// exception reaches the committer.
			Thread.currentThread().interrupt();
		}
	}

	/** Whether commits should wait for the startup build to publish. */
	private boolean awaitingStartupBuild(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state) {
		// A suspended applier, or a store that has stopped waiting for its startup build, never
		// makes commits wait.
		if (!awaitStartupBuild || applier.suspended()) {
			return false;
		}
		return switch (state.phase()) {
			case BUILDING -> true;
			// In EMPTY the build has not started yet, so commits wait only if one was requested or
			// the startup scheduling is still running.
			case EMPTY -> {
				CompletableFuture<Void> scheduling = startupScheduling;
				yield startupBuildRequested || scheduling != null && !scheduling.isDone();
			}
			default -> false;
		};
	}

	private void throwIfStrictMaintenanceFailed() {
		// Without failOnMaintenanceError, failures only degrade acceleration and nothing is
		// thrown.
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

	boolean tryBeginBackingWrite() {
		// After close, writes are always admitted, so the store stays writable.
		return closed || applier.writeAdmitted();
	}

	void beginConnectionWrite() throws InterruptedException {
		awaitWriteAdmission();
	}

	void endConnectionWrite() {
	}

	/**
	 * Returns at once when closed or already admitted; otherwise blocks in the applier and counts
	 * itself in admissionWaiters for the duration, decrementing even if the wait throws.
	 */
	void awaitWriteAdmission() throws InterruptedException {
		if (closed) {
			return;
		}
		if (applier.writeAdmitted()) {
			return;
		}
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
		// startupBuildRequested is set before the applier request, so awaitingStartupBuild already
		// sees it while the applier is still EMPTY.
		if (closed || options.memoryRefused()) {
			return;
		}
		startupBuildRequested = true;
		applier.requestRebuild();
	}

	/**
	 * Requests a rebuild; see {@link #requestRebuild()}.
	 */
	void scheduleQuiescentRebuild() {
		// Performs the same call as requestRebuild.
		requestRebuild();
	}

	void reportCorruption(long revision, String reason) {
		// After close, corruption reports are ignored.
		if (closed) {
			return;
		}
		applier.reportCorruption(revision, reason);
	}

	void markGap(long fromRevision) {
		// A gap is reported as corruption from that revision.
		reportCorruption(fromRevision, "gap recorded");
	}

	void deferMaintenanceForInitialImport() {
		// Clears the startup-build wait so import commits do not block on a build, then suspends
		// the applier; resuming does not set the flag again.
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
		// Waits on the startup scheduling future first and returns false if that future fails, is
		// cancelled or runs past the deadline.
		java.util.Objects.requireNonNull(unit, "unit");
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must be non-negative");
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null) {
			try {
				scheduling.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (TimeoutException | ExecutionException | CancellationException unavailable) {
				return false;
			}
		}
		// The target is the data revision when the wait begins; commits that arrive later are not
		// waited for.
		long revision = tripleStore.getDataRevision();
		for (;;) {
			if (options.failOnMaintenanceError() && unexpectedMaintenanceFailure != null) {
				return false;
			}
			long remaining = deadline - System.nanoTime();
			// Each wait is capped at 100 ms so the stop conditions below are checked again
			// regularly. Example: with 350 ms left, the waits are 100, 100, 100 and 50 ms.
			if (applier.awaitServing(revision, Math.min(Math.max(0L, remaining),
					TimeUnit.MILLISECONDS.toNanos(100L)), TimeUnit.NANOSECONDS)) {
				// Serving the revision still counts as not ready when the current store
				// transaction keeps reads off adjacency.
				return !writeTransactionBlocksAdjacency();
			}
			if (remaining <= 0 || closed) {
				return false;
			}
			// Not serving and nothing in flight or pending that could make it serve: stop waiting.
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
			// Gives up early only when the applier is idle with no retry, build or suspension that
			// could still make it serve.
			if (state.status() != AdjacencyState.Status.SERVING
					&& applier.idle() && !applier.retryPending() && !applier.buildInFlight() && !applier.suspended()) {
				return false;
			}
		}
	}

	/** Whether commits wait for adjacency publication. */
	boolean synchronousUpdatesActivated() {
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		// Commits wait for publication while the applier serves, or while the startup build is
		// awaited.
		return state.status() == AdjacencyState.Status.SERVING || awaitingStartupBuild(state);
	}

	int queuedCommitCount() {
		if (closed) {
			return 0;
		}
		// The log head minus the applied revision, floored at zero; after close it is 0.
		return (int) Math.max(0L, log.headRevision() - applierState().appliedRevision());
	}

	long backlogBytes() {
		// Bytes of log records not yet applied.
		return log.unappliedBytes();
	}

	long lastCutoverNanos() {
		// These three cutover metrics always report zero.
		return 0L;
	}

	long lastCutoverRevisions() {
		return 0L;
	}

	int lastCutoverQueuedCommits() {
		return 0;
	}

	String publicationDiagnostics() {
		// Lists every log record from the floor to the head along with the applier state and build
		// counters, for logging while a commit waits for publication.
		StringBuilder records = new StringBuilder();
		log.forEachAfter(log.floorRevision(), log.headRevision(), record -> records.append(' ').append(record));
		return " applier=" + applierState()
				+ ", logHead=" + log.headRevision()
				+ ", logFloor=" + log.floorRevision()
				+ ", unappliedBytes=" + log.unappliedBytes()
				+ ", buildsStarted=" + snapshotMetrics().buildsStarted
				+ ", buildsCompleted=" + snapshotMetrics().buildsCompleted
				+ ", records=[" + records + " ]";
	}

    // ==================== test hooks ====================

    boolean buildNowForTest() {
        // A paused scheduler is resumed for the build and paused again in the finally block, so a
        // paused test keeps its pause.
        if (closed || options.memoryRefused()) {
            return false;
        }
        final boolean paused = scheduler.isPaused();
        if (paused) {
            scheduler.resume();
        }
        try {
            applier.requestRebuild();
            // Reports success only if the applier is serving after the wait and after the applier
            // and workers are idle.
            final boolean serving = awaitServingOrSettled(120L, TimeUnit.SECONDS);
            awaitApplierIdleForTest(120L, TimeUnit.SECONDS);
            return serving && applierState().status() == AdjacencyState.Status.SERVING;
        } catch (final InterruptedException e) {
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

    private boolean awaitServingOrSettled(final long timeout, final TimeUnit unit) throws InterruptedException {
        // Polls the applier in 10 ms slices. When the applier and workers are idle, one last 1 ms
        // check decides, because nothing is left running that could still publish.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        final long revision = tripleStore.getDataRevision();
        while (true) {
            if (applier.awaitServing(revision, 10, TimeUnit.MILLISECONDS)) {
                return true;
            }
            if (applier.idle() && awaitWorkersIdleForTest(1, TimeUnit.MILLISECONDS)) {
                return applier.awaitServing(revision, 1, TimeUnit.MILLISECONDS);
            }
            if (System.nanoTime() > deadline) {
                return false;
            }
        }
    }

    void pauseApplierForTest(final boolean paused) {
        // Resuming also waits up to 30 s for the log head to be applied.
        if (paused) {
            scheduler.pause();
        } else {
            scheduler.resume();
            awaitHeadAppliedForTest(30, TimeUnit.SECONDS);
        }
    }

    private boolean awaitHeadSealed(final long timeout, final TimeUnit unit) {
        // Spin-waits until every record after the applied revision up to the head is sealed. A
        // record that is already gone from the log counts as sealed. Returns the last sealed
        // result on deadline or close.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (true) {
            boolean sealed = true;
            final long head = log.headRevision();
            for (long revision = applierState().appliedRevision() + 1; revision <= head; revision++) {
                final AdjacencyCommitLog.Record record = log.record(revision);
                if (record != null && !record.sealed()) {
                    sealed = false;
                    break;
                }
            }
            if (sealed || closed || System.nanoTime() > deadline) {
                return sealed;
            }
            Thread.onSpinWait();
        }
    }

    boolean awaitHeadSealedForTest(final long timeout, final TimeUnit unit) {
        return awaitHeadSealed(timeout, unit);
    }

    boolean awaitHeadAppliedForTest(final long timeout, final TimeUnit unit) {
        // After close, returns false without waiting.
        if (closed) {
            return false;
        }
        try {
            return applier.awaitApplied(log.headRevision(), timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean stepApplierForTest() {
        // Runs one applier step while paused.
        return scheduler.stepWhilePaused();
    }

    boolean awaitApplierIdleForTest(final long timeout, final TimeUnit unit) {
        // Spin-waits until the applier is idle and the workers were idle within a 1 ms check;
        // returns false once the deadline passes.
        final long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!applier.idle() || !awaitWorkersIdleForTest(1, TimeUnit.MILLISECONDS)) {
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

    void inlineSmallPreparesForTest(final boolean inline) {
        // Switches inline preparation of small sealed deltas (see IndexOps.prepareInline).
        inlineSmallPrepares = inline;
    }

    void coalescePreparesForTest(final boolean coalesce) {
        // Switches coalescing of several delta records into one preparation.
        coalescePrepares = coalesce;
    }

    /**
     * Merges generations {@code from} to {@code toInclusive} of the current overlays and returns the result without
     * applying it.
     */
    PreparedApply mergeForTest(final int from, final int toInclusive) throws Exception {
        // Runs IndexOps.merge directly on the published state; the caller owns the returned
        // PreparedApply and must close it.
        final AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
        return new IndexOps().merge(state.base(), state.overlays(), from, toInclusive);
    }

    boolean prepareInFlightForTest() {
        return applier.prepareInFlight();
    }

    boolean awaitWorkersIdleForTest(final long timeout, final TimeUnit unit) {
        // An interrupt returns false with the interrupt flag restored.
        try {
            return workers.awaitIdle(timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    boolean awaitServingForTest(final long timeout, final TimeUnit unit) {
        try {
            return applier.awaitServing(tripleStore.getDataRevision(), timeout, unit);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Waits until the head revision is applied and the applier and workers are idle. */
    void awaitCommitCleanupForTest() {
        // Waits for idleness before and after applying the head, so cleanup scheduled by the
        // application itself has finished too.
        try {
            awaitApplierIdleForTest(60, TimeUnit.SECONDS);
            applier.awaitApplied(log.headRevision(), 60, TimeUnit.SECONDS);
            awaitApplierIdleForTest(60, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void awaitCompactionForTest() {
        // Only waits for applier and worker idleness; it requests no compaction itself.
        awaitApplierIdleForTest(60, TimeUnit.SECONDS);
    }

    boolean compactionInFlightForTest() {
        return applier.compactionInFlight();
    }

    void injectBuildFailureForTest(final RuntimeException failure, final int times) {
        // The failure is dropped at once when times is 0 or less; build clears it after the last
        // counted use.
        injectedBuildFailuresLeft.set(times);
        injectedBuildFailure.set(times > 0 ? failure : null);
    }

    void injectPrepareFailureForTest(final RuntimeException failure) {
        // One-shot: the next prepare takes the failure and clears it.
        injectedPrepareFailure.set(failure);
    }

    void injectAcquireFailureForTest(final RuntimeException failure) {
        // One-shot: the next exact acquire takes the failure and clears it, then closes its
        // acquisition.
        injectedAcquireFailure.set(failure);
    }

    int admissionWaitersForTest() {
        return admissionWaiters.get();
    }

    void committersWaitWhilePausedForTest(final boolean wait) {
        // Chooses whether committers wait for application or only for sealing while the scheduler
        // is paused (see awaitCommitPublication).
        committersWaitWhilePaused = wait;
    }

    /** Requests a fold without waiting for it. */
    void requestFoldForTest() {
        // Returns without waiting for the fold.
        applier.requestFold();
    }

    void requestCompactionForTest() {
        // Requests a compaction, then waits for the applier and workers to go idle.
        applier.requestCompaction();
        awaitCompactionForTest();
    }

    void consolidateNowForTest() {
        applier.requestFold();
        awaitCompactionForTest();
    }

    void consolidatePrefixNowForTest(final int prefixCount) {
        // Folds only the first prefixCount overlay generations into the base.
        applier.requestFold(prefixCount);
        awaitCompactionForTest();
    }

    /** Current queued-commit depth. */
    int queuedCommitsForTest() {
        return queuedCommitCount();
    }

    /** Whether synchronous updates are activated. */
    boolean synchronousUpdatesActivatedForTest() {
        return synchronousUpdatesActivated();
    }

    void awaitAdaptiveAccelerationForTest() {
        // The acceleration executor has one thread, so once this empty task has run, every task
        // queued before it has finished or failed.
        try {
            accelerationExecutor.submit(() -> {
            }).get(60, TimeUnit.SECONDS);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (final ExecutionException | TimeoutException | RejectedExecutionException e) {
            // Acceleration is optional; failures, timeouts and shutdown are ignored.
        }
    }

    private void scheduleAdaptiveAcceleration(final Runnable acceleration) {
        // Skips scheduling after close, and the task checks closed again when it runs. Its
        // failures are logged and swallowed, and a shut-down executor rejects the task silently.
        if (closed) {
            return;
        }
        try {
            accelerationExecutor.execute(() -> {
                if (closed) {
                    return;
                }
                try {
                    acceleration.run();
                } catch (final RuntimeException | Error failure) {
                    logger.warn("Optional direct-adjacency acceleration failed; retaining the exact packed path",
                            failure);
                }
            });
        } catch (final RejectedExecutionException e) {
            // Executor shut down; acceleration is optional.
        }
    }

    /** A prepared apply; closing it releases the resources it still owns. */
    static final class PreparedApply implements AutoCloseable {
        /**
         * Null when the sealed delta was empty; append then republishes the current overlays
         * unchanged.
         */
        final LmdbAdjacencyDeltaGeneration generation; // may be null
        /**
         * The catalog that the generation refers to; it is owned and released here only if
         * ownsContextCatalog is true.
         */
        final LmdbAdjacencyContextCatalog contextCatalog;
        /**
         * True when preparation produced a new context catalog rather than reusing the one
         * inherited from the overlays or base.
         */
        final boolean ownsContextCatalog;
        /**
         * Extra selected predicate ids in ascending unsigned order, carried into the overlay set
         * that this apply produces.
         */
        final long[] extraSelected;
        final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate;
        final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats;
        final LmdbAdjacencyPlaneStatistics baseStatistics;
        /**
         * Set only by merge: the overlay set with the merged range already replaced, which
         * replaceRange takes over.
         */
        LmdbAdjacencyOverlaySet replacedOverlays;
        /**
         * Generation count of the overlays the merge was prepared against; replaceRange appends
         * any generation published after that point.
         */
        int premiseGenerationCount;
        /**
         * Once set, close does nothing, which makes close safe to call more than once.
         */
        private boolean transferred;

        PreparedApply(final LmdbAdjacencyDeltaGeneration generation,
                final LmdbAdjacencyContextCatalog contextCatalog, final boolean ownsContextCatalog,
                final long[] extraSelected,
                final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate,
                final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats,
                final LmdbAdjacencyPlaneStatistics baseStatistics) {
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
            // Releases the replaced overlays, the generation and an owned context catalog, each at
            // most once. append and replaceRange call close after taking their own references.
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
            if (ownsContextCatalog) {
                contextCatalog.release();
            }
            transferred = true;
        }
    }

    // ==================== adapters ====================

    private final class CompactionPolicy
            implements AdjacencyCompactionPolicy<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

        /**
         * The same candidate instance is passed to every plan call of this policy.
         */
        private final LmdbAdjacencyTieredCompactionPolicy.Candidate candidate = new LmdbAdjacencyTieredCompactionPolicy.Candidate();

        @Override
        public AdjacencyCompactionPlan select(final LmdbInMemoryAdjacencyIndex base,
                final LmdbAdjacencyOverlaySet overlays, final AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex,
                        LmdbAdjacencyOverlaySet, PreparedApply> ops) {
            // Without a published base or any overlays there is nothing to compact.
            if (base == null || overlays == null) {
                return AdjacencyCompactionPlan.none();
            }
            final LmdbAdjacencyArenaCatalog catalog = base.arenaCatalog();
            // The tiered policy is told whether the base catalog has room for one more source and
            // whether it lacks room for two, as well as the workspace size, base retained bytes
            // and whether the overlay-to-base shape favours a fold.
            return LmdbAdjacencyTieredCompactionPolicy.plan(overlays, options.maxDeltaGenerations(), candidate,
                    catalog.hasSourceCapacityFor(1), !catalog.hasSourceCapacityFor(2), workspaceRegionBytes,
                    base.retainedBytes(),
                    LmdbAdjacencyTieredCompactionPolicy.shouldFoldForShape(overlays.liveLogicalBytes(),
                            base.incidenceCount()));
        }
    }

    @FunctionalInterface
    private interface MergedRowConsumer {
        void accept(LmdbAdjacencyDeltaGeneration source, int generationIndex, int rowIndex);
    }

    /** Merges generations {@code [from, to)} into one delta generation; for equal rows the newest one wins. */
    private LmdbAdjacencyDeltaGeneration mergeGenerationRange(final LmdbInMemoryAdjacencyIndex base,
            final LmdbAdjacencyOverlaySet overlays, final int from, final int to) {
        // Builds the merged generation in two passes over the same merged rows. The first pass
        // sizes the output arena, the account is charged for the arena and metadata, and the
        // second pass writes every row. Rows whose source shares the base's source registry are
        // kept by reference through a persistent singleton node; all others are copied into the
        // new arena.
        final LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
        final LmdbAdjacencyArenaCatalog baseCatalog = base.arenaCatalog();
        final LmdbAdjacencySourceRegistry targetRegistry = baseCatalog.sourceRegistry();
        final LmdbAdjacencyArenaSizingPlan sizingPlan = new LmdbAdjacencyArenaSizingPlan(
                workspaceRegionBytes);
        final int[] rowCount = { 0 };
        final List<LmdbAdjacencyRunCodec.SourceSlice> retainedSources = new ArrayList<>();
        forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
            // incrementExact throws instead of wrapping when the row count passes
            // Integer.MAX_VALUE.
            rowCount[0] = Math.incrementExact(rowCount[0]);
            // Tombstones take a row slot but no arena bytes; the second pass leaves their run
            // reference at 0.
            if (!source.tombstoneAt(rowIndex)) {
                final LmdbAdjacencyRunCodec.SourceSlice retainedSource = LmdbAdjacencyRunCodec.wholePersistentSource(
                        source.catalog(), contexts, source.handleAt(rowIndex));
                // Same-registry sources are recorded in merge order, so the second pass can
                // consume them by position.
                if (source.catalog().sourceRegistry() == targetRegistry) {
                    retainedSources.add(retainedSource);
                    sizingPlan.allocate(
                            LmdbAdjacencyRunCodec.persistentNodeBytes(1), Long.BYTES);
                } else {
                    LmdbAdjacencyRunCodec.planEncodedCopy(source.catalog(), contexts,
                            source.handleAt(rowIndex), sizingPlan);
                }
            }
        });
        // Once sealed, the plan's capacity is the exact arena size the second pass must produce.
        sizingPlan.seal();
        final long nativeBytes = sizingPlan.capacityBytes();
        final long metadataBytes = LmdbAdjacencyDeltaGeneration.modeledJavaBytes(rowCount[0]);
        // The native and metadata reservations are charged separately; if the second is refused,
        // the first is closed before throwing, so a refusal holds no memory.
        final LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
                LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, nativeBytes);
        if (nativeCharge == null) {
            throw new LmdbAdjacencyMemoryRefusedException(
                    "delta compaction output reservation of " + nativeBytes + " bytes refused");
        }
        final LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
                LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, metadataBytes);
        if (metadataCharge == null) {
            nativeCharge.close();
            throw new LmdbAdjacencyMemoryRefusedException(
                    "delta compaction metadata reservation of " + metadataBytes + " bytes refused");
        }
        LmdbAdjacencyArena arena = null;
        LmdbAdjacencyDeltaArenaOwner arenaOwner = null;
        LmdbAdjacencyArenaCatalog catalog = null;
        // Becomes true just before the generation constructor runs; from then on, the finally
        // block leaves the catalog and arena owner to the generation.
        boolean constructorOwnsResources = false;
        try {
            arena = new LmdbAdjacencyArena(sizingPlan);
            // The native charge moves to the arena owner, so the arena memory stays accounted for
            // as long as that owner lives.
            arenaOwner = new LmdbAdjacencyDeltaArenaOwner(arena, nativeCharge.transfer());
            catalog = LmdbAdjacencyArenaCatalog.composed(baseCatalog, arenaOwner, retainedSources);
            final long[] keys = new long[rowCount[0]];
            final byte[] planes = new byte[rowCount[0]];
            final long[] predicates = new long[rowCount[0]];
            final long[] runRefs = new long[rowCount[0]];
            final int[] output = { 0 };
            final int[] retained = { 0 };
            final LmdbAdjacencyArena outputArena = arena;
            final LmdbAdjacencyArenaCatalog outputCatalog = catalog;
            forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
                // Both passes walk the same generations in the same order, so output positions
                // line up with the rowCount sized arrays.
                final int target = output[0]++;
                keys[target] = source.rowKeyAt(rowIndex);
                planes[target] = (byte) source.rowPlaneAt(rowIndex);
                predicates[target] = source.rowPredicateAt(rowIndex);
                if (!source.tombstoneAt(rowIndex)) {
                    if (source.catalog().sourceRegistry() != targetRegistry) {
                        runRefs[target] = LmdbAdjacencyRunCodec.writeEncodedCopy(source.catalog(), contexts,
                                source.handleAt(rowIndex), outputArena).rootRef;
                    } else {
                        // retained[0] walks retainedSources in the order the first pass appended
                        // them, which is the same row order.
                        final LmdbAdjacencyRunCodec.SourceSlice retainedSource = retainedSources.get(retained[0]++);
                        final LmdbAdjacencyRunCodec.PersistentChild child = new LmdbAdjacencyRunCodec.PersistentChild(
                                retainedSource.firstNeighbor, retainedSource.firstContext, retainedSource.count,
                                retainedSource.sourceOrdinal, retainedSource.sourceId, retainedSource.sourceRef,
                                retainedSource.kind);
                        final int level = LmdbAdjacencyRunCodec.persistentSingletonLevel(retainedSource);
                        runRefs[target] = LmdbAdjacencyRunCodec.writePersistentSingletonNode(outputArena,
                                outputCatalog.sourceRegistry(), level, child,
                                LmdbAdjacencyRunCodec.contextsPresent(retainedSource),
                                LmdbAdjacencyRunCodec.orderedIntegerDomain(retainedSource));
                    }
                }
            });
            // A mismatch between the planned and written sizes is an internal error, not a memory
            // refusal.
            if (arena.capacityBytes() != nativeBytes) {
                throw new IllegalStateException("delta compaction planned " + nativeBytes
                        + " native bytes but wrote " + arena.capacityBytes());
            }
            // The compaction weight is the saturating sum of the merged generations' weights.
            long weight = 0;
            for (int i = from; i < to; i++) {
                weight = saturatingAdd(weight, overlays.generation(i).compactionWeightBytes());
            }
            final LmdbAdjacencyMemoryAccount.Charge generationMetadataCharge = metadataCharge.transfer();
            constructorOwnsResources = true;
            // The merged generation carries the revision of the newest generation in the range and
            // covers back to the first revision of the oldest.
            final LmdbAdjacencyDeltaGeneration merged = new LmdbAdjacencyDeltaGeneration(
                    overlays.generation(to - 1).revision(), arenaOwner, catalog, generationMetadataCharge,
                    weight, keys, planes, predicates, runRefs);
            merged.coversFrom(overlays.generation(from).firstRevision());
            return merged;
        } finally {
            // The charges are closed on every path. If anything failed before the constructor took
            // ownership, the catalog and the arena owner, or the bare arena when no owner exists
            // yet, are closed too.
            nativeCharge.close();
            metadataCharge.close();
            if (!constructorOwnsResources) {
                if (catalog != null) {
                    catalog.close();
                }
                if (arenaOwner != null) {
                    arenaOwner.close();
                } else if (arena != null) {
                    arena.close();
                }
            }
        }
    }

    /**
     * K-way merge over the sorted rows of generations {@code [from, to)}: each distinct row is passed once to the
     * consumer, taken from the newest generation that holds it.
     */
    private static void forEachMergedRow(final LmdbAdjacencyOverlaySet overlays, final int from, final int to,
            final MergedRowConsumer consumer) {
        // Builds a min-heap of generation-local indexes keyed by each generation's current row;
        // among equal rows, the higher index, which is the newer generation, wins. Worked example:
        // g0 holds rows k1, k2 and g1 holds k2, k3. Then k1 is emitted from g0, k2 from g1 while
        // g0's k2 is skipped, and k3 from g1.
        final int count = to - from;
        final LmdbAdjacencyDeltaGeneration[] all = overlays.generationsSnapshot();
        final LmdbAdjacencyDeltaGeneration[] sources = Arrays.copyOfRange(all, from, to);
        final int[] positions = new int[count];
        final int[] heap = new int[count];
        int size = 0;
        // Empty generations never enter the heap.
        for (int local = 0; local < count; local++) {
            if (sources[local].rowCount() > 0) {
                heap[size++] = local;
                siftUp(heap, size - 1, sources, positions);
            }
        }
        while (size > 0) {
            final int newest = heap[0];
            final int newestRow = positions[newest];
            final long key = sources[newest].rowKeyAt(newestRow);
            final int plane = sources[newest].rowPlaneAt(newestRow);
            final long predicate = sources[newest].rowPredicateAt(newestRow);
            // The winning row's key, plane and predicate are saved before advancing, because
            // advancing changes what the heap's top points at.
            size = advanceTop(heap, size, sources, positions);
            // Pops every older copy of the same row so that each row is emitted once.
            while (size > 0) {
                final int top = heap[0];
                final int position = positions[top];
                if (sources[top].rowKeyAt(position) != key
                        || sources[top].rowPlaneAt(position) != plane
                        || sources[top].rowPredicateAt(position) != predicate) {
                    break;
                }
                size = advanceTop(heap, size, sources, positions);
            }
            // The consumer gets the absolute generation index and the row index saved before the
            // advance.
            consumer.accept(sources[newest], from + newest, newestRow);
        }
    }

    private static int advanceTop(final int[] heap, int size, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        final int top = heap[0];
        positions[top]++;
        if (positions[top] >= sources[top].rowCount()) {
            heap[0] = heap[--size];
        }
        if (size > 0) {
            siftDown(heap, 0, size, sources, positions);
        }
        return size;
    }

    private static boolean heapBefore(final int a, final int b, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        // Rows compare by unsigned key, then plane, then unsigned predicate; ties go to the higher
        // generation index.
        final int pa = positions[a];
        final int pb = positions[b];
        final int cmp = compareRow(sources[a].rowKeyAt(pa), sources[a].rowPlaneAt(pa),
                sources[a].rowPredicateAt(pa), sources[b].rowKeyAt(pb),
                sources[b].rowPlaneAt(pb), sources[b].rowPredicateAt(pb));
        return cmp != 0 ? cmp < 0 : a > b; // newest generation first among equal rows
    }

    private static void siftUp(final int[] heap, int index, final LmdbAdjacencyDeltaGeneration[] sources,
            final int[] positions) {
        final int value = heap[index];
        while (index > 0) {
            final int parent = (index - 1) >>> 1;
            if (!heapBefore(value, heap[parent], sources, positions)) {
                break;
            }
            heap[index] = heap[parent];
            index = parent;
        }
        heap[index] = value;
    }

    private static void siftDown(final int[] heap, int index, final int size,
            final LmdbAdjacencyDeltaGeneration[] sources, final int[] positions) {
        final int value = heap[index];
        while (true) {
            final int left = 2 * index + 1;
            if (left >= size) {
                break;
            }
            final int right = left + 1;
            final int child = right < size && heapBefore(heap[right], heap[left], sources, positions) ? right : left;
            if (!heapBefore(heap[child], value, sources, positions)) {
                break;
            }
            heap[index] = heap[child];
            index = child;
        }
        heap[index] = value;
    }

    private static int compareRow(final long aKey, final int aPlane, final long aPredicate, final long bKey,
            final int bPlane, final long bPredicate) {
        int cmp = Long.compareUnsigned(aKey, bKey);
        if (cmp != 0) {
            return cmp;
        }
        cmp = Integer.compare(aPlane, bPlane);
        if (cmp != 0) {
            return cmp;
        }
        return Long.compareUnsigned(aPredicate, bPredicate);
    }

	private static long saturatingAdd(long left, long right) {
		// Caps at Long.MAX_VALUE instead of wrapping: (MAX − 1) + 5 gives MAX.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private void rememberUnexpectedMaintenanceFailure(Throwable failure) {
		// Only the first failure is kept, and only under failOnMaintenanceError. Gaps,
		// classification gaps, invalidated or unavailable builds, map resize conflicts and memory
		// refusals are ignored here.
		if (!options.failOnMaintenanceError() || failure instanceof AdjacencyGapException
				|| failure instanceof AdjacencyClassificationGapException
				|| failure instanceof LmdbAdjacencyBuildInvalidatedException
				|| failure instanceof LmdbSailStore.MapResizeConflictException
				|| failure instanceof LmdbAdjacencyBuildUnavailableException
				|| failure instanceof LmdbAdjacencyMemoryRefusedException
				|| unexpectedMaintenanceFailure != null) {
			return;
		}
		unexpectedMaintenanceFailure = failure;
	}

	/**
	 * Thrown when a revision first captures a selected predicate that the base domain already contains.
	 */
	static final class AdjacencyClassificationGapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * The message names the revision and the raw predicate id.
		 */
		AdjacencyClassificationGapException(long revision, long predicate) {
			super("revision " + revision + " first captures selected predicate " + predicate
					+ " that the base domain already contains; absence cannot be proven");
		}
	}

	private final class IndexOps
			implements AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

		@Override
		public Candidate<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> build(AdjacencyRetentionHold hold)
				throws Exception {
			metrics.recordBuildStarted();
			long baseRevision;
			LmdbInMemoryAdjacencyIndex workingBase;
			LmdbAdjacencyOverlaySet workingOverlays = null;
			long applied;
			try {
				try (LmdbAdjacencyBuildTxnFamily source = new LmdbAdjacencyBuildTxnFamily(tripleStore,
						options.buildThreads())) {
					// The snapshot revision becomes the base revision, and replay starts right
					// after it.
					baseRevision = source.snapshotRevision();
					// The hold is narrowed to the base revision; the replay below expects every
					// later record to still be in the log and throws if one has vanished.
					hold.narrowTo(baseRevision);
					LmdbAdjacencyCoverage baseCoverage = resolveCoverage();

					account.beginProgressLogging();
					logger.info("Creating in-memory adjacency structures: format=paged-csf, snapshotRevision={}, {}",
							baseRevision, account.memoryUsageSummary());
					// Builder inputs are the snapshot source, coverage, account, region sizes,
					// thread count, metrics, node predicate options and, when a value store
					// exists, its literal datatype lookup.
					workingBase = LmdbPagedCsfBaseBuilder.build(source, baseCoverage, account, baseArenaRegionBytes,
							workspaceRegionBytes, options.buildThreads(), metrics, nodePredicateOptions(),
							valueStore == null
									? ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE
									: valueStore::literalDatatypeIds);
				}
			} catch (Exception | Error failure) {
				awaitStartupBuild = false;
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			try {
				RuntimeException injected = injectedBuildFailure.get();
				// getAndUpdate returns the count before the decrement, so a count of 2 fails two
				// builds, and the failure is cleared when the count reaches 0.
				if (injected != null && injectedBuildFailuresLeft.getAndUpdate(
						left -> Math.max(0, left - 1)) > 0) {
					if (injectedBuildFailuresLeft.get() == 0) {
						injectedBuildFailure.set(null);
					}
					throw injected;
				}
				applied = baseRevision;
				// Replay the sealed records after the base revision on top of the base.
				for (long revision = baseRevision + 1; revision <= log.headRevision(); revision++) {
					AdjacencyCommitLog.Record record = log.record(revision);
					if (record == null) {
						throw new IllegalStateException(
								"commit log record " + revision + " vanished under a hold");
					}
					if (record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
						// An overflowed record carries no rows, so the base cannot catch up
						// through it and the build fails with a gap.
						throw new AdjacencyGapException(revision);
					}
					if (!record.sealed()) {
						// An unsealed record cannot be replayed past; the candidate ends here.
						break;
					}
					if (record.kind() == AdjacencyCommitLog.Kind.DELTA) {
						PreparedApply prepared = prepare(record, workingBase, workingOverlays);
						// append takes its own references, so the previous working set is released
						// here to avoid leaking one reference per record.
						LmdbAdjacencyOverlaySet next = append(workingOverlays, prepared);
						if (workingOverlays != null) {
							workingOverlays.release();
						}
						workingOverlays = next;
					}
					// Records of other kinds still advance the replayed-through frontier.
					applied = revision;
				}
			} catch (Exception | Error failure) {
				awaitStartupBuild = false;
				if (workingOverlays != null) {
					workingOverlays.release();
				}
				workingBase.close();
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			metrics.recordBuildCompleted();
			logger.info(
					"Built in-memory adjacency structures: format=paged-csf, snapshotRevision={}, replayedThrough={}, {}",
					baseRevision, applied, account.memoryUsageSummary());
			// The candidate carries the base, the overlays (null when nothing was replayed), the
			// snapshot revision and the revision replayed through.
			return new Candidate<>(workingBase, workingOverlays, baseRevision, applied);
		}

		@Override
		public boolean prepareInline(long sealedBytes) {
			// Example: a 10 KiB sealed delta is prepared inline, while a 20 KiB one goes to the
			// workers.
			return inlineSmallPrepares && sealedBytes <= INLINE_PREPARE_MAX_BYTES;
		}

		@Override
		public boolean coalesces() {
			return coalescePrepares;
		}

		@Override
		public long coalesceMaxBytes() {
			return COALESCE_MAX_BYTES;
		}

		@Override
		public PreparedApply prepare(List<AdjacencyCommitLog.Record> records,
				LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays) {
			// Each record must still carry its sealed delta; a record whose rows were released
			// fails the preparation.
			List<LmdbDirectAdjacencyCommitDelta.SealedDirectDelta> deltas = new ArrayList<>(
					records.size());
			for (AdjacencyCommitLog.Record record : records) {
				if (!(record.rows() instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed)) {
					throw new IllegalStateException(
							"rows of revision " + record.revision() + " are no longer available");
				}
				deltas.add(sealed);
			}
			long start = System.nanoTime();
			try {
				RuntimeException injected = injectedPrepareFailure.getAndSet(null);
				if (injected != null) {
					throw injected;
				}
				// The deltas are coalesced into one and prepared once, so several revisions
				// produce one overlay generation.
				LmdbDirectAdjacencyCommitDelta.SealedDirectDelta coalesced =
						LmdbDirectAdjacencyCommitDelta.SealedDirectDelta.coalesce(deltas);
				// A delta that captured coverage at commit time supplies its own resolved
				// predicate ids; otherwise they are resolved now from the value store.
				long[] resolved = coalesced.hasCapturedCoverage() ? coalesced.resolvedSelectedPredicates()
						: captureResolvedSelectedPredicates(base);
				PreparedApply prepared = prepareApply(coalesced, base, overlays, resolved);
				// The prepared generation covers every revision from the first record on.
				if (prepared.generation != null) {
					prepared.generation.coversFrom(records.get(0).revision());
				}
				// Preparation time is recorded even when it fails.
				metrics.recordCoalescedPreparation(records.size());
				return prepared;
			} catch (RuntimeException | Error failure) {
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			} finally {
				metrics.recordPreparation(Math.max(0L, System.nanoTime() - start));
			}
		}

		@Override
		public boolean splitsSnapshot(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
			// Answers whether the overlay set splits the given snapshot revision.
			return overlays.splitsSnapshot(snapshotRevision);
		}

		@Override
		public boolean prefixIdentical(LmdbAdjacencyOverlaySet premise, LmdbAdjacencyOverlaySet current, int count) {
			// The same instance is always identical. Otherwise the first count generations must be
			// the same objects, and a set with fewer than count generations never matches.
			if (premise == current) {
				return true;
			}
			LmdbAdjacencyDeltaGeneration[] a = premise.generationsSnapshot();
			LmdbAdjacencyDeltaGeneration[] b = current.generationsSnapshot();
			if (a.length < count || b.length < count) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				// Generations are compared by identity.
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}

		@Override
		public PreparedApply prepare(AdjacencyCommitLog.Record record, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			// A record without a sealed delta cannot be prepared and fails with an
			// IllegalStateException.
			if (record.rows() instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
				long start = System.nanoTime();
				try {
					RuntimeException injected = injectedPrepareFailure.getAndSet(null);
					if (injected != null) {
						throw injected;
					}
					// The selected predicates are resolved as in the list overload, but the
					// generation's coverage is not widened, since it comes from one record.
					long[] resolved = sealed.hasCapturedCoverage() ? sealed.resolvedSelectedPredicates()
							: captureResolvedSelectedPredicates(base);
					return prepareApply(sealed, base, overlays, resolved);
				} catch (RuntimeException | Error failure) {
					rememberUnexpectedMaintenanceFailure(failure);
					throw failure;
				} finally {
					metrics.recordPreparation(Math.max(0L, System.nanoTime() - start));
				}
			}
			throw new IllegalStateException(
					"rows of revision " + record.revision() + " are no longer available");
		}

		@Override
		public LmdbAdjacencyOverlaySet emptyOverlays(LmdbInMemoryAdjacencyIndex base) {
			// An empty overlay set is represented by null.
			return null;
		}

		@Override
		public LmdbAdjacencyOverlaySet append(LmdbAdjacencyOverlaySet overlays, PreparedApply generation) {
			// The returned set always holds a reference owned by the caller, even when the
			// generation is null and the same overlays are returned. The context catalog is
			// retained before a new set is built and released again if building fails.
			long start = System.nanoTime();
			try {
				if (generation.generation == null) {
					if (overlays != null) {
						overlays.retain();
					}
					return overlays;
				}
				generation.contextCatalog.retain();
				LmdbAdjacencyOverlaySet appended;
				try {
					if (overlays == null) {
						// The first generation is retained explicitly, and the new set's
						// statistics start from the base statistics plus this update.
						generation.generation.retain();
						appended = new LmdbAdjacencyOverlaySet(
								new LmdbAdjacencyDeltaGeneration[] { generation.generation },
								generation.contextCatalog, generation.extraSelected,
								generation.generation.logicalBytes(),
								generation.baseStatistics.with(generation.planeStatisticsUpdate));
					} else {
						long logicalBytes = overlays.liveLogicalBytesAfterAppend(generation.generation);
						// Falls back to the base statistics when the overlays carry none, so the
						// update is always applied to a full statistics set.
						LmdbAdjacencyPlaneStatistics statistics = overlays.planeStatistics() == null
								? generation.baseStatistics
								: overlays.planeStatistics();
						appended = overlays.appendRetained(generation.generation, generation.contextCatalog,
								generation.extraSelected, logicalBytes, statistics.with(
										generation.planeStatisticsUpdate));
					}
				} catch (RuntimeException | Error failure) {
					generation.contextCatalog.release();
					throw failure;
				}
				// Once a new catalog is owned by a published overlay set, its memory is moved from
				// the DELTA kind to JAVA_METADATA.
				if (generation.ownsContextCatalog) {
					generation.contextCatalog.reclassifyOwned(
							LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
							LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				}
				metrics.recordStructuralRewrite(generation.structuralStats);
				return appended;
			} finally {
				// Closing the PreparedApply releases the references taken during preparation; the
				// overlay set keeps those taken here.
				generation.close();
				metrics.recordPublication(Math.max(0L, System.nanoTime() - start));
			}
		}

		@Override
		public int generationCount(LmdbAdjacencyOverlaySet overlays) {
			return overlays == null ? 0 : overlays.generationCount();
		}

		@Override
		public Object generationIdentity(LmdbAdjacencyOverlaySet overlays, int index) {
			return overlays.generation(index);
		}

		@Override
		public long generationRevisionAt(LmdbAdjacencyOverlaySet overlays, int index) {
			return overlays.generation(index).revision();
		}

		@Override
		public PreparedApply merge(LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, int from,
				int toInclusive) {
			// Sums the retained bytes of the inclusive range for the merge metric, then merges the
			// generations from `from` up to and including toInclusive. The overlay set with the
			// range replaced is built right away and stored in the result along with the premise
			// generation count.
			long mergeStart = System.nanoTime();
			long inputBytes = 0L;
			for (int i = from; i <= toInclusive; i++) {
				inputBytes = saturatingAdd(inputBytes, overlays.generation(i).retainedBytes());
			}
			try {
				LmdbAdjacencyDeltaGeneration merged = mergeGenerationRange(base, overlays, from,
						toInclusive + 1);
				metrics.recordDeltaMerge(inputBytes, merged.retainedBytes());
				PreparedApply prepared = new PreparedApply(merged, overlays.contextCatalog(), false,
						overlays.extraSelectedSnapshot(), null, null, null);
				try {
					// If the replaced set cannot be built, the merged generation is released
					// through close before rethrowing.
					prepared.replacedOverlays = replacedRange(overlays, from, toInclusive, merged);
					prepared.premiseGenerationCount = overlays.generationCount();
				} catch (RuntimeException | Error failure) {
					prepared.close();
					throw failure;
				}
				return prepared;
			} catch (RuntimeException | Error failure) {
				// Memory refusals are expected, so they are not remembered as maintenance
				// failures.
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					// A memory refusal is not recorded as an unexpected maintenance failure.
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - mergeStart));
			}
		}

		@Override
		public LmdbAdjacencyOverlaySet replaceRange(LmdbAdjacencyOverlaySet current, int from, int toInclusive,
				PreparedApply replacement) {
			// Without a precomputed replacement the range is replaced now. Otherwise the
			// precomputed set is taken over, and generations published after the merge premise are
			// appended. Example: the premise had 5 generations and 0..2 were merged into one,
			// giving 3; current now has 7, so generations 5 and 6 are appended, giving 5.
			LmdbAdjacencyOverlaySet generation = replacement.replacedOverlays;
			if (generation == null) {
				try {
					return replacedRange(current, from, toInclusive, replacement.generation);
				} finally {
					replacement.close();
				}
			}
			// The field is cleared before close, so close does not release the set that is being
			// taken over.
			replacement.replacedOverlays = null;
			replacement.close();
			int currentCount = current.generationCount();
			try {
				for (int i = replacement.premiseGenerationCount; i < currentCount; i++) {
					LmdbAdjacencyDeltaGeneration source = current.generation(i);
					// Only the last append takes the current set's live byte count and statistics;
					// intermediate appends estimate bytes and keep the previous statistics.
					boolean lastSource = i == currentCount - 1;
					LmdbAdjacencyContextCatalog contexts = current.contextCatalog();
					contexts.retain();
					LmdbAdjacencyOverlaySet next;
					try {
						next = generation.appendRetained(source, contexts, current.extraSelectedSnapshot(),
								lastSource ? current.liveLogicalBytes()
										: generation.liveLogicalBytesAfterAppend(source),
								lastSource ? current.planeStatistics()
										: generation.planeStatistics());
					} catch (RuntimeException | Error failure) {
						contexts.release();
						throw failure;
					}
					// Each intermediate set is released once its successor exists, so only the
					// final set's reference is handed back to the caller.
					generation.release();
					generation = next;
				}
				return generation;
			} catch (RuntimeException | Error failure) {
				generation.release();
				throw failure;
			}
		}

		private LmdbAdjacencyOverlaySet replacedRange(LmdbAdjacencyOverlaySet current, int from, int toInclusive,
				LmdbAdjacencyDeltaGeneration merged) {
			// Example: 6 generations with from 1 and toInclusive 3 remove 3 and leave [g0, merged,
			// g4, g5]. Every element, the merged one included, is retained for the new set and
			// released again if building fails.
			LmdbAdjacencyDeltaGeneration[] old = current.generationsSnapshot();
			int removed = toInclusive - from + 1;
			LmdbAdjacencyDeltaGeneration[] generation = new LmdbAdjacencyDeltaGeneration[old.length - removed + 1];
			System.arraycopy(old, 0, generation, 0, from);
			generation[from] = merged;
			System.arraycopy(old, toInclusive + 1, generation, from + 1, old.length - toInclusive - 1);
			for (LmdbAdjacencyDeltaGeneration part : generation) {
				part.retain();
			}
			LmdbAdjacencyContextCatalog catalog = current.contextCatalog();
			catalog.retain();
			try {
				return current.withReplacedRange(generation, from, toInclusive, catalog,
						current.extraSelectedSnapshot(), current.liveLogicalBytes(),
						current.planeStatistics());
			} catch (RuntimeException | Error failure) {
				catalog.release();
				for (LmdbAdjacencyDeltaGeneration part : generation) {
					part.release();
				}
				throw failure;
			}
		}

		@Override
		public AdjacencyIndexOps.Fold<LmdbInMemoryAdjacencyIndex> fold(LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays, int prefixCount) {
			// Folds either all overlay generations or a retained prefix of them into a new
			// paged-CSF base. It builds a row-exact published state whose applied revision is the
			// last folded generation's revision, with no gap, then consolidates it and returns the
			// new base and that revision. The prefix set is released on every path.
			long start = System.nanoTime();
			LmdbAdjacencyOverlaySet input = overlays;
			boolean ownsPrefix = false;
			if (prefixCount < overlays.generationCount()) {
				input = prefixOf(overlays, prefixCount);
				ownsPrefix = true;
			}
			try {
				// The state is an internal input to the consolidator: epoch 0, no pending tables,
				// and the base revision as the minimum snapshot.
				LmdbAdjacencyPublishedState state = new LmdbAdjacencyPublishedState(0L, base, input, null,
						input.generation(prefixCount - 1).revision(), Long.MAX_VALUE,
						LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT, base.baseRevision(),
						input.planeStatistics());
				LmdbPagedCsfConsolidator.Result result = LmdbPagedCsfConsolidator.consolidate(state,
						account, workspaceRegionBytes);
				metrics.recordBaseFold(input.retainedBytes(), result.base().retainedBytes());
				logger.debug(
						"Folded {} overlay generations / {} rows into paged CSF: {} shared shards, {} replaced,"
								+ " {} newly allocated native bytes",
						result.foldedGenerationCount(), result.foldedRowCount(),
						result.rewrite().sharedShardCount(), result.rewrite().replacedShardCount(),
						result.rewrite().allocatedNativeBytes());
				return new Fold<>(result.base(), input.generation(prefixCount - 1).revision());
			} catch (RuntimeException | Error failure) {
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				if (ownsPrefix) {
					input.release();
				}
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - start));
			}
		}

		@Override
		public LmdbAdjacencyOverlaySet removePrefix(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] current = overlays.generationsSnapshot();
			// Removing every generation gives null, the empty overlay representation. Otherwise
			// the remaining suffix is retained into a new set that shares the context catalog.
			if (count >= current.length) {
				return null;
			}
			LmdbAdjacencyDeltaGeneration[] suffix = Arrays.copyOfRange(current, count, current.length);
			for (LmdbAdjacencyDeltaGeneration generation : suffix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(suffix, contexts, overlays.extraSelectedSnapshot(),
						-1L, overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : suffix) {
					generation.release();
				}
				throw failure;
			}
		}

		private LmdbAdjacencyOverlaySet prefixOf(LmdbAdjacencyOverlaySet overlays, int count) {
			// Copies the first count generations and retains each one along with the context
			// catalog; on failure all of them are released again.
			LmdbAdjacencyDeltaGeneration[] prefix = Arrays.copyOf(overlays.generationsSnapshot(), count);
			for (LmdbAdjacencyDeltaGeneration generation : prefix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(prefix, contexts, overlays.extraSelectedSnapshot(),
						-1L, overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : prefix) {
					generation.release();
				}
				throw failure;
			}
		}

		@Override
		public boolean buildInvalidated(Throwable failure) {
			return failure instanceof LmdbAdjacencyBuildInvalidatedException
					|| failure instanceof LmdbSailStore.MapResizeConflictException;
		}

		@Override
		public boolean buildUnavailable(Throwable failure) {
			return failure instanceof LmdbAdjacencyBuildUnavailableException;
		}

		@Override
		public boolean transientRefusal(Throwable failure) {
			return failure instanceof LmdbAdjacencyMemoryRefusedException;
		}

		@Override
		public boolean rebuildOnRefusedCompaction(LmdbAdjacencyOverlaySet overlays) {
			return overlays.generationCount() >= Math.multiplyExact(2,
					options.maxDeltaGenerations());
		}

		@Override
		public boolean secondBaseFits(LmdbInMemoryAdjacencyIndex currentBase) {
			// Checks whether another base as large as the current one (base and node-predicate
			// memory) fits beside everything charged now. Example: with a 1000-byte cap, 700
			// charged and a 300-byte base, it fits; a 301-byte base does not.
			long currentBaseBytes = account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE)
					+ account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE)
					+ account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA);
			return account.totalChargedBytes() + currentBaseBytes <= account.maxBytes();
		}

		@Override
		public void retainBase(LmdbInMemoryAdjacencyIndex base) {
			base.retain();
		}

		@Override
		public void releaseBase(LmdbInMemoryAdjacencyIndex base) {
			// Releasing a base closes this reference to it.
			base.close();
		}

		@Override
		public void retainOverlays(LmdbAdjacencyOverlaySet overlays) {
			if (overlays != null) {
				overlays.retain();
			}
		}

		@Override
		public void releaseOverlays(LmdbAdjacencyOverlaySet overlays) {
			if (overlays != null) {
				overlays.release();
			}
		}

		@Override
		public void releaseGeneration(PreparedApply prepared) {
			prepared.close();
		}

		@Override
		public void beforePublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				AdjacencyIndexOps.Transition transition) {
			LmdbAdjacencyGenerationTransition generations = toGenerationTransition(transition);
			generations.validate(previous, next);
			generations.activateAdditions(next);
		}

		@Override
		public void afterPublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				AdjacencyIndexOps.Transition transition) {
			toGenerationTransition(transition).deactivateRemovals(previous);
		}

		@Override
		public void published(
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> previous,
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> next) {
			LmdbInMemoryAdjacencyIndex base = next.base();
			// Only a newly published base clears the node-predicate inconsistency latch and the
			// startup-build wait, and logs the publication.
			if (base != null && base != previous.base()) {
				nodePredicateInconsistent.set(false);
				awaitStartupBuild = false;
				logger.info(
						"Published in-memory adjacency structures: format=paged-csf, snapshotRevision={}, "
								+ "appliedRevision={}, {}",
						base.baseRevision(), next.appliedRevision(), account.memoryUsageSummary());
			}
		}

		private LmdbAdjacencyGenerationTransition toGenerationTransition(
				AdjacencyIndexOps.Transition transition) {
			// A negative prefix count marks a transition that leaves the generations unchanged.
			if (transition.prefixCount() < 0) {
				return LmdbAdjacencyGenerationTransition.noChange();
			}
			return LmdbAdjacencyGenerationTransition.rangeReplacement(transition.prefixCount(),
					transition.removedCount(), transition.addedCount());
		}
	}

	private PreparedApply prepareApply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, long[] resolvedSelected) {
		LmdbAdjacencyDeltaGeneration generation = null;
		// The context catalog is inherited from the overlays, or from the base when there are
		// none. An empty delta yields a PreparedApply with no generation. On failure, the
		// generation and any newly owned catalog are released.
		LmdbAdjacencyContextCatalog inheritedCatalog = overlays == null
				? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyContextCatalog contextCatalog = inheritedCatalog;
		boolean ownsContextCatalog = false;
		// Without overlays, no extra predicates are selected yet.
		long[] extraSelected = overlays == null ? new long[0] : overlays.extraSelectedSnapshot();
		LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate = null;
		LmdbAdjacencyDeltaApplier.StructuralStats structuralStats = LmdbAdjacencyDeltaApplier.StructuralStats.EMPTY;
		try {
			if (!sealed.isEmpty()) {
				// First widens the extra selected set with captured predicates, then applies the
				// delta with a coverage test that includes them.
				long[] mergedExtra = classifySelected(extraSelected, sealed, base, resolvedSelected);
				LongPredicate covered = coveredPredicate(base, mergedExtra);
				LmdbAdjacencyDeltaApplier.Result result = LmdbAdjacencyDeltaApplier.apply(sealed, base,
						contextCatalog, previousRows(base, overlays), covered, mergedExtra, account,
						workspaceRegionBytes, options.supernodeEdges(), options.supernodeChunkEdges(),
						options.supernodeTargetBytes(), LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
						LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				generation = result.generation;
				contextCatalog = result.contextCatalog;
				// The applier returns a different catalog only when it added contexts, and then
				// this PreparedApply owns it.
				ownsContextCatalog = contextCatalog != inheritedCatalog;
				extraSelected = result.extraSelectedAfter;
				planeStatisticsUpdate = result.planeStatisticsUpdate;
				structuralStats = result.structuralStats;
			}
			return new PreparedApply(generation, contextCatalog, ownsContextCatalog, extraSelected,
					planeStatisticsUpdate, structuralStats, base.planeStatistics());
		} catch (RuntimeException | Error failure) {
			if (generation != null) {
				generation.release();
			}
			if (ownsContextCatalog) {
				contextCatalog.release();
			}
			throw failure;
		}
	}

	private LongPredicate coveredPredicate(LmdbInMemoryAdjacencyIndex base, long[] extraSelected) {
		// Full coverage accepts every predicate. Otherwise a predicate must be covered by the base
		// or be an extra selected id, found by binary search in unsigned order.
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull()) {
			return rawId -> true;
		}
		return rawId -> coverage.covers(rawId) || unsignedContains(extraSelected, rawId);
	}

	private long[] classifySelected(long[] extraSelected,
			LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, LmdbInMemoryAdjacencyIndex base,
			long[] resolvedSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		// Full coverage or no resolved ids leaves the extra set unchanged.
		if (coverage.isFull() || resolvedSelected.length == 0) {
			return extraSelected;
		}

		long[] merged = extraSelected;
		for (long id : resolvedSelected) {
			// Skips ids that are non-positive, already covered by the base or already extra.
			if (id == -1L || id <= 0 || coverage.covers(id)
					|| unsignedContains(merged, id)) {
				continue;
			}
			boolean captured = false;
			// A selected predicate becomes extra only when one of this delta's events uses it.
			for (int i = 0; i < sealed.eventCount && !captured; i++) {
				captured = sealed.predicates[i] == id;
			}
			if (captured) {
				if (base.predicateCatalog().ordinalForRaw(id) >= 0) {
					// The base already knows this predicate although it was not covered, so its absence there
					// cannot be trusted.
					throw new AdjacencyClassificationGapException(sealed.revision(), id);
				}
				// Example: extras [7] and resolved [5, 9] with only 9 in the delta's events, and a
				// base that does not know 9, give [7, 9]; 5 stays out until a delta uses it.
				long[] extended = Arrays.copyOf(merged, merged.length + 1);
				extended[merged.length] = id;
				sortUnsigned(extended);
				merged = extended;
			}
		}
		return merged;
	}

	private long[] captureResolvedSelectedPredicates(LmdbInMemoryAdjacencyIndex base) {
		// Resolves, through the value store, the configured IRIs that were still unresolved when
		// the base was built. IRIs without an id, or whose lookup throws an IOException, are
		// skipped. Returns ids in ascending unsigned order, and an empty array without a base,
		// without a value store or under full coverage.
		if (base == null) {
			return new long[0];
		}
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || coverage.unresolvedConfiguredIris().isEmpty() || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[coverage.unresolvedConfiguredIris().size()];
		int count = 0;
		for (IRI iri : coverage.unresolvedConfiguredIris()) {
			try {
				long id = valueStore.getId(iri);
				if (id != -1L && id > 0) {
					resolved[count++] = id;
				}
			} catch (IOException ignored) {
			}
		}
		resolved = Arrays.copyOf(resolved, count);
		sortUnsigned(resolved);
		return resolved;
	}

	long[] captureCommitCoverageMetadata() {
		// Resolves every configured selected predicate the same way as
		// captureResolvedSelectedPredicates; under full coverage, or without a value store, the
		// result is an empty array.
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[options.selectedPredicates().size()];
		int count = 0;
		for (IRI iri : options.selectedPredicates()) {
			try {
				long id = valueStore.getId(iri);
				if (id != -1L && id > 0) {
					resolved[count++] = id;
				}
			} catch (IOException ignored) {
			}
		}
		resolved = Arrays.copyOf(resolved, count);
		sortUnsigned(resolved);
		return resolved;
	}

	private static boolean unsignedContains(long[] sorted, long value) {
		// Binary search in unsigned order; the array must be sorted by sortUnsigned.
		int low = 0;
		int high = sorted.length - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int cmp = Long.compareUnsigned(sorted[mid], value);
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

	private static void sortUnsigned(long[] values) {
		// Flipping the sign bit maps unsigned order onto signed order. Example: [−1, 1] becomes
		// [MAX, MIN + 1], sorts to [MIN + 1, MAX] and flips back to [1, −1], where 1 precedes
		// 0xFFFF_FFFF_FFFF_FFFF.
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] ^ Long.MIN_VALUE;
		}
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++) {
			values[i] = values[i] ^ Long.MIN_VALUE;
		}
	}

	private LmdbAdjacencyDeltaApplier.PreviousRows previousRows(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays) {
		// The returned lookup finds a row's current run, newest overlay first, then the base,
		// reusing one overlay search and one base search context on every call. A tombstone, a
		// missing row or an uncovered plane gives null.
		LmdbAdjacencyOverlaySet.LatestRowLookup overlaySearch = new LmdbAdjacencyOverlaySet.LatestRowLookup();
		LmdbAdjacencyContextCatalog overlayContexts = overlays == null
				? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyLookupContext baseSearch = new LmdbAdjacencyLookupContext();
		return (rawKey, plane, rawPredicateId) -> {
			if (overlays != null && overlays.generationCount() > 0
					&& overlays.findLatest(rawKey, plane, rawPredicateId, overlaySearch)) {
				LmdbAdjacencyDeltaGeneration generation = overlaySearch.generation();
				if (generation.tombstoneAt(overlaySearch.rowIndex())) {
					return null;
				}
				return new LmdbAdjacencyDeltaApplier.OldRun(generation.catalog(), overlayContexts,
						generation.handleAt(overlaySearch.rowIndex()));
			}

			long handle = base.findRun(rawKey, plane, rawPredicateId, baseSearch);
			// -1: no run in the base, -2: plane not covered by the base
			if (handle == -1L || handle == -2L) {
				return null;
			}
			return new LmdbAdjacencyDeltaApplier.OldRun(base.arenaCatalog(), base.contextCatalog(), handle);
		};
	}

	private LmdbAdjacencyCoverage resolveCoverage() throws IOException {
		// Full coverage unless SELECTED is configured. Selected IRIs without a positive id stay
		// unresolved, so later deltas can resolve them through captureResolvedSelectedPredicates.
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED) {
			return LmdbAdjacencyCoverage.full();
		}
		List<Long> resolved = new ArrayList<>();
		List<IRI> unresolved = new ArrayList<>();
		for (IRI predicate : options.selectedPredicates()) {
			long id = valueStore == null ? -1L : valueStore.getId(predicate);
			if (id == -1L || id <= 0) {
				unresolved.add(predicate);
			} else {
				resolved.add(id);
			}
		}
		long[] ids = new long[resolved.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = resolved.get(i);
		}
		sortUnsigned(ids);
		return LmdbAdjacencyCoverage.selected(ids, Set.copyOf(unresolved));
	}

	@Override
	public void close() {
		// Close runs once: the flag is set first so other entry points decline, and the scheduler
		// is resumed before the applier closes, so a paused scheduler is not left paused during
		// shutdown.
		if (closed) {
			return;
		}
		closed = true;
		scheduler.resume();
		applier.close();
		captureExecutor.shutdown();
		accelerationExecutor.shutdownNow();
	}

	@Override
	public LmdbAdjacencyReadView acquire(long snapshotRevision) {
		// Acquires with lifetime id 0.
		return acquire(snapshotRevision, 0);
	}

	LmdbAdjacencyReadView acquire(long snapshotRevision, long lifetimeId) {
		// Declines in a fixed order: a strict maintenance failure throws, then closed, memory
		// refused, a blocking write transaction and a non-exact acquisition each produce a
		// fallback view with its reason. An exact view counts in activeViews until onViewClosed
		// runs.
		throwIfStrictMaintenanceFailed();
		if (closed) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.DISABLED, lifetimeId);
		}
		if (options.memoryRefused()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.MEMORY_REFUSED, lifetimeId);
		}
		if (writeTransactionBlocksAdjacency()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES,
					lifetimeId);
		}
		AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition = applier
				.acquire(snapshotRevision);
		if (!acquisition.exact()) {
			return fallback(snapshotRevision, acquisition.reason(), lifetimeId);
		}
		try {
			// The acquisition's pending payloads are cast to pending tables; a payload of another
			// type throws, and the acquisition is then closed by the catch.
			LmdbDirectAdjacencyCommitDelta.PendingTable[] pending = new LmdbDirectAdjacencyCommitDelta.PendingTable[acquisition
					.pending().size()];
			for (int i = 0; i < pending.length; i++) {
				pending[i] = (LmdbDirectAdjacencyCommitDelta.PendingTable) acquisition.pending().get(i);
			}
			LmdbAdjacencyPublishedState projection = project(acquisition.state(), pending);
			RuntimeException injected = injectedAcquireFailure.getAndSet(null);
			if (injected != null) {
				throw injected;
			}
			LmdbAdjacencyReadView view = LmdbAdjacencyReadView.exact(snapshotRevision, acquisition,
					projection, this::onViewClosed, lifetimeId);
			activeViews.incrementAndGet();
			return view;
		} catch (RuntimeException | Error failure) {
			// Any failure after the acquisition succeeded closes it, so its retained state is
			// released before rethrowing.
			acquisition.close();
			throw failure;
		}
	}

	private LmdbAdjacencyReadView fallback(long snapshotRevision,
			LmdbAdjacencyMetrics.FallbackReason reason) {
		// Fallback with lifetime id 0.
		return fallback(snapshotRevision, reason, 0);
	}

	private LmdbAdjacencyReadView fallback(long snapshotRevision,
			LmdbAdjacencyMetrics.FallbackReason reason, long lifetimeId) {
		// Every fallback view is counted in the metrics under its reason.
		metrics.recordFallback(reason);
		return LmdbAdjacencyReadView.fallback(snapshotRevision, reason, lifetimeId);
	}

	void onViewClosed() {
		// Called through the view's close callback and paired with the increment in acquire.
		activeViews.decrementAndGet();
	}

	void recordFallback(LmdbAdjacencyMetrics.FallbackReason reason) {
		metrics.recordFallback(reason);
	}

	void recordPlannerStatsHit() {
		metrics.recordPlannerStatsHit();
	}

	// `ResolvedRow` and `resolveRow(...)` reconcile the acquired projection and pending barrier.

	private static final class ResolvedRow {
		/**
		 * Positive: a run handle in catalog. −1: the row is exactly empty. −2: the row cannot be
		 * served, and reason says why.
		 */
		long handle;
		LmdbAdjacencyArenaCatalog catalog;
		LmdbAdjacencyMetrics.FallbackReason reason;
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId) {
		// Resolves without a search context and with raw context −1.
		return resolveRow(view, rawKey, plane, rawPredicateId, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, -1);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext) {
		// Pending tables visible to the snapshot that touch the row win over everything else,
		// because their rows are not yet in any overlay.
		LmdbAdjacencyPublishedState state = view.state();
		long snapshot = view.snapshotRevision();
		ResolvedRow resolved = new ResolvedRow();
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= snapshot && pending.touches(rawKey, plane, rawPredicateId)) {
				resolved.handle = -2L;
				resolved.reason = LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
				return resolved;
			}
		}

		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			// Overlays are searched newest first, and generations newer than the snapshot are
			// skipped, so the newest visible version decides. A tombstone (−4) is an exact empty
			// row, and −3 moves on to the next generation.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() > snapshot) {
					continue;
				}
				long found = generation.find(rawKey, plane, rawPredicateId);
				// -4: row deleted in this generation, -3: generation has no row for the key
				if (found == -4L) {
					resolved.handle = -1L;
					return resolved;
				}
				if (found != -3L) {
					resolved.handle = found;
					resolved.catalog = generation.catalog();
					return resolved;
				}
			}
		}

		LmdbInMemoryAdjacencyIndex base = state.base();
		long handle = base.findRun(rawKey, plane, rawPredicateId, searchContext, rawContext);
		if (handle == -2L) {
			// An uncovered base plane is still exactly empty for an extra selected predicate,
			// because classifySelected admits one only when the base does not know it, so all of
			// its rows are in the overlays.
			if (overlays != null && overlays.extraSelected(rawPredicateId)) {
				resolved.handle = -1L;
				return resolved;
			}
			resolved.handle = -2L;
			resolved.reason = LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED;
			return resolved;
		}
		resolved.handle = handle;
		resolved.catalog = base.arenaCatalog();
		return resolved;
	}

	@Override
	public RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate,
			long object, long context, boolean explicit) throws IOException {
		// Unordered probe without a search context, reusable iterator or observer.
		return open(view, txn, null, subject, predicate, object, context, explicit, null, null, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, null, null);
	}

//	Same as the plain overload, but initialises the supplied iterator in place when it serves a bound row.

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator) throws IOException {
		// Same as the unordered overload, but a bound row initialises the given iterator instead
		// of creating a new one.
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator, null);
	}

//	Reports each access decision to the given observer.

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer)
			throws IOException {
		// Dispatches to open with the reusable iterator and observer.
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer);
	}

	@Override
	public RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order,
			long subject, long predicate, long object, long context, boolean explicit) throws IOException {
		// Ordered probe without a search context, reusable iterator or observer.
		return open(view, txn, order, subject, predicate, object, context, explicit, null, null, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext)
			throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, null);
	}

//	Instrumented ordered variant; see the unordered instrumented overload.

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		// Passes no reusable iterator to open.
		return open(view, txn, order, subject, predicate, object, context, explicit, searchContext, null, observer);
	}

	private RecordIterator open(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		// The entry point for every probe: it chooses a serving strategy from which of subject,
		// predicate and object are bound (ids above 0), records the outcome in metrics, and
		// reports each decision to the observer. A null return declines the pattern.
		if (view == null || !view.servesSnapshot() || closed) {
			observe(observer, false, closed ? "STORE_CLOSED" : "VIEW_DOES_NOT_SERVE_SNAPSHOT", order, subject,
					predicate, object, context);
			return null;
		}
		if (writeTransactionBlocksAdjacency()) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES);
			observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name(), order, subject,
					predicate, object, context);
			return null;
		}
		final boolean subjectBound = subject > 0L;
		final boolean objectBound = object > 0L;
		final boolean predicateBound = predicate > 0L;
		final LmdbAdjacencyPublishedState state = view.state();
		state.base();

//	Ordered requests on a full snapshot go through the universal ordered adapter first.

		if (order != null && exactFullSnapshot(view)) {
			RecordIterator universalOrdered = openUniversalOrdered(view, order, subject, predicate, object, context,
					explicit);
			if (universalOrdered != null) {
				metrics.recordHit();
				observe(observer, true, "UNIVERSAL_ORDER_" + order, order, subject, predicate, object, context);
				return universalOrdered;
			}
		}

		if (predicateBound && subjectBound && objectBound) {
			// When bound probes are disabled, a full snapshot still serves the fully bound pattern
			// through the universal path.
			if (exactFullSnapshot(view) && !boundProbeEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context,
						explicit);
				observe(observer, true, "UNIVERSAL_BOUND_PROBE", order, subject, predicate, object, context);
				return universal;
			}
			return openBoundProbe(view, subject, predicate, object, context, explicit, searchContext, reusableIterator,
					observer, order);
		}
		if (predicateBound && subjectBound != objectBound) {
			// Example: (s, p, ?o) walks the explicit or inferred outgoing plane of s, and (?s, p,
			// o) the incoming plane of o.
			final long key = subjectBound ? subject : object;
			// 0 walks outgoing edges from the subject, 1 incoming edges to the object.
			final int direction = subjectBound ? LmdbDirectAdjacencyIterator.BY_SUBJECT : LmdbDirectAdjacencyIterator.BY_OBJECT;
			final int plane = plane(subjectBound, explicit);
			// A subject row yields its neighbours in object order and an object row in subject
			// order, so only O or S respectively can be served.
			if (order != null && !orderCompatible(order, subjectBound)) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			// A handle of -2 means the row cannot be served; -1 means it is exactly empty.
			final ResolvedRow row = resolveRow(view, key, plane, predicate, searchContext, context);
			if (row.handle == -2L) {
				metrics.recordFallback(row.reason);
				observe(observer, false, row.reason.name(), order, subject, predicate, object, context);
				return null;
			}
			// SHADOW mode may sample a comparison with LMDB but always declines, so LMDB answers.
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				maybeShadowCompare(view, txn, subject, predicate, object, context, explicit, row, key, direction);
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			// An exactly empty row is served as an empty iterator and counted as an exact miss.
			if (row.handle == -1L) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return EmptyRecordIterator.INSTANCE;
			}
			metrics.recordHit();
			final LmdbDirectAdjacencyIterator iterator = reusableIterator != null ? reusableIterator
					: new LmdbDirectAdjacencyIterator();
			iterator.init(view, row.catalog, state.contextCatalog(), row.handle, key, predicate, context, direction,
					"direct");
			observe(observer, true, "BOUND_ROW", order, subject, predicate, object, context);
			return iterator;
		}
		// Predicate unbound with at least one endpoint bound: the predicates of the bound node are
		// enumerated through the node-predicate projection.
		if (!predicateBound && (subjectBound || objectBound)) {
// Only the canonical order P can be served by node predicate enumeration.
			if (order != null && order != StatementOrder.P) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			boolean bySubject = subjectBound;
//	With both endpoints bound and the object row servable, enumerate by subject only when
//	the subject row is servable too and outgoing enumeration is preferred.
			if (subjectBound && objectBound && nodePredicateDecline(view, object, plane(false, explicit)) == null) {
				bySubject = nodePredicateDecline(view, subject, plane(true, explicit)) == null
						&& preferOutgoingNodePredicates(view, subject, object, explicit, searchContext);
			}
			final long key = bySubject ? subject : object;
			// With both endpoints bound, the other endpoint becomes a fixed neighbour that the
			// node iterator filters on; otherwise −1.
			final long neighbor = subjectBound && objectBound ? (bySubject ? object : subject) : -1L;
			final int plane = plane(bySubject, explicit);
			final LmdbAdjacencyMetrics.FallbackReason enumerationDecline = nodePredicateDecline(view, key, plane);
			if (enumerationDecline != null) {
//	A full snapshot can still serve the pattern with a predicate sweep.
				if (exactFullSnapshot(view)) {
					metrics.recordHit();
					observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
					return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
							order);
				}
				metrics.recordFallback(enumerationDecline);
				observe(observer, false, enumerationDecline.name(), order, subject, predicate, object, context);
				return null;
			}
//	A subject that is not a reference has no outgoing statements.
			if (!ValueIds.isReference(key) && bySubject) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				// In SHADOW mode the exact miss is still declined, so LMDB answers.
				return options.mode() == DirectAdjacencyMode.SHADOW ? null : EmptyRecordIterator.INSTANCE;
			}
			final int direction = bySubject ? LmdbDirectAdjacencyIterator.BY_SUBJECT : LmdbDirectAdjacencyIterator.BY_OBJECT;
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				// A shadow comparison needs a transaction and runs only on a sampled call.
				if (shadowSampleDue(txn)) {
					shadowCompare(view, txn, subject, predicate, object, context, explicit,
							new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
									this::onNodePredicateInconsistency),
							direction);
				}
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			metrics.recordHit();
			observe(observer, true, "BOUND_NODE_PREDICATE_ENUMERATION", order, subject, predicate, object, context);
			return new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
					this::onNodePredicateInconsistency);
		}
		if (predicateBound && !subjectBound && !objectBound) {
			// Predicate-only patterns go through the universal path on a full snapshot when root
			// scans are disabled; otherwise through openRootScan, which has its own gates.
			if (exactFullSnapshot(view) && !rootScanEnabled()) {
				final RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context,
						explicit);
				observe(observer, true, "UNIVERSAL_ROOT_SCAN", order, subject, predicate, object, context);
				return universal;
			}
			return openRootScan(view, order, predicate, context, explicit, observer, subject, object);
		}
		// Nothing bound: only an exact full snapshot, unordered or in P order, is served, by
		// sweeping every predicate.
		if (!predicateBound && exactFullSnapshot(view) && (order == null || order == StatementOrder.P)) {
			metrics.recordHit();
			observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
			return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit, order);
		}
		final LmdbAdjacencyMetrics.FallbackReason fallback = subjectBound && objectBound
				? LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND
				: LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN;
		metrics.recordFallback(fallback);
		observe(observer, false, fallback.name(), order, subject, predicate, object, context);
		return null;
	}

//	Serves an ordered request on a full snapshot, or returns null when the order is not supported.

	private RecordIterator openUniversalOrdered(LmdbAdjacencyReadView view, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit) {
		// With a bound predicate, the complete slice is returned, and context order spill-sorts
		// it. Without one, S and O merge per-predicate streams, C spill-sorts a full sweep, and P
		// gives null.
		if (predicate > 0L) {
			final RecordIterator slice = openCompletePredicateSlice(view, subject, predicate, object, context,
					explicit, order == StatementOrder.C ? null : order);
			return order == StatementOrder.C
					? new LmdbDirectAdjacencySpillSortIterator(slice, order)
					: slice;
		}
		RecordIterator result;
		if (order == StatementOrder.S || order == StatementOrder.O) {
			result = new LmdbDirectAdjacencyOrderedMergeIterator(this, view, subject,
					object, context, explicit, order);
		} else if (order == StatementOrder.C) {
//	Context order has no merge invariant, so the sweep is sorted by spilling.
			final RecordIterator sweep = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object,
					context, explicit, null);
			result = new LmdbDirectAdjacencySpillSortIterator(sweep, order);
		} else {
			return null;
		}
		return result;
	}

	boolean offersUniversalCandidate(LmdbAdjacencyReadView view) {
		// True exactly when the view is an exact full snapshot.
		return exactFullSnapshot(view);
	}

	boolean mayOfferStatementAccess(LmdbAdjacencyReadView view) {
		// PREFER mode on an open store, a serving view and no blocking write transaction; unlike
		// exactFullSnapshot, coverage and pending tables are not checked.
		return view != null && view.servesSnapshot() && !closed && options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency();
	}

//	Saturating upper bound of the predicate sweep's work, or -1 when the view offers no universal candidate.

	long predicateSweepWorkUpper(LmdbAdjacencyReadView view) {
		// Counts one unit per predicate, plus twice the visible overlay rows per predicate, plus
		// those rows once. Example: 10 predicates and 3 visible overlay rows give 10 × 7 + 3 = 73;
		// without overlay rows it is just 10.
		if (!offersUniversalCandidate(view)) {
			return -1L;
		}
		final long predicates = view.state().planeStatistics().predicateDomain().size();
		long overlayRows = 0L;
		final LmdbAdjacencyOverlaySet overlays = view.state().overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					overlayRows = LmdbUtil.saturatedAdd(overlayRows, generation.rowCount());
				}
			}
		}
		if (overlayRows == 0L) {
			return predicates;
		}
		final long perPredicate = LmdbUtil.saturatedAdd(1L,
				LmdbUtil.saturatedAdd(overlayRows, overlayRows));
		// The multiplication is guarded so an overflow saturates to Long.MAX_VALUE.
		final long sliceWork = predicates > Long.MAX_VALUE / perPredicate
				? Long.MAX_VALUE
				: predicates * perPredicate;
		return LmdbUtil.saturatedAdd(sliceWork, overlayRows);
	}

//	Saturating upper bound of the node-predicate enumeration's work for one plane.
//	Returns -1 outside PREFER access, when node predicate serving is disabled, or when the
//	base is missing, not fully covered or cannot enumerate predicates on the plane.

	long nodePredicateWorkUpper(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
		// Counts base plane incidences plus the rows of every visible overlay generation, times
		// two per source. Example: 100 incidences and two visible generations of 5 and 7 rows give
		// 112 rows over 3 sources, so 112 × 6 = 672.
		if (!mayOfferStatementAccess(view) || !nodePredicateServingEnabled()) {
			return -1L;
		}
		final LmdbAdjacencyPublishedState state = view.state();
		final int plane = plane(bySubject, explicit);
		if (state.base() == null || !state.base().coverage().isFull()
				|| !state.base().supportsPredicateEnumeration(plane)) {
			return -1L;
		}
		long rows = state.base().nodePredicateIndex().incidenceCount(plane);
		long sources = 1L;
		final LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					rows = LmdbUtil.saturatedAdd(rows, generation.rowCount());
					sources++;
				}
			}
		}
		final long perRound = sources * 2L;
		return rows > Long.MAX_VALUE / perRound ? Long.MAX_VALUE : rows * perRound;
	}

	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		// Serves only exact full snapshots. Unordered or P-ordered requests enumerate a bound
		// endpoint's predicates when possible, else open the bound predicate's slice, else sweep
		// every predicate. Other orders go through openUniversalOrdered. A hit is recorded only
		// when an iterator is returned.
		if (!exactFullSnapshot(view)) {
			return null;
		}
		RecordIterator result;
		if (order == null || order == StatementOrder.P) {
//	Without a bound predicate, enumerate the predicates of a bound endpoint when one is servable.
			final int direction = predicate <= 0L
					? nodePredicateDirection(view, subject, object, explicit)
					: -1;
			if (direction >= 0) {
				final boolean bySubject = direction == LmdbDirectAdjacencyIterator.BY_SUBJECT;
				final long neighbor = subject > 0L && object > 0L
						? (bySubject ? object : subject)
						: -1L;
				result = new LmdbDirectNodeIterator(view, plane(bySubject, explicit),
						bySubject ? subject : object, context, direction, neighbor,
						this::onNodePredicateInconsistency);
			} else if (predicate > 0L) {
				result = openCompletePredicateSlice(view, subject, predicate, object, context, explicit, order);
				if (result == null) {
					return null;
				}
			} else {
				result = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
						order);
			}
		} else {
			result = openUniversalOrdered(view, order, subject, predicate, object, context, explicit);
			if (result == null) {
				return null;
			}
		}
		metrics.recordHit();
		return result;
	}

	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range, long subject, long predicate,
			long object, long context, boolean explicit) {
		// On an exact full snapshot the broad result is spill-sorted into the range's index field
		// order and then filtered to the range.
		if (!exactFullSnapshot(view)) {
			return null;
		}
//	The broad result is sorted into the range's index order and then filtered to the range.
		final RecordIterator broad = predicate > 0L
				? openCompletePredicateSlice(view, subject, predicate, object, context, explicit, null)
				: tryOpenUniversal(view, null, subject, predicate, object, context, explicit);
		final RecordIterator ordered = new LmdbDirectAdjacencySpillSortIterator(broad, range.indexFieldSeq());
		return new LmdbKeyRangeFilteringIterator(ordered, range);
	}

	double estimateRangeWork(LmdbAdjacencyReadView view, LmdbKeyRange range, long subject, long predicate,
			long object, long context, boolean explicit) {
		// Adds a sort term of broad × log2(broad) and a residual filter term. Example: broad 1024
		// with decoded bounds gives 1024 + 10240 + 128 = 11392; without decoded bounds the
		// residual is the full 1024.
		final double broad = estimateUniversalWork(view, null, subject, predicate, object, context, explicit);
		if (!Double.isFinite(broad) || broad <= 0d) {
			return broad;
		}
		final double sort = broad * (Math.log(Math.max(2d, broad)) / Math.log(2d));
		final double residual = range.decodedBounds() == null ? broad : broad * 0.125d;
		return broad + sort + residual;
	}

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		// Estimates the row count first, then the work over it.
		final double rows = estimateResultRows(view, subject, predicate, object, context, explicit);
		return estimateUniversalWork(view, order, subject, predicate, object, context, explicit, rows);
	}

//	Work estimate over a precomputed row count; non-finite or non-positive counts are returned unchanged.

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit, double rows) {
		// Starts from the row count and adds either node enumeration work or one unit per
		// predicate when the predicate is unbound, plus a merge term for S or O, a sort term for C
		// and rows/8 for a bound context. Example: 1000 rows, bound predicate, C order and bound
		// context give about 1000 + 9966 + 125 = 11091.
		if (!Double.isFinite(rows) || rows <= 0d) {
			return rows;
		}
		final LmdbAdjacencyPlaneStatistics.PredicateDomain domain = view.state().planeStatistics()
				.predicateDomain();
		double work = rows;
		if (predicate <= 0L) {
			final int direction = order == null || order == StatementOrder.P
					? nodePredicateDirection(view, subject, object, explicit)
					: -1;
			if (direction >= 0) {
				final boolean bySubject = direction == LmdbDirectAdjacencyIterator.BY_SUBJECT;
				// The lookup context is closed after the one work estimate.
				try (LmdbAdjacencyLookupContext lookup = new LmdbAdjacencyLookupContext()) {
					work += nodePredicateWork(view, bySubject ? subject : object, plane(bySubject, explicit), lookup,
							new ImmutablePagedQuadCsfIndex.RowCursor());
				}
			} else {
				work += domain.size();
			}
		}
		if (order == StatementOrder.S || order == StatementOrder.O) {
			if (predicate <= 0L && domain.size() > 1) {
				work += domain.size() * (Math.log(domain.size()) / Math.log(2d));
			}
		} else if (order == StatementOrder.C) {
			work += rows * (Math.log(Math.max(2d, rows)) / Math.log(2d));
		}
		if (context >= 0L) {
			work += rows * 0.125d;
		}
		return work;
	}

	double estimateResultRows(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
//	Only a full snapshot at the applied revision gets an estimate; otherwise NaN.
		if (!exactFullSnapshot(view) || view.snapshotRevision() != view.state().appliedRevision()) {
			return Double.NaN;
		}
		final LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
		final LmdbAdjacencyPlaneStatistics.PredicateDomain domain = statistics.predicateDomain();
		double rows = 0d;
		if (predicate > 0L) {
			rows = estimatePredicateRows(view, predicate, subject, object, context, explicit, statistics);
		} else if (subject <= 0L && object <= 0L) {
			final int plane = plane(true, explicit);
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				rows += statistics.quadCount(domain.predicateAt(ordinal), plane);
			}
		} else {
			// An endpoint with servable node predicates is counted through the node iterator;
			// otherwise every predicate's row for the key is resolved and its edges summed.
			final int direction = nodePredicateDirection(view, subject, object, explicit);
			if (direction >= 0) {
				final boolean bySubject = direction == LmdbDirectAdjacencyIterator.BY_SUBJECT;
				try (LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view,
						plane(bySubject, explicit), bySubject ? subject : object, context, direction,
						this::onNodePredicateInconsistency)) {
					return iterator.countCandidateStatements();
				}
			}
			final boolean bySubject = subject > 0L;
			final long key = bySubject ? subject : object;
			final int plane = plane(bySubject, explicit);
			final LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				final ResolvedRow row = resolveRow(view, key, plane, domain.predicateAt(ordinal), null, context);
				if (row.handle > 0L) {
					LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
					rows += cursor.edgeCount();
				}
			}
		}
		return rows;
	}

	private double estimatePredicateRows(LmdbAdjacencyReadView view, long predicate, long subject, long object,
			long context, boolean explicit, LmdbAdjacencyPlaneStatistics statistics) {
		// Without a bound endpoint, the plane statistics give the count; otherwise the bound key's
		// row is resolved and its edges counted, with the subject taking precedence when both are
		// bound.
		if (subject <= 0L && object <= 0L) {
			return statistics.quadCount(predicate, plane(true, explicit));
		}
		final boolean bySubject = subject > 0L;
		final long key = bySubject ? subject : object;
		final ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null, context);
		if (row.handle <= 0L) {
			return 0d;
		}
		final LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
		LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
		return cursor.edgeCount();
	}

	private boolean exactFullSnapshot(final LmdbAdjacencyReadView view) {
		// Exact full means PREFER mode, an open store, a serving view, no blocking write
		// transaction, a base with full coverage, a snapshot no newer than the applied revision
		// and no pending table visible to the snapshot.
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState current = view.state();
		if (current.base() == null || !current.base().coverage().isFull()
				|| view.snapshotRevision() > current.appliedRevision()) {
			return false;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : current.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return true;
	}

	RecordIterator openCompletePredicateSlice(final LmdbAdjacencyReadView view,
			final long subject,
			final long predicate,
			final long object,
			final long context,
			final boolean explicit,
			final StatementOrder order) {
		// Callers reach this only on exact full snapshots, so a missing adjacency or an uncovered
		// row is an internal error and throws instead of declining.
		final boolean subjectBound = subject > 0;
		final boolean objectBound = object > 0;
		if (!subjectBound && !objectBound) {
			// Without a bound endpoint the root iterator walks the predicate's plane, by object
			// for O order and by subject otherwise.
			final boolean bySubject = order != StatementOrder.O;
			final LmdbDirectNativeAdjacency adjacency = bindAdmittedCompleteAdjacency(view, predicate, bySubject,
					explicit);
			if (adjacency == null) {
				throw new IllegalStateException("exact FULL predicate sweep observed an incomplete predicate: "
						+ predicate);
			}
			return new LmdbDirectAdjacencyRootIterator(view, adjacency, predicate, context, bySubject);
		}
		final boolean bySubject = subjectBound;
		final long key = subjectBound ? subject : object;
		// With both endpoints bound, the subject row is probed for the object as a bound
		// neighbour.
		final long boundNeighbor = subjectBound && objectBound ? object : -1;
		final ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null,
				context);
		if (row.handle == -2L) {
			throw new IllegalStateException("exact FULL predicate sweep observed an uncovered row: " + predicate);
		}
		if (row.handle == -1L) {
			return EmptyRecordIterator.INSTANCE;
		}
		final LmdbDirectAdjacencyIterator iterator = new LmdbDirectAdjacencyIterator();
		if (boundNeighbor > 0) {
			iterator.initBoundNeighbor(view, row.catalog, view.state().contextCatalog(), row.handle, key,
					predicate, boundNeighbor, context, LmdbDirectAdjacencyIterator.BY_SUBJECT, "direct");
		} else {
			iterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, bySubject ? LmdbDirectAdjacencyIterator.BY_SUBJECT : LmdbDirectAdjacencyIterator.BY_OBJECT,
					"direct");
		}
		return iterator;
	}

	private RecordIterator openBoundProbe(final LmdbAdjacencyReadView view, final long subject,
			final long predicate, final long object, final long context, final boolean explicit,
			final LmdbAdjacencyLookupContext searchContext,
			final LmdbDirectAdjacencyIterator reusableIterator,
			final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			final StatementOrder requestedOrder) {
		// The fully bound probe walks the subject's row for this predicate, positioned at the
		// object. It declines unless bound probes are enabled and the mode is PREFER.
		if (!boundProbeEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND);
			final String reason = !boundProbeEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.boundProbe.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, reason, requestedOrder, subject, predicate, object, context);
			return null;
		}
		// Always reads the subject plane; the object only bounds the neighbour position.
		final ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate, searchContext,
				context);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			observe(observer, false, row.reason.name(), requestedOrder, subject, predicate, object, context);
			return null;
		}
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subject, predicate, object, context);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		final LmdbDirectAdjacencyIterator iterator = reusableIterator == null
				? new LmdbDirectAdjacencyIterator()
				: reusableIterator;
		iterator.initBoundNeighbor(view, row.catalog, view.state().contextCatalog(), row.handle, subject,
				predicate, object, context, LmdbDirectAdjacencyIterator.BY_SUBJECT, "direct");
		observe(observer, true, "DOUBLY_BOUND_PROBE", requestedOrder, subject, predicate, object, context);
		return iterator;
	}

	private RecordIterator openRootScan(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long predicate, final long context, final boolean explicit,
			final NativeLmdbQuerySource.AdjacencyAccessObserver observer, final long subject,
			final long object) {
		// Serves a predicate-only pattern by scanning the predicate's complete adjacency. It
		// declines outside PREFER mode, when root scans are disabled, for orders other than S and
		// O, and when no complete adjacency binds.
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN);
			final String reason = !rootScanEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.rootScan.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, reason, order, subject, predicate, object, context);
			return null;
		}
		if (order != null && order != StatementOrder.S && order != StatementOrder.O) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
			observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
					subject, predicate, object, context);
			return null;
		}
		final boolean bySubject = order != StatementOrder.O;
		final LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, bySubject, explicit);
		if (adjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate), order, subject,
					predicate, object, context);
			return null;
		}
		// A bound context that the snapshot's context catalog does not know cannot match any quad,
		// so the adjacency is closed and an empty iterator returned.
		if (context > 0 && view.state().contextCatalog().ordinalForRaw(context) < 0L) {
			adjacency.close();
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		observe(observer, true, "ROOT_SCAN", order, subject, predicate, object, context);
		return new LmdbDirectAdjacencyRootIterator(view, adjacency, predicate, context, bySubject);
	}

	String rootScanIndexName(final LmdbAdjacencyReadView view, final StatementOrder order, final long subject,
			final long predicate, final long object, final long context) {
		// Names the direct index a root scan would use, or null when a root scan would not apply.
		// The ordinal check passes false, so no fallback is recorded.
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER
				|| subject > 0 || predicate <= 0 || object > 0
				|| (order != null && order != StatementOrder.S && order != StatementOrder.O)) {
			return null;
		}
		if (completeBasePredicateOrdinal(view, predicate, false) == -2L) {
			return null;
		}
		return order == StatementOrder.O ? "direct-ospc" : "direct-spoc";
	}

	String arbitratedIndexName(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long subject, final long predicate, final long object, final long context,
			final String lmdbIndexName) {
		// Names the order adjacency can deliver, for arbitration with an LMDB index. The result is
		// null without a universal candidate and "" when no useful order exists. Example:
		// predicate bound, subject, object and context −1, LMDB index "psoc": skipping the bound p
		// leaves "soc" on both sides, giving "arbitrated-soc".
		if (!offersUniversalCandidate(view)) {
			return null;
		}
		if (order != null) {
			final char field = orderField(order);
			// An order on a bound field is trivially met, which is reported as "".
			if (fieldBound(field, subject, predicate, object, context)) {
				return "";
			}
			return (lmdbIndexName != null && !lmdbIndexName.isEmpty() ? "arbitrated-" : "direct-")
					+ field;
		}
		if (lmdbIndexName == null || lmdbIndexName.isEmpty()) {
			return "";
		}
		// The direct index follows the binding shape: object-led when only predicate and object
		// are bound, subject-led with any other bound predicate, predicate-led otherwise.
		final String directIndexName = predicate > 0 && subject <= 0 && object > 0 ? "ospc"
				: predicate > 0 ? "spoc" : "psoc";
		final String common = commonVaryingOrder(directIndexName, lmdbIndexName, subject, predicate, object,
				context);
		return common.isEmpty() ? "" : "arbitrated-" + common;
	}

	String definiteDirectIndexName(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long subject, final long predicate, final long object, final long context,
			final boolean explicit) {
		// Names a definite direct index only when adjacency would serve but the view is not an
		// exact full snapshot; exact full snapshots go through arbitratedIndexName.
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER || writeTransactionBlocksAdjacency()
				|| exactFullSnapshot(view)) {
			return null;
		}
		final boolean subjectBound = subject > 0;
		final boolean predicateBound = predicate > 0;
		final boolean objectBound = object > 0;
		if (predicateBound && subjectBound && objectBound) {
			if (!boundProbeEnabled()) {
				return null;
			}
			// A fully bound probe is named only if the subject row can be served.
			final ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate);
			return row.handle == -2L
					? null
					: directOrderWitness(order, "direct-spoc", subject, predicate, object, context);
		}
		if (predicateBound && subjectBound != objectBound) {
			if (order != null && !orderCompatible(order, subjectBound)) {
				return null;
			}
			final long key = subjectBound ? subject : object;
			final ResolvedRow row = resolveRow(view, key, plane(subjectBound, explicit), predicate);
			if (row.handle == -2L) {
				return null;
			}
			return directOrderWitness(order, subjectBound ? "direct-spoc" : "direct-ospc", subject, predicate,
					object, context);
		}
		if (!predicateBound && (subjectBound != objectBound)) {
			if (order != null && order != StatementOrder.P) {
				return null;
			}
			final long key = subjectBound ? subject : object;
			// Node predicate enumeration is named only when exactly one endpoint is bound and its
			// node predicates can be served.
			return nodePredicateDecline(view, key, plane(subjectBound, explicit)) == null
					? directOrderWitness(order, "direct-psoc", subject, predicate, object, context)
					: null;
		}
		if (predicateBound && !subjectBound && !objectBound) {
			final String root = rootScanIndexName(view, order, subject, predicate, object, context);
			return root == null ? null
					: directOrderWitness(order, root, subject, predicate, object, context);
		}
		return null;
	}

	private static String directOrderWitness(final StatementOrder order, final String physicalIndexName,
			final long subject, final long predicate, final long object, final long context) {
		// Unordered requests get the physical index name; an ordered request names its order
		// field, or "" when that field is bound.
		if (order == null) {
			return physicalIndexName;
		}
		final char field = orderField(order);
		return fieldBound(field, subject, predicate, object, context)
				? ""
				: "direct-" + field;
	}

	private static String commonVaryingOrder(final String directIndexName, final String lmdbIndexName,
			final long subject, final long predicate, final long object, final long context) {
		// Walks both index names past bound fields and collects the longest common run of unbound
		// fields. Example: "spoc" and "posc" with only p bound compare s with o and give "".
		final StringBuilder common = new StringBuilder(4);
		int directAt = 0;
		int lmdbAt = 0;
		while (true) {
			while (directAt < directIndexName.length()
					&& fieldBound(directIndexName.charAt(directAt), subject, predicate, object, context)) {
				directAt++;
			}
			while (lmdbAt < lmdbIndexName.length()
					&& fieldBound(lmdbIndexName.charAt(lmdbAt), subject, predicate, object, context)) {
				lmdbAt++;
			}
			if (directAt >= directIndexName.length() || lmdbAt >= lmdbIndexName.length()) {
				return common.toString();
			}
			final char directField = directIndexName.charAt(directAt++);
			final char lmdbField = lmdbIndexName.charAt(lmdbAt++);
			if (!indexField(directField) || !indexField(lmdbField) || directField != lmdbField) {
				return common.toString();
			}
			common.append(directField);
		}
	}

	private static char orderField(final StatementOrder order) {
		// Maps each statement order to its index field letter.
		return switch (order) {
			case S -> 's';
			case P -> 'p';
			case O -> 'o';
			case C -> 'c';
		};
	}

	private static boolean indexField(final char field) {
		return field == 's' || field == 'p' || field == 'o' || field == 'c';
	}

	private static boolean fieldBound(final char field, final long subject, final long predicate,
			final long object, final long context) {
		// Subject, predicate and object count as bound above 0, while a context counts as bound at
		// 0 or above.
		return switch (field) {
			case 's' -> subject > 0;
			case 'p' -> predicate > 0;
			case 'o' -> object > 0;
			case 'c' -> context >= 0;
			default -> false;
		};
	}

	private String completeAdjacencyDeclineReason(final LmdbAdjacencyReadView view, final long predicate) {
		// Reports the first failed check in the order completeBasePredicateOrdinal applies them;
		// when every earlier check passes, the remaining cause is an uncovered plane.
		if (view == null || !view.servesSnapshot()) {
			return "VIEW_DOES_NOT_SERVE_SNAPSHOT";
		}
		if (closed) {
			return "STORE_CLOSED";
		}
		if (options.mode() != DirectAdjacencyMode.PREFER) {
			return "MODE_" + options.mode();
		}
		if (writeTransactionBlocksAdjacency()) {
			return LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name();
		}
		if (predicate <= 0) {
			return "PREDICATE_UNBOUND";
		}
		final LmdbAdjacencyPublishedState current = view.state();
		if (view.snapshotRevision() > current.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		for (final LmdbDirectAdjacencyCommitDelta.PendingTable pending : current.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
	}

	private static void observe(final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			final boolean used, final String reason, final StatementOrder order, final long subject,
			final long predicate, final long object, final long context) {
		if (observer != null) {
			observer.access(used, reason, order, subject, predicate, object, context);
		}
	}

	private static boolean rootScanEnabled() {
		// The property is read on every call and defaults to true.
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.rootScan.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean boundProbeEnabled() {
		// Read per call, default true.
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.boundProbe.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean scanAggregatesEnabled() {
		// Read per call, default true; also gates predicate statistics counts, context sweeps and
		// prefix runs.
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private int nodePredicateDirection(final LmdbAdjacencyReadView view, final long subject, final long object,
			final boolean explicit) {
		// Returns BY_SUBJECT when the subject can be enumerated and either the object cannot or
		// the subject side costs no more, BY_OBJECT when only the object can, and −1 when neither.
		final boolean outgoing = subject > 0
				&& nodePredicateDecline(view, subject, plane(true, explicit)) == null;
		final boolean incoming = object > 0
				&& nodePredicateDecline(view, object, plane(false, explicit)) == null;
		if (outgoing && (!incoming || preferOutgoingNodePredicates(view, subject, object, explicit, null))) {
			return LmdbDirectAdjacencyIterator.BY_SUBJECT;
		}
		return incoming ? LmdbDirectAdjacencyIterator.BY_OBJECT : -1;
	}

	private boolean preferOutgoingNodePredicates(final LmdbAdjacencyReadView view, final long subject,
			final long object, final boolean explicit, final LmdbAdjacencyLookupContext supplied) {
		// A lookup context created here is closed afterwards, while a supplied one stays open;
		// ties go to the outgoing side because of <=.
		final LmdbAdjacencyLookupContext lookup = supplied == null ? new LmdbAdjacencyLookupContext() : supplied;
		try {
			final ImmutablePagedQuadCsfIndex.RowCursor row = new ImmutablePagedQuadCsfIndex.RowCursor();
			return nodePredicateWork(view, subject, plane(true, explicit), lookup, row)
					<= nodePredicateWork(view, object, plane(false, explicit), lookup, row);
		} finally {
			if (supplied == null) {
				lookup.close();
			}
		}
	}

	private long nodePredicateWork(final LmdbAdjacencyReadView view, final long node, final int plane,
			final LmdbAdjacencyLookupContext lookup, final ImmutablePagedQuadCsfIndex.RowCursor row) {
		// Counts the node's base incidences on the plane plus its row range in each visible
		// overlay generation. The range packs the start in the high 32 bits and the end in the low
		// 32 bits: start 3 and end 8 add 5.
		final LmdbAdjacencyPublishedState state = view.state();
		final LmdbNodePredicateIndex projection = state.base().nodePredicateIndex();
		long work = 0;
		final long reference = projection.findLocalReference(plane, node, lookup.csfCursor());
		if (reference != 0L) {
			projection.resolve(reference, row);
			work = row.edgeCount();
		}
		final LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					final long range = generation.nodeRange(node, plane);
					work += (int) range - (int) (range >>> Integer.SIZE);
				}
			}
		}
		return work;
	}

	private LmdbAdjacencyMetrics.FallbackReason nodePredicateDecline(final LmdbAdjacencyReadView view,
			final long key, final int plane) {
		// Declines when serving is disabled or latched off, coverage is not full or the plane
		// cannot enumerate predicates, and also when a visible pending table touches the node.
		final LmdbAdjacencyPublishedState state = view.state();
		final LmdbInMemoryAdjacencyIndex base = state.base();
		if (!nodePredicateServingEnabled() || !base.coverage().isFull()
				|| !base.supportsPredicateEnumeration(plane)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE;
		}
		for (final LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision() && pending.touchesNode(key, plane)) {
				return LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
			}
		}
		return null;
	}

	void onNodePredicateInconsistency(final String detail) {
		// compareAndSet makes only the first report count; the metric, error log and corruption
		// report are skipped until a new base clears the latch.
		if (!nodePredicateInconsistent.compareAndSet(false, true)) {
			return;
		}
		metrics.recordNodePredicateInconsistency();
		logger.error("Node-predicate projection is inconsistent with the authoritative adjacency rows "
				+ "({}); the index falls back to LMDB from the current revision until a rebuild publishes", detail);
		// The corruption is reported at the current data revision.
		reportCorruption(tripleStore.getDataRevision(),
				"node-predicate projection inconsistent: " + detail);
	}

	boolean nodePredicateServingEnabled() {
		// Both the latch and the system property, read on every call with default true, must allow
		// serving.
		return !nodePredicateInconsistent.get()
				&& Boolean.parseBoolean(System.getProperty(
				"rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled", "true"));
	}

	private LmdbNodePredicateOptions nodePredicateOptions() {
		return LmdbNodePredicateOptions.of(options.nodePredicateProjectionEnabled(),
				options.nodePredicateProjectionIncomingEnabled());
	}

	/**
	 * Read per call, default true.
	 */
	static boolean plannerStatsEnabled() {
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.plannerStats.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	/**
	 * Whether a started store transaction keeps reads off the direct adjacency: always when clean transaction reads
	 * are disabled, otherwise only once the transaction is dirty.
	 */
	boolean writeTransactionBlocksAdjacency() {
		// A store with no started transaction never blocks.
		if (!storeTxnStarted.get()) {
			return false;
		}
		final String configured = System.getProperty(
				"rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled");
		final boolean cleanTransactionReadsEnabled = configured == null
				|| Boolean.parseBoolean(configured);
		return !cleanTransactionReadsEnabled || storeTxnDirty.get();
	}

	private static int plane(final boolean bySubject, final boolean explicit) {
		// Planes 0 and 1 hold explicit statements by subject and by object; planes 2 and 3 hold
		// the inferred ones.
		return bySubject ? explicit ? 0 : 2 : explicit ? 1 : 3;
	}

	private static boolean orderCompatible(final StatementOrder order, final boolean bySubject) {
		// A subject row only serves O order and an object row only S order.
		return bySubject ? order == StatementOrder.O : order == StatementOrder.S;
	}

	private boolean shadowSampleDue(final TxnManager.Txn txn) {
		// Without a transaction nothing is sampled. Example: with a rate of 4, the 4th, 8th and
		// later multiples of 4 are sampled.
		if (txn == null) {
			return false;
		}
		return shadowProbes.incrementAndGet() % options.shadowSampleEvery() == 0;
	}

	private void maybeShadowCompare(final LmdbAdjacencyReadView view, final TxnManager.Txn txn, final long subject,
			final long predicate, final long object, final long context, final boolean explicit,
			final ResolvedRow row, final long key, final int direction) throws IOException {
		// An exactly empty row (handle −1) is compared as an empty direct result.
		if (!shadowSampleDue(txn)) {
			return;
		}
		RecordIterator iterator = null;
		if (row.handle > 0) {
			final LmdbDirectAdjacencyIterator rowIterator = new LmdbDirectAdjacencyIterator();
			rowIterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, direction, "direct-shadow");
			iterator = rowIterator;
		}
		shadowCompare(view, txn, subject, predicate, object, context, explicit, iterator, direction);
	}

	private void shadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, RecordIterator directIterator, int direction) throws IOException {
		metrics.recordShadowComparison();
		List<long[]> direct = new ArrayList<>();
		if (directIterator != null) {
			try {
				long[] quad;
				while ((quad = directIterator.next()) != null) {
					direct.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
				}
			} finally {
				directIterator.close();
			}
		}
		List<long[]> lmdb = new ArrayList<>();
		try (RecordIterator it = tripleStore.getTriples(txn, subject, predicate, object, context, explicit)) {
			long[] quad;
			while ((quad = it.next()) != null) {
				lmdb.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
			}
		}
		Comparator<long[]> comparator = (a, b) -> {
			for (int i = 0; i < 4; i++) {
				int cmp = Long.compareUnsigned(a[i], b[i]);
				if (cmp != 0) {
					return cmp;
				}
			}
			return 0;
		};
		direct.sort(comparator);
		lmdb.sort(comparator);
		boolean equal = direct.size() == lmdb.size();
		for (int i = 0; equal && i < direct.size(); i++) {
			equal = comparator.compare(direct.get(i), lmdb.get(i)) == 0;
		}
		if (!equal) {
			metrics.recordShadowMismatch();
			reportCorruption(view.snapshotRevision(), "SHADOW mismatch");
			logger.error(
					"Direct adjacency SHADOW mismatch at revision {} for predicate hash {} direction {}: direct {} rows, LMDB {} rows; adjacency degraded to LMDB",
					view.snapshotRevision(), Integer.valueOf(Long.hashCode(predicate)), direction, direct.size(),
					lmdb.size());
		}
	}

	@Override
	public NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		// Binds without an observer.
		return adjacency(view, predicate, bySubject, explicit, null);
	}

	NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// Binds a complete adjacency for the predicate, reports the outcome, and counts kernel
		// views while hot counters are on.
		NativeLmdbQuerySource.NativeAdjacency adjacency = bindCompleteNativeAdjacency(view, predicate, bySubject,
				explicit);
		if (adjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate),
					bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
			if (adjacency instanceof LmdbDecodedNativeAdjacency) {
				DECODED_KERNEL_VIEWS_SERVED.incrementAndGet();
			}
		}
		observe(observer, true, adjacency instanceof LmdbDecodedNativeAdjacency
				? "COMPLETE_DECODED_ADJACENCY_VIEW"
				: "COMPLETE_ADJACENCY_VIEW",
				bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
		return adjacency;
	}

	/**
	 * Complete-adjacency binding for kernel-capable consumers: when no overlay applies and a decoded shared CSF
	 * partition lookup is present it is handed out directly; everything else binds the retained view.
	 */
	private NativeLmdbQuerySource.NativeAdjacency bindCompleteNativeAdjacency(LmdbAdjacencyReadView view,
			long predicate, boolean bySubject, boolean explicit) {
		// With no applicable overlay, a predicate with a base ordinal and a shared partition whose
		// neighbours are decoded are handed out directly as a decoded adjacency. An overlay-only
		// predicate (ordinal −1) always takes the retained path.
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		int plane = plane(bySubject, explicit);
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (basePredicateOrdinal >= 0L && !hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			ImmutablePagedQuadCsfIndex csf = base.csfBase();
			ImmutablePagedQuadCsfIndex.SharedPartitionLookup shared = csf
					.sharedPartitionLookupIfPresent(basePredicateOrdinal, plane);
			if (shared != null && shared.neighborsDecoded()) {
				return new LmdbDecodedNativeAdjacency(csf, shared, base.keyDomain(basePredicateOrdinal, plane));
			}
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * The partition's label synopsis, or {@code null} when synopses are disabled, the predicate has no complete base
	 * ordinal or an overlay applies to the snapshot.
	 */
	NativeLmdbQuerySource.LabelSynopsis labelSynopsis(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		// Read on every call, so synopses can be switched without reopening the store.
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal < 0L) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			return null;
		}
		// Takes the synopsis from the base through the memory account.
		return state.base().labelSynopsis(basePredicateOrdinal, plane(bySubject, explicit), account);
	}

	/**
	 * The node-domain synopsis of the plane from the published base, or {@code null} when synopses are disabled or the
	 * base domain does not serve the view.
	 */
	NativeLmdbQuerySource.NodeDomainSynopsis nodeDomainSynopsis(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		// The node-domain bindings share baseDomainServes as their gate.
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainSynopsis(plane(bySubject, explicit), account);
	}

	/**
	 * Membership probes against the plane's node domain in the published base, or {@code null} when synopses are
	 * disabled or the base domain does not serve the view.
	 */
	NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainPresence(plane(bySubject, explicit), account);
	}

	/**
	 * The node-domain intersection of two participants' planes: a synopsis intersected with a presence plane, trying
	 * the reversed assignment when the first is unavailable. {@code null} when synopses are disabled or neither is
	 * available.
	 */
	NativeLmdbQuerySource.NodeDomainIntersection nodeDomainIntersection(LmdbAdjacencyReadView view,
			boolean leftBySubject, boolean rightBySubject, boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		// Tries the left synopsis against the right presence first, then the reversed assignment;
		// both legs on the same plane intersect the left synopsis with itself.
		LmdbNodeDomainSynopsis left = state.base().nodeDomainSynopsis(plane(leftBySubject, explicit), account);
		if (leftBySubject == rightBySubject) {
			// Both legs share one domain.
			return left == null ? null : left.intersection(left);
		}
		NativeLmdbQuerySource.NodeDomainPresence right = state.base()
				.nodeDomainPresence(plane(rightBySubject, explicit), account);
		if (left != null && right != null) {
			return left.intersection(right);
		}
		// The reversed assignment of the legs describes the same intersection.
		LmdbNodeDomainSynopsis reversedLeft = state.base().nodeDomainSynopsis(plane(rightBySubject, explicit),
				account);
		NativeLmdbQuerySource.NodeDomainPresence reversedRight = state.base()
				.nodeDomainPresence(plane(leftBySubject, explicit), account);
		return reversedLeft != null && reversedRight != null ? reversedLeft.intersection(reversedRight) : null;
	}

	/**
	 * The datatype summary of a node-domain plane under the same gate as the synopsis, or {@code null} when declined.
	 */
	NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer) throws IOException {
		// Declines like the synopsis bindings; reading the summary may throw an IOException.
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainDatatypeSummary(plane(bySubject, explicit), account, lookup, observer);
	}

	/**
	 * The shared gate of the node-domain bindings: PREFER mode, a serving snapshot no newer than the applied revision,
	 * no pending table visible to the snapshot, full base coverage and no applicable overlay.
	 */
	private boolean baseDomainServes(LmdbAdjacencyReadView view) {
		// Unlike exactFullSnapshot, this also requires that no overlay applies to the snapshot, so
		// the base alone describes the domain.
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base() == null || view.snapshotRevision() > state.appliedRevision()) {
			return false;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return state.base().coverage().isFull() && !hasApplicableOverlay(state.overlays(), view.snapshotRevision());
	}

	/**
	 * Whether the overlay generation at index 0 is visible at the snapshot revision.
	 */
	private static boolean hasApplicableOverlay(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		// null and an empty generation array are both treated as having no overlays.
		if (overlays == null || overlays.generationCount() == 0) {
			return false;
		}
		return overlays.generation(0).revision() <= snapshotRevision;
	}

	/**
	 * All-domain node predicate binding for exact full adjacency; declines unless node-predicate serving is enabled and
	 * the plane supports predicate enumeration.
	 */
	NativeLmdbQuerySource.NodePredicates bindNodePredicates(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// Checks the decline reason, including the projection requirement, then counts a hit and a
		// kernel view and returns node predicates over the plane.
		int plane = plane(bySubject, explicit);
		String decline = variablePredicateDeclineReason(view, plane, true);
		if (decline != null) {
			observeVariablePredicate(observer, false, decline, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "NODE_PREDICATE_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	/**
	 * Dynamic-predicate binding under the same gate as {@link #bindNodePredicates}, without the predicate-enumeration
	 * requirement.
	 */
	NativeLmdbQuerySource.DynamicAdjacency bindDynamicAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// The gate is the same as bindNodePredicates but without the projection checks; the
		// returned object is of the same type.
		int plane = plane(bySubject, explicit);
		String decline = variablePredicateDeclineReason(view, plane, false);
		if (decline != null) {
			observeVariablePredicate(observer, false, decline, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "DYNAMIC_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	/**
	 * Whole-plane wildcard binding, served only for an exact full snapshot with full base coverage.
	 */
	NativeLmdbQuerySource.WildcardAdjacency bindWildcardAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// exactFullSnapshot already requires full coverage, so the second check only restates it.
		// Acceleration tasks of the returned adjacency run through scheduleAdaptiveAcceleration.
		if (exactFullSnapshot(view) && view.state().base().coverage().isFull()) {
			metrics.recordHit();
			if (LmdbRuntimeProperties.hotCountersEnabled()) {
				KERNEL_VIEWS_SERVED.incrementAndGet();
			}
			observeWildcardPredicate(observer, true, "WILDCARD_ADJACENCY_VIEW", bySubject);
			return new LmdbDirectWildcardAdjacency(view, plane(bySubject, explicit), this::scheduleAdaptiveAcceleration);
		}
		observeWildcardPredicate(observer, false, "WILDCARD_ADJACENCY_REQUIRES_EXACT_FULL_SNAPSHOT", bySubject);
		return null;
	}

	private void observeWildcardPredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, boolean bySubject) {
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L, -1L);
	}

	/**
	 * The reason to decline a variable-predicate binding, or {@code null} when it may serve.
	 */
	private String variablePredicateDeclineReason(LmdbAdjacencyReadView view, int plane, boolean needsProjection) {
		// Checks in order: view, close and mode, write transaction, complete revision, visible
		// pending tables, full coverage and, when needed, the projection.
		if (view == null || !view.servesSnapshot() || closed) {
			return closed ? "STORE_CLOSED" : "VIEW_DOES_NOT_SERVE_SNAPSHOT";
		}
		if (options.mode() != DirectAdjacencyMode.PREFER) {
			return "MODE_" + options.mode();
		}
		if (writeTransactionBlocksAdjacency()) {
			return LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name();
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (view.snapshotRevision() > state.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		// Pending tables visible to the snapshot are not yet part of the base.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!base.coverage().isFull()) {
			return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
		}
		// The projection requirement needs serving enabled, predicate enumeration on the plane and
		// a node predicate index in the base.
		if (needsProjection && (!nodePredicateServingEnabled() || !base.supportsPredicateEnumeration(plane)
				|| base.nodePredicateIndexOrNull() == null)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE.name();
		}
		return null;
	}

	/**
	 * Records a fallback for every decline before passing the outcome to the observer.
	 */
	private void observeVariablePredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, boolean bySubject) {
		// Every decline is counted as PREDICATE_ENUMERATION_INCOMPLETE, whatever reason the
		// observer receives.
		if (!used) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE);
		}
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L, -1L);
	}

	/**
	 * Plan-time gate for prefix-run acceleration over adjacency: one or two prefix fields with unbound subject, object
	 * and context. Subject- and object-led runs need a bound predicate with a complete base ordinal; predicate runs
	 * need either exact current full coverage (unbound predicate) or the applied revision and a complete base ordinal
	 * (bound predicate). {@code null} = decline.
	 */
	LmdbPrefixRunPlan tryPrefixRunPlan(LmdbAdjacencyReadView view, int[] prefixFields, long subject, long predicate,
			long object, long context) {
		// Both the plan feature and scan aggregates must be enabled.
		if (!LmdbPrefixRunPlan.isEnabled() || !scanAggregatesEnabled()) {
			return null;
		}
		// Field codes as used here: 0 leads outgoing runs, 2 incoming runs and 1 predicate runs.
		// Subject and object must be unbound and the context unbound (below 0).
		if (prefixFields == null || prefixFields.length < 1 || prefixFields.length > 2 || subject > 0L || object > 0L
				|| context >= 0L) {
			return null;
		}
		// Outgoing runs take field 0, optionally followed by 2; incoming runs take field 2,
		// optionally followed by 0. Both need a predicate with a complete base ordinal.
		if (predicate > 0L && prefixFields[0] == 0 && (prefixFields.length == 1 || prefixFields[1] == 2)) {
			return completeBasePredicateOrdinal(view, predicate) == -2L ? null
					: LmdbPrefixRunPlan.adjacencyOutgoing(prefixFields);
		}
		if (predicate > 0L && prefixFields[0] == 2 && (prefixFields.length == 1 || prefixFields[1] == 0)) {
			return completeBasePredicateOrdinal(view, predicate) == -2L ? null
					: LmdbPrefixRunPlan.adjacencyIncoming(prefixFields);
		}
		// A predicate run needs exact current full coverage when the predicate is unbound, or the
		// applied revision and a complete ordinal when it is bound.
		if (prefixFields.length == 1 && prefixFields[0] == 1) {
			if (predicate <= 0L) {
				return exactCurrentFullCoverage(view) ? LmdbPrefixRunPlan.adjacencyPredicate(prefixFields) : null;
			}
			return view.snapshotRevision() == view.state().appliedRevision()
					&& completeBasePredicateOrdinal(view, predicate) != -2L
							? LmdbPrefixRunPlan.adjacencyPredicate(prefixFields)
							: null;
		}
		return null;
	}

	/**
	 * Prefix-run cursor for a planned acceleration; {@code null} = decline (callers keep the index cursor).
	 */
	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject, long predicate,
			long object, long context, boolean explicit, boolean countRunRows) {
		// Checks the plan's conditions again against the view, because a plan can outlive the view
		// it was made for.
		if (plan == null || !plan.usesAdjacency() || !scanAggregatesEnabled() || subject > 0L || object > 0L
				|| context >= 0L) {
			return null;
		}
		if (plan.rejectsEveryContext()) {
			// No context can match, so no row can.
			return LmdbPrefixRunCursor.EMPTY;
		}
		if (plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.PREDICATE) {
			// Checked again as in tryPrefixRunPlan, because the view may differ from the one the
			// plan was made with.
			if (predicate <= 0L) {
				if (!exactCurrentFullCoverage(view)) {
					return null;
				}
			} else if (view.snapshotRevision() != view.state().appliedRevision()
					|| completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			metrics.recordHit();
			return new LmdbDirectAdjacencyPredicatePrefixRunCursor(view, explicit, countRunRows, predicate);
		}
		if (predicate <= 0L) {
			return null; // bound predicate required by the adjacency run forms
		}
		// Root and neighbor kinds share one adjacency direction.
		boolean outgoing = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_NEIGHBOR;
		boolean incoming = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_NEIGHBOR;
		if (!outgoing && !incoming) {
			return null;
		}
		// The neighbour kinds bind the same plane as their root kinds.
		LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, outgoing, explicit);
		if (adjacency == null) {
			return null;
		}
		long wholePlaneRows = -1L;
		if (plan.wholePlaneCount() && !plan.hasContextFilter()) {
			// The whole-plane count comes from the published plane statistics, read only at the applied revision.
			if (view.snapshotRevision() != view.state().appliedRevision()) {
				adjacency.close();
				return null;
			}
			wholePlaneRows = view.state().planeStatistics().quadCount(predicate,
					plane(true, explicit));
		}
		metrics.recordHit();
		// Two prefix fields get the nested cursor; one field gets the flat cursor with the
		// whole-plane count (−1 when not used).
		if (plan.prefixLength() == 2) {
			return new LmdbDirectAdjacencyNestedPrefixRunCursor(view, adjacency, predicate, outgoing, countRunRows,
					plan);
		}
		return new LmdbDirectAdjacencyPrefixRunCursor(view, adjacency, predicate, outgoing, countRunRows, wholePlaneRows,
				plan);
	}

	/**
	 * PREFER mode, a serving snapshot at exactly the applied revision, no blocking write transaction and full base
	 * coverage.
	 */
	private boolean exactCurrentFullCoverage(LmdbAdjacencyReadView view) {
		// Stricter than exactFullSnapshot about the revision: the snapshot must equal the applied
		// revision, not just not exceed it.
		return view != null && view.servesSnapshot() && !closed && options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency() && view.snapshotRevision() == view.state().appliedRevision()
				&& view.state().base().coverage().isFull();
	}

	/**
	 * Retained adjacency for a predicate with a complete base ordinal, without the decoded shortcut.
	 */
	private LmdbDirectNativeAdjacency bindCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		// A −1 ordinal, for an overlay-only predicate, still binds through the overlays.
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Retained adjacency bound through the base predicate ordinal directly, skipping the complete-coverage gate.
	 */
	private LmdbDirectNativeAdjacency bindAdmittedCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		// Skips every gate of completeBasePredicateOrdinal; callers have established an exact full
		// snapshot first.
		LmdbInMemoryAdjacencyIndex base = view.state().base();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Adjacency view for a consumer that brings its own complete-coverage proof: the predicate is bound through the
	 * base directly.
	 */
	LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		// Binds through the base directly; only −2 declines.
		long basePredicateOrdinal = view.state().base().bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Binds an adjacency over the base catalog followed by the catalog of each overlay generation.
	 */
	private LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			long basePredicateOrdinal, boolean bySubject, boolean explicit) {
		// The source order is the base catalog at index 0, then generation i at index i + 1, which
		// is the same numbering kernelFind packs into its handles.
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		int generationCount = overlays == null ? 0 : overlays.generationCount();
		LmdbAdjacencyArenaCatalog[] sources = new LmdbAdjacencyArenaCatalog[1 + generationCount];
		sources[0] = state.base().arenaCatalog();
		for (int i = 0; i < generationCount; i++) {
			sources[i + 1] = overlays.generation(i).catalog();
		}
		return new LmdbDirectNativeAdjacency(view, predicate, basePredicateOrdinal, plane(bySubject, explicit),
				sources, state.contextCatalog(), this::scheduleAdaptiveAcceleration);
	}

	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate) {
		// Records fallbacks.
		return completeBasePredicateOrdinal(view, predicate, true);
	}

	/**
	 * Decides whether a complete kernel may bind in this view. Returns the base ordinal of the predicate, -1 when
	 * only the overlays select it, or -2 to decline (recording the fallback when asked to).
	 */
	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate, boolean recordFallback) {
		// Declines silently for view, close, mode, write transaction and unbound predicate, and
		// with a recorded fallback (when asked) for an incomplete revision, a visible pending
		// table or an uncovered predicate.
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| predicate <= 0L) {
			return -2L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (view.snapshotRevision() > state.appliedRevision()) {
			if (recordFallback) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
			}
			return -2L;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				if (recordFallback) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
				}
				return -2L;
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			// An extra selected predicate that the base does not know is complete in the overlays,
			// so it binds with ordinal −1.
			if (overlays == null || !overlays.extraSelected(predicate)) {
				if (recordFallback) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED);
				}
				return -2L;
			}
			basePredicateOrdinal = -1L;
		}
		return basePredicateOrdinal;
	}

	/**
	 * Resolves one row for the kernels, newest visible overlay generation first, then the base.
	 *
	 * @return the packed handle, or -1 for an exact absence.
	 */
	long kernelFind(LmdbAdjacencyReadView view, long key, int plane, long predicate, long basePredicateOrdinal,
			LmdbAdjacencyLookupContext searchContext) {
		if (key <= 0L) {
			// No row can ever carry an unassigned value id
			return -1L;
		}
		// Walks overlays newest first, skipping generations newer than the snapshot, and packs the
		// source index as generation index + 1, matching the sources array of
		// bindRetainedAdjacency. A base hit is packed with index 0. A tombstone or a base miss is
		// an exact absence.
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			long snapshot = view.snapshotRevision();
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() > snapshot) {
					continue;
				}
				long found = generation.find(key, plane, predicate);
				if (found == -4L) {
					return -1L;
				}
				if (found != -3L) {
					return LmdbDirectNativeAdjacency.packHandle(i + 1, found);
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		long handle = base.findRunByOrdinal(key, plane, basePredicateOrdinal, searchContext);
		if (handle == -1L) {
			return -1L;
		}
		// Callers bind only complete predicates, so an uncovered base row breaks that rule and
		// throws.
		if (handle == -2L) {
			throw new IllegalStateException(
					"kernel adjacency observed an uncovered row despite the completeness rule");
		}
		return LmdbDirectNativeAdjacency.packHandle(0, handle);
	}

	/**
	 * Exact edge count of one row from the resolved run alone. Zero is an exact answer; an uncovered row declines
	 * with an empty result.
	 */
	@Override
	public OptionalLong exactDegree(LmdbAdjacencyReadView view, long predicate, long key, boolean bySubject,
			boolean explicit) {
		// Declines with an empty result for an unservable view or an unbound predicate or key, and
		// for an uncovered row. An exactly empty row gives 0; otherwise the edge count is read
		// from the run.
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency() || predicate <= 0L || key <= 0L) {
			return OptionalLong.empty();
		}
		ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			return OptionalLong.empty();
		}
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			return OptionalLong.of(0L);
		}
		metrics.recordHit();
		return OptionalLong.of(LmdbAdjacencyRunCodec.edgeCount(row.catalog, row.handle));
	}

	NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(LmdbAdjacencyReadView view, long subject,
			long predicate, long object, long context, int varyingField, boolean explicit) {
		// Only the object (field 2) may vary, with a bound predicate and a universal candidate;
		// the adjacency is closed once the domain is produced.
		if (varyingField != 2 || predicate <= 0L || object > 0L
				|| !offersUniversalCandidate(view)) {
			return null;
		}
		try (LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, true, explicit)) {
			if (adjacency == null) {
				return null;
			}
			return adjacency.orderedIntegerDomain(
					tripleStore.getIndexName(subject, predicate, object, context));
		}
	}

	/** Exact mean fan-out = stored edges / key domain, from snapshot plane aggregates only. */
	@Override
	public OptionalDouble meanFanOut(LmdbAdjacencyReadView view, long predicate, boolean bySubject, boolean explicit) {
		// Served only at the applied revision with the plane covered. Example: 12 quads over 4
		// keys give 3.0. Zero quads give exactly 0.0, and a non-positive key count declines.
		if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency() || predicate <= 0L
				|| view.snapshotRevision() != view.state().appliedRevision()
				|| !planeCovered(view, predicate)) {
			return OptionalDouble.empty();
		}
		LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
		int plane = plane(bySubject, explicit);
		long quads = statistics.quadCount(predicate, plane);
		if (quads == 0L) {
			return OptionalDouble.of(0.0d);
		}
		long keys = statistics.keyCount(predicate, plane);
		return keys <= 0L
				? OptionalDouble.empty()
				: OptionalDouble.of((double) quads / keys);
	}

	/** The exact number of entry keys of one complete covered adjacency plane. */
	OptionalLong keyDomainCardinality(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		// The same gate as meanFanOut without the planner-stats switch; the count comes from the
		// plane statistics.
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER || writeTransactionBlocksAdjacency()
				|| predicate <= 0L
				|| view.snapshotRevision() != view.state().appliedRevision()
				|| !planeCovered(view, predicate)) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(view.state().planeStatistics()
				.keyCount(predicate, plane(bySubject, explicit)));
	}

	/** Existence through the exact count: -1 declines, leaving the answer to the scan. */
	@Override
	public int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
		// Maps the exact count to −1 for a decline, 1 for present and 0 for absent; existenceOnly
		// lets the count stop at the first match.
		long count = tryCountInternal(view, subject, predicate, object, context, explicit, true);
		return count < 0L ? -1 : count > 0L ? 1 : 0;
	}

	@Override
	public long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
		// Full count, declining with −1.
		return tryCountInternal(view, subject, predicate, object, context, explicit, false);
	}

	/**
	 * Exact count of the statements with the given predicate, or empty when it cannot be answered exactly.
	 */
	OptionalLong exactPredicateCount(LmdbAdjacencyReadView view, long predicate, boolean explicit) {
		// Counts the predicate with subject, object and context unbound; an unbound predicate
		// declines.
		if (predicate <= 0L) {
			return OptionalLong.empty();
		}
		long count = tryCountInternal(view, -1L, predicate, -1L, -1L, explicit, false);
		return count < 0L ? OptionalLong.empty() : OptionalLong.of(count);
	}

	boolean canExactPredicateCount(LmdbAdjacencyReadView view, long predicate) {
		// Predicts whether exactPredicateCount can answer without running it.
		return predicate > 0L && view != null && view.servesSnapshot() && !closed
				&& options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency()
				&& scanAggregatesEnabled()
				&& view.snapshotRevision() == view.state().appliedRevision()
				&& planeCovered(view, predicate);
	}

	private long tryCountInternal(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit, boolean existenceOnly) {
		// Chooses the counting method from the bound fields: a context sweep, node statements,
		// plane statistics or a run read. Every path returns −1 to decline, or an exact count.
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return -1L;
		}
		boolean subjectBound = subject > 0L;
		boolean objectBound = object > 0L;
		if (!subjectBound && !objectBound && context >= 0L) {
			// If an LMDB index prefix covers the bound predicate and context, the count is
			// declined and left to that index.
			if (tripleStore.indexPrefixCoversBoundFields(-1L, predicate, -1L, context)) {
				return -1L;
			}
			return countContextSweep(view, predicate, context, explicit, existenceOnly);
		}
		if (predicate <= 0L) {
			return countNodeStatements(view, subject, object, context, explicit, subjectBound, objectBound,
					existenceOnly);
		}
		if (!subjectBound && !objectBound) {
			if (!scanAggregatesEnabled() || view.snapshotRevision() != view.state().appliedRevision()
					|| !planeCovered(view, predicate)) {
				return -1L;
			}
			// Predicate-only counts come from the plane statistics of the explicit or inferred
			// subject plane.
			long count = view.state().planeStatistics().quadCount(predicate, plane(true, explicit));
			metrics.recordHit();
			return count;
		}
		boolean bySubject;
		long key;
		long boundNeighbor;
		// With a bound subject, the subject row is read and a bound object becomes the neighbour;
		// with only the object bound, the object row is read.
		if (subjectBound) {
			bySubject = true;
			key = subject;
			boundNeighbor = objectBound ? object : -1L;
		} else {
			bySubject = false;
			key = object;
			boundNeighbor = -1L;
		}
		ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null,
				context);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			return -1L;
		}
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			return 0L;
		}
		LmdbAdjacencyArenaCatalog catalog = row.catalog;
		ContextCatalog contexts = view.state().contextCatalog();
		LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
		// With a bound context and no bound neighbour, only the run's context metadata is read.
		if (boundNeighbor < 0L && context >= 0L) {
			// Predicate + bound entry + context: only the run's context metadata is read.
			LmdbAdjacencyRunCodec.resolveContextMetadata(catalog, row.handle, cursor);
			long count = LmdbAdjacencyRunCodec.countContext(contexts, cursor, context,
					existenceOnly);
			metrics.recordHit();
			return count;
		}
		// Every other shape reads neighbors and the context field
		LmdbAdjacencyRunCodec.resolve(catalog, row.handle, cursor, context);
		long edges = cursor.edgeCount();
		if (boundNeighbor < 0L && context < 0L) {
			metrics.recordHit();
			return edges;
		}
		// A context the snapshot's catalog does not know matches nothing.
		if (context > 0L && contexts.ordinalForRaw(context) < 0L) {
			// No quad in the snapshot carries this context
			metrics.recordExactMiss();
			return 0L;
		}
		long from = 0L;
		// lowerBound positions the scan at the bound neighbour and context, so the scan starts at
		// the first candidate edge.
		if (boundNeighbor > 0L) {
			from = LmdbAdjacencyRunCodec.lowerBound(contexts, cursor, 0L, boundNeighbor,
					context >= 0L ? context : 0L);
		}
		if (boundNeighbor > 0L && context >= 0L) {
			// Fully bound: point existence
			boolean matched = from < edges && LmdbAdjacencyRunCodec.neighborAt(cursor, from) == boundNeighbor
					&& LmdbAdjacencyRunCodec.contextAt(contexts, cursor, from) == context;
			metrics.recordHit();
			return matched ? 1L : 0L;
		}
		long matches = 0L;
		// nextContextCandidate jumps to the next position whose context may match, and
		// candidateEnd marks where that span ends. Once the neighbour changes past a bound
		// neighbour, no later edge can match, so the loop stops.
		long candidateEnd = from;
		for (long i = from; i < edges; i++) {
			if (i >= candidateEnd) {
				i = LmdbAdjacencyRunCodec.nextContextCandidate(cursor, i);
				candidateEnd = cursor.contextCandidateEnd();
				if (i >= edges) {
					break;
				}
			}
			long neighbor = LmdbAdjacencyRunCodec.neighborAt(cursor, i);
			if (boundNeighbor > 0L && neighbor != boundNeighbor) {
				break;
			}
			long rawContext = LmdbAdjacencyRunCodec.contextAt(contexts, cursor, i);
			if (context >= 0L && rawContext != context) {
				continue;
			}
			matches++;
			if (existenceOnly) {
				break;
			}
		}
		metrics.recordHit();
		return matches;
	}

	/**
	 * Counts the statements of one context over one predicate or all of them, only on an exact full snapshot.
	 */
	private long countContextSweep(LmdbAdjacencyReadView view, long predicate, long context, boolean explicit,
			boolean existenceOnly) {
		// Needs scan aggregates and an exact full snapshot. Each predicate, or only the bound one,
		// binds without gates, and its plane is counted for the context with an overflow-checked
		// sum. Existence stops at the first match and is capped at 1.
		if (!scanAggregatesEnabled() || !exactFullSnapshot(view)) {
			return -1L;
		}
		long count = 0L;
		LmdbAdjacencyPlaneStatistics.PredicateDomain predicates = view.state().planeStatistics().predicateDomain();
		for (int ordinal = 0; ordinal < (predicate > 0L ? 1 : predicates.size()); ordinal++) {
			long current = predicate > 0L ? predicate : predicates.predicateAt(ordinal);
			try (LmdbDirectNativeAdjacency adjacency = bindAdmittedCompleteAdjacency(view, current, true, explicit)) {
				if (adjacency == null) {
					throw new IllegalStateException(
							"exact FULL graph count observed an incomplete predicate: " + current);
				}
				count = Math.addExact(count, countContextPlane(adjacency, context, existenceOnly));
				if (existenceOnly && count > 0L) {
					break;
				}
			}
		}
		if (count == 0L) {
			metrics.recordExactMiss();
		} else {
			metrics.recordHit();
		}
		return existenceOnly ? Math.min(count, 1L) : count;
	}

	/** Counts through the page cursor when there is one, otherwise through the root scan. */
	private static long countContextPlane(LmdbDirectNativeAdjacency adjacency, long context,
			boolean existenceOnly) {
		// Counts page by page when the adjacency has a page cursor, else run by run through a root
		// scan; existence checks return 1 as soon as anything matches.
		try (LmdbDirectNativeAdjacency.DirectPageCursor pages = adjacency.openPageCursor()) {
			if (pages != null) {
				long count = 0L;
				while (pages.advance()) {
					count = Math.addExact(count, pages.countContext(context, existenceOnly));
					if (existenceOnly && count > 0L) {
						return 1L;
					}
				}
				return count;
			}
		}
		long count = 0L;
		try (LmdbDirectNativeAdjacency.RootScanCursor roots = adjacency.rootScanCursor()) {
			while (roots.advance()) {
				count = Math.addExact(count,
						adjacency.countContext(roots.run(), context, existenceOnly));
				if (existenceOnly && count > 0L) {
					return 1L;
				}
			}
		}
		return count;
	}

	private long countNodeStatements(LmdbAdjacencyReadView view, long subject, long object, long context,
			boolean explicit, boolean subjectBound, boolean objectBound, boolean existenceOnly) {
		// Neither endpoint or both bound declines.
		if (subjectBound == objectBound) {
			// Exactly one of subject and object must be bound
			return -1L;
		}
		long key = subjectBound ? subject : object;
		int plane = plane(subjectBound, explicit);
		LmdbAdjacencyMetrics.FallbackReason decline = nodePredicateDecline(view, key, plane);
		if (decline != null) {
			metrics.recordFallback(decline);
			return -1L;
		}
		// A non-reference value never occurs as a subject, so a subject-side count is exactly 0.
		if (!ValueIds.isReference(key) && subjectBound) {
			// A non-reference value never occurs as a subject
			metrics.recordExactMiss();
			return 0L;
		}
		int direction = subjectBound ? LmdbDirectAdjacencyIterator.BY_SUBJECT : LmdbDirectAdjacencyIterator.BY_OBJECT;
		LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view, plane, key, context,
				direction, this::onNodePredicateInconsistency);
		try {
			// Existence asks the iterator for any statement; otherwise all are counted. The
			// iterator is closed in every case.
			long count = existenceOnly ? iterator.hasAnyStatement() ? 1 : 0 : iterator.countStatements();
			if (count == 0L) {
				metrics.recordExactMiss();
			} else {
				metrics.recordHit();
			}
			return count;
		} finally {
			iterator.close();
		}
	}

	/**
	 * Complete plane coverage of the snapshot: base coverage or an overlay-selected extra predicate.
	 */
	private static boolean planeCovered(LmdbAdjacencyReadView view, long rawPredicate) {
		// Base coverage or an extra selected predicate in the overlays.
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base().coverage().covers(rawPredicate)) {
			return true;
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		return overlays != null && overlays.extraSelected(rawPredicate);
	}

	@Override
	public LmdbAdjacencyMetrics.Snapshot snapshotMetrics() {
		// The gap revision is passed twice because the snapshot takes two gap fields. Base charges
		// read 0 while no base exists; the overlay figures read 0 without overlays.
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		return metrics.snapshot(maintenanceState().name(),
				base == null ? -1L : base.baseRevision(),
				state.appliedRevision(), tripleStore.getDataRevision(),
				state.gapFromRevision(), state.gapFromRevision(), activeViews.get(),
				base == null ? 0L : account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_OUTPUT),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA),
				account.totalChargedBytes(), account.highWaterBytes(), options.requestedMaxBytes(),
				options.memoryLimitBytes(), options.effectiveMaxBytes(),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA),
				overlays == null ? 0L : overlays.generationCount(),
				overlays == null ? 0L : overlays.nativeBytes(),
				overlays == null ? 0L : overlays.metadataBytes(),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT));
	}

	LmdbAdjacencyMetrics.PhaseTimings phaseTimings() {
		// Returns the phase timings from the metrics.
		return metrics.phaseTimings();
	}

}
