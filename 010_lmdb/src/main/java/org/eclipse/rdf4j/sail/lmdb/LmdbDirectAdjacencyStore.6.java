package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	private final TripleStore tripleStore;
	private final AtomicBoolean storeTxnStarted;
	private final AtomicBoolean storeTxnDirty;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();


	private final AtomicLong shadowProbes = new AtomicLong();
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();
	private volatile boolean closed;

	private static final class ResolvedRow {
		long handle;
		LmdbAdjacencyArenaCatalog catalog;
		LmdbAdjacencyMetrics.FallbackReason reason;
	}

	/**
	 * True only when the view can be answered from the full base alone: the mode is PREFER, no
	 * write transaction blocks reads, and no pending change is visible to the snapshot.
	 */
	private boolean exactFullSnapshot(final LmdbAdjacencyReadView view) {
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState current = view.state();
		if (current.base() == null || !current.base().coverage().isFull()
				|| view.snapshotRevision() > current.appliedRevision()) {
			return false;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : current.pending()) {
			// A pending table at or below the snapshot revision holds changes the snapshot should
			// see but the base does not, so the snapshot is not exact.
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Serves a predicate slice under an exact FULL snapshot. Any uncovered row or incomplete
	 * predicate is an inconsistency and throws instead of falling back.
	 */
	RecordIterator openCompletePredicateSlice(final LmdbAdjacencyReadView view,
			final long subject,
			final long predicate,
			final long object,
			final long context,
			final boolean explicit,
			final StatementOrder order) {
		final boolean subjectBound = subject > 0;
		final boolean objectBound = object > 0;
		if (!subjectBound && !objectBound) {
			// With neither end bound, the sweep goes by subject unless object order is requested.
			// A null order also sweeps by subject.
			final boolean bySubject = order != StatementOrder.O;
			final LmdbDirectNativeAdjacency adjacency = bindAdmittedCompleteAdjacency(view, predicate, bySubject,
					explicit);
			if (adjacency == null) {
				throw new IllegalStateException("exact FULL predicate sweep observed an incomplete predicate: "
						+ predicate);
			}
			return new LmdbDirectAdjacencyRootIterator(view, adjacency, predicate, context, bySubject);
		}
		final boolean bySubject = subjectBound;
		final long key = subjectBound ? subject : object;
		// -1 marks that there is no bound neighbour; positive ids are the only bound ones.
		final long boundNeighbor = subjectBound && objectBound ? object : -1;
		final ResolvedRow row = resolveRow(view, key, plane(bySubject, explicit), predicate, null,
				context);
		// In a resolved row, handle -2 means the row is not covered, -1 means it is covered and
		// known empty, and a positive handle points at the row.
		if (row.handle == -2L) {
			throw new IllegalStateException("exact FULL predicate sweep observed an uncovered row: " + predicate);
		}
		if (row.handle == -1L) {
			return EmptyRecordIterator.INSTANCE;
		}
		final LmdbDirectAdjacencyIterator iterator = new LmdbDirectAdjacencyIterator();
		if (boundNeighbor > 0) {
			iterator.initBoundNeighbor(view, row.catalog, view.state().contextCatalog(), row.handle, key,
					predicate, boundNeighbor, context, 0, "direct");
		} else {
			iterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, bySubject ? 0 : 1, "direct");
		}
		return iterator;
	}

	/**
	 * Probes one subject row for a fully bound statement. A null return means the caller must fall
	 * back, and every outcome is reported to the observer.
	 */
	private RecordIterator openBoundProbe(final LmdbAdjacencyReadView view, final long subject,
			final long predicate, final long object, final long context, final boolean explicit,
			final LmdbAdjacencyLookupContext searchContext,
			final LmdbDirectAdjacencyIterator reusableIterator,
			final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			final StatementOrder requestedOrder) {
		if (!boundProbeEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.DOUBLY_BOUND);
			final String reason = !boundProbeEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.boundProbe.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, reason, requestedOrder, subject, predicate, object, context);
			return null;
		}
		final ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate, searchContext,
				context);
		if (row.handle == -2L) {
			metrics.recordFallback(row.reason);
			observe(observer, false, row.reason.name(), requestedOrder, subject, predicate, object, context);
			return null;
		}
		if (row.handle == -1L) {
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", requestedOrder, subject, predicate, object, context);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		// A reusable iterator supplied by the caller is re-initialised in place instead of being
		// allocated.
		final LmdbDirectAdjacencyIterator iterator = reusableIterator == null
				? new LmdbDirectAdjacencyIterator()
				: reusableIterator;
		iterator.initBoundNeighbor(view, row.catalog, view.state().contextCatalog(), row.handle, subject,
				predicate, object, context, 0, "direct");
		observe(observer, true, "DOUBLY_BOUND_PROBE", requestedOrder, subject, predicate, object, context);
		return iterator;
	}

	private RecordIterator openRootScan(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long predicate, final long context, final boolean explicit,
			final NativeLmdbQuerySource.AdjacencyAccessObserver observer, final long subject,
			final long object) {
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.ROOT_SCAN);
			final String reason = !rootScanEnabled()
					? "FEATURE_DISABLED[rdf4j.lmdb.directAdjacency.rootScan.enabled=false]"
					: "MODE_" + options.mode();
			observe(observer, false, reason, order, subject, predicate, object, context);
			return null;
		}
		// A root scan can only give subject or object order, so any other requested order falls
		// back.
		if (order != null && order != StatementOrder.S && order != StatementOrder.O) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE);
			observe(observer, false, LmdbAdjacencyMetrics.FallbackReason.INDEX_ORDER_INCOMPATIBLE.name(), order,
					subject, predicate, object, context);
			return null;
		}
		final boolean bySubject = order != StatementOrder.O;
		final LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, bySubject, explicit);
		if (adjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate), order, subject,
					predicate, object, context);
			return null;
		}
		// A context absent from the context catalog cannot match any row. The bound adjacency is
		// closed here because no iterator takes ownership of it.
		if (context > 0 && view.state().contextCatalog().ordinalForRaw(context) < 0L) {
			adjacency.close();
			metrics.recordExactMiss();
			observe(observer, true, "EXACT_EMPTY", order, subject, predicate, object, context);
			return EmptyRecordIterator.INSTANCE;
		}
		metrics.recordHit();
		observe(observer, true, "ROOT_SCAN", order, subject, predicate, object, context);
		return new LmdbDirectAdjacencyRootIterator(view, adjacency, predicate, context, bySubject);
	}

	String rootScanIndexName(final LmdbAdjacencyReadView view, final StatementOrder order, final long subject,
			final long predicate, final long object, final long context) {
		if (!rootScanEnabled() || options.mode() != DirectAdjacencyMode.PREFER
				|| subject > 0 || predicate <= 0 || object > 0
				|| (order != null && order != StatementOrder.S && order != StatementOrder.O)) {
			return null;
		}
		// -2 marks a predicate whose base adjacency is not complete.
		if (completeBasePredicateOrdinal(view, predicate, false) == -2L) {
			return null;
		}
		return order == StatementOrder.O ? "direct-ospc" : "direct-spoc";
	}

	String arbitratedIndexName(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long subject, final long predicate, final long object, final long context,
			final String lmdbIndexName) {
		if (!offersUniversalCandidate(view)) {
			return null;
		}
		if (order != null) {
			final char field = orderField(order);
			if (fieldBound(field, subject, predicate, object, context)) {
				// An ordered field that is already bound needs no ordering. This returns an empty
				// name rather than null, which would decline.
				return "";
			}
			return (lmdbIndexName != null && !lmdbIndexName.isEmpty() ? "arbitrated-" : "direct-")
					+ field;
		}
		if (lmdbIndexName == null || lmdbIndexName.isEmpty()) {
			return "";
		}
		// Picks the index the direct path would use: ospc when the predicate and object are bound
		// without the subject, spoc when the predicate is bound otherwise, and psoc when it is
		// not.
		final String directIndexName = predicate > 0 && subject <= 0 && object > 0 ? "ospc"
				: predicate > 0 ? "spoc" : "psoc";
		final String common = commonVaryingOrder(directIndexName, lmdbIndexName, subject, predicate, object,
				context);
		return common.isEmpty() ? "" : "arbitrated-" + common;
	}

	String definiteDirectIndexName(final LmdbAdjacencyReadView view, final StatementOrder order,
			final long subject, final long predicate, final long object, final long context,
			final boolean explicit) {
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER || writeTransactionBlocksAdjacency()
				|| exactFullSnapshot(view)) {
			return null;
		}
		final boolean subjectBound = subject > 0;
		final boolean predicateBound = predicate > 0;
		final boolean objectBound = object > 0;
		if (predicateBound && subjectBound && objectBound) {
			if (!boundProbeEnabled()) {
				return null;
			}
			final ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate);
			return row.handle == -2L
					? null
					: directOrderWitness(order, "direct-spoc", subject, predicate, object, context);
		}
		if (predicateBound && subjectBound != objectBound) {
			// With the subject fixed, only object order can come out of a subject row, and with
			// the object fixed, only subject order can.
			if (order != null && !orderCompatible(order, subjectBound)) {
				return null;
			}
			final long key = subjectBound ? subject : object;
			final ResolvedRow row = resolveRow(view, key, plane(subjectBound, explicit), predicate);
			if (row.handle == -2L) {
				return null;
			}
			return directOrderWitness(order, subjectBound ? "direct-spoc" : "direct-ospc", subject, predicate,
					object, context);
		}
		if (!predicateBound && (subjectBound != objectBound)) {
			// With the predicate unbound, a node's rows can only be emitted in predicate order.
			if (order != null && order != StatementOrder.P) {
				return null;
			}
			final long key = subjectBound ? subject : object;
			return nodePredicateDecline(view, key, plane(subjectBound, explicit)) == null
					? directOrderWitness(order, "direct-psoc", subject, predicate, object, context)
					: null;
		}
		if (predicateBound && !subjectBound && !objectBound) {
			final String root = rootScanIndexName(view, order, subject, predicate, object, context);
			return root == null ? null
					: directOrderWitness(order, root, subject, predicate, object, context);
		}
		return null;
	}

	private static String directOrderWitness(final StatementOrder order, final String physicalIndexName,
			final long subject, final long predicate, final long object, final long context) {
		if (order == null) {
			return physicalIndexName;
		}
		final char field = orderField(order);
		return fieldBound(field, subject, predicate, object, context)
				? ""
				: "direct-" + field;
	}

	/**
	 * Walks both index names, skipping bound fields, and keeps the unbound fields they share in
	 * the same order. It stops at the first mismatch or when either name runs out. For example,
	 * with only the subject bound and context -1, "spoc" and "posc" give "poc".
	 */
	private static String commonVaryingOrder(final String directIndexName, final String lmdbIndexName,
			final long subject, final long predicate, final long object, final long context) {
		final StringBuilder common = new StringBuilder(4);
		int directAt = 0;
		int lmdbAt = 0;
		while (true) {
			while (directAt < directIndexName.length()
					&& fieldBound(directIndexName.charAt(directAt), subject, predicate, object, context)) {
				directAt++;
			}
			while (lmdbAt < lmdbIndexName.length()
					&& fieldBound(lmdbIndexName.charAt(lmdbAt), subject, predicate, object, context)) {
				lmdbAt++;
			}
			if (directAt >= directIndexName.length() || lmdbAt >= lmdbIndexName.length()) {
				return common.toString();
			}
			final char directField = directIndexName.charAt(directAt++);
			final char lmdbField = lmdbIndexName.charAt(lmdbAt++);
			if (!indexField(directField) || !indexField(lmdbField) || directField != lmdbField) {
				return common.toString();
			}
			common.append(directField);
		}
	}

	private static char orderField(final StatementOrder order) {
		return switch (order) {
			case S -> 's';
			case P -> 'p';
			case O -> 'o';
			case C -> 'c';
		};
	}

	private static boolean indexField(final char field) {
		return field == 's' || field == 'p' || field == 'o' || field == 'c';
	}

	private static boolean fieldBound(final char field, final long subject, final long predicate,
			final long object, final long context) {
		return switch (field) {
			case 's' -> subject > 0;
			case 'p' -> predicate > 0;
			case 'o' -> object > 0;
			// Context is treated as bound from zero upward. Only a negative context counts as
			// unbound, unlike s, p and o, which need a positive id.
			case 'c' -> context >= 0;
			default -> false;
		};
	}

	/**
	 * Returns the first gate that rejects the view. When every gate passes, the predicate's plane
	 * is not covered.
	 */
	private String completeAdjacencyDeclineReason(final LmdbAdjacencyReadView view, final long predicate) {
		if (view == null || !view.servesSnapshot()) {
			return "VIEW_DOES_NOT_SERVE_SNAPSHOT";
		}
		if (closed) {
			return "STORE_CLOSED";
		}
		if (options.mode() != DirectAdjacencyMode.PREFER) {
			return "MODE_" + options.mode();
		}
		if (writeTransactionBlocksAdjacency()) {
			return LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name();
		}
		if (predicate <= 0) {
			return "PREDICATE_UNBOUND";
		}
		final LmdbAdjacencyPublishedState current = view.state();
		if (view.snapshotRevision() > current.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		for (final LmdbDirectAdjacencyCommitDelta.PendingTable pending : current.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
	}

	private static void observe(final NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			final boolean used, final String reason, final StatementOrder order, final long subject,
			final long predicate, final long object, final long context) {
		if (observer != null) {
			observer.access(used, reason, order, subject, predicate, object, context);
		}
	}

	private static boolean rootScanEnabled() {
		// Read on every call. Any value other than "true", ignoring case, disables the feature.
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.rootScan.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean boundProbeEnabled() {
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.boundProbe.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean scanAggregatesEnabled() {
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private int nodePredicateDirection(final LmdbAdjacencyReadView view, final long subject, final long object,
			final boolean explicit) {
		final boolean outgoing = subject > 0
				&& nodePredicateDecline(view, subject, plane(true, explicit)) == null;
		final boolean incoming = object > 0
				&& nodePredicateDecline(view, object, plane(false, explicit)) == null;
		// When both directions can serve, the one with less estimated work wins. Ties go to
		// outgoing. Returns 0 for outgoing, 1 for incoming and -1 when neither direction
		// qualifies.
		if (outgoing && (!incoming || preferOutgoingNodePredicates(view, subject, object, explicit, null))) {
			return 0;
		}
		return incoming ? 1 : -1;
	}

	private boolean preferOutgoingNodePredicates(final LmdbAdjacencyReadView view, final long subject,
			final long object, final boolean explicit, final LmdbAdjacencyLookupContext supplied) {
		final LmdbAdjacencyLookupContext lookup = supplied == null ? new LmdbAdjacencyLookupContext() : supplied;
		try {
			// One row cursor is reused for both directions, since each call reads it before the
			// next overwrites it.
			final ImmutablePagedQuadCsfIndex.RowCursor row = new ImmutablePagedQuadCsfIndex.RowCursor();
			return nodePredicateWork(view, subject, plane(true, explicit), lookup, row)
					<= nodePredicateWork(view, object, plane(false, explicit), lookup, row);
		} finally {
			// A caller-supplied lookup context belongs to the caller and is left open. Only a
			// context created here is closed.
			if (supplied == null) {
				lookup.close();
			}
		}
	}

	private long nodePredicateWork(final LmdbAdjacencyReadView view, final long node, final int plane,
			final LmdbAdjacencyLookupContext lookup, final ImmutablePagedQuadCsfIndex.RowCursor row) {
		final LmdbAdjacencyPublishedState state = view.state();
		final LmdbNodePredicateIndex projection = state.base().nodePredicateIndex();
		long work = 0;
		final long reference = projection.findLocalReference(plane, node, lookup.csfCursor());
		// A zero reference means the node is absent from the base projection, so base work stays
		// 0.
		if (reference != 0L) {
			projection.resolve(reference, row);
			work = row.edgeCount();
		}
		final LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				final LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				// Overlay generations newer than the snapshot are invisible to it and add no work.
				if (generation.revision() <= view.snapshotRevision()) {
					final long range = generation.nodeRange(node, plane);
					// The range packs two ints: the low word minus the high word is added as work.
					// For example (3L << 32) | 10 adds 10 - 3 = 7 edges.
					work += (int) range - (int) (range >>> Integer.SIZE);
				}
			}
		}
		return work;
	}

	private LmdbAdjacencyMetrics.FallbackReason nodePredicateDecline(final LmdbAdjacencyReadView view,
			final long key, final int plane) {
		final LmdbAdjacencyPublishedState state = view.state();
		final LmdbInMemoryAdjacencyIndex base = state.base();
		if (!nodePredicateServingEnabled() || !base.coverage().isFull()
				|| !base.supportsPredicateEnumeration(plane)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE;
		}
		for (final LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending change at or below the snapshot that touches this node makes the
			// projection stale for it.
			if (pending.revision() <= view.snapshotRevision() && pending.touchesNode(key, plane)) {
				return LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
			}
		}
		return null;
	}

	void onNodePredicateInconsistency(final String detail) {
		// Only the first report counts, logs and reports corruption. From then on this store stops
		// serving node-predicate projections until it is replaced.
		if (!nodePredicateInconsistent.compareAndSet(false, true)) {
			return;
		}
		metrics.recordNodePredicateInconsistency();
		logger.error("Node-predicate projection is inconsistent with the authoritative adjacency rows "
				+ "({}); the index falls back to LMDB from the current revision until a rebuild publishes", detail);
		reportCorruption(tripleStore.getDataRevision(),
				"node-predicate projection inconsistent: " + detail);
	}

	boolean nodePredicateServingEnabled() {
		return !nodePredicateInconsistent.get()
				&& Boolean.parseBoolean(System.getProperty(
				"rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled", "true"));
	}

	private LmdbNodePredicateOptions nodePredicateOptions() {
		return LmdbNodePredicateOptions.of(options.nodePredicateProjectionEnabled(),
				options.nodePredicateProjectionIncomingEnabled());
	}

	static boolean plannerStatsEnabled() {
		final String configured = System.getProperty("rdf4j.lmdb.directAdjacency.plannerStats.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	/**
	 * Whether a started store transaction keeps reads off the direct adjacency: always when clean transaction reads
	 * are disabled, otherwise only once the transaction is dirty.
	 */
	boolean writeTransactionBlocksAdjacency() {
		if (!storeTxnStarted.get()) {
			return false;
		}
		final String configured = System.getProperty(
				"rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled");
		// An unset property counts as enabled. Any value other than "true", ignoring case,
		// disables clean transaction reads.
		final boolean cleanTransactionReadsEnabled = configured == null
				|| Boolean.parseBoolean(configured);
		return !cleanTransactionReadsEnabled || storeTxnDirty.get();
	}

	private static int plane(final boolean bySubject, final boolean explicit) {
		// Planes 0 and 1 hold explicit statements keyed by subject and by object; planes 2 and 3
		// hold the non-explicit ones in the same order.
		return bySubject ? explicit ? 0 : 2 : explicit ? 1 : 3;
	}

	private static boolean orderCompatible(final StatementOrder order, final boolean bySubject) {
		return bySubject ? order == StatementOrder.O : order == StatementOrder.S;
	}

	private boolean shadowSampleDue(final TxnManager.Txn txn) {
		if (txn == null) {
			return false;
		}
		// The counter is shared by all callers, so every shadowSampleEvery-th probe across threads
		// is sampled.
		return shadowProbes.incrementAndGet() % options.shadowSampleEvery() == 0;
	}

	private void maybeShadowCompare(final LmdbAdjacencyReadView view, final TxnManager.Txn txn, final long subject,
			final long predicate, final long object, final long context, final boolean explicit,
			final ResolvedRow row, final long key, final int direction) throws IOException {
		if (!shadowSampleDue(txn)) {
			return;
		}
		RecordIterator iterator = null;
		// Only a positive handle has a row to iterate. An uncovered or empty row is compared as a
		// null iterator.
		if (row.handle > 0) {
			final LmdbDirectAdjacencyIterator rowIterator = new LmdbDirectAdjacencyIterator();
			rowIterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, direction, "direct-shadow");
			iterator = rowIterator;
		}
		shadowCompare(view, txn, subject, predicate, object, context, explicit, iterator, direction);
	}

}
