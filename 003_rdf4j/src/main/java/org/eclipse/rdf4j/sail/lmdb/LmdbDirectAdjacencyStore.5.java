package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Direct-storage adjacency provider. Every open path returns null when the normal LMDB iterator
 * has to answer, and records a metric and an observer event for each decision.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private final LmdbDirectAdjacencyOptions options;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();

	private final AtomicLong activeViews = new AtomicLong();

	/**
	 * Volatile because open reads it without locking; once set, every open returns null with
	 * STORE_CLOSED.
	 */
	private volatile boolean closed;

		/**
		 * Fallback views made here carry lifetime id 0.
		 */
		private LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason) {
			return fallback(snapshotRevision, reason, 0L);
		}

		private LmdbAdjacencyReadView fallback(long snapshotRevision, LmdbAdjacencyMetrics.FallbackReason reason,
				long lifetimeId) {
			metrics.recordFallback(reason);
			return LmdbAdjacencyReadView.fallback(snapshotRevision, reason, lifetimeId);
		}

		void onViewClosed() {
			// Called once for each closed view.
			activeViews.decrementAndGet();
		}

		void recordFallback(LmdbAdjacencyMetrics.FallbackReason reason) {
			metrics.recordFallback(reason);
		}

		void recordPlannerStatsHit() {
			metrics.recordPlannerStatsHit();
		}

	/**
	 * Handle -1 marks an exactly empty row. Handle -2 means the row can't be answered here, and
	 * reason says why. Any other handle is read through catalog. singlePageContextMiss flags an
	 * empty result that the base index proved by a single-page graph check.
	 */
	private record ResolvedRow(long handle, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMetrics.FallbackReason reason, boolean singlePageContextMiss) {
		private static final ResolvedRow EXACT_EMPTY = new ResolvedRow(-1L, null, null, false);
		private static final ResolvedRow SINGLE_PAGE_EMPTY = new ResolvedRow(-1L, null, null, true);
		private static final ResolvedRow PENDING = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW, false);
		private static final ResolvedRow UNCOVERED = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED, false);
	}

	private static Runnable graphContinuationPoll(long context,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Graphs count as bound from 0 upward, unlike subject, predicate and object, which count
		// from 1. There is no poll without a bound graph and a cancellation handle.
		return context >= 0L && cancellation != null ? cancellation.graphContinuationPoll() : null;
	}

	private static void checkpointGraphOpenMiss(ResolvedRow row, long context,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// A checkpoint is forced after every graph-bound lookup that found no row (handle 0 or
		// below), except misses proved by the single-page check.
		if (row.handle <= 0L && context >= 0L && cancellation != null && !row.singlePageContextMiss) {
			cancellation.checkpointNow();
		}
	}

	private ResolvedRow resolveOpenRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Single-page miss proof is only requested in PREFER mode, with a bound graph, a
		// cancellation handle and no caller search context.
		boolean trackSinglePageContextMiss = rawContext >= 0L && cancellation != null && searchContext == null
				&& options.mode() == DirectAdjacencyMode.PREFER;
		ResolvedRow row = resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext,
				graphContinuationPoll(rawContext, cancellation), trackSinglePageContextMiss);
		checkpointGraphOpenMiss(row, rawContext, cancellation);
		return row;
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId) {
		return resolveRow(view, rawKey, plane, rawPredicateId, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, -1L);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext, null);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext, Runnable cancellationPoll) {
		return resolveRow(view, rawKey, plane, rawPredicateId, searchContext, rawContext, cancellationPoll, false);
	}

	private ResolvedRow resolveRow(LmdbAdjacencyReadView view, long rawKey, int plane, long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext, long rawContext, Runnable cancellationPoll,
			boolean trackSinglePageContextMiss) {
		LmdbAdjacencyPublishedState state = view.state();
		long snapshot = view.snapshotRevision();
		// Pending tables are checked before overlays and the base. Neither of those reflects a
		// pending write visible at this snapshot, so a touched row must fall back.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= snapshot && pending.touches(rawKey, plane, rawPredicateId)) {
				return ResolvedRow.PENDING;
			}
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			// The newest overlay generation visible at the snapshot that covers the row decides it;
			// -4 marks an exact empty row, -3 a row that generation does not cover.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= snapshot) {
					long found = generation.find(rawKey, plane, rawPredicateId);
					if (found == -4L) {
						return ResolvedRow.EXACT_EMPTY;
					}
					if (found == -3L) {
						continue;
					}
					return new ResolvedRow(found, generation.catalog(), null, false);
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		// The base miss proof is only sound when the published state is exactly the base: no
		// overlays, no pending tables, and the snapshot equal to both the applied and the base
		// revision.
		boolean trackBaseMiss = trackSinglePageContextMiss && overlays == null && state.pending().length == 0
				&& snapshot == state.appliedRevision() && snapshot == base.baseRevision();
		long handle = trackBaseMiss
				? base.findRunWithContextMissProof(rawKey, plane, rawPredicateId, rawContext, cancellationPoll)
				: base.findRun(rawKey, plane, rawPredicateId, searchContext, rawContext, cancellationPoll);
		if (handle == -3L) {
			return ResolvedRow.SINGLE_PAGE_EMPTY;
		}
		if (handle == -2L) {
			// An uncovered base row counts as exactly empty when the overlays select this
			// predicate, because the overlay pass above already found nothing newer for it.
			if (overlays != null && overlays.extraSelected(rawPredicateId)) {
				return ResolvedRow.EXACT_EMPTY;
			}
			return ResolvedRow.UNCOVERED;
		}
		return handle == -1L
				? ResolvedRow.EXACT_EMPTY
				: new ResolvedRow(handle, base.arenaCatalog(), null, false);
	}

	/**
	 * Attempts to open a direct-storage adjacency iterator for the supplied bindings.
	 *
	 * @return a direct iterator, or {@code null} when the bindings require the normal LMDB iterator.
	 */
	@Override
	public RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate,
			long object, long context, boolean explicit) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, null, null, null, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, null, null, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator) throws IOException {
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer)
			throws IOException {
		return tryOpen(view, txn, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer, null);
	}

	RecordIterator tryOpen(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		return open(view, txn, null, subject, predicate, object, context, explicit, searchContext, reusableIterator,
				observer, cancellation);
	}

	@Override
	public RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order,
			long subject, long predicate, long object, long context, boolean explicit) throws IOException {
		return open(view, txn, order, subject, predicate, object, context, explicit, null, null, null, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext)
			throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer) throws IOException {
		return tryOpenOrdered(view, txn, order, subject, predicate, object, context, explicit, searchContext, observer,
				null);
	}

	RecordIterator tryOpenOrdered(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		return open(view, txn, order, subject, predicate, object, context, explicit, searchContext, null, observer,
				cancellation);
	}

	private RecordIterator open(LmdbAdjacencyReadView view, TxnManager.Txn txn, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit, LmdbAdjacencyLookupContext searchContext,
			LmdbDirectAdjacencyIterator reusableIterator, NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		// The worker-scoped handle replaces the caller's one for the rest of this open, and the
		// first checkpoint runs before any lookup.
		if (cancellation != null) {
			cancellation = cancellation.forWorker();
			cancellation.checkpoint();
		}
		if (view == null || !view.servesSnapshot() || closed) {
			observe(observer, false, closed ? "STORE_CLOSED" : "VIEW_DOES_NOT_SERVE_SNAPSHOT", order, subject,
					predicate, object, context);
			return null;
		}
		// While the current write transaction blocks adjacency, the normal iterator serves reads
		// so the transaction sees its own writes.
		if (writeTransactionBlocksAdjacency()) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES);
			observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name(), order, subject,
					predicate, object, context);
			return null;
		}
		// Ids of 0 or below are wildcards here.
		boolean subjectBound = subject > 0L;
		boolean objectBound = object > 0L;
		boolean predicateBound = predicate > 0L;
		LmdbAdjacencyPublishedState state = view.state();
		state.base();
		// A null from the universal ordered path is not final; the shape-specific paths below
		// still get a chance.
		if (order != null && exactFullSnapshot(view)) {
			RecordIterator universalOrdered = openUniversalOrdered(view, order, subject, predicate, object, context,
					explicit, cancellation);
			if (universalOrdered != null) {
				metrics.recordHit();
				return observer == null ? universalOrdered
						: observeOpened(universalOrdered, observer, "UNIVERSAL_ORDER_" + order, order, subject,
								predicate, object, context);
			}
		}
		if (predicateBound && subjectBound && objectBound) {
			// In a full snapshot the universal path serves the probe unless bound probes are enabled.
			if (exactFullSnapshot(view) && !boundProbeEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context, explicit,
						cancellation);
				return observeOpened(universal, observer, "UNIVERSAL_BOUND_PROBE", order, subject, predicate, object,
						context);
			}
			return openBoundProbe(view, subject, predicate, object, context, explicit, searchContext, reusableIterator,
					observer, order, cancellation);
		}
		// Exactly one endpoint is bound. Direction 0 reads the subject's outgoing row and 1 the
		// object's incoming row.
		if (predicateBound && subjectBound != objectBound) {
			long key = subjectBound ? subject : object;
			int direction = subjectBound ? 0 : 1;
			int plane = plane(subjectBound, explicit);
			// Order compatibility is checked before the row lookup so an unusable order costs no
			// lookup.
			if (order != null && !orderCompatible(order, subjectBound)) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			ResolvedRow row = resolveOpenRow(view, key, plane, predicate, searchContext, context, cancellation);
			if (row.handle == -2L) {
				metrics.recordFallback(row.reason);
				observe(observer, false, row.reason.name(), order, subject, predicate, object, context);
				return null;
			}
			// Shadow mode compares against the normal iterator but always returns null. Pending
			// and uncovered rows never reach the comparison, while exact empties do.
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				maybeShadowCompare(view, txn, subject, predicate, object, context, explicit, row, key, direction,
						cancellation);
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			if (row.handle == -1L) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return EmptyRecordIterator.INSTANCE;
			}
			metrics.recordHit();
			// A reused iterator is reinitialised in place, so the caller must be done with its
			// previous run.
			LmdbDirectAdjacencyIterator iterator = reusableIterator == null
					? new LmdbDirectAdjacencyIterator()
					: reusableIterator;
			iterator.init(view, row.catalog, state.contextCatalog(), row.handle, key, predicate, context, direction,
					"direct", cancellation);
			return observeOpened(iterator, observer, "BOUND_ROW", order, subject, predicate, object, context);
		}
		if (!predicateBound && (subjectBound || objectBound)) {
			// Predicate enumeration can only yield unordered or predicate order.
			if (order != null && order != StatementOrder.P) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
				observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
						subject, predicate, object, context);
				return null;
			}
			boolean bySubject = subjectBound;
			// With both endpoints bound, the subject side is used only if both sides can enumerate
			// and the outgoing side is preferred. If the object side declines, the subject side is
			// kept.
			if (subjectBound && objectBound
					&& nodePredicateDecline(view, object, plane(false, explicit)) == null) {
				bySubject = nodePredicateDecline(view, subject, plane(true, explicit)) == null
						&& preferOutgoingNodePredicates(view, subject, object, explicit, searchContext);
			}
			long key = bySubject ? subject : object;
			// The other bound endpoint filters the enumeration; -1 means no filter.
			long neighbor = subjectBound && objectBound ? (bySubject ? object : subject) : -1L;
			int plane = plane(bySubject, explicit);
			LmdbAdjacencyMetrics.FallbackReason enumerationDecline = nodePredicateDecline(view, key, plane);
			if (enumerationDecline != null) {
				// If node-predicate enumeration declines on a full snapshot, a predicate sweep
				// answers instead of falling back.
				if (exactFullSnapshot(view)) {
					metrics.recordHit();
					observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
					return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
							order, cancellation);
				}
				metrics.recordFallback(enumerationDecline);
				observe(observer, false, enumerationDecline.name(), order, subject, predicate, object, context);
				return null;
			}
			// A subject id that is not a reference has no outgoing statements. Only the subject
			// side is answered empty outright, and shadow mode still returns null.
			if (!ValueIds.isReference(key) && bySubject) {
				metrics.recordExactMiss();
				observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
				return options.mode() == DirectAdjacencyMode.SHADOW
						? null
						: EmptyRecordIterator.INSTANCE;
			}
			int direction = bySubject ? 0 : 1;
			if (options.mode() == DirectAdjacencyMode.SHADOW) {
				// Comparison runs only for sampled transactions; unsampled ones just fall back.
				if (shadowSampleDue(txn)) {
					shadowCompare(view, txn, subject, predicate, object, context, explicit,
							new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
									this::onNodePredicateInconsistency, cancellation),
							direction, cancellation);
				}
				observe(observer, false, "MODE_SHADOW", order, subject, predicate, object, context);
				return null;
			}
			metrics.recordHit();
			observe(observer, true, "BOUND_NODE_PREDICATE_ENUMERATION", order, subject, predicate, object, context);
			return new LmdbDirectNodeIterator(view, plane, key, context, direction, neighbor,
					this::onNodePredicateInconsistency, cancellation);
		}
		if (predicateBound && !subjectBound && !objectBound) {
			// In a full snapshot the universal path serves predicate-only scans unless root scans are enabled.
			if (exactFullSnapshot(view) && !rootScanEnabled()) {
				RecordIterator universal = tryOpenUniversal(view, order, subject, predicate, object, context, explicit,
						cancellation);
				return observeOpened(universal, observer, "UNIVERSAL_ROOT_SCAN", order, subject, predicate, object,
						context);
			}
			return openRootScan(view, order, predicate, context, explicit, observer, subject, object, cancellation);
		}
		// Reached only with nothing bound; a full snapshot answers by sweeping predicates when no
		// order, or predicate order, is requested.
		if (!predicateBound && exactFullSnapshot(view)
				&& (order == null || order == StatementOrder.P)) {
			metrics.recordHit();
			observe(observer, true, "PREDICATE_SWEEP", order, subject, predicate, object, context);
			return new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context, explicit,
					order, cancellation);
		}
		LmdbAdjacencyMetrics.FallbackReason fallback = (subjectBound && objectBound)
				? LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND
				: LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN;
		metrics.recordFallback(fallback);
		observe(observer, false, fallback.name(), order, subject, predicate, object, context);
		return null;
	}

	private RecordIterator openUniversalOrdered(LmdbAdjacencyReadView view, StatementOrder order, long subject,
			long predicate, long object, long context, boolean explicit,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// The slice is opened unordered for graph order, and the spill sort then supplies that
		// order.
		if (predicate > 0L) {
			RecordIterator slice = openCompletePredicateSlice(view, subject, predicate, object, context, explicit,
					order == StatementOrder.C ? null : order, cancellation);
			return order == StatementOrder.C
					? new LmdbDirectAdjacencySpillSortIterator(slice, order, cancellation)
					: slice;
		}
		// Without a bound predicate only subject, object and graph orders are served; any other
		// order returns null.
		if (order == StatementOrder.S || order == StatementOrder.O) {
			return new LmdbDirectAdjacencyOrderedMergeIterator(this, view, subject, object, context, explicit, order,
					cancellation);
		}
		if (order == StatementOrder.C) {
			RecordIterator sweep = new LmdbDirectAdjacencyPredicateSweepIterator(this, view, subject, object, context,
					explicit, null, cancellation);
			return new LmdbDirectAdjacencySpillSortIterator(sweep, order, cancellation);
		}
		return null;
	}

	boolean offersUniversalCandidate(LmdbAdjacencyReadView view) {
		return exactFullSnapshot(view);
	}

	/**
	 * Returns true when this provider may produce a statement-level access decision for the view and current
	 * transaction state.
	 */
	boolean mayOfferStatementAccess(LmdbAdjacencyReadView view) {
		// Statement-level access is offered only in PREFER mode, on an open store whose view
		// serves the snapshot, and outside a blocking write transaction.
		return view != null && view.servesSnapshot() && !closed
				&& options.mode() == DirectAdjacencyMode.PREFER && !writeTransactionBlocksAdjacency();
	}

}
