/*
 * Bundles a stored byte array with a large flag and a logical length, rejecting a null array or a
 * negative length when built.
 */
package org.eclipse.rdf4j.sail.lmdb.valueoverlay;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * One physical record plus its logical byte length.
 */
@Experimental
public record PhysicalRecord(byte[] bytes, boolean large, int logicalLength) {

	public PhysicalRecord {
		if (bytes == null) {
			throw new NullPointerException("bytes");
		}
		if (logicalLength < 0) {
			throw new IllegalArgumentException("negative logical length");
		}
	}
}
