/*
 * Yields one row per token from Tokenize.tokenize instead of one JSON array. It takes exactly one
 * string argument, and each token becomes a plain literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.TEXTF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.eclipse.rdf4j.query.algebra.evaluation.function.text.Tokenize;

public class TokenizeTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return TEXTF.tokenize.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		FunctionArgs.arity(self, args, 1);
		return singleColumn(stringValues(vf, Tokenize.tokenize(FunctionArgs.string(self, args[0]))));
	}
}
