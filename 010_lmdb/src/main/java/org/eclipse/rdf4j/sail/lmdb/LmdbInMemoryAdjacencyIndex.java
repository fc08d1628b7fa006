/*
 * Holds an immutable, reference-counted snapshot of an adjacency index at one base revision, and
 * answers run lookups over the CSF base. A lookup first maps a raw predicate id to a catalog
 * ordinal through the coverage and predicate catalog, then asks the CSF base for a local reference
 * and packs it into a handle through the arena catalog. Per-partition label synopses and per-plane
 * domain synopses and presence sets are built lazily under the instance monitor. They are paid for
 * from one memory account whose synopsis share is capped against the non-synopsis charges, and
 * failed builds are memoized. The last close releases those lazy structures first, then the base's
 * own resources and charges.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

final class LmdbInMemoryAdjacencyIndex implements AutoCloseable {

	/**
	 * Both sentinels are negative so callers can tell any valid ordinal or packed handle apart
	 * with a single sign test; NOT_COVERED means the predicate lies outside the coverage,
	 * NOT_FOUND that it is covered but absent or has no run.
	 */
	static final long NOT_FOUND = -1L;
	static final long NOT_COVERED = -2L;

	private final long baseRevision;
	private final LmdbAdjacencyArenaCatalog arenaCatalog;
	private final LmdbAdjacencyPredicateCatalog predicateCatalog;
	private final LmdbAdjacencyContextCatalog contextCatalog;
	private final LmdbAdjacencyCoverage coverage;
	private final ImmutablePagedQuadCsfIndex csfBase;
	private final LmdbNodePredicateIndex nodePredicateIndex;
	private final LmdbAdjacencySharedCharge sharedBaseCharge;
	// cloned in the constructor; closed at the last lifecycle release
	private final LmdbAdjacencyMemoryAccount.Charge[] ownedNativeCharges;
	private final LmdbAdjacencyMemoryAccount.Charge metadataCharge;
	private final long statementCount;
	private final long incidenceCount;
	private final LmdbAdjacencyPlaneStatistics planeStatistics;

	// Lazily built synopses, memoized per partition. A refused build is recorded
	// with a marker so the same partition is never retried.
	private Object[] labelSynopsisStates;
	private LmdbAdjacencyMemoryAccount.Charge labelSynopsisRoutingCharge;
	private static final Object LABEL_SYNOPSIS_REFUSED = new Object();
	/**
	 * Both per-plane arrays have four slots and use the same null, built or refused-marker
	 * convention as the label states.
	 */
	private Object[] nodeDomainSynopsisStates;
	private LmdbAdjacencyMemoryAccount.Charge nodeDomainSynopsisRoutingCharge;
	private static final Object NODE_DOMAIN_SYNOPSIS_REFUSED = new Object();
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
		// A node-predicate projection is only accepted with full coverage, so it can be relied on
		// to list every predicate of a node.
		if (nodePredicateIndex != null && !coverage.isFull()) {
			throw new IllegalArgumentException(
					"node-predicate projection requires FULL predicate coverage");
		}
		this.nodePredicateIndex = nodePredicateIndex;
		this.sharedBaseCharge = sharedBaseCharge;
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
	 * Each call adds one retain to the shared charge before handing it out, so the caller takes on
	 * a matching release.
	 */
	LmdbAdjacencySharedCharge retainSharedBaseCharge() {
		sharedBaseCharge.retain();
		return sharedBaseCharge;
	}

	/**
	 * Sums CSF native and modeled Java bytes, the shared, owned and metadata charges, and the
	 * optional projection with saturation; lazily built synopses and their routing charges are not
	 * counted here.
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

	ImmutablePagedQuadCsfIndex.KeyDomain keyDomain(long predicateOrdinal, int plane) {
		// NOT_FOUND and NOT_COVERED ordinals map to no key domain without consulting the CSF base.
		if (predicateOrdinal < 0L) {
			return null;
		}
		return csfBase.keyDomain(predicateOrdinal, plane);
	}

	synchronized LmdbPredicateLabelSynopsis labelSynopsis(
			long predicateOrdinal,
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		// Out-of-range ordinals or planes outside 0..3 yield null instead of throwing, so callers
		// can probe any partition.
		if (predicateOrdinal < 0L || predicateOrdinal >= predicateCatalog.size()
				|| plane < 0 || plane >= 4) {
			return null;
		}
		// Four planes per predicate give a flat slot number, e.g. ordinal 3 and plane 2 select
		// partition 3 * 4 + 2 = 14; the exact math throws on overflow rather than wrapping onto
		// another slot.
		int partition = Math.toIntExact(Math.addExact(
				Math.multiplyExact(predicateOrdinal, 4), plane));
		// The routing table is allocated lazily only when partition statistics are
		// requested.
		if (labelSynopsisStates == null && !allocateLabelSynopsisRouting(account)) {
			return null;
		}
		Object state = labelSynopsisStates[partition];
		if (state == LABEL_SYNOPSIS_REFUSED) {
			return null;
		}
		if (state instanceof LmdbPredicateLabelSynopsis statistics) {
			return statistics;
		}

		// Once the budget is exhausted, the partition is marked refused and stays refused even if
		// synopsis memory is freed later.
		long remaining = remainingSynopsisBytes(account);
		// A refused request is memoized so it is not attempted again.
		LmdbPredicateLabelSynopsis builtSynopsis = remaining <= 0L
				? null
				: LmdbPredicateLabelSynopsis.build(
						keyDomain(predicateOrdinal, plane),
						account,
						remaining);
		labelSynopsisStates[partition] = builtSynopsis == null
				? LABEL_SYNOPSIS_REFUSED
				: builtSynopsis;
		return builtSynopsis;
	}

	/**
	 * Sizes the routing array as one 8-byte slot per partition and charges it under LABEL_SYNOPSIS
	 * before allocating, so the array itself counts against the synopsis budget.
	 */
	private boolean allocateLabelSynopsisRouting(LmdbAdjacencyMemoryAccount account) {
		long partitions = Math.multiplyExact(predicateCatalog.size(), 4);
		long routingBytes = LmdbPredicateLabelSynopsis.arrayBytes(partitions, 8L);
		// Refuse before allocating when the routing table alone exceeds the
		// remaining synopsis budget.
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.LABEL_SYNOPSIS,
				routingBytes);
		if (charge == null) {
			return false;
		}
		// If allocation fails after the charge succeeded, the charge is closed before rethrowing
		// so the account does not keep bytes for an array that was never stored.
		try {
			labelSynopsisStates = new Object[Math.toIntExact(partitions)];
			labelSynopsisRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	/**
	 * Same lazy, memoized pattern as labelSynopsis, keyed only by plane; the builder receives this
	 * index to read the base data.
	 */
	synchronized LmdbNodeDomainSynopsis nodeDomainSynopsis(
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		// Domain synopses require full predicate coverage.
		if (!coverage.isFull() || plane < 0 || plane >= 4) {
			return null;
		}
		if (nodeDomainSynopsisStates == null
				&& !allocateNodeDomainSynopsisRouting(account)) {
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
		LmdbNodeDomainSynopsis synopsis = remaining <= 0L ? null
				: LmdbNodeDomainSynopsis.build(this, plane, account, remaining);
		nodeDomainSynopsisStates[plane] =
				synopsis == null ? NODE_DOMAIN_SYNOPSIS_REFUSED : synopsis;
		return synopsis;
	}

	synchronized NativeLmdbQuerySource.NodeDomainPresence nodeDomainPresence(
			int plane,
			LmdbAdjacencyMemoryAccount account) {
		if (!coverage.isFull() || plane < 0 || plane >= 4) {
			return null;
		}
		// An already built domain synopsis also answers presence, so reuse it
		// instead of allocating a second set.
		if (nodeDomainSynopsisStates != null
				&& nodeDomainSynopsisStates[plane] instanceof LmdbNodeDomainSynopsis synopsis) {
			return synopsis;
		}
		if (nodeDomainPresenceStates == null
				&& !allocateNodeDomainPresenceRouting(account)) {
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
		LmdbNodeDomainPresence presence = remaining <= 0L ? null
				: LmdbNodeDomainPresence.build(this, plane, account, remaining);
		nodeDomainPresenceStates[plane] =
				presence == null ? NODE_DOMAIN_PRESENCE_REFUSED : presence;
		return presence;
	}

	/**
	 * Builds or reuses the plane's domain synopsis, then measures the remaining budget afresh so
	 * the summary is limited by what is left after the synopsis's own charge.
	 */
	synchronized NativeLmdbQuerySource.DatatypeSummary nodeDomainDatatypeSummary(
			int plane,
			LmdbAdjacencyMemoryAccount account,
			LmdbNodeDomainSynopsis.LiteralDatatypeLookup lookup,
			NativeLmdbQuerySource.DatatypeSummaryBuildObserver observer)
			throws IOException {
		LmdbNodeDomainSynopsis synopsis = nodeDomainSynopsis(plane, account);
		if (synopsis == null) {
			return null;
		}
		long remaining = remainingSynopsisBytes(account);
		return synopsis.datatypeSummary(lookup, observer, account, remaining);
	}

	/**
	 * Routing for four planes is charged under DOMAIN_SYNOPSIS with the same check, charge and
	 * roll-back-on-failure steps as the label routing.
	 */
	private boolean allocateNodeDomainSynopsisRouting(
			LmdbAdjacencyMemoryAccount account) {
		long routingBytes = LmdbPredicateLabelSynopsis.arrayBytes(
				4L,
				8L);
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS,
				routingBytes);
		if (charge == null) {
			return false;
		}
		try {
			nodeDomainSynopsisStates =
					new Object[4];
			nodeDomainSynopsisRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	/**
	 * Presence routing is a separate four-slot array with its own charge, so presence can be
	 * served without allocating the synopsis routing.
	 */
	private boolean allocateNodeDomainPresenceRouting(
			LmdbAdjacencyMemoryAccount account) {
		long routingBytes = LmdbPredicateLabelSynopsis.arrayBytes(
				4L,
				8L);
		if (routingBytes > remainingSynopsisBytes(account)) {
			return false;
		}
		LmdbAdjacencyMemoryAccount.Charge charge = account.tryCharge(
				LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS,
				routingBytes);
		if (charge == null) {
			return false;
		}
		try {
			nodeDomainPresenceStates =
					new Object[4];
			nodeDomainPresenceRoutingCharge = charge;
			return true;
		} catch (RuntimeException | Error failure) {
			charge.close();
			throw failure;
		}
	}

	/**
	 * Worked example: total charged 1000 bytes of which 200 are synopsis bytes gives base bytes
	 * 800 and a remaining allowance of 800 - 200 = 600; once synopses reach 500 of a 1000 total
	 * the result is clamped to 0.
	 */
	private static long remainingSynopsisBytes(LmdbAdjacencyMemoryAccount account) {
		long charged = Math.addExact(
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.LABEL_SYNOPSIS),
				account.chargedBytes(LmdbAdjacencyMemoryAccount.MemoryKind.DOMAIN_SYNOPSIS));
		// All synopses share one budget: together they may use at most as many
		// bytes as the non-synopsis charges.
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

	long findRun(long rawKey, int plane, long rawPredicateId) {
		return findRun(rawKey, plane, rawPredicateId, null);
	}

	/**
	 * Resolves the raw predicate through the optional lookup context, then searches without a
	 * context restriction.
	 */
	long findRun(
			long rawKey,
			int plane,
			long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext) {
		return findRunByOrdinal(
				rawKey,
				plane,
				bindPredicate(rawPredicateId, searchContext),
				searchContext);
	}

	/**
	 * Variant that passes a raw context through to the CSF search to narrow the run.
	 */
	long findRun(
			long rawKey,
			int plane,
			long rawPredicateId,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext) {
		return findRunByOrdinal(
				rawKey,
				plane,
				bindPredicate(rawPredicateId, searchContext),
				searchContext,
				rawContext);
	}

	private long bindPredicate(long rawPredicateId, LmdbAdjacencyLookupContext searchContext) {
		if (searchContext == null) {
			return bindPredicate(rawPredicateId);
		}
		// Long.MIN_VALUE is the context's marker for no memoized entry; it cannot collide with a
		// real outcome because ordinals are non-negative and the sentinels are -1 and -2.
		long memoized = searchContext.memoizedPredicateOrdinal(this, rawPredicateId);
		if (memoized != Long.MIN_VALUE) {
			return memoized;
		}
		long ordinal = bindPredicate(rawPredicateId);
		// Negative NOT_FOUND and NOT_COVERED outcomes are memoized too.
		searchContext.memoizePredicateOrdinal(this, rawPredicateId, ordinal);
		return ordinal;
	}

	long bindPredicate(long rawPredicateId) {
		// Coverage is checked first so predicates outside the coverage report NOT_COVERED even
		// when the catalog could map them.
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
		// A raw context of -1 is passed when no context restriction is requested.
		return findRunByOrdinal(rawKey, plane, predicateOrdinal, searchContext, -1L);
	}

	long findRunByOrdinal(
			long rawKey,
			int plane,
			long predicateOrdinal,
			LmdbAdjacencyLookupContext searchContext,
			long rawContext) {
		// Negative ordinals are the NOT_FOUND or NOT_COVERED sentinels and pass through unchanged,
		// so callers see why a lookup failed.
		if (predicateOrdinal < 0L) {
			return predicateOrdinal;
		}
		long localReference = csfBase.findLocalReference(
				predicateOrdinal,
				plane,
				rawKey,
				searchContext == null
						? new ImmutablePagedQuadCsfIndex.LookupCursor()
						: searchContext.csfCursor(),
				rawContext);
		// A local reference of 0 means no run and becomes NOT_FOUND; any other value is packed
		// into an arena handle.
		return localReference == 0L ? -1L : arenaCatalog.packCsfHandle(localReference);
	}

	/**
	 * Lock-free increment: a count of zero or below means the last owner already closed, and
	 * Long.MAX_VALUE is refused so the count cannot wrap negative; a failed compareAndSet retries
	 * with the fresh value.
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

	/**
	 * Decrements with a compareAndSet loop; only the caller that moves the count from 1 to 0
	 * performs the release, so resources are freed exactly once however many threads close
	 * concurrently.
	 */
	@Override
	public void close() {
		for (;;) {
			long current = refs.get();
			if (current <= 0L) {
				throw new IllegalStateException("base index released more times than retained");
			}
			if (refs.compareAndSet(current, current - 1L)) {
				if (current == 1L) {
					// Release the lazily built synopses and their routing charges first.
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
					// Last owner: release the base's own resources and charges.
					if (nodePredicateIndex != null) {
						nodePredicateIndex.close();
					}
					arenaCatalog.close();
					sharedBaseCharge.close();
					for (LmdbAdjacencyMemoryAccount.Charge nativeCharge : ownedNativeCharges) {
						nativeCharge.close();
					}
					metadataCharge.close();
				}
				return;
			}
		}
	}

	private static long saturatingAdd(long left, long right) {
		// Clamps to Long.MAX_VALUE when a non-negative sum would overflow, e.g. left =
		// Long.MAX_VALUE - 5 and right = 10 returns Long.MAX_VALUE instead of wrapping negative.
		return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	// The creator holds the first reference.
	private final java.util.concurrent.atomic.AtomicLong refs = new java.util.concurrent.atomic.AtomicLong(1L);
}
