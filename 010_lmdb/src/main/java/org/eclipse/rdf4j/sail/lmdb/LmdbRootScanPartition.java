/*
 * An immutable pairing of a member index with a non-null key range; withMember gives a copy with a
 * new index and the same range.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Objects;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/** One contiguous physical interval assigned to a parallel root-scan member. */
@Experimental
@InternalUseOnly
public final class LmdbRootScanPartition {

	private final int member;
	private final LmdbKeyRange range;

	public LmdbRootScanPartition(int member, LmdbKeyRange range) {
		this.member = member;
		// A null range fails here with a NullPointerException naming "range", so range() never
		// returns null.
		this.range = Objects.requireNonNull(range, "range");
	}

	public int member() {
		return member;
	}

	public LmdbKeyRange range() {
		return range;
	}

	public LmdbRootScanPartition withMember(int newMember) {
		// The same instance is returned when the index already matches, so no new object is
		// created.
		return newMember == member ? this : new LmdbRootScanPartition(newMember, range);
	}

	@Override
	public String toString() {
		return "LmdbRootScanPartition[member=" + member + ", " + range + "]";
	}
}
