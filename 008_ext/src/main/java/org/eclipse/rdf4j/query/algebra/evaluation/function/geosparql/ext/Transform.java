/*
 * Implements the geox transform function: the first argument is parsed into a geometry, the second
 * is resolved to a CRS string, and the geometry returned by GeoSupport.transform is written back
 * as a literal.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/** Transforms a geosparql Literal into the coordinate reference system specified by a CRS URI. */
public class Transform extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.transform.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 2);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		String crs = GeoSupport.crs(this, args[1]);
		// The result is labelled with the requested crs rather than geo.crs(), since the geometry
		// passed here is the output of transform toward that crs.
		return GeoSupport.toLiteral(valueFactory, GeoSupport.transform(this, geo, crs), crs);
	}
}
