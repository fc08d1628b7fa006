/*
 * Implements the geox simplify extension function: the first argument is parsed into a geometry
 * with its CRS, the second is read as a double tolerance, and the JTS Douglas-Peucker
 * simplification of that geometry is returned as a literal in the input's CRS.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.ValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.support.FunctionArgs;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/** Simplifies a geometry (removes vertices) using Douglas-Peucker with the given tolerance. */
public class Simplify extends GeoExtensionFunction {

	@Override
	public String getURI() {
		return GEOX.simplify.stringValue();
	}

	@Override
	public Literal evaluate(ValueFactory valueFactory, Value... args) throws ValueExprEvaluationException {
		arity(args, 2);
		GeoSupport.Geo geo = GeoSupport.parse(this, args[0]);
		double tol = FunctionArgs.toDouble(this, args[1]);
		// NaN needs its own check because every comparison with NaN is false, so tol < 0 alone
		// would let it through; a tolerance of exactly zero is accepted.
		if (tol < 0 || Double.isNaN(tol)) {
			throw new ValueExprEvaluationException("tolerance for " + getURI() + " must not be negative");
		}
		return GeoSupport.toLiteral(valueFactory, DouglasPeuckerSimplifier.simplify(geo.geometry(), tol), geo.crs());
	}
}
