package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * The guards of a factorized count: each guard reads some columns of a row (its dependency mask) and accepts or
 * rejects the row. A row is given either as one value per column ({@link #test(int, long[])}) or as a batch of
 * columns, where a null column takes its value from the prefix ({@link #filter}).
 */
@Experimental
@InternalUseOnly
public interface KernelFactorPredicate {

	int guardCount();

	/** The columns that a guard reads, as a bit mask. */
	long dependencies(int guard);

	boolean test(int guard, long[] values);

	/** Clears the selection bits of the batch rows that the guard rejects. */
	void filter(int guard, long[][] columns, long[] prefix, long[] selected, int size);

	/** The weight of the batch rows that pass every guard of the mask. */
	default long sum(long guards, long[][] columns, long[] prefix, long[] weights, long[] selected, int size) {
		return sumGeneric(this, guards, columns, prefix, weights, selected, size);
	}

	/** Filters the batch by every guard of the mask and adds up the weights (1 without weights) that remain. */
	static long sumGeneric(KernelFactorPredicate predicate, long guards, long[][] columns, long[] prefix,
			long[] weights, long[] selected, int size) {
		int words = (size + 63) >>> 6;
		for (int w = 0; w < words; w++) {
			selected[w] = w < words - 1 || (size & 63) == 0 ? -1L : (1L << (size & 63)) - 1L;
		}
		for (long rest = guards; rest != 0L; rest &= rest - 1L) {
			predicate.filter(Long.numberOfTrailingZeros(rest), columns, prefix, selected, size);
		}
		long sum = 0L;
		for (int w = 0; w < words; w++) {
			for (long bits = selected[w]; bits != 0L; bits &= bits - 1L) {
				int row = (w << 6) + Long.numberOfTrailingZeros(bits);
				sum = Math.addExact(sum, weights == null ? 1L : weights[row]);
			}
		}
		return sum;
	}
}
