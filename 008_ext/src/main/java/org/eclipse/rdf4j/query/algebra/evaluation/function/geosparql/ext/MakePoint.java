/*
 * Builds a single point literal from two numeric arguments and an optional CRS argument. With no
 * CRS given, the point is CRS84 and is written without a CRS prefix.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.locationtech.jts.geom.Coordinate;

/**
 * {@code makePoint(x, y)} / {@code makePoint(x, y, crs)}.
 */
public class MakePoint extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.makePoint.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 2, 3);
		double x = FunctionArgs.toDouble(this, args[0]);
		double y = FunctionArgs.toDouble(this, args[1]);
		// NaN or infinite coordinates are rejected here rather than being written into the WKT
		// text.
		if (!Double.isFinite(x) || !Double.isFinite(y)) {
			throw new ValueExprEvaluationException(
					"Coordinates for " + getURI() + " must be finite numbers, got " + args[0] + ", " + args[1]);
		}
		// The CRS may be an IRI, an integer EPSG code, "EPSG:n", "CRS84" or an http string. x and
		// y are stored as given, so for EPSG:4326 x is later read as latitude.
		String crs = args.length == 3 ? GeoSupport.crs(this, args[2]) : GeoSupport.CRS84;
		return GeoSupport.toLiteral(valueFactory, GeoSupport.factory().createPoint(new Coordinate(x, y)), crs);
	}
}
