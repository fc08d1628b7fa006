package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/** One compiled VALUES row: parallel slot and id arrays. */
@Experimental
final class ValuesRow {

	final int[] slots;
	final long[] values;

	/**
	 * Element slots[i] receives values[i]. Cursors index values by position in slots, so the
	 * arrays must be the same length.
	 */
	ValuesRow(int[] slots, long[] values) {
		this.slots = slots;
		this.values = values;
	}
}
