/*
 * Counts how many distinct root-field values (the subject or object position) of an outer pattern
 * also occur in an exists pattern's root field, and returns that count as a single binding under
 * the aggregate name. evaluate tries strategies in a fixed order and falls through while the count
 * is still null: first it declines if the node-domain IR path can serve, then it tries a domain
 * synopsis, a parallel range merge, an adjacency root-domain merge, and finally a sequential
 * prefix-run merge. prepare and nodeDomainIrWork use the same eligibility test and probe calls as
 * the synopsis path. All instances share the static counters, which only record how often each
 * path ran.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.query.BindingSet;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryBindingSet;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

/**
 * Counts the values of the outer pattern's root field that also occur in the exists pattern's root field and binds
 * that count to the aggregate name.
 */
@Experimental
final class LmdbNativeExistsIntersection {

	/**
	 * Read by Long.getLong on every tryParallelCount call, so the value can change between
	 * queries; a value of zero or less turns off the estimate gate.
	 */
	static final String PARALLEL_MIN_ESTIMATE_PROPERTY = "rdf4j.lmdb.existsIntersection.parallelMinEstimate";
	static final long DEFAULT_PARALLEL_MIN_ESTIMATE = 500_000L;

	// Diagnostic counters.
	static final java.util.concurrent.atomic.AtomicLong PLANNED = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * Incremented once for each evaluation that produced a count, whichever strategy produced it.
	 */
	static final java.util.concurrent.atomic.AtomicLong OPENED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong MATCHED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong PARALLEL_RUNS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong ADJACENCY_ROOT_INTERSECTIONS = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * Sums successful cursor advances on both sides of adjacency merges; the synopsis path adds
	 * zero.
	 */
	static final java.util.concurrent.atomic.AtomicLong ADJACENCY_ROOTS_VISITED = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong PARALLEL_ADJACENCY_INTERSECTIONS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong DOMAIN_SYNOPSIS_INTERSECTIONS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong DOMAIN_SYNOPSIS_STREAMING_INTERSECTIONS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong DOMAIN_PRESENCE_INTERSECTIONS = new java.util.concurrent.atomic.AtomicLong();
	/**
	 * Covers the whole tryDomainSynopsisCount call, including attempts that return null.
	 */
	static final java.util.concurrent.atomic.AtomicLong DOMAIN_SYNOPSIS_EVALUATION_NANOS = new java.util.concurrent.atomic.AtomicLong();
	static final java.util.concurrent.atomic.AtomicLong DOMAIN_SYNOPSIS_PREPARATIONS = new java.util.concurrent.atomic.AtomicLong();

	final PatternPlan outerPattern;
	final LmdbPrefixRunPlan outerPlan;
	/**
	 * Quad index of the outer root value; rootDomainsEligible accepts only 0 (subject side, per
	 * outerBySubject) or 2.
	 */
	final int outerField;
	final LmdbPrefixRunPlan existsPlan;
	final int existsField;
	/**
	 * The four exists constants must each equal -1L for rootDomainsEligible to pass; they are also
	 * passed unchanged to every prefix-run cursor.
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
		// Counts constructions, so PLANNED reflects plans built rather than evaluations run.
		PLANNED.incrementAndGet();
	}

	/**
	 * Each counter is cleared separately, so increments from concurrent evaluations can land
	 * between the individual sets.
	 */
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
	 * Issues the same probe calls that tryDomainSynopsisCount will make and discards their
	 * results; it does nothing when a slot is bound at runtime or the roots are not eligible.
	 */
	void prepare(NativeLmdbQuerySource source, RowState row) {
		if (outerPattern.hasRuntimeBoundSlot(row)) {
			return;
		}
		long outerSubj = outerPattern.s.lookup(row.slots);
		long outerPred = outerPattern.p.lookup(row.slots);
		long outerObj = outerPattern.o.lookup(row.slots);
		long outerContext = outerPattern.c.lookup(row.slots);
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return;
		}
		boolean outerBySubject = outerField == 0;
		boolean existsBySubject = existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			// The same orientation needs one synopsis. Mixed orientation needs the incoming
			// synopsis plus the outgoing presence, which is the same pair tryDomainSynopsisCount
			// reads.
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
	 * Returns UNKNOWN in strategy preview mode, when a slot is bound at runtime, when the roots
	 * are not eligible, or when the probe has no intersection; otherwise it returns the
	 * intersection's estimated work as exact.
	 */
	LmdbNativeWork nodeDomainIrWork(NativeLmdbQuerySource source, RowState row) {
		if (LmdbNativeStrategyPreview.active()) {
			return LmdbNativeWork.UNKNOWN;
		}
		if (outerPattern.hasRuntimeBoundSlot(row)) {
			return LmdbNativeWork.UNKNOWN;
		}
		long outerSubj = outerPattern.s.lookup(row.slots);
		long outerPred = outerPattern.p.lookup(row.slots);
		long outerObj = outerPattern.o.lookup(row.slots);
		long outerContext = outerPattern.c.lookup(row.slots);
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return LmdbNativeWork.UNKNOWN;
		}
		boolean outerBySubject = outerField == 0;
		boolean existsBySubject = existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			NativeLmdbQuerySource.NodeDomainIntersection intersection = probe.nodeDomainIntersection(outerBySubject,
					existsBySubject);
			return intersection == null ? LmdbNativeWork.UNKNOWN : LmdbNativeWork.exact(intersection.estimatedWork());
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * A null return tells the caller this class cannot answer: a slot is bound at runtime, the
	 * node-domain IR path can serve, or a prefix-run cursor could not be opened. Otherwise the
	 * result is a one-row list.
	 */
	List<BindingSet> evaluate(NativeLmdbQuerySource source, RowState row) {
		if (outerPattern.hasRuntimeBoundSlot(row)) {
			return null;
		}
		long outerSubj = outerPattern.s.lookup(row.slots);
		long outerPred = outerPattern.p.lookup(row.slots);
		long outerObj = outerPattern.o.lookup(row.slots);
		long outerContext = outerPattern.c.lookup(row.slots);

		// Declines in favour of the IR path so the same intersection is not computed here as well.
		if (nodeDomainIrCanServe(source, outerSubj, outerPred, outerObj, outerContext)) {
			return null;
		}

		long synopsisStarted = System.nanoTime();
		RootIntersectionResult synopsis = tryDomainSynopsisCount(source, outerSubj, outerPred, outerObj, outerContext);
		DOMAIN_SYNOPSIS_EVALUATION_NANOS.addAndGet(System.nanoTime() - synopsisStarted);
		// A null count means no strategy has succeeded yet; each fallback below runs only while it
		// stays null.
		Long count = null;
		if (synopsis != null) {
			OPENED.incrementAndGet();
			DOMAIN_SYNOPSIS_INTERSECTIONS.incrementAndGet();
			ADJACENCY_ROOTS_VISITED.addAndGet(synopsis.rootsVisited);
			count = synopsis.count;
		}

		if (count == null) {
			// The parallel path comes before the sequential adjacency path and may itself use
			// adjacency cursors in each worker.
			count = tryParallelCount(source, outerSubj, outerPred, outerObj, outerContext);
		}
		if (count == null) {
			RootIntersectionResult adjacency = tryAdjacencyCount(source, outerSubj, outerPred, outerObj,
					outerContext);
			if (adjacency != null) {
				OPENED.incrementAndGet();
				ADJACENCY_ROOT_INTERSECTIONS.incrementAndGet();
				ADJACENCY_ROOTS_VISITED.addAndGet(adjacency.rootsVisited);
				count = adjacency.count;
			}
		}
		if (count == null) {
			// The sequential fallback merges the whole domain, which is why Long.MAX_VALUE is
			// passed as the exclusive upper bound.
			try (LmdbPrefixRunCursor outer = source.prefixRuns(outerPlan, outerSubj, outerPred, outerObj, outerContext, false);
					LmdbPrefixRunCursor exists = source.prefixRuns(existsPlan, existsSubj, existsPred, existsObj, existsContext, false)) {
				// Returning null here leaves OPENED unchanged, and try-with-resources still closes
				// whichever cursor did open.
				if (outer == null || exists == null) {
					return null;
				}
				OPENED.incrementAndGet();
				count = merge(outer, exists, Long.MAX_VALUE);
			} catch (IOException e) {
				throw new QueryEvaluationException(e);
			}
		}
		// Adds the counted value, not the number of result rows.
		MATCHED.addAndGet(count);
		QueryBindingSet result = new QueryBindingSet(1);
		// The count becomes an integer literal created from a BigInteger.
		result.addBinding(aggregateName, SimpleValueFactory.getInstance().createLiteral(
				java.math.BigInteger.valueOf(count)));
		return List.of(result);
	}

	/**
	 * True only when codegen or the kernel interpreter is enabled, the roots are eligible, and the
	 * probe yields a non-null intersection.
	 */
	private boolean nodeDomainIrCanServe(NativeLmdbQuerySource source, long outerSubj, long outerPred, long outerObj,
			long outerContext) {
		if (!LmdbNativeJaninoCodegen.enabled() && !LmdbNativeKernelInterpreter.enabled()) {
			return false;
		}
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return false;
		}
		boolean outerBySubject = outerField == 0;
		boolean existsBySubject = existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			return probe.nodeDomainIntersection(outerBySubject, existsBySubject) != null;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * When both roots share an orientation and every position is unbound with no range or context
	 * filter, both patterns cover the same root set, so the intersection is that set's
	 * cardinality; for example, two subject-side patterns over 1,000 distinct subjects give 1,000.
	 * Mixed orientation intersects the incoming synopsis with the outgoing presence.
	 */
	private RootIntersectionResult tryDomainSynopsisCount(NativeLmdbQuerySource source, long outerSubj,
			long outerPred, long outerObj, long outerContext) {
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return null;
		}
		boolean outerBySubject = outerField == 0;
		boolean existsBySubject = existsField == 0;
		try (NativeLmdbQuerySource.NativeProbe probe = source.newProbe()) {
			if (outerBySubject == existsBySubject) {
				NativeLmdbQuerySource.NodeDomainSynopsis domain = probe.nodeDomainSynopsis(outerBySubject);
				return domain == null ? null : new RootIntersectionResult(domain.cardinality(), 0L);
			}
			NativeLmdbQuerySource.NodeDomainSynopsis incoming = probe.nodeDomainSynopsis(false);
			NativeLmdbQuerySource.NodeDomainPresence outgoing = probe.nodeDomainPresence(true);
			if (incoming == null || outgoing == null) {
				return null;
			}
			long count = incoming.intersectionCardinality(outgoing);
			// A negative cardinality means the synopsis cannot answer this pair, so the caller
			// falls back to the next strategy.
			if (count < 0) {
				return null;
			}
			DOMAIN_PRESENCE_INTERSECTIONS.incrementAndGet();
			return new RootIntersectionResult(count, 0L);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Opens whole-store root-domain cursors, where true selects the subject side, and merges them;
	 * it returns null when the roots are not eligible or either cursor is unavailable.
	 */
	private RootIntersectionResult tryAdjacencyCount(NativeLmdbQuerySource source, long outerSubj, long outerPred,
			long outerObj, long outerContext) {
		if (!rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			return null;
		}
		try (LmdbAdjacencyRootDomainCursor outer = LmdbAdjacencyRootDomainCursor.open(source, outerField == 0);
				LmdbAdjacencyRootDomainCursor exists = LmdbAdjacencyRootDomainCursor.open(source, existsField == 0)) {
			if (outer == null || exists == null) {
				return null;
			}
			return merge(outer, exists);
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * The store-wide root domains stand for the patterns' value sets only under these conditions:
	 * all eight positions -1L, no key range, no accepted-context set, not restricted to named
	 * contexts, and both fields 0 or 2.
	 */
	private boolean rootDomainsEligible(long outerSubj, long outerPred, long outerObj, long outerContext) {
		return outerSubj == -1L && outerPred == -1L && outerObj == -1L && outerContext == -1L && existsSubj == -1L
				&& existsPred == -1L && existsObj == -1L && existsContext == -1L && !outerPlan.hasKeyRange()
				&& !existsPlan.hasKeyRange() && outerPlan.acceptedContexts() == null
				&& existsPlan.acceptedContexts() == null && !outerPlan.namedContextsOnly()
				&& !existsPlan.namedContextsOnly() && (outerField == 0 || outerField == 2)
				&& (existsField == 0 || existsField == 2);
	}

	/**
	 * Opens and immediately closes both cursors only to test that they exist; tryParallelCount
	 * uses this to pick the worker mode.
	 */
	private boolean adjacencyAvailable(NativeLmdbQuerySource source) {
		try (LmdbAdjacencyRootDomainCursor outer = LmdbAdjacencyRootDomainCursor.open(source, outerField == 0);
				LmdbAdjacencyRootDomainCursor exists = LmdbAdjacencyRootDomainCursor.open(source, existsField == 0)) {
			return outer != null && exists != null;
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Counts the intersection with parallel range workers. The outer plan's split values at its last prefix position
	 * divide the domain into disjoint ranges; each worker opens its own cursors over its sub-range and merges, so the
	 * partial counts add up exactly. Returns {@code null} when parallelism does not engage (small estimate, fewer than
	 * two workers, no split values, or too few parallel sources).
	 */
	private Long tryParallelCount(NativeLmdbQuerySource source, long outerSubj, long outerPred, long outerObj,
			long outerContext) {
		// The mode is fixed once before any task is submitted, so every worker merges the same
		// way.
		boolean adjacency = false;
		if (rootDomainsEligible(outerSubj, outerPred, outerObj, outerContext)) {
			adjacency = adjacencyAvailable(source);
		}

		long threshold = Long.getLong(PARALLEL_MIN_ESTIMATE_PROPERTY, DEFAULT_PARALLEL_MIN_ESTIMATE);
		// The negated >= also rejects NaN. For example, an estimate of 400,000 under the default
		// 500,000 returns null, while a threshold of zero or less skips this check.
		if (threshold > 0 && (!Double.isFinite(outerPattern.staticEstimate)
				|| !(outerPattern.staticEstimate >= threshold))) {
			return null;
		}
		int desiredWorkers = LmdbNativeParallelPipelines.configuredThreads();
		if (desiredWorkers < 2) {
			return null;
		}
		// The reservation is released only after the inner finally has waited for every submitted
		// task.
		try (LmdbNativeParallelPipelines.TaskReservation reservation = LmdbNativeParallelPipelines
				.tryReserveTasks(false, desiredWorkers)) {
			if (reservation == null || reservation.grantedWorkers() < 2) {
				return null;
			}
			// Asks for up to grantedWorkers split tuples, each as long as the outer plan's prefix.
			long[][] splitTuples = source.prefixRunSplitValues(outerPlan, outerSubj, outerPred, outerObj, outerContext,
					reservation.grantedWorkers(), outerPlan.prefixLength());
			if (splitTuples == null || splitTuples.length == 0) {
				return null;
			}
			// Only the last prefix position serves as the split key.
			int streamedPosition = outerPlan.prefixLength() - 1;
			long[] splits = new long[splitTuples.length];
			int uniqueSplits = 0;
			for (long[] tuple : splitTuples) {
				long value = tuple[streamedPosition];
				// Keeps only values strictly greater (unsigned) than the last one kept. For
				// example, key values 10, 10, 25 become [10, 25], which gives the ranges [0,10),
				// [10,25) and [25,MAX).
				if (uniqueSplits == 0 || Long.compareUnsigned(splits[uniqueSplits - 1], value) < 0) {
					splits[uniqueSplits++] = value;
				}
			}
			splits = uniqueSplits == splits.length
					? splits
					: java.util.Arrays.copyOf(splits, uniqueSplits);
			// Each range needs its own source; if too few come back, any that did open are closed
			// before giving up.
			NativeLmdbQuerySource.ParallelSource[] sources = source.openParallelSources(splits.length + 1);
			if (sources == null || sources.length < splits.length + 1) {
				closeAll(sources);
				return null;
			}
			List<java.util.concurrent.Future<RootIntersectionResult>> futures = new java.util.ArrayList<>(
					splits.length + 1);
			java.util.concurrent.atomic.AtomicBoolean abandoned = new java.util.concurrent.atomic.AtomicBoolean();
			try {
				int ranges = splits.length + 1;
				for (int i = 0; i < ranges; i++) {
					// The first range starts at 0 and the last ends at Long.MAX_VALUE; every upper
					// bound is exclusive and equals the next range's lower bound, so the ranges do
					// not overlap.
					long lo = i == 0 ? 0L : splits[i - 1];
					long hi = i == splits.length ? Long.MAX_VALUE : splits[i];
					NativeLmdbQuerySource workerSource = sources[i];
					// Copied to a per-iteration local so the lambda captures a fixed value.
					boolean adjacencyWorker = adjacency;
					// Captured on the submitting thread and activated inside the task, so each
					// worker runs under the caller's execution context.
					NativeExecutionContext.WorkerContext replayContext =
							NativeExecutionContext.captureWorkerContext();
					futures.add(LmdbNativeParallelPipelines.pool().submit(() -> {
						// Once the try block exits for any reason, tasks that have not started yet
						// return zero instead of opening cursors.
						if (abandoned.get()) {
							return new RootIntersectionResult(0L, 0L);
						}
						try (var replayScope = replayContext.activate()) {
							return adjacencyWorker
							? mergeAdjacencyRange(workerSource, lo, hi)
							: new RootIntersectionResult(
									mergeRange(workerSource, outerSubj, outerPred, outerObj, outerContext, lo, hi),
									0L);
						}
					}));
				}
				long total = 0;
				long rootsVisited = 0;
				// Results are read in submission order; the first failure skips the rest and lands
				// in a catch below.
				for (java.util.concurrent.Future<RootIntersectionResult> future : futures) {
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
				return Long.valueOf(total);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new QueryEvaluationException(e);
			} catch (java.util.concurrent.ExecutionException e) {
				// Errors and runtime exceptions from a worker are rethrown unchanged, while
				// checked causes such as IOException are wrapped.
				if (e.getCause() instanceof Error) {
					throw (Error) e.getCause();
				}
				if (e.getCause() instanceof RuntimeException) {
					throw (RuntimeException) e.getCause();
				}
				throw new QueryEvaluationException(e.getCause());
			} finally {
				// The order matters: set the flag so queued tasks skip their work, wait until no
				// task still runs, and only then close the sources those tasks were using.
				abandoned.set(true);
				awaitAll(futures);
				closeAll(sources);
			}
		} catch (IOException e) {
			throw new QueryEvaluationException(e);
		}
	}

	/**
	 * Waits for every future and ignores its outcome. An interrupt does not stop the wait; it is
	 * remembered and the thread's interrupt flag is restored at the end.
	 */
	private static void awaitAll(List<? extends java.util.concurrent.Future<?>> futures) {
		boolean interrupted = false;
		for (java.util.concurrent.Future<?> future : futures) {
			while (true) {
				try {
					future.get();
					break;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (java.util.concurrent.ExecutionException | java.util.concurrent.CancellationException e) {
					break;
				}
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A lower bound of 0 and an upper bound of Long.MAX_VALUE mean that side is unbounded. A
	 * missing cursor is an error here because adjacencyAvailable already found both.
	 */
	private RootIntersectionResult mergeAdjacencyRange(NativeLmdbQuerySource workerSource, long lo, long hiExclusive)
			throws IOException {
		boolean hasLowerBound = lo != 0L;
		boolean hasUpperBound = hiExclusive != Long.MAX_VALUE;
		try (LmdbAdjacencyRootDomainCursor outer = LmdbAdjacencyRootDomainCursor.open(workerSource, outerField == 0, hasLowerBound, lo, hasUpperBound, hiExclusive);
				LmdbAdjacencyRootDomainCursor exists = LmdbAdjacencyRootDomainCursor.open(workerSource, existsField == 0, hasLowerBound, lo, hasUpperBound, hiExclusive)) {
			if (outer == null || exists == null) {
				throw new QueryEvaluationException(
						"parallel exists-intersection worker could not open adjacency root domains");
			}
			return merge(outer, exists);
		}
	}

	/**
	 * Sorted merge over two cursors in ascending unsigned root order, counting each equal pair
	 * once; rootsVisited counts every successful advance. Example: outer 1,3,5 and exists 3,4,5
	 * give count 2 and rootsVisited 6.
	 */
	private static RootIntersectionResult merge(LmdbAdjacencyRootDomainCursor outer, LmdbAdjacencyRootDomainCursor exists) {
		boolean hasOuter = outer.advance();
		boolean hasExists = exists.advance();
		long rootsVisited = (hasOuter ? 1L : 0L) + (hasExists ? 1L : 0L);
		long count = 0L;
		while (hasOuter && hasExists) {
			int comparison = Long.compareUnsigned(outer.root(), exists.root());
			if (comparison == 0) {
				count++;
				hasOuter = outer.advance();
				hasExists = exists.advance();
				rootsVisited += (hasOuter ? 1L : 0L) + (hasExists ? 1L : 0L);
			} else if (comparison < 0) {
				hasOuter = outer.advance();
				rootsVisited += hasOuter ? 1L : 0L;
			} else {
				hasExists = exists.advance();
				rootsVisited += hasExists ? 1L : 0L;
			}
		}
		return new RootIntersectionResult(count, rootsVisited);
	}


	/**
	 * Tries to close every non-null source even after one fails, then rethrows the first failure
	 * with later ones added as suppressed; the identity check avoids adding a throwable as
	 * suppressed to itself, which Throwable rejects.
	 */
	private static void closeAll(NativeLmdbQuerySource.ParallelSource[] sources) {
		if (sources == null) {
			return;
		}
		Throwable failure = null;
		for (NativeLmdbQuerySource.ParallelSource source : sources) {
			if (source == null) {
				continue;
			}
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
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure != null) {
			throw (RuntimeException) failure;
		}
	}

	/**
	 * Pairs a count with cursor advances; the synopsis and prefix-run paths always record zero
	 * advances.
	 */
	private static final class RootIntersectionResult {
		private final long count;
		private final long rootsVisited;

		private RootIntersectionResult(long count, long rootsVisited) {
			this.count = count;
			this.rootsVisited = rootsVisited;
		}
	}

	/**
	 * Each worker opens full cursors and then seeks both to lo; if either seek fails, nothing at
	 * or above lo remains and the range counts zero. A lo of 0 skips the seek.
	 */
	private long mergeRange(NativeLmdbQuerySource workerSource, long outerSubj, long outerPred, long outerObj,
			long outerContext, long lo, long hiExclusive) throws IOException {
		try (LmdbPrefixRunCursor outer = workerSource.prefixRuns(outerPlan, outerSubj, outerPred, outerObj, outerContext, false);
				LmdbPrefixRunCursor exists = workerSource.prefixRuns(existsPlan, existsSubj, existsPred, existsObj, existsContext, false)) {
			if (outer == null || exists == null) {
				throw new QueryEvaluationException(
						"parallel exists-intersection worker could not open prefix-run cursors");
			}
			if (lo > 0) {
				if (!outer.seekTo(lo) || !exists.seekTo(lo)) {
					return 0L;
				}
			}
			return merge(outer, exists, hiExclusive);
		}
	}

	/**
	 * Leapfrog merge: whichever side holds the smaller value seeks to the other's value and reads
	 * the next run, and equal values are counted once. If seekTo lands at the first value not
	 * below its target, outer 2,7,9 against exists 7,8,9 gives a count of 2.
	 */
	private long merge(LmdbPrefixRunCursor outer, LmdbPrefixRunCursor exists, long hiExclusive) throws IOException {
		// If either side is empty the intersection is empty.
		if (!outer.next() || !exists.next()) {
			return 0L;
		}
		long count = 0;
		long outerValue = outer.quad()[outerField];
		long existsValue = exists.quad()[existsField];
		// Only the outer value is checked against the bound; an exists value at or above
		// hiExclusive can never equal an outer value below it.
		while (outerValue < hiExclusive) {
			if (outerValue == existsValue) {
				count++;
				if (outer.next() && exists.next()) {
					outerValue = outer.quad()[outerField];
					existsValue = exists.quad()[existsField];
				} else {
					break;
				}
			} else if (outerValue < existsValue) {
				if (outer.seekTo(existsValue) && outer.next()) {
					outerValue = outer.quad()[outerField];
				} else {
					break;
				}
			} else {
				if (exists.seekTo(outerValue) && exists.next()) {
					existsValue = exists.quad()[existsField];
				} else {
					break;
				}
			}
		}
		return count;
	}
}
