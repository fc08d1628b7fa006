package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Adjacency provider that serves statement patterns from the published adjacency state of a read
 * view. Every open method returns null when the caller must use its ordinary index path instead.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {
	private final LmdbDirectAdjacencyOptions options;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	/**
	 * Volatile because open reads it without holding a lock.
	 */
	private volatile boolean closed;

	/**
	 * Result of a row lookup. A handle of -2 means the row cannot be served and reason says why,
	 * -1 means the row is exactly empty, and any other value is a handle into catalog.
	 */
	private static final class ResolvedRow {
		long handle;
		LmdbAdjacencyArenaCatalog catalog;
		LmdbAdjacencyMetrics.FallbackReason reason;
	}

	@Override
	public RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate,
			long object, long context, boolean explicit) throws IOException {
		// Passing null for the order means the result may come back in any order.
		return open(view, txn, null, subject, predicate, object, context, explicit, null, null, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, null, null);
	}

//	Same as the plain overload, but initialises the supplied iterator in place when it serves a bound row.

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator) throws IOException {
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator, null);
	}

//	Reports each access decision to the given observer.

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer)
			throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer);
	}

	@Override
	public RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order,
			long subject, long predicate, long object, long context, boolean explicit) throws IOException {
		return open(view, txn, order, subject, predicate, object, context, explicit, null, null, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext)
			throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, null);
	}

//	Instrumented ordered variant; see the unordered instrumented overload.

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		return open(view, txn, order, subject, predicate, object, context, explicit, searchContext, null, observer);
	}

	/**
	 * Returns null when the pattern must fall back, and records the decision in the metrics and
	 * the observer.
	 */
	private RecordIterator open(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		// A closed store is reported as STORE_CLOSED even when the view is also null. This early
		// exit records no fallback metric.
		if (view == null || !view.servesSnapshot() || closed) {
			observe(observer, false, closed ? "STORE_CLOSED" : "VIEW_DOES_NOT_SERVE_SNAPSHOT", order, subject,
					predicate, object, context);
			return null;
		}
		// Checked after the view and closed checks and before any state is read, so reads inside a
		// writing transaction never see adjacency data that lags behind their own writes.
		if (writeTransactionBlocksAdjacency()) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES);
			observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name(), order, subject,
					predicate, object, context);
			return null;
		}
		// Ids greater than zero are bound. Zero or a negative value leaves that position unbound.
		final boolean subjectBound = subject > 0L;
		final boolean objectBound = object > 0L;
		final boolean predicateBound = predicate > 0L;
		final LmdbAdjacencyPublishedState state = view.state();
		state.base();

//	Ordered requests on a full snapshot go through the universal ordered adapter first.

		if (order != null && exactFullSnapshot(view)) {
			RecordIterator universalOrdered = openUniversalOrdered(view, order, subject, predicate, object, context,
					explicit);
			if (universalOrdered != null) {
				metrics.recordHit();
				observe(observer, true, "UNIVERSAL_ORDER_" + order, order, subject, predicate, object, context);
				return universalOrdered;
			}
		}

		// All three positions are bound, so this is a single-statement probe.
		if (predicateBound && subjectBound && objectBound) {
			if (exactFullSnapshot(view) && !boundProbeEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context,
						explicit);
				observe(observer, true, "UNIVERSAL_BOUND_PROBE", order, subject, predicate, object, context);
				return universal;
			}
			return openBoundProbe(view, subject, predicate, object, context, explicit, searchContext, reusableIterator,
					observer, order);
		}
		// The predicate is bound and exactly one endpoint is bound, so one adjacency row answers
		// the pattern.
		if (predicateBound && subjectBound != objectBound) {
			final long key = subjectBound ? subject : object;
			// 0 walks outgoing edges from the subject, 1 incoming edges to the object.
			final int direction = subjectBound ? 0 : 1;
			final int plane = plane(subjectBound, explicit);
			// The order is checked before the row is resolved so that an incompatible order never
			// costs a lookup.
			if (order != null && !orderCompatible(order, subjectBound)) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			// A handle of -2 means the row cannot be served; -1 means it is exactly empty.
			final ResolvedRow row = resolveRow(view, key, plane, predicate, searchContext, context);
			if (row.handle == -2L) {
				metrics.recordFallback(row.reason);
				observe(observer, false, row.reason.name(), order, subject, predicate, object, context);
				return null;
			}
			// Shadow mode only compares against the ordinary path and always returns null. It runs
			// after the -2 check, so unservable rows are never compared, and before the -1 check,
			// so exact misses are not counted in this mode.
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				maybeShadowCompare(view, txn, subject, predicate, object, context, explicit, row, key, direction);
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			if (row.handle == -1L) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return EmptyRecordIterator.INSTANCE;
			}
			metrics.recordHit();
			final LmdbDirectAdjacencyIterator iterator = reusableIterator != null ? reusableIterator
					: new LmdbDirectAdjacencyIterator();
			// A reusable iterator is reinitialised in place instead of being allocated again.
			iterator.init(view, row.catalog, state.contextCatalog(), row.handle, key, predicate, context, direction,
					"direct");
			observe(observer, true, "BOUND_ROW", order, subject, predicate, object, context);
			return iterator;
		}
		if (!predicateBound && (subjectBound || objectBound)) {
// Only the canonical order P can be served by node predicate enumeration.
			if (order != null && order != StatementOrder.P) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			// With a single bound endpoint, that endpoint decides the direction.
			boolean bySubject = subjectBound;
//	With both endpoints bound and the object row servable, enumerate by subject only when
//	the subject row is servable too and outgoing enumeration is preferred.
			if (subjectBound && objectBound && nodePredicateDecline(view, object, plane(false, explicit)) == null) {
				bySubject = nodePredicateDecline(view, subject, plane(true, explicit)) == null
						&& preferOutgoingNodePredicates(view, subject, object, explicit, searchContext);
			}
			final long key = bySubject ? subject : object;
			// -1 means there is no neighbour filter. It is set only when both endpoints are bound.
			final long neighbor = subjectBound && objectBound ? (bySubject ? object : subject) : -1L;
			final int plane = plane(bySubject, explicit);
			final LmdbAdjacencyMetrics.FallbackReason enumerationDecline = nodePredicateDecline(view, key, plane);
			if (enumerationDecline != null) {
//	A full snapshot can still serve the pattern with a predicate sweep.
				if (exactFullSnapshot(view)) {
					metrics.recordHit();
					observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
					return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
							order);
				}
				metrics.recordFallback(enumerationDecline);
				observe(observer, false, enumerationDecline.name(), order, subject, predicate, object, context);
				return null;
			}
//	A subject that is not a reference has no outgoing statements.
			if (!ValueIds.isReference(key) && bySubject) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				// The miss is recorded in shadow mode too, but the caller still receives null and
				// uses the ordinary path.
				return options.mode() == DirectAdjacencyMode.SHADOW ? null : EmptyRecordIterator.INSTANCE;
			}
			final int direction = bySubject ? 0 : 1;
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				if (shadowSampleDue(txn)) {
					shadowCompare(view, txn, subject, predicate, object, context, explicit,
							new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
									this::onNodePredicateInconsistency),
							direction);
				}
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			metrics.recordHit();
			observe(observer, true, "BOUND_NODE_PREDICATE_ENUMERATION", order, subject, predicate, object, context);
			return new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
					this::onNodePredicateInconsistency);
		}
		if (predicateBound && !subjectBound && !objectBound) {
			if (exactFullSnapshot(view) && !rootScanEnabled()) {
				final RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context,
						explicit);
				observe(observer, true, "UNIVERSAL_ROOT_SCAN", order, subject, predicate, object, context);
				return universal;
			}
			return openRootScan(view, order, predicate, context, explicit, observer, subject, object);
		}
		// This also covers the fully unbound pattern, which is swept predicate by predicate.
		if (!predicateBound && exactFullSnapshot(view) && (order == null || order == StatementOrder.P)) {
			metrics.recordHit();
			observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
			return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit, order);
		}
		// DOUBLY_BOUND means both endpoints were bound without a predicate and could not be
		// served. Every other leftover case is reported as ROOT_SCAN.
		final LmdbAdjacencyMetrics.FallbackReason fallback = subjectBound && objectBound
				? LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND
				: LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN;
		metrics.recordFallback(fallback);
		observe(observer, false, fallback.name(), order, subject, predicate, object, context);
		return null;
	}

//	Serves an ordered request on a full snapshot, or returns null when the order is not supported.

	private RecordIterator openUniversalOrdered(LmdbAdjacencyReadView view, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit) {
		if (predicate > 0L) {
			// For context order the slice is opened unordered, because the spill sort below
			// imposes the order.
			final RecordIterator slice = openCompletePredicateSlice(view, subject, predicate, object, context,
					explicit, order == StatementOrder.C ? null : order);
			return order == StatementOrder.C
					? new LmdbDirectAdjacencySpillSortIterator(slice, order)
					: slice;
		}
		RecordIterator result;
		// Subject and object orders merge the per-predicate streams instead of sorting all rows.
		if (order == StatementOrder.S || order == StatementOrder.O) {
			result = new LmdbDirectAdjacencyOrderedMergeIterator(this, view, subject,
					object, context, explicit, order);
		} else if (order == StatementOrder.C) {
//	Context order has no merge invariant, so the sweep is sorted by spilling.
			final RecordIterator sweep = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object,
					context, explicit, null);
			result = new LmdbDirectAdjacencySpillSortIterator(sweep, order);
		} else {
			return null;
		}
		return result;
	}

	boolean offersUniversalCandidate(LmdbAdjacencyReadView view) {
		return exactFullSnapshot(view);
	}

	boolean mayOfferStatementAccess(LmdbAdjacencyReadView view) {
		// Statement access is offered only in PREFER mode. SHADOW and the other modes never offer
		// it.
		return view != null && view.servesSnapshot() && !closed && options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency();
	}

//	Saturating upper bound of the predicate sweep's work, or -1 when the view offers no universal candidate.

	long predicateSweepWorkUpper(LmdbAdjacencyReadView view) {
		if (!offersUniversalCandidate(view)) {
			return -1L;
		}
		// The base cost is one unit per predicate in the domain. Only overlay generations visible
		// at the snapshot revision add to it.
		final long predicates = view.state().planeStatistics().predicateDomain().size();
		long overlayRows = 0L;
		final LmdbAdjacencyOverlaySet overlays = view.state().overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					overlayRows = LmdbUtil.saturatedAdd(overlayRows, generation.rowCount());
				}
			}
		}
		if (overlayRows == 0L) {
			return predicates;
		}
		// Each predicate slice is charged 1 + 2 × overlayRows, and the overlay rows are then added
		// once more. For example, 10 predicates and 3 overlay rows give 10 × 7 + 3 = 73.
		final long perPredicate = LmdbUtil.saturatedAdd(1L,
				LmdbUtil.saturatedAdd(overlayRows, overlayRows));
		// The division test replaces the multiplication with Long.MAX_VALUE whenever the product
		// would overflow.
		final long sliceWork = predicates > Long.MAX_VALUE / perPredicate
				? Long.MAX_VALUE
				: predicates * perPredicate;
		return LmdbUtil.saturatedAdd(sliceWork, overlayRows);
	}

//	Saturating upper bound of the node-predicate enumeration's work for one plane.
//	Returns -1 outside PREFER access, when node predicate serving is disabled, or when the
//	base is missing, not fully covered or cannot enumerate predicates on the plane.

	long nodePredicateWorkUpper(LmdbAdjacencyReadView view, boolean bySubject, boolean explicit) {
		if (!mayOfferStatementAccess(view) || !nodePredicateServingEnabled()) {
			return -1L;
		}
		final LmdbAdjacencyPublishedState state = view.state();
		final int plane = plane(bySubject, explicit);
		if (state.base() == null || !state.base().coverage().isFull()
				|| !state.base().supportsPredicateEnumeration(plane)) {
			return -1L;
		}
		// The base plane counts as one source, and each visible overlay generation adds one more.
		long rows = state.base().nodePredicateIndex().incidenceCount(plane);
		long sources = 1L;
		final LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					rows = LmdbUtil.saturatedAdd(rows, generation.rowCount());
					sources++;
				}
			}
		}
		// Each source is charged twice per row. For example, 100 base incidences plus visible
		// generations of 5 and 7 rows give 112 rows over 3 sources, so 112 × 6 = 672.
		final long perRound = sources * 2L;
		return rows > Long.MAX_VALUE / perRound ? Long.MAX_VALUE : rows * perRound;
	}

	RecordIterator tryOpenUniversal(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		if (!exactFullSnapshot(view)) {
			return null;
		}
		RecordIterator result;
		if (order == null || order == StatementOrder.P) {
//	Without a bound predicate, enumerate the predicates of a bound endpoint when one is servable.
			final int direction = predicate <= 0L
					? nodePredicateDirection(view, subject, object, explicit)
					: -1;
			if (direction >= 0) {
				final boolean bySubject = direction == 0;
				final long neighbor = subject > 0L && object > 0L
						? (bySubject ? object : subject)
						: -1L;
				result = new LmdbDirectNodeIterator(view, plane(bySubject, explicit),
						bySubject ? subject : object, context, direction, neighbor,
						this::onNodePredicateInconsistency);
			} else if (predicate > 0L) {
				result = openCompletePredicateSlice(view, subject, predicate, object, context, explicit, order);
				if (result == null) {
					return null;
				}
			} else {
				result = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
						order);
			}
		} else {
			result = openUniversalOrdered(view, order, subject, predicate, object, context, explicit);
			if (result == null) {
				return null;
			}
		}
		metrics.recordHit();
		return result;
	}

	RecordIterator tryOpenRange(LmdbAdjacencyReadView view, LmdbKeyRange range, long subject, long predicate,
			long object, long context, boolean explicit) {
		if (!exactFullSnapshot(view)) {
			return null;
		}
//	The broad result is sorted into the range's index order and then filtered to the range.
		final RecordIterator broad = predicate > 0L
				? openCompletePredicateSlice(view, subject, predicate, object, context, explicit, null)
				: tryOpenUniversal(view, null, subject, predicate, object, context, explicit);
		// The range's index field sequence sets the sort order, so the filter sees keys in index
		// order.
		final RecordIterator ordered = new LmdbDirectAdjacencySpillSortIterator(broad, range.indexFieldSeq());
		return new LmdbKeyRangeFilteringIterator(ordered, range);
	}

	double estimateRangeWork(LmdbAdjacencyReadView view, LmdbKeyRange range, long subject, long predicate,
			long object, long context, boolean explicit) {
		final double broad = estimateUniversalWork(view, null, subject, predicate, object, context, explicit);
		if (!Double.isFinite(broad) || broad <= 0d) {
			return broad;
		}
		// This is an n·log2(n) sort charge. The floor of 2 keeps the logarithm at least 1. For
		// example, broad = 1024 gives sort = 10240.
		final double sort = broad * (Math.log(Math.max(2d, broad)) / Math.log(2d));
		// Without decoded bounds every row is charged again. With decoded bounds only an eighth is
		// charged, so 1024 rows add 128.
		final double residual = range.decodedBounds() == null ? broad : broad * 0.125d;
		return broad + sort + residual;
	}

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		final double rows = estimateResultRows(view, subject, predicate, object, context, explicit);
		return estimateUniversalWork(view, order, subject, predicate, object, context, explicit, rows);
	}

//	Work estimate over a precomputed row count; non-finite or non-positive counts are returned unchanged.

	double estimateUniversalWork(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit, double rows) {
		if (!Double.isFinite(rows) || rows <= 0d) {
			return rows;
		}
		final LmdbAdjacencyPlaneStatistics.PredicateDomain domain = view.state().planeStatistics()
				.predicateDomain();
		double work = rows;
		// With no bound predicate, the cost of finding the predicates is added: either the
		// node-predicate enumeration or one unit per predicate in the domain.
		if (predicate <= 0L) {
			final int direction = order == null || order == StatementOrder.P
					? nodePredicateDirection(view, subject, object, explicit)
					: -1;
			if (direction >= 0) {
				final boolean bySubject = direction == 0;
				// The lookup context is scoped to this single estimate and closed afterwards.
				try (LmdbAdjacencyLookupContext lookup = new LmdbAdjacencyLookupContext()) {
					work += nodePredicateWork(view, bySubject ? subject : object, plane(bySubject, explicit), lookup,
							new ImmutablePagedQuadCsfIndex.RowCursor());
				}
			} else {
				work += domain.size();
			}
		}
		if (order == StatementOrder.S || order == StatementOrder.O) {
			if (predicate <= 0L && domain.size() > 1) {
				// Merging the per-predicate streams costs d·log2(d). For example, 8 predicates add
				// 24.
				work += domain.size() * (Math.log(domain.size()) / Math.log(2d));
			}
		} else if (order == StatementOrder.C) {
			work += rows * (Math.log(Math.max(2d, rows)) / Math.log(2d));
		}
		// A non-negative context adds a filtering charge of one eighth of the rows.
		if (context >= 0L) {
			work += rows * 0.125d;
		}
		return work;
	}

	double estimateResultRows(LmdbAdjacencyReadView view, long subject, long predicate, long object, long context,
			boolean explicit) {
//	Only a full snapshot at the applied revision gets an estimate; otherwise NaN.
		if (!exactFullSnapshot(view) || view.snapshotRevision() != view.state().appliedRevision()) {
			return Double.NaN;
		}
		final LmdbAdjacencyPlaneStatistics statistics = view.state().planeStatistics();
		final LmdbAdjacencyPlaneStatistics.PredicateDomain domain = statistics.predicateDomain();
		double rows = 0d;
		if (predicate > 0L) {
			rows = estimatePredicateRows(view, predicate, subject, object, context, explicit, statistics);
		} else if (subject <= 0L && object <= 0L) {
			// An unbound pattern is summed from the per-predicate quad counts on the subject-side
			// plane.
			final int plane = plane(true, explicit);
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				rows += statistics.quadCount(domain.predicateAt(ordinal), plane);
			}
		} else {
			final int direction = nodePredicateDirection(view, subject, object, explicit);
			if (direction >= 0) {
				final boolean bySubject = direction == 0;
				try (LmdbDirectNodeIterator iterator = new LmdbDirectNodeIterator(view,
						plane(bySubject, explicit), bySubject ? subject : object, context, direction,
						this::onNodePredicateInconsistency)) {
					// When node-predicate enumeration is possible, its candidate count is returned
					// directly and the per-predicate loop below is skipped.
					return iterator.countCandidateStatements();
				}
			}
			final boolean bySubject = subject > 0L;
			final long key = bySubject ? subject : object;
			final int plane = plane(bySubject, explicit);
			final LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
			for (int ordinal = 0; ordinal < domain.size(); ordinal++) {
				final ResolvedRow row = resolveRow(view, key, plane, domain.predicateAt(ordinal), null, context);
				// Both empty (-1) and unservable (-2) rows contribute zero to the estimate.
				if (row.handle > 0L) {
					LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
					rows += cursor.edgeCount();
				}
			}
		}
		return rows;
	}

	private double estimatePredicateRows(LmdbAdjacencyReadView view, long predicate, long subject, long object,
			long context, boolean explicit, LmdbAdjacencyPlaneStatistics statistics) {
		// With no bound endpoint, the predicate's quad count on the subject-side plane is used.
		if (subject <= 0L && object <= 0L) {
			return statistics.quadCount(predicate, plane(true, explicit));
		}
		final boolean bySubject = subject > 0L;
		final long key = bySubject ? subject : object;
		final ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null, context);
		// Empty and unservable rows both estimate as zero rows.
		if (row.handle <= 0L) {
			return 0d;
		}
		final LmdbAdjacencyRunCodec.RunCursor cursor = new LmdbAdjacencyRunCodec.RunCursor();
		LmdbAdjacencyRunCodec.resolve(row.catalog, row.handle, cursor, context);
		return cursor.edgeCount();
	}

}
