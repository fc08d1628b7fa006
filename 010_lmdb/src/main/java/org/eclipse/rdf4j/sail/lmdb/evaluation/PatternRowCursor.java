package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * A cursor over one pattern's matches, binding each into a row and rolling the
 * bindings back when advanced or closed.
 */
@Experimental
final class PatternRowCursor implements RowCursor {

	final PatternPlan pattern;
	final RowState row;
	final PatternCursor cursor;
	int activeMark = -1;
	int cancellationPollTick;

	PatternRowCursor(PatternPlan pattern, RowState row, PatternCursor cursor) {
		this.pattern = pattern;
		this.row = row;
		this.cursor = cursor;
	}

	@Override
	public boolean next() throws IOException {
		// Undoes the previous match's bindings before moving on.
		release();
		// The first call does a full deadline and cancellation check. After that they are polled
		// by tick.
		if (cancellationPollTick == 0) {
			LmdbNativeProbeDeadline.poll(0);
			row.cancellation.check();
		}
		for (;;) {
			int tick = ++cancellationPollTick;
			LmdbNativeProbeDeadline.poll(tick);
			row.cancellation.poll(tick);
			long[] q = cursor.next();
			if (q == null) {
				// A full check at exhaustion, so a cancellation is not missed between ticks.
				LmdbNativeProbeDeadline.poll(0);
				row.cancellation.check();
				return false;
			}
			// The mark is taken before bind so partial bindings from a record that fails can be
			// undone.
			int mark = row.mark();
			if (pattern.bind(q, row)) {
				activeMark = mark;
				return true;
			}
			row.rollback(mark); // the record did not bind into the row
		}
	}

	@Override
	public void close() {
		release();
		cursor.close();
	}

	void release() {
		if (activeMark >= 0) {
			row.rollback(activeMark);
			activeMark = -1;
		}
	}
}
