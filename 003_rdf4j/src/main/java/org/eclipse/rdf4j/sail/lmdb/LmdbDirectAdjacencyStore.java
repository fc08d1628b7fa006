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
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The constructor creates the memory account, executors and applier and starts the applier, so an
 * instance is live as soon as it is constructed and stays so until close.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	/**
	 * System property key for root scans; rootScanEnabled reads the same key with a default of
	 * "true", so an absent property leaves root scans on and any other value than true disables
	 * them.
	 */
	static final String ROOT_SCAN_PROPERTY = "rdf4j.lmdb.directAdjacency.rootScan.enabled";

	/**
	 * Property key for doubly bound probes; boundProbeEnabled reads the same key with default
	 * "true", and open and definiteDirectIndexName consult it on every call.
	 */
	static final String BOUND_PROBE_PROPERTY = "rdf4j.lmdb.directAdjacency.boundProbe.enabled";

	/**
	 * Property key read by writeTransactionBlocksAdjacency; absent means clean transaction reads
	 * are allowed, so an open transaction blocks adjacency only once it is dirty.
	 */
	static final String CLEAN_TXN_READS_PROPERTY = "rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled";

	static final String PARALLEL_ROW_PATH_PROPERTY = "rdf4j.lmdb.directAdjacency.parallelRowPath.enabled";

	/**
	 * Property key read by scanAggregatesEnabled; it gates prefix runs, predicate-only counts from
	 * statistics and context sweeps.
	 */
	static final String SCAN_AGGREGATES_PROPERTY = "rdf4j.lmdb.directAdjacency.scanAggregates.enabled";

	/**
	 * Property key read by plannerStatsEnabled; it gates meanFanOut and the node profile
	 * statistics.
	 */
	static final String PLANNER_STATS_PROPERTY = "rdf4j.lmdb.directAdjacency.plannerStats.enabled";

	/**
	 * Property key read by nodePredicateServingEnabled; even when true, serving stops after an
	 * inconsistency until a new base is published.
	 */
	static final String NODE_PREDICATE_SERVE_PROPERTY = "rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled";

	private static final String ARBITRATED_INDEX_PREFIX = "arbitrated-";

	private static final String DIRECT_INDEX_PREFIX = "direct-";

	private static final int MAX_PENDING_TABLES = 64;

	private static final long GAP_RECOVERY_NEVER_ATTEMPTED = Long.MIN_VALUE;
	/**
	 * Process-wide counter shared by every instance, incremented only while hot counters are
	 * enabled, each time a node-predicate, dynamic, wildcard or complete adjacency view is handed
	 * out.
	 */
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();

	/**
	 * Subset of KERNEL_VIEWS_SERVED counting only the complete adjacencies served from a decoded
	 * shared partition.
	 */
	static final AtomicLong DECODED_KERNEL_VIEWS_SERVED = new AtomicLong();

	/**
	 * Source of the build snapshot, the LMDB rows used by shadow comparison, the current data
	 * revision and the adjacency commit log.
	 */
	private final TripleStore tripleStore;

	/**
	 * May be null; then coverage resolution treats every selected IRI as unresolved, capture
	 * methods return empty arrays and the build uses no literal datatype lookup.
	 */
	private final ValueStore valueStore;

	/**
	 * Shared with the owning store; when set, writeTransactionBlocksAdjacency decides from
	 * storeTxnDirty and a property whether reads must fall back for read-your-writes.
	 */
	private final AtomicBoolean storeTxnStarted;

	/**
	 * Shared with each commit delta created by newCommitDelta; a dirty open transaction makes
	 * every read path decline.
	 */
	private final AtomicBoolean storeTxnDirty;

	private final LmdbDirectAdjacencyOptions options;

	/**
	 * Memory account capped at the effective maximum bytes; base, delta, metadata, node-predicate
	 * and consolidation charges all go through it, and secondBaseFits and the metrics read its
	 * totals.
	 */
	private final LmdbAdjacencyMemoryAccount account;

	/**
	 * maintenanceState maps the applier's phases onto these values; a phase it does not list is
	 * reported as EMPTY.
	 */
	enum MaintenanceState {
		EMPTY, BUILDING, CATCHING_UP, ACTIVE, CONSOLIDATING, APPLY_STALLED, DEGRADED_GAP, QUIESCING_FOR_REBUILD,
		MEMORY_REFUSED, FAILED_CORRUPT, CLOSED
	}

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();

	/**
	 * Region size chosen in the constructor from the effective memory cap and handed to the base
	 * builder.
	 */
	private final long baseArenaRegionBytes;

	/**
	 * Region size for scratch and output arenas, used by the base builder, the delta applier, the
	 * consolidator and the merge sizing plan; it is one eighth of the base region.
	 */
	private final long workspaceRegionBytes;

	/**
	 * The triple store's commit log, shared with the applier; build replays it, pendingTablesAbove
	 * projects its unapplied DELTA records, and the test waits poll its head.
	 */
	private final AdjacencyCommitLog log;

	/**
	 * Runs the applier on its own named thread; pause, resume, wake and helpOnce let tests step it
	 * and let committers do one unit of work themselves.
	 */
	private final ThreadApplierScheduler scheduler;

	/**
	 * Worker pool over workerExecutor with two daemon threads; awaitWorkersIdleForTest uses it to
	 * tell when background work has drained.
	 */
	private final ExecutorAdjacencyWorkerPool workers;

	private final ExecutorService workerExecutor;

	/**
	 * Single daemon thread handed to every commit delta created by newCommitDelta; close shuts it
	 * down so queued tasks still finish.
	 */
	private final ExecutorService captureExecutor;

	/**
	 * Single daemon thread for optional acceleration tasks; close calls shutdownNow, and
	 * scheduleAdaptiveAcceleration tolerates the resulting rejection.
	 */
	private final ExecutorService accelerationExecutor;

	private final AdjacencyApplier<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> applier;

	/**
	 * Running count of shadow probes; every shadowSampleEvery-th probe triggers a comparison
	 * against LMDB.
	 */
	private final AtomicLong shadowProbes = new AtomicLong();

	/**
	 * Set by the first reported inconsistency and cleared when a new base is published; while set,
	 * nodePredicateServingEnabled returns false.
	 */
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();

	/**
	 * Number of exact views handed out and not yet closed; acquire increments it and onViewClosed
	 * decrements it.
	 */
	private final AtomicLong activeViews = new AtomicLong();

	/**
	 * First unexpected maintenance failure, kept only when failOnMaintenanceError is set;
	 * throwIfStrictMaintenanceFailed rethrows it wrapped, and awaitCurrentRevisionReady gives up
	 * when it is present.
	 */
	private volatile Throwable unexpectedMaintenanceFailure;

	/**
	 * True only when the store opened empty; build failures, publication of a new base and
	 * deferMaintenanceForInitialImport clear it, after which committers no longer wait for a
	 * startup build.
	 */
	private volatile boolean awaitStartupBuild;

	/**
	 * When true, prepares of small sealed deltas may run inline.
	 */
	private volatile boolean inlineSmallPrepares = true;

	/**
	 * 16 KiB threshold; prepareInline compares the sealed byte size against the same value, so
	 * 16384 bytes are prepared inline and 16385 are not.
	 */
	private static final long INLINE_PREPARE_MAX_BYTES = 16 * 1024;

	/**
	 * When true, prepares of several sealed records may be coalesced into one.
	 */
	private volatile boolean coalescePrepares = true;

	/**
	 * 1 MiB cap on the bytes coalesced into one preparation; coalesceMaxBytes returns the same
	 * value.
	 */
	private static final long COALESCE_MAX_BYTES = 1024 * 1024;

	/**
	 * Set by requestRebuild; lets awaitingStartupBuild treat an EMPTY applier as about to build,
	 * so committers wait instead of returning at once.
	 */
	private volatile boolean startupBuildRequested;

	/**
	 * Per-thread nesting depth of logical commit batches; while positive, commits neither wait for
	 * publication nor help the applier, and endLogicalCommitBatch waits once at the outermost end.
	 */
	private final ThreadLocal<Integer> logicalCommitBatchDepth = ThreadLocal.withInitial(() -> 0);

	/**
	 * Fault injection: thrown by the next builds while {@link #injectedBuildFailuresLeft} is positive.
	 */
	private final AtomicReference<RuntimeException> injectedBuildFailure = new AtomicReference<>();

	/** How many builds still throw {@link #injectedBuildFailure}. */
	private final AtomicInteger injectedBuildFailuresLeft = new AtomicInteger();

	// one-shot failure thrown by the next exact acquire
	private final AtomicReference<RuntimeException> injectedAcquireFailure = new AtomicReference<>();

	/**
	 * Fault injection: thrown once by the next prepare.
	 */
	private final AtomicReference<RuntimeException> injectedPrepareFailure = new AtomicReference<>();

	// min-heap order for the merge cursors: row key asc, plane asc, predicate asc, higher source index first on ties
	private static boolean heapBefore(int a, int b, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		// positions[source] is the current row of that source generation; the heap holds source
		// indices and compares their current rows.
		int pa = positions[a];
		int pb = positions[b];
		int cmp = compareRow(sources[a].rowKeyAt(pa), sources[a].rowPlaneAt(pa), sources[a].rowPredicateAt(pa),
				sources[b].rowKeyAt(pb), sources[b].rowPlaneAt(pb), sources[b].rowPredicateAt(pb));
		// Equal rows order the higher source index first; later generations sit at higher indices,
		// so the newest copy of a row reaches the heap top and forEachMergedRow emits it. Example:
		// sources 0 and 2 both at row (key 5, plane 0, predicate 7) give cmp 0 and heapBefore(2,
		// 0) is true.
		return cmp != 0 ? cmp < 0 : a > b;
	}

	/**
	 * Standard binary-heap sift-up over source indices: parents that order after the value move
	 * down one level and the value is written once at its final slot.
	 */
	private static void siftUp(int[] heap, int index, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		int value = heap[index];
		while (index > 0) {
			// Parent of slot index in a zero-based heap; for example index 4 and index 3 both have
			// parent 1.
			int parent = (index - 1) >>> 1;
			if (heapBefore(value, heap[parent], sources, positions)) {
				heap[index] = heap[parent];
				index = parent;
			} else {
				break;
			}
		}
		heap[index] = value;
	}

	/**
	 * Sift-down that moves the child ordering first up until neither child orders before the held
	 * value, then writes the value once.
	 */
	private static void siftDown(int[] heap, int index, int size, LmdbAdjacencyDeltaGeneration[] sources,
			int[] positions) {
		int value = heap[index];
		while (true) {
			int left = 2 * index + 1;
			if (left >= size) {
				break;
			}
			int right = left + 1;
			// The right child is only considered when it lies inside the live heap size.
			int child = (right < size && heapBefore(heap[right], heap[left], sources, positions)) ? right : left;
			if (heapBefore(heap[child], value, sources, positions)) {
				heap[index] = heap[child];
				index = child;
			} else {
				break;
			}
		}
		heap[index] = value;
	}

	/**
	 * Orders rows by key, then plane, then predicate; keys and predicates compare unsigned, so an
	 * ID with the top bit set, such as -1L, sorts after every ordinary positive ID.
	 */
	private static int compareRow(long aKey, int aPlane, long aPredicate, long bKey, int bPlane, long bPredicate) {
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

	// saturating add for byte accounting
	private static long saturatingAdd(long left, long right) {
		// For a non-negative right operand: left = Long.MAX_VALUE - 3 and right = 10 give
		// Long.MAX_VALUE instead of wrapping to a negative value.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private void rememberUnexpectedMaintenanceFailure(Throwable failure) {
		// Failures IndexOps classifies as invalidated builds, unavailable builds or transient
		// memory refusals, plus the two gap exceptions and map resize conflicts, are left to the
		// applier; only other failures are kept, and only while no earlier one is recorded.
		if (options.failOnMaintenanceError() && !(failure instanceof AdjacencyGapException)
				&& !(failure instanceof AdjacencyClassificationGapException)
				&& !(failure instanceof LmdbAdjacencyBuildInvalidatedException)
				&& !(failure instanceof LmdbSailStore.MapResizeConflictException)
				&& !(failure instanceof LmdbAdjacencyBuildUnavailableException)
				&& !(failure instanceof LmdbAdjacencyMemoryRefusedException) && unexpectedMaintenanceFailure == null) {
			unexpectedMaintenanceFailure = failure;
		}
	}

	/**
	 * Thrown when a revision first captures a selected predicate that the base domain already contains, so absence
	 * cannot be proven.
	 */
	static final class AdjacencyClassificationGapException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		AdjacencyClassificationGapException(long revision, long predicate) {
			super("revision " + revision + " first captures selected predicate " + predicate
					+ " that the base domain already contains; absence cannot be proven");
		}
	}

	/**
	 * Builds the base index and prepares, appends and merges adjacency overlays.
	 */
	private final class IndexOps
			implements
				AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {

		/**
		 * Builds the base from one consistent LMDB snapshot, then replays the sealed log records
		 * after that snapshot into overlays, returning base, overlays (null when nothing was
		 * replayed), base revision and last replayed revision. A failure in either phase clears
		 * awaitStartupBuild, counts an aborted build and remembers the failure before rethrowing;
		 * the replay phase also releases replayed overlays and closes the base.
		 */
		@Override
		public AdjacencyIndexOps.Candidate<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> build(
				AdjacencyRetentionHold hold) throws Exception {
			metrics.recordBuildStarted();
			LmdbInMemoryAdjacencyIndex index;
			LmdbAdjacencyOverlaySet overlays = null;
			long baseRevision;
			long applied;
			try {
				try (LmdbAdjacencyBuildTxnFamily sourceFamily = new LmdbAdjacencyBuildTxnFamily(tripleStore,
						options.buildThreads())) {
					// The snapshot revision of the read transactions becomes the base revision;
					// every later record is handled by the replay below.
					baseRevision = sourceFamily.snapshotRevision();
					// Ties the retention hold to the snapshot revision; the replay reads the
					// records after it and treats a vanished record as an error.
					hold.narrowTo(baseRevision);
					// Coverage is resolved inside the source family's lifetime; an IOException
					// from the value store reaches the outer catch and aborts the build.
					LmdbAdjacencyCoverage coverage = resolveCoverage();
					account.beginProgressLogging();
					logger.info("Creating in-memory adjacency structures: format=paged-csf, snapshotRevision={}, {}",
							baseRevision, account.memoryUsageSummary());
					// The base is built with the resolved coverage and node-predicate options;
					// without a value store the literal datatype lookup is NONE.
					index = LmdbPagedCsfBaseBuilder.build(sourceFamily, coverage, account, baseArenaRegionBytes,
							workspaceRegionBytes, options.buildThreads(), metrics, nodePredicateOptions(),
							valueStore == null ? ImmutablePagedQuadCsfIndex.LiteralDatatypeLookup.NONE
									: valueStore::literalDatatypeIds);
				}
				// applied starts at the base revision and advances with each replayed record, so a
				// build with nothing to replay reports applied equal to the base revision.
				applied = baseRevision;
			} catch (Exception | Error failure) {
				awaitStartupBuild = false;
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			// replay the sealed log records committed after the base snapshot
			try {
				// Test fault injection: getAndUpdate lowers the count but not below zero and
				// returns the old value. With times = 2 the first build sees 2 and throws, the
				// second sees 1, clears the reference and throws, and the third finds no reference
				// and proceeds.
				RuntimeException injectedFailure = injectedBuildFailure.get();
				if (injectedFailure != null
						&& injectedBuildFailuresLeft.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
					if (injectedBuildFailuresLeft.get() == 0) {
						injectedBuildFailure.set(null);
					}
					throw injectedFailure;
				}
				// The head is re-read on every iteration, so records appended while replay runs
				// are replayed too, up to the first unsealed one.
				for (long revision = baseRevision + 1L; revision <= log.headRevision(); revision++) {
					AdjacencyCommitLog.Record record = log.record(revision);
					if (record == null) {
						throw new IllegalStateException("commit log record " + revision + " vanished under a hold");
					}
					// An overflowed record ends the build with a gap exception at its revision,
					// which IndexOps does not count as an unexpected maintenance failure.
					if (record.kind() == AdjacencyCommitLog.Kind.OVERFLOWED) {
						throw new AdjacencyGapException(revision);
					}
					if (!record.sealed()) {
						// stop at the first record that is not sealed yet
						break;
					}
					// Only DELTA records change the overlays; other sealed records just advance
					// the applied revision.
					if (record.kind() == AdjacencyCommitLog.Kind.DELTA) {
						// Preparing against the current replayed overlays makes the previous rows
						// come from the newest replayed generation; append takes its own
						// references, so the older set is released after.
						var prepared = prepare(record, index, overlays);
						var appended = append(overlays, prepared);
						if (overlays != null) {
							overlays.release();
						}
						overlays = appended;
					}
					applied = revision;
				}
			} catch (Exception | Error failure) {
				// release the replayed overlays and the base index
				awaitStartupBuild = false;
				if (overlays != null) {
					overlays.release();
				}
				// Closing the base releases the index built above; it was never handed to the
				// applier.
				index.close();
				metrics.recordBuildAborted();
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			}
			metrics.recordBuildCompleted();
			logger.info(
					"Built in-memory adjacency structures: format=paged-csf, snapshotRevision={}, replayedThrough={}, {}",
					baseRevision, applied, account.memoryUsageSummary());
			return new AdjacencyIndexOps.Candidate<>(index, overlays, baseRevision, applied);
		}

		/**
		 * Lets the applier prepare small sealed deltas on the calling thread while
		 * inlineSmallPrepares is on; 16384 bytes qualify, 16385 do not.
		 */
		@Override
		public boolean prepareInline(long sealedBytes) {
			return inlineSmallPrepares && sealedBytes <= 16 * 1024L;
		}

		@Override
		public boolean coalesces() {
			return coalescePrepares;
		}

		@Override
		public long coalesceMaxBytes() {
			return 1024L * 1024L;
		}

		/**
		 * Coalesces several sealed records into one preparation: every record must still carry
		 * sealed direct rows, the coalesced delta uses its own captured coverage when present or
		 * resolves it against the base, and the resulting generation is marked as covering from
		 * the first record's revision so it stands for the whole batch.
		 */
		@Override
		public PreparedApply prepare(List<AdjacencyCommitLog.Record> records, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			List<LmdbDirectAdjacencyCommitDelta.SealedDirectDelta> parts = new ArrayList<>(records.size());
			for (AdjacencyCommitLog.Record record : records) {
				AdjacencyDelta rows = record.rows();
				// A record whose rows are no longer a sealed direct delta cannot be prepared, and
				// the whole batch fails.
				if (rows instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
					parts.add(sealed);
				} else {
					throw new IllegalStateException(
							"rows of revision " + record.revision() + " are no longer available");
				}
			}
			long started = System.nanoTime();
			try {
				// getAndSet(null) makes the injected failure fire for exactly one preparation.
				var injected = injectedPrepareFailure.getAndSet(null);
				if (injected != null) {
					throw injected;
				}
				var coalesced = LmdbDirectAdjacencyCommitDelta.SealedDirectDelta.coalesce(parts);
				long[] resolvedSelected = coalesced.hasCapturedCoverage()
						? coalesced.resolvedSelectedPredicates()
						: captureResolvedSelectedPredicates(base);
				PreparedApply prepared = prepareApply(coalesced, base, overlays, resolvedSelected);
				// The generation is null when the coalesced delta was empty, because prepareApply
				// then builds nothing.
				if (prepared.generation != null) {
					prepared.generation.coversFrom(records.get(0).revision());
				}
				metrics.recordCoalescedPreparation(records.size());
				return prepared;
			} catch (RuntimeException | Error failure) {
				rememberUnexpectedMaintenanceFailure(failure);
				throw failure;
			} finally {
				// Elapsed time is clamped at zero so a non-monotonic reading never records a
				// negative duration.
				metrics.recordPreparation(Math.max(0L, System.nanoTime() - started));
			}
		}

		@Override
		public boolean splitsSnapshot(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
			return overlays.splitsSnapshot(snapshotRevision);
		}

		/**
		 * Compares the first count generations by identity. Example: premise [g1, g2, g3] and
		 * current [g1, g2, g4] match for count 2 but not for 3, and either side having fewer than
		 * count generations gives false.
		 */
		@Override
		public boolean prefixIdentical(LmdbAdjacencyOverlaySet premise, LmdbAdjacencyOverlaySet current, int count) {
			if (premise == current) {
				return true;
			}
			var a = premise.generationsSnapshot();
			var b = current.generationsSnapshot();
			if (a.length < count || b.length < count) {
				return false;
			}
			for (int i = 0; i < count; i++) {
				if (a[i] != b[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Single-record preparation; failures are remembered as maintenance failures before being
		 * rethrown, and the preparation time is recorded in every case.
		 */
		@Override
		public PreparedApply prepare(AdjacencyCommitLog.Record record, LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays) {
			AdjacencyDelta rows = record.rows();
			if (rows instanceof LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed) {
				long started = System.nanoTime();
				try {
					var injected = injectedPrepareFailure.getAndSet(null);
					if (injected != null) {
						throw injected;
					}
					// use the predicates captured with the delta, otherwise resolve them against the base
					long[] resolvedSelected = sealed.hasCapturedCoverage() ? sealed.resolvedSelectedPredicates()
							: captureResolvedSelectedPredicates(base);
					return prepareApply(sealed, base, overlays, resolvedSelected);
				} catch (RuntimeException | Error failure) {
					rememberUnexpectedMaintenanceFailure(failure);
					throw failure;
				} finally {
					metrics.recordPreparation(Math.max(0L, System.nanoTime() - started));
				}
			}
			// Reached when the record's rows are not a sealed direct delta, for example after they
			// were released.
			throw new IllegalStateException("rows of revision " + record.revision() + " are no longer available");
		}

		/**
		 * Null stands for "no overlays" throughout this class, which is why every overlay method
		 * here accepts and tests for null.
		 */
		@Override
		public LmdbAdjacencyOverlaySet emptyOverlays(LmdbInMemoryAdjacencyIndex base) {
			return null;
		}

		/**
		 * Produces a new overlay set holding its own references. An empty preparation re-retains
		 * the input set so the caller gets an independent reference (or null); otherwise the set
		 * gets an extra catalog reference and the generation appended. The prepared apply is
		 * closed in every case, dropping the references it held.
		 */
		@Override
		public LmdbAdjacencyOverlaySet append(LmdbAdjacencyOverlaySet overlays, PreparedApply prepared) {
			long started = System.nanoTime();
			try {
				if (prepared.generation == null) {
					if (overlays != null) {
						overlays.retain();
					}
					return overlays;
				}
				// the new overlay set takes its own reference on the context catalog
				prepared.contextCatalog.retain();
				LmdbAdjacencyOverlaySet result;
				try {
					// First generation: it is retained for the new set, the live logical bytes are
					// just its own, and the statistics start from the base statistics with this
					// update applied.
					if (overlays == null) {
						prepared.generation.retain();
						result = new LmdbAdjacencyOverlaySet(
								new LmdbAdjacencyDeltaGeneration[]{prepared.generation}, prepared.contextCatalog,
								prepared.extraSelected, prepared.generation.logicalBytes(),
								prepared.baseStatistics.with(prepared.planeStatisticsUpdate));
					} else {
						// Later generations extend the existing set; when it has no statistics
						// yet, the base statistics recorded at preparation are the starting point.
						long liveLogicalBytes = overlays.liveLogicalBytesAfterAppend(prepared.generation);
						LmdbAdjacencyPlaneStatistics statistics = overlays.planeStatistics() == null
								? prepared.baseStatistics
								: overlays.planeStatistics();
						result = overlays.appendRetained(prepared.generation, prepared.contextCatalog,
								prepared.extraSelected, liveLogicalBytes,
								statistics.with(prepared.planeStatisticsUpdate));
					}
				} catch (RuntimeException | Error failure) {
					// Drops the catalog reference taken above when the new set could not be built,
					// leaving the counts as they were.
					prepared.contextCatalog.release();
					throw failure;
				}
				// an owned catalog is accounted as Java metadata instead of delta memory
				if (prepared.ownsContextCatalog) {
					prepared.contextCatalog.reclassifyOwned(LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
							LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				}
				metrics.recordStructuralRewrite(prepared.structuralStats);
				return result;
			} finally {
				// Closing releases the prepared generation and owned catalog references; the new
				// set took separate references above, so what it holds stays alive.
				prepared.close();
				metrics.recordPublication(Math.max(0L, System.nanoTime() - started));
			}
		}

		@Override
		public int generationCount(LmdbAdjacencyOverlaySet overlays) {
			// Null overlays count as zero generations.
			return overlays == null ? 0 : overlays.generationCount();
		}

		@Override
		public Object generationIdentity(LmdbAdjacencyOverlaySet overlays, int index) {
			// Returns the generation object itself, so identity comparisons show whether two
			// overlay sets share a generation.
			return overlays.generation(index);
		}

		@Override
		public long generationRevisionAt(LmdbAdjacencyOverlaySet overlays, int index) {
			return overlays.generation(index).revision();
		}

		/**
		 * Merges the inclusive range [from, toInclusive] into one generation and precomputes the
		 * overlay set with that range replaced, remembering the generation count it was computed
		 * from so replaceRange can add what was published later. Input retained bytes are summed
		 * with saturation for the merge metric; memory refusals are not remembered as maintenance
		 * failures.
		 */
		@Override
		public PreparedApply merge(LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, int from,
				int toInclusive) {
			long started = System.nanoTime();
			long inputRetainedBytes = 0L;
			for (int i = from; i <= toInclusive; i++) {
				inputRetainedBytes = saturatingAdd(inputRetainedBytes, overlays.generation(i).retainedBytes());
			}
			try {
				// mergeGenerationRange takes an exclusive end, hence the + 1.
				LmdbAdjacencyDeltaGeneration merged = mergeGenerationRange(base, overlays, from, toInclusive + 1);
				metrics.recordDeltaMerge(inputRetainedBytes, merged.retainedBytes());
				// The catalog belongs to the overlay set (ownsContextCatalog false), so closing
				// this prepared apply never releases it.
				var prepared = new PreparedApply(merged, overlays.contextCatalog(), false,
						overlays.extraSelectedSnapshot(), null, null, null);
				try {
					prepared.replacedOverlays = replacedRange(overlays, from, toInclusive, merged);
					prepared.premiseGenerationCount = overlays.generationCount();
				} catch (RuntimeException | Error failure) {
					// Closing releases the merged generation and any partly built replacement set
					// before the failure propagates.
					prepared.close();
					throw failure;
				}
				return prepared;
			} catch (RuntimeException | Error failure) {
				// a memory refusal is not a maintenance defect
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - started));
			}
		}

		/**
		 * Installs a merge result. Without a precomputed set the replacement is built now;
		 * otherwise the precomputed set is taken over and each generation published after the
		 * merge's premise is appended. Example: premise count 5 and current count 7 re-append
		 * generations 5 and 6, and only the last takes the current set's live bytes and statistics
		 * so the result matches the current totals.
		 */
		@Override
		public LmdbAdjacencyOverlaySet replaceRange(LmdbAdjacencyOverlaySet overlays, int from, int toInclusive,
				PreparedApply merged) {
			LmdbAdjacencyOverlaySet result = merged.replacedOverlays;
			if (result == null) {
				// no precomputed result: build the replaced range now
				try {
					// The merged generation is retained by replacedRange, so closing the prepared
					// apply afterwards drops only its own reference.
					return replacedRange(overlays, from, toInclusive, merged.generation);
				} finally {
					merged.close();
				}
			}
			// take over the precomputed result, then re-append the generations published after the merge's premise
			merged.replacedOverlays = null;
			merged.close();
			int count = overlays.generationCount();
			try {
				for (int index = merged.premiseGenerationCount; index < count; index++) {
					var appended = overlays.generation(index);
					boolean last = index == count - 1;
					var contexts = overlays.contextCatalog();
					// Each appended set needs its own catalog reference; it is released here only
					// if appendRetained fails.
					contexts.retain();
					LmdbAdjacencyOverlaySet next;
					try {
						next = result.appendRetained(
								appended, contexts, overlays.extraSelectedSnapshot(),
								last ? overlays.liveLogicalBytes() : result.liveLogicalBytesAfterAppend(appended),
								last ? overlays.planeStatistics() : result.planeStatistics());
					} catch (RuntimeException | Error failure) {
						contexts.release();
						throw failure;
					}
					// The previous intermediate set is released only after its successor holds its
					// own references.
					result.release();
					result = next;
				}
				return result;
			} catch (RuntimeException | Error failure) {
				// On failure the partial result is released, so the caller receives nothing it
				// must release.
				result.release();
				throw failure;
			}
		}

		/**
		 * Builds generations [0, from), the merged one, then those after toInclusive. Example:
		 * five generations with from 1 and toInclusive 3 give [g0, merged, g4]. Every entry is
		 * retained, including the merged one, whose earlier reference stays with the prepared
		 * apply.
		 */
		private LmdbAdjacencyOverlaySet replacedRange(LmdbAdjacencyOverlaySet overlays, int from, int toInclusive,
				LmdbAdjacencyDeltaGeneration mergedGeneration) {
			var current = overlays.generationsSnapshot();
			int removed = toInclusive - from + 1;
			var replacement = new LmdbAdjacencyDeltaGeneration[current.length - removed + 1];
			System.arraycopy(current, 0, replacement, 0, from);
			replacement[from] = mergedGeneration;
			System.arraycopy(current, toInclusive + 1, replacement, from + 1, current.length - toInclusive - 1);
			for (var generation : replacement) {
				generation.retain();
			}
			var contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return overlays.withReplacedRange(replacement, from, toInclusive, contexts,
						overlays.extraSelectedSnapshot(), overlays.liveLogicalBytes(), overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (var generation : replacement) {
					generation.release();
				}
				throw failure;
			}
		}

		/**
		 * Folds the first prefixCount generations into a new base via the consolidator. When not
		 * every generation is folded, a temporary prefix set is built and released in finally.
		 * prefixCount must be at least 1, since the last folded generation's revision becomes the
		 * new applied revision.
		 */
		@Override
		public Fold<LmdbInMemoryAdjacencyIndex> fold(LmdbInMemoryAdjacencyIndex base,
				LmdbAdjacencyOverlaySet overlays, int prefixCount) {
			long started = System.nanoTime();
			LmdbAdjacencyOverlaySet prefix = overlays;
			boolean ownsPrefix = false;
			if (prefixCount < overlays.generationCount()) {
				prefix = prefixOf(overlays, prefixCount);
				ownsPrefix = true;
			}
			try {
				// The projection treats the folded prefix as fully applied at the last folded
				// revision, with Long.MAX_VALUE as the gap revision, no pending tables and the
				// base revision as minimum snapshot revision.
				LmdbAdjacencyPublishedState projection = new LmdbAdjacencyPublishedState(0L, base, prefix, null,
						prefix.generation(prefixCount - 1).revision(), Long.MAX_VALUE,
						LmdbAdjacencyPublishedState.AdjacencyServingState.ROW_EXACT, base.baseRevision(),
						prefix.planeStatistics());
				LmdbPagedCsfConsolidator.Result result = LmdbPagedCsfConsolidator.consolidate(projection,
						account, workspaceRegionBytes);
				metrics.recordBaseFold(prefix.retainedBytes(), result.base().retainedBytes());
				logger.debug(
						"Folded {} overlay generations / {} rows into paged CSF: {} shared shards, {} replaced, {} newly allocated native bytes",
						result.foldedGenerationCount(), result.foldedRowCount(),
						result.rewrite().sharedShardCount(), result.rewrite().replacedShardCount(),
						result.rewrite().allocatedNativeBytes());
				return new Fold<>(result.base(), prefix.generation(prefixCount - 1).revision());
			} catch (RuntimeException | Error failure) {
				// Memory refusals are reported to the applier as transient, so only other failures
				// are remembered.
				if (!(failure instanceof LmdbAdjacencyMemoryRefusedException)) {
					rememberUnexpectedMaintenanceFailure(failure);
				}
				throw failure;
			} finally {
				if (ownsPrefix) {
					prefix.release();
				}
				metrics.recordCompaction(Math.max(0L, System.nanoTime() - started));
			}
		}

		/**
		 * Drops the first count generations; removing all of them yields null, the empty overlay
		 * state. Example: four generations and count 1 keep the last three, each retained once
		 * more for the new set.
		 */
		@Override
		public LmdbAdjacencyOverlaySet removePrefix(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] current = overlays.generationsSnapshot();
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
				return new LmdbAdjacencyOverlaySet(suffix, contexts, overlays.extraSelectedSnapshot(), -1L,
						overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : suffix) {
					generation.release();
				}
				throw failure;
			}
		}

		/**
		 * Copies the first count generations into a new set with its own generation and catalog
		 * references; on failure those references are released again.
		 */
		private LmdbAdjacencyOverlaySet prefixOf(LmdbAdjacencyOverlaySet overlays, int count) {
			LmdbAdjacencyDeltaGeneration[] prefix = Arrays.copyOf(overlays.generationsSnapshot(), count);
			for (LmdbAdjacencyDeltaGeneration generation : prefix) {
				generation.retain();
			}
			LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
			contexts.retain();
			try {
				return new LmdbAdjacencyOverlaySet(prefix, contexts, overlays.extraSelectedSnapshot(), -1L,
						overlays.planeStatistics());
			} catch (RuntimeException | Error failure) {
				contexts.release();
				for (LmdbAdjacencyDeltaGeneration generation : prefix) {
					generation.release();
				}
				throw failure;
			}
		}

		/**
		 * Invalidated builds and map resize conflicts are reported as invalidated builds, which
		 * rememberUnexpectedMaintenanceFailure also ignores.
		 */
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
			// True once the set holds at least twice the configured maximum; with a maximum of 8
			// that is 16 generations. multiplyExact throws rather than wrapping on overflow.
			return overlays.generationCount() >= Math.multiplyExact(2, options.maxDeltaGenerations());
		}

		@Override
		public boolean secondBaseFits(LmdbInMemoryAdjacencyIndex currentBase) {
			// A second base fits when the current total plus the current base's own charges stays
			// within the cap. Example: cap 1000, total 600 and base parts 300 give 900 and fit;
			// base parts 450 give 1050 and do not.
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
			base.close();
		}

		@Override
		public void retainOverlays(LmdbAdjacencyOverlaySet overlays) {
			// Both overlay hooks accept null because null means no overlays.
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
			// Closing is idempotent through the transferred flag, so releasing an already
			// published preparation does nothing.
			prepared.close();
		}

		/**
		 * Validates the transition against both sets and activates the added generations before
		 * the new set is published; afterPublish deactivates removed generations only after
		 * publication.
		 */
		@Override
		public void beforePublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				Transition transition) {
			LmdbAdjacencyGenerationTransition generations = toGenerationTransition(transition);
			generations.validate(previous, next);
			generations.activateAdditions(next);
		}

		@Override
		public void afterPublish(LmdbAdjacencyOverlaySet previous, LmdbAdjacencyOverlaySet next,
				Transition transition) {
			toGenerationTransition(transition).deactivateRemovals(previous);
		}

		@Override
		public void published(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> previous,
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> next) {
			LmdbInMemoryAdjacencyIndex base = next.base();
			if (base != null && base != previous.base()) {
				nodePredicateInconsistent.set(false);
				awaitStartupBuild = false;
				logger.info(
						"Published in-memory adjacency structures: format=paged-csf, snapshotRevision={}, appliedRevision={}, {}",
						base.baseRevision(), next.appliedRevision(), account.memoryUsageSummary());
			}
		}

		private LmdbAdjacencyGenerationTransition toGenerationTransition(Transition transition) {
			// A negative prefix count means the generations did not change.
			if (transition.prefixCount() < 0) {
				return LmdbAdjacencyGenerationTransition.noChange();
			}
			return LmdbAdjacencyGenerationTransition.rangeReplacement(transition.prefixCount(),
					transition.removedCount(), transition.addedCount());
		}

	}

	/**
	 * Turns a sealed delta into a prepared apply against the current base and overlays. The
	 * catalog and extra-selected predicates start from the overlays, or from the base when there
	 * are none; an empty delta yields a null generation with the inherited catalog, not owned. The
	 * catalog counts as owned only when the delta applier returned a different one, and on failure
	 * the new generation and any owned catalog are released.
	 */
	private PreparedApply prepareApply(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed,
			LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays, final long[] resolvedSelected) {
		LmdbAdjacencyDeltaGeneration generation = null;
		LmdbAdjacencyContextCatalog inheritedCatalog = overlays == null ? base.contextCatalog()
				: overlays.contextCatalog();
		LmdbAdjacencyContextCatalog contextCatalog = inheritedCatalog;
		boolean ownsContextCatalog = false;
		// Copies the overlay's extra-selected predicates so the result can be extended without
		// touching the published array.
		long[] extraSelected = overlays == null ? new long[0] : overlays.extraSelectedSnapshot();
		LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate = null;
		LmdbAdjacencyDeltaApplier.StructuralStats structuralStats = LmdbAdjacencyDeltaApplier.StructuralStats.EMPTY;
		try {
			if (!sealed.isEmpty()) {
				// Adds selected predicates first captured by this delta before deciding which rows
				// are covered.
				long[] mergedExtra = classifySelected(extraSelected, sealed, base, resolvedSelected);
				LongPredicate covered = coveredPredicate(base, mergedExtra);
				LmdbAdjacencyDeltaApplier.Result result = LmdbAdjacencyDeltaApplier.apply(sealed, base,
						contextCatalog, previousRows(base, overlays), covered, mergedExtra,
						account, workspaceRegionBytes, options.supernodeEdges(),
						options.supernodeChunkEdges(), options.supernodeTargetBytes(),
						LmdbAdjacencyMemoryAccount.MemoryKind.DELTA,
						LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA);
				generation = result.generation;
				contextCatalog = result.contextCatalog;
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

	/**
	 * Full coverage accepts every predicate; otherwise a predicate is covered by the base or by
	 * the extra-selected list, searched in unsigned order, so extraSelected must be
	 * unsigned-sorted.
	 */
	private LongPredicate coveredPredicate(LmdbInMemoryAdjacencyIndex base, final long[] extraSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		return coverage.isFull() ? rawId -> true
				: rawId -> coverage.covers(rawId) || unsignedContains(extraSelected, rawId);
	}

	/**
	 * Extends the extra-selected list with selected predicates that first appear in this delta.
	 * Predicates already covered or already listed, non-positive IDs and predicates absent from
	 * the delta's events are skipped. If the base catalog already knows a candidate, the base may
	 * hold its rows outside coverage, so the delta cannot be classified and the gap exception is
	 * thrown. Example: extras [3, 9] and resolved [5] captured in this delta give [3, 5, 9].
	 */
	private long[] classifySelected(final long[] extraSelected,
			final LmdbDirectAdjacencyCommitDelta.SealedDirectDelta sealed, final LmdbInMemoryAdjacencyIndex base,
			final long[] resolvedSelected) {
		LmdbAdjacencyCoverage coverage = base.coverage();
		if (coverage.isFull() || resolvedSelected.length == 0) {
			return extraSelected;
		}
		long[] merged = extraSelected;
		for (long id : resolvedSelected) {
			if (id == -1L || id <= 0 || coverage.covers(id)
					|| unsignedContains(merged, id)) {
				continue;
			}
			boolean captured = false;
			// Linear scan of the delta's event predicates; the loop ends at the first match.
			for (int i = 0; i < sealed.eventCount && !captured; i++) {
				captured = sealed.predicates[i] == id;
			}
			if (!captured) {
				continue;
			}
			if (base.predicateCatalog().ordinalForRaw(id) >= 0) {
				// absence of this predicate in the base cannot be proven from the base domain
				throw new AdjacencyClassificationGapException(sealed.revision(), id);
			}
			// Copying, appending and re-sorting keeps the list in unsigned order for
			// unsignedContains.
			long[] extended = Arrays.copyOf(merged, merged.length + 1);
			extended[merged.length] = id;
			sortUnsigned(extended);
			merged = extended;
		}
		return merged;
	}

	// resolves the configured IRIs that the base coverage left unresolved; lookup failures are skipped
	private long[] captureResolvedSelectedPredicates(final LmdbInMemoryAdjacencyIndex base) {
		// Without a base there is no coverage to complete, so nothing is resolved.
		if (base == null) {
			return new long[0];
		}
		LmdbAdjacencyCoverage coverage = base.coverage();
		// Only selected coverage with still unresolved IRIs and a value store can gain IDs here.
		if (coverage.isFull() || coverage.unresolvedConfiguredIris().isEmpty() || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[coverage.unresolvedConfiguredIris().size()];
		int count = 0;
		for (IRI unresolved : coverage.unresolvedConfiguredIris()) {
			try {
				// IRIs still unknown to the value store (-1 or non-positive) are dropped, and
				// lookup IOExceptions are skipped, so the result may be shorter than the
				// unresolved set.
				long id = valueStore.getId(unresolved);
				if (id != -1L && id > 0) {
					resolved[count++] = id;
				}
			} catch (IOException ignored) {
			}
		}
		// Trims to the IDs found and sorts them unsigned, the order coveredPredicate and
		// classifySelected search in.
		resolved = Arrays.copyOf(resolved, count);
		sortUnsigned(resolved);
		return resolved;
	}

	// with selected coverage, resolves the configured predicate IRIs to unsigned-sorted IDs
	long[] captureCommitCoverageMetadata() {
		// Commit-time capture applies only to selected coverage; full coverage needs no predicate
		// list.
		if (options.coverage() != DirectAdjacencyCoverage.SELECTED || valueStore == null) {
			return new long[0];
		}
		long[] resolved = new long[options.selectedPredicates().size()];
		int count = 0;
		for (IRI selected : options.selectedPredicates()) {
			try {
				long id = valueStore.getId(selected);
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

	/**
	 * Returns the lookup the delta applier uses to find each row's run before this delta: the
	 * newest overlay generation holding the row wins, where a tombstone means no previous run even
	 * if the base has one; otherwise the base answers, and its -1 and -2 results mean no run. Both
	 * search contexts are created once and reused by every call of the returned function.
	 */
	private LmdbAdjacencyDeltaApplier.PreviousRows previousRows(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays) {
		LmdbAdjacencyOverlaySet.LatestRowLookup overlaySearch = new LmdbAdjacencyOverlaySet.LatestRowLookup();
		LmdbAdjacencyContextCatalog overlayContexts = overlays == null ? base.contextCatalog()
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
			return handle == -1L || handle == -2L ? null
					: new LmdbAdjacencyDeltaApplier.OldRun(base.arenaCatalog(), base.contextCatalog(),
							handle);
		};
	}

	/**
	 * Binary search in unsigned order; an empty array returns false at once because high starts at
	 * -1. Example: in [2, 7, -1] the value -1 is the largest unsigned entry and is found at index
	 * 2.
	 */
	private static boolean unsignedContains(long[] sorted, long value) {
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

	/**
	 * Flipping the sign bit maps unsigned order onto signed order, so a signed sort followed by a
	 * second flip yields unsigned order. Example: 1 and -1 flip to Long.MIN_VALUE + 1 and
	 * Long.MAX_VALUE, sort in that order and flip back to [1, -1].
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
	 * Full coverage unless selected coverage is configured; selected IRIs with IDs become the
	 * unsigned-sorted covered set and the rest are kept as unresolved, for
	 * captureResolvedSelectedPredicates to resolve later. Unlike the capture methods, value store
	 * IOExceptions propagate here and abort the build.
	 */
	private LmdbAdjacencyCoverage resolveCoverage() throws IOException {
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
		// Idempotent: the flag is set first so read paths and waits that check it stop using
		// adjacency, the scheduler is resumed before the applier is closed, the capture executor
		// finishes queued work and the acceleration executor is interrupted.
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
		return acquire(snapshotRevision, 0L);
	}

	/**
	 * Pins a view to the snapshot revision. The strict-failure check may throw; closed stores,
	 * memory refusal, blocking write transactions and inexact acquisitions return fallback views
	 * with their reason. An exact acquisition is projected together with its pending tables into a
	 * view whose close callback decrements activeViews; any failure closes the acquisition so its
	 * hold is released.
	 */
	LmdbAdjacencyReadView acquire(long snapshotRevision, long lifetimeId) {
		throwIfStrictMaintenanceFailed();
		if (closed) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.DISABLED, lifetimeId);
		}
		if (options.memoryRefused()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.MEMORY_REFUSED, lifetimeId);
		}
		// a blocking write transaction reads store-direct to honor read-your-writes
		if (writeTransactionBlocksAdjacency()) {
			return fallback(snapshotRevision, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES, lifetimeId);
		}
		AdjacencyAcquisition<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> acquisition = applier
				.acquire(snapshotRevision);
		if (!acquisition.exact()) {
			return fallback(snapshotRevision, acquisition.reason(), lifetimeId);
		}
		try {
			// The applier hands pending tables back untyped; they are cast back to this store's
			// own pending table type.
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
			LmdbAdjacencyReadView view = LmdbAdjacencyReadView.exact(snapshotRevision, acquisition, projection,
					this::onViewClosed, lifetimeId);
			// Counted only after the view exists, so failing acquisitions never inflate
			// activeViews.
			activeViews.incrementAndGet();
			return view;
		} catch (RuntimeException | Error failure) {
			acquisition.close();
			throw failure;
		}
	}

	/**
	 * Threads currently blocked in awaitWriteAdmission, exposed for tests.
	 */
	private final AtomicInteger admissionWaiters = new AtomicInteger();

	/**
	 * Off by default: while the scheduler is paused, committers then only wait for the log head to
	 * be sealed instead of waiting for publication.
	 */
	private volatile boolean committersWaitWhilePaused;

	/**
	 * Set by the owner through setStartupScheduling; while it is not done, maintenance counts as
	 * pending and committers may wait for the startup build.
	 */
	private volatile CompletableFuture<Void> startupScheduling;

	private volatile boolean closed;

	/**
	 * Answers from the base alone, so it declines when synopses are off, the predicate has no base
	 * ordinal or an overlay generation is visible at the snapshot.
	 */
	NativeLmdbQuerySource.LabelSynopsis labelSynopsis(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		// -2 means declined and -1 an extra-selected predicate the base does not hold; both are
		// negative and decline here.
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal < 0) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			return null;
		}
		return state.base().labelSynopsis(basePredicateOrdinal, plane(bySubjectPlane, explicit), account);
	}

	NativeLmdbQuerySource.NodeDomainSynopsis nodeDomainSynopsis(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainSynopsis(plane(bySubjectPlane, explicit), account);
	}

	NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainPresence(plane(bySubjectPlane, explicit), account);
	}

	/**
	 * Intersects two node domains using base data only. Equal planes intersect the left synopsis
	 * with itself; otherwise the left synopsis meets the right presence, and if either is missing
	 * the roles are swapped. Null when neither pairing is available.
	 */
	NativeLmdbQuerySource.NodeDomainIntersection nodeDomainIntersection(LmdbAdjacencyReadView view,
			boolean leftBySubjectPlane, boolean rightBySubjectPlane, boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbNodeDomainSynopsis left = state.base().nodeDomainSynopsis(plane(leftBySubjectPlane, explicit), account);
		if (leftBySubjectPlane == rightBySubjectPlane) {
			return left == null ? null : left.intersection(left);
		}
		NativeLmdbQuerySource.NodeDomainPresence right = state.base()
				.nodeDomainPresence(plane(rightBySubjectPlane, explicit), account);
		if (left != null && right != null) {
			return left.intersection(right);
		}
		LmdbNodeDomainSynopsis reversedLeft = state.base()
				.nodeDomainSynopsis(plane(rightBySubjectPlane, explicit), account);
		NativeLmdbQuerySource.NodeDomainPresence reversedRight = state.base()
				.nodeDomainPresence(plane(leftBySubjectPlane, explicit), account);
		return reversedLeft != null && reversedRight != null
				? reversedLeft.intersection(reversedRight)
				: null;
	}

	NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit, LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer) throws IOException {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainDatatypeSummary(plane(bySubjectPlane, explicit), account, lookup, observer);
	}

	/**
	 * The base alone answers only for an exact snapshot no newer than the applied revision, with
	 * no pending table at or below it, full coverage and no visible overlay generation.
	 */
	private boolean baseDomainServes(LmdbAdjacencyReadView view) {
		if (view == null
				|| !view.servesSnapshot()
				|| closed
				|| options.mode() != DirectAdjacencyMode.PREFER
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
		return state.base().coverage().isFull()
				&& !hasApplicableOverlay(state.overlays(), view.snapshotRevision());
	}

	/**
	 * Only the first generation is tested, since later ones carry later revisions. Example:
	 * revisions 12 and 15 with snapshot 10 give false; snapshot 12 gives true.
	 */
	private static boolean hasApplicableOverlay(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		return overlays != null
				&& overlays.generationCount() != 0
				&& overlays.generation(0).revision() <= snapshotRevision;
	}

	/**
	 * Binds the node-predicate view when enumeration is complete for the plane; a decline is
	 * recorded and reported to the observer with its reason.
	 */
	NativeLmdbQuerySource.NodePredicates bindNodePredicates(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String declineReason = variablePredicateDeclineReason(view, plane, true);
		if (declineReason != null) {
			observeVariablePredicate(observer, false, declineReason, bySubject);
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
	 * Same gate as bindNodePredicates except that predicate enumeration is not required, and it
	 * returns the same view type.
	 */
	NativeLmdbQuerySource.DynamicAdjacency bindDynamicAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String declineReason = variablePredicateDeclineReason(view, plane, false);
		if (declineReason != null) {
			observeVariablePredicate(observer, false, declineReason, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "DYNAMIC_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	NativeLmdbQuerySource.WildcardAdjacency bindWildcardAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// Wildcard adjacency needs an exact full snapshot, so any gap in coverage or pending rows
		// at the snapshot declines.
		if (!exactFullSnapshot(view) || !view.state().base().coverage().isFull()) {
			observeWildcardPredicate(observer, false,
					"WILDCARD_ADJACENCY_REQUIRES_EXACT_FULL_SNAPSHOT", bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeWildcardPredicate(observer, true, "WILDCARD_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectWildcardAdjacency(view, plane(bySubject, explicit),
				this::scheduleAdaptiveAcceleration);
	}

	private void observeWildcardPredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			boolean producerUsed, String reason, boolean bySubject) {
		observe(observer, producerUsed, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L,
				-1L, -1L);
	}

	/**
	 * Checks in order and returns the first failing reason, or null when the view may serve: store
	 * and view state, mode, write transaction, revision completeness, full coverage and, when
	 * enumeration is required, a usable node-predicate index for the plane.
	 */
	private String variablePredicateDeclineReason(LmdbAdjacencyReadView view, int plane, boolean requireEnumeration) {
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
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!base.coverage().isFull()) {
			return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
		}
		if (requireEnumeration && (!nodePredicateServingEnabled() || !base.supportsPredicateEnumeration(plane)
				|| base.nodePredicateIndexOrNull() == null)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE.name();
		}
		return null;
	}

	private void observeVariablePredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			boolean used, String reason, boolean bySubject) {
		if (!used) {
			// The metric always counts PREDICATE_ENUMERATION_INCOMPLETE, while the observer
			// receives the specific reason string.
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE);
		}
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L,
				-1L);
	}

	/**
	 * Plans prefix runs for one or two prefix positions when no subject, object or context is
	 * bound. A leading position 0 (optionally followed by 2) gives the outgoing plan, a leading 2
	 * (optionally followed by 0) the incoming plan, both with a bound predicate; a single position
	 * 1 gives the predicate plan. Example: [0, 2] with predicate 7 bound plans outgoing runs.
	 */
	LmdbPrefixRunPlan tryPrefixRunPlan(LmdbAdjacencyReadView view, int[] prefixPositions, long subject,
			long predicate, long object, long context) {
		if (!LmdbPrefixRunPlan.isEnabled() || !scanAggregatesEnabled() || prefixPositions == null
				|| prefixPositions.length < 1 || prefixPositions.length > 2) {
			return null;
		}
		boolean subjectFixed = subject > 0;
		boolean objectFixed = object > 0;
		boolean contextFilter = context >= 0;
		if (subjectFixed || objectFixed || contextFilter) {
			return null;
		}
		if (predicate > 0 && prefixPositions[0] == 0 && (prefixPositions.length == 1 || prefixPositions[1] == 2)) {
			if (completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			return LmdbPrefixRunPlan.adjacencyOutgoing(prefixPositions);
		}
		if (predicate > 0 && prefixPositions[0] == 2 && (prefixPositions.length == 1 || prefixPositions[1] == 0)) {
			if (completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			return LmdbPrefixRunPlan.adjacencyIncoming(prefixPositions);
		}
		if (prefixPositions.length == 1 && prefixPositions[0] == 1) {
			// Without a bound predicate every predicate is walked, which needs the snapshot to
			// equal the applied revision under full coverage; a bound predicate needs that
			// equality and a complete ordinal.
			if (predicate <= 0 && exactCurrentFullCoverage(view)) {
				return LmdbPrefixRunPlan.adjacencyPredicate(prefixPositions);
			}
			if (predicate > 0
					&& view.snapshotRevision() == view.state().appliedRevision()
					&& completeBasePredicateOrdinal(view, predicate) != -2L) {
				return LmdbPrefixRunPlan.adjacencyPredicate(prefixPositions);
			}
			return null;
		}
		return null;
	}

	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject,
			long predicate, long object, long context, boolean explicit, boolean countRunRows) {
		return tryPrefixRuns(view, plan, subject, predicate, object, context, explicit, countRunRows, null);
	}

	/**
	 * Opens the cursor for a plan made by tryPrefixRunPlan, re-checking its conditions because the
	 * view may differ. A plan rejecting every context yields the empty cursor; predicate plans use
	 * the predicate prefix cursor, and outgoing or incoming plans bind the complete adjacency of
	 * the subject or object plane.
	 */
	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject,
			long predicate, long object, long context, boolean explicit, boolean countRunRows,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (plan == null || !plan.usesAdjacency() || !scanAggregatesEnabled()
				|| subject > 0 || object > 0 || context >= 0) {
			return null;
		}
		if (plan.rejectsEveryContext()) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		if (plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.PREDICATE) {
			if ((predicate <= 0 && !exactCurrentFullCoverage(view))
					|| (predicate > 0 && (view.snapshotRevision() != view.state().appliedRevision()
							|| completeBasePredicateOrdinal(view, predicate) == -2L))) {
				return null;
			}
			metrics.recordHit();
			return new LmdbDirectAdjacencyPredicatePrefixRunCursor(view, explicit, countRunRows, predicate,
					cancellation);
		}
		if (predicate <= 0) {
			return null;
		}
		boolean bySubjectPlane = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_NEIGHBOR;
		boolean byObjectPlane = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_NEIGHBOR;
		if (!bySubjectPlane && !byObjectPlane) {
			return null;
		}
		LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, bySubjectPlane, explicit);
		if (adjacency == null) {
			return null;
		}
		long wholePlaneCount = -1;
		if (plan.wholePlaneCount() && !plan.hasContextFilter()) {
			// Plane statistics describe the applied revision, so a snapshot behind it cannot use
			// them; the bound adjacency is closed before declining.
			if (view.snapshotRevision() != view.state().appliedRevision()) {
				adjacency.close();
				return null;
			}
			wholePlaneCount = view.state().planeStatistics().quadCount(predicate, plane(true, explicit));
		}
		metrics.recordHit();
		// A two-position prefix uses the nested cursor, which does not take the whole-plane count.
		if (plan.prefixLength() == 2) {
			return new LmdbDirectAdjacencyNestedPrefixRunCursor(view, adjacency, predicate, bySubjectPlane,
					countRunRows, plan, cancellation);
		}
		return new LmdbDirectAdjacencyPrefixRunCursor(view, adjacency, predicate, bySubjectPlane, countRunRows,
				wholePlaneCount, plan, cancellation);
	}

	/**
	 * Like exactFullSnapshot but requires the snapshot to equal the applied revision, as the
	 * predicate runs read applied-revision statistics.
	 */
	private boolean exactCurrentFullCoverage(LmdbAdjacencyReadView view) {
		return view != null
				&& view.servesSnapshot()
				&& !closed
				&& options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency()
				&& view.snapshotRevision() == view.state().appliedRevision()
				&& view.state().base().coverage().isFull();
	}

	private LmdbDirectNativeAdjacency bindCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	/**
	 * Skips the serving checks: callers already established an exact full snapshot, so only the
	 * base binding can decline.
	 */
	private LmdbDirectNativeAdjacency bindAdmittedCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		LmdbInMemoryAdjacencyIndex base = view.state().base();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		long basePredicateOrdinal = view.state().base().bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	/**
	 * Builds the catalog array the native adjacency resolves handles against: slot 0 is the base
	 * and slot i + 1 is generation i, matching the source numbers packed by kernelFind. Example:
	 * two generations give [base, g0, g1].
	 */
	private LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			long basePredicateOrdinal, boolean bySubjectPlane, boolean explicit) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		int generationCount = overlays == null ? 0 : overlays.generationCount();
		LmdbAdjacencyArenaCatalog[] retained = new LmdbAdjacencyArenaCatalog[1 + generationCount];
		retained[0] = state.base().arenaCatalog();
		for (int i = 0; i < generationCount; i++) {
			retained[i + 1] = overlays.generation(i).catalog();
		}
		return new LmdbDirectNativeAdjacency(view, predicate, basePredicateOrdinal,
				plane(bySubjectPlane, explicit), retained, state.contextCatalog(),
				this::scheduleAdaptiveAcceleration);
	}

	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate) {
		return completeBasePredicateOrdinal(view, predicate, true);
	}

	/**
	 * Returns -2 when the view may not serve this predicate, -1 for an extra-selected predicate
	 * the base does not know (its rows all live in overlays), and otherwise the base ordinal.
	 * recordFallbacks false lets planning probes such as rootScanIndexName check without counting
	 * fallbacks.
	 */
	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate, boolean recordFallbacks) {
		if (view == null
				|| !view.servesSnapshot()
				|| closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| predicate <= 0) {
			return -2L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (view.snapshotRevision() > state.appliedRevision()) {
			if (recordFallbacks) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
			}
			return -2L;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				if (recordFallbacks) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
				}
				return -2L;
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		long predicateOrdinal = base.bindPredicate(predicate);
		if (predicateOrdinal == -2L) {
			if (overlays == null || !overlays.extraSelected(predicate)) {
				if (recordFallbacks) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED);
				}
				return -2L;
			}
			predicateOrdinal = -1L;
		}
		return predicateOrdinal;
	}

	/**
	 * Finds the run of a key for a kernel adjacency. The newest visible generation that covers the
	 * row decides it: -4 means exactly empty and -3 means not covered there, so the search
	 * continues; a hit is packed with source i + 1. The base answers last, and an uncovered base
	 * row cannot occur for a predicate bound as complete, so it is reported as a broken invariant.
	 */
	long kernelFind(LmdbAdjacencyReadView view, long localId, int plane, long predicate,
			long basePredicateOrdinal, LmdbAdjacencyLookupContext context) {
		if (localId <= 0) {
			return -1L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			long snapshotRevision = view.snapshotRevision();
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= snapshotRevision) {
					long found = generation.find(localId, plane, predicate);
					if (found == -4L) {
						return -1L;
					}
					if (found != -3L) {
						return LmdbDirectNativeAdjacency.packHandle(i + 1, found);
					}
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		long baseHandle = base.findRunByOrdinal(localId, plane, basePredicateOrdinal, context);
		if (baseHandle == -1L) {
			return -1L;
		}
		if (baseHandle == -2L) {
			throw new IllegalStateException(
					"kernel adjacency observed an uncovered row despite the completeness rule");
		}
		return LmdbDirectNativeAdjacency.packHandle(0, baseHandle);
	}

		private LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason) {
			return fallback(snapshotRevision, reason, 0L);
		}

		/**
		 * Records the fallback metric before building the fallback view, so every fallback view is
		 * counted.
		 */
		private LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason,
				long lifetimeId) {
			metrics.recordFallback(reason);
			return LmdbAdjacencyReadView.fallback(snapshotRevision, reason, lifetimeId);
		}

		void onViewClosed() {
			activeViews.decrementAndGet();
		}

		void recordFallback(LmdbAdjacencyMetrics.FallbackReason reason) {
			metrics.recordFallback(reason);
		}

		void recordPlannerStatsHit() {
			metrics.recordPlannerStatsHit();
		}

	/**
	 * Outcome of a row lookup: handle -1 is an exact empty row, -2 a decline carrying its reason,
	 * and a positive handle a run in the given catalog. singlePageContextMiss marks a context miss
	 * proven within one page, which lets checkpointGraphOpenMiss skip its checkpoint.
	 */
	private record ResolvedRow(long handle, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMetrics.FallbackReason reason, boolean singlePageContextMiss) {
		private static final ResolvedRow EXACT_EMPTY = new ResolvedRow(-1L, null, null, false);
		/**
		 * Has the same -1 handle as EXACT_EMPTY, so callers comparing handles treat it as empty.
		 */
		private static final ResolvedRow SINGLE_PAGE_EMPTY = new ResolvedRow(-1L, null, null, true);
		private static final ResolvedRow PENDING = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW, false);
		private static final ResolvedRow UNCOVERED = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED, false);
	}

    /**
     * Exact out-degree or in-degree of one key under one predicate: a declined row records its
     * fallback and gives empty, an exact miss gives 0, and a found run gives its edge count across
     * every context.
     */
    @Override
    public OptionalLong exactDegree(LmdbAdjacencyReadView view, long predicate, long key, boolean bySubject,
            boolean explicit) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L || key <= 0L) {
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

    /**
     * Only for a pattern varying the object with a bound predicate and unbound object over a
     * universal candidate; the subject-plane adjacency is bound and closed again once the domain
     * for the pattern's LMDB index name is computed.
     */
    NativeLmdbQuerySource.OrderedIntegerDomain orderedIntegerDomain(LmdbAdjacencyReadView view, long subject,
            long predicate, long object, long context, int varyingField, boolean explicit) {
        if (varyingField != 2 || predicate <= 0L || object > 0L || !offersUniversalCandidate(view)) {
            return null;
        }
        LmdbDirectNativeAdjacency bound = bindCompleteAdjacency(view, predicate, true, explicit);
        if (bound == null) {
            return null;
        }
        try {
            return bound.orderedIntegerDomain(
                    tripleStore.getIndexName(subject, predicate, object, context));
        } finally {
            bound.close();
        }
    }

    /**
     * Average neighbours per key, quads divided by keys from the plane statistics, which describe
     * the applied revision and so need the snapshot to equal it. Example: 120 quads over 40 keys
     * give 3.0; zero quads give 0.0, and quads without keys give empty.
     */
    @Override
    public OptionalDouble meanFanOut(LmdbAdjacencyReadView view, long predicate, boolean bySubject, boolean explicit) {
        if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L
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
        if (keys <= 0L) {
            return OptionalDouble.empty();
        }
        return OptionalDouble.of((double) quads / (double) keys);
    }

    /**
     * Key count of the plane for the predicate, from the same applied-revision statistics as
     * meanFanOut.
     */
    OptionalLong keyDomainCardinality(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
            boolean explicit) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || predicate <= 0L
                || view.snapshotRevision() != view.state().appliedRevision()
                || !planeCovered(view, predicate)) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(view.state().planeStatistics()
                .keyCount(predicate, plane(bySubject, explicit)));
    }

    OptionalDouble meanNodeDegree(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        // Quads divided by the profile's scale term.
        double[] profile = nodeProfile(view, bySubject, explicit);
        return profile == null
                ? OptionalDouble.empty()
                : OptionalDouble.of(profile[0] / profile[2]);
    }

    OptionalDouble meanNodePredicates(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        // Key-predicate pairs divided by the profile's scale term.
        double[] profile = nodeProfile(view, bySubject, explicit);
        return profile == null
                ? OptionalDouble.empty()
                : OptionalDouble.of(profile[1] / profile[2]);
    }

    /**
     * Sums quads and key counts over every predicate of the plane and tracks the largest key
     * count, dividing by sqrt(pairs * largest). Example: predicates with 40 keys/120 quads and 10
     * keys/30 quads give 150 quads, 50 pairs, largest 40 and scale sqrt(2000) ≈ 44.7, so mean
     * degree ≈ 3.35 and mean predicates ≈ 1.12. An empty plane returns {0, 0, 1}, making both
     * means 0.0.
     */
    private double[] nodeProfile(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
        if (!plannerStatsEnabled() || view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || view.snapshotRevision() != view.state().appliedRevision()
                || !view.state().base().coverage().isFull()) {
            return null;
        }
        LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
        LmdbAdjacencyPlaneStatistics.PredicateDomain domain
                = statistics.predicateDomain();
        int plane = plane(bySubject, explicit);
        double quads = 0.0d;
        double pairs = 0.0d;
        double largest = 0.0d;
        for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
            long predicate = domain.predicateAt(ordinal);
            long keys = statistics.keyCount(predicate, plane);
            quads += statistics.quadCount(predicate, plane);
            pairs += keys;
            largest = Math.max(largest, keys);
        }
        if (quads <= 0.0d) {
            return new double[] { 0.0d, 0.0d, 1.0d };
        }
        if (pairs <= 0.0d) {
            return null;
        }
        return new double[] { quads, pairs, Math.sqrt(pairs * largest) };
    }

    OptionalLong predicateDomainCardinality(LmdbAdjacencyReadView view) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()
                || view.snapshotRevision() != view.state().appliedRevision()
                || !view.state().base().coverage().isFull()) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(view.state().planeStatistics().predicateDomain().size());
    }

    @Override
    public int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit) {
        // Without cancellation there is no checkpoint before or after the count.
        return tryHas(view, subject, predicate, object, context, explicit, null);
    }

    int tryHas(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, NativeLmdbQuerySource.CursorCancellation cancellation) {
        long result = countOrCheck(view, subject, predicate, object, context, explicit, true, cancellation);
        // Maps the count: negative means not answered (-1), positive means present (1), zero means
        // absent (0).
        return result < 0L ? -1 : (result > 0L ? 1 : 0);
    }

    @Override
    public long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit) {
        return tryCount(view, subject, predicate, object, context, explicit, null);
    }

    long tryCount(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, NativeLmdbQuerySource.CursorCancellation cancellation) {
        return countOrCheck(view, subject, predicate, object, context, explicit, false, cancellation);
    }

    /**
     * With cancellation, a worker-scoped cancellation is checkpointed before and after the count
     * so both ends of a long count observe it.
     */
    private long countOrCheck(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (cancellation == null) {
            return tryCountInternal(view, subject, predicate, object, context, explicit, existenceOnly, null);
        }
        NativeLmdbQuerySource.CursorCancellation checked = cancellation.forWorker();
        checked.checkpoint();
        long result = tryCountInternal(view, subject, predicate, object, context, explicit, existenceOnly, checked);
        checked.checkpoint();
        return result;
    }

    /**
     * Counts every statement of a predicate with subject, object and context unbound; -1 from the
     * counter becomes an empty optional.
     */
    OptionalLong exactPredicateCount(LmdbAdjacencyReadView view, long predicate, boolean explicit) {
        if (predicate <= 0L) {
            return OptionalLong.empty();
        }
        long result = tryCountInternal(view, -1L, predicate, -1L, -1L, explicit, false, null);
        return result < 0L ? OptionalLong.empty() : OptionalLong.of(result);
    }

    /**
     * Mirrors the conditions under which tryCountInternal answers a predicate-only count from the
     * plane statistics.
     */
    boolean canExactPredicateCount(LmdbAdjacencyReadView view, long predicate) {
        return predicate > 0L
                && view != null
                && view.servesSnapshot()
                && !closed
                && options.mode() == DirectAdjacencyMode.PREFER
                && !writeTransactionBlocksAdjacency()
                && scanAggregatesEnabled()
                && view.snapshotRevision() == view.state().appliedRevision()
                && planeCovered(view, predicate);
    }

    /**
     * Counts or tests statements exactly, or returns -1 so the caller asks LMDB. A context filter
     * with no node bound is either left to an LMDB index whose prefix covers the bound fields or
     * swept; an unbound predicate goes to node-predicate counting; a predicate-only pattern reads
     * the plane statistics; otherwise the bound key's row is resolved and its run counted or
     * searched.
     */
    private long tryCountInternal(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
            boolean explicit, boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (view == null || !view.servesSnapshot() || closed
                || options.mode() != DirectAdjacencyMode.PREFER
                || writeTransactionBlocksAdjacency()) {
            return -1L;
        }
        boolean subjectBound = subject > 0L;
        boolean objectBound = object > 0L;
        if (!subjectBound && !objectBound && context >= 0L) {
            // When an LMDB index prefix covers the bound predicate and context, that index answers
            // more directly than a sweep, so this declines.
            if (tripleStore.indexPrefixCoversBoundFields(-1L, predicate, -1L, context)) {
                return -1L;
            }
            return countContextSweep(view, predicate, context, explicit, existenceOnly, cancellation);
        }
        if (predicate <= 0L) {
            return countNodeStatements(view, subject, object, context, explicit, subjectBound, objectBound,
                    existenceOnly, cancellation);
        }
        if (!subjectBound && !objectBound) {
            if (scanAggregatesEnabled()
                    && view.snapshotRevision() == view.state().appliedRevision()
                    && planeCovered(view, predicate)) {
                long result = view.state().planeStatistics()
                        .quadCount(predicate, plane(true, explicit));
                metrics.recordHit();
                return result;
            }
            return -1L;
        }
        boolean bySubject;
        long key;
        long boundNeighbor;
        // With both nodes bound the subject is the key and the object becomes a neighbour searched
        // within the subject's run.
        if (subjectBound) {
            bySubject = true;
            key = subject;
            boundNeighbor = objectBound ? object : -1L;
        } else {
            bySubject = false;
            key = object;
            boundNeighbor = -1L;
        }
        Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
        ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null, context, poll);
        if (row.handle == -2L) {
            metrics.recordFallback(row.reason);
            return -1L;
        }
        if (row.handle == -1L) {
            metrics.recordExactMiss();
            return 0L;
        }
        ContextCatalog contexts = view.state().contextCatalog();
        LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor(poll);
        // A context filter without a neighbour is answered from the run's context metadata without
        // walking neighbours.
        if (boundNeighbor < 0L && context >= 0L) {
            LmdbAdjacencyRunCodec.resolveContextMetadata(row.catalog, row.handle, cursor);
            long result = LmdbAdjacencyRunCodec.countContext(contexts, cursor, context, existenceOnly);
            metrics.recordHit();
            return result;
        }
        LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
        long edges = cursor.edgeCount();
        // No neighbour and no context: the edge count of the resolved run is the answer.
        if (boundNeighbor < 0L && context < 0L) {
            metrics.recordHit();
            return edges;
        }
        // A context unknown to the catalog cannot occur in any run, so the count is an exact zero.
        if (context > 0L && contexts.ordinalForRaw(context) < 0L) {
            metrics.recordExactMiss();
            return 0L;
        }
        // lowerBound finds the first entry at or after the bound neighbour (and context), and the
        // loop below stops at the first entry whose neighbour differs.
        long from = 0L;
        if (boundNeighbor > 0L) {
            from = LmdbAdjacencyRunCodec.lowerBound(contexts, cursor, 0L, boundNeighbor,
                    context >= 0L ? context : 0L);
        }
        // With both neighbour and context bound, one position decides presence: it matches only if
        // both fields match there.
        if (boundNeighbor > 0L && context >= 0L) {
            boolean present = from < edges
                    && LmdbAdjacencyRunCodec.neighborAt(cursor, from) == boundNeighbor
                    && LmdbAdjacencyRunCodec.contextAt(contexts, cursor, from) == context;
            metrics.recordHit();
            return present ? 1L : 0L;
        }
        long matches = 0L;
        long candidateEnd = from;
        // nextContextCandidate jumps to the next entry range that may hold the context, and
        // candidateEnd marks where that range ends, so the jump happens only when the loop crosses
        // it.
        for (long i = from; i < edges; i++) {
            if (poll != null) {
                poll.run();
            }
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
            long entryContext = LmdbAdjacencyRunCodec.contextAt(contexts, cursor, i);
            if (context >= 0L && entryContext != context) {
                continue;
            }
            matches++;
            // Existence checks stop at the first match, so tryHas returns 1 without walking the
            // rest of the run.
            if (existenceOnly) {
                break;
            }
        }
        metrics.recordHit();
        return matches;
    }

    /**
     * Counts a context across one predicate, or across every predicate of the domain when none is
     * bound, on the subject plane. An exact full snapshot makes every predicate bindable, so a
     * null binding is reported as a broken invariant; addExact throws instead of wrapping, and
     * existence checks stop at the first positive count.
     */
    private long countContextSweep(LmdbAdjacencyReadView view, long predicate, long context, boolean explicit,
            boolean existenceOnly, NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (!scanAggregatesEnabled() || !exactFullSnapshot(view)) {
            return -1L;
        }
        long count = 0L;
        Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
        LmdbAdjacencyPlaneStatistics.PredicateDomain predicates
                = view.state().planeStatistics().predicateDomain();
        // The loop runs once for a bound predicate and once per domain predicate otherwise.
        for (int ordinal = 0; ordinal < (predicate > 0L ? 1 : predicates.size()); ordinal++) {
            if (poll != null) {
                poll.run();
            }
            long current = predicate > 0L ? predicate : predicates.predicateAt(ordinal);
            try (LmdbDirectNativeAdjacency adjacency
                    = bindAdmittedCompleteAdjacency(view, current, true, explicit)) {
                if (adjacency == null) {
                    throw new IllegalStateException(
                            "exact FULL graph count observed an incomplete predicate: " + current);
                }
                long added = countContextPlane(adjacency, context, existenceOnly, poll);
                count = Math.addExact(count, added);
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

    /**
     * Prefers the page cursor, counting the context page by page; when the adjacency offers none,
     * each root run is counted, with a run cursor wrapping the cancellation poll so long runs are
     * polled too.
     */
    private static long countContextPlane(LmdbDirectNativeAdjacency adjacency, long context,
            boolean existenceOnly, Runnable cancellationPoll) {
        try (LmdbDirectNativeAdjacency.DirectPageCursor pages = adjacency.openPageCursor()) {
            if (pages != null) {
                long count = 0L;
                while (pages.advance()) {
                    if (cancellationPoll != null) {
                        cancellationPoll.run();
                    }
                    long added = pages.countContext(context, existenceOnly);
                    count = Math.addExact(count, added);
                    if (existenceOnly && count > 0L) {
                        return 1L;
                    }
                }
                return count;
            }
        }
        long count = 0L;
        LmdbAdjacencyRunCodec.RunCursor cancellationCursor = cancellationPoll == null
                ? null : new LmdbAdjacencyRunCodec.RunCursor(cancellationPoll);
        try (LmdbDirectNativeAdjacency.RootScanCursor roots = adjacency.rootScanCursor(-1L, cancellationPoll)) {
            while (roots.advance()) {
                long added = adjacency.countContext(roots.run(), context, existenceOnly, cancellationCursor);
                count = Math.addExact(count, added);
                if (existenceOnly && count > 0L) {
                    return 1L;
                }
            }
        }
        return count;
    }

    /**
     * Counts statements of a single bound node across all predicates via the node-predicate
     * projection; a pattern with both or neither node bound declines. A subject key that ValueIds
     * does not classify as a reference has no subject rows, giving an exact zero without an
     * iterator.
     */
    private long countNodeStatements(LmdbAdjacencyReadView view, long subject, long object, long context,
            boolean explicit, boolean subjectBound, boolean objectBound, boolean existenceOnly,
            NativeLmdbQuerySource.CursorCancellation cancellation) {
        if (subjectBound == objectBound) {
            return -1L;
        }
        long key = subjectBound ? subject : object;
        int plane = plane(subjectBound, explicit);
        LmdbAdjacencyMetrics.FallbackReason decline = nodePredicateDecline(view, key, plane);
        if (decline != null) {
            metrics.recordFallback(decline);
            return -1L;
        }
        if (!ValueIds.isReference(key) && subjectBound) {
            metrics.recordExactMiss();
            return 0L;
        }
        // 0 walks from a bound subject, 1 from a bound object
        int direction = subjectBound ? 0 : 1;
        try (LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view, plane, key,
                context, direction, -1L, this::onNodePredicateInconsistency, cancellation)) {
            long result = existenceOnly
                    ? (iterator.hasAnyStatement() ? 1L : 0L)
                    : iterator.countStatements();
            if (result == 0L) {
                metrics.recordExactMiss();
            } else {
                metrics.recordHit();
            }
            return result;
        }
    }

	/**
	 * Polls the cursor cancellation on every run and checkpoints the probe deadline every 1024 runs.
	 */
	private static final class CountCancellationPoll implements Runnable {
		/**
		 * The cancellation polled on every run; the probe deadline is checked once per 1024 runs.
		 */
		private final NativeLmdbQuerySource.CursorCancellation cancellation;
		private int ticks;

		private CountCancellationPoll(NativeLmdbQuerySource.CursorCancellation cancellation) {
			this.cancellation = cancellation;
		}

		@Override
		public void run() {
			cancellation.poll();
			// The mask is zero on every 1024th call; even after the int wraps, the cycle stays at
			// 1024 because 2^32 is a multiple of 1024.
			if ((++ticks & 1023) == 0) {
				cancellation.checkpointProbeDeadline();
			}
		}
	}

    /**
     * A predicate is covered by the base coverage or, for selected coverage, by the overlay's
     * extra-selected list.
     */
    private static boolean planeCovered(LmdbAdjacencyReadView view, long rawPredicate) {
        LmdbAdjacencyPublishedState state = view.state();
        if (state.base().coverage().covers(rawPredicate)) {
            return true;
        }
        LmdbAdjacencyOverlaySet overlays = state.overlays();
        return overlays != null && overlays.extraSelected(rawPredicate);
    }

    @Override
    public LmdbAdjacencyMetrics.Snapshot snapshotMetrics() {
        // Combines applier state, memory charges and overlay sizes into one snapshot; the base
        // charge reads 0 when no base exists, and overlay figures read 0 without overlays.
        var state = applierState();
        LmdbInMemoryAdjacencyIndex base = state.base();
        LmdbAdjacencyOverlaySet overlays = state.overlays();
        return metrics.snapshot(
                maintenanceState().name(),
                base == null ? -1L : base.baseRevision(),
                state.appliedRevision(),
                tripleStore.getDataRevision(),
                state.gapFromRevision(),
                state.gapFromRevision(),
                activeViews.get(),
                base == null ? 0L : account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BASE),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_COUNTERS),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.BUILD_OUTPUT),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.JAVA_METADATA),
                account.totalChargedBytes(),
                account.highWaterBytes(),
                options.requestedMaxBytes(),
                options.memoryLimitBytes(),
                options.effectiveMaxBytes(),
                account.chargedBytes(
                        LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_NATIVE),
                account.chargedBytes(
                        LmdbAdjacencyMemoryAccount.MemoryKind.NODE_PREDICATE_JAVA),
                overlays == null ? 0L : overlays.generationCount(),
                overlays == null ? 0L : overlays.nativeBytes(),
                overlays == null ? 0L : overlays.metadataBytes(),
                account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.RETAINED_SNAPSHOT));
    }

    LmdbAdjacencyMetrics.PhaseTimings phaseTimings() {
        return metrics.phaseTimings();
    }

	/**
	 * Names the direct index that can be proven definite before constructing an iterator. Null means LMDB may see rows.
	 */
	String definiteDirectIndexName(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		// Declines views that cannot serve as well as exact full snapshots, so it names indices
		// only for snapshots that are not exact-full.
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| exactFullSnapshot(view)) {
			return null;
		}
		boolean subjectBound = subject > 0;
		boolean predicateBound = predicate > 0;
		boolean objectBound = object > 0;
		// All of subject, predicate and object bound: any non-declined subject row lets the doubly
		// bound probe answer, so the subject-keyed index is named.
		if (predicateBound && subjectBound && objectBound) {
			if (!boundProbeEnabled()) {
				return null;
			}
			ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate);
			return row.handle == -2L ? null
					: directOrderWitness(order, "direct-spoc", subject, predicate, object, context);
		}
		// Exactly one node bound: a subject-keyed run yields object order and an object-keyed run
		// subject order, so other requested orders decline.
		if (predicateBound && subjectBound != objectBound) {
			if (order != null && !orderCompatible(order, subjectBound)) {
				return null;
			}
			long key = subjectBound ? subject : object;
			ResolvedRow row = resolveRow(view, key, plane(subjectBound, explicit), predicate);
			if (row.handle == -2L) {
				return null;
			}
			return directOrderWitness(order, subjectBound ? "direct-spoc" : "direct-ospc", subject, predicate, object,
					context);
		}
		// Predicate unbound with one node bound: only predicate order is possible, and only when
		// the node-predicate projection may answer that key.
		if (!predicateBound && subjectBound != objectBound) {
			if (order != null && order != StatementOrder.P) {
				return null;
			}
			long key = subjectBound ? subject : object;
			return nodePredicateDecline(view, key, plane(subjectBound, explicit)) == null
					? directOrderWitness(order, "direct-psoc", subject, predicate, object, context)
					: null;
		}
		if (predicateBound && !subjectBound && !objectBound) {
			String root = rootScanIndexName(view, order, subject, predicate, object, context);
			return root == null ? null : directOrderWitness(order, root, subject, predicate, object, context);
		}
		return null;
	}

	/**
	 * Without a requested order, the physical index name. With an order, the empty string when the
	 * ordered field is bound, since a single value is trivially ordered, and otherwise "direct-"
	 * plus that field. Example: order O with the object bound gives "".
	 */
	private static String directOrderWitness(StatementOrder order, String physicalIndexName, long subject,
			long predicate, long object, long context) {
		if (order == null) {
			return physicalIndexName;
		}
		char field = orderField(order);
		return fieldBound(field, subject, predicate, object, context) ? "" : "direct-" + field;
	}

	/**
	 * Returns the varying fields, in order, that both index names share after skipping bound fields, up to the first
	 * field where they differ. The result may be empty.
	 */
	private static String commonVaryingOrder(String directIndexName, String lmdbIndexName, long subject, long predicate,
			long object, long context) {
		// Walks both names skipping bound fields and collects matching varying fields until they
		// differ. Example: direct "spoc" and LMDB "posc" with subject and predicate bound both
		// yield o then c, so the result is "oc"; with only the predicate bound they yield s and o
		// at once, giving "".
		StringBuilder common = new StringBuilder(4);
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
			if (directAt == directIndexName.length() || lmdbAt == lmdbIndexName.length()) {
				return common.toString();
			}
			char directField = directIndexName.charAt(directAt++);
			char lmdbField = lmdbIndexName.charAt(lmdbAt++);
			if (!indexField(directField) || !indexField(lmdbField) || directField != lmdbField) {
				return common.toString();
			}
			common.append(directField);
		}
	}

	private static char orderField(StatementOrder order) {
		// The switch covers the four statement orders, one field letter each.
		return switch (order) {
			case S -> 's';
			case P -> 'p';
			case O -> 'o';
			case C -> 'c';
		};
	}

	private static boolean indexField(char field) {
		return field == 's' || field == 'p' || field == 'o' || field == 'c';
	}

	/**
	 * Context counts as bound from 0 upward; the other fields only when positive. Unknown letters
	 * count as unbound, and indexField rejects them afterwards.
	 */
	private static boolean fieldBound(char field, long subject, long predicate, long object, long context) {
		return switch (field) {
			case 's' -> subject > 0;
			case 'p' -> predicate > 0;
			case 'o' -> object > 0;
			case 'c' -> context >= 0;
			default -> false;
		};
	}

	/**
	 * Gives the reason a complete adjacency could not be bound, checking in the same order as
	 * completeBasePredicateOrdinal; once the other checks pass, coverage is what remains, so it
	 * returns PLANE_NOT_COVERED.
	 */
	private String completeAdjacencyDeclineReason(LmdbAdjacencyReadView view, long predicate) {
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
		LmdbAdjacencyPublishedState state = view.state();
		if (view.snapshotRevision() > state.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
	}

	private static void observe(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, StatementOrder requestedOrder,
			long subject, long predicate, long object, long context) {
		// A null observer turns observation into a no-op.
		if (observer != null) {
			observer.access(used, reason, requestedOrder, subject, predicate, object, context);
		}
	}

	private static <T extends AutoCloseable> T observeOpened(
			T opened,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer, String reason, StatementOrder requestedOrder,
			long subject, long predicate, long object, long context) {
		// If the observer throws, the opened cursor is closed with the failure attached before the
		// failure propagates, so the caller is not left with an open cursor.
		if (observer != null) {
			try {
				observer.access(true, reason, requestedOrder, subject, predicate, object, context);
			} catch (RuntimeException | Error failure) {
				KernelRuntime.closeCursor(opened, failure);
				throw failure;
			}
		}
		return opened;
	}

	private static boolean rootScanEnabled() {
		// Read on every call, so changing the property takes effect on the next request.
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.rootScan.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean boundProbeEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.boundProbe.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean scanAggregatesEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	/**
	 * Returns 0 to walk from the subject, 1 to walk from the object, or -1 when neither node can
	 * be served by the node-predicate projection; when both can, the cheaper side wins and a tie
	 * goes outgoing.
	 */
	private int nodePredicateDirection(LmdbAdjacencyReadView view, long subject, long object, boolean explicit) {
		boolean outgoing = subject > 0
				&& nodePredicateDecline(view, subject, plane(true, explicit)) == null;
		boolean incoming = object > 0
				&& nodePredicateDecline(view, object, plane(false, explicit)) == null;
		if (outgoing && (!incoming || preferOutgoingNodePredicates(view, subject, object, explicit, null))) {
			return 0;
		}
		return incoming ? 1 : -1;
	}

	/**
	 * Compares the row work of the outgoing and incoming projections; ties favour outgoing.
	 */
	private boolean preferOutgoingNodePredicates(LmdbAdjacencyReadView view, long subject, long object,
			boolean explicit, LmdbAdjacencyLookupContext supplied) {
		// Uses the caller's lookup when given and closes only a lookup it created itself.
		LmdbAdjacencyLookupContext lookup = supplied == null ? new LmdbAdjacencyLookupContext() : supplied;
		try {
			ImmutablePagedQuadCsfIndex.RowCursor row = new ImmutablePagedQuadCsfIndex.RowCursor();
			// The same row cursor serves both sides, which is possible because each side resolves
			// and reads it before the other runs.
			return nodePredicateWork(view, subject, plane(true, explicit), lookup, row)
					<= nodePredicateWork(view, object, plane(false, explicit), lookup, row);
		} finally {
			if (supplied == null) {
				lookup.close();
			}
		}
	}

	/**
	 * Estimates rows a node-predicate walk visits: the base projection's edge count for the node
	 * (reference 0 means it has none) plus, for each visible generation, the difference of the low
	 * and high 32-bit halves of its node range. Example: a range of (3L << 32) | 10 adds 7.
	 */
	private long nodePredicateWork(LmdbAdjacencyReadView view, long node, int plane, LmdbAdjacencyLookupContext lookup,
			ImmutablePagedQuadCsfIndex.RowCursor row) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbNodePredicateIndex projection = state.base().nodePredicateIndex();
		long reference = projection.findLocalReference(plane, node, lookup.csfCursor());
		long work = 0;
		if (reference != 0) {
			projection.resolve(reference, row);
			work = row.edgeCount();
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					long range = generation.nodeRange(node, plane);
					work += (int) range - (int) (range >>> 32);
				}
			}
		}
		return work;
	}

	/**
	 * Null when the complete node-predicate projection may answer the exact key at the view's revision; otherwise the
	 * reason to decline.
	 */
	private LmdbAdjacencyMetrics.FallbackReason nodePredicateDecline(LmdbAdjacencyReadView view, long key, int plane) {
		// Declines when serving is off, coverage is not full or the plane lacks predicate
		// enumeration, and also when a pending table at or below the snapshot touches this node on
		// this plane.
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!nodePredicateServingEnabled() || !base.coverage().isFull()
				|| !base.supportsPredicateEnumeration(plane)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision() && pending.touchesNode(key, plane)) {
				return LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
			}
		}
		return null;
	}

	/** Records the first inconsistency, stops node-predicate serving and reports corruption. */
	void onNodePredicateInconsistency(String detail) {
		// compareAndSet lets only the first report log and report corruption; later ones return.
		if (!nodePredicateInconsistent.compareAndSet(false, true)) {
			return;
		}
		metrics.recordNodePredicateInconsistency();
		logger.error(
				"Node-predicate projection is inconsistent with the authoritative adjacency rows ({}); the index falls back to LMDB from the current revision until a rebuild publishes",
				detail);
		// Corruption is reported at the current data revision, which the applier receives unless
		// the store is closed.
		reportCorruption(tripleStore.getDataRevision(), "node-predicate projection inconsistent: " + detail);
	}

	/** Runtime switch for the node-predicate index; off after an inconsistency has been detected. */
	boolean nodePredicateServingEnabled() {
		// Off after an inconsistency or when the property is set to anything other than true; the
		// property is re-read on every call.
		return !nodePredicateInconsistent.get()
				&& Boolean.parseBoolean(System.getProperty(
						"rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled", "true"));
	}

	private LmdbNodePredicateOptions nodePredicateOptions() {
		// Passes the outgoing and incoming node-predicate projection switches to the base builder.
		return LmdbNodePredicateOptions.of(options.nodePredicateProjectionEnabled(),
				options.nodePredicateProjectionIncomingEnabled());
	}

	static boolean plannerStatsEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.plannerStats.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	boolean writeTransactionBlocksAdjacency() {
		// Without an open store transaction nothing blocks.
		if (!storeTxnStarted.get()) {
			return false;
		}
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled");
		boolean cleanTransactionReadsEnabled = configured == null || Boolean.parseBoolean(configured);
		// Clean transaction reads are on unless the property says otherwise; then only a dirty
		// transaction blocks. Example: property unset, transaction started and clean gives false.
		return !cleanTransactionReadsEnabled || storeTxnDirty.get();
	}

	/**
	 * Plane numbers: bySubject explicit 0, bySubject non-explicit 2, by object explicit 1, by
	 * object non-explicit 3.
	 */
	private static int plane(boolean bySubject, boolean explicit) {
		if (bySubject) {
			return explicit ? 0 : 2;
		}
		return explicit ? 1 : 3;
	}

	private static boolean orderCompatible(StatementOrder order, boolean bySubject) {
		// A subject-keyed run delivers rows in object order and an object-keyed run in subject
		// order.
		return bySubject ? order == StatementOrder.O : order == StatementOrder.S;
	}

	private boolean shadowSampleDue(TxnManager.Txn txn) {
		// Without a transaction there are no LMDB rows to compare against, so no probe is sampled
		// or counted.
		if (txn == null) {
			return false;
		}
		// With shadowSampleEvery 10, probes 10, 20, 30 and so on are compared.
		return shadowProbes.incrementAndGet() % options.shadowSampleEvery() == 0;
	}

	private void maybeShadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn,
			long subject, long predicate, long object, long context,
			boolean explicit, ResolvedRow row, long key, int direction,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		// Opens a direct iterator only for a positive row handle; for empty or declined rows the
		// direct side stays empty and the LMDB rows are compared against nothing.
		if (!shadowSampleDue(txn)) {
			return;
		}
		RecordIterator iterator = null;
		if (row.handle > 0) {
			org.eclipse.rdf4j.sail.lmdb.LmdbDirectAdjacencyIterator rowIterator = new org.eclipse.rdf4j.sail.lmdb.LmdbDirectAdjacencyIterator();
			rowIterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, direction, "direct-shadow", cancellation);
			iterator = rowIterator;
		}
		shadowCompare(view, txn, subject, predicate, object, context, explicit, iterator, direction, cancellation);
	}

	/**
	 * Drains the direct rows and the LMDB rows with contexts clamped at zero, sorts both and compares them; a mismatch
	 * reports corruption and degrades the adjacency to LMDB. The cancellation, when given, is polled during the sort and
	 * checkpointed after it.
	 */
	private void shadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn,
			long subject, long predicate, long object, long context,
			boolean explicit, RecordIterator directIterator, int direction,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		// Both sides are drained fully into memory before sorting, so a comparison costs memory
		// proportional to the rows of the pattern.
		metrics.recordShadowComparison();
		List<long[]> direct = new ArrayList<>();
		if (directIterator != null) {
			try (directIterator) {
				long[] quad;
				while ((quad = directIterator.next()) != null) {
					direct.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
				}
			}
		}
		List<long[]> lmdb = new ArrayList<>();
		try (RecordIterator it = tripleStore.getTriples(txn, subject, predicate, object, context, explicit,
				cancellation)) {
			long[] quad;
			while ((quad = it.next()) != null) {
				lmdb.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
			}
		}
		Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
		// Orders quads unsigned field by field and polls cancellation on each comparison, so long
		// sorts can be interrupted.
		Comparator<long[]> comparator = (a, b) -> {
			if (poll != null) {
				poll.run();
			}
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
		// Different sizes are a mismatch without comparing elements; equal sizes are compared
		// pairwise after sorting.
		boolean equal = direct.size() == lmdb.size();
		for (int i = 0; equal && i < direct.size(); i++) {
			equal = comparator.compare(direct.get(i), lmdb.get(i)) == 0;
		}
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!equal) {
			metrics.recordShadowMismatch();
			// A mismatch reports corruption at the view's snapshot revision; the log names the
			// predicate only by its hash.
			reportCorruption(view.snapshotRevision(), "SHADOW mismatch");
			logger.error(
					"Direct adjacency SHADOW mismatch at revision {} for predicate hash {} direction {}: direct {} rows, LMDB {} rows; adjacency degraded to LMDB",
					view.snapshotRevision(), Long.hashCode(predicate), direction, direct.size(), lmdb.size());
		}
	}

	@Override
	public NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		return adjacency(view, predicate, bySubject, explicit, null);
	}

	NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		// A null binding is reported to the observer with its decline reason and the request falls
		// back.
		NativeLmdbQuerySource.NativeAdjacency adjacency = bindCompleteNativeAdjacency(view, predicate, bySubject,
				explicit);
		if (adjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate),
					bySubject ? StatementOrder.S : StatementOrder.O, -1, predicate, -1, -1);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
			if (adjacency instanceof LmdbDecodedNativeAdjacency) {
				DECODED_KERNEL_VIEWS_SERVED.incrementAndGet();
			}
		}
		// The observer learns whether the decoded or the retained adjacency was served; if it
		// throws, the adjacency is closed.
		return observeOpened(adjacency, observer,
				adjacency instanceof LmdbDecodedNativeAdjacency
				? "COMPLETE_DECODED_ADJACENCY_VIEW" : "COMPLETE_ADJACENCY_VIEW",
				bySubject ? StatementOrder.S : StatementOrder.O, -1, predicate, -1, -1);
	}

	/**
	 * Binds a complete adjacency: the decoded shared partition when the base predicate has one with decoded neighbours
	 * and no overlay applies, otherwise the retained adjacency.
	 */
	private NativeLmdbQuerySource.NativeAdjacency bindCompleteNativeAdjacency(LmdbAdjacencyReadView view,
			long predicate, boolean bySubject, boolean explicit) {
		// -2 declines; -1 (extra-selected, absent from the base) can only use the retained path.
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2) {
			return null;
		}
		int plane = plane(bySubject, explicit);
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		// The decoded shared partition reads the base alone, so it is used only for a base
		// predicate with no visible overlay generation and decoded neighbours.
		if (basePredicateOrdinal >= 0 && !hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			ImmutablePagedQuadCsfIndex csf = base.csfBase();
			ImmutablePagedQuadCsfIndex.SharedPartitionLookup shared =
					csf.sharedPartitionLookupIfPresent(basePredicateOrdinal, plane);
			if (shared != null && shared.neighborsDecoded()) {
				return new LmdbDecodedNativeAdjacency(csf, shared,
						base.keyDomain(basePredicateOrdinal, plane));
			}
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Upper bound on the predicate sweep's work: one unit per predicate without overlays; with
	 * overlays, each predicate costs 1 + 2 × overlay rows and the rows are added once more.
	 * Example: 5 predicates and 3 visible rows give 5 × 7 + 3 = 38.
	 */
	long predicateSweepWorkUpper(LmdbAdjacencyReadView view) {
		if (!offersUniversalCandidate(view)) {
			return -1L;
		}
		long predicates = view.state()
				.planeStatistics()
				.predicateDomain()
				.size();
		long overlayRows = 0L;
		LmdbAdjacencyOverlaySet overlays = view.state()
				.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					overlayRows = LmdbUtil.saturatedAdd(overlayRows, generation.rowCount());
				}
			}
		}
		if (overlayRows == 0L) {
			return predicates;
		}
		// Saturating arithmetic keeps the upper bound at Long.MAX_VALUE instead of overflowing.
		long perPredicate = LmdbUtil.saturatedAdd(1L, LmdbUtil.saturatedAdd(overlayRows, overlayRows));
		long sliceWork = predicates > Long.MAX_VALUE / perPredicate ? Long.MAX_VALUE : predicates * perPredicate;
		return LmdbUtil.saturatedAdd(sliceWork, overlayRows);
	}

	/**
	 * Upper bound on a node-predicate walk: base incidences plus visible generation rows, times
	 * two per source, where the base is one source and each visible generation another. Example:
	 * 100 incidences and generations of 10 and 5 rows give 115 × 6 = 690.
	 */
	long nodePredicateWorkUpper(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
		if (!mayOfferStatementAccess(view) || !nodePredicateServingEnabled()) {
			return -1L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		int plane = plane(bySubject, explicit);
		if (state.base() == null || !state.base()
				.coverage()
				.isFull()
				|| !state.base()
						.supportsPredicateEnumeration(plane)) {
			return -1L;
		}
		long rows = state.base()
				.nodePredicateIndex()
				.incidenceCount(plane);
		long sources = 1L;
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					rows = LmdbUtil.saturatedAdd(rows, generation.rowCount());
					sources += 1L;
				}
			}
		}
		long perRound = sources * 2L;
		return rows > Long.MAX_VALUE / perRound ? Long.MAX_VALUE : rows * perRound;
	}

	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId,
			long predId, long objId, long contextId, boolean requireDirectAll) {
		return tryOpenUniversal(view, requestedOrder, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	/**
	 * Opens an iterator over the whole pattern for an exact full snapshot. Subject, object or
	 * context order goes to openUniversalOrdered; otherwise an unbound predicate uses a
	 * node-predicate walk when a direction is usable, a bound predicate opens a complete predicate
	 * slice, and anything else sweeps every predicate.
	 */
	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId,
			long predId, long objId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!exactFullSnapshot(view)) {
			return null;
		}
		final RecordIterator iteratorResult;
		if (requestedOrder != null && requestedOrder != StatementOrder.P) {
			iteratorResult = openUniversalOrdered(view, requestedOrder, subjId, predId, objId, contextId,
					requireDirectAll, cancellation);
		} else {
			int nodeDirection = predId <= 0L ? nodePredicateDirection(view, subjId, objId, requireDirectAll) : -1;
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				// With both nodes bound the other node becomes the neighbour filter of the walk.
				long neighbor = subjId > 0L && objId > 0L ? (bySubject ? objId : subjId) : -1L;
				iteratorResult = new LmdbDirectNodeIterator(view, plane(bySubject, requireDirectAll),
						bySubject ? subjId : objId, contextId, nodeDirection, neighbor,
						this::onNodePredicateInconsistency, cancellation);
			} else {
				iteratorResult = predId > 0L
						? openCompletePredicateSlice(view, subjId, predId, objId, contextId, requireDirectAll,
								requestedOrder, cancellation)
						: new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subjId, objId, contextId,
								requireDirectAll, requestedOrder, cancellation);
			}
		}
		// Only a served iterator counts as a hit.
		if (iteratorResult != null) {
			metrics.recordHit();
		}
		return iteratorResult;
	}

	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll) {
		return tryOpenRange(view, range, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	/**
	 * Opens a broad universal or predicate iterator, spill-sorts it into the range's index field
	 * order and filters it to the key range.
	 */
	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!exactFullSnapshot(view)) {
			return null;
		}
		RecordIterator broad = predId > 0L
				? openCompletePredicateSlice(view, subjId, predId, objId, contextId, requireDirectAll, null,
						cancellation)
				: tryOpenUniversal(view, null, subjId, predId, objId, contextId, requireDirectAll, cancellation);
		RecordIterator ordered = new LmdbDirectAdjacencySpillSortIterator(broad, range.indexFieldSeq(), cancellation);
		return new LmdbKeyRangeFilteringIterator(ordered, range, cancellation);
	}

	/**
	 * Extraction, a log2 sort and a filter pass that costs an eighth per row when the range bounds
	 * decode. Example: 1024 candidates give 1024 + 10240 + 128 = 11392, or 12288 without decoded
	 * bounds.
	 */
	double estimateRangeWork(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			double estimatedRows) {
		double candidates = estimateUniversalWork(view, null, subjId, predId, objId, contextId, requireDirectAll,
				estimatedRows);
		if (!Double.isFinite(candidates) || candidates <= 0d) {
			return candidates;
		}
		// Candidate extraction, plus the O(n log n) sort, plus the range filter pass, which is
		// cheaper when the range bounds decode.
		double sortWork = candidates * (Math.log(Math.max(2d, candidates)) / Math.log(2d));
		double rangeFilterWork = range.decodedBounds() != null ? candidates * 0.125d : candidates;
		return candidates + sortWork + rangeFilterWork;
	}

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId, long predId,
			long objId, long contextId, boolean requireDirectAll) {
		double resultRows = estimateResultRows(view, subjId, predId, objId, contextId, requireDirectAll);
		return estimateUniversalWork(view, requestedOrder, subjId, predId, objId, contextId, requireDirectAll,
				resultRows);
	}

	/**
	 * Work for the universal path: result rows plus the node-predicate walk or the whole domain
	 * for an unbound predicate, plus a log2 merge term for subject or object order over several
	 * predicates, a sort term for context order and an eighth pass for a context filter. Example:
	 * 100 rows, no node direction, 8 predicates and order S give 100 + 8 + 24 = 132. NaN and
	 * non-positive estimates pass through.
	 */
	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId, long predId,
			long objId, long contextId, boolean requireDirectAll, double resultRows) {
		if (!Double.isFinite(resultRows) || resultRows <= 0d) {
			return resultRows;
		}
		LmdbAdjacencyPlaneStatistics.PredicateDomain domain = view.state()
				.planeStatistics()
				.predicateDomain();
		double candidates = resultRows;
		if (predId <= 0L) {
			int nodeDirection = (requestedOrder == null || requestedOrder == StatementOrder.P)
					? nodePredicateDirection(view, subjId, objId, requireDirectAll)
					: -1;
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				try (LmdbAdjacencyLookupContext lookup = new LmdbAdjacencyLookupContext()) {
					candidates += nodePredicateWork(view, bySubject ? subjId : objId,
							plane(bySubject, requireDirectAll), lookup,
							new ImmutablePagedQuadCsfIndex.RowCursor());
				}
			} else {
				// An unbound predicate sweep visits every predicate of the domain.
				candidates += domain.size();
			}
		}
		if (requestedOrder == StatementOrder.S || requestedOrder == StatementOrder.O) {
			if (predId <= 0L && domain.size() > 1) {
				candidates += domain.size() * (Math.log(domain.size()) / Math.log(2d));
			}
		} else if (requestedOrder == StatementOrder.C) {
			candidates += resultRows * (Math.log(Math.max(2d, resultRows)) / Math.log(2d));
		}
		if (contextId >= 0L) {
			// The context filter is charged as one light extra pass over the rows.
			candidates += resultRows * 0.125d;
		}
		return candidates;
	}

	double estimateResultRows(LmdbAdjacencyReadView view, long subjId, long predId, long objId, long contextId,
			boolean requireDirectAll) {
		return estimateResultRows(view, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	/**
	 * Estimates result rows exactly where possible, returning NaN unless the snapshot is exact,
	 * full and equal to the applied revision. A worker cancellation is used only with a context
	 * filter, which makes the row walks longer.
	 */
	double estimateResultRows(LmdbAdjacencyReadView view, long subjId, long predId, long objId, long contextId,
			boolean requireDirectAll, NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (!exactFullSnapshot(view) || view.snapshotRevision() != view.state()
				.appliedRevision()) {
			return Double.NaN;
		}
		LmdbAdjacencyPlaneStatistics statistics = view.state()
				.planeStatistics();
		LmdbAdjacencyPlaneStatistics.PredicateDomain domain = statistics.predicateDomain();
		NativeLmdbQuerySource.CursorCancellation graphCancellation = contextId >= 0L && cancellation != null
				? cancellation.forWorker()
				: null;
		if (graphCancellation != null) {
			graphCancellation.checkpointNow();
		}
		Runnable continuationPoll = graphContinuationPoll(contextId, graphCancellation);
		double estimate;
		// A bound predicate is estimated from statistics or from the bound key's single run.
		if (predId > 0L) {
			estimate = estimatePredicateRows(view, predId, subjId, objId, contextId, requireDirectAll, statistics,
					continuationPoll);
		} else if (subjId <= 0L && objId <= 0L) {
			// Fully unbound: sum the per-predicate quad counts of the subject plane.
			estimate = 0d;
			int plane = plane(true, requireDirectAll);
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				if (continuationPoll != null) {
					continuationPoll.run();
				}
				estimate += statistics.quadCount(domain.predicateAt(ordinal), plane);
			}
		} else {
			// A usable node direction counts the candidate statements directly and returns without
			// the final checkpoint below, having taken its own.
			int nodeDirection = nodePredicateDirection(view, subjId, objId, requireDirectAll);
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				// Count the candidate statements of the node directly.
				try (LmdbDirectNodeIterator counter = new LmdbDirectNodeIterator(view,
						plane(bySubject, requireDirectAll), bySubject ? subjId : objId, contextId, nodeDirection,
						-1L, this::onNodePredicateInconsistency, graphCancellation)) {
					estimate = counter.countCandidateStatements();
					if (graphCancellation != null) {
						graphCancellation.checkpointNow();
					}
					return estimate;
				}
			} else {
				// Without a usable node direction every predicate of the domain is resolved for
				// the bound key and the edge counts of its found runs are summed.
				boolean bySubject = subjId > 0L;
				long key = bySubject ? subjId : objId;
				int plane = plane(bySubject, requireDirectAll);
				// Sum the edge counts of the bound node's row under every predicate.
				LmdbAdjacencyRunCodec.RunCursor estimateRun = new LmdbAdjacencyRunCodec.RunCursor(continuationPoll);
				estimate = 0d;
				for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
					if (continuationPoll != null) {
						continuationPoll.run();
					}
					ResolvedRow row = resolveRow(view, key, plane, domain.predicateAt(ordinal), null, contextId,
							continuationPoll);
					if (row.handle <= 0L) {
						continue;
					}
					LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, estimateRun, contextId);
					estimate += estimateRun.edgeCount();
				}
			}
		}
		if (graphCancellation != null) {
			graphCancellation.checkpointNow();
		}
		return estimate;
	}

	private double estimatePredicateRows(LmdbAdjacencyReadView view, long predId, long subjId, long objId,
			long contextId, boolean requireDirectAll, LmdbAdjacencyPlaneStatistics statistics,
			Runnable continuationPoll) {
		// Predicate only: the subject-plane quad count of the statistics is the estimate.
		if (subjId <= 0L && objId <= 0L) {
			return statistics.quadCount(predId, plane(true, requireDirectAll));
		}
		boolean bySubject = subjId > 0L;
		long key = bySubject ? subjId : objId;
		ResolvedRow row = resolveRow(view, key, plane(bySubject, requireDirectAll), predId, null, contextId,
				continuationPoll);
		// Empty and declined rows both estimate zero rows.
		if (row.handle <= 0L) {
			return 0d;
		}
		LmdbAdjacencyRunCodec.RunCursor estimateRun = new LmdbAdjacencyRunCodec.RunCursor(continuationPoll);
		LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, estimateRun, contextId);
		return estimateRun.edgeCount();
	}

	/**
	 * An exact full snapshot: servable view, PREFER mode, no blocking write, a base with full
	 * coverage, a snapshot no newer than the applied revision and no pending table at or below it.
	 */
	private boolean exactFullSnapshot(LmdbAdjacencyReadView view) {
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base() == null || !state.base()
				.coverage()
				.isFull()
				|| view.snapshotRevision() > state.appliedRevision()) {
			return false;
		}
		// Any pending commit at or below the snapshot revision makes the snapshot inexact.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens a predicate slice for callers that established an exact full snapshot, so an
	 * unbindable predicate or uncovered row is reported as a broken invariant. With no node bound
	 * it walks root runs on the subject plane unless object order was asked for; otherwise it
	 * opens the bound key's run, using the bound neighbour when both nodes are bound.
	 */
	RecordIterator openCompletePredicateSlice(LmdbAdjacencyReadView view,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			StatementOrder requestedOrder, NativeLmdbQuerySource.CursorCancellation cancellation) {
		boolean subjectBound = subjId > 0L;
		boolean objectBound = objId > 0L;
		if (!subjectBound && !objectBound) {
			boolean bySubject = requestedOrder != StatementOrder.O;
			LmdbDirectNativeAdjacency nativeAdjacency = bindAdmittedCompleteAdjacency(view, predId, bySubject,
					requireDirectAll);
			if (nativeAdjacency == null) {
				throw new IllegalStateException(
						"exact FULL predicate sweep observed an incomplete predicate: " + predId);
			}
			return new LmdbDirectAdjacencyRootIterator(view, nativeAdjacency, predId, contextId, bySubject,
					cancellation);
		}
		boolean bySubject = subjectBound;
		long key = subjectBound ? subjId : objId;
		long boundNeighbor = subjectBound && objectBound ? objId : -1L;
		ResolvedRow row = resolveRow(view, key, plane(bySubject, requireDirectAll), predId, null, contextId,
				graphContinuationPoll(contextId, cancellation));
		// A context-filtered miss takes its checkpoint before the result is inspected.
		checkpointGraphOpenMiss(row, contextId, cancellation);
		if (row.handle == ResolvedRow.UNCOVERED.handle) {
			throw new IllegalStateException(
					"exact FULL predicate sweep observed an uncovered row: " + predId);
		}
		if (row.handle == ResolvedRow.EXACT_EMPTY.handle) {
			return EmptyRecordIterator.INSTANCE;
		}
		LmdbDirectAdjacencyIterator it = new LmdbDirectAdjacencyIterator();
		if (boundNeighbor > 0L) {
			it.initBoundNeighbor(view, row.catalog, view.state()
					.contextCatalog(),
					row.handle, key, predId, boundNeighbor, contextId, 0, "direct", cancellation);
		} else {
			it.init(view, row.catalog, view.state()
					.contextCatalog(),
					row.handle, key, predId, contextId, bySubject ? 0 : 1, "direct", cancellation);
		}
		return it;
	}

	/**
	 * Answers a fully bound pattern by searching the object within the subject's run. Disabled
	 * probes or a mode other than PREFER decline as DOUBLY_BOUND; a declined row falls back with
	 * its reason and an exact miss returns the empty iterator.
	 */
	private RecordIterator openBoundProbe(LmdbAdjacencyReadView view, long subjId, long predId, long objId,
			long contextId, boolean requireDirectAll, LmdbAdjacencyLookupContext lookupContext,
			LmdbDirectAdjacencyIterator reuse, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			StatementOrder requestedOrder, NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (!boundProbeEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND);
			String declineReason = !boundProbeEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.boundProbe.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, declineReason, requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		ResolvedRow accessPath = resolveOpenRow(view, subjId, plane(true, requireDirectAll), predId,
				lookupContext, contextId, cancellation);
		if (accessPath.handle == ResolvedRow.UNCOVERED.handle) {
			metrics.recordFallback(accessPath.reason);
			observe(observer, false, accessPath.reason.name(), requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		if (accessPath.handle == ResolvedRow.EXACT_EMPTY.handle) {
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subjId, predId, objId, contextId);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		// The caller's reusable iterator is reinitialised instead of allocating a new one.
		LmdbDirectAdjacencyIterator iterator = reuse != null ? reuse : new LmdbDirectAdjacencyIterator();
		iterator.initBoundNeighbor(view, accessPath.catalog, view.state()
				.contextCatalog(), accessPath.handle, subjId, predId, objId, contextId, 0, "direct", cancellation);
		return observeOpened(iterator, observer, "DOUBLY_BOUND_PROBE", requestedOrder, subjId, predId, objId,
				contextId);
	}

	/**
	 * Walks every root run of a bound predicate; only no order, subject order or object order can
	 * be delivered, object order walking the object plane. An unknown context gives the empty
	 * iterator after closing the binding.
	 */
	private RecordIterator openRootScan(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long predId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			long subjId, long objId, NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN);
			String declineReason = !rootScanEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.rootScan.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, declineReason, requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		if (requestedOrder != null && requestedOrder != StatementOrder.S && requestedOrder != StatementOrder.O) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
			observe(observer, false,
					LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(),
					requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		boolean bySubject = requestedOrder != StatementOrder.O;
		LmdbDirectNativeAdjacency nativeAdjacency = bindCompleteAdjacency(view, predId, bySubject,
				requireDirectAll);
		if (nativeAdjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predId),
					requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		if (contextId > 0L && view.state()
				.contextCatalog()
				.ordinalForRaw(contextId) < 0L) {
			nativeAdjacency.close();
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subjId, predId, objId, contextId);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		// Observation happens before the iterator wraps the adjacency, so a throwing observer
		// closes the adjacency instead of an iterator.
		observeOpened(nativeAdjacency, observer, "ROOT_SCAN", requestedOrder, subjId, predId, objId, contextId);
		return new LmdbDirectAdjacencyRootIterator(view, nativeAdjacency, predId, contextId, bySubject,
				cancellation);
	}

	String rootScanIndexName(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long subjId, long predId, long objId, long contextId) {
		// Names the root-scan index only when a root scan would be opened, but records no
		// fallbacks.
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			return null;
		}
		if (subjId > 0L || predId <= 0L || objId > 0L) {
			return null;
		}
		if (requestedOrder != null && requestedOrder != StatementOrder.S && requestedOrder != StatementOrder.O) {
			return null;
		}
		if (completeBasePredicateOrdinal(view, predId, false) == -2L) {
			return null;
		}
		// Object order walks the object plane, any other order the subject plane.
		return requestedOrder == StatementOrder.O ? "direct-ospc" : "direct-spoc";
	}

	/**
	 * Names the index that serves the request when the direct adjacency competes with an LMDB index: null when no
	 * universal candidate is offered, empty when no shared order applies.
	 */
	String arbitratedIndexName(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long subjId, long predId, long objId, long contextId, String lmdbIndexName) {
		// Null means no universal candidate, so the caller keeps the LMDB index.
		if (!offersUniversalCandidate(view)) {
			return null;
		}

		// With a requested order, a bound ordered field needs no arbitration (empty string);
		// otherwise the name is "arbitrated-" plus the field when an LMDB index competes and
		// "direct-" plus the field when none does. Example: order S, subject unbound and LMDB
		// index "spoc" give "arbitrated-s".
		if (requestedOrder != null) {
			char requestedField = orderField(requestedOrder);
			if (fieldBound(requestedField, subjId, predId, objId, contextId)) {
				return "";
			}
			return (lmdbIndexName != null && !lmdbIndexName.isEmpty() ? "arbitrated-" : "direct-")
					+ requestedField;
		}

		if (lmdbIndexName == null || lmdbIndexName.isEmpty()) {
			return "";
		}

		// The direct path's natural order: object-keyed runs for a bound predicate and object
		// without subject, subject-keyed runs for other bound predicates, predicate sweeps
		// otherwise.
		String directIndexName = predId > 0L && subjId <= 0L && objId > 0L
				? "ospc"
				: predId > 0L ? "spoc" : "psoc";
		String commonOrder = commonVaryingOrder(directIndexName, lmdbIndexName, subjId, predId, objId,
				contextId);
		return commonOrder.isEmpty() ? "" : "arbitrated-" + commonOrder;
	}

	private static Runnable graphContinuationPoll(long context,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Graph continuation polling applies only to context-filtered requests with a
		// cancellation.
		return context >= 0L && cancellation != null ? cancellation.graphContinuationPoll() : null;
	}

	private static void checkpointGraphOpenMiss(ResolvedRow row, long context,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// After a context-filtered miss, a checkpoint is taken now unless the miss was proven
		// within a single page.
		if (row.handle <= 0L && context >= 0L && cancellation != null && !row.singlePageContextMiss) {
			cancellation.checkpointNow();
		}
	}

	private ResolvedRow resolveOpenRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Miss tracking applies only to context-filtered, cancellable requests in PREFER mode
		// without a caller search context.
		boolean trackSinglePageContextMiss = rawContext >= 0L && cancellation != null && searchContext == null
				&& options.mode() == DirectAdjacencyMode.PREFER;
		ResolvedRow row = resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext,
				graphContinuationPoll(rawContext, cancellation), trackSinglePageContextMiss);
		checkpointGraphOpenMiss(row, rawContext, cancellation);
		return row;
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId) {
		return resolveRow(view, rawKey, plane, rawPredicateId, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, -1L);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext, Runnable cancellationPoll) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext, cancellationPoll, false);
	}

	/**
	 * Resolves a row at the view's snapshot: a pending table at or below the snapshot touching it
	 * declines as PENDING; otherwise the newest visible overlay generation that covers it decides;
	 * otherwise the base. For the base, -3 is a single-page context miss, -2 an uncovered row
	 * (exactly empty when the predicate is extra-selected, as no visible generation holds it) and
	 * -1 an exact miss.
	 */
	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext, Runnable cancellationPoll,
			boolean trackSinglePageContextMiss) {
		LmdbAdjacencyPublishedState state = view.state();
		long snapshot = view.snapshotRevision();
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= snapshot && pending.touches(rawKey, plane, rawPredicateId)) {
				return ResolvedRow.PENDING;
			}
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			// The newest overlay generation visible at the snapshot that covers the row decides it;
			// -4 marks an exact empty row, -3 a row that generation does not cover.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= snapshot) {
					long found = generation.find(rawKey, plane, rawPredicateId);
					if (found == -4L) {
						return ResolvedRow.EXACT_EMPTY;
					}
					if (found == -3L) {
						continue;
					}
					return new ResolvedRow(found, generation.catalog(), null, false);
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		// The single-page proof is attempted only when the base alone is the whole state: no
		// overlays, no pending tables, and the snapshot equal to both the applied and the base
		// revision.
		boolean trackBaseMiss = trackSinglePageContextMiss && overlays == null && state.pending().length == 0
				&& snapshot == state.appliedRevision() && snapshot == base.baseRevision();
		long handle = trackBaseMiss
				? base.findRunWithContextMissProof(rawKey, plane, rawPredicateId, rawContext, cancellationPoll)
				: base.findRun(rawKey, plane, rawPredicateId, searchContext, rawContext, cancellationPoll);
		if (handle == -3L) {
			return ResolvedRow.SINGLE_PAGE_EMPTY;
		}
		if (handle == -2L) {
			if (overlays != null && overlays.extraSelected(rawPredicateId)) {
				return ResolvedRow.EXACT_EMPTY;
			}
			return ResolvedRow.UNCOVERED;
		}
		return handle == -1L
				? ResolvedRow.EXACT_EMPTY
				: new ResolvedRow(handle, base.arenaCatalog(), null, false);
	}

	/**
	 * Attempts to open a direct-storage adjacency iterator for the supplied bindings.
	 *
	 * @return a direct iterator, or {@code null} when the bindings require the normal LMDB iterator.
	 */
	@Override
	public RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate,
			long object, long context, boolean explicit) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, null, null, null, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, null, null, null);
	}

	/**
	 * The reusable iterator is reinitialised for single-row results instead of allocating.
	 */
	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator) throws IOException {
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer)
			throws IOException {
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer, cancellation);
	}

	@Override
	public RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order,
			long subject, long predicate, long object, long context, boolean explicit) throws IOException {
		// Ordered variant; the order restricts which direct paths may serve the pattern.
		return open(view, txn, order, subject, predicate, object, context, explicit, null, null, null, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext)
			throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, observer,
				null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		return open(view, txn, order, subject, predicate, object, context, explicit, searchContext, null, observer,
				cancellation);
	}

	/**
	 * Main dispatcher for direct reads. After store, view and write-transaction checks it tries an
	 * ordered universal iterator, then picks the path by which fields are bound: doubly bound
	 * probe, one bound node's row, node-predicate enumeration, root scan or predicate sweep. Every
	 * decline records a fallback and tells the observer, and null means the caller opens the LMDB
	 * iterator.
	 */
	private RecordIterator open(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		// A worker-scoped cancellation replaces the caller's for the rest of this open.
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
			cancellation.checkpoint();
		}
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
		boolean subjectBound = subject > 0L;
		boolean objectBound = object > 0L;
		boolean predicateBound = predicate > 0L;
		LmdbAdjacencyPublishedState state = view.state();
		state.base();
		// An exact full snapshot can deliver any of subject, object or context order directly,
		// which takes precedence over the per-pattern paths below.
		if (order != null && exactFullSnapshot(view)) {
			RecordIterator universalOrdered = openUniversalOrdered(view, order, subject, predicate, object, context,
					explicit, cancellation);
			if (universalOrdered != null) {
				metrics.recordHit();
				return observer == null ? universalOrdered
						: observeOpened(universalOrdered, observer, "UNIVERSAL_ORDER_" + order, order, subject,
								predicate, object, context);
			}
		}
		if (predicateBound && subjectBound && objectBound) {
			// In a full snapshot the universal path serves the probe unless bound probes are enabled.
			if (exactFullSnapshot(view) && !boundProbeEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context, explicit,
						cancellation);
				return observeOpened(universal, observer, "UNIVERSAL_BOUND_PROBE", order, subject, predicate, object,
						context);
			}
			return openBoundProbe(view, subject, predicate, object, context, explicit, searchContext, reusableIterator,
					observer, order, cancellation);
		}
		if (predicateBound && subjectBound != objectBound) {
			long key = subjectBound ? subject : object;
			int direction = subjectBound ? 0 : 1;
			int plane = plane(subjectBound, explicit);
			// The order a row can deliver is fixed by its plane, so other orders decline.
			if (order != null && !orderCompatible(order, subjectBound)) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			ResolvedRow row = resolveOpenRow(view, key, plane, predicate, searchContext, context, cancellation);
			if (row.handle == -2L) {
				metrics.recordFallback(row.reason);
				observe(observer, false, row.reason.name(), order, subject, predicate, object, context);
				return null;
			}
			// In SHADOW mode the direct result is only compared against LMDB and the request falls
			// back, so readers always get LMDB rows.
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				maybeShadowCompare(view, txn, subject, predicate, object, context, explicit, row, key, direction,
						cancellation);
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			// An exact miss returns the empty iterator, counted and observed as a served request.
			if (row.handle == -1L) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return EmptyRecordIterator.INSTANCE;
			}
			metrics.recordHit();
			LmdbDirectAdjacencyIterator iterator = reusableIterator == null
					? new LmdbDirectAdjacencyIterator()
					: reusableIterator;
			iterator.init(view, row.catalog, state.contextCatalog(), row.handle, key, predicate, context, direction,
					"direct", cancellation);
			return observeOpened(iterator, observer, "BOUND_ROW", order, subject, predicate, object, context);
		}
		if (!predicateBound && (subjectBound || objectBound)) {
			if (order != null && order != StatementOrder.P) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			boolean bySubject = subjectBound;
			// With both nodes bound and the object walkable, the subject side is kept only when it
			// is walkable and no more expensive than the object side.
			if (subjectBound && objectBound
					&& nodePredicateDecline(view, object, plane(false, explicit)) == null) {
				bySubject = nodePredicateDecline(view, subject, plane(true, explicit)) == null
						&& preferOutgoingNodePredicates(view, subject, object, explicit, searchContext);
			}
			long key = bySubject ? subject : object;
			long neighbor = subjectBound && objectBound ? (bySubject ? object : subject) : -1L;
			int plane = plane(bySubject, explicit);
			LmdbAdjacencyMetrics.FallbackReason enumerationDecline = nodePredicateDecline(view, key, plane);
			if (enumerationDecline != null) {
				// When enumeration is declined, an exact full snapshot can still sweep every
				// predicate; otherwise the request falls back.
				if (exactFullSnapshot(view)) {
					metrics.recordHit();
					observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
					return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
							order, cancellation);
				}
				metrics.recordFallback(enumerationDecline);
				observe(observer, false, enumerationDecline.name(), order, subject, predicate, object, context);
				return null;
			}
			// A subject key that ValueIds does not classify as a reference has no rows; in SHADOW
			// mode the request still falls back to LMDB.
			if (!ValueIds.isReference(key) && bySubject) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return options.mode() == DirectAdjacencyMode.SHADOW
						? null
						: EmptyRecordIterator.INSTANCE;
			}
			int direction = bySubject ? 0 : 1;
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				if (shadowSampleDue(txn)) {
					shadowCompare(view, txn, subject, predicate, object, context, explicit,
							new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
									this::onNodePredicateInconsistency, cancellation),
							direction, cancellation);
				}
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			metrics.recordHit();
			observe(observer, true, "BOUND_NODE_PREDICATE_ENUMERATION", order, subject, predicate, object, context);
			return new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
					this::onNodePredicateInconsistency, cancellation);
		}
		if (predicateBound && !subjectBound && !objectBound) {
			// In a full snapshot the universal path serves predicate-only scans unless root scans are enabled.
			if (exactFullSnapshot(view) && !rootScanEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context, explicit,
						cancellation);
				return observeOpened(universal, observer, "UNIVERSAL_ROOT_SCAN", order, subject, predicate, object,
						context);
			}
			return openRootScan(view, order, predicate, context, explicit, observer, subject, object, cancellation);
		}
		// Nothing bound, or only a context: an exact full snapshot can sweep every predicate when
		// no order or predicate order is wanted.
		if (!predicateBound && exactFullSnapshot(view)
				&& (order == null || order == StatementOrder.P)) {
			metrics.recordHit();
			observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
			return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
					order, cancellation);
		}
		// Remaining patterns fall back as DOUBLY_BOUND when both nodes are bound and as ROOT_SCAN
		// otherwise.
		LmdbAdjacencyMetrics.FallbackReason fallback = (subjectBound && objectBound)
				? LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND
				: LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN;
		metrics.recordFallback(fallback);
		observe(observer, false, fallback.name(), order, subject, predicate, object, context);
		return null;
	}

	/**
	 * A bound predicate opens its slice directly, spill-sorting for context order; an unbound
	 * predicate merges per-predicate streams for subject or object order or spill-sorts a sweep
	 * for context order. Predicate order returns null so open continues with the other paths.
	 */
	private RecordIterator openUniversalOrdered(LmdbAdjacencyReadView view, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (predicate > 0L) {
			RecordIterator slice = openCompletePredicateSlice(view, subject, predicate, object, context, explicit,
					order == StatementOrder.C ? null : order, cancellation);
			return order == StatementOrder.C
					? new LmdbDirectAdjacencySpillSortIterator(slice, order, cancellation)
					: slice;
		}
		if (order == StatementOrder.S || order == StatementOrder.O) {
			return new LmdbDirectAdjacencyOrderedMergeIterator(this, view, subject, object, context, explicit, order,
					cancellation);
		}
		if (order == StatementOrder.C) {
			RecordIterator sweep = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context,
					explicit, null, cancellation);
			return new LmdbDirectAdjacencySpillSortIterator(sweep, order, cancellation);
		}
		return null;
	}

	boolean offersUniversalCandidate(LmdbAdjacencyReadView view) {
		return exactFullSnapshot(view);
	}

	/**
	 * Returns true when this provider may produce a statement-level access decision for the view and current
	 * transaction state.
	 */
	boolean mayOfferStatementAccess(LmdbAdjacencyReadView view) {
		return view != null && view.servesSnapshot() && !closed
				&& options.mode() == DirectAdjacencyMode.PREFER && !writeTransactionBlocksAdjacency();
	}

	int queuedCommitCount() {
		if (closed) {
			return 0;
		}
		// Revisions logged but not yet applied, clamped at zero and narrowed to int; a closed
		// store reports none.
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
		// Diagnostic string listing the applier state, log bounds, unapplied bytes, build counters
		// and every record above the log floor.
		log.forEachAfter(log.floorRevision(), log.headRevision(), record -> records.append(' ').append(record));
		return " applier=" + applierState() + ", logHead=" + log.headRevision()
				+ ", logFloor=" + log.floorRevision()
				+ ", unappliedBytes=" + log.unappliedBytes()
				+ ", buildsStarted=" + snapshotMetrics().buildsStarted
				+ ", buildsCompleted=" + snapshotMetrics().buildsCompleted
				+ ", records=[" + records + " ]";
	}

	/**
	 * Test hook that resumes a paused scheduler for the duration, requests a rebuild, waits until
	 * serving or settled and then idle, and pauses again; true only when the applier ends up
	 * serving.
	 */
	boolean buildNowForTest() {
		if (closed || options.memoryRefused()) {
			return false;
		}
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

	/**
	 * Polls for serving at the current data revision in 10 ms slices; once the applier and workers
	 * are idle, one last 1 ms check decides, so a settled applier that did not serve returns false
	 * without waiting for the deadline.
	 */
	private boolean awaitServingOrSettled(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		long revision = tripleStore.getDataRevision();
		while (true) {
			if (applier.awaitServing(revision, 10L, TimeUnit.MILLISECONDS)) {
				return true;
			}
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

	/**
	 * Spins until every record between the applied revision and the head is sealed; missing
	 * records count as sealed. On close or timeout it returns whatever the last pass found.
	 */
	private boolean awaitHeadSealed(long timeout, TimeUnit unit) {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (true) {
			boolean sealed = true;
			long head = log.headRevision();
			for (long revision = applierState().appliedRevision()
					+ 1L; revision <= head; revision++) {
				AdjacencyCommitLog.Record record = log.record(revision);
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

	boolean awaitHeadSealedForTest(long timeout, TimeUnit unit) {
		return awaitHeadSealed(timeout, unit);
	}

	/**
	 * Waits until the current log head is applied; interruption restores the flag and returns
	 * false.
	 */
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

	/**
	 * Spins until both the applier and the worker pool are idle or the deadline passes.
	 */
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
		// A fresh IndexOps runs the merge outside the applier; the caller owns and must close the
		// returned preparation.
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
		// The count is set before the reference, so a build that sees the reference also sees the
		// count.
		injectedBuildFailuresLeft.set(times);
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

	/**
	 * The acceleration executor has one thread, so once an empty task completes, every task queued
	 * before it has finished; failures of the wait itself are ignored.
	 */
	void awaitAdaptiveAccelerationForTest() {
		try {
			accelerationExecutor.submit(() -> {
			}).get(60L, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException | TimeoutException | RejectedExecutionException e) {
			// Ignored: the wait is best effort.
		}
	}

	/**
	 * Optional work: skipped when closed at submission or at run time, logged and dropped when it
	 * fails, and skipped when the executor rejects it during shutdown.
	 */
	private void scheduleAdaptiveAcceleration(Runnable acceleration) {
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
				} catch (RuntimeException | Error failure) {
					logger.warn("Optional direct-adjacency acceleration failed; retaining the exact packed path",
							failure);
				}
			});
		} catch (RejectedExecutionException closing) {
			// The executor no longer accepts work; the acceleration is optional and is skipped.
		}
	}

	/**
	 * Carries a prepared generation and the references it needs until append or replaceRange takes
	 * them over; close releases the generation, an owned catalog and any precomputed replacement
	 * set exactly once.
	 */
	static final class PreparedApply implements AutoCloseable {
		final LmdbAdjacencyDeltaGeneration generation;
		final LmdbAdjacencyContextCatalog contextCatalog;
		final boolean ownsContextCatalog;
		final long[] extraSelected;
		final LmdbAdjacencyPlaneStatistics.Update planeStatisticsUpdate;
		final LmdbAdjacencyDeltaApplier.StructuralStats structuralStats;
		final LmdbAdjacencyPlaneStatistics baseStatistics;
		/**
		 * Set by merge to the overlay set with the merged range replaced; replaceRange clears it
		 * before closing so that set survives.
		 */
		LmdbAdjacencyOverlaySet replacedOverlays;
		/**
		 * Generation count of the overlay set the merge was computed from; generations at or above
		 * it are re-appended by replaceRange.
		 */
		int premiseGenerationCount;
		/**
		 * Set by the first close, making later closes no-ops.
		 */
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

	/** Selects compaction plans through the tiered compaction policy. */
	private final class CompactionPolicy implements
			AdjacencyCompactionPolicy<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> {
		/**
		 * Scratch candidate reused by every select call, so select is not meant to run
		 * concurrently with itself.
		 */
		private final LmdbAdjacencyTieredCompactionPolicy.Candidate candidate =
				new LmdbAdjacencyTieredCompactionPolicy.Candidate();

		/**
		 * No base or no overlays means nothing to compact. Otherwise the tiered policy gets the
		 * generation limit, whether the base catalog can take one more and cannot take two more
		 * sources, the workspace size, the base size and whether the overlay shape calls for a
		 * fold.
		 */
		@Override
		public AdjacencyCompactionPlan select(LmdbInMemoryAdjacencyIndex base, LmdbAdjacencyOverlaySet overlays,
				AdjacencyIndexOps<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet, PreparedApply> ops) {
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

	/**
	 * Receives the winning source generation, its absolute index in the overlay set and its row
	 * index.
	 */
	@FunctionalInterface
	private interface MergedRowConsumer {
		void accept(LmdbAdjacencyDeltaGeneration source, int sourceIndex, int rowIndex);
	}

	/** Merges the delta generations in [from, to) into one generation backed by a newly sized arena. */
	private LmdbAdjacencyDeltaGeneration mergeGenerationRange(LmdbInMemoryAdjacencyIndex base,
			LmdbAdjacencyOverlaySet overlays, int from, int to) {
		// Two passes over the same merged row order: the first counts rows and sizes the arena,
		// the second writes them. The second relies on visiting rows in the same order, so
		// retained sources line up by position.
		LmdbAdjacencyContextCatalog contexts = overlays.contextCatalog();
		LmdbAdjacencyArenaCatalog baseCatalog = base.arenaCatalog();
		LmdbAdjacencySourceRegistry targetRegistry = baseCatalog.sourceRegistry();
		LmdbAdjacencyArenaSizingPlan sizingPlan = new LmdbAdjacencyArenaSizingPlan(workspaceRegionBytes);
		int[] rowCount = new int[] { 0 };
		List<LmdbAdjacencyRunCodec.SourceSlice> retainedSources = new ArrayList<>();
		forEachMergedRow(overlays, from, to, (source, sourceIndex, rowIndex) -> {
			// incrementExact throws once the row count passes Integer.MAX_VALUE instead of
			// wrapping.
			rowCount[0] = Math.incrementExact(rowCount[0]);
			// Tombstone rows are counted and written with their key but need no arena bytes.
			if (source.tombstoneAt(rowIndex)) {
				return;
			}
			LmdbAdjacencyRunCodec.SourceSlice retainedSource = LmdbAdjacencyRunCodec.wholePersistentSource(
					source.catalog(), contexts, source.handleAt(rowIndex));
			// Rows whose source shares the base catalog's registry are referenced through a small
			// persistent node pointing at the existing storage; other rows are planned as encoded
			// copies.
			if (source.catalog().sourceRegistry() == targetRegistry) {
				retainedSources.add(retainedSource);
				sizingPlan.allocate(LmdbAdjacencyRunCodec.persistentNodeBytes(1), Long.BYTES);
			} else {
				LmdbAdjacencyRunCodec.planEncodedCopy(source.catalog(), contexts, source.handleAt(rowIndex),
						sizingPlan);
			}
		});
		sizingPlan.seal();
		long nativeBytes = sizingPlan.capacityBytes();
		long metadataBytes = LmdbAdjacencyDeltaGeneration.modeledJavaBytes(rowCount[0]);
		// Both reservations must succeed before allocating; a refusal becomes a memory-refused
		// exception, which the applier treats as transient.
		LmdbAdjacencyMemoryAccount.Charge nativeCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, nativeBytes);
		if (nativeCharge == null) {
			throw new LmdbAdjacencyMemoryRefusedException(
					"delta compaction output reservation of " + nativeBytes + " bytes refused");
		}
		LmdbAdjacencyMemoryAccount.Charge metadataCharge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.CONSOLIDATION_OUTPUT, metadataBytes);
		if (metadataCharge == null) {
			// The native charge is released when the metadata charge is refused, so a refusal
			// leaves no reservation behind.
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
				int target = output[0]++;
				keys[target] = source.rowKeyAt(rowIndex);
				planes[target] = (byte) source.rowPlaneAt(rowIndex);
				predicates[target] = source.rowPredicateAt(rowIndex);
				// Tombstones keep their key, plane and predicate with a run reference of 0.
				if (source.tombstoneAt(rowIndex)) {
					return;
				}
				// Foreign rows are copied into the new arena and referenced by the copy's root.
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
			// The written arena must match the planned size exactly; a difference means the two
			// passes disagreed.
			if (arena.capacityBytes() != nativeBytes) {
				throw new IllegalStateException(
						"delta compaction planned " + nativeBytes + " native bytes but wrote "
								+ arena.capacityBytes());
			}
			// Compaction weight of the merged generation is the saturating sum of its inputs'
			// weights.
			long weight = 0L;
			for (int i = from; i < to; i++) {
				weight = saturatingAdd(weight, overlays.generation(i).compactionWeightBytes());
			}
			LmdbAdjacencyMemoryAccount.Charge generationMetadataCharge = metadataCharge.transfer();
			// From here the new generation owns the arena owner, catalog and metadata charge, so
			// finally leaves them open.
			constructorOwnsResources = true;
			LmdbAdjacencyDeltaGeneration merged = new LmdbAdjacencyDeltaGeneration(
					overlays.generation(to - 1).revision(), arenaOwner, catalog, generationMetadataCharge, weight,
					keys, planes, predicates, runRefs);
			// The merged generation covers from the first revision of the oldest merged
			// generation.
			merged.coversFrom(overlays.generation(from).firstRevision());
			return merged;
		} finally {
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
	 * Visits each distinct (key, plane, predicate) row of the generation range once, taking the row from the source
	 * at the top of the heap and skipping the equal rows of the other sources.
	 */
	private static void forEachMergedRow(LmdbAdjacencyOverlaySet overlays, int from, int to,
			MergedRowConsumer consumer) {
		// Each source generation is scanned in row order by its own position; the heap always
		// holds the sources that still have rows.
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
			// The heap top holds the newest copy of the smallest row, which is the one emitted.
			int newest = heap[0];
			int newestRow = positions[newest];
			long key = sources[newest].rowKeyAt(newestRow);
			int plane = sources[newest].rowPlaneAt(newestRow);
			long predicate = sources[newest].rowPredicateAt(newestRow);
			size = advanceTop(heap, size, sources, positions);
			// Skips the equal rows of older sources. Example: A (index 0) rows (1,0,5), (2,0,5)
			// and B (index 1) row (1,0,5) emit B's (1,0,5), skip A's (1,0,5), then emit A's
			// (2,0,5).
			while (size > 0) {
				int top = heap[0];
				int position = positions[top];
				if (sources[top].rowKeyAt(position) != key || sources[top].rowPlaneAt(position) != plane
						|| sources[top].rowPredicateAt(position) != predicate) {
					break;
				}
				size = advanceTop(heap, size, sources, positions);
			}
			// The consumer runs after the heap advanced, using the saved row index and the
			// absolute generation index from + newest.
			consumer.accept(sources[newest], from + newest, newestRow);
		}
	}

	/**
	 * Advances the top source; an exhausted source is replaced by the last heap entry before
	 * sifting down.
	 */
	private static int advanceTop(int[] heap, int size, LmdbAdjacencyDeltaGeneration[] sources, int[] positions) {
		int top = heap[0];
		positions[top]++;
		if (positions[top] >= sources[top].rowCount()) {
			size--;
			heap[0] = heap[size];
		}
		if (size > 0) {
			siftDown(heap, 0, size, sources, positions);
		}
		return size;
	}

	LmdbDirectAdjacencyStore(TripleStore tripleStore, ValueStore valueStore, AtomicBoolean storeTxnStarted,
			LmdbDirectAdjacencyOptions options) {
		// Uses a fresh dirty flag that no other component shares.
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
		// Example: an effective cap of 100 MiB halves the region from 1 GiB until four times it
		// fits, ending at 16 MiB, so the workspace is 2 MiB; the loop never goes below 1 MiB.
		while (region > 1024L * 1024L && region * 4L > options.effectiveMaxBytes()) {
			region >>>= 1;
		}
		this.baseArenaRegionBytes = region;
		this.workspaceRegionBytes = Math.max(64 * 1024L, region >>> 3);
		this.log = tripleStore.adjacencyCommitLog();
		this.scheduler = new ThreadApplierScheduler("lmdb-direct-adjacency-applier");
		// Two daemon worker threads carry the applier's background work.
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
			// helpOnce is the last condition, so the committer does applier work only when
			// synchronous maintenance is serving, nothing is refused or closed, no batch is open
			// and the scheduler runs.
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
		// Started last because the committer hook and IndexOps read the fields assigned above.
		applier.start();
	}

	/**
	 * An unreadable emptiness state counts as not empty, so committers never wait for a startup
	 * build in that case.
	 */
	private static boolean openedEmpty(TripleStore tripleStore) {
		try {
			return tripleStore.isEmpty();
		} catch (IOException e) {
			logger.warn(
					"Could not tell whether the store is empty; its committers will not wait for the startup adjacency build",
					e);
			return false;
		}
	}

	/**
	 * Threads are numbered per factory and are daemons, so they do not keep the JVM alive.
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

	/**
	 * Memory refusal wins over the applier phase, and an active applier with a compaction in
	 * flight reports CONSOLIDATING.
	 */
	MaintenanceState maintenanceState() {
		if (options.memoryRefused()) {
			return MaintenanceState.MEMORY_REFUSED;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		switch (state.phase()) {
		case BUILDING:
			return MaintenanceState.BUILDING;
		case ACTIVE:
			return applier.compactionInFlight() ? MaintenanceState.CONSOLIDATING : MaintenanceState.ACTIVE;
		case CONSOLIDATING:
			return MaintenanceState.CONSOLIDATING;
		case DEGRADED_GAP:
			return MaintenanceState.DEGRADED_GAP;
		case MEMORY_REFUSED:
			return MaintenanceState.MEMORY_REFUSED;
		case CLOSED:
			return MaintenanceState.CLOSED;
		default:
			return MaintenanceState.EMPTY;
		}
	}

	// True while startup scheduling is still running, the applied revision lags the log head or the applier has work,
	// or the applier is neither serving nor closed.
	boolean hasPendingMaintenance() {
		// Startup scheduling counts as pending even after close, since it is checked first.
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null && !scheduling.isDone()) {
			return true;
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		// A serving applier has pending maintenance while it lags the log head or has queued work;
		// a non-serving one counts until closed.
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
		// Projects the applier state with the pending tables between the applied revision and the
		// log head.
		return project(state, pendingTablesAbove(state.appliedRevision(), log.headRevision()));
	}

	AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> applierStateForTest() {
		return applierState();
	}

	/**
	 * Collects the pending tables of DELTA records after appliedRevision up to toInclusive, in log
	 * order.
	 */
	private LmdbDirectAdjacencyCommitDelta.PendingTable[] pendingTablesAbove(long appliedRevision, long toInclusive) {
		List<LmdbDirectAdjacencyCommitDelta.PendingTable> pending = new ArrayList<>();
		log.forEachAfter(appliedRevision, toInclusive, record -> {
			if (record.kind() == AdjacencyCommitLog.Kind.DELTA && record.pending()instanceof LmdbDirectAdjacencyCommitDelta.PendingTable table) {
				pending.add(table);
			}
		});
		return pending.toArray(new LmdbDirectAdjacencyCommitDelta.PendingTable[0]);
	}

	/**
	 * Builds the published state readers see; statistics come from the overlays, else the base,
	 * else empty, and only a serving applier is row-exact.
	 */
	private static LmdbAdjacencyPublishedState project(
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state,
			LmdbDirectAdjacencyCommitDelta.PendingTable[] pending) {
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		LmdbAdjacencyPlaneStatistics statistics = overlays != null && overlays.planeStatistics() != null
				? overlays.planeStatistics()
				: base != null ? base.planeStatistics() : LmdbAdjacencyPlaneStatistics.empty();
		LmdbAdjacencyPublishedState.AdjacencyServingState serving;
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

	/**
	 * Each commit delta shares the memory account, commit byte cap, dirty flag and capture
	 * executor.
	 */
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

	/**
	 * Closes the caller's sealed delta, then waits for publication unless told not to or inside a
	 * logical batch.
	 */
	void applyCommitted(LmdbDirectAdjacencyCommitDelta.SealedDirectDelta direct, boolean awaitPublication) {
		if (direct != null) {
			direct.close();
		}
		if (awaitPublication && logicalCommitBatchDepth.get() == 0) {
			awaitBackingWritePublication();
		}
	}

	void captureBackingWritePublication() {
	}

	// Waits for the current data revision to be published unless a logical commit batch is open.
	void awaitBackingWritePublication() {
		// Inside a logical batch the wait is deferred to endLogicalCommitBatch.
		if (logicalCommitBatchDepth.get() == 0) {
			awaitCommitPublication();
		}
	}

	void beginLogicalCommitBatch() {
		logicalCommitBatchDepth.set(logicalCommitBatchDepth.get() + 1);
	}

	/**
	 * At the outermost end the thread-local is removed instead of storing zero, and one wait
	 * covers the whole batch.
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

	/**
	 * With a paused scheduler and committers not told to wait, only the sealing of the head is
	 * awaited, for up to 10 seconds; otherwise synchronous maintenance waits for the current data
	 * revision. A strict maintenance failure is thrown in both cases.
	 */
	private void awaitCommitPublication() {
		if (scheduler.isPaused() && !committersWaitWhilePaused) {
			awaitHeadSealed(10, TimeUnit.SECONDS);
			throwIfStrictMaintenanceFailed();
			return;
		}
		if (!closed && options.synchronousMaintenance() && !options.memoryRefused()) {
			awaitRevisionPublication(tripleStore.getDataRevision());
		}
		throwIfStrictMaintenanceFailed();
	}

	// Waits until the given revision is published, helping the applier one unit at a time. Returns on close, on a gap
	// at or below the revision, or when the applier is not serving and no startup build is awaited. Warns every 30
	// seconds while still waiting.
	private void awaitRevisionPublication(long revision) {
		// Loops until the revision is published, helping the applier one unit at a time; it
		// returns on close, on reaching the revision, on a gap at or below it, or when the applier
		// neither serves nor builds at startup.
		long waitStarted = System.nanoTime();
		long warnAt = waitStarted + TimeUnit.SECONDS.toNanos(30);
		try {
			while (true) {
				AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
				if (closed) {
					return;
				}
				if (state.status() == AdjacencyState.Status.SERVING) {
					// A gap at or below the revision means it will not be applied, so waiting
					// longer would not help.
					if (state.appliedRevision() >= revision || state.gapFromRevision() <= revision) {
						return;
					}
					if (scheduler.helpOnce()) {
						metrics.recordHelpedUnit();
						continue;
					}
					// No unit could be helped, so the applier is woken and awaited for at most one
					// second before the next round.
					scheduler.wake();
					if (applier.awaitApplied(revision, 1, TimeUnit.SECONDS)) {
						return;
					}
				} else if (awaitingStartupBuild(state)) {
					applier.awaitServing(revision, 1, TimeUnit.SECONDS);
				} else {
					return;
				}
				// Warns every 30 seconds while still waiting, reporting the elapsed time and
				// applier state.
				if (System.nanoTime() >= warnAt) {
					warnAt = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
					logger.warn("Commit at revision {} has waited {} ms for adjacency publication; applier state {}",
							revision, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStarted), state);
				}
			}
		} catch (InterruptedException e) {
			// Interruption ends the wait and restores the interrupt flag for the caller.
			Thread.currentThread().interrupt();
		}
	}

	// True while committers are to wait for the startup build: it is building, or it is still empty and a build was
	// requested or startup scheduling is running.
	private boolean awaitingStartupBuild(AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state) {
		// Committers wait only while the startup build is awaited and the applier is not
		// suspended; a building applier counts, and an empty one only when a build was requested
		// or startup scheduling is still running.
		if (!awaitStartupBuild || applier.suspended()) {
			return false;
		}
		switch (state.phase()) {
		case BUILDING:
			return true;
		case EMPTY:
			CompletableFuture<Void> scheduling = startupScheduling;
			return startupBuildRequested || scheduling != null && !scheduling.isDone();
		default:
			return false;
		}
	}

	/**
	 * No-op unless strict mode is on; then a remembered failure or a FAILED applier phase becomes
	 * an IllegalStateException for the caller.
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

	// A closed store admits backing writes without waiting.
	boolean tryBeginBackingWrite() {
		// A closed store admits writes at once; otherwise the applier decides without blocking.
		return closed || applier.writeAdmitted();
	}

	void beginConnectionWrite() throws InterruptedException {
		awaitWriteAdmission();
	}

	void endConnectionWrite() {
	}

	// Blocks until the applier admits writes; returns at once when the store is closed.
	void awaitWriteAdmission() throws InterruptedException {
		// Returns at once when closed or already admitted; otherwise the waiter is counted for the
		// duration of the blocking wait.
		if (closed || applier.writeAdmitted()) {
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
	 * Ignored when closed or refused; setting startupBuildRequested first lets waiting committers
	 * treat an EMPTY applier as about to build.
	 */
	void requestRebuild() {
		if (closed || options.memoryRefused()) {
			return;
		}
		startupBuildRequested = true;
		applier.requestRebuild();
	}

	void scheduleQuiescentRebuild() {
		requestRebuild();
	}

	void reportCorruption(long revision, String reason) {
		// A closed store ignores corruption reports.
		if (closed) {
			return;
		}
		applier.reportCorruption(revision, reason);
	}

	void markGap(long fromRevision) {
		// A gap is reported to the applier as corruption starting at the given revision.
		reportCorruption(fromRevision, "gap recorded");
	}

	void deferMaintenanceForInitialImport() {
		// Committers of the initial import no longer wait for a startup build, and the applier is
		// suspended until resumeMaintenanceAfterInitialImport.
		awaitStartupBuild = false;
		applier.suspend();
	}

	void resumeMaintenanceAfterInitialImport() {
		applier.resume();
	}

	// Waits up to the timeout until the current data revision is served. Returns false when closed, refused, on a
	// strict maintenance failure, on timeout, or once the applier has gone idle without serving.
	boolean awaitCurrentRevisionReady(long timeout, TimeUnit unit) throws InterruptedException {
		// Rejects a null unit and a negative timeout; closed or refused stores are never ready.
		Objects.requireNonNull(unit, "unit");
		if (timeout < 0) {
			throw new IllegalArgumentException("timeout must be non-negative");
		}
		if (closed || options.memoryRefused()) {
			return false;
		}
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		// Startup scheduling must finish within the deadline; a timeout, failure or cancellation
		// means not ready.
		CompletableFuture<Void> scheduling = startupScheduling;
		if (scheduling != null) {
			try {
				scheduling.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
			} catch (TimeoutException | ExecutionException | CancellationException unavailable) {
				return false;
			}
		}
		// The revision is fixed at entry, so later commits do not extend the wait.
		long revision = tripleStore.getDataRevision();
		while (true) {
			if (options.failOnMaintenanceError() && unexpectedMaintenanceFailure != null) {
				return false;
			}
			long remaining = deadline - System.nanoTime();
			// Waits at most 100 ms per round so strict failures, close and settling are noticed
			// between rounds.
			if (applier.awaitServing(revision, Math.min(Math.max(0, remaining), TimeUnit.MILLISECONDS.toNanos(100)),
					TimeUnit.NANOSECONDS)) {
				// Serving the revision is not enough while a write transaction blocks adjacency
				// reads.
				return !writeTransactionBlocksAdjacency();
			}
			if (remaining <= 0 || closed) {
				return false;
			}
			AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
			// An applier that is not serving, idle, with no retry, build or suspension pending
			// will not become ready, so the wait ends early.
			if (state.status() != AdjacencyState.Status.SERVING && applier.idle() && !applier.retryPending()
					&& !applier.buildInFlight() && !applier.suspended()) {
				return false;
			}
		}
	}

	// True while the applier is serving or committers wait for the startup build.
	boolean synchronousUpdatesActivated() {
		// Commits take the synchronous path while the applier serves or committers wait for the
		// startup build.
		AdjacencyState<LmdbInMemoryAdjacencyIndex, LmdbAdjacencyOverlaySet> state = applierState();
		return state.status() == AdjacencyState.Status.SERVING || awaitingStartupBuild(state);
	}

}
