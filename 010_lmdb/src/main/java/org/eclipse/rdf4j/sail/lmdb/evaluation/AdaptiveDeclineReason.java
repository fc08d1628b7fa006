package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Reasons why a filter was not admitted into adaptive arrival gating.
 */
@Experimental
enum AdaptiveDeclineReason {
	/**
	 * Carried by eligible metadata; the other values record why a filter was declined.
	 */
	NONE,
	MISSING_METADATA,
	STICKY_FILTER,
	VOLATILE_FILTER,
	EXISTS_FILTER,
	SINGLE_LEGAL_DEPTH,
	TOO_MANY_CANDIDATES
}
