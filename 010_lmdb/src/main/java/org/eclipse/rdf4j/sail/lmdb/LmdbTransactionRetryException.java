package org.eclipse.rdf4j.sail.lmdb;

import java.io.IOException;

/** A transaction must be rolled back and retried because LMDB capacity ran out while replay tracking was omitted. */
public final class LmdbTransactionRetryException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Extends IOException so that it propagates through the I/O paths, telling the caller to retry
	 * the whole transaction.
	 */
	LmdbTransactionRetryException(String environment, Throwable cause) {
		super("LMDB " + environment
				+ " capacity exhausted while replay tracking was omitted; roll back and retry the entire transaction",
				cause);
	}
}
