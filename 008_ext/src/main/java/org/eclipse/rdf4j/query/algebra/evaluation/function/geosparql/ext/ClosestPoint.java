/*
 * Parses two geo:wktLiterals, reprojects B into A's CRS, and returns the point on A nearest to B
 * as a geo:wktLiteral in A's CRS. The distance search is planar, in the units of A's CRS.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.operation.distance.DistanceOp;

/**
 * {@code closestPoint(geomA, geomB)}: the point of {@code A} closest to {@code B} (see
 * {@link org.locationtech.jts.operation.distance.DistanceOp#nearestPoints(org.locationtech.jts.geom.Geometry, org.locationtech.jts.geom.Geometry)}),
 * in {@code A}'s CRS.
 */
public class ClosestPoint extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.closestPoint.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 2);
		GeoSupport.Geo a = GeoSupport.parse(this, args[0]);
		GeoSupport.Geo b = GeoSupport.parse(this, args[1]);
		// Empty input is rejected up front, since there is no nearest point to report.
		if (a.geometry().isEmpty() || b.geometry().isEmpty()) {
			throw new ValueExprEvaluationException(getURI() + " requires non-empty geometries");
		}
		// Both geometries must share coordinates for the search; `nearestPoints` returns the point
		// on A at index 0 and the point on B at index 1.
		Coordinate[] nearest = DistanceOp.nearestPoints(a.geometry(), GeoSupport.transform(this, b, a.crs()));
		return GeoSupport.toLiteral(valueFactory, GeoSupport.factory().createPoint(nearest[0]), a.crs());
	}
}
