package org.eclipse.rdf4j.sail.lmdb;

/**
 * Signals a gap in the commit-log window: a revision that cannot be applied. {@link #revision()} names it.
 */
final class AdjacencyGapException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a field so callers read the revision without parsing the message.
	 */
	private final long revision;

	AdjacencyGapException(long revision) {
		super("commit log revision " + revision + " is a gap");
		this.revision = revision;
	}

	/**
	 * The log revision that is a gap.
	 */
	long revision() {
		return revision;
	}
}
