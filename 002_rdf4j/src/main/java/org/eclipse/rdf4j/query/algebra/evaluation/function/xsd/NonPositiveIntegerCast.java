/*
 * Names xsd:nonPositiveInteger as the target of the shared integer cast, so positive results fail
 * there.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * The cast to {@code xsd:nonPositiveInteger}.
 */
public class NonPositiveIntegerCast extends IntegerCastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.NON_POSITIVE_INTEGER;
	}
}
