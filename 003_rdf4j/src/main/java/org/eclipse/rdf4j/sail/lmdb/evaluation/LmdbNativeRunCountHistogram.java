/*
 * Builds a histogram that maps each group's row count to the number of groups having that count,
 * by scanning LMDB indexes natively, and returns it as rows named by keyName and countName.
 * Evaluation first tries a parallel scan, then a sequential one, and declines or falls back to
 * generic evaluation when neither source can be opened. The sequential path reads either the
 * adjacency root domain, when the plan is an unrestricted single-field grouping, or a prefix-run
 * cursor. The parallel path splits the key space into ranges that workers take from a shared
 * queue, each filling its own histogram. Those histograms are merged in submission order. In
 * adjacency mode, interior ranges are grouped into stripes that DenseAdjacencyRangeCollector
 * counts per root across all predicate planes at once.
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
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.TupleExpr;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.query.algebra.evaluation.impl.QueryEvaluationContext;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;
import org.eclipse.rdf4j.sail.lmdb.ValueIds;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;

/** Counts how many prefix runs (or adjacency roots) have each row multiplicity. */
@Experimental
final class LmdbNativeRunCountHistogram implements NativeAggregateAlternative {
	/**
	 * Number of root-value slots in the dense degree array; it caps both the span of any single
	 * dense range and the chunk size used when sweeping a boundary range.
	 */
	private static final int DENSE_ROOT_CAPACITY = 32_768;
	/**
	 * Split points requested per granted worker in adjacency mode; the prefix-run path asks for 4
	 * per worker instead.
	 */
	private static final int ADJACENCY_RANGES_PER_WORKER = 16;
	/**
	 * Number of consecutive interior ranges grouped into one dense stripe work item.
	 */
	private static final int ADJACENCY_STRIPE_RANGES = 16;
	/**
	 * Number of (root, multiplicity) entries buffered per predicate plane between cursor refills.
	 */
	private static final int STRIPE_PLANE_WINDOW_SIZE = 64;

	/**
	 * Process-wide counters that only ever increase until resetMetrics; they record how often each
	 * path ran and how much adjacency work it did.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong RUNS = new AtomicLong();
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong ADJACENCY_ROOT_MERGES = new AtomicLong();
	static final AtomicLong ADJACENCY_ROOTS = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_MERGES = new AtomicLong();
	static final AtomicLong DENSE_ROOT_MORSELS = new AtomicLong();
	static final AtomicLong ROOT_MERGE_FALLBACK_RANGES = new AtomicLong();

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
	 * Built lazily by genericStep() and shared by the fallback paths; the binding copy made in
	 * prepare starts with it unset.
	 */
	private QueryEvaluationStep genericStep;

	static void resetMetrics() {
		PLANNED.set(0L);
		RUNS.set(0L);
		PARALLEL_RUNS.set(0L);
		ADJACENCY_ROOT_MERGES.set(0L);
		ADJACENCY_ROOTS.set(0L);
		PARALLEL_ADJACENCY_MERGES.set(0L);
		DENSE_ROOT_MORSELS.set(0L);
		ROOT_MERGE_FALLBACK_RANGES.set(0L);
	}

	/**
	 * Counts as one planned histogram; the row-bound copies made by prepare do not increment
	 * PLANNED.
	 */
	LmdbNativeRunCountHistogram(NativeLmdbQuerySource source, LmdbPrefixRunPlan plan, long subj, long pred, long obj,
			String keyName, String countName, LmdbNativeEvaluationStrategy strategy, TupleExpr originalExpr,
			QueryEvaluationContext context) {
		this.source = source;
		this.plan = plan;
		this.subj = subj;
		this.pred = pred;
		this.obj = obj;
		this.keyName = keyName;
		this.countName = countName;
		this.strategy = strategy;
		// Captures the strategy's value-position state now, so that a later fallback compile sees
		// the same positions even if the strategy has changed since.
		this.valuePositions = strategy.valuePositionSnapshot();
		this.originalExpr = originalExpr;
		this.context = context;
		PLANNED.incrementAndGet();
	}

	/**
	 * Copies every planning input but reads through another source, so one plan can be evaluated
	 * against a per-row source; genericStep is left null here.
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
		// Passing exact=true makes this alternative decline instead of silently running the
		// generic plan, so the caller can choose another alternative.
		LmdbNativeRunCountHistogram bound = new LmdbNativeRunCountHistogram(this, row.source);
		return NativeAggregateAlternative.unpriced(row, bound.estimateWork(row.source), originalExpr,
				"runCountHistogram", (bindings, owner) -> bound.evaluate(bindings, owner, true));
	}

	@Override
	public LmdbNativeWork estimateWork(NativeLmdbQuerySource source) throws IOException {
		// Only adjacency plans can be priced, as a root sweep over the predicate; prefix-run plans
		// report unknown work.
		return plan.usesAdjacency() ? NativeAggregateAlternative.rootSweep(source, true, pred)
				: LmdbNativeWork.UNKNOWN;
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings) {
		return evaluate(bindings, NativeCancellationToken.forSource(source));
	}

	@Override
	public CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner) {
		return evaluate(bindings, owner, false);
	}

	private CloseableIteration<BindingSet> evaluate(BindingSet bindings, NativeCancellationToken owner,
			boolean exact) {
		// A child token, so cancelling this evaluation does not cancel the owner, while the
		// owner's cancellation still reaches this scan.
		NativeCancellationToken cancellation = new NativeCancellationToken(owner);
		cancellation.check();
		// The native scan ignores outer bindings, so any correlated input either declines (exact)
		// or runs the generic precompiled plan.
		if (!bindings.isEmpty()) {
			return exact ? NativeAggregateAlternative.decline(originalExpr, "runCountHistogram",
					"native run-count input is correlated")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// The span is completed only when the scan and the post-scan check both succeed; on an
		// exception it closes without completing.
		try (NativeExecutionPhaseEvent.Span scan = NativeExecutionPhaseEvent.startNested("scan", cancellation)) {
			CloseableIteration<BindingSet> result = evaluateUnmeasured(bindings, cancellation, exact);
			try {
				cancellation.check();
			} catch (RuntimeException | Error failure) {
				NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(result, failure));
				throw new AssertionError("unreachable");
			}
			scan.complete();
			return result;
		}
	}

	private CloseableIteration<BindingSet> evaluateUnmeasured(BindingSet bindings,
			NativeCancellationToken cancellation, boolean exact) {
		LmdbAdjacencyOptimizationTelemetry telemetry = LmdbAdjacencyOptimizationTelemetry.create(originalExpr,
				LmdbAdjacencyOptimizationTelemetry.Grain.ROOT, LmdbAdjacencyOptimizationTelemetry.Direction.SOC);
		if (telemetry != null) {
			telemetry.trackPayloadDecodes();
		}
		LongHistogram histogram;
		// Parallel is tried first because it returns null cheaply when the estimate, thread budget
		// or splits do not justify it.
		histogram = tryParallelHistogram(telemetry, cancellation);
		if (histogram == null) {
			histogram = sequentialHistogram(telemetry, cancellation);
		}
		// Null here means neither an adjacency root domain nor a prefix-run cursor could be
		// opened.
		if (histogram == null) {
			return exact
					? NativeAggregateAlternative.decline(originalExpr, "runCountHistogram",
							"native run-count histogram sources unavailable")
					: NativeExecutionContextCarrier.forEvaluation(genericStep().evaluate(bindings), source);
		}
		// Only the failure path closes the histogram here; on failure the close error is attached
		// to the original one before rethrowing.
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

	private LongHistogram sequentialHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		// An adjacency attempt that returns null falls through to the prefix-run cursor instead of
		// failing.
		if (adjacencyEligible()) {
			LongHistogram adjacencyHistogram =
					adjacencyHistogram(source, false, 0L, false, 0L, telemetry, cancellation);
			if (adjacencyHistogram != null) {
				return adjacencyHistogram;
			}
		}
		LongHistogram histogram = null;
		// All three ids and the context are passed as -1, and a null cursor means the index cannot
		// serve this plan, which the caller treats as unavailable.
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan, subj, pred, obj, -1L, true, null,
				NativeLmdbQuerySource.captureCursorCancellation(cancellation))) {
			if (cursor == null) {
				return null;
			}
			histogram = new LongHistogram(source, cancellation);
			collect(cursor, histogram);
			if (telemetry != null) {
				telemetry.source("PREFIX_RUN_COUNTS");
			}
			return histogram;
		} catch (IOException e) {
			// The partly filled histogram is closed first, and any close failure is combined with
			// the I/O error.
			throw new QueryEvaluationException(KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	private LongHistogram adjacencyHistogram(NativeLmdbQuerySource cursorSource, boolean hasLowerBound,
			long lowerBound, boolean hasUpperBound, long upperBound, LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		LongHistogram histogram = null;
		// The cursor is opened only when a workspace exists, and try-with-resources closes the
		// cursor before the workspace.
		try (NativeStructuralCounts.RootWorkspace workspace =
				NativeStructuralCounts.rootWorkspace(cursorSource, cancellation);
				LmdbAdjacencyRootDomainCursor cursor = workspace == null ? null
						: LmdbAdjacencyRootDomainCursor.open(cursorSource, true, hasLowerBound, lowerBound, hasUpperBound,
								upperBound, cancellation)) {
			if (workspace == null || cursor == null) {
				return null;
			}
			histogram = new LongHistogram(cursorSource, cancellation);
			// Each visited root adds one to the bucket for its quad multiplicity; the root count
			// feeds telemetry and ADJACENCY_ROOTS.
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
		} catch (IOException e) {
			throw new QueryEvaluationException(KernelRuntime.closeResource(histogram, e));
		} catch (RuntimeException | Error failure) {
			NativeContextClosingIteration.throwFailure(KernelRuntime.closeResource(histogram, failure));
			throw new AssertionError("unreachable");
		}
	}

	/**
	 * Adjacency applies only when no subject, predicate or object is bound, the single prefix
	 * field is position 0, and there is no key range or context restriction; otherwise root
	 * multiplicities would not equal prefix-run row counts.
	 */
	private boolean adjacencyEligible() {
		int[] fields = plan.prefixFields();
		return subj == -1L && pred == -1L && obj == -1L && fields.length == 1 && fields[0] == 0
				&& !plan.hasKeyRange() && plan.acceptedContexts() == null && !plan.namedContextsOnly();
	}

	/**
	 * Synchronized so concurrent fallbacks compile the generic plan once; compilation runs under
	 * the value positions captured at construction.
	 */
	private synchronized QueryEvaluationStep genericStep() {
		if (genericStep == null) {
			genericStep = strategy.withValuePositions(valuePositions,
					() -> strategy.genericPrecompile(originalExpr, context));
		}
		return genericStep;
	}

	/**
	 * Example: runs of 3, 1 and 3 rows give buckets {3: 2, 1: 1}. The final check picks up a
	 * cancellation requested after the last poll.
	 */
	private static void collect(LmdbPrefixRunCursor cursor, LongHistogram histogram) throws IOException {
		int ticks = 0;
		while (cursor.next()) {
			histogram.cancellation.poll(ticks++);
			histogram.increment(cursor.runRowCount());
		}
		histogram.cancellation.check();
	}

	/**
	 * Same bucketing as the prefix-run variant but keyed by each root's quad multiplicity; the
	 * running root count doubles as the poll tick and is returned.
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

	/**
	 * Returns null whenever parallelism is not worthwhile or not possible, and the caller then
	 * runs the sequential path; worker failures are rethrown rather than turned into null.
	 */
	private LongHistogram tryParallelHistogram(LmdbAdjacencyOptimizationTelemetry telemetry,
			NativeCancellationToken cancellation) {
		cancellation.check();
		boolean adjacency = adjacencyEligible();
		try (NativeStructuralCounts.RootWorkspace workspace =
				adjacency ? NativeStructuralCounts.rootWorkspace(source, cancellation) : null) {
			// Without a root workspace the parallel scan still proceeds, but over prefix runs
			// instead of adjacency roots.
			if (adjacency && workspace == null) {
				adjacency = false;
			}
			long[] adjacencyPredicates = null;
			if (adjacency) {
				// The preflight cursor is opened and closed immediately, only to prove the root
				// domain is available before any worker relies on it; the predicate catalog then
				// drives the dense collectors.
				try (LmdbAdjacencyRootDomainCursor preflight =
						LmdbAdjacencyRootDomainCursor.open(source, true, cancellation)) {
					if (preflight == null) {
						adjacency = false;
					} else {
						adjacencyPredicates = LmdbAdjacencyRootDomainCursor.predicateCatalog(source, cancellation);
					}
				} catch (IOException e) {
					throw new QueryEvaluationException(e);
				}
			}
			// A non-positive property value disables the size gate. With the default, an estimate
			// of 400000 returns null and the sequential path runs, while 600000 continues;
			// non-finite estimates always return null.
			long threshold = Long.getLong("rdf4j.lmdb.prefixRun.parallelMinEstimate", 500_000L);
			if (threshold > 0L) {
				double estimate = source.estimate(subj, pred, obj, -1L);
				if (!Double.isFinite(estimate) || !(estimate >= threshold)) {
					return null;
				}
			}
			int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
			if (desiredWorkers < 2) {
				return null;
			}
			try (LmdbNativeParallelPipelines.TaskReservation reservation =
					LmdbNativeParallelPipelines.tryReserveTasks(false, desiredWorkers)) {
				// The pool may grant fewer workers than asked for; fewer than two grants gives no
				// benefit, so the sequential path is used.
				if (reservation == null || reservation.grantedWorkers() < 2) {
					return null;
				}
				int workers = reservation.grantedWorkers();
				int rangesPerWorker = adjacency ? ADJACENCY_RANGES_PER_WORKER : 4;
				// Asks for workers times rangesPerWorker split keys; n keys define n+1 half-open
				// ranges, where range 0 ends before splits[0], range i covers splits[i-1] up to
				// splits[i], and range n starts at splits[n-1].
				long[][] splits = source.prefixRunSplitValues(plan, subj, pred, obj, -1L,
						workers * rangesPerWorker, plan.prefixLength());
				if (splits == null || splits.length == 0) {
					return null;
				}
				NativeLmdbQuerySource.ParallelSource[] sources =
						source.openParallelSources(workers);
				// Every worker needs its own source, so a short array is closed and the whole
				// parallel attempt is abandoned.
				if (sources == null || sources.length < workers) {
					closeAll(sources);
					return null;
				}
				List<Future<HistogramResult>> futures = new ArrayList<>(workers);
				NativeCancellationToken workerCancellation = new NativeCancellationToken(cancellation);
				NativeLmdbQuerySource.CursorCancellation cursorOwner =
						NativeLmdbQuerySource.captureCursorCancellation(workerCancellation);
				LongHistogram[] locals = new LongHistogram[workers];
				LongHistogram merged = null;
				Throwable workerFailure = null;
				try {
					merged = new LongHistogram(source, cancellation);
					// The merged histogram's workspace reservation grows with the worker count,
					// the number of split ranges and the size of the predicate catalog.
					merged.counts.reserveWorkspace(
							1024L + 512L * (long) workers + 128L * ((long) splits.length + 1L)
									+ (adjacencyPredicates == null
											? 0L
											: 16L + (long) adjacencyPredicates.length * 8L));
					int ranges = splits.length + 1;
					ConcurrentLinkedQueue<RangeWork> queue = new ConcurrentLinkedQueue<>();
					// Adjacency queue example with 40 splits: boundary (0,1), dense stripes
					// (1,17), (17,33) and (33,40), then boundary (40,41), covering all 41 ranges
					// exactly once.
					if (adjacency) {
						queue.add(new RangeWork(0, 1, false));
						for (int first = 1; first < splits.length; first += ADJACENCY_STRIPE_RANGES) {
							queue.add(new RangeWork(first,
									Math.min(splits.length, first + ADJACENCY_STRIPE_RANGES), true));
						}
						queue.add(new RangeWork(splits.length, ranges, false));
					} else {
						// Prefix-run mode queues one item per range, so faster workers simply take
						// more ranges.
						for (int i = 0; i < ranges; i++) {
							queue.add(new RangeWork(i, i + 1, false));
						}
					}
					NativeExecutionPhaseEvent.Identity phaseIdentity =
							NativeExecutionPhaseEvent.captureIdentity(source);
					for (int w = 0; w < workers; w++) {
						NativeLmdbQuerySource workerSource = sources[w];
						LongHistogram local = new LongHistogram(workerSource, workerCancellation);
						locals[w] = local;
						boolean adjacencyWorker = adjacency;
						long[] workerPredicates = adjacencyPredicates;
						if (adjacencyWorker && workerPredicates != null) {
							local.counts.reserveWorkspace(Math.multiplyExact(4096L, workerPredicates.length));
						}
						// Captured on the submitting thread and activated inside the task, so the
						// worker runs under the caller's execution context.
						NativeExecutionContext.WorkerContext replayContext =
								NativeExecutionContext.captureWorkerContext();
						futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
							long roots = 0L;
							long denseRangeCount = 0L;
							long fallbackRangeCount = 0L;
							try (QueryExecutionContext.Activation replayScope = replayContext.activate();
									NativeExecutionPhaseEvent.Span scan =
											NativeExecutionPhaseEvent.startDetached("scan", phaseIdentity)) {
								NativeLmdbQuerySource.CursorCancellation cursorCancellation =
										cursorOwner.forWorker();
								// A null collector, caused by no predicate catalog or an
								// unsupported plane, sends every adjacency item through the
								// per-range fallback below.
								try (DenseAdjacencyRangeCollector dense = adjacencyWorker
										? DenseAdjacencyRangeCollector.open(workerSource, workerPredicates,
												workerCancellation, local.counts, cursorCancellation)
										: null) {
									RangeWork work;
									// Workers drain the shared queue until it is empty, so load
									// balances without fixed assignment.
									while ((work = queue.poll()) != null) {
										workerCancellation.check();
										if (adjacencyWorker) {
											long denseRoots = -1L;
											if (dense != null) {
												if (work.dense) {
													denseRoots = dense.collectStripe(splits, work.firstRange,
															work.endRange, local);
												} else if (work.firstRange == 0) {
													denseRoots = dense.collectBoundary(true, splits[0][0],
															local);
												} else if (work.firstRange == splits.length) {
													denseRoots = dense.collectBoundary(false,
															splits[splits.length - 1][0], local);
												}
											}
											// A negative result means the dense collector declined
											// the item before merging anything, so the fallback
											// can recount the same ranges without double counting.
											if (denseRoots >= 0L) {
												roots += denseRoots;
												denseRangeCount++;
												continue;
											}
											// Fallback visits each range of the item with a
											// bounded root-domain cursor, using the first element
											// of each split key as the root bound.
											for (int range = work.firstRange; range < work.endRange; range++) {
												long[] lo = range == 0 ? null : splits[range - 1];
												long[] hi = range == splits.length ? null : splits[range];
												roots += collectAdjacencyRange(workerSource, lo, hi, local,
														cursorCancellation);
												fallbackRangeCount++;
											}
										} else {
											int range = work.firstRange;
											long[] lo = range == 0 ? null : splits[range - 1];
											long[] hi = range == splits.length ? null : splits[range];
											collectRange(workerSource, lo, hi, local, cursorCancellation);
										}
									}
								}
								scan.complete();
							} catch (IOException | RuntimeException | Error workerError) {
								// Cancels the shared worker token so sibling workers stop early,
								// then rethrows for the awaiting thread.
								workerCancellation.requestCancellation();
								throw workerError;
							}
							return new HistogramResult(local, roots, denseRangeCount, fallbackRangeCount);
						}));
					}
					long adjacencyRoots = 0L;
					long denseRanges = 0L;
					long fallbackRanges = 0L;
					// Results are awaited in submission order; the first failing future surfaces
					// through await while the others keep running until the drain in finally.
					for (Future<HistogramResult> future : futures) {
						HistogramResult result = NativeStructuralWorkers.await(future, workerCancellation);
						adjacencyRoots += result.adjacencyRoots;
						denseRanges += result.denseRanges;
						fallbackRanges += result.fallbackRanges;
						merged.mergeFrom(result.histogram);
					}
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
							// Morsels are all completed work units: dense items plus individual
							// fallback ranges.
							telemetry.morsels(Math.addExact(denseRanges, fallbackRanges));
							telemetry.setKernel(denseRanges > 0L ? "DENSE_MASK+UNSIGNED_MERGE"
									: "UNSIGNED_MERGE");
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
					workerFailure = e.getCause() == null ? e : e.getCause();
					NativeStructuralWorkers.rethrow(workerFailure);
					throw new AssertionError("unreachable");
				} catch (RuntimeException | Error failure) {
					workerFailure = failure;
					throw failure;
				} finally {
					Throwable retained = NativeStructuralWorkers.drain(futures, sources, workerCancellation,
							workerFailure);
					for (LongHistogram local : locals) {
						retained = KernelRuntime.closeResource(local, retained);
					}
					if (retained != null) {
						retained = KernelRuntime.closeResource(merged, retained);
					}
					// Rethrows only when closing produced a different failure than the one already
					// propagating, including a close failure on the success path.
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
	 * Bounds come from the first element of each split key; a null bound leaves that side open. A
	 * null cursor is an error here because the preflight already showed the domain exists.
	 */
	private long collectAdjacencyRange(NativeLmdbQuerySource workerSource, long[] lo, long[] hi,
			LongHistogram histogram, NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		try (LmdbAdjacencyRootDomainCursor cursor = LmdbAdjacencyRootDomainCursor.open(workerSource, true,
				lo != null, lo == null ? 0L : lo[0], hi != null, hi == null ? 0L : hi[0], histogram.cancellation,
				cursorCancellation)) {
			if (cursor == null) {
				throw new QueryEvaluationException(
						"parallel run-count histogram worker could not open its adjacency root domain");
			}
			return collect(cursor, histogram);
		}
	}

	private void collectRange(NativeLmdbQuerySource workerSource, long[] lo, long[] hi,
			LongHistogram histogram, NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		try (LmdbPrefixRunCursor cursor = workerSource.prefixRuns(plan, subj, pred, obj, -1L, true, null,
				cursorCancellation)) {
			if (cursor == null) {
				throw new QueryEvaluationException("parallel run-count histogram worker could not open its cursor");
			}
			// A failed seek means no runs remain at or after the lower split, so this range
			// contributes nothing.
			if (lo != null && !cursor.seekTo(lo)) {
				return;
			}
			if (hi != null) {
				// Makes the upper split exclusive, so adjacent ranges never count the same run
				// twice.
				cursor.stopBefore(hi);
			}
			collect(cursor, histogram);
		}
	}

	/**
	 * Closes every source even if some fail; the first failure is thrown with the later ones
	 * suppressed on it.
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
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				}
			}
		}
		if (failure instanceof Error) {
			throw (Error) failure;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	/**
	 * Half-open span [firstRange, endRange) of range indexes; dense marks an interior stripe for
	 * collectStripe.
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

	/** Counts a contiguous root range without materializing and merging per-root histograms. */
	private static final class DenseAdjacencyRangeCollector implements AutoCloseable {
		private final NativeCancellationToken cancellation;
		private final NativeLmdbQuerySource.NativeProbe probe;
		private final NativeLmdbQuerySource.NativeAdjacency[] planes;
		/**
		 * Per-root sums across all planes, indexed by root value minus the range's lower value.
		 */
		private final long[] degree = new long[DENSE_ROOT_CAPACITY];
		private final NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[] cursors;
		/**
		 * roots and multiplicities are split into one window of STRIPE_PLANE_WINDOW_SIZE entries
		 * per plane, starting at planeIndex times that size.
		 */
		private final long[] roots;
		private final long[] multiplicities;
		/**
		 * Per plane, windowIndexes is the next unread entry and windowSizes the number filled;
		 * equal values mean the window must be refilled.
		 */
		private final int[] windowIndexes;
		private final int[] windowSizes;

		private DenseAdjacencyRangeCollector(NativeLmdbQuerySource.NativeProbe probe,
				NativeLmdbQuerySource.NativeAdjacency[] planes, NativeCancellationToken cancellation) {
			this.cancellation = cancellation;
			this.probe = probe;
			this.planes = planes;
			cursors = new NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor[planes.length];
			roots = new long[Math.multiplyExact(planes.length, STRIPE_PLANE_WINDOW_SIZE)];
			multiplicities = new long[roots.length];
			windowIndexes = new int[planes.length];
			windowSizes = new int[planes.length];
		}

		/**
		 * Returns null, with all planes and the probe closed, when there is no catalog or any
		 * predicate's plane cannot enumerate keys or cannot guarantee that every key has a
		 * non-empty run.
		 */
		static DenseAdjacencyRangeCollector open(NativeLmdbQuerySource source, long[] predicates,
				NativeCancellationToken cancellation, NativeStructuralCounts counts,
				NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
			cancellation.check();
			if (predicates == null) {
				return null;
			}
			// The reservation scales with the number of predicates, one plane being opened per
			// predicate.
			counts.reserveWorkspace(
					263_168L + Math.multiplyExact((long) predicates.length, 1_152L));
			NativeLmdbQuerySource.NativeProbe probe = source.newProbe(cursorCancellation);
			NativeLmdbQuerySource.NativeAdjacency[] planes =
					new NativeLmdbQuerySource.NativeAdjacency[predicates.length];
			int opened = 0;
			try {
				for (long predicate : predicates) {
					cancellation.poll(opened);
					NativeLmdbQuerySource.NativeAdjacency plane = probe.adjacency(predicate, true);
					if (plane == null || !plane.supportsKeyEnumeration() || !plane.keysImplyNonEmptyRuns()) {
						if (plane != null) {
							plane.close();
						}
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
		 * The first boundary covers the smallest root in any plane up to splitRoot; the last
		 * covers splitRoot through the largest root. Returns the number of roots counted, 0 for an
		 * empty range, or -1 to send the caller to the fallback.
		 */
		long collectBoundary(boolean first, long splitRoot, LongHistogram histogram) {
			long lowerRoot;
			long upperRoot;
			if (first) {
				lowerRoot = extremeRoot(true);
				upperRoot = splitRoot;
			} else {
				lowerRoot = splitRoot;
				long maximumRoot = extremeRoot(false);
				long maximumValue = ValueIds.getValue(maximumRoot);
				// At this sentinel value, adding one cannot produce an exclusive upper id, so the
				// boundary is declined.
				if (maximumValue == 72_057_594_037_927_935L) {
					return -1L;
				}
				upperRoot = ValueIds.createId(ValueIds.getIdType(maximumRoot), maximumValue + 1L);
			}
			// A zero root means every plane is empty.
			if (lowerRoot == 0L || upperRoot == 0L || Long.compareUnsigned(lowerRoot, upperRoot) >= 0) {
				return 0L;
			}
			int idType = ValueIds.getIdType(lowerRoot);
			if (ValueIds.getIdType(upperRoot) != idType) {
				return -1L;
			}
			long lowerValue = ValueIds.getValue(lowerRoot);
			long upperValue = ValueIds.getValue(upperRoot);
			// The unsigned id order disagrees with the order of the extracted values, so counting
			// by value offset cannot be used.
			if (upperValue <= lowerValue) {
				return -1L;
			}
			// Window state is reset because a new set of cursors is opened for this key range.
			Arrays.fill(windowIndexes, 0);
			Arrays.fill(windowSizes, 0);
			int opened = 0;
			try {
				for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
					NativeLmdbQuerySource.NativeAdjacency plane = planes[planeIndex];
					long from = plane.lowerBoundKeyOrdinal(lowerRoot);
					long to = plane.lowerBoundKeyOrdinal(upperRoot);
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor =
							plane.openKeyRunCursor(from, to);
					if (cursor == null) {
						return -1L;
					}
					cursors[opened++] = cursor;
				}
				try (LongHistogram boundaryHistogram =
						new LongHistogram(histogram.source, histogram.cancellation)) {
					long rootCount = 0L;
					// Sweeps the range in chunks of degree.length values. Example: values 100 to
					// 70000 become chunks [100,32868), [32868,65636) and [65636,70000).
					for (long fromValue = lowerValue; fromValue < upperValue; ) {
						histogram.cancellation.check();
						long toValue = Math.min(upperValue, fromValue + degree.length);
						long rangeLower = ValueIds.createId(idType, fromValue);
						long rangeUpper = ValueIds.createId(idType, toValue);
						long rangeRoots = collectOpenRange(rangeLower, rangeUpper, boundaryHistogram);
						if (rangeRoots < 0L) {
							return -1L;
						}
						rootCount += rangeRoots;
						fromValue = toValue;
					}
					// Boundary counts are merged only after every chunk succeeds, so a -1 leaves
					// the worker histogram untouched.
					histogram.mergeFrom(boundaryHistogram);
					return rootCount;
				}
			} finally {
				closeCursors(opened);
			}
		}

		/**
		 * Compares plane keys as unsigned ids and returns 0 when no plane has a key.
		 */
		private long extremeRoot(boolean minimum) {
			long extreme = 0L;
			boolean found = false;
			for (NativeLmdbQuerySource.NativeAdjacency plane : planes) {
				long count = plane.keyCount();
				if (count > 0L) {
					long candidate = plane.keyAt(minimum ? 0L : count - 1L);
					if (!found || (minimum
							? Long.compareUnsigned(candidate, extreme) < 0
							: Long.compareUnsigned(candidate, extreme) > 0)) {
						extreme = candidate;
						found = true;
					}
				}
			}
			return found ? extreme : 0L;
		}

		/**
		 * Validates every range before opening cursors: a stripe must lie strictly inside the
		 * splits, and each range must keep one id type and span between 1 and degree.length
		 * values; otherwise returns -1 without side effects.
		 */
		long collectStripe(long[][] splits, int firstRange, int endRange, LongHistogram histogram) {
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
			// The cursors span the whole stripe from its first lower split to its last upper
			// split, and successive collectOpenRange calls consume them in order.
			long lowerRoot = splits[firstRange - 1][0];
			long upperRoot = splits[endRange - 1][0];
			Arrays.fill(windowIndexes, 0);
			Arrays.fill(windowSizes, 0);
			int opened = 0;
			try {
				for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
					NativeLmdbQuerySource.NativeAdjacency plane = planes[planeIndex];
					long from = plane.lowerBoundKeyOrdinal(lowerRoot);
					long to = plane.lowerBoundKeyOrdinal(upperRoot);
					NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor =
							plane.openKeyRunCursor(from, to);
					if (cursor == null) {
						return -1L;
					}
					cursors[opened++] = cursor;
				}
				try (LongHistogram stripeHistogram = new LongHistogram(histogram.source, histogram.cancellation)) {
					long rootCount = 0L;
					for (int range = firstRange; range < endRange; range++) {
						histogram.cancellation.poll(range - firstRange);
						long rangeRoots =
								collectOpenRange(splits[range - 1][0], splits[range][0], stripeHistogram);
						if (rangeRoots < 0L) {
							return -1L;
						}
						rootCount += rangeRoots;
					}
					// As with boundaries, the stripe histogram is merged only after every range
					// succeeds.
					histogram.mergeFrom(stripeHistogram);
					return rootCount;
				}
			} finally {
				closeCursors(opened);
			}
		}

		/**
		 * Precondition: the span fits in degree, which callers ensure. Each plane's cursor is read
		 * up to upperRoot; an entry at or beyond it stays in the window for the next range, which
		 * is why windows are not reset between ranges.
		 */
		private long collectOpenRange(long lowerRoot, long upperRoot, LongHistogram histogram) {
			int idType = ValueIds.getIdType(lowerRoot);
			long lowerValue = ValueIds.getValue(lowerRoot);
			long spanLong = ValueIds.getValue(upperRoot) - lowerValue;
			int span = (int) spanLong;
			Arrays.fill(degree, 0, span, 0L);
			for (int planeIndex = 0; planeIndex < planes.length; planeIndex++) {
				int base = planeIndex * STRIPE_PLANE_WINDOW_SIZE;
				while (true) {
					histogram.cancellation.poll(windowIndexes[planeIndex]);
					if (windowIndexes[planeIndex] == windowSizes[planeIndex]) {
						windowSizes[planeIndex] = cursors[planeIndex].fillRootCounts(
								roots, base, multiplicities, base, STRIPE_PLANE_WINDOW_SIZE);
						windowIndexes[planeIndex] = 0;
						if (windowSizes[planeIndex] == 0) {
							break;
						}
					}
					int slot = base + windowIndexes[planeIndex];
					long root = roots[slot];
					// Stops this plane without consuming the entry, leaving it for the following
					// range.
					if (Long.compareUnsigned(root, upperRoot) >= 0) {
						break;
					}
					windowIndexes[planeIndex]++;
					if (ValueIds.getIdType(root) != idType) {
						return -1L;
					}
					// Example: root at offset 5 with multiplicity 2 in one plane and 1 in another
					// gives degree[5] = 3, so bucket 3 gains one root.
					long offset = ValueIds.getValue(root) - lowerValue;
					if (offset < 0L || offset >= spanLong) {
						return -1L;
					}
					degree[(int) offset] = Math.addExact(degree[(int) offset], multiplicities[slot]);
				}
			}
			long rootCount = 0L;
			// Only roots with a non-zero total are counted, since roots absent from every plane
			// leave their slot at zero.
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
		 * Closes the first count cursors and clears each slot even when a close fails, then throws
		 * the first failure with later ones suppressed.
		 */
		private void closeCursors(int count) {
			Throwable failure = null;
			for (int i = 0; i < count; i++) {
				try {
					cursors[i].close();
				} catch (RuntimeException | Error problem) {
					if (failure == null) {
						failure = problem;
					} else if (failure != problem) {
						failure.addSuppressed(problem);
					}
				} finally {
					cursors[i] = null;
				}
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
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
				if (failure == null) {
					failure = problem;
				} else if (failure != problem) {
					failure.addSuppressed(problem);
				}
			}
			if (failure instanceof Error) {
				throw (Error) failure;
			}
			if (failure != null) {
				throw (RuntimeException) failure;
			}
		}

		/**
		 * Closes only the first count slots, skipping empty ones.
		 */
		private static void closePlanes(NativeLmdbQuerySource.NativeAdjacency[] planes, int count) {
			for (int i = 0; i < count; i++) {
				if (planes[i] != null) {
					planes[i].close();
				}
			}
		}
	}

	/**
	 * One worker's output: its local histogram plus how many roots it visited and how many dense
	 * items and fallback ranges it handled.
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
	 * Bucket key is the multiplicity and bucket value is how many groups have it, held in a native
	 * structural-count table that must be closed.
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

		/**
		 * Each call records one more group whose size is key.
		 */
		void increment(long key) {
			counts.add(key, 1L);
		}

		/**
		 * Adds the other histogram's bucket counts into this one.
		 */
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
