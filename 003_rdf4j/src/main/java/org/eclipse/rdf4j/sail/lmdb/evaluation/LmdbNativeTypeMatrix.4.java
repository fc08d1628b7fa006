/*
 * Counts type-pair usage over the adjacency data of accepted predicates by splitting the scan
 * across pooled workers, either into runs of pages or into ranges of root ordinals. Both entry
 * points return null whenever the parallel path cannot be used, so the caller can take another
 * path. Each worker scans with its own source and probe, takes tasks from its own deque and steals
 * from others, and builds a private PairCountMap. The coordinator waits for all workers, merges
 * their counters and telemetry only if every worker reported support, and emits the merged counts
 * as binding sets. A shared AtomicReference holds the first failure, and every worker stops once
 * it is set.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

/**
 * Evaluation step whose parallel scans read subject types through subjectTypePredicate and, in
 * linkage mode, object types through objectTypePredicate.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * Incremented once per parallel scan that completes with merged results; both counters move
	 * together on each such run.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();

	/**
	 * Provides one parallel source per granted worker so that workers never share a probe.
	 */
	private final NativeLmdbQuerySource source;
	/**
	 * Every worker opens a neighbor-ordered type view of this predicate to look up the types of
	 * each root.
	 */
	private final long subjectTypePredicate;

	/**
	 * Opened only in linkage mode, where it supplies the target types when the linkage batch is
	 * flushed.
	 */
	private final long objectTypePredicate;

	/**
	 * Half-open range [fromOrdinal, toOrdinal) of root ordinals within one predicate, never wider
	 * than 8192.
	 */
	private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
	}

	/**
	 * Half-open range [fromPage, toPage) of one predicate's pages; firstRoot is the first row of
	 * fromPage and serves only as the sort key.
	 */
	private record PageMorsel(int predicateOrdinal, long fromPage, long toPage, long firstRoot) {
	}

	/**
	 * supported is false when a worker could not get a usable native view, and then the whole
	 * parallel run is dropped.
	 */
	private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
	}

	/**
	 * Plans page tasks, reserves workers, runs them and merges the counts; null means parallel
	 * evaluation was not possible and nothing was emitted.
	 */
	private List<BindingSet> tryParallelPageMorselAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws java.io.IOException {
		// Parallel scheduling is only attempted for estimates at or above the configured threshold.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		// A threshold of zero or less turns this gate off; with the default, 499,999 accepted
		// roots return null while 500,000 go on.
		if (threshold > 0L && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		// With fewer than two configured threads there is nothing to split.
		if (desiredWorkers < 2) {
			return null;
		}
		ArrayList<PageMorsel> tasks = new ArrayList<>();
		int pollTick = 0;
		for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
			pollTick++;
			pollCancellation(pollTick);
			long predicate = predicateCatalog[predicateOrdinal];
			// A null acceptedPredicates set means every catalog predicate is scanned.
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true)) {
				// A missing view or a negative page count means this predicate has no page layout,
				// so the whole parallel attempt falls back instead of skipping only this
				// predicate.
				if (adjacency == null || adjacency.pageCount() < 0L) {
					return null;
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency
						.openPageCursor()) {
					if (pages == null) {
						return null;
					}
					// Every run of eight consecutive pages of a predicate becomes one task.
					long fromPage = 0L;
					// page counts the pages seen so far, so fromPage is the index of the page that
					// opened the current run; with 19 pages this emits [0,8) and [8,16) in the
					// loop and [16,19) after it.
					long page = 0L;
					long firstRoot = 0L;
					while (pages.advance()) {
						pollTick++;
						pollCancellation(pollTick);
						if ((page++ % 8L) == 0L) {
							fromPage = page - 1L;
							firstRoot = pages.firstRow();
						}
						if (page - fromPage == 8L) {
							tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
						}
					}
					// Emits the final short run; with 16 pages, page - fromPage is 8 and nothing
					// is added twice, and with zero pages nothing is added.
					if (page > fromPage && page - fromPage < 8L) {
						tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
					}
				}
			}
		}
		// Sorting by the first root makes the static ownership contiguous in the global key order.
		tasks.sort((left, right) -> Long.compareUnsigned(left.firstRoot, right.firstRoot));
		// The reservation may grant fewer workers than asked for, and leaving the try block
		// releases it.
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PageMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			int taskCount = tasks.size();
			for (int task = 0; task < taskCount; task++) {
				pollTick++;
				pollCancellation(pollTick);
				// Deals contiguous blocks of the sorted tasks; with 10 tasks and 3 workers, tasks
				// 0–3 go to worker 0, 4–6 to worker 1 and 7–9 to worker 2, and the long product
				// cannot overflow.
				int worker = (int) (((long) task * workers) / taskCount);
				deques[worker].addLast(tasks.get(task));
			}
			// Checked after dealing because with zero tasks the loop above never divides by
			// taskCount; one task gives no parallelism.
			if (taskCount < 2) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				// Closes whatever sources were opened when fewer than one per worker came back.
				closeAll(sources);
				return null;
			}
			// Holds the first failure from any thread; workers poll it to stop early, and
			// compareAndSet keeps the earliest.
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Deadline and cancellation are captured on the calling thread, because pool threads
			// would not see the caller's thread-bound state.
			var probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						final int workerIndex = worker;
						final NativeLmdbQuerySource workerSource = sources[worker];
						// Captured per worker on the submitting thread and activated inside the
						// task for its whole run.
						final var replayContext = NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (var ignoredValueCache = replayContext.activate();
									var ignoredDeadline = LmdbNativeProbeDeadline.inherit(probeParent);
									var ignoredCancellation = NativeCancellationToken.inherit(queryCancellation)) {
								return scanPageMorsels(workerSource, workerIndex, deques, predicateCatalog,
										workerFailure);
							} catch (java.io.IOException | RuntimeException | Error e) {
								// Publishing before rethrowing lets peers stop at once while the
								// future still completes with the same exception.
								workerFailure.compareAndSet(null, e);
								throw e;
							}
						}));
					}
				} catch (RuntimeException | Error e) {
					// A failed submission is passed along together with any failure a worker has
					// already published.
					rethrowPublishedWorkerFailure(workerFailure, e);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();

				// All workers are awaited before any result is read, so no worker is still using a
				// source when results are merged or sources are closed.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						// One unsupported worker makes the whole run unsupported; its partial
						// counters are never merged.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException e) {
						// Restores the interrupt flag before wrapping, so callers can still see
						// it.
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						// Unwraps the worker's own exception when there is one.
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				// Telemetry and run counters are recorded only for a run whose results are
				// emitted.
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (java.io.IOException | RuntimeException | Error e) {
				// Remembered so that a failure during cleanup below does not replace the exception
				// already being thrown.
				primaryFailure = e;
				workerFailure.compareAndSet(null, e);
				throw e;
			} finally {
				// Runs on every exit, including the null returns, so workers are drained and
				// sources closed exactly here.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure,
						sources, primaryFailure);
				// A close failure is only propagated when no
				// primary failure is already propagating.
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Worker loop for page tasks. It opens its own probe and type views, consumes tasks until none
	 * are left or a failure is published, and returns its private counters.
	 */
	private ParallelPlaneResult scanPageMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques, long[] predicateCatalog,
			AtomicReference<Throwable> workerFailure) throws java.io.IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate,
						true); NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
								? probe.adjacency(objectTypePredicate, true)
								: null; LinkageMorsel linkage = linkageMode()
										? LinkageMorsel.acquire(telemetry, false)
										: null) {
			// Fusing type lookups into the page scan needs neighbor-ordered runs on every view
			// used; otherwise the worker reports unsupported.
			if (sourceTypes == null || (linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			// Sized to the 1,024-row page limit enforced below; these buffers are reused for every
			// page.
			long[] rootIds = new long[1024];
			long[] rootMultiplicities = new long[1024];
			long[] sourceTypeHandles = new long[1024];
			// Scratch for copying a root's fibers in linkage mode, refilled for each chunk.
			long[] pageFiberIds = linkageMode() ? new long[65536] : null;
			long[] pageFiberMultiplicities = linkageMode() ? new long[65536] : null;
			TypeScratch sourceTypeScratch = new TypeScratch();
			SourceTypeCache sourceTypeCache = new SourceTypeCache();
			int pollTick = 0;
			// Own tasks are taken from the tail; other workers' tasks are stolen from the head.
			while (workerFailure.get() == null) {
				pollTick++;
				pollCancellation(pollTick);
				NativeCancellationToken.checkCurrent();
				// Taking from the tail of its own deque while thieves take from the head keeps
				// owner and thieves at opposite ends.
				PageMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealPageTask(workerIndex, deques);
					if (morsel == null) {
						break;
					}
					// Counts only tasks taken from other workers.
					telemetry.steals++;
				}
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException(
							"parallel adjacency page-morsel worker interrupted");
				}
				long predicate = predicateCatalog[morsel.predicateOrdinal];
				try (NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true)) {
					if (edges == null || !edges.runsNeighborOrdered()) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = edges
							.openPageCursor(morsel.fromPage, morsel.toPage)) {
						if (pages == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						while (pages.advance()) {
							pollTick++;
							pollCancellation(pollTick);
							// When peerStopped reports that another thread has stopped, the worker
							// ends early; the published failure, not these partial counts, decides
							// the outcome.
							if (peerStopped(workerFailure, pollTick)) {
								return new ParallelPlaneResult(counters, telemetry, true);
							}
							if (linkageMode()) {
								// A page whose neighbors all share one term kind is
								// skipped whole when that kind is not a resource.
								boolean uniformNeighborKind = pages.uniformNeighborTermKind();
								telemetry.neighborKindHeaderChecks += 1L;
								if (uniformNeighborKind) {
									telemetry.neighborKindHeaderHits += 1L;
									int representativeKind = pageRepresentativeNeighborKind(pages);
									telemetry.headerNeighborIdsDecoded += 1L;
									// The page still counts as a processed morsel even though none
									// of its roots are read.
									if (!resourceTermKind(representativeKind)) {
										telemetry.headerRejectedPages += 1L;
										telemetry.morsels += 1L;
										continue;
									}
								}
							}
							int rootCount = pages.rowCount();
							// A page with more rows than the fixed buffers breaks the page layout
							// this scan assumes.
							if (rootCount > rootIds.length) {
								throw new IllegalStateException("CSF page exceeds the root-morsel contract");
							}
							for (int root = 0; root < rootCount; root++) {
								pollTick++;
								pollCancellation(pollTick);
								rootIds[root] = pages.rowAt(root);
								rootMultiplicities[root] = pages.rowQuadCount(root);
							}
							// One batched lookup fills a type handle for every root on the page
							// before any root is accumulated.
							sourceTypes.findBatch(rootIds, 0, rootCount, sourceTypeHandles, 0);
							telemetry.sourceTypeBatchLookups++;
							telemetry.predicateRoots += rootCount;
							accumulatePageMorsel(sourceTypes, targetTypes, pages, predicate, rootCount, rootIds,
									rootMultiplicities, sourceTypeHandles,
									sourceTypeScratch, sourceTypeCache,
									linkage, counters, telemetry, pageFiberIds, pageFiberMultiplicities,
									workerFailure);
							telemetry.morsels++;
						}
					}
				}
			}
			// Entries still pending in the linkage batch must be flushed before the counters are
			// returned, or they would be lost.
			if (linkage != null) {
				linkage.flush(targetTypes, counters, workerFailure);
			}

		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	/**
	 * Valid only for pages reported as having a uniform neighbor kind. It takes the first neighbor
	 * of the first row that has fibers, because any neighbor shows the kind of all of them.
	 */
	private static int pageRepresentativeNeighborKind(
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
		{
			int pollTick = 0;
			for (int row = 0; row < page.rowCount(); row++) {
				pollTick++;
				pollCancellation(pollTick);
				if (page.rowFiberCount(row) > 0) {
					return ValueIds.termKind(page.neighborAt(row, 0));
				}
			}
			// A page marked uniform must contain at least one neighbor, so reaching this point
			// breaks that contract.
			throw new IllegalStateException("non-empty adjacency page has no representative neighbor");
		}

	}

	/**
	 * Adds one page's roots to the counters, weighting each by its quad count. In linkage mode it
	 * routes the root's fibers through the linkage batch instead.
	 */
	private void accumulatePageMorsel(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page, long predicate,
			int rootCount, long[] rootIds, long[] rootMultiplicities, long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch,
			SourceTypeCache sourceTypeCache, LinkageMorsel linkage,
			PairCountMap counters,
			PlaneMorselTelemetry telemetry, long[] pageFiberIds, long[] pageFiberMultiplicities,
			AtomicReference<Throwable> workerFailure) {
		{
			int pollTick = 0;
			outer: for (int root = 0; root < rootCount; root++) {
				pollTick++;
				pollCancellation(pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long sourceTypeHandle = sourceTypeHandles[root];
				// -1 marks a root that has no entry in the subject type view, so it adds nothing.
				if (sourceTypeHandle == -1L) {
					continue;
				}
				// Any other non-positive handle is a lookup refusal, which a complete type view
				// must never give.
				if (sourceTypeHandle <= 0L) {
					throw new IllegalStateException("complete outgoing type view declined page root");
				}
				// A root seen earlier in this worker reuses its decoded types instead of reading
				// the type view again.
				if (!sourceTypeCache.read(rootIds[root], sourceTypeScratch, telemetry)) {
					sourceTypeScratch.read(sourceTypes, sourceTypeHandle,
							sourceTypes.size(sourceTypeHandle), telemetry);
					sourceTypeCache.put(rootIds[root], sourceTypeScratch);
				}
				if (linkageMode()) {
					// Copies the root's fibers in chunks that fit the linkage batch, flushing when it is full.
					for (int fiber = 0; true;) {
						pollTick++;
						pollCancellation(pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						// The batch is flushed before a new source entry is added whenever it has
						// no room to start one.
						if (!linkage.canStartSource()) {
							linkage.flush(targetTypes, counters, workerFailure);
						}
						int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
						int available = linkage.remainingFiberCapacity();
						int copied = page.copyRowFibers(root, fiber, available,
								pageFiberIds, 0,
								pageFiberMultiplicities, 0);
						// Zero copied fibers means the root is exhausted; the source entry just
						// appended, if it got no fibers, is removed.
						if (copied == 0) {
							linkage.removeLastSourceIfEmpty(sourceOrdinal);
							continue outer;
						}
						linkage.appendFibers(sourceOrdinal, pageFiberIds,
								pageFiberMultiplicities, copied, workerFailure);
						// Advances the fiber offset so the next chunk of a root whose fibers
						// exceed the batch capacity continues where this one stopped.
						fiber += copied;
					}
				}
				// The root's quad count serves as the weight of its type usage under this
				// predicate.
				accumulatePlaneUsage(sourceTypeScratch, predicate, rootMultiplicities[root],
						counters, workerFailure);
			}
		}
	}

	/** Steals a task from the head of another worker's deque. */
	private static PageMorsel stealPageTask(int workerIndex, ConcurrentLinkedDeque<PageMorsel>[] deques) {
		// Visits the other deques in ring order after its own index and never its own; with 4
		// workers, worker 2 checks 3, 0, 1.
		for (int offset = 1; offset < deques.length; offset++) {
			PageMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Like the page variant, but it splits each predicate's root ordinals by planeRootCounts
	 * instead of reading page cursors, so no probe is needed while planning.
	 */
	private List<BindingSet> tryParallelPlaneMorselAdjacencyScan(LongHashSet acceptedPredicates,
			long[] predicateCatalog, long[] planeRootCounts, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws java.io.IOException {
		// Parallel scheduling is only attempted for estimates at or above the configured threshold.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0L && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PlaneMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			// Roots of each accepted predicate are split into ranges of 8192, dealt round-robin to the workers.
			long morselCount = 0L;
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
				pollTick++;
				pollCancellation(pollTick);
				long predicate = predicateCatalog[predicateOrdinal];
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				long rootCount = planeRootCounts[predicateOrdinal];
				for (long from = 0L; from < rootCount; from += 8192L) {
					pollTick++;
					pollCancellation(pollTick);
					long to = Math.min(rootCount, from + 8192L);
					deques[(int) (morselCount++ % workers)].addLast(
							new PlaneMorsel(predicateOrdinal, predicate, from, to));
				}
			}
			// Fewer than two morsels give no parallel work; the deques are simply discarded.
			if (morselCount < 2L) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Fallback needs at least one source per granted worker.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			var probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation = NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						final int workerIndex = worker;
						final NativeLmdbQuerySource workerSource = sources[worker];
						final var replayContext = NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (var ignoredValueCache = replayContext.activate();
									var ignoredDeadline = LmdbNativeProbeDeadline.inherit(probeParent);
									var ignoredCancellation = NativeCancellationToken.inherit(queryCancellation)) {
								// Each worker consumes plane morsels from its own deque and shares
								// workerFailure so that all workers stop on the first failure.
								return scanPlaneMorsels(workerSource, workerIndex, deques, workerFailure);
							} catch (java.io.IOException | RuntimeException | Error e) {
								workerFailure.compareAndSet(null, e);
								throw e;
							}
						}));
					}
				} catch (RuntimeException | Error e) {
					rethrowPublishedWorkerFailure(workerFailure, e);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				// Every worker is awaited before results are read and before cleanup closes the
				// sources.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {

					try {
						ParallelPlaneResult result = future.get();
						// A single unsupported worker turns the whole result into a fallback.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(e);
					} catch (ExecutionException e) {
						rethrowWorkerFailure(e.getCause() == null ? e : e.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (java.io.IOException | RuntimeException | Error e) {
				// Kept so a cleanup failure cannot mask this exception.
				primaryFailure = e;
				workerFailure.compareAndSet(null, e);
				throw e;
			} finally {
				// Drains the workers and closes the sources on every path out of the method.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure,
						sources, primaryFailure);
				// A close failure is only propagated when no
				// primary failure is already propagating.
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}

	}

}
