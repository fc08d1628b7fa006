/*
 * Exposes regular-expression extraction as a magic property that yields one row per match. The
 * matches come from RegexpExtractAll.extractAll, and each is turned into a value by
 * FunctionArgs.sameKind, with the first argument's literal as the model.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext.RegexpExtractAll;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class RegexpExtractAllTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return STRF.regexpExtractAll.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		List<String> matches = RegexpExtractAll.extractAll(self, args);
		return singleColumn(FunctionArgs.sameKind(matches, FunctionArgs.stringLiteral(self, args[0]), vf));
	}
}
