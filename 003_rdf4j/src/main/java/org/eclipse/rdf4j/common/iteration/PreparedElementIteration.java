package org.eclipse.rdf4j.common.iteration;

import org.eclipse.rdf4j.common.annotation.InternalUseOnly;

/**
 * Reports whether an iteration already holds a prepared next element.
 */
@InternalUseOnly
public interface PreparedElementIteration {

	/**
	 * False only means no element is prepared yet, not that the iteration is exhausted.
	 */
	boolean hasPreparedElement();
}
