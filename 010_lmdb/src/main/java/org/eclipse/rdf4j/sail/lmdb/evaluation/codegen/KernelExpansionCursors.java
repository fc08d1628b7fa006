package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.sail.lmdb.evaluation.NativeLmdbQuerySource;

/**
 * The cursors behind the kernels' expansion steps: each yields the ids that one step binds to its column, one at a
 * time, and polls the kernel's cancellation as it goes.
 */
@Experimental
@InternalUseOnly
public final class KernelExpansionCursors {

	private KernelExpansionCursors() {
	}

	/** The ids of one expansion step. */
	public interface Values extends AutoCloseable {

		boolean next();

		long value();

		@Override
		default void close() {
		}
	}

	private static void poll(KernelCancellation cancellation, long tick) {
		if ((tick & 255) == 0 && cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
	}

	/** The nodes of a node-domain intersection, partition after partition. */
	public static final class Domains implements Values {
		private final NativeLmdbQuerySource.NodeDomainIntersection view;
		private final KernelCancellation cancellation;
		private NativeLmdbQuerySource.NodeDomainIntersection.Cursor cursor;
		private int partition = -1;
		private long value;
		private long tick;

		public Domains(NativeLmdbQuerySource.NodeDomainIntersection view, KernelCancellation cancellation) {
			this.view = view;
			this.cancellation = cancellation;
		}

		@Override
		public boolean next() {
			while (cursor == null || !cursor.next()) {
				if (++partition >= view.partitionCount()) {
					return false;
				}
				cursor = view.cursor(partition);
			}
			poll(cancellation, ++tick);
			value = cursor.nodeId();
			return true;
		}

		@Override
		public long value() {
			return value;
		}
	}

	/** Every distinct term in subject or object position of an unbound scan. */
	public static final class Terms implements Values {
		private final KernelQuadCursor cursor;
		private final KernelCancellation cancellation;
		private final long[] quads = new long[KernelRuntime.SCAN_BATCH_ROWS * 4];
		private final Set<Long> seen = new HashSet<>();
		private int count;
		private int position;
		private long value;
		private boolean closed;

		public Terms(KernelScanner scanner, int scan, KernelCancellation cancellation) {
			this.cursor = scanner.open(scan, -1L, -1L, -1L, -1L);
			this.cancellation = cancellation;
		}

		@Override
		public boolean next() {
			while (!closed) {
				while (position < count * 2) {
					int at = position++;
					long term = quads[(at >>> 1) * 4 + ((at & 1) << 1)];
					if (term != -1L && seen.add(term)) {
						value = term;
						return true;
					}
				}
				KernelRuntime.checkCancelled(cancellation);
				count = cursor.fill(quads, KernelRuntime.SCAN_BATCH_ROWS);
				position = 0;
				if (count == 0) {
					close();
				}
			}
			return false;
		}

		@Override
		public long value() {
			return value;
		}

		@Override
		public void close() {
			if (!closed) {
				closed = true;
				KernelRuntime.closeScanCursor(cursor, null);
			}
		}
	}

	/**
	 * The nodes reachable from a source over an adjacency, each once: with zero minimum hops the source itself, with
	 * one only nodes at the end of at least one edge. With contexts, only edges in one of them are followed.
	 */
	public static final class Path implements Values {
		private final NativeLmdbQuerySource.NativeAdjacency adjacency;
		private final long[] contexts;
		private final KernelCancellation cancellation;
		private final Set<Long> reached = new HashSet<>();
		private final ArrayDeque<Long> frontier = new ArrayDeque<>();
		private final ArrayDeque<Long> pending = new ArrayDeque<>();
		private long value;
		private long tick;

		public Path(NativeLmdbQuerySource.NativeAdjacency adjacency, long source, int minHops, long[] contexts,
				KernelCancellation cancellation) {
			this.adjacency = adjacency;
			this.contexts = contexts.length == 0 || Arrays.stream(contexts).anyMatch(c -> c == -1L) ? null
					: contexts.clone();
			this.cancellation = cancellation;
			if (source != -1L) {
				if (minHops == 0) {
					reached.add(source);
					pending.add(source);
				}
				frontier.add(source);
			}
		}

		@Override
		public boolean next() {
			while (pending.isEmpty() && !frontier.isEmpty()) {
				expand(frontier.poll());
			}
			if (pending.isEmpty()) {
				return false;
			}
			value = pending.poll();
			return true;
		}

		private void expand(long node) {
			long run = adjacency.find(node);
			if (run <= 0L) {
				return;
			}
			long size = adjacency.size(run);
			for (long offset = 0; offset < size; offset++) {
				poll(cancellation, ++tick);
				if (contexts != null && !contains(contexts, adjacency.contextAt(run, offset))) {
					continue;
				}
				long neighbor = adjacency.neighborAt(run, offset);
				if (reached.add(neighbor)) {
					pending.add(neighbor);
					frontier.add(neighbor);
				}
			}
		}

		private static boolean contains(long[] values, long value) {
			for (long candidate : values) {
				if (candidate == value) {
					return true;
				}
			}
			return false;
		}

		@Override
		public long value() {
			return value;
		}
	}

	/**
	 * The neighbors that the runs of all views under their keys share. A value that occurs n_i times in run i
	 * stands for the product of the n_i solutions: {@link #next()} yields it that often, {@link #nextGroup()} once
	 * with that {@link #groupMultiplicity()}.
	 */
	public static final class Intersection implements Values {
		private final NativeLmdbQuerySource.NativeAdjacency[] views;
		private final long[] keys;
		private final KernelCancellation cancellation;
		private long[][] runs;
		private int[] positions;
		private long value;
		private long multiplicity;
		private long repeat;
		private long tick;

		public Intersection(NativeLmdbQuerySource.NativeAdjacency[] views, KernelCancellation cancellation) {
			this(views, new long[views.length], cancellation);
			Arrays.fill(keys, -1L);
		}

		public Intersection(NativeLmdbQuerySource.NativeAdjacency[] views, long[] keys,
				KernelCancellation cancellation) {
			this.views = views;
			this.keys = keys;
			this.cancellation = cancellation;
			if (keys.length == views.length && Arrays.stream(keys).noneMatch(k -> k == -1L)) {
				bind();
			}
		}

		public void key(int view, long key) {
			keys[view] = key;
		}

		/** Loads the sorted runs of the current keys; a missing run leaves nothing to intersect. */
		public void bind() {
			runs = new long[views.length][];
			positions = new int[views.length];
			repeat = 0L;
			for (int i = 0; i < views.length; i++) {
				long run = keys[i] == -1L ? -1L : views[i].find(keys[i]);
				long size = run <= 0L ? 0L : views[i].size(run);
				long[] values = new long[Math.toIntExact(size)];
				for (int offset = 0; offset < values.length; offset++) {
					values[offset] = views[i].neighborAt(run, offset);
				}
				Arrays.sort(values);
				runs[i] = values;
			}
		}

		public boolean nextGroup() {
			if (runs == null) {
				return false;
			}
			for (int i = 0; i < runs.length; i++) {
				if (positions[i] >= runs[i].length) {
					return false;
				}
			}
			long candidate = runs[0][positions[0]];
			int agreeing = 1;
			for (int i = 1 % runs.length; agreeing < runs.length; i = (i + 1) % runs.length) {
				poll(cancellation, ++tick);
				int at = positions[i];
				while (at < runs[i].length && runs[i][at] < candidate) {
					at++;
				}
				positions[i] = at;
				if (at >= runs[i].length) {
					return false;
				}
				if (runs[i][at] == candidate) {
					agreeing++;
				} else {
					candidate = runs[i][at];
					agreeing = 1;
				}
			}
			value = candidate;
			multiplicity = 1L;
			for (int i = 0; i < runs.length; i++) {
				int end = positions[i];
				while (end < runs[i].length && runs[i][end] == candidate) {
					end++;
				}
				multiplicity = Math.multiplyExact(multiplicity, end - positions[i]);
				positions[i] = end;
			}
			return true;
		}

		public long groupMultiplicity() {
			return multiplicity;
		}

		/** The solutions of the groups not yet read, the sum of their multiplicities. */
		public long countRemainingGroups() {
			long total = 0L;
			while (nextGroup()) {
				total = Math.addExact(total, multiplicity);
			}
			return total;
		}

		@Override
		public boolean next() {
			if (repeat > 0L) {
				repeat--;
				return true;
			}
			if (!nextGroup()) {
				return false;
			}
			repeat = multiplicity - 1L;
			return true;
		}

		@Override
		public long value() {
			return value;
		}
	}
}
