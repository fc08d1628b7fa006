/*
 * Exposes the array series computation as a magic property that yields one row per series value,
 * passing the scalar adapter self so the shared code can be reused.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.ARRAYF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.array.GenerateSeries;

public class GenerateSeriesTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return ARRAYF.generateSeries.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		// delegate to the array function's series computation
		return singleColumn(GenerateSeries.series(self, vf, args));
	}
}
