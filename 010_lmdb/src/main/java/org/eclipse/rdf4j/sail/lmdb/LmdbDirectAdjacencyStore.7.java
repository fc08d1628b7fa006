package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves adjacency, synopsis and prefix-run bindings over the published in-memory adjacency state,
 * or declines with null so callers use the LMDB indexes. Every binding is gated on PREFER mode,
 * the store being open and the snapshot being complete enough for the structure handed out.
 */
final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	/**
	 * Process-wide count of bindings served by kernel-capable native views, counted while hot counters are enabled.
	 */
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();

	/**
	 * The part of {@link #KERNEL_VIEWS_SERVED} served as decoded shared partition lookups.
	 */
	static final AtomicLong DECODED_KERNEL_VIEWS_SERVED = new AtomicLong();

	private static final Logger logger = LoggerFactory.getLogger(LmdbDirectAdjacencyStore.class);

	private final TripleStore tripleStore;
	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;

	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	/**
	 * Read without locking by every gate, so a close is seen by later bind calls; bindings already
	 * handed out are not revoked.
	 */
	private volatile boolean closed;

	private void shadowCompare(LmdbAdjacencyReadView view, TxnManager.Txn txn, long subject, long predicate, long object,
			long context, boolean explicit, RecordIterator directIterator, int direction) throws IOException {
		metrics.recordShadowComparison();
		List<long[]> direct = new ArrayList<>();
		if (directIterator != null) {
			try {
				long[] quad;
				while ((quad = directIterator.next()) != null) {
					// Negative contexts fold to 0 on both sides, so rows that differ only in how a
					// negative context is encoded still compare equal.
					direct.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
				}
			} finally {
				// This method owns the direct iterator and closes it even when reading fails;
				// callers must not reuse it.
				directIterator.close();
			}
		}
		List<long[]> lmdb = new ArrayList<>();
		try (RecordIterator it = tripleStore.getTriples(txn, subject, predicate, object, context, explicit)) {
			long[] quad;
			while ((quad = it.next()) != null) {
				lmdb.add(new long[] { quad[0], quad[1], quad[2], Math.max(0L, quad[3]) });
			}
		}
		// Both lists are sorted with this same unsigned order, so the check is multiset equality:
		// a missing or extra duplicate row is a mismatch, the order each source returned rows in
		// is not.
		Comparator<long[]> comparator = (a, b) -> {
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
		boolean equal = direct.size() == lmdb.size();
		for (int i = 0; equal && i < direct.size(); i++) {
			equal = comparator.compare(direct.get(i), lmdb.get(i)) == 0;
		}
		if (!equal) {
			metrics.recordShadowMismatch();
			reportCorruption(view.snapshotRevision(), "SHADOW mismatch");
			// Only a hash of the predicate id is logged.
			logger.error(
					"Direct adjacency SHADOW mismatch at revision {} for predicate hash {} direction {}: direct {} rows, LMDB {} rows; adjacency degraded to LMDB",
					view.snapshotRevision(), Integer.valueOf(Long.hashCode(predicate)), direction, direct.size(),
					lmdb.size());
		}
	}

	@Override
	public NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		return adjacency(view, predicate, bySubject, explicit, null);
	}

	NativeLmdbQuerySource.NativeAdjacency adjacency(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		NativeLmdbQuerySource.NativeAdjacency adjacency = bindCompleteNativeAdjacency(view, predicate, bySubject,
				explicit);
		if (adjacency == null) {
			// The decline reason is worked out again only on the decline path.
			observe(observer, false, completeAdjacencyDeclineReason(view, predicate),
					bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
			return null;
		}
		metrics.recordHit();
		// A decoded view counts in both counters, so the decoded counter never exceeds the total.
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
			if (adjacency instanceof LmdbDecodedNativeAdjacency) {
				DECODED_KERNEL_VIEWS_SERVED.incrementAndGet();
			}
		}
		observe(observer, true, adjacency instanceof LmdbDecodedNativeAdjacency
				? "COMPLETE_DECODED_ADJACENCY_VIEW"
				: "COMPLETE_ADJACENCY_VIEW",
				bySubject ? StatementOrder.S : StatementOrder.O, -1L, predicate, -1L, -1L);
		return adjacency;
	}

	/**
	 * Complete-adjacency binding for kernel-capable consumers: when no overlay applies and a decoded shared CSF
	 * partition lookup is present it is handed out directly; everything else binds the retained view.
	 */
	private NativeLmdbQuerySource.NativeAdjacency bindCompleteNativeAdjacency(LmdbAdjacencyReadView view,
			long predicate, boolean bySubject, boolean explicit) {
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		// -2 means the predicate cannot bind and declines; other negative ordinals still bind the
		// retained view but never take the decoded shortcut.
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		int plane = plane(bySubject, explicit);
		LmdbAdjacencyPublishedState state = view.state();
		LmdbInMemoryAdjacencyIndex base = state.base();
		// The decoded shortcut is taken only when no overlay generation is visible at the
		// snapshot; otherwise the retained view binds instead.
		if (basePredicateOrdinal >= 0L && !hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			ImmutablePagedQuadCsfIndex csf = base.csfBase();
			ImmutablePagedQuadCsfIndex.SharedPartitionLookup shared = csf
					.sharedPartitionLookupIfPresent(basePredicateOrdinal, plane);
			// A lookup that is present but not decoded also falls back to the retained view.
			if (shared != null && shared.neighborsDecoded()) {
				return new LmdbDecodedNativeAdjacency(csf, shared, base.keyDomain(basePredicateOrdinal, plane));
			}
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * The partition's label synopsis, or {@code null} when synopses are disabled, the predicate has no complete base
	 * ordinal or an overlay applies to the snapshot.
	 */
	NativeLmdbQuerySource.LabelSynopsis labelSynopsis(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		// Stricter than the -2 test elsewhere: any negative ordinal declines the synopsis.
		if (basePredicateOrdinal < 0L) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			return null;
		}
		return state.base().labelSynopsis(basePredicateOrdinal, plane(bySubject, explicit), account);
	}

	/**
	 * The node-domain synopsis of the plane from the published base, or {@code null} when synopses are disabled or the
	 * base domain does not serve the view.
	 */
	NativeLmdbQuerySource.NodeDomainSynopsis nodeDomainSynopsis(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainSynopsis(plane(bySubject, explicit), account);
	}

	/**
	 * Membership probes against the plane's node domain in the published base, or {@code null} when synopses are
	 * disabled or the base domain does not serve the view.
	 */
	NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainPresence(plane(bySubject, explicit), account);
	}

	/**
	 * The node-domain intersection of two participants' planes: a synopsis intersected with a presence plane, trying
	 * the reversed assignment when the first is unavailable. {@code null} when neither is available.
	 */
	NativeLmdbQuerySource.NodeDomainIntersection nodeDomainIntersection(LmdbAdjacencyReadView view,
			boolean leftBySubject, boolean rightBySubject, boolean explicit) {
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbNodeDomainSynopsis left = state.base().nodeDomainSynopsis(plane(leftBySubject, explicit), account);
		// Same direction on both legs means one plane, so the synopsis is intersected with itself
		// and no presence plane is loaded.
		if (leftBySubject == rightBySubject) {
			// Both legs share one domain.
			return left == null ? null : left.intersection(left);
		}
		NativeLmdbQuerySource.NodeDomainPresence right = state.base()
				.nodeDomainPresence(plane(rightBySubject, explicit), account);
		if (left != null && right != null) {
			return left.intersection(right);
		}
		// The reversed assignment of the legs describes the same intersection.
		LmdbNodeDomainSynopsis reversedLeft = state.base().nodeDomainSynopsis(plane(rightBySubject, explicit),
				account);
		NativeLmdbQuerySource.NodeDomainPresence reversedRight = state.base()
				.nodeDomainPresence(plane(leftBySubject, explicit), account);
		return reversedLeft != null && reversedRight != null ? reversedLeft.intersection(reversedRight) : null;
	}

	/**
	 * The datatype summary of a node-domain plane under the same gate as the synopsis, or {@code null} when declined.
	 */
	NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer) throws IOException {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainDatatypeSummary(plane(bySubject, explicit), account, lookup, observer);
	}

	/**
	 * The shared gate of the node-domain bindings: PREFER mode, a serving snapshot no newer than the applied revision,
	 * no pending table visible to the snapshot, full base coverage and no applicable overlay.
	 */
	private boolean baseDomainServes(LmdbAdjacencyReadView view) {
		// The null check must stay first, since the later checks dereference the view.
		if (view == null || !view.servesSnapshot() || closed || options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState state = view.state();
		// A snapshot newer than the applied revision would see commits the base does not hold yet.
		if (state.base() == null || view.snapshotRevision() > state.appliedRevision()) {
			return false;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			// A pending table at or below the snapshot revision holds rows the snapshot sees but
			// the base lacks.
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return state.base().coverage().isFull() && !hasApplicableOverlay(state.overlays(), view.snapshotRevision());
	}

	/**
	 * Whether the overlay generation at index 0 is visible at the snapshot revision.
	 */
	private static boolean hasApplicableOverlay(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		if (overlays == null || overlays.generationCount() == 0) {
			return false;
		}
		// Only generation 0's revision decides; later generations are not inspected.
		return overlays.generation(0).revision() <= snapshotRevision;
	}

	/**
	 * All-domain node predicate binding for exact full adjacency; declines unless node-predicate serving is enabled and
	 * the plane supports predicate enumeration.
	 */
	NativeLmdbQuerySource.NodePredicates bindNodePredicates(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String decline = variablePredicateDeclineReason(view, plane, true);
		if (decline != null) {
			observeVariablePredicate(observer, false, decline, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "NODE_PREDICATE_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	/**
	 * Dynamic-predicate binding under the same gate as {@link #bindNodePredicates}, without the predicate-enumeration
	 * requirement.
	 */
	NativeLmdbQuerySource.DynamicAdjacency bindDynamicAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String decline = variablePredicateDeclineReason(view, plane, false);
		if (decline != null) {
			observeVariablePredicate(observer, false, decline, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "DYNAMIC_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	/**
	 * Whole-plane wildcard binding, served only for an exact full snapshot with full base coverage.
	 */
	NativeLmdbQuerySource.WildcardAdjacency bindWildcardAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		if (exactFullSnapshot(view) && view.state().base().coverage().isFull()) {
			metrics.recordHit();
			if (LmdbRuntimeProperties.hotCountersEnabled()) {
				KERNEL_VIEWS_SERVED.incrementAndGet();
			}
			observeWildcardPredicate(observer, true, "WILDCARD_ADJACENCY_VIEW", bySubject);
			return new LmdbDirectWildcardAdjacency(view, plane(bySubject, explicit), this::scheduleAdaptiveAcceleration);
		}
		observeWildcardPredicate(observer, false, "WILDCARD_ADJACENCY_REQUIRES_EXACT_FULL_SNAPSHOT", bySubject);
		return null;
	}

	private void observeWildcardPredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, boolean bySubject) {
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L, -1L);
	}

	/**
	 * The reason to decline a variable-predicate binding, or {@code null} when it may serve.
	 */
	private String variablePredicateDeclineReason(LmdbAdjacencyReadView view, int plane, boolean needsProjection) {
		if (view == null || !view.servesSnapshot() || closed) {
			// Closed takes precedence, so a closed store reports STORE_CLOSED even for a null
			// view.
			return closed ? "STORE_CLOSED" : "VIEW_DOES_NOT_SERVE_SNAPSHOT";
		}
		if (options.mode() != DirectAdjacencyMode.PREFER) {
			return "MODE_" + options.mode();
		}
		if (writeTransactionBlocksAdjacency()) {
			return LmdbAdjacencyMetrics.FallbackReason.READ_YOUR_WRITES.name();
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (view.snapshotRevision() > state.appliedRevision()) {
			return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
		}
		// Pending tables visible to the snapshot are not yet part of the base.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!base.coverage().isFull()) {
			return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
		}
		// Only bindNodePredicates asks for projection; dynamic adjacency skips the enumeration
		// checks.
		if (needsProjection && (!nodePredicateServingEnabled() || !base.supportsPredicateEnumeration(plane)
				|| base.nodePredicateIndexOrNull() == null)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE.name();
		}
		return null;
	}

	/**
	 * Records a fallback for every decline before passing the outcome to the observer.
	 */
	private void observeVariablePredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer, boolean used,
			String reason, boolean bySubject) {
		if (!used) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE);
		}
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L, -1L);
	}

	/**
	 * Plan-time gate for prefix-run acceleration over adjacency: one or two prefix fields with unbound subject, object
	 * and context. Subject- and object-led runs need a bound predicate with a complete base ordinal; predicate runs
	 * need either exact current full coverage (unbound predicate) or the applied revision and a complete base ordinal
	 * (bound predicate). {@code null} = decline.
	 */
	LmdbPrefixRunPlan tryPrefixRunPlan(LmdbAdjacencyReadView view, int[] prefixFields, long subject, long predicate,
			long object, long context) {
		if (!LmdbPrefixRunPlan.isEnabled() || !scanAggregatesEnabled()) {
			return null;
		}
		// Subject and object are bound when above 0, context when 0 or more; any bound one
		// declines. Fields 0, 1 and 2 are subject, predicate and object here. Example:
		// prefixFields {0, 2} with predicate 7 bound and nothing else bound gives an outgoing
		// plan.
		if (prefixFields == null || prefixFields.length < 1 || prefixFields.length > 2 || subject > 0L || object > 0L
				|| context >= 0L) {
			return null;
		}
		if (predicate > 0L && prefixFields[0] == 0 && (prefixFields.length == 1 || prefixFields[1] == 2)) {
			// Only -2 declines here; a -1 ordinal still plans.
			return completeBasePredicateOrdinal(view, predicate) == -2L ? null
					: LmdbPrefixRunPlan.adjacencyOutgoing(prefixFields);
		}
		if (predicate > 0L && prefixFields[0] == 2 && (prefixFields.length == 1 || prefixFields[1] == 0)) {
			return completeBasePredicateOrdinal(view, predicate) == -2L ? null
					: LmdbPrefixRunPlan.adjacencyIncoming(prefixFields);
		}
		if (prefixFields.length == 1 && prefixFields[0] == 1) {
			if (predicate <= 0L) {
				return exactCurrentFullCoverage(view) ? LmdbPrefixRunPlan.adjacencyPredicate(prefixFields) : null;
			}
			// A bound predicate run needs the snapshot at exactly the applied revision; being
			// older is not enough.
			return view.snapshotRevision() == view.state().appliedRevision()
					&& completeBasePredicateOrdinal(view, predicate) != -2L
							? LmdbPrefixRunPlan.adjacencyPredicate(prefixFields)
							: null;
		}
		return null;
	}

	/**
	 * Prefix-run cursor for a planned acceleration; {@code null} = decline (callers keep the index cursor).
	 */
	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject, long predicate,
			long object, long context, boolean explicit, boolean countRunRows) {
		// The same shape rule as tryPrefixRunPlan, checked again against this call's values.
		if (plan == null || !plan.usesAdjacency() || !scanAggregatesEnabled() || subject > 0L || object > 0L
				|| context >= 0L) {
			return null;
		}
		if (plan.rejectsEveryContext()) {
			// No context can match, so no row can.
			return LmdbPrefixRunCursor.EMPTY;
		}
		if (plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.PREDICATE) {
			if (predicate <= 0L) {
				if (!exactCurrentFullCoverage(view)) {
					return null;
				}
			} else if (view.snapshotRevision() != view.state().appliedRevision()
					|| completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			metrics.recordHit();
			return new LmdbDirectAdjacencyPredicatePrefixRunCursor(view, explicit, countRunRows, predicate);
		}
		if (predicate <= 0L) {
			return null; // bound predicate required by the adjacency run forms
		}
		// Root and neighbor kinds share one adjacency direction.
		boolean outgoing = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_NEIGHBOR;
		boolean incoming = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_NEIGHBOR;
		if (!outgoing && !incoming) {
			return null;
		}
		// The outgoing direction binds by subject, the incoming one by object.
		LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, outgoing, explicit);
		if (adjacency == null) {
			return null;
		}
		// -1 marks an unknown whole-plane count; it stays -1 unless whole-plane counting applies
		// without a context filter.
		long wholePlaneRows = -1L;
		if (plan.wholePlaneCount() && !plan.hasContextFilter()) {
			// The whole-plane count comes from the published plane statistics, read only at the applied revision.
			if (view.snapshotRevision() != view.state().appliedRevision()) {
				// The adjacency bound above is not handed on when declining here, so it must be
				// closed first.
				adjacency.close();
				return null;
			}
			wholePlaneRows = view.state().planeStatistics().quadCount(predicate,
					plane(true, explicit));
		}
		metrics.recordHit();
		// Two-field plans take the nested cursor, which never uses wholePlaneRows.
		if (plan.prefixLength() == 2) {
			return new LmdbDirectAdjacencyNestedPrefixRunCursor(view, adjacency, predicate, outgoing, countRunRows,
					plan);
		}
		return new LmdbDirectAdjacencyPrefixRunCursor(view, adjacency, predicate, outgoing, countRunRows, wholePlaneRows,
				plan);
	}

	/**
	 * PREFER mode, a serving snapshot at exactly the applied revision, no blocking write transaction and full base
	 * coverage.
	 */
	private boolean exactCurrentFullCoverage(LmdbAdjacencyReadView view) {
		// The view null check must come first; the snapshot must equal the applied revision, not
		// just trail it.
		return view != null && view.servesSnapshot() && !closed && options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency() && view.snapshotRevision() == view.state().appliedRevision()
				&& view.state().base().coverage().isFull();
	}

	/**
	 * Retained adjacency for a predicate with a complete base ordinal, without the decoded shortcut.
	 */
	private LmdbDirectNativeAdjacency bindCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Retained adjacency bound through the base predicate ordinal directly, skipping the complete-coverage gate.
	 */
	private LmdbDirectNativeAdjacency bindAdmittedCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubject, boolean explicit) {
		// No mode, revision, pending or overlay checks happen here; only the predicate's binding
		// in the base decides.
		LmdbInMemoryAdjacencyIndex base = view.state().base();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}

	/**
	 * Adjacency view for a consumer that brings its own complete-coverage proof: the predicate is bound through the
	 * base directly.
	 */
	LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate, boolean bySubject,
			boolean explicit) {
		// Same as above: the caller's own proof replaces all gating, and -2 from the base is the
		// only decline.
		long basePredicateOrdinal = view.state().base().bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubject, explicit);
	}
}
