package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/**
 * A filter restricting one variable to constant terms: {@code ids} holds the native ids of those terms and
 * {@code values} the terms themselves.
 */
@Experimental
final class ConstantFilter {
	final String variable;
	final long[] ids;
	final Value[] values;

	/**
	 * The arrays are kept as given, not copied.
	 */
	ConstantFilter(String variable, long[] ids, Value[] values) {
		this.variable = variable;
		this.ids = ids;
		this.values = values;
	}
}
