/*
 * Runs a lowered Janino kernel whose terminal emits rows on several pool threads and merges their
 * output into one row cursor for the caller. tryOpen checks a long list of preconditions. On any
 * failed check it returns null through debugDecline, which records a reason, so the caller runs
 * its serial engine instead. When every check passes, it reserves task budget, opens one parallel
 * source per granted worker and may reserve hash memory, then hands all of them to start. Each
 * worker seeds its own row, forks its hooks and filters, waits at a shared startup latch, and then
 * repeatedly takes a range from a shared queue. For each range it binds a fresh kernel instance
 * and pushes 256-row pages into a bounded queue, ending with an END marker. Unordered output
 * streams through ParallelKernelRowCursor, while ORDER BY collects every page, sorts it and
 * replays it through MaterializedKernelRowCursor; the first recorded failure, a cancelled flag and
 * a child cancellation token are shared by all threads.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;
import org.eclipse.rdf4j.sail.lmdb.LmdbRootScanPartition;
import org.eclipse.rdf4j.sail.lmdb.LmdbStoreConnection;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.JaninoKernel;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelQueryCancelledException;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.eclipse.rdf4j.sail.lmdb.evaluation.fragment.EffectClass;

/**
 * Parallel terminal fill for the Janino kernel engine.
 * <p>
 * Adjacency, domain and wildcard roots partition by key ranges; a root scan partitions into planned scan ranges.
 * Each worker runs its own kernel instance over its own parallel source.
 */
@Experimental
final class LmdbNativeParallelKernelRows {
	/**
	 * System property read by enabled(); when the property is absent the parallel fill is on.
	 */
	static final String ENABLED_PROPERTY = "rdf4j.lmdb.irKernelParallel.enabled";
	/** Diagnostic count of fills that actually ran parallel (declines leave it untouched). */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();

	/**
	 * Rows requested from the kernel per fill call. A worker's reusable buffer therefore holds
	 * stride * 256 longs, and each published page copies only the rows actually filled.
	 */
	private static final int FILL_ROWS = 256;
	/** Keyed-root ranges handed out per worker. */
	private static final int RANGES_PER_WORKER = 4;

	private LmdbNativeParallelKernelRows() {
	}

	/**
	 * Reads the property on every call, so a change takes effect at the next tryOpen without
	 * restarting anything.
	 */
	static boolean enabled() {
		return Boolean.parseBoolean(System.getProperty(ENABLED_PROPERTY, "true"));
	}

	/**
	 * Expected number of times a build side is replayed: one per range when parallel replay can occur.
	 */
	static double expectedBuildReplays() {
		if (enabled() && LmdbNativeParallelPipelines.enabled()) {
			int threads = LmdbNativeParallelPipelines.configuredThreads();
			// Worked example: with 8 configured threads the estimate is 8 * 4 = 32.0 replays,
			// while one configured thread gives 1.0 because no parallel run happens.
			return threads >= 2 ? threads * (double) RANGES_PER_WORKER : 1.0D;
		}
		return 1.0D;
	}

	/**
	 * Opens the parallel cursor, or declines (returns null) so the caller's serial kernel engine is used.
	 */
	static RowCursor tryOpen(LmdbNativeKernelLowering.Lowered lowering,
			NativeLmdbQuerySource.NativeAdjacency[] views,
			LmdbNativeKernelBindings.VariablePredicateViews variablePredicateViews,
			LmdbNativeKernelBindings.BoundDomains boundDomains, SlotPlan plan, RowState row, TupleExpr plannedTree,
			Function<LmdbNativeKernelIr.Kernel, JaninoKernel> kernelFromIr) {
		// This class's switch and the pipeline-wide parallel switch must both be on.
		if (!enabled() || !LmdbNativeParallelPipelines.enabled()) {
			return null;
		}
		LmdbNativeKernelBindings bindings = lowering.bindings;
		// Only an Emit terminal is handled; any other terminal kind declines before anything is
		// reserved.
		if (!(lowering.kernel.terminal instanceof LmdbNativeKernelIr.Emit)) {
			return debugDecline(plannedTree, "not-emit");
		}
		LmdbNativeKernelIr.Emit emit = (LmdbNativeKernelIr.Emit) lowering.kernel.terminal;
		// A semantic term authority is fetched only for DISTINCT over semantic keys. Otherwise it
		// stays null, which makes DistinctRows compare raw term ids.
		NativeTermAuthority distinctAuthority = emit.distinct && lowering.kernel.requirements.semanticKeys
				? row.keyAuthority()
				: null;
		if (emit.distinct && lowering.kernel.requirements.semanticKeys && distinctAuthority == null) {
			return debugDecline(plannedTree, "semantic-key-authority-unavailable");
		}
		if (emit.cols.length == 0) {
			return debugDecline(plannedTree, "zero-columns");
		}
		// Each worker calls fill repeatedly on one bound kernel until it returns zero, so only a
		// resumable kernel is accepted.
		if (!lowering.kernel.resumable) {
			return debugDecline(plannedTree, "blocking-worker-materialization");
		}
		LmdbNativeKernelIr.OutputMods mods = emit.mods;
		// Each worker rebinds the producers through its own plan binder in runWorker, so producers
		// that cannot be rebound that way decline here.
		if (!bindings.workerProducersBindable()) {
			return debugDecline(plannedTree, "producer-not-worker-bindable");
		}
		// Hooks and filters must fork per worker, since concurrent evaluation would race on shared state.
		if (!LmdbNativeKernelPartitions.filterHooksForkable(bindings.filterHooks)) {
			return debugDecline(plannedTree, "filter-not-forkable");
		}
		if (!LmdbNativeKernelPartitions.bindHooksForkable(bindings.bindHooks)) {
			return debugDecline(plannedTree, "bind-hook-not-worker-bindable");
		}
		// A scoped QUERY_STABLE scalar needs a worker evaluation context; decline when none is available.
		for (LmdbNativeKernelBindings.BindHook hook : bindings.bindHooks) {
			NativeScalarPlan scalar = hook.scalarPlan();
			// The probe context is built from the consumer's source with no parent. If it yields
			// no evaluation context for a scoped QUERY_STABLE scalar, a worker could not evaluate
			// that scalar either.
			if (scalar != null && scalar.scopedEvaluation()
					&& scalar.effect() == EffectClass.QUERY_STABLE
					&& NativeScalarPlan.WorkerContext.forSource(row.source, null).evaluationContext() == null) {
				return debugDecline(plannedTree, "bind-hook-query-scope-unavailable");
			}
		}
		if (!LmdbNativeKernelPartitions.residualsForkable(bindings.residualFilters)) {
			return debugDecline(plannedTree, "residual-filter-not-forkable");
		}
		// Root kinds are probed in a fixed order: adjacency, then bound domain, then wildcard,
		// then root scan. Each later probe runs only when all earlier ones returned a negative
		// slot, so at most one of the four indices is non-negative after this block.
		int rootSlot = LmdbNativeKernelPartitions.partitionableRootAdjacency(lowering.kernel.pipeline);
		int rootDomainSlot = rootSlot >= 0 ? -1
				: LmdbNativeKernelPartitions.partitionableRootDomain(lowering.kernel.pipeline);
		int rootWildcardSlot = (rootSlot < 0 && rootDomainSlot < 0)
				? LmdbNativeKernelPartitions.partitionableRootWildcard(lowering.kernel.pipeline)
				: -1;
		int rootScanSite = rootSlot < 0 && rootDomainSlot < 0 && rootWildcardSlot < 0
				? LmdbNativeKernelPartitions.partitionableRootScan(lowering.kernel.pipeline)
				: -1;
		if (rootSlot < 0 && rootDomainSlot < 0 && rootWildcardSlot < 0 && rootScanSite < 0) {
			return debugDecline(plannedTree, "root-not-partitionable");
		}
		// A root scan partitioned into independent intervals would lose a required scan order, and
		// a scan that already has a range is not split again.
		if (rootScanSite >= 0 && bindings.scanOrders[rootScanSite] != null) {
			return debugDecline(plannedTree, "root-scan-ordered");
		}
		if (rootScanSite >= 0 && bindings.scanSites[rootScanSite].range() != null) {
			return debugDecline(plannedTree, "root-scan-already-ranged");
		}
		if (rootScanSite >= 0 && !LmdbNativeParallelPipelines.rangePartitionEnabled()) {
			return debugDecline(plannedTree, "range-partition-disabled");
		}
		int desired = LmdbNativeParallelPipelines.configuredThreads();
		if (desired < 2) {
			return debugDecline(plannedTree, "single-thread");
		}
		// Work estimate gate: bail before materializing anything when the plan's estimate is below threshold.
		double workEstimate = plan.estimate(row);
		// Written as a negated >= so that a NaN estimate also declines, because every comparison
		// with NaN is false.
		if (!(workEstimate >= LmdbNativeParallelPipelines.minimumWorkEstimate())) {
			return debugDecline(plannedTree, "below-threshold");
		}
		long rootKeys = 0;
		LmdbRootScanPartition[] rootScanPartitions = null;
		if (rootScanSite >= 0) {
			// A single root scan is partitioned into planned scan intervals rather than value-domain ranges.
			long[] quad = LmdbNativeKernelPartitions.rootScanQuad(
					LmdbNativeKernelPartitions.rootScanNode(lowering.kernel.pipeline), bindings, row);
			try {
				// The partition target is derived from the thread count and the work estimate. An
				// IOException while planning is folded into the decline reason text.
				rootScanPartitions = row.source.planRootScanPartitions(quad[0], quad[1], quad[2], quad[3],
						LmdbNativeParallelPipelines.rangePartitionTarget(desired, workEstimate));
			} catch (IOException e) {
				return debugDecline(plannedTree, "root-scan-unplannable-" + e);
			}
			// Fewer than two partitions would leave only one worker with work, so the run
			// declines.
			if (rootScanPartitions == null || rootScanPartitions.length < 2) {
				return debugDecline(plannedTree, "root-scan-not-splittable");
			}
		} else {
			// Without enough partitionable keys there is no partition-level parallelism to be had.
			rootKeys = rootSlot >= 0 ? views[rootSlot].keyCount()
					: rootDomainSlot >= 0 ? (long) boundDomains.length(rootDomainSlot)
							: variablePredicateViews.wildcards()[rootWildcardSlot].predicateCount();
			// A wildcard root needs only two predicates; the worker count is capped at the predicate count.
			if (rootWildcardSlot >= 0) {
				if (rootKeys < 2) {
					return debugDecline(plannedTree,"root-too-small");
				}
				// Example with 8 desired threads: a wildcard root with 3 predicates lowers desired
				// to 3, while an adjacency root with 15 keys declines because 15 < 2 * 8.
				desired = (int) Math.min(desired, rootKeys);
			} else if (rootKeys < 2 * (long) desired) {
				return debugDecline(plannedTree,"root-too-small");
			}
		}
		// Workers reseed their entry rows, so the entry must be position-independent.
		if (!LmdbNativeKernelPartitions.entryReseedable(row.source, row.layout, row.base, row)) {
			return debugDecline(plannedTree,"correlated-entry");
		}
		// Workers must not apply OFFSET themselves: widen their limit to limit + offset and slice on the consumer.
		LmdbNativeKernelIr.Kernel workerKernel = lowering.kernel;
		if (mods.offset > 0) {
			// Example: limit 10 and offset 5 give worker limit 15 and offset 0, so no worker drops
			// the first rows. An unbounded limit (-1) stays -1.
			long workerLimit = mods.limit < 0 ? -1 : NativeSliceMath.limitPlusOffset(mods.limit, mods.offset);
			workerKernel = new LmdbNativeKernelIr.Kernel(lowering.kernel.columnCount, lowering.kernel.pipeline,
					emit.withMods(new LmdbNativeKernelIr.OutputMods(mods.orderKeys, mods.descending, mods.valueOrder,
							workerLimit, 0L)),
					lowering.kernel.telemetryMode);
			// Probe that the widened worker kernel is available before reserving budget or opening sources.
			JaninoKernel requirementProbe = kernelFromIr.apply(workerKernel);
			if (requirementProbe == null) {
				return debugDecline(plannedTree, "worker-kernel-pending");
			}
			requirementProbe.close();
		}
		// The grant may be smaller than desired. Fewer than two granted workers releases the
		// reservation and declines.
		LmdbNativeParallelPipelines.TaskReservation budget = LmdbNativeParallelPipelines.tryReserveTasks(
				false, desired);
		if (budget == null) {
			return debugDecline(plannedTree, "task-budget");
		}
		int threads = budget.grantedWorkers();
		if (threads < 2) {
			budget.close();
			return debugDecline(plannedTree, "task-budget");
		}
		NativeLmdbQuerySource.ParallelSource[] workerSources;
		try {
			// One parallel source per granted worker. An IOException or a null array releases the
			// budget before declining.
			workerSources = row.source.openParallelSources(threads);
		} catch (IOException e) {
			budget.close();
			return debugDecline(plannedTree, "snapshot-unavailable-" + e);
		}
		if (workerSources == null) {
			budget.close();
			return debugDecline(plannedTree, "snapshot-unavailable");
		}
		// Every worker may build its own hash tables, so reserve the per-worker estimate for all workers up front.
		LmdbQueryMemoryManager.Reservation hashLedger = null;
		// Example: an estimate of 1 MiB per worker with 4 granted threads reserves 4 MiB in one
		// call. A refused reservation closes the opened sources and the budget before declining.
		long hashPerWorker = LmdbNativeKernelExecution.hashBuildBytesEstimate(lowering.kernel);
		if (hashPerWorker > 0) {
			hashLedger = row.memoryScope.ledger(LmdbNativeHashJoin.queryMemory())
					.reserve(hashPerWorker * threads, null);
			if (hashLedger == null) {
				LmdbNativeParallelPipelines.closeSources(workerSources, null);
				budget.close();
				return debugDecline(plannedTree, "hash-admission");
			}
		}
		// Effectively final copy so the factory lambda can capture the possibly widened kernel.
		LmdbNativeKernelIr.Kernel workerKernelFinal = workerKernel;
		// Each get() builds a new kernel instance. A worker calls it once during setup and again
		// for every later range it takes.
		Supplier<JaninoKernel> workerFactory = () -> kernelFromIr.apply(workerKernelFinal);
		// From here on, start and the cursor it returns are responsible for releasing the budget,
		// the worker sources and the hash reservation.
		return start(lowering, rootSlot, rootDomainSlot, rootWildcardSlot, rootScanSite, boundDomains, rootKeys,
				rootScanPartitions, workerSources, threads, row,
				workerFactory, budget, emit, distinctAuthority, hashLedger);
	}

	private static RowCursor start(LmdbNativeKernelLowering.Lowered lowering, int rootSlot, int rootDomainSlot,
			int rootWildcardSlot, int rootScanSite, LmdbNativeKernelBindings.BoundDomains boundDomains, long rootKeys,
			LmdbRootScanPartition[] rootScanPartitions, NativeLmdbQuerySource.ParallelSource[] workerSources,
			int threads,
			RowState row,
			Supplier<JaninoKernel> kernelFactory, LmdbNativeParallelPipelines.TaskReservation budget,
			LmdbNativeKernelIr.Emit emit, NativeTermAuthority distinctAuthority,
			LmdbQueryMemoryManager.Reservation hashLedger) {
		// Key ranges are computed once from the root key count, the thread count and
		// RANGES_PER_WORKER. Workers poll this shared queue until it is empty, so a faster worker
		// simply takes more ranges. In root-scan mode the planned partitions are queued instead
		// and this queue stays null.
		ConcurrentLinkedQueue<long[]> ranges = rootScanSite >= 0 ? null
				: LmdbNativeKernelPartitions.ranges(rootKeys, threads, RANGES_PER_WORKER);
		ConcurrentLinkedQueue<LmdbRootScanPartition> rootScanRanges = rootScanSite >= 0
				? new ConcurrentLinkedQueue<>(Arrays.asList(rootScanPartitions))
				: null;
		// Bounded to two pages per worker; for example 4 threads allow 8 queued pages. Workers
		// wait in offer when it is full, which caps buffered memory.
		ArrayBlockingQueue<Page> output = new ArrayBlockingQueue<>(threads * 2);
		// Holds the first worker failure; later failures are attached to it or dropped.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// Holds a cancellation that belongs to this query's own scope; it is rethrown to the
		// caller instead of being treated as a failure.
		AtomicReference<RuntimeException> ownerCancellation = new AtomicReference<>();
		// Set only when activating a worker context fails. Such a failure propagates to the caller
		// instead of declining to the serial engine.
		AtomicReference<Throwable> activationFailure = new AtomicReference<>();
		AtomicBoolean cancelled = new AtomicBoolean();
		// Workers share a child of the query's cancellation token.
		NativeCancellationToken workerCancellation = new NativeCancellationToken(row.cancellation);
		// Counts down once per worker when its setup is done. A worker that fails or never starts
		// also counts down, so the others never wait forever.
		CountDownLatch workerStartup = new CountDownLatch(threads);
		// Tracks one task per thread. awaitTasks polls its count, and the submission-failure path
		// counts it down for tasks that never started.
		NativeExecutionContext.WorkerTasks workers = new NativeExecutionContext.WorkerTasks(
				threads, budget::close);
		// Capture the caller's fused-SIP session and probe deadline once and install them in every worker.
		LmdbFusedSipFactorizedRuntime.Session controlParent = LmdbFusedSipFactorizedRuntime.currentOrNull();
		LmdbNativeProbeDeadline parentDeadline = LmdbNativeProbeDeadline.currentOrNull();
		ArrayList<Future<?>> submitted = new ArrayList<>(threads);
		for (int i = 0; i < threads; i++) {
			NativeLmdbQuerySource.ParallelSource workerSource = workerSources[i];
			int sourceIndex = i;
			// One flag per worker guards its latch release. Several paths may try to release it,
			// including the task close action, the runWorker finally and the outer finally, but
			// only the first compareAndSet actually counts down.
			AtomicBoolean startupReleased = new AtomicBoolean();
			try {
				// Captured on the submitting thread and activated inside the worker before any
				// scope is opened.
				NativeExecutionContext.WorkerContext workerContext = NativeExecutionContext.captureWorkerContext();
				submitted.add(LmdbNativeParallelPipelines.pool().submit(() -> {
					try (NativeExecutionContext.WorkerTasks.Task owner = workers.enter(() -> {
						// Release this worker's startup participation and close its source.
						if (startupReleased.compareAndSet(false, true)) {
							workerStartup.countDown();
						}
						try {
							workerSource.close();
						} finally {
							// Clears the slot once this worker has closed its own source, so the
							// source no longer stays in the shared array.
							workerSources[sourceIndex] = null;
						}
					}, fatal -> {
						// An earlier concrete failure wins; this one is attached to it. Either way siblings stop.
						Throwable retained = failure.get();
						if (retained == null && failure.compareAndSet(null, fatal)) {
							retained = fatal;
						} else {
							retained = failure.get();
						}
						if (retained != fatal) {
							retained.addSuppressed(fatal);
						}
						stopWorkers(cancelled, workerCancellation);
					})) {
						try {
							activateWorkerContext(owner, workerContext, activationFailure);
							try (LmdbFusedSipFactorizedRuntime.Scope ignored = LmdbFusedSipFactorizedRuntime.inherit(controlParent);
									LmdbNativeProbeDeadline.Scope deadlineScope = LmdbNativeProbeDeadline.inherit(parentDeadline);
									NativeExecutionPhaseEvent.InputScope inputCompletion
											= NativeExecutionPhaseEvent.inputScope(row.cancellation)) {
								NativeExecutionPhaseEvent.kernelInput(lowering.kernel, lowering.bindings,
										row.cancellation);
								runWorker(lowering, rootSlot, rootDomainSlot, rootWildcardSlot, rootScanSite,
										boundDomains, workerSource, row, workerCancellation, ranges, rootScanRanges,
										output,
										kernelFactory, failure, ownerCancellation, cancelled, workerStartup,
										startupReleased, workerContext);
								if (failure.get() == null && !cancelled.get()) {
									inputCompletion.complete();
								}
							}
						} catch (Throwable e) {
							// A stop owned by this query's cancellation is not a failure; anything else is.
							if (!ownedWorkerStop(e, owner, workerCancellation, workerContext, cancelled,
									ownerCancellation)) {
								// The shared singleton is wrapped in a fresh exception instead of
								// being stored itself.
								if (e == KernelQueryCancelledException.INSTANCE) {
									e = new QueryEvaluationException("parallel kernel worker failed", e);
								}
								failure.compareAndSet(null, e);
							}
							stopWorkers(cancelled, workerCancellation);
						} finally {
							// Never leave siblings waiting on this worker's startup.
							if (startupReleased.compareAndSet(false, true)) {
								workerStartup.countDown();
							}
						}
					}
				}));
			} catch (RuntimeException | Error e) {
				failure.compareAndSet(null, e);
				stopWorkers(cancelled, workerCancellation);
				for (int releaseIndex = i; releaseIndex < threads; releaseIndex++) {
					try {
						workerSources[releaseIndex].close();
					} catch (RuntimeException | Error closeFailure) {
						// Throwable.addSuppressed rejects self-suppression, so a close failure
						// that is the same object as e is not attached.
						if (closeFailure != e) {
							e.addSuppressed(closeFailure);
						}
					} finally {
						workerSources[releaseIndex] = null;
						workerStartup.countDown();
						workers.countDown();
					}
				}
				break;
			}
		}
		// With ORDER BY the pages are collected and sorted before any row is returned.
		if (emit.mods.orderKeys != null) {
			// Ordered emit cannot stream: collect every page and sort globally.
			return startOrdered(lowering, workerSources, threads, row, budget, emit, distinctAuthority, output,
					failure, ownerCancellation, cancelled,
					workerCancellation, workers, hashLedger);
		}
		// The driver waits for the first non-END page before building a cursor. That way a run
		// that fails before producing any row can still decline to the serial engine. The loop
		// polls every 50 ms and stops early on a failure, an owned or query cancellation, an
		// interrupt, or once every worker has sent END.
		Page first = null;
		int livenessEnded = 0;
		InterruptedException driverInterruption = null;
		while (first == null && livenessEnded < threads && failure.get() == null
				&& ownerCancellation.get() == null
				&& driverInterruption == null && !row.cancellation.isCancellationRequested()) {
			try {
				Page page = output.poll(50, TimeUnit.MILLISECONDS);
				if (page == Page.END) {
					livenessEnded++;
					continue;
				}
				if (page == null) {
					continue;
				}
				first = page;
			} catch (InterruptedException e) {
				// Do not lose the interrupt while stopping the workers; it is restored after cleanup.
				driverInterruption = e;
			}
		}
		// On cancellation: stop and wait for all workers, release resources, report a real worker
		// failure first, then let the query token throw. If the token is not cancelled, the owned
		// scope cancellation is thrown instead.
		if (row.cancellation.isCancellationRequested() || ownerCancellation.get() != null) {
			abandon(workerSources, budget, workers, cancelled, workerCancellation,
					driverInterruption != null);
			if (hashLedger != null) {
				hashLedger.close();
			}
			// A concrete worker failure is reported before the cancellation.
			rethrowWorkerFailureBeforeCancellation(failure.get(), driverInterruption);
			row.cancellation.check();
			throw ownerCancellation.get();
		}
		// Reached only when no page arrived and a worker failed or the driver was interrupted; an
		// interrupt is attached to the failure as suppressed, or stands alone when there is no
		// failure.
		if (first == null && (failure.get() != null || driverInterruption != null)) {
			abandon(workerSources, budget, workers, cancelled, workerCancellation,
					driverInterruption != null);
			if (hashLedger != null) {
				hashLedger.close();
			}
			Throwable failed = retainCoordinatorInterruption(failure.get(), driverInterruption);
			LmdbNativeJaninoCodegen.rethrowValidationFailure(failed);
			if (failed instanceof Error) {
				throw (Error) failed;
			}
			// A worker activation failure propagates; other recoverable failures decline to the serial engine.
			if (activationFailure.get() != null) {
				if (failed instanceof RuntimeException) {
					throw (RuntimeException) failed;
				}
				throw new QueryEvaluationException(failed);
			}
			// If recoverOrRethrow returns instead of throwing, the failure was recoverable and the
			// method returns null, which declines to the serial engine.
			LmdbNativeParallelKernelAggregate.recoverOrRethrow(failed);
			return null;
		}
		// Also reached with first == null when every worker sent END without rows; the cursor then
		// reports no rows, because livenessEnded already equals threads.
		PARALLEL_RUNS.incrementAndGet();
		return new ParallelKernelRowCursor(row, lowering.bindings.columnEngineSlots, workerSources, budget,
				output, failure, ownerCancellation, cancelled, workerCancellation, workers, threads, first,
				livenessEnded, emit, distinctAuthority, hashLedger);
	}

	/**
	 * Records the first activation failure so the driver can tell it apart from other worker
	 * failures, then rethrows it.
	 */
	private static void activateWorkerContext(NativeExecutionContext.WorkerTasks.Task worker,
			NativeExecutionContext.WorkerContext context, AtomicReference<Throwable> activationFailure) {
		try {
			worker.activate(context);
		} catch (RuntimeException | Error e) {
			activationFailure.compareAndSet(null, e);
			throw e;
		}
	}

	/**
	 * Whether a worker's exception is a stop owned by this query (its cancellation scope or worker token) rather
	 * than a failure.
	 */
	private static boolean ownedWorkerStop(Throwable problem, NativeExecutionContext.WorkerTasks.Task worker,
			NativeCancellationToken workerCancellation, NativeExecutionContext.WorkerContext context,
			AtomicBoolean cancelled, AtomicReference<RuntimeException> ownerCancellation) {
		// An exception that carries suppressed failures is always treated as a failure, even if it
		// is also a cancellation.
		if (problem.getSuppressed().length != 0) {
			return false;
		}
		// A closed read operation whose owner is this worker's cancellation scope counts as an
		// owned stop and is recorded as the owner cancellation.
		if (problem instanceof LmdbStoreConnection.ReadOperationClosedException closed
				&& context.ownsCancellation(closed.owner())) {
			ownerCancellation.compareAndSet(null, closed);
			return true;
		}
		if (problem instanceof KernelQueryCancelledException query) {
			// A scope-owned query cancellation is recorded for the caller. A cancellation raised
			// by the workers' own token is also a stop, but it is not recorded.
			boolean scopeOwned = context.ownsCancellation(query.origin());
			if (scopeOwned) {
				ownerCancellation.compareAndSet(null, query);
			}
			return scopeOwned || workerCancellation.owns(query);
		}
		// Any other throwable is a stop only when the workers were already cancelled and the
		// task's activation closure owns it.
		return cancelled.get() && worker.ownsActivationClosure(problem);
	}

	private static void rethrowWorkerFailureBeforeCancellation(Throwable failure,
			InterruptedException driverInterruption) {
		if (failure == null) {
			return;
		}
		if (failure instanceof KernelQueryCancelledException) {
			failure = new QueryEvaluationException("parallel kernel worker failed", failure);
		}
		// If recoverOrRethrow returns, the caller goes on to raise the cancellation.
		LmdbNativeParallelKernelAggregate.recoverOrRethrow(retainCoordinatorInterruption(failure,
				driverInterruption));
	}

	private static Throwable retainCoordinatorInterruption(Throwable workerFailure, InterruptedException interruption) {
		if (workerFailure == null) {
			return interruption;
		}
		if (workerFailure instanceof KernelQueryCancelledException) {
			workerFailure = new QueryEvaluationException("parallel kernel worker failed", workerFailure);
		}
		// The coordinator's interrupt is kept as a suppressed entry on the worker failure, so
		// neither one is lost.
		return interruption == null ? workerFailure : addCloseFailure(workerFailure, interruption);
	}

	/**
	 * Requests cancellation of every worker.
	 */
	private static void stopWorkers(AtomicBoolean cancelled, NativeCancellationToken workerCancellation) {
		// The token reaches kernel code through each worker row's cancellation checks; the flag is
		// read by the worker loops and by offer.
		workerCancellation.requestCancellation();
		cancelled.set(true);
	}

	/**
	 * Stops all workers and waits until every task has ended, then closes any remaining sources
	 * and releases the budget. Only an Error from source cleanup is thrown here.
	 */
	private static void abandon(NativeLmdbQuerySource.ParallelSource[] workerSources,
			LmdbNativeParallelPipelines.TaskReservation budget, NativeExecutionContext.WorkerTasks workers,
			AtomicBoolean cancelled, NativeCancellationToken workerCancellation, boolean interrupted) {
		stopWorkers(cancelled, workerCancellation);
		awaitTasks(workers);
		Throwable cleanupFailure = LmdbNativeParallelPipelines.closeSources(workerSources,
				workers.cleanupFailure());
		budget.close();
		if (interrupted) {
			// Restore the interrupt only after every worker source has been released.
			Thread.currentThread().interrupt();
		}
		if (cleanupFailure instanceof Error) {
			throw (Error) cleanupFailure;
		}
	}

	/** ORDER BY path: collect all pages, sort globally by the planner's order, apply the slice. */
	private static RowCursor startOrdered(LmdbNativeKernelLowering.Lowered lowering,
			NativeLmdbQuerySource.ParallelSource[] workerSources,
			int threads, RowState row, LmdbNativeParallelPipelines.TaskReservation budget, LmdbNativeKernelIr.Emit emit,
			NativeTermAuthority distinctAuthority, ArrayBlockingQueue<Page> output, AtomicReference<Throwable> failure,
			AtomicReference<RuntimeException> ownerCancellation,
			AtomicBoolean cancelled, NativeCancellationToken workerCancellation, NativeExecutionContext.WorkerTasks workers,
			LmdbQueryMemoryManager.Reservation hashLedger) {
		int[] boundSlots = lowering.bindings.columnEngineSlots;
		int width = boundSlots.length;
		// Every page is kept until all workers finish, so memory grows with the full result,
		// unlike the streaming cursor.
		java.util.ArrayList<Page> pages = new java.util.ArrayList<>();
		long retainedRows = 0;
		int livenessEnded = 0;
		InterruptedException driverInterruption = null;
		while (livenessEnded < threads && failure.get() == null
				&& ownerCancellation.get() == null
				&& driverInterruption == null && !row.cancellation.isCancellationRequested()) {
			try {
				Page page = output.poll(50, TimeUnit.MILLISECONDS);
				if (page == Page.END) {
					livenessEnded++;
					continue;
				}
				if (page == null) {
					continue;
				}
				pages.add(page);
				retainedRows += page.count;
			} catch (InterruptedException e) {
				driverInterruption = e;
			}
		}
		if (row.cancellation.isCancellationRequested() || ownerCancellation.get() != null) {
			abandon(workerSources, budget, workers, cancelled, workerCancellation,
					driverInterruption != null);
			if (hashLedger != null) {
				hashLedger.close();
			}
			// A concrete worker failure is reported before the cancellation.
			rethrowWorkerFailureBeforeCancellation(failure.get(), driverInterruption);
			row.cancellation.check();
			throw ownerCancellation.get();
		}
		if (failure.get() != null || driverInterruption != null
				|| retainedRows > Integer.MAX_VALUE / Math.max(width, 1)) {
			// A result too large for one array declines to the serial engine; a worker failure stays primary.
			if (failure.get() == null && driverInterruption == null) {
				// Only when nothing else failed is a decline recorded; it then takes the same
				// recover-or-rethrow path as a worker failure.
				failure.compareAndSet(null, new LmdbNativeKernelPartitions.ParallelKernelDecline(
						"ordered-result-too-large"));
			}
			abandon(workerSources, budget, workers, cancelled, workerCancellation,
					driverInterruption != null);
			if (hashLedger != null) {
				hashLedger.close();
			}
			Throwable failed = retainCoordinatorInterruption(failure.get(), driverInterruption);
			LmdbNativeJaninoCodegen.rethrowValidationFailure(failed);
			if (failed instanceof Error) {
				throw (Error) failed;
			}
			// A recoverable parallel-path failure ends in a decline; a genuine evaluation failure propagates.
			LmdbNativeParallelKernelAggregate.recoverOrRethrow(failed);
			return null;
		}
		// All workers have sent END, so waiting here is brief. Sources, budget and hash memory are
		// released before sorting, and a RuntimeException or Error from cleanup is thrown at once.
		awaitTasks(workers);
		Throwable cleanupFailure = LmdbNativeParallelPipelines.closeSources(workerSources,
				workers.cleanupFailure());
		budget.close();
		if (hashLedger != null) {
			hashLedger.close();
		}
		if (cleanupFailure instanceof RuntimeException) {
			throw (RuntimeException) cleanupFailure;
		}
		if (cleanupFailure instanceof Error) {
			throw (Error) cleanupFailure;
		}
		int total = 0;
		// Sized for every retained row; with DISTINCT only the first total rows are filled.
		long[] rows = new long[Math.toIntExact(retainedRows * width)];
		// DISTINCT runs over the concatenated pages before sorting and slicing, so OFFSET and
		// LIMIT count distinct rows only.
		DistinctRows distinct = emit.distinct ? new DistinctRows(distinctAuthority) : null;
		for (Page page : pages) {
			if (distinct == null) {
				System.arraycopy(page.rows, 0, rows, total * width, page.count * width);
				total += page.count;
			} else {
				for (int r = 0; r < page.count; r++) {
					int base = r * width;
					if (distinct.add(page.rows, base, base + width)) {
						System.arraycopy(page.rows, base, rows, total * width, width);
						total++;
					}
				}
			}
			// Adds every page row to the global counter, duplicates included.
			LmdbNativeKernelExecution.KERNEL_ROWS.addAndGet(page.count);
		}
		LmdbNativeKernelIr.OutputMods mods = emit.mods;
		// Comparator hooks are built only for value ordering, and then use the strict comparison
		// chosen at lowering time.
		LmdbNativeKernelHooks orderHooks = mods.valueOrder
				? new LmdbNativeKernelHooks(row, lowering.bindings)
				: null;
		if (orderHooks != null) {
			orderHooks.orderComparatorStrict(lowering.strictOrderCompare);
		}
		// With a limit only the first limit + offset rows are kept; the slice is applied afterwards.
		if (mods.limit >= 0) {
			// Example: limit 10 and offset 5 keep the top 15 rows; the slice bounds then pick the
			// rows after the offset within that result.
			int cap = NativeSliceMath.boundedInt(NativeSliceMath.limitPlusOffset(mods.limit, mods.offset));
			total = KernelRuntime.topKRows(rows, total, width, mods.orderKeys, mods.descending, orderHooks, cap);
		} else {
			KernelRuntime.sortRows(rows, total, width, mods.orderKeys, mods.descending, orderHooks);
		}
		int from = NativeSliceMath.fromIndex(mods.offset, total);
		int to = NativeSliceMath.toIndex(from, total, mods.limit);
		PARALLEL_RUNS.incrementAndGet();
		return new MaterializedKernelRowCursor(row, boundSlots, rows, from, to);
	}

	// ---------------------------------------------------------------- worker

	private static final class Page {
		/**
		 * Marker sent once by each worker that finishes normally and compared by identity; its
		 * empty array is never read.
		 */
		static final Page END = new Page(new long[0], 0);
		/**
		 * Holds count * width longs, term ids in column order; -1 marks an unbound column.
		 */
		final long[] rows;
		final int count;

		Page(long[] rows, int count) {
			this.rows = rows;
			this.count = count;
		}
	}

	/**
	 * Runs on a pool thread and owns every resource it opens here; the finally block closes them
	 * even when setup fails partway.
	 */
	private static void runWorker(LmdbNativeKernelLowering.Lowered lowering, int rootSlot, int rootDomainSlot,
			int rootWildcardSlot, int rootScanSite,
			LmdbNativeKernelBindings.BoundDomains boundDomains, NativeLmdbQuerySource source, RowState consumerRow,
			NativeCancellationToken workerCancellation, Queue<long[]> ranges, Queue<LmdbRootScanPartition> rootScanRanges,
			ArrayBlockingQueue<Page> output,
			Supplier<JaninoKernel> kernelFactory, AtomicReference<Throwable> failure,
			AtomicReference<RuntimeException> ownerCancellation,
			AtomicBoolean cancelled, CountDownLatch workerStartup, AtomicBoolean startupReleased,
			NativeExecutionContext.WorkerContext workerContext)
			throws IOException, InterruptedException {
		LmdbNativeKernelBindings bindings = lowering.bindings;
		// The worker's own row over its own source, checked against the worker cancellation token.
		RowState workerRow = new RowState(source, consumerRow.layout, consumerRow.base,
				consumerRow.telemetryTarget, consumerRow.exactValuesMetrics, workerCancellation);
		// Shares the consumer's memory scope, so decoded inputs counted on this worker are charged
		// to the same query.
		workerRow.memoryScope = consumerRow.memoryScope;
		workerRow.enableDecodedInputAccounting();
		// Both the scalar context and the plan binder are tied to this worker's source; the binder
		// is closed in the finally block.
		NativeScalarPlan.WorkerContext scalarContext = NativeScalarPlan.WorkerContext.forSource(source, null);
		NativeWorkerPlanBinder planBinder = new NativeWorkerPlanBinder(scalarContext);
		LmdbNativeKernelBindings.FilterHook[] workerHooks = null;
		LmdbNativeKernelBindings.BindHook[] workerBindHooks = null;
		NativeBooleanFilter[] workerResiduals = null;
		NativeLmdbQuerySource.NativeProbe workerProbe = null;
		NativeLmdbQuerySource.NativeAdjacency[] workerViews = null;
		LmdbNativeKernelScanner scanner = null;
		JaninoKernel prebuiltKernel = null;
		LmdbNativeKernelHooks hooks = null;
		RowState workerResidualRow = null;
		Throwable workerFailure = null;
		try {
			// Seeding can fail for this source; the resulting decline is recorded as the shared
			// failure by the catch below.
			if (!NativeRowSeeder.seed(workerRow.slots, consumerRow.layout, consumerRow.base, source)) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-seed-unavailable");
			}
			workerRow.recomputeBoundMask();
			// Later forks and view requests use the rebound bindings, not the consumer's.
			bindings = bindings.bindWorkerProducers(planBinder);
			// Forks are made only for non-empty arrays; a null fork makes the hooks fall back to
			// the original, empty arrays.
			workerHooks = bindings.filterHooks.length > 0
					? LmdbNativeKernelPartitions.forkFilterHooks(bindings.filterHooks, scalarContext)
					: null;
			workerBindHooks = bindings.bindHooks.length > 0
					? LmdbNativeKernelPartitions.forkBindHooks(bindings.bindHooks, scalarContext)
					: null;
			workerResiduals = bindings.residualFilters.isEmpty() ? null
					: LmdbNativeKernelPartitions.forkResidualFilters(bindings.residualFilters, scalarContext);
			// The worker owns its probe; its views are requested through it.
			workerProbe = source.newProbe();
			// A null result declines this worker, and through the shared failure the whole
			// parallel run.
			workerViews = bindings.requestAdjacencies(workerProbe);
			if (workerViews == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-adjacency-unavailable");
			}
			// The variable-predicate views ride the worker's own probe as well.
			LmdbNativeKernelBindings.VariablePredicateViews workerVarViews =
					LmdbNativeKernelBindings.requestVariablePredicateViews(bindings, workerProbe);
			if (workerVarViews == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-node-predicates-unavailable");
			}
			if (lowering.kernel.requirements.scans > 0) {
				scanner = new LmdbNativeKernelScanner(workerRow, bindings.scanSites);
			}
			// Hooks use the worker's forked sets, so no shared filter state is read concurrently.
			hooks = bindings.needsHooks() || lowering.kernel.requirements.hooks
					? new LmdbNativeKernelHooks(workerRow, bindings,
							workerHooks != null ? workerHooks : bindings.filterHooks,
							workerBindHooks != null ? workerBindHooks : bindings.bindHooks)
					: null;
			// Value-ordered output needs the strict order comparator.
			if (hooks != null && lowering.kernel.terminal.mods.orderKeys != null
					&& lowering.kernel.terminal.mods.valueOrder) {
				hooks.orderComparatorStrict(lowering.strictOrderCompare);
			}
			// A separate scratch row for residual filters. Binding and rolling back candidate rows
			// there leaves the kernel's row untouched.
			if (workerResiduals != null) {
				workerResidualRow = new RowState(source, consumerRow.layout, consumerRow.base,
						consumerRow.telemetryTarget, consumerRow.exactValuesMetrics, workerCancellation);
				workerResidualRow.memoryScope = consumerRow.memoryScope;
				workerResidualRow.enableDecodedInputAccounting();
				if (!NativeRowSeeder.seed(workerResidualRow.slots, consumerRow.layout, consumerRow.base, source)) {
					throw new LmdbNativeKernelPartitions.ParallelKernelDecline("worker-seed-unavailable");
				}
				workerResidualRow.recomputeBoundMask();
			}
			// Built before the startup barrier, so a missing kernel fails the run before any
			// worker publishes rows; this instance serves the first range.
			prebuiltKernel = kernelFactory.get();
			if (prebuiltKernel == null) {
				throw new LmdbNativeKernelPartitions.ParallelKernelDecline("kernel-instance-unavailable");
			}
			// Every worker finishes its setup before any starts producing rows.
			if (startupReleased.compareAndSet(false, true)) {
				workerStartup.countDown();
			}
			workerStartup.await();
			if (workerRow.cancellation.isCancellationRequested()) {
				workerRow.cancellation.check();
			}
			// A sibling failed or the run was stopped during setup; returning without END is fine
			// because the driver stops on the failure.
			if (cancelled.get() || failure.get() != null) {
				return;
			}
			int stride = lowering.kernel.stride();
			long[] buffer = new long[stride * FILL_ROWS];
			// Ranges are taken one at a time from the shared queue until it is empty or the run
			// stops.
			while (!cancelled.get() && failure.get() == null && !workerRow.cancellation.isCancellationRequested()) {
				long[] range = null;
				LmdbRootScanPartition scanRange = null;
				if (rootScanSite >= 0) {
					scanRange = rootScanRanges.poll();
					if (scanRange == null) {
						break;
					}
				} else {
					range = ranges.poll();
					if (range == null) {
						break;
					}
				}
				JaninoKernel kernel;
				// The prebuilt instance is used once and then cleared; each later range builds a
				// new one. Every instance is closed after its range.
				if (prebuiltKernel != null) {
					kernel = prebuiltKernel;
					prebuiltKernel = null;
				} else {
					kernel = kernelFactory.get();
				}
				if (kernel == null) {
					throw new LmdbNativeKernelPartitions.ParallelKernelDecline("kernel-instance-unavailable");
				}
				try {
					NativeLmdbQuerySource.NativeAdjacency[] views = workerViews;
					LmdbNativeKernelBindings.BoundDomains domains = boundDomains;
					LmdbNativeKernelBindings.VariablePredicateViews varViews = workerVarViews;
					// Only the root is narrowed to the current range. The views array is cloned
					// before the adjacency window is swapped in, so the worker's base array is
					// left unchanged for later ranges.
					if (rootScanSite >= 0) {
						scanner.restrictRootScan(rootScanSite, scanRange);
					} else if (rootSlot >= 0) {
						views = workerViews.clone();
						views[rootSlot] = new LmdbNativeKernelPartitions.KeyWindowView(workerViews[rootSlot],
								range[0], range[1]);
					} else if (rootDomainSlot >= 0) {
						domains = boundDomains.window(rootDomainSlot, range[0], range[1]);
					} else {
						NativeLmdbQuerySource.WildcardAdjacency[] wildcards = workerVarViews.wildcards().clone();
						wildcards[rootWildcardSlot] = new LmdbNativeKernelPartitions.WildcardPredicateWindow(
								wildcards[rootWildcardSlot], range[0], range[1]);
						varViews = new LmdbNativeKernelBindings.VariablePredicateViews(
								workerVarViews.nodePredicates(), workerVarViews.dynamics(), wildcards);
					}
					// Each range gets a fresh bind of the kernel to the range's views.
					LmdbNativeJaninoCodegen.bind(kernel,
							bindings.context(views, domains, workerRow, hooks, scanner, varViews),
							"irKernelParallel");
					int n;
					// Each fill writes up to 256 rows into the reused buffer; the loop ends when a
					// call returns zero.
					while ((n = LmdbNativeJaninoCodegen.fill(kernel, buffer, FILL_ROWS,
							"irKernelParallel")) > 0) {
						// Worker-local residual filters prune between the kernel fill and the hand-off;
						// surviving rows (recompacted in place) are all the output queue ever sees.
						if (workerResiduals != null) {
							n = applyResiduals(buffer, n, stride, bindings.columnEngineSlots, workerResiduals,
									workerResidualRow);
						}
						// Only the filled prefix is copied, because the buffer is overwritten by
						// the next fill. An offer that returns false means the run has stopped, so
						// the worker returns without END.
						if (n > 0 && !offer(output, new Page(Arrays.copyOf(buffer, n * stride), n), failure,
								cancelled)) {
							return;
						}
					}
				} finally {
					kernel.close();
				}
			}
			if (workerRow.cancellation.isCancellationRequested()) {
				workerRow.cancellation.check();
			}
			if (!cancelled.get() && failure.get() == null) {
				// END is sent only after every range is done and nothing has failed, so the
				// driver's END count marks full completion.
				offer(output, Page.END, failure, cancelled);
			}
		} catch (KernelQueryCancelledException e) {
			// A cancellation owned by this worker's token or the query's scope is a cooperative stop.
			boolean ownedScopeClose = workerContext.ownsCancellation(e.origin());
			if (e.getSuppressed().length == 0
					&& (workerRow.cancellation.owns(e) || ownedScopeClose)) {
				if (ownedScopeClose) {
					ownerCancellation.compareAndSet(null, e);
				}
				stopWorkers(cancelled, workerCancellation);
				return;
			}
			// Any other cancellation is an ordinary worker failure.
			RuntimeException retained = e == KernelQueryCancelledException.INSTANCE
					? new QueryEvaluationException("parallel kernel worker failed", e) : e;
			workerFailure = retained;
			failure.compareAndSet(null, retained);
			stopWorkers(cancelled, workerCancellation);
			throw retained;
		} catch (IOException | InterruptedException | RuntimeException | Error e) {
			workerFailure = e;
			failure.compareAndSet(null, e);
			stopWorkers(cancelled, workerCancellation);
			throw e;
		} finally {
			// Releases the latch once more in case setup ended before the barrier.
			if (startupReleased.compareAndSet(false, true)) {
				workerStartup.countDown();
			}
			// Each close is guarded on its own, so one failing close does not skip the rest;
			// failures gather on a single throwable.
			Throwable cleanupFailure = null;
			try {
				if (prebuiltKernel != null) {
					prebuiltKernel.close();
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				if (scanner != null) {
					scanner.close();
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			cleanupFailure = LmdbNativeKernelBindings.closeAdjacencies(workerViews, cleanupFailure);
			try {
				if (workerProbe != null) {
					workerProbe.close();
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				if (workerResiduals != null) {
					LmdbNativeKernelPartitions.closeForked(workerResiduals, null);
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				if (workerHooks != null) {
					LmdbNativeKernelPartitions.closeForkedHooks(workerHooks, null);
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				if (hooks != null) {
					hooks.closeState();
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				planBinder.close();
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				workerRow.closeDecodedInputs();
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			try {
				if (workerResidualRow != null) {
					workerResidualRow.closeDecodedInputs();
				}
			} catch (RuntimeException | Error e) {
				cleanupFailure = addCloseFailure(cleanupFailure, e);
			}
			// With a worker failure, addCloseFailure returns that same failure carrying cleanup
			// failures as suppressed, so the rethrow below runs only when the worker had none. A
			// lone cleanup failure is then thrown, and rethrowCloseFailure does nothing for null.
			Throwable retainedFailure = cleanupFailure == null ? workerFailure
					: addCloseFailure(workerFailure, cleanupFailure);
			if (workerFailure == null || retainedFailure != workerFailure) {
				// A cleanup failure is reported unless it was attached to the worker's own failure.
				rethrowCloseFailure(retainedFailure);
			}
		}
	}

	/**
	 * Returns the cleanup failure when there is no primary failure. A throwable is never added to
	 * itself, and one that is already suppressed is not added twice.
	 */
	private static Throwable addCloseFailure(Throwable failure, Throwable cleanupFailure) {
		if (failure == null) {
			return cleanupFailure;
		}
		if (failure != cleanupFailure) {
			for (Throwable suppressed : failure.getSuppressed()) {
				if (suppressed == cleanupFailure) {
					return failure;
				}
			}
			failure.addSuppressed(cleanupFailure);
		}
		return failure;
	}

	/**
	 * Rethrows unchecked throwables only; null or a checked throwable is ignored.
	 */
	private static void rethrowCloseFailure(Throwable failure) {
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
	}

	/**
	 * Evaluates the worker-forked residuals over one kernel fill, recompacting the surviving rows in place. The
	 * scratch row binds each row's concrete slots before the filters run and is rolled back afterwards.
	 */
	private static int applyResiduals(long[] buffer, int count, int stride, int[] slots,
			NativeBooleanFilter[] residuals, RowState scratch) {
		// Example with count 3 where row 1 fails: row 0 stays in place, row 2 is copied to
		// position 1, and 2 is returned.
		int kept = 0;
		for (int r = 0; r < count; r++) {
			int base = r * stride;
			int mark = scratch.mark();
			boolean ok = true;
			for (int c = 0; c < slots.length && ok; c++) {
				long term = buffer[base + c];
				// A -1 column is unbound and skipped. A bind that fails, such as a clash with a
				// value already in the scratch row, rejects the row without running any filter.
				if (term != -1L && !scratch.bind(slots[c], term)) {
					ok = false;
				}
			}
			for (int f = 0; ok && f < residuals.length; f++) {
				ok = residuals[f].accept(scratch);
			}
			// Rolled back for every row, kept or not, so the scratch row returns to its seeded
			// state.
			scratch.rollback(mark);
			if (ok) {
				if (kept != r) {
					System.arraycopy(buffer, base, buffer, kept * stride, stride);
				}
				kept++;
			}
		}
		return kept;
	}

	/** Bounded hand-off with cancellation checks, so a failed driver never deadlocks blocked workers. */
	private static boolean offer(ArrayBlockingQueue<Page> output, Page page, AtomicReference<Throwable> failure,
			AtomicBoolean cancelled) throws InterruptedException {
		// Retries every 50 ms instead of blocking forever. Returns false once the run is cancelled
		// or has failed, and true once the page is queued.
		while (!output.offer(page, 50, TimeUnit.MILLISECONDS)) {
			if (cancelled.get() || failure.get() != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Waits in 50 ms steps until every task is done. An interrupt does not cut the wait short and
	 * is restored afterwards.
	 */
	private static void awaitTasks(NativeExecutionContext.WorkerTasks workers) {
		boolean interrupted = false;
		while (workers.getCount() > 0) {
			try {
				workers.await(50, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// Keep waiting for the workers; the interrupt is restored once they are done.
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Always returns null so call sites can write "return debugDecline(...)". The stderr line
	 * appears only when the codegen debug property is set.
	 */
	private static RowCursor debugDecline(TupleExpr plannedTree, String reason) {
		LmdbNativeAttemptMetrics.recordDecline(plannedTree, "irKernelParallel", reason);
		if (Boolean.getBoolean("rdf4j.lmdb.janinoCodegen.debug")) {
			System.err.println("[ir-kernel-parallel] decline: " + reason);
		}
		return null;
	}

	/**
	 * Streams worker pages to the consumer.
	 *
	 * <p>
	 * DISTINCT is applied on the consumer side as pages are taken from the queue. OFFSET and LIMIT are counted only
	 * after a row survives DISTINCT.
	 */
	private static final class ParallelKernelRowCursor implements RowCursor {
		private final RowState row;
		private final int[] columnEngineSlots;
		private final NativeLmdbQuerySource.ParallelSource[] workerSources;
		private final LmdbNativeParallelPipelines.TaskReservation budget;
		private final ArrayBlockingQueue<Page> output;
		private final AtomicReference<Throwable> failure;
		private final AtomicReference<RuntimeException> ownerCancellation;
		private final AtomicBoolean cancelled;
		private final NativeCancellationToken workerCancellation;
		private final NativeExecutionContext.WorkerTasks workers;
		private final int threads;
		private final DistinctRows distinct;
		/**
		 * Rows still to skip for OFFSET, counted after DISTINCT.
		 */
		private long skipRemaining;
		/**
		 * Rows still allowed by LIMIT; a negative limit is never decremented and never reaches 0,
		 * so it means no limit.
		 */
		private long remaining;
		private Page active;
		/**
		 * Index of the next row to read in the active page.
		 */
		private int activeRow;
		/**
		 * Count of END pages seen. When it equals threads and the queue is empty, the stream is
		 * done.
		 */
		private int livenessEnded;
		/**
		 * Row mark taken before the current row's bindings; -1 when nothing is bound.
		 */
		private int activeMark = -1;
		private boolean closed;
		private final LmdbQueryMemoryManager.Reservation hashLedger;

		ParallelKernelRowCursor(RowState row, int[] columnEngineSlots,
				NativeLmdbQuerySource.ParallelSource[] workerSources, LmdbNativeParallelPipelines.TaskReservation budget,
				ArrayBlockingQueue<Page> output, AtomicReference<Throwable> failure,
				AtomicReference<RuntimeException> ownerCancellation,
				AtomicBoolean cancelled, NativeCancellationToken workerCancellation, NativeExecutionContext.WorkerTasks workers,
				int threads, Page active, int livenessEnded, LmdbNativeKernelIr.Emit emit,
				NativeTermAuthority distinctAuthority, LmdbQueryMemoryManager.Reservation hashLedger) {
			this.hashLedger = hashLedger;
			this.row = row;
			this.columnEngineSlots = columnEngineSlots;
			this.workerSources = workerSources;
			this.budget = budget;
			this.output = output;
			this.failure = failure;
			this.ownerCancellation = ownerCancellation;
			this.cancelled = cancelled;
			this.workerCancellation = workerCancellation;
			this.workers = workers;
			this.threads = threads;
			this.active = active;
			this.livenessEnded = livenessEnded;
			distinct = emit.distinct ? new DistinctRows(distinctAuthority) : null;
			skipRemaining = emit.mods.offset;
			remaining = emit.mods.limit;
			// The first page was taken by the driver, so its rows are counted here rather than in
			// next().
			if (active != null) {
				LmdbNativeKernelExecution.KERNEL_ROWS.addAndGet(active.count);
			}
		}

		@Override
		public boolean next() throws IOException {
			if (closed) {
				return false;
			}
			checkCancellation();
			// Undoes the bindings of the previously returned row before reading the next one.
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			for (;;) {
				checkCancellation();
				while (active != null && activeRow < active.count) {
					// Checks cancellation every 1024 rows, when the low ten bits of the index are
					// zero, to keep the per-row cost low.
					if ((activeRow & 0x3ff) == 0) {
						checkCancellation();
					}
					// Rows are laid out in strides of the output column count.
					int rowBase = activeRow * columnEngineSlots.length;
					activeRow++;
					// Duplicates are dropped before OFFSET and LIMIT are counted.
					if (distinct != null && !distinct.add(active.rows, rowBase, rowBase + columnEngineSlots.length)) {
						continue;
					}
					if (skipRemaining > 0) {
						skipRemaining--;
						continue;
					}
					// Example with limit 2: the first two surviving rows bring remaining to 0, and
					// the third surviving row closes the cursor and ends the stream.
					if (remaining == 0) {
						close();
						return false;
					}
					if (remaining > 0) {
						remaining--;
					}
					int mark = row.mark();
					boolean bound = true;
					for (int column = 0; column < columnEngineSlots.length; column++) {
						long term = active.rows[rowBase + column];
						if (term != -1L && !row.bind(columnEngineSlots[column], term)) {
							bound = false;
							break;
						}
					}
					if (bound) {
						// Kept so the next call or close can roll these bindings back.
						activeMark = mark;
						return true;
					}
					row.rollback(mark);
				}
				active = null;
				activeRow = 0;
				// Checked between pages so a worker failure surfaces after the current page is
				// used up; the cursor is closed first, without reporting, and the failure is then
				// thrown.
				Throwable problem = failure.get();
				if (problem != null) {
					// Close the workers and sources before surfacing the worker failure.
					Throwable workerFailure = workerFailure(problem);
					throwFailure(KernelRuntime.closeResource(() -> close(false), workerFailure));
				}
				// A non-blocking poll first. Only an empty queue before every END has arrived
				// leads to the 50 ms wait.
				Page page = output.poll();
				if (page == null) {
					if (livenessEnded == threads) {
						close();
						return false;
					}
					try {
						page = output.poll(50, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						// Restores the interrupt flag and releases every worker resource before
						// raising the interrupt as an IOException.
						Thread.currentThread().interrupt();
						close();
						throw new IOException(e);
					}
					if (page == null) {
						continue;
					}
				}
				if (page == Page.END) {
					livenessEnded++;
					continue;
				}
				active = page;
				activeRow = 0;
				LmdbNativeKernelExecution.KERNEL_ROWS.addAndGet(page.count);
			}
		}

		/**
		 * Checks three stop sources in turn: the query's cancellation token, a scope cancellation
		 * recorded by a worker, and the probe deadline polled with 0.
		 */
		private void checkCancellation() throws IOException {
			try {
				row.cancellation.check();
				RuntimeException scopeCancellation = ownerCancellation.get();
				if (scopeCancellation != null) {
					throw scopeCancellation;
				}
				LmdbNativeProbeDeadline.poll(0);
			} catch (RuntimeException | Error e) {
				// Closes without reporting, so the workers are stopped and released before
				// anything is thrown.
				Throwable failure = KernelRuntime.closeResource(() -> close(false), e);
				Throwable worker = this.failure.get();
				if (worker != null) {
					Throwable workerFailure = workerFailure(worker);
					// closeResource returned a throwable other than the one caught here, so that
					// throwable is attached to the worker failure as suppressed.
					if (failure != e) {
						LmdbNativeParallelKernelRows.addCloseFailure(workerFailure, failure);
					} else {
						// The worker failure is primary; keep only cleanup's suppressed failures on it.
						for (Throwable suppressed : failure.getSuppressed()) {
							LmdbNativeParallelKernelRows.addCloseFailure(workerFailure, suppressed);
						}
					}
					// A recorded worker failure takes precedence over the cancellation that was
					// just caught.
					throwFailure(workerFailure);
				}
				throwFailure(failure);
			}
		}

		private static Throwable workerFailure(Throwable failure) {
			// A cancellation captured as a worker failure is reported as an ordinary failure.
			return failure instanceof KernelQueryCancelledException
					? new IOException("parallel kernel worker failed", failure)
					: failure;
		}

		/**
		 * Checked throwables other than IOException are wrapped, since next() can only declare
		 * IOException.
		 */
		private static void throwFailure(Throwable failure) throws IOException {
			if (failure instanceof IOException) {
				throw (IOException) failure;
			}
			if (failure instanceof RuntimeException) {
				throw (RuntimeException) failure;
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			throw new IOException("parallel kernel pipeline failed", failure);
		}

		@Override
		public void close() {
			close(true);
		}

		private void close(boolean reportFailure) {
			if (closed) {
				// A repeated close only waits for the tasks again and releases nothing twice.
				LmdbNativeParallelKernelRows.awaitTasks(workers);
				return;
			}
			closed = true;
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			// Stop the workers and drain the queue so none stays blocked on a full queue.
			LmdbNativeParallelKernelRows.stopWorkers(cancelled, workerCancellation);
			// Clearing before the wait frees queue space, so a worker blocked in offer can see the
			// stop. The second clear drops pages published while the workers were stopping.
			output.clear();
			LmdbNativeParallelKernelRows.awaitTasks(workers);
			// Drop pages published while the workers were stopping.
			output.clear();
			active = null;
			Throwable cleanupFailure = LmdbNativeParallelPipelines.closeSources(workerSources,
					workers.cleanupFailure());
			budget.close();
			if (hashLedger != null) {
				hashLedger.close();
			}
			Throwable workerFailure = failure.get();
			// Only close(true) reports the stored worker failure; close(false) is used when the
			// caller already has one to throw.
			if (reportFailure && workerFailure != null) {
				Throwable retainedFailure = workerFailure(workerFailure);
				if (cleanupFailure != null && cleanupFailure != workerFailure) {
					LmdbNativeParallelKernelRows.addCloseFailure(retainedFailure, cleanupFailure);
				}
				// A checked worker failure is wrapped, because close() cannot throw checked
				// exceptions.
				if (!(retainedFailure instanceof RuntimeException) && !(retainedFailure instanceof Error)) {
					retainedFailure = new QueryEvaluationException("parallel kernel worker failed",
							retainedFailure);
				}
				LmdbNativeParallelKernelRows.rethrowCloseFailure(retainedFailure);
			}
			if (cleanupFailure instanceof RuntimeException) {
				throw (RuntimeException) cleanupFailure;
			}
			if (cleanupFailure instanceof Error) {
				throw (Error) cleanupFailure;
			}
		}
	}

	/**
	 * Replays the sorted, sliced rows collected from all workers after they have terminated.
	 */
	private static final class MaterializedKernelRowCursor implements RowCursor {
		private final RowState row;
		private final int[] columnEngineSlots;
		private final long[] rows;
		private final int to;
		private int at;
		private int activeMark = -1;
		private boolean closed;

		/**
		 * Replays the half-open row range from..to of an already sorted and sliced array; it holds
		 * no worker resources.
		 */
		MaterializedKernelRowCursor(RowState row, int[] columnEngineSlots, long[] rows, int from, int to) {
			this.row = row;
			this.columnEngineSlots = columnEngineSlots;
			this.rows = rows;
			at = from;
			this.to = to;
		}

		@Override
		public boolean next() {
			if (closed) {
				return false;
			}
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
			// A row whose bindings clash with the consumer row is rolled back and skipped, and the
			// next row is tried.
			while (at < to) {
				int rowBase = at * columnEngineSlots.length;
				at++;
				int mark = row.mark();
				boolean bound = true;
				for (int column = 0; column < columnEngineSlots.length; column++) {
					long term = rows[rowBase + column];
					if (term != -1L && !row.bind(columnEngineSlots[column], term)) {
						bound = false;
						break;
					}
				}
				if (bound) {
					activeMark = mark;
					return true;
				}
				row.rollback(mark);
			}
			return false;
		}

		@Override
		public void close() {
			// Only the last row's bindings need undoing; the array is simply dropped.
			if (closed) {
				return;
			}
			closed = true;
			if (activeMark >= 0) {
				row.rollback(activeMark);
				activeMark = -1;
			}
		}
	}

	/**
	 * Duplicate key over the raw term ids of one row, used without semantic-key authority.
	 */
	private static final class PackedKey {

		final long[] row;

		PackedKey(long[] row) {
			this.row = row;
		}

		@Override
		public int hashCode() {
			// Hash and equality follow the array contents, so two rows with the same ids in the
			// same order are duplicates.
			return Arrays.hashCode(row);
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof PackedKey && Arrays.equals(row, ((PackedKey) other).row);
		}
	}

	/** Duplicate key comparing RDF terms through the term authority. */
	private static final class SemanticPackedKey {

		final long[] row;
		final NativeTermAuthority authority;
		private final int hash;

		SemanticPackedKey(long[] row, NativeTermAuthority authority) {
			this.row = row;
			this.authority = authority;
			// The hash is computed once from the authority's per-term hashes, so equal terms with
			// different ids hash alike.
			int value = 1;
			for (long id : row) {
				value = 31 * value + Long.hashCode(authority.rdfTermHash(id));
			}
			hash = value;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof SemanticPackedKey)) {
				return false;
			}
			SemanticPackedKey that = (SemanticPackedKey) other;
			// Compares column by column through this key's authority; rows of different width are
			// never equal.
			if (row.length != that.row.length) {
				return false;
			}
			for (int column = 0; column < row.length; column++) {
				if (!authority.sameRdfTerm(row[column], that.row[column])) {
					return false;
				}
			}
			return true;
		}
	}

	/** Set of rows already seen for DISTINCT. Memory follows DISTINCT cardinality. */
	private static final class DistinctRows {

		private final NativeTermAuthority authority;
		private final HashSet<PackedKey> rawKeys;
		private final HashSet<SemanticPackedKey> semanticKeys;

		DistinctRows(NativeTermAuthority authority) {
			this.authority = authority;
			// Exactly one of the two sets is created: raw-id keys without an authority, semantic
			// keys with one.
			rawKeys = authority == null ? new HashSet<>() : null;
			semanticKeys = authority == null ? null : new HashSet<>();
		}

		boolean add(long[] rows, int fromIndex, int toIndex) {
			// Copies the row out of the page buffer so the stored key is independent of it.
			// Returns true only for the first occurrence of a row.
			long[] key = Arrays.copyOfRange(rows, fromIndex, toIndex);
			return semanticKeys != null
					? semanticKeys.add(new SemanticPackedKey(key, authority))
					: rawKeys.add(new PackedKey(key));
		}
	}
}
