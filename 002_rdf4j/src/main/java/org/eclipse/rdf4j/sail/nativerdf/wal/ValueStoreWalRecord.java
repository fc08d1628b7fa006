package org.eclipse.rdf4j.sail.nativerdf.wal;

/**
 * One value that the value store logged: its log sequence number, id, kind, lexical form, datatype and language (empty
 * where the value has none), and hash.
 */
public record ValueStoreWalRecord(long lsn, int id, ValueStoreWalValueKind valueKind, String lexical,
		String datatype, String language, int hash) {
}
