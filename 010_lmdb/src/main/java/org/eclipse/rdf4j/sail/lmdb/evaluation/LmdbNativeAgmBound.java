package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * The AGM cardinality bound for a connected subgraph: the minimum, over all fractional covers {@code u} of its
 * vertices by its edges, of {@code prod(size_e ^ u_e)} — computed as a linear program solved by simplex.
 */
@Experimental
final class LmdbNativeAgmBound {

	/** Iteration cap on simplex pivots; past it the greedy cover is used instead. */
	private static final int MAX_PIVOTS = 256;

	/** One edge of the subgraph: the variables it covers and its base relation's estimated size (rows, >= 0). */
	record Edge(long vertexMask, double size) {
	}

	private LmdbNativeAgmBound() {
	}

	/**
	 * @param edges      the subgraph's pattern relations
	 * @param vertexMask the subgraph's vertices as a bitset over variable slots
	 * @return the AGM bound (>= 1), or {@link Double#NaN} when a size is not finite-and-non-negative or some vertex
	 *         is covered by no edge (no cover is feasible)
	 */
	static double bound(final Edge[] edges, final long vertexMask) {
		// With no edges, only the empty vertex set is coverable; its cover is the empty product,
		// 1.
		if (edges == null || edges.length == 0) {
			return vertexMask == 0L ? 1.0d : Double.NaN;
		}
		long covered = 0L;
		for (final Edge edge : edges) {
			// NaN and infinities fail isFinite, so they are rejected here along with negative
			// sizes.
			if (!Double.isFinite(edge.size()) || edge.size() < 0.0d) {
				return Double.NaN;
			}
			covered |= edge.vertexMask();
		}
		// A vertex that no edge touches makes every cover infeasible.
		if ((vertexMask & ~covered) != 0L) {
			return Double.NaN;
		}
		if (vertexMask == 0L) {
			return 1.0d;
		}
		// Works in log space so that prod(size_e ^ u_e) becomes the linear objective sum(u_e * ln
		// size_e).
		final double logBound = minimumCoverLogWeight(edges, vertexMask);
		if (Double.isNaN(logBound)) {
			return Double.NaN;
		}
		final double result = Math.exp(logBound);
		// If exp overflows, the result is clamped to the largest finite double instead of
		// infinity.
		return Double.isFinite(result) ? result : Double.MAX_VALUE;
	}

	/**
	 * Solves the fractional edge cover LP by simplex and returns the optimal log of the bound.
	 */
	private static double minimumCoverLogWeight(final Edge[] edges, final long vertexMask) {
		final int[] vertices = verticesOf(vertexMask);
		final int m = vertices.length;
		final int n = edges.length;
		final int cols = m + n + 1;
		// Rows are edge constraints (sum of vertex weights y_v over the edge <= ln size_e) and
		// columns are vertex weights, then slacks, then the right-hand side. Maximising sum(y_v)
		// is the dual of the cover LP, so by duality its optimum equals the minimum cover weight.
		final double[][] tableau = new double[n + 1][cols];
		for (int e = 0; e < n; e++) {
			for (int v = 0; v < m; v++) {
				if ((edges[e].vertexMask() & (1L << vertices[v])) != 0L) {
					tableau[e][v] = 1.0d;
				}
			}
			tableau[e][m + e] = 1.0d;
			// Clamping to 1 keeps every right-hand side >= 0, so the all-slack start is feasible.
			// Sizes 0 and 0.5 both give ln 1 = 0, which keeps the bound >= 1.
			tableau[e][cols - 1] = Math.log(Math.max(1.0d, edges[e].size()));
		}
		for (int v = 0; v < m; v++) {
			tableau[n][v] = -1.0d;
		}
		final int[] basis = new int[n];
		for (int e = 0; e < n; e++) {
			basis[e] = m + e;
		}
		for (int pivots = 0; pivots < MAX_PIVOTS; pivots++) {
			int enter = -1;
			// Takes the lowest-index negative reduced cost (Bland's rule). Together with the
			// lowest-basis tie-break below, this rules out cycling on degenerate pivots.
			for (int c = 0; c < m + n; c++) {
				if (tableau[n][c] < -1e-9d) {
					enter = c;
					break;
				}
			}
			if (enter < 0) {
				return tableau[n][cols - 1];
			}
			int leave = -1;
			double best = Double.POSITIVE_INFINITY;
			for (int r = 0; r < n; r++) {
				if (tableau[r][enter] > 1e-9d) {
					final double ratio = tableau[r][cols - 1] / tableau[r][enter];
					if (ratio < best - 1e-12d
							|| (Math.abs(ratio - best) <= 1e-12d && (leave < 0 || basis[r] < basis[leave]))) {
						best = ratio;
						leave = r;
					}
				}
			}
			if (leave < 0) {
				// unbounded cost row — cannot happen for a feasible cover; degrade to the greedy cover
				return greedyCoverLogWeight(edges, vertexMask);
			}
			pivot(tableau, basis, leave, enter, cols, n);
		}
		// Hitting the pivot cap gives the greedy cover, an upper bound rather than the optimum.
		return greedyCoverLogWeight(edges, vertexMask);
	}

	private static void pivot(final double[][] tableau, final int[] basis, final int leave, final int enter,
			final int cols, final int n) {
		final double factor = tableau[leave][enter];
		for (int c = 0; c < cols; c++) {
			tableau[leave][c] /= factor;
		}
		for (int r = 0; r <= n; r++) {
			if (r != leave) {
				final double coefficient = tableau[r][enter];
				if (coefficient != 0.0d) {
					for (int c = 0; c < cols; c++) {
						tableau[r][c] -= coefficient * tableau[leave][c];
					}
				}
			}
		}
		basis[leave] = enter;
	}

	/** A valid cover (sum of weights = ln of product of sizes >= ln bound); fallback only. */
	private static double greedyCoverLogWeight(final Edge[] edges, final long vertexMask) {
		double total = 0.0d;
		long remaining = vertexMask;
		while (remaining != 0L) {
			int bestEdge = -1;
			int bestCovered = 0;
			for (int e = 0; e < edges.length; e++) {
				final int covers = Long.bitCount(edges[e].vertexMask() & remaining);
				// The strict comparison keeps the earliest edge when two cover equally many
				// vertices.
				if (covers > bestCovered) {
					bestCovered = covers;
					bestEdge = e;
				}
			}
			// Not reached from bound(), which has already checked that every vertex is covered.
			if (bestEdge < 0) {
				return Double.NaN;
			}
			total += Math.log(Math.max(1.0d, edges[bestEdge].size()));
			remaining &= ~edges[bestEdge].vertexMask();
		}
		return total;
	}

	private static int[] verticesOf(final long mask) {
		final int[] vertices = new int[Long.bitCount(mask)];
		int index = 0;
		// Vertices come out in ascending slot order, and that order fixes the tableau column
		// order.
		for (int slot = 0; slot < 64; slot++) {
			if ((mask & (1L << slot)) != 0L) {
				vertices[index++] = slot;
			}
		}
		return vertices;
	}
}
