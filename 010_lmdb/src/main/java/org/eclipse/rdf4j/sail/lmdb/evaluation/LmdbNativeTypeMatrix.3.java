package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.QueryEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.QueryEvaluationStep;

@Experimental
final class LmdbNativeTypeMatrix implements QueryEvaluationStep {

	/**
	 * This counter is shared by all instances and threads.
	 */
	static final AtomicLong NON_RESOURCE_PLANES_PRUNED = new AtomicLong();

	private final long subjectTypePredicate;
	private final long objectTypePredicate;

	private static final class ResourcePlanePages {
		private boolean mayContainResource;
		private boolean complete = true;
		private long pages;
		private long rejectablePages;
		private long rootRows;
		private long rejectableRootRows;
		private long fibers;
		private long rejectableFibers;

		/**
		 * An incomplete result always says a resource may be present, so callers never prune on
		 * it.
		 */
		private static ResourcePlanePages incomplete() {
			ResourcePlanePages result = new ResourcePlanePages();
			result.mayContainResource = true;
			result.complete = false;
			return result;
		}

		private static ResourcePlanePages forAdjacency(NativeLmdbQuerySource.NativeAdjacency adjacency) {
			ResourcePlanePages result = new ResourcePlanePages();
			result.pages = adjacency.pageCount();
			result.rootRows = adjacency.keyCount();
			result.fibers = adjacency.quadCount();
			// Negative counts mark the adjacency statistics as unusable.
			if (result.pages < 0L || result.rootRows < 0L || result.fibers < 0L) {
				result.complete = false;
			}
			return result;
		}
	}

	private static ResourcePageAdmission resourceNeighborPredicates(NativeLmdbQuerySource.NativeProbe probe,
			LongHashSet candidates, long[] allPredicates, LmdbAdjacencyOptimizationTelemetry telemetry)
			throws IOException {
		LongHashSet eligible = new LongHashSet(Math.max(4, allPredicates.length));
		ResourcePageAdmission result = new ResourcePageAdmission(eligible);
		if (telemetry != null) {
			telemetry.trackPageHeaderFastPaths();
		}
		int pollTick = 0;
		for (long predicate : allPredicates) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			// A null candidate set admits every predicate.
			if (candidates != null && !candidates.contains(predicate)) {
				continue;
			}
			if (telemetry != null) {
				telemetry.planeVisited();
			}
			ResourcePlanePages objectPages = inspectResourceNeighborPages(probe, predicate, true, telemetry);
			// A plane is pruned only when every non-empty page is homogeneous with a non-resource
			// neighbour kind.
			if (!objectPages.mayContainResource) {
				NON_RESOURCE_PLANES_PRUNED.incrementAndGet();
				if (telemetry != null) {
					telemetry.headerRejectedPages(objectPages.rejectablePages);
				}
				continue;
			}
			result.eligiblePredicates.add(predicate);
			result.addEligible(objectPages);
		}
		return result;
	}

	private static ResourcePlanePages inspectResourceNeighborPages(NativeLmdbQuerySource.NativeProbe probe,
			long predicate, boolean outgoing, LmdbAdjacencyOptimizationTelemetry telemetry) throws IOException {
		try (NativeLmdbQuerySource.NativeAdjacency adjacency = probe.adjacency(predicate, outgoing)) {
			if (adjacency == null) {
				return ResourcePlanePages.incomplete();
			}
			ResourcePlanePages result = ResourcePlanePages.forAdjacency(adjacency);
			try (NativeLmdbQuerySource.NativeAdjacency.AdjacencyPageCursor pages = adjacency.openPageCursor()) {
				// Without a page cursor or valid counts the plane is reported as possibly
				// containing resources, so it is never pruned.
				if (pages == null || !result.complete) {
					return ResourcePlanePages.incomplete();
				}
				int pollTick = 0;
				while (pages.advance()) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (telemetry != null) {
						telemetry.pageVisited();
					}
					// Pages without fibers neither prove a resource nor count as rejectable.
					if (pages.fiberCount() == 0) {
						continue;
					}
					// A mixed page could hold a resource, so the whole plane is kept and the scan
					// stops early. The rejectable counts are then partial.
					boolean homogeneous = pages.uniformNeighborTermKind();
					if (telemetry != null) {
						telemetry.neighborKindHeader(homogeneous);
					}
					if (!homogeneous) {
						result.mayContainResource = true;
						return result;
					}
					// A homogeneous page needs only one decoded neighbour to learn its kind.
					int kind = pageRepresentativeNeighborKind(pages);
					if (telemetry != null) {
						telemetry.neighborIdsDecoded(1L);
					}
					if (resourceTermKind(kind)) {
						result.mayContainResource = true;
						return result;
					}
					result.rejectablePages++;
					// Math.addExact throws ArithmeticException rather than wrapping on overflow.
					result.rejectableRootRows = Math.addExact(result.rejectableRootRows, pages.rowCount());
					result.rejectableFibers = Math.addExact(result.rejectableFibers, pages.fiberCount());
				}
				return result;
			}
		}
	}

	private ParallelPlaneResult scanSidewaysTypeMorsels(NativeLmdbQuerySource ownerSource,
			int ownerIndex, ConcurrentLinkedDeque<TypeDomainMorsel>[] ownerMorsels,
			long[] plannerPredicates, int[] accepted, boolean reverse,
			AtomicReference<Throwable> firstFailure) throws IOException {
		PairCountMap result = new PairCountMap();
		PlaneMorselTelemetry morselTelemetry = new PlaneMorselTelemetry();
		// Only accepted ordinals are filled; the rest stay null when closed.
		NativeLmdbQuerySource.NativeAdjacency[] usageEdges = new NativeLmdbQuerySource.NativeAdjacency[plannerPredicates.length];
		try (NativeLmdbQuerySource.NativeProbe probe = ownerSource.newProbe();
				NativeLmdbQuerySource.NativeAdjacency sourceTypes = probe.adjacency(
						reverse ? this.objectTypePredicate : this.subjectTypePredicate, true);
				NativeLmdbQuerySource.NativeAdjacency targetTypes = linkageMode()
						? probe.adjacency(reverse ? this.subjectTypePredicate : this.objectTypePredicate, true)
						: null;
				LinkageMorsel compactLinkage = linkageMode()
						? LinkageMorsel.acquire(morselTelemetry, reverse) : null) {
			// && binds tighter than ||, so the target-type checks apply only in linkage mode.
			// supported=false asks the caller to use another strategy.
			if (sourceTypes == null || !sourceTypes.runsNeighborOrdered()
					|| !sourceTypes.supportsKeyEnumeration() || linkageMode()
					&& (targetTypes == null || !targetTypes.runsNeighborOrdered())) {
				return new ParallelPlaneResult(result, morselTelemetry, false);
			}
			int pollTick = 0;
			for (int planeOrdinal : accepted) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(firstFailure, pollTick)) {
					// A stop caused by a peer still reports supported=true. The partial result is
					// discarded through firstFailure.
					return new ParallelPlaneResult(result, morselTelemetry, true);
				}
				// The edge is stored before it is checked, so the finally block also closes a
				// rejected one.
				usageEdges[planeOrdinal] = probe.adjacency(plannerPredicates[planeOrdinal], !reverse);
				if (usageEdges[planeOrdinal] == null || !usageEdges[planeOrdinal].runsNeighborOrdered()
						|| !usageEdges[planeOrdinal].supportsKeyEnumeration()) {
					return new ParallelPlaneResult(result, morselTelemetry, false);
				}
			}
			TypeDomainWindow typeWindow = new TypeDomainWindow();
			TypeScratch typeScratch = new TypeScratch();
			// Usage mode and linkage mode are exclusive; each allocates only its own accumulator
			// or fiber batch.
			UsageAccumulator compactUsage = linkageMode() ? null : new UsageAccumulator(plannerPredicates);
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fibers = linkageMode()
					? new NativeLmdbQuerySource.NativeAdjacency.FiberBatch(256) : null;
			while (firstFailure.get() == null) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				// Own work is taken from the tail; idle workers steal from the heads of the other deques.
				TypeDomainMorsel morsel = ownerMorsels[ownerIndex].pollLast();
				if (morsel == null) {
					morsel = stealTypeDomainMorsel(ownerIndex, ownerMorsels);
					if (morsel == null) {
						break;
					}
					morselTelemetry.steals++;
				}
				// Interruption is checked once per morsel, after it is taken.
				if (Thread.currentThread().isInterrupted()) {
					throw new QueryEvaluationException("parallel sideways type-domain worker interrupted");
				}
				try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = sourceTypes
						.openKeyRunCursor(morsel.fromOrdinal, morsel.toOrdinal)) {
					if (cursor == null) {
						return new ParallelPlaneResult(result, morselTelemetry, false);
					}
					typeWindow.read(cursor, typeScratch, morselTelemetry);
				}
				if (compactUsage != null) {
					compactUsage.bindTypes(typeWindow);
				}
				morselTelemetry.sidewaysTypeMorsels++;
				morselTelemetry.sidewaysSubjects += typeWindow.size;
				long firstSubject = typeWindow.subjectIds[0];
				// The final morsel has no upper key and runs to the end of each edge plane.
				// Otherwise the upper bound is the first subject of the next morsel, so the edge
				// ranges of neighbouring morsels never overlap. upperSubject is only read when
				// bounded.
				boolean bounded = morsel.toOrdinal < sourceTypes.keyCount();
				long upperSubject = bounded ? sourceTypes.keyAt(morsel.toOrdinal) : 0L;
				for (int ordinal : accepted) {
					LmdbNativeProbeDeadline.poll(++pollTick);
					if (peerStopped(firstFailure, pollTick)) {
						return new ParallelPlaneResult(result, morselTelemetry, true);
					}
					NativeLmdbQuerySource.NativeAdjacency edge = usageEdges[ordinal];
					long from = edge.lowerBoundKeyOrdinal(firstSubject);
					long to = bounded ? edge.lowerBoundKeyOrdinal(upperSubject) : edge.keyCount();
					try (NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor cursor = edge.openKeyRunCursor(from, to)) {
						if (cursor == null) {
							return new ParallelPlaneResult(result, morselTelemetry, false);
						}
						accumulateSidewaysPlane(typeWindow, cursor, ordinal, targetTypes, fibers,
								compactLinkage, compactUsage, result, morselTelemetry, firstFailure);
					}
				}
				morselTelemetry.morsels++;
			}
			// After a failure nothing is flushed or emitted, so partial linkage and usage state
			// never reaches the result.
			if (firstFailure.get() != null) {
				return new ParallelPlaneResult(result, morselTelemetry, true);
			}
			// Flushing happens once, after all morsels, because linkage and usage state
			// accumulates across them.
			if (compactLinkage != null) {
				compactLinkage.flush(targetTypes, result);
			}
			if (compactUsage != null) {
				compactUsage.emit(result);
			}
			return new ParallelPlaneResult(result, morselTelemetry, true);
		} finally {
			for (NativeLmdbQuerySource.NativeAdjacency usageEdge : usageEdges) {
				closeAdjacency(usageEdge);
			}
		}
	}

	private void accumulateSidewaysPlane(TypeDomainWindow subjectTypes,
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edge, int planeOrdinal,
			NativeLmdbQuerySource.NativeAdjacency objectTypes,
			NativeLmdbQuerySource.NativeAdjacency.FiberBatch fiberScratch, LinkageMorsel compactLinkage,
			UsageAccumulator compactUsage, PairCountMap result,
			PlaneMorselTelemetry morselTelemetry,
			AtomicReference<Throwable> firstFailure) {
		if (compactUsage != null) {
			accumulateSidewaysUsagePlane(subjectTypes, edge, planeOrdinal, compactUsage,
					morselTelemetry, firstFailure);
			return;
		}
		int typeSubject = 0;
		int pollTick = 0;
		while (edge.advance()) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(firstFailure, pollTick)) {
				return;
			}
			morselTelemetry.sidewaysEdgeProbes++;
			morselTelemetry.predicateRoots++;
			long edgeSubject = edge.key();
			// Edge keys and window subjects both ascend, so the search resumes from the current
			// position instead of restarting at zero.
			if (typeSubject >= subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
				typeSubject = subjectTypes.lowerBoundSubject(edgeSubject, typeSubject);
			}
			if (typeSubject == subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
				continue;
			}
			morselTelemetry.sidewaysEdgeMatches++;
			// Post-increment, since each subject is matched at most once per edge cursor.
			int workingTypeSubject = typeSubject++;
			long runSize = edge.runSize();
			int typeOffset = subjectTypes.typeOffsets[workingTypeSubject];
			// Subjects with exactly one type take a run-level path that needs no fiber expansion.
			if (subjectTypes.typeLengths[workingTypeSubject] == 1) {
				compactLinkage.appendSingleTypedRun(subjectTypes.typeValues[typeOffset],
						subjectTypes.typeMultiplicities[typeOffset], edge, runSize, objectTypes,
						result, firstFailure);
				continue;
			}
			// Subjects with several types are expanded fiber batch by fiber batch until the run is consumed.
			do {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(firstFailure, pollTick)) {
					return;
				}
				// A batch that yields no fibers ends the run, so the loop cannot spin without
				// progress.
				int filled = edge.fillFibers(fiberScratch, false);
				if (filled == 0) {
					break;
				}
				compactLinkage.appendTypedFibers(subjectTypes, workingTypeSubject, fiberScratch, filled,
						objectTypes, result, firstFailure);
			} while (fiberScratch.nextRunOffset() < runSize);
		}
	}

	private void accumulateSidewaysUsagePlane(TypeDomainWindow subjectTypes,
			NativeLmdbQuerySource.NativeAdjacency.KeyRunCursor edge, int planeOrdinal,
			UsageAccumulator usage, PlaneMorselTelemetry morselTelemetry,
			AtomicReference<Throwable> firstFailure) {
		int typeSubject = 0;
		// delta is this plane's per-type accumulator, indexed by the type result ordinal.
		long[] delta = usage.plane(planeOrdinal);
		int rows;
		int pollTick = 0;
		// fillRootCounts returns 0 once the cursor is exhausted.
		while ((rows = edge.fillRootCounts(usage.rootIds, 0, usage.rootMultiplicities, 0,
				usage.rootIds.length)) != 0) {
			LmdbNativeProbeDeadline.poll(++pollTick);
			if (peerStopped(firstFailure, pollTick)) {
				return;
			}
			morselTelemetry.sidewaysRootCountBatches++;
			morselTelemetry.sidewaysEdgeProbes += rows;
			morselTelemetry.predicateRoots += rows;
			for (int edgeSubjectIndex = 0; edgeSubjectIndex < rows; edgeSubjectIndex++) {
				LmdbNativeProbeDeadline.poll(++pollTick);
				if (peerStopped(firstFailure, pollTick)) {
					return;
				}
				// Edge subjects ascend, so once the window is exhausted no later row can match.
				if (typeSubject >= subjectTypes.size) {
					return;
				}
				long edgeSubject = usage.rootIds[edgeSubjectIndex];
				if (subjectTypes.subjectIds[typeSubject] != edgeSubject) {
					typeSubject = subjectTypes.lowerBoundSubject(edgeSubject, typeSubject);
				}
				if (typeSubject == subjectTypes.size || subjectTypes.subjectIds[typeSubject] != edgeSubject) {
					continue;
				}
				morselTelemetry.sidewaysEdgeMatches++;
				int workingTypeSubject = typeSubject++;
				accumulateSidewaysUsage(subjectTypes, workingTypeSubject,
						usage.rootMultiplicities[edgeSubjectIndex], delta, firstFailure);
			}
		}
	}

	private static void accumulateSidewaysUsage(TypeDomainWindow subjectTypes, int typeSubject,
			long edgeMultiplicity, long[] delta, AtomicReference<Throwable> firstFailure) {
		for (int index = subjectTypes.typeOffsets[typeSubject],
				end = index + subjectTypes.typeLengths[typeSubject]; index < end; index++) {
			// The poll tick restarts at 1 for every subject.
			LmdbNativeProbeDeadline.poll(index - subjectTypes.typeOffsets[typeSubject] + 1);
			if (peerStopped(firstFailure, index - subjectTypes.typeOffsets[typeSubject] + 1)) {
				return;
			}
			// Math.multiplyExact and Math.addExact throw ArithmeticException on overflow. For
			// example, type multiplicity 3 times edge multiplicity 4 adds 12 to that type's slot.
			long product = Math.multiplyExact(subjectTypes.typeMultiplicities[index], edgeMultiplicity);
			int typeOrdinal = subjectTypes.typeResultOrdinals[index];
			delta[typeOrdinal] = Math.addExact(delta[typeOrdinal], product);
		}
	}

	private static TypeDomainMorsel stealTypeDomainMorsel(int ownerIndex,
			ConcurrentLinkedDeque<TypeDomainMorsel>[] ownerMorsels) {
		// Probing starts at the next deque and wraps around, skipping the worker's own deque. With
		// a single deque this always returns null.
		for (int probe = 1; probe < ownerMorsels.length; probe++) {
			TypeDomainMorsel candidate = ownerMorsels[(ownerIndex + probe) % ownerMorsels.length]
					.pollFirst();
			if (candidate != null) {
				return candidate;
			}
		}
		return null;
	}

	private record TypeDomainMorsel(long fromOrdinal, long toOrdinal) {
	}

	private record ParallelPlaneResult(PairCountMap counters,
			PlaneMorselTelemetry telemetry, boolean supported) {
	}
}
