package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Id filters over a column batch that clear the selection bits of the rows they reject. A selection holds one bit
 * per row ({@code selected[i >>> 6]}, bit {@code i & 63}); an operand is a column, or its scalar when the column is
 * null.
 */
@Experimental
@InternalUseOnly
public final class KernelIdMasks {

	private KernelIdMasks() {
	}

	/** Keeps the rows whose operands are equal, or unequal when negated. */
	public static void compare(long[] left, long leftScalar, long[] right, long rightScalar, boolean negated,
			long[] selected, int size) {
		for (int i = 0; i < size; i++) {
			long lhs = left == null ? leftScalar : left[i];
			long rhs = right == null ? rightScalar : right[i];
			if ((lhs == rhs) == negated) {
				selected[i >>> 6] &= ~(1L << i);
			}
		}
	}

	/** Keeps the rows whose value is unbound (-1) or the constant. */
	public static void compatible(long[] column, long scalar, long constant, long[] selected, int size) {
		for (int i = 0; i < size; i++) {
			long value = column == null ? scalar : column[i];
			if (value != -1L && value != constant) {
				selected[i >>> 6] &= ~(1L << i);
			}
		}
	}

	/** Keeps the rows whose value lies between the bounds, inclusive, in unsigned order. */
	public static void range(long[] column, long scalar, long low, long high, long[] selected, int size) {
		for (int i = 0; i < size; i++) {
			long value = column == null ? scalar : column[i];
			if (Long.compareUnsigned(value, low) < 0 || Long.compareUnsigned(value, high) > 0) {
				selected[i >>> 6] &= ~(1L << i);
			}
		}
	}

	/** Keeps the rows whose value is one of the four constants. */
	public static void in4(long[] column, long scalar, long c0, long c1, long c2, long c3, long[] selected,
			int size) {
		for (int i = 0; i < size; i++) {
			long value = column == null ? scalar : column[i];
			if (value != c0 && value != c1 && value != c2 && value != c3) {
				selected[i >>> 6] &= ~(1L << i);
			}
		}
	}
}
