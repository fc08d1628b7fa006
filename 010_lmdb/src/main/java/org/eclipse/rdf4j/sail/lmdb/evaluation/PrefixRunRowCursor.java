/*
 * Bindings from a quad stay in the row only until the next call to next or close. The mark field
 * holds the row position to roll back to, and -1 means nothing is bound. Running out of quads
 * closes the cursor, so later next calls return false without touching the delegate.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbPrefixRunCursor;

/**
 * A cursor over a prefix-run scan, binding each quad into the row and rolling the bindings back when advanced or
 * closed.
 */
@Experimental
final class PrefixRunRowCursor implements RowCursor {

	final RowState row;
	final PatternPlan pattern;
	final LmdbPrefixRunCursor delegate;
	int mark = -1;
	boolean closed;
	int probePollTick;

	PrefixRunRowCursor(RowState row, PatternPlan pattern, LmdbPrefixRunCursor delegate) {
		this.row = row;
		this.pattern = pattern;
		this.delegate = delegate;
	}

	@Override
	public boolean next() throws IOException {
		if (closed) {
			return false;
		}
		rollback();
		while (delegate.next()) {
			LmdbNativeProbeDeadline.poll(++probePollTick);
			int candidateMark = row.mark();
			if (pattern.bind(delegate.quad(), row)) {
				mark = candidateMark;
				return true;
			}
			// A quad the pattern refuses leaves no partial bindings before the next quad is tried.
			row.rollback(candidateMark);
		}
		close();
		return false;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		// Setting the flag first makes a repeated close, including the one from an exhausted next,
		// a no-op.
		closed = true;
		rollback();
		delegate.close();
	}

	private void rollback() {
		if (mark >= 0) {
			row.rollback(mark);
			mark = -1;
		}
	}
}
