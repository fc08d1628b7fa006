package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.eclipse.rdf4j.sail.lmdb.evaluation.codegen.KernelRuntime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);
	/**
	 * These counters are static, shared by every store instance, and advance only while hot
	 * counters are enabled.
	 */
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();
	static final AtomicLong DECODED_KERNEL_VIEWS_SERVED = new AtomicLong();

	private final TripleStore tripleStore;
	private final AtomicBoolean storeTxnStarted;
	private final AtomicBoolean storeTxnDirty;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private final AtomicLong shadowProbes = new AtomicLong();
	private final AtomicBoolean nodePredicateInconsistent = new AtomicBoolean();
	private volatile boolean closed;

	/**
	 * A resolved adjacency row: handle -1 = known empty, handle -2 = decline with the given fallback reason, handle > 0
	 * = serve from the row's arena catalog.
	 */
	private record ResolvedRow(long handle, LmdbAdjacencyArenaCatalog catalog,
			LmdbAdjacencyMetrics.FallbackReason reason,
			boolean singlePageContextMiss) {
		private static final ResolvedRow EXACT_EMPTY = new ResolvedRow(-1L, null, null, false);
		private static final ResolvedRow SINGLE_PAGE_EMPTY = new ResolvedRow(-1L, null, null, true);
		private static final ResolvedRow PENDING = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW, false);
		private static final ResolvedRow UNCOVERED = new ResolvedRow(-2L, null,
				LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED, false);

	}

	/**
	 * Polls the cursor cancellation on every run and checkpoints the probe deadline every 1024 runs.
	 */
	private static final class CountCancellationPoll implements Runnable {
		private final NativeLmdbQuerySource.CursorCancellation cancellation;
		private int ticks;

		private CountCancellationPoll(NativeLmdbQuerySource.CursorCancellation cancellation) {
			this.cancellation = cancellation;
		}

		@Override
		public void run() {
			cancellation.poll();
			// Masking with 1023 checkpoints every 1024th poll. Because 1024 divides 2^32, the
			// cadence survives the int counter wrapping.
			if ((++ticks & 1023) == 0) {
				cancellation.checkpointProbeDeadline();
			}
		}
	}

	/**
	 * Names the direct index that can be proven definite before constructing an iterator. Null means LMDB may see rows.
	 */
	String definiteDirectIndexName(LmdbAdjacencyReadView view, StatementOrder order, long subject, long predicate,
			long object, long context, boolean explicit) {
		if (view == null || !view.servesSnapshot() || closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| exactFullSnapshot(view)) {
			return null;
		}
		boolean subjectBound = subject > 0;
		boolean predicateBound = predicate > 0;
		boolean objectBound = object > 0;
		if (predicateBound && subjectBound && objectBound) {
			if (!boundProbeEnabled()) {
				return null;
			}
			ResolvedRow row = resolveRow(view, subject, plane(true, explicit), predicate);
			// Handle -2 declines to LMDB. Handle -1, known empty, is still definite.
			return row.handle == -2L ? null
					: directOrderWitness(order, "direct-spoc", subject, predicate, object, context);
		}
		// Exactly one of subject and object is bound.
		if (predicateBound && subjectBound != objectBound) {
			if (order != null && !orderCompatible(order, subjectBound)) {
				return null;
			}
			long key = subjectBound ? subject : object;
			ResolvedRow row = resolveRow(view, key, plane(subjectBound, explicit), predicate);
			if (row.handle == -2L) {
				return null;
			}
			return directOrderWitness(order, subjectBound ? "direct-spoc" : "direct-ospc", subject, predicate, object,
					context);
		}
		if (!predicateBound && subjectBound != objectBound) {
			// With the predicate unbound, the node-predicate projection enumerates predicates, so
			// only order P or no order can be honoured.
			if (order != null && order != StatementOrder.P) {
				return null;
			}
			long key = subjectBound ? subject : object;
			return nodePredicateDecline(view, key, plane(subjectBound, explicit)) == null
					? directOrderWitness(order, "direct-psoc", subject, predicate, object, context)
					: null;
		}
		// Only the predicate is bound: a root scan of the whole predicate, if one is available.
		if (predicateBound && !subjectBound && !objectBound) {
			String root = rootScanIndexName(view, order, subject, predicate, object, context);
			return root == null ? null : directOrderWitness(order, root, subject, predicate, object, context);
		}
		return null;
	}

	private static String directOrderWitness(StatementOrder order, String physicalIndexName, long subject,
			long predicate, long object, long context) {
		if (order == null) {
			return physicalIndexName;
		}
		char field = orderField(order);
		// When the requested order field is bound, every row has the same value for it, so any
		// index satisfies the order. The empty, non-null name still marks the lookup as definite.
		return fieldBound(field, subject, predicate, object, context) ? "" : "direct-" + field;
	}

	/**
	 * Returns the varying fields, in order, that both index names share after skipping bound fields, up to the first
	 * field where they differ. The result may be empty.
	 */
	private static String commonVaryingOrder(String directIndexName, String lmdbIndexName, long subject, long predicate,
			long object, long context) {
		// Example: with only the predicate bound and context negative, "spoc" and "psoc" both
		// reduce to s, o, c, giving "soc".
		StringBuilder common = new StringBuilder(4);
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
			// Reaching the end of either name, or a non-field character, ends the shared prefix.
			if (directAt == directIndexName.length() || lmdbAt == lmdbIndexName.length()) {
				return common.toString();
			}
			char directField = directIndexName.charAt(directAt++);
			char lmdbField = lmdbIndexName.charAt(lmdbAt++);
			if (!indexField(directField) || !indexField(lmdbField) || directField != lmdbField) {
				return common.toString();
			}
			common.append(directField);
		}
	}

	private static char orderField(StatementOrder order) {
		return switch (order) {
			case S -> 's';
			case P -> 'p';
			case O -> 'o';
			case C -> 'c';
		};
	}

	private static boolean indexField(char field) {
		return field == 's' || field == 'p' || field == 'o' || field == 'c';
	}

	private static boolean fieldBound(char field, long subject, long predicate, long object, long context) {
		return switch (field) {
			case 's' -> subject > 0;
			case 'p' -> predicate > 0;
			case 'o' -> object > 0;
			// Context zero counts as bound, unlike s, p and o, which need a positive id. Only a
			// negative context leaves the field varying.
			case 'c' -> context >= 0;
			default -> false;
		};
	}

	private String completeAdjacencyDeclineReason(LmdbAdjacencyReadView view, long predicate) {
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
		LmdbAdjacencyPublishedState state = view.state();
		// A snapshot newer than the applied revision may contain rows the published state lacks.
		if (view.snapshotRevision() > state.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending table at or below the snapshot revision means the snapshot's rows are not
			// all applied yet.
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		// Every other reason has been ruled out, so the remaining cause is reported as an
		// uncovered plane.
		return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
	}

	private static void observe(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, StatementOrder requestedOrder,
			long subject, long predicate, long object, long context) {
		if (observer != null) {
			observer.access(used, reason, requestedOrder, subject, predicate, object, context);
		}
	}

	private static <T extends AutoCloseable> T observeOpened(
			T opened,
			NativeLmdbQuerySource.AdjacencyAccessObserver observer, String reason, StatementOrder requestedOrder,
			long subject, long predicate, long object, long context) {
		if (observer != null) {
			try {
				observer.access(true, reason, requestedOrder, subject, predicate, object, context);
			} catch (RuntimeException | Error failure) {
				// If the observer throws, the already-opened cursor is closed with that failure
				// attached before rethrowing, so it cannot leak to a caller that never received
				// it.
				KernelRuntime.closeCursor(opened, failure);
				throw failure;
			}
		}
		return opened;
	}

	private static boolean rootScanEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.rootScan.enabled", "true");
		// With a default supplied, configured is not null. Any value other than "true", ignoring
		// case, disables the feature.
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean boundProbeEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.boundProbe.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private static boolean scanAggregatesEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.scanAggregates.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	private int nodePredicateDirection(LmdbAdjacencyReadView view, long subject, long object, boolean explicit) {
		boolean outgoing = subject > 0
				&& nodePredicateDecline(view, subject, plane(true, explicit)) == null;
		boolean incoming = object > 0
				&& nodePredicateDecline(view, object, plane(false, explicit)) == null;
		// Result 0 serves outgoing, 1 incoming, and -1 means neither side may be served. Outgoing
		// wins when incoming is unavailable or does not have less work.
		if (outgoing && (!incoming || preferOutgoingNodePredicates(view, subject, object, explicit, null))) {
			return 0;
		}
		return incoming ? 1 : -1;
	}

	/**
	 * Compares the row work of the outgoing and incoming projections; ties favour outgoing.
	 */
	private boolean preferOutgoingNodePredicates(LmdbAdjacencyReadView view, long subject, long object,
			boolean explicit, LmdbAdjacencyLookupContext supplied) {
		LmdbAdjacencyLookupContext lookup = supplied == null ? new LmdbAdjacencyLookupContext() : supplied;
		try {
			// One cursor serves both work calls. The first call's count is already captured in a
			// long before the second call reuses it.
			ImmutablePagedQuadCsfIndex.RowCursor row = new ImmutablePagedQuadCsfIndex.RowCursor();
			return nodePredicateWork(view, subject, plane(true, explicit), lookup, row)
					<= nodePredicateWork(view, object, plane(false, explicit), lookup, row);
		} finally {
			// Only a lookup context created here is closed; a supplied one stays owned by the
			// caller.
			if (supplied == null) {
				lookup.close();
			}
		}
	}

	private long nodePredicateWork(LmdbAdjacencyReadView view, long node, int plane, LmdbAdjacencyLookupContext lookup,
			ImmutablePagedQuadCsfIndex.RowCursor row) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbNodePredicateIndex projection = state.base().nodePredicateIndex();
		long reference = projection.findLocalReference(plane, node, lookup.csfCursor());
		long work = 0;
		// A zero reference means the base holds no row for this node, so only overlay ranges add
		// work.
		if (reference != 0) {
			projection.resolve(reference, row);
			work = row.edgeCount();
		}
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			for (int i = 0; i < overlays.generationCount(); i++) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= view.snapshotRevision()) {
					long range = generation.nodeRange(node, plane);
					// Each overlay range packs two ints, and the work added is the low half minus
					// the high half. For a range of (5L << 32) | 12, that adds 12 - 5 = 7 rows.
					// Only generations at or below the snapshot revision count.
					work += (int) range - (int) (range >>> 32);
				}
			}
		}
		return work;
	}

	/**
	 * Null when the complete node-predicate projection may answer the exact key at the view's revision; otherwise the
	 * reason to decline.
	 */
	private LmdbAdjacencyMetrics.FallbackReason nodePredicateDecline(LmdbAdjacencyReadView view, long key, int plane) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!nodePredicateServingEnabled() || !base.coverage().isFull()
				|| !base.supportsPredicateEnumeration(plane)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending table only declines keys it touches, and only if it is visible at the
			// snapshot revision.
			if (pending.revision() <= view.snapshotRevision() && pending.touchesNode(key, plane)) {
				return LmdbAdjacencyMetrics.FallbackReason.PENDING_ROW;
			}
		}
		return null;
	}

	/** Records the first inconsistency, stops node-predicate serving and reports corruption. */
	void onNodePredicateInconsistency(String detail) {
		// Only the first caller wins the flag, so metrics, the log line and the corruption report
		// happen once. Later calls return immediately.
		if (!nodePredicateInconsistent.compareAndSet(false, true)) {
			return;
		}
		metrics.recordNodePredicateInconsistency();
		logger.error(
				"Node-predicate projection is inconsistent with the authoritative adjacency rows ({}); the index falls back to LMDB from the current revision until a rebuild publishes",
				detail);
		reportCorruption(tripleStore.getDataRevision(), "node-predicate projection inconsistent: " + detail);
	}

	/** Runtime switch for the node-predicate index; off after an inconsistency has been detected. */
	boolean nodePredicateServingEnabled() {
		// Once flagged inconsistent, serving stays off for this store instance regardless of the
		// system property.
		return !nodePredicateInconsistent.get()
				&& Boolean.parseBoolean(System.getProperty(
						"rdf4j.lmdb.directAdjacency.nodePredicateProjection.serve.enabled", "true"));
	}

	private LmdbNodePredicateOptions nodePredicateOptions() {
		return LmdbNodePredicateOptions.of(options.nodePredicateProjectionEnabled(),
				options.nodePredicateProjectionIncomingEnabled());
	}

	static boolean plannerStatsEnabled() {
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.plannerStats.enabled", "true");
		return configured == null || Boolean.parseBoolean(configured);
	}

	boolean writeTransactionBlocksAdjacency() {
		if (!storeTxnStarted.get()) {
			return false;
		}
		String configured = System.getProperty("rdf4j.lmdb.directAdjacency.cleanTxnReads.enabled");
		// An absent property enables clean reads. An open transaction then blocks adjacency only
		// after it has written; with the property false, any open transaction blocks.
		boolean cleanTransactionReadsEnabled = configured == null || Boolean.parseBoolean(configured);
		return !cleanTransactionReadsEnabled || storeTxnDirty.get();
	}

	/**
	 * Planes: 0 explicit by subject, 1 explicit by object, 2 inferred by subject, 3 inferred by
	 * object.
	 */
	private static int plane(boolean bySubject, boolean explicit) {
		if (bySubject) {
			return explicit ? 0 : 2;
		}
		return explicit ? 1 : 3;
	}

	private static boolean orderCompatible(StatementOrder order, boolean bySubject) {
		// With predicate and one endpoint bound, only the other endpoint varies. A subject-keyed
		// row is therefore ordered by O, and an object-keyed row by S.
		return bySubject ? order == StatementOrder.O : order == StatementOrder.S;
	}

	private boolean shadowSampleDue(TxnManager.Txn txn) {
		if (txn == null) {
			return false;
		}
		// The counter is shared by all threads, so sampling is every Nth probe store-wide.
		// shadowSampleEvery() must be non-zero, or the long remainder throws ArithmeticException.
		return shadowProbes.incrementAndGet() % options.shadowSampleEvery() == 0;
	}

	private void maybeShadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn,
			long subject, long predicate, long object, long context,
			boolean explicit, ResolvedRow row, long key, int direction,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		if (!shadowSampleDue(txn)) {
			return;
		}
		RecordIterator iterator = null;
		// Only a positive handle has rows to iterate. Known-empty rows compare an empty direct
		// list against LMDB, so LMDB rows there still count as a mismatch.
		if (row.handle > 0) {
			org.eclipse.rdf4j.sail.lmdb.LmdbDirectAdjacencyIterator rowIterator = new org.eclipse.rdf4j.sail.lmdb.LmdbDirectAdjacencyIterator();
			rowIterator.init(view, row.catalog, view.state().contextCatalog(), row.handle, key, predicate,
					context, direction, "direct-shadow", cancellation);
			iterator = rowIterator;
		}
		shadowCompare(view, txn, subject, predicate, object, context, explicit, iterator, direction, cancellation);
	}

	/**
	 * Drains the direct rows and the LMDB rows with contexts clamped at zero, sorts both and compares them; a mismatch
	 * reports corruption and degrades the adjacency to LMDB. The cancellation, when given, is polled during the sort and
	 * checkpointed after it.
	 */
	private void shadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn,
			long subject, long predicate, long object, long context,
			boolean explicit, RecordIterator directIterator, int direction,
			NativeLmdbQuerySource.CursorCancellation cancellation) throws IOException {
		metrics.recordShadowComparison();
		List<long[]> direct = new ArrayList<>();
		if (directIterator != null) {
			try (directIterator) {
				long[] quad;
				while ((quad = directIterator.next()) != null) {
					// Contexts are clamped to zero on both sides, so a negative context from
					// either source compares equal to context zero.
					direct.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
				}
			}
		}
		List<long[]> lmdb = new ArrayList<>();
		try (RecordIterator it = tripleStore.getTriples(txn, subject, predicate, object, context, explicit,
				cancellation)) {
			long[] quad;
			while ((quad = it.next()) != null) {
				lmdb.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
			}
		}
		Runnable poll = cancellation == null ? null : new CountCancellationPoll(cancellation);
		// The comparator only has to order both lists the same way. Unsigned order is used for the
		// sort and for the element-wise equality check.
		Comparator<long[]> comparator = (a, b) -> {
			if (poll != null) {
				poll.run();
			}
			for (int i = 0; i < 4; i++) {
				int cmp = Long.compareUnsigned(a[i], b[i]);
				if (cmp != 0) {
					return cmp;
				}
			}
			return 0;
		};
		direct.sort(comparator);
		lmdb.sort(comparator);
		// A size difference alone is a mismatch, and the loop stops at the first unequal pair.
		boolean equal = direct.size() == lmdb.size();
		for (int i = 0; equal && i < direct.size(); i++) {
			equal = comparator.compare(direct.get(i), lmdb.get(i)) == 0;
		}
		// The checkpoint comes after both drains and sorts, so a cancellation raised during the
		// sort surfaces before any corruption is reported.
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (!equal) {
			metrics.recordShadowMismatch();
			reportCorruption(view.snapshotRevision(), "SHADOW mismatch");
			logger.error(
					"Direct adjacency SHADOW mismatch at revision {} for predicate hash {} direction {}: direct {} rows, LMDB {} rows; adjacency degraded to LMDB",
					view.snapshotRevision(), Long.hashCode(predicate), direction, direct.size(), lmdb.size());
		}
	}

	@Override
	public NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		return adjacency(view, predicate, bySubject, explicit, null);
	}

	NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		NativeLmdbQuerySource.NativeAdjacency adjacency = bindCompleteNativeAdjacency(view, predicate, bySubject,
				explicit);
		if (adjacency == null) {
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate),
					bySubject ? StatementOrder.S : StatementOrder.O, -1, predicate, -1, -1);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
			if (adjacency instanceof LmdbDecodedNativeAdjacency) {
				DECODED_KERNEL_VIEWS_SERVED.incrementAndGet();
			}
		}
		return observeOpened(adjacency, observer,
				adjacency instanceof LmdbDecodedNativeAdjacency
				? "COMPLETE_DECODED_ADJACENCY_VIEW" : "COMPLETE_ADJACENCY_VIEW",
				bySubject ? StatementOrder.S : StatementOrder.O, -1, predicate, -1, -1);
	}

	/**
	 * Binds a complete adjacency: the decoded shared partition when the base predicate has one with decoded neighbours
	 * and no overlay applies, otherwise the retained adjacency.
	 */
	private NativeLmdbQuerySource.NativeAdjacency bindCompleteNativeAdjacency(LmdbAdjacencyReadView view,
			long predicate, boolean bySubject, boolean explicit) {
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		// -2 declines outright. Other negative ordinals skip the decoded path but may still bind a
		// retained adjacency.
		if (basePredicateOrdinal == -2) {
			return null;
		}
		int plane = plane(bySubject, explicit);
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		// The decoded partition reflects the base only, so it is used just when no overlay applies
		// at this snapshot.
		if (basePredicateOrdinal >= 0 && !hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			ImmutablePagedQuadCsfIndex csf = base.csfBase();
			ImmutablePagedQuadCsfIndex.SharedPartitionLookup shared =
					csf.sharedPartitionLookupIfPresent(basePredicateOrdinal, plane);
			if (shared != null && shared.neighborsDecoded()) {
				return new LmdbDecodedNativeAdjacency(csf, shared,
						base.keyDomain(basePredicateOrdinal, plane));
			}
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

}
