package org.eclipse.rdf4j.sail.nativerdf.wal;

/**
 * The kind of value that a value-store WAL record holds.
 */
public enum ValueStoreWalValueKind {
	IRI,
	BNODE,
	LITERAL,
	NAMESPACE
}
