/*
 * Public holder of parallel per-entry arrays plus two mutable fields: needOutsideCounts, which
 * starts true, and totalRows, which starts at zero.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

@Experimental
@InternalUseOnly
public final class PackedFtreeContext {
	public final long[][] selectors;
	public final long[][] weights;
	public final long[][] subtreeCounts;
	public final long[][] outsideCounts;
	public final int[][] offsets;
	public final int[] sizes;
	public final int[] starts;
	public final int[] ends;
	public final boolean[] sharedWithParent;
	public final long[][] borrowedCounts;
	public boolean needOutsideCounts = true;
	public long totalRows;

	public PackedFtreeContext(long[][] selectors, long[][] weights, long[][] subtreeCounts,
			long[][] outsideCounts, int[][] offsets, int[] sizes, int[] starts,
			int[] ends, boolean[] sharedWithParent) {
		// The arrays are stored as given, not copied, so the caller and every reader share them.
		this.selectors = selectors;
		this.weights = weights;
		this.subtreeCounts = subtreeCounts;
		this.outsideCounts = outsideCounts;
		this.offsets = offsets;
		this.sizes = sizes;
		this.starts = starts;
		this.ends = ends;
		this.sharedWithParent = sharedWithParent;
		// One slot per entry of sizes, each null until assigned; a null sizes array throws
		// NullPointerException here.
		this.borrowedCounts = new long[sizes.length][];
	}
}
