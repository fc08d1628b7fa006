/*
 * Names xsd:long as the target of the shared integer cast, which checks its range.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.xsd;

import org.eclipse.rdf4j.model.base.CoreDatatype;

/**
 * The cast to {@code xsd:long}.
 */
public class LongCast extends IntegerCastFunction {

	@Override
	CoreDatatype.XSD getXsdDatatype() {
		return CoreDatatype.XSD.LONG;
	}
}
