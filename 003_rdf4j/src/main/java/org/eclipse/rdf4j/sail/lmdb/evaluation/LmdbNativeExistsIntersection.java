/*
 * Counts how many values occur both in one field of an outer quad pattern and in one field of an
 * exists pattern, and returns that count as a single-binding result under the aggregate name.
 * evaluate tries several strategies in a fixed order: it declines early when the node-domain IR
 * path can answer, then tries a domain synopsis, a parallel range-split merge, a sequential
 * adjacency root-domain merge, and finally a sequential leapfrog merge of two prefix-run cursors.
 * prepare and nodeDomainIrWork run the same eligibility checks and probe calls ahead of
 * evaluation. The static atomic counters are shared by every instance and record which strategy
 * answered and how much it visited.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.http.client.QueryExecutionContext;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

@Experimental
final class LmdbNativeExistsIntersection {
	/**
	 * Read through Long.getLong on every parallel attempt, so changing the system property affects
	 * later queries; a value of zero or less turns off the size gate.
	 */
	static final String PARALLEL_MIN_ESTIMATE_PROPERTY = "rdf4j.lmdb.existsIntersection.parallelMinEstimate";
	static final long DEFAULT_PARALLEL_MIN_ESTIMATE = 500_000L;
	/**
	 * Process-wide counters shared by all instances; resetMetrics zeroes each one separately, so
	 * readers running at the same time can see a mix of old and new values.
	 */
	static final AtomicLong PLANNED = new AtomicLong();
	static final AtomicLong OPENED = new AtomicLong();
	static final AtomicLong MATCHED = new AtomicLong();
	static final AtomicLong PARALLEL_RUNS = new AtomicLong();
	static final AtomicLong ADJACENCY_ROOT_INTERSECTIONS = new AtomicLong();
	static final AtomicLong ADJACENCY_ROOTS_VISITED = new AtomicLong();
	static final AtomicLong PARALLEL_ADJACENCY_INTERSECTIONS = new AtomicLong();
	static final AtomicLong DOMAIN_SYNOPSIS_INTERSECTIONS = new AtomicLong();
	static final AtomicLong DOMAIN_SYNOPSIS_STREAMING_INTERSECTIONS = new AtomicLong();
	static final AtomicLong DOMAIN_PRESENCE_INTERSECTIONS = new AtomicLong();
	static final AtomicLong DOMAIN_SYNOPSIS_EVALUATION_NANOS = new AtomicLong();
	static final AtomicLong DOMAIN_SYNOPSIS_PREPARATIONS = new AtomicLong();

	final PatternPlan outerPattern;
	final LmdbPrefixRunPlan outerPlan;
	/**
	 * Index into a cursor's quad array; a value of 0 is treated as subject-based by every
	 * strategy, and rootDomainsEligible accepts only 0 or 2.
	 */
	final int outerField;
	final LmdbPrefixRunPlan existsPlan;
	final int existsField;
	/**
	 * Constant ids passed unchanged to prefixRuns for the exists side; the root-domain strategies
	 * require all four to be -1L.
	 */
	final long existsSubj;
	final long existsPred;
	final long existsObj;
	final long existsContext;
	final String aggregateName;

	LmdbNativeExistsIntersection(PatternPlan outerPattern, LmdbPrefixRunPlan outerPlan, int outerField,
			LmdbPrefixRunPlan existsPlan, int existsField, long existsSubj, long existsPred, long existsObj,
			long existsContext, String aggregateName) {
		this.outerPattern = outerPattern;
		this.outerPlan = outerPlan;
		this.outerField = outerField;
		this.existsPlan = existsPlan;
		this.existsField = existsField;
		this.existsSubj = existsSubj;
		this.existsPred = existsPred;
		this.existsObj = existsObj;
		this.existsContext = existsContext;
		this.aggregateName = aggregateName;
		PLANNED.incrementAndGet();
	}

	static void resetMetrics() {
		PLANNED.set(0);
		OPENED.set(0);
		MATCHED.set(0);
		PARALLEL_RUNS.set(0);
		ADJACENCY_ROOT_INTERSECTIONS.set(0);
		ADJACENCY_ROOTS_VISITED.set(0);
		PARALLEL_ADJACENCY_INTERSECTIONS.set(0);
		DOMAIN_SYNOPSIS_INTERSECTIONS.set(0);
		DOMAIN_SYNOPSIS_STREAMING_INTERSECTIONS.set(0);
		DOMAIN_PRESENCE_INTERSECTIONS.set(0);
		DOMAIN_SYNOPSIS_EVALUATION_NANOS.set(0);
		DOMAIN_SYNOPSIS_PREPARATIONS.set(0);
	}

	/**
	 * Runs the same probe calls as tryDomainSynopsisCount and discards their results; returns
	 * without probing when the outer pattern has a slot bound at run time or the root domains are
	 * not eligible.
	 */
	void prepare(NativeLmdbQuerySource source, RowState row) {
		if (this.outerPattern.hasRuntimeBoundSlot(row)) {
			return;
		}
		long outerSubj = this.outerPattern.s.lookup(row.slots);
		long outerPred = this.outerPattern.p.lookup(row.slots);
		long outerObj = this.outerPattern.o.lookup(row.slots);
		long outerContext = this.outerPattern.c.lookup(row.slots);
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return;
		}
		boolean outerBySubject = this.outerField == 0;
		boolean existsBySubject = this.existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source
				.newProbe(NativeLmdbQuerySource.captureCursorCancellation(row.cancellation))) {
			// When both sides read the same position a single synopsis is probed; otherwise the
			// incoming synopsis (false) and the outgoing presence (true) are probed, mirroring the
			// mixed case of tryDomainSynopsisCount.
			if (outerBySubject == existsBySubject) {
				probe.nodeDomainSynopsis(outerBySubject);
			} else {
				probe.nodeDomainSynopsis(false);
				probe.nodeDomainPresence(true);
			}
			DOMAIN_SYNOPSIS_PREPARATIONS.incrementAndGet();
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Reports UNKNOWN when a strategy preview is active, a slot is bound at run time, the domains
	 * are not eligible, or the probe returns no intersection; otherwise returns the intersection's
	 * estimated work as an exact figure.
	 */
	LmdbNativeWork nodeDomainIrWork(NativeLmdbQuerySource source, RowState row) {
		if (LmdbNativeStrategyPreview.active()) {
			return LmdbNativeWork.UNKNOWN;
		}
		if (this.outerPattern.hasRuntimeBoundSlot(row)) {
			return LmdbNativeWork.UNKNOWN;
		}
		long outerSubj = this.outerPattern.s.lookup(row.slots);
		long outerPred = this.outerPattern.p.lookup(row.slots);
		long outerObj = this.outerPattern.o.lookup(row.slots);
		long outerContext = this.outerPattern.c.lookup(row.slots);
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return LmdbNativeWork.UNKNOWN;
		}
		boolean outerBySubject = this.outerField == 0;
		boolean existsBySubject = this.existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source
				.newProbe(NativeLmdbQuerySource.captureCursorCancellation(row.cancellation))) {
			NativeLmdbQuerySource.NodeDomainIntersection intersection = probe.nodeDomainIntersection(outerBySubject,
					existsBySubject);
			return intersection == null ? LmdbNativeWork.UNKNOWN
					: LmdbNativeWork.exact(intersection.estimatedWork());
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Returns null to decline the row and leave it to other evaluation; a non-null result is
	 * always a one-element list.
	 */
	List<BindingSet> evaluate(NativeLmdbQuerySource source, RowState row) {
		if (this.outerPattern.hasRuntimeBoundSlot(row)) {
			return null;
		}
		long outerSubj = this.outerPattern.s.lookup(row.slots);
		long outerPred = this.outerPattern.p.lookup(row.slots);
		long outerObj = this.outerPattern.o.lookup(row.slots);
		long outerContext = this.outerPattern.c.lookup(row.slots);
		NativeLmdbQuerySource.CursorCancellation cursorCancellation = row.cursorCancellation();
		// Declines when the node-domain IR can serve this intersection, so that path computes the
		// count rather than this one.
		if (nodeDomainIrCanServe(source, outerSubj, outerPred, outerObj, outerContext, cursorCancellation)) {
			return null;
		}
		// The timing covers the whole synopsis attempt, including attempts that return null.
		long synopsisStarted = System.nanoTime();
		RootIntersectionResult synopsis = tryDomainSynopsisCount(source, outerSubj, outerPred, outerObj, outerContext,
				cursorCancellation);
		DOMAIN_SYNOPSIS_EVALUATION_NANOS.addAndGet(System.nanoTime() - synopsisStarted);
		// A null count means no strategy has answered yet; each later block runs only while it
		// stays null.
		Long count = null;
		if (synopsis != null) {
			OPENED.incrementAndGet();
			DOMAIN_SYNOPSIS_INTERSECTIONS.incrementAndGet();
			ADJACENCY_ROOTS_VISITED.addAndGet(synopsis.rootsVisited);
			count = synopsis.count;
		}
		if (count == null) {
			count = tryParallelCount(source, outerSubj, outerPred, outerObj, outerContext, row.cancellation);
		}
		if (count == null) {
			RootIntersectionResult adjacency = tryAdjacencyCount(source, outerSubj, outerPred, outerObj, outerContext,
					row.cancellation, cursorCancellation);
			if (adjacency != null) {
				OPENED.incrementAndGet();
				ADJACENCY_ROOT_INTERSECTIONS.incrementAndGet();
				ADJACENCY_ROOTS_VISITED.addAndGet(adjacency.rootsVisited);
				count = adjacency.count;
			}
		}
		// Last resort with Long.MAX_VALUE as the exclusive bound, so merge runs until either
		// cursor runs out.
		if (count == null) {
			try (
					LmdbPrefixRunCursor outer = source.prefixRuns(this.outerPlan, outerSubj, outerPred, outerObj,
							outerContext, false, null, cursorCancellation);
					LmdbPrefixRunCursor exists = source.prefixRuns(this.existsPlan, this.existsSubj, this.existsPred,
							this.existsObj, this.existsContext, false, null, cursorCancellation)) {
				// A missing cursor declines the row rather than reporting a zero count.
				if (outer == null || exists == null) {
					return null;
				}
				OPENED.incrementAndGet();
				count = merge(outer, exists, Long.MAX_VALUE);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		// The count becomes an integer literal, for example a count of 3 binds the aggregate name
		// to the literal 3.
		MATCHED.addAndGet(count);
		QueryBindingSet result = new QueryBindingSet(1);
		result.addBinding(this.aggregateName,
				SimpleValueFactory.getInstance().createLiteral(BigInteger.valueOf(count)));
		return List.of(result);
	}

	/**
	 * Returns false when neither Janino codegen nor the kernel interpreter is enabled, or when the
	 * root domains are not eligible; otherwise it is true only if the probe yields an
	 * intersection.
	 */
	private boolean nodeDomainIrCanServe(NativeLmdbQuerySource source, long outerSubj, long outerPred, long outerObj,
			long outerContext, NativeLmdbQuerySource.CursorCancellation cursorCancellation) {
		if (!LmdbNativeJaninoCodegen.enabled() && !LmdbNativeKernelInterpreter.enabled()
				|| !rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return false;
		}
		boolean outerBySubject = this.outerField == 0;
		boolean existsBySubject = this.existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe(cursorCancellation)) {
			return probe.nodeDomainIntersection(outerBySubject, existsBySubject) != null;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Returns null whenever the synopsis cannot give an exact answer, so evaluate falls through to
	 * the parallel strategy.
	 */
	private RootIntersectionResult tryDomainSynopsisCount(NativeLmdbQuerySource source, long outerSubj,
			long outerPred, long outerObj, long outerContext,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) {
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return null;
		}
		boolean outerBySubject = this.outerField == 0;
		boolean existsBySubject = this.existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe(cursorCancellation)) {
			// Both sides read the same position, so the synopsis cardinality is the intersection size.
			if (outerBySubject == existsBySubject) {
				NativeLmdbQuerySource.NodeDomainSynopsis domain = probe.nodeDomainSynopsis(outerBySubject);
				return domain == null
						? null
						: new RootIntersectionResult(domain.cardinality(), 0);
			}
			// Mixed positions: the incoming synopsis of the field-2 side is intersected with the
			// outgoing presence of the field-0 side.
			NativeLmdbQuerySource.NodeDomainSynopsis incoming = probe.nodeDomainSynopsis(false);
			NativeLmdbQuerySource.NodeDomainPresence outgoing = probe.nodeDomainPresence(true);
			if (incoming == null || outgoing == null) {
				return null;
			}
			long count = incoming.intersectionCardinality(outgoing);
			// A negative cardinality means the intersection could not be computed, so the next
			// strategy is tried.
			if (count < 0) {
				return null;
			}
			DOMAIN_PRESENCE_INTERSECTIONS.incrementAndGet();
			return new RootIntersectionResult(count, 0);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Opens both root domains over the full range; openDomain turns 0 and Long.MAX_VALUE into no
	 * lower and no upper bound.
	 */
	private RootIntersectionResult tryAdjacencyCount(NativeLmdbQuerySource source, long outerSubj, long outerPred,
			long outerObj, long outerContext, NativeCancellationToken cancellation,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) {
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return null;
		}
		try (LmdbAdjacencyRootDomainCursor outer = openDomain(source, this.outerField, 0, Long.MAX_VALUE, cancellation,
				cursorCancellation);
				LmdbAdjacencyRootDomainCursor exists = openDomain(source, this.existsField, 0, Long.MAX_VALUE,
						cancellation, cursorCancellation)) {
			if (outer == null || exists == null) {
				return null;
			}
			return merge(outer, exists);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * True only when every outer and exists constant is -1L, neither plan has a key range,
	 * accepted-context filter or named-contexts-only restriction, and both fields are 0 or 2.
	 */
	private boolean rootDomainsEligible(long outerSubj, long outerPred, long outerObj, long outerContext) {
		return outerSubj == -1L && outerPred == -1L && outerObj == -1L
				&& outerContext == -1L && this.existsSubj == -1L
				&& this.existsPred == -1L && this.existsObj == -1L
				&& this.existsContext == -1L && !this.outerPlan.hasKeyRange()
				&& !this.existsPlan.hasKeyRange() && this.outerPlan.acceptedContexts() == null
				&& this.existsPlan.acceptedContexts() == null && !this.outerPlan.namedContextsOnly()
				&& !this.existsPlan.namedContextsOnly()
				&& (this.outerField == 0 || this.outerField == 2)
				&& (this.existsField == 0 || this.existsField == 2);
	}

	/**
	 * Opens both unbounded root-domain cursors only to check that they exist, closing them at
	 * once; decides which merge the parallel workers use.
	 */
	private boolean adjacencyAvailable(NativeLmdbQuerySource source) {
		try (LmdbAdjacencyRootDomainCursor outer = LmdbAdjacencyRootDomainCursor.open(source,
				this.outerField == 0);
				LmdbAdjacencyRootDomainCursor exists = LmdbAdjacencyRootDomainCursor.open(source,
						this.existsField == 0)) {
			return outer != null && exists != null;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Returns null to decline when the estimate gate, worker count, reservation, split values or
	 * parallel sources are insufficient; the adjacency check runs before the size gate.
	 */
	private Long tryParallelCount(NativeLmdbQuerySource source, long outerSubj, long outerPred, long outerObj,
			long outerContext, NativeCancellationToken cancellation) {
		boolean adjacency = false;
		if (rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			adjacency = adjacencyAvailable(source);
		}
		long threshold = Long.getLong(PARALLEL_MIN_ESTIMATE_PROPERTY, DEFAULT_PARALLEL_MIN_ESTIMATE);
		// With the default of 500000, an outer static estimate of 200000 or a non-finite estimate
		// declines; a threshold of 0 skips this check entirely.
		if (threshold > 0
				&& (!Double.isFinite(this.outerPattern.staticEstimate) || this.outerPattern.staticEstimate < threshold)) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(false, desiredWorkers)) {
			// Fewer than two granted workers would give no parallelism, so the sequential
			// strategies take over.
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			long[][] splitTuples = source.prefixRunSplitValues(this.outerPlan, outerSubj, outerPred, outerObj,
					outerContext, reservation.grantedWorkers(), this.outerPlan.prefixLength());
			if (splitTuples == null || splitTuples.length == 0) {
				return null;
			}
			// Only the last prefix position is used as the split key, and consecutive values are
			// kept only when strictly increasing under unsigned comparison.
			int streamedPosition = this.outerPlan.prefixLength() - 1;
			long[] splits = new long[splitTuples.length];
			int uniqueSplits = 0;
			for (long[] tuple : splitTuples) {
				long value = tuple[streamedPosition];
				if (uniqueSplits == 0 || Long.compareUnsigned(splits[uniqueSplits - 1], value) < 0) {
					splits[uniqueSplits++] = value;
				}
			}
			// For split values 10, 10 and 40 the splits become [10, 40], giving three ranges:
			// [0,10), [10,40) and [40, Long.MAX_VALUE).
			splits = uniqueSplits == splits.length ? splits : Arrays.copyOf(splits, uniqueSplits);
			// One parallel source per range is needed; with fewer, the opened ones are closed and
			// the row falls back.
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(splits.length + 1);
			if (sources == null || sources.length < splits.length + 1) {
				closeAll(sources);
				return null;
			}
			List<Future<RootIntersectionResult>> futures = new ArrayList<>(splits.length + 1);
			// Built from the row's token and cancelled when waiting is interrupted or a worker
			// fails, so the remaining workers stop early.
			NativeCancellationToken workerCancellation = new NativeCancellationToken(cancellation);
			try {
				int ranges = splits.length + 1;
				NativeLmdbQuerySource.CursorCancellation workerOwner = NativeLmdbQuerySource
						.captureCursorCancellation(workerCancellation);
				for (int i = 0; i < ranges; i++) {
					long lo = i == 0 ? 0 : splits[i - 1];
					long hi = i == splits.length ? Long.MAX_VALUE : splits[i];
					NativeLmdbQuerySource workerSource = sources[i];
					// The loop values are copied into effectively final locals for the lambda, and
					// the execution context is captured on the submitting thread so each worker
					// can activate it.
					boolean adjacencyWorker = adjacency;
					NativeExecutionContext.WorkerContext replayContext = NativeExecutionContext.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						try (QueryExecutionContext.Activation replayScope = replayContext.activate()) {
							NativeLmdbQuerySource.CursorCancellation scanCancellation = workerOwner.forWorker();
							return adjacencyWorker
									? mergeAdjacencyRange(workerSource, lo, hi, workerCancellation, scanCancellation)
									: new RootIntersectionResult(mergeRange(workerSource, outerSubj, outerPred,
											outerObj, outerContext, lo, hi, scanCancellation), 0L);
						}
					}));
				}
				// Results are read in submission order; future.get rethrows the first failed
				// worker's exception through the catch blocks below.
				long total = 0;
				long rootsVisited = 0;
				for (Future<RootIntersectionResult> future : futures) {
					RootIntersectionResult result = future.get();
					total += result.count;
					rootsVisited += result.rootsVisited;
				}
				OPENED.incrementAndGet();
				if (adjacency) {
					ADJACENCY_ROOT_INTERSECTIONS.incrementAndGet();
					ADJACENCY_ROOTS_VISITED.addAndGet(rootsVisited);
					PARALLEL_ADJACENCY_INTERSECTIONS.incrementAndGet();
				}
				PARALLEL_RUNS.incrementAndGet();
				return total;
			} catch (InterruptedException e) {
				workerCancellation.requestCancellation();
				Thread.currentThread().interrupt();
				throw new QueryEvaluationException(e);
			} catch (ExecutionException e) {
				workerCancellation.requestCancellation();
				if (e.getCause() instanceof Error) {
					throw (Error) e.getCause();
				}
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new QueryEvaluationException(e.getCause());
			} finally {
				// Sources are closed only after every submitted worker has finished.
				awaitAll(futures);
				closeAll(sources);
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Waits for every future, ignoring their failures and cancellations; an interrupt is recorded
	 * and the wait retried, then the interrupt flag is restored once all futures are done.
	 */
	private static void awaitAll(List<? extends Future<?>> futures) {
		boolean interrupted = false;
		for (Future<?> future : futures) {
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException | CancellationException e) {
					break;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Inside a worker a cursor that cannot open is an error rather than a decline, because the run
	 * has already been split and partial counts cannot be combined.
	 */
	private RootIntersectionResult mergeAdjacencyRange(NativeLmdbQuerySource workerSource, long lo, long hiExclusive,
			NativeCancellationToken cancellation, NativeLmdbQuerySource.CursorCancellation cursorCancellation)
			throws IOException {
		try (
				LmdbAdjacencyRootDomainCursor outer = openDomain(workerSource, this.outerField, lo, hiExclusive,
						cancellation, cursorCancellation);
				LmdbAdjacencyRootDomainCursor exists = openDomain(workerSource, this.existsField, lo, hiExclusive,
						cancellation, cursorCancellation)) {
			if (outer == null || exists == null) {
				throw new QueryEvaluationException(
						"parallel exists-intersection worker could not open adjacency root domains");
			}
			return merge(outer, exists);
		}
	}

	/**
	 * A lower bound of 0 and an upper bound of Long.MAX_VALUE mean unbounded, so the full-range
	 * call in tryAdjacencyCount opens both domains without bounds.
	 */
	private static LmdbAdjacencyRootDomainCursor openDomain(NativeLmdbQuerySource source, int field, long lo,
			long hi, NativeCancellationToken cancellation,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		return LmdbAdjacencyRootDomainCursor.open(source, field == 0, lo != 0, lo, hi != Long.MAX_VALUE, hi,
				cancellation, cursorCancellation);
	}

	/**
	 * Sorted merge under unsigned comparison; rootsVisited counts each successful advance. For
	 * outer roots 1,3,5 and exists roots 3,4,5 the count is 2 and rootsVisited is 6.
	 */
	private static RootIntersectionResult merge(LmdbAdjacencyRootDomainCursor outer,
			LmdbAdjacencyRootDomainCursor exists) {
		boolean hasOuter = outer.advance();
		boolean hasExists = exists.advance();
		long rootsVisited = (hasOuter ? 1 : 0) + (hasExists ? 1 : 0);
		long count = 0;
		while (hasOuter && hasExists) {
			int comparison = Long.compareUnsigned(outer.root(), exists.root());
			if (comparison == 0) {
				count++;
				hasOuter = outer.advance();
				hasExists = exists.advance();
				rootsVisited += (hasOuter ? 1 : 0) + (hasExists ? 1 : 0);
			} else if (comparison < 0) {
				hasOuter = outer.advance();
				rootsVisited += hasOuter ? 1 : 0;
			} else {
				hasExists = exists.advance();
				rootsVisited += hasExists ? 1 : 0;
			}
		}
		return new RootIntersectionResult(count, rootsVisited);
	}

	/**
	 * Closes every non-null source even if some fail; the first failure is thrown after all
	 * closes, later distinct ones are added to it as suppressed.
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
	 * Both cursors cover the whole pattern; the range is imposed by seeking to lo and by merge
	 * stopping at hiExclusive.
	 */
	private long mergeRange(NativeLmdbQuerySource workerSource, long outerSubj, long outerPred,
			long outerObj, long outerContext, long lo, long hiExclusive,
			NativeLmdbQuerySource.CursorCancellation cursorCancellation) throws IOException {
		try (LmdbPrefixRunCursor outer = workerSource.prefixRuns(this.outerPlan, outerSubj, outerPred, outerObj,
				outerContext, false, null, cursorCancellation);
				LmdbPrefixRunCursor exists = workerSource.prefixRuns(this.existsPlan, this.existsSubj,
						this.existsPred, this.existsObj, this.existsContext, false, null, cursorCancellation)) {
			if (outer == null || exists == null) {
				throw new QueryEvaluationException(
						"parallel exists-intersection worker could not open prefix-run cursors");
			}
			// If either side has nothing at or after lo the range contributes 0; the first range,
			// with lo of 0, skips seeking.
			if (lo > 0 && (!outer.seekTo(lo) || !exists.seekTo(lo))) {
				return 0;
			}
			return merge(outer, exists, hiExclusive);
		}
	}

	/**
	 * Leapfrog merge: the side with the smaller value calls seekTo with the other side's value and
	 * then next to read its new position, counting each value on which both sides agree.
	 */
	private long merge(LmdbPrefixRunCursor outer, LmdbPrefixRunCursor exists, long hiExclusive) throws IOException {
		if (!outer.next() || !exists.next()) {
			return 0;
		}
		long count = 0;
		long outerValue = outer.quad()[this.outerField];
		long existsValue = exists.quad()[this.existsField];
		// Stops once the outer value reaches hiExclusive, so a worker for [10,40) counts only
		// matches from 10 up to 39.
		while (outerValue < hiExclusive) {
			if (outerValue == existsValue) {
				count++;
				if (!outer.next() || !exists.next()) {
					break;
				}
				outerValue = outer.quad()[this.outerField];
				existsValue = exists.quad()[this.existsField];
			} else if (outerValue < existsValue) {
				if (!outer.seekTo(existsValue) || !outer.next()) {
					break;
				}
				outerValue = outer.quad()[this.outerField];
			} else {
				if (!exists.seekTo(outerValue) || !exists.next()) {
					break;
				}
				existsValue = exists.quad()[this.existsField];
			}
		}
		return count;
	}

	/**
	 * count is the intersection size; rootsVisited is nonzero only for adjacency merges and stays
	 * 0 for synopsis and prefix-run results.
	 */
	private static final class RootIntersectionResult {
		final long count;
		final long rootsVisited;

		private RootIntersectionResult(long count, long rootsVisited) {
			this.count = count;
			this.rootsVisited = rootsVisited;
		}
	}
}
