/*
 * Expands a JSON array or object into two-column rows: the element value, then its position or
 * key. Objects are checked before arrays. JSON nulls are skipped in both cases, and any other JSON
 * value raises an evaluation error.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.math.BigInteger;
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

public class UnnestWithOrdinalityTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return ARRAYF.unnestWithOrdinality.stringValue();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		FunctionArgs.arity(self, args, 1);
		Object json = JsonSupport.parseArgument(self, args[0]);
		if (json instanceof Map<?, ?>map) {
			List<List<Value>> rows = new ArrayList<>();
			// The cast treats parsed object keys as strings; each key becomes a plain literal in
			// the second column.
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) map).entrySet()) {
				if (entry.getValue() != JsonSupport.NULL) {
					rows.add(List.of(JsonSupport.toValue(entry.getValue(), vf), vf.createLiteral(entry.getKey())));
				}
			}
			return rowsOf(rows);
		}
		if (json instanceof List<?>list) {
			List<List<Value>> rows = new ArrayList<>(list.size());
			// An index loop rather than for-each, because the second column needs the element's
			// position.
			for (int i = 0; i < list.size(); i++) {
				Object element = list.get(i);
				if (element != JsonSupport.NULL) {
					// Positions are 1-based integer literals counted over the original array, so
					// skipped nulls leave gaps: ["a", null, "b"] gives (a, 1) and (b, 3).
					rows.add(List.of(JsonSupport.toValue(element, vf), vf.createLiteral(BigInteger.valueOf(i + 1L))));
				}
			}
			return rowsOf(rows);
		}
		throw new ValueExprEvaluationException(getURI() + " requires a JSON array or object, got " + args[0]);
	}
}
