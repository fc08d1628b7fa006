package org.eclipse.rdf4j.sail.lmdb;

/**
 * Retained-revision barrier held by an adjacency build.
 */
final class AdjacencyRetentionHold {

	/** Only ever moved forward by {@link #narrowTo}. */
	private volatile long revision;

	AdjacencyRetentionHold(final long revision) {
		this.revision = revision;
	}

	long revision() {
		return revision;
	}

	/**
	 * Moves the hold to a pinned revision, which must not be below the current one.
	 */
	void narrowTo(final long pinnedRevision) {
		// An equal revision is accepted; only a lower one throws, so the hold can only move
		// forward.
		if (pinnedRevision < revision) {
			throw new IllegalStateException(
					"pinned revision " + pinnedRevision + " is below the retention hold " + revision);
		}
		revision = pinnedRevision;
	}
}
