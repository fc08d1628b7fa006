package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Walks one left row's matches in a built payload arm, binding each row's payload
 * variables and emitting the OPTIONAL null row when nothing matched.
 */
@Experimental
final class PayloadCursor implements RowCursor {

	final RowState row;
	final KeyedMatches payloads; // null for misses -> a single null row
	final int[] payloadSlots;
	final NativeBooleanFilter filter;
	int nextEntry;
	int activeMark = -1;
	boolean matched;
	boolean nullEmitted;

	PayloadCursor(RowState row, KeyedMatches payloads, int head, int[] payloadSlots, NativeBooleanFilter filter) {
		this.row = row;
		this.payloads = payloads;
		this.nextEntry = head;
		this.payloadSlots = payloadSlots;
		this.filter = filter;
	}

	static PayloadCursor miss(RowState row) {
		// With no payloads, the loop is skipped and exactly one null row is emitted.
		return new PayloadCursor(row, null, 0, new int[0], null);
	}

	@Override
	public boolean next() throws IOException {
		release();
		// Entry 0 ends the chain.
		while (payloads != null && nextEntry != 0) {
			int entry = nextEntry;
			nextEntry = payloads.next(entry);
			int mark = row.mark();
			// The filter sees the row with the payload bound. On rejection, the bindings are
			// rolled back and the next entry is tried.
			if (bind(entry) && (filter == null || filter.accept(row))) {
				activeMark = mark;
				return matched = true;
			}
			row.rollback(mark);
		}
		// The null row is emitted at most once, and only when no entry both bound and passed the
		// filter.
		if (matched || nullEmitted) {
			return false;
		}
		nullEmitted = true; // no payload matched
		return true; // payload slots stay unbound: the OPTIONAL null row
	}

	/** Applies the entry's payloads; a repeated-variable gate rejects the whole row. */
	boolean bind(int entry) {
		for (int i = 0; i < payloadSlots.length; i++) {
			if (!row.bind(payloadSlots[i], payloads.payload(entry, i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void close() {
		release();
		nextEntry = 0;
		// Setting this makes next return false after close.
		nullEmitted = true; // no further rows
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}
}
