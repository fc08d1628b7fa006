package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.text.Ngrams;

public class NgramsTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return TEXTF.ngrams.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		// No arity check is made here; args go to Ngrams.ngrams unchanged, and each n-gram string
		// becomes a plain literal row.
		return singleColumn(stringValues(vf, Ngrams.ngrams(self, args)));
	}
}
