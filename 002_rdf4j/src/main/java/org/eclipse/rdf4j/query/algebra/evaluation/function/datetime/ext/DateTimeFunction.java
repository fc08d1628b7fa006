package org.eclipse.rdf4j.query.algebra.evaluation.function.datetime.ext;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * Base class for the date/time extension functions, all of which are deterministic.
 */
@Experimental
public abstract class DateTimeFunction implements Function {
	/**
	 * Subclasses must compute results from their arguments alone, never from the clock or the
	 * default time zone.
	 */
	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}

}
