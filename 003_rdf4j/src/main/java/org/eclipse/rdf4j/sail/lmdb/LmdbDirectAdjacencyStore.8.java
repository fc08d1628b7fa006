package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.common.order.StatementOrder;
import org.eclipse.rdf4j.sail.lmdb.config.DirectAdjacencyMode;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbDirectAdjacencyStore implements LmdbAdjacencyProvider {

	/**
	 * Counts kernel adjacency views served while hot counters are enabled.
	 */
	static final AtomicLong KERNEL_VIEWS_SERVED = new AtomicLong();

	private final LmdbDirectAdjacencyOptions options;
	private final LmdbAdjacencyMemoryAccount account;
	private final LmdbAdjacencyMetrics metrics = new LmdbAdjacencyMetrics();
	private volatile boolean closed;

	NativeLmdbQuerySource.LabelSynopsis labelSynopsis(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		// Uses < 0 rather than == -2, so predicates known only through overlays (-1) get no
		// synopsis either.
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal < 0) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		// Synopses are computed from the base alone, so any visible overlay would make them stale.
		if (hasApplicableOverlay(state.overlays(), view.snapshotRevision())) {
			return null;
		}
		return state.base().labelSynopsis(basePredicateOrdinal, plane(bySubjectPlane, explicit), account);
	}

	NativeLmdbQuerySource.NodeDomainSynopsis nodeDomainSynopsis(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainSynopsis(plane(bySubjectPlane, explicit), account);
	}

	NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit) {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainPresence(plane(bySubjectPlane, explicit), account);
	}

	NativeLmdbQuerySource.NodeDomainIntersection nodeDomainIntersection(LmdbAdjacencyReadView view,
			boolean leftBySubjectPlane, boolean rightBySubjectPlane, boolean explicit) {
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbNodeDomainSynopsis left = state.base().nodeDomainSynopsis(plane(leftBySubjectPlane, explicit), account);
		// With both sides on the same plane, the domain intersected with itself is the domain.
		if (leftBySubjectPlane == rightBySubjectPlane) {
			return left == null ? null : left.intersection(left);
		}
		NativeLmdbQuerySource.NodeDomainPresence right = state.base()
				.nodeDomainPresence(plane(rightBySubjectPlane, explicit), account);
		if (left != null && right != null) {
			return left.intersection(right);
		}
		// If one orientation lacks a synopsis or a presence set, the planes are swapped and tried
		// once more. Null means neither pairing is available.
		LmdbNodeDomainSynopsis reversedLeft = state.base()
				.nodeDomainSynopsis(plane(rightBySubjectPlane, explicit), account);
		NativeLmdbQuerySource.NodeDomainPresence reversedRight = state.base()
				.nodeDomainPresence(plane(leftBySubjectPlane, explicit), account);
		return reversedLeft != null && reversedRight != null
				? reversedLeft.intersection(reversedRight)
				: null;
	}

	NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(LmdbAdjacencyReadView view, boolean bySubjectPlane,
			boolean explicit, LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer) throws IOException {
		if (!LmdbRuntimeProperties.adjacencySynopsisEnabled()) {
			return null;
		}
		if (!baseDomainServes(view)) {
			return null;
		}
		LmdbAdjacencyPublishedState state = view.state();
		return state.base().nodeDomainDatatypeSummary(plane(bySubjectPlane, explicit), account, lookup, observer);
	}

	/**
	 * True only when the base alone answers exactly for this snapshot: the revision is applied, no
	 * visible pending tables or overlays remain, and the base covers everything.
	 */
	private boolean baseDomainServes(LmdbAdjacencyReadView view) {
		if (view == null
				|| !view.servesSnapshot()
				|| closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()) {
			return false;
		}
		LmdbAdjacencyPublishedState state = view.state();
		if (state.base() == null || view.snapshotRevision() > state.appliedRevision()) {
			return false;
		}
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return false;
			}
		}
		return state.base().coverage().isFull()
				&& !hasApplicableOverlay(state.overlays(), view.snapshotRevision());
	}

	/**
	 * Only generation 0 is checked, which relies on generations being ordered by ascending
	 * revision, as the newest-first loop in kernelFind also assumes.
	 */
	private static boolean hasApplicableOverlay(LmdbAdjacencyOverlaySet overlays, long snapshotRevision) {
		return overlays != null
				&& overlays.generationCount() != 0
				&& overlays.generation(0).revision() <= snapshotRevision;
	}

	NativeLmdbQuerySource.NodePredicates bindNodePredicates(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String declineReason = variablePredicateDeclineReason(view, plane, true);
		if (declineReason != null) {
			observeVariablePredicate(observer, false, declineReason, bySubject);
			return null;
		}
		metrics.recordHit();
		// The shared counter grows only while hot counters are enabled. The per-store hit metric
		// is always recorded.
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "NODE_PREDICATE_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	NativeLmdbQuerySource.DynamicAdjacency bindDynamicAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		int plane = plane(bySubject, explicit);
		String declineReason = variablePredicateDeclineReason(view, plane, false);
		if (declineReason != null) {
			observeVariablePredicate(observer, false, declineReason, bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeVariablePredicate(observer, true, "DYNAMIC_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectNodePredicates(view, plane, this::onNodePredicateInconsistency);
	}

	NativeLmdbQuerySource.WildcardAdjacency bindWildcardAdjacency(LmdbAdjacencyReadView view, boolean bySubject,
			boolean explicit, NativeLmdbQuerySource.AdjacencyAccessObserver observer) {
		if (!exactFullSnapshot(view) || !view.state().base().coverage().isFull()) {
			observeWildcardPredicate(observer, false,
					"WILDCARD_ADJACENCY_REQUIRES_EXACT_FULL_SNAPSHOT", bySubject);
			return null;
		}
		metrics.recordHit();
		if (LmdbRuntimeProperties.hotCountersEnabled()) {
			KERNEL_VIEWS_SERVED.incrementAndGet();
		}
		observeWildcardPredicate(observer, true, "WILDCARD_ADJACENCY_VIEW", bySubject);
		return new LmdbDirectWildcardAdjacency(view, plane(bySubject, explicit),
				this::scheduleAdaptiveAcceleration);
	}

	private void observeWildcardPredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			boolean producerUsed, String reason, boolean bySubject) {
		observe(observer, producerUsed, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L,
				-1L, -1L);
	}

	private String variablePredicateDeclineReason(LmdbAdjacencyReadView view, int plane, boolean requireEnumeration) {
		// A closed store is reported ahead of an unusable view when both apply.
		if (view == null || !view.servesSnapshot() || closed) {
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
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				return LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION.name();
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		if (!base.coverage().isFull()) {
			return LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED.name();
		}
		// Only node-predicate views need predicate enumeration. Dynamic adjacency skips this
		// check.
		if (requireEnumeration && (!nodePredicateServingEnabled() || !base.supportsPredicateEnumeration(plane)
				|| base.nodePredicateIndexOrNull() == null)) {
			return LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE.name();
		}
		return null;
	}

	private void observeVariablePredicate(NativeLmdbQuerySource.AdjacencyAccessObserver observer,
			boolean used, String reason, boolean bySubject) {
		if (!used) {
			metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PREDICATE_ENUMERATION_INCOMPLETE);
		}
		observe(observer, used, reason, bySubject ? StatementOrder.S : StatementOrder.O, -1L, -1L, -1L,
				-1L);
	}

	LmdbPrefixRunPlan tryPrefixRunPlan(LmdbAdjacencyReadView view, int[] prefixPositions, long subject,
			long predicate, long object, long context) {
		// Only one- or two-position prefixes are planned, and only when subject and object are
		// unbound and no context filter is set (a context of -1 means no filter).
		if (!LmdbPrefixRunPlan.isEnabled() || !scanAggregatesEnabled() || prefixPositions == null
				|| prefixPositions.length < 1 || prefixPositions.length > 2) {
			return null;
		}
		boolean subjectFixed = subject > 0;
		boolean objectFixed = object > 0;
		boolean contextFilter = context >= 0;
		if (subjectFixed || objectFixed || contextFilter) {
			return null;
		}
		// Position 0 optionally followed by 2 maps to the outgoing plan, and position 2 optionally
		// followed by 0 maps to the incoming plan. Both need a bound, admitted predicate.
		if (predicate > 0 && prefixPositions[0] == 0 && (prefixPositions.length == 1 || prefixPositions[1] == 2)) {
			if (completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			return LmdbPrefixRunPlan.adjacencyOutgoing(prefixPositions);
		}
		if (predicate > 0 && prefixPositions[0] == 2 && (prefixPositions.length == 1 || prefixPositions[1] == 0)) {
			if (completeBasePredicateOrdinal(view, predicate) == -2L) {
				return null;
			}
			return LmdbPrefixRunPlan.adjacencyIncoming(prefixPositions);
		}
		if (prefixPositions.length == 1 && prefixPositions[0] == 1) {
			// Enumerating all predicates needs the exact applied revision with full coverage. A
			// bound predicate also needs an exact revision and an admitted ordinal.
			if (predicate <= 0 && exactCurrentFullCoverage(view)) {
				return LmdbPrefixRunPlan.adjacencyPredicate(prefixPositions);
			}
			if (predicate > 0
					&& view.snapshotRevision() == view.state().appliedRevision()
					&& completeBasePredicateOrdinal(view, predicate) != -2L) {
				return LmdbPrefixRunPlan.adjacencyPredicate(prefixPositions);
			}
			return null;
		}
		return null;
	}

	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject,
			long predicate, long object, long context, boolean explicit, boolean countRunRows) {
		return tryPrefixRuns(view, plan, subject, predicate, object, context, explicit, countRunRows, null);
	}

	LmdbPrefixRunCursor tryPrefixRuns(LmdbAdjacencyReadView view, LmdbPrefixRunPlan plan, long subject,
			long predicate, long object, long context, boolean explicit, boolean countRunRows,
			NativeLmdbQuerySource.CursorCancellation cancellation) {
		// Checks cancellation before any binding so an abandoned query allocates nothing.
		if (cancellation != null) {
			cancellation.checkpoint();
		}
		if (plan == null || !plan.usesAdjacency() || !scanAggregatesEnabled()
				|| subject > 0 || object > 0 || context >= 0) {
			return null;
		}
		// A plan that rejects every context yields the empty cursor instead of null, so no
		// fallback scan is run.
		if (plan.rejectsEveryContext()) {
			return LmdbPrefixRunCursor.EMPTY;
		}
		if (plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.PREDICATE) {
			if ((predicate <= 0 && !exactCurrentFullCoverage(view))
					|| (predicate > 0 && (view.snapshotRevision() != view.state().appliedRevision()
							|| completeBasePredicateOrdinal(view, predicate) == -2L))) {
				return null;
			}
			metrics.recordHit();
			return new LmdbDirectAdjacencyPredicatePrefixRunCursor(view, explicit, countRunRows, predicate,
					cancellation);
		}
		if (predicate <= 0) {
			return null;
		}
		boolean bySubjectPlane = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.OUTGOING_NEIGHBOR;
		boolean byObjectPlane = plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_ROOT
				|| plan.adjacencyKind() == LmdbPrefixRunPlan.AdjacencyKind.INCOMING_NEIGHBOR;
		if (!bySubjectPlane && !byObjectPlane) {
			return null;
		}
		LmdbDirectNativeAdjacency adjacency = bindCompleteAdjacency(view, predicate, bySubjectPlane, explicit);
		if (adjacency == null) {
			return null;
		}
		long wholePlaneCount = -1;
		if (plan.wholePlaneCount() && !plan.hasContextFilter()) {
			// Plane statistics describe the applied revision only, so a whole-plane count for an
			// older snapshot declines. The bound adjacency is closed first so the catalogs it
			// retains are released.
			if (view.snapshotRevision() != view.state().appliedRevision()) {
				adjacency.close();
				return null;
			}
			wholePlaneCount = view.state().planeStatistics().quadCount(predicate, plane(true, explicit));
		}
		metrics.recordHit();
		if (plan.prefixLength() == 2) {
			return new LmdbDirectAdjacencyNestedPrefixRunCursor(view, adjacency, predicate, bySubjectPlane,
					countRunRows, plan, cancellation);
		}
		return new LmdbDirectAdjacencyPrefixRunCursor(view, adjacency, predicate, bySubjectPlane, countRunRows,
				wholePlaneCount, plan, cancellation);
	}

	private boolean exactCurrentFullCoverage(LmdbAdjacencyReadView view) {
		return view != null
				&& view.servesSnapshot()
				&& !closed
				&& options.mode() == DirectAdjacencyMode.PREFER
				&& !writeTransactionBlocksAdjacency()
				&& view.snapshotRevision() == view.state().appliedRevision()
				&& view.state().base().coverage().isFull();
	}

	private LmdbDirectNativeAdjacency bindCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		long basePredicateOrdinal = completeBasePredicateOrdinal(view, predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	private LmdbDirectNativeAdjacency bindAdmittedCompleteAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		LmdbInMemoryAdjacencyIndex base = view.state().base();
		long basePredicateOrdinal = base.bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			boolean bySubjectPlane, boolean explicit) {
		long basePredicateOrdinal = view.state().base().bindPredicate(predicate);
		if (basePredicateOrdinal == -2L) {
			return null;
		}
		return bindRetainedAdjacency(view, predicate, basePredicateOrdinal, bySubjectPlane, explicit);
	}

	private LmdbDirectNativeAdjacency bindRetainedAdjacency(LmdbAdjacencyReadView view, long predicate,
			long basePredicateOrdinal, boolean bySubjectPlane, boolean explicit) {
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		int generationCount = overlays == null ? 0 : overlays.generationCount();
		// Slot 0 holds the base catalog and slot i + 1 holds overlay generation i, in the same
		// numbering that packHandle uses.
		LmdbAdjacencyArenaCatalog[] retained = new LmdbAdjacencyArenaCatalog[1 + generationCount];
		retained[0] = state.base().arenaCatalog();
		for (int i = 0; i < generationCount; i++) {
			retained[i + 1] = overlays.generation(i).catalog();
		}
		return new LmdbDirectNativeAdjacency(view, predicate, basePredicateOrdinal,
				plane(bySubjectPlane, explicit), retained, state.contextCatalog(),
				this::scheduleAdaptiveAcceleration);
	}

	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate) {
		return completeBasePredicateOrdinal(view, predicate, true);
	}

	/**
	 * Returns -2 to decline, -1 when the base lacks the predicate but the overlays select it as
	 * extra, and otherwise the base ordinal. Callers test == -2, so the overlay-only -1 still
	 * binds.
	 */
	private long completeBasePredicateOrdinal(LmdbAdjacencyReadView view, long predicate, boolean recordFallbacks) {
		if (view == null
				|| !view.servesSnapshot()
				|| closed
				|| options.mode() != DirectAdjacencyMode.PREFER
				|| writeTransactionBlocksAdjacency()
				|| predicate <= 0) {
			// Declines unbound predicates (predicate <= 0) along with closed stores, non-PREFER
			// mode and pending writes in the current transaction.
			return -2L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		// A snapshot newer than the applied revision may see commits the base has not absorbed
		// yet.
		if (view.snapshotRevision() > state.appliedRevision()) {
			if (recordFallbacks) {
				metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
			}
			return -2L;
		}
		// A pending table at or below the snapshot revision holds visible changes that are not yet
		// in base or overlays.
		for (LmdbDirectAdjacencyCommitDelta.PendingTable pending : state.pending()) {
			if (pending.revision() <= view.snapshotRevision()) {
				if (recordFallbacks) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.KERNEL_REQUIRES_COMPLETE_REVISION);
				}
				return -2L;
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		long predicateOrdinal = base.bindPredicate(predicate);
		if (predicateOrdinal == -2L) {
			if (overlays == null || !overlays.extraSelected(predicate)) {
				if (recordFallbacks) {
					metrics.recordFallback(LmdbAdjacencyMetrics.FallbackReason.PLANE_NOT_COVERED);
				}
				return -2L;
			}
			predicateOrdinal = -1L;
		}
		return predicateOrdinal;
	}

	/**
	 * Resolves a run handle for one node, checking overlay generations from newest to oldest and
	 * falling back to the base index. Callers pass the ordinal from completeBasePredicateOrdinal,
	 * so the base is only consulted for predicates already admitted as complete.
	 */
	long kernelFind(LmdbAdjacencyReadView view, long localId, int plane, long predicate,
			long basePredicateOrdinal, LmdbAdjacencyLookupContext context) {
		if (localId <= 0) {
			return -1L;
		}
		LmdbAdjacencyPublishedState state = view.state();
		LmdbAdjacencyOverlaySet overlays = state.overlays();
		if (overlays != null) {
			long snapshotRevision = view.snapshotRevision();
			// Only generations with revision at or below the snapshot are visible. The first one
			// that answers shadows every older generation and the base.
			for (int i = overlays.generationCount() - 1; i >= 0; i--) {
				LmdbAdjacencyDeltaGeneration generation = overlays.generation(i);
				if (generation.revision() <= snapshotRevision) {
					long found = generation.find(localId, plane, predicate);
					// -4 ends the search with "no run" without looking further, while -3 means
					// this generation has nothing for the node and the scan moves on.
					if (found == -4L) {
						return -1L;
					}
					if (found != -3L) {
						// Generation index i is packed as i + 1 because slot 0 is reserved for the
						// base. This matches the retained catalog array built in
						// bindRetainedAdjacency.
						return LmdbDirectNativeAdjacency.packHandle(i + 1, found);
					}
				}
			}
		}
		LmdbInMemoryAdjacencyIndex base = state.base();
		long baseHandle = base.findRunByOrdinal(localId, plane, basePredicateOrdinal, context);
		if (baseHandle == -1L) {
			return -1L;
		}
		// A base -2 cannot occur once the predicate passed the completeness checks, so reaching it
		// is treated as a broken invariant rather than a miss.
		if (baseHandle == -2L) {
			throw new IllegalStateException(
					"kernel adjacency observed an uncovered row despite the completeness rule");
		}
		return LmdbDirectNativeAdjacency.packHandle(0, baseHandle);
	}

}
