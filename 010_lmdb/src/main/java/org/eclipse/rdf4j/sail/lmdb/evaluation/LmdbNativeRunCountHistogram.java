/*
 * Builds a histogram in which every prefix run, or every adjacency root when the plan allows it,
 * contributes its row count as a key, and the result reports how many runs share each count.
 * Evaluation first tries a parallel scan, then a sequential one, and finally falls back to the
 * generic plan, or declines when called through prepare. In the parallel path, worker tasks pull
 * range items from a shared queue and fill their own LongHistogram instances, which the calling
 * thread then merges. On the adjacency path a dense collector sums per-root multiplicities across
 * predicate planes, and any range it rejects is rescanned with a root-domain cursor. The static
 * counters are shared by all instances and threads, and resetMetrics clears them.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/**
 * Native evaluation of a histogram over prefix-run row counts: every run contributes its row count as a
 * key, and the result reports how many runs share each row count. Uncorrelated input only; otherwise the
 * generic plan is used.
 */
@Experimental
final class LmdbNativeRunCountHistogram implements NativeAggregateAlternative {
	/**
	 * Only the public constructor increments this, so the per-row copies made in prepare do not
	 * count as new plans.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong RUNS = new AtomicLong();
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	/**
	 * Incremented once per completed adjacency merge, whether sequential or parallel, while
	 * ADJACENCY_ROOTS adds the number of roots each merge visited.
	 */
	static final AtomicLong ADJACENCY_ROOT_MERGES = new AtomicLong();
	static final AtomicLong ADJACENCY_ROOTS = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_MERGES = new AtomicLong();
	/**
	 * Counts work items finished by the dense collector; ROOT_MERGE_FALLBACK_RANGES counts the
	 * individual ranges that were rescanned with a cursor instead.
	 */
	static final AtomicLong DENSE_ROOT_MORSELS = new AtomicLong();
	static final AtomicLong ROOT_MERGE_FALLBACK_RANGES = new AtomicLong();
	/**
	 * Length of the dense degree vector. A stripe range wider than this is declined, and boundary
	 * ranges are walked in windows of this many values.
	 */
	private static final int DENSE_ROOT_CAPACITY = 32_768;
	/**
	 * Number of split ranges requested per worker on the adjacency path; the prefix-run path
	 * requests 4. For example, 3 workers on the adjacency path ask for 48 split values.
	 */
	private static final int ADJACENCY_RANGES_PER_WORKER = 16;
	/**
	 * Number of consecutive interior ranges grouped into one dense stripe work item.
	 */
	private static final int ADJACENCY_STRIPE_RANGES = 16;
	/**
	 * Each plane buffers up to this many (root, multiplicity) pairs in its own slice of the shared
	 * window arrays.
	 */
	private static final int STRIPE_PLANE_WINDOW_SIZE = 64;

	/** Resets the planning and execution counters. */
	static void resetMetrics() {
		// Each counter is reset separately, so an increment running concurrently can land between
		// two of these sets.
		PLANNED.set(0L);
		RUNS.set(0L);
		PARALLEL_RUNS.set(0L);
		ADJACENCY_ROOT_MERGES.set(0L);
		ADJACENCY_ROOTS.set(0L);
		PARALLEL_ADJACENCY_MERGES.set(0L);
		DENSE_ROOT_MORSELS.set(0L);
		ROOT_MERGE_FALLBACK_RANGES.set(0L);
	}

	private final NativeLmdbQuerySource source;
	private final LmdbPrefixRunPlan plan;
	private final long subj;
	private final long pred;
	private final long obj;
	private final String keyName;
	private final String countName;
	private final LmdbNativeEvaluationStrategy strategy;
	private final NativeValuePositionAnalysis valuePositions;
	private final TupleExpr originalExpr;
	private final QueryEvaluationContext context;
	/**
	 * Compiled lazily, at most once per instance, under the lock taken by genericStep().
	 */
	private QueryEvaluationStep genericStep;

	LmdbNativeRunCountHistogram(
			NativeLmdbQuerySource source,
			LmdbPrefixRunPlan plan,
			long subj,
			long pred,
			long obj,
			String keyName,
			String countName,
			LmdbNativeEvaluationStrategy strategy,
			TupleExpr originalExpr,
			QueryEvaluationContext context) {
		this.source = source;
		this.plan = plan;
		this.subj = subj;
		this.pred = pred;
		this.obj = obj;
		this.keyName = keyName;
		this.countName = countName;
		this.strategy = strategy;
		// Captured now so that the lazily compiled fallback plan uses these positions rather than
		// whatever the strategy holds at that later time.
		this.valuePositions = strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		PLANNED.incrementAndGet();
	}

	/**
	 * Rebinds a copy to another source and shares all other plan state. genericStep starts null,
	 * so each copy compiles its own fallback, and PLANNED is left unchanged.
	 */
	private LmdbNativeRunCountHistogram(LmdbNativeRunCountHistogram original, NativeLmdbQuerySource source) {
		this.source = source;
		this.plan = original.plan;
		this.subj = original.subj;
		this.pred = original.pred;
		this.obj = original.obj;
		this.keyName = original.keyName;
		this.countName = original.countName;
		this.strategy = original.strategy;
		this.valuePositions = original.valuePositions;
		this.originalExpr = original.originalExpr;
		this.context = original.context;
	}

	@Override
	public Prepared prepare(RowState row) throws IOException {
		// The work estimate and the evaluation both use the row's source. Passing exact=true makes
		// a correlated input or a missing source decline instead of quietly running the generic
		// plan.
		LmdbNativeRunCountHistogram operator = new LmdbNativeRunCountHistogram(this, row.source);
		return NativeAggregateAlternative.unpriced(row, operator.estimateWork(row.source), originalExpr,
				"runCountHistogram", (bindings, owner) -> operator.evaluate(bindings, owner, true));
	}

	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
		// Only adjacency-capable plans get a root-sweep estimate, keyed on the bound predicate;
		// every other plan reports unknown work.
		return plan.usesAdjacency() ? NativeAggregateAlternative.rootSweep(source, true, pred) : LmdbNativeWork.UNKNOWN;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		// The public entry points pass exact=false, so they fall back to the generic plan instead
		// of declining.
		return evaluate(bindings, NativeCancellationToken.forSource(source));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken cancellation) {
		return evaluate(bindings, cancellation, false);
	}

	private CloseableIteration<BindingSet> evaluate(
			BindingSet bindings, NativeCancellationToken owner, boolean exact) {
		// A child token, so that cancelling this evaluation does not require cancelling the owner.
		NativeCancellationToken cancellation = new NativeCancellationToken(owner);
		cancellation.check();
		// The histogram ignores incoming bindings, so a non-empty binding set means correlated
		// input that the native path cannot honour.
		if (!bindings.isEmpty()) {
			if (exact) {
				return NativeAggregateAlternative.decline(originalExpr, "runCountHistogram",
						"native run-count input is correlated");
			}
			return NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		try (var scan = NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			var result = evaluateUnmeasured(bindings, cancellation, exact);
			try {
				// Checked again after the scan so that a cancellation arriving during it closes
				// the finished result instead of returning it. throwFailure always throws, and the
				// AssertionError only marks this path as ending.
				cancellation.check();
			} catch (RuntimeException | Error failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(result, failure));
				throw new AssertionError("unreachable");
			}
			// The scan phase is completed only on success; on failure the phase is closed by
			// try-with-resources without being marked complete.
			scan.complete();
			return result;
		}
	}

	private CloseableIteration<BindingSet> evaluateUnmeasured(
			BindingSet bindings, NativeCancellationToken cancellation, boolean exact) {
		// Telemetry may be null, and every use below is guarded.
		LmdbAdjacencyOptimizationTelemetry telemetry =
				LmdbAdjacencyOptimizationTelemetry.create(originalExpr, LmdbAdjacencyOptimizationTelemetry.Grain.ROOT,
						LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		// tryParallelHistogram returns null when parallelism is not worthwhile or not available,
		// and sequentialHistogram returns null when no cursor can be opened.
		LongHistogram histogram = tryParallelHistogram(telemetry, cancellation);
		if (histogram == null) {
			histogram = sequentialHistogram(telemetry, cancellation);
		}
		if (histogram == null) {
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "runCountHistogram",
							"native run-count histogram sources unavailable")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// Once the histogram exists, any failure while turning it into rows closes it with the
		// failure attached before rethrowing. RUNS counts only evaluations that reach a result.
		try {
			NativeResultCursor rows = histogram.results(keyName, countName);
			cancellation.check();
			RUNS.incrementAndGet();
			if (telemetry != null) {
				telemetry.publish(originalExpr);
			}
			LmdbNativeExplain.recordExecutionPath(originalExpr, "runCountHistogram");
			return NativeResultSteps.rdf(rows);
		} catch (Throwable failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Synchronized so that concurrent fallbacks on the same instance compile the generic step only
	 * once, inside the captured value-position scope.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, context));
		}
		return genericStep;
	}

	private LongHistogram sequentialHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		// The adjacency domain is tried first. If it is unavailable the method falls through to
		// the prefix-run cursor instead of giving up.
		if (adjacencyEligible()) {
			LongHistogram adjacencyHistogram = adjacencyHistogram(source, false, 0L, false, 0L, telemetry, cancellation);
			if (adjacencyHistogram != null) {
				return adjacencyHistogram;
			}
		}
		LongHistogram histogram = null;
		// A null cursor means this source cannot serve prefix runs for the plan, which the caller
		// treats as "use the fallback".
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan, subj, pred, obj, -1L, true)) {
			if (cursor == null) {
				return null;
			}
			histogram = new LongHistogram(source, cancellation);
			collect(cursor, histogram);
			if (telemetry != null) {
				telemetry.source("PREFIX_RUN_COUNTS");
			}
			return histogram;
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * The bound flags and values restrict the root domain. The sequential caller passes false and
	 * 0 on both sides, so the whole domain is scanned. The workspace stays open for the whole
	 * cursor scan.
	 */
	private LongHistogram adjacencyHistogram(
			NativeLmdbQuerySource cursorSource,
			boolean hasLowerBound,
			long lowerBound,
			boolean hasUpperBound,
			long upperBound,
			LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		LongHistogram histogram = null;
		try (NativeStructuralCounts.RootWorkspace workspace =
				NativeStructuralCounts.rootWorkspace(cursorSource, cancellation)) {
			if (workspace == null) {
				return null;
			}
			try (LmdbAdjacencyRootDomainCursor cursor = LmdbAdjacencyRootDomainCursor.open(cursorSource, true,
					hasLowerBound, lowerBound, hasUpperBound, upperBound, cancellation)) {
				if (cursor == null) {
					return null;
				}
				histogram = new LongHistogram(cursorSource, cancellation);
				// Each root contributes its quad multiplicity as a key, and the returned root
				// count feeds both telemetry and ADJACENCY_ROOTS.
				long roots = collect(cursor, histogram);
				if (telemetry != null) {
					telemetry.source("SOC_ROOT_DOMAIN_MERGE");
					telemetry.rootsVisited(roots);
					telemetry.rootMetadataReads(roots);
					telemetry.setKernel("UNSIGNED_MERGE");
				}
				ADJACENCY_ROOTS.addAndGet(roots);
				ADJACENCY_ROOT_MERGES.incrementAndGet();
				return histogram;
			}
		} catch (java.io.IOException e) {
			throw new QueryEvaluationException(KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * The adjacency root domain replaces the prefix-run scan only when subject, predicate and
	 * object are all unbound (-1), the prefix is exactly field 0, and there is no key range or
	 * context restriction.
	 */
	private boolean adjacencyEligible() {
		int[] fields = plan.prefixFields();
		return subj == -1L
				&& pred == -1L
				&& obj == -1L
				&& fields.length == 1
				&& fields[0] == 0
				&& !plan.hasKeyRange()
				&& plan.acceptedContexts() == null
				&& !plan.namedContextsOnly();
	}

	/**
	 * The growing tick lets the token poll periodically without a full check on every row. The
	 * final check catches a cancellation that arrived after the last row.
	 */
	private static void collect(LmdbPrefixRunCursor cursor, LongHistogram histogram) throws java.io.IOException {
		int ticks = 0;
		while (cursor.next()) {
			histogram.cancellation.poll(ticks++);
			histogram.increment(cursor.runRowCount());
		}
		histogram.cancellation.check();
	}

	/**
	 * Returns the number of roots visited. The root count is narrowed to int only as a poll tick
	 * value.
	 */
	private static long collect(LmdbAdjacencyRootDomainCursor cursor, LongHistogram histogram) {
		long roots = 0L;
		while (cursor.advance()) {
			histogram.cancellation.poll((int) roots);
			histogram.increment(cursor.quadMultiplicity());
			roots++;
		}
		histogram.cancellation.check();
		return roots;
	}

	private LongHistogram tryParallelHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		// Once this check passes, the attempt proceeds through the gates below, and any one of
		// them returns null to send the caller to the sequential path.
		cancellation.check();
		boolean adjacency = adjacencyEligible();
		// The workspace is opened only for adjacency plans. A null resource in try-with-resources
		// is simply not closed.
		try (NativeStructuralCounts.RootWorkspace workspace =
				adjacency ? NativeStructuralCounts.rootWorkspace(source, cancellation) : null) {
			// Without a root workspace the parallel attempt continues on plain prefix runs.
			if (adjacency && workspace == null) {
				adjacency = false;
			}
			long[] adjacencyPredicates = null;
			if (adjacency) {
				// The preflight open only proves that a root domain exists. The predicate catalog
				// it enables may still be null, in which case no dense collector opens and workers
				// use cursors for every range.
				try (LmdbAdjacencyRootDomainCursor preflight =
						LmdbAdjacencyRootDomainCursor.open(source, true, cancellation)) {
					if (preflight == null) {
						adjacency = false;
					} else {
						adjacencyPredicates = LmdbAdjacencyRootDomainCursor.predicateCatalog(source, cancellation);
					}
				} catch (java.io.IOException e) {
					throw new QueryEvaluationException(e);
				}
			}
			// A non-positive threshold disables this gate. With the default of 500000, an estimate
			// of 200000, or a NaN or infinite estimate, returns null.
			long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
			if (threshold > 0L) {
				double estimate = source.estimate(subj, pred, obj, -1L);
				if (!Double.isFinite(estimate) || estimate < threshold) {
					return null;
				}
			}
			// At least two workers must be both configured and granted by the reservation;
			// otherwise the sequential path is cheaper.
			int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
			if (desiredWorkers < 2) {
				return null;
			}
			try (LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
				if (reservation == null || reservation.grantedWorkers() < 2) {
					return null;
				}
				int workers = reservation.grantedWorkers();
				int rangesPerWorker = adjacency ? ADJACENCY_RANGES_PER_WORKER : 4;
				// Split values are prefix keys of length plan.prefixLength(); on the adjacency
				// path, element [0] of each split is used as a root id.
				long[][] splits = source.prefixRunSplitValues(plan, subj, pred, obj,
						-1L, workers * rangesPerWorker, plan.prefixLength());
				if (splits == null || splits.length == 0) {
					return null;
				}
				NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(workers);
				// With fewer sources than workers, the sources that did open are closed and the
				// sequential path is used.
				if (sources == null || sources.length < workers) {
					closeAll(sources);
					return null;
				}
				List<Future<HistogramResult>> futures = new ArrayList<>(workers);
				NativeCancellationToken workerCancellation = new NativeCancellationToken(cancellation);
				LongHistogram[] locals = new LongHistogram[workers];
				LongHistogram merged = null;
				Throwable workerFailure = null;
				try {
					merged = new LongHistogram(source, cancellation);
					// The merge workspace, which grows with workers, split count and predicate
					// count, is charged against the merged counts before any task starts.
					merged.counts.reserveWorkspace(1_024L + 512L * workers + 128L * (splits.length + 1L)
							+ (adjacencyPredicates == null ? 0L : 16L + adjacencyPredicates.length * 8L));
					// n split values define n+1 half-open ranges: range 0 is below splits[0],
					// range i lies between splits[i-1] and splits[i], and range n starts at
					// splits[n-1].
					int ranges = splits.length + 1;
					ConcurrentLinkedQueue<RangeWork> queue = new ConcurrentLinkedQueue<>();
					if (adjacency) {
						// Boundary morsels cover the roots before the first split and after the last one;
						// interior ranges are grouped into dense stripes.
						queue.add(new RangeWork(0, 1, false));
						// With 40 splits this queues [1,17), [17,33) and [33,40) between the
						// boundary items [0,1) and [40,41). With a single split the loop adds
						// nothing and only the two boundary items remain.
						for (int first = 1; first < splits.length; first += ADJACENCY_STRIPE_RANGES) {
							queue.add(new RangeWork(first,
									Math.min(splits.length, first + ADJACENCY_STRIPE_RANGES), true));
						}
						queue.add(new RangeWork(splits.length, ranges, false));
					} else {
						// Prefix-run work items each cover exactly one range.
						for (int i = 0; i < ranges; i++) {
							queue.add(new RangeWork(i, i + 1, false));
						}
					}
					// Captured on the calling thread so that the worker scan phases are attributed
					// to the same evaluation.
					NativeExecutionPhaseEvent.Identity phaseIdentity = NativeExecutionPhaseEvent.captureIdentity(source);
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						// Each worker writes only to its own local histogram. Workers share only
						// the queue, the splits and workerCancellation.
						LongHistogram local = new LongHistogram(workerSource, workerCancellation);
						locals[w] = local;
						boolean adjacencyWorker = adjacency;
						long[] workerPredicates = adjacencyPredicates;
						if (adjacencyWorker && workerPredicates != null) {
							// The per-predicate reservation uses multiplyExact, so an overflowing
							// size throws instead of wrapping.
							local.counts.reserveWorkspace(Math.multiplyExact(4_096L, workerPredicates.length));
						}
						// The caller's execution context is captured here and re-activated inside
						// the pool thread.
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							long roots = 0L;
							long denseRangeCount = 0L;
							long fallbackRangeCount = 0L;
							try (
									var replayScope = replayContext.activate();
									var scan = NativeExecutionPhaseEvent.startDetached("scan", phaseIdentity)) {
								// dense is null on the prefix-run path, and also when
								// DenseAdjacencyRangeCollector.open returns null. Either way every
								// adjacency item takes the cursor fallback.
								try (DenseAdjacencyRangeCollector dense = adjacencyWorker
										? DenseAdjacencyRangeCollector.open(workerSource, workerPredicates,
										workerCancellation, local.counts)
										: null) {
									RangeWork work;
									// poll removes each item, so every range is processed by
									// exactly one worker, and faster workers simply take more
									// items.
									while ((work = queue.poll()) != null) {
										workerCancellation.check();
										if (adjacencyWorker) {
											// -1 means the dense collector did not handle this
											// item. Interior items that are not dense stripes
											// never reach the dense collector.
											long denseRoots = -1L;
											if (dense != null) {
												if (work.dense) {
													denseRoots = dense.collectStripe(splits, work.firstRange,
															work.endRange, local);
												} else if (work.firstRange == 0) {
													// The first boundary runs from the smallest root up
													// to the first split root, and the last boundary
													// runs from the last split root through the largest
													// root.
													denseRoots = dense.collectBoundary(true, splits[0][0], local);
												} else if (work.firstRange == splits.length) {
													denseRoots = dense.collectBoundary(false,
															splits[splits.length - 1][0], local);
												}
											}
											// A dense success counts as one morsel, however many
											// ranges it covered.
											if (denseRoots >= 0L) {
												roots += denseRoots;
												denseRangeCount++;
												continue;
											}
											// The fallback rescans every range of the item with a
											// bounded root-domain cursor. A dense attempt that
											// failed midway merged nothing, so no root is counted
											// twice.
											for (int range = work.firstRange; range < work.endRange; range++) {
												long[] lo = range == 0 ? null : splits[range - 1];
												long[] hi = range == splits.length ? null : splits[range];
												roots += collectAdjacencyRange(workerSource, lo, hi, local);
												fallbackRangeCount++;
											}
											continue;
										}
										int range = work.firstRange;
										long[] lo = range == 0 ? null : splits[range - 1];
										long[] hi = range == splits.length ? null : splits[range];
										collectRange(workerSource, lo, hi, local);
									}
								}
								scan.complete();
							} catch (IOException | RuntimeException | Error workerError) {
								workerCancellation.requestCancellation();
								throw workerError;
							}
							return new HistogramResult(local, roots, denseRangeCount, fallbackRangeCount);
						}));
					}
					long adjacencyRoots = 0L;
					long denseRanges = 0L;
					long fallbackRanges = 0L;
					// Results are awaited in submission order and merged on the calling thread, so
					// merged is never touched concurrently.
					for (Future<HistogramResult> future : futures) {
						HistogramResult result = NativeStructuralWorkers.await(future, workerCancellation);
						adjacencyRoots += result.adjacencyRoots;
						denseRanges += result.denseRanges;
						fallbackRanges += result.fallbackRanges;
						merged.mergeFrom(result.histogram);
					}
					// Metrics and telemetry are recorded only after every worker has succeeded.
					if (adjacency) {
						ADJACENCY_ROOTS.addAndGet(adjacencyRoots);
						ADJACENCY_ROOT_MERGES.incrementAndGet();
						PARALLEL_ADJACENCY_MERGES.incrementAndGet();
						DENSE_ROOT_MORSELS.addAndGet(denseRanges);
						ROOT_MERGE_FALLBACK_RANGES.addAndGet(fallbackRanges);
						if (telemetry != null) {
							telemetry.source("SOC_PARALLEL_ROOT_MORSELS");
							telemetry.rootsVisited(adjacencyRoots);
							telemetry.rootMetadataReads(adjacencyRoots);
							telemetry.morsels(Math.addExact(denseRanges, fallbackRanges));
							telemetry.setKernel(denseRanges > 0L
									? "DENSE_MASK+UNSIGNED_MERGE" : "UNSIGNED_MERGE");
						}
					} else if (telemetry != null) {
						telemetry.source("PREFIX_RUNS_PARALLEL");
					}
					PARALLEL_RUNS.incrementAndGet();
					return merged;
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					workerFailure = new QueryEvaluationException(e);
					throw (QueryEvaluationException) workerFailure;
				} catch (ExecutionException e) {
					workerFailure = (e.getCause() == null) ? e : e.getCause();
					NativeStructuralWorkers.rethrow(workerFailure);
					throw new AssertionError("unreachable");
				} catch (RuntimeException | Error failure) {
					workerFailure = failure;
					throw failure;
				} finally {
					// Pending futures and the parallel sources are drained in every case, and
					// every local histogram is closed. merged is closed only when a failure is
					// retained, because on success it is handed to the caller. A retained failure
					// that differs from workerFailure arose during cleanup and is rethrown.
					Throwable retained = NativeStructuralWorkers.drain(futures, sources, workerCancellation,
							workerFailure);
					for (LongHistogram local : locals) {
						retained = KernelRuntime.closeResource(local, retained);
					}
					if (retained != null) {
						retained = KernelRuntime.closeResource(merged, retained);
					}
					if (retained != workerFailure) {
						NativeStructuralWorkers.rethrow(retained);
					}
				}
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * A null lo or hi leaves that side of the root domain unbounded. A null cursor is treated as
	 * an error here because the preflight already opened this domain.
	 */
	private long collectAdjacencyRange(NativeLmdbQuerySource workerSource, long[] lo, long[] hi,
			LongHistogram histogram) throws IOException {
		try (LmdbAdjacencyRootDomainCursor cursor = LmdbAdjacencyRootDomainCursor.open(workerSource, true,
				lo != null, lo == null ? 0L : lo[0], hi != null, hi == null ? 0L : hi[0],
				histogram.cancellation)) {
			if (cursor == null) {
				throw new QueryEvaluationException(
						"parallel run-count histogram worker could not open its adjacency root domain");
			}
			return collect(cursor, histogram);
		}
	}

	/**
	 * The range is half-open: seekTo starts at lo, and returning when it fails means no run lies
	 * at or after lo. stopBefore(hi) keeps the row at the next split for the neighbouring range,
	 * so no row is counted twice.
	 */
	private void collectRange(
			NativeLmdbQuerySource workerSource, long[] lo, long[] hi, LongHistogram histogram) throws IOException {
		try (LmdbPrefixRunCursor cursor = workerSource.prefixRuns(plan, subj, pred, obj, -1L, true)) {
			if (cursor == null) {
				throw new QueryEvaluationException("parallel run-count histogram worker could not open its cursor");
			}
			if (lo != null && !cursor.seekTo(lo)) {
				return;
			}
			if (hi != null) {
				cursor.stopBefore(hi);
			}
			collect(cursor, histogram);
		}
	}

	/**
	 * Every non-null source is closed. The first failure is kept with later ones suppressed, and
	 * it is rethrown only after all close attempts.
	 */
	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source != null) {
				try {
					source.close();
				} catch (RuntimeException | Error problem) {
					if (failure == null)
						failure = problem;
					else if (failure != problem)
						failure.addSuppressed(problem);
				}
			}
		}
		if (failure instanceof Error)
			throw (Error) failure;
		if (failure != null)
			throw (RuntimeException) failure;
	}

	/**
	 * Per-worker output: the local histogram plus the root and morsel tallies that feed the
	 * metrics.
	 */
	private static final class HistogramResult {
		final LongHistogram histogram;
		final long adjacencyRoots;
		final long denseRanges;
		final long fallbackRanges;

		private HistogramResult(LongHistogram histogram, long adjacencyRoots, long denseRanges,
				long fallbackRanges) {
			this.histogram = histogram;
			this.adjacencyRoots = adjacencyRoots;
			this.denseRanges = denseRanges;
			this.fallbackRanges = fallbackRanges;
		}
	}

	/**
	 * Covers the half-open range indexes [firstRange, endRange). dense is set only for interior
	 * stripes on the adjacency path.
	 */
	private static final class RangeWork {
		final int firstRange;
		final int endRange;
		final boolean dense;

		private RangeWork(int firstRange, int endRange, boolean dense) {
			this.firstRange = firstRange;
			this.endRange = endRange;
			this.dense = dense;
		}
	}

	/**
	 * Collects a root multiplicity histogram for bounded root ranges by summing the key-run counts of every
	 * predicate plane into a dense degree vector. A range it cannot handle densely yields -1, so the caller
	 * falls back to the root-domain cursor for that range.
	 */
	private static final class DenseAdjacencyRangeCollector implements AutoCloseable {
		private final NativeCancellationToken cancellation;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.NativeAdjacency[] planes;
		/**
		 * Indexed by a root's value offset from the current range's lower root. It is cleared over
		 * the used span before every range.
		 */
		private final long[] degree = new long[DENSE_ROOT_CAPACITY];
		private final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] cursors;
		/**
		 * roots and multiplicities hold one window slice per plane. windowIndexes is the next
		 * unread slot, and windowSizes is how many slots the last fill produced.
		 */
		private final long[] roots;
		private final long[] multiplicities;
		private final int[] windowIndexes;
		private final int[] windowSizes;

		private DenseAdjacencyRangeCollector(NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.NativeAdjacency[] planes,
				NativeCancellationToken cancellation) {
			this.cancellation = cancellation;
			this.probe = probe;
			this.planes = planes;
			this.cursors = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[planes.length];
			this.roots = new long[Math.multiplyExact(planes.length, STRIPE_PLANE_WINDOW_SIZE)];
			this.multiplicities = new long[roots.length];
			this.windowIndexes = new int[planes.length];
			this.windowSizes = new int[planes.length];
		}

		/**
		 * Returns null when the catalog is missing or any plane lacks what dense collection needs,
		 * and closes everything opened so far in that case.
		 */
		static DenseAdjacencyRangeCollector open(NativeLmdbQuerySource source, long[] predicates,
				NativeCancellationToken cancellation, NativeStructuralCounts counts) throws IOException {
			cancellation.check();
			if (predicates == null)
				return null;
			// The long[32K] degree vector is the dominant fixed cost. Charge it before allocating it.
			counts.reserveWorkspace(263_168L + Math.multiplyExact(predicates.length, 1_152L));
			NativeLmdbQuerySource.NativeProbe probe = source.newProbe();
			NativeLmdbQuerySource.NativeAdjacency[] planes = new NativeLmdbQuerySource.NativeAdjacency[predicates.length];
			int opened = 0;
			try {
				for (long predicate : predicates) {
					cancellation.poll(opened);
					NativeLmdbQuerySource.NativeAdjacency plane = probe.adjacency(predicate, true);
					// Dense summing relies on enumerating keys and on every key carrying a
					// non-empty run; a plane without either makes the whole collector unavailable.
					if (plane == null || !plane.supportsKeyEnumeration() || !plane.keysImplyNonEmptyRuns()) {
						if (plane != null)
							plane.close();
						closePlanes(planes, opened);
						probe.close();
						return null;
					}
					planes[opened++] = plane;
				}
				return new DenseAdjacencyRangeCollector(probe, planes, cancellation);
			} catch (IOException | RuntimeException | Error failure) {
				closePlanes(planes, opened);
				try {
					probe.close();
				} catch (RuntimeException | Error closeFailure) {
					failure.addSuppressed(closeFailure);
				}
				throw failure;
			}
		}

		/**
		 * Collects the roots before the first split (starting at the smallest root) or from the last split
		 * through the largest root. Returns -1 when the range cannot be handled densely.
		 */
		long collectBoundary(boolean first, long splitRoot, LongHistogram histogram) {
			long lowerRoot;
			long upperRoot;
			if (first) {
				lowerRoot = extremeRoot(true);
				upperRoot = splitRoot;
			} else {
				lowerRoot = splitRoot;
				// The exclusive upper bound is the largest root's value plus one, with the same id
				// type. At the value limit checked below, the range is declined instead.
				long maximumRoot = extremeRoot(false);
				long maximumValue = ValueIds.getValue(maximumRoot);
				if (maximumValue == 72057594037927935L)
					return -1L;
				upperRoot = ValueIds.createId(ValueIds.getIdType(maximumRoot), maximumValue + 1L);
			}
			// Zero means no plane has keys or the interval is empty, so nothing needs adding and
			// the item still counts as handled.
			if (lowerRoot == 0L || upperRoot == 0L || Long.compareUnsigned(lowerRoot, upperRoot) >= 0)
				return 0L;
			int idType = ValueIds.getIdType(lowerRoot);
			// Roots of different id types cannot be indexed by value offset, so the range is left
			// to the cursor.
			if (ValueIds.getIdType(upperRoot) != idType)
				return -1L;
			long lowerValue = ValueIds.getValue(lowerRoot);
			long upperValue = ValueIds.getValue(upperRoot);
			if (upperValue <= lowerValue)
				return -1L;
			// Windowing keeps the degree vector bounded while opening only one cursor per plane for the
			// whole boundary range.
			Arrays.fill(windowIndexes, 0);
			Arrays.fill(windowSizes, 0);
			int opened = 0;
			try {
				for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
					NativeLmdbQuerySource.NativeAdjacency plane = planes[planeIndex];
					// Each plane's cursor is bounded by the key ordinals of the two roots, and the
					// same cursor serves every window below.
					long from = plane.lowerBoundKeyOrdinal(lowerRoot);
					long to = plane.lowerBoundKeyOrdinal(upperRoot);
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = plane.openKeyRunCursor(from, to);
					if (cursor == null)
						return -1L;
					cursors[opened++] = cursor;
				}
				// Counts go into a private histogram first, so a -1 partway through leaves the
				// caller's histogram untouched for the cursor fallback.
				try (LongHistogram boundaryHistogram = new LongHistogram(histogram.source, histogram.cancellation)) {
					long rootCount = 0L;
					// With values 100 to 70000 the windows are [100,32868), [32868,65636) and
					// [65636,70000). Window state carries over between them, so each cursor
					// continues where it stopped.
					for (long fromValue = lowerValue; fromValue < upperValue; ) {
						histogram.cancellation.check();
						long toValue = Math.min(upperValue, fromValue + degree.length);
						long rangeLower = ValueIds.createId(idType, fromValue);
						long rangeUpper = ValueIds.createId(idType, toValue);
						long rangeRoots = collectOpenRange(rangeLower, rangeUpper, boundaryHistogram);
						if (rangeRoots < 0L)
							return -1L;
						rootCount += rangeRoots;
						fromValue = toValue;
					}
					histogram.mergeFrom(boundaryHistogram);
					return rootCount;
				}
			} finally {
				closeCursors(opened);
			}
		}

		/**
		 * Takes the first (or last) key of each plane and keeps the unsigned minimum (or maximum).
		 * Returns 0 when every plane is empty.
		 */
		private long extremeRoot(boolean minimum) {
			long extreme = 0L;
			boolean found = false;
			for (NativeLmdbQuerySource.NativeAdjacency plane : planes) {
				long count = plane.keyCount();
				if (count <= 0L)
					continue;
				long candidate = plane.keyAt(minimum ? 0L : count - 1L);
				if (!found || (minimum
						? Long.compareUnsigned(candidate, extreme) < 0
						: Long.compareUnsigned(candidate, extreme) > 0)) {
					extreme = candidate;
					found = true;
				}
			}
			return found ? extreme : 0L;
		}

		long collectStripe(long[][] splits, int firstRange, int endRange, LongHistogram histogram) {
			// All ranges are checked before any cursor opens. Each must share one id type and span
			// 1 to DENSE_ROOT_CAPACITY values: roots at values 1000 and 21000 pass, but 1000 and
			// 40000 do not.
			if (firstRange <= 0 || endRange > splits.length || firstRange >= endRange) {
				return -1L;
			}
			for (int range = firstRange; range < endRange; range++) {
				long lowerRoot = splits[range - 1][0];
				long upperRoot = splits[range][0];
				if (ValueIds.getIdType(lowerRoot) != ValueIds.getIdType(upperRoot)) {
					return -1L;
				}
				long span = ValueIds.getValue(upperRoot) - ValueIds.getValue(lowerRoot);
				if (span <= 0L || span > degree.length) {
					return -1L;
				}
			}
			// The cursors span from the first range's lower split to the last range's upper split,
			// and the ranges are then consumed in order from the same cursors.
			long stripeLowerRoot = splits[firstRange - 1][0];
			long stripeUpperRoot = splits[endRange - 1][0];
			Arrays.fill(windowIndexes, 0);
			Arrays.fill(windowSizes, 0);
			int opened = 0;
			try {
				for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
					NativeLmdbQuerySource.NativeAdjacency plane = planes[planeIndex];
					long from = plane.lowerBoundKeyOrdinal(stripeLowerRoot);
					long to = plane.lowerBoundKeyOrdinal(stripeUpperRoot);
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = plane.openKeyRunCursor(from, to);
					if (cursor == null) {
						return -1L;
					}
					cursors[opened++] = cursor;
				}
				// As with boundaries, the stripe is merged into the caller's histogram only when
				// every range succeeded.
				try (LongHistogram stripeHistogram = new LongHistogram(histogram.source, histogram.cancellation)) {
					long rootCount = 0L;
					for (int range = firstRange; range < endRange; range++) {
						histogram.cancellation.poll(range - firstRange);
						long rangeRoots = collectOpenRange(splits[range - 1][0], splits[range][0],
								stripeHistogram);
						if (rangeRoots < 0L) {
							return -1L;
						}
						rootCount += rangeRoots;
					}
					histogram.mergeFrom(stripeHistogram);
					return rootCount;
				}
			} finally {
				closeCursors(opened);
			}
		}

		/**
		 * For each plane, window entries are consumed while the root is below upperRoot, adding
		 * their multiplicities into degree. The entry that stops the loop stays unread for the
		 * next range. Each non-zero degree then becomes one histogram key. For example, plane A
		 * giving 2 and 1 at offsets 3 and 7, with plane B giving 4 at offset 3, yields keys 6 and
		 * 1 and returns 2.
		 */
		private long collectOpenRange(long lowerRoot, long upperRoot, LongHistogram histogram) {
			int idType = ValueIds.getIdType(lowerRoot);
			long lowerValue = ValueIds.getValue(lowerRoot);
			long spanLong = ValueIds.getValue(upperRoot) - lowerValue;
			// The narrowing cast fits because the callers keep every span within
			// DENSE_ROOT_CAPACITY.
			int span = (int) spanLong;
			Arrays.fill(degree, 0, span, 0L);
			for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
				int base = planeIndex * STRIPE_PLANE_WINDOW_SIZE;
				while (true) {
					histogram.cancellation.poll(windowIndexes[planeIndex]);
					if (windowIndexes[planeIndex] == windowSizes[planeIndex]) {
						windowSizes[planeIndex] = cursors[planeIndex]
								.fillRootCounts(roots, base, multiplicities, base, STRIPE_PLANE_WINDOW_SIZE);
						windowIndexes[planeIndex] = 0;
						// An empty refill means this plane's cursor is exhausted.
						if (windowSizes[planeIndex] == 0) {
							break;
						}
					}
					int slot = base + windowIndexes[planeIndex];
					long root = roots[slot];
					if (Long.compareUnsigned(root, upperRoot) >= 0) {
						break;
					}
					windowIndexes[planeIndex]++;
					if (ValueIds.getIdType(root) != idType) {
						return -1L;
					}
					long offset = ValueIds.getValue(root) - lowerValue;
					// A root outside the open range means the window was not aligned with the
					// bounds, so the whole item is declined.
					if (offset < 0L || offset >= spanLong) {
						return -1L;
					}
					// addExact throws rather than wrapping if a root's summed multiplicity
					// overflows.
					degree[(int) offset] = Math.addExact(degree[(int) offset], multiplicities[slot]);
				}
			}
			long rootCount = 0L;
			for (int i = 0; i < span; i++) {
				cancellation.poll(i);
				long count = degree[i];
				if (count != 0L) {
					histogram.increment(count);
					rootCount++;
				}
			}
			return rootCount;
		}

		/**
		 * Closes the first count cursors and clears their slots so that the next stripe or
		 * boundary starts empty. The first failure is rethrown after all close attempts.
		 */
		private void closeCursors(int count) {
			Throwable failure = null;
			for (int i = 0; i < count; i++) {
				try {
					cursors[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null)
						failure = problem;
					else if (failure != problem)
						failure.addSuppressed(problem);
				} finally {
					cursors[i] = null;
				}
			}
			if (failure instanceof Error)
				throw (Error) failure;
			if (failure != null)
				throw (RuntimeException) failure;
		}

		@Override
		public void close() {
			Throwable failure = null;
			try {
				closePlanes(planes, planes.length);
			} catch (RuntimeException | Error problem) {
				failure = problem;
			}
			try {
				probe.close();
			} catch (RuntimeException | Error problem) {
				if (failure == null)
					failure = problem;
				else if (failure != problem)
					failure.addSuppressed(problem);
			}
			if (failure instanceof Error)
				throw (Error) failure;
			if (failure != null)
				throw (RuntimeException) failure;
		}

		private static void closePlanes(NativeLmdbQuerySource.NativeAdjacency[] planes, int count) {
			for (int i = 0; i < count; i++) {
				if (planes[i] != null)
					planes[i].close();
			}
		}
	}

	/**
	 * A thin wrapper over single-column structural counts keyed by a long. Each increment adds one
	 * to that key, and the source and token are kept so that sub-histograms can be created with
	 * the same ones.
	 */
	private static final class LongHistogram implements AutoCloseable {
		private final NativeLmdbQuerySource source;
		private final NativeCancellationToken cancellation;
		private final NativeStructuralCounts counts;

		LongHistogram(NativeLmdbQuerySource source, NativeCancellationToken cancellation) {
			this.source = source;
			this.cancellation = cancellation;
			this.counts = new NativeStructuralCounts(source, cancellation, 1, true);
		}

		void increment(long key) {
			counts.add(key, 1L);
		}

		void mergeFrom(LongHistogram other) {
			counts.mergeFrom(other.counts);
		}

		NativeResultCursor results(String keyName, String countName) {
			return counts.results(keyName, countName);
		}

		@Override
		public void close() {
			counts.close();
		}
	}
}
