/*
 * Generates Java source for a counting kernel over a tree of nodes whose lanes are marked live by
 * selector bitmasks. The generated fill first visits nodes in post-order, so each child's subtree
 * counts exist before its parent multiplies them in, then sums the root's live lanes into
 * totalRows. When outside counts are needed, it seeds the root with 1 and walks the nodes
 * parents-first, pushing counts down to the children. The generated code calls the public static
 * helpers by their fully qualified name, and multiply and add turn long overflow into a
 * QueryEvaluationException.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;
import org.eclipse.rdf4j.query.QueryEvaluationException;

/**
 * Writes the Java source of a packed f-tree counting kernel for one tree shape. The kernel fills, for the chunk in
 * its {@link PackedFtreeContext}, each live lane's subtree count (its weight times, for every child, the sum of the
 * child's counts under it), the chunk's total rows, and, when asked, each lane's outside count (the product of
 * everything above and beside it). Nodes are unrolled in the order of the shape, children before parents; the
 * static helpers here do the per-lane work.
 */
@Experimental
@InternalUseOnly
public final class PackedFtreeKernelSource {

	private PackedFtreeKernelSource() {
	}

	public static String source(int[][] childOrdinals, int rootOrdinal, String simpleName) {
		List<Integer> order = new ArrayList<>();
		// Children come before their parent: for root 0 with children 1 and 2, where 1 has child
		// 3, the order is 3, 1, 2, 0.
		postOrder(childOrdinals, rootOrdinal, order);
		// The helpers are named with the full class name so the generated class needs no import
		// for them; the other kernel types resolve because the source declares this same package.
		String helpers = PackedFtreeKernelSource.class.getName();
		StringBuilder s = new StringBuilder();
		s.append("package ").append(PackedFtreeKernelSource.class.getPackageName()).append(";\n\n")
				.append("public final class ").append(simpleName).append(" implements PackedFtreeKernel {\n")
				.append("    private PackedFtreeContext c;\n")
				.append("    private KernelCancellation cancel;\n\n")
				.append("    public void bind(KernelContext ctx) {\n")
				.append("        c = ctx.packedFtree;\n")
				.append("        cancel = ctx.cancellation;\n")
				.append("    }\n\n")
				.append("    public int fill(long[] out, int max) {\n")
				.append("        int[] ticks = new int[1];\n");
		for (int node : order) {
			// Zeroing the node's counts first keeps lanes that are not live at 0 rather than
			// holding values from an earlier chunk.
			s.append("        ").append(helpers).append(".clear(c, ").append(node).append(");\n")
					.append("        for (int lane = ").append(helpers).append(".next(c, ").append(node)
					.append(", c.starts[").append(node).append("]); lane >= 0; lane = ").append(helpers)
					.append(".next(c, ").append(node).append(", lane + 1)) {\n")
					.append("            ").append(helpers).append(".poll(cancel, ticks);\n")
					.append("            long count = ").append(helpers).append(".weight(c, ").append(node)
					.append(", lane);\n");
			for (int child : childOrdinals[node]) {
				// Once count is 0, the remaining child sums are skipped. For weight 2 and child
				// sums 3 and 4, the lane's count is 2 × 3 × 4 = 24.
				s.append("            if (count != 0L) count = ").append(helpers).append(".multiply(count, ")
						.append(helpers).append(".childSum(c, ").append(child).append(", lane));\n");
			}
			s.append("            c.subtreeCounts[").append(node).append("][lane] = count;\n")
					.append("        }\n");
		}
		s.append("        long total = 0L;\n")
				.append("        for (int lane = ").append(helpers).append(".next(c, ").append(rootOrdinal)
				.append(", c.starts[").append(rootOrdinal).append("]); lane >= 0; lane = ").append(helpers)
				.append(".next(c, ").append(rootOrdinal).append(", lane + 1)) {\n")
				.append("            total = ").append(helpers).append(".add(total, c.subtreeCounts[")
				.append(rootOrdinal).append("][lane]);\n")
				.append("        }\n")
				.append("        c.totalRows = total;\n")
				.append("        if (c.needOutsideCounts) {\n")
				.append("            ").append(helpers).append(".rootOutside(c, ").append(rootOrdinal).append(");\n");
		// Reverse post-order visits each parent before its children, so a parent's outside counts
		// are complete before pushOutside reads them; leaves emit no call.
		for (int i = order.size() - 1; i >= 0; i--) {
			int node = order.get(i);
			if (childOrdinals[node].length > 0) {
				s.append("            ").append(helpers).append(".pushOutside(c, ").append(node)
						.append(", new int[] {");
				for (int k = 0; k < childOrdinals[node].length; k++) {
					s.append(k == 0 ? "" : ", ").append(childOrdinals[node][k]);
				}
				s.append("});\n");
			}
		}
		// fill returns 0 on every path; its results are left in the context's arrays.
		s.append("        }\n")
				.append("        return 0;\n")
				.append("    }\n")
				.append("}\n");
		return s.toString();
	}

	private static void postOrder(int[][] childOrdinals, int node, List<Integer> order) {
		for (int child : childOrdinals[node]) {
			postOrder(childOrdinals, child, order);
		}
		order.add(node);
	}

	/** The next live lane of a node from the given one, or -1. */
	public static int next(PackedFtreeContext c, int node, int from) {
		long[] selector = c.selectors[node];
		int end = c.ends[node];
		// Scanning never starts below the node's first lane. Lane l is bit l & 63 of word l >>> 6,
		// so lane 70 is bit 6 of word 1.
		for (int lane = Math.max(from, c.starts[node]); lane < end; lane++) {
			if ((selector[lane >>> 6] & (1L << (lane & 63))) != 0L) {
				return lane;
			}
		}
		return -1;
	}

	private static boolean live(PackedFtreeContext c, int node, int lane) {
		return lane >= c.starts[node] && lane < c.ends[node]
				&& (c.selectors[node][lane >>> 6] & (1L << (lane & 63))) != 0L;
	}

	public static void clear(PackedFtreeContext c, int node) {
		java.util.Arrays.fill(c.subtreeCounts[node], 0, c.sizes[node], 0L);
	}

	public static long weight(PackedFtreeContext c, int node, int lane) {
		long[] weights = c.weights[node];
		// A missing weights array and a stored 0 both mean weight 1, so this never returns 0.
		return weights == null || weights[lane] == 0L ? 1L : weights[lane];
	}

	/** The counts of a child under one parent lane: borrowed counts, a shared lane, or its own lane range. */
	public static long childSum(PackedFtreeContext c, int child, int parentLane) {
		// Borrowed counts are indexed by the parent lane directly. A shared child uses the
		// parent's own lane. Otherwise the live child lanes from offsets[parentLane] up to
		// offsets[parentLane + 1], exclusive, are summed.
		if (c.borrowedCounts[child] != null) {
			return c.borrowedCounts[child][parentLane];
		}
		if (c.sharedWithParent[child]) {
			return live(c, child, parentLane) ? c.subtreeCounts[child][parentLane] : 0L;
		}
		long sum = 0L;
		int to = c.offsets[child][parentLane + 1];
		for (int lane = next(c, child, c.offsets[child][parentLane]); lane >= 0 && lane < to; lane = next(c,
				child, lane + 1)) {
			sum = add(sum, c.subtreeCounts[child][lane]);
		}
		return sum;
	}

	public static void rootOutside(PackedFtreeContext c, int root) {
		java.util.Arrays.fill(c.outsideCounts[root], 0, c.sizes[root], 0L);
		for (int lane = next(c, root, c.starts[root]); lane >= 0; lane = next(c, root, lane + 1)) {
			c.outsideCounts[root][lane] = 1L;
		}
	}

	/** Gives each child lane the parent's outside count times the parent's weight and the siblings' sums. */
	public static void pushOutside(PackedFtreeContext c, int parent, int[] children) {
		for (int child : children) {
			// Children whose outside counts are null are not cleared here; borrowed children are
			// skipped below and receive none.
			if (c.outsideCounts[child] != null) {
				java.util.Arrays.fill(c.outsideCounts[child], 0, c.sizes[child], 0L);
			}
		}
		long[] sums = new long[children.length];
		for (int p = next(c, parent, c.starts[parent]); p >= 0; p = next(c, parent, p + 1)) {
			long base = c.outsideCounts[parent][p];
			// A parent lane with outside count 0 passes nothing down, and its child lanes keep the
			// 0 written above.
			if (base == 0L) {
				continue;
			}
			base = multiply(base, weight(c, parent, p));
			for (int i = 0; i < children.length; i++) {
				sums[i] = childSum(c, children[i], p);
			}
			for (int i = 0; i < children.length; i++) {
				int child = children[i];
				if (c.borrowedCounts[child] != null) {
					continue;
				}
				// A child's outside count is the base times the sums of its siblings only. With
				// parent outside 1, weight 2 and sums 3 and 5, the first child gets 10 and the
				// second gets 6.
				long outside = base;
				for (int k = 0; k < children.length; k++) {
					outside = k == i ? outside : multiply(outside, sums[k]);
				}
				if (c.sharedWithParent[child]) {
					if (live(c, child, p)) {
						c.outsideCounts[child][p] = outside;
					}
				} else {
					int to = c.offsets[child][p + 1];
					for (int lane = next(c, child, c.offsets[child][p]); lane >= 0 && lane < to; lane = next(c,
							child, lane + 1)) {
						c.outsideCounts[child][lane] = outside;
					}
				}
			}
		}
	}

	public static void poll(KernelCancellation cancellation, int[] ticks) {
		// Cancellation is checked on every 1024th call. The counter is a one-element array so that
		// all node loops of one fill call share it.
		if ((++ticks[0] & 1023) == 0 && cancellation != null && cancellation.cancelled()) {
			throw KernelCancelledException.INSTANCE;
		}
	}

	public static long multiply(long a, long b) {
		try {
			// multiplyExact throws on long overflow, and that failure is reported as a query
			// evaluation error instead of wrapping to a wrong count.
			return Math.multiplyExact(a, b);
		} catch (ArithmeticException e) {
			throw overflow();
		}
	}

	public static long add(long a, long b) {
		try {
			return Math.addExact(a, b);
		} catch (ArithmeticException e) {
			throw overflow();
		}
	}

	private static QueryEvaluationException overflow() {
		return new QueryEvaluationException(
				"COUNT overflow in factorized aggregation: the aggregate value exceeds 2^63-1");
	}
}
