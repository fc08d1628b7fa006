/*
 * Expands a JSON array or object argument into one single-column row per element or member value.
 * Array elements keep their order, object values follow the parsed map's iteration order, and JSON
 * nulls produce no row.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.json.JsonSupport;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class UnnestTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return ARRAYF.unnest.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		FunctionArgs.arity(self, args, 1);
		Object json = JsonSupport.parseArgument(self, args[0]);
		List<List<Value>> rows = new ArrayList<>();
		if (json instanceof List<?>list) {
			for (Object element : list) {
				// JSON null is matched by identity with the JsonSupport.NULL marker and skipped,
				// so [1, null, "a"] gives two rows.
				if (element != JsonSupport.NULL) {
					rows.add(List.of(JsonSupport.toValue(element, vf)));
				}
			}
		} else if (json instanceof Map<?, ?>map) {
			for (Object value : map.values()) {
				if (value != JsonSupport.NULL) {
					rows.add(List.of(JsonSupport.toValue(value, vf)));
				}
			}
		} else {
			// Scalars, strings and other non-container JSON are rejected.
			throw new ValueExprEvaluationException(getURI() + " requires a JSON array or object, got " + args[0]);
		}
		return rowsOf(rows);
	}
}
