package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Cursor wrapper that only passes on rows admitted by the adaptive filter session at its depth.
 */
@Experimental
final class AdaptiveFilterGateCursor implements RowCursor {

	final RowCursor arg;
	final RowState row;
	final AdaptiveFilterSession session;
	final int depth;

	AdaptiveFilterGateCursor(RowCursor arg, RowState row, AdaptiveFilterSession session, int depth) {
		this.arg = arg;
		this.row = row;
		this.session = session;
		this.depth = depth;
	}

	@Override
	public boolean next() throws IOException {
		// Each arg.next() leaves the current row in row, which arrive then judges at this depth.
		// Rejected rows are skipped. False means arg is exhausted.
		while (arg.next()) {
			if (session.arrive(depth, row)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void close() {
		arg.close();
	}
}
