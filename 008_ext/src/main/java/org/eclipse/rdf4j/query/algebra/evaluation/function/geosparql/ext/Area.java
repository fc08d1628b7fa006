package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * {@code area(geometry)} / {@code area(geometry, unit)}.
 * <p>
 * The default is the Cartesian (planar) area. Given a metre unit on a geographic (CRS84 or EPSG:4326) geometry, the
 * area is computed as the <b>spherical polygon area on the mean-Earth sphere</b>; otherwise (degree or unity unit, or a
 * projected CRS) the planar area is used.
 * </p>
 */
public class Area extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.area.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 1, 2);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		// metres() runs only when a unit is given, and before the CRS check, so an unsupported
		// unit fails even for a projected geometry.
		boolean metres = args.length == 2 && GeoSupport.metres(this, args[1]);
		// A metre unit on a projected CRS such as EPSG:3857 gives the planar area in that CRS's
		// own units, with no conversion.
		if (metres && geo.isGeographic()) {
			return valueFactory.createLiteral(GeoSupport.sphericalArea(geo));
		}
		return valueFactory.createLiteral(geo.geometry().getArea());
	}
}
