package org.eclipse.rdf4j.sail.lmdb.evaluation;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.model.Value;

/**
 * A folded set of values for a filtered variable: the filtered variable's name, the variable carrying the values, and
 * the values together with their ids.
 */
@Experimental
final class FoldedValueSet {
	final String filteredVariable;
	final String valuesVariable;
	/**
	 * ids and values are kept as given; no length match between them is checked here.
	 */
	final long[] ids;
	final Value[] values;

	FoldedValueSet(String filteredVariable, String valuesVariable, long[] ids, Value[] values) {
		this.filteredVariable = filteredVariable;
		this.valuesVariable = valuesVariable;
		this.ids = ids;
		this.values = values;
	}
}
