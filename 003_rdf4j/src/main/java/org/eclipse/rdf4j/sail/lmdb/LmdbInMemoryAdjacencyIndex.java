/*
 * Holds a read-only adjacency lookup structure over a paged CSF index, a projection and several
 * catalogs. Lookups first turn a raw predicate id into an ordinal, which checks coverage and the
 * predicate catalog. They then ask the CSF base for a local reference and pack it into a handle
 * through the arena catalog; on a miss they return a negative code. Label synopses, node-domain
 * synopses and presence structures are built lazily under the object lock. Each is charged to a
 * caller-supplied memory account, cached per partition, and remembered as refused when it cannot
 * be built. A reference count starts at one; the close that drops it to zero releases every cache,
 * the projection, the arena catalog and all charges.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * Immutable adjacency index over a CSF base, shared by reference counting.
 */
final class LmdbInMemoryAdjacencyIndex implements AutoCloseable {

	/**
	 * Negative result codes returned in place of a packed handle: NOT_COVERED comes from
	 * bindPredicate when coverage excludes the predicate, and SINGLE_PAGE_CONTEXT_MISS is produced
	 * only by findRunWithContextMissProof.
	 */
	static final long NOT_FOUND = -1L;
	static final long NOT_COVERED = -2L;
	static final long SINGLE_PAGE_CONTEXT_MISS = -3L;

	private final long baseRevision;
	private final LmdbAdjacencyArenaCatalog arenaCatalog;
	private final LmdbAdjacencyPredicateCatalog predicateCatalog;
	private final LmdbAdjacencyContextCatalog contextCatalog;
	private final LmdbAdjacencyCoverage coverage;
	private final ImmutablePagedQuadCsfIndex csfBase;
	private final LmdbNodePredicateIndex nodePredicateIndex;
	private final LmdbAdjacencySharedCharge sharedBaseCharge;
	private final LmdbAdjacencyMemoryAccount.Charge[] ownedNativeCharges;
	private final LmdbAdjacencyMemoryAccount.Charge metadataCharge;
	private final long statementCount;
	private final long incidenceCount;
	private final LmdbAdjacencyPlaneStatistics planeStatistics;
	/**
	 * Null until the first labelSynopsis call allocates it. There is one slot per partition, four
	 * planes per predicate ordinal. A slot holds null (not attempted), a built synopsis, or
	 * LABEL_SYNOPSIS_REFUSED.
	 */
	private Object[] labelSynopsisStates;
	private LmdbAdjacencyMemoryAccount.Charge labelSynopsisRoutingCharge;
	/**
	 * Identity sentinel stored in a slot whose build returned null, so that partition is never
	 * rebuilt for the life of this index.
	 */
	private static final Object LABEL_SYNOPSIS_REFUSED = new Object();
	/**
	 * Lazily allocated with four slots, one per plane, holding null, a node-domain synopsis, or
	 * NODE_DOMAIN_SYNOPSIS_REFUSED.
	 */
	private Object[] nodeDomainSynopsisStates;
	private LmdbAdjacencyMemoryAccount.Charge nodeDomainSynopsisRoutingCharge;
	private static final Object NODE_DOMAIN_SYNOPSIS_REFUSED = new Object();
	/**
	 * Four per-plane slots, as for nodeDomainSynopsisStates, but for presence structures built
	 * only when no synopsis exists for that plane.
	 */
	private Object[] nodeDomainPresenceStates;
	private LmdbAdjacencyMemoryAccount.Charge nodeDomainPresenceRoutingCharge;
	private static final Object NODE_DOMAIN_PRESENCE_REFUSED = new Object();

	LmdbInMemoryAdjacencyIndex(
			long baseRevision,
			LmdbAdjacencyArenaCatalog arenaCatalog,
			LmdbAdjacencyPredicateCatalog predicateCatalog,
			LmdbAdjacencyContextCatalog contextCatalog,
			LmdbAdjacencyCoverage coverage,
			ImmutablePagedQuadCsfIndex csfBase,
			LmdbNodePredicateIndex nodePredicateIndex,
			LmdbAdjacencySharedCharge sharedBaseCharge,
			LmdbAdjacencyMemoryAccount.Charge[] ownedNativeCharges,
			LmdbAdjacencyMemoryAccount.Charge metadataCharge,
			long statementCount,
			long incidenceCount,
			LmdbAdjacencyPlaneStatistics planeStatistics) {
		this.baseRevision = baseRevision;
		this.arenaCatalog = arenaCatalog;
		this.predicateCatalog = predicateCatalog;
		this.contextCatalog = contextCatalog;
		this.coverage = coverage;
		this.csfBase = Objects.requireNonNull(csfBase, "csfBase");
		// The projection is accepted only under full coverage. Coverage is read here only when a
		// projection is supplied.
		if (nodePredicateIndex != null && !coverage.isFull()) {
			throw new IllegalArgumentException("node-predicate projection requires FULL predicate coverage");
		}
		this.nodePredicateIndex = nodePredicateIndex;
		this.sharedBaseCharge = sharedBaseCharge;
		// The array is copied, so later writes to the caller's array cannot change which charges
		// retainedBytes sums and close releases.
		this.ownedNativeCharges = ownedNativeCharges.clone();
		this.metadataCharge = metadataCharge;
		this.statementCount = statementCount;
		this.incidenceCount = incidenceCount;
		this.planeStatistics = planeStatistics;
	}

	long baseRevision() {
		return baseRevision;
	}

	LmdbAdjacencyArenaCatalog arenaCatalog() {
		return arenaCatalog;
	}

	LmdbAdjacencyPredicateCatalog predicateCatalog() {
		return predicateCatalog;
	}

	LmdbAdjacencyContextCatalog contextCatalog() {
		return contextCatalog;
	}

	LmdbAdjacencyCoverage coverage() {
		return coverage;
	}

	ImmutablePagedQuadCsfIndex csfBase() {
		return csfBase;
	}

	/**
	 * Each call adds one retain to the shared charge before handing it out, so the caller holds
	 * its own reference alongside this index's.
	 */
	LmdbAdjacencySharedCharge retainSharedBaseCharge() {
		sharedBaseCharge.retain();
		return sharedBaseCharge;
	}

	/**
	 * Sums the CSF bytes, every fixed charge and the optional projection with saturation, so a
	 * huge total stays at Long.MAX_VALUE instead of wrapping negative. Lazily built synopsis and
	 * presence charges are not included.
	 */
	long retainedBytes() {
		long bytes = saturatingAdd(csfBase.nativeBytes(), csfBase.modeledJavaBytes());
		bytes = saturatingAdd(bytes, sharedBaseCharge.bytes());
		for (LmdbAdjacencyMemoryAccount.Charge charge : ownedNativeCharges) {
			bytes = saturatingAdd(bytes, charge.bytes());
		}
		bytes = saturatingAdd(bytes, metadataCharge.bytes());
		if (nodePredicateIndex != null) {
			bytes = saturatingAdd(bytes, nodePredicateIndex.nativeBytes());
			bytes = saturatingAdd(bytes, nodePredicateIndex.modeledJavaBytes());
		}
		return bytes;
	}

	boolean supportsPredicateEnumeration(int plane) {
		return nodePredicateIndex != null && nodePredicateIndex.supportsPlane(plane);
	}

	LmdbNodePredicateIndex nodePredicateIndex() {
		if (nodePredicateIndex == null) {
			throw new IllegalStateException("base index has no node-predicate projection");
		}
		return nodePredicateIndex;
	}

	LmdbNodePredicateIndex nodePredicateIndexOrNull() {
		return nodePredicateIndex;
	}

	/**
	 * A negative ordinal such as NOT_FOUND or NOT_COVERED yields null instead of being passed to
	 * the CSF base.
	 */
	ImmutablePagedQuadCsfIndex.KeyDomain keyDomain(long predicateOrdinal, int plane) {
		if (predicateOrdinal < 0L) {
			return null;
		}
		return csfBase.keyDomain(predicateOrdinal, plane);
	}

	synchronized LmdbPredicateLabelSynopsis labelSynopsis(
			long predicateOrdinal,
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		// Out-of-range ordinals and planes outside 0 to 3 return null without touching the cache.
		if (predicateOrdinal < 0L || predicateOrdinal >= predicateCatalog.size()
				|| plane < 0 || plane >= 4) {
			return null;
		}
		// Partition layout is ordinal * 4 + plane, so ordinal 2 on plane 3 maps to slot 11. The
		// exact arithmetic throws ArithmeticException rather than wrapping to a wrong slot.
		int partition =
				Math.toIntExact(
						Math.addExact(
								Math.multiplyExact(predicateOrdinal, 4),
								plane));
		// When the routing array cannot be charged, null is returned and nothing is cached, so a
		// later call tries the allocation again.
		if (labelSynopsisStates == null && !allocateLabelSynopsisRouting(account)) {
			return null;
		}
		Object state = labelSynopsisStates[partition];
		if (state == LABEL_SYNOPSIS_REFUSED) {
			return null;
		}
		if (state instanceof LmdbPredicateLabelSynopsis synopsis) {
			return synopsis;
		}
		// With no budget left, the build is skipped and the partition is marked refused
		// permanently. A null build result is treated the same way.
		long remaining = remainingSynopsisBytes(account);
		LmdbPredicateLabelSynopsis builtSynopsis =
				remaining <= 0L
						? null
						: LmdbPredicateLabelSynopsis.build(
								keyDomain(predicateOrdinal, plane),
								account,
								remaining);
		labelSynopsisStates[partition] = builtSynopsis == null ? LABEL_SYNOPSIS_REFUSED
				: builtSynopsis;
		return builtSynopsis;
	}

	private boolean allocateLabelSynopsisRouting(LmdbAdjacencyMemoryAccount account) {
		// The routing array is costed at Long.BYTES per partition through arrayBytes. It is
		// checked against the synopsis budget before the account is asked to charge it.
		long partitions =
				Math.multiplyExact(predicateCatalog.size(), 4);
		long routingBytes =
				LmdbPredicateLabelSynopsis.arrayBytes(
						partitions,
						Long.BYTES);
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge =
				account.tryCharge(
						LmdbAdjacencyMemoryAccount.MemoryKind.LABEL_SYNOPSIS,
						routingBytes);
		if (charge == null) {
			return false;
		}
		// If creating the array throws, the charge just taken is closed before rethrowing, so the
		// account is not left charged for an array that does not exist.
		try {
			labelSynopsisStates = new Object[Math.toIntExact(partitions)];
			labelSynopsisRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	synchronized LmdbNodeDomainSynopsis nodeDomainSynopsis(
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		// Node-domain synopses are offered only under full predicate coverage and for planes 0 to
		// 3.
		if (!coverage.isFull() || plane < 0 || plane >= 4) {
			return null;
		}
		if (nodeDomainSynopsisStates == null && !allocateNodeDomainSynopsisRouting(account)) {
			return null;
		}
		Object state = nodeDomainSynopsisStates[plane];
		if (state == NODE_DOMAIN_SYNOPSIS_REFUSED) {
			return null;
		}
		if (state instanceof LmdbNodeDomainSynopsis synopsis) {
			return synopsis;
		}
		long remaining = remainingSynopsisBytes(account);
		LmdbNodeDomainSynopsis builtSynopsis =
				remaining <= 0L ? null
						: LmdbNodeDomainSynopsis.build(this, plane, account, remaining);
		nodeDomainSynopsisStates[plane] = builtSynopsis == null ? NODE_DOMAIN_SYNOPSIS_REFUSED
				: builtSynopsis;
		return builtSynopsis;
	}

	synchronized NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		if (!coverage.isFull() || plane < 0 || plane >= 4) {
			return null;
		}
		// A synopsis already built for the plane is returned as the presence answer, so no
		// separate presence structure is built or charged for it.
		if (nodeDomainSynopsisStates != null
				&& nodeDomainSynopsisStates[plane] instanceof LmdbNodeDomainSynopsis synopsis) {
			return synopsis;
		}
		if (nodeDomainPresenceStates == null && !allocateNodeDomainPresenceRouting(account)) {
			return null;
		}
		Object state = nodeDomainPresenceStates[plane];
		if (state == NODE_DOMAIN_PRESENCE_REFUSED) {
			return null;
		}
		if (state instanceof LmdbNodeDomainPresence presence) {
			return presence;
		}
		long remaining = remainingSynopsisBytes(account);
		LmdbNodeDomainPresence builtPresence =
				remaining <= 0L
						? null
						: LmdbNodeDomainPresence.build(this, plane, account, remaining);
		nodeDomainPresenceStates[plane] =
				builtPresence == null ? NODE_DOMAIN_PRESENCE_REFUSED : builtPresence;
		return builtPresence;
	}

	/**
	 * Runs under the same lock as nodeDomainSynopsis, which it calls reentrantly.
	 */
	synchronized NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(
			int plane,
			LmdbAdjacencyMemoryAccount account,
			LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer) throws IOException {
		LmdbNodeDomainSynopsis synopsis = nodeDomainSynopsis(plane, account);
		if (synopsis == null) {
			return null;
		}
		// The budget is read after the synopsis lookup, because a build in that call may already
		// have charged the account.
		long remaining = remainingSynopsisBytes(account);
		return synopsis.datatypeSummary(lookup, observer, account, remaining);
	}

	private boolean allocateNodeDomainSynopsisRouting(LmdbAdjacencyMemoryAccount account) {
		// Four slots, one per plane, charged under DOMAIN_SYNOPSIS, the same kind the presence
		// routing uses.
		long routingBytes =
				LmdbPredicateLabelSynopsis.arrayBytes(
						4L,
						Long.BYTES);
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge =
				account.tryCharge(
						LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS,
						routingBytes);
		if (charge == null) {
			return false;
		}
		try {
			nodeDomainSynopsisStates = new Object[4];
			nodeDomainSynopsisRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	private boolean allocateNodeDomainPresenceRouting(LmdbAdjacencyMemoryAccount account) {
		long routingBytes =
				LmdbPredicateLabelSynopsis.arrayBytes(
						4L,
						Long.BYTES);
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge =
				account.tryCharge(
						LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS,
						routingBytes);
		if (charge == null) {
			return false;
		}
		try {
			nodeDomainPresenceStates = new Object[4];
			nodeDomainPresenceRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	/**
	 * The budget lets synopsis memory grow until it equals all other charged memory. For example,
	 * a total of 1000 with 200 synopsis bytes gives base 800 and remaining 600. With 600 synopsis
	 * bytes, base is 400 and the difference of -200 clamps to 0.
	 */
	private static long remainingSynopsisBytes(LmdbAdjacencyMemoryAccount account) {
		long charged =
				Math.addExact(
						account.chargedBytes(
								LmdbAdjacencyMemoryAccount.MemoryKind.LABEL_SYNOPSIS),
						account.chargedBytes(
								LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS));
		long baseBytes = Math.subtractExact(account.totalChargedBytes(), charged);
		return Math.max(0L, Math.subtractExact(baseBytes, charged));
	}

	long statementCount() {
		return statementCount;
	}

	long incidenceCount() {
		return incidenceCount;
	}

	LmdbAdjacencyPlaneStatistics planeStatistics() {
		return planeStatistics;
	}

	/**
	 * Each findRun overload binds the predicate and delegates to findRunByOrdinal, which does the
	 * CSF lookup.
	 */
	long findRun(long rawKey, int plane, long rawPredicateId) {
		return findRun(rawKey, plane, rawPredicateId, null);
	}

	long findRun(long rawKey, int plane, long rawPredicateId, LmdbAdjacencyLookupContext searchContext) {
		return findRunByOrdinal(rawKey, plane, bindPredicate(rawPredicateId, searchContext), searchContext);
	}

	long findRun(
			long rawKey,
			int plane,
			long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext) {
		return findRun(rawKey, plane, rawPredicateId, searchContext, rawContext, null);
	}

	long findRun(
			long rawKey,
			int plane,
			long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext,
			Runnable cancellationPoll) {
		return findRunByOrdinal(
				rawKey,
				plane,
				bindPredicate(rawPredicateId, searchContext),
				searchContext,
				rawContext,
				cancellationPoll);
	}

	/**
	 * Returns a packed handle on a hit. It returns SINGLE_PAGE_CONTEXT_MISS only when the cursor
	 * reports a single-page context miss and either no context is given (raw 0) or the context
	 * catalog has one segment and knows the context. Otherwise it returns NOT_FOUND, or a negative
	 * binding code.
	 */
	long findRunWithContextMissProof(
			long rawKey,
			int plane,
			long rawPredicateId,
			long rawContext,
			Runnable poll) {
		long predicateOrdinal = bindPredicate(rawPredicateId);
		// NOT_COVERED and NOT_FOUND from binding pass through unchanged, so callers can tell an
		// uncovered predicate from an unknown one.
		if (predicateOrdinal < 0L) {
			return predicateOrdinal;
		}
		ImmutablePagedQuadCsfIndex.LookupCursor cursor =
				new ImmutablePagedQuadCsfIndex.LookupCursor(true);
		long reference =
				csfBase.findLocalReference(predicateOrdinal, plane, rawKey, cursor, rawContext, poll);
		if (reference != 0L) {
			return arenaCatalog.packCsfHandle(reference);
		}
		// Since && binds tighter than ||, the context test reads: raw context 0, or (exactly one
		// segment and a known context ordinal).
		if (cursor.singlePageContextMiss()
				&& (rawContext == 0L
				|| contextCatalog.segmentCount() == 1
				&& contextCatalog.ordinalForRaw(rawContext) >= 0L)) {
			return SINGLE_PAGE_CONTEXT_MISS;
		}
		return NOT_FOUND;
	}

	/**
	 * Long.MIN_VALUE marks "not memoized". Negative results are memoized too, so repeated misses
	 * on one predicate skip the coverage and catalog checks.
	 */
	private long bindPredicate(long rawPredicateId, LmdbAdjacencyLookupContext searchContext) {
		if (searchContext == null) {
			return bindPredicate(rawPredicateId);
		}
		long memoized = searchContext.memoizedPredicateOrdinal(this, rawPredicateId);
		if (memoized != Long.MIN_VALUE) {
			return memoized;
		}
		long ordinal = bindPredicate(rawPredicateId);
		searchContext.memoizePredicateOrdinal(this, rawPredicateId, ordinal);
		return ordinal;
	}

	/**
	 * Coverage is checked first, so an uncovered predicate yields NOT_COVERED even if the catalog
	 * would know it.
	 */
	long bindPredicate(long rawPredicateId) {
		if (!coverage.covers(rawPredicateId)) {
			return NOT_COVERED;
		}
		long predicateOrdinal = predicateCatalog.ordinalForRaw(rawPredicateId);
		return predicateOrdinal < 0L ? NOT_FOUND : predicateOrdinal;
	}

	long findRunByOrdinal(
			long rawKey,
			int plane,
			long predicateOrdinal,
			LmdbAdjacencyLookupContext searchContext) {
		return findRunByOrdinal(rawKey, plane, predicateOrdinal, searchContext, -1L);
	}

	long findRunByOrdinal(
			long rawKey,
			int plane,
			long predicateOrdinal,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext) {
		return findRunByOrdinal(rawKey, plane, predicateOrdinal, searchContext, rawContext, null);
	}

	long findRunByOrdinal(
			long rawKey,
			int plane,
			long predicateOrdinal,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext,
			Runnable cancellationPoll) {
		// Negative ordinals are returned as result codes unchanged.
		if (predicateOrdinal < 0L) {
			return predicateOrdinal;
		}
		// Without a search context, each call makes a fresh cursor; with one, the context's cursor
		// is reused across lookups.
		long localReference =
				csfBase.findLocalReference(
						predicateOrdinal,
						plane,
						rawKey,
						searchContext == null
								? new ImmutablePagedQuadCsfIndex.LookupCursor()
								: searchContext.csfCursor(),
						rawContext,
						cancellationPoll);
		// A local reference of 0 means no run; any other value is packed into an arena handle.
		return localReference == 0L
				? NOT_FOUND
				: arenaCatalog.packCsfHandle(localReference);
	}

	/**
	 * Compare-and-set loop that retries under contention. It refuses once the count has reached
	 * zero (after the final close) and at Long.MAX_VALUE, where incrementing would wrap.
	 */
	void retain() {
		for (;;) {
			long current = refs.get();
			if (current <= 0L) {
				throw new IllegalStateException("base index already closed");
			}
			if (current == Long.MAX_VALUE) {
				throw new IllegalStateException("base index reference count overflow");
			}
			if (refs.compareAndSet(current, current + 1L)) {
				return;
			}
		}
	}

	@Override
	public void close() {
		// Only the close that moves the count from 1 to 0 releases resources; earlier closes just
		// decrement. A close at zero or below throws.
		for (;;) {
			long current = refs.get();
			if (current <= 0L) {
				throw new IllegalStateException("base index released more times than retained");
			}
			if (refs.compareAndSet(current, current - 1L)) {
				if (current == 1L) {
					// Each cache closes the entries it built before its routing charge is closed
					// and the fields are cleared. Refused sentinels and empty slots are skipped by
					// the type checks.
					if (nodeDomainPresenceStates != null) {
						for (Object state : nodeDomainPresenceStates) {
							if (state instanceof LmdbNodeDomainPresence presence) {
								presence.close();
							}
						}
						nodeDomainPresenceStates = null;
					}
					if (nodeDomainPresenceRoutingCharge != null) {
						nodeDomainPresenceRoutingCharge.close();
						nodeDomainPresenceRoutingCharge = null;
					}
					if (nodeDomainSynopsisStates != null) {
						for (Object state : nodeDomainSynopsisStates) {
							if (state instanceof LmdbNodeDomainSynopsis synopsis) {
								synopsis.close();
							}
						}
						nodeDomainSynopsisStates = null;
					}
					if (nodeDomainSynopsisRoutingCharge != null) {
						nodeDomainSynopsisRoutingCharge.close();
						nodeDomainSynopsisRoutingCharge = null;
					}
					if (labelSynopsisStates != null) {
						for (Object state : labelSynopsisStates) {
							if (state instanceof LmdbPredicateLabelSynopsis synopsis) {
								synopsis.close();
							}
						}
						labelSynopsisStates = null;
					}
					if (labelSynopsisRoutingCharge != null) {
						labelSynopsisRoutingCharge.close();
						labelSynopsisRoutingCharge = null;
					}
					// After the lazy caches, the projection, the arena catalog, the shared charge,
					// the owned charges and the metadata charge are released.
					if (nodePredicateIndex != null) {
						nodePredicateIndex.close();
					}
					arenaCatalog.close();
					sharedBaseCharge.close();
					for (LmdbAdjacencyMemoryAccount.Charge charge : ownedNativeCharges) {
						charge.close();
					}
					metadataCharge.close();
				}
				return;
			}
		}
	}

	/**
	 * Clamps to Long.MAX_VALUE when the sum would exceed it. For example, Long.MAX_VALUE - 5 plus
	 * 10 gives Long.MAX_VALUE. The callers pass byte counts.
	 */
	private static long saturatingAdd(long left, long right) {
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	/**
	 * Starts at 1, the reference held by whoever constructed the index.
	 */
	private final AtomicLong refs = new AtomicLong(1L);

}
