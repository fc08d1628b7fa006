package org.eclipse.rdf4j.sail.lmdb;

/**
 * Mapping between raw context ordinals and catalog ordinals.
 */
interface ContextCatalog {

	long size();

	/**
	 * Maps a raw context ordinal to its catalog ordinal; rawForOrdinal maps back.
	 */
	long ordinalForRaw(long rawOrdinal);

	long rawForOrdinal(long ordinal);
}
