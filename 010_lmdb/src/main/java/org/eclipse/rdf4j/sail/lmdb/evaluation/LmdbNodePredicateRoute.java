package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.util.Arrays;

/**
 * The predicate rows of a batch of root nodes, regrouped by predicate: for each predicate (in ascending id order)
 * the incidences of the roots that have it, each with the run of that root and predicate. Roots are numbered in
 * order of first appearance; the lineage of a root lists the positions of the batch that hold it, so a batch with
 * repeated roots reads each root's rows once.
 */
final class LmdbNodePredicateRoute implements AutoCloseable {

	private final NativeLmdbQuerySource.NodePredicates view;
	private final long[] roots;
	private final int[] lineageOffsets;
	private final int[] lineage;
	private final long[] predicates;
	private final int[] predicateOffsets;
	private final int[] rootOrdinals;
	private final long[] runReferences;
	private final java.util.Map<Long, Integer> ordinals;

	private LmdbNodePredicateRoute(NativeLmdbQuerySource.NodePredicates view, long[] roots, int[] lineageOffsets,
			int[] lineage, long[] predicates, int[] predicateOffsets, int[] rootOrdinals, long[] runReferences,
			java.util.Map<Long, Integer> ordinals) {
		this.view = view;
		this.ordinals = ordinals;
		this.roots = roots;
		this.lineageOffsets = lineageOffsets;
		this.lineage = lineage;
		this.predicates = predicates;
		this.predicateOffsets = predicateOffsets;
		this.rootOrdinals = rootOrdinals;
		this.runReferences = runReferences;
	}

	/**
	 * Reads the predicate rows of the first {@code count} roots; null when the view does not cover a root or the
	 * query was cancelled, so that the caller takes its unrouted path.
	 */
	static LmdbNodePredicateRoute tryBuild(NativeLmdbQuerySource.NodePredicates view, long[] batch, int count,
			int predicateCount, NativeCancellationToken cancellation) {
		// distinct roots in order of first appearance, and for each the batch positions holding it
		java.util.HashMap<Long, Integer> ordinals = new java.util.HashMap<>();
		int[] ordinalOf = new int[count];
		long[] roots = new long[count];
		int distinct = 0;
		for (int i = 0; i < count; i++) {
			Integer ordinal = ordinals.putIfAbsent(batch[i], distinct);
			if (ordinal == null) {
				roots[distinct] = batch[i];
				ordinal = distinct++;
			}
			ordinalOf[i] = ordinal;
		}
		int[] lineageOffsets = new int[distinct + 1];
		for (int i = 0; i < count; i++) {
			lineageOffsets[ordinalOf[i] + 1]++;
		}
		for (int r = 0; r < distinct; r++) {
			lineageOffsets[r + 1] += lineageOffsets[r];
		}
		int[] lineage = new int[count];
		int[] fill = Arrays.copyOf(lineageOffsets, distinct);
		for (int i = 0; i < count; i++) {
			lineage[fill[ordinalOf[i]]++] = i;
		}
		// every (predicate, root, run) incidence, then sorted by predicate
		int size = 0;
		long[] incidencePredicates = new long[Math.max(16, Math.min(predicateCount, 1 << 16))];
		int[] incidenceRoots = new int[incidencePredicates.length];
		long[] incidenceRuns = new long[incidencePredicates.length];
		long[] rowPredicates = new long[256];
		long[] rowRuns = new long[256];
		for (int r = 0; r < distinct; r++) {
			if (cancellation != null && cancellation.isCancellationRequested()) {
				return null;
			}
			long row = view.find(roots[r]);
			if (row == NativeLmdbQuerySource.NodePredicates.NOT_COVERED) {
				return null;
			}
			if (row < 0L) {
				continue;
			}
			long rowSize = view.rowSize(row);
			for (long offset = 0; offset < rowSize;) {
				int copied = view.copyRow(roots[r], row, offset, rowPredicates.length, rowPredicates, 0, rowRuns, 0);
				if (copied <= 0) {
					break;
				}
				if (size + copied > incidencePredicates.length) {
					int capacity = Math.max(size + copied, incidencePredicates.length * 2);
					incidencePredicates = Arrays.copyOf(incidencePredicates, capacity);
					incidenceRoots = Arrays.copyOf(incidenceRoots, capacity);
					incidenceRuns = Arrays.copyOf(incidenceRuns, capacity);
				}
				for (int k = 0; k < copied; k++) {
					incidencePredicates[size] = rowPredicates[k];
					incidenceRoots[size] = r;
					incidenceRuns[size++] = rowRuns[k];
				}
				offset += copied;
			}
		}
		Integer[] order = new Integer[size];
		for (int i = 0; i < size; i++) {
			order[i] = i;
		}
		long[] sortPredicates = incidencePredicates;
		int[] sortRoots = incidenceRoots;
		Arrays.sort(order, (a, b) -> sortPredicates[a] != sortPredicates[b]
				? Long.compare(sortPredicates[a], sortPredicates[b])
				: Integer.compare(sortRoots[a], sortRoots[b]));
		int[] rootOrdinals = new int[size];
		long[] runReferences = new long[size];
		long[] predicates = new long[size];
		int[] predicateOffsets = new int[size + 1];
		int groups = 0;
		for (int i = 0; i < size; i++) {
			int at = order[i];
			if (groups == 0 || predicates[groups - 1] != incidencePredicates[at]) {
				predicates[groups] = incidencePredicates[at];
				predicateOffsets[groups++] = i;
			}
			rootOrdinals[i] = incidenceRoots[at];
			runReferences[i] = incidenceRuns[at];
		}
		predicateOffsets[groups] = size;
		return new LmdbNodePredicateRoute(view, Arrays.copyOf(roots, distinct), lineageOffsets, lineage,
				Arrays.copyOf(predicates, groups), Arrays.copyOf(predicateOffsets, groups + 1), rootOrdinals,
				runReferences, ordinals);
	}

	/** The view whose run handles the incidences name. */
	NativeLmdbQuerySource.RunView runView() {
		return view;
	}

	int predicateCount() {
		return predicates.length;
	}

	long predicateAt(int group) {
		return predicates[group];
	}

	/** The first incidence of a predicate group. */
	int predicateFrom(int group) {
		return predicateOffsets[group];
	}

	/** The end, exclusive, of a predicate group's incidences. */
	int predicateTo(int group) {
		return predicateOffsets[group + 1];
	}

	/** Whether some root has the predicate. */
	boolean containsPredicate(long predicate) {
		return Arrays.binarySearch(predicates, predicate) >= 0;
	}

	/** Whether the node is a root that has the predicate. */
	boolean contains(long predicate, long node) {
		int group = Arrays.binarySearch(predicates, predicate);
		Integer ordinal = ordinals.get(node);
		return group >= 0 && ordinal != null
				&& Arrays.binarySearch(rootOrdinals, predicateOffsets[group], predicateOffsets[group + 1], ordinal) >= 0;
	}

	int incidenceCount() {
		return rootOrdinals.length;
	}

	/** The root ordinal of an incidence. */
	int rootOrdinalAt(int incidence) {
		return rootOrdinals[incidence];
	}

	long runReferenceAt(int incidence) {
		return runReferences[incidence];
	}

	long rootAt(int rootOrdinal) {
		return roots[rootOrdinal];
	}

	/** The first lineage entry of a root. */
	int lineageFrom(int rootOrdinal) {
		return lineageOffsets[rootOrdinal];
	}

	int lineageTo(int rootOrdinal) {
		return lineageOffsets[rootOrdinal + 1];
	}

	/** The batch position of a lineage entry. */
	int lineageAt(int entry) {
		return lineage[entry];
	}

	/** The route only holds arrays read from the view, so there is nothing to release. */
	@Override
	public void close() {
		// no resource of the view is held
	}
}
