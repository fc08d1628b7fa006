package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;

/**
 * {@code length(geometry)} / {@code length(geometry, unit)}.
 * <p>
 * The default is the Cartesian linear length. Given a metre unit on a geographic (CRS84 or EPSG:4326) geometry, the
 * length is computed with the <b>spherical great-circle (haversine) distance</b> on Earth's surface rather than as
 * planar length in lon/lat degrees; otherwise (degree or unity unit, or a projected CRS) the planar length is used.
 * </p>
 */
public class Length extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.length.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 1, 2);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		// metres() runs only with two arguments and before the CRS check, so an unsupported unit
		// fails for any geometry.
		boolean metres = args.length == 2 && GeoSupport.metres(this, args[1]);
		// Only CRS84 and EPSG:4326 get great-circle length. A metre unit on EPSG:3857 returns the
		// planar length in projected units.
		if (metres && geo.isGeographic()) {
			return valueFactory.createLiteral(GeoSupport.sphericalLength(geo));
		}
		// On lon/lat data this is a length in degrees; points give 0.
		return valueFactory.createLiteral(geo.geometry().getLength());
	}
}
