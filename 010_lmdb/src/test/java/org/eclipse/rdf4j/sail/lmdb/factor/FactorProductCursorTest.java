package org.eclipse.rdf4j.sail.lmdb.factor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A factorized row (deferred neighbor runs) expands to the rows of a join with the same multiplicities.
 */
class FactorProductCursorTest {

	@Test
	void expandsDemandedFactorsAndCountsTheOthers() {
		// slot 1 has neighbors 5,5,7 (5 twice, e.g. in two graphs); slot 2 has 8,9
		BorrowedFactorBatch first = new BorrowedFactorBatch(null, 1);
		first.bindHeap(0, new long[] { 0L, 5L, 5L, 7L }, 1, 3);
		BorrowedFactorBatch second = new BorrowedFactorBatch(null, 1);
		second.bindHeap(0, new long[] { 8L, 9L }, 0, 2);
		FactorEnvironment factors = new FactorEnvironment(3);
		factors.bind(1, first, 0, 1L);
		factors.bind(2, second, 0, 1L);

		List<String> rows = new ArrayList<>();
		try (FactorProductCursor cursor = new FactorProductCursor(3, 2)) {
			cursor.bind(factors, 1L << 1, 2L, false);
			while (cursor.next()) {
				long multiplicity = factors.countProduct(~cursor.expandedMask(), cursor.exactMultiplicity());
				rows.add(cursor.value(1) + "x" + multiplicity);
			}
		}
		// 5 appears twice and the row counts twice; slot 2 stays deferred with 2 values
		assertEquals(List.of("5x8", "7x4"), rows);
		assertEquals(12L, factors.countProduct(-1L, 2L));
		assertEquals(0b110L, factors.groupLeaders());
	}

	@Test
	void layoutSharesOneProjectionPerArgument() {
		// COUNT(?x), SUM(?x), COUNT(*) grouped by slot 0
		FactorProjectionLayout layout = new FactorProjectionLayout(new int[] { 0 }, new int[] { 3, 3, -1 },
				new boolean[] { false, true, true });
		assertEquals(2, layout.size());
		assertArrayEquals(new int[] { 0, 3 }, layout.columns(0));
		assertArrayEquals(new int[] { 0, 1 }, layout.channels(0));
		assertArrayEquals(new int[] { 0 }, layout.columns(1));
		assertArrayEquals(new boolean[] { true, true }, layout.exactWeights());
	}
}
