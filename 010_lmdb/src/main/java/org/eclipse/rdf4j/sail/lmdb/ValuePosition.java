/*
 * Defines one bit for each of the subject, predicate, object and context positions, rejects masks
 * with any other bit set, and maps a mask to one of five cache banks.
 */
package org.eclipse.rdf4j.sail.lmdb;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Describes structural positions referenced by internal triple keys or store-created values.
 */
@InternalUseOnly
public final class ValuePosition {

	public static final int NONE = 0;
	public static final int SUBJECT = 1;
	public static final int PREDICATE = 2;
	public static final int OBJECT = 4;
	public static final int CONTEXT = 8;
	public static final int ALL = SUBJECT | PREDICATE | OBJECT | CONTEXT;

	static final int CACHE_BANKS = 5;

	private ValuePosition() {
	}

	public static int validateMask(int positionMask) {
		if ((positionMask & ~ALL) != 0) {
			throw new IllegalArgumentException("Unsupported value position mask: " + positionMask);
		}
		return positionMask;
	}

	public static int cacheBank(int positionMask) {
		validateMask(positionMask);
		// The lowest set bit picks the bank, so SUBJECT|OBJECT (5) goes to bank 0 and CONTEXT (8)
		// to bank 3, while NONE gets bank 4.
		return positionMask == NONE ? CACHE_BANKS - 1 : Integer.numberOfTrailingZeros(positionMask);
	}
}
