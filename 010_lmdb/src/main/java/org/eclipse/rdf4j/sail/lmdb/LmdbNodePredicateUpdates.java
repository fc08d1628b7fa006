/*
 * Turns a sorted list of changed (key, plane, predicate) rows into per-row updates for a paged
 * index, merging each changed row with its existing predicates from the old node-predicate index.
 * The constructor validates the input, splits it into groups that share key and plane, computes
 * each group's merged predicate count, and keeps only groups whose incidence really changes,
 * ordered by plane and then key. The update methods take an ordinal into that order. The copy
 * methods replay the merge through one resumable cursor, and that cursor shares a single loaded
 * old row with the count computation.
 */
package org.eclipse.rdf4j.sail.lmdb;

import java.util.Arrays;
import java.util.Objects;

import org.eclipse.rdf4j.sail.lmdb.csf.ImmutablePagedQuadCsfIndex;

final class LmdbNodePredicateUpdates implements ImmutablePagedQuadCsfIndex.RowUpdateSource {

	/**
	 * Indexed view of the incoming changes; a tombstone entry removes its predicate, and any other
	 * entry adds it.
	 */
	interface ChangedRows {
		int size();

		long keyAt(int index);

		int planeAt(int index);

		long predicateAt(int index);

		boolean tombstoneAt(int index);
	}

	private final ChangedRows rows;
	private final LmdbNodePredicateIndex oldIndex;
	/**
	 * Per-group arrays share one index; recordFrom is inclusive and recordTo exclusive, both
	 * pointing into rows.
	 */
	private final long[] keys;
	private final byte[] planes;
	private final int[] recordFrom;
	private final int[] recordTo;
	/**
	 * Group indices of the changed groups only, sorted by plane and then unsigned key; every
	 * ordinal passed to the update methods indexes this array.
	 */
	private final int[] order;
	/**
	 * Both caches use -1 as "not computed yet"; pairCounts is filled for every group while the
	 * constructor runs.
	 */
	private final long[] localReferences;
	private final long[] pairCounts;

	private final ImmutablePagedQuadCsfIndex.LookupCursor lookupCursor =
			new ImmutablePagedQuadCsfIndex.LookupCursor();
	private final ImmutablePagedQuadCsfIndex.RowCursor oldRow =
			new ImmutablePagedQuadCsfIndex.RowCursor();

	/**
	 * Identifies the group whose old row currently sits in oldRow; loading another group replaces
	 * it, and the copy cursor depends on it.
	 */
	private int resolvedGroup = -1;
	private long resolvedOldCount;

	/**
	 * Merge cursor kept between copyPairsAt calls so that sequential chunk reads of one row do not
	 * restart from the beginning.
	 */
	private int copyGroup = -1;
	private long copyOldOrdinal;
	private long copyOldCount;
	private int copyChange;
	private int copyChangeEnd;
	private long copyOutputOrdinal;
	private long copyPredicate;

	LmdbNodePredicateUpdates(ChangedRows rows, LmdbNodePredicateIndex oldIndex) {
		this.rows = Objects.requireNonNull(rows, "rows");
		this.oldIndex = Objects.requireNonNull(oldIndex, "oldIndex");

		final int sourceSize = rows.size();
		for (int i = 0; i < sourceSize; i++) {
			final int plane = rows.planeAt(i);
			if (plane < 0 || plane >= 4) {
				throw new IllegalArgumentException("changed row plane out of range at " + i + ": " + plane);
			}
			// Strict ordering also rejects duplicate rows, and it makes each group's predicates
			// ascend, which the merges rely on.
			if (i > 0 && compareRows(rows, i - 1, i) >= 0) {
				throw new IllegalArgumentException(
						"changed rows must be strictly ordered by (unsigned key,plane,unsigned predicate)");
			}
		}

		final long[] candidateKeys = new long[sourceSize];
		final byte[] candidatePlanes = new byte[sourceSize];
		final int[] candidateFrom = new int[sourceSize];
		final int[] candidateTo = new int[sourceSize];
		int groups = 0;
		for (int from = 0; from < sourceSize;) {
			final long key = rows.keyAt(from);
			final int plane = rows.planeAt(from);
			final int start = from;
			from++;
			while (from < sourceSize && rows.keyAt(from) == key && rows.planeAt(from) == plane) {
				from++;
			}
			// Groups on planes the old index does not support are dropped entirely.
			if (oldIndex.supportsPlane(plane)) {
				candidateKeys[groups] = key;
				candidatePlanes[groups] = (byte) plane;
				candidateFrom[groups] = start;
				candidateTo[groups] = from;
				groups++;
			}
		}
		keys = Arrays.copyOf(candidateKeys, groups);
		planes = Arrays.copyOf(candidatePlanes, groups);
		recordFrom = Arrays.copyOf(candidateFrom, groups);
		recordTo = Arrays.copyOf(candidateTo, groups);
		localReferences = new long[groups];
		Arrays.fill(localReferences, -1L);
		pairCounts = new long[groups];
		Arrays.fill(pairCounts, -1L);

		int[] candidates = new int[groups];
		int candidateCount = 0;
		final int[] countsByPlane = new int[4];
		for (int group = 0; group < groups; group++) {
			// A group whose changes are all redundant, such as adding a predicate that already
			// exists or deleting one that is absent, is left out of order.
			if (changesIncidence(group)) {
				candidates[candidateCount++] = group;
				countsByPlane[Byte.toUnsignedInt(planes[group])]++;
			}
		}

		// Counting sort of the changed groups by plane; groups within a plane keep key order.
		final int[] next = new int[countsByPlane.length];
		// Prefix sums give each plane's first slot; counts {2,0,3,1} produce starts {0,2,2,5}.
		for (int plane = 1; plane < next.length; plane++) {
			next[plane] = next[plane - 1] + countsByPlane[plane - 1];
		}
		order = new int[candidateCount];
		for (int i = 0; i < candidateCount; i++) {
			final int group = candidates[i];
			order[next[Byte.toUnsignedInt(planes[group])]++] = group;
		}
		// Because the sort is stable and the groups arrive in unsigned key order, this check only
		// fails if the grouping produced a duplicate.
		for (int i = 1; i < order.length; i++) {
			if (compareGroup(order[i - 1], order[i], planes, keys) >= 0) {
				throw new IllegalStateException("node-predicate updates are not unique in partition order");
			}
		}
	}

	@Override
	public int size() {
		return order.length;
	}

	@Override
	public int partitionAt(int ordinal) {
		return Byte.toUnsignedInt(planes[order[ordinal]]);
	}

	@Override
	public long rowAt(int ordinal) {
		return keys[order[ordinal]];
	}

	@Override
	public boolean tombstoneAt(int ordinal) {
		// A row whose merged predicate set is empty is reported as deleted.
		return pairCountAt(ordinal) == 0L;
	}

	@Override
	public long pairCountAt(int ordinal) {
		final int group = order[ordinal];
		final long count = pairCounts[group];
		if (count < 0L) {
			throw new IllegalStateException("node-predicate update count was not initialized");
		}
		return count;
	}

	@Override
	public int copyPairsAt(int ordinal, long offset, int maxCount, long[] neighbors, int neighborOffset,
			long[] contexts, int contextOffset) {
		final long total = pairCountAt(ordinal);
		// An offset equal to total is allowed and yields an empty read.
		if (offset < 0L || maxCount < 0 || offset > total) {
			throw new IllegalArgumentException("invalid node-predicate copy range");
		}
		if (maxCount == 0 || offset == total) {
			return 0;
		}
		// With total 10, offset 8 and maxCount 5, two pairs are copied; the result never exceeds
		// maxCount, so toIntExact cannot fail.
		final int destination = Math.toIntExact(Math.min(maxCount, total - offset));
		final int group = order[ordinal];
		prepareCopy(group, offset);
		for (int i = 0; i < destination; i++) {
			if (!advanceCopy()) {
				throw new IllegalStateException("node-predicate merge ended before its counted size");
			}
			// Null destination arrays still advance the cursor, which lets a caller skip entries.
			if (neighbors != null) {
				neighbors[neighborOffset + i] = copyPredicate;
			}
			if (contexts != null) {
				contexts[contextOffset + i] = 0L;
			}
		}
		return destination;
	}

	private void prepareCopy(int group, long offset) {
		// A read that resumes exactly where the previous one stopped keeps the current merge cursor.
		final boolean advancePrepared = copyGroup == group
				&& copyOutputOrdinal == offset
				&& resolvedGroup == group;
		final long oldCount = resolveOld(group);
		if (advancePrepared) {
			return;
		}

		copyGroup = group;
		copyOldOrdinal = 0L;
		copyOldCount = oldCount;
		copyChange = recordFrom[group];
		copyChangeEnd = recordTo[group];
		copyOutputOrdinal = 0L;
		// A fresh cursor replays the merge from the start, discarding outputs until it reaches the
		// requested offset.
		while (copyOutputOrdinal < offset) {
			if (!advanceCopy()) {
				throw new IllegalStateException("node-predicate copy offset exceeds its merged row");
			}
		}
	}

	private boolean advanceCopy() {
		while (true) {
			final long predicate;
			final boolean present;
			// Performs one step of a two-way merge by unsigned predicate, assuming the old row's
			// neighbors ascend. It loops until it emits a present predicate or both inputs are
			// exhausted.
			if (copyOldOrdinal >= copyOldCount && copyChange >= copyChangeEnd) {
				return false;
			}
			if (copyOldOrdinal >= copyOldCount) {
				predicate = rows.predicateAt(copyChange);
				present = !rows.tombstoneAt(copyChange++);
			} else if (copyChange >= copyChangeEnd) {
				predicate = oldRow.neighborAt(copyOldOrdinal++);
				present = true;
			} else {
				final long oldPredicate = oldRow.neighborAt(copyOldOrdinal);
				final long changedPredicate = rows.predicateAt(copyChange);
				final int comparison = Long.compareUnsigned(oldPredicate, changedPredicate);
				if (comparison < 0) {
					predicate = oldPredicate;
					copyOldOrdinal++;
					present = true;
				} else if (comparison > 0) {
					predicate = changedPredicate;
					present = !rows.tombstoneAt(copyChange++);
				} else {
					predicate = oldPredicate;
					copyOldOrdinal++;
					present = !rows.tombstoneAt(copyChange++);
				}
			}
			if (!present) {
				continue;
			}
			copyPredicate = predicate;
			copyOutputOrdinal++;
			return true;
		}
	}

	/**
	 * Computes the merged count without materialising the merge. For example, old {2,5} with
	 * changes add 3, delete 5 and delete 7 gives 2 + 1 - 1 = 2, with changed set to true.
	 */
	private boolean changesIncidence(int group) {
		final long oldCount = resolveOld(group);
		long oldOrdinal = 0L;
		int change = recordFrom[group];
		final int changeEnd = recordTo[group];
		long count = oldCount;
		boolean changed = false;

		while (oldOrdinal < oldCount && change < changeEnd) {
			final long oldPredicate = oldRow.neighborAt(oldOrdinal);
			final long changedPredicate = rows.predicateAt(change);
			final int comparison = Long.compareUnsigned(oldPredicate, changedPredicate);
			if (comparison < 0) {
				oldOrdinal++;
			} else if (comparison > 0) {
				if (!rows.tombstoneAt(change)) {
					count = Math.incrementExact(count);
					changed = true;
				}
				change++;
			} else {
				if (rows.tombstoneAt(change)) {
					count = Math.decrementExact(count);
					changed = true;
				}
				oldOrdinal++;
				change++;
			}
		}

		// Any leftover old predicates need no loop, since they are already included in the
		// starting count.
		while (change < changeEnd) {
			if (!rows.tombstoneAt(change++)) {
				count = Math.incrementExact(count);
				changed = true;
			}
		}
		if (count < 0L) {
			throw new IllegalStateException("node-predicate incidence count became negative");
		}
		pairCounts[group] = count;
		return changed;
	}

	private long resolveOld(int group) {
		long localReference = localReferences[group];
		// The local reference lookup happens once per group, while the row resolution is repeated
		// whenever a different group was loaded in between.
		if (localReference < 0L) {
			final int plane = Byte.toUnsignedInt(planes[group]);
			localReference = oldIndex.findLocalReference(plane, keys[group], lookupCursor);
			localReferences[group] = localReference;
		}
		if (resolvedGroup != group) {
			// A local reference of 0 means the row does not exist in the old index.
			if (localReference == 0L) {
				resolvedOldCount = 0L;
			} else {
				oldIndex.resolve(localReference, oldRow);
				resolvedOldCount = oldRow.edgeCount();
			}
			resolvedGroup = group;
		}
		return resolvedOldCount;
	}

	/**
	 * Defines the required input order: unsigned key, then plane, then unsigned predicate.
	 */
	private static int compareRows(ChangedRows rows, int left, int right) {
		int comparison = Long.compareUnsigned(rows.keyAt(left), rows.keyAt(right));
		if (comparison != 0) {
			return comparison;
		}
		comparison = Integer.compare(rows.planeAt(left), rows.planeAt(right));
		return comparison != 0
				? comparison
				: Long.compareUnsigned(rows.predicateAt(left), rows.predicateAt(right));
	}

	/**
	 * Defines the output partition order: plane first, then unsigned key.
	 */
	private static int compareGroup(int left, int right, byte[] planes, long[] keys) {
		final int planeComparison = Integer.compare(
				Byte.toUnsignedInt(planes[left]),
				Byte.toUnsignedInt(planes[right]));
		return planeComparison != 0
				? planeComparison
				: Long.compareUnsigned(keys[left], keys[right]);
	}
}
