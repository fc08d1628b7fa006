package org.eclipse.rdf4j.query.algebra.evaluation.function.triple;

import org.eclipse.rdf4j.model.TripleTerm;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.vocabulary.FN;

/**
 * SPARQL {@code OBJECT}: the object of a triple term.
 */
public class TripleObjectFunction extends TripleComponentFunction {

	@Override
	public String getURI() {
		return FN.NAMESPACE + "object";
	}

	@Override
	Value component(TripleTerm triple) {
		return triple.getObject();
	}
}
