/*
 * Passes rows through unchanged and tells the session a prefix completed each time next is called
 * after a row was produced, that is, when the consumer moves past it; close does not report.
 */
package org.eclipse.rdf4j.sail.lmdb.evaluation;

import java.io.IOException;

import org.eclipse.rdf4j.common.annotation.Experimental;

@Experimental
final class AdaptivePrefixBoundaryCursor implements RowCursor {

	final RowCursor arg;
	final AdaptiveFilterSession session;
	boolean activePrefix;

	AdaptivePrefixBoundaryCursor(final RowCursor arg, final AdaptiveFilterSession session) {
		this.arg = arg;
		this.session = session;
	}

	@Override
	public boolean next() throws IOException {
		if (activePrefix) {
			session.prefixCompleted();
		}
		activePrefix = arg.next();
		return activePrefix;
	}

	@Override
	public void close() {
		arg.close();
	}
}
