package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.sail.lmdb.LmdbQueryMemoryManager;

/**
 * Owns one query ledger, opened lazily from the requested memory authority.
 */
@Experimental
final class LmdbNativeQueryMemoryScope {

	private LmdbQueryMemoryManager authority;
	private LmdbQueryMemoryManager.QueryLedger ledger;

	synchronized LmdbQueryMemoryManager.QueryLedger ledger(LmdbQueryMemoryManager requestedAuthority) {
		// A different authority opens a fresh ledger. The earlier ledger is closed first.
		if (ledger == null || authority != requestedAuthority) {
			if (ledger != null) {
				ledger.close();
				ledger = null;
			}
			authority = requestedAuthority;
			ledger = requestedAuthority.openQuery();
		}
		return ledger;
	}

	synchronized void close() {
		if (ledger != null) {
			ledger.close();
			ledger = null;
		}
	}
}
