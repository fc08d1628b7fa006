package org.eclipse.rdf4j.query.algebra.evaluation.function.array;

import org.eclipse.rdf4j.common.annotation.Experimental;
import org.eclipse.rdf4j.query.algebra.evaluation.function.Function;

/**
 * Base for the array SPARQL function family. JSON arrays and objects travel as JSON-text literals.
 */
@Experimental
public abstract class ArrayFunction implements Function {

	@Override
	public Determinism getDeterminism() {
		return Determinism.DETERMINISTIC;
	}
}
