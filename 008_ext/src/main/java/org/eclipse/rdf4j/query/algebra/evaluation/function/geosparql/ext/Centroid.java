/*
 * Parses one geo:wktLiteral, takes the JTS centroid of its geometry and writes it back as a
 * geo:wktLiteral in the same CRS. No reprojection happens, so the centroid is computed in the
 * literal's own coordinate units.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * {@code centroid(geometry)}: the centroid of the geometry (see
 * {@link org.locationtech.jts.geom.Geometry#getCentroid()}), in the geometry's CRS.
 */
public class Centroid extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.centroid.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 1);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		// For geographic input this is a planar centroid over degree values, not a point found on
		// the sphere.
		return GeoSupport.toLiteral(valueFactory, geo.geometry().getCentroid(), geo.crs());
	}
}
