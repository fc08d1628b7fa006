/*
 * Computes type-level statistics over LMDB adjacency planes, either pair counts between source and
 * target types ("linkage") or per-predicate usage counts for source types.
 * resourceNeighborPredicates first reads page headers and drops predicate planes whose neighbours
 * can never be resources. In the parallel sideways scan, each worker takes key-ordinal morsels of
 * the source-type plane from its own deque and steals from peers when that deque is empty. For
 * each morsel it reads the typed subjects into a window, then merge-joins that window with the
 * overlapping roots of every accepted edge plane. Workers share only the deques and the
 * workerFailure reference; each fills its own PairCountMap.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.FiberBatch;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource.NativeProbe;

/**
 * Holds the two type predicate ids. The sideways scan picks its source-type and target-type planes
 * from them according to the scan direction.
 */
@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * Process-wide counter that is never reset here. It grows by one for each predicate plane that
	 * resourceNeighborPredicates rejects from headers alone.
	 */
	static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();

	/**
	 * Source types come from this plane on a forward scan; in linkage mode the reverse scan reads
	 * target types from it.
	 */
	private final long subjectTypePredicate;
	private final long objectTypePredicate;


	/**
	 * Key-ordinal range of the source-type plane, treated as half-open: the key at toOrdinal is
	 * the first subject of the next morsel, so it bounds the edge scan from above.
	 */
	private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
	}

	/**
	 * Result of inspecting one plane. mayContainResource=true means the plane is kept; the
	 * rejectable counters add up only pages whose header proves a uniform non-resource neighbour
	 * kind.
	 */
	private static final class ResourcePlanePages {
		private boolean mayContainResource;
		private boolean complete = true;
		private long pages;
		private long rejectablePages;
		private long rootRows;
		private long rejectableRootRows;
		private long fibers;
		private long rejectableFibers;

		private static ResourcePlanePages forAdjacency(final NativeAdjacency adjacency) {
			final ResourcePlanePages result = new ResourcePlanePages();
			result.pages = adjacency.pageCount();
			result.rootRows = adjacency.keyCount();
			result.fibers = adjacency.quadCount();
			// A negative count marks the adjacency's statistics as unavailable, and the inspection
			// then treats the plane as incomplete.
			result.complete = result.pages >= 0L && result.rootRows >= 0L && result.fibers >= 0L;
			return result;
		}

		private static ResourcePlanePages incomplete() {
			final ResourcePlanePages result = new ResourcePlanePages();
			// Incomplete planes report mayContainResource so they are admitted rather than pruned.
			result.mayContainResource = true;
			result.complete = false;
			return result;
		}
	}

	/**
	 * supported=false means a native capability the scan needs was missing; counters may then hold
	 * only part of the work.
	 */
	private record ParallelPlaneResult(PairCountMap counters, PlaneMorselTelemetry telemetry, boolean supported) {
	}

	/**
	 * Admits each catalog predicate, optionally filtered by acceptedPredicates (null accepts all),
	 * unless header inspection proves its outgoing plane holds no resource neighbours. Pruned
	 * planes bump NON_RESOURCE_PLANES_PRUNED and report their rejectable page count to telemetry.
	 */
	private static ResourcePageAdmission resourceNeighborPredicates(final NativeProbe probe,
			final LongHashSet acceptedPredicates, final long[] predicateCatalog,
			final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		final ResourcePageAdmission admission = new ResourcePageAdmission(
				new LongHashSet(Math.max(4, predicateCatalog.length)));
		if (optimization != null) {
			optimization.trackPageHeaderFastPaths();
		}
		int pollTick = 0;
		for (final long predicate : predicateCatalog) {
			pollCancellation(++pollTick);
			if (acceptedPredicates != null && !acceptedPredicates.contains(predicate)) {
				continue;
			}
			if (optimization != null) {
				optimization.planeVisited();
			}
			final ResourcePlanePages plane = inspectResourceNeighborPages(probe, predicate, true, optimization);
			if (plane.mayContainResource) {
				admission.eligiblePredicates.add(predicate);
				admission.addEligible(plane);
			} else {
				NON_RESOURCE_PLANES_PRUNED.incrementAndGet();
				if (optimization != null) {
					optimization.headerRejectedPages(plane.rejectablePages);
				}
			}
		}
		return admission;
	}

	/**
	 * Stops at the first non-empty page that is mixed or uniformly resource-kinded, so the plane
	 * is rejected only if every non-empty page is uniform and non-resource. Example: pages
	 * [uniform literal, empty, uniform literal] give mayContainResource=false with
	 * rejectablePages=2.
	 */
	private static ResourcePlanePages inspectResourceNeighborPages(final NativeProbe probe, final long predicate,
			final boolean outgoing, final LmdbAdjacencyOptimizationTelemetry optimization) throws IOException {
		try (NativeAdjacency adjacency = probe.adjacency(predicate, outgoing)) {
			if (adjacency == null) {
				// Keep selection strict rather than inferring anything for a plane that could not be inspected.
				return ResourcePlanePages.incomplete();
			}
			final ResourcePlanePages result = ResourcePlanePages.forAdjacency(adjacency);
			try (AdjacencyPageCursor pages = adjacency.openPageCursor()) {
				if (pages == null || !result.complete) {
					return ResourcePlanePages.incomplete();
				}
				int pollTick = 0;
				while (pages.advance()) {
					pollCancellation(++pollTick);
					if (optimization != null) {
						optimization.pageVisited();
					}
					if (pages.fiberCount() == 0) {
						continue;
					}
					final boolean uniformNeighborKind = pages.uniformNeighborTermKind();
					if (optimization != null) {
						optimization.neighborKindHeader(uniformNeighborKind);
					}
					if (uniformNeighborKind) {
						// Because the page is uniform, one representative decode decides the whole
						// page, which is why exactly one decoded id is recorded.
						final int termKind = pageRepresentativeNeighborKind(pages);
						if (optimization != null) {
							optimization.neighborIdsDecoded(1L);
						}
						if (resourceTermKind(termKind)) {
							result.mayContainResource = true;
							return result;
						}
						result.rejectablePages++;
						// addExact throws ArithmeticException on overflow instead of wrapping the
						// totals.
						result.rejectableRootRows = Math.addExact(result.rejectableRootRows, pages.rowCount());
						result.rejectableFibers = Math.addExact(result.rejectableFibers, pages.fiberCount());
					} else {
						result.mayContainResource = true;
						return result;
					}
				}
				return result;
			}
		}
	}

	// Workers take type-domain morsels from their own deque, steal from peers once it runs dry, and scan the
	// sideways edge windows that overlap each morsel.
	private ParallelPlaneResult scanSidewaysTypeMorsels(final NativeLmdbQuerySource workerSource,
			final int workerIndex, final ConcurrentLinkedDeque<TypeDomainMorsel>[] deques,
			final long[] predicateCatalog, final int[] acceptedOrdinals, final boolean reverse,
			final AtomicReference<Throwable> workerFailure) throws IOException {
		// Edge planes are indexed by predicate ordinal and stay open across all morsels; the
		// finally block closes them.
		final PairCountMap counters = new PairCountMap();
		final PlaneMorselTelemetry telemetry = new PlaneMorselTelemetry();
		final NativeAdjacency[] edges = new NativeAdjacency[predicateCatalog.length];
		try (NativeProbe probe = workerSource.newProbe();
				NativeAdjacency sourceTypes = probe.adjacency(reverse
						? objectTypePredicate
						: subjectTypePredicate, true);
				NativeAdjacency targetTypes = linkageMode()
						? probe.adjacency(reverse ? subjectTypePredicate : objectTypePredicate, true)
						: null;
				LinkageMorsel linkage = linkageMode() ? LinkageMorsel.acquire(telemetry, reverse) : null) {
			// The merge join needs neighbour-ordered runs and key enumeration; without them the
			// worker reports unsupported before doing any work.
			if (sourceTypes == null || !sourceTypes.runsNeighborOrdered() || !sourceTypes.supportsKeyEnumeration() ||
					(linkageMode() && (targetTypes == null || !targetTypes.runsNeighborOrdered()))) {
				return new ParallelPlaneResult(counters, telemetry, false);
			}
			int pollTick = 0;
			for (final int predicateOrdinal : acceptedOrdinals) {
				pollCancellation(++pollTick);
				// A stopped peer yields supported=true; the failure itself travels through
				// workerFailure.
				if (peerStopped(workerFailure, pollTick)) {
					return new ParallelPlaneResult(counters, telemetry, true);
				}
				// An adjacency that fails the checks is not yet stored in edges, so it is closed
				// here; stored ones are closed in finally.
				final NativeAdjacency adjacency = probe.adjacency(predicateCatalog[predicateOrdinal], !reverse);
				if (adjacency == null || !adjacency.runsNeighborOrdered() || !adjacency.supportsKeyEnumeration()) {
					closeAdjacency(adjacency);
					return new ParallelPlaneResult(counters, telemetry, false);
				}
				edges[predicateOrdinal] = adjacency;
			}
			final TypeDomainWindow typeWindow = new TypeDomainWindow();
			final TypeScratch typeScratch = new TypeScratch();
			// Exactly one mode is active: usage counting when linkageMode() is off, otherwise
			// fiber batches of 256 feeding the linkage morsel.
			final UsageAccumulator usage = linkageMode() ? null : new UsageAccumulator(predicateCatalog);
			final FiberBatch fibers = linkageMode() ? new FiberBatch(256) : null;
			while (workerFailure.get() == null) {
				pollCancellation(++pollTick);
				NativeCancellationToken.checkCurrent();
				// The owner takes from the tail while thieves take from the head of a peer deque.
				TypeDomainMorsel morsel = deques[workerIndex].pollLast();
				if (morsel == null) {
					morsel = stealTypeDomainMorsel(workerIndex, deques);
					if (morsel == null) {
						// The worker finishes once its own deque and every peer deque are empty.
						break;
					}
					telemetry.steals++;
				}
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel sideways type-domain worker interrupted");
				}
				try (KeyRunCursor typeRoots = sourceTypes.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)) {
					if (typeRoots == null) {
						return new ParallelPlaneResult(counters, telemetry, false);
					}
					typeWindow.read(typeRoots, typeScratch, telemetry);
				}
				if (usage != null) {
					usage.bindTypes(typeWindow);
				}
				telemetry.sidewaysTypeMorsels++;
				telemetry.sidewaysSubjects += typeWindow.size;
				final long firstSubject = typeWindow.subjectIds[0];
				// Example: keyCount 1000 and morsel [500,750) give upperSubject=keyAt(750), so
				// each edge is scanned over [lowerBound(first subject), lowerBound(upperSubject))
				// and roots of the next morsel are excluded. The last morsel has no upper bound
				// and scans to the edge's keyCount.
				final boolean hasUpperBound = morsel.toOrdinal < sourceTypes.keyCount();
				final long upperSubject = hasUpperBound ? sourceTypes.keyAt(morsel.toOrdinal) : 0L;
				for (final int predicateOrdinal : acceptedOrdinals) {
					pollCancellation(++pollTick);
					if (peerStopped(workerFailure, pollTick)) {
						return new ParallelPlaneResult(counters, telemetry, true);
					}
					final NativeAdjacency edge = edges[predicateOrdinal];
					final long fromOrdinal = edge.lowerBoundKeyOrdinal(firstSubject);
					final long toOrdinal = hasUpperBound ? edge.lowerBoundKeyOrdinal(upperSubject)
							: edge.keyCount();
					try (KeyRunCursor edgeRoots = edge.openKeyRunCursor(fromOrdinal, toOrdinal)) {
						if (edgeRoots == null) {
							return new ParallelPlaneResult(counters, telemetry, false);
						}
						accumulateSidewaysPlane(typeWindow, edgeRoots, predicateOrdinal, targetTypes, fibers,
								linkage, usage, counters, telemetry, workerFailure);
					}
				}
				telemetry.morsels++;
			}
			// After a peer failure, flushing or emitting would publish partial per-worker state,
			// so both are skipped.
			if (workerFailure.get() != null) {
				return new ParallelPlaneResult(counters, telemetry, true);
			}
			// Linkage flushes and usage emits once per worker, after all its morsels, into that
			// worker's own counters.
			if (linkage != null) {
				linkage.flush(targetTypes, counters);
			}
			if (usage != null) {
				usage.emit(counters);
			}
			return new ParallelPlaneResult(counters, telemetry, true);
		} finally {
			for (final NativeAdjacency adjacency : edges) {
				closeAdjacency(adjacency);
			}
		}
	}

	/**
	 * Merge join of ascending edge roots against the ascending window subjects. Each matched
	 * subject's run goes either through the single-type fast path or through fiber batches against
	 * every type of that subject.
	 */
	private void accumulateSidewaysPlane(final TypeDomainWindow typeWindow, final KeyRunCursor edgeRoots,
			final int predicateOrdinal, final NativeAdjacency targetTypes, final FiberBatch fibers,
			final LinkageMorsel linkage, final UsageAccumulator usage, final PairCountMap counters,
			final PlaneMorselTelemetry telemetry, final AtomicReference<Throwable> workerFailure) {
		// Usage counting takes the batched root-count path.
		if (usage != null) {
			accumulateSidewaysUsagePlane(typeWindow, edgeRoots, predicateOrdinal, usage, telemetry, workerFailure);
			return;
		}
		// Edge roots and type-window subjects are both ascending, so the type cursor only moves forward.
		int typeCursor = 0;
		int pollTick = 0;
		while (edgeRoots.advance()) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			telemetry.sidewaysEdgeProbes++;
			telemetry.predicateRoots++;
			final long edgeRoot = edgeRoots.key();
			// The cursor only re-searches when the current subject is not the root, and
			// lowerBoundSubject starts from typeCursor, so the window is scanned forward once.
			if (typeCursor >= typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
				typeCursor = typeWindow.lowerBoundSubject(edgeRoot, typeCursor);
			}
			if (typeCursor == typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
				continue;
			}
			telemetry.sidewaysEdgeMatches++;
			// Roots are distinct ascending keys, so a matched subject cannot match again and the
			// cursor moves past it.
			final int sourceIndex = typeCursor++;
			final long edgeRunSize = edgeRoots.runSize();
			final int sourceTypeOffset = typeWindow.typeOffsets[sourceIndex];
			if (typeWindow.typeLengths[sourceIndex] == 1) {
				linkage.appendSingleTypedRun(typeWindow.typeValues[sourceTypeOffset],
						typeWindow.typeMultiplicities[sourceTypeOffset], edgeRoots,
						edgeRunSize, targetTypes, counters, workerFailure);
				continue;
			}
			do {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				final int fiberCount = edgeRoots.fillFibers(fibers, false); // linkage only
				// An empty fill ends the run even if nextRunOffset has not reached edgeRunSize,
				// which prevents an endless loop.
				if (fiberCount == 0) {
					break;
				}
				linkage.appendTypedFibers(typeWindow, sourceIndex, fibers, fiberCount, targetTypes,
						counters, workerFailure);
			} while (fibers.nextRunOffset() < edgeRunSize);
		}
	}

	private void accumulateSidewaysUsagePlane(final TypeDomainWindow typeWindow, final KeyRunCursor edgeRoots,
			final int predicateOrdinal, final UsageAccumulator usage, final PlaneMorselTelemetry telemetry,
			final AtomicReference<Throwable> workerFailure) {
		// Stream overlapping edge roots in batches of root counts and multiply each matching root's multiplicity
		// into the usage of its types.
		int typeCursor = 0;
		final long[] usagePlane = usage.plane(predicateOrdinal);
		int pollTick = 0;
		// Each batch copies up to rootIds.length roots with their multiplicities; zero copied
		// means the edge range is exhausted.
		for (int copied; (copied = edgeRoots.fillRootCounts(usage.rootIds, 0, usage.rootMultiplicities, 0,
				usage.rootIds.length)) != 0;) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			telemetry.sidewaysRootCountBatches++;
			telemetry.sidewaysEdgeProbes += copied;
			telemetry.predicateRoots += copied;
			for (int rootIndex = 0; rootIndex < copied; rootIndex++) {
				pollCancellation(++pollTick);
				if (peerStopped(workerFailure, pollTick)) {
					return;
				}
				// Once the window is exhausted, no later root can match, so the remaining batches
				// are abandoned.
				if (typeCursor >= typeWindow.size) {
					return;
				}
				final long edgeRoot = usage.rootIds[rootIndex];
				if (typeWindow.subjectIds[typeCursor] != edgeRoot) {
					typeCursor = typeWindow.lowerBoundSubject(edgeRoot, typeCursor);
				}
				if (typeCursor == typeWindow.size || typeWindow.subjectIds[typeCursor] != edgeRoot) {
					continue;
				}
				telemetry.sidewaysEdgeMatches++;
				accumulateSidewaysUsage(typeWindow, typeCursor++, usage.rootMultiplicities[rootIndex], usagePlane,
						workerFailure);
			}
		}
	}

	/**
	 * Adds typeMultiplicity × edgeMultiplicity to each of the subject's types. Example: a subject
	 * with type A (multiplicity 2) and type B (multiplicity 1), under edge multiplicity 3, adds 6
	 * to A and 3 to B. multiplyExact and addExact throw on overflow.
	 */
	private static void accumulateSidewaysUsage(final TypeDomainWindow typeWindow, final int sourceIndex,
			final long edgeMultiplicity, final long[] usagePlane, final AtomicReference<Throwable> workerFailure) {
		final int typeEnd = typeWindow.typeOffsets[sourceIndex] + typeWindow.typeLengths[sourceIndex];
		int pollTick = 0;
		for (int typeIndex = typeWindow.typeOffsets[sourceIndex]; typeIndex < typeEnd; typeIndex++) {
			pollCancellation(++pollTick);
			if (peerStopped(workerFailure, pollTick)) {
				return;
			}
			final long multiplicity = Math.multiplyExact(typeWindow.typeMultiplicities[typeIndex],
					edgeMultiplicity);
			final int typeOrdinal = typeWindow.typeResultOrdinals[typeIndex];
			usagePlane[typeOrdinal] = Math.addExact(usagePlane[typeOrdinal], multiplicity);
		}
	}

	/**
	 * Peers are tried in ring order after the thief. With 4 deques, worker 2 tries 3, 0, then 1,
	 * taking from the head of each deque, and returns null only when all are empty.
	 */
	private static TypeDomainMorsel stealTypeDomainMorsel(final int workerIndex,
			final ConcurrentLinkedDeque<TypeDomainMorsel>[] deques) {
		for (int offset = 1; offset < deques.length; offset++) {
			final TypeDomainMorsel morsel = deques[(workerIndex + offset) % deques.length].pollFirst();
			if (morsel != null) {
				return morsel;
			}
		}
		return null;
	}
}
