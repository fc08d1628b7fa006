package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;

/**
 * Implemented by compiled operators so they can be named and explained.
 */
@Experimental
interface LmdbNativePhysicalPlan {

	/**
	 * Names the compiled physical plan.
	 */
	String nativePhysicalPlan();

	/**
	 * Explains the strategies applied to this operator. The default does nothing.
	 */
	default void explainStrategies() {
	}
}
