package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private final LmdbDirectAdjacencyOptions options;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private volatile boolean closed;

	// A handle of -1 marks an exactly empty row, -2 a row the snapshot cannot serve.
	private record ResolvedRow(long handle, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMetrics.FallbackReason reason, boolean singlePageContextMiss) {
		private static final ResolvedRow EXACT_EMPTY = new ResolvedRow(-1L, null, null, false);
		/**
		 * This differs from EXACT_EMPTY only by the single-page context miss flag.
		 */
		private static final ResolvedRow SINGLE_PAGE_EMPTY = new ResolvedRow(-1L, null, null, true);
		private static final ResolvedRow PENDING = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW, false);
		private static final ResolvedRow UNCOVERED = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED, false);
	}

	/**
	 * Upper bound on the work of an unbound-predicate sweep, or -1 when no universal candidate is
	 * offered. Without visible overlays the bound is one unit per predicate.
	 */
	long predicateSweepWorkUpper(LmdbAdjacencyReadView view) {
		if (!offersUniversalCandidate(view)) {
			return -1L;
		}
		long predicates = view.state()
				.planeStatistics()
				.predicateDomain()
				.size();
		long overlayRows = 0L;
		LmdbAdjacencyOverlaySet overlays = view.state()
				.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				// Only overlay generations at or below the snapshot revision are visible to this
				// read.
				if (generation.revision() <= view.snapshotRevision()) {
					overlayRows = LmdbUtil.saturatedAdd(overlayRows, generation.rowCount());
				}
			}
		}
		if (overlayRows == 0L) {
			return predicates;
		}
		// Saturating arithmetic keeps the upper bound at Long.MAX_VALUE instead of overflowing.
		long perPredicate = LmdbUtil.saturatedAdd(1L, LmdbUtil.saturatedAdd(overlayRows, overlayRows));
		// perPredicate is at least 1, so the division is defined. Example: 10 predicates and 3
		// overlay rows give perPredicate 7, sliceWork 70 and a bound of 73.
		long sliceWork = predicates > Long.MAX_VALUE / perPredicate ? Long.MAX_VALUE : predicates * perPredicate;
		return LmdbUtil.saturatedAdd(sliceWork, overlayRows);
	}

	/**
	 * Upper bound on the work of a node-predicate walk, or -1 when that walk cannot be served.
	 * Example: 100 base incidences and visible generations of 5 and 7 rows give 112 rows, 3
	 * sources, 6 per round and a bound of 672.
	 */
	long nodePredicateWorkUpper(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
		if (!mayOfferStatementAccess(view) || !nodePredicateServingEnabled()) {
			return -1L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		int plane = plane(bySubject, explicit);
		if (state.base() == null || !state.base()
				.coverage()
				.isFull()
				|| !state.base()
						.supportsPredicateEnumeration(plane)) {
			return -1L;
		}
		long rows = state.base()
				.nodePredicateIndex()
				.incidenceCount(plane);
		long sources = 1L;
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					rows = LmdbUtil.saturatedAdd(rows, generation.rowCount());
					sources += 1L;
				}
			}
		}
		// sources starts at 1 for the base, so perRound is at least 2 and the division below is
		// defined.
		long perRound = sources * 2L;
		return rows > Long.MAX_VALUE / perRound ? Long.MAX_VALUE : rows * perRound;
	}

	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId,
			long predId, long objId, long contextId, boolean requireDirectAll) {
		return tryOpenUniversal(view, requestedOrder, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId,
			long predId, long objId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!exactFullSnapshot(view)) {
			return null;
		}
		final RecordIterator iteratorResult;
		// A null order or P order takes the node or predicate path. Every other order is opened by
		// openUniversalOrdered.
		if (requestedOrder != null && requestedOrder != StatementOrder.P) {
			iteratorResult = openUniversalOrdered(view, requestedOrder, subjId, predId, objId, contextId,
					requireDirectAll, cancellation);
		} else {
			// The node-predicate path is tried only when the predicate is unbound. Direction -1
			// means it does not apply, and 0 selects the subject plane.
			int nodeDirection = predId <= 0L ? nodePredicateDirection(view, subjId, objId, requireDirectAll) : -1;
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				// The opposite end is passed as a neighbor only when both subject and object are
				// bound.
				long neighbor = subjId > 0L && objId > 0L ? (bySubject ? objId : subjId) : -1L;
				iteratorResult = new LmdbDirectNodeIterator(view, plane(bySubject, requireDirectAll),
						bySubject ? subjId : objId, contextId, nodeDirection, neighbor,
						this::onNodePredicateInconsistency, cancellation);
			} else {
				iteratorResult = predId > 0L
						? openCompletePredicateSlice(view, subjId, predId, objId, contextId, requireDirectAll,
								requestedOrder, cancellation)
						: new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subjId, objId, contextId,
								requireDirectAll, requestedOrder, cancellation);
			}
		}
		// A hit is counted only when an iterator was actually opened.
		if (iteratorResult != null) {
			metrics.recordHit();
		}
		return iteratorResult;
	}

	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll) {
		return tryOpenRange(view, range, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!exactFullSnapshot(view)) {
			return null;
		}
		// Candidates are produced in adjacency order, then spill-sorted into the range's field
		// order, and only after that filtered to the key range.
		RecordIterator broad = predId > 0L
				? openCompletePredicateSlice(view, subjId, predId, objId, contextId, requireDirectAll, null,
						cancellation)
				: tryOpenUniversal(view, null, subjId, predId, objId, contextId, requireDirectAll, cancellation);
		RecordIterator ordered = new LmdbDirectAdjacencySpillSortIterator(broad, range.indexFieldSeq(), cancellation);
		return new LmdbKeyRangeFilteringIterator(ordered, range, cancellation);
	}

	double estimateRangeWork(LmdbAdjacencyReadView view, LmdbKeyRange range,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			double estimatedRows) {
		double candidates = estimateUniversalWork(view, null, subjId, predId, objId, contextId, requireDirectAll,
				estimatedRows);
		// NaN or non-positive estimates pass through unchanged.
		if (!Double.isFinite(candidates) || candidates <= 0d) {
			return candidates;
		}
		// Candidate extraction, plus the O(n log n) sort, plus the range filter pass, which is
		// cheaper when the range bounds decode.
		double sortWork = candidates * (Math.log(Math.max(2d, candidates)) / Math.log(2d));
		// Example: 1024 candidates give sortWork 1024 * 10 = 10240. With decoded bounds the filter
		// costs 128, for a total of 11392.
		double rangeFilterWork = range.decodedBounds() != null ? candidates * 0.125d : candidates;
		return candidates + sortWork + rangeFilterWork;
	}

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId, long predId,
			long objId, long contextId, boolean requireDirectAll) {
		double resultRows = estimateResultRows(view, subjId, predId, objId, contextId, requireDirectAll);
		return estimateUniversalWork(view, requestedOrder, subjId, predId, objId, contextId, requireDirectAll,
				resultRows);
	}

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder requestedOrder, long subjId, long predId,
			long objId, long contextId, boolean requireDirectAll, double resultRows) {
		// NaN or non-positive row counts are returned as they are.
		if (!Double.isFinite(resultRows) || resultRows <= 0d) {
			return resultRows;
		}
		LmdbAdjacencyPlaneStatistics.PredicateDomain domain = view.state()
				.planeStatistics()
				.predicateDomain();
		double candidates = resultRows;
		if (predId <= 0L) {
			// This matches tryOpenUniversal, which uses the node path only for a null or P order.
			int nodeDirection = (requestedOrder == null || requestedOrder == StatementOrder.P)
					? nodePredicateDirection(view, subjId, objId, requireDirectAll)
					: -1;
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				try (LmdbAdjacencyLookupContext lookup = new LmdbAdjacencyLookupContext()) {
					candidates += nodePredicateWork(view, bySubject ? subjId : objId,
							plane(bySubject, requireDirectAll), lookup,
							new ImmutablePagedQuadCsfIndex.RowCursor());
				}
			} else {
				// An unbound predicate sweep visits every predicate of the domain.
				candidates += domain.size();
			}
		}
		// The size guard keeps an empty domain from giving 0 * log(0), which is NaN. With 8
		// predicates this adds 8 * 3 = 24 for merging the per-predicate slices into S or O order.
		if (requestedOrder == StatementOrder.S || requestedOrder == StatementOrder.O) {
			if (predId <= 0L && domain.size() > 1) {
				candidates += domain.size() * (Math.log(domain.size()) / Math.log(2d));
			}
		} else if (requestedOrder == StatementOrder.C) {
			// C order charges a full sort of the result. The max keeps the log factor at least 1.
			candidates += resultRows * (Math.log(Math.max(2d, resultRows)) / Math.log(2d));
		}
		// A non-negative contextId is charged as a filtered read.
		if (contextId >= 0L) {
			// The context filter is charged as one light extra pass over the rows.
			candidates += resultRows * 0.125d;
		}
		return candidates;
	}

	double estimateResultRows(LmdbAdjacencyReadView view, long subjId, long predId, long objId, long contextId,
			boolean requireDirectAll) {
		return estimateResultRows(view, subjId, predId, objId, contextId, requireDirectAll, null);
	}

	double estimateResultRows(LmdbAdjacencyReadView view, long subjId, long predId, long objId, long contextId,
			boolean requireDirectAll, NativeLmdbQuerySource.CursorCancellation cancellation) {
		// This is stricter than exactFullSnapshot, which allows a snapshot older than the applied
		// revision. Estimates come only from the latest applied state, and NaN means no estimate.
		if (!exactFullSnapshot(view) || view.snapshotRevision() != view.state()
				.appliedRevision()) {
			return Double.NaN;
		}
		LmdbAdjacencyPlaneStatistics statistics = view.state()
				.planeStatistics();
		LmdbAdjacencyPlaneStatistics.PredicateDomain domain = statistics.predicateDomain();
		// A worker cancellation is derived only when a context filter is applied and a
		// cancellation was given. It is checkpointed before and after the count.
		NativeLmdbQuerySource.CursorCancellation graphCancellation = contextId >= 0L && cancellation != null
				? cancellation.forWorker()
				: null;
		if (graphCancellation != null) {
			graphCancellation.checkpointNow();
		}
		Runnable continuationPoll = graphContinuationPoll(contextId, graphCancellation);
		double estimate;
		if (predId > 0L) {
			estimate = estimatePredicateRows(view, predId, subjId, objId, contextId, requireDirectAll, statistics,
					continuationPoll);
		} else if (subjId <= 0L && objId <= 0L) {
			// Fully unbound: sum the per-predicate quad counts of the subject plane.
			estimate = 0d;
			// Only the subject plane is summed, so each quad is counted once.
			int plane = plane(true, requireDirectAll);
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				if (continuationPoll != null) {
					continuationPoll.run();
				}
				estimate += statistics.quadCount(domain.predicateAt(ordinal), plane);
			}
		} else {
			int nodeDirection = nodePredicateDirection(view, subjId, objId, requireDirectAll);
			if (nodeDirection >= 0) {
				boolean bySubject = nodeDirection == 0;
				// Count the candidate statements of the node directly.
				try (LmdbDirectNodeIterator counter = new LmdbDirectNodeIterator(view,
						plane(bySubject, requireDirectAll), bySubject ? subjId : objId, contextId, nodeDirection,
						-1L, this::onNodePredicateInconsistency, graphCancellation)) {
					estimate = counter.countCandidateStatements();
					if (graphCancellation != null) {
						graphCancellation.checkpointNow();
					}
					// The early return closes the counter and has already done the final
					// checkpoint.
					return estimate;
				}
			} else {
				boolean bySubject = subjId > 0L;
				long key = bySubject ? subjId : objId;
				int plane = plane(bySubject, requireDirectAll);
				// Sum the edge counts of the bound node's row under every predicate.
				LmdbAdjacencyRunCodec.RunCursor estimateRun = new LmdbAdjacencyRunCodec.RunCursor(continuationPoll);
				estimate = 0d;
				for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
					if (continuationPoll != null) {
						continuationPoll.run();
					}
					ResolvedRow row = resolveRow(view, key, plane, domain.predicateAt(ordinal), null, contextId,
							continuationPoll);
					// Handles -1 (empty) and -2 (pending or uncovered) both add nothing to the
					// estimate.
					if (row.handle <= 0L) {
						continue;
					}
					LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, estimateRun, contextId);
					estimate += estimateRun.edgeCount();
				}
			}
		}
		if (graphCancellation != null) {
			graphCancellation.checkpointNow();
		}
		return estimate;
	}

	private double estimatePredicateRows(LmdbAdjacencyReadView view, long predId, long subjId, long objId,
			long contextId, boolean requireDirectAll, LmdbAdjacencyPlaneStatistics statistics,
			Runnable continuationPoll) {
		if (subjId <= 0L && objId <= 0L) {
			return statistics.quadCount(predId, plane(true, requireDirectAll));
		}
		boolean bySubject = subjId > 0L;
		long key = bySubject ? subjId : objId;
		ResolvedRow row = resolveRow(view, key, plane(bySubject, requireDirectAll), predId, null, contextId,
				continuationPoll);
		if (row.handle <= 0L) {
			return 0d;
		}
		LmdbAdjacencyRunCodec.RunCursor estimateRun = new LmdbAdjacencyRunCodec.RunCursor(continuationPoll);
		LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, estimateRun, contextId);
		return estimateRun.edgeCount();
	}

	/**
	 * True only when this store is open, in PREFER mode, not blocked by a write transaction, and
	 * the base covers everything up to the snapshot revision.
	 */
	private boolean exactFullSnapshot(LmdbAdjacencyReadView view) {
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base() == null || !state.base()
				.coverage()
				.isFull()
				|| view.snapshotRevision() > state.appliedRevision()) {
			return false;
		}
		// Any pending commit at or below the snapshot revision makes the snapshot inexact.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending table with a revision above the snapshot is invisible to it and does not
			// disqualify it.
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return true;
	}

	RecordIterator openCompletePredicateSlice(LmdbAdjacencyReadView view,
			long subjId, long predId, long objId, long contextId, boolean requireDirectAll,
			StatementOrder requestedOrder, NativeLmdbQuerySource.CursorCancellation cancellation) {
		boolean subjectBound = subjId > 0L;
		boolean objectBound = objId > 0L;
		if (!subjectBound && !objectBound) {
			// Any order other than O walks the subject plane.
			boolean bySubject = requestedOrder != StatementOrder.O;
			LmdbDirectNativeAdjacency nativeAdjacency = bindAdmittedCompleteAdjacency(view, predId, bySubject,
					requireDirectAll);
			// Under an exact FULL snapshot a missing complete adjacency breaks an invariant, so
			// this throws instead of returning null.
			if (nativeAdjacency == null) {
				throw new IllegalStateException(
						"exact FULL predicate sweep observed an incomplete predicate: " + predId);
			}
			return new LmdbDirectAdjacencyRootIterator(view, nativeAdjacency, predId, contextId, bySubject,
					cancellation);
		}
		boolean bySubject = subjectBound;
		long key = subjectBound ? subjId : objId;
		long boundNeighbor = subjectBound && objectBound ? objId : -1L;
		ResolvedRow row = resolveRow(view, key, plane(bySubject, requireDirectAll), predId, null, contextId,
				graphContinuationPoll(contextId, cancellation));
		// The checkpoint runs before the invariant checks, so a cancelled open stops here first.
		checkpointGraphOpenMiss(row, contextId, cancellation);
		// Handle -2 matches both PENDING and UNCOVERED rows, so a pending row also throws here. An
		// exact FULL snapshot must never yield either.
		if (row.handle == ResolvedRow.UNCOVERED.handle) {
			throw new IllegalStateException(
					"exact FULL predicate sweep observed an uncovered row: " + predId);
		}
		// Handle -1 matches both EXACT_EMPTY and SINGLE_PAGE_EMPTY.
		if (row.handle == ResolvedRow.EXACT_EMPTY.handle) {
			return EmptyRecordIterator.INSTANCE;
		}
		LmdbDirectAdjacencyIterator it = new LmdbDirectAdjacencyIterator();
		if (boundNeighbor > 0L) {
			it.initBoundNeighbor(view, row.catalog, view.state()
					.contextCatalog(),
					row.handle, key, predId, boundNeighbor, contextId, 0, "direct", cancellation);
		} else {
			it.init(view, row.catalog, view.state()
					.contextCatalog(),
					row.handle, key, predId, contextId, bySubject ? 0 : 1, "direct", cancellation);
		}
		return it;
	}

	private RecordIterator openBoundProbe(LmdbAdjacencyReadView view, long subjId, long predId, long objId,
			long contextId, boolean requireDirectAll, LmdbAdjacencyLookupContext lookupContext,
			LmdbDirectAdjacencyIterator reuse, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			StatementOrder requestedOrder, NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (!boundProbeEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND);
			String declineReason = !boundProbeEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.boundProbe.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, declineReason, requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		// The probe always keys the subject plane by the subject, and the object becomes the bound
		// neighbor.
		ResolvedRow accessPath = resolveOpenRow(view, subjId, plane(true, requireDirectAll), predId,
				lookupContext, contextId, cancellation);
		if (accessPath.handle == ResolvedRow.UNCOVERED.handle) {
			metrics.recordFallback(accessPath.reason);
			observe(observer, false, accessPath.reason.name(), requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		if (accessPath.handle == ResolvedRow.EXACT_EMPTY.handle) {
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subjId, predId, objId, contextId);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		// A reused iterator is re-initialised in place and is not allocated again.
		LmdbDirectAdjacencyIterator iterator = reuse != null ? reuse : new LmdbDirectAdjacencyIterator();
		iterator.initBoundNeighbor(view, accessPath.catalog, view.state()
				.contextCatalog(), accessPath.handle, subjId, predId, objId, contextId, 0, "direct", cancellation);
		return observeOpened(iterator, observer, "DOUBLY_BOUND_PROBE", requestedOrder, subjId, predId, objId,
				contextId);
	}

	private RecordIterator openRootScan(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long predId, long contextId, boolean requireDirectAll,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			long subjId, long objId, NativeLmdbQuerySource.CursorCancellation cancellation) {
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN);
			String declineReason = !rootScanEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.rootScan.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, declineReason, requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		// A root scan can yield only S or O order, or no order.
		if (requestedOrder != null && requestedOrder != StatementOrder.S && requestedOrder != StatementOrder.O) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
			observe(observer, false,
					LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(),
					requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		boolean bySubject = requestedOrder != StatementOrder.O;
		LmdbDirectNativeAdjacency nativeAdjacency = bindCompleteAdjacency(view, predId, bySubject,
				requireDirectAll);
		if (nativeAdjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predId),
					requestedOrder, subjId, predId, objId, contextId);
			return null;
		}
		// A bound context absent from the context catalog cannot match any statement. No iterator
		// will take ownership of the native adjacency, so it is closed here.
		if (contextId > 0L && view.state()
				.contextCatalog()
				.ordinalForRaw(contextId) < 0L) {
			nativeAdjacency.close();
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subjId, predId, objId, contextId);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		// The observer result is not used. The root iterator below becomes the owner of
		// nativeAdjacency.
		observeOpened(nativeAdjacency, observer, "ROOT_SCAN", requestedOrder, subjId, predId, objId, contextId);
		return new LmdbDirectAdjacencyRootIterator(view, nativeAdjacency, predId, contextId, bySubject,
				cancellation);
	}

	String rootScanIndexName(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long subjId, long predId, long objId, long contextId) {
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			return null;
		}
		// A root scan applies only when the predicate is the sole bound field.
		if (subjId > 0L || predId <= 0L || objId > 0L) {
			return null;
		}
		if (requestedOrder != null && requestedOrder != StatementOrder.S && requestedOrder != StatementOrder.O) {
			return null;
		}
		// -2 means the predicate has no complete base ordinal.
		if (completeBasePredicateOrdinal(view, predId, false) == -2L) {
			return null;
		}
		// Object order walks the object plane, any other order the subject plane.
		return requestedOrder == StatementOrder.O ? "direct-ospc" : "direct-spoc";
	}

	/**
	 * Names the index that serves the request when the direct adjacency competes with an LMDB index: null when no
	 * universal candidate is offered, empty when no shared order applies.
	 */
	String arbitratedIndexName(LmdbAdjacencyReadView view, StatementOrder requestedOrder,
			long subjId, long predId, long objId, long contextId, String lmdbIndexName) {
		if (!offersUniversalCandidate(view)) {
			return null;
		}

		if (requestedOrder != null) {
			char requestedField = orderField(requestedOrder);
			// A bound field has one value, so ordering on it shares nothing, and "" is returned.
			if (fieldBound(requestedField, subjId, predId, objId, contextId)) {
				return "";
			}
			return (lmdbIndexName != null && !lmdbIndexName.isEmpty() ? "arbitrated-" : "direct-")
					+ requestedField;
		}

		if (lmdbIndexName == null || lmdbIndexName.isEmpty()) {
			return "";
		}

		// ospc is chosen when only predicate and object are bound, spoc when the predicate is
		// otherwise bound, and psoc when it is unbound.
		String directIndexName = predId > 0L && subjId <= 0L && objId > 0L
				? "ospc"
				: predId > 0L ? "spoc" : "psoc";
		String commonOrder = commonVaryingOrder(directIndexName, lmdbIndexName, subjId, predId, objId,
				contextId);
		return commonOrder.isEmpty() ? "" : "arbitrated-" + commonOrder;
	}

}
