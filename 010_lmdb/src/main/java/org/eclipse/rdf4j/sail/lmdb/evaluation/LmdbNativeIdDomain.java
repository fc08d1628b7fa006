package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * An owned, seekable domain of ID values: the handoff shape for the sideways information passing path. Domains can be
 * built from adjacency keys or sorted arrays, combined by union and intersection, and restricted by a sideways filter.
 */
@Experimental
@InternalUseOnly
public interface LmdbNativeIdDomain extends AutoCloseable {

	/**
	 * An upper bound on the number of distinct values this domain can produce; lets consumers pick the smallest domain
	 * of a multi-way probe as the driver.
	 */
	long cardinalityUpperBound();

	/**
	 * Moves to the next value. Returns whether such a value exists.
	 */
	boolean advance();

	/**
	 * Positions on the first value {@code >= target}. Returns whether such a value exists.
	 */
	boolean seekAtLeast(long target);

	/**
	 * The current value.
	 */
	long current();

	/**
	 * Multiplicity of the current value.
	 */
	long multiplicity();

	/**
	 * Overridden without a throws clause, so closing a domain never throws a checked exception.
	 */
	@Override
	void close();

	/**
	 * Adjacency keys as a domain.
	 *
	 * @param adjacency the adjacency to enumerate
	 * @return the domain, or {@code null} when the adjacency is {@code null}, does not support key enumeration, or
	 *         reports a negative key count
	 */
	static LmdbNativeIdDomain adjacencyKeys(NativeLmdbQuerySource.NativeAdjacency adjacency) {
		if (adjacency == null || !adjacency.supportsKeyEnumeration()) {
			return null;
		}
		long keyCount = adjacency.keyCount();
		// A negative count is treated as unknown, and the caller gets no domain rather than a
		// wrong bound.
		return keyCount < 0L ? null : new AdjacencyKeyDomain(adjacency, keyCount);
	}

	/**
	 * A domain over an owned array of sorted distinct ids.
	 *
	 * @param ids sorted distinct values; ownership transfers to the domain
	 */
	static LmdbNativeIdDomain sortedDistinct(long[] ids) {
		// The array is not copied or checked. The caller must not change it after the handoff and
		// must supply sorted distinct ids.
		return new ArrayIdDomain(Objects.requireNonNull(ids, "ids"));
	}

	/**
	 * The union of several domains. No domains yields an empty domain, a single domain is returned as is.
	 *
	 * @param domains the children
	 */
	static LmdbNativeIdDomain union(LmdbNativeIdDomain[] domains) {
		Objects.requireNonNull(domains, "domains");
		if (domains.length == 0) {
			return sortedDistinct(new long[0]);
		}
		if (domains.length == 1) {
			// A single child is returned unwrapped, so ownership passes straight through and
			// closing the result closes that child.
			return Objects.requireNonNull(domains[0], "domains[0]");
		}
		// Only the array is cloned, so later writes to the caller's array do not change the
		// children. The child domains themselves are shared.
		return new UnionIdDomain(domains.clone());
	}

	/**
	 * Intersection of this domain with another.
	 *
	 * @param other the other domain
	 * @return the intersection domain
	 */
	default LmdbNativeIdDomain intersect(LmdbNativeIdDomain other) {
		return LmdbNativeSipDomains.intersect(this, other);
	}

	/**
	 * Restricts the domain by a sideways filter.
	 *
	 * @param filter the domain filter
	 * @return the filtered domain
	 */
	default LmdbNativeIdDomain filter(LmdbNativeSipFilter.Domain filter) {
		return LmdbNativeSipDomains.filter(this, filter);
	}
}
