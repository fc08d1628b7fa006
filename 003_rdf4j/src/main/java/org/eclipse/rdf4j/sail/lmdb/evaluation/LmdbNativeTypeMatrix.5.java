/*
 * Counts type co-occurrences over LMDB adjacency views in parallel. Each worker drains predicate
 * morsels, walks the subjects of each predicate's key runs, and adds weighted counts to its own
 * PairCountMap. When linkageMode() is false, a subject's types are paired with the predicate; when
 * it is true, they are paired with the types of every object reached through the edge. Type lists
 * are either borrowed as slices straight from the type adjacency or decoded into scratch buffers,
 * with linkage work batched through a LinkageMorsel. Workers share only their deques and one
 * failure reference, and the drain helpers wait for every worker before closing the per-worker
 * sources.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunPlan;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	private final NativeLmdbQuerySource source;
	/**
	 * Predicate whose adjacency lists each subject's types; always opened by every worker.
	 */
	private final long subjectTypePredicate;
	/**
	 * Predicate whose adjacency gives the types of edge targets; opened only in linkage mode.
	 */
	private final long objectTypePredicate;

	/**
	 * One unit of stealable work: the key runs of one predicate between two ordinals, with
	 * predicateOrdinal handed on to fillRoots.
	 */
	private record PlaneMorsel(int predicateOrdinal, long predicate, long fromOrdinal, long toOrdinal) {
	}

	/**
	 * supported is false when a worker met an adjacency view it cannot scan run by run; the
	 * counters are then partial.
	 */
	private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
	}

	/**
	 * Runs one worker: it drains its own deque, then steals from peers until all deques are empty
	 * or a failure is published. Every native view is closed by try-with-resources, so a view that
	 * returns early still releases the probe.
	 */
	private ParallelPlaneResult scanPlaneMorsels(NativeLmdbQuerySource workerSource, int workerIndex,
			ConcurrentLinkedDeque<PlaneMorsel>[] deques, AtomicReference<Throwable> workerFailure)
			throws IOException {
		PairCountMap counters = new PairCountMap();
		PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		try (NativeLmdbQuerySource.NativeProbe probe = workerSource.newProbe()) {
			NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(subjectTypePredicate, true);
			NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
					? probe.adjacency(objectTypePredicate, true)
					: null;
			// Borrowing is used only when every type view this mode needs supports it, so one
			// morsel never mixes the borrowed and decoded paths.
			boolean borrowedTypeSlices = sourceTypes != null && sourceTypes.supportsBorrowedNeighbors()
					&& (!linkageMode() || targetTypes != null && targetTypes.supportsBorrowedNeighbors());
			// A LinkageMorsel buffers decoded linkage work and is acquired only for the decoded
			// linkage path; in every other case the resource is null and try-with-resources skips
			// it.
			try (NativeLmdbQuerySource.NativeAdjacency ownedSourceTypes = sourceTypes;
					NativeLmdbQuerySource.NativeAdjacency ownedTargetTypes = targetTypes;
					LinkageMorsel linkage = linkageMode() && !borrowedTypeSlices
							? LinkageMorsel.acquire(telemetry, false)
							: null) {
				// Both accumulate paths read runs in neighbor order, so any missing or unordered
				// type view makes the whole worker report unsupported.
				if (sourceTypes == null || linkageMode() && targetTypes == null
						|| !sourceTypes.runsNeighborOrdered()
						|| targetTypes != null && !targetTypes.runsNeighborOrdered()) {
					return new ParallelPlaneResult(counters, telemetry, false);
				}

				// Roots are fetched in batches of up to 8,192 and fibers in batches of up to 256.
				// The handle array matches the root batch size because findBatch writes one handle
				// per root.
				NativeLmdbQuerySource.NativeAdjacency.RootBatch roots = new NativeLmdbQuerySource.NativeAdjacency.RootBatch(
						8_192);
				NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
						? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256)
						: null;
				NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice = borrowedTypeSlices
						? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
						: null;
				NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice = borrowedTypeSlices
						&& linkageMode()
								? new NativeLmdbQuerySource.NativeAdjacency.NeighborSlice()
								: null;
				// Decoded-path buffers are allocated once per worker and reused for every root
				// batch.
				long[] sourceTypeHandles = borrowedTypeSlices ? null : new long[8_192];
				TypeScratch sourceTypeScratch = borrowedTypeSlices ? null : new TypeScratch();
				int pollTick = 0;
				// A published failure from any worker ends this loop before the next morsel is
				// taken.
				while (workerFailure.get() == null) {
					pollCancellation(++pollTick);
					NativeCancellationToken.checkCurrent();
					// The owner takes from the tail while thieves take from the head, so both ends
					// of a deque are used and contention between them stays low.
					PlaneMorsel morsel = deques[workerIndex].pollLast();
					if (morsel == null) {
						morsel = stealMorsel(workerIndex, deques);
						if (morsel == null) {
							break;
						}
						telemetry.steals++;
					}
					// An interrupt is turned into a QueryEvaluationException so that it travels
					// through the same failure path as other worker errors.
					if (Thread.currentThread().isInterrupted()) {
						throw new QueryEvaluationException("parallel adjacency morsel worker interrupted");
					}
					try (NativeLmdbQuerySource.NativeAdjacency edges = probe
							.adjacency(morsel.predicate, true)) {
						// A per-predicate view that cannot be walked by runs also makes the worker
						// unsupported.
						if (edges == null || !edges.runsNeighborOrdered()) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edgeRoots = edges.openKeyRunCursor(
								morsel.fromOrdinal, morsel.toOrdinal)) {
							if (edgeRoots == null) {
								return new ParallelPlaneResult(counters, telemetry, false);
							}
							// Each call refills the same RootBatch, so roots from the previous
							// batch must be used up before the next fill.
							while (edgeRoots.fillRoots(morsel.predicateOrdinal, roots, false) > 0) {
								pollCancellation(++pollTick);
								// A stop seen here returns supported=true with partial counters,
								// because the published failure, not this result, decides the
								// outcome.
								if (peerStopped(workerFailure, pollTick)) {
									return new ParallelPlaneResult(counters, telemetry, true);
								}
								telemetry.predicateRoots += roots.size();
								if (borrowedTypeSlices) {
									accumulateBorrowedRootBatch(null, null, sourceTypes, targetTypes,
											edges, roots, fibers, morsel.predicate, sourceTypeSlice,
											targetTypeSlice, counters, telemetry, workerFailure);
								} else {
									accumulateDecodedRootBatch(sourceTypes, targetTypes, edges, roots, fibers,
											morsel.predicate, sourceTypeHandles, sourceTypeScratch, linkage,
											counters, telemetry, workerFailure);
								}
							}
						}
					}
					telemetry.morsels++;
				}
				// Leftover linkage work is flushed only on a clean finish, never after a peer has
				// failed.
				if (workerFailure.get() != null) {
					return new ParallelPlaneResult(counters, telemetry, true);
				}
				if (linkage != null) {
					linkage.flush(targetTypes, counters, workerFailure);
				}
			}
		}
		return new ParallelPlaneResult(counters, telemetry, true);
	}

	/**
	 * Visits every other deque once in ring order and takes from its head. Example: with 4 deques,
	 * worker 2 tries 3, then 0, then 1, and returns null if all are empty.
	 */
	private static PlaneMorsel stealMorsel(int workerIndex, ConcurrentLinkedDeque<PlaneMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			PlaneMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}

	/**
	 * Errors, IOExceptions and RuntimeExceptions are rethrown as they are; any other checked
	 * Throwable is wrapped in QueryEvaluationException.
	 */
	private static void rethrowWorkerFailure(Throwable failure) throws IOException {
		if (failure instanceof Error error) {
			throw error;
		}
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		if (failure instanceof RuntimeException) {
			throw (RuntimeException) failure;
		}
		throw new QueryEvaluationException(failure);
	}

	/**
	 * Publishes the submission failure only if nothing was published before. When a worker failure
	 * won the race, the submission failure is added to it as suppressed. The identity check avoids
	 * calling addSuppressed on the same object, which Throwable rejects.
	 */
	private static void rethrowPublishedWorkerFailure(AtomicReference<Throwable> workerFailure,
			Throwable submissionFailure) throws IOException {
		workerFailure.compareAndSet(null, submissionFailure);
		Throwable publishedFailure = workerFailure.get();
		if (publishedFailure != submissionFailure) {
			publishedFailure.addSuppressed(submissionFailure);
		}
		rethrowWorkerFailure(publishedFailure);
	}

	/**
	 * The futures are copied into a List<Future<?>> to fit the shared helper's signature. The
	 * failure that started the stop wins over the first problem seen while draining, which is
	 * attached to it as suppressed.
	 */
	private static Throwable awaitWorkersBeforeClose(List<? extends Future<?>> futures,
			AtomicReference<Throwable> failure) {
		List<Future<?>> drainFutures = new ArrayList<>(futures.size());
		drainFutures.addAll(futures);
		Throwable firstProblem = LmdbNativeParallelPrefixRuns.awaitWorkersBeforeClose(drainFutures, failure);
		Throwable initiatingFailure = failure.get();
		if (initiatingFailure == null) {
			return firstProblem;
		}
		if (firstProblem != null && firstProblem != initiatingFailure) {
			initiatingFailure.addSuppressed(firstProblem);
		}
		return initiatingFailure;
	}

	/**
	 * Reads the shared reference only on every 1,024th tick to keep volatile reads out of tight
	 * loops. For example, tick 1024 checks and tick 1025 does not. A null reference never stops
	 * the caller.
	 */
	private static boolean peerStopped(AtomicReference<Throwable> workerFailure, int pollTick) {
		return workerFailure != null && (pollTick & 1023) == 0 && workerFailure.get() != null;
	}

	/**
	 * Sources are closed only after every worker has been awaited, because workers still read
	 * them. A close failure is thrown directly only when there is no earlier failure; otherwise it
	 * is suppressed onto that failure. The combined failure is returned for the caller to throw.
	 */
	private static Throwable drainAndCloseWorkers(List<? extends Future<?>> futures,
			AtomicReference<Throwable> workerFailure, NativeLmdbQuerySource.ParallelSource[] sources,
			Throwable primaryFailure) {
		Throwable failure = primaryFailure;
		Throwable drainFailure = awaitWorkersBeforeClose(futures, workerFailure);
		if (failure == null) {
			failure = drainFailure;
		} else if (drainFailure != null && drainFailure != failure) {
			failure.addSuppressed(drainFailure);
		}
		try {
			closeAll(sources);
		} catch (RuntimeException | Error closeFailure) {
			if (failure == null) {
				throw closeFailure;
			}
			if (closeFailure != failure) {
				failure.addSuppressed(closeFailure);
			}
		}
		return failure;
	}

	/**
	 * Borrowed path for one root batch: each root's types are lent as a slice, so no per-root copy
	 * is made.
	 */
	private void accumulateBorrowedRootBatch(NativeLmdbQuerySource.LabelSynopsis sourceTypeSynopsis,
			NativeLmdbQuerySource.LabelSynopsis targetTypeSynopsis,
			NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes, NativeLmdbQuerySource.NativeAdjacency edges,
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, long predicate,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypeSlice,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypeSlice, PairCountMap counters,
			PlaneMorselTelemetry telemetry, AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int rootIndex = 0; rootIndex < roots.size(); rootIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long rootId = roots.rootIds()[rootIndex];
			// Borrowing was confirmed before this path was chosen, so a refusal here is treated as
			// an inconsistent view rather than as an empty type list.
			if (!borrowTypeLabels(sourceTypeSynopsis, sourceTypes, rootId, sourceTypeSlice)) {
				throw new IllegalStateException(
						"borrow-capable outgoing type view declined source root");
			}
			telemetry.borrowedTypeSlices++;
			if (sourceTypeSynopsis != null) {
				telemetry.labelSynopsisSlices++;
			}
			// An untyped subject adds nothing in either mode.
			if (sourceTypeSlice.length() == 0) {
				continue;
			}
			// Fibers of a root's edge run are pulled in batches until fillFibers returns 0 or the
			// run offset reaches the root's quad multiplicity, which marks the end of that run.
			if (linkageMode()) {
				long edgeRunHandle = roots.runHandles()[rootIndex];
				while (true) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
					if (fiberCount == 0) {
						break;
					}
					telemetry.edgeFibers += fiberCount;
					for (int fiber = 0; fiber < fiberCount; fiber++) {
						pollCancellation(++pollTick);
						if (peerStopped(workerFailure, pollTick)) {
							return;
						}
						if (!borrowTypeLabels(targetTypeSynopsis, targetTypes, fibers.neighborIds()[fiber],
								targetTypeSlice)) {
							throw new IllegalStateException(
									"borrow-capable outgoing type view declined target fiber");
						}
						telemetry.borrowedTypeSlices++;
						if (targetTypeSynopsis != null) {
							telemetry.labelSynopsisSlices++;
						}
						if (targetTypeSlice.length() > 0) {
							// Each fiber is weighted by its context multiplicity, and untyped
							// targets are skipped.
							accumulateBorrowedLinkage(sourceTypeSlice, targetTypeSlice,
									fibers.contextMultiplicities()[fiber], counters, workerFailure);
						}
					}
					if (fibers.nextRunOffset() >= roots.quadMultiplicities()[rootIndex]) {
						break;
					}
				}
			} else {
				accumulateBorrowedUsage(sourceTypeSlice, predicate, roots.quadMultiplicities()[rootIndex],
						counters, workerFailure);
			}
		}
	}

	/**
	 * A label synopsis, when given, replaces the adjacency as the label source. scanPlaneMorsels
	 * always passes null, so borrowNeighbors is used there.
	 */
	private static boolean borrowTypeLabels(NativeLmdbQuerySource.LabelSynopsis synopsis,
			NativeLmdbQuerySource.NativeAdjacency adjacency,
			long rootId,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice target) {
		return synopsis != null ? synopsis.borrowLabels(rootId, target)
				: adjacency.borrowNeighbors(rootId, target);
	}

	/**
	 * Groups consecutive equal type ids and adds run length times edge multiplicity. Example:
	 * types [7,7,9] with multiplicity 3 add (7,p,6) and (9,p,3). Math.multiplyExact throws
	 * ArithmeticException instead of wrapping on overflow.
	 */
	private static void accumulateBorrowedUsage(
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
			long predicate, long edgeMultiplicity, PairCountMap counters,
			AtomicReference<Throwable> workerFailure) {
		long[] values = sourceTypes.values();
		int end = sourceTypes.offset() + sourceTypes.length();
		int pollTick = 0;
		for (int at = sourceTypes.offset(); at < end;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long type = values[at];
			int next = at + 1;
			while (next < end && values[next] == type) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				next++;
			}
			counters.add(type, predicate, Math.multiplyExact(next - at, edgeMultiplicity));
			at = next;
		}
	}

	/**
	 * Adds the cross product of the source type runs and the target type runs. Example: sources
	 * [A,A], targets [X,Y,Y] and multiplicity 2 give A–X 2×2×1=4 and A–Y 2×2×2=8. The target runs
	 * are scanned again for each source run.
	 */
	private static void accumulateBorrowedLinkage(
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency.NeighborSlice targetTypes, long edgeMultiplicity,
			PairCountMap counters, AtomicReference<Throwable> workerFailure) {
		long[] sourceValues = sourceTypes.values();
		long[] targetValues = targetTypes.values();
		int sourceEnd = sourceTypes.offset() + sourceTypes.length();
		int targetEnd = targetTypes.offset() + targetTypes.length();
		int pollTick = 0;
		for (int sourceAt = sourceTypes.offset(); sourceAt < sourceEnd;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceType = sourceValues[sourceAt];
			int sourceNext = sourceAt + 1;
			while (sourceNext < sourceEnd && sourceValues[sourceNext] == sourceType) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				sourceNext++;
			}
			// The source run times the edge multiplicity is computed once per source run and
			// reused for every target run.
			long sourceAndEdge = Math.multiplyExact(sourceNext - sourceAt, edgeMultiplicity);
			for (int targetAt = targetTypes.offset(); targetAt < targetEnd;) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				long targetType = targetValues[targetAt];
				int targetNext = targetAt + 1;
				while (targetNext < targetEnd && targetValues[targetNext] == targetType) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					targetNext++;
				}
				counters.add(sourceType, targetType,
						Math.multiplyExact(sourceAndEdge, (long) (targetNext - targetAt)));
				targetAt = targetNext;
			}
			sourceAt = sourceNext;
		}
	}

	/**
	 * Decoded scratch already holds distinct types with their counts, so each type is scaled once
	 * by the edge multiplicity.
	 */
	private static void accumulatePlaneUsage(TypeScratch sourceTypes, long predicate, long edgeMultiplicity,
			PairCountMap counters, AtomicReference<Throwable> workerFailure) {
		int pollTick = 0;
		for (int typeIndex = 0; typeIndex < sourceTypes.size; typeIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			counters.add(sourceTypes.values[typeIndex], predicate,
					Math.multiplyExact(sourceTypes.multiplicities[typeIndex], edgeMultiplicity));
		}
	}

	/**
	 * Decoded path: one findBatch call resolves type handles for the whole root batch before any
	 * root is read.
	 */
	private void accumulateDecodedRootBatch(NativeLmdbQuerySource.NativeAdjacency sourceTypes,
			NativeLmdbQuerySource.NativeAdjacency targetTypes, NativeLmdbQuerySource.NativeAdjacency edges,
			NativeLmdbQuerySource.NativeAdjacency.RootBatch roots,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers, long predicate, long[] sourceTypeHandles,
			TypeScratch sourceTypeScratch, LinkageMorsel linkage, PairCountMap counters,
			PlaneMorselTelemetry telemetry, AtomicReference<Throwable> workerFailure) {
		int rootCount = roots.size();
		sourceTypes.findBatch(roots.rootIds(), 0, rootCount, sourceTypeHandles, 0);
		telemetry.sourceTypeBatchLookups++;
		int pollTick = 0;
		for (int rootIndex = 0; rootIndex < rootCount; rootIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			long sourceTypeHandle = sourceTypeHandles[rootIndex];
			// -1 marks a root without any type entry
			if (sourceTypeHandle == -1L) {
				continue;
			}
			// Only -1 means "no types". Any other non-positive handle means the view declined the
			// root.
			if (sourceTypeHandle <= 0) {
				throw new IllegalStateException("complete outgoing type view declined source root");
			}
			sourceTypeScratch.read(sourceTypes, sourceTypeHandle, sourceTypes.size(sourceTypeHandle), telemetry);
			if (linkageMode()) {
				// A flush empties the buffered sources, so it must happen before this source is
				// appended and gets its ordinal.
				if (!linkage.canStartSource()) {
					linkage.flush(targetTypes, counters, workerFailure);
				}
				int sourceOrdinal = linkage.appendSource(sourceTypeScratch);
				long rootId = roots.rootIds()[rootIndex];
				long edgeRunHandle = roots.runHandles()[rootIndex];
				while (true) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return;
					}
					int fiberCount = edges.fillFibers(rootId, edgeRunHandle, fibers);
					if (fiberCount == 0) {
						break;
					}
					// After a flush for fiber space, the current source is appended again because
					// its earlier ordinal belonged to the flushed buffer.
					if (!linkage.hasFiberCapacity(fiberCount)) {
						linkage.flush(targetTypes, counters, workerFailure);
						sourceOrdinal = linkage.appendSource(sourceTypeScratch);
					}
					linkage.appendFibers(sourceOrdinal, fibers, fiberCount, workerFailure);
					if (fibers.nextRunOffset() >= roots.quadMultiplicities()[rootIndex]) {
						break;
					}
				}
			} else {
				accumulatePlaneUsage(sourceTypeScratch, predicate, roots.quadMultiplicities()[rootIndex],
						counters, workerFailure);
			}
		}
	}

	/**
	 * Lists one value per prefix run on component 1 and reads it as a predicate id. Returns null
	 * when no adjacency-backed plan or cursor exists, so null means "unsupported", unlike an empty
	 * array. The buffer doubles from 32 and is trimmed to size at the end.
	 */
	private long[] predicateCatalog() throws IOException {
		LmdbPrefixRunPlan plan = source.prefixRunPlan(new int[] { 1 }, -1L, -1L, -1L, -1L);
		if (plan == null || !plan.usesAdjacency()) {
			return null;
		}
		long[] predicates = new long[32];
		int size = 0;
		try (LmdbPrefixRunCursor cursor = source.prefixRuns(plan, -1L, -1L, -1L, -1L, false)) {
			if (cursor == null) {
				return null;
			}
			int pollTick = 0;
			while (cursor.next()) {
				pollCancellation(++pollTick);
				if (size == predicates.length) {
					predicates = Arrays.copyOf(predicates, size << 1);
				}
				predicates[size++] = cursor.prefixValue(1);
			}
		}
		return Arrays.copyOf(predicates, size);
	}

}
