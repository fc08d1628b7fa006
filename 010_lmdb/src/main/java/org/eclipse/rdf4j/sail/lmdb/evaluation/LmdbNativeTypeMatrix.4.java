package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {
	/**
	 * Both counters are incremented on every successful parallel run of either the page or the
	 * plane path.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	private final long objectTypePredicate;

	/**
	 * Covers roots [fromOrdinal, toOrdinal) of one predicate plane.
	 */
	private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
	}

	/**
	 * Covers adjacency pages [fromPage, toPage) of one predicate; firstRoot orders tasks.
	 */
	private record PageMorsel(int predicateOrdinal, long fromPage, long toPage, long firstRoot) {
	}

	/** Number of adjacency pages grouped into one page morsel. */
	private static final long PAGE_MORSEL_PAGES = 8;


	/** Number of plane roots grouped into one plane morsel. */
	private static final long PLANE_MORSEL_ROOTS = 8192;
	private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
	}

	private List<BindingSet> tryParallelPageMorselAdjacencyScan(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates, long[] predicateCatalog, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		// A non-positive threshold disables the size gate; otherwise small scans stay sequential.
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}

		ArrayList<PageMorsel> tasks = new ArrayList<>();
		int pollTick = 0;
		for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length; predicateOrdinal++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			long predicate = predicateCatalog[predicateOrdinal];
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, true)) {
				// A negative page count means the adjacency is not paged, so the parallel page
				// path declines.
				if (adjacency == null || adjacency.pageCount() < 0) {
					return null;
				}
				try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor()) {
					if (pages == null) {
						return null;
					}
					long fromPage = 0;
					long page = 0;
					long firstRoot = 0;
					while (pages.advance()) {
						LmdbNativeProbeDeadline.poll(++pollTick);
						// Pages are grouped eight at a time, and a group's firstRoot is the first
						// row of its first page. With 19 pages the morsels are [0,8), [8,16) and
						// [16,19); the last one is added after the loop.
						if (page % PAGE_MORSEL_PAGES == 0) {
							fromPage = page;
							firstRoot = pages.firstRow();
						}
						page++;
						if (page - fromPage == PAGE_MORSEL_PAGES) {
							tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
						}
					}
					// Adds the trailing partial group. A count that is an exact multiple of eight
					// was already added inside the loop, and zero pages add nothing.
					if (page > fromPage && page - fromPage < PAGE_MORSEL_PAGES) {
						tasks.add(new PageMorsel(predicateOrdinal, fromPage, page, firstRoot));
					}
				}
			}
		}
		// Sorting by first root, compared unsigned so ids with the high bit set order last, makes
		// consecutive tasks cover neighbouring root ranges across predicates; the range split
		// below then hands each worker a contiguous stretch.
		tasks.sort((left, right) -> Long.compareUnsigned(left.firstRoot, right.firstRoot));

		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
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
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Contiguous range split, computed in long so task * workers cannot overflow int.
				// With 10 tasks and 4 workers, workers get tasks 0-2, 3-4, 5-7 and 8-9.
				int worker = (int) (((long) task) * workers / taskCount);
				deques[worker].addLast(tasks.get(task));
			}
			// The reservation is released by try-with-resources when returning here.
			if (taskCount < 2) {
				return null;
			}

			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// Any partially opened sources are closed before declining.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						// Captured on the submitting thread and activated inside the worker, so
						// each task runs under the query's context and deadline.
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(probeParent)) {
								return scanPageMorsels(workerSource, workerIndex, deques, predicateCatalog,
										workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								// The first failure is published so that peers stop at their next
								// poll, through peerStopped or the loop condition.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				// Every worker must finish before results are read or the per-worker sources are
				// closed in finally.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						// One unsupported worker voids the whole parallel run. Counters from
						// unsupported workers are never merged, and null is returned.
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException problem) {
						// Restores the interrupt flag before converting it to a query exception.
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(problem);
					} catch (ExecutionException problem) {
						rethrowWorkerFailure(problem.getCause() == null ? problem : problem.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				// Draining and closing always happens. A worker failure found here is rethrown
				// only when no primary failure is already propagating, so it never masks that one.
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	private ParallelPlaneResult scanPageMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques, long[] predicateCatalog,
			AtomicReference<Throwable> workerFailure) throws IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes =
						probe.adjacency(subjectTypePredicate, true);
				NativeLmdbQuerySource.NativeAdjacency targetTypes =
						this.linkageMode() ? probe.adjacency(objectTypePredicate, true) : null;
				LinkageMorsel linkage = this.linkageMode() ? LinkageMorsel.acquire(telemetry, false) : null) {
			// Both type views must be neighbour-ordered runs, and the target view is needed only
			// in linkage mode; otherwise the worker reports unsupported.
			if (sourceTypes == null || (this.linkageMode() && targetTypes == null)
					|| !sourceTypes.runsNeighborOrdered()
					|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			long[] rootIds = new long[1024];
			long[] rootMultiplicities = new long[1024];
			long[] sourceTypeHandles = new long[1024];
			// Scratch for copying page row fibers into the linkage morsel; ids and
			// multiplicities stay index-aligned.
			long[] pageFiberIds = this.linkageMode() ? new long[65536] : null;
			long[] pageFiberMultiplicities = this.linkageMode() ? new long[65536] : null;
			TypeScratch sourceTypeScratch = new TypeScratch();
			SourceTypeCache sourceTypeCache = new SourceTypeCache();
			int pollTick = 0;
			while (workerFailure.get() == null) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// The owner takes from the tail of its own deque while thieves take from the head,
				// so the two ends rarely touch the same morsel.
				PageMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealPageTask(workerIndex, deques);
					if (morsel == null) {
						break;
					}
					telemetry.steals++;
				}
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel adjacency page-morsel worker interrupted");
				}
				long predicate = predicateCatalog[morsel.predicateOrdinal];
				try (NativeLmdbQuerySource.NativeAdjacency edges = probe.adjacency(predicate, true)) {
					if (edges == null || !edges.runsNeighborOrdered()) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages =
							edges.openPageCursor(morsel.fromPage, morsel.toPage)) {
						if (pages == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						while (pages.advance()) {
							LmdbNativeProbeDeadline.poll(++pollTick);
							if (peerStopped(workerFailure, pollTick)) {
								// A peer already published a failure, so this worker returns what
								// it has and stops scanning.
								return new ParallelPlaneResult(counters, telemetry, true);
							}
							if (this.linkageMode()) {
								// When the page header says every neighbour shares one term kind,
								// a single decoded neighbour decides the whole page. A
								// non-resource kind skips the page without reading any roots.
								boolean uniformNeighborKind = pages.uniformNeighborTermKind();
								telemetry.neighborKindHeaderChecks++;
								if (uniformNeighborKind) {
									telemetry.neighborKindHeaderHits++;
									int representativeKind = pageRepresentativeNeighborKind(pages);
									telemetry.headerNeighborIdsDecoded++;
									if (!resourceTermKind(representativeKind)) {
										telemetry.headerRejectedPages++;
										telemetry.morsels++;
										continue;
									}
								}
							}
							int rootCount = pages.rowCount();
							// The root, multiplicity and handle scratch arrays hold 1024 entries,
							// so a larger page cannot be processed.
							if (rootCount > rootIds.length) {
								throw new IllegalStateException("CSF page exceeds the root-morsel contract");
							}
							for (int root = 0; root < rootCount; root++) {
								LmdbNativeProbeDeadline.poll(++pollTick);
								rootIds[root] = pages.rowAt(root);
								rootMultiplicities[root] = pages.rowQuadCount(root);
							}
							// Fills sourceTypeHandles index-aligned with rootIds for this page's
							// roots.
							sourceTypes.findBatch(rootIds, 0, rootCount, sourceTypeHandles, 0);
							telemetry.sourceTypeBatchLookups++;
							telemetry.predicateRoots += rootCount;
							accumulatePageMorsel(sourceTypes, targetTypes, pages, predicate, rootCount,
									rootIds, rootMultiplicities, sourceTypeHandles, sourceTypeScratch,
									sourceTypeCache, linkage, counters, telemetry, pageFiberIds,
									pageFiberMultiplicities, workerFailure);
							telemetry.morsels++;
						}
					}
				}
			}
			// Flushes fibers still buffered in the linkage morsel; without this the last partial
			// batch would never be counted.
			if (linkage != null) {
				linkage.flush(targetTypes, counters, workerFailure);
			}
		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	private static int pageRepresentativeNeighborKind(
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page) {
		int pollTick = 0;
		for (int row = 0; row < page.rowCount(); row++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (page.rowFiberCount(row) > 0) {
				return ValueIds.termKind(page.neighborAt(row, 0));
			}
		}
		// Reached only when no row has a fiber, which contradicts a uniform-kind header on a page
		// with rows.
		throw new IllegalStateException("non-empty adjacency page has no representative neighbor");
	}

	/**
	 * Accumulates the type-pair counters for the roots of one adjacency page.
	 */
	private void accumulatePageMorsel(
			NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes,
			NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor page,
			long predicate,
			int rootCount,
			long[] rootIds,
			long[] rootMultiplicities,
			long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch,
			SourceTypeCache sourceTypeCache,
			LinkageMorsel linkage,
			PairCountMap counters,
			PlaneMorselTelemetry telemetry,
			long[] pageFiberIds,
			long[] pageFiberMultiplicities,
			AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int root = 0; root < rootCount; root++) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceTypeHandle = sourceTypeHandles[root];
			// -1 marks a root with no outgoing type and is skipped. Any other non-positive handle
			// breaks the contract of a complete type view.
			if (sourceTypeHandle == -1L) {
				continue;
			}
			if (sourceTypeHandle <= 0) {
				throw new IllegalStateException("complete outgoing type view declined page root");
			}
			// Roots that recur across pages reuse cached types instead of re-reading the
			// adjacency.
			if (!sourceTypeCache.read(rootIds[root], sourceTypeScratch, telemetry)) {
				sourceTypeScratch.read(sourceTypes, sourceTypeHandle, sourceTypes.size(sourceTypeHandle),
						telemetry);
				sourceTypeCache.put(rootIds[root], sourceTypeScratch);
			}
			if (this.linkageMode()) {
				int fiber = 0;
				// A root's fibers are copied in chunks bounded by the linkage's remaining
				// capacity. The linkage is flushed when no new source can start, and fiber
				// advances by what was copied. A zero-length copy ends the root and drops the
				// source entry if it received no fibers.
				while (true) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					if (!linkage.canStartSource()) {
						linkage.flush(targetTypes, counters, workerFailure);
					}
					int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
					int available = linkage.remainingFiberCapacity();
					int copied = page.copyRowFibers(root, fiber, available, pageFiberIds, 0,
							pageFiberMultiplicities, 0);
					if (copied == 0) {
						linkage.removeLastSourceIfEmpty(sourceOrdinal);
						break;
					}
					linkage.appendFibers(sourceOrdinal, pageFiberIds, pageFiberMultiplicities, copied,
							workerFailure);
					fiber += copied;
				}
				continue;
			}
			accumulatePlaneUsage(sourceTypeScratch, predicate, rootMultiplicities[root], counters,
					workerFailure);
		}
	}

	/**
	 * Victims are scanned starting from the next worker and wrapping around, never including the
	 * thief's own deque.
	 */
	private static PageMorsel stealPageTask(int workerIndex,
			ConcurrentLinkedDeque<PageMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			PageMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	private List<BindingSet> tryParallelPlaneMorselAdjacencyScan(
			LongHashSet acceptedPredicates,
			long[] predicateCatalog, long[] planeRootCounts, long acceptedRoots,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			@SuppressWarnings("unchecked")
			ConcurrentLinkedDeque<PlaneMorsel>[] deques =
					new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++) {
				deques[worker] = new ConcurrentLinkedDeque<>();
			}
			long morselCount = 0;
			int pollTick = 0;
			for (int predicateOrdinal = 0; predicateOrdinal < predicateCatalog.length;
					predicateOrdinal++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				long predicate = predicateCatalog[predicateOrdinal];
				if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
					continue;
				}
				long rootCount = planeRootCounts[predicateOrdinal];
				// Plane roots are cut into 8192-root morsels. With 20000 roots they are [0,8192),
				// [8192,16384) and [16384,20000).
				for (long from = 0; from < rootCount; from += PLANE_MORSEL_ROOTS) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					long to = Math.min(rootCount, from + PLANE_MORSEL_ROOTS);
					// Morsels are dealt round-robin across workers through a running count that
					// spans all predicates.
					deques[(int) (morselCount % workers)].addLast(
							new PlaneMorsel(predicateOrdinal, predicate, from, to));
					morselCount++;
				}
			}
			// With fewer than two morsels there is nothing to split, so the run declines.
			if (morselCount < 2) {
				return null;
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			List<Future<ParallelPlaneResult>> futures = new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(probeParent)) {
								return scanPlaneMorsels(workerSource, workerIndex, deques,
										workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						supported &= result.supported;
						if (result.supported) {
							counters.mergeFrom(result.counters);
							telemetry.mergeFrom(result.telemetry);
						}
					} catch (InterruptedException problem) {
						Thread.currentThread().interrupt();
						throw new QueryEvaluationException(problem);
					} catch (ExecutionException problem) {
						rethrowWorkerFailure(problem.getCause() == null ? problem : problem.getCause());
					}
				}
				if (!supported) {
					return null;
				}
				telemetry.commit(true, optimization);
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				Throwable failure = drainAndCloseWorkers(futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}
}
