package org.eclipse.rdf4j.sail.lmdb.evaluation.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Factorized counts under guards: only the weights of the batch rows that pass every guard of the mask are added.
 */
class KernelFactorPredicateTest {

	/** Guard 0: column 0 == column 1 (a scalar from the prefix); guard 1: column 0 in [2, 4]. */
	private static final KernelFactorPredicate GUARDS = new KernelFactorPredicate() {
		@Override
		public int guardCount() {
			return 2;
		}

		@Override
		public long dependencies(int guard) {
			return guard == 0 ? 0b11L : 0b1L;
		}

		@Override
		public boolean test(int guard, long[] values) {
			return guard == 0 ? values[0] == values[1] : values[0] >= 2 && values[0] <= 4;
		}

		@Override
		public void filter(int guard, long[][] columns, long[] prefix, long[] selected, int size) {
			if (guard == 0) {
				KernelIdMasks.compare(columns[0], prefix[0], columns[1], prefix[1], false, selected, size);
			} else {
				KernelIdMasks.range(columns[0], prefix[0], 2L, 4L, selected, size);
			}
		}
	};

	@Test
	void sumsTheWeightsOfRowsPassingTheMaskedGuards() {
		long[][] columns = { { 1L, 3L, 3L, 5L, -1L }, null };
		long[] prefix = { 0L, 3L };
		long[] weights = { 1L, 2L, 4L, 8L, 16L };
		long[] selected = new long[1];
		assertEquals(6L, GUARDS.sum(0b11L, columns, prefix, weights, selected, 5));
		// the range is unsigned, so the unbound id -1 lies above it
		assertEquals(6L, GUARDS.sum(0b10L, columns, prefix, weights, selected, 5));
		assertEquals(5L, GUARDS.sum(0L, columns, prefix, null, selected, 5));
	}
}
