/*
 * Counts type pairs over the LMDB adjacency data for a set of predicates and returns them as
 * binding sets. The entry method sums per-predicate root cardinalities and picks a direction. It
 * then tries several kernels in a fixed order: an arbitrated or fixed-order choice between the
 * parallel sideways and page morsel scans, then a parallel plane scan, then a single-threaded
 * plane scan. Each kernel returns null to mean "could not run, try the next", so null propagates
 * up as a fallback signal and is distinct from an empty list. The sideways kernel cuts the
 * type-root domain into 8192-wide morsels held in per-worker deques and merges the workers' pair
 * counters. The static counters record which path produced a result.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

/*
 * Type-matrix morsel dispatch: chooses between sideways, page and plane morsel
 * scans over the LMDB adjacency data and merges their results into pair counters.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * Process-wide run counters, never reset here. The parallel sideways path and the sequential
	 * plane path increment PLANE_MORSEL_RUNS. Only the sideways path increments PARALLEL_RUNS and
	 * SIDEWAYS_REVERSE_RUNS.
	 */
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong PLANE_MORSEL_RUNS = new AtomicLong();
	static final AtomicLong SIDEWAYS_REVERSE_RUNS = new AtomicLong();
	/**
	 * Incremented by arbitrateLinkageMorselKernel according to the id of the strategy the dispatch
	 * loop selected.
	 */
	static final AtomicLong SIDEWAYS_ARBITER_WINS = new AtomicLong();
	static final AtomicLong PAGE_MORSEL_ARBITER_WINS = new AtomicLong();
	private final NativeLmdbQuerySource source;
	private final long subjectTypePredicate;
	private final long objectTypePredicate;
	private final TupleExpr originalExpr;

	/**
	 * Returns null when no kernel could run, and an empty list when linkage admission leaves no
	 * eligible predicate. A null predicate set means every predicate in predicateCatalog is
	 * accepted. A catalog position is an occurrence ordinal, so a predicate listed twice is
	 * scanned twice.
	 */
	private List<BindingSet> tryPlaneMorselAdjacencyScan(
			NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet acceptedPredicates,
			long[] predicateCatalog,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		LongHashSet eligiblePredicates = acceptedPredicates;
		ResourcePageAdmission pageAdmission = null;
		// In linkage mode, page admission narrows the predicate set, and its statistics later
		// decide whether arbitration is possible.
		if (linkageMode()) {
			pageAdmission = resourceNeighborPredicates(probe, acceptedPredicates, predicateCatalog, optimization);
			eligiblePredicates = pageAdmission.eligiblePredicates;
			if (eligiblePredicates.size == 0) {
				return List.of();
			}
		}
		// First pass: sums outgoing root cardinalities. planeRootCounts is indexed by catalog
		// ordinal and stays zero for skipped predicates.
		long acceptedRoots = 0;
		long[] planeRootCounts = new long[predicateCatalog.length];
		int pollTick = 0;
		for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length; occurrenceOrdinal++) {
			pollCancellation(++pollTick);
			long predicate = predicateCatalog[occurrenceOrdinal];
			if (eligiblePredicates == null || eligiblePredicates.contains(predicate)) {
				OptionalLong roots =
						source.adjacencyKeyDomainCardinality(predicate, true);
				// One eligible predicate with unknown cardinality makes the whole method give up,
				// since no kernel can be sized without it.
				if (roots.isEmpty()) {
					return null;
				}
				planeRootCounts[occurrenceOrdinal] = roots.getAsLong();
				// addExact throws ArithmeticException on overflow instead of wrapping to a
				// negative total.
				acceptedRoots = Math.addExact(acceptedRoots, planeRootCounts[occurrenceOrdinal]);
			}
		}
		// Fewer than 256 accepted roots in total returns null, so no kernel runs.
		if (acceptedRoots < 256L) {
			return null;
		}
		boolean reverseLinkage = false;
		long sidewaysRoots = acceptedRoots;
		if (linkageMode()) {
			// Incoming cardinalities are summed but saturate at Long.MAX_VALUE on an unknown count
			// or on overflow. A saturated total exceeds any smaller acceptedRoots and so selects
			// the reverse direction. Example: 1000 outgoing and 3000 incoming roots give
			// reverseLinkage true and sidewaysRoots 3000.
			long incomingRoots = 0;
			for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length; occurrenceOrdinal++) {
				pollCancellation(++pollTick);
				long predicate = predicateCatalog[occurrenceOrdinal];
				if (eligiblePredicates != null && !eligiblePredicates.contains(predicate)) {
					continue;
				}
				OptionalLong roots =
						source.adjacencyKeyDomainCardinality(predicate, false);
				if (roots.isEmpty() || incomingRoots > Long.MAX_VALUE - roots.getAsLong()) {
					incomingRoots = Long.MAX_VALUE;
					break;
				}
				incomingRoots += roots.getAsLong();
			}
			if (incomingRoots > acceptedRoots) {
				reverseLinkage = true;
				sidewaysRoots = incomingRoots;
			}
		}
		// Cost arbitration needs complete page statistics. If the arbiter yields null, control
		// falls through to the parallel plane scan rather than to the fixed sideways-then-page
		// order.
		if (linkageMode() && pageAdmission != null && pageAdmission.completePageStatistics) {
			List<BindingSet> selected = arbitrateLinkageMorselKernel(
					probe, eligiblePredicates, predicateCatalog, acceptedRoots, sidewaysRoots, reverseLinkage,
					pageAdmission, optimization);
			if (selected != null)
				return selected;
		} else {
			LmdbNativeDispatchLoop.logDirect(originalExpr, "type-matrix morsel dispatch",
					"typeMatrix(sidewaysTypeMorsels)",
					"Sideways traversal precedes page traversal when complete linkage page statistics are unavailable");
			// Without arbitration, sideways is always attempted before page morsels.
			List<BindingSet> sidewaysMorsels = tryParallelSidewaysTypeMorselAdjacencyScan(
					eligiblePredicates, predicateCatalog, sidewaysRoots, reverseLinkage, optimization);
			if (sidewaysMorsels != null)
				return sidewaysMorsels;
			LmdbNativeDispatchLoop.logDirect(originalExpr, "type-matrix morsel fallback",
					"typeMatrix(pageMorsels)", "Sideways traversal could not bind");
			List<BindingSet> pageMorsels = tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates,
					predicateCatalog, acceptedRoots, optimization);
			if (pageMorsels != null)
				return pageMorsels;
		}
		// Parallel plane kernel, sized by the per-ordinal counts from the first pass.
		List<BindingSet> parallel = tryParallelPlaneMorselAdjacencyScan(eligiblePredicates,
				predicateCatalog, planeRootCounts, acceptedRoots, optimization);
		if (parallel != null)
			return parallel;
		NativeLmdbQuerySource.NativeAdjacency sourceTypes =
				probe.adjacency(subjectTypePredicate, true);
		NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
				? probe.adjacency(objectTypePredicate, true)
				: null;
		// The sequential fallback requires the subject-type adjacency to exist, and in linkage
		// mode the object-type adjacency too, with all of them in neighbor-ordered runs.
		if (sourceTypes == null || linkageMode() && targetTypes == null
				|| !sourceTypes.runsNeighborOrdered()
				|| (targetTypes != null && !targetTypes.runsNeighborOrdered())) {
			// These adjacencies are not yet under try-with-resources, so they must be closed
			// explicitly on this early return.
			closeAdjacency(sourceTypes);
			closeAdjacency(targetTypes);
			return null;
		}
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		// Borrowed slices are used only when every type adjacency supports them. Otherwise the
		// decoded path needs a handle buffer, type scratch and, in linkage mode, a LinkageMorsel.
		boolean borrowedTypeSlices = sourceTypes.supportsBorrowedNeighbors()
				&& (!linkageMode() || targetTypes.supportsBorrowedNeighbors());
		// Null resources are allowed in try-with-resources, so targetTypes and linkage may be
		// absent outside linkage mode.
		try (NativeLmdbQuerySource.NativeAdjacency sourceTypesClose = sourceTypes;
				NativeLmdbQuerySource.NativeAdjacency targetTypesClose = targetTypes;
				LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
						? LinkageMorsel.acquire(telemetry, false) : null) {
			// Root batches hold up to 8192 roots. A fiber batch of 256 is allocated only in
			// linkage mode, where object types are looked up.
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots =
					new NativeLmdbQuerySource.NativeAdjacency.RootBatch(8192);
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
					: null;
			long[] sourceTypeHandles = borrowedTypeSlices
					? null : new long[8192];
			TypeScratch sourceTypeScratch = borrowedTypeSlices
					? null : new TypeScratch();
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice =
					borrowedTypeSlices
							? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
							: null;
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice =
					borrowedTypeSlices && linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
					: null;
			for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length;
					occurrenceOrdinal++) {
				pollCancellation(++pollTick);
				long predicate = predicateCatalog[occurrenceOrdinal];
				if (eligiblePredicates == null || eligiblePredicates.contains(predicate)) {
					NativeLmdbQuerySource.NativeAdjacency edges =
							probe.adjacency(predicate, true);
					// One edge adjacency that is missing or not neighbor ordered abandons the
					// whole scan and discards the counters gathered so far.
					if (edges == null || !edges.runsNeighborOrdered()) {
						closeAdjacency(edges);
						return null;
					}
					try (NativeLmdbQuerySource.NativeAdjacency edgesClose = edges;
							NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots =
									edges.openKeyRunCursor()) {
						if (edgeRoots == null)
							return null;
						// fillRoots refills the reused batch tagged with the occurrence ordinal,
						// and the loop ends when it reports zero roots.
						while (edgeRoots.fillRoots(occurrenceOrdinal, roots, false) > 0) {
							pollCancellation(++pollTick);
							int rootCount = roots.size();
							telemetry.predicateRoots += rootCount;
							if (borrowedTypeSlices) {
								accumulateBorrowedRootBatch(null, null, sourceTypes,
										targetTypes, edges,
										roots, fibers, predicate, sourceTypeSlice,
										targetTypeSlice, counters,
										telemetry, null);
							} else {
								accumulateDecodedRootBatch(sourceTypes, targetTypes,
										edges, roots, fibers, predicate, sourceTypeHandles,
										sourceTypeScratch, linkage, counters, telemetry, null);
							}
						}
					}
				}
			}
			// The decoded linkage path may still hold buffered entries, which must reach the
			// counters before they are emitted.
			if (linkage != null)
				linkage.flush(targetTypes, counters);
			telemetry.commit(false, optimization);
			PLANE_MORSEL_RUNS.incrementAndGet();
			return emitPairCounters(counters);
		}
	}

	/**
	 * Returns null unless the estimate reaches the threshold, at least two workers are configured
	 * and granted, and the type domain yields 2 to Integer.MAX_VALUE morsels. A non-positive
	 * threshold property disables the estimate gate. Morsel count is the ceiling of typeRoots over
	 * 8192, so 20000 type roots give 3 tasks.
	 */
	private List<BindingSet> tryParallelSidewaysTypeMorselAdjacencyScan(
			LongHashSet acceptedPredicates,
			long[] predicateCatalog,
			long acceptedRoots,
			boolean reverse,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
		if (threshold > 0 && acceptedRoots < threshold)
			return null;
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2)
			return null;
		// Morsels partition the roots of the type predicate on the known side, which is the object
		// side when the direction is reversed.
		long knownTypePredicate = reverse ? objectTypePredicate : subjectTypePredicate;
		OptionalLong typeRootCountOptional =
				source.adjacencyKeyDomainCardinality(knownTypePredicate, true);
		if (typeRootCountOptional.isEmpty())
			return null;
		long typeRootCount = typeRootCountOptional.getAsLong();
		long taskCountLong = typeRootCount == 0 ? 0
				: ((typeRootCount - 1) / 8192L) + 1;
		if (taskCountLong < 2L || taskCountLong > Integer.MAX_VALUE) {
			return null;
		}
		// Compacts the accepted catalog ordinals so workers need not test predicate membership
		// again.
		int[] acceptedOrdinals = new int[predicateCatalog.length];
		int acceptedCount = 0;
		int pollTick = 0;
		for (int occurrenceOrdinal = 0; occurrenceOrdinal < predicateCatalog.length;
				occurrenceOrdinal++) {
			pollCancellation(++pollTick);
			long predicate = predicateCatalog[occurrenceOrdinal];
			if (acceptedPredicates == null || acceptedPredicates.contains(predicate)) {
				acceptedOrdinals[acceptedCount++] = occurrenceOrdinal;
			}
		}
		// No accepted predicate is a definite empty result, not a fallback.
		if (acceptedCount == 0)
			return List.of();
		acceptedOrdinals = Arrays.copyOf(acceptedOrdinals, acceptedCount);
		try (LmdbNativeParallelPipelines.TaskReservation reservation =
				LmdbNativeParallelPipelines.tryReserveTasks(true, desiredWorkers)) {
			// The pool may grant fewer workers than requested, and the reservation is released by
			// try-with-resources on every exit.
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			int workers = reservation.grantedWorkers();
			ConcurrentLinkedDeque<TypeDomainMorsel>[] deques = new ConcurrentLinkedDeque[workers];
			for (int worker = 0; worker < workers; worker++)
				deques[worker] = new ConcurrentLinkedDeque<>();
			int taskCount = (int) taskCountLong;
			// Contiguous ranges of type-domain morsels are dealt to the workers in order.
			for (int task = 0; task < taskCount; task++) {
				pollCancellation(++pollTick);
				long fromOrdinal = task * 8192L;
				long toOrdinal = Math.min(typeRootCount, fromOrdinal + 8192L);
				// Proportional dealing, for example 3 tasks over 2 workers: task 0 and task 1 go
				// to worker 0, and task 2 goes to worker 1. Every worker receives the full deque
				// array.
				int worker = (int) (((long) task * workers) / taskCount);
				deques[worker].addLast(new TypeDomainMorsel(fromOrdinal, toOrdinal));
			}
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
			// One parallel source per worker is needed. On a shortfall, whatever was opened is
			// closed before falling back.
			if (sources == null || sources.length < workers) {
				closeAll(sources);
				return null;
			}
			AtomicReference<Throwable> workerFailure = new AtomicReference<>();
			// Deadline, cancellation token and execution context are captured on the calling
			// thread so each pool task can reinstate them.
			LmdbNativeProbeDeadline probeParent = LmdbNativeProbeDeadline.currentOrNull();
			NativeCancellationToken queryCancellation =
					NativeCancellationToken.current();
			List<Future<ParallelPlaneResult>> futures =
					new ArrayList<>(workers);
			Throwable primaryFailure = null;
			try {
				try {
					for (int worker = 0; worker < workers; worker++) {
						int workerIndex = worker;
						NativeLmdbQuerySource workerSource = sources[worker];
						int[] workerAcceptedOrdinals = acceptedOrdinals;
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							try (QueryExecutionContext.Activation replayScope =
									replayContext.activate();
									LmdbNativeProbeDeadline.Scope ignored =
											LmdbNativeProbeDeadline.inherit(
													probeParent);
									NativeCancellationToken.Scope cancellationScope =
											NativeCancellationToken.inherit(
													queryCancellation)) {
								return scanSidewaysTypeMorsels(
										workerSource,
										workerIndex, deques, predicateCatalog, workerAcceptedOrdinals,
										reverse, workerFailure);
							} catch (IOException | RuntimeException | Error failure) {
								// The first failure is published through workerFailure, which the
								// other workers also receive, before it is rethrown into the
								// future.
								workerFailure.compareAndSet(null, failure);
								throw failure;
							}
						}));
					}
				} catch (RuntimeException | Error submissionFailure) {
					// A submission failure is rethrown together with any worker failure already
					// published.
					rethrowPublishedWorkerFailure(workerFailure, submissionFailure);
				}
				PairCountMap counters = new PairCountMap();
				PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
				// All workers must finish before the futures are read. Any recorded failure is
				// rethrown here.
				Throwable failure = awaitWorkersBeforeClose(futures, workerFailure);
				if (failure != null) {
					rethrowWorkerFailure(failure);
				}
				boolean supported = true;
				for (Future<ParallelPlaneResult> future : futures) {
					try {
						ParallelPlaneResult result = future.get();
						// Every future is still read, but counters from unsupported workers are
						// skipped, and one unsupported worker turns the whole result into null.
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
				if (!supported)
					return null;
				telemetry.commit(true, optimization);
				if (reverse)
					SIDEWAYS_REVERSE_RUNS.incrementAndGet();
				PARALLEL_RUNS.incrementAndGet();
				PLANE_MORSEL_RUNS.incrementAndGet();
				return emitPairCounters(counters);
			} catch (IOException | RuntimeException | Error failure) {
				// Recording the primary failure keeps the finally block from replacing it with a
				// secondary one.
				primaryFailure = failure;
				workerFailure.compareAndSet(null, failure);
				throw failure;
			} finally {
				// Always drains outstanding futures and closes the sources. A failure found here
				// is thrown only when nothing else was already propagating.
				Throwable failure = drainAndCloseWorkers(
						futures, workerFailure, sources, primaryFailure);
				if (primaryFailure == null && failure != null) {
					rethrowWorkerFailure(failure);
				}
			}
		}
	}

	/**
	 * Ordinal range of one type-domain morsel. It is at most 8192 wide, and the last one is
	 * clipped to the type root count.
	 */
	private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
	}

	/**
	 * supported is false when a worker could not run its morsels, which makes the caller discard
	 * all results.
	 */
	private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
	}

	/**
	 * Quotes the work of the sideways and page kernels and lets the dispatch loop run one of them.
	 * Sideways work is UNKNOWN when the known-side type cardinality is absent. Returns null when
	 * the loop selects nothing or the chosen kernel declines.
	 */
	private List<BindingSet> arbitrateLinkageMorselKernel(
			NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet eligiblePredicates,
			long[] predicateCatalog,
			long acceptedRoots,
			long sidewaysRoots,
			boolean reverseLinkage,
			ResourcePageAdmission pageAdmission,
			LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		OptionalLong typeRootCount = source.adjacencyKeyDomainCardinality(
				reverseLinkage ? objectTypePredicate : subjectTypePredicate, true);
		LmdbNativeWork sidewaysWork = typeRootCount.isPresent()
				? morselWork(sidewaysWorkRows(sidewaysRoots, typeRootCount.getAsLong(), pageAdmission))
				: LmdbNativeWork.UNKNOWN;
		LmdbNativeWork pageWork = morselWork(pageWorkRows(pageAdmission));
		LmdbNativeStrategy<Void, List<BindingSet>> sideways = morselStrategy(
				"typeMatrix(sidewaysTypeMorsels)", sidewaysWork,
				() -> tryParallelSidewaysTypeMorselAdjacencyScan(eligiblePredicates, predicateCatalog,
						sidewaysRoots, reverseLinkage, optimization));
		LmdbNativeStrategy<Void, List<BindingSet>> page = morselStrategy(
				"typeMatrix(pageMorsels)", pageWork,
				() -> tryParallelPageMorselAdjacencyScan(probe, eligiblePredicates, predicateCatalog,
						acceptedRoots, optimization));
		LmdbNativeDispatchLoop.Selection<List<BindingSet>> selection = new LmdbNativeDispatchLoop<>(
				LmdbNativeDecisionPoint.TYPE_MATRIX_MORSEL, List.of(sideways, page), originalExpr)
				.dispatch(null);
		List<BindingSet> selected = selection == null ? null : selection.value();
		String winner = selection == null ? null : selection.id();
		if ("typeMatrix(sidewaysTypeMorsels)".equals(winner))
			SIDEWAYS_ARBITER_WINS.incrementAndGet();
		else if ("typeMatrix(pageMorsels)".equals(winner))
			PAGE_MORSEL_ARBITER_WINS.incrementAndGet();
		recordMorselArbitration(winner, sidewaysWork, pageWork, pageAdmission);
		return selected;
	}

	/**
	 * Wraps a kernel opener as a strategy whose admission always succeeds. Its cost quote carries
	 * only the work band, with NaN as the second argument.
	 */
	private static LmdbNativeStrategy<Void, List<BindingSet>> morselStrategy(
			String id, LmdbNativeWork work, LmdbNativeCandidate.Opener<List<BindingSet>> opener) {
		return new LmdbNativeStrategy<>() {
			@Override
			public String id() {
				return id;
			}

			@Override
			public LmdbNativeDecisionPoint point() {
				return LmdbNativeDecisionPoint.TYPE_MATRIX_MORSEL;
			}

			@Override
			public LmdbNativeAdmission<List<BindingSet>> admit(Void context) {
				return LmdbNativeAdmission.of(LmdbNativeCandidate.of(
						id, LmdbNativeCostQuote.ofWork(work, Double.NaN), opener));
			}
		};
	}

	/**
	 * Writes nothing unless runtime telemetry is enabled on the expression. Otherwise it stores
	 * one semicolon-separated key=value string of the estimates and page admission counts.
	 */
	private void recordMorselArbitration(
			String winner,
			LmdbNativeWork sidewaysWork,
			LmdbNativeWork pageWork,
			ResourcePageAdmission pageAdmission) {
		if (originalExpr == null || !originalExpr.isRuntimeTelemetryEnabled()) {
			return;
		}
		String rendered = "winner=" + (winner == null ? "NONE" : winner)
				+ ";sidewaysWork=" + renderWork(sidewaysWork)
				+ ";pageWork=" + renderWork(pageWork)
				+ ";eligiblePages=" + pageAdmission.eligiblePages
				+ ";rejectablePages=" + pageAdmission.rejectablePages
				+ ";eligibleRootRows=" + pageAdmission.eligibleRootRows
				+ ";rejectableRootRows=" + pageAdmission.rejectableRootRows
				+ ";eligibleFiberUpperBound=" + pageAdmission.eligibleFibers
				+ ";rejectableFibers=" + pageAdmission.rejectableFibers;
		LmdbNativeExplain.setRuntimeMetric(
				originalExpr, "nativeTypeMatrixMorselArbitration", rendered);
	}

	/**
	 * Renders known work as "low..high".
	 */
	private static String renderWork(LmdbNativeWork work) {
		return work.known() ? work.low() + ".." + work.high() : "UNKNOWN";
	}

	/**
	 * Turns a point estimate into a band of plus or minus 25 percent, so 1000 gives 750..1250.
	 * NaN, infinite or negative input gives UNKNOWN.
	 */
	private static LmdbNativeWork morselWork(double workRows) {
		if (!Double.isFinite(workRows) || workRows < 0) {
			return LmdbNativeWork.UNKNOWN;
		}
		return LmdbNativeWork.between(workRows * 0.75, workRows * 1.25);
	}

	/**
	 * Adds type roots, sideways roots, eligible fibers scaled by the typed fraction, and 8 probes
	 * per eligible predicate per type morsel. Example: 16384 type roots, 32768 sideways roots,
	 * 10000 fibers and 3 predicates give a fraction of 0.5 and 2 morsels, so 16384 + 32768 + 5000
	 * + 48 = 54200.
	 */
	private static double sidewaysWorkRows(
			long sidewaysRoots, long typeRoots,
			ResourcePageAdmission pageAdmission) {
		double typedFraction = sidewaysRoots == 0
				? 0 : Math.min(1.0, typeRoots / (double) sidewaysRoots);
		double typeMorsels = Math.ceil(typeRoots / 8192.0);
		double predicateProbeWork =
				typeMorsels * pageAdmission.eligiblePredicates.size * 8.0;
		return (double) typeRoots + sidewaysRoots
				+ pageAdmission.eligibleFibers * typedFraction
				+ predicateProbeWork;
	}

	/**
	 * Counts only what page admission cannot reject, weighting roots by 2 and pages by 9. Example:
	 * 1000/200 roots, 5000/1000 fibers and 10/2 pages give 1600 + 4000 + 72 = 5672.
	 */
	private static double pageWorkRows(ResourcePageAdmission pageAdmission) {
		long retainedRoots = pageAdmission.eligibleRootRows - pageAdmission.rejectableRootRows;
		long retainedFibers = pageAdmission.eligibleFibers - pageAdmission.rejectableFibers;
		long retainedPages = pageAdmission.eligiblePages - pageAdmission.rejectablePages;
		return retainedRoots * 2.0 + retainedFibers + retainedPages * 9.0;
	}
}
