/*
 * A hashable key of group ids that compares by content and caches its hash. refill overwrites the
 * ids in place from a row's group slots for lookups. storedCopy detaches a copy for storage.
 * Direct edits to ids need rehash before lookup.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class GroupKey {
	final long[] ids;
	int hash;

	GroupKey(long[] ids) {
		this.ids = ids;
		this.hash = Arrays.hashCode(ids);
	}

	GroupKey refill(long[] row, int[] groupSlots) {
		for (int i = 0; i < groupSlots.length; i++) {
			ids[i] = row[groupSlots[i]];
		}
		hash = Arrays.hashCode(ids);
		return this;
	}

	void rehash() {
		hash = Arrays.hashCode(ids);
	}

	GroupKey storedCopy() {
		return new GroupKey(Arrays.copyOf(ids, ids.length));
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GroupKey && Arrays.equals(ids, ((GroupKey) obj).ids);
	}
}
