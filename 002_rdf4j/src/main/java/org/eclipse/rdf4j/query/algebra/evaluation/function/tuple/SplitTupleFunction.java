/*
 * Splits the first argument's text on the second argument and yields one row per part. Each part
 * is made into a value by FunctionArgs.sameKind, modelled on the source literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.tuple;

import java.util.List;

import org.eclipse.rdf4j.common.iteration.CloseableIteration;
import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.STRF;
import org.eclipse.rdf4j.query.algebra.evaluation.function.string.ext.Split;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;

public class SplitTupleFunction extends AbstractTupleFunction {

	@Override
	public String getURI() {
		return STRF.split.stringValue();
	}

	@Override
	protected CloseableIteration<? extends List<? extends Value>> rows(ValueFactory vf, Value[] args) {
		FunctionArgs.arity(self, args, 2);
		Literal source = FunctionArgs.stringLiteral(self, args[0]);
		// The label of the first argument is split, and the second argument is read as a plain
		// string delimiter.
		List<String> parts = Split.split(source.getLabel(), FunctionArgs.string(self, args[1]));
		return singleColumn(FunctionArgs.sameKind(parts, source, vf));
	}
}
