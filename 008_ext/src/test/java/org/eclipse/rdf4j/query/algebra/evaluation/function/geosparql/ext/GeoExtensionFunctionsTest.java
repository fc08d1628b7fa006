/*
 * Drives GEOX extension functions the way a query would: each is looked up by IRI in the shared
 * function registry and evaluated with literal arguments. One test checks built geometries, their
 * measures and GeoJSON output. The other checks that these inputs surface as
 * ValueExprEvaluationException: a missing argument, a literal without the WKT datatype, malformed
 * WKT, or a NaN coordinate.
 */
package org.eclipse.rdf4j.query.algebra.evaluation.function.geosparql.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.eclipse.rdf4j.model.Literal;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.base.CoreDatatype;
import org.eclipse.rdf4j.model.impl.SimpleValueFactory;
import org.eclipse.rdf4j.model.vocabulary.GEOX;
import org.eclipse.rdf4j.query.algebra.evaluation.ValueExprEvaluationException;
import org.eclipse.rdf4j.query.algebra.evaluation.function.FunctionRegistry;
import org.junit.jupiter.api.Test;

/**
 * The geo extension functions of part 008, reached by IRI through the function registry.
 */
class GeoExtensionFunctionsTest {

	private static final SimpleValueFactory VF = SimpleValueFactory.getInstance();

	/**
	 * Optional.orElseThrow makes an unregistered IRI fail with NoSuchElementException, and the
	 * cast fails on a non-literal result, so neither can pass silently.
	 */
	private static Literal call(org.eclipse.rdf4j.model.IRI iri, Value... args) {
		return (Literal) FunctionRegistry.getInstance().get(iri.stringValue()).orElseThrow().evaluate(VF, args);
	}

	private static Literal wkt(String text) {
		return VF.createLiteral(text, CoreDatatype.GEO.WKT_LITERAL);
	}

	@Test
	void geometriesAreBuiltAndMeasured() {
		Literal point = call(GEOX.makePoint, VF.createLiteral(BigInteger.ONE), VF.createLiteral(2.5));
		assertEquals("POINT (1 2.5)", point.getLabel());
		assertEquals(CoreDatatype.GEO.WKT_LITERAL, point.getCoreDatatype());
		Literal square = wkt("POLYGON ((0 0, 2 0, 2 2, 0 2, 0 0))");
		// The side is 2, so the area is 2 × 2 = 4; length is the perimeter, 4 sides × 2 = 8.
		assertEquals(4.0, call(GEOX.area, square).doubleValue());
		assertEquals(8.0, call(GEOX.length, square).doubleValue());
		assertEquals("POINT (1 1)", call(GEOX.centroid, square).getLabel());
		assertEquals("{\"type\":\"Point\",\"coordinates\":[1,2.5]}", call(GEOX.asGeoJSON, point).getLabel());
	}

	@Test
	void wrongArgumentsAreEvaluationErrors() {
		assertThrows(ValueExprEvaluationException.class, () -> call(GEOX.area));
		// The text is valid WKT, but as a plain string literal it is still rejected.
		assertThrows(ValueExprEvaluationException.class, () -> call(GEOX.area, VF.createLiteral("POINT (1 2)")));
		assertThrows(ValueExprEvaluationException.class, () -> call(GEOX.area, wkt("POLYGON ((0 0")));
		assertThrows(ValueExprEvaluationException.class,
				() -> call(GEOX.makePoint, VF.createLiteral(Double.NaN), VF.createLiteral(1.0)));
	}
}
